package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 *	JStepper is much like JSpinner - a combination of an editable text
 *	field and an increase/decrease button. JStepper can be enabled /
 *	disabled and focus gain and lost works reasonably well.
 */
class JStepper extends JPanel implements BoundedRangeComponent, ChangeListener {

	/**
	 *	The text field control.
	 */
	protected JTextField field;

	/**
	 *	The scroll bar control.
	 */
	protected JScrollBar changer;

	/**
	 *	The document that maps to the scroll bar.
	 */
	protected BoundedRangeModelDocument model;

	/**
	 *	The value used when a value cannot be parsed.
	 */
	protected int defaultValue;

	/**
	 *	The change event passed to the listeners, created on first use.
	 */
	private ChangeEvent changeEvent;

	/**
	 *	<p>Creates a step control with a vertical changer. By default, the
	 *	text field is editable and the alignment is set to JTextField.RIGHT.
	 *	Usage of this protected constructor should not be considered API
	 *	and is subject to change.
	 */
	protected JStepper() {
		// The panel starts without a layout manager; BoxLayout is set right after because its
		// constructor needs this panel as its target.
		super(null);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// createTextField() is called during construction, so an override runs before the
		// subclass's own fields are initialized.
		field = createTextField();
		add(field);

		changer = new JStepperScrollBar();
		// Negative increments reverse the arrows: the upper (decrease) button of the vertical bar
		// then raises the value by one and the lower one lowers it. The block increment matches so
		// paging moves the same way.
		changer.setUnitIncrement(-1);
		changer.setBlockIncrement(-1);

		add(changer);

		setEditable(true);
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 *	<p>Creates a new step control for entry of integer values.
	 *
	 *	@param	value		The initial value.
	 *	@param	minimum		The minimum value allowed.
	 *	@param	maximum		The maximum value allowed.
	 */
	JStepper(int value, int minimum, int maximum) {
		this();

		// Kept as the fallback for setValue when a value is null or cannot be parsed.
		defaultValue = value;
		// Extent 0 lets the value reach the maximum itself. model is still null here, so setModel
		// wraps this model in a new document and attaches it to both the scroll bar and the text
		// field.
		setModel(new DefaultBoundedRangeModel(value, 0, minimum, maximum));

		// Must follow setModel, since it reads the model's minimum and maximum.
		checkPreferredSize();
	}

	/**
	 *	<p>This component is not in the focus subsystem; it passes its
	 *	focus to the text field.
	 *
	 *	@return	always <tt>false</tt>.
	 */
	public boolean isFocusTraversable() {

		return false;
	}

	/**
	 *	<p>Requests that the text field gain focus.
	 */
	public void requestFocus() {

		field.requestFocus();
	}

	/**
	 *	<p>Enables or disables this control and its children.
	 *
	 *	@param	enable		A value of <tt>true</tt> to enable controls.
	 */
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// Reads back the resulting state rather than using the argument, so the children always
		// match the panel.
		boolean enabled = isEnabled();

		field.setEnabled(enabled);
		changer.setEnabled(enabled);
	}

	/**
	 *	<p>Sets the edit state of the text field.
	 *
	 *	@param	editable	A value of <tt>true</tt> to allow the text field
	 *						to be edited.
	 */
	public void setEditable(boolean editable) {

		field.setEditable(editable);
	}

	/**
	 *	<p>Gets a value indicating whether or not this control is editable.
	 *
	 *	@return	A value of <tt>true</tt> if this control is editable; otherwise
	 *			<tt>false</tt> is returned.
	 */
	public boolean isEditable() {

		return field.isEditable();
	}

	/**
	 *	<p>Sets the horizontal alignment of the value.
	 *
	 *	@param	alignment		The horizontal alignment of the value.
	 *
	 *	@see	JTextField#setHorizontalAlignment
	 */
	public void setHorizontalAlignment(int alignment) {

		field.setHorizontalAlignment(alignment);
	}

	/**
	 *	<p>Gets the horizontal alignment of the value.
	 *
	 *	@return		The horizontal alignment of the value.
	 *
	 *	@see	JTextField#getHorizontalAlignment
	 */
	public int getHorizontalAlignment() {
		 return field.getHorizontalAlignment();
	}

	/**
	 *	<p>Sets the maximum value that the model can be set to.
	 *
	 *	@param	maximum			The maximum value allowed for this model.
	 *
	 *	@see	#getMaximum
	 */
	public void setMaximum(int maximum) {

		model.setMaximum(maximum);
	}

	/**
	 *	<p>Gets the maximum value that the model can be set to.
	 *
	 *	@return		The maximum value allowed for this component.
	 *
	 *	@see	#setMaximum
	 */
	public int getMaximum() {
		return model.getMaximum();
	}

	/**
	 *	<p>Sets the minimum value that the model can be set to.
	 *
	 *	@param	minimum			The minimum value allowed for this model.
	 *
	 *	@see	#getMinimum
	 */
	public void setMinimum(int minimum) {

		model.setMinimum(minimum);
	}

	/**
	 *	<p>Gets the minimum value that the model can be set to.
	 *
	 *	@return		The minimum value allowed for this component.
	 *
	 *	@see	#setMinimum
	 */
	public int getMinimum() {

		return model.getMinimum();
	}

	/*
	 *	<p>Adds a change listener to this control.
	 *
	 *	@param	listener	The change listener to add to the change listener list.
	 *
	 *	@see	JComboBox#addActionListener
	 *	@see	#removeChangeListener
	 */
	public void addChangeListener(ChangeListener listener) {

		// Uses JComponent's listenerList; entries are keyed by ChangeListener.class, so listeners
		// of other types are never called by fireStateChanged.
		listenerList.add(
			ChangeListener.class,
			listener
		);
	}

	/*
	 *	<p>Removes a change listener from the change listener list.
	 *
	 *	@param	listener	The change listener to remove from the change listener list.
	 *
	 *	@see	JComboBox#removeActionListener
	 *	@see	#addChangeListener
	 */
	public void removeChangeListener(ChangeListener listener) {

		listenerList.remove(
			ChangeListener.class,
			listener
		);
	}

	/**
	 *	<p>Inherited from BoundedRangeComponent. Returns a reference to
	 *	this component.
	 *
	 *	@return	this component.
	 */
	public Component getComponent() {
		return this;
	}

	/**
	 *	<p>Gets the model that this changer is synchronized with.
	 *
	 *	@return		The model maintained by this component.
	 */
	public BoundedRangeModel getModel() {
		return model;
	}

	/**
	 *	<p>Sets the model for this changer - any other control that shares
	 *	the same model will change its value when this one changes.
	 *
	 *	@param	rangeModel	The model to synchronize with.
	 */
	public void setModel(BoundedRangeModel rangeModel) {

		// Passing the current model again does nothing.
		if (rangeModel != model) {
			if (model != null) {
				// Once a document exists it is kept and re-pointed at the new model, so the text
				// field and scroll bar stay attached to the same object and show the new model's
				// value.
				model.setModel(rangeModel);
			} else {
				if (rangeModel instanceof BoundedRangeModelDocument) {
					model = (BoundedRangeModelDocument) rangeModel;
				} else {

					// The document listens to rangeModel and forwards its changes; it is both the
					// scroll bar's model and the field's text, which keeps the two in step.
					model = new BoundedRangeModelDocument(rangeModel);
					model.addChangeListener(this);
					changer.setModel(model);
					field.setDocument(model);

					fireStateChanged();
				}
			}
		}
	}

	/**
	 *	<p>Gets the model value as an Integer object.
	 *
	 *	@return		The object value of this model.
	 *
	 *	@see		#getModel
	 */
	public Object getValue() {

		return new Integer(model.getValue());
	}

	/**
	 *	<p>Sets the model's value from an object.
	 *
	 *	@param	value			If value is a Number object, uses the
	 *							integer value to set the model's value. If
	 *							the value is neither a Number object nor
	 *							null, then the object's toString method is
	 *							used to parse an integer. If an integer
	 *							could not be parsed, then this control's
	 *							default value is used.
	 *
	 *	@see	#setModel
	 */
	public void setValue(Object value) {
		// Example: Integer 7 or "7" gives 7, Double 7.9 gives 7 (intValue truncates), null or
		// "seven" gives defaultValue.
		int i = defaultValue;

		if (value instanceof Number) {
			i = ((Number) value).intValue();
		} else if (value != null) {
			try {
				i = Integer.parseInt(value.toString());
			} catch (NumberFormatException e) {
			}
		}
		// Out-of-range handling is left to the model; DefaultBoundedRangeModel clamps to the
		// range.
		model.setValue(i);
	}

	/**
	 *	Handles a state change event by firing it on to all
	 *	our listeners.
	 *
	 *	@param	e		The change event that occurred.
	 */
	public void stateChanged(ChangeEvent e) {

		// Only a null event re-checks the field width; events from a model are just forwarded.
		if (e == null)
			checkPreferredSize();
		fireStateChanged();
	}

	/**
	 *	<p>Checks the preferred size of the text field to ensure enough
	 *	columns are available to show the maximum and minimum values.
	 */
	protected void checkPreferredSize() {
		// Counts characters, minus sign included. Example: minimum -100 and maximum 50 give
		// lengths 4 and 2, so 4 columns, or 5 when is_not_MRJ_4_x is set.
		int maxWidth = String.valueOf( getMaximum() ).length();
		int minWidth = String.valueOf( getMinimum() ).length();
		int i = Math.max(maxWidth, minWidth);

		if (CUtils.is_not_MRJ_4_x) {
			// One extra column for the text field outside MRJ 4.x.
			i++;
		}
		// Resizes only when the column count really changes, avoiding a revalidate on every call.
		if (i != field.getColumns()) {
			field.setColumns(i);
			// Pinning the maximum to the preferred size keeps BoxLayout from stretching the field
			// when the panel grows.
			field.setMaximumSize(field.getPreferredSize());
			revalidate();
		}
	}

	/*
	 *	<p>Fires the current changeEvent event to any listeners.
     *
     *	@see		#addChangeListener
     *	@see		JComboBox#fireActionEvent
     */
	protected void fireStateChanged() {

		Object[] listeners = listenerList.getListenerList();

		// listenerList holds class/listener pairs; walking back to front notifies the most
		// recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class)
			{
				// One event object, with this stepper as source, is reused for every notification.
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);

				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	/**
	 *	<p>Creates the text field to use in this control.
	 *
	 *	@return		A new text field instance to use in this control.
	 */
	protected JTextField createTextField() {

		return new PassiveTextField();
	}

	/**
	 *	<p>JScrollBar wrapper that returns its preferred size as the maximum
	 *	size - causing the stepper not to be resized.
	 */
	private static class JStepperScrollBar extends JScrollBar {

		/**
		 *	<p>Creates a new vertically aligned scroll bar for this component.
		 */
		JStepperScrollBar() {
			super(VERTICAL);
		}

		/**
		 *	<p>Returns the preferred size of the scroll bar as the maximum
		 *	size as well, causing it not to be resized when the parent
		 *	resizes.
		 *
		 *	@return	This component's preferred size as the maximum size.
		 */
		public Dimension getMaximumSize() {
			// Under BoxLayout this keeps the arrows at their preferred width instead of sharing
			// extra space with the field.
			return getPreferredSize();
		}

		/**
		 *	<p>Inherited from JComponent to return the UI identifier for the
		 *	Swing component pluggable UI delegate.
		 *
		 *	@return	the value "StepperUI" ALWAYS.
		 */
		public String getUIClassID() {
			// Only a key name; updateUI below installs a StepperUI directly without a UIManager
			// lookup.
			return "StepperUI";
		}

		/**
		 *	<p>Inherited from JComponent to reassign the UI delegate for
		 *	this scroll bar to a StepperUI object.
		 */
		public void updateUI() {
			// Runs from the JScrollBar constructor and on look-and-feel changes, so every instance
			// gets a StepperUI.
			setUI( StepperUI.createUI(this) );
		}

		/**
		 *	<p>Override to always return false - scroll bars in this
		 *	implementation are <b>NEVER</b> in the focus subsystem.
		 *
		 *	@return	ALWAYS false.
		 */
		public boolean isFocusTraversable() {
			return false;
		}
	}

	/**
	 *	<p>Implements a document as well as a bounded range model. Changing
	 *	the text of the document changes the value of the model.
	 */
	private static class BoundedRangeModelDocument extends IntegerDocument
		implements BoundedRangeModel, ChangeListener
	{

		/**
		 *	The change event passed to the listeners, created on first use.
		 */
		protected transient ChangeEvent changeEvent = null;

		/**
		 *	This is the model for this bounded model class. While it is
		 *	null, methods return invalid values.
		 */
		protected BoundedRangeModel model;

		BoundedRangeModelDocument(int value, int minimum, int maximum) {

			this(new DefaultBoundedRangeModel(value, 0, minimum, maximum));
		}

		BoundedRangeModelDocument(BoundedRangeModel model) {
			// The document's own integer limits are taken from the model at construction.
			super( model.getMinimum(), model.getMaximum() );

			setModel(model);
		}

		/**
		 *	<p>Sets the model for this document and initializes the value
		 *	of this document to the model's value.
		 */
		void setModel(BoundedRangeModel model) {

			if (model != this.model) {
				if (this.model != null){
					this.model.removeChangeListener(this);
				}
				this.model = model;
				if (this.model != null) {
					this.model.addChangeListener(this);

					// super.setValue writes the document text; this class's setValue would write
					// to the model instead. Throughout, super.getValue/setValue is the text's
					// value and getValue/setValue is the model's.
					super.setValue( this.model.getValue() );
				}
				// Fires even when the new model is null.
				fireStateChanged();
			}
		}

		/**
		 *	<p>Removes <tt>length</tt> characters starting at <tt>start</tt>
		 *	and passes any resulting value change on to the model, unless
		 *	the document is left empty.
		 *
		 *	@param	start		The starting position where text should be
		 *						removed.
		 *	@param	length		The number of characters to remove.
		 */
		public void remove(int start, int length) throws BadLocationException {
			// before is the model's value; after is the value parsed from the edited text.
			int before = getValue();
			super.remove(start, length);
			int after = super.getValue();

			if (before != after) {
				// An emptied field is not pushed to the model, which keeps its old value while a
				// new number is typed.
				if (getLength() > 0) {
					setValue(after);
				}
			}
		}

		/**
		 *	Inserts the passed in string and passes any resulting value
		 *	change on to the model.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			int before = getValue();
			super.insertString(offs, str, a);
			int after = super.getValue();

			if (before != after) {
				// The model may not keep after as given; if its value differs, stateChanged writes
				// that value back into the text.
				setValue(after);
			}
		}

		/**
		 * Returns the current value of this BoundedRangeModelDocument.
		 * If {@link #model} is not set, it returns -1.
		 * @return  the value of the {@link #model}.
		 * @see     #setValue
		 */
		public int getValue() {
			return (model != null) ? model.getValue() : -1;
		}


		/**
		 * Sets the current value of this BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it sets the model's value
		 * to the passed value. If {@link #model} is null, then this
		 * message is ignored.
		 * @param   newValue   the new value
		 * @see     #getValue
		 */
		public void setValue(int newValue) {
			if (model != null) {
				model.setValue(newValue);
			}
		}

		/**
		 * Sets the minimum value for the BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it calls
		 * {@link #setMinimum}; if {@link #model} is null, this
		 * message is ignored.
		 * @param   newMinimum  the model's new minimum
		 * @see     #getMinimum
		 */
		public void setMinimum(int newMinimum) {
			if (model != null) {
				model.setMinimum(newMinimum);
			}
		}


		/**
		 * Gets the minimum value for the BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it calls
		 * {@link #getMinimum}; if {@link #model} is null, then it
		 * returns -1.
		 * @return  the value of {@link #getMinimum}.
		 * @see     #setMinimum
		 */
		public int getMinimum() {
			return (model != null) ? model.getMinimum() : -1;
		}


		/**
		 * Sets the maximum value for the BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it calls
		 * {@link #setMaximum}; if {@link #model} is null, then this
		 * message is ignored.
		 * @param   newMaximum  the model's new maximum
		 * @see     #getMaximum
		 */
		public void setMaximum(int newMaximum) {
			if (model != null) {
				model.setMaximum(newMaximum);
			}
		}


		/**
		 * Gets the maximum value for the BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it calls
		 * {@link #getMaximum}; if {@link #model} is null, then it
		 * return -1.
		 * @return  the value of {@link #getMaximum}.
		 * @see     #setMaximum
		 */
		public int getMaximum() {
			return (model != null) ? model.getMaximum() : -1;
		}


		/**
		 * Sets the value for the BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it calls
		 * {@link #setValueIsAdjusting}; if {@link #model} is null, then this
		 * message is ignored.
		 * @param   b  true if the value is being adjusted

		 * @see     #getValueIsAdjusting
		 */
		public void setValueIsAdjusting(boolean b) {
			if(model != null) {
				model.setValueIsAdjusting(b);
			}
		}


		/**
		 * Gets whether the BoundedRangeModelDocument is being
		 * adjusted.
		 * @return  the value of {@link #getValueIsAdjusting}
		 * @see     #setValueIsAdjusting
		 */
		public boolean getValueIsAdjusting() {
			return (model != null) ? model.getValueIsAdjusting() : false;
		}


		/**
		 * Sets the extent of the document. Because the document can grow according to the text
		 * inserted, this operation is not supported.
		 * @param   newExtent  ignored.
		 */
		public void setExtent(int newExtent) {
			/* This operation is not supported */
		}


		/**
		 * Gets the extent for the BoundedRangeModelDocument.
		 * If {@link #model} is not null, then it calls
		 * {@link #getExtent}; if {@link #model} is null, then it
		 * returns 0.
		 * @return the value of {@link #getExtent}.
		 * @see     #setExtent
		 */
		public int getExtent() {
			return (model != null) ? model.getExtent() : 0;
		}


		/**
		 * Passes the range properties to the model with an extent of 0.
		 * If {@link #model} is null, then the call is ignored.
		 */
		public void setRangeProperties(int value, int extent, int min, int max,
								boolean adjusting)
		{
			if (model != null) {
				// Extent is forced to 0, matching setExtent, so the value can still reach max.
				model.setRangeProperties(value, 0, min, max, adjusting);
			}
		}


		/**
		 * Adds a change listener to the BoundedRangeModelDocument.
		 * @param   l  the ChangeListener to add.
		 */
		public void addChangeListener(ChangeListener l) {
			// AbstractDocument's listenerList carries document and change listeners together, told
			// apart by the ChangeListener.class key.
			if (listenerList == null) {
				listenerList = new EventListenerList();
			}
			listenerList.add(
				ChangeListener.class,
				l
			);
		}


		/**
		 * Removes a change listeners from the BoundedRangeModelDocument.
		 * @param   l  the ChangeListener to remove.
		 */
		public void removeChangeListener(ChangeListener l) {
			if (listenerList != null) {
				listenerList.remove(
					ChangeListener.class,
					l
				);
			}
		}


		/**
		 * Handles a state change event by firing the state change
		 * event on to all listeners registered on the
		 * BoundedRangeModelDocument itself.
		 *
		 * @param e The change event that occured.
		 */
		public void stateChanged(ChangeEvent e) {
			// before is the text's value; after is the model's.
			int before = super.getValue();
			int after = getValue();

			if (before != after) {
				// An empty field stays empty when the model holds 0.
				if (after != 0 || getLength() != 0) {
					super.setValue(getValue());
				}
			}
			// Listeners are told of every model event, even when the text needed no update.
			fireStateChanged();
		}

		/**
		 * Runs each ChangeListeners
		 */
		protected void fireStateChanged() {
			if (listenerList == null)
				return;

			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();

			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChangeListener.class)
				{
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
				}
			}
		}
	}
}

package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.text.Utilities;
import javax.swing.undo.UndoManager;

/** 
 * A convenience class with utilities common to single-line text editing.  
 * A useful utility might be to implement an @link InputVerifier implementation to change indicator,
 * which will verify the entered text is valid.
 */
public class GenericTextField extends JTextField {

	/**
	 * This is a convenience identifier for a standard <code>InputVerifier</code> that only
	 * validates for non-empty input.
	 * 
	 * @see #getInputVerifier
	 * @see #setInputVerifier
	 * @see #TRIMMED_NON_EMPTY_VERIFIER
	 */
	public static final InputVerifier NON_EMPTY_VERIFIER = new NonEmptyInputVerifier();

	/**
	 * This is a convenience identifier for a standard <code>InputVerifier</code> that only
	 * validates for text input that is trimmed of leading/trailing white spaces
	 * and is not empty.
	 * 
	 * @see #getInputVerifier
	 * @see #setInputVerifier
	 * @see #NON_EMPTY_VERIFIER
	 */
	public static final InputVerifier TRIMMED_NON_EMPTY_VERIFIER = new TrimmedNonEmptyInputVerifier();

	/**
	 * Construct a <code>JTextField</code> that uses the given text storage model
	 * and the given number of columns.  This is the constructor through
	 * which the other constructors feed.  The document
	 * is set here.
	 *
	 * @param doc   the text storage to use.  If this is null, 
	 *			a <code>PlainDocument</code> will be used.
	 * @param text  the initial string to display, or <code>null</code>.
	 * @param columns  the number of columns to use to calculate
	 *                the preferred width.  If columns is set to zero, the
	 *                preferred width will be whatever naturally results from
	 *                the component implementation.
	 */
	public GenericTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		Document d = getDocument();
		// The superclass constructor calls setDocument before this class's field initializers run,
		// so invalidateOnChange is still unassigned at that point; the listener is attached to the
		// installed document here instead.
		if (d != null)
			d.addDocumentListener(invalidateOnChange);
		// Field initializers have run by now. This also enables focus events so processFocusEvent
		// is called.
		setSelectAllOnFocus(true);
		// The overridden getter ignores whatever the setter stores and builds a new menu on every
		// call.
		setComponentPopupMenu(getComponentPopupMenu());
		initActionMap(this);
		addUndoSupport(this);
	}

	/** 
	 * Construct a <code>JTextField</code> initialized
	 * with the specified text and number of columns. The document model is 
	 * set to the default, a <code>PlainDocument</code>.
	 *
	 * @param text  the text to be displayed, or <code>null</code>
	 * @param columns  the number of columns to use to calculate the preferred width
	 */
	public GenericTextField(String text, int columns) {
		this(null, text, columns);
	}

	/** 
	 * Construct a new, empty <code>GenericTextField</code> with the specified
	 * number of columns.
	 * A default model is created and the initial string is <code>null</code>.
	 *
	 * @param columns  the number of columns to use to calculate 
	 * 		the preferred width >= 0; if columns
	 * 		is set to zero, the preferred width will be whatever
	 *		naturally results from the component implementation
	 */
	public GenericTextField(int columns) {
		this(null, null, columns);
	}

	/** 
	 * Construct a <code>JTextField</code> initialized
	 * with the specified text. The document model is 
	 * set to the default, a <code>PlainDocument</code>, 
	 * and the number of columns to 0.
	 *
	 * @param text  the text to be displayed, or <code>null</code>
	 */
	public GenericTextField(String text) {
		this(null, text, 0);
	}

	/** 
	 * Construct a new <code>GenericTextField</code>.  A
	 * default model is created, the initial string is 
	 * <code>null</code>, and the number of columns is set 
	 * to 0.
	 */
	public GenericTextField() {
		this(null, null, 0);
	}


	/** 
	 * Invalidate our cache of whether the current content is valid.
	 * @see #highlightInvalidText
	 * @see #isValidInput()
	 */
	private void invalidateContent() {
		valid = null;
	}

	private final DocumentListener invalidateOnChange = new DocumentListener(){
			public void changedUpdate(DocumentEvent e) {
				invalidateContent();
			}
			public void insertUpdate(DocumentEvent e) {
				invalidateContent();
			}
			public void removeUpdate(DocumentEvent e) {
				invalidateContent();
			}
		};

	public static final String UNDO_ACTION = "Undo";
	public static final String REDO_ACTION = "Redo";
	public static final String DELETE_ACTION = "clear";

	/**
	 * Returns a shareable <code>Action</code> instance that can undo the last
	 * undoable change to the associated text component.  This Action will target
	 * the current focused text component when invoked.
	 * 
	 * @see #getDefaultActionMap()
	 * @see #getDefaultContextMenu()
	 * @see #addUndoSupport(JTextComponent)
	 * @see #redoTextAction
	 */
	public static final ContextEnabledAction undoTextAction;

	/**
	 * Returns a shareable <code>Action</code> instance that can redo the last
	 * undo to the associated text component.  This Action will target
	 * the current focused text component when invoked.
	 * 
	 * @see #getDefaultActionMap()
	 * @see #getDefaultContextMenu()
	 * @see #addUndoSupport(JTextComponent)
	 * @see #undoTextAction
	 */
	public static final ContextEnabledAction redoTextAction;

	/**
	 * A shareable <code>Action</code> instance that deletes from the insertion point
	 * to the end of the word.  Only set on Mac, otherwise <code>null</code>.
	 */
	public static Action deleteNextWordAction;

	/**
	 * A shareable <code>Action</code> instance that deletes from the start of the
	 * previous word to the insertion point.  Only set on Mac, otherwise <code>null</code>.
	 */
	public static Action deletePreviousWordAction;

	protected static final ActionMap TEXT_ACTIONS;
	static {
		undoTextAction = new ContextualUndoAction();
		redoTextAction = new ContextualRedoAction();
		ContextEnabledAction[] actions = new ContextEnabledAction[] {
			undoTextAction,
			redoTextAction,
			new ContextualCutAction(),
			new ContextualCopyAction(), 
			new ContextualPasteAction(), 
			new ContextualClearAction(), 
			new ContextualSelectAllAction(),
		};

		// word deletion actions are only provided on Mac
		if (CUtils.isMac) {
			// Takes its target from the event source, so unlike the contextual actions it acts on
			// the component that fired it, not on the focused one.
			deleteNextWordAction = new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						JTextComponent c = (JTextComponent) e.getSource();
						if (c != null) {
							try {
								int offs = c.getCaretPosition();
								// Selects from the caret to the end of the word and deletes that
								// range. A failed lookup leaves the text unchanged.
								int endOffs = Utilities.getWordEnd(c, offs);
								c.moveCaretPosition(endOffs);
								c.replaceSelection("");
							} catch (BadLocationException ble) {
								ble.printStackTrace();
							}
						}
					}
				};
			deletePreviousWordAction = new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						JTextComponent c = (JTextComponent) e.getSource();
						if (c != null) {
							int offs = c.getCaretPosition();
							try {
								offs = Utilities.getPreviousWord(c, offs);
							} catch (BadLocationException ble) {
								// If the previous word cannot be found, a caret at 0 deletes
								// nothing. Anywhere else, everything from the start of the text to
								// the caret is deleted; for example, a caret at 5 removes
								// characters 0 to 4.
								offs = (offs == 0 ? -1 : 0);
							}
							if (offs >= 0) {
								c.moveCaretPosition(offs);
								c.replaceSelection("");
							}
						}
					}            
				};
		} else {
			deletePreviousWordAction = deleteNextWordAction = null;                
		}
                
		TEXT_ACTIONS = new ImmutableActionMap(actions);
		// No reference is kept here; registering with the keyboard focus manager keeps the enabler
		// alive for the rest of the application.
		new ActionEnabler(actions); // enabler only manages *Context*Action actions
	}
        
	/**
	 * Associates the specified document with this component.
	 * This method also loads the appropriate <code>InputVerifier</code> from the
	 * document if needed and such a document is specified.
	 *
	 * @param newDocument the new <code>Document</code> to display/edit
	 * @see #setInputVerifier
	 * @see InputVerifier
	 * @see ValidatingDocument
	 */
	public void setDocument(Document newDocument) {
		Document oldDocument = getDocument();
		// Setting the document already in use does nothing, so the listener is never added twice.
		if (oldDocument == null || !oldDocument.equals(newDocument)) {
			// A ValidatingDocument supplies its own verifier. When leaving one, the verifier is
			// cleared only if it is still the one that document supplied, so a verifier set by the
			// caller survives the swap.
			if (newDocument instanceof ValidatingDocument) {
				setInputVerifier(((ValidatingDocument)newDocument).getInputVerifier());
			} else if (oldDocument instanceof ValidatingDocument) {
				if (((ValidatingDocument)oldDocument).getInputVerifier() == getInputVerifier())
					setInputVerifier(null);
			}
			// The listener moves from the old document to the new one so later edits keep
			// invalidating the cache.
			invalidateContent();
			if (oldDocument != null)
				oldDocument.removeDocumentListener(invalidateOnChange);
			super.setDocument(newDocument);
			if (newDocument != null)
				newDocument.addDocumentListener(invalidateOnChange);
		}
	}

	/**
	 * Sets the text of this component to the specified text,
	 * unless it equals the current text.
	 *
	 * @param text the new text to be set; if <code>null</code> the old
	 *		text will be deleted
	 * @see #getText
	 */
	public final void setText(String text) {
		String lastText = super.getText();
		// The reference test covers two nulls and the same string; equals covers equal content.
		// Skipping an unchanged value keeps the validity cache and leaves the document, its
		// listeners and the undo history untouched.
		if (lastText != text && (lastText == null || !lastText.equals(text))) {
			invalidateContent();
			super.setText(text);
		}
	}

/** The invalid color. */
	protected Color invalidColor = Color.red;
/**
 * @return Returns the invalidColor.
 */
public Color getInvalidColor() {
	return invalidColor;
}
/**
 * @param invalidColor The invalidColor to set.
 */
public void setInvalidColor(Color invalidColor) {
	this.invalidColor = invalidColor;
}

/** The highlight invalid text. */
	protected boolean highlightInvalidText = true;
/**
 * @return Returns the highlight invalid text.
 */
public boolean isHighlightInvalidText() {
	return highlightInvalidText;
}
/**
 * @param hit The new highlight invalid text.
 */
public void setHighlightInvalidText(boolean hit) {
	// With highlighting off isValidInput caches TRUE without consulting the verifier, so toggling
	// must drop the cached result.
	if (hit != this.highlightInvalidText)
		valid = null;
	this.highlightInvalidText = hit;
}

/**
 * Returns a color to use to render text that is selected.  When the input is
 * invalid, the selected text color is tinted toward the invalid color.
 */
public final Color getSelectedTextColor() {
	Color defaultSelColor = super.getSelectedTextColor();
	final Color selectedColor;
	final Color errColor = getInvalidColor();
	if (!isValidInput() && errColor != null) {
		if (defaultSelColor == null)
			selectedColor = errColor;
		else {
			// default selected text color
			float[] hsb = Color.RGBtoHSB(defaultSelColor.getRed(), defaultSelColor.getGreen(), defaultSelColor.getBlue(), null);
			// Tinting applies when the default selected text color has some saturation or is
			// brighter than half; a near-black gray is replaced by the invalid color outright.
			// Example with red as the invalid color: white (hue 0, saturation 0, brightness 1)
			// becomes hue 0, saturation (0 + 1) / 2 = 0.5, brightness 1, which is RGB (255, 128,
			// 128). Black has brightness 0 and becomes plain red.
			if (hsb[1] > .01f || hsb[2] > .5f) {
				// not a dark, unsaturated color: take the hue of the invalid color
				float[] errHSB = Color.RGBtoHSB(errColor.getRed(), errColor.getGreen(), errColor.getBlue(), null);
				hsb[0] = errHSB[0];
				hsb[1] = (hsb[1] + errHSB[1])/2f;
				selectedColor = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			} else
				selectedColor = errColor;
		}
	} else
		selectedColor = defaultSelColor;
	return selectedColor;
}


	public final Color getForeground() {
		final Color selectedColor;
		// An invalid verdict draws the whole text in the invalid color. The verdict is always
		// valid while highlighting is off.
		if (isValidInput())
			selectedColor = super.getForeground();
		else
			selectedColor = getInvalidColor();
		return selectedColor;
	}

	public Dimension getMaximumSize() {
		Dimension size = super.getMaximumSize();
		// set max to this height, so we don't expand.  leave the width alone
		Insets insets = getInsets();
		FontMetrics metrics = getFontMetrics(getFont());
		// Caps the height at one line of the current font plus insets, so layouts that honor the
		// maximum size do not stretch the field vertically; the width is unchanged. Example: a
		// 16-pixel line with 3-pixel top and bottom insets gives 22.
		size.height = Math.min(size.height, metrics.getHeight() + insets.top + insets.bottom);
		// On Mac the height never falls below 22 pixels, in both the maximum and the preferred
		// size.
		if (CUtils.isMac)
			size.height = Math.max(size.height, 22);
		return size;
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (CUtils.isMac)
			size.height = Math.max(size.height, 22);
		return size;
	}


	private boolean mouseTransferredFocus = false;
	private final Runnable mouseFocusFlagClearer = new Runnable() {
			public void run(){
				mouseTransferredFocus = false;
			}
		};
	/**
	 * Returns the JPopupMenu that is used when the user invokes the context menu
	 * gesture (typically a right mouse click) over this component.
	 * Invoked by <code>processMouseEvent</code> if this is a context menu request.
	 *
	 * @return the JPopupMenu which will be displayed in response to the context menu request (by default this is {@link #getDefaultContextMenu getDefaultContextMenu()}
	 */
	public final JPopupMenu getComponentPopupMenu() {
		return getDefaultContextMenu();
	}

	/**
	 * Enabled or disables the autoselect behavior on focus events.
	 * Setting this to <code>false</code> will prevent the automatic invocation
	 * of <code>selectAll()</code> during focus events.
	 * @see #isSelectAllOnFocus()
	 */  
	public final void setSelectAllOnFocus(boolean e) {
		selectAllOnFocus = e;
		// Focus events must be enabled for processFocusEvent to run when no FocusListener is
		// registered. Switching the option off leaves them enabled.
		if (isSelectAllOnFocus())
			enableEvents(AWTEvent.FOCUS_EVENT_MASK);
	}

	/**
	 * @return whether the component autoselects all text on focus events
	 */  
	public final boolean isSelectAllOnFocus() {
		return selectAllOnFocus;
	}
	private boolean selectAllOnFocus = true;

	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);
		if (isSelectAllOnFocus())  {
			// Temporary focus changes leave the selection as it is.
			if (e.getID() == FocusEvent.FOCUS_GAINED && !e.isTemporary()) {
				// select all, unless focus was gained by a mouse click
				if (mouseTransferredFocus)
					mouseTransferredFocus = false;
				else
					selectAll();
			} else if (e.getID() == FocusEvent.FOCUS_LOST && !e.isTemporary()) {
				// clear the selection when focus is lost
				select(0, 0);
			} 
		}
	}

	/**
	 * Processes mouse events of interest and dispatches them to listeners
	 * registered on this component.  This method keeps track of any mouse
	 * clicks that result in a focus transfer.
	 */
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		// A click on an enabled, unfocused field that is not a popup trigger marks the coming
		// focus gain as mouse-driven, so processFocusEvent keeps the click's caret instead of
		// selecting everything.
		if (isEnabled() && !e.isPopupTrigger() && !hasFocus()) {
			// this click transfers focus, so the focus gain should not select all
			mouseTransferredFocus = true;
			// The flag is reset on a later event-queue pass in any case, so a click that never
			// brings focus does not suppress select-all on a later keyboard focus.
			SwingUtilities.invokeLater(mouseFocusFlagClearer);
		}
	}

	/**
	 * Returns the value of the current input verifier after performing
	 * verification on the input.
	 * 
	 * @return <code>true</code> if the input is valid
	 */
	protected final boolean isValidInput() {
		// The verdict stays cached in valid until the document changes, the text or document is
		// replaced, or highlighting is toggled. getForeground and getSelectedTextColor call this
		// on every lookup.
		if (valid == null) {
			if (!highlightInvalidText)
				valid = Boolean.TRUE;
			else {
				InputVerifier verifier = getInputVerifier();
				// A field with no verifier counts as valid.
				valid = (verifier == null ? Boolean.TRUE : Boolean.valueOf(verifier.verify(this)));
			}
		}
		return valid.booleanValue();
	}
	
	private Boolean valid = null;
	private static final boolean CACHE_VALIDITY = true;

	/**
	 * Installs undo/redo support for the text component provided, binding the
	 * undo and redo shortcuts from the menu resources if the component has no
	 * binding for them yet.
	 */
	public static void addUndoSupport(JTextComponent textComp) {
		ActionMap actionMap = textComp.getActionMap();
		MenuBuilder menuFactory;
		try {
			// If the menu resources cannot be loaded for any reason, the component gets no undo
			// bindings and no UndoHandler.
			menuFactory = new MenuBuilder(actionMap, "generic_edit", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		} catch (Throwable t) { // in case no resource strings available, simply don't configure
			menuFactory = null;
		}
		if (menuFactory != null) {
			// bind undo/redo if the component doesn't already have a binding for the shortcut
			InputMap inputMap = textComp.getInputMap();
			Object key;
			KeyStroke stroke = menuFactory.getItemShortcut("undo");
			// An existing binding for the shortcut is kept; only unbound strokes get the shared
			// undo and redo actions.
			if (stroke != null && inputMap.get(stroke) == null) {
				key = UNDO_ACTION;
				actionMap.put(key, undoTextAction);
				inputMap.put(stroke, key);
			}
			stroke = menuFactory.getItemShortcut("redo");
			if (stroke != null && inputMap.get(stroke) == null) {
				key = REDO_ACTION;
				actionMap.put(key, redoTextAction);
				inputMap.put(stroke, key);
			}
			// add support for undo
			new UndoHandler(textComp);
		}
	}

	/**
	 * Initialize the action map of the component provided with global shared copies of the available
	 * context aware actions (see <code>getDefaultActionMap()</code>).  These actions all respond to the
	 * currently focused text component.
	 * @see #getDefaultActionMap()
	 * @see #getDefaultContextMenu()
	 * @see #TEXT_ACTIONS
	 */
	public static void initActionMap(JComponent component) {
		ActionMap actionMap = component.getActionMap();
		ActionMap textActions = getDefaultActionMap();
		// Copies the shared instances. Entries with the same key in the component's own map are
		// replaced. The keys are the action names: "Undo", "Redo", "clear", "select-all" and the
		// editor kit's cut, copy and paste names.
		for (Object key : textActions.keys()) {
			actionMap.put(key, textActions.get(key));
		}
	}

	/**
	 * Return the default action map that includes the standard edit actions supported
	 * by this class.  These actions will target
	 * the currently focused text component when invoked (see <code>getFocusedComponent()</code>).
	 *
	 * @see #TEXT_ACTIONS
	 * @see javax.swing.text.DefaultEditorKit#getActions()
	 */
	public static ActionMap getDefaultActionMap() {
		return TEXT_ACTIONS;
	}

	/** Return a default context menu suitable for text input.  These actions will target
	 * the currently focused text component when invoked (see <code>getFocusedComponent()</code>).
	 * Returns <code>null</code> if the menu could not be built or has no items.
	 * @see #getDefaultActionMap()
	 * @see #undoTextAction
	 * @see #redoTextAction
	 */
	static JPopupMenu getDefaultContextMenu() {
		// Each call builds a new menu.
		return getContextualMenu(getDefaultActionMap(), "menu", "generic_edit");
	}
        
	private static JPopupMenu getContextualMenu(ActionMap actions, String menu, String prefix) {
		JPopupMenu popupMenu = null;
		try {
			MenuBuilder menuFactory = new MenuBuilder(actions, prefix, "com/dalteren/resource/" + menu, "com/dalteren/resource/menu_default");
			popupMenu = new FocusingPopupMenu(prefix, menuFactory);
			menuFactory.populateJPopupMenu(popupMenu, prefix);
			// A menu with no items, or resources that fail to load, yield null.
			if (popupMenu.getComponentCount() == 0)
				popupMenu = null;
		} catch (Throwable t) { // in case no resource strings available
			popupMenu = null;
		}
		return popupMenu;
	}

	/**
	 * A standard <code>InputVerifier</code> to test for the presense of entered text.
	 * This verifies that there is at least one character on the component's text display.
	 * 
	 * @see #NON_EMPTY_VERIFIER
	 * @see #TRIMMED_NON_EMPTY_VERIFIER
	 */
	public static class NonEmptyInputVerifier extends InputVerifier {
		/**
		 * Check whether the contents of the component are valid.
		 * 
		 * @param input  the component whose text to validate
		 * @return <code>true</code> if valid, <code>false</code> otherwise
		 */
		public boolean verify(JComponent input) {
			JTextComponent textField = (JTextComponent)input;
			String text = textField.getText();
			// The input must be a JTextComponent. Text made only of whitespace passes this check.
			return (text.length() > 0);
		}
	}

	/**
	 * A standard <code>InputVerifier</code> to test for the presense of entered text.
	 * This verifies that the component's text is not empty once leading and
	 * trailing white space has been trimmed.
	 * 
	 * @see #NON_EMPTY_VERIFIER
	 * @see java.lang.String#trim
	 */
	public static class TrimmedNonEmptyInputVerifier extends InputVerifier {
		/**
		 * Check whether the contents of the component are valid.
		 * 
		 * @param input  the component whose text to validate
		 * @return <code>true</code> if valid, <code>false</code> otherwise
		 */
		public boolean verify(JComponent input) {
			JTextComponent textField = (JTextComponent)input;
			// Text made only of whitespace, such as "  ", fails this check.
			String text = textField.getText().trim();
			return (text.length() > 0);
		}
	}

	/**
	 * Action tailored to the requirements of undoing editor actions in context of the selected component,
	 * if it is enabled.
	 *
	 * @see #getDefaultActionMap()
	 */
	protected static class ContextualUndoAction extends TextAction implements ContextEnabledAction {
		ContextualUndoAction() {
			super(UNDO_ACTION);
		}

		public boolean isEnabled() {
			// c is declared JComponent, so this also uses the private overload without the
			// editability test. With no focused text component only the base enabled flag counts,
			// and ActionEnabler keeps that flag up to date.
			JComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}

		/**
		 * The operation to perform when this action is triggered.
		 *
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) {
			// target is declared JComponent, so this resolves to the private isEnabled(JComponent)
			// overload: it checks that the component is enabled and has an UndoManager client
			// property that can undo, but not that the component is editable.
			JComponent target = getTextComponent(e);
			boolean success;
			if (isEnabled(target)) {
				// The UndoManager is reached only through the client property set by UndoHandler;
				// a component that never got addUndoSupport receives error feedback.
				Object value = target.getClientProperty("UndoManager");
				if (value instanceof UndoManager) {
					((UndoManager)value).undo();
					success = true;
				} else {
					success = false;
				}
			} else
				success = false;
			if (!success)
				CDebug.provideErrorFeedback(target);
		}

		/**
		 * @return whether the undo action is available
		 */
		public boolean isEnabled(JTextComponent c) {
			return (c != null && c.isEditable() && isEnabled((JComponent)c));
		}

		/**
		 * @return whether the undo action is available
		 */
		private boolean isEnabled(JComponent c) {
			boolean isEnabled = c.isEnabled();
			if (isEnabled) {
				Object value = c.getClientProperty("UndoManager");
				if (value instanceof UndoManager)
					isEnabled = ((UndoManager)value).canUndo();
				else
					isEnabled = false;
			}
			return isEnabled;
		}
	}

	/**
	 * Action tailored to the requirements of redoing editor actions in context of the selected component,
	 * if it is enabled.
	 *
	 * @see #getDefaultActionMap()
	 */
	protected static class ContextualRedoAction extends TextAction implements ContextEnabledAction {
		ContextualRedoAction() {
			super(REDO_ACTION);
		}

		public boolean isEnabled() {
			// c is a JTextComponent here, so the public overload applies and a non-editable focus
			// owner disables redo.
			JTextComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}

		/**
		 * The operation to perform when this action is triggered.
		 *
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) {
			// Declared as JComponent, so the private overload is used and editability is not
			// checked.
			JComponent target = getTextComponent(e);
			boolean success;
			if (isEnabled(target)) {
				Object value = target.getClientProperty("UndoManager");
				if (value instanceof UndoManager) {
					((UndoManager)value).redo();
					success = true;
				} else {
					success = false;
				}
			} else
				success = false;
			if (!success)
				CDebug.provideErrorFeedback(target);
		}

		/**
		 * @return whether the redo action is available
		 */
		public boolean isEnabled(JTextComponent c) {
			return (c != null && c.isEditable() && isEnabled((JComponent)c));
		}

		/**
		 * @return whether the redo action is available
		 */
		private boolean isEnabled(JComponent c) {
			boolean isEnabled = c.isEnabled();
			if (isEnabled) {
				Object value = c.getClientProperty("UndoManager");
				if (value instanceof UndoManager)
					isEnabled = ((UndoManager)value).canRedo();
				else
					isEnabled = false;
			}
			return isEnabled;
		}
	}


	/**
	 * @see #getDefaultActionMap()
	 */
	protected interface ContextEnabledAction extends Action {
		/**
		 * @return whether the action is available for the component provided
		 */
		public boolean isEnabled(JTextComponent c);
	}

	/**
	 * Action customized to perform requirements of copy action in context of TextComponent.
	 *
	 * @see #getDefaultActionMap()
	 */
	protected static class ContextualCopyAction extends DefaultEditorKit.CopyAction implements ContextEnabledAction {

		/**
		 * Returns whether or not the action is available.
		 * @return whether or not the operation can currently be performed.
		 * @see #getFocusedComponent()
		 */
		public boolean isEnabled() {
			JTextComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}

		/**
		 * Performs the action on the focused component if currently available (see <code>isEnabled()</code>).
		 * If the action is not available, we provide a pop feedback to notify the user.
		 *
		 * @param e  the ActionEvent specifying this action
		 * @see #getFocusedComponent()  
		 * @see CDebug#provideErrorFeedback()
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (isEnabled(target))
				super.actionPerformed(e);
			else
				CDebug.provideErrorFeedback(target);
		}

		/** 
		 * Enabled if a text component exists, is enabled, and there is an appropriate selection to copy.
		 */    
		public boolean isEnabled(JTextComponent c) {
			// Copy needs a non-empty selection and is refused for password fields. Unlike cut and
			// clear, it also works on non-editable text.
			return (c != null 
					&& c.isEnabled() 
					&& c.getCaret() != null
					&& c.getSelectionStart() != c.getSelectionEnd()
					&& !(c instanceof JPasswordField)); // not supported for passwords
		}
	}

	/** Action tailored to the requirements of cut action in context of TextComponent.
	 *
	 * @see #getDefaultActionMap() 
	 */
	protected static class ContextualCutAction extends DefaultEditorKit.CutAction implements ContextEnabledAction {
	    
		/**
		 * Returns whether or not the action is available.
		 * @return whether or not the operation can currently be performed.
		 * @see #getFocusedComponent()
		 */
		public boolean isEnabled() {
			JTextComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}
            
		/**
		 * Performs the action on the focused component if currently available (see <code>isEnabled()</code>).
		 * If the action is not available, we provide a pop feedback to notify the user.
		 *
		 * @param e  the ActionEvent specifying this action
		 * @see #getFocusedComponent()  
		 * @see CDebug#provideErrorFeedback()
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (isEnabled(target))
				super.actionPerformed(e);
			else
				CDebug.provideErrorFeedback(target);
		}
                
		public boolean isEnabled(JTextComponent c) {
			return (c != null 
					&& c.isEnabled() 
					&& c.isEditable() 
					&& c.getCaret() != null
					&& c.getSelectionStart() != c.getSelectionEnd() 
					&& !(c instanceof JPasswordField)); // not supported for passwords
		}
	}

	/** Action tailored to the requirements of paste action in context of TextComponent.
	 *
	 * @see #getDefaultActionMap() 
	 */
	protected static class ContextualPasteAction extends DefaultEditorKit.PasteAction implements ContextEnabledAction {
	    
		/**
		 * Returns whether or not the action is available.
		 * @return whether or not the operation can currently be performed.
		 * @see #getFocusedComponent()
		 */
		public boolean isEnabled() {
			JTextComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}

		/**
		 * Performs the action on the focused component if currently available (see <code>isEnabled()</code>).
		 * If the action is not available, we provide a pop feedback to notify the user.
		 *
		 * @param e  the ActionEvent specifying this action
		 * @see #getFocusedComponent()  
		 * @see CDebug#provideErrorFeedback()
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (isEnabled(target))
				super.actionPerformed(e);
			else
				CDebug.provideErrorFeedback(target);
		}
    
		/**
		 * Returns whether or not the action can be performed on the specified component.
		 * @return whether or not editor can be pasted.
		 * @see #getFocusedComponent()  
		 */
		public boolean isEnabled(JTextComponent c) {
			boolean isEnabled;        
			if (c != null 
				&& c.isEnabled() 
				&& c.isEditable()) {
				Clipboard clipboard = c.getToolkit().getSystemClipboard();
				Transferable t;
				try {
					// An unavailable clipboard is treated as empty.
					t = clipboard.getContents(null);
			    } catch (IllegalStateException err) {
					t = null;
				}
				// Paste is offered only when the clipboard holds a text flavor.
				isEnabled = (t != null && DataFlavor.selectBestTextFlavor(t.getTransferDataFlavors()) != null);
			} else
				isEnabled = false; 
			return isEnabled;
		}
	}
            
	/** Action tailored to the requirements of clear field action in context of TextComponent.
	 *
	 * @see #getDefaultActionMap() 
	 */
	protected static class ContextualClearAction extends DefaultEditorKit.InsertContentAction implements ContextEnabledAction {

		ContextualClearAction() {
			// Renamed so the action is stored under "clear" in the shared map.
			putValue(Action.NAME, DELETE_ACTION);
		}

		public boolean isEnabled() {
			JTextComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}
                
		/**
		 * Performs the action on the focused component if currently available (see <code>isEnabled()</code>).
		 * If the action is not available, we provide a pop feedback to notify the user.
		 *
		 * @param e  the ActionEvent specifying this action
		 * @see #getFocusedComponent()  
		 * @see CDebug#provideErrorFeedback()
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (isEnabled(target))
				super.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "", e.getWhen(), e.getModifiers()));
			else
				CDebug.provideErrorFeedback(target);
		}
                
		/**
		 * Returns whether or not the action can be performed on the specified component.
		 * @return whether or not the editor selection can be cleared.
		 * @see #getFocusedComponent()  
		 */
		public boolean isEnabled(JTextComponent c) {
			return (c != null 
					&& c.isEnabled() 
					&& c.isEditable() 
					&& c.getCaret() != null
					&& c.getSelectionStart() != c.getSelectionEnd());
		}
	}

	/** Action tailored to the requirements of select-all action in context of TextComponent.
	 *
	 * @see #getDefaultActionMap() 
	 */
	protected static class ContextualSelectAllAction extends TextAction implements ContextEnabledAction {

		ContextualSelectAllAction() {
			super("select-all");
		}

		public boolean isEnabled() {
			JTextComponent c = getFocusedComponent();
			return super.isEnabled() && (c == null || isEnabled(c));
		}

		/**
		 * Performs the action on the focused component if currently available (see <code>isEnabled()</code>).
		 * If the action is not available, we provide a pop feedback to notify the user.
		 *
		 * @param e  the ActionEvent specifying this action
		 * @see #getFocusedComponent()  
		 * @see CDebug#provideErrorFeedback()
		 */
		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (isEnabled(target)) {
				Document doc = target.getDocument();
				target.setCaretPosition(0);
				target.moveCaretPosition(doc.getLength());
		    } else if (target == null || !target.isEnabled()) {
				CDebug.provideErrorFeedback(target);
			}
		}

		/**
		 * Returns whether or not the action can be performed on the specified component.
		 * @return whether or not editor text can be selected.
		 * @see #getFocusedComponent()  
		 */
		public boolean isEnabled(JTextComponent c) {
			// Disabled when the whole text is already selected. This includes an empty document,
			// whose selection 0..0 already spans its length of 0.
			return (c != null
					&& c.isEnabled() 
					&& c.getCaret() != null
					&& (c.getSelectionStart() != 0 || c.getSelectionEnd() != c.getDocument().getLength()));
		}
	}

	// read-only action map keyed by action name
	private static class ImmutableActionMap extends ActionMap {
		ImmutableActionMap(Action[] actions) {
			for (Action action : actions) {
				// Entries are keyed by each action's NAME. super.put bypasses the no-op put below,
				// so the shared map ignores any later put, remove or clear.
				super.put(action.getValue(Action.NAME), action);
			}
		}

		public void clear() {
		}

		public void put(Object key, Action action) {
		}

		public void remove(Object key) {
		}
	}

	public static class UndoHandler implements UndoableEditListener, PropertyChangeListener {

		private final UndoManager undoManager = new UndoManager();

		UndoHandler(JTextComponent textComp) {
			// The undo and redo actions look up this exact key.
			textComp.putClientProperty("UndoManager", undoManager);
			// Follows later document replacements so edits keep being recorded for whichever
			// document the component shows.
			textComp.addPropertyChangeListener("document", this);
			Document doc = textComp.getDocument();
			if (doc != null)
				doc.addUndoableEditListener(this);
		}
        
		public void propertyChange(PropertyChangeEvent evt) {
			Document doc = (Document)evt.getOldValue();
			if (doc != null)
				doc.removeUndoableEditListener(this);
			doc = (Document)evt.getNewValue();
			// Edits recorded against the old document cannot apply to the new one, so the history
			// is cleared on every document swap.
			undoManager.discardAllEdits();
			if (doc != null)
				doc.addUndoableEditListener(this);
		}
        
		public void undoableEditHappened(UndoableEditEvent e) {
			undoManager.addEdit(e.getEdit());
		}
	}

	private static class ActionEnabler implements PropertyChangeListener, CaretListener, Runnable {

		private final ContextEnabledAction[] actionArray;

		private JTextComponent lastFocusedTextComponent;

		private int changes;

		ActionEnabler(ContextEnabledAction[] actions) {
			actionArray = actions;
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
		}

		public void propertyChange(PropertyChangeEvent e) {
			changed();
		}

		public void caretUpdate(CaretEvent e) {
			changed();
		}

		/**
		 * Runs on the event queue after the triggering events have been handled, so the enabled
		 * state reflects the final permanent focus owner and its selection.
		 */
		public void run() {
			changes--;
			if (changes <= 0) {
				Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				JTextComponent textComp;
				if (focusedComponent instanceof JTextComponent) {
					textComp = (JTextComponent)focusedComponent;
					// Keeps the caret listener on exactly one component, the current permanent
					// focus owner.
					if (textComp != lastFocusedTextComponent) {
						if (lastFocusedTextComponent != null)
							lastFocusedTextComponent.removeCaretListener(this);
						lastFocusedTextComponent = textComp;
						lastFocusedTextComponent.addCaretListener(this);
					}
				} else {
					textComp = null;
				}
				for (ContextEnabledAction action : actionArray) {
					// Every shared action is disabled while no text component holds permanent
					// focus.
					action.setEnabled((textComp != null && action.isEnabled(textComp)));
				}
			}
		}

		/**
		 * Coalesces focus and caret notifications so only one refresh is queued at a time; changes
		 * goes from 0 to 1 here and back to 0 in run(). The caret listener is detached while a
		 * refresh is pending, so further caret moves queue nothing more, and run() attaches it
		 * again to whichever text component then holds focus.
		 */
		private void changed() {
			if (changes == 0) {
				changes++;
				EventQueue.invokeLater(this);
				if (lastFocusedTextComponent != null) {
					lastFocusedTextComponent.removeCaretListener(this);
					lastFocusedTextComponent = null;
				}
			}
		}
	}

	private static class FocusingPopupMenu extends JPopupMenu {
		private final MenuBuilder menuFactory; 
		private final String menuRsrc; 

		FocusingPopupMenu(String menuName, MenuBuilder menuFactory) {
			this.menuRsrc = menuName;
			this.menuFactory = menuFactory;
		}

		/**
		 * Show this <code>JPopupMenu</code> if the invoker, the component that is using
		 * the menu, already has the focus.  Otherwise focus is requested for the component
		 * and the menu is popped up once it has gained focus.
		 */
		public void show(Component c, int x, int y) {
			// The shared actions act on the focused component, so the menu is shown only once its
			// invoker holds focus. Items are built at the first show; if the resources yield no
			// items, nothing is shown.
			if (c.hasFocus()) {
				if (getComponentCount() == 0) {
					// keep this dynamic, for dynamic enabling/disabling/etc
					menuFactory.populateJPopupMenu(this, menuRsrc);
				}
				if (getComponentCount() > 0)
					super.show(c, x, y);
			} else { // let context change
				// The listener removes itself at the first focus gain and shows the menu on a
				// later event-queue pass.
				c.addFocusListener(new MenuShower(c, x, y));
				c.requestFocusInWindow();
			}
		}

		private class MenuShower implements FocusListener, Runnable {
			private final Component invoker;
			private final int x, y;
        
			MenuShower(Component c, int x, int y) {
				this.invoker = c;
				this.x = x;
				this.y = y;
			}

			/**
			 * Schedules the menu to be shown on the event queue and stops listening
			 * for focus changes.
			 */
			public void focusGained(FocusEvent e) {
				EventQueue.invokeLater(this);
				invoker.removeFocusListener(this);
			}

			public void focusLost(FocusEvent e){
			}

			/** Repopulate and show this <code>JPopupMenu</code> at the original location. */
			public void run() {
				// Dropping the items makes show rebuild them.
				removeAll();
				show(invoker, x, y);
			}
		}
	}
}

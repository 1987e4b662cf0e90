/*
 * Shows a label and combo box for choosing a data retention policy from a policy list that belongs
 * to one connection. refresh(connection) gets that list from DataRetentionPolicyList.getInstance
 * and registers this pane as a property listener on it. It then builds a combo model and marks the
 * pane initialized. A selection asked for before that point, or one saved across a refresh, is
 * held by a SelectionInitializer that listens to the list and reapplies the ID on each data change
 * until the entry appears. setGlobal swaps the label and the model, and close detaches everything
 * and resets the combo to an empty model.
 */
package com.dalteren.intermapper.reports;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.intermapper.AggregateKaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.Version;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class RetentionPolicyPane extends JPanel implements PropertyChangeListener
{
	// Public constants
	public static final String SUPPORTED_PROPERTY = "supported";

	// Private constants
	private static final String GLOBAL_LABEL = GUIResources.getText("label", "Data Retention Policy for new Charts:");
	private static final String NORMAL_LABEL = GUIResources.getText("label", "Data Retention Policy:");

	// Private members
	private final JLabel policyLabel = new JLabel(NORMAL_LABEL);
	private final GenericComboBox policyChoice = new GenericComboBox();
	/**
	 * Holds a policy ID still waiting to be selected; it is cleared once setSelectedPolicy finds
	 * and selects the matching entry.
	 */
	private SelectionInitializer selectionInitializer;
	/**
	 * True from the end of initPolicyList until close; only then does setSelectedPolicy select
	 * directly instead of deferring.
	 */
	private boolean initialized = false;
	private DataRetentionPolicyList policyList;
	private boolean globalPolicy = false;


	public RetentionPolicyPane()
	{
		// Passing a null layout first is needed because BoxLayout must be constructed with the
		// panel itself as its target.
		super(null);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(null);
		setOpaque(false);

		policyLabel.setLabelFor(policyChoice);
		policyLabel.setOpaque(false);
		add(policyLabel);

		add(Box.createRigidArea(new Dimension(4, 0)));

		policyChoice.setToolTipText(GUIResources.getText("tooltip", "Choose database retention policy"));
		policyChoice.setUseSeparator(true);
		Dimension size = policyChoice.getMinimumSize();
		// Caps the minimum width at 16 pixels so the combo can shrink well below its preferred
		// size in tight layouts.
		size.width = Math.min(size.width, 16);
		policyChoice.setMinimumSize(size);

		// The preferred width is the arrow button's width plus the pixel width of the text
		// "Auto-recording" in the combo's font.
		final int maxWidth = GuiUtils.getComboBoxArrowButtonWidth()
				+ GraphicsUtilities.getTextWidth("Auto-recording", policyChoice.getFont());
		final Dimension prefSize = new Dimension(maxWidth, GuiUtils.getStdComboBoxHeight());
		policyChoice.setPreferredSize(prefSize);
		add(policyChoice);

		add(Box.createHorizontalGlue());

		// The pane starts disabled because initialized is still false here.
		setEnabled(initialized);
	}


	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Uses isEnabled() rather than the argument so the combo mirrors whatever state the
		// superclass actually kept.
		policyChoice.setEnabled(isEnabled());
	}


	@Override
	public boolean requestFocusInWindow()
	{
		return policyChoice.requestFocusInWindow();
	}


	public boolean isSupported()
	{
		return (policyList != null) && policyList.isSupported();
	}


	public boolean isInitialized()
	{
		return initialized;
	}


	/**
	 * When initialized, a null ID or one not found in the list leaves the selection as it is and
	 * keeps any pending initializer waiting. When not initialized, the ID is only stored, and
	 * initPolicyList attaches the initializer to the list later.
	 */
	public synchronized void setSelectedPolicy(Object policyID)
	{
		if (initialized)
		{
			if (policyID != null)
			{
				ListEntry entry = policyList.findID(policyID);
				if (entry != null)
				{
					policyChoice.setSelectedItem(entry);
					if (selectionInitializer != null)
					{
						policyList.removeListDataListener(selectionInitializer);
						selectionInitializer = null;
					}
				}
			}
		}
		else // not initialized
		{
			if (selectionInitializer == null)
				selectionInitializer = new SelectionInitializer(this, policyID);
			else
				selectionInitializer.selectedPolicy = policyID;
		}
	}


	public Object getSelectedPolicy()
	{
		final Object policyID;
		ListEntry entry = (ListEntry)policyChoice.getSelectedItem();
		if (entry != null)
			policyID = entry.getID();
		else
			policyID = null;
		return policyID;
	}


	/**
	 * Saves the current selection into the initializer so that initPolicyList can reapply it after
	 * installing a new model.
	 */
	public synchronized void refresh(IMConnection connection)
	{
		// Save the current policy selection
		if (initialized)
		{
			Object policyID = getSelectedPolicy();

			if (selectionInitializer == null)
				selectionInitializer = new SelectionInitializer(this, policyID);
			else
				selectionInitializer.selectedPolicy = policyID;
		}
		else
		{
			if (selectionInitializer != null)
			{
				// Detaches the pending initializer from the old list, because initPolicyList adds
				// it again and may get back the same list instance.
				if (policyList != null)
					policyList.removeListDataListener(selectionInitializer);
			}
		}

		initPolicyList(connection);
	}


	public synchronized void close(IMConnection connection)
	{
		// Does nothing to the list or model when no list exists, but initialized is reset in every
		// case.
		if (policyList != null)
		{
			policyList.close();
			policyList.removePropertyChangeListener(this);
			if (selectionInitializer != null)
			{
				policyList.removeListDataListener(selectionInitializer);
				selectionInitializer = null;
			}
			policyList = null;

			ComboBoxModel oldModel = policyChoice.getModel();
			// Points the old model at an empty list model before it is replaced, so it no longer
			// reflects the policy list.
			if (oldModel instanceof ListComboBoxModel)
				((ListComboBoxModel)oldModel).setListModel(new DefaultListModel());
			policyChoice.setModel(new GenericComboBoxModel());
		}
		initialized = false;
	}


	public boolean isGlobal() { return globalPolicy; }
	public void setGlobal(boolean global)
	{
		if (globalPolicy != global)
		{
			globalPolicy = global;

			ComboBoxModel model = policyChoice.getModel();
			String labelText = NORMAL_LABEL;
			if (globalPolicy)
				labelText = GLOBAL_LABEL;

			boolean changeModel = false;
			// Rebuilds only when the model's default entry does not fit the new mode: a default
			// model in global mode, or a model without a default in normal mode.
			// ListComboBoxModelWithDefault is itself a ListComboBoxModel, which is why it is
			// tested first.
			if (model instanceof ListComboBoxModelWithDefault)
			{
				if (globalPolicy)
					changeModel = true;
			}
			else if (!globalPolicy && (model instanceof ListComboBoxModel))
			{
				changeModel = true;
			}

			if (changeModel)
			{
				Object selection = policyChoice.getSelectedItem();
				// In global mode the rebuilt model drops both the default entry and the none
				// entry; in normal mode it keeps both.
				policyChoice.setModel(
						createPolicyListComboBoxModel(policyList,
								!globalPolicy, !globalPolicy));
				policyChoice.setSelectedItem(selection);
			}

			policyLabel.setText(labelText);
		}
	}


	public JLabel getLabel() { return policyLabel; }
	public JComboBox getComboBox() { return policyChoice; }


	protected synchronized void initPolicyList(IMConnection connection)
	{
		DataRetentionPolicyList oldList = policyList;

		policyList = DataRetentionPolicyList.getInstance(connection);
		// The old list is closed and detached only when getInstance returned a different instance;
		// the same instance is kept as it is.
		if ((oldList != null) && !oldList.equals(policyList))
		{
			oldList.close();
			oldList.removePropertyChangeListener(this);
			if (selectionInitializer != null)
				oldList.removeListDataListener(selectionInitializer);
		}

		policyList.addPropertyChangeListener(this);
		if (selectionInitializer != null)
			policyList.addListDataListener(selectionInitializer);

		policyList.init();

		final Version protocolVersion = ((connection != null) ? connection.getProtocolVersion() : null);
		// Normal mode always includes the none entry, while global mode includes it only when the
		// protocol version is unknown or below "1.4". For example, global mode on protocol 1.3
		// keeps none, and on 1.4 drops it.
		final boolean includeNone =
				(!isGlobal() || (protocolVersion == null)
						|| (protocolVersion.compareTo("1.4") < 0));
		policyChoice.setModel(createPolicyListComboBoxModel(policyList, includeNone, !isGlobal()));

		// Set before update() so that setSelectedPolicy takes the direct selection path.
		initialized = true;
		if (selectionInitializer != null)
			selectionInitializer.update();
	}


	public void propertyChange(PropertyChangeEvent evt)
	{
		if ((policyList != null) && (evt.getSource() == policyList))
		{
			boolean supported = policyList.isSupported();

			// The old value is always the opposite of the new one so that firePropertyChange,
			// which skips equal values, delivers every notice.
			if (supported)
				firePropertyChange(SUPPORTED_PROPERTY, Boolean.FALSE, Boolean.TRUE);
			else
				firePropertyChange(SUPPORTED_PROPERTY, Boolean.TRUE, Boolean.FALSE);
		}
	}


	public static ListComboBoxModel createPolicyListComboBoxModel(
	DataRetentionPolicyList policyList,
	boolean includeNone,
	boolean includeDefault)
	{
		final ListModel filteredPolicyList;
		// Without the none entry, the list is wrapped in a copy that filters out NONE_ID.
		if (includeNone)
			filteredPolicyList = policyList;
		else
			filteredPolicyList = new ListModelWithoutIDs(policyList, DataRetentionPolicyList.NONE_ID);

		final ListComboBoxModel model;
		if (includeDefault)
			model = new ListComboBoxModelWithDefault(filteredPolicyList);
		else
			model = new PolicyListComboBoxModel(filteredPolicyList);

		return model;
	}


	/**
	 * Retries a stored selection on every list data event, because entries may arrive after the
	 * model is installed.
	 */
	private static class SelectionInitializer implements ListDataListener
	{
		public Object selectedPolicy;
		private final RetentionPolicyPane policyPane;

		SelectionInitializer(RetentionPolicyPane pane, Object policyID)
		{
			policyPane = pane;
			selectedPolicy = policyID;
		}

		public void intervalAdded(ListDataEvent evt) { update(); }
		public void intervalRemoved(ListDataEvent evt) { update(); }
		public void contentsChanged(ListDataEvent evt) { update(); }

		public void update()
		{
			policyPane.setSelectedPolicy(selectedPolicy);
		}
	}


	/**
	 * Keeps the user's selection across a remove-then-add rebuild of the list. intervalRemoved
	 * remembers the selection, and the next intervalAdded restores it.
	 */
	private static class PolicyListComboBoxModel extends ListComboBoxModel
	{
		private Object previousSelection;
		private boolean addingItems;

		public PolicyListComboBoxModel(ListModel list) { super(list); }

		@Override
		public void intervalAdded(ListDataEvent e)
		{
			if (this.previousSelection == null)
				this.previousSelection = this.getSelectedItem();

			// While the superclass handles the added interval, selection changes are suppressed so
			// that the remembered item is not overwritten.
			this.addingItems = this.previousSelection != null;
			super.intervalAdded(e);
			this.addingItems = false;

			if (this.previousSelection != null)
			{
				this.setSelectedItem(this.previousSelection);
				this.previousSelection = null;
			}
		}

		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			this.previousSelection = this.getSelectedItem();
			super.intervalRemoved(e);
		}

		@Override
		public void setSelectedItem(Object anItem)
		{
			if (!this.addingItems)
				super.setSelectedItem(anItem);
		}
	}


	/**
	 * Places DEFAULT at index 0 and a separator at index 1, then the list's entries shifted by
	 * two. For a list of 3 policies, getSize returns 5 and getElementAt(4) returns list element 2.
	 */
	private static class ListComboBoxModelWithDefault extends PolicyListComboBoxModel
	{
		private static final ListEntry DEFAULT = DataRetentionPolicyList.DEFAULT;

		public ListComboBoxModelWithDefault(ListModel list) { super(list); }

		@Override
		public int getSize() { return (super.getSize() + 2); }

		@Override
		public Object getElementAt(int index)
		{
			final Object value;
			if (index == 0)
				value = DEFAULT;
			else if (index == 1)
				value = GenericComboBoxModel.SEPARATOR;
			else
				value = super.getElementAt(index - 2);
			return value;
		}

		@Override
		public void setSelectedItem(Object anItem)
		{
			// A null selection falls back to DEFAULT, so this model never shows an empty choice.
			if (anItem == null)
				anItem = DEFAULT;
			super.setSelectedItem(anItem);
		}
	}


	/**
	 * Copies the policies of the given list while leaving out entries whose IDs are in
	 * filteredIDs. The source is registered as a child list so that later changes pass through the
	 * same addEntry filter.
	 */
	private static class ListModelWithoutIDs extends AggregateKaliList<RetentionPolicy>
	{
		private final Set<Object> filteredIDs = new HashSet<>(4);

		public ListModelWithoutIDs(DataRetentionPolicyList model, Object... entryID)
		{
			super(DataRetentionPolicyList.RetentionPolicyFactory.INSTANCE);

			filteredIDs.addAll(Arrays.asList(entryID));

			addChildList(model);

			Iterator iterator = model.iterator();
			while (iterator.hasNext())
			{
				RetentionPolicy policy = (RetentionPolicy)iterator.next();
				addEntry(policy);
			}
		}

		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			int start = e.getIndex0();
			int end = e.getIndex1();
			// The event's two indices may arrive in either order, so they are normalised before
			// the span is computed.
			if (end < start)
			{
				int tmp = start;
				start = end;
				end = tmp;
			}

			// When end minus start equals the current size, the whole list is cleared with
			// removeAll instead of forwarding the event.
			if ((end - start) == this.getSize())
				removeAll();
			else
				super.intervalRemoved(e);
		}

		@Override
		protected boolean addEntry(RetentionPolicy entry)
		{
			final boolean added;
			// The filter test and the insertion run under the list's lock, so no other lock holder
			// sees them half done.
			synchronized (getLock())
			{
				added = (entry != null && !this.filteredIDs.contains(entry.getID())
						&& super.addEntry(entry));
			}
			return added;
		}
	}
}

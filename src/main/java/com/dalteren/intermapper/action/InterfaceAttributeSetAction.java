/*
 * Lets the user set three interface behavior flags (ignore errors, ignore discards, ignore
 * utilization) on one or more items by plugging a behavior-specific setter into the
 * DeviceAttributeSetAction flow. The instance getAttributeSetter and both static setBehavior entry
 * points supply a BehaviorAttributeSetter, whose showDialog builds the dialog. The dialog starts
 * with every control disabled and receives current values per attribute through setDefaultValues,
 * which merges them into tristate check boxes. It then reports each flag as "true", "false" or
 * null. It only reports a result as not cancelled when the owning map is being edited.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.TristateCheckBox;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.InterfaceListPane;
import com.dalteren.intermapper.InterfaceListWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class InterfaceAttributeSetAction extends DeviceAttributeSetAction
{
	public static final String ACTION_COMMAND = "set-interface-behavior";
	/**
	 * These attribute keys are compared case-insensitively in setDefaultValues and
	 * getAttributeValue.
	 */
	private static final String IGNORE_DISCARDS = "interface.ignorediscards";
	private static final String IGNORE_ERRORS = "interface.ignoreerrors";
	private static final String IGNORE_UTILIZATION = "interface.ignoreutilization";

	public InterfaceAttributeSetAction(CIMDocPanel parentPane)
	{
		super(ACTION_COMMAND, parentPane);
	}

	public boolean supportsCollections()
	{
		return true;
	}

	protected AttributeSetter getAttributeSetter()
	{
		return new BehaviorAttributeSetter();
	}

	public static void setBehavior(Component parent, IMConnection imConnection, Map<Object,Iterable<?>> idMap)
	{
		doAction(parent, imConnection, idMap, new BehaviorAttributeSetter());
	}

	public static void setBehavior(Component parent, com.dalteren.intermapper.Map imMap, Map<Object,Iterable<?>> idMap)
	{
		doAction(parent, imMap, idMap, new BehaviorAttributeSetter());
	}

	public void setEnabled(boolean isEnabled)
	{
		setEnabledImpl(isEnabled);
	}

	private static class BehaviorAttributeSetter implements AttributeSetter
	{
		public AttributeDialog showDialog(Component parent, IMConnection imConnection, Map<Object,Iterable<?>> idMap)
		{
			return new BehaviorAttributeDialog(parent, imConnection, idMap, getAttributes());
		}

		public String[] getAttributes()
		{
			// The names are listed in the same order as the check boxes are laid out in init.
			return new String[]{IGNORE_ERRORS, IGNORE_DISCARDS, IGNORE_UTILIZATION};
		}

		public String getErrorTitle()
		{
			return GUIResources.getText("errors", "Set Behavior Failed");
		}

		public String getErrorStatus()
		{
			return GUIResources.getText("errors", "Unable to set device behavior.");
		}

		public DeviceAttributeSetAction.MultipleResponseListener createSetListener(Component parent)
		{
			return new DeviceAttributeSetAction.MultipleResponseListener(parent, getErrorTitle(), getErrorStatus());
		}
	}

	private static class BehaviorAttributeDialog extends AttributeDialog implements ActionListener 
	{
		private final TristateCheckBox ignoreDiscards = new TristateCheckBox(GUIResources.getText("button", "Ignore interface discards"));
		private final TristateCheckBox ignoreErrors = new TristateCheckBox(GUIResources.getText("button", "Ignore interface errors"));
		private final TristateCheckBox ignoreUtilization = new TristateCheckBox(GUIResources.getText("button", "Ignore utilization"));
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		/**
		 * mapEditing is fixed in the constructor and gates both the check boxes and wasCancelled.
		 */
		private boolean mapEditing = false;
		/**
		 * cancelled starts true, so the dialog counts as cancelled unless actionPerformed runs
		 * with a source other than the cancel button.
		 */
		private boolean cancelled = true;

		private BehaviorAttributeDialog(Component parent, IMConnection imConnection, Map<Object,Iterable<?>> idMap, String[] attributes)
		{
			super(parent, GUIResources.getText("title", "Set Behavior"));

			// A map is found only for these three parent types. Any other parent leaves parentMap
			// null, so mapEditing is false and the dialog is read-only.
			com.dalteren.intermapper.Map parentMap = null;
			if (parent instanceof CIMDocPanel) {
				CIMDocPanel docPanel = (CIMDocPanel) parent;
				parentMap = docPanel.getMap();
			} else if (parent instanceof InterfaceListWindow) {
				InterfaceListWindow ilw = (InterfaceListWindow) parent;
				parentMap = ilw.getMap();
			} else if (parent instanceof InterfaceListPane) {
				InterfaceListPane ilp = (InterfaceListPane) parent;
				parentMap = ilp.getMap();
			}
			this.mapEditing = parentMap != null && parentMap.isEditing();

			// The components are built before showDialog is given the ids and attribute names.
			init();
			showDialog(parent, imConnection, idMap, attributes);
		}

		protected void init()
		{
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Box box = new Box(BoxLayout.LINE_AXIS);
			box.add(ignoreErrors);
			box.add(Box.createHorizontalGlue());
			contentPane.add(box);

			contentPane.add(Box.createVerticalStrut(4));

			box = new Box(BoxLayout.LINE_AXIS);
			box.add(ignoreDiscards);
			box.add(Box.createHorizontalGlue());
			contentPane.add(box);

			contentPane.add(Box.createVerticalStrut(4));

			box = new Box(BoxLayout.LINE_AXIS);
			box.add(ignoreUtilization);
			box.add(Box.createHorizontalGlue());
			contentPane.add(box);

			contentPane.add(Box.createVerticalStrut(10));

			box = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(box, ok, cancel);
			contentPane.add(box);

			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
			setContentPane(contentPane);

			setResizable(false);
			getRootPane().setDefaultButton(ok);

			ok.addActionListener(this);
			cancel.addActionListener(this);
			initCancelButton(cancel);

			// Everything stays disabled until the first setDefaultValues call, so OK cannot be
			// pressed before any current value has been loaded.
			setComponentsEnabled(false);
		}

		public void dispose()
		{
			super.dispose();
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		public void actionPerformed(ActionEvent evt)
		{
			Object source = evt.getSource();
			// Any source other than cancel, such as OK or the default button pressed with Enter,
			// locks the controls and shows a wait cursor before the dialog closes.
			if (source != cancel) {
				setComponentsEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			this.cancelled = source == cancel;

			setVisible(false);
			dispose();
		}

		public void setDefaultValues(String attributeName, Iterable<?> values)
		{
			if (null != attributeName) {
				if (attributeName.equalsIgnoreCase(IGNORE_DISCARDS)) {
					initializeCheckBox(values.iterator(), ignoreDiscards);
				} else if (attributeName.equalsIgnoreCase(IGNORE_ERRORS)) {
					initializeCheckBox(values.iterator(), ignoreErrors);
				} else if (attributeName.equalsIgnoreCase(IGNORE_UTILIZATION)) {
					initializeCheckBox(values.iterator(), ignoreUtilization);
				}
			}

			// Controls are enabled after every call, even for a null or unrecognised attribute
			// name.
			setComponentsEnabled(true);
		}

		public boolean wasCancelled()
		{
			// Outside map edit mode this is always true, so pressing OK still reports the dialog
			// as cancelled.
			return !mapEditing ? true : cancelled;
		}

		public String getAttributeValue(String attributeName)
		{
			String value = null;
			if (null != attributeName) {
				if (attributeName.equalsIgnoreCase(IGNORE_DISCARDS)) {
					value = getAttributeValue(ignoreDiscards);
				} else if (attributeName.equalsIgnoreCase(IGNORE_ERRORS)) {
					value = getAttributeValue(ignoreErrors);
				} else if (attributeName.equalsIgnoreCase(IGNORE_UTILIZATION)) {
					value = getAttributeValue(ignoreUtilization);
				}
			}
			return value;
		}

		protected void setComponentsEnabled(boolean doEnable)
		{
			// Without edit mode the check boxes stay disabled whatever doEnable is, while OK and
			// Cancel still follow doEnable.
			ignoreDiscards.setEnabled(!mapEditing ? false : doEnable);
			ignoreErrors.setEnabled(!mapEditing ? false : doEnable);
			ignoreUtilization.setEnabled(!mapEditing ? false : doEnable);
			ok.setEnabled(doEnable);
			cancel.setEnabled(doEnable);
		}

		/**
		 * Tallies the values into true, false and null counts. Any null, or a mix of true and
		 * false, gives indeterminate. Only trues gives selected, and otherwise the result is
		 * unselected. For example, [true, "false"] gives 1 true and 1 false, so indeterminate. An
		 * empty iterator leaves every count at zero, so unselected.
		 */
		protected static void initializeCheckBox(Iterator<?> valueIterator, TristateCheckBox checkBox)
		{
			int trueCount = 0;
			int falseCount = 0;
			int nullCount = 0;
			boolean value = false;

			while (valueIterator.hasNext()) {
				Object next = valueIterator.next();
				if (next == null) {
					++nullCount;
				} else {
					if (next instanceof AttributeValue) {
						AttributeValue attrVal = (AttributeValue) next;
						// An AttributeValue is unwrapped so its inner value is the one classified.
						next = attrVal.getValue();
					}

					if (next instanceof Boolean) {
						value = ((Boolean) next).booleanValue();
					} else {
						// Any non-Boolean is parsed from its string form, so only a
						// case-insensitive "true" counts as true. "yes" or "1" count as false.
						value = Boolean.valueOf(next.toString()).booleanValue();
					}
					if (value) {
						++trueCount;
					} else {
						++falseCount;
					}
				}
			}

			TristateCheckBox.State state;
			if (nullCount > 0 || (trueCount > 0 && falseCount > 0)) {
				state = TristateCheckBox.State.INDETERMINATE;
			} else if (trueCount > 0) {
				state = TristateCheckBox.State.SELECTED;
			} else {
				state = TristateCheckBox.State.UNSELECTED;
			}
			// Indeterminate is allowed while the state is set, then left allowed only if the box
			// ended up indeterminate.
			checkBox.setAllowsIndeterminate(true);
			checkBox.setState(state);
			checkBox.setAllowsIndeterminate(checkBox.isIndeterminate());
		}

		protected static String getAttributeValue(TristateCheckBox checkBox)
		{
			String value = null;
			// An indeterminate box yields null instead of a boolean string, since the selected
			// items disagree or lack a value.
			if (!checkBox.isIndeterminate()) {
				value = Boolean.toString(checkBox.isSelected());
			}
			return value;
		}
	}
}

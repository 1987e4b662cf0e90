/*
 * Provides the action that sets the "address" attribute of selected devices, both from a document
 * panel and through the static setAddress. Both paths hand an AddressSetter to inherited code,
 * which asks it for the dialog, the attribute list and the error texts. AddressDialog registers an
 * "addressdata" tag parser on the connection before fetching the current values. setDefaultValues
 * removes that parser and fills the field and radio buttons from the values. On OK the dialog
 * builds an addressdata XML element from the chosen resolve mode and the typed text. Its controls
 * stay disabled from construction until setDefaultValues has values to show.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.intermapper.AddressData;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.KaliEventListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class AddressSetAction extends DeviceAttributeSetAction {
	/*==========================================
	 * CLASS VARIABLES
	 *==========================================
	 */
	/**
	 * The address attribute to set.
	 */
	public static final String ADDRESS_ATTRIBUTE = "address";

	/**
	 * Passed to the superclass as this action's name.
	 */
	public static final String ACTION_COMMAND = "set-device-address";

	/*==========================================
	 * PUBLIC CONSTRUCTORS
	 *==========================================
	 */
	public AddressSetAction(CIMDocPanel panel) {
		super(AddressSetAction.ACTION_COMMAND,panel);
	}

	/*==========================================
	 * OVERRIDDEN COMPONENT METHODS
	 *==========================================
	 */
	public boolean supportsCollections() {
		return true;
	}

	public void setEnabled(boolean enabled) {
		// With zero selected vertices the action stays disabled whatever the caller asks for.
		super.setEnabled(enabled && (docPanel.getSelectedVertexCount() > 0));
	}

	/*==========================================
	 * OVERRIDDEN DEVICE ATTRIBUTE SET ACTION METHODS
	 *==========================================
	 */
	protected AttributeSetter getAttributeSetter() {
		// AddressSetter has no fields, so a fresh instance per call costs nothing and shares no
		// state.
		return new AddressSetter();
	}

	/*==========================================
	 * PUBLIC STATIC METHODS
	 *==========================================
	 */
	public static void setAddress(Component parent, IMConnection server, Map<Object,Iterable<?>> needsAddress) {
		// Static entry point for callers without an action instance; needsAddress has the same
		// shape that AddressSetter.showDialog receives as devices.
		doAction(parent,server,needsAddress,new AddressSetter());
	}

	/*==========================================
	 * DEVICE ADDRESS SETTER
	 *==========================================
	 */
	//Action response listener and handler
	private static class AddressSetter implements AttributeSetter {
		public AttributeDialog showDialog(Component parent, IMConnection server, Map<Object,Iterable<?>> devices) {
			// The constructor lays out the components and then calls the inherited showDialog
			// itself, so nothing more is needed here.
			return new AddressDialog(parent,server,devices,getAttributes());
		}

		public String[] getAttributes() {
			// Only one attribute is set, and AddressDialog.getAttributeXML ignores which attribute
			// name it is given.
			return new String[] {AddressSetAction.ADDRESS_ATTRIBUTE};
		}

		public String getErrorTitle() {
			return GUIResources.getText("errors","Set Address Failed");
		}

		public String getErrorStatus() {
			return GUIResources.getText("errors","Unable to set device address.");
		}

		public MultipleResponseListener createSetListener(Component parent) {
			// Built from the same localized strings that getErrorTitle and getErrorStatus return.
			return new MultipleResponseListener(parent,getErrorTitle(),getErrorStatus());
		}
	}

	/*==========================================
	 * ADDRESS DIALOG
	 *==========================================
	 */
	private static class AddressDialog extends AttributeDialog implements ActionListener {
		//GUI Elements
		private final ButtonGroup resolution = new ButtonGroup();
		private final JTextField addressField = new GenericTextField();
		private final JButton ok = new JButton(GUIResources.getText("button","OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button","Cancel"));

		//Button Models
		private ButtonModel nameModel;
		/**
		 * Along with nameModel above and neverModel below, assigned in init and compared by
		 * identity in ButtonListener and setDefaultValues.
		 */
		private ButtonModel addressModel;
		private ButtonModel neverModel;

		//Common data attributes
		private String name;
		/**
		 * Along with name, holds the value shared by every fetched device, or null when the
		 * devices differ; ButtonListener puts these back into the field.
		 */
		private String address;
		/**
		 * Starts true, so a dialog closed without going through actionPerformed, such as when
		 * setDefaultValues gets null, reports itself cancelled.
		 */
		private boolean cancelled = true;

		//Server connection with the address data parser registered
		private IMConnection server;

		private AddressDialog(Component parent, IMConnection server, Map<Object,Iterable<?>> devices, String[] attributes) {
			super(parent,GUIResources.getText("title","Set Address"));
			// init must run before showDialog, because the field and models it creates are used by
			// the other overrides.
			init();
			showDialog(parent,server,devices,attributes);
		}

		protected final void init() {
			final JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));

			//Initialize address field
			Container panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			final JLabel label = new JLabel(GUIResources.getText("label","Enter a host name or address:"));
			label.setLabelFor(addressField);
			panel.add(label);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(2));

			addressField.setToolTipText(GUIResources.getText("tooltip","Enter address or DNS name"));
			contentPane.add(addressField);

			final JLabel errorLabel = new JLabel();
			// The label is tied to the field and the OK button later by createDependencies, once
			// the verifier exists.
			contentPane.add(layoutErrorLabel(addressField,errorLabel));

			//Layout Resolution buttons
			panel = new Box(BoxLayout.LINE_AXIS);
			final JRadioButton resolveName = new JRadioButton(GUIResources.getText("button","Resolve name to update address"));
			resolution.add(resolveName);
			nameModel = resolveName.getModel();
			panel.add(resolveName);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(4));

			panel = new Box(BoxLayout.LINE_AXIS);
			final JRadioButton resolveAddress = new JRadioButton(GUIResources.getText("button","Resolve address to update name"));
			resolution.add(resolveAddress);
			addressModel = resolveAddress.getModel();
			panel.add(resolveAddress);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(4));

			panel = new Box(BoxLayout.LINE_AXIS);
			final JRadioButton resolveNever = new JRadioButton(GUIResources.getText("button","Don't change address or name"));
			resolution.add(resolveNever);
			neverModel = resolveNever.getModel();
			panel.add(resolveNever);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(12));

			final Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel,ok,cancel);
			contentPane.add(buttonPanel);

			// Empty margins of 10 top, 18 left, 14 bottom and 18 right around the whole content.
			contentPane.setBorder(BorderFactory.createEmptyBorder(10,18,14,18));
			setContentPane(contentPane);
			setResizable(false);
			// Pressing Enter in the dialog triggers OK, which runs the same empty-text check in
			// actionPerformed.
			getRootPane().setDefaultButton(ok);

			//Set up input verification
			final FieldVerifier verifier = new FieldVerifier();
			addressField.setInputVerifier(verifier);
			createDependencies(addressField,ok,errorLabel,verifier);

			//Add listeners
			ok.addActionListener(this);
			cancel.addActionListener(this);

			// Only the name and address buttons get this listener, so choosing "Don't change"
			// leaves the typed text as it is.
			final ActionListener listener = new ButtonListener();
			resolveName.addActionListener(listener);
			resolveAddress.addActionListener(listener);

			//Set up button model strings
			nameModel.setActionCommand(AddressData.ResolveWhen.NAME.toString());
			addressModel.setActionCommand(AddressData.ResolveWhen.ADDRESS.toString());
			neverModel.setActionCommand(AddressData.ResolveWhen.NONE.toString());

			//Force radio buttons to be a max of their size (don't stretch the buttons)
			resolveName.setMaximumSize(resolveName.getPreferredSize());
			resolveAddress.setMaximumSize(resolveAddress.getPreferredSize());
			resolveNever.setMaximumSize(resolveNever.getPreferredSize());

			// Kept disabled until setDefaultValues has the current values, so nothing can be
			// submitted before they arrive.
			setComponentsEnabled(false);
			initCancelButton(cancel);
		}

		protected void getOldValues(IMConnection server, Object deviceID, Iterable<?> IDs, String attribute, KaliEventListener listener) {
			// With no live connection nothing is requested here and the controls stay as init left
			// them.
			if (server != null && server.isConnected()) {
				//Register the address data parser and save the connection
				server.setTagParser("addressdata",new AddressDataParser());

				// Saved so that setDefaultValues can later remove the parser it registered.
				this.server = server;
				super.getOldValues(server,deviceID,IDs,attribute,listener);
			}
		}

		public void dispose() {
			super.dispose();

			//Remove Listeners
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();

			// Any source but Cancel is treated as OK; empty trimmed text only gives error feedback
			// and leaves the dialog open.
			if (source != cancel) {
				String addressStr = addressField.getText().trim();

				if (addressStr.length() <= 0) {
					CDebug.provideErrorFeedback(addressField);
					return;
				}

				// Cancel is disabled along with the rest, so the choice cannot change while the
				// dialog closes.
				setComponentsEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			// Reached for OK only after the empty check has passed; Cancel always gets here.
			cancelled = (source == cancel);
			setVisible(false);
			dispose();
		}

		public void setDefaultValues(String attribute, Iterable<?> values) {
			// The parser is only needed for the fetch, and nulling server means a second call does
			// not remove it twice.
			if (server != null) {
				server.removeTagParser("addressdata");
				server = null;
			}

			// A name or address stays common only while every value matches the first non-null
			// one; for names "a","a","b", hostname becomes null at "b" and stays null. A leading
			// null name is replaced by the next value's name.
			if (values != null) {
				AddressData value = null;
				String addr = null;
				String hostname = null;
				boolean commonName = true;
				boolean commonAddress = true;
				int numValues = 0;

				final Iterator<?> itr = values.iterator();
				while (itr.hasNext()) {
					// Every value must be an AddressData, otherwise the cast throws.
					value = (AddressData)itr.next();

					if (commonName) {
						if (hostname == null) {
							hostname = value.name;
						} else if (!hostname.equals(value.name)) {
							hostname = null;
							commonName = false;
						}
					}
					if (commonAddress) {
						if (addr == null) {
							addr = value.address;
						} else if (!addr.equals(value.address)) {
							addr = null;
							commonAddress = false;
						}
					}

					numValues++;
				}

				//Save off values
				name = hostname;
				address = addr;

				final AddressData.ResolveWhen resolve;
				// The resolve mode is taken only from a single device; for two or more devices, or
				// none, it falls back to NONE.
				if (value != null && numValues <= 1) {
					resolve = value.resolve;
				} else {
					resolve = AddressData.ResolveWhen.NONE;
				}

				// The NAME mode shows the common host name, and every other mode shows the common
				// address.
				final ButtonModel resolveType;
				if (resolve == AddressData.ResolveWhen.NAME) {
					resolveType = nameModel;
					addressField.setText(hostname);
				} else if (resolve == AddressData.ResolveWhen.ADDRESS) {
					resolveType = addressModel;
					addressField.setText(addr);
				} else {
					resolveType = neverModel;
					addressField.setText(addr);
				}
				resolveType.setSelected(true);

				setComponentsEnabled(true);
				addressField.requestFocusInWindow();
			} else {
				// With no values to show the dialog closes, and cancelled is still true.
				setVisible(false);
				dispose();
			}
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		public String getAttributeValue(String attribute) {
			// The value is sent only as XML through getAttributeXML.
			return null;
		}

		public String getAttributeXML(String attribute) {
			// For " host1 " with the address button selected, this gives <addressdata resolve='…'
			// address='host1'/>, where resolve is that model's command string, the text is trimmed
			// and XML-escaped, and the attribute argument is ignored.
			final StringBuilder xmlData = new StringBuilder(128);
			xmlData.append("<addressdata resolve='");
			xmlData.append(resolution.getSelection().getActionCommand());
			xmlData.append("' address='");
			xmlData.append(CUtils.escapeXML(addressField.getText().trim())).append("'/>");

			return new String(xmlData);
		}

		/*==========================================
		 * HELPER METHODS
		 *==========================================
		 */
		protected void setComponentsEnabled(boolean enabled) {
			addressField.setEnabled(enabled);
			nameModel.setEnabled(enabled);
			addressModel.setEnabled(enabled);
			neverModel.setEnabled(enabled);
			ok.setEnabled(enabled);
			// Cancel is disabled too, so while the controls are off the dialog can only be closed
			// by code.
			cancel.setEnabled(enabled);
		}

		/*==========================================
		 * INNER CLASSES - LISTENERS
		 *==========================================
		 */
		private class ButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent evt) {
				// Switching mode replaces any typed text with the stored common value for that
				// mode.
				final ButtonModel resolve = resolution.getSelection();
				if (resolve == nameModel) {
					addressField.setText(name);
				} else if (resolve == addressModel) {
					addressField.setText(address);
				}
			}
		}

		/**
		 * Serves both as the Swing input verifier and as the dialog's input checker; errorMsg
		 * carries the last verify result from one role to the other.
		 */
		private class FieldVerifier extends GenericTextField.TrimmedNonEmptyInputVerifier implements CGenericDialog.InputChecker {
			private String errorMsg = null;

			public boolean verify(JComponent input) {
				boolean validInput = true;
				final JTextComponent textField = (JTextComponent)input;
				final String text = textField.getText().trim();

				//Do basic NonEmpty verification and verify address only if actually resolving the address
				if (text.length() > 0) {
					errorMsg = null;
					// Address syntax is checked only in "Resolve address to update name" mode; in
					// any other mode any non-empty text passes.
					if (addressModel.isSelected()) {
						validInput = CUtils.isValidAddress(text);

						if (!validInput) {
							errorMsg = GUIResources.getText("errors","Invalid address.");
						}
					}
				} else {
					validInput = false;

					errorMsg = GUIResources.getText("errors","Empty address.");
				}
				return validInput;
			}

			public String checkInput(JTextComponent txtField) {
				// Returns the message from this verify run, with null meaning the input is valid.
				verify(txtField);

				return errorMsg;
			}
		}
	}
}

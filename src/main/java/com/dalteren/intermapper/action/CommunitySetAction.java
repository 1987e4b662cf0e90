/*
 * Sets the read-only SNMP community string on devices by plugging a CommunitySetter into the
 * generic DeviceAttributeSetAction flow. The setter names the single attribute community, supplies
 * the error texts and builds CommunityDialog. When devices are given, the dialog loads both the
 * server-wide default community and the devices' current values before it enables its controls.
 * Once the user confirms, the sanitized field text becomes the value returned for the attribute,
 * and the set results go to a MultipleResponseListener built with the same error texts.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CommunityField;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CommunitySetAction extends DeviceAttributeSetAction
{
	public static final String ACTION_COMMAND = "set-device-community";
	
	public CommunitySetAction(CIMDocPanel panel)
	{
		super(ACTION_COMMAND, panel);
	}
	
	@Override
	protected DeviceAttributeSetAction.AttributeSetter getAttributeSetter()
	{
		return new CommunitySetter();
	}
	
	
	
	/**
	 * Static entry point that runs the same attribute flow as the action, using a new
	 * CommunitySetter.
	 */
	public static void setCommunity(Component c, IMConnection connection, Map<Object, Iterable<?>> devicesByMap)
	{
		doAction(c, connection, devicesByMap, new CommunitySetter());
	}
	
	
	
	/**
	 * Supplies the community-specific parts of the attribute flow; it keeps no state, so each use
	 * simply builds a new instance.
	 */
	private static class CommunitySetter implements DeviceAttributeSetAction.AttributeSetter
	{
		public DeviceAttributeSetAction.AttributeDialog showDialog(Component c, IMConnection connection, Map<Object, Iterable<?>> devicesByMap)
		{
			// The dialog constructor lays out the controls and starts loading at once, so the
			// returned dialog is already waiting for server replies.
			return new CommunityDialog(c, connection, devicesByMap, getAttributes());
		}
		
		public String[] getAttributes()
		{
			return new String[]{"community"};
		}
		
		public String getErrorTitle()
		{
			return GUIResources.getText("errors", "Community Unchanged");
		}
		
		public String getErrorStatus()
		{
			return GUIResources.getText("errors", "Unable to set SNMP community string.");
		}
		
		public DeviceAttributeSetAction.MultipleResponseListener createSetListener(Component c)
		{
			return new DeviceAttributeSetAction.MultipleResponseListener(c, getErrorTitle(), getErrorStatus());
		}
	}
	
	
	
	private static class CommunityDialog extends DeviceAttributeSetAction.AttributeDialog implements ActionListener
	{
		protected final JTextField field = new CommunityField();
		
		private final JButton defaultButton = new JButton(GUIResources.getText("button", "Use Default"));
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		
		
		
		/**
		 * init runs first so the controls exist before showDialog is called.
		 */
		private CommunityDialog(Component c, IMConnection connection, Map<Object, Iterable<?>> devicesByMap, String[] attributes)
		{
			super(c, GUIResources.getText("title", "Set Community"));
			
			init();
			showDialog(c, connection, devicesByMap, attributes);
		}
		
		
		
		protected void init()
		{
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			
			Container panel = new CGenericPanel(new FlowLayout(FlowLayout.LEADING));
			JLabel label = new JLabel(GUIResources.getText("label", "Specify the \"Read-Only\" SNMP community:"));
			label.setLabelFor(field);
			label.setHorizontalAlignment(SwingConstants.LEADING);
			panel.add(label);
			contentPane.add(panel);
			
			field.setToolTipText(GUIResources.getText("tooltip", "Enter SNMP community string"));
			// The document is replaced before the text is set, because setting the default earlier
			// would be lost along with the old document.
			field.setDocument(new BoundedPlainDocument(255));
			field.setText(defaultSNMPCommunity);
			contentPane.add(field);
			
			contentPane.add(Box.createVerticalStrut(10));
			
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			
			defaultButton.setToolTipText(GUIResources.getText("tooltip", "Set to server-wide default community string"));
			buttonPanel.add(defaultButton);
			
			buttonPanel.add(Box.createHorizontalStrut(16));
			
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);
			
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
			
			setContentPane(contentPane);
			
			setResizable(false);
			
			getRootPane().setDefaultButton(ok);
			
			field.addActionListener(this);
			defaultButton.addActionListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			
			initCancelButton(cancel);
			
			// Controls start disabled and are enabled by gotResponse once the expected replies are
			// in.
			setComponentsEnabled(false);
		}
		
		protected void getOldValues(IMConnection connection, Object graphID, Iterable<?> IDs, String attribute, KaliEventListener listener)
		{
			if ((connection != null) && connection.isConnected())
			{
				// When device IDs are given, readyToShow starts false, so two replies are needed
				// in either order: the first gotResponse enables nothing and sets the flag, and
				// the second enables the controls. With no IDs the flag is set true up front, and
				// the single preference reply enables them.
				boolean noIDs = readyToShow = ((IDs == null) || !IDs.iterator().hasNext());
				
				// The server preference reply updates the default community through
				// CommunityListener.
				connection.getProperty("pref.snmp.rocommunity", new CommunityListener(this), false);
				
				if (!noIDs)
					super.getOldValues(connection, graphID, IDs, attribute, listener);
			}
		}
		
		
		
		public void dispose()
		{
			super.dispose();
			
			field.removeActionListener(this);
			defaultButton.removeActionListener(this);
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}
		
		
		
		public void actionPerformed(ActionEvent evt)
		{
			Object source = evt.getSource();
			
			// Use Default only rewrites the field with the current default and keeps the dialog
			// open.
			if (source == defaultButton)
			{
				field.setText(defaultSNMPCommunity);
				return;
			}
			
			// Enter in the field and OK both store the text sanitized for CSV; Cancel leaves
			// communityString null.
			if (source != cancel)
			{
				setComponentsEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				communityString = CUtils.sanitizeCSVString(field.getText());
			}
			
			// cancelled starts true, so a dialog closed without going through these buttons still
			// reports a cancel.
			cancelled = (source == cancel);
			
			setVisible(false);
			// The field is cleared only after its text has been copied.
			field.setText(null);
			
			dispose();
		}
		
		
		
		/**
		 * Shows a device value only when every device agrees after sanitizing: private and private
		 * fills the field, while private and secret leaves the current default. Either way the
		 * reply counts toward gotResponse.
		 */
		public void setDefaultValues(String attribute, Iterable<?> values)
		{
			String community = null;
			
			Iterable<AttributeValue> valueItr = (Iterable<AttributeValue>)values;
			for (AttributeValue value : valueItr)
			{
				String communityStr = CUtils.sanitizeCSVString((String)value.getValue());
				
				if (community == null)
					community = communityStr;
				else if (!community.equals(communityStr))
				{
					community = null;
					break;
				}
			}
			
			if (community != null)
				field.setText(community);
			
			gotResponse();
		}
		
		
		
		private boolean cancelled = true;
		
		@Override
		public boolean wasCancelled()
		{
			return cancelled;
		}
		
		
		
		private String communityString = null;
		
		/**
		 * The attribute name is ignored because community is the only attribute requested.
		 */
		public String getAttributeValue(String attribute)
		{
			return communityString;
		}
		
		
		
		/**
		 * Starts as public and is replaced by the server's default preference when that reply
		 * arrives.
		 */
		protected String defaultSNMPCommunity = "public";
		
		private boolean readyToShow;
		
		protected void gotResponse()
		{
			setComponentsEnabled(readyToShow);
			readyToShow = true;
			
			field.requestFocusInWindow();
		}
		
		protected void setComponentsEnabled(boolean b)
		{
			field.setEnabled(b);
			defaultButton.setEnabled(b);
			ok.setEnabled(b);
			cancel.setEnabled(b);
		}
		
		
		
		private static class CommunityListener implements KaliEventListener
		{
			private final CommunityDialog dialog;
			
			
			
			CommunityListener(CommunityDialog cd)
			{
				dialog = cd;
			}
			
			
			
			/**
			 * When the server reports a default, it replaces defaultSNMPCommunity, and also the
			 * field text if the field still shows the previous default. With the field at public
			 * and a server default of ops, the field becomes ops, while a device value already
			 * loaded is kept. Any response, even an error, still counts through gotResponse.
			 */
			public void handleKaliResponse(KaliResponse evt)
			{
				int error = evt.getResponseCode();
				
				if (error == HttpURLConnection.HTTP_OK)
				{
					Map<?, ?> prefs = (Map)evt.getValue();
					
					if (prefs != null)
					{
						Object community = prefs.get("pref.snmp.rocommunity");
						if (community != null)
						{
							String oldCommunity = dialog.defaultSNMPCommunity;
							dialog.defaultSNMPCommunity = String.valueOf(community);
							if (dialog.field.getText().equals(oldCommunity))
								dialog.field.setText(dialog.defaultSNMPCommunity);
						}
					}
				}
				
				dialog.gotResponse();
			}
			
			public void handleKaliUpdate(KaliUpdate evt)
			{
			}
		}
	}
}

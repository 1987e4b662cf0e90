/*
 * Lets the user edit the server's NT Services administrator user name and password. refresh asks
 * the connection for the pref.ntservices.auth.* properties, with this pane as listener.
 * handleKaliResponse records whether the server answered OK, keeps the returned map in prefs, and
 * passes the texts to an Initializer queued on the Swing event thread, which builds the form.
 * getChanges then calls createXML, which compares the trimmed field text with the stored map and
 * returns a preflist XML string, or null when there is nothing to send.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
  * This class implements a GUI to allow the user to set the NT administrator
  * user name and password on the server machine.
  */
public class PrivilegesPane extends ServerSettingsPane implements KaliEventListener
{
	/**
	 * Wildcard key used both to request the properties and as the only key of the map returned by
	 * getChanges.
	 */
	private static final String NT_PREFS = "pref.ntservices.auth.*";

	protected final JTextPane description = new JTextPane();
	protected final JLabel userLabel = new JLabel(GUIResources.getText("label", "User:"));
	protected final JTextField userField = new PassiveTextField(16);
	protected final JLabel passLabel = new JLabel(GUIResources.getText("label", "Password:"));
	protected final JTextField passField = new PassivePasswordField(16);

	/**
	 * Server values from the last OK response whose value was a Map; while it is null or empty,
	 * createXML returns null.
	 */
	private Map<String,Object> prefs;
	/**
	 * Starts true so the first refresh sends a request. A non-OK response sets it false, after
	 * which refresh sends nothing and checkEnabled keeps the fields disabled.
	 */
	private boolean supportsNTServices = true;

	/**
	 * PrivilegesPane constructor
	 */
	public PrivilegesPane(final IMConnection connection)
	{
		super(connection);

		setLayout(new BorderLayout(0, 12));

		description.setOpaque(false);
		description.setEditable(false);
		description.setCursor(null);
		description.setMargin(new Insets(5, 5, 5, 5));
		// Stays disabled until the Initializer calls setEnabled with the support flag once the
		// response is handled.
		setEnabled(false);

		userField.setToolTipText(GUIResources.getText("tooltip", "Enter NT administrator user name"));
		passField.setToolTipText(GUIResources.getText("tooltip", "Enter NT administrator password"));
		GuiUtils.changeNonEditableComponents(this);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Clearing the inherited initialized flag lets a later refresh request the properties
		// again.
		if( initialized )
		{
			description.setText("");
			initialized = false;
		}
		description.setCaret(null);
		description.setUI(null);
	}

	@Override
	public String getName()
	{
		return "NT Services";
	}

	@Override
	public Map<String, Object> getChanges(final boolean apply)
	{
		final String xml = createXML(apply);
		final Map<String, Object> changes;
		// Null or whitespace-only XML gives a null map, which stands for no changes.
		if( xml != null && xml.trim().length() > 0 )
		{
			changes = new HashMap<>(2, 1.0f);
			changes.put(NT_PREFS, xml);
		}
		else
			changes = null;
		return changes;
	}

	@Override
	public void refresh()
	{
		if( supportsNTServices )
		{
			// Only the first refresh after construction or dispose sends a request.
			// handleKaliResponse clears the wait cursor.
			if( !initialized )
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				connection.getProperty(NT_PREFS, this, false);
			}
		}
		// else no need to refresh...
	}

	static String LONG_WMI_DESC = "Please enter the username and password of an account with Administrator privileges on the Intermapper machine.\n\nAdministrator privileges are necessary in order that the NT Services and WMI probes be able to establish connections to the target machines.\n\nIntermapper is not currently running under an administrator account; it will use the username and password you supply to elevate its privileges each time it needs to poll an NT Services or WMI device.";

	@Override
	public void handleKaliResponse(final KaliResponse evt)
	{
		setCursor(null);
		initialized = true;
		final int responseCode = evt.getResponseCode();
		// Any code other than OK marks the server as unsupported. UNDEFINED, UNAUTHORIZED and
		// BAD_PARAMETER are passed over silently, and any other code goes to
		// KaliDebug.handleError.
		supportsNTServices = (responseCode == KaliResponse.OK);
		String descriptionText;
		String passText;
		String userText;
		if( !supportsNTServices )
		{
			switch( responseCode )
			{
				case KaliResponse.UNDEFINED:
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					break;
				default:
					KaliDebug.handleError(evt);
					break;
			}
			descriptionText = GUIResources.getText("label", "NT Services & WMI settings are not applicable to this InterMapper server.\n\nThe NT Services and WMI probes must be hosted on a machine running Microsoft Windows. For security reasons, it is not possible to probe Windows devices using the NT Services and WMI probes from a machine running an alternative operating system such as Mac OS X or Linux.");
			// Null texts go with the unsupported case, in which the Initializer shows only the
			// description and does not add the fields.
			passText = null;
			userText = null;
		}
		else
		{
			// In this case, a 200 Response was received.
			passText = "";
			userText = "";
			descriptionText = "";
			// A value that is not a Map leaves all three texts empty and leaves prefs as it was.
			final Object value = evt.getValue();
			if( value instanceof Map )
			{
				@SuppressWarnings("unchecked")
				final Map<String,Object> tmpMap = (Map<String,Object>)value;
				prefs = tmpMap;
				if( !prefs.isEmpty() )
				{
					Object value2 = prefs.get("pref.ntservices.auth.name");
					String strValue = (value2 == null) ? "" : value2.toString().trim();
					userText = strValue;

					value2 = prefs.get("pref.ntservices.auth.passwd");
					strValue = (value2 == null) ? "" : value2.toString().trim();
					passText = strValue;

					value2 = prefs.get("pref.ntservices.auth.description");
					strValue = (value2 == null) ? "" : value2.toString().trim();

					// The server description is swapped for the localized long text, with the
					// prefix below, only when it contains LONG_WMI_DESC and a non-empty
					// localization exists.
					if( strValue != null && !strValue.isEmpty() && strValue.indexOf(LONG_WMI_DESC) >= 0 )
					{
						final String local = GUIResources.getText("label", LONG_WMI_DESC);
						if( local != null && !local.isEmpty() )
							strValue = "\\G\\" + local;
					}
					descriptionText = strValue;
				}
			}
		}
		// Component changes are queued to the Swing event thread through invokeLater, with the
		// texts captured at this point.
		SwingUtilities.invokeLater(new Initializer(descriptionText, userText, passText, supportsNTServices));
	}

	@Override
	public void handleKaliUpdate(final KaliUpdate evt){}

	@Override
	public void setEnabled(final boolean b)
	{
		// checkEnabled runs only when the call actually changes the enabled state.
		final boolean enabled = isEnabled();
		super.setEnabled(b);
		if( enabled != isEnabled() )
		{
			checkEnabled();
		}
	}

	protected void checkEnabled()
	{
		// The labels and fields are enabled only when the server supports NT Services and the pane
		// itself is enabled.
		final boolean enabled = supportsNTServices && isEnabled();
		userLabel.setEnabled(enabled);
		userField.setEnabled(enabled);
		passLabel.setEnabled(enabled);
		passField.setEnabled(enabled);
	}

	protected String createXML(final boolean apply)
	{
		final Map<String,Object> prefMap = prefs;
		final String xmlStr;
		if( supportsNTServices && prefMap != null && !prefMap.isEmpty() )
		{
			final StringBuilder xml = new StringBuilder(269);
			xml.append("<preflist>");

			String name;
			String strValue = userField.getText().trim();
			name = (String)prefMap.get("pref.ntservices.auth.name");
			if( name == null )
				name = "";
			final String oldName = name;
			// When apply is true, both values are always written. Otherwise a value is written
			// only if the trimmed field text differs from the server value. For example, server
			// "admin" and field "admin " with apply false compare equal, so no name element is
			// written.
			boolean nameChanged = (apply || !strValue.equals(name));
			if( nameChanged )
				name = strValue;

			String pass;
			strValue = passField.getText().trim();
			pass = (String)prefMap.get("pref.ntservices.auth.passwd");
			if( pass == null )
				pass = "";
			final String oldPass = pass;
			boolean passChanged = (apply || !strValue.equals(pass));
			if( passChanged )
				pass = strValue;

			if( nameChanged || passChanged )
			{
				// We must have user name
				if( name.trim().length() == 0 && pass.length() > 0 )
				{
					// An empty user name with a password keeps the server's user name and the
					// password is left as entered. With both empty, both are sent empty. The flags
					// are then recomputed against the server values.
					name = oldName;
					// For example, with server name "admin", a cleared name field and a new
					// password "x", the name goes back to "admin" and is then unchanged. Unless
					// apply is true, only the password element is written.
					nameChanged = (apply || !name.equals(oldName));
					passChanged = (apply || !pass.equals(oldPass));
				}

				if( nameChanged )
				{
					xml.append("<pref key='pref.ntservices.auth.name'>");
					xml.append(CUtils.escapeXML(name));
					xml.append("</pref>");
				}
				if( passChanged )
				{
					xml.append("<pref key='pref.ntservices.auth.passwd'>");
					xml.append(CUtils.escapeXML(pass));
					xml.append("</pref>");
				}
			}

			// "<preflist>" is exactly 10 characters, so a longer buffer means at least one pref
			// element was appended.
			if( xml.length() > 10 )
			{
				xml.append("</preflist>");

				// The StringBuilder is also still likely to be oversized, so the
				// superfluous memory overhead is reduced in the String instead.
				xmlStr = new String(xml);
			}
			else
				xmlStr = null;
		}
		else
		{
			// No map yet or the server doesn't support NT Services
			xmlStr = null;
		}

		return xmlStr;
	}

	/**
	 * Builds the pane's contents on the event thread from the texts and support flag captured when
	 * the response was handled.
	 */
	private class Initializer implements Runnable
	{
		private final String descriptionText;
		private final String userText;
		private final String passText;
		private final boolean NTServicesIsSupported;

		Initializer(final String desc, final String user, final String auth,
					final boolean supported)
		{
			descriptionText = desc;
			userText = user;
			passText = auth;
			NTServicesIsSupported = supported;
		}

		@Override
		public void run()
		{
			description.setEditorKit(IMEditorKit.defaultKit);
			description.setText(descriptionText);
			if( NTServicesIsSupported )
			{
				// When supported, the description goes at the top and a two-column form of labels
				// and fields fills the centre. Otherwise the description alone fills the centre.
				add(description, BorderLayout.PAGE_START);
				final Container pane = new Container();
				final ColumnLayout colnLayout = new ColumnLayout(pane, 4, 8);
				colnLayout.setAlignmentX(pane, 0.22f);
				colnLayout.setMaximumLeftColumnWeight(pane, 0.22f);
				colnLayout.setRightMarginPercent(15);
				pane.setLayout(colnLayout);
				userLabel.setLabelFor(userField);
				userLabel.setHorizontalAlignment(JLabel.TRAILING);
				pane.add(userLabel);
				userField.setText(userText);
				pane.add(userField);
				passLabel.setLabelFor(passField);
				passLabel.setHorizontalAlignment(JLabel.TRAILING);
				pane.add(passLabel);
				passField.setText(passText);
				pane.add(passField);


				add(pane, BorderLayout.CENTER);
			}
			else
			{
				add(description, BorderLayout.CENTER);
			}

			description.setSize(350, 100);
			revalidate();
			repaint();
			// Through the overridden setEnabled, this also runs checkEnabled whenever the enabled
			// state flips.
			setEnabled(NTServicesIsSupported);
		}
	}
}

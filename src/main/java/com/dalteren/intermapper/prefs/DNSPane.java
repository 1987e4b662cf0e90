/*
 * Edits a server's DNS and WINS resolution preferences in a Swing pane with one stacked box per
 * group. refresh() requests each wildcard property group; each reply's handler keeps the returned
 * map and reruns itself on the event thread to rebuild its box, merge the values into the shared
 * prefs map and set its group's flag. The pane is initialized only once both flags are set.
 * getChanges then diffs the fields against prefs and returns, per changed group, an XML preflist
 * string keyed by that group's wildcard name, while checkEnabled ties the WINS controls' enable
 * state to the WINS checkbox and server text.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.PollInterval;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to the WINS checkbox and the WINS server text so that the controls depending on them
 * change their enable state as they change.
 */
public class DNSPane extends ServerSettingsPane implements ItemListener, DocumentListener {

	// property prefs
	private static final String DNS_PREFS = "pref.dns.*";
	/**
	 * Each wildcard name serves twice: as the property request in refresh() and as a key of the
	 * map that getChanges returns.
	 */
	private static final String WINS_PREFS = "pref.wins.*";

	protected final JLabel addressLabel;
	protected final JTextArea addressField;

	protected final JLabel domainLabel;
	protected final JTextField domainField;

	protected final JLabel pollLabel;
	protected final JComboBox pollInterval;

	protected final JCheckBox winsEnabled;
	protected final LabelPane winsDescription;
	protected final JLabel winsScopeLabel;
	protected final JTextField winsScopeField;
	protected final JLabel winsServersLabel;
	protected final JTextArea winsServersField;
	protected final JCheckBox winsBCastFallback;

    /**
     * Holds the last values received from the server for both groups, merged in by the response
     * handlers; every change check in this class compares against it.
     */
    protected final Map<String, Object> prefs;

	private final Container dnsPane;
	private final Container winsPane;

	/**
	 * One flag per group, cleared by refresh() and set by each handler's run(); the first handler
	 * to run while both are false clears prefs before merging.
	 */
	protected boolean inittedDNS;
	protected boolean inittedWINS;

    /**
     * Builds each control once; the response handlers later place these same instances into
     * freshly built boxes, so the listeners and tooltips set here survive every rebuild.
     */
    public DNSPane(IMConnection conn) {
        super(conn);

		addressLabel = new JLabel(GUIResources.getText("label", "Comma-separated list of DNS server addresses:"));
		addressField = new GenericTextArea(4, 16);

		domainLabel = new JLabel(GUIResources.getText("label", "Search Domain:"));
		domainField = new GenericTextField(16);

		pollLabel = new JLabel(GUIResources.getText("label", "Minimum interval between DNS checks:"));
		pollInterval = new GenericComboBox<>(createPollIntervalModel());

		winsEnabled = new JCheckBox(GUIResources.getText("button", "Use WINS name resolution"), true);
		winsDescription = new LabelPane(GUIResources.getText("label", "InterMapper will use the WINS Servers listed below to look up device names and IP addresses."));
		winsScopeLabel = new JLabel(GUIResources.getText("label", "WINS Scope:"));
		winsScopeField = new GenericTextField(16);
		winsServersLabel = new JLabel(GUIResources.getText("label", "Comma-separated list of WINS server addresses:"));
		winsServersField = new GenericTextArea(4, 16);
		winsBCastFallback = new JCheckBox(GUIResources.getText("button", "Use broadcast if lookup fails"), false);
		
		prefs = new HashMap<>(10);

		Color bkColor = GuiUtils.getNormalBackground();
		setBackground(GuiUtils.getNormalBackground());
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		winsEnabled.setBackground(bkColor);
		winsBCastFallback.setBackground(bkColor);

		addressField.setForeground(GuiUtils.getTextForeground(addressField));
		winsServersField.setForeground(GuiUtils.getTextForeground(winsServersField));

		// Two fixed sub-boxes are emptied and refilled separately by the DNS and WINS handlers,
		// which keeps the DNS group above the WINS group whichever reply lands first.
		dnsPane = new Box(BoxLayout.PAGE_AXIS);
		winsPane = new Box(BoxLayout.PAGE_AXIS);
		add(dnsPane);
		add(winsPane);

		//
		// tooltips, labels and their attached fields and listeners
		//
		addressLabel.setLabelFor(addressField);
		addressField.setLineWrap(true);
		addressField.setWrapStyleWord(true);
		domainLabel.setLabelFor(domainField);
		
		
		pollLabel.setLabelFor(pollInterval);
		((GenericComboBox) pollInterval).setUseSeparator(true);

		winsServersLabel.setLabelFor(winsServersField);
		winsServersField.setLineWrap(true);
		winsServersField.setWrapStyleWord(true);
		winsScopeLabel.setLabelFor(winsScopeField);

		winsDescription.setDisabledTextColor(winsServersLabel.getBackground().darker());

		// Typing in the WINS server list or toggling WINS reruns checkEnabled, since the broadcast
		// fallback checkbox depends on both.
		winsServersField.getDocument().addDocumentListener(this);
		winsEnabled.addItemListener(this);

		addressField.setToolTipText(GUIResources.getText("tooltip", "Enter addresses of DNS servers"));
		domainField.setToolTipText(GUIResources.getText("tooltip", "Used to complete partial domain names"));
		pollInterval.setToolTipText(GUIResources.getText("tooltip", "Set DNS check interval"));
		winsEnabled.setToolTipText(GUIResources.getText("tooltip", "Resolve WINS names"));
		winsServersField.setToolTipText(GUIResources.getText("tooltip", "Enter addresses of WINS servers"));
		winsBCastFallback.setToolTipText(GUIResources.getText("tooltip", "Use WINS broadcast"));

		final AbstractPreferencePane.InputValidator validator = new AbstractPreferencePane.InputValidator(this);
		validator.attachField(addressField);
		validator.attachField(winsServersField);

		GuiUtils.changeNonEditableComponents(this);
    }

	@Override
	public String validateData() {
		// Returns null when nothing is wrong, and checks nothing before both groups have arrived.
		// A list is validated only if it differs from the value the server sent, and the WINS list
		// only if the DNS list passed, so at most one message comes back.
		String msg = null;
		if (initialized) {
			String addressList = addressField.getText().trim();

			if (!addressList.equals(prefs.get("pref.dns.serverlist"))) {
				msg = checkAddresses(addressList);
			}
			if (msg == null) {
				addressList = winsServersField.getText().trim();
				if (!addressList.equals(prefs.get("pref.wins.serverlist"))) {
					msg = checkAddresses(addressList);
				}
			}
		}
		return msg;
	}

	@Override
	public String getName() {
		return "DNS Monitor";
	}

	@Override
	public Map<String, Object> getChanges(boolean apply) {
		// Each group adds its XML only when something in it changed; if neither group adds
		// anything, null is returned so callers can tell there is nothing to send.
		Map<String, Object> changes = new HashMap<>(2, 1.0f);

		String dns_xml = createXMLforDNS();
		String wins_xml = createXMLforWINS();

		
		if (dns_xml != null && dns_xml.trim().length() > 0) {
			changes.put(DNS_PREFS, dns_xml);
		}
		if (wins_xml != null && wins_xml.trim().length() > 0) {
			changes.put(WINS_PREFS, wins_xml);
		}

		if (changes.size() == 0) {
			changes = null;
		}

		return changes;
	}

	@Override
	public void refresh() {
		if (!initialized) {
		
			// The wait cursor stays until both handlers have run; both flags are cleared first so
			// that the earliest response resets prefs.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			inittedWINS = false;
			inittedDNS = false;

			// The two requests are independent and may be answered in either order; each handler
			// rebuilds only its own sub-box.
			connection.getProperty(DNS_PREFS, new DNSResponseHandler(this, dnsPane), false);
			connection.getProperty(WINS_PREFS, new WINSResponseHandler(this, winsPane), false);
		}
	}

	public void setEnabled(boolean enable) {
		// checkEnabled runs only when the enabled state actually flips, so repeated calls with the
		// same value leave the child controls alone.
		boolean enabled = this.isEnabled();
		super.setEnabled(enable);
		if (enabled != this.isEnabled()) {
			checkEnabled();
		}
	}

	// listeners

	@Override
	public void itemStateChanged(ItemEvent e) {
		checkEnabled();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkEnabled();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkEnabled();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		checkEnabled();
	}

	protected void setInitializedDNS(boolean done) {
		inittedDNS = done;
		// initialized becomes true only once both groups have arrived, in whichever order they
		// came.
		initialized = (inittedDNS && inittedWINS);
	}

	protected void setInitializedWINS(boolean done) {
		inittedWINS = done;
		initialized = (inittedWINS && inittedDNS);
	}

	protected boolean isInitialized() {
		return initialized;
	}

	protected void checkEnabled() {
		// Enable state cascades: the DNS controls and the WINS checkbox follow the pane, the WINS
		// details also need the checkbox selected, and the broadcast fallback also needs non-blank
		// WINS server text. For example, with the pane enabled, WINS selected and a server field
		// of only spaces, the fallback is disabled.
		boolean enabled = isEnabled();

		addressLabel.setEnabled(enabled);
		addressField.setEnabled(enabled);

		domainLabel.setEnabled(enabled);
		domainField.setEnabled(enabled);

		pollLabel.setEnabled(enabled);
		pollInterval.setEnabled(enabled);

		winsEnabled.setEnabled(enabled);

		enabled &= winsEnabled.isSelected();
		winsDescription.setEnabled(enabled);
		winsScopeLabel.setEnabled(enabled);
		winsScopeField.setEnabled(enabled);
		winsServersLabel.setEnabled(enabled);
		winsServersField.setEnabled(enabled);

		enabled &= (winsServersField.getText().trim().length() > 0);

		winsBCastFallback.setEnabled(enabled);
	}

	protected String createXMLforWINS() {
		// Returns null when prefs is empty or when no WINS value differs from it; each key is
		// written only if the server sent it.
		String xmlStr = null;

		if (prefs != null && !prefs.isEmpty()) {
			String strValue = winsServersField.getText().trim();

			StringBuilder xml = new StringBuilder(130 + strValue.length());
			boolean serverlistChanged = false;

			xml.append("<preflist>");
			
			if (prefs.containsKey("pref.wins.serverlist")) {
				if (!strValue.equals(prefs.get("pref.wins.serverlist"))) {
					serverlistChanged = true;
					xml.append("<pref key='pref.wins.serverlist'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			if (prefs.containsKey("pref.wins.bcastfallback")) {
				boolean changed = false;
				Object oldValue = prefs.get("pref.wins.bcastfallback");
				strValue = String.valueOf(winsBCastFallback.isSelected());

				// When the server sent the key with a null value, the fallback is written if it is
				// selected, or whenever the server list is also being written, so a new list
				// carries a fallback setting with it.
				if (oldValue == null) {
					changed = (winsBCastFallback.isSelected() || serverlistChanged);
				} else {
					changed = !strValue.equals(oldValue);
				}

				if (changed) {
					xml.append("<pref key='pref.wins.bcastfallback'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			// A stored value that is null or not a string never equals "true" or "false", so in
			// that case the checkbox state is always written.
			if (prefs.containsKey("pref.wins.enable")) {
				strValue = String.valueOf(winsEnabled.isSelected());
				if (!strValue.equals(prefs.get("pref.wins.enable"))) {
					xml.append("<pref key='pref.wins.enable'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			if (prefs.containsKey("pref.wins.scope")) {
				strValue = winsScopeField.getText().trim();

				boolean changed = false;
				Object oldValue = prefs.get("pref.wins.scope");
				if (oldValue == null) {
					changed = (strValue.length() > 0);
				} else {
					changed = !strValue.equals(oldValue);
				}

				if (changed) {
					xml.append("<pref key='pref.wins.scope'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			// "<preflist>" alone is 10 characters, so a longer buffer means at least one pref
			// element was appended; otherwise null is returned.
			if (xml.length() > 10) {
				xml.append("</preflist>");
				xmlStr = new String(xml);
			}
		}

		return xmlStr;
	}

	protected String createXMLforDNS() {
		String xmlStr = null;

		if (prefs != null && !prefs.isEmpty()) {
			String strValue = addressField.getText().trim();
			StringBuilder xml = new StringBuilder(170 + strValue.length());

			xml.append("<preflist>");

			// Unlike the other keys, the server list is written even when the server never sent
			// that key, as long as the field is not blank.
			boolean changed = false;
			Object oldValue = prefs.get("pref.dns.serverlist");
			if (oldValue == null) {
				changed = (strValue.length() > 0);
			} else {
				changed = !strValue.equals(oldValue);
			}

			if (changed) {
				xml.append("<pref key='pref.dns.serverlist'>").append(CUtils.escapeXML(strValue)).append("</pref>");
			}

			if (prefs.containsKey("pref.dns.domain")) {
				strValue = domainField.getText().trim();
				if (!strValue.equals(prefs.get("pref.dns.domain"))) {
					xml.append("<pref key='pref.dns.domain'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			// A null selection or the separator entry skips the interval. The stored value is
			// parsed from a string; if it is missing or not a number, 18000 is used instead, so
			// choosing the 5 Minutes entry (60*60*5 = 18000) then writes nothing.
			Object value = pollInterval.getSelectedItem();
			if (value != null && value != GenericComboBoxModel.SEPARATOR) {
				PollInterval pollInt = (PollInterval) value;
				int newPoll = pollInt.getInterval();
				int interval;

					value = prefs.get("pref.dns.mininterval");
				try {
					interval = Integer.parseInt((String) value);
				} catch (Throwable err) {
					interval = 5*60*60; // default 5 minutes
				}

				if (newPoll != interval) {
					xml.append("<pref key='pref.dns.mininterval'>").append(newPoll).append("</pref>");
				}
			}

			if (xml.length() > 10) {
				xml.append("</preflist>");
				xmlStr = new String(xml);
			}
		}
		return xmlStr;
	}

	protected String checkAddresses(String addressList) {
		String invalidAddress = null;

		if (addressList.length() > 0) {
			String[] addressEntries = addressList.split("[,\\s]");

			for (int i = 0; ((invalidAddress == null) && (i < addressEntries.length)); ++i) {
				String address = addressEntries[i];
				if (address.trim().length() > 0) {
					if (!CUtils.isValidAddress(address)) {
						invalidAddress = address;
					}
				}
			}
		}

		String errMsg;
		if (invalidAddress != null) {
			errMsg = MessageFormat.format(GUIResources.getText("errors", "{0} is not a valid IP address."), invalidAddress);
		} else {
			errMsg = null;
		}

		return errMsg;
	}

	/**
	 * Interval values scale at 60 per second to match their labels: 1 Hour is 60*60*60 = 216000
	 * and 5 Minutes is 60*60*5 = 18000, the same number the parsers fall back to. Hours come
	 * first, then a separator, then minutes.
	 */
	private static ComboBoxModel createPollIntervalModel() {
		List<Object> list = new LinkedList<>();
		
			// hours
		list.add(new PollInterval(GUIResources.getPlural("label", 24, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60*60*60*24));
		list.add(new PollInterval(GUIResources.getPlural("label", 12, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60*60*60*12));
		list.add(new PollInterval(GUIResources.getPlural("label", 6, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60*60*60*6));
		list.add(new PollInterval(GUIResources.getPlural("label", 3, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60*60*60*3));
		list.add(new PollInterval(GUIResources.getPlural("label", 1, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60*60*60));

		list.add(GenericComboBoxModel.SEPARATOR);

		
		
		
		// minutes
		list.add(new PollInterval(GUIResources.getPlural("label", 30, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60*60*30));
		list.add(new PollInterval(GUIResources.getPlural("label", 15, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60*60*15));
		list.add(new PollInterval(GUIResources.getPlural("label", 5, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60*60*5));
		list.add(new PollInterval(GUIResources.getPlural("label", 2, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60*60*2));

		return new GenericComboBoxModel(list);
	}
    
    
    
    
	
	/**
	 * Receives the DNS group reply off the event thread and rebuilds the DNS box on it;
	 * WINSResponseHandler reuses this flow and overrides only the flag, the failure handling and
	 * the component list.
	 */
	private static class DNSResponseHandler implements Runnable, KaliEventListener {
        protected final DNSPane dnsPane;
        protected final Container parent;
        /**
         * Holds the received map between handleKaliResponse and run(), which executes later on the
         * event thread.
         */
        protected Map<String, Object> prefs;


	    DNSResponseHandler(DNSPane pane, Container parent) {
			dnsPane = pane;
			this.parent = parent;
		}


		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			// Only an OK reply whose value is a Map triggers a rebuild; an OK reply of any other
			// type schedules nothing.
			boolean okResponse = (responseCode == KaliResponse.OK);
			
			if (!okResponse) {
				handleBadResponse(evt);
			} else {
				Object value = evt.getValue();
				if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> tmpMap = (Map<String, Object>)value;
					prefs = tmpMap;

					EventQueue.invokeLater(this);
				}
			}
		}


		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
			// nothing
		}


		@Override
		public void run() {
			// Components are built, and field texts set, before the tree lock is taken; the lock
			// then covers the removal, the prefs merge and the re-adding.
			final List<Component> components = getComponents(prefs);
			Iterator<Component> itr = components.iterator();


			synchronized (dnsPane.getTreeLock()) {

				// Emptying the box first lets the same field instances be added again; AWT also
				// detaches a component from any earlier parent when it is added.
				parent.removeAll();

				// Only the first reply of a refresh clears prefs, so the second reply merges
				// alongside it instead of wiping the other group's values.
				if (!dnsPane.inittedDNS && !dnsPane.inittedWINS) {
					dnsPane.prefs.clear();
				}
				dnsPane.prefs.putAll(prefs);


				while (itr.hasNext()) {
					parent.add(itr.next());
				}

				setInitializedFlag();

				if (parent instanceof JComponent) {
					((JComponent)parent).revalidate();
				} else {
					dnsPane.revalidate();
				}

				// The cursor is reset only after the second group arrives.
				if (dnsPane.isInitialized()) {
					dnsPane.setCursor(null);
				}

			}
			
		}
		
		
		protected void setInitializedFlag( ) {
			dnsPane.setInitializedDNS(true);
		}
		
		

		/**
		 * A failure leaves the DNS flag unset, so initialized stays false. BAD_PARAMETER and
		 * UNAUTHORIZED show the reply's value as the dialog's detail text.
		 */
		protected void handleBadResponse(KaliResponse evt) {
			switch (evt.getResponseCode()) {
				case KaliResponse.UNDEFINED:
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(dnsPane), GUIResources.getText("errors", "Unable to get default DNS settings for this InterMapper server."), GUIResources.getText("errors", "Server Preferences are not implemented in this version of the InterMapper server."), GUIResources.getText("errors", "Unimplemented Feature"), JOptionPane.ERROR_MESSAGE);
					break;
				case KaliResponse.BAD_PARAMETER:
				case KaliResponse.UNAUTHORIZED:
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(dnsPane), GUIResources.getText("errors", "Unable to get default DNS settings."), (String)evt.getValue(), GUIResources.getText("errors", "Invalid Preferences"), JOptionPane.ERROR_MESSAGE);
					break;

				default:
					KaliDebug.handleError(evt);
			}
		}


		/**
		 * A null or empty map yields no components, which leaves the DNS box empty. The domain row
		 * appears only when the server sent that key, but the server list and poll rows always
		 * appear.
		 */
		protected List<Component> getComponents(Map<String, Object> prefsMap) {
			List<Component> components = new LinkedList<>();
			Container pane;
			
			if ((prefsMap != null) && !prefsMap.isEmpty()) {
				components.add(new LabelPane(GUIResources.getText("label", "InterMapper will use the Domain Name Servers listed below to look up device names and IP addresses.")));
				components.add(Box.createVerticalStrut(8));


				pane = new Box(BoxLayout.LINE_AXIS);
				pane.add(dnsPane.addressLabel);
				pane.add(Box.createHorizontalGlue());
				components.add(pane);

				Object value = prefsMap.get("pref.dns.serverlist");
				String strValue = (value == null) ? "" : value.toString().trim();
				dnsPane.addressField.setText(strValue);
				JScrollPane scrollPane = new GenericScrollPane(dnsPane.addressField, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				components.add(scrollPane);

				
				final Dimension spacer = new Dimension(4,0);

				if (prefsMap.containsKey("pref.dns.domain")) {
					components.add(Box.createVerticalStrut(8));

					pane = new Box(BoxLayout.LINE_AXIS);
					pane.add(dnsPane.domainLabel);
					pane.add(Box.createRigidArea(spacer));
					value = prefsMap.get("pref.dns.domain");
					if (value != null) {
						dnsPane.domainField.setText(value.toString());
					} else {
						dnsPane.domainField.setText("");
					}
					pane.add(dnsPane.domainField);
					pane.add(Box.createHorizontalGlue());
					components.add(pane);
				}

				components.add(Box.createVerticalStrut(8));

				pane = new Box(BoxLayout.LINE_AXIS);
				pane.add(dnsPane.pollLabel);
				pane.add(Box.createRigidArea(spacer));
				value = prefsMap.get("pref.dns.mininterval");
				int interval;
				// If no entry equals the parsed interval, the combo box keeps whatever it had
				// selected; the instanceof test skips the separator.
				try {
					interval = Integer.parseInt((String)value);
				} catch (Throwable err) {
					interval = 5*60*60; // default 5 minutes
				}
				
				int numIntervals = dnsPane.pollInterval.getItemCount();
				for (int i = 0; i < numIntervals; i++) {
					Object item = dnsPane.pollInterval.getItemAt(i);
					if (item instanceof PollInterval) {
						PollInterval pollInt = (PollInterval)item;
						if (pollInt.getInterval() == interval) {
							dnsPane.pollInterval.setSelectedItem(pollInt);
							break;
						}
					}
				}

				pane.add(dnsPane.pollInterval);
				pane.add(Box.createHorizontalGlue());
				components.add(pane);
			}

			return components;
		}

	}




	/**
	 * Follows the DNS handler's flow but fills the WINS box and sets the WINS flag.
	 */
	private static class WINSResponseHandler extends DNSResponseHandler {

		WINSResponseHandler(DNSPane pane, Container parent) {
			super(pane, parent);
		}


		@Override
		protected void setInitializedFlag( ) {
			dnsPane.setInitializedWINS(true);
		}


		/**
		 * Failures show no message. The WINS group is treated as empty, so the WINS flag is still set.
		 */
		@Override
		protected void handleBadResponse(KaliResponse evt) {
			prefs = new HashMap<>();
			EventQueue.invokeLater(this);
		}


		protected List<Component> getComponents(Map<String, Object> prefsMap) {
			List<Component> components = new LinkedList<>();
			Container pane;

			
			// Nothing is shown unless the server sent a scope or a server list; "pref.wins.enable"
			// on its own produces no controls.
			if ((prefsMap != null) && (prefsMap.size() > 0)) {
				boolean hasWINSscope = prefsMap.containsKey("pref.wins.scope");
				boolean hasWINSservers = prefsMap.containsKey("pref.wins.serverlist");

				if (hasWINSscope || hasWINSservers) {
					components.add(Box.createVerticalStrut(16));

					// Only the exact string "true" selects the checkbox; a missing or different
					// value clears it.
					dnsPane.winsEnabled.setSelected("true".equals(prefsMap.get("pref.wins.enable")));

					pane = new Box(BoxLayout.LINE_AXIS);
					pane.add(dnsPane.winsEnabled);
					pane.add(Box.createHorizontalGlue());
					components.add(pane);

					components.add(Box.createVerticalStrut(6));
					components.add(dnsPane.winsDescription);
					components.add(Box.createVerticalStrut(8));

					// The server list and its broadcast fallback appear only with the serverlist
					// key; the extra strut that separates them from the scope row is added only
					// when both keys are present.
					if (hasWINSservers) {
						pane = new Box(BoxLayout.LINE_AXIS);
						pane.add(dnsPane.winsServersLabel);
						pane.add(Box.createHorizontalGlue());
						components.add(pane);
						
						Object value = prefsMap.get("pref.wins.serverlist");
						if (value != null) {
							dnsPane.winsServersField.setText(value.toString());
						} else {
							dnsPane.winsServersField.setText("");
						}

						components.add(new GenericScrollPane(dnsPane.winsServersField, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
						components.add(Box.createVerticalStrut(4));

						dnsPane.winsBCastFallback.setSelected("true".equals(prefsMap.get("pref.wins.bcastfallback")));

						pane = new Box(BoxLayout.LINE_AXIS);
						pane.add(Box.createHorizontalStrut(16));
						pane.add(dnsPane.winsBCastFallback);
						pane.add(Box.createHorizontalGlue());
						components.add(pane);
						
						if (hasWINSscope) { components.add(Box.createVerticalStrut(8)); }
					}

					if (hasWINSscope) {
						pane = new Box(BoxLayout.LINE_AXIS);
						pane.add(dnsPane.winsScopeLabel);
						pane.add(Box.createRigidArea(new Dimension(4, 0)));
						Object value = prefsMap.get("pref.wins.scope");
						if (value != null) {
							dnsPane.winsScopeField.setText(value.toString());
						} else {
							dnsPane.winsScopeField.setText("");
						}
						pane.add(dnsPane.winsScopeField);
						pane.add(Box.createHorizontalGlue());
						components.add(pane);

					}

				}

            }

			return components;
		}

	}


	
}

/*
 * Shows a modal dialog for editing the transmit and receive speeds and the interface type of map
 * edges, and writes the edits through the map's server connection. The edit action and the static
 * setLinkSpeed methods pick an owner window and build LinkSpeedDialog, which sends one read
 * request per attribute. Each Get*Listener fills its control and then calls responseReceived; the
 * dialog is shown, or an error reported, only after the last reply. On OK, three writes share one
 * SetAttributeListener, which closes the dialog on success or re-enables it and shows the errors.
 * SpeedDocument converts between plain speeds and text with unit letters.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.MatchingDocument;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * LinkSpeedSetAction provides a simple way to set link speeds for devices.
**/
public class LinkSpeedSetAction extends Edge2DEditAction {
	
	/** Constructor assigns a Graph2D and Edge2D that this action will work on. **/
	public LinkSpeedSetAction(Graph2D g, Edge2D e) {
		super(g, e, "set-link-speed");
	}
	
	@Override
	public void setEnabled(boolean b) {
		Edge2D e = getEdge();
		// The action is offered only for an edge that exists and is not user-defined, whatever the
		// caller passes in.
		super.setEnabled(b && e != null && !e.isUserDefined());
	}
	
	/** Respond to a user request. **/
	@Override
	public void actionPerformed(ActionEvent evt) {
		Edge2D e = getEdge();
		// User-defined edges and a missing or disabled map skip the dialog, but the action is
		// disposed in every case.
		if (!e.isUserDefined()) {
			Map m = getMap();
			if (m != null && m.isEnabled()) {
				LinkedList<Object> edges = new LinkedList<Object>();
				// The dialog works on a list of edge IDs, so a single edge is wrapped in a
				// one-element list, and no runner is passed.
				edges.add(e.getID());
				setLinkSpeed(m, edges, null);
			}
		}
		dispose();
	}

	/** Display the Link Speed Change window to allow the user to adjust
	 * speed or interface type for the given edges.
	**/
	public static void setLinkSpeed(Map m, List<?> IDs, Runnable runner) {
		setLinkSpeed(m.getWindowAncestor(), m, IDs, runner);
	}
	
	/** Display the Link Speed Change window to allow the user to adjust
	 * speed or interface type for the given edges.
	**/
	public static void setLinkSpeed(Component c, Map m, List<?> IDs, Runnable runner) {
		Window w;
		// A Window is used as is; any other component is mapped to its enclosing window, which may
		// be null and then falls to the Frame branch.
		if (c instanceof Window) {
			w = (Window) c;
		}
		else {
			w = SwingUtilities.windowForComponent(c);
		}
		// The new dialog is not kept here: it shows itself once all server replies have arrived. A
		// Dialog ancestor becomes its owner, otherwise the nearest Frame of the component.
		if (w instanceof Dialog) {
			new LinkSpeedDialog((Dialog) w, m, IDs, runner);
		}
		else {
			new LinkSpeedDialog(JOptionPane.getFrameForComponent(c), m, IDs, runner);
		}
	}

	/** The dialog window that is displayed to allow the user to adjust link data.
	**/
	private static class LinkSpeedDialog extends CGenericDialog implements ActionListener, Runnable {
		/**
		 * Action commands of the two type radio buttons; they are also the values sent as
		 * interface.util.function and are compared, ignoring case, with values read from the
		 * server.
		 */
		private static final String BASEBAND_ACTION = "baseband";
		private static final String FULL_DUPLEX_ACTION = "fullduplex";

		/**
		 * The blank text gives the label a width when the dialog is packed, before any reply sets
		 * its text.
		 */
		private final JLabel reported = new JLabel("                      ");
		/**
		 * Each speed field edits through its own SpeedDocument, which the listeners and the OK
		 * handler read and write directly instead of the field's text.
		 */
		private final SpeedDocument rxSpeedDoc = new SpeedDocument();
		private final SpeedDocument txSpeedDoc = new SpeedDocument();
		private final JTextField rxSpeed = new GenericTextField(rxSpeedDoc, "", 16);
		private final JTextField txSpeed = new GenericTextField(txSpeedDoc, "", 16);
		private final JButton setDefault = new JButton(GUIResources.getText("button", "Default"));
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		private final ButtonGroup type = new ButtonGroup();

		/**
		 * Guards responses and errorMessage while responseReceived updates them.
		 */
		private final Object lock = new Object();
		
		/**
		 * run() shows this message instead of the dialog when it is non-null.
		 */
		private String errorMessage;
		/**
		 * defaultType comes from GetDefaultTypeListener and defaultSpeed from GetReportedListener;
		 * the Default button applies both, and either may be null when the edges disagree or no
		 * reply set it.
		 */
		private String defaultType;
		private String defaultSpeed;
		private Map map;
		/**
		 * IDs of the edges being edited; dispose() clears this and map.
		 */
		private List<?> edges;
		
		/** Notifiee will be run when dialog closes. **/
		private Runnable notifiee;
		
		/** The number of requests waiting for replies now. **/
		private int responses;
		
		/** Create a Link Speed Change window centered over the given Dialog.
		 * This constructor may request information from the IMC and should
		 * therefore be created and shown asynchronously.
		**/
		private LinkSpeedDialog(Dialog owner, Map m, List<?> IDs, Runnable runner) {
			super(owner, GUIResources.getText("title", "Set Link Speed"), true);
			init(m, IDs, runner);
		}
		
		/** Create a Link Speed Change window centered over the given Frame.
		 * This constructor may request information from the IMC and should
		 * therefore be created and shown asynchronously.
		**/
		private LinkSpeedDialog(Frame logoFrame, Map m, List<?> IDs, Runnable runner) {
			super(logoFrame, GUIResources.getText("title", "Set Link Speed"), true);
			init(m, IDs, runner);
		}
		
		/**
		 * Builds the rows top to bottom (TX speed, RX speed when connected, reported speed,
		 * interface type, buttons), then sizes and places the window before any server request is
		 * sent.
		 */
		private void init(Map m, List<?> IDs, Runnable runner) {
			map = m;
			edges = IDs;
			notifiee = runner;
			
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			
			// Only the width is used: as the 2-pixel gap between a label and its field, and as the
			// base size of the fillers.
			Dimension minSize = new Dimension(2, 0);
			
			Container panel;
			
			panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(Box.createHorizontalGlue());
			JLabel txLabel = new JLabel(GUIResources.getText("label", "TX Speed:"));
			txLabel.setLabelFor(txSpeed);
			txLabel.setHorizontalAlignment(SwingConstants.TRAILING);
			panel.add(txLabel);
			panel.add(Box.createHorizontalStrut(minSize.width));
			txSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
			panel.add(txSpeed);
			JLabel bpsLabel = new JLabel(" " + GUIResources.getText("label", "bps"));
			panel.add(bpsLabel);
			contentPane.add(panel);
			
			JLabel rxLabel = new JLabel(GUIResources.getText("label", "RX Speed:"));
			IMConnection connection = m.getServer();
			// The RX row is built only while the server connection is up; otherwise the field is
			// hidden and its label never added.
			boolean showRX = connection != null && connection.isConnected();
			rxSpeed.setVisible(showRX);
			if (showRX) {
				contentPane.add(Box.createVerticalStrut(4));

				panel = new Box(BoxLayout.LINE_AXIS);
				panel.add(Box.createHorizontalGlue());
				rxLabel.setLabelFor(rxSpeed);
				rxLabel.setHorizontalAlignment(SwingConstants.TRAILING);
				panel.add(rxLabel);
				panel.add(Box.createHorizontalStrut(minSize.width));
				rxSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
				panel.add(rxSpeed);
				panel.add(new JLabel(" " + GUIResources.getText("label", "bps")));
				contentPane.add(panel);
			}

			contentPane.add(Box.createVerticalStrut(2));

			panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(Box.createHorizontalGlue());
			panel.add(reported);
			Font f = reported.getFont();
			if (f != null) {
				// Make the font 3 points smaller than the default.
				f = f.deriveFont(f.getSize2D() - 3);
				reported.setFont(f);
			}
			reported.setHorizontalAlignment(SwingConstants.TRAILING);
			reported.setHorizontalTextPosition(SwingConstants.TRAILING);
			// Takes the size of the bps label so that the reported text ends under the right edge
			// of the speed fields.
			panel.add(new Box.Filler(minSize, minSize, minSize) {
				@Override
				public Dimension getMinimumSize() {
					return bpsLabel.getMinimumSize();
				}
				@Override
				public Dimension getPreferredSize() {
					return bpsLabel.getPreferredSize();
				}
				@Override
				public Dimension getMaximumSize() {
					return bpsLabel.getPreferredSize();
				}
			});
			contentPane.add(panel);
			
			contentPane.add(Box.createVerticalStrut(8));

			Container typePanel = new Box(BoxLayout.PAGE_AXIS);
			JRadioButton typeButton = new JRadioButton(GUIResources.getText("button", "Baseband"));
			typeButton.setActionCommand(BASEBAND_ACTION);
			typePanel.add(typeButton);
			type.add(typeButton);
			// Both type buttons report to actionPerformed, which falls through to checkRXEnabled
			// so that the RX field follows the chosen type.
			typeButton.addActionListener(this);
			typeButton = new JRadioButton(GUIResources.getText("button", "Full-Duplex"));
			typeButton.setActionCommand(FULL_DUPLEX_ACTION);
			typePanel.add(typeButton);
			type.add(typeButton);
			typeButton.addActionListener(this);

			panel = new Box(BoxLayout.LINE_AXIS);
			JLabel typeLabel = new JLabel(GUIResources.getText("label", "Type of interface:"));
			typeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
			typeLabel.setLabelFor(typePanel);
			panel.add(typeLabel);
			panel.add(Box.createHorizontalStrut(minSize.width));
			panel.add(typePanel);
			// Keeps the type buttons clear of the bps column like the reported row's filler, but
			// its maximum width is unbounded.
			panel.add(new Box.Filler(minSize, minSize, minSize) {
				private final Dimension maximumSize = new Dimension(Short.MAX_VALUE, 0);
				@Override
				public Dimension getMinimumSize() {
					return bpsLabel.getMinimumSize();
				}
				@Override
				public Dimension getPreferredSize() {
					return bpsLabel.getPreferredSize();
				}
				@Override
				public Dimension getMaximumSize() {
					return maximumSize;
				}
			});
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(12));
			
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			buttonPanel.add(setDefault);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			
			contentPane.add(buttonPanel);
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
			setContentPane(contentPane);
			
			setResizable(false);

			// Enter triggers OK. All three buttons share actionPerformed, and dispose() removes
			// these listeners again.
			getRootPane().setDefaultButton(ok);
			setDefault.addActionListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			initCancelButton(cancel);
			
			// Give all labels the width of the widest one.
			Dimension	size =  typeLabel.getPreferredSize(),
						size2 = txLabel.getPreferredSize();
			// Only the type and TX labels are measured. For example, widths 110 and 70 make all
			// three labels 110 wide, and the RX label gets the TX label's size.
			if (size.width < size2.width) {
				size.width = size2.width;
			}
			else {
				size2.width = size.width;
			}
			txLabel.setMaximumSize(size2);
			txLabel.setMinimumSize(size2);
			txLabel.setPreferredSize(size2);
			rxLabel.setMaximumSize(size2);
			rxLabel.setMinimumSize(size2);
			rxLabel.setPreferredSize(size2);
			typeLabel.setMaximumSize(size);
			typeLabel.setMinimumSize(size);
			typeLabel.setPreferredSize(size);

			pack();
			WindowPositioner.setLocationRelativeTo(getOwner(), this);
			
			if (connection != null && connection.isConnected()) {
				synchronized (lock) {
					// One reply is expected per getAttribute call below: reported, TX actual,
					// default type and type, plus RX actual when that row is shown.
					// responseReceived queues run() when the count reaches zero, so this count
					// must match the calls made.
					responses = 4;
					if (showRX) responses++;
					errorMessage = null;
				}
				// Each listener fills its own target and then counts its reply, whatever the
				// response code.
				connection.getAttribute(m, IDs, "interface.speed.reported", new GetReportedListener(reported, this));
				connection.getAttribute(m, IDs, "interface.speed.actual", new GetActualListener(txSpeedDoc, this));
				if (showRX) {
					connection.getAttribute(m, IDs, "interface.speed.recv.actual", new GetActualListener(rxSpeedDoc, this));
				}
				connection.getAttribute(m, IDs, "interface.util.function.default", new GetDefaultTypeListener(this));
				connection.getAttribute(m, IDs, "interface.util.function", new GetTypeListener(type, this));
			}
			else {
				// Without a connection no request is sent, so nothing here leads to run().
				getToolkit().beep();
			}
		}
		
		/** Clean up after ourselves. **/
		@Override
		public void dispose() {
			super.dispose();
			setDefault.removeActionListener(this);
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
			map = null;
			edges = null;
			// The notifiee is posted to the event queue and then cleared, so it runs at most once
			// even if dispose() is called again.
			if (notifiee != null) {
				SwingUtilities.invokeLater(notifiee);
				notifiee = null;
			}
		}
		
		/** Override default implementation of show to move focus to first component.
		**/
		@Override
		@Deprecated
		public void show() {
			// Re-enabling the controls also sets the RX field for the current type; focus is
			// requested on the TX field before the modal show.
			setComponentsEnabled(true);
			txSpeed.requestFocusInWindow();
			super.show();
		}
		
		/** Handle button actions.  This is called for the setDefault,
		 * OK and Cancel buttons and the interface type buttons.
		**/
		@Override
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			if (source == setDefault) {
				// Default copies the reported speed into both fields. setValue(String) ignores a
				// null or non-numeric value, so the fields keep their text when the edges reported
				// different speeds.
				txSpeedDoc.setValue(defaultSpeed);
				rxSpeedDoc.setValue(defaultSpeed);
				if (defaultType != null) {
					for (Enumeration<AbstractButton> e = type.getElements(); e.hasMoreElements(); ) {
						ButtonModel bm = e.nextElement().getModel();
						// ButtonGroup.setSelected with false does nothing, so only the button
						// whose command matches defaultType changes the selection.
						type.setSelected(bm, defaultType.equalsIgnoreCase(bm.getActionCommand()));
					}
				}
			}
			else if (source == ok) {
				// OK needs a non-blank TX speed and a chosen type; otherwise it beeps and focuses
				// the missing input without sending anything.
				if (txSpeed.getText().trim().length() == 0) {
					getToolkit().beep();
					txSpeed.requestFocus();
				}
				else if (type.getSelection() == null) {
					getToolkit().beep();
					Enumeration<AbstractButton> types = type.getElements();
					if (types.hasMoreElements()) {
						types.nextElement().requestFocus();
					}
				}
				else {
					// The controls stay disabled with a wait cursor until SetAttributeListener has
					// all three replies.
					setComponentsEnabled(false);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					IMConnection connection = map.getServer();
					if (connection != null && connection.isConnected()) {
						// One listener is shared by the three writes below and expects exactly
						// three replies.
						KaliEventListener setListener = new SetAttributeListener(this, 3);
						Iterator<?> itr = edges.iterator();
						// Builds the edge list as each ID followed by a comma inside an edges
						// element; for example, IDs 12 and 15 give <edges>12,15,</edges>. The
						// capacity is only a starting size.
						StringBuilder xmlData = new StringBuilder(edges.size() * 10 + 10);
						xmlData.append("<edges>");
						while (itr.hasNext()) {
							xmlData.append(itr.next()).append(',');
						}
						xmlData.append("</edges>");
						String edgeList = new String(xmlData);
						// Speeds are sent as plain numbers from getValue(), so 100 M goes out as
						// 100000000; the RX value is sent even when its field is disabled.
						connection.setAttribute(map, edgeList, "interface.speed.actual", String.valueOf(txSpeedDoc.getValue()), setListener);
						connection.setAttribute(map, edgeList, "interface.speed.recv.actual", String.valueOf(rxSpeedDoc.getValue()), setListener);
						connection.setAttribute(map, edgeList, "interface.util.function", type.getSelection().getActionCommand(), setListener);
					}
				}
			}
			else if (source == cancel) {
				setVisible(false);
				dispose();
			}
			else {
				// Any other source is a type radio button.
				checkRXEnabled();
			}
		}
		
		@Override
		public void run() {
			// Runs on the event thread once every read reply is in. An error message replaces the
			// dialog with an error box on the owner; otherwise the RX field is set for the loaded
			// type and the dialog is shown.
			if (errorMessage != null) {
				OptionDialogFactory.showMessageDialogLater(getOwner(), 
						GUIResources.getText("errors", "Unable to change link settings."),
						errorMessage,
						GUIResources.getText("errors", "Access Denied"),
						JOptionPane.ERROR_MESSAGE);
			}
			else {
				checkRXEnabled();
				show();
			}
		}
		
		protected void setComponentsEnabled(boolean b) {
			// rxSpeed is left to checkRXEnabled, which also requires Full-Duplex.
			txSpeed.setEnabled(b);
			setDefault.setEnabled(b);
			ok.setEnabled(b);
			cancel.setEnabled(b);
			for (Enumeration<AbstractButton> e = type.getElements(); e.hasMoreElements(); ) {
				e.nextElement().setEnabled(b);
			}
			checkRXEnabled();
		}
		
		void responseReceived(String error) {
			boolean run;
			// Called by each read listener once per reply. The decrement and the store happen
			// under the lock, and only the call that takes the count to zero queues run().
			// errorMessage then holds the message passed with the latest reply.
			synchronized (lock) {
				run = --responses == 0;
				errorMessage = error;
			}
			if (run) {
				SwingUtilities.invokeLater(this);
			}
		}
		
		private void checkRXEnabled() {
			// No selection counts as Baseband, so the RX field is enabled only when Full-Duplex is
			// selected and the dialog itself is enabled.
			ButtonModel selectedType = type.getSelection();
			String action;
			if (selectedType != null) {
				action = selectedType.getActionCommand();
			}
			else {
				action = BASEBAND_ACTION;
			}
			rxSpeed.setEnabled(isEnabled() && FULL_DUPLEX_ACTION.equalsIgnoreCase(action));
		}
	}
	
	/**
	 * Fills one SpeedDocument with the speed the server holds for the edges.
	 */
	private static class GetActualListener implements KaliEventListener {
		private final LinkSpeedDialog dialog;
		private final SpeedDocument doc;
		
		GetActualListener(SpeedDocument sdoc, LinkSpeedDialog lsd) {
			doc = sdoc;
			dialog = lsd;
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String errorMsg = null;
			switch (error) {
				case KaliResponse.OK:
				{
					// All non-null values must agree. For example, replies 100000000 and 100000000
					// set the field to 100 M, while 100000000 and 10000000 leave it as it is.
					List<?> values = (List<?>) (evt.getValue());
					if (values != null) {
						Iterator<?> itr = values.iterator();
						String speed = null;
						while (itr.hasNext()) {
							AttributeValue value = (AttributeValue) itr.next();
							if (value == null) continue;
							String speedString = (String) value.getValue();
							if (speed == null) {
								speed = speedString;
							}
							else if (!speed.equals(speedString)) {
								speed = null; // Values differ -- text box will be left as is.
								break;
							}
						}
						if (speed != null) {
							doc.setValue(speed);
						}
					}
					break;
				}
				// These codes carry a message string as the value, which becomes the dialog's
				// error. UNIMPLEMENTED is ignored, and any other code goes to KaliDebug with no
				// error recorded.
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					errorMsg = (String) (evt.getValue());
					break;
				case KaliResponse.UNIMPLEMENTED:
					break;
				default:
					KaliDebug.handleError(evt);
			}
			// Every reply, failed or not, counts toward the dialog's expected total.
			dialog.responseReceived(errorMsg);
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {};
	}
	
	/**
	 * Shows the device-reported speed under the fields and records it as the dialog's default
	 * speed.
	 */
	private static class GetReportedListener implements KaliEventListener {
		private final LinkSpeedDialog dialog;
		private final JLabel field;

		GetReportedListener(JLabel field, LinkSpeedDialog d) {
			this.field = field;
			dialog = d;
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String errorMsg = null;
			switch (error) {
				case KaliResponse.OK:
			    {
					List<?> values = (List<?>) (evt.getValue());
					String speed = null;
					if (values != null) {
						Iterator<?> itr = values.iterator();
						while (itr.hasNext()) {
							AttributeValue value = (AttributeValue) itr.next();
							if (value == null) continue;
							String speedString = (String) value.getValue();
							if (speed == null) {
								speed = speedString;
							}
							else if (!speed.equals(speedString)) {
								speed = null; // Values differ -- the reported speed will be hidden.
								break;
							}
						}
					}
					// This is set even when null, so Default leaves both fields as they are when
					// the edges disagree.
					dialog.defaultSpeed = speed;
					
					// A missing, differing or zero speed hides the label.
					if (speed == null || "0".equals(speed)) {
						field.setVisible(false);
					}
					else {
						// For example, 1500 formats to 1500, gets a trailing space and reads
						// (Device reports 1500 bps); 100000000 formats to 100 M and reads (Device
						// reports 100 Mbps).
						speed = SpeedDocument.format(speed);
						if (speed.length() > 0 && Character.isDigit(speed.charAt(speed.length() - 1))) {
							// Throw in a space between the number and the units.
							speed += " ";
						}
						String txt = GUIResources.getText("label", "(Device reports {0}bps)");
						field.setText(MessageFormat.format(txt, speed));
						field.setVisible(true);
					}
					break;
				}
				// Error handling matches GetActualListener.
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					errorMsg = (String) (evt.getValue());
					break;
				case KaliResponse.UNIMPLEMENTED:
					break;
				default:
					KaliDebug.handleError(evt);
			}
			dialog.responseReceived(errorMsg);
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {};
	}

	/**
	 * Records the interface type the server lists as default, for use by the Default button.
	 */
	private static class GetDefaultTypeListener implements KaliEventListener {
		private final LinkSpeedDialog dialog;
		
		GetDefaultTypeListener(LinkSpeedDialog d) {
			dialog = d;
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String errorMsg = null;
			switch (error) {
				case KaliResponse.OK:
				{
					List<?> values = (List<?>) (evt.getValue());
					if (values != null) {
						String type = null;
						Iterator<?> itr = values.iterator();
						while (itr.hasNext()) {
							AttributeValue value = (AttributeValue) itr.next();
							if (value == null) continue;
							String typeString = (String) value.getValue();
							if (type == null) {
								type = typeString;
							}
							else if (!type.equals(typeString)) {
								type = null; // Values differ -- no default type is kept.
								break;
							}
						}
						// Only an agreed value replaces defaultType, which otherwise keeps its
						// earlier value.
						if (type != null) {
							dialog.defaultType = type;
						}
					}
					break;
				}
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					errorMsg = (String) (evt.getValue());
					break;
				case KaliResponse.UNIMPLEMENTED:
					break;
				default:
					KaliDebug.handleError(evt);
			}
			dialog.responseReceived(errorMsg);
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {};
	}
	
	/**
	 * Selects the type radio button that matches the edges' current interface type.
	 */
	private static class GetTypeListener implements KaliEventListener {
		private final LinkSpeedDialog dialog;
		private final ButtonGroup group;
		
		GetTypeListener(ButtonGroup group, LinkSpeedDialog d) {
			this.group = group;
			dialog = d;
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String errorMsg = null;
			switch (error) {
				case KaliResponse.OK:
			    {
					List<?> values = (List<?>) (evt.getValue());
					if (values != null) {
						Iterator<?> itr = values.iterator();
						String type = null;
						while (itr.hasNext()) {
							AttributeValue value = (AttributeValue) itr.next();
							if (value == null) continue;
							String typeString = (String) value.getValue();
							if (type == null) {
								type = typeString;
							}
							else if (!type.equals(typeString)) {
								type = null; // Values differ -- type buttons will be left as is.
								break;
							}
						}
						// Matching ignores case against the buttons' action commands. A value that
						// matches neither button leaves the selection as it was, since setSelected
						// with false has no effect.
						if (type != null) {
							for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements(); ) {
								ButtonModel bm = e.nextElement().getModel();
								group.setSelected(bm, type.equalsIgnoreCase(bm.getActionCommand()));
							}
						}
					}
					break;
				}
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					errorMsg = (String) (evt.getValue());
					break;
				case KaliResponse.UNIMPLEMENTED:
					break;
				default:
					KaliDebug.handleError(evt);
			}
			dialog.responseReceived(errorMsg);
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {};
	}
	
	/**
	 * Collects the replies to the three writes and acts once, on the event thread, after the last
	 * one.
	 */
	private static class SetAttributeListener implements KaliEventListener, Runnable {
		private final LinkSpeedDialog win;
		private int responses;
		private final String[] errors;

		SetAttributeListener(LinkSpeedDialog w, int numResponses) {
			win = w;
			responses = numResponses;
			errors = new String[responses];
		}
	
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			// Each reply fills the slot at the decremented count, so the first reply lands in the
			// last slot; only non-OK replies leave a message.
			responses--;
			if (evt.getResponseCode() != KaliResponse.OK) {
				errors[responses] = (String) (evt.getValue());
			}
			if (responses == 0) {
				SwingUtilities.invokeLater(this);
			}
		}
	
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {};
	
		@Override
		public void run() {
			String errMsg = null;
			// Scans from the last slot for the first message. The loop's decrement leaves i one
			// below the slot found, or at -1 when every slot is null.
			int i = errors.length - 1;
			for ( ; i >= 0 && errMsg == null; i--) {
				errMsg = errors[i];
			}
			// When the message came from the last slot, the lower slots are appended on new lines,
			// skipping one equal to the previous message. For example, {B, null, A} gives A then
			// B, and {A, null, A} gives just A.
			if (i > 0) {
				StringBuilder errorStr = new StringBuilder(128);
				if (errMsg != null) {
					errorStr.append(errMsg);
				}
				for ( ; i >= 0; i--) {
					String err = errors[i];
					if (err != null && (errMsg == null || !errMsg.equals(err))) {
						errorStr.append('\n').append(err);
						errMsg = err;
					}
				}
				errMsg = new String(errorStr);
			}
			// Any error keeps the dialog open with its controls enabled again; no error hides and
			// disposes it, which posts the notifiee.
			if (errMsg != null) {
				OptionDialogFactory.showMessageDialog(win, 
						GUIResources.getText("errors", "Unable to set link speed."),
						errMsg,
						GUIResources.getText("errors", "Set Link Speed Failed"),
						JOptionPane.ERROR_MESSAGE);
				win.setComponentsEnabled(true);
				win.setCursor(Cursor.getDefaultCursor());
			}
			else {
				win.setVisible(false);
				win.dispose();
			}
		}
	}
	
	/**
	 * A document whose text is digits, an optional space and unit letters, converting to and from
	 * a plain number.
	 */
	private static class SpeedDocument extends MatchingDocument {
		/**
		 * Index i stands for a factor of 1000 to the power i+1, so K is 10^3 and P is 10^15.
		 */
		protected static char[] UNITS = {'K', 'M', 'G', 'T', 'P'};
		
		/** Create a SpeedDocument that constrains itself to entry of
		 * an unsigned long followed by an optional unit character in the
		 * set 'K', 'M', 'G', 'T' or 'P'.
		**/
		public SpeedDocument() {
			super("(\\d*)\\s?([KMGTP]*)", 2);
		}
		
		/** Override to ensure we get only uppercase letters for units. **/
		@Override
		public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
			// Lowercase unit letters are uppercased before being passed on, so typing m yields M.
			super.insertString(offs, str.toUpperCase(), attributes);
		}
		
		/** Get the value of this document as an unsigned long. **/
		public long getValue() {
			long value = 0;
			if (getLength() > 0) {
				String txt;
				try {
					txt = getText(0, getLength());
				}
				catch (BadLocationException err) {
					txt = "";
				}
				// regex is the pattern from the MatchingDocument superclass. Only the first unit
				// letter counts; for example, 100 M gives 100 times 10^6 = 100000000.
				Matcher m = regex.matcher(txt);
				if (m.matches()) {
					txt = m.group(1);
					String unit = m.group(2);
					long magnitude = 0;
					if (unit != null && unit.length() > 0) {
						char prefix = Character.toUpperCase(unit.charAt(0));
						int i;
						for (i = UNITS.length - 1; i >= 0 && prefix != UNITS[i]; i--);
						if (i >= 0) {
							magnitude = 3 * (i + 1);
						}
					}
					// Text with no digits, such as a lone M, fails to parse and yields 0 after a
					// warning; an empty document also yields 0.
					try {
						value = (long) (Long.parseLong(txt) * Math.pow(10, magnitude));
					}
					catch (NumberFormatException err) {
						CDebug.warn("SpeedDocument", "Could not parse speed long: " + txt);
					}
				}
			}
			return value;
		}
		
		/** Set the value of this document as an unsigned long contained
		 * in the given string.
		**/
		public void setValue(String value) {
			try {
				// Null or non-numeric input leaves the text unchanged.
				setValue(Long.parseLong(value));
			}
			catch (NumberFormatException err) {
				// Do nothing.
			}
		}
		
		/** Set the value of this document for the given unsigned long. **/
		public void setValue(long value) {
			// Existing text with the same value is kept. For example, 1000 K stays as typed when
			// set to 1000000, rather than becoming 1 M.
			if (getLength() == 0 || value != getValue()) {
				try {
					replace(0, getLength(), format(value), null);
				}
				catch (BadLocationException err) {
					// Do nothing.
				}
			}
		}
		
		static String format(String value) {
			try {
				return format(Long.parseLong(value));
			}
			catch (NumberFormatException ignore) {}
			// Non-numeric input formats to an empty string.
			return "";
		}
		
		static String format(long value) {
			long l;
			// index starts at -2 and value trails l by one division, so a unit is used only after
			// at least two steps of 1000. For example, 100000000 stops with value 100 and index 1,
			// giving 100 M, while 1000 gives 1 K, 1500 gives 1500 and 0 gives 0.
			int index = -2;
			for (l = value; l > 0 && value % 1000 == 0 && index < UNITS.length; ) {
				value = l;
				l /= 1000;
				index++;
			}
			String unit;
			if (index >= 0) {
				unit = " " + UNITS[index];
			}
			else {
				unit = "";
			}
			return value + unit;
		}
	}
}

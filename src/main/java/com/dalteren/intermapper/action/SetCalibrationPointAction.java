package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.CoordinateDocument;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

public class SetCalibrationPointAction extends DeviceAttributeSetAction {

	/**
	 * The name of the server attribute for setting a single
	 * latitude/longitude in the map
	 */
	public static final String LAT_LONG_ATTRIBUTE = "terrapt";

	/**
	 * Called when an instance is constructed
	 *
	 * @param docPanel The map panel associated with this action
	 */
	public SetCalibrationPointAction(CIMDocPanel docPanel) {
		super("set-lat-long", docPanel);
	}

	/**
	 * Called to determine if this action supports collections of devices
	 *
	 * @return <code>true</code> to support multiple devices, <code>false</code> to
	 * support only a single device
	 */
	@Override
	public boolean supportsCollections() {
		return true;
	}

	@Override
	public void setEnabled(boolean b) {
		// Stays disabled while no vertex is selected, whatever the caller asks.
		super.setEnabled(b && docPanel.getSelectedVertexCount() > 0);
	}

	/**
	 * Gets the strategy used to set the device attribute
	 *
	 * @return A device attribute strategy used to set the lat/long
	 */
	@Override
	protected AttributeSetter getAttributeSetter() {
		return new BenchmarkSetter();
	}

	/**
	 * Strategy used to set the latitude/longitude server device attribute.
	 */
	private static class BenchmarkSetter implements AttributeSetter {

		/**
		 * Called to display the attribute dialog for a given device
		 *
		 * @param component The component used to convey ownership status to the
		 *                  dialog
		 * @param connection The connection to the server used to set the
		 *                   attribute
		 * @param devicesByMap A map of device IDs per map ID to be set
		 * @return The dialog used to access attributes
		 */
		@Override
		public AttributeDialog showDialog(Component component, IMConnection connection, Map<Object, Iterable<?>> devicesByMap) {
			return new BenchmarkDialog(component, connection, devicesByMap, getAttributes());
		}

		/**
		 * Called to retrieve the server attributes to be set by this instance
		 *
		 * @return The array of server attributes
		 */
		@Override
		public String[] getAttributes() {
			return new String[]{LAT_LONG_ATTRIBUTE};
		}

		/**
		 * Called to retrieve the error dialog title applied to this instance
		 *
		 * @return The title of the generic error dialog shown if a problem occurs
		 * setting the server attribute
		 */
		@Override
		public String getErrorTitle() {
			return GUIResources.getText("errors", "Lat. / Long. Error");
		}

		/**
		 * Called to retrieve the error dialog message applied to this instance
		 *
		 * @return The message shown in the generic error dialog
		 */
		@Override
		public String getErrorStatus() {
			return GUIResources.getText("errors", "Can't set this benchmark.");
		}

		/**
		 * Called to create a response listener responsible for handling the status of
		 * a server request
		 *
		 * @param component The component to be used as the parent for displaying the
		 * error dialog
		 * @return A response to handle the status response
		 */
		@Override
		public MultipleResponseListener createSetListener(Component component) {
			return new SetCalibrationPointListener(component, getErrorTitle(), getErrorStatus());
		}

	}

	/**
	 * Dialog for setting the latitude/longitude server device attribute.
	 */
	protected static class BenchmarkDialog extends AttributeDialog implements ActionListener {

		/**
		 * The latitude coordinate
		 */
		protected final JTextField latField = new GenericTextField(22);

		/**
		 * The longitude coordinate
		 */
		protected final JTextField longField = new GenericTextField(22);

		/**
		 * The OK button
		 */
		protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));

		/**
		 * The cancel button
		 */
		protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		/**
		 * True to allow both latitude and longitude coordinates to be empty, false
		 * otherwise
		 */
		protected final boolean allowEmptyCoords;

		/**
		 * True if this dialog has been cancelled
		 */
		protected boolean cancelled = true;

		/**
		 * Called when an instance is constructed
		 *
		 * @param component The component to be used as the source of ownership
		 * @param connection The connection to the server
		 * @param devicesByMap A map of device IDs per map ID to be set
		 * @param attributes The attributes to be set
		 */
		protected BenchmarkDialog(Component component, IMConnection connection, Map<Object, Iterable<?>> devicesByMap, String[] attributes) {
			this(component, connection, devicesByMap, GUIResources.getText("title", "Set Coordinates"), attributes, true);
		}

		/**
		 * Called when an instance is constructed
		 *
		 * @param component The component to be used as the source of ownership
		 * @param connection The connection to the server
		 * @param devicesByMap A map of device IDs per map ID to be set
		 * @param title The title to be applied to the dialog
		 * @param attributes The attributes to be set
		 * @param emptyCoordsAllowed <code>true</code> to allow both latitude and
		 * longitude values to be empty, <code>false</code> to require both to be
		 * present
		 */
		public BenchmarkDialog(Component component, IMConnection connection, Map<Object, Iterable<?>> devicesByMap, String title, String[] attributes, boolean emptyCoordsAllowed) {
			super(component, title);

			final Version protocolVersion = (connection != null) ? connection.getProtocolVersion() : null;
			// Empty coordinates are allowed only if the caller asks for it and the server protocol
			// is at least 1.0. A null connection or version disallows them.
			allowEmptyCoords = emptyCoordsAllowed && (protocolVersion != null) && protocolVersion.compareTo("1.0") >= 0;
			// Stays true unless OK passes validation. Closing by any other route therefore counts
			// as cancelled.
			cancelled = true;

			init();

			showDialog(component, connection, devicesByMap, attributes);
		}

		/**
		 * Called to layout/initialize all fields in the dialog
		 */
		@Override
		protected void init() {
			// Each document gets both fields, so a latitude/longitude pair pasted into either
			// field can fill both.
			longField.setDocument(new CoordinateDocument.PasteParsingDocument("eE", "wW", latField, longField));
			latField.setDocument(new CoordinateDocument.PasteParsingDocument("nN", "sS", latField, longField));
			// Verifiers are removed so focus can leave a half-typed field. Validation happens only
			// when OK is pressed.
			longField.setInputVerifier(null);
			latField.setInputVerifier(null);

			latField.setToolTipText(GUIResources.getText("tooltip", "Enter or paste Latitude"));
			longField.setToolTipText(GUIResources.getText("tooltip", "Enter or paste Longitude"));

			final JPanel contentPane = new CGenericPanel(new BorderLayout(0, 6));

			Container panel;

			panel = new CGenericPanel(null);
			panel.setLayout(new ColumnLayout(panel, 4, 4));

			JLabel label;
			label = new JLabel(GUIResources.getText("label", "Latitude:"));
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			panel.add(label);
			label.setLabelFor(latField);
			panel.add(latField);

			label = new JLabel(GUIResources.getText("label", "Longitude:"));
			panel.add(label);
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(longField);
			panel.add(longField);

			contentPane.add(panel, BorderLayout.CENTER);

			final Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel, BorderLayout.PAGE_END);

			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
			setContentPane(contentPane);

			setResizable(false);
			getRootPane().setDefaultButton(ok);

			ok.addActionListener(this);
			cancel.addActionListener(this);

			// All controls stay disabled until setDefaultValues runs with the old values.
			setComponentsEnabled(false);

			initCancelButton(cancel);
		}

		/**
		 * Called to remove listeners from the current instance
		 */
		@Override
		public void dispose() {
			super.dispose();

			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		/**
		 * Called when an event occurs
		 *
		 * @param evt The action event whose source is used to determine whether
		 * the dialog is cancelled
		 */
		@Override
		public void actionPerformed(ActionEvent evt) {
			final Object source = evt.getSource();
			if (source != cancel) {
				final String lat = latField.getText().trim();
				final String lng = longField.getText().trim();
				// When both fields are empty and empties are allowed, validation is skipped and ""
				// is submitted. Otherwise both fields must parse to a coordinate.
				if (lat.length() > 0 || lng.length() > 0 || !allowEmptyCoords) {
					double latDegrees = ((CoordinateDocument) latField.getDocument()).getCoordinate();
					if (lat.length() == 0 || Double.isNaN(latDegrees)) {
						CDebug.provideErrorFeedback(latField);
						latField.requestFocusInWindow();
						// An early return keeps the dialog open with cancelled still true.
						return;
					}

					double longDegrees = ((CoordinateDocument) longField.getDocument()).getCoordinate();
					if (lng.length() == 0 || Double.isNaN(longDegrees)) {
						CDebug.provideErrorFeedback(longField);
						longField.requestFocusInWindow();
						return;
					}
				}

				setComponentsEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			cancelled = source == cancel;

			setVisible(false);
			dispose();
		}

		/**
		 * Called to get the old values of the respective device attributes so that
		 * we can initialize the dialog
		 *
		 * @param connection The connection to the server used to get the old values
		 * of the attributes
		 * @param devicesByMap A map of device IDs per map ID to be set
		 * @param attributes The attributes whose values are retrieved
		 */
		@Override
		protected void getOldValues(IMConnection connection, Map<Object, Iterable<?>> devicesByMap, String[] attributes) {
			for (String attribute : attributes) {
				final OldValueListener listener = createResponseListener(attribute);
				// One expected count for the loop as a whole, balanced by the responseReceived
				// after it. Each map adds its own expected count inside the loop.
				listener.responseExpected();

				final Iterator<Map.Entry<Object, Iterable<?>>> itr = devicesByMap.entrySet().iterator();
				while (itr.hasNext()) {
					final Map.Entry<Object, Iterable<?>> entry = itr.next();
					if (entry != null) {
						final Object mapID = entry.getKey();
						listener.responseExpected();
						getOldValues(connection, mapID, entry.getValue(), attribute, listener);
					}
				}

				listener.responseReceived();
			}
		}

		/**
		 * Called to get the old values of the device attribute so that we can
		 * initialize the dialog
		 *
		 * @param connection The connection to the server used to get the old values
		 * of the attributes
		 * @param graphID The map ID associated with the source of the device IDs to
		 * be queried
		 * @param IDs The device IDs of the elements whose old value of the selected
		 * attribute is to be retrieved
		 * @param attribute The server attribute to get
		 * @param listener The response listener responsible for handling the
		 * response
		 */
		@Override
		protected void getOldValues(IMConnection connection, Object graphID, Iterable<?> IDs, String attribute, KaliEventListener listener) {
			boolean getValues;
			if (IDs != null) {
				final Iterator<?> itr = IDs.iterator();
				getValues = itr.hasNext();
			} else {
				getValues = false;
			}

			// A null or empty ID list sends no request; the dialog is enabled at once with blank
			// fields.
			if (getValues) {
				super.getOldValues(connection, graphID, IDs, attribute, listener);
			} else {
				setDefaultValues(null, null);
			}
		}

		/**
		 * Called to set the old value(s) of the given attribute in order to
		 * initialize the dialog
		 *
		 * @param attribute The attribute whose value is to be set
		 * @param values The old values to be applied to the dialog elements
		 */
		@Override
		public void setDefaultValues(String attribute, Iterable<?> values) {
			if (values != null) {
				String coords = null;

				@SuppressWarnings("unchecked")
				final Iterable<AttributeValue> valuesItr = (Iterable<AttributeValue>) values;
				for (AttributeValue value : valuesItr) {
					final String coordString = (String) value.getValue();
					// All devices must share one coordinate string to prefill the fields. If any
					// two differ, or there are no values, coords stays null and the fields are
					// left unchanged.
					if (coords == null) {
						coords = coordString;
					} else if (!coords.equals(coordString)) {
						coords = null;
						break;
					}
				}

				setLatLongValues(coords, latField, longField);
			}

			setComponentsEnabled(true);
			latField.requestFocusInWindow();
		}

		/**
		 * Called to determine if the dialog was cancelled
		 *
		 * @return The cancel status
		 */
		@Override
		public boolean wasCancelled() {
			return cancelled;
		}

		/**
		 * Called to retrieve the given server attribute associated with the current
		 * instance
		 *
		 * @param attribute The attribute whose value is retrieved
		 * @return The current value of the given server attribute
		 */
		@Override
		public String getAttributeValue(String attribute) {
			return getLatLongValues(latField, longField);
		}

		/**
		 * Called to set the status of all the fields using the given value
		 *
		 * @param b <code>true</code> to enable all fields, <code>false</code> to
		 * disable them
		 */
		protected void setComponentsEnabled(boolean b) {
			latField.setEnabled(b);
			longField.setEnabled(b);
			ok.setEnabled(b);
			cancel.setEnabled(b);
		}

		/**
		 * Called to obtain the standard response listener used to handle the response
		 *
		 * @param attribute The attribute associated with the listener
		 * @return The response listener associated with the current dialog
		 */
		@Override
		protected OldValueListener createResponseListener(final String attribute) {
			// setup the error message to be presented when necessary
			final String txt = GUIResources.getText("errors", "{0} Error");
			final String line1 = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
			final String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");

			return new OldValueListener(
							attribute,
							this,
							MessageFormat.format(txt, getTitle()),
							GUIResources.getText("errors", "Unable to set the coordinates."),
							line1 + "\n" + MessageFormat.format(line2, "5.0")
							);
		}
	}

	/**
	 * Determines if the given text is a list of latitude/longitude coordinates
	 * and, if so, resets the latitude and longitude values using the coordinates
	 * within the filtered list
	 *
	 * @param text The text contained within the text field.  If we find that the
	 * contents of this text represents a list of cutted/copied latitude/longitude
	 * coordinates, it is filtered to insure that only the latitude/longitude is
	 * present.  In many cases, much of the original text is lost.
	 * @param latField The text field used to store the latitude
	 * @param longField The text field used to store the longitude
	 * @return <code>true</code> if the text filtered properly, <code>false</code>
	 * otherwise
	 */
	public static boolean filterLatLongValues(String text, JTextComponent latField, JTextComponent longField) {
		// check if the original text is, in fact, a list of latitudes and longitudes
		String text_LC = text.trim().toLowerCase(); // all of this data should be uniform-case
		int len = text_LC.length();
		String latVal = null;
		String longVal = null;
		final LinkedList<String> lineList = new LinkedList<String>();
		int start = 0;
		// Splits on '\n' and skips empty lines. For "lat 1\n\nlon 2", the list is ["lat 1", "lon
		// 2"].
		for (int index = text_LC.indexOf('\n', start); index >= 0; index = text_LC.indexOf('\n', start)) {
			if (index < len && index > start) { // skip empty lines
				lineList.add(text_LC.substring(start, index).trim());
			}
			start = index + 1;
		}
		if (start < len) {
			lineList.add(text_LC.substring(start).trim());
		}
		Iterator<String> itr = lineList.iterator();
		while (itr.hasNext()) {
			String line = itr.next();
			char[] lineChars = line.toCharArray();
			int lineLen = lineChars.length;
			int index;
			// Finds the first digit; a '-' just before it is kept as the sign. For "latitude:
			// -12.5", lineVal is "-12.5".
			for (index = 0; index < lineLen && !Character.isDigit(lineChars[index]); ++index) {
				// just iterating here
			}
			if (index < lineLen) {
				if (index > 0 && lineChars[index - 1] == '-') {
					--index;
				}
				String lineVal = line.substring(index);
				// Text is lowercased, so "Lat" and "LAT" match. "lon" also matches "longitude". A
				// later matching line overrides an earlier one.
				if (line.startsWith("lat")) {
					latVal = lineVal;
				} else if (line.startsWith("lon")) {
					longVal = lineVal;
				} else if (longVal == null && latVal == null && (index = line.indexOf('\t', 0)) > 0) {
					latVal = line.substring(0, index++);
					int start2 = index; // save this for negative number checking
					while (index < lineLen && !Character.isDigit(lineChars[index])) {
						++index;
					}
					if (index < lineLen) {
						if (index > start2 && lineChars[index - 1] == '-') {
							--index;
						}
						longVal = line.substring(index);
					} else {
						latVal = null;
					}
				}
			}
		}

		// Only the field whose value was found is overwritten. The result is true if either one
		// was.
		boolean filtered = false;
		if (latVal != null) {
			filtered = true;
			latField.setText(latVal.trim());
		}
		if (longVal != null) {
			filtered = true;
			longField.setText(longVal.trim());
		}

		return filtered;
	}

	/**
	 * Called to set the latitude and longitude values
	 *
	 * @param coords A string containing both longitude and latitude coordinates,
	 * separated by a comma
	 * @param latField The field used to store the latitude
	 * @param longField The field used to store the longitude
	 */
	public static void setLatLongValues(String coords, JTextComponent latField, JTextComponent longField) {
		// Server order is longitude first: "-93.25,44.98" sets long "-93.25" and lat "44.98". A
		// part that fails to parse leaves its field empty. A null coords leaves both fields as
		// they are.
		if (coords != null) {
			int comma = coords.indexOf(',', 0);
			// Without a comma, the whole string is taken as the longitude. The incremented comma
			// then passes the length, so the latitude is empty.
			if (comma < 0) {
				comma = coords.length();
			}
			String strValue = coords.substring(0, comma++);
			final NumberFormat format = getNumberFormat();
			try {
				double dblValue = Double.parseDouble(strValue);
				strValue = format.format(dblValue);
			} catch (final NumberFormatException nan) {
				strValue = "";
			}
			longField.setText(strValue);

			strValue = comma <= coords.length() ? coords.substring(comma) : ""; // comma gets incremented above
			try {
				double dblValue = Double.parseDouble(strValue);
				strValue = format.format(dblValue);
			} catch (final NumberFormatException nan) {
				strValue = "";
			}
			latField.setText(strValue);
		}
	}

	/**
	 * Called to retrieve a string containing both latitude and longitude values
	 * expressed using a {@code ,} as separator between the two values
	 *
	 * @param latField The text field used to store the latitude coordinate
	 * @param longField The text field used to store the longitude coordinate
	 * @return A string containing both latitude and longitude coordinate values
	 * separated by a comma separator
	 */
	public static String getLatLongValues(JTextComponent latField, JTextComponent longField) {
		// Builds "longitude,latitude". Both empty gives "". Only latitude "44.98" gives ",44.98".
		String value;

		String lat = latField.getText().trim();
		String lng = longField.getText().trim();
		if (lat.length() == 0 && lng.length() == 0) {
			value = "";
		} else {
			final NumberFormat format = getNumberFormat();
			double dblValue;

			if (lat.length() > 0) {
				dblValue = ((CoordinateDocument) latField.getDocument()).getCoordinate();
				lat = format.format(dblValue);
			}

			if (lng.length() > 0) {
				dblValue = ((CoordinateDocument) longField.getDocument()).getCoordinate();
				lng = format.format(dblValue);
			}

			// the value is expressed as longitude,latitude
			value = new StringBuilder(lng.length() + 1 + lat.length()).append(lng).append(',').append(lat).toString();
		}
		return value;
	}

	/**
	 * Called to obtain the formatter used for handling coordinates
	 *
	 * @return The number formatter used to represent a latitude/longitude numeric
	 * element
	 */
	public static NumberFormat getNumberFormat() {
		// US locale keeps '.' as the decimal mark, so the output does not clash with the ','
		// separator and parses back with Double.parseDouble. At most 7 decimals: 44.123456789
		// becomes "44.1234568".
		final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMaximumFractionDigits(7);
		return format;
	}

	/**
	 * This class handles the set latitude/longitude response
	 */
	public static class SetCalibrationPointListener extends MultipleResponseListener {

		/**
		 * Typically null, this field allows the listener to return an OK message
		 * along with a possible error
		 */
		private String okMsg = null;

		/**
		 * Called when an instance is constructed
		 *
		 * @param component The component owner of the error message dialog if the
		 * action fails
		 * @param title The title used by the dialog on failure (denotes the
		 * attribute)
		 * @param status The message used by the dialog on failure
		 */
		public SetCalibrationPointListener(Component component, String title, String status) {
			super(component, title, status, GUIResources.getText("errors",
							"The ability to set Latitude and Longitude coordinates is not supported in this version of InterMapper."));
		}

		/**
		 * Called when the listener is notified that a response has been received
		 *
		 * @param evt The KaliResponse holding the return status of the connection
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			final int error = evt.getResponseCode();
			// Notes from 202 responses are joined with newlines ("A", then "B" gives "A\nB") and
			// shown once after all responses arrive. A null message is skipped unless it is the
			// first one.
			if (error == KaliResponse.OK_MESSAGE) {
				final String msg = (String) evt.getValue();
				if (okMsg == null) {
					okMsg = msg;
				} else if (msg != null) {
					okMsg += "\n" + msg;
				}
				// Cleared after its text is kept, so the base handler receives the response
				// without that message.
				evt.setValue(null);
			}
			super.handleKaliResponse(evt);
		}

		/**
		 * Called when all responses are received
		 */
		@Override
		protected void gotAllResponses() {
			if (okMsg != null) {
				OptionDialogFactory.showMessageDialogLater(component, okMsg, "", null, JOptionPane.PLAIN_MESSAGE);
			}
			super.gotAllResponses();
		}
	}
}

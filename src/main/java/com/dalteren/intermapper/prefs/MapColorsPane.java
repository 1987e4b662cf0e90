package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColorButton;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.ColorListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ColorTableParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The pane to change the default map colors in the server.
 */
public class MapColorsPane extends ServerSettingsPane
	implements KaliEventListener, ActionListener
{
	/** Kali resource name for the map colors preferences */
	private static final String MAPCOLORS_PREFS = "mapcolors";

	private final LabelPane legend;
	private final ColorDefinitions colorTable;
	private final JButton defaults;
	/** List of the color buttons */
	private final List<ColorTrackingButton> colors;

	/**
	 * Creates a new MapColorsPane.
	 *
	 * @param connection the connection to the server
	 */
	public MapColorsPane(IMConnection connection)
	{
		this(connection, null);
	}

	/**
	 * Creates a new MapColorsPane.
	 *
	 * @param connection the connection to the server
	 * @param defaultTable an optional color definitions table with
	 * 	which to prime the color buttons until a definitive list can
	 * 	be obtained from the connected server
	 */
	public MapColorsPane(
		IMConnection	connection,
		ColorDefinitions	defaultTable	)
	{
		this(
			connection,
			defaultTable,
			GUIResources.getText(
				"label",
				"Click a color below to change the default " +
				"color of the corresponding map feature."	)
		);
	}

	/**
	 * Creates a new MapColorsPane.
	 *
	 * @param connection the connection to the server
	 * @param defaultTable an optional color definitions table with
	 * 	which to prime the color buttons until a definitive list can
	 * 	be obtained from the connected server
	 * @param legendText the text for the legend along the top of the pane
	 */
	public MapColorsPane(
		IMConnection	connection,
		ColorDefinitions	defaultTable,
		String		legendText	)
	{
		super(new BorderLayout(0, 0), connection);

		this.legend	= new LabelPane();
		// One table shared by all buttons. It is never replaced, only updated, so their listener
		// registrations stay valid.
		this.colorTable	= new ColorDefinitions();
		this.defaults	= new JButton(
			GUIResources.getText("button", "Revert to Factory Defaults")
		);

		// Fills colorTable before any button exists, so each button's constructor reads the primed
		// color until refresh() gets the server's. This call must not touch the colors list, which
		// is still unassigned here.
		setColors(defaultTable);

		setBackground(GuiUtils.getNormalBackground());
		setOpaque(true);

		setLegend(legendText);
		legend.setSize(50, 50);
		add(legend, BorderLayout.PAGE_START);

		this.colors = new LinkedList<>();
		JComponent pane = new CGenericPanel(null);
		ColumnLayout colLayout = new ColumnLayout(pane, 6, 2);
		colLayout.setRightMarginPercent(12);
		pane.setLayout(colLayout);
		pane.setBackground(null);
		pane.setOpaque(false);
		ColorTrackingButton button;

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Background:"),
			"background",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Links:"),
			"links",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Ants:"),
			"ants",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Labels:"),
			"labels",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Networks:"),
			"networks",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Discovery:"),
			"discover",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Up:"),
			"up",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Warning:"),
			"warning",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Alarm:"),
			"alarm",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Critical:"),
			"critical",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Down:"),
			"down",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Unknown:"),
			"unknown",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		button = new ColorTrackingButton(
			GUIResources.getText("label", "Acknowledged:"),
			"acknowledge",
			colorTable
		);
		pane.add(button);
		colors.add(button);

		add(pane, BorderLayout.CENTER);

		pane = new Box(BoxLayout.LINE_AXIS);
		pane.setBackground(null);
		pane.add(Box.createHorizontalGlue());
		pane.add(defaults);
		add(pane, BorderLayout.PAGE_END);

		defaults.addActionListener(this);
		defaults.setToolTipText(
			GUIResources.getText("tooltip", "Reset colors to defaults")
		);

		// A new component starts enabled, so this is a real change and the overridden setEnabled
		// propagates it to the children. It must come after the buttons and the defaults button
		// exist, because checkEnabled walks both.
		setEnabled(false);
	}

	/**
	 * Returns the name of the preference pane for listing in the left
	 * column of the prefs window.
	 *
	 * @return a user-visible name for the preference pane.
	 */
	@Override
	public String getName()
	{
		return "Map Colors";
	}

	/**
	 * Returns a map of the changes made to the settings.
	 *
	 * @param apply not used by this pane.
	 * @return a map of the changes made to the settings, or
	 * 	<code>null</code> if there are none.
	 */
	@Override
	public Map<String, Object> getChanges(boolean apply)
	{
		ColorDefinitions colorDefs = getColorTable();

		Map<String, Object> changes;
		// An empty table returns null, meaning there is nothing to send. Otherwise the map holds
		// the single mapcolors entry as XML.
		if (colorDefs.size() > 0) {
			// Capacity 1 with load factor 1 holds the single entry without a resize.
			changes = new HashMap<>(1, 1F);
			changes.put(
				MAPCOLORS_PREFS,
				ColorTableParser.createXML(colorDefs)
			);
		} else {
			changes = null;
		}

		return changes;
	}

	/**
	 * Starts the transfer of the settings.
	 */
	@Override
	public void refresh()
	{
		if (!initialized) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Registered before the request so that the reply's colortable element is parsed into
			// the ColorDefinitions that handleKaliResponse reads.
			connection.setTagParser(
				"colortable",
				new ColorTableParser()
			);
			connection.getProperty(MAPCOLORS_PREFS, this, false);
		}
	}

	/**
	 * Cleans up.
	 */
	@Override
	public void dispose()
	{
		// Each button unregisters from the shared table so the table no longer refers to the
		// pane's buttons.
		Iterator<ColorTrackingButton> itr = colors.iterator();
		while (itr.hasNext()) {
			ColorButton b = itr.next();
			((ColorTrackingButton) b).dispose();
		}
	}

	// implementation of the ActionListener interface

	/**
	 * Handles action events.
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// With no live connection the request cannot be sent, so the user is told and the whole
		// window is closed.
		if (
			(connection == null) ||
			!connection.isConnected()
		) {
			Window win = SwingUtilities.windowForComponent(this);

			String status = GUIResources.getText(
				"errors",
				"The connection to {0} has been closed."
			);
			String server =
				((connection != null) ?
					connection.getName()
					: GUIResources.getText(
						"errors",
						"the server"
					)
				);

			OptionDialogFactory.showMessageDialog(
				win,
				MessageFormat.format(status, server),
				null,
				GUIResources.getText(
					"errors",
					"Connection Lost"
				),
				JOptionPane.ERROR_MESSAGE
			);
			win.setVisible(false);
			win.dispose();
			return;
		}

		// Sized for the fixed request. "colortable" is 10 characters, giving a capacity of 30, and
		// the final text "<colortable defaults="true"/>" is 29 characters.
		StringBuilder xml = new StringBuilder(
			"colortable".length() + 20
		);
		xml.append('<')
			.append("colortable")
			.append(" defaults=\"true\"/>")
		;

		connection.setTagParser("colortable", new ColorTableParser());
		connection.setProperty(MAPCOLORS_PREFS, xml.toString(), this);
	}

	// implementation of the KaliEventListener interface

	/**
	 * Handles Kali responses.
	 */
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
		// The parser is registered before each request and removed here on every outcome, success
		// or failure.
		connection.removeTagParser("colortable");
		setCursor(null);

		// The pane counts as initialized even after an error reply, so a later refresh() does not
		// retry. Only a 200 reply enables the controls.
		initialized = true;
		int responseCode = evt.getResponseCode();
		boolean okResponse = (responseCode == KaliResponse.OK);
		setEnabled(okResponse);

		if (!okResponse) {
			// A 300 reply gets a fixed message. A 401 or 406 reply shows the server's own text
			// from the response value. Any other code is only passed to the debug handler.
			switch (responseCode) {
				case KaliResponse.UNDEFINED:
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(this),
						GUIResources.getText(
							"errors",
							"Unable to get default Map colors for this InterMapper server."
						),
						GUIResources.getText(
							"errors",
							"Server Preferences are not implemented in this version of the InterMapper server."
						),
						GUIResources.getText(
							"errors",
							"Unimplemented Feature"
						),
						JOptionPane.ERROR_MESSAGE
					);
					break;
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(this),
						GUIResources.getText(
							"errors",
							"Unable to get default Map colors."
						),
						(String) evt.getValue(),
						GUIResources.getText(
							"errors",
							"Invalid Preferences"
						),
						JOptionPane.ERROR_MESSAGE
					);
					break;
				default:
					KaliDebug.handleError(evt);
					break;
			}

			return;
		}

		ColorDefinitions colorTableUpdate =
			(ColorDefinitions) evt.getValue();
		if (colorTableUpdate != null) {
			// Applies the server table to the shared colorTable. The loop then sets each button's
			// shown color from it, so getColorTable reports no changes until the user picks a
			// color.
			colorTable.update(colorTableUpdate);
			Iterator<ColorTrackingButton> itr = colors.iterator();
			while (itr.hasNext()) {
				ColorButton button = itr.next();
				button.setColor(
					colorTable.getColor(button.getName())
				);
			}
			repaint();
		}
	}

	/**
	 * Handles Kali updates.
	 */
	@Override
	public void handleKaliUpdate(KaliUpdate evt) {}

	// Event handlers

	/**
	 * Tracks the enabledness of the component property.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		// Children are updated only when the enabled state actually flips. A repeated call with
		// the same value does nothing.
		boolean enabled = isEnabled();

		super.setEnabled(b);

		if (enabled != isEnabled()) {
			checkEnabled();
		}
	}

	// public methods

	/**
	 * Scans all the map color buttons and stores any color changes in
	 * a new <code>ColorDefinitions</code> object which is returned.
	 *
	 * @return a <code>ColorDefinitions</code> containing any map
	 * 	color changes with respect to the colors originally set with
	 * 	the {@link #setColors(ColorDefinitions)} method.
	 */
	public ColorDefinitions getColorTable()
	{
		// Only colors that differ from each button's baseline are collected. Buttons with a null
		// color are skipped, so an untouched pane yields an empty table.
		ColorDefinitions colorDefs = new ColorDefinitions();

		Iterator<ColorTrackingButton> itr = colors.iterator();
		while (itr.hasNext()) {
			ColorButton button = itr.next();
			Color c = button.getColor();
			if (
				(c != null) &&
				!c.equals(button.getOriginalColor())
			) {
				colorDefs.setColor(button.getName(), c);
			}
		}

		return colorDefs;
	}

	/**
	 * Sets the color buttons to the color set specified, searching
	 * out the color buttons based on the names each button was
	 * addressed with in the color definitions file, or clears the
	 * buttons if <code>defaultTable</code> is <code>null</code>.
	 *
	 * @param defaultTable an optional <code>ColorDefinitions</code>
	 * 	object with which to prime the color buttons until a
	 * 	definitive list can be obtained from the connected server, or
	 * 	<code>null</code>.
	 */
	public void setColors(ColorDefinitions defaultTable)
	{
		if (defaultTable != null) {
			Iterator<Object> iter = defaultTable.getColors();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				colorTable.setColor(
					key,
					defaultTable.getColor(key)
				);
			}
		} else {
			// Clears entries in place rather than replacing the table, because every button tracks
			// this same instance.
			Iterator<Object> iter = colorTable.getColors();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				colorTable.setColor(key, (Color) null);
			}
		}
	}

	/**
	 * Sets the text of the legend label at the top of the pane.
	 *
	 * @param text the text for the legend label, hiding the legend
	 * 	label if <code>text</code> is <code>null</code> or empty.
	 */
	public void setLegend(String text)
	{
		// A null legend becomes empty text, and the legend is hidden whenever the text is null or
		// empty.
		legend.setText(((text != null) ? text : ""));
		legend.setVisible((text != null) && (text.length() > 0));
	}

	/**
	 * Sets the visibility of the factory defaults button.
	 *
	 * @param b <code>true</code> to allow factory defaults to be
	 * 	restored, or <code>false</code> to hide the option.
	 */
	public void setAllowFactoryDefaults(boolean b)
	{
		defaults.setVisible(b);
	}

	// protected methods

	/**
	 * Propagates the enabled state of the pane to its children and
	 * color buttons.
	 */
	protected void checkEnabled()
	{
		boolean enabled = isEnabled();

		Component[] children = getComponents();
		for (Component child : children) {
			child.setEnabled(enabled);
		}
		defaults.setEnabled(enabled);

		Iterator<ColorTrackingButton> iter = colors.iterator();
		while (iter.hasNext()) {
			Component comp = iter.next();
			comp.setEnabled(enabled);
		}
	}

	// private inner classes

	private static class ColorTrackingButton
		extends ColorButton
		implements ColorListener
	{
		private ColorDefinitions colorTable;
		private String colorName;

		ColorTrackingButton(
			String			labelStr,
			String			color,
			ColorDefinitions	colorTable
		)
		{
			super(labelStr, colorTable.getColor(color));
			this.colorTable = colorTable;
			this.colorName = color;
			// Registers this button as a listener for its key on the shared table and shows the
			// color returned.
			setColor(colorTable.trackColor(color, this));
		}

		@Override
		public String getName()
		{
			return colorName;
		}

		// implementation of the ColorListener interface

		@Override
		public void colorChanged(Object key, Color newColor)
		{
			// A change coming from the table becomes the new baseline, so it is not reported as a
			// user edit by getColorTable.
			originalColor = newColor;
			colorSwatch.setColor(originalColor);
			repaint();
		}

		// public methods

		public void dispose()
		{
			// Can be called more than once. After the first call the listener is gone and the
			// table reference is dropped.
			if (colorTable != null) {
				colorTable.removeColorListener(colorName, this);
				colorTable = null;
			}
			colorName = null;
		}
	}
	// ColorTrackingButton
}

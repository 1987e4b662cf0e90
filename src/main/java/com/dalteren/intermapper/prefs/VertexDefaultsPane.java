/*
 * Loads the server's default appearance settings for new map vertices (networks or devices), shows
 * them in combo boxes and check boxes, and turns the user's edits back into an XML preference
 * list. refresh() asks the connection for every key under a wildcard pref key. The reply comes
 * back through handleKaliResponse, which moves it onto the event thread, keeps the returned map as
 * a baseline in prefs and fills the controls through init(). getChanges() calls createXML(), which
 * compares each control against that baseline and emits only values that differ. Choosing the icon
 * shape opens an icon dialog whose result returns through iconSelected; the custom shape model and
 * combo box let a repeat icon choice notify listeners again.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.EditIconDialog;
import com.dalteren.intermapper.EditLabelDialog;
import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DColorAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextFontAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextPositionAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextSizeAction;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;

/**
 * One pane serves both vertex kinds; the Type passed to the constructor decides which
 * "pref.<kind>.default." keys are read and written.
 */
public class VertexDefaultsPane extends ServerSettingsPane implements KaliEventListener, ActionListener, EditIconDialog.IconSelectionListener {

	// --------------------------------------------------------------------------- public constants

	public static enum Type {

		/**
		 * The first argument is the canonical name used inside preference keys; the second is the
		 * localized text shown to the user through toString().
		 */
		NETWORK ("network", GUIResources.getText("label", "Network")),
		DEVICE  ("device",  GUIResources.getText("label", "Device")) ;

		// constants
		private final String canonicalName, displayName ;

		Type(final String canonical, final String name) {
			canonicalName = canonical ;
			displayName   = name ;
		}

		public String getType() {
			return canonicalName ;
		}

		public String toString() {
			return displayName ;
		}
	}


	// --------------------------------------------------------------------------- static variables

	private static final Object DEFAULT_FONT = "<current>" ;

	/**
	 * Item arrays built once by the static block and shared by every pane instance; each entry is
	 * a VertexDefault pairing a stored value with its display label.
	 */
	private static final Object[] SHAPES ;
	private static final Object[] COLORS ;
	private static final Object[] POSITIONS ;

	static {
		// A single list is reused for all three arrays: it is copied with toArray() and then
		// cleared before the next set is added.
		List<Object> items = new LinkedList<Object>() ;

		// create default shapes lists
		items.add(new VertexDefault(Vertex2DShape.Shape.rect.toString(), GUIResources.getText("label", "Rectangle")));
		items.add(new VertexDefault(Vertex2DShape.Shape.oval.toString(), GUIResources.getText("label", "Oval")));
		items.add(new VertexDefault(Vertex2DShape.Shape.wire.toString(), GUIResources.getText("label", "Wire")));
		items.add(new VertexDefault(Vertex2DShape.Shape.cloud.toString(), GUIResources.getText("label", "Cloud")));
		items.add(new VertexDefault(Vertex2DShape.Shape.text.toString(), GUIResources.getText("label", "Text")));
		items.add(new VertexDefault(Vertex2DShape.Shape.icon.toString(), GUIResources.getText("label", "Icon...")));

		SHAPES = items.toArray() ;
		items.clear() ;

		// create default color list
		items.add(new VertexDefault("black", Vertex2DColorAction.NONE)) ;
		items.add(GenericComboBoxModel.SEPARATOR) ;

		int len = Vertex2DColorAction.COLORS.length ;
		// Walks the COLORS array and indexes COMMANDS in parallel, so COMMANDS must be at least as
		// long as COLORS.
		for (int i = 0 ; i < len ; ++i) {
			items.add(new VertexDefault(Vertex2DColorAction.COMMANDS[i], Vertex2DColorAction.COLORS[i])) ;
		}

		COLORS = items.toArray() ;
		items.clear() ;

		// create default position list
		len = Vertex2DTextPositionAction.POSITIONS.length ;
		// Same parallel-array pairing as for colors: the command string is stored in the
		// preferences and the position text is shown.
		for (int i = 0 ; i < len ; ++i) {
			items.add(new VertexDefault(Vertex2DTextPositionAction.COMMANDS[i], Vertex2DTextPositionAction.POSITIONS[i])) ;
		}

		POSITIONS = items.toArray() ;
	}


	// --------------------------------------------------------------------------- private variables

	// gui components
	private final JLabel       shapeLabel      ;
	private final JComboBox    shapeChoice     ;

	private final JLabel       colorLabel      ;
	private final JComboBox    colorChoice     ;

	private final JLabel       fontLabel       ;
	private final JComboBox    fontChoice      ;

	private final JLabel       sizeLabel       ;
	private final JComboBox    sizeChoice      ;

	private final JLabel       styleLabel      ;
	private final JCheckBox    bold            ;
	private final JCheckBox    italic          ;

	private final JLabel       positionLabel   ;
	private final JComboBox    positionChoice  ;

	private final JLabel       labelLabel      ;
	private final JButton      editButton      ;

	private final JLabel       unnumberedLabelLabel ;
	private final JButton      editUnnumberedButton ;

	// variables
	private final Type type ;

	private final String pref_key ;
	private final String pane_key ;

	/**
	 * Map returned by the server on the last OK response; it acts as the baseline that createXML()
	 * compares against, and it stays null until one arrives.
	 */
	private Map<String,Object> prefs ;

	/**
	 * Shape item from the model that the combo should fall back to when the icon dialog ends
	 * without a usable icon; init() and non-icon choices in actionPerformed set it.
	 */
	private Object defaultShape ;
	/**
	 * Name of the chosen icon, written after "icon," in the shape preference; it comes from either
	 * the stored value or the icon dialog.
	 */
	private Object iconID ;

	private String label ;
	private String unnumberedLabel ;

	/**
	 * Icon and icon set last picked in the dialog, passed back to the dialog the next time so it
	 * opens on the same choice.
	 */
	private Icon   selectedIcon ;
	private String selectedIconSet ;


	// --------------------------------------------------------------------------- public constructors

	public VertexDefaultsPane(final IMConnection connection, final Type type, final String key) {
		super(connection) ;

		this.pane_key = key ;
		this.type = type ;
		// Wildcard key used both to fetch all defaults for this type and as the single key in the
		// map from getChanges(); for NETWORK it becomes "pref.network.default.*".
		pref_key = "pref." + type.getType() + ".default.*" ;

		// create spacing lengths
		final Dimension leftPadding  = new Dimension(4, 0) ;
		final Dimension rightPadding = new Dimension(8, 0) ;

		// create descriptive text label
		final String labelText ;
		if (type == Type.DEVICE){
			labelText = GUIResources.getText("label", "New Devices on a map will have the appearance specified below.") ;
		} else {
			labelText = GUIResources.getText("label", "New Networks on a map will have the appearance specified below.") ;
		}
		final JLabel topLabel = new JLabel(labelText) ;

		// create gui components
		shapeLabel     = new JLabel(GUIResources.getText("label", "Shape:")) ;
		// Uses the custom shape model and combo so that picking "Icon..." while it is already
		// selected still reaches actionPerformed and reopens the icon dialog.
		shapeChoice    = new ShapeComboBox(new ShapeComboBoxModel(SHAPES)) ;

		colorLabel     = new JLabel(GUIResources.getText("label", "Color:")) ;
		colorChoice    = new GenericComboBox<Object>(new GenericComboBoxModel(COLORS)) ;

		fontLabel      = new JLabel(GUIResources.getText("label", "Label Font:")) ;
		fontChoice     = new GenericComboBox<Object>(new GenericMutableComboBoxModel(Vertex2DTextFontAction.FAMILIES)) ;

		sizeLabel      = new JLabel(GUIResources.getText("label", "Label Size:")) ;
		sizeChoice     = new GenericComboBox<Object>(Vertex2DTextSizeAction.SIZES) ;

		styleLabel     = new JLabel(GUIResources.getText("label", "Label Style:")) ;
		bold           = new JCheckBox(GUIResources.getText("button", "Bold"));
		italic         = new JCheckBox(GUIResources.getText("button", "Italic"));

		positionLabel  = new JLabel(GUIResources.getText("label", "Position:")) ;
		positionChoice = new GenericComboBox<Object>(POSITIONS) ;

		labelLabel     = new JLabel(GUIResources.getText("label", "Numbered Networks:")) ;
		editButton     = new JButton(GUIResources.getText("button", "Edit Default Label..."));

		unnumberedLabelLabel = new JLabel(GUIResources.getText("label", "Unnumbered Networks:")) ;
		// Both label buttons show the same text; the row labels to their left tell them apart.
		editUnnumberedButton = new JButton(editButton.getText());

		// create tabular layout
		TabularLayout tbLayout = new TabularLayout(this, 4, 5) ;
		int rowIndex = 0 ;
		int maxCol = 5;

		tbLayout.setTopMargin (20);
		tbLayout.setLeftMargin(10);

		// The description spans all five columns; each addSpaceRow also uses up a row, which is
		// why rowIndex is advanced after it too.
		tbLayout.addComponent(rowIndex, topLabel, maxCol);
		rowIndex++;
		tbLayout.addSpaceRow(12);
		rowIndex++;

		// add gui components to tabular layout
		JLabel labelInvisible = new JLabel ("");

		// shape row
		tbLayout.addComponent(rowIndex, shapeLabel);
		tbLayout.addComponent(rowIndex, shapeChoice);
		tbLayout.addComponent(rowIndex, colorLabel);
		tbLayout.addComponent(rowIndex, colorChoice);
		// An empty label occupies the remaining column of the shape row.
		tbLayout.addComponent(rowIndex, labelInvisible);

		(( GenericComboBox<Object>)colorChoice).setUseSeparator(true);
		rowIndex++;

		// font row
		tbLayout.addComponent(rowIndex, fontLabel);
		tbLayout.addComponent(rowIndex, fontChoice, 2);
		(( GenericComboBox<Object> )fontChoice).setUseSeparator(true);
		rowIndex++;

		// label style row
		tbLayout.addComponent(rowIndex, styleLabel);
		tbLayout.addComponent(rowIndex, bold);
		tbLayout.addComponent(rowIndex, italic);
		rowIndex++;

		// label size row
		tbLayout.addComponent(rowIndex, sizeLabel);
		tbLayout.addComponent(rowIndex, sizeChoice);
		rowIndex++;

		// label position row
		tbLayout.addComponent(rowIndex, positionLabel);
		tbLayout.addComponent(rowIndex, positionChoice);
		rowIndex++;

		// numbered label row
		tbLayout.addComponent(rowIndex, labelLabel);
		tbLayout.addComponent(rowIndex, editButton, 2);
		rowIndex++;

		// unnumbered label row
		tbLayout.addComponent(rowIndex, unnumberedLabelLabel);
		tbLayout.addComponent(rowIndex, editUnnumberedButton, 2);

		// Columns 0 and 2 hold the row labels ("Shape:", "Color:"), so they are sized to their
		// text and right-aligned against their controls.
		tbLayout.setColumnWidthFitText(0, 10) ;
		tbLayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT) ;

		tbLayout.setColumnTextHoriAlign(1, SwingConstants.LEFT) ;

		tbLayout.setColumnWidthFitText(2, 10) ;
		tbLayout.setColumnTextHoriAlign(2, SwingConstants.RIGHT) ;

		// add event listeners
		editButton.addActionListener(this) ;
		editUnnumberedButton.addActionListener(this) ;

		// Only the shape combo and the two edit buttons send events here; actionPerformed treats
		// any source other than the shape combo as one of the buttons.
		shapeChoice.addActionListener(this) ;

		// add tool tips
		shapeChoice.setToolTipText(GUIResources.getText("tooltip", "Choose default shape"));
		colorChoice.setToolTipText(GUIResources.getText("tooltip", "Choose default color"));
		bold.setToolTipText(GUIResources.getText("tooltip", "Use Bold style font"));
		italic.setToolTipText(GUIResources.getText("tooltip", "Use Italic style font"));
		fontChoice.setToolTipText(GUIResources.getText("tooltip", "Choose default font"));
		sizeChoice.setToolTipText(GUIResources.getText("tooltip", "Choose default font size"));
		positionChoice.setToolTipText(GUIResources.getText("tooltip", "Choose text position"));

		final String tooltip = GUIResources.getText("tooltip", "Set default label text");
		editButton.setToolTipText(tooltip);
		editUnnumberedButton.setToolTipText(tooltip);

		// set gui properties
		setEnabled(false) ;

		// force all components to be same height
		GuiUtils.unifyComponentHeights(this) ;
	}


	// --------------------------------------------------------------------------- public class methods

	public String getName() {
		// Returns the key supplied by the caller; error messages also put it into their "{0}"
		// placeholder.
		return pane_key ;
	}

	/**
	 * Returns null when createXML() has nothing to report; otherwise a one-entry map from the
	 * wildcard pref key to the XML list of changed values.
	 */
	public Map<String,Object> getChanges(boolean apply) {
		// create xml
		final String xml = createXML() ;

		// create hash map
		final Map<String,Object> changes ;
		if (xml != null && xml.trim().length() > 0) {
			changes = new HashMap<String,Object>(1, 1.0f) ;
			changes.put(pref_key, xml) ;
		} else {
			changes = null ;
		}

		return changes ;
	}

	/**
	 * The request is only sent until a response has been handled, since handleKaliResponseInEDT
	 * sets initialized whatever the outcome. The wait cursor stays on until that response arrives.
	 */
	public void refresh() {

		if (!initialized) {
			// set wait cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) ;

			// refresh preferences
			connection.getProperty(pref_key, this, false) ;
		}

	}


	// --------------------------------------------------------------------------- public instance methods

	public void actionPerformed(ActionEvent evt) {

		// A shape choice of "Icon..." opens the icon editor instead of being recorded; any other
		// shape is recorded in defaultShape straight away.
		if (evt.getSource() == shapeChoice) {
			// get selected item
			final VertexDefault shape = (VertexDefault)shapeChoice.getSelectedItem();

			if (Vertex2DShape.Shape.safeValueOf(shape.value) == Vertex2DShape.Shape.icon) {
				// create icon editor
				final Window win = SwingUtilities.windowForComponent(this) ;

				// Parent the editor on the enclosing dialog when there is one, otherwise on the
				// owning frame, so it stays on top of the preferences window.
				final EditIconDialog iconEditor ;

				if (win instanceof Dialog)
					iconEditor = new EditIconDialog((Dialog)win);
				else
					iconEditor = new EditIconDialog(JOptionPane.getFrameForComponent(this)) ;

				// hide shape list popup
				shapeChoice.hidePopup();

				// position relative to the enclosing window
				WindowPositioner.setLocationRelativeTo(win, iconEditor) ;

				// edit icon using current set
				iconEditor.editIcon(connection, null, selectedIconSet, selectedIcon, false, this);
			} else {
				defaultShape = shape ;
			}

		} else {
			// create label editor
			final Window win = SwingUtilities.windowForComponent(this) ;

			// getInstance may return null, in which case the click does nothing.
			final EditLabelDialog labelEditor ;
			if (win instanceof Dialog)
				labelEditor = EditLabelDialog.getInstance(win) ;
			else
				labelEditor = EditLabelDialog.getInstance(JOptionPane.getFrameForComponent(this)) ;

			if (labelEditor != null) {
				// customize label editor
				labelEditor.setShowLabelVisibility(false) ;

				// show label editor
				WindowPositioner.setLocationRelativeTo(win, labelEditor) ;

				// The same editor serves both buttons; the event source chooses which label is
				// edited and later which field receives the result.
				String lbl ;
				if (evt.getSource() == editUnnumberedButton)
					lbl = unnumberedLabel ;
				else
					lbl = label ;

				EditLabelPane.LabelType labelType;
				// Maps the pane's Type onto the label editor's type so the editor offers the
				// matching label choices; any type other than DEVICE is treated as a network.
				switch (type) {
					case DEVICE:
						labelType = EditLabelPane.LabelType.DEVICE;
						break;
					default:
						labelType = EditLabelPane.LabelType.NETWORK;
						break;
				}

				lbl = labelEditor.editLabel(labelType, lbl, connection);

				// A null result leaves the stored label unchanged.
				if (lbl != null) {
					if (evt.getSource() == editUnnumberedButton)
						unnumberedLabel = lbl ;
					else
						label = lbl ;
				}
			}
		}
	}

	// IconSelectionListener interface
	public void iconSelected(Icon newIcon, String iconsetID) {
		// Only a GenericIcon carries a name that can be stored as the icon ID. Any other result,
		// null included, puts the combo back to defaultShape unless that item is itself the icon
		// shape, so a dismissed dialog does not leave "Icon..." selected without an icon.
		if (newIcon instanceof GenericIcon) {
			selectedIcon = newIcon ;
			selectedIconSet = iconsetID ;
			iconID = ((GenericIcon)newIcon).getName();
		} else if (defaultShape == null || Vertex2DShape.Shape.safeValueOf(((VertexDefault)defaultShape).value) != Vertex2DShape.Shape.icon) {
			shapeChoice.setSelectedItem(defaultShape);
		}
	}

	// KaliEventListener interface

	public void handleKaliResponse(KaliResponse evt) {

		// Responses may arrive on a connection thread; Swing state is only touched on the event
		// thread, so off-thread calls are posted to the queue via ResponseHandler, which calls
		// this method again from there.
		if (EventQueue.isDispatchThread()) {
			handleKaliResponseInEDT(evt);
		} else {
			EventQueue.invokeLater(new ResponseHandler(this, evt)) ;
		}

	}

	public void handleKaliUpdate(KaliUpdate evt) {
		// VertexDefaultsPane does not process updates from the server
	}


	// --------------------------------------------------------------------------- public instance methods

	/**
	 * Overridden to update the subcomponents only when the enabled
	 * state actually changes.
	 */
	public void setEnabled(boolean b) {

		// Compare the state before and after the super call so that checkEnabled() only runs when
		// the value really flips, not on every call.
		boolean enabled = isEnabled() ;
		super.setEnabled(b) ;

		if (enabled != isEnabled()) {
			// change enabled state of all
			// subcomponents of this pane
			checkEnabled() ;
		}
	}


	// --------------------------------------------------------------------------- protected instance methods

	protected void handleKaliResponseInEDT(KaliResponse evt) {
		// reset wait cursor
		setCursor(null) ;
		// Set before checking the result, so a failed request is not retried by later refresh()
		// calls.
		initialized = true ;

		// process event
		final int responseCode = evt.getResponseCode() ;
		final boolean okResponse = (responseCode == KaliResponse.OK) ;

		if (!okResponse) {
			switch (responseCode) {
				// server preferences not implemented by this server
				case KaliResponse.UNDEFINED : {
					String status = GUIResources.getText("errors", "Unable to get {0} settings for this InterMapper server.") ;
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
							MessageFormat.format(status, getName()),
							GUIResources.getText("errors", "Server Preferences are not implemented in this version of the InterMapper server."),
							GUIResources.getText("errors", "Unimplemented Feature"),
							JOptionPane.ERROR_MESSAGE) ;
					break ;
				}

				// Both cases show the server's own message text, cast from the response value, as
				// the detail line.
				case KaliResponse.UNAUTHORIZED :
				case KaliResponse.BAD_PARAMETER :
					String status = GUIResources.getText("errors", "Unable to get {0} settings.") ;
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
							MessageFormat.format(status, getName()),
							(String)evt.getValue(),
							GUIResources.getText("errors", "Invalid Preferences"),
							JOptionPane.ERROR_MESSAGE) ;
					break ;

				default :
					KaliDebug.handleError(evt);
			}
		} else {
			// initialize sub components
			final Object value = evt.getValue();
			// A reply value that is not a Map leaves prefs and the controls as they were; an empty
			// map is stored but no controls are changed.
			if( value instanceof Map ) {
				final Map<String, Object> tmpMap = (Map)value;
				prefs = tmpMap;
				if (!prefs.isEmpty()) {
					init(prefs ) ;
				}
			}
		}
		// Enables the controls only after a successful reply; any error leaves the pane disabled.
		setEnabled(okResponse) ;
	}

	protected void checkEnabled() {
		final boolean enabled = isEnabled() ;

		shapeLabel.setEnabled(enabled) ;
		shapeChoice.setEnabled(enabled) ;

		colorLabel.setEnabled(enabled) ;
		colorChoice.setEnabled(enabled) ;

		fontLabel.setEnabled(enabled) ;
		fontChoice.setEnabled(enabled) ;

		sizeLabel.setEnabled(enabled) ;
		sizeChoice.setEnabled(enabled) ;

		bold.setEnabled(enabled) ;
		italic.setEnabled(enabled) ;

		positionLabel.setEnabled(enabled) ;
		positionChoice.setEnabled(enabled) ;

		editButton.setEnabled(enabled) ;

		// unnumbered label is only shown when the server provides one
		final boolean hasUnnumberedLabel = (unnumberedLabel != null) ;

		// The numbered-label row label is only needed to tell the two label buttons apart, so it
		// is hidden together with the unnumbered row; the first edit button then stands alone.
		labelLabel.setVisible(hasUnnumberedLabel) ;

		unnumberedLabelLabel.setVisible(hasUnnumberedLabel) ;
		editUnnumberedButton.setVisible(hasUnnumberedLabel) ;
		editUnnumberedButton.setEnabled(hasUnnumberedLabel) ;

		if (hasUnnumberedLabel) {
			unnumberedLabelLabel.getPreferredSize() ;
		} else {
			styleLabel.getPreferredSize() ;
		}
	}

	/**
	 * Keys are rebuilt from one StringBuilder by appending a suffix and resetting the length, e.g.
	 * "pref.device.default." + "shape". Each control is only changed when its key is present.
	 */
	protected void init(final Map<String,Object> prefMap) {
		// make sure we have valid values
		if (prefMap == null || prefMap.isEmpty()) return;


		final StringBuilder prefix = new StringBuilder(30) ;
		prefix.append("pref.").append(type.getType()).append(".default.") ;
		final int prefixLen = prefix.length() ;

		Object value ;
		Object item ;

		// initialize shape preference
		value = prefMap.get(prefix.append("shape").toString()) ;
		prefix.setLength(prefixLen) ;

		if (value != null) {
			// split "icon,<name>" into the shape and the icon name
			String strValue = value.toString() ;
			// A stored icon shape has the form "icon,<name>", e.g. "icon,abc" gives iconID "abc"
			// and shape "icon". Without a comma after position 0, iconID is left as it was.
			if (strValue.startsWith(Vertex2DShape.Shape.icon.toString())) {
				int index = strValue.indexOf(',', 0) ;
				if (index > 0) {
					iconID = strValue.substring(index+1);
					strValue = Vertex2DShape.Shape.icon.toString() ;
				}
			}
			// A probe with a null label is enough, because VertexDefault equality only compares
			// the value; the match found in the model is what gets selected and stored.
			value = new VertexDefault(strValue, null) ;

			// select shape in combo box
			final ComboBoxModel model = shapeChoice.getModel() ;
			final int numItems = model.getSize() ;
			// Cleared first so that a stored shape missing from the list leaves no stale fallback.
			defaultShape = null ;

			for (int i = 0 ; i < numItems ; ++i) {
				item = model.getElementAt(i) ;

				if (value.equals(item)) {
					// The listener is removed while selecting so that loading an icon shape does
					// not open the icon dialog.
					shapeChoice.removeActionListener(this) ;
					model.setSelectedItem(item) ;
					shapeChoice.addActionListener(this) ;

					defaultShape = item ;
					break ;
				}
			}
		}

		// initialize color preference
		value = prefMap.get(prefix.append("color").toString()) ;
		prefix.setLength(prefixLen) ;

		if (value != null) {
			String strValue = value.toString() ;
			if (strValue.equalsIgnoreCase("none"))
				strValue = "black" ;

			value = new VertexDefault(strValue, null) ;

			// select color in combo box
			final ComboBoxModel model = colorChoice.getModel() ;
			final int numItems = model.getSize() ;

			for (int i = 0 ; i < numItems ; ++i) {
				item = model.getElementAt(i) ;

				if (value.equals(item)) {
					model.setSelectedItem(item) ;
					break ;
				}
			}
		}

		// initialize label
		value = prefMap.get(prefix.append("label").toString()) ;
		// The label text sits directly under "label"; the rest of the label settings use "label."
		// as their prefix, e.g. "pref.network.default.label.font".
		label = (String) value ;

		// the remaining settings are stored under the "label." prefix
		prefix.append('.') ;
		final int labelLen = prefix.length() ;

		value = prefMap.get(prefix.append("unnumbered").toString()) ;
		prefix.setLength(labelLen) ;
		// A missing key leaves this null, which makes checkEnabled() hide the unnumbered-label
		// row.
		unnumberedLabel = (String) value ;


		// initialize font preference
		value = prefMap.get(prefix.append("font").toString()) ;
		prefix.setLength(labelLen) ;

		if (value != null) {
			fontChoice.setSelectedItem(value) ;

			// When the stored font is not in the list the selection does not take, so a
			// "<current>" placeholder and a separator are inserted at the top and selected. The
			// identity check on item 0 keeps this from happening twice, and createXML() never
			// writes the placeholder back.
			if (!value.equals(fontChoice.getSelectedItem())) {
				if (fontChoice.getItemAt(0) != DEFAULT_FONT && fontChoice.getModel() instanceof MutableComboBoxModel) {
					// add a placeholder for the unlisted font to the beginning of the list
					MutableComboBoxModel mutableModel = (MutableComboBoxModel)fontChoice.getModel() ;
					mutableModel.insertElementAt(GenericComboBoxModel.SEPARATOR, 0) ;
					mutableModel.insertElementAt(DEFAULT_FONT, 0) ;
					fontChoice.setSelectedItem(DEFAULT_FONT) ;
				}
			}
		}

		// initialize point size preference
		value = prefMap.get(prefix.append("size").toString()) ;
		prefix.setLength(labelLen) ;

		if (value != null) {
			sizeChoice.setSelectedItem(value) ;
		}

		// initialize position preference
		value = prefMap.get(prefix.append("position").toString()) ;
		prefix.setLength(labelLen) ;

		if (value != null) {
			String strValue = value.toString() ;
			value = new VertexDefault(strValue, null) ;

			// select position in combo box
			final ComboBoxModel model = positionChoice.getModel() ;
			final int numItems = model.getSize() ;

			for (int i = 0 ; i < numItems ; ++i) {
				item = model.getElementAt(i) ;

				if (value.equals(item)) {
					model.setSelectedItem(item) ;
					break ;
				}
			}
		}

		// initialize style preference
		value = prefMap.get(prefix.append("style").toString()) ;

		if (value != null) {
			// Interning the string makes the == comparisons with the literals below valid;
			// "bolditalic" sets both boxes, and any other value, such as "plain", clears both.
			final String strValue = value.toString().intern() ;
			bold.setSelected(strValue == "bold" || strValue == "bolditalic") ;
			italic.setSelected(strValue == "italic" || strValue == "bolditalic") ;
		}
	}

	/**
	 * Builds "<preflist>" with one "<pref key='...'>value</pref>" per setting that differs from
	 * the prefs baseline or has no stored value, and returns null when prefs is missing or empty
	 * or nothing changed.
	 */
	protected String createXML() {
		final String xmlStr ;

		// make sure we have some preferences
		if (prefs == null || prefs.isEmpty()) return null;

		// create xml string builder
		final StringBuilder xml = new StringBuilder(608) ;
		xml.append("<preflist>") ;

		Object key ;

		// create prefix to reuse
		final StringBuilder prefix = new StringBuilder(30) ;
		prefix.append("pref.").append(type.getType()).append(".default.") ;
		final int prefixLen = prefix.length() ;

		Object value ;
		Object item ;

		// save only new or changed settings:
		// - value has changed
		// - previous value did not exist

		// save default shape preference
		key = prefix.append("shape").toString() ;
		prefix.setLength(prefixLen) ;

		item = shapeChoice.getSelectedItem() ;
		// A stored icon shape carries ",<name>", so it is compared together with the chosen icon
		// name. Other shapes are compared by prefix.
		if (item != null) {
			value = ((VertexDefault)item).value ;

			// check for changed value
			value = prefs.get(key);
			final String defValue = (value == null) ? "" : value.toString() ;
			// With an icon chosen, the full "icon,<id>" is compared. Any other choice matches when
			// the stored value starts with it, so stored "icon,abc" with "Icon..." selected and no
			// icon ID counts as unchanged.
			if ((iconID != null && Vertex2DShape.Shape.icon.toString().equals(((VertexDefault)item).value))
					? !defValue.equals(((VertexDefault)item).value + ',' + iconID)
					: !defValue.startsWith(((VertexDefault)item).value)) {
				xml.append("<pref key='").append(key).append("'>") ;
				value = CUtils.escapeXML(((VertexDefault)item).value) ;
				// Picking "Icon..." without an icon ever being chosen stores "rect" in place of a
				// bare "icon".
				if (value.equals(Vertex2DShape.Shape.icon.toString())) {
					if (iconID != null) {
						xml.append(value).append(',').append(CUtils.escapeXML(iconID.toString())) ;
					} else {
						// no icon chosen, fall back to a rectangle
						xml.append(Vertex2DShape.Shape.rect.toString()) ;
					}
				} else {
					xml.append(value) ;
				}
				xml.append("</pref>") ;
			}
		}

		// save default color preference
		key = prefix.append("color").toString() ;
		prefix.setLength(prefixLen) ;

		item = colorChoice.getSelectedItem() ;
		// The separator is a selectable list entry but has no VertexDefault value, so it is never
		// saved.
		if (item != null && item != GenericComboBoxModel.SEPARATOR) {
			value = ((VertexDefault)item).value ;

			// check for changed value
			value = prefs.get(key) ;
			String defValue = (value == null) ? "" : value.toString() ;
			// Matches init(): a stored "none" is the same as the "black" entry, so it is not
			// written again unless another color is chosen.
			if (defValue.equalsIgnoreCase("none"))	// map 'none' color values to 'black'
				defValue = "black" ;

			if (!defValue.equals(((VertexDefault)item).value)) {
				xml.append("<pref key='").append(key).append("'>")
						.append(CUtils.escapeXML(((VertexDefault)item).value)).append("</pref>") ;
			}
		}

		// save label text
		key = prefix.append("label").toString() ;

		value = prefs.get(key) ;

		// check for changed value
		if (label != null && !label.equals(value)) {
				xml.append("<pref key='").append(key).append("'>")
						.append(CUtils.escapeXML(label)).append("</pref>") ;
		}

		// save unnumbered label text; the remaining settings are stored under the "label." prefix
		prefix.append('.') ;
		final int labelLen = prefix.length() ;

		key = prefix.append("unnumbered").toString() ;
		prefix.setLength(labelLen) ;

		value = prefs.get(key) ;

		// check for changed value
		if (unnumberedLabel != null && !unnumberedLabel.equals(value)) {
					xml.append("<pref key='").append(key).append("'>")
							.append(CUtils.escapeXML(unnumberedLabel)).append("</pref>") ;
		}


		// save default font preference
		key = prefix.append("font").toString() ;
		prefix.setLength(labelLen) ;

		value = fontChoice.getSelectedItem() ;
		item = prefs.get(key) ;

		// check for changed value
		if (value != DEFAULT_FONT && value != null && !value.equals(item)) {
				xml.append("<pref key='").append(key).append("'>").append(CUtils.escapeXML(value.toString())).append("</pref>") ;
		}

		// save default size preference
		key = prefix.append("size").toString() ;
		prefix.setLength(labelLen) ;

		value = sizeChoice.getSelectedItem() ;
		item = prefs.get(key) ;

		// check for changed value
		if (value != null && !value.equals(item)) {
				xml.append("<pref key='").append(key).append("'>").append(CUtils.escapeXML(value.toString())).append("</pref>") ;
		}

		// save default label position preference
		key = prefix.append("position").toString() ;
		prefix.setLength(labelLen) ;

		item = positionChoice.getSelectedItem() ;
		if (item != null) {
			value = ((VertexDefault)item).value ;

			// check for changed value
			item = prefs.get(key) ;
			final String defValue = (item == null) ? "" : item.toString() ;

			// Compares the stored string with the selected command; a missing stored value becomes
			// "" and so always counts as changed.
			if (!defValue.equals(value)) {
					xml.append("<pref key='").append(key).append("'>").append(CUtils.escapeXML(value.toString())).append("</pref>") ;
			}
		}

		// save default style preference
		key = prefix.append("style").toString() ;
		final String defValue ;
		value = prefs.get(key) ;

		if (value == null) defValue = "" ;
		else defValue = value.toString() ;

		// Rebuilds the style word from the two boxes; with no stored style the baseline is "", so
		// even "plain" gets written.
		if (bold.isSelected()) {
			if (italic.isSelected()) {
				value = "bolditalic" ;
			} else {
				value = "bold" ;
			}
		} else if (italic.isSelected()) {
			value = "italic" ;
		} else {
			value = "plain" ;
		}

		// check for changed value
		if (!value.equals(defValue)) {
				xml.append("<pref key='").append(key).append("'>").append(CUtils.escapeXML(value.toString())).append("</pref>") ;
		}

		// return results
		if (xml.length() > 10) {
			xml.append("</preflist>") ;

			xmlStr = new String(xml) ;

		} else {
			xmlStr = null ;
		}

		return xmlStr ;
	}


	// --------------------------------------------------------------------------- private inner classes

	private static class VertexDefault {
		public final String value ;
		public final String label ;

		public VertexDefault(String value, String label) {
			this.value = value ;
			this.label = label ;
		}


		public int hashCode() {
			return value.hashCode() ;
		}

		public boolean equals(Object o) {
			// The exact-class check means separators and other objects never equal an entry, even
			// when their text matches.
			return (o != null && o.getClass() == VertexDefault.class && value.equals(((VertexDefault)o).value)) ;
		}

		public String toString() {
			return label ;
		}
	}

	private static class ShapeComboBoxModel extends DefaultComboBoxModel {

		ShapeComboBoxModel(Object[] values) {
			super(values) ;
		}

		/**
		 * Selecting the same icon item again would normally send no change event; the extra event
		 * for the icon shape lets the combo treat the repeat choice as new.
		 */
		public void setSelectedItem(Object anObject) {
			Object oldSelection = getSelectedItem() ;
			super.setSelectedItem(anObject) ;
			Object newSelection = getSelectedItem() ;

			if (oldSelection != null && oldSelection.equals(newSelection)
					&& Vertex2DShape.Shape.safeValueOf(((VertexDefault)oldSelection).value) == Vertex2DShape.Shape.icon) {
				fireContentsChanged(this, -1, -1);
			}
		}
	}

	private static class ShapeComboBox extends GenericComboBox {

		ShapeComboBox(ComboBoxModel model) {
			super(model) ;
		}

		/**
		 * Beyond the standard handling, it calls selectedItemChanged() whenever the icon shape is
		 * the selection, even if it has not changed, so listeners hear of a repeat choice and the
		 * icon dialog can be reopened.
		 */
		public void contentsChanged(ListDataEvent e) {

			// based on JComboBox.contentsChanged(), but also reports a change
			// when the icon shape is selected again

			ComboBoxModel mod = getModel() ;
			Object newSelectedItem = mod.getSelectedItem() ;

			if (selectedItemReminder == null) {
				if (newSelectedItem != null)
					selectedItemChanged() ;

			} else {
				if (!selectedItemReminder.equals(newSelectedItem) || Vertex2DShape.Shape.safeValueOf(((VertexDefault)newSelectedItem).value) == Vertex2DShape.Shape.icon) {
					selectedItemChanged() ;
				}
			}

			// For a non-editable combo, a selection that is not in the list is replaced by the
			// first item, or by null when the list is empty.
			if (!isEditable() && newSelectedItem != null) {
				boolean shouldResetSelectedItem = true;
				Object selectedItem = mod.getSelectedItem() ;

				int c = mod.getSize() ;
				for(int i=0; i<c; i++) {
					Object o = mod.getElementAt(i) ;
					if ( o.equals(selectedItem) ) {
						shouldResetSelectedItem = false;
						break;
					}
				}
				if (shouldResetSelectedItem) {
					if (mod.getSize() > 0) {
						setSelectedIndex(0) ;
					} else {
						setSelectedItem(null) ;
					}
				}
			}
		}
	}

	/**
	 * Runnable that carries a server response onto the event queue; run() calls back into
	 * handleKaliResponse, which is then on the event thread and handles the response directly.
	 */
	private static class ResponseHandler implements Runnable {

		private final KaliEventListener listener ;
		private final KaliResponse response ;


		ResponseHandler(KaliEventListener eventListener, KaliResponse kaliResponse) {
			listener = eventListener ;
			response = kaliResponse ;
		}


		public void run() {

			listener.handleKaliResponse(response) ;
		}

	}
}

/*
 * Shows a probe's read-only description above a scrolling column of labelled editors, one per
 * visible probe parameter, inside a vertical split pane. setProbe, reached through init or
 * setSelectedProbe, clears the pane, builds each row with createParameterComponent and records
 * every editor in parameterList, which getParameters and getParameterXML later read back.
 * Parameters whose choices come from the server get an OptionComboBoxModel that an
 * OptionListResolver fills asynchronously, sometimes after a RequiredParamsDialog has asked for
 * resolution inputs. A static map keyed by probe name or ID can hide fields, prefill choice lists
 * or attach a DYNAMIC_LIST_UPDATER before any pane is built. readySemaphore counts pending
 * ProbeSelector runs so that resolvers hold back requests until the pane is ready to display.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.CommunityField;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.NonOpaqueViewport;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.intermapper.xml.OptionListParser;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Runnable so that setProbe can post this pane to the event queue and run resetToPreferredSizes
 * once the description UI has finished updating; HyperlinkListener so links in the description
 * change the cursor or are forwarded to URLHandler.
 */
public class ProbePane extends JSplitPane implements HyperlinkListener, Runnable {

	/**
	 * Incremented in each ProbeSelector constructor and decremented when its run finishes, so
	 * isReadyToDisplay stays false while any probe selection is still queued.
	 */
	private final NonBlockingSemaphore readySemaphore = new NonBlockingSemaphore();
	private final JTextPane description;
	private final Container paramPane;
	private final Container paramsContainer;
	private final Component descScrollPane;
	/**
	 * Holds the editors in the order their rows were added; getParameters and resetParameters walk
	 * it.
	 */
	private final List<Parameter> parameterList = new LinkedList<Parameter>();
	/**
	 * In multiple-edit mode holds one ParameterLabel per entry of parameterList, in the same
	 * order, so getParameters can walk both lists in step; otherwise it stays empty.
	 */
	private final List<Component> labelList = new LinkedList<Component>();

	private Probe probe;
	/**
	 * Pending values from setParameters, used once as initial values by showProbeParameters and
	 * then cleared; getParameters also stores its latest result here, so values read just before a
	 * probe change carry into the next build.
	 */
	private java.util.Map<Object, Object> parameters;
	private IMConnection connection;

	/**
	 * Set by init(List) and handed to each OptionListResolver as the address list for option list
	 * requests.
	 */
	private List<String> addressList;

	/**
	 * When true, each row's label is wrapped in a ParameterLabel checkbox and getParameters
	 * returns only ticked parameters.
	 */
	private boolean multipleEdit;

	/**
	 * Divider size restored when both halves are showing; setUI re-reads it because a new look and
	 * feel may use a different size.
	 */
	private int defaultDividerSize = UIManager.getInt("SplitPane.dividerSize");
	// Special parameter values: show a dynamic list, or hide the field
	public static final String DYNAMIC_LIST = "#dynamiclist#";
	/**
	 * HIDE_FILED is matched ignoring case, DYNAMIC_LIST exactly, both in createParameterComponent.
	 */
	public static final String HIDE_FILED = "#hide#";

	/**
	 * Created lazily and shared by every pane; the outer key is a probe name or probe ID, the
	 * inner map goes from parameter ID (or ID plus "[]") to a value. Access is not synchronized,
	 * so calls are expected from a single thread.
	 */
	private static java.util.Map<String,java.util.Map<String, Object>> gProbeParamMaps = null;
	/*
	 *  Registers a parameter value for a probe, keyed by probe name or id.
	 */
	public static void putGlobalParameter(String probeNameOrID, String paramName, Object paramValue) {
		// A null or empty probe key is ignored; a second call with the same probe and parameter
		// replaces the earlier value.
		if (probeNameOrID != null && !probeNameOrID.isEmpty()) {
			if (gProbeParamMaps == null) {
				gProbeParamMaps = new HashMap<String, java.util.Map<String, Object>>();
			}
			// The existing inner map is updated in place so earlier parameters registered for the
			// same probe are kept.
			if (gProbeParamMaps.containsKey(probeNameOrID)) {
				java.util.Map<String, Object>vmap = gProbeParamMaps.get(probeNameOrID);
				vmap.put(paramName, paramValue);
			} else {
				java.util.Map<String, Object>params = new HashMap<String, Object>();;
				params.put(paramName, paramValue);
				gProbeParamMaps.put(probeNameOrID, params);
			}
		}

	}
	// Returns the global parameter map registered for the probe's name or id
	public static java.util.Map<String, Object> getGlobalParameters(Probe probe) {
		// Looks up by the probe's toString first, then by its ID, so when both keys are registered
		// the name wins; returns the stored map itself rather than a copy.
		if (probe == null)
			return null;
		if (gProbeParamMaps !=null && gProbeParamMaps.containsKey(probe.toString())) {
			return gProbeParamMaps.get(probe.toString());
		} else if (gProbeParamMaps !=null && gProbeParamMaps.containsKey(probe.getProbeID())) {
			return gProbeParamMaps.get(probe.getProbeID());
		}
		return null;

	}

	// Returns the global value for the probe's parameter, if one exists
	private static Object getDynamicParam(Probe probe, String paramName) {
		// Tries the exact parameter ID and then the ID with "[]" appended; for ID "zone", a value
		// registered only under "zone[]" is still found.
		java.util.Map<String, Object> params = getGlobalParameters(probe);
		if (params != null && params.size() > 0) {
			Object value = params.get(paramName);
			if (value == null)
				value = params.get(paramName + "[]");

			return value;
		}

		return null;

	}

	// Shared updater for AWS-EC2 instance names
	private static AWSEc2ListUpdator awsEc2Updator = null;

	public ProbePane(IMConnection conn) {
		super(JSplitPane.VERTICAL_SPLIT, true);

		connection = conn;
		// The updater is static and shared, so each new pane empties its cached instance list and
		// the next setListeningCombobBox call re-copies from the global list.
		if (awsEc2Updator != null) { 	// clear current EC2 instances list:
			awsEc2Updator.clearEc2Instances();
		}

		// DescriptionPane drops its UI on removeNotify and rebuilds it on addNotify; the editor
		// kit and font are set here once.
		description = new DescriptionPane();
		description.setEditorKit(IMEditorKit.defaultKit);
		description.setOpaque(true);
		description.setEditable(false);
		description.setFont(new Font("Monospaced", Font.PLAIN, description.getFont().getSize()));
		// A UIResource color would be replaced on the next look-and-feel update; copying it into a
		// plain Color keeps this background fixed.
		Color bg = UIManager.getColor("TextPane.background");
		if (bg instanceof javax.swing.plaf.UIResource)
			bg = new Color(bg.getRGB());
		description.setBackground(bg);
		description.addHyperlinkListener(this);
		// Each side of the margin is at least 2 pixels while larger look-and-feel margins are
		// kept; an old margin of (0,5,0,1) becomes (2,5,2,2).
		Insets margin = new Insets(2, 2, 2, 2);
		Insets oldMargin = description.getMargin();
		if (oldMargin != null) {
			margin.top = Math.max(2, oldMargin.top);
			margin.left = Math.max(2, oldMargin.left);
			margin.bottom = Math.max(2, oldMargin.bottom);
			margin.right = Math.max(2, oldMargin.right);
		}
		description.setMargin(margin);
		descScrollPane = new DescriptionScrollPane(description);
		setTopComponent(descScrollPane);
		// The divider stays hidden until setProbe finds both a description and parameter rows to
		// show.
		setDividerSize(0);

		// paramsContainer is not added yet; setProbe installs it as the bottom component only when
		// the probe yields at least one row.
		paramPane = new ParameterListPane();
		paramsContainer = new ParameterListScrollPane(paramPane);

		setOneTouchExpandable(false);
		setFocusable(false);
		setBorder(null);
		// A resize weight of 0 gives all extra height to the bottom (parameter) half.
		setResizeWeight(0.0);
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// Done in addNotify because the focus cycle root only exists once the pane is in a window;
		// the current policy is wrapped so the description is skipped and the first editor gets
		// initial focus.
		Container focusCycleRoot = description.getFocusCycleRootAncestor();
		if (focusCycleRoot != null)
			focusCycleRoot.setFocusTraversalPolicy(new ProbePaneFocusTraversalPolicy(focusCycleRoot.getFocusTraversalPolicy(), description, paramPane));
	}

	/**
	 * Posted by setProbe when the description first appears, so preferred sizes are read after the
	 * UI update has completed.
	 */
	public void run() {
		// This is being run in a new event to delay the initial preferred divider sizes.
		resetToPreferredSizes();
	}

	@Override
	public void setUI(SplitPaneUI newUI) {
		// Retrieve the default divider size in case it changes.
		super.setUI(newUI);
		// Read after super.setUI so the value comes from the newly installed UI.
		defaultDividerSize = getDividerSize();
	}

	@Override
	public void doLayout() {
		// Clamps the divider into the current minimum and maximum before laying out, then checks
		// the same starting location against the limits recomputed after layout, since child sizes
		// may have changed during super.doLayout.
		int location = getDividerLocation();
		int limit;
		if (location < (limit = getMinimumDividerLocation())) {
			setDividerLocation(limit);
		} else if (location > (limit = getMaximumDividerLocation())) {
			setDividerLocation(limit);
		}
		// Limits are queried again here because layout can move them.
		super.doLayout();

		// Re-set the divider location if it was getting overwritten by the setPreferredSize() code.
		if (location < (limit = getMinimumDividerLocation())) {
			setDividerLocation(limit);
		} else if (location > (limit = getMaximumDividerLocation())) {
			setDividerLocation(limit);
		}
	}

	/**
	 * Every integer location is clamped to the allowed range; with a minimum of 50 and a maximum
	 * of 300, a request for 400 becomes 300. JSplitPane's proportional setDividerLocation(double)
	 * also ends up here.
	 */
	public void setDividerLocation(int location) {
		int limit = getMinimumDividerLocation();
		if (location < limit) {
			location = limit;
		} else if (location > (limit = getMaximumDividerLocation())) {
			location = limit;
		}

		super.setDividerLocation(location);
	}

	public int getDefaultDividerSize() {
		return defaultDividerSize;
	}

	public void setMultipleEdits(boolean b) {
		multipleEdit = b;
	}

	public boolean isMultipleEdits() {
		return multipleEdit;
	}

	/**
	 * Rebuilds the pane for newProbe. Global values for the probe are first merged into values,
	 * creating the map when it is null and otherwise changing the caller's map in place. Under the
	 * tree lock it clears old rows, sets the description, builds one row per visible parameter and
	 * swaps the top and bottom components to match what is showing. models is shared with
	 * createParameterComponent and the resolvers, so widgets built for the same parameter reuse
	 * one Document, ButtonModel or ComboBoxModel.
	 */
	@SuppressWarnings("unchecked")
	private void setProbe(IMConnection conn, List<String> addresses, Probe newProbe, java.util.Map<Object, Object>values, java.util.Map<Object, Object>models) {
		// Merge the global parameters registered for the probe's name or id
		java.util.Map<String, Object>gParams = getGlobalParameters(newProbe);
		if (gParams != null) {
			if (values == null) {
				values = new HashMap<Object, Object>();
			}
			values.putAll(gParams);
		}
		boolean descriptionWasShowing, descriptionShowing;
		// Holding the tree lock keeps layout from seeing the pane half rebuilt while children are
		// removed and added.
		synchronized (getTreeLock()) {
			descriptionWasShowing = (getTopComponent() == descScrollPane);
			reset();
			String desc = (newProbe != null) ? newProbe.getDescription() : null;
			if (desc != null)
				desc = desc.trim();
			else
				desc = "";

			if (newProbe != null) {
				java.util.Map<Object, Object>pMap = newProbe.getParameters();
				// A probe with no parameters, no description, no port and no SNMP gets a
				// placeholder sentence so the top half is never blank.
				if ((pMap == null || pMap.isEmpty()) && desc.length() == 0 && newProbe.port <= 0 && !newProbe.SNMP)
					desc = GUIResources.getText("label", "There are no configurable parameters for this probe.");
			}
			description.setText(desc);
			descriptionShowing = (desc.length() > 0);
			if (descriptionShowing) {
				// Moving the caret to 0 scrolls the description to its top; without a caret or
				// document the top-left pixel is scrolled into view instead.
				Caret caret = description.getCaret();
				if (caret != null && description.getDocument() != null)
					caret.setDot(0);
				else
					description.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
			}

			java.util.Map<Object, Object>pMap;
			Iterator<Object> itr;
			// With a probe its own parameter keys define the rows; with no probe the keys of
			// values define them, and with neither an empty map yields no rows.
			if (newProbe != null) {
				pMap = newProbe.getParameters();
				itr = newProbe.getParameterKeys();
			} else if (values != null) {
				pMap = values;
				itr = values.keySet().iterator();
			} else {
				pMap = new HashMap<Object, Object>(10);
				itr = pMap.keySet().iterator();
			}

			if (pMap == null)
				pMap = Collections.emptyMap();

			// When the caller gives no models map a fresh one is used, so nothing is shared beyond
			// this build.
			if (models == null)
				models = new HashMap<Object, Object>(pMap.size());
			// Declared outside the loop; when values is null it stays false, otherwise it is true
			// for each parameter the caller supplied a value for, and in multiple-edit mode that
			// pre-ticks the row's ParameterLabel.
			boolean hasDefaultValue = false;
			while (itr.hasNext()) {
				ProbeParameterData paramData = (ProbeParameterData)itr.next();
				if (paramData != null && paramData.isVisible()) {
					Object value;
					if (values == null) {
						value = pMap.get(paramData);
					} else {
						value = values.get(paramData);
						hasDefaultValue = value != null;
						if (!hasDefaultValue)
							value = pMap.get(paramData);
					}
					// The default always comes from the probe's own map, so setDefault restores
					// the probe's value even when values supplied another.
					Object defaultValue = pMap.get(paramData);
					Component[] pair = createParameterComponent(this, newProbe, paramData, values, defaultValue, value, parameterList, models, addresses, conn);

					if (pair != null) {
						// The plain label is wrapped in a checkbox label; labelList gets it in the
						// same order parameterList got the editor.
						if (multipleEdit) {
							pair[0] = new ParameterLabel((Parameter)pair[1], pair[0], hasDefaultValue);
							labelList.add(pair[0]);
						}
						paramPane.add(pair[0]);
						paramPane.add(pair[1]);
						// Rows for resolving parameters carry two extra entries, a spacer and the
						// Refresh button box.
						for (int i = 2;i < pair.length;i++)
							paramPane.add(pair[i]);
					}
				}
			}
			// The top component is swapped only when description visibility changes, avoiding
			// needless relayout.
			if (descriptionShowing != descriptionWasShowing)
				setTopComponent(descriptionShowing ? descScrollPane : null);

			boolean paramsShowing = paramPane.getComponentCount() > 0;
			if (paramsShowing) {
				if (getBottomComponent() != paramsContainer)
					setBottomComponent(paramsContainer);
			} else {
				setBottomComponent(null);
			}
			// The divider is shown only when both halves are present; with one half it would
			// separate nothing.
			setDividerSize((descriptionShowing && paramsShowing) ? defaultDividerSize : 0);
		}

		// When the description has just appeared, divider sizing is deferred to run() so the text
		// has been laid out; otherwise the pane validates now and the divider goes to one third of
		// the height, clamped by setDividerLocation.
		if (descriptionShowing && !descriptionWasShowing) {
			// Use invokeLater() for thes so that the UI has a chance to complete its update.
			if (description.getUI() == null)
				description.updateUI();
			EventQueue.invokeLater(this);
		} else {
			validate();
			setDividerLocation(0.33);
		}
	}

	/**
	 * Both lists are cleared together so they stay parallel for getParameters.
	 */
	private void reset() {
		parameterList.clear();
		labelList.clear();
		paramPane.removeAll();
	}

	public boolean hasParameters() {
		return parameterList.size() > 0;
	}

	/**
	 * Walks editors and labels in step: with labels only ticked parameters are returned, without
	 * them every parameter is. Keys come from Parameter.getKey. The result is also kept in
	 * parameters, so a following showProbeParameters starts from these values.
	 */
	public java.util.Map<Object, Object> getParameters() {
		java.util.Map<Object, Object>pMap = new HashMap<Object, Object>(parameterList.size() + 4);

		Iterator<Parameter> itr = parameterList.iterator();
		Iterator<Component> labelItr = labelList.iterator();
		while (itr.hasNext()) {
			Parameter param = itr.next();

			// labelList is either empty or as long as parameterList, so this branch is taken for
			// every row or for none.
			if (labelItr.hasNext()) {
				ParameterLabel label = (ParameterLabel)labelItr.next();
				if (label.isSelected())
					pMap.put(param.getKey(), param.getValue());
			} else {
				pMap.put(param.getKey(), param.getValue());
			}
		}

		parameters = pMap;
		return pMap;
	}

	/**
	 * Only events with a URL, or with a description that URLHandler.parseLink can turn into one,
	 * change the cursor or reach URLHandler.
	 */
	public void hyperlinkUpdate(final HyperlinkEvent e) {
		Object url = e.getURL();
		// Links without a full URL are parsed from their description text.
		if (url == null && e.getDescription() != null)
			url = URLHandler.parseLink(e);
		if (url != null) {
			HyperlinkEvent.EventType type = e.getEventType();
			if (type == HyperlinkEvent.EventType.ENTERED) {
				// The link cursor is shown only while the pane has the default cursor, so a wait
				// cursor set on the pane is not overridden.
				if (Cursor.getDefaultCursor().equals(getCursor()))
					description.setCursor(GraphicsUtilities.LINK_CURSOR);
			} else if (type == HyperlinkEvent.EventType.EXITED) {
				description.setCursor(getCursor());
			} else {
				URLHandler.getHandler().hyperlinkUpdate(e);
			}
		} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
			description.setCursor(getCursor());
		}
	}

	/**
	 * Sends every editor back to its stored default value.
	 */
	public void resetParameters() {
		Iterator<Parameter> itr = parameterList.iterator();
		while (itr.hasNext()) {
			Parameter param = itr.next();
			param.setDefault();
		}
	}

	/**
	 * Builds one row for paramData and returns [label, editor] or, for server-resolved lists,
	 * [label, editor, spacer, Refresh box]; returns null when a global value hides the field. A
	 * global value may instead force a combo box with prefilled or dynamic entries. Otherwise the
	 * choice count picks the editor: none gives a text or password field, true/false gives a
	 * checkbox, one gives a read-only field, and more give a combo box or check list. The editor's
	 * model is stored in models and the editor added to parameterList.
	 */
	@SuppressWarnings("unchecked")
	private static Component[] createParameterComponent(ProbePane parent, Probe probe, ProbeParameterData paramData, java.util.Map<Object, Object>values, Object defaultValue, Object currentValue, List<Parameter> parameterList, java.util.Map<Object, Object>models, List<String> addressList, IMConnection connection) {
		DYNAMIC_LIST_UPDATER dynListUpdater = null;
		String[] preFilledCmbVals = null;
		boolean forceComboBox = false;
		// Global values may hide the field, prefill a list or supply a dynamic list
		String paramID = paramData.getID();
		// A global string "a, b;;c" prefills the choices ["a", "b", "c"]; HIDE_FILED removes the
		// row and DYNAMIC_LIST asks for an updater.
		Object paramObject = getDynamicParam(probe, paramID);
		if (paramObject != null) {
			if (paramObject instanceof String) {
				String paramStr = (String) paramObject;
				// Returning null here means setProbe adds nothing and parameterList never sees
				// this parameter.
				if (paramStr.equalsIgnoreCase(HIDE_FILED)) {
					return null;
				} else if (paramStr.equals(DYNAMIC_LIST)) {
					// Special handling for AWS - EC2 VM names:
					if (probe.toString().equals("AWS-EC2")) {
						// Only the probe named AWS-EC2 gets a dynamic list from the string marker,
						// and all panes share one updater created with the first connection seen.
						if (awsEc2Updator == null) {
							awsEc2Updator = new AWSEc2ListUpdator(connection);
						}
						dynListUpdater = awsEc2Updator;
					}
				} else if (!paramStr.isEmpty()){
					// Commas and semicolons both separate entries.
					preFilledCmbVals = splitToNonEmptyStrings(paramStr,",;");
				}
			} else if (paramObject instanceof DYNAMIC_LIST_UPDATER){
				dynListUpdater = (DYNAMIC_LIST_UPDATER)paramObject;
			}
			// Any usable dynamic source forces a combo box even when the parameter has no choices
			// or would otherwise be a text field or resolved list.
			if (dynListUpdater != null || (preFilledCmbVals != null && preFilledCmbVals.length > 0))
				forceComboBox = true;
		}
		JLabel label = new JLabel();
		Component[] paramEntries = new Component[2];
		Parameter param = null;
		Object model = models.get(paramData);
		String[] choices = paramData.getValues();
		// Text and password fields adopt a Document from models, so two panes built with one
		// models map edit the same text.
		if (choices == null && !forceComboBox) {
			if (paramData.isObscured()) {
				param = new ParameterPasswordField(paramData.getName(), paramData, defaultValue, currentValue);
				if (model instanceof Document) {
					((JTextComponent)param).setDocument((Document)model);
				} else {
					model = ((JTextComponent)param).getDocument();
				}
			} else {
				param = new ParameterTextField(paramData.getName(), paramData, defaultValue, currentValue);
				if (model instanceof Document) {
					((JTextComponent)param).setDocument((Document)model);
				} else {
					model = ((JTextComponent)param).getDocument();
				}
			}
		} else {
			// Two choices become a checkbox only when they are "true" and "false" in either order,
			// ignoring case; "yes"/"no" goes on to a combo box.
			boolean checkbox = (choices != null && choices.length == 2);

			if (checkbox && choices != null) {
				String state1 = choices[0];
				String state2 = choices[1];
				checkbox = ("true".equalsIgnoreCase(state1) && "false".equalsIgnoreCase(state2)) || ("true".equalsIgnoreCase(state2) && "false".equalsIgnoreCase(state1));
			}

			if (checkbox) {
				param = new ParameterCheckBox(paramData.getName(), paramData, choices, defaultValue, currentValue);
				((JCheckBox)param).setText("");
				if (model instanceof ButtonModel) {
					((AbstractButton)param).setModel((ButtonModel)model);
				} else {
					model = ((JCheckBox)param).getModel();
				}
			} else {
				// Resolving parameters get an OptionComboBoxModel showing a loading item, and the
				// resolver issues the server request right away or once the pane is ready; param
				// stays null so the combo or check list is built below.
				if (paramData.needsResolving() && !forceComboBox) {
					// Resolve the OptionList.
					if (!(model instanceof ComboBoxModel)) {
						model = new OptionComboBoxModel(connection, defaultValue, currentValue);
					}
					OptionListResolver resolver = new OptionListResolver(parent, probe, paramData, values, addressList, models, connection, (KaliEventListener)model);
					// Extra entries for the Refresh button.
					paramEntries = new Component[4];
					paramEntries[2] = Box.createRigidArea(new Dimension(0, 0));
					JButton refreshButton = new JButton(GUIResources.getText("button", "Refresh"));
					refreshButton.addActionListener(resolver);

					Container buttonPane = new Box(BoxLayout.LINE_AXIS);
					buttonPane.add(Box.createHorizontalGlue());
					buttonPane.add(refreshButton);
					paramEntries[3] = buttonPane;
				} else if (choices != null && choices.length == 1 && !forceComboBox) {
					// Just a single value
					param = new ParameterTextField(paramData.getName(), paramData, defaultValue, currentValue);
					((JTextField)param).setEditable(false);
					if (model instanceof Document) {
						((JTextComponent)param).setDocument((Document)model);
					} else {
						model = ((JTextComponent)param).getDocument();
					}
				} else {
					// Prefilled values replace any model found in models; a dynamic list starts
					// with an empty model that the updater replaces later.
					if (forceComboBox && preFilledCmbVals != null) {
						model = new GenericComboBoxModel(preFilledCmbVals);
					} else if (!(model instanceof ComboBoxModel) && choices != null && choices.length > 0 && dynListUpdater == null) {
						model = new GenericComboBoxModel(choices);
					} else if (dynListUpdater != null) {
						// Just makes empty model, it will be updated later as global one changed or even updated:
						model = new GenericComboBoxModel(new String[0]);
					}
				}

				// Reached for resolved lists and multi-choice parameters. Forced or
				// single-selection parameters become a combo box, others a check list with its
				// label aligned to the top. The ParameterVisiblityConditional holds the
				// paramEntries array itself, so the label and editor stored into it below, and a
				// ParameterLabel put in by setProbe, are shown and hidden with the editor.
				if (param == null) {
					if (forceComboBox || paramData.isSingleSelection()) {
						// With prefilled values and a blank default, the first prefilled value
						// becomes the default; prefill ["x","y"] and default "" give "x".
						Object myDefault = (preFilledCmbVals != null && (defaultValue == null || defaultValue.toString().isEmpty())) ? preFilledCmbVals[0] : defaultValue;
						Object myCurrent = (preFilledCmbVals != null && (currentValue == null || currentValue.toString().isEmpty())) ? preFilledCmbVals[0] : currentValue;

						ParameterComboBox paramCombox = new ParameterComboBox(paramData.getName(), paramData, (ComboBoxModel)model, myDefault, myCurrent);
						param = (Parameter) paramCombox;
						// The updater receives the combo box and the default so it can install its
						// own model and selection.
						if (dynListUpdater != null) {
							dynListUpdater.setListeningCombobBox(paramCombox, (myDefault != null) ? myDefault.toString():"");
						}
					} else {
						param = new ParameterCheckList(paramData.getName(), paramData, (ListModel)model, defaultValue, currentValue);
						label.setVerticalAlignment(SwingConstants.TOP);
					}
					((Component)param).addComponentListener(new ParameterVisiblityConditional(paramEntries));

					// Links the model to its editor so error dialogs appear over it and stop once
					// the editor leaves the hierarchy.
					if (model instanceof OptionComboBoxModel) {
						((OptionComboBoxModel)model).setComponent((Component)param);
					}
				}
			}
		}

		// Stored so a later build with the same map reuses this model.
		models.put(paramData, model);

		// The label text comes from the editor's name, which is paramData's name, with a colon
		// appended.
		label.setText(param.getName() + ":");
		label.setHorizontalAlignment(SwingConstants.TRAILING);
		label.setLabelFor((Component)param);
		label.setFocusable(false);
		paramEntries[0] = label;
		paramEntries[1] = (Component)param;

		if (parameterList != null)
			parameterList.add(param);

		return paramEntries;
	}

	/**
	 * True once every queued ProbeSelector has finished.
	 */
	public boolean isReadyToDisplay() {
		return readySemaphore.isClear();
	}

	public void waitUntilReadyToDisplay()
	throws InterruptedException {
		readySemaphore.waitUntilClear();
	}

	/**
	 * Runs runner once the semaphore clears; OptionListResolver uses this to delay its request.
	 */
	public void waitUntilReadyToDisplay(Runnable runner) {
		readySemaphore.waitUntilClear(runner);
	}

	/**
	 * Detaches rows and the description and drops the connection. Because the EC2 updater is
	 * static, its removal from the global instance list for this connection affects every pane
	 * using it.
	 */
	public void dispose() {
		removeAll();
		parameters = null;
		reset();
		setTopComponent(null);
		// Only when an updater exists and a connection is still held, since the global list is
		// looked up per connection.
		if (awsEc2Updator != null && connection != null) {
			// Update current GEc2List to remove AwsEc2Updator listener.
			EC2Instance.GEc2InstanceList gList = EC2Instance.getGlobalEc2InstList(connection);
			if (gList != null) {
				gList.clearEc2ListFrom(awsEc2Updator);
			}
		}
		connection = null;
	}

	public Probe getSelectedProbe() {
		return probe;
	}

	/**
	 * The same or an equal probe is ignored, so reselecting does not discard edits; otherwise rows
	 * are rebuilt with the stored addresses.
	 */
	public void setSelectedProbe(Probe p) {
		if (p == probe || (p != null && p.equals(probe)))
			return;
		probe = p;
		showProbeParameters(probe, addressList);
	}

	/**
	 * Merges into values already pending, or adopts the caller's map itself when none are; the
	 * next showProbeParameters consumes them.
	 */
	public void setParameters(java.util.Map<Object, Object> params) {
		if (parameters != null)
			parameters.putAll(params);
		else
			parameters = params;
	}

	/**
	 * Serializes current values as param elements inside parameters; with one entry whose key
	 * prints as port and value 161 the result is <parameters><param
	 * name="port">161</param></parameters>. Names and text go through CUtils.escapeXML, a null
	 * value gives an empty element, and order follows HashMap iteration. It also replaces the
	 * pending parameters through getParameters.
	 */
	public String getParameterXML() {
		StringBuilder buf = new StringBuilder(350);

		buf.append("<parameters>");
		java.util.Map<Object, Object> pMap = getParameters();
		// A pane without rows still yields an empty parameters element.
		if (pMap != null && !pMap.isEmpty()) {
			Iterator<java.util.Map.Entry<Object, Object>> entries = pMap.entrySet().iterator();
			while (entries.hasNext()) {
				java.util.Map.Entry<Object, Object>entry = entries.next();
				buf.append("<param name=\"").append(CUtils.escapeXML(String.valueOf(entry.getKey()))).append("\">");
				Object value = entry.getValue();
				if (value != null)
					buf.append(CUtils.escapeXML(String.valueOf(value)));
				buf.append("</param>");
			}
		}
		buf.append("</parameters>");

		return new String(buf);
	}

	/**
	 * Pending values apply to this one build and a fresh models map is used each time, so editors
	 * never share models across probes here.
	 */
	private void showProbeParameters(Probe probeToShow, List<String> addresses) {
		reset();
		if (probeToShow != null)
			setProbe(connection, addresses, probeToShow, parameters, null);

		// Cleared even when no probe was shown, so stale values never reach a later probe.
		parameters = null;
		revalidate();
		repaint();
	}

	/**
	 * Builds directly from explicit values and models, bypassing probe selection and the pending
	 * parameters.
	 */
	public void init(IMConnection conn, List<String>addresses, Probe p, java.util.Map<Object, Object>values, java.util.Map<Object, Object>models) {
		setProbe(conn, addresses, p, values, models);
	}

	public void init(List<String> addresses) {
		addressList = addresses;
	}

	/**
	 * ProbeSelector increments the semaphore on the calling thread before any queuing, so
	 * isReadyToDisplay turns false at once and stays false until the rows are built on the event
	 * thread.
	 */
	public void init(List<String> addresses, Probe firstProbe) {
		init(addresses);

		if (firstProbe != null) {
			Runnable runner = new ProbeSelector(addressList, firstProbe);
			// Initialize the Probe UI on the correct thread.
			if (EventQueue.isDispatchThread())	{
				runner.run();
			} else {
				EventQueue.invokeLater(runner);
			}
		}
	}

	/**
	 * Carries one probe selection onto the event thread and keeps the semaphore count for it.
	 */
	private class ProbeSelector implements Runnable {

		private final List<String> addresses;
		private final Probe selectedProbe;

		ProbeSelector(final List<String> addressList, final Probe probe) {
			addresses = addressList;
			selectedProbe = probe;
			// Balanced by the decrement at the end of run.
			readySemaphore.increment();
		}

		public void run() {
			// When the probe is already selected setSelectedProbe would return early, so the rows
			// are rebuilt directly instead.
			if (selectedProbe != null) {
				if (!selectedProbe.equals(getSelectedProbe()))
					setSelectedProbe(selectedProbe);
				else
					showProbeParameters(selectedProbe, addresses);
			}
			// Decrements even when no probe was given, matching the constructor's increment.
			readySemaphore.decrement();
		}
	}

	/**
	 * Drops caret and UI when removed from a hierarchy and rebuilds the UI when added back;
	 * setProbe also calls updateUI if none is installed.
	 */
	private static class DescriptionPane extends JTextPane {


		public void addNotify() {
			if (getUI() == null)
				updateUI();
			super.addNotify();
		}

		/**
		 * The caret is cleared before the UI is removed.
		 */
		public void removeNotify() {
			super.removeNotify();
			setCaret(null);
			setUI(null);
		}
	}

	/**
	 * Combo and list model whose entries arrive from the server. It starts with the loading item,
	 * handleKaliResponse turns a reply into entries applied on the event thread through
	 * OptionListInitter, and any message is shown by ErrorDisplayer once the editor is on screen.
	 * The editor is held weakly, and alive goes false when it leaves the hierarchy.
	 */
	private static class OptionComboBoxModel extends GenericComboBoxModel implements KaliEventListener, AncestorListener {

		/**
		 * Selections applied on the first real load; the current one wins over the default.
		 */
		private final Object defaultSelection, currentSelection;
		private Reference<Component> component;
		/**
		 * The ErrorDisplayer still waiting to show; a displayer acts only while it is this value,
		 * so replacing or clearing it cancels the older one.
		 */
		private Runnable errorMessage;
		private IMConnection connection;
		/**
		 * False once the editor has been removed, after which no new error dialogs are scheduled.
		 */
		private boolean alive;

		OptionComboBoxModel(IMConnection conn, Object defaultValue, Object currentValue) {
			defaultSelection = defaultValue;
			currentSelection = currentValue;
			connection = conn;
			alive = true;

			// items is the list inherited from GenericComboBoxModel; the loading placeholder is
			// put first so the editor shows it until the reply arrives.
			if (items == null)
				items = new ArrayList<Object>(1);
			items.add(0, OptionListRenderer.LOADING_MSG);
		}

		/**
		 * Success replies must carry a List whose first element is a message string, removed here,
		 * and whose rest are the entries. Other replies become a single error item: a non-blank
		 * SERVER_ERROR text becomes its own ErrorMessage, otherwise the generic one is used.
		 * Finally the tag parsers registered by resolve are removed and the connection dropped, so
		 * this cleanup runs once per model.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			String msg = null;
			List<Object> list;
			// OK_MESSAGE is handled like OK; the message may be empty, which shows no dialog.
			if (responseCode == KaliResponse.OK || responseCode == KaliResponse.OK_MESSAGE) {
				Object value = evt.getValue();
				if (value instanceof List) {
					@SuppressWarnings("unchecked") List<Object> tmpList = (List<Object>)value;
					list = tmpList;
					msg = (String)list.remove(0);
				} else {
					CDebug.error("ProbePane", "Unexpected value in server response: "+value,
							new ClassCastException("Expected java.util.List, but got "+value));
					list = new LinkedList<Object>();
					msg = GUIResources.getText("errors", "Unexpected value in server response: {0}");
					msg = MessageFormat.format(msg, (value == null) ? "null" : value.toString());
				}
			} else {
				Object error = null;
				// Only SERVER_ERROR text becomes an in-list error item; a blank text falls back to
				// the generic item.
				if (responseCode == KaliResponse.SERVER_ERROR) {
					error = evt.getValue();
					if (error != null) {
						String errorMsg = error.toString();
						if (errorMsg.trim().length() == 0)
							error = null;
						else
							error = new OptionListRenderer.ErrorMessage(errorMsg);
					}
				}
				// For responses other than UNIMPLEMENTED the response value is also shown as a
				// dialog message.
				if (error == null) {
					error = OptionListRenderer.ERROR_MSG;
					if (responseCode != KaliResponse.UNIMPLEMENTED)
						msg = (String)evt.getValue();
				}
				list = new LinkedList<Object>();
				list.add(error);
			}

			// Posted to the event queue so the model changes on the event thread whichever thread
			// delivers the response.
			EventQueue.invokeLater(new OptionListInitter(this, list));

			// Leading newlines are stripped, then the first line becomes the status and the rest
			// the reason; "\nFailed\nTimed out" gives status "Failed" and reason "Timed out".
			if (msg != null) {
				String reason = null;
				int index = msg.indexOf('\n', 0);
				while (index == 0 && msg.length() > 0) {
					msg = msg.substring(1);
					index = msg.indexOf('\n', 0);
				}
				if (index > 0) {
					reason = msg.substring(index + 1);
					msg = msg.substring(0, index);
				}

				// A message left empty after stripping, or an editor already removed, schedules no
				// dialog.
				if (msg.length() > 0 && alive) {
					errorMessage = new ErrorDisplayer(this, msg, reason);
					EventQueue.invokeLater(errorMessage);
				}
			}

			// The connection is cleared so later responses from Refresh do not repeat this
			// removal.
			if (connection != null) {
				connection.removeTagParser("message");
				connection.removeTagParser("optionlist");
				connection = null;
			}
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			// NOP
		}

		/**
		 * A dialog that waited because the editor was not showing is retried once the editor joins
		 * a hierarchy.
		 */
		public void ancestorAdded(AncestorEvent event) {
			if (errorMessage != null)
				EventQueue.invokeLater(errorMessage);
		}

		/**
		 * Removing the editor cancels any pending dialog, marks the model dead and detaches this
		 * listener.
		 */
		public void ancestorRemoved(AncestorEvent event) {
			JComponent c = event.getComponent();
			if (c != null) {
				errorMessage = null;
				alive = false;

				c.removeAncestorListener(this);
			}
		}

		public void ancestorMoved(AncestorEvent event) {
			// NOP
		}

		/**
		 * Moves the ancestor listener from the previous editor to c; null detaches the model from
		 * any editor.
		 */
		void setComponent(Component c) {
			Component old = getComponent();
			if (old instanceof JComponent)
				((JComponent)old).removeAncestorListener(this);

			// Held weakly so this model, which stays in the shared models map, does not keep a
			// discarded editor alive.
			component = (c == null) ? null : new WeakReference<Component>(c);
			if (c instanceof JComponent)
				((JComponent)c).addAncestorListener(this);
		}

		Component getComponent() {
			Component c;
			if (component != null) {
				c = component.get();
			} else {
				c = null;
			}
			return c;
		}

		/**
		 * Puts the loading item back before a refresh, immediately on the event thread or queued
		 * from elsewhere.
		 */
		void reset() {
			List<Object> list = new LinkedList<Object>();
			list.add(OptionListRenderer.LOADING_MSG);

			Runnable listInitter = new OptionListInitter(this, list);
			if (EventQueue.isDispatchThread()) {
				listInitter.run();
			} else {
				EventQueue.invokeLater(listInitter);
			}
		}

		/**
		 * Replaces the entries with newList. It first remembers the selection, ignoring SEPARATOR,
		 * and strips loading and error placeholders from the old list to learn how many real
		 * entries it held. With real entries already present the selection is kept and
		 * contentsChanged fired; on the first real load the current or default selection is
		 * applied and intervalAdded fired, which ParameterCheckList reacts to.
		 */
		@SuppressWarnings("synthetic-access")
		private void setList(List<Object> newList) {
			Object prevSelected = getSelectedItem();
			if (prevSelected == SEPARATOR)
				prevSelected = null;

			// Every copy of the loading placeholder is removed, as are all error items.
			if (items != null) {
				while (items.remove(OptionListRenderer.LOADING_MSG)) {
				}

				Iterator<?> itr = items.iterator();
				while (itr.hasNext()) {
					if (itr.next() instanceof OptionListRenderer.ErrorMessage)
						itr.remove();
				}
			}
			// -1 marks a model that never had a list, so the first-load branch is taken.
			int prevSize = (items != null) ? items.size() : -1;

			items = newList;

			// Example: after a Refresh the old list is [LOADING], stripped to empty, so prevSize
			// is 0 and the reply is treated as a first load.
			if (prevSize > 0) {
				if (prevSelected != null) {
					setSelectedItem(prevSelected);
				}
				fireContentsChanged(this, 0, Math.max(prevSize, items.size() - 1));
			} else {
				// Applied even when the selection is not among the new entries.
				Object selection;
				if (currentSelection != null)
					selection = currentSelection;
				else
					selection = defaultSelection;
				setSelectedItem(selection);
				fireIntervalAdded(this, 0, items.size() - 1);
			}
		}

		/**
		 * Lets setList run later on the event thread with a list captured now.
		 */
		private static class OptionListInitter implements Runnable {

			private final OptionComboBoxModel model;
			private final List<Object> list;

			OptionListInitter(OptionComboBoxModel model, List<Object> list) {
				this.model = model;
				this.list = list;
			}

			public void run() {
				model.setList(list);
			}
		}

		/**
		 * Shows a server message as an error dialog over the model's editor, requeuing itself on
		 * the event queue until the editor is showing; it shows at most one dialog.
		 */
		private static class ErrorDisplayer implements Runnable, ActionListener {

			private final OptionComboBoxModel model;
			private final String status, reason;

			ErrorDisplayer(OptionComboBoxModel m, String s, String r) {
				model = m;
				status = s;
				reason = r;
			}

			public void run() {
				Component component = model.getComponent();
				// Does nothing once the editor has been collected or another displayer has
				// replaced this one.
				if (component != null && this == model.errorMessage) {
					// The pending slot is cleared before the modal dialog so ancestorAdded cannot
					// requeue the same message.
					if (component.isShowing()) {
						model.errorMessage = null;
						OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(component), status, reason, null, JOptionPane.ERROR_MESSAGE);
						// Detaching after the dialog ends any further dialogs and ancestor
						// tracking for this model.
						model.setComponent(null);
					} else {
						// Try again soon...
						EventQueue.invokeLater(this);
					}
				}
			}

			/**
			 * Lets the same object serve as an ActionListener.
			 */
			public void actionPerformed(ActionEvent e) {
				run();
			}
		}
	}

	/**
	 * Draws placeholders in italics without icons, real entries in plain type with the icon of an
	 * OptionListItem, and error items in red.
	 */
	private static class OptionListRenderer extends DefaultListCellRenderer {

		/**
		 * Compared by identity, so only this exact object counts as the loading placeholder.
		 */
		private static final Object LOADING_MSG = GUIResources.getText("label", "Loading list...");
		private static final Object ERROR_MSG = new ErrorMessage(GUIResources.getText("errors", "Error loading list."));

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Focus is always passed as false so cells draw without a focus border.
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, false);

			Font f = c.getFont();
			Icon icon;

			if (value == LOADING_MSG || value instanceof ErrorMessage) {
				// A derived FontUIResource is copied into a plain Font so it is not treated as a
				// look-and-feel default.
				if ((f.getStyle() & Font.ITALIC) == 0) {
					f = f.deriveFont(Font.ITALIC);
					if (f instanceof FontUIResource)
						f = new Font(f.getAttributes());
				}
				icon = null;
			} else {
				if (f.getStyle() != Font.PLAIN) {
					f = f.deriveFont(Font.PLAIN);
					if (f instanceof FontUIResource)
						f = new Font(f.getAttributes());
				}
				if (value instanceof OptionListItem)
					icon = ((OptionListItem)value).icon;
				else
					icon = null;
			}

			// The font is set only when it differs, avoiding needless updates on the reused
			// renderer.
			if (!f.equals(c.getFont()))
				c.setFont(f);
			if (c instanceof JLabel)
				((JLabel)c).setIcon(icon);

			// Applied last because the superclass call has already chosen the normal foreground.
			if (value instanceof ErrorMessage)
				c.setForeground(Color.red);

			return c;
		}

		/**
		 * Marks list entries that are error text so renderers can style them; it displays its text
		 * through toString.
		 */
		private static class ErrorMessage {

			private final String msg;

			public ErrorMessage(String s) {
				msg = s;
			}

			/**
			 * Two ErrorMessages are equal when their texts match, both null included, and hashCode
			 * agrees.
			 */
			public boolean equals(Object o) {
				boolean equal = o instanceof ErrorMessage;
				if (equal) {
					ErrorMessage other = (ErrorMessage)o;
					if (msg != null) {
						equal = msg.equals(other.msg);
					} else {
						equal = (other.msg == null);
					}
				}
				return equal;
			}

			public int hashCode() {
				int hash;
				if (msg != null) {
					hash = msg.hashCode();
				} else {
					hash = 0;
				}
				return hash;
			}

			public String toString() {
				return msg;
			}
		}
	}

	/**
	 * Applies the same placeholder, icon and red-error styling to cells in a ParameterCheckList
	 * table.
	 */
	private static class OptionListTableRenderer extends DefaultTableListRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Kill possible red coloring from ERROR_MSG cell renderer
			setForeground(null);

			// Focus is passed as false so cells draw without a focus border.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

			Font f = c.getFont();
			Icon icon;

			if (value == OptionListRenderer.LOADING_MSG || value instanceof OptionListRenderer.ErrorMessage) {
				if ((f.getStyle() & Font.ITALIC) == 0) {
					f = f.deriveFont(Font.ITALIC);
					if (f instanceof FontUIResource)
						f = new Font(f.getAttributes());
				}
				icon = null;
			} else {
				if (f.getStyle() != Font.PLAIN) {
					f = f.deriveFont(Font.PLAIN);
					if (f instanceof FontUIResource)
						f = new Font(f.getAttributes());
				}
				if (value instanceof OptionListItem)
					icon = ((OptionListItem)value).icon;
				else
					icon = null;
			}

			if (!f.equals(c.getFont()))
				c.setFont(f);
			if (c instanceof JLabel)
				((JLabel)c).setIcon(icon);

			// Value coming from whatever renderer, it will have clobbered the red color
			if (value instanceof OptionListRenderer.ErrorMessage)
				c.setForeground(Color.red);

			return c;
		}
	}

	/**
	 * Contract shared by every row editor: getKey returns the ProbeParameterData it was built for,
	 * getValue is what getParameters reports, setDefault restores getDefaultValue, and change
	 * listeners let ParameterLabel notice edits.
	 */
	public interface Parameter {

		public String getName();

		public Object getKey();

		public void setValue(Object v);

		public Object getValue();

		public void setDefaultValue(Object val);

		public Object getDefaultValue();

		public void setDefault();

		public void addChangeListener(ChangeListener l);

		public void removeChangeListener(ChangeListener l);

		public ChangeListener[] getChangeListeners();
	}

	/**
	 * Drives the server request for one resolving parameter. The constructor gathers values of
	 * parameters marked as required for resolution and requests at once or once the pane is ready.
	 * When the caller gave no values and such parameters exist, run first asks for them in a
	 * RequiredParamsDialog. The Refresh button calls actionPerformed to reset the model and
	 * request again.
	 */
	private static class OptionListResolver implements Runnable, ActionListener {

		private final ProbePane parameterPane;
		private final String optionName;
		private final java.util.Map<Object, Object> requiredParams;
		private final java.util.Map<Object, Object>models;
		private final List<String> addressList;
		private final IMConnection connection;
		private final KaliEventListener listener;

		/**
		 * True when no caller values were supplied; then resolution goes through the dialog until
		 * it is confirmed with OK.
		 */
		private boolean noValues;

		/**
		 * Building this object starts resolution, so creating the row issues a request.
		 */
		OptionListResolver(ProbePane paramPane, Probe probe, ProbeParameterData paramData, java.util.Map<Object, Object>values, List<String> addresses, java.util.Map<Object, Object>modelMap, IMConnection c, KaliEventListener l) {
			parameterPane = paramPane;
			// The first value of the parameter is used as the option list name passed to
			// resolveOptionList.
			optionName = CUtils.escapeXML(paramData.getValues()[0]);
			requiredParams = new LinkedHashMap<Object, Object>(10);
			models = modelMap;
			addressList = addresses;
			connection = c;
			listener = l;

			java.util.Map<Object, Object>otherParams;
			// An empty values map counts the same as none.
			if (values != null && !values.isEmpty()) {
				noValues = false;
				otherParams = values;
			} else {
				noValues = true;
				otherParams = null;
			}

			Iterator<Object> itr = probe.getParameterKeys();
			java.util.Map<Object, Object>pMap = probe.getParameters();
			while (itr.hasNext()) {
				ProbeParameterData param = (ProbeParameterData)itr.next();
				// Only parameters marked as required for resolution are kept, in the probe's key
				// order thanks to the LinkedHashMap.
				if (param.isRequiredForResolution()) {
					Object value;
					if (otherParams != null) {
						value = otherParams.get(param);
						if (value == null)	// required parameters may be invisible.
							value = pMap.get(param);
					} else {
						value = pMap.get(param);
					}
					requiredParams.put(param, value);
				}
			}

			// The request waits only when this pane's container is itself a ProbePane still
			// showing a queued probe; the callback then hops onto the event thread.
			boolean resolveImmediately = true;
			if (parameterPane.getParent() instanceof ProbePane) {
				ProbePane probePane = (ProbePane)parameterPane.getParent();
				if (!probePane.isReadyToDisplay()) {
					resolveImmediately = false;
					// Wait until it is being displayed.
					probePane.waitUntilReadyToDisplay(new Runnable() {
						public void run() {
							if (EventQueue.isDispatchThread())
								doResolution();
							else
								EventQueue.invokeLater(this);
						}
					});
				}
			}
			// Also covers panes with no ProbePane container, which never wait.
			if (resolveImmediately)
				doResolution();
		}

		/**
		 * Builds a RequiredParamsDialog owned by the active window's dialog or frame, initialised
		 * with no probe, the required values and the shared models, and shows it now or when it
		 * reports ready.
		 */
		public void run() {
			Component c = null;
			Window win = WindowManager.getActiveWindow(null);
			if (win != null)
				c = win;

			Dialog d;
			Frame f;
			// A Dialog owner keeps the new dialog above it; otherwise the frame of the active
			// window is used, which may be a shared default when no window is active.
			if (win instanceof Dialog) {
				d = (Dialog)win;
				f = null;
			} else {
				d = null;
				f = JOptionPane.getFrameForComponent(win);
			}

			EditProbeDialog dialog;
			if (d != null)
				dialog = new RequiredParamsDialog(d, connection);
			else
				dialog = new RequiredParamsDialog(f, connection);
			dialog.setTitle(GUIResources.getText("title", "Required Information"));
			dialog.setMultipleEdits(false);
			dialog.setProbeListVisible(false);

			// With a null probe, setProbe builds one row per key of requiredParams.
			dialog.init(connection, addressList, null, requiredParams, models);

			// If it's not ready yet, show this dialog when ready.
			if (!dialog.isReadyToShow()) {
				Component centerOnComponent = c;
				dialog.waitUntilReadyToShow(new EditProbeDialogDisplayer(dialog, centerOnComponent));
			} else {
				showEditProbeDialog(dialog, c);
			}
		}

		/**
		 * Refresh: the list returns to loading, required values are re-read from the pane's
		 * current editors unless the dialog is still needed, and resolution runs again.
		 */
		public void actionPerformed(ActionEvent e) {
			if (listener instanceof OptionComboBoxModel) {
				((OptionComboBoxModel)listener).reset();
			}
			// getParameters returns only ticked rows in multiple-edit mode, so unticked required
			// parameters are sent as null.
			if (!noValues) {
				Iterator<Object> itr = requiredParams.keySet().iterator();
				java.util.Map<Object, Object>pMap = parameterPane.getParameters();
				while (itr.hasNext()) {
					ProbeParameterData param = (ProbeParameterData)itr.next();
					if (param.isRequiredForResolution()) {
						Object value = pMap.get(param);
						requiredParams.put(param, value);
					}
				}
			}
			doResolution();
		}

		/**
		 * The dialog is needed only when no values were supplied and some parameter is required; a
		 * probe requiring one parameter with values null goes through the dialog, while supplied
		 * values go straight to resolve.
		 */
		protected void doResolution() {
			if (noValues && !requiredParams.isEmpty()) {
				// Relay the runnable so that the dialog gets built.
				EventQueue.invokeLater(this);
			} else {
				resolve();
			}
		}

		/**
		 * Without a live connection a SERVER_ERROR response is delivered straight to the model so
		 * the list shows the error; otherwise parsers for message and optionlist tags are
		 * registered (handleKaliResponse removes them) and the request is sent.
		 */
		protected void resolve() {
			if (connection == null || !connection.isConnected()) {
				listener.handleKaliResponse(
						new KaliResponse(-1, KaliResponse.SERVER_ERROR,
								GUIResources.getText("errors", "Not connected to server."))
				);
			} else {
				// One parser instance handles both tags.
				KaliElementHandler handler = new OptionListParser(connection.getMediaManager());
				connection.setTagParser("message", handler);
				connection.setTagParser("optionlist", handler);

				connection.resolveOptionList(optionName, addressList, requiredParams, listener);
			}
		}

		/**
		 * The dialog is modal, so setVisible returns only after it closes; on OK each required key
		 * takes the dialog's value (null if absent) and noValues turns false. Resolution runs
		 * afterwards either way, after cancel with the values gathered earlier.
		 */
		protected void showEditProbeDialog(EditProbeDialog dialog, Component c) {
			dialog.pack();
			dialog.setResizable(false);

			WindowPositioner.setLocationRelativeTo(c, dialog);

			dialog.setVisible(true);		// dialog is modal

			// wasCancelled is false only after OK in RequiredParamsDialog, which also hides the
			// dialog.
			if (!dialog.wasCancelled()) {
				java.util.Map<Object, Object>map = dialog.getParameters();
				Iterator<Object> itr = requiredParams.keySet().iterator();
				while (itr.hasNext()) {
					ProbeParameterData key = (ProbeParameterData)itr.next();
					requiredParams.put(key, map.get(key));
				}
				noValues = false;
			}
			dialog.dispose();

			// Runs after dispose so the request is not tied to the closed dialog.
			resolve();
		}

		/**
		 * The ready callback may run on any thread; showing is always moved onto the event thread.
		 */
		private class EditProbeDialogDisplayer implements Runnable {

			private final EditProbeDialog dialog;
			private final Component c;

			EditProbeDialogDisplayer(final EditProbeDialog edit, final Component c) {
				dialog = edit;
				this.c = c;
			}

			public void run() {
				if (!EventQueue.isDispatchThread())
					EventQueue.invokeLater(this);
				else
					showEditProbeDialog(dialog, c);
			}
		}
	}

	/**
	 * Lays rows out with ParameterLayout (4 px horizontal and 8 px vertical gaps) and scrolls one
	 * row of editors per unit step.
	 */
	public static class ParameterListPane extends JPanel implements Scrollable {

		private static final int VERTICAL_GAP = 8;

		ParameterListPane() {
			super(null);
			setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			setLayout(new ParameterLayout(this, 4, VERTICAL_GAP));
		}

		public void doLayout() {
			super.getMaximumSize();
			super.doLayout();
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		/**
		 * For vertical steps it probes the middle of the leading edge (bottom edge when scrolling
		 * down), finds the child there, gathers its row and returns the distance that brings that
		 * row's edge to the viewport edge. Example: visible y 100 and height 200 scrolling down
		 * gives y 300; a row spanning 290 to 320 with a top inset of 4 returns 320 - 300 + 4 = 24.
		 * Without children it falls back to a tenth of the visible height.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			if (orientation == SwingConstants.VERTICAL) {

				if (getComponentCount() > 0) {
					// Scrolling down measures from the bottom of the visible area.
					int y = visibleRect.y;
					if (direction > 0)
						y += visibleRect.height;

					// Define the area of the child we are going to use for scrolling.
					Insets insets = getInsets();
					if (insets != null) {
						// Near the top while scrolling up, the step is just enough to reach 0; y 3
						// returns 3.
						if (y <= insets.top && direction < 0)
							return y;
					} else {
						insets = GraphicsUtilities.EMPTY_INSETS;
					}

					// Probing starts at the horizontal middle of the visible area.
					int x = visibleRect.width / 2 + visibleRect.x;
					int dy = y;
					int step = VERTICAL_GAP / 2;
					Component comp;
					// Moves down in half-gap steps past gaps until it hits a child or leaves the
					// pane, where getComponentAt gives null and the search below returns 0.
					do {
						comp = getComponentAt(x, dy);
						dy += step;
					} while (comp == this);

					int index = 0;
					Component[] children = getComponents();
					int numChildren = children.length;
					while (index < numChildren && comp != children[index])
						index++;

					// A probe that found no child scrolls nothing.
					if (index >= numChildren)
						return 0;

					// Find everything on the same row.
					x = comp.getX();
					// Rows are added left to right, so x grows within a row; stepping back while x
					// is smaller than the hit child's x finds the row's first entry, and stepping
					// forward while x is larger finds its last.
					int start = index - 1;
					while (start >= 0 && children[start].getX() < x)
						start--;
					start++;

					x = comp.getX();
					int end = index + 1;
					while (end < numChildren && children[end].getX() > x)
						end++;
					end--;	// Don't try to catch up to the next row.

					// The row's entry count is reused to step to neighbouring rows, assuming they
					// hold the same number of entries.
					int len = end - start;
					Rectangle rowBounds = new Rectangle();
					do {
						rowBounds.setBounds(children[start].getBounds());
						for (int i = start + 1;i <= end;i++)
							rowBounds.add(children[i].getBounds());

						int rowBottom = rowBounds.y + rowBounds.height;
						// The hit row straddles the edge, so the step aligns with its top when
						// going up or its bottom when going down.
						if (rowBounds.y < y && rowBottom > y) {
							// I want to scroll by the diff between y and the top of rowBounds.
							if (direction < 0)
								return y - rowBounds.y + insets.top;
							else
								return rowBottom - y + insets.top;
						}
						// Rows entirely above or below the edge move the window one row in the
						// scroll direction until a straddling row or the end of the children.
						if (rowBottom <= y) {
							if (direction < 0) {
								return y - rowBounds.y + insets.top;
							} else {
								start = end + 1;
								end = start + len;
							}
						} else {
							if (direction > 0) {
								return rowBottom - y + insets.top;
							} else {
								end = start - 1;
								start = end - len;
							}
						}
					} while (start >= 0 && end < numChildren);
				}

				// Fallback of a tenth of the visible extent, also used for horizontal steps.
				return visibleRect.height / 10;
			} else {
				return visibleRect.width / 10;
			}
		}

		/**
		 * A block step moves a full visible height or width.
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
		}

		/**
		 * Always matches the viewport width since horizontal scrolling is disabled in
		 * ParameterListScrollPane.
		 */
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		/**
		 * Stretches to the viewport height only while that height lies between the preferred and
		 * maximum heights; otherwise the pane keeps its own height and scrolls or leaves space.
		 */
		public boolean getScrollableTracksViewportHeight() {
			if (getParent() instanceof JViewport) {
				int h = ((JViewport)getParent()).getHeight();
				return (h > getPreferredSize().height) && (h < getMaximumSize().height);
			} else {
				return false;
			}
		}
	}

	/**
	 * Transparent scroll pane for the parameter rows whose minimum and maximum come from the rows
	 * plus insets and viewport border, so the split pane respects the parameter pane's limits.
	 */
	private static class ParameterListScrollPane extends JScrollPane {

		ParameterListScrollPane(Component pane) {
			super(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			getViewport().setOpaque(false);
			setOpaque(false);
			setViewportBorder(BorderFactory.createLoweredBevelBorder());
			setBorder(null);
		}

		/**
		 * With a view minimum of 200x60, no insets and a border inset of 2 on each side, the
		 * result is 204x64.
		 */
		public Dimension getMinimumSize() {
			Dimension size = null;
			JViewport jviewport = getViewport();
			if (jviewport != null) {
				Component view = jviewport.getView();
				if (view != null) {
					size = new Dimension(view.getMinimumSize());
					// Add the insets of the ParameterListScrollPane.
					Insets insets = getInsets();
					size.width += insets.left + insets.right;
					size.height += insets.top + insets.bottom;
					// Add the viewport border to the minimum size.
					Border border = getViewportBorder();
					if (border != null) {
						insets = border.getBorderInsets(this);
						size.width += insets.left + insets.right;
						size.height += insets.top + insets.bottom;
					}
				}
			}
			if (size == null)
				size = super.getMinimumSize();
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = null;
			JViewport jviewport = getViewport();
			if (jviewport != null) {
				Component view = jviewport.getView();
				if (view != null) {
					size = new Dimension(view.getMaximumSize());
					// Add the insets of the ParameterListScrollPane.
					Insets insets = getInsets();
					size.width += insets.left + insets.right;
					size.height += insets.top + insets.bottom;
					// Add the viewport border to the maximum size.
					Border border = getViewportBorder();
					if (border != null) {
						insets = border.getBorderInsets(this);
						size.width += insets.left + insets.right;
						size.height += insets.top + insets.bottom;
					}
				}
			}
			if (size == null)
				size = super.getMaximumSize();
			return size;
		}

		/**
		 * NonOpaqueViewport keeps the viewport transparent along with the pane.
		 */
		protected JViewport createViewport() {
			return new NonOpaqueViewport();
		}
	}

	/**
	 * Scroll pane for the description with an always-visible vertical bar and size limits keeping
	 * it short and narrow.
	 */
	private static class DescriptionScrollPane extends JScrollPane {

		DescriptionScrollPane(Component view) {
			super(view, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			setViewportBorder(BorderFactory.createLoweredBevelBorder());
			setBorder(null);
		}

		/**
		 * Width is capped at 340, and height is at least five text lines plus insets but never
		 * more than 100; with 15-pixel lines and 4 pixels of insets the floor is 79, and 20-pixel
		 * lines give 104, capped to 100.
		 */
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();

			// Capped before the height logic.
			size.width = Math.min(size.width, 340);	// Make sure it's not too wide.

			JViewport jviewport = getViewport();
			if (jviewport != null) {
				Component view = jviewport.getView();
				Insets insets = ((JComponent)view).getInsets();
				// The view's font metrics decide the five-line floor.
				int textHeight = view.getFontMetrics(view.getFont()).getHeight() * 5;
				size.height = Math.max(size.height, textHeight + insets.top + insets.bottom);
			}
			size.height = Math.min(size.height, 100);	// Make sure it's not too tall.

			return size;
		}

		/**
		 * Inside a split pane the minimum height is the split pane's height less insets, divider
		 * and the other half's maximum height, so the description takes any space the parameters
		 * cannot use; height 300, divider 5 and a parameter maximum of 200 give 95.
		 */
		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			if (getParent() instanceof JSplitPane) {
				// Make the minimum height equal to that of the allotted divider location.
				JSplitPane splitPane = (JSplitPane)getParent();
				int height = splitPane.getSize().height;
				Insets insets = splitPane.getInsets();
				if (insets != null)
					height -= insets.top + insets.bottom;
				// The divider size is zero when only one half shows.
				height -= splitPane.getDividerSize();
				Component comp = splitPane.getBottomComponent();
				if (comp == this)
					comp = splitPane.getTopComponent();
				if (comp != null && comp.isVisible())
					height -= comp.getMaximumSize().height;

				size.height = Math.max(height, size.height);
			}
			return size;
		}
	}

	/**
	 * Checkbox editor for a true/false pair; getValue returns whichever choice spells the current
	 * state, keeping the server's casing, so choices {"False","True"} give "True" when ticked.
	 */
	private static class ParameterCheckBox extends JCheckBox implements Parameter {

		private final Object key;
		private boolean defaultValue;
		private final Object[] choices;

		ParameterCheckBox(String name, Object key, Object[] choices, Object defValue, Object currentValue) {
			super(name);
			setName(name);
			this.key = key;
			this.choices = choices;
			setDefaultValue(defValue);
			setValue(currentValue);
		}

		public Object getKey() {
			return key;
		}

		/**
		 * Only a case-insensitive "true" ticks the box; any other non-null text unticks it and
		 * null falls back to the default.
		 */
		public void setValue(Object v) {
			if (v != null) {
				setSelected("true".equalsIgnoreCase(v.toString()));
			} else {
				setDefault();
			}
		}

		/**
		 * The default is set in the constructor before the value, so setValue(null) there already
		 * has a default to apply.
		 */
		public Object getValue() {
			String value = String.valueOf(isSelected());
			if (value.equalsIgnoreCase(choices[0].toString())) {
				return choices[0];
			} else if (value.equalsIgnoreCase(choices[1].toString())) {
				return choices[1];
			}
			return String.valueOf(defaultValue);
		}

		public void setDefaultValue(Object v) {
			defaultValue = (v != null) && "true".equalsIgnoreCase(v.toString());
		}

		public Object getDefaultValue() {
			return (defaultValue ? Boolean.TRUE : Boolean.FALSE).toString();
		}

		public void setDefault() {
			setSelected(defaultValue);
		}

		/**
		 * Minimum and maximum heights are pinned to the preferred height so rows never stretch or
		 * squash vertically; the same rule recurs in the other editors.
		 */
		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			size.height = Math.max(size.height, getPreferredSize().height);
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			size.height = Math.min(size.height, getPreferredSize().height);
			return size;
		}
	}

	/**
	 * Combo box editor that also reports selection changes as ChangeEvents for ParameterLabel.
	 */
	public static class ParameterComboBox extends JComboBox implements Parameter {

		private final Object key;
		private Object defaultValue;
		private ChangeEvent changeEvent;

		public ParameterComboBox(String name, Object key, ComboBoxModel choices) {
			this(name, key, choices, "", "");
		}

		/**
		 * The default is stored before setValue so a null current value selects it.
		 */
		public ParameterComboBox(String name, Object key, ComboBoxModel choices, Object defValue, Object currentValue) {
			super(choices);
			setName(name);
			this.key = key;
			setDefaultValue(defValue);
			// OptionListRenderer is installed only for server-resolved models, which hold loading
			// and error items.
			if (getModel() instanceof OptionComboBoxModel)
				setRenderer(new OptionListRenderer());
			setValue(currentValue);
		}

		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			size.height = Math.max(size.height, getPreferredSize().height);
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			size.height = Math.min(size.height, getPreferredSize().height);
			return size;
		}

		public Object getKey() {
			return key;
		}

		public void setValue(Object v) {
			if (v != null) {
				setSelectedItem(v);
			} else {
				setDefault();
			}
		}

		public Object getValue() {
			return getSelectedItem();
		}

		public void setDefaultValue(Object v) {
			defaultValue = v;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefault() {
			setSelectedItem(defaultValue);
		}

		public void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
		}

		public void removeChangeListener(ChangeListener l) {
			listenerList.remove(ChangeListener.class, l);
		}

		public ChangeListener[] getChangeListeners() {
			return listenerList.getListeners(ChangeListener.class);
		}

		/**
		 * Walks listener pairs from the end so the most recently added listener hears first; one
		 * ChangeEvent is created lazily and reused.
		 */
		protected void fireStateChanged() {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChangeListener.class) {
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
				}
			}
		}

		/**
		 * The superclass still fires its item events before the change listeners run.
		 */
		protected void selectedItemChanged() {
			super.selectedItemChanged();
			fireStateChanged();
		}
	}

	//
	// Supplies the entries of a combo box whose list changes at run time.
	//
	public interface DYNAMIC_LIST_UPDATER {
		/**
		 * Called once after the combo box exists, with its default; implementations may replace
		 * the box's model.
		 */
		public void setListeningCombobBox(JComboBox<?> comboBox, Object defaultValue);
	}

	/**
	 * Splits on any character of sepChars, trims pieces that contain a space and keeps non-empty
	 * ones; "a, b;;c" with ",;" gives ["a","b","c"], and ",;" alone gives null.
	 */
	private static String[] splitToNonEmptyStrings(String sValue, String sepChars) {
		String [] svReturns = null;
		// sepChars is placed inside square brackets, so each of its characters is a separator.
		if (!Pattern.compile("["+sepChars+"]").matcher(sValue).find()) {
			svReturns = new String[1];
			if (!sValue.trim().isEmpty()) {
				svReturns = new String[1];
				svReturns[0] = sValue.trim();
			}
		} else {
			String [] vs = sValue.split("["+sepChars+"]");
			int count = 0, k = 0;
			// Counts first so the result array has exactly the number of kept pieces.
			for (k = 0; k < vs.length; k++) {
				if (vs[k].indexOf(" ") >= 0) {
					vs[k] = vs[k].trim();
				}
				if (!vs[k].isEmpty()) {
					count++;
				}
			}
			if (count > 0) {
				svReturns = new String[count];
				count = 0;
				for (k = 0; k < vs.length; k++) {
					if (!vs[k].isEmpty()) {
						svReturns[count] = vs[k];
						count++;
					}
				}
			}

		}
		return svReturns;
	}


	/**
	 * Fills a combo box with VM names taken from the global EC2 instance list for its connection.
	 * If setListeningCombobBox finds names already copied it fills the box at once; otherwise it
	 * asks the global list for an update and fills the box when itemsAdded is called back with the
	 * names.
	 */
	static class AWSEc2ListUpdator implements DYNAMIC_LIST_UPDATER, EC2Instance.Ec2ListChangeListener, ItemListener {
		final IMConnection connection;
		private JComboBox<?> listenerComboBox = null;
		private String lastDefaultValue;
		/**
		 * Last names copied or received; cleared by each new ProbePane and by
		 * setListeningCombobBox.
		 */
		private List<EC2Instance> ec2Instances = new ArrayList<EC2Instance>();

		AWSEc2ListUpdator(IMConnection conn) {
			this.connection = conn;
		}

		public void clearEc2Instances() {
			ec2Instances.clear();
		}

		/**
		 * Only the most recent combo box is remembered, so a later call redirects updates to the
		 * new box.
		 */
		@Override
		public void setListeningCombobBox(JComboBox<?> comboBox, Object defaultValue) {
			EC2Instance.GEc2InstanceList globalList = EC2Instance.getGlobalEc2InstList(connection);
			ec2Instances.clear();
			globalList.copyToListIfRecent(ec2Instances, 0L, this);
			// With names at hand the box is filled and this updater listens to its item events.
			if (ec2Instances.size() > 0) {
				String strDefault = (defaultValue != null) ? defaultValue.toString() : null;
				setValuesToCombox(comboBox, ec2Instances, strDefault);
				listenerComboBox = comboBox;
				comboBox.addItemListener(this);
			} else {
				// Will set combobox after retrieval list of Ec2 object from server when it is ready;
				listenerComboBox = comboBox;
				lastDefaultValue = (defaultValue != null)?defaultValue.toString():null;
				// The default is kept for use when the names arrive.
				globalList.updateEc2List(connection, this, 0L);
			}
		}

		/**
		 * Replaces the box's model with the instances' VM names and selects the default when
		 * non-empty, else the first name; an empty list or null box leaves it untouched.
		 */
		void setValuesToCombox(JComboBox<?> comboBox, List<EC2Instance> localList, String defaultValue) {
			if (localList.size() > 0 && comboBox != null) {
				List<String> values = new ArrayList<String>();
				for (int k = 0; k < localList.size(); k++) {
					EC2Instance ec2 = localList.get(k);
					String entry = ec2.getVMName();
					values.add(entry);
				}
				GenericComboBoxModel model = new GenericComboBoxModel(values);
				comboBox.setModel(model);
				// values has one entry per instance, so this holds whenever the outer check
				// passed.
				if (values.size() > 0) {
					if (defaultValue != null && !defaultValue.isEmpty()) {
						comboBox.setSelectedItem(defaultValue);
					} else {
						comboBox.setSelectedItem(values.get(0));
					}
				}
			}
		}

		@Override
		public void itemsAdded(List<EC2Instance> addedItems) {
			if (this.listenerComboBox != null && addedItems != null) {
				setValuesToCombox(listenerComboBox, addedItems, lastDefaultValue);
				// Remember the received items:
				if (ec2Instances.size() > 0) {
					ec2Instances.clear();
				}
				ec2Instances.addAll(addedItems);

			}
		}

		@Override
		public void itemChanged(EC2Instance ec2,String event) {
		}

		@Override
		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED && listenerComboBox != null) {
				Object item = event.getItem();
				listenerComboBox.setSelectedItem(item.toString());
			}
		}

	}

	/**
	 * Text editor whose values pass through CUtils.sanitizeCSVString on the way in and out.
	 * setDocument moves its DocumentListener along with the document, so any edit fires a
	 * ChangeEvent even after createParameterComponent swaps in a shared Document.
	 */
	public static class ParameterTextField extends PassiveTextField implements Parameter {

		private final Object key;
		private String defaultValue;
		private ChangeEvent changeEvent;
		private DocumentListener changeListener;

		public ParameterTextField(String name, Object key) {
			this(name, key, "", "");
		}

		public ParameterTextField(String name, Object key, Object defValue, Object currentValue) {
			setName(name);
			this.key = key;
			setDefaultValue(defValue);
			setValue(currentValue);
		}

		public Object getKey() {
			return key;
		}

		/**
		 * null falls back to the stored default.
		 */
		public void setValue(Object v) {
			if (v != null) {
				String fieldText = CUtils.sanitizeCSVString(v.toString());
				setText(fieldText);
			} else {
				setDefault();
			}
		}

		/**
		 * The value is sanitized again on read, so text typed by the user is cleaned too.
		 */
		public Object getValue() {
			String fieldText = getText();
			return CUtils.sanitizeCSVString(fieldText);
		}

		public void setDefaultValue(Object val) {
			if (val != null)
			{
				defaultValue = CUtils.sanitizeCSVString(val.toString());
			} else {
				defaultValue = "";
			}
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefault() {
			setText(defaultValue);
		}

		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			size.height = Math.max(size.height, getPreferredSize().height);
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			size.height = Math.min(size.height, getPreferredSize().height);
			return size;
		}

		public void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
		}

		public void removeChangeListener(ChangeListener l) {
			listenerList.remove(ChangeListener.class, l);
		}

		public ChangeListener[] getChangeListeners() {
			return listenerList.getListeners(ChangeListener.class);
		}

		/**
		 * Acts only when the document really changes by equals; the listener leaves the old
		 * document and is attached to the new one, created once and reused.
		 */
		public void setDocument(Document doc) {
			Document oldDoc = getDocument();
			// A null document only detaches the listener.
			if ((doc == null) ? oldDoc != null : !doc.equals(oldDoc)) {
				if (oldDoc != null && changeListener != null)
					oldDoc.removeDocumentListener(changeListener);

				super.setDocument(doc);

				if (doc != null) {
					if (changeListener == null)
						changeListener = new ParameterTextFieldChangeListener();
					doc.addDocumentListener(changeListener);
				}
			}
		}

		/**
		 * Same reverse walk and shared event as in ParameterComboBox.
		 */
		protected void fireStateChanged() {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChangeListener.class) {
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
				}
			}
		}

		private class ParameterTextFieldChangeListener implements DocumentListener {

			public void insertUpdate(DocumentEvent e) {
				fireStateChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				fireStateChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				fireStateChanged();
			}
		}
	}

	/**
	 * Password editor with the same document and change-event handling as ParameterTextField but
	 * no sanitizing; getValue builds a String from the password characters.
	 */
	public static class ParameterPasswordField extends PassivePasswordField implements Parameter {

		private final Object key;
		private String defaultValue;
		private ChangeEvent changeEvent;
		private DocumentListener changeListener;

		public ParameterPasswordField(String name, Object key) {
			this(name, key, "", "");
		}

		public ParameterPasswordField(String name, Object key, Object defValue, Object currentValue) {
			setName(name);
			this.key = key;
			setDefaultValue(defValue);
			setValue(currentValue);
		}

		public Object getKey() {
			return key;
		}

		public void setValue(Object v) {
			if (v != null) {
				setText(v.toString());
			} else {
				setDefault();
			}
		}

		/**
		 * The returned String copies the characters out of the field.
		 */
		public Object getValue() {
			char[] pass = getPassword();
			return new String(pass);
		}

		public void setDefaultValue(Object val) {
			defaultValue = (val != null) ? val.toString() : "";
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefault() {
			setText(defaultValue);
		}

		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			size.height = Math.max(size.height, getPreferredSize().height);
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			size.height = Math.min(size.height, getPreferredSize().height);
			return size;
		}

		public void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
		}

		public void removeChangeListener(ChangeListener l) {
			listenerList.remove(ChangeListener.class, l);
		}

		public ChangeListener[] getChangeListeners() {
			return listenerList.getListeners(ChangeListener.class);
		}

		public void setDocument(Document doc) {
			Document oldDoc = getDocument();
			if ((doc == null) ? oldDoc != null : !doc.equals(oldDoc)) {
				if (oldDoc != null && changeListener != null)
					oldDoc.removeDocumentListener(changeListener);

				super.setDocument(doc);

				if (doc != null) {
					if (changeListener == null)
						changeListener = new ParameterPasswordFieldChangeListener();
					doc.addDocumentListener(changeListener);
				}
			}
		}

		protected void fireStateChanged() {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChangeListener.class) {
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
				}
			}
		}

		private class ParameterPasswordFieldChangeListener implements DocumentListener {

			public void insertUpdate(DocumentEvent e) {
				fireStateChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				fireStateChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				fireStateChanged();
			}
		}
	}

	/**
	 * Community string editor following the ParameterPasswordField pattern on a CommunityField,
	 * with value read from getPassword.
	 */
	public static class ParameterCommunityField extends CommunityField implements Parameter {

		private final Object key;
		private String defaultValue;
		private ChangeEvent changeEvent;
		private DocumentListener changeListener;

		public ParameterCommunityField(String name, Object key) {
			this(name, key, "", "");
		}

		public ParameterCommunityField(String name, Object key, Object defValue, Object currentValue) {
			setName(name);
			this.key = key;
			setDefaultValue(defValue);
			setValue(currentValue);
		}

		public Object getKey() {
			return key;
		}

		public void setValue(Object v) {
			if (v != null) {
				setText(v.toString());
			} else {
				setDefault();
			}
		}

		public Object getValue() {
			char[] pass = getPassword();
			return new String(pass);
		}

		public void setDefaultValue(Object val) {
			defaultValue = (val != null) ? val.toString() : "";
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefault() {
			setText(defaultValue);
		}

		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			size.height = Math.max(size.height, getPreferredSize().height);
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			size.height = Math.min(size.height, getPreferredSize().height);
			return size;
		}

		public void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
		}

		public void removeChangeListener(ChangeListener l) {
			listenerList.remove(ChangeListener.class, l);
		}

		public ChangeListener[] getChangeListeners() {
			return listenerList.getListeners(ChangeListener.class);
		}

		public void setDocument(Document doc) {
			Document oldDoc = getDocument();
			if ((doc == null) ? oldDoc != null : !doc.equals(oldDoc)) {
				if (oldDoc != null && changeListener != null)
					oldDoc.removeDocumentListener(changeListener);

				super.setDocument(doc);

				if (doc != null) {
					if (changeListener == null)
						changeListener = new ParameterPasswordFieldChangeListener();
					doc.addDocumentListener(changeListener);
				}
			}
		}

		protected void fireStateChanged() {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChangeListener.class) {
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
				}
			}
		}

		private class ParameterPasswordFieldChangeListener implements DocumentListener {

			public void insertUpdate(DocumentEvent e) {
				fireStateChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				fireStateChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				fireStateChanged();
			}
		}
	}

	/**
	 * Multi-choice editor shown as a JCheckList table, with checkboxes in column 0 and entries in
	 * column 1. getValue joins the IDs of ticked entries with a comma after each, so ticking a and
	 * c among a, b, c gives "a,c,". It listens to its model so the first real load from the server
	 * rebuilds columns and applies the initial ticks.
	 */
	private static class ParameterCheckList extends JScrollPane implements Parameter, ActionListener, ListDataListener {

		private final Object key;
		/**
		 * Parsed from comma lists; initSelection and setDefault tick entries matching them.
		 */
		private final List<String> defaultValues = new LinkedList<String>();
		private final List<String> currentValues = new LinkedList<String>();
		private final JCheckList checklist;

		private String defaultValueStr;
		private ChangeEvent changeEvent;

		@SuppressWarnings("unchecked")
		ParameterCheckList(String name, Object k, ListModel choices, Object defValues, Object curValues) {
			choices.addListDataListener(this);
			checklist = new JCheckList(choices);
			// A list holding only the loading or error item gets no checkbox column, so the
			// placeholder cannot be ticked, and shows a wait cursor.
			if (choices.getSize() == 1 && (choices.getElementAt(0) == OptionListRenderer.LOADING_MSG || choices.getElementAt(0) instanceof OptionListRenderer.ErrorMessage)) {
				// There is only one item in here.  If it is a loading msg or an error msg, remove the checkboxes.
				TableColumnModel columnModel = checklist.getColumnModel();
				checklist.removeColumn(columnModel.getColumn(0));

				checklist.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			// Single selection keeps actionPerformed toggling one row at a time.
			checklist.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			checklist.addActionListener(this);
			if (choices instanceof OptionComboBoxModel)
				checklist.setDefaultRenderer(Object.class, new OptionListTableRenderer());
			setViewportView(checklist);
			setViewportBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));

			setName(name);
			key = k;
			setDefaultValue(defValues);
			setValue(curValues);
			initSelection();

			TableCellEditor editor = checklist.getDefaultEditor(Boolean.class);
			if (editor != null) {
				editor.addCellEditorListener(new ParameterCheckListChangeListener());
			}
		}

		public Object getKey() {
			return key;
		}

		/**
		 * curValues must be a String or null; "a, b,c" becomes ["a","b","c"], with each piece
		 * trimmed.
		 */
		public void setValue(Object curValues) {
			currentValues.clear();

			if (curValues != null) {
				String currentList = (String)curValues;
				int index = 0;
				int currentLen = currentList.length();
				int comma = currentList.indexOf(',', index);
				// Stops at the last comma, and the remainder after it becomes the final entry.
				while (comma > 0 && index < currentLen) {
					currentValues.add(currentList.substring(index, comma++).trim());
					index = comma;
					comma = currentList.indexOf(',', index);
				}
				if (index < currentLen)
					currentValues.add(currentList.substring(index, currentLen).trim());
			}
		}

		/**
		 * ListEntry items contribute their ID, other items their string form.
		 */
		public Object getValue() {
			int rowCount = checklist.getRowCount();
			StringBuilder str = new StringBuilder(rowCount * 8);

			for (int i = 0;i < rowCount;i++) {
				if (Boolean.TRUE.equals(checklist.getValueAt(i, 0))) {
					Object item = checklist.getValueAt(i, 1);
					if (item instanceof ListEntry)
						item = ((ListEntry)item).getID();
					str.append(item).append(',');
				}
			}

			return new String(str);
		}

		/**
		 * Requires a non-null String; it is kept verbatim for getDefaultValue and split like
		 * setValue.
		 */
		public void setDefaultValue(Object defValues) {
			String defaultList = defaultValueStr = (String)defValues;

			defaultValues.clear();
			int index = 0;
			int end = defaultList.length();
			int comma = defaultList.indexOf(',', index);
			while (comma > 0 && index < end) {
				defaultValues.add(defaultList.substring(index, comma++).trim());
				index = comma;
				comma = defaultList.indexOf(',', index);
			}
			if (index < end)
				defaultValues.add(defaultList.substring(index, end).trim());
		}

		public Object getDefaultValue() {
			return defaultValueStr;
		}

		/**
		 * Works only while the checkbox column exists; each default matches at most one row
		 * because matches are removed from a copy, so defaults [a] with two rows named a tick only
		 * the first.
		 */
		public void setDefault() {
			if (checklist.getColumnCount() > 1) {
				List<String> choices = new LinkedList<String>(defaultValues);
				int rowCount = checklist.getRowCount();

				for (int i = 0;i < rowCount;i++) {
					Object item = checklist.getValueAt(i, 1);
					if (item instanceof ListEntry)
						item = ((ListEntry)item).getID();
					// Rows not named in the defaults are unticked.
					checklist.setValueAt(choices.remove(item) ? Boolean.TRUE : Boolean.FALSE, i, 0);
				}
			}
		}

		/**
		 * The table's action toggles the checkbox of the selected row.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() == checklist) {
				int[] rows = checklist.getSelectedRows();
				int numRows = rows.length;

				for (int i = 0;i < numRows;i++) {
					int row = rows[i];
					Object o = checklist.getValueAt(row, 0);
					if (o instanceof Boolean) {
						Boolean value = (Boolean)o;
						value = value.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
						checklist.setValueAt(value, row, 0);
					}
				}
			}
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		/**
		 * Preferred height fits up to four rows; width is 70 and the layout widens it.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(70, getHeight(4));
		}

		/**
		 * Grows to at most 100 rows high.
		 */
		public Dimension getMaximumSize() {
			return new Dimension(Short.MAX_VALUE, getHeight(100));
		}

		/**
		 * Runs when the model adds entries, mainly on the first load from the server: columns are
		 * rebuilt, the list hides when empty, a lone placeholder loses its checkbox column,
		 * initial ticks are applied and the parent revalidated so the new height is laid out.
		 */
		public void intervalAdded(ListDataEvent e) {
			// Rebuilding from the model restores the checkbox column removed for the placeholder.
			checklist.createDefaultColumnsFromModel();
			setVisible(checklist.getRowCount() > 0);

			Cursor cursor = null;
			// Only a loading placeholder gets the wait cursor; an error item gets the normal one.
			if (checklist.getRowCount() == 1 && checklist.getColumnCount() > 1) {
				// Got one item in the list; if it is either a loading message or an error message, remove the checkbox.
				Object value0 = checklist.getValueAt(0, 1);
				if (value0 == OptionListRenderer.LOADING_MSG || value0 instanceof OptionListRenderer.ErrorMessage) {
					TableColumnModel columnModel = checklist.getColumnModel();
					checklist.removeColumn(columnModel.getColumn(0));

					if (value0 == OptionListRenderer.LOADING_MSG)
						cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				}
			}
			checklist.setCursor(cursor);

			initSelection();
			invalidate();

			// Swing parents revalidate; plain AWT parents are invalidated and validated at once.
			Container parent = getParent();
			if (parent instanceof JComponent) {
				((JComponent)parent).revalidate();
			} else if (parent != null) {
				parent.invalidate();
				parent.validate();
			}
		}

		public void intervalRemoved(ListDataEvent e) {
			// NOP
		}

		public void contentsChanged(ListDataEvent e) {
			// NOP
		}

		public void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
		}

		public void removeChangeListener(ChangeListener l) {
			listenerList.remove(ChangeListener.class, l);
		}

		public ChangeListener[] getChangeListeners() {
			return listenerList.getListeners(ChangeListener.class);
		}

		protected void fireStateChanged() {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChangeListener.class) {
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
				}
			}
		}

		/**
		 * Applies current values when any are left, otherwise the defaults. Matched entries are
		 * removed from currentValues, so once every current value has been applied later calls
		 * fall back to defaults; current [a] loaded with rows a, b ticks a and empties the list.
		 */
		protected void initSelection() {
			if (checklist.getColumnCount() > 1) {
				if (currentValues != null && currentValues.size() > 0) {
					int rowCount = checklist.getRowCount();

					for (int i = 0;i < rowCount;i++) {
						Object item = checklist.getValueAt(i, 1);
						if (item instanceof ListEntry)
							item = ((ListEntry)item).getID();
						// Each current value ticks at most one row.
						checklist.setValueAt(currentValues.remove(item) ? Boolean.TRUE : Boolean.FALSE, i, 0);
					}
				} else {
					setDefault();
				}
			}
		}

		/**
		 * Height is (row height + row margin) times the row count, clamped to between 1 and
		 * maxRows, plus any visible horizontal scrollbar, the table insets, the viewport border
		 * and this pane's insets; rows of 16 with margin 1 and 10 entries with maxRows 4 give 68
		 * before borders, and the viewport border adds 4 more.
		 */
		protected int getHeight(int maxRows) {
			int height = checklist.getRowHeight() + checklist.getRowMargin();
			int numRows = checklist.getRowCount();

			// An empty list still reserves one row.
			if (numRows > maxRows)
				numRows = maxRows;
			else if (numRows == 0)
				numRows = 1;
			height *= numRows;

			JScrollBar hsb = getHorizontalScrollBar();
			if (hsb != null && hsb.isShowing()) {
				height += hsb.getHeight();
			}

			Insets insets = checklist.getInsets();
			height += insets.top + insets.bottom;

			Border border = getViewportBorder();
			if (border != null) {
				insets = border.getBorderInsets(this);
				height += insets.top + insets.bottom;
			}

			insets = getInsets();
			height += insets.top + insets.bottom;

			return height;
		}

		/**
		 * A committed checkbox edit fires a change so ParameterLabel can tick itself.
		 */
		private class ParameterCheckListChangeListener implements CellEditorListener {

			public void editingStopped(ChangeEvent e) {
				fireStateChanged();
			}

			public void editingCanceled(ChangeEvent e) {
				// NOP
			}
		}
	}

	/**
	 * Label row for multiple-edit mode: a checkbox, a 4-pixel strut, glue and the original label.
	 * The checkbox ticks itself when the parameter's value moves away from its default and never
	 * unticks by itself; getParameters returns only ticked rows.
	 */
	public static class ParameterLabel extends Container implements ChangeListener {

		private final JCheckBox checkbox = new JCheckBox("");
		private final Parameter parameter;

		public ParameterLabel(Parameter param, Component label, boolean selected) {
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			parameter = param;

			// Listening on the parameter is what lets edits tick the box.
			parameter.addChangeListener(this);

			add(checkbox);
			Dimension strut = new Dimension(4, 0);
			add(new Box.Filler(strut, strut, new Dimension(4, 1)));
			add(Box.createHorizontalGlue());
			if (label != null) {
				label.setFocusable(false);
				add(label);
			}

			setSelected(selected);
			setFocusable(false);
		}

		/**
		 * Children follow the effective enabled state read back after super.setEnabled.
		 */
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			b = isEnabled();

			Component[] children = getComponents();
			for (Component element : children)
				element.setEnabled(b);
		}

		public void setSelected(boolean b) {
			checkbox.setSelected(b);
		}

		public boolean isSelected() {
			return checkbox.isSelected();
		}

		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			size.height = Math.max(size.height, getPreferredSize().height);
			return size;
		}

		public Dimension getMaximumSize() {
			Dimension size = super.getMaximumSize();
			size.height = Math.min(size.height, getPreferredSize().height);
			return size;
		}

		/**
		 * Compares value and default with null-safe equality; a default of "161" edited to "162"
		 * ticks the box.
		 */
		public void stateChanged(ChangeEvent e) {
			if (!isSelected()) {
				Object value = parameter.getValue();
				if (!((value == null) ? parameter.getDefaultValue() == null : value.equals(parameter.getDefaultValue())))
					setSelected(true);
			}
		}
	}

	/**
	 * Column layout bound to one container; with more than one row its minimum height is the
	 * inherited minimumRowHeight plus insets, not the sum of all rows, so the scroll pane can
	 * shrink and scroll.
	 */
	private static class ParameterLayout extends ColumnLayout {

		public ParameterLayout(Container target, int hgap, int vgap) {
			super(target, hgap, vgap);
		}

		/**
		 * Two or fewer children make a single row and keep the superclass minimum.
		 */
		public Dimension minimumLayoutSize(Container pane) {
			Dimension size = super.minimumLayoutSize(pane);
			if (pane.getComponentCount() > 2) {
				Insets insets = pane.getInsets();
				size.height = minimumRowHeight + insets.top + insets.bottom;
			}
			return size;
		}

		/**
		 * Using this layout on another container throws an AWTError.
		 */
		protected void checkContainer(Container pane) {
			if (target != pane) {
				throw new AWTError("ParameterLayout can not be shared.");
			}
		}
	}

	/**
	 * Shows or hides every entry of a row when its editor is shown or hidden, so labels and
	 * Refresh buttons follow the editor.
	 */
	private static class ParameterVisiblityConditional extends ComponentAdapter {

		private final Component[] components;

		ParameterVisiblityConditional(Component[] comps) {
			components = comps;
		}

		public void componentShown(ComponentEvent e) {
			for (Component child : components)
				child.setVisible(true);
		}

		public void componentHidden(ComponentEvent e) {
			for (Component child : components)
				child.setVisible(false);
		}
	}

	/**
	 * Dialog collecting resolution inputs: OK only hides it and clears cancelled, the OK button
	 * stays enabled and nothing is saved to preferences.
	 */
	private static class RequiredParamsDialog extends EditProbeDialog {

		public RequiredParamsDialog(Dialog d, IMConnection conn) {
			super(d, conn, null);
		}

		public RequiredParamsDialog(Frame f, IMConnection conn) {
			super(f, conn, null);
		}

		public void save(Preferences prefs) {
			// Do nothing.
		}

		/**
		 * OK skips the superclass handling and leaves the caller to read values after the modal
		 * dialog returns.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			if (source == ok) {
				setVisible(false);
				cancelled = false;
			} else {
				super.actionPerformed(evt);
			}
		}

		/**
		 * Re-enabled after the superclass runs, which may have changed it.
		 */
		protected void setSelectedProbe(Probe probe) {
			super.setSelectedProbe(probe);
			ok.setEnabled(true);	// Leave this on always.
		}

		protected void init(IMConnection conn) {
			super.init(conn);
			ok.setEnabled(true);	// Leave this on always.
		}
	}

	/**
	 * Wraps a focus policy so keyboard traversal skips the description and initial focus goes to
	 * the first focusable component in the parameter pane.
	 */
	private static class ProbePaneFocusTraversalPolicy extends FocusTraversalPolicy {

		private final FocusTraversalPolicy defaultPolicy;
		private final Component skippedComponent;
		private final Container parameterContainer;

		ProbePaneFocusTraversalPolicy(FocusTraversalPolicy policy, Component comp, Container params) {
			defaultPolicy = policy;
			skippedComponent = comp;
			parameterContainer = params;
		}

		/**
		 * Skips at most one step, which is enough because only the description is skipped.
		 */
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
			Component comp = defaultPolicy.getComponentAfter(focusCycleRoot, aComponent);
			if (comp == skippedComponent)
				comp = defaultPolicy.getComponentAfter(focusCycleRoot, skippedComponent);
			return comp;
		}

		public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
			Component comp = defaultPolicy.getComponentBefore(focusCycleRoot, aComponent);
			if (comp == skippedComponent)
				comp = defaultPolicy.getComponentBefore(focusCycleRoot, skippedComponent);
			return comp;
		}

		/**
		 * When the wrapped policy starts on the description, the next component is used.
		 */
		public Component getFirstComponent(Container focusCycleRoot) {
			Component comp = defaultPolicy.getFirstComponent(focusCycleRoot);
			if (comp == skippedComponent)
				comp = getComponentAfter(focusCycleRoot, skippedComponent);
			return comp;
		}

		public Component getLastComponent(Container focusCycleRoot) {
			Component comp = defaultPolicy.getLastComponent(focusCycleRoot);
			if (comp == skippedComponent)
				comp = getComponentBefore(focusCycleRoot, skippedComponent);
			return comp;
		}

		public Component getDefaultComponent(Container focusCycleRoot) {
			Component comp = defaultPolicy.getDefaultComponent(focusCycleRoot);
			if (comp == skippedComponent)
				comp = getComponentAfter(focusCycleRoot, skippedComponent);
			return comp;
		}

		/**
		 * Labels and ParameterLabels are made non-focusable, so the first focusable parameter
		 * component takes initial focus; without one the wrapped policy decides, minus the
		 * description.
		 */
		public Component getInitialComponent(Window window) {
			Component comp = getFirstFocusableParameter();
			if (comp == null) {
				comp = defaultPolicy.getInitialComponent(window);
				if (comp == skippedComponent)
					comp = getComponentAfter(window, skippedComponent);
			}
			return comp;
		}

		protected Component getFirstFocusableParameter() {
			Component comp = null;
			if (parameterContainer != null) {
				for (int i = 0;comp == null && i < parameterContainer.getComponentCount();i++) {
					Component c = parameterContainer.getComponent(i);
					if (c.isFocusable())
						comp = c;
				}
			}
			return comp;
		}
	}
}

/*
 * Shows one device's network interfaces in a sortable table and turns edits in that table into map
 * changes and server attribute requests. The pane builds the table, its renderers, comparators,
 * key bindings and action map, then follows its document panel: a map change moves its listeners
 * to the new map, and enabled or editing changes decide whether the table is usable and editable.
 * The nested table model keeps a filtered copy of a full interface list, optionally leaving out
 * interfaces without an IP address, and stays in step with that list through add and remove
 * callbacks. Edits to the Show column go back through the pane as show or hide edits on the map.
 * Edits to the ignore columns are sent to the server as boolean edge attributes, one row at a time
 * or batched for a whole column.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.BatchEditableTableModel;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DShowEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.INDEXABLE_OBJECT;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel hosting the interface table for one device of the map shown by a document panel. It
 * listens to that panel and its map, receives Kali responses and updates, and saves the table
 * layout under a per-device preference key.
 */
public class InterfaceListPane extends CGenericPanel
   implements PropertyChangeListener,
              PrefsSavable,
              KaliEventListener,
              Interface.InterfaceViewer,
              Interface.LinkUpdateListener
{
   // the maintenance column is currently disabled
   protected static final boolean SHOW_MAINTENANCED_COLUMN = false;

   /*****************************************
    * PUBLIC CONSTANTS
    *****************************************/

   public static final String DISPLAY_UNNUMBERED_INTERFACES = "displayunnumberedinterfaces";
   public static final String ALLOW_PERIODIC_REPROBE = "allowreprobe";

   /*****************************************
    * PROTECTED CONSTANTS
    *****************************************/
   // edge attribute names sent to the server
   protected static final String	INTERFACE_IGNORE_ERRORS = "interface.ignoreerrors";
   /**
    * The errors, discards and utilization names without Tx or Rx are the combined attributes used
    * when separateTxAndRxIgnores is false; a Tx or an Rx column of the same kind then sends the
    * same combined name.
    */
   protected static final String	INTERFACE_IGNORE_DISCARDS = "interface.ignorediscards";
   protected static final String	INTERFACE_IGNORE_UTILIZATION = "interface.ignoreutilization";
   
   /**
    * The Tx-only names here and the Rx-only names below are sent only when the server supports
    * separate Tx and Rx ignores; each goes out with the value "true" or "false" from
    * Boolean.toString.
    */
   protected static final String	INTERFACE_IGNORE_TX_ERRORS = "interface.ignoretxerrors";
   protected static final String	INTERFACE_IGNORE_TX_DISCARDS = "interface.ignoretxdiscards";
   protected static final String	INTERFACE_IGNORE_TX_UTILIZATION = "interface.ignoretxutilization";

   protected static final String	INTERFACE_IGNORE_RX_ERRORS = "interface.ignorerxerrors";
   protected static final String	INTERFACE_IGNORE_RX_DISCARDS = "interface.ignorerxdiscards";
   protected static final String	INTERFACE_IGNORE_RX_UTILIZATION = "interface.ignorerxutilization";

   /*****************************************
    * PROTECTED DATA
    *****************************************/

   /** interface list of this map's interfaces **/
   protected final Interface.InterfaceList interfaceList;
   
   /** the document panel showing the map **/
   protected final CIMDocPanel docPanel;
   /** state flag for the open/close of a document **/
   protected boolean isOpen = false;

   /** the interface list table **/
   protected final GenericTableList interfaceTable = new GenericTableList();
   /** the interface list table model **/
   protected final InterfaceTableModel interfaceTableModel;
   /** the ID of the device these interfaces represent **/
   protected final Object deviceID;
   /** the preferences key for saving this panel's info **/
   protected final String prefsKey;
   /** parent window **/
   protected final CGenericDialog parentWind;
   
   protected final String viewID;
   /** scroll pane to hold me **/
   private JScrollPane scrollPane = null;
   /** server supports per-interface ignore settings **/
   protected boolean interfaceLevelIgnores = false;
   /** server supports separate Tx and Rx ignore settings **/
   protected boolean separateTxAndRxIgnores = false;
   
  
   /*****************************************
    * PUBLIC METHODS
    *****************************************/

   public InterfaceListPane(CGenericDialog hostingWind, String viewId, CIMDocPanel pane, String name, Object deviceId, List<String>	linkIds, Interface.InterfaceList interfaceList)
   {
      // Steps run in a fixed order: the server capability flags and map ID must exist before the
      // model is created, the model before the action map and renderers, and the column model
      // before widths are set. Listeners on the document panel are added last.
      String title;
      
      parentWind = hostingWind;
      viewID = viewId;
      title = "";
      
      if (name != null)
         {
         title = GUIResources.getText("title", "Interfaces for {0}");
         }
      else
         {
         title = GUIResources.getText("title", "Device Interfaces");
         }
      this.interfaceList = interfaceList;

      // The chosen title is also stored on the table as its print job name client property.
      interfaceTable.putClientProperty("print-job.name", title);

      // init data
      docPanel = pane;
      deviceID = deviceId;

      String mapID = null;

      // With no document panel, mapID stays null and both ignore flags stay false, so the
      // preference key gets no map segment.
      if (docPanel != null)
         {
          Map map = docPanel.getMap();
         
          if (map != null)
             mapID = map.getID().toString();
          else
             {
             // Without a map, the map ID is derived from the device ID by cutting it at its last
             // "-r" marker, so "node5-r2" gives "node5"; a marker at position 0, or no marker at
             // all, leaves the whole ID.
             mapID = deviceId.toString();
             
             int k = mapID.lastIndexOf( "-r" );
             
             if ( k > 0 )
                mapID = mapID.substring( 0, k );
             }
          // special ignore setting checkbox actions for newer servers
          IMConnection con = docPanel.getServer();
          if (con != null)
		  {
			  // Per-interface ignore columns become editable only on servers not older than "6.0",
			  // and separate Tx and Rx attributes are sent only to servers not older than "6.4";
			  // both flags stay false when no server is known.
			  interfaceLevelIgnores = !con.isServerVersionOlderThan("6.0");
			  separateTxAndRxIgnores = !con.isServerVersionOlderThan("6.4");
		  }
         }
      
      // The key is "windows/interfaces/", then the map ID and a slash when one is known, then the
      // device ID; map "m1" and device "d9" give "windows/interfaces/m1/d9".
      StringBuilder str = new StringBuilder( 42 );
      
      str.append( "windows/interfaces/" );
      
      if ( mapID != null )
         str.append( mapID ).append( '/' );
      
      str.append( deviceID );
   
      prefsKey = new String(str);
      
     // The model gets the capability flags and map ID worked out above, and serves both as the
     // table's data and as its converter for cell text through dataToString.
     this.interfaceTableModel = new InterfaceTableModel(interfaceList, this, docPanel,interfaceLevelIgnores, separateTxAndRxIgnores, mapID);
      interfaceTable.setModel(interfaceTableModel);
      interfaceTable.setDataConverter(interfaceTableModel);

      // Context menu entries are read from these resource files and looked up under the
      // "interfaces" prefix.
      interfaceTable.setContextMenuResourceFiles("com/dalteren/resource/edgemenu",
                                                 "com/dalteren/resource/menu",
                                                 "com/dalteren/resource/menu_default");
      interfaceTable.setContextMenuResourcePrefix("interfaces");
      
      interfaceTable.setColumnEditAllowed(true);

   	  // The pane's actions are copied into a fresh map whose parent is the table's own map. A pane
   	  // action therefore wins over a table action with the same key, while the table's default
   	  // bindings still resolve through the parent; with no table map, the pane's map is used
   	  // directly.
   	  ActionMap actions = installInterfaceActionMap();
      ActionMap listActions = interfaceTable.getActionMap();

      if (listActions != null)
         {
         ActionMap newActionMap = new ActionMap();
         
         Object[] keys = actions.keys();
         int numKeys = keys.length;
         
         for (int i = 0; i < numKeys; i++)
            {
            Object key = keys[i];
            if (key != null)
               newActionMap.put(key, actions.get(key));
            }
         newActionMap.setParent(listActions);
         // The merged map must be installed before the "clear" and toggle actions are added below,
         // because those calls write into whatever map the table holds at that moment.
         interfaceTable.setActionMap(newActionMap);
         }
      else
         {
         interfaceTable.setActionMap(actions);
         }

      // Bindings go into the table's ancestor-of-focused-component input map; Tab and the delete
      // keys are bound only when their actions were installed, so a missing action leaves its key
      // unbound.
      InputMap inputMap = interfaceTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      Object cmd = "edit-map";
      Action action = actions.get(cmd);
      if (action != null)
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cmd);
         
      // Delete and Backspace both run "remove-edge", and the same action is also stored as the
      // table's "clear" action.
      cmd = "remove-edge";
      action = actions.get(cmd);
      if (action != null)
         {
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), cmd);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), cmd);
         interfaceTable.getActionMap().put("clear", action);
         }
      // The space bar toggles whether the selected interfaces are shown.
      action = new JCheckList.ToggleBooleanAction(interfaceTable, InterfaceTableModel.VISIBLE_COL);
      // The toggle action is stored under its own NAME value, so the Space binding and the action
      // map share one key; it works on VISIBLE_COL.
      cmd = action.getValue(Action.NAME);
      interfaceTable.getActionMap().put(cmd, action);
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), cmd);

      interfaceTable.setGridColor(Color.lightGray);
   
    // Horizontal grid lines are drawn only when row striping is off, so striped rows are not also
    // ruled.
    interfaceTable.setShowHorizontalLines( ! interfaceTable.isRowStriping() );
   	
    interfaceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
   	
    // Default renderers follow the classes that getColumnClass returns: Long for the two speed
    // columns, Integer for index and VLAN, String for text, Interface.Status for status, and
    // Boolean for Show and the six ignore columns.
    interfaceTable.setDefaultRenderer(Long.class, new Interface.SpeedRenderer());
    interfaceTable.setDefaultRenderer(Integer.class, new Interface.NumberRenderer());
    interfaceTable.setDefaultRenderer(String.class, new Interface.LabelRenderer());
    interfaceTable.setDefaultRenderer(Interface.Status.class,
                                      new Interface.StatusRenderer(null));
                         
    interfaceTable.setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);
    // Boolean cells also get a matching editor, so the Show and ignore checkboxes can be edited in
    // place whenever isCellEditable allows it.
    interfaceTable.setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());
   	
    // The preferred viewport is 150 wide and five rows tall, using the table's current row height.
    interfaceTable.setPreferredScrollableViewportSize(new Dimension(150, // width
    interfaceTable.getRowHeight() * 5));	// height
   	
   	// set comparators
   	Comparator<?>[] comparators = new Comparator[interfaceTable.getColumnCount()];
   	// The comparator array has one slot per model column; slots not assigned here, such as those
   	// of the ignore columns, stay null.
   	comparators[InterfaceTableModel.VISIBLE_COL]
   	           = BooleanComparator.INSTANCE;
   	comparators[InterfaceTableModel.STATUS_COL]
   	           = Interface.StatusComparator.INSTANCE;
   	comparators[InterfaceTableModel.ALIAS_COL]
   	           = StringComparator.INSTANCE;
   	comparators[InterfaceTableModel.NAME_COL]
   	           = StringComparator.INSTANCE;
   	comparators[InterfaceTableModel.DESCR_COL]
   	           = StringComparator.INSTANCE;
   	comparators[InterfaceTableModel.TYPE_COL]
   	           = StringComparator.INSTANCE;
   	comparators[InterfaceTableModel.SPEED_COL]
   	           = NumberComparator.INSTANCE;
   	comparators[InterfaceTableModel.SPEED_RX_COL]
                      = NumberComparator.INSTANCE;
   	comparators[InterfaceTableModel.INDEX_COL]
   	           = NumberComparator.INSTANCE;
   	comparators[InterfaceTableModel.VLAN_COL]
   	           = NumberComparator.INSTANCE;
    interfaceTable.setColumnComparators(comparators);
   	
   	// format the table columns
   	TableColumnModel columnModel = interfaceTable.getColumnModel();
   	TableColumn column;
   	int w;
      // The Show column is fixed at its title's text width plus 16, with equal minimum, maximum
      // and preferred widths and resizing turned off, so it cannot be dragged.
      column = columnModel.getColumn(InterfaceTableModel.VISIBLE_COL);
   	w = 16 + GraphicsUtilities.getTextWidth(InterfaceTableModel.COLUMN_TITLES[InterfaceTableModel.VISIBLE_COL],
                                              interfaceTable.getFont() );
   	column.setWidth(w);
   	column.setMaxWidth(w);
   	column.setMinWidth(w);
   	column.setMaxWidth(w);
    column.setPreferredWidth(w);
   	column.setResizable(false);
   	
   	JTableHeader header = interfaceTable.getTableHeader();
   	
   	// The margin is 2 when CUtils.isMac is true, and otherwise 2 plus twice the horizontal
   	// intercell spacing; a spacing of 1 gives 4.
   	int headerMargin = 2 +
   		(CUtils.isMac ? 0 :
         (interfaceTable.getIntercellSpacing().width * 2));
   	
   	// The Status width is measured from the header renderer's component for the Status title,
   	// falling back to the header's default renderer when the column has none of its own.
   	column = columnModel.getColumn(InterfaceTableModel.STATUS_COL);
   	TableCellRenderer renderer = column.getHeaderRenderer();
   	if (renderer == null)
   		renderer = header.getDefaultRenderer();
    Component comp = renderer.getTableCellRendererComponent(interfaceTable,
   																											 column.getHeaderValue(),
   																											 false, false, 0,
   InterfaceTableModel.STATUS_COL);
   	Dimension size = comp.getPreferredSize();
   	// The width is the header component's preferred width plus its height plus the margin; a 40 by
   	// 16 header with a margin of 4 gives 60, which is also set as the maximum.
   	w = size.width + size.height + headerMargin;	// a bit wider than
												// the header text
   	column.setPreferredWidth(w);
   	column.setWidth(w);
   	column.setMaxWidth(w);
   	// The VLAN column is found by its title because getColumnIndex matches identifiers, and a
   	// column without its own identifier reports its header value; it then draws numbers through
   	// NonZeroNumberRenderer.
   	String columnTitle = interfaceTableModel.getColumnName(InterfaceTableModel.VLAN_COL);
    column = columnModel.getColumn(columnModel.getColumnIndex(columnTitle));
    column.setCellRenderer(new Interface.NonZeroNumberRenderer());
      
    // MigLayout gets three columns and three rows; only the first row is filled here, by the
    // scroll pane spanning every column.
    MigLayout layout = new MigLayout(
         "insets dialog, fill, hidemode 3",   // layout constraints
         "[align leading]unrelated[align leading]unrelated:push[align trailing]", // column constraints
         "[fill]unrelated[grow 0]related[grow 0]"
        ); // row constraints

    setLayout(layout);
   	
    setOpaque(true);
   
    // add the table in its scroll pane
   	scrollPane = new GenericScrollPane(interfaceTable,
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
   	// The scroll pane is kept in scrollPane, so getInterfaceTableInScrollPane returns this same
   	// instance instead of building a second one.
   	scrollPane.setViewportBorder(null);
   	add(scrollPane, "span,grow,wrap");
   	
    setFocusTraversalKeysEnabled( false );
   	
      // add misc. listeners
      docPanel.addPropertyChangeListener("map", this);
      // The panel follows the "map" and "enabled" changes of the document panel. The closing
      // onChangeMap call, with a null old map, attaches to the current map and sets the first
      // enabled state through the same path that later map changes take.
      docPanel.addPropertyChangeListener("enabled", this);
      onChangeMap(null, docPanel.getMap());
   } // end InterfaceListPane()

   /**
    * Returns the document panel's current map, or null when there is no panel or no map.
    */
   public Map getMap()
      {
       Map this_map = null;
      if (docPanel != null)
         this_map = docPanel.getMap();
         
      return this_map;
      }

   public GenericTableList getInterfaceTable()
      {
      return interfaceTable;
      }
   
   /**
    * Returns the model's filtered list, the one the table rows show, not the full list passed to
    * the constructor.
    */
   public Interface.InterfaceList getInternInterfaceList()
      { return interfaceTableModel.subInterfaceList; }
   
/**
 * Switches whether interfaces without an IP address are listed; the model decides whether a
 * rebuild is needed.
 */
public void onSetDisplayUnnumberedLinks(boolean bSettingOn)
   {
   interfaceTableModel.onSetDisplayUnnumberedLinks(bSettingOn);
   }

public JScrollPane getInterfaceTableInScrollPane()
   {
    // The constructor already sets scrollPane, so a new pane is built here only when that has not
    // happened.
    if (scrollPane == null)
       {
        scrollPane = new GenericScrollPane(interfaceTable,
                                           JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportBorder(null);
       }
    return scrollPane;
   }   

   
/**
 * Registers each interface action through CGenericFrame.addAction into the panel's own action map,
 * creating a map only when none exists; the constructor then copies these actions into the table's
 * map. The flow, statistics, error, utilization and discards actions also receive the device ID.
 */
ActionMap installInterfaceActionMap()
   {
   ActionMap actionmap = getActionMap();
   
   if (actionmap == null)
      actionmap = new ActionMap();
      
      CGenericFrame.addAction(new InterfaceActions.LinkSpeedSetAction(interfaceTable,
      docPanel, 1), actionmap);

      CGenericFrame.addAction(new InterfaceActions.InterfaceRemoveAction(interfaceTable, 
                                                                         docPanel, 1), actionmap);
  
      CGenericFrame.addAction(new InterfaceActions.InterfaceShowAction(interfaceTable, 
                                                                       docPanel, 0, this), actionmap);
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceHideAction(interfaceTable, 
                                                                          docPanel, 0, this), actionmap);
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceAcknowledgeAction(interfaceTable, 
                                                                            docPanel, 1, this), actionmap);
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceUnacknowledgeAction(interfaceTable, 
                                                                            docPanel, 1, this), actionmap);
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceFlowWindowAction(interfaceTable, 
                                                                             docPanel, 1, deviceID), actionmap);
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceChartListAction(interfaceTable, 
                                                                            docPanel, 1), actionmap);
      
      CGenericFrame.addAction(new EditMapAction(docPanel), actionmap);
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceStatsAction(interfaceTable, docPanel, deviceID), actionmap);  
      
      CGenericFrame.addAction(new InterfaceActions.InterfaceNotifierAttachmentAction(interfaceTable, docPanel),
      actionmap);
   
   // support for ignoring utilization, errors, discards
   
   CGenericFrame.addAction(new InterfaceActions.InterfaceErrorAction(interfaceTable, 
                                                                                       docPanel, deviceID, parentWind), actionmap);

   CGenericFrame.addAction(new InterfaceActions.InterfaceUtilizationAction(interfaceTable, 
                                                                                       docPanel, deviceID, parentWind), actionmap);
      
	CGenericFrame.addAction(new InterfaceActions.InterfaceDiscardsAction(interfaceTable, 
                                                                                       docPanel, deviceID, parentWind), actionmap);

   
   return actionmap;
   }

/**
 * Wraps one ID in an element named by wrapper: edge "e12" with "edges" gives "<edges>e12</edges>".
 * obj must be non-null, since toString is called on it.
 */
protected static final String singletonRequestList(Object obj,
                                                   String wrapper)
   {
   String s = obj.toString();
   
   StringBuilder result = new StringBuilder(s.length() + 32);
   result.append("<").append(wrapper).append(">").append(s).append("</").append(wrapper).append(">");
   return result.toString();
   }

/**
 * Sends one boolean edge attribute for the current map through the server connection; nothing is
 * sent when there is no document panel.
 */
protected void setEdgeAttribute(String edgeID, String attributeName, boolean newValue)
   {
   if (docPanel != null)
      {
      IMConnection connection = docPanel.getServer();
      Map map = docPanel.getMap();
      connection.setAttribute(map,
                              singletonRequestList(edgeID, "edges"),
                              attributeName,
                              Boolean.toString(newValue),
                              null);
      }
   }

/**
 * Joins the non-null list items, each followed by a comma, inside one wrapper element: ["a", null,
 * "b"] gives "<edges>a,b,</edges>", and an empty list gives "<edges></edges>".
 */
protected static final String multipleRequestList(List<Object> list, 
                                                  String wrapper)
   {
   StringBuilder result = new StringBuilder(512);
   
   result.append("<").append(wrapper).append(">");
   
   for (Object obj : list)
      {
      if (obj != null)
         result.append(obj).append(",");
      }
   result.append("</").append(wrapper).append(">");
   return result.toString();
   }

/**
 * Works like setEdgeAttribute but sends many edges in one request; null IDs in the list, such as
 * those of rows without an edge, are dropped by multipleRequestList.
 */
protected void setEdgesAttribute(List<Object> list,
                                 String attributeName,   
                                 boolean newValue)
   {
   if (docPanel != null)
      {
      IMConnection connection = docPanel.getServer();
      Map map = docPanel.getMap();
   
      connection.setAttribute(map,
                              multipleRequestList(list, "edges"),
                              attributeName,
                              Boolean.toString(newValue),
                              null);
      }
   }

/**
 * Each per-interface setter sends its attribute only when the interface has an edge ID, because
 * the request is keyed by edge and not by link.
 */
protected void		setInterfaceIgnoreErrors(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_ERRORS, newValue);
   }

protected void		setInterfaceIgnoreDiscards(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_DISCARDS, newValue);
   }

protected void		setInterfaceIgnoreUtilization(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_UTILIZATION, newValue);
   }
   
/**
 * The list forms skip the edge ID check, because setValueForAllRows collects the edge IDs and
 * multipleRequestList drops any nulls among them.
 */
private void		setInterfaceIgnoreErrors(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_ERRORS, newValue);
   }

private void		setInterfaceIgnoreDiscards(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_DISCARDS, newValue);
   }

private void		setInterfaceIgnoreUtilization(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_UTILIZATION, newValue);
   }

/**
 * These Tx-specific setters are reached only when the server supports separate Tx and Rx ignores.
 */
protected void		setInterfaceIgnoreTxErrors(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_TX_ERRORS, newValue);
   }

protected void		setInterfaceIgnoreTxDiscards(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_TX_DISCARDS, newValue);
   }

protected void		setInterfaceIgnoreTxUtilization(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_TX_UTILIZATION, newValue);
   }
   
private void		setInterfaceIgnoreTxErrors(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_TX_ERRORS, newValue);
   }

private void		setInterfaceIgnoreTxDiscards(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_TX_DISCARDS, newValue);
   }

private void		setInterfaceIgnoreTxUtilization(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_TX_UTILIZATION, newValue);
   }

/**
 * These Rx-specific setters are reached only when the server supports separate Tx and Rx ignores.
 */
protected void		setInterfaceIgnoreRxErrors(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_RX_ERRORS, newValue);
   }

protected void		setInterfaceIgnoreRxDiscards(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_RX_DISCARDS, newValue);
   }

protected void		setInterfaceIgnoreRxUtilization(Interface info, boolean newValue)
   {
	   String	e = info.getEdgeID();
	   
	   if (e != null)
		   setEdgeAttribute(e, INTERFACE_IGNORE_RX_UTILIZATION, newValue);
   }
   
private void		setInterfaceIgnoreRxErrors(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_RX_ERRORS, newValue);
   }

private void		setInterfaceIgnoreRxDiscards(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_RX_DISCARDS, newValue);
   }

private void		setInterfaceIgnoreRxUtilization(List<Object> edges, boolean newValue)
   {
	   setEdgesAttribute(edges, INTERFACE_IGNORE_RX_UTILIZATION, newValue);
   }
   
   /**
   	* propertyChange()
   	*	Property Change event callback.
   	*/
   public void propertyChange(PropertyChangeEvent evt)
      {
      // A document panel event named "map", matched ignoring case, moves the listeners to the new
      // map. Any other panel property, which here is "enabled", and any event from the current
      // map, registered as "editor" in onChangeMap, only recompute editability.
      Object source = evt.getSource();
      
      if (source == docPanel)
         {
         if ("map".equalsIgnoreCase(evt.getPropertyName()))
            {
            onChangeMap((Map)evt.getOldValue(), 
                        (Map)evt.getNewValue());
            }
         else
            checkEnabled();
         }
      else if (( docPanel != null ) && (source == docPanel.getMap()))
         checkEnabled();
      } // end propertyChange()
   
   
   /**
   	* onChangeMap()
   	*	Handles map changed event from docPanel.
   	*
   	*	@param oldMap The previous map (possibly null).
   	*	@param newMap The new map (possibly null).
   	*/
   public void onChangeMap(Map oldMap, Map newMap)
      {
      // Listeners move in this order: the old map loses its "editor" and device attribute
      // listeners, isOpen is cleared and editability recomputed, then the new map gains both
      // listeners. isOpen becomes true only when a new map arrives while the server is connected;
      // a null new map leaves it false.
      IMConnection connection;
      
      if (docPanel != null)
         connection = docPanel.getServer();
      else
         connection = null;
      if (oldMap != null)
         {
         oldMap.removePropertyChangeListener("editor", this);
         // The attribute listener is removed by device ID, the same key used when it was added.
         oldMap.removeAttributeListener(deviceID);
         }
      
      isOpen = false;
      checkEnabled();
      
      if (newMap != null)
         {
         newMap.addPropertyChangeListener("editor", this);
         newMap.addAttributeListener(deviceID, this);
         
         if ((connection != null) && connection.isConnected())
            isOpen = true;
         }
   } // end onChangeMap()
   
   
/**
 * checkEnabled()
 * Enable the editor if a modifiable map is being edited.
 */
public void checkEnabled()
   {
    // The table is enabled when the document panel is enabled and its server is connected. The
    // model is editable only when, in addition, the map exists, is enabled and is in editing mode,
    // so editable always implies enabled. With no document panel both stay false.
    boolean isEditing = false;
    boolean isEnabled = false;
    if (docPanel != null)
       {
        IMConnection conn = docPanel.getServer();
        isEnabled = (docPanel.isEnabled() && (conn != null) && conn.isConnected());
        if (isEnabled)
	        {
	        Map map = docPanel.getMap();
	        
	        isEditing = ((map != null) && map.isEnabled() && map.isEditing());
	        }
       }
    interfaceTableModel.setEditable(isEditing);
    interfaceTable.setEnabled(isEnabled);
   
    // Repaint so that the cells redraw with the new enabled and editable state.
    interfaceTable.repaint();
   } // end checkEnabled()
   
   
   public final Interface edgeToInterface(Edge2D edge)
      {
      // The edge's ID must be a String, since it is cast before the lookup; the lookup matches
      // either a link ID or an edge ID.
      return (edgeIdToInterface((String)edge.getID()));
      }

   public final Interface edgeIdToInterface(String edgeId)
      {
      // Delegates to getInterfaceByEdgeId, which matches a row by either its link ID or its edge
      // ID and returns null when no row matches.
      return (interfaceTableModel.getInterfaceByEdgeId(edgeId));
      }

   public final String linkIDToEdgeID(String linkId)
      {
      int index;
      
      // The row search accepts a link ID or an edge ID; the edge ID of the first matching row is
      // returned, or null when no row matches.
      index = interfaceTableModel.getIndexOfInterface(linkId);
      if (index >= 0)
		{
		Interface interphace =  interfaceTableModel.getInterfaceAtRow(index);
		
		if (interphace != null)
			return interphace.getEdgeID();
		}
      return null;
      }

   public final void updateInterfaces(List<String> links)
      {
      }
   
   public final void onAckStatusChanged(String linkId,
                                        Object oldValue,
                                        Object newValue)
      {
      // Calls with a null or empty link ID, or with a null new value, are ignored; otherwise the
      // new value's string form is stored on the matching row's interface, found by ID or edge ID.
      if ((linkId != null) && !linkId.isEmpty() && (newValue != null))
         {
       Interface iface =
                  interfaceTableModel.getInterfaceByID(linkId);
         if (iface != null)
            iface.setAckStatus(newValue.toString());
         }
      } 
   
   public final void replaceInterface(Interface interphace, 
                                      Interface.Status newStatus)
      {
      int index;
      
      // The row is looked up by the interface object itself first and, failing that, by its ID;
      // the given object is then passed to the model's setValueAt for that row. When neither
      // lookup finds a row nothing changes, not even the status.
      index = interfaceTableModel.getRowIndexOf(interphace);
      
      if (index < 0)
		  index = interfaceTableModel.getIndexOfInterface(interphace.getID());
      
      if (index >= 0)
         {
         interphace.setStatus(newStatus);
         interfaceTableModel.setValueAt(interphace, index);
         interfaceTableModel.fireTableRowUpdated(index);
         }
      }
  
   /**
    * Shows the listed links on the map as one Edge2DShowEdit, posted only when it reports itself
    * significant. The document panel and the model are then told, so the affected rows repaint.
    * Nothing happens when there is no map.
    */
   public void showInterfaces( List<Object> links )
      {
      Map map;
      
      map = docPanel.getMap();
      if (map != null)
         {
         Edge2DShowEdit showedit = new Edge2DShowEdit(map, true);
         
          for ( Object l : links )
             {
             showedit.addLink( l );
             }
         
        if (showedit.isSignificant())
            map.postEdit(showedit);
         
         docPanel.onShowInterfaces(links);   
         interfaceTableModel.onShowInterfaces(links);
         }
      }
 
   
   /**
    * Mirrors showInterfaces with the edit built for hiding; the document panel and the model are
    * told even when the edit was not significant.
    */
   public void hideInterfaces( List<Object> links )
      {
      Map map;
      
      map = docPanel.getMap();
      
      if (map != null)
         {
         Edge2DShowEdit hideEdit =
            new Edge2DShowEdit(map, false);
         
          for ( Object l : links )
             {
             hideEdit.addLink( l );
             }
         
        if (hideEdit.isSignificant())
           map.postEdit(hideEdit);
         
         docPanel.onHideInterfaces(links);   
         interfaceTableModel.onHideInterfaces(links);
         }
      
      }
   
   
   /**
   	* save()
      * implements the PrefsSavable interface
   	*  Saves the table settings.
   	*/
   public void save(Preferences prefs)
      {
      // The table saves and restores its own layout under the preferences node supplied by the
      // caller.
      interfaceTable.save(prefs);
      }
   
   /**
   	* init()
   	*  Restores the table settings.
   	*/
   
   public boolean init( Preferences prefs )
      {
      // Returns whatever the table reports about restoring its settings.
      return interfaceTable.init(prefs);
      }
   
   /**
   	* handleKaliResponse()
   	*
   	*	Handles interface list responses from Kali.
   	*/
   public void handleKaliResponse(KaliResponse evt)
      {
      // clear the wait cursor on the parent window
      if ((parentWind != null) &&
          (CGenericFrame.DEFAULT_WAIT_CURSOR ==
         parentWind.getCursor()))
         {
         // The parent window's cursor is cleared only when it is the default wait cursor, compared
         // by identity, so other cursors are left alone.
         parentWind.setCursor(null);
         }
      int error = evt.getResponseCode();
      
      // Only OK responses whose value is a non-empty LinkedList are applied, and the element type
      // is judged by the first element being an Interface.
      if (error == KaliResponse.OK)
         {
         Object value = evt.getValue();
         
         if ((value != null) && (value instanceof LinkedList<?>))
            {
            LinkedList<?> objs = (LinkedList<?>)value;
            
            if ((objs != null) && (objs.size() > 0) &&
                objs.getFirst() instanceof Interface)
               {
                @SuppressWarnings("unchecked")
                LinkedList<Interface> interfaces = (LinkedList<Interface>)objs;
                // The batch goes into the model's filtered list, then the whole table is told that
                // its data changed.
                interfaceTableModel.updateWithInterfaces(interfaces);
                interfaceTableModel.fireTableDataChanged();
               }
            }
         }
      } // end handleKaliResponse()
   
   
   /**
   	* handleKaliUpdate()
   	*
   	*	Handles Kali updates.
   	*/
   public void handleKaliUpdate(KaliUpdate evt)
      {
      int updateType = evt.getType();
      
      // Updates other than attribute changes are passed to the full interface list, which the
      // model follows through the change listener it registered.
      if (updateType == KaliUpdate.ATTRIBUTE_CHANGE)
         {
         evt.getAttributes().get("attribute");
    
         IMConnection connection = docPanel.getServer();
     
         if (docPanel.isEnabled() &&
             ((connection != null) && connection.isConnected()))
            {
            docPanel.getMap();
            }
      }      else
         interfaceList.handleKaliUpdate(evt);
      } // end handleKaliUpdate()
   
   /**
   	* getKey()
   	*
   	*	Return a key for saving preferences.
   	*
   	*	@return The key for the window preferences.
   	*/
   public String getKey()
      {
      // Returns the key built in the constructor from the map and device IDs.
      return prefsKey;
      } // end getKey()
   
   /*****************************************
    * PROTECTED STATIC CLASS
    *****************************************/
   
   /**
   	* InterfaceTableModel class.
   	*/
   protected static class InterfaceTableModel
      extends ListTableModel<Interface>
      implements TableDataConverter,
                 BatchEditableTableModel,
                 INDEXABLE_OBJECT.ListChangeListener<Interface>
      {
      /**
      	* column indices
         */
      public static final int VISIBLE_COL = 0;
      public static final int STATUS_COL = 1;
      /**
       * Columns are numbered in display order. With SHOW_MAINTENANCED_COLUMN false,
       * MAINTENANCED_COL is -1 and INDEX_COL is 2 + (-1 + 1) = 2, so Name is 3, ifAlias 4,
       * Description 5, Type 6, Tx Speed 7, Rx Speed 8 and VLAN 9, the six ignore columns are 10 to
       * 15, and LAST_COL is 15.
       */
      public static final int MAINTENANCED_COL = SHOW_MAINTENANCED_COLUMN ?  2 : -1;
      public static final int INDEX_COL = 2 + (MAINTENANCED_COL + 1);
      public static final int NAME_COL = 1 + INDEX_COL;
      public static final int ALIAS_COL = 1 + NAME_COL;
      public static final int DESCR_COL = 1 + ALIAS_COL;
      public static final int TYPE_COL = 1 + DESCR_COL;
      public static final int SPEED_COL = 1 + TYPE_COL;
      public static final int SPEED_RX_COL = 1 + SPEED_COL;
      public static final int VLAN_COL = 1 + SPEED_RX_COL;
      public static final int IGNORE_TX_ERRORS_COL = 1 + VLAN_COL;
      public static final int IGNORE_TX_DISCARDS_COL = 1 + IGNORE_TX_ERRORS_COL;
      public static final int IGNORE_TX_UTILIZATION_COL = 1 + IGNORE_TX_DISCARDS_COL;
      public static final int IGNORE_RX_ERRORS_COL = 1 + IGNORE_TX_UTILIZATION_COL;
      public static final int IGNORE_RX_DISCARDS_COL = 1 + IGNORE_RX_ERRORS_COL;
      public static final int IGNORE_RX_UTILIZATION_COL = 1 + IGNORE_RX_DISCARDS_COL;
      /**
       * LAST_COL sets the length of the title array, so the model has LAST_COL + 1 columns, which
       * is 16 with this layout.
       */
      public static final int LAST_COL = IGNORE_RX_UTILIZATION_COL;
      
      private final CIMDocPanel	docPanel;
      /** column titles **/
      private static final String[] COLUMN_TITLES;
      
      static	{
      // Titles are filled by column index; MAINTENANCED_COL gets no title here.
      COLUMN_TITLES = new String[LAST_COL + 1];
      
      COLUMN_TITLES[VISIBLE_COL] =
        GUIResources.getText("column", "Show");
      
      COLUMN_TITLES[ALIAS_COL] =
         GUIResources.getText("column", "ifAlias");
      
      COLUMN_TITLES[NAME_COL] = 
           GUIResources.getText("column", "Name");
      
      COLUMN_TITLES[DESCR_COL] =
         GUIResources.getText("column", "Description");
      
      COLUMN_TITLES[TYPE_COL] =
         GUIResources.getText("column", "Type");
      
      COLUMN_TITLES[SPEED_COL] = 
             GUIResources.getText("column", "TX Speed");

      COLUMN_TITLES[SPEED_RX_COL] = 
             GUIResources.getText("column", "RX Speed");
      
      COLUMN_TITLES[STATUS_COL] =
         GUIResources.getText("column", "Status");
      
      COLUMN_TITLES[VLAN_COL] =
         GUIResources.getText("column", "VLAN");
      
      COLUMN_TITLES[INDEX_COL] =
         GUIResources.getText("column", "Index");

      COLUMN_TITLES[IGNORE_TX_ERRORS_COL] =
         GUIResources.getText("column", "Tx Errors");
      COLUMN_TITLES[IGNORE_TX_DISCARDS_COL] =
         GUIResources.getText("column", "Tx Discards");
      COLUMN_TITLES[IGNORE_TX_UTILIZATION_COL] =
         GUIResources.getText("column", "Tx Utilization");
      COLUMN_TITLES[IGNORE_RX_ERRORS_COL] =
         GUIResources.getText("column", "Rx Errors");
      COLUMN_TITLES[IGNORE_RX_DISCARDS_COL] =
         GUIResources.getText("column", "Rx Discards");
      COLUMN_TITLES[IGNORE_RX_UTILIZATION_COL] =
         GUIResources.getText("column", "Rx Utilization");
      }
      
      
      /** the pane that owns this model **/
      private final InterfaceListPane interfacePane;
      /** true if this product supports per-interface ignore error controls **/
      private final boolean perInterfaceIgnores;
      /** true if this product supports separate settings for Tx and Rx **/
      private final boolean separateTxAndRxIgnores;

      /** flag telling whether or not the list can be edited **/
      private boolean editable;

   /** accepts only interfaces that have an IP address **/
   static class ExcludeUnnumberedLinksQualifier
                  implements INDEXABLE_OBJECT.SearchQualifier<Interface>
      {
      /**
       * Accepts an interface only when it is non-null and has a non-empty IP address, so null
       * interfaces are rejected.
       */
      public boolean isQualified(Interface obj)
          {
          boolean isNumbered = false;
         
          if (obj != null)
             {
              String ip = obj.getIPAddress();
              isNumbered = ((ip != null) && !ip.isEmpty());
             }
         
          return isNumbered;
          }      
      };
      
      /**
       * Whether interfaces without an IP address are shown; it starts false, so adds are filtered
       * until onSetDisplayUnnumberedLinks turns it on.
       */
      private boolean bDisplayUnnumberedLinks = false;
      /**
       * Set once the first batch has gone through updateWithInterfaces; after that, adds are no
       * longer filtered, and turning the display off no longer rebuilds the list.
       */
      private boolean bUnnumberedLinksInitalized = false;
      private final Interface.InterfaceList fullInterfaceList;
      /**
       * The filtered list behind the table rows, which is the model's own list cast back to its
       * type.
       */
      private final Interface.InterfaceList subInterfaceList;
   /**
    * Created lazily on first need, and shared by every model instance because it is static.
    */
   private static ExcludeUnnumberedLinksQualifier excludeQualifier = null;
   
      InterfaceTableModel(Interface.InterfaceList _fullInterfaceList_,
                          InterfaceListPane pane,
                          CIMDocPanel docPanel,
                          boolean perInterfaceIgnores,
                          boolean separateTxAndRxIgnores,
                          String mapID)
         {
         // The model starts on an empty list for the map ID and is then filled from the full list
         // with no qualifier, as onSetDisplayUnnumberedLinks does when it shows all interfaces.
         // The change listener is registered last, after the copy.
         super(Interface.InterfaceList.createEmptyList(mapID));

         this.fullInterfaceList  = _fullInterfaceList_;
         
         this.subInterfaceList = (Interface.InterfaceList)model;
         this.fullInterfaceList.copyToSubList(subInterfaceList.getFullSortedList(), null);
         
          this.docPanel = docPanel; 
            this.interfacePane = pane;
         this.perInterfaceIgnores = perInterfaceIgnores;
         this.separateTxAndRxIgnores = separateTxAndRxIgnores;
         this.fullInterfaceList.getFullSortedList().addChangeListener(this);
         }

      /**
       * Mirrors an add to the full list. The interface is filtered by IP address only while the
       * display flag is off and no batch has arrived yet, then it is added to the filtered list.
       * After an add at index 3 into a list that now holds 10, the table refreshes and listeners
       * are told about rows 3 to 9.
       */
      @Override
      public final void indexedObjectAdded(Interface obj)
            {
            if (obj != null)
               {
               boolean needFilterOut = !bUnnumberedLinksInitalized && !bDisplayUnnumberedLinks;
               
               if (needFilterOut && (excludeQualifier == null))
                  {
                  excludeQualifier = new ExcludeUnnumberedLinksQualifier();
                  }
               
               boolean qualified = true;
      
               if (needFilterOut&& (excludeQualifier != null))
                  qualified = excludeQualifier.isQualified(obj);
               
               int index;
               
               // Only a non-negative index from add counts as an add and triggers the refresh.
               if (qualified && (index = subInterfaceList.add(obj)) >= 0)
                  {
                  fireTableDataChanged();
                  subInterfaceList.updateDataListeners(index, subInterfaceList.getSize()-1);
                  }
               }
            }

         /**
          * Mirrors a removal. A negative index from removeIndex means the interface was not in the
          * filtered list, and nothing fires. The reported rows run from the removed index to the
          * new end, which is an empty range when the last row was removed.
          */
         @Override
         public final void indexedObjectRemoved(Interface obj)
            {
            int index;
            
            if ((obj != null) &&
                ((index = subInterfaceList.removeIndex(obj)) >= 0))
               {
               fireTableDataChanged();
               subInterfaceList.updateDataListeners(index, subInterfaceList.getSize()-1);
               }
            }         

         /**
          * Matches by link ID as well as by edge ID, because it delegates to getInterfaceByID.
          */
         public final Interface getInterfaceByEdgeId(String id)
            {
            return getInterfaceByID(id);
            }   
              
   
      
      /**
       * Adds a response batch to the filtered list, dropping interfaces without an IP address
       * while the display flag is off and no batch has come before. It then marks the model
       * initialized and reports rows 0 to the batch size minus 1, a range that counts the batch
       * and not the rows kept. handleKaliResponse calls it only with a non-empty list.
       */
      private void updateWithInterfaces(LinkedList<Interface> interfaces)
         {
         boolean needFilterOut = !bUnnumberedLinksInitalized && !bDisplayUnnumberedLinks;
   
         if (needFilterOut && (excludeQualifier == null))
            {
            excludeQualifier = new ExcludeUnnumberedLinksQualifier();
            }
         
         for (Interface interphace : interfaces)
            {
            
            if (needFilterOut && (excludeQualifier != null))
               {
               if (excludeQualifier.isQualified(interphace))
                  subInterfaceList.getFullSortedList().add(interphace);
               }
            else
               subInterfaceList.getFullSortedList().add(interphace);
            }
         bUnnumberedLinksInitalized = true;
         subInterfaceList.updateDataListeners(0, interfaces.size() - 1);
         }
      
      /**
       * Rebuilds the filtered list when the display is turned on while it is off, or turned off
       * before the first batch has arrived; any other call changes nothing, including the flag.
       */
      private void onSetDisplayUnnumberedLinks(boolean bSettingOn)
         {
         
         if ((bSettingOn && !bDisplayUnnumberedLinks) || 
             (!bUnnumberedLinksInitalized && !bSettingOn ))
            {
                int oldcount = subInterfaceList.getFullSortedList().size();
                int newCount;
                
                // The filtered list is emptied and refilled from the full list, through the
                // qualifier when hiding unnumbered interfaces and with no qualifier when showing
                // them.
                subInterfaceList.getFullSortedList().removeAll();
                
                if (!bSettingOn)
                   {
                   if (excludeQualifier == null)
                      {
                      excludeQualifier = new ExcludeUnnumberedLinksQualifier();
                      }
         
                      fullInterfaceList.copyToSubList(subInterfaceList.getFullSortedList(), excludeQualifier);
                   }
                else
                   fullInterfaceList.copyToSubList(subInterfaceList.getFullSortedList(), null);
                
                bDisplayUnnumberedLinks = bSettingOn;
                
                newCount = subInterfaceList.getFullSortedList().size();
                
                // Listeners are told only when the row count changed. With 12 interfaces, 4 of
                // them without an IP address, turning the display on from 8 rows fires for rows 0
                // to 11; a rebuild that keeps 8 rows fires nothing.
                if (newCount != oldcount)
                   {
                   fireTableDataChanged();
                  subInterfaceList.updateDataListeners(0, newCount - 1);
                   }
               
            }
         }
         
      
      /**
         * setEditable()
         *
         *  Sets whether or not list is editable.
         *
         *  @param b True if list is editable.
         */
      public void setEditable(boolean b)
         {
         // Set by the pane's checkEnabled and read by isCellEditable for every edit.
         editable = b;
         } // end setEditable()
      
      /**
         * isEditable().
         *
         * Returns whether or not list is editable.
         *
         * @return True if list is editable.
         */
      public boolean isEditable()
         {
         return editable;
         } // end isEditable()
      
      
      /**
         * getColumnCount().
         *
         *  Returns the number of columns in the table.
         *
         *  @return The number of columns in the table.
         */
      public int getColumnCount()
         {
         // One column per title, LAST_COL + 1 in all.
         return COLUMN_TITLES.length;
         } // end getColumnCount()
      
      
      /**
         * getColumnName().
         *
         * Returns a specific column name.
         *
         * @return A specific column name
         */
      public String getColumnName(int column)
         {
         // column must lie between 0 and LAST_COL; the array access throws for any other value.
         return COLUMN_TITLES[column];
         } // end getColumnName()
      
      
      /**
         * getColumnClass().
         *
         * Returns the class for a specific column.
         *
         * @return The class for a specific column.
         */
      public Class<?> getColumnClass(int column)
         {
         // These classes select the default renderers and the editor set up in the pane.
         // MAINTENANCED_COL is -1 while that column is hidden, so its case never matches a real
         // column, and any unlisted column reports String.
         Class<?> clazz;
         
         switch (column)
            {
            case MAINTENANCED_COL : clazz = String.class; break;
            case VISIBLE_COL : clazz = Boolean.class; break;
            
            case INDEX_COL : clazz = Integer.class; break;
            case ALIAS_COL : clazz = String.class; break;
            case NAME_COL : clazz = String.class; break;
            case DESCR_COL : clazz = String.class; break;
            case TYPE_COL : clazz = String.class; break;
            case STATUS_COL : clazz = Interface.Status.class; break;
            case VLAN_COL : clazz = Integer.class; break;
            case SPEED_COL : clazz = Long.class; break;
            case SPEED_RX_COL : clazz = Long.class; break;
   
            case IGNORE_TX_ERRORS_COL:
            case IGNORE_TX_DISCARDS_COL:
            case IGNORE_TX_UTILIZATION_COL:
            case IGNORE_RX_ERRORS_COL:
            case IGNORE_RX_DISCARDS_COL:
            case IGNORE_RX_UTILIZATION_COL:
               clazz = Boolean.class;
               break;
            
            default : 
               clazz = String.class;
               break;
            }
         return clazz;
         }
      
      /**
       * True only for the six ignore columns, 10 to 15 with the current layout.
       */
      public static final boolean	isIgnoredColumn(int columnIndex)
         {
         switch (columnIndex)
            {
         	case IGNORE_TX_ERRORS_COL:
         	case IGNORE_TX_DISCARDS_COL:
         	case IGNORE_TX_UTILIZATION_COL:
         	case IGNORE_RX_ERRORS_COL:
         	case IGNORE_RX_DISCARDS_COL:
         	case IGNORE_RX_UTILIZATION_COL:
         		return true;
         	default:
         		return false;
            }
         }
      /**
      	* isCellEditable()
      	*
      	* Used by DefaultTableCellEditor to set up correct
      	*	interaction based on editability of the components.
      	*/
      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex)
         {
         // Ignore columns are locked when the server lacks per-interface ignores. Otherwise only
         // the Show and ignore columns can be edited, and only while the model is editable; an
         // ignore column also needs a row whose interface is visible, so column 10 on a hidden
         // interface's row stays read-only even in edit mode.
         if (isIgnoredColumn(columnIndex) && !perInterfaceIgnores)
         	return false;
         else
         	// ignore columns are only editable for visible interfaces
         	{
            boolean bRet = (isEditable() && ((columnIndex == VISIBLE_COL) || isIgnoredColumn(columnIndex) ));
   
   			if (isIgnoredColumn(columnIndex) && bRet )
   				{
   				Interface	inf = getInterfaceAtRow(rowIndex);
   				
   				bRet = ((inf != null) && inf.isVisible());
   				}
            return bRet;
            }
         }
      
      /**
         * getValueAt()
         *
         * Returns the Interface object at the given row.
         *
         * @param rowIndex The table row.
         *
         * @return The Interface object at that row.
         */
      public Object getValueAt(int rowIndex)
         {
         // Returns the row's Interface itself rather than a column value.
         return model.getElementAt(rowIndex);
         }

   /**
   	* getInterfaceAtRow()
   	*
   	*	Accessor that gets the Interface object at the given row index.
   	*
   	*	@param rowIndex The given row.
   	*
   	*	@return The Interface object at the given row.
   	*/
   public final Interface getInterfaceAtRow(int rowIndex)
      {
      return (model.getElementAt(rowIndex));
      } // end getInterfaceAtRow()

   /**
    * Repaints the rows of the given links. firstIndex is the row of the first link found in list
    * order and lastIndex the row of the last one found, so links on rows 2, 5 and 7, in that
    * order, update rows 2 to 7. Links without a row are skipped, and nothing fires when none
    * match.
    */
   void onShowInterfaces(List<Object> links)
      {
      if ((links != null) && (links.size() > 0))
         {
         int count;
         int firstIndex = -1;
         int lastIndex = -1;
         
         count = links.size();
         
         for (int k = 0; k < count; k++)
            {
            Object link = links.get(k);
            String linkId = link.toString();
            int localIndex;
            
            localIndex = getIndexOfInterface(linkId);
            
            if (localIndex >= 0)
               {
               lastIndex = localIndex;
               
               if (firstIndex < 0)
                  firstIndex = lastIndex;
               }
            }
         
         if (firstIndex >= 0)
            {
            fireTableRowsUpdated(firstIndex, lastIndex);
            }
         }
      }

   
   
   /**
    * Same row refresh as onShowInterfaces, used after links are hidden.
    */
   void onHideInterfaces(List<Object> links)
      {
      if ((links != null) && (links.size() > 0))
         {
         int count;
         int firstIndex = -1;
         int lastIndex = -1;
         
         count = links.size();
         
         for (int k = 0; k < count; k++)
            {
            Object link = links.get(k);
            String linkId = link.toString();
            int localIndex;
            
            localIndex = getIndexOfInterface(linkId);
            
            if (localIndex >= 0)
               {
               lastIndex = localIndex;
               
               if (firstIndex < 0)
                  firstIndex = lastIndex;
               }
            }
         
         if (firstIndex >= 0)
            {
            fireTableRowsUpdated(firstIndex, lastIndex);
            }
         }
      }
      
   
   
   
   public final String getLinkIdAt (int rowIndex)
      {
      Interface interphace =  getInterfaceAtRow(rowIndex);
      
      // Returns the row's interface ID as a string, or null when the row holds no interface.
      return interphace  != null ? interphace.getID().toString() : null;
      }
   
   public final String getDescriptionAt (int rowIndex)
      {
      Interface interphace =  getInterfaceAtRow(rowIndex);
      
      return interphace  != null ? interphace.getDescription() : null;
      }
   
      
   
   /**
      * getValueAt()
      *
      * Returns the attribute of the row's interface that the column shows.
      */
   public Object getValueAt(int rowIndex, int columnIndex)
      {
      // Boolean columns return the shared Boolean.TRUE or Boolean.FALSE, while the maintenance
      // column and any unknown column return null.
      Object value;
      Interface info = getInterfaceAtRow(rowIndex);
         
      if (info != null)
         {
         switch (columnIndex)
            {
            case VISIBLE_COL:
				value = (info.isVisible() ? Boolean.TRUE : Boolean.FALSE);
               break;
            	
					case MAINTENANCED_COL:
					value = null;
					break;
					
            case NAME_COL : value = info.getName(); break;
            case ALIAS_COL : value = info.getAlias(); break;
            case DESCR_COL : value = info.getDescription(); break;
            case TYPE_COL : value = info.getType(); break;
            case SPEED_COL : value = info.getTXSpeed(); break;
            case SPEED_RX_COL : value = info.getRXSpeed(); break;
            case STATUS_COL : value = info.getStatus(); break;
            case INDEX_COL : value = info.getIndex(); break;
            case VLAN_COL : value = info.getVLAN(); break;
            
            case IGNORE_TX_ERRORS_COL:
            	value = (info.isIgnoreTxErrors() ? Boolean.TRUE : Boolean.FALSE);
            	break;

            case IGNORE_TX_DISCARDS_COL:
            	value = (info.isIgnoreTxDiscards() ? Boolean.TRUE : Boolean.FALSE);
            	break;

            case IGNORE_TX_UTILIZATION_COL:
            	value = (info.isIgnoreTxUtilization() ? Boolean.TRUE : Boolean.FALSE);
            	break;

            case IGNORE_RX_ERRORS_COL:
            	value = (info.isIgnoreRxErrors() ? Boolean.TRUE : Boolean.FALSE);
            	break;

            case IGNORE_RX_DISCARDS_COL:
            	value = (info.isIgnoreRxDiscards() ? Boolean.TRUE : Boolean.FALSE);
            	break;

            case IGNORE_RX_UTILIZATION_COL:
            	value = (info.isIgnoreRxUtilization() ? Boolean.TRUE : Boolean.FALSE);
            	break;

            default : value = null; break;
            }
         }
      else
         {
         // A missing interface is logged with the row, the column and the whole list, and the cell
         // shows null.
         CDebug.warn("InterfaceList",
            "Null list value in getValueAt: " + rowIndex
               + ", " + columnIndex + "\n" + model);
         value = null;
         }
      return value;
   } // end getValueAt()
   
   /**
      * setValueAt()
      *
      * Sets the value of an interface model object. The row specifies
      * which interface model to set the value for. The column specifies
      * which attribute to set.
      *
      * @param aValue The new value for the attribute specified by
      * 		the row and column in the table.
      * @param rowIndex The table row specifying the model.
      * @param columnIndex The table column specifying the attribute to set.
      */

   public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
      // Single-cell edits pass updatePane as true, so each change goes straight to the map or the
      // server.
      internSetValueAt(aValue, rowIndex, columnIndex, true);
      }
   
   /**
    * Applies one edit to the row's interface and returns whether anything was set. Null values are
    * ignored, and columns other than Show and the ignore columns set nothing. With updatePane
    * false, the caller sends the changes itself.
    */
   private boolean internSetValueAt(Object aValue, int rowIndex, int columnIndex, boolean updatePane)
      {
      if (aValue == null)
         return false;
   
      boolean valueSet = false;

      if (columnIndex == VISIBLE_COL)
         {
          // Any value other than Boolean.TRUE counts as hidden.
          boolean visible = Boolean.TRUE.equals(aValue);
            Interface info = getInterfaceAtRow(rowIndex);

            if (info != null)
                {
                // An unchanged Show value returns false, which keeps setValueForAllRows from
                // sending that row's ID again.
                if (info.isVisible() == visible)
                    return false;

                valueSet = true;
                info.setVisible(visible);
                if (updatePane)
                    {
                    if (visible)
                        this.interfacePane.showInterfaces(Collections.<Object>singletonList(info.getID()));
                    else
                        this.interfacePane.hideInterfaces(Collections.<Object>singletonList(info.getID()));
                    }
                }
        }
	else
		if (isIgnoredColumn(columnIndex))
         {
        	// Any value other than Boolean.TRUE clears the ignore flag.
        	boolean ignore = Boolean.TRUE.equals(aValue);
        	Interface	info = getInterfaceAtRow(rowIndex);
        	
        	// Ignore edits count as set even when the value did not change, so a whole-column edit
        	// sends every row's edge.
        	valueSet = true;
        	// Servers with separate settings get the exact Tx or Rx attribute for the column.
        	// Other servers get the combined attribute, so the Tx and Rx columns of one kind send
        	// the same name while only the edited column's local flag changes.
        	if (separateTxAndRxIgnores)
        		switch (columnIndex)
        			{
        			case IGNORE_TX_ERRORS_COL:
        			info.setIgnoreTxErrors(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreTxErrors(info, ignore);
        			break;
        	
        			case IGNORE_TX_DISCARDS_COL:
        			info.setIgnoreTxDiscards(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreTxDiscards(info, ignore);
        			break;
        	
        			case IGNORE_TX_UTILIZATION_COL:
        			info.setIgnoreTxUtilization(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreTxUtilization(info, ignore);
        			break;
        	
        			case IGNORE_RX_ERRORS_COL:
        			info.setIgnoreRxErrors(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreRxErrors(info, ignore);
        			break;
        	
        			case IGNORE_RX_DISCARDS_COL:
        			info.setIgnoreRxDiscards(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreRxDiscards(info, ignore);
        			break;
        	
        			case IGNORE_RX_UTILIZATION_COL:
        			info.setIgnoreRxUtilization(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreRxUtilization(info, ignore);
        			break;
        			}
        	else
        		switch (columnIndex)
        			{
        			case IGNORE_TX_ERRORS_COL:
        			info.setIgnoreTxErrors(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreErrors(info, ignore);
        			break;
        		
        			case IGNORE_TX_DISCARDS_COL:
        			info.setIgnoreTxDiscards(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreDiscards(info, ignore);
        			break;
        	
                    case IGNORE_TX_UTILIZATION_COL:
        			info.setIgnoreTxUtilization(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreUtilization(info, ignore);
        			break;

                    case IGNORE_RX_ERRORS_COL:
        			info.setIgnoreRxErrors(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreErrors(info, ignore);
        			break;
        		
                    case IGNORE_RX_DISCARDS_COL:
        			info.setIgnoreRxDiscards(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreDiscards(info, ignore);
        			break;
        	
        			case IGNORE_RX_UTILIZATION_COL:
        			info.setIgnoreRxUtilization(ignore);
        			if (updatePane)
        				this.interfacePane.setInterfaceIgnoreUtilization(info, ignore);
        			break;
        			}
         }
      return valueSet;
      } // end internSetValueAt()


   /**
    * Applies one value to every row without making per-row server calls, collecting the IDs of the
    * rows that changed, then sends one batched request. With 5 rows of which 2 are already shown,
    * setting Show to true collects 3 link IDs for a single showInterfaces call.
    */
   public void setValueForAllRows(Object aVal, int col)
      {
      boolean	isIgnoreColumn = isIgnoredColumn(col);
   	// IDs are collected only for the Show and ignore columns; for any other column the list stays
   	// null and nothing is sent.
   	List<Object> edges =
         ((isIgnoreColumn || (col == VISIBLE_COL)) ? new ArrayList<Object>() : null);
    int rowCount = getRowCount();

      Interface info;
      
      for (int rowIndex  = 0; rowIndex < rowCount; rowIndex++)
   		{
      	if (internSetValueAt(aVal, rowIndex, col, false) && (edges != null))
      		{
      		info = getInterfaceAtRow(rowIndex);
      		if (info != null)
					{
		      	// ignore commands use edgeID whereas other commands use linkID
					edges.add(isIgnoreColumn ? info.getEdgeID() : info.getID());
					}
      		}
      	}
		// No request is made when no row changed.
		if ((edges != null) && (edges.size() > 0))
      	if (col == VISIBLE_COL)
	      	{
				boolean	visible = Boolean.TRUE.equals(aVal);

				if (visible)
	        		this.interfacePane.showInterfaces(edges);
	      	else
					this.interfacePane.hideInterfaces(edges);
      		}
		else
	      	if (isIgnoreColumn)
		     	{
        		boolean	ignore = Boolean.TRUE.equals(aVal);
        	
        		// On servers without separate Tx and Rx settings, a Tx or an Rx column sends the
        		// same combined attribute for the whole batch.
        		if (separateTxAndRxIgnores)
        			switch (col)
        				{
        				case IGNORE_TX_ERRORS_COL:
        					this.interfacePane.setInterfaceIgnoreTxErrors(edges, ignore);
        					break;
        		
        				case IGNORE_TX_DISCARDS_COL:
        					this.interfacePane.setInterfaceIgnoreTxDiscards(edges, ignore);
        					break;
        		
        				case IGNORE_TX_UTILIZATION_COL:
        					this.interfacePane.setInterfaceIgnoreTxUtilization(edges, ignore);
        					break;
        		
        				case IGNORE_RX_ERRORS_COL:
        					this.interfacePane.setInterfaceIgnoreRxErrors(edges, ignore);
        					break;
        		
        				case IGNORE_RX_DISCARDS_COL:
        					this.interfacePane.setInterfaceIgnoreRxDiscards(edges, ignore);
        					break;
        		
        				case IGNORE_RX_UTILIZATION_COL:
        					this.interfacePane.setInterfaceIgnoreRxUtilization(edges, ignore);
        					break;
        				}
        		else
        			switch (col)
        				{
        				case IGNORE_TX_ERRORS_COL:
        				case IGNORE_RX_ERRORS_COL:
        					this.interfacePane.setInterfaceIgnoreErrors(edges, ignore);
        					break;
        		
        				case IGNORE_TX_DISCARDS_COL:
        				case IGNORE_RX_DISCARDS_COL:
        					this.interfacePane.setInterfaceIgnoreDiscards(edges, ignore);
        					break;
        		
        				case IGNORE_TX_UTILIZATION_COL:
        				case IGNORE_RX_UTILIZATION_COL:
        					this.interfacePane.setInterfaceIgnoreUtilization(edges, ignore);
        					break;
        				}
		     	}
		}

   
      
   public Object getRowValue(int row)
      {
      return (super.getRowObject(row));
      }

   /**
    * Linear search for the first row whose interface ID or edge ID equals the given value,
    * returning -1 when none does. The value must be non-null because equals is called on it.
    */
   public int getIndexOfInterface(Object infaceID)
      {
      Interface iface;
      int rowCount = getRowCount();
   
      for (int row = 0; row < rowCount; row++)
         {
         iface = super.getRowObject(row);
         if ((iface != null) && 
            (infaceID.equals(iface.getID()) || infaceID.equals(iface.getEdgeID())))
           {
            return row;
           }
         }
      return -1;
      }
   
   /**
    * Same search as getIndexOfInterface, but returns the interface instead of its row, or null
    * when nothing matches.
    */
   public final Interface getInterfaceByID(Object infaceID)
      {
      Interface iface;
      int rowCount = getRowCount();
      
      for (int row = 0; row < rowCount; row++)
         {
         iface = super.getRowObject(row);
         if ((iface != null) && 
             (infaceID.equals(iface.getID()) || infaceID.equals(iface.getEdgeID())))
           {
            return iface;
           }
         }
      return null;
      }

   /**
    * Gives the text form of a cell for the table's data converter. Null becomes an empty string,
    * the Show and ignore columns become "X" when true and empty otherwise, the other known columns
    * use toString, and unknown columns give an empty string.
    */
   public String dataToString(int row, int col, Object value)
      {
      String	str;
      
      if (value == null)
      	str = "";
      else
	      switch (col)
		     {
		     case MAINTENANCED_COL : 
    		 case STATUS_COL : 
    		 case INDEX_COL : 
    		 case VLAN_COL : 
    		 case SPEED_COL : 
    		 case SPEED_RX_COL : 
		     str = value.toString();
		     break;
		      case IGNORE_TX_ERRORS_COL:
		      case IGNORE_TX_DISCARDS_COL:
		      case IGNORE_TX_UTILIZATION_COL:
		      case IGNORE_RX_ERRORS_COL:
		      case IGNORE_RX_DISCARDS_COL:
		      case IGNORE_RX_UTILIZATION_COL:
		      case VISIBLE_COL:
		      str = (Boolean.TRUE.equals(value) ? "X" : "");
		      break;
		     
		     
		      case ALIAS_COL : 
		      case NAME_COL : 
		      case DESCR_COL : 
		      case TYPE_COL : 
		      str = value.toString();
		     break;
		     
		     
	     default : str = ""; break;
		     }
      return str;
      }
   } // end class InterfaceTableModel
   
} // end class InterfaceListPane

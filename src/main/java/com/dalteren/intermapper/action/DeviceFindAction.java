/*
 * Provides a menu action that opens one non-modal dialog for finding devices by a text term,
 * either within one chosen map or across every map of one chosen server. The action shows the
 * dialog from DeviceFindDialog.getDialog, which keeps a single live instance behind a weak
 * reference. Next and Previous either step through the current FindResults or, when those results
 * no longer match the fields, start a new FindResults whose searchComplete callback stores them
 * and then steps. Each text, radio or map-list change recomputes whether the buttons are enabled.
 * The server and map choices come from a server list that keeps only connections whose
 * "find-supported" client property is absent or true.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CircularProgressIndicator;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.FindAction;
import com.dalteren.intermapper.ComprehensiveMapList;
import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.OpenConnectionList;
import com.dalteren.intermapper.net.FindResults;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Singleton Swing action; each invocation brings up the shared find dialog rather than a new one
 * per call.
 */
public class DeviceFindAction
    extends AbstractAction
{
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final DeviceFindAction INSTANCE = new DeviceFindAction();

    public static final DeviceFindAction getInstance()
    {
        return INSTANCE;
    }

    private DeviceFindAction()
    {
        super("find-devices");
    }

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        // getDialog with no arguments returns the dialog still showing or builds a fresh one. In
        // AWT, setVisible(true) reaches the overridden show(), which clears the message, refreshes
        // the buttons and places the window.
        DeviceFindDialog.getDialog().setVisible(true);
    }

    // ==========================================================================

    protected static class DeviceFindDialog
        extends    CGenericDialog
        implements ActionListener,
                   FindResults.SearchListener,
                   PrefsSavable
    {
        /**
         * Guarded by the DeviceFindDialog class lock in both getDialog and hide; hide clears it so
         * the next request builds a new dialog.
         */
        protected static Reference<DeviceFindDialog> instance;

        public static DeviceFindDialog getDialog()
        {
            return getDialog(null, null, null, null);
        }

        /**
         * A dialog that is still showing is returned unchanged and the arguments are ignored. Only
         * a newly built dialog takes them as defaults. For example, a call with search "core"
         * while the dialog is open leaves the field as it is.
         */
        public static DeviceFindDialog getDialog(String  search,
                                                 String  mapName,
                                                 Object  mapID,
                                                 String  serverID)
        {
            DeviceFindDialog dialog = null;
            synchronized (DeviceFindDialog.class)
            {
                if (instance != null)
                {
                    dialog = instance.get();
                    // A dialog that exists but is hidden is disposed and dropped rather than
                    // reused, so every reopen starts with new list models and listeners.
                    if (dialog != null && ! dialog.isShowing())
                    {
                        dialog.dispose();
                        instance.clear();
                        dialog = null;
                    }
                }    
                
                if (dialog == null)
                {
                    dialog = new DeviceFindDialog(search,
                                                  mapName,
                                                  mapID,
                                                  serverID);
                    instance = new WeakReference<DeviceFindDialog>(dialog);
                }
            }
            
            return dialog;
        }
        
        protected final JTextField              searchField = new GenericTextField(32);
        protected final JButton                 next        = new JButton(GUIResources.getText("button", "Next"));
        protected final JButton                 previous    = new JButton(GUIResources.getText("button", "Previous"));
        protected final JRadioButton            mapWide     = new JRadioButton(GUIResources.getText("button", "In Map"), true);
        protected final JRadioButton            serverWide  = new JRadioButton(GUIResources.getText("button", "In Server"), false);
        protected final JComboBox               mapChoice   = new GenericComboBox<ListEntry>();
        protected final JComboBox               serverChoice= new GenericComboBox<ListEntry>();
        protected final JLabel                  notFound    = new JLabel(FindAction.NOT_FOUND_MSG);
        protected final CircularProgressIndicator busyIndicator;        
        /**
         * Records which button started the search still pending, so searchComplete steps in that
         * direction.
         */
        protected boolean                       findNext    = true;
        /**
         * The last accepted results; null until a search completes, which makes areResultsStale
         * true.
         */
        protected FindResults                   findResults = null;
        /**
         * True when the constructor received any non-null default; init then leaves the selections
         * alone instead of restoring them from preferences.
         */
        protected boolean                       fieldDefaultsSet = false;
        
        protected DeviceFindDialog()
        {
            // No owner frame and not modal, so the dialog can stay open while maps are used.
            super((Frame)null, GUIResources.getText("title", "Find Device"), false);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            final JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
            
            Container panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
            final JLabel label = new JLabel(GUIResources.getText("label", "Enter a host name, address, label or IMID:"));
            label.setLabelFor(searchField);
            panel.add(label);
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(2));
            contentPane.add(searchField);
            contentPane.add(Box.createVerticalStrut(12));
            
            panel = new CGenericPanel(null);
            ColumnLayout layout = new ColumnLayout(panel, 4, 4);
            panel.setLayout(layout);
            layout.setAlignmentX(panel, LEFT_ALIGNMENT);
            panel.add(mapWide);
            panel.add(mapChoice);
            panel.add(serverWide);
            panel.add(serverChoice);
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(12));
            
            panel = new Box(BoxLayout.LINE_AXIS);
            Color fg = notFound.getForeground();
            // Alpha 200 of 255 softens the label colour while keeping its hue.
            notFound.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 200));
            JPanel errorPane = new CGenericPanel(null); 
            // Measured while notFound still holds NOT_FOUND_MSG, so the pane reserves room for
            // that message even after the text is cleared at the end of the constructor.
            Dimension textSize = notFound.getPreferredSize();
            // The spinner is sized 2 pixels shorter than the message's text height so it fits
            // inside the same fixed pane.
            busyIndicator = new CircularProgressIndicator(textSize.height - 2, 10);
            Dimension iconSize = busyIndicator.getPreferredSize();
            // Min, preferred and maximum sizes are pinned so the row does not shift when the
            // message appears or disappears; the null layout means children are placed by
            // setBounds.
            errorPane.setMinimumSize(textSize);
            errorPane.setPreferredSize(textSize);
            errorPane.setMaximumSize(textSize);
            errorPane.setSize(textSize);
            errorPane.add(notFound);
            errorPane.add(busyIndicator);
            notFound.setBounds(0, 0, textSize.width, textSize.height);
            // Centres the spinner over the message area: with a 200x16 text size and a 14x14
            // spinner the origin is (93, 1).
            busyIndicator.setBounds((textSize.width-iconSize.width)/2, 
                                    (textSize.height-iconSize.height)/2,
                                     textSize.width, textSize.height);
            panel.add(errorPane);
            // Minimum and preferred width 8, maximum unbounded, so extra row width pushes Previous
            // and Next to the right edge.
            panel.add(new Box.Filler(new Dimension(8,0),
                                     new Dimension(8,0),
                                     new Dimension(Short.MAX_VALUE, 0)));
            panel.add(previous);
            panel.add(Box.createHorizontalStrut(6));
            panel.add(next);
            contentPane.add(panel);
            
            setContentPane(contentPane);
            setResizable(false);
            // Pressing Enter in the dialog activates Next.
            getRootPane().setDefaultButton(next);

            // Both combos share one ComprehensiveMapList built on FilteredServerList, so servers
            // and maps that do not support find never appear in either choice.
            ComprehensiveMapList mapListModel = new ComprehensiveMapList(new FilteredServerList());
            mapChoice.setModel(new ListComboBoxModel(mapListModel));
            serverChoice.setModel(new ListComboBoxModel(mapListModel.getServerListModel()));
            
            pack();

            // add listeners and action buttons
            ButtonGroup radioGroup = new ButtonGroup();
            // The group makes the two scope radios mutually exclusive; mapWide starts selected
            // from its field initialiser.
            radioGroup.add(mapWide);
            radioGroup.add(serverWide);            
            next.addActionListener(this);
            previous.addActionListener(this);
            // One listener watches the radios, the search text and the map list, and every event
            // ends in searchChanged to recompute the button state.
            SearchChangedListener listener = new SearchChangedListener();
            mapWide.addItemListener(listener);
            serverWide.addItemListener(listener);
            searchField.getDocument().addDocumentListener(listener);
            mapListModel.addListDataListener(listener);
            
            searchField.setToolTipText(GUIResources.getText("tooltip", "Enter search string"));
            next.setToolTipText(GUIResources.getText("tooltip", "Find next device"));
            previous.setToolTipText(GUIResources.getText("tooltip", "Find previous device"));
            mapWide.setToolTipText(GUIResources.getText("tooltip", "Search this Map"));
            serverWide.setToolTipText(GUIResources.getText("tooltip", "Search all Maps on this server"));
            mapChoice.setToolTipText(GUIResources.getText("tooltip", "Choose Map to search"));
            
            // Cleared only after the sizing above; the spinner stays hidden until a search starts.
            notFound.setText(null);
            busyIndicator.setVisible(false);
        }

        /**
         * Applies caller defaults after the plain constructor has built and filled the lists. A
         * map is matched by ID first, then by name if the ID found nothing. For example, an
         * unknown mapID with a known mapName still selects that map by name.
         */
        protected DeviceFindDialog(String  search,
                                   String  mapName,
                                   Object  mapID,
                                   String  serverID)
        {
            this();

            fieldDefaultsSet = (search != null ||
                                mapName != null ||
                                mapID != null ||
                                serverID != null);
            if (fieldDefaultsSet)
            {
                if (search != null)
                    searchField.setText(search);

                boolean mapSet = false;
                if (mapID != null)
                {
                    // The loop stops at the first matching entry, so duplicate IDs resolve to the
                    // earliest one.
                    for (int i = 0; i < mapChoice.getItemCount() && ! mapSet; i ++)
                    {
                        ListEntry info = (ListEntry) mapChoice.getItemAt(i);
                        if (info != null && mapID.equals(info.getID()))
                        {
                            mapChoice.setSelectedIndex(i);
                            mapSet = true;
                        }
                    }
                }
                if (! mapSet && mapName != null)
                {
                    for (int i = 0; i < mapChoice.getItemCount() && ! mapSet; i ++)
                    {
                        ListEntry info = (ListEntry) mapChoice.getItemAt(i);
                        if (info != null && mapName.equals(info.getName()))
                        {
                            mapChoice.setSelectedIndex(i);
                            mapSet = true;
                        }
                    }
                }
                // When no map matched, the scope is left as it is, which for a new dialog is In
                // Map.
                if (mapSet)
                    mapWide.setSelected(mapSet);
                if (serverID != null)
                {
                    for (int i = 0; i < serverChoice.getItemCount(); i ++)
                    {
                        ListEntry info = (ListEntry) serverChoice.getItemAt(i);
                        if (info != null && serverID.equals(info.getID()))
                        {
                            serverChoice.setSelectedIndex(i);
                            // Server-wide scope is chosen only when no map default was applied;
                            // the server combo is still set either way.
                            serverWide.setSelected(! mapSet);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Runs on every reshow, so the message is cleared and the button state recomputed from the
         * current text and map list.
         */
        @Override
        @Deprecated
        public void show()
        {
            notFound.setText(null);
            setComponentsEnabled(true);
            WindowPositioner.placeNewWindow(this);

            super.show();
        }

        @Override
        @Deprecated
        public void hide()
        {
            // Bounds are stored only if the window really became hidden; the weak reference is
            // then cleared so getDialog builds a new dialog next time.
            if (isVisible())
            {
                super.hide();
                if (! isVisible())
                    WindowPositioner.storeWindowBounds(getKey(), this);

                synchronized (DeviceFindDialog.class)
                {
                    instance.clear();
                }
            }
        }

        /**
         * Returns the key under which window settings should be stored.
         */
        @Override
        public String getKey()
        {
            // Also used by WindowPositioner.storeWindowBounds in hide.
            return "windows/find-device";
        }

        /**
         * Restores scope and selections unless constructor defaults were given, then moves the
         * window to the stored centre. Returns false when no centre was saved, leaving the
         * position from show in place.
         */
        @Override
        public boolean init(Preferences prefs)
        {
            if (! fieldDefaultsSet)
            {
                // Within the ButtonGroup a setSelected(false) call leaves the selection unchanged,
                // so when both keys are absent the initial In Map choice stays.
                mapWide.setSelected(prefs.getBoolean("mapwide", false));
                serverWide.setSelected(prefs.getBoolean("serverwide", false));
    
                // Preferences hold text, and String.equals is used, so an entry matches only when
                // its ID is a String with the same text as the stored value.
                Object id = prefs.get("server", null);
                if (id != null)
                {
                    for (int i = 0; i < serverChoice.getItemCount(); i ++)
                    {
                        ListEntry info = (ListEntry) serverChoice.getItemAt(i);
                        if (info != null && id.equals(info.getID()))
                        {
                            serverChoice.setSelectedIndex(i);
                            break;
                        }
                    }
                }
    
                id = prefs.get("map", null);
                if (id != null)
                {
                    for (int i = 0; i < mapChoice.getItemCount(); i ++)
                    {
                        ListEntry info = (ListEntry) mapChoice.getItemAt(i);
                        if (info != null && id.equals(info.getID()))
                        {
                            mapChoice.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            }
            
            int x = prefs.getInt("centerX", Integer.MIN_VALUE);
            int y = prefs.getInt("centerY", Integer.MIN_VALUE);
            // Integer.MIN_VALUE marks a missing value. With a saved centre of (500, 300) and a
            // 400x150 dialog the window moves to (300, 225).
            if (x > Integer.MIN_VALUE && y > Integer.MIN_VALUE)
                setLocation(x - getWidth()/2, y - getHeight()/2);
            else
                return false;
            
            return true;
        }

        @Override
        public void save(Preferences prefs)
        {
            // Scope, selected IDs and the centre point are written. A missing selection removes
            // its key so a later init cannot restore a stale entry.
            prefs.putBoolean("mapwide", mapWide.isSelected());
            prefs.putBoolean("serverwide", serverWide.isSelected());

            ListEntry info = (ListEntry) mapChoice.getSelectedItem();
            Object id = info != null ? info.getID() : null;
            if (id != null)
                prefs.put("map", id.toString());
            else
                prefs.remove("map");

            info = (ListEntry) serverChoice.getSelectedItem();
            id = info != null ? info.getID() : null;
            if (id != null)
                prefs.put("server", id.toString());
            else
                prefs.remove("server");
            
            // The centre is stored rather than the corner so init can derive the corner from
            // whatever size the dialog has then.
            prefs.putInt("centerX", getX() + getWidth()/2);
            prefs.putInt("centerY", getY() + getHeight()/2);
            
            WindowPositioner.storeTimestamp(prefs);
        }

        /**
         * Steps through the held results if they still match the fields; otherwise starts a new
         * search. For example, results for "router" on map A are reused, but after the text
         * changes to "router1" a new FindResults is created.
         */
        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            findNext = evt.getSource() == next;
            if (! areResultsStale())
            {
                if (findNext)
                    next();
                else
                    previous();
            }
            else
            {
                notFound.setText(null);
                busyIndicator.setVisible(true);
                
                // A map search passes the map ID and that map's server connection. A server search
                // passes a null map ID, which resultsMatchRequest later requires for server-scope
                // results.
                Object mapID = null;
                IMConnection conn = null;
                if (mapWide.isSelected())
                {
                    MapListEntry mapInfo = (MapListEntry) mapChoice.getSelectedItem();
                    if (mapInfo != null)
                    {
                        mapID = mapInfo.getID();
                        conn = IMConnectionFactory.getConnection(mapInfo.getServerID());
                    }
                }
                else if (serverWide.isSelected())
                {
                    ListEntry entry = (ListEntry) serverChoice.getSelectedItem();
                    if (entry != null)
                        conn = IMConnectionFactory.getConnection(entry.getID());
                }
                
                // With nothing selected or a disconnected server, only error feedback on the
                // pressed button is given and no search starts.
                if (conn != null && conn.isConnected())
                {
                    // The new object is not stored here; it reports back through searchComplete
                    // because this dialog is passed as its listener.
                    new FindResults(mapID, searchField.getText(), false, conn, this);
                }
                else
                {
                    CDebug.provideErrorFeedback((Component)evt.getSource());
                }
            }
        }

        @Override
        public void searchComplete(FindResults results)
        {
            // Hidden first, so the spinner stops whether the results are used, dropped or report
            // an unsupported server.
            busyIndicator.setVisible(false);
            
            // Results that no longer match the fields, because the user changed something while
            // the search ran, are dropped without effect. A server that does not support find has
            // already left the lists (FilteredServerList) when its answer comes, so that answer is
            // reported whatever the fields hold.
            if (results != null && (resultsMatchRequest(results) || ! results.isSupported()))
            {
                findResults = results;
                
                if (results.isSupported())
                {
                    // next() is used only to probe for at least one hit. reset() then rewinds the
                    // results, so the step below starts from the beginning instead of skipping the
                    // first hit.
                    if (findResults.next() == null)
                    {
                        notFound.setText(FindAction.NOT_FOUND_MSG);
                        CDebug.provideErrorFeedback(searchField);
                    }
                    else
                    {
                        findResults.reset();
                        if (findNext)
                            next();
                        else
                            previous();
                    }
                }
                else
                {
                    String line1 = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
                    String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
                    // The version text "5.0" fills the {0} placeholder of the second line.
                    OptionDialogFactory.showMessageDialog(this,
                                  GUIResources.getText("errors", "Unable to search across maps."),
                                  line1 + "\n" + MessageFormat.format(line2, "5.0"),
                                  GUIResources.getText("errors", "Find Devices Failed"),
                                  0,
                                  CGenericDialog.DOCUMENT_MODAL,
                                  true);
                }
            }
        }
        
        /**
         * Shows the next hit through HighlightVertexAction. When the results have been exhausted
         * it only gives error feedback at the search field. Nothing happens if the fields no
         * longer match the held results.
         */
        public void next()
        {
            // Read once so the match check and the step act on the same object.
            FindResults results = findResults;
            if (resultsMatchRequest(results))
            {
                FindResults.Result result = results.next();
                if (result != null)
                {
                    // Wait cursor only around showVertex; setCursor(null) returns to the inherited
                    // cursor.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    HighlightVertexAction.showVertex(result.vertexID, result.graphID, results.getServer());
                    setCursor(null);
                }
                else
                {
                    CDebug.provideErrorFeedback(searchField);
                }
            }
        }
        
        /**
         * Mirror of next, stepping backwards through the same held results.
         */
        public void previous()
        {
            FindResults results = findResults;
            if (resultsMatchRequest(results))
            {
                FindResults.Result result = results.previous();
                if (result != null)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    HighlightVertexAction.showVertex(result.vertexID, result.graphID, results.getServer());
                    setCursor(null);
                }
                else
                {
                    CDebug.provideErrorFeedback(searchField);
                }
            }
        }
        
        /**
         * Buttons are enabled only if b is true, the trimmed term is non-empty and the map list
         * has at least one entry. For example, a term of three spaces disables both buttons, even
         * for a server-wide search.
         */
        protected void setComponentsEnabled(boolean b)
        {
            String term = searchField.getText();
            b = b && (term != null && term.trim().length() > 0) && mapChoice.getItemCount() > 0;
            next.setEnabled(b);
            previous.setEnabled(b);
        }
        
        /**
         * Funnels every radio, document and list-data event into searchChanged, so any edit
         * recomputes the button state.
         */
        private class SearchChangedListener
            implements ItemListener,
                       DocumentListener,
                       ListDataListener
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                searchChanged();
            }
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                searchChanged();
            }
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                searchChanged();
            }
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                searchChanged();
            }
            @Override
            public void intervalAdded(ListDataEvent e)
            {
                searchChanged();
            }
            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                searchChanged();
            }
            @Override
            public void contentsChanged(ListDataEvent e)
            {
                searchChanged();
            }
        }
        
        protected void searchChanged()
        {
            setComponentsEnabled(true);
        }
        
        /**
         * True when no results are held or the held ones were made for a different scope, target
         * or term.
         */
        protected boolean areResultsStale()
        {
            return ! resultsMatchRequest(findResults);
        }
        
        /**
         * Server scope needs a null target and the result server's hash string equal to the
         * selected server entry's ID. Map scope needs the target to equal the selected map's ID.
         * Both also need the exact term, case and spaces included. For example, results for "sw"
         * do not match a field holding "sw ".
         */
        protected boolean resultsMatchRequest(FindResults results)
        {
            boolean resultsMatch = false;
            if (results != null)
            {
                Object target = results.getTarget();
                if (serverWide.isSelected())
                {
                    ListEntry entry = (ListEntry) serverChoice.getSelectedItem();
                    Object selectedConnID = entry != null ? entry.getID() : null;
                    IMConnection conn = results.getServer();
                    // The connection's hash string is what server list entries use as their ID in
                    // this comparison.
                    Object connID = conn != null ? conn.getHashString() : null;
                    resultsMatch = target == null && selectedConnID != null && selectedConnID.equals(connID);
                }
                else
                {
                    ListEntry entry = (ListEntry) mapChoice.getSelectedItem();
                    Object mapID = entry != null ? entry.getID() : null;
                    resultsMatch = target != null && target.equals(mapID);
                }
                if (resultsMatch)
                {
                    String term = searchField.getText();
                    String oldTerm = results.getSearchTerm();
                    resultsMatch = term != null && oldTerm != null && term.equals(oldTerm); 
                }
            }
            return resultsMatch;
        }
    }
    
    // ********************************************************************************
    
    private static class FilteredServerList
        extends OpenConnectionList
        implements PropertyChangeListener
    {
        /**
         * This delegate wraps the list and is what gets registered on each connection, so
         * "find-supported" changes reach propertyChange.
         */
        private final WeakPropertyChangeDelegate propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

        public FilteredServerList()
        {
            super(false);
            // Called in the body after field initialisers have run, so attachListeners finds
            // propertyChangeDelegate already set.
            initList();
        }
        
        @Override
        protected void attachListeners(IMConnection imc)
        {
            super.attachListeners(imc);
            imc.removePropertyChangeListener("find-supported", propertyChangeDelegate); // avoid duplicates
            imc.addPropertyChangeListener("find-supported", propertyChangeDelegate);
        }
    
        @Override
        public void propertyChange(final PropertyChangeEvent e)
        {
            // Re-evaluates support whenever a connection's "find-supported" property changes,
            // adding or removing that connection so both combos follow the server's answer.
            if ("find-supported".equals(e.getPropertyName()))
            {
                IMConnection conn = (IMConnection)e.getSource();
                if (conn != null)
                {
                    if (connectionSupportsFind(conn))
                        add(conn);
                    else
                        remove(conn);
                }
            }
        }

        /**
         * Entries that are null, have no known connection or whose connection reports find as
         * unsupported are dropped silently.
         */
        @Override
        public void add(DefaultListEntry entry)
        {
            if (entry != null)
            {
                IMConnection imc = getConnection(entry.getID());
                if (imc != null && connectionSupportsFind(imc))
                    super.add(entry);
            }            
        }
        
        /**
         * A missing property counts as supported, so a server is listed until it says otherwise.
         * Boolean.valueOf accepts "true" in any case; any other text, such as "no", means
         * unsupported.
         */
        private boolean connectionSupportsFind(IMConnection conn)
        {
            boolean supported;
            if (conn != null)
            {
                String propertyValue = conn.getClientProperty("find-supported");
                supported = propertyValue == null || Boolean.valueOf(propertyValue);
            }
            else
            {
                supported = false;
            }
            return supported;
        }
    }
}

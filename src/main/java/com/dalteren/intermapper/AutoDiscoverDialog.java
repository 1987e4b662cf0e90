package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.graph.graph2d.layout.CompoundOrganicLayout;
import com.dalteren.intermapper.graph.graph2d.layout.GraphLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListFrame;
import com.dalteren.kali.KaliEdit;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class AutoDiscoverDialog extends CGenericDialog implements ActionListener, Runnable, PrefsSavable, PropertyChangeListener  {

    private final static String TEXT_OK = GUIResources.getText("button", "OK");

    private final JButton cancel = new JButton(GUIResources.getText("button","Cancel"));
    private final JCheckBox autoLayout;
    private final AutoDiscoverPane discoverPane;
    private final boolean newMapFlag;   // are we creating a new map from discovered devices.

    /**
     * Do we scan all discovered devices (including already scanned devices) or just new devices.
     * Initial value is false. Changes if user interacts. When we come back, use the last applied value as default.
     */
    private boolean scanAllCheckboxSelected = false;

    private final CIMDocPanel docPanel;
    private final Frame parentFrame;
    private final boolean okButtonJustClose;  // true when opened for a server connection without a document panel: OK just saves and closes.
    private final AutoDiscoverPane.AutoDiscoverPrefs discoveryInfo;
    private final JButton okButton;   // Remembered so we can tell a click on it apart and check its label.
    /**
     * Shared by every dialog instance and kept across dialogs; entries are removed only in
     * propertyChange().
     */
    static java.util.Map<String, AutoDiscoverPane.AutoDiscoverPrefs> discoverInfoMap = new HashMap<>();
    private final String uniqueID;
    private boolean isCancelled = false;


    public AutoDiscoverDialog(Frame frame, IMConnection connection, AutoDiscoverPane.AutoDiscoverPrefs discoveryInfo){
        super(frame, null, true);
        uniqueID = connection.getHashString();
        parentFrame = frame;
        okButtonJustClose = true;
        autoLayout = null;
        docPanel = null;
        newMapFlag = false;
        this.discoveryInfo = discoveryInfo;
        okButton = new JButton(TEXT_OK);
        boolean forNewMap = false;
        discoverPane = new AutoDiscoverPane(connection, okButton, discoveryInfo, forNewMap);
        initDialog(frame, okButton);
    }

    public AutoDiscoverDialog(CIMDocPanel panel, boolean mapCreateFlag){
        super(JOptionPane.getFrameForComponent(panel), null, true);
        // An empty ID turns off the in-memory cache in the constructor and in save().
        uniqueID =  (panel.getID() != null) ? panel.getID().toString() : "";
        parentFrame = JOptionPane.getFrameForComponent(panel);
        okButtonJustClose = false;
        autoLayout = new JCheckBox(GUIResources.getText("button","Automatically layout"),true);
        docPanel = panel;
        newMapFlag = mapCreateFlag;

        // keep the prefs (state) of pre-existing map instances. save them for later
        discoveryInfo = new AutoDiscoverPane.AutoDiscoverPrefs();
        // Restores the state an earlier dialog left for the same document panel. An empty ID (a
        // panel without an ID) never reads the shared cache.
        if(discoverInfoMap.size() > 0 && !uniqueID.isEmpty()){
            AutoDiscoverPane.AutoDiscoverPrefs savedCopy = discoverInfoMap.get(uniqueID);
            discoveryInfo.copyFrom(savedCopy);
        }
        okButton = new JButton(GUIResources.getText("button","Start Discovery"));

        boolean forNewMap = mapCreateFlag; // true if this is a new map distinct from the "autodiscover and add device" function.
        discoverPane = new AutoDiscoverPane(panel.getServer(), okButton, discoveryInfo, forNewMap);
        initDialog(panel, okButton);

        // Only the first dialog for a panel ID registers for "closed"; that listener removes the
        // cached entry, so the static map does not keep state for closed documents.
        if(!discoverInfoMap.containsKey(uniqueID)){
            panel.addPropertyChangeListener("closed", this);
        }
   }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // For closed panel window if uniqueID in map, remove it.
        Object source = evt.getSource();
        if(docPanel != null) {
            if ((source == docPanel)) {
                if ("closed".equalsIgnoreCase(evt.getPropertyName())) {
                    String localID = (docPanel.getID() != null) ? docPanel.getID().toString() : "";
                    if (discoverInfoMap.containsKey(localID)) {
                        discoverInfoMap.remove(localID);
                    }
                }
            }
        }
    }



    private void initDialog(Component parentComp, JButton ok) {

        setTitle(GUIResources.getText("title","Automatic Device Discovery"));
        setModality(DOCUMENT_MODAL, true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        JPanel contentPane = new CGenericPanel(new BorderLayout(0, 10));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
        contentPane.add(discoverPane, BorderLayout.CENTER);

        Box controlPane = new Box(BoxLayout.LINE_AXIS);
        if (autoLayout != null) {
            autoLayout.setToolTipText(GUIResources.getText("tooltip","Select to arrange automatically using Organic layout"));
            controlPane.add(autoLayout);
            controlPane.add(new Box.Filler(new Dimension(16, 0), new Dimension(16, 0), new Dimension(Short.MAX_VALUE, 0)));
        }
        layoutConfirmationButtons(controlPane, ok, cancel);
        contentPane.add(controlPane, BorderLayout.PAGE_END);
        setContentPane(contentPane);

        JRootPane rootpane = getRootPane();
        rootpane.setDefaultButton(ok);

        setResizable(false);
        pack();

        ok.addActionListener(this);
        cancel.addActionListener(this);
        addWindowListener(new BoundsSaver(this));

        WindowPositioner.setLocationRelativeTo(parentComp, this);

        initCancelButton(cancel);

        // This dialog is handed over as the Runnable whose run() positions and shows it.
        discoverPane.waitUntilReady(this);
    }


    /**
     * Parent teardown runs first; the scan-all choice is read before removeAll() empties the pane,
     * because save() later stores that value.
     */
    public void dispose(){
        super.dispose();
        if(discoverPane != null) {
            scanAllCheckboxSelected = discoverPane.isScanningAllDevices();
            discoverPane.removeAll();
        }
        getContentPane().removeAll();
    }


    public String getKey() {
        return "windows/autodiscover";
    }

    public void save(Preferences prefs) {

        // Connection dialogs key the cache by the connection hash, panel dialogs by panel ID. If
        // an entry exists, it is updated in place so the map keeps the same object; otherwise the
        // pane's own prefs object is stored.
        if(!uniqueID.isEmpty()){
            AutoDiscoverPane.AutoDiscoverPrefs local = discoverPane.getADPrefs();
            if(discoverInfoMap.containsKey(uniqueID)){
                AutoDiscoverPane.AutoDiscoverPrefs savedCopy = discoverInfoMap.get(uniqueID);
                if(local != null && local != savedCopy)
                    savedCopy.copyFrom(local);
            } else {
                if( local != null)
                    discoverInfoMap.put(uniqueID, local);
            }
        }

        String key = CUtils.escapePreferenceNode(getKey());

        // Ensure we are dealing with a node that references us
        if (!key.equals(prefs.name())) {
            prefs = prefs.node(key);
        }

        if (autoLayout != null) {
            prefs.putBoolean("autolayout", autoLayout.isSelected());
        };

        // save the pane info as well
        prefs.putBoolean("scanalldevices", scanAllCheckboxSelected);
        WindowPositioner.storeTimestamp(prefs);
    }

    public boolean init(Preferences prefs) {
        boolean inited = true;
        String key = CUtils.escapePreferenceNode(getKey());
        // Reading never creates the node. If it is missing or the backing store fails, init()
        // returns false and the widgets keep their defaults.
        if (prefs != null && !key.equals(prefs.name())) {
            // Use a child node based on our key; if that node doesn't exist
            // there is nothing to restore
            try {
                if (prefs.nodeExists(key)) {
                    prefs = prefs.node(key);
                } else {
                    inited = false;
                }
            }
            catch (BackingStoreException err) {
                inited = false;
            }
        }
        if (inited && key != null && prefs != null && key.equals(prefs.name())) {


            if(autoLayout != null){
                // Both settings default to true when the node exists but lacks the key.
                boolean selected =  prefs.getBoolean("autolayout", true);
                autoLayout.setSelected(selected);
            }
            if(discoverPane != null){
                boolean selected =  prefs.getBoolean("scanalldevices", true);
                discoverPane.selectScanAllDevices(selected);

            }

        }
        return inited;
    }


    public void run() {
        if (SwingUtilities.isEventDispatchThread()) {
            // Position relative to the parent frame, or the document panel if it is showing
            Component c = parentFrame;
            if (c == null && docPanel != null && docPanel.isShowing()) {
                c = docPanel;
            }
            if (c != null) {
                WindowPositioner.setLocationRelativeTo(c, this);
            }

            // Then it should be safe to make visible
            setVisible(true);
            // The dialog is modal, so setVisible(true) blocks until it closes; this focus call
            // therefore runs after discovery has added the devices. newMapFlag is only true with
            // the panel constructor, so getMap() has a panel here.
            if(newMapFlag && CUtils.isMac){
                Window mapWindow = getMap().getWindowAncestor();
                DeviceListFrame.forceFocusToNewMap(mapWindow);  //map isn't getting focus after we discover new map.
            }
        } else {
            // Called from other threads, run() re-posts itself so positioning and showing happen
            // on the event dispatch thread.
            SwingUtilities.invokeLater(this);
        }
    }


    // implements ActionListener

    public void actionPerformed(ActionEvent evt) {
        /*
         * If they cancel or are done (okButtonJustClose) just close. Otherwise do the address lookup,
         * which closes the dialog once it completes.
         */
        if (evt.getSource() == cancel || okButtonJustClose) {

            // Only Cancel marks the dialog cancelled, and BoundsSaver skips saving prefs for a
            // cancelled dialog.
            isCancelled = evt.getSource() == cancel;
            // Discovery info is stored only when the click came from the OK button while it still
            // shows the OK label.
            if(evt.getSource() == okButton && okButton.getText().equals(TEXT_OK)){
                  if(discoverPane != null && discoveryInfo != null) {
                      // Store the discovery info so the user doesn't have to enter it again
                      // in subsequent scans.
                      discoverPane.saveDiscoveryInfo(discoveryInfo, true);
                  }
            }

            setVisible(false);
            dispose();
        } else {

            // Start the address lookups
            discoverPane.lookupAddresses();

            // Disable the buttons while the lookup runs
            ((Component) evt.getSource()).setEnabled(false);
            // Both buttons stay disabled; the dialog stays open until AddressResolutionListener
            // disposes it.
            cancel.setEnabled(false);

            /*
             * Return immediately and wait asynchronously for the address lookup
             * to complete.
             */
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            discoverPane.waitForAddressResolution(new AddressResolutionListener());
        }
    }

    // implements PrefsSavable

    /**
     * Returns whether the dialog was cancelled.
     */
    public boolean isCanceled() {
        return isCancelled;
    }

    /**
     * Map here is this package's map type, not java.util.Map, which is written out in full above.
     */
    private Map getMap() {
        return docPanel != null ? docPanel.getMap() : null;
    }

    private boolean isMapCreateRangeLimited() {
        return discoverPane != null && discoverPane.isMapCreationRangeLimited();
    }

    /**
     * Passed to the AutoDiscoverPane and run once address resolution is done; applies the
     * discovered devices to the map on the event dispatch thread and closes the dialog.
     */
    private class AddressResolutionListener implements Runnable {

        public void run() {
            // May be invoked off the event dispatch thread; it re-posts itself so map edits happen
            // there.
            if (!EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(this);
            } else {
                Map map = getMap();
                if (map != null) {
                    KaliEdit edit = discoverPane.getEdit(map);
                    if (edit != null) {
                        setVisible(false);
                        // The edit lock is taken only when the map is editable and not already
                        // being edited, before the edit is fired.
                        if (!map.isEditing() && map.isEditable()) {
                            ((EditableMap)map).acquireEditLock();
                        }
                        if (docPanel != null) {
                            // autoLayout is non-null here because docPanel is only set by the
                            // panel constructor, which also creates the checkbox.
                            if (autoLayout.isSelected()) {
                                GraphLayout graphLayout = new CompoundOrganicLayout();
                                boolean limitedByRange = isMapCreateRangeLimited();
                                docPanel.setAutoLayout(graphLayout, limitedByRange);
                            } else {
                                docPanel.stopAutoLayout();
                            }
                        }
                        map.fireEdit(edit);
                    }
                }
                // Disposes even when there is no map or no edit, so the dialog always closes after
                // resolution.
                dispose();
            }
        }
    }

    private static class BoundsSaver extends WindowAdapter {

        private final PrefsSavable savable;

        BoundsSaver(PrefsSavable ps) {
            savable = ps;
        }

        public void windowOpened(WindowEvent evt) {
            try {
                // Errors while restoring are logged rather than thrown so the dialog still opens.
                Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/" + savable.getKey());
                savable.init(prefs);
            }
            catch (Throwable t) {
                CDebug.printStackTrace(t);
            }
        }

        public void windowClosed(WindowEvent evt) {
            if (!savable.isCanceled()) {
                try {
                    Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/" + savable.getKey());
                    savable.save(prefs);
                }
                catch (Throwable t) {
                    CDebug.printStackTrace(t);
                }
            }
        }

    }
}

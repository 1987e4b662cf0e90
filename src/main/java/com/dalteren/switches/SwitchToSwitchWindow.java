/*
 * Wraps a SwitchToSwitchPane in a dialog, with a centered label below it that shows the current
 * connection count. The constructor builds the layout and registers two listeners on the table
 * model. It then restores the window bounds and the pane's settings from the package's preference
 * node, and requests data only when a connection was supplied. A second restore of the pane
 * settings runs once, after the first model event that covers every column. dispose unregisters
 * the pane's listener and saves the bounds and table settings under the same "switch2switch" node.
 */
package com.dalteren.switches;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.util.Comparator;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class SwitchToSwitchWindow extends CGenericDialog implements PrefsSavable
{
    /**
     * Holds the count of rows visible in the table, updated by RowCountListener.
     */
    private final JLabel           totalConnections = new JLabel();

    private final SwitchToSwitchPane switchToSwitchPane;

    private final SwitchesConnection connection;

    public SwitchToSwitchWindow(Frame owner,
                                SwitchesConnection conn,
                                SwitchesCriteriaTreeModel criteriaModel,
                                Map<Object, TableCellRenderer> renderers,
                                Map<Object, Comparator<?>> comparators,
                                String mapID, long startTime, long endTime)
    {
        super(owner, null, true);
        setTitle(GUIResources.getText("title", "Switch to Switch"));
        setResizable(true);
        setModality(DOCUMENT_MODAL, false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.connection = conn;

        // Asks look-and-feels that read this root-pane property for the small window style.
        getRootPane().putClientProperty("Window.style", "small");

        // Setup GUI.
        //
        JPanel contentPane = new CGenericPanel(null);

        // Inner container.
        //
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        // Add the table and its column model, the constructor
        // and init() will initialize it properly.
        //
        switchToSwitchPane = new SwitchToSwitchPane(criteriaModel, renderers, comparators);
        contentPane.add(switchToSwitchPane);

        // Add the information label.
        //
        totalConnections.setHorizontalTextPosition(JLabel.CENTER);
        totalConnections.setHorizontalAlignment(JLabel.CENTER);
        Font f = totalConnections.getFont();
        if (f != null)
        {
            // The label's font is two points smaller than the default one.
            f = f.deriveFont(f.getSize2D() - 2f);
            totalConnections.setFont(f);
        }
        // Glue on both sides centers the label horizontally in its row.
        Container row = new Box(BoxLayout.LINE_AXIS);
        row.add(Box.createHorizontalGlue());
        row.add(totalConnections);
        row.add(Box.createHorizontalGlue());
        contentPane.add(row);

        setContentPane(contentPane);

        GenericTableList switchesTable = switchToSwitchPane.getTable();
        TableModel switchesTableModel = switchesTable.getModel();
        // The listener sets the label immediately, so it shows a count before any data arrives.
        switchesTableModel.addTableModelListener(
            new RowCountListener(switchesTable, totalConnections));

        // Reapplies the pane's saved settings once columns exist, because the first call to init
        // runs before any columns have been set up.
        switchesTableModel.addTableModelListener(new SwitchesColumnInitializer());

        // Initialize persisted attributes.
        //
        init(Preferences.userNodeForPackage(getClass()));

        // Without a connection no request is made, and the table stays empty.
        if (connection != null)
        {
            updateTable(mapID, startTime, endTime);
        }
    }

    @Override
    public void dispose()
    {
        // The pane's listener is removed and the settings are saved only after the window has been
        // disposed.
        super.dispose();
        switchToSwitchPane.dispose(connection);
        save(Preferences.userNodeForPackage(getClass()));
    }

    public void updateTable(String mapID, long startTime, long endTime)
    {
        switchToSwitchPane.updateTable(mapID, startTime, endTime, connection);
    }

    /**
     * Listens for the first model event that covers every column, then runs itself once on the
     * event thread to restore the pane's settings.
     */
    @SuppressWarnings("synthetic-access")
    private class SwitchesColumnInitializer implements TableModelListener, Runnable
    {
        public void tableChanged(TableModelEvent e)
        {
            // A structure-wide update means the columns have been set up,
            // so the persisted column settings can be applied once.
            //
            if ((e.getType() == TableModelEvent.UPDATE) && (e.getColumn() == TableModelEvent.ALL_COLUMNS))
            {
                TableModel source = (TableModel)e.getSource();
                // Removing itself here means the settings are reapplied only once, not on every
                // later full update.
                source.removeTableModelListener(this);
                // Do this later so as not to interfere with the handling of the model change.
                //
                SwingUtilities.invokeLater(this);
            }
        }

        /**
         * Resolves the same child node as the window's init and hands it to the pane. Note that
         * node(key) creates the node if it is missing.
         */
        public void run()
        {
            Preferences prefs = Preferences.userNodeForPackage(SwitchToSwitchWindow.class);
            String key = CUtils.escapePreferenceNode(getKey());
            if (!key.equals(prefs.name()))
            {
                prefs = prefs.node(key);
            }
            switchToSwitchPane.init(prefs);
        }
    }

    /**
     * Counts view rows through JTable.getRowCount, so filtered-out rows are not included.
     */
    private static class RowCountListener implements TableModelListener
    {
        private final JTable table;

        private final JLabel label;

        RowCountListener(JTable table, JLabel label)
        {
            this.table = table;
            this.label = label;

            updateLabel();
        }

        public void tableChanged(TableModelEvent e)
        {
            // Read the count after the table's own listener has updated its view rows.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateLabel();
                }
            });
        }

        /**
         * Formats the row count with the singular or plural pattern, depending on the number.
         */
        private void updateLabel()
        {
            String txt = GUIResources.getPlural("label",
                                                table.getRowCount(),
                "{0,number,integer} connection",
                "{0,number,integer} connections",
                true);
            label.setText(txt);
        }
    }

    public String getKey()
    {
        return "switch2switch";
    }

    /**
     * Restores the window bounds and the pane's settings. If the child node is missing, the
     * backing store fails, or the bounds cannot be restored, the window falls back to 300x200
     * centered on its owner. The pane's result does not change the return value.
     */
    public boolean init(Preferences prefs)
    {
        // If this preferences node is exactly the one that we save in then use it as is,
        // otherwise dig down into this node looking for the correct child.
        //
        boolean inited = true;
        String key = CUtils.escapePreferenceNode(getKey());
        if (!key.equals(prefs.name()))
        {
            try
            {
                if (prefs.nodeExists(key))
                {
                    prefs = prefs.node(key);
                }
                else
                {
                    // Child node doesn't exist, so the stored dimensions
                    // of this dialog are not available.
                    //
                    inited = false;
                }
            }
            catch (BackingStoreException err)
            {
                inited = false;
            }
        }

        // Restoring only goes ahead when prefs now names the key node itself.
        inited = inited && key.equals(prefs.name());
        if (inited)
        {
            inited = WindowPositioner.initWindowBounds(prefs, this);
            switchToSwitchPane.init(prefs);
        }
        if (!inited)
        {
            setSize(300, 200);
            setLocationRelativeTo(getOwner());
        }

        return inited;
    }

    /**
     * Creates the child node if it is missing, then writes the window bounds and the pane's table
     * settings into that same node.
     */
    public void save(Preferences prefs)
    {
        String key = CUtils.escapePreferenceNode(getKey());
        if (!key.equals(prefs.name()))
        {
            prefs = prefs.node(key);
        }
        WindowPositioner.storeWindowBounds(prefs, this);
        switchToSwitchPane.save(prefs);
    }
}

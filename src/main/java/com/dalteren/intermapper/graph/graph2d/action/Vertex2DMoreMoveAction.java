/*
 * Moves the selected items of a detection map to another map that the user picks in a modal
 * dialog. actionPerformed builds a TargetMapDialog listing the non-detection maps that the short
 * move menu leaves out. If a map is chosen, it passes the map's ID and name to the static
 * performAction. performAction wraps a MoveAction and a context map holding the acting instance
 * into a Chooser performer. MoveAction takes the instance back out and calls onEditableTarget,
 * which opens the target if needed, moves the selection there with docPanel.move and then deletes
 * the originals inside a one-off edit of the source map.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DMoveAction.MapItem;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Vertex2DMoreMoveAction extends SelectedAction
{
    public Vertex2DMoreMoveAction(CIMDocPanel docPanel)
    {
        super("more-move-action", docPanel);
    }

    @Override
    public final boolean supportsListView()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#isEnabled()
     */
    @Override
    public final boolean isEnabled()
    {
        // Enabled only when the panel exists and is enabled, the map is a detection map and the
        // selection is not empty; this is computed fresh on each call and never read from the
        // stored flag.
        boolean isEnabled = false;
        if (docPanel != null)
        {
            if (docPanel.isEnabled() && (map != null) && map.isDetectionMap())
            {
                if (!docPanel.isSelectionEmpty())
                {
                    isEnabled = true;
                }
            }
        }
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // A request to enable is narrowed by the same map and selection tests, so setEnabled(true)
        // with an empty selection still stores false.
        super.setEnabled(enabled && (map != null) && map.isDetectionMap() && !docPanel.isSelectionEmpty());
    }

    /**
     * Reached from MoveAction once the target map can be edited. The source panel first produces
     * the moved content as a Transferable aimed at the destination panel, and only then are the
     * originals removed, so a failed move leaves the source selection untouched.
     */
    private void onEditableTarget(IMConnection connection, Map targetMap)
    {
        CIMDocPanel destinationDocPanel = targetMap.getDocPanel();
        if (destinationDocPanel == null)
        {
            // A target with no local panel is opened through Chooser; its device list pane is used
            // only if it is a CIMDocPanel, otherwise destinationDocPanel stays null and the move
            // ends with a warning.
            CIMDocFrame docFrame = Chooser.openMap(connection.getHost(), connection.getPort(),
                                                   targetMap.getName(), targetMap.getID(),
                                                   null, null);
            if (docFrame.getDeviceListPane() instanceof CIMDocPanel)
            {
                destinationDocPanel = (CIMDocPanel) docFrame.getDeviceListPane();
            }
        }

        Transferable transferable = (destinationDocPanel != null) ? docPanel.move(destinationDocPanel) : null;

        if (transferable != null)
        {
            // The originals are deleted through a OneOffMapEdit on the source map (getMap()),
            // after the items already exist on the target.
            connection.new OneOffMapEdit(getMap(), true, true)
            {
                @Override
                protected final void body()
                {
                    boolean suppressConfirmation = true;
                    docPanel.delete(transferable, true);
                }
            }.apply();
        }
        else
        {
            CDebug.warn("Could not create transferable for vertex move action");
        }
    }

    /**
     * Bridges Chooser to the instance method: it reads the acting Vertex2DMoreMoveAction from the
     * properties under the same "move-action" key that performAction stores, then forwards the
     * performer's connection and map.
     */
    private static class MoveAction implements Chooser.EditableMapAction
    {
        @Override
        public final void onEditableMap(Chooser.MapActionPerformer performer,
                                        java.util.Map<String, Object> properties)
        {
            IMConnection connection = performer.getConnection();
            Map targetMap = performer.getMap();
            Vertex2DMoreMoveAction vma = (Vertex2DMoreMoveAction) properties.get("move-action");

            vma.onEditableTarget(connection, targetMap);
        }
    }

    /**
     * Resolves the target by ID and name on the panel's server and runs the move through a Chooser
     * performer. When action is null, a fresh instance bound to docPanel is created, because
     * MoveAction needs an instance to call onEditableTarget on. Any exception from
     * performer.call() is logged and swallowed, so callers get no signal that the move failed.
     */
    public static void performAction(Vertex2DMoreMoveAction action, CIMDocPanel docPanel,
                                     Object mapID, String mapName)
    {
        IMConnection connection = docPanel.getServer();
        Chooser.EditableMapAction editableAction = new MoveAction();
        HashMap<String, Object> contextMap = new HashMap<String, Object>(1);
        Vertex2DMoreMoveAction moveAction = (action != null) ? action : new Vertex2DMoreMoveAction(docPanel);
        contextMap.put("move-action", moveAction);
        Chooser.MapActionPerformer performer
                = Chooser.getActionPerformer(connection, mapID, mapName,
                                             editableAction, contextMap);
        performer.setRevertOpen(false);
        performer.setRevertEditability(false);

        try
        {
            performer.call();
        }
        catch (Exception e)
        {
            CDebug.warn("Could not move selection to target map: " + e);
        }
    }

    public static void performAction(CIMDocPanel docPanel, Object mapID, String mapName)
    {
        performAction(null, docPanel, mapID, mapName);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent evt)
    {
        IMConnection connection = docPanel.getServer();
        Window owner = SwingUtilities.windowForComponent(docPanel);
        TargetMapDialog targetMapDialog = null;
        try
        {
            String title = GUIResources.getText("title", "Choose Destination Map");
            // The constructor itself shows the modal dialog and returns only after the user closes
            // it; the setVisible(true) that follows then does nothing, because dismissed is
            // already set.
            targetMapDialog = new TargetMapDialog(owner, title, "Map", connection);
            targetMapDialog.setVisible(true);
            Object targetMapID = targetMapDialog.getChosenMap();
            String targetMapName = targetMapDialog.getChosenMapName();
            // A null ID means Cancel, the close box or an empty list, so nothing is moved.
            if (targetMapID != null)
            {
                // target map does not need to be open ...
                performAction(this, docPanel, targetMapID, targetMapName);
            }
        }
        finally
        {
            // Disposal runs however the try block ends, once the dialog has been constructed.
            if (targetMapDialog != null)
            {
                targetMapDialog.dispose();
            }
        }
    }

    /**
     * Modal picker over the maps that come after the menu's first getRuleOffset entries. cancelled
     * starts true and only the OK button clears it; dismissed records that the dialog has been
     * closed once.
     */
    private class TargetMapDialog extends CGenericDialog implements ActionListener
    {
        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        private final JComboBox<MapItem> mapField = new JComboBox<MapItem>();
        private final DefaultComboBoxModel<MapItem> model = new DefaultComboBoxModel<MapItem>();
        private final ComboBoxModel<MapItem> boxModel = model;

        private boolean cancelled = true;
        private boolean dismissed = false;

        private TargetMapDialog(final Window owner, final String title, final String fieldDescription,
                                final IMConnection connection)
        {
            super(owner, title, true);

            // The list is fetched and sorted again here, apart from the menu's copy. Entries start
            // at getRuleOffset, so with seven maps the dialog offers the sixth and the seventh.
            ArrayList<MapItem> list = MapItem.getSortedMapList(connection);
            int firstIndex = MapItem.getRuleOffset(list);
            int size = list.size();
            for (int i = firstIndex; i < size; ++i)
            {
                MapItem item = list.get(i);
                model.addElement(item);
            }

            mapField.setModel(boxModel);

            setModality(DOCUMENT_MODAL, true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            addWindowListener(new WindowAdapter()
            {
                @Override
                public final void windowClosing(WindowEvent evt)
                {
                    // Closing from the title bar counts as a cancel and marks the dialog
                    // dismissed, so a later setVisible(true) is ignored.
                    dismissed = true;
                    cancelled = true;
                    dispose();
                }
            });

            initPane(fieldDescription);

            pack();
            setResizable(false);
            WindowPositioner.setLocationRelativeTo(getOwner(), this);
            setVisible(true);
        }

        /**
         * Shows each MapItem by its name alone, returning the same label for every cell.
         */
        private class CellRenderer extends DefaultListCellRenderer
        {
            private final JLabel label = new JLabel();

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean expanded)
            {
                label.setText(((MapItem) value).getName());
                return label;
            }
        }

        private void initPane(String fieldDescription)
        {
            JPanel pane = new CGenericPanel(null);
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

            Box box = new Box(BoxLayout.LINE_AXIS);
            JLabel topLabel = new JLabel(GUIResources.getText("label", "Map Name:"));
            topLabel.setLabelFor(mapField);
            box.add(topLabel);
            box.add(Box.createHorizontalGlue());
            pane.add(box);
            pane.add(Box.createVerticalStrut(4));

            // Preselects the first entry whose name equals fieldDescription exactly; with no
            // match, the combo keeps the model's default selection, which is the first element
            // added, if any.
            if (fieldDescription != null)
            {
                for (int i = 0; i < model.getSize(); ++i)
                {
                    if (model.getElementAt(i).getName().equals(fieldDescription))
                    {
                        mapField.setSelectedIndex(i);
                        break;
                    }
                }
            }

            mapField.setToolTipText(GUIResources.getText("tooltip", "Enter new map name"));
            mapField.setRenderer(new CellRenderer());

            pane.add(mapField);
            pane.add(Box.createVerticalStrut(8));

            Box availableButJustBelow = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(availableButJustBelow, ok, cancel);
            pane.add(availableButJustBelow);

            pane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
            setContentPane(pane);

            cancel.addActionListener(this);
            ok.addActionListener(this);
            // OK is the root pane's default button, so Enter confirms the current choice.
            getRootPane().setDefaultButton(ok);
            initCancelButton(cancel);
        }

        public final boolean wasCancelled()
        {
            return cancelled;
        }

        public final Object getChosenMap()
        {
            // Returns the selected map's ID only after OK; cancel, close or a null selection
            // (empty model) give null, which actionPerformed treats as no target.
            return (wasCancelled() || mapField.getSelectedItem() == null) ? null : ((MapItem) mapField.getSelectedItem()).getID();
        }

        public final String getChosenMapName()
        {
            return (wasCancelled() || mapField.getSelectedItem() == null) ? null : ((MapItem) mapField.getSelectedItem()).getName();
        }

        /**
         * Hiding always passes through, which is what ends the modal wait when OK or Cancel is
         * pressed.
         */
        @Override
        public final void setVisible(boolean visible)
        {
            // Once the window decides to hide, there is *no* way to show it again.
            if (!dismissed || !visible)
            {
                super.setVisible(visible);
            }
        }

        @Override
        public final void actionPerformed(ActionEvent evt)
        {
            dismissed = true;
            // Any source other than ok, that is the cancel button, counts as a cancel.
            cancelled = (evt.getSource() != ok);
            setVisible(false);
        }
    }
}

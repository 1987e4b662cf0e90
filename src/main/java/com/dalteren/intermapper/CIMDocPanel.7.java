package com.dalteren.intermapper;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.action.AcknowledgeAction;
import com.dalteren.intermapper.action.AddCalibrationPointAction;
import com.dalteren.intermapper.action.AddNewCalibrationPointAction;
import com.dalteren.intermapper.action.AddressSetAction;
import com.dalteren.intermapper.action.AttachNotificationAction;
import com.dalteren.intermapper.action.AutoDiscoverAction;
import com.dalteren.intermapper.action.BehaviorSetAction;
import com.dalteren.intermapper.action.BuiltinDefaultAction;
import com.dalteren.intermapper.action.CancelSubnetScanAction;
import com.dalteren.intermapper.action.ClearCalibrationPointAction;
import com.dalteren.intermapper.action.CloneMapAction;
import com.dalteren.intermapper.action.CommentSetAction;
import com.dalteren.intermapper.action.CommunitySetAction;
import com.dalteren.intermapper.action.ContextualChartListAction;
import com.dalteren.intermapper.action.CreateMapAction;
import com.dalteren.intermapper.action.DeviceDataRetentionSetAction;
import com.dalteren.intermapper.action.DeviceKindSetAction;
import com.dalteren.intermapper.action.DevicePollIntervalSetAction;
import com.dalteren.intermapper.action.DeviceThresholdsSetAction;
import com.dalteren.intermapper.action.DisableMapAction;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.action.EditMapSettingsAction;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.action.ExportDataAction;
import com.dalteren.intermapper.action.ExportMapAction;
import com.dalteren.intermapper.action.ExportPNGAction;
import com.dalteren.intermapper.action.FlowWindowAction;
import com.dalteren.intermapper.action.GetInfoAction;
import com.dalteren.intermapper.action.GroupDevicesAction;
import com.dalteren.intermapper.action.HelperAppAction;
import com.dalteren.intermapper.action.HelperDefaultAction;
import com.dalteren.intermapper.action.ImportDataAction;
import com.dalteren.intermapper.action.ImportMIBAction;
import com.dalteren.intermapper.action.ImportMapAction;
import com.dalteren.intermapper.action.ImportProbeAction;
import com.dalteren.intermapper.action.InterfaceBehaviorAction;
import com.dalteren.intermapper.action.LoginAction;
import com.dalteren.intermapper.action.LogoutAction;
import com.dalteren.intermapper.action.NoneDefaultAction;
import com.dalteren.intermapper.action.OpenDeviceListAction;
import com.dalteren.intermapper.action.ProbeSetAction;
import com.dalteren.intermapper.action.RefreshDeviceAction;
import com.dalteren.intermapper.action.RegisterServerAction;
import com.dalteren.intermapper.action.ReloadProbesAction;
import com.dalteren.intermapper.action.RemoveCalibrationPointAction;
import com.dalteren.intermapper.action.ReportsWindowAction;
import com.dalteren.intermapper.action.ResetDefaultAction;
import com.dalteren.intermapper.action.ResetShortPktlossAction;
import com.dalteren.intermapper.action.RestoreMapAction;
import com.dalteren.intermapper.action.RevertMapAction;
import com.dalteren.intermapper.action.SNMPWalkAction;
import com.dalteren.intermapper.action.SaveAsOnServerAction;
import com.dalteren.intermapper.action.SaveMapOnServerAction;
import com.dalteren.intermapper.action.ServerLogAction;
import com.dalteren.intermapper.action.SetCalibrationPointAction;
import com.dalteren.intermapper.action.ShowDeviceInLayer2Action;
import com.dalteren.intermapper.action.SubnetScanAction;
import com.dalteren.intermapper.action.TimeoutSetAction;
import com.dalteren.intermapper.action.TrafficThresholdsSetAction;
import com.dalteren.intermapper.action.TrapLoggingSetAction;
import com.dalteren.intermapper.action.URLDefaultAction;
import com.dalteren.intermapper.action.UnAcknowledgeAction;
import com.dalteren.intermapper.action.UnGroupDevicesAction;
import com.dalteren.intermapper.chart.ChartListAction;
import com.dalteren.intermapper.chart.HideAllChartsAction;
import com.dalteren.intermapper.chart.ShowAllChartsAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceAddAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceDiscardsAndOutagesAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceErrorsAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceUtilizationAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAddAction;
import com.dalteren.intermapper.graph.graph2d.action.EmptyDeviceAddAction;
import com.dalteren.intermapper.graph.graph2d.action.IconObjectAddAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceAlertStatusAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceListAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceStatisticsAction;
import com.dalteren.intermapper.graph.graph2d.action.NetworkAddAction;
import com.dalteren.intermapper.graph.graph2d.action.NetworkRemoveAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectAdjacentAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectAllVerticesAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectDownInterfaces;
import com.dalteren.intermapper.graph.graph2d.action.SelectNetworksAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectSizedNetworksAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectUnselectedVertices;
import com.dalteren.intermapper.graph.graph2d.action.TextObjectAddAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DAlignAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DAttachAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DBusAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DColorAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DCopyAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DCutAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DCycleAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DLabelAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DMoveAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DPasteAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DPopupAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRemoveAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRotateAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DScaleAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DSetReferenceAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DShapeAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DStarAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextFontAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextPositionAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextSizeAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextStyleAction;
import com.dalteren.intermapper.graph.graph2d.layout.BJLTreeLayout;
import com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Map document panel. It installs the map's actions across its own action map, a shared map-level
 * action map, and the action maps of the device list and notifier tables.
 */
public final class CIMDocPanel extends DeviceListPane
        implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener {
    /**
     * Set to a new empty map each time installMapActions runs.
     */
    private ActionMap scrollingEditActionMap;
    /**
     * Tree layout with orientation NORTH, registered under the key "layout-tree-up". The other
     * three tree actions differ only in their key and their SwingConstants direction.
     */
    private static class TreeUpLayoutAction extends LayoutAction {
        public TreeUpLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-up", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A new layout object is built on every run, so no layout state carries over between
            // runs.
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.NORTH));
        }
    }

    private static class TreeLeftLayoutAction extends LayoutAction {
        public TreeLeftLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-left", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.WEST));
        }
    }

    private static class TreeRightLayoutAction extends LayoutAction {
        public TreeRightLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-right", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.EAST));
        }
    }

    private static class TreeDownLayoutAction extends LayoutAction {
        public TreeDownLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-down", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.SOUTH));
        }
    }

    /**
     * Registers the panel's map actions. Mode-independent actions go into actions. Actions shared
     * with the device list and notifier tables go into a fresh mapActionMap, which is chained
     * beneath actions and also added to each list's own map. Editing actions and their keystrokes
     * are installed only when MapFactory reports editable maps, and isForDetectionMap selects a
     * smaller set in each group.
     */
    protected void installMapActions(ActionMap actions) {
        // Replaced with a new, empty map on every call.
        scrollingEditActionMap = new ActionMap();
        ActionMap mapActionMap = new ActionMap();

        // Walk up to the root of the given ActionMap's parent chain
        ActionMap paneActionMap = actions;
        // Walk to the far end of the parent chain and attach mapActionMap there, so any key not
        // found in actions or its existing parents falls through to the shared map-level actions.
        // Attaching at the root keeps the current chain intact. Because a map's own entries are
        // checked before its parent's, a key put directly into actions hides the same key in
        // mapActionMap. A second call finds the previous mapActionMap as the root and hangs the
        // new one beneath it, so keys in the earlier map are found first.
        ActionMap paneParentActionMap = paneActionMap.getParent();
        while (paneParentActionMap != null) {
            paneActionMap = paneParentActionMap;
            paneParentActionMap = paneActionMap.getParent();
        }

        // Hang the shared map-level actions below the root
        paneActionMap.setParent(mapActionMap);

        // This runs before any map action is added to actions. A later entry stored under the same
        // key replaces whatever this call put there.
        CGenericFrame.addDefaultContextualActions(actions);

        // Action maps of the device list and the notifier tables
        ActionMap deviceListActionMap = devicelist.getActionMap();
        // The notifier tables may be absent. Every later use of these maps checks for null first;
        // the device list map is used without such a check.
        ActionMap notifierListActionMap_device =
                notifierlist_device != null ? notifierlist_device.getActionMap() : null;
        ActionMap notifierListActionMap_link =
                notifierlist_link != null ? notifierlist_link.getActionMap() : null;

        // Install actions that are only available when editing maps...
        if (MapFactory.hasEditableMaps()) {
            // Keystrokes for adding and removing devices and networks
            InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // These bindings use focused-window scope, so they fire while any component in this
            // panel's window has focus, including the device list and notifier tables. They are
            // installed only when editable maps exist.
            Action action;
            Object command;

            action = new DeviceAddAction(this);
            // The command key is taken from the action's NAME, so a binding follows the action if
            // its name changes. The same key must then be used in actions.put for the binding to
            // resolve.
            command = action.getValue(Action.NAME);
            // Three keystrokes reach the same command: the keypad plus, VK_PLUS, and VK_EQUALS.
            // VK_EQUALS is included because on layouts where plus shares the "=" key, pressing
            // that key without Shift reports VK_EQUALS.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, MenuBuilder.META_KEY), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, MenuBuilder.META_KEY), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, MenuBuilder.META_KEY), command);
            actions.put(command, action);

            action = new NetworkAddAction(this);
            command = action.getValue(Action.NAME);
            // Same three keys as device add, with Shift added. KeyStroke.getKeyStroke maps the old
            // SHIFT_MASK and the newer SHIFT_DOWN_MASK to the same modifier, so mixing the two
            // styles in this method still yields matching keystrokes.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK), command);
            actions.put(command, action);

            // Both remove actions are NetworkRemoveAction instances, so they get fixed, distinct
            // command keys rather than their NAME values. This keeps the forcing variant from
            // replacing the plain one in actions.
            command = "delete-network";
            action = new NetworkRemoveAction(this);
            actions.put(command, action);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_H,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_DOWN_MASK), command);
            // The variant constructed with true is the one bound to Meta+Shift+Alt+Delete. The
            // plain remove is bound to Meta+Shift+H.
            command = "force-delete-network";
            action = new NetworkRemoveAction(this, true);
            actions.put(command, action);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK | InputEvent.ALT_MASK),
                    command);

            action = new EditMapAction(this);
            command = action.getValue(Action.NAME);
            // The Tab binding uses the action's NAME as its command, but the action is registered
            // through addAction rather than put. The binding resolves only if addAction stores the
            // action under that same NAME.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), command);
            CGenericFrame.addAction(action, actions);

            // The two branches are maintained as separate lists. Adding an action to one does not
            // make it appear in the other. The detection-map list is shorter and is the only one
            // that registers Vertex2DMoveAction.
            if (!isForDetectionMap) {
                CGenericFrame.addAction(new EmptyDeviceAddAction(this), actions);
                CGenericFrame.addAction(new GroupDevicesAction(this), actions);
                CGenericFrame.addAction(new UnGroupDevicesAction(this), actions);
                CGenericFrame.addAction(new InterfaceStatisticsAction(this), actions);
                CGenericFrame.addAction(new InterfaceAlertStatusAction(this), actions);
                CGenericFrame.addAction(new DeviceUtilizationAction(this), actions);
                CGenericFrame.addAction(new DeviceErrorsAction(this), actions);
                CGenericFrame.addAction(new DeviceDiscardsAndOutagesAction(this), actions);
                CGenericFrame.addAction(new InterfaceBehaviorAction(this), actions);
                CGenericFrame.addAction(new AutoDiscoverAction(this), actions);
                CGenericFrame.addAction(new TextObjectAddAction(this), actions);
                CGenericFrame.addAction(new IconObjectAddAction(this), actions);
                CGenericFrame.addAction(new CreateMapAction(this), actions);
                CGenericFrame.addAction(new CloneMapAction(this), actions);
                CGenericFrame.addAction(new SaveMapOnServerAction(this), actions);
                CGenericFrame.addAction(new SaveAsOnServerAction(this), actions);
                CGenericFrame.addAction(new RestoreMapAction(this), actions);
                CGenericFrame.addAction(new RevertMapAction(this), actions);
                CGenericFrame.addAction(new DisableMapAction(this), actions);
                CGenericFrame.addAction(new EditServerSettingsAction(this), actions);
                CGenericFrame.addAction(new EditMapSettingsAction(this), actions);
                CGenericFrame.addAction(new DeviceThresholdsSetAction(this), actions);
                CGenericFrame.addAction(new TrafficThresholdsSetAction(this), actions);
                CGenericFrame.addAction(new ReloadProbesAction(this), actions);
                CGenericFrame.addAction(new SetCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddNewCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new ClearCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new RemoveCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new Edge2DAddAction(this), actions);
                CGenericFrame.addAction(new Vertex2DAttachAction(this), actions);
                CGenericFrame.addAction(new SubnetScanAction(this), actions);
                CGenericFrame.addAction(new CancelSubnetScanAction(this), actions);
                CGenericFrame.addAction(new CommunitySetAction(this), actions);
                CGenericFrame.addAction(new ProbeSetAction(this), actions);
                CGenericFrame.addAction(new TimeoutSetAction(this), actions);
                CGenericFrame.addAction(new CommentSetAction(this), actions);
                CGenericFrame.addAction(new BehaviorSetAction(this), actions);
                CGenericFrame.addAction(new DevicePollIntervalSetAction(this), actions);
                CGenericFrame.addAction(new DeviceDataRetentionSetAction(this), actions);
                CGenericFrame.addAction(new DeviceKindSetAction(this), actions);
                CGenericFrame.addAction(new ResetShortPktlossAction(this), actions);
                CGenericFrame.addAction(new AddressSetAction(this), actions);
                CGenericFrame.addAction(new TrapLoggingSetAction(this), actions);
                CGenericFrame.addAction(new AttachNotificationAction(this), actions);
                CGenericFrame.addAction(new Vertex2DShapeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DColorAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextFontAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextSizeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextStyleAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextPositionAction(this), actions);
                CGenericFrame.addAction(new Vertex2DLabelAction(this), actions);
            } else {
                CGenericFrame.addAction(new EmptyDeviceAddAction(this), actions);
                CGenericFrame.addAction(new GroupDevicesAction(this), actions);
                CGenericFrame.addAction(new UnGroupDevicesAction(this), actions);
                CGenericFrame.addAction(new InterfaceStatisticsAction(this), actions);
                CGenericFrame.addAction(new InterfaceBehaviorAction(this), actions);
                CGenericFrame.addAction(new AutoDiscoverAction(this), actions);
                CGenericFrame.addAction(new TextObjectAddAction(this), actions);
                CGenericFrame.addAction(new IconObjectAddAction(this), actions);
                CGenericFrame.addAction(new SaveMapOnServerAction(this), actions);
                CGenericFrame.addAction(new SaveAsOnServerAction(this), actions);
                CGenericFrame.addAction(new RestoreMapAction(this), actions);
                CGenericFrame.addAction(new EditServerSettingsAction(this), actions);
                CGenericFrame.addAction(new EditMapSettingsAction(this), actions);
                CGenericFrame.addAction(new ReloadProbesAction(this), actions);
                CGenericFrame.addAction(new SetCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddNewCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new ClearCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new RemoveCalibrationPointAction(this), actions);
                // Registered only for detection maps. The non-detection branch has no move action.
                CGenericFrame.addAction(new Vertex2DMoveAction(this), actions);
                CGenericFrame.addAction(new Edge2DAddAction(this), actions);
                CGenericFrame.addAction(new Vertex2DAttachAction(this), actions);
                CGenericFrame.addAction(new SubnetScanAction(this), actions);
                CGenericFrame.addAction(new CancelSubnetScanAction(this), actions);
                CGenericFrame.addAction(new CommunitySetAction(this), actions);
                CGenericFrame.addAction(new ProbeSetAction(this), actions);
                CGenericFrame.addAction(new TimeoutSetAction(this), actions);
                CGenericFrame.addAction(new CommentSetAction(this), actions);
                CGenericFrame.addAction(new BehaviorSetAction(this), actions);
                CGenericFrame.addAction(new DeviceKindSetAction(this), actions);
                CGenericFrame.addAction(new AddressSetAction(this), actions);
                CGenericFrame.addAction(new TrapLoggingSetAction(this), actions);
                CGenericFrame.addAction(new Vertex2DShapeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DColorAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextFontAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextSizeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextStyleAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextPositionAction(this), actions);
                CGenericFrame.addAction(new Vertex2DLabelAction(this), actions);
            }

            // Copy is shared by the map, the device list and the notifier tables
            Action copyAction = new Vertex2DCopyAction(this);
            // One copy instance is shared by the map, the device list and both notifier tables.
            // Any enabled state on it therefore applies in all of them at once.
            CGenericFrame.addAction(copyAction, mapActionMap);
            CGenericFrame.addAction(copyAction, deviceListActionMap);
            if (notifierListActionMap_device != null)
                CGenericFrame.addAction(copyAction, notifierListActionMap_device);
            if (notifierListActionMap_link != null)
                CGenericFrame.addAction(copyAction, notifierListActionMap_link);
            // Also store the shared copy under the literal key "copy", the name Swing's standard
            // key bindings use for the clipboard copy command. A component's own action map is
            // consulted before its parent, so this entry takes the place of any inherited "copy"
            // in the device list and notifier tables. Without editable maps none of these puts
            // happen, and the lists keep whatever "copy" they already resolve to.
            command = "copy";
            mapActionMap.put(command, copyAction);
            deviceListActionMap.put(command, copyAction);
            if (notifierListActionMap_device != null)
                notifierListActionMap_device.put(command, copyAction);
            if (notifierListActionMap_link != null)
                notifierListActionMap_link.put(command, copyAction);

            if (isForDetectionMap) {
                // For detection maps, removal goes through the device notifier table. Unlike the
                // other shared actions, it is not added to the link notifier table's map.
                Action clearAction = new DetectionMapNotifierTable.DeleteNotifierAction(notifierlist_device, this);
                CGenericFrame.addAction(clearAction, mapActionMap);
                CGenericFrame.addAction(clearAction, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(clearAction, notifierListActionMap_device);
            } else {
                Action clearAction = new Vertex2DRemoveAction(this);
                CGenericFrame.addAction(clearAction, mapActionMap);
                CGenericFrame.addAction(clearAction, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(clearAction, notifierListActionMap_device);
                if (notifierListActionMap_link != null)
                    CGenericFrame.addAction(clearAction, notifierListActionMap_link);

                action = new Vertex2DPasteAction(this);
                CGenericFrame.addAction(action, mapActionMap);
                CGenericFrame.addAction(action, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(action, notifierListActionMap_device);
                if (notifierListActionMap_link != null)
                    CGenericFrame.addAction(action, notifierListActionMap_link);
                command = "paste";
                mapActionMap.put(command, action);
                deviceListActionMap.put(command, action);
                if (notifierListActionMap_device != null)
                    notifierListActionMap_device.put(command, action);
                if (notifierListActionMap_link != null)
                    notifierListActionMap_link.put(command, action);

                // Cut is built from copy followed by remove
                action = new Vertex2DCutAction(this, copyAction, clearAction);
                // Cut is built from the same copy and remove instances that are registered in the
                // maps above. It must be created after both, and in detection maps no cut or paste
                // is installed at all.
                CGenericFrame.addAction(action, mapActionMap);
                CGenericFrame.addAction(action, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(action, notifierListActionMap_device);
                if (notifierListActionMap_link != null)
                    CGenericFrame.addAction(action, notifierListActionMap_link);
                command = "cut";
                mapActionMap.put(command, action);
                deviceListActionMap.put(command, action);
                if (notifierListActionMap_device != null)
                    notifierListActionMap_device.put(command, action);
                if (notifierListActionMap_link != null)
                    notifierListActionMap_link.put(command, action);
            }

            // The set and clear actions owned by the reference action are registered separately,
            // so each is reachable under its own key.
            Vertex2DSetReferenceAction setReferenceAction = new Vertex2DSetReferenceAction(this);
            CGenericFrame.addAction(setReferenceAction, actions);
            CGenericFrame.addAction(setReferenceAction.getSetAction(), actions);
            CGenericFrame.addAction(setReferenceAction.getClearAction(), actions);

            CGenericFrame.addAction(new Vertex2DStarAction(this), actions);
            CGenericFrame.addAction(new Vertex2DBusAction(this), actions);
            CGenericFrame.addAction(new Vertex2DCycleAction(this), actions);
            CGenericFrame.addAction(new Vertex2DRotateAction(this), actions);
            CGenericFrame.addAction(new Vertex2DScaleAction(this), actions);
            CGenericFrame.addAction(new Vertex2DAlignAction(this), actions);
            CGenericFrame.addAction(new OrganicLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeUpLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeDownLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeLeftLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeRightLayoutAction(this), actions);
            CGenericFrame.addAction(new GridLayoutAction(this), actions);
        }

        // Select-all is added to all four maps whether or not maps are editable. Unlike copy,
        // paste and cut, it is not also stored under an explicit key.
        Action action = new SelectAllVerticesAction(this);
        CGenericFrame.addAction(action, mapActionMap);
        CGenericFrame.addAction(action, deviceListActionMap);
        if (notifierListActionMap_device != null)
            CGenericFrame.addAction(action, notifierListActionMap_device);
        if (notifierListActionMap_link != null)
            CGenericFrame.addAction(action, notifierListActionMap_link);

        // Actions available in every mode, for the full set of maps. The detection-map branch
        // below installs a subset and adds nothing of its own.
        if (!isForDetectionMap) {
            // This action goes only into mapActionMap. From the panel it is still reached through
            // the parent chain set up above, but it is not installed in the device list or
            // notifier tables.
            action = new SelectUnselectedVertices(this);
            CGenericFrame.addAction(action, mapActionMap);
            action = new SelectAdjacentAction(this);
            CGenericFrame.addAction(action, actions);
            action = new AcknowledgeAction(this);
            CGenericFrame.addAction(action, actions);
            action = new UnAcknowledgeAction(this);
            CGenericFrame.addAction(action, actions);
            action = new HelperAppAction(this);
            CGenericFrame.addAction(action, actions);
            action = new InterfaceListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new GetInfoAction(this);
            CGenericFrame.addAction(action, actions);
            action = new FlowWindowAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ReportsWindowAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ShowDeviceInLayer2Action(this);
            CGenericFrame.addAction(action, actions);
            action = new SNMPWalkAction(this);
            CGenericFrame.addAction(action, actions);
            action = new BuiltinDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new HelperDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new URLDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new NoneDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ResetDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RefreshDeviceAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectDownDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectUpDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectNetworksAction(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectDownInterfaces(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectSizedNetworksAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportMapAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportDataAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportProbeAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportMIBAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportDataAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportMapAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportPNGAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LoginAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LogoutAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ShowAllChartsAction(this);
            CGenericFrame.addAction(action, actions);
            action = new HideAllChartsAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ChartListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ContextualChartListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new Vertex2DPopupAction(this);
            CGenericFrame.addAction(action, actions);
            action = new OpenDeviceListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ShowDeviceOnMapAction(this);
            CGenericFrame.addAction(action, actions);
            // Find-again belongs to the find action and is registered next to it, so each resolves
            // under its own key. The same pairing appears in the detection-map branch.
            MapFindAction findAction = new MapFindAction(this);
            CGenericFrame.addAction(findAction, actions);
            CGenericFrame.addAction(findAction.getFindAgainAction(), actions);
            action = new ServerLogAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RegisterServerAction(this);
            CGenericFrame.addAction(action, actions);
        } else {
            action = new SelectUnselectedVertices(this);
            CGenericFrame.addAction(action, mapActionMap);
            action = new SelectAdjacentAction(this);
            CGenericFrame.addAction(action, actions);
            action = new GetInfoAction(this);
            CGenericFrame.addAction(action, actions);
            action = new BuiltinDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new NoneDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ResetDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RefreshDeviceAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectSizedNetworksAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportDataAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportMapAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportPNGAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LoginAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LogoutAction(this);
            CGenericFrame.addAction(action, actions);
            action = new Vertex2DPopupAction(this);
            CGenericFrame.addAction(action, actions);
            action = new OpenDeviceListAction(this);
            CGenericFrame.addAction(action, actions);
            MapFindAction findAction = new MapFindAction(this);
            CGenericFrame.addAction(findAction, actions);
            CGenericFrame.addAction(findAction.getFindAgainAction(), actions);
            action = new ServerLogAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RegisterServerAction(this);
            CGenericFrame.addAction(action, actions);
        }
    }
}

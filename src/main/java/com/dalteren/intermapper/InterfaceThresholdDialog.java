/*
 * Shows a dialog for editing link thresholds of one kind, or of all kinds, at map, device or
 * interface level, around an InterfaceThresholdPane that does the editing. The static
 * openThresholdDialog overloads pick the owner, either the frame holding the map or a given parent
 * dialog. They build the dialog and hand it to startRunDialog, which packs, positions and shows it
 * later on the event thread. Construction runs createContentPane for modality, title and layout,
 * then builds the pane, then calls init to add the pane and buttons. OK and Cancel pass the dialog
 * to the pane, and the pane closes it through doCloseDialog.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class InterfaceThresholdDialog extends CGenericDialog implements ActionListener, AbstractInterfaceThresholdPane.CloseDialoListener
{
    private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
    private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
    
    /**
     * Built in the constructor after the content pane exists, with or without a device id.
     */
    private final InterfaceThresholdPane thresholdPane;
    private final IMConnection connection;
    
    private JPanel createContentPane(
            List<String> elementIds,
            String displayName,
            AbstractInterfaceThresholdPane.ContextLevel contextLevel, 
            AbstractInterfaceThresholdPane.ThresholdType threshType
            )
    {
        setModality(DOCUMENT_MODAL, true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        String title = deriveTitleString(elementIds, displayName, contextLevel, threshType);
        setTitle(title);
        
        JPanel contentPane = new CGenericPanel(null);
        // MigLayout setup: dialog insets, filled cells, and hidden components take no space. The
        // pane row and the button row do not grow and are separated by an unrelated gap, and the
        // button row is laid out outside the grid.
        contentPane.setLayout(new MigLayout("insets dialog, fill, hidemode 3", "", "[grow 0]unrelated[grow 0, nogrid]")); 
        
        return contentPane;
    }

    private void init(JPanel contentPane)
    {
        // Must run after thresholdPane is assigned, which is why the constructors call init last.
        thresholdPane.startInitialization();
        
        contentPane.setBackground(thresholdPane.getBackground());
        contentPane.add(thresholdPane, "alignx leading, hmin pref");

        // The ok and cancel tags let MigLayout order the buttons by platform convention, and
        // sizegroup 1 gives both buttons one width.
        contentPane.add(ok, "newline, tag ok, wmin button, sizegroup 1");
        contentPane.add(cancel, "tag cancel, wmin button, sizegroup 1");

        setContentPane(contentPane);
        setResizable(false);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok); 
        ok.addActionListener(this);
        cancel.addActionListener(this);
        
        // Closing the window through the system close control acts like pressing Cancel.
        initCancelButton(cancel);
        addWindowListener( 
                new WindowAdapter()
                {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        // Clicking the Cancel button routes closing through actionPerformed, so
                        // the pane cancels its changes and decides when to close the dialog.
                        cancel.doClick();
                    }
                });
    }
    
    private InterfaceThresholdDialog(Dialog owner,
            IMConnection conn, String mapId, String deviceId, 
            List<String> elementIds,
            String displayName, 
            AbstractInterfaceThresholdPane.ContextLevel contextLevel, 
            AbstractInterfaceThresholdPane.ThresholdType threshType
            )
    {
        super(owner);
        connection = conn;
        JPanel contentPane = createContentPane(elementIds, displayName, contextLevel, threshType);
        // A null or empty deviceId selects the pane constructor without a device.
        if(null != deviceId && !deviceId.isEmpty())
        {
            thresholdPane = new InterfaceThresholdPane(connection, mapId, deviceId, elementIds, contextLevel, threshType);
        }
        else
        {
            thresholdPane = new InterfaceThresholdPane(connection, mapId, elementIds, contextLevel, threshType);
        }
        init(contentPane);
    }
    
    private InterfaceThresholdDialog(Frame owner, 
            IMConnection conn, String mapId, String deviceId, 
            List<String> elementIds,
            String displayName, 
            AbstractInterfaceThresholdPane.ContextLevel contextLevel, 
            AbstractInterfaceThresholdPane.ThresholdType threshType
            )
    {
        // Builds the dialog the same way as the Dialog-owned constructor, with a Frame as owner.
        super(owner);
        connection = conn;
        JPanel contentPane = createContentPane(elementIds, displayName, contextLevel, threshType);
        if(null != deviceId && !deviceId.isEmpty())
        {
            thresholdPane = new InterfaceThresholdPane(connection, mapId, deviceId, elementIds, contextLevel, threshType);
        }
        else
        {
            thresholdPane = new InterfaceThresholdPane(connection, mapId, elementIds, contextLevel, threshType);
        }
        init(contentPane);
    }
    
    public static void openThresholdDialog(Map map, List<String> elementIds, String displayName, AbstractInterfaceThresholdPane.ContextLevel contextLevel, AbstractInterfaceThresholdPane.ThresholdType threshType)
    {
        // The map must sit inside a Frame, or this cast throws ClassCastException.
        Frame w = (Frame)SwingUtilities.windowForComponent(map);
        IMConnection conn = map.getServer();
        // No device id is passed, so the pane is built from the map id and element ids alone.
        InterfaceThresholdDialog interfaceThresholdDialog = new InterfaceThresholdDialog(w, conn, map.getID().toString(), null, elementIds, displayName, contextLevel, threshType);
        startRunDialog(interfaceThresholdDialog);
    }
    
    public static void openThresholdDialog(Map map, List<String> elementIds, String displayName, AbstractInterfaceThresholdPane.ContextLevel contextLevel, AbstractInterfaceThresholdPane.ThresholdType thresholdType, Dialog parentDialog)
    {
        IMConnection conn = map.getServer();
        // The given dialog becomes the owner; no device id is passed.
        InterfaceThresholdDialog interfaceThresholdDialog = new InterfaceThresholdDialog(parentDialog, conn, map.getID().toString(), null, elementIds, displayName, contextLevel, thresholdType);
        startRunDialog(interfaceThresholdDialog);
    }
    
    public static void openThresholdDialog(Map map, String deviceId, List<String> linkIds, String displayName, AbstractInterfaceThresholdPane.ContextLevel contextLevel, AbstractInterfaceThresholdPane.ThresholdType threshType, Dialog parentDialog)
    {
        InterfaceThresholdDialog interfaceThresholdDialog;
        IMConnection conn = map.getServer();
        // Without a parent dialog the owner is the map's frame, as in the first overload.
        if(null == parentDialog)
        {
            Frame w = (Frame)SwingUtilities.windowForComponent(map);
            interfaceThresholdDialog = new InterfaceThresholdDialog(w, conn, map.getID().toString(), deviceId, linkIds, displayName, contextLevel, threshType);
        }
        else
        {
            interfaceThresholdDialog = new InterfaceThresholdDialog(parentDialog, conn, map.getID().toString(), deviceId, linkIds, displayName, contextLevel, threshType);
        }
        startRunDialog(interfaceThresholdDialog);
    }
    
    public static void openThresholdDialog(Map map, String deviceId, List<String> linkIds, String displayName, AbstractInterfaceThresholdPane.ContextLevel contextLevel, AbstractInterfaceThresholdPane.ThresholdType threshType)
    {
        openThresholdDialog(map, deviceId, linkIds, displayName, contextLevel, threshType, null);
    }
    
    public static void openThresholdDialog(Map map, String displayName, AbstractInterfaceThresholdPane.ThresholdType threshType)
    {
        // Map-wide form: no element ids, so the title count is 0, and no device id.
        openThresholdDialog(map, null, displayName, AbstractInterfaceThresholdPane.ContextLevel.MAP, threshType);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        if(source == ok)
        {
            // The dialog itself is passed to the pane; neither button closes it here, because the
            // pane does that through doCloseDialog.
            thresholdPane.applyChanges(this);
        }
        else if(source == cancel)
        {
            thresholdPane.cancelChanges(this);
        }
    }

    @Override
    public void doCloseDialog()
    {
        this.setVisible(false);
        this.dispose();
    }
    
    static void startRunDialog(final InterfaceThresholdDialog dialog)
    {
        // Showing is queued on the event thread, so the caller returns before the dialog appears.
        Runnable r = new Runnable() { public void run() 
        {
            // Packing first gives the dialog its final size before it is placed relative to its
            // owner.
            dialog.pack(); 
            WindowPositioner.setLocationRelativeTo(dialog.getOwner(), dialog);
            dialog.setVisible(true);
        }};
        SwingUtilities.invokeLater(r);
    }
    
    private String deriveTitleString(List<String> elementIds, String displayName, AbstractInterfaceThresholdPane.ContextLevel contextLevel, AbstractInterfaceThresholdPane.ThresholdType threshType)
    {
        // Both stay empty for cases not listed, such as the ALL threshold type.
        String typeStr = "";
        String elementType = "";
        
        switch(threshType)
        {
            case ERRORS:
                typeStr = GUIResources.getText("label", "Error Thresholds");
                break;
            case TRAFFIC:
                typeStr = GUIResources.getText("label", "Utilization Thresholds");
                break;
            case DISCARDS:
                typeStr = GUIResources.getText("label", "Discard Thresholds");
                break;
            default:
                break;
        }
        
        // The map-wide dialog is opened without element ids
        int count = elementIds != null ? elementIds.size() : 0;
        switch(contextLevel)
        {
            case MAP:
                elementType = GUIResources.getText("title", "Map");
                break;
                
            case INTERFACE:
                // The count chooses between the singular and plural texts passed to getPlural.
                elementType = GUIResources.getPlural("title", count, "Interface", "Interfaces");
                break;
                
            case DEVICE:
                elementType = GUIResources.getPlural("title", count, "Device", "Devices");
                break;
                
            default:
                break;
        }
 
        // Slot {0} is the threshold kind, {1} the element type and {2} the display name; with ALL,
        // {0} is empty.
        return (MessageFormat.format(GUIResources.getText("title", "Link {0} for {1} {2}"), typeStr, elementType, displayName));
    }
}

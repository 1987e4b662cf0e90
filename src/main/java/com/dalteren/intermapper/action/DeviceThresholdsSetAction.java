/*
 * Lets the user edit the thresholds of the selected devices in a document-modal dialog. The
 * action, or a caller of the static methods, turns a map into its server hash string and map ID
 * and finds an owner window for the dialog. The dialog builds its layout around a
 * PerDeviceThresholdPane and shows itself at the end of construction. OK makes the pane apply its
 * changes, and either button then hides and disposes the dialog. The pane loads per-device values
 * and fills each unset value (-1) from server defaults, which are fetched in a separate pass.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.prefs.map.DeviceThresholdPane;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Edit Thresholds Action.
 */
public class DeviceThresholdsSetAction extends SelectedDeviceEditAction {

   /**
    * Constructor
    */
   public DeviceThresholdsSetAction(CIMDocPanel panel) {
      super("set-device-thresholds", panel);
   }


   @Override
   public void setEnabled(boolean b) {
      // The action stays disabled while the panel is disconnected or has no map, whatever the
      // caller passes.
      super.setEnabled(b && docPanel.isConnected() && (getMap() != null));
   }


   public void doAction(Component c, CIMDocPanel panel, Iterable<?> IDs) {
      setDeviceThresholds(c, panel.getMap(), IDs);
   }


   protected boolean isDocumentModal() {
      return true;
   }

   static public void setDeviceThresholds(Component c, Map map, Iterable<?> IDs) {
      IMConnection connection = map.getServer();
      // Passes identifiers rather than objects, so the dialog looks up the connection and open map
      // again through IMConnectionFactory.
      setDeviceThresholds(c, connection.getHashString(), map.getID(), IDs);
   }

   static public void setDeviceThresholds(Component c, Object serverID, Object mapID, Iterable<?> IDs) {
      // Picks an owner window: the component itself if it is a Window, else its enclosing window,
      // else the window WindowManager reports as active for it.
      Window win = null;

      if (c instanceof Window) {
         win = (Window) c;
      } else {
         win = SwingUtilities.windowForComponent(c);
      }

      if (win == null) {
         win = WindowManager.getActiveWindow(c);
      }

      if (win instanceof Dialog) {
         new DeviceThresholdDialog((Dialog) win, serverID, mapID, IDs);
      } else {
         // Any owner that is not a Dialog takes the Frame constructor.
         new DeviceThresholdDialog((Frame) win, serverID, mapID, IDs);
      }
   }

   /**
    * Document-modal dialog for editing the thresholds of the selected devices.
    */
   private static class DeviceThresholdDialog extends CGenericDialog
      implements ActionListener {

      private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
      private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
      private DeviceThresholdPane deviceThresholdPane;

      private DeviceThresholdDialog(Dialog d, Object serverID, Object mapID, Iterable<?> IDs) {
         super(d, GUIResources.getText("title", "Device Thresholds"), true);
         init(serverID, mapID, IDs);
      }

      private DeviceThresholdDialog(Frame f, Object serverID, Object mapID, Iterable<?> IDs) {
         super(f, GUIResources.getText("title", "Device Thresholds"), true);
         init(serverID, mapID, IDs);
      }

      private void init(Object serverID, Object mapID, Iterable<?> IDs) {
         // Document modality blocks input only to the owner's window hierarchy, not to other open
         // map windows.
         setModality(DOCUMENT_MODAL, true);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);

         IMConnection connection = IMConnectionFactory.getConnection(serverID);
         if (connection != null) {
            Iterator<?> itr = IDs.iterator();
            // The title names the device only when IDs holds exactly one element and its
            // connection, open map, vertex and name all resolve. Otherwise the generic title from
            // the constructor stays.
            if (itr.hasNext()) {
               Object vID = itr.next();
               if (!itr.hasNext()) {
                  Map map = connection.getOpenMapByID(mapID);
                  if (map != null) {
                     Vertex2D vertex = map.getVertex2D(vID);
                     if (vertex != null) {
                        String name = vertex.getName();
                        if (name != null) {
                           name = name.trim();
                           // A name longer than 30 characters keeps its first 30 and gains "..."
                           // (a 35-character name shows as 33 characters). Trimming runs first, so
                           // surrounding spaces don't count.
                           if (name.length() > 30) {
                              name = name.substring(0, 30) + "...";
                           }
                           String title = GUIResources.getText("title", "Device Thresholds for {0}");
                           setTitle(MessageFormat.format(title, name));
                        }
                     }
                  }
               }
            }
         }

         JPanel contentPane = new CGenericPanel(null);
         // Two rows: the threshold pane, then the OK and Cancel buttons on a row outside the grid,
         // with an unrelated gap between them.
         contentPane.setLayout(new MigLayout("insets dialog, fill, hidemode 3", "",
            "[grow 0]unrelated[grow 0, nogrid]"));


         // The pane is built even when the connection lookup returned null.
         deviceThresholdPane = new PerDeviceThresholdPane(connection, mapID, IDs, this);
         contentPane.add(deviceThresholdPane, "alignx leading, hmin pref");

         JCheckBox useDefaults = deviceThresholdPane.getDefaultsControl();
         useDefaults.setText(GUIResources.getText("label", "Use Map defaults"));

         contentPane.add(ok, "newline, tag ok, wmin button, sizegroup 1");
         contentPane.add(cancel, "tag cancel, wmin button, sizegroup 1");
         setContentPane(contentPane);

         setResizable(false);
         getRootPane().setDefaultButton(ok);
         ok.addActionListener(this);
         cancel.addActionListener(this);

         pack();

         WindowPositioner.setLocationRelativeTo(getOwner(), this);

         // initCancelButton is called after pack and positioning, once the root pane is complete.
         initCancelButton(cancel);

         setComponentsEnabled(true);

         // Showing the dialog is the last step of construction, so callers only need to create it.
         setVisible(true);
      }

      /* Overriding to handle listener removal.
       */
      public void dispose() {
         super.dispose();
         // Listeners are detached after super.dispose(), so the buttons no longer point back at
         // this dialog.
         ok.removeActionListener(this);
         cancel.removeActionListener(this);
      }

      public void actionPerformed(ActionEvent evt) {
         Object source = evt.getSource();

         if (source == ok) {
            // Controls are disabled and the wait cursor is set before applyChanges runs on this
            // thread, so no further clicks are taken meanwhile.
            setComponentsEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            deviceThresholdPane.applyChanges();
         }

         // Cancel and OK both reach this point and close the dialog.
         setVisible(false);
         dispose();
      }


      protected void setComponentsEnabled(boolean b) {
         // Threshold fields stay disabled when the server doesn't support them or when the "Use
         // Map defaults" box is on, even while the buttons are enabled.
         deviceThresholdPane.setEnabled(b && deviceThresholdPane.isSupported() && !deviceThresholdPane.usingDefaults());
         ok.setEnabled(b);
         cancel.setEnabled(b);
      }

   }

   /**
    * Threshold pane limited to per-device settings; falls back to the
    * server defaults where no device value is set.
    */
   private static class PerDeviceThresholdPane extends DeviceThresholdPane {

      private final Window window;
      /**
       * Holds server defaults only between fetching them and the next initialize pass, which
       * merges them into defaults and then drops them.
       */
      private java.util.Map<Object, Integer> serverDefaults;


      PerDeviceThresholdPane(IMConnection conn, Object mapID, Iterable<?> vertexList, Window win) {
         super(conn, mapID, vertexList);
         window = win;

         // Hides the critical column, the packet-loss and round-trip rows, and the errors critical
         // field.
         criticalLabel.setVisible(false);
         pktlossCritical.setVisible(false);
         pktlossAlarm.setVisible(false);
         pktlossWarning.setVisible(false);
         errorsCritical.setVisible(false);
         rttCritical.setVisible(false);
         rttAlarm.setVisible(false);
         rttWarning.setVisible(false);
         pktlossLabel.setVisible(false);
         pktlossUnitsLabel.setVisible(false);
         rttLabel.setVisible(false);
         rttUnitsLabel.setVisible(false);

         setBorder(null);

         refresh();
      }

      protected void initialize() {
         // defaultNum boxes to Integer -1, so equals matches only an Integer value of -1.
         Number defaultNum = -1;

         if (serverDefaults == null) {
            Iterator<Integer> itr = defaults.values().iterator();
            while (itr.hasNext()) {
               Object value = itr.next();
               // Any null or -1 value triggers a fetch of server defaults. Returning here skips
               // super.initialize and the pack for this pass.
               if ((value == null) || defaultNum.equals(value)) {
                  getServerDefaults();
                  return;
               }
            }
         } else if ((serverDefaults != null) && !serverDefaults.isEmpty()) {
            Iterator<java.util.Map.Entry<Object, Integer>> itr = defaults.entrySet().iterator();
            while (itr.hasNext()) {
               java.util.Map.Entry<Object, Integer> entry = itr.next();
               // Only entries still at -1 are replaced, and only when the server has a value for
               // that key. For example, defaults {a=-1, b=5} with server {a=20} becomes {a=20,
               // b=5}.
               if (defaultNum.equals(entry.getValue())) {
                  Integer serverDefaultValue = serverDefaults.get(entry.getKey());
                  if (serverDefaultValue != null) {
                     try {
                        entry.setValue(serverDefaultValue);
                     } catch (Throwable t) {
                        // In case we are dealing with an unmodifiable Map
                        defaults.put(entry.getKey(), serverDefaultValue);
                     }
                  }
               }
            }
            // Clearing and nulling means a later initialize scans defaults again. A non-null but
            // empty serverDefaults skips the merge and is not reset.
            serverDefaults.clear();
            serverDefaults = null;
         }

         super.initialize();
         // Packs the owning dialog again so it fits the controls after the values load.
         window.pack();
      }


      protected void getDefaults(java.util.Map<Object, Integer> thresholdMap, Iterable<?> vertexList, NonBlockingSemaphore sema,
                                 IMConnection server) {
         // Redirects the base class's defaults loading to the selected devices' own attributes, so
         // defaults holds per-device values.
         getAttributes(thresholdMap, vertexList, sema, server);
      }


      protected void getServerDefaults() {
         if (serverDefaults == null) {
            serverDefaults = new HashMap<>(12, 1.0f);
         }
         // Calls the base implementation with a null vertex list to read server-wide defaults,
         // bypassing the per-device override above.
         super.getDefaults(serverDefaults, null, new NonBlockingSemaphore(), getConnection());
      }


   }

}

/*
 * Lets the user set the "allowreprobe" attribute on the selected vertices of a map through a small
 * modal dialog. The action gathers vertex IDs and asks SetDialog.getInstance for the dialog of
 * that server and map pair. The dialog's constructor locks its controls and requests the current
 * attribute values from the server. handleKaliResponse ticks the checkbox from the reply and
 * queues run(), which unlocks the controls and shows the dialog. OK sends the new value for every
 * ID, and dispose drops the dialog from the shared instance map.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericSimpleDialog;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.MapServerKey;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.WindowClosingKaliListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AllowPeriodicReprobeSetAction extends SelectedDeviceEditAction {

  public static final String ACTION_COMMAND = "allow-periodic-reprobe";
  public static final String ATTRIBUTE_NAME = "allowreprobe";

  public AllowPeriodicReprobeSetAction(CIMDocPanel panel) {
    super(ACTION_COMMAND, panel);
  }

  /**
   * Null vertices are skipped. Nothing happens when the map has no server or no IDs are left.
   */
  private void action(CIMDocPanel panel, Iterator<?> itr) {
    final IMConnection server = map.getServer();
    if (server != null) {
      final List<Object> IDs = new LinkedList<Object>();
      while (itr.hasNext()) {
        Vertex2D vertex = (Vertex2D) itr.next();
        if (vertex != null)
          IDs.add(vertex.getID());
      }
      if (!IDs.isEmpty()) {
        final SetDialog dialog = SetDialog.getInstance(panel, server.getHashString(), map.getID(),
            IDs);
        // A dialog already open for this server and map is brought to the front instead of
        // building a second one.
        if (dialog.isShowing())
          dialog.toFront();
      }
    }
  }

  @Override
  public void doAction(final java.awt.Component c, final CIMDocPanel panel, Iterable<?> ids) {
    action(panel, ids.iterator());
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    if (!docPanel.isSelectionEmpty())
      action(docPanel, docPanel.getSelectedVertices());
  }

  /**
   * Also a Runnable: run() is the step that finally shows the dialog, once the attribute request
   * has been answered.
   */
  private static class SetDialog extends CGenericSimpleDialog implements ActionListener,
      KaliEventListener, Runnable {

    private final JCheckBox checkbox = new JCheckBox(
        GUIResources.getText("button", "Allow periodic reprobe"));
    private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
    private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

    private final Object serverID;
    private final Object mapID;
    private List<Object> vertices;
    /**
     * True only when the getAttribute request was sent. getInstance uses it to decide whether to
     * register the dialog or dispose of it.
     */
    private boolean requested;

    private SetDialog(final Component c, final Object srvrID, final Object mID,
        final List<Object> IDs) {
      super(JOptionPane.getFrameForComponent(c), GUIResources.getText("title",
          "Set Allow Periodic Reprobe"), true);
      serverID = srvrID;
      mapID = mID;
      vertices = IDs;
      setModality(DOCUMENT_MODAL, true);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      JPanel contentPane = new JPanel(new BorderLayout(0, 8));
      Container panel = new JPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
      contentPane.add(panel, BorderLayout.BEFORE_LINE_BEGINS);
      contentPane.add(checkbox, BorderLayout.AFTER_LINE_ENDS);

      Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
      layoutConfirmationButtons(buttonPanel, ok, cancel);
      contentPane.add(buttonPanel, BorderLayout.AFTER_LAST_LINE);
      contentPane.setBorder(BorderFactory.createEmptyBorder(12, 20, 14, 20));

      setContentPane(contentPane);
      setResizable(false);

      getRootPane().setDefaultButton(ok);

      ok.addActionListener(this);
      cancel.addActionListener(this);

      pack();

      WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(c), this);

      // The wait cursor and the disabled controls stay in place until run() reverses them after
      // the server replies.
      Component glassPane = getRootPane().getGlassPane();
      if (glassPane != null) {
        glassPane.setVisible(true);
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }

      checkbox.setEnabled(false);
      ok.setEnabled(false);
      cancel.setEnabled(false);
      initCancelButton(cancel);

      IMConnection connection = IMConnectionFactory.getConnection(serverID);
      if (connection != null && connection.isConnected()) {
        if (IDs != null && !IDs.isEmpty()) {
          // The reply arrives through handleKaliResponse on this same object.
          connection.getAttribute(mapID, IDs, ATTRIBUTE_NAME, this);
          requested = true;
        }
      }
    }

    @Override
    public void dispose() {
      super.dispose();

      // The map is keyed by MapServerKey, which the dialog does not store, so the entry is removed
      // by value. This uses the same lock as getInstance.
      synchronized (instanceMap) {
        instanceMap.values().remove(this);
      }

      ok.removeActionListener(this);
      cancel.removeActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Any source other than Cancel, including OK as the root pane's default button, sends the
      // value.
      if (evt.getSource() != cancel) {
        Component glassPane = getRootPane().getGlassPane();
        if (glassPane != null) {
          glassPane.setVisible(true);
          glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        checkbox.setEnabled(false);
        ok.setEnabled(false);
        cancel.setEnabled(false);

        IMConnection connection = IMConnectionFactory.getConnection(serverID);
        if (connection != null && connection.isConnected()) {
          Iterator<Object> itr = vertices.iterator();
          String value = (checkbox.isSelected() ? "true" : "false");
          // Only an initial capacity. For example, 3 IDs with "true" give 3*10+10+16+4 = 60
          // characters; the builder grows if the IDs are longer.
          StringBuilder xmlData = new StringBuilder(vertices.size() * 10 + 10 + 2 * 8
              + value.length());
          xmlData.append("<vertices>");
          // Every ID, the last one included, is followed by a comma, e.g.
          // "<vertices>7,9,</vertices>".
          while (itr.hasNext())
            xmlData.append(itr.next()).append(',');
          xmlData.append("</vertices>");
          // The result of the set request goes to the WindowClosingKaliListener built with this
          // dialog and the two error texts, not back to this class.
          connection.setAttribute(mapID, new String(xmlData), ATTRIBUTE_NAME, CUtils
              .escapeXML(value), new WindowClosingKaliListener(this, GUIResources.getText(
              "errors", "Set Allow Periodic Reprobe Failed"), GUIResources.getText("errors",
              "Unable to set allow periodic reprobe.")));
          // The controls were disabled above and are not enabled again on this path.
          vertices = null;
        }
      }
      else {
        // Cancel closes the dialog, and dispose also removes it from instanceMap.
        setVisible(false);
        dispose();
      }
    }

    /**
     * Runs on the AWT event queue after the attribute reply. Because the dialog is modal,
     * setVisible(true) blocks until it is closed. The queued focus request then runs once the
     * dialog is up.
     */
    @Override
    public void run() {
      checkbox.setEnabled(true);
      ok.setEnabled(true);
      cancel.setEnabled(true);

      Component glassPane = getRootPane().getGlassPane();
      if (glassPane != null) {
        glassPane.setVisible(false);
      }

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          checkbox.requestFocusInWindow();
        }
      });

      setVisible(true);
    }

    @Override
    public void handleKaliResponse(final KaliResponse evt) {
      // On an error code the checkbox stays unticked, but the dialog is still shown through the
      // invokeLater below.
      int error = evt.getResponseCode();
      if (error == KaliResponse.OK) {
        List<?> values = (List<?>) evt.getValue();
        if (values != null) {
          Iterator<?> itr = values.iterator();
          while (itr.hasNext()) {
            AttributeValue value = (AttributeValue) itr.next();
            // A single value that parses as true, ignoring case, is enough to tick the box for all
            // the vertices.
            if (Boolean.parseBoolean((String) value.getValue()))
              checkbox.setSelected(true);
          }
        }
      }
      // Moves the Swing updates and the showing of the dialog onto the event dispatch thread.
      EventQueue.invokeLater(this);
    }

    @Override
    public void handleKaliUpdate(final KaliUpdate evt) {
    }

    /**
     * Holds at most one dialog per server and map pair.
     */
    private static final Map<MapServerKey, SetDialog> instanceMap = new HashMap<MapServerKey, SetDialog>(
        2);

    /**
     * An existing dialog is returned as is, and the IDs passed in are ignored. A new dialog is
     * kept only when its request was sent; otherwise it is disposed but still returned, so the
     * caller's isShowing check is false.
     */
    public static SetDialog getInstance(Component c, Object serverID, Object mapID,
        List<Object> IDs) {
      MapServerKey key = new MapServerKey(serverID, mapID);
      SetDialog dialog;
      synchronized (instanceMap) {
        dialog = instanceMap.get(key);
        if (dialog == null) {
          dialog = new SetDialog(c, serverID, mapID, IDs);
          if (dialog.requested)
            instanceMap.put(key, dialog);
          else
            dialog.dispose();
        }
      }
      return dialog;
    }

  }

}

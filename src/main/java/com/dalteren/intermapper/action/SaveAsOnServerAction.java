/*
 * Saves the current map on the server under a new name. With no open map the doc panel gets error
 * feedback, and with no server an error dialog names the map. Otherwise the inherited saveAs
 * receives the map's ID, its name, the panel's server and the panel.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SaveAsOnServerAction extends SaveMapOnServerAction {

  @SuppressWarnings("hiding")
  public SaveAsOnServerAction(CIMDocPanel docPanel) {
    super("save-map-as", docPanel);
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    final Map currentMap = getMap();
    if (currentMap != null) {
      final IMConnection server = this.docPanel.getServer();
      // Only the presence of a server is tested here, not whether it is connected.
      if (server == null) {
        final String status = GUIResources.getText("errors", "Unable to save {0}.");
        OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(this.docPanel), MessageFormat.format(status, currentMap.getName()), GUIResources.getText("errors", "You must be connected to an InterMapper server in order to save a Map."), GUIResources.getText("errors", "Save Error"), JOptionPane.ERROR_MESSAGE);
      } else {
        saveAs(currentMap.getID(), currentMap.getName(), this.docPanel.getServer(), this.docPanel);
      }
    } else {
      //No Map is currently open
      CDebug.provideErrorFeedback(this.docPanel);
    }
  }

}

package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.MapSettingsDialog;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * This class implements 'Configure Map' under the Maps menu
 * tab.
 */
public class EditMapSettingsAction extends EditAction {

   /**
    * Constructor
    */
   public EditMapSettingsAction(CIMDocPanel panel) {
      super("edit-map-settings", panel);
   }


   /**
    * This action is also available in the list view.
    */
   public boolean supportsListView() {
      return true;
   }


   /**
    * Create the 'Configure Map' dialog.
    */
   public void actionPerformed(ActionEvent evt) {
      // Set InMapSettingsDlg flag for graph2d.
      Component currentView = docPanel.getCurrentView();
      // The flag marks the graph view as being under the settings dialog while it is open.
      if ((currentView != null) && (currentView instanceof Graph2D)) {
         Graph2D graph2d = (Graph2D) currentView;
         graph2d.setInMapSettingDlg(true);
      }

      // The flag is cleared as soon as this constructor returns, so it covers the dialog only
      // while the constructor blocks.
      new MapSettingsDialog(docPanel, map);

      // Clear InMapSettingsDlg flag for graph2d
      Component view = docPanel.getCurrentView();
      if (view != null) {
         if (view instanceof Graph2D) {
            Graph2D graph2d = (Graph2D) view;
            graph2d.setInMapSettingDlg(false);
         }

         // Redraws the view with any settings changed in the dialog.
         view.invalidate();
         view.repaint();
      }
   }


   /**
    * The MapSettingsDialog is a document-modal dialog (i.e. it is modal to
    * the map window only).
    */
   protected boolean isDocumentModal() {
      return true;
   }
}

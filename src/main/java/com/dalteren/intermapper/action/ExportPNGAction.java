/*
 * Saves the current map's view as a PNG image, passing the map's name, and shows a wait cursor
 * while the export runs.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.action.SaveComponentAsPNGAction;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

public class ExportPNGAction extends MapAction {

    public ExportPNGAction(CIMDocPanel panel) {
        super("export-map-png", panel);
    }
 
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        Map mMap = getMap();
        if (mMap != null) {
            mMap.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                exportMapAsPNG(mMap, mMap.getName());
            } finally {
                // The finally block restores the map's default cursor even when the export throws.
                mMap.setCursor(mMap.getDefaultCursor());
            }
        } else {
            // Without a map nothing is exported; the panel only gets error feedback.
            CDebug.provideErrorFeedback(docPanel);
        }
    }

    public final void exportMapAsPNG(Map map, String name) {
        SaveComponentAsPNGAction.exportComponentAsPNG(name, map);
    }
}

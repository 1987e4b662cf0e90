/*
 * Opens a status popup for each selected interface or, when none is selected, for each selected
 * vertex, after shouldOpenMultipleWindows confirms the count. The starting screen point depends on
 * the view. In icon view it is the map's context point for popup-menu invocations, or a point
 * found by scanning the selected vertex centers. In list view it is the selected table row.
 * Windows cascade from that point, each HORIZ_OFFSET and VERT_OFFSET pixels further right and
 * down.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.JGenericMenuItem;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.StatusPaneFactory;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;

public class Vertex2DPopupAction extends SelectedAction
{
    /**
     * Cascade step in pixels; each new popup opens this far right and down of the one before.
     */
    public static final int HORIZ_OFFSET = 20;
    public static final int VERT_OFFSET = 20;

    public Vertex2DPopupAction(CIMDocPanel docPanel)
    {
        super("show-popup", docPanel);
    }

    @Override
    public boolean supportsListView()
    {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Enabled only when the panel reports at least one selected vertex.
        super.setEnabled(enabled && (docPanel.getSelectedVertexCount() > 0));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        int numWindows = docPanel.getSelectedVertexCount();
        Object src = evt.getSource();
        String acttCmd = evt.getActionCommand();
        String msg = src.toString() + ": " + acttCmd;
        if (src instanceof JGenericMenuItem)
        {
            JGenericMenuItem menuItem = (JGenericMenuItem)src;
            acttCmd = acttCmd + " " + menuItem.getName() + " " + menuItem.getText() + menuItem.getMnemonic();
        }

        // The message is pluralized on the selected vertex count, and shouldOpenMultipleWindows
        // decides from the message and that count whether to go on.
        String mesg = GUIResources.getPlural("errors", numWindows,
                                             "Are you sure you want to open {0,number,integer} " + "Status Window?",
                                             "Are you sure you want to open {0,number,integer} " + "Status Windows?",
                                             true);
        if (shouldOpenMultipleWindows(mesg, numWindows, docPanel))
        {
            Iterator<Vertex2D> itr = null;
            // Selected interfaces take precedence: vertices are fetched only when no interface is
            // selected, so itr stays null whenever links will be opened.
            List<Interface> selectedlinks = docPanel.getSelectedInterfaces();
            if (selectedlinks == null || selectedlinks.size() == 0)
            {
                itr = docPanel.getSelectedVertices();
            }

            // Don't attempt to open popups if nothing is selected.
            if ((selectedlinks != null && selectedlinks.size() > 0) ||
                (itr != null && itr.hasNext()))
            {
                Point pt;
                if (docPanel.isIconView())
                {
                    if (isFromPopupMenu(evt))
                    {
                        pt = map.getContextPoint();
                    }
                    else if (selectedlinks == null && itr != null &&  itr.hasNext())
                    {
                        // This branch runs only when getSelectedInterfaces returned null; an empty
                        // list falls through to the context point. The scan replaces the candidate
                        // whenever a center lies left of or above it. For centers (50,80), (30,90)
                        // and (40,10), pt ends at (40,10).
                        Point avg = new Point();
                        pt = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

                        Vertex2D vert;

                        Graph2D graph = docPanel.getMap();

                        while (itr.hasNext())
                        {
                            vert = itr.next();

                            if (vert != null)
                            {
                                avg = vert.getCenter(avg);

                                if (avg.x < pt.x || avg.y < pt.y)
                                {
                                    pt.x = avg.x;
                                    pt.y = avg.y;
                                }
                            }
                        }

                        // The scan used up the iterator, so a fresh one is fetched for the loop
                        // that opens the windows.
                        itr = docPanel.getSelectedVertices();

                        // pt.x still at Integer.MAX_VALUE means every vertex was null, so the
                        // context point is used instead.
                        if (pt.x == Integer.MAX_VALUE)
                        {
                            avg = map.getContextPoint();
                            pt.x = avg.x;
                            pt.y = avg.y;
                        }
                        else
                        {
                            //convert graph to map coordinates
                            pt.x -= graph.getOffsetX();
                            pt.y -= graph.getOffsetY();
                        }

                    }
                    else
                    {
                        //get the point of the action
                        pt = map.getContextPoint();
                    }

                    // Map coordinates are scaled by the zoom factor, rounded, then shifted by the
                    // map's screen position; at scale 2, point (40,10) on a map at screen
                    // (100,200) becomes (180,220).
                    float scale = map.getScale();
                    if (scale != 1.0f)
                    {
                        pt.setLocation(((float)pt.x * scale), ((float)pt.y * scale));
                    }
                    Point p = map.getLocationOnScreen();
                    pt.translate(p.x, p.y);
                }
                else
                {
                    // List view has no map point, so the anchor is column 0 of the selected row;
                    // without a table for the current view, nothing opens.
                    JTable workspace = DeviceListPane.getTableForView(docPanel.getCurrentView());
                    if (workspace == null)
                    {
                        return;
                    }
                    Rectangle cellRect = workspace.getCellRect(workspace.getSelectedRow(), 0, false);

                    pt = cellRect.getLocation();
                    // offset so the window doesn't exactly overlap the table
                    Point p = workspace.getLocationOnScreen();
                    pt.translate(p.x + 2, p.y + 2);
                }

                // Stepping back one offset first lets the loops below, which add the offset before
                // each window, open the first popup exactly at pt; from (100,50), windows land at
                // (100,50), (120,70) and (140,90).
                pt.x = pt.x - HORIZ_OFFSET;
                pt.y = pt.y - VERT_OFFSET;

                if (itr != null && itr.hasNext())
                {
                    Vertex2D vert;
                    while (itr.hasNext())
                    {
                        vert = itr.next();
                        if (vert != null)
                        {
                            pt.x = pt.x + HORIZ_OFFSET;
                            pt.y = pt.y + VERT_OFFSET;
                            IMConnection conn = map.getServer();
                            // canTryJfx is false when the map has no server connection; otherwise
                            // it comes from the server version check, and it selects the status
                            // pane type.
                            boolean canTryJfx = null != conn ? !conn.isServerVersionOlderThan("999.9") : false;
                            // Each popup is keyed by vertex ID; null entries are skipped without
                            // moving the cascade on.
                            map.openPopupDialog(pt, vert.getID(), StatusPaneFactory.currentStatusPaneType(canTryJfx));
                        }
                    }
                }
                else if (selectedlinks != null)
                {
                    // Each selected interface opens its own cascaded window, keyed by its edge ID.
                    for (int k = 0; k < selectedlinks.size() ; k++)
                    {
                        pt.x = pt.x + HORIZ_OFFSET;
                        pt.y = pt.y + VERT_OFFSET;
                        Interface iface = selectedlinks.get(k);
                        IMConnection conn = map.getServer();
                        boolean canTryJfx = null != conn ? !conn.isServerVersionOlderThan("999.9") : false;
                        map.openPopupDialog(pt, iface.getEdgeID(), StatusPaneFactory.currentStatusPaneType(canTryJfx));
                    }
                }
            }
        }
    }
}

/*
 * Removes the lat./long. calibration benchmark under the map's context point. The action watches
 * the current map's "context-point" property. It is enabled only while that point, shifted by the
 * map's offsets, falls inside one of the map's benchmarks. When performed, it joins the text of
 * every other benchmark and sends the result to the server as the map's "terraprojection"
 * attribute. SetAttributeListener applies that same text to the map only after the server answers
 * OK, so the local benchmarks change only once the server accepts.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.drawable.Benchmark;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Remove the context point as a calibration point.
 */
public class RemoveCalibrationPointAction extends EditAction
{
    /**
     * Create an RemoveCalibrationPointAction for the specified
     * document.
     *
     * @param pane  the document this action will act on
     */
    public RemoveCalibrationPointAction(CIMDocPanel pane)
    {
        super("remove-lat-long", pane);
    }

    /**
     * Set the map this action should work on.
     *
     * @param newMap    the map to use
     */
    @Override
    public void setMap(Map newMap)
    {
        // The identity guard keeps listeners from doubling up, and moving the listener means only
        // the current map's context-point changes arrive.
        if (map != newMap) {
            if (map != null)
                map.removePropertyChangeListener("context-point", propertyChangeDelegate);
            if (newMap != null)
                newMap.addPropertyChangeListener("context-point", propertyChangeDelegate);

            super.setMap(newMap);
        }
    }

    /**
     * React to this action.
     *
     * @param evt	the event that triggered this action
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        IMConnection server = docPanel.getServer();
        if (server != null && server.isConnected()) {
            Map graph = getMap();
            if (graph != null) {
                Benchmark[]benchmarks = graph.getBenchmarks();
                Point point = graph.getContextPoint();
                // The context point is shifted by the map offsets before the hit test;
                // propertyChange applies the same shift, so enabling and acting test the same
                // spot.
                point.translate(graph.getOffsetX(), graph.getOffsetY());
                Benchmark benchmark = getBenchmark(benchmarks, point);
                // A null result means the point is no longer on any benchmark, so only error
                // feedback is given.
                if (benchmark != null) {
                    StringBuilder str = new StringBuilder(64);
                    // Example: with benchmarks A, B and C and the point inside B, the value is A's
                    // text followed by C's; null slots are skipped.
                    for (Benchmark m : benchmarks) {
                        if ((m != benchmark) && (m != null))
                            str.append(m.toString());
                    }
                    String value = new String(str);

                    // The reply goes to a listener holding the same value, so the map is updated
                    // with exactly what was sent.
                    server.setAttribute(graph, null, "terraprojection",
                        value, new SetAttributeListener(graph, value));
                }
                else
                    CDebug.provideErrorFeedback(graph);
            }
            else
                CDebug.provideErrorFeedback(graph);
        }
        else
            CDebug.provideErrorFeedback((Component)evt.getSource());
    }

    /**
     * React to a property change.
     *
     * @param evt   the event that triggered this
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String type = evt.getPropertyName();
        if ("context-point".equals(type)) {
            // Without a map the action is disabled; otherwise it is enabled only if a benchmark
            // contains the shifted point.
            boolean enabled = (map != null);
            if (enabled) {
                Point point = map.getContextPoint();
                point.translate(map.getOffsetX(), map.getOffsetY());
                Benchmark b = getBenchmark(map.getBenchmarks(), point);
                enabled = (b != null);
            }
            setEnabled(enabled);
        }
        else
            super.propertyChange(evt);
    }

    /**
     * Returns the first non-null benchmark containing the point, or null; when benchmarks overlap,
     * array order decides which one is returned.
     */
    private static Benchmark getBenchmark(Benchmark[]benchmarks, Point point)
    {
        for (Benchmark m : benchmarks) {
            if ((m != null) && m.contains(point.x, point.y))
                return m;
        }
        return null;
    }

    /**
     * Logic to handle a response from the server.
     */
    private static class SetAttributeListener implements KaliEventListener
    {
        /**
         * The graph receives the new benchmarks on OK, and it also locates the parent window for
         * the error dialog.
         */
        private final Graph2D graph;
        private final String value;

        SetAttributeListener(Graph2D g, String v)
        {
            graph = g;
            value = v;
        }

        public void handleKaliResponse(KaliResponse evt)
        {
            int responseCode = evt.getResponseCode();
            switch (responseCode) {
                case KaliResponse.OK:
                    // Applies locally the same text that the server accepted.
                    graph.setBenchmarks(value);
                    break;

                // These two codes leave the map unchanged and show no message.
                case KaliResponse.BAD_PARAMETER:
                case KaliResponse.UNIMPLEMENTED:
                    // Do nothing.
                    break;

                default:
                    // Any other code shows an error dialog, with the reply value cast to String as
                    // the reason.
                    OptionDialogFactory.showMessageDialogLater(
                        SwingUtilities.windowForComponent(graph),
                        GUIResources.getText("errors", "Unable to remove benchmark."),
                        (String)evt.getValue(),
                        GUIResources.getText("errors", "Lat./Long. Benchmark Error"),
                        JOptionPane.ERROR_MESSAGE);
                    break;
            }
        }

        public void handleKaliUpdate(KaliUpdate evt)
        {
            // Nothing to do.
        }
    }
}

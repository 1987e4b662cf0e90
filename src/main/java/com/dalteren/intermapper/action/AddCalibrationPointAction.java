/*
 * Adds a lat/long benchmark to the current map. doAction appends a placeholder benchmark at the
 * given map coordinates, asks for its coordinates in a dialog, and on confirmation sends the
 * combined benchmark string to the server as the "terraprojection" attribute. If the dialog is
 * cancelled, the map's benchmarks are reset to the earlier non-null entries. The action watches
 * the attached map's "benchmarks" property and stays enabled only while fewer than two benchmarks
 * exist. A nested listener applies the sent string to the map once the server answers with an OK
 * code.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditableMap;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.drawable.Benchmark;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Action for adding new lat/long benchmarks on a map.
 */
public class AddCalibrationPointAction
    extends EditAction
{

  private static final String ATTRIBUTE = "terraprojection";
  /**
   * Cap on benchmarks per map; once this many non-null benchmarks exist, propertyChange disables
   * the action.
   */
  private static final int MAX_NUM_BENCHMARKS = 2;

  /**
   * Creates a new add calibration point action.
   *
   * @param  document  the document panel.
   */
  public AddCalibrationPointAction(CIMDocPanel document)
  {
    this("add-lat-long", document);
  }

  /**
   * Creates a new add calibration point action.
   *
   * @param  actionName  the name used to retrieve this action.
   * @param  document    the document panel.
   */
  protected AddCalibrationPointAction(String actionName,
                                      CIMDocPanel document)
  {
    super(actionName, document);
  }

  /** Attaches this action to a map. */
  public void setMap(Map map)
  {
    // Reattaching the same map does nothing, so the delegate is never registered twice; otherwise
    // the listener moves from the old map to the new one before super.setMap stores it.
    if( this.map != map )
    {
      if( this.map != null )
        this.map.removePropertyChangeListener("benchmarks", propertyChangeDelegate);
      if( map != null )
        map.addPropertyChangeListener("benchmarks", propertyChangeDelegate);
      super.setMap(map);
    }
  }

  /** Tests if this action is disabled for the detection map. */
  protected boolean isDisabledForDetectionMap() { return true; }

  /** Invoked when an action occurs. */
  public void actionPerformed(ActionEvent evt)
  {
    Map currentMap = getMap();
    if(currentMap != null)
    {
      IMConnection connection = docPanel.getServer();
      if((connection != null) && connection.isConnected())
      {
        Point pt = currentMap.getContextPoint();
        // Adding the map offset turns the context point into map coordinates; for example, point
        // (40,10) with offset (100,200) gives (140,210).
        doAction(docPanel, pt.x + currentMap.getOffsetX(), pt.y + currentMap.getOffsetY());
      }
      else
        com.dalteren.CDebug.provideErrorFeedback(currentMap);
    }
    else
      com.dalteren.CDebug.provideErrorFeedback((Component)evt.getSource());
  }

  /** Called whenever a property changes on the attached map. */
  public void propertyChange(PropertyChangeEvent evt)
  {
    String type = evt.getPropertyName();
    if("benchmarks".equals(type))
    {
      Benchmark[] benchmarks = map.getBenchmarks();
      int numBenchmarks = 0;
      if( (benchmarks != null) && (benchmarks.length > 0) )
      {
        // Counting stops at the cap, so for benchmarks [b, null, b, b] the loop reaches 2 at index
        // 2 and ends, and the action is disabled.
        for(int i=0; (i < benchmarks.length) && (numBenchmarks < MAX_NUM_BENCHMARKS); i++)
          if(null != benchmarks[i])
            numBenchmarks++;
      }
      setEnabled(numBenchmarks < MAX_NUM_BENCHMARKS);
    }
    else
      super.propertyChange(evt);
  }

  /** Tests if this action displays a dialog. */
  protected boolean isDocumentModal() { return true; }

  /** Implements the add action. */
  public static void doAction(CIMDocPanel docPanel, int x, int y)
  {
    Map map = docPanel.getMap();
    if( map != null )
    {
      Benchmark[] oldBenchmarks = map.getBenchmarks();
      List<Benchmark> list = new LinkedList<>();
      if(oldBenchmarks != null)
        for(Benchmark b : oldBenchmarks)
          if(b != null)
            list.add(b);
      // The new benchmark shows at once with NaN latitude and longitude until the user supplies
      // coordinates.
      list.add(new Benchmark(x, y, Double.NaN, Double.NaN));
      map.setBenchmarks(list);

      // The dialog gets one entry, keyed by the map's ID, with a null value.
      java.util.Map<Object,Iterable<?>> devicesByMap =
          new HashMap<>(1);
      devicesByMap.put(map.getID(), null);
      SetCalibrationPointAction.BenchmarkDialog dialog =
          new SetCalibrationPointAction.BenchmarkDialog(docPanel,
                              docPanel.getServer(),
                              devicesByMap,
                              GUIResources.getText("title",
                                                   "Add Benchmark Coordinates"),
                              new String[] { ATTRIBUTE },
                              false);
      if( !dialog.wasCancelled() )
      {
        String value = dialog.getAttributeValue(ATTRIBUTE);
        if( value != null )
        {
          StringBuilder benchmarkStr;
          // The attribute string is each old non-null benchmark's string form in order, then the
          // dialog value and ",x,y". The capacity is value length plus 10, plus 25 per old slot.
          if(oldBenchmarks != null)
          {
            benchmarkStr = new StringBuilder(value.length() + 10 +
                                             25 * oldBenchmarks.length);
            for(Benchmark b : oldBenchmarks)
              if(b != null)
                benchmarkStr.append(b);
          }
          else
            benchmarkStr = new StringBuilder(value.length() + 10);
          benchmarkStr.append(value)
              .append(',')
              .append(x)
              .append(',')
              .append(y);

          IMConnection connection = docPanel.getServer();
          // The attribute is sent only when connected and the map is enabled; in any other case
          // nothing is sent and the list set above is left as it is.
          if( (connection != null) &&
              connection.isConnected() &&
              map.isEnabled() )
          {
            // An edit lock is taken only when the map is not already editing, is editable and is
            // an EditableMap.
            if( !map.isEditing() &&
                map.isEditable() &&
                (map instanceof EditableMap) )
              ((EditableMap)map).acquireEditLock();

            String xml = new String(benchmarkStr);
            connection.setAttribute(docPanel.getMap(),
                                    null,
                                    ATTRIBUTE,
                                    xml,
                                    new AddCalibrationPointListener(docPanel,
                                                                    xml,
                                                                    GUIResources.getText("errors", "Lat. / Long. Error"),
                                                                    GUIResources.getText("errors", "Can't set this benchmark.")));
          }
        }
      }
      else
      {
        // Cancelling rebuilds the list from the old non-null benchmarks, which drops the
        // placeholder added above.
        list = new LinkedList<>();
        if(oldBenchmarks != null)
          for(Benchmark b : oldBenchmarks)
            if(b != null)
              list.add(b);
        map.setBenchmarks(list);
      }
    }
  }

  //--CLASS-------------------------------------------------------------------

  protected static class AddCalibrationPointListener
      extends SetCalibrationPointAction.SetCalibrationPointListener
  {

    /**
     * Taken from the panel at construction, so the reply updates the map that was current when the
     * request was sent.
     */
    private final Map map;
    private final String benchmarks;

    public AddCalibrationPointListener(CIMDocPanel docPanel,
                                       String benchmarks,
                                       String errorTitle,
                                       String errorMessage)
    {
      super(docPanel, errorTitle, errorMessage);
      this.benchmarks = benchmarks;
      this.map = docPanel.getMap();
    }

    public void handleKaliResponse(KaliResponse evt)
    {
      // The superclass handles the response first. The benchmark string is then applied only on OK
      // or OK_MESSAGE, so a failed request leaves the map's benchmarks unchanged by this listener.
      super.handleKaliResponse(evt);
      int error = evt.getResponseCode();
      if((benchmarks != null) && ((error == KaliResponse.OK) || (error == KaliResponse.OK_MESSAGE)))
        map.setBenchmarks(benchmarks);
    }

  }

}

package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.drawable.Benchmark;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Action for adding new lat/long benchmarks on a map by clicking on the
 * desired location.
 */
public class AddNewCalibrationPointAction
    extends AddCalibrationPointAction
{

  /** The property key / action command for this action. */
  private static final String ACTION_NAME = "add-lat-long-new";

  /** Used to track the active benchmark placer, if any. */
  private Reference<BenchmarkPlacer> placerRef;

  /**
   * Creates a new add calibration point action.
   *
   * @param  document  the document panel.
   */
  public AddNewCalibrationPointAction(CIMDocPanel document)
  {
    super(ACTION_NAME, document);
  }

  /** Invoked when an action occurs. */
  public void actionPerformed(ActionEvent evt)
  {
    /*
     * Currently, we only allow one benchmark listener per document.
     */
    BenchmarkPlacer placer;
    // A placer that was collected or already disposed is discarded before deciding what this
    // invocation does.
    if( placerRef != null )
    {
      placer = placerRef.get();
      if( (placer == null) || !placer.isActive() )
      {
        placer = null;
        placerRef.clear();
        placerRef = null;
      }
    }
    else
      placer = null;

    Map currentMap = getMap();
    if( (placer != null) && placer.isActive() )
    {
      /*
       * Since the user's pressing the button again, cancel the
       * selection and don't bother doing anything else.
       */
      placer.dispose();
      placerRef.clear();
      placerRef = null;
    }
    else if( currentMap != null )
    {
      if( docPanel.isConnected() )
      {
        /*
         * Get a new benchmark cursor.  If the platform does not support custom
         * cursors, then just create a default crosshair cursor.
         */
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        {
          Toolkit tk = currentMap.getToolkit();
          // The toolkit may return a size other than 16x16, and a zero width or height means
          // custom cursors are unsupported.
          Dimension cursorSize = tk.getBestCursorSize(16, 16);
          int maxColors = tk.getMaximumCursorColors();
          if( (maxColors > 0) && (cursorSize.width > 0) && (cursorSize.height > 0) )
          {
            // The hotspot is the cursor's centre, e.g. (16, 16) for a 32x32 cursor, so the click
            // point is where the marker is drawn.
            Point hotspot = new Point(cursorSize.width / 2,
                                      cursorSize.height / 2);
            Image cursorImage =
                createImage(currentMap, cursorSize, hotspot);
            try
            {
              cursor = tk.createCustomCursor(cursorImage,
                                             hotspot,
                                             "Benchmark Cursor");
            }
            catch( IndexOutOfBoundsException err )
            {
              // Placement proceeds with the crosshair cursor set above.
              com.dalteren.CDebug.warn("AddNewCalibrationPointAction",
                                       "Cannot create a custom benchmark cursor.",
                                       err);
            }
          }
          else
          {
            com.dalteren.CDebug.warn("AddNewCalibrationPointAction",
                                     "Custom cursors do not appear to be supported on this platform:\n" +
                                     "Max cursor colors == " + maxColors + "\n" +
                                     "Max cursor size == " + cursorSize);
          }
        }
        currentMap.setCursor(cursor);

        /*
         * Enable mouse listeners.
         */
        currentMap.requestFocusInWindow();
        // Only a weak reference is kept; the placer stays reachable through the listeners it
        // registers until dispose removes them.
        placerRef = new WeakReference<>(new BenchmarkPlacer(docPanel,
                                                                    currentMap,
                                                                    this));
      }
      else
        com.dalteren.CDebug.provideErrorFeedback(currentMap);
    }
    else
      com.dalteren.CDebug.provideErrorFeedback((Component)evt.getSource());
  }

  /**
   * Creates a {@link com.dalteren.intermapper.graph.graph2d.drawable.Benchmark} custom cursor image.
   */
  private static final Image createImage(Map map,
                                         Dimension cursorSize,
                                         Point hotspot)
  {
    GraphicsConfiguration gc = map.getGraphicsConfiguration();
    BufferedImage bimage = gc.createCompatibleImage(cursorSize.width,
                                                    cursorSize.height,
                                                    Transparency.TRANSLUCENT);
    // The marker is painted centred on the hotspot into a translucent image, so only the marker
    // shows in the cursor.
    Graphics g = bimage.createGraphics();
    (new Benchmark(hotspot.x, hotspot.y, 0.0, 0.0)).paint(map, g);
    g.dispose();
    return bimage;
  }

  //--CLASS-------------------------------------------------------------------

  /**
   * Class dedicated to showing the user a target cursor and prompting the user
   * to place the benchmark on the map.
   */
  private static class BenchmarkPlacer
      extends MouseAdapter
      implements FocusListener,
                 PropertyChangeListener
  {

    private final CIMDocPanel       panel;
    private final Component         glassPane;
    private final Action            action;
    /**
     * Previous ESC binding and action, put back by dispose; either may be null when nothing was
     * bound before.
     */
    private final Object            oldEscapeAction;
    private final Action            oldAction;
    private boolean                   active;

    BenchmarkPlacer(CIMDocPanel p, Component c, Action a)
    {
      panel = p;
      glassPane = c;
      action = a;
      active = true;

      /*
       * Install listeners:
       *  - property change:
       *      - for the action: so we know if it's ever disabled or unknown
       *      - for the active window: so we know if it deactivates
       *      - for the focused window: so we know if it loses focus
       *  - mouse listener: so we can capture the action
       */
      action.addPropertyChangeListener(this);
      KeyboardFocusManager.getCurrentKeyboardFocusManager()
          .addPropertyChangeListener("activeWindow", this);
      KeyboardFocusManager.getCurrentKeyboardFocusManager()
          .addPropertyChangeListener("focusedWindow", this);
      glassPane.addMouseListener(this);

      /*
       * Temporarily bind the ESC key to this action, so that pressing it
       * cancels the placement.
       */
      Map map = panel.getMap();
      InputMap inputMap = map.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      oldEscapeAction = inputMap.get(key);
      // Invoking this action while a placer is active disposes it, which is how ESC cancels
      // placement.
      inputMap.put(key, ACTION_NAME);

      /*
       * And temporarily replace the map's action of the same name with
       * this one.
       */
      ActionMap actionMap = map.getActionMap();
      oldAction = actionMap.get(ACTION_NAME);
      actionMap.put(ACTION_NAME, action);
    }

    public void mouseEntered(MouseEvent e)
    {
      /*
       * And request focus, too, to be sure we see keyboard strokes.
       */
      glassPane.requestFocusInWindow();
      // Removing first keeps the focus listener from being registered twice when the mouse enters
      // again.
      glassPane.removeFocusListener(this);
      glassPane.addFocusListener(this);
    }

    /**
     * Any button release ends placement, but only the left button places a benchmark, and the
     * dialog then opens with the bindings already restored.
     */
    public void mouseReleased(MouseEvent e)
    {
      /*
       * Immediately, put everything back how it was: the listeners, the
       * key binding, the action and the cursor.
       */
      dispose();

      /*
       * Then, if the left button was released, create the benchmark at the
       * point.
       */
      if(SwingUtilities.isLeftMouseButton(e))
      {
        Map map = panel.getMap();
        Point p = e.getPoint();
        p = SwingUtilities.convertPoint(glassPane, p, map);
        float scale = map.getScale();
        // Dividing by the scale converts view pixels to map units before offsets are added; e.g.
        // at scale 2.0 a click at (300, 100) becomes (150, 50), truncated to int.
        p.x /= scale;
        p.y /= scale;
        AddCalibrationPointAction.doAction(panel,
                                           p.x + map.getOffsetX(),
                                           p.y + map.getOffsetY());
      }
    }

    public void focusGained(FocusEvent e) {}

    public void focusLost(FocusEvent e)
    {
      // A temporary focus loss keeps placement going; a permanent loss cancels it.
      if( !e.isTemporary() )
        dispose();
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
      /*
       * If the add action gets disabled, or the active window deactivates,
       * disable everything.
       */
      boolean restore = true;
      // Every property change on the action arrives here, so any change while the action is
      // disabled ends placement.
      if( !action.isEnabled() )
      {
        restore = false;
      }
      else
      {
        Window win = SwingUtilities.windowForComponent(panel);
        // Placement also ends when the panel's window is missing, inactive, unfocused or hidden.
        if( (win == null) ||
            !win.isActive() ||
            !win.isFocused() ||
            !win.isShowing() )
          restore = false;
      }
      if( !restore )
        dispose();
    }

    boolean isActive() { return active; }

    void dispose()
    {
      /*
       * Uninstall all listeners, and set the old cursor.  This should halt
       * any active benchmark insertion sequence.
       */
      action.removePropertyChangeListener(this);
      KeyboardFocusManager.getCurrentKeyboardFocusManager()
          .removePropertyChangeListener("activeWindow", this);
      KeyboardFocusManager.getCurrentKeyboardFocusManager()
          .removePropertyChangeListener("focusedWindow", this);
      glassPane.removeMouseListener(this);
      glassPane.removeFocusListener(this);
      Map map = panel.getMap();
      // Bindings and cursor are restored only when the panel still has a map; the listeners are
      // removed regardless.
      if( map != null )
      {
        map.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                 oldEscapeAction);
        map.getActionMap()
            .put(ACTION_NAME, oldAction);
        map.setCursor(map.getDefaultCursor());
      }
      // Marks the placer inactive so the next invocation of the action starts a new placement
      // instead of cancelling.
      active = false;
      // Focus is passed on only if the glass pane still holds it.
      if( glassPane.hasFocus() )
        glassPane.transferFocus();
    }

  }

}

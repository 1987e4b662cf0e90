package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class GraphAnimator implements ActionListener {
  private static final LinkedList<Graph2D> animatedGraphs = new LinkedList<Graph2D>();

  private static final GraphAnimator instance = new GraphAnimator();

  /**
   * ticks & 3 equals ticks % 4 for the non-negative values used here, giving a four-tick cycle.
   */
  private static final int modulus_mask = 3;

  private static final Method getCurrentGraph;

  /** DEBUG flag. */
  public static boolean DEBUG = false;

  /** DEBUG performance of Animator. */
  private static int times;

  /** DEBUG performance of Animator. */
  private static long total;

  /** Current time in beats. */
  private static int ticks;

  /**
   * Indexes into <tt>animatedGraphs</tt> but is <EM>not</EM> an index of it.
   * Specifies offset from <tt>ticks</tt> for selecting next type of animation
   * to graph.
   */
  private static int offset;

  /** Internal use flag. */
  private static boolean animate;

  /** Initializes CurrentGraph getter. */
  static
  {
    Method m = null;

    try
    {
      final Class<?> c = Class.forName("com.dalteren.intermapper.graph.graph2d.FrontGraphGetterProxy");

      final Class<?>[] classArgs = null; // Needed because otherwise compiler throws up over
      // "ambiguous."

      m = c.getMethod("getFrontmostGraph", classArgs);
    }
    catch(Throwable t)
    {
      if (AppInfo.getApplet() == null)
      {
        CDebug.printStackTrace(t);
      }
    }
    finally
    {
      // Assigned in finally so the final field is set exactly once. It stays null if the lookup
      // failed, and then a front graph is chosen only when a single graph is animated.
      getCurrentGraph = m;
    }
  }

  private GraphAnimator()
  {
  }

  public GraphAnimator getAnimator()
  {
    return instance;
  }

  /**
   * This method is a helper method <B>ONLY</B> for
   * {@link #startAnimating(Graph2D)} and
   * {@link #stopAnimating(Graph2D)}.
   * <p>
   * Registers or removes the animation timer listener when animation starts or stops.
   * 
   * @see #startAnimating(Graph2D)
   * @see #stopAnimating(Graph2D)
   */
  private static void checkAnimation()
  {
    final boolean wasAnimated = animate;

    // The timer listener is registered when the first graph is added and removed after the last
    // one leaves; repeated calls change nothing.
    animate = (animatedGraphs.size() > 0);

    if (animate != wasAnimated)
    {
      if (animate == true)
      {
        AnimationTimer.registerListener(instance);
      }
      else
      {
        AnimationTimer.removeListener(instance);

        if (DEBUG == true)
        {
          CDebug.out("Avg time in animation: " + (total / (float) times));
        }
      }
    }
  }

  /**
   * Add graph to list of graphs being animated.
   * 
   * <P>
   * Safe to call this method multiple times. Checks.
   * </P>
   * 
   * @see #stopAnimating(Graph2D)
   */
  public static void startAnimating(Graph2D graph)
  {
    // Prevent multiple references.

    final Iterator<Graph2D> itr = animatedGraphs.iterator();

    boolean found = false;

    while (itr.hasNext() && found == false)
    {
      // Duplicates are decided by identity, not equals.
      if (graph == itr.next())
      {
        found = true;
      }
    }

    if (found == false)
    {
      animatedGraphs.add(graph);
    }

    // In any event, check on animation

    checkAnimation();
  }

  /**
   * Remove graph from the list of graphs being animated.
   * 
   * @see #startAnimating(Graph2D)
   */
  public static void stopAnimating(Graph2D graph)
  {
    final Iterator<Graph2D> itr = animatedGraphs.iterator();

    while (itr.hasNext())
    {

      if (graph != itr.next())
      {
        continue;
      }
      itr.remove();

      // Only removing the last graph needs checkAnimation; a graph that is not in the list changes
      // nothing.
      if (animatedGraphs.isEmpty())
      {
        checkAnimation();
      }

      break;
    }
  }

  /**
   * Animate Maps, and flash Vertices of the frontmost map.
   * 
   * <P>
   * Vertices flash every fourth tick. The frontmost map is animated on every
   * tick; with multiple maps, the other maps take turns so that each is
   * animated on every fourth tick.
   * </P>
   * 
   * @see AnimationTimer
   */
  @Override
  public final void actionPerformed(ActionEvent evt)
  {
    long delta;

    if (DEBUG == true)
    {
      // Used to measure the performance of the Animator
      delta = System.currentTimeMillis();
      CDebug.out("Start Animation at: " + delta);
    }
    else
    {
      // -1 keeps the timing block at the end from running.
      delta = -1;
    }

    ++ticks;

    AntsFactory.marchAnts();

    final boolean animateVertices = ((ticks & modulus_mask) == 0);

    if (animateVertices)
    {
      Vertex2D.toggleFlash();

      // Vertex ticks are 4, 8, 12 and 16; at 16 both counters reset, so offset cycles 1, 2, 3,
      // then 0.
      if (ticks >= 16)
      {
        offset = 0;
        ticks = 0;
      }
      else
      {
        // Shift the offset so the other maps are animated on different ticks.

        ++offset;
        offset &= modulus_mask; // ticks % modulus.
      }
    }

    // Initial animate of currently frontmost map (including all vertices).

    Graph2D currentGraph = null;

    final int numGraphs = animatedGraphs.size();

    // A single animated graph is treated as the front one, whatever window is active.
    if (numGraphs == 1)
    {
      // Guards against the list emptying after size() was read.
      try
      {
        currentGraph = animatedGraphs.getFirst();
      }
      catch(NoSuchElementException none)
      {
        return; // No more animations, folks.
      }
    }
    else if (getCurrentGraph != null)
    {
      // Determine if front map is a CIMDocFrame, and if its
      // visualization is available.

      try
      {
        currentGraph = (Graph2D) getCurrentGraph.invoke(null, (Object[]) null);

        if (currentGraph != null
          // Ignore the front map unless it is being animated.
          && animatedGraphs.contains(currentGraph) == false)
        {
          currentGraph = null;
        }
      }
      catch(Throwable t)
      {
        if (AppInfo.getApplet() == null)
        {
          CDebug.printStackTrace(t);
        }
      }
    }

    Graph2D graph = null;
    graph = currentGraph;

    if (graph != null && graph.isShowing() == true) // Only animate those things that are actually
                    // visible.
    {
      if (DEBUG == true)
      {
        CDebug.out("Frontmost Map is " + graph.getName());
      }

      // The front graph animates every tick, but its vertices only on vertex ticks.
      graph.animate(true, animateVertices);
    }

    if (numGraphs > 1)
    {
      // Animate every fourth of the other graphs on this tick.

      int gn = ticks - offset;
      // Example: ticks 5 and offset 1 give gn 0, so graphs 0, 4, 8 and so on animate. Other graphs
      // always animate their vertices on their turn, and the front graph is skipped because it was
      // already done.
      gn &= modulus_mask; // (ticks - offset) % modulus;

      for (; gn < animatedGraphs.size(); gn += 4)
      {
        try
        {
          graph = animatedGraphs.get(gn);
        }
        catch(IndexOutOfBoundsException err)
        {
          // The list may have shrunk meanwhile.

          gn = animatedGraphs.size();
        }

        if (graph != null && graph != currentGraph && graph.isShowing() == true)
        {
          if (DEBUG == true)
          {
            CDebug.out("\t" + graph.getName());
          }

          graph.animate(true, true);
        }
      }
    }

    if (DEBUG && delta > 0)
    {
      delta = System.currentTimeMillis() - delta;
      CDebug.out("Animation time: " + delta);
      ++times;
      total += delta;
    }
  }

  public static void setDebug(boolean b)
  {
    if (b != DEBUG)
    {
      DEBUG = b;

      CDebug.out((DEBUG == true) ? "Animation DEBUG on." : "Animation DEBUG off.");

      // Turning debug off reports the average; the counters then restart from zero.
      if (DEBUG == false)
      {
        CDebug.out("Avg time in animation: " + (total / (float) times));
      }

      times = 0;
      total = 0;
    }
  }
}

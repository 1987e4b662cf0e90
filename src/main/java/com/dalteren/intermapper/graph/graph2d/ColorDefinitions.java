package com.dalteren.intermapper.graph.graph2d;

import java.awt.Color;
import java.awt.EventQueue;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains the color definitions for the graph.
 * <P>
 *    Colors are stored by key, for example:
 *    <UL>
 *    <LI>ACKNOWLEDGE: the status color for acknowledged devices.
 *    <LI>ANTS: traffic color for animations.
 *    </UL>
 * </P>
 * <P>
 *    Each color has its own private list (protected by synchronizing on that
 *    list) of listeners.  This is only populated with <code>WeakReference
 *    </code>s to the color listeners.  The topic that the listeners listen to
 *    is the key for that color.
 * </P>
 */
public class ColorDefinitions
{
   /**
    * Color used to draw the animation 'ants'.
    */
   public static final String ANTS_COLOR = "ants";

   /**
    * Color used to draw the edges between all vertices.
    */
   public static final String EDGE_COLOR = "links";

   /**
    * Foreground color for all vertex labels of the graph.
    */
   public static final String LABEL_COLOR = "labels";

   /**
    * Color used to show that a device has been acknowledged.
    */
   public static final String ACK_COLOR = "acknowledge";

   /*
    * Color used to show the background for the graph
    */
   public static final String BACKGROUND = "background";

   /**
    * This colour is also a key in the gradients table.
    */
   static public final Color DEFAULT_ACK_COLOR = new Color(0x4CA0FE);

   /**
    * Tinting factor of the shadow's color in relation to the drawing area color.
    */
   public static final float SHADOW_TINT = 0.35f;

   /**
    * Tinting factor of the background's color in relation to the drawing area color.
    */
   public static final float BG_TINT = 0.65f;

   // PRIVATE VARIABLES
   private static final HashMap<Object, Color> gradients = new HashMap<Object, Color>(25);
   /**
    * Only the per-key listener lists and the static gradients map are accessed under locks in this
    * class.
    */
   private final HashMap<Object, Color> colors = new HashMap<Object, Color>(25);
   private final HashMap<Object, Color> shadowColors = new HashMap<Object, Color>(25);
   /**
    * Listeners are held weakly, so a caller must keep its own strong reference or it stops
    * receiving events.
    */
   private final HashMap<Object, List<Reference<ColorListener>>> listeners = new HashMap<Object, List<Reference<ColorListener>>>(25);

   /**
    * Dark colors, used for leading gradients, and their corresponding light colors.
    */
   static
   {
      // Fixed dark-to-light pairs. getGradientTop adds every other colour it sees, so the map only
      // grows.
      gradients.put(Color.white, Color.lightGray);
      gradients.put(new Color(0x1FC262), new Color(0x66FBB4));
      gradients.put(new Color(0xBFC517), new Color(0xF8FCB6));
      gradients.put(new Color(0xE28C19), new Color(0xFCDCAF));
      gradients.put(new Color(0xDB1515), new Color(0xFC8787));
      gradients.put(DEFAULT_ACK_COLOR,   new Color(0x71F8FE));
      gradients.put(new Color(0xC4C4C4), new Color(0xFBFBFB));
   }

   /**
    * Sets the Color associated with the given color key.
    * <P>
    * If getColor(colorKey).equals(newColor), then nothing happens.  Otherwise,
    * the color value is changed and all listeners listening to that color are
    * notified of the color change on the Swing event dispatch thread (through
    * EventQueue.invokeLater().
    * </P>
    *
    * @param key        The color's key.
    * @param red        The red component of this color's value.
    * @param green      The green component of this color's value.
    * @param blue       The blue component of this color's value.
    */
   public void setColor(Object key, int red, int green, int blue)
   {
      // Components outside 0-255 make the Color constructor throw IllegalArgumentException.
      setColor(key, new Color(red, green, blue));
   }

   /**
    * Sets the Color associated with the given color key.
    * <P>
    * The newColor string is decoded with {@link #decodeColor(String)}.
    * </P>
    *
    * @param key        The color's key.
    * @param newColor   The string value of the new color.
    */
   public void setColor(Object key, String newColor)
   {
      // An undecodable string stores null for the key.
      setColor(key, decodeColor(newColor));
   }

   /**
    * Sets the Color associated with the given color key.
    * <P>
    * If getColor(colorKey).equals(newColor), then nothing happens.  Otherwise,
    * the color value is changed and all listeners listening to that color are
    * notified of the color change on the Swing event dispatch thread (through
    * EventQueue.invokeLater().
    * </P>
    * <P>
    * Changing the background color clears the cached shadow colors.
    * </P>
    *
    * @param key        The color's key.
    * @param newColor   The value of the new color for that key.
    */
   public void setColor(Object key, Color newColor)
   {
      Color	color = colors.get(key);
      // An equal colour is a no-op with no event. A stored null is always replaced and fires.
      if (color == null || !color.equals(newColor))
      {
         colors.put(key, newColor);

         // Shadow colours are mixed with the background, so the cache is stale once it changes.
         if (BACKGROUND.equals(key)){ shadowColors.clear(); }

         List<Reference<ColorListener>> listenerList = listeners.get(key);
         if (listenerList != null)
         {
            boolean fireEvent;

            synchronized(listenerList)
            {
               fireEvent = (listenerList.size() > 0);
            }

            if (fireEvent)
            {
               // Listeners always run on the event dispatch thread, synchronously when already on
               // it. They run while the list is locked, so colorChanged must not add or remove
               // listeners for the same key, or the iterator fails.
               if (EventQueue.isDispatchThread())
               {
                  fireColorChange(listenerList, key, newColor);
               }
               else
               {
                  EventQueue.invokeLater(new ColorEventFirer(listenerList, key, newColor));
               }
            }
         }
      }
   }

   /**
    * Returns the number of entries in this color table.
    **/
   public int size(){ return colors.size();}

   /**
    * Returns the Color associated with the given color key.
    * <P>
    * If the given key is <code>null</code>, <code>null</code> is returned
    * already.<P>
    * If no color was explicitly set for the given color key and the key's
    * String form is '#' followed by a value, that value is decoded as the color.
    * </P>
    *
    * @param  key    The color's key or its hex valued String.
    * @return The Color for the given color key, and
    *         <code><var>null</var></code> if the key is
    *         <code><var>null</var></code> or there the color for that key
    *         was not explicitly set.<BR>
    */
   public Color getColor(Object key)
   {
      Color	value = null;

      if (key != null)
      {
         value = colors.get(key);

         // If we find nothing, try toString()...
         if (value == null)
         {
            String s = key.toString();
            // A lone "#" is not decoded. Colours decoded from keys are not stored.
            if (s.length() > 1 && s.charAt(0) == '#')
            {
               value = ColorDefinitions.decodeColor(s);
            }
         }
      }

      return value;
   }

   /**
    * Gets current value of properties mapped to the given key and adds the
    * given ColorListener to all property changes.
    * <P>
    * The listener is added even if getColor(key) returns <code>null</code>.
    * </P>
    * <P>
    * To remove listeners, call {@link #removeColorListener(Object,ColorListener)}.
    * </P>
    *
    * @param key        The property to track.
    * @param listener   The listener or watcher for this property.
    * see #getColor
    */
   public Color trackColor(Object key, ColorListener listener)
   {
      // No duplicate check is made. A listener added twice is notified twice until
      // removeColorListener removes every match.
      List<Reference<ColorListener>> listenerList = listeners.get(key);

      if (listenerList == null)
      {
         listenerList = new LinkedList<Reference<ColorListener>>();
         listeners.put(key, listenerList);
      }

      synchronized(listenerList)
      {
         listenerList.add(new WeakReference<ColorListener>(listener));
      }

      return getColor(key);
   }

   /**
    * Ignore future color property updates (from trackColor)
    *
    * @param key        The property to ignore.
    * @param listener   The listener or watcher for this property.
    */
   public void removeColorListener(Object key, ColorListener listener)
   {
      List<Reference<ColorListener>> listenerList = listeners.get(key);
      if (listenerList != null)
      {
         synchronized(listenerList)
         {
            Iterator<Reference<ColorListener>> itr = listenerList.iterator();
            while (itr.hasNext())
            {
               Reference<ColorListener> ref = itr.next();
               if (ref != null)
               {
                  ColorListener	l = ref.get();
                  // Also drops references whose listener has been collected.
                  if (l == null || l == listener){ itr.remove(); }
               }
            }
         }
      }
   }

   /**
    * Returns an Iterator over the set of keys for this color table.
    * <P>
    * A color key is the color name String used to reference a particular
    * color.  Each color key maps to a Color value.  The color table
    * stores a list of all color keys and returns them via this method.
    * </P>
    *
    * @return an iterator of color keys (String values).
    */
   public Iterator<Object> getColors(){ return colors.keySet().iterator();}

   /**
    * Updates this color table with the colors in the given color definition
    * table.
    *
    * @param newTable   the set of color values to import.
    */
   public void update(ColorDefinitions newTable)
   {
      // Keys of newTable must be Strings or the cast throws. newTable is emptied afterwards and
      // its listeners dropped.
      Iterator<Object> iter = newTable.getColors();
      while (iter.hasNext())
      {
         String key = (String) iter.next();
         setColor(key, newTable.getColor(key));
      }
      newTable.reset();
   }

   /**
    * Returns a user-friendly representation of this object's hashtable of
    * color definitions as its String value.
    *
    * @return a String representation of the color hash table.
    */
   public String toString()
   {
      return colors.toString();
   }

   /**
    * Calculates the color to use for the shadow effect.<BR>
    * The color is calculated according to the formula 'shadow = c*0.35 + background*.65'.
    * The {@link #BACKGROUND} color is used as the background color.
    * The returned value is cached. The method invalidates the cache when the
    * color for the background changes.
    *
    * @param c The color that owns this shadow
    * @return The color to use as the shadow for the give color.
    */
   public Color shadowColor(Color c)
   {
      // The BACKGROUND colour must be set. Example: white over a black background gives 0.35 per
      // channel, about 89 of 255.
      Color shadedColor = shadowColors.get(c);
      if (shadedColor == null)
      {
         float[] bg = getColor(BACKGROUND).getRGBComponents(null);
         float[] c1 = c.getRGBComponents(null);
         float r, g, b;
         r = Math.max(SHADOW_TINT*c1[0] + BG_TINT*bg[0], 0);
         g = Math.max(SHADOW_TINT*c1[1] + BG_TINT*bg[1], 0);
         b = Math.max(SHADOW_TINT*c1[2] + BG_TINT*bg[2], 0);
         shadedColor = new Color(r, g, b);
         shadowColors.put(c, shadedColor);
      }
      return shadedColor;
   }

   void reset()
   {
      colors.clear();
      listeners.clear();
   }

   private void removeClearedReferences(List<Reference<?>> list)
   {
      Iterator<Reference<?>>	itr = list.iterator();
      while (itr.hasNext())
      {
         Reference<?> ref = itr.next();
         if (ref != null)
         {
            Object o = ref.get();
            if (o == null) itr.remove();
         }
      }
   }

   /**
    * Decodes a hexadecimal color to its Color value before returning it.
    * This method handles a leading '#'.
    * @return the RGB color represented by the given hexadecimal String,
    *          <code><var>null</var></code> if the given string could not be
    *          decoded.
    */
   public static Color decodeColor(String hexvalue)
   {
      Color		value;
      try
      {
         value = Color.decode(hexvalue);
      }
      catch (NumberFormatException err)
      {
         value = null;
      }
      return value;
   }

   /**
    * Returns the associated light color for the given (dark color).<BR>
    * <P>
    *    If no light color exists for the given dark color, we estimate a light
    *    color.  For black, a near-black gray is returned.
    * </P>
    * <P>
    *    We use a HashMap to build a mapping from a given dark color to its
    *    associated light color.  If this particular RGB value is not in the
    *    HashMap, the estimated light color is computed and stored before
    *    returning the answer.
    * </P>
    *
    * @param	bottom	The dark color whose light color you want.
    * @return	The light color associated with the given dark color.
    */
   public static Color getGradientTop(Color bottom)
   {
      // A null input is treated as black.
      if (bottom == null) bottom = Color.black;

      Color top;

      // Access to the gradients must be synchronized...
      synchronized (gradients)
      {
         top = gradients.get(bottom);
         if (top == null)
         {
            // With fraction 0.6 the floor i is (int)(1/0.4) = 2. Black becomes (2,2,2). (100,50,0)
            // becomes (166,83,0) and (200,0,0) becomes (255,0,0). Zero channels stay zero and
            // alpha is kept.
            top = brighter(bottom, 0.6d);
            gradients.put(bottom, top);
         }
      }
      return top;
   }

   private static Color brighter(Color c, double fraction)
   {
      int r = c.getRed(), g = c.getGreen(), b = c.getBlue();

      int i = (int)(1/(1.0-fraction));
      if (r == 0 && g == 0 && b == 0){ return new Color(i, i, i); }
      if (r > 0 && r < i){ r = i; }
      if (g > 0 && g < i){ g = i; }
      if (b > 0 && b < i){ b = i; }

      return new Color(Math.min((int)(r/fraction), 255),
                       Math.min((int)(g/fraction), 255),
                       Math.min((int)(b/fraction), 255),
                       c.getAlpha());
   }

   /**
    * Cleared references are pruned while notifying. Must be called with no other iteration over
    * the list in progress.
    */
   private static void fireColorChange(List<Reference<ColorListener>> listenerList, Object key, Color newColor)
   {
      synchronized(listenerList)
      {
         Iterator<Reference<ColorListener>>	itr = listenerList.iterator();
         while (itr.hasNext())
         {
            Reference<ColorListener> ref = itr.next();
            ColorListener		listener = ref.get();
            if (listener == null)
            {
               itr.remove();
            }
            else
            {
               listener.colorChanged(key, newColor);
            }
         }
      }
   }

   /**
    * Keeps the live list, not a copy, so listeners added before it runs are notified too.
    */
   private static final class ColorEventFirer implements Runnable
   {
      private final List<Reference<ColorListener>> listenerList;
      private final Object key;
      private final Color newColor;

      ColorEventFirer(List<Reference<ColorListener>> listeners, Object k, Color color)
      {
         listenerList = listeners;
         key = k;
         newColor = color;
      }

      public void run()
      {
         fireColorChange(listenerList, key, newColor);
      }
   }
}

package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.CDebug;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.GenericImageIcon;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.PNGIcon;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Vertex that draws a background picture. It counts as visible only while it has an icon, has no
 * label, badge or status, and its visibility, status and label setters are overridden to do
 * nothing.
 */
public class BackgroundImage extends Vertex2D
{
   /**
    * Constructs a new <code>BackgroundImage</code>.
    *
    * @param parentGraph	the graph in which this vertex resides.
    * @param  newID     	the unique identifier (id) for this vertex.
    */
   public BackgroundImage(Graph2D parentGraph, Object newID, Object imid)
   {
      // The calls go through super because this class overrides setVisible and setLabelVisible as
      // no-ops, and the field is assigned directly because setStatus does nothing here.
      super(parentGraph, newID, imid);
      super.setVisible(true);
      this.status = 3;
      super.setLabelVisible(false);
   }

   /**
    * Returns the type of this vertex.
    *
    * @return the type of this bean.
    */
   public int getType() {return 3;}

   /**
    * Background images always return the TRANSPARENT color.
    *
    * @return the color of this background image.
    */
   public Color getBackground() {return TRANSPARENT;}
   public static final Color TRANSPARENT = new Color(0);

   /**
    * Forces background images to be visible if they have an icon.
    * <P>Background images are visible when they have an image icon defined.
    * @return <code>true</code> iff this background image is visible.
    */
   public boolean isVisible() {return getIcon() != null;}

   /**
    * This does nothing for background images.
    */
   public void addNotify() { /* does nothing */ }

   /**
    * This does nothing because background images are not allowed to be hidden.
    */
   public void hide() { /* do nothing - forcefully */ }

   /**
    * This does nothing because background images are not allowed to be shown.
    */
   public void show() { /* do nothing - forcefully */ }

   /**
    * Does nothing for background images.
    */
   public void setVisible(boolean b)
   {
      /* does nothing */
   }

   /**
    * Converts from an Icon to a BufferedImage.<BR>
    * Tries using getImage and see if it returns a BufferedImage; if so, use it.
    * Otherwise, use icon.paintIcon to a new BufferedImage.
    *
    * @param  icon  the Icon to be converted.
    */
   public static BufferedImage fromIconToBufferedImage(Icon icon)
   {
      BufferedImage	bi = null;

      // A null icon or one with zero width yields null, so callers must handle a null result.
      if (icon != null && icon.getIconWidth() > 0)
      {
         // Tries using getImage and see if it returns a BufferedImage; if so, use it.
         if (icon instanceof ImageIcon)
         {
            ImageIcon		iconImage = (ImageIcon) icon;
            Image is = iconImage.getImage();
            // The icon's own image is returned, not a copy, so drawing into the result changes the
            // icon.
            if (is instanceof BufferedImage) bi = (BufferedImage) is;
         }

         // Otherwise, use icon.paintIcon to a new BufferedImage.
         if (bi == null)
         {
            // TYPE_INT_RGB has no alpha, so transparent areas of the icon stay RGB 0. The average
            // estimate counts those as samples but adds nothing to the sums.
            bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);

            Graphics	g = bi.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
         }
      }
      return bi;
   }

   /**
    * Estimates the mean colour from a sparse grid of pixels. Steps must be at least 1. Pixels that
    * are exactly 0 count as samples but add nothing, which darkens the result. Example: 800x600
    * with steps 11,7 gives x1=789, y1=593 and a first grid of 38 x 46 points.
    */
   static public Color estimateAverageColor(BufferedImage bi, int xStep, int yStep)
   {
      int		RGB_MASK = 0x00FFFFFF;
      int		x0 = 1;
      int		y0 = 1;
      int		x1 = bi.getWidth() - xStep;
      int		y1 = bi.getHeight() - yStep;
      int		total = x1/xStep*(y1/yStep);
      int		halfTotal = total/2;
      long		sampled = 0;
      long		r, g, b;
      long		sumr = 0, sumg = 0, sumb = 0;

      // Small images get a denser grid. Example: 100x80 with 11,7 gives total 8*10=80 and
      // halfTotal 40, so the steps become 9,5... the x step drops to 9 and the y step to 6.
      if (halfTotal < 500 && xStep >= 5 && yStep >= 3) {xStep -= 2; yStep -= 1;}

      // On a taller-than-wide image the larger step is moved to the vertical axis.
      if (x1 < y1 && xStep > yStep)
      {
         // Swap the steps when the image is taller than wide...
         int		temp = xStep;
         xStep = yStep;
         yStep = temp;

         halfTotal = x1/xStep*(y1/yStep)/2;
      }

      // Points are 2*step-1 apart, and the second pass starts one step in, so it falls between
      // them. For xStep 11 the first pass uses x=1,22,43 and the second x=12,33,54.
      int		xStep2 = xStep*2 - 1;
      int		yStep2 = yStep*2 - 1;

      // -1 means nothing sampled yet and -2 means colours differ. Masked RGB values are never
      // negative, so the markers cannot collide with a real colour.
      int		rgb, sameRGB = -1;

      // Go through the image, sampling rgb for the average color
      for (int x = 1; x < x1; x += xStep2)
         for (int y = 1; y < y1; y += yStep2)
         {
            rgb = bi.getRGB(x, y) & RGB_MASK;
            if (rgb != 0)
            {
               r = (rgb >> 16) & 0xFF;
               g = (rgb >> 8) & 0xFF;
               b = rgb & 0xFF;
               sumr += r; sumg += g; sumb += b;
            }
            ++sampled;
            if (sameRGB == -1)
               sameRGB = rgb;
            else if (sameRGB != -2 && rgb != sameRGB)
               sameRGB = -2; // mark that we've found different colors
         }

      // If all that we've found is 0,0,0, use black...
      if (sumr == 0 && sumg == 0 && sumb == 0)
         return Color.BLACK;

      // If the colors vary, also sample an offset grid...
      if (sameRGB == -2)
         for (int x = 1+xStep; x < x1; x += xStep2)
            for (int y = 1+yStep; y < y1; y += yStep2)
            {
               rgb = bi.getRGB(x, y) & RGB_MASK;
               if (rgb != 0)
               {
                  r = (rgb >> 16) & 0xFF;
                  g = (rgb >> 8) & 0xFF;
                  b = rgb & 0xFF;
                  sumr += r; sumg += g; sumb += b;
               }
               ++sampled;
            }

      if (sumr == 0 && sumg == 0 && sumb == 0)
         return Color.BLACK;

      // Round to the closest value...
      long		halfSample = sampled / 2;
      r = (sumr + halfSample) / sampled;
      g = (sumg + halfSample) / sampled;
      b = (sumb + halfSample) / sampled;

      // Check for black and white...
      if (r == 0 && g == 0 && b == 0)
         return Color.BLACK;
      if (r == 0xFF && g == 0xFF && b == 0xFF)
         return Color.WHITE;

      return new Color((int)r, (int)g, (int)b);
   }

   /**
    * null means not yet computed. A cached BLACK is treated as uncertain and resampled on every
    * call.
    */
   private Color averageColor = null;
   boolean needCalcAvgColor = false;

   /**
    * Optional point is an output. It stays (-1,-1) after a sample or cache hit and becomes (0,0)
    * when there is no icon or it is a thumbnail. Thumbnails are recognised by their toString text.
    */
   public Color getAverageColor(Point point)
   {
      if (point != null) point.x = point.y = -1; // Initialize this to an invalid value

      if (averageColor == null || averageColor.equals(Color.BLACK))
      {
         needCalcAvgColor = (averageColor == null);

         Icon icon = this.getIcon();

         // Thumbnails are not sampled
         if (icon != null && icon.toString().indexOf("Thumbnail(") < 0)
         {
            // If black is resampled and comes out black again, the value is treated as settled.
            boolean wasValidBlack = (averageColor != null && averageColor.equals(Color.BLACK));

            BufferedImage bi = fromIconToBufferedImage(icon);

            if (bi != null)
            {
               averageColor = BackgroundImage.estimateAverageColor(bi, 11, 7);

               if (wasValidBlack && averageColor != null && averageColor.equals(Color.BLACK))
                  needCalcAvgColor = false;
            }
         }
         else if (point != null)
         {
            // (0,0) tells the caller that no sampling was possible.
            point.x = point.y = 0;
         }
      }

      return averageColor;
   }

   /**
    * Uses the same toString test as getAverageColor, so the two must change together.
    */
   public boolean isThumbnail()
   {
      Icon icon = this.getIcon();
      return (icon != null && icon.toString().indexOf("Thumbnail(") >= 0);
   }

   /**
    * The status of the background image should not be set.
    */
   public void setStatus(String newStatus) { /* does nothing */ }

   /**
    * The status of the background image should not be set.
    */
   public void setStatus(int newStatus) { /* does nothing */ }

   /**
    * Sets the icon to use for this vertex.<BR>
    * <P>PNG icons are replaced by a GenericImageIcon registered with their
    *      MediaManager. The vertex listens to the new icon instead of the old
    *      one, and when an icon replaces another, other cached background
    *      files of this graph are deleted from the icon directory.</P>
    *
    * @param  newIcon  the new icon to use for the vertex
    * @see    #getIcon()
    */
   public void setIcon(Icon newIcon)
   {
      // The replacement is built and registered under the same name before the PNG icon is
      // disposed. The PNG icon must have a MediaManager.
      if (newIcon instanceof PNGIcon)
      {
         PNGIcon	pngIcon = (PNGIcon) newIcon;
         MediaManager media = pngIcon.getMediaManager();

         GenericImageIcon	icon = new GenericImageIcon(pngIcon.getName(), media, pngIcon.getFileName());
         media.setIcon(pngIcon.getName(), icon);

         newIcon = icon;
         pngIcon.dispose();
      }

      Icon	oldIcon = this.getIcon();
      // Clearing the cache makes the next getAverageColor resample the new image.
      if (oldIcon != newIcon && averageColor != null) averageColor = null;
      super.setIcon(newIcon);

      if (newIcon instanceof GenericIcon && oldIcon != newIcon)
      {
         ((GenericIcon) newIcon).addPropertyChangeListener(this);
         ((GenericIcon) newIcon).addImageObserver(this);
      }
      if (oldIcon instanceof GenericIcon && oldIcon != newIcon)
      {
         ((GenericIcon) oldIcon).removePropertyChangeListener(this);
         ((GenericIcon) oldIcon).removeImageObserver(this);
      }

      if (mGraph2D != null)
      {
         if (newIcon == null)
         {
            mGraph2D.removeRect(this.getBounds(null));
         }
         else
         {
            mGraph2D.addRect(this.getBounds(null));
            // Cached files are only pruned when an icon is replaced, not when the first one is
            // set.
            if (oldIcon != null)
            {
               String iconName = null, dir = null;

               // For a new icon that is not a GenericIcon, the name stays null and nothing is
               // spared by name. Every file in the icon path that starts with the graph id is
               // deleted.
               if (newIcon instanceof GenericIcon)
               {
                  File f = new File(((GenericIcon) newIcon).getFileName());
                  iconName = f.getName();
                  dir = f.getParent();
               }

               File iconDir = new File(dir == null ? MediaManager.getIconPath() : dir);
               FilenameFilter	filter = new BGFilenameFilter(mGraph2D.getID().toString(), iconName, iconDir);
               // listFiles returns null when the directory is missing or unreadable. A failed
               // delete is only logged.
               File[]	f = iconDir.listFiles(filter);
               if (f != null && f.length > 0)
                  for (int i = 0; i < f.length; ++i)
                  {
                     File iconFile = f[i];
                     if (!iconFile.delete())
                        CDebug.warn(null, "Unable to delete " + iconFile + " from the icon cache.");
                  }
            }
         }
      }
   }

   public void setReference(boolean isRef) { /* this does nothing */ }

   public void setShadowed(boolean s) { /* this does nothing */ }


   /**
    * Does nothing; background images have no label text.
    */
   public void setText(String newText) { /* this does nothing */ }

   /**
    * Does nothing; background image labels are never shown.
    */
   public void setLabelVisible(boolean isVisible) { /* this does nothing */ }

   /**
    * Does nothing; background images have no status icon.
    */
   public void setBadge(Icon newBadge, int flags){ /*this does nothing */}

   /**
    * Returns the parent container for this vertex.
    *
    * @return the parent, or the graph that owns this vertex if there is none.
    */
   public Container getParent()
   {
      Container	comp = super.getParent();
      // Before the vertex is added to a container, its graph serves as the parent.
      if (comp == null) comp = mGraph2D;
      return comp;
   }

   /**
    * Invalidates this component and revalidates the owning graph.
    */
   public void revalidate()
   {
      this.invalidate();
      if (mGraph2D != null) mGraph2D.revalidate();
   }


   /**
    * If this component is not valid, calls <code>doLayout()</code>
    * while holding the tree lock.
    *
    * @see #invalidate
    * @see #doLayout()
    */
   public void validate()
   {
      if (!isValid()) synchronized (this.getTreeLock()) {doLayout(); }
   }

   /**
    * Calls <code>super.reshape(...)</code> and repaints only if the
    * bounds actually changed.
    *
    * @param  x  the new x position for the vertex (top left).
    * @param  y  the new y position for the vertex (top left).
    * @param  w  the new width of the vertex.
    * @param  h  the new height of the vertex.
    */
   @Deprecated
   public void reshape(int x, int y, int w, int h)
   {
      // Reshaping to the same shape doesn't repaint
      int		oldX = getX(), oldY = getY();
      int		oldWidth = getWidth(), oldHeight = getHeight();
      super.reshape(x, y, w, h);
      // A reshape to identical bounds does not repaint.
      if (oldX != getX() || oldY != getY() || oldWidth != getWidth() || oldHeight != getHeight())
         this.repaint();
   }

   /**
    * Part of the PropertyChangeListener interface.
    * <P>Handles the event as a vertex does; if the event comes from this
    *    vertex's own GenericIcon, registers this vertex as its image
    *    observer again.</P>
    *
    * @param  evt  the property change event.
    */
   public void propertyChange(PropertyChangeEvent evt)
   {
      super.propertyChange(evt);
      final Object source = evt.getSource();

      if (source == this.getIcon())
      {
         Icon	icon = this.getIcon();
         if (icon instanceof GenericIcon)
         {
            GenericIcon gIcon = (GenericIcon) icon;
            gIcon.addImageObserver(this);
         }
      }
   }

   /**
    * Background images use their own repainter.
    */
   protected Vertex2D.IconRepainter createIconRepainter(Vertex2D v){ return new BackgroundRepainter(v); }

   /**
    * Flags and size are read together under the lock and applied outside it.
    */
   protected class BackgroundRepainter extends Vertex2D.IconRepainter
   {
      BackgroundRepainter(final JComponent c)
      {
         super(c);
      }

      public void run()
      {
         int			updateFlags;
         int			w, h;

         synchronized (this)
         {
            updateFlags = updatingNow();
            w = width;
            h = height;
         }

         // Only some update flags require a repaint or resize
         if ((updateFlags & 0x30) != 0)
         {
            if (w == component.getWidth() && h == component.getHeight())
               component.repaint();
            else
               component.setSize(w, h);
         }
      }
   }

   /**
    * Accepts files in the given directory whose names start with the prefix, except the named
    * file. A null name excludes nothing, and the prefix must be non-null.
    */
   protected static class BGFilenameFilter implements FilenameFilter
   {
      private final String prefix, filename;
      private final File	iconDir;

      BGFilenameFilter(String prefix, String name, File dir)
      {
         this.prefix = prefix;
         this.filename = name;
         this.iconDir = dir;
      }

      public boolean accept(File dir, String name)
      {
         return name.startsWith(prefix) && dir.equals(iconDir) && !name.equals(filename);
      }
   }
}

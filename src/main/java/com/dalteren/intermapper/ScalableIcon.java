/*
 * Holds several versions of one icon, each tagged with an integer size, and presents one of them
 * as its thumbnail, chosen to suit a requested width and height. Painting, dimensions, bit mask
 * and loading all go to that thumbnail, which is first chosen lazily at 40x40. Each added
 * GenericIcon gets this object as a property listener, so any change there makes it choose the
 * thumbnail again. The current thumbnail also gets this object as an image observer, and its
 * updates are passed on. A "source" property change is fired when the thumbnail is replaced or
 * refreshed.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.image.BitMask;
import com.dalteren.util.StringComparator;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;

import javax.swing.Icon;

public class ScalableIcon extends GenericIcon 
implements ImageObserver, PropertyChangeListener {
  static final int NO_SIZE = -1;

  private final Object setID;
  private final Object iconID;
  /**
   * Parallel to sizes: the icon at index i has the size at index i. addIcon inserts at the
   * binary-search insertion point, which keeps sizes ascending so binarySearch works.
   */
  private       ArrayList<Icon> icons = new ArrayList<>(1);
  private       ArrayList<Integer> sizes = new ArrayList<>(1);
  private       Icon    thumbnail;
  private       int     thumbnailWidth;
  private       int     thumbnailHeight;

  private static final int DEFAULT_THUMBNAIL_WIDTH = 40;
  private static final int DEFAULT_THUMBNAIL_HEIGHT = 40;

  ScalableIcon(String iconName, String path, Object set, Object name) {
    super(iconName, null, path);

    setID = set;
    iconID = name;
  }

  public GenericIcon.Thumbnail getThumbnail(int w, int h) {
    GenericIcon.Thumbnail thumb;
    Icon icon = getThumbnail();

    if (icon instanceof GenericIcon)
      thumb = ((GenericIcon)icon).getThumbnail(w, h);
    else
      thumb = super.getThumbnail(w, h);

    return thumb;
  }

  public int getSizeCount() {
    return icons.size();
  }

  public Icon getSizedIcon(int size) {
    Icon  icon = null;
    // Only an exact size matches; a negative search result means no such size, so null is
    // returned.
    int index = Collections.binarySearch(sizes, size);
    if (index >= 0) icon = icons.get(index);
    return icon;
  }

  public Icon getIcon(int index) {
    return icons.get(index);
  }

  public synchronized void setThumbnailSize(int width, int height) {
    // Recomputes only when there is no thumbnail or the requested size changed; otherwise the
    // earlier choice stands.
    if (thumbnail == null || width != thumbnailWidth || height != thumbnailHeight) {
      Icon  best = null;
      
      if (getSizeCount() == 1) {
        best = getIcon(0);
      } else if (getSizeCount() > 0) {
        Iterator<Icon>   itr;
        int       w;
        int       h;
        // Three-quarters of the request is the smallest acceptable fit: for 40x40, minWidth and
        // minHeight are both 30.
        int       minWidth = (width * 3) / 4;
        int       minHeight = (height * 3) / 4;
        int       bestWidth = width;
        int       bestHeight = height;

        // First choice: the largest icon that fits within the requested size.
        for (itr = icons.iterator(); itr.hasNext(); ) {
          Icon  icon = itr.next();

          if (icon != null) {
            w = icon.getIconWidth();
            h = icon.getIconHeight();
            if (w > width || h > height) continue;
            // Skip unless this icon is at least as large as the current choice on both sides, so
            // the largest fitting icon wins.
            if (best != null && (bestWidth > w || bestHeight > h)) continue;
            best = icon;
            bestWidth = w;
            bestHeight = h;
          }
        }
        // Example: request 32x32 with icons 16 and 48. The first pass picks 16, and 16 is below 24
        // on both sides, so the choice is dropped and the larger icon is tried instead.
        if (bestWidth < minWidth && bestHeight < minHeight) best = null;
  
        if (best == null) {
          // Otherwise fall back to an icon at least as large as requested.
          for (itr = icons.iterator(); itr.hasNext(); ) {
            Icon  icon = itr.next();

            if (icon != null) {
              w = icon.getIconWidth();
              h = icon.getIconHeight();
              // Skip an icon if it is both narrower and shorter than requested, or larger on both
              // sides than the current choice. This keeps the smallest icon that reaches the
              // requested width or height.
              if ((w < width && h < height) || 
              (best != null && bestWidth < w && bestHeight < h)) continue;
              best = icon;
              bestWidth = w;
              bestHeight = h;
            }
          }
          // Reached only when no icon reaches the requested width or height. This pass takes the
          // largest listed size that does not exceed both sides. Example: 40x40 with sizes 16 and
          // 24 picks 24, but 24 is below 30, so index 0 (the smallest size) is used.
          if (best == null) {
            int bestIndex = -1;
            int bestSize = NO_SIZE;
            int size;
  
            for (int index = 0; index < getSizeCount(); ++index) {
              size = getSize(index);
              if (size > width && size > height || size <= bestSize) continue;
              bestSize = size;
              bestIndex = index;
            }
            if (bestSize < minWidth && bestSize < minHeight)
              bestIndex = 0;
            else if (bestIndex < 0)
              bestIndex = 0;
            best = getIcon(bestIndex);
          }
        }
      }
      // With no icons, best is still null here, so the thumbnail stays null.
      setThumbnail(best);
      thumbnailWidth = width;
      thumbnailHeight = height;
    }
  }

  public synchronized Icon getThumbnail() {
    // If there are no icons the thumbnail stays null, so this selection runs again on every call.
    if (thumbnail == null) setThumbnailSize(
      DEFAULT_THUMBNAIL_WIDTH, DEFAULT_THUMBNAIL_HEIGHT
    );
    return thumbnail;
  }

  public synchronized void setThumbnail(Icon thumb) {
    if (thumb != thumbnail) {
      Icon  oldThumb = thumbnail;

      thumbnail = thumb;
      // Moves image-observer registration from the old thumbnail to the new one, so image updates
      // come only from the current thumbnail.
      if (oldThumb instanceof GenericIcon)
        ((GenericIcon)oldThumb).removeImageObserver(this);
      if (thumbnail instanceof GenericIcon)
        ((GenericIcon)thumbnail).addImageObserver(this);
      firePropertyChange("source", oldThumb, thumbnail);
    }
  }

  public int getSize(int index) {
    return sizes.get(index);
  }

  /**
   * Returns true when a new size is inserted and false when an icon of the same size is replaced.
   * The new icon gets the listener in both cases.
   */
  public boolean addIcon(Icon icon, int size) {
    boolean     added;
    Integer   sizeObj;
    int       index;

    if (icons.size() > 0) {
      icons.ensureCapacity(3);
      sizes.ensureCapacity(3);
      sizeObj = size;
      index = Collections.binarySearch(sizes, sizeObj);
      if (index >= 0) {
        Icon  oldIcon = icons.get(index);

        if (oldIcon instanceof GenericIcon) {
          ((GenericIcon)oldIcon).removePropertyChangeListener(this);
          // A replaced thumbnail is cleared without firing an event, so the next getThumbnail
          // chooses again from the updated list.
          if (oldIcon == thumbnail) {
            ((GenericIcon)oldIcon).removeImageObserver(this);
            thumbnail = null;
          }
        }
        icons.set(index, icon);
        added = false;
      } else {
        // Turns the negative search result into the insertion point: -3 becomes index 2.
        icons.add(index = -(index + 1), icon);
        sizes.add(index, sizeObj);
        added = true;
      }
    } else {
      // The first icon is simply appended; ArrayList.add returns true.
      added = icons.add(icon);
      sizes.add(size);
    }
    if (icon instanceof GenericIcon)
      ((GenericIcon)icon).addPropertyChangeListener(this);
    return added;
  }

  public Object getIconSet() {
    return setID;
  }

  public Object getIconID() {
    return iconID;
  }

  public int compareTo(GenericIcon o) {
    int comp;

    // Orders ScalableIcons by icon ID. Any other GenericIcon compares as -1, so this one sorts
    // before it.
    if (o instanceof ScalableIcon)
      comp = StringComparator.INSTANCE.compare(getIconID(), ((ScalableIcon)o).getIconID());
    else
      comp = -1;

    return comp;
  }

  public final void paintIcon(Component c, Graphics g, int x, int y) {
    Icon icon = getThumbnail();

    if (icon != null) icon.paintIcon(c, g, x, y);
  }

  public int getIconWidth() {
    Icon  icon = getThumbnail();
    return icon != null ? icon.getIconWidth() : 0;
  }

  public int getIconHeight() {
    Icon  icon = getThumbnail();
    return icon != null ? icon.getIconHeight() : 0;
  }

  public BitMask getBitMask() {
    BitMask   mask;
    Icon      thumb = getThumbnail();

    if (thumb instanceof GenericIcon) {
      mask = ((GenericIcon)thumb).getBitMask();
    } else {
      mask = null;
    }
    return mask;
  }
    
  protected BitMask createBitMask() {
    return null;
  }

  protected void load() {
    Icon  thumb = getThumbnail();

    if (thumb instanceof GenericIcon)
      ((GenericIcon)thumb).load();
  }
  
  protected final void loadImpl() {
  }
  
  public boolean isLoaded() {
    Icon  icon = getThumbnail();
    
    // Counts as loaded when the thumbnail is not a GenericIcon, which includes null.
    return !(icon instanceof GenericIcon) || ((GenericIcon)icon).isLoaded();
  }

  @Override
  public void dispose() {
    Iterator<Icon> itr = icons.iterator();

    // Clearing the thumbnail first removes its observer and fires "source" with null, before each
    // icon is detached and disposed.
    setThumbnail(null);
    for (; itr.hasNext(); ) {
      Icon  icon = itr.next();

      if (icon instanceof GenericIcon) {
        GenericIcon gi = (GenericIcon) icon;
        
        gi.removePropertyChangeListener(this);
        gi.removeImageObserver(this);
        gi.dispose();
      }
    }
    icons = new ArrayList<>(0);
    sizes = new ArrayList<>(0);
  }

  protected void downloadFile() {
    // Nothing to download for the scalable wrapper itself.
  }

  public final void propertyChange(PropertyChangeEvent evt) {
    Object      source = evt.getSource();
    int         w, h;
    Icon      oldThumb = thumbnail;

    if (source instanceof GenericIcon) {
      synchronized (this) {
        // Reuses the last requested size, or 40 when none is set. Setting both stored sizes to
        // NO_SIZE stops setThumbnailSize from skipping the recomputation.
        w = thumbnailWidth > 0 ? thumbnailWidth : DEFAULT_THUMBNAIL_WIDTH;
        h = thumbnailHeight > 0 ? thumbnailHeight : DEFAULT_THUMBNAIL_HEIGHT;
        thumbnailHeight = thumbnailWidth = NO_SIZE;
        setThumbnailSize(w, h);
      }
    }
    // When the thumbnail itself changed but is still the chosen icon, the event is fired with a
    // null old value so the old and new values differ.
    if (source == thumbnail && thumbnail == oldThumb)
      firePropertyChange("source", null, thumbnail);
  }

  public final boolean imageUpdate(Image img,int flags,int x,int y,int w,int h)
  {
    fireImageUpdate(img, flags, x, y, w, h);
    // Returning false once ABORT or ALLBITS is set tells the image producer that no more updates
    // are wanted.
    return (flags & (ABORT | ALLBITS)) == 0;
  }

  public static void main(String[] args) {
    Matcher   m;
    String    name;

    // Starts at the second argument. Each name is matched against IconSet.ICON_NAME_PATTERN, and
    // its captured groups are printed, separated by commas.
    for (int i = 1; i < args.length; ++i) {
      name = args[i];

      m = IconSet.ICON_NAME_PATTERN.matcher(name);
      if (m.matches() && m.groupCount() > 0) {
        System.out.print(name);
        System.out.print(" = ");
        if (!name.equals(m.group(0))) System.out.print('(' + m.group(0) + ')');
        for (int j = 1; j < m.groupCount() + 1; ++j) {
          System.out.print(m.group(j));
          System.out.print(", ");
        }
        System.out.println();
      } else {
        System.out.println("**** " + name + " does NOT match ***");
      }
    }
  }
}

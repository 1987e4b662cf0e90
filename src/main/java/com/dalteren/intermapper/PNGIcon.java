package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.image.BitMask;
import com.dalteren.gui.image.IconColorModel;
import com.dalteren.gui.image.IconSource;
import com.dalteren.gui.image.PNGDecoder;
import com.dalteren.io.BufferedInputStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImagingOpException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PNGIcon
  extends GenericIcon
{
  /**
   * Flags reported to observers once an image is complete: all pixels plus its final width and
   * height.
   */
  private static final int ALL_DONE =
    ImageObserver.ALLBITS |
    ImageObserver.WIDTH |
    ImageObserver.HEIGHT;

  /**
   * Shared by every PNGIcon, with one IconColorModel for each foreground/background pair. Reusing
   * the same instance keeps the keys of each icon's images map stable. Entries are added but never
   * removed.
   */
  private static final ArrayList<IconColorModel> colors =
    new ArrayList<IconColorModel>(10);

  // *** START CONCURRENCE-SENSITIVE ***
  // loadingcolormodels is a list of color models requested.
  // It is filled by load() and getIcon(), and depleted by loadImpl()
  // which is called in the Icon Loader thread.
  // A null item requests loading of the IconSource alone.
  // Every call to loadImpl() will pull a color model off of
  // the beginning.
  private final LinkedList<ColorModel> loadingcolormodels = new LinkedList<ColorModel>();
  // *** END CONCURRENCE-SENSITIVE ***

  // *** START CONCURRENCE-SENSITIVE ***
  // images is a map of color model <-> image
  // If image value is LinkedList, then an icon has been requested
  // with that color model but not yet created.  The values of this
  // LinkedList is a list of image observers.
  // If the value is an image, then an icon with that color model
  // has already been created.
  // This object is never null, but it may be empty.
  private final Hashtable<ColorModel, Object> images =
    new Hashtable<ColorModel, Object>(8, 1);
  // *** END CONCURRENCE-SENSITIVE ***

  // *** START CONCURRENCE-SENSITIVE ***
  // The IconSource is set by the Icon Loader thread; other threads
  // wait on this object while loading is true.
  private IconSource source;
  /**
   * Volatile so threads that read it outside a lock see the value most recently written by the
   * loader thread.
   */
  private volatile boolean loading;
  // *** END CONCURRENCE-SENSITIVE ***

  private static Float accelerationPriority = null;

  /**
   * The constructor queues a source-only load right away.
   */
  public PNGIcon( String name,
                  MediaManager icons,
                  String path )
  {
    super( name, icons, path );

    // Load the source as soon as the icon is created.
    load();
  }

  public boolean isLoaded()
    { return (source != null); }

  /**
   * Flushes the cached images and drops the pending observer lists. Observers that are still
   * waiting are never notified after this.
   */
  public void dispose()
  {
    synchronized (images)
    {
      Iterator<?> itr = images.values().iterator();
      while (itr.hasNext())
      {
        Object o = itr.next();
        if (o instanceof Image)
          { ((Image)o).flush(); }
        else if (o instanceof List)
          { ((List<?>)o).clear(); }
      }
      images.clear();
    }
    bitmask = null;

    for (int i = 0; i < badgeLocations.length; i++)
      { badgeLocations[i] = null; }

    source = null;
  }

  /**
   * Observers are notified only when the size actually changes, and they get the new width and
   * height with no image.
   */
  public final void setIconSize(int w, int h)
  {
    if ((w != width) || (h != height))
    {
      super.setIconSize(w, h);
      fireImageUpdate(null, ImageObserver.WIDTH | ImageObserver.HEIGHT,
                      0, 0, getIconWidth(), getIconHeight());
    }
  }

  /**
   * The reported size is never smaller than the decoded source. For example, a 32x32 nominal size
   * with a 48x40 source reports a width of 48.
   */
  public final int getIconWidth()
  {
    int w = super.getIconWidth();
    if (source != null)
      { w = Math.max(w, source.getWidth()); }
    return w;
  }

  public final int getIconHeight()
  {
    int h = super.getIconHeight();
    if (source != null)
      { h = Math.max(h, source.getHeight()); }
    return h;
  }

  /**
   * If no image exists yet for this foreground/background pair, nothing is painted. The component
   * is registered as an observer so it hears when the image is ready.
   */
  public final void paintIcon( Component c, Graphics g,
                         int x, int y )
  {
    // Color map the icon to the component's forground and background colors.

    Color fg = c.getForeground();
    // Null colors default to black on white, so a color model can always be built.
    if (fg == null) fg = Color.black;

    Color bg = c.getBackground();
    if (bg == null) bg = Color.white;

    ColorModel cm = getColorModel(fg, bg);

    // Grab the proper cached icon, or go get it.
    Image img = null;

    synchronized (images)
    {
      Object o = images.get(cm);

      // A LinkedList value marks a request that is still pending, not an image.
      if ((o != null) &&
          (o.getClass() != LinkedList.class))
        { img = (Image)o; }
    }

    if (img == null)
      { getIcon(cm, c); }
    else
    {
      // Paint the icon.
      try
      {
        g.drawImage(img, x, y, c);
      }
      catch (NullPointerException ex)
      {
        // A "Null BISD" NPE while drawing an accelerated image is
        // retried with acceleration disabled.
        if (ex.getMessage().contains("Null BISD") &&
            (img.getAccelerationPriority() > 0))
        {
          // After the first "Null BISD" failure, acceleration is set to 0 for all PNG icons from
          // then on. loadIcon also applies it to newly created images, and the warning is logged
          // only once.
          if (accelerationPriority == null)
          {
            CDebug.warn("Graphics",
              "Evading Null BISD exception by disabling acceleration on PNG images");
            accelerationPriority = 0f;
          }

          // retry after setting acceleration to zero
          img.setAccelerationPriority(accelerationPriority);
          g.drawImage(img, x, y, c);
        }
        else
          { throw ex; }
      }
      catch (ImagingOpException ex)
      {
        CDebug.error("Graphics", ex.getMessage());
        CDebug.error("Graphics", "AffineTransform = " +
          ((Graphics2D)g).getTransform());

        // The exception is logged along with the current transform and is not rethrown, so only
        // this paint is skipped.
        CDebug.handleError("Graphics", ex);
      }
    }
  }

  public void debug()
  {
    super.debug();

    CDebug.out("  loading=" + loading);
    synchronized (images)
      { CDebug.out("     " + images); }
  }

  // GenericIcon issues - IconSource issues

  protected final void load()
  {
    // We're loading the IconSource here and not exactly a Color Model.
    loading = true;

    // A null entry requests the IconSource alone. loading is set beforehand so that getIconImpl
    // waits for this load instead of starting another one.
    synchronized (loadingcolormodels)
      { loadingcolormodels.add(null); }

    super.load();
  }

  /**
   * load() and getIcon(cm) each queue exactly one entry before calling super.load(). Entries are
   * consumed in request order, one per call.
   */
  protected final void loadImpl()
  {
    ColorModel cm;

    synchronized (loadingcolormodels)
      { cm = loadingcolormodels.removeFirst(); }

    if (cm == null)
    {
      // Here, we are loading just the IconSource.
      // Here, the color model is useless.
      loadSource(null);

      // A failed load leaves loading set; clear it so waiters are not blocked forever.
      if (loading)
      {
        synchronized (this)
        {
          loading = false;
          notifyAll();
        }
      }
    }
    else
    {
      // Here, we are loading the Image to go with the
      // specified color model.
      getIconImpl(cm);
    }
  }

  /**
   * Uses whichever finished image the iteration reaches first. Returns null while every entry is
   * still a pending list.
   */
  protected final BitMask createBitMask()
  {
    Image image = null;
    Iterator<Object> itr = images.values().iterator();
    Object o;
    while (itr.hasNext())
    {
      if ((o = itr.next()) instanceof Image)
      {
        image = (Image)o;
        break;
      }
    }

    return image != null ? new BitMask(image, getIconWidth(), getIconHeight())
                         : null;
  }

  /**
   * The first request for cm stores an observer list and queues a load. Later requests made while
   * the load is pending only add their observer, without duplicates. If the image already exists,
   * the observer is notified at once, while the images lock is still held.
   */
  private void getIcon(ColorModel cm, ImageObserver observer)
  {
    synchronized (images)
    {
      // Check if the Image exists.
      Object o = images.get(cm);

      if (o == null)
      {
        // Create the list of Observers and put it into the Images map.
        List<ImageObserver> l = new LinkedList<ImageObserver>();
        l.add(observer);
        images.put(cm, l);

        // Load the icon.
        getIcon(cm);
      }
      else if (o.getClass() == LinkedList.class)
      {
        // Add the observer to the list, if it's not there already.
        List<ImageObserver> list = (List<ImageObserver>)o;
        if (!list.contains(observer))
          { list.add(observer); }
      }
      else
      {
        // The icon is ready.  Get to work!
        fireImageUpdate((Image)o, observer);
      }
    }
  }

  private void getIcon(ColorModel cm)
  {
    synchronized (loadingcolormodels)
      { loadingcolormodels.add(cm); }

    super.load();
  }

  /**
   * Ensures the source is present before building the image for cm. If no load is under way,
   * loadSource is tried at most twice. On giving up, loading is cleared and waiters are woken so
   * they do not block forever.
   */
  private void getIconImpl(ColorModel cm)
  {
    // Check if we need to load the Source
    // If we do, then here we guarantee that source is loaded.

    if (source == null)
    {
      // Check if we aren't already loading it; try twice before giving up
      if (!loading)
      {
        loadSource(cm);

        if (loading)
        {
          loadSource(cm);

          if (loading)
          {
            CDebug.error("PNGIcon", "Unable to load " + getName() +
              ".  Giving up.");
            synchronized (this)
            {
              loading = false;
              notifyAll();
            }
            return;
          }
        }
      }

      // Another thread is loading the source, so wait until loading is cleared. If interrupted,
      // waiting stops, and the source check below decides what happens next.
      if (loading)
      {
        synchronized (this)
        {
          try
          {
            while (loading)
              wait();
          }
          catch (InterruptedException ex)
          {
            CDebug.error("PNGIcon", "PNGIcon interrupted whilst waiting for the " +
              "IconSource to load...");
          }
        }
      }
    }

    // The source can still be null after a failed load. In that case no image is built, and the
    // observers queued for cm stay pending.
    if (source != null)
      loadIcon(cm);
  }

  private void loadSource(ColorModel cm)
  {
    // Set before any file work so other threads wait instead of loading in parallel.
    loading = true;

    File f = new File(getFileName());
    // When the file is missing, one download is attempted and then the file's existence is checked
    // again.
    if (!f.exists())
      { downloadFile(); }
    if (f.exists())
    {
      try
        { loadSourceFile(f, cm); }
      catch (IOException io)
        { CDebug.error("PNGIcon", "Exception while checking local icon cache: " + io.getMessage()); }
    }
    else
    {
      CDebug.error("PNGIcon", "There was an error while trying to download " +
        getName() + " and the local file was not created.");
    }
  }

  /**
   * If decoding fails, the cached file is deleted so a later attempt starts from a fresh download.
   * Whether decoding succeeded or not, loading is cleared and waiters are woken once the stream is
   * closed.
   */
  private void loadSourceFile(File f, ColorModel cm)
    throws IOException
  {
    CDebug.debug("PNGIcon", "LOAD PNG FROM DISK: " + f);
    InputStream in = new BufferedInputStream(new FileInputStream(f), 1536);
    String errMsg = null;
    try
    {
      setSource(PNGDecoder.decodeIconSource(in, cm));
    }
    catch (Exception ex)
    {
      errMsg = ex.getMessage();
      if (errMsg == null)
      {
        errMsg = ex.getClass().getName();
      }
    }
    finally
    {
      in.close();
      in = null;
    }

    if (errMsg != null)
    {
      String fname = f.toString();
      StringBuilder buffer = new StringBuilder(128);
      buffer.append("Unable to decode ").append(fname).append(" because: ").append(errMsg);
      CDebug.warn("PNGIcon", buffer.toString());
      buffer.setLength(0);
      buffer.append("Attempting to delete ").append(fname).append(" and start over.");
      CDebug.warn("PNGIcon", buffer.toString());
      if (!f.delete())
      {
        buffer.setLength(0);
        buffer.append("Unable to delete ").append(fname);
        CDebug.error("PNGIcon", buffer.toString());
      }
    }

    // Cleared and notified under the same lock that getIconImpl holds while it tests loading and
    // waits, so the wakeup cannot be missed.
    synchronized (this)
    {
      loading = false;
      this.notifyAll();
    }
    CDebug.debug("PNGIcon", "PNG LOADED: " + getName());
  }

  private void setSource(IconSource src)
  {
    // The property change fires only when the source object actually changes.
    if (source != src)
    {
      IconSource s = source;
      source = src;
      firePropertyChange("source", s, source);
    }
  }

  /**
   * Blocks on the shared MediaTracker until the image has been produced. An interrupt or a tracker
   * error substitutes MediaManager.ERROR_ICON.
   */
  private void loadIcon(ColorModel cm)
  {
    int id = MediaManager.getNextTrackerID();
    Image img = Toolkit.getDefaultToolkit().createImage(source.getImageProducer(cm));

    // apply the conditional acceleration priority
    if (accelerationPriority != null)
      img.setAccelerationPriority(accelerationPriority);

    MediaTracker tracker = MediaManager.tracker;
    tracker.addImage(img, id);
    // Passing true starts loading the image.
    tracker.checkID(id, true);

    try
    {
      tracker.waitForID(id);
    }
    catch (InterruptedException io)
    {
      CDebug.error("PNGIcon", "INTERRUPTED while loading Image: " + getName() + " for " + cm);
      img = MediaManager.ERROR_ICON;
    }

    if (tracker.isErrorID(id))
    {
      CDebug.error("PNGIcon", "Error while loading Image: " + getName() + " for " + cm);
      Object errors[] = tracker.getErrorsID(id);
      if (errors != null)
      {
        for (int i = 0; i < errors.length; i += 1)
        {
          Object mediaObj = errors[i];
          if (mediaObj != null)
          {
            CDebug.error("PNGIcon", mediaObj.toString());
          }
          else
          {
            CDebug.error("PNGIcon", "errors[" + i + "] is null.");
          }
        }
      }
      img = MediaManager.ERROR_ICON;
    }

    gotIcon(cm, img);
    tracker.removeImage(img, id);
  }

  /**
   * Replaces the pending observer list with the image. Observers are notified after the images
   * lock is released, and the list is then emptied.
   */
  private void gotIcon(ColorModel cm, Image img)
  {
    Object o;

    synchronized (images)
      { o = images.put(cm, img); }

    if ((o != null) &&
        (o.getClass() == LinkedList.class))
    {
      LinkedList<ImageObserver> l = (LinkedList<ImageObserver>)o;
      fireImageUpdate(
        img, ALL_DONE,
        -1, -1,
        img.getWidth(null), img.getHeight(null),
        l);
      l.clear();
    }
  }

  /**
   * Returns true only when the file decodes to a color model whose class is exactly
   * IconColorModel. Subclasses and any error, including a decode failure, give false.
   */
  public static boolean isIMIcon(File f)
  {
    boolean isIMIcon = true;
    FileInputStream fStream = null;
    try
    {
      fStream = new FileInputStream(f);
      ColorModel cm =
        PNGDecoder.decodeColorModel(new BufferedInputStream(fStream, 1536));
      isIMIcon = ( (cm != null) &&
        (cm.getClass() == IconColorModel.class) );
    }
    catch (Throwable t)
    {
      isIMIcon = false;
    }
    finally
    {
      if (fStream != null)
      {
        try
        {
          fStream.close();
        }
        catch (Throwable t)
        {
          CDebug.error("PNGIcon", "Cannot close stream in PNGIcon.isIMIcon(): " + f);
        }
      }
    }

    return isIMIcon;
  }

  private static void fireImageUpdate(
    Image img,
    ImageObserver observer)
  {
    observer.imageUpdate(
      img, ALL_DONE,
      -1, -1,
      img.getWidth(observer), img.getHeight(observer));
  }

  /**
   * Looks up the model by its foreground/background hash with a linear scan, and creates and
   * caches a new one on a miss. Two pairs with the same hash share one model.
   */
  private static ColorModel getColorModel(Color fg, Color bg)
  {
    long key = IconColorModel.createHash(fg, bg);

    int len = colors.size();
    for (int i = 0; i < len; i++)
    {
      IconColorModel cm = colors.get(i);
      if (cm.getHash() == key)
        { return cm; }
    }

    IconColorModel cm = new IconColorModel(fg, bg);
    colors.add(cm);
    return cm;
  }

}

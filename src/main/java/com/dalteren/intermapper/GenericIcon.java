package com.dalteren.intermapper;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.image.BitMask;
import com.dalteren.gui.image.ImageObservable;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringComparator;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Skeletal implementation of a map element icon. A map element
 * icon can be any size, and they have one or more badge areas
 * which primitive map elements draw onto to configure the icon.<p>
 *
 * See the Icon interface description in the Swing API documentation.
 */
public abstract class GenericIcon implements 
	Icon, BoundPropertyChanges, KaliEventResponder, Comparable<GenericIcon>, ImageObservable {
	/**
	 * Four badge slots, indices 0 to 3. Slots never set stay null, and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected final Point[] badgeLocations = new Point[4];
	protected final MediaManager manager;
	private final List<ImageObserver> observers = new LinkedList<>();
	protected BitMask bitmask;
	private final String name;
	private final String filepath;
	protected int width;
	protected int height;
	protected PropertyChangeSupport support;


	/**
	 * Constructs a a new <code>GenericIcon</code> with the specified 
	 * name, MediaManager, and file path.<p>
	 *
	 * @param	String name
	 *			name of this GenericIcon
	 * @param	MediaManager icons
	 *			MediaManager associated with this GenericIcon
	 * @param	String path
	 *			file path for this GenericIcon 
	 */
	public GenericIcon(String name, MediaManager icons, String path) {
		this.name = name;
		this.manager = icons;
		filepath = path;
	}

	/**
	 * Sets the size of this GenericIcon with the specified dimensions.<p>
	 * 
	 * @param	int width
	 *			width of this GenericIcon
	 * @param	int height
	 *			height of this GenericIcon 
	 */
	public void setIconSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Returns the icon's width - a required method of the <code>Icon</code> interface.
	 */
	@Override
	public int getIconWidth() {
		return width;
	}

	/**
	 * Returns the icon's height - a required method of the <code>Icon</code> interface.
	 */
	@Override
	public int getIconHeight() {
		return height;
	}
	
	/**
	 * Retrieves the location of the specified badgeID.<p>
	 *
	 * @param	int badgeID
	 *			the ID, from 0 to 3, of the badge
	 */
	public final Point getBadgeLocation(int badgeID) {
		return badgeLocations[badgeID];
	}

	/**
	 * Sets the location of the specified badgeID.<p>
	 *
	 * @param	int badgeID
	 *			the ID, from 0 to 3, of the badge
	 * @param	Point loc
	 * 			Location of the badge - do not pass a Point from which you intend
	 * 			to use elsewhere !
	 */
	public final void setBadgeLocation(int badgeID, Point loc) {
		// The Point is stored as given, not copied, so later changes to it move the badge.
		badgeLocations[badgeID] = loc;
	}



	/**
	 * Returns the bitmask for this <code>GenericIcon</code>.
	 * May create the needed resources if the bitmask is not already loaded.
	 */
	public BitMask getBitMask() {
		// Built on first request and cached after that. createBitMask() runs again only if bitmask
		// is set back to null.
		if(bitmask == null) {
			bitmask = createBitMask();
		}
		return bitmask;
	}
	
	/**
	 * Returns true if the icon is loaded.
	 */
	public abstract boolean isLoaded();

	/**
	 * Disposes the resources associated with this GenericIcon.
	 */
	public abstract void dispose();
	
	/**
	 * Returns the String name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the String file path.
	 */
	public final String getFileName() {
		return filepath;
	}

	/**
	 * Returns a reference to this GenericIcon's MediaManager.
	 */
	public final MediaManager getMediaManager() {
		return manager;
	}
	
	/**
	 * The name string is the monitor shared by downloadFile's wait and handleKaliResponse's
	 * notifyAll. Both must get it here so they meet on the same object.
	 */
	protected final Object getIMLock() {
		return name;
	}
	
	/**
	 * Creates a thumbnail from this GenericIcon.
	 */
	public Thumbnail getThumbnail(int w, int h) {
		return new DefaultThumbnail<GenericIcon>(this, w, h);
	}
	
	/**
	 * Deletes the old image file and reloads.
	 */
	public void reload(){
		CDebug.info("Icon","RELOAD ICON: " + getName());
		dispose();
		final File f = new File( getFileName() );
		// The result of delete() is ignored, so load() runs even if the file could not be removed.
		if( f.exists() ) f.delete();
		load();
	}

	/**
	 * Handles any kali events fired by this icon.
	 */
	@Override
	public void handleKaliResponse(KaliResponse evt) {
		// Any response, error or 200, wakes a thread blocked in downloadFile.
		if (evt.getResponseCode() != KaliResponse.OK) {
			// handle error
			KaliDebug.handleError(evt);
			final Object lock = getIMLock();
			synchronized (lock) {
				lock.notifyAll();
			}
		} else {
			// handle ok response
			final Object lock = getIMLock();
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Adds a <code>PropertyChangeListener</code> to the listener list.
	 */
	@Override
	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		// Support is created on the first listener. Until then, removing listeners and firing
		// changes do nothing.
		if(support == null) {
			support = new SwingPropertyChangeSupport(this);
		}
		support.addPropertyChangeListener(listener);
	}
	
	/**
	 * Removes a <code>PropertyChangeListener</code> from the listener list.
	 */
	@Override
	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		if(support != null) {
			support.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Adds an image observer to be informed when the bitmask/icon is completely loaded.
	 */
	@Override
	public final void addImageObserver(ImageObserver observer) {
		synchronized(observers) {
			// A duplicate observer is ignored, so each observer gets one call per update.
			if(!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/**
	 * Removes and image observer frome this icon's list of observers.
	 */
	@Override
	public final void removeImageObserver(ImageObserver observer) {
		synchronized(observers) {
			observers.remove(observer);
		}
	}

	/**
	 * Returns the String <code>Object</code> representation: "name (widthxheight)"
	 */
	@Override
	public final String toString() {
		return getName() + " (" + getIconWidth() + "x" + getIconHeight() + ")";
	}
	
	/**
	 * Compares this icon to the specified <code>GenericIcon</code>.
	 * If <code>obj</code> is null then -1 is returned.
	 * Otherwise <code>StringComparator.compare()</code> is used to 
	 * compare the names of the two <code>GenericIcon</code>s.
	 * 
	 * @see 		StringComparator#compare
	 */
	@Override
	public int compareTo(GenericIcon obj) {
		// A null argument gives -1, so this icon sorts before null.
		int result = -1;
		
		if (obj != null) {
			GenericIcon icon = obj;
			String thisName = getName();
			result = StringComparator.INSTANCE.compare(thisName, icon.getName());
		}
		
		return result;
	}

	/**
	 * Prints the name, file and size of this icon to the debug output.
	 */
	public void debug() {
		CDebug.out("  " + getName() + "\tfile=" + getFileName());
		CDebug.out("    size: " + getIconWidth() + " x " + getIconHeight());
	}

	protected abstract BitMask createBitMask();
	
	/**
	 * Loads the underlying icon.
	 */
	protected abstract void loadImpl();

	protected void load() {
		MediaManager.loadImage(this);
	}
	
	/**
	 * Creates the icon for the given icon ID from the icon directory.
	 */
	public static GenericIcon getIcon(String stateIcon, MediaManager media) {
		String iconPath = MediaManager.getIconPath();
		String fileName = Base64Util.processFileName(stateIcon);
		return getIcon(stateIcon, media, iconPath, fileName);
	}
	
	/**
	 * Creates a <code>PNGIcon</code> for InterMapper icon files and a
	 * <code>GenericImageIcon</code> for all other images.
	 */
	protected static GenericIcon getIcon(String iconID, MediaManager media, 
		String path, String name) {
		
		GenericIcon icon;
		// Files of type image/x-im-icon always become a PNGIcon. For image/x-im-icon-png this
		// happens only if the file passes isIMIcon. Only the PNGIcon branch uses the path
		// argument. The GenericImageIcon path is always built from MediaManager.getIconPath().
		String type = MediaManager.getContentTypeFor(name);
		if ("image/x-im-icon".equals(type) || 
			("image/x-im-icon-png".equals(type) && PNGIcon.isIMIcon(new File(path, name)))) {
			icon = new PNGIcon(iconID, media, new File(path, name).getPath());
		} else {
			icon = new GenericImageIcon(iconID, media, media.getFilePath(MediaManager.getIconPath(), name));
		}
		return icon;
	}

	protected final void firePropertyChange(String property, Object oldValue, Object newValue) {
		if(support != null) {
			support.firePropertyChange(property, oldValue, newValue);
		}
	}
	
	/**
	 * Notifies this icon's image observers of a change in the icon.
	 * 
	 * @param	Image img
	 *			image object, or null
	 * @param	int flags
	 *			the bitwise inclusive OR of ImageObserver flags that indicates the current status of the
	 *			conversion.
	 */
	protected final void fireImageUpdate(Image img, int flags, int x, int y, int w, int h) {
		fireImageUpdate(img, flags, x, y, w, h, observers);
	}
	
	/**
	 * Requests the file and waits until the response arrives.
	 */
	protected void downloadFile() {
		// The request is sent while holding the monitor. handleKaliResponse needs the same monitor
		// to call notifyAll, so the wakeup cannot run before wait() starts and then be lost.
		final Object lock = getIMLock();
		
		synchronized (lock) {
			MediaManager manager = getMediaManager();
			manager.loadImage( getName(), getFileName(), this);
		
			// An interrupt ends the wait with only a log entry, and the method returns as if the
			// response had arrived.
			try {
				lock.wait();
			} catch (InterruptedException ex) {
				CDebug.error("Icon", "GenericIcon interrupted whilst waiting for KaliResponse");
			}
		}
		
	}

	/**
	 * @param	Image img
	 *			image object, or null
	 * @param	int flags
	 *			the bitwise inclusive OR of ImageObserver flags that indicates the current status of the
	 *			conversion.
	 * @param	List<ImageObserver>  observers
	 *			the observers to notify
	 */
	protected void fireImageUpdate(Image img, int flags, int x, int y, int w, int h, List<ImageObserver> observers) {
		if (observers != null) {
			ImageObserver[] array;
			synchronized(observers) {
				// The observers are copied under the lock and called outside it. This lets an
				// observer's imageUpdate add or remove observers without a concurrent
				// modification. It also means no lock is held during the callbacks.
				array = observers.toArray(new ImageObserver[observers.size()]);
			}

			for (ImageObserver observer : array) {
				// forward notification of the change
				// immediately remove the observer from the list
				// if it is finished handling the image
				if (observer != null && !observer.imageUpdate(img, flags, x, y, w, h))
					removeImageObserver(observer);
			}
		}
	}

	/**
	 * A <code>GenericIcon</code> which has been resized to a desired 
	 * worst-case size.  Optimizes by creating a thumbnail using Java 2D.
	 */
	public interface Thumbnail extends Icon {

		/**
		 * Returns the <code>GenericIcon</code> 
		 * represented by this <code>Thumbnail</code>.
		 */
		public GenericIcon getFullSizeIcon();

		/**
		 * Load the tumbnail now if not already loaded.
		 */
		public void load();

		/**
		 * Returns true if the thumbnail is loaded.
		 * 
		 * @see #load
		 */
		public boolean isLoaded();
		
		/**
		 * Disposes of any thumbnail resources.
		 */
		public void dispose();

	}

	/**
	 * Default <code>Thumbnail</code> implementation.
	 */
	protected static class DefaultThumbnail<T extends GenericIcon> 
		implements Thumbnail, PropertyChangeListener, Runnable, ImageObservable {
		
		/**
		 * A flag that this class's code never reads.
		 */
		private final static boolean ASYNC_LOAD = true;
		
		/**
		 * The delegate, not this thumbnail, is what gets registered on the full icon.
		 * propertyChange and dispose look for this exact instance.
		 */
		protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		protected final List<ImageObserver> observers = new LinkedList<>();
		protected final int width;
		protected final int height;
		protected final T fullIcon;
		protected Icon thumbIcon;
		/**
		 * True until run() has executed once. Until then load() only schedules an asynchronous
		 * build, and after that builds happen in the calling thread. dispose() sets it back to
		 * true.
		 */
		protected boolean loadLater = true;
		protected boolean loading = false;
		private boolean creatingThumb = false;
		
		
		public DefaultThumbnail(T icon, int w, int h) {
			this.fullIcon = icon;
			
			int iWidth = icon.getIconWidth();
			int iHeight = icon.getIconHeight();
			if (iWidth > 0 && iHeight > 0) {
				// Fits the icon inside w by h and keeps its aspect ratio, rounding up. For
				// example, 64x32 into 32x32 gives scale 0.5 and a size of 32x16. A 16x16 icon into
				// 32x32 gives 32x32 here. createThumb never enlarges, though, so the full icon
				// stands in and the reported size becomes 16x16.
				double scale = Math.min((double)w / (double)iWidth, (double)h / (double)iHeight);
		
				width = (int)Math.ceil((double)iWidth * scale);
				height = (int)Math.ceil((double)iHeight * scale);
			} else {
				// size of the icon is not known yet, use the requested size
				width = w;
				height = h;
			}
			
			fullIcon.addPropertyChangeListener(propertyChangeDelegate);
			load();
		}

		/**
		 * Adds an image observer to be informed when the thumbnail
		 * has been resized to the correct height and width.
		 */
		@Override
		public final void addImageObserver(ImageObserver observer) {
			synchronized(observers) {
				if(!observers.contains(observer)) {
					observers.add(observer);
				}
			}
		}

		/**
		 * Removes an image observer frome this icon's list of observers.
		 */
		@Override
		public final void removeImageObserver(ImageObserver observer) {
			synchronized(observers) {
				observers.remove(observer);
			}
		}

		@Override
		public final void run() {
			// If loading is already false, dispose() or an earlier build has cleared it, and
			// nothing is rebuilt.
			loadLater = false;
			
			boolean loadNow;
			synchronized(this) {
				loadNow = loading;
			}
			
			if(loadNow) {
				load();
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the same three fields that equals() compares, so equal thumbnails get equal
			// hashes.
			result = prime * result + Objects.hash(fullIcon);
			result = prime * result + height;
			result = prime * result + width;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof DefaultThumbnail<?>))
				return false;
			DefaultThumbnail<?> other = (DefaultThumbnail<?>) obj;
			return height == other.height && 
					width == other.width && 
					Objects.equals(fullIcon, other.fullIcon);
		}

		@Override
		public String toString() {
			return "Thumbnail(" + width + "x" + height + "): " + fullIcon;
		}

		/**
		 * Reloads the thumbnail when the full size icon changes, as long as
		 * this thumbnail is still one of its listeners.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getSource() == fullIcon) {
				// support is not null here because this thumbnail's own registration in the
				// constructor created it.
				PropertyChangeListener[] l = fullIcon.support.getPropertyChangeListeners();
				boolean wasRemoved = true;
				for(int i = 0; i < l.length; i++) {
					if(l[i] == propertyChangeDelegate) {
						wasRemoved = false;
						break;
					}
				}
				
				// After dispose() the delegate is no longer listed. An event arriving then does
				// not rebuild the thumbnail.
				if(!wasRemoved) {
					load();
				}
			}
		}

		/**
		 * Paints the thumbnail, creating it first if needed.
		 */
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Built on first paint, synchronously in the painting thread.
			if(thumbIcon == null) {
				createThumb();
			}
			if(thumbIcon != null) {
				thumbIcon.paintIcon(c, g, x, y);
			}
		}

		/**
		 * Returns the thumbnail's width - a required method of the <code>Icon</code> interface.
		 */
		@Override
		public int getIconWidth() {
			int iconWidth;
			if (thumbIcon != null) {
				iconWidth = thumbIcon.getIconWidth();
			} else {
				iconWidth = width;
			}
			return iconWidth;
		}

		/**
		 * Returns the thumbnail's height - a required method of the <code>Icon</code> interface.
		 */
		@Override
		public int getIconHeight() {
			int iconHeight;
			if (thumbIcon != null) {
				iconHeight = thumbIcon.getIconHeight();
			} else {
				iconHeight = height;
			}
			return iconHeight;
		}

		@Override
		public GenericIcon getFullSizeIcon() {
			return fullIcon;
		}

		/**
		 * Removes the thumbail as a property change listener of the full size icon
		 * and frees any thumbail resources.
		 */
		@Override
		public void dispose() {
			fullIcon.removePropertyChangeListener(propertyChangeDelegate);
			
			thumbIcon = null;
			
			loadLater = true;
			
			synchronized(this) {
				loading = false;
			}
		}

		/**
		 * Loads the thumbnail.  By default, this is done asynchronously.
		 */
		@Override
		public void load() {
			if(loadLater) {
				loadAsync();
			} else {
				createThumb();
			}
		}

		// the full size icon stands in for the thumbnail when no smaller
		// image was needed, so its own load state counts then
		@Override
		public boolean isLoaded() {
			return thumbIcon != null && (thumbIcon != fullIcon || fullIcon.isLoaded());
		}

		protected void createThumb() {
			synchronized(this) {
				// Only the thread that set creatingThumb builds the image, and the others wait. A
				// waiter returns without rebuilding if a different thumbIcon appeared while it
				// waited.
				if(creatingThumb) {
					Icon oldThumb = thumbIcon;
					try {
						while(creatingThumb) {
							wait();
						}
					} catch (InterruptedException e) {}
					
					// another thread has already created a new thumbnail
					if(!creatingThumb && oldThumb != thumbIcon) {
						return;
					}
				}
				creatingThumb = true;
			}
			
			// Scaling is done outside the monitor, so other threads are not blocked while it runs.
			Image data = createThumb(fullIcon, width, height);
			
			if(data != null) {
				thumbIcon = new ImageIcon(data);
			} else {
				// No smaller image was needed, so the full icon itself is used as the thumbnail.
				thumbIcon = fullIcon;
			}

			synchronized(this) {
				loading = false;
				creatingThumb = false;
				notifyAll();
			}

			//Icon was created, so may be processed by intermapper
			fireImageUpdate(data, ImageObserver.ALLBITS | ImageObserver.WIDTH | ImageObserver.HEIGHT, 0, 0,
					getIconWidth(), getIconHeight());
		}

		protected Image createThumb(T icon, int thumbWidth, int thumbHeight) {
			int iWidth = icon.getIconWidth();
			int iHeight = icon.getIconHeight();
			//TODO: Are these checks necessary?
			BufferedImage data;
			// Only shrinks, and only when the target is positive and the icon exceeds it in some
			// dimension. For example, 100x50 into 40x40 gives scale 0.4 and a 40x20 image. An icon
			// already within the target returns null.
			if (thumbWidth > 0 && thumbHeight > 0 && (iWidth > thumbWidth || iHeight > thumbHeight)) {	
				double scale = Math.min((double)thumbWidth / (double)iWidth, (double)thumbHeight / (double)iHeight);
		
				GraphicsConfiguration graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getDefaultScreenDevice().getDefaultConfiguration();
				int newThumbWidth = (int) Math.ceil((double) iWidth * scale);
				int newThumbHeight = (int) Math.ceil((double) iHeight * scale);
				// A translucent image keeps the icon's alpha channel.
				data = graphicsConfig.createCompatibleImage(newThumbWidth, newThumbHeight,
						Transparency.TRANSLUCENT);
		
				Graphics2D g = data.createGraphics();
				// Scaling the graphics lets the icon paint at its own size into the smaller image.
				// paintIcon is called with a null component, so the full icon must accept that.
				g.scale(scale, scale);
				icon.paintIcon(null, g, 0, 0);
				g.dispose();
			} else {
				data = null;
			}
			
			return data;
		}

		/**
		 * Loads the icon asynchronously.
		 */
		protected void loadAsync() {
			boolean loadNow;
			synchronized (this) {
				// Only the first call while loading is false schedules a build. Later calls are
				// absorbed until createThumb or dispose clears the flag.
				loadNow = !loading;
				loading = true;
			}

			if (loadNow) {
				MediaManager.loadAsync(this);
			}
		}

		/**
		 * Notifies this thumbnail's image observers of a change in the thumbnail.
		 * 
		 * @param	Image img
		 *			image object, or null
		 * @param	int flags
		 *			the bitwise inclusive OR of ImageObserver flags that indicates the current status of the
		 *			conversion.
		 */
		protected void fireImageUpdate(Image img, int flags, int x, int y, int w, int h) {
			fireImageUpdate(img, flags, x, y, w, h, observers);
		}

		/**
		 * @param	Image img
		 *			image object, or null
		 * @param	int flags
		 *			the bitwise inclusive OR of ImageObserver flags that indicates the current status of the
		 *			conversion.
		 * @param	List<ImageObserver>  observers
		 *			the observers to notify
		 */
		protected void fireImageUpdate(Image img, int flags, int x, int y, int w, int h, List<ImageObserver> observers) {
			if (observers != null) {
				ImageObserver[] array;
				synchronized(observers) {
					array = observers.toArray(new ImageObserver[observers.size()]);
				}

				for (ImageObserver observer : array) {
					// forward notification of the change
					// immediately remove the observer from the list
					// if it is finished handling the image
					if (observer != null && !observer.imageUpdate(img, flags, x, y, w, h))
						removeImageObserver(observer);
				}
			}
		}
	}
	
}

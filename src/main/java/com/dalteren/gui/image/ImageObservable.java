package com.dalteren.gui.image;

import java.awt.image.ImageObserver;

/**
 * Collects {@link java.awt.image.ImageObserver ImageObserver}s that want to do something
 * with the image information provided by the source(s) it monitors for information.
 *
 */
public interface ImageObservable {
	
	/**
	 * Registers an observer to receive the image information this object collects.
	 */
	public void addImageObserver(ImageObserver io);
	public void removeImageObserver(ImageObserver io);
	
}

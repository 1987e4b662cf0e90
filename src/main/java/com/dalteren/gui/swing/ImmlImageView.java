/*
 * Supplies ImageView with an image found locally instead of one fetched from the src URL.
 * getImageURL runs findImage once and registers the result in the document's imageCache under a
 * URL built from the image's identity hash. It then returns that URL, so ImageView's lookup by URL
 * finds the image. setImageColors and setAlternativePath only take effect if called before the
 * first getImageURL.
 */
package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;

/**
 * The view of an IMG tag in IMML text. The image named by "src" is taken from the shared cache,
 * else loaded as a resource of the program (then under the alternative path), recolored from
 * black on white to the image colors when those are set. ImageView gets it through the
 * document's image cache ("imageCache", keyed by URL); an image not found here is loaded by its
 * URL as ImageView does.
 */
public class ImmlImageView extends ImageView {

	private final Map<String, Image> cache;
	private Color foreground = null;
	private Color background = null;
	private String alternativePath = null;
	private Image image = null;
	/**
	 * Set on the first getImageURL, so the search runs once per view even when it finds nothing.
	 */
	private boolean looked = false;

	public ImmlImageView(Element elem, Map<String, Image> cache) {
		super(elem);
		this.cache = cache;
	}

	public void setImageColors(Color fg, Color bg) {
		foreground = fg;
		background = bg;
	}

	public void setAlternativePath(String path) {
		alternativePath = path;
	}

	@Override
	@SuppressWarnings("unchecked")
	public URL getImageURL() {
		if (!looked) {
			looked = true;
			image = findImage();
		}
		URL url = super.getImageURL();
		Dictionary<URL, Image> imageCache = (Dictionary<URL, Image>) getDocument().getProperty("imageCache");
		if (imageCache == null) {
			imageCache = new Hashtable<URL, Image>();
			getDocument().putProperty("imageCache", imageCache);
		}
		try {
			// The URL serves only as a key: the same Image always yields the same identity hash,
			// so later calls find the entry already present.
			if (image != null)
				url = new URL("file", "", "/imml-image/" + System.identityHashCode(image));
			// Only missing entries are added, so an image already stored under the URL is kept;
			// without a local image, the src URL gets a Toolkit image that loads on demand.
			if (url != null && imageCache.get(url) == null)
				imageCache.put(url, (image != null) ? image : Toolkit.getDefaultToolkit().createImage(url));
		} catch (final MalformedURLException e) {
			// a key can't be made; ImageView finds no image then
		}
		return url;
	}

	private Image findImage() {
		final String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
		if (src == null || src.isEmpty())
			return null;
		if (cache != null && cache.get(src) != null)
			return cache.get(src);
		Image found = load(src);
		if (found == null && alternativePath != null) {
			// Keeps the part after the last slash or backslash; with neither present, lastIndexOf
			// gives -1 and the whole src is kept. Example: src icons\a.png with path res gives
			// res/a.png.
			final String name = src.substring(Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\')) + 1);
			found = load(alternativePath + (alternativePath.endsWith("/") ? "" : "/") + name);
		}
		return found;
	}

	private Image load(String path) {
		if (foreground == null)
			return ImmlHTMLEditorKit.loadImageWithColors(path, null, null, null, null);
		// Without a foreground, no colors are passed; a missing background defaults to white.
		return ImmlHTMLEditorKit.loadImageWithColors(path, foreground, Color.black,
			(background != null) ? background : Color.white, Color.white);
	}
}

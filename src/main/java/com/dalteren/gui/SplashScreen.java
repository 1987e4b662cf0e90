package com.dalteren.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Borderless, always-on-top splash window showing one image on the splash background color.
 */
public class SplashScreen extends JWindow {
	private Frame parentFrame;

	public SplashScreen(Frame frame, URL imageURL) {
		super(frame);
		parentFrame = frame;

		setLayout(new BorderLayout(0, 0));
		// Turns off the window shadow where the platform honors this root pane property.
		getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
		final Color bkColor = GuiUtils.getLightSplashBackground();
		final JLabel icon = new JLabel(new ImageIcon(imageURL));

		/* fill with the splash background color. */
		icon.setOpaque(true);
		icon.setBackground(bkColor);

		add(icon, BorderLayout.CENTER);
		setBackground(bkColor);
		// Packing first gives getWidth and getHeight the image size used for centering below.
		pack();

		Rectangle bounds = null;

		/*
		 * Use the bounds of the native splash screen, if there is one.
		 */
		java.awt.SplashScreen splashscreen = java.awt.SplashScreen.getSplashScreen();
		if (splashscreen != null) {
			// Matching the native splash bounds places this window exactly over it.
			bounds = splashscreen.getBounds();
		}

		/*
		 * Failing the above, center the window on its screen.
		 */
		if (bounds == null) {
			final Rectangle screenBounds = getGraphicsConfiguration().getBounds();
			final int width = getWidth();
			final int height = getHeight();
			// For example, a 1920x1080 screen at origin 0,0 and a 600x400 window give 660,340.
			bounds = new Rectangle((screenBounds.width - width) / 2 + screenBounds.x,
					(screenBounds.height - height) / 2 + screenBounds.y, width, height);
		}

		setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		setAlwaysOnTop(true);
	}

	/**
	 * Display splash window immediately.
	 * <p>
	 * Create the splash window and force it to paint on the calling thread, even
	 * if this is not the event dispatch thread.
	 *
	 * @param image
	 *                      - image to display
	 * @return the <code>Window</code> we displayed.
	 */
	public static Window splash(URL image) {
		SplashScreen splash = new SplashScreen(null, image);
		splash.setVisible(true);
		Container content = splash.getContentPane();
		boolean paintFailed = false;
		// paintImmediately paints on the calling thread, so the image appears even while the event
		// dispatch thread is not yet painting.
		if (content instanceof JComponent) {
			((JComponent) content).paintImmediately(0, 0, content.getWidth(), content.getHeight());
		} else if (content.getComponentCount() > 0) {
			// fall back to the first child
			Component child = content.getComponent(0);
			if (child instanceof JComponent) {
				((JComponent) child).paintImmediately(0, 0, content.getWidth(), content.getHeight());
			} else {
				paintFailed = true;
			}
		} else {
			paintFailed = true;
		}

		// paint through the window's graphics as a last resort
		if (paintFailed) {
			final Graphics g = splash.getGraphics();
			if (g != null) {
				splash.update(g);
				g.dispose();
			}
		}

		return splash;
	}

	@Override
	public void dispose() {
		// Disposing the splash also disposes its owner frame, once. The field is cleared first so
		// the owner disposing this window again does not recurse.
		if (parentFrame != null) {
			Frame f = parentFrame;
			parentFrame = null;
			f.dispose();
		}
		super.dispose();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Dropping the label after the peer is removed releases the image.
		removeAll();
	}

	/**
	 * Paint without clearing the background first.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

}

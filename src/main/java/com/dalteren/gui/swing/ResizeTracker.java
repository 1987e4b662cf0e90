/*
 * Detects when a left-button drag on a window ends a resize rather than a move, by combining mouse
 * press and release with component resize events. Callers feed press and release through the two
 * ResizeTrackable methods; componentResized marks resizing only between them, and release calls
 * resizeCompleted once. attach registers the listener only when enabled, and defer runs a task
 * once on the event thread after a delay.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class ResizeTracker extends ComponentAdapter implements ResizeTrackable
{
	private static final int DEFAULT_DELAY = 300;
	private static final int RESIZE_BUTTON = MouseEvent.BUTTON1;

	/**
	 * When false, attach adds no listener, so resizing never becomes true and resizeCompleted is
	 * never called.
	 */
	private final boolean enabled = CUtils.isLinux && WindowManager.usingLAFDecoration();
	private boolean pressed = false, resizing = false;

	@Override
	public final void resizeTrackableMousePressed(MouseEvent e)
	{ if (e.getButton() == RESIZE_BUTTON) pressed = true; }

	@Override
	public final void resizeTrackableMouseReleased(MouseEvent e)
	{ if (e.getButton() == RESIZE_BUTTON)
	{
		// True only if a resize event arrived after the press, so a plain click or move skips
		// resizeCompleted.
		if (resizing)
		{
			resizeCompleted();
			resizing = false;
		}

		pressed = false;
	}}

	@Override
	public final void componentResized(ComponentEvent e)
	{ if (pressed && !resizing) resizing = true; }

	public abstract void resizeCompleted();

	public final void attach(JDialog dialog)
	{ if (enabled) dialog.addComponentListener(this); }

	public final void attach(JFrame frame)
	{ if (enabled) frame.addComponentListener(this); }

	public static void defer(int delay, Runnable r)
	{ SwingUtilities.invokeLater(() ->
	{
		// Runs r once after delay milliseconds, because repeats are turned off.
		final Timer t = new Timer(delay, (e) -> r.run());
		t.setRepeats(false);
		t.start();
	}); }

	public static void defer(Runnable r)
	{ defer(DEFAULT_DELAY, r); }
}

package com.dalteren.gui;

import java.awt.Window;

import javax.swing.SwingUtilities;

public class DelayedWindowCloser implements Runnable {

	//////////////////////////////////////////////////////////////////////

	final long delayTimeInMillis;
	final Window theWindow;

	//////////////////////////////////////////////////////////////////////

	public DelayedWindowCloser (Window win, long delayInMillis) {
		delayTimeInMillis = delayInMillis;
		theWindow = win;
	}

	//////////////////////////////////////////////////////////////////////

	public void closeWindow () {
		// run, including its sleep, executes on a separate thread; the close itself happens on the Swing event thread.
		new Thread(this).start();
	}

	//////////////////////////////////////////////////////////////////////

	public void run () {
		try {
			Thread.sleep(delayTimeInMillis);
		} catch (InterruptedException e) {
			// An interrupt only shortens the delay; the window still closes.
			; // Move on and close the window.
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				theWindow.setVisible(false);
				theWindow.dispose();
			}
		});
	}

	//////////////////////////////////////////////////////////////////////

}

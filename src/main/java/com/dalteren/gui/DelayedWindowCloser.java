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
		// run, including its sleep, executes later on the Swing event thread.
		SwingUtilities.invokeLater(this);
	}

	//////////////////////////////////////////////////////////////////////

	public void run () {
		try {
			Thread.sleep(delayTimeInMillis);
		} catch (InterruptedException e) {
			// An interrupt only shortens the delay; the window still closes.
			; // Move on and close the window.
		}
		theWindow.setVisible(false);
		theWindow.dispose();
	}

	//////////////////////////////////////////////////////////////////////

}

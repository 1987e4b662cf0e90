/*
 * Ties the ServiceLocator lifecycle to window events: it starts on construction and when the
 * window opens, stops on closing or closed, and restarts on deiconify or activation, while iconify
 * and deactivation do nothing.
 */
package com.dalteren.intermapper;

import com.dalteren.slp.ServiceLocator;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class SLPController implements WindowListener {
	
	public SLPController() {
		ServiceLocator.start();
	}
	
	public void windowOpened(WindowEvent e) {
		ServiceLocator.start();
	}
	
	public void windowClosing(WindowEvent e) {
		ServiceLocator.stop();
	}
	
	public void windowClosed(WindowEvent e) {
		ServiceLocator.stop();
	}
	
	public void windowIconified(WindowEvent e) {}
	
	public void windowDeiconified(WindowEvent e) {
		ServiceLocator.restart();
	}
	
	public void windowActivated(WindowEvent e) {
		ServiceLocator.restart();
	}
	
	public void windowDeactivated(WindowEvent e) {}

}

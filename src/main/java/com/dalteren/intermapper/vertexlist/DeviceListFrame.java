package com.dalteren.intermapper.vertexlist;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

public abstract class DeviceListFrame extends CGenericFrame {
	protected final DeviceListPane devicelistpane;
	private final Object ID;
	
	protected DeviceListFrame(final String title, final IMConnection server, final Object id) {
		super(title);
		
		ID = id;
		
		devicelistpane = createDeviceListPane(server);
		setContentPane(devicelistpane);
		
		initMenuBar();
        
		// pack() comes first so the insets are real; the minimum size is the pane's minimum plus
		// the frame border, e.g. 300x200 with a 22-pixel top inset gives 300x222.
		pack();
		final Dimension size = devicelistpane.getMinimumSize();
		final Insets insets = getInsets();
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		setMinimumSize(size);
		
		// Each "view" change recomputes the maximized bounds of the enclosing frame.
		devicelistpane.addPropertyChangeListener("view", new ZoomBoundsUpdater());
		
		if (CUtils.isMac) {
			// on OS X, ensure the menu bar is reset when a modal dialog goes away
			WindowManager.addDocumentModalChildListener(this, 
				new PropertyChangeListener() {
					@Override
					public final void propertyChange(final PropertyChangeEvent event) {
						final String type = event.getPropertyName();
						if ("hasModalChildren".equalsIgnoreCase(type) &&
							!((Boolean)event.getNewValue()).booleanValue()) 
						{
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public final void run() {
									// ensure the menubar is reset when a modal dialog is closed
									DeviceListFrame.this.resetMenuBar();
									// force this window to the front
									WindowManager.toFrontAndFocus(DeviceListFrame.this);
								}
							});
						}
					}
				}
			);
		}
	}
	
	public void removeNotify() {
		super.removeNotify();
		close();
	}
	
	protected void showImpl() {
		super.showImpl();
		// The pane field is unset until createDeviceListPane returns, so calls made before then
		// skip registration.
		if (devicelistpane != null)
			devicelistpane.getServer().resourceOpened(getID(), this);
	}
	
	@Deprecated
	public void hide() {
		super.hide();
		// The resource is released only if the window actually ended up hidden.
		if (!isVisible() && devicelistpane != null)
			devicelistpane.getServer().resourceClosed(getID());
	}
	
	public void dispose() {
		super.dispose();
		// The frame is disposed first, then its pane.
		devicelistpane.dispose();
	}
	
	public Object getID() {
		return ID;
	}
	
	public DeviceListPane getDeviceListPane() {
		return devicelistpane;
	}
	
	public boolean init(Preferences prefs) {
		// Uses a non-short-circuit & so the pane's init always runs, even when the frame's own
		// init returns false.
		return super.init(prefs) & devicelistpane.init(prefs);
	}
	
	public void save(Preferences prefs) {
		super.save(prefs);
		devicelistpane.save(prefs);
	}
	// abstract
	protected abstract DeviceListPane createDeviceListPane(IMConnection server);
	
	protected abstract void initMenuBar();
	
	// called e.g. after a modal dialog closes to ensure the menubar is
	// properly hooked up
	protected abstract void resetMenuBar();
	
	public static void forceFocusToNewMap(final Window mapWindow) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The window may be disposed before this deferred run, so it is checked first.
				if (mapWindow.isDisplayable()) {
					if (mapWindow instanceof DeviceListFrame)
						((DeviceListFrame)mapWindow).resetMenuBar();
					// bring window to front
					WindowManager.toFrontAndFocus(mapWindow);
				}
			}
		});
	}
	
	protected static class ZoomBoundsUpdater implements PropertyChangeListener {
		public void propertyChange(final PropertyChangeEvent e) {
			// validate our property first
			if ("view".equalsIgnoreCase(e.getPropertyName())) {
				// check to see if our source comes from a component
				final Object source = e.getSource();
				if (source instanceof Component) {
					// update the maximized bounds of the enclosing frame, if it is a CGenericFrame
					final Window win = SwingUtilities.windowForComponent((Component)source);
					if (win instanceof CGenericFrame) {
						((CGenericFrame)win).updateMaximizedBounds();
					}
				}
			}
		}
	}
}

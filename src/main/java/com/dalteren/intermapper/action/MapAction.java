package com.dalteren.intermapper.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Base for actions tied to a doc panel's current map. The enabled state follows the map, the panel
 * view, the window ancestor and document-modal children.
 */
public abstract class MapAction extends AbstractAction implements PropertyChangeListener {

	/**
	 *	Weak delegate to which we forward all of our property change events.
	 */
	protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
	
	/**
	 *	The doc panel that registered for the action.
	 *  This never changes.
	 */
	protected final CIMDocPanel docPanel;
	
	/** The current map we're watching. */
	protected Map map;

	/**
	 *	@param name action name
	 *	@param panel doc panel
	 */
	public MapAction(String name, CIMDocPanel panel) {
		super(name);

		docPanel = panel;
		// With a null panel there is never a map, so the action stays disabled.
		if (panel != null) {
			setMap(panel.getMap());
			
			// Registered through the weak delegate so the panel does not keep this action alive.
			panel.addPropertyChangeListener("map", propertyChangeDelegate);
			panel.addPropertyChangeListener("enabled", propertyChangeDelegate);
			panel.addPropertyChangeListener("ancestor", propertyChangeDelegate);
			panel.addPropertyChangeListener("view", propertyChangeDelegate);
		} else {
			setMap(null);
		}
		if (map == null)
			setEnabled(false);
	}
	
	/** Made into a protected function so subclasses
	 * can override this condition w/o realizing the
	 * there is a mapView inherited mapEnabled variable 
	 * and state check going on by the superclass...
	 */
	protected boolean isDisabledForDetectionMap() {
		return false;
	}

	/**
	 *	This localized state check is used verify the location of the map window
	 *	and the current page list view/icon view state.
	 *
	 *	Only subclasses should call <i>setEnabledImpl</i> to avoid confusion over the
	 *	many checks that this heavily over-ridden method performs.
	 */
	public void setEnabled(boolean b) {
		Map imMap = getMap();
		// b is only an upper bound. The action is enabled only if the map exists and is enabled,
		// the view is supported, no document-modal child is open (for document-modal actions), and
		// detection maps are not excluded.
		setEnabledImpl(b && imMap != null && imMap.isEnabled() && supportsCurrentView() && (!isDocumentModal() || !WindowManager.hasModalChild(imMap.getWindowAncestor())) && (!imMap.isDetectionMap() || !isDisabledForDetectionMap()));
	}

	public void setMap(Map graph) {
		if (map != graph) {
			// Moves the modal-child listener from the old map's window to the new one. This must
			// happen before map is replaced, while the old window is still reachable.
			if (isDocumentModal()) {
				if (map != null)
					WindowManager.removeDocumentModalChildListener(map.getWindowAncestor(), propertyChangeDelegate);

				if (graph != null)
					WindowManager.addDocumentModalChildListener(graph.getWindowAncestor(), propertyChangeDelegate);
			}

			map = graph;
			setEnabled(map != null);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();
		if ("view".equals(type))
			viewChanged();
		else if ("map".equals(type)) {
			setMap((Map)evt.getNewValue());
		} else if ("enabled".equals(type))
			setEnabled(((Boolean)evt.getNewValue()).booleanValue());
		else if ("ancestor".equals(type)) {
			Object newAncestor = evt.getNewValue();
			Object oldAncestor = evt.getOldValue();
			// On reparenting, the modal-child listener follows the window that contains the panel.
			// Losing the ancestor also drops the map.
			if (oldAncestor != null)
				WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent((Component)oldAncestor), propertyChangeDelegate);

			if (newAncestor != null)
				WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent((Component)newAncestor), propertyChangeDelegate);

			if (newAncestor == null)
				setMap(null);
			else
				setEnabled(true); // reset state for current view
		} else if ("hasModalChildren".equalsIgnoreCase(type))
			setEnabled(!isDocumentModal() || !((Boolean)evt.getNewValue()).booleanValue());
	}

	/**
	 *	By default, it is permitted to evaluate the action state while the doc panel is in icon view.
	 * 	This method should be over-riden if otherwise.
	 */
	public boolean supportsIconView() {
		return true;
	}

	/**
	 *	By default, it is <b>not</b> permitted to evaluate the action state while the doc panel is in list view.
	 * This method should be over-ridden if otherwise.
	 */
	public boolean supportsListView() {
		return false;
	}

	/**
	 * @return <b>true</b> if the action should be disabled while
	 * a document-modal child dialog or window is displayed; <b>false</b> otherwise.
	 */
	protected boolean isDocumentModal() {
		return false;
	}

	/**
	 *	@return Map associated w/the doc panel.
	 */
	protected Map getMap() {
		return map;
	}

	/** Simply a passthrough to the Action.setEnabled method. */
	protected void setEnabledImpl(boolean b) {
		super.setEnabled(b);
	}

	protected void viewChanged() {
		setEnabled(true);
	}

	/**
	 *	@return <b>true</b> if the doc panel's current view is supported by this action.
	 *	@see #supportsIconView()
	 *	@see #supportsListView()
	 */
	protected boolean supportsCurrentView() {
		return docPanel != null && (docPanel.isIconView() ? supportsIconView() : supportsListView());
	}
	
	/**
	 * Checks the originator of the specified event, and returns
	 * true if the event originated from a menu item that was
	 * installed in a top level popup menu.
	 *
	 * @param evt an event originating from a Swing menu item.
	 * @return <b>true</b> if the menu item that initiated the action belongs to a top level popup menu.
	 */
	public static boolean isFromPopupMenu(EventObject evt) {
		boolean fromPopup = false;
		
		Object source = evt.getSource();
		if (source instanceof Component) {
			Component c = (Component)source;
			Component p;
			// Walks up from the event source to the nearest enclosing popup menu.
			for (p=c; p != null && !(p instanceof JPopupMenu); p = p.getParent())
				;
				
			if (p != null) {
				JPopupMenu mp;
				// Climbs from submenu popups through their invoking menus until it reaches a popup
				// whose invoker is not a JMenu, or the chain ends.
				for (mp=(JPopupMenu)p; mp != null && !isPopupMenu(mp) && mp.getInvoker() != null && mp.getInvoker().getParent() != null && mp.getInvoker().getParent() instanceof JPopupMenu; mp=(JPopupMenu)mp.getInvoker().getParent())
					;
					
				fromPopup = (mp != null ? isPopupMenu(mp) : false);
			}
		}
		
		return fromPopup;
	}
	
	/**
	 * Returns true if the given menu is a top-level popup menu,
	 * otherwise false.
	 *
	 * @param pm a Swing popup menu.
	 */
	protected static boolean isPopupMenu(JPopupMenu pm) {
		Component invoker = pm.getInvoker();
		// A popup invoked by a JMenu is a submenu, not a top-level popup.
		return invoker != null && !(invoker instanceof JMenu);
	}	
}

package com.dalteren.intermapper.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * This class implements the editor toggle of the Maps menu.
 */
public class EditMapAction extends ToggleAction implements PropertyChangeListener {

   /**
    * Delegates all incoming property change events to this object for
    * processing.
    */
   protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
   /**
    * The map whose editing privileges can be obtained.
    */
   private Map map;


   public EditMapAction(Map m) {
      super("edit-map");
      setMap(m);
   }


   public EditMapAction(CIMDocPanel panel) {
      this(panel.getMap());
      // Panel map changes replace the map through setMap; enabled and ancestor changes recompute
      // availability.
      panel.addPropertyChangeListener("map", propertyChangeDelegate);
      panel.addPropertyChangeListener("enabled", propertyChangeDelegate);
      panel.addPropertyChangeListener("ancestor", propertyChangeDelegate);
   }


   /**
    * Enables or disables this action based on whether the current map can
    * be edited.
    */
   public void setEnabled(boolean b) {
      super.setEnabled(b &&
         MapFactory.hasEditableMaps() &&
         (map != null) &&
         map.isEnabled() &&
         map.isEditable() &&
         !WindowManager.hasModalChild(map.getWindowAncestor()));
      // The override narrows this to getState(), so selection tracks the edit state on every
      // recompute.
      setSelected(true);
   }


   /**
    * Synchronizes the state of this action with the current map state.
    */
   public boolean getState() {
      return (map != null) && map.isEditing();
   }


   public void setSelected(boolean b) {
      super.setSelected(b && getState());
   }


   /**
    * Adds/removes property change listeners to the old and new maps.
    */
   public void setMap(Map m) {
      if (map != null) {
         map.removePropertyChangeListener("editor", propertyChangeDelegate);
         map.removePropertyChangeListener("editable", propertyChangeDelegate);
         map.removePropertyChangeListener("enabled", propertyChangeDelegate);

         // The modal-child listener is removed from the old map's window before the map is
         // replaced.
         WindowManager.removeDocumentModalChildListener(map.getWindowAncestor(),
            propertyChangeDelegate);
      }

      map = m;

      if (map != null) {
         map.addPropertyChangeListener("enabled", propertyChangeDelegate);
         map.addPropertyChangeListener("editable", propertyChangeDelegate);
         map.addPropertyChangeListener("editor", propertyChangeDelegate);

         WindowManager.addDocumentModalChildListener(map.getWindowAncestor(),
            propertyChangeDelegate);
      }

      // Update UI
      setEnabled(true);
   }


   /**
    * Acquires/releases the edit lock of the underlying map.
    */
   public void actionPerformed(ActionEvent evt) {
      // Disabled first so the toggle cannot fire again before a map, editor, editable, enabled or
      // ancestor change recomputes its state.
      setEnabled(false);
      toggleMapEdit(map);
   }


   /**
    * Handle "map", "editable", "editor", "enabled", "ancestor" and
    * "hasModalChildren" property changes.
    * <p>
    * When the ancestor is removed, set map to null.
    */
   public void propertyChange(PropertyChangeEvent evt) {
      String type = evt.getPropertyName();

      if ("map".equals(type)) {
         setMap((Map) evt.getNewValue());
      }

      else if ("editor".equals(type) || "editable".equals(type) || "enabled".equals(type)) {
         // Listeners may be notified off the EDT.
         if (SwingUtilities.isEventDispatchThread()) {
            setEnabled(true);
         } else {
            // Enable state is a Swing property, so off-EDT updates are deferred to the EDT.
            SwingUtilities.invokeLater(new Runnable() {

               public void run() {
                  setEnabled(true);
               }
            });
         }
      }

      else if ("ancestor".equals(type)) {
         Object newAncestor = evt.getNewValue();
         Object oldAncestor = evt.getOldValue();

         // The modal-child listener follows the panel to its new window.
         if (oldAncestor != null) {
            WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent((Component) oldAncestor),
               propertyChangeDelegate);
         }
         if (newAncestor != null) {
            WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent((Component) newAncestor),
               propertyChangeDelegate);
         }

         // Without an ancestor, set map to null
         if (newAncestor == null) {
            // setMap(null) also unregisters all map listeners.
            setMap(null);
         } else {
            setEnabled(true);
         }
      }

      else if ("hasModalChildren".equalsIgnoreCase(type)) {
         // The action stays disabled while the window has a modal child.
         setEnabled(!((Boolean) evt.getNewValue()).booleanValue());
      }
   }


   /**
    * Toggles whether map is being edited on the current map by acquiring or
    * releasing its edit lock.
    */
   public static void toggleMapEdit(Map map) {
      // map must be non-null.
      if (map.isEditing()) {
         map.releaseEditLock();
      } else {
         map.acquireEditLock();
      }
   }
}

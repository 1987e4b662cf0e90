package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.beans.PropertyChangeEvent;

/**
 * A MapAction that edits the map.
 */
public abstract class EditAction extends MapAction {

   /**
    * Constructor
    * 
    * @param name the action name
    * @param panel the document panel
    */
   public EditAction(String name, CIMDocPanel panel) {
      super(name, panel);
   }


   /**
    * @see com.dalteren.intermapper.action.MapAction#setEnabled(boolean)
    */
   @Override
   public void setEnabled(boolean b) {
      // Edit actions stay disabled unless the current map is in edit mode.
      super.setEnabled(b && (map != null) && map.isEditing());
   }


   /**
    * @see com.dalteren.intermapper.action.MapAction#setMap(com.dalteren.intermapper.Map)
    */
   @Override
   public void setMap(Map graph) {
      // Same-map calls are ignored so the "editor" listener is never registered twice.
      if (map != graph) {
         if (map != null) {
            // The listener moves from the old map to the new one before the base class switches
            // maps.
            map.removePropertyChangeListener("editor", propertyChangeDelegate);
         }
         if (graph != null) {
            graph.addPropertyChangeListener("editor", propertyChangeDelegate);
         }
         super.setMap(graph);
      }
   }


   /**
    * @return <code>true</code> if the current map is a detection map.
    */
   protected final boolean isOnDetectionMap() {
      return (map != null) && map.isDetectionMap();
   }


   /**
    * Handle "editor" property changes from map. Otherwise it calls the
    * super method.
    * 
    * @see com.dalteren.intermapper.action.MapAction#propertyChange(java.beans.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent evt) {
      String type = evt.getPropertyName();
      if ("editor".equals(type)) {
         // Only the current map carries this listener, so map is non-null here.
         setEnabled(map.isEditing());
      } else {
         super.propertyChange(evt);
      }
   }
}

/*
 * Groups inner edits into one compound edit that has two phases. While the edits list exists, the
 * edit is in progress and addKaliEdit collects inner edits. end() then freezes them into editArray
 * and drops the list. Redo is refused during the in-progress phase, and the edit counts as
 * significant only once end() has produced a non-empty array. After an undo, each frozen inner
 * edit, not the compound itself, is sent to every listener. The nested MiniKaliEdit lets inner
 * edits share the outer edit's name, ID, listeners and error text.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* An abstract edit that is composed of multiple inner edits.
*/
public abstract class AbstractCompoundKaliEdit extends AbstractKaliEdit {
  
  /**
   * Null until end() runs, and null again after die().
   */
  protected KaliEdit[] editArray;
  
  /**
   * Created with the object, so a new compound edit starts in progress; end() sets it to null.
   */
  protected List<KaliEdit> edits = new LinkedList<KaliEdit>(); 
  
  public AbstractCompoundKaliEdit(Graph2D graph) {
    super(graph);
  }
  
  public AbstractCompoundKaliEdit(Object graphID) {
    super(graphID);
  }
  
  public boolean canRedo() {
    return !isInProgress() && super.canRedo();
  }
  
  public boolean isInProgress() {
    return edits != null;
  }
  
  public boolean addKaliEdit(KaliEdit edit) {
    // Returns false without storing the edit once end() has run.
    return isInProgress() && edits.add(edit);
  }
  
  public boolean isSignificant() {
    return editArray != null && editArray.length > 0;
  }
  
  /**
   * Call once, when collection is finished; afterwards edits is null and isInProgress is false.
   */
  public void end() {
    editArray = edits.toArray(new KaliEdit[edits.size()]);
    edits.clear();
    edits = null;
  }
  
  public void die() {
    super.die();
    editArray = null;
  }
  
  public KaliEdit[] getEdits() {
    return editArray;
  }
  
  /**
   * After a redo, canUndo is true and the compound edit is fired as a whole. After an undo,
   * canUndo is false and canRedo is true, so each inner edit is fired separately. Both arrays are
   * snapshots, so a listener may change the listener list during notification. Example: 2 inner
   * edits and 3 listeners give 6 editFired calls, grouped edit by edit.
   */
  protected void fireEdit() {
    if (canUndo()) {
      super.fireEdit();
    } else if (canRedo()) {
      int numEdits = editArray.length;
      KaliEdit[] kaliEdits = new KaliEdit[numEdits];
      System.arraycopy(editArray, 0, kaliEdits, 0, numEdits);
      Object[] listenerArray = listeners.toArray();
      int numListeners = listenerArray.length;
      for (int i = 0; i < numEdits; i++) {
        KaliEdit edit = kaliEdits[i];
        for (int j = 0; j < numListeners; j++) {
          KaliEditListener listener = (KaliEditListener) listenerArray[j];
          listener.editFired(edit);
        }
      }
    }
  }
  
  /**
  * Lightweight helper edit with its own attributes that otherwise delegates
  * name, ID, listeners and error status to the enclosing compound edit.
  */
  protected class MiniKaliEdit implements KaliEdit {
    
    protected Map<String, Object> miniAttributes = new HashMap<String, Object>(4);
    
    /**
     * Stores graphID under "name" in this helper's own map, even when graphID is null.
     */
    public MiniKaliEdit(Object graphID) {
      miniAttributes.put("name", graphID);
    }
    
    public String getKaliEditName() {
      return AbstractCompoundKaliEdit.this.getKaliEditName();
    }
    
    public Map<String, Object> getKaliEditAttributes() {
      return miniAttributes;
    }
    
    public Object getKaliEditValue() {
      return null;
    }
    
    public void setKaliEditID(Object id) {
      AbstractCompoundKaliEdit.this.setKaliEditID(id);
    }
    
    public Object getKaliEditID() {
      return AbstractCompoundKaliEdit.this.getKaliEditID();
    }
    
    public void addEditListener(KaliEditListener listener) {
      AbstractCompoundKaliEdit.this.addEditListener(listener);
    }
    
    public void removeEditListener(KaliEditListener listener) {
      AbstractCompoundKaliEdit.this.removeEditListener(listener);
    }
    
    public String getErrorStatusString() {
      return AbstractCompoundKaliEdit.this.getErrorStatusString();
    }
    
  } 
  
}

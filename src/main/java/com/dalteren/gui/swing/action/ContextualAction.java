package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenu;

/*
 * This class is designed to be used by menu items and key acclerators at the
 * Window menu level.  It has the responsibility to listen for keyboard focus
 * changes and then either hide or show the action properly given whether the
 * component that has the focus provides the proper action or not.  This is to
 * decouple docking of panels from being reachable by the application menu.
 *
 * It should be kept in mind that there can be more than one MenuItem bound to
 * the same action and when the key thing to check is that the actions must be
 * hidden or shown atomically instead of inconsistently.
 */
public class ContextualAction extends AbstractAction
  implements PropertyChangeListener
{
  /**
   * On every focus owner or focused window change, re-resolves the delegate of every instance.
   * There is no component when no window is focused, and no doc frame unless the focused window is
   * a CIMDocFrame.
   */
  private static class FocusOwnerTracker
    implements PropertyChangeListener
  {
    public void propertyChange (PropertyChangeEvent evt)
    {
      KeyboardFocusManager mgr =
        KeyboardFocusManager.getCurrentKeyboardFocusManager ();

      Component c;
      CIMDocFrame docFrame = null;
      Window window = mgr.getFocusedWindow ();
      if (window != null)
      {
        c = mgr.getPermanentFocusOwner ();
        if (window instanceof CIMDocFrame)
        {
          docFrame = (CIMDocFrame)window;
        }
      }
      else
      {
        c = null;
      }

      boolean firstOne = true;
      for (ContextualAction instance : instances.values ())
      {
        instance.setComponent (c, docFrame, firstOne);

        firstOne = false;
      }
    }
  }

  // The current instances of the contextual actions
  private static final Map<String, ContextualAction> instances
    = new HashMap<> (8);

  /**
   * Registered once when the class loads. Both properties are watched, so switching windows is
   * seen even when the permanent focus owner is unchanged.
   */
  static
  {
    PropertyChangeListener focusTracker =
      new FocusOwnerTracker ();
    KeyboardFocusManager mgr =
      KeyboardFocusManager.getCurrentKeyboardFocusManager ();
    mgr.addPropertyChangeListener ("permanentFocusOwner", focusTracker);
    mgr.addPropertyChangeListener ("focusedWindow", focusTracker);
  }

  // methods
  public static ContextualAction getInstance (String name)
  {
    ContextualAction action;

    // One shared instance per name, so every menu item and accelerator bound to that name is
    // enabled or disabled together.
    synchronized (instances)
    {
      action = instances.get (name);

      if (action == null)
      {
        action = new ContextualAction (name);

        instances.put (name, action);
      }
    }

    return (action);
  }

  // members
  private Reference<Component> lastComponent = null;
  private Map<String, Reference<Component>> lastNonMenuComponent
    = new HashMap<> ();

  private Action currentAction = null;

  private ContextualAction (String name)
  {
    super (name);
    // Stays disabled until a focused component supplies an action with the same name.
    setEnabled (false);
  }

  /**
   * True only when this action's own flag and the delegate's flag are both set; setEnabled(true)
   * therefore means "re-evaluate".
   */
  public boolean isEnabled ()
  {
    return (super.isEnabled () && currentAction != null && currentAction.isEnabled ());
  }

  public void setEnabled (boolean b)
  {
    super.setEnabled (b && currentAction != null && currentAction.isEnabled ());
  }

  public void actionPerformed (ActionEvent e)
  {
    Component focusedComponent =
      KeyboardFocusManager.getCurrentKeyboardFocusManager ().getPermanentFocusOwner ();

    if (currentAction != null && currentAction.isEnabled ())
    {
      if (focusedComponent != null)
      {
        // The source is replaced so that the delegate acts on the focused component rather than on
        // the menu item.
        e.setSource (focusedComponent);
      }

      currentAction.actionPerformed (e);
    }
    else
    {
      //gotta give some feedback somehow
      CDebug.provideErrorFeedback (focusedComponent);
    }
  }

  public void propertyChange (PropertyChangeEvent evt)
  {
    String property = evt.getPropertyName ();
    if ("enabled".equals (property))
    {
      setEnabled (true);
    }
  }

  public String dump ()
  {
    StringBuilder debugInfo = new StringBuilder (1024);
    Component lastComp;

    if (lastComponent != null)
    {
      lastComp = lastComponent.get ();
    }
    else
    {
      lastComp = null;
    }
    debugInfo.append (" component = ").append (lastComp).append ('\n');
    debugInfo.append (" action = ").append (currentAction);

    return (debugInfo.toString ());
  }

  private void setComponent (Component component, CIMDocFrame docFrame,
                             boolean showThisOne)
  {
    String mapId;
    if (docFrame != null)
    {
      mapId = docFrame.getID ().toString ();
    }
    else
    {
      // Focus outside a CIMDocFrame shares the single "useRecent" key.
      mapId = "useRecent";
    }

    Action action = this;
    boolean compIsOuterNonMenu = false;
    if (component != null && component instanceof JComponent)
    {
      // While a menu has focus, the last doc panel or device list remembered for this frame stands
      // in for it, so the menu reflects the content.
      if (component instanceof JMenu && lastNonMenuComponent.containsKey (mapId) &&
          lastNonMenuComponent.get (mapId).get () != null)
      {
        Component outerComp = lastNonMenuComponent.get (mapId).get ();
        if (outerComp != null)
        {
          component = outerComp;
          compIsOuterNonMenu = true;
        }
      }

      if (component instanceof JComponent && !(component instanceof JMenu))
      {
        JComponent comp = (JComponent) component;
        ActionMap actionMap = comp.getActionMap ();

        // iterate on up component's parents until no more can be found
        if (actionMap != null)
        {
          // Lookup goes past a map that yields this instance, so it never delegates to itself. A
          // map that is its own parent ends the walk.
          ActionMap parentMap = actionMap.getParent ();
          do
          {
            action = actionMap.get (getValue (Action.NAME));
            actionMap = parentMap;

            if (actionMap != null)
            {
              parentMap = actionMap.getParent ();
              if (parentMap == actionMap)
                parentMap = null;
            }
          }
          while (actionMap != null && action == this);
        }
      }
    }

    if (component != null)
    {
      // A substituted component is not recorded, so dump shows the real focus owner.
      if (!compIsOuterNonMenu)
      {
        lastComponent = new WeakReference<> (component);
      }

      // Only CIMDocPanel and MapDeviceList are remembered, weakly, one per map key. Cleared
      // entries are replaced when such a panel next gains focus.
      if ((component instanceof CIMDocPanel || component instanceof MapDeviceList) &&
          (!lastNonMenuComponent.containsKey (mapId) ||
           lastNonMenuComponent.get (mapId).get () != component))
      {
        lastNonMenuComponent.put (mapId, new WeakReference<> (component));
      }
    }

    // Without a component or a matching action, action is still this and becomes a null delegate,
    // which disables the action.
    setAction (action);
  }

  /**
   * Moves the listener from the old delegate to the new one, so only the current delegate drives
   * the enabled state. The new delegate is switched on when it becomes current.
   */
  private void setAction (Action action)
  {
    if (action == this)
    {
      action = null;
    }

    if (action != currentAction)
    {
      if (currentAction != null)
      {
        currentAction.removePropertyChangeListener (this);
      }

      currentAction = action;

      if (currentAction != null)
      {
        currentAction.setEnabled (true);
        currentAction.addPropertyChangeListener (this);
      }

      // Re-evaluates after the switch; a null delegate leaves this action disabled.
      setEnabled (true);
    }
  }
}

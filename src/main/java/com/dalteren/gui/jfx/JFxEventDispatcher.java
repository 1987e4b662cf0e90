package com.dalteren.gui.jfx;

import java.awt.MouseInfo;
import java.awt.Point;

import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.swing.SwingUtilities;

/*
 * This provides for the ability to modify the mouse pop up event so that it can be 
 * used to show jfx pop up menu's. It wraps the original event dispatcher 
 * of the node and handles the mouse events that should be handled and popped up
 * into jfx.  
 * <br/>
 * This will need to be modified to work with the exact occurrence.  
 * <br/>
 */
public class JFxEventDispatcher implements EventDispatcher {
  private final Node node;
  private final EventDispatcher originalDispatcher;
  private final JfxContextMenuHandler contextMenuHandler;

  /**
   * Constructor. Captures the container and its current {@link EventDispatcher}.
   * @param node the container
   * @param handler the handler called to show the context menu
   */
  public JFxEventDispatcher(Node node, JfxContextMenuHandler handler) {
    this.node = node;
    // The current dispatcher is captured before this one replaces it, so every event still goes
    // through it. Installing twice on one node chains the wrappers.
    this.originalDispatcher = this.node.getEventDispatcher();
    this.node.setEventDispatcher(this);

    contextMenuHandler = handler;
  }

  /**
   * Handle any event that should be captured (right click events within our tree item only for example).
   * Then pass forward to the native dispatcher
   * @see {@link javafx.event.EventDispatcher#dispatchEvent(Event, EventDispatchChain)}
   */
  @Override
  public Event dispatchEvent(Event event, EventDispatchChain tail) {
    if (event instanceof MouseEvent) {
      final MouseEvent mouseEvent = (MouseEvent) event;
      if (MouseButton.SECONDARY == mouseEvent.getButton() && contextMenuHandler != null) {
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_PRESSED) {
          // Mouse right has been clicked on the tree item, post the popup menu
          final Point oldPt = MouseInfo.getPointerInfo().getLocation();

          // must be called from swing to work...  
          // It does work on mouse events of 
          // MouseEvent.MOUSE_PRESSED.  It does not like any other type.  
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // The pointer location is taken in screen coordinates at press time, so the menu
              // opens where the press happened even if the mouse moves before Swing runs this.
              contextMenuHandler.onShowContextMenu(mouseEvent.getSource(), true, oldPt.x, oldPt.y);
            }
          });

          // Only the secondary-button press is consumed. Release and click events pass through
          // unchanged.
          mouseEvent.consume();
        }
      }
    }

    // Every event, including the consumed press, is still forwarded to the original dispatcher.
    return originalDispatcher.dispatchEvent(event, tail);
  }

  //*************************************************************************
  // This provides a call back interface to handle the dispatch events  
  //*************************************************************************
  public static interface JfxContextMenuHandler {
    public void onShowContextMenu(Object source, boolean bIsLastFocusItemTreeTable, int mouseX,
        int mouseY);
  }
}

package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.StyledDocument;

/**
 * Enhances JTextPane.  Implements support for standard cut/copy/paste popup
 * menu.
 */

public class CGenericTextPane
  extends JTextPane
{
  public CGenericTextPane()
  {
    super();
    // On Mac, Option+Delete and Option+Backspace delete the next and previous word, using the
    // actions shared from CGenericTextField.
    if ( CUtils.isMac )
    {
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                                              KeyEvent.ALT_MASK),
                                       "altDeleteAction" );
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                                                              KeyEvent.ALT_MASK),
                                       "altBackspaceAction" );
      getActionMap().put( "altDeleteAction", CGenericTextField.deleteNextWordAction );
      getActionMap().put( "altBackspaceAction", CGenericTextField.deletePreviousWordAction );
    }
  } // end constructor CGenericTextPane()


  public CGenericTextPane( StyledDocument doc )
  {
    // this() runs first so the key bindings are in place before the styled document is set.
    this();
    setStyledDocument( doc );
  } // end constructor CGenericTextPane()


  /**
   * Processes mouse events occurring on this component by
   * dispatching them to any registered MouseListener objects.
   * We add special handling of popup trigger events.
   * <p>
   * NOTE: This method will not be called unless mouse events
   *       are enabled for this component; this happens when
   *       one of the following occurs:
   * <ul>
   * <li>A MouseListener object is registered
   * via <code>addMouseListener</code>.
   * <li>Mouse events are enabled via <code>enableEvents</code>.
   * </ul>
   *
   * @param e The mouse event.
   * @see java.awt.Component#addMouseListener
   * @see java.awt.Component#enableEvents
   */
  protected void processMouseEvent( MouseEvent e )
  {
    super.processMouseEvent( e );
    // Focus is requested before the menu opens because the shared edit actions take their enabled
    // state from the focused text component.
    if ( e.isPopupTrigger() && isEnabled() )
    {
      if ( !hasFocus() )
      {
        requestFocus();
      }
      CGenericTextField.showPopupMenu( this, e.getX(), e.getY() );
    }
  } // end method processMouseEvent()
} // end class CGenericTextPane

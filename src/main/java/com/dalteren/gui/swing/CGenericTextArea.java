package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

/**
 * Enhances JTextArea.  Implements support for standard cut/copy/paste popup
 * menu.
 */

public class CGenericTextArea
  extends JTextArea
{
  /**
   * Constructs a new <code>CGenericTextArea</code> with the
   * specified <code>Document</code>, text, number of rows, and number
   * of columns.
   *
   * @see JTextArea
   */
  public CGenericTextArea( Document document, String text, int rows, int columns )
  {
    super( document, text, rows, columns );
    // On Mac, Option+Delete and Option+Backspace delete the next and previous word. They use the
    // actions shared with CGenericTextField. Reading those static fields initializes
    // CGenericTextField, so the actions are built before they go into this action map.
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
  } // end constructor


  /**
   * Constructs a new empty <code>CGenericTextArea</code>.
   *
   * @param doc the document to use
   * @see JTextArea
   */
  public CGenericTextArea( Document doc )
  {
    this( doc, null, 0, 0 );
  } // end constructor


  /**
   * Constructs a new <code>CGenericTextArea</code> with the
   * specified number of rows and columns. A default model is created
   * and the initial string is null.
   *
   * @see JTextArea
   */
  public CGenericTextArea( int rows, int columns )
  {
    this( null, null, rows, columns );
  } // end constructor


  /**
   * Constructs a new <code>CGenericTextArea</code> with the
   * specified text displayed.  A default model is created and the number
   * of rows and columns are zero.
   *
   * @see JTextArea
   */
  public CGenericTextArea( String text )
  {
    this( null, text, 0, 0 );
  } // end constructor


  /**
   * Constructs a new <code>CGenericTextArea</code> with the
   * specified text and number of rows and columns.
   *
   * @see JTextArea
   */
  public CGenericTextArea( String text, int rows, int columns )
  {
    this( null, text, rows, columns );
  } // end constructor


  /**
   * Constructs a new empty <code>CGenericTextArea</code>.  A default model
   * is created, the initial string is <code>null</code>,
   * and the number of rows and columns are set to 0.
   *
   * @see JTextArea
   */
  public CGenericTextArea()
  {
    this( null, null, 0, 0 );
  } // end constructor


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
    // Super dispatches first so listeners still see the event. The menu only appears for an
    // enabled area. Focus is requested before it opens because the shared edit actions take their
    // enabled state from the focused text component.
    if ( e.isPopupTrigger() && isEnabled() )
    {
      if ( !hasFocus() )
      {
        requestFocus();
      }
      CGenericTextField.showPopupMenu( this, e.getX(), e.getY() );
    }
  } // end method processMouseEvent()
} // end class CGenericTextArea

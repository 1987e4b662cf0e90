package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.text.Utilities;

/**
 * Enhanced JTextField.
 * <p>
 * Enhancements:<br>
 * -Contextual cut/copy/paste popup menu action handling<br>
 * -Standard Macintosh cursor key shortcuts for moving cursor to beginning/end<br>
 * -Standardized minimum/maximum/preferred sizes<br>
 * -Support for document/input verifier sharing for validating documents<br>
 *
 * @see ValidatingDocument
 */
public class CGenericTextField
  extends JTextField
{
  /**
   * Verifiers for text components only; any other component fails the cast. NON_EMPTY accepts
   * whitespace-only text and TRIMMED_NON_EMPTY does not: "  " passes the first and fails the
   * second.
   */
  public static final InputVerifier NON_EMPTY_VERIFIER =
    new NonEmptyInputVerifier();
  public static final InputVerifier TRIMMED_NON_EMPTY_VERIFIER =
    new TrimmedNonEmptyInputVerifier();

  /**
   * One action map shared by the popup menus of every text field, area and pane. It is filled
   * once, in the static block.
   */
  protected static final ActionMap TEXT_ACTIONS = new ActionMap();

  public static class NonEmptyInputVerifier
    extends InputVerifier
  {
    public boolean verify( JComponent input )
    {
      return (((JTextComponent)input).getText().length() > 0);
    } // end method verify()
  } // end inner class NonEmptyInputVerifier

  public static class TrimmedNonEmptyInputVerifier
    extends InputVerifier
  {
    public boolean verify( JComponent input )
    {
      return (((JTextComponent)input).getText().trim().length() > 0);
    } // end method verify()
  } // end inner class TrimmedNonEmptyInputVerifier


  /**
   * Copy action handler that is "contextual," in that it implements
   * selection state logic.
   * <p>
   * Essentially, the copy action gets disabled if there is only
   * a cursor "selection" or the component is a password field.
   *
   * @see DefaultEditorKit#copyAction
   * @see #TEXT_ACTIONS
   */
  public static class ContextualCopyAction
    extends DefaultEditorKit.CopyAction
  {
    public boolean isEnabled()
    {
      boolean enabled = super.isEnabled();
      if ( enabled )
      {
        JTextComponent component = getFocusedComponent();
        if ( component != null )
        {
          // An empty selection has start equal to end. Password fields never enable copy, so their
          // text cannot reach the clipboard through this action.
          enabled = (component.isEnabled()
                     && (component.getSelectionStart() != component.getSelectionEnd())
                     && !(component instanceof JPasswordField));
        } // end if ( component != null )
      } // end if ( enabled )

      return enabled;
    } // end method isEnabled()
  } // end class ContextualCopyAction


  /**
   * Cut action handler that is "contextual," in that it implements
   * selection state logic.
   * <p>
   * Essentially, the cut action gets disabled if there is only
   * a cursor "selection," the component is not editable or it is
   * a password field.
   *
   * @see DefaultEditorKit#cutAction
   * @see #TEXT_ACTIONS
   */
  public static class ContextualCutAction
    extends DefaultEditorKit.CutAction
  {
    public boolean isEnabled()
    {
      boolean enabled = super.isEnabled();
      if ( enabled )
      {
        JTextComponent component = getFocusedComponent();
        if ( component != null )
        {
          enabled = (component.isEnabled()
                     && component.isEditable()
                     && (component.getSelectionStart() != component.getSelectionEnd())
                     && !(component instanceof JPasswordField));
        } // end if ( component != null )
      } // end if ( enabled )

      return enabled;
    } // end method isEnabled()
  } // end class ContextualCutAction


  /**
   * Paste action handler that is "contextual," in that it disables
   * if there is nothing on the clipboard.
   *
   * @see DefaultEditorKit#pasteAction
   * @see #TEXT_ACTIONS
   */
  public static class ContextualPasteAction
    extends DefaultEditorKit.PasteAction
  {
    public boolean isEnabled()
    {
      boolean enabled = super.isEnabled();
      if ( enabled )
      {
        JTextComponent component = getFocusedComponent();
        if ( component != null )
        {
          enabled = (component.isEnabled()
                     && component.isEditable());
          if ( enabled )
          {
            // Enabled only when the clipboard holds some text flavor; selectBestTextFlavor returns
            // null when there is none.
            Transferable text = component.getToolkit().getSystemClipboard().getContents( null );
            enabled = ((text != null)
                       && (DataFlavor.selectBestTextFlavor( text.getTransferDataFlavors() ) != null));
          }
        } // end if ( component != null )
      } // end if ( enabled )

      return enabled;
    } // end method isEnabled()
  } // end class ContextualPasteAction


  /**
   * Clear text component action handler that "enables" appropriately.
   * <p>
   * The clear action gets disabled if there is no track
   * selection.
   *
   * @see DefaultEditorKit#cutAction
   * @see DefaultEditorKit#copyAction
   * @see #TEXT_ACTIONS
   */
  public static class ContextualClearAction
    extends TextAction
  {
    ContextualClearAction()
    {
      super( "clear" );
    } // end constructor


    public boolean isEnabled()
    {
      boolean enabled = super.isEnabled();
      if ( enabled )
      {
        JTextComponent component = getFocusedComponent();
        if ( component != null )
        {
          enabled = (component.isEnabled()
                     && component.isEditable()
                     && (component.getSelectionStart() != component.getSelectionEnd()));
        } // end if ( component != null )
      } // end if ( enabled )

      return enabled;
    } // end method isEnabled()


    /**
     * Deletes the selection without touching the clipboard. Nothing happens without a selection,
     * and a range that no longer fits the document gives error feedback instead of an exception.
     */
    public void actionPerformed( ActionEvent e )
    {
      JTextComponent component = getFocusedComponent();
      if ( component != null )
      {
        Document document = component.getDocument();
        if ( document != null )
        {
          int startPos = component.getSelectionStart();
          int endPos = component.getSelectionEnd();

          try
          {
            if ( startPos != endPos )
            {
              document.remove( startPos, endPos - startPos );
            }
          } // end try
          catch ( BadLocationException ble )
          {
            CDebug.provideErrorFeedback( component );
          } // end catch (BadLocationException ble)
        } // end if ( document != null )
      } // end if ( component != null )
    } // end method actionPerformed()
  } // end class ContextualClearAction


  /**
   * Select all action handler that "enables" appropriately.
   *
   * @see DefaultEditorKit#selectAllAction
   * @see #TEXT_ACTIONS
   */
  public static class ContextualSelectAllAction
    extends TextAction
  {
    ContextualSelectAllAction()
    {
      super( DefaultEditorKit.selectAllAction );
    } // end constructor


    public boolean isEnabled()
    {
      boolean enabled = super.isEnabled();
      if ( enabled )
      {
        JTextComponent component = getFocusedComponent();
        if ( component != null )
        {
          // Enabled unless the whole document is already selected. An empty document counts as
          // fully selected (start 0, end 0, length 0), so the action is disabled.
          enabled = (component.isEnabled()
                     && ((component.getSelectionStart() != 0)
                         || (component.getSelectionEnd() != component.getDocument().getLength())));
        } // end if ( component != null )
      } // end if ( enabled )

      return enabled;
    } // end method isEnabled()


    public void actionPerformed( ActionEvent e )
    {
      // Unlike isEnabled, this takes the component from the event and falls back to the focused
      // one.
      JTextComponent component = getTextComponent( e );
      if ( (component != null)
           && component.isEnabled() )
      {
        Document document = component.getDocument();
        // Setting and then moving the caret leaves the mark at 0 and the caret at the end, so all
        // text is selected with the caret after it.
        component.setCaretPosition( 0 );
        component.moveCaretPosition( document.getLength() );
      } // end if ( (component != null) && component.isEnabled() )
    } // end method actionPerformed()
  } // end class ContextualSelectAllAction


  /**
   * A <code>FocusListener</code> implementation that selects the
   * contents of a text component when it receives non-temporary
   * focus. This listener can be applied to any
   * <code>JTextComponent</code> instance, including
   * <code>JTextField</code> and <code>JTextArea</code> instances.
   */
  public static class SelectOnFocus
    implements FocusListener
  {
    public void focusGained( FocusEvent e )
    {
      // Temporary focus changes are skipped so an existing selection survives them. The event
      // source must be a JTextComponent.
      if ( !e.isTemporary() )
      {
        ((JTextComponent)e.getSource()).selectAll();
      }
    } // end method focusGained()


    public void focusLost( FocusEvent e )
    {
      // Do nothing
    } // end method focusLost()
  } // end inner class SelectOnFocus


  /**
   * Built only on Mac and null elsewhere, so only Mac code may bind them. Shared by the text
   * field, area and pane.
   */
  protected static Action deleteNextWordAction;
  protected static Action deletePreviousWordAction;


  static {
    // Filled at class load, before any instance or popup uses TEXT_ACTIONS.
    CGenericFrame.addAction( new ContextualCutAction(), TEXT_ACTIONS );
    CGenericFrame.addAction( new ContextualCopyAction(), TEXT_ACTIONS );
    CGenericFrame.addAction( new ContextualPasteAction(), TEXT_ACTIONS );
    CGenericFrame.addAction( new ContextualClearAction(), TEXT_ACTIONS );
    CGenericFrame.addAction( new ContextualSelectAllAction(), TEXT_ACTIONS );

    if ( CUtils.isMac )
    {
      deleteNextWordAction = new AbstractAction()
      {
        public void actionPerformed( ActionEvent e )
        {
          JTextComponent component = (JTextComponent)e.getSource();
          if ( component != null )
          {
            try
            {
              // moveCaretPosition keeps the mark, so the range from the mark to the word end is
              // selected and then deleted by replaceSelection(""). Example: in "foo bar" with the
              // caret at 4, the word end is 7 and "bar" is deleted. If getWordEnd throws, nothing
              // has changed yet.
              component.moveCaretPosition( Utilities.getWordEnd( component,
                                                                 component.getCaretPosition() ) );
              component.replaceSelection( "" );
            } // end try
            catch ( BadLocationException ble )
            {
              ble.printStackTrace();
            } // end catch (BadLocationException ble)
          } // end if ( component != null )
        } // end method actionPerformed()
      };

      deletePreviousWordAction = new AbstractAction()
      {
        public void actionPerformed( ActionEvent e )
        {
          JTextComponent component = (JTextComponent)e.getSource();
          if ( component != null )
          {
            int offset = component.getCaretPosition();
            try
            {
              offset = Utilities.getPreviousWord( component,
                                                  offset );
            } // end try
            catch ( BadLocationException ble )
            {
              // When the lookup throws, everything from the start of the text to the caret is
              // deleted instead. Example: caret at 5 gives offset 0 and deletes 0..5. At caret 0,
              // -1 means nothing is deleted.
              offset = (offset != 0) ? 0 : -1;
            } // end catch (BadLocationException ble)
            if ( offset >= 0 )
            {
              component.moveCaretPosition( offset );
              component.replaceSelection( "" );
            } // end if ( offset >= 0 )
          } // end if ( component != null )
        } // end method actionPerformed()
      };
    } // end if ( CUtils.isMac )
    else
    {
      deletePreviousWordAction = null;
      deleteNextWordAction = null;
    } // end else CUtils.isMac
  } // end static


  /**
   * Constructs a new <code>CGenericTextField</code> that uses the given
   * text storage model and the given number of columns.  This is
   * the constructor through which the other constructors feed.  If the
   * document is <code>null</code>, a default model is created.
   *
   * @param doc the text storage to use
   * @param text the text to be displayed, or <code>null</code>
   * @param columns the number of columns to use to calculate
   *   the preferred width >= 0; if columns is set to zero, the
   *   preferred width will be whatever naturally results from
   *   the component implementation
   * @see JTextField
   */
  public CGenericTextField( Document doc, String text, int columns )
  {
    super( doc, text, columns );
    // Enables focus events so processFocusEvent runs even when no FocusListener is registered.
    enableEvents( AWTEvent.FOCUS_EVENT_MASK );
    if ( CUtils.isMac )
    {
      // On Mac, Up and Down jump to the start or end of the line, and with Shift they extend the
      // selection. The strings are DefaultEditorKit action names.
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ),
                                       "caret-begin" );
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, KeyEvent.SHIFT_MASK ),
                                       "selection-begin" );
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ),
                                       "caret-end" );
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK ),
                                       "selection-end" );
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE,
                                                               KeyEvent.ALT_MASK ),
                                       "altDeleteAction" );
      getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE,
                                                               KeyEvent.ALT_MASK ),
                                       "altBackspaceAction" );
      // Same word-delete bindings as CGenericTextArea and CGenericTextPane.
      getActionMap().put( "altDeleteAction", deleteNextWordAction );
      getActionMap().put( "altBackspaceAction", deletePreviousWordAction );
    } // end if ( CUtils.isMac )
  } // end constructor


  /**
   * Constructs a new <code>CGenericTextField</code> initialized with the
   * specified text and columns.  A default model is created.
   *
   * @param text the text to be displayed, or <code>null</code>
   * @param columns the number of columns to use to calculate
   *   the preferred width; if columns is set to zero, the
   *   preferred width will be whatever naturally results from
   *   the component implementation
   * @see JTextField
   */
  public CGenericTextField( String text, int columns )
  {
    this( null, text, columns );
  } // end constructor


  /**
   * Constructs a new empty <code>CGenericTextField</code> with the specified
   * number of columns.
   * A default model is created and the initial string is set to
   * <code>null</code>.
   *
   * @param columns the number of columns to use to calculate
   *   the preferred width; if columns is set to zero, the
   *   preferred width will be whatever naturally results from
   *   the component implementation
   * @see JTextField
   */
  public CGenericTextField( int columns )
  {
    this( null, null, columns );
  } // end constructor


  /**
   * Constructs a new <code>CGenericTextField</code> initialized with the
   * specified text. A default model is created and the number
   * of columns is 0.
   *
   * @param text the text to be displayed, or <code>null</code>
   * @see JTextField
   */
  public CGenericTextField( String text )
  {
    this( text, 0 );
  } // end constructor


  /**
   * Constructs a new empty <code>CGenericTextField</code>.  A default model
   * is created, the initial string is set to <code>null</code>,
   * and the number of columns is set to 0.
   *
   * @see JTextField
   */
  public CGenericTextField()
  {
    this( 0 );
  } // end constructor


  /**
   * Overridden JTextField implementation that shares the document
   * input verifier when the new document implements the
   * <code>ValidatingDocument</code> interface.
   *
   * @see javax.swing.JTextField#setDocument(Document)
   * @see ValidatingDocument
   */
  public void setDocument( Document doc )
  {
      Document oldDoc = getDocument();
      // Setting the same document again does nothing, so a verifier changed by hand is not reset.
      // This also runs from the JTextField constructor while getDocument() is still null, so a
      // ValidatingDocument passed to a constructor installs its verifier.
      if ( (oldDoc == null) || !oldDoc.equals( doc ))
      {
        // Use the document InputVerifier so that this field
        // verifies before the user moves focus somewhere else.
        if ( doc instanceof ValidatingDocument )
        {
          setInputVerifier( ((ValidatingDocument)doc).getInputVerifier() );
        }
        // If the new document is not a ValidatingDocument, and
        // the previous one was and its InputVerifier is still
        // the one in use, then the InputVerifier was the result
        // of the hook above, and is therefore removed.
        else if ( (oldDoc instanceof ValidatingDocument)
                  && ((ValidatingDocument)oldDoc).getInputVerifier() == getInputVerifier() )
        {
          setInputVerifier( null );
        }
        super.setDocument( doc );
      } // end if ( !oldDoc.equals( doc ))
  } // end method setDocument()


  /**
   * Overridden implementation that limits the maximum height to the
   * natural height.  On Macintosh the maximum height is never less
   * than 22.
   */
  public Dimension getMaximumSize()
  {
    Dimension me = super.getMaximumSize();
    Insets insets = getInsets();
    FontMetrics fm = getFontMetrics( getFont() );
    // Caps the height at one text line plus insets so stretching layouts do not make the field
    // taller. Example: a 16-pixel line with 3-pixel top and bottom insets gives 22.
    me.height = Math.min( me.height,
                          fm.getHeight() + insets.top + insets.bottom );
    if ( CUtils.isMac )
    {
      // The floor is applied after the cap, so on Mac the maximum is never below 22. Example: 16 +
      // 2 + 2 = 20 is raised to 22.
      me.height = Math.max( me.height, 22 );
    }

    return me;
  } // end method getMaximumSize()


  /**
   * Overridden implementation that forces a minimum height of 22
   * on Macintosh.
   *
   * @see #getMaximumSize()
   */
  public Dimension getPreferredSize()
  {
    Dimension me = super.getPreferredSize();
    if ( CUtils.isMac )
    {
      // Same 22-pixel floor as getMaximumSize.
      me.height = Math.max( me.height, 22 );
    }

    return me;
  } // end method getPreferredSize()


  /**
   * Processes focus events occurring on this component by
   * dispatching them to any registered FocusListeners.
   * This override selects the entire contents of the field
   * when it gains non-temporary focus.
   *
   * @param e The FocusEvent.
   */
  protected void processFocusEvent( FocusEvent e )
  {
    super.processFocusEvent( e );
    // Same rule as SelectOnFocus. Super runs first so listeners see the event before the selection
    // changes.
    if ( (e.getID() == FocusEvent.FOCUS_GAINED)
         && !e.isTemporary() )
    {
      selectAll();
    }
  } // end method processFocusEvent()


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
      showPopupMenu( this, e.getX(), e.getY() );
    }
  } // end method processMouseEvent()


  /**
   * Displays default editor pop-up menu.
   */
  static void showPopupMenu( Component component, int x, int y )
  {
    // Default edit menu built from TEXT_ACTIONS, with base name "menu" and resources
    // "generic_edit".
    showPopupMenu( TEXT_ACTIONS, "menu", "generic_edit", component, x, y );
  } // end method showPopupMenu()


  /**
   * Displays specified pop-up menu.
   */
  static void showPopupMenu( ActionMap actions, String baseName, String resources,
                             Component component, int x, int y )
  {
    // The base name is resolved under com/dalteren/resource/. A new menu is built on every call,
    // and an empty menu is never shown.
    JPopupMenu menu = new CGenericMenuBar( actions, "com/dalteren/resource/" + baseName,
                                           resources ).getJPopupMenu();
    if ( menu.getComponentCount() > 0 )
    {
      menu.show( component, x, y );
    }
  } // end method showPopupMenu()
} // end class CGenericTextField

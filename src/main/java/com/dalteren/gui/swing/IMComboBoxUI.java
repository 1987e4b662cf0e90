/*
 * Colors a Swing combo box from the global style settings. Each instance holds its combo box
 * through a weak reference, and the one-argument constructor also adds the instance to a static
 * weak list, which static_updateMainBkColor walks to push a new shared color to every live
 * instance. BasicComboBoxUI.installUI calls the overridden createRenderer, createEditor and
 * createArrowButton. The override of installUI then sets the backgrounds, a line border derived
 * from the main color and the foreground, and attaches a FieldStateChangeListener that re-colors
 * the box when it is enabled or disabled. updateMainBkColor repeats most of that coloring for a
 * new main color.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.text.JTextComponent;

/**
 * Combo box UI that takes its colors from the global style settings so it fits in
 * with the rest of the components.
 */

public class IMComboBoxUI extends BasicComboBoxUI 
    {
     /**
      * Read in createRenderer, so a change only affects combo boxes whose renderer is created
      * afterwards.
      */
     static boolean bUseColorStripesList = false;

     /**
      * Null means getMainBkColor falls back to the shared lastMainBkColor.
      */
     private Color privateBkColor = null;
     /**
      * Kept from createEditor so updateMainBkColor can re-color the editor component later.
      */
     private ComboBoxEditor comboEditor = null;
     /**
      * Set only when createRenderer builds the striped renderer; it stays null with the default
      * renderer.
      */
     private IMComboListRenderer listCellRenderer = null;
     /**
      * Weak, so this UI does not keep the combo box alive; updateMainBkColor uses it when the
      * comboBox field has not been set yet.
      */
     private WeakReference<JComboBox> localRef = null;
     /**
      * Created in installUI; it stays null until then, so updateMainBkColor checks it before use.
      */
     FieldStateChangeListener stateListener = null;

     /**
      * Weak references let discarded UIs be collected. The list exists only when USE_UICOLORING is
      * on; a null list makes static_updateMainBkColor return at once.
      */
     private final static ArrayList<WeakReference<IMComboBoxUI>> allComboBoxeUIs =  
        GuiUtils.USE_UICOLORING ? new ArrayList <WeakReference<IMComboBoxUI>> (10) : null;

     /**
      * Shared by all instances without a private color; getMainBkColor refreshes it when the
      * global style file has changed.
      */
     private static Color lastMainBkColor = GuiUtils.getNormalBackground();  

     /**
      * The cast throws ClassCastException if c is not a JComboBox.
      */
     IMComboBoxUI( JComponent c)
	{ 
	 super();
	 privateBkColor = null; 
	 localRef = new WeakReference<JComboBox> ( (JComboBox) c);

	 if (allComboBoxeUIs != null)
	    allComboBoxeUIs.add (new WeakReference <IMComboBoxUI> ( this ) );

	}

     /**
      * This constructor fixes a private main color and does not add the instance to
      * allComboBoxeUIs, so static_updateMainBkColor never reaches it.
      */
     IMComboBoxUI(JComponent c, Color _mainColor) 
	{
	 super();
	 localRef = new WeakReference<JComboBox> ( (JComboBox) c);
	 privateBkColor = _mainColor;
	}

     /** 
         * Using this method to control whether list box renderer will use Color Stripei 
         * or will use default LAF renderer
         * 
         * @param bUseStripe
     */

     public static void setUseColorStripeOnList(boolean bUseStripe)
      { bUseColorStripesList = bUseStripe;}

     /**
      * The one-argument form is what Swing's UI manager calls, so combo boxes created through the
      * look and feel register in the shared list.
      */
     public static ComponentUI createUI(JComponent c) 
      { return new IMComboBoxUI (c); }

     public static IMComboBoxUI createUI(JComponent c, Color _mainColor) 
      { return new IMComboBoxUI (c, _mainColor); }

     /**
      * A private color wins. Otherwise the shared static color is returned, first refreshed from
      * the button and scroll bar base color if the style file changed, which updates it for every
      * instance.
      */
     protected Color getMainBkColor()
	{
	 Color bkColor = privateBkColor;
	 if (bkColor == null && GuiUtils.isGlobalStyleFileChanged())
	  { lastMainBkColor = GuiUtils.getButtonNScrollBarBaseColor( ); }

	 if (bkColor == null)  bkColor = lastMainBkColor;

	 return bkColor;
	}

     public void updateMainBkColor( Color _mainBkColor)
	 {
	  // Before installUI the comboBox field is still null, so it is taken from the weak reference
	  // instead.
	  if (comboBox == null && localRef != null)
	     comboBox = localRef.get();

	  if (comboBox != null)
	   if (privateBkColor == null || !privateBkColor.equals(_mainBkColor))
	    {
	     privateBkColor = _mainBkColor;
	     Component editComp = comboEditor != null ? comboEditor.getEditorComponent() : null; 

	     // Mixes the non-editable and editable backgrounds with weights 1 and 3; installUI uses
	     // the same weights.
	     Color combNonEditColor = CSStyleFile.getWeighedColor( GuiUtils.getNonEditableBackground(), 1,
		GuiUtils.getEditableBackground(), 3);

	     // Editable boxes take the plain editable background, and non-editable ones take the mixed
	     // color.
	     if (comboBox != null && comboBox.isEditable() )
	      comboBox.setBackground( GuiUtils.getEditableBackground( ) );
	     else
	      if (comboBox != null)
	       comboBox.setBackground( combNonEditColor );

	     if (listCellRenderer != null)
		listCellRenderer.setMainBkColor(combNonEditColor);

		// A 1 to 4 weighting is used for the editor component and the popup list, matching
		// createEditor and installUI.
		Color editCompColor = CSStyleFile.getWeighedColor( GuiUtils.getNonEditableBackground(), 1,
		   GuiUtils.getEditableBackground(), 4);

		 if (editComp != null)
		     editComp.setBackground(editCompColor); 
	
		 if (listBox != null)
		    listBox.setBackground(editCompColor);

		  // arrowButton is normally the IMArrowButton from createArrowButton; the type check keeps
		  // other buttons untouched.
		  if (arrowButton != null && arrowButton instanceof IMArrowButton)
		   {
		    IMArrowButton imButton = (IMArrowButton) arrowButton;        
		    imButton.updateMainBkColor(privateBkColor);
		   }

		 // The border must contrast with the main color: a color that is too dark gets a
		 // brightened contrast color, and any other color is darkened. installUI uses the same
		 // rule, so both places must change together.
		 Color bkColor = privateBkColor;
		 if (CSStyleFile.isColorTooDark( privateBkColor  ) )
		 { 
		  bkColor = CSStyleFile.getContrastColor( privateBkColor );
		  bkColor = bkColor.brighter();
		 }
		 else
		  bkColor = privateBkColor.darker();

		 Border localBorder = BorderFactory.createLineBorder( bkColor );

		 comboBox.setBorder( localBorder );
		 // Re-applies the enabled or disabled colors. Because this runs after the background was
		 // set above, the box ends with the editable or disabled background.
		 if (stateListener != null)
		    stateListener.updateBKColor (_mainBkColor);
	    } //  if (privateBkColor == null || !privateBkColor
	}


    /**
     * Update all known IMComboBoxUI instances.  If Updating then we will be using same old color
     * we will back off and let them sort-er selves out
     * 
     * @param oldBkColor the Old Shared Color, if new, then they are all updated.
     * @param newBkColor the New Shared Color
     * @param touchedList only unique components are added, or none
     */
    public static synchronized void static_updateMainBkColor
       ( Color oldBkColor, Color newBkColor, List <Component> touchedList) 
	{
	 // oldBkColor is dereferenced here, so it must not be null. Equal colors mean there is nothing
	 // to update.
	 if (allComboBoxeUIs == null || oldBkColor.equals(newBkColor) )
	    return;

	 // References whose UI has been collected are skipped but stay in the list.
	 for ( WeakReference<IMComboBoxUI> refButton : allComboBoxeUIs)
	   {
	    IMComboBoxUI comboxUI = refButton.get();
	    if (comboxUI != null)
	     {
	      comboxUI.updateMainBkColor (newBkColor);
	      // The contains check adds each combo box at most once, so the caller can tell which
	      // components were changed.
	      if (touchedList != null)
		if (!touchedList.contains(comboxUI.comboBox) )
		   touchedList.add(comboxUI.comboBox);
	     }
	   }
	}

    @Override
    protected ListCellRenderer createRenderer()
     {
	  // With stripes on, the renderer is remembered so its main color can be set in installUI and
	  // updateMainBkColor.
	  if (bUseColorStripesList)
	   {
	    listCellRenderer = new IMComboListRenderer ();
	    return listCellRenderer;
	   }

	  return super.createRenderer();

     }

    @Override
    protected ComboBoxEditor createEditor() 
        { 
	 // The basic editor is kept in comboEditor, and only the background of its component changes.
	 comboEditor = super.createEditor( );

	 final Component editComp = comboEditor.getEditorComponent(); 
	 if (editComp != null)
	  {
	   Color bkColor = getMainBkColor();

	   Color editCompColor = CSStyleFile.getWeighedColor(
		GuiUtils.getNonEditableBackground(), 1,
		GuiUtils.getEditableBackground(), 4);

	    editComp.setBackground(editCompColor); 
	  } //  if(editComp != 

	 return comboEditor; 

	} //  protected ComboBoxEditor createEditor(

    @Override
    protected JButton createArrowButton() 
        { 
	 final Color bkColor = getMainBkColor();

	 // The arrow button gets the resolved main color, and updateMainBkColor later re-colors it
	 // through the same reference.
	 this.arrowButton = new IMArrowButton( this.comboBox, bkColor);

        return this.arrowButton; 

        }

    @Override
    public void installUI(JComponent c)
     {
      // super.installUI sets comboBox, listBox and arrowButton and calls the create methods above,
      // so they must run before the coloring below.
      super.installUI(c);

	if (comboBox != null)
	    {
	     final Color bkColor = getMainBkColor();

	     Color combNonEditColor = CSStyleFile.getWeighedColor( GuiUtils.getNonEditableBackground(), 1,
		GuiUtils.getEditableBackground(), 3);

	     if (comboBox.isEditable() )
	      comboBox.setBackground( GuiUtils.getEditableBackground( ) );
	     else
	      comboBox.setBackground( combNonEditColor );

		if (listCellRenderer != null)
		   listCellRenderer.setMainBkColor(combNonEditColor);

		  if (listBox != null)
		   {
		    Color editCompColor = CSStyleFile.getWeighedColor( GuiUtils.getNonEditableBackground(), 1,
		       GuiUtils.getEditableBackground(), 4);

		    listBox.setBackground(editCompColor);
		   }


		 Border localBorder;
		 if (CSStyleFile.isColorTooDark( bkColor ) )
		 { 
		  Color localColor =  CSStyleFile.getContrastColor( bkColor );
		  localColor = localColor.brighter();
		  localBorder = BorderFactory.createLineBorder( localColor );
		 }
		 else
		   {
        	    final Color temp = bkColor.darker();
        	    localBorder = BorderFactory.createLineBorder( temp );

		   }

		 comboBox.setBorder( localBorder );

		 // The foreground follows the enabled state at install time; later changes are handled by
		 // the listener.
		 if (comboBox.isEnabled() )
		    comboBox.setForeground( GuiUtils.getTextForeground(comboBox) );
		  else
		   {
		    comboBox.setForeground( GuiUtils.getDisabledForeground() );	
		   }

		 // The listener's constructor re-colors at once, replacing the backgrounds set above with
		 // the editable or disabled background. A new listener is added on each install.
		 stateListener = new FieldStateChangeListener(comboBox);
		 comboBox.addPropertyChangeListener( stateListener ); 

	    } //  if (comboBox != null)
     } //  public void installUI( 


    /**
     * Keeps the combo box colors in step with its enabled state.
     */
    static class FieldStateChangeListener implements PropertyChangeListener
        {
         /**
          * The combo box this listener colors, set once in the constructor.
          */
         final JComboBox combBox;

         /**
          * Non-editable boxes first get the non-editable background, but the enabled branch then
          * overwrites it. An enabled box therefore ends with the editable background and a
          * disabled one with the disabled background.
          */
         FieldStateChangeListener( JComboBox _field)
            {
                             
             combBox = _field;
             combBox.setForeground( GuiUtils.getTextForeground(combBox) );
             final Color nonEditableColor = GuiUtils.getNonEditableBackground( );
             final Color editableBkGround = GuiUtils.getEditableBackground( );
             final Color diabledColor = GuiUtils.getDisabledBackground( );

             if (!combBox.isEditable() )
                 combBox.setBackground( nonEditableColor);

             if (combBox.isEnabled() )
               {
                 combBox.setBackground( editableBkGround);
                 combBox.setForeground( GuiUtils.getTextForeground(combBox) );
               }
             else
               {
                 combBox.setBackground( diabledColor);
                 combBox.setForeground( GuiUtils.getDisabledForeground() );
               }

             if (combBox.getEditor() != null)
              {
               Component editComp = combBox.getEditor().getEditorComponent();
               if (editComp != null && editComp instanceof JTextComponent)
                {
                 JTextComponent component =  (JTextComponent) editComp;
                }  //  if (editComp != null && editComp 
              } // if (combBox.getEditor(
            } // FieldStateChangeListener               

         /**
          * Repeats the constructor's coloring; the colors come from GuiUtils, not from the bkColor
          * argument.
          */
         void updateBKColor ( Color bkColor)
            {
             combBox.setForeground( GuiUtils.getTextForeground(combBox) );
             final Color nonEditableColor = GuiUtils.getNonEditableBackground( );
             final Color editableBkGround = GuiUtils.getEditableBackground( );
             final Color diabledColor = GuiUtils.getDisabledBackground( );

             if (!combBox.isEditable() )
                 combBox.setBackground( nonEditableColor);

             if (combBox.isEnabled() )
               {
                 combBox.setBackground( editableBkGround);
                 combBox.setForeground( GuiUtils.getTextForeground(combBox) );
               }
             else
               {
                 combBox.setBackground( diabledColor);
                 combBox.setForeground( GuiUtils.getDisabledForeground() );
               }

            }

         /**
          * Reacts to "enabled" and "foreground" property changes; all other properties are
          * ignored.
          */
         @Override
         public void propertyChange(final PropertyChangeEvent evt)
            {
             final String propertyName = evt.getPropertyName();
             System.out.println(evt.getPropertyName() + " " + evt.getNewValue() );
             if (propertyName != null && propertyName.equalsIgnoreCase("enabled")  ) 
              {
               Color foregroundColor = null;
               // Acts only on real false-to-true or true-to-false changes. The old and new values
               // must be non-null here.
               if (evt.getOldValue().equals(Boolean.FALSE) && evt.getNewValue().equals(Boolean.TRUE))
                {
                 combBox.setBackground( GuiUtils.getEditableBackground() );
                 foregroundColor = GuiUtils.getTextForeground(combBox);
                }
               else
                if (evt.getOldValue().equals(Boolean.TRUE) && evt.getNewValue().equals(Boolean.FALSE))
                  {
                   combBox.setBackground( GuiUtils.getDisabledBackground() );
                   foregroundColor = GuiUtils.getDisabledForeground();
                  }
               if (foregroundColor != null)
                 {
                   combBox.setForeground( foregroundColor );

                   // The editor component is a separate component, so its foreground is set as
                   // well to follow the state.
                   if (combBox.getEditor() != null)
                     {
                      Component editComp = combBox.getEditor().getEditorComponent();
                      if (editComp != null)
                           editComp.setForeground( foregroundColor );
                     } // if (combBox.getEditor(
                 } // if (foregroundColor
              } //  if (propertyName != null && propertyName 
		else
              if (propertyName != null && propertyName.equalsIgnoreCase("foreground")  )
                {
                 // A black foreground is replaced by the disabled foreground. The follow-up event
                 // carries the new color, so this branch does not repeat unless that color is
                 // black.
                 if (Color.black.equals(evt.getNewValue()) )
                    combBox.setForeground( GuiUtils.getDisabledForeground() );
                }
            } //  propertyChange
        } // FieldStateChangeListener 

    } // class IMComboBoxUI

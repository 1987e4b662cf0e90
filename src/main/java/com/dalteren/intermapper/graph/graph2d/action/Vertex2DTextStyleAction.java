/*
 * Manages the Plain, Bold and Italic checkbox items for label styles and applies the chosen style
 * to the selected vertices. Each menu item reports clicks through itemStateChanged. That method
 * toggles bits in currentStyle, syncs every checkbox, converts the bits into a style command, and
 * passes it to doAction, which records old styles in an undoable edit and posts it.
 * selectionChanged, and editFired after an edit, rebuild currentStyle from the fonts of the
 * selection. Menu items are held through weak references, and cleared ones are pruned while the
 * checkboxes are being synced.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextStyleEdit;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Vertex2DTextStyleAction alters the style of text vertex labels.
 */
public
class Vertex2DTextStyleAction extends SelectedEditAction implements GenericMenuPopulator, ItemListener, KaliEditListener {
    
    private static final String PLAIN = GUIResources.getText("label", "Plain text");
    private static final String BOLD = GUIResources.getText("label", "Bold");
    private static final String ITALIC = GUIResources.getText("label", "Italic");
    
    private static final String UNDERLINE_CMD = "underline";
    
    /**
     * Bold is index 0 and italic is index 1; select(int) and styledMenus depend on this order, and
     * COMMANDS must match it.
     */
    private static final String[] STYLES  = {BOLD, ITALIC};
    private static final String[] COMMANDS = {"bold", "italic"};
    
    //The checkbox menu items that use this as their ItemListener.
    private final List<Reference<GenericCheckboxMenuItem>>[] styledMenus;
    /**
     * Every Plain item created by initMenu, for all menus that share this action.
     */
    private final List<Reference<GenericCheckboxMenuItem>> plainMenus;
    
    /**
     * Font style bits (Font.PLAIN, BOLD, ITALIC) shared by all selected vertices, or -1 when the
     * styles differ or are unknown.
     */
    private int currentStyle;
    
    public
    Vertex2DTextStyleAction(CIMDocPanel owner) {
        super("text-style-action", owner);
        
        currentStyle = -1;
        
        // One list of menu references per entry in STYLES, indexed the same way.
        styledMenus = (List<Reference<GenericCheckboxMenuItem>>[])(new List[STYLES.length]);
        for (int i = 0; i < styledMenus.length; i++) {
            styledMenus[i] = new LinkedList<Reference<GenericCheckboxMenuItem>>();
        }
        plainMenus = new LinkedList<Reference<GenericCheckboxMenuItem>>();
    }
    
    public
    void actionPerformed(ActionEvent evt){
        //Doesn't do anything; changes arrive through itemStateChanged.
    }
    
    /**
     * Callback to handle an altered style code.
     */
    public
    void doAction(String style) {
        
        Vertex2DTextStyleEdit edit = new Vertex2DTextStyleEdit(map, style);
        
        Graph2D mGraph2D = map;
        
        Iterator<Vertex2D> itr = map.getSelectedVertices();

        // Underline is applied by wrapping each label's text between the markup strings shown, not
        // by changing the font; the previous font style is recorded only when it differs from the
        // command.
        if (UNDERLINE_CMD.equalsIgnoreCase(style)) {
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                if (vertex != null) {

                    String vStyle = Vertex2DTextStyleEdit.getStyle(vertex.getFont());

                    if (!style.equals(vStyle)) {
                        edit.add(vertex, vStyle);
                    }
                    
                    String label = vertex.getText();
                    vertex.setText("\\u\\" + label + "\\p\\");

                }
            }
        } else {
            // Other styles are set on the font. Only vertices whose current style string differs
            // are recorded and changed.
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                
                String vStyle = Vertex2DTextStyleEdit.getStyle(vertex.getFont());
                
                if (!style.equals(vStyle)) {
                    edit.add(vertex, vStyle);
                    vertex.setFont(null, style, null);
                }
            }
        }
            
        // The edit is posted with this action as listener, so editFired refreshes the checkboxes
        // after it completes.
        edit.end();
        edit.addEditListener(this);
        mGraph2D.postEdit(edit);
    }
    
    /**
     * Behavior for menu.
     */
     public
     void itemStateChanged(ItemEvent evt) {
         String style = ((GenericMenuItem)(evt.getSource())).getActionCommand();
         
         // Plain resets all bits. Any other item first treats an unknown (-1) style as plain, then
         // flips its own bit.
         if ("plain".equals(style)) {
             currentStyle = Font.PLAIN;
         } else {
             if (currentStyle < 0) currentStyle = Font.PLAIN;
             
             if ("bold" == style) {
                 currentStyle ^= Font.BOLD;
             } else if ("italic" == style) {
                 currentStyle ^= Font.ITALIC;
             }
         }
         
         // Syncs every registered checkbox with the new bits before the vertices change.
         select(currentStyle);
         
         style = "";
         // Converts the bits back into a command. For example, BOLD|ITALIC (3) gives "bolditalic",
         // ITALIC alone gives "italic", and clearing the last bit (0) gives "plain".
         if (currentStyle == Font.PLAIN) {
             style = "plain";
         } else {
             if ((currentStyle & Font.BOLD) != 0) {
                 style = "bold";
             }
             if ((currentStyle & Font.ITALIC) != 0) {
                 style = style + "italic";
             }
         }
         
         doAction(style);
     }
  
    /**
     * Checks for changed selection feature values.
     */
    protected
    void selectionChanged() {
        
        super.selectionChanged();
        
        int style = -1;
        
        if (map != null && map.isEnabled() && map.isEditing() && map.getSelectedVertexCount() > 0) {
            Iterator<Vertex2D> itr = map.getSelectedVertices();
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                
                if (vertex == null) continue;
                
                Font font = vertex.getFont();
                
                if (font == null) continue;
                
                // The first vertex with a font sets the style; the first one that differs resets
                // it to -1 and stops the scan.
                if (style < 0) {
                    style = font.getStyle();
                } else if (style != font.getStyle()) {
                    style = -1;
                    break;
                }
            }
        }
        currentStyle = style;

        if (plainMenus != null && styledMenus != null) {
            select(currentStyle);
        }
    }
    
    private
    void select(int style) {
        boolean plain = Font.PLAIN == style;
        
        // Plain or unknown: the Plain item is checked only for plain, and Bold and Italic are
        // always unchecked.
        if (plain || style < 0) {
            select(plainMenus.iterator(), plain);
            for (int i=0; i<styledMenus.length; i++) {
                select(styledMenus[i].iterator(), false);
            }
        } else {
            select(plainMenus.iterator(), false);
            // Otherwise Plain is unchecked and Bold and Italic follow their own bits; for example,
            // 3 checks both.
            select(styledMenus[0].iterator(), (style & Font.BOLD) != 0);
            select(styledMenus[1].iterator(), (style & Font.ITALIC) != 0);
        }
    }
    /** Selects only the items in the menu in the provided Iterator. */
    private
    void select(Iterator<Reference<GenericCheckboxMenuItem>> menuIterator, boolean s) {
        // Running off the event thread is only logged; the update still goes ahead.
        if (!EventQueue.isDispatchThread()) {
            CDebug.error("Vertex2DTextStyleAction",
                "Vertex2DTextStyleAction.select was invoked outside of EDT.",
                new Exception("Stack Trace"));
        }
        while (menuIterator.hasNext()) {
            Reference<GenericCheckboxMenuItem> ref = menuIterator.next();
            GenericCheckboxMenuItem item = ref.get();
            
            if (item != null) {
                // Detach the ItemListener so the programmatic change does not trigger an edit.
                item.removeItemListener(this);
                item.setSelected(s);
                item.addItemListener(this);
            } else {
                // A menu item that has been garbage-collected is removed from its list here, which
                // is the only place the lists shrink.
                menuIterator.remove();
            }
        }
    }
    
     /**
      * Populates the specified menu with the font styles available for use to change the style of a selected text vertex.
      * This object is set as the menu's Action.
      */
     public
     void initMenu(GenericMenu menu, GenericMenuFactory factory) {
         if (!EventQueue.isDispatchThread()) {
             CDebug.error("Vertex2DTextStyleAction",
                 "Vertex2DTextStyleAction.initMenu was invoked outside of EDT.",
                 new Exception("Stack Trace"));
         }
         
         //Add Plain text menu item and a separator.
         GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
         item.setLabel(PLAIN);
         // The initial check marks come from currentStyle, so a menu built later still shows the
         // current selection's style.
         item.setSelected(currentStyle == Font.PLAIN);
         item.setActionCommand("plain");
         if (!CUtils.isMac) {
             // The first letter of the label is used as the mnemonic, except on Mac.
             item.setMnemonic(PLAIN.charAt(0));
         }
         item.addItemListener(this);
         item.setEnabled(true);
         
         menu.add(item);
         // Stored weakly so the lists do not keep discarded menus alive.
         plainMenus.add(new WeakReference<GenericCheckboxMenuItem>(item));
         
         menu.addSeparator();
         
         //Add styles menu items
         boolean select;
         for (int i=0; i < STYLES.length; i++) {
             item = factory.createCheckboxMenuItem();
             item.setLabel(STYLES[i]);
             String cmd = COMMANDS[i];
             if ("bold".equals(cmd)) {
                 select = (currentStyle & Font.BOLD) != 0;
             } else if ("italic".equals(cmd)) {
                 select = (currentStyle & Font.ITALIC) != 0;
             } else {
                 select = false;
             }
             item.setSelected(select);
             item.setActionCommand(cmd);
             if (!CUtils.isMac) {
                 item.setMnemonic(item.getLabel().charAt(0));
             }
             item.addItemListener(this);
             item.setEnabled(true);
             
             menu.add(item);
             styledMenus[i].add(new WeakReference<GenericCheckboxMenuItem>(item));
         }
         
         // The menu's enabled state follows this object's enabled state.
         setEnabled(true);
         String label = menu.getLabel();     // Saved because setAction may re-set the menu's state.
         int mnemonic = menu.getMnemonic();  // See also JMenu.setAction.

         // Setting this as the menu's Action ties the menu's enabled state to this action. The
         // action listener is removed again because clicks are handled per item through
         // itemStateChanged. The saved label and mnemonic are then restored.
         menu.setAction(this);
         menu.removeActionListener(this);
         menu.setLabel(label);
         menu.setMnemonic(mnemonic);
         menu.setEnabled(isEnabled());

     }
     
    // Refresh the menu state after an edit.
    public void editFired(KaliEdit edit){
        // Rebuilds currentStyle from the vertices and resyncs every checkbox after an edit is
        // fired.
        selectionChanged();
    }

     public
     String toString() {
         // Shows the runtime class and the enabled flag.
         return super.getClass() + " : " + isEnabled();
     }
}

/*
 * Toggle-menu action that lists every available font family. Choosing one applies that family to
 * the selected vertices whose family differs, ignoring case, as one edit. On selection changes the
 * menu checks the family shared by all selected vertices, or nothing when they differ. The menu's
 * item group is wrapped so that command lookups ignore case.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.FontCache;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedToggleEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextFontEdit;

import java.awt.Font;
import java.util.Iterator;

public class Vertex2DTextFontAction extends SelectedToggleEditAction
{
    /**
     * The same array supplies both the menu labels and the action commands in initMenu.
     */
    public static final String[] FAMILIES = FontCache.availableFontFamilyNames;

    public Vertex2DTextFontAction(CIMDocPanel panel)
    {
        super("text-font-action", panel);
    }

    @Override
    public void doAction(String font)
    {
        if(font != null)
        {
            Vertex2DTextFontEdit edit = new Vertex2DTextFontEdit(map, font);
            Graph2D mGraph2D = map;

            Iterator<Vertex2D> itr = map.getSelectedVertices();
            while(itr.hasNext())
            {
                Vertex2D vertex = itr.next();
                if(vertex != null)
                {
                    Font f = vertex.getFont();
                    String family = (f != null) ? f.getFamily() : null;
                    // Vertices with no font are skipped, as are those already on the family;
                    // "serif" counts as the same as "Serif". The old family is recorded before the
                    // vertex changes.
                    if(family != null && !font.equalsIgnoreCase(family))
                    {
                        // add to edit while the current vertex font family is readily available
                        edit.add(vertex, family);
                        vertex.setFont(font, null, null);
                    }
                }
            }
            edit.end();
            edit.addEditListener(this);
            mGraph2D.postEdit(edit);
            // The menu check moves to the chosen family even if no vertex changed.
            setSelectedItem(font);
        }
    }

    @Override
    protected void selectionChanged()
    {
        super.selectionChanged();

        String name = null;

        // Outside an enabled map in editing mode, name stays null, so no family is checked.
        if((map != null) && map.isEnabled() && map.isEditing())
        {
            if(map.getSelectedVertexCount() > 0)
            {
                String family = null;

                Iterator<Vertex2D> itr = map.getSelectedVertices();
                while(itr.hasNext())
                {
                    Vertex2D vertex = itr.next();
                    if(vertex == null)
                    {
                        continue;
                    }

                    Font font = vertex.getFont();
                    if(font == null)
                    {
                        continue;
                    }

                    // The first font found sets the family, and any later mismatch clears it and
                    // stops. Fonts Serif and serif give "Serif"; Serif and Dialog give none.
                    // Vertices without a font do not count.
                    if(family == null)
                    {
                        family = font.getFamily();
                    }
                    else
                    {
                        if(!family.equalsIgnoreCase(font.getFamily()))
                        {
                            family = null;
                            break;
                        }
                    }
                }
                if(family != null)
                {
                    name = family;
                }
            }
        }

        setSelectedItem(name);
    }

    @Override
    public void initMenu(GenericMenu menu, GenericMenuFactory factory)
    {
        initMenu(menu, FAMILIES, FAMILIES, factory);
        // The group built by initMenu is replaced with a FontItemGroup that wraps it, so later
        // lookups through menugroups ignore case.
        GenericMenuItemGroup group = menugroups.get(menu);
        if(group != null)
        {
            group = new FontItemGroup(group);
            menugroups.put(menu, group);

            // When nothing is checked yet, the current family's item is checked with this action
            // detached as a listener, so programmatic checking does not reach the action as a user
            // choice.
            if(group.getSelection() == null)
            {
                GenericCheckboxMenuItem menuitem = group.getItem(this.currentSelection);
                if(menuitem != null)
                {
                    menuitem.removeItemListener(this);
                    group.setSelection(menuitem);
                    menuitem.addItemListener(this);
                }
            }
        }
    }

    private static class FontItemGroup extends GenericMenuItemGroup
    {
        FontItemGroup(GenericMenuItemGroup group)
        {
            super(group);
        }

        /**
         * Matches command keys with equalsIgnoreCase, so that something like
         * "sanserif" finds the item for "SansSerif".
         */
        @Override
        public GenericCheckboxMenuItem getItem(String command)
        {
            // A null command finds nothing. Otherwise the first item whose command matches,
            // ignoring case, is returned.
            if(command != null)
            {
                Iterator<GenericCheckboxMenuItem> itr = items.iterator();
                while(itr.hasNext())
                {
                    GenericCheckboxMenuItem item = itr.next();
                    if((item != null) && command.equalsIgnoreCase(item.getActionCommand()))
                    {
                        return item;
                    }
                }
            }

            return null;
        }
    }
}

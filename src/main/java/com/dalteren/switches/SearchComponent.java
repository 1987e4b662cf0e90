/*
 * Provides a search panel that sends action events whose command is the current search text. It
 * also offers a filter that the user sees as a "Show all ports" check box: checked means HOST and
 * unchecked means ENDPOINTS_ONLY. When CUtils.isMac_10_5 is set, a search-style text field with a
 * find popup is used; otherwise an editable SearchComboBox holds typed text and recent searches.
 * Searches reach listeners through fireActionPerformed, either directly, after a combo selection,
 * or from an input verifier that fires only when the text differs from previousSearch. The filter
 * is kept in searchFilter, mirrored in the check box, and saved to and restored from a Preferences
 * child node named by getKey.
 */
package com.dalteren.switches;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.WaterMark;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

class SearchComponent extends JPanel
    implements ActionListener,
               ChangeListener,
               PrefsSavable
{
    /**
     * Filter choices. getName is the key that setFilter(String) matches, toString is the localized
     * label, and preferences store the enum constant name instead.
     */
    public enum SearchFilter
    {
        /**
         * HOST has an empty key, so setFilter(String) with an empty or unknown name also ends up
         * here.
         */
        HOST( "",
              GUIResources.getText( "label", "Host:" ),
              GUIResources.getText( "label", "Enter Host Name or Address" ),
              true ),
        ENDPOINTS_ONLY( "endpoints",
                        GUIResources.getText( "label", "Endpoints Only" ),
                        GUIResources.getText( "label", "Enter Host Name or Address" ),
                        true );


        private final String localizedText;
        private final String filterName;
        private final String localizedHint;
        /**
         * When false, setFilter moves focus off the search input and disables it; both constants
         * pass true.
         */
        private final boolean inputAllowed;


        SearchFilter( final String nm,
                      final String txt,
                      final String hnt,
                      final boolean input )
        {
            filterName = nm;
            localizedText = txt;
            localizedHint = hnt;
            inputAllowed = input;
        }


        public boolean acceptsInput()
        {
            return inputAllowed;
        }


        public String getName()
        {
            return filterName;
        }


        public String getHint()
        {
            return localizedHint;
        }


        public String toString()
        {
            return localizedText;
        }

    }


    /**
     * Cap on entries kept after the last separator in the combo box or find popup; a new search at
     * the cap first drops the last entry.
     */
    private static final int MAX_RECENT_SEARCHES = 10;

    /**
     * Shared item shown while nothing has been searched; it sits in the combo model and as a child
     * of the find popup, and addRecentSearch takes it out of both on the first real search.
     */
    private final Component recentSearchPlaceholder = new JMenuItem( GUIResources.getText( "label",
                                                                                           "No recent searches" ) );
    private final JTextField searchField = new GenericTextField( 12 );
    private final SearchComboBox searchChoice = new SearchComboBox();
    private final JCheckBox allPortsToggle = new JCheckBox( GUIResources.getText( "button",
                                                                                  "Show all ports" ) );
    /**
     * True only when searchField was added straight to this panel, the CUtils.isMac_10_5 layout;
     * it picks which input getSearchText, setSearch and addRecentSearch use.
     */
    private final boolean usingSearchField;

    /**
     * Last filter applied by setFilter, compared there to skip repeats; null until the first call.
     */
    private SearchFilter searchFilter;
    /**
     * Text sent with the last fired action; the verifier compares new text with it to avoid
     * repeated events.
     */
    private String previousSearch;
    /**
     * Find popup saved by setEnabled, so its recent entries return when the panel is enabled
     * again.
     */
    private JPopupMenu filterPopup;


    /**
     * extraFilter, if not null, is placed after the check box with its font size matched to the
     * check box's; null leaves it out.
     */
    SearchComponent( final JComponent extraFilter )
    {
        // BoxLayout needs the container itself, so the layout is set after super rather than
        // passed to it.
        super( null );
        setLayout( new BoxLayout( this,BoxLayout.PAGE_AXIS  ) );

        Font f = recentSearchPlaceholder.getFont();
        if( f != null )
        {
            // Italic marks the placeholder as a hint; SearchFilterRenderer carries this style into
            // the combo list.
            recentSearchPlaceholder.setFont( f.deriveFont( Font.ITALIC ) );
        }

        Container row = new CGenericPanel( null );
        row.setLayout( new BoxLayout( row, BoxLayout.LINE_AXIS ) );

        if( CUtils.isMac_10_5 )
        {
            // Client properties read by the macOS Aqua look and feel: a search-variant field, with
            // this panel's actionPerformed as its cancel action.
            searchField.putClientProperty( "JTextField.variant",
                                           "search" );
            searchField.putClientProperty( "JTextField.Search.CancelAction",
                                           this );
            // The field goes into this panel, not into row; usingSearchField relies on that parent
            // to detect this layout.
            add( searchField );
        }
        else
        {
            JLabel label = new JLabel( GUIResources.getText( "label", "Filter:" ) );
            label.setLabelFor( searchField );

            row.add( label );
            row.add( Box.createRigidArea( new Dimension( 4,
                                                         0 ) ) );

            searchChoice.addItem( recentSearchPlaceholder );
            // Lets the combo stretch across the row while keeping its preferred height.
            searchChoice.setMaximumSize( new Dimension( Short.MAX_VALUE,
                                                        searchChoice.getPreferredSize().height ) );
            searchChoice.setRenderer( new SearchFilterRenderer() );
            row.add( searchChoice );
            searchChoice.setUseSeparator( true );

            add( row );
            setBorder( BorderFactory.createEmptyBorder( 0,
                                                        4,
                                                        0,
                                                        4 ) );

            // A second row starts with a strut as wide as the label, so the check box lines up
            // under the combo box.
            row = new CGenericPanel( null );
            row.setLayout( new BoxLayout( row, BoxLayout.LINE_AXIS ) );
            Dimension size = label.getPreferredSize();
            row.add( Box.createRigidArea( size ) );
        }

         f = allPortsToggle.getFont();
        if( f != null )
        {
            // Two points smaller than the check box's default font.
            allPortsToggle.setFont( f.deriveFont( (f.getSize2D()-2) ) );
        }
        allPortsToggle.setHorizontalAlignment( SwingConstants.LEADING );
        row.add( allPortsToggle );
        row.add( Box.createHorizontalGlue() );

        if( extraFilter  != null )
        {
            // Keep the extra filter's font no larger than the filter toggle above
            f = allPortsToggle.getFont();
            if( f != null )
            {
                Font ff = extraFilter.getFont();
                if( ff != null )
                {
                    ff = ff.deriveFont( f.getSize2D() );
                }
                else
                {
                    ff = f;
                }

                extraFilter.setFont( ff );
            }

            row.add( extraFilter );
            Dimension size = extraFilter.getPreferredSize();
            // A zero-width strut 2 pixels taller than the extra filter keeps the row from
            // squeezing it vertically.
            row.add( Box.createRigidArea( new Dimension( 0,
                                        size.height+2 ) ) );
        }
        add( row );

        // Each input gets its own verifier, which fires a search when focus leaves with changed
        // text.
        searchField.setInputVerifier( new SearchVerifier() );
        ((JComponent)searchChoice.getEditor().getEditorComponent()).setInputVerifier( new SearchVerifier() );

        // Initial prompt; setFilter replaces it on each filter change.
        searchField.putClientProperty( "JTextField.Search.Prompt",
                                       SearchFilter.HOST.getHint() );
        searchField.putClientProperty( "JTextField.Search.FindPopup",
                                       getFilterPopup() );

        allPortsToggle.addActionListener( this );
        searchField.addActionListener( this );
        searchChoice.addActionListener( this );
        searchChoice.addChangeListener( this );
        // SearchComboBox.setSelectedItem turns this into a change event, so stateChanged runs
        // setFilter(HOST, true): the toggle is checked and the prompt set. Listeners added later
        // miss this first event.
        searchChoice.setSelectedItem( SearchFilter.HOST );

        // Assigned last because it reads where searchField was added; until here the field is
        // false, so the setFilter run above takes the combo path.
        usingSearchField = searchField.getParent() == this;
    }


    /**
     * Each child is enabled only if it is visible. The find popup property is cleared while the
     * panel is disabled and restored from filterPopup when it is enabled, with a new popup built
     * only if none was ever saved.
     */
    public void setEnabled( final boolean b )
    {
        super.setEnabled( b );
        searchField.setEnabled( isEnabled() && searchField.isVisible() );
        searchChoice.setEnabled( isEnabled() && searchChoice.isVisible() );

        JPopupMenu filterMenu;
        final JPopupMenu current = (JPopupMenu)searchField.getClientProperty( "JTextField.Search.FindPopup" );
        if( current != null )
        {
            // Saves the live popup before the property may be cleared below.
            filterPopup = current;
        }
        if( isEnabled() )
        {
            // The existing popup, with its recent searches, is kept and shown again. While
            // disabled there is no find popup.
            filterMenu = (filterPopup != null) ? filterPopup : getFilterPopup();
        }
        else
        {
            filterMenu = null;
        }

        searchField.putClientProperty( "JTextField.Search.FindPopup",
                                       filterMenu );
    }


    /**
     * Name of the preferences child node used by init and save.
     */
    public String getKey()
    {
        return "filter";
    }

    
    /**
     * Returns false, leaving the filter unchanged, when the child node is absent or the store
     * fails. A prefs node already named by the key is used as is. An unknown stored name makes
     * SearchFilter.valueOf throw IllegalArgumentException.
     */
    public boolean init( Preferences prefs )
    {
        boolean inited = true;

        String key = CUtils.escapePreferenceNode( getKey() );
        if( !key.equals( prefs.name() ) )
        {
            try
            {
                if( prefs.nodeExists( key ) )
                {
                    prefs = prefs.node( key );
                }
                else
                {
                    inited = false;
                }
            }
            catch( BackingStoreException e)
            {
                inited = false;
            }
        }

        if( inited )
        {
            // A missing value defaults to HOST.
            final String filter = prefs.get( "filter",
                                             SearchFilter.HOST.name() );
            if( filter != null )
            {
                final SearchFilter newFilter = SearchFilter.valueOf( filter );
                if( newFilter != searchFilter )
                {
                    // false: restoring a saved filter fires no search.
                    setFilter( newFilter,
                               false );
                }
            }
        }

        return inited;
     }


    /**
     * Unlike init, Preferences.node creates the child node when it is absent. A null filter
     * removes the key, so a later init falls back to HOST.
     */
    public void save( Preferences prefs )
    {
        final String key = CUtils.escapePreferenceNode( getKey() );
        if( !key.equals( prefs.name() ) )
        {
            prefs = prefs.node( key );
        }

        if( searchFilter != null )
        {
            prefs.put( "filter",
                       searchFilter.name() );
        }
        else
        {
            prefs.remove( "filter" );
        }
    }


    public void actionPerformed( final ActionEvent e )
    {
        final Object source = e.getSource();

        if( source == searchChoice )
        {
            // Combo events with the comboBoxEdited command are skipped; others fire the search on
            // a later event-queue pass, after the combo has finished its own handling.
            if( !"comboBoxEdited".equals( e.getActionCommand() ) )
            {
                SwingUtilities.invokeLater( new ActionFirer() );
            }
        }
        else if( source == allPortsToggle )
        {
            // The check box has already changed when this runs; checked maps to HOST, unchecked to
            // ENDPOINTS_ONLY.
            setFilter( allPortsToggle.isSelected() ? SearchFilter.HOST
                                                   : SearchFilter.ENDPOINTS_ONLY );
        }
        else
        {
            // Any other source, such as searchField, fires at once.
            fireActionPerformed();
        }
    }


    /**
     * Change events come from SearchComboBox when a SearchFilter is selected in it; applying that
     * filter also refreshes the search.
     */
    public void stateChanged( final ChangeEvent e )
    {
        setFilter( searchChoice.getFilter(),
                   true );
    }


    /**
     * Listeners are kept in the inherited listenerList, which fireActionPerformed reads.
     */
    public void addActionListener( final ActionListener listener )
    {
        listenerList.add( ActionListener.class,
                          listener );
    }


    public void removeActionListener( final ActionListener listener )
    {
        listenerList.remove( ActionListener.class,
                             listener );
    }


    /**
     * Reads the check box, not searchFilter, so a click shows here before setFilter runs; it never
     * returns null.
     */
    public SearchFilter getFilter()
    {
        final SearchFilter filter;

        if( allPortsToggle.isSelected() )
        {
            filter = SearchFilter.HOST;
        }
        else
        {
            filter = SearchFilter.ENDPOINTS_ONLY;
        }

        return filter;
    }



    /**
     * In combo mode, a selected value that is not in the list (index -1, such as typed text) is
     * returned by toString. A listed String, such as a recent search, is returned as is. Any other
     * listed item, such as the placeholder component, gives null.
     */
    public String getSearchText()
    {
        final String text;

        if( usingSearchField )
        {
            text = searchField.getText();
        }
        else
        {
            final Object value = searchChoice.getSelectedItem();
            if( (value != null) &&
                (searchChoice.getSelectedIndex() < 0) )
            {
                text = value.toString();
            }
            else if( value instanceof String )
            {
                text = (String)value;
            }
            else
            {
                text = null;
            }
        }

        return text;
    }


    public void setSearch( final String searchTxt )
    {
        setSearch( searchTxt,
                   null );
    }


    /**
     * In combo mode the text becomes the selected item only while the combo is in a container. A
     * non-null filter is applied without a refresh.
     */
    public void setSearch( final String searchTxt,
                           final SearchFilter filter )
    {
        if( usingSearchField )
        {
            searchField.setText( searchTxt );
        }
        else
        {
            if( searchChoice.getParent() != null )
            {
                searchChoice.setSelectedItem( searchTxt );
            }
        }

        if( filter != null )
        {
            setFilter( filter,
                       false );
        }
    }


    /**
     * Puts search at the top of the recent entries of whichever input is in use, moving an equal
     * entry instead of duplicating it; null or blank text is ignored.
     */
    public void addRecentSearch( final String search )
    {
        if( (search != null) &&
            (search.trim().length() > 0) )
        {
            // Update the combo box
            Container parent = recentSearchPlaceholder.getParent();
            if( parent != null )
            {
                parent.remove( recentSearchPlaceholder );
            }

            // The first real search removes the placeholder from both the find popup and the combo
            // model.
            searchChoice.removeItem( recentSearchPlaceholder );
            if( searchChoice.getParent() != null )
            {
                int numChoices = searchChoice.getItemCount();
                int choiceIndex = numChoices-1;
                int oldIndex = -1;

                Object value = null;
                // Walks back from the end and stops just after reading the last separator, so
                // choiceIndex ends one below it; oldIndex ends as the lowest matching position
                // scanned.
                while( (choiceIndex >= 0) &&
                       (value != GenericComboBoxModel.SEPARATOR) )
                {
                    value = searchChoice.getItemAt( choiceIndex );

                    if( search.equals( value ) )
                    {
                        oldIndex = choiceIndex;
                    }

                    choiceIndex--;
                }

                // Example: items [X, SEP, "a", "b"] leave choiceIndex at 0. It becomes 1, the
                // separator; the recent count is 4-1-1 = 2; and the insert slot becomes 2, just
                // below the separator.
                if( choiceIndex >= 0 )
                {
                    choiceIndex++;

                    if( oldIndex < 0 )
                    {
                        int customSearchCount = (numChoices-choiceIndex-1);
                        // A new search at the cap evicts the last, oldest entry.
                        if( customSearchCount >= MAX_RECENT_SEARCHES )
                        {
                            searchChoice.removeItemAt( numChoices-1 );
                        }

                    }

                    choiceIndex++;
                }
                else
                {
                    // No separator was found, so the entry is appended at the end.
                    choiceIndex = searchChoice.getItemCount();
                }

                // An equal entry already in the top slot needs no change.
                if( oldIndex != choiceIndex )
                {
                    // The listener is detached so these edits do not fire searches through
                    // actionPerformed.
                    searchChoice.removeActionListener( this );
                    if( oldIndex >= 0 )
                    {
                        searchChoice.removeItemAt( oldIndex );
                        // Removing an entry above the slot shifts the slot up by one. Example: "b"
                        // at 3 with slot 2 needs no shift and gives [X, SEP, "b", "a"].
                        if( oldIndex <= choiceIndex )
                        {
                            choiceIndex--;
                        }
                    }

                    searchChoice.insertItemAt( search,
                                               choiceIndex );
                    searchChoice.setSelectedIndex( choiceIndex );
                    searchChoice.addActionListener( this );
                }
            }


            // Update the search field popup menu
            if( usingSearchField )
            {
                // Applies the same move-to-top rule to the find popup: items are matched by action
                // command against the text, and new entries go below the last
                // JPopupMenu.Separator. A popup without a separator has its whole list scanned,
                // and new entries are appended at the end.
                JPopupMenu menu = (JPopupMenu)searchField.getClientProperty( "JTextField.Search.FindPopup" );
                if( menu != null )
                {
                    int numMenuItems = menu.getComponentCount();
                    int menuIndex = numMenuItems-1;
                    int oldIndex = -1;
                    Component c = null;
                    while( (menuIndex >= 0) &&
                           (!(c instanceof JPopupMenu.Separator)) )
                    {
                        c = menu.getComponent( menuIndex );
                        if( (c instanceof AbstractButton) &&
                            (search.equals( ((AbstractButton)c).getActionCommand() )) )
                        {
                            oldIndex = menuIndex;
                        }

                        menuIndex--;
                    }

                    if( menuIndex >= 0 )
                    {
                        menuIndex++;

                        if( oldIndex < 0 )
                        {
                            int customSearchCount = (numMenuItems-menuIndex-1);
                            // A new search at the cap drops the last menu item first.
                            if( customSearchCount >= MAX_RECENT_SEARCHES )
                            {
                                menu.remove( numMenuItems-1 );
                            }

                        }

                        menuIndex++;
                    }
                    else
                    {
                        menuIndex = menu.getComponentCount();
                    }

                    if( oldIndex != menuIndex )
                    {
                        if( oldIndex >= 0 )
                        {
                            menu.remove( oldIndex );
                            if( oldIndex <= menuIndex )
                            {
                                menuIndex--;
                            }
                        }

                        // JPopupMenu.insert(Action, int) builds a menu item for the action at that
                        // position.
                        menu.insert( new CustomSearchAction( search ),
                                     menuIndex );
                    }
                }
            }
        }
    }


    /**
     * previousSearch is updated even with no listeners, so the verifier always compares against
     * the last fired text. One event, whose command is the search text, is built only if a
     * listener exists and is shared by all of them.
     */
    protected void fireActionPerformed()
    {
        previousSearch = getSearchText();

        ActionListener[] listeners = listenerList.getListeners( ActionListener.class );
        ActionEvent e = null;

        for( ActionListener l : listeners )
        {
            if( e == null )
            {
                e = new ActionEvent( this,
                                     ActionEvent.ACTION_PERFORMED,
                                     getSearchText(),
                                     EventQueue.getMostRecentEventTime(),
                                     0 );
            }
            l.actionPerformed( e );
        }
    }


    /**
     * "endpoints" selects ENDPOINTS_ONLY; null, empty or any other name gives HOST. The change
     * triggers a refresh.
     */
    protected void setFilter( final String filterName )
    {
        SearchFilter filter = SearchFilter.HOST;

        if( filterName != null )
        {
            for( SearchFilter f : SearchFilter.values() )
            {
                if( filterName.equals( f.getName() ) )
                {
                    filter = f;
                }
            }
        }

        setFilter( filter );
    }


    protected void setFilter( final SearchFilter filter )
    {
        setFilter( filter,
                   true );
    }


    /**
     * Does nothing when filter already equals searchFilter; null is treated as HOST.
     */
    protected void setFilter( SearchFilter filter,
                              final boolean refreshNeeded )
    {
        if( filter == null )
        {
            filter = SearchFilter.HOST;
        }

        if( searchFilter != filter )
        {
            // Read from the check box before it is updated below, so the property change carries
            // the old and new values.
            final SearchFilter oldFilter = getFilter();

            searchFilter = filter;
            // The check box is what getFilter reads, so this is the step that makes the new filter
            // visible to it.
            allPortsToggle.setSelected( (searchFilter == SearchFilter.HOST) );

            final SearchFilter newFilter = getFilter();
            final boolean enabled = ( (newFilter == null) ||
                                      newFilter.acceptsInput() );
            // Focus leaves the input before it is disabled below.
            if( !enabled )
            {
                if( usingSearchField )
                {
                    searchField.transferFocus();
                }
                else
                {
                    searchChoice.transferFocus();
                }
            }

            // The prompt falls back to the filter's label when it has no hint.
            String hint = null;
            if( newFilter != null )
            {
                hint = newFilter.getHint();
                if( hint == null )
                {
                    hint = newFilter.toString();
                }
            }
            searchField.putClientProperty( "JTextField.Search.Prompt",
                                           hint );

            // The text field's enabled state and the combo's editability both follow acceptsInput.
            searchField.setEnabled( enabled );
            searchChoice.setEditable( enabled );

            // SetFilterAction instances listen for this property to update their selected state.
            firePropertyChange( "filter",
                                oldFilter,
                                getFilter() );

            if( refreshNeeded )
            {
                fireActionPerformed();
            }
        }
    }


    /**
     * Each call builds a new popup holding the shared placeholder; Swing removes a component from
     * its old container when it is added elsewhere, so earlier popups lose it.
     */
    private JPopupMenu getFilterPopup()
    {
        JPopupMenu popup = new JPopupMenu();
        popup.add( recentSearchPlaceholder );

        return popup;
    }


    /**
     * Fires return action performed when the text is changed
     */
    private class SearchVerifier extends InputVerifier
    {
        /**
         * Always returns true, so focus is never held. The text is captured now and checked in a
         * later event.
         */
        public boolean verify( JComponent input )
        {
            if( input instanceof JTextComponent )
            {
                final String text = ((JTextComponent)input).getText();
                SwingUtilities.invokeLater( new TextVerifier(text) );
            }

            return true;
        }


        private class TextVerifier implements Runnable
        {
            private final String search;


            TextVerifier( String t )
            {
                search = t;
            }


            /**
             * Fires only while the filter accepts input. Example: with no previous search, "" does
             * not fire and "db1" does; after "db1" has fired, leaving the field with "db1" again
             * does nothing.
             */
            public void run()
            {
                final SearchFilter filter = getFilter();

                if( (filter == null) ||
                     filter.acceptsInput() )
                {
                    final boolean fire;

                    if( previousSearch == null )
                    {
                        fire = ((search != null) &&
                                (search.length() > 0));
                    }
                    else
                    {
                        fire = !previousSearch.equals( search );
                    }

                    if( fire )
                    {
                        fireActionPerformed();
                    }
                }
            }
        }
    }


    /**
     * Deferred fire used for combo selections, so the search runs after the current event
     * completes.
     */
    private class ActionFirer implements Runnable
    {
        public void run()
        {
            fireActionPerformed();
        }
    }



    /**
     * Toggle action for one filter; it re-reads its selected state, held in ToggleAction's state
     * field, on each "filter" property change of the outer panel.
     */
    private class SetFilterAction extends ToggleAction
        implements Runnable,
                   PropertyChangeListener
    {
        private final SearchFilter filter;


        SetFilterAction( final SearchFilter f )
        {
            super( "set-filter-" + f );

            filter = f;

            SearchComponent.this.addPropertyChangeListener( "filter",
                                                            this );
            state = getState();
            setSelected( state );
        }


        public boolean getState()
        {
            return (filter == getFilter());
        }


        /**
         * The filter is applied with a refresh in a later event, after the work queued so far.
         */
        public void actionPerformed( final ActionEvent evt )
        {
            super.actionPerformed( evt );

            searchField.transferFocus();

            // Let the input verifier handle the previous text before the filter changes
            SwingUtilities.invokeLater( this );
        }


        public void propertyChange( final PropertyChangeEvent e )
        {
            state = getState();
            setSelected( state );
        }


        public void run()
        {
            setFilter( filter );
        }
    }



    /**
     * Menu action for a recent search: it puts the text into searchField and moves focus away, so
     * the field's verifier can fire the search if the text differs from previousSearch.
     */
    private class CustomSearchAction extends AbstractAction
    {
        private final String search;


        CustomSearchAction( final String s )
        {
            super( s );
            search = s;
        }


        public void actionPerformed( final ActionEvent evt )
        {
            searchField.setText( search );
            searchField.transferFocus();
        }
    }



    /**
     * Draws combo items as check box menu items: the item equal to the current filter shows a
     * check, and component items such as the placeholder show their own text, icon and style. The
     * one instance is reused for every cell, so the repaint, validate and most property-change
     * methods below do nothing.
     */
    private class SearchFilterRenderer extends JCheckBoxMenuItem
        implements ListCellRenderer
    {
        /**
         * Border used for cells without focus, the same empty 1-pixel border the constructor sets.
         */
        protected final Border noFocusBorder = BorderFactory.createEmptyBorder( 1,1,1,1 );


        public SearchFilterRenderer()
        {
            setOpaque( true );
            setBorder( BorderFactory.createEmptyBorder( 1,1,1,1 ) );
        }


        public Component getListCellRendererComponent( final JList list,
                                                       final Object value,
                                                       final int index,
                                                       final boolean isSelected,
                                                       final boolean cellHasFocus )
        {
            setComponentOrientation( list.getComponentOrientation() );
            Color bg, fg;

            if( isSelected )
            {
                bg = list.getSelectionBackground();
                fg = list.getSelectionForeground();
            }
            else
            {
                bg = list.getBackground();
                fg = list.getForeground();
            }

            // UIResource colours are copied into plain Colors, because a look-and-feel update
            // replaces UIResource values but keeps others.
            if( fg instanceof UIResource )
            {
                fg = new Color( fg.getRed(),
                                fg.getGreen(),
                                fg.getBlue(),
                                fg.getAlpha() );
            }

            if( bg instanceof UIResource )
            {
                bg = new Color( bg.getRed(),
                                bg.getGreen(),
                                bg.getBlue(),
                                bg.getAlpha() );
            }

            setForeground( fg );
            setBackground( bg );

            Font f = list.getFont();
            if( value instanceof Icon )
            {
                setIcon( (Icon)value );
                setText( "" );
            }
            else if( value instanceof AbstractButton )
            {
                setIcon( ((AbstractButton)value).getIcon() );
                setText( ((AbstractButton)value).getText() );

                Font otherFont = ((Component)value).getFont();
                if( otherFont != null )
                {
                    // A non-plain style on the item, such as the italic placeholder, is applied to
                    // the list font.
                    if( otherFont.getStyle() != Font.PLAIN )
                    {
                        f = f.deriveFont( otherFont.getStyle() );
                    }
                }
            }
            else if( value instanceof JLabel )
            {
                setIcon( ((JLabel)value).getIcon() );
                setText( ((JLabel)value).getText() );
                
                Font otherFont = ((Component)value).getFont();
                if( otherFont != null )
                {
                    if( otherFont.getStyle() != Font.PLAIN )
                    {
                        f = f.deriveFont( otherFont.getStyle() );
                    }
                }
            }
            else
            {
                setIcon( null );
                setText( (value == null) ? "" : value.toString() );
            }

            // getFilter resolves to SearchComponent's, so the check follows the "Show all ports"
            // box.
            setSelected( getFilter() == value );

            setEnabled( list.isEnabled() );
            setFont( f );

            Border border = null;
            // A focused cell uses the selected-focus border when selected and falls back to the
            // plain focus border.
            if( cellHasFocus )
            {
                if( isSelected )
                {
                    border = UIManager.getBorder( "List.focusSelectedCellHighlightBorder" );
                }

                if( border == null )
                {
                    border = UIManager.getBorder( "List.focusCellHighlightBorder" );
                }
            }
            else
            {
                border = noFocusBorder;
            }
            setBorder( border );

            return this;
        }


        /**
         * Empty overrides skip layout and repaint work for a component that the list only stamps.
         */
        public void validate()
        {
        }


        public void invalidate()
        {
        }


        public void repaint()
        {
        }


        public void revalidate()
        {
        }


        public void repaint( final long tm,
                             final int x,
                             final int y,
                             final int width,
                             final int height )
        {
        }


        public void repaint( final Rectangle r )
        {
        }


        /**
         * Only "text" changes are passed on; all other object-typed and primitive-typed property
         * changes are dropped.
         */
        protected void firePropertyChange( final String propertyName,
                                           final Object oldValue,
                                           final Object newValue )
        {
            if( "text".equalsIgnoreCase( propertyName ) )
            {
               super.firePropertyChange( propertyName,
                                         oldValue,
                                         newValue );
            }
        }


        public void firePropertyChange( final String propertyName,
                                        final byte oldValue,
                                        final byte newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final char oldValue,
                                        final char newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final short oldValue,
                                        final short newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final int oldValue,
                                        final int newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final long oldValue,
                                        final long newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final float oldValue,
                                        final float newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final double oldValue,
                                        final double newValue )
        {
        }


        public void firePropertyChange( final String propertyName,
                                        final boolean oldValue,
                                        final boolean newValue )
        {
        }

    }


    /**
     * Combo box that diverts a selected SearchFilter into selectedFilter plus a change event
     * instead of the model, and shows the filter hint as a watermark in its editor. It is static,
     * so it reaches SearchComponent only through its change listeners.
     */
    private static class SearchComboBox extends GenericComboBox
    {
        private final WaterMark watermark = new WaterMark();
        private SearchFilter selectedFilter;


        SearchComboBox()
        {
            checkEditor();
        }


        /**
         * A SearchFilter never becomes the model's selection, and separators cannot be selected at
         * all; every other item goes to the model.
         */
        public void setSelectedItem( final Object o )
        {
            if( o instanceof SearchFilter )
            {
                setFilter( (SearchFilter)o );
                fireChangeEvent();
            }
            else if( o != GenericComboBoxModel.SEPARATOR )
            {
                super.setSelectedItem( o );
            }
        }


        public void setEditor( final ComboBoxEditor anEditor )
        {
            super.setEditor( anEditor );
            checkEditor();
        }


        /**
         * A Component item, such as the placeholder, is shown as HOST. For a filter item, the
         * editor becomes editable according to acceptsInput, the watermark shows its hint, and
         * text equal to the filter's label is cleared so the watermark shows through.
         */
        public void configureEditor( final ComboBoxEditor anEditor,
                                     Object anItem )
        {
            if( anItem instanceof Component )
            {
                anItem = SearchFilter.HOST;
            }

            super.configureEditor( anEditor,
                                   anItem );

            if( anEditor != null )
            {
                if( anItem instanceof SearchFilter )
                {
                    final SearchFilter filter = (SearchFilter)anItem;

                    setEditable( filter.acceptsInput() );

                    final Component searchEditorField = anEditor.getEditorComponent();
                    final String hint = filter.getHint();
                    watermark.setText( hint );

                    if( (hint != null)  &&
                        (hint.length() > 0) &&
                        (searchEditorField instanceof JTextComponent) )
                    {
                        final JTextComponent textField = (JTextComponent)searchEditorField;
                        final String text = textField.getText();
                        if( (text != null) && text.equals( anItem.toString() ) )
                        {
                            textField.setText( null );
                        }
                    }
                }

                // Selecting all lets typing replace the current text.
                anEditor.selectAll();
            }
        }


        /**
         * Kept in the inherited listenerList, which fireChangeEvent reads.
         */
        public void addChangeListener( final ChangeListener listener )
        {
            listenerList.add( ChangeListener.class,
                              listener );
        }


        public void removeChangeListener( final ChangeListener listener )
        {
            listenerList.remove( ChangeListener.class,
                                 listener );
        }

        
        /**
         * Only stores the filter; SearchComboBox's setSelectedItem is what fires the change event.
         */
        public void setFilter( final SearchFilter filter )
        {
            selectedFilter = filter;
        }


        public SearchFilter getFilter()
        {
            return selectedFilter;
        }


        /**
         * Points the watermark at the editor's text component, or at null when the editor has
         * none. watermark is still null if this runs from setEditor during the superclass
         * constructor, before field initialisers.
         */
        private void checkEditor()
        {
            final ComboBoxEditor comboEditor = getEditor();
            if( (comboEditor != null) &&
                (watermark != null) )
            {
                final Component searchEditorField = comboEditor.getEditorComponent();
                final JTextComponent textField;
                if( searchEditorField instanceof JTextComponent )
                {
                    textField = (JTextComponent)searchEditorField;
                }
                else
                {
                    textField = null;
                }
    
                watermark.setTextField( textField );
            }
        }


        /**
         * One ChangeEvent is built only when a listener exists and is shared by all of them.
         */
        private void fireChangeEvent()
        {
            final ChangeListener[] listeners = listenerList.getListeners( ChangeListener.class );
            ChangeEvent e = null;

            for( ChangeListener l : listeners )
            {
                if( e == null )
                {
                    e = new ChangeEvent( this );
                }
                l.stateChanged( e );
            }
        }
    }

}

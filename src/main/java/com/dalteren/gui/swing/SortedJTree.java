/*
 * Shows a tree through a TreeSorter, a model that wraps the caller's TreeModel; the first setModel
 * call creates the wrapper and later calls swap only the wrapped model inside it. The tree's
 * selection model is handed on to the sorter whenever either one is set. Changing the comparator
 * or the reverse flag records the selected paths first, lets the sorter reorder, drops paths that
 * no longer resolve against the root, and selects the rest again. A custom model listener does the
 * same for expanded paths and selection around structure-change events. A static helper paints a
 * translucent drag image of chosen rows, and a nested Test frame builds sample trees and buttons
 * that exercise all of this.
 */
package com.dalteren.gui.swing;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.util.StringComparator;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTree that displays its model through a <code>TreeSorter</code>.
 */
public class SortedJTree
    extends JTree
{
    /**
     * Comparator handed to every sorter made by createSorter; setComparator can replace it later.
     */
    private static final Comparator<Object> DEFAULT_COMPARATOR = StringComparator.INSTANCE;

    /**
     * Creates a <code>SortedJTree</code> that displays the contents of
     * the specified <code>TreeModel</code>.
     * @param newModel the <code>TreeModel</code> to use as the data model
     * @see #setModel(TreeModel)
     */
    public SortedJTree( TreeModel newModel )
    {
        // The JTree constructor ends by calling the overridden setModel, so the model given here
        // is already wrapped in a TreeSorter once construction returns.
        super( newModel );
    }

    /**
     * Sets the <code>model</code> property to the <code>TreeModel</code>.
     * This method wraps the specified <code>TreeModel</code> with a
     * <code>TreeSorter</code>, or hands it to the existing one.
     * @param model the tree data model to wrap
     * @see #getModel()
     */
    @Override
    public void setModel( TreeModel model )
    {
        // A null sorter means no wrapper exists yet, which is the case during construction; from
        // then on the tree's real model stays the same sorter object.
        TreeSorter sorter = getSorter();

        if ( sorter == null ) {
            super.setModel( createSorter( model ) );
        }
        else {
            // Read before the swap so the event below can report the wrapped model being replaced.
            TreeModel oldModel = sorter.getModel();

            sorter.setModel( model );

            // super.setModel is not called on this branch, so JTree fires no model event of its
            // own; this event is how model-property listeners learn the data changed, with the
            // sorter, not the raw model, as the new value.
            firePropertyChange( TREE_MODEL_PROPERTY, oldModel, sorter );
        }
    }

    /**
     * Sets the <code>selectionModel</code> property.
     * A <code>null</code> selection model is replaced by an empty one,
     * and the resulting model is also handed to the <code>TreeSorter</code>.
     * @param selectionModel the <code>TreeSelectionModel</code> to use
     * @see #getSelectionModel()
     */
    @Override
    public void setSelectionModel( TreeSelectionModel selectionModel )
    {
        // A null argument becomes a new empty selection model rather than JTree's shared one, so
        // the sorter always receives a real instance.
        if ( selectionModel == null ) {
            selectionModel = new WeakEmptySelectionModel();
        }

        super.setSelectionModel( selectionModel );

        TreeSorter sorter = getSorter();

        if ( sorter != null ) {
            // getSelectionModel() is read back instead of passing the argument, so the sorter gets
            // exactly the model the superclass stored; during construction no sorter exists yet
            // and this step is skipped.
            sorter.setSelectionModel( getSelectionModel() );
        }
    }

    /**
     * Returns the <code>TreeSorter</code> that is providing the data.
     * @return the <code>TreeSorter</code> wrapping the model, or
     *         <code>null</code> if the model is not a <code>TreeSorter</code>
     * @see #setModel(TreeModel)
     */
    public TreeSorter getSorter()
    {
        TreeSorter sorter;
        // super.getModel() is read directly, so a subclass that overrides getModel cannot change
        // what counts as the sorter.
        TreeModel model = super.getModel();

        if ( model instanceof TreeSorter ) {
            sorter = (TreeSorter)model;
        }
        else {
            sorter = null;
        }

        return sorter;
    }

    /**
     * Changes the sorting <code>Comparator</code> used by this tree.
     * @param   c the <code>Comparator</code> used to sort this tree
     * @see #getComparator()
     */
    public void setComparator( Comparator<Object> c )
    {
        TreeSorter sorter = getSorter();

        if ( sorter != null ) {
            // Selection is captured before the sorter changes, because the reorder may clear or
            // shift the selection the tree holds.
            TreePath[] p = getSelectionPaths();

            sorter.setComparator( c );

            // Each entry is checked against the sorted model; one that no longer leads from the
            // root through real children is set to null instead of being removed, so the array
            // keeps its length.
            if ( p != null ) {
                for ( int i = 0; i < p.length; i++ ) {
                    if ( ! isValidPath( p[i] ) ) {
                        p[i] = null;
                    }
                }
            }

            // With no prior selection p is null, and this call clears the selection.
            setSelectionPaths( p );
        }
    }

    /**
     * Reveals the sorting <code>Comparator</code> used by this tree.
     * @return  the <code>Comparator</code> used to sort this tree
     * @see #setComparator(Comparator)
     */
    public Comparator<Object> getComparator()
    {
        Comparator<Object> comp;
        TreeSorter sorter = getSorter();

        if ( sorter != null ) {
            comp = sorter.getComparator();
        }
        else {
            comp = null;
        }

        return comp;
    }

    /**
     * Reverses the sorting order used by this tree, if true.
     * @param   b true to sort in reverse, false to sort forward
     * @see #isReverseSort()
     */
    public void setReverseSort( boolean b )
    {
        TreeSorter sorter = getSorter();

        if ( sorter != null ) {
            // Same capture, validate and reselect sequence as setComparator, done around the
            // reverse flag.
            TreePath[] p = getSelectionPaths();

            sorter.setReverseSort( b );

            if ( p != null ) {
                for ( int i = 0; i < p.length; i++ ) {
                    if ( ! isValidPath( p[i] ) ) {
                        p[i] = null;
                    }
                }
            }

            setSelectionPaths( p );
        }
    }

    /**
     * Reveals whether the sorting order used by this tree is reversed.
     * @return true if this tree should be sorted in reverse
     * @see #setReverseSort(boolean)
     */
    public boolean isReverseSort()
    {
        boolean b;
        TreeSorter sorter = getSorter();

        if ( sorter != null ) {
            b = sorter.isReverseSort();
        }
        else {
            b = false;
        }

        return b;
    }

    /**
     * Returns true if the value identified by path has ever been expanded.
     * This method always returns <i>false</i> while the
     * "JTree.alwaysShowHandles" client property is set to true.
     */
    @Override
    public boolean hasBeenExpanded( TreePath path )
    {
        // A TRUE client property makes every path look never expanded; any other value, including
        // an absent one, falls through to JTree's answer.
        return ( ! Boolean.TRUE.equals( getClientProperty( "JTree.alwaysShowHandles" ) ) ) &&
                super.hasBeenExpanded( path );
    }

    /**
     * Bypasses the client-property override above so that the structure-change handler can still
     * find the paths the user really expanded.
     */
    protected boolean hasReallyBeenExpanded( TreePath path )
    {
        return super.hasBeenExpanded( path );
    }

    /**
     * Called from setModel only while no sorter exists; the new sorter starts with
     * DEFAULT_COMPARATOR and the tree's current selection model.
     */
    protected TreeSorter createSorter( TreeModel model )
    {
        TreeSorter sorter = new TreeSorter( model, DEFAULT_COMPARATOR );

        sorter.setSelectionModel( getSelectionModel() );

        return sorter;
    }

    /**
     * JTree registers the listener returned here on each model it is given, so structure changes
     * reach PersistentTreeModelHandler instead of the plain handler.
     */
    @Override
    protected TreeModelListener createTreeModelListener()
    {
        return new PersistentTreeModelHandler();
    }

    /**
     * Walks the path against the current model, the sorter, by identity: the first component must
     * be the root object itself, and each later one must be found by getIndexOfChild under the one
     * before it. For example, [root, h, f] passes only if h is a child of root and f is a child of
     * h. A null first component gives false.
     */
    protected boolean isValidPath( TreePath p )
    {
        TreeModel model = getModel();
        int length = p.getPathCount();
        boolean good = false;

        Object node = p.getPathComponent(0);

        if ( node != null ) {
            good = (node == model.getRoot());
            if ( good ) {
                Object newNode;
                for ( int i = 1; good && i < length; i++ ) {
                    newNode = p.getPathComponent(i);

                    // The loop stops at the first missing link, so a path whose middle node was
                    // removed fails even if its last node still exists elsewhere.
                    good = model.getIndexOfChild( node, newNode ) >= 0;
                    node = newNode;
                }
            }
        }

        return good;
    }

    /**
     * Builds a half-transparent image of the rows that are both listed in rows and present in
     * paths, sized to the union of their cell bounds. Returns null when the platform lacks drag
     * images, when no row has bounds, or when no graphics configuration is found. loc is an in-out
     * argument: when given, it is rewritten to the image offset relative to the pointer.
     */
    public static Image getDragImage(
            Container treetable, JTree tree, int[] rows,
            List<TreePath> paths, Point loc, boolean leaves_only )
    {
        Image img;
        // Without a separate container the tree itself serves as the painting parent and the
        // source of the foreground colour.
        if ( treetable == null ) {
            treetable = tree;
        }
        if ( DragSource.isDragImageSupported() ) {
            Rectangle thisBnd, bounds = null;
            TreeCellRenderer tcr = tree.getCellRenderer();
            // Holds the bounds of each row that has any, in the order of rows; the painting loop
            // below pulls from it in the same order.
            List<Rectangle> rectList = new LinkedList<Rectangle>();
            for (int row : rows) {
                thisBnd = tree.getPathBounds(
                        tree.getPathForRow( row ) );
                if ( thisBnd != null ) {
                    if ( bounds == null ) {
                        bounds = new Rectangle( thisBnd );
                    }
                    else {
                        bounds.add( thisBnd );
                    }
                    rectList.add( thisBnd );
                }
            }
            // Example: rows with bounds (10,20,60,18) and (10,38,80,18) union to (10,20,80,36),
            // the image size.
            if ( (bounds != null) && ! bounds.isEmpty() ) {
                GraphicsConfiguration gc = tree.getGraphicsConfiguration();
                // A tree not yet shown may have no graphics configuration, so the container's is
                // tried next.
                if ( gc == null ) {
                    gc = treetable.getGraphicsConfiguration();
                }
                if ( gc != null ) {
                    img = gc.createCompatibleImage(
                            bounds.width, bounds.height,
                            java.awt.Transparency.TRANSLUCENT );
                    Graphics g = img.getGraphics();
                    // White with zero alpha clears the whole image to transparent; the SRC_OVER
                    // composite at 0.5 then makes each stamped cell half transparent.
                    Color bg = new Color(255, 255, 255, 0);
                    g.setColor( bg );
                    g.fillRect( 0, 0, bounds.width, bounds.height );
                    ((Graphics2D)g).setComposite(
                            AlphaComposite.getInstance( AlphaComposite.SRC_OVER,
                            (float)0.5 ) );

                    TreePath drag;
                    TreeNode node;
                    Component comp;
                    Rectangle cellRect;
                    Iterator<Rectangle> itr = rectList.iterator();
                    for (int row : rows) {
                        drag = tree.getPathForRow( row );
                        // Rows with no bounds were left out of rectList, so they must be skipped
                        // here too or the iterator would hand the wrong rectangle to later rows.
                        if ( tree.getPathBounds( drag ) == null ) {
                            continue;
                        }
                        cellRect = itr.next();
                        // The cast requires the tree's nodes to be TreeNode instances.
                        node = (TreeNode)drag.getLastPathComponent();

                        // With leaves_only set, only nodes that do not allow children are painted;
                        // other rows still take up their place in the image.
                        if ( ! leaves_only || ! node.getAllowsChildren() ) {
                            if ( paths.contains( drag ) ) {
                                // The renderer is asked for an unselected, unfocused cell so no
                                // selection highlight is painted into the image.
                                comp = tcr.getTreeCellRendererComponent(
                                        tree, node, false,
                                        tree.isExpanded( drag ), node.isLeaf(),
                                        row, false );

                                // The renderer component is shared by every cell of the tree, so
                                // each change made to it here is either harmless per cell or put
                                // back after painting.
                                comp.setBackground( bg );

                                if ( treetable != null ) {
                                    comp.setForeground( treetable.getForeground() );
                                }
                                else {
                                    comp.setForeground( tree.getForeground() );
                                }
                                comp.setFont( tree.getFont() );

                                // Opacity is switched off so the component does not fill its
                                // background over the transparent image.
                                boolean wasOp = comp.isOpaque();
                                if ( comp instanceof JComponent ) {
                                    ((JComponent)comp).setOpaque( false );
                                }

                                // save the renderer colors and paint with transparent selection colors
                                Color selColor = null;
                                Color selBGColor = null;
                                Color bgColor = null;
                                if ( comp instanceof DefaultTreeCellRenderer ) {
                                    DefaultTreeCellRenderer dtcr =
                                            (DefaultTreeCellRenderer)comp;
                                    selColor   = dtcr.getTextSelectionColor();
                                    selBGColor = dtcr.getBackgroundSelectionColor();
                                    bgColor    = dtcr.getBackgroundNonSelectionColor();

                                    dtcr.setTextSelectionColor( tree.getForeground() );
                                    dtcr.setBackgroundSelectionColor( bg );
                                    dtcr.setBackgroundNonSelectionColor( null );
                                }

                                // RubberStamp, don't figure - just paint
                                SwingUtilities.paintComponent(
                                        g, comp, treetable,
                                        cellRect.x - bounds.x,
                                        cellRect.y - bounds.y,
                                        cellRect.width, cellRect.height );

                                // Restores the colours saved above, so the live tree keeps
                                // painting with its own selection colours.
                                if ( comp instanceof DefaultTreeCellRenderer ) {
                                    DefaultTreeCellRenderer dtcr =
                                            (DefaultTreeCellRenderer)comp;
                                    dtcr.setTextSelectionColor( selColor );
                                    dtcr.setBackgroundSelectionColor( selBGColor );
                                    dtcr.setBackgroundNonSelectionColor( bgColor );
                                }

                                // Opacity is put back only when it was on; a component that was
                                // not opaque was left unchanged.
                                if ( wasOp && (comp instanceof JComponent) ) {
                                    ((JComponent)comp).setOpaque( wasOp );
                                }
                            }
                        }
                    }

                    g.dispose();

                    // Example: bounds at (10,20) and loc (30,25), inside them, give loc (-20,-5);
                    // a point outside gives (-min(width,4), -min(height,4)), such as (-4,-4).
                    if ( loc != null ) {
                        if ( bounds.contains( loc ) ) {
                            loc.x = bounds.x - loc.x;
                            loc.y = bounds.y - loc.y;
                        }
                        else {
                            loc.x = -Math.min( bounds.width, 4 );
                            loc.y = -Math.min( bounds.height, 4 );
                        }

                        // When the CUtils.is1_7 flag is set, both offsets are negated, so (-20,-5)
                        // becomes (20,5).
                        if ( CUtils.is1_7 ) {
                            loc.x = -loc.x;
                            loc.y = -loc.y;
                        }
                    }
                }
                else {
                    img = null;
                }
            }
            else {
                img = null;
            }
        }
        else {
            img = null;
        }

        return img;
    }

    /**
     * An empty selection model that also carries the BoundPropertyChanges type; setSelectionModel
     * creates a new one in place of null.
     */
    protected static class WeakEmptySelectionModel
            extends JTree.EmptySelectionModel
            implements BoundPropertyChanges
    {
        public WeakEmptySelectionModel()
        {
        }
    }

    /**
     * This inner class is specialized to have a memory of paths.
     */
    protected class PersistentTreeModelHandler
            extends JTree.TreeModelHandler
    {
        protected PersistentTreeModelHandler()
        {
            super();
        }

        /**
         * JTree's own handler drops toggled paths under the changed node, so this override saves
         * the expanded paths and the selection first and restores them after the superclass has
         * rebuilt its state.
         */
        @Override
        public void treeStructureChanged( TreeModelEvent e )
        {
            // An event with no tree path is not passed to the superclass handler at all.
            if ( e != null ) {
                TreePath parentPath = e.getTreePath();

                if ( parentPath != null ) {
                    List<TreePath> expandPaths = new LinkedList<TreePath>();
                    // Captured before the superclass handler runs, which can clear the selection
                    // for the changed subtree.
                    TreePath[] selectPaths = getSelectionPaths();

                    // hasReallyBeenExpanded is used so that the alwaysShowHandles property cannot
                    // hide expansions that need restoring.
                    if ( hasReallyBeenExpanded( parentPath ) ) {
                        TreePath p;
                        for ( Enumeration<TreePath> paths = getDescendantToggledPaths( parentPath );
                              paths.hasMoreElements(); )
                        {
                            p = paths.nextElement();

                            // The model fires after it has changed, so isValidPath keeps only
                            // paths that still resolve in the new structure; paths to removed
                            // nodes are not expanded again.
                            if ( isExpanded( p ) && isValidPath( p ) ) {
                                expandPaths.add( p );
                            }
                        }
                    }

                    // Invalid selections are nulled in place, as in setComparator, and the array
                    // is handed back to setSelectionPaths at the end.
                    if ( selectPaths != null ) {
                        for ( int i = 0; i < selectPaths.length; i++ ) {
                            if ( ! isValidPath( selectPaths[i] ) ) {
                                selectPaths[i] = null;
                            }
                        }
                    }

                    // Runs between saving and restoring because this is where JTree discards the
                    // expansion state of the changed subtree.
                    super.treeStructureChanged( e );

                    TreePath p;
                    // When the one remembered path is the root and the root is now a leaf, it is
                    // left collapsed; any other single path is expanded again.
                    if ( expandPaths.size() == 1 ) {
                        p = expandPaths.get(0);
                        // a leaf root is not re-expanded
                        Object o = p.getLastPathComponent();
                        TreeModel m = getModel();
                        // The test passes when o is not the root, or when the root still has
                        // children.
                        if ( (o != m.getRoot()) || (! m.isLeaf(o)) ) {
                            setExpandedState( p, true );
                        }
                    }
                    else {
                        for ( Iterator<TreePath> itr = expandPaths.iterator(); itr.hasNext(); ) {
                            setExpandedState( itr.next(), true );
                        }
                    }

                    // Applied after re-expansion so that selected rows inside restored subtrees
                    // are visible when they are selected.
                    setSelectionPaths( selectPaths );
                }
            }
        }
    } // End class SortedJTree.PersistentTreeModelHandler

    /**
     * Sample frame that shows a SortedJTree with controls to change the comparator, flip the sort
     * order, edit nodes, fire reload and structure events, toggle large-model mode and swap
     * models.
     */
    public static class Test
            extends JFrame
    {
        /**
         * Orders DefaultMutableTreeNode instances by their user objects as case-insensitive
         * strings. A node that is not one, or has a null user object, sorts before any node with a
         * value. User objects are cast to String, so the sample models must hold strings only.
         */
        private static class DefaultTestComparator
                implements Comparator<Object>
        {
            @Override
            public int compare( Object o1, Object o2 )
            {
                Object value1, value2;
                int comp;
                if ( o1 instanceof DefaultMutableTreeNode ) {
                    value1 = ((DefaultMutableTreeNode)o1).getUserObject();
                }
                else {
                    value1 = null;
                }
                if ( o2 instanceof DefaultMutableTreeNode ) {
                    value2 = ((DefaultMutableTreeNode)o2).getUserObject();
                }
                else {
                    value2 = null;
                }

                if ( value1 != null ) {
                    if ( value2 != null ) {
                        comp = String.CASE_INSENSITIVE_ORDER.compare(
                                (String)value1, (String)value2 );
                        // Distinct nodes with equal labels, such as two children both named "a",
                        // get a nonzero result from their identity hashes, so the comparator does
                        // not treat them as the same node.
                        if ( (comp == 0) && (o1 != o2) ) {
                            comp = System.identityHashCode(o1)
                                - System.identityHashCode(o2);
                        }
                    }
                    else {
                        // Only o1 has a value, so it sorts after o2.
                        comp = 1;
                    }
                }
                else if ( value2 != null ) {
                    comp = -1;
                }
                else {
                    comp = 0;
                }

                return( comp );
            }

            @Override
            public String toString()
            {
                return "String.CASE_INSENSITIVE_ORDER";
            }
        }

        /**
         * Negates the case-insensitive order; toString supplies the label shown in the combo box.
         */
        private static class ReverseComparator
                extends DefaultTestComparator
        {
            public ReverseComparator()
            {
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return -super.compare( o1, o2 );
            }

            @Override
            public String toString() {
                return "reverse "+super.toString();
            }
        }

        /**
         * Orders any non-null objects by identity hash, which gives an arbitrary but repeatable
         * order within one run; null sorts first.
         */
        private static class IdentityComparator
                implements Comparator<Object>
        {
            public int compare( Object o1, Object o2 )
            {
                int comp;

                if ( o1 != null ) {
                    if ( o2 != null ) {
                        comp = System.identityHashCode(o1)
                            - System.identityHashCode(o2);
                    }
                    else {
                        comp = 1;
                    }
                }
                else if ( o2 != null ) {
                    comp = -1;
                }
                else {
                    comp = 0;
                }

                return( comp );
            }

            @Override
            public String toString()
            {
                return "System.identityHashCode";
            }
        }

        /**
         * Final so the anonymous listeners below can reach it.
         */
        private final SortedJTree tree;

        public Test()
        {
            super( "SortedJTree test" );

            Container pane;
            Container row;
            JPanel cont = new CGenericPanel( new BorderLayout(0, 8) );
            cont.setBorder( BorderFactory.createEmptyBorder( 10, 10, 18, 10 ) );

            // Starts from JTree's built-in sample model, and the comparator is replaced right away
            // so the combo box can list that same instance.
            tree = new SortedJTree( getDefaultTreeModel() );
            tree.setComparator( new DefaultTestComparator() );
            tree.setEditable( true );
            tree.setShowsRootHandles( false );

            JScrollPane scrl = new JScrollPane( tree );
            cont.add( scrl, BorderLayout.CENTER );

            pane = new Box( BoxLayout.PAGE_AXIS );

            row = new Box( BoxLayout.LINE_AXIS );
            // The combo box displays each comparator through its toString; the first entry is the
            // instance installed just above.
            final JComboBox comparatorChoice = new JComboBox(
                    new Object[] {
                        tree.getComparator(),
                        new ReverseComparator(),
                        new IdentityComparator()
            } );
            // Matches by equals, which for these comparators is identity, so the installed
            // comparator appears selected.
            comparatorChoice.setSelectedItem( tree.getComparator() );
            row.add( comparatorChoice );
            row.add( Box.createHorizontalStrut( 8 ) );

            final JButton sortOrderToggle = new JButton( "^" );
            row.add( sortOrderToggle );
            pane.add( row );

            row = new Box( BoxLayout.LINE_AXIS );
            row.add( Box.createHorizontalGlue() );
            JButton resetButton = new JButton(
                    GUIResources.getText( "button", "Reset" ) );
            row.add( resetButton );
            JButton reloadButton = new JButton(
                    GUIResources.getText( "button", "Reload" ) );
            row.add( reloadButton );
            JButton modelButton = new JButton(
                    GUIResources.getText( "button", "Model" ) );
            row.add( modelButton );
            pane.add( row );

            cont.add( pane, BorderLayout.PAGE_START );

            row = new Box( BoxLayout.LINE_AXIS );
            final JTextField textfield = new JTextField();
            row.add( textfield );
            row.add( Box.createHorizontalStrut( 6 ) );
            JButton addButton = new JButton( "+" );
            row.add( addButton );
            JButton removeButton = new JButton( "-" );
            row.add( removeButton );
            JCheckBox largeToggle = new JCheckBox( "Large Model", tree.isLargeModel() );
            row.add( largeToggle );

            cont.add( row, BorderLayout.PAGE_END );

            comparatorChoice.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    tree.setComparator(
                            (Comparator<Object>)comparatorChoice.getSelectedItem() );
                }
            } );

            sortOrderToggle.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The action command defaults to the button text, so "v" means the tree is
                    // currently reversed; a click from "^" sets reverse on and shows "v", and the
                    // next click turns it off again.
                    boolean descend = "v".equals( e.getActionCommand() );
                    if ( descend ) {
                        tree.setReverseSort( false );
                        sortOrderToggle.setText( "^" );
                    }
                    else {
                        tree.setReverseSort( true );
                        sortOrderToggle.setText( "v" );
                    }
                }
            } );

            addButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Edits must go to the model the sorter wraps; the sorter itself is only
                    // unwrapped to reach that DefaultTreeModel.
                    TreeModel model = tree.getModel();
                    if ( model instanceof TreeSorter ) {
                        model = ((TreeSorter)model).getModel();
                    }
                    if ( model instanceof DefaultTreeModel ) {
                        DefaultTreeModel treeModel = (DefaultTreeModel)model;
                        TreePath p = tree.getSelectionPath();

                        // Nothing happens without a selection; the text field's content becomes
                        // the new child's label.
                        if ( p != null ) {
                            MutableTreeNode parent = (MutableTreeNode)p.getLastPathComponent();
                            MutableTreeNode n = new DefaultMutableTreeNode( textfield.getText() );

                            // The node is appended at the end of the wrapped model's children; its
                            // shown position comes from the sorter's ordering.
                            treeModel.insertNodeInto( n, parent, parent.getChildCount() );

                            tree.expandPath( p );
                        }
                    }
                }
            } );

            removeButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    TreeModel model = tree.getModel();
                    if ( model instanceof TreeSorter ) {
                        model = ((TreeSorter)model).getModel();
                    }
                    if ( model instanceof DefaultTreeModel ) {
                        DefaultTreeModel treeModel = (DefaultTreeModel)model;
                        TreePath p = tree.getSelectionPath();

                        if ( p != null ) {
                            MutableTreeNode node = (MutableTreeNode)p.getLastPathComponent();

                            // The root has no parent and is never removed.
                            if ( node != null && node.getParent() != null ) {
                                treeModel.removeNodeFromParent( node );
                            }
                        }
                    }
                }
            } );

            resetButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    TreeModel model = tree.getModel();
                    if ( model instanceof TreeSorter ) {
                        model = ((TreeSorter)model).getModel();
                    }
                    if ( model instanceof DefaultTreeModel ) {
                        DefaultTreeModel treeModel = (DefaultTreeModel)model;
                        TreeNode root = (TreeNode)treeModel.getRoot();
                        // Clearing and then restoring the same root makes the model fire two
                        // whole-tree structure changes, which exercises
                        // PersistentTreeModelHandler's restore of expansion and selection.
                        treeModel.setRoot( null );
                        treeModel.setRoot( root );
                    }
                }
            } );
            reloadButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    TreeModel model = tree.getModel();
                    if ( model instanceof TreeSorter ) {
                        model = ((TreeSorter)model).getModel();
                    }
                    if ( model instanceof DefaultTreeModel ) {
                        DefaultTreeModel treeModel = (DefaultTreeModel)model;
                        // reload on the selected node fires a structure change rooted at that node
                        // instead of at the whole tree.
                        TreePath p = tree.getSelectionPath();

                        if ( p != null ) {
                            MutableTreeNode node = (MutableTreeNode)p.getLastPathComponent();

                            if ( node != null ) {
                                treeModel.reload( node );
                            }
                        }
                    }
                }
            } );

            largeToggle.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Large-model mode is a JTree setting; the checkbox only mirrors it.
                    tree.setLargeModel( ((AbstractButton)e.getSource()).isSelected() );
                }
            } );

            DefaultMutableTreeNode n;
            DefaultMutableTreeNode node = n = new DefaultMutableTreeNode( "root" );
            final DefaultTreeModel originalModel = new DefaultTreeModel( node );

            modelButton.addActionListener( new ActionListener() {
                // Holds the model to install on the next click. The first click installs
                // originalModel and keeps the sample model; the following clicks swap the two back
                // and forth.
                TreeModel oldModel = originalModel;
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if ( oldModel == null ) {
                        oldModel = originalModel;
                    }
                    TreeModel newModel = oldModel;

                    // The sorter is unwrapped so the saved value is the raw model, which setModel
                    // can later hand to the existing sorter again.
                    oldModel = tree.getModel();

                    if ( oldModel instanceof TreeSorter ) {
                        oldModel = ((TreeSorter)oldModel).getModel();
                    }

                    tree.setModel( newModel );
                }
            } );

            // Inserts at mixed indices leave the raw order unsorted: z@0 gives [z], x@0 gives
            // [x,z], a@1 gives [x,a,z], y@0 gives [y,x,a,z], and appending j, g and h gives
            // [y,x,a,z,j,g,h].
            DefaultMutableTreeNode p = n;
            n = new DefaultMutableTreeNode( "z" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "x" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "a" );
            originalModel.insertNodeInto( n, p, 1 );
            n = new DefaultMutableTreeNode( "y" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "j" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "g" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "h" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            p = n;
            n = new DefaultMutableTreeNode( "f" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "d" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "c" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "e" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "b" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );


            // "vowels" and then "rhyming" go in at index 0, so the root's raw order ends as
            // [rhyming, vowels, y, x, a, z, j, g, h], while the default comparator shows a, g, h,
            // j, rhyming, vowels, x, y, z.
            p = node;
            n = new DefaultMutableTreeNode( "vowels" );
            originalModel.insertNodeInto( n, p, 0 );
            p = n;
            n = new DefaultMutableTreeNode( "a" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "u" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "o" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "i" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "e" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );


            p = node;
            n = new DefaultMutableTreeNode( "rhyming" );
            originalModel.insertNodeInto( n, p, 0 );
            p = n;
            n = new DefaultMutableTreeNode( "t" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "p" );
            originalModel.insertNodeInto( n, p, 0 );
            n = new DefaultMutableTreeNode( "c" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "b" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "e" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "d" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "v" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "g" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );
            n = new DefaultMutableTreeNode( "z" );
            originalModel.insertNodeInto( n, p, p.getChildCount() );


            // The children below are added to the model the tree shows now, which is JTree's
            // sample model rather than originalModel.
            TreeModel defaultModel = tree.getModel();
            if ( defaultModel instanceof TreeSorter ) {
                defaultModel = ((TreeSorter)defaultModel).getModel();
            }
            if ( defaultModel instanceof DefaultTreeModel ) {
                DefaultTreeModel defModel = (DefaultTreeModel)defaultModel;
                // The loop ends as soon as colorsNode differs from the root; when no child is
                // labelled "colors" the groups are added to the root itself.
                p = (DefaultMutableTreeNode)defModel.getRoot();
                Enumeration<?> children = p.children();
                DefaultMutableTreeNode colorsNode = p;

                // falls back to the root if there is no "colors" child
                for ( ; (colorsNode == p) && children.hasMoreElements(); ) {
                    n = (DefaultMutableTreeNode)children.nextElement();
                    if ( "colors".equals( n.getUserObject() ) ) {
                        colorsNode = n;
                    }
                }

                // Each group is inserted at index 0 and its colours at mixed positions, so the
                // sorter has to reorder both levels.
                p = colorsNode;
                n = new DefaultMutableTreeNode( "reds" );
                defModel.insertNodeInto( n, p, 0 );
                p = n;
                n = new DefaultMutableTreeNode( "brick" );
                defModel.insertNodeInto( n, p, 0 );
                n = new DefaultMutableTreeNode( "crimson" );
                defModel.insertNodeInto( n, p, 0 );
                n = new DefaultMutableTreeNode( "vermilion" );
                defModel.insertNodeInto( n, p, p.getChildCount() );
                n = new DefaultMutableTreeNode( "candy apple" );
                defModel.insertNodeInto( n, p, p.getChildCount() );


                p = colorsNode;
                n = new DefaultMutableTreeNode( "blues" );
                defModel.insertNodeInto( n, p, 0 );
                p = n;
                n = new DefaultMutableTreeNode( "azure" );
                defModel.insertNodeInto( n, p, 0 );
                n = new DefaultMutableTreeNode( "cobalt" );
                defModel.insertNodeInto( n, p, 0 );
                n = new DefaultMutableTreeNode( "navy" );
                defModel.insertNodeInto( n, p, p.getChildCount() );
                n = new DefaultMutableTreeNode( "sky" );
                defModel.insertNodeInto( n, p, p.getChildCount() );


                p = colorsNode;
                n = new DefaultMutableTreeNode( "purples" );
                defModel.insertNodeInto( n, p, 0 );
                p = n;
                n = new DefaultMutableTreeNode( "indigo" );
                defModel.insertNodeInto( n, p, 0 );
                n = new DefaultMutableTreeNode( "violet" );
                defModel.insertNodeInto( n, p, 0 );
                n = new DefaultMutableTreeNode( "heliotrope" );
                defModel.insertNodeInto( n, p, p.getChildCount() );
                n = new DefaultMutableTreeNode( "mauve" );
                defModel.insertNodeInto( n, p, p.getChildCount() );
            }

            tree.expandPath( new TreePath( node.getPath() ) );

            setContentPane( cont );

            setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
            setSize( 400, 400 );
            setVisible( true );
        }

        public static void main( String[] args )
        {
            new Test();
        }
    } // End class SortedJTree.Test
}

/*
 * Turns clicks on a table header into sorting through the table's TableSorter and shows which
 * column is sorted and in which direction. setTable requires a sorter, then registers one delegate
 * listener on the table's "sorter" property and on the sorter's "sortColumn" property;
 * propertyChange moves that listener when the sorter is replaced and repaints on model events.
 * MouseHandler tracks press, release and popup state and calls setSortedColumn, which converts the
 * view column to a model column and calls sortByColumn. setUI rebuilds the custom renderer after
 * the look and feel is installed. DefaultHeaderRenderer decorates the look and feel's header
 * component with ascending or descending icons. On the Mac 10.5 path no renderer is made, and
 * NewMacHeaderSynchronizer writes the sorted column and direction into header client properties
 * instead.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.TableHeaderUI;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p>A TableHeader that enables sorting when it is clicked on.
 * </p><p>
 * This TableHeader requires the table to provide a TableSorter, either as its TableModel
 * or as the sorter of a MultiListTable.  An IllegalArgumentException will be thrown from
 * setTable otherwise.
 * </p>
 *
 * @see TableSorter
 */

public class SortableTableHeader extends GenericTableHeader implements PropertyChangeListener
{

   /**
    * Built by setUI through createHeaderRenderer. It is null while super.setUI runs and on the Mac
    * 10.5 path, and in both cases getDefaultRenderer falls back to the look and feel renderer.
    */
   private TableCellRenderer sortableHeaderRenderer;
   /**
    * The same delegate instance is added to the table and to its sorter, so later remove calls
    * must pass this exact object. setTable replaces it for each non-null table and nulls it when
    * detaching.
    */
   private PropertyChangeListener propertyChangeListenerDelegate;


   public SortableTableHeader(TableColumnModel cm)
   {
      super(cm);

      // Add a listener to handle sorting on clicks.

      addMouseListener(new MouseHandler());
      
   }

   /**
    * Sets the <code>JTable</code> that contains this <code>TableHeader</code>
    * and listens to the table's sorter for sort column changes.
    */
   public void setTable(JTable t)
   {
      // A non-null table passes only if it is a MultiListTable whose getSorter is non-null, or if
      // its model is a TableSorter. A null table is accepted and falls through to the reset branch
      // below.
      if  (
          t != null
          &&
         (!(t instanceof MultiListTable) || ((MultiListTable)t).getSorter() == null)
          &&
          !(t.getModel() instanceof TableSorter)
          )
         {
         // Fail early if there is no sorter to work with.
         throw new IllegalArgumentException("SortableTableHeader only works with a TableSorter TableModel.");
         }
      
      // The old table is detached before super.setTable replaces it, so its "sorter" and
      // "sortColumn" registrations are removed with the delegate that added them.
      JTable oldTable = getTable();
      if  (oldTable != null)
          {
          oldTable.removePropertyChangeListener("sorter", propertyChangeListenerDelegate);
          // The sorter is looked up again rather than cached, so if the sorter changed while this
          // header was attached, the lookup finds the one propertyChange rewired the delegate
          // onto.
          TableSorter sorter = TableSorter.getTableSorter(oldTable);
          if  (sorter != null && propertyChangeListenerDelegate != null)
              {
              sorter.removePropertyChangeListener("sortColumn", propertyChangeListenerDelegate);
              }
          propertyChangeListenerDelegate = null;
          }
      super.setTable(t);
      // The table is read back from the superclass, so the wiring below targets whatever
      // super.setTable actually stored.
      t = getTable();
      if  (t != null)
          {
          // A fresh delegate per table means no registration can be shared between the old table
          // and the new one.
          propertyChangeListenerDelegate = new WeakPropertyChangeDelegate(this);
          t.addPropertyChangeListener("sorter", propertyChangeListenerDelegate);
          TableSorter sorter = TableSorter.getTableSorter(t);
          if  (sorter != null)
              {
              sorter.addPropertyChangeListener("sortColumn", propertyChangeListenerDelegate);
              }
          // Keeps the header's columns in step with the new table's column model, which the
          // constructor argument may not match.
          setColumnModel(t.getColumnModel());
          }
      else
          {
          //
          // Force the column model back to something valid.
          //
          setColumnModel(createDefaultColumnModel());
          }
   }
   

    public void setUI(TableHeaderUI ui) {
        // Clear the custom renderer so the UI is installed against the look and feel renderer.
        sortableHeaderRenderer = null;
        super.setUI(ui);
        // Created after super.setUI, so the renderer's constructor copies the horizontal alignment
        // from the look and feel renderer that was just installed.
        sortableHeaderRenderer = createHeaderRenderer(this);
    }
    


   /**
    * Returns tool tip text for this <code>TableHeader</code>.
    * If no other tool tip is set, a hint about sorting by the column is returned
    * for sortable columns.
    */
   public String getToolTipText(MouseEvent event)
   {
      // The sorting hints are only a fallback: any tool tip text from the superclass wins.
      String tooltip = super.getToolTipText(event);
      if  (tooltip == null)
          {
          // getColumnIndexAtX returns -1 when x lies past the last column, and that case yields no
          // hint.
          int column = columnModel.getColumnIndexAtX(event.getX());
          if (column >= 0)
              {
              TableColumn aColumn = columnModel.getColumn(column);
              int modelColumn = aColumn.getModelIndex();
              TableSorter sorter = TableSorter.getTableSorter(getTable());
              if (  sorter != null && sorter.isColumnSortable(modelColumn))
                  {
                  // Sortability and the current column are checked against the model index, so the
                  // hint still follows the column after the user moves it.
                  if (  modelColumn == sorter.getCurrentColumn()) 
                      {
                      tooltip = GUIResources.getText("tooltip", "Click to reverse sort order");
                      }
                  else
                      {
                      tooltip = GUIResources.getText("tooltip", "Click to sort by column");
                      }
                  }
              }
          }
      
      return tooltip;
  }
      
   /**
    * Uses the superclass location only when the superclass supplied the text itself; for the
    * sorting hint it uses getDefaultToolTipLocation.
    */
   public Point getToolTipLocation(MouseEvent event)
      {
      final Point p;
      if (  super.getToolTipText(event) != null)
          {
          p = super.getToolTipLocation(event);       
          }
      else
          {
          p = getDefaultToolTipLocation(event);
         }
      return p;
      }


   /**
    * Returns our own renderer instance if one was created, otherwise the look and feel renderer.
    */
   public TableCellRenderer getDefaultRenderer() 
   {
       // May return null-backed fallback behaviour: after setUI on the Mac 10.5 path this field is
       // null, so the look and feel renderer is returned.
       if (sortableHeaderRenderer != null) {
           return sortableHeaderRenderer;
       }
       return super.getDefaultRenderer();
   }

   /**
    * Returns the renderer provided by the look and feel.
    */
   public TableCellRenderer getDefaultLAFRenderer() 
   {
       // DefaultHeaderRenderer calls this rather than getDefaultRenderer, which would hand back
       // the renderer itself and make it call itself without end.
       return super.getDefaultRenderer();
   }


   /**
    * Changes the sort column of the table to the given view column.
    */
   public void setSortedColumn(int col)
   {
       final JTable jtable = getTable();
       if (jtable != null) {
           // convertColumnIndexToModel returns -1 for a negative view index, so a click outside
           // any column changes nothing.
           int column = jtable.convertColumnIndexToModel(col);
           
           if ( column >= 0)
           {
              final TableSorter sorter = TableSorter.getTableSorter(jtable);
              if (sorter != null) {
                  // Which order results is left to sortByColumn. The header only repaints
                  // afterwards, even when no sorter was found.
                  sorter.sortByColumn(column);
              }
              repaint();
           }
       }
   }
   
   
   
   public int getSortedColumn()
   {
       int sortedColumn;
       JTable jtable = getTable();
       if (jtable != null) 
           {
           TableSorter sorter = TableSorter.getTableSorter(jtable);
           if (sorter != null) 
               {
               // Converts the sorter's model column to its current view position. For example, if
               // model column 3 has been dragged to the front, the result is 0. It is -1 when the
               // column is not in the view.
               sortedColumn = jtable.convertColumnIndexToView(sorter.getCurrentColumn());
               }
           else
               {
               sortedColumn = -1;
               }
           }
       else
           {
           sortedColumn = -1;
           }
       
       return sortedColumn;
   }
   
   
   /**
    * With no sorter, ascending stays false, so the result is true.
    */
   public boolean isReverseOrder()
   {
      boolean ascending;
      TableSorter sorter = TableSorter.getTableSorter(getTable());
      if (sorter != null) 
          {
          ascending = sorter.isAscending();
          }
      else
          {
          ascending = false;
          }
      return !ascending;
   }


    // implements java.beans.PropertyChangeListener

   /**
    * Moves the sort column listener when the table's sorter is replaced and
    * repaints the header when the table model fires a change.
    */
   public void propertyChange(PropertyChangeEvent event)
   {
      // Replacing the sorter moves the delegate's "sortColumn" registration from the old sorter to
      // the new one. The table's own "sorter" registration stays in place.
      String propname = event.getPropertyName();
      if ("sorter".equals(propname))
         {
         TableSorter oldSorter = (TableSorter)event.getOldValue();
         if (oldSorter != null)
             {
             oldSorter.removePropertyChangeListener("sortColumn", propertyChangeListenerDelegate);
             }

         TableSorter newSorter = (TableSorter)event.getNewValue();
         if (newSorter != null)
            {
            newSorter.addPropertyChangeListener("sortColumn", propertyChangeListenerDelegate);
            }
         }
      else if (event.getSource() == getTable().getModel())
          {
          //
          // repaint the header when the model changes ...
          //
          repaint();
          }
   }
   
   
   //
   // Factory method to produce the custom renderer we want to render the sort indicators with.
   // On Mac OS X 10.5 the look and feel draws the indicators itself, so no renderer is created.
   //
   protected static TableCellRenderer createHeaderRenderer(final SortableTableHeader hdr) 
   {
      // On the Mac 10.5 path the synchronizer feeds the look and feel through client properties.
      // Returning null leaves the look and feel renderer in use.
      if (CUtils.isMac_10_5) {
          NewMacHeaderSynchronizer.attachInstance(hdr);
          return null;
      } else {
          return new DefaultHeaderRenderer(hdr);
      }
   }

   
   public static Icon getAscendingSortIcon() 
   {
       // A look and feel icon wins; the painted triangle is used only when none is installed.
       Icon icon = UIManager.getIcon("Table.ascendingSortIcon");
       if (icon == null) {
           icon = AscendingSortIndicatorIcon.INSTANCE;
       }
       return icon;
   }


   public static Icon getDescendingSortIcon() 
   {
       Icon icon = UIManager.getIcon("Table.descendingSortIcon");
       if (icon == null) {
           icon = DescendingSortIndicatorIcon.INSTANCE;
       }
       return icon;
   }

   
   public static Icon getNaturalSortIcon() 
   {
       // No fallback is given, so the result may be null. Callers that set it as an icon then
       // leave the header with no icon.
       return UIManager.getIcon("Table.naturalSortIcon");
    }


   /**
    * Sorts only on a full click that started inside the header and involved no popup trigger.
    * Entering or leaving clears all three flags, so a press, an exit and a later release never
    * sort, because press is false by the time the click is checked.
    */
   protected class MouseHandler extends MouseAdapter
   {
      private boolean press;
      private boolean release;
      private boolean popup;
       
          

       public void mouseClicked(MouseEvent e) {
           // Only sort when a press and a release were both seen and
           // no popup trigger was involved; then reset all states.
           popup |= e.isPopupTrigger();
           if (press && release && !popup) {
               // Uses this header's column model, so the view index is passed on to
               // setSortedColumn.
               int viewColumn = getColumnModel().getColumnIndexAtX(e.getX());
               if  (viewColumn >= 0) {
                   setSortedColumn(viewColumn);
               }
           }
           popup = false;
           release = false;
           press = false;
       }


       public void mousePressed(MouseEvent e) {
           // Mousing down 
           release = false;
           press = true;
           // Assigned rather than ORed, so a popup flag left over from an earlier gesture is
           // dropped at each new press.
           popup = e.isPopupTrigger();
       }
       
       public void mouseReleased(MouseEvent e) {
           release = true;
           popup |= e.isPopupTrigger();
       }
         
       public void mouseEntered(MouseEvent e) {
           popup = false;
           release = false;
           press = false;
       }
       
       public void mouseExited(MouseEvent e) {
           popup = false;
           release = false;
           press = false;
       }
        

   }
   
   
   /**
    * Reports a fixed 10 by 10 size, but paintIcon sizes the triangle from the component instead.
    */
   protected abstract static class AbstractSortIndicatorIcon implements Icon
   {
      /**
       * Black at alpha 128 out of 255, so the triangle is half transparent over the header.
       */
      protected static final Color DEFAULT_SORT_COLOR = new Color(0, 0, 0, 128);

      public int getIconWidth(){return 10;}
      public int getIconHeight(){return 10;}
      

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
          ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          // The triangle is two thirds of the component's height on each side. For example, a 24
          // pixel high header gives a 16 by 16 triangle.
          int height = 2 * c.getHeight() / 3;
          g.setColor(getSortIconColor());
          g.fillPolygon(getTriangle(x, y, height, height));
      }
      
      
      protected abstract Polygon getTriangle(int x, int y, int width, int height);
      
      protected static Color getSortIconColor() 
      {
          // A "Table.sortIconColor" entry from the look and feel overrides the default colour.
          Color c = UIManager.getColor("Table.sortIconColor");
          if (c == null) {
              c = DEFAULT_SORT_COLOR;
          }
          return c;
      }
   }
   
   
   public static class AscendingSortIndicatorIcon extends AbstractSortIndicatorIcon
   {
       /**
        * The icon holds no state, so one shared instance serves every header.
        */
       public static final AscendingSortIndicatorIcon INSTANCE = new AscendingSortIndicatorIcon();
      
      protected Polygon getTriangle(int x, int y, int width, int height)
      {
         // The apex is at the top. For x=0, y=0, width and height 16, the points are (0,16), (8,0)
         // and (16,16).
         return new Polygon(new int[]{x, x + (width/2), x + width}, new int[]{y + height, y, y + height}, 3);
      }
   }
   
   
   public static class DescendingSortIndicatorIcon extends AbstractSortIndicatorIcon
   {
       public static final DescendingSortIndicatorIcon INSTANCE = new DescendingSortIndicatorIcon();
      
      protected Polygon getTriangle(int x, int y, int width, int height)
      {
         // The same base points mirrored, so the apex is at the bottom: (0,0), (8,16) and (16,0)
         // for a 16 pixel triangle.
         return new Polygon(new int[]{x, x + (width/2), x + width}, new int[]{y, y + height, y}, 3);
      }
   }

   
   
   /**
    * Decorates the component returned by the look and feel renderer. A JLabel or AbstractButton
    * gets the sort icon set on it directly. Any other component is wrapped as the single child of
    * this label, and paintChildren draws the indicator over it. Marking it UIResource tells Swing
    * it belongs to the UI.
    */
   protected static class DefaultHeaderRenderer
       extends JLabel
       implements TableCellRenderer, UIResource
   {

       protected static Border VISTA_BORDER;

 
       static {
           // The padding border is chosen only when CUtils.isVista holds and the major, minor and
           // update version fields are at or below 6, 0 and 4. Otherwise the field stays null and
           // no border is applied.
           if (CUtils.isVista 
                 && (CUtils.JAVA_VERSION_MAJOR <= 6) 
                   && (CUtils.JAVA_VERSION_MINOR <= 0) 
               && (CUtils.JAVA_VERSION_UPDATE <= 4)) {
               
               //
               // Older Java releases on Vista get a padding border on the header renderer.
               //
               
               VISTA_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
               
           } else {
               VISTA_BORDER = null;
           }
       }
       

       protected SortableTableHeader header;
       
       /**
        * The wrapped child, set only for components that are neither JLabel nor AbstractButton. It
        * is cleared by removeNotify and by setComponent(null).
        */
       protected Component component;
       /**
        * The direction last read from the sorter, kept so paintChildren can choose the icon.
        */
       protected boolean ascending;
      
       private DefaultHeaderRenderer(SortableTableHeader hdr)
       {
           super();
           setOpaque(false);
           // A 1 by 1 GridLayout makes the wrapped child fill this label completely.
           setLayout(new GridLayout(1, 1));
           
           header = hdr;
           
           // Try to pick up the alignment from the appropriate bean property
           // if it has been set on the original renderer.
           TableCellRenderer defaultRenderer = header.getDefaultLAFRenderer();
           // Only JLabel and AbstractButton expose the alignment; any other renderer keeps
           // JLabel's default.
           if (defaultRenderer instanceof JComponent) {
               if (defaultRenderer instanceof JLabel) {
                   setHorizontalAlignment(((JLabel)defaultRenderer).getHorizontalAlignment());
               } else if (defaultRenderer instanceof AbstractButton) {
                   setHorizontalAlignment(((AbstractButton)defaultRenderer).getHorizontalAlignment());
               }
           }
       }
       
       public void addNotify()
       {
           super.addNotify();
           // The child is attached only once this label has a parent; setComponent relies on this
           // when it defers adding.
           if (component != null) add(component);
       }
       
       
       public void removeNotify()
       {
           super.removeNotify();
           // Dropping the child and the reference means a stale wrapped component cannot be shown
           // after this label leaves its parent.
           removeAll();
           component = null;
       }
       

       public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int col) 
       {
           // The look and feel component is reused and modified in place, so the changes below
           // must undo themselves for columns that are not sorted.
           Component c = header.getDefaultLAFRenderer().getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, col);
           
           // Null out the preferred size so the component sizes itself from its content;
           // the layout on this component is a GridLayout.
           //
           if (c instanceof JLabel) {
               ((JLabel)c).setHorizontalAlignment(getHorizontalAlignment());
               ((JLabel)c).setPreferredSize(null);
           } else if (c instanceof AbstractButton) {
               ((AbstractButton)c).setHorizontalAlignment(getHorizontalAlignment());
               ((AbstractButton)c).setPreferredSize(null);
           }

           // The range check keeps convertColumnIndexToModel to valid view indexes, for example a
           // col of -1 passed by a UI measuring the header.
           if  (col >= 0 && col < table.getColumnCount())
           {
               int column = table.convertColumnIndexToModel(col);
               TableSorter sorter = TableSorter.getTableSorter(table);
               // The indicator shows only on the sorter's current column, and only if that column
               // is sortable.
               if  (sorter != null && column == sorter.getCurrentColumn() && sorter.isColumnSortable(column))
               {
                   ascending = sorter.isAscending();
                   boolean wrapNeeded;
                   Icon icon;
                   if  (c instanceof JLabel) {
                       wrapNeeded = false;
                       // An Icon as the header value replaces the text, so the value is nulled and
                       // setIcon later centres the sort icon.
                       if (value instanceof Icon) {
                           // The header value is an icon: show it in place of text.
                           JLabel label = (JLabel)c;
                           icon = (Icon)value;
                           label.setText(null);
                           label.setIcon(icon);
                           value = null;
                       } else {
                           // The sort indicator icon may already be set up by the L&F.
                           icon = ((JLabel)c).getIcon();
                       }
                   } else if  (c instanceof AbstractButton) {
                       wrapNeeded = false;
                       icon = ((AbstractButton)c).getIcon();
                   } else {
                       // There is nothing to attach an icon to, so the component is wrapped and
                       // the indicator is painted over it.
                       wrapNeeded = true;
                       icon = null;
                   }
                   
                   if  (wrapNeeded) {
                       // Wrap the component so the sort indicator is painted over it.
                       setComponent(c);
                       // The renderer itself is returned, and the header paints it with the
                       // wrapped child inside.
                       c = this;
                   } else {
                       final Icon ascendingIcon = getAscendingSortIcon();
                       final Icon descendingIcon = getDescendingSortIcon();
                       final Icon naturalIcon = getNaturalSortIcon();
                       // Only replace missing icons or our own sort icons.
                       if (  (icon == null)
                                || (icon == ascendingIcon)
                                || (icon == descendingIcon)
                                || (icon == naturalIcon)
                           ) {
                           if (ascending) {
                               icon = ascendingIcon;
                           } else {
                               icon = descendingIcon;
                           }
                           setIcon(c, icon, value);
                       }                                        
                       // A single renderer instance serves every column, so a wrapped child left
                       // from an earlier column is cleared here.
                       setComponent(null);
                   }
               } else {
                   // Reset icons that we have modified to be the "natural" icon if they're an ascending or descending icon.
                   Icon icon;
                   if  (c instanceof JLabel) {
                       icon = ((JLabel)c).getIcon();
                       // An Icon header value is shown as the label icon only when the label has
                       // none yet.
                       if (icon == null && (value instanceof Icon)) {
                           // As above, the header value is an icon: show it in place of text.
                           JLabel label = (JLabel)c;
                           label.setText(null);
                           label.setIcon((Icon)value);
                           value = null;
                       }
                   } else if  (c instanceof AbstractButton) {
                       icon = ((AbstractButton)c).getIcon();
                   } else {
                       icon = null;
                   }
                   // Only non-UIResource icons identical to the sort icons are reset, so icons the
                   // look and feel installed are kept. If getNaturalSortIcon returns null, the
                   // icon is removed.
                   if  (  icon != null
                             && !(icon instanceof UIResource)
                             && (  icon == getAscendingSortIcon()
                                    || icon == getDescendingSortIcon())
                        ) {
                       setIcon(c, getNaturalSortIcon(), value);
                   }
               }
           }
           
           setText((value == null) ? "" : value.toString());
           
           // The border goes on the look and feel component, never on this wrapper.
           if (c != this && c instanceof JComponent && VISTA_BORDER != null) {
               ((JComponent)c).setBorder(VISTA_BORDER);
           }
           
           return c;
       }
       
       
       public Dimension getPreferredSize()
       {
           // While wrapping, the header is sized by the wrapped child, not by this label's own
           // text.
           if (component != null) {
               return component.getPreferredSize();
           } else {
               return super.getPreferredSize();
           }
       }
       
       
       public void paintComponent(Graphics g) 
       {
           // Nothing is painted for the renderer itself; only the wrapped child.
       }
       
       
       /**
        * After the child paints, an outline is drawn around it and the icon is placed in a square
        * at its right edge. For a child at x 0, 100 wide and 20 high, the icon starts at x 80.
        */
       public void paintChildren(Graphics g)
       {
           super.paintChildren(g);
           g.drawRect(component.getX(), component.getY(), component.getWidth(), component.getHeight());
           Icon icon;
           if (ascending) {
               icon = getAscendingSortIcon() ;
           } else {
               icon = getDescendingSortIcon();
           }
           if (icon != null) {
               icon.paintIcon(this, g, component.getX() + component.getWidth() - component.getHeight(), component.getY());
           }
       }
       
       
       /**
        * Repaint requests are ignored, the usual practice for renderers that are painted by
        * stamping rather than as live components.
        */
       public void repaint(long tm, int x, int y, int width, int height) {}
       public void repaint(Rectangle r) {}
       public void repaint() {}
       
       /**
        * Does not fire property change events.
        */
       protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
       }
   
   
       /**
        * Does not fire property change events.
        */
       public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
       }   
       
       
       protected void setComponent(Component c)
       {
           component = c;
           // Children are only swapped when some are already attached; otherwise the stored
           // component is added later by addNotify.
           if (getComponentCount() > 0) {
               removeAll();
               if (c != null) add(c);
           }
       }
       
       
       /**
        * Sets the icon of the component; if the value has no text, the icon is
        * centered and the text cleared.
        * 
        * @param icon The icon to set.
        * @param value The header value shown as text.
        */
       private void setIcon(Component c, Icon icon, Object value) 
       {
           // Blank text counts as no text. For example, a value of "  " makes the icon centred on
           // its own.
           if (value == null || value.toString().trim().length() == 0) {
               value = null;
           }
           if  (c instanceof JLabel) {
               JLabel label = (JLabel)c;
               label.setIcon(icon);
               if (value == null) {
                   label.setHorizontalTextPosition(JLabel.CENTER);
                   label.setHorizontalAlignment(JLabel.CENTER);
                   // Fixes the preferred size at the value computed now, before the text is
                   // cleared.
                   label.setPreferredSize(label.getPreferredSize());
                   label.setText(null);
               } else {
                   // LEADING puts the text on the leading side, so the sort icon follows the
                   // header text.
                   label.setHorizontalTextPosition(JLabel.LEADING);
               }
           } else if  (c instanceof AbstractButton) {
               AbstractButton button = (AbstractButton)c;
               button.setIcon(icon);
               if (value == null) {
                   button.setHorizontalTextPosition(JLabel.CENTER);
                   button.setHorizontalAlignment(JLabel.CENTER);
                   button.setPreferredSize(button.getPreferredSize());
                   button.setText(null);
               } else {
                   button.setHorizontalTextPosition(JLabel.LEADING);
               }
           }
       }
       
   }
   
   
   /**
    * Listens for sorts and column model changes and keeps the header's selected column
    * and sort direction client properties synchronized with the table's sorter.
    */
   private static class NewMacHeaderSynchronizer implements PropertyChangeListener, TableColumnModelListener
   {
      
      /**
       * Weak references keep the synchronizer from holding the header or the column model in
       * memory on its own.
       */
      private final Reference<JTableHeader> tableHeaderRef;
      private Reference<TableColumnModel> columnModelRef;
      
      
      /**
       * The client property marks a header that already has a synchronizer, so repeated setUI
       * calls attach only one.
       */
      static void attachInstance(JTableHeader hdr )
      {
         // Install a single synchronizer per table header instance.
         if (  hdr.getClientProperty("SortableTableHeader.NewMacHeaderSynchronizer") == null)
             {
             new NewMacHeaderSynchronizer(hdr);
             }
      }
      
      
      private NewMacHeaderSynchronizer(JTableHeader hdr)
      {
         tableHeaderRef = new WeakReference<JTableHeader>(hdr);
      
         hdr.addPropertyChangeListener("table", new WeakPropertyChangeDelegate(this));
         // The header keeps the synchronizer alive through this client property, while the
         // synchronizer refers back to the header only weakly.
         hdr.putClientProperty("SortableTableHeader.NewMacHeaderSynchronizer", this);
         // Wires up the current table and pushes its state to the header straight away, before any
         // event arrives.
         tableChanged(null);
         synchronizeHeader();
      }
    
    
      
      public void propertyChange(PropertyChangeEvent evt)
      {
         final String property = evt.getPropertyName();
         boolean sorterMatches = false;
        // The old table comes from the event, and the new one is read from the header inside
        // tableChanged.
        if  ("table".equalsIgnoreCase(property)) {
            tableChanged((JTable)evt.getOldValue());
         } else if  ("columnModel".equalsIgnoreCase(property)) {
            setColumnModel((TableColumnModel)evt.getNewValue());
         } else if  ("sorter".equalsIgnoreCase(property)) {
            // Unwire the old 
            final TableSorter oldSorter = (TableSorter)evt.getOldValue();
            if  (oldSorter != null) {
                oldSorter.removePropertyChangeListener("sortColumn", this);
                oldSorter.removePropertyChangeListener("sortDirection", this);
            }
            // The old sorter is unwired here, and tableChanged then adds the listeners to the
            // sorter the table now reports.
            tableChanged(null);
        } else {
              final Object source = evt.getSource();
              // Only events from the sorter can trigger a sync. A sorter that is no longer this
              // header's table sorter removes this listener from itself.
              if (  source instanceof TableSorter) {
                  final JTableHeader hdr = tableHeaderRef.get();
                  sorterMatches = hdr != null && TableSorter.getTableSorter(hdr.getTable()) == source;
                  if (  !sorterMatches) {
                      // The sorter isn't for us ... 
                      ((TableSorter)source).removePropertyChangeListener("sortColumn", this);
                      ((TableSorter)source).removePropertyChangeListener("sortDirection", this);
                  }
              }
          }
         
         if (sorterMatches) {
             // Something related to our sorter has changed ...
             synchronizeHeader();
         }
      }
      
      
      protected void synchronizeHeader()
      {
         final JTableHeader hdr = tableHeaderRef.get();
         if (hdr != null) {
             final JTable table = hdr.getTable();
             if (table != null) {
                 final TableSorter sorter = TableSorter.getTableSorter(table);
                 if (sorter != null) {
                     // Becomes -1 when the sorted model column is not shown in the view.
                     final int sortedColumn = table.convertColumnIndexToView(sorter.getCurrentColumn());
                     
                     // Reset the selected column first if it is unchanged so the new value is applied.
                     final Object value = hdr.getClientProperty("JTableHeader.selectedColumn");
                     // putClientProperty fires only when the value changes, so an unchanged column
                     // is first set to -1 to make listeners see the new value.
                     if  (value instanceof Number && sortedColumn == ((Number)value).intValue()) {
                         hdr.putClientProperty("JTableHeader.selectedColumn", -1);
                     }
                     hdr.putClientProperty("JTableHeader.selectedColumn", sortedColumn);
                     hdr.putClientProperty("JTableHeader.sortDirection", sorter.isAscending() ? "ascending" : "decending");
                 }
             }
         }
    }
    
    
    protected void tableChanged(final JTable oldTable) 
    {
        //
        // Listen to the current table's sorter and column model and stop listening to the old table.
        //
        final JTableHeader hdr = tableHeaderRef.get();
        if  (hdr != null) {
            final JTable table = hdr.getTable();
            // Sorter and table listeners are wired only for a MultiListTable. Each table listener
            // is removed before it is added, so repeated calls do not register it twice.
            if (table instanceof MultiListTable) {
                final TableSorter sorter = TableSorter.getTableSorter(table);
                if (sorter != null) {
                    sorter.addPropertyChangeListener("sortColumn", this);
                    sorter.addPropertyChangeListener("sortDirection", this);
                }
                table.removePropertyChangeListener("sorter", this);
                table.addPropertyChangeListener("sorter", this);
                table.removePropertyChangeListener("columnModel", this);
                table.addPropertyChangeListener("columnModel", this);
            }
            
            // The column model is followed for any table, so column moves still resync.
            if (table != null) {
                setColumnModel(table.getColumnModel());
            }
        }
        
        // Only a MultiListTable was given table listeners, so only such a table needs them
        // removed.
        if (oldTable instanceof MultiListTable) {
            oldTable.removePropertyChangeListener("sorter", this);
            oldTable.removePropertyChangeListener("columnModel", this);
        }
    }
    
    
    /**
     * The old model is read from the weak reference. If it has been collected, it counts as null,
     * and nothing is removed from it.
     */
    protected void setColumnModel(final TableColumnModel tableColumnModel)
    {
        final TableColumnModel oldColumnModel;
        if (columnModelRef != null) {
            oldColumnModel = columnModelRef.get() ;
            if (tableColumnModel == null) {
                columnModelRef = null;
            }
        } else {
            oldColumnModel = null;
        }
        
        // The header is synchronized only when the model actually changes; setting the same model
        // again does nothing.
        if  (tableColumnModel != oldColumnModel) {
            if (oldColumnModel != null) {
                oldColumnModel.removeColumnModelListener(this);
            }
            
            if  (tableColumnModel != null) {
                tableColumnModel.addColumnModelListener(this);
                columnModelRef = new WeakReference<TableColumnModel>(tableColumnModel);
            } else {
                columnModelRef = null;
            }
            synchronizeHeader();
        }
    }
    
    /**
     * Only additions and moves resync; other column model events are ignored.
     */
    public void columnAdded(TableColumnModelEvent e) 
    {
        synchronizeHeader();
    }
    
    public void columnRemoved(TableColumnModelEvent e) {}
    public void columnMoved(TableColumnModelEvent e) 
    {
        synchronizeHeader();
    }
    public void columnMarginChanged(ChangeEvent e) {}
    public void columnSelectionChanged(ListSelectionEvent e) {}
   
   }

}

/*
 * A multi-selection table that wraps every model in a TableSorter, shows a sortable header,
 * disables Enter and Tab, and gives its parent the table's background. PopupManager tracks the
 * mouse over the table. Once the pointer rests 750 ms on a cell whose label text is wider than the
 * cell, it shows that text in a CellPopup. mouseStopped works out the text and the screen position
 * and restarts the timer. actionPerformed then calls showPopup, which sizes the popup, keeps it
 * inside the window and adds it to the root pane's popup layer.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class MultiList extends JTableList
{
   public MultiList()
   {
      this(null, null, null);
   }

   public MultiList(TableModel dm)
   {
      this(dm, null, null);
   }

   public MultiList(TableModel dm, TableColumnModel cm)
   {
      this(dm, cm, null);
   }

   public MultiList(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
   {
      super(dm, cm, sm);

      // A single manager handles both mouse and motion events, and showPopup later registers it on
      // the popup too, so moving over the popup keeps being tracked.
      PopupManager manager = new PopupManager(this);

      addMouseListener(manager);
      addMouseMotionListener(manager);
   }

   public MultiList(int numRows, int numColumns)
   {
      this(new DefaultTableModel(numRows, numColumns));
   }

   /**
    * Runs during JTable construction, so it sets up selection mode, row margin and the sortable
    * header before any model exists.
    */
   protected void initializeLocalVars()
   {
      super.initializeLocalVars();
      getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      setRowMargin(0);

      setTableHeader(new SortableTableHeader(getColumnModel()));
   }

   /**
    * When the model is already a sorter, only its inner model is swapped, so the sorter and its
    * comparators stay in place. The HEADER_ROW event lets the table rebuild its columns. The first
    * call wraps the model; later calls go through this first branch.
    */
   public void setModel(TableModel dataModel)
   {
      if(getModel() instanceof TableSorter)
      {
         ((TableSorter)getModel()).setModel(dataModel);
         if(getColumnModel() != null)
            tableChanged(new TableModelEvent(getModel(), TableModelEvent.HEADER_ROW));
         firePropertyChange("model", dataModel, getModel());
      } else
         super.setModel(dataModel instanceof TableSorter ? dataModel : new TableSorter(dataModel));
   }

   /**
    * The cast holds because setModel always leaves a TableSorter as the model.
    */
   public void setColumnComparators(Comparator[] columnComparators)
   {
      ((TableSorter)getModel()).setColumnComparators(columnComparators);
   }

   protected void configureEnclosingScrollPane()
   {
      super.configureEnclosingScrollPane();
      changeBackground();
   }

   /**
    * The direct parent is the viewport when the table sits in a scroll pane, so the area below the
    * last row matches the table's background.
    */
   private void changeBackground()
   {
      Component scrollPane = getParent();

      if(scrollPane != null)
         scrollPane.setBackground(getBackground());
   }

   public void setUI(TableUI ui)
   {
      super.setUI(ui);
      // Both plain and shifted Enter and Tab are disabled. In the
      // second branch they are mapped to an empty action name instead of being unregistered.
      if(!CUtils.is1_3)
      {
         unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
         unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK));
         unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
         unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK));
      } else
      {
         // An empty action name in the table's own ancestor map shadows the UI's binding for the
         // same key, so the key does nothing.
         InputMap map = getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

         map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");
         map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "");
         map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "");
         map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "");
      }
      // A new UI may reset the background, so the parent is matched again.
      changeBackground();
   }

   private static class PopupManager extends MouseInputAdapter implements ActionListener
   {
      private final Timer timer;
      private CellPopup popup;
      /**
       * Screen position of the last cell the pointer stopped on, compared in mouseStopped to tell
       * whether the pointer is still over the same cell.
       */
      private final Point location;
      private JToolTip tip;
      private String toolTipText;
      private Rectangle winBounds;

      private final MultiList table;

      public PopupManager(MultiList table)
      {
         this.table = table;

         this.location = new Point();

         // Fires once, 750 ms after the last restart, and calls actionPerformed.
         timer = new Timer(750, this);
         timer.setRepeats(false);
      }

      /**
       * Leaving, entering or pressing hides any popup and cancels a pending show.
       */
      public void mouseExited(MouseEvent e)
      {
         clearPopup();
      }

      public void mouseEntered(MouseEvent e)
      {
         clearPopup();
      }

      public void mousePressed(MouseEvent e)
      {
         clearPopup();
      }

      public void mouseReleased(MouseEvent e)
      {
         mouseStopped(e);
      }

      public void mouseDragged(MouseEvent e)
      {
         mouseStopped(e);
      }

      public void mouseMoved(MouseEvent e)
      {
         mouseStopped(e);
      }

      private void clearPopup()
      {
         hidePopup();
         timer.stop();
      }

      public void mouseStopped(MouseEvent e)
      {
         toolTipText = null;

         // Events can come from the popup as well as the table, so the point is converted into
         // table coordinates.
         final Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), table);

         clearPopup();

         final int rowIndex = table.rowAtPoint(p);
         final int colIndex = table.columnAtPoint(p);
         if(colIndex < 0 || rowIndex < 0)
            return;

         table.getCellRenderer(rowIndex, colIndex);

         Object value = table.getValueAt(rowIndex, colIndex);

         String toolTipText = null;
         Point topLeft = null;

         if(value != null)
         {
            Component c = table.getCellRenderer(rowIndex, colIndex).getTableCellRendererComponent(table, value, false, false, rowIndex, colIndex);

            if(c != null)
            {
               // Only a JLabel renderer whose preferred width exceeds the cell width yields text.
               // A null renderer component falls back to the value's toString.
               if(c.getPreferredSize().width > table.getCellRect(rowIndex, colIndex, true).width && c instanceof JLabel)

                  toolTipText = ((JLabel)c).getText();
            } else
               toolTipText = value.toString();
            if(toolTipText != null)
            {
               if(toolTipText.equals(""))
                  toolTipText = null;

               topLeft = table.getCellRect(rowIndex, colIndex, true).getLocation();

               // For example, a cell rect at (100,40) gives (99,38), placing the popup just up and
               // left of the cell.
               topLeft.translate(-1, -2);
            }
         }

         if(toolTipText == null || topLeft == null)
            return;

         // While the pointer stays on the same cell, the timer is restarted only if no popup has
         // been created yet.
         if(topLeft.equals(location))
         {
            if(popup == null)
               timer.restart();
         } else
         {
            this.toolTipText = toolTipText;
            // Converts to screen coordinates. For example, a table at screen (200,300) with
            // topLeft (99,38) stores (299,338).
            Point here = table.getLocationOnScreen();
            location.x = here.x + topLeft.x;
            location.y = here.y + topLeft.y;

            timer.restart();
         }
      }

      public void actionPerformed(ActionEvent e)
      {
         if(toolTipText != null)
         {
            Window window = SwingUtilities.windowForComponent(table);

            // The popup is shown only while the table's window has a focused component.
            if(window != null && window.getFocusOwner() != null)
               showPopup();
         }
      }

      public void showPopup()
      {
         // The tooltip and popup are created once and reused; each call only sets the text and
         // size.
         Toolkit.getDefaultToolkit().getScreenSize();

         hidePopup();
         if(tip == null)
            tip = table.createToolTip();
         tip.setTipText(toolTipText);
         Dimension size = tip.getPreferredSize();
         if(popup == null)
         {
            popup = new CellPopup(tip);

            popup.addMouseListener(this);
            popup.addMouseMotionListener(this);
         }

         popup.setSize(size);
         if(winBounds == null)
            winBounds = new Rectangle();
         SwingUtilities.windowForComponent(table).getBounds(winBounds);
         // Keeps the popup inside the window horizontally. For example, with a window at x 0 and
         // width 800, a 200-wide popup at 700 moves to 600. A popup wider than the window starts
         // at the window's left edge, and one left of the window moves 5 pixels inside it.
         if(location.x + popup.getWidth() > winBounds.x + winBounds.width)
         {
            if(popup.getWidth() > winBounds.width)
               location.x = winBounds.x;
            else
               location.x = winBounds.x + winBounds.width - popup.getWidth();
         } else if(location.x < winBounds.x)
            location.x = winBounds.x + 5;

         popup.show(table, location.x, location.y);
      }

      public void hidePopup()
      {
         if(popup != null)
            popup.hide();
      }

   }

   /**
    * Panel holding the tooltip, placed in the root pane's popup layer rather than in a separate
    * window.
    */
   private static class CellPopup extends JPanel
   {
      public CellPopup(JComponent comp)
      {
         setLayout(new BorderLayout());
         setDoubleBuffered(true);
         setOpaque(true);
         add(comp, BorderLayout.CENTER);
      }

      /**
       * Paints without clearing the background first.
       */
      public void update(Graphics g)
      {
         paint(g);
      }

      public void show(JComponent owner, int x, int y)
      {
         Point p = new Point(x, y);
         // The position stored in location is in screen coordinates, so it is turned into
         // layered-pane coordinates, while the size comes from the earlier setSize.
         SwingUtilities.convertPointFromScreen(p, owner.getRootPane().getLayeredPane());
         setBounds(p.x, p.y, getSize().width, getSize().height);

         owner.getRootPane().getLayeredPane().add(this, JLayeredPane.POPUP_LAYER, 0);
      }

      /**
       * Removing the panel and repainting its old bounds clears the area it covered. A panel that
       * has no parent is left as it is.
       */
      public void hide()
      {
         Container parent = getParent();
         Rectangle bounds = getBounds();

         if(parent != null)
         {
            parent.remove(this);
            parent.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
         }
      }

   }

}

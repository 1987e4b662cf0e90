/*
 * Replaces the plain table header background with per-column fills whose shade follows the mouse.
 * Each UI owns a TableHeaderBkPainter that listens to mouse events on the header, keeps pressed
 * and rollover flags and requests repaints. update lets the painter fill every column rectangle
 * before the header contents are painted again on top. Colors come from getHeaderBkColor, which
 * shifts one derived base color darker for a press or lighter for rollover.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

//
//  without default bk color, set it automatically
public class IMTableHeaderUI extends BasicTableHeaderUI
{
    final TableHeaderBkPainter  bkPainter;
    final JTableHeader  theHeader;

    /**
     * Weak references let registered UIs be collected along with their headers; the list is null
     * when GuiUtils.USE_UICOLORING is false, and only the one-argument createUI adds to it.
     */
    private static final ArrayList<WeakReference<IMTableHeaderUI>>  allTableHeaderUIs =
           GuiUtils.USE_UICOLORING ? new ArrayList<WeakReference<IMTableHeaderUI>>(10) : null;
    static  Color       bkground_sample = StringUtils.strToAwtColor("#ededed",Color.gray);
    
    //
    //  header color derived from the normal background, darker when pressed,
    //  lighter on rollover
    public static Color  getHeaderBkColor(boolean isRollover,boolean bPressed)
    {
        return(getHeaderBkColor(GuiUtils.getNormalBackground(),isRollover,bPressed));
    }

    private static Color  getHeaderBkColor(Color bkColor,boolean isRollover,boolean bPressed)
    {
        // The base color is first mixed through CSStyleFile with white and the sample color; a
        // press wins over rollover, so with both flags true the result is 8 darker, not 10
        // lighter.
        Color  colorRet = CSStyleFile.getParallelColor(bkColor, Color.white,bkground_sample);
         
        if (bPressed) colorRet = CSStyleFile.getDarkerColor(colorRet, 8);
        else
        if (isRollover) colorRet = CSStyleFile.getLighterColor(colorRet,10);
        return(colorRet);
    }
    
    IMTableHeaderUI(JTableHeader _header)
    {
    	theHeader = _header;
        // The painter adds its mouse listeners to the header in its constructor, so creating the
        // UI already wires up the header.
        bkPainter = new TableHeaderBkPainter(theHeader,GuiUtils.getNormalBackground());
    }
    
    IMTableHeaderUI(JTableHeader _header,Color _mainBkColor)
    {
    	theHeader = _header;
    	bkPainter = new TableHeaderBkPainter(theHeader,_mainBkColor);    	
    }
    
    public static ComponentUI createUI(JComponent h)
    {
        final IMTableHeaderUI ui = new IMTableHeaderUI((JTableHeader)h);
        if (allTableHeaderUIs != null) allTableHeaderUIs.add(new WeakReference<IMTableHeaderUI>(ui));
        return(ui);
    }

    public static IMTableHeaderUI createUI(JComponent h,Color mainBkColor)
    {
        // Unlike the one-argument factory, this UI is not registered in allTableHeaderUIs.
        return new IMTableHeaderUI((JTableHeader)h,mainBkColor);
    }
    
    public void updateMainBkColor(Color newBkColor)
    {
    	// A null color leaves the painter's current color unchanged.
    	if (newBkColor != null)
    	{
    		bkPainter.updateMainBkColor(newBkColor);
    		theHeader.invalidate();
    	}
    }
    
    public void update(Graphics g, JComponent c)
    {
        // ComponentUI.update fills an opaque header with its background and paints it; the column
        // fills then cover that, and the second paint draws the column renderers over the fills so
        // the titles stay visible.
        super.update(g,c);
        bkPainter.paintBackground(g);
        super.paint(g, c);
    }
    
    //
    //  paints each column header background and tracks the mouse
    //  for the rollover and pressed states
    static class TableHeaderBkPainter implements MouseListener,MouseMotionListener
    {
    	boolean    isPressed = false;
        boolean    rollover = false;
        /**
         * Column under the mouse at the last paint, -1 for none; mouseMoved compares against it so
         * that moving within one column does not repaint.
         */
        int        lastMouseOverIndex = -1;
        Color      mainBkColor;        
        final JTableHeader  tableHeader;
        
        TableHeaderBkPainter(JTableHeader _tableHeader,Color _mainBkColor)
        {
            tableHeader = _tableHeader;
            tableHeader.addMouseListener(this);
            tableHeader.addMouseMotionListener(this);
            mainBkColor = _mainBkColor;
        }
        
        void   updateMainBkColor(Color newBkColor)
        {
        	mainBkColor = newBkColor;
        }
        
        
        protected void paintBackground(Graphics g)
        {
            
            final int columCount = tableHeader.getColumnModel().getColumnCount();
            final Graphics2D  g2d = (Graphics2D)g;
            
            int mouseOverIndex = -1;
            // The mouse position is read only in these states; getMousePosition gives null when
            // the pointer is off the header and getColumnIndexAtX gives -1 past the last column,
            // so in those cases no column is highlighted.
            if (isPressed || rollover)
            {
            	Point pt = tableHeader.getMousePosition();
            	if (pt != null)
            	{
            		mouseOverIndex = tableHeader.getColumnModel().getColumnIndexAtX(pt.x);                
            		lastMouseOverIndex = mouseOverIndex; 
            	}            	
            }
            
            for(int index=0; index < columCount;index++)
            {
                Rectangle rect = tableHeader.getHeaderRect(index);
                if (mouseOverIndex >= 0 && index == mouseOverIndex)
                {
                    Color localColor = getHeaderBkColor(mainBkColor,rollover,isPressed);
                    g2d.setColor(localColor);                    
                    // Subtracting one from width and height leaves the last pixel column and row
                    // of each header cell unfilled.
                    g2d.fillRect(rect.x, rect.y, rect.width-1, rect.height-1);                    
                }
                else
                {
                	Color localColor = getHeaderBkColor(mainBkColor,false,false);
                    g2d.setColor(localColor);
                    g2d.fillRect(rect.x, rect.y, rect.width-1, rect.height-1);                    
                }                
            }
        }    

        public void mouseClicked(MouseEvent e){}
        public void mouseReleased(MouseEvent e)
        {
            isPressed = false;
            tableHeader.repaint();
        }

        public void mousePressed(MouseEvent e)
        {
            isPressed = true;
            tableHeader.repaint();
        }

        public void mouseExited(MouseEvent e)
        {
            // Resetting lastMouseOverIndex makes the first move after re-entry repaint.
            if (rollover || isPressed)
            {
                isPressed = false;
                rollover  = false;
                lastMouseOverIndex = -1;
                tableHeader.repaint();                
            }
        }

        public void mouseEntered(MouseEvent e)
        {
            if (rollover == false)
            {
                rollover = true;
                tableHeader.repaint();                            
            }
        }

        public void mouseDragged(MouseEvent e){}

        public void mouseMoved(MouseEvent e)
        {
             Point pt = tableHeader.getMousePosition();
             rollover = true;
             if (pt != null)
             {
            	 int colIndex = tableHeader.getColumnModel().getColumnIndexAtX(pt.x);
                 // paintBackground refreshes lastMouseOverIndex, so a pointer moving from column 2
                 // to column 3 causes a single repaint, and moving inside column 3 causes none.
                 if ( lastMouseOverIndex != colIndex)
                 {
                     tableHeader.repaint();
                 }                                           
             }    
        }    
    }
    

}

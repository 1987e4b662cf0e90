package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicSpinnerUI;

//
//  spinner whose arrow buttons follow the shared or private background color
public class IMSpinnerUI extends BasicSpinnerUI
{

	/**
	 * Shared by every spinner that has no private color; getMainBkColor re-reads it whenever the
	 * global style file has changed.
	 */
	static Color                             sharedBKColor = GuiUtils.getNormalBackground();
	private Color                            privateBkColor = null;	
	private IMArrowButton                    btn1 = null;
	private IMArrowButton                    btn2 = null;
	
    public static ComponentUI createUI(JComponent c)
    {
    	JSpinner spinner = (JSpinner) c;
        return new IMSpinnerUI(spinner);
    }

    public static ComponentUI createUI(JComponent c,Color mainColor)
    {
        JSpinner spinner = (JSpinner) c;
        return new IMSpinnerUI(spinner,mainColor);
    }
    
    IMSpinnerUI(JSpinner _spinner)
    {
    	spinner = _spinner;
    }

    IMSpinnerUI(JSpinner _spinner,Color   _mainColor)
    {
    	spinner = _spinner;
    	privateBkColor = _mainColor;
    }
    
    /**
     * A private color always wins. Otherwise the shared color is refreshed after a style-file
     * change and pushed to this spinner's own arrow buttons before it is returned.
     */
    protected Color getMainBkColor()
    {
    	Color bkColor = privateBkColor;
    	if (bkColor == null && GuiUtils.isGlobalStyleFileChanged())
    	{
    		sharedBKColor = GuiUtils.getButtonNScrollBarBaseColor();
    		if (btn1 != null) btn1.updateMainBkColor(sharedBKColor);
    		if (btn2 != null) btn2.updateMainBkColor(sharedBKColor);
    	}
    	if (bkColor == null) bkColor = sharedBKColor;    	
    	return bkColor;
    }
    
	/**
	 * Stores the color derived by getButtonNScrollBarBaseColor, not newBkColor itself. From then
	 * on this spinner ignores the shared color.
	 */
	public void updateMainBkColor(Color newBkColor)
	{
		privateBkColor = GuiUtils.getButtonNScrollBarBaseColor(newBkColor);
		if (btn1 != null) btn1.updateMainBkColor(privateBkColor);
		if (btn2 != null) btn2.updateMainBkColor(privateBkColor);
		spinner.invalidate();
	}
    
    /**
     * Create a component that will replace the spinners model with
     * the next value and paint the arrow buttons.
     */
    protected Component createNextButton() {
        Component c = createArrowButton(SwingConstants.NORTH);
        c.setName("Spinner.nextButton");
        installNextButtonListeners(c);
        return c;
    }

    /**
     * Create a component that will replace the spinners model with
     * the previous value and paint the arrow buttons.
     */
    protected Component createPreviousButton() {
        Component c = createArrowButton(SwingConstants.SOUTH);
        c.setName("Spinner.previousButton");
        installPreviousButtonListeners(c);
        return c;
    }
    
    
    /**
     * Create an arrow button that has the specified direction.
     */
    private Component createArrowButton(int direction) {
    	// The button gets the color current at creation. Later changes reach it only through btn1
    	// or btn2.
    	final Color bkColor = getMainBkColor();
        final IMArrowButton b = new IMArrowButton(spinner,direction,bkColor);
        Border buttonBorder = UIManager.getBorder("Spinner.arrowButtonBorder");
        // The first button created fills btn1 and the second fills btn2. Any later button is not
        // tracked for color updates.
        if (btn1 == null) btn1 = b;
        else
        if (btn2 == null) btn2 = b;
        
        if (buttonBorder instanceof UIResource) {
            // Wrap the border to avoid having the UIResource be replaced by
            // the ButtonUI. This is the opposite of using BorderUIResource.
            b.setBorder(new CompoundBorder(buttonBorder, null));
        } else {
            b.setBorder(buttonBorder);
        }
        // A right-click on an arrow shows the spinner's popup menu.
        b.setInheritsPopupMenu(true);
        
        return b;
    }    
    
}

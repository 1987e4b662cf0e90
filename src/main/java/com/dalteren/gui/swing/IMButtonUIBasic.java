/*
 * A Swing button delegate that paints a flat surface color under the standard BasicButtonUI text
 * and icon drawing, with a dashed focus rectangle on top. The surface color comes from the model
 * state: pressed is darker, rollover is lighter, and an optional per-instance color replaces the
 * shared one. installUI splits buttons into two kinds. Text buttons get a focus listener, a line
 * border and a size computed from font metrics plus padding. Text-less buttons are marked
 * icon-only and lose their content-area fill. checkColorNSizeChanges is a separate gradient path:
 * it fills top and bottom halves clipped to a RoundRectBorder and caches those areas per button
 * size.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GradientFactory;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class IMButtonUIBasic extends BasicButtonUI implements FocusListener {

	static Color lastUsedBkColor = null;

	/**
	 * Base color for every instance whose privateBkColor is null; getMainBkColor reloads it when
	 * the global style file is reported changed.
	 */
	static Color sharedBKColor = GuiUtils.getButtonNScrollBarBaseColor();
	static Dimension buttonMinSizeNoText = new Dimension(16, 16);
	static Dimension buttonMinSizeText = new Dimension(16, 16);

	/**
	 * Set only by installUI on a JButton; the focus handlers read it and are registered there too.
	 */
	private JButton theButton = null;	
	/**
	 * Size seen on the previous checkColorNSizeChanges call; a different width or height forces
	 * the clip areas to be rebuilt.
	 */
	private Dimension lastSize = new Dimension(0, 0);
	private GradientPaint gradient_top = null;
	private GradientPaint gradient_bottom = null;
	private Shape clippedShape = null;
	/**
	 * Radius of the RoundRectBorder this delegate last installed; starting at 0 guarantees the
	 * first computed radius (at least 3) differs and a border is created.
	 */
	private int cornerRadius = 0;
	private Area topArea = null;
	private Area botArea = null;
	/**
	 * True when installUI found no text; selects the icon-only branches in checkColorNSizeChanges.
	 */
	private boolean bIconOnly = false;
	private Color focusColor;
	/**
	 * Pads used by installUI: width and height padding around the text, the gap between text and
	 * icon, and the vertical padding around the icon.
	 */
	private static int BUTTON_TEXT_WIDTH_PAD = 24;
	private static int BUTTON_TEXT_HEIGHT_PAD = 8;
	private static int BUTTON_TEXT_ICON_GAP = 10;
	private static int BUTTON_ICON_WIDTH_PAD = 2;
	private static int BUTTON_ICON_HEGHT_PAD = 2;
	/**
	 * Per-instance surface color; null means use sharedBKColor.
	 */
	private Color privateBkColor = null;
	
	/**
	 * Blend some color with background sample to create a surface color
	 * @param isRollover
	 * @param bPressed
	 * @return
	 */
	static Color getButtonBkColor(boolean isRollover, boolean bPressed) {
		// Blends the normal background toward white using bkground_sample as the reference.
		// Pressed then darkens by 8 and rollover lightens by 12; pressed wins when both are true.
		Color bkColor = GuiUtils.getNormalBackground();
		// bkground_sample is declared further down, but static initialisation finishes before any
		// call reaches this line.
		Color colorRet = CSStyleFile.getParallelColor(bkColor, Color.white, bkground_sample);
		if (bPressed) {
			colorRet = CSStyleFile.getDarkerColor(colorRet, 8);
		}
		else if (isRollover) {
			colorRet = CSStyleFile.getLighterColor(colorRet, 12);
		}
		return colorRet;
	}
	
	public IMButtonUIBasic() {
		String pp = getPropertyPrefix();
        // BasicButtonUI's prefix is "Button.", so this reads the "Button.focus" color.
        focusColor = UIManager.getColor(pp + "focus");
        privateBkColor = null;
	}	

	public IMButtonUIBasic(Color mainColor) {
		String pp = getPropertyPrefix();
        focusColor = UIManager.getColor(pp + "focus");
        // A null color leaves privateBkColor null, so the instance behaves like the no-argument
        // one.
        if (mainColor != null) {
        	privateBkColor = mainColor;
        }
	}	
	
	public static ButtonUI createUI(JComponent c) {
		// A fresh instance per component is required because the delegate keeps per-button state
		// such as theButton and the cached areas.
		return new IMButtonUIBasic();
	}

	public static IMButtonUIBasic createUI(JComponent c, Color newColor) {
		return new IMButtonUIBasic(newColor);
	}

	protected Color getMainBkColor() {
		Color bkColor = privateBkColor;
		// The shared color is refreshed only when no private color overrides it.
		if (bkColor == null && GuiUtils.isGlobalStyleFileChanged()) {
			sharedBKColor = GuiUtils.getButtonNScrollBarBaseColor();
		}
		if (bkColor == null) {
			bkColor = sharedBKColor;			
		}
		return bkColor;
	}
	
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);

		// Components other than JButton receive only the basic install.
		if (c instanceof JButton) {
			theButton = (JButton) c;
			theButton.setRolloverEnabled(true);
			theButton.setFocusable(true);
			String text = theButton.getText();
			
			if (text != null && !text.isEmpty()) {
				c.addFocusListener(this);
				// The result is discarded; the call is made for its side effect of refreshing
				// sharedBKColor.
				getMainBkColor();

				Color borderColor = getButtonBkColor(false, false);
				// The border is the unpressed surface color darkened by 16.
				borderColor = CSStyleFile.getDarkerColor(borderColor, 16);
				Border border = BorderFactory.createLineBorder(borderColor);
				theButton.setBorder(border);
				
				// Better provide a right size
				int calWidth = BUTTON_TEXT_WIDTH_PAD + 
						GraphicsUtilities.getTextWidth(text, theButton.getFont());
				int calHeight = BUTTON_TEXT_HEIGHT_PAD + 
						GraphicsUtilities.getTextHeight(text, theButton.getFont());				
				Dimension minSize = theButton.getPreferredSize();
				if (minSize == null) {
					minSize = new Dimension(calWidth, calHeight);
				}
				else {
					// Each dimension of the preferred size is raised separately to at least the
					// computed value; a larger value is kept.
					if (minSize.width < calWidth) {
						minSize.width = calWidth;
					}
					if (minSize.height < calHeight) {
						minSize.height = calHeight;
					}
				}
				Icon icon = theButton.getIcon();
				if (icon != null) {					
					int iconWidth = icon.getIconWidth();
					// Example: with a 16 px icon and calWidth 84, any width below 100 becomes 84 +
					// 10 + 16 = 110. The height becomes at least icon height + 2.
					if (minSize.width < calWidth + iconWidth) {
						minSize.width = calWidth + BUTTON_TEXT_ICON_GAP + icon.getIconWidth();
					}
					if (minSize.height < icon.getIconHeight() + BUTTON_ICON_HEGHT_PAD) {
						minSize.height = icon.getIconHeight() + BUTTON_ICON_HEGHT_PAD;
					}
				}
				// The same Dimension object becomes both the minimum and the preferred size.
				theButton.setMinimumSize(minSize);
				theButton.setPreferredSize(minSize);
			}
			else {
				bIconOnly = true;
				// Without a content-area fill, paint fills the background only while the button is
				// hovered or pressed.
				theButton.setContentAreaFilled(false);				
			}
		}
    }

	/**
	 * Reference gray passed to getParallelColor when deriving the surface color; Color.gray is the
	 * fallback if the string fails to parse.
	 */
	static Color bkground_sample = StringUtils.strToAwtColor("#ededed", Color.gray);
	
	@Override	
	public void focusLost(FocusEvent e) {
		// Only a RoundRectBorder reacts to focus: losing focus passes it to storeOriginalColor,
		// and gaining focus recolors it with the global focused-border color.
		Border border = theButton.getBorder();
		if (border != null && border instanceof RoundRectBorder) {
			RoundRectBorder roundBorder = (RoundRectBorder)border;
			roundBorder.storeOriginalColor(theButton, null, true);
		}		
	}
	
	@Override	
	public void focusGained(FocusEvent e) {
		Border border = theButton.getBorder();
		if (border != null && border instanceof RoundRectBorder) {
			RoundRectBorder roundBorder = (RoundRectBorder)border;
			Color hilite = GuiUtils.getFocusedBorderColor();
			roundBorder.changeBorderColor(theButton, null, hilite, true, false, true);
		}		
	}

    @Override
    public void paint(Graphics g, JComponent c) {
    	
    	// Components that are not buttons paint nothing at all.
    	if (!(c instanceof JButton)) {
    		return;
    	}
    	
    	JButton button = (JButton)c;
    	Graphics2D g2D = (Graphics2D)g;
    	ButtonModel model = button.getModel();
        boolean isRollover = model.isRollover();
        boolean isPressed = model.isPressed();
        boolean isArmed = model.isArmed();
        boolean isEnabled = model.isEnabled() || c.isEnabled();
        boolean isSelected = model.isSelected();
        boolean isRolloverEnabled = button.isRolloverEnabled();
        GradientPaint gradient = null;
        
        int width = button.getWidth();
        int height = button.getHeight();
        
        // Icon-only buttons have no content-area fill, so they get a background only while hovered
        // or pressed.
        if (button.isContentAreaFilled() || isRollover || isPressed) {
        	Color localColor = getButtonBkColor(isRollover, isPressed);
        	// A private color gets the same darker-8 and lighter-12 adjustments as
        	// getButtonBkColor, but is used without blending.
        	if (privateBkColor != null) {
        		localColor = isPressed ? CSStyleFile.getDarkerColor(privateBkColor, 8)
        				: isRollover ? CSStyleFile.getLighterColor(privateBkColor, 12) : privateBkColor;
        	}
        	g.setColor(localColor);
        	g.fillRect(0,  0,  width, height);
        }
        
        // The fill must come first because the superclass then draws the text and icon over it.
        super.paint(g, c);
        
        if (button.isFocusPainted() && button.hasFocus()) {
            Color oldColor = g.getColor();
        	g.setColor(focusColor);        	
        	// The rectangle is inset by 3 px on each side; a 100x30 button gets a dashed box at
        	// (3,3) sized 93x23.
        	BasicGraphicsUtils.drawDashedRect( g, 3, 3, width - 1 - 6, height - 1 - 6 );
            g.setColor( oldColor );
        }
    }
    
    /**
     * Adjust gradient to button size and color and other options
     * @param g2d
     * @param bPressed
     * @param isRollover
     * @param isEnabled
     */
    void checkColorNSizeChanges(Graphics2D g2d, JButton button, boolean bPressed, 
    			boolean isRollover, boolean isEnabled) {
    	
    	// Picks a gradient pair by state, with priority disabled, then pressed, then rollover,
    	// then normal. For text buttons with a RoundRectBorder it also recolors the border. It
    	// rebuilds the clipped halves when needed and fills them with the gradients.
    	boolean sizeChanged = false;
    	boolean colorChanged = false;
    	Color backColor = getMainBkColor();

    	
    	// Set up bounding rectangle
    	int width = 0, height = 0;
    	Dimension size = button.getSize();
    	// Falls back to the preferred size if no size is available.
    	if (size == null) {
    		size = button.getPreferredSize();
    	}    	
   		width = size.width;
   		height = size.height;
   		
   		if (lastSize == null ||
   				size.width != lastSize.width ||
   				size.height != lastSize.height) {
   			lastSize = size;
   			sizeChanged = true;
   		}
   		
   		Border border = null;
   		if (!bIconOnly) {
   			// Go to regular buttons with text
	   		// Set up gradients
	   		if (!isEnabled) {
	   			gradient_top = GradientFactory.getGradient("disabled", backColor, height, true);
	   			gradient_bottom = GradientFactory.getGradient("disabled", backColor, height, false);
	   		} else if (bPressed) {
	   			gradient_top = GradientFactory.getGradient("pressed", backColor, height, true);
	   			gradient_bottom = GradientFactory.getGradient("pressed", backColor, height, false);
	   		} else if (isRollover) {
	   			gradient_top = GradientFactory.getGradient("rollover", backColor, height, true);
	   			gradient_bottom = GradientFactory.getGradient("rollover", backColor, height, false);
	   		} else {
	   			gradient_top = GradientFactory.getGradient("normal", backColor, height, true);
	   			gradient_bottom = GradientFactory.getGradient("normal", backColor, height, false);
	   		}
	   		
	   		border = button.getBorder();
	   		// At rest the border goes through storeOriginalColor; while hovered or pressed it
	   		// takes the focused-border color.
	   		if (!bIconOnly && border != null && border instanceof RoundRectBorder) {
	   			RoundRectBorder localBorder = (RoundRectBorder)border;
		   		if (!isRollover && !bPressed) {
		   			localBorder.storeOriginalColor(button, g2d, false);
		   		}
		   		else {
		   			Color hilite = GuiUtils.getFocusedBorderColor();
			   		localBorder.changeBorderColor(button, g2d, hilite, true, false, false);
		   		}
	   		}
   		}
   		
   		// Rebuilds the clip areas when the size differs from last time or no clip shape is cached
   		// yet.
   		if (sizeChanged || colorChanged || clippedShape == null) {
   			
   			//create a top half and bottom half rect so we can 
   			//fill the top and bottom parts of the botton panel
   			//then clip it so its inside our rounded rect border
		    Rectangle rect = null;
		    // Odd heights give the extra pixel to the bottom half; for example, a height of 31
		    // splits into a top of 15 and a bottom of 16.
		    int top_height = height / 2;
		    int bottom_height = height - top_height;
   			
			// Only for rounded rect borders
		   	if (border != null && border instanceof RoundRectBorder) {
		   		// Translate to RoundRect radius
		   		int newRadius = Math.max(3, Math.min(width, size.height) / 4 - 1);
		   		// The radius is max(3, min(w, h)/4 - 1): a 100x30 button gives 6 and a 16x16
		   		// button gives 3. If the radius is unchanged, the existing border supplies a new
		   		// clip shape. Otherwise a new border with a darker base color replaces the
		   		// button's border.
		   		if (cornerRadius == newRadius && !colorChanged) {
			        if (border != null && border instanceof RoundRectBorder) {
			        	RoundRectBorder localBorder = (RoundRectBorder)border;
			        	Shape newShape = localBorder.getClipShape(button, 0, 0, width, height, isRollover || bPressed);
			        	clippedShape = newShape;
			        }
		   		}
		   		else {
		   			RoundRectBorder localBorder = new RoundRectBorder(backColor.darker(), newRadius, true);
		   			localBorder.setParentColor(backColor, true);
		   			button.setBorder(localBorder);	
			        clippedShape = localBorder.getClipShape(button, 0, 0, width, height, isRollover || bPressed);
		   			cornerRadius = newRadius;
		   		}
		   	}   				
   			
   			
   			// Without a rounded border, the whole button rectangle is the clip.
   			if (clippedShape == null) {
   				clippedShape = new Rectangle(0, 0, width, height);
   			}
   			//clippedShape represents the outter edge of our rounded rect border
   			//we need to convert these parts to areas so that we can compute the
   			//intersection of the areas and fill the correct areas on the
   			//top and bottom part of the panes for the rounded button
   			Area clipArea = new Area(clippedShape);
		    // Each half rectangle is intersected with the clip area, so the gradients follow the
		    // rounded corners.
		    rect = new Rectangle(0, 0, width, top_height);
		    topArea = new Area(rect);
		    topArea.intersect(clipArea);
		    rect = new Rectangle(0, top_height, width, bottom_height);
		    botArea = new Area(rect);
		    botArea.intersect(clipArea);	
   		}

   		Color oldColor = g2d.getColor();
   		
   		
   		if (!bIconOnly) {
	   		if (gradient_top != null) {
	   			g2d.setPaint(gradient_top);
	   			g2d.fill(topArea);		
	   		}
	   		
	   		if (gradient_bottom != null) {
	   			g2d.setPaint(gradient_bottom);
	   			g2d.fill(botArea);
	   		}
   		}
   		else if (!button.isOpaque() && (isRollover || bPressed)) {
   			Color hilite = GuiUtils.getFocusedBorderColor();
   			
   			Color bk = CSStyleFile.getLighterColor(hilite, 8);
   			g2d.setColor(bk);
   			g2d.fillRect(0,  0,  width, height);
   			if (bPressed) {
   				bk = CSStyleFile.getDarkerColor(hilite, 8);
   				g2d.setColor(bk);
   				// Subtracting 1 keeps the outline inside the component bounds.
   				g2d.drawRect(0, 0, width - 1, height - 1);
   			}
   		}
   		
   		// Restores the color saved before drawing.
   		g2d.setColor(oldColor);
    }
    
}

/*
 * Provides a Swing radio button UI that replaces the look-and-feel radio icons with
 * platform-specific PNG images, plus pixel routines that build recolored radio icons from screen
 * captures. When a JRadioButton gets this UI, installDefaults loads the six images into the shared
 * imageMap once, applies them to the button and, if UI coloring is on, records the button in a
 * weak list. On a background change, static_updateMainBkColor walks that list, reapplies the
 * images and sets the new background. The capture path grabs the drawn icon with ScreenImage,
 * trims it with centerAndFixIcon, and recolors it with replaceIconColorRadio and
 * replaceIconColorRadioOver. The resulting icons are cached in static fields that every button
 * shares.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class IMRadioButtonUI extends BasicRadioButtonUI 
{
  /**
   * Passed to CSStyleFile.getDarkerColor to derive the shade behind both disabled icons from the
   * background.
   */
  private static final int DISABLED_DARK_LEVEL = 20;
  /**
   * Passed to CSStyleFile.getLighterColor when deriving the rollover tint from the list selection
   * color.
   */
  private static final int ROLLOVER_LIGHT_LEVEL = 28;
	/**
	 * Centered screen captures of the unselected and selected icon; static_updateMainBkColor does
	 * not clear them, so once taken they are the source for every later recoloring.
	 */
	private static BufferedImage  originalNormalIcon   = null;
	private static BufferedImage  originalSelectedIcon = null;
	/**
	 * Derived icons shared by all buttons; each is built only while null, and
	 * static_updateMainBkColor nulls all six when the background changes.
	 */
	private static Icon  normalIcon           = null;
	private static Icon  selectedIcon         = null;
	private static Icon  disabledIcon         = null;
	private static Icon  disabledSelectionIcon= null;
	private static Icon  rolloverIcon         = null;
	private static Icon  rolloverSelectedIcon = null;
	private static Color originalColor        = null;

	/**
	 * The UI that createUI obtained from BasicCheckBoxUI for the same component.
	 */
	final ComponentUI baseUi;
    
	/**
	 * Weak references let registered buttons be garbage collected; an entry whose button is gone
	 * yields null from get() and is skipped on update. The list exists only when
	 * GuiUtils.USE_UICOLORING is set, otherwise it stays null and no button is registered.
	 */
	@SuppressWarnings("unused")
	private final static ArrayList<WeakReference<JRadioButton>> radioButtons;

  static {
    radioButtons = (GuiUtils.USE_UICOLORING)? new ArrayList<WeakReference<JRadioButton>>(10):null;
  }

	/**
	 * Loaded icons keyed by the names in radioBoxIconNames; a name whose image failed to load has
	 * no entry, so changeRadioButtonIcons2 leaves that state's icon as it was.
	 */
	@SuppressWarnings("unused")
	private static Map<String,ImageIcon> imageMap = new HashMap<String,ImageIcon>(6);
	/**
	 * Base names of the six PNG files and the keys they are stored under; changeRadioButtonIcons2
	 * looks each one up by this exact spelling.
	 */
	private static String[] radioBoxIconNames = {
		"radio_normal", "radio_normal_rollover", "radio_normal_disabled", "radio_selected", "radio_selected_hover", "radio_selected_disabled"
	};

	/**
	 * Each new instance overwrites the shared originalColor: the Windows-specific color from
	 * GuiUtils on Windows, the normal background elsewhere.
	 */
	private IMRadioButtonUI(ComponentUI _baseUi) {
		baseUi = _baseUi;
        if(CUtils.isWindows) {
          originalColor = GuiUtils.getOriginalWindowsColor();
        } else {
          originalColor = GuiUtils.getNormalBackground();
        }
	}

	/**
	 * Swing's factory hook for a component UI; every call makes a new instance, so the constructor
	 * reruns and resets originalColor each time.
	 */
	@SuppressWarnings("unused")
	public static ComponentUI createUI(JComponent b) {
		ComponentUI ui = BasicCheckBoxUI.createUI(b);
		return new IMRadioButtonUI(ui);
	}

  /**
   * Picks a resource folder by platform and stores each image that CUtils.getImageIcon returns
   * non-null; a failed load is simply left out of imageMap.
   */
  @SuppressWarnings("unused")
	private static void loadImageIcons() {
		String prefix = "";
    if(CUtils.isWindows) {
      prefix = "win";
    } else
    if(CUtils.isMac) {
      prefix = "mac";
    } else
    if(CUtils.isLinux) {
      prefix = "lnx";
    } else {
      prefix = "sol";
    }

		for(int index=0; index < radioBoxIconNames.length; index++) {
		  // For example, on Windows the first path is /com/dalteren/resource/win/radio_normal.png.
		  // Any platform not matched above uses the "sol" folder.
		  String imagePath = "/com/dalteren/resource/"+prefix+"/"+radioBoxIconNames[index]+".png";
			ImageIcon icon = CUtils.getImageIcon(imagePath);
			if(icon != null) {
				imageMap.put(radioBoxIconNames[index],icon);
			}
		}
	}

	/**
	 * Runs the basic defaults, then for radio buttons replaces the icons with the loaded images
	 * and registers the button for later background updates.
	 */
	@SuppressWarnings("unused")
	@Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);

        if( b instanceof JRadioButton ) {
        	// Loading is lazy and happens once; if every load failed the map stays empty and the
        	// next installed button tries again.
        	if(imageMap.size() == 0) {
        		loadImageIcons();
        	}
        	JRadioButton radioButton = (JRadioButton)b;
        	changeRadioButtonIcons2(radioButton);
        	// The scan keeps a button from being added twice when its UI is installed again.
        	if(radioButtons != null) {
        		// the list holds weak references, so compare the referenced buttons
        		boolean listed = false;
        		for( WeakReference<JRadioButton> refButton : radioButtons ) {
        			if(refButton.get() == radioButton) {
        				listed = true;
        				break;
        			}
        		}
        		if(listed == false) {
        			radioButtons.add( new WeakReference<JRadioButton>(radioButton) );
        		}
        	}
        }
    }

	/**
	 * Clears the six derived icon caches and refreshes each live registered button only when the
	 * color really changes; equal colors leave everything untouched. oldBkColor must be non-null
	 * since equals is called on it. touchedList, when given, collects every button changed here
	 * without duplicates. Synchronized on the class so two background changes do not interleave.
	 */
	public static synchronized void static_updateMainBkColor(Color oldBkColor, Color newBkColor, List<Component> touchedList) {
        if( oldBkColor.equals(newBkColor) == false ) {
          normalIcon = null;
          selectedIcon = null;
          disabledIcon = null;
          disabledSelectionIcon = null;
          rolloverIcon = null;
          rolloverSelectedIcon = null;

          if(radioButtons != null) {
        	  for( WeakReference<JRadioButton> refButton : radioButtons ) {
        		  JRadioButton button = refButton.get();
        		  if(button != null) {
            	  // Reapplies the loaded images, not the cleared derived icons, so those caches
            	  // are rebuilt only when changeRadioButtonIcons runs next.
            	  changeRadioButtonIcons2(button);
            	  button.setBackground(newBkColor);
        			  if(touchedList != null && touchedList.contains(button) == false) {
        				  touchedList.add(button);
        			  }
        		  }
        	  }
          }
      }
  }

	/**
	 * Returns the area the radio icon occupies: x and y from the insets, width one more than the
	 * look-and-feel RadioButton.icon width, height the preferred height inside the vertical insets
	 * plus one. For example, a preferred height of 23 with top and bottom insets of 4 and a
	 * 13-pixel icon gives a 14 by 16 rectangle at (left, 4).
	 */
	private static Rectangle getRadioIconSize(JRadioButton radioBtn) {
		Icon icon = UIManager.getIcon("RadioButton.icon");
		Dimension preferred = radioBtn.getPreferredSize();
		Insets insets = radioBtn.getInsets();
		int height = preferred.height - insets.top - insets.bottom + 1;
		return new Rectangle(insets.left, insets.top, icon.getIconWidth() + 1, height);
	}

	/**
	 * Applies whichever of the six loaded images exist to the button. Rollover is enabled first,
	 * so the two rollover images are set whenever present.
	 */
	static void changeRadioButtonIcons2(JRadioButton button) {
		ImageIcon icon;

		button.setRolloverEnabled(true);

		icon = imageMap.get("radio_normal");
		if(icon != null) {
			button.setIcon(icon);
		}

		icon = imageMap.get("radio_selected");
		if(icon != null) {
			button.setSelectedIcon(icon);
		}

		icon = imageMap.get("radio_normal_disabled");
		if(icon != null) {
			button.setDisabledIcon(icon);
		}

		icon = imageMap.get("radio_selected_disabled");
		if(icon != null) {
			button.setDisabledSelectedIcon(icon);
		}

		if( button.isRolloverEnabled() ) {
			icon = imageMap.get("radio_normal_rollover");
			if(icon != null) {
				button.setRolloverIcon(icon);
			}
			icon = imageMap.get("radio_selected_hover");
			if(icon != null) {
				button.setRolloverSelectedIcon(icon);
			}
		}
	}


	/**
	 * Builds and applies icons recolored for newBkColor. While the normal or selected cache is
	 * empty, it recolors the saved captures or, on first use, captures the icon drawn by this
	 * button and then the opposite state from a fresh helper button. Disabled and rollover icons
	 * are then painted from normalIcon and selectedIcon, so those two must be built first.
	 */
	private static void changeRadioButtonIcons(JRadioButton button, Color newBkColor) {
		button.setRolloverEnabled(true);

		if(normalIcon == null || selectedIcon == null) {

			// Both captures exist from an earlier background, so only the recoloring is redone.
			if(originalNormalIcon != null && originalSelectedIcon != null) {
				if(normalIcon == null) {
					normalIcon = changeIconColorsRadio(button, originalNormalIcon, newBkColor, "radio_normal_3.png");
				}
				if(selectedIcon == null) {
					selectedIcon = changeIconColorsRadio(button, originalSelectedIcon, newBkColor, "radio_selected_3.png");
				}
			} else {
				boolean isChecked = button.isSelected();
				Rectangle rect = getRadioIconSize(button);
				// The button's current selection decides which capture is taken first; each
				// capture goes through centerAndFixIcon before recoloring.
				if(isChecked && originalSelectedIcon == null) {
					originalSelectedIcon = centerAndFixIcon(
							ScreenImage.createImage(button, rect));
					ScreenImage.writeDebugImage(originalSelectedIcon, "originalSelectedIcon_1.png");
					selectedIcon = changeIconColorsRadio(button, originalSelectedIcon, newBkColor, "radio_selected_first.png");
				} else if(originalNormalIcon == null) {
					originalNormalIcon = centerAndFixIcon(
							ScreenImage.createImage(button, rect));
					ScreenImage.writeDebugImage(originalNormalIcon, "originalNormalIcon_1.png");
					normalIcon = changeIconColorsRadio(button, originalNormalIcon, newBkColor, "radio_normal_first.png");
				}

				// capture the missing state from a helper button with the opposite selection
				if(originalNormalIcon == null || originalSelectedIcon == null) {
					// The helper is never shown; ScreenImage.createImage is given it directly,
					// with its icon area moved one pixel up before capture.
					JRadioButton button2 = new JRadioButton("",!isChecked);
					rect = getRadioIconSize(button2);

					if(isChecked && originalNormalIcon == null) {
						rect.y--;
						originalNormalIcon = centerAndFixIcon(
								ScreenImage.createImage(button2, rect));
						ScreenImage.writeDebugImage(originalNormalIcon, "originalNormalIcon_2.png");
						normalIcon = changeIconColorsRadio(button2, originalNormalIcon, newBkColor, "radio_normal_2nd.png");
					} else
					if(originalSelectedIcon == null) {
						rect.y--;
						originalSelectedIcon = centerAndFixIcon(
								ScreenImage.createImage(button2, rect));
						ScreenImage.writeDebugImage(originalSelectedIcon, "originalSelectedIcon_2.png");
						selectedIcon = changeIconColorsRadio(button2, originalSelectedIcon, newBkColor, "radio_selected_2nd.png");
					}
				}
			}
		}

		if(normalIcon != null) {
			button.setIcon(normalIcon);
		}

		if(selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
		}

		if(disabledIcon == null) {
			// Disabled icons reuse the normal and selected images with their colors rescaled
			// toward a darker shade of the background.
			Color disabledColor = CSStyleFile.getDarkerColor(newBkColor, DISABLED_DARK_LEVEL);

			disabledIcon = changeIconColorsRadioOver(button, normalIcon, disabledColor, newBkColor, "diabled1.png");
		}

		if(disabledIcon != null) {
			button.setDisabledIcon(disabledIcon);
		}

		if(disabledSelectionIcon == null) {
			Color disabledColor = CSStyleFile.getDarkerColor(newBkColor, DISABLED_DARK_LEVEL);

			disabledSelectionIcon = changeIconColorsRadioOver(button, selectedIcon, disabledColor, newBkColor, "diabledSelection.png");
		}

		if(disabledSelectionIcon != null) {
			button.setDisabledSelectedIcon(disabledSelectionIcon);
		}

		if( button.isRolloverEnabled() ) {
			// The rollover tint starts from the list selection color, is lightened by
			// ROLLOVER_LIGHT_LEVEL and then combined with the background through
			// CSStyleFile.getHalfColor; it is recomputed on every call but only used while a
			// rollover icon is still missing.
			Color rolloverColor = UIManager.getColor("List.selectionBackground");
			rolloverColor = CSStyleFile.getLighterColor(rolloverColor, ROLLOVER_LIGHT_LEVEL);
			rolloverColor = CSStyleFile.getHalfColor(newBkColor, rolloverColor);

			if(rolloverIcon == null) {
				rolloverIcon = changeIconColorsRadioOver(button, normalIcon, rolloverColor, newBkColor, "rollover.png");
			}
			if(rolloverIcon != null) {
				button.setRolloverIcon(rolloverIcon);
			}

			if(rolloverSelectedIcon == null) {
				rolloverSelectedIcon = changeIconColorsRadioOver(button, selectedIcon, rolloverColor, newBkColor, "rollover_selected.png");
			}
			if(rolloverSelectedIcon != null) {
				button.setRolloverSelectedIcon(rolloverSelectedIcon);
			}
		}
	}

	/**
	 * Copies width by height pixels of biOld starting at (xSrcStart, ySrcStart) into a new
	 * TYPE_INT_RGB image, so alpha is not kept.
	 */
	private static BufferedImage copyBufferedImage(BufferedImage biOld, int xSrcStart, int ySrcStart) {
		int width =  biOld.getWidth();
		int height = biOld.getHeight();
		BufferedImage biNew = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		for(int y=0; y < height; y++ ) {
			for(int x=0; x < width; x++ ) {
				int rgb =  biOld.getRGB(x + xSrcStart, y + ySrcStart);

				biNew.setRGB(x, y, rgb);
			}
		}
		return biNew;
	}

	/**
	 * Recolors a copy, so the cached capture passed in stays unchanged for later background
	 * colors. Debug images are written before and after only when a file name is given.
	 */
	@SuppressWarnings("unused")
	private static ImageIcon changeIconColorsRadio(JComponent comp, BufferedImage bi, Color newColor, String fileToSave) {
		BufferedImage newBi = copyBufferedImage(bi,0,0);
		if(fileToSave != null && fileToSave.isEmpty() == false) {
			 ScreenImage.writeDebugImage(newBi, fileToSave+"_before.png");
		}
		newBi = replaceIconColorRadio(newBi, newColor);
		if(fileToSave != null && fileToSave.isEmpty() == false) {
			 ScreenImage.writeDebugImage(newBi, fileToSave);
		}
		return new ImageIcon(newBi);
	}

	/**
	 * Paints the icon into an opaque image of the icon's size and rescales its colors toward
	 * newColor, leaving pixels equal to bkColor alone. The debug image is written after recoloring
	 * because replaceIconColorRadioOver changes bi in place.
	 */
	@SuppressWarnings("unused")
	private static ImageIcon changeIconColorsRadioOver(JComponent comp, Icon icon, Color newColor, Color bkColor, String fileToSave) {
		int width =  icon.getIconWidth();
		int height = icon.getIconHeight();

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		icon.paintIcon(comp,g,0,0);
		g.dispose();
		ImageIcon newIcon = replaceIconColorRadioOver(bi, newColor, bkColor);
		if(fileToSave != null && fileToSave.isEmpty() == false) {
			 ScreenImage.writeDebugImage(bi, fileToSave);
		}
		return newIcon;
	}

	/**
	 * Averages the red, green and blue of four packed colors with truncating division and returns
	 * them packed with alpha 0. For example, red values 10, 20, 30 and 41 sum to 101, giving 25.
	 */
	@SuppressWarnings("unused")
	static int getAverageColor4(int rgb1, int rgb2, int rgb3, int rgb4) {
		int newRGB;
		int r,r1,r2,r3,r4;
		int g,g1,g2,g3,g4;
		int b,b1,b2,b3,b4;

		r1 = (rgb1>>16) & 0xFF;
		g1 = (rgb1>>8)  & 0xFF;
		b1 = (rgb1)     & 0xFF;

		r2 = (rgb2>>16) & 0xFF;
		g2 = (rgb2>>8)  & 0xFF;
		b2 = (rgb2)     & 0xFF;

		r3 = (rgb3>>16) & 0xFF;
		g3 = (rgb3>>8)  & 0xFF;
		b3 = (rgb3)     & 0xFF;

		r4 = (rgb4>>16) & 0xFF;
		g4 = (rgb4>>8)  & 0xFF;
		b4 = (rgb4)     & 0xFF;

		r = (r1 + r2 + r3 + r4 )/4;
		g = (g1 + g2 + g3 + g4 )/4;
		b = (b1 + b2 + b3 + b4 )/4;

		newRGB = (((r<<16) & 0xFF0000) | ((g<<8) & 0x00FF00) | (b & 0x0000FF));
		return newRGB;
	}

	/**
	 * Returns the first row holding any pixel different from ignoredRgb, comparing full ARGB
	 * values; an image entirely of that color gives 0.
	 */
	public static int getTopImageStart(BufferedImage image, int ignoredRgb) {
		final int imageWidth =  image.getWidth();
		final int imageHeight = image.getHeight();

		for(int y=0; y < imageHeight; y++) {
			for(int x=0; x < imageWidth; x++) {
				int rgb = image.getRGB(x, y);
				if(rgb != ignoredRgb) {
					return y;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the last row holding a pixel different from ignoredRgb, or the bottom row when there
	 * is none.
	 */
	public static int getBottomImageStart(BufferedImage image, int ignoredRgb) {
		final int imageWidth =  image.getWidth();
		final int imageHeight = image.getHeight();

		for(int y=imageHeight - 1; y >= 0; y--) {
			for(int x=0; x < imageWidth; x++) {
				int rgb = image.getRGB(x, y);
				if(rgb != ignoredRgb) {
					return y;
				}
			}
		}
		return imageHeight - 1;
	}

	/**
	 * Returns the smallest column holding a non-background pixel across all rows. Each row is
	 * scanned only up to the best column found so far, and a hit in column 0 ends the search at
	 * once; with no hit the result is the last column.
	 */
	public static int getLeftImageStart(BufferedImage image, int ignoredRgb) {
		final int imageWidth =  image.getWidth();
		final int imageHeight = image.getHeight();

		int minX = imageWidth - 1;
		for(int y=0; y < imageHeight; y++) {
			forX_Look1:
			for(int x=0; x <= minX; x++) {
				int rgb = image.getRGB(x, y);
				if(rgb != ignoredRgb) {
					if(x == 0) return 0;
					minX = x;
					break forX_Look1;
				}
			}
		}
		return minX;
	}

	/**
	 * Returns the largest column holding a non-background pixel. Rows are scanned from the right
	 * and column 0 is never examined; a hit in the last column returns at once, and no hit gives
	 * 0.
	 */
	public static int getRightImageStart(BufferedImage image, int ignoredRgb) {
		final int imageWidth =  image.getWidth();
		final int imageHeight = image.getHeight();

		int maxX = 0;
		for(int y=0; y < imageHeight; y++) {
			forX_Look1:
			for(int x=imageWidth-1; x > 0; x--) {
				int rgb = image.getRGB(x, y);
				if(rgb != ignoredRgb) {
					if(x == (imageWidth - 1)) return (imageWidth - 1);
					if(x > maxX) maxX = x;
					break forX_Look1;
				}
			}
		}
		return maxX;
	}

	/**
	 * Centers the non-background content, paints everything around it with newColor, and maps the
	 * content through CSStyleFile.getParallelColor between newColor and white. The background is
	 * the color of pixel (0,0). When the content is already centered, the input image is changed
	 * in place; otherwise a new image is returned.
	 */
	public static BufferedImage replaceIconColorRadio(BufferedImage image, Color newColor) {
		int maxR = 0, maxG = 0,maxB = 0,r,g,b;
		int imageWidth =  image.getWidth();
		int imageHeight = image.getHeight();
		int rgb,newRGB;
		int outsideRGB = newColor.getRGB();
		int oldBackRGB = image.getRGB(0, 0); // color of image outsize of circle or rectangle

		int leftStart   = getLeftImageStart(image,oldBackRGB);
		int topStart    = getTopImageStart(image,oldBackRGB);
		int rightStart  = getRightImageStart(image,oldBackRGB);
		int bottomStart = getBottomImageStart(image,oldBackRGB);

		// now first center image

		int newXStart = leftStart;
		int newXEnd   = rightStart;
		// The new start is the mean of the left and right margins, so both margins become equal.
		// For example, width 16 with content in columns 2 to 11 has margins 2 and 4; the start
		// becomes 3 and the end 12, keeping the 10-pixel width.
		if( (imageWidth - 1 - rightStart) != leftStart) {
			 newXStart = ((imageWidth - 1 - rightStart)+leftStart)/2;
			 if(newXStart != leftStart) {
				  newXEnd = imageWidth - 1 - newXStart;
			 }
		}
		int newYStart = topStart;
		int newYEnd   = bottomStart;
		if( (imageHeight - 1 - bottomStart) != topStart ) {
			 newYStart = ((imageHeight - 1 - bottomStart)+topStart)/2;
			 if(newYStart != topStart) {
				  newYEnd = imageHeight - 1 - newYStart;
			 }
		}

		final int leftX     = leftStart;
		final int rightX    = rightStart;
		final int topY      = topStart;
		final int bottomY	  = bottomStart;
		int xStart = leftX,xEnd = rightX,yStart = topY,yEnd = bottomY;
		int x = 0,y=0;

		final int localWidth = xEnd - xStart + 1;
		final int localHeight = yEnd - yStart + 1;

		// Already centered on both axes, so the image is kept and only scanned.
		if( newXStart == xStart && newYStart == yStart ) {
			for( y = yStart; y <= yEnd; y++ ) {
				for( x = xStart; x <= xEnd; x++ ) {
					rgb = image.getRGB(x, y);
					r = (rgb>>16) & 0xFF;
					g = (rgb>>8)  & 0xFF;
					b = (rgb)     & 0xFF;

					if(   maxR < r ) maxR = r;
					if(   maxG < g ) maxG = g;
					if(   maxB < b ) maxB = b;
				}
			}
		} else {
			BufferedImage biTemp = new BufferedImage(localWidth, localHeight, BufferedImage.TYPE_INT_RGB);

			// copy local image
			for( y = 0; y < localHeight; y++ ) {
				for( x = 0; x < localWidth; x++ ) {
					rgb = image.getRGB(x + xStart, y+yStart);
					biTemp.setRGB(x, y, rgb);

					r = (rgb>>16) & 0xFF;
					g = (rgb>>8)  & 0xFF;
					b = (rgb)     & 0xFF;

					if(   maxR < r ) maxR = r;
					if(   maxG < g ) maxG = g;
					if(   maxB < b ) maxB = b;
				}
			}
			ScreenImage.writeDebugImage(biTemp, "local_image.png");

			// A smaller content box goes into a new image two pixels larger each way, leaving
			// exactly a one-pixel margin that the fills below paint with newColor.
			if( localWidth != imageWidth || localHeight != imageHeight ) {
				image = new BufferedImage(localWidth + 2, localHeight + 2, BufferedImage.TYPE_INT_RGB);
				imageWidth =  image.getWidth();
				imageHeight = image.getHeight();
				newXStart = 1;
				newXEnd = imageWidth - 2;
				newYStart = 1;
				newYEnd = imageHeight - 2;
			}

			// paste local image
			for( y = 0; y < localHeight; y++ ) {
				for( x = 0; x < localWidth; x++ ) {
					rgb = biTemp.getRGB(x, y);
					image.setRGB(x + newXStart, y+newYStart, rgb);
				}
			}
			ScreenImage.writeDebugImage(image, "copied_image.png");
		}

		if(maxR == 0) maxR = 1;
		if(maxG == 0) maxG = 1;
		if(maxB == 0) maxB = 1;

		// now replace outside color to new color
		for(y=0; y < newYStart; y++) {
			for( x=0; x < imageWidth; x++ ) {
				image.setRGB(x, y, outsideRGB);
			}
		}
		for(y=newYEnd + 1; y < imageHeight; y++) {
			for( x=0; x < imageWidth; x++ ) {
				image.setRGB(x, y, outsideRGB);
			}
		}
		// Together with the row fills above, this paints every pixel outside the content box with
		// newColor.
		if(newYStart > 0 || newYEnd < (imageHeight-1)  || newXStart > 0  || newXEnd < (imageWidth-1)) {
			for(y=newYStart; y <= newYEnd; y++) {
				for(x=0; x < newXStart; x++) {
					image.setRGB(x, y, outsideRGB);
				}
				for(x=newXEnd+1; x < imageWidth; x++) {
					image.setRGB(x, y, outsideRGB);
				}
			}
		}
		ScreenImage.writeDebugImage(image, "centered1.png");

		// Within each content row, runs of old background are cleared from both ends but only up
		// to the middle column. A row of pure background ends fully cleared: the right scan
		// recolors midX, which then no longer matches, so the left scan stops there with x past
		// endX.
		int midX = imageWidth / 2;
		for( y = newYStart; y <= newYEnd; y++ ) {
			int endX;
			// clear old background from the right up to the middle
			for(endX = newXEnd; endX >= midX && image.getRGB(endX, y) == oldBackRGB; endX--) {
				image.setRGB(endX, y, outsideRGB);
			}
			// clear old background from the left up to the middle
			for(x = newXStart; x <= midX && image.getRGB(x, y) == oldBackRGB; x++) {
				image.setRGB(x, y, outsideRGB);
			}

			// The span between the cleared ends, including any old background enclosed by the
			// drawn shape, is mapped through getParallelColor.
			for(; x <= endX; x++) {
				rgb = image.getRGB(x, y);
				newRGB = CSStyleFile.getParallelColor(newColor, Color.white, rgb);
				image.setRGB(x, y, newRGB);
			}
		}

		return image;
	}

	/**
	 * Trims a capture to its non-background content with a one-pixel margin of the background
	 * color from pixel (0,0) on every side. If the content already fills the whole image, the same
	 * object is returned. For example, a 16 by 16 capture with content in columns 2 to 11 and rows
	 * 3 to 14 becomes a 12 by 14 image with the content starting at (1,1).
	 */
	public static BufferedImage centerAndFixIcon(BufferedImage image) {
		int imageWidth =  image.getWidth();
		int imageHeight = image.getHeight();
		int rgb;
		int oldBackRGB = image.getRGB(0, 0); // color of image outsize of circle or rectangle

		int leftStart   = getLeftImageStart(image,oldBackRGB);
		int topStart    = getTopImageStart(image,oldBackRGB);
		int rightStart  = getRightImageStart(image,oldBackRGB);
		int bottomStart = getBottomImageStart(image,oldBackRGB);

		// now first center image

		int newXStart = leftStart;
		int newXEnd   = rightStart;
		if( (imageWidth - 1 - rightStart) != leftStart) {
			 newXStart = ((imageWidth - 1 - rightStart)+leftStart)/2;
			 if(newXStart != leftStart) {
				  newXEnd = imageWidth - 1 - newXStart;
			 }
		}
		int newYStart = topStart;
		int newYEnd   = bottomStart;
		if( (imageHeight - 1 - bottomStart) != topStart ) {
			 newYStart = ((imageHeight - 1 - bottomStart)+topStart)/2;
			 if(newYStart != topStart) {
				  newYEnd = imageHeight - 1 - newYStart;
			 }
		}

		final int leftX     = leftStart;
		final int rightX    = rightStart;
		final int topY      = topStart;
		final int bottomY	  = bottomStart;
		int xStart = leftX,xEnd = rightX,yStart = topY,yEnd = bottomY;
		int x = 0,y=0;

		final int localWidth = xEnd - xStart + 1;
		final int localHeight = yEnd - yStart + 1;

		if( newXStart == xStart && newYStart == yStart && localWidth == imageWidth && localHeight == imageHeight ) {
			// no need copying
		} else {
			BufferedImage biTemp = new BufferedImage(localWidth, localHeight, BufferedImage.TYPE_INT_RGB);

			// copy local image
			for( y = 0; y < localHeight; y++ ) {
				for( x = 0; x < localWidth; x++ ) {
					rgb = image.getRGB(x + xStart, y+yStart);
					biTemp.setRGB(x, y, rgb);
				}
			}
			ScreenImage.writeDebugImage(biTemp, "fixing_local_image.png");

			boolean bCreateNewImage = false;
			if( localWidth != imageWidth || localHeight != imageHeight ) {
				image = new BufferedImage(localWidth + 2, localHeight + 2, BufferedImage.TYPE_INT_RGB);
				imageWidth =  image.getWidth();
				imageHeight = image.getHeight();
				newXStart = 1;
				newXEnd = imageWidth - 2;
				newYStart = 1;
				newYEnd = imageHeight - 2;
				bCreateNewImage = true;
			}

			// paste local image
			for( y = 0; y < localHeight; y++ ) {
				for( x = 0; x < localWidth; x++ ) {
					rgb = biTemp.getRGB(x, y);
					image.setRGB(x + newXStart, y+newYStart, rgb);
				}
			}
			ScreenImage.writeDebugImage(image, "fixing_copied_image.png");

			// A new TYPE_INT_RGB image starts black, so its border is filled with the old
			// background color.
			if( bCreateNewImage ) {
				for(y=0; y < newYStart; y++) {
					for( x=0; x < imageWidth; x++ ) {
						image.setRGB(x, y, oldBackRGB);
					}
				}
				for(y=newYEnd + 1; y < imageHeight; y++) {
					for( x=0; x < imageWidth; x++ ) {
						image.setRGB(x, y, oldBackRGB);
					}
				}
				if(newYStart > 0 || newYEnd < (imageHeight-1)  || newXStart > 0  || newXEnd < (imageWidth-1)) {
					for(y=newYStart; y <= newYEnd; y++) {
						for(x=0; x < newXStart; x++) {
							image.setRGB(x, y, oldBackRGB);
						}
						for(x=newXEnd+1; x < imageWidth; x++) {
							image.setRGB(x, y, oldBackRGB);
						}
					}
				}
			}
		}
		ScreenImage.writeDebugImage(image, "fixing_centered1.png");

		return image;
	}

	/**
	 * Rescales the colors of each row's span between its first and last pixel differing from
	 * circleOutsideColor; pixels outside the span keep their value. A first pass finds the largest
	 * red, green and blue in all spans. The second multiplies each channel by (new + 1) / (max +
	 * 1), capped at 255, changing image in place. For example, with a red maximum of 200 and a new
	 * red of 100, red 200 becomes 200 * 101 / 201 = 100 and red 100 becomes 50.
	 */
	public static ImageIcon replaceIconColorRadioOver(BufferedImage image, Color newColor, Color circleOutsideColor) {
		int maxR = 0, maxG = 0,maxB = 0,r,g,b;
		int imageWidth =  image.getWidth();
		int imageHeight = image.getHeight();
		int rgb;
		int newR,newG,newB;
		final int replacedRGB = circleOutsideColor.getRGB();

		int start,end;

		for( int y = 0; y < imageHeight; y++ ) {
			findStart:
			for(start = 0; start < imageWidth; start++) {
				rgb = image.getRGB(start, y);
				if(rgb != replacedRGB) { //circle or rectangle first point
					break findStart;
				}
			}
			// The end search stops at start, so a row with no differing pixel gives an empty span.
			findEnd:
			for(end = imageWidth - 1; end >= start; end--) {
				rgb = image.getRGB(end, y);
				if(rgb != replacedRGB) {//circle or rectangle first point
					break findEnd;
				}
			}

			for(int x = start; x <= end; x++) {
				rgb = image.getRGB(x, y);
				r = (rgb>>16) & 0xFF;   if(maxR < r) maxR = r;
				g = (rgb>>8)  & 0xFF;   if(maxG < g) maxG = g;
				b = (rgb)     & 0xFF;   if(maxB < b) maxB = b;
			}
		}

		newR = newColor.getRed();
		newG = newColor.getGreen();
		newB = newColor.getBlue();

		// Adding one keeps each divisor nonzero and pairs with the +1 on the new channel.
		maxR++; maxG++; maxB++;
		for( int y = 0; y < imageHeight; y++ ) {
			findStart:
			for(start = 0; start < imageWidth; start++) {
				rgb = image.getRGB(start, y);
				if(rgb != replacedRGB) { //circle or rectangle first point
					break findStart;
				}
			}
			findEnd:
			for(end = imageWidth - 1; end >= start; end--) {
				rgb = image.getRGB(end, y);
				if(rgb != replacedRGB) {//circle or rectangle first point
					break findEnd;
				}
			}

			for(int x = start; x <= end; x++) {
				rgb = image.getRGB(x, y);
				r = (rgb>>16) & 0xFF;   r = Math.min(255,r * (newR+1) / maxR);
				g = (rgb>>8)  & 0xFF;   g = Math.min(255,g * (newG+1) / maxG);
				b = (rgb)     & 0xFF;   b = Math.min(255,b * (newB+1) / maxB);

				rgb = ((r<<16) & 0xFF0000) | ((g<<8) & 0x00FF00) | (b & 0x0000FF);
				image.setRGB(x, y, rgb);
			}
		}
		return new ImageIcon(image);
	}

}

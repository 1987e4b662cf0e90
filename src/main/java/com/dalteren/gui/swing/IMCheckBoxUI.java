/*
 * A check box delegate that replaces the look-and-feel check box icons with per-OS PNG images. The
 * images are loaded once into a static map shared by every instance. installDefaults triggers the
 * loading; when UI coloring is on, it also registers each check box not on the exclusion list by
 * weak reference and applies the images. static_updateMainBkColor clears the cached recolored
 * icons, then reapplies the images and the new background to each registered check box still
 * alive. A second path, changeCheckBoxIcons, builds recolored icons instead. It paints the
 * look-and-feel icon into an image and maps every pixel from an old color to a new one, then
 * derives disabled and rollover variants from the result.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Replaces basic check box icons with the ones we need
 */
public class IMCheckBoxUI extends BasicCheckBoxUI {
	
	private static final String propertyPrefix = "CheckBox" + ".";
	private static final int DISABLED_DARK_LEVEL = 20;
	private static final int ROLLOVER_LIGHT_LEVEL = 28;
	
	/**
	 * Unmodified look-and-feel images captured by changeCheckBoxIcons; they are the source for
	 * recoloring.
	 */
	private static Icon originalNormalIcon = null;
	private static Icon originalSelectedIcon = null;
	/**
	 * Recolored icons cached across every check box; static_updateMainBkColor sets six of them
	 * back to null when the background changes.
	 */
	private static Icon normalIcon = null;
	private static Icon selectedIcon = null;
	private static Icon disabledIcon = null;
	private static Icon disabledSelectionIcon = null;
	private static Icon rolloverIcon = null;
	private static Icon rolloverSelectedIcon = null;
	private static Icon pressedIcon = null;
	
	// To store and update all checkboxes with UI coloring
	private final static ArrayList<WeakReference<JCheckBox>> allCheckBoxes = GuiUtils.USE_UICOLORING ?
				new ArrayList<WeakReference<JCheckBox>>(10) : null;
	/**
	 * Set by the first constructor and never reset, so all later recoloring maps away from this
	 * one color. On Windows it is the original Windows color.
	 */
	private static Color originalColor = null;
	/**
	 * Compared against the component's canonical class name, which for a nested class uses a dot,
	 * as in EditIconPane.IconRenderer.
	 */
	private static String [] excludedCheckBoxs = {
					"com.dalteren.gui.swing.TristateCheckBox",
					"com.dalteren.intermapper.EditIconPane.IconRenderer"
	};
	
	/**
	 * Six base names; loadImageIcons turns each one into a PNG path under the OS folder.
	 */
	private static String[] checkboxIconNames = {
		"chk_normal", "chk_normal_rollover", "chk_normal_disabled",
		"chk_selected", "chk_selected_hover", "chk_selected_disabled",
	};
	
	/**
	 * Filled lazily; images that fail to load are left out, so those states keep the look-and-feel
	 * icon.
	 */
	private static Map<String, ImageIcon> imageMap = new HashMap<String, ImageIcon>(6);

    final ComponentUI baseUi;

    private IMCheckBoxUI(ComponentUI ui) {
        // Wraps the delegate returned by BasicCheckBoxUI.createUI.
        baseUi = ui;
        // The first instance fixes originalColor for all later recoloring.
        if (originalColor == null) {
        	if (CUtils.isWindows) {
        		originalColor = GuiUtils.getOriginalWindowsColor();
        	}
        	else {
        		originalColor = GuiUtils.getNormalBackground();
        	}
        }
    }
	
	public static ComponentUI createUI(JComponent b) {
		ComponentUI ui = null;
		ui = BasicCheckBoxUI.createUI(b);
		return new IMCheckBoxUI(ui);
	}
	
	private static void loadImageIcons() {
		// Any OS not matched here uses "sol". On Windows the first path is
		// /com/dalteren/resource/win/chk_normal.png.
		String prefix = "";
		if (CUtils.isWindows) {
			prefix = "win";
		}
		else if (CUtils.isMac) {
			prefix = "mac";			
		}
		else if (CUtils.isLinux) {
			prefix = "lnx";			
		}
		else {
			prefix = "sol";			
		}
		for (int index = 0; index < checkboxIconNames.length; index++) {			
			String imagePath = "/com/dalteren/resource/" + prefix + "/" + 
						checkboxIconNames[index] + ".png"; 
			ImageIcon icon = CUtils.getImageIcon(imagePath);
			// A missing image leaves its key absent; changeCheckBoxIcons2 checks for null before
			// using any entry.
			if (icon != null) {
				imageMap.put(checkboxIconNames[index], icon);
			}
		}
	}
	
	/**
	 * 
	 * @see javax.swing.plaf.basic.BasicCheckBoxUI#installDefaults(javax.swing.AbstractButton)
	 */
	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// If no image loaded at all, the map stays empty and loading is tried again on the next
		// install.
		if (imageMap.size() == 0) {
			loadImageIcons();			
		}

		// Check if checkbox should be used
		if (b instanceof JCheckBox && allCheckBoxes != null) {
			String className = b.getClass().getCanonicalName();
			// A negative result means the class is not excluded.
			if (StringUtils.findStringInArray(excludedCheckBoxs, className, true) < 0) {
				JCheckBox checkbox = (JCheckBox)b;			
				Color newBkColor = CSStyleFile.getLighterColor(GuiUtils.getNormalBackground(), 18);
				// Weak references let check boxes be garbage-collected; static_updateMainBkColor
				// skips references that have been cleared.
				allCheckBoxes.add(new WeakReference<JCheckBox>(checkbox));
				changeCheckBoxIcons2(checkbox);
			}
		}		
	}
	
	/**
	 * Does nothing when the two colors are equal, and oldBkColor must be non-null. Otherwise it
	 * drops the recolored icons and then, for each live registered check box, reapplies the PNG
	 * icons and sets the new background.
	 */
	public static synchronized void static_updateMainBkColor(Color oldBkColor, Color newBkColor, List<Component> touchedList) {
		// Refresh with the new color
		if (!oldBkColor.equals(newBkColor)) {
			
			//
			// Release icons
			normalIcon = null;
			selectedIcon = null;
			disabledIcon = null;
			disabledSelectionIcon = null;
			rolloverIcon = null;
			rolloverSelectedIcon = null;
			
			if (allCheckBoxes != null) {
				for(WeakReference<JCheckBox> refButton: allCheckBoxes) {
					JCheckBox button = refButton.get();
					if (button != null) {
						Color rolloverColor = CSStyleFile.getLighterColor(newBkColor, 18);
						changeCheckBoxIcons2(button);
						button.setBackground(newBkColor);
						// The contains check adds each updated check box to the caller's list only
						// once.
						if (touchedList != null) {
							if (!touchedList.contains(button)) {
								touchedList.add(button);
							}
						}
					}
				}
			}			
		}
		
	}
		
	/**
	 * @param comp
	 * @param icon
	 * @param newColor
	 * @param oldColor
	 * @param fileToSave
	 * @return
	 */
	private static ImageIcon changeIconColors(JComponent comp, Icon icon, Color newColor, Color oldColor, String fileToSave) {
		// A TYPE_INT_RGB image has no alpha and starts as all-zero pixels, so transparent icon
		// areas end up as black before the color mapping.
		BufferedImage bi = new BufferedImage( icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		icon.paintIcon(comp, g, 0, 0);               
		g.dispose();
		ImageIcon newIcon = replaceIconColor(bi, newColor, oldColor);
		// Writes a debug copy only when a file name is given.
		if (fileToSave != null && !fileToSave.isEmpty()) {
			ScreenImage.writeDebugImage(comp, newIcon, fileToSave);
		}
		return newIcon;
	}
	
	/**
	 * Change some pixels taking into account desired and parent colors
	 * @param image
	 * @return
	 */
	public static ImageIcon replaceIconColor( BufferedImage image, Color newColor, Color oldColor ) {
		// Each pixel is mapped through getParallelColor with the new and old colors. The image is
		// changed in place and then wrapped in an icon.
		for( int y = 0; y < image.getHeight(); y++ ) {
			for( int x = 0; x < image.getWidth(); x++ ) {
				int rgb = image.getRGB( x, y );
				int newRGB = CSStyleFile.getParallelColor(newColor, oldColor, rgb);
				image.setRGB( x, y, newRGB );
			}
		}
		return new ImageIcon( image );
	}
	
	
	/**
	 * Just replace icons with simple images loaded from the list
	 * 
	 * @param checkBox
	 */	
	static void changeCheckBoxIcons2(JCheckBox checkBox) {    	
        // Rollover is switched on first, so the rollover branch below applies.
        checkBox.setRolloverEnabled(true);

    	// Normal
        ImageIcon icon = imageMap.get("chk_normal");
    	if (icon != null) {
			checkBox.setIcon(icon);    		
    	}
		//
		// Selected
        icon = imageMap.get("chk_selected");
    	if (icon != null) {
			checkBox.setSelectedIcon(icon);
    	}
		//
		// Disabled
        icon = imageMap.get("chk_normal_disabled");
    	if (icon != null) {
    		checkBox.setDisabledIcon(icon);
    	}
		//
		// Disabled selection
        icon = imageMap.get("chk_selected_disabled");
    	if (icon != null) {
    		checkBox.setDisabledSelectedIcon(icon);
    	}
		//
		// Rollover
		if (checkBox.isRolloverEnabled()) {
	        icon = imageMap.get("chk_normal_rollover");
	    	if (icon != null) {
	    		checkBox.setRolloverIcon(icon);
	    	}
			//
			// Rollover selected
	        icon = imageMap.get("chk_selected_hover");
	    	if (icon != null) {
	    		checkBox.setRolloverSelectedIcon(icon);
	    	}
		}

	}
	
	/**
	 * Replace checkbox icons accordingly to changed background color
	 * @param checkBox
	 * @param newBkColor
	 */
	static void changeCheckBoxIcons(JCheckBox checkBox, Color newBkColor) {		
        checkBox.setRolloverEnabled(true);
		// The recolored normal and selected icons are built once and cached in statics shared by
		// every check box.
		if (normalIcon == null || selectedIcon == null) {
			// When both originals are already captured, they are recolored from originalColor to
			// newBkColor.
			if (originalNormalIcon != null && originalSelectedIcon != null) {
				if (normalIcon == null) {
					normalIcon = changeIconColors(checkBox, originalNormalIcon, newBkColor, originalColor, "chk_normal_3.png");
				}
				if (selectedIcon == null) {
					selectedIcon = changeIconColors(checkBox, originalSelectedIcon, newBkColor, originalColor, "chk_selected_3.png");
				}
			}
			else {				
				// The look-and-feel icon paints according to the current state, so a checked box
				// yields the selected image and an unchecked box yields the normal one.
				boolean isChecked = checkBox.isSelected();
				Icon checkIcon = null;
				if (isChecked && originalSelectedIcon == null) {
					checkIcon = UIManager.getIcon("CheckBox.icon");
					originalSelectedIcon = ScreenImage.cloneIcon(checkBox, checkIcon);
					ScreenImage.writeDebugImage(checkBox, originalSelectedIcon, "chk_originalSelected.png");
					selectedIcon = changeIconColors(checkBox, originalSelectedIcon, newBkColor, originalColor, "chk_originalSelectedIcon_1.png");
				}
				else if (originalNormalIcon == null) {
					checkIcon = UIManager.getIcon("CheckBox.icon");
					originalNormalIcon = ScreenImage.cloneIcon(checkBox, checkIcon);
					ScreenImage.writeDebugImage(checkBox, originalNormalIcon, "chk_originalNormal.png");
					normalIcon = changeIconColors(checkBox, originalNormalIcon, newBkColor, originalColor, "chk_originalNormalIcon_1.png");
				}
				
				//	Original icons are here?
				if (originalNormalIcon == null || originalSelectedIcon == null) {
					// Flips the selection so that cloning the icon now captures the other state's
					// image.
					checkBox.setSelected(!isChecked);
					checkBox.invalidate();
					if (isChecked && originalNormalIcon == null) {
						checkIcon = checkBox.getIcon();
						originalNormalIcon = checkBox.getIcon();
						if (originalNormalIcon == null) {
							checkIcon = UIManager.getIcon("CheckBox.icon");						
						}
						originalNormalIcon = ScreenImage.cloneIcon(checkBox, checkIcon);
						// If the image captured after the flip matches the other one, the capture
						// is dropped and the method returns early. The caches stay incomplete, so
						// a later call tries again.
						if (ScreenImage.sameImage(checkBox, originalSelectedIcon, originalNormalIcon)) {
							originalNormalIcon = null;
							JCheckBox box2 = new JCheckBox("", false);
							checkBox.setSelected(isChecked);
							return;
						}
						normalIcon = changeIconColors(checkBox, originalNormalIcon, newBkColor, originalColor, "chk_originalNormalIcon_2.png");
					}
					else if (!isChecked && originalSelectedIcon == null) {
						checkIcon = checkBox.getIcon();
						if (checkIcon == null) {
							checkIcon = UIManager.getIcon("CheckBox.icon");
						}
						originalSelectedIcon = ScreenImage.cloneIcon(checkBox, checkIcon);
						if (ScreenImage.sameImage(checkBox, originalSelectedIcon, originalNormalIcon)) {
							originalSelectedIcon = null;
							JCheckBox box2 = new JCheckBox("", true);
							return;
						}
						selectedIcon = changeIconColors(checkBox, originalSelectedIcon, newBkColor, originalColor, "chk_originalSelectedIcon_2.png");
					}
					checkBox.setSelected(isChecked);
				}
			}
		}
		
		//	Updating
		if (normalIcon != null) {
			checkBox.setIcon(normalIcon);
		}
		if (selectedIcon != null) {
			checkBox.setSelectedIcon(selectedIcon);
		}
		
		//	Disabled icons
		if (disabledIcon == null) {
			// Disabled variants are built from the recolored normal and selected icons. They map
			// newBkColor to that color darkened by 20.
			Color disabledColor = CSStyleFile.getDarkerColor(newBkColor, DISABLED_DARK_LEVEL); 
			disabledIcon = changeIconColors(checkBox, normalIcon, disabledColor, newBkColor, "chk_diabled1.png");			
		}
		if (disabledIcon != null) {
			checkBox.setDisabledIcon(disabledIcon);
		}
		if (disabledSelectionIcon == null) {
			Color disabledColor = CSStyleFile.getDarkerColor(newBkColor, DISABLED_DARK_LEVEL); 
			disabledSelectionIcon = changeIconColors(checkBox, selectedIcon, disabledColor, newBkColor, "chk_diabledSelection.png");
		}
		if (disabledSelectionIcon != null) {
			checkBox.setDisabledSelectedIcon(disabledSelectionIcon);
		}
		
		// 	Now rollover
		if (checkBox.isRolloverEnabled()) {
			// The rollover tint is the list selection background lightened by 28, then combined
			// with newBkColor through getHalfColor.
			Color rolloverColor = UIManager.getColor("List.selectionBackground");
			rolloverColor = CSStyleFile.getLighterColor(rolloverColor, ROLLOVER_LIGHT_LEVEL); 
			rolloverColor = CSStyleFile.getHalfColor(newBkColor, rolloverColor);
			if (rolloverIcon == null) {
				// Rollover icons map newBkColor to that tint and are cached like the others.
				rolloverIcon = changeIconColors(checkBox, normalIcon, rolloverColor, newBkColor, "chk_rollover.png");
			}
			if (rolloverIcon != null) {
				checkBox.setRolloverIcon(rolloverIcon);
			}
			if (rolloverSelectedIcon == null) {			
				rolloverSelectedIcon = changeIconColors(checkBox, selectedIcon, rolloverColor, newBkColor, "chk_rollover_selected.png");
			}
			if (rolloverSelectedIcon != null) {
				checkBox.setRolloverSelectedIcon(rolloverSelectedIcon);
			}
		}
	}
	
}

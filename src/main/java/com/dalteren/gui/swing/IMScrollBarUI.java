/*
 * A Swing scrollbar look-and-feel delegate that lays out and paints a custom track, thumb and
 * arrow buttons. It has a Mac path, where the arrow buttons take no length and the thumb is an
 * antialiased rounded shape, and a gradient path for other platforms. MyTrackListener records
 * pressed and rollover flags, and the thumb painters read them to pick colors. When
 * GuiUtils.USE_UICOLORING is set, every instance registers itself in a static list of weak
 * references so that static_updateMainBkColor can push a new background color to all live
 * scrollbars. The background is a per-instance color if one was given, otherwise a shared color
 * that is refreshed when the global style file changes.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GradientFactory;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.TriStateColorSet;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class IMScrollBarUI extends BasicScrollBarUI
{
	/**
	 * Reused for every non-Mac thumb fill and reset to the thumb's local size each time.
	 */
	private Rectangle paintRect		= new Rectangle(0, 0, 0, 0);
	/**
	 * Assigned in createTrackListener and null before that, so every paint path checks it before
	 * reading the flags.
	 */
	private MyTrackListener			myTrackerListener	= null;

	/**
	 * MARK_WIDTH is the length of each grip line; MARK_HEIGH is the slack reference used to centre
	 * the marks.
	 */
	private static int				MARK_WIDTH			= 7;
	private static int				MARK_HEIGH			= 8;
	private static int				MARK_MAX_ROWS		= 3;
	/**
	 * A thumb smaller than 9 x 6 pixels gets no grip marks at all.
	 */
	private static int				NO_MARK_WIDTH		= MARK_WIDTH + 2;
	private static int				NO_MARK_HEIGH		= 6;

	// used when no private background color is set
	static Color					sharedBKColor		= GuiUtils.getNormalBackground();

	/**
	 * When null, getMainBkColor falls back to sharedBKColor.
	 */
	private Color					privateBkColor		= null;

	/**
	 * The references are weak, so registering an instance does not keep it alive. Entries whose UI
	 * has been collected stay in the list and are skipped during updates.
	 */
	private static final ArrayList<WeakReference<IMScrollBarUI>>	allScrollbarUIs	= GuiUtils.USE_UICOLORING ?
														new ArrayList<WeakReference<IMScrollBarUI>>(10)	: null;

	/**
	 * Reused shape whose bounds are set on each thumb paint.
	 */
	RoundRectangle2D.Float			roundRectMac		= null;

	/**
	 * Fixed when the class loads; it selects both the layout path and the paint path.
	 */
	private static final boolean	IS_ON_MAC			= CUtils.isMac;



	
	// sample colors for the thumb
	static Color		colorThumb_sample			= StringUtils.strToAwtColor("#ededed", Color.gray);
	static Color		colorThumb_sample2			= StringUtils.strToAwtColor("#e1e1e1", Color.gray);
	static Color		colorThumb_rollover_sample	= StringUtils.strToAwtColor("#d7d7d7", Color.gray);

	
	// colors used on NonMac platform
	static TriStateColorSet colorset = TriStateColorSet.createColorSet(
			"#ededed", "#e1e1e1",
			"#e2e2e2", "#d7d7d7",
			"#d7d7d7", "#cccacc");
	
	/**
	 * Starts from the current normal background and takes its parallel color against white and the
	 * thumb sample. It then darkens that by 8 when pressed, or lightens it by 10 on rollover.
	 * Pressed takes priority when both flags are set.
	 */
	static Color getThumbColor(boolean isRollover, boolean bPressed)
	{
		Color bkColor = GuiUtils.getNormalBackground();
		Color colorRet = CSStyleFile.getParallelColor(bkColor, Color.white, colorThumb_sample);
		if (bPressed)
		{
			colorRet = CSStyleFile.getDarkerColor(colorRet, 8);
		}
		else if (isRollover)
		{
			colorRet = CSStyleFile.getLighterColor(colorRet, 10);
		}
		return colorRet;
	}


	IMScrollBarUI(JScrollBar scrollBar)
	{
		// Each instance registers a weak reference to itself when the registry exists.
		this.scrollbar	= scrollBar;
		this.privateBkColor = null;
		if (allScrollbarUIs != null)
			allScrollbarUIs.add(new WeakReference<IMScrollBarUI>(this));
		this.roundRectMac = new RoundRectangle2D.Float();
	}




	// mainColor can be null
	IMScrollBarUI(JScrollBar scrollBar, Color mainColor)
	{
		// This constructor leaves the scrollbar field unset; BasicScrollBarUI.installUI assigns it
		// when the UI is installed.
		this.privateBkColor = mainColor;
		if (allScrollbarUIs != null)
			allScrollbarUIs.add(new WeakReference<IMScrollBarUI>(this));
		this.roundRectMac = new RoundRectangle2D.Float();
	}




	/**
	 * Swing's factory entry point. The cast throws ClassCastException for any component that is
	 * not a JScrollBar.
	 */
	public static ComponentUI createUI(JComponent scrollBar)
	{
		return new IMScrollBarUI((JScrollBar) scrollBar);
	}


	
	// mainColor can be null
	public static IMScrollBarUI createUI(JComponent scrollBar, Color mainColor)
	{
		return new IMScrollBarUI((JScrollBar) scrollBar, mainColor);
	}
	



	/**
	 * A private color always wins. Otherwise, if the global style file has changed, the shared
	 * color is reloaded and pushed, with a fresh border color, to both arrow buttons. The casts
	 * rely on the create*Button methods, which create these buttons as IMArrowButton.
	 */
	protected Color getMainBkColor()
	{
		Color bkColor = privateBkColor;
		if (bkColor == null && GuiUtils.isGlobalStyleFileChanged())
		{
			sharedBKColor = GuiUtils.getNormalBackground();
			Color darkerRight = getPartialBorderColor();
			if (decrButton != null)
			{
				((IMArrowButton) decrButton).updateMainBkColor(sharedBKColor);
				((IMArrowButton) decrButton).setPartialBorderColor(darkerRight);
			}

			if (incrButton != null)
			{
				((IMArrowButton) incrButton).updateMainBkColor(sharedBKColor);
				((IMArrowButton) incrButton).setPartialBorderColor(darkerRight);
			}
		}

		if (bkColor == null)
			bkColor = sharedBKColor;
		return bkColor;
	}
	

	
	protected Color getPartialBorderColor()
	{
		// Side effect: this reloads trackColor from UIManager, and paintTrack and button creation
		// later read that field.
		trackColor = UIManager.getColor("ScrollBar.track");

		Color darkerRight = CSStyleFile.getDarkerColor(trackColor, 12);
		return darkerRight;
	}




	/**
	 * Passing null returns this UI to the shared background. The buttons are updated first; then
	 * configureScrollBarColors re-reads the UIManager colors, and the bar is revalidated so the
	 * change is laid out and painted.
	 */
	public void updateMainBkColor(Color newBkColor)
	{
		privateBkColor = newBkColor;

		Color darkerRight = getPartialBorderColor();
		if (decrButton != null)
		{
			((IMArrowButton) decrButton).updateMainBkColor(newBkColor);
			((IMArrowButton) decrButton).setPartialBorderColor(darkerRight);
		}

		if (incrButton != null)
		{
			((IMArrowButton) incrButton).updateMainBkColor(newBkColor);
			((IMArrowButton) incrButton).setPartialBorderColor(darkerRight);
		}

		if (scrollbar != null)
		{
			configureScrollBarColors();
			scrollbar.revalidate();
		}
	}




	/**
	 * Synchronized on the class. It does nothing when the registry is absent or the two colors are
	 * equal, and oldBkColor must be non-null because equals is called on it. For each live UI it
	 * adds the scrollbar and both buttons to touchedList so the caller can refresh them.
	 */
	public static synchronized void static_updateMainBkColor(Color oldBkColor,
			Color newBkColor, List<Component> touchedList)
	{
		if (allScrollbarUIs != null && !oldBkColor.equals(newBkColor))
		{
			for (WeakReference<IMScrollBarUI> refObject : allScrollbarUIs)
			{
				IMScrollBarUI scrollbarUi = refObject.get();
				if (scrollbarUi != null)
				{
					scrollbarUi.updateMainBkColor(newBkColor);
					if (touchedList != null)
					{
						touchedList.add(scrollbarUi.scrollbar);
						touchedList.add(scrollbarUi.decrButton);
						touchedList.add(scrollbarUi.incrButton);
					}
				}
			}
		}
	}

	

	
	
	
	
	

	// ////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void installUI(JComponent c)
	{
		// super.installUI creates the buttons, the listeners and the layout before the snapshot
		// below is taken.
		super.installUI (c);
		if (c instanceof JScrollBar)
		{
			JScrollBar bar = (JScrollBar)c;
			// A snapshot of the installed bar is written under a fixed file name whenever an image
			// is produced.
			BufferedImage img2 = ScreenImage.createImage(c);
			if (img2 != null)
			{
				ScreenImage.writeDebugImage(img2,
						"scrollbar_after.png");
			}
		}
	}


	
	
	
	/**
	 * BasicScrollBarUI calls this while installing listeners; the returned instance is kept so the
	 * paint code can read its flags.
	 */
	@Override protected BasicScrollBarUI.TrackListener createTrackListener()
	{
		myTrackerListener = new MyTrackListener(scrollbar);
		return myTrackerListener;
	}




	/**
	 * By this point installDefaults has already run configureScrollBarColors, so trackColor is
	 * set. On Mac the button is transparent and gets a 15 x 4 preferred size in either
	 * orientation; elsewhere it gets a border 12 steps darker than the track.
	 */
	@Override
	protected JButton createDecreaseButton(int orientation)
	{
		Color bkColor = getMainBkColor();
		decrButton = new IMArrowButton(scrollbar, orientation, bkColor);

		if (IS_ON_MAC)
		{
			decrButton.setOpaque(false);
			if (scrollbar.getOrientation() == VERTICAL)
			{
				decrButton.setPreferredSize(new Dimension(15, 4));
			}
			else
			{
				decrButton.setPreferredSize(new Dimension(15, 4));
			}
		}
		else
		{
			Color darkerRight = CSStyleFile.getDarkerColor(trackColor, 12);
			((IMArrowButton) decrButton).setPartialBorderColor(darkerRight);
		}

		return decrButton;
	}




	/**
	 * Mirrors createDecreaseButton for the button at the other end of the bar.
	 */
	@Override
	protected JButton createIncreaseButton(int orientation)
	{
		Color bkColor = getMainBkColor();
		incrButton = new IMArrowButton(scrollbar, orientation, bkColor);

		if (IS_ON_MAC)
		{
			incrButton.setOpaque(false);
			if (scrollbar.getOrientation() == VERTICAL)
			{
				incrButton.setPreferredSize(new Dimension(15, 4));
			}
			else
			{
				incrButton.setPreferredSize(new Dimension(15, 4));
			}
		}
		else
		{
			Color darkerRight = CSStyleFile.getDarkerColor(trackColor, 12);
			((IMArrowButton) incrButton).setPartialBorderColor(darkerRight);
		}

		return incrButton;
	}




	/**
	 * Mac uses its own layout, in which the buttons take no width; other platforms keep the basic
	 * layout.
	 */
	@Override
	protected void layoutHScrollbar(JScrollBar sb)
	{
		if (IS_ON_MAC)
			layoutHScrollbar_Mac(sb);
		else
			super.layoutHScrollbar (sb);
	}




	@Override
	protected void layoutVScrollbar(JScrollBar sb)
	{
		if (IS_ON_MAC)
			layoutVScrollbar_Mac(sb);
		else
			super.layoutVScrollbar (sb);
	}




	/**
	 * Follows the basic horizontal layout, but both button widths are zero, so the track spans the
	 * full width minus the insets and gaps. For example, with width 200, no insets or gaps, min 0,
	 * max 100, extent 20 and value 40, the track width is 200 and the thumb width is 40 before
	 * clamping. The thumb range is then 160, and thumbX = (int)(0.5 + 160 * 40 / 80) = 80.
	 */
	private void layoutHScrollbar_Mac(JScrollBar sb)
	{
		Dimension sbSize = sb.getSize();

		Insets sbInsets = sb.getInsets();

		/*
		 * Height and top edge of the buttons and thumb.
		 */

		int itemH = sbSize.height - (sbInsets.top + sbInsets.bottom);
		int itemY = sbInsets.top;

		/*
		 * Nominal locations of the buttons; the buttons take no space here.
		 */

		boolean ltr = sb.getComponentOrientation().isLeftToRight();

		int leftButtonW = 0;
		int rightButtonW = 0;

		if (!ltr)
		{
			int temp = leftButtonW;
			leftButtonW = rightButtonW;
			rightButtonW = temp;
		}

		int leftButtonX = sbInsets.left;
		int rightButtonX = sbSize.width - (sbInsets.right + rightButtonW);
		// The gaps are swapped for right-to-left orientation.
		int leftGap = ltr ? decrGap : incrGap;
		int rightGap = ltr ? incrGap : decrGap;

		/*
		 * The thumb must fit within the width left over after we subtract the buttons and the insets and the gaps.
		 */
		int sbInsetsW = sbInsets.left + sbInsets.right;
		int sbButtonsW = leftButtonW + rightButtonW;
		float trackW = sbSize.width - (sbInsetsW + sbButtonsW)
				- (leftGap + rightGap);

		/*
		 * Compute the width and origin of the thumb. Enforce the thumbs min/max dimensions. The case where the thumb is at the leftmost position corresponds to the thumbs value field being zero (i.e. equal to SB.getMinimum()). The case where the thumb is at the rightmost position requires a special calculation.
		 */

		float min = sb.getMinimum();
		float max = sb.getMaximum();
		float extent = sb.getVisibleAmount();
		float range = max - min;
		float value = sb.getValue();

		// The thumb size is proportional to extent over range and then clamped to the minimum and
		// maximum thumb sizes. An empty range uses the maximum size.
		int thumbW = (range <= 0) ? getMaximumThumbSize().width : (int) (trackW * (extent / range));
		thumbW = Math.max(thumbW, getMinimumThumbSize().width);
		thumbW = Math.min(thumbW, getMaximumThumbSize().width);

		// This default puts the thumb at the far end. It is kept when value is at or beyond max
		// minus extent, which also avoids dividing by a zero range minus extent.
		int thumbX = ltr ?
				rightButtonX - rightGap - thumbW :
				leftButtonX + leftButtonW + leftGap;

		if (value < max - sb.getVisibleAmount())
		{
			float thumbRange = trackW - thumbW;
			if (ltr)
				thumbX = (int) (0.5f + (thumbRange * ((value - min) / (range - extent))));
			else
				thumbX = (int) (0.5f + (thumbRange * ((max - extent - value) / (range - extent))));
			thumbX += leftButtonX + leftButtonW + leftGap;
		}

		/*
		 * If the buttons don't fit, allocate half of the available space to each and move their X values.
		 */
		int sbAvailButtonW = sbSize.width - sbInsetsW;
		// Both button widths are zero here, so this branch runs only when the insets exceed the
		// bar's width.
		if (sbAvailButtonW < sbButtonsW)
		{
			rightButtonW = leftButtonW = (sbAvailButtonW / 2);
			rightButtonX = sbSize.width - (sbInsets.right + rightButtonW + rightGap);
		}

		int itrackX = leftButtonX + leftButtonW + leftGap;
		int itrackW = rightButtonX - rightGap - itrackX;
		// The track occupies everything between the gaps for the full item height.
		trackRect.setBounds(itrackX, itemY, itrackW, itemH);

		// A thumb as large as the track either fills the track or is hidden, depending on the
		// UIManager key.
		if (thumbW >= (int) trackW)
		{
			if (UIManager.getBoolean("ScrollBar.alwaysShowThumb"))
				setThumbBounds(itrackX, itemY, itrackW, itemH);

			else
				setThumbBounds(0, 0, 0, 0);
		}
		else
		{
			// Keeps the thumb inside the track; the left clamp places it one pixel past the track
			// start.
			if (thumbX + thumbW > rightButtonX - rightGap)
				thumbX = rightButtonX - rightGap - thumbW;
			if (thumbX < leftButtonX + leftButtonW + leftGap)
				thumbX = leftButtonX + leftButtonW + leftGap + 1;
			setThumbBounds(thumbX, itemY, thumbW, itemH);
		}
	}




	/**
	 * This is the vertical counterpart of the horizontal Mac layout, also with zero-height
	 * buttons. For example, with height 300, no insets or gaps, range 200, extent 50 and value 75,
	 * thumbH is 75 and the thumb range is 225. That gives thumbY = (int)(0.5 + 225 * 75 / 150) =
	 * 113.
	 */
	private void layoutVScrollbar_Mac(JScrollBar sb)
	{
		Dimension sbSize = sb.getSize();
		Insets sbInsets = sb.getInsets();

		/* Width and left edge of the buttons and thumb.
		 */
		int itemW = sbSize.width - (sbInsets.left + sbInsets.right);
		int itemX = sbInsets.left;

		/* Nominal locations of the buttons; the buttons take no space here.
		 */
		int decrButtonH = 0;
		int decrButtonY = sbInsets.top;

		int incrButtonH = 0;
		int incrButtonY = sbSize.height - (sbInsets.bottom + incrButtonH);

		// The thumb must fit within the height left over after we
		// subtract the buttons and the insets and the gaps

		int sbInsetsH = sbInsets.top + sbInsets.bottom;
		int sbButtonsH = decrButtonH + incrButtonH;
		int gaps = decrGap + incrGap;
		float trackH = sbSize.height - (sbInsetsH + sbButtonsH) - gaps;

		// Compute the height and origin of the thumb.   The case
		// where the thumb is at the topmost position corresponds to
		// the thumbs value field being equal to sb.getMinimum().
		// The case where the thumb is at the bottom most position is
		// trickier -  it's at (decrButtonH + decrGap + trackH -
		// thumbH) only when the thumb value field is sb.getMaximum() -
		// sb.getExtent().

		float min = sb.getMinimum();
		float extent = sb.getVisibleAmount();
		float range = sb.getMaximum() - min;
		float value = sb.getValue();

		int thumbH = (range <= 0) ?
				getMaximumThumbSize().height : (int) (trackH * (extent / range));

		thumbH = Math.max(thumbH, getMinimumThumbSize().height);
		thumbH = Math.min(thumbH, getMaximumThumbSize().height);

		// This default places the thumb at the bottom; it is used when the value is at or past max
		// minus extent.
		int thumbY = incrButtonY - incrGap - thumbH;
		if (value < (sb.getMaximum() - sb.getVisibleAmount()))
		{
			float thumbRange = trackH - thumbH;
			thumbY = (int) (0.5f + (thumbRange * ((value - min) / (range - extent))));
			thumbY += decrButtonY + decrButtonH + decrGap;
		}

		/* If the buttons don't fit, allocate half of the available
		 * space to each and move the lower one (incrButton) down.
		 */
		int sbAvailButtonH = (sbSize.height - sbInsetsH);
		// Both button heights are zero, so this runs only when the insets exceed the bar's height.
		if (sbAvailButtonH < sbButtonsH)
		{
			incrButtonH = decrButtonH = sbAvailButtonH / 2;
			incrButtonY = sbSize.height - (sbInsets.bottom + incrButtonH);
		}

		int itrackY = decrButtonY + decrButtonH + decrGap;
		int itrackH = incrButtonY - incrGap - itrackY;
		trackRect.setBounds(itemX, itrackY, itemW, itrackH);

		// A thumb that fills the track is shown full-size only if ScrollBar.alwaysShowThumb is
		// set; otherwise it is given empty bounds, and paintThumb then skips it.
		if (thumbH >= (int) trackH)
		{
			if (UIManager.getBoolean("ScrollBar.alwaysShowThumb"))
				setThumbBounds(itemX, itrackY, itemW, itrackH);
			else
				setThumbBounds(0, 0, 0, 0);
		}

		else
		{
			if (thumbY + thumbH > incrButtonY - incrGap)
				thumbY = incrButtonY - incrGap - thumbH;
			if (thumbY < decrButtonY + decrButtonH + decrGap)
				thumbY = decrButtonY + decrButtonH + decrGap + 1;
			setThumbBounds(itemX, thumbY, itemW, thumbH);
		}
	}




	// ///////////////////////////////////////////////////////////////////////////////////
	protected void drawMiddleMarksOnVertBar(Graphics2D g, Color bkColor,
			int thumWidth, int thunHeight)
	{
		int x = (thumWidth - MARK_WIDTH) / 2;
		int y = (thunHeight - MARK_HEIGH) / 2;
		int makRows = MARK_MAX_ROWS;
		if (y >= 6 && y < 12)
		{
			makRows = 2;
			y = (thunHeight - 5) / 2;
		}
		else if (y >= 2 && y < 6)
		{
			makRows = 1;
			y = (thunHeight - 2) / 2;
		}
		else if (y < 2)
		{
			makRows = 0;
		}

		if (makRows > 0)
		{
			// The base is darkened by 20, and the two line shades are then taken 30 and 15 steps
			// darker than that base.
			bkColor = CSStyleFile.getDarkerColor(bkColor, 20);
			Color line1Color = CSStyleFile.getDarkerColor(bkColor, 30);
			Color line2Color = CSStyleFile.getDarkerColor(bkColor, 15);
			// Each row is a darker line over a lighter one, with rows spaced 3 pixels apart.
			for (int k = 0; k < makRows; k++)
			{
				g.setColor(line1Color);
				g.drawLine (x, y, x + MARK_WIDTH, y);
				g.setColor(line2Color);
				g.drawLine (x, y + 1, x + MARK_WIDTH, y + 1);
				y += 3;
			}
		}
	}





	protected void drawMiddleMarksOnHortBar(Graphics2D g, Color bkColor,
			int thumWidth, int thunHeight)
	{
		// This mirrors the vertical grip, with the rows turned into columns and the slack measured
		// along x. For a width of 20, x = 6, so 2 columns are drawn, restarting at x = 7 and
		// covering 7–8 and 10–11.
		int x = (thumWidth - MARK_WIDTH) / 2;
		int y = (thunHeight - MARK_HEIGH) / 2;
		int makRows = MARK_MAX_ROWS;
		if (x >= 6 && x < 12)
		{
			makRows = 2;
			x = (thumWidth - 5) / 2;
		}
		else if (x >= 2 && x < 6)
		{
			makRows = 1;
			x = (thumWidth - 2) / 2;
		}
		else if (x < 2)
		{
			makRows = 0;
		}

		if (makRows > 0)
		{
			bkColor = CSStyleFile.getDarkerColor(bkColor, 20);
			Color line1Color = CSStyleFile.getDarkerColor(bkColor, 30);
			Color line2Color = CSStyleFile.getDarkerColor(bkColor, 15);
			for (int k = 0; k < makRows; k++)
			{
				g.setColor(line1Color);
				g.drawLine (x, y, x, y + MARK_WIDTH);
				g.setColor(line2Color);
				g.drawLine (x + 1, y, x + 1, y + MARK_WIDTH);
				x += 3;
			}
		}
	}





	// ///////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
	{
		// super fills the track. A single edge line is then added: on the left edge of a
		// left-to-right vertical bar, on the right edge otherwise, or along the top of a
		// horizontal bar. On Mac the line is 20 steps darker than the track; elsewhere it is 12
		// steps darker.
		super.paintTrack(g, c, trackBounds);

		/* draw partial border around the tracker */
		Color darkerLeft = CSStyleFile.getDarkerColor(trackColor, 20);
		Color darkerRight = CSStyleFile.getDarkerColor(trackColor, 12);
		Color lineColor = IS_ON_MAC ? darkerLeft : darkerRight;
		g.setColor(lineColor);

		if (scrollbar.getOrientation() == VERTICAL)
		{
			if (scrollbar.getComponentOrientation().isLeftToRight())
				g.drawLine(trackBounds.x, trackBounds.y,
						trackBounds.x, trackBounds.y + trackBounds.height - 1);
			else
				g.drawLine(trackBounds.x + trackBounds.width - 1, trackBounds.y,
						trackBounds.x + trackBounds.width - 1, trackBounds.y + trackBounds.height - 1);
		}
		else
		{
			g.drawLine (trackBounds.x, trackBounds.y,
					trackBounds.x + trackBounds.width - 1, trackBounds.y);
		}
	}


	
	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
	{
		// Empty bounds mean the layout hid the thumb; a disabled bar paints no thumb.
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
		{
			return;
		}

		if (IS_ON_MAC)
			paintThumb_Mac(g, c, thumbBounds);
		else
			paintThumb_NonMac(g, c, thumbBounds);

	}




	/**
	 * Works on a copy of the Graphics, so the antialiasing hint and the translation do not leak to
	 * the caller. For a vertical thumb of 15 x 60, the local width is max(2, 7) = 7 and the local
	 * height is 54. The filled shape is therefore at (4, 2) with size 8 x 54 and 8-pixel arcs.
	 */
	protected void paintThumb_Mac(Graphics g, JComponent c, Rectangle thumbBounds)
	{
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
		{
			return;
		}

		int w = thumbBounds.width;
		int h = thumbBounds.height;

		Color bkColor = getThumbColor(
				myTrackerListener != null && myTrackerListener.rollover,
				myTrackerListener != null && myTrackerListener.isPressed);

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		GradientPaint gradient = null;
		g2.setColor(bkColor);



		g2.translate(thumbBounds.x, thumbBounds.y);

		int localWidth = Math.max(2, w - /*margin*/4 * 2);
		int localHeight = Math.max(2, h - /*margin*/3 * 2);

		if (scrollbar.getOrientation() == VERTICAL)
		{
			roundRectMac.setRoundRect(/*x*/4, /*y*/2, /*w*/localWidth + 1, /*h*/localHeight, /*arcWidth*/8, /*arcHeight*/8);
		}

		else
		{
			roundRectMac.setRoundRect(/*x*/2, /*y*/4, /*w*/localWidth, /*h*/localHeight, /*arcWidth*/8, /*arcHeight*/8);
		}
		
		g2.fill(roundRectMac);

		g2.translate(-thumbBounds.x, -thumbBounds.y);
		g2.dispose();
	}




	/*
	 * Draw the partial borders around the scrollbar.
	 */
	protected void drawPartialBorder_NonMac(Graphics g, int w, int h)
	{
		// Two darkening steps are stacked here: getPartialBorderColor returns the track color 12
		// darker, and it is darkened by 12 again.
		Color darkerRight = CSStyleFile.getDarkerColor(getPartialBorderColor(), 12);
		g.setColor(darkerRight);
		// A vertical bar gets lines at the top and bottom plus a side line that depends on
		// orientation. A horizontal bar gets lines at the left, right and top.
		if (scrollbar.getOrientation() == VERTICAL)
		{
			// draw top and bottom lines
			g.drawLine(0, 0, w - 1, 0);
			g.drawLine(0, h - 1, w - 1, h - 1);
			if (scrollbar.getComponentOrientation().isLeftToRight())
			{
				g.drawLine(0, 0, 0, h - 1);
			}
			else
			{
				g.drawLine (w, 0, w, h - 1);
			}
		}

		else
		{
			// draw left and right lines
			g.drawLine (0, 0, 0, h - 1);
			g.drawLine (w - 1, 0, w - 1, h - 1);
			g.drawLine (0, 0, w - 1, 0);
		}
	}

	
	
	
	protected void paintThumb_NonMac(Graphics g, JComponent c, Rectangle thumbBounds)
	{
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
		{
			return;
		}

		int w = thumbBounds.width;
		int h = thumbBounds.height;

		// This translates the caller's Graphics itself, so the matching reverse translation at the
		// end must always run.
		g.translate(thumbBounds.x, thumbBounds.y);

		Color bkColor = getThumbColor(
				myTrackerListener != null && myTrackerListener.rollover,
				myTrackerListener != null && myTrackerListener.isPressed);

		// The color set is adapted to the current normal background on every paint, so style
		// changes show immediately.
		TriStateColorSet colors = colorset.getColorSet(GuiUtils
				.getNormalBackground());
		GradientPaint gradient = null;


		// Pressed takes priority over rollover. Vertical thumbs size the gradient to the width,
		// and horizontal thumbs size it to the height.
		if (scrollbar.getOrientation() == VERTICAL)
		{
			if (myTrackerListener != null && myTrackerListener.isPressed)
			{
				gradient = GradientFactory.get2ColorGradient(
						colors.pressed[0], colors.pressed[1], w, true);
			}

			else if (myTrackerListener != null && myTrackerListener.rollover)
			{
				gradient = GradientFactory.get2ColorGradient(
						colors.rollover[0], colors.rollover[1], w, true);
			}

			else
			{
				gradient = GradientFactory.get2ColorGradient(
						colors.regular[0], colors.regular[1], w, true);
			}

			roundRectMac.setRoundRect(0, 0, w, h, 3, 3);
		}

		else
		{
			if (myTrackerListener != null && myTrackerListener.isPressed)
			{
				gradient = GradientFactory.get2ColorGradient(
						colors.pressed[0], colors.pressed[1], h, false);
			}

			else if (myTrackerListener != null && myTrackerListener.rollover)
			{
				gradient = GradientFactory.get2ColorGradient(
						colors.rollover[0], colors.rollover[1], h, false);
			}

			else
			{
				gradient = GradientFactory.get2ColorGradient(
						colors.regular[0], colors.regular[1], h, false);
			}

			roundRectMac.setRoundRect(0, 0, w, h, 3, 3);
		}
		
		Graphics2D g2d = (Graphics2D) g;
		// The gradient is painted through paintRect in thumb-local coordinates; without a
		// gradient, the thumb color from getThumbColor is used.
		if (gradient != null)
		{
			paintRect.x = 0;
			paintRect.y = 0;
			paintRect.width = w;
			paintRect.height = h;
			g2d.setPaint(gradient);
			g2d.fill(paintRect);
		}

		else
		{
			g.setColor(bkColor);
			g.fillRect(0, 0, w, h);
		}

		// While pressed, the thumb gets a full highlight rectangle in place of the partial border.
		if (myTrackerListener != null && myTrackerListener.isPressed)
		{
			Color hilite = GuiUtils.getFocusedBorderColor(bkColor);
			g.setColor(hilite);
			g.drawRect (0, 0, w - 1, h - 1);
		}
		else
		{
			drawPartialBorder_NonMac (g, w, h);
		}




		// Grip marks are drawn only when the thumb is at least 9 wide and 6 high.
		if (w >= NO_MARK_WIDTH && h >= NO_MARK_HEIGH)
		{
			if (scrollbar.getOrientation() == VERTICAL)
				drawMiddleMarksOnVertBar((Graphics2D) g, bkColor, w, h);
			else
				drawMiddleMarksOnHortBar((Graphics2D) g, bkColor, w, h);
		}

		// Undoes the translation applied to the shared Graphics above.
		g.translate(-thumbBounds.x, -thumbBounds.y);
	}
	

	


	// /////////////////////////////////////////////////////////////////////////////
	protected class MyTrackListener extends BasicScrollBarUI.TrackListener
	{
		/**
		 * Written by the mouse handlers below and read by both thumb painters.
		 */
		protected boolean isPressed = false;
		protected boolean rollover = false;
		protected final JScrollBar scrollBar;

		MyTrackListener(JScrollBar bar)
		{
			super();
			// The bar is kept so these handlers can repaint it when the thumb state changes.
			this.scrollBar = bar;
		}


		@Override public void mouseReleased(MouseEvent e)
		{
			// Clears the pressed look before the base class handles the release.
			isPressed = false;
			super.mouseReleased (e);
		}




		@Override
		public void mousePressed(MouseEvent e)
		{
			// The guard prevents a second press, without a release in between, from re-running the
			// base handler. The repaint shows the pressed colors.
			if (!isPressed)
			{
				isPressed = true;
				super.mousePressed (e);
				scrollBar.repaint();
			}
		}




		@Override
		public void mouseMoved(MouseEvent e)
		{
			// A repaint happens only when rollover turns on, which is the first move after the
			// mouse enters or after an exit cleared it.
			boolean blast = rollover;
			rollover = true;
			super.mouseMoved (e);
			if (blast != rollover)
			{
				scrollBar.repaint();
			}
		}




		@Override
		public void mouseExited(MouseEvent e)
		{
			// isDragging comes from the base TrackListener: during a drag the thumb keeps its
			// pressed look even when the pointer leaves the bar.
			if (!isDragging)
			{
				isPressed = false;
			}

			rollover = false; // clears the rollover color of the thumb

			super.mouseExited (e);
		}
	}
}

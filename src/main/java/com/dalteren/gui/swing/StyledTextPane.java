/*
 * Abstract Swing panel that shows styled text as rows of TextLayout objects, keeps an anchor/lead
 * selection and reports its size and scroll steps to an enclosing viewport. Subclasses fill
 * breaks, offsets, lines and numParagraphs and supply the text length and selected text. Layout
 * runs through sync: invalidate marks the cached size and line count stale with -1, and doLayout
 * calls sync. sync then either rewraps to the current width or measures the unwrapped rows with
 * calculateSize, adding the border insets. The preferred, minimum and maximum sizes and the
 * Scrollable methods all read the size that sync leaves behind.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.gui.GraphicsUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

public abstract class StyledTextPane extends JPanel implements Scrollable {
	/**
	 * Cached layout size including insets; a width or height of -1 marks it stale, so the next
	 * sync measures again.
	 */
	protected final Dimension size;
	
	/**
	 * Passed to getInsets(Insets) as a reusable holder, so measuring needs no new Insets object
	 * each time.
	 */
	protected final Insets insets;
	protected final boolean wrap;
	
	/**
	 * One measurer per paragraph; offsets[i] is the text position where paragraph i starts, used
	 * to rewind its measurer before each wrap.
	 */
	protected LineBreakMeasurer[] breaks;
	protected int[] offsets;
	protected int numParagraphs;
	
	/**
	 * Rows used for painting and measuring; after wrapping, numLines counts them, and -1 means
	 * they must be rewrapped.
	 */
	protected TextLayout[] lines;
	protected int numLines;
	
	protected int selectionAnchor;
	protected int selectionLead;
	
	/**
	 * -1 means the scrollable viewport size uses the whole text rather than a fixed number of
	 * rows.
	 */
	protected int visibleRowCount = -1;
	
	protected Color selectionColor;
	
	
	public StyledTextPane() {
		this(false);
	}
	
	public StyledTextPane(boolean wrap) {
		// Null layout manager; child layout is replaced by doLayout, which only runs sync.
		super(null);
		
		this.size = new Dimension();
		this.insets = new Insets(0, 4, 0, 4);
		
		this.wrap = wrap;
	}
	
	@Override
	protected void setUI(ComponentUI ui) {
		super.setUI(ui);
		
		// Runs on every look-and-feel change, including the first call from the superclass
		// constructor while selectionColor is still null. A color the caller set explicitly is not
		// a UIResource, so it survives.
		Color c = getSelectionColor();
		
		if (c == null || c instanceof UIResource)
			setSelectionColor(UIManager.getColor("TextPane.selectionBackground"));
	}
	
	public int getSelectionStart() {
		final int start = Math.min(this.selectionAnchor, this.selectionLead);
		
		return start;
	}
	public void setSelectionStart(final int start) {
		select(start, getSelectionEnd());
	}
	
	public int getSelectionEnd() {
		final int start = Math.max(this.selectionAnchor, this.selectionLead);
		
		return start;
	}
	public void setSelectionEnd(final int end) {
		select(getSelectionStart(), end);
	}
	
	/**
	 * Clamps both ends into 0..getTextLength() and keeps end >= start. With length 10, select(3,
	 * 20) gives 3..10 and select(5, 2) gives 5..5. The start becomes the anchor.
	 */
	public void select(int selectionStart, int selectionEnd) {
		final int docLength = getTextLength();
		
		if (selectionStart < 0)
			selectionStart = 0;
		if (selectionStart > docLength)
			selectionStart = docLength;
		
		if (selectionEnd > docLength)
			selectionEnd = docLength;
		if (selectionEnd < selectionStart)
			selectionEnd = selectionStart;
		
		setSelection(selectionStart, selectionEnd);
	}
	/**
	 * Moves the lower end to ext when ext is below the anchor, and the upper end when it is above.
	 * With anchor 5 and lead 8, ext 2 gives 2..8 and ext 6 gives 5..6. When ext equals the anchor,
	 * nothing moves, but setSelection still runs.
	 */
	public void extendSelection(final int ext) {
		int anchor = selectionAnchor, lead = selectionLead;
		
		if (ext < anchor)
		{
				if (anchor < lead)
					anchor = ext;
				else
					lead = ext;
		}
		else
			if (ext > anchor)
			{
					if (anchor > lead)
						anchor = ext;
					else
						lead = ext;
			}
		
		setSelection(anchor, lead);
	}
	public boolean isSelectionEmpty() {
		return getSelectionEnd() == getSelectionStart();
	}
	public void clearSelection() {
		select(-1, -1);
	}
	
	/**
	 * wasEmpty is read before the fields change. The boolean firePropertyChange only notifies
	 * listeners when emptiness actually flips, not on every caret move.
	 */
	protected void setSelection(int anchor, int lead) {
		final boolean wasEmpty = isSelectionEmpty();
		
		int oldAnchor = this.selectionAnchor;
		int oldLead = this.selectionLead;
		
		this.selectionAnchor = anchor;
		this.selectionLead = lead;
		
		if (oldAnchor != this.selectionAnchor || oldLead != this.selectionLead || (oldAnchor == oldLead) != (oldLead == this.selectionLead))
			repaint();
		
		final boolean nowEmpty = isSelectionEmpty();
		firePropertyChange("selection", wasEmpty, nowEmpty);
	}
	
	public Color getSelectionColor() {
		return this.selectionColor;
	}
	public void setSelectionColor(final Color c) {
		final Color old = this.selectionColor;
		this.selectionColor = c;
		
		// Null-safe comparison. A repaint is only needed when a non-empty selection is visible in
		// the old color.
		if (old == null ? this.selectionColor != null : !old.equals(selectionColor)) {
			if (getSelectionStart() != getSelectionEnd())
				repaint();
			
			firePropertyChange("selectionColor", old, this.selectionColor);
		}
	}
	public void setRows(final int row) {
		this.visibleRowCount = row;
	}
	
	public abstract String getSelectedText();
	
	public abstract int getTextLength();
	
	@Override
	public void invalidate() {
		// size is final, but it is still null if invalidate runs from the superclass constructor
		// before this constructor assigns it.
		if (this.size != null)
			this.size.width = this.size.height = -1;
		
		// Forces the wrap branch of sync to rebuild the lines even when the width is unchanged.
		this.numLines = -1;
		
		super.invalidate();
	}
	@Override
	public void doLayout() {
		sync();
	}
	
	public void dispose() {
		this.lines = null;
		this.breaks = null;
		this.offsets = null;
		
		// numParagraphs is kept. Because lines is now null, sync falls into its empty branch and
		// the size becomes the insets alone.
		this.size.height = this.size.width = -1;
	}
	@Override
	protected void paintComponent(final Graphics g) {
		// Shared hints are added before the superclass paints the background, so later painting on
		// this Graphics uses them.
		final RenderingHints hints = GraphicsUtilities.getRenderingHints();
		if (hints != null && !hints.isEmpty())
			((Graphics2D) g).addRenderingHints(hints);
		
		super.paintComponent(g);
	}
	
	/**
	 * Sums ascent, descent and leading over the first numParagraphs rows, skipping nulls, and
	 * keeps the widest advance. The last row's leading is then removed and 4 pixels are added to
	 * the width. Two rows of 10+3+2 with advances 50 and 80 give 84 x 28. If there are fewer
	 * layouts than the count, the result is 4 x 0.
	 */
	protected static void calculateSize(TextLayout[] paragraphs, final int numParagraphs, final Dimension dim) {
		TextLayout layout = null;
		
		float maxlength = 0, textHeight = 0, width = 0, leading = 0;
		
		if (paragraphs != null && numParagraphs <= paragraphs.length)
			try {
				for (int i = 0; i < numParagraphs; i++) {
					layout = paragraphs[i];
					
					if (layout != null) {
						textHeight += layout.getAscent() + layout.getDescent() + (leading = layout.getLeading());
						width = layout.getAdvance();
						
						if (width > maxlength)
							maxlength = width;
					}
				}
			}
			catch (final Throwable t) {
				// Any throwable is logged with the partial sums, and dim still receives whatever
				// was summed before the failure.
				CDebug.error("StyledTextPane", "ERROR in StyledTextPane.calculateSize!!!");
				
				StringBuilder str = new StringBuilder(256);
				str.append("paragraphs\t=\t").append(paragraphs);
				str.append("\nparagraphs.length\t=\t").append(paragraphs.length);
				str.append("\nnumParagraphs\t=\t").append(numParagraphs);
				str.append("\ndim\t=\t").append(dim);
				
				CDebug.error("StyledTextPane", new String(str));
				
				str = new StringBuilder(256);
				str.append("\nlayout\t=\t").append(layout);
				str.append("\nmaxlength\t=\t").append(maxlength);
				str.append("\ntextHeight\t=\t").append(textHeight);
				str.append("\nwidth\t=\t").append(width);
				str.append("\nleading\t=\t").append(leading);
				
				CDebug.warn("StyledTextPane", new String(str));
				
				CDebug.error("StyledTextPane", "Exception occurred in StyledTextPane.calculateSize.", t);
			}
		
		dim.width = 4 + (int) maxlength;
		dim.height = (int) Math.ceil(textHeight - leading);
	}
	
	private boolean isDirty = false;
	
	/**
	 * Makes the next unwrapped sync remeasure even if a positive size is cached.
	 */
	protected final void setDirty() {
		this.isDirty = true;
	}
	
	protected void sync() {
		boolean addInsets = false;
		
		if (lines != null && numParagraphs > 0) {
			int width = getWidth();
			
			// Rewraps only when invalidated or resized, and only for a positive width. wrapToWidth
			// already includes the insets, so addInsets stays false on this path.
			if (wrap && (this.numLines < 0 || width != this.size.width) && width > 0)
				wrapToWidth(width);
			else
				if (this.isDirty || this.size.width <= 0 || this.size.height <= 0) {
					calculateSize(lines, this.numParagraphs, this.size);
					
					// The dirty flag is cleared only after a real measurement, so an empty result
					// is retried on the next sync.
					if (this.size.width > 0 && this.size.height > 0)
						this.isDirty = false;
					
					addInsets = true;
				}
		}
		else {
			this.size.height = this.size.width = 0;
			
			addInsets = true;
		}
		
		if (addInsets) {
			Insets viewInsets = getInsets(this.insets);
			
			this.size.width += viewInsets.left + viewInsets.right;
			this.size.height += viewInsets.top + viewInsets.bottom;
		}
	}
	
	/**
	 * Measures only the first min(rows, numRows()) rows after a sync, so a request for 3 rows of a
	 * 10-row text gives the height of rows 0 to 2 plus insets.
	 */
	protected Dimension getPreferredSize(final int rows) {
		final Dimension prefSize = new Dimension();
		
		if (this.numParagraphs > 0) {
			sync();
			
			calculateSize(this.lines, Math.min(rows, numRows()), prefSize);
		}
		
		final Insets viewInsets = getInsets(this.insets);
		
		prefSize.width += viewInsets.left + viewInsets.right;
		prefSize.height += viewInsets.top + viewInsets.bottom;
		
		return prefSize;
	}
	/**
	 * For each paragraph, rewinds its measurer to the paragraph start and pulls layouts of the
	 * given width until nextLayout returns null. Rows stay in paragraph order. If the first layout
	 * throws, that paragraph adds no rows. Only dim.height is written, minus the last leading.
	 */
	protected TextLayout[] wrapLines(LineBreakMeasurer[] lineBreaks, int[] lineOffsets, final int paragraphCount,
			final float width, final Dimension dim) {
		float height = 0, leading = 0;
		
		ArrayList<TextLayout> list = new ArrayList<>(paragraphCount * 2);
		
		for (int i = 0; i < paragraphCount; i++) {
			LineBreakMeasurer lineMeasurer = lineBreaks[i];
			
			if (lineMeasurer != null) {
				lineMeasurer.setPosition(lineOffsets[i]);
				
				TextLayout layout;
				
				try {
					layout = lineMeasurer.nextLayout(width);
				}
				catch (IllegalArgumentException uhoh) {
					layout = null;
				}
				catch (ArrayIndexOutOfBoundsException huh) {
					layout = null;
				}
				
				while (layout != null) {
					list.add(layout);
					
					height += layout.getAscent() + layout.getDescent() + (leading = layout.getLeading());
					
					layout = lineMeasurer.nextLayout(width);
				}
			}
		}
		
		dim.height = (int) Math.ceil(height - leading);
		
		return list.toArray(new TextLayout[list.size()]);
	}
	
	public int numRows() {
		// Falls back to the paragraph count while numLines is -1 or 0, meaning there are no
		// wrapped lines.
		return this.numLines > 0 ? this.numLines : this.numParagraphs;
	}
	
	/**
	 * y is measured from the top of the first row, with no inset subtracted. Each step reduces y
	 * by the previous row's height until the current row is tall enough. With 15-pixel rows, y=20
	 * gives row 1. A y past the last row gives numRows(), and y<=0 gives 0.
	 */
	public int rowAt(float y) {
		final int numRows = numRows();
		
		if (numRows <= 0)
			return -1;
		
		int row = 0;
		
		TextLayout layout = null;
		
		float height = 0;
		
		for (; row < numRows && height < y; row++) {
			layout = lines[row];
			
			if (layout != null) {
				y -= height;
				height = layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
		}
		
		if (height >= y && layout != null)
			row--;
		
		return row;
	}
	
	public Dimension wrapToWidth(int width) {
		if (this.wrap) {
			// size.width keeps the full component width, but the text wraps inside the insets: a
			// width of 300 with 2-pixel left and right insets wraps at 296.
			this.size.width = width;
			
			Insets viewInsets = getInsets(this.insets);
			
			width -= viewInsets.left + viewInsets.right;
			
			this.lines = wrapLines(this.breaks, this.offsets, this.numParagraphs, width, this.size);
			this.size.height += viewInsets.top + viewInsets.bottom;
			
			this.numLines = this.lines.length;
		}
		
		// Returns the cached Dimension itself, so changing it alters the cached size.
		return this.size;
	}
	
	
	private Dimension bounds = null;
	protected void setScrollableViewportBounds(final Dimension bounds) {
		// Copied in and out, so callers cannot change the cap used by
		// getPreferredScrollableViewportSize.
		this.bounds = new Dimension(bounds);
	}
	public Dimension getScrollableViewportBounds() {
		return this.bounds != null ? new Dimension(this.bounds) : null;
	}
	
	@Override
	public Dimension getMaximumSize() {
		Dimension prefSize = getPreferredSize(), bounds;
		
		// Unwrapped text never grows past its preferred size. Wrapped text may widen as the
		// superclass allows, but its height stays at the preferred height.
		if (!this.wrap && !isMaximumSizeSet())
			bounds = prefSize;
		else {
			bounds = super.getMaximumSize();
			bounds.height = prefSize.height;
		}
		
		return bounds;
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension minSize;
		
		if (isMinimumSizeSet())
			minSize = super.getMinimumSize();
		else if (!this.wrap)
			minSize = getPreferredSize();
		else {
			// Wrapped text can shrink to its insets alone, since it reflows to any width.
			Insets viewInsets = getInsets(this.insets);
			
			minSize = new Dimension(viewInsets.left + viewInsets.right, viewInsets.top + viewInsets.bottom);
		}
		
		return minSize;
	}
	
	@Override
	public Dimension getPreferredSize() {
		int x, y;
		
		if (this.numParagraphs > 0) {
			sync();
			
			x = this.size.width;
			y = this.size.height;
		}
		else {
			Insets viewInsets = getInsets(this.insets);
			x = viewInsets.left + viewInsets.right;
			y = viewInsets.top + viewInsets.bottom;
		}
		
		return new Dimension(x, y);
	}
	
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		final Dimension prefSize;
		
		if (this.visibleRowCount >= 0)
			prefSize = getPreferredSize(this.visibleRowCount);
		else
			prefSize = getPreferredSize();
		
		if (this.bounds != null) {
			prefSize.width = Math.min(prefSize.width, this.bounds.width);
			// Each dimension is capped separately by the bounds given to
			// setScrollableViewportBounds.
			prefSize.height = Math.min(prefSize.height, this.bounds.height);
		}
		
		return prefSize;
	}
	
	@Override
	public final int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		int delta;
		
		int numRows, row;
		float y, height;
		
		TextLayout layout = null;
		Insets componentInsets = null;
		
		switch (orientation) {
		case SwingConstants.HORIZONTAL:
			delta = visibleRect.width / 10;
			break;
		case SwingConstants.VERTICAL:
			// Row heights are walked the same way as in rowAt, so y ends as the edge's offset
			// inside its row and height as that row's height. With 15-pixel rows, scrolling up
			// from y=20 returns 5, and scrolling down to a bottom edge at 125 returns 10. An edge
			// exactly on a row boundary gives a full row of 15. An edge past the last row gives 0.
			if (this.lines != null && (numRows = numRows()) > 0) {
				// scroll by the distance to the edge of the row at the leading/trailing viewport edge
				y = visibleRect.y;
				
				if (direction > 0)
					y += visibleRect.height;
				
				if ((componentInsets = getInsets()) != null)
					if (y <= componentInsets.top && direction < 0)
						return (int) y;
					else
						y -= componentInsets.top;
				
				height = 0;
				
				for (row = 0; row < numRows && height < y; row++) {
					layout = lines[row];
					
					if (layout != null) {
						y -= height;
						height = layout.getAscent() + layout.getDescent() + layout.getLeading();
					}
				}
				
				if (direction > 0)
					delta = (int) Math.ceil(height - y);
				else
					delta = (int) Math.ceil(y);
				
				if (delta <= 0)
					if (delta == 0 && layout != null)
						delta = (int) (layout.getAscent() + layout.getDescent() + layout.getLeading());
					else
						delta = 0;
			}
			else
				delta = visibleRect.height / 10;
			
			break;
		default:
			throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
		
		return delta;
	}
	
	@Override
	public final int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		final int delta;
		
		switch (orientation) {
		case SwingConstants.HORIZONTAL:
			// A block step is one full visible extent.
			delta = visibleRect.width;
			break;
		case SwingConstants.VERTICAL:
			delta = visibleRect.height;
			break;
		default:
			throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
		
		return delta;
	}
	
	@Override
	public final boolean getScrollableTracksViewportWidth() {
		// Wrapped text always matches the viewport width so it reflows. Unwrapped text matches
		// only while it fits, and otherwise keeps its preferred width so a horizontal scrollbar
		// can appear.
		if (!this.wrap) {
			Component parent = getParent();
			
			if (parent != null)
				return getPreferredSize().width <= parent.getSize().width;
			
			return true;
		}
		
		return true;
	}
	
	@Override
	public final boolean getScrollableTracksViewportHeight() {
		// The panel stretches to a taller viewport, so it fills the viewport's height below short
		// text.
		if (getParent() instanceof JViewport)
			return ((JViewport) getParent()).getHeight() > getPreferredSize().height;
		else
			return false;
	}
	
	/**
	 * Logs the wrap flag, the paragraph and line arrays and their counts through CDebug.
	 */
	protected void dump() {
		StringBuilder str = new StringBuilder(256);
		str.append("\twrap\t\t=\t").append(this.wrap);
		
		str.append("\n\tbreaks\t\t=\t").append(Arrays.toString(this.breaks));
		if (this.breaks != null)
			str.append("\n\tbreaks.length\t\t=\t").append(this.breaks.length);
		
		str.append("\n\toffsets\t\t=\t").append(Arrays.toString(this.offsets));
		if (this.offsets != null)
			str.append("\n\toffsets.length\t\t=\t").append(this.offsets.length);
		
		str.append("\n\tnumParagraphs\t\t=\t").append(this.numParagraphs);
		str.append("\n\tlines\t\t=\t").append(Arrays.toString(this.lines));
		if (this.lines != null)
			str.append("\n\tlines.length\t\t=\t").append(this.lines.length);
		
		str.append("\n\tnumLines\t\t=\t").append(this.numLines);
		
		CDebug.info("StyledTextPane", new String(str));
	}
}

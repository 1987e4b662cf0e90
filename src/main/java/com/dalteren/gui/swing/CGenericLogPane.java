/*
 * Shows an append-only log of styled text in a Swing panel, capped at a line limit, with mouse
 * selection, search and clipboard copy. The append methods may run on any thread: they split the
 * text into LineProxy entries on a synchronized queue and post the pane itself to the event queue.
 * run then drains that queue into the content's linked list of Line spans, drops the oldest rows
 * beyond the limit, fires "lines" and "chars" property changes and keeps the viewport steady. Each
 * line is either a MetricsLine, which uses one Font, is drawn with drawChars and is pooled by the
 * factory, or a LayoutLine backed by a TextLayout for style runs or text that one font cannot
 * show. The preferred size is cached in size, marked stale by invalidate and rebuilt by sync. A
 * selection is an anchor and an active row/offset pair, and Points carry the column in x and the
 * row in y when flat character positions are converted.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.intermapper.text.StyleRun;
import com.dalteren.util.SynchronizedQueue;
import com.dalteren.util.logging.StyledLog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.BadLocationException;

/**
 * Implements Runnable so that append can post the pane itself with EventQueue.invokeLater; run is
 * the only place where queued lines enter the content.
 */
public class CGenericLogPane
	extends JPanel
	implements Scrollable, Runnable, StyledLog
{
	
	/**
	 * Set by the constructor; fillInAttributes copies its family, size and style into every line's
	 * attributes unless the caller supplies its own font attributes.
	 */
	public static final Font DEFAULT_FONT
		= new Font("Monospaced", Font.PLAIN, 11);
	
	/**
	 * Fired by run and setLineLimit with the old and new row counts.
	 */
	public static final String LINES_PROPERTY = "lines";
	/**
	 * Fired by run with the old and new character counts of the content.
	 */
	public static final String CHARS_PROPERTY = "chars";
	
	/**
	 * Its value is a StyleRun array; when present, singleFont returns null, so the line becomes a
	 * LayoutLine that applies each run as an attribute range.
	 */
	public static final StyleRunAttribute STYLE_RUNS
		= new StyleRunAttribute("style runs");
	/**
	 * A private subclass is needed because the Attribute constructor is protected.
	 */
	private static final class StyleRunAttribute extends AttributedCharacterIterator.Attribute {
		protected StyleRunAttribute(String name) {
			super(name);
		}
	}
	
	/**
	 * One factory instance is shared by every pane until setLineFactory replaces it.
	 */
	private static final LineFactory DEFAULT_FACTORY = new LineFactory();

	/**
	 * Each tab becomes exactly this many spaces wherever it falls, with no alignment to tab stops.
	 */
	private final static int tabSize = 4;
	
	/**
	 * Cached preferred size with insets already added; a width or height of -1 (set by invalidate
	 * and dispose) marks it stale, so sync recomputes it.
	 */
	protected final Dimension size = new Dimension();
	
	/**
	 * Passed to getInsets as an out parameter so layout and painting reuse one object.
	 */
	protected final Insets insets = new Insets(0, 0, 0, 0);
	
	/**
	 * Reused by run to hold the viewport's visible area and by scrollToSelection to hold the
	 * selection bounds; both use it on the event thread.
	 */
	protected final Rectangle scrollRect = new Rectangle(0, 0, 5, 5);
	
	private final LineListContent content;

	/**
	 * Filled by breakIntoLines on the appending thread and emptied by run on the event thread,
	 * which pops until it gets null.
	 */
	private final SynchronizedQueue<com.dalteren.gui.swing.CGenericLogPane.LineProxy> lineQueue
		= new SynchronizedQueue<com.dalteren.gui.swing.CGenericLogPane.LineProxy>();
	
	/**
	 * Characters queued but not yet in the content: breakIntoLines adds, run subtracts. It is
	 * volatile so a value written on an appending thread is seen on the event thread; it only
	 * appears in the too-many-lines message.
	 */
	protected volatile int queueLength;
	
	/**
	 * The selection is an anchor (where it began) and an active end (where it moves to), each a
	 * 0-based row into the content and a column in that row. They are not kept in order, and the
	 * selection is empty when both pairs match.
	 */
	protected int activeRow;
	protected int anchorRow;
	protected int activeOffset;
	protected int anchorOffset;
	
	protected LineFactory factory;

	private Color selectionColor;
	private Color selectedTextColor;
	private Color disabledColor;
	private Color disabledTextColor;

	/**
	 * True only while disabledColor holds an explicit color; when false, setBackground drops the
	 * derived color so getDisabledColor darkens the new background again.
	 */
	private boolean disabledColorSet;
	
	/**
	 * trimTo keeps the content at or below this many rows; 60 until setLineLimit changes it.
	 */
	private int maxLines = 60;
	
	/**
	 * Metrics for the component's current font; setFont clears it when the font changes.
	 */
	private FontMetrics fMetrics;
	
	/**
	 * Frame title cached by toString; once it is non-null it is never refreshed.
	 */
	private String name;
	
	public CGenericLogPane() {
		// A null layout manager and no double buffering; the pane has no children, so doLayout
		// only refreshes the cached size.
		super(null, false);
		
		// The content must exist before setLineFactory, which hands the factory on to it.
		content = new LineListContent();
		setLineFactory(DEFAULT_FACTORY);
		
		// One listener serves both presses and drags so they act on the same selection fields.
		MouseInputAdapter selectionListener = new SelectionMouseListener();
		
		addMouseListener(selectionListener);
		addMouseMotionListener(selectionListener);
		
		setFont(DEFAULT_FONT);
	}
	
	/**
	 * Affects only lines built after the call; rows already in the content keep their type. The
	 * content also receives the factory for its own span building and recycling.
	 */
	public void setLineFactory(LineFactory f) {
		factory = f;
		content.setSpanFactory(factory);
	}
	
	/**
	 * JPanel's constructor calls updateUI, and through it invalidate, before this class's field
	 * initializers run, so size can still be null here. Otherwise the size is marked stale so the
	 * next sync measures every line again.
	 */
	public void invalidate() {
		if (size != null) {
			size.width = size.height = -1;
		}
		super.invalidate();
	}
	/**
	 * With no children there is nothing to place; this only makes sure the cached size is current.
	 */
	public void doLayout() {
		sync();
	}
	/**
	 * Runs once from the JPanel constructor and again on every look-and-feel change. If the look
	 * and feel has no inactive background for text panes, the text-field value is used, and a null
	 * result leaves the disabled color to be derived from the background.
	 */
	public void updateUI() {
		super.updateUI();
		
		setOpaque(true);
		setAutoscrolls(true);
		
		setBackground(UIManager.getColor("TextPane.background"));
		
		Color disabledBG = UIManager.getColor("TextPane.inactiveBackground");
		if (disabledBG == null) {
			disabledBG = UIManager.getColor("TextField.inactiveBackground");
		}
		setDisabledColor(disabledBG);
		
		setForeground(UIManager.getColor("TextPane.foreground"));
		setDisabledTextColor(UIManager.getColor("TextPane.inactiveForeground"));
		setSelectedTextColor(UIManager.getColor("TextPane.selectionForeground"));
		setSelectionColor(UIManager.getColor("TextPane.selectionBackground"));
		
		invalidate();
	}
	/**
	 * A disabled color that was only derived is dropped, so it follows the new background.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		if (!disabledColorSet) {
			setDisabledColor(null);
		}
	}
	
	/**
	 * Returning the disabled color while disabled makes the opaque background fill in
	 * paintComponent use it without extra code.
	 */
	public Color getBackground() {
		Color bg;
		if (isEnabled()) {
			bg = super.getBackground();
		} else {
			bg = getDisabledColor();
		}
		return bg;
	}
	
	/**
	 * The lazily darkened background is stored but flagged as not explicitly set, so setBackground
	 * can replace it.
	 */
	public Color getDisabledColor() {
		if (disabledColor == null) {
			disabledColorSet = false;
			disabledColor = super.getBackground().darker();
		}
		return disabledColor;
	}
	/**
	 * Passing null goes back to the derived color. A repaint is needed only while disabled,
	 * because only then is this color visible.
	 */
	public void setDisabledColor(Color c) {
		Color old = disabledColor;
		disabledColor = c;
		disabledColorSet = (disabledColor != null);
		firePropertyChange("disabledColor", old, disabledColor);
		if (!isEnabled()) {
			repaint();
		}
	}
	
	public Color getSelectionColor() {
		return selectionColor;
	}
	public void setSelectionColor(Color c) {
		Color old = selectionColor;
		selectionColor = c;
		firePropertyChange("selectionColor", old, selectionColor);
	}

	public Color getSelectedTextColor() {
		return selectedTextColor;
	}
	public void setSelectedTextColor(Color c) {
		Color old = selectedTextColor;
		selectedTextColor = c;
		firePropertyChange("selectedTextColor", old, selectedTextColor);
	}
	
	public Color getDisabledTextColor() {
		return disabledTextColor;
	}
	public void setDisabledTextColor(Color c) {
		Color old = disabledTextColor;
		disabledTextColor = c;
		firePropertyChange("disabledTextColor", old, disabledTextColor);
	}
	
	/**
	 * Maximum and minimum both equal the preferred size, so layouts that honor them keep the pane
	 * exactly as large as its text.
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	/**
	 * When there are rows, sync fills the cached size, which already includes the insets, and a
	 * copy is returned so callers cannot change the cache. An empty pane is as large as its
	 * insets.
	 */
	public Dimension getPreferredSize() {
		if (numRows() > 0) {
			sync();
			return new Dimension(size.width, size.height);
		}
		Insets viewInsets = getInsets(insets);
		return new Dimension(
			viewInsets.left + viewInsets.right,
			viewInsets.top + viewInsets.bottom
		);
	}
	/**
	 * Only metrics for the component's own font are cached; any other font goes to the superclass
	 * on every call.
	 */
	public FontMetrics getFontMetrics(Font f) {
		if (f.equals(getFont())) {
			if (fMetrics == null) {
				fMetrics = super.getFontMetrics(f);
			}
			return fMetrics;
		}
		
		return super.getFontMetrics(f);
	}
	/**
	 * Cached metrics are dropped only when the font really changes or is null, so setting an equal
	 * font keeps them.
	 */
	public void setFont(Font f) {
		if (f == null || !f.equals(getFont())) {
			fMetrics = null;
		}
		
		super.setFont(f);
	}

	/**
	 * Hands the lines to content.dispose and marks the cached size stale.
	 */
	public void dispose() {
		content.dispose();
		size.width = size.height = -1;
	}
	
	/**
	 * Counts only the rows in the content; lines still waiting in the queue are not included.
	 */
	public int numRows() {
		return content.getLineCount();
	}
		
	/**
	 * Recomputes only when the content is empty or the cache is stale, and adds the insets only
	 * then, so they are counted once. For example, stale, lines measuring 300 by 120 and insets of
	 * 2 on each side give 304 by 124.
	 */
	protected void sync() {
		boolean addInsets = false;
		
		if (numRows() <= 0) {
			size.width = size.height = 0;
			addInsets = true;
		} else
		
		if (size.width <= 0 || size.height <= 0) {
			calculateSize(content, size);
			
			addInsets = true;
		}
		
		if (addInsets) {
			Insets viewInsets = getInsets(insets);
			size.width += viewInsets.left + viewInsets.right;
			size.height += viewInsets.top + viewInsets.bottom;
		}
	}
	
	/**
	 * Width is the widest line advance, truncated; height is the sum of line heights minus the
	 * last line's leading, rounded up, so no gap follows the last line. Three lines of height 14
	 * with leading 2 give ceil(42 - 2) = 40.
	 */
	protected static void calculateSize(LineListContent content, Dimension dim) {
		Line line = null;
		float
			maxlength = 0,
			textHeight = 0,
			width = 0,
			leading = 0;
		
		try {
		
			LineListContent.Span span = content.getHead();
			
			// A head of class EndSpan means the list is empty; otherwise the walk runs until it
			// reaches the sentinel.
			if (span.getClass() != LineListContent.EndSpan.class) {
				do {
					line = (Line) span;
					
					textHeight += line.getHeight();
					
					if ((width = line.getAdvance()) > maxlength) {
						maxlength = width;
					}
					
					span = span.next;
				} while (span != content.SENTINEL);
			}
			
			if (line != null) {
				leading = line.getLeading();
			}
			
		} catch (Throwable t) {
			// Anything thrown during the walk is logged together with the partial totals, and the
			// totals gathered so far are still written to dim.
			CDebug.error("CGenericLogPane", "ERROR in CGenericLogPane.calculateSize!!!");
			CDebug.error("CGenericLogPane", "dim\t=\t" + dim);
			CDebug.warn("CGenericLogPane",
				  "line\t=\t" + line
				+ "\nmaxlength\t=\t" + maxlength
				+ "\ntextHeight\t=\t" + textHeight
				+ "\nwidth\t=\t" + width
				+ "\nleading\t=\t" + leading
			);
			CDebug.error("CGenericLogPane", "Exception occurred in CGenericLogPane.calculateSize.", t);
			CDebug.printStackTrace(t);
		}
		
		dim.width = (int) maxlength;
		dim.height = (int) Math.ceil(textHeight - leading);
	}
	
	/* Logging methods. */
	public String toString() {
		// Used in the too-many-lines message of run; the title is looked up only until a non-null
		// one is found.
		if (name == null) {
			Frame f = JOptionPane.getFrameForComponent(CGenericLogPane.this);
			if (f != null) {
				name = f.getTitle();
			}
		}
		return name;
	}
	public void append(char[] txt, Map<? extends AttributedCharacterIterator.Attribute,Object> attributes) {
		append(txt, 0, txt.length, attributes);
	}
	/**
	 * Splitting happens on the caller's thread and building and drawing happen later on the event
	 * thread. Each call posts one run; later runs find the queue already empty and return. Queued
	 * lines keep a reference to txt, and breakIntoLines rewrites it in place when it holds
	 * carriage returns, so the caller must not reuse the array.
	 */
	public void append(char[] txt, int offset, int length, Map<? extends AttributedCharacterIterator.Attribute,Object> attributes) {
		breakIntoLines(txt, offset, length, attributes);
		
		EventQueue.invokeLater(this);
	}
	
	/**
	 * toCharArray gives a new array, so the in-place rewriting never reaches the caller's string.
	 */
	public void append(String text, Map<AttributedCharacterIterator.Attribute,Object> a) {
		append(text.toCharArray(), a);
	}
	
	/**
	 * Adds family, size, bold weight and oblique posture from the component's font to the given
	 * map itself, unless a FONT attribute is present; each key is added only if it is absent. A
	 * font of Monospaced bold 11 adds FAMILY "Monospaced", SIZE 11.0f and WEIGHT_BOLD.
	 */
	protected Map<AttributedCharacterIterator.Attribute,Object> fillInAttributes(Map<AttributedCharacterIterator.Attribute,Object> attributes) {
		if (attributes == null) {
			attributes = Collections.emptyMap();
		}
		
		Font font = getFont();
		if (font != null && attributes.get(TextAttribute.FONT) == null) {
			if (attributes.get(TextAttribute.FAMILY) == null) {
				attributes.put(TextAttribute.FAMILY, font.getFamily());
			}
			if (attributes.get(TextAttribute.SIZE) == null) {
				attributes.put(TextAttribute.SIZE, font.getSize2D());
			}
			
			int style = font.getStyle();
			if ((style & Font.BOLD) != 0 && attributes.get(TextAttribute.WEIGHT) == null) {
				attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
			}
			if ((style & Font.ITALIC) != 0 && attributes.get(TextAttribute.POSTURE) == null) {
				attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
			}
		}
		
		return attributes;
	}
	
	/**
	 * Each newline ends a line and is not part of it. Text after the last newline becomes a final
	 * line, and a trailing newline adds no empty line. For example "ab\ncd" queues the slices at
	 * offset 0 and at offset 3, each 2 characters long. All lines from one call share one
	 * attribute map.
	 */
	protected void breakIntoLines(char[] txt, int offset, int length, Map<? extends AttributedCharacterIterator.Attribute, Object> attr)
	{
		Map<AttributedCharacterIterator.Attribute,Object> attributes;
		
		if (attr != null) {
			// Copying means a caller that reuses and changes its map between appends, as main
			// does, cannot change lines that are already queued.
			attributes = new HashMap<AttributedCharacterIterator.Attribute,Object>(attr);
		} else {
			attributes = new HashMap<AttributedCharacterIterator.Attribute,Object>(4);
		}
		
		/* Split the text at hard line breaks, normalizing \r and expanding tabs. */
		int
			end = length + offset,
			totalLength = 0,
			start = offset,
			i;
		char ch;
		
		for (i = offset; i < end; i++) {
			ch = txt[i];
			if (ch == '\n') {
				int len = i - start;
				lineQueue.push(new LineProxy(txt, start, len, attributes));
				start = i + 1;
				totalLength += len;
			} else
			if (ch == '\r') {
				// A carriage return with no newline on either side becomes a newline. One next to
				// a newline is removed by shifting the rest left and shortening end, so "\r\n" and
				// "\n\r" each give one break. For "a\r\nb" the return at index 1 is removed,
				// leaving "a\nb" with end 3.
				if ((i + 1 >= txt.length || txt[i+1] != '\n') && (i == 0 || txt[i-1] != '\n')) {
					txt[i] = '\n'; /* Swap "naked" \r for \n. */
				} else {
					end--;
					System.arraycopy(txt, i + 1, txt, i, end - i);
				}
				
				// Makes the loop look at the same index again, which now holds either the new
				// newline or the character shifted into place.
				i--; /* Go back and recheck. */
			} else
			if (ch == '\t') {
				/* If we hit a tab, make a new array that contains the tab
				 * expanded into multiple spaces, then continue scanning it. */
				
				length = i - start;
				// The new array holds only the unfinished line and the rest of the text, with the
				// tab replaced by spaces. Slices already queued keep the old array. For "x\ty"
				// starting at 0 the new array has 6 characters: "x", four spaces, "y".
				char[] tmp = new char[end - start - 1 + tabSize];
				System.arraycopy(txt, start, tmp, 0, length);
				System.arraycopy(txt, i + 1, tmp, length + tabSize, end - i - 1);
				
				// length now holds the number of characters before the tab, which is the tab's
				// index in the new array.
				i = length;
				int j;
				for (j = 0; j < tabSize; j++) {
					tmp[i++] = ' ';
				}
				
				txt = tmp;
				
				// After the loop i points just past the spaces; the decrement cancels the loop's
				// increment so scanning resumes at the first character that followed the tab.
				i--; /* Go back and reexamine last substituted space too. */
				end = tmp.length;
				start = 0;
			}
		}
		
		// Text after the last newline, or all of the text if it had no newline, becomes the final
		// line.
		if (start < end) {
			i = end - start;
			lineQueue.push(new LineProxy(txt, start, i, attributes));
			totalLength += i;
		}
		
		queueLength += totalLength;
	}
	
	/**
	 * Queues a prepared slice without posting run or adding to queueLength; returns the slice's
	 * character count.
	 */
	protected int addLine(LineProxy line) {
		lineQueue.push(line);
		return line.count;
	}

	/**
	 * Moves the pending lines from the queue into the content, trimming
	 * it to the line limit, and updates the scroll position and display.
	 */
	public void run() {
		// Several appends may each post a run, and the first run drains everything the others
		// would have handled.
		if (lineQueue.isEmpty()) {
			/* Queue is empty?  Must have already run. */
			return;
		}

		boolean isAutoscrolling = false;
		JViewport vp = null;
		AutoscrollViewport animatedViewport = null;
		
		if (scrollRect != null) {
			// Parent and viewport geometry are read under the tree lock so they match each other.
			synchronized(getTreeLock()) {
				Container parent = getParent();
				if (parent instanceof JViewport) {
					vp = (JViewport) parent;
					scrollRect.setLocation(vp.getViewPosition());
					scrollRect.setSize(vp.getExtentSize());
					
					if (vp instanceof AutoscrollViewport) {
						animatedViewport = (AutoscrollViewport) vp;
					}
				} else {
					vp = null;
					scrollRect.setBounds(0, 0, 0, 0);
				}
			}
			
			// True when the view is at the very top or shows the bottom edge. Then the view is
			// left alone after trimming; otherwise it is moved up so the same text stays in sight.
			isAutoscrolling = vp != null && (scrollRect.y <= 0 || scrollRect.y + scrollRect.height >= getHeight());
		}
		
		int numLines = numRows();
		int lineLimit = getLineLimit();
		int oldChars = content.length();
		
		// The factory's pool limit is raised by the number of queued entries above it for this
		// batch and lowered again once the queue is drained.
		int poolSizeDelta = lineQueue.size() - factory.maxPoolSize;
		if (poolSizeDelta > 0) {
			factory.increaseMax(poolSizeDelta);
		}
		// Trims in advance so the current rows plus the queued ones fit the limit: with 60 rows, a
		// limit of 60 and 5 queued, the first 5 rows go. The count is kept for the scroll
		// correction below.
		int trimmed = trimTo(lineQueue.size(), lineLimit);
		
		/* Drain the queue, turning each pending entry into a line of the content. */
		Object value = lineQueue.pop();
		Map<AttributedCharacterIterator.Attribute,Object> prevAttributes = null;
		int len = 0;
		// One render context measures every line of this batch.
		FontRenderContext frc = GraphicsUtilities.getDefaultFontRenderContext();
		
		while (value != null) {
			/* Grab the lineQueue line. */
			Line line;
			if (value instanceof LineProxy) {
				LineProxy proxyLine = (LineProxy) value;
				Map<AttributedCharacterIterator.Attribute,Object> attributes = proxyLine.attributes;
				// Lines from one append share a map, so consecutive lines with that same map
				// object are filled only once.
				if (attributes == null || attributes != prevAttributes) {
					attributes = fillInAttributes(attributes);
				}
				prevAttributes = attributes;
				// Depending on the attributes and the text, the factory returns a pooled
				// MetricsLine or a new LayoutLine.
				line = factory.getLine(proxyLine.array, proxyLine.offset, proxyLine.count, attributes, frc, this);
				len += proxyLine.count;
			} else
			if (value instanceof Line) {
				line = (Line) value;
				len += line.count;
			} else {
				line = null;
			}
			
			if (line != null) {
				// Empty lines never reach the content, and neither do MetricsLines holding only
				// spaces or control characters, because getLine trims those to a count of 0. Such
				// lines go back to the factory, which pools only MetricsLine.
				if (line.count > 0) {
					// Trimming before every append keeps the row count at or below the limit even
					// when one batch holds more lines than the limit.
					trimTo(1, lineLimit);
					content.append(line);
				} else {
					/* Was zero-length;  put it back in the pool. */
					factory.recycleSpan(line);
				}
			}
			
			value = lineQueue.pop();
		}
		
		queueLength -= len;
		
		// Undoes the temporary raise of the pool limit.
		if (poolSizeDelta > 0) {
			factory.decreaseMax(poolSizeDelta);
		}
		
		// Catches rows still over the limit after the drain, for example after setLineLimit
		// lowered it.
		trimmed += trimTo(0, lineLimit);
		
		int numParagraphs = numRows();
		if (numLines != numParagraphs) {
			firePropertyChange(LINES_PROPERTY, numLines, numParagraphs);
		}
		
		int newChars = content.length();
		if (oldChars != newChars) {
			firePropertyChange(CHARS_PROPERTY, oldChars, newChars);
		}

		if (numParagraphs > lineLimit) {
			CDebug.out("too many lines in " + this + "\n"
				+ "\t\t" + lineQueue.size()
				+ "\t" + queueLength
				+ "\t" + newChars
				+ "\t" + numParagraphs + " > " + lineLimit
			);
		}
		
		// Marks the cached size stale for the next sync and layout.
		invalidate();
		
		if (isShowing()) {
			if (trimmed > 0) {
				if (!isAutoscrolling) {
					LineListContent.Span head = content.getHead();
					float lineHeight = (head.getClass() == LineListContent.EndSpan.class)
						? 0
						: ((Line) head).getHeight();
					
					// Assumes every row is as tall as the head row. With 3 rows trimmed, rows of
					// 14 and the view at y = 100, the view moves to y = 58; if the shift is larger
					// than y, the view goes to 0.
					float textHeight = trimmed * lineHeight;
					if (scrollRect.y > textHeight) {
						scrollRect.y -= textHeight;
					} else {
						scrollRect.y = 0;
					}
					
					boolean wasAnimated = false;
					if (animatedViewport != null) {
						wasAnimated = animatedViewport.isAnimateScrolling();
						// Animated scrolling is switched off so the correction jumps at once, and
						// its earlier setting is restored afterwards.
						animatedViewport.setAnimateScrolling(false);
					}
					
					scrollRectToVisible(scrollRect);
					
					if (animatedViewport != null) {
						animatedViewport.setAnimateScrolling(wasAnimated);
					}
				} else {
					repaint();
				}
			} else
			if (getHeight() <= getParent().getSize().getHeight()) {
				repaint(numLines, numParagraphs);
			}
		}
	}
	
	/**
	 * Turns a row range into a full-width pixel strip. The strip starts one descent above the top
	 * of startRow, inside the previous row, and ends at the bottom of endRow, or at the
	 * component's bottom when endRow reaches the last row. With rows of height 14 and descent 3,
	 * no insets, and 3 rows, repaint(2, 5) repaints from y = 25 to the bottom.
	 */
	public void repaint(int startRow, int endRow) {
		LineListContent.Span head = content.getHead();
		
		if (head.getClass() == LineListContent.EndSpan.class) {
			/* No line, so nothing to do. */
			return;
		}
		
		Insets viewInsets = getInsets(insets);
		float
			y = viewInsets.top,
			h = 0;
		int row = 1;
		Line line = (Line) head;
		
		// For startRow 0, or one beyond the last row, the strip starts at the top inset.
		if (startRow > 0 && startRow < numRows()) {
			y += line.getHeight();
			
			for (int count = 1; count < startRow; count++) {
				if (line.next instanceof Line) {
					line = (Line) line.next;
					y += line.getHeight();
					row++;
				} else {
					// The list ended before startRow was reached; the chain is logged and the walk
					// stops at the last row it found.
					CDebug.warn("log", "\n" + row + " / " + numRows(), new Exception("stack trace"));
					CDebug.warn("log", "content.getTail() == " + content.getTail() + "\t" + content.getTail().getClass());
					CDebug.warn("log", "line.next = " + line.next);
					if (line.next != null) {
						CDebug.warn("log", "\t" + line.next.getClass());
						CDebug.warn("log", "line.next.next = " + line.next.next);
						if (line.next.next != null) {
							CDebug.warn("log", "\t" + line.next.next.getClass());
							CDebug.warn("log", "line.next.next.next = " + line.next.next.next);
						}
					}
					break;
				}
			}
			
			h = line.getDescent();
			y -= h;
			
			if (line != content.getTail()) {
				if (line.next instanceof Line) {
					line = (Line) line.next;
					row++;
				} else {
					CDebug.warn("log", "\n" + row + " / " + numRows(), new Exception("stack trace"));
					CDebug.warn("log", "content.getTail() == " + content.getTail() + "\t" + content.getTail().getClass());
					CDebug.warn("log", "line.next = " + line.next);
					if (line.next != null) {
						CDebug.warn("log", "\t" + line.next.getClass());
						CDebug.warn("log", "line.next.next = " + line.next.next);
						if (line.next.next != null) {
							CDebug.warn("log", "\t" + line.next.next.getClass());
							CDebug.warn("log", "line.next.next.next = " + line.next.next.next);
						}
					}
				}
			} else {
				row = numRows();
			}
		}
		
		int height;
		if (endRow >= numRows() - 1) {
			height = getHeight() - (int) Math.floor(y);
		} else {
			// h already holds the previous row's descent, so the strip height is that descent plus
			// the heights of rows startRow through endRow.
			h += line.getHeight();
			while (row <= endRow) {
				line = (Line) line.next;
				h += line.getHeight();
				row++;
			}
			height = (int) Math.ceil(h);
		}
		super.repaint(0, (int) Math.floor(y), getWidth(), height);
	}
	
	/**
	 * Static, so one rectangle serves every pane. paintComponent copies its top and bottom before
	 * paintHighlight reuses it for the text area, so those reads must stay first.
	 */
	protected static final Rectangle clip = new Rectangle();
	
	/**
	 * Size of the skip table built by CUtils.preQsBc for find.
	 */
	private final static int ASIZE = 256; // 2^^(bits/char)
	
	/**
	 * The superclass fills the background when opaque, the highlight is painted next and the text
	 * last so it shows on top. Lines are drawn at their baselines. A line is drawn only if its
	 * bottom reaches the clip top, and the walk stops once a line's top passes the clip bottom.
	 * With clip 100 to 150 and rows of height 14 (ascent 10, descent 3, leading 1), rows 7 through
	 * 10 are drawn.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		sync();
		
		Graphics2D g2 = (Graphics2D) g;
		
		g.getClipBounds(clip);
		
		float
			top = clip.y,
			bottom = clip.height + top;
		
		Insets viewInsets = getInsets(insets);
		
		paintHighlight(g2, viewInsets);
		
		// Only lines without their own foreground use this color.
		Color fg = (isEnabled())
			? getForeground()
			: getDisabledTextColor();
		
		float
			textX = viewInsets.left,
			textY = viewInsets.top;
		
		Line line;
		float descent;
		
		LineListContent.Span span = content.getHead();
		
		if (span.getClass() == LineListContent.EndSpan.class) {
			/* No line, so nothing to paint. */
			return;
		}
		
		/* Draw the lines that intersect the clip area. */
		while (span != content.SENTINEL && textY <= bottom) {
			line = (Line) span;
			
			textY += line.getAscent();
			descent = line.getDescent();
			
			if (top <= textY + descent) {
				line.draw(g2, textX, textY, fg);
			}
			
			textY += descent + line.getLeading();
			
			span = span.next;
		}
	}
	
	/**
	 * Draws nothing for an empty selection or when the content's head is also its tail, so a
	 * single-row log shows no highlight. Otherwise it puts the rows in order and clamps them. One
	 * row gets its exact highlight shape. Several rows get the first row from the start offset to
	 * the right edge, a full-width band for the rows between, and the last row from column 0 to
	 * the end offset.
	 */
	protected void paintHighlight(Graphics2D g, Insets viewInsets) {
		LineListContent.Span head = content.getHead();
		
		if (isSelectionEmpty() || head == content.getTail()) {
			/* Nothing is selected or only one span. */
			return;
		} else {
			clip.x = viewInsets.left;
			clip.y = viewInsets.top;
			clip.width = getWidth() - (viewInsets.left + viewInsets.right);
			clip.height = getHeight() - (viewInsets.top + viewInsets.bottom);
		}
		
		int startRow = anchorRow;
		int endRow = activeRow;
		
		int startSel = anchorOffset;
		int endSel = activeOffset;
		
		/* If the anchor is after the cursor, swap the properties. */
		if (startRow > endRow) {
			int tmp = startRow;
			startRow = endRow;
			endRow = tmp;
			
			// Both ends lie before row 0, which happens when trimming removed all selected rows;
			// the selection is cleared.
			if (endRow < 0) {
				setSelection(0, 0, 0, 0);
				return;
			}
			
			tmp = startSel;
			startSel = endSel;
			endSel = tmp;
		}
		
		if (startRow < 0) {
			startSel = 0;
			startRow = 0;
			if (endRow < 0) {
				return;
			}
		}
		
		/* Make sure endRow is within bounds! */
		if (endRow >= numRows()) {
			CDebug.warn("CGenericLogPane", "endRow = " + endRow + " -> set to " + (numRows() - 1));
			endRow = numRows() - 1;
			endSel = Integer.MAX_VALUE;
		}
		
		
		g.setColor(getSelectionColor());
		
		int
			row,
			chars;
		
		// y ends at the baseline of startRow: the top of the text area plus the heights of rows 0
		// through startRow, minus that row's leading and descent. Highlight shapes are measured
		// from the baseline, so the graphics origin is moved there.
		Line line = (Line) head;
		float y = clip.y;
		y += line.getHeight();
		for (row = 1; row <= startRow; row++) {
			line = (Line) line.next;
			y += line.getHeight();
		}
		
		y -= line.getLeading() + line.getDescent();
		
		g.translate(clip.x, y);
		
		chars = line.count;
		
		if (startRow == endRow) {
			if (startSel > endSel) {
				int tmp = startSel;
				startSel = endSel;
				endSel = tmp;
			}
			
			if (endSel >= chars) {
				endSel = chars;
			}
			
			Shape highlight = line.getLogicalHighlightShape(startSel, endSel);
			g.fill(highlight);
		} else {
			if (startSel > chars) {
				startSel = chars;
			}
			Shape highlight = line.getLogicalHighlightShape(startSel, chars);
			Rectangle highlightBounds = highlight.getBounds();
			// The first row's highlight runs to the right edge of the text area, not only to the
			// end of its text.
			g.fillRect(
				highlightBounds.x,
				highlightBounds.y,
				clip.width - highlightBounds.x,
				highlightBounds.height
			);
			
			// height collects the distance from the first row's baseline to the next row's
			// baseline, passing through each row between.
			float height = line.getDescent();
			
			if (endRow - startRow > 1) {
				for(; row < endRow; row++) {
					line = (Line) line.next;
					height += line.getHeight();
				}
				
				height -= line.getLeading() + line.getDescent();
				
				g.fillRect(0, highlightBounds.y + highlightBounds.height, clip.width, (int) Math.ceil(height));
				
				height += line.getLeading();
			} else {
				height -= line.getDescent();
			}
			
			if (endRow < 0) {
				throw new ArrayIndexOutOfBoundsException("endRow < 0\t" + endRow + " < 0");
			}
			
			if (line.next != content.SENTINEL) {
				line = (Line) line.next;
				chars = line.count;
				if (endSel > chars) {
					endSel = chars;
				}
				highlight = line.getLogicalHighlightShape(0, endSel);
				height += line.getAscent() + line.getDescent();
				y += height;
				
				g.translate(0, height);
				g.fill(highlight);
			} else {
				CDebug.out("Ran off end of list in paintHighlight!!");
			}
		}
		
		// y was moved forward along with the translation, so this restores the original origin.
		g.translate(-clip.x, -y);
	}

	
	/* Scrollable. */
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}
	
	/**
	 * Horizontal steps are the font's point size, or 10 with no font. Vertical steps snap to
	 * multiples of the head row's height: with rows of 14, scrolling up from y = 30 moves 2
	 * pixels, and from 28 a full 14. Scrolling down from a view 30 to 130 moves 14 - (130 % 14) =
	 * 10. An empty log returns 0.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		int unitInc;
		float height;
		
		if (orientation == SwingConstants.HORIZONTAL) {
			Font f = getFont();
			unitInc = (f != null)
				? f.getSize() : 10;
		} else {
			LineListContent.Span head = content.getHead();
			if (head.getClass() == LineListContent.EndSpan.class) {
				return 0;
			}
			
			height = ((Line) head).getHeight();
			
			float y = visibleRect.y;
			if (direction > 0) {
				y += visibleRect.height;
			}
			y %= height;
			
			if (direction > 0) {
				y = height - y;
			} else
			if (y == 0) {
				y = height;
			}
			
			unitInc = (int) Math.ceil(y);
		}
		return unitInc;
	}
	
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return (orientation == SwingConstants.VERTICAL)
			? visibleRect.height
			: visibleRect.width;
	}
	
	/**
	 * The pane stretches to a wider viewport, filling it with its background; when its text is
	 * wider, it keeps its own width and scrolls.
	 */
	public boolean getScrollableTracksViewportWidth() {
		Container parent = getParent();
		if (parent instanceof JViewport) {
			return parent.getWidth() > getPreferredSize().width;
		}
		return false;
	}
	
	/**
	 * Same as the width rule, applied to height.
	 */
	public boolean getScrollableTracksViewportHeight() {
		Container parent = getParent();
		if (parent instanceof JViewport) {
			return parent.getHeight() > getPreferredSize().height;
		}
		return false;
	}
	
	public int getLineLimit() {
		return maxLines;
	}
	/**
	 * Trims the content at once; lines still in the queue are trimmed later by run. Layout is
	 * redone and the property fired only when the row count changed.
	 */
	public void setLineLimit(int limit) {
		int oldLines = numRows();
		maxLines = limit;
		trimTo(0, maxLines);
		
		int newLines = numRows();
		if (newLines != oldLines) {
			revalidate();
			firePropertyChange(LINES_PROPERTY, oldLines, newLines);
		}
	}
	
	/**
	 * Removes enough head rows that the content plus add rows fits lineLimit, and returns the
	 * count from content.removeHeadRows, which run uses as the number of trimmed rows. Selection
	 * rows move up by that count; with 60 rows, limit 60 and add 1, a selection on rows 10 to 12
	 * becomes 9 to 11.
	 */
	protected int trimTo(int add, int lineLimit) {
		int
			numLines = content.getLineCount() + add,
			i = 0;
			
		if (numLines > lineLimit) {
			
			/* Go ahead & trim some here! */
			numLines -= lineLimit;
			
			i = content.removeHeadRows(numLines);
			
			if (!isSelectionEmpty()) {
				int
					startRow = anchorRow - i,
					startOffset = anchorOffset,
					endRow = activeRow - i,
					endOffset = activeOffset;
				
				boolean selectionChanged = false;
				
				// An end whose row was removed moves to row 0, column 0, and setSelection
				// repaints. Otherwise only the row indexes change and no repaint is needed,
				// because the text under the selection is the same.
				if (startRow < 0) {
					selectionChanged = true;
					startRow = 0;
					startOffset = 0;
				}
				if (endRow < 0) {
					selectionChanged = true;
					endRow = 0;
					endOffset = 0;
				}
				
				if (selectionChanged) {
					setSelection(startRow, startOffset, endRow, endOffset);
				} else {
					anchorRow = startRow;
					activeRow = endRow;
				}
			}
		}
		
		return i;
	}
	
	/**
	 * Returns the 0-based row whose height band contains y, counting from the top with no insets;
	 * -1 when there are no rows. A y at or above 0 lands in row 0, and a y below the last line
	 * returns the row count. With rows of 14, y = 30 ends in the third band, so 2 is returned.
	 */
	private int rowAt(float y) {
		int numRows = numRows();
		if (numRows <= 0) {
			return -1;
		}
		
		int row;
		float height = 0;
		Line line = null;
		
		LineListContent.Span span;
		
		row = 0;
		span = content.getHead();
		
		while (span != content.SENTINEL && height < y) {
			line = (Line) span;
			y -= height;
			height = line.getHeight();
			span = span.next;
			
			row++;
		}
		
		if (height >= y && line != null) {
			row--;
		}
		
		return row;
	}
	
	private Point getRowAndColumnAtPoint(int x, int y) {
		return getRowAndColumnAtPoint(new Point(x, y));
	}
	
	/**
	 * Reuses p for the result, with the column in x and the row in y. A point below the text maps
	 * to the end of the last row, a negative y maps to (0, 0), and a row where hitTestChar finds
	 * nothing gets column -1.
	 */
	private Point getRowAndColumnAtPoint(Point p) {
		int
			y = p.y,
			row = rowAt(y),
			col = -1;
		
		if (row >= 0) {
			int numRows = numRows();
			
			if (row >= numRows) {
				col = content.getTail().count;
				row = numRows - 1;
			} else
			if (y < 0) {
				row = 0;
				col = 0;
			} else {
				LineListContent.Span span = content.getHead();
				
				int i;
				for (
					  i = 0;
					  span != null && span != content.SENTINEL && i < row;
					  span = span.next, i++ )
					
					;
				
				if (span instanceof Line) {
					Line line = (Line) span;
					TextHitInfo position = line.hitTestChar(p.x, y);
					if (position != null) {
						col = position.getInsertionIndex();
					}
				}
			}
		}
		
		p.x = col;
		p.y = row;
		return p;
	}
	
	/**
	 * Runs at once on the event thread and is posted there from any other thread, because
	 * scrollRect and the Swing calls belong to that thread.
	 */
	public void scrollToSelection() {
		Runnable scroller = new Runnable() {
			public void run() {
				synchronized(getTreeLock()) {
					getSelectionRect(scrollRect);
					scrollRectToVisible(scrollRect);
				}
			}
		};
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(scroller);
		} else {
			scroller.run();
		}
	}

	/**
	 * The anchor goes to the start of row 0 and the active end to the end of the last row. With no
	 * rows, endRow is -1 and the current active offset is kept.
	 */
	public void selectAll() {
		int
			startRow = 0,
			startOffset = 0,
			endOffset = activeOffset,
			endRow = numRows();
		
		if (--endRow >= 0) {
			endOffset = content.getTail().count;
		}
		
		setSelection(startRow, startOffset, endRow, endOffset);
	}
	
	/**
	 * Converts the flat position to a row and column, searches, and converts the match back; -1
	 * when nothing is found.
	 */
	public int find(String searchString, int pos, boolean matchCase) {
		Point pt = getRowAndColumn(pos);
		pt = find(searchString, pt.y, pt.x, matchCase, pt);
		return (pt == null) ? -1 : getPosition(pt.y, pt.x);
	}
	
	/**
	 * The first row is searched from startOffset by passing a shortened count and a shifted
	 * offset, so a match there is relative to startOffset and is moved back. Later rows are
	 * searched whole, with row counted past each searched line and taken back by one on a match.
	 * Searching "abc" in rows "abc" and "xyzabc" from (1, 0) skips "bc" and returns column 3, row
	 * 1, reusing pt when it is given.
	 */
	public Point find(String searchString, int startRow, int startOffset, boolean matchCase, Point pt) {
		int row = 0, offset = -1;
		
		LineListContent.Span span = content.getHead();
		
		while (row < startRow && span != content.SENTINEL) {
			row++;
			span = span.next;
		}
		
		if (!matchCase) {
			/* if we're ignoring case, lowercase the search string. */
			searchString = searchString.toLowerCase();
		}
		
		char[] str = searchString.toCharArray();
		int searchLen = str.length;
		// For case-insensitive search the pattern is lowercased above, and the same matchCase flag
		// goes to both CUtils calls.
		int[] qsBc = CUtils.preQsBc(str, searchLen, new int[ASIZE], matchCase);
		
		
		offset = CUtils.quickSearch(
			str, searchLen, qsBc,
			span.array, span.count - startOffset, span.offset + startOffset,
			matchCase
		);
		
		if (offset < 0) {
			/* No match in first line.  Check the rest of the lines too! */
			
			row++;
			span = span.next;
				
			while (offset < 0 && span != content.SENTINEL) {
				offset = CUtils.quickSearch(
					str, searchLen, qsBc,
					span.array, span.count, span.offset,
					matchCase
				);
				
				row++;
				span = span.next;
			}
			
			if (offset >= 0) {
				row--;
			}
		} else {
			offset += startOffset;
		}
		
		if (offset < 0) {
			return null;
		} else
		if (pt == null) {
			pt = new Point(offset, row);
		} else {
			pt.setLocation(offset, row);
		}
		
		return pt;
	}
	
	/**
	 * Clamps to the range 0 to getLength with the end not before the start, then selects from the
	 * start's row and column for the remaining length.
	 */
	public void select(int selectionStart, int selectionEnd) {
		if (selectionStart < 0) {
			selectionStart = 0;
		}
		if (selectionEnd > getLength()) {
			selectionEnd = getLength();
		}
		if (selectionEnd < selectionStart) {
			selectionEnd = selectionStart;
		}
		if (selectionStart > selectionEnd) {
			selectionStart = selectionEnd;
		}
		
		Point pt = getRowAndColumn(selectionStart);
		select(pt.y, pt.x, selectionEnd - selectionStart);
	}
	
	/**
	 * Does nothing when all four values are unchanged. Otherwise it repaints the old and new row
	 * ranges, as one strip when they overlap and as two when they don't: old rows 2 to 4 and new
	 * rows 3 to 8 repaint 2 to 8.
	 */
	private void setSelection(int startRow, int startOffset, int endRow, int endOffset) {
		int
			oldActiveRow = activeRow,
			oldActiveOffset = activeOffset,
			oldAnchorRow = anchorRow,
			oldAnchorOffset = anchorOffset;
		
		this.anchorRow = startRow;
		this.anchorOffset = startOffset;
		this.activeRow = endRow;
		this.activeOffset = endOffset;
		
		if (oldAnchorRow == anchorRow && oldAnchorOffset == anchorOffset &&
		    oldActiveRow == activeRow && oldActiveOffset == activeOffset)
		{
			/* Nothing to do. */
			return;
		} else {
			int
				oldStartRow,
				oldEndRow;
			
			if (oldAnchorRow < oldActiveRow) {
				oldStartRow = oldAnchorRow;
				oldEndRow = oldActiveRow;
			} else {
				oldStartRow = oldActiveRow;
				oldEndRow = oldAnchorRow;
			}
			
			if (anchorRow < activeRow) {
				startRow = anchorRow;
				endRow = activeRow;
			} else {
				startRow = activeRow;
				endRow = anchorRow;
			}
			
			if (oldEndRow >= startRow && endRow >= oldStartRow) {
				/* The old & new selections overlap;  repaint the range covering both. */
				repaint(Math.min(oldStartRow, startRow), Math.max(endRow, oldEndRow));
			} else {
				repaint(oldStartRow, oldEndRow);
				repaint(startRow, endRow);
			}
		}
	}
	
	/**
	 * Clipboard.setContents throws IllegalStateException while another application holds the
	 * clipboard, so up to three tries are made, waiting 1, 2 and then 4 seconds after each
	 * failure. The wait blocks the calling thread and ignores interruption. An empty selection
	 * only gives error feedback.
	 */
	public void copy() {
		if (!isSelectionEmpty()) {
			StringSelection selection = new StringSelection(getSelectedText());
			final Object lock = new Object();
			long delay = 1000;
			
			for (int i = 0; i < 3; i++) {
				try {
					getToolkit().getSystemClipboard().setContents(selection, selection);
					break;
				} catch (IllegalStateException cantuse) {
					synchronized(lock) {
						try {
							lock.wait(delay);
						} catch (InterruptedException ignored) {
						}
						
						delay += delay;
					}
				}
			}
		} else {
			CDebug.provideErrorFeedback(this);
		}
	}
	
	/* Document methods. */
	public int getLength() {
		return content.length();
	}
	/**
	 * Offsets count only the characters of the rows; the line breaks removed by breakIntoLines are
	 * not part of the text.
	 */
	public String getText(int offset, int length) throws BadLocationException {
		if (length < 0) {
			throw new BadLocationException("Length must be positive", length);
		}
		
		return content.getString(offset, length);
	}
	/**
	 * Returns null if the content rejects the range.
	 */
	public String getText() {
		String txt;
		try {
			txt = getText(0, content.length());
		} catch (BadLocationException bad) {
			txt = null;
		}
		return txt;
	}

	/* TextComponent methods. */
	public boolean isSelectionEmpty() {
		return (anchorOffset == activeOffset && anchorRow == activeRow);
	}
	
	/**
	 * Puts the two ends in document order before reading; a range the content rejects becomes an
	 * IllegalArgumentException.
	 */
	public String getSelectedText() {
		int
			startRow = anchorRow,
			endRow = activeRow,
			startSel = anchorOffset,
			endSel = activeOffset;
		
		if (startRow > endRow) {
			int tmp = startRow;
			startRow = endRow;
			endRow = tmp;
			
			tmp = startSel;
			startSel = endSel;
			endSel = tmp;
		} else
		if (startRow == endRow && startSel > endSel) {
			int tmp = startSel;
			startSel = endSel;
			endSel = tmp;
		}
		
		String txt = null;
		try {
			txt = content.getString(startRow, startSel, endRow, endSel);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		
		return txt;
	}
	
	public boolean isEditable() {
		return false;
	}

	/**
	 * Works in pane coordinates without insets. One row gives that row's highlight bounds moved
	 * down by the row's top plus its ascent, because the shapes are measured from the baseline.
	 * Several rows give a full-width band from the first row's top to the last row's bottom minus
	 * its leading.
	 */
	public Rectangle getSelectionRect(Rectangle rect) {
		if (isSelectionEmpty()) {
			rect.setBounds(0, 0, 0, 0);
		} else {
			int
				startRow = anchorRow,
				endRow = activeRow,
				startSel = anchorOffset,
				endSel = activeOffset;
			
			/* If the anchor is after the cursor, swap the properties. */
			if (startRow > endRow) {
				int tmp = startRow;
				startRow = endRow;
				endRow = tmp;
				
				tmp = startSel;
				startSel = endSel;
				endSel = tmp;
			} else
			if (startRow == endRow && startSel > endSel) {
				int tmp = startSel;
				startSel = endSel;
				endSel = tmp;
			}
			
			int row;
			float y = 0;
			Line line = (Line) content.getHead();
			
			for (row = 0; row < startRow; row++) {
				y += line.getHeight();
				line = (Line) line.next;
			}
			
			if (startRow == endRow) {
				Rectangle2D selBounds = line.getLogicalHighlightShape(startSel, endSel).getBounds();
				rect.setBounds(
					(int) selBounds.getX(),
					(int) selBounds.getY(),
					(int) selBounds.getWidth(),
					(int) selBounds.getHeight()
				);
				rect.y += y + line.getAscent();
			} else {
				float height = 0;
				for (row = startRow; row <= endRow; row++) {
					height += line.getHeight();
					if (row < endRow) {
						line = (Line) line.next;
					}
				}

				height -= line.getLeading();

				rect.x = 0;
				rect.y = (int) y;
				rect.height = (int) height;
				rect.width = getWidth();
			}
		}
		
		return rect;
	}

	/**
	 * Transforms the given location in the model to a location in
	 * the view coordinate system.
	 *
	 * @param pos the position >= 0
	 * @return the bounds of the character at the given position
	 * @exception BadLocationException  if the given position does not represent a
	 *   valid location in the associated document
	 */
	public Rectangle modelToView(int pos) throws BadLocationException {
		Rectangle rect;
		Point pt = getRowAndColumn(pos);
		
		if (pt.y < 0) {
			throw new BadLocationException("Bad location.", pos);
		}
		
		float y = 0;
		Line line = (Line) content.getHead();
		
		for (int row = 0; row < pt.y; row++) {
			y += line.getHeight();
			line = (Line) line.next;
		}
		
		// The bounds of a one-character highlight are measured from the baseline and moved down by
		// the row's top plus its ascent.
		Rectangle2D selBounds = line.getLogicalHighlightShape(pt.x, pt.x + 1).getBounds();
		selBounds.setRect(
			selBounds.getX(),
			selBounds.getY() + (y + line.getAscent()),
			selBounds.getWidth(),
			selBounds.getHeight()
		);
		rect = selBounds.getBounds();
		
		return rect;
	}
	
	/**
	 * Provides a mapping from the view coordinate space
	 * to the document model.
	 *
	 * @param pt the location to translate
	 * @return the offset into the document, or -1 if there is no text.
	 */
	public int viewToModel(Point pt) {
		pt = getRowAndColumnAtPoint(pt);
		return (pt.y < 0) ? -1 : getPosition(pt.y, pt.x);
	}
	
	/* Converting (offset) position values to Point values. */
	public Point getRowAndColumn(int pos) {
		int
			numRows = numRows(),
			row,
			x;
		
		if (pos >= content.length()) {
			row = (numRows - 1);
			x = content.getTail().count;
			return new Point(x, row);
		}
		
		return getRowAndColumn(pos, 0);
	}
	
	/**
	 * pos is counted from the start of startRow. Each row's count is subtracted until x goes
	 * negative, and the last row's count is added back. With rows of 3, 4 and 2 characters, pos 5
	 * gives column 2 of row 1, and pos 3, the end of row 0, gives column 0 of row 1.
	 */
	public Point getRowAndColumn(int pos, int startRow) {
		int x = pos;
		LineListContent.Span span = content.getHead();
		int row;
		for (
			  row = 0;
			  row < startRow && span != content.SENTINEL;
			  span = span.next, row++ )
		{
			/* Keep going. */
		}
		
		LineListContent.Span prev = span;
		while (x >= 0 && span != content.SENTINEL) {
			row++;
			x -= span.count;
			prev = span;
			
			span = span.next;
		}

		x += prev.count;
		row--;
		
		/* x should now be within allowable range. */
		
		return new Point(x, row);
	}
	
	/**
	 * Adds the lengths of the earlier rows to col with nothing for line breaks: with rows of 3 and
	 * 4 characters, (row 1, column 2) is position 5.
	 */
	public int getPosition(int row, int col) {
		int pos = 0;
		LineListContent.Span span = content.getHead();
		
		for (int i = 0; i < row && span != content.SENTINEL; i++) {
			pos += span.count;
			span = span.next;
		}
		
		return pos + col;
	}
	
	/* TextComponent caret handling. */
	public int getSelectionStart() {
		int
			row,
			col;
		
		if (anchorRow < activeRow
		 || anchorRow == activeRow && anchorOffset < activeOffset)
		{
			row = anchorRow;
			col = anchorOffset;
		} else {
			row = activeRow;
			col = activeOffset;
		}
		
		return getPosition(row, col);
	}
	
	public void setSelectionStart(int selectionStart) {
		select(selectionStart, getSelectionEnd());
	}
	
	public int getSelectionEnd() {
		int
			row,
			col;
		
		if (anchorRow < activeRow
		 || anchorRow == activeRow && anchorOffset < activeOffset)
		{
			row = activeRow;
			col = activeOffset;
		} else {
			row = anchorRow;
			col = anchorOffset;
		}
		
		return getPosition(row, col);
	}
	
	public void setSelectionEnd(int selectionEnd) {
		select(getSelectionStart(), selectionEnd);
	}
	
	/**
	 * Reports the anchor, which moveCaretPosition leaves in place.
	 */
	public int getCaretPosition() {
		return getPosition(anchorRow, anchorOffset);
	}
	
	/**
	 * Collapses the selection to one point; positions outside 0 to getLength throw
	 * IllegalArgumentException.
	 */
	public void setCaretPosition(int position) {
		if (position <= content.length() && position >= 0) {
			Point pt = getRowAndColumn(position);
			setSelection(pt.y, pt.x, pt.y, pt.x);
		} else {
			throw new IllegalArgumentException("bad position: " + position);
		}
	}
	
	public void moveCaretPosition(int position) {
		if (position <= content.length() && position >= 0) {
			Point pt = getRowAndColumn(position);
			setSelection(anchorRow, anchorOffset, pt.y, pt.x);
		} else {
			throw new IllegalArgumentException("bad position: " + position);
		}
	}
	
	/**
	 * The end stays on startRow if it fits there; otherwise it is found by counting from startRow.
	 * With rows of 3 and 4 characters, select(0, 1, 4) needs position 5, which is beyond row 0, so
	 * the selection runs from (0, 1) to (1, 2).
	 */
	private void select(int startRow, int startOffset, int length) {
		LineListContent.Span span = content.getHead();
		for (int i = 0; i < startRow; i++) {
			span = span.next;
		}
		
		int
			endRow,
			endOffset,
			x = length + startOffset;
		
		if (span.count >= x) {
			endRow = startRow;
			endOffset = x;
		} else {
			Point pt = getRowAndColumn(x, startRow);
			endRow = pt.y;
			endOffset = pt.x;
		}
		
		setSelection(startRow, startOffset, endRow, endOffset);
	}
	
	/**
	 * Reuses one map for every append, which works because breakIntoLines copies it before
	 * queuing.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("Log pane test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		CGenericLogPane log = new CGenericLogPane();
		log.setFont(new Font("SansSerif", Font.BOLD, 16));
		frame.setContentPane(log);
		frame.setSize(400, 400);
		frame.setVisible(true);
		
		Map<AttributedCharacterIterator.Attribute, Object> attributes = new HashMap<AttributedCharacterIterator.Attribute,Object>(10);
		attributes.put(TextAttribute.FOREGROUND, CDebug.DEBUG_COLOR);
		log.append("Testing debug output", attributes);
		attributes.put(TextAttribute.FOREGROUND, CDebug.INFO_COLOR);
		log.append("Testing info output", attributes);
		attributes.put(TextAttribute.FOREGROUND, CDebug.WARN_COLOR);
		log.append("Testing warn output", attributes);
		attributes.put(TextAttribute.FOREGROUND, CDebug.ERROR_COLOR);
		log.append("Testing error output", attributes);
		attributes.put(TextAttribute.FOREGROUND, CDebug.FATAL_FG);
		attributes.put(TextAttribute.BACKGROUND, CDebug.FATAL_BG);
		log.append("Testing fatal output", attributes);
	}
	
	private class SelectionMouseListener extends MouseInputAdapter {
		/**
		 * A plain left press collapses the selection at the click; with Shift it extends from the
		 * existing anchor. A column of -1 (no hit) keeps the current active offset.
		 */
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger()) {
				Point pt = getRowAndColumnAtPoint(e.getX(), e.getY());
				if (pt.y >= 0) {
					int
						actOffset = pt.x,
						ancRow,
						ancOffset;
					if (actOffset < 0) {
						actOffset = activeOffset;
					}
					
					if (e.isShiftDown()) {
						ancRow = anchorRow;
						ancOffset = anchorOffset;
					} else {
						ancRow = pt.y;
						ancOffset = actOffset;
					}
					
					setSelection(ancRow, ancOffset, pt.y, actOffset);
				}
			}
		}
		
		/**
		 * Dragging keeps the anchor and moves only the active end.
		 */
		public void mouseDragged(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger()) {
				Point pt = getRowAndColumnAtPoint(e.getX(), e.getY());
				if (pt.y >= 0) {
					int actOffset = pt.x;
					if (actOffset < 0) {
						actOffset = activeOffset;
					}
					
					setSelection(anchorRow, anchorOffset, pt.y, actOffset);
				}
			}
		}
	}
	
	/**
	 * One pending line: a slice of the caller's array, held by reference, plus the attribute map
	 * shared by every line of the same append.
	 */
	public static class LineProxy {
		public final char[] array;
		public final int
			offset,
			count;
		public final Map<AttributedCharacterIterator.Attribute,Object> attributes;
		
		public LineProxy(char[] txt, int start, int len, Map<AttributedCharacterIterator.Attribute,Object> attr) {
			array = txt;
			offset = start;
			count = len;
			attributes = attr;
		}
	}
	
	/**
	 * A row of the content. Ascent, descent, leading and height drive layout, painting and hit
	 * testing, and bounds and highlight shapes are measured from a baseline origin at x = 0.
	 */
	protected static abstract class Line extends LineListContent.Span {
		public Line() {
			super();
		}
		public Line(char[] txt, int start, int len) {
			super(txt, start, len);
		}
		
		public abstract float getAdvance();
		
		public abstract float getAscent();
		public abstract float getDescent();
		public abstract float getLeading();
		public abstract float getHeight();
		
		public abstract Rectangle2D getBounds();
		
		public abstract Shape getLogicalHighlightShape(int firstEndpoint, int secondEndpoint);
		
		public abstract TextHitInfo hitTestChar(float x, float y);
		
		public abstract void draw(Graphics2D g2, float x, float y, Color defaultFG);
	}
	
	/**
	 * A line set in one Font and drawn with drawChars. The factory pools and reuses these, calling
	 * init again with new text and attributes.
	 */
	private static class MetricsLine extends Line {
		private Font font;
		private FontRenderContext frc;
		private Color fg, bg;
		
		private Rectangle2D bounds;
		
		private boolean isMonospaced;
		private boolean cachedCharSize;
		private float charSize;
		private int[] charWidths;
		
		private float
			ascent,
			descent,
			leading,
			height;
		
		public MetricsLine() {
			super();
		}
		public MetricsLine(char[] txt, int start, int len, Map<AttributedCharacterIterator.Attribute,?> attributes, FontRenderContext renderContext, Font f, FontMetrics metrics) {
			this();
			init(txt, start, len, attributes, renderContext, f, metrics);
		}
		
		public void init(char[] txt, int start, int len, Map<AttributedCharacterIterator.Attribute,?> attributes, FontRenderContext renderContext, Font f, FontMetrics metrics) {
			setText(txt, start, len);
			init(attributes, renderContext, f, metrics);
		}
		public void init(Map<AttributedCharacterIterator.Attribute,?> attributes, FontRenderContext renderContext, Font f, FontMetrics metrics) {
			fg = (Color) attributes.get(TextAttribute.FOREGROUND);
			bg = (Color) attributes.get(TextAttribute.BACKGROUND);
			frc = renderContext;
			font = f;
			
			String name = f.getName();
			// Fixed-width fonts are recognized only by name, so hit testing can divide by one
			// character width.
			isMonospaced = name.equalsIgnoreCase("monospaced")
				|| name.regionMatches(true, 0, "courier", 0, 7)
				|| name.equalsIgnoreCase("lucidatypewriter");
			
			// For a fixed-width font the advance of 'm' is the cell width; if that is 0,
			// hitTestChar measures it from the font later. Other fonts keep the metrics' width
			// table, with the maximum advance for characters outside it.
			if (isMonospaced) {
				/* Assumes 'm' is not a ligature and charWidth('m') returns the advance. */
				if ((charSize = metrics.charWidth('m')) > 0) {
					cachedCharSize = true;
				} else {
					cachedCharSize = false;
				}
			} else {
				charWidths = metrics.getWidths();
				charSize = metrics.getMaxAdvance();
				cachedCharSize = true;
			}
			
			// Line metrics are measured on this line's own characters.
			LineMetrics lineMetrics = f.getLineMetrics(array, offset, count, frc);
			ascent = lineMetrics.getAscent();
			descent = lineMetrics.getDescent();
			leading = lineMetrics.getLeading();
			height = lineMetrics.getHeight();
		}
		
		public float getAdvance() {
			return (float) getBounds().getWidth();
		}
		public float getAscent() {
			return ascent;
		}
		public float getDescent() {
			return descent;
		}
		public float getLeading() {
			return leading;
		}
		public float getHeight() {
			return height;
		}
		
		/**
		 * Measured once and cached until dispose.
		 */
		public Rectangle2D getBounds() {
			if (bounds == null) {
				bounds = font.getStringBounds(array, offset, offset + count, frc);
			}
			
			return bounds;
		}
		
		/**
		 * The substring's bounds start at x = 0, so they are moved right by the width of the text
		 * before firstEndpoint; when "ab" is 14 wide, a highlight from column 2 starts at x = 14.
		 */
		public Shape getLogicalHighlightShape(int firstEndpoint, int secondEndpoint) {
			Rectangle2D rect = font.getStringBounds(array, offset + firstEndpoint, offset + secondEndpoint, frc);
			
			if (firstEndpoint > 0) {
				rect.setFrame(
					rect.getX() + font.getStringBounds(array, offset, offset + firstEndpoint, frc).getWidth(),
					rect.getY(), rect.getWidth(), rect.getHeight()
				);
			}
			
			return rect;
		}
		
		/**
		 * With a fixed cell width the column is floor(x / width): with width 7, x = 30 gives
		 * leading(4). Columns at or below 0 give trailing(-1), whose insertion index is 0, and
		 * columns past the end give leading(count). Otherwise the characters' widths are
		 * subtracted from x until it is no longer positive.
		 */
		public TextHitInfo hitTestChar(float x, float y) {
			TextHitInfo hit = null;
			int offst;
			
			if (isMonospaced) {
				if (!cachedCharSize) {
					charSize = (float) font.getMaxCharBounds(frc).getWidth();
					cachedCharSize = true;
				}
				if (charSize > 0) {
					offst = (int) Math.floor(x / charSize);
					if (offst <= 0) {
						hit = TextHitInfo.trailing(-1);
					} else
					if (offst >= count) {
						hit = TextHitInfo.leading(count);
					} else {
						hit = TextHitInfo.leading(offst);
					}
				}
			}
			
			if (hit == null) {
				int i = offset, w, end = offset + count;
				
				while (x > 0 && i < end) {
					char ch = array[i];
					if (ch < charWidths.length) {
						w = charWidths[ch];
					} else {
						w = (int) charSize;
					}
					x -= w;
					
					i++;
				}
				
				CDebug.out(font);
				
				if (i == end) {
					hit = TextHitInfo.leading(count);
				} else
				if (i <= offset) {
					hit = TextHitInfo.trailing(-1);
				} else {
					hit = TextHitInfo.leading(i - offset);
				}
				
				CDebug.out("i=" + i + "\t" + hit);
			}
			
			return hit;
		}
		
		/**
		 * The background fills the text bounds moved to the baseline. Coordinates are truncated to
		 * ints for drawChars.
		 */
		public void draw(Graphics2D g2, float x, float y, Color defaultFG) {
			if (bg != null) {
				g2.setColor(bg);
				Rectangle2D rect = getBounds().getBounds2D();
				rect.setRect(rect.getX() + x, rect.getY() + y, rect.getWidth(), rect.getHeight());
				g2.fill(rect);
			}
			
			g2.setColor((fg != null) ? fg : defaultFG);
			g2.setFont(font);
			g2.drawChars(array, offset, count, (int) x, (int) y);
		}
		
		/**
		 * References are cleared before the line goes back to the pool, so the next init starts
		 * with no cached bounds or width table.
		 */
		public void dispose() {
			font = null;
			frc = null;
			bounds = null;
			
			cachedCharSize = false;
			isMonospaced = false;
			charWidths = null;
			
			bg = fg = null;
			
			super.dispose();
		}
	}
	
	/**
	 * A line backed by a TextLayout, built when no single font fits or style runs are present;
	 * recycleSpan never pools these.
	 */
	private static class LayoutLine extends Line {
		private TextLayout layout;
		
		public LayoutLine(char[] txt, int start, int len, Map<AttributedCharacterIterator.Attribute,?> attributes, FontRenderContext frc) {
			super(txt, start, len);
			init(attributes, frc);
		}
		
		public void init(Map<AttributedCharacterIterator.Attribute,?> attributes, FontRenderContext frc) {
			String str = new String(array, offset, count);
			
			// The style runs key is removed from the passed map itself and applied as ranges on an
			// AttributedString.
			Object value = attributes.remove(STYLE_RUNS);
			
			if (value != null) {
				/* Need to make styled string. */
				StyleRun[] runs = (StyleRun[]) value;
				AttributedString styledString = new AttributedString(str, attributes);
				
				for (StyleRun run : runs) {
					styledString.addAttribute(run.attribute, run.value, run.start, run.end);
				}
				
				layout = new TextLayout(styledString.getIterator(), frc);
			} else {
				if (count > 0) {
					layout = new TextLayout(str, attributes, frc);
				} else {
					// TextLayout rejects empty text, so an empty line is laid out as one space and
					// still has a height.
					layout = new TextLayout(" ", attributes, frc);
				}
			}
		}
		
		public float getAdvance() {
			return layout.getAdvance();
		}
		public float getAscent() {
			return layout.getAscent();
		}
		public float getDescent() {
			return layout.getDescent();
		}
		public float getLeading() {
			return layout.getLeading();
		}
		public float getHeight() {
			return layout.getAscent() + layout.getDescent() + layout.getLeading();
		}
		
		public Rectangle2D getBounds() {
			return layout.getBounds();
		}
		
		public Shape getLogicalHighlightShape(int firstEndpoint, int secondEndpoint) {
			return layout.getLogicalHighlightShape(firstEndpoint, secondEndpoint);
		}
		
		public TextHitInfo hitTestChar(float x, float y) {
			return layout.hitTestChar(x, y);
		}
		
		/**
		 * The layout draws with its own attributes, so defaultFG is not used.
		 */
		public void draw(Graphics2D g2, float x, float y, Color defaultFG) {
			layout.draw(g2, x, y);
		}
		
		public void dispose() {
			layout = null;
			super.dispose();
		}
	}
	
	/**
	 * Chooses a MetricsLine when a component is given and one font can show the trimmed text, and
	 * a LayoutLine otherwise. The last font and its attributes are cached in static fields shared
	 * by all factories.
	 */
	public static class LineFactory extends LineListContent.DefaultSpanFactory {
		private static Map<AttributedCharacterIterator.Attribute, ?> prevAttributes;
		private static Reference<Font> prevFontRef;
		
		/**
		 * No component is passed here, so spans built this way are always LayoutLines with empty
		 * attributes.
		 */
		public LineListContent.Span getSpan(char[] array, int offset, int count) {
			Map<AttributedCharacterIterator.Attribute,Object> emptyMap = Collections.emptyMap();
			return getLine(array, offset, count, emptyMap, GraphicsUtilities.getDefaultFontRenderContext(), null);
		}
		
		/**
		 * Trailing characters at or below a space are trimmed before the font check and from the
		 * MetricsLine's length, so "ok  " becomes 2 characters; a LayoutLine keeps the full
		 * length. A pooled line is taken under POOL_LOCK and reinitialized.
		 */
		public Line getLine(char[] txt, int start, int limit, Map<AttributedCharacterIterator.Attribute,?> attributes, FontRenderContext frc, Component comp) {
			Line line = null;
			int end = start + limit - 1;
			
			while (end >= start && txt[end] <= ' ') {
				end--;
			}
			
			Font font;
			if (comp != null) {
				font = singleFont(txt, start, end, attributes);
			} else {
				font = null;
			}
			
			if (end >= start) {
				end = end - start + 1;
			} else {
				end = 0;
			}
			
			if (font != null && comp != null) {
				synchronized(POOL_LOCK) {
					if (pool != null) {
						// The pool only ever receives MetricsLines, so the cast below holds.
						line = (Line) pool;
						pool = pool.next;
						poolSize--;
					}
				}
				
				FontMetrics metrics = getFontMetrics(comp, font);
				
				if (line != null) {
					line.next = null;
					((MetricsLine) line).init(txt, start, end, attributes, frc, font, metrics);
				} else {
					line = new MetricsLine(txt, start, end, attributes, frc, font, metrics);
				}
			} else {
				line = new LayoutLine(txt, start, limit, attributes, frc);
			}
			
			return line;
		}
		
		/**
		 * Only MetricsLine goes back to the pool; a LayoutLine is simply dropped.
		 */
		public void recycleSpan(LineListContent.Span o) {
			if (o.getClass() == MetricsLine.class) {
				super.recycleSpan(o);
			}
		}
		
		/**
		 * Returns a single font that can be used for all the text.
		 *
		 * @return A Font that can be used for all the text, otherwise null.
		 */
		private static Font singleFont(
			char[] text,
			int start,
			int limit,
			Map<AttributedCharacterIterator.Attribute,?> attributes
		
		){
			Font font = null;
			
			// Style runs or character replacement need a TextLayout, so no single font is chosen.
			if (attributes.get(STYLE_RUNS) == null && attributes.get(TextAttribute.CHAR_REPLACEMENT) == null) {
				Map<AttributedCharacterIterator.Attribute,?> fontAttributes = filterAttributes(attributes);
				
				// The last font is reused when the font attributes are equal and its weak
				// reference is still alive; otherwise a new one is built and remembered.
				if (prevAttributes != null && prevAttributes.equals(fontAttributes) && prevFontRef != null) {
					font = prevFontRef.get();
				}

				if (font == null) {
					font = Font.getFont(fontAttributes);
					prevAttributes = fontAttributes;
					prevFontRef = new WeakReference<Font>(font);
				}
				
				// canDisplayUpTo returns -1 when every character can be shown; an index inside the
				// range means one font is not enough.
				int lastDisplayableChar = font.canDisplayUpTo(text, start, limit);
				if (lastDisplayableChar >= start && lastDisplayableChar < limit) {
					font = null;
				}
			}
			
			return font;
		}
		
		/**
		 * Cache of the metrics last used for each component.
		 */
		private static final Map<Component,Reference<FontMetrics>> metricsCache = new WeakHashMap<Component,Reference<FontMetrics>>(4);
		
		/**
		 * Cached metrics for the component are reused only if the font equals the one last built
		 * by singleFont and the weak reference is still alive; otherwise they are fetched from the
		 * component and stored.
		 */
		private static FontMetrics getFontMetrics(Component comp, Font font) {
			FontMetrics metrics = null;
			
			Font prevFont;
			if (prevFontRef != null) {
				prevFont = prevFontRef.get();
			} else {
				prevFont = null;
			}
			if (prevFont != null && prevFont.equals(font)) {
				Reference<FontMetrics> prevMetricsRef = metricsCache.get(comp);
				if (prevMetricsRef != null) {
					metrics = prevMetricsRef.get();
				}
			}
			
			if (metrics == null) {
				metrics = comp.getFontMetrics(font);
				Reference<FontMetrics> prevMetricsRef = new WeakReference<FontMetrics>(metrics);
				metricsCache.put(comp, prevMetricsRef);
			}
			
			return metrics;
		}
		
		/**
		 * Only keys that affect font choice; colors and other keys are left out, so lines that
		 * differ only in color share one cached font.
		 */
		private static final AttributedCharacterIterator.Attribute[] FONT_ATTRIBUTES = {
			TextAttribute.FAMILY,
			TextAttribute.WEIGHT,
			TextAttribute.POSTURE,
			TextAttribute.SIZE,
			TextAttribute.TRANSFORM,
			TextAttribute.SUPERSCRIPT,
			TextAttribute.WIDTH
		};
		
		/**
		 * Copies only the keys that are present, so equal font settings give equal maps for the
		 * font cache check.
		 */
		private static final Map<AttributedCharacterIterator.Attribute,?> filterAttributes(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes) {
			Map<AttributedCharacterIterator.Attribute,Object> newAttributes
				= new HashMap<AttributedCharacterIterator.Attribute,Object>(FONT_ATTRIBUTES.length, 1.0F);
			
			AttributedCharacterIterator.Attribute key;
			Object value;
			
			for (int i = 0; i < FONT_ATTRIBUTES.length; i++) {
				key = FONT_ATTRIBUTES[i];
				value = attributes.get(key);
				
				if (value != null) {
					newAttributes.put(key, value);
				}
			}
			
			return newAttributes;
		}
	}
}

/*
 * Lays out Swing and AWT components in a grid. Callers place each component by row and start
 * column through the addComponent, addSpaceRow and addSeparatorRow methods, which also add it to
 * the one host container; layoutContainer then sets every component's bounds. Rows are
 * ComponentRow objects kept sorted by row index in compRowList, each holding CompInfo cells;
 * SeparatorRow gives blank or separator rows, and a cell spanning several rows leaves
 * EmptyCellCompInfo placeholders in the rows below. Minimum, preferred and maximum sizes come from
 * calculateTotalSize and are cached in LayoutSizesInfo until the container's width changes.
 * layoutContainer reads those cached sizes to interpolate margins, gaps and fixed column widths
 * through ScaledSize, then splits the width among fixed, percentage and equally shared columns in
 * calculateColumnWidths. PlaceHolderPane, ShowHidePane and MinHeightPanel are helper panels that
 * go into cells or host a layout.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;

import java.awt.AWTError;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *  GridBagLayout的更简化版本：按行和列组织组件的表格布局。
 */
public class TabularLayout implements LayoutManager2
{
    /**
     * The host container given at construction. The layout installs itself on it, and every
     * ComponentRow adds its components to it. layoutContainer ignores any other container, and the
     * size queries throw AWTError for one, so an instance serves a single container. When it is
     * null, components are only recorded, not added anywhere.
     */
    protected final Container container;
    /**
     * Gap between columns and after each row, each kept as a preferred, minimum and maximum value.
     * Size queries use the value matching their size type. layoutContainer interpolates colGap,
     * but it advances from row to row with the preferred row gap plus any per-row adjustment; the
     * interpolated row gap only enters the height of multi-row cells.
     */
    private final ScaledSize      rowGap,colGap;
    /**
     * Outer margins, each a ScaledSize. layoutContainer uses the left, right and top margins; the
     * bottom margin only enters the totals that calculateTotalSize computes.
     */
    private final ScaledSize      leftMargin,rightMarginm,topMargin,bottomMargin;
    /**
     * Floor for the height of single-line rows. checkRowMinHeight estimates it from the first
     * components added, unless setStandardRowMinHeight set it. Each new ComponentRow copies the
     * value current at its creation, so older rows keep an older floor. layoutContainer also falls
     * back to it when a row's computed advance is not positive.
     */
    private int   singleLineRowMinHeight=0;
    /**
     * Column count assumed before any column exists, at least 1. Only createPlaceHolderRow reads
     * it, to size a place-holder span in a table that is still empty.
     */
    private int   initialMaxColCount=1;
    /**
     * Set by setStandardRowMinHeight; once true, checkRowMinHeight never changes
     * singleLineRowMinHeight again.
     */
    private boolean   singleMinRowHeightManuallySet=false;
    /**
     * When true, calculateColumnWidths moves spare width from the first and last columns into the
     * left margin, so the content sits nearer the centre.
     */
    private boolean   centerOnContentWidth=false;
    private String    layoutName="";
    /**
     * Enables diagnostic lines on System.out for an empty table, negative row heights, cells with
     * non-positive sizes, and columns left without width.
     */
    private boolean   IS_DEBUGGING=false;

    //每行一个ComponentRow实例
    private final List<ComponentRow>               compRowList = new ArrayList<ComponentRow>();
    /**
     * The same SeparatorRow objects that also sit in compRowList, in creation order. CompInfo
     * height methods search this list to tell whether a row covered by a multi-row cell is a space
     * or separator row. Null until the first such row is added.
     */
    private       List<ComponentRow>               spaceRows   =null; //空行和水平分隔线行（SeparatorRow）
    /**
     * Extra gap in pixels after a row, keyed "#" plus the row index, e.g. "#4". A key one past the
     * last row index adjusts the space below the final row in the minimum and preferred heights.
     * Null until setRowGapAdjustment is first called.
     */
    private       Map<String,Integer>              rowgapAdjustments=null;
    /**
     * Per-column settings. An entry either fixes the column's width (_bFixedWidth) or only carries
     * extra left and right margins. isColumnFixed returns the first entry for an index, and the
     * setters look up that entry before adding a new one, so a column normally has one entry.
     */
    private       List<FixedlColumnInfo>           fixedColnList=null;

    /**
     * Column widths, reused as scratch by calculateColumnWidths during layout and by the three
     * calculate*TotalWidth methods during size queries; each of these overwrites it. It is only
     * ever grown.
     */
    private       int[]                            coln_widths=null;
    /**
     * Horizontal spacing slots of the last layout: slot 0 is the left margin, slot k for
     * 0<k<column count is the gap before column k, and slot column count is the right margin.
     * Extra column margins and centering modify these slots.
     */
    private       int[]                            coln_gaps=null;
    /**
     * Percentage of the width left after the left margin and fixed columns, per column; -1 means
     * none and 0 leaves the column out. calculateColumnWidths writes 0 for fixed-width columns,
     * and that write stays until setColPercents runs again. Null until setColPercents is called.
     */
    private       int[]                            coln_percents;

    /**
     * layoutContainer compares the current size with it to skip a repeated pass; forceRelayout
     * zeroes it.
     */
    private final Dimension              lastUsedParentSize=new Dimension(0,0);  //最后一次布局时的宿容器尺寸
    /**
     * Scratch Dimension for the three size queries, which fill it inside synchronized(this) before
     * storing the values into dmSizesInfo.
     */
    private final Dimension              dmTempSize=new Dimension(0,0);
    /**
     * The Dimensions it hands out are the cached objects themselves, not copies.
     */
    private final LayoutSizesInfo        dmSizesInfo=new LayoutSizesInfo();  //PrefferredSize, minSize, MaxSize

    /**
     * Sum of the widths of all screens and the smallest screen height, measured by the first
     * constructor to run. They cap maximum widths and heights throughout the class and, being
     * static, are shared by every instance.
     */
    public static int SYS_SCREEN_WIDTH=0, SYS_SCREEN_HEIGHT=0;
    /**
     * Width of the first screen whose display mode could be read.
     */
    public static int SYS_SCREEN_WIDTH_FIRST=0;
    /**
     * Size per screen device from the first probe; entries for devices without a readable display
     * mode stay null.
     */
    private static Dimension[]  screenSizes=null;
    private static final int CONFIRMATION_BUTTON_GAP=CUtils.isMac ? 8 : 9;
    /**
     * One Insets object returned by the getInsets of PlaceHolderPane and ShowHidePane. Because it
     * is shared, changing its fields would change the insets of all those panes at once.
     */
    private static final Insets    ZERO_INSETS=new Insets(0,0,0,0);
    /**
     * Passed to GraphicsUtilities.getComponentTextWidth on every text-width measurement; one
     * builder serves all instances.
     */
    private static final StringBuilder debugInfo=new StringBuilder();
    /**
     * Counter appended to default layout names. Each constructor call increments it, so two panels
     * of the same class get names such as "JPanel#0" and "JPanel#1".
     */
    private static long       gInstanceID=0;
    /**
     * Keys that select which cached size a method works on; they are always compared with
     * equalsIgnoreCase or compareToIgnoreCase.
     */
    private static String     SIZETYPE_MAX="maxi";
    private static String     SIZETYPE_MIN="mini";
    private static String     SIZETYPE_PREFD="prefd";

    /**
     *  同步两个表格布局实例中的对应列，使其宽度一致。
     */
    public static int synchColumnWidths(final int  colIndex1,final TabularLayout tbLayout1, final TabularLayout tbLayout2,final int paddedWidth)
    {
    	// Makes column colIndex1 fixed-width in both layouts. Each layout first fits the column to
    	// its own content plus paddedWidth; the narrower one is then widened to the wider width,
    	// which is returned. Example: fitted widths 80 and 95 give both 95. A negative index, a
    	// null or identical layout, or an index beyond either layout's last column returns 0 and
    	// changes nothing.
    	if(colIndex1<0||tbLayout1 == null||tbLayout2==null||tbLayout2==tbLayout1) return 0;
    	if(colIndex1> tbLayout1.getMaxColumnIndex()||colIndex1>tbLayout2.getMaxColumnIndex()) return 0;
    	final int  width1=tbLayout1.setColumnWidthFitText(colIndex1,paddedWidth);
    	final int  width2=tbLayout2.setColumnWidthFitText(colIndex1,paddedWidth);
    	final int  width=Math.max(width1,width2);
    	if(width!=width1) tbLayout1.setColumnWidth(colIndex1,width);
    	if(width!=width2) tbLayout2.setColumnWidth(colIndex1,width);
    	return width;
    }

    /**
     * Same as the overload above, but aligns column colIndex1 of the first layout with column
     * colIndex2 of the second.
     */
    public static int synchColumnWidths(final int  colIndex1,final TabularLayout tbLayout1, final int colIndex2, final TabularLayout tbLayout2,final int paddedWidth)
    {
    	if(colIndex1<0||colIndex2<0||tbLayout1 == null||tbLayout2==null||tbLayout2==tbLayout1) return 0;
    	if(colIndex1> tbLayout1.getMaxColumnIndex()||colIndex2>tbLayout2.getMaxColumnIndex()) return 0;

    	final int  width1=tbLayout1.setColumnWidthFitText(colIndex1,paddedWidth);
    	final int  width2=tbLayout2.setColumnWidthFitText(colIndex2,paddedWidth);
    	final int  width=Math.max(width1,width2);
    	if(width!=width1) tbLayout1.setColumnWidth(colIndex1,width);
    	if(width!=width2) tbLayout2.setColumnWidth(colIndex2,width);
    	return width;
    }

    /**
     * Creates a MinHeightPanel whose TabularLayout has the given gaps and one initial column.
     */
    public static MinHeightPanel createMinHeightPanel(final int horiGap, final int veriGap)
    {
    	return new MinHeightPanel(horiGap,veriGap);
    }

	/**
	 * Spans from startCell to the last column.
	 */
	public PlaceHolderPane createPlaceHolderRow(final int index, final int horiGap, final int startCell)
	{
		return this.createPlaceHolderRow(index,horiGap,startCell,-1);
	}

	/**
	 * Adds a transparent PlaceHolderPane to row index at column startCell and returns it for the
	 * caller to fill. A negative index targets row 0, not a new row.
	 */
	public PlaceHolderPane createPlaceHolderRow(int index, final int horiGap, final int startCell, int span)
	{
		final PlaceHolderPane pane=new PlaceHolderPane(horiGap);

		pane.setOpaque(false);
		// With a last column index of 3, maxCol is 4, so startCell 1 gives a span of 3 when span
		// is not positive, and min(3, span) otherwise. In an empty table getMaxColumnIndex returns
		// -1, so maxCol 0 is raised to initialMaxColCount.
		int maxCol=1+this.getMaxColumnIndex();
		if(index<0) index=0;
		if(maxCol<initialMaxColCount) maxCol=initialMaxColCount;
		if(span<=0) span=maxCol-startCell;
		else span=Math.min(maxCol-startCell,span);

		this.addComponentAt(index,startCell,pane,span);
		return pane;
	}

	//--------构造函数
	/**
	 * @param container Container     宿容器。
	 * @param hGap      int           列间距。
	 * @param vGap      int           行间距。
	 */
	public TabularLayout(final Container container, final int hGap, final int vGap)
	{
		this(container,hGap,vGap,1,null);
	}
	public TabularLayout(final Container container, final int hGap, final int vGap, final int maxColumn)
	{
		this(container,hGap,vGap,maxColumn,null);
	}
	public TabularLayout(final Container container,final int vGap,final String layoutName)
	{
		this(container,0,vGap,1,layoutName);
	}
	/**
	 * Margins start at 0 and the gaps as single fixed values; the setters later widen them into
	 * ranges. Without a given name, the name becomes the container's simple class name plus the
	 * instance counter, or "tblayout#" plus the counter when there is no container. The screen
	 * probe runs only while SYS_SCREEN_WIDTH is still 0, and the layout installs itself on the
	 * container last.
	 */
	public TabularLayout(final Container container, final int hGap, final int vGap,final int maxColumn,final String layoutName)
	{
		this.container  =container;
		this.colGap     =new ScaledSize(hGap);
		this.rowGap     =new ScaledSize(vGap);
		this.leftMargin =new ScaledSize(0);
		this.rightMarginm  =new ScaledSize(0);
		this.topMargin  =new ScaledSize(0);
		this.bottomMargin=new ScaledSize(0);
		this.coln_percents   =null;
		this.initialMaxColCount=Math.max(1,maxColumn);
		if(layoutName==null || layoutName.isEmpty())
		{
			if(container!=null)
			{
				final String txt=container.getClass().getName();
				final int    pos=txt.lastIndexOf('.');
				// For example, a container of class javax.swing.JPanel with counter 2 gives
				// "JPanel#2". A class name without a package gives pos -1, so the name falls back
				// to "tblayout#2" below.
				if(pos>=0) this.layoutName= txt.substring(pos+1)+"#"+gInstanceID;
			}
			if(this.layoutName.isEmpty()) this.layoutName= "tblayout#"+gInstanceID;
		} else
		{
			this.layoutName=layoutName;
		}
		gInstanceID++;

		//获取系统各显示器的像素尺寸：总宽度与最小高度
		if(SYS_SCREEN_WIDTH==0)
		{
			try
			{
				// Adds up the widths of all screens and keeps the smallest height: screens of
				// 1920x1080 and 1280x1024 give 3200 and 1024. Any exception is swallowed and left
				// to the fallback below.
				final GraphicsEnvironment env   =GraphicsEnvironment.getLocalGraphicsEnvironment();
				final GraphicsDevice[]    devices=env.getScreenDevices();
				if(devices!=null && devices.length>0)
				{
					int width=0,height=0,sumWidth=0,sumHeight=0;

					if(screenSizes==null)
					{
						// Allocated once, with the device count seen by the first probe.
						screenSizes=new Dimension[devices.length];
					}

					for(int kz=0; kz<devices.length; kz++)
					{
						if(devices[kz]==null) continue;
						final DisplayMode dispModel=devices[kz].getDisplayMode();
						if(dispModel==null) continue;
						width=dispModel.getWidth();
						height=dispModel.getHeight();
						screenSizes[kz]=new Dimension(width,height);
						sumWidth+=width;
						if(SYS_SCREEN_WIDTH_FIRST==0) SYS_SCREEN_WIDTH_FIRST=width;
						// sumHeight holds the smallest height so far; 0 marks that none has been
						// seen yet.
						if(sumHeight==0 || sumHeight>height) sumHeight=height;
					}
					SYS_SCREEN_WIDTH=sumWidth;
					SYS_SCREEN_HEIGHT=sumHeight;
				}
			} catch(final Exception ex)
			{
			}
			// A failed or implausible probe (total under 200 wide or 100 high) falls back to the
			// maximum window bounds of the local graphics environment.
			if(SYS_SCREEN_WIDTH<200 || SYS_SCREEN_HEIGHT<100)
			{
				final Rectangle rc=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				SYS_SCREEN_WIDTH  =rc.width;
				SYS_SCREEN_HEIGHT =rc.height;
			}
		}
		// setLayout on the container replaces whatever layout it had before.
		if(this.container!=null) container.setLayout(this);
	}
	//-- constructor end

	public void setLayoutName(final String name)
	{
		this.layoutName=name;
	}
	public void setDebuggingMode()
	{
		this.IS_DEBUGGING=true;
	}
	/**
	 * Read by calculateColumnWidths on each later layout pass; setting it does not trigger a
	 * relayout.
	 */
	public void  setCenterOnContentWidth(final boolean bCenter)
	{
		this.centerOnContentWidth=bCenter;
	}

	/**
	*   设置某一行的最小高度。
	*/
	public void setMinRowHeight(final int rowIndex,final int minHeight)
	{
		// getComponentRow never returns null. It creates a missing row, and a negative index
		// creates a new row after the last one. A negative height is stored as 0.
		final ComponentRow compRow=this.getComponentRow(rowIndex);
		compRow.setRowMinHeight(minHeight);
	}

	/**
	 * reset sorts its three arguments, so their order does not matter and the middle value becomes
	 * the preferred one. For example, reset(5,8,2) gives minimum 2, preferred 5 and maximum 8.
	 */
	public void setColGap(final int preferredGap, final int minGap, final int maxGap)
	{
		this.colGap.reset(preferredGap,minGap,maxGap);
	}

	public void setRowGap(final int preferredGap, final int minGap, final int maxGap)
	{
		this.rowGap.reset(preferredGap, minGap, maxGap);
	}

	/**
	 * Equal preferred, minimum and maximum values keep the margin constant at every container
	 * size, because getScaledValue then returns the preferred value.
	 */
	public void setLeftMargin(final int marginWidth)
	{
		this.leftMargin.reset(marginWidth,marginWidth,marginWidth);
	}

	public void setLeftMargin(final int marginPreferredWidth, final int marginMinWidth, final int marginMaxWidth)
	{
		this.leftMargin.reset(marginPreferredWidth,marginMinWidth,marginMaxWidth);
	}

	public void setTopMargin(final int marginWidth)
	{
		this.topMargin.reset(marginWidth,marginWidth,marginWidth);
	}

	public void setTopMargin(final int marginPreferredWidth, final int marginMinWidth, final int marginMaxWidth)
	{
		this.topMargin.reset(marginPreferredWidth,marginMinWidth,marginMaxWidth);
	}

	public void setRightMargin(final int marginWidth)
	{
		this.rightMarginm.reset(marginWidth,marginWidth,marginWidth);
	}

	public void setRightMargin(final int marginPreferredWidth, final int marginMinWidth, final int marginMaxWidth)
	{
		this.rightMarginm.reset(marginPreferredWidth, marginMinWidth, marginMaxWidth);
	}

	public void setBottomMargin(final int marginWidth)
	{
		this.bottomMargin.reset(marginWidth,marginWidth,marginWidth);
	}

	public void setBottomMargin(final int marginPreferredWidth, final int marginMinWidth, final int marginMaxWidth)
	{
		this.bottomMargin.reset(marginPreferredWidth,marginMinWidth,marginMaxWidth);
	}

	/**
	 *  参数为行索引，大于最大行索引时视为末行之后。
	 */
	public void setRowGapAdjustment(int rowIndex,final int adjustment)
	{
		// Any adjustment already stored for the row is replaced. An index beyond the last row is
		// stored under the last row index plus one, which is the key getLastRowAdjustments reads
		// for the space below the final row.
		if(rowgapAdjustments==null)
		{
			rowgapAdjustments=new HashMap<String,Integer>();
		}
		if(rowIndex>this.getMaxRowIndex()) rowIndex=this.getMaxRowIndex()+1;

		final String  key="#"+rowIndex;
		if(rowgapAdjustments.containsKey(key))
		{
			final Integer val=rowgapAdjustments.get(key);
			if(val!=adjustment) rowgapAdjustments.put(key,adjustment);
		} else
		{
			rowgapAdjustments.put(key,adjustment);
		}
	}

	/**
	 * @param rowIndex int 行索引。
	 * @return int
	 */
	protected int getRowGap(final int rowIndex)
	{
		// Returns the gap placed after a row: the preferred row gap plus that row's adjustment. A
		// gap of 6 with an adjustment of -2 for row 3 leaves 4 pixels below row 3. The minimum and
		// maximum row gaps are not used here.
		if(rowgapAdjustments!=null)
		{
			final String  key="#"+rowIndex;
			if(rowgapAdjustments.containsKey(key))
			{
				final Integer val=rowgapAdjustments.get(key);
				return rowGap._preferredValue + val.intValue();
			}
		}
		return rowGap._preferredValue;
	}
	//example: int[] colnWidthPercent={10,20,50,20,0,0}; setColPercents(colnWidthPercent,4);
	public void setColPercents(final int[] widths, int cnt)
	{
		// A null or empty array, or a count that is not positive, resets every stored percentage
		// to -1. Otherwise the first cnt values (capped at the array length) are copied, and later
		// slots are set to -1; the array is reallocated only when it is too short. With the
		// example above, columns 0 to 3 get 10, 20, 50 and 20, and the trailing zeros are not
		// copied.
		if(widths==null||widths.length<=0||cnt<=0)
		{
			if(coln_percents!=null && coln_percents.length>0)
			{
				for(int k=0; k<coln_percents.length;k++) coln_percents[k]=-1;
			}
			return;
		}
		if(cnt>widths.length) cnt=widths.length;
		if(coln_percents==null || coln_percents.length<cnt) coln_percents=new int[cnt];

		int k=0;
		for(; k<cnt; k++) coln_percents[k]=widths[k];
		for(; k<coln_percents.length; k++) coln_percents[k]=-1;
	}

	/**
	 * Smallest column span among cells starting at startColIndex, over all rows. This method and
	 * ComponentRow.getMinColSpan both start at 1 and only go lower, and cell spans are never below
	 * 1, so the result is 1.
	 */
	protected static int getMinColSpanOfCol(final int startColIndex, final List<ComponentRow>  compRowList)
	{
		if(compRowList==null || compRowList.size()==0) return 1;
		int  minColSpan=1;

		for(final ComponentRow compRow:compRowList)
		{
			final int  colSpan=compRow.getMinColSpan(startColIndex);
			if(colSpan>0 && minColSpan>colSpan) minColSpan=colSpan;
		}

		return minColSpan;
	}

	/**
	 * Linear search for the row with that index in either compRowList or spaceRows. Returns null
	 * when it is absent, including for row numbers skipped in the numbering.
	 */
	protected static ComponentRow findComponentRow(final int rowIndex, final List<ComponentRow>  compRowList)
	{
		if(compRowList==null || compRowList.size()==0) return null;

		for(final ComponentRow compRow:compRowList)
		{
			if(rowIndex==compRow.rowIndex) return compRow;
		}
		return null;
	}

	/**
	 *  布局确定和取消按钮（Mac上取消按钮在前），并使两按钮大小一致、不小于最小宽度。
	 *  如果rowIndex为负，则其布局在新增的末行。
	 */
	public void layoutConfirmationButtons(final int rowIndex, int colStartIndex, int colSpan, final JButton okBtn, final JButton cancelBtn)
	{
		final Dimension dmButnGap=new Dimension(CONFIRMATION_BUTTON_GAP,0);
		// A negative rowIndex makes getComponentRow create a new last row.
		final ComponentRow compRow=this.getComponentRow(rowIndex);
		// A negative start uses the column after the row's last occupied one.
		if(colStartIndex<0) colStartIndex=1+compRow.getMaxColumnIndex();
		if(colSpan<=0) colSpan=1;

		int minWidth;

		// The first button goes to colStartIndex, and the second is appended after the row's last
		// occupied column, each spanning colSpan columns. Start 3 with span 2 puts them at columns
		// 3-4 and 5-6. On Mac, cancel comes first with a minimum width of 68; on other platforms,
		// OK comes first with 75.
		if(CUtils.isMac)
		{ minWidth=68;
			compRow.addComponentAt(colStartIndex,cancelBtn,colSpan,1);
			compRow.addComponent(okBtn,colSpan,1);
		} else
		{ minWidth=75;
			compRow.addComponentAt(colStartIndex,okBtn,colSpan,1);
			compRow.addComponent(cancelBtn,colSpan,1);
		}

		// Both buttons get the same Dimension as their preferred and minimum size: the wider
		// width, at least the platform minimum, and the taller height. Off Mac, a cancel button of
		// 60x24 and an OK button of 52x26 both become 75x26.
		final Dimension dmSize=cancelBtn.getPreferredSize();
		final Dimension dmSize2=okBtn.getPreferredSize();
		if(dmSize.width<dmSize2.width) dmSize.width=dmSize2.width;
		if(dmSize.width<minWidth) dmSize.width=minWidth;
		if(dmSize.height<dmSize2.height) dmSize.height=dmSize2.height;
		okBtn.setPreferredSize(dmSize);
		okBtn.setMinimumSize(dmSize);
		cancelBtn.setPreferredSize(dmSize);
		cancelBtn.setMinimumSize(dmSize);
	}

	/**
	 * Returns the cached minimum-size object itself; MinHeightPanel reports it as its preferred
	 * size.
	 */
	Dimension _internGetMinSize()
	{
		return dmSizesInfo.getSize(SIZETYPE_MIN);
	}

	/**
	 *  按分配的宽度计算各列宽度和列间距。
	 * @param alloc_width int 可分配的宽度
	 * @return int 各列宽度与间距之和
	 */
	private int calculateColumnWidths(final int alloc_width, final int rowCount, final int colnCount, final int lMargin, final int colGap, final int rMargin)
	{
		// Fills coln_widths and coln_gaps for one layout pass and returns their total. The order
		// is: reset widths to -1 and gaps to the column gap, add extra column margins, give fixed
		// columns their scaled width, give percentage columns their share of what remains, share
		// the rest equally, then optionally centre. A width of -1 marks a column not yet assigned,
		// and each later step checks for it.
		if(coln_widths==null || coln_widths.length<colnCount)
		{
			coln_widths=new int[colnCount+1];
		}
		if(coln_gaps==null || coln_gaps.length<colnCount+1)
		{
			coln_gaps=new int[colnCount+2];
		}
	    for(int kz=0; kz<colnCount; kz++)
	    {
	    	coln_widths[kz]=-1;
	    	coln_gaps[kz+1]=colGap;
	    }
	    // The loop above set slot colnCount to the column gap; it is overwritten here with the
	    // right margin, and slot 0 takes the left margin.
	    coln_gaps[0]=lMargin;
	    coln_gaps[colnCount]=rMargin;
	    int realFreeWidth=alloc_width;
	    int usedCol=0;
	    int kz;
	    FixedlColumnInfo colInfo;
	    final Dimension minLayoutSize=dmSizesInfo.getSize(SIZETYPE_MIN);
	    final Dimension maxLayoutSize=dmSizesInfo.getSize(SIZETYPE_MAX);

	    //首先处理固定列的额外左右间距
		if(fixedColnList!=null && fixedColnList.size()>0)
		{
			for(kz=0; kz<fixedColnList.size(); kz++)
			{
				colInfo=fixedColnList.get(kz);
				if(colInfo==null) continue;
				// For column 0 the left extra margin widens the left margin slot. For other
				// columns the extra margins go into the slots on either side; for the last column
				// the right-hand slot is the right margin.
				if(colInfo._fixedColIndex==0)
				{//首列特殊处理，左面为左margin
					coln_gaps[0]+=colInfo._leftExtraMargin;
					coln_gaps[1]+=colInfo._rightExtraMargin;
				} else
				{
				    if(colInfo._fixedColIndex==colnCount-1)
				    {
						coln_gaps[colInfo._fixedColIndex]+=colInfo._leftExtraMargin;
						coln_gaps[colInfo._fixedColIndex+1]+=colInfo._rightExtraMargin;
				    } else
				    {
						coln_gaps[colInfo._fixedColIndex]+=colInfo._leftExtraMargin;
						coln_gaps[colInfo._fixedColIndex+1]+=colInfo._rightExtraMargin;
				    }
				}
			}
		}
		// Only the left slot is taken off here. Each column's right-hand slot is subtracted as the
		// widths are assigned below.
		realFreeWidth-=coln_gaps[0]; //左面会有左margin
		int tempCurrWidth,width;
	    int totalFixedColWidth=0;

	    //先处理固定宽度列
		if(fixedColnList!=null && fixedColnList.size()>0)
		{
			for(kz=0; kz<fixedColnList.size(); kz++)
			{
				colInfo=fixedColnList.get(kz);
				if(colInfo==null || !colInfo._bFixedWidth) continue;

				// Scales the column's width range by where alloc_width falls between the cached
				// minimum and maximum layout widths. A column of 80 to 120 with layout widths 300
				// to 500 gets 80+100*40/200=100 at a width of 400.
				width=colInfo.getActualWidth(alloc_width,minLayoutSize.width,maxLayoutSize.width);
				tempCurrWidth=realFreeWidth-totalFixedColWidth;
				// A fixed column never takes more than the width left after the earlier fixed
				// columns and their right-hand slots.
				if(width>tempCurrWidth) width=tempCurrWidth;
				coln_widths[colInfo._fixedColIndex]=width;
				totalFixedColWidth+=(width+coln_gaps[colInfo._fixedColIndex+1]);
				usedCol++;
				if(coln_percents!=null && colInfo._fixedColIndex<coln_percents.length)
				{   //固定宽度列不再参与百分比分配
					// Keeps the fixed column out of percentage sharing; the 0 stays stored after
					// this pass.
					coln_percents[colInfo._fixedColIndex]=0;
				}
			}
		}
		realFreeWidth-=(totalFixedColWidth);

		//依据percent分配百分比
	    if(realFreeWidth>0 && coln_percents!=null && coln_percents.length>0)
	    {
	    	int perWidth,uesedWidth=0;
	    	// Each percentage applies to the width left after the fixed columns, not to a
	    	// shrinking remainder. With 600 left, 10, 20 and 50 percent give 60, 120 and 300, and
	    	// each share also uses up the slot to its right. Sharing stops once the used width
	    	// reaches the free width. Columns at 0 or above 100 percent get nothing here.
	    	for(kz=0; kz<coln_percents.length && uesedWidth<realFreeWidth; kz++)
	    	{
	    		if(coln_widths[kz]<0 && coln_percents[kz]>0 && coln_percents[kz]<=100)
	    		{
	    			perWidth=(realFreeWidth*coln_percents[kz])/100;
	    			coln_widths[kz]= perWidth;
	    			uesedWidth+=(perWidth+coln_gaps[kz+1]);
	    			usedCol++;
	    		}
	    	}
	    	realFreeWidth-=uesedWidth;
	    }

	    //剩余空间平均分配给其它列
	    final int remainCount=colnCount-usedCol;
	    boolean bReallocation=(realFreeWidth<=0&remainCount>0); //因空间不够而无法分配
	    int averageWidth=0,remainPerAverage=0;
	    if(bReallocation && IS_DEBUGGING)
	    {
    		final String columStr=remainCount==1?"column":"columns";
	    	System.out.println("["+layoutName+"]: no room for "+remainCount+" free "+columStr+", remain width="+realFreeWidth);
	    } else if(realFreeWidth>0 && usedCol<colnCount)
		{
			// Each remaining column gets the average minus its own right-hand slot, and the first
			// columns get one extra pixel each until the remainder is used. Example: 305 free for
			// three columns, gap 5 and right margin 10: average 101 with remainder 2 gives widths
			// 97, 97 and 91, which with slots 5, 5 and 10 add up to 305. Only columns whose
			// percentage is unset (-1, or beyond the array) qualify.
			averageWidth=remainCount==1?realFreeWidth:realFreeWidth/remainCount;
			remainPerAverage=remainCount==1?0:realFreeWidth%remainCount;//effective remainder
			for(kz=0; kz<colnCount; kz++)
			{
				if(coln_widths[kz]<0 && (coln_percents==null||coln_percents.length<=kz||coln_percents[kz]<0))
				{
					coln_widths[kz]=averageWidth-coln_gaps[kz+1];//每列应该减去右面的gap
					if(remainPerAverage>0)
					{
						coln_widths[kz]++; //尽量均匀地分配
						remainPerAverage--;
					}
				}
			}
		}

	    // Compares the first and last columns with their content widths. If their combined surplus
	    // is above 10, half of it goes to the left margin slot, and a quarter is trimmed from each
	    // edge column whose own surplus exceeds that quarter. Example: column 0 at 200 with
	    // content 150, and the last column at 120 with content 100, give a surplus of 70: the left
	    // slot grows by 35, column 0 becomes 183, and the last column (surplus 20, over 17)
	    // becomes 103.
	    if(centerOnContentWidth)
	    {
	    	int firstWidth=calculateColumnPreferredWidth(0,colGap);

	    	int extraWidth=0;
	    	if(firstWidth>0 && coln_widths[0]>firstWidth)
	    	{
	    		extraWidth=coln_widths[0]-firstWidth;
	    	}

	    	int lastWidth=0;
	    	if(colnCount>1)
	    	{
	    		lastWidth=calculateColumnPreferredWidth(colnCount-1,colGap);//取最后一列宽度
	    		if(lastWidth>0 && coln_widths[colnCount-1]>lastWidth)
	    		{
	    			extraWidth+=(coln_widths[colnCount-1]-lastWidth);
	    		}
	    	}

	    	if(extraWidth>10) //适当居中对齐
	    	{
	    		int average=extraWidth/2;
	    		int offset=extraWidth/4;
	    		int n_extraWidth=coln_widths[0]-firstWidth; //重新算一下

	    		coln_gaps[0]+=average;
	    		if(firstWidth>0 && n_extraWidth>offset)
	    		{
	    			coln_widths[0]-=offset;
	    		}
	    		n_extraWidth=coln_widths[colnCount-1]-lastWidth; //重新算一下

	    		if(lastWidth>0 && n_extraWidth>offset)
	    		{
	    			coln_widths[colnCount-1]-=offset;
	    		}
	    	}
	    }

	    // The total starts at the left slot and adds each column with its right-hand slot. A
	    // column whose width is not positive adds neither.
	    int sumWidth=coln_gaps[0];
		for(int colIndex=0; colIndex<colnCount; colIndex++)
		{
			if(coln_widths[colIndex]>0)
			{
				sumWidth+=coln_widths[colIndex]+coln_gaps[colIndex+1];
			} else if(IS_DEBUGGING)
			{
				System.out.println("["+layoutName+"] at column "+colIndex+", invalid column with: "+coln_widths[colIndex]);
			}
		}
		return sumWidth;
	}

	/**
	 *  按当前宿容器尺寸，强制进行重新布局。
	 */
	public void forceRelayout(final Container container)
	{
		// Zeroing the remembered size defeats the 3-pixel check in layoutContainer, so the pass
		// always runs.
		lastUsedParentSize.width=0;
		lastUsedParentSize.height=0;
		this.layoutContainer(container);
	}

	/**
	 *  按宿容器当前尺寸布局各行各列的组件。
	 */
	@Override
	public void layoutContainer(final Container container)
	{
		// A different container is ignored silently here, whereas the size queries throw AWTError
		// through checkContainer.
		if(this.container!=null && container!=null && container!=this.container) return;

		// Both counts are 0 for an empty table, because the max-index methods return -1.
		final int             rowCount=1+this.getMaxRowIndex(),colnCount=1+this.getMaxColumnIndex();
		final Dimension       parent_size=container.getSize();
		if(rowCount==0 || rowCount==0 ||parent_size==null)
		{
			if(IS_DEBUGGING) System.out.println("["+layoutName+"]: rowCount=["+rowCount+"], colCount="+rowCount+", or docSize=null");
			return;
		}
		dmSizesInfo.settleOnDocSize(parent_size);
		// Skips the pass when both dimensions are positive and within 3 pixels of the last pass,
		// e.g. 402x301 after 400x300. The remembered size is updated only when the pass goes on.
		if(lastUsedParentSize!=null && parent_size.width>0 && Math.abs(lastUsedParentSize.width-parent_size.width)<=3&&parent_size.height>0&&Math.abs(lastUsedParentSize.height-parent_size.height)<=3)
		{//避免重复布局：与最后一次布局时的尺寸相差均不超过3个像素时忽略
			return;
		}
		lastUsedParentSize.width=parent_size.width;
		lastUsedParentSize.height=parent_size.height;

		final Dimension       maxLayoutSize;
		// An empty or invalidated cached size is computed into a new Dimension that serves this
		// pass only and is not stored in the cache. When the cached object is used instead, the
		// raise to the minimum below writes into the cache.
		if(dmSizesInfo.isSizeEmpty(parent_size,SIZETYPE_MAX))
		{
			maxLayoutSize=new Dimension(0,0);
			this.calculateTotalSize(this.container,SIZETYPE_MAX,maxLayoutSize);
		} else
		{
			maxLayoutSize=dmSizesInfo.getSize(SIZETYPE_MAX);
		}
		final Dimension       minLayoutSize;
		if(dmSizesInfo.isSizeEmpty(parent_size,SIZETYPE_MIN))
		{
			minLayoutSize=new Dimension(0,0);
			this.calculateTotalSize(this.container,SIZETYPE_MIN,minLayoutSize);
		} else
		{
			minLayoutSize=dmSizesInfo.getSize(SIZETYPE_MIN);
		}

		//如果面板maxumumLayout小于最小尺寸，则取之
		maxLayoutSize.width=Math.max(maxLayoutSize.width,minLayoutSize.width);
		maxLayoutSize.height=Math.max(maxLayoutSize.height,minLayoutSize.height);

		/*考虑相对container有非零Insets部分*/
		final Insets  in=container.getInsets();
		int insetWidth=0 , insetHeight=0, insetLeft=0, insetTop=0;
		if(in!=null)
		{
			insetWidth =in.left+in.right;
			insetHeight=in.top +in.bottom;
			insetLeft=in.left;
			insetTop=in.top;
		}
		// Insets are taken off only after the margins and gaps are scaled against the cached
		// sizes. Components are then placed offset by the left and top insets.
		parent_size.width-=insetWidth;
		parent_size.height-=insetHeight;

		//按比例计算边距和间距
		final int      lMargin=leftMargin.getScaledValue(parent_size.width,minLayoutSize.width,maxLayoutSize.width);
		final int      rMargin=rightMarginm.getScaledValue(parent_size.width,minLayoutSize.width,maxLayoutSize.width);
		final int      hGap   =colGap.getScaledValue(parent_size.width,minLayoutSize.width,maxLayoutSize.width);

		// Vertical values scale the same way against the layout heights. The bottom margin is not
		// needed, because rows are placed downward from the top.
		final int      tMargin     =this.topMargin.getScaledValue(parent_size.height,minLayoutSize.height,maxLayoutSize.height);
		final int      vGap        =rowGap.getScaledValue(parent_size.height,minLayoutSize.height,maxLayoutSize.height);
		// The pass reads the filled coln_widths and coln_gaps rather than the returned total.
		this.calculateColumnWidths(parent_size.width,rowCount,colnCount,lMargin,hGap,rMargin);

		//按新的列和列宽、行高布局显示组件
		final String   layoutTag="["+layoutName+"]:";
		StringBuilder  errorMsg=null;
		// Rows are placed downward from the top inset plus the top margin.
		int             yStart=insetTop+tMargin,xStart,minHeight;
		for(int rowIndex=0; rowIndex<rowCount; rowIndex++)
		{
			final ComponentRow compRow=findComponentRow(rowIndex,compRowList);
			// A row number with no ComponentRow takes no vertical space.
			if(compRow==null) continue;
			final int  localRowGap=getRowGap(rowIndex);
			// A separator or space row spans the inner width between the margins and moves y down
			// by its scaled height plus the row gap. A negative height from addSpaceRow makes the
			// following rows start higher.
			if(compRow instanceof SeparatorRow)
			{
				final SeparatorRow  spaceRow=(SeparatorRow)compRow;
				final int  rowHeight=spaceRow.getRowHeight(parent_size.height,minLayoutSize.height,maxLayoutSize.height);
				if(spaceRow._separatorComp!=null)
				{
					spaceRow._separatorComp.setBounds(insetLeft+lMargin,yStart,parent_size.width-(lMargin+rMargin),rowHeight);
				}
				if(rowHeight<0 && IS_DEBUGGING) System.out.println(layoutTag+" negative rowHeight= "+rowHeight);
				yStart+=(rowHeight+localRowGap);
			} else if(compRow.getComponentCount()>0)
			{
				// A fixed height wins. Otherwise the advance counts only cells spanning no more
				// rows than the row's smallest span, so a tall cell that spans several rows does
				// not set this row's height alone. A result that is not positive falls back to the
				// single-line floor.
				final int rowFixedHeight=compRow.getFixedRowHeight(); //可以为0，表示自适应
				int  advanceHeight=rowFixedHeight;
				if(advanceHeight<=0)
				{
					advanceHeight=compRow.getRowAdvanceHeight(parent_size.height,minLayoutSize.height,maxLayoutSize.height,spaceRows,localRowGap);
				}
				if(advanceHeight<=0) advanceHeight=this.singleLineRowMinHeight;
				// colIndex walks the row's cell list in insertion order; the real column is
				// compInfo._startColIndex.
				for(int colIndex=0; colIndex<compRow.getComponentCount(); colIndex++)
				{
					final CompInfo compInfo=compRow.getCompInfoByListIndex(colIndex);
					// Placeholders left by multi-row cells have no component and are skipped here;
					// they only reserve width in the size calculations.
					if(compInfo==null||compInfo._comp==null) continue; //空单元格
					xStart=insetLeft;
					for(int n_col=0; n_col<compInfo._startColIndex; n_col++)
					{
						// x is the left inset plus every earlier column's left gap and width, plus the
						// start column's own left gap (added at setBounds). Example: margin 10,
						// gap 5, widths 100 and 80 put column 2 at (10+100)+(5+80)+5=200.
						xStart+=(coln_gaps[n_col]+coln_widths[n_col]);
					}
					// A spanned cell's width adds the slot and width of each further column:
					// widths 100 and 80 with a gap of 5 give 185 for a two-column cell.
					final int endColn     =compInfo._startColIndex+compInfo._colSpan;
					int       compWidth   =coln_widths[compInfo._startColIndex];

					for(int n_col=compInfo._startColIndex+1; n_col<endColn; n_col++)
					{
						compWidth       +=(coln_gaps[n_col]+coln_widths[n_col]); //multi-columnspan added
					}
					int compHeight  =rowFixedHeight;

					// Without a fixed row height, a cell takes its own height. For a multi-row
					// cell this includes the spanned rows and the interpolated row gap between
					// them. A result of 0 falls back to the row advance.
					if(compHeight<=0) compHeight=compInfo.getCompHeight(parent_size.height,minLayoutSize.height,maxLayoutSize.height,spaceRows,vGap);
					if(compHeight==0) compHeight=advanceHeight;

					// Cells are centred vertically by default, because ALIGN_CENTER is 0, the
					// initial value of _compVertAlign. A 20-pixel cell in a 30-pixel row is offset
					// by 5 when centred and by 10 when aligned to the bottom.
					int yOffset=0;
					if(advanceHeight!=compHeight)
					{
						if(compInfo._compVertAlign==CompInfo.ALIGN_CENTER) yOffset=(advanceHeight-compHeight)/2;
						else if(compInfo._compVertAlign==CompInfo.ALIGN_BOTTOM) yOffset=(advanceHeight-compHeight);
					}
					minHeight=0;
					final Dimension dmMin=compInfo._comp.getMinimumSize();
					// A component is never made shorter than its minimum height, even if it then
					// overflows the row; the offset computed above is not recalculated.
					if(dmMin!=null && compHeight<dmMin.height)
					{
						minHeight=dmMin.height;
						compHeight=minHeight;
					}
					// A component keeps its previous bounds when the computed width or height is
					// not positive.
					if(compWidth>0 && compHeight>0)
					{
						compInfo._comp.setBounds(xStart+coln_gaps[compInfo._startColIndex],yStart+yOffset,compWidth,compHeight);
					} else if(IS_DEBUGGING)
					{
						if(errorMsg==null) errorMsg=new StringBuilder();
						errorMsg.append(layoutTag).append(" at (").append(rowIndex).append(",").append(colIndex).append("), ");
						errorMsg.append("width=").append(compWidth).append(", height=").append(compHeight).append("\n");
						System.out.println(errorMsg.toString());
					}
				}
				// Rows advance by the row height plus the row's own gap from getRowGap.
				yStart+=(advanceHeight+localRowGap);
			}
		}
	}

	/**
	 *  此方法系列备用：保证所有合并列能够得到允许的最小宽度。
	 * @param alloc_width int
	 * @param rowCount int
	 * @param hGap int
	 */
	void finalCheckColumnMinWidths(final int alloc_width, final int rowCount, final int hGap)
	{
		// Widens unfixed columns so that every cell's spanned width reaches the cell's minimum
		// width. A minimum above alloc_width is ignored, and cells starting in a column with an
		// entry in fixedColnList are skipped. The shortfall is split over the unfixed columns of
		// the span, and the first positions in the span get the remainder.
		final Font                            containerFont=container.getFont();

		for(int rowIndex=0; rowIndex<rowCount; rowIndex++)
		{
			final ComponentRow compRow=findComponentRow(rowIndex,compRowList);
			if(compRow==null || compRow instanceof SeparatorRow || compRow.getComponentCount()<=0)
			{
				continue;
			}
			for(int colIndex=0; colIndex<compRow.getComponentCount(); colIndex++)
			{
				final CompInfo compInfo=compRow.getCompInfoByListIndex(colIndex);
				if(compInfo==null||compInfo._comp==null||compInfo._colSpan<1) continue;

				if(isColumnFixed(compInfo._startColIndex)!=null) continue;
				int compWidth=coln_widths[compInfo._startColIndex];
				int span=1,minWidth=0,tempWidth;

				for(span=1; span<compInfo._colSpan; span++)
				{
					compWidth+=(coln_gaps[compInfo._startColIndex+span]+coln_widths[compInfo._startColIndex+span]);//multi-columnspan added
				}
				Font theFont=compInfo._comp.getFont();
				if(theFont==null) theFont=containerFont;

				minWidth=compInfo.getMinWidth(container,theFont,fixedColnList,hGap);
				if(minWidth>alloc_width) minWidth=0;//too big

				if(compWidth<minWidth)
				{
					// Example: a shortfall of 7 over three unfixed columns adds 3, 2 and 2.
					int diff=minWidth-compWidth,n_col;
					int diffAvg,remain,freeCount=0;//需要再分配而非固定的列数

					for(n_col=compInfo._startColIndex,tempWidth=compInfo._startColIndex+compInfo._colSpan; n_col<tempWidth; n_col++)
					{
						if(isColumnFixed(n_col)==null) freeCount++;
					}
					if(freeCount<=0) continue;
					diffAvg=diff/freeCount;
					remain=diff%freeCount;
					for(n_col=compInfo._startColIndex,tempWidth=compInfo._startColIndex+compInfo._colSpan; n_col<tempWidth; n_col++)
					{
						if(isColumnFixed(n_col)==null)//非固定才能添加
						{
							if(n_col-compInfo._startColIndex<remain)
							{
								coln_widths[n_col]+=(diffAvg+1);
							} else
							{
								coln_widths[n_col]+=diffAvg;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public Dimension minimumLayoutSize(final Container container)
	{
		// Returns the cached minimum when it is still valid for the container's size. Otherwise it
		// computes the minimum, adds the container insets when there are any (capping the result
		// at the screen size), and stores it. Storing a minimum also raises the cached preferred
		// size to at least that value.
		synchronized(this)
		{
			this.checkContainer(container);
			final Dimension  parent_size=container.getSize();
			if(!dmSizesInfo.isSizeEmpty(parent_size,SIZETYPE_MIN))
			{//已经有合理值
				return dmSizesInfo.getSize(SIZETYPE_MIN);
			}
			this.calculateTotalSize(container,SIZETYPE_MIN,dmTempSize);

			final Insets in=container.getInsets();
			if(in!=null)
			{
				dmTempSize.width=Math.min(dmTempSize.width+in.left+in.right,SYS_SCREEN_WIDTH);
				dmTempSize.height=Math.min(dmTempSize.height+in.top+in.bottom,SYS_SCREEN_HEIGHT );
			}
			dmSizesInfo.setSize(dmTempSize.width,dmTempSize.height,SIZETYPE_MIN);
		}
		// The returned object is the cache itself, so a caller that modifies it changes later
		// answers.
		return dmSizesInfo.getSize(SIZETYPE_MIN);
	}

	@Override
	public Dimension preferredLayoutSize(final Container container)
	{
		synchronized(this)
		{
			final Dimension  parent_size=container.getSize();
			this.checkContainer(container);
			if(!dmSizesInfo.isSizeEmpty(parent_size,SIZETYPE_PREFD))
			{//已经有合理值
				return dmSizesInfo.getSize(SIZETYPE_PREFD);
			}
			this.calculateTotalSize(container,SIZETYPE_PREFD,dmTempSize);
			Dimension dmMin=null;

			// Makes sure a minimum exists and stores it, then stores the preferred size raised to
			// at least that minimum. Unlike minimumLayoutSize, this path adds no container insets.
			if(dmSizesInfo.isSizeEmpty(parent_size,SIZETYPE_MIN))
			{
				dmMin=new Dimension();
				this.calculateTotalSize(container,SIZETYPE_MIN,dmMin);
				dmSizesInfo.setSize(dmMin.width,dmMin.height,SIZETYPE_MIN);
			} else
			{
				dmMin=dmSizesInfo.getSize(SIZETYPE_MIN);
			}
			dmTempSize.width=Math.max(dmTempSize.width,dmMin.width);
			dmTempSize.height=Math.max(dmTempSize.height,dmMin.height);
			dmSizesInfo.setSize(dmTempSize.width,dmTempSize.height,SIZETYPE_PREFD);
		}
		return dmSizesInfo.getSize(SIZETYPE_PREFD);
	}

	@Override
	public Dimension maximumLayoutSize(final Container container)
	{
		// A null container returns the cached maximum without computing or checking anything.
		if(container==null) return dmSizesInfo.getSize(SIZETYPE_MAX);

		synchronized(this)
		{
			final Dimension  parent_size=container.getSize();
			this.checkContainer(container);
			if(!dmSizesInfo.isSizeEmpty(parent_size,SIZETYPE_MAX))
			{//已经有合理值
				return dmSizesInfo.getSize(SIZETYPE_MAX);
			}
			// setSize raises the stored maximum to at least the cached preferred size.
			this.calculateTotalSize(container,SIZETYPE_MAX,dmTempSize);
			dmSizesInfo.setSize(dmTempSize.width,dmTempSize.height,SIZETYPE_MAX);
		}
		return dmSizesInfo.getSize(SIZETYPE_MAX);
	}

	/**
	 *  比较container当前首选尺寸与布局计算的首选尺寸，不同时重设container的首选尺寸。
	 */
	public void setContainerWrapLayoutSize()
	{
		// Sets the container's preferred size to the layout's computed preferred size when the two
		// differ. A copy is set, so the container never shares the cache object.
		if(this.container!=null)
		{
			final Dimension dmsize=this.container.getPreferredSize();
			final Dimension dmCalSize=this.preferredLayoutSize(this.container);
			if(dmsize.width!=dmCalSize.width||dmsize.height!=dmCalSize.height)
			{
				this.container.setPreferredSize(new Dimension(dmCalSize));
			}
		}
	}
	//--------------------------------------------------------------

	protected void checkContainer(final Container container)
	{
		// Throws when asked about a container other than the one bound at construction; a null on
		// either side passes.
		if(this.container!=null && container!=null && this.container!=container)
		{
			throw new AWTError("TabularLayout can not be shared.");
		}
	}

	/**
	 * Reads the adjustment stored one past the last row index, which setRowGapAdjustment uses for
	 * the space below the final row.
	 */
	private int getLastRowAdjustments()
	{
		if(rowgapAdjustments!=null)
		{
			int rowCount=1+this.getMaxRowIndex();
			final String  key="#"+rowCount;
			if(rowgapAdjustments.containsKey(key))
			{
				final Integer  val=rowgapAdjustments.get(key);
				return val!=null ? val.intValue() : 0;
			}
		}
		return 0;
	}
	/**
	 * Returns a row's adjustment alone, without the base gap; 0 when none is stored.
	 */
	private int getRowAdjustment(int rowIndex)
	{
		if(rowgapAdjustments!=null)
		{
			final String  key="#"+rowIndex;
			if(rowgapAdjustments.containsKey(key))
			{
				final Integer  val=rowgapAdjustments.get(key);
				return val!=null ? val.intValue() : 0;
			}
		}
		return 0;
	}

	/**
	 * @param container 宿容器
	 * @param context   尺寸类型：SIZETYPE_MIN、SIZETYPE_MAX或SIZETYPE_PREFD
	 * @param sizeOut   输出的尺寸
	 * @see #minimumLayoutSize(Container)
	 * @see #preferredLayoutSize(Container)
	 */
	protected synchronized void calculateTotalSize(final Container container, final String context, final Dimension sizeOut)
	{
		// Fills sizeOut with the width and height for one size type. The width is the column total
		// from the matching calculate*TotalWidth, which includes one gap between neighbouring
		// columns, plus the left and right margins minus one gap. The height starts at 1, adds
		// each existing row's height plus its gap from getRowGap, then adds the top and bottom
		// margins minus the last gap. Example preferred height: rows of 20 and 24, row gap 6,
		// margins 4 and 4, no adjustment give 1+26+30+8-6=59.
		int minTotalWidth=0,minTotalHeight=1,lastRowAdjustment;
		final int rowCount=1+this.getMaxRowIndex(), colCount=1+this.getMaxColumnIndex();
		int hGap=colGap.getPreferredValue(),vGap=rowGap.getPreferredValue();
		lastRowAdjustment=getLastRowAdjustments();

		boolean calculateWidth=true, calculateHeight=true;
		final Dimension dim=container.getSize();

		if(coln_widths==null || coln_widths.length<colCount)
		{
			coln_widths=new int[colCount+1];
		}
		Dimension minLayoutSize;

		if(context!=null && context.compareToIgnoreCase(SIZETYPE_MIN)==0)
		{
			minLayoutSize=dmSizesInfo.getSize(SIZETYPE_MIN);
			final int lMargin=leftMargin.getMinValue();
			final int rMargin=rightMarginm.getMinValue();
			hGap=colGap.getMinValue();
			final int tMargin=topMargin.getMinValue();
			final int botMargin=bottomMargin.getMinValue();
			vGap=rowGap.getMinValue();//默认最小行间距

			if(!calculateWidth && minLayoutSize!=null && minLayoutSize.width!=0)
			{
				minTotalWidth=minLayoutSize.width;
			} else
			{
				// Example: column minimums 100 and 80 with a gap of 5 total 185; with margins of
				// 10 and 10 the width becomes 185+20-5=200.
				minTotalWidth=this.calculateMinTotalWidth(coln_widths,hGap);
				minTotalWidth+=lMargin+rMargin-hGap;
			}

			if(!calculateHeight && minLayoutSize!=null && minLayoutSize.height!=0)
			{
				minTotalHeight=minLayoutSize.height;
			} else
			{
				for(int rowIndex=0; rowIndex<rowCount; rowIndex++)
				{
					final ComponentRow compRow=findComponentRow(rowIndex,compRowList);
					if(compRow==null) continue;
					// getRowGap uses the preferred row gap plus the row's adjustment, so once any
					// row exists it replaces the minimum gap chosen above, both for the rows and
					// for the final subtraction.
					vGap=this.getRowGap(rowIndex);
					final int minHeight=compRow.getRowMinHeight(spaceRows,vGap);
					minTotalHeight+=minHeight+vGap;
				}
				// The adjustment stored below the last row enters the minimum and preferred
				// heights; the maximum height below leaves it out.
				minTotalHeight+=tMargin+botMargin-vGap+lastRowAdjustment;
			}
			sizeOut.width=minTotalWidth;
			sizeOut.height=minTotalHeight;
		} else if(context!=null && context.compareToIgnoreCase(SIZETYPE_MAX)==0)
		{
			final Dimension maxLayoutSize=dmSizesInfo.getSize(SIZETYPE_MAX);
			final int lMargin=leftMargin.getMaxValue();
			final int rMargin=rightMarginm.getMaxValue();
			hGap=colGap.getMaxValue();
			final int tMargin=topMargin.getMaxValue();
			final int botMargin=bottomMargin.getMaxValue();
			vGap=rowGap.getMaxValue();

			if(calculateWidth)
			{
				minTotalWidth=this.calculateMaxTotalWidth(coln_widths,hGap);
				minTotalWidth+=lMargin+rMargin-hGap;
				// The maximum width is capped at the combined screen width, and further at the
				// container's width minus 20 when that width is over 20. The maximum height is
				// capped at the screen height.
				if(minTotalWidth>SYS_SCREEN_WIDTH)
				{
					minTotalWidth=SYS_SCREEN_WIDTH;
				}
			} else
			{//使用现成的
				minTotalWidth=maxLayoutSize.width;
			}

			if(!calculateHeight && maxLayoutSize!=null && maxLayoutSize.height!=0)
			{
				minTotalHeight=maxLayoutSize.height;
			} else
			{
				for(int rowIndex=0; rowIndex<rowCount; rowIndex++)
				{
					final ComponentRow compRow=findComponentRow(rowIndex,compRowList);
					if(compRow==null) continue;
					vGap=this.getRowGap(rowIndex);
					final int minHeight=compRow.getRowMaxHeight()+vGap;
					minTotalHeight+=minHeight;
				}
				minTotalHeight+=tMargin+botMargin-vGap;

				//宽度不超过宿容器当前宽度减20
				if(dim!=null && dim.width>20)
				{
					minTotalWidth=Math.min(dim.width-20,minTotalWidth);
				}
				if(minTotalHeight>SYS_SCREEN_HEIGHT)
				{
					minTotalHeight=SYS_SCREEN_HEIGHT;
				}
			}
			sizeOut.width=minTotalWidth;
			sizeOut.height=minTotalHeight;
		} else if(context!=null && context.compareToIgnoreCase(SIZETYPE_PREFD)==0)
		{
			final Dimension prefLayoutSize=dmSizesInfo.getSize(SIZETYPE_PREFD);
			final int lMargin=leftMargin.getPreferredValue();
			final int rMargin=rightMarginm.getPreferredValue();
			hGap=colGap.getPreferredValue();
			final int tMargin=topMargin.getPreferredValue();
			final int botMargin=bottomMargin.getPreferredValue();
			vGap=rowGap.getPreferredValue();

			if(calculateWidth)
			{
				minTotalWidth=this.calculatePreferredTotalWidth(coln_widths,hGap);
				minTotalWidth+=lMargin+rMargin-hGap;
			} else
			{//使用现成的
				minTotalWidth=prefLayoutSize.width;
			}

			if(!calculateHeight&&prefLayoutSize!=null&&prefLayoutSize.height!=0)
			{
				minTotalHeight=prefLayoutSize.height;
			} else
			{
				for(int rowIndex=0; rowIndex<rowCount; rowIndex++)
				{
					final ComponentRow compRow=findComponentRow(rowIndex,compRowList);
					if(compRow==null) continue;
					vGap=this.getRowGap(rowIndex);
					final int rowHeight=compRow.getRowPreferredHeight(spaceRows,vGap);
					minTotalHeight+=rowHeight+vGap;
				}
				minTotalHeight+=tMargin+botMargin-vGap+lastRowAdjustment;
			}
			sizeOut.width=minTotalWidth;
			sizeOut.height=minTotalHeight;
		}
	}

	/**
	 *  在rowIndex指定的行末尾添加组件；rowIndex为负时添加到新的末行。
	 */
	public int addComponent(final int rowIndex, final Component comp)
	{
		// The single-line estimate runs before the row is looked up, so a row created by this call
		// already gets the updated floor. The component goes after the row's last occupied column,
		// and that column index is returned.
		this.checkRowMinHeight(comp);
		final ComponentRow compRow=this.getComponentRow(rowIndex);
		return compRow.addComponent(comp,1,1);
	}

	/**
	* 为指定的组件添加样本文本，计算最小宽度时该组件至少能容纳该文本的宽度，
	* 例如在不同语言之间切换时，组件仍能完整显示较长的文本。
	*/
	public void setCompSampleText(final int compRowIndex,final Component comp, final String content)
	{
		// Empty text is ignored. The row is created if it is missing. The component is matched by
		// identity within that row, and nothing happens if it is not there.
		if(content==null||content.isEmpty()) return;
		final ComponentRow compRow=this.getComponentRow(compRowIndex);

		if(compRow!=null)
		{
			compRow.setCompSampleText(comp,content);
		}
	}

	/**
	* 获取指定行索引中某组件的起始列索引。
	*/
	public int getColumnStartIndex(final int rowIndex, final Component comp)
	{
		// Looks up without creating rows and returns -1 when the row or the component is absent.
		// The component is matched with equals.
		if(rowIndex<0||comp==null) return -1;
		final ComponentRow compRow=findComponentRow(rowIndex,compRowList);
		if(compRow!=null)
		{
			return compRow.getColumnStartIndex(comp);
		}
		return -1;
	}

	/**
	* 使指定行的行高固定为fixedHeight，而缺省情况下由组件按需决定各自的高度.
	*/
	public void fixRowHeight(final int rowIndex, final int fixedHeight)
	{
		// Heights that are not positive and negative indexes are ignored; a missing row is
		// created. The fixed height overrides every computed height of the row, and
		// layoutContainer gives each of its components exactly that height unless a component's
		// minimum is taller.
		if(fixedHeight<=0||rowIndex<0) return;
		final ComponentRow compRow=this.getComponentRow(rowIndex);
		if(compRow!=null)
		{
			compRow.setFixedRowHeight(fixedHeight);
		}
	}
	//--------------------------------------------------------------

	/**
	 *  为rowIndex指定的行增加一列，为该列指定组件，该列和后继colSpan列的宽度由组件实际内容占有的像素数决定。
	 */
	public int addComponent(final int rowIndex, final Component comp, final int colSpan)
	{
		this.checkRowMinHeight(comp);
		final ComponentRow compRow= this.getComponentRow(rowIndex);
		return compRow.addComponent(comp,colSpan,1);
	}

	//--------------------------------------------------------------
	/**
	 *  为rowIndex指定的行增加一列，为该列指定组件，该组件跨colSpan列和rowSpan行。
	 */
	public int addComponent(final int rowIndex, final Component comp, final int colSpan, final int rowSpan)
	{
		this.checkRowMinHeight(comp);
		final ComponentRow compRow=this.getComponentRow(rowIndex);
		return compRow.addComponent(comp,colSpan,rowSpan);
	}
	//--------------------------------------------------------------
	/**
	 * 为rowIndex指定的行的columnIndex列增加2个叠放在同一位置、同样大小的组件。
	 */
	public int addToggleCompsAt(final int rowIndex, final int columnIndex, final Component comp1, final Component comp2, final int colSpan)
	{
		// Both components sit in one ShowHidePane that occupies a single cell. Only the pane goes
		// through checkRowMinHeight and into the row, and the row adds the pane to the container.
		final ShowHidePane showHidePane = new ShowHidePane(comp1,comp2);
		if(container!=null) showHidePane.setBackground(container.getBackground());

		return this.addComponentAt(rowIndex, columnIndex, showHidePane, colSpan);
	}

	/**
	 *  为rowIndex指定的行的columnIndex列增加一个组件。
	 */
	public int addComponentAt(final int rowIndex, final int columnIndex, final Component comp)
	{
		// A cell already starting at columnIndex in that row is replaced. The single-line estimate
		// runs first, so a newly created row gets it.
		this.checkRowMinHeight(comp);
		final ComponentRow compRow= this.getComponentRow(rowIndex);
		return compRow.addComponentAt(columnIndex,comp,1,1);
	}

	//--------------------------------------------------------------
	/**
	 *  为rowIndex指定的行的columnIndex列增加一个组件，该组件跨colSpan列。
	 */
	public int addComponentAt(final int rowIndex, final int columnIndex, final Component comp, final int colSpan)
	{
		this.checkRowMinHeight(comp);
		final ComponentRow compRow= this.getComponentRow(rowIndex);
		return compRow.addComponentAt(columnIndex,comp,colSpan,1);
	}
	//--------------------------------------------------------------

	public int addComponentAt(final int rowIndex, final int columnIndex, final Component comp, final int colSpan, final int rowSpan)
	{
		this.checkRowMinHeight(comp);
		final ComponentRow compRow=this.getComponentRow(rowIndex);
		return compRow.addComponentAt(columnIndex,comp,colSpan,rowSpan);
	}

	/**
	 *  为rowIndex指定的行的columnIndex列增加一空单元格，以不可见的textMask文本决定其尺寸。
	 *  为避免结果不对，textMask文本长度不选得太短或为空。
	 */
	public int addEmptyCellAt(final int rowIndex, final int columnIndex, final String textMask)
	{
		// An invisible label reserves the width of textMask in the column; the label is still
		// added to the container.
		final JLabel  label=new JLabel(textMask);
		label.setVisible(false);
		return this.addComponentAt(rowIndex,columnIndex,label,1,1);
	}

	/**
	 *  为rowIndex指定的行的columnIndex列增加一空单元格
	 *  内部使用sample文本：A
	 */
	public int addEmptyCellAt(final int rowIndex, final int columnIndex)
	{
		final JLabel  label=new JLabel("A");
		label.setVisible(false);
		return this.addComponentAt(rowIndex,columnIndex,label,1,1);
	}

	public int addEmptyCellAt(final int rowIndex, final int columnIndex, final int colSpan, final String textMask)
	{
		final JLabel  label=new JLabel(textMask);
		label.setVisible(false);
		return this.addComponentAt(rowIndex,columnIndex,label,colSpan,1);
	}

	public int getRowMinHeight()
	{
		return this.singleLineRowMinHeight;
	}

	/**
	 * Turns off automatic estimation and applies the value to every existing non-separator row.
	 * Cells already created keep the height floor they captured when they were added.
	 */
	public void setStandardRowMinHeight(final int rowMinHeight)
	{
		if(rowMinHeight<=0) return;

		this.singleLineRowMinHeight=rowMinHeight;//必须全局一致
		this.singleMinRowHeightManuallySet=true;

		//为全局一致，确保ComponentRow最小高度
		for(final ComponentRow compRow:this.compRowList)
		{
			if(compRow instanceof SeparatorRow) continue;
			compRow.setRowMinHeight(this.singleLineRowMinHeight);
		}
	}
	//--------------------------------
	/**
	 *  未手动设置且当前值不大于10时，依据组件估算单行的最小高度：
	 *  标签、文本字段、复选框和按钮取其首选高度（过小时取文本高度加2）；
	 *  其它类型组件仅在尚未估算过时取其字体的文本高度加2。
	 */
	private void checkRowMinHeight(final Component comp)
	{
		// Only the first informative component counts: once the estimate exceeds 10, or it was set
		// by hand, nothing changes. A label, text field, check box or button contributes its
		// preferred height when that is above 5, otherwise the height of the text "ABCD" in its
		// font plus 2. Any other component contributes that text height only while the estimate is
		// still 0. The value never decreases here.
		if(this.singleMinRowHeightManuallySet ||this.singleLineRowMinHeight>10) return;
		if(comp instanceof JLabel||comp instanceof Label||comp instanceof JTextField||comp instanceof TextField||comp instanceof JCheckBox||comp instanceof Checkbox||comp instanceof JButton||comp instanceof Button)
		{
			final Dimension dmSize=comp.getPreferredSize();
			if(dmSize!=null && dmSize.height>5)
			{
				if(this.singleLineRowMinHeight<dmSize.height)
				{
					this.singleLineRowMinHeight=dmSize.height; //根据当前单个组件，确定一行所需的最小高度
				}
			} else
			{//该情况很少出现
				final int tempHeight= GraphicsUtilities.getTextHeight("ABCD",comp.getFont())+2;
				if(this.singleLineRowMinHeight<tempHeight)
				{
					this.singleLineRowMinHeight=GraphicsUtilities.getTextHeight("ABCD",comp.getFont())+2;
				}
			}
		} else if(this.singleLineRowMinHeight==0&&comp.getFont()!=null)
		{//多行文本组件，如JTextArea、JList、JTable、JTree等
			final int tempHeight= GraphicsUtilities.getTextHeight("ABCD",comp.getFont())+2;
			if(this.singleLineRowMinHeight<tempHeight)
			{
				this.singleLineRowMinHeight=GraphicsUtilities.getTextHeight("ABCD",comp.getFont())+2;
			}
		}
	}
	//--------------------------------

	//根据ComponenRow.rowIndex加到列表适当的位置
	private static int  addToCompRowList(final ComponentRow compRow,final List<ComponentRow> rowList)
	{
		// Keeps rowList sorted by rowIndex. A larger index is appended, a smaller one is inserted
		// by walking back from the end, and an equal index replaces the existing row, whose cells
		// are dropped. Example: inserting row 2 into rows 0, 1, 3 and 4 walks back to row 1 and
		// inserts at position 2.
		if(rowList==null) return -1;
		if(rowList.size()==0)
		{
			rowList.add(compRow);
			return 0;
		}
		int index=rowList.size()-1;

		{//对于连续递增的行创建，直接添加到末尾
			ComponentRow localComp=rowList.get(index);
			if(compRow.rowIndex>localComp.rowIndex)
			{
				rowList.add(compRow);
			} else if(compRow.rowIndex<localComp.rowIndex)
			{//向前搜索插入位置
				for(; index>=0&&compRow.rowIndex<localComp.rowIndex; )
				{
					if(--index>=0) localComp=rowList.get(index);
				}
				index++; //使其指向合理的插入点
				if(compRow.rowIndex!=localComp.rowIndex)
				{
					rowList.add(index,compRow);
				} else if(compRow.rowIndex==localComp.rowIndex) //覆盖原有的
				{
					rowList.set(index,compRow);
				}
			} else if(compRow.rowIndex==localComp.rowIndex) //覆盖原有的
			{
				rowList.set(index,compRow);
			}
		}
		return index+1;
	}
	//-----------

	private ComponentRow getComponentRow(int rowIndex)
	{
		// Never returns null. A negative index means the row after the current last one. A new row
		// copies the current single-line floor and the host container.
		if(rowIndex<0) rowIndex=1+this.getMaxRowIndex();
		ComponentRow compRow= findComponentRow(rowIndex,compRowList);
		if(compRow==null)
		{
			compRow=new ComponentRow(rowIndex,singleLineRowMinHeight,container,compRowList);
			addToCompRowList(compRow,compRowList);
		}
		return compRow;
	}
	//--------------------------------------------------------------

	/**
	*
	* 增加一空行，指定行高和可接受的行高区间。
	*
	* @param height   行高。
	* @param option   尺寸选项（当前未使用）。
	* @param min      最小行高。
	* @param max      最大行高。
	* @return int     返回行索引。
	*/
	public int addSpaceRow(final int height, final int option, final int min, final int max)
	{

		// A negative height makes the following rows start higher. If its size exceeds the
		// single-line floor plus the preferred row gap, that amount is subtracted once more: a
		// floor of 20 and a gap of 6 turn -30 into -56, while -10 stays -10. The row is appended
		// after the last row and listed in both compRowList and spaceRows. min and max go into a
		// ScaledSize with this height, which sorts the three values.
		int height_nagative=height;
		int maxNegative;

		if(height_nagative<0)
		{//负数行高超过单行最小高度加行间距时，再减去该值
			maxNegative=singleLineRowMinHeight+rowGap.getPreferredValue();
			if(maxNegative>0 && -height_nagative>maxNegative)
			{
				height_nagative-=maxNegative;
			}
			if(IS_DEBUGGING) System.out.println("["+layoutName+"]: 1-Negative space row: "+height_nagative);
		}

		final int rowIndex=1+this.getMaxRowIndex();
		final SeparatorRow spaceRow=new SeparatorRow(rowIndex,height_nagative,min,max);
		addToCompRowList(spaceRow,this.compRowList);
		if(spaceRows==null) spaceRows=new ArrayList<ComponentRow>();
		spaceRows.add(spaceRow);
		return rowIndex;
	}

	/**
	 *  增加一空行，指定固定行高。
	 */
	public int addSpaceRow(final int height)
	{
		int height_nagative=height;
		int maxNegative;

		if(height_nagative<0)
		{//负数行高超过单行最小高度加行间距时，再减去该值
			maxNegative=singleLineRowMinHeight+rowGap.getPreferredValue();
			if(maxNegative>0 && -height_nagative>maxNegative)
			{
				height_nagative-=maxNegative;
			}
			if(IS_DEBUGGING) System.out.println("["+layoutName+"]: 2-Negative space row: "+height_nagative);
		}

		final int rowIndex=1+this.getMaxRowIndex();
		// Preferred, minimum and maximum are all the adjusted height, so the row never scales.
		final SeparatorRow spaceRow=new SeparatorRow(rowIndex,height_nagative,height_nagative,height_nagative);
		addToCompRowList(spaceRow,this.compRowList);
		if(spaceRows==null) spaceRows=new ArrayList<ComponentRow>();
		spaceRows.add(spaceRow);
		return rowIndex;
	}
	//--------------------------------------------------------------

	public void setRowName(final int rowIndex, final String rowName)
	{
 		// A negative index names a new row after the last one.
 		final ComponentRow compRow=this.getComponentRow(rowIndex); //始终不为null
 		compRow.setRowName(rowName);
	}

	public int getRowIndex(final String rowName)
	{
		// Case-insensitive match in row order. Rows never named keep the empty default and are
		// skipped. Returns -1 for no match or an empty name.
		if(rowName==null || rowName.isEmpty()) return -1;

		for(final ComponentRow compRow:compRowList)
		{
			if(compRow.rowName.isEmpty()) continue;
			if(compRow.rowName.equalsIgnoreCase(rowName))
			{
				return compRow.rowIndex;
			}
		}
		return -1;
	}

	//--------------------------------------------------------------
	/**
	 *  增加一水平分隔线行，如为null，则创建默认的；非水平分隔线返回-1。
	 */
	public int addSeparatorRow(JSeparator separator)
	{
	   // Only horizontal separators become rows; a vertical one returns -1 and is not added
	   // anywhere. SeparatorRow has no container, so the separator is added to the container here,
	   // before the row is listed.
	   if(separator==null) separator=new JSeparator();

	   int rowIndex=-1;
	   if(separator.getOrientation()==SwingConstants.HORIZONTAL)
	   {
		   rowIndex=1+this.getMaxRowIndex();
		   final SeparatorRow spaceRow=new SeparatorRow(rowIndex,separator);

		   if(container!=null) container.add(separator);
		   addToCompRowList(spaceRow,this.compRowList);
		   if(spaceRows==null) spaceRows=new ArrayList<ComponentRow>();
		   spaceRows.add(spaceRow);
	   }
	   return rowIndex;
	}

	//--------------------------------------------------------------
	/**
	 *  直接指定列宽度。
	 */
	public void setColumnWidth(final int columnIndex, final int preferredWidth)
	{
		// Fixes the width at a single value, raised to the largest minimum width among the
		// column's cells.
		this.setColumnWidth(columnIndex,preferredWidth,preferredWidth,preferredWidth,false);
	}

	public void setColumnWidth(final int columnIndex, final int preferredWidth,final boolean allowLessThanMinWidth)
	{
		this.setColumnWidth(columnIndex,preferredWidth,preferredWidth,preferredWidth,allowLessThanMinWidth);
	}

	public void  setColumnTextHoriAlign(final int columnIndex, final int alignOption)
	{
		// Changes only cells that start in that column and span one column. The alignment value is
		// passed as is to the component's own setter, and other component types are left alone.
		for(final ComponentRow compRow:this.compRowList)
		{
			if(compRow==null) continue;
			if(compRow.getComponentCount()>0)
			{
				final CompInfo compInfo=compRow.getCompInfoByStartCol(columnIndex);
				if(compInfo!=null&&compInfo._comp!=null&&compInfo._colSpan==1)
				{
					setComponentTextAlign(compInfo._comp,alignOption);
				}
			}
		}
	}

	/**
	 *  CompInfo.ALIGN_BOTTOM等值。
	 */
	public void setCellVertAlign(final int startRowIndex, final int startColIndex, final int vertAlgOption)
	{
         // The cell must start exactly at startColIndex; values other than the three CompInfo
         // alignments are ignored.
         final ComponentRow compRow=findComponentRow(startRowIndex,this.compRowList);
		 if(compRow!=null)
		 {
			 final CompInfo compInfo=compRow.getCompInfoByStartCol(startColIndex);
			 if(compInfo!=null)
			 {
				 compInfo.setCompVertAlignment(vertAlgOption);
			 }
		 }
	}

	static void setComponentTextAlign(final Component comp, final int alignOption)
	{
		if(comp!=null)
		{
			if(comp instanceof JLabel)
			{
				final JLabel label=(JLabel)comp;
				label.setHorizontalAlignment(alignOption);
			} else if(comp instanceof Label)
			{
				final Label label=(Label)comp;
				label.setAlignment(alignOption);
			} else if(comp instanceof JTextField)
			{
				final JTextField field=(JTextField)comp;
				field.setHorizontalAlignment(alignOption);
			} else if(comp instanceof JButton)
			{
				final JButton btn=(JButton)comp;
				btn.setHorizontalAlignment(alignOption);
			} else if(comp instanceof JCheckBox)
			{
				final JCheckBox btn=(JCheckBox)comp;
				btn.setHorizontalAlignment(alignOption);
			}
		}
	}

	/**
	 *  依据指定列最小、优选、最大宽度而设置指定列宽度。
	 */
	public void setColumnWidth(final int columnIndex, final int preferredWidth, final int minWidth, final int maxWidth)
	{
		final boolean allowLessThanMinWidth=false;
		this.setColumnWidth(columnIndex,preferredWidth,minWidth,maxWidth,allowLessThanMinWidth);
	}

	/**
	 *  直接指定列的优选、最小和最大宽度；除非忽略，各宽度不小于该列组件最小宽度中的最大者。
	 */
	public void setColumnWidth(final int columnIndex, int pererredWidth, final int minWidth, int maxWidth, final boolean ignoreMinWidthOfColumnComps)
	{
		// Unless told to ignore them, raises all three widths to the largest cell minimum in the
		// column, then creates or updates the column's entry. An entry that only had margins
		// becomes fixed-width and keeps its margins. Example: cells needing 90, called with
		// preferred 80, minimum 60 and maximum 120, store 90, 90 and 120. Negative indexes are
		// ignored.
		if(columnIndex<0) return;

		final int preferredHGap=this.colGap.getPreferredValue(); //取缺省间隔
		int maxOfCompMinWidth=0;
		if(!ignoreMinWidthOfColumnComps)
		{
			//取该列所有组件最小宽度的最大者
			maxOfCompMinWidth=calculateColumnMinWidth(columnIndex,preferredHGap);
		}

		int preferredMinWidth,preferredWidth;
		preferredMinWidth=minWidth>=maxOfCompMinWidth? minWidth : maxOfCompMinWidth;
		if(pererredWidth<maxOfCompMinWidth) pererredWidth=maxOfCompMinWidth;
		preferredWidth=pererredWidth;
		if(maxWidth<maxOfCompMinWidth) maxWidth=maxOfCompMinWidth;
		if(fixedColnList==null)
		{
			fixedColnList=new ArrayList<FixedlColumnInfo>();
		}
		FixedlColumnInfo colInfo=isColumnFixed(columnIndex);
		if(colInfo==null)
		{
			colInfo=new FixedlColumnInfo(columnIndex,preferredWidth,preferredMinWidth,maxWidth,true);
			fixedColnList.add(colInfo);
		} else
		{
			colInfo._bFixedWidth=true;
			colInfo.setWidth(preferredWidth,preferredMinWidth,maxWidth);
		}

		final int minSpan=getMinColSpanOfCol(columnIndex,compRowList);
	}

	/**
	 * Returns 0 when the column has no entry or only extra margins.
	 */
	public int getFixedColumnWidth(final int columnIndex)
	{
		final FixedlColumnInfo  colInfo=isColumnFixed(columnIndex);
		if(colInfo!=null)
		{
			return colInfo.getPreferredWidth();
		}
		return 0;
	}

	/**
	 *  依据指定列内组件内容文本宽度，确定其最小宽度。
	 */
	private int calculateColumnMinWidth(final int colIndex, final int preferredHGap)
	{
		// A fixed-width column answers with its stored minimum. Otherwise the result is the
		// largest minimum width among cells that cover colIndex and whose span equals the span
		// from getMinColSpanOfCol. A spanned cell first deducts the fixed columns inside it and
		// divides the rest over the other columns, rounding up.
		final FixedlColumnInfo   spcInfo=isColumnFixed(colIndex);
		if(spcInfo!=null && spcInfo._bFixedWidth) return spcInfo.getMinWidth();

		int  maxOfMinWidth=0,tempOfMinWidth,leftColnCount,readjustedSpanColnCount;
		final int minSpan=getMinColSpanOfCol(colIndex,compRowList);

		final Font    containerFont=container.getFont();

		for(final ComponentRow compRow:compRowList)
		{
			if(compRow instanceof SeparatorRow||compRow==null|| compRow.getComponentCount()<=0) continue;
			CompInfo compInfo=compRow.getCompInfoAtColIndex(colIndex);
			if(compInfo==null||compInfo._comp==null || compInfo._colSpan!=minSpan) continue;

			tempOfMinWidth=compInfo.getMinWidth(container,containerFont,fixedColnList,preferredHGap);
			if(compInfo._colSpan>1)
			{//合并列：减去其中固定列的宽度，余下的平均分配到非固定列
				readjustedSpanColnCount=0;
				for(int colnIndex=0; colnIndex<compInfo._colSpan; colnIndex++)
				{
					final FixedlColumnInfo spcInfoTemp=isColumnFixed(compInfo._startColIndex+colnIndex);
					if(spcInfoTemp!=null&&spcInfoTemp._bFixedWidth)
					{
						tempOfMinWidth-=(spcInfoTemp.getMinWidth()+spcInfoTemp._leftExtraMargin+spcInfoTemp._rightExtraMargin+preferredHGap);
						readjustedSpanColnCount++;
					}
				}
				if(readjustedSpanColnCount>0)
					tempOfMinWidth+=preferredHGap;
				if(tempOfMinWidth<=0)
				{
					tempOfMinWidth=0;
				} else
				{
					leftColnCount=compInfo._colSpan-readjustedSpanColnCount;
					final int left=tempOfMinWidth%leftColnCount;
					int average=tempOfMinWidth/leftColnCount;
					if(left!=0) average++;//有余数时向上取整
					if(average>0&&average<tempOfMinWidth)
					{
						tempOfMinWidth=average;
					}
				}
			}
			if(maxOfMinWidth<tempOfMinWidth)
			{
				maxOfMinWidth=tempOfMinWidth;
			}
		}
		return maxOfMinWidth;
	}
	//-------------- calculateColumnMinWidth() end

	/**
	 *  依据指定列内组件内容文字宽度，确定其首选宽度。
	 */
	private int calculateColumnPreferredWidth(final int colIndex, final int preferredHGap)
	{
		// Same selection as calculateColumnMinWidth, but with preferred widths; the division is
		// skipped when every spanned column is fixed.
		final FixedlColumnInfo   spcInfo=isColumnFixed(colIndex);
		if(spcInfo!=null && spcInfo._bFixedWidth) return spcInfo.getPreferredWidth();

		int  maxOfMinWidth=0,tempOfMinWidth,leftColnCount,readjustedSpanColnCount;
		final int minSpan=getMinColSpanOfCol(colIndex,compRowList);

		final Font    containerFont=container.getFont();

		for(final ComponentRow compRow:compRowList)
		{
			if(compRow instanceof SeparatorRow||compRow==null|| compRow.getComponentCount()<=0) continue;
			final CompInfo compInfo=compRow.getCompInfoAtColIndex(colIndex);
			if(compInfo==null||compInfo._comp==null || compInfo._colSpan!=minSpan) continue;

			tempOfMinWidth=compInfo.getPreferredWidth(containerFont,fixedColnList,preferredHGap);
			if(compInfo._colSpan>1)
			{//合并列：减去其中固定列的宽度，余下的平均分配到非固定列
				readjustedSpanColnCount=0;
				for(int colnIndex=0; colnIndex<compInfo._colSpan; colnIndex++)
				{
					final FixedlColumnInfo spcInfoTemp=isColumnFixed(compInfo._startColIndex+colnIndex);
					if(spcInfoTemp!=null&&spcInfoTemp._bFixedWidth)
					{
						tempOfMinWidth-=(spcInfoTemp.getPreferredWidth()+spcInfoTemp._leftExtraMargin+spcInfoTemp._rightExtraMargin+preferredHGap);
						readjustedSpanColnCount++;
					}
				}
				if(readjustedSpanColnCount>0)
					tempOfMinWidth+=preferredHGap;
				if(tempOfMinWidth<=0)
				{
					tempOfMinWidth=0;
				} else if(readjustedSpanColnCount<compInfo._colSpan)
				{
					leftColnCount=compInfo._colSpan-readjustedSpanColnCount;
					final int left=tempOfMinWidth%leftColnCount;
					tempOfMinWidth/=leftColnCount;
					if(left!=0) tempOfMinWidth++;//有余数时向上取整
				}
			}
			if(maxOfMinWidth<tempOfMinWidth)
			{
				maxOfMinWidth=tempOfMinWidth;
			}
		}
		return maxOfMinWidth;
	}
	//-------------- calculateColumnPreferredWidth() end

	private FixedlColumnInfo    isColumnFixed(final int colIndex)
	{
		// Also returns entries that carry only margins; callers that need a width check
		// _bFixedWidth.
		if(fixedColnList==null || fixedColnList.size()==0) return null;
		return (isColumnFixed(colIndex,fixedColnList));
	}
	static FixedlColumnInfo    isColumnFixed(final int colIndex,final List<FixedlColumnInfo> colnList)
	{
		if(colnList==null || colnList.size()==0) return null;
		for(final FixedlColumnInfo colInfo:colnList)
		{
			if(colInfo._fixedColIndex==colIndex) return colInfo;
		}
		return null;
	}

	/**
	 *  计算总的最优宽度。
	 */
	private int calculatePreferredTotalWidth(final int[] widths, final int horzGap)
	{
		// Fills widths with each column's preferred width and returns their sum with one gap
		// between columns. Single-column cells set their column to the largest preferred width
		// seen, raised to a fixed preferred width. A spanned cell loses the gaps inside its span,
		// fixed columns in it take their width plus extra margins, and the rest is shared evenly
		// over columns without an entry, the first ones getting the remainder: span 2 with 205 and
		// a gap of 5 gives 100 each.
		int             temp,kColn;
		//同列、不同行互为独立，初始化为-1
		for(int k=0; k<widths.length; k++)
		{
			widths[k]=-1;
		}

		final Font container_theFont=container.getFont();
		CompInfo compInfo;
		FixedlColumnInfo spcInfo,spcInfo2;
		int preColnCount,index,span,average,n_width,remain;

		//遍历每行
		for(final ComponentRow compRow:compRowList)
		{
			if(compRow instanceof SeparatorRow) continue;

			//遍历该行的每个元件，把宽度给散列到每列
			for(index=0; index<compRow.getComponentCount(); index++)
			{
				compInfo=compRow.getCompInfoByListIndex(index);
				if(compInfo==null||compInfo._comp==null) continue; //空单元格

				temp=compInfo.getPreferredWidth(container_theFont,fixedColnList,horzGap);

				//将本合并列的宽度平均分配到每列
				if(compInfo._colSpan<=1)
				{
					spcInfo=isColumnFixed(compInfo._startColIndex);
					if(spcInfo!=null && spcInfo._bFixedWidth && temp<spcInfo.getPreferredWidth())
					{
						temp=spcInfo.getPreferredWidth();
					}
					if(widths[compInfo._startColIndex]<temp)
					{
						widths[compInfo._startColIndex]=temp;
					}
				} else if(compInfo._colSpan>1)
				{   //当前宽度需要减去各列间隔，然后平均分配
					preColnCount=0;                          //初始化
					temp-=(horzGap*(compInfo._colSpan-1));
					// The search stops once the fixed columns have used up the spanned width.
					for(span=0; temp>=0&&span<compInfo._colSpan; span++) //先搜索合并列中的固定列
					{
						spcInfo=isColumnFixed(compInfo._startColIndex+span);
						if(spcInfo!=null)
						{
							if(spcInfo._bFixedWidth)
							{
								kColn=spcInfo.getPreferredWidth()+spcInfo._rightExtraMargin+spcInfo._leftExtraMargin;
								if(widths[compInfo._startColIndex+span]<kColn)
								{
									widths[compInfo._startColIndex+span]=kColn;
								}
								preColnCount++;
								temp-=widths[compInfo._startColIndex+span];
							}
						}
					}
					// The even share runs only when at least one pixel per spanned column remains.
					// Columns with any entry in fixedColnList, margin-only ones included, get no
					// share.
					if(temp>=compInfo._colSpan && preColnCount<compInfo._colSpan)
					{
						n_width=compInfo._colSpan-preColnCount; //leftColnCount
						average=temp/n_width;
						remain=temp%n_width;

						for(span=0; span<compInfo._colSpan; span++)
						{
							spcInfo2=isColumnFixed(compInfo._startColIndex+span);
							if(spcInfo2!=null)
								continue;
							int minWidth=average;
							if(span<remain) minWidth++; //余数逐列加1
							if(widths[compInfo._startColIndex+span]<minWidth)
							{
								widths[compInfo._startColIndex+span]=minWidth;
							}
						}
					}
				}
			}
		}//compRow end

		int sumWidth=0;
		int colnCount=1+this.getMaxColumnIndex();
		colnCount=Math.min(colnCount,widths.length);

		sumWidth=widths[0];
		for(int k=1; k<colnCount; k++)
		{
			sumWidth+=(horzGap+widths[k]);
		}
		return sumWidth;
	}
	//-------------- calculatePreferredTotalWidth() end

	/**
	 *  计算总的最小宽度，各列最小宽度存入widths。
	 */
	private int calculateMinTotalWidth(final int[] widths, final int horzGap)
	{
		// Like calculatePreferredTotalWidth, but with minimum widths and starting from 0. In a
		// span, a fixed column is counted and deducted only when its minimum raises the column's
		// current width.
		int temp;
		//同列、不同行互为独立，初始化为0
		for(int k=0; k<widths.length; k++) widths[k]=0;

		final Font container_theFont=container.getFont();
		CompInfo compInfo;
		int index,span,fixedColCount,average,remain,n_width;
		FixedlColumnInfo fixedInfo;

		//遍历每行
		for(final ComponentRow compRow:compRowList)
		{
			if(compRow instanceof SeparatorRow) continue;

			//遍历该行的每个元件，把宽度给散列到每列
			for(index=0; index<compRow.getComponentCount(); index++)
			{
				compInfo=compRow.getCompInfoByListIndex(index);
				if(compInfo==null ||compInfo._comp==null) continue; //空单元格
				temp=compInfo.getMinWidth(container,container_theFont,fixedColnList,horzGap);
				//将本合并列的宽度平均分配到每列
				if(compInfo._colSpan<=1)
				{
					fixedInfo=isColumnFixed(compInfo._startColIndex);
					if(fixedInfo!=null&&temp<fixedInfo.getMinWidth())
					{
						temp=fixedInfo.getMinWidth();
					}
					if(widths[compInfo._startColIndex]<temp)
					{
						widths[compInfo._startColIndex]=temp;
					}
				} else if(compInfo._colSpan>1)
				{   //当前宽度需要减去各列间隔，然后平均分配
					fixedColCount=0;                          //初始化
					temp-=(horzGap*(compInfo._colSpan-1));
					for(span=0; span<compInfo._colSpan; span++) //先搜索合并列中的固定列
					{
						fixedInfo=isColumnFixed(compInfo._startColIndex+span);
						if(fixedInfo!=null)
						{
							if(widths[compInfo._startColIndex+span]<fixedInfo.getMinWidth())
							{
								widths[compInfo._startColIndex+span]=fixedInfo.getMinWidth();
								fixedColCount++;
								temp-=(fixedInfo.getMinWidth());
							}
						}
					}
					if(temp>=compInfo._colSpan && fixedColCount<compInfo._colSpan)
					{
						n_width=compInfo._colSpan-fixedColCount; //leftColnCount
						average=temp/n_width;
						remain=temp%n_width;

						for(span=0; span<compInfo._colSpan; span++)
						{
							fixedInfo=isColumnFixed(compInfo._startColIndex+span);
							if(fixedInfo!=null) continue;
							int minWidth=average;
							if(span<remain) minWidth++; //余数逐列加1
							if(widths[compInfo._startColIndex+span]<minWidth)
							{
								widths[compInfo._startColIndex+span]=minWidth;
							}
						}
					}
				}
			}
		}//compRow end

		int sumWidth=0;
		int colnCount=1+this.getMaxColumnIndex();
		colnCount=Math.min(colnCount,widths.length);

		sumWidth=widths[0];
		for(int k=1; k<colnCount; k++)
		{
			sumWidth+=(horzGap+widths[k]);
		}
		return sumWidth;
	}

	/**
	 *  计算总的最大可接受宽度。
	 */
	private int calculateMaxTotalWidth(final int[]  widths, final int horzGap)
	{
		// Like calculateMinTotalWidth, but with maximum widths; a single-column cell in a column
		// with an entry takes at least that column's maximum.
		int temp;
		//同列、不同行互为独立，初始化为0
		for(int k=0; k<widths.length; k++) widths[k]=0;

		final Font container_theFont=container.getFont();
		CompInfo compInfo;
		int index,span,fixedColCount,average,remain;
		FixedlColumnInfo fixedInfo;

		//遍历每行
		for(final ComponentRow compRow:compRowList)
		{
			if(compRow instanceof SeparatorRow) continue;

			//遍历该行的每个元件，把宽度给散列到每列
			for(index=0; index<compRow.getComponentCount(); index++)
			{
				compInfo=compRow.getCompInfoByListIndex(index);
				if(compInfo==null ||compInfo._comp==null) continue; //空单元格

				temp = compInfo.getMaxWidth(container_theFont,fixedColnList,horzGap);
				//将本合并列的宽度平均分配到每列
				if(compInfo._colSpan<=1)
				{
					fixedInfo=isColumnFixed(compInfo._startColIndex);
					if(fixedInfo!=null&&temp<fixedInfo.getMaxWidth())
					{
					   temp=fixedInfo.getMaxWidth();
					}
					if(widths[compInfo._startColIndex]<temp)
					{
					   widths[compInfo._startColIndex]=temp;
					}
				} else if(compInfo._colSpan>1)
				{   //当前宽度需要减去各列间隔，然后平均分配
					fixedColCount=0;                          //初始化
					temp-=(horzGap*(compInfo._colSpan-1));
					for(span=0; span<compInfo._colSpan; span++) //先搜索合并列中的固定列
					{
						fixedInfo=isColumnFixed(compInfo._startColIndex+span);
						if(fixedInfo!=null)
						{
							if(widths[compInfo._startColIndex+span]<fixedInfo.getMaxWidth())
							{
								widths[compInfo._startColIndex+span] = fixedInfo.getMaxWidth();
								fixedColCount++;
								temp-=(fixedInfo.getMaxWidth());
							}
						}
					}
					if(temp>=compInfo._colSpan && fixedColCount<compInfo._colSpan)
					{
						average=temp/(compInfo._colSpan-fixedColCount); //leftColnCount
						remain=temp%(compInfo._colSpan-fixedColCount);

						for(span=0; span<compInfo._colSpan; span++)
						{
							fixedInfo=isColumnFixed(compInfo._startColIndex+span);
							if(fixedInfo!=null) continue;
							int maxWidth=average;
							if(span<remain) maxWidth++; //余数逐列加1
							if(widths[compInfo._startColIndex+span]<maxWidth)
							{
								widths[compInfo._startColIndex+span]=maxWidth;
							}
						}
					}
				}
			}
		}//compRow end

		int sumWidth=0;
		int colnCount=1+this.getMaxColumnIndex();
		colnCount=Math.min(colnCount,widths.length);

		sumWidth=widths[0];
		for(int k=1; k<colnCount; k++)
		{
			sumWidth+=(horzGap+widths[k]);
		}
		return sumWidth;
	}

	/**
	 *  设置colIndex指定的列为固定宽度，宽度为该列组件最小宽度中的最大者加width_padded。
	 *  参数1：colIndex列索引；
	 *  参数2：width_padded为再增加的宽度。
	 */
	public int setColumnWidthFitText(final int colIndex,final int width_padded)
	{
		// Removes the column's fixed entry first, so calculateColumnMinWidth measures the content
		// instead of returning the old minimum. The measured width plus padding becomes the new
		// preferred width; re-adding moves the entry to the end of the list. A margin-only entry
		// becomes fixed and keeps its margins, and a missing entry is created. The minimum column
		// gap is used for measuring.
		FixedlColumnInfo   colInfo;
		if(fixedColnList==null)
		{
			fixedColnList=new ArrayList<FixedlColumnInfo>();
		}
		colInfo=isColumnFixed(colIndex);
		if(colInfo!=null && colInfo._bFixedWidth)
		{ //先清除原有，以免影响计算
			fixedColnList.remove(colInfo);
		}

		final int minHGap=this.colGap.getMinValue();
		int  maxTextWidth=calculateColumnMinWidth(colIndex,minHGap);

		maxTextWidth+=width_padded;
		if(colInfo!=null && colInfo._bFixedWidth)
		{
			// setWidth with one value shifts the old minimum and maximum by the same difference:
			// 100 within 80 to 120, changed to 110, gives 90 to 130.
			colInfo.setWidth(maxTextWidth);
			fixedColnList.add(colInfo);
			return maxTextWidth;
		}
		if(colInfo!=null)
		{
			colInfo._bFixedWidth=true;
			colInfo.setWidth(maxTextWidth);
			return maxTextWidth;
		}
		colInfo=new FixedlColumnInfo(colIndex,maxTextWidth,true);
		fixedColnList.add(colInfo);
		return maxTextWidth;
	}
	//--------------------------------------------------------------

	/**
	 * 设置该列左侧和右侧额外的间距。
	 * 参数：startColIndex  列索引。
	 * 参数：leftMargin     左侧额外间距，不小于负的列间距。
	 * 参数：rightMargin    右侧额外间距，不小于负的列间距。
	 */
	public void  setColumnExtraMargins(final int startColIndex,final int leftMargin, final int rightMargin)
	{
		// Each extra margin is clamped to minus the preferred column gap, so the gap next to the
		// column can shrink to 0 but not below: with a gap of 6, a left margin of -10 is stored as
		// -6. A margin-only entry is created when the column has none; an existing entry keeps its
		// width settings.
		if(fixedColnList==null)
		{
			fixedColnList=new ArrayList<FixedlColumnInfo>();
		}
		int left_margin=leftMargin;
		if(left_margin<-colGap.getPreferredValue()) left_margin=-colGap.getPreferredValue();
		int right_margin=rightMargin;
		if(right_margin<-colGap.getPreferredValue()) right_margin=-colGap.getPreferredValue();

		FixedlColumnInfo  colInfo;
		colInfo=isColumnFixed(startColIndex);
		if(colInfo==null)
		{//尚无，则新建
			colInfo=new FixedlColumnInfo(startColIndex,left_margin,right_margin);
			fixedColnList.add(colInfo);
		} else
		{
			colInfo.setMargins(left_margin,right_margin);
		}
	}
	//--------------------------------------------------------------

	public int getMaxRowIndex()
	{
		// Largest row index covered by any cell, counting rows reached by multi-row spans; -1 for
		// an empty table.
		if(compRowList==null || compRowList.size()==0) return -1;
		int maxRowIndex=0,rowIndex;

		for(final ComponentRow compRow:compRowList)
		{
			rowIndex=compRow.getMaxRowIndex();
			if(maxRowIndex<rowIndex)
			{
				maxRowIndex=rowIndex;
			}
		}
		return maxRowIndex;
	}

	public int getMaxColumnIndex()
	{
		// Largest column index covered by any cell, counting spans. It is -1 for an empty table
		// and 0 when only separator or space rows exist.
		if(compRowList==null || compRowList.size()==0) return -1;
		int maxColIndex=0,colIndex;

		for(final ComponentRow compRow:compRowList)
		{
			colIndex=compRow.getMaxColumnIndex();
			if(maxColIndex<colIndex)
			{
				maxColIndex=colIndex;
			}
		}
		return maxColIndex;
	}

	@Override//水平对齐方式
	public float getLayoutAlignmentX(final Container target)
	{
		// Asks a parent layout that reads these values to centre the container horizontally and
		// put it at the top.
		return 0.5f;
	}

	@Override//垂直对齐方式
	public float getLayoutAlignmentY(final Container target)
	{
		return 0.0f;
	}

	/**
	 * Nothing is cleared here. Cached sizes stay until the container's width changes or the cached
	 * size is empty, so rows added after the first size query change the answers only then.
	 */
	@Override
	public void invalidateLayout(final Container target)
	{
	}

	/**
	 * Removing a component from the container leaves its cell in the row lists.
	 */
	@Override
	public void removeLayoutComponent(final Component comp)
	{
	}

	/**
	 * Constraints are ignored; only components placed through this class's addComponent methods
	 * are laid out.
	 */
	@Override
	public void addLayoutComponent(final Component comp,final Object constraints)
	{
	}

	@Override
	public void addLayoutComponent(final String name,final Component comp)
	{
	}

	//--------------------------------------------------------------本内部类：表格中的一行----------------------------------------------------------
	private static class ComponentRow
	{
		/**
		 * rowIndex is this row's index. maxRowSpan and minRowSpan track the largest and smallest
		 * row spans of its cells, with both starting at 1. singleLineHeight is the row's height
		 * floor.
		 */
		protected int                   rowIndex=0,maxRowSpan=1,minRowSpan=1,singleLineHeight=0,fixedRowHeight=0; //fixedRowHeight缺省为0，即自适应
		protected String                rowName="";
		/**
		 * Created with the first cell. At most one cell per start column, since each add removes
		 * an existing cell with the same start.
		 */
		protected List<CompInfo>        compsInRow=null; //本行的CompInfo列表，包括组件所在行、起始列和行列Span数
		/**
		 * Null for SeparatorRow, whose rows add nothing to a container.
		 */
		protected final Container            parentContainer; //指定时，添加组件时加到该容器
		/**
		 * The layout's compRowList, so a cell spanning rows can find or create the rows below it;
		 * null for SeparatorRow.
		 */
		protected final List<ComponentRow>   wholeCompRowList;

		protected ComponentRow(final int rowIndex, final int minRowHeight, final Container container, final List<ComponentRow> wholeCompRowList)
		{
			this.rowIndex      =rowIndex;
			this.parentContainer  =container;
			this.wholeCompRowList=wholeCompRowList;
			this.singleLineHeight=minRowHeight;
		}

		protected void setRowMinHeight(final int rowHeight)
		{
			singleLineHeight=Math.max(0,rowHeight);
		}

		protected void setRowName(final String rowName)
		{
			this.rowName=rowName;
		}

		//用于对齐等
		protected void setFixedRowHeight(final int fixedHeight)
		{
			if(fixedHeight>0)
			{
				this.fixedRowHeight=fixedHeight;
			}
		}

		protected int getFixedRowHeight()
		{
			return this.fixedRowHeight;
		}

		protected void addComponentInfo(final CompInfo compInfo)
		{
			// Used for placeholders. It replaces a cell with the same start column but, unlike
			// addComponentAt, does not touch the container; the row spans are updated from the new
			// cell.
			if(compsInRow==null)
			{
				compsInRow=new ArrayList<CompInfo>();
			} else if(compsInRow.size()>0)
			{//每列唯一，把前面的干掉
				final CompInfo compInfoLocal=getCompInfoByStartCol(compInfo._startColIndex);
				if(compInfoLocal!=null&&compInfoLocal!=compInfo)
				{
					compsInRow.remove(compInfoLocal);
				}
			}
			compsInRow.add(compInfo);
			if(maxRowSpan<compInfo._rowSpan) maxRowSpan=compInfo._rowSpan;
			if(minRowSpan>compInfo._rowSpan) minRowSpan=compInfo._rowSpan;
		}

		protected int getMinColSpan(final int startColIndex)
		{
			int minColSpan=1;
			if(this.compsInRow==null||this.compsInRow.size()<=0) return minColSpan;
			for(final CompInfo compInfo:compsInRow)
			{
				if(compInfo._startColIndex==startColIndex&&compInfo._colSpan>0&&minColSpan>compInfo._colSpan) minColSpan=compInfo._colSpan;
			}
			return minColSpan;
		}

		/**
		 * 在本行最大列之后添加组件。
		 * @param comp    组件。
		 * @param colSpan 水平跨单元格数，小于1时按1处理。
		 * @param rowSpan 垂直跨单元格数，小于1时按1处理。
		 * @return int    组件的起始列索引。
		 */
		protected int addComponent(final Component comp, final int colSpan, final int rowSpan)
		{
			// Appends after the last column covered: with cells at 0 and at 1-2, the next one
			// starts at 3.
			final int colIndex=1+this.getMaxColumnIndex();
			this.addComponentAt(colIndex,comp,colSpan,rowSpan);
			return colIndex;
		}

		//返回组件的起始列索引
		public int addComponentAt(final int columnIndex, final Component comp, final int colSpan, final int rowSpan)
		{
			// Spans below 1 become 1, and the component is added to the container on every call. A
			// cell with the same start column is removed from the row list, but its component is
			// not removed from the container.
			int n_colSpan=colSpan<1?1 : colSpan;
			final int n_rowSpan=rowSpan<1?1 : rowSpan;
			if(maxRowSpan<n_rowSpan) maxRowSpan=n_rowSpan;
			if(minRowSpan>n_rowSpan) minRowSpan=n_rowSpan;

			if(this.parentContainer!=null) parentContainer.add(comp);
			if(this.compsInRow==null)
			{
				this.compsInRow=new ArrayList<CompInfo>();
			} else
			{
				final CompInfo compInfoTemp=getCompInfoByStartCol(columnIndex);
				if(compInfoTemp!=null)
				{
					this.compsInRow.remove(compInfoTemp);
				}
			}
			final CompInfo compInfo=new CompInfo(comp,this.rowIndex,columnIndex,n_colSpan,n_rowSpan,this.singleLineHeight);
			this.compsInRow.add(compInfo);

			//跨行组件在后续各行登记空单元格
			if(n_rowSpan>1&&comp!=null && this.wholeCompRowList!=null)
			{
				// For each later row the span covers, a placeholder is registered at the same
				// column unless a cell already starts there; missing rows are created with this
				// row's floor. The placeholder carries the component's preferred height and its
				// preferred, minimum and maximum widths, so those rows reserve the same column
				// width.
				final Dimension prefSize=comp.getPreferredSize();
				final Dimension minSize=comp.getMinimumSize();
				final Dimension maxSize=comp.getMaximumSize();
				final int lastRow=this.rowIndex+n_rowSpan;
				for(int kRow=this.rowIndex+1; kRow<lastRow; kRow++)
				{
					ComponentRow compRow=findComponentRow(kRow,this.wholeCompRowList);
					if(compRow==null)
					{
						compRow=new ComponentRow(kRow,singleLineHeight,this.parentContainer,this.wholeCompRowList); //自动新建的行其最小高度跟随创建者
						addToCompRowList(compRow,wholeCompRowList);
					}
					CompInfo compInfoLocal=compRow.getCompInfoByStartCol(columnIndex);
					if(compInfoLocal==null)
					{
						compInfoLocal=new EmptyCellCompInfo(kRow,columnIndex,n_colSpan,prefSize.height,prefSize.width,minSize.width,maxSize.width);
						compRow.addComponentInfo(compInfoLocal);
					}
				}
			}
			return columnIndex;
		}

		//获取本行中组件最小高度中的最大值
		protected int getRowMinHeight(final List<ComponentRow>  spaceRows, final int vGap)
		{
			if(compsInRow==null || compsInRow.size()==0) return 0;
			// A fixed height wins. Otherwise the result is the largest minimum cell height, at
			// least the floor. An empty row answers 0 even when a floor is set.
			if(fixedRowHeight>0)
			{
				return fixedRowHeight;
			}
			CompInfo compInfo;
			int minHeight=0,compHeight;

			for(final Iterator<CompInfo> iter=compsInRow.iterator(); iter.hasNext(); )
			{
				compInfo=iter.next();
				compHeight=compInfo.getMinHeight(spaceRows,vGap);
				if(minHeight<compHeight)
				{
					minHeight=compHeight;
				}
			}
			return Math.max(singleLineHeight,minHeight);
		}

		//获取本行中组件最大高度中的最大值
		protected int getRowMaxHeight()
		{
			// A fixed height wins. Otherwise the result is the largest maximum cell height, at
			// least the floor; an empty row answers 0.
			if(compsInRow==null || compsInRow.size()==0) return 0;
			if(fixedRowHeight>0)
			{
				return fixedRowHeight;
			}
			CompInfo compInfo;
			int compHeight,maxHeight=0;

			for(final Iterator<CompInfo> iter=compsInRow.iterator(); iter.hasNext(); )
			{
				compInfo=iter.next();
				compHeight=compInfo.getMaxHeight();
				if(compHeight>maxHeight)
				{
					maxHeight=compHeight;
				}
			}
			return Math.max(maxHeight,singleLineHeight);
		}
		//--------------------------------

		//获取本行中组件首选高度中的最大值
		protected int getRowPreferredHeight(final List<ComponentRow> spaceRows, final int vGap)
		{
			// Largest preferred cell height, which for a multi-row cell includes the rows it
			// spans, at least the floor.
			if(compsInRow==null || compsInRow.size()==0) return 0;
			if(fixedRowHeight>0)
			{
				return fixedRowHeight;
			}
			CompInfo compInfo;
			int compHeight,maxHeight=0;

			for(final Iterator<CompInfo> iter=compsInRow.iterator(); iter.hasNext(); )
			{
				compInfo=iter.next();
				compHeight=compInfo.getPreferredHeight(spaceRows,vGap); //multi row spanned, preferred height
				if(maxHeight<compHeight)
				{
					maxHeight=compHeight;
				}
			}
			return Math.max(maxHeight,singleLineHeight);
		}
		//--------------------------------

		protected int getRowAdvanceHeight(final int currHeight, final int minHeight, final int maxHeight, final List<ComponentRow> spaceRows, final int vGap)
		{
			// Example: a one-row label of 24 and a three-row list of 80 in the same row give
			// minRowSpan 1, so the list is skipped and the row advances 24. Because minRowSpan
			// starts at 1, a row holding only multi-row cells advances by its floor.
			if(compsInRow==null || compsInRow.size()==0) return 0;
			if(fixedRowHeight>0)
			{
				return fixedRowHeight;
			}
			CompInfo compInfo;
			int compHeight,advanceHeight=0;

			//仅计算跨行数不大于本行最小跨行数的组件
			for(final Iterator<CompInfo> iter=compsInRow.iterator(); iter.hasNext(); )
			{
				compInfo=iter.next();
				if(compInfo._rowSpan>minRowSpan) continue;
				compHeight=compInfo.getCompHeight(currHeight,minHeight,maxHeight,spaceRows,vGap);
				if(advanceHeight<compHeight)
				{
					advanceHeight=compHeight;
				}
			}
			return Math.max(advanceHeight,singleLineHeight);
		}
		//--------------------------------

		protected int getMaxRowIndex()
		{
			// An empty row reports its own index. Otherwise the result is the last row covered by
			// its cells: a cell in row 4 with a row span of 3 gives 6.
			if(compsInRow==null || compsInRow.size()==0)
			{
				return this.rowIndex;
			}
			int maxRowIndex=0,index;

			for(final Iterator<CompInfo> iter=compsInRow.iterator(); iter.hasNext(); )
			{
				final CompInfo comp=iter.next();
				index=(comp._rowIndex+comp._rowSpan-1);
				if(maxRowIndex<index)
				{
					maxRowIndex=index;
				}
			}
			return maxRowIndex;
		}

		protected int getMaxColumnIndex()
		{
			// Last column covered: a cell starting at 2 with a span of 3 gives 4; -1 for an empty
			// row.
			if(compsInRow==null || compsInRow.size()==0) return -1;

			int maxColIndex=-1,index;
			for(final Iterator<CompInfo> iter=compsInRow.iterator(); iter.hasNext(); )
			{
				final CompInfo comp=iter.next();
				index=(comp._startColIndex+comp._colSpan-1);
				if(maxColIndex<index)
				{
					maxColIndex=index;
				}
			}
			return maxColIndex;
		}

		protected CompInfo getCompInfoByStartCol(final int startColIndex)
		{
			// Matches only the start column. A cell at 1 spanning 3 is found for 1 but not for 2,
			// whereas getCompInfoAtColIndex below finds it for 1, 2 and 3.
			if(startColIndex<0 ||compsInRow==null || compsInRow.size()==0) return null;
			for(final CompInfo comp:compsInRow)
			{
				if(comp._startColIndex==startColIndex) return comp;
			}
			return null;
		}

		protected CompInfo getCompInfoAtColIndex(final int colIndex)
		{
			if(colIndex<0||compsInRow==null || compsInRow.size()==0) return null;

			for(final CompInfo comp:compsInRow)
			{
				if(colIndex-comp._startColIndex>=0&&colIndex-comp._startColIndex<comp._colSpan)
				{
					return comp;
				}
			}
			return null;
		}

		protected CompInfo getCompInfoByListIndex(final int index)
		{
			// List order is insertion order, not column order; an out-of-range index gives null.
			if(index<0 ||compsInRow==null || compsInRow.size()==0 || index>=compsInRow.size()) return null;
			return compsInRow.get(index);
		}

		protected boolean setCompSampleText(final Component comp, final String textContent)
		{
			// Matches by identity and returns whether the component was found in this row.
			if(compsInRow!=null&&compsInRow.size()>0)
			{
				for(final CompInfo cpInfo:compsInRow)
				{
					if(cpInfo._comp==comp)
					{
						cpInfo.setSampleText(textContent);
						return true;
					}
				}
			}
			return false;
		}

		/**
		 *  空行返回0。
		 */
		protected int getComponentCount()
		{
			// Placeholders count as cells here.
			return (compsInRow==null ? 0 : compsInRow.size());
		}

		// 查找指定组件的起始列；未找到，则返回-1。
		protected int getColumnStartIndex(final Component searchedComp)
		{
			// Compared with equals; placeholders are skipped.
			if(searchedComp==null || compsInRow==null) return -1;
			for(final CompInfo compInfo:compsInRow)
			{
				if(compInfo._comp==null) continue;
				if(searchedComp.equals(compInfo._comp)) return compInfo._startColIndex;
			}
			return -1;
		}
	}
	//--------------------------------------------------------------内部类：表格中的一个元件或空格----------------------------------------------------------

	//使组件的最小宽度至少能容纳其文本（或possibleContent）加两侧间距，返回其最小宽度
	private static int setComponentFitContentWidth(final Component comp,final int xGapEachSide, final Font withFont,final String possibleContent)
	{
		// Raises the component's minimum width so it holds its text, or possibleContent if that is
		// wider, plus twice xGapEachSide (at least 4 in total). Text 60 wide with 5 per side gives
		// at least 70. The minimum is only ever raised, through setMinimumSize, and the method
		// returns the resulting minimum width.
		if(comp==null) return 0;
		int xGap=xGapEachSide*2;
		Font txtFont=withFont;
		if(txtFont==null) txtFont=comp.getFont();
		if(xGap<4) xGap=4;
 		final Dimension minSize=comp.getMinimumSize();
 		int txtWidth1=0;
 		if(possibleContent!=null&&!possibleContent.isEmpty())
 		{
			txtWidth1= GraphicsUtilities.getTextWidth(possibleContent,txtFont);
 		}
		int txtWidth= GraphicsUtilities.getComponentTextWidth(comp,txtFont,debugInfo);

		if(txtWidth<txtWidth1) txtWidth=txtWidth1;

		if(minSize.width<txtWidth+xGap)
		{
			minSize.width=txtWidth+xGap;
			comp.setMinimumSize(minSize);
		}
		return minSize.width;
	}

	private static class CompInfo
	{
		/**
		 * Null marks an empty cell, such as a placeholder from a multi-row span.
		 */
		protected Component _comp=null;

		//组件的起始行和起始列索引、行和列的Span次数。组件为null时表示空单元格
		protected int _rowIndex=-1,_startColIndex=-1,_rowSpan=1,_colSpan=1,_signgleLineHeight=0;
		/**
		 * One of the ALIGN values below; 0 is ALIGN_CENTER.
		 */
		protected int _compVertAlign=0;
		protected String sampleText=null;
		static final int ALIGN_CENTER=0,ALIGN_TOP=1,ALIGN_BOTTOM=3;//0=居中,1=顶对齐,3=底对齐

		public CompInfo(final Component comp,final int rowIndex,final int startColIndex,final int colSpan,final int rowSpan, final int singgleLineMinHeight)
		{
			this._comp         =comp;
			this._rowIndex     =rowIndex;
			this._startColIndex=startColIndex;
			this._rowSpan      =rowSpan;
			this._colSpan      =colSpan;
			if(this._comp!=null)
			{
				final Dimension prefSize=comp.getPreferredSize();
				// The height floor is captured once, here: the row's floor or the component's
				// preferred height, whichever is larger. When the preferred height is 0, a text or
				// child estimate (or 8) replaces it. Later changes to the component's preferred
				// height do not update the floor.
				if(prefSize.height==0) prefSize.height=getRealPrefHeight(this._comp,8);
				this._signgleLineHeight=Math.max(singgleLineMinHeight,prefSize.height);
			}
		}

		void setSampleText(final String sammple)
		{
			this.sampleText=sammple;
		}

		void setCompVertAlignment(final int vAlign)
		{
			// Other values are ignored.
			if(vAlign==ALIGN_TOP||vAlign==ALIGN_CENTER||vAlign==ALIGN_BOTTOM)
			{
				this._compVertAlign=vAlign;
			}
		}

		//首选高度，跨行时加上其后各行的高度
		int getPreferredHeight(final List<ComponentRow> spaceRows, final int vGap)
		{
			int rowHeight;
			// The cell's own height, then for every further spanned row one row gap plus either
			// that space row's minimum height or this cell's floor. Example: span 3, a captured
			// floor of 60, gap 5, and a space row of minimum 8 right after: 60+13+65=138.
			rowHeight=getRealPrefHeight(_comp,_signgleLineHeight);

			ComponentRow compRow;
			SeparatorRow spaceRow;
			for(int kz=1; kz<this._rowSpan; kz++)
			{
				compRow=null;
				if(spaceRows!=null && spaceRows.size()>0)
				{
					compRow=findComponentRow(this._rowIndex+kz,spaceRows);
					if(compRow!=null && compRow instanceof SeparatorRow)
					{
						spaceRow=(SeparatorRow)compRow;
						rowHeight+=(spaceRow.getRowMinHeight(null,vGap)+vGap);
					}
				}
				if(compRow==null)
				{
					rowHeight+=(vGap+_signgleLineHeight);
				}
			}
			return rowHeight;
		}

		/**
		 *  布局时的组件高度；跨行时加上其后各行的高度。
		 */
		int getCompHeight(final int currHeight, final int minHeight, final int maxHeight, final List<ComponentRow>  spaceRows, final int vGap)
		{
			int rowHeight;

			// Like getPreferredHeight, but spanned space rows use their height interpolated
			// against the layout heights.
			rowHeight=getRealPrefHeight(_comp, _signgleLineHeight);
			ComponentRow compRow;
			SeparatorRow spaceRow;

			for(int kz=1; kz<this._rowSpan; kz++)
			{
				compRow=null;
				if(spaceRows!=null && spaceRows.size()>0)
				{
					compRow=findComponentRow(this._rowIndex+kz,spaceRows);
					if(compRow!=null && compRow instanceof SeparatorRow)
					{
						spaceRow=(SeparatorRow)compRow;
						rowHeight+=(spaceRow.getRowHeight(currHeight,minHeight,maxHeight)+vGap);
					}
				}
				if(compRow==null)
				{
					rowHeight+=(vGap+_signgleLineHeight);
				}
			}
			return rowHeight;
		}
		//------------------------------getCompHeight()

		/**
		*  最小宽度：固定列宽度，或组件文本、最小尺寸与样本文本宽度中的最大者，且小于容器宽度。
		*/
		protected int getMinWidth(final Container container, final Font containerFont, final List<FixedlColumnInfo> fixedColnList, final int horzMarginGap)
		{
			if(this._comp==null) return 0;
			// When every column of the span is fixed, their summed minimum widths with the gaps
			// between them are returned. Otherwise the result is the largest of the text width,
			// the component's minimum width (not used for LabelPane) and the sample text width. A
			// width reaching the container's width is cut to that width minus 20: 320 in a
			// 300-wide container gives 280.
			if(fixedColnList!=null && fixedColnList.size()>0)
			{
			   final int fixedWidth=checkFixedColumns(fixedColnList,horzMarginGap,SIZETYPE_MIN);
			   if(fixedWidth>0) return fixedWidth;
			}
			Font txtFont=this._comp.getFont();
			if(txtFont==null) txtFont=containerFont;
			int txtWidth,sampleWidth,n_min;

			txtWidth= GraphicsUtilities.getComponentTextWidth(this._comp,txtFont,debugInfo);
			if(!(this._comp instanceof LabelPane))
			{
				final Dimension dmMin=this._comp.getMinimumSize();
				if(dmMin!=null)
				{
					n_min=dmMin.width;
					if(txtWidth<n_min)
					{
						txtWidth=n_min;
					}
				}
			}

			if(this.sampleText!=null&&!this.sampleText.isEmpty())
			{
				sampleWidth= GraphicsUtilities.getTextWidth(this.sampleText,txtFont);
				if(txtWidth<sampleWidth) txtWidth=sampleWidth;
			}

			if(container!=null)
			{
				final Dimension dmSize=container.getSize();
				if(dmSize!=null&&dmSize.width>0&&txtWidth>=dmSize.width)
					txtWidth=dmSize.width-20;
			}
			return txtWidth;
		}

        /**
		*  最大宽度：固定列宽度，或组件最大宽度（不超过屏幕宽度）与首选宽度加1中的较大者。
		*/
		protected int getMaxWidth(final Font containerFont, final List<FixedlColumnInfo> fixedColnList, final int horzMarginGap)
		{
			// Without a component, the result is the screen width. When every spanned column is
			// fixed, their widths decide. Otherwise the component's maximum width is raised to its
			// text width, replaced by the screen width when negative or wider than the screen, and
			// the answer is at least the preferred width plus 1. Example: maximum 32767, screen
			// 3200 and preferred 120 give 3200.
			if(this._comp==null) return SYS_SCREEN_WIDTH;
			int fixedWidth=0;
			if(fixedColnList!=null&&fixedColnList.size()>0)
			{
				fixedWidth=checkFixedColumns(fixedColnList,horzMarginGap,SIZETYPE_MAX);
				if(fixedWidth>0) return fixedWidth;
			}
			Font txtFont=this._comp.getFont();
			if(txtFont==null) txtFont=containerFont;

			final int txtWidth= GraphicsUtilities.getComponentTextWidth(this._comp,txtFont,debugInfo);
			Dimension size=this._comp.getMaximumSize();
			if(size==null) size=new Dimension(txtWidth,0);

			if(txtWidth>0 && size.width<txtWidth)
			{
				size.width=txtWidth;
			}
			if(size.width<0||size.width>SYS_SCREEN_WIDTH)
			{
				size.width=SYS_SCREEN_WIDTH;
			}

			int calWidth= getRealPrefWidth(this._comp,txtFont);
			calWidth++;
			return Math.max(size.width,calWidth);
		}

		//所跨的各列均为固定宽度列时，返回其宽度之和加列间距，否则返回0
		protected int checkFixedColumns(final List<FixedlColumnInfo> fixedColnList, final int horzGap,final String contxt)
		{
			// Walks from the start column while the columns are fixed-width. Reaching the end of
			// the span returns their widths of the requested type summed, plus the gaps between
			// them; stopping earlier returns 0. Two fixed columns of 100 and 80 with a gap of 5
			// give 185. Margin-only entries stop the walk.
			int fixedWidth=0;
			if(fixedColnList!=null&&fixedColnList.size()>0)
			{
				final int endIndex=this._startColIndex+this._colSpan;
				int colIndex=this._startColIndex;
				FixedlColumnInfo  fixedInfo=isColumnFixed(colIndex,fixedColnList);

				for(; fixedInfo!=null&&fixedInfo._bFixedWidth&&colIndex<endIndex;)
				{
					if(contxt.equalsIgnoreCase(SIZETYPE_PREFD))
					{
						fixedWidth+=fixedInfo.getPreferredWidth();
					} else if(contxt.equalsIgnoreCase(SIZETYPE_MAX))
					{
						fixedWidth+=fixedInfo.getMaxWidth();
					} else if(contxt.equalsIgnoreCase(SIZETYPE_MIN))
					{
						fixedWidth+=fixedInfo.getMinWidth();
					}

					if(++colIndex<endIndex)
					{
						fixedInfo=isColumnFixed(colIndex,fixedColnList);
					}
				}
				if(colIndex<endIndex)
				{//未全部为FixedColumn
					fixedWidth=0;
				} else if(this._colSpan>1)
				{//加上所跨各列之间的间距
					fixedWidth+=((this._colSpan-1)*horzGap);
				}
			}
			return fixedWidth;
		}

        /**
		 *  首选宽度：固定列宽度，或组件的实际首选宽度；无组件时返回0。
		 */
		protected int getPreferredWidth(final Font containerFont,final List<FixedlColumnInfo> fixedColnList, final int horzMarginGap)
		{
			if(this._comp==null) return 0;
			Font txtFont=this._comp.getFont();
			if(txtFont==null) txtFont=containerFont;
			if(fixedColnList!=null && fixedColnList.size()>0)
			{
				final int fixedWidth=checkFixedColumns(fixedColnList,horzMarginGap,SIZETYPE_PREFD);
				if(fixedWidth>0) return fixedWidth;
			}
			return getRealPrefWidth(this._comp,txtFont);
		}

		//最小高度，跨行时加上其后各行的最小高度
		int getMinHeight(final List<ComponentRow>  spaceRows, final int vGap)
		{
			int rowHeight;

			// Gives the same value as getPreferredHeight: the own height comes from
			// getRealPrefHeight, and spanned space rows add their minimum height.
			rowHeight=getRealPrefHeight(_comp, _signgleLineHeight);

			ComponentRow compRow;
			SeparatorRow spaceRow;
			for(int kz=1; kz<this._rowSpan; kz++)
			{
				compRow=null;
				if(spaceRows!=null && spaceRows.size()>0)
				{
					compRow=findComponentRow(this._rowIndex+kz,spaceRows);
					if(compRow!=null && compRow instanceof SeparatorRow)
					{
						spaceRow=(SeparatorRow)compRow;
						rowHeight+=(vGap+spaceRow.getRowMinHeight(null,vGap));
					}
				}
				if(compRow==null)
				{
					rowHeight+=(vGap+_signgleLineHeight);
				}
			}
			return rowHeight;
		}

		protected int getMaxHeight()
		{
			// A placeholder answers with its floor. Otherwise the component's maximum height is
			// capped at the screen height (or set to it when negative) and raised to the floor.
			if(this._comp==null) return this._signgleLineHeight;
			final Dimension size=this._comp.getMaximumSize();
			if(size.height<0||size.height>=SYS_SCREEN_HEIGHT)
			{
				size.height=SYS_SCREEN_HEIGHT;
			}
			return Math.max(size.height,_signgleLineHeight);
		}
		//----------------------------------------

		//返回组件的首选高度，不小于其最小高度
		static int getRealPrefHeight(final Component comp,final int defaultMinHeight)
		{
			// When the component reports a non-zero preferred height, height stays 0 here and the
			// result is defaultMinHeight. Only a missing or zero preferred height leads to an
			// estimate: the height of "abcd" plus 1 for text components and buttons, or the spread
			// of child bottoms for containers. The result is always raised to the component's
			// minimum height. CompInfo passes its floor, which already holds the preferred height
			// captured at creation.
			int height=0;
			if(comp!=null)
			{
				final Dimension dm=comp.getPreferredSize();
				if(dm==null || dm.height==0)
				{
					if(comp instanceof JLabel||comp instanceof Label||comp instanceof JTextField||comp instanceof TextField||comp instanceof JCheckBox||comp instanceof Checkbox||comp instanceof JButton||comp instanceof Button||comp instanceof JTextArea||comp instanceof TextArea)
					{
						height=1+GraphicsUtilities.getTextHeight("abcd",comp.getFont());
					} else if(comp instanceof Container)
					{
						height=getHeightFromSubComps(comp);
					}
				}
			}
			if(height<=0) height=defaultMinHeight;

			if(comp!=null)
			{
				final Dimension dmMin=comp.getMinimumSize();
				if(dmMin!=null && height<dmMin.height)
				{
					height=dmMin.height;
				}
			}
			return height;
		}

		//指定组件的文本宽度、首选宽度和最小宽度中的最大者
		static int getRealPrefWidth(final Component comp, final Font containerFont)
		{
			// Largest of the text width, the preferred width and the minimum width; 0 without a
			// component.
			if(comp!=null)
			{
				Font txtFont=comp.getFont();
				if(txtFont==null) txtFont=containerFont;
				int txtWidth;
				txtWidth= GraphicsUtilities.getComponentTextWidth(comp,txtFont,debugInfo);
				final Dimension dmPref=comp.getPreferredSize();
				if(dmPref!=null && txtWidth<dmPref.width)
				{
					txtWidth=dmPref.width;
				}
				final Dimension dmMin=comp.getMinimumSize();
				if(dmMin!=null && txtWidth<dmMin.width)
				{
					txtWidth=dmMin.width;
				}
				return txtWidth;
			} else
			{
				return 0;
			}
		}

		//依据子组件底边的最小和最大位置估算容器高度
		static int getHeightFromSubComps(final Component comp)
		{
			// Distance between the highest and lowest bottom edges among the children's current
			// bounds: bottoms 20, 45 and 70 give 50. A single child, or children all at the same
			// bottom, give 0. minY uses 0 to mean unset, so a bottom edge at 0 does not stay as
			// the minimum.
			int rowHeight=0;
			if(comp instanceof Container)
			{
				final Container container=(Container)comp;
				final Component subComps[]=container.getComponents();
				Rectangle rcBounds;
				int minY=0,maxY=0,bottomY;

				if(subComps!=null && subComps.length>0)
				{
					for(int k=0; k<subComps.length; k++)
					{
						rcBounds=subComps[k].getBounds();
						if(rcBounds==null) continue;
						bottomY=(int)(rcBounds.getY()+rcBounds.getHeight());
						if(minY==0 || minY>bottomY)
						{
							minY=bottomY;
						}
						if(maxY<bottomY)
						{
							maxY=bottomY;
						}
					}
				}
				rowHeight=maxY-minY;
			}
			return rowHeight;
		}
	}

	//跨行组件在后续行中占据的空单元格
	private static class EmptyCellCompInfo extends CompInfo
	{
		/**
		 * Preferred, minimum and maximum width of the spanning component. It is null when that
		 * component's preferred or maximum width is not positive, and all three widths then answer
		 * 0.
		 */
		ScaledSize _compWidth=null;

		private EmptyCellCompInfo(final int rowIndex, final int colIndex, final int colSpan, final int singleLineHeight, final int preferredWidth, final int minWidth, int maxWidth)
		{
			// Row span 1 and no component; the maximum width is capped at the screen width first.
			super(null,rowIndex,colIndex,colSpan,1,singleLineHeight);
			if(maxWidth>SYS_SCREEN_WIDTH) maxWidth=SYS_SCREEN_WIDTH;
			this._compWidth=null;
			// The superclass sets the floor only when there is a component, so it is set here from
			// the height argument.
			this._signgleLineHeight=singleLineHeight;
			if(preferredWidth>0 && maxWidth>0)
			{
				this._compWidth=new ScaledSize(preferredWidth,minWidth,maxWidth);
			}
		}

		@Override
		protected int getMaxWidth(final Font containerFont, final List<FixedlColumnInfo> fixedColnList, final int horzMarginGap)
		{
			return (_compWidth!=null ? _compWidth.getMaxValue() : 0);
		}

		@Override
		protected int getMinWidth(final Container container, final Font containerFont, final List<FixedlColumnInfo> fixedColnList, final int horzMarginGap)
		{
			return (_compWidth!=null ? _compWidth.getMinValue() : 0);
		}

		@Override
		protected int getPreferredWidth(final Font containerFont, final List<FixedlColumnInfo> fixedColnList, final int horzMarginGap)
		{
			return (_compWidth!=null ? _compWidth.getPreferredValue() : 0);
		}
	}
	//--------------------------------------------------------------内部类：表格的一个空行或分隔线行----------------------------------------------------------

	private class SeparatorRow extends ComponentRow
	{
		/**
		 * Null for a pure space row.
		 */
		final JSeparator  _separatorComp;
		/**
		 * Row height range, interpolated against the container's height during layout.
		 */
		final ScaledSize _rowHeight;

		/**
		 * Space row: no container and no row list, so it never adds components or creates rows.
		 */
		private SeparatorRow(final int rowIndex, final int rowPreferredHeight, final int rowMinHeight, final int rowMaxHeight)
		{
			super(rowIndex,0,null,null);
			this._separatorComp        =null;
			this._rowHeight            =new ScaledSize(rowPreferredHeight,rowMinHeight,rowMaxHeight);
		}

		/**
		 * Height fixed at the separator's preferred height, or 4 without a separator.
		 */
		private SeparatorRow(final int rowIndex, final JSeparator separatorComp)
		{
			super(rowIndex,0,null,null);
			this._separatorComp        =separatorComp;
			if(_separatorComp!=null)
			{
				final Dimension dm=_separatorComp.getPreferredSize();
				_rowHeight=new ScaledSize(dm.height,dm.height,dm.height);
			} else
			{
				_rowHeight=new ScaledSize(4,4,4);
			}
		}

		/**
		 * Interpolates between the row's minimum and maximum heights by where currHeight falls
		 * between the layout's minimum and maximum heights; a fixed range gives the preferred
		 * height.
		 */
		protected int getRowHeight(final int currHeight, final int minHeight, final int maxHeight)
		{
			return this._rowHeight.getScaledValue(currHeight,minHeight,maxHeight);
		}

		//----------
		@Override
		protected int getRowAdvanceHeight(final int currHeight, final int minHeight, final int maxHeight, final List<ComponentRow> spaceRows, final int vGap)
		{
			return this._rowHeight.getScaledValue(currHeight,minHeight,maxHeight);
		}

		@Override
		protected int getComponentCount()
		{
			// 1 with a separator and 0 for a space row. layoutContainer handles these rows before
			// checking the count, and the width calculations skip them.
			return (_separatorComp!=null) ? 1 : 0;
		}
		//----------

		@Override
		protected int getRowPreferredHeight(final List<ComponentRow> spaceRows, final int vGap)
		{
			return this._rowHeight.getPreferredValue();
		}
		//--------------------------------

		@Override
		protected int getRowMinHeight(final List<ComponentRow>  spaceRows, final int vGap)
		{
			return this._rowHeight.getMinValue();
		}

		@Override
		protected int getRowMaxHeight()
		{
			return this._rowHeight.getMaxValue();
		}
	}

	private static class ScaledSize
	{
		/**
		 * After construction _minValue ≤ _preferredValue ≤ _maxValue always holds.
		 */
		int _preferredValue=0,_minValue=-1,_maxValue=-1;

		ScaledSize(final int preferredValue)
		{
			this._preferredValue =preferredValue;
			this._minValue       =preferredValue;
			this._maxValue       =preferredValue;
		}

		ScaledSize(final int preferredValue,final int minValue,final int maxValue)
		{
			this._minValue       =getMinOf3(preferredValue,minValue,maxValue);
			this._maxValue       =getMaxOf3(preferredValue,minValue,maxValue);
			// The preferred value becomes the middle of the three: their sum minus the smallest
			// and the largest. (10,4,7) gives minimum 4, maximum 10 and preferred 21-14=7, so a
			// preferred argument of 10 turns into 7.
			this._preferredValue =preferredValue+minValue+maxValue-(this._minValue+this._maxValue);
		}

		void reset(final int preferredValue,final int minValue,final int maxValue)
		{
			this._minValue       =getMinOf3(preferredValue,minValue,maxValue);
			this._maxValue       =getMaxOf3(preferredValue,minValue,maxValue);
			this._preferredValue =preferredValue+minValue+maxValue-(this._minValue+this._maxValue);
		}

		int getMinValue()
		{
			return this._minValue;
		}

		int getMaxValue()
		{
			return this._maxValue;
		}

		int getPreferredValue()
		{
			return this._preferredValue;
		}

		//----------
		//按scaleCurrent在[scaleMin,scaleMax]中的位置线性插值，结果限制在[_minValue,_maxValue]
		int getScaledValue(final int scaleCurrent, final int scaleMin, final int scaleMax)
		{
			// Linear interpolation between minimum and maximum, clamped to that range; the
			// preferred value is returned only when either range is empty. A value of 4 to 12 over
			// a scale of 300 to 500 gives 4+100*8/200=8 at 400, and 16 at 600, clamped to 12. At
			// the scale minimum the result is the minimum, not the preferred value.
			int retVal=this._preferredValue;
			if(scaleMax!=scaleMin && this._maxValue!=this._minValue)
			{
				retVal=this._minValue+(scaleCurrent-scaleMin)*(this._maxValue-this._minValue)/(scaleMax-scaleMin);
				if(retVal< this. _minValue) retVal=this. _minValue;
				if(retVal> this. _maxValue) retVal=this. _maxValue;
			}
			return retVal;
		}

		static int getMinOf3(final int value1, final int value2, final int value3)
		{
			return Math.min(value1,Math.min(value2,value3));
		}

		static int getMaxOf3(final int value1, final int value2, final int value3)
		{
			return Math.max(value1,Math.max(value2,value3));
		}
	}
	//--------------------------------------------------------------内部类：指定了宽度或额外间距的列----------------------------------------------------------
	static class FixedlColumnInfo
	{
		/**
		 * Column this entry applies to.
		 */
		int         _fixedColIndex=0;
		int         _leftExtraMargin=0,_rightExtraMargin=0;
		boolean     _bFixedWidth=false; //为否时，仅含指定的margin
		/**
		 * Null for margin-only entries, whose width getters then return 0.
		 */
		ScaledSize  _colnSize=null;

		/**
		 * Margin-only entry; the column is not fixed-width.
		 */
		private FixedlColumnInfo(final int colIndex,final int leftExtraMargin,final int rightExtraMargin)
		{
			_fixedColIndex=colIndex;
			_leftExtraMargin=leftExtraMargin;
			_rightExtraMargin=rightExtraMargin;
		}

		private FixedlColumnInfo(final int colIndex,final int width,final boolean  bFixedWidth)
		{
			_fixedColIndex=colIndex;
			_colnSize=new ScaledSize(width);
			_bFixedWidth=bFixedWidth;
		}

		private FixedlColumnInfo(final int colIndex,final int width,final int minWidth,final int maxWidth,final boolean  bFixedWidth)
		{
			_fixedColIndex=colIndex;
			_colnSize=new ScaledSize(width,minWidth,maxWidth);
			_bFixedWidth=bFixedWidth;
		}

		/**
		 * Scales the stored width range by currentWidth between minWidth and maxWidth; 0 without a
		 * range.
		 */
		private int getActualWidth(final int currentWidth,final int minWidth,final int maxWidth)
		{
			return (_colnSize!=null ?  _colnSize.getScaledValue(currentWidth,minWidth,maxWidth): 0);
		}

		private int getPreferredWidth()
		{
			return (_colnSize!=null ?  _colnSize.getPreferredValue(): 0);
		}

		private int getMinWidth()
		{
			return (_colnSize!=null ?  _colnSize.getMinValue(): 0);
		}

		private int getMaxWidth()
		{
			return (_colnSize!=null ?  _colnSize.getMaxValue(): 0);
		}

		private void setWidth(final int width, final int minWidth, final int maxWidth)
		{
			if(_colnSize==null)
			{
				_colnSize=new ScaledSize(width,minWidth,maxWidth);
			} else
			{
				_colnSize.reset(width,minWidth,maxWidth);
			}
		}

		/**
		 * Moves the range while keeping its spread: the difference from the old preferred value is
		 * added to the minimum and the maximum. Without a range, all three become the new width.
		 */
		private void setWidth(final int widthPrefer)
		{
			if(_colnSize==null)
			{
				_colnSize=new ScaledSize(widthPrefer,widthPrefer,widthPrefer);
			} else
			{
				int diff=widthPrefer-_colnSize.getPreferredValue();
				final int newMin=_colnSize.getMinValue()+diff;
				final int newMax=_colnSize.getMaxValue()+diff;
				_colnSize.reset(widthPrefer,newMin,newMax);
			}
		}

		private void setMargins(final int leftMargin,final int rightMargin)
		{
        	_leftExtraMargin=leftMargin;
			_rightExtraMargin=rightMargin;
		}
	}

	/**
	 * JPanel for a table cell that places its own children in setBounds. Left-group children go
	 * from the left edge rightward and right-group children from the right edge, sized by one of
	 * four styles, unless an external layout manager is set. Its size methods derive from the
	 * children's sizes in the same style.
	 */
	public static class PlaceHolderPane extends JPanel
	{
		List<Component> _flowLeftComps=null;
		List<Component> _flowRightComps=null;
		int            _layoutStyle;
		final int           _horiGap;
		/**
		 * When true, every child is stretched to the pane's full height instead of its own.
		 */
		boolean        _useCommonHeight=false;
		/**
		 * Vertical alignment per child. Only center and bottom are stored; children without an
		 * entry are aligned to the top.
		 */
		Map<Component,Integer> verticalAlgned=null;

		/**
		 * Styles: 0 packs children at their minimum widths, 1 gives every child the widest minimum
		 * width, 2 divides the pane width equally, 3 divides it in proportion to preferred widths,
		 * and 4 marks an external layout manager.
		 */
		final public static int LAYOUT_MINWIDTH=0;
		final public static int LAYOUT_MINWIDTH_EQUALWIDTH=1;
		final public static int LAYOUT_FILLPANE_EQUALWIDTH=2;
		final public static int LAYOUT_FILLPANE_PROPORTIONAL=3;
		final private static int LAYOUT_EXTERNAL=4;

		/**
		 * Widths for style 3, reused between calls: left children first, then right children from
		 * last to first.
		 */
		private int[] scratchBuffer=null;

		PlaceHolderPane(final int horiGap)
		{
			// super.setLayout bypasses the override below, so the style is not switched to
			// external; the style is then set explicitly.
			super.setLayout(null);
			this._horiGap=horiGap;
			this._layoutStyle=LAYOUT_MINWIDTH;
		}

		public void useCommonMaxHeight()
		{
			_useCommonHeight=true;
		}

		@Override
		public void setLayout(final LayoutManager layout)
		{
			// A non-null manager switches the pane to external layout. null only resets the style
			// to 0; the manager installed earlier stays, but the pane's own size methods and
			// setBounds ignore it.
			if(layout!=null)
			{
				super.setLayout(layout);
				_layoutStyle=LAYOUT_EXTERNAL;
			} else
			{
				_layoutStyle=LAYOUT_MINWIDTH;
			}
		}

		/**
		 *  指定布局模式。
		 */
		public void setLayoutStyle(int styleType)
		{
			// A negative value becomes 0, and values wrap modulo 4, so 5 selects style 1 and the
			// external style 4 cannot be chosen here; setLayout sets that one.
			if(styleType<0) styleType=0;
			_layoutStyle=styleType % 4;
		}

		public void setVerticalAlign(final Component comp,final int align)
		{
			// Top and other values are not stored, so an earlier center or bottom entry for the
			// component cannot be reset to top here.
			if(align==TabularLayout.CompInfo.ALIGN_CENTER||align==TabularLayout.CompInfo.ALIGN_BOTTOM)
			{
				if(verticalAlgned==null)
				{
					verticalAlgned=new HashMap<Component,Integer>();
				}
				verticalAlgned.put(comp,align);
			}
		}

		private int getVerticalAlign(final Component comp)
		{
			if(verticalAlgned!=null && verticalAlgned.containsKey(comp))
			{
				return verticalAlgned.get(comp);
			}
			return TabularLayout.CompInfo.ALIGN_TOP;//默认顶对齐
		}

		public void addComponentLeft(final Component comp)
		{
			if(_flowLeftComps==null) _flowLeftComps=new ArrayList<Component>();
			_flowLeftComps.add(comp);
			this.add(comp);

			// Under styles 0 and 1, the child's minimum width is raised to fit its text plus 5
			// pixels on each side. The style in force when the child is added decides; a style set
			// later does not revisit children already added.
			if(_layoutStyle==LAYOUT_MINWIDTH||_layoutStyle==LAYOUT_MINWIDTH_EQUALWIDTH)
			{
				setComponentFitContentWidth(comp,5,comp.getFont(),null);
			}
		}

		public void addComponentRight(final Component comp)
		{
			if(_flowRightComps==null) _flowRightComps=new ArrayList<Component>();
			_flowRightComps.add(comp);
			this.add(comp);
			if(_layoutStyle==LAYOUT_MINWIDTH||_layoutStyle==LAYOUT_MINWIDTH_EQUALWIDTH)
			{
				setComponentFitContentWidth(comp,5,comp.getFont(),null);
			}
		}

		@Override
		public Dimension getMinimumSize()
		{
			// Style 0 sums minimum widths with gaps only inside each group: left children of 50
			// and 60 and a right child of 40, with gap 5, give 155. Styles 1 to 3 use the widest
			// minimum times the count, plus a gap before, between and after: three children with a
			// widest minimum of 60 give 200. The height is the tallest minimum.
			if(_layoutStyle==LAYOUT_EXTERNAL)
			{
				final LayoutManager  layout=super.getLayout();
				if(layout!=null)
				{
					return layout.minimumLayoutSize(this);
				}
			}

			int widthReturn=0,maxHeight=0;
			int totalCount,maxWidth;
			Dimension dm=null;

			if(_layoutStyle==LAYOUT_MINWIDTH)
			{
				if(_flowLeftComps!=null)
				{
					for(int index=0; index<_flowLeftComps.size(); index++)
					{
						dm=_flowLeftComps.get(index).getMinimumSize();
						widthReturn+=(dm.width+_horiGap);
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
					widthReturn-=_horiGap;
				}

				if(_flowRightComps!=null)
				{
					for(int index=0; index<_flowRightComps.size(); index++)
					{
						dm=_flowRightComps.get(index).getMinimumSize();
						widthReturn+=(dm.width+_horiGap);
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
					widthReturn-=_horiGap;
				}
			} else if(_layoutStyle==LAYOUT_MINWIDTH_EQUALWIDTH || _layoutStyle==LAYOUT_FILLPANE_EQUALWIDTH || _layoutStyle==LAYOUT_FILLPANE_PROPORTIONAL)
			{
				maxWidth=0;
				totalCount=0;
				if(_flowLeftComps!=null)
				{
					totalCount=_flowLeftComps.size();
					for(int index=0; index<_flowLeftComps.size(); index++)
					{
						dm=_flowLeftComps.get(index).getMinimumSize();
						if(maxWidth<dm.width) maxWidth=dm.width;
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
				}

				if(_flowRightComps!=null)
				{
					totalCount+=_flowRightComps.size();
					for(int index=0; index<_flowRightComps.size(); index++)
					{
						dm=_flowRightComps.get(index).getMinimumSize();
						if(maxWidth<dm.width) maxWidth=dm.width;
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
				}
				widthReturn=maxWidth*totalCount+(totalCount+1)*_horiGap;
			}
			if(dm==null) dm=new Dimension(0,0); //no any components
			dm.width=widthReturn;
			dm.height=maxHeight;
			return dm;
		}

		@Override
		public Dimension getPreferredSize()
		{
			// Same sums as getMinimumSize, using preferred sizes.
			if(_layoutStyle==LAYOUT_EXTERNAL)
			{
				final LayoutManager  layout=super.getLayout();
				if(layout!=null)
				{
					return layout.preferredLayoutSize(this);
				}
			}

			int widthReturn=0,maxHeight=0;
			int totalCount,maxWidth;
			Dimension dm=null;

			if(_layoutStyle==LAYOUT_MINWIDTH)
			{
				if(_flowLeftComps!=null)
				{
					for(int index=0; index<_flowLeftComps.size(); index++)
					{
						dm=_flowLeftComps.get(index).getPreferredSize();
						widthReturn+=(dm.width+_horiGap);
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
					widthReturn-=_horiGap;
				}

				if(_flowRightComps!=null)
				{
					for(int index=0; index<_flowRightComps.size(); index++)
					{
						dm=_flowRightComps.get(index).getPreferredSize();
						widthReturn+=(dm.width+_horiGap);
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
					widthReturn-=_horiGap;
				}
			} else if(_layoutStyle==LAYOUT_MINWIDTH_EQUALWIDTH || _layoutStyle==LAYOUT_FILLPANE_EQUALWIDTH || _layoutStyle==LAYOUT_FILLPANE_PROPORTIONAL)
			{
				maxWidth=0;
				totalCount=0;
				if(_flowLeftComps!=null)
				{
					totalCount=_flowLeftComps.size();
					for(int index=0; index<_flowLeftComps.size(); index++)
					{
						dm=_flowLeftComps.get(index).getPreferredSize();
						if(maxWidth<dm.width) maxWidth=dm.width;
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
				}

				if(_flowRightComps!=null)
				{
					totalCount+=_flowRightComps.size();
					for(int index=0; index<_flowRightComps.size(); index++)
					{
						dm=_flowRightComps.get(index).getPreferredSize();
						if(maxWidth<dm.width) maxWidth=dm.width;
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
				}
				widthReturn=maxWidth*totalCount+(totalCount+1)*_horiGap;
			}
			if(dm==null) dm=new Dimension(0,0); //no any components
			dm.width=widthReturn;
			dm.height=maxHeight;
			return dm;
		}

		@Override
		public Dimension getMaximumSize()
		{
			if(_layoutStyle==LAYOUT_EXTERNAL)
			{
				final LayoutManager  layout=super.getLayout();
				if(layout!=null && (layout instanceof LayoutManager2))
				{
					return ((LayoutManager2)layout).maximumLayoutSize(this);
				}
			}
			// The inherited maximum is returned whenever it is not null, so the computation below
			// runs only when it is null.
			final Dimension dmParentMax=super.getMaximumSize();
			if(dmParentMax!=null)
			{
				return dmParentMax;
			}

			int widthReturn=0,maxHeight=0;
			int totalCount,maxWidth;
			Dimension dm=null;

			if(_layoutStyle==LAYOUT_MINWIDTH)
			{
				if(_flowLeftComps!=null)
				{
					for(int index=0; index<_flowLeftComps.size(); index++)
					{
						dm=_flowLeftComps.get(index).getMaximumSize();
						widthReturn+=(dm.width+_horiGap);
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
					widthReturn-=_horiGap;
				}

				if(_flowRightComps!=null)
				{
					for(int index=0; index<_flowRightComps.size(); index++)
					{
						dm=_flowRightComps.get(index).getMaximumSize();
						widthReturn+=(dm.width+_horiGap);
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
					widthReturn-=_horiGap;
				}
			} else if(_layoutStyle==LAYOUT_MINWIDTH_EQUALWIDTH || _layoutStyle==LAYOUT_FILLPANE_EQUALWIDTH)
			{
				maxWidth=0;
				totalCount=0;
				if(_flowLeftComps!=null)
				{
					totalCount=_flowLeftComps.size();
					for(int index=0; index<_flowLeftComps.size(); index++)
					{
						dm=_flowLeftComps.get(index).getMaximumSize();
						if(maxWidth<dm.width) maxWidth=dm.width;
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
				}

				if(_flowRightComps!=null)
				{
					totalCount+=_flowRightComps.size();
					for(int index=0; index<_flowRightComps.size(); index++)
					{
						dm=_flowRightComps.get(index).getMaximumSize();
						if(maxWidth<dm.width) maxWidth=dm.width;
						if(maxHeight<dm.height) maxHeight=dm.height;
					}
				}
				widthReturn=maxWidth*totalCount+(totalCount+1)*_horiGap;
			}
			if(dm==null) dm=new Dimension(0,0); //no any components
			dm.width=widthReturn;
			dm.height=maxHeight;
			return dm;
		}

		@Override
		public Insets getInsets()
		{
			// Children are placed from the pane's corner, with no border space.
			return ZERO_INSETS;
		}

		private int getComponentYStart(final Component comp,final int compHeight,final int rowHeight)
		{
			// Offsets for center and bottom are never negative: a 20-pixel child in a 30-pixel row
			// gets 5 or 10, and a taller child gets 0.
			final int valign=getVerticalAlign(comp);
			if(valign>=0 && valign!=TabularLayout.CompInfo.ALIGN_TOP)
			{
				return valign==TabularLayout.CompInfo.ALIGN_CENTER ? Math.max(0,(rowHeight-compHeight)/2) : Math.max(0,rowHeight-compHeight);
			}
			return 0;//顶对齐
		}

		@Override
		public void setBounds(final int _x,final int _y,final int _width,final int _height)
		{
			Component comp;
			int index,maxWidth;
			int totalCount;
			int x;
			Dimension dm=null;

			// The pane's own bounds are set first. Children are repositioned on every call unless
			// an external manager is in charge.
			super.setBounds(_x,_y,_width,_height);
			if(_layoutStyle==LAYOUT_EXTERNAL) return;

			this.getInsets();

			// Style 0: left children at their minimum widths from x 0; right children from the
			// right edge inward, with the first one rightmost. A width of 300 with minimums 60 and
			// 50 and a gap of 5 puts the right children at 240 and 185. Heights are capped at the
			// pane's height.
			if(_layoutStyle==LAYOUT_MINWIDTH)
			{
				if(_flowLeftComps!=null)
				{
					x=0;
					for(index=0; index<_flowLeftComps.size(); index++)
					{
						comp=_flowLeftComps.get(index);
						dm=comp.getMinimumSize();
						if(dm.height>_height) dm.height=_height;
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;

						comp.setBounds(x,yStart,dm.width,drawHeight);
						x+=(dm.width+_horiGap);
					}
				}

				if(_flowRightComps!=null)
				{
					x=_width;
					for(index=0; index<_flowRightComps.size(); index++)
					{
						comp=_flowRightComps.get(index);
						dm=comp.getMinimumSize();
						if(dm.height>_height) dm.height=_height;
						x-=(dm.width);
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;

						comp.setBounds(x,yStart,dm.width,drawHeight);
						x-=_horiGap;
					}
				}
			} else if(_layoutStyle==LAYOUT_MINWIDTH_EQUALWIDTH)
			{
				// Style 1: every child gets the widest minimum width among all children, and both
				// groups are placed as in style 0 with that width.
				maxWidth=0; //最终确定宽度
				if(_flowLeftComps!=null)
				{
					for(index=0; index<_flowLeftComps.size(); index++)
					{
						comp=_flowLeftComps.get(index);
						dm=comp.getMinimumSize();
						if(dm!=null && maxWidth<dm.width) maxWidth=dm.width;
					}
				}
				if(_flowRightComps!=null)
				{
					for(index=0; index<_flowRightComps.size(); index++)
					{
						comp=_flowRightComps.get(index);
						dm=comp.getMinimumSize();
						if(dm!=null && maxWidth<dm.width) maxWidth=dm.width;
					}
				}
				final int widthNGap=maxWidth+_horiGap;

				if(_flowLeftComps!=null)
				{
					x=0;
					for(index=0; index<_flowLeftComps.size(); index++)
					{
						comp=_flowLeftComps.get(index);
						dm=comp.getMinimumSize();
						if(dm.height>_height) dm.height=_height;
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;

						comp.setBounds(x,yStart,maxWidth,drawHeight);
						x+=widthNGap;
					}
				}

				if(_flowRightComps!=null)
				{
					x=_width-maxWidth;
					for(index=0; index<_flowRightComps.size(); index++)
					{
						comp=_flowRightComps.get(index);
						dm=comp.getMinimumSize();
						if(dm.height>_height) dm.height=_height;
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;

						comp.setBounds(x,yStart,maxWidth,drawHeight);
						x-=widthNGap;
					}
				}
			} else if(_layoutStyle==LAYOUT_FILLPANE_EQUALWIDTH)
			{
				// Style 2: the pane width minus the gaps between all children is divided equally,
				// and the first children get the remainder pixels. A width of 310 with three
				// children and a gap of 5 gives 100 each, at 0, 105 and 210. Right children
				// continue after the left ones, in reverse list order.
				totalCount=0;
				if(_flowLeftComps!=null)
				{
					totalCount=_flowLeftComps.size();
				}
				if(_flowRightComps!=null)
				{
					totalCount+=_flowRightComps.size();
				}
				if(totalCount==0) return; //没有组件
				final int totalWidth=_width-((totalCount-1)*_horiGap);
				final int averageWidth=totalWidth/totalCount;
				final int remain=totalWidth%totalCount;
				int positionX=0;
				index=0;

				if(_flowLeftComps!=null)
				{
					for(index=0; index<_flowLeftComps.size(); index++)
					{
						comp=_flowLeftComps.get(index);
						dm=comp.getPreferredSize();
						dm.width=averageWidth;
						if(index<remain) dm.width++;
						if(dm.height>_height) dm.height=_height;
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;

						comp.setBounds(positionX,yStart,dm.width,drawHeight);
						positionX+=(dm.width+_horiGap);
					}
				}

				if(_flowRightComps!=null)
				{
					for(int k=_flowRightComps.size()-1; k>=0; k--)
					{
						comp=_flowRightComps.get(k);
						dm=comp.getPreferredSize();
						dm.width=averageWidth;
						// index keeps counting past the left children, so remainder pixels go to
						// the first children across both groups.
						if(index<remain) dm.width++;
						if(dm.height>_height) dm.height=_height;
						final Dimension dmMax=comp.getMaximumSize();
						boolean maxChanged=false;
						if(dmMax.width<dm.width)
						{
							dmMax.width=dm.width;
							maxChanged=true;
						}
						if(dmMax.height<dm.height)
						{
							dmMax.height=dm.height;
							maxChanged=true;
						}
						// A child's maximum size is raised when it is smaller than the assigned
						// size. After setBounds, setSize applies the width again with a height one
						// pixel less than dm.height.
						if(maxChanged) comp.setMaximumSize(dmMax);
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;
						comp.setBounds(positionX,yStart,dm.width,drawHeight);
						comp.setSize(dm.width,dm.height-1);
						positionX+=(dm.width+_horiGap);
						index++;
					}
				}
			} else if(_layoutStyle==LAYOUT_FILLPANE_PROPORTIONAL)
			{
				// Style 3: each child gets its preferred width plus a share of the leftover in
				// proportion to it. Pixels lost to integer division are handed out afterwards, an
				// even amount per child and then one each from the first child. Example: width
				// 216, two left children preferring 60 and 40, gap 5: the leftover of 111 gives 66
				// and 44, one pixel remains, so the widths are 127 and 84. A pane narrower than
				// the preferred total shrinks the widths in the same proportion.
				totalCount=0;
				int totalUsedSize=0;
				index=0;
				if(_flowLeftComps!=null)
				{
					totalCount=_flowLeftComps.size();
				}
				if(_flowRightComps!=null)
				{
					totalCount+=_flowRightComps.size();
				}

				if(totalCount==0) return; //没有组件
				if(scratchBuffer==null || scratchBuffer.length<totalCount)
				{
					scratchBuffer=new int[totalCount];
				}
				if(_flowLeftComps!=null)
				{
					for(index=0; index<_flowLeftComps.size(); index++)
					{ //记录各组件的首选宽度及其总和
						comp=_flowLeftComps.get(index);
						dm=comp.getPreferredSize();
						totalUsedSize+=dm.width;
						scratchBuffer[index]=dm.width;
					}
				}

				if(_flowRightComps!=null)
				{
					for(int k=_flowRightComps.size()-1; k>=0; k--)
					{
						comp=_flowRightComps.get(k);
						dm=comp.getPreferredSize();
						totalUsedSize+=dm.width;
						scratchBuffer[index]=dm.width;
						index++;
					}
				}

				final int remainWidth=_width-(totalUsedSize+(totalCount-1)*_horiGap);
				// When both are 0, nothing is placed.
				if(remainWidth==0 && totalUsedSize==0) return;

				int actualUsed=0;
				int additionSize=0;
				index=0;
				if(_flowLeftComps!=null)
				{
					for(index=0; index<_flowLeftComps.size(); index++)
					{ //按首选宽度比例分配剩余空间
						additionSize=scratchBuffer[index]*remainWidth/totalUsedSize;
						scratchBuffer[index]+=additionSize;
						actualUsed+=additionSize;
					}
				}

				if(_flowRightComps!=null)
				{
					for(int k=_flowRightComps.size()-1; k>=0; k--)
					{
						additionSize=scratchBuffer[index]*remainWidth/totalUsedSize;
						scratchBuffer[index]+=additionSize;
						actualUsed+=additionSize;
						index++;
					}
				}
				if(actualUsed<remainWidth)
				{//不足的再平均加一些
					int extraWidth=remainWidth-actualUsed;
					int avgWidth=extraWidth/totalCount;
					index=0;
					if(avgWidth==0) avgWidth=1;
					if(_flowLeftComps!=null)
					{
						for(index=0; index<_flowLeftComps.size() && extraWidth>0; index++)
						{
							scratchBuffer[index]+=avgWidth;
							extraWidth-=avgWidth;
						}
					}
					if(_flowRightComps!=null && extraWidth>0)
					{
						for(int k=_flowRightComps.size()-1; k>=0 && extraWidth>0; k--)
						{
							scratchBuffer[index]+=avgWidth;
							extraWidth-=avgWidth;
							index++;
						}
					}

					//再逐个像素累加
					index=0;
					if(_flowLeftComps!=null && extraWidth>0)
					{
						for(index=0; index<_flowLeftComps.size() && extraWidth>0; index++)
						{
							scratchBuffer[index]++;
							extraWidth--;
						}
					}
					if(_flowRightComps!=null && extraWidth>0)
					{
						for(int k=_flowRightComps.size()-1; k>=0 && extraWidth>0; k--)
						{
							scratchBuffer[index]++;
							extraWidth--;
							index++;
						}
					}
				}

				int positionX=0;
				index=0;
				if(_flowLeftComps!=null)
				{ //按比例绘制
					for(index=0; index<_flowLeftComps.size(); index++)
					{
						comp=_flowLeftComps.get(index);
						dm=comp.getPreferredSize();
						if(dm.height>_height) dm.height=_height;
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;
						comp.setBounds(positionX,yStart,scratchBuffer[index],drawHeight);
						positionX+=(scratchBuffer[index]+_horiGap);
					}
				}

				if(_flowRightComps!=null)
				{ //按比例绘制
					for(int k=_flowRightComps.size()-1; k>=0; k--)
					{
						comp=_flowRightComps.get(k);
						dm=comp.getPreferredSize();
						if(dm.height>_height) dm.height=_height;
						final int yStart=getComponentYStart(comp,dm.height,_height);
						final int drawHeight=_useCommonHeight ? _height : dm.height;
						comp.setBounds(positionX,yStart,scratchBuffer[index],drawHeight);
						positionX+=(scratchBuffer[index]+_horiGap);
						index++;
					}
				}
			}
		}
	}
	//--------------------内部类---------------------

	//两个组件叠放在同一位置、同样大小
	static class ShowHidePane extends JPanel
	{
		/**
		 * The two stacked children; this pane never changes their visibility.
		 */
		final Component comp1,comp2;
		Dimension                lastSize=new Dimension(0,0);

		//----------
		public ShowHidePane(final Component compE,final Component compD)
		{
			this.comp1 =compE;
			this.comp2 =compD;
			this.setLayout(null);
			this.add(compE);
			this.add(compD);

			// getPreferredSize here is the override below, the larger of the two children's
			// preferred sizes; both children get it and it is remembered.
			final Dimension  pefDim=this.getPreferredSize();
			if(pefDim!=null && pefDim.width>0)
			{
				this.comp1.setBounds(0,0,pefDim.width,pefDim.height);
				this.comp2.setBounds(0,0,pefDim.width,pefDim.height);
				this.lastSize.width =pefDim.width;
				this.lastSize.height=pefDim.height;
			}
		}

		@Override
		public void setBounds(final int x, final int y, final int width, final int height)
		{
			super.setBounds(x,y,width,height);
			// Children are resized only when the size differs from the last one applied.
			if(width!=lastSize.width ||height!=lastSize.height)
			{
				if(this.comp1!=null) this.comp1.setBounds(0,0,width,height);
				if(this.comp2!=null) this.comp2.setBounds(0,0,width,height);

				lastSize.width=width;
				lastSize.height=height;
			}
		}

		@Override
		public Insets getInsets()
		{
			return ZERO_INSETS;
		}

		@Override
		public Dimension getMaximumSize()
		{
			// Each dimension is the larger of the two children's maxima, and 0x0 without children;
			// getMinimumSize and getPreferredSize below follow the same scheme.
			Dimension size=null,size2;
			if(this.comp1!=null)
			{
				size=this.comp1.getMaximumSize();
			}
			if(this.comp2!=null)
			{
				size2=this.comp2.getMaximumSize();
				if(size2!=null)
				{
					if(size!=null)
					{
						size.width=Math.max(size.width,size2.width);
						size.height=Math.max(size.height,size2.height);
					} else
					{
						size=size2;
					}
				}
			}
			if(size==null) size=new Dimension(0,0);
			return size;
		}

		@Override
		public Dimension getMinimumSize()
		{
			Dimension size=null,size2;
			if(this.comp1!=null)
			{
				size=this.comp1.getMinimumSize();
			}
			if(this.comp2!=null)
			{
				size2=this.comp2.getMinimumSize();
				if(size2!=null)
				{
					if(size!=null)
					{
						size.width=Math.max(size.width,size2.width);
						size.height=Math.max(size.height,size2.height);
					} else
					{
						size=size2;
					}
				}
			}
			if(size==null) size=new Dimension(0,0);
			return size;
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension size=null,size2;
			if(this.comp1!=null)
			{
				size=this.comp1.getPreferredSize();
			}
			if(this.comp2!=null)
			{
				size2=this.comp2.getPreferredSize();
				if(size2!=null)
				{
					if(size!=null)
					{
						size.width=Math.max(size.width,size2.width);
						size.height=Math.max(size.height,size2.height);
					} else
					{
						size=size2;
					}
				}
			}
			if(size==null) size=new Dimension(0,0);
			return size;
		}
	}

	/**
	 * Panel laid out by its own TabularLayout, whose preferred size is the layout's minimum size,
	 * so it stays as short as its rows allow. Its insets take top and bottom from
	 * setVerticalInsets (0 by default) and left and right from the border, copied when the
	 * preferred size is queried.
	 */
	public static class MinHeightPanel extends JPanel
	{
		final TabularLayout tbLayout;
		/**
		 * Returned by getInsets, so TabularLayout reads these values.
		 */
		final Insets  insets=new Insets(0,0,0,0);

		public MinHeightPanel(final int hGap,final int vGap,final int maxColumn)
		{
			tbLayout=new TabularLayout(this,hGap,vGap,maxColumn);
			this.setLayout(tbLayout);
			final Insets  local=getInsets();
			if(local!=null)
			{
				insets.top=0;
				insets.bottom=0;
				insets.left=local.left;
				insets.right=local.right;
			}
		}

		public MinHeightPanel(final int hGap,final int vGap)
		{
			tbLayout=new TabularLayout(this,hGap,vGap,1);
			this.setLayout(tbLayout);
			final Insets  local=getInsets();
			if(local!=null)
			{
				insets.top=0;
				insets.bottom=0;
				insets.left=local.left;
				insets.right=local.right;
			}
		}

		@Override
		public Dimension getPreferredSize()
		{
			// super.getInsets gives the border's insets; only left and right are copied.
			final Insets  local=super.getInsets();
			if(local!=null)
			{
				insets.left=local.left;
				insets.right=local.right;
			}
			// preferredLayoutSize is called for its effect on the layout's cache, and the cached
			// minimum object itself is returned.
			tbLayout.preferredLayoutSize(this);
			return tbLayout._internGetMinSize();
		}

		@Override
		public Insets getInsets()
		{
			return insets;
		}

		public void setVerticalInsets(final int top, final int bottom)
		{
			// Negative values become 0.
			insets.top=Math.max(0,top);
			insets.bottom=Math.max(0,bottom);
		}
	}
	//-------------------------------------------------------------------

	//缓存的首选、最小和最大布局尺寸，宿容器尺寸改变时失效
	static class LayoutSizesInfo
	{
		/**
		 * Container size the cached values belong to; -1 marks that none was recorded.
		 */
		final Dimension dmPaneDoc=new Dimension(-1,-1);
		final Dimension prefSize=new Dimension(0,0);
		final Dimension minSize=new Dimension(0,0);
		final Dimension maxSize=new Dimension(0,0);

		void settleOnDocSize(final Dimension allocated)
		{
			// Only a size that is positive in both dimensions is recorded.
			if(allocated!=null && allocated.width>0 && allocated.height>0)
			{
				dmPaneDoc.width =allocated.width;
				dmPaneDoc.height=allocated.height;
			}
		}

		boolean isSizeEmpty(final Dimension allocated,final String sizeType)
		{
			// When a size was recorded and the container's width now differs, all three cached
			// sizes are reset and the new size is recorded, so the caller recomputes.
			final boolean hasNewSize=dmPaneDoc.width>0 && allocated.width!=dmPaneDoc.width || dmPaneDoc.height>0 && allocated.width!=dmPaneDoc.width;
			if(allocated!=null && hasNewSize)
			{
				minSize.width =0;
				minSize.height=0;
				maxSize.width =0;
				maxSize.height=0;
				prefSize.width =0;
				prefSize.height=0;
				dmPaneDoc.width =allocated.width;
				dmPaneDoc.height=allocated.height;
				return true;
			}
			if(allocated!=null && dmPaneDoc.width!=allocated.width)
			{
				dmPaneDoc.width=allocated.width;
			}
			if(allocated!=null && dmPaneDoc.height!=allocated.height)
			{
				dmPaneDoc.height=allocated.height;
			}
			// Otherwise the requested cached size counts as empty when either of its dimensions is
			// not positive.
			if(sizeType.equalsIgnoreCase(SIZETYPE_PREFD))
			{
				return prefSize.width<=0 || prefSize.height<=0;
			} else if(sizeType.equalsIgnoreCase(SIZETYPE_MIN))
			{
			   return minSize.width<=0 ||minSize.height<=0;
			}
			return maxSize.width<=0 ||maxSize.height<=0;
		}

		//只返回对象
		Dimension getSize(final String sizeType)
		{
			// Returns the live cached objects; unknown type names fall through to the maximum.
			if(sizeType.equalsIgnoreCase(SIZETYPE_PREFD))
			{
				return prefSize;
			} else if(sizeType.equalsIgnoreCase(SIZETYPE_MIN))
			{
			   return minSize;
			}
			return maxSize;
		}

		void setSize(final int width, final int height, final String sizeType)
		{
			// Keeps minimum ≤ preferred ≤ maximum as sizes are stored: a preferred size is raised
			// to the minimum, a new minimum raises the preferred size, and a maximum is raised to
			// the preferred size. Storing a minimum of 200x100 and then a preferred size of
			// 180x120 gives a preferred size of 200x120.
			if(sizeType.equalsIgnoreCase(SIZETYPE_PREFD))
			{
				prefSize.width =Math.max(minSize.width,width);
				prefSize.height=Math.max(minSize.height,height);
			} else if(sizeType.equalsIgnoreCase(SIZETYPE_MIN))
			{
			   minSize.width   =width;
			   minSize.height  =height;
			   if(width>prefSize.width) prefSize.width=width;
			   if(height>prefSize.height) prefSize.height=height;
			} else
			{
				maxSize.width  =Math.max(prefSize.width,width);
				maxSize.height =Math.max(prefSize.height,height);
			}
		}
	}
}

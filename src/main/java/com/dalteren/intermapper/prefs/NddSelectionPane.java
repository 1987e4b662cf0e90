/*
 * Provides a preferences tab for choosing how new devices are detected: through the Flows server,
 * through scheduled auto-discovery, or both, with a weekly grid of 30-minute start slots. The
 * constructor seeds the mode fields from the connection and queues a request for the
 * "pref.nddmodes" preferences. handleKaliResponse parses that reply into the mode fields and the
 * schedule string, refreshes the controls on the event thread, and starts a timer that polls
 * whether the Flows server is running. Checkbox clicks push mode changes to the connection at
 * once. getChanges stops the poll and returns the remaining differences as one XML pref list.
 * Schedule strings are run-length compressed when sent and expanded when received.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.AutoDiscoverDialog;
import com.dalteren.intermapper.AutoDiscoverPane;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Preference/Properties dialog tab to turn on/off New Device Detection mechanism.
 *
 */
public class NddSelectionPane extends ServerSettingsPane implements KaliEventListener, ActionListener {

	/**
	 * Status line above the Flows checkboxes; its text and colour are switched in updateUIControls
	 * by imflowsRunning, and it gets the shared bold font in the constructor.
	 */
	protected final JLabel           ndd_by_flows_label	= new JLabel( "");
	protected final JCheckBox        ndd_ByFlows_withflows		= new JCheckBox( GUIResources.getText( "button", "Run New Device Detection with Flows server"));
	/**
	 * Only meaningful as a sub-option of ndd_ByFlows_withflows: it is enabled only while that box
	 * is checked, and createPrefXML ignores it when that box is clear.
	 */
	protected final JCheckBox        ndd_ByFlows_noflows		= new JCheckBox( GUIResources.getText( "button", "Turn off Flows data collection"));
	protected final JCheckBox        ndd_ByAutoDiscovery		= new JCheckBox( GUIResources.getText( "button", "Run Scheduled Auto-Discovery using the selected schedule below."));
	/**
	 * Preference keys under the "pref.nddmodes" group; handleKaliResponse matches them
	 * case-insensitively.
	 */
	static final String KALIKEY_NDDMODE_COMBINED = "pref.nddmodes.modes_combined";
	static final String KALIKEY_FLOWS_RUNNING = "pref.nddmodes.flows_running";
	static final String KALIKEY_DISCOVER_SCHEDULEBITS = "pref.nddmodes.ad_schedulebits";

	/**
	 * Holds the low byte of the server's combined mode value.
	 */
	private short initialByFlows = 2;		//1 -- use Flows with flows data collection turned off. 2 -- do not use Flows. 3 -- use Flows with flows data collection.
	/**
	 * Holds bits 8 to 11 of the combined mode value.
	 */
	private short initlByDiscovery = 0;	//0 - do not use Scheduled Auto-Discovery, 1--run new device detection during scheduled auto-discoveries.
	/**
	 * Schedule string as last received from the server, possibly compressed; it is expanded when
	 * handed to the schedule pane.
	 */
	private String initSecheduleBits = "";
	private boolean imflowsRunning = false;
	/**
	 * Created on first use in handleKaliResponse and shown through showErrors.
	 */
	private List<Object> errors = null;
	private boolean bRunningOlderServer = false;		// Used to determine if server is running an old version.
	/**
	 * Created together with timer, at most once, in updateUIControls; a non-null task that is
	 * stopping makes the UI update paths and the response handler return early.
	 */
	private FlowsRunningQueryTask queryTask = null;
	private Timer timer = null;
	private final AutoDiscoverSchedulePane autoSchedulePane;
	final AutoDiscoverPane.AutoDiscoverPrefs discoveryInfo;

	/**
	 * Schedule grid of seven weekday rows by 48 half-hour columns, with a status field that shows
	 * the day and time under the mouse, a Clear All button and a button that opens the
	 * auto-discovery settings dialog. Its state is a string of slot characters, kept in expanded
	 * form in lastBitmapBits as the baseline for isModified.
	 */
	static class AutoDiscoverSchedulePane extends JPanel implements ActionListener, SchedulePane.CellLocationListener{
		static final int INTERVAL_MINUTES_MIN = 20;		///minimum rollover interval in minutes
		static final int INTERVAL_MINUTES_DEF = 30;		///default rollover interval in minutes
		static final int INTERVAL_MINUTES_MAX = 1440;	///maximum rollover interval in minutes
		static final int INTERVAL_HOURS_MIN = 1;		///minimum interval in hours
		static final int INTERVAL_HOURS_DEF = 2;		///default interval in hours
		static final int INTERVAL_HOURS_MAX = 24;	///maximum interval in hours
		static final int MAX_TABLE_WIDTH = GuiUtils.usingSmallScreen() ? 540 : 600;		//set intended maximum label width for the table.
		/**
		 * Filler character for an empty slot; runs of it are what the compression squeezes.
		 */
		static final char EMPTY_VAL_CHAR = '0';
		/**
		 * Run-length code table: the character at index i stands for a run of i+1 filler
		 * characters, so a single code covers at most this string's length in fillers.
		 */
		static final String BITMAP_PREFIX = "\tABCDEFGHIJKLMNOPQRSTUVWXYZghijklmnopqrstuvwxyz~!@#$%^&*()_+{}|:\"<>?-=[]\\;',./";
		/**
		 * Source of filler runs: expansion takes a prefix of it, and a string that occurs inside
		 * it is treated as having no scheduled slots.
		 */
		static final String BITMAP_ALL_FS = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		static final String [] weekDays = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		static final String [] weekDaysShort = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		/**
		 * Sample texts used only to measure the widest status text when sizing the status field.
		 */
		static final String longestTimeStatus = "Wednesday, 23:30   ";
		static final String longestTimeStatusSHORT = "Wed, 23:30    ";
		/**
		 * Recomputed by each constructor from the column count. With 48 columns: 48 * 7 = 336
		 * bits, which is 42 bytes, doubled to 84 characters at two characters per byte.
		 */
		static int MAX_BITMPAP_LEN = 84;

		private final SchedulePane internSchedulePane;
		private final TableColnFormmater colFormatter;
		private final IMConnection connection;
		private final AutoDiscoverPane.AutoDiscoverPrefs discoveryInfo;

		/**
		 * Minutes per grid column; also fixes the column count as 1440 / interval.
		 */
		private int interval = 0;
		/**
		 * Expanded schedule string last loaded into the grid; isModified compares the grid against
		 * it.
		 */
		private String lastBitmapBits = "";
		JTextField statusField = new JTextField("");
		JLabel availableLabel = new JLabel( GUIResources.getText( "label", "Available start time"));
		JLabel selectedLabel = new JLabel( GUIResources.getText( "label", "Scheduled"));
		JButton cleaAllBtn = new JButton( GUIResources.getText( "label", "Clear All"));
		JButton configAutoDiscovery = new JButton( GUIResources.getText( "label", "Configure"));
		ColorIcon availableIcon = null;
		/**
		 * Captured from the pane background so the "available" legend icon can be restored after
		 * being greyed out by setEnabled.
		 */
		final Color availableCellColor;
		final boolean isSmallScreen = GuiUtils.usingSmallScreen();

		 AutoDiscoverSchedulePane (IMConnection connection, String initialBits, AutoDiscoverPane.AutoDiscoverPrefs discoveryInfo, Color backColor ){
			 super();
			 this.connection = connection;
			 this.discoveryInfo = discoveryInfo;
			 this.setBackground(backColor);
			 int rowIndex = 0;
			 TabularLayout tbLayout = new TabularLayout( this, 4, 5);		//create one row in the table to hold the schedule table and all the controls.
			 setLayout( tbLayout);
			 tbLayout.setTopMargin( 15);
			 tbLayout.setLeftMargin( 12);
			 // Scheduling interval is 30 minutes
			 interval = 30;
			 statusField.setVisible(true);
			 statusField.setEditable(false);
			 // 1440 / 30 gives 48 columns, one per half hour of the day.
			 int colns = 1440 / interval;
			 // Column width is the share of the table width per column: 600 / 48 = 12, or 540 / 48
			 // = 11 minus one = 10 on a small screen.
			 int cellWidth = MAX_TABLE_WIDTH / colns;;
			 if( isSmallScreen)
				 cellWidth--;
			 int bits = colns * 7;
			 MAX_BITMPAP_LEN = bits >> 3;
			 if( (bits % 8) != 0)
				 MAX_BITMPAP_LEN++;
			 MAX_BITMPAP_LEN <<= 1;
			 // The formatter must exist before the grid, because the grid takes it to draw the
			 // header labels.
			 colFormatter = new TableColnFormmater( this.interval, colns, cellWidth);
			 // The initial string may be compressed; the grid only takes the expanded form.
			 lastBitmapBits = expandBitmapForInput(initialBits);
			 internSchedulePane = new SchedulePane( lastBitmapBits, cellWidth, -1, colns, colFormatter, false);	//create the table with one cell for each time rollover interval. Initialize it with the given bitmap bits.
			 internSchedulePane.addCellLocationListener(this);
			 // Read after setBackground above, so the legend shows the same colour as an
			 // unscheduled cell.
			 availableCellColor = this.getBackground();
			 availableIcon = new ColorIcon( availableLabel, availableCellColor);
			 availableLabel.setIcon( availableIcon);
			 availableLabel.setDisabledIcon( availableIcon);
			 ColorIcon icon2 = new ColorIcon( selectedLabel, internSchedulePane.getActiveColor());
			 selectedLabel.setIcon( icon2);
			 selectedLabel.setDisabledIcon( icon2);

			 tbLayout.addComponent( rowIndex, internSchedulePane.getTableHeader());			//the column header.
			 // Empty label fills the second column so the header row keeps the table's column
			 // layout.
			 tbLayout.addComponent( rowIndex, new JLabel());
			 rowIndex++;

			 tbLayout.addComponent( rowIndex, internSchedulePane );							//the main rollover interval table.
			 tbLayout.addComponent( rowIndex, new JLabel()  );
			 rowIndex++;

			 JPanel bottomRowPane = new JPanel();
			 bottomRowPane.setBackground(backColor);
			 tbLayout.addComponent( rowIndex, bottomRowPane);		//the row containing the status field and buttons
			 rowIndex++;

			 // Nested layout lets the control row line up under the grid: column 0 is as wide as
			 // the weekday column and column 1 spans the time cells.
			 TabularLayout sub_tbLayout = new TabularLayout( bottomRowPane, 0, 0);		//create one row with a placeholder column on the left to occupy the white space, where the labels are to give hints.
			 JLabel dummyLabel = new JLabel();																//dummy label with no contents
			 sub_tbLayout.addComponent(  0, dummyLabel); 								//add the dummy label to column 0 of row top
			 TabularLayout.PlaceHolderPane ctrlPane = sub_tbLayout.createPlaceHolderRow(0, 1, 1, 1);	//create a pane to hold the status field and buttons in the same colmun as the table.
			 ctrlPane.setBackground(backColor);														//set matching background color
			 if( isSmallScreen || CUtils.isMac){					//set smaller font for all buttons and the status field
				 Font smallFont = GuiUtils.reduceFontSize(availableLabel.getFont(), 1, 10);
				 availableLabel.setFont( smallFont);
				 selectedLabel.setFont( smallFont);
				 configAutoDiscovery.setFont( smallFont);
				 cleaAllBtn.setFont( smallFont);
				 statusField.setFont( smallFont);
			 }
			 GuiUtils.reduceInsets(cleaAllBtn);
			 GuiUtils.reduceInsets(configAutoDiscovery );
			 ctrlPane.addComponentLeft(availableLabel);
			 ctrlPane.addComponentLeft(selectedLabel);
			 ctrlPane.setVerticalAlign(availableLabel, 0);
			 ctrlPane.setVerticalAlign(selectedLabel, 0);
			 ctrlPane.addComponentLeft(statusField );		//add the status field to the left side and set its width
			 ctrlPane.setVerticalAlign(statusField, 0);
			 ctrlPane.addComponentRight(configAutoDiscovery );		//add the configuration button and the Clear All button to the right
			 ctrlPane.addComponentRight(cleaAllBtn );
			 // Widths come from the grid's preferred size, so they must be read after the grid is
			 // built.
			 int firstColWidth = internSchedulePane.getWeekDayColumnWidth();
			 int totalWidth = internSchedulePane.getPreferredSize().width;
			 sub_tbLayout.setColumnWidth( 0, firstColWidth);					//set with for the dummy column 0, which occupies the same space as the weekday column
			 sub_tbLayout.setColumnWidth( 1, totalWidth - firstColWidth);
			 Dimension dmSize = cleaAllBtn.getPreferredSize();
			 // Field width is the measured width of the longest possible status text and its
			 // height is two pixels under a button's, so hovering never resizes the row.
			 dmSize.width = GraphicsUtilities.getTextWidth( isSmallScreen ? longestTimeStatusSHORT : longestTimeStatus, statusField.getFont());	//set the status field to the longest possible width
			 dmSize.height -= 2;
			 statusField.setMinimumSize(dmSize);		//set the minimum size to the same hight as the buttons.
			 statusField.setPreferredSize( dmSize);	//set the preferred size to the same hight as the buttons.
			 configAutoDiscovery.addActionListener(this);
			 cleaAllBtn.addActionListener(this);
			 // Column 0 of the outer layout is given a fixed 40-pixel width.
			 tbLayout.setColumnWidth( 0, 40);
			 tbLayout.setColumnTextHoriAlign( 0, 4);
		 }

		 /**
		 * Returns current formated string of programmed bits.
		 */
		public String getBitmapBits()
		{
			// The grid's current string is compressed here, so callers always receive the compact
			// form.
			String bits = internSchedulePane.getBitmap(true);
			return compressBitmapForOutput( bits);
		}
		/**
		 * Compresses a slot string by dropping trailing fillers and replacing each run of fillers
		 * with one code character from BITMAP_PREFIX; single fillers stay as they are. Example:
		 * "1200005" keeps "12", turns the run of four fillers into the character at index 3 of
		 * BITMAP_PREFIX, then keeps "5". Null or empty input gives "".
		 */
		public static String compressBitmapForOutput( String bits)
		{
			if( bits == null || bits.isEmpty()){
				return "";
			}

			// True when the whole string is fillers and no longer than BITMAP_ALL_FS. A string
			// shorter than the code table collapses to the single code for its length.
			if( BITMAP_ALL_FS.indexOf( bits) >= 0){
				int len = bits.length();
				if( len < BITMAP_PREFIX.length()){
					bits = "" + BITMAP_PREFIX.charAt(len - 1);
					return bits;
				}
				int k = BITMAP_PREFIX.length();
				bits = BITMAP_PREFIX.charAt(k - 1) + bits.substring(k);
			}
			// Trailing fillers carry no schedule, so they are trimmed, but the scan stops at index
			// 1 and the first character is always kept. Example: "12300000" becomes "123".
			if( bits.charAt(bits.length()-1) == EMPTY_VAL_CHAR){
				int k = bits.length()-2;
				while(k > 0 && bits.charAt(k) == EMPTY_VAL_CHAR){
					k--;
				}
				k++;
				bits = bits.substring( 0, k);
			}

			if( bits.length() <= 1){
				return bits;
			}

			StringBuilder builder = new StringBuilder( bits.length());
			int index = 0;
			while( index < bits.length()){
				int fcount = 0;
				// Counts a run of fillers, capped at the code table length so the run fits a
				// single code; a longer run continues as a further code on the next pass of the
				// outer loop.
				while( index < bits.length() && fcount < BITMAP_PREFIX.length() && bits.charAt(index) == EMPTY_VAL_CHAR){
					index++;
					fcount++;
				}
				if( fcount > 1)
					builder.append( BITMAP_PREFIX.charAt( fcount-1));
				else if( fcount == 1)
					builder.append( EMPTY_VAL_CHAR);

				// Non-filler characters are copied through unchanged until the next filler.
				while( index < bits.length() && bits.charAt(index) != EMPTY_VAL_CHAR){
					builder.append( bits.charAt(index));
					index++;
				}
			}
			return builder.toString();
		}

		/**
		 * Translate a squeezed bitmap into a regular bitmap
		 * @param bitmap
		 * @return the regulr expanded bitmap. if the input has nothing special then this function just returns the input.
		 */
		public static String expandBitmapForInput( String bitmap)
		{
			// Empty input and input made only of fillers are returned as they are; a null argument
			// is not accepted here, so setBitmapBits replaces null with "" first.
			if( bitmap.isEmpty() || BITMAP_ALL_FS.indexOf( bitmap) >= 0){
				return bitmap;
			}

			StringBuilder builder = null;
			for( int index = 0; index < bitmap.length(); index++){
				// Any character found in BITMAP_PREFIX is a run code: index k expands to k+1
				// filler characters.
				int k = BITMAP_PREFIX.indexOf( bitmap.charAt(index));
				if( k >= 0){
					// The builder is created only at the first code character; the characters seen
					// before it are copied in at that point, and input with no code characters is
					// returned unchanged.
					if( builder == null){

						builder = new StringBuilder( bitmap.length());
						if( index>0){
							builder.append( bitmap.substring(0, index));
						}
					}

					builder.append( BITMAP_ALL_FS.substring( 0, k+1));
				}
				else if( builder != null){
					builder.append( bitmap.charAt(index));
				}
			}
			// Pads an odd-length result with one filler to keep two characters per byte. For
			// example, the compressed form of "1200005" expands back to "1200005" and is padded to
			// "12000050".
			if( builder != null && (builder.length() % 2) != 0){
				builder.append( EMPTY_VAL_CHAR);
			}
			if( builder != null)
				bitmap = builder.toString();
			return bitmap;
		}

		/**
		 * Accepts a bitmap that is representing programmed schedule bits.
		 * The formatting may or may not be squeezed; it is expanded before use.
		 * @param bitmap
		 */
		public void setBitmapBits(String bitmap)
		{
			if( bitmap == null)
				bitmap = "";
			// The comparison runs before expansion, so compressed input never matches the stored
			// expanded string and is always reloaded into the grid.
			if( !lastBitmapBits.equalsIgnoreCase( bitmap)){
				lastBitmapBits = expandBitmapForInput(bitmap);
				internSchedulePane.setBitmapBits( lastBitmapBits);
			}
		}

		/**
		 * Handles mouse events from pressing buttons.
		 * @see ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent event)
		{
			 // Clear All empties the grid and the status text, but lastBitmapBits is not touched,
			 // so isModified reports the clearing as a change.
			 if( event.getSource() == cleaAllBtn ){
					internSchedulePane.resetAll();
					statusField.setText( "");
				}
			 else if( event.getSource() == configAutoDiscovery){
				// Opens the auto-discovery settings dialog on the shared preferences object; edits
				// made there are read back in createPrefXML through getModifiedFieldList.
				new AutoDiscoverDialog(JOptionPane.getFrameForComponent(this), connection, discoveryInfo);
			 }
		}

		/**
		 * SchedulePane.CellLocationListener function that receives notifications of moving mouse in various table cells
		 */
		public void onMouseInCell( int cellRow, int cellColn)
		{
			// Bounds match the 48 half-hour columns and the seven weekday rows of the name arrays,
			// so the arrays below cannot be indexed out of range.
			if( cellColn < 0 || cellColn >= 48 || cellRow < 0 || cellRow > 6){
				return;
			}
			// Example: column 3 gives "1:30", and the cursor on Monday shows "Monday, 1:30".
			String timeStr =  colFormatter.formatColumnName(cellColn);
			String dayStr = isSmallScreen ? weekDaysShort[cellRow] : weekDays[cellRow];
			statusField.setText( dayStr + ", " + timeStr );
		}

		/**
		 * Enables/disables all visible components in this group
		 */
		public void setEnabled( boolean enable)
		{
			internSchedulePane.setEnabled( enable);
			cleaAllBtn.setEnabled( enable);
			// When disabled, the legend icon takes the grid's background colour, so the legend
			// matches the greyed grid.
			if( availableIcon != null) availableIcon.setColor(enable? availableCellColor : internSchedulePane.getBackground());
			availableLabel.setEnabled( enable);
			selectedLabel.setEnabled( enable);
			statusField.setEnabled(enable);
			configAutoDiscovery.setEnabled(enable);
		}

		/**
		 * True only for a non-null, non-empty string made entirely of '0' characters; empty input
		 * gives false.
		 */
		static boolean allZeros( String bmpStr)
		{
			if( bmpStr != null && bmpStr.length()>0 && bmpStr.charAt(0) == '0'){
				int k = 1;
				while( k<bmpStr.length() && bmpStr.charAt(k)=='0')
					k++;
				return k >= bmpStr.length() ? true : false;
			}
			else
				return false;
		}

		public boolean isModified()
		{
			// Reports a change unless the grid equals the loaded string, both hold no scheduled
			// slot (empty or all fillers), or the grid is the loaded string with only fillers
			// appended. Example: loaded "10" and grid "1000" count as unchanged.
			String bitmap = internSchedulePane.getBitmap(true);
			if( !lastBitmapBits.isEmpty() && lastBitmapBits.equals(bitmap))
				return false;			//no change
			if( !bitmap.isEmpty() && !allZeros(bitmap) || !lastBitmapBits.isEmpty() && !allZeros(lastBitmapBits)){
				if( !lastBitmapBits.isEmpty() && lastBitmapBits.length() < bitmap.length() && bitmap.startsWith(lastBitmapBits)){
					String remain = bitmap.substring(lastBitmapBits.length());
					if( allZeros(remain))
						return false;		//only empty slots were appended
				}
				return true;
			}
			return false;
		}

	}

	/**
	 * Square legend swatch sized from its label: the side is the label's preferred height minus
	 * its top and bottom insets minus two pixels of padding.
	 */
	private static class ColorIcon implements Icon {
		private final int height;
		private Color color;

		ColorIcon( JLabel label, Color c) {
			this.color = c;
			Insets insets = label.getInsets();
			final int vpad = 2;
			height = label.getPreferredSize().height - ( insets.top + insets.bottom) - vpad;
		}
		void setColor(Color c)
		{
			this.color = c;
		}

		public void paintIcon( Component c, Graphics g, int x, int y) {
			final int w = getIconWidth();
			final int h = getIconHeight();
			g.setColor( this.color);
			g.fillRect( x, y, w, h);

			// The outline uses the component's foreground colour; drawRect covers one pixel more
			// in width and height than fillRect, so the border frames the fill.
			g.setColor( c.getForeground());
			g.drawRect( x, y, w, h);
		}
		public int getIconWidth()  { return getIconHeight(); }
		public int getIconHeight() { return height; }
	}

	/**
	 * Supplies header labels and the header font for the schedule grid, from the minutes per
	 * column and the column width.
	 */
	static class TableColnFormmater implements SchedulePane.ScheduleHeaderFormatter
	{
		private static String longestLabel = " 23:30 ";
		int interval = 0;
		int totalColns = 0;
		int colWidth = 0;
		Font derivedFont = null;
		StringBuilder builder = new StringBuilder();
		TableColnFormmater( int _interval, int _totalColns, int _colWidth)
		{
			interval = _interval;
			totalColns = _totalColns;
			colWidth = _colWidth;
		}

		void reset( int _interval, int _totalColns, int _colWidth)
		{
			interval = _interval;
			totalColns = _totalColns;
			colWidth = _colWidth;
		}
		/**
		 * Converts a column index to clock time: index times interval gives minutes, split into
		 * hours and zero-padded minutes. Example: 47 * 30 = 1410 gives "23:30". Reuses one
		 * builder, so it is not meant for concurrent calls.
		 */
		public String formatColumnName( int colIndex)
		{
			builder.setLength(0);
			int total = colIndex*interval;
			int hour = total/60;
			int min = total%60;
			builder.append(hour).append(":");
			if( min < 10)
				builder.append("0");
			builder.append(min);
			return builder.toString();
		}

		/**
		 * Computed once and cached: starting from the component's font size, the size drops by one
		 * point until the widest label plus one pixel fits across one labelled span of columns.
		 * Example: width 12 has a period of 3, so the label must fit within 36 pixels.
		 */
		public Font getHeaderFont( Font compFont)
		{
			if( derivedFont == null){
				int period = getShowTextPeriod();
				int tickWidth = colWidth * period;
				float size = compFont.getSize2D();
				derivedFont = compFont.deriveFont(size);
				int textWidth = 1+GraphicsUtilities.getTextWidth( longestLabel, derivedFont);
				while( textWidth > tickWidth){
					size--;
					derivedFont = compFont.deriveFont(size);
					textWidth = 1+GraphicsUtilities.getTextWidth( longestLabel, derivedFont);
				}
			}
			return derivedFont;
		}

		/**
		 * Number of columns between labelled header ticks; narrower columns label less often.
		 * Width 12 or 10, as used here, gives 3.
		 */
		public int getShowTextPeriod()
		{
			if( colWidth <= 8)
				return 4;
			else if (colWidth < 16)
				return 3;
			else if (colWidth < 32)
				return 2;
			else
				return 1;
		}
	}
	/**
	 * Constructor.
	 * @param connection The server connection used by this pane.
	 */
	public NddSelectionPane( IMConnection connection)
	{
		super( connection);
		final boolean smallScreen = GuiUtils.usingSmallScreen();
		final int subFontMinSize = smallScreen ? 9 : 10;
		this.discoveryInfo = new AutoDiscoverPane.AutoDiscoverPrefs();
		// The fonts are static and shared by all instances, so only the first pane derives them;
		// later panes leave ndd_by_flows_label in its default font.
		if( boldFont == null){
			regFont = ndd_by_flows_label.getFont();
			if( regFont == null)
				regFont = this.getFont();
			if( regFont != null)
				boldFont = regFont.deriveFont( Font.BOLD);
			boldFont = GuiUtils.reduceFontSize(boldFont, Font.BOLD, subFontMinSize);	//reduce the font size for the boldFont
			ndd_by_flows_label.setFont(boldFont);
		}
		final int maxCols = 5;
		final int leftMargin = smallScreen ? 5 : 10;
		int rowIndex = 0;
		TabularLayout tbLayout = new TabularLayout( this, 4, maxCols, 5);
		this.setLayout( tbLayout);
		tbLayout.setTopMargin( 20);
		tbLayout.setLeftMargin( leftMargin);
		JLabel title1 = AbstractPreferencePane.createHeader( GUIResources.getText( "title", "New Device Detection through InterMapper Flows Server"));	//create header
		tbLayout.addComponent( rowIndex, title1, maxCols);
		rowIndex++;

		JLabel label1 = new JLabel( NDD_FLOWS_INSTRUCT);
		Font subFont = GuiUtils.reduceFontSize( label1.getFont(), Font.BOLD, subFontMinSize);
		label1.setFont( subFont);
		tbLayout.addComponentAt(rowIndex, 1, label1, maxCols-1);
		rowIndex++;

		tbLayout.addComponentAt( rowIndex, 1, ndd_by_flows_label, maxCols-1);
		rowIndex++;

		tbLayout.addComponentAt( rowIndex, 1, ndd_ByFlows_withflows, maxCols-1);
		ndd_ByFlows_withflows.setFont(subFont);
		rowIndex++;

		tbLayout.addComponentAt( rowIndex, 2, ndd_ByFlows_noflows, maxCols-2);
		ndd_ByFlows_noflows.setFont(subFont);
		rowIndex++;

		tbLayout.addSpaceRow( 20);
		rowIndex++;

		JLabel title2= AbstractPreferencePane.createHeader( GUIResources.getText( "title", "New Device Detection through Scheduled Auto-Discovery"));	//create header
		tbLayout.addComponent( rowIndex, title2, maxCols);
		rowIndex++;

		LabelPane label3 = new LabelPane(NDD_AUTODISCOVER_INSTRUCT);
		label3.setRows( 2);
		label3.setFont(subFont);
		tbLayout.addComponentAt(rowIndex, 1, label3, maxCols-1);
		rowIndex++;

		tbLayout.addComponentAt( rowIndex, 1, ndd_ByAutoDiscovery, maxCols-1);
		ndd_ByAutoDiscovery.setFont(subFont);
		rowIndex++;

		// Starts with an empty schedule; the server's schedule arrives later through
		// handleKaliResponse and updateUIControls.
		autoSchedulePane = new AutoDiscoverSchedulePane( connection, "", this.discoveryInfo, this.getBackground());		//create an empty schedule table
		autoSchedulePane.setBackground( this.getBackground());
		tbLayout.addComponent( rowIndex, autoSchedulePane, maxCols);
		rowIndex++;

		tbLayout.setColumnWidth( 0, 15);
		tbLayout.setColumnWidth( 1, 30);
		// Starts disabled until the "with Flows" box is checked, by the server state or by the
		// user.
		this.ndd_ByFlows_noflows.setEnabled(false);

		ndd_ByFlows_withflows.addActionListener( this);
		ndd_ByFlows_noflows.addActionListener( this);
		ndd_ByAutoDiscovery.addActionListener( this);
		// A negative value is taken as unknown and leaves the defaults. Otherwise the low byte is
		// the Flows mode and bits 8 to 11 are the discovery mode; for example 0x103 gives Flows
		// mode 3 and discovery 1.
		short combinedNdd = connection.getNddModesCombined();
		if( combinedNdd >= 0){
			initialByFlows = (short) (combinedNdd & 0xFF);
			initlByDiscovery = (short) ((combinedNdd & 0xF00) >> 8);
		}
		// Deferred so the request starts after construction finishes; the reply comes back through
		// handleKaliResponse.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		       	getPrefsFromServer_Basic();
			}
		});
	}
    public String getName()
    {
        return "New Device Detection";
    }
    /**
	 * getChanges.
	 * @param apply Whether to apply changes or not.
	 * @return Map
	 */
    public Map<String, Object> getChanges(boolean apply)
    {
    	// Polling is stopped before reading the controls so no flows-running reply updates the UI
    	// mid-read. If a query is in progress, the method waits one second for it to end.
    	if( this.timer != null){
    		this.queryTask.stopQuerying();
    		this.timer.cancel();
    		if(this.queryTask != null && this.queryTask.isInQuerying()){
    			try{Thread.sleep(1000);} catch(Exception ex){}
    		}//wait for the timer task to finish
    	}//stop querying before doing change
        // Returns null when createPrefXML finds nothing to send; otherwise a one-entry map holding
        // the whole pref list under "pref.nddmodes".
        Map<String, Object> changes = null;
        String xml = this.createPrefXML();
        if(xml != null && xml.length() > 0){
        	changes = new HashMap<>(1, 1.0f);
        	changes.put( "pref.nddmodes", xml);
        }
        return changes;
    }

    /**
     * Builds the pref list XML. The combined mode is sent if it differs from the stored one, the
     * schedule only while discovery is on and the grid is modified (with the combined mode added
     * if missing), and each field the discovery dialog marks modified under
     * "pref.nddmodes.<field>". Returns null if none apply. Because actionPerformed already moves
     * the stored modes to each new selection, the mode comparison here rarely differs after a
     * click.
     */
    private String createPrefXML(){
   	 	final short oldCombined = IMConnection.combineNddModes(this.initialByFlows, this.initlByDiscovery);
        // Maps the two checkboxes to the Flows mode: 2 when "with Flows" is clear, 3 when checked,
        // 1 when both boxes are checked.
        short nddByFlows = 2;
        if(ndd_ByFlows_withflows.isSelected()){
        	nddByFlows = 3;
        	if( ndd_ByFlows_noflows.isSelected())
        		nddByFlows = 1;
        }
        final short nddByDiscover = (short)(ndd_ByAutoDiscovery.isSelected() ? 1 : 0);
        final short newCombined = IMConnection.combineNddModes(nddByFlows, nddByDiscover);
        StringBuilder xml = null;
    	if( newCombined != oldCombined){
    	   xml = new StringBuilder(128);
           xml.append("<pref key='").append(NddSelectionPane.KALIKEY_NDDMODE_COMBINED).append("'>").append(newCombined).append("</pref>");
        }
    	if( nddByDiscover > 0 && this.autoSchedulePane.isModified()){
      		if( xml == null)
      			xml = new StringBuilder(128);
      		if(xml.indexOf(KALIKEY_NDDMODE_COMBINED) < 0)
   	       		xml.append("<pref key='").append(NddSelectionPane.KALIKEY_NDDMODE_COMBINED).append("'>").append(newCombined).append("</pref>");
      		String bitmap = this.autoSchedulePane.getBitmapBits();
      		xml.append("<pref key='").append(NddSelectionPane.KALIKEY_DISCOVER_SCHEDULEBITS).append("'>").append(bitmap).append("</pref>");
    	}
    	List<String> modifiedFields = this.discoveryInfo.getModifiedFieldList();
    	if(modifiedFields != null && modifiedFields.size() > 0){
      		if( xml == null)
      			xml = new StringBuilder(128);
      		for( int k=0; k < modifiedFields.size(); k++){
      			String key = modifiedFields.get(k);
      			String value = this.discoveryInfo.getFieldAsStr(key);
      			xml.append("<pref key='").append("pref.nddmodes."+key).append("'>").append(value).append("</pref>");
      		}
    	}
    	if( xml != null && xml.length() > 0){
    		xml.insert( 0, "<preflist>");
    		xml.append("</preflist>");
    		return xml.toString();
    	}else
    		return null;
    }

    /**
	 * Nothing is kept locally, so there is nothing to refresh.
	 */
    public void refresh()
    {
    }

    /**
     * Applies the checkbox selections to the connection's New Device Detection modes.
     */
    public void actionPerformed( ActionEvent event)
    {
    	// Each click recomputes both modes from all three checkboxes; when the combined value
    	// changes, it is sent through updateNDDModes right away and becomes the new baseline for
    	// later comparisons.
    	final short oldCombined = IMConnection.combineNddModes(this.initialByFlows, this.initlByDiscovery);
        if( event.getSource() == ndd_ByFlows_withflows ){
        	boolean checked = ndd_ByFlows_withflows.isSelected();
        	// The sub-option follows its parent box; it keeps its checked state while disabled,
        	// but that state is ignored while the parent is clear.
        	ndd_ByFlows_noflows.setEnabled(checked);
        }
        short nddByFlows = 2;			//1 -- use Flows with flows data collection turned off. 2 -- do not use Flows. 3 -- use Flows with flows data collection.
        if( ndd_ByFlows_withflows.isSelected()){
        	nddByFlows = 3;
        	if( ndd_ByFlows_noflows.isSelected())
        		nddByFlows = 1;
        }
        final short nddByDiscover = (short)(ndd_ByAutoDiscovery.isSelected() ? 1 : 0);
        final short newCombined = IMConnection.combineNddModes(nddByFlows, nddByDiscover);
        if(newCombined != oldCombined){
        	this.connection.updateNDDModes( nddByFlows, nddByDiscover);
        	this.initialByFlows = nddByFlows;
        	this.initlByDiscovery = nddByDiscover;
        }
        if(event.getSource() == ndd_ByAutoDiscovery){
        	// The schedule grid is usable only while scheduled discovery is selected.
        	this.autoSchedulePane.setEnabled( nddByDiscover > 0);
        }
    }

    /**
     * Shows the current mode fields right away, then requests the full "pref.nddmodes" group with
     * this pane as listener.
     */
    public void getPrefsFromServer_Basic()
    {
       	this.updateUIControls( true, false);
        if (connection != null){
           	this.connection.getProperty( "pref.nddmodes", this, false);
		}
    }
    /**
     * Queues a control refresh on the event thread and does nothing once polling is being stopped.
     * updateAll also reloads the checkboxes and the schedule from the stored fields;
     * startTimerIfNotAlready starts the flows-running poll once if the server is not older than
     * required.
     */
    private void updateUIControls( final boolean updateAll, final boolean startTimerIfNotAlready)
    {
    	if( this.queryTask != null && this.queryTask.isStoppingQuery()){
    		return;
    	}
    	final NddSelectionPane thePane = this;
   		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if( updateAll){
					ndd_ByAutoDiscovery.setSelected( initlByDiscovery > 0);
					autoSchedulePane.setBitmapBits(initSecheduleBits);
					autoSchedulePane.setEnabled( initlByDiscovery > 0);
					// Only Flows modes 0, 1 and 3 change the checkboxes; mode 2 and any other
					// value match no branch and leave them as they are.
					if( initialByFlows == 0){
						ndd_ByFlows_withflows.setSelected( false);
						ndd_ByFlows_noflows.setEnabled( false);
					}else if( initialByFlows == 1){
						ndd_ByFlows_withflows.setSelected( true);
						ndd_ByFlows_noflows.setEnabled( true);
						ndd_ByFlows_noflows.setSelected( true);
					}else if( initialByFlows == 3){
						ndd_ByFlows_withflows.setSelected( true);
						ndd_ByFlows_noflows.setEnabled( true);
						ndd_ByFlows_noflows.setSelected( false);
					}
				}
				if( imflowsRunning){
					ndd_by_flows_label.setText( FLOWS_SERVER_RUNNING);
					ndd_by_flows_label.setForeground(Color.black);
				}else{
					ndd_by_flows_label.setText( FLOWS_SERVER_NOTRUNNING);
					ndd_by_flows_label.setForeground(Color.red);
				}
				// The timer starts only once. Its first run is 7500 ms after the first full reply,
				// and later runs follow every 15000 ms.
				if(updateAll && startTimerIfNotAlready && NddSelectionPane.this.timer == null && !bRunningOlderServer){
					NddSelectionPane.this.timer = new Timer();
		      		NddSelectionPane.this.queryTask = new FlowsRunningQueryTask(thePane);
		      		NddSelectionPane.this.timer.scheduleAtFixedRate(NddSelectionPane.this.queryTask, CHECK_FOLWS_RUNNING_INTERVAL/2, CHECK_FOLWS_RUNNING_INTERVAL);
				}
			}
		});
    }
    /**
     * Timer task that asks the server on the timer thread whether the Flows server is running; the
     * answer arrives in handleKaliResponse. The flags let getChanges stop it and wait for a query
     * in progress.
     */
    class FlowsRunningQueryTask extends TimerTask{
    	final NddSelectionPane thePane;
    	boolean isInQuerying = false;
    	boolean stopQuery = false;
    	FlowsRunningQueryTask( NddSelectionPane thePane)
    	{
    		this.thePane = thePane;
    	}
    	synchronized boolean isInQuerying(){
    		return this.isInQuerying;
    	}
    	/**
    	 * Sets the stop flag and always returns true; the flag is never cleared, so the pane stays
    	 * in stopped mode after getChanges.
    	 */
    	synchronized boolean stopQuerying(){
    		return this.stopQuery = true;
    	}
    	synchronized boolean isStoppingQuery(){
    		return this.stopQuery;
    	}

    	public void run() {
    		if(!isStoppingQuery()){
    	        boolean useCache = false;
    	        boolean trialRegistration = false;
    	        boolean disconnectOnEDT = true;
    	        // Brackets the request so getChanges can tell a query is in progress and wait
    	        // before building changes.
    	        isInQuerying = true;
    	        NddSelectionPane.this.connection.getProperty(NddSelectionPane.KALIKEY_FLOWS_RUNNING,thePane,useCache,trialRegistration,disconnectOnEDT);
    	        isInQuerying = false;
    		}
    	}
    }
    /**
     * Enables or disables the top-level checkboxes and the status label, and cancels any polling
     * timer; the sub-option and the schedule grid are not changed here.
     */
    private void enableUIControls( final boolean enabling)
    {
    	if( this.queryTask != null && this.queryTask.isStoppingQuery()){
    		return;
    	}
   		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ndd_ByFlows_withflows.setEnabled(enabling);
				NddSelectionPane.this.ndd_by_flows_label.setEnabled(enabling);
				NddSelectionPane.this.ndd_ByAutoDiscovery.setEnabled(enabling);
				if( timer != null)
					timer.cancel();
			}
		});
    }

    /**
     * Shows one error dialog: it skips to the first non-null message, then appends each later
     * non-null message on its own line unless it equals the last one added. Example: "a", "a", "b"
     * gives "a\nb". Nothing is shown if every entry is null.
     */
    protected static void launchErrorDialog( Window win, String titleStr, String statusStr, List<Object> errors)
    {
       	String errMsg = null;
       	Iterator<Object> itr = errors.iterator();
       	// The loop body is empty; the update clause advances the iterator until a non-null message
       	// is found or the list runs out.
       	for( ; itr.hasNext() && errMsg == null; errMsg = (String)itr.next());	//find the first non-null error
       	if( itr.hasNext()){		//join the remaining errors line by line, skipping repeats of the previous one
       		StringBuilder errorStr = new StringBuilder(128);
       		if( errMsg != null)
       			errorStr.append(errMsg);
       		while( itr.hasNext()){
       			String err = (String)itr.next();
       			if( err !=  null && (errMsg == null || !errMsg.equals(err))){
       				errorStr.append('\n').append(err);
       				errMsg = err;
       			}
       		}
       		errMsg = errorStr.toString();
       	}

		if( errMsg != null)
			OptionDialogFactory.showMessageDialogLater( win, statusStr, errMsg, titleStr, JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Shows every error gathered in the errors list in one dialog owned by the pane's window.
     */
    public void showErrors()
    {
    	Window win = SwingUtilities.windowForComponent( this);
    	String title = GUIResources.getText( "errors", "Get Interface Thresholds for Server Failed");
    	String status = MessageFormat.format( GUIResources.getText( "errors", "Unable to get server interface thresholds for {0}."), "debug");
		launchErrorDialog( win, title, status, errors);
    }
    /**
     * Handles any interaction between the UI and the Kali response://pref.nddmodes
     * @param evt The server's KaliResponse object.
     */
    public void handleKaliResponse( KaliResponse evt)
    {
    	// Replies that arrive after polling was stopped are ignored.
    	if( this.queryTask != null && this.queryTask.isStoppingQuery()){
    		return;
    	}

       	// Process the preference objects that the server sent the client.
		// Get each preference by key.
		int fieldCount = 0;
		// Kept so a change in the Flows running state can be detected after the reply is parsed.
		final boolean lastIsRunning = imflowsRunning;
		final int error = evt.getResponseCode();
		if( error== KaliResponse.OK){
			short combined = -1;
			boolean hasAutoDiscoverInfo = false;
			Map<?,?> prefs = (Map<?,?>)evt.getValue();
		    if( prefs != null && !prefs.isEmpty()){
		    	Set<?> preferenceKeyset = prefs.keySet();
		    	Iterator<?> iter = preferenceKeyset.iterator();
		           while( iter.hasNext())
		           {
		        	  String     preferenceKey = iter.next().toString();
			          Object preference = prefs.get(preferenceKey);
			          if( preference != null){
			        	  fieldCount++;
			        	  // Each key may arrive as an Integer, Boolean or String, so each type is
			        	  // decoded separately; a Boolean combined mode becomes 1 or 0.
			        	  if (preference instanceof Integer) {
			                   Integer intPref = (Integer) preference;
			                   if(preferenceKey.equalsIgnoreCase( KALIKEY_NDDMODE_COMBINED)){
			                	   combined = intPref.shortValue();
			                   }
			                   else if(preferenceKey.equalsIgnoreCase(KALIKEY_FLOWS_RUNNING)){
			                	   imflowsRunning = intPref.shortValue()!=0;
			                   }
			               }
			               else if( preference instanceof Boolean) {
			                   Boolean b = (Boolean) preference;
			                   if(preferenceKey.equalsIgnoreCase( KALIKEY_NDDMODE_COMBINED)){
			                	   combined = (short)(b.booleanValue() ? 1 : 0);
			                   } else if(preferenceKey.equalsIgnoreCase(KALIKEY_FLOWS_RUNNING)){
			                	   imflowsRunning = b.booleanValue();
			                   }
			               }
			               else if( preference instanceof String) {
			                   String     str = (String) preference;
			                   if(preferenceKey.equalsIgnoreCase(KALIKEY_DISCOVER_SCHEDULEBITS)){
			                 	  this.initSecheduleBits = str;
			                   } else if(preferenceKey.equalsIgnoreCase( KALIKEY_NDDMODE_COMBINED)){
			                	   // Text that cannot be parsed falls back to 0, which is then
			                	   // taken as both modes off.
			                	   combined = (short)StringUtils.strToInt32( str, 0);
			                   } else if(preferenceKey.equalsIgnoreCase(KALIKEY_FLOWS_RUNNING)){
			                	   imflowsRunning = StringUtils.strToBool( str, false);
			                   }
			              }
			          }//if( preference != null)
		           }// while( iter.hasNext())
		           // Same split as in the constructor; the value stays -1 when the reply has no
		           // combined key, and then the stored modes are kept.
		           if( combined >= 0){
			            this.initialByFlows = (short) (combined & 0xFF);
			            this.initlByDiscovery = (short) ((combined & 0xF00) >> 8);
		            }
		           // Two or more fields are taken as a full preference reply, which is pushed back
		           // into the connection's mode state.
		           if( fieldCount >= 2 && this.connection != null){
			           this.connection.updateNDDModes( this.initialByFlows, this.initlByDiscovery);
		           }
		    }
		    else{
		    	if( this.errors == null)
		    		this.errors = new ArrayList<Object>();
		    	// Records the reply value when the pref map is missing or empty.
		    	Object errorObj = evt.getValue();
		    	if( errorObj != null)
		    		this.errors.add(errorObj);
		    }

		    if( error == KaliResponse.OK){
		        // A full reply reloads all controls and starts polling; a smaller reply, such as
		        // an answer to the single-key poll, only refreshes the status label, and only when
		        // the running state flipped.
		        if( fieldCount >= 2 || lastIsRunning != imflowsRunning)
		        	updateUIControls( fieldCount >= 2, true);
		    }
		    else if( this.errors != null && errors.size() > 0){
		    	this.showErrors();
		    }
		}//if( error== 200){
		else if( error == KaliResponse.UNDEFINED){
			// An undefined reply from a server older than the minimum version disables the
			// controls for good and stops the poll; on a newer server the controls are re-enabled.
			if( this.connection.isServerVersionOlderThan( NDD_FEATURE_MIN_SERVER)){
				this.bRunningOlderServer = true;
			}
			this.enableUIControls( !this.bRunningOlderServer);
		}
    }
    /**
     * Unused.
     * @param evt The server's KaliUpdate object.
     */
    public void handleKaliUpdate( KaliUpdate evt)
    {}

    /**
     * Poll period for the Flows running state, in milliseconds; the first poll runs after half of
     * it.
     */
    private final static int CHECK_FOLWS_RUNNING_INTERVAL = 15000;
    static String FRONT_SPACE_PADDING = "  ";
    final static String FLOWS_SERVER_NOTRUNNING = FRONT_SPACE_PADDING + GUIResources.getText( "label", "The Flows server is not running. New Device Detection takes effect when the Flows server starts.");
    final static String FLOWS_SERVER_RUNNING = FRONT_SPACE_PADDING + GUIResources.getText("label", "Flows server is running. New Device Detection will take effect immediately.");
    final static String NDD_FLOWS_INSTRUCT = GUIResources.getText( "label", "You can use the Intermapper Flows server to detect new devices. No Flows license required.");
    final static String NDD_AUTODISCOVER_INSTRUCT = GUIResources.getText( "label", "You can also use Scheduled Auto-Discovery to detect new devices, starting a new discovery at 30-minute intervals.");
    final static String NDD_FEATURE_MIN_SERVER = "6.1";	//the server version in which new device detection was first implemented.
	/**
	 * Shared by all instances and set only by the first constructor.
	 */
	static Font regFont = null;
	static Font boldFont = null;
}

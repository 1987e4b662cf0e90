package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.LogFile;
import com.dalteren.intermapper.LogFileDetailPanel;
import com.dalteren.intermapper.ServerPrefsWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.xml.LogFileListParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NameVerifySource;
import com.dalteren.util.StringComparator;
import com.dalteren.util.VerifyStatusListener;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class LogFilePane extends ServerSettingsPane implements ActionListener, ListSelectionListener,
																	ChangeListener, KaliEventResponder, PrefsSavable,
																	VerifyStatusListener, NameVerifySource
{
	private static final String LOG_FILES = "logfilelist";

	private final GenericTableList			logsTable		= new GenericTableList(new LogFileModel(Collections.<LogFile>emptyList(),
																											Collections.
																												<LogFile>emptyList()
																				   ));
	private final JButton				addButton;
	private final LabelPane				description		= new LabelPane(3, 16);
	private final List<LogFile>				changes			= new LinkedList<LogFile>();
	private final JScrollPane			detailsScrollPane = new GenericScrollPane(
			GenericScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			GenericScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	private final Box					topdummyPane	= new Box(BoxLayout.X_AXIS);
	private final GenericScrollPane		topScrollPane;
	private final JScrollPane			descScrollPane;

	private static final int	VERT_GAP		= 6;
	private static final int	PANE_BORDER_GAP	= 10;

	/**
	 * The table never shows fewer than this many rows unless there is no room at all.
	 */
	private static int MIN_LOGFILE_ROWS_SHOWING = 4;

	/**
	 * A size of 0 x 0 means setSize has not yet laid the pane out; loadNewLog checks this.
	 */
	private Dimension lastSetSize = new Dimension(0, 0);
	/**
	 * Starts below the 100 threshold in setSize, so no layout happens before a detail panel is
	 * loaded.
	 */
	private Dimension lastDetailPaneDm	= new Dimension(2, 2);
	/**
	 * Index 0 is the top bar, 1 the table, 2 the detail pane, 3 the description.
	 */
	private int[] paneHeights = new int[4];

	// columns of table
	private static final int	NAME_COL	= 0;
	private static final int	ROTATE_COL	= 1;

	public LogFilePane(IMConnection connection)
	{
		super(null, connection);
		// No layout manager: every child is placed by setSize.
		setLayout(null);

		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		logsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		logsTable.setDefaultRenderer(LogFile.class, new DefaultTableListRenderer() {
			@Override
			protected void setValue(Object value)
			{
				super.setValue(value);
				setIcon(LogFileDetailPanel.getLogIcon());
				this.setBorder(noFocusBorder);
			}
		});
		logsTable.setPreferredScrollableViewportSize(new Dimension(50, logsTable.getRowHeight() * 5));

		final String btnText = GUIResources.getText("button", "Add New Log");
		addButton = new JButton(btnText, CUtils.getButtonIcon("/com/dalteren/resource/add.png"));

		final JLabel hdg = new JLabel(GUIResources.getText("label", "Log File Options"));
		final Font f = hdg.getFont();
		float fontSize = f.getSize2D();
		hdg.setFont(hdg.getFont().deriveFont(Font.BOLD, fontSize+1));

		topScrollPane = new GenericScrollPane(logsTable,
				GenericScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				GenericScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		topdummyPane.add(hdg);
		topdummyPane.add(Box.createHorizontalGlue());
		topdummyPane.add(addButton);
		add(topdummyPane);
		add(topScrollPane);
		add(detailsScrollPane);
		// smaller description font on non-Windows platforms
		if (!CUtils.isWindows) {
			final Font labelFont = getFont();
			// Never smaller than 7 points.
			fontSize = Math.max(7, labelFont.getSize2D()-1);
			final Font derivedFont = labelFont.deriveFont(fontSize);
			description.setFont(derivedFont);
		}
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setEditable(false);
		description.getCaret().setVisible(false);//No need for the cursor anywhere near here
		description.setOpaque(false);
		description.setBorder(new EmptyBorder(VERT_GAP, VERT_GAP, VERT_GAP, VERT_GAP));

		descScrollPane = new GenericScrollPane(description,
				GenericScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				GenericScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		descScrollPane.getViewport().setOpaque(false);
		add(descScrollPane);

		descScrollPane.setAlignmentX(0.5f);
		descScrollPane.setMinimumSize(descScrollPane.getPreferredSize());

		addButton.addActionListener(this);
		logsTable.addActionListener(this);
		logsTable.getSelectionModel().addListSelectionListener(this);
		// Disabled until handleKaliResponse receives a successful reply.
		setEnabled(false);
		addButton.setToolTipText(GUIResources.getText("tooltip", "Add log file"));
		GuiUtils.registerToggleControl(logsTable);
		GuiUtils.registerToggleControl(description);
	}

	@Override
	public final String getName()
	{
		return "Log Files";
	}

	@Override
	public void onVerifyStatus(final Component source, final String text, final String verifyType, final boolean status, final String verifyStatus) {
		// Only name verification affects the OK and add buttons; an empty or null status means no
		// error.
		if (verifyType != null && verifyType.equalsIgnoreCase(LogFileDetailPanel.VERIFY_LOGFILE_NAME)) {
			//enable OK button only if the name has no verify error
			final boolean bEnable = verifyStatus == null  || verifyStatus.isEmpty();
			ServerPrefsWindow.enableFrameWindowButton(null, this, "ok", bEnable);

			//No log with empty or invalid name
			addButton.setEnabled(bEnable);
		}
	}

	@Override
	public Map<String, Object> getChanges(final boolean apply) {
		final String xml = createXML();
		final Map<String, Object> changeMap;
		if ((xml != null) && (xml.trim().length() > 0)) {
			// Capacity 1 with load factor 1 holds the single entry without resizing. Null is
			// returned when there is nothing to send.
			changeMap = new HashMap<String, Object>(1,1);
			changeMap.put(LOG_FILES, xml);
		} else {
			changeMap = null;
		}
		return changeMap;
	}

	@Override
	public void setSize(Dimension dmSize)
	{
		// Zero or negative sizes are not applied, but a null size can still trigger a relayout
		// below.
		if (dmSize != null && dmSize.width > 0 && dmSize.height > 0) {
			super.setSize(dmSize);
		}
		// Layout runs only while visible, once a detail panel taller than 100 has been recorded in
		// lastDetailPaneDm, and only when the size changed or a null size asks for a relayout.
		if (isVisible() && lastDetailPaneDm.height > 100 &&
				(dmSize == null ||
				(lastSetSize.width != dmSize.width || lastSetSize.height != dmSize.height))) {
			int ytop, ytable, ydetail, ydesc;
			boolean bWidthChanged = false;
			//
			if (dmSize == null) {
				//dmSize is null when a relayout is requested, use the last size
				dmSize = lastSetSize;
				bWidthChanged = true;//treat as a width change
			} else {
				//check if width has changed (otherwise, just height has changed)
				bWidthChanged = (lastSetSize.width != dmSize.width);
				lastSetSize.width = dmSize.width;
				lastSetSize.height = dmSize.height;
			}
			//Now: layout the panes:
			//Top Pane: Top/Right buttons
			//Table Pane:	with rows to show
			//Detail Pane:	detail panel
			//Desc Pane:	Free-form description for log
			final int paneWidth = dmSize.width - (PANE_BORDER_GAP << 1);
			ytop = PANE_BORDER_GAP;
			Dimension dmPane;
			dmPane = topdummyPane.getPreferredSize();
			dmPane.width = paneWidth;
			topdummyPane.setBounds(PANE_BORDER_GAP, ytop, paneWidth, dmPane.height);
			topdummyPane.invalidate();
			topdummyPane.revalidate();
			paneHeights[0] = dmPane.height;//leave as is (single line)
			paneHeights[1] = 0;//topScrollPane;
			paneHeights[2] = 0;//detailsScrollPane;
			paneHeights[3] = 0;//descScrollPane;

			ytable = ytop + dmPane.height + VERT_GAP;
			//
			int totalHeight = dmSize.height - (2 * PANE_BORDER_GAP);
			//Adjust the height of the description pane
			if (bWidthChanged) {
				//width changed - so, we have to resize the desc
				//Get the number of lines it takes for the defined width
				int newLineCount = 1;//at minimum
				String descText = description.getText();
				if (descText != null && !descText.isEmpty()) {
					Dimension dmDescSize = description.getPreferredSize();//current Desc
					final int lineHeight = description.getLineHeight();
					int totalHextHeight = 3 + GraphicsUtilities.getTextHeight(descText, description.getFont(), paneWidth-18, true);
					// Rounds to the nearest whole line: a text height of 50 with lines of 16 gives
					// (50 + 8) / 16 = 3 rows.
					newLineCount = (totalHextHeight + (lineHeight/2))/lineHeight;
					if (newLineCount < 1) {
						newLineCount = 1;//at least one
					}
					//Use the new row count to set the height of the description
					int oldRows = description.getRows();
					if (newLineCount != oldRows) {
						description.setRows(newLineCount);
					}
					// Truncates to whole lines: 50 becomes 48 for a line height of 16.
					totalHextHeight = (totalHextHeight/lineHeight)*lineHeight;
					if ((dmDescSize.width != dmPane.width) ||
							(dmDescSize.height != totalHextHeight)) {
						dmPane.height = totalHextHeight;
						//Do not use Pref Size of ScrollPane. It has the
						//additional height and width of embedding window
						Dimension temp = description.getPreferredSize();
						if (temp.height > totalHextHeight &&
								temp.height - totalHextHeight <= lineHeight/2) {
							//Keep the real preferred height when it exceeds the computed one by at most half a line
							dmPane.height = temp.height;
						}
						//regardless, set the pref and max size from dmPane info:
						description.setMaximumSize(dmPane);
						description.setPreferredSize(dmPane);
						//Also the scroll pane that contains the description
						//Get its preferred size and adjust the height (keep the width the same)
						dmPane = description.getPreferredSize();
						dmPane.height = totalHextHeight + 10;
						if (!CUtils.isWindows) {
							//the scroll pane takes a little more room on non-Windows platforms
							dmPane.height += 2;
						}
						descScrollPane.setMaximumSize(dmPane);
						descScrollPane.setPreferredSize(dmPane);
						paneHeights[3] = dmPane.height;
					}
				}
			}
			//Use this height now (either original or the one we updated above)
			if (paneHeights[3] == 0) {
				dmPane = descScrollPane.getPreferredSize();
				paneHeights[3] = dmPane.height;
			}
			// The 4 extra pixels are added on every pass, whether the height was just computed or
			// read from the preferred size.
			paneHeights[3] += 4;

			//
			LogFileDetailPanel lf = getDetailPanel();
			dmPane = lf.getPreferredSize();
			dmPane.width = paneWidth;
			dmPane.height += (VERT_GAP);
			detailsScrollPane.setPreferredSize(dmPane);
			paneHeights[2] = dmPane.height;
			int i=0;
			// Subtracts every pane height plus one VERT_GAP per non-zero pane; the table slot is
			// still 0 here, so what remains is the table's space.
			for (i=0;i < paneHeights.length;i++) {
				totalHeight -= paneHeights[i];
				if (paneHeights[i] > 0) {
					totalHeight -= VERT_GAP;
				}
			}
			//
			int tableRowCount = logsTable.getRowCount();
			if (tableRowCount < MIN_LOGFILE_ROWS_SHOWING) {
				tableRowCount = MIN_LOGFILE_ROWS_SHOWING;
			}
			int headerHeight = logsTable.getTableHeader().getHeight();
			if (headerHeight < logsTable.getRowHeight()) {
				// The header reports no height before its first layout, so one and a half rows are
				// assumed; for example, rows of 16 give 24.
				headerHeight = (logsTable.getRowHeight() * 3)/2;
			}
			// One pixel plus the header plus the rows: 1 + 24 + 4 * 16 = 89.
			int totalTableHeight = 1 + headerHeight + (tableRowCount * logsTable.getRowHeight());
			totalHeight -= 3;
			if (totalTableHeight > totalHeight) {
				int minRows = MIN_LOGFILE_ROWS_SHOWING;
				// Never shrinks below MIN_LOGFILE_ROWS_SHOWING rows, so the table can still be
				// taller than the space; the max(0, ...) then keeps the detail pane from losing
				// height.
				while (totalTableHeight > totalHeight && tableRowCount > minRows) {
					//iterate by rows until table height fits available space
					totalTableHeight -= logsTable.getRowHeight();
					tableRowCount--;
				}
				//Give any leftover space to the detail pane
				int diff = Math.max(0, totalHeight-totalTableHeight);
				paneHeights[2] += diff;
			} else if (totalTableHeight < totalHeight) {
				//table is smaller than the allowable height
				int lastHeight = totalTableHeight;
				// Grows the table one row at a time and then steps back one row, so it ends at the
				// tallest whole-row height below the space. For example, with 120 free, a height
				// of 89 and rows of 16: 89, 105, 121 stops, and 105 is kept, so the detail pane
				// gains 15.
				while (totalTableHeight < totalHeight) {
					lastHeight = totalTableHeight;
					//iterate by rows until table height fits available space
					totalTableHeight += logsTable.getRowHeight();
				}
				totalTableHeight = lastHeight;
				//And add the rest to the detail pane
				paneHeights[2] += totalHeight - totalTableHeight;
			}
			//
			paneHeights[2] += 2;
			//
			paneHeights[1] = totalTableHeight;//finally, the real table height
			topScrollPane.setBounds(PANE_BORDER_GAP, ytable, paneWidth, paneHeights[1]);
			////
			ydetail = ytable + paneHeights[1] + (VERT_GAP);
			detailsScrollPane.setBounds(PANE_BORDER_GAP, ydetail, paneWidth, paneHeights[2]);
			ydesc = ydetail + paneHeights[2] + (VERT_GAP);
			//
			int remainHeight = dmSize.height - PANE_BORDER_GAP - ydesc;
			if (remainHeight > paneHeights[3]) {
				//height for the description changed and its bigger
				paneHeights[3] = remainHeight;
			} else if (remainHeight < paneHeights[3]) {
				remainHeight = dmSize.height - 5 - ydesc;
				// Still no room even using a 5-pixel bottom margin. The top bar and table move up
				// by partial = 1 + diff/3, and the detail pane moves up and loses up to partial
				// more. For example, diff 10 gives partial 4, the detail pane loses 4, reduced
				// becomes 8, and the description loses one pixel.
				if (remainHeight < paneHeights[3]) {
					//No room - move the upper panes up
					//The number of pixels:
					int diff = paneHeights[3]-remainHeight;
					//we reduce the three panes by (1/3)rd each
					int partial = 1+diff/3;
					//
					int reduced = partial;
					topdummyPane.setLocation(PANE_BORDER_GAP, ytop-partial);
					topScrollPane.setLocation(PANE_BORDER_GAP, ytable-partial);
					//reduce the detail pane by what's left
					if (reduced < diff) {
						int partial2 = Math.min(partial,diff-reduced);
						detailsScrollPane.setBounds(PANE_BORDER_GAP, ydetail-partial, paneWidth, paneHeights[2]-partial2);
						reduced += partial2;
					}
					//move up the desc pane
					ydesc -= reduced;
					if (reduced < diff) {
						//reduce the Desc, too
						paneHeights[3]--;
					}
				}
			}
			//
			descScrollPane.setBounds(PANE_BORDER_GAP, ydesc, paneWidth, paneHeights[3]);
			description.invalidate();//Let the text be fluid while user resizes window
			description.revalidate();
			topScrollPane.invalidate();
			topScrollPane.revalidate();
			topScrollPane.doLayout();
		}

		if (dmSize != null &&
				dmSize.width > 0 && dmSize.height > 0) {
			this.invalidate();
			this.doLayout();
		}
	}

	@Override
	public final void refresh()
	{
		// Fetches the list only until a response has arrived.
		if (!initialized) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			connection.setTagParser(LOG_FILES, new LogFileListParser());
			connection.getProperty(LOG_FILES, this, false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == addButton) {
			final LogFileModel model = getTableModel();
			final LogFile log = new LogFile(LogFileDetailPanel.newDefaultName(model.getLogList()));
			final int modelRow = model.add(log);//this will insert the new log entry
			// The model index from add must be converted, because the table is sorted.
			final int viewRow = logsTable.convertRowIndexToView(modelRow);
			logsTable.setRowSelectionInterval(viewRow, viewRow);
			final Rectangle aRect = logsTable.getCellRect(viewRow, 0, true);
			if (aRect != null && aRect.width > 0 && aRect.height > 0) {
				topScrollPane.getViewport().scrollRectToVisible(aRect);
			}
			// Deferred until the current event finishes; getDetailPanel is read then, so it
			// targets whichever panel is shown at that time.
			SwingUtilities.invokeLater(() -> getDetailPanel().enableNameField(true));
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Runs even while the selection is still adjusting; loading waits for the final event.
		checkEnabled();
		if (e.getValueIsAdjusting()) {
			return;
		}
		if(logsTable.getSelectedRowCount() > 0) {
			loadNewLog();
		} else {
			description.setText("");
		}
	}

	private static boolean contains(final List<?> list, final String text) {
		//See if log name exists locally
		if ((list != null) && !list.isEmpty() && LogFileDetailPanel.contains(list, text)) {
			return true;//not an unique name!
		} else {
			return false;//no need to check further
		}
	}

	@Override
	public boolean isUniqueName(final String text, final boolean bIgnoreCaseUnused) {
		//First check Remote logs
		final List<String> logNames = (connection instanceof LogIMConnection) ? ((LogIMConnection)connection).getLogManager().getLogNames() : null;
		if (contains(logNames, text)) {
			return false;
		}
		//Now check unsaved logs
		final List<LogFile> logFileList = getTableModel().getLogList();
		if (contains(logFileList, text)) {
			return false;
		}
		//It IS unique name
		return true;
	}

	public void loadNewLog()
	{
		// Expects a selected row; valueChanged calls this only when one exists.
		final int modelRow = logsTable.convertRowIndexToModel(logsTable.getSelectedRow());
		final LogFile log = getTableModel().getLogAt(modelRow);
		boolean bResizeWindow = false;
		description.setText(log.getDescription());
		int currentRow = currentRowDisplayed();
		if(modelRow != currentRow) {
			// Stores the edits of the currently displayed log before its panel is replaced.
			if(currentRow >= 0) {
				//a log file is currently displayed; store its edits first
				final LogFile oldlog = getTableModel().getLogAt(currentRow);
				setLogFileData(oldlog, getDetailPanel());
			}
			//
			final List<String> logNames = (connection instanceof LogIMConnection) ? ((LogIMConnection)connection).getLogManager().getLogNames() : null;
			final LogFileDetailPanel lf = new LogFileDetailPanel(modelRow, connection, logNames, log);
			lf.addChangeListener(this);
			lf.initPane(this, this, getBackground());
			detailsScrollPane.setViewportView(lf);

			final Dimension dmSizeInternal = lf.getPreferredSize();
			lf.setSize(dmSizeInternal);
			lf.setMinimumSize(dmSizeInternal);
			lf.setMaximumSize(dmSizeInternal);

			final Dimension dmSize = detailsScrollPane.getPreferredSize();
			dmSize.height = dmSizeInternal.height + (VERT_GAP);
			detailsScrollPane.setMinimumSize(dmSize);
			detailsScrollPane.setMaximumSize(dmSize);
			detailsScrollPane.setPreferredSize(dmSize);
			detailsScrollPane.setSize(dmSize);
			bResizeWindow = true;
			if ((lastDetailPaneDm.width != dmSize.width) ||
					((dmSizeInternal.height+2) != lastDetailPaneDm.height)) {
				lastDetailPaneDm.width = dmSize.width;
				lastDetailPaneDm.height = dmSizeInternal.height + 2;
				bResizeWindow = true;
			}
			// bResizeWindow is already true here, so this relayouts whenever the detail pane is
			// taller than 100. Storing that height is also what opens the gate in setSize.
			if (dmSize.height > 100 &&
					(bResizeWindow || (lastDetailPaneDm.width != dmSize.width) || (dmSize.height != lastDetailPaneDm.height))) {
				//transfer width and height
				lastDetailPaneDm.width = dmSize.width;
				lastDetailPaneDm.height = dmSize.height;

				// A null size makes setSize reuse lastSetSize and treat the call as a width
				// change, so the description is re-measured. Before the first layout (the gate
				// was shut when the pane got its size) the pane's own size is laid out.
				this.setSize(lastSetSize.width > 0 && lastSetSize.height > 0 ? null : getSize());// to explicitly do layout
			}
			GuiUtils.changeNonEditableComponents(LogFilePane.this);
		}
	}

	private LogFileModel getTableModel() {
		return (LogFileModel)logsTable.getModel();
	}

	private static LogFile getLogFileByName(final List<LogFile> list, final String name, final boolean ignoreCase, final int[] out) {
		// out[0] ends as -1 for a null or empty name or list, the match index on a hit, or the
		// list size when nothing matches, so callers check the result for null first.
		int i = -1;
		LogFile result = null;
		if ((name != null) && !(name.isEmpty()) && (list != null) && !(list.isEmpty())) {
			i = 0;
			for (final LogFile log : list) {
				// The first log matching either exactly or, when ignoreCase is set,
				// case-insensitively wins, in list order.
				if (log.getName().equals(name) || (ignoreCase && log.getName().equalsIgnoreCase(name))) {
					result = log;
					break;
				}
				i++;
			}
		}
		if ((out != null) && (out.length > 0)) {
			out[0] = i;
		}
		return result;
	}
	private LogFile getLogFileByName(final String name, final boolean ignoreCase) {
		return getLogFileByName(getTableModel().getLogList(), name, ignoreCase, null);
	}
	private static int getLogFileIndexByName(final List<LogFile> list, final String name, final boolean ignoreCase) {
		final int[] index = new int[1];
		return (getLogFileByName(list, name, ignoreCase, index) != null ? index[0] : -1);
	}
	public void setLogFileData(LogFile log, final LogFileDetailPanel lfp)
	{

		final String logName = log.getName();
		final String paneName = lfp.getLogName();
		//See if the log name was edited to that of another existing log
		if (paneName != null && !paneName.isEmpty() &&
				!paneName.equalsIgnoreCase(logName) && !log.isSpecial()
				&& !isUniqueName(paneName, true)
			)
		{
			// Only the local list is searched; if the name exists only on the server, tempLog is
			// null and the displayed log is renamed. Otherwise the edits are written into the
			// other, same-named log.
			LogFile tempLog = getLogFileByName(paneName, true);
			if (tempLog != null) {
				//Use that instead
				log = tempLog;
			}
		}
		if (!log.isSpecial()) {
			log.setName(lfp.getLogName());
		}
		log.setExpire(lfp.deleteFileAfter());
		log.setRotate(lfp.getRotateInterval());
		log.setUseSyslog(lfp.useSyslogServer());
		log.setSyslogServer(lfp.getSyslogServer());
		log.setSyslogFacility(lfp.getSyslogFacility());
		log.setSyslogSeverity(lfp.getSyslogSeverity());
		if (lfp.isChanged()) {
			// Marks the panel's row as changed, even when the edits were redirected to another log
			// above.
			getTableModel().rowChanged(lfp.getModelRow());
		}
	}

	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
		connection.removeTagParser(LOG_FILES);
		setCursor(null);
		// Set for every response code, so refresh never requests the list again after a failure.
		initialized = true;
		boolean okResponse = true;
		switch(evt.getResponseCode()) {
			case KaliResponse.OK:
				break;
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.BAD_PARAMETER:
				okResponse = false;
				OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
						GUIResources.getText("errors", "Unable to get Log file list."),
						(String)evt.getValue(), GUIResources.getText("errors", "Invalid Preferences"),
						JOptionPane.ERROR_MESSAGE);
				break;
			case KaliResponse.UNDEFINED:
				okResponse = false;
				OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
						GUIResources.getText("errors", "Unable to get Log file list for this InterMapper server."),
						GUIResources.getText("errors", "Server Preferences are not implemented in this version of the InterMapper server."),
						GUIResources.getText("errors", "Unimplemented Feature"),
						JOptionPane.ERROR_MESSAGE);
				break;
			default:
				okResponse = false;
				KaliDebug.handleError(evt);
				break;
		}
		if (okResponse) {
			// On success the response value is the log list. An empty or null list installs a
			// model with a new, modifiable empty list; pending changes are cleared either way.
			final List<LogFile> newLogs = (List<LogFile>)evt.getValue();
			if (newLogs != null && !newLogs.isEmpty()) {
				SwingUtilities.invokeLater(new TableModelSetter(logsTable,new LogFileModel(newLogs, changes)));
			} else {
				SwingUtilities.invokeLater(new TableModelSetter(logsTable,new LogFileModel(new ArrayList<LogFile>(), changes)));
			}
			// This list is shared with the table model, so clearing it also empties the model's
			// pending changes.
			changes.clear();
		}
		setEnabled(okResponse);
	}

	@Override
	public void setEnabled(boolean b)
	{
		final boolean enabled = isEnabled();
		super.setEnabled(b);
		// Children are updated only when the enabled state actually flips.
		if(enabled != isEnabled()) {
			checkEnabled();
		}
	}

	@Override
	public String getKey()
	{
		return CUtils.escapePreferenceNode(getName());
	}

	@Override
	public boolean init(Preferences prefs)
	{
		String key = getKey();
		if(!key.equals(prefs.name())) {
			try {
				// Descends into this pane's node only if it already exists; if the backing store
				// fails, the given node is used.
				if(prefs.nodeExists(key)) {
					prefs = prefs.node(key);
				}
			} catch(BackingStoreException bse) {
			}
		}
		final boolean inited = logsTable.init(prefs);
		if(inited && key.equals(prefs.name()) && inited) {
			//we connected to the prefs saved under this pane's key so disable
			//auto create columns from model so we don't cause duplicates in the column model
			logsTable.setAutoCreateColumnsFromModel(false);
		}
		return inited;
	}

	@Override
	public void save(Preferences prefs)
	{
		if(prefs != null) {
			String key = getKey();
			if(!key.equals(prefs.name())) {
				// node() creates the child if it is missing.
				prefs = prefs.node(key);
			}
			if(prefs != null) {
				logsTable.save(prefs);
			}
		}
	}

	protected LogFileDetailPanel getDetailPanel() {
		final Component view = detailsScrollPane.getViewport().getView();
		return (view instanceof LogFileDetailPanel) ? (LogFileDetailPanel)view : null;
	}
	protected int currentRowDisplayed() {
		final LogFileDetailPanel lf = getDetailPanel();
		return (lf == null || lf.isDeleted()) ? -1 : lf.getModelRow();
	}

	protected void checkEnabled()
	{
		boolean enabled = isEnabled();
		logsTable.setEnabled(enabled);
		addButton.setEnabled(enabled);
		description.setEnabled(enabled);
	}

	protected String createXML() {
		//store the edits of the currently displayed log, since no valueChanged
		//event arrives for the last edited log
		int currentRow = currentRowDisplayed();
		if(currentRow >= 0) {
			final LogFile oldlog = getTableModel().getLogAt(currentRow);
			setLogFileData(oldlog, getDetailPanel());
		}
		String xmlStr;
		if (changes != null && !changes.isEmpty()) {
			// 13, the length of the opening tag built from LOG_FILES. If no log adds any text,
			// nothing past the tag was appended and null is returned.
			final int tagLen = LOG_FILES.length() + 2;
			final StringBuilder xml = new StringBuilder(2 * tagLen + 1 + (300 * changes.size()));//size estimate
			xml.append('<').append(LOG_FILES).append('>');
			for (final LogFile log : changes) {
				xml.append(log.toXML());
			}
			if (xml.length() > tagLen) {
				xml.append('<').append('/').append(LOG_FILES).append('>');
				xmlStr = xml.toString();
			} else {
				xmlStr = null;
			}
		} else {
			xmlStr = null;
		}
		//Also, update the state of the changed property
		if(currentRow >= 0) {
			//Mark the displayed detail panel as unchanged
			getDetailPanel().setIsChanged(false);
		}

		return xmlStr;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof LogFileDetailPanel) {
			final LogFileDetailPanel lfp = (LogFileDetailPanel)e.getSource();
			int row = logsTable.getSelectedRow();
			final int rowcount = logsTable.getModel().getRowCount();
			final int modelRow = lfp.getModelRow();
			// Compares the view row with the model row count.
			if (modelRow < rowcount) {
				final LogFile log = getTableModel().getLogAt(modelRow);
				if((row>= 0) && (row < rowcount)) {
					if(lfp.isDeleted()) {
						getTableModel().removeRow(modelRow);//change in model
						if(row == rowcount - 1) {
							row--;
						}
						if (row >= 0) {
							logsTable.setRowSelectionInterval(row, row);
							final Rectangle aRect = logsTable.getCellRect(row, 0, true);
							if (aRect != null && aRect.width > 0 && aRect.height > 0) {
								topScrollPane.getViewport().scrollRectToVisible(aRect);
							}
						}
					} else {
						setLogFileData(log, lfp);
						getTableModel().tableRowUpdated(modelRow);
					}
				}
			}
		}
	}

	private static class TableModelSetter implements Runnable
	{
		private final JTable		table;
		private final TableModel	model;

		private TableModelSetter(final JTable table, final TableModel model)
		{
			this.table = table;
			this.model = model;
		}

		@Override
		public void run()
		{
			// Sort keys are read before the model is swapped and reapplied afterwards; with none,
			// the table sorts by name ascending. This cast expects the table's sorter to be a
			// TableRowSorter.
			TableRowSorter<?> sorter = (TableRowSorter)table.getRowSorter();
			List<? extends RowSorter.SortKey> sortKeys = sorter.getSortKeys();
			table.setModel(model);
			sorter.setComparator(NAME_COL, StringComparator.INSTANCE);
			sorter.setSortable(ROTATE_COL, false);//rotate column is not sortable
			if(sortKeys.size() == 0) {
				List<RowSorter.SortKey> newsortKeys = new ArrayList<RowSorter.SortKey>();
				newsortKeys.add(new RowSorter.SortKey(NAME_COL,SortOrder.ASCENDING));
				sorter.setSortKeys(newsortKeys);
			} else {
				sorter.setSortKeys(sortKeys);
			}
			if(model.getRowCount() > 0) {
				// Selecting the first row fires valueChanged, which loads that log into the detail
				// pane.
				table.setRowSelectionInterval(0, 0);
			}
		}
	}

	private static class LogFileModel extends AbstractTableModel
	{
		private static final String[] COLUMNS = new String[] {GUIResources.getText("column", "Name"),
															  GUIResources.getText("column", "Rotate Interval")};
		private final List<LogFile>	logs;
		private final List<LogFile>	changes;

		private LogFileModel(final List<LogFile> logs, final List<LogFile> changes)
		{
			this.logs = logs;
			this.changes = changes;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			//
			//The name column class is the LogFile class, not
			// String (so that the LogFile renderer is used)
			//
			return (columnIndex == ROTATE_COL) ? String.class : LogFile.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final LogFile log = logs.get(rowIndex);
			return (columnIndex == ROTATE_COL) ? log.getRotateString() : log;
		}

		@Override
		public int getRowCount() {
			return logs.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		private LogFile getLogAt(int rowIndex) {
			return (LogFile)getValueAt(rowIndex, NAME_COL);
		}

		private void removeRow(final int row) {
			// The removed log stays in changes after delete(), so the deletion is still sent.
			final LogFile log = logs.remove(row);
			if (log != null) {
				log.delete();
				if (!changes.contains(log)) {//double-check
					changes.add(log);
				}
				this.fireTableRowsDeleted(row, row);
			}
		}

		private int getLogFileIndexByName(final String name, final boolean bIgnoreCase) {
			return LogFilePane.getLogFileIndexByName(logs, name, bIgnoreCase);
		}

		private int add(final LogFile log) {
			// Case-insensitive: if a log with that name exists, its index is returned and nothing
			// is inserted, but the given log is still queued in changes.
			int modelidx = getLogFileIndexByName(log.getName(), true);
 			if(modelidx < 0) {
 				logs.add(log);
 				if(!changes.contains(log)) {//double-check
 					changes.add(log);
 				}
 				// No same-named log existed before the append, so this finds the new row.
 				modelidx = getLogFileIndexByName(log.getName(), true);
				this.fireTableRowsInserted(modelidx,modelidx);
 			} else {
 				if(!changes.contains(log)) {//double-check
 					changes.add(log);
 				}
 			}
 			return modelidx;
		}

		private void rowChanged(final int row) {
			final LogFile log = logs.get(row);
			if (log != null && !changes.contains(log)) {//just double-check
				changes.add(log);
			}
		}

		private void tableRowUpdated(final int row) {
			this.fireTableRowsUpdated(row, row);
		}

		private List<LogFile> getLogList() {
			// Read-only view; changes go through add and removeRow so events and pending changes
			// stay in step.
			return Collections.unmodifiableList(logs);
		}

	}

}

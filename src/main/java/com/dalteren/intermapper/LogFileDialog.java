/*
 * Modal dialog for creating a log file, wrapping a LogFileDetailPanel and forwarding each getter
 * to it. show() presets cancelled to true, so closing the window without a button counts as
 * cancelling. actionPerformed records whether Cancel was the source, then hides and disposes the
 * dialog. Callers check cancelled() first and then read the values. The static newName picks an
 * "Untitled" name that no existing entry uses.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Used to create new log files.
 */

public class LogFileDialog extends CGenericDialog implements ActionListener {

	/**
	 * Kept as a field so actionPerformed can tell Cancel apart from OK by event source.
	 */
	private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

	private boolean cancelled;
	private final LogFileDetailPanel lfp;

	public LogFileDialog(Window w, IMConnection conn, Component c, List<String> logs, LogFile log, int interval) {
		super(w, null, true);
		String title = GUIResources.getText("title", "Create Log File");
		setTitle(title);
		// Built in the constructor because init lays it out.
		lfp = new LogFileDetailPanel(-1, conn, logs, log, interval);
		setModality(DOCUMENT_MODAL, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		init(conn, c, logs, log, interval);
	}

	private void init(IMConnection conn, Component c, List<String> logs, LogFile log, int interval) {
		final int totalColumns = 5;
		JPanel contentPane = new CGenericPanel();
		Color ourBackgroundColor = contentPane.getBackground();
		TabularLayout tblayout = new TabularLayout(contentPane, 4, 4);
		tblayout.setTopMargin(10);
		tblayout.setLeftMargin(4);
		tblayout.setRightMargin(4);
		tblayout.setBottomMargin(8);
		contentPane.setLayout(tblayout);

		// The panel gets the dialog's background so it blends into the content pane.
		lfp.initPane(null, null, ourBackgroundColor);
		// Windows gets a line border around the panel; elsewhere a MigLayout panel loses its
		// insets.
		if (CUtils.isWindows)
			lfp.setBorder(BorderFactory.createLineBorder(SystemColor.activeCaptionBorder));
		else {
			LayoutManager layout = lfp.getLayout();
			if (layout instanceof MigLayout)
				((MigLayout)layout).setLayoutConstraints("insets 0, fill");
		}

		int rowIndex = 0;
		// The detail panel spans all five columns of the first row.
		tblayout.addComponent(rowIndex, lfp, totalColumns);
		rowIndex++;  // skip to next row

		// for the last row, we have OK and Cancel buttons
		JButton ok = new JButton(GUIResources.getText("button", "OK"));
		tblayout.layoutConfirmationButtons(rowIndex, 3, 1, ok, cancel);

		// give the OK button's column the same width as the Cancel button's
		int cancelColIndex = tblayout.getColumnStartIndex(rowIndex, cancel);
		// Mirrors Cancel's column about 7 (columns plus 2), so Cancel in column 4 puts OK in
		// column 3.
		int okColIndex = (totalColumns + 2) - cancelColIndex;
		int cancelColWidth = tblayout.setColumnWidthFitText(cancelColIndex, 4);
		tblayout.setColumnWidth(okColIndex, cancelColWidth);

		setContentPane(contentPane);
		getRootPane().setDefaultButton(ok);
		// The size is fixed from the layout's preferred size, since the dialog cannot be resized.
		Dimension dmSize = tblayout.preferredLayoutSize(contentPane);
		contentPane.setPreferredSize(dmSize);
		setResizable(false);
		pack();

		// position this dialog over the invoking component
		WindowPositioner.setLocationRelativeTo((c instanceof Window) ? (Window)c : SwingUtilities.windowForComponent(c), this);

		ok.addActionListener(this);
		cancel.addActionListener(this);
		initCancelButton(cancel);
	}

	/**
	 * Displays the dialog.
	 * @deprecated Use setVisible().
	 */

	@Deprecated
	@Override
	public void show() {
		// Stays true unless OK is pressed, covering a close through the window frame.
		cancelled = true;
		super.show();
	}

	public boolean cancelled() {
		return cancelled;
	}

	public String getLogName() {
		return lfp.getLogName();
	}

	public String getRotateInterval() {
		return lfp.getRotateInterval();
	}

	public int deleteFileAfter() {
		return lfp.deleteFileAfter();
	}

	public int getUpdateInterval() {
		return lfp.getUpdateInterval();
	}

	public boolean useSyslogServer() {
		return lfp.useSyslogServer();
	}

	public String getSyslogServer() {
		return lfp.getSyslogServer();
	}

	public String getSyslogFacility() {
		return lfp.getSyslogFacility();
	}

	public String getSyslogSeverity() {
		return lfp.getSyslogSeverity();
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		// Any source other than Cancel, which means OK, counts as confirmed.
		cancelled = (evt.getSource() == cancel);
		setVisible(false);
		dispose();
	}

	/**
	 * Tries "Untitled", then "Untitled 1", "Untitled 2" and so on, until none matches
	 * case-insensitively. A list holding "untitled" and "Untitled 1" yields "Untitled 2".
	 */
	public static String newName(Collection<?> logList) {
		String name = GUIResources.getText("title", "Untitled");
		if (contains(logList, name)) {
			int next = 1;
			String pattern = GUIResources.getText("title", "Untitled {0,number,####}");
			do {
				name = MessageFormat.format(pattern, Integer.valueOf(next++));
			} while (contains(logList, name));
		}
		return name;
	}

	/**
	 * Returns false for an empty collection. The first element's type decides how every element is
	 * read, so all elements are expected to share that type. Each loop stops at the first
	 * case-insensitive match.
	 */
	private static boolean contains(Collection<?> logs, String name) {
		boolean common = false;
		if (!logs.isEmpty()) {
			Iterator<?> itr = logs.iterator();
			Object obj = itr.next();
			if (obj instanceof ListEntry) {
				ListEntry log = (ListEntry)obj;
				for (common = name.equalsIgnoreCase(log.getName()); itr.hasNext() && !common; )
					common = name.equalsIgnoreCase((log = (ListEntry)itr.next()).getName());
			} else if (obj instanceof LogFile) {
				LogFile log = (LogFile)obj;
				for (common = name.equalsIgnoreCase(log.getName()); itr.hasNext() && !common; )
					common = name.equalsIgnoreCase((log = (LogFile)itr.next()).getName());
			} else if (obj instanceof String) {
				for (common = name.equalsIgnoreCase((String)obj); itr.hasNext() && !common; )
					common = name.equalsIgnoreCase((String)itr.next());
			} else {
				// fall back to calling getName() through reflection
				try {
					// Fallback for any other type that has a public no-argument getName returning
					// a String.
					Method getName = obj.getClass().getMethod("getName", (Class[])null);  // query for the method
					for (common = name.equalsIgnoreCase((String)getName.invoke(obj, (Object[])null));  // call it
						itr.hasNext() && !common;
						common = name.equalsIgnoreCase((String)getName.invoke(itr.next(), (Object[])null))) {  // call
					}
				} catch (Throwable t) {
					// Any failure in lookup, invocation or cast surfaces as
					// IllegalArgumentException.
					throw new IllegalArgumentException(logs + " contains an unknown type!");
				}
			}
		}
		return common;
	}

}

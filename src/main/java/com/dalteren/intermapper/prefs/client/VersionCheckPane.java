package com.dalteren.intermapper.prefs.client;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.VersionCheckTimer;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.util.ThreadPool;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Preference pane to set the frequency to check for updates.
 * A fixed sample text is used to size the 'last check' column.
 */
public class VersionCheckPane extends ClientPreferencePane implements ActionListener
{
	/**
	 * Available check frequencies.  The timer stores the period in seconds,
	 * so the selected index is mapped to a number of seconds.
	 */
	private static final String PERIODS[] = { GUIResources.getText( "label", "Daily" ),
						  GUIResources.getText( "label", "Weekly" ),
						  GUIResources.getText( "label", "Monthly" ) };

	private final JCheckBox toggle;
	private final JComboBox period;
	private final JButton checkNow;
	private final JLabel lastCheck;

	/**
	 * Creates the pane and sets it to the user's current preferences.
	 */
	public VersionCheckPane()
	{
		toggle = new JCheckBox( GUIResources.getText( "button", "Check for updates:" ), true );
		period = new GenericComboBox<>(PERIODS);
		checkNow = new JButton( GUIResources.getText( "button", "Check Now" ) );
		lastCheck = new JLabel( "" );

		JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Update Notification"));
		
		String txt = GUIResources.getText( "label", "{0} can automatically notify you when a new version of the software is available." );
		LabelPane descriptiveText = new LabelPane( MessageFormat.format( txt, AppInfo.getAppName() ) );
			
		
		// On platforms other than Mac the period combo box is made 4 pixels wider than its
		// preferred size.
		if( !CUtils.isMac ) {
			Dimension prefSize = period.getPreferredSize();
			prefSize.width += 4;
			period.setPreferredSize( prefSize );
		}
		
		updateLastCheck();

		// Make the last-check text a little smaller than the buttons.
		Font f = lastCheck.getFont();
		if( f != null ) {
			float size = f.getSize2D();
			// Fonts under 9 points are left as they are, so the shrunk label never goes below 7
			// points.
			if( size >= 9.0f ) {
				f = f.deriveFont( size - 2 );
				lastCheck.setFont( f );
			}
		}
		
		setBorder( null );
		
		final int maxColn = 5;
		int rowIndex = 0;
		TabularLayout tbLayout = new TabularLayout( this, 4, 6, 5 );
		setLayout( tbLayout );
		tbLayout.setLeftMargin( 10 );
		tbLayout.setRightMargin( 10 );
		tbLayout.setTopMargin( 10 );
		tbLayout.addComponent( rowIndex, subheading, maxColn );
		rowIndex++;
		tbLayout.addEmptyCellAt( rowIndex, 0 );
		tbLayout.addComponentAt( rowIndex, 1, descriptiveText, maxColn - 1 );
		rowIndex++;
		
		// With maxColn 5 the button sits in column 3. Columns 0 to 2 fit their text and column 3
		// gets a fixed width.
		int checkNowCol = maxColn - 2;

		tbLayout.addComponentAt( rowIndex, 1, toggle );
		tbLayout.addComponentAt( rowIndex, 2, period );
		tbLayout.addComponentAt( rowIndex, checkNowCol, checkNow );
		tbLayout.setRowGapAdjustment( rowIndex, -10 );
		rowIndex++;

		// The span is checkNowCol - 2, which is 1 for maxColn 5, so the label occupies only the
		// button's column, directly under it.
		tbLayout.addComponentAt( rowIndex, checkNowCol, lastCheck, checkNowCol - 2 );
		rowIndex++;
		
		for( int k = 0; k < checkNowCol; k++ ) {
			tbLayout.setColumnWidthFitText( k, 0 );
		}
		// The column width comes from a fixed sample plus "WWW" rather than from the current text,
		// so the column keeps its width when the label changes between "Checking...", an error and
		// a date.
		int checkNowWidth = GraphicsUtilities.getTextWidth( sampleCheckedText, lastCheck.getFont() );
		tbLayout.setColumnWidth( checkNowCol, checkNowWidth );
		lastCheck.setHorizontalAlignment( SwingConstants.CENTER );

		toggle.setSelected( VersionCheckTimer.isEnabled() );
		checkNow.addActionListener( this );

		long periodSeconds = VersionCheckTimer.getPeriod();
		// Only the three exact values written by applyChanges select an entry. Any other stored
		// period leaves the combo box selection as constructed.
		if( periodSeconds == 86400 ) {
			period.setSelectedIndex( 0 );	// DAILY
		} else if( periodSeconds == 604800 ) {
			period.setSelectedIndex( 1 );	// WEEKLY
		} else if( periodSeconds == 2419200 ) {
			period.setSelectedIndex( 2 );	// MONTHLY
		}
		
		toggle.setToolTipText(GUIResources.getText("tooltip", "Select to schedule updates"));
		period.setToolTipText(GUIResources.getText("tooltip", "Choose update schedule"));
		checkNow.setToolTipText(GUIResources.getText("tooltip", "Click to check for updates"));
	}

	static final String sampleCheckedText = "Last checked: 23:59PM December 31, 2022" + "WWW";

	/**
	 * Commits the user's choices to the version check timer.
	 */
	public void applyChanges()
	{
		int index = period.getSelectedIndex();
		
		// No selection (-1) or an out-of-range index falls back to daily, the same as the default
		// case below.
		if( index < 0 || index >= PERIODS.length ) index = 0;
		
		long checkPeriod;
		switch( index ) {
		  case 1:
			checkPeriod = 604800;	// 7 * 24 * 60 * 60
			break;
		  case 2:
			// "Monthly" is 28 days, not a calendar month. The constructor compares against this
			// same 2419200 to reselect it.
			checkPeriod = 2419200;	// 28 * 24 * 60 * 60
			break;
		  default:
			checkPeriod = 86400;	// 24 * 60 * 60
			break;
		}

		VersionCheckTimer.setEnabled( toggle.isSelected() );
		VersionCheckTimer.setPeriod( checkPeriod );
	}

	/**
	 * Returns the pane's internal name.
	 * @return the name <code>"updates"</code>
	 */
	public String getName()
	{
		return "updates";
	}

	/**
	 * Starts an immediate version check in the background.
	 * @param evt event that triggered this handler
	 */
	public void actionPerformed( ActionEvent evt )
	{
		// The button is disabled until the Checker re-enables it, so clicks during a running check
		// start no second task.
		if( checkNow.isEnabled() ) {
			checkNow.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			checkNow.setEnabled( false );
			lastCheck.setText( GUIResources.getText( "label", "Checking..." ) );
			ThreadPool.runDaemon( new Checker(), "Check Version Now" );
		}
	}

	/**
	 * A task to perform a version check.
	 */
	private class Checker implements Runnable
	{
		/**
		 * run executes twice: first on the pool thread, which does the check, then reposted on the
		 * Swing thread. This flag keeps the second pass from checking again.
		 */
		private boolean checked = false;

		/**
		 * If this is the first time calling the method, the check is performed.
		 * On the Swing thread the GUI state is updated; otherwise the task
		 * is reposted to the Swing thread.
		 */
		public void run()
		{
			if( !checked ) {
				// This call blocks until the check finishes, which is why it runs on a daemon pool
				// thread.
				VersionCheckTimer.checkAndWait();
				checked = true;
			}

			if( EventQueue.isDispatchThread() ) {
				checkNow.setEnabled( true );
				checkNow.setCursor( null );
				updateLastCheck();
			} else {
				EventQueue.invokeLater( this );
			}
		}
	}

	/**
	 * Updates the last check text label using the static version timer.
	 */
	private void updateLastCheck()
	{
		String txt;
		
		if( VersionCheckTimer.wasError() ) {
			txt = "Version check was unsuccessful.";
		} else {
			long lastTime = VersionCheckTimer.getLastCheckTime();
			String date;
			// A last-check time of 0 or less means no check has happened and is shown as "Never".
			if( lastTime > 0 ) {
				date = DateFormat.getDateTimeInstance().format( new Date( lastTime ) );
			} else {
				date = GUIResources.getText( "label", "Never" );
			}
			txt = GUIResources.getText( "label", "Last check:  {0}" );
			txt = MessageFormat.format( txt, date );
		}

		lastCheck.setText( txt );
	}
}

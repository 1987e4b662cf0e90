/*
 * Lets the user edit interface monitoring thresholds through a set of per-link subpanes, and
 * either sends the changed values to the server or just closes the dialog. On apply, the pane
 * counts the changes in each subpane, disables itself and shows a wait cursor. Only the subpanes
 * with changes then send their values, and they all share the initialization semaphore and one
 * SetAttributeListener. A ResponseEnabler restores the earlier enabled state and closes the
 * dialog. Initialization fetches attributes through every subpane under the same semaphore.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * InterfaceThresholdPane
 * 
 * This is the GUI area for interface monitoring thresholds.
 *
 */
@SuppressWarnings("serial")
public class InterfaceThresholdPane extends AbstractInterfaceThresholdPane 
{	
	public InterfaceThresholdPane(IMConnection theConn, String mapID, List<String> ids, ContextLevel contextLvl, ThresholdType threshType)
	{
		super(theConn, mapID, "", contextLvl, ids, threshType);
	}
	
	public InterfaceThresholdPane(IMConnection theConn, String mapID, String deviceID, List<String> ids, final ContextLevel contextLvl, ThresholdType threshType)
	{
		super(theConn, mapID, deviceID, contextLvl, ids, threshType);
	}
	
	public InterfaceThresholdPane(IMConnection theConn, String mapID, List<String> ids, final ContextLevel contextLvl, ThresholdType threshType, boolean showCheckBox)
	{
		super(theConn, mapID, "", contextLvl, ids, threshType, showCheckBox);
	}

	@Override
	public String getName() 
	{
		return "interface_threshold";
	}

	/**
	 * Outside map editing, nothing is sent and the dialog closes at once. Counts are gathered
	 * first so that the semaphore can be raised once by the total. For example, changes of 2, 0
	 * and 3 give a total of 5, and only the first and third subpanes send.
	 */
	public void applyChanges(CloseDialoListener closeListener) 
	{
		if (!isMapEditing) 
		{
			if( closeListener != null )
				closeListener.doCloseDialog();
			return;
		}
		
		int			totalChangedCount = 0;
		int[]		changedCounts=new int[subpanes.length];
		
		for( int k=0; k<subpanes.length; k++ )
		{
			SingleLinkThresholdPane	subpane = subpanes[k];
			changedCounts[k] = subpane.getChangedCountFromUI();
			totalChangedCount += changedCounts[k];
		}
		
		if( totalChangedCount > 0 )
		{
			// The enabler is created before setEnabled(false), so it records the state the pane
			// had before apply rather than the disabled one.
			Runnable enabler = new ResponseEnabler(this, isEnabled(), closeListener);
			setEnabled(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			NonBlockingSemaphore s = getInitializationSemaphore();// we reuse this one from the initialization
			final Window w = SwingUtilities.windowForComponent(InterfaceThresholdPane.this);
			SetAttributeListener setListener = new SetAttributeListener(w, contextLevel, s, enabler);
			// Raised by the full total before any subpane sends, so the count covers every pending
			// change from the start.
			s.increment(totalChangedCount);
			for( int k=0; k<subpanes.length; k++ )
				if( changedCounts[k] > 0 )
				{
					SingleLinkThresholdPane	subpane = subpanes[k];
					subpane.sendChangedValuesToServer(s, setListener);
				}
			
		}
		else if( closeListener != null )// nothing was changed - we still need to close the window
		{
			closeListener.doCloseDialog();
		}
	}
	
	private void revertChanges( CloseDialoListener closeListener )
	{
		if( closeListener != null )
			closeListener.doCloseDialog();
	}
	
	/**
	 * Nothing in the pane is reset here; the only effect is closing the dialog through
	 * revertChanges.
	 */
	public final void cancelChanges( CloseDialoListener closeListener  )
	{
		revertChanges( closeListener );
	}

	@Override
	protected void setSupported(boolean b)
	{
		// Intentionally does nothing.
	}
	
	@Override
	protected void initialize()
	{
		super.initialize();
	}

	@Override
	protected void startInitialization()
	{
		IMConnection theConn = getConnection();
		// Without a live connection, no attributes are requested.
		if( theConn != null && theConn.isConnected() )
		{
			NonBlockingSemaphore semaphore = getInitializationSemaphore();
			// The increment and the decrement inside the monitor cancel out. The subpanes'
			// requests are issued while this thread holds the semaphore's monitor.
			semaphore.increment(); // "Don't leave until we're done"
			synchronized( semaphore )
			{
				semaphore.decrement();
				initialGetAttributes(semaphore, null);
			}
		}
	}
	
	/**
	 * Each subpane issues its own initial fetch, sharing the same semaphore and post-notify
	 * runnable.
	 */
	protected final void initialGetAttributes( NonBlockingSemaphore s, Runnable postNotify )
	{
		for( SingleLinkThresholdPane spane : subpanes )
			spane.initialGetAttributes(s, postNotify);
	}
	
	/**
	 * Returns the first subtype of ALL whose string form appears inside the key with a dot on each
	 * side. A subtype printing as X matches "a.X.b" but not "X.b". The order of getSubTypes
	 * decides between several matches.
	 */
	protected static ThresholdType getThresholdTypeFromKey( String key )
	{
		if( key == null || key.isEmpty() )
			return ThresholdType.INVALID;
		
		for( ThresholdType type : ThresholdType.ALL.getSubTypes() )
		{
			if( key.contains("."+type+".") )
				return type;
		}	
		return ThresholdType.INVALID;
	}
	
	/**
	 * Runnable that puts back the pane's earlier enabled state and then closes the dialog if a
	 * listener was given.
	 */
	private static class ResponseEnabler implements Runnable
	{
		private final Component component;
		private final boolean wasEnabled;
		final CloseDialoListener closeListener;
		
		public ResponseEnabler( Component comp, boolean enabledFlag, CloseDialoListener closeListener  )
		{
			component = comp;
			wasEnabled = enabledFlag;
			this.closeListener = closeListener;
		}

		public void run() 
		{
			component.setEnabled(wasEnabled);
			if( closeListener != null )
				closeListener.doCloseDialog();
		}
	}
}

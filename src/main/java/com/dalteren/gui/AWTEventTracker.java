/*
 * Keeps a bounded in-memory history of recent mouse, window and action events as "timestamp text"
 * strings and exposes it to the profile report through an EventLogger that shares the same list.
 * The static setter sets the capacity, attaching the single instance to the default Toolkit when
 * the capacity turns positive and detaching it at zero. Each event is appended and the oldest
 * entries dropped. Capacity starts at 0, with no listener attached.
 */
package com.dalteren.gui;

import com.dalteren.CDebug;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

/** Tracks the last Mouse, Window, and Action Events.
*/
public class AWTEventTracker implements AWTEventListener {
	//////////////////////////////////////////////////////////////////////

	public static final String TRACK_EVENTS_PREF = "trackUIevents";
	/**
	 * Only these three event categories reach eventDispatched; the mask is passed when the
	 * listener is added.
	 */
	private static final long TRACKED_EVENTS_MASK =
		AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK
		| AWTEvent.ACTION_EVENT_MASK;

	//////////////////////////////////////////////////////////////////////

	private static final AWTEventTracker INSTANCE = new AWTEventTracker();

	//////////////////////////////////////////////////////////////////////

	private static final int DEFAULT_NUM_EVENTS = 100;

	//////////////////////////////////////////////////////////////////////

	private final LinkedList<String> events = new LinkedList<String>();
	private final StringBuilder stringBuilder = new StringBuilder();

	//////////////////////////////////////////////////////////////////////

	private int numEventsToTrack = 0;

	//////////////////////////////////////////////////////////////////////

	private AWTEventTracker () {
		// The logger keeps a reference to this same list, so a report shows whatever entries are
		// present at that moment.
		CDebug.addProfileDetailLogger(new EventLogger(events));
	}

	//////////////////////////////////////////////////////////////////////

	public void eventDispatched (AWTEvent event) {
		if (event != null) {
			String txt = event.toString();
			long timestamp;
			// Input events carry their own creation time; window and action events do not, so they
			// get the time of dispatch.
			if (event instanceof InputEvent) {
				timestamp = ((InputEvent)event).getWhen();
			} else {
				// Use current system time
				timestamp = System.currentTimeMillis();
			}
			stringBuilder.setLength(0);
			stringBuilder.ensureCapacity(txt.length() + 20); // text + time
			stringBuilder.append(timestamp).append(' ').append(txt);
			events.add(stringBuilder.toString());
			// Trimming after each add holds the size at the capacity: with 100 tracked, the 101st
			// event drops the oldest.
			trimEventsList();
		}
	}

	//////////////////////////////////////////////////////////////////////

	int getNumEventsToTrack () {
		return numEventsToTrack;
	}

	//////////////////////////////////////////////////////////////////////

	void setNumEventsToTrack (int num) {
		// Any negative request means the default, e.g. -1 becomes 100.
		if (num < 0) {
			num = DEFAULT_NUM_EVENTS;
		}
		final int oldNumEventsToTrack = getNumEventsToTrack();
		if (oldNumEventsToTrack != num) {
			numEventsToTrack = num;
			final int newNumEventsToTrack = getNumEventsToTrack();
			// The listener changes only on a move to or from zero: 100 to 50 keeps it, and 50 to 0
			// drops it. Removing before adding keeps at most one registration.
			if (newNumEventsToTrack == 0 || oldNumEventsToTrack == 0) {
				final Toolkit toolkit = Toolkit.getDefaultToolkit();
				toolkit.removeAWTEventListener(this);
				if (newNumEventsToTrack > 0) {
					toolkit.addAWTEventListener(this, TRACKED_EVENTS_MASK);
				}
			}
			// Shrinking the capacity drops the excess old entries at once; 0 empties the list.
			trimEventsList();
		}
	}

	//////////////////////////////////////////////////////////////////////

	private void trimEventsList () {
		final int maxNumEvents = getNumEventsToTrack();
		while (events.size() > maxNumEvents) {
			events.removeFirst();
		}
	}

	//////////////////////////////////////////////////////////////////////

	public static int getNumUIEventsTracking () {
		return INSTANCE.getNumEventsToTrack();
	}

	//////////////////////////////////////////////////////////////////////

	public static void setNumUIEventsToTrack (int num) {
		INSTANCE.setNumEventsToTrack(num);
		return;
	}

	//////////////////////////////////////////////////////////////////////

	private static class EventLogger implements ProfileDetailLogger {
		//////////////////////////////////////////////////////////////////////

		private final List<String> events;

		//////////////////////////////////////////////////////////////////////

		EventLogger (List<String> eventList) {
			events = eventList;
		}

		//////////////////////////////////////////////////////////////////////

		public int getOrder () {
			return -1;
		}

		//////////////////////////////////////////////////////////////////////


		public void logProfileDetails (PrintWriter out) {
			// Prints a header such as "Last 3 UI Events" and then each entry, oldest first.
			out.print("Last ");
			out.print(events.size());
			out.println(" UI Events");
			for (String s: events) {
				out.println(s);
			}
		}

		//////////////////////////////////////////////////////////////////////

	}

	//////////////////////////////////////////////////////////////////////

}

/*
 * Records a strip chart's horizontal axis settings as an edit that cannot be undone, and offers
 * static helpers that build and inspect the axis time-format pattern. getTimeFormat builds a
 * pattern from display flags and asks the default locale whether month comes before day. The
 * isShow... and is24Hour tests recover those flags by searching the pattern for the same fragments
 * that getTimeFormat writes.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ChartHaxisChangeEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = com.dalteren.gui.GUIResources.getText("label", "Axis Change");

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public ChartHaxisChangeEdit(StripChart chart, int pixels, int subticks, String timeformat, String direction)
	{
		// Pixel and subtick counts are stored as decimal strings; the time format and direction
		// are stored as given.
		super(null);
		attributes.put("name", chart.getID());
		attributes.put("pixels", String.valueOf(pixels));
		attributes.put("subticks", String.valueOf(subticks));
		attributes.put("timefmt", timeformat);
        attributes.put("direction", direction);
	}

	//***********************************************************************
    // Accessor Methods                                                  MISC
    //***********************************************************************

    public boolean canUndo() { return false; }

    public boolean canRedo() { return false; }

    public String getPresentationName()
    {
        return PRESENTATION;
    }

    public String getKaliEditName() { return "charthaxischange"; }

    public String getErrorStatusString()
    {
        return com.dalteren.gui.GUIResources.getText("errors", "Unable to change the horizontal axis.");
    }

    protected void toggle() { }

	/*************************************************************************
	 * Axis Formatting Stuff                                             MISC
	 *************************************************************************/

	public static boolean isShowDate(String timeformat)
	{
		// Only the exact "M/d" or "d/M" fragments count, so a pattern such as "dd.MM" reports no
		// date.
		return timeformat.indexOf("M/d", 0) >= 0 ||
			timeformat.indexOf("d/M", 0) >= 0;
	}

	public static boolean isShowDayOfWeek(String timeformat)
	{
		return timeformat.indexOf('E', 0) >= 0;
	}

	public static boolean isShowTime(String timeformat)
	{
		// Matches either time fragment that getTimeFormat writes. For example, "E M/d\nh:mm aa"
		// shows time but is not 24-hour.
		return (is24Hour(timeformat) ||
              timeformat.indexOf("h:mm aa", 0) >= 0);
	}

	public static boolean is24Hour(String timeformat)
	{
		return timeformat.indexOf("HH:mm", 0) >= 0;
	}

	public static String getTimeFormat(boolean showtime, boolean showdate, boolean showmilitary, boolean showday)
	{
		StringBuilder temp = new StringBuilder(32);
		if (showdate)
		{
			// The day of week is written only inside the date part, so showday has no effect when
			// showdate is false.
			if (showday) temp.append("E ");
			if (isMonthBeforeDay())
			{
				temp.append("M/d");
			}
			else
			{
				temp.append("d/M");
			}
		}

		if (showtime)
		{
			// A newline separates date from time when both are present. With all four flags true
			// in a month-first locale the result is "E M/d\nHH:mm".
			if (temp.length() > 0) temp.append('\n');
			if (showmilitary)
			{
				temp.append("HH:mm");
			}
			else
			{
				temp.append("h:mm aa");
			}
		}

		return (new String(temp));
	}

	// asks the locale if 'M' or 'd' comes first.
	protected static boolean isMonthBeforeDay()
	{
	  final String dateformat = ((SimpleDateFormat)DateFormat.getDateTimeInstance()).toLocalizedPattern();
	  int monthpos = dateformat.indexOf('M', 0);
	  int daypos = dateformat.indexOf('d', 0);

	  // If neither letter appears, both indexes are -1 and the result is true, so month-first is
	  // the fallback.
	  return monthpos <= daypos;
	}
}

/*
 * Defines the poll-interval choices as a label plus a length in seconds, with -1 meaning inherit
 * and 0 meaning no polling. The static arrays mix these values with GenericComboBoxModel.SEPARATOR
 * markers, so they are typed Object[]. The static block joins them into ALL_POLL_INTERVALS, with
 * the inherit choice at the top.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBoxModel;

public class PollInterval
{
  /**
   * Must be declared before DEFAULT_POLL, because static initializers run in textual order and
   * DEFAULT_POLL reads this field.
   */
  public static final PollInterval DEFAULT_INTERVAL =
    new PollInterval(GUIResources.getText("label", "Inherit"), -1);

  public static final int DEFAULT_POLL = DEFAULT_INTERVAL.getInterval();

  /**
   * Ordered from no polling, then longest to shortest: hours, minutes and 30 seconds, split by
   * separators into 20 elements. Values are seconds, for example 60 * 60 * 6 = 21600 for six
   * hours.
   */
  public static final Object[] POLL_INTERVALS =
  {
    new PollInterval(GUIResources.getText("label", "No Polling"), 0),
    GenericComboBoxModel.SEPARATOR,
    new PollInterval(GUIResources.getPlural("label", 6, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60 * 60 * 6),
    new PollInterval(GUIResources.getPlural("label", 5, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60 * 60 * 5),
    new PollInterval(GUIResources.getPlural("label", 4, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60 * 60 * 4),
    new PollInterval(GUIResources.getPlural("label", 3, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60 * 60 * 3),
    new PollInterval(GUIResources.getPlural("label", 2, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60 * 60 * 2),
    new PollInterval(GUIResources.getPlural("label", 1, "{0,number,integer} Hour", "{0,number,integer} Hours", true), 60 * 60 * 1),
    GenericComboBoxModel.SEPARATOR,
    new PollInterval(GUIResources.getPlural("label", 50, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 50),
    new PollInterval(GUIResources.getPlural("label", 40, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 40),
    new PollInterval(GUIResources.getPlural("label", 30, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 30),
    new PollInterval(GUIResources.getPlural("label", 20, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 20),
    new PollInterval(GUIResources.getPlural("label", 15, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 15),
    new PollInterval(GUIResources.getPlural("label", 10, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 10),
    new PollInterval(GUIResources.getPlural("label",  5, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 5),
    new PollInterval(GUIResources.getPlural("label",  2, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 2),
    new PollInterval(GUIResources.getPlural("label",  1, "{0,number,integer} Minute", "{0,number,integer} Minutes", true), 60 * 1),
    GenericComboBoxModel.SEPARATOR,
    new PollInterval(GUIResources.getPlural("label", 30, "{0,number,integer} Second", "{0,number,integer} Seconds", true), 30 * 1),
  };

  /**
   * Second-level choices of 10, 5 and 1 seconds, kept out of POLL_INTERVALS and appended only in
   * ALL_POLL_INTERVALS.
   */
  public static final PollInterval[] EXTRA_POLL_INTERVALS =
  {
    new PollInterval(GUIResources.getPlural("label", 10, "{0,number,integer} Second", "{0,number,integer} Seconds", true), 10),
    new PollInterval(GUIResources.getPlural("label",  5, "{0,number,integer} Second", "{0,number,integer} Seconds", true), 5),
    new PollInterval(GUIResources.getPlural("label",  1, "{0,number,integer} Second", "{0,number,integer} Seconds", true), 1),
  };

  public static final Object[] ALL_POLL_INTERVALS;

  static
  {
    Object[] standardPoll = POLL_INTERVALS;
    Object[] extendedPoll = EXTRA_POLL_INTERVALS;
    // Two extra slots hold the inherit choice and the separator after it: 20 + 3 + 2 = 25
    // elements.
    Object[] totalIntervals = new Object[standardPoll.length + extendedPoll.length + 2];
    totalIntervals[0] = DEFAULT_INTERVAL;
    totalIntervals[1] = GenericComboBoxModel.SEPARATOR;
    System.arraycopy(standardPoll, 0, totalIntervals, 2, standardPoll.length);
    // Extras start right after the standard list, at index 22, with no separator between the
    // 30-second and 10-second entries.
    System.arraycopy(extendedPoll, 0, totalIntervals, 2 + standardPoll.length, extendedPoll.length);
    ALL_POLL_INTERVALS = totalIntervals;
  }

  private final String representation;
  /**
   * Seconds between polls; -1 is the inherit choice and 0 is no polling.
   */
  private final int interval;

  public PollInterval( String s, int time )
  {
    representation = s;
    interval = time;
  }

  public int getInterval()
    { return interval; }

  /**
   * Gives the label to any list or combo box that renders this object as text.
   */
  public String toString()
    { return representation; }
}

/*
 * Lets the user pick the default time zone from a list and stores the choice in user preferences
 * under the timezone key. The list holds a System Default entry plus one wrapper for each zone ID
 * the JVM reports, sorted by raw offset and then by label. Choosing an entry calls
 * TimeZone.setDefault at once. It then stores the zone ID, or removes the stored key when System
 * Default was chosen; cancelling changes nothing.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.util.StringComparator;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class TimeZoneAction extends AbstractAction
{
    public TimeZoneAction()
    {
        super("set-timezone");
    }

    public void actionPerformed(ActionEvent e)
    {
        Preferences prefs = Preferences.userRoot().node("/com/dalteren");

        String[] zoneIDs = TimeZone.getAvailableIDs();
        // A null zone stands for the system default; its label comes from resources, and compareTo
        // sorts it before every real zone.
        TimeZoneWrapper systemDefaultTimeZoneWrapper = new TimeZoneWrapper(null);
        TimeZoneWrapper[] timezones = new TimeZoneWrapper[zoneIDs.length + 1];
        timezones[0] = systemDefaultTimeZoneWrapper;
        for (int i = 0; i < zoneIDs.length; i++) {
            timezones[i + 1] = new TimeZoneWrapper(TimeZone.getTimeZone(zoneIDs[i]));
        }
        Arrays.sort(timezones);

        Object choice;
        TimeZoneWrapper currentTimeZone;
        // With no stored preference the System Default entry is preselected; otherwise the current
        // default zone is wrapped and offered as the preselected value.
        if (prefs.get("timezone", null) == null){
            currentTimeZone = systemDefaultTimeZoneWrapper;
        }
        else{
            currentTimeZone = new TimeZoneWrapper(TimeZone.getDefault());
        }

        choice = JOptionPane.showInputDialog(null, 
            OptionDialogFactory.constructMessageComponent(
                GUIResources.getText("label", "Choose a time zone."),
                GUIResources.getText("label", "This time zone will be used in charts and device lists.") + "\n" +
                GUIResources.getText("label", "Changes will not take effect until the application is restarted.")
            ), 
            GUIResources.getText("title", "Time Zone"), 
            JOptionPane.PLAIN_MESSAGE, 
            null, 
            timezones,
            currentTimeZone);

        // showInputDialog returns null when the dialog is cancelled or closed, so only a real
        // choice gets past this check.
        if (choice instanceof TimeZoneWrapper){
            TimeZone newTimeZone = ((TimeZoneWrapper)choice).getTimeZone();
            // For System Default this passes null, which TimeZone.setDefault accepts and treats as
            // a reset to the JVM's initial default zone.
            TimeZone.setDefault(newTimeZone);

            if (newTimeZone == null){
                prefs.remove("timezone");
            }
            else{
                prefs.put("timezone", newTimeZone.getID());
            }
        }
    }

    /**
     * Gives each zone a list label and a sort order; a wrapper around null stands for System
     * Default.
     */
    private static final class TimeZoneWrapper implements Comparable<TimeZoneWrapper> 
    {
        private final TimeZone timezone; 
        private final String stringRepresentation;

        public TimeZoneWrapper(TimeZone tz){
            this.timezone = tz;
            if (this.timezone != null){
                int rawOffset = tz.getRawOffset();
                // Integer division truncates toward zero, and the minutes come from the absolute
                // value. So a raw offset of -19800000 ms gives hourOffset -5 and minuteOffset 30,
                // labelled "-05:30 " followed by the ID.
                int hourOffset = rawOffset / 3600000;
                int minuteOffset = Math.abs(rawOffset / 60000) % 60;
                this.stringRepresentation = MessageFormat.format("{0,number,00}:{1,number,00} " + this.timezone.getID(), hourOffset, minuteOffset);
            }
            else{
                this.stringRepresentation = GUIResources.getText("label", "System Default");
            }
        }

        public final String toString()
        {
            return this.stringRepresentation;
        }

        public final int compareTo(TimeZoneWrapper tzw)
        {
            TimeZone tz1 = getTimeZone();
            TimeZone tz2 = tzw.getTimeZone();
            int cmp;

            if (tz1 == null){
                if (tz2 == null){
                    cmp = 0;
                }
                else{
                    cmp = -1;
                }
            }
            else{
                    if (tz2 == null){
                        cmp = 1;
                    }
                    else{          
                        // Raw offsets are milliseconds of at most a day, so the difference cannot
                        // overflow and it orders zones west to east. Equal offsets fall back to
                        // comparing labels, which then differ only in the ID.
                        cmp = tz1.getRawOffset() - tz2.getRawOffset();
                        if (cmp == 0) {
                            cmp = StringComparator.INSTANCE.compare(this.toString(), tzw.toString());
                        }
                    }
            }

            return cmp;
        }

        public final TimeZone getTimeZone()
        {
            return this.timezone;
        }

        /**
         * Hash and equality depend only on the wrapped zone, so wrappers of equal zones match; a
         * System Default wrapper hashes to 0.
         */
        public final int hashCode()
        {
            return Objects.hashCode(this.timezone);
        }

        public final boolean equals(Object object)
        {
            if (object == this){
                return true;
            }
            if (!(object instanceof TimeZoneWrapper)){
                return false;
            }

            TimeZoneWrapper that = (TimeZoneWrapper)object;

            return Objects.equals(this.timezone, that.timezone);
        }
    }
}

/*
 * Shows version, build and credits text fetched from the server. refresh shows a wait cursor and
 * starts a ResponseListener for four preferences, which calls setInfo once all replies are in.
 * setInfo restores the cursor, marks the pane loaded and builds the markup text, using the full
 * version string when present and the separate version and release date lines otherwise.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.GenericDate;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.util.StringUtils;

import java.awt.Cursor;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Map;

public final class IMCreditsPane extends InfoPane
{
    private static final String CREDITS_PREF="pref.info.credits";
    private static final String FULL_VERSION_PREF="pref.info.im.fullversion";
    private static final String VERSION_PREF="pref.info.im.version";
    private static final String RELEASE_DATE_PREF="pref.info.im.releasedate";

    public IMCreditsPane(final IMConnection connection)
    { super(connection); }

    public String getName()
    { return "Credits"; }

    public void refresh()
    {
        // Skipped once loaded; dispose in InfoPane clears the flag, so the next refresh fetches
        // again.
        if (!initialized) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final LinkedList<String> prefs=new LinkedList<String>();
            prefs.add(FULL_VERSION_PREF);
            prefs.add(VERSION_PREF);
            prefs.add(RELEASE_DATE_PREF);
            prefs.add(CREDITS_PREF);
            // The listener registers itself with the connection in its constructor, so the new
            // object need not be kept.
            new ResponseListener(this, connection, prefs, false);
        }
    }

    protected void setInfo(final Map<String, ?> prefs)
    {
        setCursor(null);
        initialized=true;
        final StringBuilder text=new StringBuilder();
        text.append("\\gP0\\");
        Object value;
        if ((value=prefs.get(FULL_VERSION_PREF))!=null) {
            text.append(value.toString().trim()).append('\n');
        } else {
            if ((value=prefs.get(VERSION_PREF))!=null) {
                final String txt=GUIResources.getText("label", "Version {0}");
                text.append(MessageFormat.format(
                                txt, IMDocument.escapeIMML(value.toString().trim()))).append('\n');
            }
            if ((value=prefs.get(RELEASE_DATE_PREF))!=null) {
                final String txt=GUIResources.getText("label", "Built on {0}.");
                text.append(MessageFormat.format(
                                txt, IMDocument.escapeIMML(value.toString().trim()))).append('\n');
            }
        }
        text.append("\n");
        // Missing credits are replaced by a localized error message.
        if ((value=prefs.get(CREDITS_PREF))==null) {
            final String txt=GUIResources.getText("errors", "Unable to get the credits.");
            text.append("\\+B1\\").append(txt).append("\\-p0\\");
        } else {
            final String strValue=value.toString();
            // When the credits contain a fixed site address, the text is cut to start at the
            // position walked back from that address; without it the whole trimmed text is shown.
            final int index=strValue.indexOf("http://www.intermapper.com");
            int lineStart;
            final String strValue2;
            if (index<0) {
                strValue2=strValue;
                text.append(strValue2.trim());
            } else {
                lineStart=StringUtils.walkBackUntilChars(strValue, "\r\n", index);
                strValue2=strValue.substring(lineStart);
                // A fixed year string in the kept text is replaced everywhere with the current
                // year.
                if (strValue2.contains("2013")){
                	String y=String.valueOf(GenericDate.getCurrentTime().get(Calendar.YEAR));
                	String strValue3=StringUtils.replaceSubStrAll(strValue2, "2013", y);
                	text.append(strValue3.trim());
                }
                else
                	text.append(strValue2.trim());
            }
        }
        infoText.setText(new String(text));
        // dispose removes the caret, so resetting the caret position is guarded.
        if (infoText.getCaret()!=null) {
            infoText.setCaretPosition(0);
        }
        // The pane is enabled only if at least one preference came back.
        setEnabled(!prefs.isEmpty());
    }
}

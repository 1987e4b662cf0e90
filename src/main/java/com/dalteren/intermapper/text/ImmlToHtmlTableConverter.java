package com.dalteren.intermapper.text;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.ImmlHTMLEditorKit;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;
import java.awt.Font;
import java.awt.Color;
import java.io.File;

public class ImmlToHtmlTableConverter {
    /** updated status main table */
    public static final String MAIN_STATUS_TABLE_TMPL = "main-status";
    public static final String PROBES_TABLE_TMPL = "-member-probes";
    public static final String MEM_PROBE_TABLE_TMPL = "member-probe";
    public static final String DEVICESTATS_TABLE_TMPL = "device-stats";
    public static final String NUMBER_OF_PROBES_TAG = "number-of-probes:";
    public static final String HREF_MEM_PROBE_TABLE = "#href_member-probe";
    public static final String HREF_MEM_PROBEID_START = "#href_";
    public static final String MIN_SPACES_TO_REMOVE = "  ";
    public static final String CHARS_NOSPACE_BEFORE = ")];:,%";
    public static final String CHARS_NOSPACE_AFTER = "([";
    public static final String TAG_MEMBER_PROBES_ENG = "Member Probes";
    public static final int HIDDING_PROBE = 0;
    public static final int SHOWING_PROBE = 1;
    public static final int DEFAULT_LEFTTEXT_MAXLEN = 44;
    /**
     * Same limit as the left column text, 44 characters.
     */
    private static final int ONECELL_ROWTEXT_MAXLEN = DEFAULT_LEFTTEXT_MAXLEN;
    private static final String STATUSWIN_HTML_TEMPLATE_FILE = "com/dalteren/resource/statuswin_template.html";
    private static final String DOUBLE_SPACES = "  ";
    private static final String DOUBLE_SPACES2 = "    ";
    /**
     * Eight spaces.
     */
    private static final String DOUBLE_SPACES4 = DOUBLE_SPACES2 + DOUBLE_SPACES2;
    /**
     * "<tr " and "<tr>" are listed separately so that other tags beginning with "<tr" are not
     * taken as a row start.
     */
    private static final String[] TABLE_HEAD_STOPS = { "<tr ", "<tr>", "</table>" };
    private static final String[] TABLE_ROW_STARTS = { "<tr ", "<tr>" };
    /**
     * SHOW_HIDE_TAGS and showHideImages share one order: hide and collapsed at index 0, show and
     * expanded at index 1. This is the same numbering as HIDDING_PROBE and SHOWING_PROBE.
     */
    private static final String[] SHOW_HIDE_TAGS = { "#hide:", "#show:" };
    private static final String[] SHOW_HIDE_ENDS = { "#begin:", "#end:" };
    private static final String[] showHideImages = { "tree_collapsed.png", "tree_expanded.png" };
    private static String REAL_TEXT_FLAG = "$TX$";
    private static String REAL_TEXT_FLAG_DOUBLE = REAL_TEXT_FLAG + REAL_TEXT_FLAG;
    private static final String StrlastUpdated = REAL_TEXT_FLAG + "Last updated";
    /**
     * Localized strings are fetched when the class is initialized, so GUIResources must be ready
     * before this class is first used.
     */
    private static final String StrlastUpdate_localized = REAL_TEXT_FLAG
            + GUIResources.getText("column", "Last updated");
    private static final String StrSTATISTIC = " statistics";
    private static final String StrSTATISTIClocalized = " " + GUIResources.getText("column", "statistics");
    private static final String StrREASON = REAL_TEXT_FLAG + "Reason:";
    private static final String StrREASON_localized = REAL_TEXT_FLAG + GUIResources.getText("column", "Reason:");
    private static final String StrNOTE = " Note: ";
    private static final String StrNOTE_localized = " " + GUIResources.getText("column", StrNOTE) + " ";

    private static final String[] statusTitleServerTagStarts = { REAL_TEXT_FLAG + "#cmd_display_start:",
            REAL_TEXT_FLAG + "#stats_start:", REAL_TEXT_FLAG + "#stats_ttl:", REAL_TEXT_FLAG + "#sttl:", StrREASON };
    private static final String[] statusTitleServerTagEnds = { REAL_TEXT_FLAG + "#cmd_display_end:",
            REAL_TEXT_FLAG + "#stats_end:", REAL_TEXT_FLAG + "#end:" };

    /**
     * Entries come in pairs: the English title at an even index and its localized text at the next
     * odd index. Lookups depend on this layout, so add or remove titles only two at a time.
     */
    static final String[] sure_statusTitleTags = { "Device Status", GUIResources.getText("column", "Device Status"),
            "Recent Outages", GUIResources.getText("column", "Recent Outages"), "Member Probes",
            GUIResources.getText("column", "Member Probes"), "Input Status", GUIResources.getText("column", "Input Status"),
            "Output Status", GUIResources.getText("column", "Output Status"), "Network Status",
            GUIResources.getText("column", "Network Status"), "Tripplite UPS Information",
            GUIResources.getText("column", "Tripplite UPS Information"), "EnviroSense Unit Information",
            GUIResources.getText("column", "EnviroSense Unit Information"), "Interface Status",
            GUIResources.getText("column", "Interface Status"), "Interface Statistics",
            GUIResources.getText("column", "Interface Statistics"), "DHCP Information",
            GUIResources.getText("column", "DHCP Information"), "System & Network Configuration",
            GUIResources.getText("column", "System & Network Configuration"), "BlitzWatch Statistics",
            GUIResources.getText("column", "BlitzWatch Statistics"), "Chassis Status", GUIResources.getText("column", "Chassis Status"),
            "Interface Connection", GUIResources.getText("column", "Interface Connection"), "ICMP Echo Statistics",
            GUIResources.getText("column", "ICMP Echo Statistics"), "Wireless Station Statistics",
            GUIResources.getText("column", "Wireless Station Statistics"), "Wireless Statistics",
            GUIResources.getText("column", "Wireless Statistics"), "SU Statistics", GUIResources.getText("column", "SU Statistics"),
            "Repeater Statistics", GUIResources.getText("column", "Repeater Statistics"), "Nedco Statistics",
            GUIResources.getText("column", "Nedco Statistics"), "Packet processing statistics",
            GUIResources.getText("column", "Packet processing statistics"), "Data export statistics",
            GUIResources.getText("column", "Data export statistics"), "InterMapper Engine Status",
            GUIResources.getText("column", "InterMapper Engine Status"),
            StrREASON, GUIResources.getText("column", "Reason:")
    };

    static final String[] maybe_statusTitleTags = { "Recent Failure", GUIResources.getText("column", "Recent Failure"),
            "Transmit Statistics", GUIResources.getText("column", "Transmit Statistics"), "Receive Statistics",
            GUIResources.getText("column", "Receive Statistics"), "Disk accesses", GUIResources.getText("column", "Disk accesses"),
            "Barracuda Performance Statistics", "Barracuda Performance Statistics",
            "AirEther AB54 Series AP (AP Mode) Statistics", "AirEther AB54 Series AP (Bridge Mode) Statistics",
            "AirEther AB54 Series AP (Client Mode) Statistics", "AirEther AB54 Series AP (Repeater Mode) Statistics",
            "AirEther CB54 Series Client Statistics", "Trango Statistics", "Tranzeo Statistics",
            "Tranzeo AP-5A Statistics", "Tranzeo CPE-200 Statistics", "Tranzeo CPE-5A Statistics",
            "Tranzeo AP Statistics", "Tranzeo CPE Statistics", "Tranzeo PxP Statistics", "CB3 Statistics",
            "FindTimeIndex branches", "JavaScript run time average in microseconds" };

    static final String[] knownStatsTitles = { "Interface Statistics", GUIResources.getText("column", "Interface Statistics"),
            "BlitzWatch Statistics", GUIResources.getText("column", "BlitzWatch Statistics"), "ICMP Echo Statistics",
            GUIResources.getText("column", "ICMP Echo Statistics"), "Wireless Station Statistics",
            GUIResources.getText("column", "Wireless Station Statistics"), "Wireless Statistics",
            GUIResources.getText("column", "Wireless Statistics"), "SU Statistics", GUIResources.getText("column", "SU Statistics"),
            "Repeater Statistics", GUIResources.getText("column", "Repeater Statistics"), "Transmit Statistics",
            GUIResources.getText("column", "Transmit Statistics"), "Receive Statistics",
            GUIResources.getText("column", "Receive Statistics"), "Disk accesses", GUIResources.getText("column", "Disk accesses"),
            "Packet processing statistics", GUIResources.getText("column", "Packet processing statistics"),
            "Data export statistics", GUIResources.getText("column", "Data export statistics"), "Nedco Statistics",
            GUIResources.getText("column", "Nedco Statistics"), "Barracuda Performance Statistics",
            "Barracuda Performance Statistics", "AirEther AB54 Series AP (AP Mode) Statistics",
            "AirEther AB54 Series AP (Bridge Mode) Statistics", "AirEther AB54 Series AP (Client Mode) Statistics",
            "AirEther AB54 Series AP (Repeater Mode) Statistics", "AirEther CB54 Series Client Statistics",
            "Trango Statistics", "Tranzeo Statistics", "Tranzeo AP-5A Statistics", "Tranzeo CPE-200 Statistics",
            "Tranzeo CPE-5A Statistics", "Tranzeo AP Statistics", "Tranzeo CPE Statistics", "Tranzeo PxP Statistics",
            "CB3 Statistics", "FindTimeIndex branches", "JavaScript run time average in microseconds",
    };

    static String[] knownStatsTitles_low = null;

    static final String[] localized_statusTypes = { "OK", GUIResources.getText("column", "OK"), "Up", GUIResources.getText("column", "Up"),
            "Down", GUIResources.getText("column", "Down"), "Warn", GUIResources.getText("column", "Warn"), "Critical",
            GUIResources.getText("column", "Critical")
    };

    static final String[] localized_statusTypes_UPPER = { "OK", GUIResources.getText("column", "OK"), "UP",
            GUIResources.getText("column", "Up"), "DOWN", GUIResources.getText("column", "Down"), "WARN",
            GUIResources.getText("column", "Warn"), "CRITICAL", GUIResources.getText("column", "Critical")
    };

    static final Map<String, BufferedImage> deviceStatusImageMap = new HashMap<String, BufferedImage>();
    /**
     * One image per status pair in localized_statusTypes: OK, Up, Down, Warn, Critical. OK and Up
     * share the okay image.
     */
    static final String[] deviceStatusImageNames = { "status_okay_12.png", "status_okay_12.png", "status_down_12.png",
            "status_warning_12.png", "status_critical_12.png" };
    /**
     * The trailing quote makes the search match only a value that ends exactly at "first-col" or
     * "second-col".
     */
    static final String[] columnSearchTags = { "first-col\"", "second-col\"" };
    private static final String PLAIN_TEXT_IGNORED_CHARS = " \n\r\t:;,";
    private static final String MULTICOLN_PADDED_SPACES = DOUBLE_SPACES; //2 spaces
    private static final String MULTICOLN_PADDED_SPACES2 = DOUBLE_SPACES2; //4 spaces
    private static final String LONG_SPACES_PATTERN = "                                                 ";

    /**
     * Holds both full table templates and table heads. Entries stay for the life of the class and
     * are never refreshed from the file.
     */
    private static Map<String, String> templateMap = new HashMap<String, String>();
    private static String wholeTemplate = "";

    /**
     * Only static members, so the class is never instantiated.
     */
    private ImmlToHtmlTableConverter() {
    }

    /**
     * Loaded on first use. An empty result is not remembered, so an empty file is read again on
     * every call.
     */
    private static String getWholeTemplate() {
        if (wholeTemplate.isEmpty()) {
            wholeTemplate = StringUtils.getContentOfTextFile(STATUSWIN_HTML_TEMPLATE_FILE, ImmlToHtmlTableConverter.class, true, false, null);
        }
        return wholeTemplate;
    }

    /**
     * Returns the even index of the pair that matches text, so a hit on a localized entry maps
     * back to its English entry. For example, a match at index 3 returns 2. Returns a negative
     * value when nothing matches.
     */
    private static int getLocalizableTextIndex(String[] localizedArray, String text, boolean bCaseSensitive) {
        int ll = StringUtils.findStringInArray(localizedArray, text, bCaseSensitive);
        if (ll >= 0 && (ll % 2) != 0) {
            --ll;
        }
        return ll;
    }

    /**
     * Returns the localized half of the matching pair, whichever half was matched. For example,
     * "Device Status" is found at index 0 and the entry at index 1 is returned. Returns null for
     * titles that are not in sure_statusTitleTags.
     */
    public static String getLocalizedStatusTitle(String title, boolean bCaseSensitive) {
        int ll = StringUtils.findStringInArray(sure_statusTitleTags, title, bCaseSensitive);
        if (ll >= 0) {
            if ((ll % 2) == 0) {
                ++ll;
            }
            return sure_statusTitleTags[ll];
        }
        return null;
    }

    /**
     * Walks localized_statusTypes two entries at a time, so ii / 2 runs from 0 to 4 and indexes
     * deviceStatusImageNames. Both arrays must keep the same status order.
     */
    public static void casheProbeStatusImages(String imageBasePath, ImmlHTMLEditorKit.MyViewFactory viewFactory) {
        for (int ii = 0; ii < localized_statusTypes.length; ii += 2) {
            final int ll = ii / 2; // only the first item in a pair
            if (!viewFactory.hasCashedImage(deviceStatusImageNames[ll])) {
                BufferedImage bufImage = null;
                if (deviceStatusImageMap.containsKey(deviceStatusImageNames[ll])) {
                    bufImage = deviceStatusImageMap.get(deviceStatusImageNames[ll]);
                } else {
                    final String filePath = imageBasePath + deviceStatusImageNames[ll];
                    final InputStream inStream = StringUtils.getFileResourceAsStream(filePath, ImmlToHtmlTableConverter.class);
                    if (inStream != null) {
                        try {
                            bufImage = ImageIO.read(inStream);
                            // Only decoded images are kept, so a missing or unreadable file is
                            // tried again on the next call. A file that fails to load is not
                            // passed to the view factory.
                            if (bufImage != null) deviceStatusImageMap.put(deviceStatusImageNames[ll], bufImage);
                        } catch (IOException iox) {
                        }
                    }
                }
                if (bufImage != null) {
                    viewFactory.putCachedImage(deviceStatusImageNames[ll], bufImage);
                }
            }
        }
    }
    /**
     * Returns the position of the id or class attribute, not the position of the table tag. The
     * search order is id="x", then id="$x$", then class="x", then class="$x$". The first form
     * found wins. This reads wholeTemplate directly, so the template must already be loaded.
     */
    private static int getTableIdOrClassStart(String tableType) {
        // if tableType == "-member-probes" then we get $-member-probes$ as table ID
        String modified_tableType = "id=\"" + tableType + "\"";
        int ll = wholeTemplate.indexOf(modified_tableType);
        if (ll < 0) {
            modified_tableType = "id=\"$" + tableType + "$\"";
            ll = wholeTemplate.indexOf(modified_tableType);
        }
        if (ll < 0) {
            modified_tableType = "class=\"" + tableType + "\"";
            ll = wholeTemplate.indexOf(modified_tableType);
            if (ll < 0) {
                modified_tableType = "class=\"$" + tableType + "$\"";
                ll = wholeTemplate.indexOf(modified_tableType);
            }
        }
        return ll;
    }

    private static String getTableTemplate(String tableType) {
        // Both the cache key and the template search use the normalized type, capped by
        // makeTableItemID at 32.
        tableType = makeTableItemID(tableType, 32);
        if (templateMap.size() > 0 && templateMap.containsKey(tableType)) {
            return templateMap.get(tableType);
        }
        if (ImmlToHtmlTableConverter.wholeTemplate == null || ImmlToHtmlTableConverter.wholeTemplate.isEmpty()) {
            getWholeTemplate();
        }
        if (ImmlToHtmlTableConverter.wholeTemplate != null && !ImmlToHtmlTableConverter.wholeTemplate.isEmpty()) {
            final int ll = getTableIdOrClassStart(tableType);
            if (ll >= 0) {
                // the <table tag before the id or class is taken as the table start
                final int ii = StringUtils.lastPosOfHtmlTagBack(ImmlToHtmlTableConverter.wholeTemplate, ll, "table");
                if (ii >= 0) {
                    // The slice runs from the table tag before the attribute through the first
                    // </table> after it, including that closing tag.
                    int jj = ImmlToHtmlTableConverter.wholeTemplate.indexOf("</table>", ll);
                    if (jj > ll) {
                        jj += "</table>".length();
                        final String tableTemplate = ImmlToHtmlTableConverter.wholeTemplate.substring(ii, jj);
                        // Only found templates are cached, so a missing type is searched for again
                        // on every call.
                        templateMap.put(tableType, tableTemplate);
                        return tableTemplate;
                    }
                }
            }
        }
        return null;
    }

    private static String getTableTemplateHead(String tableType, boolean lookforTableCap) {
        tableType = makeTableItemID(tableType, 32);
        // Heads are cached under the normalized type plus "-head", so they share templateMap with
        // full tables without replacing them. The key ignores lookforTableCap, so the first call
        // for a type decides what later calls get.
        if (templateMap.size() > 0 && templateMap.containsKey(tableType + "-head")) {
            return templateMap.get(tableType + "-head");
        }
        if (ImmlToHtmlTableConverter.wholeTemplate == null || ImmlToHtmlTableConverter.wholeTemplate.isEmpty()) {
            getWholeTemplate();
        }
        if (ImmlToHtmlTableConverter.wholeTemplate != null && !ImmlToHtmlTableConverter.wholeTemplate.isEmpty()) {
            final int ll = getTableIdOrClassStart(tableType);
            if (ll >= 0) {
                // the <table tag before the id or class is taken as the table start
                final int ii = StringUtils.lastPosOfHtmlTagBack(ImmlToHtmlTableConverter.wholeTemplate, ll, "table");
                if (ii >= 0) {
                    final Point ptRet = new Point(0, 0);
                    // head ends at the first row or at the table end
                    final int jj = StringUtils.minPosOfSubStrs(ImmlToHtmlTableConverter.wholeTemplate, ii + "<table>".length(), TABLE_HEAD_STOPS, true, ptRet);
                    if (jj >= ii) {
                        String tableTemplate = ImmlToHtmlTableConverter.wholeTemplate.substring(ii, jj);
                        if (lookforTableCap) {
                            if (tableTemplate.indexOf("<caption") < 0 && tableTemplate.indexOf("</caption>") < 0) {
                                // ptRet.y indexes TABLE_HEAD_STOPS. A value of 0 or 1 means the
                                // head stopped at a row, and 2 means it reached </table>, where
                                // there is no row to use as a caption.
                                if (ptRet.y <= 1) {
                                    final int caption_start = jj + TABLE_HEAD_STOPS[ptRet.y].length();
                                    int caption_end = StringUtils.firstPosOfHtmlTag(ImmlToHtmlTableConverter.wholeTemplate, caption_start, "tr");
                                    // If no further row follows, the extended head runs up to the
                                    // next table tag instead.
                                    if (caption_end < 0) caption_end = ImmlToHtmlTableConverter.wholeTemplate.indexOf("<table", caption_start);

                                    final String tempStr = ImmlToHtmlTableConverter.wholeTemplate.substring(ii, caption_end);
                                    // the first row is used as caption only when it is a title row
                                    if (tempStr.indexOf("-title") >= 0) {
                                        tableTemplate = tempStr;
                                    }
                                }
                            }
                        }
                        templateMap.put(tableType + "-head", tableTemplate);
                        return tableTemplate;
                    }
                }
            }
        }
        return null;
    }

    /*
     * Fills buffOut with the head of the named table template, with the caption
     * or title tag replaced by capString and the table id tag replaced by tableId.
     */
    static boolean makeTableTemplateHead(String tabeTemplateName, String tableId, String capString,
                                         StringBuilder buffOut, CSStyleFile cssStyleFile, boolean removeHtmlAttri) {
        buffOut.setLength(0);
        final String tableHeadTemplate = getTableTemplateHead(tabeTemplateName, true);
        if (tableHeadTemplate == null || tableHeadTemplate.isEmpty() || tableHeadTemplate.length() <= 0) return buffOut.length() > 0;

        buffOut.append(tableHeadTemplate);
        String rowTypeTag = "$" + tabeTemplateName;
        // A "$name-cap$" placeholder takes precedence over "$name-title$".
        if (tableHeadTemplate.indexOf(rowTypeTag + "-cap$") >= 0) {
            rowTypeTag = rowTypeTag + "-cap$";
        } else if (tableHeadTemplate.indexOf(rowTypeTag + "-title$") >= 0) {
            rowTypeTag = rowTypeTag + "-title$";
        }
        if (removeHtmlAttri) {
            if (cssStyleFile != null) {
                String mainCapStyle = cssStyleFile.getStyleOfCSSElementClass("caption", tabeTemplateName + "-cap");
                if (mainCapStyle == null || mainCapStyle.isEmpty())
                    mainCapStyle = cssStyleFile.getStyleOfCSSElementClass("tr", tabeTemplateName + "-title");
                if (mainCapStyle != null && !mainCapStyle.isEmpty()) {
                    // The text before the first REAL_TEXT_FLAG split is reduced to plain text. The
                    // part from the split onward is kept unchanged and joined to it with one
                    // space.
                    final int imgIndex = getColumnSplitIndex(capString, REAL_TEXT_FLAG);
                    if (imgIndex >= 0 && imgIndex < capString.length()) {
                        String capString2nd = capString.substring(imgIndex);
                        if (imgIndex > 0) {
                            String capString1st = capString.substring(0, imgIndex);
                            capString = StringUtils.getPureTextWithNoHtmlTag3(capString1st, PLAIN_TEXT_IGNORED_CHARS, REAL_TEXT_FLAG, 1);
                        }
                        if (!capString2nd.isEmpty()) capString = capString + " " + capString2nd;
                    } else {
                        capString = StringUtils.getPureTextWithNoHtmlTag3(capString, PLAIN_TEXT_IGNORED_CHARS, REAL_TEXT_FLAG, 1);
                    }
                }
            } else {
                // With no style file, only the REAL_TEXT_FLAG markers at the ends of the caption
                // are trimmed.
                capString = trimRealTextEnds(capString, REAL_TEXT_FLAG);
            }
        }
        StringUtils.replaceSubStrAll(buffOut, rowTypeTag, capString);
        // A null, empty or space-containing id is normalized so that it can be used as an HTML id
        // value.
        if (tableId == null || tableId.isEmpty() || tableId.indexOf(' ') >= 0) {
            tableId = makeTableItemID(tableId, 32);
        }
        StringUtils.replaceSubStrAll(buffOut, "$" + tabeTemplateName + "$", tableId);
        return true;
    }

    /**
     * True only for an id that, after lowercasing, starts with "#href_member-probe" immediately
     * followed by a digit. For example, "#HREF_Member-Probe12" passes, while "#href_member-probe"
     * and "#href_member-probeX" fail.
     */
    public static boolean isMemberProbeHtmlId(String id) {
        if (id == null || id.isEmpty()) return false;
        id = id.toLowerCase();
        if (!id.startsWith(HREF_MEM_PROBE_TABLE)) return false;
        int ll = HREF_MEM_PROBE_TABLE.length();
        if (id.length() <= ll || !Character.isDigit(id.charAt(ll))) return false;
        return true;
    }

    /**
     * The showhide template variant is chosen when usingShowHide is set. probeIndex is written in
     * decimal in place of "$probe-index$".
     */
    static boolean makeProbeSubtitleRow(int probeIndex, boolean usingShowHide, String lineText, StringBuilder buffOut) {
        String tempKey = usingShowHide ? "probe-subtitle-showhide" : "probe-subtitle";
        String rowTemplate = getRowTemplate(MEM_PROBE_TABLE_TMPL, tempKey, true);
        buffOut.setLength(0);
        if (rowTemplate != null && !rowTemplate.isEmpty()) {
            buffOut.append(rowTemplate);
            String strProbe = "" + probeIndex;
            StringUtils.replaceSubStrAll(buffOut, "$probe-index$", strProbe);
            lineText = trimRealTextEnds(lineText, REAL_TEXT_FLAG);
            StringUtils.replaceSubStrAll(buffOut, "$probe-subtitle$", lineText);
        }
        // Font tags are stripped even when no row template was found. The method returns false
        // only when buffOut ends up empty.
        StringUtils.removeHtmlTag(buffOut, 0, "<font", true);
        return buffOut.length() > 0;
    }

    /**
     * Reduces a probe name to plain text and drops every "#prbn:" marker. Runs of two or more
     * spaces are collapsed only if such a run is present.
     */
    static String formatProbeName(String orginalHtmlStr) {
        String pureText = StringUtils.getPureTextWithNoHtmlTag3(orginalHtmlStr, " \n\r\t", REAL_TEXT_FLAG, 0);


        if (pureText.indexOf("#prbn:") >= 0) {
            pureText = StringUtils.removeSubStrAll(pureText, "#prbn:", 0);
        }

        if (pureText != null && pureText.indexOf(MULTICOLN_PADDED_SPACES) >= 0) {
            // remove extra spaces
            pureText = StringUtils.removeExtraSpaces(pureText, MULTICOLN_PADDED_SPACES, CHARS_NOSPACE_AFTER, CHARS_NOSPACE_BEFORE);
        }
        return pureText;
    }
	
	/** 
	 * Builds the probe name row into buffOut, with REAL_TEXT_FLAG removed.
	 * 
	 * @param probeIndex
	 * @param lineText
	 * @param buffOut
	 * @param cssStyleFile
	 * @return the probe ID made from the probe name
	 */
	static String makeProbeTableNameRow(int probeIndex, String lineText, StringBuilder buffOut, CSStyleFile cssStyleFile) {
		String probeHeaderStr = getTableTemplateHead("member-probe", false);
		String rowTemplate = getRowTemplate("member-probe", "probe$probe-index$-name", true);
		String probeId = "";
		// With no row template, the buffer stays empty and "" is returned as the probe ID.
		buffOut.setLength(0);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			// Doubled flags are collapsed to one first, so the split search and the trimming below
			// see one flag per boundary.
			if(lineText.indexOf(REAL_TEXT_FLAG_DOUBLE) >= 0) 
				lineText = StringUtils.replaceSubStrAll(lineText, REAL_TEXT_FLAG_DOUBLE, REAL_TEXT_FLAG);
			buffOut.append(probeHeaderStr+"\n");
			buffOut.append(rowTemplate);
			StringUtils.replaceSubStrAll(buffOut, "$probe-index$", "" + probeIndex);
			int semiIndex = getColumnSplitIndex(lineText,REAL_TEXT_FLAG);
			// The split index must be inside the text, so the second part is never empty;
			// otherwise the whole line becomes the title.
			if(semiIndex >= 0 && semiIndex < lineText.length()) {
				String first = lineText.substring(0,semiIndex);
				String second = lineText.substring(semiIndex);
				first = trimRealTextEnds(first, REAL_TEXT_FLAG);
				second = trimRealTextEnds(second, REAL_TEXT_FLAG);
				if(second.indexOf(REAL_TEXT_FLAG_DOUBLE) >= 0)
					second = StringUtils.replaceSubStrAll(second, REAL_TEXT_FLAG_DOUBLE, REAL_TEXT_FLAG);
				// With at least two flags left, the probe name is the pure text before the last
				// flag; if that is empty, the text from the last flag on is used.
				if(StringUtils.stringOccurance(second, REAL_TEXT_FLAG, 0, true) >= 2) {
					int k = second.lastIndexOf(REAL_TEXT_FLAG);
					if(k > 0) {
						String second1 = StringUtils.getPureTextWithNoHtmlTag3(second.substring(0, k), " \n\r\t:;,", REAL_TEXT_FLAG,1);
						if(!second1.isEmpty())
							second = second1;
						else
							second = StringUtils.getPureTextWithNoHtmlTag3(second.substring(k), " \n\r\t:;,", REAL_TEXT_FLAG,1);
					}
				}
				second = formatProbeName(second);
				probeId = makeTableItemID(second,32);
				StringUtils.replaceSubStrAll(buffOut, "$probe-status$", first);
				StringUtils.replaceSubStrAll(buffOut, "$probe-name$", second);
				StringUtils.replaceSubStrAll(buffOut, "$probe-id$", probeId);

			} else {
				lineText = trimRealTextEnds(lineText, REAL_TEXT_FLAG);
				probeId = formatProbeName(lineText);
				probeId = makeTableItemID(probeId,32);
				StringUtils.replaceSubStrAll(buffOut, "$probe-title-1$", lineText);
				StringUtils.removeSubStrAll(buffOut, "$probe-title-2$", 0);
			}
		} 
		// This runs even when no template was found, and it strips every remaining flag and
		// "#prbn:" marker from the whole buffer, including the header.
		StringUtils.removeSubStrAll(buffOut, REAL_TEXT_FLAG, 0);		
		StringUtils.removeSubStrAll(buffOut, "#prbn:", 0);
		// for the table row keysuffix
		return probeId;	
	}
	
	// return -1 if not found
	public static int getRowShowingHidingIndex(String rowStrHeader) {
		for(int k=0; k<showHideImages.length; k++) {
			if(rowStrHeader.indexOf(showHideImages[k]) >= 0)
				return k;
		}
		return -1;
	}	
	
	public static String getRowShowingHidingImage(int showHideIndex) {
		if(showHideIndex < 0)
			showHideIndex = 0;
		// Negative indexes count as 0 and any other value wraps by parity; for example, 3 gives
		// "tree_expanded.png".
		return showHideImages[showHideIndex % 2];
	}
	 
	/**
	 * 
	 * @param bufferOut
	 * @param tableId (for creating the button IDs)
	 * @param rowIndex  index of the row in tableInfo; also decides even/odd row type
	 * @param convCache
	 * @param tableInfo
	 * @return the actual column count of the row
	 */
	static int makeMainRegularRow(StringBuilder bufferOut, String tableId, int rowIndex, ConverterCache convCache, ImmConverterHelpers.HtmlTableInfo tableInfo) {
		ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(rowIndex);
		// A missing row returns 0 without clearing the buffer.
		if(mt == null)
			return 0;
		int colCount = mt.getActualColumnCount();
		String[] colnTexts = mt.getColnHtmlTexts(); 
		bufferOut.setLength(0);
		if(colCount == 2 && colnTexts != null && colnTexts.length >= 2) {
			String rowTemplate = getRowTemplate("main-status", "two-coln-", false);
			if (rowTemplate != null && !rowTemplate.isEmpty()) {
				bufferOut.append(rowTemplate);
				StringUtils.replaceSubStrAll(bufferOut, "$two-coln-1$", colnTexts[0]);
				if(colnTexts.length > 1)
					StringUtils.replaceSubStrAll(bufferOut, "$two-coln-2$", colnTexts[1]);
				else
					StringUtils.replaceSubStrAll(bufferOut, "$two-coln-2$", "");
			}
		} else if(colCount > 2 && (colnTexts != null) && (colnTexts.length >= colCount) ) {  // Table multi-col rows
			String rowTemplate = getRowTemplate("main-status", "multicol-text", false); 
			// The template's first <td>...</td> becomes the cell template, and everything from
			// that cell on is deleted. Only the row opening stays, cells are appended one by one,
			// and "</tr>" closes the row.
			bufferOut.append("\n"+rowTemplate);
			int k = bufferOut.indexOf("<td");
			int tagEnd = bufferOut.indexOf("</td>", k) + "</td>".length();
			String cellTemplate = bufferOut.substring(k, tagEnd) + "\n"; 
			bufferOut.delete(k, bufferOut.length());
			String evenOddCol = "";
			String leftRight = "";
			int col = 0;
			for(col=0; (col<colCount && col<colnTexts.length); col++) {
				bufferOut.append(cellTemplate);
				// Earlier cells' placeholders are already filled, so a buffer-wide replace only
				// touches the cell just appended.
				StringUtils.replaceSubStrAll(bufferOut, "$multicol-text$", colnTexts[col]);
				evenOddCol = col%2 == 0 ?"even-coln":"odd-coln";
				leftRight = col% 2 == 0? "right":"left";
				StringUtils.replaceSubStrAll(bufferOut, "$even-odd-col$", evenOddCol);
				StringUtils.replaceSubStrAll(bufferOut, "$right-left$", leftRight);
				StringUtils.replaceSubStrAll(bufferOut, "$col-index$", ""+(col+1));
			}
			for( ; col<colCount; col++) {
				bufferOut.append(cellTemplate);
				StringUtils.replaceSubStrAll(bufferOut, "$multicol-text$", "");
				StringUtils.replaceSubStrAll(bufferOut, "$even-odd-col$", evenOddCol);
				StringUtils.replaceSubStrAll(bufferOut, "$right-left$", "center");
				StringUtils.replaceSubStrAll(bufferOut, "$col-index$", ""+(col+1));
			}
			StringUtils.replaceSubStrAll(bufferOut, "$coltotal$", ""+colCount);
			bufferOut.append("</tr>");

		} else {  // single-column text row
			String rowTemplate = getRowTemplate("main-status", "cmd-stdout-row", true);
			if (rowTemplate != null && !rowTemplate.isEmpty()) {
				if(mt.getOriginalHtmlStr().indexOf(" Note: ") >= 0 ||
						mt.getOriginalHtmlStr().indexOf(StrNOTE_localized) >= 0) {
					// Adding one blank line to separate a "Note:" with previous lines
					// NOTE: rowIndex in insertEmptySpaceRow() determines even/odd types of row
					insertEmptySpaceRow(bufferOut, -1, rowIndex, rowIndex);
					String rowTag = rowIndex%2 == 0? "even-row":"odd-row";	
					StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
					rowIndex++;
				}
				bufferOut.append(rowTemplate);
				StringUtils.replaceSubStrAll(bufferOut, "$cmd-stdout-row$", mt.getOriginalHtmlStr());
			}
		}
		// Every branch shares this, and only placeholders still unfilled get the row tag.
		String rowTag = rowIndex%2 == 0? "even-row":"odd-row";	
		StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
		return colCount;
	}		

	// Builds an empty single-cell row spanning lastMaxColumn columns
	private static void makeEmptyCellWrapper(StringBuilder bufferOut, 
			int rowIndex, 
			int lastMaxColumn)  {
		String rowTemplate = getRowTemplate("main-status", "cmd-stdout-row", true);
		bufferOut.setLength(0);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			bufferOut.append(rowTemplate);
			StringUtils.replaceSubStrAll(bufferOut, "$cmd-stdout-row$", "");
		}
		String rowTag = rowIndex%2 == 0? "even-row":"odd-row";	
		StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
		StringUtils.replaceSubStrAll(bufferOut, "$coltotal$", ""+lastMaxColumn);
	}
	

	private static void makeLastUpdateLine(StringBuilder bufferOut, 
			String lineText, 
			int evenOddRowIndex,
			int probeIndex,
			ConverterCache convCache) {
		String rowTemplate = getRowTemplate("main-status", "last-update-row", true);
		bufferOut.setLength(0);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			bufferOut.append(rowTemplate);
			lineText = trimRealTextEnds(lineText, REAL_TEXT_FLAG).trim();
			StringUtils.replaceSubStrAll(bufferOut, "$last-update-row$", lineText);
		}
		String rowTag = evenOddRowIndex%2 == 0? "even-row":"odd-row";		
		StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
		// The longest single-line text is recorded per probe even when no template was found.
		convCache.updateLongestSingle(lineText, probeIndex);
	}

	private static final String CMD_DISPLAY_TABLE_START = "<table style=\"width: 100%;\" cellpadding=\"0\" cellspacing=\"0\">\n";
	static final  String DEAFULR_TITLE_PATTERN ="<b><font color=#108010>";
	
	
	private static int makeCmdDisplayHeader(StringBuilder builder, ImmConverterHelpers.MultiColumnTextRow headerMt, int colCount) {
		builder.setLength(0);
		String headerTemplate = getRowTemplate("cmd-display", "cmd-display-header", true);
		if(headerTemplate != null && !headerTemplate.isEmpty()) {
			builder.append(headerTemplate);
			int startIndex = builder.indexOf("<td ");
			int endIndex = builder.indexOf("</td>");
			String cellTemplate = headerTemplate.substring(startIndex, endIndex+"</td>".length());
			int lastStrLen = 0;
			int rowEndIndex = builder.indexOf("</tr>");
			String[] headerStrs = headerMt.getColnHtmlTexts();
			int maxCol = Math.min(colCount, headerStrs.length);
			// Removes "</tr>" and everything after it, so cells can be appended and the row closed
			// again.
			builder.delete(rowEndIndex, headerTemplate.length());
			for(int colIndex=0; colIndex<maxCol; colIndex++) {
				// Replacing from lastStrLen fills only the newest cell. Cells already filled
				// before it are left alone even if their text contains a placeholder.
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-header$", headerStrs[colIndex]);
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(colIndex+1));
				lastStrLen = builder.length();
				if(colIndex+1 < colCount)
					builder.append(cellTemplate + "\n");
			}
			builder.append("</tr>");
			// colCount is returned even when fewer header texts exist.
			return colCount;
		}
		return 0;
	}
	
	private static int makeCmdDisplayTitle_SingleCol(StringBuilder builder, 
			String headerStr, 
			ImmConverterHelpers.HtmlTableInfo tableInfo,
			int titleCount) {
		String headerTemplate = getRowTemplate("cmd-display", "cmd-display-header", true);
		builder.setLength(0);
		if(headerTemplate != null && !headerTemplate.isEmpty()) {
			builder.append(headerTemplate);
			int lastStrLen = 0;
			int rowEndIndex = builder.indexOf("</tr>");
			builder.delete(rowEndIndex, headerTemplate.length());
			tableInfo.updateColnLongestText(-1, 0, headerStr);
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-header$", headerStr);
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(1));
			if(titleCount > 0)
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$header-count$", ""+(titleCount));
			else
				StringUtils.removeSubStrAll(builder, "$header-count$", lastStrLen);
			lastStrLen = builder.length();
			builder.append("</tr>");
			return 1;
		}
		return 0;
	}
	
	
	private static int makeCmdDisplayValues (StringBuilder builder, 	
			String valueLine, 
			int[] spaceGapEnds,
			int colCount,
			String[] columnLogests ) {
		String rowTemplate = getRowTemplate("cmd-display", "cmd-display-value-$even-odd-row$", true);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			builder.setLength(0);
			builder.append(rowTemplate);
			int startIndex = builder.indexOf("<td ");
			int endIndex = builder.indexOf("</td>");
			String cellTemplate = rowTemplate.substring(startIndex, endIndex+"</td>".length());
			int lastStrLen = 0;
			int rowEndIndex = builder.indexOf("</tr>");
			int lineLen = valueLine.length();
			builder.delete(rowEndIndex, rowTemplate.length());
			builder.append("\n");
			for(int colIndex=0; colIndex<colCount; colIndex++) {
				// spaceGapEnds needs colCount+1 entries, and column i spans [ends[i], ends[i+1])
				// clipped to the line. For example, ends {0,5,12} on a 10-char line gives 0..5 and
				// 5..10. A start past the line end throws.
				String subStr 
					= valueLine.substring(
							spaceGapEnds[colIndex], 
							Math.min(spaceGapEnds[colIndex+1],lineLen ));	
				subStr = StringUtils.getPureTextWithNoHtmlTag3(subStr, " \n\r\t:;,", REAL_TEXT_FLAG,1);
				// The caller's array collects the longest pure text per column; it needs at least
				// colCount slots.
				if(columnLogests[colIndex] == null || columnLogests[colIndex].length() < subStr.length())
					columnLogests[colIndex] = subStr;
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-value$", subStr);
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(colIndex+1));
				lastStrLen = builder.length();
				if(colIndex+1 < colCount)
					builder.append(cellTemplate + "\n");
			}
			builder.append("\n</tr>");
			return colCount;
		}
		return 0;
	}
	
	private static int makeCmdDisplayValues (StringBuilder builder, 	
			String rowTemplate,
			ImmConverterHelpers.MultiColumnTextRow mt,
			String[] colAligns) {
		
		builder.setLength(0);
		builder.append(rowTemplate);
		int startIndex = builder.indexOf("<td ");
		int endIndex = builder.indexOf("</td>");
		String cellTemplate = rowTemplate.substring(startIndex, endIndex+"</td>".length());
		int lastStrLen = 0;
		int rowEndIndex = builder.indexOf("</tr>");
		builder.delete(rowEndIndex, rowTemplate.length());
		builder.append("\n");
		int colCount = mt.getActualColumnCount();
		String[] colTexts = mt.getColnHtmlTexts();
		for(int colIndex=0; colIndex<colCount; colIndex++) {
			// Columns without a given alignment are centered.
			String align =  (colAligns != null && colIndex < colAligns.length)? colAligns[colIndex]:"center";
			// colTexts must have at least getActualColumnCount() entries.
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-value$", colTexts[colIndex]);
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(colIndex+1));
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$rlc-align$", align);
			lastStrLen = builder.length();
			if(colIndex+1 < colCount)
				builder.append(cellTemplate + "\n");
		}
		builder.append("\n</tr>");
		return colCount;
	}

	/**
	 * Builds a reason table from the text after "Reason"; returns 0 if no reason is found, else 1.
	 * probeIndex : if < 0, a standalone table is created; otherwise a probe subtitle row is used.
	 */
	static int createReasonTable(StringBuilder tableBuffOut, 
			 					int startRow,
			 					String reasonText,
			 					int probeIndex, 
			 					CSStyleFile cssStyleFile,
			 					ConverterCache convCache) {
		tableBuffOut.setLength(0);
		CmdDispNReasonCache cmdCache = convCache.getCmdNReasonCache();
		StringBuilder lineBuff = convCache.getLineBuffer(510);
		
		// Search order: flagged "Reason:", then the flagged localized form, then a bare "Reason".
		int index = reasonText.indexOf(StrREASON);
		int reasonTextLen = StrREASON.length();

		if(index < 0) {
			index = reasonText.indexOf(StrREASON_localized);
			reasonTextLen = StrREASON_localized.length();
		}
		if(index < 0) {
			index = reasonText.indexOf("Reason");
			if(index >= 0 && index + "Reason".length() < reasonText.length()) {
				char cch = reasonText.charAt(index+"Reason".length());
				// "Reason" must be followed by punctuation or white space
				if("~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(cch)<0 && " \n\r\t".indexOf(cch) < 0) {
					return 0;
				}
			}
			reasonTextLen = "Reason".length();
		}
		// A marker at position 0 also gives no table, since there is no caption text before it.
		if (index <= 0) {
			return 0;
		}
		index += reasonTextLen;
		// pure text, maybe with REAL_TEXT_FLAG 
		String pureText = StringUtils.getPureTextWithNoHtmlTag3(reasonText.substring(0,index), " \n\r\t:;,", REAL_TEXT_FLAG,-1);
		String tableId = makeTableItemID(pureText,32);
		
		String rowTemplate = getRowTemplate("reason-table", "reason-table-row", false);
		if(probeIndex < 0) {
			String tableHeadTemplate = getTableTemplateHead("reason-table", false);
			tableBuffOut.append(tableHeadTemplate);
			StringUtils.replaceSubStrAll(tableBuffOut, "$reason-table$", tableId);
			StringUtils.replaceSubStrAll(tableBuffOut, "$reason-table-cap$", pureText);
		} else {
			makeProbeSubtitleRow(probeIndex, false, pureText, lineBuff );
			tableBuffOut.append("\n"+lineBuff.toString());
		}

		// Only the text after the marker becomes table rows.
		String realReasonLines = reasonText.substring(index);
		ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(tableId, probeIndex, false);
		cmdCache.loadContentToReasonTable(realReasonLines,tableInfo, probeIndex); 
		int actualRowCount = tableInfo.getRowCount();
		// The table width is fixed at 44, and wrap estimates never use a row length below 44.
		tableInfo.preCalculatedWidth = 44;
		// Long lines get a comment tag with the estimated number of wrapped lines
		int rowMaxLen = Math.max(convCache.getRowMaxLen(), 44);
		for(index = 0; index<actualRowCount; index++) {
			ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(index);
			if(mt == null) 
				continue;
			pureText = mt.getpureText().trim(); 
			if(pureText.length() >= rowMaxLen) {
				// For example, 100 chars with rowMaxLen 44 gives 1 + 100/44 = 3, so
				// "<!--ESTLINES:3-->" is prepended.
				int estimatedLines = 1 + (pureText.length()/rowMaxLen);
				String commentTag = "<!--ESTLINES:"+estimatedLines + "-->";
				pureText = commentTag + pureText;
			}
			appendReasonLine(tableBuffOut,rowTemplate,pureText,tableId,index);
		}
		// Only a standalone table is closed here; in probe mode the rows belong to the caller's
		// table.
		if(probeIndex < 0) 
			tableBuffOut.append("\n</table>");
		return 1;
		
	}

	private static final String[] fontTrimmedStrs = { 
		REAL_TEXT_FLAG,
		"</font>" 
		}; 
		
	private static String[] statusAllTags_extended = null;


	static boolean cleanOutStatusTags(StringBuilder buffOut, String strIn) {
		// Lazy initial: add the REAL_TEXT_FLAG to the same status patterns (for table cells)
		if(statusAllTags_extended == null) {
			// Each tag is stored twice: the flagged form at 2k and the plain form at 2k+1.
			statusAllTags_extended = new String[ImmConverterHelpers.statusAllTags.length*2];
			for(int k = 0; k < ImmConverterHelpers.statusAllTags.length; k++) {
				statusAllTags_extended[2*k] = REAL_TEXT_FLAG+ImmConverterHelpers.statusAllTags[k];
				statusAllTags_extended[2*k+1] = ImmConverterHelpers.statusAllTags[k];
			}
		}
		boolean bModified = false;
		
		buffOut.setLength(0);
		if(strIn.indexOf("#begin:") >= 0) {
			int index = strIn.indexOf("#begin:");
			buffOut.append(strIn);
			while( index >= 0) {
				int endIndex = index + "#begin:".length();
				while(endIndex < buffOut.length() ) {
					if(" \r\n$#<".indexOf(buffOut.charAt(endIndex)) < 0)
						endIndex++;
					else
						break;
				}
				// A flag directly before "#begin:" is removed together with the marker.
				if(index >= REAL_TEXT_FLAG.length() && 
						StringUtils.startsWithSubstr(buffOut, index-REAL_TEXT_FLAG.length(), REAL_TEXT_FLAG)) {
					index -= REAL_TEXT_FLAG.length();	
				}
				buffOut.delete(index, endIndex);
				// The search restarts at the same index because the deletion shifted the following
				// text left.
				index = buffOut.indexOf("#begin:", index);
			}
			bModified = true;
			strIn = buffOut.toString();
			buffOut.setLength(0);	
		} 
		
		// A cheap check for any tag prefix before the list removal runs.
		if(strIn.indexOf("#c")>= 0 || strIn.indexOf("#s")>= 0 ||
				strIn.indexOf("#m")>= 0 || strIn.indexOf("#p")>= 0 || 
				strIn.indexOf("#e")>= 0 || strIn.indexOf("#h")>= 0) {
			buffOut.append(strIn);
			bModified = StringUtils.removeSubStrs(buffOut, statusAllTags_extended, 0);
			bModified |= StringUtils.trimLeft(buffOut, fontTrimmedStrs, false);
			// Return empty string if nothing else to return
			if(StringUtils.hasNothingBut(buffOut.toString(), 0, " \n\r\t", REAL_TEXT_FLAG)) {
				buffOut.setLength(0);
				bModified = true;
			}
		} else {
			// Text holding nothing but whitespace and flags leaves buffOut empty and counts as
			// modified; text changed by begin-marker removal is returned in buffOut.
			if(StringUtils.hasNothingBut(strIn, 0, " \n\r\t", REAL_TEXT_FLAG))
				bModified = true;
			else if(bModified)
				buffOut.append(strIn);
		}
		return bModified;
		
	}
	
    static int makeCommandDisplayRows(StringBuilder tableBuffOut, int startRow, String titleLine, String stdOutText, int probeIndex, CSStyleFile cssStyleFile, ConverterCache convCache, Point ptColCount) {
    	if (cleanOutStatusTags(tableBuffOut, titleLine)) {
    		titleLine = tableBuffOut.toString();
    	}
    	
    	if (cleanOutStatusTags(tableBuffOut, stdOutText)) {
    		stdOutText = tableBuffOut.toString();
    	}
    	
    	int colCount = 1;

    	int rowIndex = startRow;
    	
    	StringBuilder lineBuff = convCache.getLineBuffer(510);
        String tableId = makeTableItemID(titleLine, 32);
        
        ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(tableId, probeIndex, true);

        tableInfo.setNotCountForGlobalMaxCol();
    	tableInfo.preserveEmptyLines = true;
    	
    	CmdDispNReasonCache cmdCache = convCache.getCmdNReasonCache();
		cmdCache.detectTabularStructure(titleLine, stdOutText, tableInfo, true);
		
		int realRowCount = 0;
		int rowCount = tableInfo.getRowCount();
		
    	String rowTemplate1 = getRowTemplate("cmd-display", "cmd1-$table-id$-row$row-index$", false);
    	String rowTemplateN = getRowTemplate("cmd-display", "cmd-display-value-$even-odd-row$", true);
		int	titleIndex = 0;
		
    	// Before this point tableBuffOut serves as scratch for cleanOutStatusTags. Clearing it
    	// drops that text before the table markup starts.
    	tableBuffOut.setLength(0);
    	tableBuffOut.append("<table style=\"width: 100%;\" cellpadding=\"0\" cellspacing=\"0\">\n");
    	
    	if (!titleLine.isEmpty()) {
    		titleLine = cmdCache.converTextToSpanHtml(titleLine);
    		makeCmdDisplayTitle_SingleCol(lineBuff, titleLine, tableInfo, titleIndex);
    		tableBuffOut.append(lineBuff + "\n");
    		titleIndex++;
    		
    		realRowCount++;
    		rowIndex++;
    	}
    	
    	ImmConverterHelpers.MultiColumnTextRow headerMt = tableInfo.getHeaderRow();
    	if (headerMt != null) {
    		lineBuff.setLength(0);
    		cmdCache.convertRowToSpanHtml(headerMt);
    		makeCmdDisplayHeader(lineBuff, headerMt, tableInfo.getColnCount());
    		tableBuffOut.append("\n" + lineBuff.toString());
    		
    		realRowCount++;
    		rowIndex++;
    	}

		// A single-column table goes out as one row holding all of stdOutText. The counters still
		// advance by the table's row count, so later indices line up.
		if (tableInfo.getColnCount() == 1) {
			if (cmdCache.preCalculateTableWidthHeight(tableInfo, probeIndex, lineBuff))
				stdOutText = lineBuff.toString();
			
			lineBuff.setLength(0);
			lineBuff.append(rowTemplate1);
    		// Removing nowrap lets the one big cell wrap.
    		StringUtils.removeSubStrAll(lineBuff, "nowrap", 0);
        	StringUtils.replaceSubStrAll(lineBuff, 0, "$row-text$", stdOutText);
        	StringUtils.replaceSubStrAll(lineBuff, 0, "$table-id$", tableId);
        	StringUtils.replaceSubStrAll(lineBuff, 0, "$row-index$", "" + rowIndex);
        	tableBuffOut.append(lineBuff + "\n");
        	
        	realRowCount += tableInfo.getRowCount();
        	rowIndex += tableInfo.getRowCount();
		}
		else {
			cmdCache.preCalculateTableWidthHeight(tableInfo, probeIndex, lineBuff);
			String[] colAligns = tableInfo.getColumnAlignments();
			List<String> titleAttri = cmdCache.getCmdLineHeaderAttriList(titleLine, false);
			for (int row = 0; row < rowCount; row++) {
				ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(row);
				if (mt != null && mt.isEmptyLine()) {
	    			insertEmptySpaceRow(lineBuff, probeIndex, rowIndex, rowIndex);
	    			tableBuffOut.append(lineBuff + "\n");
	    			
	    			realRowCount++;
	    			rowIndex++;
	    			continue;
				}
				else if (mt != null && mt.getActualColumnCount() == 1) {
	    			if (CmdDispNReasonCache.isCmdLineTitleLine(titleAttri, mt.getOriginalHtmlStr())) {
	            		makeCmdDisplayTitle_SingleCol(lineBuff, mt.getDisplayHtml(), tableInfo, titleIndex);
	            		tableBuffOut.append(lineBuff + "\n");
	            		titleIndex++;
	            		
	            		realRowCount++;
	            		rowIndex++;
	            		continue;
	    			}
		    		
	            	String pureText = mt.getpureText();
	            	appendCmdDisplayLine(lineBuff, rowTemplate1, mt.getDisplayHtml(), pureText, tableId, realRowCount);
	            	tableBuffOut.append(lineBuff + "\n");
	            	
	            	realRowCount++;
	            	rowIndex++;
				}
				else if (mt != null && mt.getActualColumnCount() > 1) {
	    			makeCmdDisplayValues(lineBuff, rowTemplateN, mt, colAligns);
	    			String rowIndexStr = "" + rowIndex;
					// Striping follows rowIndex, which also counts title, header and empty rows,
					// so the even/odd pattern runs on across them.
					String evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
		    		StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);
					StringUtils.replaceSubStrAll(lineBuff, "$row-index$", rowIndexStr);
	    			lineBuff.append("\n");
	    			tableBuffOut.append(lineBuff.toString());
	    			
	    			rowIndex++;
				}
			}
		}
		
    	// x receives the real row count and y the column count.
    	if (ptColCount != null) {
    		ptColCount.x = realRowCount;
    		ptColCount.y = tableInfo.getColnCount();
    	}
    	
        // These placeholders occur in every row, so they are filled once over the whole table
        // after all rows are built.
        StringUtils.replaceSubStrAll(tableBuffOut, "$cmd-display-name$", tableId);
        
        tableBuffOut.append("</table>");
        StringUtils.replaceSubStrAll(tableBuffOut, "$coltotal$", "" + tableInfo.getColnCount());
        
        return realRowCount;
    }

	
	static void appendReasonLine(StringBuilder bufOut, String rowTemplate, String lineText, String tableId, int rowIndex) {
    	// Placeholders are replaced only from where this row starts, so rows already in bufOut
    	// keep their text.
    	int index = bufOut.length();
    	bufOut.append(rowTemplate);
		StringUtils.removeSubStrAll(bufOut, "nowrap", index);
    	StringUtils.replaceSubStrAll(bufOut, index, "$row-text$", lineText);
    	StringUtils.replaceSubStrAll(bufOut, index, "$table-id$", tableId);
    	StringUtils.replaceSubStrAll(bufOut, index, "$row-index$", "" + rowIndex);
    	
    	return;
	}
	
	static int splitReasonLine(StringBuilder bufOut, String rowTemplate, String pureText, String tableId, int rowIndex, CmdDispNReasonCache cmdCache, int maxRowLen) {
		int	lineCount;
		int	subRow = 0;
		int realPos;
		int	lastStart;
    	StringBuilder scratchBf;
    	
		// Caps the loop at the expected number of pieces. For example, 250 characters with
		// maxRowLen 100 gives 3. A maxRowLen of 0 throws ArithmeticException.
		lineCount = 1 + pureText.length() / maxRowLen;
	
		scratchBf = cmdCache.getSplitScratchBuf();
		lastStart = 0;
		realPos = cmdCache.getRealWordBreakPoint(pureText, 0, maxRowLen);
		bufOut.setLength(0);
		while (realPos >= 0 && realPos < pureText.length() && subRow < lineCount) {
			String localPureText = pureText.substring(lastStart, realPos).trim();
			appendReasonLine(bufOut, rowTemplate, localPureText, tableId, rowIndex + subRow);
			bufOut.append("\n" + scratchBf);
			lastStart = realPos;
			
			subRow++;
			realPos = cmdCache.getRealWordBreakPoint(pureText, realPos, maxRowLen);
		}
		
		// Emits the untrimmed tail after the last break point, when one remains.
		if (realPos >= pureText.length() && lastStart < pureText.length()) {
			String localPureText = pureText.substring(lastStart);
			appendReasonLine(bufOut, rowTemplate, localPureText, tableId, rowIndex + subRow);
			bufOut.append("\n" + scratchBf);
			subRow++;			
		}
		
		return subRow;
	}
	
    static int splitCmdDisplayLine(StringBuilder bufOut, String rowTemplate, String rawLongText, String pureText, String tableId, int rowIndex, CmdDispNReasonCache cmdCache, int probeIndex, int maxRowLen) {
		int	lineCount;
		int	subRow = 0;
		int realPos;
		int	lastStart;
    	StringBuilder scratchBf;
    	
		lineCount = 1 + pureText.length() / maxRowLen;
	
		scratchBf = cmdCache.getSplitScratchBuf();
		bufOut.setLength(0);
		
		if (StringUtils.strsEqualIfIgnore(pureText, rawLongText, REAL_TEXT_FLAG, false)) {
			lastStart = 0;
			realPos = cmdCache.getRealWordBreakPoint(pureText, 0, maxRowLen);
			while (realPos >= 0 && realPos < pureText.length() && subRow < lineCount) {
				String localPureText = pureText.substring(lastStart, realPos);
				// Only the first piece keeps its leading whitespace, so the line's indentation
				// survives on the first sub-row alone.
				if (subRow > 0)
					localPureText = localPureText.trim();
				
				appendCmdDisplayLine(scratchBf, rowTemplate, localPureText, localPureText, tableId, rowIndex + subRow);
				cmdCache.updateLongestSingle(localPureText, probeIndex);
				bufOut.append("\n" + scratchBf);
				lastStart = realPos;
				
				subRow++;
				realPos = cmdCache.getRealWordBreakPoint(pureText, realPos, maxRowLen);
			}
			
			if (realPos >= pureText.length() && lastStart < pureText.length()) {
				String localPureText = pureText.substring(lastStart);
				appendCmdDisplayLine(scratchBf, rowTemplate, localPureText, localPureText, tableId, rowIndex + subRow);
				bufOut.append("\n" + scratchBf);
				subRow++;			
			}
			
		}
		else {
			String[] splitterBufs = cmdCache.getSplitterLinesBuf(lineCount);
			// The estimate only sizes the buffers. The count actually produced replaces it and is
			// what gets returned.
			lineCount = cmdCache.breakIntoMultipleLines(splitterBufs, rawLongText, pureText, maxRowLen);
			for (subRow = 0; subRow < lineCount; subRow++) {
				String localPureText = "";
				// Only the first sub-row gets pure text. The others pass "", so
				// appendCmdDisplayLine leaves their whitespace untouched and they add nothing to
				// the longest-line measure.
				if (subRow == 0)
					localPureText = StringUtils.getPureTextWithNoHtmlTag3(splitterBufs[0], "", REAL_TEXT_FLAG, -1);
				
				appendCmdDisplayLine(scratchBf, rowTemplate, splitterBufs[subRow], localPureText, tableId, rowIndex + subRow);
				cmdCache.updateLongestSingle(localPureText, probeIndex);
				bufOut.append("\n" + scratchBf);
			}
		
		}
		return lineCount;
	}
    
    
    // Finds the pure text in the html; if absent, retries with ever shorter leading halves, then the first character.
    static int getLongestFirstMatch(String lineHtmlText, int startIndex, String linePureText) {
    	int index = lineHtmlText.indexOf(linePureText, startIndex);
    	if (index >= 0)
    		return index;
    	
    	String halfStr;
    	
    	int	len = linePureText.length();
    	index = -1;
		// Halves the prefix each pass. For "abcdef", "abc" is tried and then "a". An empty pure
		// text already matched at startIndex above, so charAt(0) is never reached with it.
		while (len >= 2 && index == -1) {
			halfStr = linePureText.substring(0, len / 2);
			index = lineHtmlText.indexOf(halfStr, startIndex);
			
			len = halfStr.length();
		}
    	
		if (index == -1)
			index = lineHtmlText.indexOf(linePureText.charAt(0), startIndex);
		
		return index;
    }
    
	
	static void appendCmdDisplayLine(StringBuilder lineBufOut, String rowTemplate, String lineHtmlText, String linePureText, String tableId, int rowIndex) {
    	String 	localHtmlStr;
    	int		pureTextIndex;
    	
    	// Balances the pre tags. A lone "<pre>" gets "</pre>" appended. A lone "</pre>" gets
    	// "<pre>" inserted after the last '>' before it when text lies between them, is dropped
    	// when it directly follows a '>', and gets "<pre>" prefixed when no '>' precedes it. A
    	// "</pre>" at position 0 is left alone. lineBufOut is only scratch here and is overwritten
    	// at the end.
    	int index = lineHtmlText.indexOf("<pre>");
		if (index >= 0 && lineHtmlText.indexOf("</pre>") < 0)
    		lineHtmlText = lineHtmlText + "</pre>";
		else if (index < 0) { 
    		index = lineHtmlText.indexOf("</pre>");
    		if (index > 0 && lineHtmlText.lastIndexOf("<pre>", index) < 0) {
    			int	k = lineHtmlText.lastIndexOf('>', index);
    			if (k >= 0) {
    				lineBufOut.setLength(0);
    				lineBufOut.append(lineHtmlText);
    				if (k+1 < index) {
    					lineBufOut.insert(k+1, "<pre>");
    				}
    				else
    					lineBufOut.delete(index, index+"</pre>".length());

    				lineHtmlText = lineBufOut.toString();
    			}
    			else
    				lineHtmlText = "<pre>" + lineHtmlText;
    		}
    	}
    	
    	
    	pureTextIndex = getLongestFirstMatch(lineHtmlText, 0, linePureText);
		if (pureTextIndex >= 0 && !linePureText.isEmpty()) {
			lineBufOut.setLength(0);
			lineBufOut.append(lineHtmlText);
			
			int	startMoveToIndex = pureTextIndex - 1;
			while (startMoveToIndex >= 0 && " \n\r\t".indexOf(lineHtmlText.charAt(startMoveToIndex)) >= 0) {
				startMoveToIndex--;
			}
			
			startMoveToIndex++;
			// Whitespace next to the matched text becomes non-breaking entities placed just before
			// that text, and the original run is deleted. For example, with "<pre>  \tfoo" and
			// pure text "foo", the run at 5..8 is replaced by four &#160; (the tab counts for
			// two). All inserts land at or after pureTextIndex, so the delete range stays valid.
			while (pureTextIndex < lineHtmlText.length() && " \n\r\t".indexOf(lineHtmlText.charAt(pureTextIndex)) >= 0) {
				pureTextIndex++;
			}
			
			int	k = startMoveToIndex;
			while (k < pureTextIndex && " \n\r\t".indexOf(lineHtmlText.charAt(k)) >= 0) {
				if (lineHtmlText.charAt(k) == '\t') {
					lineBufOut.insert(pureTextIndex, "&#160;&#160;");
				}
				else
					lineBufOut.insert(pureTextIndex, "&#160;");
				
				k++;
			} 
			
			if (startMoveToIndex < pureTextIndex) {
				lineBufOut.delete(startMoveToIndex, pureTextIndex);
    		
				localHtmlStr = lineBufOut.toString();
			}
			else
				localHtmlStr = lineHtmlText;
		}
		else
			localHtmlStr = lineHtmlText;

		
		lineBufOut.setLength(0);
		lineBufOut.append(rowTemplate);
		StringUtils.replaceSubStrAll(lineBufOut, 0, "$row-text$", localHtmlStr);
    	StringUtils.replaceSubStrAll(lineBufOut, 0, "$table-id$", tableId);
    	StringUtils.replaceSubStrAll(lineBufOut, 0, "$row-index$", "" + rowIndex);
    	
        return;
    }
    

	/**
	 * Cuts out the row whose id matches rowType: from the enclosing <tr>, or <caption> when there
	 * is none, through its closing tag. The exact match at both ends is tried first, then the
	 * looser one. Hits are cached under "tableType#rowType". A null result is not cached, so a
	 * missing row is searched for again on every call.
	 */
	private static String getRowTemplate(String tableType, String rowType, boolean bMatchBothEdnds) {
		tableType = ImmlToHtmlTableConverter.makeTableItemID(tableType, 32);
    	rowType = ImmlToHtmlTableConverter.makeTableItemID(rowType, 32);
    	
		String	combinedKey = tableType + "#" + rowType;
		
		if (templateMap.size() > 0 && templateMap.containsKey(combinedKey)) {
			return templateMap.get(combinedKey);
		}
		
		String	tableTemplate = getTableTemplate(tableType);
		if (tableTemplate == null || tableTemplate.isEmpty())
			return null;
		
		int index = StringUtils.indexOfSubstrWithEnds(tableTemplate, rowType, "$\"", bMatchBothEdnds);
		if (index < 0 && bMatchBothEdnds) {
			index = StringUtils.indexOfSubstrWithEnds(tableTemplate, rowType, "$\"", false);
		}
		
		if (index >= 0) {
			String endTag = "</tr>";
			int startIndex = StringUtils.lastPosOfHtmlTagBack(tableTemplate, index, "tr");
			if (startIndex < 0) {
				startIndex = StringUtils.lastPosOfHtmlTagBack(tableTemplate, index, "caption");
				endTag = "</caption>";
			}
			
			if (startIndex >= 0) {
				int endIndex = tableTemplate.indexOf(endTag, index);
				if (endIndex > index) {
					endIndex += endTag.length();
					String rowTemplate = tableTemplate.substring(startIndex, endIndex);
					
					templateMap.put(combinedKey, rowTemplate);
					return rowTemplate;
				}
			}
		}
		
		return null;
	}
	

	
	/**
	 * Caches everything before the first table tag under "html_start". That key holds no '#', so
	 * it cannot collide with a row key.
	 */
	private static String	getHtmlStartBeforeTable() {
		if (templateMap.size() > 0 && templateMap.containsKey("html_start")) {
			return templateMap.get("html_start");
		}
		
		String	tableTemplate = getWholeTemplate();
		if (tableTemplate == null || tableTemplate.isEmpty())
			return null;

		int	k = StringUtils.firstPosOfHtmlTag(tableTemplate, 0, "table");
		if (k >= 0) {
			String rowTemplate = tableTemplate.substring(0, k);
			templateMap.put("html_start", rowTemplate);
			return rowTemplate;
		}
		else
			return null;

	}
	
	
	/**
	 * For each occurrence of rowKey, removes the first opening tag of attrKey inside the same
	 * cell, plus its closing tag when that also lies inside the cell. Search then resumes after
	 * the cell's "</td>". With no "</td>", index2 becomes the buffer length, which ends the loop.
	 */
	public static void removeRowAttributeOfElement(StringBuilder builder, String rowKey, String attrKey) {
		int index;
		int index2;
		
		index = builder.indexOf(rowKey);
		String modifiedAttrKey = "<" + attrKey;
		String attrEndTag = "</" + attrKey + ">";
		
		while (index >= 0) {
			index2 = builder.indexOf("</td>", index);
			if (index2 < 0)
				index2 = builder.length();
			
			int index3 = builder.indexOf(modifiedAttrKey, index);
			if (index3 >= 0 && index3 < index2) {
				int index4 = builder.indexOf(">", index3);
				if (index4 < 0)
					index4 = builder.length() - 1;
				
				builder = builder.delete(index3, index4+1);
				
				index2 = builder.indexOf("</td>", index3);
				int index5 = builder.indexOf(attrEndTag, index3);
				if (index5 >= 0 && index5 <= index2) {
					builder = builder.delete(index5, index5+attrEndTag.length());
					index2 = builder.indexOf("</td>", index3);
				}
			}
			
			index = builder.indexOf(rowKey, index2 + "</td>".length());
		}
		
		return;
	}
    
	/**
	 * Returns the number of header columns filled, or 0 when the template is missing or there are
	 * no headers.
	 */
	private static int	makeStatsTableHeader(StringBuilder builder, int statsCount, ConverterCache convCache, int probeIndex, String[] headStrs, ImmConverterHelpers.HtmlTableInfo tableInfo) {
		builder.setLength(0);
		String rowTemplate = getRowTemplate("device-stats", "stats-header", true);
		if (rowTemplate == null || rowTemplate.isEmpty())
			return 0;

		int		subStrCount = 0;
		int 	localMaxCount = Math.min(statsCount, headStrs.length);
		while (subStrCount < localMaxCount && subStrCount < headStrs.length && subStrCount < headStrs.length) {
			subStrCount++;
		}
		if (subStrCount == 0)
			return 0;

		builder.append(rowTemplate);
		
		// drop the header columns beyond the ones in use
		String	key = "stats-header-col" + (subStrCount + 1);
		int index = builder.indexOf(key);
		int lineStart = StringUtils.indexOfLineStart(rowTemplate, index, false);
		if (lineStart >= 0) {
			int endIndex = builder.indexOf("</tr>");
			builder.delete(lineStart, endIndex);
		}
		
		String itemStr;
		int colIndex = 0;
		String longestHeader = "";
		for (colIndex = 0; colIndex < subStrCount; colIndex++) {
			key = "$col" + (colIndex+1) + "-header$";
			StringUtils.replaceSubStrAll(builder, key, headStrs[colIndex]);
			
			tableInfo.updateColnLongestText(-1, colIndex, headStrs[colIndex]);
			
			itemStr = StringUtils.getPureTextWithNoHtmlTag3(headStrs[colIndex], " \n\r\t:;,", REAL_TEXT_FLAG, 1);
			
			// Pure header texts joined with two spaces each give the width of the whole header
			// line.
			longestHeader += itemStr + "  ";
			
		}

		if (convCache != null) {
			convCache.updateLongestSingle(longestHeader, probeIndex);
		}
		
		return subStrCount;
		
	}
		
	private static void	makeStatsTableValueRow(StringBuilder builder, String rowTemplate, int colCount, ConverterCache convCache, String[] colnTexts, boolean firstColAlignRight, boolean lastColLignLeft) {
		builder.setLength(0);
		if (colnTexts == null || colnTexts.length == 0)
			return;

		builder.append(rowTemplate);
		
		// The first $rlc-align$ becomes right and the last becomes left; any still left over
		// become center below.
		if (firstColAlignRight) {
			int firstAlign = builder.indexOf("$rlc-align$");
			if (firstAlign >= 0)
				builder.replace(firstAlign, firstAlign + "$rlc-align$".length(), "right");
		}

		if (lastColLignLeft) {
			int lastAlign = builder.lastIndexOf("$rlc-align$");
			if (lastAlign >= 0)
				builder.replace(lastAlign, lastAlign + "$rlc-align$".length(), "left");
		}
		
		// Only as many columns as there are texts are filled; extra $colN-value$ placeholders stay
		// in the row.
		if (colCount > colnTexts.length)
			colCount = colnTexts.length;
		
		String	key;
		int colIndex = 0;
		for (colIndex = 0; colIndex < colCount; colIndex++) {
			key = "$col" + (colIndex+1) + "-value$";
			
			StringUtils.replaceSubStrAll(builder, key, colnTexts[colIndex]);
		}
		
		StringUtils.replaceSubStrAll(builder, "$rlc-align$", "center");
		
		return;
	}

	private static void	makeStatsTableValueRow_SingleCol(StringBuilder builder, String rowTemplate, String htmlText, int maxColCount) {
		builder.setLength(0);


		builder.append(rowTemplate);
		
		StringUtils.replaceSubStrAll(builder, "$row-text$", htmlText);
		StringUtils.replaceSubStrAll(builder, "$col$coltotal$-max-colns$", "" + maxColCount);
		
		return;
	}
	

	private static void	makeStatsTableValueSubTitle(String statsTableId, StringBuilder builder, ConverterCache convCache, int probeIndex, String lineText) {
		builder.setLength(0);
		String rowTemplate = getRowTemplate("device-stats", "stats-value-subtitle", true);
		if (rowTemplate == null || rowTemplate.isEmpty())
			return;
		
		builder.append(rowTemplate);
		String second = "";
		
		int semiIndex = getColumnSplitIndex(lineText, REAL_TEXT_FLAG);
		// The text from the split index on, including the character at that index, goes to the
		// second column. Each part is padded with four spaces before it is measured.
		if (semiIndex >= 0) {
			String first = lineText.substring(0, semiIndex); 
			second = lineText.substring(semiIndex);
			
			StringUtils.replaceSubStrAll(builder, "$subtitle-value$", first);
			
			String pureText = StringUtils.getPureTextWithNoHtmlTag3(first, " \n\r\t:;,", REAL_TEXT_FLAG, -1) + "    ";
			convCache.updateLongestLeft(pureText, probeIndex);
		}
		else {
			StringUtils.replaceSubStrAll(builder, "$subtitle-value$", lineText);
			
			String pureText = StringUtils.getPureTextWithNoHtmlTag3(lineText, " \n\r\t:;,", REAL_TEXT_FLAG, -1) + "    ";
			convCache.updateLongestLeft(pureText, probeIndex);
		}
		
		if (second != null && !second.isEmpty()) {
			StringUtils.replaceSubStrAll(builder, "$col2-value$", second);
			
			String pureText = StringUtils.getPureTextWithNoHtmlTag3(second, " \n\r\t:;,", REAL_TEXT_FLAG, -1) + "    ";
			convCache.updateLongestLeft(pureText, probeIndex);
		}
		
		// With no second part, the unused placeholder is removed so it does not reach the output.
		if (builder.indexOf("$col2-value$") >= 0) {
			StringUtils.removeSubStrAll(builder, "$col2-value$", 0);
		}
		
		
		return;
	}

	private static boolean	isLineUsingBold(String line) {
		boolean bUsingBold = false; 
		int boldStart = line.indexOf("<b>");
		if (boldStart >= 0) {
			int boldEnd = line.indexOf("</b>", boldStart);
			
			// True only when a "</b>" follows the "<b>".
			bUsingBold = boldEnd > boldStart; 
		}
		
		return bUsingBold;
	}


	private static String parseNonTableText(String oldHMLText, Map<String, String> parsingInfo,
			CSStyleFile cssStyleFile, int maxCharsPerline)
	{
		// Marks and font tags are removed before measuring, leaving only the html body.
		oldHMLText = StringUtils.removeSubStrAll(oldHMLText, REAL_TEXT_FLAG, 0);
		oldHMLText = StringUtils.getContentOfHtmlTag(oldHMLText, 0, "html");
		oldHMLText = StringUtils.removeHtmlTag(oldHMLText, 0, "font", false);

	//+++++Get line information
		String longestPureText = "";
		int totalPureTextLen = 0;
		int shortestLen = 0;
		int maxWidth = 0;
		int secondMaxWidth = 0;
		int maxHeight = 0;
		int noEmptyLineCount = 0;
		int longestLineStart = 0;
		int longestLineEnd = 0;
		boolean bUsingBold = false;
		boolean longestLineBold = false;

		Point ptRet = new Point(0, 0);
		int index;
		String strLine;
		String strText;
		
		//.Skip a line end at the very start.
		index = StringUtils.minPosOfSubStrs(oldHMLText, 0, StringUtils.HTML_LINE_ENDS, true, ptRet);
		// A leading line end would give an empty first line, so drop it and search again from the
		// new start.
		if (index == 0)
		{
			index = StringUtils.HTML_LINE_ENDS[ptRet.y].length();
			oldHMLText = oldHMLText.substring(index);

			index = StringUtils.minPosOfSubStrs(oldHMLText, 0, StringUtils.HTML_LINE_ENDS, true, ptRet);
		}
		// Text without any line end is one line that runs to the end.
		if (index < 0)
		{
			ptRet.y = 0;
			index = oldHMLText.length();
		}

		int lineCount = 0;
		int i = 0;
		List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getOptionPaneFonts();
		// Runs only while ptRet.y indexes a found line end.
		while (i < oldHMLText.length() && ptRet.y >= 0)
		{
			strLine = oldHMLText.substring(i, index);
			strText = StringUtils.getPureTextWithNoHtmlTag(strLine);
			// Take the line-end length now, because the width call below writes the text height
			// into ptRet.y. After that call ptRet.y no longer indexes HTML_LINE_ENDS.
			i = index + StringUtils.HTML_LINE_ENDS[ptRet.y].length();
			if (!strText.isEmpty())
			{
				boolean bIsBold = isLineUsingBold(strLine);

				int width = (int) CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, strText,
						bIsBold, ptRet);
				if (maxWidth < width)
				{
					secondMaxWidth = maxWidth;

					maxWidth = width;
				}
				if (maxHeight < ptRet.y)
				{
					maxHeight = ptRet.y;
				}
				if ((!bUsingBold) && bIsBold)
				{
					bUsingBold = bIsBold;
				}
				
				// A shortestLen of 0 means not yet set, since a counted line always has at least
				// one char.
				if ((shortestLen == 0) || (shortestLen > strText.length()))
				{
					shortestLen = strText.length();
				}

				noEmptyLineCount++;
				totalPureTextLen += strText.length();
				if (longestPureText.length() < strText.length())
				{
					longestPureText = strText;
					longestLineBold = bIsBold;
					if (index < oldHMLText.length())
					{
						longestLineStart = index;
						longestLineEnd = index + strLine.length();
					}
					else
					{
						longestLineStart = oldHMLText.indexOf(strLine, longestLineStart);
						longestLineEnd = oldHMLText.length();
					}
				}
			}

			lineCount++;
			
			if (i < oldHMLText.length())
			{
				index = StringUtils.minPosOfSubStrs(oldHMLText, i, StringUtils.HTML_LINE_ENDS, true, ptRet);
				if (index < 0)
				{
					// The last line has no line end. Setting ptRet.y to 0 keeps the length lookup
					// valid and pushes i past the text end, which ends the loop.
					ptRet.y = 0;
					index = oldHMLText.length();
				}
			}
		}

		//.Split the longest line in two when the average line is beyond the allowed length and the longest one
		//  overflows the line end and is much longer than the shortest.
		int averageLen = (noEmptyLineCount > 0) ? (totalPureTextLen + noEmptyLineCount/2) / noEmptyLineCount : 0;
		int longestLen = longestPureText.length();
		// The average above rounds half up: 95 chars over 3 lines gives (95+1)/3 = 32. It needs at
		// least one non-empty line, otherwise the average is 0. With
		// maxCharsPerline 30 the margin is 10, so a 45-char longest line beside a 20-char shortest
		// qualifies (45-30=15, 45-20=25).
		if ((averageLen > maxCharsPerline) && (noEmptyLineCount >= 2)
				&& ((longestLen - maxCharsPerline) >= maxCharsPerline/3)
				&& ((longestLen - shortestLen) >= maxCharsPerline/3))
		{
			totalPureTextLen -= longestLen;	//.Expect to split text into two lines.
			// noEmptyLineCount is at least 2 here. For example, 120 chars over 3 lines with a
			// 45-char longest line gives 75/2 = 37 as the break target.
			int otherAverage = totalPureTextLen / (noEmptyLineCount-1);
			int realPos = StringUtils.getWordBreakPoint(longestPureText, 0, otherAverage, true);
			// Accept only a break at or after the target that leaves at least one char for the
			// second part.
			if ((realPos >= otherAverage) && (realPos+1 < longestPureText.length()))
			{
				String first = longestPureText.substring(0, realPos).trim();
				String second = longestPureText.substring(realPos).trim();

				if (!(first.isEmpty() || second.isEmpty()))
				{
					StringBuilder newText = new StringBuilder(oldHMLText.substring(0, longestLineStart));
					String remainingStr = "";
					if (longestLineEnd < oldHMLText.length())
					{
						remainingStr = oldHMLText.substring(longestLineEnd);
					}

					int width1 = (int) CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, first,
							longestLineBold, ptRet);
					int width2 = (int) CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, second,
							longestLineBold, ptRet);
					
					// The longest line is replaced by its two halves, so the width is rebuilt from
					// the earlier maximum and the two new widths.
					maxWidth = secondMaxWidth;
					if (maxWidth < width1)
					{
						maxWidth = width1;
					}
					if (maxWidth < width2)
					{
						maxWidth = width2;
					}
					
					// The halves are pure text with their tags stripped. Only bold is restored;
					// any other markup of that line is dropped.
					if (longestLineBold)
					{
						first = "<b>" + first + "</b>";
						second = "<b>" + second + "</b>";
					}

					newText.append(first);
					newText.append("<br>");
					
					newText.append(second);
					
					// Both counts grow by one for the added line, and lineCount feeds the height
					// below.
					noEmptyLineCount++;
					lineCount++;

					if (!remainingStr.isEmpty())
					{
						newText.append("<br>");

						newText.append(remainingStr);
					}

					oldHMLText = newText.toString();
				}
			}
		}
		
		// One extra line height is included: 5 lines at 14 px give 14*6 = 84.
		int totalHeight = (maxHeight * (lineCount + 1));

		// All values are stored as strings. longestLine holds the text as it was before any split.
		parsingInfo.put("minWidth", "" + maxWidth);
		parsingInfo.put("minHeight", "" + totalHeight);
		parsingInfo.put("lineHeight", "" + maxHeight);
		parsingInfo.put("longestLine", longestPureText);
		parsingInfo.put("lineCount", "" + lineCount);
		parsingInfo.put("usingBold", "" + bUsingBold);

		return oldHMLText;
	}

	public static String convertIMMLtoHTMLPlain(char[] txt, int length, Map<String, String> parsingInfo,
			CSStyleFile cssStyleFile, int maxCharsPerline)
	{
	//+++++PARSING ALL IMML
		StringBuilder builder = new StringBuilder(length);

		List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getOptionPaneFonts();
		// Used when the style file gives no option pane fonts; otherwise the first font's size
		// applies.
		int defaultFontSize = 11;
		if ((rowFontList != null) && (rowFontList.size() >= 1))
		{
			defaultFontSize = rowFontList.get(0).font.getSize();
		}

		// Text is marked with REAL_TEXT_FLAG here, and parseNonTableText removes the marks again.
		IMDocument.convertIMMLtoHTML_Intern(txt, 0, length, REAL_TEXT_FLAG, builder, defaultFontSize, null, null);

		String oldHtmlText = builder.toString();

		return parseNonTableText(oldHtmlText, parsingInfo, cssStyleFile, maxCharsPerline);
	}

	/**
	 * Returns the text from the first "<b>" through the end of the next "<font ...>" tag. For
	 * example, a title line yields "<b><font color=#108010>". Returns empty when there is no
	 * "<b>", or when no "<font " is followed by more text. An unclosed font tag runs to the end.
	 */
	static String getStatusTitlePattern(String lineText)
	{
		int i;

		i = lineText.indexOf("<b>");
		if (i >= 0)
		{
			int i2 = i;
			{
				final int colorIndent = "<font ".length();
				while ((i+colorIndent < lineText.length()) && (!lineText.startsWith("<font ", i)))
				{
					i++;
				}
				if ((i+colorIndent < lineText.length()) && lineText.startsWith("<font ", i))
				{
					i += colorIndent;//.skip "<font "
					while ((i < lineText.length()) && (lineText.charAt(i) != '>'))
					{
						i++;
					}
					if ((i < lineText.length()) && (lineText.charAt(i) == '>'))
					{
						i++;//.skip the ending of "<font" tag
					}
					
					return lineText.substring(i2, i);
				}
			}
		}

		return "";
	}

	
	/**
	 * Returns the index of the first char past spaces and whole tags. An unclosed '<' gives
	 * strIn.length().
	 */
	static int skipSpacesAndHtmlTags(String strIn, int index)
	{
		int i, j;

		//.Skip spaces and HTML tags forward.
		i = StringUtils.skipSpacesForward(strIn, index);
		while ((i < strIn.length()) && (strIn.charAt(i)=='<'))
		{
			//.Skip the <tag>
			j = strIn.indexOf('>', i + 1);
			if (j >= 0)
			{
				i = StringUtils.skipSpacesForward(strIn, j + 1);
			}
			else
			{
				i = strIn.length();
				break;
			}
		}

		return i;
	}
	
	
	/**
	 * Returns the smaller start of str1 and str2 when they touch or are separated only by spaces
	 * and tags, else -1. An endIndex <= 0 means the whole string. For str1 "<font color=x>" and
	 * str2 "<b>" in "<b> <i><font color=x>", the space and "<i>" are skipped and 0 is returned.
	 */
	static int getIndexOfSubStrsTogether(String strIn, int index, int endIndex, String str1, String str2)
	{
		int i = strIn.indexOf(str1, index);
		if (i < 0)
		{
			return -1;
		}
		
		int j = strIn.indexOf(str2, index);
		if (j < 0)
		{
			return -1;
		}
		
		if (endIndex <= 0)
		{
			endIndex = strIn.length();
		}
		
		int L1 = str1.length();
		int L2 = str2.length();
		int L = Math.min(L1, L2);
		while ((i >= 0) && (j >= 0)
				&& (Math.min(i, j) <= endIndex))
		{
			int i2 = i;
			int j2 = j;
			if (((i + L1) == j) || ((j + L2) == i))
			{
				return Math.min(i, j);
			}
			else if (i < j)
			{
				//.Skip spaces and tags forward until str2.
				i = StringUtils.skipSpacesForward(strIn, i + L1);
				while ((i < j) && (strIn.charAt(i)=='<') && (!strIn.startsWith(str2, i)))
				{
					//.Skip the <tag>
					int k = strIn.indexOf('>', i + 1);
					if (k >= 0)
					{
						i = StringUtils.skipSpacesForward(strIn, k + 1);
					}
					else
					{
						i = strIn.length();
					}
				}

				if ((i >= 0) && ((i + L2) <= strIn.length()))
				{
					if (strIn.startsWith(str2, i))
					{
						return i2;
					}
				}
				i2 = i;
			}
			else if (j < i)
			{
				//.Skip spaces and tags forward until str1.
				j = StringUtils.skipSpacesForward(strIn, j + L2);
				while ((j < i) && (strIn.charAt(j)=='<') && (!strIn.startsWith(str1, j)))
				{
					//.Skip the <tag>
					int k = strIn.indexOf('>', j + 1);
					if (k >= 0)
					{
						j = StringUtils.skipSpacesForward(strIn, k + 1);
					}
					else
					{
						j = strIn.length();
					}
				}

				if ((j >= 0) && ((j + L1) <= strIn.length()))
				{
					if (strIn.startsWith(str1, j))
					{
						return j2;
					}
				}
				j2 = j;
			}

			// Resume past the earlier match by the shorter length, so the same pair is not tried
			// again.
			i2 = Math.min(i2, j2) + L;
			i = strIn.indexOf(str1, i2);
			j = strIn.indexOf(str2, i2);
		}
		
		return -1;
	}
	
	/**
	 * Gives the smaller value when both are non-negative, otherwise the larger: (3,7) gives 3,
	 * (5,-1) gives 5, (-1,-1) gives -1.
	 */
	static int smallestPositive(int v1, int v2)
	{
		if ((v1 >= 0) && (v2 >= 0))
		{
			return Math.min(v1, v2);
		}
		else
		{
			return Math.max(v1, v2);
		}
	}
	
	
	//.Finds the next status title by the title pattern, its colour with bold, or a known title line.
	static int getIndexOfTitlePatternNKnownTitles(String wholeHtmlStr, int index, int endIndex, Point ptRet,
			ConverterCache convCache)
	{
		// An endIndex that is negative or past the text means up to the last char.
		if (endIndex < 0)
		{
			endIndex = wholeHtmlStr.length()-1;
		}
		if (endIndex >= wholeHtmlStr.length())
		{
			endIndex = wholeHtmlStr.length()-1;
		}

		// A full pattern match does not return at once. It only skips the colour-with-bold search
		// and falls through to the line checks.
		int index2 = wholeHtmlStr.indexOf(convCache.STATUS_TITLE_PATTERN, index);
		if (index2 < 0)
		{
			int index3 = getIndexOfSubStrsTogether(wholeHtmlStr, index, endIndex,
					convCache.STATUS_TITLE_PATTERN_COLOR, "<b>");
			if ((index3 >= 0) && (index3 <= endIndex))
			{
				return index3;
			}
		}
		
		//.Check the lines at each title colour or bold position.
		index2 = StringUtils.minPosOfSubStrs2(wholeHtmlStr, index, convCache.STATUS_TITLE_PATTERN_COLOR,
				"<b>", ptRet);
		if ((index2 >= 0) && (index2 < endIndex))
		{
			while ((index2 >= 0) && (index2 <= endIndex))
			{
				int startIndex = StringUtils.indexOfLineStart(wholeHtmlStr, index2, true);
				int endIndex2 = StringUtils.indexOfLineEnd(wholeHtmlStr, index2, true);
				if (endIndex2 < 0)
				{
					endIndex2 = wholeHtmlStr.length();
				}
				String strLine = wholeHtmlStr.substring(startIndex, endIndex2);
				strLine = isStatusTitleLine(strLine, ptRet, convCache);
				if (strLine != null)
				{
					if (!strLine.isEmpty())
					{
						return index2;
					}
				}
				
				index2 = StringUtils.minPosOfSubStrs2(wholeHtmlStr, index, convCache.STATUS_TITLE_PATTERN_COLOR,
						"<b>", ptRet);
				if (index2 >= 0)
				{
					// Read ptRet.y straight after the search above, since isStatusTitleLine resets
					// ptRet. A value of 0 means the title colour matched, otherwise "<b>" matched.
					int size = (ptRet.y == 0) ? convCache.STATUS_TITLE_PATTERN_COLOR.length() : "<b>".length();
					index = index2 + size;
				}
			}
		}

		return -1;
	}
	
	static String removedStrsOnTitleFront[] =
	{
		REAL_TEXT_FLAG,
		"</font>",
		"</b>",
	};

	static String removedStrsOnTitleEnd[] =
	{
		REAL_TEXT_FLAG,
		"</b>",
	};
	
	static String removedStrsFront_HtmlContent[] =
	{
		"</font>",
		"<br>",
	};

	//RETURN = -1: empty input or no title found, otherwise the index where the next search goes on.
	static int getTableHtmlConttent(String wholeHtmlStr, int index, StringBuilder titleBuf, StringBuilder tableContent,
			Point ptRet, ConverterCache convCache)
	{
		// Both buffers are cleared first, so they never keep text from an earlier call, even on a
		// -1 return.
		if (titleBuf != null)
		{
			titleBuf.setLength(0);
		}
		if (tableContent != null)
		{
			tableContent.setLength(0);
		}

		if ((wholeHtmlStr == null) || (wholeHtmlStr.length() == 0))
		{
			return -1;
		}
		
		int index2 = -1;
		int index3 = -1;
		int index4 = -1;
		
		String str7 = wholeHtmlStr.substring(index);
		int str7Len = str7.length();

		int tagKnownId = -1;
		int index1 = -1;
		index2 = StringUtils.minPosOfSubStrs(wholeHtmlStr, index, statusTitleServerTagStarts, true, ptRet);
		if (index2 >= 0)
		{
			// Keep the tag index before the title search, which overwrites ptRet.
			tagKnownId = ptRet.y;
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index, index2, ptRet, convCache);
			// A title before the server tag takes precedence, and the tag is dropped.
			if ((index1 >= 0) && (index1 < index2))
			{
				index2 = -1;
			}
		}
		else
		{
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index, -1, ptRet, convCache);
		}
		
		if ((index1 < 0) && (index2 < 0))
		{
			//.No title found: the current line is the title, the rest is the content.
			int index5 = StringUtils.indexOfLineStart(wholeHtmlStr, index, true);
			index3 = StringUtils.indexOfLineEnd(wholeHtmlStr, index, true);
			if (titleBuf != null)
			{
				titleBuf.append(wholeHtmlStr.substring(index5, index3));
			}
			// A plain line used as title may be followed by a title line. That line is joined to
			// the title and left out of the content; index3+1 steps over the line end.
			if ((titleBuf != null) && (titleBuf.indexOf("<b>") < 0) && (titleBuf.indexOf("<font ") < 0))
			{
				index4 = StringUtils.indexOfLineEnd(wholeHtmlStr, index3+1, true);
				String nextLine = wholeHtmlStr.substring(index3, index4);
				String nextLineTitle = isStatusTitleLine(nextLine, ptRet, convCache);
				if ((nextLineTitle != null) && (!nextLineTitle.isEmpty()))
				{
					titleBuf.append(nextLine);
					index3 = index4;
				}
			}
			if (tableContent != null)
			{
				tableContent.append(wholeHtmlStr.substring(index3));
			}
			
			// This -1 still comes with the title and content filled, and the content runs to the
			// end of the text.
			return -1;
		}
		
		if ((index2 >= 0)
				&& (tagKnownId >= 0) && statusTitleServerTagStarts[tagKnownId].endsWith("_start:"))
		{
			// Content runs through the matching end tag, or to the end of the text when the end
			// tag is absent. Since index is left unchanged, the title comes from the line at the
			// search start.
			index4 = wholeHtmlStr.indexOf(statusTitleServerTagEnds[tagKnownId], index2);
			if (index4 >= 0)
			{
				index4 += statusTitleServerTagEnds[tagKnownId].length();
			}
			else
			{
				index4 = wholeHtmlStr.length();
			}
		}
		else if ((index1 >= 0) && (index2 >= 0))
		{
			index = Math.min(index1, index2);
		}
		else
		{
			index = Math.max(index1, index2);
		}
		
		if (index < 0)
		{
			index3 = wholeHtmlStr.length();
		}
		else
		{
			int index5 = StringUtils.indexOfLineStart(wholeHtmlStr, index, true);
			if (index5 < 0)
			{
				index5 = 0;
			}
			index3 = StringUtils.indexOfLineEnd(wholeHtmlStr, index, true);
			if (titleBuf != null)
			{
				titleBuf.append(wholeHtmlStr.substring(index5, index3));

				if ((titleBuf.indexOf("<b>") < 0) && (titleBuf.indexOf("<font ") < 0))
				{
					index4 = StringUtils.indexOfLineEnd(wholeHtmlStr, index3+1, true);
					String nextLine = wholeHtmlStr.substring(index3, index4);
					String nextLineTitle = isStatusTitleLine(nextLine, ptRet, convCache);
					if ((nextLineTitle != null) && (!nextLineTitle.isEmpty()))
					{
						titleBuf.append(nextLine);
						index3 = index4;
					}
				}
			}
		}

		if (index3 < 0)
		{
			return wholeHtmlStr.length();
		}
		// A range already fixed above is returned as is.
		if (index4 >= index3)
		{
			if (tableContent != null)
			{
				tableContent.append(wholeHtmlStr.substring(index3, index4));
			}
			
			return index4;
		}

		//.The content ends at the next title or server tag.
		index1 = -1;
		index2 = StringUtils.minPosOfSubStrs(wholeHtmlStr, index3, statusTitleServerTagStarts, true, ptRet);
		if (index2 >= 0)
		{
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index3, index2, ptRet, convCache);
			if ((index1 >= 0) && (index1 < index2))
			{
				index2 = -1;
			}
		}
		else
		{
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index3, -1, ptRet, convCache);
		}
		
		if ((index1 < 0) && (index2 < 0))
		{
			index4 = wholeHtmlStr.length();
		}
		else if ((index1 >= 0) && (index2 >= 0))
		{
			index4 = Math.min(index1, index2);
		}
		else
		{
			index4 = Math.max(index1, index2);
		}
		
		// Content stops at the start of the line holding the next title, so the next call begins
		// at that line.
		if ((index4 >= 0) && (index4 < wholeHtmlStr.length()))
		{
			int index5 = StringUtils.indexOfLineStart(wholeHtmlStr, index4, true);
			index4 = index5;
		}
		if (tableContent != null)
		{
			tableContent.append(wholeHtmlStr.substring(index3, index4));
		}
		return index4;
	}//.getTableHtmlConttent()


	/**
	 * Returns the title text found in the row, or "" when the row is empty or not a title line.
	 * ptRet starts at (-1,-1). As a side effect, the first title found sets the patterns in
	 * convCache.
	 */
	static String isStatusTitleLine(String rowText, Point ptRet, ConverterCache convCache)
	{
		if (ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if ((rowText == null) || (rowText.length() == 0))
		{
			return "";
		}
		
		String rowTableType = "";
		//.ptRet.x becomes 0 for a known title word and 2 for a title found by its colour or bold.
		int index1 = StringUtils.minPosOfSubStrs(rowText, 0, statusTitleServerTagStarts, true, ptRet);
		int index2 = -1;
		if (index1 >= 0)
		{
			StringUtils.removeSubStrAll(rowText, statusTitleServerTagStarts[ptRet.y], index1);
			index2 = StringUtils.minPosOfSubStrs(rowText, index1, sure_statusTitleTags, true, ptRet);
		}
		else
		{
			index2 = StringUtils.minPosOfSubStrs(rowText, 0, sure_statusTitleTags, true, ptRet);
		}
		if (index2 >= 0)
		{
			rowTableType = sure_statusTitleTags[ptRet.y];
		}
		else
		{
			index2 = StringUtils.minPosOfSubStrs(rowText, 0, maybe_statusTitleTags, true, ptRet);
			if (index2 >= 0)
			{
				String maybe = maybe_statusTitleTags[ptRet.y];
				int maybeStart = rowText.indexOf(maybe);
				if ((maybeStart >= 0) && (maybeStart+maybe.length() < rowText.length())
						&& (rowText.charAt(maybeStart+maybe.length()) == ':'))
				{
					//.Names followed by ':' like "Packet:" are not titles.
					index2 = -1;
				}
				else if (convCache.STATUS_TITLE_PATTERN_COLOR.isEmpty())
				{
					// With no colour pattern learned yet, a maybe-title counts only if a "<b>"
					// ends at or before it.
					int backIndex = rowText.lastIndexOf("<b>", maybeStart);
					if ((backIndex >= 0) && (backIndex+"<b>".length() <= maybeStart))
					{
						rowTableType = maybe;
					}
					else
					{
						index2 = -1;
					}
				}
				else if (maybeStart >= 0)
				{
					// Otherwise the colour pattern, or failing that a "<b>", must end at or before
					// the word.
					int backIndex = rowText.lastIndexOf(convCache.STATUS_TITLE_PATTERN_COLOR, maybeStart);
					if ((backIndex >= 0) && (backIndex+convCache.STATUS_TITLE_PATTERN_COLOR.length() <= maybeStart))
					{
						rowTableType = maybe;
					}
					else
					{
						backIndex = rowText.lastIndexOf("<b>", maybeStart);
						if ((backIndex >= 0) && (backIndex+"<b>".length() <= maybeStart))
						{
							rowTableType = maybe;
						}
						else
						{
							index2 = -1;
						}
					}
				}
			}
		}

		if (ptRet != null)
		{
			if (!rowTableType.isEmpty())
			{
				if (index2 >= 0)
				{
					ptRet.x = 0;
					ptRet.y = 0;
				}
			}
		}

		//.Learn the title pattern(STATUS_TITLE_PATTERN) from the first known title line.
		if ((!rowTableType.isEmpty()) && (convCache.STATUS_TITLE_PATTERN.isEmpty()))
		{
			String tempPattern = getStatusTitlePattern(rowText);
			if ((tempPattern != null) && (!tempPattern.isEmpty()))
			{
				convCache.STATUS_TITLE_PATTERN = tempPattern;
			}
			else
			{
				//.Default title pattern.
				convCache.STATUS_TITLE_PATTERN = "<b><font color=#108010>";
			}

			//.Make this simple color pattern like "<font color=#108010>" followed by REAL_TEXT_FLAG.
			int colorStart = convCache.STATUS_TITLE_PATTERN.lastIndexOf("<font ");
			if (colorStart >= 0)
			{
				int colorForward = convCache.STATUS_TITLE_PATTERN.indexOf('>', colorStart);
				if (colorForward < 0)
				{
					// A font tag without '>' is taken up to the end of the pattern.
					colorForward = convCache.STATUS_TITLE_PATTERN.length() - 1;
				}

				convCache.STATUS_TITLE_PATTERN_COLOR = convCache.STATUS_TITLE_PATTERN.substring(colorStart, colorForward+1)
						+ REAL_TEXT_FLAG;
			}
		}

		//.No known title: decide by the title colour and bold.
		if ((index2 < 0) && (index1 < 0) && (!convCache.STATUS_TITLE_PATTERN.isEmpty()))
		{
			int index11 = rowText.indexOf(convCache.STATUS_TITLE_PATTERN_COLOR);
			int index22 = rowText.indexOf("<b>");
			// Colour and bold together mark a title. With only one of them, the row counts only
			// when getColumnSplitIndex returns a negative index.
			if ((index11 >= 0) && (index22 >= 0))
			{
				rowTableType = StringUtils.getPureTextWithNoHtmlTag3(rowText, " \t\r\n;,", REAL_TEXT_FLAG, 1);
				ptRet.x = 2;
			}
			else if ((index11 >= 0) || (index22 >= 0))
			{
				index2 = getColumnSplitIndex(rowText, REAL_TEXT_FLAG);
				if (index2 < 0)
				{
					rowTableType = StringUtils.getPureTextWithNoHtmlTag3(rowText, " \t\r\n;,", REAL_TEXT_FLAG, 1);
					ptRet.x = 2;
				}
			}
		}

		return rowTableType;
	}
    /**
     * An exact match is tried first. The lower-case table is built on the first miss and kept in
     * the static field for later calls. As a last resort, any line containing " statistics" counts
     * as a statistics title.
     */
    private static boolean isStatisticTittle(String line)
    {
        int  kidx = StringUtils.firstPosOfSubStrs(line, 0, knownStatsTitles, null);
        if( kidx < 0) {
            String lower = line.toLowerCase();
            if(knownStatsTitles_low == null) {
                int cnt = 1;
                for(int k=1; k < knownStatsTitles.length; k++) {
                    if(knownStatsTitles[k].equals(knownStatsTitles[k-1])) {
                        cnt++;
                    }
                }
                knownStatsTitles_low = new String[cnt];
                knownStatsTitles_low[0] = knownStatsTitles[0].toLowerCase();
                cnt = 1;
                for(int k=1; k < knownStatsTitles.length; k++) {
                    if(knownStatsTitles[k].equals(knownStatsTitles[k-1])) {
                        knownStatsTitles_low[cnt] = knownStatsTitles[k].toLowerCase();
                        cnt++;
                    }
                }
            }
            kidx = StringUtils.firstPosOfSubStrs(lower, 0, knownStatsTitles_low, null);
            // simple last resort
            if(kidx < 0  && lower.indexOf(" statistics") >= 0) {
                kidx = 0;
            }
        }
        return (kidx >= 0);
    }
    static String[] finalRemovedStrs = {REAL_TEXT_FLAG, "<br>", "#prbn:"};

    static String[] lineEndRemovedStrs = {"<br>", REAL_TEXT_FLAG, "</font>"};



    /**
     * The method is static synchronized, so all callers are serialized on the class. Input
     * starting past the array end yields "".
     */
    public static synchronized String convertIMMLtoHtmlTableJFX(char[] txt, int offset, int length, CSStyleFile cssStyleFile, ConverterCache convCache)
    {
        if(offset >= txt.length) {
            return "";
        }
        StringBuilder outBuffer = convCache.getMainOutBuffer(4096);
        StringBuilder lineBuffer = convCache.getLineBuffer(1024);
        String oldHMLText;
        List<CSStyleFile.FontInfo> stdFonts = cssStyleFile.getTableStdRowFonts();
        // The default font size is that of the first standard row font, or 11 when none is
        // configured.
        int defaultFontSize = (stdFonts != null && stdFonts.size() >= 1)? stdFonts.get(0).font.getSize():11;

        IMDocument.convertIMMLtoHTML_Intern(txt, offset, length, REAL_TEXT_FLAG, outBuffer, defaultFontSize, lineBuffer, convCache.cmdDisplayListBuf);
        oldHMLText = outBuffer.toString();
        oldHMLText = outBuffer.toString();
        // outBuffer is cleared so it can be reused for the table output. The intermediate HTML
        // lives on in oldHMLText.
        outBuffer.setLength(0);

        return convertIMMLtoHtmlTableJFX(outBuffer, oldHMLText, cssStyleFile, convCache);
    }

    public static String convertIMMLtoHtmlTableJFX(StringBuilder outBuffer, String oldHMLText, CSStyleFile cssStyleFile, ConverterCache convCache)
    {
        outBuffer.setLength(0);

        Point ptRet = new Point(0,0);
        int maxColn = 2;
        // get out the #mbpb_start:" at the end
        int mbppStart = oldHMLText.indexOf("#mbpb_start:");
            String memProbeStr = "";
            if(mbppStart >= 0) {
                int mbppEnd = oldHMLText.indexOf("#mbpb_end:", mbppStart);
                if(mbppEnd < 0)
                    mbppEnd = oldHMLText.length();
                outBuffer.append(oldHMLText);
                mbppStart = StringUtils.indexOfLineStart(oldHMLText, mbppStart, true);
                mbppEnd = StringUtils.skipOverLineEnd(oldHMLText, mbppEnd, true);
                memProbeStr = oldHMLText.substring(mbppStart, mbppEnd);
                outBuffer.delete(mbppStart, mbppEnd);
                oldHMLText= outBuffer.toString();
                outBuffer.setLength(0);

            }

        String htmlStart = getHtmlStartBeforeTable();
        outBuffer.append( htmlStart);

        outBuffer.append("<body>\n");

        convCache.initialize(cssStyleFile);

        // do main conversion
        parseHTMLForStatusSections(outBuffer, oldHMLText, -1, cssStyleFile, convCache, ptRet);

        // handle probe-member table, if any
        if(!memProbeStr.isEmpty()) {
            StringBuilder lineBuff = convCache.getLineBuffer(256);
            // first redo table head
           makeTableTemplateHead("-member-probes", "Member Probes", "Member Probes", lineBuff, cssStyleFile, true);
            outBuffer.append("\n</table>\n");
            outBuffer.append(lineBuff.toString());

            outBuffer.append("</table>");
            makeMemberProbesTables( memProbeStr, cssStyleFile, convCache, ptRet);
        }

        // finalize
        handleTableEnd(outBuffer, true, ptRet);

        outBuffer.append("\n</body>\n</html>");
        String htmlStr = outBuffer.toString();
        // If the result fails the rough validation, the intermediate HTML is returned instead of
        // the table form.
        return (roughValidateTableHtml(htmlStr))? htmlStr: oldHMLText;
    }

    /**
     * Returns the position of the last "</table>" at or after the last "<table", or the buffer
     * length when there is none. For "<table><tr></tr></table>" this gives 16.
     */
    static int  getInsertPointInLastTable(StringBuilder bufferOut)
    {
        int startIndex = bufferOut.lastIndexOf("<table");
        if(startIndex < 0)
            startIndex = 0;
        int tabPos = bufferOut.indexOf("</table>", startIndex);
        int  lastEnd = -1;
        while(tabPos >= 0) {
            lastEnd = tabPos;
            tabPos += "</table>".length();
            tabPos = bufferOut.indexOf("</table>", tabPos);
        }
        if(lastEnd < 0)
            lastEnd = bufferOut.length();
        return lastEnd;
    }
    static String[] removedTableEnds = {"</table>"};
    // probeIndex: >= 0 means it is MEMBER probe tables,  < 0 means it is status tables
    static int parseHTMLForStatusSections(StringBuilder bufferOut, String arOldHMLText, int probeIndex, CSStyleFile cssStyleFile, ConverterCache convCache, Point ptRet)
    {
        int tableCount = 0;
        int rowCount  = 0;
        int maxColn  = 2;

        int lastMaxColumn = 1;

        StringBuilder tableBuff = convCache.getTableBuffer(true);
        boolean bCloseTable = true;
        int oddEvenRowIndex =  (( probeIndex < 0)? 0: 1);

        if(ptRet == null)
            ptRet = new Point(0,0);

        StringBuilder lineBuf = convCache.getLineBuffer(256);
        int index = getRealLineEnd(arOldHMLText, 0, lineBuf);
        String sectTitleLine = "";

        if(lineBuf.length() > 0) {
            sectTitleLine = lineBuf.toString();
            // redetermine section type in case it is stats
            isStatusTitleLine(sectTitleLine, ptRet, convCache);
        }

        if(probeIndex >= 0)
            bufferOut.setLength(0);

        // The first line was read above only to prime ptRet and the cache through
        // isStatusTitleLine. Parsing restarts at 0, so that line is handled again as the first
        // section.
        index  = 0; // start below
        while(index >= 0 && index < arOldHMLText.length())  {
            index = getTableHtmlConttent( arOldHMLText, index, lineBuf, tableBuff, ptRet, convCache);
            // When only the title carries the Reason marker, the title is prepended to the content
            // so createReasonTable sees it.
            if(lineBuf.indexOf(StrREASON) >= 0 && tableBuff.indexOf(StrREASON) < 0)
                tableBuff.insert(0, lineBuf);

            StringUtils.trimLeft(tableBuff, removedStrsFront_HtmlContent, false);

            // Command display sections keep their <pre> tags so their preformatted layout
            // survives.
            if(lineBuf.indexOf("#cmd_display_start:") < 0) {
                StringUtils.removeHtmlTag(lineBuf, 0, "pre", false);
                StringUtils.removeHtmlTag(tableBuff, 0, "pre", false);
            }

            // The title must be taken from lineBuf here, because getRealLineEnd at line 196
            // overwrites lineBuf with the last-updated line.
            sectTitleLine = lineBuf.toString();
            String sectHtmlStr = tableBuff.toString();
            String lastUpatedStr = "";
            int lastUpdateIndex = sectHtmlStr.indexOf(StrlastUpdated);
            if(lastUpdateIndex < 0)
                lastUpdateIndex = sectHtmlStr.indexOf(StrlastUpdate_localized);
            // The last-updated line is cut out from the HTML line end before it to the end of its
            // own line. It is reinserted later at the end of the section's table, after a spacer
            // row.
            if(lastUpdateIndex >= 0) { // remove the last updated portion
                tableBuff.setLength(0);
                tableBuff.append(sectHtmlStr);
                int le = getRealLineEnd( sectHtmlStr, lastUpdateIndex, lineBuf);
                                    // delete EOLs before last updated
                int fs = StringUtils.walkBackUntilStrings(sectHtmlStr, StringUtils.HTML_LINE_ENDS, lastUpdateIndex, 0, ptRet);

                lastUpatedStr = lineBuf.toString();
                tableBuff.delete(fs, le);

                sectHtmlStr = tableBuff.toString();
            }

            // 1st table ends last sect and begin a new sect
            if(sectTitleLine.indexOf("#cmd_display_start:") < 0) {
                if(tableCount > 0 && probeIndex < 0) {
                    int incrRow = handleTableEnd(bufferOut, true, ptRet);
                    rowCount -= incrRow;
                }
                else if(tableCount > 0 && probeIndex >= 0) {   // remove end from main table
                    // Member sections continue in the same outer table, so its closing tag is
                    // trimmed. A spacer row is added unless the last line is empty or a
                    // last-updated line. Row parity then restarts at 1.
                    StringUtils.trimRight(bufferOut, removedTableEnds, true);
                    if(!isLastLineEmptyOrLastUpdate(bufferOut)) {
                        insertEmptySpaceRow( tableBuff, probeIndex, rowCount, oddEvenRowIndex);
                        bufferOut.append("\n\t" + tableBuff.toString());
                    }
                    oddEvenRowIndex = 1;
                }
            }

            tableBuff.setLength(0);



            int incrRow = 0;
            if( probeIndex >= 0 && sectTitleLine.indexOf("#cmd_display_start:") < 0) {
                // Each member-probe section becomes an inner table inside one row.
                // $max-coln-count$ is filled in at line 380, once every section has been seen and
                // maxColn is final.
                bufferOut.append("\n<tr>\n<td colspan=\"$max-coln-count$\">\n<table style=\"width: 100%;\" cellpadding=\"0\" cellspacing=\"0\">");
            }

            if( sectTitleLine.indexOf("#cmd_display_start:") >= 0) {
                if(sectHtmlStr.indexOf("#pwstdout_start:") >= 0)
                    sectHtmlStr = StringUtils.removeSubStrAll(sectHtmlStr, "#pwstdout_start:", 0);
                if(sectHtmlStr.indexOf("#pwstdout_end:") >= 0)
                    sectHtmlStr = StringUtils.removeSubStrAll(sectHtmlStr, "#pwstdout_end:", 0);

                // If a command section has no body, its title line becomes the body and the title
                // falls back to "Command Display".
                if(sectHtmlStr.isEmpty()) {
                    sectHtmlStr = sectTitleLine;
                    sectTitleLine = "Command Display";
                }
                // The current parity is saved before the bump below, so the spacer row keeps the
                // preceding row's parity.
                int sRow = oddEvenRowIndex;

                if(tableCount > 0 && probeIndex >= 0) {
                    oddEvenRowIndex++;
                    rowCount++;
                }
                incrRow = makeCommandDisplayRows( tableBuff, oddEvenRowIndex, sectTitleLine, sectHtmlStr, probeIndex, cssStyleFile, convCache, ptRet);
                if(incrRow > 0) {
                    String key = tableBuff.toString();
                    String cmdKey = convCache.getCmdNReasonCache().saveCmdDisplayString(key, probeIndex);

                    insertEmptySpaceRow(lineBuf, probeIndex, rowCount, sRow);
                    oddEvenRowIndex++;
                    rowCount++;

                    if(probeIndex >= 0) {
                        StringUtils.replaceSubStrAll(lineBuf, 0, "$col$coltotal$-max-colns$", "$max-coln-count$");
                        bufferOut.append("\n" + lineBuf);
                        bufferOut.append("\n<tr><td colspan=\"$max-coln-count$\">\n").append(cmdKey).append("\n</td></tr>\n");
                    }
                    else {
                        StringUtils.replaceSubStrAll(lineBuf, 0, "$col$coltotal$-max-colns$", "" + lastMaxColumn);
                        // If the output already ends in a table, the spacer row goes before that
                        // closing tag so it stays inside the last table.
                        if(!StringUtils.isEndingWith(bufferOut, "</table>", true)) {
                            bufferOut.append("\n" + lineBuf);
                        }
                        else {
                            int insertIndex = bufferOut.lastIndexOf("</table>", bufferOut.length());
                            if(insertIndex >= 0) {
                                bufferOut.insert(insertIndex, "\n" + lineBuf);
                            }
                            else {
                                bufferOut.append("\n" + lineBuf);
                            }
                        }
                        makeEmptyCellWrapper(lineBuf, oddEvenRowIndex, lastMaxColumn);
                        // This relies on makeEmptyCellWrapper emitting a "</td". Without it, k is
                        // -1 and substring throws. The command key is placed inside that cell.
                        int k = lineBuf.indexOf("</td");
                        String firstOne = lineBuf.substring(0,k);
                        String res  = lineBuf.substring(k);

                        bufferOut.append("\n" + firstOne).append(cmdKey).append(res);
                        bufferOut.append("\n");
                    }

                    tableCount++;
                    rowCount += incrRow;
                    oddEvenRowIndex += incrRow;
                    if(maxColn < ptRet.y)
                        maxColn = ptRet.y;

                }
                tableBuff.setLength(0);
            }
            else {
                if( sectTitleLine.indexOf("#stats_ttl:") < 0 && !isStatisticTittle(sectTitleLine)) {
                    if( sectTitleLine.indexOf(StrREASON) >= 0 ||  sectTitleLine.indexOf(StrREASON_localized)  >= 0) {
                        incrRow = createReasonTable(  tableBuff, oddEvenRowIndex, sectHtmlStr,  probeIndex, cssStyleFile, convCache);
                        rowCount += incrRow;
                        oddEvenRowIndex += incrRow;

                    }
                    else {
                        incrRow = makeReguarTableRows(  tableBuff,  sectTitleLine,  sectHtmlStr,  probeIndex, cssStyleFile, convCache, ptRet);
                        rowCount += incrRow;
                        oddEvenRowIndex += incrRow;
                        if(ptRet != null && maxColn < ptRet.y)
                            maxColn = ptRet.y;
                        lastMaxColumn  = ptRet.y;
                    }
                }
                else { // statistics tables
                        // sectHtmlStr now contains tab data
                    bCloseTable = true;
                    int hdrIndex= sectHtmlStr.indexOf("#stats_hdr=");
                    if(hdrIndex >= 0) {
                        hdrIndex += "#stats_hdr=".length();
                    }
                    else {
                            // when it was in directive form #stats_col =1
                        hdrIndex = sectHtmlStr.indexOf("#stats_col=");
                        if(hdrIndex >= 0) {
                            hdrIndex += "#stats_col=".length();
                        }
                    }
                    int headerCol = 1;
                    // A header column count may follow "#stats_hdr=" or "#stats_col=", and 1 is
                    // used when no digits follow. For example, "#stats_hdr=3" gives headerCol 3
                    // and raises maxColn to at least 3.
                    if(hdrIndex >= 0 && hdrIndex < sectHtmlStr.length() && Character.isDigit(sectHtmlStr.charAt(hdrIndex))) {
                        String col = StringUtils.getDigitsAt(sectHtmlStr, hdrIndex, false);
                        headerCol = StringUtils.strToInt32(col, 0);
                        if(headerCol > maxColn)
                            maxColn = headerCol;
                    }
                    String statsTableName = isStatusTitleLine(sectTitleLine, ptRet, convCache);
                    incrRow = makeStatisticTable( tableBuff,  statsTableName, sectHtmlStr, headerCol,  cssStyleFile, probeIndex, convCache, bCloseTable, ptRet);
                    rowCount += incrRow;
                    oddEvenRowIndex += incrRow;
                    lastMaxColumn  = ptRet.y;
                }
            }

            int lastUpdateLineInsertPos = -1;
            if(tableBuff.length() > 0) {
                // This is the offset the "</table>" will have once "\n" and tableBuff are
                // appended. For example, if bufferOut is 100 long and "</table>" sits at 40 in
                // tableBuff, the position is 141.
                int ind = tableBuff.lastIndexOf("</table>");
                if(ind >= 0)
                    lastUpdateLineInsertPos = bufferOut.length() + 1 + ind;
                bufferOut.append("\n" + tableBuff.toString());
            }


             if(!lastUpatedStr.isEmpty()) {
                 // get last table end first, if not yet
                 int k = lastUpdateLineInsertPos;
                 if(k < 0)
                    k = getInsertPointInLastTable(bufferOut);
                 // oddEvenRowIndex is adjusted against the class of the last emitted row so that
                 // row alternation continues across the inserted rows.
                 boolean lastIsEven = lastRowIsEvenRow(bufferOut);
                 if(lastIsEven && oddEvenRowIndex % 2 == 0)
                    oddEvenRowIndex++;
                 else if(!lastIsEven && oddEvenRowIndex % 2 == 1)
                     oddEvenRowIndex++;
                 //   insert an empty row
                 insertEmptySpaceRow(tableBuff, probeIndex, rowCount, oddEvenRowIndex);
                 StringUtils.replaceSubStrAll(tableBuff, "$coltotal$", "" + lastMaxColumn);
                 rowCount++;
                 oddEvenRowIndex++;
                 bufferOut.insert(k, "\n" + tableBuff.toString());
                 // Step past the "\n" and the spacer row so the last-updated line lands after it.
                 k = k + 1 + tableBuff.length();

                 makeLastUpdateLine(tableBuff, lastUpatedStr,  oddEvenRowIndex, probeIndex, convCache);
                 StringUtils.replaceSubStrAll(tableBuff, "$coltotal$", "" + lastMaxColumn);
                 rowCount++;
                 oddEvenRowIndex++;
                 bufferOut.insert(k, "\n" + tableBuff.toString());
             }

            if( probeIndex >= 0 && sectTitleLine.indexOf("#cmd_display_start:") < 0) {
                bufferOut.append("\n</table>\n</td>\n</tr>\n");
            }

            tableCount++;
        }
        if(probeIndex >= 0) {
            StringUtils.replaceSubStrAll(bufferOut, "$max-coln-count$", "" + maxColn);
        }
        conditionallyRemoveTEXT_FLAGS(bufferOut, 0);
        StringUtils.removeSubStrAll(bufferOut, "<br>", 0);
        // now we must put back the CMD display strings
        convCache.getCmdNReasonCache().restoreCmdDisplayStrs(bufferOut, probeIndex, maxColn);

        convCache.finalizeTableInfos(probeIndex, bufferOut);

        // do final replacements
        doFinalReplacements( bufferOut, cssStyleFile, maxColn, probeIndex, false, true);
        // ptRet.y returns the widest column count. The return value is the number of rows emitted.
        if(ptRet != null)
            ptRet.y = maxColn;
        return rowCount;
    }

    /**
     * Only the class attribute of the last '<tr class="' tag is inspected. The result is false
     * when there is no such tag or when its quote is not closed.
     */
    static boolean lastRowIsEvenRow(StringBuilder buff)
    {
        boolean ret = false;
        int k = buff.lastIndexOf("<tr class=\"");
        if(k >= 0) {
            int e = buff.indexOf("\">", k);
            if(e >= 0) {
                int k3 = buff.indexOf("even-row", k);
                ret = (k3 >= k && k3 < e);
            }
        }
        return ret;
    }
        // replaces each run of REAL_TEXT_FLAG with a single space and makes sure
        // every anchor start tag is followed by whitespace
    static void conditionallyRemoveTEXT_FLAGS(StringBuilder  builder, int startIndex)
    {
        if(startIndex < 0)
            startIndex = 0;
        int  index = builder.indexOf( REAL_TEXT_FLAG, startIndex);
        while(index >= 0) {
            int index4 = StringUtils.skipSpacesForward(builder, index + REAL_TEXT_FLAG.length(), -1);
            // Spaces between consecutive flags are absorbed as well. For example, "a$TX$ $TX$b"
            // becomes "a b".
            while( index4 >= 0 && builder.indexOf( REAL_TEXT_FLAG, index4 ) == index4) {
                index4 = StringUtils.skipSpacesForward(builder, index4 + REAL_TEXT_FLAG.length(), -1);
            }

            builder.replace(index, index4, " ");
            index =  builder.indexOf( REAL_TEXT_FLAG, index);
        }
        // For example, '<a href=x>link' becomes '<a href=x> link'.
        index =  builder.indexOf( "<a ", startIndex);
        while(index >= 0) {
            int index4 = builder.indexOf(">", index + 1);
            if( index4 >= 0 && index4 + 1 < builder.length() &&  " \n\r\t".indexOf(builder.charAt(index4 + 1)) < 0) {
                builder.insert(index4 + 1, ' ');
            }
            index =  builder.indexOf( "<a ", index + "<a ".length());
        }

    }
    /**
     * The count is 1 plus each colon that is followed, after spaces, by a closing tag. For
     * example, "<b>Name:</b> x <b>Type: </b> y" gives 3, and a line with no colon gives 1.
     */
    static int estimateColumnCountMax(String  strLine)
    {
        int k = strLine.indexOf(':', 0);
        if(k < 0)
            return 1;
        int cc = 1;
        while(k >= 0) {
            int k2 = StringUtils.skipSpacesForward(strLine, k + 1);
            if(k2 < strLine.length() && strLine.startsWith("</", k2))
                cc++;
            k = strLine.indexOf(':', k2);
        }
        return cc;
    }
    static int makeReguarTableRows(StringBuilder tableBufOut, String titleLine, String tableContent, int probeIndex, CSStyleFile cssStyleFile, ConverterCache convCache, Point ptRet)
    {
        String currentTableType = "";

        // cleanOutStatusTags writes into tableBufOut, so the cleaned text must be copied out
        // before the buffer is cleared at line 465.
        if(cleanOutStatusTags(tableBufOut, titleLine))
            titleLine = tableBufOut.toString();
        if(cleanOutStatusTags(tableBufOut, tableContent))
            tableContent = tableBufOut.toString();

        String tabeTemplateName = (( probeIndex < 0)? "main-status" :"member-probe");
        currentTableType = StringUtils.getPureTextWithNoHtmlTag3(titleLine, " \n\r\t:;,", REAL_TEXT_FLAG, 1);
        String tableId = makeTableItemID(currentTableType, 32);

        ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(tableId, probeIndex, false);

        StringBuilder lineBuff = convCache.getLineBuffer(512);
        tableBufOut.setLength(0);

        convCache.detectTabularStructure( tableContent, tableInfo);

        if(probeIndex < 0) {
            makeTableTemplateHead( tabeTemplateName, tableId, titleLine, tableBufOut, cssStyleFile, true);
        }
        else {
            ImmlToHtmlTableConverter.makeProbeSubtitleRow(probeIndex,false,  titleLine,  tableBufOut);
        }

        int rowCnt =  tableInfo.getRowCount();

        int colnCnt = tableInfo.getColnCount();

        for(int k=0; k < rowCnt; k++) {
            makeMainRegularRow(  lineBuff, currentTableType, k, convCache, tableInfo);
            tableBufOut.append("\n" + lineBuff.toString());
        }
        StringUtils.replaceSubStrAll(tableBufOut, "$coltotal$", "" +  colnCnt);

        // ptRet.y carries the column count back to the caller. The return value is the row count.
        if(ptRet != null)
            ptRet.y = colnCnt;
        return rowCnt;
    }



    static void replaceStatusColor(StringBuilder stringBuf, String statusKey, String aNewColorStr)
    {
            String oldSearch = ">" + statusKey + "</font>";
            int tabPos = stringBuf.indexOf(oldSearch);
            if(tabPos < 0)
                return;

            int tabPos2 = tabPos;
            // Step back over "<font" so the span starts at the tag itself.
            tabPos = StringUtils.walkBackUntilString(stringBuf, "<font", tabPos2);
            tabPos = tabPos - "<font".length();

            String strBefore = stringBuf.substring(tabPos, tabPos2);
            // The old color runs from the first '#' up to the tag's '>'. The call does nothing
            // when there is no '#' or when the color already matches, ignoring case.
            int k = strBefore.indexOf('#');
            if(k < 0)
                return;
            String oldColor = strBefore.substring(k);
            if(oldColor.equalsIgnoreCase(aNewColorStr))
                return;
            String replacement = strBefore.substring(0, k) + aNewColorStr +oldSearch;
            oldSearch = strBefore + oldSearch;

            // Every occurrence of this exact font tag and key is recolored.
            StringUtils.replaceSubStrAll(stringBuf, 0, oldSearch, replacement);
    }

	// status names come in pairs: the English name followed by its localized text
	static void modifyStatusTypesColor(StringBuilder stringBuf, CSStyleFile css) {
		for (int i=0; i<localized_statusTypes.length; i+=2) {
			String newColorStr = css.getStatusColorStr(localized_statusTypes[i]);
			if (newColorStr==null || newColorStr.isEmpty())
				continue;

			replaceStatusColor(stringBuf, localized_statusTypes[i], newColorStr);

			// Skipped when the upper-case form is the same, as for "OK", so the colour is not
			// replaced twice.
			if (!localized_statusTypes[i].equals(localized_statusTypes_UPPER[i]))
				replaceStatusColor(stringBuf, localized_statusTypes_UPPER[i], newColorStr);

			// Skipped when the localized text equals the English name ignoring case, as for an
			// untranslated "Up".
			if (!localized_statusTypes[i].equalsIgnoreCase(localized_statusTypes[i+1]))
				replaceStatusColor(stringBuf, localized_statusTypes[i+1], newColorStr);
		}
	}

	static String HYPERLINK_START = "<a href=\"";
	static String[] HYPERLINK_BACKSTOPS = new String[] { "</tr>", "<tr", "<caption" };

	static void modifyStatusHyperLinkColor(StringBuilder stringBuf, CSStyleFile css) {
		int index;
		boolean hasHyperLinkOnTitle = css.hasHyperLinkOnTitleClass();
		boolean hasHyperLink = css.hasHyperLinkClass();

		if (hasHyperLink || hasHyperLinkOnTitle) for (index = stringBuf.indexOf(HYPERLINK_START); index>=0; index+=HYPERLINK_START.length(), index = stringBuf.indexOf(HYPERLINK_START, index)) {
			int k = StringUtils.walkBackUntilString(stringBuf, "<font", index);

			// A result of at least the tag length means "<font" was found; the value points just
			// past it.
			if (k>="<font".length()) {
				int m = stringBuf.indexOf(">", k+1);
				k -= "<font".length();
				stringBuf.delete(k, m + 1);
				index -= m + 1 - k;
				k = stringBuf.indexOf("</font>", k);
				m = stringBuf.indexOf("</td>", k);

				// The closing tag is removed only when it lies inside the same cell, before
				// "</td>".
				if (k > 0 && k < m)
					stringBuf.delete(k, k + "</font>".length());
			}

			if (hasHyperLinkOnTitle) {
				// Walks back to the nearest row or caption start so that only the enclosing row is
				// tested for a title class.
				k = StringUtils.walkBackUntilStrings(stringBuf, HYPERLINK_BACKSTOPS, index, 0, null);

				if (k >= 0) {
					String stemp = stringBuf.substring(k, index);
					if (stemp.indexOf("probe-subtitle") >= 0 || stemp.indexOf("main-status-cap") >= 0 || stemp.indexOf("nested-head") >= 0) {
						int m = stringBuf.indexOf("</td>", index);
						k = stringBuf.indexOf(">", index);

						// Inserts before the ">" that ends the anchor tag, provided that tag ends
						// inside the current cell.
						if (k>=0 && k < m)
							stringBuf.insert(k, " class=\"on-title\"");
					}
				}
			}
		}
	}

	static void modifyStatusItalicExtra(StringBuilder stringBuf, CSStyleFile css) {
		String colorStr = css.getDivStatusExtraColorStr();
		if (colorStr == null || colorStr.isEmpty())
			return;

		String oldSearchStr = "<i><font color=#";
		int index = stringBuf.indexOf(oldSearchStr);
		if (index<0)
			return;

		index += oldSearchStr.length();
		
		int k = stringBuf.indexOf(">", index);
		if (k>=0) {
			int i = index;

			while (i<k && StringUtils.isHexDigit(stringBuf.charAt(i)))
				i++;

			if (i>index) {
				// Starts one character back so the colour includes its '#', matching the form of
				// colorStr.
				String oldColor = stringBuf.substring(index-1, i);

				if (!oldColor.equalsIgnoreCase(colorStr)) {
					// Takes in the closing '>' so only the whole opening tag is matched.
					if (i<stringBuf.length() && stringBuf.charAt(i)=='>')
						i++;

					oldSearchStr += stringBuf.substring(index, i);

					// The colour read from the first italic font tag is changed wherever that
					// exact tag appears; tags with other colours stay as they are.
					String searchStr = StringUtils.replaceSubStrAll(oldSearchStr, oldColor, colorStr);
					StringUtils.replaceSubStrAll(stringBuf, 0, oldSearchStr, searchStr);
				}
			}
		}
	}

	/**
	 * Removes trailing rows marked "empty-space-row", repeating while the last row is one, and
	 * returns how many were removed. No rows are removed when there is no "</tr>" or a
	 * "CMD_DISPLAY_" follows it. "</table>" is always appended unless the text already ends with
	 * it.
	 */
	static int handleTableEnd(StringBuilder stringBuf, boolean removeLastSpaceLine, Point ptRet) {
		int removedLine = 0;
		if (removeLastSpaceLine) {
			// walkBackUntilStrings needs a Point to report which row start it matched.
			if (ptRet==null)
				ptRet = new Point(0, 0);

			int index = stringBuf.indexOf("</tr>");
			if (index>=0 && stringBuf.indexOf("CMD_DISPLAY_", index)<0) {
				int len, spaceRowIndex, rowStartIndex;
				len = stringBuf.length();
				while (len > 0) {
					rowStartIndex = StringUtils.walkBackUntilStrings(stringBuf, TABLE_ROW_STARTS, len, 0, ptRet);

					spaceRowIndex = stringBuf.indexOf("empty-space-row", rowStartIndex);
					if (spaceRowIndex<0)
						break;
					
					// walkBackUntilStrings leaves ptRet.y set to the alternative it matched ("<tr
					// " or "<tr>"), so subtracting that string's length moves back to the start of
					// the row tag before the row is deleted.
					rowStartIndex -= TABLE_ROW_STARTS[ptRet.y].length();
					stringBuf.delete(rowStartIndex, len);
					removedLine++;
					len = stringBuf.length();
				}
			}
		}

		if (!StringUtils.isEndingWith(stringBuf, "</table>", true)) {
			stringBuf.append("\n").append("</table>").append("\n");
		}

		return removedLine;
	}

	/**
	 * True when the last row, from its row start, holds the empty-space marker or the last-updated
	 * text in English or localized form; false when there is no row at all.
	 */
	static boolean isLastLineEmptyOrLastUpdate(StringBuilder buf) {
		int startIndex = buf.length();
		int lineStart = StringUtils.walkBackUntilStrings(buf, TABLE_ROW_STARTS, startIndex, 0, null);
		if (lineStart<0)
			return false;

		String tempStr = buf.substring(lineStart);
		int index = tempStr.indexOf("empty-space-row");

		if (index<0) {
			index = tempStr.indexOf(StrlastUpdated);

			if (index<0) {
				index = tempStr.indexOf(StrlastUpdate_localized);
			}
			
			return index>=0;
		}

		return true;
	}

	static void formatPowerShellStdout(StringBuilder bufferOut, String pwdStdoutText, String lineBreakReplaced, int probeIndex, CmdDispNReasonCache convCache) {
		int index = pwdStdoutText.indexOf("<br>");
		int offset=0;
		String line, pureText;
		boolean frontHasSpace;

		bufferOut.setLength(0);

		// Runs while a "<br>" remains or text follows the last one, so "a<br>b" gives two lines
		// and a trailing "<br>" adds no empty line.
		while (index>=0 || offset < pwdStdoutText.length()) {
			if (index>=0)
				line = pwdStdoutText.substring(offset, index);
			else
				line = pwdStdoutText.substring(offset);

			pureText = StringUtils.getPureTextWithNoHtmlTag3(line, ":;,", REAL_TEXT_FLAG, 1);

			frontHasSpace = false;
			for (int k=0; k<pureText.length(); k++) {
				if (" \t".indexOf(line.charAt(k))<0)
					break;
				
				// Leading whitespace becomes non-breaking spaces, four per tab and one per space.
				if (line.charAt(k)=='\t')
					bufferOut.append("&#160;&#160;&#160;&#160;");
				else
					bufferOut.append("&#160;");

				frontHasSpace = true;
			}

			// Recorded before trimming, so leading whitespace counts toward the longest line.
			convCache.updateLongestSingle(pureText, probeIndex);

			if (frontHasSpace)
				pureText = pureText.trim();

			bufferOut.append("&#160;&#160;");
			bufferOut.append(pureText);
			bufferOut.append(lineBreakReplaced);

			if (index>=0) {
				offset=index+"<br>".length();
				index = pwdStdoutText.indexOf("<br>", offset);
			}
			else
				offset = pwdStdoutText.length();
		}

		return;
	}

	public static String convertIMMLtoHTMLTable(char[] hmlText, int strOff, int strLen, Map<String, String> rowIdStringsPool, CSStyleFile cssStyleFile) {
		return "";
	}

	/**
	 * The provided string is expected to represent a device status, such as UP or DOWN. This method converts 
	 * the string to an image name:
	 * @param statusStr - OK, Up, Down, Warn, Critical, or their localized texts.
	 * @return a image file name matching the status string, or null if the status is unknown
	 */
	public static String getProbeStatusImageName(String statusStr) {
		int index = getLocalizableTextIndex(localized_statusTypes, statusStr, false);
		if (index<0)
			return null;
		// For example "Down" (index 4) or its localized text (index 5) both give entry 2,
		// status_down_12.png.
		return deviceStatusImageNames[index/2];
	}

	// each member probe starts with a #prbn: header line, followed by its status text
	static int makeMemberProbesTables(String memprobStr, CSStyleFile cssStylefile, ConverterCache convCache, Point ptRet) {
		int prnbStart = memprobStr.indexOf("#prbn:");

		if (prnbStart < 0) {
			return 0;
		}

		StringBuilder probeContent = convCache.getProbeContentBufferr(2*1024);
		StringBuilder lineBuff = convCache.getLineBuffer(1024);
		int probeIndex = 0;
		lineBuff.setLength(0);
		
		while (prnbStart >= 0 && prnbStart < memprobStr.length()) {
			int lineEnd = StringUtils.skipOverLineEnd(memprobStr, prnbStart, true);
			int next_prnbIndex, next_lineStart, lineStart = StringUtils.indexOfLineStart(memprobStr, prnbStart, true);
			String header = memprobStr.substring(lineStart, lineEnd);

			next_prnbIndex = memprobStr.indexOf("#prbn:", lineEnd);
			if (next_prnbIndex < 0) {
				next_prnbIndex = memprobStr.length();
			}
			next_lineStart = StringUtils.indexOfLineStart(memprobStr, next_prnbIndex, true);
			if (next_lineStart < 0) {
				next_lineStart = memprobStr.length();
			}
			else if (next_lineStart==0 && next_prnbIndex>=memprobStr.length())
				next_lineStart = memprobStr.length();

			String probeHtmlStr = memprobStr.substring(lineEnd, next_lineStart);
			// Advanced before the empty check, so skipping an empty segment still moves the loop
			// forward.
			prnbStart = next_prnbIndex;

			if (probeHtmlStr == null || probeHtmlStr.isEmpty()) {
				continue;
			}

			int addedRowCount = parseHTMLForStatusSections(probeContent, probeHtmlStr, probeIndex, cssStylefile, convCache, ptRet);

			if (addedRowCount>0) {
				if (header.indexOf("#prbn:")>=0) {
					header = StringUtils.removeSubStrAll(header, "#prbn:", 0);
				}

				String probeId = makeProbeTableNameRow(probeIndex, header, lineBuff, cssStylefile);
				if (probeId ==null || probeId.isEmpty())
					continue;

				// The probe name row goes in front of the parsed rows, and the table is then
				// closed.
				probeContent.insert(0, lineBuff.toString());
				probeContent.append("\n").append("</table>");

				// check to see whether original text has font color=#000000 already, and remove repetitive definitions here
				StringUtils.removeHtmlTagPairs(probeContent, 0, "<font color=#000000>", "</font>", true);

				Math.max(ptRet.y,1);
				convCache.putProbeHtml(probeId, probeContent.toString());
				probeIndex++;
			}
		}

		return probeIndex;
	}

	static int makeStatisticTable(StringBuilder tableBuffOut, String statsName, String statsStr, int colnCount, CSStyleFile cssStylefile, int probeIndex, ConverterCache convCache, boolean closeTable, Point ptRet) {
		final String statHrdToken = "#stats_hdr=";

		while (statsStr.startsWith("<br>"))
			statsStr = statsStr.substring("<br>".length());

		// column count given after the stats header token
		int knownColumn = 0;
		int index = statsStr.indexOf(statHrdToken);
		String headerStr = "", rowTemplate, keyName;
		if (index < 0) {
			index = statsStr.indexOf("#stats_col=");
		}

		if (statsName != null && (statsName.indexOf("Disk accesses") >= 0 || statsName.indexOf("Packet processing statistics") >= 0)) {
			statsName += "\n";
		}

		if (index>=0) {
			// "#stats_hdr=" and "#stats_col=" are both 11 characters, so the same skip works
			// whichever token was found, e.g. "#stats_col=3 ..." gives knownColumn 3.
			index += statHrdToken.length();
			int k = index;

			while (index < statsStr.length() && Character.isDigit(statsStr.charAt(index)))
				index++;

			String numStr = statsStr.substring(k, index);

			knownColumn = StringUtils.strToInt32(numStr, 1);
			// Steps over the one separator character after the digits.
			index++;
		}

		if (index>=0 && statsStr.indexOf("#stats_hdr=")>=0) {
			int lineEnd = StringUtils.skipOverLineEnd(statsStr, index, true);

			headerStr = statsStr.substring(index, lineEnd);
			index = lineEnd;
		}

		// When neither token is present, index is -1 and the whole text is kept.
		if (index>0)
			statsStr = statsStr.substring(index);

		index = 0;

		// tableBuffOut serves as scratch space for the cleaned text before it is cleared.
		if (cleanOutStatusTags(tableBuffOut, statsStr)) {
			statsStr = tableBuffOut.toString();
		}

		tableBuffOut.setLength(0);

		StringBuilder lineBuff = convCache.getLineBuffer(255*2);
		// Placeholder replacement below starts from this position.
		int savedStartIndex = tableBuffOut.length();
		String talbeId = "";

		if (statsName ==null || statsName.isEmpty()) {
			talbeId = convCache.getNoNameStatsTableId();
		}
		else {
			talbeId = makeTableItemID(statsName, 32);
		}

		ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(talbeId, probeIndex, false);
		tableInfo.setNotCountForGlobalMaxCol();

		// for device stats table, make a head table and make a subtitle of device statistics
		if (probeIndex < 0) {
			makeTableTemplateHead("device-stats", talbeId, statsName, lineBuff, cssStylefile, true);
		}
		else {
			// serve as a subtitle for all probe statistics
			makeProbeSubtitleRow(probeIndex, false, statsName,  lineBuff);
		}

		tableBuffOut.append("\n" + lineBuff);

		if (colnCount==2)
			rowTemplate = getRowTemplate("device-stats", "$stats-name$2-row$row-index$", true);
		else
			rowTemplate = getRowTemplate("device-stats", "$stats-name$-row$row-index$", true);

		int rowIndex = 1, k;
		boolean tableRowsAdded = false;
		boolean fillPercentLater = false;
		String[] scratchArray = convCache.getStatsScratchArray(colnCount);

		if (!headerStr.isEmpty()) {
			headerStr = StringUtils.getPureTextWithNoHtmlTag3(headerStr, " \n\r\t:;,", REAL_TEXT_FLAG, -1);

			if (!headerStr.isEmpty()) {
				int countRet = splitStatsRowStrToColumns(headerStr, colnCount, scratchArray);
				// Missing header cells are padded with empty strings, so there are always
				// colnCount entries.
				if (countRet<colnCount) {
					for (k=countRet; k<colnCount; k++)
						scratchArray[k] = "";
				}
			}

			if (!headerStr.isEmpty() && scratchArray.length>0) {
				makeStatsTableHeader(lineBuff, colnCount, convCache, probeIndex, scratchArray, tableInfo);
				lineBuff.append("\n");
				tableBuffOut.append(lineBuff.toString());
				
				// The percentage placeholders are left in place for the caller to fill.
				fillPercentLater = true;
			}
		}
		else if (convCache.detectTabularStructure(statsStr, tableInfo)) {
			int rowCount = tableInfo.getRowCount();
			colnCount = tableInfo.getColnCount();

			lineBuff.setLength(0);
			lineBuff.append(rowTemplate);

			// Removes the template line for the first unused column through to "</tr>", so the row
			// keeps only colnCount value cells.
			String key = "stats-value-col" + (colnCount+1);
			k = lineBuff.indexOf(key);

			int lineStart = StringUtils.indexOfLineStart(rowTemplate, k, true);
			if (lineStart>=0) {

				// delete up to </tr>
				int lineEnd = lineBuff.indexOf("</tr>");
				lineBuff.delete(lineStart, lineEnd);
			}

			rowTemplate = lineBuff.toString();

			boolean firstColAlignRight = tableInfo.firstColumnRightAligned();
			boolean lastColLignLeft = tableInfo.isColumnBasicallyNumerical(colnCount-1, true);

			if (!firstColAlignRight)
				firstColAlignRight = ! tableInfo.isColumnBasicallyNumerical(0, true);

			String rowTemplate1 = getRowTemplate("device-stats","$stats-name$1-row$row-index$", true);
			for (int row_idx = 0; row_idx < rowCount; row_idx++) {
				ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(row_idx);

				if ( mt.getActualColumnCount()<=1) {
					makeStatsTableValueRow_SingleCol(lineBuff, rowTemplate1, mt.htmlText, colnCount);
				}
				else {
					String[] colnTexts = mt.getColnHtmlTexts();
					makeStatsTableValueRow(lineBuff,rowTemplate, colnCount, convCache, colnTexts, firstColAlignRight, !lastColLignLeft);
				}

				String rowIndexStr = row_idx + "";
				String evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
				StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);
				StringUtils.replaceSubStrAll(lineBuff, "$row-index$", rowIndexStr);
				StringUtils.replaceSubStrAll(lineBuff, "$coltotal$", "" + colnCount);
				lineBuff.append("\n");
				tableBuffOut.append(lineBuff.toString());
				rowIndex++;
			}

			tableRowsAdded = true;
			if (colnCount == 2) {
				fillPercentLater = true;
			}
		}

		if (!tableRowsAdded) {
			//modify the row template
			lineBuff.setLength(0);
			lineBuff.append(rowTemplate);

			String key = "stats-value-col" + (colnCount+1);
			k = lineBuff.indexOf(key);

			int lineStart = StringUtils.indexOfLineStart(rowTemplate, k, true);
			if (lineStart>=0) {
				// delete up to </tr>
				int lineEnd = lineBuff.indexOf("</tr>");
				lineBuff.delete(lineStart, lineEnd);
			}

			rowTemplate = lineBuff.toString();

			int semiIndex;
			String lineText, realHtmlText, tempType, rowIndexStr, evenOddRow;

			// isStatusTitleLine reports through ptRet, so one is needed even when the caller
			// passes none.
			if (ptRet ==null)
				ptRet = new Point(0,0);

			lineBuff.setLength(0);
			while (index >= 0 && index < statsStr.length()) {
				index = getRealLineEnd(statsStr, index, lineBuff);
				if (index<0)
					break;

				lineText = lineBuff.toString();
				tempType = isStatusTitleLine(lineText, ptRet, convCache);
				if (tempType != null && !tempType.isEmpty() && ptRet.y>=0) {
					insertEmptySpaceRow(lineBuff, probeIndex, rowIndex, rowIndex);
					tableBuffOut.append("\n" + lineBuff.toString());
					evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
					StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);

					rowIndex++;

					makeStatsTableValueSubTitle(talbeId, lineBuff, convCache, probeIndex, lineText);
				}
				else if (!headerStr.isEmpty()) {
					realHtmlText = StringUtils.getPureTextWithNoHtmlTag3(lineText, " \n\r\t:;,", REAL_TEXT_FLAG, 1);
					int countRet = splitStatsRowStrToColumns(realHtmlText, colnCount, scratchArray);
					if (countRet>0) {
						makeStatsTableValueRow(lineBuff, rowTemplate, colnCount, convCache, scratchArray, false, false);
					}
				}
				else if ((semiIndex = getColumnSplitIndex(lineText, REAL_TEXT_FLAG)) >= 0) {
					// Splits into a name and a value, and the row is marked as two columns.
					scratchArray[0] = lineText.substring(0, semiIndex);
					scratchArray[1] = lineText.substring(semiIndex);
					makeStatsTableValueRow(lineBuff, rowTemplate, colnCount, convCache, scratchArray, false, true);

					StringUtils.replaceSubStrAll(lineBuff, "$coltotal$", "2");
				}
				else {
					String rowTemplate1 = getRowTemplate("device-stats", "$stats-name$1-row$row-index$", true);
					makeStatsTableValueRow_SingleCol(lineBuff, rowTemplate1, lineText, colnCount);
					// A single-column row guarantees at least one column.
					if (colnCount<1) {
						colnCount=1;
					}
				}

				rowIndexStr = rowIndex + "";
				evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
				StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);
				StringUtils.replaceSubStrAll(lineBuff, "$row-index$", rowIndexStr);
				StringUtils.replaceSubStrAll(lineBuff, "$coltotal$", ""+colnCount);
				lineBuff.append("\n");
				tableBuffOut.append(lineBuff.toString());
		
				rowIndex++;
			}
		}
		StringUtils.replaceSubStrAll(tableBuffOut, "$coltotal$", "" + colnCount);

		if (!fillPercentLater) {
			// A single column takes the full width, and right alignment becomes left alignment.
			if (colnCount==1) {
				StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, "$col1-percent$", "100");
				StringUtils.replaceSubStrAll(tableBuffOut, "align=\"right\"", "align=\"left\"");
			}
			else if (colnCount>1) {
				int []percents = tableInfo.calculateColnPercents();
				// For example, 3 columns give "$col3x1-percent$" through "$col3x3-percent$".
				String keyPrifix = "$col" + colnCount + "x";

				for (int col=0; col<colnCount; col++) {
					StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, keyPrifix+(col+1) + "-percent$", "" + percents[col]);
				}
			}

			keyName = "$col" + colnCount + "-max-colns$";
			StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, keyName, "" + colnCount);
		}

		StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, "$stats-name$", talbeId);

		if (probeIndex < 0 && closeTable) {
			tableBuffOut.append("\n").append("</table>");
		}

		if (ptRet != null) {
			// Passes the final column count back to the caller.
			ptRet.y = colnCount;
		}

		// rowIndex starts at 1, so this is the number of rows written, spacer rows included.
		return rowIndex-1;
	}

	private static void setTableColumnPercents(StringBuilder htmlTableStr, int leftPercent, ConverterCache convCache, String probeBaseId) {
		// For example, 30 gives widths of 30 and 70.
		int col2Percent = 100 - leftPercent;
		String firstPercent = "" + leftPercent;
		String secondPercent = "" + col2Percent;

		StringUtils.replaceSubStrAll(htmlTableStr, "$col2x1-percent$", firstPercent);
		StringUtils.replaceSubStrAll(htmlTableStr, "$col2x2-percent$", secondPercent);

		return;
	}

	// Cleans up the <font color=...> spans; optionally strips the remaining font tags inside table cells.
	static void correctAndSetTextSpans(StringBuilder builder, CSStyleFile cssStyleFile, boolean removeFontAtttribute)
	{
		StringUtils.removeSubStrAll(builder, REAL_TEXT_FLAG, 0); // Remove REAL_TEXT_FLAG, not neccessary.
		// Rewriting these turns the black span into an empty pair that the next removal drops,
		// leaving the <i> or <b> in place. This must run before that removal.
		if (builder.indexOf("<font color=#000000><i></font>") >= 0)
			StringUtils.replaceSubStrAll(builder, "<font color=#000000><i></font>",
					"<font color=#000000></font><i>");
		if (builder.indexOf("<font color=#000000><b></font>") >= 0)
			StringUtils.replaceSubStrAll(builder, "<font color=#000000><b></font>",
					"<font color=#000000></font><b>");

		StringUtils.removeSubStrAll(builder, "<font color=#000000></font>", 0);
		// Black spans that still hold text are handled here, after the empty ones are gone.
		StringUtils.removeHtmlTagPairs(builder, 0, "<font color=#000000>", "</font>", true);
		int index = builder.indexOf("<font color=#");
		if (removeFontAtttribute)
			while (index >= 0) {
				int tagEndIndex = builder.indexOf(">", index);
				// When no </td> follows, tdIndex is -1 and the test below fails, so font tags
				// after the last cell are left untouched.
				int tdIndex = builder.indexOf("</td>", index);
				if (tagEndIndex >= 0 && tagEndIndex <= tdIndex) { // Normal case
					tagEndIndex++;
					int fontEndIndex = builder.indexOf("</font>", tagEndIndex);
					// The closing tag lies after the opening one, so deleting it first leaves
					// index and tagEndIndex pointing at the same text.
					if (fontEndIndex >= 0 && fontEndIndex > tagEndIndex && fontEndIndex < tdIndex) {
						// value is between two tags, which may or may not become empty.
						builder = builder.delete(fontEndIndex, fontEndIndex + "</font>".length());
						builder = builder.delete(index, tagEndIndex);
					} else if (fontEndIndex == tagEndIndex) // an empty tag. Just delete that tag
						builder = builder.delete(index, fontEndIndex + "</font>".length());
					else if (fontEndIndex < 0 || fontEndIndex >= tdIndex) {
						// This font should be deleted.
						builder = builder.delete(index, tagEndIndex);
					}
				}
				index = builder.indexOf("<font color=#", index + 1);
			} // End of while
	} // End of correctAndSetTextSpans

	/**
	 * True only when the first <table ...> start tag is followed by at least one character before
	 * the next </table>. "<table></table>" gives false and "<table>x</table>" gives true.
	 */
	static boolean roughValidateTableHtml(String htmlStr) {
		if (htmlStr == null || htmlStr.length() == 0)
			return false;
		int index = htmlStr.indexOf("<table");
		if (index < 0)
			return false;
		index += "<table".length();
		index = htmlStr.indexOf('>', index);
		if (index < 0)
			return false;
		int index2 = index + 1;
		index = htmlStr.indexOf("</table>", index2);
		if (index < 0)
			return false;
		return (index - index2 > 0);
	}

	static void doFinalReplacements(StringBuilder stringBuffer, CSStyleFile cssStyleFile, int maxColn,
			int probeIndex, boolean bForHtmtlTable, boolean removeFontAtttribute) {
		// The placeholders are keyed by the column count. For maxColn 3 they are
		// "$col3-max-colns$" and "$col3-max-colns-minus1$".
		String keyPrefix = "$col" + maxColn;
		String maxColStr = "" + maxColn;

		StringUtils.removeSubStrAll(stringBuffer, REAL_TEXT_FLAG, 0);

		StringUtils.replaceSubStrAll(stringBuffer, keyPrefix + "-max-colns$", maxColStr);

		maxColn--;
		String maxColMinus1 = "" + maxColn;

		// maxColn now holds the count minus one. For 2 columns that is 1, so the whole colspan
		// attribute is dropped, since 1 is the HTML default. For 3 columns the placeholder becomes
		// "2".
		if (maxColn <= 1)
			StringUtils.removeSubStrAll(stringBuffer, "colspan=\"" + keyPrefix + "-max-colns-minus1$\"", 0);
		else
			StringUtils.replaceSubStrAll(stringBuffer, keyPrefix + "-max-colns-minus1$", maxColMinus1);

		if (bForHtmtlTable) {
			StringUtils.replaceSubStrAll(stringBuffer, "$col2x1-percent$", "40");
			StringUtils.replaceSubStrAll(stringBuffer, "$col2x2-percent$", "60");
		}

		if (probeIndex >= 0)
			StringUtils.replaceSubStrAll(stringBuffer, "$probe-index$", "" + probeIndex);
		// The font spans must be cleaned before italics are moved out of them.
		correctAndSetTextSpans(stringBuffer, cssStyleFile, removeFontAtttribute);
		// Move italics outside the font>
		if (stringBuffer.indexOf("<i></font>") >= 0)
			StringUtils.replaceSubStrAll(stringBuffer, "<i></font>", "</font><i>");

		modifyStatusItalicExtra(stringBuffer, cssStyleFile);

		modifyStatusTypesColor(stringBuffer, cssStyleFile);

		modifyStatusHyperLinkColor(stringBuffer, cssStyleFile);
	} // End of doFinalReplacements

	/**
	 * localBuf is cleared even when false is returned. Negative rowCount or evenOddRowIndex leave
	 * their placeholders as they are.
	 */
	static boolean insertEmptySpaceRow(StringBuilder localBuf, int probeIndex, int rowCount,
			int evenOddRowIndex) {
		localBuf.setLength(0);
		String tableTempl = (probeIndex >= 0) ? "member-probe" : "main-status";
		String searchKey = (probeIndex >= 0) ? "probe-empty-space-row" : "empty-space-row";
		String rowTemplate = getRowTemplate(tableTempl, searchKey, true);
		if (rowTemplate == null || rowTemplate.isEmpty())
			return false;
		localBuf.append(rowTemplate);
		if (evenOddRowIndex >= 0) {
			// Index 0 counts as an even row.
			String rowTag = (evenOddRowIndex % 2) == 0 ? "even-row" : "odd-row";
			StringUtils.replaceSubStrAll(localBuf, 0, "$even-odd-row$", rowTag);
		}
		if (rowCount >= 0)
			StringUtils.replaceSubStrAll(localBuf, 0, "$row-index$", "" + rowCount);
		if (probeIndex < 0) {
			StringUtils.replaceSubStrAll(localBuf, 0, "$main-status$", "main-status");
		} else {
			StringUtils.replaceSubStrAll(localBuf, 0, "$probe-index$", "" + probeIndex);
		}
		return true;
	} // End of insertEmptySpaceRow

	/**
	 * Trims leading spaces from the first text run between tags that is not empty. A leading
	 * ignoredFlag is skipped only when it fills the run or a space character follows it.
	 */
	static String trimRealTextEnds(String htmlText, String ignoredFlag) {
		int IGNORED_LEN = ignoredFlag.length();
		String middleText, tempStr;
		int index = htmlText.indexOf('>');
		int leftTrimmedIndex = 0;
		boolean bStopTrimming = false;
		while (index >= 0 && !bStopTrimming) {
			int endIndex = htmlText.indexOf('<', index + 1);
			if (endIndex > index + 1) {
				middleText = htmlText.substring(index + 1, endIndex);
				int k;
				int midLen = middleText.length();
				if (midLen == IGNORED_LEN
						|| (midLen > IGNORED_LEN && Character.isSpaceChar(middleText.charAt(IGNORED_LEN))))
					do {
						tempStr = middleText.substring(0, IGNORED_LEN);
						if (!tempStr.equalsIgnoreCase(ignoredFlag))
							break;
						middleText = middleText.substring(IGNORED_LEN);
						midLen = middleText.length();
						// Sliding index past the flag keeps the flag inside first below, so the
						// flag itself stays in the text and only the spaces after it are cut. For
						// example ">$TX$   abc<" becomes ">$TX$abc<".
						index += ignoredFlag.length(); // Slide the index.
					} while (false);
				k = StringUtils.skipSpacesForward(middleText, 0);
				if (k > 0) {
					String first = htmlText.substring(0, index + 1);
					String second = htmlText.substring(endIndex);
					if (k == middleText.length()) {
						middleText = "";
						htmlText = first + second;
					} else {
						middleText = middleText.substring(k); // Trimmed middle text.
						htmlText = first + middleText + second;
					}

				}
				if (!middleText.isEmpty()) {
					bStopTrimming = true;
					leftTrimmedIndex = index;
				}
			}
			if (!bStopTrimming)
				index = htmlText.indexOf('>', index + 1);
		} // End of while

		index = htmlText.lastIndexOf('<');
		bStopTrimming = false;
		while (index >= leftTrimmedIndex && !bStopTrimming) {
			int startIndex = htmlText.lastIndexOf('>', index);
			if (startIndex > index - 1 && startIndex >= leftTrimmedIndex) {
				middleText = htmlText.substring(startIndex + 1, index);
				int k = StringUtils.skipSpacesBackward(middleText, middleText.length());
				if (k > 0) { // -- meaning, it has spaces not skipped.
					middleText = middleText.substring(0, k);
					String first = htmlText.substring(0, startIndex);
					String second = htmlText.substring(index);
					htmlText = first + middleText + second;
					bStopTrimming = true; // Trimmed.
				}
			}
			if (!bStopTrimming)
				index = htmlText.lastIndexOf('<', index - 1);
		} // End of while for rear.
		return htmlText;
	} // End of trimRealTextEnds

	static String badCharsInTableID = " \r\n\\/()[];,.=<>";
	static int genericTableID = 1;

	/**
	 * Null or empty input gives "generic-tableId-N" from a shared counter, and this form is not
	 * lowercased. Otherwise each run of bad characters becomes one '-', with none leading. The
	 * result is capped at maxLen, trailing '-' and whitespace are trimmed, and it is lowercased.
	 * For example, "CPU Load (5 min)" becomes "cpu-load-5-min".
	 */
	static String makeTableItemID(String oldString, int maxLen) {
		if (oldString == null || oldString.isEmpty()) {
			oldString = "generic-tableId-" + genericTableID;
			genericTableID++;
			return oldString;
		}
		if (oldString.indexOf(REAL_TEXT_FLAG) >= 0 || badCharsInTableID.indexOf(oldString.charAt(0)) >= 0
				|| oldString.indexOf('>') >= 0) // Remnants of html tags exist.
			oldString = StringUtils.getPureTextWithNoHtmlTag3(oldString, badCharsInTableID, REAL_TEXT_FLAG, -1);
		int len = oldString.length();
		StringBuilder builder = new StringBuilder(len + 1);
		for (int index = 0; index < len; index++) {
			if (builder.length() >= maxLen) {
				break;
			}
			if (badCharsInTableID.indexOf(oldString.charAt(index)) >= 0) {
				if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '-') {
					builder.append('-');
				}
				// Skip all such sequential characters.
				++index; // index moves after index = index + 1;
				while (index < len && badCharsInTableID.indexOf(oldString.charAt(index)) >= 0) {
					index++;
				}
				// This steps back one because the for loop increments again.
				index--;
			} else {// if is not a badCharsInTableID, keep.
				builder.append(oldString.charAt(index));
			}
		}
		StringUtils.trimRight(builder, " \r\n-");
		return builder.toString().toLowerCase();
	} // End of makeTableItemID

	static int getColumnSplitIndex(String strLine, String realTextFlag) {
		return getColumnSplitIndex(strLine, 0, realTextFlag, null);
	}

	/**
	 * Scans each ':' from startIndex. If a closing tag follows and ">"+realTextFlag lies before
	 * the colon, it returns the index just past that tag. A "(NOT FOUND:" colon returns the index
	 * past one ')' per '(' in front of it. Otherwise it moves on. The result is -1 when there is
	 * no colon or at most one character after it. ptRet receives the start and end of the matched
	 * span.
	 */
	static int getColumnSplitIndex(String strLine, int startIndex, String realTextFlag, Point ptRet) {
		// nBackIndex will be used to check for the tags at the leaf level. Because
		// there may be a bracket in the middle of a real result.
		// Such as "Outbound ge-1/1/2.0 result was (NOT FOUND: 1115). after some other
		// text.
		int dotIndex = strLine.indexOf(':', startIndex);
		if (dotIndex < 0) {
			return -1;
		}
		String backStopper = ">" + realTextFlag;
		int forward, backBraceCount, nRightParenthesis;
		int savedStartIndex = startIndex; // This will control going back beyond.
		while (dotIndex >= 0) {
			forward = StringUtils.skipSpacesForward(strLine, dotIndex + 1); // After column separator, skip spaces.
			// At most one character is left after the colon.
			if (forward + 1 >= strLine.length()) { // Only backward spaces without other text.
				return -1;
			}
			if (strLine.startsWith("</", forward)) { // This is a closing tag.
				int backIndex = StringUtils.walkBackUntilString(strLine, backStopper, dotIndex, savedStartIndex);
				if (backIndex >= savedStartIndex) { // Found such a substring. It is most likely
																			// the last column end </td>. But, this is not
																			// failproof.
																			// Note that the real text or subtitle seq is skipped.
					forward = strLine.indexOf('>', forward); // The rest can be ignored.
					if (forward >= 0) {
						forward++;
					} else {
						forward = strLine.length();
					}
					if (ptRet != null) {
						// How far back? Skip the real text section components.
						backIndex -= backStopper.length(); // This is necessary to make the backwards work.
						while (backIndex >= savedStartIndex && strLine.charAt(backIndex) != '<')
							backIndex--;
						while (backIndex >= savedStartIndex && " \r\n<".indexOf(strLine.charAt(backIndex)) >= 0)
							backIndex--;
						backIndex++; // To reset it to the right place.
						ptRet.x = backIndex;
						ptRet.y = forward;
					}
					return forward;
				} // End of found a </td>
			} else { // Not a column separator. Check for (NOT FOUND:...).
				// Look back. If NOT FOUND, that is not supposed to be considered either.
				int backIndex = dotIndex - "(NOT FOUND:".length(); // Check if it is in front of (NOT FOUND:
				if (backIndex >= savedStartIndex && strLine.startsWith("(NOT FOUND:", backIndex)) { // This is for the (NOT
																																														// FOUND:
																																														// ...). case.
					backBraceCount = 1;
					// Count the opening parentheses in front of it.
					backIndex--;
					while (backIndex >= startIndex && " \r\n(".indexOf(strLine.charAt(backIndex)) >= 0) { // includes parentheses
						if (strLine.charAt(backIndex) == '(')
							backBraceCount++;
						backIndex--;
					} // End of while to find when left parentheses start.
					backIndex++;
					nRightParenthesis = strLine.indexOf(')', dotIndex); // Will mistake to additional right
																															// parentheses.
					if (nRightParenthesis >= 0) {
						// Skip one closing parenthesis for each opening one.
						while (backBraceCount > 0 & nRightParenthesis >= 0) {
							forward = nRightParenthesis + 1;
							nRightParenthesis = strLine.indexOf(')', forward);
							backBraceCount--;
						} // End of while to skip the right parentheses.
					} else {
						forward = strLine.length();
					}
					if (ptRet != null) {
						ptRet.x = backIndex; // In front of this.
						ptRet.y = forward;
					}
					return forward;
				} // End of backIndex >= savedStartIndex
			} // End of looking for other issues

			// Continue after the spaces that follow this colon.
			startIndex = forward;
			dotIndex = strLine.indexOf(':', startIndex);
		} // End of while
		return -1;
	} // end of getColumnSplitIndex

	/**
	 * Columns are split on runs of three or more spaces. values must hold colnCount entries. For
	 * example, "a   b c   d" with 3 columns gives "a", "b c", "d" and returns 3. The return value
	 * counts only filled columns.
	 */
	static int splitStatsRowStrToColumns(String txtLine, int colnCount, String[] values) {
		// Columns are separated by runs of three or more spaces.
		String spaces = "   ";
		int firstIndex = 0;
		int secondIndex = txtLine.indexOf(spaces);
		int order = 0;
		while (secondIndex >= 0 && order < colnCount) {
			values[order] = txtLine.substring(firstIndex, secondIndex).trim();
			order++;
			firstIndex = StringUtils.skipSpacesForward(txtLine, secondIndex);
			secondIndex = txtLine.indexOf(spaces, firstIndex);
		}
		// Add the tail column stuff.
		if (secondIndex < 0 && order < colnCount && firstIndex < txtLine.length()) {
			values[order] = txtLine.substring(firstIndex).trim();
			order++;
		} else if (order < colnCount) {
			values[order] = "";
		}
		return order;
	}

	/**
	 * Looks only at the text after REAL_TEXT_FLAG up to the next '<'. A single word gives 0. The
	 * result is the word count, or, when digits are checked and the count reaches minCount, the
	 * number of leading words that allDecimalDigits accepts.
	 */
	static int getSubStrCountOfFirstCol(String lineText, int minCount, boolean bCheckIfDigits) {
		int index = lineText.indexOf(REAL_TEXT_FLAG);
		if (index >= 0)
			index += REAL_TEXT_FLAG.length();
		else
			index = 0;
		int endIndex = lineText.indexOf('<', index);
		if (endIndex < 0)
			endIndex = lineText.length();
		if (index > 0 || endIndex < lineText.length())
			lineText = lineText.substring(index, endIndex);
		lineText = lineText.trim();
		if (lineText.indexOf(' ') < 0)
			return 0;
		String[] subStrings = lineText.split("\\s+");
		if (subStrings == null)
			return 0;
		if (subStrings.length < minCount || !bCheckIfDigits)
			return subStrings.length;
		for (index = 0; index < subStrings.length; index++)
			if (!StringUtils.allDecimalDigits(subStrings[index], 0, -1))
				return index;
		return subStrings.length;
	}

	// Deletes the end tags that come before the first start tag of the given tag.
	static void deleteUnbalancedHTMLEndTag(StringBuilder buff, String tag) {
		if (buff.indexOf("<" + tag) < 0)
			return;

		String startTag1 = "<" + tag + ">";
		// The two forms match "<b>" and "<b ...", but not tags that merely start with the same
		// letters, such as "<br>".
		String startTag2 = "<" + tag + " ";
		int index1 = buff.indexOf(startTag1);
		int index2 = buff.indexOf(startTag2);
		if (index1 < 0 && index2 < 0)
			return;
		int minIndex = (index1 < 0) ? index2 : Math.min(index1, index2);
		String endTag = "</" + tag + ">";
		index1 = buff.lastIndexOf(endTag, minIndex);
		while (index1 >= 0) {
			buff.delete(index1, index1 + endTag.length());
			// Each deletion shifts the first start tag left by the end tag length.
			minIndex -= endTag.length();
			index1 = buff.lastIndexOf(endTag, minIndex);
		}
		return;
	} // End of deleteUnbalancedHTMLEndTag

	/**
	 * Copies the rest of the line into buff, skips the line break, appends text up to the tag end,
	 * and drops end tags that have no earlier start tag. It returns the index to continue from.
	 */
	static int getRealLineEnd(String oldHMLText, int startIndex, StringBuilder buff) {
		buff.setLength(0);
		int lineEnd = StringUtils.indexOfLineEnd(oldHMLText, startIndex, true);
		if (lineEnd > startIndex)
			buff.append(oldHMLText, startIndex, lineEnd);
		startIndex = lineEnd;
		if (startIndex >= 0)
			startIndex = StringUtils.skipOverLineEnd(oldHMLText, startIndex, true);
		if (startIndex > lineEnd) {
			int len = oldHMLText.substring(lineEnd, startIndex).length();
			lineEnd += len;
		}
		int tagEnd = ImmConverterHelpers.skipToTagEnd(oldHMLText, startIndex);
		if (tagEnd > startIndex) {
			buff.append(oldHMLText, startIndex, tagEnd);
			startIndex = tagEnd;
		}
		// Have to verify that there is no imbalanced tagging.
		// for example, one cell has <font>, but never was closed for that line.
		deleteUnbalancedHTMLEndTag(buff, "font");
		deleteUnbalancedHTMLEndTag(buff, "b");
		deleteUnbalancedHTMLEndTag(buff, "i");
		return startIndex;
	}

	/**
	 * charCount must not be negative. Longer counts repeat the pool and add the remainder.
	 */
	public static String getPaddedSpaces(int charCount) {
		String spacesPool = "                                                 ";
		if (charCount < spacesPool.length()) {
			return spacesPool.substring(0, charCount);
		}
		int multi = charCount / spacesPool.length();
		String strRet = spacesPool;
		for (int index = 1; index < multi; index++) {
			strRet = strRet + spacesPool;
		}
		int remain = charCount % spacesPool.length();
		if (remain > 0) {
			strRet = strRet + spacesPool.substring(0, remain);
		}
		return strRet;
	}

	public static boolean packHmtlTablelAsPlainText(StringBuilder builderOut, String tableContent,
			String colnSeparator, String lineSeprator, int maxLenLeft, Point ptMaxLeftTextLens) {
		boolean bTreatAsSingleCol = false;
		int rowEnd = -1;
		if (ptMaxLeftTextLens != null) {
			ptMaxLeftTextLens.x = 0;
			ptMaxLeftTextLens.y = 0;
		}
		int rowStart = StringUtils.firstPosOfHtmlTag(tableContent, 0, "caption");
		if (rowStart >= 0) {
			rowEnd = tableContent.indexOf("</caption>", rowStart);
			bTreatAsSingleCol = true;
		}
		if (rowStart < 0) {
			rowStart = StringUtils.firstPosOfHtmlTag(tableContent, 0, "tr");
			if (rowStart >= 0) {
				rowEnd = tableContent.indexOf("</tr>", rowStart);
			}
		}
		String partialColSep = "";
		if (colnSeparator.length() > 1) {
			partialColSep = colnSeparator.substring(1);
		}

		builderOut.setLength(0);
		String rowStr;
		String firstStr, secondColStr;
		while (rowStart >= 0 && rowEnd >= rowStart) {
			rowStr = tableContent.substring(rowStart, rowEnd);
			// Title, subtitle and last-update rows are flattened into one line of plain text, like
			// a caption.
			if (!bTreatAsSingleCol && (rowStr.indexOf("-title\"") >= 0 || rowStr.indexOf("-subtitle\"") >= 0
					|| rowStr.indexOf("last-update-row\"") >= 0))
				bTreatAsSingleCol = true;
			if (bTreatAsSingleCol) {
				rowStr = StringUtils.getPureTextWithNoHtmlTag2(rowStr, " \n\r\t:;,");
				rowStr = StringUtils.removeExtraSpaces(rowStr, "  ", "([", ")];:,%");
				builderOut.append(rowStr);
			} else {
				int tdStart = StringUtils.firstPosOfHtmlTag(rowStr, 0, "td");
				int tdEnd = tdStart + StringUtils.cell_start_tags[0].length();
				firstStr = "";
				int firstColStartIndex = builderOut.length();
				if (tdStart >= 0) {
					tdEnd = rowStr.indexOf("</td>", tdEnd);
					tdEnd += "</td>".length();
					// One first td found, only the first column is needed if that td is the left
					// most column.
					firstStr = rowStr.substring(tdStart, tdEnd);
					firstStr = StringUtils.getPureTextWithNoHtmlTag2(firstStr, " \n\r\t:;,");
					firstStr = StringUtils.removeExtraSpaces(firstStr, "  ", "([", ")];:,%");
					builderOut.append(firstStr);
				}
				if (tdEnd < rowStr.length() + StringUtils.cell_start_tags[0].length()) {
					tdStart = StringUtils.firstPosOfHtmlTag(rowStr, tdEnd, "td");
					if (tdStart >= 0) {
						// The spaces go before the first column text, so it is right-aligned to
						// maxLenLeft. For example, maxLenLeft 10 and "CPU" give 7 spaces then
						// "CPU". The x field keeps the longest such text.
						if (firstStr.length() < maxLenLeft) {
							if (ptMaxLeftTextLens != null && ptMaxLeftTextLens.x < firstStr.length())
								ptMaxLeftTextLens.x = firstStr.length();
							String spaces = getPaddedSpaces(maxLenLeft - firstStr.length());
							builderOut.insert(firstColStartIndex, spaces);
						}
						// Bring this tr to one line.
						secondColStr = "";
						while (tdStart >= 0) {
							tdEnd = rowStr.indexOf("</td>",
									tdStart + StringUtils.cell_start_tags[0].length());
							tdEnd += "</td>".length();
							String tdStr = rowStr.substring(tdStart, tdEnd);
							String localText = StringUtils.getPureTextWithNoHtmlTag2(tdStr, " \n\r\t:;,");
							if (secondColStr.isEmpty())
								secondColStr = localText;
							else
								secondColStr = secondColStr + "  " + localText;
							tdStart = StringUtils.firstPosOfHtmlTag(rowStr, tdEnd, "td");
						}
						secondColStr = StringUtils.removeExtraSpaces(secondColStr, "  ", "([", ")];:,%");
						if (!secondColStr.isEmpty()) {
							// When the first column already ends with the separator's first
							// character, as in "Load:" with ": ", only the rest is appended,
							// giving "Load: value".
							if (firstStr.length() > 0
									&& colnSeparator.charAt(0) == firstStr.charAt(firstStr.length() - 1)) {
								builderOut.append(partialColSep + secondColStr);
							} else {
								builderOut.append(colnSeparator + secondColStr);
							}
						}
					}
				}
			}
			builderOut.append(lineSeprator);
			// The single-column mode lasts for one row only.
			bTreatAsSingleCol = false;
			rowEnd += "</tr>".length();
			rowStart = StringUtils.firstPosOfHtmlTag(tableContent, rowEnd, "tr");
			if (rowStart >= 0) {
				rowEnd = tableContent.indexOf("</tr>", rowStart);
			}
		} // End of rowStart >= 0
		return builderOut.length() > 0;
	} // End of packHmtlTablelAsPlainText

	public static boolean packHtmlAsPlainText(StringBuilder builderOut, String htmlStr, String colnSeparator,
			String lineSeprator, int leftTextLen, Point maxLeftTextLens) {
		int tableStart = StringUtils.firstPosOfHtmlTag(htmlStr, 0, "table");
		String contentAsText = "";
		int maxLeftTextLen = 0;
		int tableCount = 0;
		builderOut.setLength(0);
		if (maxLeftTextLens != null)
			maxLeftTextLens.x = maxLeftTextLens.y = 0;
		while (tableStart >= 0) {
			int tableEnd = htmlStr.indexOf("</table>", tableStart) + "</table>".length();
			// The first table is also the last thing in the string, so the whole input is packed
			// at once.
			if (tableCount == 0 && tableEnd >= htmlStr.length()) { // the only table
				packHmtlTablelAsPlainText(builderOut, htmlStr, colnSeparator, lineSeprator, leftTextLen,
						maxLeftTextLens);
				return builderOut.length() >= 0;
			}
			String tableContent = htmlStr.substring(tableStart, tableEnd);
			tableCount++;
			if (packHmtlTablelAsPlainText(builderOut, tableContent, colnSeparator, lineSeprator, leftTextLen,
					maxLeftTextLens))
			{
				// The inner call resets maxLeftTextLens.x, so the largest value across all tables
				// is kept here.
				if (maxLeftTextLens != null && maxLeftTextLens.x > maxLeftTextLen) {
					maxLeftTextLen = maxLeftTextLens.x;
				}
				if (!contentAsText.isEmpty())
					contentAsText += ("\n\n");
				// Every call clears builderOut, so each table's text is collected here and tables
				// are joined by a blank line.
				contentAsText += builderOut.toString();
			}
			tableStart = StringUtils.firstPosOfHtmlTag(htmlStr, tableEnd, "table"); // It seems ok if tableEnd is the end.
		}
		if (builderOut.length() != contentAsText.length()) {
			builderOut.replace(0, builderOut.length(), contentAsText);
		}
		if (maxLeftTextLens != null)
			maxLeftTextLens.x = maxLeftTextLen;
		return builderOut.length() > 0;
	}

	// Puts the css style content into the top html (replacing an existing <style> block, or adding
	// 		one into <head>, or adding a <head> before the first table), appends each probe's table
	// 		html and closes the document. Also for safety it is a synchronized method.
	public static synchronized String packWholeContentAsHtml(String topDisplayingHtml, ConverterCache convCache, CSStyleFile cssStyleFile) {
		String styleContent = cssStyleFile.getOriginalContent(true, true).trim();
		StringBuilder builderOut = new StringBuilder(topDisplayingHtml);
		// The style is added only when its content is not already in the html. The indexes below
		// are taken from topDisplayingHtml, which still matches builderOut because nothing has
		// been changed yet.
		if (styleContent != null && !styleContent.isEmpty() && topDisplayingHtml.indexOf(styleContent) < 0) {
			int index = topDisplayingHtml.indexOf("<style type=\"text/css\">");
			if (index >= 0) {
				index += "<style type=\"text/css\">".length();
				int endIndex = topDisplayingHtml.indexOf("</style>", index);
				if (endIndex >= 0) {
					builderOut.replace(index, endIndex, "\n" + styleContent);
				}
			} else {
				index = topDisplayingHtml.indexOf("<head>");
				if (index >= 0) {
					index += "<head>".length();
					int endIndex = topDisplayingHtml.indexOf("</head>", index);
					// For a <head> with no </head>, the style goes right after <head>.
					if (endIndex < 0)
						endIndex = index;
					builderOut.insert(endIndex, "<style type=\"text/css\">\n" + styleContent + "\n</style>\n");
				} else {
					// With no <style>, no <head> and no table, the style is not added at all.
					index = StringUtils.minPosOfSubStrs2(topDisplayingHtml, 0, "<table ", "<table>", null);
					if (index >= 0)
						builderOut.insert(index, "\n<head>\n<style type=\"text/css\">\n" + styleContent + "\n</style>\n</head>\n");
				}
			}
		}

		// append each probe's table html
		int probeCount = convCache.getProbeCount();
		for (int i=0; i<probeCount; i++) {
			String tableID = convCache.getProbeID(i);
			String tableStr = convCache.getProbeHtml(tableID);
			if (tableStr != null && !tableStr.isEmpty())
				builderOut.append("\n\n" + tableStr);
		}

		builderOut.append("\n</body>\n</html>");

		// eliminate all now-generated '&#160;' strings
		if (builderOut.indexOf("&#160;") >= 0)
			StringUtils.removeSubStrAll(builderOut, "&#160;", 0);

		StringUtils.formatHtmlTables(builderOut);

		return builderOut.toString();
	}

	// ---- nested class from ImmlToHtmlTableConverter.8.java


	// the base Class in place for common functions two sub-converters can share.
	static class ConverterCacheBase {
		protected CSStyleFile cssStyleFile = null;
		protected Map<String, String> parseResultMap = new HashMap<>(); // first elem: label name, 2nd: value replacing; command_display only has one element
		protected StringBuilder longestSingleColn = new StringBuilder(); // for estimating only
		protected ImmConverterHelpers.ColonAlignedDetector colonAlignedDetector = null; // safe to be re-used
		protected ImmConverterHelpers.SpaceAlignedDetector spaceAlignedDetector = null; // safe to be re-used
		protected ImmConverterHelpers.BracketAlignedDetector bracketAlignedDetector = null;
		protected ImmConverterHelpers.SymbolAlignedDetector hyphenAlignedDetector = null;
		protected StringBuilder detectBuffer = new StringBuilder();
		protected Point ptRet = new Point(0, 0); // to return 2 nums: 1st index (column separated/split), column count (non-empty)
		protected Map<String, ImmConverterHelpers.HtmlTableInfo> tableInfoMap = new HashMap<>(); // mapped to the HtmlTableInfo corresponding to each table_content
		List<String> cmdDisplayListBuf = new ArrayList<>(); // to iterate and initialie each element's content;

		public final Map<String, String> getResultMap() { return parseResultMap; }

		protected void clear() {
			parseResultMap.clear();
		}

		protected final void updateLongestSingle(String newStr, int probeIndex) {
			if (newStr.indexOf("WORKGROUP-BASED COMPUTER' and following sections") >= 0) {
				// this known long text gets an extra space
				newStr += " ";
			}
			updateLogestStr(longestSingleColn, newStr, probeIndex);
		}

		protected final void putResultString(String key, String value) { parseResultMap.put(key, value);
		}

		static void updateLogestStr(StringBuilder buff, String newStr, int probeIndex) {
			// The raw length is checked first as a cheap filter. The check is repeated after
			// conversion and the 2-space probe padding, because the result can still fail to beat
			// the current longest.
			if (newStr != null && newStr.length() > buff.length()) {
				if (newStr.indexOf('<') >= 0 || newStr.indexOf('>') >= 0 || newStr.indexOf(REAL_TEXT_FLAG) >= 0)
					newStr = StringUtils.getPureTextWithNoHtmlTag3(newStr, " \n\r\t", REAL_TEXT_FLAG, -1);
				if (probeIndex >= 0)
					newStr += "  ";
				if (newStr.length() > buff.length())
					buff.replace(0, buff.length(), newStr); // new max reached; clear old string and use new one
			}
		}

		// find out the 'real' (under-bound) parts that end with nonempty-string line, for hierarchy tree or table content
		static int getActualRowCount(String[] valueLines) {
			int actualRow = 0;
			if (valueLines != null && valueLines.length > 0) {
				// skip (and null out) the trailing empty lines
				for (actualRow = valueLines.length - 1; actualRow >= 0; actualRow--) {
					if (valueLines[actualRow] == null || valueLines[actualRow].isEmpty())
						valueLines[actualRow] = null;
					else
						break;
				}
				actualRow++; // count of lines up to and including the last non-empty one
			}
			return actualRow;
		}

		private String[] rawTextLines = null;
		protected String[] getRowTextLinesBuf(int count) {
			// For example, count 3 gives 8 and count 20 gives 21. The array is shared and reused,
			// so each call wipes what the last call returned, and it may be longer than asked.
			count = Math.max(count + 1, 8); // +1: safety
			if (rawTextLines == null || rawTextLines.length < count) {
				rawTextLines = new String[count];
			}
			ImmConverterHelpers.initializeStrs(rawTextLines);

			return rawTextLines;
		}

		// a simple function to load a table_content into its Map value HtmlTableInfo; table_content
		// has to be not-null, and the HtmlTableInfo object should have been constructed or cleared
		protected boolean loadIntoTableInfo(String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo) {
			if (tableContent != null && !tableContent.isEmpty()) {
				// lines are split by html line ends (including "<br>"); a 'Note' line is moved
				// to the end of the content if any
				int rowCount, index;
				rowCount = StringUtils.calculateSplitLineCount(tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true);
				index = tableContent.indexOf(" Note: ");
				if (index < 0) {
					// still not found: search the localized ' Note: '
					if (!" Note: ".equalsIgnoreCase(StrNOTE_localized))
						index = tableContent.indexOf(StrNOTE_localized);
				}
				// The note is moved only when it is not already on the last line. A "<br>" is
				// added first so that the moved note starts on its own line.
				if (index >= 0) {
					int sepLneEnd = StringUtils.indexOfLineEnd(tableContent, index, true);
					if (sepLneEnd < tableContent.length()) {
						detectBuffer.setLength(0);
						detectBuffer.append(tableContent);
						// first handle the identified 'Note' line or lines, starting at index' line start
						int sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);
						String noteLine = tableContent.substring(sepLineStart, sepLneEnd);
						if (!tableContent.endsWith("<br>")) {
							detectBuffer.append("<br>");
						}
						detectBuffer.delete(sepLineStart, sepLneEnd);
						detectBuffer.append(noteLine);
						tableContent = detectBuffer.toString();
						detectBuffer.setLength(0);
					}
				}
				String[] rawLines = getRowTextLinesBuf(rowCount + 1); // rawLines.length could be larger; only the first actualRowCount lines are used
				StringUtils.splitString(rawLines, tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true, removedStrsOnTitleFront, removedStrsOnTitleEnd, false, tableInfo.preserveEmptyLines);
				int modifiedCount = 0, actualRowCount, maxColCount = 0;
				actualRowCount = getActualRowCount(rawLines);
				final String symbolLinesChars = " \n\r\t" + ImmConverterHelpers.SymbolAlignedDetector.symbolChars;
				for (index=0; index<actualRowCount && (rawLines[index] == null || rawLines[index].isEmpty()); index++); // skip all leading empty lines
				// rowIndex moves on only for kept rows, so the next line takes the slot of a
				// removed symbol-only line. index always moves on through rawLines.
				for (int rowIndex=0; index < actualRowCount; index++) {
					ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(rowIndex, rawLines[index], true);
					if (!mt.getpureText().isEmpty() && StringUtils.hasNothingBut(mt.getpureText(), 0, symbolLinesChars, REAL_TEXT_FLAG)) {
						tableInfo.getRowList().remove(mt); // symbol-only line: must use List.remove(Object), not List.remove(int)
					} else {
						if (maxColCount < mt.getMaxColumnCount())
							maxColCount = mt.getMaxColumnCount();
						if (mt.isModified())
							modifiedCount++;
						rowIndex++;
					}
				}
				// The column count is raised only if it was already set, a wider row was seen, and
				// not every row was modified.
				if (tableInfo.getColnCount() > 0 && maxColCount > tableInfo.getColnCount() && modifiedCount < actualRowCount)
					tableInfo.setColumnCount(maxColCount);
				tableInfo.setActualRowCount(actualRowCount); // there could be empty or splitter-symbol-filled lines between table/tree data lines!
				return modifiedCount > 0;
			}
			return false;
		}

		// run through all avaialble detectTabular() method in order and return the first one that returns true
		protected ImmConverterHelpers.TabularDetector detectTabularStructure(String tableContent, String lastWorkedDector, ImmConverterHelpers.HtmlTableInfo tableInfo, List<ImmConverterHelpers.MultiColumnTextRow> excludedLines) {
			ImmConverterHelpers.TabularDetector detector = null;
			int rowIndex = tableInfo.getRowCount();
			// failedOnAllDetectors is sticky. Once it is set, every later call skips all detectors
			// and again returns null with a column count of 1.
			if (!tableInfo.failedOnAllDetectors) {
				// Detectors are tried in this order: bracket, symbol, colon, space. Bracket and
				// symbol need at least 2 rows, space needs 3, and colon has no row minimum. A
				// non-empty lastWorkedDector limits the search to that one detector. It must not
				// be null.
				if (rowIndex >= 2 && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("BracketAligned")) && ImmConverterHelpers.BracketAlignedDetector.maybeBracketAligned(tableContent, rowIndex)) {
					if (bracketAlignedDetector == null)
						bracketAlignedDetector = new ImmConverterHelpers.BracketAlignedDetector();
					else
						bracketAlignedDetector.initialize();
					if (bracketAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setColumnCount(bracketAlignedDetector.getcalculatedMaxColnCount()); // also syncing colnsCount
						tableInfo.setLastWorkedDetector("BracketAligned");
						detector = bracketAlignedDetector;
					}
				}
				if (rowIndex >= 2 && detector == null && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("SymbolAligned")) && ImmConverterHelpers.SymbolAlignedDetector.maybeSymbolAligned(tableContent, rowIndex)) {
					if (hyphenAlignedDetector == null)
						hyphenAlignedDetector = new ImmConverterHelpers.SymbolAlignedDetector();
					else
						hyphenAlignedDetector.initialize();
					if (hyphenAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setColumnCount(hyphenAlignedDetector.getcalculatedMaxColnCount()); // also syncing colnsCount
						tableInfo.setLastWorkedDetector("SymbolAligned");
						detector = hyphenAlignedDetector;
					}
				}
				if (detector == null && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("ColonAligned")) && ImmConverterHelpers.ColonAlignedDetector.maybeColonAligned(tableContent, rowIndex)) {
					if (colonAlignedDetector == null)
						colonAlignedDetector = new ImmConverterHelpers.ColonAlignedDetector();
					else
						colonAlignedDetector.initialize();
					if (colonAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setLastWorkedDetector("ColonAligned");
						detector = colonAlignedDetector;
					}
				}
				if (rowIndex >= 3 && detector == null && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("SpaceAligned"))) {
					if (spaceAlignedDetector == null)
						spaceAlignedDetector = new ImmConverterHelpers.SpaceAlignedDetector();
					else
						spaceAlignedDetector.initialize();
					if (spaceAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setLastWorkedDetector("SpaceAligned");
						detector = spaceAlignedDetector;
					}
				}
			}
			// still could be null ...
			if (detector == null) {
				tableInfo.failedOnAllDetectors = true;
				tableInfo.setColumnCount(1);
				return null;
			} else {
				rowIndex = tableInfo.getRowList().size();
				ImmConverterHelpers.MultiColumnTextRow mt;
				tableInfo.setFirstColumnRightAligned(detector.isFirstColnRightAligned());
				// Excluded rows become single-column lines. Only modified rows are split into
				// columns, and columns are merged or removed after all rows are done.
				for (int index=0; index<rowIndex; index++) {
					// the splitting job only happens for modified rows that are not excluded
					mt = tableInfo.getRowList().get(index);
					if (mt == null || ImmConverterHelpers.TabularDetector.isTextRowInList(excludedLines, mt)) {
						if (mt != null)
							tableInfo.updateSingleColnLine(mt.pureText);
					} else if (mt.isModified())
						detector.getSplittedColnTexts(mt, tableInfo, excludedLines);
				}
				tableInfo.removeNCombineColumns();
				return detector;
			}
		}
}


	// ---- nested class from ImmlToHtmlTableConverter.8.java


	/**
	 * This holds command-display strings and the reason tables, both keyed per probe.
	 */
	static class CmdDispNReasonCache extends ConverterCacheBase {
		protected List<String> cmdDisplayKeys = new ArrayList<>();
		private String[] spliterLines = null;
		private int[] spaceGapEnds = null;	// each element corrsponds to a spliterLines[] element
		private StringBuilder splitScratchBuf = new StringBuilder();
		private Map<String, List<String>> headAttriMap = null;
		private List<ImmConverterHelpers.MultiColumnTextRow> excludedTextRows = null;
		private static final String LINE_SPLIT_TAG = "<X>";
		private int	extern_set_linewidth = -1;	// externally set line width, x10
		private int	avg_char_minwidth_x10 = -1;	// it's x10 because for double type avg number, create better precision

		// this constant string cannot be empty!
		private final static String ALL_DISPLAY_CHARS = " abcdefghijklmnopqrstuvwxyzABCEDEFGIJKLMNOPQRSTUVWXYZ0123456789~`!@#$%^&*()-_+={}[]|\\:;\"'<>,./?";
		static String defaultMonoFontName = "SansSerif";
		// the mapping relation: Key=maxLineLength, Value=corrsponding avg pixel length (x10) accorrdingly;
		private Map<Integer, Integer> stdLineLenMap = null;
		private final ConverterCacheBase baseParent;

		StringBuilder fontStyleBuf = null;
		StringBuilder formatBuf = null;
		int[] preCalculatedWidths = null;
		List<String> tempAttrList = null;

		final static String[] oldHTMLStartTags = { "<font ", "<font>", "<pre>",    "<b>",  "<u>",  "<i>"  };
		final static String[] oldHTMLEndTags =   { "</font>", "</pre>",  "</b>", "</u>", "</i>"         };
		final static String SPAN_STYLE_START = "<span style=\"";
		private final static String DEF_FONT_SANSSERIF = "SansSerif";

		CmdDispNReasonCache(CSStyleFile _cssStyleFile, ConverterCacheBase _baseParent) {
			cssStyleFile = _cssStyleFile;
			baseParent = _baseParent;
		}

		void initialize(CSStyleFile _cssStyleFile) {
			cmdDisplayKeys.clear();
			if (cssStyleFile != _cssStyleFile)
				cssStyleFile = _cssStyleFile;
		}

		String saveNDelayReasonTableFormat(String tableId, int probeIndex, ImmConverterHelpers.HtmlTableInfo tableInfo) {
			// Keys look like "$T1#2$" for tableId "T1" and probeIndex 1. formatReasonTableInfo
			// takes the id back out as the text between the leading '$' and the first '#', so a
			// tableId holding '#' would come back cut short. The first tableInfo saved under a key
			// is kept; later ones are dropped.
			String key = "$" + tableId + '#' + (probeIndex + 1) + '$';
			if (!tableInfoMap.containsKey(key))
				tableInfoMap.put(key, tableInfo);
			return key;
		}

		boolean isCmdOrReasonTable(ImmConverterHelpers.HtmlTableInfo tableInfo) {
			return tableInfoMap.containsValue(tableInfo);
		}

		boolean hasCmdNReasonTable() { return tableInfoMap.size() > 0; }

		int getCmdReasonTableList(List<String> idList, int probeIndex) {
			Set<String> keys = tableInfoMap.keySet();
			// The leading '#' in the suffix keeps probe 1 ("#1$") from matching probe 11 ("#11$").
			// idList comes out in HashMap order, not in the order the tables were saved.
			String keyEnd = "#" + (probeIndex + 1) + "$";
			idList.clear();
			for (String key: keys) {
				if (key.endsWith(keyEnd))
					idList.add(key);
			}

			return idList.size();
		}

		int formatReasonTableInfo(StringBuilder tableContent, int probeIndex, String tableKey, int maxRowLen, StringBuilder lineBuff) {
			String rowTemplate = getRowTemplate("reason-table", "reason-table-row", false);
			ImmConverterHelpers.HtmlTableInfo tableInfo = tableInfoMap.get(tableKey);
			int lineCount = 0;
			// The content is always cleared first. An unknown key leaves it empty and returns 0.
			tableContent.setLength(0);
			if (tableInfo != null) {
				int index = tableKey.indexOf('#');
				String tableId = tableKey.substring(1, index);
				if (lineBuff == null)
					lineBuff = new StringBuilder();
				// must parse trimed-front-tail pureText, not rawText, to calculate properly how to divide a long rawText string
				//		such to best fit into a screen line ...
				int actualRowCount = tableInfo.getRowCount();
				ImmConverterHelpers.MultiColumnTextRow mt;
				String pureText;
				for (index=0; index < actualRowCount; index++) {
					mt = tableInfo.getMultiColTextRowObj(index);
					if (mt != null) {
						pureText = mt.getpureText().trim();
						if (pureText.length() > maxRowLen) {
							int subRow = splitReasonLine(lineBuff, rowTemplate, pureText, tableId, lineCount, this, maxRowLen);
							tableContent.append("\n" + lineBuff.toString());
							// A split row counts as all of its sub-rows in the returned line
							// count.
							lineCount += subRow;
						} else {
							appendReasonLine(tableContent, rowTemplate, pureText, tableId, index);
							lineCount++;
						}
					}
				}
			}
			return lineCount;
		}

		/**
		 * For example, 80 is stored as 800.
		 */
		void externSetActualWidth(int actualWidth) { extern_set_linewidth = actualWidth * 10; } // internally still use x10, even though in real life, widths are always integers

		// returns the typical width (x10) of a text line of requestedLen chars in the table row fonts; results are cached
		int getTypicalTextLineLen(int requestedLen) {
			// The cache is keyed only by requestedLen, so a cached width stays in use for that
			// length on every later call.
			if (stdLineLenMap == null)
				stdLineLenMap = new HashMap<>();
			else {
				if (stdLineLenMap.containsKey(requestedLen)) {
					return stdLineLenMap.get(requestedLen);
				}
			}

			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			double fwidth = 10.0 * CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, ALL_DISPLAY_CHARS, false, null);
			if (avg_char_minwidth_x10 <= 0) {
				// build once
				avg_char_minwidth_x10 = (int) (0.5 + fwidth / (double)ALL_DISPLAY_CHARS.length());
			}
			fwidth = fwidth * requestedLen / (double) ALL_DISPLAY_CHARS.length();
			int intWidth = (int) (fwidth + 0.5);	// both x10 including +0.5 for rounding
			stdLineLenMap.put(requestedLen, intWidth);
			return intWidth;
		}

		// the assumption is always from l to r, from start , to end, and the sampleChars must not be empty. It could
		// end with index less than start for no chars
		static int getOccranceOfChars(String pureText, int startIndex, int endIndex, String sampleChars) {
			// endIndex is inclusive, and a negative endIndex means the last char. For example,
			// ("a:b:c", 0, -1, ":") gives 2. A start past the end gives 0, and a negative start is
			// treated as 0.
			if (startIndex >= pureText.length())
				return 0;
			if (startIndex < 0)
				startIndex = 0;
			if (endIndex < 0)
				endIndex = pureText.length() - 1;
			int count = 0;
			while (startIndex <= endIndex && startIndex < pureText.length()) {
				if (sampleChars.indexOf(pureText.charAt(startIndex)) >= 0) {
					count++;
				}
				startIndex++;
			}
			return count;
		}

		// subject to real, more precise, investigation for char-by-char width, potentially ajusting break
		//		point to a later position accordingly.
		// pureText: the text inside a cell of the table, used for real width calculation by util routines, must be
		//		stripped down already of any html format tags and any leading and tailing spaces (for cell allignment)
		int getRealWordBreakPoint(String pureText, int startIndex, int lineMaxLen) {

			// If the remaining text fits within lineMaxLen chars, all of it is used.
			if (startIndex + lineMaxLen > pureText.length())
				return pureText.length(); // just use all remaining chars

			// lineMaxLen is just an estimation; use current word breaking char positin as a start, then calculate
			//		the real text width with the table row fonts, then adjust accordingly.
			int realPos = StringUtils.getWordBreakPoint(pureText, startIndex, lineMaxLen, false);
			int typicalWidth = getTypicalTextLineLen(lineMaxLen); // x10 now!
			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			String partial = pureText.substring(startIndex, realPos);
			double fwidth = 10.0 * CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, partial, false, null);
			// A positive difference means the measured text is narrower than the typical line
			// width.
			int widthDiff = typicalWidth - (int) fwidth;

			// The word-break estimate only ever moves later. The text keeps growing one word at a
			// time while at least one average char width (x10) is still unused, and stops as soon
			// as the next word would go past typicalWidth.
			while (realPos < pureText.length() && widthDiff >= avg_char_minwidth_x10) {
				int nextBreak = StringUtils.getNextWordBreakPoint(pureText, realPos);
				if (nextBreak >= 0 && nextBreak > realPos) {
					partial = pureText.substring(startIndex, nextBreak);
					fwidth = 10.0 * CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, partial, false, null);
					if ((int) fwidth <= typicalWidth) {
						realPos = nextBreak;
						widthDiff = typicalWidth - (int) fwidth;
					} else {
						widthDiff = 0;		// quitting the while loop
					}
				}
			}

			return realPos;
		}

		String saveCmdDisplayString(String value, int probeIndex) {
			// Keys look like "CMD_DISPLAY_2x3" for probe 2 when 3 keys are already held.
			// initialize() clears cmdDisplayKeys, so numbering restarts at "x0" and overwrites the
			// earlier parseResultMap entries under the same key.
			String key = "CMD_DISPLAY_" + probeIndex + 'x' + cmdDisplayKeys.size();
			if (!cmdDisplayKeys.contains(key))
				cmdDisplayKeys.add(key);
			parseResultMap.put(key, value);
			return key;
		}

		// sometimes we see many "[...]" tags, which may make the Bracket detector false positive; true when more
		//		than half of the rows worth of brackets hold only hex digits
		static boolean maybeSquareBraketAligned(String tableContent, int rowCount) {
			int index = tableContent.indexOf('['), count, endBraket, halfRows;
			if (index >= 0 && tableContent.indexOf('[') >= 0) {
				// The loop stops once count exceeds halfRows. With rowCount 6, halfRows is 3 and a
				// 4th hex-only bracket gives true. With rowCount 1, halfRows is clamped to 1, so 2
				// are needed. "[]" never counts.
				for (count=0, halfRows=Math.max(1, rowCount/2); index>=0 && count <= halfRows; index=tableContent.indexOf('[', endBraket + 1)) {
					endBraket = tableContent.indexOf(']', index);
					if (endBraket > index + 1 && StringUtils.allHexDigits(tableContent, index + 1, endBraket - index - 1))
						count++;
					// When there is no ']', the search goes on right after this '['.
					if (endBraket < 0)
						endBraket = index;
				}
				return count > halfRows;
			}

			return false;
		}

    // Loads every non-empty line as a one-column row; when the content looks
    // aligned on '[' each bracketed segment becomes a row of its own.
    boolean loadContentToReasonTable(String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex)
    {
      int rowCount = StringUtils.calculateSplitLineCount(tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true);
      String[] rawLines = getRowTextLinesBuf(rowCount + 1);
      StringUtils.splitString(rawLines, tableContent, StringUtils.STRICT_HTML_LINE_ENDS,
      		true, removedStrsOnTitleFront, removedStrsOnTitleEnd, false, tableInfo.preserveEmptyLines);
      int actualRowCount = getActualRowCount(rawLines);
      boolean hasSquareBraket = maybeSquareBraketAligned(tableContent, rowCount);
      int index;
      // Leading empty lines are skipped before rows are numbered.
      for (index = 0; index < actualRowCount; ++index) {
        if(rawLines[index] != null && !rawLines[index].isEmpty()) break;
      }
      int rowIndex = 0;
      String localText = "";
      detectBuffer.setLength(0);
      for (; index < actualRowCount; ++index) {
        if(rawLines[index] == null || rawLines[index].isEmpty()) continue;
        String pureText = StringUtils.getPureTextWithNoHtmlTag3(rawLines[index], " \n\r\t", REAL_TEXT_FLAG, -1);
        if(hasSquareBraket) {
          int k = pureText.indexOf('[');
          // Only a '[' past the first character leaves a prefix row; a line starting with '['
          // gives bracket segments only.
          if(k > 0) {
            localText = pureText.substring(0, k).trim();
            tableInfo.getMultiColTextRowObj(rowIndex, localText, true);
            ++rowIndex;
            if(detectBuffer.length() < localText.length()) {
              detectBuffer.replace(0, detectBuffer.length(), localText);
            }
          }
          int lastPos = k + 1;
          // Each segment runs from one '[' up to the next and keeps its opening bracket: "Up [ok]
          // [3 ms]" gives rows "Up", "[ok]" and "[3 ms]". A line with no '[' adds no row in this
          // mode.
          while (k >= 0) {
            lastPos = k;
            k = pureText.indexOf('[', lastPos + 1);
            if(k >= 0) {
              localText = pureText.substring(lastPos, k).trim();
            } else {
              localText = pureText.substring(lastPos).trim();
            }
            // detectBuffer ends up holding the longest segment seen.
            if(detectBuffer.length() < localText.length()) {
              detectBuffer.replace(0, detectBuffer.length(), localText);
            }
            tableInfo.getMultiColTextRowObj(rowIndex, localText, true);
            ++rowIndex;
          }
        } else {
          tableInfo.getMultiColTextRowObj(rowIndex, pureText, true);
          if(detectBuffer.length() < localText.length()) {
            detectBuffer.replace(0, detectBuffer.length(), localText);
          }
          ++rowIndex;
        }
      }
      // Rows loaded this way always form one column.
      tableInfo.setMaxColnCount(1);
      tableInfo.setActualRowCount(rowIndex);
      return true;
    }

    protected boolean loadIntoTableInfo(String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo, List<String> savedHeadAttri, StringBuilder headerLine)
    {
      if (tableContent == null || tableContent.isEmpty()) {
        return false;
      }
      int maxColCount, index, rowIndex, sepLineStart, sepLneEnd;
      index = 0;
      Point ptRet = new Point(-1, -1);
      // On a header hit the content is cut to start at ptRet.y, and the header text is left in
      // headerLine.
      if (ImmConverterHelpers.SymbolAlignedDetector.findHeaderRow(tableContent, headerLine, ptRet)) {
        index = ptRet.y;
        tableContent = tableContent.substring(index);
      }
      index = tableContent.indexOf(" Note: ");
      // The localized marker is tried only when the plain one is absent and the two differ.
      if(index < 0 && ! " Note: ".equalsIgnoreCase(StrNOTE_localized)) {
        index = tableContent.indexOf(StrNOTE_localized);
      }
      // move the note line to the end of the content
      if(index >= 0) {
        sepLneEnd = StringUtils.indexOfLineEnd(tableContent, index, true);
        // Nothing to move when the note line already ends the content.
        if(sepLneEnd < tableContent.length()) {
          StringBuilder noteBuf = new StringBuilder(tableContent);
          sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);
          String noteLine = tableContent.substring(sepLineStart, sepLneEnd);
          // "<br>" goes in before the note so it stays a line of its own; the deleted range lies
          // before the old end, so appending first does not shift it.
          if(!tableContent.endsWith("<br>")) {
            noteBuf.append("<br>");
          }
          noteBuf.delete(sepLineStart, sepLneEnd);
          noteBuf.append(noteLine);
          tableContent = noteBuf.toString();
        }
      }

      int rowCount = StringUtils.calculateSplitLineCount(tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true);
      String[] rawLines = getRowTextLinesBuf(rowCount + 1);
      StringUtils.splitString(rawLines, tableContent, StringUtils.STRICT_HTML_LINE_ENDS,
      		true, removedStrsOnTitleFront, removedStrsOnTitleEnd, false, tableInfo.preserveEmptyLines);
      int actualRowCount = getActualRowCount(rawLines);
      int modifiedCount = 0;
      maxColCount = 0;
      if (excludedTextRows == null) {
        excludedTextRows = new ArrayList<>();
      } else {
        excludedTextRows.clear();
      }
      String symbolLinesChars = " \n\r\t" + ImmConverterHelpers.SymbolAlignedDetector.symbolChars;
      rowIndex = 0;
      for (index = 0; index < actualRowCount; ++index) {
        if(rawLines[index] != null && !rawLines[index].isEmpty()) break;
      }
      for (; index < actualRowCount && index < tableContent.length(); ++index) {
        ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(rowIndex, rawLines[index], true);
        if(mt == null) continue;
        // Lines made only of whitespace and symbol characters, such as separator rules, are
        // dropped from the row list; rowIndex is not advanced, so the next line reuses that slot.
        if(! mt.getpureText().isEmpty() && StringUtils.hasNothingBut(mt.getpureText(),0, symbolLinesChars, REAL_TEXT_FLAG)) {
          tableInfo.getRowList().remove(mt);
          continue;
        }
        if (maxColCount < mt.getMaxColumnCount()) {
          maxColCount = mt.getMaxColumnCount();
        }
        if (mt.isModified()) {
          ++modifiedCount;
        }
        // Lines carrying most of the title's tags stay as rows but are passed on as excluded and
        // forced to one column.
        if (excludedTextRows != null && isCmdLineTitleLine(savedHeadAttri, rawLines[index])) {
          excludedTextRows.add(mt);
          mt.setActualColnCount(1);
        }
        ++rowIndex;
      }
      // The column count only grows, only when it was already set, and only when at least one kept
      // row was left unmodified.
      if (tableInfo.getColnCount() > 0 && maxColCount > tableInfo.getColnCount() && modifiedCount < rowIndex) {
        tableInfo.setColumnCount(maxColCount);
      }
      tableInfo.setActualRowCount(rowIndex);

      // Only modified rows feed the longest text kept per column.
      for (index = 0; index < rowIndex; ++index) {
        ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(index, null, false);
        if (mt.isModified()) {
          tableInfo.updateColnLongestTexts(mt);
        }
      }
      // False when no row changed; the caller then falls back on the last detector that worked.
      return modifiedCount > 0;
    }

    boolean detectTabularStructure(String titleLine, String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo, boolean bDetectTable)
    {
      if(tableContent == null || tableContent.isEmpty()) return false;
      List<String> savedHeadAttri = null;
      if (titleLine != null && !titleLine.isEmpty()) {
        savedHeadAttri = savedCmdLineHeaderAttributes(titleLine);
      }
      tableInfo.resetTextLineModifiedFlags();
      String lastWorkedDector = tableInfo.getLastWorkedDetector();
      if(!loadIntoTableInfo(tableContent, tableInfo, savedHeadAttri, detectBuffer)) 
      {
        // When loading changed nothing, success rests on whether some detector has worked on this
        // table before.
        return !lastWorkedDector.isEmpty();
      }
      if(bDetectTable) 
      {
        // A header found by the symbol-aligned search makes that detector the one to try.
        if (detectBuffer.length() > 0) {
          lastWorkedDector = "SymbolAligned";
        }
        String headerStr = detectBuffer.toString();
        ImmConverterHelpers.TabularDetector detector = detectTabularStructure(tableContent, 
            lastWorkedDector, tableInfo, excludedTextRows);
        if(detector != null && headerStr.length() > 0) {
          ImmConverterHelpers.MultiColumnTextRow headerMt = tableInfo.updateHeaderRow(headerStr, true);
          detector.getSplittedColnTexts(headerMt, tableInfo, excludedTextRows);
        }
        return detector != null;
      }
      else
      {
        // Without detection the content is kept as a single column.
        tableInfo.setMaxColnCount(1);
        return true;
      }
    }

    List<String> getCmdLineHeaderAttriList(String headerStr, boolean resetContent) {
      List<String> attributes = null;
      if(headAttriMap == null) {
        headAttriMap = new HashMap<String, List<String>>();
      }
      // One list per header string is cached and the same object is returned on every lookup, so
      // clearing it affects every holder.
      if (headAttriMap.containsKey(headerStr)) {
        attributes = headAttriMap.get(headerStr);
      } else {
        attributes = new ArrayList<String>();
        headAttriMap.put(headerStr, attributes);
      }
      if(resetContent) {
        attributes.clear();
      }
      return attributes;
    }

    List<String> savedCmdLineHeaderAttributes(String headerStr) {
      // Returns null when the header has no '<'; otherwise its distinct opening tags with their
      // attributes, in first-seen order. Closing tags are skipped.
      if(headerStr == null || headerStr.isEmpty() || headerStr.indexOf('<') < 0) return null;
      List<String> attributes = null;
      String attr;
      int index = headerStr.indexOf('<');
      int k;
      while (index >= 0) {
        if(index + 1 < headerStr.length() && ! headerStr.startsWith("</", index)) {
          k = headerStr.indexOf('>', index);
          if(k >= 0) {
            attr = headerStr.substring(index, k + 1);
            if(!attr.isEmpty()) {
              if (attributes == null) {
                // The cached list is cleared once, on the first tag found, so it holds only the
                // tags of this call.
                attributes = getCmdLineHeaderAttriList(headerStr, true);
              }
              if (!attributes.contains(attr)) {
                attributes.add(attr);
              }
            }
            index = k;
          }
        }
        index = headerStr.indexOf('<', index + 1);
      }
      return attributes;
    }

    // A line is a title line when it holds at least half plus one of the saved header tags
    static boolean isCmdLineTitleLine(List<String> headAttri, String line) {
      if (headAttri == null || headAttri.size() == 0 || line == null || line.isEmpty() || line.indexOf('<') < 0) {
        return false;
      }
      int size = headAttri.size();
      // More than half is needed: 3 saved tags need 2 matches, 4 need 3. Counting stops once that
      // is reached, and a tag repeated on the line counts each time.
      int halfSize = 1 + size / 2;
      int index = line.indexOf('<');
      int count = 0;
      int k;
      String attr;
      while (index >= 0 && count < halfSize) {
        if (index + 1 < line.length() && !line.startsWith("</", index)) {
          k = line.indexOf('>', index);
          if (k >= 0) {
            attr = line.substring(index, k + 1);
            if (headAttri.contains(attr)) {
              ++count;
            }
            index = k;
          }
        }
        index = line.indexOf('<', index + 1);
      }
      return count >= halfSize;
    }

    static String removeLastMatched(List<String> tagList, String tag)
    {
      // Searches from the newest open tag; "<tag>" matches ignoring case, otherwise any open tag
      // starting with "<" + tag, so "font" matches "<font color=red>". Returns "" when none
      // matches.
      for (int index = tagList.size() - 1; index >= 0; --index) {
        String originalTag = tagList.get(index);
        if(originalTag.equalsIgnoreCase("<" + tag + ">") || 
          originalTag.startsWith("<" + tag)) {
          tagList.remove(index);
          return originalTag;
        }
      }
      return "";
    }

    static void getSpanAttributesOfTags(StringBuilder styleBuf,
        List<String> tagList)
    {
      // Only exact "<u>", "<pre>", "<i>" and "<b>" map; for font only the attribute right after
      // "<font " is read, its value ending at a space or '>'. "<font size=3 color=red>" gives
      // "font-size: 3px;" only.
      for (int index = 0; index < tagList.size(); ++index) 
      {
        int k, end;
        String tag = tagList.get(index);
        if(tag.equals("<u>")) {
          styleBuf.append("text-decoration: underline;");
        } else if(tag.equals("<pre>")) {
          styleBuf.append("font-family: monospace;");
        } else if(tag.equals("<i>")) {
          styleBuf.append("font-style: italic;");
        } else if(tag.equals("<b>")) {
          styleBuf.append("font-weight: bold;");
        } else if(tag.startsWith("<font size=")) {
          k = tag.indexOf('=');
          end = StringUtils.minPosOfChars(tag, k + 1, " >", null);
          String fontSize = tag.substring(k + 1, end);
          styleBuf.append("font-size: ").append(fontSize).append("px;");
        } else if(tag.startsWith("<font color=")) {
          k = tag.indexOf('=');
          end = StringUtils.minPosOfChars(tag, k + 1, " >", null);
          String colorStr = tag.substring(k + 1, end);
          styleBuf.append("color: ").append(colorStr).append(";");
        } else if(tag.startsWith("<font face=")) {
          k = tag.indexOf('=');
          end = StringUtils.minPosOfChars(tag, k + 1, " >", null);
          String faceStr = tag.substring(k + 1, end);
          styleBuf.append("font-family: ").append(faceStr).append(";");
        }
      }
    }

    void closeLastTag(StringBuilder bufOut, String content, List<String> tagList) {
      if(tagList.size() > 0) {
        if(fontStyleBuf == null) fontStyleBuf = new StringBuilder();
        else fontStyleBuf.setLength(0);
        // Every tag still open contributes, so nested tags merge into one style attribute.
        fontStyleBuf.append("<span style=\"");
        getSpanAttributesOfTags(fontStyleBuf, tagList);
        fontStyleBuf.append("\">");
  
        bufOut.append(fontStyleBuf).append(content).append("</span>");
      } else {
        bufOut.append(content);
      }
    }

    boolean changeOldHTMLTagsToSpans(StringBuilder bufOut, String htmlStr, List<String> tagList)
    {
      String s;
      StringBuilder localBuilder = null;
      int index = htmlStr.indexOf('<');
      String str;
      int k = 0;
      int lastTagEnd = 0;
      if(htmlStr.indexOf("Slightly Larger and Monospaced") >= 0) {
        htmlStr = htmlStr + " ";
      }
      if (tagList != null) {
        tagList.clear();
      }
      bufOut.setLength(0);
      while (index >= 0) {
        k = index;
        // True when '<' is the last character or starts a closing tag; every other '<' is handled
        // as an opening tag in the else branch.
        if (!(index + 1 < htmlStr.length() && htmlStr.charAt(index + 1) != '/')) {
          if (index + 1 < htmlStr.length() && htmlStr.charAt(index + 1) == '/') {
            k = htmlStr.indexOf('>', index + 2);
            s = htmlStr.substring(index + 2, k).trim();
            if (!s.equals("a")) {
              String originalTag = removeLastMatched(tagList, s);
              s = htmlStr.substring(lastTagEnd, index).trim();
              if (!s.isEmpty()) {
                // Text since the previous tag gets one span built from the tags still open plus
                // the attributes of the tag just closed.
                fixSpanAttriAtTagEnd(bufOut, originalTag, s, tagList);
              } else {
                // A closing tag with no text before it folds its attributes into the style of the
                // span written last, so no empty span is emitted.
                modifyLastSpanAttributes(bufOut, originalTag);
              }
              lastTagEnd = k + 1;
            }
          }
        }
        else {
          if (htmlStr.startsWith("<a ", index)) {
            k = htmlStr.indexOf('>', index + 1);
            int hyperEnd = htmlStr.indexOf("</a>", k + 1);
            str = htmlStr.substring(k + 1, hyperEnd);
            if (str != null && !str.isEmpty() && str.indexOf('<') >= 0 && str
              .indexOf('>') == 0) {
              if (tempAttrList == null) {
                tempAttrList = new ArrayList<String>();
              }
              if (localBuilder == null) {
                localBuilder = new StringBuilder();
              }
              // The anchor body is converted with its own tag list and builder, so the tags open
              // around the anchor stay as they are.
              changeOldHTMLTagsToSpans(localBuilder, str, tempAttrList);
              htmlStr = StringUtils.replaceSubString(htmlStr, k + 1, hyperEnd, localBuilder.toString());
              k += localBuilder.length();
            }
            k--;
          } else {
            k = htmlStr.indexOf('>', index + 1);
            if(k >= 0) {
              s = htmlStr.substring(index, k + 1);
              s = s.trim();
              // Before a new tag is pushed, pending text is flushed with the styles of the tags
              // already open, so it does not pick up the new one.
              if (tagList.size() > 0) {
                if (index > lastTagEnd) {
                  str = htmlStr.substring(lastTagEnd, index);
                  str = str.trim();
                  if (!str.isEmpty()) {
                    closeLastTag(bufOut, str, tagList);
                  }
                }
              }
              tagList.add(s);
              lastTagEnd = k + 1;
            }
          }
        }
        k++;
        index = htmlStr.indexOf('<', k);
      }
      // Text after the last tag is wrapped in whatever tags are still open.
      if(k < htmlStr.length()) {
        str = htmlStr.substring(k).trim();
        if(! str.isEmpty()) {
          closeLastTag(bufOut, str, tagList);
        }
      }
      return true;
    }

    void modifyLastSpanAttributes(StringBuilder bufOUt, 
        String attriStr)
    {
      // Works on the span written last; its style text runs up to the last quote before the next
      // '>'.
      int index = bufOUt.lastIndexOf("<span style=\"");
      if(index >= 0) {
        index += "<span style=\"".length();
        int k = bufOUt.indexOf(">", index);
        if(k >= 0) {
          int lastQuote = bufOUt.lastIndexOf("\"", k);
          if(lastQuote >= 0) k = lastQuote;
          if(index < k) {
            fontStyleBuf.setLength(0);
            fontStyleBuf.append(bufOUt.substring(index, k));
          }
          parseAttriString(fontStyleBuf, attriStr);
          bufOUt.replace(index, k, fontStyleBuf.toString());
        }
      }
    }

    static void replaceOrAppendStyle(StringBuilder styleBuf, String key, 
        String value)
    {
      // Keys ending in ':' are kept as given; others get ": ". A value is ended with "; " unless
      // it already ends with ';'.
      if(! key.endsWith(":")) {
        key += ": ";
      }
      if(!value.endsWith(";") && ! value.endsWith("; ")) {
        value += "; ";
      }
      // Inside a span the key search starts after the style's opening quote; with no span opening,
      // styleStart stays -1 and the search starts at 0.
      int styleStart = styleBuf.indexOf("<span style=\"");
      if(styleStart >= 0) {
        styleStart += ("<span style=\"".length() - 1);
      }
      int index = styleBuf.indexOf(key, styleStart + 1);
      if(index < 0) {
        int endIndex = styleBuf.indexOf("\"", styleStart + 1);
        if(endIndex < 0) {
          styleBuf.append(key).append(value);
        } else {
          styleBuf.insert(endIndex, value);
        }
      } else {
        // An existing value is replaced through its ';': "color: red;" updated with "blue" becomes
        // "color:blue; ". Nothing changes when key and value already appear together.
        if(styleBuf.indexOf(key + value) < 0) {
          index += key.length();
          int endIndex = StringUtils.minPosOfChars(styleBuf, index, ";\"", null);
          if(endIndex < 0) endIndex = styleBuf.length();
          else if(styleBuf.charAt(endIndex) == ';') ++endIndex;
          styleBuf.replace(index, endIndex, value);
        }
      }
    }

    static void parseAttriString(StringBuilder styleBuf, String attriStr)
    {
      // The size is read as a base-10 integer and used directly as pixels.
      String sizeStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "size");
      if(sizeStr != null && ! sizeStr.isEmpty()) {
        int fontSize = StringUtils.strToInt32(sizeStr, 10);
        replaceOrAppendStyle(styleBuf, "font-size:", fontSize + "px");
      }
      String colorStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "color");
      if(colorStr != null && ! colorStr.isEmpty()) {
        replaceOrAppendStyle(styleBuf, "color:", colorStr);
      }
      String faceStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "face");
      if(faceStr == null || faceStr.isEmpty()) {
        faceStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "name");
      }
      if(faceStr != null && ! faceStr.isEmpty()) {
        replaceOrAppendStyle(styleBuf, "font-family:", faceStr);
      }
      // This runs after the face check, so a "<pre>" in the same string overrides the face with
      // monospace.
      int preIndex = attriStr.indexOf("<pre>");
      if(preIndex >= 0) {
        replaceOrAppendStyle(styleBuf, "font-family:", "monospace");
      }
      int underline = attriStr.indexOf("<u>");
      if(underline >= 0) {
        replaceOrAppendStyle(styleBuf, "text-decoration:", "underline");
      }
      int itaticIndex = attriStr.indexOf("<i>");
      if(itaticIndex >= 0) {
        replaceOrAppendStyle(styleBuf, "font-style:", "italic");
      }
      int boldIndex = attriStr.indexOf("<b>");
      if(boldIndex >= 0) {
        replaceOrAppendStyle(styleBuf, "font-weight:", "bold");
      }
    }

    String fixSpanAttriAtTagEnd(StringBuilder bufOUt,
        String attriStr, String content, List<String> tagList) 
    {
      if(fontStyleBuf == null) fontStyleBuf = new StringBuilder();
      else fontStyleBuf.setLength(0);
      fontStyleBuf.append("<span style=\"");
      getSpanAttributesOfTags(fontStyleBuf, tagList);
      // The closing quote is appended only after this call, so parseAttriString finds no quote
      // past the span opening and appends each new style at the end instead of inserting it.
      parseAttriString(fontStyleBuf, attriStr);
      fontStyleBuf.append("\">");
      bufOUt.append(fontStyleBuf).append(content).append("</span>");
      return fontStyleBuf.toString();
    }

    String converTextToSpanHtml(String originalHtml)
    {
      // Conversion runs only when an old start tag appears; otherwise the input comes back
      // unchanged. The result is copied out because splitScratchBuf is reused.
      if(StringUtils.firstPosOfSubStrs(originalHtml, 0, oldHTMLStartTags, null) >= 0
          && changeOldHTMLTagsToSpans(splitScratchBuf, originalHtml, cmdDisplayListBuf)) {
        originalHtml = splitScratchBuf.toString();
      }
      return originalHtml;
    }

		boolean convertRowToSpanHtml(ImmConverterHelpers.MultiColumnTextRow mt) {
			// Rows without any old-style tag are left untouched, and the method reports no change.
			if (mt == null || mt.htmlText == null || mt.htmlText.isEmpty()
					|| StringUtils.firstPosOfSubStrs(mt.htmlText, 0, oldHTMLStartTags, null) < 0) {
				return false;
			}
			boolean modified = false;
			int colCount = mt.getActualColumnCount();

			// With one column, the converted text goes to formattedText and htmlText is left as it
			// is. With more columns, the cells are rewritten in the array returned by
			// getColnHtmlTexts.
			if (colCount <= 1) {
				if (changeOldHTMLTagsToSpans(splitScratchBuf, mt.htmlText, cmdDisplayListBuf)) {
					mt.formattedText = splitScratchBuf.toString();
					modified = true;
				}
			} else {
				if (colCount >= 2) {
					String[] htmlTexts = mt.getColnHtmlTexts();
					final int htmlColCount = htmlTexts.length;
					// Bounded by both counts, because the row may hold fewer HTML cells than the
					// table has columns.
					for (int col = 0; col < colCount && col < htmlColCount; col++) {
						if (htmlTexts[col] == null || htmlTexts[col].isEmpty() ||
								StringUtils.firstPosOfSubStrs(htmlTexts[col], 0, oldHTMLStartTags, null) < 0)
							continue;
						if (changeOldHTMLTagsToSpans(splitScratchBuf, htmlTexts[col], cmdDisplayListBuf)) {
							// The scratch buffer is overwritten on the next cell, so its content
							// is copied out right away.
							htmlTexts[col] = splitScratchBuf.toString();
							modified = true;
						}
					}
				}
			}
			return modified;
		}

		// Measures the table with the single- or multi-column variant, depending on the column count.
		boolean preCalculateTableWidthHeight(ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex,
				StringBuilder lineBuf) {
			if (tableInfo.getColnCount() <= 1) {
				return preCalculateTableWidthHeight_singleCol(tableInfo, probeIndex, lineBuf);
			} else {
				return preCalculateTableWidthHeight_MultiCol(tableInfo, probeIndex, lineBuf);
			}
		}

		boolean preCalculateTableWidthHeight_singleCol(ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex,
				StringBuilder lineBuf) {
			String lastUsedFontName = "";

			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			if (rowFontList != null && rowFontList.size() > 0) {
				CSStyleFile.FontInfo fontInfo = rowFontList.get(0);
				lastUsedFontName = fontInfo.font.getName();
			}

			lineBuf.setLength(0);
			tableInfo.preCalculatedWidth = 0;
			tableInfo.preCalculatedHeight = 0;
			if (splitScratchBuf == null)
				splitScratchBuf = new StringBuilder();
			boolean modified = false;

			int lastRowHeight = 0;
			String stdLineLongest = "";
			boolean stdLineUseBold = false;
			int stdLineLineCount = 0;

			List<ImmConverterHelpers.MultiColumnTextRow> rowList = tableInfo.getRowList();
			for (int row = 0; row < rowList.size(); row++) {
				ImmConverterHelpers.MultiColumnTextRow mt = rowList.get(row);
				if (mt.htmlText == null || mt.htmlText.isEmpty() || mt.pureText.isEmpty()) {
					// A blank row takes the height of the row above it. Leading blank rows add 0.
					tableInfo.preCalculatedHeight += lastRowHeight;
					lineBuf.append("<br>");
					continue;
				}

				// may have old fonts, bold, underline and italic
				Font lineFont = null;

				boolean localModified = false;
				// call function 2 replace the font
				if (StringUtils.firstPosOfSubStrs(mt.htmlText, 0, oldHTMLStartTags, null) >= 0) {
					lineFont = CSStyleFile.createFontFromFontHtmlLine(mt.htmlText, defaultMonoFontName,
							lastUsedFontName);
					if (lineFont != null) {
						lastUsedFontName = lineFont.getName();
						CSStyleFile.getMaxTextWidthHeightOfText(lineFont, mt.pureText, tableInfo.ptRet);
						lastRowHeight = tableInfo.ptRet.y;
					}

					if (changeOldHTMLTagsToSpans(splitScratchBuf, mt.htmlText, cmdDisplayListBuf)) {
						lineBuf.append(splitScratchBuf.toString() + "<br>");
						localModified = true;
						modified = true;
					}
				}

				if (!localModified) {
					lineBuf.append(mt.htmlText + "<br>");
				}

				if (lineFont == null) {
					stdLineLineCount++;
					if (!stdLineUseBold)
						stdLineUseBold = mt.htmlText.indexOf("<b>") >= 0;
					if (stdLineLongest.length() < mt.pureText.length()) {
						stdLineLongest = mt.pureText;
					}

					// The standard row height is measured once, from the first plain row, and then
					// kept for later rows.
					if (lastRowHeight <= 0) {
						CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, mt.pureText, stdLineUseBold,
								tableInfo.ptRet);
						lastRowHeight = tableInfo.ptRet.y;
					}
				} else {
					// Only rows with their own font tag add to the width here.
					if (tableInfo.preCalculatedWidth < tableInfo.ptRet.x)
						tableInfo.preCalculatedWidth = tableInfo.ptRet.x;
					tableInfo.preCalculatedHeight += lastRowHeight;
				}
			}

			// replace the leading spaces of each line with non-breaking spaces
			int lastOffset = 0;
			int index = lineBuf.indexOf("<br>");
			while (index >= 0) {
				String line = lineBuf.substring(lastOffset, index);
				int spaceCount = StringUtils.getFrontSpaceCount(line, ImmlToHtmlTableConverter.REAL_TEXT_FLAG,
						tableInfo.ptRet);
				if (spaceCount > 0) {
					// ptRet.y, as filled by getFrontSpaceCount, is the length of the leading
					// prefix to drop. spaceCount "&#160;" entities replace it, so "   abc<br>"
					// becomes 18 characters of entities plus "abc<br>".
					lineBuf.delete(lastOffset, lastOffset + tableInfo.ptRet.y);
					for (int k = 0; k < spaceCount; k++) {
						lineBuf.insert(lastOffset, "&#160;");
					}

					// The inserts moved the "<br>" that ended this line, so it is looked up again
					// from the line start before lastOffset moves past it.
					index = lineBuf.indexOf("<br>", lastOffset);
					modified = true;
				}

				lastOffset = index + "<br>".length();
				index = lineBuf.indexOf("<br>", lastOffset);
			}

			return modified;
		}

		boolean preCalculateTableWidthHeight_MultiCol(ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex,
				StringBuilder lineBuf) {
			String lastUsedFontName = "";

			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			if (rowFontList != null && rowFontList.size() > 0) {
				CSStyleFile.FontInfo fontInfo = rowFontList.get(0);
				lastUsedFontName = fontInfo.font.getName();
			}

			lineBuf.setLength(0);
			tableInfo.preCalculatedWidth = 0;

			tableInfo.preCalculatedHeight = 0;
			if (splitScratchBuf == null)
				splitScratchBuf = new StringBuilder();
			boolean modified = false;

			String stdLineLongest = "";
			boolean stdLineUseBold = false;
			int stdLineLineCount = 0;

			List<ImmConverterHelpers.MultiColumnTextRow> rowList = tableInfo.getRowList();
			int colCount = tableInfo.getColnCount();
			// The array outlives one table, so it only grows. It is then reset, because a longer
			// array from an earlier table still holds old widths.
			if (preCalculatedWidths == null || preCalculatedWidths.length < colCount)
				preCalculatedWidths = new int[colCount + 1];
			ImmConverterHelpers.initializeInts(preCalculatedWidths, 0);

			tableInfo.preCalculatedHeight = 0;
			for (int row = 0; row < rowList.size(); row++) {
				ImmConverterHelpers.MultiColumnTextRow mt = rowList.get(row);
				final String[] pureTexts = mt.getColnPureTexts();
				int rowMaxHeight = 0;
				boolean isSpecialFontRow = false;

				// call function 2 replace the font
				if (StringUtils.firstPosOfSubStrs(mt.htmlText, 0, oldHTMLStartTags, null) >= 0) {
					String[] htmlTexts = mt.getColnHtmlTexts();
					final int htmlColCount = htmlTexts.length;

					int col = 0;
					for (; col < colCount && col < htmlColCount; col++) {
						if (htmlTexts[col] != null) {
							// The added space stays in the cell text, not just in the measurement.
							if (htmlTexts[col].indexOf("Input") >= 0 || htmlTexts[col].indexOf("Randomize") >= 0
									|| htmlTexts[col].indexOf("Variables") >= 0 || htmlTexts[col].indexOf("Status") >= 0)
								htmlTexts[col] = htmlTexts[col] + " "; // expand the size a little
						}

						Font cellFont = null;
						if (htmlTexts[col] != null && !htmlTexts[col].isEmpty()
								&& StringUtils.firstPosOfSubStrs(htmlTexts[col], 0, oldHTMLStartTags, null) >= 0) {
							cellFont = CSStyleFile.createFontFromFontHtmlLine(mt.htmlText, defaultMonoFontName,
									lastUsedFontName);
							if (cellFont != null) {
								isSpecialFontRow = true;
								lastUsedFontName = cellFont.getName();
								CSStyleFile.getMaxTextWidthHeightOfText(cellFont, pureTexts[col], tableInfo.ptRet);

								if (preCalculatedWidths[col] < tableInfo.ptRet.x)
									preCalculatedWidths[col] = tableInfo.ptRet.x;
								if (rowMaxHeight < tableInfo.ptRet.y)
									rowMaxHeight = tableInfo.ptRet.y;
							}

							if (changeOldHTMLTagsToSpans(splitScratchBuf, htmlTexts[col], cmdDisplayListBuf)) {
								htmlTexts[col] = splitScratchBuf.toString();
								modified = true;
								// A row with at most one actual column also gets the converted
								// cell as its formattedText.
								if (mt.getActualColumnCount() <= 1)
									mt.formattedText = htmlTexts[col];
							}

							if (cellFont == null) {
								CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, pureTexts[col], stdLineUseBold,
										tableInfo.ptRet);
								if (preCalculatedWidths[col] < tableInfo.ptRet.x)
									preCalculatedWidths[col] = tableInfo.ptRet.x;
								if (rowMaxHeight < tableInfo.ptRet.y)
									rowMaxHeight = tableInfo.ptRet.y;
							}
						}
					}
				}
				// Rows without an old font tag are measured with the standard row fonts. Their
				// widths count, but they add no height to the table.
				if (!isSpecialFontRow) {
					for (int col = 0; col < colCount && col < pureTexts.length; col++) {
						CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, pureTexts[col], stdLineUseBold,
								tableInfo.ptRet);
						if (preCalculatedWidths[col] < tableInfo.ptRet.x)
							preCalculatedWidths[col] = tableInfo.ptRet.x;
					}
				}

				tableInfo.preCalculatedHeight += rowMaxHeight;
			}

			// calculate preCalculatedWidth
			tableInfo.preCalculatedWidth = 0;
			// Only the first colCount entries belong to this table. A reused array may be longer.
			for (int col = 0; col < colCount; col++)
				tableInfo.preCalculatedWidth += preCalculatedWidths[col];

			CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, stdLineLongest, stdLineUseBold, tableInfo.ptRet);
			if (tableInfo.preCalculatedWidth < tableInfo.ptRet.x)
				tableInfo.preCalculatedWidth = tableInfo.ptRet.x;
			tableInfo.preCalculatedHeight += tableInfo.ptRet.y * stdLineLineCount;
			return modified;
		}

		StringBuilder getSplitScratchBuf() {
			if (splitScratchBuf == null)
				splitScratchBuf = new StringBuilder();
			splitScratchBuf.setLength(0);
			return splitScratchBuf;
		}

		String[] getSplitterLinesBuf(int count) {
			// use at least eight
			count = Math.max(((count + 1) / 4) * 4, 8);
			if (spliterLines == null || spliterLines.length < count)
				spliterLines = new String[count];
			ImmConverterHelpers.initializeStrs(spliterLines);
			return spliterLines;
		}

		int[] getSpaceGapEnds(int count) {
			// use at least eight
			count = Math.max(count + 1, 8);
			if (spaceGapEnds == null || spaceGapEnds.length < count)
				spaceGapEnds = new int[count];
			ImmConverterHelpers.initializeInts(spaceGapEnds, -1);
			return spaceGapEnds;
		}

		void restoreCmdDisplayStrs(StringBuilder in_lineBuffer, int probeIndex, int maxColn) {
			if (cmdDisplayKeys.size() <= 0)
				return;

			final String maxColStr = "" + maxColn;
			// Only keys for this probe are restored. Each key replaces only its first occurrence
			// in the buffer.
			final String keyStarts = "CMD_DISPLAY_" + probeIndex + "x";
			for (int index = 0; index < cmdDisplayKeys.size(); index++) {
				String key = cmdDisplayKeys.get(index);
				if (!key.startsWith(keyStarts))
					continue;
				int start = in_lineBuffer.indexOf(key);
				if (start < 0)
					continue;
				int end = start + key.length();
				String value = parseResultMap.get(key);
				in_lineBuffer.replace(start, end, value);

				if (maxColn != 1 && probeIndex >= 0) {
					StringUtils.replaceSubStrAll(in_lineBuffer, "colspan=\"1\"", "colspan=\"" + maxColStr + "\"");
				}

				conditionallyRemoveTEXT_FLAGS(in_lineBuffer, start);
			}
		}

		// remove htmlBuf's words by subwordsLine
		static void removeWordsInSubStr(StringBuilder htmlBuf, int offset, String subwordsLine) {
			// The whole line is removed when it appears as one piece. Otherwise each
			// whitespace-separated word is removed at its first match at or after offset.
			int index = htmlBuf.indexOf(subwordsLine, offset);
			if (index >= 0) {
				htmlBuf.delete(index, index + subwordsLine.length());
			} else {
				// split subWordsLine and use two pointers
				index = StringUtils.skipSpacesForward(subwordsLine, 0);
				while (index >= 0 && index < subwordsLine.length()) {
					int start = index;
					while (index < subwordsLine.length() && " \n\r\t".indexOf(subwordsLine.charAt(index)) < 0)
						index++;
					if (start < index) {
						String word = subwordsLine.substring(start, index);
						int k = htmlBuf.indexOf(word, offset);
						if (k >= 0)
							htmlBuf.delete(k, k + word.length());
					}

					index = StringUtils.skipSpacesForward(subwordsLine, index);
				}
			}
		}

		/**
		 * Splits htmlStr into lines of about lineMaxLen visible characters and keeps the markup
		 * around each piece. The return value is the number of lines written, a final remainder
		 * line included.
		 */
		int breakIntoMultipleLines(String[] breakenLinesOut, String htmlStr, String pureText, int lineMaxLen) {
			StringBuilder htmlBuf = getSplitScratchBuf();

			int rowIndex = 0;
			int subIndex = htmlStr.indexOf(pureText);
			// The plain text appears unbroken in the HTML, so each piece is cut out by position.
			// For "<b>hello world</b>" with a break at 6, the first line is "<b>hello </b>".
			if (subIndex >= 0) {
				int lastStart = 0;
				int subEndIndex = subIndex + pureText.length();
				int realPos = getRealWordBreakPoint(pureText, 0, lineMaxLen);

				// Stops when the break point reaches the end of the text, when none is found, or
				// when the output array is full.
				while (realPos >= 0 && realPos < pureText.length() && rowIndex < breakenLinesOut.length) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);

					// the [0,lastStart) is already output
					if (lastStart > 0)
						htmlBuf.delete(subIndex, subIndex + lastStart);

					// extract the sub position
					if (realPos < pureText.length())
						htmlBuf.delete(subIndex + realPos - lastStart, subEndIndex - lastStart);

					breakenLinesOut[rowIndex] = htmlBuf.toString();
					rowIndex++;

					lastStart = realPos;
					realPos = getRealWordBreakPoint(pureText, realPos, lineMaxLen);
				}

				// Whatever is left after the last break becomes one more line.
				if (realPos >= pureText.length() && lastStart < pureText.length()) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);
					htmlBuf.delete(subIndex, subIndex + lastStart);
					if (rowIndex < breakenLinesOut.length)
						breakenLinesOut[rowIndex++] = htmlBuf.toString();
				}
			} else {
				// Tags split the plain text inside the HTML, so text outside the current piece is
				// removed word by word instead of by position.
				int lastStart = 0;
				int realPos = getRealWordBreakPoint(pureText, 0, lineMaxLen);
				while (realPos >= 0 && realPos < pureText.length() && rowIndex < breakenLinesOut.length) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);

					// the [0,lastStart) is already output
					if (lastStart > 0) {
						String subFront = pureText.substring(0, lastStart);
						removeWordsInSubStr(htmlBuf, 0, subFront);
					}

					// extract the sub position
					if (realPos < pureText.length()) {
						String subFront = pureText.substring(realPos);
						removeWordsInSubStr(htmlBuf, realPos, subFront);
					}

					breakenLinesOut[rowIndex] = htmlBuf.toString();
					rowIndex++;

					lastStart = realPos;
					realPos = getRealWordBreakPoint(pureText, realPos, lineMaxLen);
				}

				if (realPos >= pureText.length() && lastStart < pureText.length()) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);
					String subFront = pureText.substring(0, lastStart);
					removeWordsInSubStr(htmlBuf, lastStart, subFront);
					breakenLinesOut[rowIndex++] = htmlBuf.toString();
				}
			}

			return rowIndex;
		}
}


	// ---- nested class from ImmlToHtmlTableConverter.11.java


	public static class ConverterCache extends ConverterCacheBase
	{
		protected StringBuilder longestLeftColn = new StringBuilder();		// longest-left-coln
		protected StringBuilder longestRightColn = new StringBuilder();		// longest-right-coln
		
		protected int probeCount = 0;
		protected int totalStdRowCount = 0;
		protected int mainTableCount = 0;
		protected int maxProbeRowCount = 0;
		protected int stdRowHeight = 0;
		
		protected List<String> probeNames = new ArrayList<String>();
		
		private int lastMaxLen = 0;
	private int lastMinHeight = 0;
		private String lastLongestStr = "";
		private CmdDispNReasonCache cmdNReasonCache = null;
		private int noName_statsTableCount = 0;
		
		private StringBuilder mainOutBuf = new StringBuilder();
		private StringBuilder tableBuffer = new StringBuilder();
		private StringBuilder lineOutBuf = new StringBuilder();
		private StringBuilder probeContent = null;
		private String[] stats_scratchArray = null;
		
		private int[] localBuckets = new int[16];
		private int[] localPercents = new int[16];
		private String[] localLongestTexts = new String[16];
		private List<ImmConverterHelpers.HtmlTableInfo> localTbInfoList = new ArrayList<>();
		
		String STATUS_TITLE_PATTERN = "";
		String STATUS_TITLE_PATTERN_COLOR = "";
		
		void initialize(CSStyleFile _cssStyleFile)
		{
			cssStyleFile = _cssStyleFile;
			// The snapshot must be taken before longestSingleColn is cleared, because getRowMaxLen
			// reads it. needRecalculateSize compares the next pass against these values.
			if( longestSingleColn.length() > 0 )
			{
				lastMaxLen = getRowMaxLen();
				lastMinHeight = getMinimumTotalHeight();
			}
			lastLongestStr = longestSingleColn.toString();
			longestSingleColn.setLength(0);
			
			probeCount = 0;
			totalStdRowCount = 0;
			mainTableCount = 0;
			maxProbeRowCount = 0;
			
			noName_statsTableCount = 0;
			probeNames.clear();
			if( cmdNReasonCache != null )
				cmdNReasonCache.initialize(_cssStyleFile);
		}
		
		@Override
		public final void clear()
		{
			// initialize takes a snapshot that is then zeroed below, so after clear any non-zero
			// size counts as changed.
			initialize(cssStyleFile);
			longestLeftColn.setLength(0);
			longestRightColn.setLength(0);
			super.clear();
			
			lastMaxLen = 0;
			lastMinHeight=0;
			lastLongestStr = "";
			cmdNReasonCache = null;
			
			mainOutBuf.setLength(0);
			tableBuffer.setLength(0);
			lineOutBuf.setLength(0);
			if( probeContent != null )
				probeContent.setLength(0);
		}
		
		StringBuilder getTableBuffer( boolean resetContent )
		{
			// The table buffer is shared, and resetting it discards whatever a previous caller
			// left in it.
			if( resetContent )
				tableBuffer.setLength(0);
			return tableBuffer;
		}
		
		String getNoNameStatsTableId()
		{
			// Ids start at stats-table_1 and restart after initialize.
			noName_statsTableCount++;
			return "stats-table_"+noName_statsTableCount;
		}
		
		CmdDispNReasonCache getCmdNReasonCache()
		{
			// The detectors are created once and shared between this cache and the command/reason
			// cache.
			if( cmdNReasonCache == null )
			{
				cmdNReasonCache = new CmdDispNReasonCache(cssStyleFile, this);
				
				if( colonAlignedDetector == null )
					colonAlignedDetector = new ImmConverterHelpers.ColonAlignedDetector();
				if( spaceAlignedDetector == null )
					spaceAlignedDetector = new ImmConverterHelpers.SpaceAlignedDetector();
				if( bracketAlignedDetector == null )
					bracketAlignedDetector = new ImmConverterHelpers.BracketAlignedDetector();
				if( hyphenAlignedDetector == null )
					hyphenAlignedDetector = new ImmConverterHelpers.SymbolAlignedDetector();
				
				cmdNReasonCache.colonAlignedDetector = colonAlignedDetector;
				cmdNReasonCache.spaceAlignedDetector = spaceAlignedDetector;
				cmdNReasonCache.bracketAlignedDetector = bracketAlignedDetector;
				cmdNReasonCache.hyphenAlignedDetector = hyphenAlignedDetector;
			}
			return cmdNReasonCache;
		}
		
		ImmConverterHelpers.HtmlTableInfo getTableInfo( String tableId, int probeIndex, boolean bKeepSpaces  )
		{
			// Main tables use probeIndex -1, giving the suffix "#0". Probe n gets "#n+1".
			// isSizePrecalculated and finalizeTableInfos select tables by these suffixes.
			String key = tableId+"#"+(probeIndex+1);
			if( tableInfoMap.containsKey(key))
				return tableInfoMap.get(key);
			ImmConverterHelpers.HtmlTableInfo tbInfo = new ImmConverterHelpers.HtmlTableInfo(bKeepSpaces);
			tableInfoMap.put(key, tbInfo);
			return tbInfo;
		}
		
		void getPreCalculatedHeightWidth( Point ptRet  )
		{
			Set<String> keys = tableInfoMap.keySet();
			// x starts at -1 so callers can test x > 0 to learn whether any table had a
			// pre-calculated width. y sums heights only of those tables.
			ptRet.x = -1;
			ptRet.y = 0;
			
			for( String key : keys )
			{
				ImmConverterHelpers.HtmlTableInfo tableInfo = tableInfoMap.get(key);
				if( tableInfo.preCalculatedWidth > 0 )
				{
					if( ptRet.x < tableInfo.preCalculatedWidth )
						ptRet.x = tableInfo.preCalculatedWidth;
					ptRet.y += tableInfo.preCalculatedHeight;
				}
			}
		}
		
		boolean isCmdOrReasonTable( ImmConverterHelpers.HtmlTableInfo tableInfo )
		{
			// With no command/reason cache, every table is treated as one, so none is merged into
			// the longest single-column text.
			return ( cmdNReasonCache == null ||
				cmdNReasonCache.isCmdOrReasonTable(tableInfo)); 
		}
			
		void finalUpdateLogestSingleColStr()
		{
			Set<String> keys = tableInfoMap.keySet();
			
			for( String key : keys )
			{
				ImmConverterHelpers.HtmlTableInfo tableInfo = tableInfoMap.get(key);
				// The stacked ifs act as one AND of all three conditions.
				if( tableInfo != null && tableInfo.countCountForGlobalMaxCol() )
				if( tableInfo.preCalculatedWidth<0 ) // size not pre-calculated
				if( !isCmdOrReasonTable(tableInfo)) // not Command/Reason table
					tableInfo.mergeToExternMaxTexts(null, longestSingleColn);
			}
		}
		
		// Fills the column-percent and column-count placeholders in outBuff for the tables of one probe
		void finalizeTableInfos( int probeIndex, StringBuilder outBuff )
		{
			int rowCount=0, tableCount=0, k=0, col=0, maxCol=0, coln=0;
			ImmConverterHelpers.HtmlTableInfo tableInfo = null;
			StringBuilder lineBuf;
			
			Set<String> keys = tableInfoMap.keySet();
			String keyEnd = "#"+(probeIndex+1);
		
			localTbInfoList.clear();
					
			ImmConverterHelpers.initializeInts(localBuckets, 0);
	
			lineBuf = getLineBuffer(256);
			lineBuf.setLength(0);
		
			rowCount = 0; tableCount = 0; 
			maxCol = 0;
			// collect info. step 1
			for( String key : keys )
			{
				if( key.endsWith(keyEnd) )
				{
					tableInfo = tableInfoMap.get(key);
					if( tableInfo.countCountForGlobalMaxCol() )
					if( tableInfo.preCalculatedWidth<0 ) // size not pre-calculated
					if( !isCmdOrReasonTable(tableInfo)) // not Command/Reason table					
					{
						tableInfo.updateColumnBucket( localBuckets );
						localTbInfoList.add( tableInfo );
						coln = tableInfo.getColnCount();
						if( maxCol < coln )
							maxCol = coln;
					}
					rowCount += tableInfo.getRowCount();
					tableCount++;
				}
			}
			
			String longestLocal = "";
			
			// finalize output: collect info. step 2 and 3
			while(  localTbInfoList.size() > 0 && maxCol >= 2 )
			{
				ImmConverterHelpers.initializeStrs(localLongestTexts);
				lineBuf.setLength(0);
				
				// Only tables with exactly maxCol columns feed this set of percents. Narrower
				// tables are handled per column count below.
				for( k=0; k < localTbInfoList.size(); k++ )
				{
					tableInfo = localTbInfoList.get(k);
					if( tableInfo.getColnCount() == maxCol )
						tableInfo.mergeToExternMaxTexts( localLongestTexts, lineBuf );
				}

				if( ImmConverterHelpers.getRealContentCount( localLongestTexts ) > 0 )
				{
					ImmConverterHelpers.HtmlTableInfo.calculateColnPercents(localPercents,maxCol,localLongestTexts,lineBuf.toString() );
					finalizeBuffer( outBuff, maxCol,  localPercents );
				}
				// lineBuf is the shared line buffer and is overwritten on the next pass, so the
				// longest text is copied out with toString.
				if( longestLocal.length() < lineBuf.length() )
					longestLocal = lineBuf.toString();
								
				
				// This walks down from maxCol-1 to 2, and only for counts that some table uses.
				// Single-column placeholders are handled by the cleanup after the loop.
				for( col=maxCol-1; col>1; col--  )
                                    {
                                        if(
                                                
                                       (localBuckets[col] > 0)  )
					{
                                            
						ImmConverterHelpers.initializeStrs(localLongestTexts);
						
						lineBuf.setLength(0);
						
						for( k=0; k < localTbInfoList.size(); k++ )
						{
							tableInfo = localTbInfoList.get(k);
							if( tableInfo.getColnCount() == col )
								tableInfo.mergeToExternMaxTexts( localLongestTexts, lineBuf );
						}
						
						if( ImmConverterHelpers.getRealContentCount( localLongestTexts ) > 0 )
						{
                                                    
							ImmConverterHelpers.HtmlTableInfo.calculateColnPercents(localPercents,col,localLongestTexts,lineBuf.toString() );
							finalizeBuffer( outBuff, col,  localPercents );
						}
						if( longestLocal.length() < lineBuf.length() )
							longestLocal = lineBuf.toString();
					}
                                    }
				break;
			}			
			
			// clean up
			StringUtils.removeSubStrAll(outBuff, "colspan=\"$col1-max-colns$\"", 0);
			
			StringUtils.replaceSubStrAll(outBuff, "$col$coltotal$-max-colns$", ""+maxCol );
			updateLongestSingle( longestLocal, probeIndex );
			
			if( cmdNReasonCache != null && cmdNReasonCache.hasCmdNReasonTable() )
			{
				if( cmdNReasonCache.tempAttrList == null )
					cmdNReasonCache.tempAttrList = new ArrayList<String>();
				cmdNReasonCache.getCmdReasonTableList( cmdNReasonCache.tempAttrList, probeIndex );
				if( cmdNReasonCache.tempAttrList.size() > 0 )
				{
					// Command/reason tables are formatted to at least 44 characters per row.
					int maxRowLen = Math.max(longestLocal.length(), 44);
					StringBuilder tableBuffOut = getTableBuffer(true);
					// This returns the same lineOutBuf as lineBuf above; the 512 only matters if
					// the buffer is null.
					StringBuilder lineBuff = getLineBuffer(512);
					
					for( int index =0; index < cmdNReasonCache.tempAttrList.size(); index++ )
					{
						String tableKey = cmdNReasonCache.tempAttrList.get(index);
						// Only the first occurrence of each table key in outBuff is replaced.
						k = outBuff.indexOf(tableKey);
						if( k >= 0 )
						{
							int lineCount = cmdNReasonCache.formatReasonTableInfo(tableBuffOut,  probeIndex,tableKey, maxRowLen, lineBuff );
							outBuff.replace(k, k+tableKey.length(), tableBuffOut.toString() );
							rowCount += lineCount;
						}
					}

				}
			}
			
			// Main tables overwrite mainTableCount rather than add to it. Probe tables only update
			// the row counts.
			if( probeIndex < 0 )
				updateMainTableCount(tableCount);
			updateStdRowCount(rowCount,probeIndex);
		}
  
    /**
     * Placeholders take the form "$colNxK-percent$" for N columns. For N > 2, N must be below
     * percents.length, which is 16 for the local arrays. Wider tables keep their percent
     * placeholders, but the max-colns keys are still filled.
     */
    static void finalizeBuffer( StringBuilder outBuf, int maxCal, int[] percents  )
	{
		final int coln_minus_1 = maxCal-1;
		String colprefix = "$col"+maxCal;
		String colKey;
		if( maxCal > 0 )
		{
			if( maxCal == 1 && percents.length >= 1 )
			{
				StringUtils.replaceSubStrAll(outBuf, "$col1-percent$", "100" );
				StringUtils.replaceSubStrAll(outBuf, "$col1x1-percent$", "100" );
				// For single-column output, every right alignment in the whole buffer becomes
				// left.
				StringUtils.replaceSubStrAll(outBuf, "align=\"right\"", "align=\"left\"" );
			}
			else if( maxCal == 2 && percents.length >= 2  )
			{
				StringUtils.replaceSubStrAll(outBuf, "$col2x1-percent$", ""+percents[0] );
				StringUtils.replaceSubStrAll(outBuf, "$col2x2-percent$", ""+percents[1] );
			}
			else if( maxCal > 2 && maxCal < percents.length )
			{
				for( int k=0; k < maxCal; k++  )
				{
					colKey = colprefix+"x"+(k+1)+"-percent$";
					StringUtils.replaceSubStrAll(outBuf, colKey, ""+percents[k] );
				}
			}
					
			StringUtils.replaceSubStrAll(outBuf, colprefix+"-max-colns$", ""+maxCal );
			StringUtils.replaceSubStrAll(outBuf, colprefix+"-max-colns-minus1$", ""+coln_minus_1 );
		}
		
		StringUtils.replaceSubStrAll(outBuf, "$rlc-align$", "left" );
	}
		
		boolean detectTabularStructure( String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo  )
		{
			tableInfo.resetTextLineModifiedFlags();
			
			// This is read before loading, so a detector that worked on earlier content decides
			// the result when loading fails.
			String lastWorkedDector = tableInfo.getLastWorkedDetector();
			
			if( !loadIntoTableInfo( tableContent, tableInfo  ) )
				return (!lastWorkedDector.isEmpty());
			
			return detectTabularStructure(tableContent, lastWorkedDector, tableInfo, null)!=null;
		}
		
		
		StringBuilder getMainOutBuffer( int initialSize )
		{
			// The buffers are created at construction, so initialSize only applies if the field is
			// null. All callers share one instance of each buffer.
			if(  mainOutBuf == null )
			{
				initialSize = Math.max( 4096, initialSize );
				mainOutBuf = new StringBuilder(initialSize);
			}
			return mainOutBuf;			
		}
		
		StringBuilder getLineBuffer( int initialSize  )
		{
			if( lineOutBuf == null )
			{
				initialSize = Math.max( 1024, initialSize );
				lineOutBuf = new StringBuilder(initialSize);
			}
			return lineOutBuf;
		}
		
		StringBuilder getProbeContentBufferr( int initialSize  )
		{
			if( probeContent == null )
			{
				initialSize = Math.max( 2048, initialSize );
				probeContent = new StringBuilder(initialSize);
			}
			return probeContent;
		}
		
		String[] getStatsScratchArray( int size  )
		{
			// The array is at least 4 long, only ever grows, may be longer than asked, and keeps
			// old contents.
			if( size < 4 )
				size = 4;
			if(  stats_scratchArray == null || stats_scratchArray.length < size )
			{
				stats_scratchArray = new String[size];
			}
			return stats_scratchArray;
		}
		
		void updateStdRowCount( int rowCount, int probeIndex)
		{
			// Negative counts count as 0. Main rows accumulate, while probe rows keep only the
			// largest probe.
			if( rowCount < 0 )
				rowCount = 0;
			if( probeIndex < 0 )
				totalStdRowCount += rowCount;
			else if( maxProbeRowCount < rowCount )
				maxProbeRowCount = rowCount;
		}

		void updateMainTableCount( int tableCount)
		{
			mainTableCount = tableCount;	
		}
		
		void putProbeHtml( String probeName, String value )
		{
			// probeNames keeps first-insertion order. A repeated name replaces the HTML but keeps
			// its index.
			if( !probeNames.contains(probeName))
				probeNames.add(probeName);
			parseResultMap.put(probeName, value);
		}
		
		int getRowMaxLen()
		{
			final int len1 = longestLeftColn.length();
			final int len2 = (len1 + longestRightColn.length()+ "  ".length()) ;
			final int len3 = longestSingleColn.length();
			// Two-column rows count left + right + 2 separating spaces, compared against the
			// single-column text, plus 2 more. For example, left 10, right 20 and single 25 give 2
			// + max(32, 25) = 34.
			return "  ".length()+Math.max( len2, len3 );
		}
		
		void updateLongestLeft( String newStr, int probeIndex )
		{
			updateLogestStr(longestLeftColn, newStr, probeIndex );
		}
		
		void updateLongestRight( String newStr, int probeIndex )
		{
			updateLogestStr(longestRightColn, newStr, probeIndex );
		}
		
		private int getLeftPercent(CSStyleFile cssStyleFile, Point ptRet)
		{
			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			int leftLen= (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,longestLeftColn.toString()+"    ",false,ptRet);
			
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			int singleLen = (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,longestSingleColn.toString(),false,ptRet);
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			if( cmdNReasonCache != null  )
			{
				int singleLen2= (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,cmdNReasonCache.longestSingleColn.toString(),false,ptRet);
				if( singleLen2 > singleLen )
					singleLen = singleLen2;
			}
			int totalLen = leftLen+ (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,longestRightColn.toString()+"    ",false,ptRet);			
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			if( singleLen > totalLen )
			{
				// When the single-column text is wider than left plus right, the left column gets
				// half of the excess, rounded up, and the total grows to the single width. For
				// example, singleLen 100 and totalLen 80 add 10 to leftLen.
				leftLen += (singleLen - totalLen + 1)/2;
				totalLen = singleLen;
			}
			
			// Rounds leftLen*100/totalLen to the nearest integer, with exact halves rounding down.
			// For example, leftLen 31 and totalLen 80 give (3100+39)/80 = 39. The result is then
			// held within 15..85 so that neither column collapses.
			int leftPercent=  ( leftLen*100  + ((totalLen-1)/2))/totalLen;
			if( leftPercent < 15 )
				leftPercent = 15;
			else if( leftPercent > 85 )
				leftPercent = 85;
			
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			return leftPercent;
		}
		
		public int getProbeCount()
		{
			return probeNames.size();
		}
		
		public String getProbeHtml( String probeName )
		{
			if( !probeNames.contains(probeName) )
				return null;			
			return parseResultMap.get(probeName);
		}
		
		public synchronized String getProbeID( int probeIndex )
		{
			// Only the upper bound is checked here, so probeIndex must not be negative.
			if( probeIndex < probeNames.size() )
			{
				return probeNames.get(probeIndex);
			}
			return null;
		}
		
		public synchronized String getProbeHtml( int probeIndex )
		{
			if( probeIndex < probeNames.size() )
			{
				String name = probeNames.get(probeIndex);
				return parseResultMap.get(name);
			}
			return null;
		}
		
		public synchronized boolean hasProbeName( String probeName )
		{
			return  probeNames.contains(probeName);
		}
		
		private int getMinimumTotalHeight()
		{
			int mainTableHeaderHeight = mainTableCount*stdRowHeight * 2;
			
			// Each main table adds two header rows. Probe content reserves 4 extra rows over its
			// tallest probe. For example, 2 main tables, rowHeight 15, totalStd 6 and maxProbe 5
			// give 60 + 9*15 = 195.
			return mainTableHeaderHeight + (Math.max(totalStdRowCount, maxProbeRowCount+4)*stdRowHeight);
		}
		
		public synchronized boolean needRecalculateSize()
		{
			int newMaxLen = getRowMaxLen();
			if( newMaxLen != lastMaxLen )
				return true;
			return (( getMinimumTotalHeight() != lastMinHeight ));
		}
		
		public synchronized void resetLongestStrs()
		{
			longestLeftColn.setLength(0);
			longestRightColn.setLength(0);
			longestSingleColn.setLength(0);
			lastMaxLen = 0;
			lastMinHeight = 0;
		}
		
		public synchronized void externAdviseActualWidth( int actualWidth )
		{
			if( cmdNReasonCache != null )
				cmdNReasonCache.externSetActualWidth(actualWidth-5);
		}
		
		
		public synchronized boolean isSizePrecalculated(String tableId, int probeIndex)
		{
			if( probeIndex >= 0 )
			{
				Set<String> keys = tableInfoMap.keySet();
				String keyEnd = "#"+(probeIndex+1);
				
				for( String key : keys )
				{
					if( key.endsWith(keyEnd) )
					{
						ImmConverterHelpers.HtmlTableInfo tbInfo = tableInfoMap.get(key);
						if( tbInfo != null && tbInfo.preCalculatedWidth > 0 )
							return true;
					}
				}
			}
			else
			{
				String key = tableId+"#0";
				if( tableInfoMap.containsKey(key) )
				{
					ImmConverterHelpers.HtmlTableInfo tbInfo = tableInfoMap.get(key);
					if( tbInfo != null )
						return (tbInfo.preCalculatedWidth > 0);
				}
			}
			
			return false;
		}
		
		public synchronized int getTotalWidth( CSStyleFile cssStyleFile, int paddedTableWidth, Point ptRet)
		{
			int leftPercent = getLeftPercent(cssStyleFile,ptRet);
			
			finalUpdateLogestSingleColStr();
			
			String single = longestSingleColn.toString();
			if( cmdNReasonCache != null && cmdNReasonCache.longestSingleColn.length()>single.length())
				single = cmdNReasonCache.longestSingleColn.toString();
			
			int totalWidth = cssStyleFile.getStdRowMaxWidthHeight(longestLeftColn.toString()+"    ", longestRightColn.toString()+"    ",single,leftPercent,paddedTableWidth,ptRet);
			
			// The row height measured for the full row replaces any height collected in
			// getLeftPercent.
			stdRowHeight = ptRet.y;
			
			int totalHeight = getMinimumTotalHeight();
			
			getPreCalculatedHeightWidth( ptRet );
			if( ptRet.x > 0 )
			{
				if( totalWidth < ptRet.x )
					totalWidth = ptRet.x;
				
				totalHeight += ptRet.y;
			}
			
			// ptRet is reused for output: x carries the total height and y the standard row
			// height, while the width is the return value.
			ptRet.x = totalHeight;
			ptRet.y = stdRowHeight;
			return totalWidth;			
		}
}

	
	public static void main(String[] args) {
	
		CSStyleFile.saveSystemDefaults(Color.white,null);
		CSStyleFile cssStyleFile = CSStyleFile.getStyleFile();
		ConverterCache convCache = new ConverterCache();
		
		String textFilePath = "C:\\work\\BUG_FIXING\\Bug#17827\\StatusWin_OLD - Copy (21).HTML";

		String newFileName = "output";
			int k = textFilePath.lastIndexOf(File.separator);
			if( k>=0 )
			{
				newFileName = textFilePath.substring(k+1);
				k = newFileName.lastIndexOf('.');
				if( k>=0 )
					newFileName = newFileName.substring(0, k);
			}
			
			newFileName += "_out.html";
			
			String oldHMLText = StringUtils.getContentOfTextFile(textFilePath, "<br>");
			StringBuilder outBuffer = convCache.getMainOutBuffer(4096);
			convertIMMLtoHtmlTableJFX( outBuffer, oldHMLText, cssStyleFile, convCache );	
	}
}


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

}

/*
 * Shows IMML text as read-only HTML tables in a Swing editor pane. setText and setImmlText pass
 * the IMML to ImmlToHtmlTableConverter, which returns the HTML and also fills showhideRows with
 * each probe's full table rows, the probe count and column width hints; the pane keeps the HTML in
 * htmlText. showHideProbeButton, given a probe's link id, swaps that probe's table in htmlText
 * between its head row and its cached full rows. After a content change, internalCheckSize widens
 * the preferred size from the width hints and tells the size listener. The copy actions flatten
 * htmlText and the cached rows to plain text, and all edits of htmlText and showhideRows hold the
 * pane's monitor.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.IMMLContentPaneSizeListener;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.swing.action.PageSetupAction;
import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.intermapper.text.ImmlToHtmlTableConverter;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;

/**
 * A JEditorPane that displays IMML text converted to HTML tables.
 */
public class IMMLToTablePane extends JEditorPane implements CaretListener, StatusPaneBase {
    
    
    // --- store the html text 
    
    protected String htmlText = "";
    /**
     * Installed again before every HTML load; its view factory holds the recolored arrow images
     * and the cached probe status images.
     */
    protected ImmlHTMLEditorKit htmlEditkit = new ImmlHTMLEditorKit();
    protected String lastUsedText = "";
    
    
    
    /** Cached HTML of the rows that can be shown / hidden, together with
     * their showing state and layout values, keyed by id.
     */
    private Map<String, String> showhideRows = new HashMap<String, String>();
    
    /** This object is used to notify content pane size change */
    private IMMLContentPaneSizeListener immlPaneSizeListener = null;
    
    /**
     * Static, so a single instance and its currentLink and isPopup state are common to every pane
     * that uses it.
     */
    private static final MouseInputListener selectionListener = new SelectionListener();
    
    /**
     * An identity transform with antialiasing and fractional metrics on, used to measure text
     * without a Graphics object.
     */
    private static AffineTransform aftransform = new AffineTransform();
    private static FontRenderContext std_frc = new FontRenderContext(aftransform, true, true);
    
    /** The style file, loaded with index -1 on first use */
    private static CSStyleFile cssStyleFile = null;

    /**
     * Width and height of the right-arrow image; the constructor overwrites them from the loaded
     * image, and showHideProbeButton writes them into the arrow cell's width and height
     * attributes.
     */
    private static int ARROW_IMAGE_WIDTH = 8;
    private static int ARROW_IMAGE_HEIGHT = 13;
    
    /**
     * Create a jeditor pane for IMML tables
     */
    public IMMLToTablePane() {
        // The other constructor ignores its flag, so this is the same as passing true.
        this (false);
    }
    /**
     * Create a jeditor pane for IMML tables
     * 
     * @param wraptext currently unused
     */
    public IMMLToTablePane(boolean wraptext) {
        setSelectionColor(UIManager.getColor("TextPane.selectionBackground"));
        // A new empty ActionMap replaces the default one, so only the copy, copy-as-HTML, page
        // setup and print actions put here are reachable through it; the popup menu is built later
        // from this same map.
        ActionMap actionMap = new ActionMap();
        setActionMap(actionMap);
        // Keystrokes in this map fire whenever the pane's window has focus, not only when the pane
        // itself does.
        InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // Looks up shortcuts for the "contextual_edit" menu; ContextualMenuListener later builds
        // its popup with the same arguments.
        MenuBuilder menubarFactory = new MenuBuilder(actionMap, "contextual_edit", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
        Action action = new CopyAction(this);
        // The action's name is the key in both the action map and the input map, which is how the
        // keystroke reaches the action.
        Object cmd = action.getValue(javax.swing.Action.NAME);
        actionMap.put(cmd, action);
        KeyStroke keystroke = menubarFactory.getItemShortcut("copy");
        // With no shortcut defined, the action can still be reached through the action map, for
        // example from the popup menu.
        if(keystroke != null) inputMap.put(keystroke, cmd);
        
        action = new CopyAsHtmlAction(this);
        cmd = action.getValue(javax.swing.Action.NAME);
        actionMap.put(cmd, action);
        keystroke = menubarFactory.getItemShortcut("copy_html");
        if(keystroke != null) inputMap.put(keystroke, cmd);
        
        // The page setup and print actions get the same setup object and no keystroke bindings.
        PrintPageSetup printPageSetup = DefaultPrintPageSetup.getDefaultPrintPageSetup();
        action = new PageSetupAction(printPageSetup);
        cmd = action.getValue(javax.swing.Action.NAME);
        actionMap.put(cmd, action);
        
        action = new PrintComponentAction(this, null, printPageSetup);
        cmd = action.getValue(javax.swing.Action.NAME);
        actionMap.put(cmd, action);
        
        // Replaces the kit made by the field initializer before it is installed.
        htmlEditkit = new ImmlHTMLEditorKit();
        setContentType("text/html");
        setEditorKit(htmlEditkit);
        setEditable(false);
        
        // Shows the context menu built from this pane's action map on a popup-trigger press or
        // release.
        addMouseListener(new ContextualMenuListener(this));
        // caretUpdate only reads the event source, so caret moves have no visible effect.
        addCaretListener(this);
        
        try {
            String sUserDir = System.getProperty("user.dir");
            // The cast needs ImmlHTMLEditorKit to return its MyViewFactory; any exception in this
            // block, a ClassCastException included, is swallowed and skips the image setup.
            ImmlHTMLEditorKit.MyViewFactory viewFactory = (ImmlHTMLEditorKit.MyViewFactory)htmlEditkit.getViewFactory();
            viewFactory.setAlterImagePath("/com/dalteren/resource");
            
            // Static and loaded once, by the first pane constructed, then shared by every later
            // pane.
            if (cssStyleFile == null) {
                cssStyleFile = CSStyleFile.getStyleFile(-1);
            }
            
            // --- get different colors for icons
            String colorStr = cssStyleFile.getMemberProbeFrgColorStr();
            // Arrow images are recolored only when the style file gives a probe foreground color;
            // otherwise the view factory keeps its own images.
            if (colorStr != null && ! colorStr.isEmpty()) {
                Color oldFgColor = Color.black;
                Color fgcolor = StringUtils.strToAwtColor(colorStr, Color.white);
                Color oldBkColor = Color.white;
                String bkColorStr = cssStyleFile.getMemberProbeBkgColorStr();
                Color bkColor = StringUtils.strToAwtColor(bkColorStr, Color.white);
                // Index 0 names the right-arrow image, index 1 the down-arrow image; recolored
                // copies are cached under the same resource path, so later lookups of that path
                // get them.
                String imageFile = "/com/dalteren/resource/" + ImmlToHtmlTableConverter.getRowShowingHidingImage(0);
                // --- right arrow image
                Image rightArrow = ImmlHTMLEditorKit.loadImageWithColors(imageFile, fgcolor, oldFgColor, bkColor, oldBkColor);
                if (rightArrow != null) viewFactory.putCachedImage(imageFile, rightArrow);
                // --- down arrow image, the right arrow rotated if possible
                Image rightDown = null;
                imageFile = "/com/dalteren/resource/" + ImmlToHtmlTableConverter.getRowShowingHidingImage(1);
                // Only a BufferedImage can be measured and rotated; its size becomes the shared
                // arrow size used by showHideProbeButton.
                if (rightArrow instanceof BufferedImage) {
                    BufferedImage bfImage = (BufferedImage)rightArrow;
                    ARROW_IMAGE_WIDTH = bfImage.getWidth();
                    ARROW_IMAGE_HEIGHT = bfImage.getHeight();
                    // A 90 degree turn swaps the sides, so an 8 by 13 right arrow gives a 13 by 8
                    // down arrow drawn from the same recolored pixels.
                    rightDown = ImmlHTMLEditorKit.rotateImage90Degree(bfImage);
                }
                // Without a rotated image, the down-arrow file is loaded and recolored the same
                // way.
                if (rightDown == null) rightDown = ImmlHTMLEditorKit.loadImageWithColors(imageFile, fgcolor, oldFgColor, bkColor, oldBkColor);
                if (rightDown != null) viewFactory.putCachedImage(imageFile, rightDown);
                // The view factory keeps these colors as well as the cached images.
                viewFactory.setImageColors(fgcolor, bkColor);
            }
        }
        catch(Exception ex) {
            // --- ... continue
        }
        
        // --- get font width / height
        
        int fontSize = 8;
        Font font = getFont();
        if (font != null) fontSize = font.getSize();
        if (fontSize > 16) fontSize=16;
        
        LineMetrics lineMetrics = font.getLineMetrics("ABCD", std_frc);
        fontSize = (int)(lineMetrics.getHeight() + 0.5);
        // The pane background follows the style file's body background, with white passed as the
        // default.
        Color bkColor = cssStyleFile.getBodyBkgColor(Color.white);
        setBackground(bkColor);
    }

    /**
     * Only evaluates the source's string form; nothing is stored or changed.
     */
    public void caretUpdate(CaretEvent e) {
        e.getSource().toString();
    }
    
    /**
     * The listener gets the new size from internalCheckSize; show/hide changes schedule that check
     * only when a listener is set.
     */
    public void SetContentPaneSizeListener(IMMLContentPaneSizeListener listener) {
        immlPaneSizeListener = listener;
    }
    
    /**
     * Get the real content of the IMML content panel on display, with all
     *  possible update of status in "exposing / collapsing"
     *
     * @return realtime content of the IMML text pane 
     */
    private String packContentAsText() {
        // Holds the pane's monitor so htmlText and showhideRows can't be swapped by
        // showHideProbeButton or setImmlText while they are read.
        synchronized (this) {
            // --- pack the content
            Point ptMaxLeftLens = new Point(0, 0);
            int actualMaxLeftLen = 0;
            // Capacity is a guess at half the HTML length; the builder also serves as scratch
            // space below.
            StringBuilder builderOut = new StringBuilder(htmlText.length() / 2);
            // Anything before the first table tag is left out of the copied text.
            int tableStart = StringUtils.firstPosOfHtmlTag(htmlText, 0, "table");
            // Attribute that marks the start of the member-probe section in the converted HTML.
            String probeStartTag = "class=\"-member-probes\"";
            int probeStartIndex = htmlText.indexOf(probeStartTag, tableStart);
            String contentAsText = "";
            // Without a probe section, every table from the first one is flattened with ": "
            // between the two columns and "\n" between rows; ptMaxLeftLens.x receives the longest
            // left part.
            if (probeStartIndex < 0) {
                // --- has no probes, just output the regions and multi-column table contents
                String realContent = htmlText.substring(tableStart);
                ImmlToHtmlTableConverter.packHtmlAsPlainText(builderOut, realContent, ": ", "\n", 44, ptMaxLeftLens);
                contentAsText = builderOut.toString();
                if (actualMaxLeftLen < ptMaxLeftLens.x) actualMaxLeftLen = ptMaxLeftLens.x;
            }
            else {
                // Moves back to the table tag holding the probe marker, so only the tables before
                // the probes are flattened here; probe text comes from showhideRows, which keeps
                // each probe's full rows even while it is collapsed on screen.
                probeStartIndex = StringUtils.lastPosOfHtmlTagBack(htmlText, probeStartIndex, "table");
                contentAsText = htmlText.substring(tableStart, probeStartIndex);
                ImmlToHtmlTableConverter.packHtmlAsPlainText(builderOut, contentAsText, ": ", "\n", 44, ptMaxLeftLens);
                contentAsText = builderOut.toString();
                if (actualMaxLeftLen < ptMaxLeftLens.x) actualMaxLeftLen = ptMaxLeftLens.x;
                int numProbes = 0;
                // Probe count the converter put in showhideRows; a missing or unparsable value
                // means no probe text is added.
                String strNumProbes = showhideRows.get("number-of-probes:");
                if (strNumProbes != null) numProbes = StringUtils.strToInt32(strNumProbes, 0);
                if (numProbes > 0) {
                    // With 3 probes this adds a localized title such as "Member Probes (3)", then
                    // blocks numbered "1. ", "2. " and "3. "; an empty cached entry is skipped,
                    // but its number is still used up.
                    String memberProbes = ImmlToHtmlTableConverter.getLocalizedStatusTitle("Member Probes", false);
                    if (memberProbes != null && ! memberProbes.isEmpty()) {
                        memberProbes = memberProbes + " (" + numProbes + ")";
                        contentAsText += "\n\n" + memberProbes;
                    }
                    for (int probeIndex = 1; probeIndex <= numProbes; probeIndex++) {
                        String probeIDStr = "member-probe" + probeIndex;
                        String probeHtmlStr = showhideRows.get(probeIDStr);
                        if (probeHtmlStr == null || probeHtmlStr.isEmpty()) continue;
                        ImmlToHtmlTableConverter.packHmtlTablelAsPlainText(builderOut, probeHtmlStr, ": ", "\n", 44, ptMaxLeftLens);
                        if (actualMaxLeftLen < ptMaxLeftLens.x) actualMaxLeftLen = ptMaxLeftLens.x;
                        contentAsText += "\n\n" + probeIndex +". " + builderOut.toString();
                    }
                }
            }
            // Example: a longest left part of 30 characters removes a run of 12 spaces from every
            // line that starts with one.
            if (actualMaxLeftLen < 42) {
                // --- remove unneeded spaces...
                String spacesToRemove = ImmlToHtmlTableConverter.getPaddedSpaces(42 - actualMaxLeftLen);
                // Reuses the builder as scratch space, because removeSubStrsAtLineStart works on a
                // StringBuilder.
                builderOut.replace(0, builderOut.length(), contentAsText);
                StringUtils.removeSubStrsAtLineStart(builderOut, spacesToRemove);
                contentAsText = builderOut.toString();
            }
            return contentAsText;
        }   // synchronized (this)
    }
    
    /**
     * Get the content of the IMML content panel as HTML. Not implemented,
     *  always returns an empty string.
     *
     * @return an empty string
     */
    private String packContentAsHtml() {
        return "";
    }
    
    /**
     * Get the selection plain text.
     */
    public String getSelectedText() {
        
        // Selection offsets count characters of the document model, so they are applied to the
        // document's text and not to htmlText.
        int selStart = this.getSelectionStart();
        int selEnd = this.getSelectionEnd();
        String selText;
        try {
            selText = getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException e) {
            selText = "";
        }
        // Empty, reversed or failing selections give "". Clamping example: a 10-character document
        // with a selection from 3 to 20 returns the characters from 3 to 9.
        if (selText == null || selStart >= selEnd || selText.length() <= 0) selText = "";
        else {
            if (selStart < 0) selStart = 0;
            if (selEnd < selStart) selEnd = selStart;
            if (selEnd > selText.length()) selEnd = selText.length();
            if (selEnd > selStart) selText = selText.substring(selStart, selEnd);
            else selText = "";
        }
        return selText;
    }
    
    /**
     * Get the HTML text of the edit pane.
     */
    public String getText() {
        // Returns the converted HTML as it stands after any show/hide changes, not the IMML passed
        // to setText.
        return htmlText;
    }
    
    /** Release the held HTML text.
     */
    public void dispose() {
        // getText returns null after this, until setImmlText stores new HTML.
        htmlText = null;
    }
    
    /**
     * Copy all texts of the edit pane in HTML format.
     */
    public void copyAsHtml() {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        if (clipboard != null) {
            // packContentAsHtml returns an empty string, so copyTextToClipboard beeps and the
            // clipboard is left unchanged.
            String selText = packContentAsHtml();
            copyTextToClipboard(clipboard, selText);
        }
    }
    
    /**
     * Copy all texts of the edit pane in plain text.
     */
    public void copy() {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        if (clipboard != null) {
            // Copies the whole flattened content, whatever is selected.
            String selText = packContentAsText();
            copyTextToClipboard(clipboard, selText);
        }
    }
    
    /** Copy plain text to the clip board, retrying while the clipboard is busy.
     */
    private void copyTextToClipboard(Clipboard clipboard, String selText) {
        // Empty text or a missing clipboard gives a beep and no copy.
        if (selText == null || selText.length() <= 0 || clipboard == null) {
            getToolkit().beep();
            return;
        }
        // The same StringSelection serves as the contents and as their clipboard owner.
        StringSelection contents = new StringSelection(selText);
        // No other code notifies this private lock, so each wait runs for its full delay unless
        // the thread is interrupted.
        Object lock = new Object();
        long delay = 1000;
        // At most three tries. Each IllegalStateException from a busy clipboard waits for the
        // delay and then doubles it: 1000, then 2000, then 4000 ms. Success sets i to 3 to leave
        // the loop, and after three failures the text is not copied and nothing is reported.
        for (int i = 0; i < 3; i++) {
            try {
                clipboard.setContents(contents, contents);
                i = 3;
            } catch (IllegalStateException cantuse) {
                synchronized (lock) {
                    try {
                        lock.wait(delay);
                    } catch (InterruptedException e) {
                    }
                    delay += delay;
                }
            }
        }
    }
    
    
    
    /*######################################################################################*/
    /*##########  Part 1: Handle of editor pane content change ##########*/
    /*######################################################################################*/
    
    /**
     * Add a change listener.
     */
    public synchronized void addChangeListener(ChangeListener listener) {
        // Change listeners share JComponent's listenerList with the hyperlink listeners, told
        // apart by their class key.
        listenerList.add(ChangeListener.class, listener);
    }
    
    /**
     * Remove a change listener. 
     */
    public synchronized void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }
    
    /*######################################################################################*/
    /*##########  Part 2: Handle of Hyperlinks like URL, show / hide blocks, etc ##########*/
    /*######################################################################################*/
    
    /** Adds a HyperlinkListener to the editor.
     */
    public synchronized void addHyperlinkListener(HyperlinkListener listener) { 
        listenerList.add(HyperlinkListener.class, listener);
    }

    /** Removes a HyperlinkListener from the editor.
     */
    public synchronized void removeHyperlinkListener(HyperlinkListener listener) {
        listenerList.remove(HyperlinkListener.class, listener);
    }

    /** Calls the <code>hyperlinkUpdate</code> method for every listener
     * registered for HyperlinkEvents.
     *
     * @param      e   The HyperlinkEvent.
     */
    public void fireHyperlinkUpdate(HyperlinkEvent e) {
        // Guaranteed to return a non-null array
        Object[] listenerslist = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listenerslist.length-2; i>=0; i-=2) {
            // The list alternates class and listener entries, so stepping back by two from the end
            // visits each listener, the newest first.
            if (listenerslist[i] == HyperlinkListener.class) {
                ((HyperlinkListener)listenerslist[i+1]).hyperlinkUpdate(e);
            }
        }
    }
    
    /** Get the position of the "table" tag before the link with the given
     *  show / hide id. ptRet receives that position in x and the end of the
     *  row holding the link in y.
     */
    static int getProbeHeadPosInCurrentText(String wholeHtml, String showHideId, Point ptRet) {
        // --- look for the showhide id tag...
        String search = "<a href=\"" + showHideId + "\"";
        // Example: the id "#href_member-probe2" searches for <a href="#href_member-probe2" in the
        // HTML.
        int index = wholeHtml.indexOf(search);
        int endIndex = -1;
        if (index >= 0) {
            // y ends just past the </tr> that closes the link's row; x moves back to the opening
            // table tag that encloses the link. If the link is absent, both stay -1.
            endIndex = wholeHtml.indexOf("</tr>", index);
            endIndex += "</tr>".length();   // skip past the end of the row
            index = StringUtils.lastPosOfHtmlTagBack(wholeHtml, index, "table");
        }
        if (ptRet != null) {
            ptRet.x = index;
            ptRet.y = endIndex;
        }
        return index;
    }
    
    /** Handle the button click for show / hide button for member probes' 
     *   tables.
     */
    public void showHideProbeButton(String showHideId) {
        
        // Holds the pane's monitor while htmlText and the probe's state in showhideRows are
        // changed together. Cached rows are keyed by the id without its six-character "#href_"
        // prefix, so "#href_member-probe2" reads "member-probe2".
        synchronized (this) {
            int showingHide = -1;
            
            // --- the rows are cached under the id without the "#href_" prefix
            String probeId = showHideId.substring("#href_".length());
            
            // --- Get the head of the probe section
            Point ptRet = new Point(0, 0);
            int startIndex = getProbeHeadPosInCurrentText(htmlText, showHideId, ptRet);
            // No link with this id in the current HTML means nothing changes.
            if (startIndex < 0) return;
            // The section head runs from the probe table's opening tag to the end of the row
            // holding the arrow link.
            String probeSectionHead = htmlText.substring(startIndex, ptRet.y);
            // End of the probe's table, past its closing tag; savedSecond starts here, so the
            // whole old table is replaced.
            int tableEndIndex = htmlText.indexOf("</table>", ptRet.y);
            if (tableEndIndex >= 0) tableEndIndex += "</table>".length(); // remove </table> as well
            
            // --- get status
            String showHideStr = showhideRows.get(probeId + "_SHOWING");
            // State 1 shows the full table and state 0 only its head. Stored state takes priority;
            // without it, the state is read from which arrow image the head shows, and an unknown
            // state (-1) leaves the HTML unchanged.
            if (showHideStr != null && ! showHideStr.isEmpty()) showingHide = StringUtils.strToInt32(showHideStr, -1);
            if (showingHide < 0) showingHide = ImmlToHtmlTableConverter.getRowShowingHidingIndex(probeSectionHead);
            if (showingHide >= 0) {
                // --- get other part of html source
                String savedFirst = htmlText.substring(0, startIndex);
                String savedSecond = htmlText.substring(tableEndIndex);
                
                // --- original / replace images
                String oldImage = ImmlToHtmlTableConverter.getRowShowingHidingImage(showingHide);
                // The image for the current state is swapped for the image of the opposite state:
                // 0 becomes 1 and 1 becomes 0.
                String newImage = ImmlToHtmlTableConverter.getRowShowingHidingImage(1 - showingHide);
                
                showingHide = 1 - showingHide;
                showhideRows.put(probeId + "_SHOWING", "" + showingHide);
                
                // --- show the table, that is, restore the hidden table
                if (showingHide == 1) {  // restore the table for this probe
                    // Showing: the cached full table for this probe replaces the whole section,
                    // with its arrow changed to the down image.
                    String wholeSubRows = showhideRows.get(probeId);
                    StringBuilder builder = new StringBuilder(wholeSubRows);
                    StringUtils.replaceSubStrAll(builder, oldImage, newImage);
                    // The down arrow is the right arrow turned 90 degrees, so the cell gets the
                    // height as its width: 8 by 13 becomes width 13, height 8.
                    StringUtils.setHtmlAttribute(builder, 0, "td", "width", "href_member-probe", ARROW_IMAGE_HEIGHT);
                    StringUtils.setHtmlAttribute(builder, 0, "td", "height", "href_member-probe", ARROW_IMAGE_WIDTH);
                    // The IMML editor kit is installed again before parsing, so its view factory
                    // draws the cached arrow images.
                    setContentType("text/html");
                    setEditorKit(htmlEditkit);
                    setEditable(false);
                    if (startIndex >= 0) {
                        builder.append(savedSecond);
                        htmlText = savedFirst + builder.toString();
                        // super.setText is needed because this class's setText treats its argument
                        // as IMML and would convert it again.
                        super.setText(htmlText);
                        updateUI();
                        
                        // The minimum is pinned to the new preferred size; the width check runs
                        // later on the event thread, once this layout is done.
                        Dimension sz = getPreferredSize();
                        setMinimumSize(sz);
                        if (immlPaneSizeListener != null) SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                internalCheckSize();
                            }
                        });
                    }
                }
                // --- hide the table, that is, keep only the head of the section
                else if (showingHide == 0) {
                    setContentType("text/html");
                    setEditorKit(htmlEditkit);
                    setEditable(false);
                    // Hiding: only the head row is kept, and a closing table tag is appended
                    // because the head ends at its row.
                    StringBuilder builder = new StringBuilder(probeSectionHead);
                    StringUtils.replaceSubStrAll(builder, oldImage, newImage);
                    // The right arrow is not rotated, so the cell keeps the arrow's own width and
                    // height.
                    StringUtils.setHtmlAttribute(builder, 0, "td", "width", "href_member-probe", ARROW_IMAGE_WIDTH);
                    StringUtils.setHtmlAttribute(builder, 0, "td", "height", "href_member-probe", ARROW_IMAGE_HEIGHT);
                    builder.append("\n</table>\n");
                    builder.append(savedSecond);
                    htmlText = savedFirst + builder.toString();
                    super.setText(htmlText);
                    updateUI();
                    
                    Dimension sz = getPreferredSize();
                    setMinimumSize(sz);
                    if (immlPaneSizeListener != null) SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            internalCheckSize();
                        }
                    });
                    
                }
            
            } // else, do nothing
        }   // synchronized (this)
    }
    
    /** Called for "show" / "hide" links. Does nothing.
     */
    public void toggleVisible(String block) {
        
    }
    
    /**
     * Set the content of the editor.
     *
     * @param txt this is IMML text
     */
    public void setText(String txt) {
        // A null text becomes an empty array, so the converter gets input of length 0.
        setImmlText(txt != null ? txt.toCharArray() : new char[0]);
    }
    
    
    /**
     * Set the content of the editor.
     *
     * @param txt the content.
     */
    public void setImmlText(final char[] txt) {
        // Holds the pane's monitor while the converter refills showhideRows with the probe rows,
        // count and width hints for the new content and returns the HTML.
        synchronized (this) {
            // --- Using the table method...
            String debugHtml = ImmlToHtmlTableConverter.convertIMMLtoHTMLTable(txt, 0, txt.length, showhideRows, cssStyleFile);
            
            try {
                
                setContentType("text/html");
                setEditorKit(htmlEditkit);
                
                // --- test is there any probe displayed?
                if (debugHtml.indexOf("class=\"-member-probes\"") >= 0) {
                    // --- getting a view factory to cache probe images
                    ImmlHTMLEditorKit.MyViewFactory viewFactory = (ImmlHTMLEditorKit.MyViewFactory)htmlEditkit.getViewFactory();
                    // Probe status images are cached only when the converted HTML has a
                    // member-probe section.
                    if (viewFactory != null) ImmlToHtmlTableConverter.casheProbeStatusImages("/com/dalteren/resource/", viewFactory);
                }
                // Parses the converted HTML through JEditorPane itself, avoiding this class's IMML
                // setText.
                super.setText(debugHtml);
                
                // htmlText changes only after parsing; an exception anywhere in this block is
                // swallowed and leaves htmlText at its previous value.
                htmlText = debugHtml;
                Dimension sz = getPreferredSize();
                setMinimumSize(sz);
                updateUI();
                // A size check is scheduled after every new content, whether or not a size
                // listener is set.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        internalCheckSize();
                    }
                });
                
            } catch (Exception e1) {
            }
        }   // synchronized (this)
    }
    
    /**
     * Set the content of the editor. The title and display flag are ignored.
     *
     * @param txt the content.
     */
    public void setImmlText(char[] txt, String title, boolean display) {
        // The title and display flag are dropped on the way to setImmlText(char[]).
        setImmlText(txt, title);
    }
    
    /** Because new content has been added, or new formatted table, need to 
     *   check if the size is enough to show all contents in a single screen.
     */
    private void internalCheckSize() {
        Dimension sz = getPreferredSize();
        
        // Width hints that the converter put in showhideRows; a missing or unparsable column
        // percent gives 50.
        String longestLeftStr = showhideRows.get("longestStrLeft");
        String longestRightStr = showhideRows.get("longestStrRight");
        String longestOneColnStr = showhideRows.get("longestStrSingle");
        String leftPercentStr = showhideRows.get("first_col_percent");
        int leftPercent = StringUtils.strToInt32(leftPercentStr, 50);
        int totalWidth = cssStyleFile.getStdRowMaxWidthHeight(
                    longestLeftStr + ":    ", longestRightStr + "    ",
                    longestOneColnStr + "    ", leftPercent, 40, null);
        // Example: a measured width of 320 becomes 320 * 41 / 32 = 410. Because sz is the current
        // preferred size, this step never makes the pane narrower.
        totalWidth = Math.max(sz.width, totalWidth * 41 / 32);  // add a margin to the measured width
        Dimension dmNewSize = new Dimension(totalWidth, sz.height);
        
        setPreferredSize(dmNewSize);
        updateUI();
        
        if (immlPaneSizeListener != null) {
            Rectangle visibleRectangle = null;
            boolean noScrollbars = true;
            // The listener gets the new size, a null visible rectangle and true for no scrollbars.
            immlPaneSizeListener.onContentSizeChange(dmNewSize, visibleRectangle, noScrollbars);
        }
    }
    
    /**
     * Return the minimum size, which is the preferred size.
     */
    public Dimension getMinimumSize() {
        // Together with the setMinimumSize calls, this stops layouts from shrinking the pane below
        // its preferred size.
        return getPreferredSize();
    }
    
    
    /**
     * A mouse listener that tracks the link under the mouse and fires
     * hyperlink events.
     */
    protected static class SelectionListener extends MouseInputAdapter {
        
        /**
         * Link last reported as entered; a new link is compared with it ignoring case.
         */
        private String   currentLink;
        /**
         * Whether the last press was a popup trigger, so its release isn't taken as a link action.
         */
        private boolean isPopup;

        public void mousePressed(MouseEvent e) {
            isPopup = e.isPopupTrigger();
            // Only a plain left press updates the tracked link.
            if (!isPopup && SwingUtilities.isLeftMouseButton(e)) {
                IMMLToTablePane pane = (IMMLToTablePane)e.getSource();
                String newLink = getLink(pane, e);
                setLink(pane, newLink);
            }
        }
        
        public void mouseReleased(MouseEvent e) {
            // A release counts only if neither the release nor the press before it was a popup
            // trigger; the body then takes no action.
            if (!e.isPopupTrigger() && !isPopup && SwingUtilities.isLeftMouseButton(e)) {
                IMMLToTablePane pane = (IMMLToTablePane)e.getSource();
                if (currentLink == null) {
                }
            }
        }
        
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                IMMLToTablePane pane = (IMMLToTablePane)e.getSource();
                String link = getLink(pane, e);
                if (link != null) {
                    URL url = null;
                    if (link.length() > 0) {
                        // Example: "#show:details" gives action "show" and block "details", which
                        // go to toggleVisible without firing an event. Any other link is tried as
                        // a URL; a malformed one still fires ACTIVATED, with a null URL and the
                        // link text.
                        Pattern regex = Pattern.compile("^#(.+):([^:\\\\]+)$");
                        Matcher m = regex.matcher(link);
                        if (m.matches()) {
                            String action = m.group(1);
                            if("show".equalsIgnoreCase(action) || "hide".equalsIgnoreCase(action)) {
                                pane.toggleVisible(m.group(2));
                                return;
                            }
                        }
                        try {
                            url = new URL(link);
                        } catch (MalformedURLException exception) {
                        }
                    }
                    fireHyperlinkUpdate(pane, HyperlinkEvent.EventType.ACTIVATED, link, url);
                }
            }
        }
        
        /**
         * Pointer movement updates the tracked link, firing ENTERED and EXITED events as it
         * changes.
         */
        public void mouseMoved(MouseEvent e) {
            IMMLToTablePane pane = (IMMLToTablePane)e.getSource();
            setLink(pane, getLink(pane, e));
        }
        
        public void mouseDragged(MouseEvent e) {
            // A drag is handled like a release.
            mouseReleased(e);
        }

        protected void setLink(IMMLToTablePane pane, String link) {
            // Fires only when the link changes, ignoring case: null to link gives ENTERED, link to
            // null gives EXITED, and one link to another gives EXITED for the old link and then
            // ENTERED for the new one.
            if (link != null ? currentLink == null || !link.equalsIgnoreCase(currentLink) : currentLink != null) {
                if (currentLink == null) {
                    fireHyperlinkUpdate(pane, HyperlinkEvent.EventType.ENTERED, link, null);
                } else if(link == null) {
                    fireHyperlinkUpdate(pane, HyperlinkEvent.EventType.EXITED, currentLink, null);
                } else {
                    fireHyperlinkUpdate(pane, HyperlinkEvent.EventType.EXITED, currentLink, null);
                    fireHyperlinkUpdate(pane, HyperlinkEvent.EventType.ENTERED, link, null);
                }
                currentLink = link;
            }
        }
        
        protected String getLink(IMMLToTablePane pane, MouseEvent e) {
            // Returns null here, so setLink fires nothing and mouseClicked returns early unless
            // getLink yields a link.
            return null;
        }
        
        protected void fireHyperlinkUpdate(IMMLToTablePane pane, HyperlinkEvent.EventType type, String link, URL url) {
            // The link text becomes the event's description beside the possibly null URL.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, type, url, link));
        }
    }
    
    
    /** Copy action to clipboard
     */
    private static class CopyAction extends AbstractAction implements PropertyChangeListener {
        
        /**
         * The pane to copy from; any change of its "selection" property enables the action.
         */
        protected final IMMLToTablePane imml;
        
        CopyAction(IMMLToTablePane pane) {
            // This name is the action's key in the pane's action map and input map.
            super("copy-to-clipboard");
            imml = pane;
            if (imml != null) imml.addPropertyChangeListener("selection", this);
        }
        
        public void actionPerformed(ActionEvent evt) {
            if (imml != null) imml.copy();
        }
        
        public void setEnabled(boolean b) {
            // The action can't become enabled without a pane.
            super.setEnabled((b && (imml != null)));
        }
        
        public void propertyChange(PropertyChangeEvent evt) {
            setEnabled(true);
        }
    }
    
    /** Copy action to clipboard in HTML format
     */
    private static class CopyAsHtmlAction extends AbstractAction implements PropertyChangeListener {
        
        protected final IMMLToTablePane imml;
        
        CopyAsHtmlAction(IMMLToTablePane pane) {
            // This name is the action's key in the pane's action map and input map.
            super("cut-to-clipboard");
            imml = pane;
            if (imml != null) imml.addPropertyChangeListener("selection", this);
        }
        
        public void actionPerformed(ActionEvent evt) {
            if(imml != null) imml.copyAsHtml();
        }
        
        public void setEnabled(boolean b) {
            super.setEnabled((b && (imml != null)));
        }
        
        public void propertyChange(PropertyChangeEvent evt) {
            setEnabled(true);
        }
    }
    
    
    /**
     * A mouse listener for pop menu for edit field properties.
     */
    private static class ContextualMenuListener extends MouseAdapter {
        
        private final IMMLToTablePane imml;
        
        public ContextualMenuListener(IMMLToTablePane pane) {
            imml = pane;
        }
        
        public void mousePressed(MouseEvent evt) {
            showPopup(evt);
        }
        
        public void mouseReleased(MouseEvent evt) {
            showPopup(evt);
        }
        
        private void showPopup(MouseEvent evt) {
            if (evt.isPopupTrigger()) {
                // The popup is rebuilt on each trigger from the pane's current action map.
                JPopupMenu popupMenu = new MenuBuilder(imml.getActionMap(), "contextual_edit", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default").getJPopupMenu();
                // With more than four items, removing index 0, then 3, then 2 of the shifting list
                // takes out the items first at 0, 4 and 3: items a to f leave b, c and f.
                if (popupMenu.getComponentCount() > 4) {
                    popupMenu.remove(0);
                    popupMenu.remove(3);
                    popupMenu.remove(2);
                }
                // An empty menu isn't shown.
                if (popupMenu.getComponentCount() > 0) popupMenu.show(imml, evt.getX(), evt.getY());
            }
        }
    }

    
    public final JComponent getComponent() {
        // The pane is itself the component.
        return (JComponent)this;
    }


    public final InputMap getInputMap2(int condition) {
        // Same as getInputMap for the given condition.
        return getInputMap(condition);
    }


    public final ActionMap getActionMap2() {
        // Same as getActionMap, so this is the map filled by the constructor.
        return getActionMap();
    }


    public final Dimension getImageableSize() {
        // The pane's current on-screen size, not its preferred size.
        return getSize();
    }


    public final void setImmlText(char[] txt, String title) {
        // The title is ignored; the text is converted as in setImmlText(char[]).
        setImmlText(txt);
    }
    
    public void setScrollableViewportBounds(Dimension bounds) {
        // Always throws; callers must not set viewport bounds on this pane.
        throw new java.lang.UnsupportedOperationException("Not yet implemented");
    }
    
    public Dimension getScrollableViewportBounds() {
        // Always throws; no viewport bounds are kept.
        throw new java.lang.UnsupportedOperationException("Not yet implemented");
    }
}

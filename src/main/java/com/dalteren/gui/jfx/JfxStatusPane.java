/*
 * Shows status text as HTML tables in JavaFX WebViews embedded in a Swing panel, and reports a
 * fitted pixel size back to Swing. setImmlText converts the IMML text to HTML, and
 * setHtmlTextInJfxThread then splits that HTML on the JavaFX thread: the main status tables go
 * into one top WebView, and each member-probe table goes into a collapsible titled pane inside an
 * Accordion. Load and document listeners measure each table through JavaScript computed styles and
 * store the result in TableSectionInfo entries. runSizeCheckInCorrectThread sums those
 * measurements into preferred and minimum sizes and notifies the size listener on the Swing
 * thread. The same section maps drive plain-text and HTML copy, printing from snapshots, a Swing
 * context menu and the forwarding of anchor events as Swing HyperlinkEvents. The stylesheet, the
 * caption fonts and the CSS URLs are static, so the first constructed instance prepares them for
 * every later one.
 */
package com.dalteren.gui.jfx;

import com.dalteren.gui.IJFXStatusPaneBase;
import com.dalteren.gui.IMMLContentPaneSizeListener;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.action.PageSetupAction;
import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.text.ImmlToHtmlTableConverter;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class JfxStatusPane extends JFXPanel implements IJFXStatusPaneBase, JFxEventDispatcher.JfxContextMenuHandler {
    /**
     * DOM event names the anchor listener is registered for; handleEvent maps them to ACTIVATED,
     * ENTERED and EXITED, in that order.
     */
    private static final String EVENT_TYPE_CLICK= "click";
    private static final String EVENT_TYPE_MOUSEOVER= "mouseover";
    private static final String EVENT_TYPE_MOUSEOUT= "mouseout";

	/**
	 * Resource paths of the table stylesheet and the JavaFX pane stylesheet. They are static and
	 * not final because the first constructor may point them at expanded copies in the temp
	 * directory, and every later instance then resolves those copies.
	 */
	private static String STATUSIND_HTML_CSSFile = "com/dalteren/resource/statuswin_table.css";
	private static String JFXPANE_CSS_FILE = "com/dalteren/resource/jfx_status_pane.css";
    /**
     * Resolved lazily, once per class, and shared by all instances.
     */
    private static URL htmlStyleSheetUrl= null;
    private static URL jfxPaneCssUrl = null;

	/**
	 * Attribute fragments that mark a table as a main section; updateMainHtmlSections1 extracts
	 * each table that carries either one.
	 */
	private static final String mainSectionClassTags[] = { "class=\"main-status\"", "class=\"updown-stats\""};
	
    /**
     * isValidWidth accepts only widths from 50 to 700 inclusive; a measurement outside that range
     * is treated as not laid out yet, and the sizing code keeps retrying.
     */
    private static final double DEAFULT_HTMLPAGE_WIDTH= 700;
    private static final double MIN_HTMLPAGE_WIDTH= 50;
	private static final double DEAFULT_TITLEDPANE_HEIGHT= 580;

    /**
     * Padding added around measured tables. The width padding is also added to the CSS width
     * estimate, and half of each value is added or removed when the total and minimum sizes are
     * built.
     */
    private static final double paddedTableHeight= 20;
    private static final double paddedTableWidth= 20;
    private static final double WIDTH_TOLERANCE= 100;
    
    /**
     * Left and right inset of the top VBox; top and bottom insets are zero.
     */
    private static final double VBOX_LEFT_RIGHT_MARGIN= 5;
    private static final double HALF_PADDED_WIDTH = paddedTableWidth/2;
    private static final double HALF_PADDED_HEIGHT = paddedTableHeight/2;
    /**
     * Height counted for each probe pane header when the total height is summed. createTitledPane
     * replaces it only when it is zero or less, so the starting value of 20 stays in use.
     */
    private static double titledPaneHeadHeight= 20;
    /**
     * Standard row height; setHtmlTextInJfxThread overwrites it with the row height returned by
     * the CSS width estimate whenever that height is positive.
     */
    private static double stdTableRowHeight= 16;
    /**
     * When the summary label has not been laid out yet, this value plus 3 becomes the label's
     * preferred and minimum height.
     */
    private static int ESTIMATD_TABLEROW_HEIGHT= 0;

    /**
     * First caption font that the stylesheet defines for tables. It draws the title and the probe
     * summary line in print and adds one line to the imageable height.
     */
    static private CSStyleFile.FontInfo topCaptionFontInfo= null;

    /**
     * Cache filled by every IMML conversion. The map taken from it at construction is read after
     * each conversion for the keys longestStrLeft, longestStrRight, longestStrSingle,
     * first_col_percent and member-probeN.
     */
    private final ImmlToHtmlTableConverter.ConverterCache convCache = new ImmlToHtmlTableConverter.ConverterCache();
    private Map<String, String> parsedProbeSections = convCache.getResultMap();
    /**
     * Probe sections keyed by ids such as member-probe1, and main sections keyed by the table id
     * attribute or by main-statusN. Entries are created by the parsing methods and updated in
     * place on later loads, so each entry keeps its WebView, its pane and its measurements.
     */
    private Map<String, TableSectionInfo> subSectionMap = new HashMap<String, TableSectionInfo>();
    private Map<String, TableSectionInfo> mainSectionMap = new HashMap<String, TableSectionInfo>();

	/**
	 * Snapshot of the top view used by print; getImageableSize clears it, and clears each
	 * section's image, so that every print job takes new snapshots.
	 */
	private BufferedImage mainPrintImage = null;
	private boolean bIsPrinting = false;

    /**
     * Built on the JavaFX thread by createScene; the root stays hidden until
     * setHtmlTextInJfxThread first shows content.
     */
    private Group jfx_root= null;
    private VBox jfx_topVBox= null;
    private boolean jfx_rootVisible= false;
    /**
     * Trimmed title from the last table load. A non-empty title lets getPreferredSize show the
     * root window, and it heads the copied text and the printout.
     */
    private String contentTitle= "";
    /**
     * Last document that updateMainHtmlSections1 loaded into the top view; it is compared,
     * ignoring case, with each new main HTML before another rebuild.
     */
    private String lastMainHtmlStr= "";
    /**
     * Last HTML returned by the converter; setImmlText compares new HTML with it, and
     * packContentAsHtml rebuilds the HTML copy from it.
     */
    private String currentTopHtmlStr= "";

    /**
     * Notified on the Swing event thread with the new total size after each size check.
     */
    private IMMLContentPaneSizeListener  sizeChangeListener= null;

    int lastLeftPercent= 0;
    /**
     * Longest label and value strings reported by the converter. A change in them triggers a new
     * CSS width estimate, and the length of the left string sets the key width in plain-text copy.
     */
    String longestLeftStr= "";
    String longestRightStr= "";
    String longestOneColnStr= "";

    private WebView topView= null;
    private Label summaryProbeLabel= null;
    /**
     * Memo for checkSummaryProbes: the probe HTML it last saw and the count it returned, where -1
     * means no summary table was found.
     */
    private String lastProbeStr= "";
    private int lastProbeCount= -1;

    /**
     * mainTextLoaded means the top view has content to measure; mainSectionsCalculated means every
     * main table has a valid measured size; allCalcuationsComplete is set once a size check has
     * finished.
     */
    private boolean mainTextLoaded= false;
    private boolean mainSectionsCalculated= false;
    private boolean allCalcuationsComplete= false;

    /**
     * The first instance loads the stylesheet, writes expanded copies to the temp directory and
     * resolves the JavaFX CSS URL. Every instance then reads the caption fonts, registers the
     * copy, HTML copy, page setup and print actions, and defers scene creation to the JavaFX
     * thread.
     */
    public JfxStatusPane() {
        if (cssStyleFile== null) {
            cssStyleFile= new CSStyleFile(STATUSIND_HTML_CSSFile, 1);
            // If the expanded copy is written, later URL resolution uses that absolute path
            // instead of the resource path.
            File tempCSSTile= new File(System.getProperty("java.io.tmpdir"), "statuswin_table_temp.css");
            if (cssStyleFile.copyExpandedContentToFile(tempCSSTile.getAbsolutePath()))
                STATUSIND_HTML_CSSFile= tempCSSTile.getAbsolutePath();

            tempCSSTile= new File(System.getProperty("java.io.tmpdir"), "jfx_status_pane.css");
            // Derives the JavaFX stylesheet from the template and the loaded table CSS. The titled
            // panes use it only when its URL resolves.
            if (cssStyleFile.generateJFXCSSFile(JFXPANE_CSS_FILE, tempCSSTile.getAbsolutePath()))
                JFXPANE_CSS_FILE= tempCSSTile.getAbsolutePath();
        }
        if (jfxPaneCssUrl== null) {
            jfxPaneCssUrl = CSStyleFile.csStyleFileToURL(JFXPANE_CSS_FILE, JfxStatusPane.class);
            if (jfxPaneCssUrl!=null) {
                ImmlTitledPane.setCSSStyleUrl(jfxPaneCssUrl);
            }
        }
        // The empty selector returns the default table caption fonts, and the first one becomes
        // the top caption font.
        List<CSStyleFile.FontInfo> capFonts= cssStyleFile.getTableCaptionFonts("");
        if (capFonts!=null && capFonts.size()>0) {
            topCaptionFontInfo = capFonts.get(0);
        }
        // Probe pane captions use the member-probe-cap font when the CSS defines one, and
        // otherwise fall back to the top caption font.
        capFonts= cssStyleFile.getTableCaptionFonts("member-probe-cap");
        if (capFonts!=null && capFonts.size()>0) {
            memberProberCapFont = capFonts.get(0);
        }
        else
            memberProberCapFont= topCaptionFontInfo;
        // capFonts now holds the member-probe caption list, so the pane header height is the
        // tallest rendering of the sample text in those fonts plus 2.
        double maxHeight= CSStyleFile.getMaxTextHeightOfText(capFonts, "Abcd")+2;
        ImmlTitledPane.setHeaderHeight(maxHeight);

        // A fresh ActionMap replaces the inherited one. The window-level input map lets the
        // shortcuts fire while any component in the window has focus.
        ActionMap actionMap= new ActionMap();
        setActionMap(actionMap);
        InputMap inputMap= getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Reads the contextual_edit menu resource only to look up the shortcut keys. Each action
        // is stored under its own NAME value, which is the key the popup built in
        // onShowContextMenu looks up.
        MenuBuilder menubarFactory= new MenuBuilder(actionMap, "contextual_edit", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
        Action action=  new CopyAction(this);
        Object cmd = action.getValue(Action.NAME);
        actionMap.put(cmd,action);
        KeyStroke keystroke= menubarFactory.getItemShortcut("copy");
        if (keystroke!= null)
            inputMap.put(keystroke, cmd);

        // Stored under its NAME, cut-to-clipboard, and bound to the copy_html shortcut when the
        // menu resource defines one.
        action= new CopyAsHtmlAction(this);
        cmd = action.getValue(Action.NAME);
        actionMap.put(cmd,action);
        keystroke= menubarFactory.getItemShortcut("copy_html");
        if (keystroke!= null)
            inputMap.put(keystroke, cmd);

        // Page setup and print share one default page setup object; neither one gets a keystroke.
        PrintPageSetup printPageSetup= DefaultPrintPageSetup.getDefaultPrintPageSetup();
        action= new PageSetupAction(printPageSetup);
        cmd = action.getValue(Action.NAME);
        actionMap.put(cmd,action);

        action= new PrintComponentAction(this, null, printPageSetup);
        cmd = action.getValue(Action.NAME);
        actionMap.put(cmd,action);

        // Paints the Swing background in the CSS body color, with white passed as the fallback for
        // an unparsable value, so the panel matches the scene before JavaFX first draws.
        String bkColor= cssStyleFile.getBodyBkgColorStr();
        if (bkColor != null && !bkColor.isEmpty()) {
            Color color = StringUtils.strToAwtColor(bkColor, Color.white);
            setBackground(color);
        }
        // JavaFX nodes must be created on the JavaFX application thread, so topView and the root
        // stay null until this runnable has run.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initFX();
            }
        });
    }

    @Override
    public void SetContentPaneSizeListener(IMMLContentPaneSizeListener listener) {
        sizeChangeListener= listener;
	}

    /**
     * Keeps the JavaFX runtime running after its last window closes, builds the scene with the CSS
     * body color, and stacks the top WebView in a VBox under the root Group. The summary label and
     * the Accordion are added to the VBox later.
     */
    private Scene createScene() {
        Platform.setImplicitExit(false);
        jfx_root = new Group();
        String bkColor= cssStyleFile.getBodyBkgColorStr();
        javafx.scene.paint.Color sceneColor= javafx.scene.paint.Color.valueOf(bkColor);
        Scene scene = new Scene(jfx_root, sceneColor);
        jfx_root.getStylesheets().add(jfxPaneCssUrl.toExternalForm());

        // The top view is created only once. Scripting stays on because sizes are read through
        // executeScript. Scroll bars are hidden because the panel sizes itself to the measured
        // tables.
        if (topView==null) {
            topView = new WebView();
            topView.getEngine().setJavaScriptEnabled(true);
            addContextMenu(topView);

            URL htmlCssUrl= getHtmlStyleSheetURL();
            if (htmlCssUrl!=null)
                topView.getEngine().setUserStyleSheetLocation(htmlCssUrl.toExternalForm());
            disableScrollbarOnWebView(topView);
        }

        // Right-aligned column whose gap and side margins match the constants used in
        // calNFixAllSectionSizesInJfx.
        jfx_topVBox= new VBox(VBOX_VERT_GAP);
        jfx_topVBox.setAlignment(Pos.CENTER_RIGHT);
        jfx_topVBox.setPadding(new Insets(0, VBOX_LEFT_RIGHT_MARGIN, 0, VBOX_LEFT_RIGHT_MARGIN));
        jfx_topVBox.getChildren().add(topView);
        jfx_root.getChildren().add(jfx_topVBox);
        jfx_root.setVisible(false);

        return scene;
    }
    private void initFX() {
        Scene scene= createScene();
        if (scene != null)
            this.setScene(scene);
    }

    /**
     * Posts the given size to the listener on the Swing event thread; when no listener is set,
     * nothing is posted.
     */
    void updateListenerOnTopVBoxSizeChange(final int newWidth, final int newHeight) {
        if (sizeChangeListener!= null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Bounds bds= jfx_topVBox.getBoundsInParent();
                    Bounds bds2= topView.getBoundsInParent();
                    int maxWidth= (int)(bds.getMaxX()+0.5);
                    int totalHeight= (int)(bds.getMaxY()+0.5);
                    sizeChangeListener.onContentSizeChange(new Dimension(newWidth, newHeight), null, true);
                }
            });
        }
    }

    /**
     * True when any probe pane is expanded; checkSizeInJFx then skips adding the final half
     * padding, because calNFixAllSectionSizesInJfx has already added it for the expanded pane.
     */
    boolean hasOpenedTtitlePane() {
        for(Map.Entry<String, TableSectionInfo> entry : subSectionMap.entrySet()) {
            TableSectionInfo ps= entry.getValue();
            if (ps.titledPane!= null && ps.titledPane.isExpanded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The listener runs each time the WebView skin changes its children, so scroll bars the skin
     * creates later are also found and hidden.
     */
    void disableScrollbarOnWebView(final WebView webview) {
        webview.getChildrenUnmodifiable().addListener(new ListChangeListener<Node>() {
            @Override
            public void onChanged(Change<? extends Node> change) {
                Set<Node> scrolls = webview.lookupAll(".scroll-bar");
                for (Node scroll : scrolls) {
                    scroll.setVisible(false);
                }
            }
        });
    }

    /**
     * Example: 0 and -1, the values of an unmeasured section, fail, as does 720; 350 passes.
     */
    private static boolean isValidWidth(double width) {
        return width >= MIN_HTMLPAGE_WIDTH && width <= DEAFULT_HTMLPAGE_WIDTH;
    }
    private static boolean isValidTitledPaneHeight(double height, int rowCount) {
        if (height<stdTableRowHeight) return false;
        double extimatedHeight= stdTableRowHeight*rowCount;
        double maxDiff= Math.max(2, rowCount/3)*stdTableRowHeight;
        return Math.abs(height-extimatedHeight) < maxDiff;
    }
    /**
     * Turns off the built-in WebView menu and gives the view to a JFxEventDispatcher with this
     * pane as its handler, so right-clicks reach onShowContextMenu.
     */
    void addContextMenu(WebView webview) {
        webview.setContextMenuEnabled(false);
        new JFxEventDispatcher(webview, this);
    }

    /**
     * A null text becomes an empty array, and the content is always displayed.
     */
    public void setText(String txt, String title) {
        setImmlText(txt!=null? txt.toCharArray(): new char[0], title, true);
    }

    public void setImmlText(char[] txt, String title) {
        setImmlText(txt, title, true);
    }
    @Override
    public void setImmlText(char[] txt, String title, boolean display) {
        // The converter fills convCache, whose result map is parsedProbeSections. It is read
        // afterwards for the longest strings, the first column percent and the probe tables.
        String htmlText= ImmlToHtmlTableConverter.convertIMMLtoHtmlTableJFX(txt, 0, txt.length, cssStyleFile, convCache);

        if (htmlText != null) {
            IMDocument.saveTextToFile("C:\\work\\JFX_Swing\\StatusWin_Table_JFX.HTML", htmlText);
        }
        // Re-measuring is decided by length alone. Replacing Up with Dn keeps the length, so the
        // text is reloaded but the stored sizes are kept.
        allCalcuationsComplete= false;
        final boolean bRecalculateSize;
        int lenNew= htmlText.length();
        int lenOld= currentTopHtmlStr.length();
        currentTopHtmlStr.compareToIgnoreCase(htmlText);
        bRecalculateSize= lenNew!=lenOld;
        // The section path runs only for non-empty HTML that differs from the current HTML,
        // ignoring case, and contains a table tag. Other HTML is loaded whole by the branch below.
        if (htmlText!= null && !htmlText.isEmpty() && !htmlText.equalsIgnoreCase(currentTopHtmlStr) &&
            StringUtils.firstPosOfHtmlTag(htmlText, 0, "table")>=0) {
            currentTopHtmlStr= htmlText;

            if (bRecalculateSize) {
                // Zeroing the cached size marks it stale until runSizeCheckInCorrectThread stores
                // a new one.
                calculatedDm.width= calculatedDm.height= 0;
            }
            // Counted down by checkMainViewDimensions. When no re-measure is needed,
            // mainSectionsCalculated is already true, so the first document or state event
            // releases it.
            final CountDownLatch latch= new CountDownLatch(1);
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        setHtmlTextInJfxThread(currentTopHtmlStr, parsedProbeSections, bRecalculateSize, latch);
                    }
                });
            }
            else { //already on the JavaFX thread
                setHtmlTextInJfxThread(currentTopHtmlStr, parsedProbeSections, bRecalculateSize, latch);
                // The latch is released by JavaFX load listeners, so the wait and the size check
                // run on a separate thread.
                Thread waitThread= new Thread(new Runnable() {
                    @Override
                    public void run() {
                        waitForLatchDown(latch);
                        if (bRecalculateSize)
                            runSizeCheckInCorrectThread(null, null);
                    }
                });
                waitThread.setDaemon(true);
                waitThread.start();
            }
            // Off the JavaFX thread, the caller blocks until the JavaFX side has measured the main
            // tables, or until the first load event when no recalculation is needed.
            if (!Platform.isFxApplicationThread())
                waitForLatchDown(latch);
            final CountDownLatch sizeCheckLatch= null;
            // Off the JavaFX thread this blocks until the measuring pass posted to the JavaFX
            // thread has stored the new preferred and minimum sizes.
            if (bRecalculateSize && !Platform.isFxApplicationThread()) {
                runSizeCheckInCorrectThread(null, sizeCheckLatch);
            }

            waitForLatchDown(sizeCheckLatch);
            // The title is kept only on this path; the non-table branch leaves the previous title
            // in place.
            if (title!= null && !title.isEmpty())
                contentTitle=  title.trim();
        }
        else if (topView!= null) {
            if (htmlText!= null && !htmlText.isEmpty())
                currentTopHtmlStr= htmlText;
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        internLoadNonTable(currentTopHtmlStr);
                    }
                });
            }
            else {
                internLoadNonTable(currentTopHtmlStr);
            }
        }
    }
    /**
     * mainTextLoaded is set when loading starts, not when it completes, so a size check may
     * measure before layout and then poll again.
     */
    private void internLoadNonTable(String wholeHtmlStr) {
        topView.getEngine().setJavaScriptEnabled(true);
        topView.getEngine().loadContent(wholeHtmlStr);
        mainTextLoaded= true;
    }
    /**
     * The color comes from the first font tag, and the text is the caption with its tags stripped.
     * The label is created on the first call; later calls only set its text-fill style.
     */
    void createProbeSummaryLabel(String summary) {
        String colorStr= "";
        int index= summary.indexOf("<font color=");
        if (index>=0) {
            index+= "<font color=".length();
            colorStr= StringUtils.extractColorStr(summary, index);
        }
        summary= StringUtils.getPureTextWithNoHtmlTag(summary);
        if (summaryProbeLabel==null) {
            summaryProbeLabel = new Label(summary);
            summaryProbeLabel.getStyleClass().add("member-probes-label");
            summaryProbeLabel.setAlignment(Pos.BASELINE_LEFT);
        }
        if (!colorStr.isEmpty()) {
            String colorStyle = "-fx-text-fill: "+colorStr+";";
            summaryProbeLabel.setStyle(colorStyle);
        }
    }

    /**
     * Reads a whole HTML file, through the given class for resource lookup, and shows it. No probe
     * map is passed, so the probe tables are found by searching the HTML string. The caller waits
     * for the main tables to be measured.
     */
    public void loadWholeHtmlText(String wholeHtmlFile) {
        final String wholeHtmlStr= StringUtils.getContentOfTextFile(wholeHtmlFile, JfxStatusPane.class, true, false);
        if (wholeHtmlStr!= null && !wholeHtmlStr.isEmpty()) {
            final CountDownLatch latch= new CountDownLatch(1);
            if (!Platform.isFxApplicationThread()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        setHtmlTextInJfxThread(wholeHtmlStr, null, true, latch);
                    }
                });
            }
            else { //already on the JavaFX thread
                setHtmlTextInJfxThread(wholeHtmlStr, null, true, latch);
            }
            try {
                latch.await();
            } catch (InterruptedException iex) {

            }
        }
    }

    /**
     * Resolved on first use from the table CSS path, which by then may be the expanded temp copy.
     */
    private URL getHtmlStyleSheetURL() {
        if (htmlStyleSheetUrl== null)
            htmlStyleSheetUrl= CSStyleFile.csStyleFileToURL(STATUSIND_HTML_CSSFile, JfxStatusPane.class);
        return htmlStyleSheetUrl;
    }
    /**
     * Must run on the JavaFX thread. Example: if the member-probes marker is at offset 500 and the
     * table tag that encloses it starts at 480, the main part is offsets 0 to 479 followed by a
     * closing html tag, and the probe part starts at 480.
     */
    private void setHtmlTextInJfxThread(final String wholeHtmlStr, final Map<String, String> subSections, final boolean bRecalucateSize, final CountDownLatch latch) {
        if (topView!= null && wholeHtmlStr!= null && !wholeHtmlStr.isEmpty()) {
            int probeStart1= wholeHtmlStr.indexOf("class=\"-member-probes\"");
            int probeStart2= wholeHtmlStr.indexOf("id=\"-member-probes\"");
            // When both markers occur, the earlier one wins; when only one occurs, max picks it
            // over -1.
            int probeStart= probeStart1>=0 && probeStart2>=0? Math.min(probeStart1, probeStart2): Math.max(probeStart1, probeStart2);
            String mainHtmlStr= "";
            String probeSectionStr= "";

            if (probeStart>=0) {
                probeStart= StringUtils.lastPosOfHtmlTagBack(wholeHtmlStr, probeStart, "table");
                if (probeStart>=0) {
                    mainHtmlStr= wholeHtmlStr.substring(0, probeStart) + "\n</html>";
                    probeSectionStr= wholeHtmlStr.substring(probeStart);
                }
            }
            if (probeStart<0) {
                mainHtmlStr= wholeHtmlStr;
            }
            // Old values are kept so that the CSS width estimate is redone only when the left or
            // right string changes or the single-column string changes length.
            String saved_longestLeftStr= longestLeftStr;
            String saved_longestRightStr= longestRightStr;
            String saved_longestOneColnStr= longestOneColnStr;
            longestLeftStr= parsedProbeSections.get("longestStrLeft");
            longestRightStr= parsedProbeSections.get("longestStrRight");
            longestOneColnStr= parsedProbeSections.get("longestStrSingle");
            int estimatedWidth= 0;
            String leftPercentStr= parsedProbeSections.get("first_col_percent");
            // A missing or unparsable percent gives the first column half of the width.
            int leftPercent= StringUtils.strToInt32(leftPercentStr, 50);

            CALCULATED_WIDTH_DIFF= 0;
            if ( !(saved_longestLeftStr.equalsIgnoreCase(longestLeftStr) && saved_longestRightStr.equalsIgnoreCase(longestRightStr)) ||
                 saved_longestOneColnStr.length()!=longestOneColnStr.length()) {
                Point ptRet= new Point(0, 0);
                // Estimates the widest row from the CSS fonts, with separators appended, and
                // returns the row height in ptRet.y. Example: an estimate of 310 becomes 330 after
                // padding; a later measured width of 400 is then stored as 330, because
                // measurements are capped at LAST_CALCULATED_WIDTH.
                estimatedWidth= cssStyleFile.getStdRowMaxWidthHeight(longestLeftStr+":  ", longestRightStr+"  ", longestOneColnStr+"  ",
                                                                         leftPercent, (int)paddedTableWidth, ptRet);
                estimatedWidth += paddedTableWidth;
                if (ptRet.y>0)
                    stdTableRowHeight= ptRet.y;

                CALCULATED_WIDTH_DIFF= estimatedWidth-LAST_CALCULATED_WIDTH;
                LAST_CALCULATED_WIDTH= estimatedWidth;
            }
            // When sizes must be recalculated, both flags are cleared so that
            // checkMainViewDimensions measures again and checkSizeInJFx waits for the load.
            mainTextLoaded= !bRecalucateSize;
            mainSectionsCalculated= !bRecalucateSize;
            if (!lastMainHtmlStr.equalsIgnoreCase(mainHtmlStr)) {
                updateMainHtmlSections1(mainHtmlStr, topView);
            }

            // With the converter map, the probe tables come from the map and only the summary
            // table is parsed from the HTML; otherwise everything is parsed from the probe HTML.
            if (subSections!=null && subSections.size()>0) {
                checkSummaryProbes(probeSectionStr);
                makeSubSectionsFromMap(subSections);
            }
            else if (!probeSectionStr.isEmpty()){
                makeSubSectionsFromStr(probeSectionStr);
            }
            // With a single main table and no probes, the padding is taken back off the width cap.
            if (estimatedWidth>0 && mainSectionMap.size()==1 && subSectionMap.size()==0)
                LAST_CALCULATED_WIDTH -= paddedTableWidth;

            if (subSectionMap!=null && subSectionMap.size()>0) {
                if (summaryProbeLabel!=null) {
                    if (!jfx_topVBox.getChildren().contains(summaryProbeLabel))
                        jfx_topVBox.getChildren().add(summaryProbeLabel);
                }

                if (accordion==null) {
                    accordion= new Accordion();
                    jfx_topVBox.getChildren().add(accordion);
                }

                final URL htmlCssUrl= getHtmlStyleSheetURL();
                final int tableCount= subSectionMap.size();
                // Walking by index keeps the accordion in member-probe order, which HashMap
                // iteration would not give.
                for(int tableIndex= 1; tableIndex <= tableCount; tableIndex++) {
                    TableSectionInfo ps= findPSByTableIndex(subSectionMap, tableIndex, "member-probe");
                    if (ps!= null && ps.titledPane==null) {
                        final ImmlTitledPane immlPane= createTitledPane(ps, htmlCssUrl);
                        accordion.getPanes().add(immlPane);
                    }
                    else if (ps!=null && ps.bContentChanged) {
                    //content changed, refresh
                        ps.webView.getEngine().loadContent(ps.sectionHtml);
                        if (htmlCssUrl!= null)
                            ps.webView.getEngine().setUserStyleSheetLocation(htmlCssUrl.toExternalForm());
                        ps.titledPane.setTitleInfo(ps.statusStr, ps.statusColor, ps.titleText, ps.titleTextColor);
                    }
                }
            }
            // The root is made visible once, on the first content.
            if (!jfx_rootVisible) {
                jfx_root.setVisible(true);
                jfx_rootVisible= true;
            }
            // The previous listeners captured an older latch, so they are removed and only the
            // pair bound to the current latch stays attached.
            if (topStateListener!= null)
                topView.getEngine().getLoadWorker().stateProperty().removeListener(topStateListener);
            if (topDocListener!= null)
                topView.getEngine().documentProperty().removeListener(topDocListener);
            // SUCCEEDED attaches the anchor listeners to the new document. A step from SUCCEEDED
            // back to READY measures the main tables again.
            topStateListener=
                    new ChangeListener<Worker.State>() {
                        public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                            if (newState== Worker.State.SUCCEEDED) {
                                installHyperlinkListeners(topView);
                                mainTextLoaded= true;
                            }
                            else if (oldState== Worker.State.SUCCEEDED && newState== Worker.State.READY) {
                                checkMainViewDimensions(latch);
                                mainTextLoaded= true;
                            }
                        }
                    };
            topView.getEngine().getLoadWorker().stateProperty().addListener(topStateListener);
            // A new document triggers measurement. If layout has not finished, the widths fail
            // isValidWidth and the polling in checkSizeInJFx measures again.
            topDocListener= new ChangeListener<Document>() {
                public void changed(ObservableValue<? extends Document> prop, Document oldDoc, Document newDoc) {
                    checkMainViewDimensions(latch);
                }
            };
            topView.getEngine().documentProperty().addListener(topDocListener);
        }
    }

    private ChangeListener<Worker.State> topStateListener= null;
    private ChangeListener<Document> topDocListener= null;
    private EventListener dom_hyperlink_listener = null;
    /**
     * One listener object is shared by all anchors and views. Removing it before adding it keeps
     * repeated calls on the same document from registering it twice.
     */
    private void installHyperlinkListeners(WebView webview) {
        if (dom_hyperlink_listener== null) {
            dom_hyperlink_listener = new EventListener() {
                @Override
                public void handleEvent(Event ev) {
                    String domEventType = ev.getType();

                    // Any other DOM event type is ignored before the href is read.
                    HyperlinkEvent.EventType eventType;
                    if (domEventType.equals(EVENT_TYPE_CLICK))
                        eventType = HyperlinkEvent.EventType.ACTIVATED;
                    else if (domEventType.equals(EVENT_TYPE_MOUSEOVER))
                        eventType = HyperlinkEvent.EventType.ENTERED;
                    else if (domEventType.equals(EVENT_TYPE_MOUSEOUT))
                        eventType = HyperlinkEvent.EventType.EXITED;
                    else
                        return;
                    // The event target is taken to be the anchor itself; a null href ends handling
                    // without an event.
                    String href = ((Element) ev.getTarget()).getAttribute("href");
                    if (href == null) {
                        return;
                    }
                    final String href2= href;
                    // Hyperlink listeners are Swing code, so the event is fired on the Swing event
                    // thread rather than the JavaFX thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireHyperlinkUpdate(eventType, href2);
                        }
                    });
                }
            };
        }
        final Document doc = webview.getEngine().getDocument();
        NodeList nodeList = doc.getElementsByTagName("a");
        if (nodeList != null && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                EventTarget eventTarget = (EventTarget) nodeList.item(i);
                if (eventTarget != null) {
                    eventTarget.removeEventListener(EVENT_TYPE_CLICK, dom_hyperlink_listener, false);
                    eventTarget.removeEventListener(EVENT_TYPE_MOUSEOVER, dom_hyperlink_listener, false);
                    eventTarget.removeEventListener(EVENT_TYPE_MOUSEOUT, dom_hyperlink_listener, false);

                    eventTarget.addEventListener(EVENT_TYPE_CLICK, dom_hyperlink_listener, false);
                    eventTarget.addEventListener(EVENT_TYPE_MOUSEOVER, dom_hyperlink_listener, false);
                    eventTarget.addEventListener(EVENT_TYPE_MOUSEOUT, dom_hyperlink_listener, false);
                }
            }
        }
    }

    /**
     * Also shows or hides the root window. With a non-empty title and a width from 50 to 700, a
     * hidden pane shows its hidden root window. Otherwise, a visible pane hides its visible root
     * window.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension dmSize= super.getPreferredSize();
        if (!contentTitle.isEmpty() && isValidWidth(dmSize.width)) {
            if (!isVisible()) {
                Component frame= SwingUtilities.getRoot(this);
                if (frame!= null && !frame.isVisible()) {
                    frame.setVisible(true);
                }
            }
        }
        else if (isVisible()){
            Component frame= SwingUtilities.getRoot(this);
            if (frame!= null && frame.isVisible())
                frame.setVisible(false);
        }
        return dmSize;
    }

    /**
     * Returns false while any main table is unmeasured. Example: main tables 100 and 60 high and
     * 300 and 280 wide, with no label or probes, give a height of 100+10+60+10=180 and a width of
     * 300. The minimum size is then 290 by 170.
     */
    private boolean calNFixAllSectionSizesInJfx(Dimension dmTotalSize, Dimension minSize) {
        double totalHeight= 0;
        double maxWidth= 0;
        double halfPaddedWidth= paddedTableWidth/2;
        double halfPaddedHeight= paddedTableHeight/2;
        if (mainSectionMap.size()>0) {
            for(Map.Entry<String, TableSectionInfo> entry : mainSectionMap.entrySet()) {
                TableSectionInfo ps= entry.getValue();
                if (ps.calculatedHeight <= 0 || !isValidWidth(ps.calculatedWidth)) {
                    return false;
                }
                totalHeight+= ps.calculatedHeight+halfPaddedHeight;
                if (maxWidth < ps.calculatedWidth)
                    maxWidth= ps.calculatedWidth;
            }
        }
        double savedTopHeight= totalHeight;
        topView.setPrefHeight(totalHeight);

        // The label adds a gap above and below it. A label shorter than 10 is taken as not laid
        // out yet and gets the fallback height.
        if (summaryProbeLabel!=null) {
            totalHeight+= VBOX_VERT_GAP;
            double labelHeight= summaryProbeLabel.getHeight();
            double labelWidth= summaryProbeLabel.getBoundsInLocal().getMaxX();
            if ( labelHeight < halfPaddedHeight) {

                labelHeight= ESTIMATD_TABLEROW_HEIGHT+3;
                summaryProbeLabel.setPrefHeight(labelHeight);
                summaryProbeLabel.setMinHeight(labelHeight);

            }
            totalHeight+= labelHeight+VBOX_VERT_GAP;
        }
        double minHeight= totalHeight;

        // Each probe table's view height is its measured height plus 20+10/2=25.
        double localPaddedHeight= paddedTableHeight+halfPaddedHeight/2;
        boolean bHasExpandedPane= false;
        if (subSectionMap.size()>0) {
            double maxSubSectHeight= 0;
            // Every probe pane adds its collapsed height of 20+15/2=27, since the integer gap
            // gives 15/2=7. Only the tallest expanded pane adds its content, since the accordion
            // shows one pane at a time.
            double singlePaneMinHeight= titledPaneHeadHeight + 3*VBOX_VERT_GAP/2;

            totalHeight+= (2*VBOX_VERT_GAP);

            for(Map.Entry<String, TableSectionInfo> entry : subSectionMap.entrySet()) {
                TableSectionInfo ps= entry.getValue();
                totalHeight+= singlePaneMinHeight;
                // An unmeasured probe section adds only its header height and has no effect on the
                // width.
                if (ps.calculatedHeight>0 && isValidWidth(ps.calculatedWidth)) {
                    if (ps.titledPane!=null && ps.titledPane.isExpanded()) {
                        bHasExpandedPane= true;
                        if (maxSubSectHeight < ps.calculatedHeight+localPaddedHeight)
                            maxSubSectHeight= ps.calculatedHeight + localPaddedHeight;
                    }
                    if (maxWidth < ps.calculatedWidth)
                        maxWidth = ps.calculatedWidth;
                }
            }
            minHeight+= maxSubSectHeight;
            totalHeight+= maxSubSectHeight;
        }
        // Every probe view gets the same width, so expanding another pane keeps the width; each
        // keeps its own padded height.
        if (subSectionMap.size()>0) {
            for(Map.Entry<String, TableSectionInfo> entry : subSectionMap.entrySet()) {
                TableSectionInfo ps= entry.getValue();
                ps.webView.setPrefWidth(maxWidth);
                ps.webView.setPrefHeight(ps.calculatedHeight+localPaddedHeight);
                ps.webView.resize(maxWidth, ps.calculatedHeight+localPaddedHeight);
            }
            // Probe sections widen the total by 20, plus another 10 when a pane is expanded.
            maxWidth+= paddedTableWidth;
            if (bHasExpandedPane)
                maxWidth+= halfPaddedWidth;
        }
        // The top view keeps the summed main-table height and excludes the label and the probe
        // panes.
        topView.setPrefWidth(maxWidth);
        topView.resize(maxWidth, savedTopHeight);
        if (dmTotalSize!= null) {
            // Example: one main table 100 by 300 with no probes gives a total of 290 by 100 and a
            // minimum of 280 by 100.
            if (mainSectionMap.size()==1 && subSectionMap.size()==0) {
                maxWidth -= halfPaddedWidth;
                totalHeight -= halfPaddedHeight;
            }
            if (minSize!= null) {
                minSize.width = (int)(maxWidth-halfPaddedWidth);
                minSize.height = (int)(minHeight-halfPaddedHeight);
            }
            dmTotalSize.width= (int)maxWidth;
            dmTotalSize.height= (int)totalHeight;
        }
        return true;
    }

    /**
     * Only sections not yet measured are queried. The px suffix is stripped before parsing, so
     * 312.5px becomes 312.5. The width is capped at LAST_CALCULATED_WIDTH.
     */
    void checkSubSectionDimension(TableSectionInfo ps) {
        if (ps.calculatedHeight<=1 || !isValidWidth(ps.calculatedWidth) ) {
            String command = "window.getComputedStyle(document.getElementById('"+escapeJsString(ps.tableName)+"'), null).getPropertyValue('height');";
            Object objHeight = ps.webView.getEngine().executeScript(command);
            if (objHeight != null) {
                String heightText= objHeight.toString();
                double height= Double.valueOf(heightText.replace("px", ""));
                ps.calculatedHeight= height;
            }
            Object objWidth = ps.webView.getEngine().executeScript("window.getComputedStyle(document.getElementById('"+escapeJsString(ps.tableName)+"'), null).getPropertyValue('width');");
            if (objWidth != null) {
                String widthText= objWidth.toString();
                double width= Double.valueOf(widthText.replace("px", ""));
                ps.calculatedWidth= Math.min(LAST_CALCULATED_WIDTH, width);
            }
        }
    }

    /**
     * Must run on the JavaFX thread because it calls executeScript. Once every main table has a
     * height above 1 and a valid width, it releases the latch and sets both flags. Later calls
     * return at once and release any latch they are given.
     */
    boolean checkMainViewDimensions(CountDownLatch latch) {
        if (mainSectionsCalculated) {
            if (latch!=null && latch.getCount()>0)
                latch.countDown();
            mainTextLoaded= true;
            return true;
        }
        boolean bAllCalculated= true;
        for(Map.Entry<String, TableSectionInfo> entry : mainSectionMap.entrySet()) {
            TableSectionInfo ps= entry.getValue();
            if (ps.calculatedHeight<=1 || !isValidWidth(ps.calculatedWidth) ) {
                // The id is escaped so that a quote or an angle bracket in it cannot end the
                // JavaScript string literal.
                String objectName= "window.getComputedStyle(document.getElementById('"+escapeJsString(ps.tableName)+"'), null).getPropertyValue('";

                Object objHeight = topView.getEngine().executeScript(objectName+"height');");
                if (objHeight != null) {
                    String heightTxt = objHeight.toString();
                    ps.calculatedHeight= Double.valueOf(heightTxt.replace("px", ""));
                }
                Object objWidth = topView.getEngine().executeScript(objectName+"width');");
                if (objWidth != null) {
                    String widthText = objWidth.toString();
                    double width = Double.valueOf(widthText.replace("px", ""));
                    ps.calculatedWidth = Math.min(LAST_CALCULATED_WIDTH, width);
                }
            }
            if (ps.calculatedHeight<=1 || !isValidWidth(ps.calculatedWidth) ) {
                bAllCalculated= false;
            }
        }
        if (bAllCalculated) {
            if (latch!=null && latch.getCount()>0)
                latch.countDown();
            mainTextLoaded= true;
            mainSectionsCalculated= true;
        }
        return bAllCalculated;
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true after await returns. A null latch returns false at once, and an interrupt
     * returns false after ending the wait.
     */
    private static boolean  waitForLatchDown(CountDownLatch localLatch) {
        if (localLatch!=null) {
            try {
                localLatch.await();
                return true;
            } catch(InterruptedException iex) {

            }
        }
        return false;
    }
    /**
     * Runs checkSizeInJFx on the JavaFX thread and waits for it. It then stores the result as the
     * cached, minimum and preferred sizes, releases the caller's latch and tells the size listener
     * on the Swing thread. Called on the JavaFX thread, it measures inline and the wait returns at
     * once.
     */
    private void runSizeCheckInCorrectThread(final ImmlTitledPane titledPane, final CountDownLatch latch) {
        final CountDownLatch localLatch= new CountDownLatch(1);
        final Dimension dmTotalSize= new Dimension(0, 0);
        final Dimension dmMinSize= new Dimension(0, 0);
        if (Platform.isFxApplicationThread()) {
            checkSizeInJFx(titledPane, dmTotalSize, dmMinSize, localLatch);
        }
        else {
            Platform.runLater(new Runnable() {
                public void run() {
                    checkSizeInJFx(titledPane, dmTotalSize, dmMinSize, localLatch);
                }
            });
        }
        waitForLatchDown(localLatch);
        allCalcuationsComplete = true;
        calculatedDm.width = dmTotalSize.width;
        calculatedDm.height = dmTotalSize.height;
        setMinimumSize(dmMinSize);
        setPreferredSize(dmTotalSize);
        if (latch!=null && latch.getCount()>0)
            latch.countDown();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (sizeChangeListener != null)
                    sizeChangeListener.onContentSizeChange(dmTotalSize, null, true);
            }
        });
    }

    private boolean  checkSizeInJFx(ImmlTitledPane titledPane, Dimension dmTotalSize, Dimension dmMinSize, CountDownLatch localLatch) {
        boolean bAllCalculated= false;
        if (mainTextLoaded) {
            bAllCalculated = calNFixAllSectionSizesInJfx(dmTotalSize, dmMinSize);
        }
        int loopCount= 0;
        while(true) {
            // Each pass asks the JavaFX thread to measure again, waits 100 ms, and recomputes. The
            // loop leaves when all sections are sized, the main text is loaded and the total
            // width is within 50..700, or at once on the JavaFX thread, where the measurement it
            // asks for cannot run until this returns.
            if (bAllCalculated && mainTextLoaded && isValidWidth(dmTotalSize.width)) {
                break;
            }
            else {
                try {
                    if (mainTextLoaded) {
                        checkAllSectionSizesInJfx();
                    }
                    if (Platform.isFxApplicationThread())
                        break;
                    Thread.sleep(100);
                    loopCount++;
                    if (mainTextLoaded)
                        bAllCalculated= calNFixAllSectionSizesInJfx(dmTotalSize, dmMinSize);
                } catch (InterruptedException iex) {
                }
            }
        }
        if (bAllCalculated) {
            //clamp the width to the laid-out bounds of the top VBox
            Bounds bds= jfx_topVBox.getBoundsInParent();
            // Example: a total width of 400 against a VBox right edge of 380 exceeds it, since
            // 400+10>380, so the width becomes 370. With LAST_CALCULATED_WIDTH at 330, 370 exceeds
            // 350, so the width becomes 350 and the VBox preferred width is set to match.
            if (isValidWidth(bds.getMaxX()) && dmTotalSize.width +HALF_PADDED_WIDTH > bds.getMaxX()) {
                dmTotalSize.width= (int)(bds.getMaxX()-HALF_PADDED_WIDTH);
                if (dmTotalSize.width > LAST_CALCULATED_WIDTH + paddedTableWidth) {
                    dmTotalSize.width = (int) (LAST_CALCULATED_WIDTH + paddedTableWidth);
                    jfx_topVBox.setPrefWidth(dmTotalSize.width);
                }
            }
            // The half padding is added here only when no probe pane is open, because
            // calNFixAllSectionSizesInJfx already adds it when a pane is expanded.
            if (subSectionMap.size()==0 || !hasOpenedTtitlePane())
                dmTotalSize.width += HALF_PADDED_WIDTH;
        }
        // Released whether or not every size was found, so the waiting thread never blocks here.
        // Sizes that were never measured stay at whatever the last calculation left.
        if (localLatch!=null && localLatch.getCount()>0)
            localLatch.countDown();
        return bAllCalculated;
    }

    /**
     * An int, so 3*VBOX_VERT_GAP/2 in the height sum uses integer division.
     */
    private static int VBOX_VERT_GAP= 5;
    private static CSStyleFile.FontInfo memberProberCapFont= null;
    /**
     * Zeroed when content length changes and filled by runSizeCheckInCorrectThread.
     */
    private Dimension calculatedDm= new Dimension(0,0);
    private Dimension vbox_lastDim= new Dimension(0,0);
    /**
     * The CSS width estimate plus padding; it caps every measured table width. The difference from
     * the previous estimate is kept alongside it.
     */
    private int LAST_CALCULATED_WIDTH= 0;
    private int CALCULATED_WIDTH_DIFF= 0;
    private Accordion accordion= null;
    /**
     * Loaded by the first constructor and shared by every instance.
     */
    private static CSStyleFile cssStyleFile= null;

    /**
     * Memoized on the exact probe HTML. It returns -1 without a -member-probes table, and keeps -1
     * when that table has no number-of-probes cell. An unparsable count gives 0. The caption text
     * becomes the summary label.
     */
    private int checkSummaryProbes(String probeStrings) {
        if (lastProbeStr.equals(probeStrings)) {
            return lastProbeCount;
        }
        lastProbeStr= probeStrings;

        int probeCount=-1;
        String summaryTableStr= StringUtils.getTableStringById(probeStrings, 0, "-member-probes");
        if (summaryTableStr==null || summaryTableStr.isEmpty()) {
            lastProbeCount= probeCount;
            return probeCount;
        }

        String summary= StringUtils.getContentOfHtmlTag(summaryTableStr, 0, "caption");
        if (summary!= null && !summary.isEmpty())
            createProbeSummaryLabel(summary);

        int k= summaryTableStr.indexOf("number-of-probes:");
        if (k>=0) {
            String probeCountStr = StringUtils.getContentOfHtmlTag(summaryTableStr, k, "td");
            if (probeCountStr!= null && !probeCountStr.isEmpty())
                probeCount= StringUtils.strToInt32(probeCountStr, 0);
        }
        lastProbeCount= probeCount;
        return probeCount;
    }
    /**
     * Collects each table carrying a main-section class in order and loads only those tables into
     * the top view as a new document. A table without an id gets main-statusN, where N counts from
     * 1.
     */
    private void updateMainHtmlSections1(String mainHtmlStr, WebView webView) {
        int tableIndex = 1;

        String tableStr= StringUtils.getTableStringByClasses(mainHtmlStr, 0, mainSectionClassTags);
        int runningIndex= 0;

        String actualHtml= "<html>\n<body>";
        while(tableStr != null && !tableStr.isEmpty()) {
            String tableId= "main-status"+tableIndex;
            int idStart= tableStr.indexOf("id=\"");
            TableSectionInfo ps= null;
            if (idStart>=0) {
                idStart += "id=\"".length();
                int k= tableStr.indexOf('\"', idStart);
                if (k>idStart)
                    tableId = tableStr.substring(idStart, k);
            }
            if (!mainSectionMap.containsKey(tableId)) {
                ps= new TableSectionInfo(tableId, tableStr, tableIndex, false);
                mainSectionMap.put(tableId, ps);
                actualHtml+= "\n" + tableStr;
            }
            else {
                ps= mainSectionMap.get(tableId);
                ps.updateHtmlStr(tableStr);
                actualHtml+= "\n" + tableStr;
            }
            runningIndex+= tableStr.length();
            tableStr= StringUtils.getTableStringByClasses(mainHtmlStr, runningIndex, mainSectionClassTags);
            tableIndex++;
        }
        actualHtml+= "</body>\n</html>";
        topView.getEngine().loadContent(actualHtml);
        lastMainHtmlStr= actualHtml;
    }

    /**
     * Looks up member-probe1, member-probe2 and so on by id, stopping at the first missing id or
     * after probeCount tables. A count of -1 or 0 therefore builds no sections from the string.
     */
    private void makeSubSectionsFromStr(String probeStrings) {
        int probeCount= checkSummaryProbes(probeStrings);

        int probeIndex= 1;
        String tableId= "member-probe"+probeIndex;
        String tableStr= StringUtils.getTableStringById(probeStrings, 0, tableId);

        if (tableStr==null || tableStr.isEmpty())
            return;

        StringBuilder bulder= new StringBuilder(tableStr);
        while(tableStr != null && !tableStr.isEmpty() && probeIndex<=probeCount) {
            tableStr= bulder.toString();
            // Each table is wrapped in its own html element because each probe gets its own
            // WebView.
            tableStr= "<html>\n"+tableStr+"</html>";
            TableSectionInfo ps= null;
            if (!subSectionMap.containsKey(tableId)) {
                ps= new TableSectionInfo(tableId, tableStr, probeIndex, true);
                subSectionMap.put(tableId, ps);
            }
            else {
                ps= subSectionMap.get(tableId);
                ps.updateHtmlStr(tableStr);
            }
            probeIndex++;
            tableId= "member-probe"+probeIndex;
            tableStr= StringUtils.getTableStringById(probeStrings, 0, tableId);
            bulder.setLength(0);
            bulder.append(tableStr);
        }
    }
    /**
     * Entries are added or updated from member-probe1 upward until the first missing id. Then the
     * sections above it are removed: if five existed and only three arrive, member-probe4 and
     * member-probe5 are removed. If member-probe1 is missing, every section is removed.
     */
    void makeSubSectionsFromMap(Map<String, String> subSections) {
        int probeIndex= 1;
        String tableId= "member-probe"+probeIndex;
        String tableStr= subSections.get(tableId);
        if (tableStr!=null && !tableStr.isEmpty()) {
            StringBuilder builder= new StringBuilder(tableStr);
            while(tableStr != null && !tableStr.isEmpty()) {
                tableStr= builder.toString();
                tableStr= "<html>\n"+tableStr+"</html>";
                TableSectionInfo ps= null;
                if (!subSectionMap.containsKey(tableId)) {
                    ps= new TableSectionInfo(tableId, tableStr, probeIndex, true);
                    subSectionMap.put(tableId, ps);
                }
                else {
                    ps= subSectionMap.get(tableId);
                    ps.updateHtmlStr(tableStr);
                }
                probeIndex++;
                tableId= "member-probe"+probeIndex;
                tableStr= subSections.get(tableId);
                if (tableStr==null || tableStr.isEmpty())
                    break;
                builder.setLength(0);
                builder.append(tableStr);
            }
        }
        int maxCount= subSectionMap.size();

        // drop sections left over from a previous, longer probe list
        for(int tableIndex=probeIndex; tableIndex<=maxCount; tableIndex++, probeIndex++) {
            tableId = "member-probe" + probeIndex;
            subSectionMap.remove(tableId);
        }
    }

    /**
     * Gives the section its own WebView inside a collapsed titled pane, styled and with scroll
     * bars hidden. Expanding or collapsing the pane re-runs the size check. The load listeners
     * attach anchor listeners, move the arrow to the right and measure the table.
     */
    ImmlTitledPane createTitledPane(final TableSectionInfo ps, final URL htmlCssUrl) {
        WebView webView = new WebView();
        final ImmlTitledPane titledPane = new ImmlTitledPane(webView, ps.statusStr, ps.statusColor, ps.titleText, true);

        titledPane.setExpanded(false);
        if (htmlCssUrl!= null)
            webView.getEngine().setUserStyleSheetLocation(htmlCssUrl.toExternalForm());

        titledPane.expandedProperty().addListener(new ChangeListener<Boolean>() {
                                                      @Override
                                                      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                                          // Property listeners run on the JavaFX thread, so
                                                          // the size check runs inline here and does a single
                                                          // measuring pass.
                                                          runSizeCheckInCorrectThread(titledPane, null);
                                                      }
                                                  }
        );
        if (titledPaneHeadHeight <= 0)
            titledPaneHeadHeight = 1 + titledPane.getHeaderHeight();

        ps.webView = webView;
        ps.titledPane = titledPane;
        webView.getEngine().setJavaScriptEnabled(true);
        disableScrollbarOnWebView(webView);
        addContextMenu(webView);

        if (ps.sectionHtml!= null && !ps.sectionHtml.isEmpty()) {
            webView.getEngine().loadContent(ps.sectionHtml);
            if (htmlCssUrl!= null)
                webView.getEngine().setUserStyleSheetLocation(htmlCssUrl.toExternalForm());

            webView.getEngine().getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                    public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                        if (newState== Worker.State.SUCCEEDED) {
                            installHyperlinkListeners(webView);
                            titledPane.setArrowAtRight();
                        }
                        else if (oldState== Worker.State.SUCCEEDED && newState== Worker.State.READY) {
                            // After a reload it measures only if no size has been recorded yet.
                            if (ps.calculatedHeight < 1 || ps.calculatedWidth < 1)
                                checkSubSectionDimension(ps);
                        }
                    }
                });
            webView.getEngine().documentProperty().addListener(new ChangeListener<Document>() {
                public void changed(ObservableValue<? extends Document> prop, Document oldDoc, Document newDoc) {
                    checkSubSectionDimension(ps);
                }
            });
        }
        return titledPane;
    }

    /**
     * Posts the measurement to the JavaFX thread and returns without waiting. Called from the
     * JavaFX thread, it runs after the current event finishes.
     */
    void checkAllSectionSizesInJfx() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (!mainSectionsCalculated)
                    checkMainViewDimensions(null);
                if (subSectionMap != null && subSectionMap.size() > 0) {
                    for (Map.Entry<String, TableSectionInfo> entry : subSectionMap.entrySet()) {
                        TableSectionInfo ps = entry.getValue();
                        checkSubSectionDimension(ps);
                    }
                }
            }
        });
    }

    /**
     * The minimum set by the last size check is used when present; otherwise the minimum equals
     * the preferred size.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension minSize;
        if (isMinimumSizeSet()) {
            minSize= super.getMinimumSize();
        }
        else {
            minSize = getPreferredSize();
        }

        return minSize;
    }

    /**
     * Tries the key pattern plus index first, so member-probe and 2 give member-probe2. Without a
     * pattern, or with no such key, it scans for a matching tableIndex and returns null if none
     * matches.
     */
    static TableSectionInfo findPSByTableIndex(Map<String, TableSectionInfo>  sectionMap, int tableIndex, String tableNamePattern) {
        if (tableNamePattern!= null && !tableNamePattern.isEmpty()) {
            String tableId = tableNamePattern + tableIndex;
            if (sectionMap.containsKey(tableId))
                return sectionMap.get(tableId);
        }
        for(Map.Entry<String, TableSectionInfo> entry : sectionMap.entrySet()) {
            TableSectionInfo ps = entry.getValue();
            if (ps.tableIndex == tableIndex) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Builds the plain-text copy: the title, the main tables by index, the summary line with the
     * probe count and the numbered probe tables. Each table is joined as key, colon and value
     * lines, with the key width taken from the longest left string.
     */
    private String packContentAsText() {
        final StringBuilder totalBuffer= new StringBuilder(1024);
        final StringBuilder psBuffer= new StringBuilder(1024);

        if (contentTitle!= null && !contentTitle.isEmpty())
            totalBuffer.append(contentTitle+"\n\n");

        int maxLenLeft= longestLeftStr.length();

        if (mainSectionMap!=null && mainSectionMap.size()>0) {
            int tableIndex = 1;
            int tableCount= mainSectionMap.size();
            for (tableIndex = 1; tableIndex <= tableCount; tableIndex++) {
                TableSectionInfo ps = findPSByTableIndex(mainSectionMap, tableIndex, null);
                if (ps != null && ImmlToHtmlTableConverter.packHtmlAsPlainText(psBuffer, ps.sectionHtml, ": ", "\n", maxLenLeft, null)) {
                    totalBuffer.append(psBuffer.toString()+"\n\n");
                }
            }
        }
        if (subSectionMap!=null && subSectionMap.size()>0) {
            if (summaryProbeLabel!=null) {
                String labelText= summaryProbeLabel.getText();
                labelText= StringUtils.getPureTextWithNoHtmlTag(labelText);
                labelText= StringUtils.removeExtraSpaces(labelText,"  ", "([", ")];:,%");
                // Example: a label of Member probes with three sections gives Member probes (3):
                // followed by a blank line.
                totalBuffer.append(labelText+" ("+subSectionMap.size()+"): \n\n");
            }
            int tableIndex = 1;
            int tableCount= subSectionMap.size();
            for (tableIndex = 1; tableIndex <= tableCount; tableIndex++) {
                TableSectionInfo ps = findPSByTableIndex(subSectionMap, tableIndex, "member-probe");
                if (ps != null && ImmlToHtmlTableConverter.packHtmlAsPlainText(psBuffer, ps.sectionHtml, ": ", "\n", maxLenLeft, null)) {
                    totalBuffer.append(""+tableIndex+". ");
                    totalBuffer.append(psBuffer.toString()+"\n\n");
                }
            }
        }
        return totalBuffer.toString();
    }

    /**
     * The converter rebuilds one HTML document from the current HTML and the conversion cache.
     */
    private String packContentAsHtml() {
        synchronized (this) {
            return ImmlToHtmlTableConverter.packWholeContentAsHtml(currentTopHtmlStr, convCache, cssStyleFile);
        }
    }

    private static void saveImage(BufferedImage image, String imageName) {
        try {
            File file = new File("C:/work/JFX_Swing/print_"+imageName+".jpg");
            Graphics2D gd = (Graphics2D) image.getGraphics();

            ImageIO.write(image, "png", file);
        } catch (IOException ex) {
        }
    }

    /**
     * Without probes, this is the preferred size. With probes, it clears every cached print image
     * so that print takes new snapshots, and adds one top caption line plus one probe caption line
     * per section. Example: three probes with caption heights 14 and 12 add 14+36=50.
     */
    @Override
    public Dimension getImageableSize() {
        Dimension dmSize= super.getPreferredSize();
        if (subSectionMap== null || subSectionMap.size()==0) {
            return dmSize;
        }
        if (subSectionMap!= null && subSectionMap.size()>0) {
            mainPrintImage= null;
            if (topCaptionFontInfo!=null)
                dmSize.height += topCaptionFontInfo.getStdTextHeight(null);

            for (Map.Entry<String, TableSectionInfo> entry : subSectionMap.entrySet()) {
                TableSectionInfo ps = entry.getValue();
                ps.bufferedPrintImage = null;
                if (memberProberCapFont!=null)
                    dmSize.height += memberProberCapFont.getStdTextHeight(null);
            }
        }
        return dmSize;
    }

    /**
     * Draws the title at (5,15). Without probes it then paints the panel itself. With probes it
     * requests snapshots on the JavaFX thread and polls every 100 ms, drawing the main image and
     * then each probe image in order.
     */
    @Override
    public void print(Graphics g) {
        int x= 5;
        int y= 15;
        Graphics2D g2= (Graphics2D)g;
        FontRenderContext frc= g2.getFontRenderContext();
        if (topCaptionFontInfo!= null) {
            int captionHeight = (int)(topCaptionFontInfo.font.getStringBounds(contentTitle, frc).getHeight()+0.5);
            topCaptionFontInfo.font.getLineMetrics(contentTitle, frc);
            g2.setFont(topCaptionFontInfo.font);
            g2.setColor(topCaptionFontInfo.foregroundColor);

            g2.drawString(contentTitle, x, y);
            y += captionHeight;
        }

        if (subSectionMap== null || subSectionMap.size()==0) {
            g2.translate(x, y);
            super.print(g);
        }
        else {
            int imageReadyCount= 0;
            if (mainPrintImage!= null)
                imageReadyCount++;
            for (Map.Entry<String, TableSectionInfo> entry : subSectionMap.entrySet()) {
                TableSectionInfo ps = entry.getValue();
                if (ps.bufferedPrintImage!= null)
                    imageReadyCount++;
            }
            // Snapshots are requested only when fewer images exist than the probe count plus one
            // for the main view.
            if (imageReadyCount<subSectionMap.size()+1) {

                Platform.runLater(new Runnable() {
                public void run() {
                    bIsPrinting = true;
                    if (mainPrintImage== null) {
                        WritableImage snapshot = topView.snapshot(new SnapshotParameters(), null);
                        BufferedImage image = SwingFXUtils.fromFXImage(snapshot, null);
                        saveImage(image, "top");
                        mainPrintImage= image;
                    }
                    int count = subSectionMap.size();
                    for (int tableIndex = 1; tableIndex <= count; tableIndex++) {
                        TableSectionInfo ps = findPSByTableIndex(subSectionMap, tableIndex, "member-probe");
                        if (ps != null) {
                            boolean bNeedClosePane = false;
                            // A collapsed pane is expanded for its snapshot and collapsed again
                            // afterwards.
                            if (!ps.titledPane.isExpanded()) {
                                ps.titledPane.setVisible(true);
                                ps.titledPane.setExpanded(true);
                                bNeedClosePane = true;
                            }
                            // take auto snapshot
                            WritableImage snapshot = ps.webView.snapshot(new SnapshotParameters(), null);

                            if (bNeedClosePane) {
                                ps.titledPane.setExpanded(false);
                            }

                            BufferedImage image = SwingFXUtils.fromFXImage(snapshot, null);
                            saveImage(image, ps.tableName);
                            // The image is kept whatever its height, so the wait below always
                            // finds an image for this section.
                            if (image != null) {
                                ps.bufferedPrintImage = image;
                            }
                        }
                    }
                    bIsPrinting = false;
                }
            });
            }
            boolean bInterrupted= false;
            int loopCount= 0;
            int waitIndex= 0;
            int totalSectionCount= subSectionMap.size()+1;
            // waitIndex 0 is the main image and 1 to N are the probes. Each drawn image moves y
            // down by its height plus 20. The count resets after each image, so the loop gives up
            // after 1000 polls, about 100 seconds, with no new image.
            while(!bInterrupted && waitIndex<totalSectionCount && loopCount < 1000) {
                try {
                    Thread.sleep(100);

                    TableSectionInfo ps= null;
                    BufferedImage bufImaged= null;
                    if (waitIndex<=0) {
                        bufImaged= mainPrintImage;
                    }
                    else {
                        ps= findPSByTableIndex(subSectionMap, waitIndex, "member-probe");
                        bufImaged= ps.bufferedPrintImage;
                    }
                    if (bufImaged!= null) {
                        if (waitIndex>0 && ps != null) {
                            if (memberProberCapFont!= null) {
                                g2.setFont(memberProberCapFont.font);
                                g2.setColor(memberProberCapFont.foregroundColor);
                            }
                            g2.drawString(waitIndex+". "+ps.statusStr +" "+ps.titleText, x+5, y);
                        }
                        if (bufImaged.getHeight()>0) {
                            g2.drawImage(bufImaged, null, x, y);
                            y = y + (bufImaged.getHeight()+20);
                        }
                        // The summary line and probe count go directly below the main image.
                        if (waitIndex==0 && summaryProbeLabel!=null) {
                            String text= summaryProbeLabel.getText()+ " ("+subSectionMap.size()+")";
                            g2.setFont(topCaptionFontInfo.font);
                            g2.setColor(topCaptionFontInfo.foregroundColor);
                            g2.drawString(text, x, y);
                            y += (int)(1.5+topCaptionFontInfo.getStdTextHeight(frc));
                        }
                        loopCount= 0;
                        waitIndex++;

                    }
                    loopCount++;
                } catch (InterruptedException iex) {
                    bInterrupted= true;
                }
            }
        }
    }

    /**
     * An empty text or a missing clipboard only beeps. A busy clipboard is retried up to three
     * times, waiting 1, 2 and then 4 seconds, so about 7 seconds at most. Setting i to 3 ends the
     * loop after a success.
     */
    private void copyTextToClipboard(Clipboard clipboard, String selText) {
        if (selText == null || selText.length() <= 0 ||
                clipboard == null) {
            getToolkit().beep();
            return;
        }

        StringSelection contents =new StringSelection(selText);
        Object lock = new Object();
        long delay= 1000L;
        // the clipboard may be busy; retry a few times with a growing delay
        for(int i= 0; i<3; i++) {
            try {
                clipboard.setContents(contents, contents);
                i = 3;
            } catch (IllegalStateException cantuse) {
                synchronized (lock) {
                    try {
                        lock.wait(delay);
                    } catch (InterruptedException ignore) {
                    }
                    delay += delay;
                }
            }
        }
    }
    /**
     * Copies the plain-text layout built by packContentAsText.
     */
    public void copy() {
        Clipboard clipboard= getToolkit().getSystemClipboard();
        if (clipboard != null) {
            String selText = packContentAsText();
            copyTextToClipboard(clipboard, selText);
        }
    }

    /**
     * StringSelection offers only string flavors, so the HTML is pasted as markup text.
     */
    public void copyAsHtml() {
        Clipboard clipboard= getToolkit().getSystemClipboard();
        if (clipboard != null) {
            String selText = packContentAsHtml();
            copyTextToClipboard(clipboard, selText);
        }
    }

    /**
     * Uses the EventListenerList that JComponent provides.
     */
    @Override
    public synchronized void addHyperlinkListener(HyperlinkListener listener) {
        listenerList.add(HyperlinkListener.class, listener);
    }

    public synchronized void removeHyperlinkListener(HyperlinkListener listener) {
        listenerList.remove(HyperlinkListener.class, listener);
    }

    protected void fireHyperlinkUpdate(HyperlinkEvent.EventType eventType, String desc) {
        // The event has no URL; the href string travels as its description, with this pane as the
        // source.
        HyperlinkEvent event= new HyperlinkEvent(this, eventType, null, desc);
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==HyperlinkListener.class) {
                ((HyperlinkListener)listeners[i+1]).hyperlinkUpdate(event);
            }
        }
    }

    /**
     * Builds a new popup from this pane's action map each time and removes its first item. The
     * event coordinates are treated as screen coordinates: a click at (500,300) on a pane at
     * (450,200) opens the menu at (50,100).
     */
    @Override
    public void onShowContextMenu(Object source, boolean bShowPopopup, int eventX, int eventY) {
        if (bShowPopopup) {
            JPopupMenu popupMenu= new MenuBuilder(this.getActionMap(), "contextual_edit", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default").getJPopupMenu();
            popupMenu.remove(0);
            if (popupMenu.getComponentCount()>0) {
                Point rc= getLocationOnScreen();
                popupMenu.show(this, eventX-rc.x, eventY-rc.y);
            }
        }
    }

    /**
     * Interface callers reach the Swing component through this.
     */
    @Override
    public final JComponent getComponent() { return this; }

    @Override
    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
    }

    @Override
    public void addMouseMotionListener(MouseMotionListener listner) {
        super.addMouseMotionListener(listner);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listner) {
        super.addPropertyChangeListener(listner);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        super.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Interface accessors that return the JComponent input and action maps.
     */
    @Override
    public InputMap getInputMap2(int condition) {
        return super.getInputMap(condition);
    }

    @Override
    public ActionMap getActionMap2() {
        return super.getActionMap();
    }

    /**
     * Registered under copy-to-clipboard. Any selection property change on the pane enables it.
     */
    private static class CopyAction extends AbstractAction implements PropertyChangeListener {
        final JfxStatusPane imml;
        CopyAction(JfxStatusPane pane) {
            super("copy-to-clipboard");
            this.imml= pane;
            if (imml!=null)
                imml.addPropertyChangeListener("selection", this);
        }
        @Override
        public void actionPerformed(ActionEvent evt){
            if (imml!=null)
                imml.copy();
        }
        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b);
        }
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setEnabled(true);
        }
    }

    /**
     * Same as CopyAction but copies HTML, and it can be enabled only while it has a pane.
     */
    private static class CopyAsHtmlAction extends AbstractAction implements PropertyChangeListener {
        final JfxStatusPane imml;
        CopyAsHtmlAction(JfxStatusPane pane) {
            super("cut-to-clipboard");
            this.imml= pane;
            if (imml!=null)
                imml.addPropertyChangeListener("selection", this);
        }
        @Override
        public void actionPerformed(ActionEvent evt){
            if (imml!=null)
                imml.copyAsHtml();
        }
        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b && imml!=null);
        }
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setEnabled(true);
        }
    }
    @Override
    public void addChangeListener(javax.swing.event.ChangeListener listener) {

    }

    @Override
    public void dispose() {

    }

    /**
     * One table's HTML and its measured size, where -1 means unmeasured. bContentChanged is true
     * when the entry is created and after an update that changed the text. Probe sections also
     * carry the status and title shown in their pane header, the pane itself, its WebView and its
     * print snapshot.
     */
    static class TableSectionInfo {
        String tableName= "";
        String statusStr= "";
        String statusColor= "";
        String titleText= "";
        String titleTextColor= "";
        int tableIndex= 0;
        String sectionHtml= "";
        double calculatedWidth= -1;
        double calculatedHeight= -1;
        boolean bContentChanged= true;
        boolean bParseNRemoveCap= false;
        int rowCount= 0;
        ImmlTitledPane titledPane= null;
        WebView webView= null;
        BufferedImage bufferedPrintImage= null;

        /**
         * Start markers of a caption or a row. The matched index returned in ptRet.y decides the
         * end tag: 0 and 1 are captions, 2 and 3 are rows.
         */
        static final String localTitleStarts[]= {"<caption ", "<caption>", "<tr ", "<tr>"};

        /**
         * For probe sections, the leading caption or title row is parsed into header fields and
         * cut out of the HTML before the rows are counted.
         */
        public TableSectionInfo(String name, String htmlString, int tableIndex, boolean parseNRemoveCap) {
            tableName= name;
            this.tableIndex= tableIndex;
            if (parseNRemoveCap) {
                bParseNRemoveCap= true;
                htmlString= removeCaptionOrTitleRow(htmlString);
            }
            sectionHtml = htmlString;
            rowCount= parseForRowCount(htmlString);
        }
        /**
         * A change in length recounts the rows and clears the measurements. A change in text,
         * ignoring case, stores the new HTML and sets bContentChanged. Same-length text is
         * therefore reloaded with its old size.
         */
        public void updateHtmlStr(String htmlString) {
            bContentChanged= false;
            if (bParseNRemoveCap) {
                htmlString= removeCaptionOrTitleRow(htmlString);
            }
            if (sectionHtml.length() != htmlString.length()) {
                rowCount= parseForRowCount(htmlString);
                calculatedWidth = -1;
                calculatedHeight= -1;
            }
            if (!sectionHtml.equalsIgnoreCase(htmlString)) {
                bContentChanged= true;
                sectionHtml = htmlString;
            }
        }
        /**
         * Counts each row tag and adds one for a caption. Example: a caption and three rows give
         * 4. Both row markers are four characters long, so the scan step suits either one.
         */
        private static int parseForRowCount(String tableStr) {
            int count= 0, index;
            for(index= StringUtils.minPosOfSubStrs(tableStr, 0, "<tr ", "<tr>", null);
                index>=0; index+= "<tr ".length(), index= StringUtils.minPosOfSubStrs(tableStr, index, "<tr ", "<tr>", null))
                count+=1;
            int start= tableStr.indexOf("<caption");
            if (start>=0)
                count++;
            return count;
        }
        /**
         * Examines at most two leading captions or rows, removing each one it examines. A caption
         * stops the scan once it yields a status or title. A row whose class and id both end in
         * -title is parsed into status, color and title, and the method returns at once.
         */
        private String removeCaptionOrTitleRow(String tableStr) {
            Point ptRet= new Point(0, 0);
            int foundCount= 0;
            int startIndex= StringUtils.minPosOfSubStrs(tableStr, 0, localTitleStarts, true, ptRet), endIndex;
            int lineCount= 0;
            String allTdStr;
            while(startIndex>=0 && foundCount<=0 && lineCount<2) {
                lineCount++;
                String endTag= (ptRet.y==0 || ptRet.y==1)? "</caption>": "</tr>";
                endIndex = tableStr.indexOf(endTag, startIndex);
                if (endIndex>=0) {
                    allTdStr = tableStr.substring(startIndex, endIndex);
                    if (endTag.equals("</caption>")) {
                        foundCount = parseForTableTitle(allTdStr);
                    }
                    else {
                        String classVal= StringUtils.getValueOfHtmlAttribute(allTdStr, 0, null, "class");
                        String idVal= StringUtils.getValueOfHtmlAttribute(allTdStr, 0, null, "id");
                        if (classVal.endsWith("-title") && idVal.endsWith("-title")) {
                            int localIndex= allTdStr.indexOf("<font");
                            statusStr= " "+ StringUtils.getPureTextOfHtmlTag(allTdStr, 0,  "td")+" ";
                            statusColor= StringUtils.getValueOfHtmlAttribute(allTdStr, localIndex, "font", "color");
                            titleText= StringUtils.getPureTextOfHtmlTag(allTdStr, localIndex,  "td");
                            tableStr = StringUtils.removeSubString(tableStr, startIndex, endIndex);
                            return tableStr;
                        }
                    }
                    endIndex += endTag.length();
                    tableStr= StringUtils.removeSubString(tableStr, startIndex, endIndex);
                    startIndex= -1;
                    if (foundCount<=0)
                        startIndex= StringUtils.minPosOfSubStrs(tableStr, 0, localTitleStarts, true, ptRet);
                }
            }
            return tableStr;
        }
        /**
         * Scans the caption's spans for text. The first span with text sets the status and its
         * color, the second sets the title and its color, and the scan stops after two.
         * Non-breaking space entities become plain spaces first. The return value is how many of
         * the two were found.
         */
        private int parseForTableTitle(String allTdStr) {
            String fontStarts= "<font color=";

            int foundCount= 0;
            int index= StringUtils.minPosOfSubStrs(allTdStr, 0, "<span ", "<span>", null);
            if (allTdStr.indexOf("&#160;")>=0)
                allTdStr= StringUtils.replaceSubStrAll(allTdStr, "&#160;", " ");
            while(index>=0 && foundCount<2) {
                int tdStartEnd= allTdStr.indexOf(">", index);
                int tdEndIndex= allTdStr.indexOf("</span>", tdStartEnd+1);
                String cellContent= allTdStr.substring(tdStartEnd + 1, tdEndIndex);
                int colorStart= cellContent.indexOf(fontStarts, index);
                String color= "";
                if (colorStart >=0) {
                    color= StringUtils.extractColorStr(cellContent, colorStart+fontStarts.length());
                    if (color!=null && !color.isEmpty()) {
                        cellContent = cellContent.substring(colorStart);
                    }
                }
                String textStr= "";
                if (!cellContent.isEmpty()) {
                    if (cellContent.indexOf("&#160;")>=0) {
                        textStr= StringUtils.getPureTextWithNoHtmlTag3(cellContent, " \t\r\n,", "", 1);
                        textStr= "&#160;"+textStr;
                    }
                    else
                        textStr= StringUtils.getPureTextWithNoHtmlTag3(cellContent, " \t\r\n;,", "", 1);
                }
                if (textStr!= null && !textStr.isEmpty()) {
                    if (foundCount <= 0) {
                        statusColor = color;
                        statusStr = textStr;
                    }
                    else {
                        titleTextColor = color;
                        titleText = textStr;
                    }
                    foundCount++;
                }
                int spanEnd= tdEndIndex+ "</span>".length();
                index= StringUtils.minPosOfSubStrs(allTdStr, spanEnd, "<span ", "<span>", null);
            }

            return foundCount;
        }
    }

    @Override
    public void setScrollableViewportBounds(Dimension bounds) {
        throw new UnsupportedOperationException("Not yet implmented");
    }
    @Override
    public Dimension getScrollableViewportBounds() {
        throw new UnsupportedOperationException("Not yet implmented");
    }
    /**
     * The scroll viewport asks for the full preferred size.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
	    return getPreferredSize();
    }
    /**
     * Scrolling moves one pixel per unit or block.
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,  int orientation,  int direction) {
		return 1;
    }
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,  int orientation,  int direction) {
		return 1;
    }
    /**
     * Not tracking either viewport dimension lets an enclosing scroll pane show scroll bars
     * whenever its viewport is smaller than the preferred size.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
		return false;
    }
    @Override
    public boolean getScrollableTracksViewportHeight() {
		return false;

    }
}

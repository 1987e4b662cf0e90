/*
 * Hosts an extension's component in a Swing frame and keeps the frame's menu bar and status
 * overlay in step with that extension. The constructor and setContentPane chain the content pane's
 * actions onto the window's default actions and rebind every menu item. The window shows itself
 * once the extension reports that it has started. Hiding it stops the extension and blocks any
 * later automatic showing. On the Mac, a static list of weak frame references and the last placed
 * window, guarded by the class lock, let init place each new window beside the frames already
 * open. main runs a single extension against standard streams or a localhost socket.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.DefaultWindowMenuContext;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionListener;
import com.dalteren.intermapper.ext.WindowMenuContext;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringComparator;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * As an ExtensionListener the window hears its extension's start events, which decide when it is
 * packed and shown.
 */
public class ExtensionWindow extends CGenericFrame implements ExtensionListener {

    static {
	// Registered once per class load, so profile dumps include a list of the extension windows
	// that are showing.
	CDebug.addProfileDetailLogger(new ExtensionWindowLogger());
    }
    
    // To be MacOSX friendly and keep a reasonable number of windows on screen
    // keep track of all the extension windows so we can position new frames 
    // as they are opened.
    private static final List<WeakReference<JFrame>> EXTENSION_WINDOWS = new ArrayList<>();
    /**
     * Most recently placed extension window, which placement tries to sit next to first;
     * removeExtWindow clears it when that frame leaves the list.
     */
    private static ExtensionWindow lastAddedExtframe = null;
    
    /**
     * Adds the main frame only if it is not already tracked. If it is the only entry when the
     * first extension window is placed, the single-frame branch of positionExtWindow places that
     * window beside it.
     */
    public static synchronized void registerMainWindow(JFrame mainFrame) {
        if(!isRegistered(mainFrame)) {
            EXTENSION_WINDOWS.add(new WeakReference<JFrame>(mainFrame));
        }
    }
    
    /**
     * A linear scan comparing each referent with f. A cleared reference yields null, so it matches
     * only a null argument. Callers already hold the class lock.
     */
    private static boolean isRegistered(JFrame f) {
        return EXTENSION_WINDOWS.stream()
                .filter(r -> Objects.equals(r.get(), f))
                .findFirst().isPresent();
    }
    
    /**
     * Removes at most the first live entry that equals frame, and clears lastAddedExtframe if it
     * pointed at that frame. A null frame does nothing, and cleared references are skipped rather
     * than pruned.
     */
    public static synchronized void removeExtWindow(JFrame frame) {
        if(frame != null){
            for (Iterator<WeakReference<JFrame>> i = EXTENSION_WINDOWS.iterator(); i.hasNext();) {
                WeakReference<JFrame> ref = i.next();
                if(ref != null){
                    JFrame localFrame = ref.get();
                    if(localFrame != null && frame.equals(localFrame)){
                        if (Objects.equals(lastAddedExtframe, frame)) {
                            lastAddedExtframe = null;
                        }
                        i.remove();
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Drawn in the modal layer above the content and sized to the whole layered pane;
     * GlassPaneListener decides when it is visible.
     */
    private final StatusOverlay statusRenderer = new StatusOverlay();
    
    /**
     * Used by getID, by compareTo to order same-rank windows, and by the profile logger.
     */
    private final String extensionID;
    /**
     * Taken from the title at construction, so two windows with the same title share one
     * preferences node through getKey.
     */
    private final String prefsKey;
    private Extension extension;
    
    // extensionDone is set to true the first time the window is hidden.
    // Once it is set, the window is no longer shown or packed when the
    // extension starts.
    private boolean extensionDone = false;
    
    
    // Moves the candidate rectangle along the row until it covers none of the
    // tracked frames; returns the x position found, or -1 if there is none.
    private static int checkXPosition(int x, int y, int xgap, int ygap, int winWidth, int winHeight, int screenWidth) {
        // Padding grows the candidate by a quarter gap on each side, clamped at 0. For example,
        // with x 300, y 100, gaps 120 and 90 and an 800x600 window, the rectangle is (270, 77,
        // 860, 645). Because contains is used, a frame blocks the spot only if it lies entirely
        // inside this rectangle.
        int validCount = 0;
        int reStartedCount = 0;
        Rectangle rcTemp = new Rectangle(Math.max(0, x - xgap/4), Math.max(0, y - ygap/4), winWidth + xgap/2, winHeight + ygap/2);
        // The loop ends when every entry has passed in a row (validCount reaches the size), or
        // after the row has wrapped back to x 0 twice.
        for (int index = 0; index < EXTENSION_WINDOWS.size() && validCount < EXTENSION_WINDOWS.size() && reStartedCount < 2; index++) {
            WeakReference<JFrame> ref = EXTENSION_WINDOWS.get(index);
            if(ref != null && ref.get() != null){
               JFrame localFrame = ref.get();
               Rectangle rcLocal = localFrame.getBounds();
               // A blocking frame pushes the candidate to one gap right of that frame's left edge;
               // running off the right side wraps to 0 and counts a restart.
               if(rcTemp.contains(rcLocal)){
                   x = rcLocal.x + xgap;
                   if(x + winWidth > screenWidth){
                       x = 0;
                       reStartedCount++;
                   }
                   rcTemp.x = x;

                   // Setting index to -1 makes the loop increment restart at 0, so every frame is
                   // checked again against the moved rectangle. The guard below keeps this reset
                   // step from counting as a pass.
                   index = -1;
                   validCount = 0;
               }
            }
            if(index >= 0){
                validCount++;
            }
        }
        // Cleared references count as passes. The result is -1 only when the restart limit ended
        // the scan before all frames passed.
        return (validCount >= EXTENSION_WINDOWS.size()) ? x : -1;
    }
    
    /**
     * Tries placements in a fixed order and stops at the first that works. The order is: keep the
     * clamped position for the first tracked window, leave an already tracked window alone, go
     * beside a lone tracked frame, go beside the last placed window, fill a left-to-right gap, go
     * after the rightmost frame, fill a top-to-bottom gap, and finally keep the clamped position.
     * Every success moves the window without resizing it, adds it to the list and makes it
     * lastAddedExtframe.
     */
    private static synchronized void positionExtWindow(ExtensionWindow newWind, int screenWidth, int screenHeight) {
        if(newWind == null){
            return;
        }
        // Gaps scale with the screen; 1920x1080 gives xgap 120 and ygap 90.
        int xgap = screenWidth / 16;
        int ygap = screenHeight / 12;
        Rectangle rect = newWind.getBounds();
        // Always check for inbounds.
        int x = Math.max(0, rect.x);
        int y = Math.max(0, rect.y);
        // Pulls the window back onto the screen. For example, an 800-wide window at x 1500 on a
        // 1920-wide screen moves to x 1120. A window wider than the screen ends up with a negative
        // x.
        if(x + rect.width > screenWidth){
            x = screenWidth - rect.width;
        }
        if(y + rect.height > screenHeight){
            y = screenHeight - rect.height;
        }
        // Whichever window is positioned first becomes the first entry and keeps its own clamped
        // spot.
        if(EXTENSION_WINDOWS.isEmpty()){
            newWind.setBounds(x, y, newWind.getWidth(), newWind.getHeight());
            EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
            lastAddedExtframe = newWind;
            return;
        }
        // Returns without moving a window that is already tracked, so repeated init calls do not
        // shift it.
        if(isRegistered(newWind)) {
            return;
        }
        // First to try to place new window by the side of the "main window" if there is only mainwindow"
        if(EXTENSION_WINDOWS.size() == 1){ 
            // Example with the lone frame at (400, 100, 800, 600) and gaps 120/90 on 1920x1080:
            // rightSpace 720, bottomSpace 380, leftSpace2 1080, rightSpace2 1400, topSpace2 610,
            // bottomSpace2 890. The "2" spans allow overlap but leave one gap of the frame
            // uncovered.
            WeakReference<JFrame> ref = EXTENSION_WINDOWS.get(0);
            if(ref != null && ref.get() != null){
                JFrame frame = ref.get();
                Rectangle rcMain = frame.getBounds();            
                int rightSpace = screenWidth - (rcMain.x + rcMain.width);
                int bottomSpace = screenHeight - (rcMain.y + rcMain.height);
                int leftSpace2 = rcMain.x + rcMain.width - xgap;
                int rightSpace2 = screenWidth - (rcMain.x + xgap);
                int topSpace2 = rcMain.y + rcMain.height - ygap;
                int bottomSpace2 = screenHeight - (rcMain.y + ygap);
                // Takes the wider side. A 700-wide window in the example above fits on the right
                // (720 > 400), with localGap min(720-700, 30) = 20, giving x 1220; it is then
                // centred vertically on the frame and clamped.
                if(Math.max(rcMain.x, rightSpace) >= rect.width){
                    if(rcMain.x >= rightSpace){
                        int localGap = Math.min(rcMain.x - rect.width, xgap/4);
                        x = rcMain.x - rect.width - localGap;
                    }
                    else{
                        int localGap = Math.min(rightSpace - rect.width, xgap/4);
                        x = rcMain.x + rcMain.width + localGap;
                    }
                    y = Math.max(0, rcMain.y + (rcMain.height - rect.height)/2);
                    if(y + rect.height > screenHeight){
                        y = screenHeight - rect.height;
                    }
                }
                else if(Math.max(rcMain.y, bottomSpace) >= rect.height){
                    // Used only when neither side fits; the same rule applies above or below,
                    // centred horizontally.
                    if(rcMain.y >= bottomSpace){
                        int localGap = Math.min(rcMain.y - rect.height, ygap/4);
                        y = rcMain.y - rect.height - localGap;
                    }
                    else{
                        int localGap = Math.min(bottomSpace - rect.height, ygap/4);
                        y = rcMain.y + rcMain.height + localGap;
                    }
                    x = Math.max(0, rcMain.x + (rcMain.width - rect.width)/2);
                    if(x + rect.width > screenWidth){
                        x = screenWidth - rect.width;
                    }
                }
                else if(Math.max(leftSpace2, rightSpace2) >= rect.width){
                    // Overlapping placement. leftSpace2 ends one xgap inside the frame's right
                    // edge, and rightSpace2 starts one xgap inside its left edge, so at least xgap
                    // of the frame stays visible.
                    if(leftSpace2 >= rightSpace2){
                        int localGap = Math.min(leftSpace2 - rect.width, xgap/4);
                        x = leftSpace2 - rect.width - localGap;
                    }
                    else{
                        int localGap = Math.min(rightSpace2 - rect.width, xgap/4);
                        // screenWidth - rightSpace2 equals rcMain.x + xgap, so the window starts
                        // one gap into the frame plus the small extra gap.
                        x = screenWidth - rightSpace2 + localGap;
                    }
                    y = Math.max(0, rcMain.y + (rcMain.height - rect.height)/2);
                    if(y + rect.height > screenHeight){
                        y = screenHeight - rect.height;
                    }
                }
                else if(Math.max(topSpace2, bottomSpace2) >= rect.height){
                    // Vertical counterpart of the overlap rule, keeping ygap of the frame's top or
                    // bottom visible.
                    if(topSpace2 >= bottomSpace2){
                        int localGap = Math.min(topSpace2 - rect.height, ygap/4);
                        y = topSpace2 - rect.height - localGap;
                    }
                    else{
                        int localGap = Math.min(bottomSpace2 - rect.height, ygap/4);
                        y = screenHeight - bottomSpace2 + localGap;
                    }
                    x = Math.max(0, rcMain.x + (rcMain.width - rect.width)/2);
                    if(x + rect.width > screenWidth){
                        x = screenWidth - rect.width;
                    }
                }
                else{
                    // Nothing fits without heavy overlap. The window goes left of the frame if it
                    // fits there, else just right of it if it fits, else a quarter gap into the
                    // frame; it is then centred vertically and clamped.
                    if(rcMain.x + rcMain.width >= rect.width + xgap){
                        x = Math.max(0, rcMain.x - (rect.width + xgap/4));
                    }
                    else if(rcMain.x + rcMain.width + rect.width < screenWidth){
                        int localGap = screenWidth - (rcMain.x + rcMain.width + rect.width); 
                        x = rcMain.x + rcMain.width  + Math.min(localGap/2, xgap/4);
                    }
                    else{
                        x = rcMain.x + xgap/4;
                    }
                    y = Math.max(0, rcMain.y + (rcMain.height - rect.height)/2);
                    if(y + rect.height > screenHeight){
                        y = screenHeight - rect.height;
                    }
                }
                // Only the position changes; the window keeps its current width and height.
                newWind.setBounds(x, y, newWind.getWidth(), newWind.getHeight());
                EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
                lastAddedExtframe = newWind;
                return;
            }
        }
        // Then, try to place new window by the side of the last oepened frame
        boolean bLastFrameValid = false;
        // Confirms that lastAddedExtframe is still in the list with a live referent, scanning from
        // the newest entry. If not, the newest live ExtensionWindow in the list takes its place.
        if(lastAddedExtframe != null){
            for(int index = EXTENSION_WINDOWS.size() - 1; index >= 0 && !bLastFrameValid; index--) {
                WeakReference<JFrame> ref = EXTENSION_WINDOWS.get(index);
                if(ref != null && ref.get() != null){
                    JFrame frame = ref.get();
                    if(frame != null && frame instanceof ExtensionWindow
                            && frame.equals(lastAddedExtframe)){
                        bLastFrameValid = true;
                    }
                }
            }
        }
        if(!bLastFrameValid){
            lastAddedExtframe = null;
            for(int index = EXTENSION_WINDOWS.size() - 1; index >= 0 && lastAddedExtframe == null; index--){
                WeakReference<JFrame> ref = EXTENSION_WINDOWS.get(index);
                if(ref != null && ref.get() != null){
                    JFrame frame = ref.get();
                    if(frame != null && frame instanceof ExtensionWindow){
                        lastAddedExtframe = (ExtensionWindow)frame;
                    }
                }
            }
        }
        // Starts one xgap right of the last placed window on the same row, wrapping to 0 on either
        // axis if the window would run off the screen.
        if(lastAddedExtframe != null){
            Rectangle rcLocal = lastAddedExtframe.getBounds();
            x = rcLocal.x + xgap;
            y = rcLocal.y;
            if(x + rect.width > screenWidth){
                x = 0;
            }
            if(y + rect.height > screenHeight){
                y = 0;
            }
            int tempX = checkXPosition(x, y, xgap, ygap, rect.width, rect.height, screenWidth);
            int loopCount = 0;
            // Steps down a row at a time while another row fits. For example, with height 1080,
            // ygap 90, a 600-tall window and a start at y 100, it tries rows 190 through 460, then
            // restarts from 0 and tries 90 through 450. The second return to the top ends the
            // search.
            while(tempX < 0 && y + ygap + rect.height <= screenHeight && loopCount < 2){
                    y += ygap;
                    tempX = checkXPosition(x, y, xgap, ygap, rect.width, rect.height, screenWidth);
                    if(tempX < 0 && y + ygap + rect.height > screenHeight){
                        y = 0;
                        // no other valid empty far down enough, just ut it on the top
                        // then we just stort to re-use the already used space
                        loopCount++;
                    }
            }
            if(tempX >= 0){
                newWind.setBounds(tempX, y, newWind.getWidth(), newWind.getHeight());
                EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
                lastAddedExtframe = newWind;
                return;
            }
        }
        
        // After the last opend frame, then try to follow the order by the left most
        Collections.sort(EXTENSION_WINDOWS, FRAME_X_HORIZONTAL_COMPARATOR);
        // Sorting the shared list by left edge lets consecutive entries be compared for horizontal
        // holes; later branches depend on this order.
        int lastX = 0;
        int lastY = 0;
        int doublegXGap = xgap * 2;
        JFrame lastFrame = null;
        for(WeakReference<JFrame> ref:EXTENSION_WINDOWS){
            if(ref != null && ref.get() != null){
                JFrame frame = ref.get();
                Rectangle rcLocal = frame.getBounds();
                // A hole exists when the next frame starts at least xgap right of the previous one
                // and the window plus two gaps ends before that frame's right edge. For example,
                // with gaps 120/240, a previous frame at x 0 and the next at (900, w 800),
                // 0+700+240 = 940 ≤ 1700, so x stays 0.
                if(rcLocal.x - lastX >= xgap){
                    if(lastX + rect.width + doublegXGap <= rcLocal.x + rcLocal.width){
                        x = (lastX == 0) ? 0 : lastX + xgap;
                        y = (lastY == 0) ? 0 : lastY + ygap;
                        if(lastFrame != null) {
                            // After a non-extension frame, such as a registered main window, the
                            // row aligns with the next frame's top instead of stepping down one
                            // gap.
                            if(!(lastFrame instanceof ExtensionWindow)){
                                y = rcLocal.y;
                            }
                        }
                        if(y + rect.height > screenHeight){
                            y = screenHeight - rect.height;
                        }
                        newWind.setBounds(x, y, newWind.getWidth(), newWind.getHeight());    
                        EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
                        lastAddedExtframe = newWind;
                        return;
                    }
                }
                lastFrame = frame;
                lastX = rcLocal.x;
                lastY = rcLocal.y;
            }
        }
        // lastX now holds the rightmost frame's left edge. The window goes up to one gap right of
        // it, centred vertically on the last sorted entry.
        if(screenWidth - lastX >= xgap && lastX + rect.width <= screenWidth){
            WeakReference<JFrame> ref = EXTENSION_WINDOWS.get(EXTENSION_WINDOWS.size() -1);
            if(ref != null && ref.get() != null){
                JFrame frame = ref.get();
                Rectangle rcLocal = frame.getBounds();
                int localgap = Math.min(xgap, screenWidth - (lastX + rect.width)); 
                x = lastX + localgap;
                y = Math.max(0, rcLocal.y + (rcLocal.height - rect.height)/2);
                if(y + rect.height > screenHeight){
                    y = screenHeight - rect.height;
                }
                newWind.setBounds(x, y, newWind.getWidth(), newWind.getHeight());    
                EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
                lastAddedExtframe = newWind;
                return;
            }
        }
        //Then in a top-to-bottom order
        Collections.sort(EXTENSION_WINDOWS, FRAME_Y_VERTICAL_COMPARATOR);
        // Same hole search as the horizontal pass, but along top edges, stepping one gap right and
        // down from the previous frame and clamping to the screen.
        int doublegYGap = ygap * 2;
        lastX = 0;
        lastY = 0;
        for(WeakReference<JFrame> ref:EXTENSION_WINDOWS){
            if(ref != null && ref.get() != null){
                JFrame frame = ref.get();
                Rectangle rcLocal = frame.getBounds();
                if(rcLocal.y - lastY >= ygap){
                    if(lastY + rect.height + doublegYGap <= rcLocal.y + rcLocal.height){
                        x = lastX + xgap;
                        y = lastY + ygap;
                        if(x + rect.width > screenWidth){
                            x = screenWidth - rect.width;
                        }
                        if(y + rect.height > screenHeight){
                            y = screenHeight - rect.height;
                        }
                        newWind.setBounds(x, y, newWind.getWidth(), newWind.getHeight());    
                        EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
                        lastAddedExtframe = newWind;
                        return;
                    }
                }
                lastX = rcLocal.x;
                lastY = rcLocal.y;
            }
        }
        //Finally keep the window's own position, clamped to the screen
        x = Math.max(0, rect.x);
        // No slot was found, so the window keeps its own position clamped to the screen, and it is
        // tracked anyway.
        y = Math.max(0, rect.y);
        if(x + rect.width > screenWidth){
            x = screenWidth - rect.width;
        }
        if(y + rect.height > screenHeight){
            y = screenHeight - rect.height;
        }
        newWind.setBounds(x, y, rect.width, rect.height);
        EXTENSION_WINDOWS.add(new WeakReference<JFrame>(newWind));
        lastAddedExtframe = newWind;
    }
    
    // Orders frames by their left edge
    private static final Comparator<WeakReference<JFrame>> FRAME_X_HORIZONTAL_COMPARATOR = (WeakReference<JFrame> ref1, WeakReference<JFrame> ref2) -> {
        // A cleared reference compares as though its coordinate were 0, so cleared entries sort
        // among frames at the screen's left edge without throwing.
        JFrame frame1 = ref1.get();
        JFrame frame2 = ref2.get();
        if(frame1 != null && frame2 != null){
            Rectangle rc1 = frame1.getBounds();
            Rectangle rc2 = frame2.getBounds();
            return rc1.x - rc2.x;
        }
        else if(frame1 != null && frame2 == null){
            Rectangle rc1 = frame1.getBounds();
            return rc1.x;            
        }
        else if(frame2 != null && frame1 == null){
            Rectangle rc2 = frame2.getBounds();
            return -rc2.x;            
        }
        return 0;
    };
    
    // Orders frames by their top edge
    private static final Comparator<WeakReference<JFrame>> FRAME_Y_VERTICAL_COMPARATOR = (WeakReference<JFrame> ref1, WeakReference<JFrame> ref2) -> {
        // Same rule as the horizontal comparator, applied to top edges.
        JFrame frame1 = ref1.get();
        JFrame frame2 = ref2.get();
        if(frame1 != null && frame2 != null){
            Rectangle rc1 = frame1.getBounds();
            Rectangle rc2 = frame2.getBounds();
            return rc1.y - rc2.y;
        }
        else if(frame1 != null && frame2 == null){
            Rectangle rc1 = frame1.getBounds();
            return rc1.y;            
        }
        else if(frame2 != null && frame1 == null){
            Rectangle rc2 = frame2.getBounds();
            return -rc2.y;            
        }
        return 0;
    };
    
    /**
     * The order matters here. Extra actions go into the action map before MenuBuilder runs, so the
     * menu can bind them. The window is packed only when an extension is given, and setExtension
     * runs before setVisible so the status text and listener are in place when it appears.
     */
    public ExtensionWindow(String title, String ID, Extension ext, JComponent contentPane,
            Action[] extraActions) {
        super(title);
        
        extensionID = ID;
        prefsKey = title;
        
        JLayeredPane layeredPane = getLayeredPane();
        
        // JLayeredPane has no layout manager by default; FullSizeLayout keeps the status overlay
        // stretched over the whole pane.
        if (layeredPane.getLayout() == null) {
            layeredPane.setLayout(new FullSizeLayout(statusRenderer));
        }
        layeredPane.add(statusRenderer, JLayeredPane.MODAL_LAYER);
        // The listener attaches itself to the root pane, so no field needs to hold it.
        new GlassPaneListener(statusRenderer, getRootPane());
        
        if (contentPane != null) {
            setContentPane(contentPane);
        }
        
        ActionMap actions = getActionMap();
        if (extraActions != null) {
            for (Action extraAction : extraActions) {
                addAction(extraAction, actions);
            }
        }
        setMenuBar(new MenuBuilder(
                actions, "extension",
                "com/dalteren/resource/menu", "com/dalteren/resource/menu_default"));
        
        // Without an extension the window is neither packed nor shown here, and setExtension shows
        // "Loading Extension...".
        if (ext != null) {
            pack();
        }
        setExtension(ext);
        if (ext != null) {
            setVisible(true);
        }
    }

    @Override
    public int compareTo(CGenericFrame frame) {
        // Rank from compareOrder comes first. Ties between extension windows fall back to ID, then
        // identity hash, then UID, so distinct windows compare non-zero.
        int diff = compareOrder(frame);
        if (diff == 0) {
            if (frame instanceof ExtensionWindow) {
                // Extension windows are unordered, but must be consistent.
                diff = StringComparator.INSTANCE.compare(getID(),
                        ((ExtensionWindow)frame).getID());
                if (diff == 0 && !equals(frame)) {
                    // Compare identity hash codes, to deinterleave same-named
                    // Extension windows.  XXX I'm not entirely sure that this
                    // will work -- surely there has to be stronger guarantees
                    // for object identity hash code uniqueness than this.
                    diff = System.identityHashCode(this) - System.identityHashCode(frame);
                    if (diff == 0) {
                        // Use the UID if present.  This should always be unique.
                        long UID_delta = UID
                                - ((ExtensionWindow)frame).UID;
                        // The long difference is reduced to -1, 0 or 1 so it is not truncated to
                        // int.
                        diff = ((UID_delta == 0)
                                ? 0
                                : ((UID_delta > 0) ? 1 : -1));
                    }
                }
            } else {
                diff = super.compareTo(frame);
            }
        }
        return diff;
    }
    
    @Override
    public String getKey() {
        // A window titled "Tools" stores its preferences under "windows/Tools".
        return "windows/"+prefsKey;
    }
    
    @Override
    public boolean init(Preferences prefs) {
        // Always returns true. When super.init reports false, a default size is computed instead
        // of trusting the current one.
        boolean inited = super.init(prefs);
        
        Dimension size = getSize();
        Rectangle screenBounds = WindowPositioner.getScreenBounds(this);
        if (!inited) {
            // Example on 1920x1080: a 600x400 frame rises to 760x580, then to at least half the
            // screen (960x540), giving 960x580, and is finally capped at the screen size.
            if (size.width < 760) {
                size.width = 760;
            }
            if (size.height < 580) {
                size.height = 580;
            }
            size.width = Math.max(screenBounds.width / 2, size.width);
            size.height = Math.max(screenBounds.height / 2, size.height);
            size.width = Math.min(screenBounds.width, size.width);
            size.height = Math.min(screenBounds.height, size.height);
            inited = true;
        }
        // On the Mac only the position changes here; the size computed above is applied only in
        // the other branch, through setBounds.
        if (CUtils.isMac) {
            positionExtWindow(this, screenBounds.width, screenBounds.height);
        } else {
            int x;
            if (screenBounds.x > Integer.MIN_VALUE + size.width) {
                x = Integer.MIN_VALUE;
            } else {
                x = Integer.MAX_VALUE - (screenBounds.width + 2);
            }
            setBounds(x, getY(), size.width, size.height);
        }
        
        return inited;
    }
    
    /**
     * <p>Sets the window's content pane.</p>
     * <p>This method also rebinds the menu bar's items to the actions
     * of the new content pane.</p>
     * @param c The container to be set as the content pane.
     */
    @Override
    public void setContentPane(Container c) {
        // New content clears any loading or starting message, which hides the overlay.
        if (c != null) {
            setStatus(null);
        }
        
        // The old map must be captured before the swap, because getActionMap returns the content
        // pane's chained map.
        ActionMap oldActions = getActionMap();
        super.setContentPane(c);
        Container _c = getContentPane();
        if (_c instanceof JComponent) {
            ActionMap extensionActionMap = ((JComponent)_c).getActionMap();
            // If the new content's map is the one captured earlier, its parent link is dropped so
            // the getActionMap call below can re-chain it onto the window's actions.
            if (extensionActionMap != null && oldActions == extensionActionMap) {
                extensionActionMap.setParent(null);
            }
        }
        ActionMap newActions = getActionMap();
        
        JMenuBar mb = getJMenuBar();
        if (mb != null) {
            // Every top-level menu is walked so its items are rebound from the old actions to the
            // new ones.
            int numMenus = mb.getMenuCount();
            for (int i=0; i<numMenus; ++i) {
                setAction(mb.getMenu(i), oldActions, newActions);
            }
        }
    }
    
    @Override
    public ActionMap getActionMap() {
        // actionmap is still null only on the first call, so Chooser defaults are copied into the
        // window's map once. Chooser.getInstanceBlocking may wait.
        boolean create = (actionmap == null);
        ActionMap actions = super.getActionMap();
        if (create) {
            Chooser chooser = Chooser.getInstanceBlocking();
            ActionMap defaultActions = chooser.getDefaultActions(this);
            for (Object key : defaultActions.allKeys()) {
                actions.put(key, defaultActions.get(key));
            }
        }
        JComponent contentPane = (JComponent)getContentPane();
        if (contentPane != null) {
            ActionMap extensionActionMap = contentPane.getActionMap();
            // The content pane's map gets the window's map as parent and is returned, so lookups
            // try the extension's actions first and then fall back to the defaults.
            if (extensionActionMap != null && actions != extensionActionMap) {
                extensionActionMap.setParent(actions);
                actions = extensionActionMap;
            }
        }
        return actions;
    }
    
    /**
     * @deprecated Replaced by {@link Component#setVisible(boolean)}.
     */
    @Deprecated
    @Override
    public final void hide() {
	// On the Mac, drop the window from the tracked extension windows
	boolean wasVisible = isVisible();
	// Leaving the tracked list frees the window's spot for later placements.
	if(CUtils.isMac && wasVisible){
	    removeExtWindow(this);
	}
        super.hide();
	// Only a real change from visible to hidden marks the extension done, after which
	// extensionStarted keeps the window hidden and unpacked.
	if (wasVisible && !isVisible()) {
	    if (!extensionDone) {
		extensionDone = true;
	    }
	}
        // The extension is told to stop on every hide call, even when the window was already
        // hidden.
        Extension ext = getExtension();
	if (ext != null) {
	    ext.stop();
	}
    }
    
    public final Object getID() {
        return extensionID;
    }
    /**
     * The old extension stops notifying this window. A null argument only sets the loading status
     * and leaves the extension field unchanged.
     */
    public void setExtension(Extension ext) {
        Extension oldExtension = getExtension();
        if (oldExtension != null) {
            oldExtension.removeExtensionListener(this);
        }
        if (ext != null) {
            extension = ext;
            extension.addExtensionListener(this);
            // Both branches call extensionStarted. For an extension that is not running, that call
            // only schedules showing a hidden window, and then the starting message is set.
            if (extension.isRunning()) {
                extensionStarted(extension);
            } else {
                extensionStarted(extension);
                setStatus(GUIResources.getText("label", "Starting Extension..."));
            }
        } else {
            setStatus(GUIResources.getText("label", "Loading Extension..."));
        }
    }
    public final Extension getExtension() {
        return extension;
    }
    
    public final void setStatus(String status) {
        statusRenderer.setStatus(status);
    }
    
    public final String getStatus() {
        return statusRenderer.getStatus();
    }
    
    public final void setBusy(boolean b) {
        statusRenderer.setBusy(b);
    }
    
    @Override
    public void extensionStarted(Extension ext) {
	
	// A running extension triggers a single full refresh. The status is cleared, the UI is updated
	// and packed unless done, showing is scheduled on the event queue, and the listener is removed
	// so later start events are not heard.
	if (ext == extension && extension != null && extension.isRunning()) {
	    if (!extensionDone) {
		setStatus(null);
	    }
	    SwingUtilities.updateComponentTreeUI(this);
	    if (!extensionDone) {
		pack();
	    }
	    SwingUtilities.updateComponentTreeUI(this);
	    
	    EventQueue.invokeLater(new Runnable() {
		public void run() {
		    // The value is read when the task runs, so a hide in between keeps the window hidden.
		    setVisible(!extensionDone);
		    if (!extensionDone) {
			toFront();
		    }
		}
	    });
	    extension.removeExtensionListener(this);
	}
	else
	if (ext == extension && extension != null && !isVisible()) {
            SwingUtilities.updateComponentTreeUI(this);
	    EventQueue.invokeLater(new Runnable() {
		public void run() {
		    setVisible(!extensionDone);
		    if (!extensionDone) {
			toFront();
		    }
		}
	    });
	}
    }
    public void extensionStopped(Extension ext) {
        // Do nothing.
    }
    
    @Override
    protected final void init() {
        super.init();
        // Closing disposes the frame instead of just hiding it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    
    /**
     * Recursively rebinds a menu tree. Submenus are handled before their parent, and a GenericMenu
     * whose action is a GenericMenuPopulator rebuilds its own items. A leaf item binds to the new
     * action with its action command as key, keeping its own label because setAction would replace
     * the text with the action's name.
     */
    private static void setAction(JMenuItem parentItem, ActionMap oldActions, ActionMap newActions) {
        if (parentItem != null) {
            String actionCommand = parentItem.getActionCommand();
            if (parentItem instanceof JMenu) {
                JMenu menu = (JMenu)parentItem;
                for (int i=0; i<menu.getItemCount(); ++i) {
                    setAction(menu.getItem(i), oldActions, newActions);
                }
                if (menu instanceof GenericMenu) {
                    Action action = newActions.get(actionCommand);
                    if (action instanceof GenericMenuPopulator) {
                        ((GenericMenuPopulator)action).initMenu((GenericMenu)menu,
                                MenuBuilder.getDefaultMenuFactory());
                    }
                }
            } else {
                Action action = newActions.get(actionCommand);
                String label = parentItem.getText();
                if (action != null) {
                    // An action without a name borrows the menu label, so other controls bound to
                    // it show the same text.
                    if (action.getValue(Action.NAME) == null) {
                        action.putValue(Action.NAME, label);
                    }
                    parentItem.setAction(action);
                    parentItem.setText(label);
                } else {
                    action = oldActions.get(actionCommand);
                    // An item is unbound and disabled only when no new action exists and it still
                    // holds the old action for that command; items bound elsewhere are left alone.
                    if (action != null && parentItem.getAction() == action) {
                        parentItem.setAction(null);
                        parentItem.setText(label);
                        parentItem.setEnabled(false);
                    }
                }
            }
        }
    }
    
    public static class ExtensionLoadErrorHandler implements KaliEventResponder {
        private final ExtensionWindow extWindow;
        
        public ExtensionLoadErrorHandler(ExtensionWindow win) {
            extWindow = win;
        }
        
        public void handleKaliResponse(KaliResponse kr) {
            int response = kr.getResponseCode();
            // Any response code other than the two success codes shows the error status and stops
            // the busy indicator.
            if (response != KaliResponse.OK && response != KaliResponse.OK_MESSAGE) {
                extWindow.setStatus(GUIResources.getText("errors", "Could not start extension."));
                extWindow.setBusy(false);
            }
        }
    }
    
    /**
     * Keeps the status overlay hidden while the glass pane is showing. Root pane container events
     * cover a replaced glass pane, and component events on the glass pane cover show and hide.
     */
    private static final class GlassPaneListener extends ComponentAdapter implements ContainerListener {
        private final StatusOverlay statusRenderer;
        private Component glassPane;
        
        GlassPaneListener(StatusOverlay status, JRootPane rootPane) {
            statusRenderer = status;
            rootPane.addContainerListener(this);
            setGlassPane(rootPane.getGlassPane());
        }
        
        public void componentAdded(ContainerEvent e) {
            rootPaneChanged(e);
        }
        
        public void componentRemoved(ContainerEvent e) {
            rootPaneChanged(e);
        }
        
        public void componentShown(ComponentEvent e) {
            checkVisible();
        }
        
        public void componentHidden(ComponentEvent e) {
            checkVisible();
        }
        
        private void rootPaneChanged(ContainerEvent e) {
            Container parent = e.getContainer();
            if (parent instanceof JRootPane) {
                setGlassPane(((JRootPane)parent).getGlassPane());
            }
        }
        
        private void setGlassPane(Component c) {
            Component oldGlassPane = glassPane;
            // Moves the component listener from the old glass pane to the new one and rechecks
            // visibility at once.
            if (c != oldGlassPane) {
                if (oldGlassPane != null) {
                    oldGlassPane.removeComponentListener(this);
                }
                glassPane = c;
                if (glassPane != null) {
                    glassPane.addComponentListener(this);
                    checkVisible();
                }
            }
        }
        
        private void checkVisible() {
            String status = statusRenderer.getStatus();
            // The overlay is visible only when the status text is non-empty and no glass pane is
            // showing.
            statusRenderer.setVisible(
                    (glassPane == null || !glassPane.isVisible())
                    && (status != null && status.length() > 0));
            // A hidden glass pane that still holds focus passes it on, so keyboard input is not
            // lost.
            if (glassPane != null && glassPane.hasFocus() && !glassPane.isVisible()) {
                glassPane.transferFocus();
            }
        }
    }
    
    /**
     * Stretches only the given component over the parent. Other children are neither moved nor
     * sized, and the preferred and minimum sizes follow the root pane's content pane.
     */
    private static class FullSizeLayout implements LayoutManager {
        private final Component fullSizeComp;
        
        FullSizeLayout(Component c) {
            fullSizeComp = c;
        }
        
        public void addLayoutComponent(String name, Component comp) {
        }
        
        public void removeLayoutComponent(Component comp) {
        }
        
        public Dimension preferredLayoutSize(Container parent) {
            Component c = getContentPane(parent);
            Dimension size;
            if (c != null) {
                size = c.getPreferredSize();
            } else
            if (parent.getComponentCount() > 0) {
                // Without a root pane, the first child decides the size; an empty parent reports
                // 100x100.
                size = parent.getComponent(0).getPreferredSize();
            } else {
                size = new Dimension(100, 100);
            }
            
            return size;
        }
        
        public Dimension minimumLayoutSize(Container parent) {
            Component c = getContentPane(parent);
            Dimension size;
            if (c != null) {
                size = c.getMinimumSize();
            } else
            if (parent.getComponentCount() > 0) {
                size = parent.getComponent(0).getMinimumSize();
            } else {
                size = new Dimension(100, 100);
            }
            
            return size;
        }
        
        public void layoutContainer(Container parent) {
            Dimension size = parent.getSize();
            // The overlay always covers the whole layered pane.
            fullSizeComp.setSize(size.width, size.height);
        }
        
        private static Component getContentPane(Component parent) {
            JRootPane rootPane = SwingUtilities.getRootPane(parent);
            Component contentPane;
            if (rootPane != null) {
                contentPane = rootPane.getContentPane();
            } else {
                contentPane = null;
            }
            return contentPane;
        }
    }
    
    private static class ExtensionWindowLogger implements ProfileDetailLogger {
	public int getOrder() {
	    // Position of this section in the profile detail output.
	    return 920;
	}
	public void logProfileDetails(PrintWriter out) {
	    // Prints the header once, before the first showing extension window, and then one
	    // tab-separated line of ID and title per window. If none are showing, a single fallback
	    // line is printed.
	    boolean printedHeader = false;
	    Frame[] frames = Frame.getFrames();
	    for (Frame f: frames) {
		if (f.isShowing() && f instanceof ExtensionWindow) {
		    if (!printedHeader) {
			out.println("Open Extension windows:");
			out.println("    ExtID\t\t\t\tTitle");
			printedHeader = true;
		    }
		    out.print("    ");
		    out.print(((ExtensionWindow)f).extensionID);
		    out.print('\t');
		    out.println(f.getTitle());
		}
	    }
	    if (!printedHeader) {
		out.println("No Extension windows open.");
	    }

	}
    }
    
/**
 * Arguments are the extension ID, the extension class name and an optional localhost port. Without
 * a port the extension talks over standard input and output.
 */
public static void main(String[] args) throws Throwable {
    // extension id
    String extID = args[0];
    Class<?> extensionClass = Class.forName(args[1]);
    Extension ext = (Extension)extensionClass.newInstance();
    
    InputStream input;
    OutputStream output;
    
    if (args.length > 2) {
	int port = Integer.parseInt(args[2]);
	// 0xffff, or 65535, is the largest TCP port; larger values exit with status 1.
	if (port > 0xffff) {
	    System.err.println("port is too large: "+port);
	    System.exit(1);
	}
	Socket skt = new Socket("localhost", port);
	input = skt.getInputStream();
	output = skt.getOutputStream();
    } else {
	input = System.in;
	output = System.out;
    }
    
    WindowMenuContext context = new DefaultWindowMenuContext(
		new ContextInfo(extID, "windowmenucontext", extID, args[1]));
    
    // A null component means no window is created, but the extension is still started below.
    JComponent comp = ext.getComponent(context);
    if (comp != null) {
	ExtensionWindow test = new ExtensionWindow(context.getName(), extID, ext, comp, null);
	test.setVisible(true);
    }
    
    // Without a port, these lines go to the same System.out stream later handed to the extension
    // as its output.
    System.out.println(context.getExtensionID());
    System.out.println(context.getName());
    System.out.println(ext.getClass());
    
    Logger debug = Logger.getLogger(""); // Returns the root logger.
    // A console handler on the root logger shows the extension's log records.
    debug.addHandler(new ConsoleHandler());
    ext.start(input, output, debug);
}
}

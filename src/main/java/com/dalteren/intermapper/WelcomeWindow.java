/*
 * Builds a single welcome frame that offers three clickable sections (create a map, open demo
 * maps, get help), plus a "do not show again" box and a continue button. Callers go through show
 * or createInstance, which keep one shared instance in a static field. dispose clears that field
 * and saves the checkbox state to WindowManager under WINDOW_KEY. A click on a section reaches
 * mouseClicked, which maps the section to its WelcomeOption and passes it to doAction. An optional
 * NonBlockingSemaphore is raised while the frame exists and lowered when it closes, so show can
 * block until then, and a known top dialog keeps the frame hidden until DlgCloseListener restores
 * it.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.RoundRectBorder;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.CloseWindowAction;
import com.dalteren.intermapper.action.CreateMapAction;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.graph.graph2d.BackgroundImage;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public final class WelcomeWindow extends JFrame implements MouseListener, ActionListener {
  /**
   * Constant true, so the check in show depends only on the user's suppression setting.
   */
  private static final boolean WELCOME_WINDOW_SUPPORTED = true;
  /**
   * Key under which WindowManager stores the "do not show again" choice; show and the constructor
   * read it, and dispose writes it.
   */
  private static final String WINDOW_KEY = "WelcomeToolBar";
  private static final Icon LOGO_ICON =
      CUtils.getImageIcon("/com/dalteren/resource/IMlogo600x180.png");
  /**
   * The one shared frame; createInstance sets it, and dispose clears it only when the disposed
   * frame is this instance.
   */
  private static WelcomeWindow instance;

  /**
   * Says which section a click refers to; NOTHING is the default for panels and for clicks on
   * other components, and doAction ignores it.
   */
  private enum WelcomeOption {
    NEWMAP,
    EXAMPLEMAP,
    GETHELP,
    NOTHING
  }

  private final JCheckBox suppressWindow =
      new JCheckBox(GUIResources.getText("button", "Do not show this window again"));
  private final JButton closeButton =
      new JButton(GUIResources.getText("button", "Continue to Map List"));

  private final String newmaptxt =
      GUIResources.getText(
          "label",
          "Use Autodiscovery to discover and map each device on your network.  You can also choose to add devices and networks manually.");
  private final String gtstarttxt =
      GUIResources.getText(
          "label",
          "View the User and Developer Guides, videos and more.  You can also sign up for a live demo.");
  private final String demotxt =
      GUIResources.getText(
          "label",
          "Open a Demo map that shows simulated network activity, including outages, high traffic and other problems you'd see in a real network. ");
  private final String newmapopt = GUIResources.getText("label", "Create a new map");
  private final String demoopt = GUIResources.getText("label", "Try out the Demo maps");
  private final String gtstartopt = GUIResources.getText("label", "Get help");
  private final String newmaptt =
      GUIResources.getText("tooltip", "Click to begin creating a new map.");
  private final String demott =
      GUIResources.getText("tooltip", "Click to open the Demo map.");
  private final String gtstarttt =
      GUIResources.getText(
          "tooltip",
          "Click to open InterMapper's product documentation page at InterMapper.com.");

  /**
   * Dialog registered while no frame may exist yet; the constructor and show adopt it, and show
   * and dispose clear it.
   */
  private static CGenericDialog staticKnownTopDialog = null;
  /**
   * While set, this dialog keeps the frame hidden; each distinct dialog gets its own
   * DlgCloseListener.
   */
  private CGenericDialog knownTopDialog = null;

  private WelcomeWindow(NonBlockingSemaphore semaphore) throws HeadlessException {
    super(MessageFormat.format(GUIResources.getText("title", "Welcome to {0} "), AppInfo.getAppName()));
    setResizable(false);
    closeButton.addActionListener(this);
    // Adopts a dialog that setStaticKnownTopDialog registered before this instance was built.
    if (staticKnownTopDialog != null) setKnownTopDialog(staticKnownTopDialog);

    // Any screen 1024 pixels wide or narrower counts as small even if GuiUtils does not report
    // one; WelcomePanel then crops its icons and narrows its column.
    boolean hasSmallScreen =
        GuiUtils.usingSmallScreen() || GuiUtils.getScreenWidth() <= 1024;
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // Sections flow along one row; the "wrap" constraints below start new rows.
    MigLayout layout = new MigLayout("", "[]", "[]");

    JPanel mainPanel = new CGenericPanel(layout);
    JLabel DWLabel = new JLabel(LOGO_ICON);
    Icon gettingStartedIcon =
        CUtils.getImageIcon("/com/dalteren/resource/need-help.png", true);
    Icon addMapIcon = CUtils.getImageIcon("/com/dalteren/resource/create-map.png", true);
    Icon demoMapIcon = CUtils.getImageIcon("/com/dalteren/resource/demo-maps.png", true);

    Icon gettingStartedIcon_hover =
        CUtils.getImageIcon("/com/dalteren/resource/need-help-hover.png", true);
    Icon addMapIcon_hover =
        CUtils.getImageIcon("/com/dalteren/resource/create-map-hover.png", true);
    Icon demoMapIcon_hover =
        CUtils.getImageIcon("/com/dalteren/resource/demo-maps-hover.png", true);

    Color bkColor = GuiUtils.getLightSplashBackground();

    mainPanel.setBackground(bkColor);
    if (hasSmallScreen) {
      // The logo spans the whole top row; the gap below it is 10 on small screens and 20
      // otherwise.
      mainPanel.add(DWLabel, "gaptop unrel,gapbottom 10,span,growx,wrap");
    } else {
      mainPanel.add(DWLabel, "gaptop unrel,gapbottom 20,span,growx,wrap");
    }

    JPanel ws =
        createWelcomeSection(
            WelcomeOption.NEWMAP,
            addMapIcon,
            addMapIcon_hover,
            newmapopt,
            newmaptxt,
            newmaptt,
            hasSmallScreen);
    // "sgx but_width, sgy but_height" puts all three sections into the same size groups, so they
    // share one width and one height.
    mainPanel.add(ws, "sgx but_width, sgy but_height");
    ws =
        createWelcomeSection(
            WelcomeOption.EXAMPLEMAP,
            demoMapIcon,
            demoMapIcon_hover,
            demoopt,
            demotxt,
            demott,
            hasSmallScreen);
    mainPanel.add(ws, "sgx but_width, sgy but_height");
    ws =
        createWelcomeSection(
            WelcomeOption.GETHELP,
            gettingStartedIcon,
            gettingStartedIcon_hover,
            gtstartopt,
            gtstarttxt,
            gtstarttt,
            hasSmallScreen);
    mainPanel.add(ws, "sgx but_width, sgy but_height,wrap");

    suppressWindow.setBackground(bkColor);
    if (hasSmallScreen) {
      mainPanel.add(suppressWindow, "gapleft indent, gaptop 10");
    } else {
      mainPanel.add(suppressWindow, "gapleft indent, gaptop 20");
    }
    // "skip" passes over one cell, so the button lands in the third column of the last row; "tag
    // cancel" lets MigLayout treat it as a cancel button.
    mainPanel.add(closeButton, "skip,tag cancel");

    setContentPane(mainPanel);

    // The Escape key closes the window
    JRootPane rootPanel = getRootPane();
    {
      // WHEN_IN_FOCUSED_WINDOW makes the key bindings work whichever component in the frame has
      // focus.
      InputMap inputMap = rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      ActionMap actionMap = rootPanel.getActionMap();
      // The two bindings below look the action up in this action map by the key "close-window".
      CGenericFrame.addAction(new CloseWindowAction(WelcomeWindow.this), actionMap);
      Object cmd = "close-window";
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);
      // Command-style W, using MenuBuilder.META_KEY as its modifier, is bound to the same key as
      // Escape.
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), "close-window");
    }

    CGenericFrame.setDefaultIconImages(this);
    // pack must run before positionWindow, which centers the window using the packed size.
    pack();
    positionWindow();

    // The box starts with the stored choice, so dispose writes back the same value unless the user
    // changes it.
    suppressWindow.setSelected(WindowManager.isUserSuppressed(WINDOW_KEY));
    if (semaphore != null) {
      // Bump the semaphore, and when the window closes, release it.
      synchronized (semaphore) {
        // The semaphore is raised only when it is clear, so the count goes up at most once here.
        if (semaphore.isClear()) semaphore.increment();
      }
      // Lowers the count once this frame is closed, which ends the wait in show.
      addWindowListener(new SemaphoreClearer(semaphore));
    }

    // Puts focus on the continue button the first time the window opens.
    addWindowListener(new DefaultFocusSetter(closeButton));
  }

  /**
   * Centers the packed window on the environment's center point: a center of (960,540) and an
   * 800x600 window give (560,240). A negative x is replaced by the width of the default screen
   * minus the window width, so the window sits against that screen's right edge; a 1280-wide
   * screen and an 800-wide window give x = 480.
   */
  void positionWindow() {
    Dimension windowSize = getSize();

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();

    Rectangle gcBounds = gc.getBounds();
    Point centerPoint = ge.getCenterPoint();

    int dx = centerPoint.x - windowSize.width / 2;
    int dy = centerPoint.y - windowSize.height / 2;

    // "dx" will be negative if secondary screen is left of primary screen.
    if (dx < 0) dx = gcBounds.width - windowSize.width;
    setLocation(dx, dy);
  }

  /**
   * Closes the shared frame on the event thread if it is showing or visible, and does nothing when
   * no instance exists; dispose then clears the instance and saves the checkbox.
   */
  public static void hideWelcomeWindow() {
    WelcomeWindow localInst = getInstance();

    if (localInst != null && (localInst.isShowing() || localInst.isVisible()))
      SwingUtilities.invokeLater(
          () -> {
            localInst.setVisible(false);
            localInst.dispose();
          });
  }

  /**
   * Keeps the dialog for frames built later and also hands it to an existing instance that has no
   * known dialog yet.
   */
  public static void setStaticKnownTopDialog(CGenericDialog dlg) {
    staticKnownTopDialog = dlg;
    WelcomeWindow localInst = getInstance();
    if (localInst != null && localInst.knownTopDialog == null) localInst.setKnownTopDialog(dlg);
  }

  public void setKnownTopDialog(CGenericDialog dlg) {
    // A null dialog, or the one already known, is ignored, so repeated calls do not add duplicate
    // listeners.
    if (dlg != null && (knownTopDialog == null || knownTopDialog != dlg)) {
      knownTopDialog = dlg;
      // The listener hides this frame at once if it is visible, and restores it when the dialog
      // closes or loses activation.
      DlgCloseListener closerListner = new DlgCloseListener(this);
      knownTopDialog.addWindowListener(closerListner);
    }
  }

  /**
   * Besides releasing the frame, this drops the shared instance and any pending static dialog and
   * saves the "do not show again" choice, so the choice is stored whenever dispose runs.
   */
  @Override
  public void dispose() {
    super.dispose();
    // Compares identity so that disposing an older frame cannot clear a newer instance.
    if (instance == this) instance = null;
    staticKnownTopDialog = null;
    WindowManager.setUserSuppressed(WINDOW_KEY, suppressWindow.isSelected());
  }

  /**
   * Wraps one option in a WelcomePanel and registers this frame as its mouse listener, so clicks
   * and hovering reach mouseClicked, mouseEntered and mouseExited.
   */
  private JPanel createWelcomeSection(
      WelcomeOption opt,
      Icon sIcon,
      Icon iconHover,
      String optiontxt,
      String desctxt,
      String ttxt,
      boolean smallScreen) {
    WelcomePanel wPanel =
        new WelcomePanel(opt, sIcon, iconHover, optiontxt, desctxt, ttxt, smallScreen);
    wPanel.addMouseListener(this);
    return wPanel;
  }

  /**
   * NOTHING returns at once. GETHELP opens the help page in a browser later on the event thread
   * and reports any failure through CDebug. The two map options need a connected local server;
   * without one, a message is shown instead.
   */
  private void doAction(WelcomeOption wo) {
    if (wo == WelcomeOption.NOTHING) return;
    if (wo == WelcomeOption.GETHELP) {
      String gettingStarted =
          "https://www.vendor.example/resources/quick-start/getting-started";

      SwingUtilities.invokeLater(
          () -> {
            try {
              CUtils.openURL(
                  "https://www.vendor.example/resources/quick-start/getting-started");
            } catch (IOException | URISyntaxException e) {
              CDebug.handleError("Welcome Window", e);
            }
          });

    } else {
      // Both map options work through a connection to the local host's server.
      KaliURL localhostURL = KaliURL.getLocalHost();
      IMConnection localhost = IMConnectionFactory.createConnection(localhostURL);
      // When Chooser.getInstanceNonBlocking returns null, a plain message box replaces the full
      // unavailable dialog.
      boolean isTest = Chooser.getInstanceNonBlocking() == null;

      if (localhost.isConnected()) {
        // The frame is hidden and disposed before the chosen action runs; dispose leads to
        // windowClosed, which lowers any semaphore.
        this.setVisible(false);
        this.dispose();
        if (wo == WelcomeOption.NEWMAP) {
          
            // Any error or exception thrown by map creation is reported through CDebug instead of
            // escaping the mouse handler.
            try {
              CreateMapAction.createMap(this, localhost);
            } catch(Throwable t) {
              CDebug.handleError("Welcome Window", t);
            }
           
        } else if (wo == WelcomeOption.EXAMPLEMAP) {
          boolean fireEvent = false;
          // All three maps are opened as the user that the connection's user list returns.
          User user = localhost.getUsers().getUser();

          // Opens three maps on the local server one after another, each given by a name and an
          // id.
          Chooser.openMap(
              localhostURL.getName(), localhostURL.getAddress(), localhostURL.getPort(),
              user, "Example.com National Map", "g42eaa9e5", null, null, null, false);
          Chooser.openMap(
              localhostURL.getName(), localhostURL.getAddress(), localhostURL.getPort(),
              user, "Example.com National Map", "g519b8ab6", null, null, null, false);

          Chooser.openMap(
              localhostURL.getName(), localhostURL.getAddress(), localhostURL.getPort(),
              user, "Demo Main Map", "g56218a20", null, null, null, false);
        }
        return;
      } else if (isTest) {
        JOptionPane.showMessageDialog(null, "This option is not available from the test program.");
      } else {
        String title = GUIResources.getText("title", "InterMapper Not Available");
        String status =
            GUIResources.getText(
                "errors",
                "This option is not available because your InterMapper server is not connected.");
        String reason =
            GUIResources.getText(
                "errors",
                "Please contact \\U2=mailto:{0}\\InterMapper support\\P0\\ or click {1}.");
        // The imremote.support system property can override the support address.
        String email = System.getProperty("imremote.support", "support@vendor.example");
        String getHelpText = gtstartopt;
        reason = MessageFormat.format(reason, email, getHelpText);
        Component msg = OptionDialogFactory.constructMessageComponent(status, reason);
        // Both pane types get a link listener, so the mail link responds to clicks; any other
        // component type gets none.
        if (msg instanceof JEditorPane)
          ((JEditorPane) msg).addHyperlinkListener(new WelcomeWindow.MessageLinkListener());
        else if (msg instanceof IMMLPane) {
          ((IMMLPane) msg).addHyperlinkListener(new WelcomeWindow.MessageLinkListener());
        }
        // Shown document-modal, with this frame as its owner.
        OptionDialogFactory.showMessageDialog(
            this, msg, title, JOptionPane.INFORMATION_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
      }
    }
  }

  /**
   * Opens the link through URLHandler only for ACTIVATED events; ENTERED and EXITED events are
   * ignored.
   */
  public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          URLHandler.openURL(e.getURL());
      }
  }

  /**
   * Always false, so show never raises the semaphore again after its wait.
   */
  public boolean wasCancelled() {
    return false;
  }

  /**
   * A click can come from a WelcomePanel or from a LabelPane inside one; the option is read from
   * the panel, and any other source gives NOTHING.
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    WelcomeOption wo = WelcomeOption.NOTHING;
    Object obj = e.getSource();
    if (obj instanceof LabelPane) {
      Object parent = ((LabelPane) obj).getParent();
      if (parent instanceof WelcomePanel) wo = ((WelcomePanel) parent).getOption();
    } else if (obj instanceof WelcomePanel) wo = ((WelcomePanel) obj).getOption();
    doAction(wo);
  }

  @Override
  public void mousePressed(MouseEvent e) {}

  @Override
  public void mouseReleased(MouseEvent e) {}

  /**
   * Hovering swaps the border and icon only when the source is a WelcomePanel; mouseExited undoes
   * the swap.
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    Object obj = e.getSource();
    if (obj instanceof WelcomePanel) {
      ((WelcomePanel) obj).setRollover(true);
    }
  }

  @Override
  public void mouseExited(MouseEvent e) {
    Object obj = e.getSource();
    if (obj instanceof WelcomePanel) ((WelcomePanel) obj).setRollover(false);
  }

  /**
   * The continue button closes and disposes this frame and then calls Chooser.display.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == closeButton) {
      this.setVisible(false);
      this.dispose();
      Chooser.display();
    }
  }

  /**
   * Does nothing when the user has suppressed the window. Otherwise it gets or builds the instance
   * and gives it any pending static dialog. It shows the frame, or keeps it hidden and raises the
   * known dialog if there is one. It then blocks on the semaphore until the count is clear.
   */
  public static void show(NonBlockingSemaphore semaphore) {
    if (WELCOME_WINDOW_SUPPORTED && !WindowManager.isUserSuppressed(WINDOW_KEY)) {
      WelcomeWindow welcomeWin = createInstance(semaphore);
      if (staticKnownTopDialog != null && welcomeWin.knownTopDialog == null)
        welcomeWin.setKnownTopDialog(staticKnownTopDialog);
      // The pending dialog is used at most once.
      staticKnownTopDialog = null;
      if (welcomeWin.knownTopDialog == null) {
        welcomeWin.setVisible(true);
        welcomeWin.toFront();
      } else {
        welcomeWin.setVisible(false);
        welcomeWin.knownTopDialog.toFront();
      }

      // We don't continue from here while the window is open...
      synchronized (semaphore) {
        try {
          // Holds the caller until the semaphore reports clear; this frame's SemaphoreClearer
          // lowers the count when the frame closes.
          semaphore.waitUntilClear();

          // ...but if the window was "cancelled", we let the next window through.

          if (welcomeWin.wasCancelled()) semaphore.increment();
        } catch (java.lang.InterruptedException ex) {
        }
      }
    }
  }

  /**
   * Builds the frame only on the first call, or after dispose has cleared it; later calls return
   * the same instance and ignore their semaphore argument.
   */
  public static WelcomeWindow createInstance(NonBlockingSemaphore semaphore) {
    if (instance == null) instance = new WelcomeWindow(semaphore);

    return getInstance();
  }

  public static WelcomeWindow getInstance() {
    return instance;
  }

  /**
   * Attached to a known top dialog. Its constructor hides and iconifies this frame on the event
   * thread if the frame is visible. The first close, closing or deactivation of the dialog then
   * restores the frame, once.
   */
  class DlgCloseListener extends WindowAdapter {
    final WelcomeWindow welcomeWin;

    /**
     * Set by callEndAction, so the frame is restored only once however many of the three events
     * fire.
     */
    boolean endActionCalled = false;

    DlgCloseListener(WelcomeWindow welcwin) {
      welcomeWin = welcwin;
      if (welcomeWin != null && welcomeWin.isVisible())
        EventQueue.invokeLater(
            new Runnable() {
              public void run() {
                welcomeWin.setVisible(false);
                welcomeWin.setExtendedState(JFrame.ICONIFIED);
              }
            });
    }

    private void callEndAction() {
      endActionCalled = true;
      // On the event thread, shows the frame if hidden, takes it out of the iconified state,
      // brings it to the front and repaints it.
      EventQueue.invokeLater(
          new Runnable() {
            public void run() {
              if (!welcomeWin.isVisible()) welcomeWin.setVisible(true);
              welcomeWin.setExtendedState(JFrame.NORMAL);
              welcomeWin.toFront();
              welcomeWin.repaint();
            }
          });
    }

    public void windowClosed(WindowEvent e) {
      if (welcomeWin != null && !endActionCalled) {
        callEndAction();
      }
    }

    /**
     * Losing activation counts as finished, except when the newly active window is a
     * CGenericDialog whose class name contains ".WebTrialLicenseDialog"; then the frame stays
     * hidden.
     */
    public void windowDeactivated(WindowEvent e) {
      if (welcomeWin != null && !endActionCalled) {
        Window opposite = e.getOppositeWindow();
        boolean shouldClose = true;
        if (opposite != null && opposite instanceof CGenericDialog) {
          CGenericDialog activeDlg = (CGenericDialog) opposite;
          // exception for WebTrialLicenseDialog, so don't close
          if (activeDlg.getClass().toString().indexOf(".WebTrialLicenseDialog") >= 0) {
            shouldClose = false;
          }
        }
        if (shouldClose) callEndAction();
      }
    }

    public void windowClosing(WindowEvent e) {
      if (welcomeWin != null && !endActionCalled) callEndAction();
    }
  }

  /**
   * One clickable section that shows a single icon label; hovering adds a rounded border and
   * switches to the hover icon.
   */
  private static final class WelcomePanel extends JPanel {

    /**
     * The corner radius is 8 when CUtils.isDebian is set and 10 otherwise.
     */
    private static final int BORDER_CORNER_RADIUS = (CUtils.isDebian ? 8 : 10);
    private static final Color BORDER_COLOR = new Color(245, 245, 245);
    private static final Border ROLLOVER_BORDER =
        new RoundRectBorder(BORDER_COLOR, BORDER_CORNER_RADIUS, true);
    /**
     * Empty border with the same insets as the rollover border, so switching borders on hover does
     * not resize the panel or move its icon.
     */
    private static final Border DEFAULT_BORDER;

    static {
      Insets insets = ROLLOVER_BORDER.getBorderInsets(null);
      DEFAULT_BORDER =
          BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Crops rather than scales: it removes xoffset pixels from the left and right and yoffset
     * pixels from the top and bottom. A 300x200 icon with offsets 20 and 30 gives the 260x140
     * region starting at (20,30). The offsets must leave a positive size inside the image, or
     * getSubimage throws.
     */
    private static Icon resizeIcon(Icon originalIcon, int xoffset, int yoffset) {
      BufferedImage bufferedImg = BackgroundImage.fromIconToBufferedImage(originalIcon);
      int newW = originalIcon.getIconWidth() - (xoffset * 2);
      int newH = originalIcon.getIconHeight() - (yoffset * 2);

      BufferedImage subImage;
      subImage = bufferedImg.getSubimage(xoffset, yoffset, newW, newH);
      return new ImageIcon(subImage);
    }

    /**
     * Scales each side to a percentage using integer division, so 260x140 at 75 percent gives
     * 195x105. The smooth-scaled image is drawn onto a new ARGB image, so the icon holds a
     * BufferedImage rather than the scaled instance.
     */
    private static Icon scaleIconImage(Icon originalIcon, int percentW, int pertentH) {
      BufferedImage bufferedImg = BackgroundImage.fromIconToBufferedImage(originalIcon);
      int newW = (originalIcon.getIconWidth() * percentW) / 100;
      int newH = (originalIcon.getIconHeight() * pertentH) / 100;

      Image tmp = bufferedImg.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
      BufferedImage newImg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);

      Graphics2D g2d = newImg.createGraphics();
      g2d.drawImage(tmp, 0, 0, null);
      g2d.dispose();

      return new ImageIcon(newImg);
    }

    private WelcomeOption welcomeOption = WelcomeOption.NOTHING;
    private boolean rollover = false;
    private final JLabel sectionLabel;
    private final Icon regularIcon;
    private final Icon hoverIcon;

    private WelcomePanel(
        WelcomeOption opt,
        Icon iconRegular,
        Icon iconHover,
        String optiontxt,
        String desctxt,
        String toolTip,
        boolean smallScreen) {
      // Small screens get their icons cropped by 20 and 30 pixels per side; when GuiUtils also
      // reports a small screen, the crop is further scaled to 75 percent.
      welcomeOption = opt;
      if (smallScreen) {
        if (GuiUtils.usingSmallScreen()) {
          // do more size reduction
          Icon regIcon = resizeIcon(iconRegular, 20, 30);
          Icon hovIcon = resizeIcon(iconHover, 20, 30);

          regularIcon = scaleIconImage(regIcon, 75, 75);
          hoverIcon = scaleIconImage(hovIcon, 75, 75);

        } else {
          // do icon size reduction only
          regularIcon = resizeIcon(iconRegular, 20, 30);
          hoverIcon = resizeIcon(iconHover, 20, 30);
        }
      } else {
        regularIcon = iconRegular;
        hoverIcon = iconHover;
      }

      Color bkColor = GuiUtils.getLightSplashBackground();
      setBackground(bkColor);

      // Fixed column widths ("!" in MigLayout) of 236, 288 or 330 pixels, chosen by the same three
      // cases as the icons.
      String sizeStr;
      if (smallScreen)
        if (GuiUtils.usingSmallScreen()) sizeStr = "[236!]";
        else sizeStr = "[288!]";
      else sizeStr = "[330!]";

      // A one-pixel inset around the panel, with unrelated gaps above, between and below the rows.
      MigLayout layout = new MigLayout("insets 1", sizeStr, "unrel[]unrel[]unrel");
      setLayout(layout);

      sectionLabel = new JLabel();
      sectionLabel.setIcon(regularIcon);
      setToolTipText(toolTip);

      add(sectionLabel, "alignx center,wrap");
      // Opaque, so the light background fills the panel behind the rounded border.
      setOpaque(true);
      setBorder(DEFAULT_BORDER);
    }

    private WelcomeOption getOption() {
      return welcomeOption;
    }

    public void setRollover(boolean b) {
      rollover = b;
      if (rollover) {
        setBorder(ROLLOVER_BORDER);
        sectionLabel.setIcon(hoverIcon);
      } else {
        setBorder(DEFAULT_BORDER);
        sectionLabel.setIcon(regularIcon);
      }
    }
  }

  /**
   * Lowers the semaphore on each windowClosed event, which follows dispose of the frame it is
   * attached to.
   */
  private static class SemaphoreClearer extends WindowAdapter {
    private final NonBlockingSemaphore semaphore;

    private SemaphoreClearer(NonBlockingSemaphore sema) {
      semaphore = sema;
    }

    public void windowClosed(WindowEvent evt) {
      semaphore.decrement();
    }
  }

  /**
   * Gives focus to one component when its window first opens.
   */
  private static class DefaultFocusSetter extends WindowAdapter {
    private final Component defaultFocusedComponent;

    private DefaultFocusSetter(Component c) {
      defaultFocusedComponent = c;
    }

    /*
     * After the initial force focus, remove to prevent future events
     * from trying to force focus.
     */
    public final void windowOpened(WindowEvent e) {
      // Deferred to the event queue so the request runs after the window's own opening work.
      SwingUtilities.invokeLater(defaultFocusedComponent::requestFocusInWindow);
      Window win = e.getWindow();
      win.removeWindowListener(this);
    }
  }
  /*
   * Opens the Web browser for a hyperlink down in a message pane; swaps
   * the cursor when hovering over hyperlinks.
   */
  private static class MessageLinkListener implements HyperlinkListener {
    /**
     * ENTERED shows the link cursor and EXITED restores the inherited cursor by passing null;
     * every other event type, including ACTIVATED, goes to the shared URLHandler.
     */
    public final void hyperlinkUpdate(HyperlinkEvent e) {
      HyperlinkEvent.EventType type = e.getEventType();
      Component message = (Component) e.getSource();
      if (type == HyperlinkEvent.EventType.ENTERED)
        message.setCursor(GraphicsUtilities.LINK_CURSOR);
      else if (type == HyperlinkEvent.EventType.EXITED) message.setCursor(null);
      else URLHandler.getHandler().hyperlinkUpdate(e);
    }
  }

  /**
   * Shows the frame standalone with the system look and feel, ignoring any failure to set it; the
   * null semaphore means no semaphore listener is added.
   */
  public static class Test {
    public static void main(String args[]) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Throwable t) {
      }

      WelcomeWindow.createInstance(null).setVisible(true);
    }
  }
}

/*
 * Shows a dialog where the user picks a probe from a category tree and edits its parameters, port,
 * SNMP community and SNMPv3 credentials, then returns the choice as a probedata XML fragment or as
 * a ProbeData object. getInstance finds the owner window or refuses to open a second dialog, the
 * constructor builds a split pane holding the tree, ProbePane and AuthenticationPane, and the init
 * overloads fill it from server replies that arrive through KaliEventListener callbacks. Two
 * counting semaphores coordinate the asynchronous work: readySemaphore counts loads still
 * outstanding, so isReadyToShow and waitUntilReadyToShow know when the dialog is filled, and
 * reloadSemaphore keeps probe-list reloads and imports from overlapping. Selecting a tree leaf
 * drives setSelectedProbe, which rebuilds the authentication rows and enables OK. show(Component)
 * then reads the result through getXML after the dialog is hidden.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTreeCellRenderer;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.ImportProbeAction;
import com.dalteren.intermapper.action.ReloadProbesAction;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.vertex.VertexInfoWindow;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A modal dialog which is accessed only via the <code>getInstance()</code> method.
 *
 * @see IMConnection
 */
public class EditProbeDialog extends CGenericDialog
    implements PrefsSavable, ActionListener, TreeSelectionListener, KaliEventListener,
        PropertyChangeListener
{
    /**
     * Returns null instead of a second dialog when an EditProbeDialog owned by the same window is
     * already showing, or still loading, for an equal connection. The owner is the active window
     * for c, replaced by its frame unless it is already a Frame or a VertexInfoWindow. A Dialog
     * owner selects the Dialog constructor; otherwise the window is cast to Frame, a null window
     * included.
     */
    public static EditProbeDialog getInstance (Component c, IMConnection conn) {
        CIMDocPanel imdDoc = (c != null && c instanceof CIMDocPanel) ? (CIMDocPanel)c : null;
        Window win = WindowManager.getActiveWindow( c );
        if (win != null) {
            if (!(win instanceof Frame || win instanceof VertexInfoWindow)) {
                Frame f = JOptionPane.getFrameForComponent (win);
                if (f != null) {
                    win = f;
                }
            }
            // The scan calls equals on conn, so conn must not be null here. A dialog that is not
            // yet ready counts as still loading through isReadyToShow.
            for (Window element : win.getOwnedWindows()) {
                if (element instanceof EditProbeDialog) {
                    EditProbeDialog dialog = (EditProbeDialog)element;
                    if ((dialog.isShowing() || !dialog.isReadyToShow()) &&
                            conn.equals( dialog.connection ))
                    {
                        /*
                            Only one dialog per connection may be showing or loading.
                         */
                        return null;
                    }
                }
            }
        }
        EditProbeDialog dialog;
        if (win instanceof Dialog) {
            dialog = new EditProbeDialog( (Dialog)win, conn, imdDoc);
        } else {
            dialog = new EditProbeDialog( (Frame)win, conn, imdDoc);
        }
        return dialog;
    }

    /**
     * supportSHA2 and uniqueID are final and are assigned before init, because init hands both to
     * the AuthenticationPane it creates. SHA-2 support is assumed in console mode or when
     * isServerVersionNewerOrEqualTo accepts the "6.6" passed to it.
     */
    protected EditProbeDialog (Dialog d, IMConnection conn, CIMDocPanel panel) {
        super (d, DEFAULT_TITLE, true);
        this.supportSHA2 = ( AppInfo.isConsole() || conn.isServerVersionNewerOrEqualTo("6.6"));
        this.uniqueID = "";
        init (conn);
    }

    /**
     * Frame-owned twin of the Dialog constructor; its fields must be assigned in the same order,
     * before init.
     */
    protected EditProbeDialog (Frame f, IMConnection conn, CIMDocPanel panel) {
        super (f, DEFAULT_TITLE, true);
        this.supportSHA2 = ( AppInfo.isConsole() || conn.isServerVersionNewerOrEqualTo("6.6"));
        this.uniqueID = "";
        init (conn);
    }

    /*
        Builds the dialog's components and requests the probe list and SNMP preferences.
     */
    protected void init (IMConnection conn) {
        // The steps below run in a fixed order. Components are built and wired first, then
        // readySemaphore is raised by two for the probe-list and SNMP-preference replies, then
        // both requests are sent, and sizes are pinned last, after pack.
        getRootPane().putClientProperty ("Window.zoomable", "false");
        connection = conn;
        if (connection != null) {
            // Without a connection no ProbePane exists, and later methods test probePane for null
            // before using it.
            probePane = new ProbePane (connection);
        }
        // create these with a callback in the ok button for
        // determining whether ok should be enabled or disabled
        ok = new ConditionalButton( () ->
            authPane == null ||
            authPane.getUserName() == null ||
            authPane.getUserName().isEmpty() ||
            CUtils.classifySNMPv3User( authPane.getUserName(), true) != 0 );
        // The OK callback above accepts a missing pane or an empty user name, and otherwise
        // requires CUtils.classifySNMPv3User to return non-zero, the same test used by
        // actionPerformed and SNMPv3UserNameVerifier. The pane also receives ok so that its
        // user-name verifier can reach the button.
        authPane = new AuthenticationPane (readySemaphore, supportSHA2, uniqueID, ok);

        setModality( DOCUMENT_MODAL, false );
        // DISPOSE_ON_CLOSE makes closing the window run dispose, which unregisters the probelist
        // listener.
        setDefaultCloseOperation (DISPOSE_ON_CLOSE);

        // The tree is read-only and hides its empty root, so top-level categories appear as the
        // first rows. It allows a single selection because valueChanged acts on one path.
        probeList.setEditable (false);
        probeList.setRootVisible (false);
        probeList.setShowsRootHandles (true);
        probeList.setVisibleRowCount (4);
        probeList.getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
        probeList.setCellRenderer (new GenericTreeCellRenderer());

        // The left side stacks the scrolled tree, a toolbar holding the import and reload buttons,
        // a gap, and the online-probes button.
        JScrollPane scrollPane = new GenericScrollPane (probeList);
        JPanel listPane = new CGenericPanel (null);
        listPane.setLayout (new BoxLayout (listPane, BoxLayout.PAGE_AXIS));
        listPane.add( scrollPane );
        ListToolBar toolbar = new ListToolBar();
        toolbar.addButton (addButton);
        toolbar.addButton (reloadButton);
        toolbar.addFiller();

        addButton.addActionListener (this);
        reloadButton.addActionListener (this);

        int spaceAboveButtons = 4;
        Color toolbarBorderColor = Color.gray;
        // The toolbar gets a matte border on its left, right and bottom edges in the scroll pane's
        // line color, falling back to gray when that border is not a LineBorder, so it reads as a
        // continuation of the list's frame.
        if (scrollPane.getBorder() instanceof LineBorder)
            toolbarBorderColor = ((LineBorder)scrollPane.getBorder()).getLineColor();
        toolbar.setBorder (BorderFactory.createMatteBorder (0, 1, 1, 1,
                                                            toolbarBorderColor));
        // On Mac the -1 bottom inset of the compound border lets the scroll pane extend one pixel
        // lower, toward the toolbar below it.
        if (CUtils.isMac) {
            /*
                Want to get at the scroll pane's child view (the Viewport) to test its
                inset before deciding to augment the scroll pane border.
             */
            scrollPane.setBorder (BorderFactory.createCompoundBorder (
                                                     BorderFactory.createEmptyBorder (0, 0, -1, 0),
                                                     scrollPane.getBorder()));
        }

        listPane.add( toolbar);
        listPane.add (Box.createVerticalStrut (spaceAboveButtons));
        Container moreBox = new Box(BoxLayout.LINE_AXIS);
        moreBox.add (browseOnlineProbesButton);
        moreBox.add (Box.createHorizontalGlue());
        listPane.add( moreBox);
        browseOnlineProbesButton.addActionListener( this );

        addButton.setEnabled (true);
        reloadButton.setEnabled (true);

        splitpane.setLeftComponent( listPane);

        reloadButton.setToolTipText (GUIResources.getText ("tooltip", "Reload probes"));
        addButton.setToolTipText (GUIResources.getText ("tooltip", "Import probe from file"));
        browseOnlineProbesButton.setToolTipText (GUIResources.getText ("tooltip",
                "Download user-contributed probes"));
        defaultButton.setToolTipText (GUIResources.getText ("tooltip", "Reset probe's default values"));
        probeList.setToolTipText( GUIResources.getText ("tooltip", "Choose and configure Probe"));

        // The right side uses ProbeAuthLayout, which stacks ProbePane, a divider strut sized to
        // ProbePane's divider, the AuthenticationPane, a 4-pixel strut and the button row from top
        // to bottom. The divider and authPane stay hidden until a probe with authentication rows
        // is selected.
        Container box = new CGenericPanel (new ProbeAuthLayout());
        box.add (probePane);
        probe_authDivider = Box.createVerticalStrut (probePane.getDefaultDividerSize());
        box.add (probe_authDivider);
        Border outerBorder;
        Component probepane_bottom = probePane.getBottomComponent();
        // The auth pane's outer border copies the viewport border of ProbePane's bottom scroll
        // pane when there is one, so both panes look alike; otherwise it falls back to a lowered
        // bevel.
        if (probepane_bottom instanceof JScrollPane) {
            JScrollPane scrollP = (JScrollPane)probepane_bottom;
            outerBorder = scrollP.getViewportBorder();
        } else {
            outerBorder = BorderFactory.createLoweredBevelBorder();
        }
        authPane.setAlignmentX (probePane.getAlignmentX());
        authPane.setBorder (BorderFactory.createCompoundBorder (outerBorder,
                BorderFactory.createEmptyBorder (4, 4, 4, 4)));
        box.add (authPane);

        box.add (Box.createVerticalStrut (4));

        // Button row: Default on the left, then a filler that is at least 16 pixels wide and can
        // grow to any width, then OK and Cancel as layoutConfirmationButtons places them.
        Box panel = new Box(BoxLayout.LINE_AXIS);
        Dimension maxWidth = new Dimension (Short.MAX_VALUE, 0);
        Dimension strut = new Dimension (16, 0);
        panel.add (defaultButton);
        panel.add (new Box.Filler (strut, strut, maxWidth));
        layoutConfirmationButtons(panel, ok, cancel);
        box.add (panel);
        splitpane.setRightComponent (box);

        splitpane.setBorder (BorderFactory.createEmptyBorder (12, 12, 12, 12));
        setContentPane (splitpane);
        // OK is the default button but stays disabled until setSelectedProbe receives a non-null
        // probe.
        getRootPane().setDefaultButton (ok);
        ok.setEnabled (false);
        probeList.addTreeSelectionListener (this);
        ok.addActionListener (this);
        cancel.addActionListener( this);
        defaultButton.addActionListener( this);

        initCancelButton(cancel);

        authPane.setVisible (false);
        probe_authDivider.setVisible (false);
        // Two loads are pending. The probe-list reply decrements in handleKaliResponse, and the
        // SNMP preferences decrement in AuthenticationPane.initWithSNMPPrefs or in its
        // handleKaliResponse. Until both arrive, isReadyToShow is false and getInstance treats the
        // dialog as loading.
        readySemaphore.increment(2);
        selectedProbeID = null;

        // Requests the probe list with this dialog as the reply listener. Removing before adding
        // keeps a single probelist registration, and later probelist changes reach propertyChange,
        // which reloads.
        connection.getProperty ("probelist", this, true);
        connection.removePropertyChangeListener ("probelist", this);
        connection.addPropertyChangeListener ("probelist", this);

        // check the cache for preferences that match this open window
        java.util.Map<String, String> snmpPrefs = AuthenticationPane.getCachedSNMPPrefs( uniqueID );
        // getCachedSNMPPrefs returns an empty map when no entry existed before, so the size test
        // separates real cached values from a fresh entry. Either branch ends with one
        // readySemaphore decrement.
        if(snmpPrefs != null && snmpPrefs.size() > 0) {
            authPane.initWithSNMPPrefs( snmpPrefs);
        } else {
            // no preferences for this open window, initialize from default imserver prefs
            connection.getProperty ("pref.snmp.*", authPane, false);
        }

        // After pack, minimum sizes are pinned so the split pane cannot shrink the tree below its
        // preferred visible rows plus a horizontal scroll bar, or shrink the online-probes row
        // below its button. The dialog's own minimum is then fixed at the packed value.
        pack();
        Dimension minSize = probeList.getPreferredScrollableViewportSize();
        Component hsb = scrollPane.getHorizontalScrollBar();
        if (hsb != null) {
            minSize.height += hsb.getPreferredSize().height;
        }
        scrollPane.setMinimumSize (minSize);
        moreBox.setMinimumSize (browseOnlineProbesButton.getPreferredSize());
        minSize = toolbar.getMinimumSize();

        // The toolbar keeps at least its preferred height so that its buttons are not clipped.
        minSize.height = Math.max( minSize.height, toolbar.getPreferredSize().height);
        toolbar.setMinimumSize (minSize);

        minSize = getMinimumSize();
        setMinimumSize (minSize);
    }

    /**
     * Bounds a new size and location to fit the display area if possible and
     * then calls <code>Component.reshape(int,int,int,int)</code> so that the
     * dialog will be displayed at the screen coordinates provided. Called
     * by <code>setSize</code>, <code>setBounds</code>, <code>setLocation</code>
     * and <code>pack</code>.
     * <p>
     * Missing here could be compensation for multi-display to provide
     * a more "centered" fit.
     * </p>
     *
     * @param x x coordinate to place upper left corner
     * @param y y coordinate to place upper left corner
     * @param width Dialog width in screen coordinate units
     * @param height Dialog height in screen coordinate units
     *
     * @deprecated Dialog's reshaped for first time display by AWT.
     */
    @Override
    @Deprecated
    public void reshape( int x, int y, int width, int height) {
        // Works within the maximum window bounds of the local graphics environment, which exclude
        // areas such as task bars, and shrinks that area further by the dialog's insets.
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getMaximumWindowBounds();
        Insets insets = getInsets();
        if (insets == null) {
            insets = GraphicsUtilities.EMPTY_INSETS;
        }
        int top = screenBounds.y + insets.top;
        int left = screenBounds.x + insets.left;
        int maxWidth = screenBounds.width - (insets.left + insets.right);
        int maxHeight = screenBounds.height - (insets.top + insets.bottom);

        // Each axis is handled on its own. A window larger than the usable extent is cut to that
        // extent and pinned to its start; otherwise it is shifted just enough to lie fully inside.
        // Example with left 0 and maxWidth 1280: x 1000 with width 400 would end at 1400, so x
        // becomes 1280 - 400 = 880; a width of 1500 becomes 1280 with x 0.
        if (width > maxWidth) {
            // clamp width to display width
            width = maxWidth;
            x = left;
        } else if (x < left) {
            // because window is smaller than display and requested x
            // is off-screen, move to left border of display
            x = left;
        } else if (x + width > left + maxWidth) {
            // because window is smaller than display and left edge
            // of window is in view, but right edge is off-screen,
            // move x to fit
            x = left + maxWidth - width;
        }
        if (height > maxHeight) {
            // constrict to display height
            height = maxHeight;
            y = top;
        } else if (y < top) {
            // because window is smaller than display and requested y
            // is off-screen, move to top border of display
            y = top;
        } else if (y + height > top + maxHeight) {
            // because window is smaller than display and top edge
            // of window is in view, but bottom edge is off-screen,
            // move y to fit
            y = top + maxHeight - height;
        }
        super.reshape (x, y, width, height);
    }

    /**
     * Unregisters from probelist changes before disposing, so a late property change cannot reload
     * a disposed dialog, then drops references. A null connection also tells ImportProbeListener
     * that the dialog is gone, and a null previousParameters stops show(Component) from displaying
     * it again.
     */
    @Override
    public void dispose() {
        if (connection != null) {
            connection.removePropertyChangeListener ("probelist", this);
        }
        super.dispose();

        if (probePane != null) {
            probePane.dispose();
        }
        connection = null;
        previousParameters = null;
        selectedProbeID = originalProbeID = null;
    }

    @Deprecated
    @Override
    public void show() {
        // cancelled starts true on each showing, so closing the window through its decoration
        // reads as a cancel; actionPerformed sets it to false only when OK hides the dialog.
        cancelled = true;
        // Focus is moved to ProbePane through invokeLater so that the request runs once the
        // dialog, which was built modal, is on screen while super.show is in progress.
        if (!isVisible())
            SwingUtilities.invokeLater( () -> {
                if (probePane != null) {
                    probePane.requestFocusInWindow();
                }
            });
        super.show();
    }

    /**
     * Stores the window bounds once the dialog is hidden.
     */
    @Deprecated
    @Override
    public void hide() {
        // Bounds are stored under getKey only when super.hide actually made the dialog invisible,
        // not on calls made while it is already hidden.
        if (isVisible()) {
            super.hide();
            if (!isVisible()) {
                WindowPositioner.storeWindowBounds( getKey(), this);
            }
        }
    }

    /**
     *      show dialog and retrieve the XML result
     */
    public String show (Component c) {
        // Nothing is shown without a ProbePane, or after dispose has cleared previousParameters;
        // getXML still runs and then depends on cancelled. The static location, which save sets,
        // decides whether the dialog is placed relative to c.
        if (probePane != null && previousParameters != null) {
            WindowPositioner.placeNewWindow( this);
            if (location == null) {
                WindowPositioner.setLocationRelativeTo( c, this);
            }
            setVisible (true);
        }
        return (getXML());
    }

    /**
     * Keeps the height at least half the width; for example, a preferred size of 600x200 becomes
     * 600x300.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        int w2 = size.width / 2;
        if (size.height < w2) {
            size.height = w2;
        }
        return size;
    }

    /**
     * Preferences key shared by save, init(Preferences) and the WindowPositioner call in hide.
     */
    @Override
    public String getKey() {
        return ("windows/probe-picker");
    }

    /**
     * Besides the size and the split divider position, save copies the current position into the
     * static location, which init(Preferences) and show(Component) read.
     */
    @Override
    public void save (Preferences theSaver) {
        theSaver.putInt ("width", getWidth());
        theSaver.putInt ("height", getHeight());

        if (location == null) {
            location = new Point();
        }
        location.setLocation( getX(), getY());
        theSaver.putInt ("dividerLocation", splitpane.getDividerLocation());
        WindowPositioner.storeTimestamp (theSaver);
    }

    /**
     * Restores the divider position, defaulting to 170, and the stored bounds. Without stored
     * bounds the packed size is widened to half the screen but kept within 800x600. Example on a
     * 1920x1080 screen with a packed size of 500x400: width min(800, max(960, 500)) = 800 and
     * height min(600, max(540, 400)) = 540. Returns true in both cases.
     */
    @Override
    public boolean init (Preferences theRestorer) {
        splitpane.setDividerLocation (theRestorer.getInt ("dividerLocation", 170));
        boolean inited = WindowPositioner.initWindowBounds (theRestorer, this);
        if (!inited) {
            pack();
            Dimension size = getSize();
            Rectangle screenBounds;
            GraphicsConfiguration gc = getGraphicsConfiguration();
            if (gc != null) {
                screenBounds = gc.getBounds();
            } else {
                screenBounds = WindowPositioner.getScreenBounds( this);
            }
            size.width = Math.min (800, Math.max (screenBounds.width / 2, size.width));
            size.height = Math.min (600, Math.max (screenBounds.height / 2, size.height));

            setSize (size);
            inited = true;
        }

        // The static location from an earlier save overrides the restored position.
        if (location != null) {
            setLocation ((int)location.getX(), (int)location.getY());
        }
        return inited;
    }

    public boolean wasCancelled() {
        return (cancelled);
    }

    /**
     * Builds the result from ProbePane's parameter XML and the auth pane's attribute text. The
     * auth text is a run of pieces shaped as a quote, space, key, equals sign, quote and value, so
     * it closes the id attribute's quote and leaves its own last quote for the closing quote and
     * bracket. For example, probe ID p with port 161 gives <probedata id="p"
     * port="161">...</probedata>, and with no auth text it gives <probedata
     * id="p">...</probedata>. Returns null when the dialog was cancelled, when there is no pane or
     * no parameter XML, or when the probe is unchanged and there are no parameters or auth
     * attributes.
     */
    public String getXML() {
        String XML = null;
        if (!wasCancelled() && probePane != null) {
            String parametersXML = probePane.getParameterXML();
            if (parametersXML != null) {
                StringBuilder buf = new StringBuilder( 400 + parametersXML.length());

                Probe probe = getProbe();
                // Without a selection, the default probe's ID is written.
                if (probe == null) {
                    probe = Probe.getDefaultProbe();
                }
                buf.append ("<probedata id=\"").append( probe.ID);

                /*
                    Output only if the probe changed or any parameter
                    or authentication value is set.
                 */
                String authParams = authPane.getXML (probe, probePane.isMultipleEdits());
                java.util.Map<Object, Object> parameters = getParameters();
                if (!probe.ID.equals (originalProbeID) ||
                    (parameters != null && parameters.size() > 0) ||
                    authParams.length() > 0)
                {
                    buf.append (authParams);
                    buf.append ("\">").append (parametersXML).append ("</probedata>");
                    XML = new String (buf);
                }
            }
        }
        return (XML);
    }

    public Probe getProbe() {
        return (probePane.getSelectedProbe());
    }

    /**
     * Combines the auth pane's ProbeData for the selected probe with a value from ProbePane for
     * each of the probe's parameter keys. A probe must be selected, since its SNMP flag and its
     * keys are read.
     */
    public ProbeData getProbeData() {
        Probe probe = getProbe();
        ProbeData data = authPane.getProbeData (probe);

        java.util.Map<Object, Object> parameters = getParameters();
        if (parameters != null && !parameters.isEmpty()) {
            Iterator<Object> keys = probe.getParameterKeys();
            while (keys.hasNext()) {
                ProbeParameterData key = (ProbeParameterData)keys.next();
                data.addParameter (key, parameters.get (key));
            }
        }
        return (data);
    }

    public java.util.Map<Object, Object> getParameters() {
        return (probePane.getParameters());
    }

    /**
     * Ready means readySemaphore has no outstanding loads and ProbePane, if present, reports
     * itself ready; getInstance and ImportProbeListener depend on this test.
     */
    public boolean isReadyToShow() {
        return (readySemaphore.isClear() && (probePane == null || probePane.isReadyToDisplay()));
    }

    public void waitUntilReadyToShow() throws InterruptedException {
        readySemaphore.waitUntilClear();
    }

    /**
     * Hands runner to readySemaphore.waitUntilClear; ImportProbeListener uses this form to deliver
     * a deferred import reply.
     */
    public void waitUntilReadyToShow( Runnable runner) {
        readySemaphore.waitUntilClear( runner);
    }

    /**
     * Hiding the list replaces the split pane with its right component, or with a panel wrapping
     * that component, and moves the split pane's 12-pixel empty border onto it. Showing the list
     * puts the current content pane back as the right component. The first test skips the swap
     * when the requested state already holds.
     */
    public void setProbeListVisible (boolean b) {
        if (b != (getContentPane() == splitpane)) {
            probeList.setVisible (b);
            Container contentPane;
            if (!b) {
                Component rightComp = splitpane.getRightComponent();
                if( rightComp instanceof Container) {
                    contentPane = (Container)rightComp;
                } else {
                    contentPane = new CGenericPanel();
                    if( rightComp != null) {
                        contentPane.add( rightComp);
                    }
                }
                if (contentPane instanceof JComponent) {
                    ((JComponent)contentPane).setBorder( splitpane.getBorder());
                }
            } else {
                splitpane.setRightComponent (getContentPane());
                contentPane = splitpane;
            }
            setContentPane( contentPane);
        }
    }

    /**
     * Replaces the whole tree and reselects selectedProbeID, which reload and the import action
     * record beforehand, so the user's choice survives a reload when that probe still exists.
     */
    public void setProbeList( List<Probe> probes) {
        ProbeTreeModel model = (ProbeTreeModel)probeList.getModel();
        model.setList(probes);

        if (selectedProbeID != null) {
            DefaultMutableTreeNode node = model.findProbe( selectedProbeID);
            if( node != null) {
                TreePath path = new TreePath (node.getPath());
                probeList.setSelectionPath (path);
                probeList.scrollPathToVisible (path);
            }
        }
    }

    /**
     * Forwards directly to ProbePane, so the dialog must have been built with a connection.
     */
    void init( IMConnection conn, List<String> addressList, Probe probe, java.util.Map<Object, Object> values,
            java.util.Map<Object, Object> models)
    {
        probePane.init( conn, addressList, probe, values, models);
    }

    /**
     *      Get the dialog ready for use
     */
    public void init( Map m, Iterable<?> IDs)
    {
        // Requests data for one map's devices through the map-keyed overload. When IDs holds
        // exactly one device whose vertex name is not blank, the dialog is titled with that name.
        // The title is set after the call because that overload resets it to DEFAULT_TITLE.
        java.util.Map<Object, Iterable<?>> devicesByMap = new HashMap<> (1);
        devicesByMap.put( m.getID(), IDs);
        init( m.getServer(), devicesByMap);
        if( IDs != null) {
            Iterator<?> itr = IDs.iterator();
            if( itr.hasNext()) {
                Object vID = itr.next();
                if( !itr.hasNext()) {
                    String title = DEFAULT_TITLE;
                    Vertex2D vertex = m.getVertex2D( vID);
                    if( vertex != null) {
                        String name = vertex.getName();
                        if( name != null && name.trim().length() > 0) {
                            title = name;
                        }
                    }
                    setTitle( title);
                }
            }
        }
    }
    /**
     *      Get the dialog ready for use
     */
    public void init( IMConnection conn, java.util.Map<Object, Iterable<?>> devicesByMap)
    {
        // For each map with at least one device ID, sends two attribute requests that share one
        // address list. AddressDataListener fills the list from the "address" reply, parsed by the
        // addressdata tag parser registered here. ProbeDataListener merges the "probedata" reply
        // and calls init(Object, List, ProbeData) on the event thread. Both listeners raise
        // readySemaphore when created, so the dialog counts as loading until both replies are
        // handled.
        if( devicesByMap != null && devicesByMap.size() > 0) {
            for (Iterator<java.util.Map.Entry<Object, Iterable<?>>> itr = devicesByMap.entrySet().iterator(); itr.hasNext();) {
                java.util.Map.Entry<Object, Iterable<?>> entry = itr.next();
                if( entry != null) {
                    Iterable<?> IDs = entry.getValue();
                    if( IDs != null && IDs.iterator().hasNext()) {
                        Object mapID = entry.getKey();
                        List<String> addressList = new LinkedList<>();
                        conn.setTagParser( "addressdata", new AddressDataParser());
                        conn.getAttribute( mapID, IDs, "address",
                                new AddressDataListener( conn, addressList, readySemaphore));
                        conn.getAttribute( mapID, IDs, "probedata",
                                new ProbeDataListener( this, addressList, readySemaphore));
                    }
                }
            }
        }
        setTitle( DEFAULT_TITLE);
    }

    /**
     * Looks the ID up in the current tree, returning null for a null ID or when no leaf carries
     * it.
     */
    private Probe getProbe (Object probeID) {
        ProbeTreeModel model = (ProbeTreeModel)probeList.getModel();
        Probe probe = null;
        if (probeID != null) {
            DefaultMutableTreeNode node = model.findProbe (probeID);
            if (node != null) {
                probe = (Probe)node.getUserObject();
            }
        }
        return (probe);
    }

    public void init (Object probeID, List<String> addresses, ProbeData data) {
        init (getProbe (probeID), addresses, data);
    }

    public void init (Object probeID, int port, java.util.Map<Object, Object> parameters) {
        init (getProbe (probeID), null, port, parameters);
    }

    /**
     * Unpacks the port and parameters from data, using -1 and null when data is null. The auth
     * pane's fields are filled from data only after the private init has selected the probe,
     * because that selection rebuilds the auth rows and the multiple-edit checkboxes that
     * authPane.init marks.
     */
    public void init (Probe probe, List<String> addresses, ProbeData data) {
        int port;
        java.util.Map<Object, Object> params;
        if (data != null) {
            port = data.port;
            params = data.parameters;
        } else {
            port = -1;
            params = null;
        }

        init (probe, addresses, port, params);
        if (data != null) {
            authPane.init (data, (probePane != null && probePane.isMultipleEdits()));
        }
    }

    /**
     * originalProbeID and originalPort are stored first because selecting the tree path below
     * fires valueChanged and then setSelectedProbe, which compares against them. Parameters go to
     * ProbePane before its init so they are in place when it sets up the probe. The default port
     * is applied last, and only when it is positive.
     */
    private void init (Probe probe, List<String> addresses, int port, java.util.Map<Object, Object> parameters) {
        originalProbeID = (probe != null ? probe.probeID : null);
        originalPort = port;

        if (probePane != null) {
            if (parameters != null && !parameters.isEmpty()) {
                probePane.setParameters (parameters);
            }
            probePane.init (addresses, probe);
        }
        if (probe != null) {
            ProbeTreeModel model = (ProbeTreeModel)probeList.getModel();
            DefaultMutableTreeNode node = model.findProbe (probe.probeID);
            if (node != null) {
                TreePath path = new TreePath (node.getPath());
                probeList.setSelectionPath (path);
                probeList.scrollPathToVisible (path);
            }
        }

        if (port > 0) {
            authPane.setDefaultPort (port);
        }
    }

    public void initAddresses (List<String> addresses) {
        if (probePane != null) {
            probePane.init (addresses);
        }
    }

    public void setMultipleEdits (boolean b) {
        if (probePane != null) {
            probePane.setMultipleEdits (b);
        }
    }

    /**
     * Dispatches on the source button: reload, import, online probe library, Default, and a final
     * branch for OK, Cancel and any other source, which validates and then hides the dialog.
     */
    public void actionPerformed (ActionEvent evt) {
        Object source = evt.getSource();
        if (source == reloadButton) {
            reload();

        } else if (source == addButton) {
            // The import marks reloadSemaphore busy, so a concurrent reload() is refused. It also
            // records the current leaf selection for setProbeList to restore, and leaves it to
            // ImportProbeListener to decide when to reload and when to pass the server reply to
            // the default response listener.
            if (connection != null) {
                TreePath path = probeList.getSelectionPath();
                if (path != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                    if (node != null && !node.getAllowsChildren()) {
                        Probe probe = (Probe)node.getUserObject();
                        if (probe != null) {
                            selectedProbeID = probe.ID;
                        }
                    }
                }
                reloadSemaphore.increment();
                ImportProbeAction.importProbe (this.connection,
                 new ImportProbeListener (this, ImportProbeAction.getDefaultResponseListener (this),
                                                          reloadSemaphore));
            }

        } else if( source == browseOnlineProbesButton) {
            // the "imserver.userprobes" system property overrides the default location
            String url = "https://probes.example/probe-library";
            // The imserver.userprobes system property replaces the built-in address; a
            // SecurityException raised while reading it leaves the default in place.
            try {
                url = System.getProperty("imserver.userprobes",url);
            } catch( SecurityException e ) {}
            URLHandler.openURL( url);
        } else if (source == defaultButton) {
            // Both panes return to their default values, then the current probe is reselected so
            // that the auth rows, the port and the Default button state are rebuilt from those
            // values.
            probePane.resetParameters();
            authPane.resetParameters();
            setSelectedProbe (getProbe());

        } else {
            // User-name validation runs only for OK with a non-empty name, and the sign of
            // classifySNMPv3User decides the outcome. A positive result accepts the name. A
            // negative result accepts it after telling the user that the appended engine context
            // name is kept but not displayed. Zero rejects it with an error message and keeps the
            // dialog open.
            String userName = authPane.getUserName();
            boolean userNameOkay;
            if( source == ok && userName != null && !userName.isEmpty()) {
                // test the value of the userName field, show only one message for this
                int type = CUtils.classifySNMPv3User( userName, true);
                String title = GUIResources.getText("title", "SNMPv3 User Name");
                JComponent parent = null;
                if( type > 0) {
                    userNameOkay = true;
                } else if( type < 0) {
                    // warn that the engine context name is not shown in the UI
                    OptionDialogFactory.showMessageDialog( parent,
                        GUIResources.getText( "errors", "SNMPv3 user name has an appended engine context name"),
                        GUIResources.getText( "errors", "The engine context name will be registered but NOT echoed to the UI"),
                        title,
                        JOptionPane.INFORMATION_MESSAGE );
                    userNameOkay = true;
                } else {
                    OptionDialogFactory.showMessageDialog( parent,
                        GUIResources.getText( "errors", "SNMPv3 user name is not valid" ),
                        GUIResources.getText( "errors", "User name must consist of up to 32 alphanumeric characters"),
                        title,
                        JOptionPane.ERROR_MESSAGE );
                    userNameOkay = false;
                }
            } else {
                userNameOkay = true;
            }
            boolean hide = false;
            // OK also needs a probe. When the tree is showing and ProbePane has no probe selected,
            // the tree selection must at least be a probe leaf; otherwise the dialog stays open
            // and error feedback is given on the tree.
            if( source == ok) {
                if( probeList.isShowing() && getProbe() == null) {
                    TreePath path = probeList.getSelectionPath();
                    if( path != null) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                        if (node != null && !node.getAllowsChildren()) {
                            Probe probe = (Probe)node.getUserObject();
                            if (probe != null) {
                                // probe in selection path is not the probe whose
                                // data is being shown?
                                // allow OK to happen
                                hide = userNameOkay;
                            }
                        }
                    }
                } else {
                    hide = userNameOkay;
                }
                if( !hide) {
                    CDebug.provideErrorFeedback( probeList);
                }
            } else {
                // Cancel and any other source hide the dialog, since userNameOkay is true for
                // them.
                hide = userNameOkay;
            }
            if( hide) {
                setVisible( false);
                // cancelled ends false for OK, so getXML and callers of wasCancelled see the
                // edits.
                cancelled = (source == cancel);
            }
        }
    }

    /**
     * Receives probelist changes from the connection and "closed" events from CIMDocPanel sources.
     * A closed panel whose ID string equals uniqueID has its cached SNMP preferences removed. In
     * every case the probe list is then reloaded, which reload refuses while another reload or an
     * import holds reloadSemaphore.
     */
    public void propertyChange (PropertyChangeEvent evt) {
        Object source = evt.getSource();
        if( source!=null && source instanceof CIMDocPanel) {
            CIMDocPanel docPanel = (CIMDocPanel)source;
            if( "closed".equalsIgnoreCase( evt.getPropertyName())) {
                // a window changed a property
                // test to see if we are the object of the "closed" change
                String localID = (docPanel.getID() != null) ? docPanel.getID().toString() : "";
                if( localID.equals( uniqueID)) {
                    // we have been told to remove ourselves from the cache of saved
                    // imserver snmp preferences
                    AuthenticationPane.removeSNMPPrefs( localID);
                }
            }
        }
        reload();
    }

    /**
     * Only leaves, which are nodes created with allowsChildren false, are probes; selecting a
     * category folder changes nothing.
     */
    public void valueChanged (TreeSelectionEvent e) {
        TreePath path = probeList.getSelectionPath();
        if (path != null) {
            TreeNode node = (TreeNode)path.getLastPathComponent();
            if (node != null && !node.getAllowsChildren()) {
                setSelectedProbe ((Probe)((DefaultMutableTreeNode)node).getUserObject());
                probeList.requestFocusInWindow();
            }
        }
    }

    /**
     * Handles the reply to the probe-list request sent by init or reload. On OK, the list is
     * applied through ProbeInitter synchronously on the event thread, using invokeAndWait from
     * other threads, so the tree is rebuilt before readySemaphore drops. UNIMPLEMENTED is ignored,
     * and other codes show the reply value as an error message later. Every call ends with one
     * decrement, matching the increment made in init or reload.
     */
    public void handleKaliResponse (KaliResponse evt) {
    	int  responseCode = evt.getResponseCode();
        switch (responseCode) {
        case KaliResponse.OK:

            Runnable runner = new ProbeInitter (this, (List)evt.getValue(), readySemaphore);
            if (EventQueue.isDispatchThread()) {
                runner.run();
            } else {
                try {
                    EventQueue.invokeAndWait (runner);
                } catch (InvocationTargetException ignore) {
                    CDebug.printStackTrace (ignore);
                } catch (InterruptedException ignore) {
                    CDebug.printStackTrace (ignore);
                }
            }
            break;

        case KaliResponse.UNIMPLEMENTED:
            break;

        default:
            OptionDialogFactory.showMessageDialogLater( this,
                GUIResources.getText( "errors", "Unable to load probe list."),
                (String)evt.getValue(),
                GUIResources.getText( "errors", "Probe List Error"),
                JOptionPane.ERROR_MESSAGE );
            break;
        }
        readySemaphore.decrement();
    }

    public void handleKaliUpdate( KaliUpdate evt ) {}

    /**
     * Reload with status messages shown, as used by the reload button and by propertyChange.
     */
    protected void reload() {
        reload (true);
    }

    /**
     * Only one reload may run at a time: reloadSemaphore is tested and raised under its own lock,
     * and a busy semaphore or a missing connection makes the call do nothing. While loading, the
     * glass pane shows a wait cursor and swallows mouse and key input through empty listeners,
     * until GlassPaneHider runs once reloadSemaphore clears.
     */
    protected void reload (boolean showMessages) {
        boolean canReload;
        synchronized (reloadSemaphore) {
            canReload = (connection != null && reloadSemaphore.isClear());
            if (canReload) {
                reloadSemaphore.increment();
            }
        }
        if (canReload) {
            Component glassPane = getGlassPane();
            glassPane.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
            glassPane.addMouseListener (new MouseAdapter() {});
            glassPane.addKeyListener (new KeyAdapter() {});
            glassPane.setVisible (true);
            reloadSemaphore.waitUntilClear( new GlassPaneHider( glassPane));

            TreePath path = probeList.getSelectionPath();
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                if (node != null && !node.getAllowsChildren()) {
                    Probe probe = (Probe)node.getUserObject();
                    if (probe != null) {
                        selectedProbeID = probe.ID;
                    }
                }
            }
            // readySemaphore is raised for the reply, and handleKaliResponse lowers it.
            // ReloadProbesListener forwards the reply to this dialog and then lowers
            // reloadSemaphore.
            readySemaphore.increment();
            ReloadProbesAction.doAction (this.connection,
             new ReloadProbesListener (this, reloadSemaphore, showMessages));
        }
    }

    /**
     * Moves the dialog onto probe, which may be null. Values typed so far are kept in
     * previousParameters and replayed into ProbePane, with the new probe's global values taking
     * precedence, so switching probes does not lose input. Port rule: the original port is kept
     * when probe is the original probe and both ports are positive, or both are not; otherwise
     * probe.port is used, or 0 when there is no probe. Example: the original probe with default
     * 161 and stored 1161 gives 1161; another probe with port 0 gives 0.
     */
    protected void setSelectedProbe (Probe probe) {
        boolean isOriginalProbe = (probe != null && probe.probeID.equals (originalProbeID));
        if (previousParameters != null && probePane != null) {
            previousParameters.putAll( probePane.getParameters());
            /*
                Overwrite keys that are in the cached user-specified values with any
                "global" values currently in effect for the selected probe.
                This enables the display of probe parameter values associated with the current probe,
                as well as the display of the user-specified values when the user moves on to
                another probe that doesn't have global values for some of its parameters.
             */
            java.util.Map<String, Object> gParam = ProbePane.getGlobalParameters( probe);
            if( gParam != null) {
                previousParameters.putAll( gParam);
            }
            probePane.setParameters (previousParameters);
        }
        int port;
        if( probe != null) {
            if( isOriginalProbe && (probe.port > 0 && originalPort > 0 || probe.port <= 0 && originalPort <= 0)) {
                port = originalPort;
            } else {
                port = probe.port;
            }
        } else {
            port = 0;
        }
        // Under the tree lock the auth rows are rebuilt. If there are any, ProbePane is resized to
        // the container height minus the auth pane's maximum height and the divider height, so the
        // auth pane fits below it; for example, a height of 500 with an auth maximum of 120 and a
        // divider of 6 leaves 374 for ProbePane.
        synchronized (getTreeLock()) {
            authPane.setProbe( probe, port, probePane != null && probePane.isMultipleEdits());
            boolean showAuth = (authPane.getComponentCount() > 0);
            authPane.setVisible( showAuth);
            if (showAuth && probePane != null) {
                Dimension maxSize = authPane.getMaximumSize();
                probePane.setSize( probePane.getWidth(),
                    authPane.getParent().getHeight() - (maxSize.height + probe_authDivider.getHeight()));
            }
            probe_authDivider.setVisible( showAuth);
        }
        if (probePane != null) {
            probePane.setSelectedProbe( probe);
        }

        // The right side is revalidated because rows were added, removed or hidden; components
        // that are not JComponents get invalidate and validate instead.
        Component right = splitpane.getRightComponent();
        if (right instanceof JComponent) {
            ((JComponent)right).revalidate();
        } else if (right != null) {
            right.invalidate();
            right.validate();
        }
        if (right != null)
            right.repaint();

        // OK needs a probe; Default is enabled only when there is SNMP data or there are probe
        // parameters to reset.
        ok.setEnabled( probe != null);
        defaultButton.setEnabled( probe != null && (probe.SNMP || probePane.hasParameters()));
    }

    // inner classes =============================================

    private static class ProbeInitter implements Runnable {
        /**
         * Applies a probe-list reply on the event thread. It raises the semaphore when constructed
         * and lowers it at the end of run, so the dialog stays not ready while the list is being
         * applied.
         */
        private final EditProbeDialog dialog;
        private final List<?> list;
        private final NonBlockingSemaphore semaphore;

        ProbeInitter( EditProbeDialog d, List<?> l,
                      NonBlockingSemaphore s) {
            dialog = d;
            list = l;
            semaphore = s;

            semaphore.increment();
        }

        /**
         * The reply list starts with a status string, possibly empty, followed by Probe objects. A
         * non-blank status is shown before the tree is built, split at the first newline into a
         * status and a reason: "a\nb\nc" gives "a" and "b\nc". A null status, as
         * ReloadProbesListener produces, shows nothing. A null list, or a list with no probes,
         * yields the default probe alone.
         */
        public void run() {
            List<Probe> items;
            String info;
            if (list != null) {
                items = new ArrayList<>();
                Iterator<?> itr = list.iterator();
                info = (String)itr.next(); // first object is a possibly empty String
                while (itr.hasNext()) {
                    items.add ((Probe)itr.next());
                }
            } else {
                info = null;
                items = new ArrayList<>( 4);
            }
            if (info != null && info.trim().length() > 0) {
                String status, reason;
                int eol = info.indexOf ('\n', 0);
                if (eol < 0) {
                    status = info;
                    reason = null;
                } else {
                    status = info.substring (0, eol);
                    reason = info.substring (eol+1);
                }
                OptionDialogFactory.showMessageDialog( dialog, status, reason,
                            GUIResources.getText ("button", "Reload Probes"),
                            JOptionPane.PLAIN_MESSAGE );
            }
            if( items.isEmpty()) {
                items.add( Probe.getDefaultProbe());
            }
            dialog.setProbeList( items);
            semaphore.decrement();
        }
    }

    /**
     * Holds the port, community and SNMPv3 fields shown beneath ProbePane. The field objects live
     * as long as the pane, and setProbe re-adds those that the selected probe needs.
     * initWithSNMPPrefs fills defaults from server or cached preferences, getXML and getProbeData
     * read the values back, and checkVisible and checkEnabled switch between the v1/v2 rows and
     * the v3 rows. Item events from the combo boxes keep the SHA variant box and the enabled state
     * of the password fields in step with the protocol choices.
     */
    private static class AuthenticationPane extends ProbePane.ParameterListPane
            implements ItemListener, KaliEventListener {
        /**
         *  Localized label shown for a protocol of "none".
         */
        private final String NONE = GUIResources.getText ("label", "None");

        /**
         * Port text field, given an IntegerDocument built with the range 1 to 65535 in the
         * constructor; its key also serves as the XML attribute name.
         */
        private final ProbePane.Parameter portField =
     new ProbePane.ParameterTextField( GUIResources.getText ("label", "Port"), "port");
        /**
         * Community field; its value is XML-escaped in getXML and passed through sanitizeCSVString
         * in getProbeData.
         */
        private final ProbePane.Parameter communityField =
     new ProbePane.ParameterCommunityField(GUIResources.getText ("label", "Community"), "community");
        /**
         *  SNMP version selector; selecting "SNMPv3" shows the SNMPv3 fields
         *  instead of the community field.
         */
        private final ProbePane.Parameter SNMP_version =
     new ProbePane.ParameterComboBox(GUIResources.getText ("label", "SNMP Version"), "snmpver",
            new GenericComboBoxModel( SNMPCommons.getSNMPVersions()));

        /**
         *  Text field for the SNMPv3 user name.
         */
        private final ProbePane.Parameter SNMPv3_userField =
     new ProbePane.ParameterTextField( GUIResources.getText ("label", "User Name"), "username");

        /**
         * Authentication protocol models for SHA-1 and SHA-2.
         */
        private final GenericComboBoxModel sha1AuthProtosModel = SNMPCommons.createAuthTypesModel( "SHA-1");
        private final GenericComboBoxModel sha2AuthProtosMode2 = SNMPCommons.createAuthTypesModel( "SHA-2");

        /**
         *  Authentication protocol selector; its model is replaced by the
         *  protocols the server reports as supported.
         */
        private final ProbePane.Parameter SNMPv3_authProtocol =
     new ProbePane.ParameterComboBox( GUIResources.getText ("label", "Authentication"), "authprotocol", sha1AuthProtosModel);

        /**
         *  Need a flag to ignore the authentication
         *  protocol "itemChanged" events when the protocol value is
         *  programatically set.
         *
         */
        private boolean ignoreAuthProtoChanged = false;


        /**
         *  Shows the SHA-2 variants; visible only when an SHA-2
         *  authentication protocol is selected.
         */
        private final JComboBox<String> SNMPv3_shaXCombox = new GenericComboBox<>( sha1VariantModel);

        /**
         *  Authentication password; enabled unless the authentication
         *  protocol is "None".
         */
        private final ProbePane.Parameter SNMPv3_authPassword =
                new ProbePane.ParameterPasswordField("", "authpassword");

        /**
         *  Privacy protocol selector.
         */
        private final ProbePane.Parameter SNMPv3_privProtocol =
     new ProbePane.ParameterComboBox(GUIResources.getText ("label", "Privacy"), "privprotocol", SNMPCommons.createPrivacyModel());

        /**
         *  Privacy password; enabled unless the privacy protocol is "None".
         */
        private final ProbePane.Parameter SNMPv3_privPassword =
                new ProbePane.ParameterPasswordField("", "privpassword");

        /**
         * Maps a parameter key to its checkbox label when editing multiple devices.
         */
        private final java.util.Map<Object,ProbePane.ParameterLabel> multipleEditSelections = new HashMap<> (10);

        /**
         *  contains the swing components that are to be seen
         *  when the "SNMP Version" is set to "SNMPv1" or "SNMPv2"
         *
         */
        private final List<Object> snmpv1Components =new LinkedList<> ();

        /**
         *  contains the swing components that are to be seen
         *  when the "SNMP Version" is set to "SNMPv3"
         *
         */
        private final List<Object> snmpv3Components =  new LinkedList<> ();

        /**
         *  Released once the SNMP preferences have been applied.
         */
        private final NonBlockingSemaphore readySemaphore;

        /**
         *  true if we've received data from the "pref.snmp."
         *  request that indicates that the UI should make SNMPv3 related
         *  elements visible (if they happen to be enabled).
         */
        private boolean supportsSNMPv3;

        /**
         * Whether the server accepts SHA-2, fixed by the dialog's constructor. It decides between
         * the "SHA" and "SHA-1" labels and whether the SHA variant box can appear.
         */
        private final boolean supportsSHA2;

        /**
         * Key into the static SNMP preferences cache; it is the dialog's uniqueID.
         */
        private final String connID;

        /**
         * Static cache of SNMP preference maps shared by all dialogs of this class, keyed by
         * upper-cased connection ID and created on first use.
         */
        private static java.util.Map<String,HashMap<String,String>> cachedSNMPValues = null;

        /**
         * The lookup ignores case: "ab1" and "AB1" share an entry. A missing entry is created
         * empty and stored, so a non-empty ID never yields null, and callers test the size to tell
         * whether values exist. A null or empty ID yields null and leaves the cache untouched.
         */
        public static java.util.Map<String,String> getCachedSNMPPrefs( String connId ) {
            if( connId != null && !connId.isEmpty()) {
                if( cachedSNMPValues == null ) {
                    cachedSNMPValues = new HashMap<>();
                }
                String upperID = connId.toUpperCase();
                HashMap<String,String> prefs = null;
                if( cachedSNMPValues.size() > 0 ) {
                    if( cachedSNMPValues.containsKey( upperID)) {
                        prefs = cachedSNMPValues.get( upperID );
                    }
                }
                if( prefs == null ) {
                    prefs = new HashMap<>();
                    cachedSNMPValues.put( upperID, prefs );
                }
                return prefs;
            }
            return null;
        }

        /**
         * Drops a cached entry using the same upper-cased key; a null or empty ID, or a cache not
         * yet created, leaves things unchanged.
         */
        public static void removeSNMPPrefs( String  connId ) {
            if( connId != null && !connId.isEmpty() && cachedSNMPValues != null ) {
                if( cachedSNMPValues.size() > 0 ) {
                    String upperID = connId.toUpperCase();
                    if( cachedSNMPValues.containsKey( upperID)) {
                        cachedSNMPValues.remove( upperID);
                    }
                }
            }
        }

        /**
         * The SHA variant box starts hidden in both branches, and with SHA-2 support it holds the
         * SHA-2 variants until onSetAuthProtocol or itemStateChanged swaps the model. ok is handed
         * to the user-name verifier. The port and password fields share one verifier that insists
         * on non-empty text while they are showing and enabled. The pane listens for item changes
         * on the version selector and on both protocol selectors.
         */
        AuthenticationPane (NonBlockingSemaphore semaphore, boolean _supportSHA2, String _connID,
            JButton ok ) {

            super();
            readySemaphore = semaphore;
            supportsSHA2 = _supportSHA2;
            connID = _connID;
            if (!supportsSHA2) {
                SNMPv3_shaXCombox.setVisible (false);
            } else {
                // supports SHA-2
                // but not visible until an SHA-2 auth protocol item is selected

                SNMPv3_shaXCombox.setVisible (false);
                SNMPv3_shaXCombox.setModel( sha2VariantModel);
            }

            InputVerifier inputVerifier = new EnabledNonEmptyInputVerifier ();

            ((JTextField)portField).setDocument (new IntegerDocument (1, 65535));
            ((JComponent)portField).setInputVerifier (inputVerifier);
            ((JTextField)communityField).setDocument (new BoundedPlainDocument(
                  255));
            ((JTextField)SNMPv3_userField).setDocument (new BoundedPlainDocument(
                255));
            ((JComponent)SNMPv3_userField).setInputVerifier (
                new SNMPv3UserNameVerifier( ok ));
            ((JTextField)SNMPv3_authPassword).setDocument (new BoundedPlainDocument(
                255));
            ((JComponent)SNMPv3_authPassword).setInputVerifier (inputVerifier);
            ((JTextField)SNMPv3_privPassword).setDocument (new BoundedPlainDocument(
                255));
            ((JComponent)SNMPv3_privPassword).setInputVerifier (inputVerifier);
            ((ItemSelectable)SNMP_version).addItemListener (this);
            ((ItemSelectable)SNMPv3_authProtocol).addItemListener(this);

            ((ItemSelectable)SNMPv3_privProtocol).addItemListener(this);

            ((JComponent)portField).setToolTipText(GUIResources.getText( "tooltip", ("Enter port number")));
            ((JComponent)communityField).setToolTipText(GUIResources.getText( "tooltip", ("Enter SNMP community string")));
            ((JComponent)SNMPv3_userField).setToolTipText(GUIResources.getText( "tooltip", ("Enter SNMPv3 user name")));
            ((JComponent)SNMPv3_authPassword).setToolTipText(GUIResources.getText( "tooltip", ("Enter authentication key or password")));
            ((JComponent)SNMPv3_privPassword).setToolTipText(GUIResources.getText( "tooltip", ("Enter authentication key or password")));
            ((JComponent)SNMP_version).setToolTipText(GUIResources.getText( "tooltip", ("Choose SNMP version")));
            ((JComponent)SNMPv3_authProtocol).setToolTipText(GUIResources.getText( "tooltip", ("Choose SNMP authentication method")));
            ((JComponent)SNMPv3_privProtocol).setToolTipText(GUIResources.getText( "tooltip", ("Choose SNMPv3 authentication encryption method")));

        }
        /**
         * Returns an empty string when the field is not a JTextField; both OK's enabling callback
         * and actionPerformed read this value.
         */
        public final String getUserName() {
            return( SNMPv3_userField instanceof JTextField ? ((JTextField)SNMPv3_userField).getText(): "");
        }

        /**
         * Preferred and minimum heights are pinned to the maximum height, so ProbeAuthLayout gives
         * the pane a fixed height and setSelectedProbe can size ProbePane from it.
         */
        @Override
        public Dimension getPreferredSize() {
        	Dimension size = super.getPreferredSize();
        	size.height = getMaximumSize().height;
                return (size);
        }
        @Override
        public Dimension getMinimumSize() {
            Dimension size = super.getMinimumSize();
            size.height = getMaximumSize().height;
            return (size);
        }

        /**
         * Puts all eight Parameter fields back to their default values, which initWithSNMPPrefs
         * and setDefaultPort set from preferences and probe data.
         */
        public void resetParameters() {
            // this will reset params to their default values
            portField.setDefault();
            communityField.setDefault();
            SNMP_version.setDefault();
            SNMPv3_authPassword.setDefault();
            SNMPv3_authProtocol.setDefault();
            SNMPv3_privPassword.setDefault();
            SNMPv3_privProtocol.setDefault();
            SNMPv3_userField.setDefault();
        }

        /**
         *  handles the response to the select that is sent to
         *  the SNMP prefs "pref.snmp." path
         *  to determine default information.
         *
         */
        public void handleKaliResponse(KaliResponse evt) {
    		// Handles the reply to the "pref.snmp.*" request. An OK reply carrying a map is
    		// applied, then copied key by key into the cache under connID, so a later dialog with
    		// the same ID can skip the request; in that case initWithSNMPPrefs performs the
    		// readySemaphore decrement. A null map or a failed request decrements here instead, so
    		// each reply produces exactly one decrement.
    		if (evt.getResponseCode() == KaliResponse.OK) {
                java.util.Map<?,?> prefs = (java.util.Map) evt.getValue();
                if( prefs == null ) {
                    // nothing to apply, just release the semaphore
                    this.readySemaphore.decrement();
                    return;
                }
                this.initWithSNMPPrefs(prefs);
                if(connID != null && !connID.isEmpty()) {
                    java.util.Map<String, String> snmpPrefs = getCachedSNMPPrefs(connID);

                    for (java.util.Map.Entry<?, ?> e : prefs.entrySet()) {
                        setToSNMPCache(snmpPrefs, e.getKey().toString(), e.getValue().toString());
                    }
                }
    		} else {
                // request failed, just release the semaphore
                this.readySemaphore.decrement();
    		}
    	}

        /**
         * Applies server or cached SNMP preferences. The community, user name and passwords become
         * defaults and fill their fields only when those are empty, so values from probe data take
         * precedence; the version and the privacy protocol are set outright. Lists of supported
         * protocols rebuild the selector models and turn on supportsSNMPv3. The method ends with
         * one readySemaphore decrement, also for a null or empty map.
         */
        public void initWithSNMPPrefs( java.util.Map<?,?> prefs )  {
            if( prefs != null && prefs.size() > 0 ) {
                Object value;
                value = prefs.get( "pref.snmp.rocommunity");

                if( value != null) {
                    // set the default value for the field in the control,
                    // and in the case that the "community" is not well defined,
                    // set its value.
                    communityField.setDefaultValue( value );
                    String txt = (String)communityField.getValue();
                    if( txt == null || txt.length() == 0 ) {
                        communityField.setValue( value );
                    }
                }
                value = prefs.get("pref.snmp.snmpv3supportedauthprotocols" );
                if( value != null ) {
                    // comes in as comma-separated List of Strings
                    // everything goes into the authProtoModel
                    String txt = (String)value;
                    int index = 0;
                    List<String> protocolList = new LinkedList<> ();

                    // Takes each piece that a comma ends: "MD5,SHA," gives "MD5" followed by
                    // "SHA-1" with SHA-2 support, or "SHA" without it. A piece that isStrNone
                    // accepts becomes the localized None label, and the scan stops at a comma in
                    // position 0.
                    for(int comma = txt.indexOf( ',', index); comma > 0; comma = txt.indexOf( ',', index ) ) {
                        String proto = txt.substring( index, comma++);
                        if( SNMPCommons.isStrNone( proto ) ) {
                            proto = NONE;
                        }
                        if( supportsSHA2 && proto.equalsIgnoreCase("SHA")) {
                            // use an "SHA-1" description instead of "SHA"
                            proto = "SHA-1";
                        }
                        protocolList.add( proto );
                        index = comma;
                    }

                    ((JComboBox)SNMPv3_authProtocol).setModel( SNMPCommons.createComboModel( protocolList));
                    supportsSNMPv3 = true;
                }
                value = prefs.get("pref.snmp.snmpv3supportedprivprotocols" );
                if( value != null ) {
                    String txt = (String)value;
                    int index = 0;
                    List<String> protocolList = new LinkedList<> ();

                    for(int comma = txt.indexOf( ',', index); comma > 0; comma = txt.indexOf( ',', index ) ) {
                        String proto = txt.substring( index, comma++);
                        if( SNMPCommons.isStrNone( proto ) ) {
                            proto = NONE;
                        }
                        protocolList.add( proto );
                        index = comma;
                    }

                    ((JComboBox)SNMPv3_privProtocol).setModel( SNMPCommons.createComboModel( protocolList));
                    supportsSNMPv3 = true;
                }
                value = prefs.get( "pref.snmp.defaultsnmpver");
                if( value != null ) {
                    // The version becomes both the default and the current value, so setProbe and
                    // Default show it, and checkVisible uses it to pick the v1/v2 rows or the v3
                    // rows.
                    SNMP_version.setDefaultValue( value );
                    SNMP_version.setValue( value );
                }
                value = prefs.get( "pref.snmp.snmpv3username" );
                if( value!= null ) {
                    // The user name passes through sanitizeCSVString before use, as the community
                    // does in getProbeData.
                    value = CUtils.sanitizeCSVString( value.toString());
                    SNMPv3_userField.setDefaultValue( value );
                    String txt = (String)( (SNMPv3_userField).getValue());
                    if( txt == null || txt.length() == 0 ) {
                        SNMPv3_userField.setValue( value );
                    }
                }

                value = prefs.get( "pref.snmp.snmpv3authprotocol" );
                if( value != null ) {
                    String proto = value.toString();
                    // The auth protocol goes through onSetAuthProtocol with calledFromItemChanged
                    // false, which maps SHA names and keeps the item listener quiet while the
                    // value is set.
                    onSetAuthProtocol( proto, false);
                }

                value = prefs.get( "pref.snmp.snmpv3authpassword" );
                if( value != null ) {
                    SNMPv3_authPassword.setDefaultValue( value );
                    String txt = (String)( (SNMPv3_authPassword).getValue());
                    if( txt == null || txt.length() == 0 ) {
                        SNMPv3_authPassword.setValue( value );
                    }
                }
                value = prefs.get( "pref.snmp.snmpv3privprotocol" );
                if( value != null ) {
                    // Privacy protocols that isStrNone accepts are shown with the localized None
                    // label, the same form used in the selector's list.
                    if( SNMPCommons.isStrNone( value.toString() )) {
                        value = NONE;
                    }
                    SNMPv3_privProtocol.setDefaultValue( value );
                    SNMPv3_privProtocol.setValue( value );
                }
                value = prefs.get( "pref.snmp.snmpv3privpassword" );
                if( value != null ) {
                    SNMPv3_privPassword.setDefaultValue( value );
                    String txt = (String)( (SNMPv3_privPassword).getValue());
                    if( txt == null || txt.length() == 0 ) {
                        SNMPv3_privPassword.setValue( value );
                    }
                }
            }
            this.readySemaphore.decrement();
        }

        public void handleKaliUpdate (KaliUpdate evt) {}

        // implement the listener interface on the object to catch the combo box change
        // events
        public void itemStateChanged( ItemEvent e ) {
            // A selection change on the version selector decides again which rows are visible, and
            // any selection decides again which v3 fields are enabled. The two protocol blocks
            // below react to both SELECTED and DESELECTED events.
            if( e.getStateChange() == ItemEvent.SELECTED ) {
                if( e.getSource() == SNMP_version) {
                    checkVisible();
                }
                checkEnabled();
            }
            if( e.getSource() == SNMPv3_authProtocol) {
                // caution! the authPassword param control is conditional in the UI
                // to not be input activated if the authProto is NONE
                if( !SNMPCommons.isStrNone((String)SNMPv3_authProtocol.getValue()) &&
                    SNMPv3_authPassword instanceof Component ) {
                    // onSetAuthProtocol raises ignoreAuthProtoChanged while it sets the value
                    // itself, so this branch does not call back into it; the flag is cleared after
                    // one event.
                    if( !ignoreAuthProtoChanged) {
                        Object oValue = ((JComboBox)SNMPv3_authProtocol).getSelectedItem();
                        String proto = oValue.toString();
                        onSetAuthProtocol( proto, true );
                    }
                    // clear this always
                    ignoreAuthProtoChanged = false;
                    // set the focus to the password field
                    ((Component)SNMPv3_authPassword).requestFocusInWindow();
                } else {
                    // no authentication protocol: hide the SHA variant box
                    SNMPv3_shaXCombox.setModel( sha1VariantModel);
                    // With no auth protocol, the SHA variant box is reset to the SHA-1 variants
                    // and hidden.
                    SNMPv3_shaXCombox.setVisible( false);
                    ((Component)SNMPv3_authProtocol).requestFocusInWindow();
                }
            }
            // Focus follows the privacy choice: it moves to the privacy password when a protocol
            // is set, and back to the selector otherwise.
            if( e.getSource() == SNMPv3_privProtocol) {
                if( !SNMPCommons.isStrNone((String)SNMPv3_privProtocol.getValue()) &&
                    SNMPv3_privPassword instanceof Component ) {
                    ((Component)SNMPv3_privPassword).requestFocusInWindow();
                } else {
                    ((Component)SNMPv3_privProtocol).requestFocusInWindow();
                }
            }
        }

        /**
         * Ports above 65535, such as the 65536 that ProbeDataListener uses when devices disagree,
         * leave both the field and its default empty.
         */
        public void setDefaultPort (int port) {
            String portStr = (port <= 65535 ? String.valueOf (port) : "");
            portField.setDefaultValue (portStr);
            portField.setValue (portStr);
        }

        /**
         * Normalizes the protocol name for the selector. Names that isStrNone accepts become the
         * None label; "SHA" or "SHA-1" become "SHA-1" with SHA-2 support and "SHA" without it;
         * other names starting with "SHA-" go through SNMPCommons.getAuthType. Unless called from
         * itemStateChanged, the selector is set with ignoreAuthProtoChanged raised so the listener
         * does not re-enter. An SHA-2 type shows the variant box with the original proto selected;
         * any other type hides the box on the SHA-1 variants.
         */
        void onSetAuthProtocol( String proto, boolean calledFromItemChanged ) {
            String protoType = proto;
            if( SNMPCommons.isStrNone( proto )) {
                protoType = NONE;
            } else if( proto.equalsIgnoreCase("SHA") || proto.equalsIgnoreCase("SHA-1")){
                protoType = supportsSHA2 ? "SHA-1" : "SHA";
            } else if( proto.startsWith( "SHA-")) {
                // a specific SHA variant; map it to the protocol list entry
                protoType = SNMPCommons.getAuthType( proto, supportsSHA2);
            }
            if( !calledFromItemChanged ) {
                // don't do this if we are doing this in conjunction with
                // the "item changed" callback
                ignoreAuthProtoChanged = true;
                SNMPv3_authProtocol.setDefaultValue( protoType );
                SNMPv3_authProtocol.setValue( protoType );
                ignoreAuthProtoChanged = false;
            }
            if( supportsSHA2  && protoType.startsWith("SHA-2")) {
                // show the SHA-2 variant box with the given variant selected
                SNMPv3_shaXCombox.setVisible(true);
                SNMPv3_shaXCombox.setModel( sha2VariantModel);
                SNMPv3_shaXCombox.setSelectedItem( proto);
            } else {
                SNMPv3_shaXCombox.setVisible(false);
                SNMPv3_shaXCombox.setModel( sha1VariantModel);
            }
        }

        /**
         * Rebuilds the pane's rows for probe from the long-lived field objects, after clearing the
         * row lists and the checkbox map. An SNMP probe gets, in order: the version row when v3 is
         * supported, with the port on the same row when port is positive; the community row; and
         * the v3 authentication, user-name and privacy rows. A non-SNMP probe gets only a port
         * row, and only when port is positive. checkVisible and checkEnabled then settle which
         * rows show.
         */
        public void setProbe (Probe probe, int port, boolean multipleEdit) {
            removeAll();
            snmpv1Components.clear();
            snmpv3Components.clear();
            multipleEditSelections.clear();
            if (probe != null) {
                if (probe.SNMP) {
                    Container row = this;
                    Dimension strut = new Dimension (8, 0);
                    Dimension checkbox_strut = new Dimension (4, 0);
                    // In multiple-edit mode, the version row's checkbox is also registered as
                    // change listener on the v3 fields below, and getXML gates every v3 attribute
                    // on that one checkbox.
                    ProbePane.ParameterLabel snmpv3Checkbox = null;
                    if( supportsSNMPv3) {
                        JLabel label = new JLabel( SNMP_version.getName() + ":");
                        label.setHorizontalAlignment( SwingConstants.TRAILING);
                        label.setLabelFor ((Component)SNMP_version);
                        if (multipleEdit) {
                            row = new Box(BoxLayout.LINE_AXIS);
                            snmpv3Checkbox = new ProbePane.ParameterLabel( SNMP_version, label, false);
                            row.add( snmpv3Checkbox );
                            multipleEditSelections.put( SNMP_version.getKey(), snmpv3Checkbox );
                            row.add (new Box.Filler (checkbox_strut, checkbox_strut, new Dimension (4, 1)));
                            row.add (Box.createHorizontalGlue());
                            row.add (label);
                        } else {
                            row = label;
                        }
                        add( row);
                        if (probe.SNMPversion != null) {
                            SNMP_version.setValue (probe.SNMPversion);
                        }
                        if( port > 0){
                            row = new Box(BoxLayout.LINE_AXIS);
                            row.add ((Component)SNMP_version);
                            row.add (Box.createRigidArea (strut));
                            add (row);
                        } else {
                            add ((Component)SNMP_version);
                        }

                    }
                    // When v3 is not supported, row is still this pane, so the port label and
                    // field are added directly to it; otherwise they join the version row. This is
                    // why the spacers, which belong only in a box row, test row != this.
                    if (port > 0) {
                        JLabel label = new JLabel(portField.getName() + ":");
                        label.setHorizontalAlignment( SwingConstants.TRAILING);
                        label.setLabelFor ((Component)portField);
                        if( multipleEdit) {
                            ProbePane.ParameterLabel checkbox = new ProbePane.ParameterLabel( portField, label, false);
                            row.add( checkbox);
                            multipleEditSelections.put (portField.getKey(), checkbox);
                            if (row != this) {
                                row.add (new Box.Filler (checkbox_strut, checkbox_strut, new Dimension (4, 1)));
                                row.add (Box.createHorizontalGlue());
                                row.add (label);
                            }
                        } else {
                            row.add (label);
                        }
                        // Port 65536, the disagreement marker from ProbeDataListener, and any
                        // larger value leave the field as it was.
                        if (port <= 65535) {
                            portField.setValue (String.valueOf (port));
                        }
                        if (row != this) {
                            row.add (Box.createRigidArea (new Dimension (4, 0)));
                        }
                        row.add ((Component)portField);
                    }

                    JLabel label = new JLabel(GUIResources.getText ("label", "Community:"));
                    label.setHorizontalAlignment( SwingConstants.TRAILING);
                    label.setLabelFor ((Component)communityField);
                    if( multipleEdit) {
                        row = new Box(BoxLayout.LINE_AXIS);
                        ProbePane.ParameterLabel checkbox = new ProbePane.ParameterLabel( communityField, label, false);
                        row.add( checkbox);
                        multipleEditSelections.put( communityField.getKey(),  checkbox);
                        row.add (new Box.Filler (checkbox_strut, checkbox_strut, new Dimension (4, 1)));
                        row.add (Box.createHorizontalGlue());
                        row.add (label);
                    } else {
                        row = label;
                    }
                    add( row );
                    String str = (String)(communityField.getValue());
                    // The probe's community fills the field only when the field is empty, keeping
                    // a value from preferences or from earlier edits.
                    if( probe.community != null && (str == null || str.length() == 0 )) {
                        communityField.setValue (probe.community);
                    }
                    add ((Component)communityField);

                    // The community label and field form the v1/v2 set, which is hidden when
                    // SNMPv3 is chosen; the v3 rows below form the opposite set.
                    snmpv1Components.add(row);
                    snmpv1Components.add(communityField);

                    if( supportsSNMPv3) {
                        label = new JLabel(GUIResources.getText ("label", "Authentication:"));
                        label.setHorizontalAlignment( SwingConstants.TRAILING );
                        if( snmpv3Checkbox != null ) {
                            SNMPv3_authProtocol.addChangeListener( snmpv3Checkbox);
                        }

                        row = label;
                        add(row);
                        snmpv3Components.add(row);

                        if( probe.authProtocol != null) {
                             String proto = probe.authProtocol;
                             this.onSetAuthProtocol(proto,false);
                        }
                        if( probe.authPassword != null) {
                            SNMPv3_authPassword.setValue(probe.authPassword);
                        }

                        row = new Box( BoxLayout.LINE_AXIS );
                        row.add((Component) SNMPv3_authProtocol );

                        row.add( Box.createRigidArea(strut));
                        // by default this is not visible until an SHA-2 option is selected
                        row.add( SNMPv3_shaXCombox);
                        row.add( Box.createRigidArea(strut));

                        if( snmpv3Checkbox != null ) {
                            SNMPv3_authPassword.addChangeListener(snmpv3Checkbox);
                        }
                        row.add((Component) SNMPv3_authPassword);

                        label.setLabelFor( row);
                        // The v3 rows start hidden; checkVisible at the end shows them when the
                        // version is SNMPv3.
                        row.setVisible( false);
                        add( row);
                        snmpv3Components.add(row);

                        label = new JLabel(GUIResources.getText ("label", "User Name:"));
                        label.setHorizontalAlignment( SwingConstants.TRAILING );
                        label.setLabelFor ((Component)SNMPv3_userField);
                        if (snmpv3Checkbox != null) {
                            SNMPv3_userField.addChangeListener(snmpv3Checkbox);
                        }

                        row = label;
                        add(row);
                        if( probe.userName != null ) {
                            // User names from probe data pass through sanitizeSNMPv3User, as they
                            // do when getProbeData and getXML read the field back.
                            String userName = CUtils.sanitizeSNMPv3User( probe.userName, true);
                            SNMPv3_userField.setValue( userName);
                        }
                        add ((Component)SNMPv3_userField);

                        snmpv3Components.add(row);
                        snmpv3Components.add(SNMPv3_userField);

                        label = new JLabel( GUIResources.getText ("label", "Privacy:"));
                        label.setHorizontalAlignment( SwingConstants.TRAILING );
                        label.setLabelFor ((Component)SNMPv3_privProtocol);

                        if( snmpv3Checkbox != null ) {
                            SNMPv3_privProtocol.addChangeListener( snmpv3Checkbox);
                        }
                        row = label;
                        add( row);
                        snmpv3Components.add(row);
                        if( probe.privProtocol != null) {
                            String proto = probe.privProtocol;
                            if( SNMPCommons.isStrNone( proto)) {
                                proto = NONE;
                            }
                            SNMPv3_privProtocol.setValue( proto );
                        }
                        if( probe.privPassword != null ) {
                            SNMPv3_privPassword.setValue( probe.privPassword );
                        }
                        row = new Box( BoxLayout.LINE_AXIS );
                        row.add((Component) SNMPv3_privProtocol );
                        row.add( Box.createRigidArea(strut));
                        if( snmpv3Checkbox != null ) {
                            SNMPv3_privPassword.addChangeListener( snmpv3Checkbox );
                        }
                        row.add( (Component)SNMPv3_privPassword );
                        label.setLabelFor( row );
                        row.setVisible(false);
                        add( row);
                        snmpv3Components.add(row);
                    }
                } else if (port > 0) {
                    JLabel label = new JLabel(portField.getName() + ":");
                    label.setHorizontalAlignment( SwingConstants.TRAILING);
                    label.setLabelFor ((Component)portField);
                    Container row;
                    if (multipleEdit) {
                        row = new Box(BoxLayout.LINE_AXIS);
                        ProbePane.ParameterLabel checkbox = new ProbePane.ParameterLabel( portField, label, false);
                        row.add (checkbox);
                        multipleEditSelections.put (portField.getKey(), checkbox);
                        Dimension strut = new Dimension (4, 0);
                        row.add (new Box.Filler (strut, strut, new Dimension (4, 1)));
                        row.add (Box.createHorizontalGlue());
                        row.add (label);
                    } else {
                        row = label;
                    }
                    add( row);
                    if (port <= 65535) {
                        portField.setValue (String.valueOf (port));
                    }
                    add ((Component)portField);

                }
            } else if( probe != null && probe.toString().equalsIgnoreCase("AWS-EC2")) {

            }
            checkVisible();
            checkEnabled();
        }

        /**
         * Copies the ProbeData of one device, or of merged devices, into the fields. The port is
         * taken only when it lies in 1 to 65535, so the 65536 disagreement marker leaves the field
         * alone. In multiple-edit mode, port, community and version mark their checkboxes when
         * data carries a value; the v3 values are set without touching any checkbox.
         */
        public void init (ProbeData data, boolean multipleEdit) {
            if (data.port > 0 && data.port <= 65535) {
                portField.setValue (String.valueOf (data.port));
                if (multipleEdit) {
                    ProbePane.ParameterLabel checkbox = multipleEditSelections.get( portField.getKey());
                    if (checkbox != null) {
                        checkbox.setSelected( true);
                    }
                }
            }

            if (data.community != null) {
                communityField.setValue (data.community);
                if (multipleEdit) {
                    ProbePane.ParameterLabel checkbox = multipleEditSelections.get(communityField.getKey());
                    if (checkbox != null) {
                        checkbox.setSelected (true);
                    }
                }
            }
            if (data.SNMPversion != null) {
                SNMP_version.setValue (data.SNMPversion);
                if (multipleEdit) {
                    ProbePane.ParameterLabel checkbox = multipleEditSelections.get (SNMP_version.getKey() );
                    if (checkbox != null) {
                        checkbox.setSelected (true);
                    }
                }
            }
            // set the other SNMPv3 field values for authentication and privacy
            if( data.userName != null ) {
                String userName = CUtils.sanitizeSNMPv3User( data.userName, true);
                SNMPv3_userField.setValue( userName );
            }
            if( data.authProtocol != null) {
                this.onSetAuthProtocol( data.authProtocol, false);
            }
            if( data.authPassword != null ) {
                SNMPv3_authPassword.setValue( data.authPassword );
            }
            if( data.privProtocol != null ) {
                String proto = data.privProtocol;
                if( SNMPCommons.isStrNone( proto ) ) {
                    proto = NONE;
                }
                SNMPv3_privProtocol.setValue( proto );
            }
            if( data.privPassword != null ) {
                SNMPv3_privPassword.setValue( data.privPassword );
            }
        }

        /**
         * Reads the fields into a new ProbeData for probe. The community is filled only for SNMP
         * probes, and the version and v3 values only when v3 is supported as well. An SHA-2
         * selection is replaced by the variant chosen in the variant box, and without SHA-2
         * support any name starting with SHA becomes "SHA". The port comes from getPort, which
         * gives -1 when the field is absent or invalid.
         */
        public ProbeData getProbeData (Probe probe) {
            String community = null;
            String snmp3User = null;
            Object snmpVer = null;
            Object snmp3AuthProto = null;
            Object snmp3AuthPass = null;
            Object snmp3PrivProto = null;
            Object snmp3PrivPass = null;
            if (probe.SNMP) {
                if (communityField.getValue() != null) {
                    community = CUtils.sanitizeCSVString(communityField.getValue().toString());
                }
                if( supportsSNMPv3) {
                    snmpVer = SNMP_version.getValue();
                    if( SNMPv3_userField.getValue() != null ) {
                        snmp3User = CUtils.sanitizeSNMPv3User(SNMPv3_userField.getValue().toString(),true);
                    }
                    snmp3AuthProto = SNMPv3_authProtocol.getValue();
                    if( supportsSHA2 && ((String)snmp3AuthProto).startsWith( "SHA-2") ) {
                        snmp3AuthProto = SNMPv3_shaXCombox.getSelectedItem();
                    } else if( !supportsSHA2 && ((String)snmp3AuthProto).startsWith( "SHA")) {
                        snmp3AuthProto = "SHA";
                    }
                    snmp3AuthPass = SNMPv3_authPassword.getValue();
                    snmp3PrivProto = SNMPv3_privProtocol.getValue();
                    snmp3PrivPass = SNMPv3_privPassword.getValue();
                }
            }
            return (new ProbeData (probe.ID, String.valueOf (getPort()), community,
                    (String)snmpVer, snmp3User, (String)snmp3AuthProto, (String)snmp3AuthPass,
                    (String)snmp3PrivProto, (String)snmp3PrivPass));
        }

        /**
         * Stores value, or an empty string for null, under the key with "pref.snmp." added when
         * missing. When the name matches a field key, the value is also copied to the key that
         * initWithSNMPPrefs reads: "authprotocol" writes both "pref.snmp.authprotocol" and
         * "pref.snmp.snmpv3authprotocol", and "snmpver" also writes "pref.snmp.defaultsnmpver". A
         * null key or a null map leaves things unchanged.
         */
        private static void setToSNMPCache( java.util.Map<String,String> snmpPrefs, Object key, Object value  ) {
            if( key != null && snmpPrefs != null ) {
                String fullKey = key.toString();

                if( !fullKey.startsWith("pref.snmp.") ) {
                    fullKey = "pref.snmp."+fullKey;
                }

                String sVal = value != null ? value.toString() : "";
                snmpPrefs.put( fullKey, sVal);

                if( fullKey.indexOf( ".snmpver") >=0) {
                    snmpPrefs.put( "pref.snmp.defaultsnmpver", sVal);
                } else if( fullKey.indexOf( ".authprotocol") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3authprotocol", sVal );
                } else if( fullKey.indexOf( ".authpassword") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3authpassword", sVal );
                } else if( fullKey.indexOf( ".username") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3username", sVal );
                } else if( fullKey.indexOf( ".privprotocol") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3privprotocol", sVal );
                } else if( fullKey.indexOf( ".privpassword") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3privpassword", sVal );
                } else if( fullKey.indexOf( ".supportedauthprotocols") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3supportedauthprotocols", sVal );
                } else if( fullKey.indexOf( ".supportedprivprotocols") >0) {
                    snmpPrefs.put( "pref.snmp.snmpv3supportedprivprotocols", sVal );
                }
            }
        }
        /**
         * Produces the attribute text that the dialog's getXML splices into the probedata element,
         * one attribute per field, with the field's key as the name. A field contributes only when
         * its component is visible and, in multiple-edit mode, its checkbox is selected; the v3
         * attributes follow the version checkbox. The port is written when the probe has a default
         * port and getPort is positive. The community, user name and passwords are XML-escaped.
         */
        public String getXML (Probe probe, boolean multipleEdits) {
            StringBuilder buf = new StringBuilder( 300);

            java.util.Map<String,String> snmpPrefs = null;

            if (probe.port > 0) {
                int port = getPort();
                ProbePane.ParameterLabel paramLabel = multipleEditSelections.get (portField.getKey());
                if( ((Component)portField).isVisible() && port > 0
                        && (!multipleEdits || (paramLabel != null && paramLabel.isSelected())))
                {
                    buf.append ("\" ").append (portField.getKey() ).append ("=\"");
                    buf.append (port);
                    setToSNMPCache( snmpPrefs, portField.getKey(), "" + port );
                }
            }
            if (probe.SNMP) {
                ProbePane.ParameterLabel paramLabel = multipleEditSelections.get (communityField.getKey());

                if (((Component)communityField).isVisible() &&
                        (!multipleEdits || (paramLabel != null && paramLabel.isSelected())))
                {
                    // escape the community for the XML attribute
                    buf.append ("\" ").append (communityField.getKey()).append ("=\"");
                    buf.append (CUtils.escapeXML ((String)communityField.getValue()));
                    setToSNMPCache( snmpPrefs, communityField.getKey(), communityField.getValue());
                }

                if( supportsSNMPv3) {
                    paramLabel = multipleEditSelections.get( SNMP_version.getKey());
                    boolean isSelected = (!multipleEdits || (paramLabel != null && paramLabel.isSelected ()));
                    if( ((Component)SNMP_version).isVisible() && isSelected) {
                        buf.append ("\" ").append (SNMP_version.getKey()).append ("=\"");
                        buf.append ((String)SNMP_version.getValue());
                        setToSNMPCache( snmpPrefs, SNMP_version.getKey(), SNMP_version.getValue());
                    }

                    if (((Component)SNMPv3_userField).isVisible() && isSelected ) {
                        String userName = CUtils.sanitizeSNMPv3User( (String)SNMPv3_userField.getValue() ,true);
                        buf.append( "\" ").append(SNMPv3_userField.getKey()).append("=\"");
                        buf.append( CUtils.escapeXML( userName));
                        setToSNMPCache( snmpPrefs,  SNMPv3_userField.getKey(), userName );
                    }
                    if( ((Component)SNMPv3_authProtocol).isVisible() && isSelected ) {
                        buf.append( "\" ").append(SNMPv3_authProtocol.getKey()).append("=\"");
                        String proto = (String)SNMPv3_authProtocol.getValue();
                        // None is written as "none", an SHA-2 choice as the variant selected in
                        // the variant box, and "SHA-1" as "SHA".
                        if( proto != null && SNMPCommons.isStrNone( proto )) {
                            proto = "none";
                        }
                        if( supportsSHA2 && proto != null && proto.startsWith( "SHA-2")) {
                            proto = (String)SNMPv3_shaXCombox.getSelectedItem();
                        } else if( proto != null && proto.startsWith("SHA-1")) {
                            proto = "SHA";
                        }
                        buf.append( proto);
                        setToSNMPCache( snmpPrefs, SNMPv3_authProtocol.getKey(), proto );
                    }
                    if( ((Component)SNMPv3_authPassword).isVisible() && isSelected  ) {
                        buf.append( "\" ").append(SNMPv3_authPassword.getKey()).append("=\"");
                        buf.append( CUtils.escapeXML( (String)SNMPv3_authPassword.getValue()));
                        setToSNMPCache( snmpPrefs, SNMPv3_authPassword.getKey(), SNMPv3_authPassword.getValue() );
                    }
                    if( ((Component)SNMPv3_privProtocol).isVisible() && isSelected ) {
                        buf.append( "\" ").append(SNMPv3_privProtocol.getKey()).append("=\"");
                        String proto = (String)SNMPv3_privProtocol.getValue();
                        if( proto != null && SNMPCommons.isStrNone( proto )) {
                            proto = "none";
                        }
                        buf.append( proto);
                        setToSNMPCache( snmpPrefs, SNMPv3_privProtocol.getKey(), proto );
                    }
                    if( ((Component)SNMPv3_privPassword).isVisible() && isSelected ) {
                        buf.append( "\" ").append(SNMPv3_privPassword.getKey()).append("=\"");
                        buf.append( CUtils.escapeXML( (String)SNMPv3_privPassword.getValue()));
                        if( snmpPrefs != null ) {
                            snmpPrefs.put( SNMPv3_privPassword.getKey().toString(), (String)SNMPv3_privPassword.getValue());
                        }
                        setToSNMPCache( snmpPrefs, SNMPv3_privPassword.getKey(), SNMPv3_privPassword.getValue() );
                    }
                }
            }
            return (new String (buf));
        }
        /**
         * Parses the port field when it is part of this pane; otherwise returns -1 without
         * feedback. Unparsable text, 0, negative values and values above 65535 give -1 together
         * with error feedback, focus and select-all on the field; "70000" and "-5" both end that
         * way.
         */
        protected int getPort() {
            int port = -1;
            Component portFieldComponent = (Component)portField;
            if (!SwingUtilities.isDescendingFrom (portFieldComponent, this)) {
            } else {
                try {
                    port = Integer.parseInt ((String)portField.getValue());
                    if (port > 65535 || port == 0) {
                        port = -1;
                    }
                } catch (RuntimeException e) { // NumberFormatException, NullPointerException
                    port = -1;
                } finally {
                    if (port <= 0) {
                        CDebug.provideErrorFeedback (portFieldComponent);
                        portFieldComponent.requestFocusInWindow();
                        ((JTextField)portFieldComponent).selectAll();
                        port = -1;
                    }
                }
            }
            return (port);
        }
        /**
         * The v3 rows show when the version selector is enabled and reads "SNMPv3" in any letter
         * case; otherwise the community rows show. Both lists hold the components that setProbe
         * added.
         */
        private void checkVisible() {
            boolean isSNMPv3 = ((Component)SNMP_version).isEnabled () && "SNMPv3".equalsIgnoreCase((String)SNMP_version.getValue());
            Iterator<Object> itr = snmpv1Components.iterator();
            while (itr.hasNext()) {
                ((Component)itr.next()).setVisible (!isSNMPv3);
            }
            itr = snmpv3Components.iterator();
            while (itr.hasNext()) {
                ((Component)itr.next()).setVisible (isSNMPv3);
            }
        }
        /**
         * The v3 user field, privacy selector and password fields follow the enabled state of the
         * authentication selector; each password field is also disabled while its protocol is
         * none.
         */
        private void checkEnabled() {
            boolean enabled = ((Component)SNMPv3_authProtocol).isEnabled();
            enable ((JComponent)SNMPv3_userField, enabled);
            enable ((JComponent)SNMPv3_authPassword, enabled && !SNMPCommons.isStrNone((String)SNMPv3_authProtocol.getValue()));
            enable ((JComponent)SNMPv3_privProtocol, enabled);
            enable ((JComponent)SNMPv3_privPassword, enabled && !SNMPCommons.isStrNone((String)SNMPv3_privProtocol.getValue()));
        }
        /**
         * When the focused field is being disabled, its input verifier is removed for the focus
         * transfer and then restored, since an empty required field would otherwise refuse to give
         * up focus.
         */
        private void enable( JComponent comp, boolean enabled) {
            if( !enabled && comp.isFocusOwner()) {
                InputVerifier verifier = comp.getInputVerifier();
                comp.setInputVerifier(null);
                comp.transferFocus();
                comp.setInputVerifier(verifier);
            }
            comp.setEnabled( enabled );
        }
    }

    /**
     * Stacks visible children from top to bottom at full width. The preferred and minimum sizes
     * add up the children's heights, take the widest child's width, and add the insets.
     */
    private static class ProbeAuthLayout implements LayoutManager {
        public void addLayoutComponent (String name, Component comp) {}
        public void removeLayoutComponent (Component comp) {}
        public Dimension preferredLayoutSize( Container parent) {
            Component[] children = parent.getComponents();
            int numChildren = children.length, width = 0, height;
            Insets insets = parent.getInsets();

            width = 0;
            height = insets.top + insets.bottom;
            for (int i = 0; i < numChildren; ++i) {
                Component child = children[i];
                if (child.isVisible()) {
                    Dimension size = child.getPreferredSize();
                    height += size.height;
                    if (size.width > width) {
                        width = size.width;
                    }
                }
            }
            return (new Dimension (width + (insets.left + insets.right), height));
        }
        public Dimension minimumLayoutSize( Container parent) {
            Component[] children = parent.getComponents();
            int numChildren = children.length, width = 0, height;
            Insets insets = parent.getInsets();

            width = 0;
            height = insets.top + insets.bottom;
            for (int i = 0; i < numChildren; ++i) {
                Component child = children[i];
                if (child.isVisible()) {
                    Dimension size = child.getMinimumSize();
                    height += size.height;
                    if (size.width > width) {
                        width = size.width;
                    }
                }
            }
            return (new Dimension (width + (insets.left + insets.right), height));
        }
        /**
         * Heights are handed out from the last child upward, each child getting its preferred
         * height capped by what remains, so the auth pane and button row at the bottom are served
         * before ProbePane at the top. Leftover height is then added from the bottom up, in steps
         * of the remaining height divided by the child count (at least 1), to children still below
         * their maximum height. Example: a height of 400 with three children preferring 250, 100
         * and 30 leaves 20, which gives a step of 20 / 3 = 6 per round.
         */
        public void layoutContainer( Container parent) {
            Component[] children = parent.getComponents();
            int numChildren = children.length;
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - (insets.left + insets.right);
            int totalHeight = parent.getHeight() - (insets.top + insets.bottom);
            int[] height = new int [numChildren];
            {
                int i;

                for (i = numChildren-1; i >= 0; --i) {
                    Component child = children[i];
                    if (child.isVisible()) {
                        int h = child.getPreferredSize().height;
                        if (h > totalHeight) {
                            h = totalHeight;
                        }
                        height[i] = h;
                        totalHeight -= h;
                    }
                }
                if (totalHeight > 0) {
                    int [] maxHeight = new int [numChildren];
                    boolean lessThanMax = true;
                    Arrays.fill (maxHeight, -1);
                    while (totalHeight > 0  &&  lessThanMax) {
                        int delta = (totalHeight / numChildren);
                        if (delta == 0) {
                            delta = 1;
                        }
                        lessThanMax = false;
                        for (i = numChildren-1; i >= 0 && totalHeight > 0; --i) {
                            Component child = children[i];
                            if (child.isVisible()) {
                                int h = maxHeight[i];
                                if (h < 0) {
                                    h = (maxHeight[i] = child.getMaximumSize().height);
                                }
                                if (h > height[i] + delta) {
                                    height[i] += delta;
                                    totalHeight -= delta;
                                    lessThanMax = true;
                                }
                            }
                        }
                    }
                }
            }
            // Children are placed downward from the top inset; invisible ones are skipped and take
            // no height.
            for (int i = 0, y = insets.top; i < numChildren; ++i) {
                Component child = children[i];
                if (child.isVisible()) {
                    int h = height[i];
                    child.setBounds (insets.left, y, width, h);
                    y += h;
                }
            }
        }
    }

    /**
     * Accepts a field that is not showing or not enabled, and otherwise requires non-empty text;
     * Swing consults it before the field gives up focus.
     */
    private static class EnabledNonEmptyInputVerifier extends InputVerifier {
        public boolean verify( JComponent input) {
            boolean allowed = !input.isShowing() || !input.isEnabled();
            if (!allowed) {
                JTextComponent textField = (JTextComponent)input;
                String text = textField.getText();
                allowed = (text.length() > 0);
            }
            return (allowed);
        }
    }

    /**
     *  Verifies that the SNMPv3 user name is non-empty and valid.
     */
    private static class SNMPv3UserNameVerifier extends EnabledNonEmptyInputVerifier {
        final JButton button;
        private SNMPv3UserNameVerifier( JButton button ) {
            this.button = button;
        }

        /**
         * Adds the SNMPv3 user-name test to the non-empty test: a name for which
         * classifySNMPv3User returns 0 is rejected.
         */
        public boolean verify( JComponent input ) {
            boolean result = super.verify( input );
            if( result ) {
                JTextComponent textField = (JTextComponent)input;
                String text = textField.getText();

                int type = CUtils.classifySNMPv3User( text, true);
                result = (type != 0);
            }
            this.button.setEnabled(true );
            return result;
        }
    }

    /**
     * Collects the "probedata" reply for one map's devices. It counts against readySemaphore from
     * construction until the reply is handled, and, for a reply carrying data, a second time until
     * run has passed the merged data to the dialog on the event thread.
     */
    private static class ProbeDataListener implements KaliEventListener, Runnable {
        private final EditProbeDialog editProbeDialog;
        private final List<String> addressList;
        private final NonBlockingSemaphore semaphore;

        /**
         * Probe shared by the devices, or null once they disagree and no shared parameters remain.
         */
        private Object probeID;
        private ProbeData probeData;

        ProbeDataListener (EditProbeDialog dialog, List<String> addresses,
                               NonBlockingSemaphore semaphore) {
            editProbeDialog = dialog;
            addressList = addresses;
            this.semaphore = semaphore;
            semaphore.increment();
        }

        /**
         * Merges the reply's ProbeData entries into one, starting from the first entry and marking
         * disagreements. A different port becomes 65536, which lies outside the valid range so the
         * port stays unset, and a differing or missing string becomes null. An entry with another
         * probe ID clears probeID unless shared parameters remain, and a null probeID ends the
         * loop. Parameters whose values differ are removed, and an entry without parameters drops
         * them all. More than one entry switches the dialog to multiple edits.
         */
        public void handleKaliResponse (KaliResponse evt) {
            int error = evt.getResponseCode();
            if (error == KaliResponse.OK) {
                List<?> list = (List)evt.getValue();
                if (list != null && !list.isEmpty()) {
                    probeData = (ProbeData)list.get(0);
                    probeID = probeData.probeID;
                    editProbeDialog.setMultipleEdits (list.size() > 1);
                    if (list.size() > 0) {
                        // start from the first entry and clear values that differ among the entries
                        java.util.Map<?,?> parameters = probeData.getParameters();
                        int port = probeData.port;
                        String community = CUtils.sanitizeCSVString (probeData.community);
                        String SNMPversion = probeData.SNMPversion;
                        String userName = CUtils.sanitizeSNMPv3User( probeData.userName, true);
                        String authProtocol = probeData.authProtocol;
                        String authPassword = probeData.authPassword;
                        String privProtocol = probeData.privProtocol;
                        String privPassword = probeData.privPassword;
                        Iterator<?> itr = list.iterator();
                        itr.next();
                        while (itr.hasNext() && probeID != null) {
                            ProbeData data = (ProbeData)itr.next();
                            if (data.probeID.equals (probeID)) {
                                if (data.port != port) {
                                    port = 65536;
                                }
                                if (data.community == null || !data.community.equals (community)) {
                                    community = null;
                                }
                                if (data.SNMPversion == null || !data.SNMPversion.equals( SNMPversion)) {
                                    SNMPversion =null;
                                }
                                if (data.userName == null || !data.userName.equals( userName)) {
                                    userName = null;
                                }
                                if (data.authProtocol == null || !data.authProtocol.equals( authProtocol)) {
                                    authProtocol = null;
                                }
                                if (data.authPassword == null || !data.authPassword.equals( authPassword)) {
                                    authPassword = null;
                                }
                                if (data.privProtocol == null || !data.privProtocol.equals( privProtocol)) {
                                    privProtocol = null;
                                }
                                if (data.privPassword == null || !data.privPassword.equals( privPassword)) {
                                    privPassword = null;
                                }
                            } else {
                                // a different probe: keep the probe only while shared parameters remain
                                if( parameters == null || parameters.isEmpty()) {
                                    probeID = null;
                                }
                            }
                            // Once the shared parameters are gone, there is nothing left to
                            // compare for later entries.
                            if( parameters == null || parameters.isEmpty() ) {
                                continue;
                            }
                            java.util.Map<?,?> params = data.getParameters();
                            if( params == null || params.isEmpty()) {
                                parameters = null;
                            } else {
                                // Walks this entry's keys and removes from the merged map those
                                // whose value differs; keys not present in the merged map are
                                // skipped.
                                Iterator<Object> paramKeys = data.getParameterKeys();
                                while (paramKeys.hasNext()) {
                                    Object     key = paramKeys.next();
                                    Object value = parameters.get (key);

                                    if( value != null ) {
                                        // drop parameters whose values differ between entries
                                        if( !value.equals( params.get( key )) ) {
                                            parameters.remove( key);
                                        }
                                    }
                                }
                            }
                        }
                        // A new ProbeData is built only when something differs from the first
                        // entry; it carries the merged values and only the parameters that are
                        // still shared. Otherwise the first entry is used as it is.
                        if (port != probeData.port || community == null ||
                                SNMPversion == null || userName == null || authProtocol == null ||
                                authPassword == null || privProtocol == null || privPassword == null)
                        {
                        Iterator<Object> paramKeys = probeData.getParameterKeys();
                            probeData = new ProbeData (probeID, String.valueOf (port),
                                          community, SNMPversion, userName, authProtocol, authPassword, privProtocol, privPassword);
                            if (parameters != null && !parameters.isEmpty()) {
                                while (paramKeys.hasNext()) {
                                    ProbeParameterData ppdKey = (ProbeParameterData)paramKeys.next();
                                    probeData.addParameter( ppdKey, parameters.get( ppdKey));
                                }
                            }
                        }
                    }
                    // The extra increment covers the invokeLater gap, so readySemaphore cannot
                    // clear between this reply and run applying the data.
                    semaphore.increment();
                    SwingUtilities.invokeLater (this);
                }
            }
            // Pairs with the constructor's increment, whatever the reply.
            semaphore.decrement();
        }
        public void handleKaliUpdate( KaliUpdate evt ) {}

        /**
         * Runs on the event thread and goes through init(Object, List, ProbeData), which looks the
         * probe up in the current tree, so a probe that is missing from the tree arrives as null.
         */
        public void run() {
            editProbeDialog.init (probeID, addressList, probeData);
            semaphore.decrement();
        }
    }

    /**
     * Fills the shared address list from the "address" reply and removes the addressdata tag
     * parser that was registered before the request. After a failed reply the list keeps its
     * content. Each reply lowers readySemaphore once, matching the increment made at construction.
     */
    private static class AddressDataListener implements KaliEventListener {
        private final IMConnection connection;
        private final List<String> addressList;
        private final NonBlockingSemaphore semaphore;

        AddressDataListener (IMConnection connection, List<String> addresses,
                               NonBlockingSemaphore semaphore)
        {
            this.connection = connection;
            addressList = addresses;
            this.semaphore = semaphore;
            semaphore.increment();
        }

        public void handleKaliResponse (KaliResponse evt) {
            connection.removeTagParser ("addressdata");
            int error = evt.getResponseCode();
            if (error == KaliResponse.OK) {
                List<?> values = (List)evt.getValue();
                addressList.clear();
                if (values != null) {
                    for (Iterator<?> itr = values.iterator(); itr.hasNext();) {
                        AddressData value = (AddressData)itr.next();
                        addressList.add (value.address);
                    }
                }
            }
            semaphore.decrement();
        }
        public void handleKaliUpdate( KaliUpdate evt ) {}

    }

    /**
     * Forwards a reply to another listener and only then lowers the semaphore, so anything waiting
     * for the semaphore to clear sees the reply already handled.
     */
    private static class ListenerWrapperWithSemaphore implements KaliEventListener {
        protected final NonBlockingSemaphore semaphore;
        protected final KaliEventListener listener;

        protected ListenerWrapperWithSemaphore( KaliEventListener l,
                                                NonBlockingSemaphore sema)
        {
            listener  = l;
            semaphore = sema;
        }

        public void handleKaliResponse (KaliResponse evt) {
            listener.handleKaliResponse (evt);
            semaphore.decrement();
        }
        public void handleKaliUpdate( KaliUpdate evt ) {}

    }

    /**
     * Tracks an import started by the add button. It listens for probelist changes while the
     * import is pending, and turns such a change into a reload once reloadSemaphore clears,
     * because the dialog refuses its own reload while the import holds that semaphore. It also
     * holds back the import reply until the reloaded list is in place.
     */
    private static class ImportProbeListener extends ListenerWrapperWithSemaphore
    		implements PropertyChangeListener, Runnable {
        private final EditProbeDialog dialog;
        /**
         * Set when a probelist change arrives while the semaphore is busy; read and cleared by run
         * on the event thread.
         */
        private boolean reloadNeeded;
        /**
         * Copy of a successful import reply, held back until the follow-up reload has finished
         * loading.
         */
        private KaliResponse importResponse;

        ImportProbeListener (EditProbeDialog epd, KaliEventListener l,
                                          NonBlockingSemaphore sema) {
            super (l, sema);
            dialog = epd;
            reloadNeeded = false;
            IMConnection imc = dialog.connection;
            if (imc != null) {
                imc.addPropertyChangeListener ("probelist", this);
            }
        }

        /**
         * Stops listening for probelist changes. A failed reply, or a success with no reload
         * pending, goes directly to the wrapped listener, which then lowers the semaphore. A
         * success that needs a reload is stored and the semaphore lowered, so run can deliver the
         * reply later. When the dialog has been disposed, pending work is dropped and the
         * semaphore is lowered by its whole count.
         */
        public void handleKaliResponse (KaliResponse evt) {
            IMConnection imc = dialog.connection;
            if (imc != null) {
                imc.removePropertyChangeListener ("probelist", this);
                int responseCode = evt.getResponseCode();
                if( (responseCode != KaliResponse.OK_MESSAGE && responseCode != KaliResponse.OK) || !reloadNeeded) {
                    super.handleKaliResponse (evt);
                } else {
                    // A new KaliResponse copies the ID, code and value for the later delivery.
                    importResponse = new KaliResponse( evt.getID(), responseCode, evt.getValue());
                    semaphore.decrement();
                }
            } else {
                synchronized (semaphore) {
                    reloadNeeded = false;
                    importResponse = null;
                    semaphore.decrement (semaphore.getCount());
                }
            }
        }

        /**
         * While no reload is pending, a change sets reloadNeeded if the semaphore is still busy
         * and schedules run for when it clears; once a reload is pending, further changes are
         * ignored because one reload covers them.
         */
        public void propertyChange (PropertyChangeEvent evt) {
            synchronized (semaphore) {
                if (!reloadNeeded) {
                    reloadNeeded = !semaphore.isClear();
                    semaphore.waitUntilClear( this);
                }
            }
        }

        /**
         * Moves itself onto the event thread. There it calls reload(false), which raises
         * reloadSemaphore again and hides the reload's status message, then hands the stored
         * import reply to the wrapped listener once the dialog is ready, so the reply appears over
         * the refreshed list.
         */
        public void run() {
            if (EventQueue.isDispatchThread()) {
                if (reloadNeeded) {
                    // calling reload() while *adding to* semaphore
                    reloadNeeded = false;
                    if( dialog != null) {
                        dialog.reload( false);
                    }
                    if( importResponse != null) {
                        Runnable importResponseHandler = new Runnable() {
                            public void run() {
                                if( EventQueue.isDispatchThread()) {
                                    listener.handleKaliResponse( importResponse );
                                } else {
                                    EventQueue.invokeLater( this );
                                }
                            }
                        };
                        if( dialog.isReadyToShow()) {
                            importResponseHandler.run();
                        } else {
                            dialog.waitUntilReadyToShow( importResponseHandler );
                        }
                    }
                }

            } else {
                EventQueue.invokeLater (this);
            }
        }
    }

    /**
     * Forwards a reload reply to the dialog. When messages are off, the status string at the head
     * of a list reply is replaced by null in a copy of the list, so ProbeInitter shows no message.
     */
    private static class ReloadProbesListener extends ListenerWrapperWithSemaphore {
        private final boolean showMessages;

        public ReloadProbesListener (KaliEventListener l, NonBlockingSemaphore sema,
                                           boolean displayMessages) {
            super (l, sema);
            showMessages = displayMessages;
        }

        public void handleKaliResponse (KaliResponse evt) {
            if (!showMessages) {
                Object value = evt.getValue();
                if (value instanceof List) {
                    List<Object> items = new ArrayList<>( (List)value);
                    if( items.get( 0) instanceof String) {
                        items.set( 0, null);
                        evt.setValue (items);
                    }
                }
            }
            super.handleKaliResponse (evt);
        }
    }

    /**
     * Hides the glass pane once reloadSemaphore clears, ending the input block set up in reload.
     */
    private static class GlassPaneHider implements Runnable {
        private final Component component;

        GlassPaneHider( Component c)  {
            component = c;
        }

        public void run() {
            component.setVisible( false);
        }
    }

    /**
     * Tree model whose root has no user object. It is built with asksAllowsChildren true, so
     * folders and probes are told apart by allowsChildren rather than by whether they have
     * children.
     */
    private static class ProbeTreeModel extends DefaultTreeModel {
        ProbeTreeModel() {
            super (new DefaultMutableTreeNode (null), true);
        }

        /**
         * Depth-first search of the leaves for a Probe whose ID equals probeID; probeID must not
         * be null.
         */
        public DefaultMutableTreeNode findProbe (Object probeID) {
            for (Enumeration<?> dfTraversal =
                                ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
                                dfTraversal.hasMoreElements(); )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)dfTraversal.nextElement();
                if (!node.getAllowsChildren() && node.getUserObject() instanceof Probe) {
                    Probe probe = (Probe)node.getUserObject();
                    if (probeID.equals (probe.ID)) {
                        return (node);
                    }
                }
            }
            return (null);
        }

        /**
         * Builds a fresh root and installs it with setRoot, so the tree is replaced in one step.
         * Each valid probe is placed under folders named by all but the last element of its path,
         * created as needed, and is inserted at its sorted position among its siblings. Root
         * children follow Probe.CATEGORY_ORDER through findInRoot; deeper levels are ordered by
         * binarySearch.
         */
        public void setList( List<Probe> newList) {
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode (null, true);
            for (Iterator<Probe> itr = newList.iterator(); itr.hasNext();) {
                Probe probe = itr.next();
                if( probe != null && probe.isValidProbe()) {
                    DefaultMutableTreeNode parent = rootNode;
                    String[] path = probe.path;
                    if (path != null) {
                        int pathLen = path.length - 1;
                        for (int i = 0; i < pathLen; ++i) {
                            int index;
                            String pathPart = path[i];
                            if (parent == rootNode) {
                                index = findInRoot (rootNode, pathPart);
                            } else {
                                index = find (parent, pathPart);
                            }
                            DefaultMutableTreeNode newParent;
                            if (index < 0) {
                                newParent = new DefaultMutableTreeNode (pathPart, true);
                                // A miss is returned as -(insertion point + 1), so -index-1
                                // recovers the slot; for example, -3 inserts at 2.
                                parent.insert (newParent, -index-1);
                            } else {
                                newParent = (DefaultMutableTreeNode)parent.getChildAt (index);
                                // The search found a probe leaf with the folder's name, so the
                                // neighbors before and then after it are scanned for a folder of
                                // that name; a new folder is inserted next to the leaf when none
                                // exists.
                                if (!newParent.getAllowsChildren()) {
                                    newParent = null;
                                    int childNumber;

                                    /*
                                     * The search found a probe, not a folder:
                                     * look sequentially at the preceding nodes
                                     * for a folder of the same name.
                                     */
                                    if (index > 0) {
                                        childNumber = index;
                                        DefaultMutableTreeNode child;
                                        do {
                                            --childNumber;
                                            child = (DefaultMutableTreeNode)parent.getChildAt (childNumber);
                                        } while (childNumber > 0 && child != null &&
                                                 !child.getAllowsChildren() &&
                                                 pathPart.equalsIgnoreCase (child.toString()));
                                        if (child != null && pathPart.equalsIgnoreCase (child.toString())  &&
                                             child.getAllowsChildren())
                                        {
                                            newParent = child;
                                        }
                                    } else {
                                        childNumber = index + 1;
                                    }

                                    // Check the following node -- search again sequentially
                                    if (newParent == null) {
                                        int numChildren = parent.getChildCount() - 1;
                                        if (index < numChildren) {
                                            childNumber = index;
                                            DefaultMutableTreeNode child;
                                            do {
                                                ++childNumber;
                                                child = (DefaultMutableTreeNode)parent.getChildAt (childNumber);
                                            } while (childNumber < numChildren && child != null &&
                                                !child.getAllowsChildren() &&
                                                pathPart.equalsIgnoreCase (child.toString()));
                                            if (child != null && pathPart.equalsIgnoreCase (child.toString())  &&
                                                child.getAllowsChildren())
                                            {
                                                newParent = child;
                                            }
                                        }
                                    }

                                    if (newParent == null) {
                                        newParent = new DefaultMutableTreeNode (pathPart,true);
                                        parent.insert (newParent, childNumber);
                                    }

                                }
                            }
                            parent = newParent;
                        }
                    }

                    // insert the probe node
                    int index;
                    if (parent == rootNode) {
                        index = findInRoot (rootNode, probe.toString());
                    } else {
                        index = find (parent, probe.toString());
                    }
                    // A name that is already present is inserted at the found index; a miss is
                    // decoded into its insertion point.
                    if (index < 0) {
                        index = -index-1;
                    }
                    parent.insert (new DefaultMutableTreeNode (probe, false), index);
                }
            }
            setRoot (rootNode);
        }

        /**
         * Root searches go through findInRoot and other nodes with children are binary-searched; a
         * childless node gives -1, which means insert at 0.
         */
        private int find (TreeNode node, String value) {
            final int NOT_FOUND = -1;
            int index;
            if (node == getRoot()) {
                index = findInRoot (root, value);
            } else if (node.getChildCount() > 0) {
                index = binarySearch (node, 0, node.getChildCount()-1, value);
            } else {
                index = NOT_FOUND;
            }
            return (index);
        }

        /**
         * Finds value among root children kept in category order: names listed in
         * Probe.CATEGORY_ORDER come first, in that order, and other names follow, sorted. Returns
         * the child's index on a match, or -(insertion point + 1). Example, if CATEGORY_ORDER held
         * A, B, C and the children were A and C: searching for B stops at C with j = 2 > 1 and
         * returns -2, meaning insert at index 1. A name outside the list is binary-searched among
         * any children after the category folders, and a root with no children returns -1.
         */
        private static int findInRoot( TreeNode root, String value ) {
            int numChildren = root.getChildCount();
            if( numChildren > 0 ) {
                int index;
                for( index = 0;
                     index < Probe.CATEGORY_ORDER.length &&
                        !(value.equalsIgnoreCase( Probe.CATEGORY_ORDER[ index ]) );
                     index++ ) {}
                // the root children are kept in category order
                Enumeration<?> children = root.children();
                int j = 0;
                int i = 0;
                do {
                    TreeNode child = (TreeNode)children.nextElement();
                    if( child != null ) {
                        String childName = child.toString();
                        if( childName.equals( value ) ) return( i );
                        for( ; j < Probe.CATEGORY_ORDER.length &&
                            !(childName.equalsIgnoreCase( Probe.CATEGORY_ORDER[ j ]) );
                            j++) {}
                        if( j < Probe.CATEGORY_ORDER.length ) {
                            if( j == index ) return( i );
                            if( j > index ) return( -(i+1) );
                        }
                        if( j < index ) i++;
                    }
                } while( children.hasMoreElements() && index > j );
                if( i >= numChildren ) {
                    return( -(numChildren+1) );    // add at the end
                }
                if( index < Probe.CATEGORY_ORDER.length ) {
                    return( -(i+1) );    // add at the current position
                }
                return( binarySearch( root, i, numChildren-1, value ) );
            }
            return( -1 );    // No child at all, add at the beginning
        }

        /**
         * Binary search over children start through end using StringComparator.INSTANCE, returning
         * the index or -(insertion point + 1). Reversed bounds are swapped, and a null child moves
         * mid downward. Example, assuming the comparator orders children a, c, e as listed:
         * searching for d takes mid 1 (c), which is below d, so start becomes 2; then mid 2 (e),
         * which is above d, so end becomes 1; the result is -(2 + 1) = -3.
         */
        private static int binarySearch (TreeNode node, int start, int end, String value)
        {
            // Handle reversed indexes
            if (start > end) {
                int tmp = start;
                start = end;
                end = tmp;
            }

            while (start <= end) {
                int mid = (start + end) / 2;
                TreeNode child;
                do {
                    child = node.getChildAt (mid);
                } while (child == null && --mid >= start);
                if (child != null) {
                    int comp = StringComparator.INSTANCE.compare (child, value);
                    if (comp == 0) {
                        return (mid);
                    }
                    if (comp < 0) {
                        // value lies after the split
                        start = mid + 1;
                        continue;
                    }
                    end = mid - 1;
                } else {
                    start = end;
                }
            }
            return (-(start + 1));
        }
    }

    /**
     * Extend JTree where we need to return the completely full Rectangle
     * when a TreePath's bounds are requested. The default implementation
     * returns the width of the node's string label.
     */
    private static class ProbeTree extends JTree {
        ProbeTree (TreeModel model) {
            super (model);
        }

        /**
         * Widens a row's bounds to the tree's full inner width, so callers such as
         * scrollPathToVisible receive a rectangle that starts at the left inset.
         */
        public Rectangle getPathBounds (TreePath path) {
            Rectangle bounds = super.getPathBounds (path);
            if (bounds != null) {
                bounds.width = getWidth();
                Insets insets = getInsets();
                if (insets != null) {
                    bounds.x = insets.left;
                    bounds.width -= (insets.left + insets.right);
                }
            }
            return (bounds);
        }
    }

    /**
     * SHA variant models used when the authentication protocol
     * is "SHA-1" or "SHA-2", respectively.
     */
    static final GenericComboBoxModel sha1VariantModel = SNMPCommons.createSHAVariantsModel( "SHA-1");
    /**
     * Static variant models shared by the SHA variant boxes of all dialogs; onSetAuthProtocol and
     * itemStateChanged swap between them.
     */
    static final GenericComboBoxModel sha2VariantModel = SNMPCommons.createSHAVariantsModel( "SHA-2");

    private static final boolean ALLOW_AT_SIGN = true;

    /**
     * Import and reload sit in the list toolbar; browseOnlineProbesButton opens the probe library
     * address, which a system property can override.
     */
    protected final JButton addButton = new JButton( IconFactory.getAddIcon()),
    reloadButton = new JButton( IconFactory.getRefreshIcon()),
    browseOnlineProbesButton = new JButton( GUIResources.getText("button", "More Probes..."));
    protected final JButton
    defaultButton = new JButton( GUIResources.getText ("button", "Default")),
    cancel = new JButton( GUIResources.getText( "button", "Cancel"));

    /**
     * Title used unless init(Map, Iterable) finds a single device with a name.
     */
    private static final String DEFAULT_TITLE = GUIResources.getText( "title", "Set Probe");
    /**
     * Static position shared by all instances; save writes it, and init(Preferences) and
     * show(Component) read it.
     */
    private static Point location;

    /**
     * readySemaphore counts loads still outstanding before the dialog is filled. reloadSemaphore
     * is busy while a reload or an import is in progress, and reload tests and raises it under its
     * own lock.
     */
    private final NonBlockingSemaphore    readySemaphore = new NonBlockingSemaphore(),
    reloadSemaphore = new NonBlockingSemaphore();

    private final JSplitPane splitpane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true);
    /**
     * Tree of category folders and probe leaves, rebuilt as a whole by setProbeList.
     */
    private final JTree probeList = new ProbeTree( new ProbeTreeModel ());
    /**
     * Read by getXML and wasCancelled; show sets it to true, and OK sets it back to false.
     */
    protected boolean cancelled;

    /**
     * Set in init and cleared by dispose; ImportProbeListener reads it directly to detect a
     * disposed dialog.
     */
    private IMConnection connection;
    /**
     * Null when the dialog was built without a connection; most callers test for that.
     */
    private ProbePane probePane;
    /**
     * Strut between ProbePane and the auth pane, shown and hidden together with the auth pane.
     */
    private Component probe_authDivider;
    private AuthenticationPane authPane;
    // created in init(); its enabled state follows the SNMPv3 user name field
    protected JButton ok;

    /**
     * Probe ID and port the dialog was opened with; getXML uses them to detect a probe change, and
     * setSelectedProbe uses them to keep the original port.
     */
    private Object originalProbeID;
    private int originalPort;
    /**
     * User-entered parameter values collected across probe switches; it stays non-null until
     * dispose, which show(Component) depends on.
     */
    private java.util.Map<Object, Object> previousParameters = new HashMap<> ();
    /**
     * Probe ID to reselect after the tree is rebuilt, set by reload and by the import action.
     */
    private Object selectedProbeID;

    /**
     * SHA-2 availability, fixed in the constructor and passed to the auth pane.
     */
    final boolean supportSHA2;
    /**
     * ID for the auth pane's SNMP cache; propertyChange compares it with the IDs of closed panels.
     */
    final String uniqueID;

}

/*
 * Builds and runs a form for one server's settings: a start/stop toggle with a status line, a
 * clickable URL, a port field, a secure-protocol checkbox, an IP access list with add, remove,
 * edit and drag reordering, and an optional combo box for the log destination. refresh registers a
 * ServerSettingsParser and asks the connection for the property named by getKey. The reply reaches
 * handleKaliResponse, which goes through setServerInfo and infoChanged to an Initializer that
 * fills every component on the event thread. Edits flow back through changed(), which copies
 * component values into the ServerInfo and sends its XML with setProperty. The initialized and
 * isInfoChanging flags stop a send before the first load and while the components are being
 * filled. Subclasses supply the property key and the URL protocol.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.MouseActionEvent;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericSeparator;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.StripedList;
import com.dalteren.gui.swing.ValidatingDocument;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.LogListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.xml.ServerSettingsParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

public abstract class ServerPreferencePane extends ServerSettingsPane implements ActionListener, MouseListener,
    KaliEventListener
{

    /**
     * Shared by every pane; AccessRenderer picks one of these two icons per row from the entry's
     * isAllow flag.
     */
    public final static Icon ALLOW_ICON = CUtils.getImageIcon("/com/dalteren/resource/allow.gif");
    public final static Icon DENY_ICON = CUtils.getImageIcon("/com/dalteren/resource/deny.gif");
    /**
     * Always item 0 of the log combo. changed() treats selecting it, or having no selection, as
     * "no log id", and Initializer falls back to it when the server's log id matches no entry.
     */
    public final static Object NO_LOG = GUIResources.getText("label", "None");
    /**
     * setURL compares label text against this exact string with equals, so it must only be
     * produced through getURL to get the italic style and plain cursor.
     */
    protected final static String INACTIVE_URL = " " + GUIResources.getText("label", "inactive");


    protected final JLabel status = new JLabel();
    protected final JToggleButton power = new JToggleButton(GUIResources.getText("button", "Start"), false);

    /**
     * The starting text is replaced when the first Initializer calls setURL; clicks on the label
     * go to mouseClicked, which opens the URL held in serverInfo rather than the label's HTML
     * text.
     */
    protected final JLabel URLlabel = new JLabel("mmmmmm://255.255.255.255:65535");
    protected final JComponent URLpane;

    /**
     * The port label and field are enabled and disabled together, by setEnabled and by
     * Initializer.
     */
    protected final JLabel portLabel;
    protected final JTextField portField;

    protected final JCheckBox secure = new JCheckBox(GUIResources.getText("button", "Use a secure protocol (SSLv3/TLS)"));
    /**
     * securePane wraps the checkbox; Initializer hides only the checkbox when the server reports
     * that a secure protocol is required.
     */
    protected final JComponent securePane;

    protected final JLabel accessLabel;
    protected final JList accessList = new StripedList();
    protected final JButton addAccess;
    protected final JButton removeAccess;
    protected final JButton editAccess;

    /**
     * Stays null when the connection provides no log list, so setEnabled checks it; logChoice is
     * created in every case but is placed in the layout only when logs exist.
     */
    protected final JLabel logsLabel;
    protected final GenericComboBox logChoice = new GenericComboBox();

    /**
     * name is returned by getName; displayName fills the {0} slot of status and error messages.
     */
    protected final String name;
    protected final String displayName;
    protected final int defaultPort;


    // SERVER SPECIFIC DATA
    protected ServerInfo serverInfo;
    /**
     * Working copy of the access list shown in accessList; null when the last server info had no
     * list, which makes AccessListener give error feedback instead of editing.
     */
    protected AccessListModel accessListModel;
    /**
     * Listens to the current accessListModel to recompute which entries are shadowed; it is
     * disposed before a new model replaces the old one, so a stale model stops driving it.
     */
    protected AccessEnabler accessEnabler;
    /**
     * Counts start/stop requests still awaiting a reply: each ActiveChangeListener adds one when
     * created and removes one after handling its reply. Volatile because replies may arrive on
     * another thread.
     */
    protected volatile int responses;
    /**
     * True while component values are being written from serverInfo, so the item, focus and
     * verifier events those writes cause do not send the same values back to the server.
     */
    protected boolean isInfoChanging;

    /**
     * Hook for placing the top row with the toggle and status; the default just appends it to this
     * pane, and subclasses may override it.
     */
    protected void addLabel(final Container pane)
    {
        add(pane);
    }

    public ServerPreferencePane(final String name, final String display, final IMConnection connection, final int defaultPort)
    {
        // The superclass receives null and the connection; every field set below is final or is
        // filled later by Initializer.
        super(null, connection);

        this.defaultPort = defaultPort;
        this.name = name;
        this.displayName = display;

        String txt = GUIResources.getText("label", "{0} status is unknown.");
        // The status stays "unknown" until the first reply reaches handleKaliResponse.
        status.setText(MessageFormat.format(txt, getDisplayName()));
        status.setFont(status.getFont().deriveFont(Font.BOLD));

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


        // on/off and status
        Container labelPane = new Box(BoxLayout.LINE_AXIS);
        // widen the toggle button a little
        Dimension dmSize = power.getPreferredSize();
        // Adds 10 pixels of width; for example a preferred width of 70 becomes 80, so the label
        // can switch between Start and Stop without the button changing size.
        dmSize.width += 10;
        power.setPreferredSize(dmSize);
        power.putClientProperty("JButton.buttonType", "toggle");
        labelPane.add(power);
        labelPane.add(Box.createHorizontalStrut(8));
        labelPane.add(status);
        labelPane.add(Box.createHorizontalGlue());
        addLabel(labelPane);


        // URL label
        URLpane = new CGenericPanel(null);
        // A null background and no opacity let the parent's background show through this row.
        URLpane.setBackground(null);
        URLpane.setOpaque(false);
        URLpane.setLayout(new BoxLayout(URLpane, BoxLayout.LINE_AXIS));
        ((JPanel) URLpane).setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        JLabel lbl = new JLabel(GUIResources.getText("label", "URL: "));
        lbl.setLabelFor(URLlabel);
        URLpane.add(lbl);
        // setURL later swaps this for the default cursor whenever the inactive text is shown.
        URLlabel.setCursor(GraphicsUtilities.LINK_CURSOR);
        URLpane.add(URLlabel);
        URLpane.add(Box.createHorizontalGlue());
        add(URLpane);


        // port label & string field
        add(Box.createVerticalStrut(6));
        // Port row: label, gap, field, then glue so the field stays at the left.
        Container pane = new Box(BoxLayout.LINE_AXIS);
        portLabel = new JLabel(GUIResources.getText("label", "Listen for connections on TCP port:"));
        portField = new GenericTextField(6);
        portLabel.setLabelFor(portField);
        pane.add(portLabel);
        pane.add(Box.createHorizontalStrut(4));
        ((GenericTextField) portField).setHighlightInvalidText(false);
        // The document limits typing to integers from 1 to 65535; getPort applies the same range
        // again when reading the text.
        portField.setDocument(new IntegerDocument(1, 65535));
        // When focus leaves a valid port field, the verifier pushes the new value through
        // changed().
        portField.setInputVerifier(new ServerInfoVerifier(this));
        pane.add(portField);
        pane.add(Box.createHorizontalGlue());
        add(pane);

        // secure label & string field
        securePane = new CGenericPanel(null);
        // Same transparent, left-aligned row layout as the URL row, with a smaller top gap.
        securePane.setBackground(null);
        securePane.setOpaque(false);
        securePane.setLayout(new BoxLayout(securePane, BoxLayout.LINE_AXIS));
        ((JPanel) securePane).setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        securePane.add(secure);
        securePane.add(Box.createHorizontalGlue());
        add(securePane);


        // Separator
        add(Box.createVerticalStrut(12));
        // A strut, separator and strut pair set the access section apart from the fields above.
        add(new GenericSeparator(0));
        add(Box.createVerticalStrut(12));


        // ACCESS
        pane = new CGenericPanel(new BorderLayout(6, 4));
        ((JComponent) pane).setOpaque(false);
        // Access section: the label at the top and the list with its toolbar in the center of a
        // BorderLayout.
        txt = GUIResources.getText("label", "Access Control List to {0} based on IP Address:");
        accessLabel = new JLabel(MessageFormat.format(txt, getDisplayName()));
        accessLabel.setLabelFor(accessList);
        pane.add(accessLabel, BorderLayout.PAGE_START);
        accessList.setCellRenderer(new AccessRenderer());
        // The prototype entry lets the list size rows from one sample rather than measuring every
        // entry.
        accessList.setPrototypeCellValue(new Access(true, "255.255.255.255", null, false));
        accessList.setVisibleRowCount(4);
        Container listPane = Box.createVerticalBox();
        JScrollPane scrollPane = new GenericScrollPane(accessList);
        listPane.add(scrollPane);
        ListToolBar toolbar = new ListToolBar(5);
        addAccess = toolbar.addButton(IconFactory.getAddIcon());
        removeAccess = toolbar.addButton(IconFactory.getRemoveIcon());
        editAccess = toolbar.addButton(IconFactory.getEditIcon());
        toolbar.addFiller();
        toolbar.useAttachedBorder(scrollPane);
        // All three buttons start disabled; setEnabled(true) turns add back on, and the selection
        // listener controls remove and edit.
        addAccess.setEnabled(false);
        editAccess.setEnabled(false);
        removeAccess.setEnabled(false);
        listPane.add(toolbar);
        pane.add(listPane, BorderLayout.CENTER);
        add(pane);

        // ---- Send Logs To:
        ListModel loglist = null;
        // Only a LogIMConnection can provide logs; any other connection, or a null list, leaves
        // the log section out.
        if (connection instanceof LogIMConnection)
            loglist = ((LogIMConnection) connection).getLogManager().getLogList();
        if (loglist != null)
        {
            add(Box.createVerticalStrut(12));
            add(new GenericSeparator(0));
            add(Box.createVerticalStrut(12));
            pane = new Box(BoxLayout.LINE_AXIS);
            logsLabel = new JLabel(GUIResources.getText("label", "Send log file entries to:"));
            logsLabel.setLabelFor(logChoice);
            pane.add(logsLabel);
            pane.add(Box.createHorizontalStrut(4));
            // Item order is NO_LOG at 0, the separator at 1, then the entries that are not
            // special. Initializer's search starts at index 2 because of this layout. For example
            // 3 logs with one special gives 4 items.
            int numLogs = loglist.getSize();
            ArrayList<Object> logItems = new ArrayList<Object>(numLogs + 2);
            logItems.add(NO_LOG);
            logItems.add(GenericComboBoxModel.SEPARATOR);
            for (int i = 0; i < numLogs; i++)
            {
                LogListEntry logEntry = (LogListEntry) loglist.getElementAt(i);
                if (!logEntry.isSpecial())
                    logItems.add(logEntry);
            }
            logChoice.setModel(new GenericComboBoxModel(logItems));
            logChoice.setUseSeparator(true);
            logChoice.setToolTipText(GUIResources.getText("tooltip", "Choose destination log file"));
            logChoice.ensureMinimumTextWidth(10);

            pane.add(logChoice);
            pane.add(Box.createHorizontalGlue());
            add(pane);
        }
        else
            logsLabel = null;

        // adjust maximum size of the port field, so it doesn't expand to fill space
        Dimension size = portField.getMaximumSize();
        // The maximum width is the column count times the width of '0'; for 6 columns and a
        // 7-pixel digit that is 42 pixels, so the BoxLayout row cannot stretch the field.
        size.width = portField.getColumns() * portField.getFontMetrics(portField.getFont()).charWidth('0');
        portField.setMaximumSize(size);


        // initialize interactions

        /* install the drag and drop handler on the access list */
        new DnDHandler(accessList);

        /* install the action and selection handlers on the access list */
        final AccessListener accessListener = new AccessListener();
        // One AccessListener serves the selection model, the double-click adapter and all three
        // toolbar buttons, and tells them apart by event source.
        accessList.getSelectionModel().addListSelectionListener(accessListener);
        accessList.addMouseListener(new AccessMouseAdapter(accessList, accessListener));
        addAccess.addActionListener(accessListener);
        removeAccess.addActionListener(accessListener);
        editAccess.addActionListener(accessListener);

        /* install url label listener */
        URLlabel.addMouseListener(this);

        /* install on/off listener */
        power.addActionListener(this);

        /* install port listener */
        portField.addActionListener(this);

        /* install component focus listeners */
        final ServerInfoChangeListener listener = new ServerInfoChangeListener(this);
        // A single ServerInfoChangeListener reports checkbox and combo changes, permanent focus
        // loss from the access list (how a drag reorder is sent) and removal of this pane from its
        // ancestors.
        secure.addItemListener(listener);
        logChoice.addItemListener(listener);
        accessList.addFocusListener(listener);

        /* install ancestor listener, to apply changes when the pane is removed */
        addAncestorListener(listener);

        /* specify the tooltips */
        portField.setToolTipText(GUIResources.getText("tooltip", "Enter port number"));
        // Tooltips only; they have no effect on behaviour.
        addAccess.setToolTipText(GUIResources.getText("tooltip", "Add new firewall entry"));
        editAccess.setToolTipText(GUIResources.getText("tooltip", "Edit selected firewall entry"));
        removeAccess.setToolTipText(GUIResources.getText("tooltip", "Remove selected firewall entry"));
        accessList.setToolTipText(GUIResources.getText("tooltip", "Drag to reorder firewall entries"));
        secure.setToolTipText(GUIResources.getText("tooltip", "Click to use secure protocol"));
    } // end constructor

    @Override
    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public Dimension getMaximumSize() {
        // The height is pinned to the preferred height so a vertical BoxLayout parent will not
        // stretch this pane, while the width still comes from the superclass.
        Dimension size = getPreferredSize();
        Dimension mSize = super.getMaximumSize();
        mSize.height = size.height;
        return mSize;
    }

    @Override
    public void setEnabled(final boolean b)
    {
        // Holds the AWT tree lock so the children change together with this pane's own enabled
        // state.
        synchronized (getTreeLock())
        {
            super.setEnabled(b);
            boolean enabled = isEnabled();
            power.setEnabled(enabled);
            // The status label stays readable while server info exists, even when the pane itself
            // is disabled.
            status.setEnabled(enabled || serverInfo != null);
            secure.setEnabled(enabled);
            portLabel.setEnabled(enabled);
            portField.setEnabled(enabled);
            accessLabel.setEnabled(enabled);
            accessList.setEnabled(enabled);
            addAccess.setEnabled(enabled);
            // Remove and edit are only forced off here; turning them on is left to the selection
            // listener, since they depend on how many rows are selected.
            if (!enabled)
            {
                removeAccess.setEnabled(enabled);
                editAccess.setEnabled(enabled);
            }

            if (logsLabel != null)
                logsLabel.setEnabled(enabled);
            logChoice.setEnabled(enabled);
        }
    }


    /**
     * The toggle button flips the server's open state; every other source, such as Enter in the
     * port field, just sends pending edits.
     */
    public void actionPerformed(final ActionEvent evt)
    {
        Object source = evt.getSource();
        if (source == power)
        {
            // When the assertion on serverInfo fails, the else branch disables the toggle and
            // beeps instead.
            if (CDebug.ASSERT("ServerPrefs", serverInfo, "serverInfo is NULL, yet the power button was pressed!"))
            {
                /*
                    User pressed the "Start|Stop" button,
                        we expect the server to either response with an error,
                        or our normal 200 style response and in either case should
                        cause a data update with the correct server settings
                */
                changed(serverInfo);
                // changed() runs first so pending field edits are folded into serverInfo before
                // the flag flips, and the XML sent below carries both. The listener gets the new
                // state and the exact XML so it can resend it with a force attribute.
                serverInfo.setOpen(!serverInfo.isOpen());
                String xml = serverInfo.toXML();
                connection.setProperty(getKey(), xml, new ActiveChangeListener(serverInfo.isOpen(), xml));
            } else
            {
                power.setEnabled(false);
                getToolkit().beep();
            }
            return;
        }
        if (serverInfo != null)
            changed(serverInfo);
    }

    public void mouseClicked(final MouseEvent e)
    {
        // The link comes from serverInfo rather than from the label, whose text is wrapped in
        // HTML.
        final String url = serverInfo != null && serverInfo.isOpen() ? serverInfo.getURL() : null;

        if (url == null)
            return;            // in case the live on/off switch is off

        try
        {
            // Failures to open the browser or parse the URI are only reported through CDebug.
            CUtils.openURL(url);
        } catch (IOException ioe)
        {
            CDebug.handleError("ServerPrefs", ioe);
        } catch (URISyntaxException badUri)
        {
            CDebug.handleError("ServerPrefs", badUri);
        }
    }

    public void mousePressed(final MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Reads the counter kept by ActiveChangeListener.
     */
    public int outstandingResponses()
    {
        return responses;
    }

    public final boolean updateImmediately()
    {
        return true;
    }

    /**
     * Drops the tag parsers registered by refresh and clears initialized, so a later refresh
     * registers them again and reloads the settings.
     */
    public void dispose()
    {
        connection.removeTagParser("server");
        connection.removeTagParser("accesslist");
        initialized = false;
        super.dispose();
    }

    /**
     * Stores the new info, which may be null, then rebuilds every component from it.
     */
    public void setServerInfo(final ServerInfo info)
    {
        serverInfo = info;
        infoChanged();
    }

    public void refresh()
    {
        // Does nothing once loaded; only after dispose resets initialized will a second call
        // register the parser for both tags and fetch again.
        if (!initialized)
        {
            ServerSettingsParser parser = new ServerSettingsParser();
            connection.setTagParser("server", parser);
            connection.setTagParser("accesslist", parser);
            refreshImpl();
        }
    }

    protected void refreshImpl()
    {
        // The reply arrives in handleKaliResponse because this pane is passed as the listener.
        // initialized turns true only after the request is issued, and changed() refuses to send
        // until then. This method is also called after each start/stop reply and after each
        // rejected change, to reload the server's view.
        connection.getProperty(getKey(), this, false);
        initialized = true;
    }

    /**
     * Property name used for both reading and writing the settings; it also fills the {0} slot of
     * the error messages in handleKaliResponse.
     */
    protected abstract String getKey();

    /**
     * getURL uses this scheme to rebuild the server's URL; returning null leaves the server URL
     * unchanged.
     */
    protected abstract String getProtocol();

    protected boolean isSecureSelected()
    {
        return secure.isSelected();
    }

    protected boolean isSecureRequired()
    {
        return serverInfo != null && serverInfo.isSecureRequired();
    }

    /**
     * By default there is no refresh setting: 0 is reported, and setRefresh ignores values.
     * Subclasses that have one override both methods.
     */
    protected short getRefresh()
    {
        return 0;
    }

    protected void setRefresh(final short value)
    {
    }

    protected void changed(final ServerInfo server)
    {
        // Each component value is compared with server and written into it when different. server
        // is updated even when nothing is sent; the XML goes out only when something differed,
        // loading has finished and no Initializer is filling the components.
        boolean changed = false;
        // port
        final int p = getPort();
        // A non-positive port means the field is empty or invalid, so the server keeps its port;
        // for example text "8080" against a stored 80 sets 8080.
        if (p > 0 && server.getPort() != p)
        {
            server.setPort(p);
            changed = true;
        }

        // secure
        final boolean isSecure = isSecureSelected();
        if (isSecure != server.isSecure())
        {
            server.setSecure(isSecure);
            changed = true;
        }

        // refresh
        final short refresh = getRefresh();
        if (refresh != server.getRefresh())
        {
            server.setRefresh(refresh);
            changed = true;
        }

        // access
        if (accessListModel != null)
        {
            // Compared with List.equals, so a reorder, add, remove or edited entry counts as a
            // change; the value handed over is the model's own list object.
            final List<Access> access = accessListModel.getAccessList();
            final List<Access> oldAccess = server.getAccessList();
            if (access != null ? !access.equals(oldAccess) : oldAccess != null)
            {
                server.setAccessList(access);
                changed = true;
            }
        }


        Object logID = null;
        final Object selectedLog = logChoice.getSelectedItem();
        // A selection of NO_LOG or nothing gives a null id, which clears any log the server had
        // set.
        if (!NO_LOG.equals(selectedLog) && selectedLog != null)
        {
            final ListEntry logEntry = (ListEntry) selectedLog;
            logID = logEntry.getID();
        }

        final Object oldID = server.getLog();
        // Null-safe comparison: two nulls are equal, and otherwise equals decides.
        if (logID != null ? !logID.equals(oldID) : oldID != null)
        {
            server.setLog(logID);
            changed = true;
        }

        if (changed && initialized && !isInfoChanging)
        {
            // The reply goes to a ServerChangeListener holding this pane weakly; a rejection
            // triggers a reload and a warning.
            connection.setProperty(getKey(), server.toXML(), new ServerChangeListener(this));
        }
    }


    /**
     * Reads everything from serverInfo on the calling thread, builds the status text, then hands
     * one snapshot to an Initializer on the event thread, so the components never show a mix of
     * old and new values.
     */
    protected void infoChanged()
    {
        // Gather the values here, then apply them to the components in a single
        // Runnable on the event dispatch thread.

        // get the cached values, before synching on gui
        final boolean enabled = serverInfo != null;
        // With no info, enabled, active and secure are all false.
        final boolean active = enabled && serverInfo.isOpen();
        final boolean isSecure = enabled && serverInfo.isSecure();

        // prepare all other attributes for modification
        final List<Access> l;
        final Object lID;
        final String p;
        final Short r;

        // assign the attributes for modification
        if (enabled)
        {
           // The port is turned into text here; the refresh is boxed so null can mean "leave
           // unchanged".
           l = serverInfo.getAccessList();
           lID = serverInfo.getLog();
           p = String.valueOf(serverInfo.getPort());
           r = serverInfo.getRefresh();
        } else {
           // With no info, null port and refresh leave the port field and refresh untouched, and a
           // null list shows the empty model.
           l = null;
           lID = null;
           p = null;
           r = null;
        }

        // build the status msg
        String statusMsg;
        // Examples: open and secure on port 8080 gives "<display> Listening On Port 8080
        // [Secure]"; closed gives "<display> Off". Because the port is passed as a String,
        // MessageFormat inserts it unchanged instead of adding locale grouping such as "8,080".
        if (active)
        {
            statusMsg = GUIResources.getText("label", "{0} Listening On Port {1}");
            statusMsg = MessageFormat.format(statusMsg, getDisplayName(), p);
            if (isSecure)
            {
                final String secureText = GUIResources.getText("label", "Secure");
                StringBuilder sb = new StringBuilder(statusMsg.length() + secureText.length() + 3);
                sb.append(statusMsg).append(" [").append(secureText).append(']');
                statusMsg = new String(sb);
            }
        } else
        {
            statusMsg = getDisplayName();

            final String off = GUIResources.getText("label", "Off");
            StringBuilder sb = new StringBuilder(statusMsg.length() + off.length() + 1);
            sb.append(statusMsg).append(' ').append(off);
            statusMsg = new String(sb);
        }

        // Set before the Initializer is queued, so events fired in between are also ignored;
        // Initializer.run clears it when it finishes.
        isInfoChanging = true;

        // apply everything at once
        final Initializer initializer = new Initializer(statusMsg, getURL(),
                                                        p, l, lID,
                                                        enabled, active, isSecure,
                                                        r );

        // Runs at once on the event thread; from any other thread it is queued with invokeLater.
        if (EventQueue.isDispatchThread())
            initializer.run();
        else
            EventQueue.invokeLater(initializer);
    }

    public void handleKaliResponse(final KaliResponse evt)
    {
        // Handles the reply to the property request. Only OK yields a ServerInfo; any other code
        // clears serverInfo and disables the pane. Error dialogs are shown only for UNDEFINED and
        // UNAUTHORIZED, and other failures just leave the pane disabled.
        final int responseCode = evt.getResponseCode();
        final Object value = evt.getValue();
        final boolean OK = responseCode == KaliResponse.OK;
        final ServerInfo info = OK ? (ServerInfo) value : null;
        setServerInfo(info);
        setEnabled(OK);
        setCursor(Cursor.getDefaultCursor());

        // if it wasn't successful, figure out the appropriate error message
        if (!OK)
        {
            String errorStatus = null;
            String title = null;
            String errMsg = null;
            if (responseCode == KaliResponse.UNDEFINED)
            {
                // In MessageFormat two single quotes print one literal quote, so a key "web" shows
                // as 'web'.
                errorStatus = GUIResources.getText("errors", "''{0}'' not defined.");
                errMsg = GUIResources.getText("errors", "Server Settings are not implemented in this version of the InterMapper server.");
                title = GUIResources.getText("errors", "Unimplemented Feature");
            } else if (responseCode == KaliResponse.UNAUTHORIZED)
            {
                errorStatus = GUIResources.getText("errors", "Unable to retrieve value for ''{0}''.");
                errMsg = GUIResources.getText("errors", "You are not authorized to view one or more server's settings on this InterMapper server.");
                title = GUIResources.getText("errors", "Access Denied");
            }

            if (errMsg != null)
            {
                OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
                        errMsg, MessageFormat.format(errorStatus, getKey()),
                        title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void handleKaliUpdate(final KaliUpdate update)
    {
    }

    protected String getURL()
    {
        // returns INACTIVE_URL when the server is off or has no URL
        String u = null;
        // The link is rebuilt only for an open server that reports a URL.
        if (serverInfo != null && serverInfo.isOpen())
        {
            u = serverInfo.getURL();
            if (u != null)
            {
                Pattern p = Pattern.compile(".+://([^:]+)(?::(\\d{0,5}))?");
                Matcher m = p.matcher(u);
                if (m.matches())
                {
                    String protocol = getProtocol();
                    if (protocol != null)
                    {
                        StringBuilder urlBuff = new StringBuilder(protocol.length() + 25);
                        urlBuff.append(protocol).
                                append("://").
                                append(m.group(1)).
                                append(':').
                                append(serverInfo.getPort());
                        u = new String(urlBuff);
                        serverInfo.setURL(u);
                    }
                } else
                {
                    // When the pattern does not match, the server's URL is kept as it is and still
                    // wrapped as a link below.
                    CDebug.warn(getClass().getName(), "Cannot parse URL: " + u);
                }
                // The URL appears twice, as the href and as the visible text, hence the capacity
                // of twice its length plus room for the tags.
                StringBuilder ub = new StringBuilder(30 + u.length() * 2);
                ub.append("<html><a href=\"").append(u).append("\">").append(u).append("</a></html>");
                u = new String(ub);
            }
        }
        if (u == null)
            u = INACTIVE_URL;
        return u;
    }

    /**
     * Sets the label text, uses italics and the plain cursor for the inactive text and the link
     * cursor otherwise, and hides the whole URL row for null; the font is only replaced when its
     * style actually differs.
     */
    protected void setURL(final String URLStr)
    {
        URLlabel.setText(URLStr);
        if (URLStr != null)
        {
            boolean inactive = URLStr.equals(INACTIVE_URL);
            int style = inactive ? Font.ITALIC : Font.PLAIN;
            Font f = URLlabel.getFont();
            if (f.getStyle() != style)
            {
                f = f.deriveFont(style);
                URLlabel.setFont(f);
            }
            URLlabel.setCursor(inactive ? Cursor.getDefaultCursor() : GraphicsUtilities.LINK_CURSOR);
        }
        URLpane.setVisible(URLStr != null);
    }

    protected int getPort()
    {
        // Returns -1 for empty text, text that is not a number, 0 or anything above 65535; for
        // example "70000" and "abc" both give -1, while "443" gives 443.
        int p = -1;
        final String port = portField.getText();
        if (port.length() > 0)
        {
            try
            {
                p = Integer.parseInt(port);
                if (p > 65535 || p == 0)
                    p = -1;
            } catch (Exception e)
            {
                p = -1;
            }
        }
        return p;
    }

    /**
     * Applies a prepared set of server values to the pane's components in one go.
     */
    private class Initializer implements Runnable
    {

        private final boolean enabled;
        private final boolean active;
        private final boolean isSecure;
        private final String statusStr;
        private final String URLStr;
        private final String port;
        private final List<Access> accesslist;
        private final Object logID;
        private final Short refresh;

        Initializer(final String status,
                    final String url,
                    final String p,
                    final List<Access> l,
                    final Object lID,
                    final boolean enbl,
                    final boolean actv,
                    final boolean scur,
                    final Short refresh)
        {
            this.statusStr = status;
            this.URLStr = url;
            this.port = p;
            this.accesslist = l;
            this.logID = lID;
            this.enabled = enbl;
            this.active = actv;
            this.isSecure = scur;
            this.refresh = refresh;
        }

        /**
         * Writes the snapshot taken by infoChanged into the components under the tree lock.
         */
        public void run()
        {
            // Set again because several Initializers may be queued: the first one to finish clears
            // the flag, and the next must raise it again while it writes.
            isInfoChanging = true;
            synchronized (getTreeLock())
            {
                status.setText(statusStr);
                // The toggle's selected state and its Start/Stop text both follow the server's
                // open flag.
                power.setSelected(active);
                String powerText;
                if (active)
                    powerText = GUIResources.getText("button", "Stop");
                else
                    powerText = GUIResources.getText("button", "Start");
                power.setText(powerText);
                power.setEnabled(enabled);

                setURL(URLStr);

                secure.setEnabled(enabled);
                secure.setSelected(isSecure);
                // The checkbox is hidden when the server requires a secure protocol, since the
                // choice is then not the user's.
                secure.setVisible(!isSecureRequired());


                if (port != null)
                    portField.setText(port);
                portLabel.setEnabled(enabled);
                portField.setEnabled(enabled);


                if (refresh != null)
                    setRefresh(refresh);

                // The old enabler is detached first so edits to the old model no longer change its
                // entries.
                if (accessEnabler != null)
                    accessEnabler.dispose();
                if (accesslist != null)
                {
                    // The model clones every entry, so edits in the list do not touch serverInfo's
                    // list until changed() hands the model's list over.
                    accessListModel = new AccessListModel(accesslist);
                    accessEnabler = new AccessEnabler(accessListModel);
                    accessList.setModel(accessListModel);
                } else
                {
                    // Without a list everything is disabled and the model field is nulled, which
                    // sends any button presses to error feedback in AccessListener.
                    accessList.setEnabled(false);
                    addAccess.setEnabled(false);
                    removeAccess.setEnabled(false);
                    editAccess.setEnabled(false);
                    accessListModel = null;
                    accessList.setModel(new EmptyAccessListModel());
                }

                accessList.clearSelection();

                Object selectedLog = NO_LOG;
                if (logID != null)
                {
                    final ListModel loglist = logChoice.getModel();
                    int numLogs = loglist.getSize();
                    // The search skips NO_LOG and the separator at indexes 0 and 1; if several
                    // entries share the id the last one wins, and no match leaves NO_LOG selected.
                    for (int i = 2; i < numLogs; i++)
                    {
                        ListEntry logEntry = (ListEntry) loglist.getElementAt(i);
                        if (logEntry.getID().equals(logID))
                            selectedLog = logEntry;
                    }
                }
                logChoice.setSelectedItem(selectedLog);
            }
            isInfoChanging = false;
        }
    }


    /**
     * Tracks one start/stop request. Each reply is handled by code, then settings are reloaded
     * with refreshImpl and the pending count drops. VERIFY asks the user; confirming resends the
     * same XML with a force attribute through this same listener, and cancelling restores the open
     * flag locally.
     */
    private class ActiveChangeListener implements KaliEventListener
    {

        private final boolean start;
        private final String xml;

        ActiveChangeListener(final boolean start, final String xml)
        {
            this.start = start;
            this.xml = xml;
            responses++;
        }

        /**
         * OK needs no message; the reload below brings the server's actual state into the pane.
         */
        public void handleKaliResponse(final KaliResponse evt)
        {
            final int responseCode = evt.getResponseCode();
            switch (responseCode)
            {
                case KaliResponse.OK:
                    break;
                case KaliResponse.OK_MESSAGE:
                {
                    final String statusMsg;
                    if (start)
                        statusMsg = GUIResources.getText("errors", "Unable to start server.");
                    else
                        statusMsg = GUIResources.getText("errors", "Unable to stop server.");
                    OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(ServerPreferencePane.this),
                        statusMsg, (String) evt.getValue(), GUIResources.getText("errors", "Server Warning"),
                        JOptionPane.WARNING_MESSAGE);
                    break;
                }
                case KaliResponse.UNDEFINED:
                    OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(ServerPreferencePane.this),
                        GUIResources.getText("errors", "Server Settings are not implemented in this version of the InterMapper server."),
                        (String) evt.getValue(), GUIResources.getText("errors", "Unimplemented Feature"),
                        JOptionPane.ERROR_MESSAGE);
                    break;
                case KaliResponse.VERIFY:
                {
                    final int response = JOptionPane.showConfirmDialog(SwingUtilities.windowForComponent(ServerPreferencePane.this),
                            evt.getValue(), null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (response == JOptionPane.OK_OPTION)
                    {
                        // The attribute is inserted just before the first '>', so "<x a='1'>"
                        // becomes "<x a='1' force='true'>".
                        final StringBuilder xmlBuffer = new StringBuilder(xml.length()+15);
                        xmlBuffer.append(xml);
                        final int index = xml.indexOf('>', 0);
                        xmlBuffer.insert(index, " force='true'");
                        connection.setProperty(getKey(), new String(xmlBuffer), this);
                    } else
                    {
                        // Cancelling puts the local flag back to the state before the toggle was
                        // pressed.
                        serverInfo.setOpen(!start);
                    }
                    break;
                }
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.BAD_PARAMETER:
                {
                    final String statusMsg = GUIResources.getText("errors", "Unable to apply settings for {0}.");
                    OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(ServerPreferencePane.this),
                            MessageFormat.format(statusMsg, getDisplayName()),
                            (String) evt.getValue(), GUIResources.getText("errors", "Invalid Settings"),
                            JOptionPane.ERROR_MESSAGE);
                    break;
                }
                default:
                    // Codes not listed above are passed to KaliDebug.handleError.
                    KaliDebug.handleError(evt);
            }
            // Runs for every code, including after a forced resend, so the pane always reloads the
            // server's view.
            refreshImpl();
            responses--;
        }

        public void handleKaliUpdate(final KaliUpdate evt)
        {
        }

    }


    /**
     * Handles the add, remove and edit buttons, double-clicks (where the source is accessList),
     * and selection changes, which set which buttons are enabled.
     */
    private class AccessListener implements ActionListener, ListSelectionListener
    {

        public void actionPerformed(final ActionEvent evt)
        {
            final Object source = evt.getSource();
            if (accessListModel != null)
            {
                if (source == addAccess)
                {
                    // A new entry starts with the pattern "*.*.*.*" and is inserted at the top
                    // only when the dialog returns true.
                    final Access access = new Access(true, "*.*.*.*", null, false);
                    if (AccessDialog.editAccess(ServerPreferencePane.this, access))
                        accessListModel.addAccess(access);
                } else
                {
                    final int rows[] = accessList.getSelectedIndices();
                    if (rows.length > 0)
                    {

                        if (source == removeAccess)
                        {
                            // Rows are removed from the highest index down so that earlier
                            // removals do not shift later ones; for example with rows {1, 3}, 3 is
                            // removed before 1.
                            for (int i = rows.length - 1; i >= 0; i--)
                            {
                                accessListModel.removeAccess(rows[i]);
                            }
                        } else if (source == editAccess || source == accessList)
                        {
                            // Only the first selected row is edited; the dialog changes the
                            // model's cloned entry in place, and changedAccess then fires an event
                            // so the shadow rule is recomputed.
                            int row = rows[0];
                            Access access = (Access) accessListModel.getElementAt(row);
                            if (AccessDialog.editAccess(ServerPreferencePane.this, access))
                                accessListModel.changedAccess(row);
                        }
                    }
                }
                // Every action that reaches the model is followed by a send of the changes, even
                // when a dialog was cancelled; changed() sends nothing if the list is unchanged.
                if (serverInfo != null)
                    changed(serverInfo);
            } else
            {
                // Without a model the buttons have nothing to act on, so the user only gets
                // feedback.
                CDebug.provideErrorFeedback((Component) source);
            }
        }

        public void valueChanged(ListSelectionEvent e)
        {
            // Counts selected rows between the lowest and highest selected index. For example a
            // selection of 1, 2 and 4 counts 3, enabling remove but not edit; an empty selection
            // counts 0.
            int selectedRows = 0;
            ListSelectionModel selectionModel = accessList.getSelectionModel();
            if (selectionModel != null)
            {
                int iMin = selectionModel.getMinSelectionIndex();
                int iMax = selectionModel.getMaxSelectionIndex();
                for (int i = iMin; i <= iMax; i++)
                    if (selectionModel.isSelectedIndex(i))
                        selectedRows++;
            }
            removeAccess.setEnabled(selectedRows > 0);
            editAccess.setEnabled(selectedRows == 1);
        }

    }


    /**
     * Receives the reply to a settings change. The pane is held weakly, so a reply still in flight
     * does not keep a closed pane in memory. On failure the pane reloads and a warning is shown,
     * with a generic message if the pane is gone; in every case a live pane is rebuilt from its
     * info.
     */
    private static class ServerChangeListener implements KaliEventListener
    {

        protected final Reference<ServerSettingsPane> paneRef;

        ServerChangeListener(final ServerSettingsPane pp)
        {
            paneRef = new WeakReference<ServerSettingsPane>(pp);
        }

        public void handleKaliResponse(final KaliResponse evt)
        {
            ServerPreferencePane pane = (ServerPreferencePane) paneRef.get();
            final int responseCode = evt.getResponseCode();
            if (responseCode != KaliResponse.OK)
            {
                String status;
                if (pane != null)
                {
                    pane.refreshImpl();
                    status = GUIResources.getText("errors", "Unable to change the {0} settings.");
                    status = MessageFormat.format(status, pane.getDisplayName());
                } else
                    status = GUIResources.getText("errors", "Unable to change the server configuration.");

                final Object value = evt.getValue();
                final String title = GUIResources.getText("errors", "Invalid Settings");
                final String reason;
                if (value != null)
                    reason = value.toString();
                else
                    reason = null;
                OptionDialogFactory.showMessageDialogLater(WindowManager.getActiveWindow(pane), status,
                    reason, title, JOptionPane.WARNING_MESSAGE);
            }
            // Resynchronises the components even on OK, since changed() altered serverInfo before
            // the reply came.
            if (pane != null)
                pane.infoChanged();
        }

        public void handleKaliUpdate(final KaliUpdate evt)
        {
        }

    }


    /**
     * Shown when the server supplies no access list; with a size of 0 its element is not asked for
     * during normal rendering.
     */
    private static class EmptyAccessListModel extends AbstractListModel
    {

        public int getSize()
        {
            return 0;
        }

        public Object getElementAt(final int i)
        {
            return "    ";
        }

    }


    /**
     * Working copy of the access entries that the user edits; entries are cloned at creation, and
     * every change fires the matching list event.
     */
    private static class AccessListModel extends AbstractListModel
    {

        private final List<Access> list;

        public AccessListModel(final List<Access> l)
        {
            list = new ArrayList<Access>(l.size());
            for (final Access a : l)
                list.add(a.clone());
        }

        public int getSize()
        {
            return list.size();
        }

        public Object getElementAt(final int index)
        {
            return list.get(index);
        }

        /**
         * Returns the internal list itself, which changed() compares with and hands to the server
         * info.
         */
        public List<Access> getAccessList()
        {
            return list;
        }

        public void addAccess(final Access access)
        {
            // New entries go to the top, where they come before all existing entries in the shadow
            // rule.
            addAccess(0, access);
        }

        public void addAccess(final int index, final Access access)
        {
            list.add(index, access);
            fireIntervalAdded(this, index, index);
        }

        public void removeAccess(final Access access)
        {
            // Finds the entry with indexOf, meaning by equals, before removing it by position.
            removeAccess(list.indexOf(access));
        }

        public void removeAccess(final int index)
        {
            // An event is fired only when an element was actually removed.
            if (list.remove(index) != null)
                fireIntervalRemoved(this, index, index);
        }

        public void changedAccess(final int index)
        {
            fireContentsChanged(this, index, index);
        }

    }


    /**
     * Keeps each entry's enabled flag equal to "not shadowed by an earlier entry". A change can
     * only affect entries at or below its position, so each event recomputes from the lowest index
     * it names to the end; for example an insert at index 2 in a list now holding 6 entries
     * recomputes indexes 2 to 5.
     */
    private static class AccessEnabler implements ListDataListener
    {

        private ListModel list;

        AccessEnabler(final AccessListModel list)
        {
            this.list = list;
            list.addListDataListener(this);
            // The first pass covers the whole list so the initial entries get correct flags.
            applyShadowRule(list, 0);
        }

        public void dispose()
        {
            if (list != null)
            {
                list.removeListDataListener(this);
                list = null;
            }
        }

        public void intervalAdded(final ListDataEvent e)
        {
            applyShadowRule(list, Math.min(e.getIndex0(), e.getIndex1()));
        }

        public void intervalRemoved(final ListDataEvent e)
        {
            applyShadowRule(list, Math.min(e.getIndex0(), e.getIndex1()));
        }

        public void contentsChanged(final ListDataEvent e)
        {
            applyShadowRule(list, Math.min(e.getIndex0(), e.getIndex1()));
        }

        /**
         * Visits every entry from start to the end and disables those that an earlier entry
         * overshadows; a start at or past the size does nothing.
         */
        public static void applyShadowRule(final ListModel list, final int start)
        {
            final int end = list.getSize();
            if (end > start)
            {
                for (int i = start; i < end; i++)
                {
                    final Access access = (Access) list.getElementAt(i);
                    access.setEnabled(!isShadowed(access, list, i));
                }
            }
        }

        public static boolean isShadowed(final Access curr, final ListModel list, final int index)
        {
            // Scans upward from the entry just above and stops at the first one that overshadows
            // curr; index 0 is never shadowed.
            for (int i = index - 1; i >= 0; i--)
            {
                final Access prev = (Access) list.getElementAt(i);
                if (Access.overshadows(prev, curr))
                    return true;
            }
            return false;
        }

    }


    /**
     * Adds the allow or deny icon to the striped renderer and greys out shadowed entries through
     * their enabled flag.
     */
    private static class AccessRenderer extends StripedList.StripingCellRenderer
    {

        public Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean hasFocus)
        {
            final Component comp = super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
            final Access access = (Access) value;
            if (access.isAllow())
                setIcon(ALLOW_ICON);
            else
                setIcon(DENY_ICON);
            comp.setEnabled(access.isEnabled());
            return comp;
        }

    }


    /**
     * Uses the platform drag gesture only to notice that a drag has begun; the entries are then
     * moved live, inside the same list, from the mouse events, and the cursor shows the drag
     * direction.
     */
    private static class DnDHandler extends MouseInputAdapter implements DragGestureListener
    {

        private static final DataFlavor ACCESS_FLAVOR = new DataFlavor(Access.class, "Access Information");
        private static final Cursor DRAG_UP_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        private static final Cursor DRAG_DOWN_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

        private final JList list;
        private Transferable transferable;
        private boolean dragging;
        private int lastY;

        DnDHandler(final JList list)
        {

            this.list = list;

            try
            {
                final DragSource dragSource = DragSource.getDefaultDragSource();
                final DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
                    list, DnDConstants.ACTION_MOVE, this);
                dgr.setSourceActions(dgr.getSourceActions() & ~4);
            } catch (RuntimeException err)
            {
                CDebug.warn("ServerPrefs", "Could not initialize Access drag-and-drop handler.", err);
            }

            list.addMouseListener(this);
            list.addMouseMotionListener(this);

        }

        /**
         * Takes a snapshot of the selected entries and the starting height; nothing happens when
         * the selection is empty.
         */
        public void dragGestureRecognized(final DragGestureEvent e)
        {

            final Object[] values = list.getSelectedValues();

            if (values != null && values.length > 0)
            {
                transferable = createTransferable(values);
                dragging = true;
                lastY = (int) e.getDragOrigin().getY();
            }

        }

        public void mouseReleased(final MouseEvent e)
        {

            // Makes one last move at the release point, then ends the drag, clears the selection
            // and restores the cursor.
            if (dragging)
            {
                mouseDragged(e);
                dragging = false;
                transferable = null;
                list.clearSelection();
                list.setCursor(null);
            }

        }

        public void mouseEntered(final MouseEvent e)
        {
            // A drag that comes back into the list moves the entries at once, with no need for
            // further motion.
            mouseDragged(e);
        }

        public void mouseExited(final MouseEvent e)
        {
            // Recording the exit height lets the cursor direction stay correct when the pointer
            // comes back.
            if (dragging)
            {
                lastY = e.getY();
                list.setCursor(null);
            }
        }

        public void mouseDragged(final MouseEvent e)
        {

            if (dragging)
            {

                // set the appropriate cursor
                Cursor cursor;
                // A smaller height than last time means upward motion; for example from 40 to 25
                // shows the up cursor.
                if (e.getY() < lastY)
                    cursor = DRAG_UP_CURSOR;
                else
                    cursor = DRAG_DOWN_CURSOR;
                lastY = e.getY();
                list.setCursor(cursor);

                // drag our values to the new location if possible
                if (transferable != null)
                {
                    try
                    {
                        if (transferable.isDataFlavorSupported(getSupportedDataFlavor()))
                        {
                            // Positions that map to no row are skipped, and transfer exceptions
                            // are ignored, so a failed move leaves the list unchanged.
                            final int destinationIndex = list.locationToIndex(e.getPoint());
                            if (destinationIndex >= 0)
                            {
                                doDrag(destinationIndex, transferable.getTransferData(getSupportedDataFlavor()));
                            }
                        }
                    } catch (IOException e1)
                    {
                    } catch (UnsupportedFlavorException e1)
                    {
                    }
                }
            }
        }

        protected Transferable createTransferable(final Object[] value)
        {
            return GenericTransferable.createTransferable(getSupportedDataFlavor(), value);
        }

        protected DataFlavor getSupportedDataFlavor()
        {
            return ACCESS_FLAVOR;
        }

        protected void doDrag(final int destinationIndex, final Object value)
        {

            // Every moved entry is removed and re-inserted at the destination, last one first,
            // which keeps their order. For example in [A,B,C,D], moving [B,C] to 0 gives [C,A,B,D]
            // and then [B,C,A,D], with rows 0 to 1 selected. The server is only told of the new
            // order later, when the list permanently loses focus or the pane is removed.
            final Object[] accesses = (Object[]) value;
            final AccessListModel listModel = (AccessListModel) list.getModel();

            list.clearSelection();

            for (int i = accesses.length - 1; i >= 0; i--)
            {
                final Access access = (Access) accesses[i];
                listModel.removeAccess(access);
                listModel.addAccess(destinationIndex, access);
            }

            // The moved entries are selected again so the drag can continue with the same block.
            list.setSelectionInterval(destinationIndex, destinationIndex + accesses.length - 1);
        }

    }


    /**
     * Turns a double-click on the access list into an action event whose source is the list, which
     * AccessListener treats as an edit; one event object is reused and refilled for each click.
     */
    private static class AccessMouseAdapter extends MouseAdapter
    {

        private final MouseActionEvent actionEvent;
        private final ActionListener listener;

        AccessMouseAdapter(final JList list, final ActionListener l)
        {
            actionEvent = new MouseActionEvent(list, "double-click selection");
            listener = l;
        }

        public void mouseClicked(final MouseEvent e)
        {
            // Any click count above one counts, so a triple click edits again.
            if (e.getClickCount() > 1)
            {
                actionEvent.init(e);
                listener.actionPerformed(actionEvent);
            }
        }
    }


    private static class ServerInfoVerifier extends ValidatingDocument.DefaultInputVerifier
    {

        private final ServerPreferencePane pane;

        ServerInfoVerifier(final ServerPreferencePane spp)
        {
            pane = spp;
        }

        public boolean verify(final JComponent input)
        {
            // The default check is run first; only valid input, on a loaded pane that is not being
            // filled from server info, is sent through changed(). The result is returned so Swing
            // keeps focus in an invalid field.
            final boolean valid = super.verify(input);
            if (valid && pane.initialized && !pane.isInfoChanging && pane.serverInfo != null)
                pane.changed(pane.serverInfo);
            return valid;
        }

    }


    private static class ServerInfoChangeListener implements ItemListener, FocusListener, AncestorListener
    {

        /**
         * A weak reference, so listeners still attached to the components do not keep the pane in
         * memory.
         */
        private final Reference<ServerPreferencePane> paneRef;

        ServerInfoChangeListener(final ServerPreferencePane pane)
        {
            paneRef = new WeakReference<ServerPreferencePane>(pane);
        }

        // ItemEvent
        public void itemStateChanged(final ItemEvent evt)
        {
            // changed() itself refuses to send while isInfoChanging is set, so item events fired
            // by Initializer do not reach the server.
            final ServerPreferencePane pane = getPane();
            if (pane != null)
            {
                final ServerInfo serverInfo = pane.serverInfo;
                if (serverInfo != null)
                    pane.changed(serverInfo);
            }
        }

        // FocusEvent
        public void focusGained(final FocusEvent e)
        {
        }

        public void focusLost(final FocusEvent e)
        {
            // Temporary focus loss, such as switching windows, is ignored; only a permanent move
            // sends the edits.
            if (!e.isTemporary())
                changed();
        }

        // AncestorEvent
        public void ancestorAdded(final AncestorEvent event)
        {
        }

        public void ancestorRemoved(final AncestorEvent event)
        {
            // Sends pending edits when the pane is taken out of its window hierarchy, for example
            // when the preferences view switches away.
            changed();
        }

        public void ancestorMoved(final AncestorEvent event)
        {
        }

        private ServerPreferencePane getPane()
        {
            return paneRef.get();
        }

        private void changed()
        {
            // Does nothing once the pane has been collected, when there is no server info, or
            // while components are being filled.
            final ServerPreferencePane pane = getPane();
            if (pane != null)
            {
                final ServerInfo serverInfo = pane.serverInfo;
                if (serverInfo != null && !pane.isInfoChanging)
                    pane.changed(serverInfo);
            }
        }
    }

}

/*
 * Edits one NotificationInfo in a modal dialog that holds a name field, a type combo, a weekly
 * schedule grid and one card pane per notifier type that `supported` admits. Each type pane
 * implements ChangeCommiter, and every one of them is kept in `changers`. On OK or Test,
 * actionPerformed checks the name, then writes the name and schedule into the notification, or
 * into a clone for Test. It then calls commitChanges on every pane, not only the visible one, and
 * finally stores the method chosen in the combo. itemStateChanged turns the displayed label back
 * into a method id through getMethodForKey. Several panes load server data through
 * IMConnection.getProperty and stay disabled until their KaliResponse callback fills them. Callers
 * read isCancelled once the dialog has closed.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.ComboBoxPane;
import com.dalteren.gui.swing.CommunityField;
import com.dalteren.gui.swing.EnablePane;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.EditLabelDialog;
import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.LogFile;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.notify.NotificationManager;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.xml.ModemPageParser;
import com.dalteren.intermapper.xml.SMSParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class NotificationInfoDialog extends CGenericDialog implements ActionListener, ItemListener
{
  /**
   * These localized labels are both the combo items that name the cards in methodPane and the
   * input to getMethodForKey. That lookup compares them without regard to case, and the first key
   * in its chain that matches wins.
   */
  private static final String SMTPMAIL_KEY = GUIResources.getText("label","Electronic Mail (SMTP)");
  private static final String AUDIBLE_KEY = GUIResources.getText("label","Alert by Sound");
  private static final String SNMPTRAP_KEY = GUIResources.getText("label","SNMP Trap");
  private static final String SNPPPAGER_KEY = GUIResources.getText("label","Alpha-numeric Pager (Network)");
  private static final String MODEMPAGER_KEY = GUIResources.getText("label","Alpha-numeric Pager (Dialup)");
  private static final String SMS_KEY = GUIResources.getText("label", "SMS");
  private static final String WINPOPUP_KEY = GUIResources.getText("label","WinPopup");
  private static final String CMDLINE_KEY = GUIResources.getText("label","Command Line");
  private static final String POWERSHELL_KEY = GUIResources.getText("label","PowerShell");
  private static final String SYSLOG_KEY = GUIResources.getText("label","Syslog");
  private static final String GROUP_KEY = GUIResources.getText("label","Group");
  private static final String AUTOMATE_KEY = GUIResources.getText("label","AutoMate");

  /**
   * The 4-pixel empty border that every type pane sets on itself, so that all the cards share the
   * same inner margin.
   */
  private static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(4,4,4,4);

  private final JLabel icon = new JLabel();
  private final JTextField nameField = new GenericTextField(20);
  private final JButton OK = new JButton(GUIResources.getText("button","OK"));
  private final JButton cancel = new JButton(GUIResources.getText("button","Cancel"));
  private final JButton test = new JButton(GUIResources.getText("button", "Test Notifier Configuration"));
  private final JButton showResp = new JButton(GUIResources.getText("button", "Notifier Responsibilities..."));

  /**
   * Holds the method id. It starts from the notification, itemStateChanged replaces it each time
   * the combo selects a label, and actionPerformed writes it into the notification after the panes
   * commit.
   */
  private String method;
  private final Component parentPane;
  private final SchedulePane schedule;
  private final NotificationInfo notification;
  private final IMConnection connection;
  /**
   * Holds the type panes in the order they are added. actionPerformed commits them all in that
   * order. Its size also decides whether the type combo is enabled and how many rows its popup
   * shows.
   */
  private final List<ChangeCommiter> changers = new LinkedList<ChangeCommiter>();
  /**
   * Set to false only in the OK branch of actionPerformed, after a successful commit. Cancel, the
   * window close box and a failed name check leave it true.
   */
  private boolean cancelled = true;
  /**
   * Working copy of the notifier's sounds. SoundPane updates it as its combos change, and the Test
   * button on an audible notifier plays from it instead of from the notification.
   */
  private final SoundSet soundset;
  final boolean bForLinkNotifiers; // false = for devices only
  /**
   * When this is non-empty, the constructor locks the type combo as long as a method is known, and
   * actionPerformed skips the duplicate-name check.
   */
  final String knownNotiferName; // null or known name
  // non-default sounds
  // -- if false, sounds are for devices
  // -- if true, sounds are only for detection maps
  final boolean isForDetectionmap;

  /**
   * Builds the whole layout first and then the type panes. A null or empty `supported` list admits
   * every type; otherwise only the method ids it lists are admitted. `parent` supplies the owner
   * window, and its type decides whether the Group pane is offered.
   */
  public NotificationInfoDialog(final Component parent, final NotificationInfo n, final List<String> supported, final IMConnection connection, final boolean bForLinkNotifiers, final String knownNotiferName, final boolean fromDetectionMap)
  {
    super(SwingUtilities.windowForComponent(parent), GUIResources.getText("title","Configure Notifier"), true);
    this.bForLinkNotifiers = bForLinkNotifiers;
    this.knownNotiferName = knownNotiferName;
    isForDetectionmap = fromDetectionMap;

    parentPane = parent;
    notification = n;
    this.method = notification.getMethod();
    this.connection = connection;
    // Copies each stored sound of the notification into the working set. A test sound therefore
    // reflects the saved settings until SoundPane changes an entry.
    soundset = new SoundSet("test","test",connection.getMediaManager());
    soundset.setUpSound(n.getUp());
    soundset.setDownSound(n.getDown());
    soundset.setCriticalSound(n.getCritical());
    soundset.setAlarmSound(n.getAlarm());
    soundset.setWarningSound(n.getWarning());
    soundset.setOKSound(n.getOkay());
    soundset.setTrapSound(n.getTrap());
    soundset.setCriticalSound(n.getCritical());

    soundset.setMajorSound(n.getMajor());
    soundset.setMinorSound(n.getMinor());
    soundset.setNdFlowsSound(n.getNdFlows());
    soundset.setNdSchedSound(n.getNdSched());

    // Switches to document-modal after the superclass constructor, so that only the owner's window
    // tree is blocked.
    setModality(DOCUMENT_MODAL);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(false);

    // create top-level UI components
    final JPanel contentPane = new CGenericPanel(new BorderLayout(0,4));
    // Outer padding of 12 on top, 18 on the sides and 14 at the bottom around the center area and
    // the button row.
    contentPane.setBorder(BorderFactory.createEmptyBorder(12,18,14,18));

    Box tempPane, pane;

    // The left column holds the name and type controls; the schedule box is added to its right
    // further down.
    Container centerPane = new Box(BoxLayout.LINE_AXIS);
    final ComboBoxPane methodPane = new ComboBoxPane(GUIResources.getText("label","Type:"));

    pane = new Box(BoxLayout.PAGE_AXIS);
    tempPane = new Box(BoxLayout.LINE_AXIS);
    // namePanel holds the notifier icon, glue and the "Name:" label. Its width is widened later so
    // that "Name:" lines up with "Type:".
    JPanel namePanel = new CGenericPanel(null);
    namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.LINE_AXIS));
    namePanel.add(icon);
    namePanel.add(Box.createHorizontalGlue());
    namePanel.add(Box.createRigidArea(new Dimension(4,0)));
    JLabel label = new JLabel(GUIResources.getText("label","Name:"));
    label.setLabelFor(nameField);
    namePanel.add(label);
    tempPane.add(namePanel);
    tempPane.add(Box.createRigidArea(new Dimension(4,0)));
    tempPane.add(nameField);
    // Half of methodPane's right inset, added after the name field, keeps the field's right edge
    // near the combo's right edge inside methodPane.
    tempPane.add(Box.createRigidArea(new Dimension(methodPane.getInsets().right/2,0)));
    pane.add(tempPane);
    pane.add(Box.createRigidArea(new Dimension(0,4)));
    pane.add(methodPane);

    Container leftPanel = pane;

    centerPane.add(leftPanel);

    // The schedule grid is built from the stored schedule; actionPerformed reads its bitmap back
    // when committing.
    schedule = new SchedulePane(n.getSchedule());

    JPanel schedulePane = new CGenericPanel(null);
    TitledBorder titledBorder = BorderFactory.createTitledBorder(GUIResources.getText("label","Schedule:"));
    // Takes the color and font of the "Type:" label for the titled border, so that "Schedule:"
    // looks like the other labels.
    label = methodPane.getLabel();
    titledBorder.setTitleColor(label.getForeground());
    titledBorder.setTitleFont(label.getFont());
    schedulePane.setBorder(titledBorder);
    schedulePane.setLayout(new BoxLayout(schedulePane,BoxLayout.PAGE_AXIS));
    // The grid's header is added separately from the grid because the grid is placed directly in a
    // panel, not in a scroll pane that would show the header.
    schedulePane.add(schedule.getTableHeader());
    schedulePane.add(schedule);
    schedulePane.add(Box.createVerticalStrut(4));
    pane = new Box(BoxLayout.LINE_AXIS);
    pane.add(Box.createHorizontalGlue());
    final JLabel activeLabel = new JLabel(GUIResources.getText("label", "Active Hours"));
    // A ColorIcon swatch in the active color works as a legend. SetAllAction turns every slot on
    // when the label is double-clicked.
    activeLabel.setIcon(new ColorIcon(activeLabel,schedule.getActiveColor()));
    activeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    activeLabel.addMouseListener(new SetAllAction(schedule));
    pane.add(activeLabel);
    pane.add(Box.createRigidArea(new Dimension(4,0)));
    schedulePane.add(pane);
    schedulePane.add(Box.createVerticalStrut(4));

    pane = new Box(BoxLayout.LINE_AXIS);
    pane.add(Box.createHorizontalGlue());
    final JLabel inactiveLabel = new JLabel(GUIResources.getText("label", "Inactive Hours"));
    inactiveLabel.setIcon(new ColorIcon(inactiveLabel,schedule.getInactiveColor()));
    inactiveLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    // The inactive legend uses the same pattern: a swatch in the inactive color, and
    // ClearAllAction turns every slot off on a double-click.
    inactiveLabel.addMouseListener(new ClearAllAction(schedule));
    pane.add(inactiveLabel);
    pane.add(Box.createRigidArea(new Dimension(4,0)));
    schedulePane.add(pane);
    schedulePane.add(Box.createVerticalGlue());

    centerPane.add(Box.createHorizontalStrut(8));
    centerPane.add(schedulePane);

    contentPane.add(centerPane,BorderLayout.CENTER);


    // add confirmation buttons

    final Box controlPane = new Box(BoxLayout.LINE_AXIS);
    // The 2-pixel rigid areas at both ends inset the Test button and the confirmation buttons
    // slightly from the content edges.
    controlPane.add(Box.createRigidArea(new Dimension(2,0)));
    controlPane.add(test);
    controlPane.add(Box.createHorizontalStrut(12));
    // CGenericDialog's helper places OK and Cancel; the Test button and a 12-pixel strut are added
    // before them so that Test sits on the left.
    layoutConfirmationButtons(controlPane,OK,cancel);
    controlPane.add(Box.createRigidArea(new Dimension(2,0)));

    contentPane.add(controlPane,BorderLayout.PAGE_END);

    setContentPane(contentPane);
    // Pressing Enter in the dialog triggers OK, which runs the same validation and commit as a
    // click.
    getRootPane().setDefaultButton(OK);

    // The icon depends on both the method and the active flag; itemStateChanged refreshes it when
    // the type changes.
    icon.setIcon(NotificationListPane.getNotificationIcon(method, notification.isActive()));
    nameField.setText(notification.getName());
    // Makes namePanel at least as wide as the "Type:" label plus methodPane's left inset. Example:
    // a 40-pixel label and an 8-pixel inset give 48, so a namePanel that prefers 44 pixels is
    // widened to 48.
    Dimension d = methodPane.getLabel().getPreferredSize();
    int width = d.width+methodPane.getInsets().left;
    d = namePanel.getPreferredSize();
    if(width>d.width)
      d.width = width;
    namePanel.setPreferredSize(d);
    // Grows activeLabel's icon-text gap by the width difference so that both legend labels end up
    // equally wide with their swatches aligned. Example: inactive 110 pixels, active 95 and gap 4
    // give a gap of 19 and a width of 110.
    d = inactiveLabel.getPreferredSize();
    activeLabel.setIconTextGap(d.width-activeLabel.getPreferredSize().width+activeLabel.getIconTextGap());
    activeLabel.setPreferredSize(d);

    Component comp;
    String key;
    // methodID starts as the stored method id. The block that matches it replaces it with that
    // block's display key, which is what the combo selects at the end.
    String methodID=method;
    // Each type follows the same gate: a null or empty supported list admits it, otherwise its
    // method id must be in the list.
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("smtpmail"))
    {
      comp= new EMailPane(notification,connection, bForLinkNotifiers);
      key = SMTPMAIL_KEY;
      if(methodID=="smtpmail") //the pointer value, not memcmp() equality
        methodID=key;
      methodPane.add(comp,key);
      // The cast requires every pane added here to implement ChangeCommiter; commitChanges is
      // later called on each one.
      changers.add((ChangeCommiter)comp);
    }//SMTP Mail
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("smstext"))
    {
      comp= new SMSPane(notification,connection,bForLinkNotifiers);
      key = SMS_KEY;
      if(methodID=="smstext")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter) comp);
    }//SMS
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("modempager"))
    {
      comp= new PagerDialupPane(notification,connection,bForLinkNotifiers);
      key = MODEMPAGER_KEY;
      if(methodID=="modempager")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//modempager
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("snpppager"))
    {
      comp= new PagerNetworkPane(notification,connection, bForLinkNotifiers);
      key = SNPPPAGER_KEY;
      if(methodID=="snpppager")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//snpppager
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("audible"))
    {
      // Only the sound pane receives the shared soundset, the detection-map flag and this dialog.
      comp= new SoundPane(notification,connection,soundset,isForDetectionmap,this);
      key = AUDIBLE_KEY;
      if(methodID=="audible")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//audible
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("snmptrap"))
    {
      comp= new SNMPTrapPane(notification, bForLinkNotifiers);
      key = SNMPTRAP_KEY;
      if(methodID=="snmptrap")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//snmptrap
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("syslog"))
    {
      comp= new SyslogPane(notification,connection, bForLinkNotifiers);
      key = SYSLOG_KEY;
      if(methodID=="syslog")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//syslog
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("winpopup"))
    {
      comp= new WinPopupPane(notification,connection, bForLinkNotifiers);
      key = WINPOPUP_KEY;
      if(methodID=="winpopup")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//winpopup
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("cmdline"))
    {
      comp= new CmdLinePane(notification,connection, bForLinkNotifiers);
      key = CMDLINE_KEY;
      if(methodID=="cmdline")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//cmdline
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("powershell"))
    {
      // PowershellPane and AutoMatePane take no link/device flag, unlike the other panes.
      comp= new PowershellPane(notification, connection);
      key = POWERSHELL_KEY;
      if(methodID=="powershell")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }//powershell
    if(supported==null ||
       supported.isEmpty() ||
       supported.contains("automate"))
    {
      comp= new AutoMatePane(notification,connection);
      key = AUTOMATE_KEY;
      if(methodID=="automate")
        methodID=key;
      methodPane.add(comp,key);
      changers.add((ChangeCommiter)comp);
    }
    // The dialog is packed here, before the optional Group pane is added below, so the Group pane
    // does not take part in this size computation.
    pack();

    // groups are only offered when editing from the notifier list
    if(parent!=null && parent instanceof NotificationListPane)
    {
      // The Group pane needs the list pane's notifiers to offer as members, which is why it is
      // only built when the parent is a NotificationListPane.
      NotificationListPane listPane = (NotificationListPane)parent;
      if( supported==null ||
          supported.isEmpty() ||
          supported.contains("group") )
      {
        comp= new GroupPane(notification,listPane.getNotifications());
        key = GROUP_KEY;
        if(methodID=="group")
          methodID=key;
        methodPane.add(comp,key);
        changers.add((ChangeCommiter)comp);
      }//group
    }

    // attach listeners
    cancel.addActionListener(this);
    OK.addActionListener(this);
    test.addActionListener(this);
    showResp.addActionListener(this);
    initCancelButton(this.cancel);

    JComboBox methodChoice = methodPane.getComboBox();
    // The listener is attached before the selection below, so a selection that changes the combo's
    // item runs itemStateChanged and updates `method` and the icon.
    methodChoice.addItemListener(this);
    methodChoice.setSelectedItem(methodID);
    // With only one admitted type there is nothing to choose, so the combo is disabled. The popup
    // row count equals the number of panes, so all of them show without scrolling.
    methodChoice.setEnabled(changers.size()>1);
    methodChoice.setMaximumRowCount(changers.size());

    // Editing a notifier by a known name fixes its type: the current type stays visible but cannot
    // be changed.
    if(knownNotiferName!=null && !knownNotiferName.isEmpty()
      && methodID!=null && !methodID.isEmpty())
    {
      // show the method but don't let it be changed
      methodChoice.setEnabled(false);
    }

    nameField.setToolTipText(GUIResources.getText("tooltip", "Enter Notifier name"));
    methodChoice.setToolTipText(GUIResources.getText("tooltip", "Choose Notifier type"));
    schedule.setToolTipText(GUIResources.getText("tooltip","Drag or click to set schedule for this notifier"));
    test.setToolTipText(GUIResources.getText("tooltip", "Click to send a test notifier"));
  }//new NotificationInfoDialog()

  /**
   * Shared handler for Cancel, OK, Test and Notifier Responsibilities. Any source other than
   * cancel goes through the name checks and then commits. OK closes only after a successful
   * commit, and Test leaves the dialog open.
   */
  @Override
  public void actionPerformed(final ActionEvent evt)
  {
    Object source = evt.getSource();
    // Only a committed OK clears the flag. Closing the window leaves it set.
    cancelled = true;
    if(source!=cancel)
    {
      String name = nameField.getText();
      // A name made only of whitespace counts as empty. Both name checks return before any commit,
      // so the notification is untouched and the dialog stays open with focus on the name field.
      if(name==null || name.trim().length()==0)
      {
        getToolkit().beep();
        nameField.requestFocus();
        String status = GUIResources.getText("errors","Notifications can not have an empty name.");
        OptionDialogFactory.showMessageDialog(this,
          GUIResources.getText("errors","Please choose a different name."),
          MessageFormat.format(status,name),
          GUIResources.getText("errors","Invalid Name"),
          JOptionPane.WARNING_MESSAGE,
          DOCUMENT_MODAL, true);
        return;
      }//empty name, no action
      // The duplicate check only runs when a NotificationListPane opened the dialog, since the
      // names of other notifiers come from that pane.
      if(parentPane instanceof NotificationListPane)
      {
        NotificationListPane notifyPane = (NotificationListPane)parentPane;
        NotificationInfo info = notifyPane.getNotificationForName(name);
        // A name counts as taken only if it belongs to a different object than the one being
        // edited, so keeping or restoring the current name passes. A known notifier name turns the
        // check off.
        if(info!=null && info!=notification
          && (knownNotiferName==null || knownNotiferName.isEmpty()) )
        {
            getToolkit().beep();
            nameField.requestFocus();
            String status = GUIResources.getText("errors","A notification named \"{0}\" already exists.");
            OptionDialogFactory.showMessageDialog(this,
              GUIResources.getText("errors","Please choose a different name."),
              MessageFormat.format(status,name),
              GUIResources.getText("errors","Invalid Name"),
              JOptionPane.WARNING_MESSAGE,
              DOCUMENT_MODAL, true);
            return;
        }//duplicate name
      }
      // Test on an audible notifier plays locally from the working soundset. Every other Test
      // commits into a clone and sends it to the server.
      boolean onlyTesting = (source==test);
      if( onlyTesting   &&   method=="audible" )
      {
        // Plays the first sound type that has a sound, for device or detection-map use. A negative
        // result means no sound is set, so nothing plays.
        int soundType = soundset.getFirstNonEmptySoundType(isForDetectionmap);
        if(soundType>=0)
          playSound(test,connection,soundset,soundType);
      }//play sound
      else
      {
        NotificationInfo notifInfo = notification;
        if(notifInfo!=null)
        {
          // Test works on a clone, so the edited notification keeps its earlier values until OK.
          // Input errors raised while committing land on the clone.
          if(onlyTesting)
            notifInfo = notifInfo.clone();
          // Input errors are cleared before the panes commit, because a pane such as
          // PowershellPane appends errors during commitChanges and TestNotificationListener reads
          // them afterwards.
          notifInfo.clearInputError();

          notifInfo.setName(name);
          // Keeps the current active flag and takes the schedule from the grid's bitmap.
          notifInfo.setSchedule(notifInfo.isActive(),schedule.getBitmap(false));
          // Every pane commits, including panes of types that are not selected, so the
          // notification also carries the fields of the other types.
          Iterator<ChangeCommiter> itr = changers.iterator();
          while(itr.hasNext())
          {
            ChangeCommiter committer = itr.next();
            committer.commitChanges(notifInfo);
          }
          // The method is set after the panes commit, so the type chosen in the combo is what is
          // stored, whatever the pane setters wrote.
          notifInfo.setMethod(method);

          if(source==OK)
          {
            // The flag is cleared only after a full commit, so a caller that sees isCancelled()
            // false can use the edited notification.
            cancelled = false;
            setVisible(false);
            dispose();
          }//OK cmd
          else if(onlyTesting)
          {
            String nXML = notifInfo.toXML();
            // Capacity 12+25=37 covers the 18 characters of "<notificationlist>" plus the 19 of
            // "</notificationlist>", on top of the notifier's own XML.
            StringBuilder xml = new StringBuilder(12+25+nXML.length());
            xml.append("<notificationlist>").append(nXML).append("</notificationlist>");
            // The request is asynchronous; the listener gets the notifier's name and input error
            // so it can report the result after this method returns.
            connection.testNotification(new String(xml),new TestNotificationListener(this,notifInfo));
          }//test notifier
        }//notifInfo not null
      }//commit changes
    }
    else
    {
      setVisible(false);
      dispose();
    }//cancel cmd
  }//actionPerformed


// ################ Kali test notifier feedback
  private static class TestNotificationListener implements KaliEventListener
  {
    /**
     * The owner window of the result messages, and the notifier name and input error captured when
     * the test was sent.
     */
    private final Window win;
    private final String notification;
    private final String inputError;
    /**
     * Copies the name and input error of the tested clone when it is built, so later edits in the
     * dialog do not change what the report shows.
     */
    public TestNotificationListener(Window win, NotificationInfo notification)
    {
      this.win = win;
      this.notification=notification.getName();
      this.inputError=notification.getInputError();
    }

    // KALI METHODS
    @Override
    public void handleKaliResponse(KaliResponse evt)
    {
      // Plain OK shows nothing. The other codes are checked in order: 400 and above shows an error
      // dialog, OK_MESSAGE shows the server's text as information, and anything else goes to
      // KaliDebug.
      final int responseCode = evt.getResponseCode();
      final boolean okResponse = (responseCode==KaliResponse.OK);
      if(!okResponse)
      {
        if (responseCode >= 400)
        {
          String msg;
          // UNIMPLEMENTED gets a fixed explanation; any other error code shows the server's text
          // with XML escapes undone.
          if (responseCode==KaliResponse.UNIMPLEMENTED)
            msg = GUIResources.getText("errors","Notifier testing is not implemented in this version of the InterMapper server.");
          else
            msg = CUtils.unescapeXML((String)evt.getValue());
          String status = GUIResources.getText("errors","Unable to test ''{0}''.");
          // Input errors found while committing the clone, such as the Kerberos computer-name
          // check, are appended on a new line below the server's message.
          if(inputError!=null && !inputError.isEmpty())
            msg += "\n" + inputError;
          OptionDialogFactory.showMessageDialogLater(
            win, MessageFormat.format(status,this.notification), msg,
            GUIResources.getText("errors","Notification Test Error"),JOptionPane.ERROR_MESSAGE,
            DOCUMENT_MODAL, true);
        }
        else if (responseCode==KaliResponse.OK_MESSAGE) // Accepted
        {
          // show server message
          String status = GUIResources.getText("errors","''{0}'' tested.");
          // An accepted test shows the server's message, with XML escapes undone, under the title
          // "tested".
          OptionDialogFactory.showMessageDialogLater(
            win, MessageFormat.format(status,this.notification),
            CUtils.unescapeXML((String)evt.getValue()),
            GUIResources.getText("errors","Notification Test Result"),JOptionPane.INFORMATION_MESSAGE,
            DOCUMENT_MODAL, true);
        }
        else
        {
          KaliDebug.handleError(evt);
        }
      }
    }//TestNotificationListener: handleKaliResponse()

    @Override
    public void handleKaliUpdate(KaliUpdate evt) { /*nothing to do*/ }

  }//TestNotificationListener


// ################ Kali support methods
  private static void playSound(final Component c, final IMConnection connection, final SoundSet soundset, final int soundType)
  {
    // When client sound is off, it beeps and asks whether to turn sound on, switching it on if the
    // user agrees. The notification is then built and queued with the connection's
    // NotificationManager whatever the answer was.
    if(!MediaManager.getSound())
    {
      Toolkit.getDefaultToolkit().beep();
      if(NotificationManager.userWantsSoundOn(c))
        ToggleSoundAction.setSound(true);
    }//sound is off
    // getNotification may return null for a type with no sound, and then nothing is queued.
    Notification notification = soundset.getNotification(soundType,0l,0l,1l);
    if(notification!=null)
      connection.getNotificationManager().addNotification(notification);
  }


  @Override
  public void itemStateChanged(final ItemEvent evt)
  {
    // Only SELECTED events are handled, so the DESELECTED event of the previous item does not
    // change the method.
    if(evt.getStateChange()== ItemEvent.SELECTED)
    {
      String method = evt.getItem().toString();
      // getMethodForKey returns null for a label it does not know, and that null becomes the
      // method.
      this.method = getMethodForKey(method);
      icon.setIcon(NotificationListPane.getNotificationIcon(this.method,notification.isActive()));
    }//selected
  }//itemStateChanged


  public boolean isCancelled()
  {
    // True unless the OK branch of actionPerformed finished its commit.
    return cancelled;
  }


  private static String getMethodForKey(final String key)
  {
    // Compares the label with each key, ignoring case, in a fixed order and returns the method id
    // of the first match, or null when none matches.
    String method = null;
    if(key.equalsIgnoreCase(SMTPMAIL_KEY))
      method = "smtpmail";
    else if(key.equalsIgnoreCase(AUDIBLE_KEY))
      method = "audible";
    else if(key.equalsIgnoreCase(SNMPTRAP_KEY))
      method = "snmptrap";
    else if(key.equalsIgnoreCase(SNPPPAGER_KEY))
      method = "snpppager";
    else if(key.equalsIgnoreCase(MODEMPAGER_KEY))
      method = "modempager";
    else if(key.equalsIgnoreCase(SMS_KEY))
      method = "smstext";
    else if(key.equalsIgnoreCase(WINPOPUP_KEY))
      method = "winpopup";
    else if(key.equalsIgnoreCase(CMDLINE_KEY))
      method = "cmdline";
    else if(key.equalsIgnoreCase(POWERSHELL_KEY))
      method = "powershell";
    else if(key.equalsIgnoreCase(SYSLOG_KEY))
      method = "syslog";
    else if(key.equalsIgnoreCase(GROUP_KEY))
      method = "group";
    else if(key.equalsIgnoreCase(AUTOMATE_KEY))
      method = "automate";
    return method;
  }//getMethodForKey


  /** Copies the edits of one notifier type pane into a NotificationInfo. **/
  private interface ChangeCommiter
  {
    /**
     * Copies this pane's fields into n. actionPerformed calls it on every pane, in the order the
     * constructor added them, before the method is set.
     */
    void commitChanges(NotificationInfo n);
  }

  /**
   * E-mail pane. A BoundedPlainDocument calls back checkText on this pane to clean and count the
   * address list. The Edit button edits a private copy of the message, and a request for the
   * server's SMTP preferences fills in the instruction text when it returns.
   */
  private static class EMailPane extends JPanel implements ActionListener, ChangeCommiter, KaliEventListener, BoundedPlainDocument.TEXT_FILTER
  {
    /**
     * Shown until handleKaliResponse replaces it with the sender and server names read from the
     * server's preferences.
     */
    private static final String NO_SMTP_SERVER_WARNING = GUIResources.getText("errors",
        "The outgoing SMTP server and sender must be set in the E-Mail pane of the Server Settings before e-mail can be sent.");
    private final LabelPane instructions;
    private final JTextArea addressField;
    private final JButton edit;
    private final IMConnection connection;
    private NotificationMessage message;
    private final boolean bForLinkNotifiers; // false = for devices only
    /**
     * Status label under the addresses that showCheckResult fills in: blue when the list fits the
     * limits, red when it does not.
     */
    private final JLabel errorComp = new JLabel(); // check status: blue within limits, red otherwise
    /**
     * True for a server at 6.6.1 or newer. This raises the expanded-length limit and enables
     * shortening the list by grouping addresses under their domains.
     */
    final boolean serverIs661;
    final int MAX_EXPANDED_EMAIL_LEN; // =serverIs661? LONG_EXPANDED_EMAIL_661 : MAX_SHORTENED_EMAIL_LEN;
    /**
     * The stored address text may not exceed 255 characters; commitChanges cuts anything longer
     * back to whole entries.
     */
    static final int MAX_SHORTENED_EMAIL_LEN = 255;
    static final int LONG_EXPANDED_EMAIL_661 = 16384;
    final boolean hardCoded661 = false;

    EMailPane(final NotificationInfo notification, final IMConnection connection, final boolean bForLinkNotifiers)
    {
      super(new BorderLayout(0,4));

      this.connection = connection;
      this.bForLinkNotifiers = bForLinkNotifiers;
      // The server version is read once, at construction, and used for every check this pane
      // makes.
      serverIs661 = this.connection.isServerVersionNewerOrEqualTo("6.6.1");

      this.MAX_EXPANDED_EMAIL_LEN = serverIs661 ?
                                    LONG_EXPANDED_EMAIL_661 :
                                    MAX_SHORTENED_EMAIL_LEN;

      instructions = new LabelPane(NO_SMTP_SERVER_WARNING);
      addressField = new GenericTextArea(3,40);
      edit = new JButton(GUIResources.getText("button","Edit Message..."));
      if (CUtils.isMac_10_5)
        instructions.setOpaque(false);

      // Works on a copy of the message, so Edit Message changes nothing in the notification until
      // commitChanges hands the copy over.
      NotificationMessage msg = notification.getSMTPMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);

      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);

      Container header = new Box(BoxLayout.PAGE_AXIS);
      header.add(instructions);
      header.add(Box.createVerticalStrut(8));
      JLabel label = new JLabel(GUIResources.getText("label","Addresses:"));
      label.setHorizontalAlignment(SwingConstants.LEADING);
      label.setLabelFor(addressField);
      Box row = new Box(BoxLayout.LINE_AXIS);
      row.add(label);
      row.add(Box.createHorizontalGlue());
      header.add(row);
      this.add(header,BorderLayout.PAGE_START);

        // the look of "errorComp": small red text
        Font erroFont = errorComp.getFont();
        // The status font is two points below the default but not below 9. Example: 12 gives 10,
        // and 10 gives max(9, 8) = 9.
        int smallSize = erroFont.getSize() - 2;
        smallSize = Math.max(9,smallSize); //not too small
        Font smallFont = erroFont.deriveFont(erroFont.getStyle(),smallSize);
        errorComp.setForeground(Color.RED);
        errorComp.setFont(smallFont);
        errorComp.setVisible(true);
      // the document calls back checkText() on this pane
      final int localMaxLen =  serverIs661 ? 16512 : 8224;
      // The document gets the same localMaxLen that is used below to cut an overlong stored list
      // back to whole entries.
      addressField.setDocument(new BoundedPlainDocument(localMaxLen,"Addresses",this,serverIs661));
      String addresses = notification.getSMTPAddress();
      if(addresses==null)
        addresses = "";

      if (addresses.length() > 0)
      {
        if ( addresses.equals(lastCheckedResult) )
          addresses = lastCheckedText;
      }

      // Cuts a stored list that is longer than the document bound back to its last complete entry.
      if( addresses!=null &&
          addresses.length() > localMaxLen )
        addresses = ensureCompleteEmail(addresses, localMaxLen);

      // Expands a list that was stored in shortened form, with bare names grouped under a domain,
      // back to full addresses one per line before showing it.
      if( addresses!=null &&
          addresses.length() > 0 )
        addresses = restoreIfShortened(addresses);

      addressField.setText(addresses);

      addressField.setLineWrap(true);
      addressField.setWrapStyleWord(true);
      this.add(new GenericScrollPane(addressField,
                      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
                      BorderLayout.CENTER);

      final Container controlPane = new Box(BoxLayout.LINE_AXIS);
      controlPane.add(errorComp);
      controlPane.add(Box.createHorizontalGlue());
      controlPane.add(edit);
      this.add(controlPane,BorderLayout.PAGE_END);

      // The pane listens only to its Edit button, so actionPerformed does not need to check the
      // event source.
      edit.addActionListener(this);
      // request the SMTP settings shown in the instructions
      connection.getProperty("pref.email.smtp.*",this,false);

      addressField.setToolTipText(GUIResources.getText("tooltip", "Enter email addresses"));
      edit.setToolTipText(GUIResources.getText("tooltip", "Edit email message"));
    }//constructor


    private static String getDomainName(String email)
    {
      String domain="";
      final int index = email.indexOf('@');
      if(index>=0)
      {
        domain = email.substring(index);
        if(domain.endsWith(".com"))
          domain = domain.substring(0,domain.length()-4);
      }//name  excluded
      return domain;
    }//getDomainName

    private static int shortenEmailList(final List<String> emailList, final List<String> domainList,
                              final int maxTotalLen, final int maxExpandedLen, final boolean finalCheck,
                              final Point ptx)
    {
      // Packs the addresses into a shorter form in two passes. The first pass counts how many fit:
      // the first address of each new domain costs its full length, the others cost only the name.
      // The second pass moves addresses of the same domain together and replaces all but the first
      // with their name. Returns the number of entries to keep, and ptx reports the joined length.
      if(ptx!=null)
      {
        ptx.x = -1;
        ptx.y = -1;
      }//init return values

      int takenCount = 0;
      if(emailList!=null && emailList.size()>0)
      {

        final int totalCount = emailList.size();
        int tempLen =0;
        String domain = "";
        int fullExpandedLen = 0;

        // In a final check the scan stops once the estimated shortened length or the expanded
        // length passes its limit; while typing, every address is scanned.
        boolean continueAdd = !finalCheck || (tempLen<=maxTotalLen && fullExpandedLen<=maxExpandedLen);
        domainList.clear();
        while( takenCount<totalCount && continueAdd )
        {

          String email = emailList.get(takenCount);
          final int index = email.indexOf('@');
          boolean newDomain = false;
          // Expanded length counts each address plus 3, matching the per-entry cost that
          // emailArrayToList uses.
          fullExpandedLen += email.length()+3;

          if(domain.isEmpty() || !email.endsWith(domain))
          {
            final String localDomain = email.substring(index);
            if(localDomain.length()>1 && localDomain.indexOf('.')>0)
            {

              if(domainList.indexOf(localDomain)<0)
              {

                domainList.add(localDomain);
                domain = localDomain;
                newDomain = true;
                // The first address of a new domain is counted in full plus one separator, less 4
                // when the domain ends in ".com", since that suffix is dropped when shortening.
                tempLen += email.length()+1;
                if(localDomain.endsWith(".com"))
                  tempLen -= 4;
              }//new distinct domain
              else if( !domain.equals(localDomain) )
              {
                domain = localDomain;
              }//known domain, not the current one
            }//domain has a '.'
          }//not in the current domain

          // An address whose domain is already known costs only its name plus one separator,
          // because the domain is written once for the group.
          if(!newDomain)
            tempLen += index+1;

          continueAdd = !finalCheck || (tempLen<=maxTotalLen && fullExpandedLen<=maxExpandedLen);
          ++takenCount;
        }//while emails still left in list

        // The final check drops the entry that pushed the totals over a limit.
        if (finalCheck &&
          (tempLen>maxTotalLen || fullExpandedLen>=maxExpandedLen) )
          --takenCount;

        fullExpandedLen = 0; // computed again below

        // group names by domain at the front of the list
        if(takenCount>0 && domainList.size()>0)
        {
          // The second pass starts from the first address's domain and collects all later
          // addresses of that domain directly after it.
          domain = domainList.get(0);
          String email = emailList.get(0);
          if(email.indexOf('@')<0)
            email+=domain;
          domainList.clear();
          domainList.add(domain);

          int k = 1, j, insertIndex;
          while( k<takenCount && fullExpandedLen<maxExpandedLen
                && !domain.isEmpty() )
          {
            fullExpandedLen += email.length()+3;
            // The group's leading address loses a trailing ".com"; restoreIfShortened and
            // emailArrayToList add ".com" back to a domain that has no dot.
            if(email.endsWith(".com"))
            {
              email = email.substring(0,email.length()-4);
              emailList.set(k-1,email);
            }//special domain

            insertIndex = k;
            for(j=k; j<takenCount; ++j)
            {
              email = emailList.get(j);
              if(email.endsWith(domain))
              {
                fullExpandedLen += email.length()+3;
                if(insertIndex != j)
                  Collections.swap(emailList,j,insertIndex);
                final int index = email.indexOf('@');
                final String name = email.substring(0,index);
                emailList.set(insertIndex,name);
                ++insertIndex;
              }//drop the domain of this entry
            }//compact down all entries of the current domain
            domain="";
            k = insertIndex;

            // The first address after the group becomes the next group leader; k moves past it so
            // that the next loop can shorten it.
            if(k<takenCount) // still more emails to do - find next domain
            {
              email = emailList.get(k);
              int index = email.indexOf('@');
              if(index>=0 && index+1<email.length() && email.indexOf('.',index+1)>index)
              {
                domain = email.substring(index);
                if(domainList.indexOf(domain)<0)
                  domainList.add(domain);
              }//valid '@'-name found
              if(++k>=takenCount && email.endsWith(".com"))
                emailList.set(k-1,email);
            }//find next domain
          }//master while
          takenCount = k;
        }//emails and domain known at start of list

        // ptx.x is the length of the kept entries joined with one separator each, and ptx.y is the
        // expanded length without the last entry's 3 extra characters.
        if(ptx!=null)
        {
          int totalLen=0;
          for(int k=0; k<takenCount;++k)
            totalLen += emailList.get(k).length()+1;
          ptx.x = totalLen - 1;
          ptx.y = fullExpandedLen - 3;
        }//return total length
      }//emails already on list
      return takenCount;
    }//shortenEmailList

    private static void insertAtDomain(final List<String> emailList, final String email,
                                             final String atDomain, final String alterDomain)
    {
      int k=0;
      while(k<emailList.size() && !emailList.get(k).endsWith(atDomain)
            && !emailList.get(k).endsWith(alterDomain)
            )++k;
      boolean foundDomain = false;
      if (k<emailList.size()
          && (emailList.get(k).endsWith(atDomain)
            || emailList.get(k).endsWith(alterDomain)) )
      {//have a domain name at (k)
        foundDomain = true;
        ++k;//skip past this
        //now continue to a non-shortened email address
        while(k<emailList.size() && emailList.get(k).indexOf('@')<0)++k;
      }//have a domain name at (k)
      if(k<emailList.size())
      {
        emailList.add(k,email);
      }//right of the inserted email
      else
      {
        if(foundDomain)
        {
          emailList.add(email);
        }//domain found to the left
        else
        {
          // When no entry of the domain exists, the name is appended with the alternate domain, so
          // it stands as a full address.
          emailList.add(email+alterDomain); // append new domain
        }//domain to the left was not found
      }//appended at far right
    }//insertAtDomain


    /**
     * MIN_FULLEMAIL_LEN is 6, the length of the shortest address form shown. MIN_CHECKED_EMAIL_LEN
     * is 255 - (255/6)*2 - 1 = 255 - 84 - 1 = 170, which takes two characters off for each of the
     * at most 42 minimum-length addresses that fit in 255.
     */
    private static final int MIN_FULLEMAIL_LEN = "a@b.tv".length();
    private static final int MIN_CHECKED_EMAIL_LEN = MAX_SHORTENED_EMAIL_LEN
                                                     - (MAX_SHORTENED_EMAIL_LEN / MIN_FULLEMAIL_LEN) * 2 - 1;

    /**
     * The separators that are accepted between addresses. In cleanupText, when two separators
     * occur equally often, the one earlier in this string wins.
     */
    private static final String EMAIL_SEPARATORS = "\n,; \r";
    /**
     * Anchored and case-insensitive: name characters, '@', host characters, a dot and a final
     * label of 2 to 6 letters.
     */
    private static final Pattern EMAIL_ADDRESS_REGEX = Pattern.compile(
    "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE	);

        /**
         * Cache for checkText: the last cleaned input and the text returned for it. A repeated
         * input that already fits returns without being parsed again.
         */
        private String lastCheckedText = "";
        private String lastCheckedResult = "";
        /**
         * Scratch buffer shared by the helpers below. cleanupText also leaves the chosen separator
         * in it for checkText to read, so its contents matter between those two calls.
         */
        private final StringBuilder tempBuffer = new StringBuilder();
        private final List<String> tempEmailList = new ArrayList<String>();
        private final Point lengthPtx = new Point(-1,-1); //total email len and total expanded len
        private List<String> namesNDomains = null; // null until called once, then cleared
        private List<String> unusedEmails = null; // null until called once, then cleared

    /**
     * Fallback separators for getCleanedEmailCount when no single cleaned separator is known.
     */
    private static final String EMAIL_SEPARATORS_CLEARNED = "\r\n";

    private static boolean validateEmail(String email)
    {
      if(email==null || email.length()<MIN_FULLEMAIL_LEN)
        return false;

      //must have a name
      int index = email.indexOf('@');
      if(index <= 0)
        return false;

      //only one '@'
      if( email.indexOf('@',index+1)>=0)
        return false;

      Matcher matcher = EMAIL_ADDRESS_REGEX.matcher(email);
      if (matcher.find())
        return true;

      // otherwise accept a '.' after the '@' with at least two characters following
      int period = email.lastIndexOf('.');
      if( period <= index+1   //there is at least one character between
          || period > email.length()-3 //there are at least two characters after
        )
        return false;


      return true;
    }//validateEmail


    static String ensureCompleteEmail(String addresses, final int maxLen)
    {
      if(addresses!=null && addresses.length()>maxLen)
      {
        // back up to the end of the last complete entry
        int k;
        for(k=maxLen; k>=0 && EMAIL_SEPARATORS.indexOf(addresses.charAt(k))<0 ;--k)
          ;
        for(; k>=0 && EMAIL_SEPARATORS.indexOf(addresses.charAt(k))>=0  ;--k)
          ;

        if(k>=0)
          addresses = addresses.substring(0,k+1);
      }//longer than allowed

      return addresses;

    }//ensureCompleteEmail


    /**
     * Lowercases and trims the text, then replaces each run of separators
     * {\n , ; space \r} with the most frequent of them.
     * The chosen separator is left in the buffer.
     */
    private String cleanupText(final String text, StringBuilder checkBuffer)
    {
      // When checkText calls this, checkBuffer is tempBuffer. The copy loop writes address
      // characters into tempBuffer while separators are appended through checkBuffer, so both go
      // into the same builder.
      String separators;
      String newText = text;
      if(newText!=null && newText.length()>0)
      {
        newText = newText.toLowerCase();
        newText = StringUtils.trimEnds(newText, EMAIL_SEPARATORS, false);

        //find all separators
        if(checkBuffer==null)
          checkBuffer = tempBuffer;
        checkBuffer.setLength(0);
        int k;
        for(k=0;k<EMAIL_SEPARATORS.length(); ++k)
        {
          final char cch = EMAIL_SEPARATORS.charAt(k);
          // Collects each kind of separator present, in EMAIL_SEPARATORS order. With none present,
          // the buffer stays empty, which checkText reads as a single entry.
          if(newText.indexOf(cch)>=0)
            checkBuffer.append(cch);
        }
        if(checkBuffer.length()==0)
          return newText; //nothing to clean

        // With a single kind of separator and no doubled run, the text is returned as is, and the
        // buffer holds that one separator for the caller.
        if(checkBuffer.length()==1)
        {
          String sep2 = checkBuffer.toString() + checkBuffer.toString();
          if(newText.indexOf(sep2)<0)
            return newText; //only single separators, already cleaned
        }//single check

        //find the most common separator
        int maxCount=-1;
        int maxIndex=-1;
        for(k=0; k<checkBuffer.length(); ++k)
        {
          final int localCount = StringUtils.charOccurance(newText,checkBuffer.charAt(k),0,false);
          if(maxCount < localCount)
          {
            maxCount = localCount;
            maxIndex = k;
          }//new max
        }//try each separator to find most frequent
        separators = checkBuffer.toString();
        final char finalSep = checkBuffer.charAt(maxIndex);
        checkBuffer.setLength(0);

        k = 0;
        while(k<newText.length())
        {
          if(checkBuffer.length()>0)
            checkBuffer.append(finalSep);
          while(k<newText.length() && separators.indexOf(newText.charAt(k))<0 )
          {
            tempBuffer.append(newText.charAt(k));
            ++k;
          }//just copy "email" forward
          // A run of mixed separators such as "; " collapses into one finalSep.
          if(k<newText.length() && separators.indexOf(newText.charAt(k))>=0 )
          {
            ++k;
            while(k<newText.length() && separators.indexOf(newText.charAt(k))>=0 )
            {
              ++k;
            }//skip the rest of the separators
          }//found separators before "next"
        }//each entry of the string

        newText = checkBuffer.toString();
        checkBuffer.setLength(0);
        // The chosen separator is left in the buffer so that checkText can split on it.
        checkBuffer.append(finalSep); //pre-load for next use

      }//newText not null
      return newText;

    }//cleanupText()


        /**
         * Restores the domains of a list whose entries were shortened to names.
         * @param emailList the stored address list
         * @return the list with one address per line, domains restored where needed
         */
        String restoreIfShortened(String emailList)
        {
          // Only lists longer than MIN_CHECKED_EMAIL_LEN (170) are examined. Commas become
          // newlines, and the list is rebuilt only when it has fewer '@' than lines and an entry
          // without '@' is found.
          if( emailList!=null &&
              emailList.length()>MIN_CHECKED_EMAIL_LEN )
          {
            int count1 = StringUtils.charOccurance(emailList,'@', 0, false);

            if(emailList.indexOf(',')>=0)
            {
              tempBuffer.setLength(0);
              tempBuffer.append(emailList);
              StringUtils.replaceSubStrAll(tempBuffer, ",", "\n");
              emailList = tempBuffer.toString();
              tempBuffer.setLength(0);
            }

            int count2 = StringUtils.charOccurance(emailList, '\n', 0, false);
            // Fewer '@' than lines means at least one entry is a bare name. Example: three lines
            // with two '@' gives 2 < 3.
            if(count1<count2+1)
            {
              String[] emails = emailList.split("[\r\n]");
              if(emails!=null && emails.length>0)
              {
                int k;
                for(k=0; k<emails.length; ++k)
                {
                  if(emails[k]==null || emails[k].length()<=0)
                    continue; //skip
                  if(emails[k].indexOf('@')<0)
                  {
                    int index = emails[k].indexOf('@');
                    if(index<0 || emails[k].indexOf('.',index+1)<0)
                    {
                        break; //shortened entry found
                    }//partial email
                  }//no '@'
                }//each email
                if(k>=emails.length)
                  return emailList; //no shortened entries
                else
                {
                  String currDomain = "";
                  tempBuffer.setLength(0);
                  for(k=0; k<emails.length; ++k)
                  {
                    if(emails[k]!=null && emails[k].length()>0)
                    {

                      if(currDomain.isEmpty() || !emails[k].endsWith(currDomain))
                      {
                        final int index = emails[k].indexOf('@');
                        if(index >= 0)
                        {
                          currDomain = emails[k].substring(index);
                          if( currDomain.indexOf('.') < 0)
                            currDomain = currDomain + ".com";
                        }
                        if( !currDomain.isEmpty() )
                        {
                          if(index < 0)
                          {
                            emails[k] = emails[k] + currDomain;
                          }//no '@' found -- append the current domain
                          else
                          {
                            if( emails[k].indexOf('.',index+1) < 0)
                            {
                              emails[k] = emails[k] + ".com";
                            }//domain without '.'
                          }
                        }//knew the domain
                      }//not in the current domain
                      // The rebuilt list uses one newline between entries and drops empty lines.
                      if(tempBuffer.length()==0)
                        tempBuffer.append(emails[k]);
                      else
                        tempBuffer.append('\n').append(emails[k]);

                    }//non-empty entry
                  }//each email
                  emailList = tempBuffer.toString();
                  tempBuffer.setLength(0);
                  return emailList;
                }//restore
              }//emails found
            }//some are shortened
          }//long enough to have been shortened
          return emailList;
        }//restoreIfShortened


        int emailArrayToList(final List<String> emailListOut, final String[] emails, final boolean finalCheck, final Point ptx)
        {
          int takenCount = 0;
          if(ptx!=null)
          {
            ptx.x = -1;
            ptx.y = -1;
          }//init return value

          emailListOut.clear();
          if(emails!=null && emails.length>0)
          {
            int totalLen = 0;
            String currDomain = "";
            int expandedLen = 0;
            int k, index;
            for(k=0; k<emails.length; ++k)
            {
              if(emails[k]!=null && emails[k].length()>0)
              {
                index = emails[k].indexOf('@');
                // A name that comes before any known domain stays bare, so validateEmail rejects
                // it.
                if(currDomain.isEmpty())
                {
                  if(index >= 0)
                  {
                    currDomain = emails[k].substring(index);
                    if( currDomain.indexOf('.') < 0)
                      currDomain = currDomain + ".com";
                  }
                }//uninitialized domain
                else if(!emails[k].endsWith(currDomain))
                {
                  if(index < 0)
                  {
                    emails[k] = emails[k] + currDomain;
                  }//no '@' found -- append the current domain
                  else
                  {
                    currDomain = emails[k].substring(index);
                    if( currDomain.indexOf('.') < 0)
                      currDomain = currDomain + ".com";
                  }//new domain
                }//not in the current domain
                if(index >= 0)
                {
                  if( emails[k].indexOf('.',index+1) < 0 )
                  {
                   emails[k] = emails[k] + ".com";
                  }//domain without '.'
                }

                if( emailListOut.indexOf(emails[k])<0
                  && validateEmail(emails[k])
                )
                {
                  // takenCount only advances while the running expanded length still fits. Once
                  // one entry passes the limit, the later ones stay in the list but are not
                  // counted.
                  if( !finalCheck ||
                   expandedLen+emails[k].length()+3<=MAX_EXPANDED_EMAIL_LEN )
                    takenCount = emailListOut.size()+1;

                  emailListOut.add(emails[k]);
                  totalLen += emails[k].length()+1;
                  expandedLen += emails[k].length()+3;
                }//distinct, valid
              }//length ok
            }//each email
            if(ptx!=null)
            {
              ptx.x = totalLen - 1;
              ptx.y = expandedLen - 3;
            }//return total length
          }//non-null array of emails

          return takenCount;
        }//emailArrayToList

        /**
         * Shows the result of an address check in the status label.
         */
        void showCheckResult(final int takenCount, final int totalLen, final int fullTextLen,
                                    final int localMaxLen, final boolean serverIs661,
                                    final boolean shortened)
        {
          // Servers older than 6.6.1 lose two characters of the limit per address. Example: 255
          // with 10 addresses allows 235.
          final int subtract = serverIs661 ? 0 : 2*takenCount;
          final int calculatedMax = localMaxLen - subtract;

          if(!errorComp.isVisible())
            errorComp.setVisible(true);
          String statusMsg = "";
          // An empty or unparsed list is shown in red as "No email found".
          if( totalLen <= 0 )
          {
            errorComp.setForeground(Color.RED);
            statusMsg = GUIResources.getText("label","No email found.");
          }//nothing available
          else if( totalLen > calculatedMax )
          {
            errorComp.setForeground(Color.RED);

              // The red message includes the full-text length only when the list was shortened, as
              // the shortened and full lengths differ then.
              if(shortened)
              {
                String format = GUIResources.getText("label", "Shortened text {0} (>={1}) too long, full text {2}, emails {3}.");
                statusMsg = MessageFormat.format(format, totalLen,calculatedMax,fullTextLen,takenCount);
                statusMsg += " ";
              }//shortened
              else
              {
                String format = GUIResources.getText("label", "Full text {0} (>={1}) too long, emails {2}.");
                statusMsg = MessageFormat.format(format, totalLen, calculatedMax, takenCount);
              }//not shortened
          }//too long
          else
          {
            errorComp.setForeground(Color.BLUE);

            // The blue message is built by hand into tempBuffer, so this method also empties that
            // scratch buffer.
            tempBuffer.setLength(0);
            if(serverIs661 && shortened)
            {
              tempBuffer.append("Shortened text ").append(totalLen).append(" (<=").append(calculatedMax).append(")");
              tempBuffer.append(", full text ").append(fullTextLen);
            }
            else
            {
              tempBuffer.append("Full text ").append(totalLen).append(" (<=").append(calculatedMax).append(")");
            }
            tempBuffer.append(", emails ").append(takenCount).append(" ");

            statusMsg = tempBuffer.toString();
          }//within limits
          errorComp.setText(statusMsg);

        }//showCheckResult()


        /*
         * Counts the non-empty entries of a cleaned list.
         */
        static int getCleanedEmailCount(final String text, final String cleanedSeps)
        {
          int count=0;
          if( text!=null &&
              text.length()>0 )
          {
            // With one cleaned separator, the count is its number of occurrences plus one.
            // Example: "a,b,c" with "," gives 3. An empty piece between two separators is counted
            // too, unlike in the split branch.
            if(cleanedSeps!=null && cleanedSeps.length()==1)
            {
             count = 1 + StringUtils.charOccurance(text,cleanedSeps.charAt(0),0,false );
            }
            else
            {
              String separators = cleanedSeps;
              if(separators==null || separators.length()<=0)
                separators = EMAIL_SEPARATORS_CLEARNED;
              // Otherwise the text is split on the separators and only non-empty pieces are
              // counted.
              String[] emails = text.split("["+separators+"]");
              if(emails!=null && emails.length>0)
              {
                for(int k=0; k<emails.length; ++k)
                  if(emails[k]!=null&&emails[k].length()>0)
                    ++count;
              }//length other than zero
            }//several separators
          }//length other than zero

          return count;
        }//getCleanedEmailCount

        private static boolean isSmallTotalLen(final int totalLen, final int emailCount, final boolean serverIs661, final int localMaxLen)
        {
          // On 6.6.1 or newer, the raw length must fit; on older servers two characters per
          // address are added first. Example: 230 characters with 10 addresses gives 250 <= 255.
          return ((serverIs661
                    ? totalLen <= localMaxLen
                    : totalLen + 2 * emailCount <= localMaxLen ));

        }//isSmallTotalLen


    /**
     * Cleans the address list and, when needed, reduces it to valid, distinct
     * addresses that fit the length limits; on a 6.6.1 server the list may be
     * shortened by grouping names under their domains.
     * Shows the result in the status label.
     */
    @Override
    public String checkText(final String fieldName, String text, final int maxTextLen, final boolean serverIs661, final boolean finalCheck)
    {
      // The check limit is at most 255 however large the document's own bound is, since that is
      // the most that can be stored.
      final int localMaxLen =  Math.min(MAX_SHORTENED_EMAIL_LEN, maxTextLen);

      int takenCount=0;
      int totalLen = (text!=null ? text.length() : 0);
      int fullTextLen = 0;
      boolean lastEmailsShortened = false;

      // Null or empty text skips every step and is reported as "No email found", with a count of
      // 0.
      if( text!=null && totalLen>0 )
      {
        // lowercases, trims the ends and leaves the chosen separator in tempBuffer
        text = cleanupText(text,tempBuffer);
        String separators = tempBuffer.toString();
          tempBuffer.setLength(0);

        fullTextLen = totalLen = text.length();
        // Text without any separator is one entry, or none when empty. It is returned as cleaned,
        // without validation.
        if( separators.isEmpty()    // single entry
          || totalLen == 0          // empty
          )
        {
          lastCheckedText = text;
          lastCheckedResult = text;
          takenCount = (totalLen > 0 ? 1 : 0);
          showCheckResult(takenCount, totalLen, totalLen, localMaxLen, serverIs661, lastEmailsShortened);
          return text;
        }//single entry or empty

        // Unchanged text that already fits is returned at once, which avoids parsing the list
        // again on every document callback.
        if( lastCheckedText.equals(text) )
        {
          if( text.length() > 0 )
            takenCount = getCleanedEmailCount(text,separators);
          if( isSmallTotalLen(totalLen, takenCount, serverIs661, localMaxLen) )
          {
            lastCheckedResult = text;
            showCheckResult(takenCount, totalLen, fullTextLen, localMaxLen, serverIs661, lastEmailsShortened);
            return text;
          }//this value is ready for use
        }//same text as last time
        lastCheckedText = text;

        // While typing, the full parse is skipped for short text: below localMaxLen on a 6.6.1
        // server, at most MIN_CHECKED_EMAIL_LEN (170) otherwise. On older servers, text above
        // localMaxLen is passed through too, leaving the cut to the final check from
        // commitChanges.
        if(!finalCheck)
        {
          // skip the full check while typing when the text is short enough
          boolean quickProcessing =  (serverIs661 )
                                      ? fullTextLen < localMaxLen
                                      : fullTextLen <= MIN_CHECKED_EMAIL_LEN;
          int count = 0;
          if( !quickProcessing &&
              !serverIs661)
          {
            if (fullTextLen > localMaxLen)
              quickProcessing = true;
            else
            {
              takenCount = getCleanedEmailCount(text,separators);
              final int localLen = fullTextLen - 2*(count-1);
              quickProcessing = fullTextLen > localLen;
            }
          }

          // Even the quick path reports the address count and length in the status label.
          if(quickProcessing)
          {
            if(takenCount==0)
              takenCount = getCleanedEmailCount(text,separators);
            lastCheckedResult = text;
            totalLen = fullTextLen = text.length();
            showCheckResult(takenCount, totalLen, fullTextLen, localMaxLen, serverIs661, lastEmailsShortened);
            return text;
          }//quick result
        }//not the final check

        // Splits on the single separator that cleanupText chose.
        final String[] emails = text.split("["+separators+"]");
        if(emails!=null && emails.length>0)
        {
          tempEmailList.clear();
          takenCount = emailArrayToList(tempEmailList, emails, finalCheck, lengthPtx);
          totalLen = lengthPtx.x;
          int expandedLen = lengthPtx.y;

          // When every kept entry fits and the length is within the limit, the cleaned input is
          // returned as typed, not the rebuilt comma list.
          if( takenCount >= tempEmailList.size()
            && isSmallTotalLen(totalLen, takenCount, serverIs661, localMaxLen) )
          {
            lastCheckedResult = text;
            showCheckResult(takenCount, totalLen, totalLen, localMaxLen, serverIs661, false);
            return text;
          }//nothing removed and within the limit: output == input

          // Only 6.6.1 or newer servers get domain shortening, and only when the list is too long,
          // was cut, or passes the expanded limit.
          if( serverIs661 &&
              (totalLen > localMaxLen
              || takenCount < tempEmailList.size()
              || expandedLen > MAX_EXPANDED_EMAIL_LEN )
            )
          {
            if(namesNDomains==null)namesNDomains = new ArrayList<String>();
            else namesNDomains.clear();
            takenCount = shortenEmailList(tempEmailList, namesNDomains,
                                              localMaxLen, MAX_EXPANDED_EMAIL_LEN, finalCheck, lengthPtx);
            totalLen = lengthPtx.x;
            expandedLen = lengthPtx.y;
            lastEmailsShortened = true;
            // There is room for another entry only when at least one more character and two
            // expanded characters still fit.
            boolean lastEmailShortenable = totalLen+1<=localMaxLen
                                           && expandedLen+2<=MAX_EXPANDED_EMAIL_LEN;

            // In a final check, the entries cut off are set aside and tried again one by one,
            // cheapest first in spirit: minLen is the shortest name among them.
            if( finalCheck &&
              tempEmailList.size() > takenCount &&
              lastEmailShortenable
              )
            {
              // try to fit the left-over entries back in
              if(unusedEmails==null)
                unusedEmails = new ArrayList<String>();
              else
                unusedEmails.clear();
              int minLen = -1;
              while( tempEmailList.size() > takenCount )
              {
                final String email = tempEmailList.remove(takenCount);
                unusedEmails.add(email);
                final int index = email.indexOf('@');
                if(index >= 0 && (minLen < 0 || minLen > index))
                  minLen = index;
              }//move unused emails aside
              // No further attempts are made unless even the shortest leftover name would fit.
              if( totalLen+minLen <= localMaxLen
                && expandedLen+minLen+2 <= MAX_EXPANDED_EMAIL_LEN
                )
              {
                for(int k1=0;k1<unusedEmails.size() && lastEmailShortenable;++k1)
                {
                  final String email = unusedEmails.get(k1);
                  final int index = email.indexOf('@');
                  final int fullLen = email.length()+1;
                  final int addedLen = (index>=0 ? index+1 : fullLen);
                  if( totalLen+addedLen <= localMaxLen
                    && expandedLen+fullLen <= MAX_EXPANDED_EMAIL_LEN
                  )
                  {
                    // getDomainName drops ".com", so both the stripped and the ".com" form are
                    // looked up among the domains that shortenEmailList recorded.
                    final String domain =  getDomainName(email);
                    final String alterDomain = (domain.indexOf('.') < 0)
                                             ? domain + ".com"
                                             : domain;
                    if( namesNDomains.indexOf(domain) >= 0
                      || namesNDomains.indexOf(alterDomain) >= 0 )
                    {
                      insertAtDomain(tempEmailList, email.substring(0,index), domain, alterDomain);
                      expandedLen += fullLen;
                      totalLen += index+1;
                    }//known domain: insert the name only
                    else
                    {
                      if( totalLen+fullLen <= localMaxLen )
                      {
                        tempEmailList.add(email);
                        expandedLen += fullLen;
                        totalLen += fullLen;
                      }
                    }//append the full address
                    // Stops trying once not even the shortest name would still fit.
                    lastEmailShortenable = totalLen+minLen <= localMaxLen
                                         && expandedLen+minLen+2 <= MAX_EXPANDED_EMAIL_LEN;
                  }//fits
                }//each unused email
                takenCount = tempEmailList.size();
              }//room for more
            }//final check with entries left over
          }//6.6.1 server, too long

          // takenCount can run past the list after the steps above, so it is clamped before the
          // rebuild.
          takenCount = Math.min(takenCount, tempEmailList.size());

          // rebuild the text from the valid entries
          tempBuffer.setLength(0);

          // The result is joined with commas, whichever separator the input used.
          for(int k=0; k<takenCount; ++k)
          {
            if(tempBuffer.length()>0)
              tempBuffer.append(",");
            tempBuffer.append(tempEmailList.get(k));
          }//append each valid entry

          text = tempBuffer.toString();
          totalLen=tempBuffer.length();
        }//there is text to decode
      }//length other than zero

      // The output is remembered, so that the constructor and the next call can recognize text
      // this method produced.
      lastCheckedResult = text;
      showCheckResult(takenCount, totalLen, fullTextLen, localMaxLen, serverIs661, lastEmailsShortened);

      return text;
    }//checkText

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      // A pane with no stored message gets the default e-mail message on first edit. The editor
      // shows a subject field, and only non-null results replace the subject or body.
      if(message==null)
        message = NotificationInfo.createDefaultEmailMessage();
      final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
      if(editor!=null)
      {
        editor.setShowSubject(true);
        final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getSubject(),message.getMessage(),connection);
        String subject = editor.getSubject();
        if (msg!=null)
          message.setMessage(msg);
        if (subject!=null)
          message.setSubject(subject);
      }
    }//actionPerformed


    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      // Runs the full final check; whatever still exceeds 255 characters is cut back to whole
      // entries. Empty text and the message, which may be null, are stored as they are.
      String text = addressField.getText();
      if(text!=null && text.length()>0)
      {
        text = checkText("Addresses", text, MAX_SHORTENED_EMAIL_LEN, serverIs661, true);
        if(text.length()> MAX_SHORTENED_EMAIL_LEN)
          text = ensureCompleteEmail(text, MAX_SHORTENED_EMAIL_LEN);
      }

      notification.setSMTP(text, message);
    }

    @Override
    public void handleKaliResponse(final KaliResponse e)
    {
      // Only OK responses that carry a non-empty map change the instructions; errors leave the
      // default warning.
      if(e.getResponseCode()==KaliResponse.OK)
      {
        Object value = e.getValue();
        if(value instanceof Map)
        {
          @SuppressWarnings("unchecked")
          final Map<Object, Object> prefs = (Map<Object, Object>)value;
          if(!prefs.isEmpty())
          {
            String server1 = null;
            String server2 = null;
            String sender = null;
            value = prefs.get("pref.email.smtp.server1");
            String strValue = value==null ? "" : value.toString().trim();
            if(strValue.length()>0)
            {
              // A server value loses everything up to its last '@' and a trailing ":port". A colon
              // before the last ']' is kept, so a bracketed host stays whole. Example:
              // "user@relay:25" gives "relay".
              int index = strValue.lastIndexOf('@');
              String host;
              if(index>=0)
                host = strValue.substring(index+1);
              else
                host = strValue;
              index = host.lastIndexOf(':');
              if(index >= 0 && index > host.lastIndexOf(']'))
                host = host.substring(0,index);
              if(host.trim().length()>0)
                server1 = host;
            }//primary server
            value = prefs.get("pref.email.smtp.server2");
            strValue = value==null ? "" : value.toString().trim();
            if(strValue.length()>0)
            {
              int index = strValue.lastIndexOf('@');
              String host;
              if(index>=0)
                host = strValue.substring(index+1);
              else
                host = strValue;
              index = host.lastIndexOf(':');
              if(index >= 0 && index > host.lastIndexOf(']'))
                host = host.substring(0,index);
              if(host.trim().length()>0)
                server2 = host;
            }//secondary server
            value = prefs.get("pref.email.smtp.sender");
            strValue = value==null ? "" : value.toString().trim();
            if(strValue.length()>0)
              sender = strValue;
            // The instructions change only when a sender and at least one server are known. With a
            // single server, the second slot holds the secondary server so that {1} shows
            // whichever is set.
            if( (server1!=null || server2!=null) &&
                sender!=null )
            {
              String text;
              if(server1!=null && server2!=null)
                text = GUIResources.getText("label", "The notification will be sent from {0} via {1} or {2}.");
              else
              {
                text = GUIResources.getText("label", "The notification will be sent from {0} via {1}.");
                if(server1==null)
                  server1=server2;
              }
              instructions.setText(MessageFormat.format(text,sender,server1,server2));
              this.revalidate();
            }//got some info
          }//non-empty map
        }//map
      }//200 - OK!
    }//handleKaliResponse


    @Override
    public void handleKaliUpdate(final KaliUpdate e) { /* Nothing to do */ }

  }//EMailPane


  /**
   * WinPopup pane: a user or server name of at most 255 characters, plus a message edited on a
   * private copy.
   */
  private static class WinPopupPane extends JPanel implements ChangeCommiter, ActionListener
  {
    private final JTextField addressField;
    private final JButton edit;
    private NotificationMessage message;
    private final IMConnection connection;
    private final boolean bForLinkNotifiers; // false = for devices only

    WinPopupPane(final NotificationInfo notification, final IMConnection connection, final boolean bForLinkNotifiers)
    {
      super(null);
      this.bForLinkNotifiers = bForLinkNotifiers;
      this.connection = connection;
      addressField = new GenericTextField();
      edit = new JButton(GUIResources.getText("button","Edit Message..."));
      NotificationMessage msg = notification.getWinPopupMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);

      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);
      this.setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
      JLabel label = new JLabel(GUIResources.getText("label","User Name or Server:"));
      label.setLabelFor(addressField);
      Container pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(label);
      pane.add(Box.createHorizontalGlue());
      this.add(pane);
      this.add(Box.createVerticalStrut(4));
      pane = new Box(BoxLayout.LINE_AXIS);
      addressField.setDocument(new BoundedPlainDocument(255));
      addressField.setText(notification.getWinPopupID());
      pane.add(Box.createRigidArea(new Dimension(16,0)));
      pane.add(addressField);
      this.add(pane);
      this.add(Box.createVerticalStrut(8));

      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(edit);
      this.add(pane);
      this.add(Box.createVerticalGlue());
      edit.addActionListener(this);

      addressField.setToolTipText(GUIResources.getText("tooltip", "Enter user name or server name"));
      edit.setToolTipText(GUIResources.getText("tooltip", "Edit WinPopup message"));
    }//constructor


    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      // A missing message is replaced by the default page message before editing; a null result
      // from the editor keeps the old text.
      if(message==null)
        message = NotificationInfo.createDefaultPageMessage();
      final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
      if(editor!=null)
      {
        editor.setShowLabelVisibility(false);
        final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
        if (msg!=null)
          message.setMessage(msg);
      }
    }


    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      // Writes the field text and the message copy, which may still be null if Edit was never
      // pressed.
      notification.setWinPopup(addressField.getText(), message);
    }

  }//WinPopupPane


  /**
   * SNMP trap pane: the destination and community texts are stored exactly as typed, without
   * checks here.
   */
  private static class SNMPTrapPane extends JPanel implements ChangeCommiter
  {
    private final JTextField addressField;
    private final JTextField communityField;
    private final boolean bForLinkNotifiers; // false = for devices only

    SNMPTrapPane(final NotificationInfo notification, final boolean bForLinkNotifiers)
    {
      super(null);
      this.bForLinkNotifiers = bForLinkNotifiers;
      addressField = new GenericTextField();
      communityField = new CommunityField(16);

      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);
      this.setLayout(new ColumnLayout(this,4,4));
      JLabel label = new JLabel(GUIResources.getText("label","Send traps to:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(addressField);
      this.add(label);
      addressField.setText(notification.getSNMPTrapAddress());
      this.add(addressField);
      label = new JLabel(GUIResources.getText("label", "Community:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(communityField);
      this.add(label);
      communityField.setText(notification.getSNMPTrapCommunity());
      this.add(communityField);

      addressField.setToolTipText(GUIResources.getText("tooltip", "Enter IP address or DNS name"));
      communityField.setToolTipText(GUIResources.getText("tooltip", "Enter SNMP community string"));
    }//constructor


    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      notification.setSNMPTrap(addressField.getText(), communityField.getText());
    }

  }//SnmpTrapPane

  /**
   * Syslog pane: destination, facility and severity combos, and a message edited on a private
   * copy.
   */
  public static class SyslogPane extends JPanel implements ChangeCommiter, ActionListener
  {
    private final JComboBox severityChoice;
    private final JComboBox facilityChoice;
    private final JTextField addressField;
    private final JButton edit;
    private final IMConnection connection;
    private NotificationMessage message;
    private final boolean bForLinkNotifiers; // false = for devices only

    SyslogPane(final NotificationInfo notification, final IMConnection connection, final boolean forLinks)
    {
      super(new BorderLayout(0,4));
      this.connection = connection;
      this.bForLinkNotifiers = forLinks;

      severityChoice = new GenericComboBox(LogFile.SYSLOG_SEVERITIES);
      facilityChoice = new GenericComboBox(LogFile.SYSLOG_FACILITIES);
      addressField = new GenericTextField();
      edit = new JButton(GUIResources.getText("button","Edit Message..."));
      NotificationMessage msg = notification.getSyslogMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);

      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);
      Container pane = new Container();
      pane.setLayout(new ColumnLayout(pane,4,4));

      JLabel label = new JLabel(GUIResources.getText("label","Send syslog messages to:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(addressField);
      pane.add(label);
      addressField.setText(notification.getSyslogAddress());
      pane.add(addressField);

      label = new JLabel(GUIResources.getText("label", "Facility:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(facilityChoice);
      pane.add(label);
      // A stored facility or severity is selected only when present; otherwise the combo keeps its
      // first entry.
      Object selection = notification.getSyslogFacility();
      if(selection!=null)
        facilityChoice.setSelectedItem(selection);
      pane.add(facilityChoice);

      label = new JLabel(GUIResources.getText("label", "Severity:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(severityChoice);
      pane.add(label);
      selection = notification.getSyslogSeverity();
      if(selection!=null)
        severityChoice.setSelectedItem(selection);
      pane.add(severityChoice);

      this.add(pane,BorderLayout.CENTER);
      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(edit);
      this.add(pane,BorderLayout.PAGE_END);
      edit.setMaximumSize(edit.getPreferredSize());
      edit.addActionListener(this);

      addressField.setToolTipText(GUIResources.getText("tooltip", "Enter IP address or DNS name"));
      facilityChoice.setToolTipText(GUIResources.getText("tooltip", "Choose a syslog facility code"));
      severityChoice.setToolTipText(GUIResources.getText("tooltip", "Choose a syslog severity level"));
      edit.setToolTipText(GUIResources.getText("tooltip", "Edit syslog message"));
    }//constructor


    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      if(message==null)
        message = NotificationInfo.createDefaultSyslogMessage();
      final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
      if(editor!=null)
      {
        editor.setShowLabelVisibility(false);
        final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
        if (msg!=null)
          message.setMessage(msg);
      }
    }


    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      // The casts require the facility and severity lists to contain strings.
      notification.setSyslog(addressField.getText(), (String)facilityChoice.getSelectedItem(), (String)severityChoice.getSelectedItem(), message);
    }

  }//SyslogPane


  /**
   * Dialup pager pane. It stays disabled with a wait cursor until the "modempagesettings" response
   * fills the subscriber combo. Edit Subscriber List opens ModemPageSettingsDialog, saves the
   * result to the server and loads the settings again.
   */
  private static class PagerDialupPane extends EnablePane implements ChangeCommiter, ActionListener, KaliEventListener, Runnable
  {
    private final JComboBox subscriber;
    private final JLabel service;
    private final JButton edit;
    private final JButton editList;
    private final IMConnection connection;
    private ModemPageSettings settings;
    private final NotificationInfo notification;
    private NotificationMessage message;
    private final boolean bForLinkNotifiers; // false = for devices only

    PagerDialupPane(final NotificationInfo info, final IMConnection connection, final boolean bForLinkNotifiers)
    {
      super(new BorderLayout(0,4));
      this.subscriber = new MaximumSizeComboBox();
      this.service = new JLabel();
      this.edit = new JButton(GUIResources.getText("button","Edit Message..."));
      this.editList = new JButton(GUIResources.getText("button","Edit Subscriber List..."));
      this.notification = info;
      this.connection = connection;
      this.bForLinkNotifiers = bForLinkNotifiers;
      final NotificationMessage msg = notification.getModemMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);
      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);

      Container pane = new Container();
      pane.setLayout(new ColumnLayout(pane,4,4));
      JLabel label = new JLabel(GUIResources.getText("label","Subscriber:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(subscriber);
      pane.add(label);
      pane.add(subscriber);
      label = new JLabel(GUIResources.getText("label", "Service:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(service);
      pane.add(label);
      pane.add(service);
      pane.add(Box.createHorizontalGlue());
      Container pane2 = new Box(BoxLayout.LINE_AXIS);
      pane2.add(Box.createHorizontalGlue());
      pane2.add(editList);
      pane.add(pane2);

      this.add(pane,BorderLayout.CENTER);
      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(edit);
      this.add(pane,BorderLayout.PAGE_END);
      edit.setMaximumSize(edit.getPreferredSize());
      editList.setMaximumSize(editList.getPreferredSize());
      edit.addActionListener(this);
      editList.addActionListener(this);
      subscriber.addActionListener(this);

      subscriber.setToolTipText(GUIResources.getText("tooltip", "Choose paging service subscriber"));
      editList.setToolTipText(GUIResources.getText("tooltip", "Configure pager services and subscribers"));
      edit.setToolTipText(GUIResources.getText("tooltip", "Edit notifier message"));

      subscriber.setEnabled(false);
      setEnabled(false);
      refresh();
    }//constructor


    @Override
    public void setEnabled(final boolean b)
    {
      // The child controls follow only a real change of state; the subscriber combo is enabled
      // separately, by whether any subscriber exists.
      boolean wasEnabled = isEnabled();
      super.setEnabled(b);
      if(isEnabled()!=wasEnabled)
      {
        boolean enabled = isEnabled();
        service.setEnabled(enabled);
        editList.setEnabled(enabled);
        edit.setEnabled(enabled);
      }//changed
    }//setEnabled

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      final Object source = evt.getSource();
      // The isEnabled check ignores action events fired while setModemPageSettings swaps the model
      // during loading, since that method sets the service label itself.
      if(source==subscriber && isEnabled())
      {
        final Object srv;
        final Object selectedItem = subscriber.getSelectedItem();
        if(selectedItem instanceof ModemPageSettings.Subscriber)
          srv = ((ModemPageSettings.Subscriber)selectedItem).getService();
        else
          srv = null;
        service.setText(srv==null ? GUIResources.getText("label","<Unknown>") : srv.toString());
      }//subscriber changed
      else if(source==edit)
      {
        if(message==null)
          message = NotificationInfo.createDefaultPageMessage();
        final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
        if(editor!=null)
        {
          editor.setShowLabelVisibility(false);
          final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
          if (msg!=null)
            message.setMessage(msg);
        }
      }//edit message
      else if(source==editList)
      {
        // open the settings dialog later on the event thread
        SwingUtilities.invokeLater(this);
      }//edit list
    }//actionPerformed


    // KALI METHODS
    @Override
    public void handleKaliResponse(final KaliResponse evt)
    {
      // The parser is removed as soon as the response arrives; refresh registers it again before
      // each request.
      connection.removeTagParser("modempagesettings");
      final int responseCode = evt.getResponseCode();
      final boolean okResponse = (responseCode==KaliResponse.OK);
      if(!okResponse) //error
      {
        String title = GUIResources.getText("errors","Modem Pager Settings Error");
        String status = GUIResources.getText("errors","Unable to get modem pager settings.");
        final Object value = evt.getValue();
        String reason = (value!=null ? value.toString() : null);
        // UNDEFINED gets fixed texts. The listed codes keep the server's reason, UNIMPLEMENTED
        // shows nothing, and any other code goes to KaliDebug and still shows the reason if there
        // is one.
        switch(responseCode)
        {
          case KaliResponse.UNDEFINED:{
            status = GUIResources.getText("errors","Unable to get the modem pager settings for this InterMapper server.");
            reason = GUIResources.getText("errors","Modem pager settings are not implemented in this version of the InterMapper server.");
            title = GUIResources.getText("errors","Unimplemented Feature");
            break;}
          case KaliResponse.UNAUTHORIZED:
          case KaliResponse.NOT_FOUND:
          case KaliResponse.UNKNOWN_USER:
          case KaliResponse.BAD_PARAMETER:
          case 408:
          case KaliResponse.SERVER_ERROR: break;
          case KaliResponse.UNIMPLEMENTED: reason=null; break;
          default: { KaliDebug.handleError(evt); break; }
        }//switch
        if(reason!=null)
          OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this), status, reason,
              title, JOptionPane.ERROR_MESSAGE, DOCUMENT_MODAL, true);
      }//error
      else // OK
      {
        setModemPageSettings((ModemPageSettings)evt.getValue());
      }//OK
      // Clears the wait cursor in every case; the pane is enabled only when settings were
      // received.
      setCursor(null);
      setEnabled(okResponse);
    }//handleKaliResponse

    @Override
    public void handleKaliUpdate(final KaliUpdate evt) { /*nothing to do*/ }


    @Override
    public void run()
    {
      // Without loaded settings there is nothing to edit, so only error feedback is given on the
      // button.
      if(settings!=null)
      {
        service.setText("");
        final Window w = SwingUtilities.windowForComponent(this);
        final ModemPageSettingsDialog dialog;
        // The settings dialog is owned by this pane's dialog when there is one, otherwise by the
        // frame.
        if(w instanceof Dialog)
          dialog = new ModemPageSettingsDialog((Dialog)w,settings,connection);
        else
          dialog = new ModemPageSettingsDialog(JOptionPane.getFrameForComponent(this),settings,connection);
        WindowPositioner.setLocationRelativeTo(w, dialog);
        dialog.setVisible(true);
        if(!dialog.isCancelled())
        {
          // Saves the serialized settings that were handed to the dialog, then loads them again so
          // the combo shows what the server now holds.
          connection.setProperty("modempagesettings",settings.toXML(),new ModemPageSettingsListener(this));
          refresh();
        }//not cancelled
      }//settings known
      else
      {
        CDebug.provideErrorFeedback(this.editList);
      }//no settings yet
    }//run


    public void refresh()
    {
      // The parser must be registered before the request, so that the response value arrives as
      // the ModemPageSettings that handleKaliResponse casts.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setEnabled(false);
      connection.setTagParser("modempagesettings",new ModemPageParser());
      connection.getProperty("modempagesettings",this,false);
    }//refresh


    public void setModemPageSettings(final ModemPageSettings settings)
    {
      this.settings = settings;
      final List<Object> subscriberlist = new ArrayList<Object>(20);
      final Iterator<?> itr = settings.subscriberIterator();
      while(itr.hasNext())
        subscriberlist.add(itr.next());
      // An empty list gets an italic placeholder string, and the combo is disabled so it cannot be
      // chosen. Otherwise the font is reset to plain.
      boolean emptyList = subscriberlist.isEmpty();
      Font f = subscriber.getFont();
      if(emptyList)
      {
        subscriberlist.add(GUIResources.getText("label","No subscribers configured"));
        if((f.getStyle()&Font.ITALIC)==0)
          f = f.deriveFont(Font.ITALIC);
      }//empty
      else
      {
        if(f.getStyle()!=Font.PLAIN)
          f = f.deriveFont(Font.PLAIN);
      }//not empty

      subscriber.setFont(f);
      final GenericComboBoxModel model = new GenericComboBoxModel(subscriberlist);
      subscriber.setModel(model);
      subscriber.setEnabled(!emptyList);

      // Selects the subscriber named by the stored modem id; if there is none, the model's current
      // selection is used when it is a subscriber.
      ModemPageSettings.Subscriber sub = settings.findSubscriberByName(notification.getModemID());
      if(sub==null)
      {
        final Object item = model.getSelectedItem();
        if(item instanceof ModemPageSettings.Subscriber)
          sub = (ModemPageSettings.Subscriber)item;
      }//couldn't find correct subscriber
      model.setSelectedItem(sub);

      final ModemPageSettings.Service svc = sub!=null ? sub.getService() : null;
      service.setText(svc==null ? GUIResources.getText("label","<Unknown>") : svc.toString());
    }//setModemPageSettings


    @Override
    public void commitChanges(final NotificationInfo notifInfo)
    {
      String id;
      final Object selectedItem = subscriber.getSelectedItem();
      // The placeholder string is not a subscriber, so an empty id is stored then.
      if(selectedItem instanceof ModemPageSettings.Subscriber)
        id = selectedItem.toString();
      else
        id = "";
      notifInfo.setModem(id,message);
    }


    /**
     * Reports only failures of the save. The window is taken when the listener is built, since the
     * pane may no longer be shown when the response arrives.
     */
    private static class ModemPageSettingsListener implements KaliEventListener
    {
      private final Window win;
      ModemPageSettingsListener(final Component c)
      {
        win = SwingUtilities.windowForComponent(c);
      }

      @Override
      public void handleKaliResponse(final KaliResponse evt)
      {
        final int responseCode = evt.getResponseCode();
        final boolean okResponse = (responseCode==KaliResponse.OK);
        if(!okResponse) // error
        {
          String title = GUIResources.getText("errors","Modem Page Settings Error");
          String status = GUIResources.getText("errors","Unable to set modem page settings.");
          final Object value = evt.getValue();
          String reason = (value!=null ? value.toString() : null);
          switch(responseCode)
          {
            case KaliResponse.UNDEFINED:{
              status = GUIResources.getText("errors","Unable to set the modem page settings for this InterMapper server.");
              reason = GUIResources.getText("errors","Modem page settings are not implemented in this version of the InterMapper server.");
              title = GUIResources.getText("errors","Unimplemented Feature");
              break;}
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
            case 408:
            case KaliResponse.SERVER_ERROR: break;
            case KaliResponse.UNIMPLEMENTED: reason=null; break;
            default: { KaliDebug.handleError(evt); break; }
          }//switch
          if(reason!=null)
            OptionDialogFactory.showMessageDialogLater(win, status, reason,
                title, JOptionPane.ERROR_MESSAGE, DOCUMENT_MODAL, true);
        }//error
      }//handleKaliResponse

      @Override
      public void handleKaliUpdate(final KaliUpdate evt) { /*nothing to do*/ }

    }//ModemPageSettingsListener

  }//PagerDialupPane


  /**
   * SMS pane. It works like the dialup pane but uses the "smssettings" property, SMSParser and
   * SMSSettingsDialog, and shows the chosen modem in the service label.
   */
  private static class SMSPane extends EnablePane implements ChangeCommiter, ActionListener, KaliEventListener, Runnable
  {
    private final JComboBox subscriber;
    private final JLabel service;
    private final JButton edit;
    private final JButton editList;
    private final IMConnection connection;
    private ModemPageSettings settings;

    // modem name chosen in the settings dialog
    private String savedModemName = "";

    private final NotificationInfo notification;
    private NotificationMessage message;
    private final boolean bForLinkNotifiers; // false = for devices only

    SMSPane(final NotificationInfo info, final IMConnection connection, final boolean bForLinkNotifiers)
    {
      super(new BorderLayout(0,4));
      this.subscriber = new MaximumSizeComboBox();
      this.service = new JLabel();
      this.edit = new JButton(GUIResources.getText("button","Edit Message..."));
      this.editList = new JButton(GUIResources.getText("button","Edit Recipient List..."));
      this.notification = info;
      this.connection = connection;
      this.bForLinkNotifiers = bForLinkNotifiers;
      final NotificationMessage msg = notification.getSMSMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);
      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);

      Container pane = new Container();
      pane.setLayout(new ColumnLayout(pane,4,4));
      JLabel label = new JLabel(GUIResources.getText("label","Recipient:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(subscriber);
      pane.add(label);
      pane.add(subscriber);
      label = new JLabel(GUIResources.getText("label", "Modem:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(service);
      pane.add(label);
      pane.add(service);
      pane.add(Box.createHorizontalGlue());
      Container pane2 = new Box(BoxLayout.LINE_AXIS);
      pane2.add(Box.createHorizontalGlue());
      pane2.add(editList);
      pane.add(pane2);

      this.add(pane,BorderLayout.CENTER);
      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(edit);
      this.add(pane,BorderLayout.PAGE_END);
      edit.setMaximumSize(edit.getPreferredSize());
      editList.setMaximumSize(editList.getPreferredSize());
      edit.addActionListener(this);
      editList.addActionListener(this);
      subscriber.addActionListener(this);

      edit.setToolTipText(GUIResources.getText("tooltip", "Edit SMS message"));
      subscriber.setToolTipText(GUIResources.getText("tooltip", "Choose recipient"));
      editList.setToolTipText(GUIResources.getText("tooltip", "Configure modems and recipients"));

      subscriber.setEnabled(false);
      setEnabled(false);
      refresh();
    }//constructor


    @Override
    public void setEnabled(final boolean b)
    {
      boolean wasEnabled = isEnabled();
      super.setEnabled(b);
      if(isEnabled()!=wasEnabled)
      {
        boolean enabled = isEnabled();
        service.setEnabled(enabled);
        editList.setEnabled(enabled);
        edit.setEnabled(enabled);
      }//changed
    }//setEnabled


    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      final Object source = evt.getSource();
      if(source==subscriber && isEnabled())
      {
        final Object srv;
        final Object selectedItem = subscriber.getSelectedItem();
        if(selectedItem instanceof ModemPageSettings.Subscriber)
          srv = ((ModemPageSettings.Subscriber)selectedItem).getService();
        else
          srv = null;
        service.setText(srv==null ? GUIResources.getText("label","<Unknown>") : srv.toString());
      }//subscriber changed
      else if(source==edit)
      {
        if(message==null)
          message = NotificationInfo.createDefaultPageMessage();
        final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
        if(editor!=null)
        {
          editor.setShowLabelVisibility(false);
          final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
          if (msg!=null)
            message.setMessage(msg);
        }
      }//edit message
      else if(source==editList)
      {
        // open the settings dialog later on the event thread
        SwingUtilities.invokeLater(this);
      }//edit list
    }//actionPerformed


    // KALI METHODS
    @Override
    public void handleKaliResponse(final KaliResponse evt)
    {
      connection.removeTagParser("smssettings");
      final int responseCode = evt.getResponseCode();
      final boolean okResponse = (responseCode==KaliResponse.OK);
      if(!okResponse) //error
      {
        String title = GUIResources.getText("errors","SMS Settings Error");
        String status = GUIResources.getText("errors","Unable to get SMS settings.");
        final Object value = evt.getValue();
        String reason = (value!=null ? value.toString() : null);
        switch(responseCode)
        {
          case KaliResponse.UNDEFINED:{
            status = GUIResources.getText("errors","Unable to get the SMS settings for this InterMapper server.");
            reason = GUIResources.getText("errors","SMS settings are not implemented in this version of the InterMapper server.");
            title = GUIResources.getText("errors","Unimplemented Feature");
            break;}
          case KaliResponse.UNAUTHORIZED:
          case KaliResponse.NOT_FOUND:
          case KaliResponse.UNKNOWN_USER:
          case KaliResponse.BAD_PARAMETER:
          case 408:
          case KaliResponse.SERVER_ERROR: break;
          case KaliResponse.UNIMPLEMENTED: reason=null; break;
          default: { KaliDebug.handleError(evt); break; }
        }//switch
        if(reason!=null)
          OptionDialogFactory.showMessageDialogLater(
                  SwingUtilities.windowForComponent(this),
                  status, reason,
                  title,
                  JOptionPane.ERROR_MESSAGE,
                  DOCUMENT_MODAL, true);
      }//error
      else // OK
      {
        setSMSSettings((ModemPageSettings)evt.getValue());
      }//OK
      setCursor(null);
      setEnabled(okResponse);
    }//handleKaliResponse

    @Override
    public void handleKaliUpdate(final KaliUpdate evt) { /*nothing to do*/ }


    @Override
    public void run()
    {
      if(settings!=null)
      {
        final Window w = SwingUtilities.windowForComponent(this);
        final ModemPageSettingsDialog dialog;
        if(w instanceof Dialog)
          dialog = new SMSSettingsDialog((Dialog)w,settings,connection);
        else
          dialog = new SMSSettingsDialog(JOptionPane.getFrameForComponent(this),settings,connection);
        // Reset before the dialog opens, so a name from an earlier edit is not shown after this
        // one.
        savedModemName = "";
        WindowPositioner.setLocationRelativeTo(w, dialog);
        dialog.setVisible(true);
        if(!dialog.isCancelled())
        {
          String xml = settings.toXML();
          if (xml!=null) {
            // use the SMS tag names
            xml = xml.replace("modempage","sms");
            xml = xml.replace("pagerid","smsid");
          }
          // Keeps the modem chosen in the dialog so setSMSSettings can show it when the server's
          // recipient carries no service.
          savedModemName = dialog.getServiceName();
          connection.setProperty("smssettings",xml,new SMSSettingsListener(this));
          refresh();
        }//no cancellation
      }//settings known
      else
      {
        CDebug.provideErrorFeedback(this.editList);
      }//no settings yet
    }//run


    public void refresh()
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setEnabled(false);
      connection.setTagParser("smssettings",new SMSParser());
      connection.getProperty("smssettings",this,false);
    }//refresh


    public void setSMSSettings(final ModemPageSettings settings)
    {
      this.settings = settings;
      final List<Object> subscriberlist = new ArrayList<Object>(20);
      final Iterator<?> itr = settings.subscriberIterator();
      while(itr.hasNext())
        subscriberlist.add(itr.next());
      boolean emptyList = subscriberlist.isEmpty();
      Font f = subscriber.getFont();
      if(emptyList)
      {
        subscriberlist.add(GUIResources.getText("label","No recipients configured"));
        if((f.getStyle()&Font.ITALIC)==0)
          f = f.deriveFont(Font.ITALIC);
      }//empty
      else
      {
        if(f.getStyle()!=Font.PLAIN)
          f = f.deriveFont(Font.PLAIN);
      }//not empty

      subscriber.setFont(f);
      final GenericComboBoxModel model = new GenericComboBoxModel(subscriberlist);
      subscriber.setModel(model);
      subscriber.setEnabled(!emptyList);
      // Selects the recipient named by the stored SMS id, or the model's current selection when
      // that is a recipient.
      ModemPageSettings.Subscriber sub = settings.findSubscriberByName(notification.getSMSID());
      if(sub==null)
      {
        final Object item = model.getSelectedItem();
        if(item instanceof ModemPageSettings.Subscriber)
          sub = (ModemPageSettings.Subscriber)item;
      }//couldn't find correct sms subscriber
      model.setSelectedItem(sub);

      final String s;
      final ModemPageSettings.Service svc = sub!=null ? sub.getService() : null;
      if(svc==null)
      {
        if (savedModemName.isEmpty())
          s = GUIResources.getText("label","<Unknown>");
        else
          s = savedModemName; // modem name kept from the settings dialog
      }//no service
      else //show server's modem name
        s = svc.toString();

      service.setText(s);
    }//setSMSSettings


    @Override
    public void commitChanges(final NotificationInfo notifInfo)
    {
      String id;
      final Object selectedItem = subscriber.getSelectedItem();
      if(selectedItem instanceof ModemPageSettings.Subscriber)
        id = selectedItem.toString();
      else
        id = "";
      notifInfo.setSMS(id,message);
    }


    private static class SMSSettingsListener implements KaliEventListener
    {
      private final Window win;
      SMSSettingsListener(final Component c)
      {
        win = SwingUtilities.windowForComponent(c);
      }

      @Override
      public void handleKaliResponse(final KaliResponse evt)
      {
        final int responseCode = evt.getResponseCode();
        final boolean okResponse = (responseCode==KaliResponse.OK);
        if(!okResponse) // error
        {
          String title = GUIResources.getText("errors","SMS Settings Error");
          String status = GUIResources.getText("errors","Unable to set SMS settings.");
          final Object value = evt.getValue();
          String reason = (value!=null ? value.toString() : null);
          switch(responseCode)
          {
            case KaliResponse.UNDEFINED:{
              status = GUIResources.getText("errors","Unable to set the SMS settings for this InterMapper server.");
              reason = GUIResources.getText("errors","SMS settings are not implemented in this version of the InterMapper server.");
              title = GUIResources.getText("errors","Unimplemented Feature");
              break;}
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
            case 408:
            case KaliResponse.SERVER_ERROR: break;
            case KaliResponse.UNIMPLEMENTED: reason=null; break;
            default: { KaliDebug.handleError(evt); break; }
          }//switch
          if(reason!=null)
            OptionDialogFactory.showMessageDialogLater(win, status, reason,
                title, JOptionPane.ERROR_MESSAGE, DOCUMENT_MODAL, true);
        }//error
      }//handleKaliResponse

      @Override
      public void handleKaliUpdate(final KaliUpdate evt) { /*nothing to do*/ }

    }//SMSSettingsListener

  }//SMSPane


  /**
   * Network pager pane. The pager id is stored as one string, "id@host:port", which the
   * constructor splits into three fields and commitChanges joins again.
   */
  private static class PagerNetworkPane extends JPanel implements ChangeCommiter, ActionListener
  {
    private final JTextField pagerIDField;
    private final JTextField serverField;
    private final JTextField portField;
    private final JButton edit;
    private NotificationMessage message;
    private final IMConnection connection;
    private final boolean bForLinkNotifiers; // false = for devices only

    PagerNetworkPane(final NotificationInfo notification, final IMConnection connection, final boolean bForLinkNotifiers)
    {
      super(new BorderLayout(0,4));
      this.pagerIDField = new GenericTextField();
      this.serverField = new GenericTextField();
      this.portField = new GenericTextField();
      this.edit = new JButton(GUIResources.getText("button","Edit Message..."));
      this.connection = connection;
      this.bForLinkNotifiers = bForLinkNotifiers;
      final NotificationMessage msg = notification.getSNPPMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);
      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);
      Container pane = new Container();
      pane.setLayout(new ColumnLayout(pane,4,4));
      JLabel label = new JLabel(GUIResources.getText("label","Pager ID:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(pagerIDField);
      pane.add(label);
      pane.add(pagerIDField);
      label = new JLabel(GUIResources.getText("label", "SNPP Server:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(serverField);
      pane.add(label);
      pane.add(serverField);
      label = new JLabel(GUIResources.getText("label", "SNPP Port:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(portField);
      pane.add(label);
      pane.add(portField);

      this.add(pane,BorderLayout.CENTER);
      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(edit);
      this.add(pane,BorderLayout.PAGE_END);

      // The port field accepts only integers from 1 to 65535.
      portField.setDocument(new IntegerDocument(1,65535));
      edit.setMaximumSize(edit.getPreferredSize());
      // These defaults stay unless the stored id contains '@'.
      serverField.setText(GUIResources.getText("label","<None>"));
      portField.setText("444");
      String pagerID = notification.getSNPPID();
      if(pagerID!=null)
      {
        // Splits at the first '@' and at the last ':' of the host. Example: "77@pagehost:444"
        // gives id "77", host "pagehost" and port "444"; without a colon, the port field is set to
        // "".
        int at = pagerID.indexOf('@',0);
        if(at >= 0)
        {
          pagerIDField.setText(pagerID.substring(0,at++));
          String host = pagerID.substring(at);
          String port = "";
          int colon = host.lastIndexOf(':');
          if(colon>=0)
          {
            port = host.substring(colon+1);
            host = host.substring(0,colon);
          }//possible port number
          // A bracketed host with two to seven colons inside has its brackets removed for editing.
          if(host.matches("\\[.*(?::.*){2,7}\\]"))
            host = host.substring(1,host.length()-1);
          serverField.setText(host);
          portField.setText(port);
        }//pager ID and host
      }//pager ID known
      edit.addActionListener(this);

      pagerIDField.setToolTipText(GUIResources.getText("tooltip", "Enter Network Pager ID"));
      serverField.setToolTipText(GUIResources.getText("tooltip", "Enter server address or domain name"));
      portField.setToolTipText(GUIResources.getText("tooltip", "Enter SNPP Port"));
      edit.setToolTipText(GUIResources.getText("tooltip", "Edit notifier message"));
    }//constructor

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      if(message==null)
        message = NotificationInfo.createDefaultPageMessage();
      final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
      if(editor!=null)
      {
        editor.setShowLabelVisibility(false);
        final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
        if (msg!=null)
          message.setMessage(msg);
      }
    }


    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      final StringBuilder strBuf = new StringBuilder(2*64);
      strBuf.append(pagerIDField.getText()).append('@');
      String host = serverField.getText();
      // A host with two to seven colons is wrapped in brackets, so that the port colon stays
      // unambiguous. Example: "a:b:c" is stored as "77@[a:b:c]:444", and "pagehost" as
      // "77@pagehost:444".
      if(host.matches(".*(?::.*){2,7}"))
        strBuf.append('[').append(host).append(']');
      else
        strBuf.append(host);
      strBuf.append(':').append(portField.getText());
      notification.setSNPP(new String(strBuf),message);
    }

  }//PagerNetworkPane


  /**
   * Sound pane. All the combos share one list model, which the "soundlist" response fills.
   * Changing a combo updates the working soundset and plays the choice. commitChanges writes the
   * detection-map pair or the device set, depending on the mode.
   */
  private static class SoundPane extends EnablePane implements ChangeCommiter, KaliEventListener, ActionListener
  {
    /**
     * The shared list of sound names, with NONE first, then a separator, then the server's sounds;
     * imported sounds are appended to it.
     */
    private final DefaultListModel soundlist = new DefaultListModel<String>();
    private final GenericComboBox downChoice;
    private final GenericComboBox upChoice;
    private final GenericComboBox alarmChoice;
    private final GenericComboBox warnChoice;
    private final GenericComboBox criticalChoice;
    private final GenericComboBox minorChoice;
    private final GenericComboBox majorChoice;
    private final GenericComboBox okChoice;
    private final GenericComboBox trapChoice;
    private final GenericComboBox ndFlowsChoice;
    private final GenericComboBox ndSchedChoice;
    private final JButton importButton;
    private final NotificationInfo notification;
    private final IMConnection connection;
    private final SoundSet soundset;
    private final boolean notifyOnDetecctionMap;
    private final NotificationInfoDialog hostDialog;

    SoundPane(final NotificationInfo info, final IMConnection connection, final SoundSet soundset, final boolean _notifyOnDetecctionMap, final NotificationInfoDialog dialog)
    {
      super(new BorderLayout(0,8));
      this.importButton = new JButton(GUIResources.getText("button","Import Sound..."));
      this.notification = info;
      this.connection = connection;
      this.soundset = soundset;
      notifyOnDetecctionMap = _notifyOnDetecctionMap;
      hostDialog = dialog;

      // A blank placeholder so the combos have an entry before the server answers;
      // handleKaliResponse clears it.
      soundlist.addElement("");
      refresh();
      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);

      Container soundlistPane = new Container();
      soundlistPane.setLayout(new ColumnLayout(soundlistPane,4,4));

      // The two detection combos are created and laid out in both modes.
      ndFlowsChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
      ndSchedChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
      if(info.getNdFlows()!=null)
        ndFlowsChoice.setSelectedItem(info.getNdFlows());
      if(info.getNdSched()!=null)
        ndSchedChoice.setSelectedItem(info.getNdSched());
      JLabel label = null;

      // In device mode, nine more combos are created and seven of them are laid out. The minor and
      // major combos are created but not added to the pane.
      if(!notifyOnDetecctionMap) //"for devices"
      {
        downChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        upChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        alarmChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        warnChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        criticalChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        minorChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        majorChoice = new GenericComboBox(new ListComboBoxModel(soundlist));

        okChoice = new GenericComboBox(new ListComboBoxModel(soundlist));
        trapChoice = new GenericComboBox(new ListComboBoxModel(soundlist));

        label = new JLabel(GUIResources.getText("label","DOWN:"));
        setSoundComboBox(soundlistPane,downChoice,label);
        label = new JLabel(GUIResources.getText("label","UP:"));
        setSoundComboBox(soundlistPane,upChoice,label);
        label = new JLabel(GUIResources.getText("label","Critical:"));
        setSoundComboBox(soundlistPane,criticalChoice,label);
        label = new JLabel(GUIResources.getText("label","Alarm:"));
        setSoundComboBox(soundlistPane,alarmChoice,label);
        label = new JLabel(GUIResources.getText("label","Warning:"));
        setSoundComboBox(soundlistPane,warnChoice,label);
        label = new JLabel(GUIResources.getText("label","OK:"));
        setSoundComboBox(soundlistPane,okChoice,label);
        label = new JLabel(GUIResources.getText("label","Trap:"));
        setSoundComboBox(soundlistPane,trapChoice,label);
        }//notify on devices
      else
      {
        downChoice = null; upChoice = null; alarmChoice = null;
        warnChoice = null; criticalChoice = null; minorChoice = null;
        majorChoice = null; okChoice = null; trapChoice = null;
      }//notify only on detection map

      label = new JLabel(GUIResources.getText("label","By Flows:"));
      setSoundComboBox(soundlistPane,ndFlowsChoice,label);
      label = new JLabel(GUIResources.getText("label","By Auto-Discovery:"));
      setSoundComboBox(soundlistPane,ndSchedChoice,label);

      this.add(soundlistPane,BorderLayout.CENTER);

      Container pane = new Container();
      pane.setLayout(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
      importButton.addActionListener(this);
      pane.add(importButton);
      this.add(pane,BorderLayout.PAGE_END);

      String tooltip = GUIResources.getText("tooltip", "Choose sound");
      // setComponentToolTip skips the null combos of detection-map mode.
      setComponentToolTip(downChoice, tooltip);
      setComponentToolTip(upChoice,tooltip);
      setComponentToolTip(alarmChoice,tooltip);
      setComponentToolTip(warnChoice,tooltip);
      setComponentToolTip(criticalChoice,tooltip);
      setComponentToolTip(okChoice,tooltip);
      setComponentToolTip(trapChoice,tooltip);
      setComponentToolTip(minorChoice,tooltip);
      setComponentToolTip(majorChoice,tooltip);
      setComponentToolTip(ndFlowsChoice,tooltip);
      setComponentToolTip(ndSchedChoice,tooltip);
      importButton.setToolTipText(GUIResources.getText("tooltip", "Import sound from file"));
    }//constructor


    void setSoundComboBox(Container containerPane, GenericComboBox combBox, JLabel label)
    {
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(combBox);
      containerPane.add(label);
      // The combo draws separator entries, and its minimum size equals its preferred size so
      // ColumnLayout cannot squeeze it.
      combBox.setUseSeparator(true);
      combBox.setMinimumSize(combBox.getPreferredSize());
      containerPane.add(combBox);
    }//setSoundComboBox


    private static void setComponentToolTip(final JComponent jcomp, final String toolTip)
    {
      // Null combos, the device combos in detection-map mode, are skipped.
      if(jcomp!=null && jcomp.isVisible())
        jcomp.setToolTipText(toolTip);
    }//setComponentToolTip


    private static void setComboBoxSelection(final JComboBox combo, Object selected, Object defValue)
    {
      // A non-empty stored name is selected; a null or empty name selects the default instead.
      if(combo!=null && combo.isVisible())
      {
        boolean goodValue = false;
        if(selected!=null)
        {
          final String selStr = selected.toString();
          if(!selStr.isEmpty())
          {
            combo.setSelectedItem(selected);
            goodValue = true;
          }//non-empty sound
        }//sound to pre-select

        if(!goodValue && defValue!=null)
          combo.setSelectedItem(defValue);
      }//combo-box present
    }//setComboBoxSelection


    @Override
    public void handleKaliResponse(final KaliResponse evt)
    {
      final int responseCode = evt.getResponseCode();
      final boolean okResponse = (responseCode==KaliResponse.OK);
      // The list is rebuilt from scratch with NONE first, so it matches the server's answer.
      soundlist.clear();
      soundlist.addElement(GenericComboBoxModel.NONE);
      if(!okResponse) //error
      {
        String title = GUIResources.getText("errors","Sound List Error");
        String status = GUIResources.getText("errors","Unable to get sound list.");
        final Object value = evt.getValue();
        String reason = (value!=null ? value.toString() : null);
        switch(responseCode)
        {
          case KaliResponse.UNDEFINED:{
            status = GUIResources.getText("errors","Unable to get the list of sounds for this InterMapper server.");
            reason = GUIResources.getText("errors","Sound list is not implemented in this version of the InterMapper server.");
            title = GUIResources.getText("errors","Unimplemented Feature");
            break;}
          case KaliResponse.UNAUTHORIZED:
          case KaliResponse.NOT_FOUND:
          case KaliResponse.UNKNOWN_USER:
          case KaliResponse.BAD_PARAMETER:
          case 408:
          case KaliResponse.SERVER_ERROR: break;
          case KaliResponse.UNIMPLEMENTED: reason=null; break;
          default: { KaliDebug.handleError(evt); break; }
        }//switch
        if(reason!=null)
          OptionDialogFactory.showMessageDialogLater(
                  SwingUtilities.windowForComponent(this),
                  status, reason,
                  title,
                  JOptionPane.ERROR_MESSAGE,
                  DOCUMENT_MODAL, true);

        // After an error, every combo falls back to NONE.
        setComboBoxSelection(downChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(upChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(criticalChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(alarmChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(warnChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(okChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(trapChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(ndFlowsChoice,null,GenericComboBoxModel.NONE);
        setComboBoxSelection(ndSchedChoice,null,GenericComboBoxModel.NONE);
      }//error
      else // OK
      {
        Object value = evt.getValue();
        if(value!=null)
        {
          final String sounds = evt.getValue().toString();
          int eol;
          int index = 0;
          // Each line ended by '\n' is added to the list and loaded into the MediaManager.
          // Example: "a.au\nb.au\n" gives NONE, separator, a.au, b.au.
          while((eol=sounds.indexOf('\n',index))>0)
          {
            final String snd = sounds.substring(index, eol++);
            connection.getMediaManager().loadSound(snd);
            soundlist.addElement(snd);
            index = eol;
          }//each line
        }//existing value
        // With no server sounds, two sound names written into the code follow a separator;
        // otherwise the separator goes between NONE and the server's sounds.
        if(soundlist.getSize()<=1)
        {
          soundlist.addElement(GenericComboBoxModel.SEPARATOR);
          soundlist.addElement("Klaxon.au");
          soundlist.addElement("Yahoo!.au");
        }//no sounds from the server
        else
        {
          soundlist.insertElementAt(GenericComboBoxModel.SEPARATOR, 1);
        }//sounds from the server
          setComboBoxSelection(ndFlowsChoice,notification.getNdFlows(),GenericComboBoxModel.NONE);
          setComboBoxSelection(ndSchedChoice,notification.getNdSched(),GenericComboBoxModel.NONE);
        if(!notifyOnDetecctionMap)
        {
          setComboBoxSelection(downChoice,notification.getDown(),GenericComboBoxModel.NONE);
          setComboBoxSelection(upChoice,notification.getUp(),GenericComboBoxModel.NONE);
          setComboBoxSelection(criticalChoice,notification.getCritical(),GenericComboBoxModel.NONE);
          setComboBoxSelection(alarmChoice,notification.getAlarm(),GenericComboBoxModel.NONE);
          setComboBoxSelection(warnChoice,notification.getWarning(),GenericComboBoxModel.NONE);
          setComboBoxSelection(okChoice,notification.getOkay(),GenericComboBoxModel.NONE);
          setComboBoxSelection(trapChoice,notification.getTrap(),GenericComboBoxModel.NONE);

        }//default values for combos
      }//OK
      // The listeners are attached only after the selections above are made, so restoring the
      // saved sounds does not play them.
      if(notifyOnDetecctionMap)
      {
        ndFlowsChoice.addActionListener(this);
        ndSchedChoice.addActionListener(this);
      }//detection map combos
      else //"for devices"
      {
        downChoice.addActionListener(this);
        upChoice.addActionListener(this);
        criticalChoice.addActionListener(this);
        alarmChoice.addActionListener(this);
        warnChoice.addActionListener(this);
        okChoice.addActionListener(this);
        trapChoice.addActionListener(this);
      }//device combos
      setCursor(null);
      setEnabled(okResponse);
    }//handleKaliResponse

    @Override
    public void handleKaliUpdate(final KaliUpdate evt) { /*nothing to do*/ }


    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      final Object source = evt.getSource();
      if(source==importButton)
      {
        String soundName = null;
        final IMJFileDialog chooser = WindowManager.getFileDialog(SoundPane.this);
        chooser.setTitle(GUIResources.getText("title","Import Sound"));
        chooser.setMode(FileDialog.LOAD);
        chooser.setFilenameFilter(MediaManager.SOUND_FILE_FILTER);
        String fileName;
        // The file dialog is shown again after an illegal name. The loop ends on cancel, when
        // getFile returns null, or after one import attempt.
        while(true)
        {
          chooser.setVisible(true);
          fileName = chooser.getFile();
          if(fileName!=null)
          {
            try {
              // checkFileName throws IllegalArgumentException with a readable message, which the
              // warning shows.
              soundName = connection.checkFileName(fileName,true);
            }
            catch(final IllegalArgumentException iae) {
              this.getToolkit().beep();
              OptionDialogFactory.showMessageDialog(
                      SwingUtilities.windowForComponent(this),
                      GUIResources.getText("errors", "Please choose a different filename."),
                      iae.getMessage(),
                      GUIResources.getText("errors", "Illegal File Name"),
                      JOptionPane.ERROR_MESSAGE,
                      DOCUMENT_MODAL, true);
              soundName=null; // act like we were Canceled
            }//IllegalArgumentException
          }//file chosen
          if(fileName!=null && soundName==null)
            continue; // invalid name, show FileDialog again
          if(fileName!=null)
          {
            final File file = new File(chooser.getDirectory(),fileName);
            String status = null, reason = null;
            try {
              // The import runs asynchronously and its listener adds the server's answer to the
              // shared list. The sound is loaded locally right away.
              connection.importFile(soundName,file,"sound",new ImportSoundKaliListener(fileName,soundlist,connection.getMediaManager(),this));
              connection.getMediaManager().loadSound(soundName);
            }//normal
            catch( final FileNotFoundException fnf) {
              status = GUIResources.getText("errors","{0} not found.");
              status = MessageFormat.format(status,file);
              reason = GUIResources.getText("errors","The file does not exist. It may have been renamed, moved, or deleted.");
            }//FileNotFoundException
            catch( final IOException e) {
              status = GUIResources.getText("errors", "Unable to import {0}.");
              status = MessageFormat.format(status, file.getName());
              reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
              reason = MessageFormat.format(reason, file);
            }//other I/O Exception
            catch( final Throwable t) {
              CDebug.printStackTrace(t);
              status = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
              status = MessageFormat.format(status, file);
              reason = GUIResources.getText("errors", "More information about this error is available in the Client Debug Log.");
              CDebug.error("File I/O", status, t);
            }//unanticipated Throwable
            finally {
              // A file or read error from the lines above is reported once, in the finally block,
              // after all the catches.
              if(status!=null)
              {
                Toolkit.getDefaultToolkit().beep();
                OptionDialogFactory.showMessageDialog(
                        SoundPane.this,
                        status, reason,
                        GUIResources.getText("errors", "Import Error"),
                        JOptionPane.ERROR_MESSAGE,
                        DOCUMENT_MODAL,
                        true);
              }//some status to report
            }//finally
          }//selected file name
          break;
        }//until a valid filename or cancel
      }//import
      else
      {
        // A combo change sets one sound in the working soundset; NONE becomes null and plays
        // nothing. The type code passed to playSound matches the combo that changed.
        int sound = -1;
        String selected = null;
        if(notifyOnDetecctionMap)
        {
          if(source==ndFlowsChoice)
          {
            selected = (String)ndFlowsChoice.getSelectedItem();
            if(selected.equals(GenericComboBoxModel.NONE))
              selected = null;
            soundset.setNdFlowsSound(selected);
            sound = 104;
          }//
          else if(source==ndSchedChoice)
          {
            selected = (String)ndSchedChoice.getSelectedItem();
            if(selected.equals(GenericComboBoxModel.NONE))
              selected = null;
            soundset.setNdSchedSound(selected);
            sound = 105;
          }//
        }//detection map
        else if(source==downChoice)
        {
          selected = (String)downChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setDownSound(selected);
          sound = 7;
        }//
        else if(source==upChoice)
        {
          selected = (String)upChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setUpSound(selected);
          sound = 3;
        }//
        else if(source==criticalChoice)
        {
          selected = (String)criticalChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setCriticalSound(selected);
          sound = 6;
        }//
        else if(source==alarmChoice)
        {
          selected = (String)alarmChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setAlarmSound(selected);
          sound = 5;
        }//
        else if(source==warnChoice)
        {
          selected = (String)warnChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setWarningSound(selected);
          sound = 4;
        }//
        else if(source==minorChoice)
        {
          selected = (String)minorChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setMinorSound(selected);
          sound = 102;
        }//
        else if(source==majorChoice)
        {
          selected = (String)majorChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setMajorSound(selected);
          sound = 101;
        }//
        else if(source==criticalChoice)
        {
          selected = (String)criticalChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setCriticalSound(selected);
          sound = 6;
        }//
        else if(source==trapChoice)
        {
          selected = (String)trapChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setTrapSound(selected);
          sound = 1;
        }//
        else if(source==okChoice)
        {
          selected = (String)okChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          soundset.setOKSound(selected);
          sound = 0;
        }//

        if(selected!=null)
          playSound(SoundPane.this,connection,soundset,sound);
      }//sound choice
    }//actionPerformed


    public void refresh()
    {
      // Disables the pane and shows a wait cursor until handleKaliResponse answers.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setEnabled(false);
      connection.getProperty("soundlist",this,false);
    }//refresh


    @Override
    public void commitChanges(final NotificationInfo notifInfo)
    {
      // Only the combos of the current mode are written: the two detection sounds or the seven
      // device sounds.
      if(notifyOnDetecctionMap)
      {
        String selected = (String)ndFlowsChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setNdFlows(selected);
        selected = (String)ndSchedChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setNdSched(selected);
      }//detection map
      else
      {
        String selected = (String)downChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setDown(selected);

        selected = (String)upChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setUp(selected);

        // isShowing is true only while the combo is on screen, so the critical sound is written
        // only then; otherwise the stored value stays.
        if(criticalChoice.isShowing())
        {
          selected = (String)criticalChoice.getSelectedItem();
          if(selected.equals(GenericComboBoxModel.NONE))
            selected = null;
          notifInfo.setCritical(selected);
        }//critical shown

        selected = (String)alarmChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setAlarm(selected);

        selected = (String)warnChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setWarning(selected);

        selected = (String)okChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setOkay(selected);

        selected = (String)trapChoice.getSelectedItem();
        if(selected.equals(GenericComboBoxModel.NONE))
          selected = null;
        notifInfo.setTrap(selected);
      }//devices
    }//commitChanges


    /**
     * Adds the sound names the server returns after an import to the shared list and to the
     * MediaManager.
     */
    private static class ImportSoundKaliListener implements KaliEventListener
    {
      private final String file;
      private final DefaultListModel soundlist;
      private final MediaManager mediaManager;
      private final Component component;

      ImportSoundKaliListener(final String f, final DefaultListModel list, final MediaManager media, final Component c)
      {
        file = f;
        soundlist = list;
        mediaManager = media;
        component = c;
      }//constructor

      @Override
      public void handleKaliResponse(final KaliResponse evt)
      {
        final int responseCode = evt.getResponseCode();
        final boolean okResponse = (responseCode==KaliResponse.OK);
        if(!okResponse)
        {
          String title = GUIResources.getText("errors","Import Error");
          String status = GUIResources.getText("errors","Unable to import {0}.");
          status = MessageFormat.format(status,file);
          final Object value = evt.getValue();
          String reason = (value!=null ? value.toString() : null);
          switch(responseCode)
          {
            // UNDEFINED and UNIMPLEMENTED share one fixed explanation; the listed codes keep the
            // server's reason.
            case KaliResponse.UNDEFINED:
            case KaliResponse.UNIMPLEMENTED:{
              reason = GUIResources.getText("errors","This functionality is not supported in this version of the InterMapper server.");
              title = GUIResources.getText("errors","Unimplemented Feature");
              break;}
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
            case 408:
            case KaliResponse.SERVER_ERROR: break;
            default: { KaliDebug.handleError(evt); break; }
          }//switch
          if(reason!=null)
            OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(component), status, reason,
                title, JOptionPane.ERROR_MESSAGE, DOCUMENT_MODAL, true);
        }//error
        else // OK
        {
          Object value = evt.getValue();
          if(value!=null)
          {
            final String sounds = evt.getValue().toString();
            int comma;
            int index = 0;
            while((comma=sounds.indexOf('\n',index))>0)
            {
              final String snd = sounds.substring(index, comma++);
              mediaManager.loadSound(snd);
              soundlist.addElement(snd);
              index = comma;
            }//each line
            // Unlike the sound-list parser, the text after the last newline also counts as a name
            // here.
            if(index<sounds.length())
            {
              final String snd = sounds.substring(index);
              mediaManager.loadSound(snd);
              soundlist.addElement(snd);
            }//last line
          }//existing value
        }//OK
      }//handleKaliResponse

      @Override
      public void handleKaliUpdate(final KaliUpdate evt) { /*nothing to do*/ }

    }//ImportSoundKaliListener

  }//SoundPane


  private static JScrollPane wrappedByScroll(final JComponent component)
  {
    // Vertical scrolling as needed and no horizontal bar, so the wrapped text areas grow downward.
    return new GenericScrollPane(
      component,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

    /**
     * PowerShell pane. Three execution radio buttons choose where the script runs. Switching
     * between them rewrites the standard form of the command text and turns the computer name and
     * authentication fields on or off. commitChanges checks the Kerberos rule and stores the
     * chosen execution as a token.
     */
    private static class PowershellPane extends JPanel implements ChangeCommiter, ActionListener
    {
        final private static Integer TEXT_WIDTH = 24;
        final private static String RADIO_LOCAL = "Local";
        final private static String RADIO_ALERT_DEVICE = "Alerting Device";
        final private static String RADIO_OTHER_DEVICE = "Other Device";
        private static final String AUTHENTICATION_KERBEROS = "Kerberos";
        /**
         * Authentication choices; the first is selected when the notification has none.
         */
        private static final String[] authentMethods = new String[] { "Default", "Basic", "Negotiate", "NegotiateWithImplicitCredential", "Credssp",
                "Digest", "Kerberos",
        };

        private final JTextArea commandField = new GenericTextArea();
        private final JTextArea inputField = new GenericTextArea();
        private final JTextField successField = new GenericTextField();
        private final JButton edit = new JButton(GUIResources.getText("button","Edit Message..."));

        // execution: local (default) vs alerting device vs other device
        private final JLabel localLabel =     new JLabel(GUIResources.getText("label", "Execution"));
        private final JRadioButton[] localVsAlertingVsOther = {new JRadioButton(GUIResources.getText("button", "Local")),
                                                               new JRadioButton(GUIResources.getText("button", "Alerting Device")),
                                                               new JRadioButton(GUIResources.getText("button", "Other Device"))};

        // user name, password, computer name and authentication
        private final JLabel userLabel =      new JLabel(GUIResources.getText("label", "User"));
        private final JTextField userField = new JTextField(TEXT_WIDTH);
        private final JLabel passwordLabel = new JLabel(GUIResources.getText("label", "Password"));
        private final JTextField passwordField = new JPasswordField(TEXT_WIDTH);
        private final JLabel computernameLabel = new JLabel(GUIResources.getText("label", "ComputerName"));
        private final JTextField computernameField = new JTextField(TEXT_WIDTH);
        private final JLabel authenticationLabel = new JLabel(GUIResources.getText("label", "Authentication"));
        private final JComboBox<String> authenticationField = new GenericComboBox<String>(authentMethods);

        private NotificationMessage message;
        private final NotificationInfo notificationInfo;
        private final IMConnection connection;

        private static int gap = 4;
        private static int horizontalGap = 0;
        private static int verticalGap = gap;

        PowershellPane(final NotificationInfo notification, final IMConnection connection)
        {
            super(new BorderLayout(horizontalGap, verticalGap));

            this.connection = connection;
            this.notificationInfo = notification;

            // The group makes the three execution buttons exclusive.
            ButtonGroup esg = new ButtonGroup();
            esg.add(localVsAlertingVsOther[0]);
            esg.add(localVsAlertingVsOther[1]);
            esg.add(localVsAlertingVsOther[2]);

            Container pane = null;

            setOpaque(false);
            this.setBorder(DEFAULT_BORDER);

            Container controls = new Container();
            controls.setLayout( new MigLayout() );

            controls.add(localLabel, "cell 0 0");
            controls.add(localVsAlertingVsOther[0], "cell 1 0, split 3");
            controls.add(localVsAlertingVsOther[1]);
            controls.add(localVsAlertingVsOther[2]);

            controls.add(userLabel,"cell 0 1");
            controls.add(userField,"cell 1 1");
            controls.add(passwordLabel,"cell 0 2");
            controls.add(passwordField,"cell 1 2");

            controls.add(computernameLabel,"cell 0 3");
            controls.add(computernameField,"cell 1 3");

            controls.add(authenticationLabel,"cell 0 4");
            controls.add(authenticationField,"cell 1 4");
            add(controls, BorderLayout.PAGE_START);

            // Add the ActionListeners
            localVsAlertingVsOther[0].addActionListener(this);
            localVsAlertingVsOther[1].addActionListener(this);
            localVsAlertingVsOther[2].addActionListener(this);

            // The stored execution is matched without regard to case. An unknown value selects no
            // button and leaves both fields enabled.
            if(notification.getPsCmdLineExecution().equalsIgnoreCase(RADIO_LOCAL)){
                localVsAlertingVsOther[0].setSelected(true);
                computernameField.setEnabled(false);
                authenticationField.setEnabled(false);
            }else if(notification.getPsCmdLineExecution().equalsIgnoreCase("AlertingDevice")){
                localVsAlertingVsOther[1].setSelected(true);
                computernameField.setEnabled(false);
                authenticationField.setEnabled(true);
            }else if(notification.getPsCmdLineExecution().equalsIgnoreCase("OtherDevice")){
                 localVsAlertingVsOther[2].setSelected(true);
                 computernameField.setEnabled(true);
                 authenticationField.setEnabled(true);
            }

            userField.setText(notification.getPsCmdLineUser());

            passwordField.setText(notification.getPsCmdLinePassword());

            computernameField.setText(notification.getPsCmdLineComputername());

            setAuthentication(notification.getPsCmdLineAuthentication());

            final NotificationMessage msg = notification.getPsCmdLineMessage();
            if(msg!=null)
              message = new NotificationMessage(msg);

            localVsAlertingVsOther[0].setToolTipText(GUIResources.getText("tooltip", "Notifier executes on InterMapper server host"));
            localVsAlertingVsOther[1].setToolTipText(GUIResources.getText("tooltip",
                      "Notifier executes on notification event target host"));
            localVsAlertingVsOther[2].setToolTipText(GUIResources.getText("tooltip", "Notifier executes on a given device"));

            Container center = new Container();
            center.setLayout(new BorderLayout(0,0));

            pane = new Container();
            pane.setLayout(new BorderLayout(0,0));
            final String commandLabel = GUIResources.getText("label", "PowerShell arguments:");
            final JLabel commandLabelMaker = new JLabel(commandLabel);
            pane.add(commandLabelMaker,"First");
            final JScrollPane commandScroller = wrappedByScroll(commandField);
            pane.add(commandScroller,"Center");
            center.add(pane,"First");
            commandField.setText(notification.getPsCmdLine());

            pane = new Container();
            pane.setLayout(new BorderLayout(0,0));

            final String inputLabel = GUIResources.getText("label", "PowerShell command text:");
            final JLabel inputLabelMaker = new JLabel(inputLabel);
            pane.add(inputLabelMaker,"First");

            final JScrollPane inputScroller = wrappedByScroll(inputField);
            pane.add(inputScroller,"Center");
            center.add(pane,"Center");
            inputField.setText(notification.getPsCmdLineInput());

            this.add(center,"Center");
            pane = new Box(BoxLayout.LINE_AXIS);
            pane.add(Box.createHorizontalGlue());
            pane.add(edit);
            this.add(pane,BorderLayout.PAGE_END);

            edit.addActionListener(this);
        }//constructor


        /**
         * Selects the authentication method, or the default one when none is given.
         * @param method
         */
        void setAuthentication(final String method){
            // A null or empty method selects the first entry, "Default".
            if(method != null && !method.isEmpty())
              authenticationField.setSelectedItem(method);
            else
              authenticationField.setSelectedItem(authentMethods[0]);
        }

        @Override
        public void actionPerformed(final ActionEvent evt)
        {

          if("Local".equals(evt.getActionCommand())){

            // Turns the remote form back into the local form when the text matches it. Example:
            // "Invoke-Command -FilePath ./notify.ps1 -ArgumentList "${MESSAGE}"" becomes
            // "./notify.ps1 "${MESSAGE}"". Any other text is left alone.
            Pattern remoteDefaultPattern = Pattern.compile(" *Invoke-Command +-FilePath +\\./([\\w\\-]*\\w\\.ps1) +-ArgumentList +\"\\$\\{MESSAGE\\}\"",
                                                            Pattern.CASE_INSENSITIVE);
            Matcher remoteDefaultMatcher = remoteDefaultPattern.matcher(inputField.getText());
            if(remoteDefaultMatcher.find()){
              inputField.setText("./" + remoteDefaultMatcher.group(1) + " \"${MESSAGE}\"");
            }

            // The alerting-device placeholder is replaced by the hint text, because the local and
            // other-device modes need a real name or none.
            if( computernameField.getText().equalsIgnoreCase("${AlertingDevice}")){
              computernameField.setText("name or IP address");  //restore to default
            }

            computernameField.setEnabled(false);
            authenticationField.setEnabled(false);
            return;
          }
          if("Alerting Device".equals(evt.getActionCommand())){
            // The reverse rewrite: the local form "./x.ps1 "${MESSAGE}"" becomes the
            // Invoke-Command form for remote execution.
            Pattern localDefaultPattern = Pattern.compile(" *\\./([\\w\\-]*\\w\\.ps1) +\"\\$\\{MESSAGE\\}\"", Pattern.CASE_INSENSITIVE);
            Matcher localDefaultMatcher = localDefaultPattern.matcher(inputField.getText());
            if( localDefaultMatcher.find()){
              inputField.setText("Invoke-Command -FilePath ./" + localDefaultMatcher.group(1) + " -ArgumentList \"${MESSAGE}\"");
            }
            computernameField.setEnabled(false);
            authenticationField.setEnabled(true);
            return;
          }
          if("Other Device".equals(evt.getActionCommand())){
            Pattern localDefaultPattern = Pattern.compile(" *\\./([\\w\\-]*\\w\\.ps1) +\"\\$\\{MESSAGE\\}\"", Pattern.CASE_INSENSITIVE);
            Matcher localDefaultMatcher = localDefaultPattern.matcher(inputField.getText());
            if( localDefaultMatcher.find()){
              inputField.setText("Invoke-Command -FilePath ./" + localDefaultMatcher.group(1) + " -ArgumentList \"${MESSAGE}\"");
            }

            if( computernameField.getText().equalsIgnoreCase("${AlertingDevice}")){
              computernameField.setText("name or IP address");  //restore to default
            }

            computernameField.setEnabled(true);
            authenticationField.setEnabled(true);
            return;
          }
          // Any other action comes from the Edit Message button.
          if(message==null)
            message = NotificationInfo.createDefaultPageMessage();
          final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(PowershellPane.this));
          if(editor!=null)
          {
            editor.setShowLabelVisibility(false);
            final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
            if (msg!=null)
              message.setMessage(msg);
          }

        }//actionPerformed


        @Override
        public void commitChanges(final NotificationInfo notification)
        {
            // Kerberos needs a computer name, not an IP address
            String authenMethod = (String)authenticationField.getSelectedItem();
            // Only Other Device with Kerberos and a non-empty computer name that
            // CUtils.isValidAddress accepts records an input error. The commit still goes on, and
            // Test shows the error under the server's result.
            if(localVsAlertingVsOther[2].isSelected()){
               if(authenMethod != null && authenMethod.equals(AUTHENTICATION_KERBEROS)){
                 final String computerName = computernameField.getText();
                 if(computerName != null && !computerName.isEmpty()){
                    if(CUtils.isValidAddress(computerName)){
                        String reason = GUIResources.getText("errors", "Kerberos authentication requires Computer Name, not IP Address.");
                        notification.appendInputError(reason);
                    }
                 }
               }
            }

          // The stored tokens differ from the button labels: "Local", "AlertingDevice" and
          // "OtherDevice".
          String execution = RADIO_LOCAL;
          if(localVsAlertingVsOther[1].isSelected())
              execution = "AlertingDevice";
          else if(localVsAlertingVsOther[2].isSelected())
              execution = "OtherDevice";
          // For an alerting device, the "${AlertingDevice}" placeholder is stored instead of the
          // field's text.
          final String computerName = (  execution.equalsIgnoreCase("AlertingDevice") ?
                                         "${AlertingDevice}" :
                                         computernameField.getText() );
          notification.setPsCmdLine(commandField.getText(),
                                    successField.getText(),
                                    inputField.getText(),

                                    execution,
                                    userField.getText(),
                                    passwordField.getText(),
                                    computerName,
                                    authenMethod,
                                    message);
        }

    }//PowershellPane


  /**
   * Command-line pane: a command and a success text of at most 255 characters each, plus a message
   * edited on a private copy.
   */
  private static class CmdLinePane extends JPanel implements ChangeCommiter, ActionListener
  {
    private final JTextArea commandField;
    private final JTextField successField;
    private final JButton edit;
    private NotificationMessage message;
    private final IMConnection connection;
    private final boolean bForLinkNotifiers; // false = for devices only

    CmdLinePane(final NotificationInfo notification, final IMConnection connection, final boolean bForLinkNotifiers)
    {
      super(new BorderLayout(0,4));
      this.connection = connection;
      this.bForLinkNotifiers = bForLinkNotifiers;
      commandField = new GenericTextArea(3,40);
      final String commandLabel = GUIResources.getText("label", "Command:");
      final JLabel commandLabelMaker = new JLabel(commandLabel);
      successField = new GenericTextField();
      edit = new JButton(GUIResources.getText("button","Edit Message..."));

      final NotificationMessage msg = notification.getCommandLineMessage();
      if (msg!=null)
        message = new NotificationMessage(msg);

      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);
      Container pane = new Container();
      pane.setLayout(new ColumnLayout(pane,4,4));
      final String successLabel = GUIResources.getText("label", "Success:");
      final JLabel successLabelMaker = new JLabel(successLabel);
      successLabelMaker.setHorizontalAlignment(SwingConstants.TRAILING);
      successLabelMaker.setLabelFor(successField);
      successField.setDocument(new BoundedPlainDocument(255));
      successField.setText(notification.getCommandLineSuccess());
      pane.add(successLabelMaker);
      pane.add(successField);

      pane = new Container();
      pane.setLayout(new BorderLayout(0,0));
      commandLabelMaker.setLabelFor(commandField);
      commandField.setDocument(new BoundedPlainDocument(255));
      commandField.setText(notification.getCommandLine());
      commandField.setLineWrap(true);
      commandField.setWrapStyleWord(true);

      pane.add(commandLabelMaker, "First");
      pane.add(new GenericScrollPane(commandField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),BorderLayout.CENTER);
      this.add(pane, "Center");

      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(edit);
      this.add(pane, "Last");

      // The success label gets the command label's width so both labels line up.
      Dimension size = commandLabelMaker.getPreferredSize();
      successLabelMaker.setPreferredSize(size);
      edit.setMaximumSize(edit.getPreferredSize());

      edit.addActionListener(this);

      commandField.setToolTipText(GUIResources.getText("tooltip", "Enter command to be executed"));
      edit.setToolTipText(GUIResources.getText("tooltip", "Edit notifier message"));
    }//constructor


    // implement Actionlistener
    @Override
    public void actionPerformed(final ActionEvent evt)
    {
      // A missing message is replaced by the default page message; only a non-null editor result
      // changes it.
      if(message==null)
        message = NotificationInfo.createDefaultPageMessage();
      final EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(this), bForLinkNotifiers);
      if(editor!=null)
      {
        editor.setShowLabelVisibility(false);
        final String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,message.getMessage(),connection);
        if (msg!=null)
          message.setMessage(msg);
      }
    }//actionPerformed



    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      notification.setCommandLine(commandField.getText(), successField.getText(), message);
    }

  }//CmdLinePane


  /**
   * Group pane. A check list of the other notifiers, without this notifier and without audible
   * ones; commitChanges stores the IDs of the checked rows.
   */
  public static class GroupPane extends JPanel implements ChangeCommiter
  {
    private final JCheckList notifierList;

    GroupPane(final NotificationInfo notification, final Enumeration<?> notificationEnum)
    {
      super(new BorderLayout(0,4));

      Object ourID = notification.getID();
      DefaultListModel model = new DefaultListModel<NotificationInfo>();
      while(notificationEnum.hasMoreElements())
      {
        NotificationInfo notifier = (NotificationInfo)notificationEnum.nextElement();
        // Leaving out this notifier keeps a group from containing itself.
        if(ourID!=null && ourID.equals(notifier.getID()))
          continue; // can't contain self
        else if("audible".equalsIgnoreCase(notifier.getMethod()))
          continue;
        model.addElement(notifier);
      }//build list without ourself
      notifierList = new JCheckList(model);

      setOpaque(false);
      this.setBorder(DEFAULT_BORDER);
      JLabel label = new JLabel(GUIResources.getText("label","Contained notifiers:"));
      label.setLabelFor(notifierList);
      this.add(label,BorderLayout.PAGE_START);

      TableColumnModel columnModel = notifierList.getColumnModel();
      // Column 1 holds the NotificationInfo and column 0 its Boolean check box.
      TableColumn column = columnModel.getColumn(1);
      int width = -1;
      // The name column is fixed to the widest rendered name, so the list cannot be resized out of
      // shape. With no rows, the width stays -1.
      for(int i = 0; i < notifierList.getRowCount(); i++)
      {
        TableCellRenderer renderer = notifierList.getCellRenderer(i,1);
        Component comp = renderer.getTableCellRendererComponent(notifierList, notifierList.getValueAt(i,1), false, false, i, 1);
        if(comp!=null)
          width = Math.max(comp.getPreferredSize().width, width);
      }//fix the name column width to the widest name
      column.setPreferredWidth(width);
      column.setWidth(width);
      column.setMaxWidth(width);
      column.setMinWidth(width);
      column.setResizable(false);

      this.add(new GenericScrollPane(notifierList),BorderLayout.CENTER);

      List<?> currentValues = notification.getGroup();
      if(currentValues!=null && currentValues.size()>0)
      {
        int rowCount = notifierList.getRowCount();
        for(int i = 0; i<rowCount; i++)
        {
          NotificationInfo item = (NotificationInfo)notifierList.getValueAt(i,1);
          // A row is checked when its notifier's ID is among the group's stored IDs.
          if(item!=null)
            notifierList.setValueAt(currentValues.contains(item.getID()) ? Boolean.TRUE : Boolean.FALSE, i, 0);
        }//check the current members
      }//group has members

      notifierList.setToolTipText(GUIResources.getText("tooltip", "Select notifiers to associate with the group"));
    }//constructor

    @Override
    public void commitChanges(final NotificationInfo notification)
    {
      List<Object> selectedNotifiers = new LinkedList<Object>();
      int rowCount = notifierList.getRowCount();
      for(int i = 0; i<rowCount; i++)
      {
        // Only rows whose check value is Boolean.TRUE count; the IDs are stored in row order.
        if(Boolean.TRUE.equals(notifierList.getValueAt(i,0)))
        {
          NotificationInfo item = (NotificationInfo)notifierList.getValueAt(i,1);
          if(item!=null)
            selectedNotifiers.add(item.getID());
        }//selected
      }//each row
      notification.setGroup(selectedNotifiers);
    }//commitChanges()

  }//GroupPane


  /**
   * A label limited to a maximum width. When its text is cut with "...", the full text appears as
   * its tooltip.
   */
  static/*nested*/ class LimitedLabel extends JLabel
  {
   final LimitUI myUI = new LimitUI();
   boolean ellipsized = false;
   private/*nested*/ class LimitUI extends BasicLabelUI
   {
    @Override
    protected String layoutCL(
      final JLabel label, final FontMetrics fontMetrics, final String text,
      final Icon icon, final Rectangle viewR, final Rectangle iconR, final Rectangle textR){
      String result = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
      // The text counts as cut when the laid-out text differs from the original and ends in "...".
      ellipsized = !result.equals(text) && result.endsWith("...");
      return result;
    }//layoutCL()
   }//LimitUI


   public LimitedLabel(final String text, final int maxWidth) {
    // Empty or null text becomes a single space, so the label has a text line height.
    super(text!=null && !text.isEmpty() ? text : " ");
    this.setUI(myUI);
    // The maximum height is the preferred height at construction, so layouts do not stretch the
    // label vertically.
    this.setMaximumSize(new Dimension(maxWidth, getPreferredSize().height));
   }//constructor 1

   public LimitedLabel(final int maxWidth) { this(null, maxWidth); }


   @Override
   public void setText(final String text)
   {
    super.setText(text);
    // The tooltip is chosen on a later event, because `ellipsized` is only updated when the new
    // text is laid out.
    SwingUtilities.invokeLater(new Runnable() {
     @Override
     public void run() {
      if(ellipsized)
       LimitedLabel.this.setToolTipText(text);
      else
       LimitedLabel.this.setToolTipText(null);
     }//run
    });
   }//setText
  }//LimitedLabel


  /**
   * AutoMatePane shows the system name, the task path and ID (the bold one is the one used), and
   * four retry and consolidation spinners. Edit Task opens TaskDialog, and only its OK copies the
   * chosen task back into this pane.
   */
  private static class AutoMatePane extends JPanel implements ChangeCommiter, ActionListener
  {
    /**
     * Maximum width in pixels of the path and ID labels; longer text is cut and shown in a
     * tooltip.
     */
    private final static Integer TEXT_FIELD_PIXELS = 120;

    private final JButton  editTask =               new JButton(GUIResources.getText("button", "Edit Task..."));

    private final JLabel   systemLabel =           new JLabel(GUIResources.getText("label", "AutoMate System:"));
    private final JLabel   systemField =           new JLabel();

    private final JLabel   idLabel =               new JLabel(GUIResources.getText("label", "Task ID:"));
    private final JLabel   pathLabel =             new JLabel(GUIResources.getText("label", "Task Path:"));
    private final JLabel   pathField, idField;

    private final IMConnection connection;
    private NotificationMessage message;

    private String autoMateSystem, taskPath, taskId, taskPassword;
    private Boolean taskById = true;  //true => use taskId, false => use taskPath

    /**
     * Steps are 1, 5, 10 and 5, and each model requires its maximum to be a multiple of its step.
     */
    protected final JSpinner retryLimitSpinner =            new TruncatingNumberSpinner(
          new TruncatingSpinnerModel(
                NotificationInfo.AUTOMATE_RETRY_LIMIT_DEFAULT,
                NotificationInfo.AUTOMATE_RETRY_LIMIT_MIN,
                NotificationInfo.AUTOMATE_RETRY_LIMIT_MAX,
                1));

    protected final JSpinner retryIntervalSpinner =   new TruncatingNumberSpinner(
          new TruncatingSpinnerModel(
                NotificationInfo.AUTOMATE_RETRY_INTERVAL_DEFAULT,
                NotificationInfo.AUTOMATE_RETRY_INTERVAL_MIN,
                NotificationInfo.AUTOMATE_RETRY_INTERVAL_MAX,
                5));
    protected final JSpinner consolidationLimitSpinner = new TruncatingNumberSpinner(
        new TruncatingSpinnerModel(
                NotificationInfo.AUTOMATE_CONSOLIDATION_LIMIT_DEFAULT,
                NotificationInfo.AUTOMATE_CONSOLIDATION_LIMIT_MIN,
                NotificationInfo.AUTOMATE_CONSOLIDATION_LIMIT_MAX,
                10));

    protected final JSpinner consolidationPeriodSpinner =   new TruncatingNumberSpinner(
          new TruncatingSpinnerModel(
                NotificationInfo.AUTOMATE_CONSOLIDATION_PERIOD_DEFAULT,
                NotificationInfo.AUTOMATE_CONSOLIDATION_PERIOD_MIN,
                NotificationInfo.AUTOMATE_CONSOLIDATION_PERIOD_MAX,
                5));

    private final JLabel   retryLimitLabel =       new JLabel(GUIResources.getText("label", "Retry Limit:"));
    private final JLabel   retryIntervalLabel =    new JLabel(GUIResources.getText("label", "Retry Interval:"));
    private final JLabel   consolidationLimitLabel =    new JLabel(GUIResources.getText("label", "Consolidation Limit:"));
    private final JLabel   consolidationPeriodLabel =    new JLabel(GUIResources.getText("label", "Consolidation Period:"));

    /*
     * Layout: the input controls in a MigLayout panel at the top,
     * the Edit Task button on the right.
     */
    AutoMatePane(final NotificationInfo n, final IMConnection connection)
    {
      super(new BorderLayout(0, 4));
      setOpaque(false);
      setBorder(DEFAULT_BORDER);

      this.connection = connection;

      autoMateSystem = n.getAutoMateSystem();
      // With no stored system, a fixed default name is shown and stored.
      if(autoMateSystem==null || autoMateSystem.isEmpty())
        autoMateSystem = "Local AutoMate Server";
      taskPassword =  n.getAutoMateTaskPassword();
      if(taskPassword==null)
        taskPassword = "";

      taskById = n.getAutoMateRunByID();
      if(taskById == null)
        taskById = true;

      taskId =   n.getAutoMateTaskID();
      taskPath = n.getAutoMateTaskPath();

      // no task yet: reset and point the user to the Edit Task button
      if( taskId==null ||
          taskPath==null ||
          taskId.isEmpty() ||
          taskPath.isEmpty() ) {
        // An incomplete task resets both values and selects the ID mode, so commitChanges stores
        // empty strings rather than null.
        taskId =   "";
        taskPath = "";
        taskById = true;
        String toolTip = GUIResources.getText("tooltip", "Use the Edit Task button to populate the task fields");
        idLabel.setToolTipText(toolTip);
        pathLabel.setToolTipText(toolTip);
      }

      Integer retryLimit =            n.getAutoMateRetryLimit();
      Integer retryInterval =         n.getAutoMateRetryInterval();
      Integer consolidationLimit =    n.getAutoMateConsolidationLimit();
      Integer consolidationPeriod =   n.getAutoMateConsolidationPeriod();
      // A retry limit of zero is kept, since the tooltip treats it as "no retries", and only a
      // negative value gets the default. A zero interval, limit or period gets its default.
      if(retryLimit==null || retryLimit < 0)
        retryLimit = NotificationInfo.AUTOMATE_RETRY_LIMIT_DEFAULT;
      if(retryInterval==null || retryInterval == 0)
        retryInterval = NotificationInfo.AUTOMATE_RETRY_INTERVAL_DEFAULT;
      if(consolidationLimit==null || consolidationLimit == 0)
        consolidationLimit = NotificationInfo.AUTOMATE_CONSOLIDATION_LIMIT_DEFAULT;
      if(consolidationPeriod==null || consolidationPeriod == 0)
        consolidationPeriod = NotificationInfo.AUTOMATE_CONSOLIDATION_PERIOD_DEFAULT;

      final NotificationMessage msg = n.getAutoMateMessage();
      if(msg!=null)
        message = new NotificationMessage(msg);

      systemField.setText(autoMateSystem);

      idField =   new LimitedLabel(taskId, TEXT_FIELD_PIXELS);
      pathField = new LimitedLabel(taskPath, TEXT_FIELD_PIXELS);
      // The bold label marks the value used to run the task.
      embolden(taskById ? idField : pathField, true);
      embolden(taskById ? pathField : idField, false);

      // TruncatingNumberSpinner.setValue clamps each value to its model's range.
      retryLimitSpinner.setValue(retryLimit);
      retryIntervalSpinner.setValue(retryInterval);
      consolidationLimitSpinner.setValue(consolidationLimit);
      consolidationPeriodSpinner.setValue(consolidationPeriod);
      retryLimitLabel.setLabelFor(retryLimitSpinner);
      retryIntervalLabel.setLabelFor(retryIntervalSpinner);
      consolidationLimitLabel.setLabelFor(consolidationLimitSpinner);
      consolidationPeriodLabel.setLabelFor(consolidationPeriodSpinner);

      String toolTip = GUIResources.getText("tooltip", "The maximum number of retries for notification execution - zero to disable retrying");
      retryLimitSpinner.setToolTipText(toolTip);
      toolTip = GUIResources.getText("tooltip", "The interval between retries (in seconds)");
      retryIntervalSpinner.setToolTipText(toolTip);
      toolTip = GUIResources.getText("tooltip", "The maximum number of notifier executions to consolidate");
      consolidationLimitSpinner.setToolTipText(toolTip);
      toolTip = GUIResources.getText("tooltip", "The maxmium period over which to consolidate notifier executions (in seconds)");
      consolidationPeriodSpinner.setToolTipText(toolTip);

      Container pane = new JPanel(new MigLayout());

      // use this "row" variable to make it easier to see the wood for the trees
      int row = 0;
      pane.add(systemLabel,"cell 0 " + row);
      pane.add(systemField);

      // task name and ID
      row++;
      pane.add(pathLabel,"cell 0 " + row);
      pane.add(pathField);
      row++;
      pane.add(idLabel,"cell 0 " + row);
      pane.add(idField);

      row++;
      pane.add(retryLimitLabel,"cell 0 " + row + ", gapy 5");
      pane.add(retryLimitSpinner);
      row++;
      pane.add(retryIntervalLabel,"cell 0 " + row);
      pane.add(retryIntervalSpinner);
      row++;
      pane.add(consolidationLimitLabel,"cell 0 " + row);
      pane.add(consolidationLimitSpinner);
      row++;
      pane.add(consolidationPeriodLabel,"cell 0 " + row);
      pane.add(consolidationPeriodSpinner);

      this.add(pane,BorderLayout.NORTH);
      pane = new Box(BoxLayout.LINE_AXIS);
      pane.add(Box.createHorizontalGlue());
      pane.add(editTask);
      this.add(pane,BorderLayout.EAST);
      editTask.setMaximumSize(editTask.getPreferredSize());
      editTask.addActionListener(this);

      editTask.setToolTipText(GUIResources.getText("tooltip", "Edit/select notifier task"));
    } //AutoMatePane constructor

    @Override
    public void actionPerformed(final ActionEvent event)
    {
      final Object source = event.getSource();

      if(source == editTask)
      {
        JComponent target = (JComponent)event.getSource();
        Window window = SwingUtilities.windowForComponent(target);
        final TaskDialog dialog;
        if(window instanceof Dialog)
          dialog = new TaskDialog((Dialog)window, AutoMatePane.this);
        else
          dialog = new TaskDialog(JOptionPane.getFrameForComponent(target), AutoMatePane.this);
        WindowPositioner.setLocationRelativeTo(window,dialog);
        dialog.setVisible(true);
        // Only OK copies the dialog's values; Cancel and closing keep the old task.
        if(!dialog.isCancelled())
        {
          taskPath =     dialog.getTaskPath();
          taskId =       dialog.getTaskId();
          taskById =     dialog.isTaskById();
          taskPassword = dialog.getTaskPassword();

          pathField.setText(taskPath);
          idField.setText(taskId);
          embolden(pathField,!taskById);
          embolden(idField,taskById);

          if( taskPath!=null && !taskPath.isEmpty() &&
              taskId!=null && !taskId.isEmpty() )
            idLabel.setToolTipText(null); // task fields are populated now
        }//no cancellation
      }//editTask
    } //actionPerformed

    protected static void embolden(final JLabel l, final boolean setting)
    {
      // Switches the font to bold or plain and keeps its family and size.
      if(setting)
        l.setFont(l.getFont().deriveFont(Font.BOLD));
      else
        l.setFont(l.getFont().deriveFont(Font.PLAIN));
    }//embolden

    @Override
    public final void commitChanges(final NotificationInfo notification)
    {
      // The spinner values are Integers, because TruncatingSpinnerModel.getValue returns Integer.
      notification.setAutoMate(
          autoMateSystem,
          taskPath,
          taskId,
          taskById,
          taskPassword,
          ((Integer)retryLimitSpinner.getValue()).intValue(),
          ((Integer)retryIntervalSpinner.getValue()).intValue(),
          ((Integer)consolidationLimitSpinner.getValue()).intValue(),
          ((Integer)consolidationPeriodSpinner.getValue()).intValue(),
          message);
    } //commitChanges

    /**
     * Modal editor for the task. It copies the pane's values in init, lets Select Task fill the
     * path and ID, and keeps OK disabled while the ID is empty.
     */
    private static class TaskDialog extends CGenericDialog implements ActionListener
    {
      private final static String TITLE = GUIResources.getText("title", "Notifier Task");
      private final AutoMatePane pane;

      private final JLabel   idLabel =     new JLabel(GUIResources.getText("label", "Task ID:"));
      private final JLabel   pathLabel =   new JLabel(GUIResources.getText("label", "Task Path:"));
      private final JLabel   pathField =   new JLabel(),
                             idField =     new JLabel();

      private final JLabel   runByLabel =  new JLabel(GUIResources.getText("label", "Run By:"));
      private final JLabel   passwordLabel = new JLabel(GUIResources.getText("label", "Password:"));
      private final JTextField passwordField = new JPasswordField();
      private final JButton  ok =          new JButton(GUIResources.getText("button", "OK"));
      private final JButton  cancel =      new JButton(GUIResources.getText("button", "Cancel"));
      private final JButton  selectTask =  new JButton(GUIResources.getText("button", "Select Task"));

      private final JRadioButton[] byButtons = {
          new JRadioButton(GUIResources.getText("button", "Path")),
          new JRadioButton(GUIResources.getText("button", "ID"))
      };

      private final ButtonGroup group = new ButtonGroup();

      private boolean cancelled = false;

      //----------------------------------------------------------------------------
      public TaskDialog(final Frame f, final AutoMatePane pane)
      {
        // Both constructors differ only in the owner type; init builds the content.
        super(f, TITLE, true);
        this.pane = pane;
        init();
      } //TaskDialog constructor

      //----------------------------------------------------------------------------
      public TaskDialog(final Dialog d, final AutoMatePane pane)
      {
        super(d, TITLE, true);
        this.pane = pane;
        init();
      } //TaskDialog constructor

      //----------------------------------------------------------------------------
      private void embolden(final boolean byId)
      {
        // The bold field marks the run mode, as in the pane.
        AutoMatePane.embolden(pathField,!byId);
        AutoMatePane.embolden(idField,byId);
      } //embolden

      //----------------------------------------------------------------------------
      protected final void repack()
      {
        // Re-lays out and resizes after label text or fonts change; it does nothing off the event
        // thread.
        if(!SwingUtilities.isEventDispatchThread())
          return;

        Container contentPane = getContentPane();
        contentPane.invalidate();
        pack();
        contentPane.repaint();

        return;
      } //repack

      //----------------------------------------------------------------------------
      private final void init()
      {
        // Document-modal, so only the owning window tree is blocked.
        setModality(DOCUMENT_MODAL,true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel contentPane = new JPanel(new MigLayout());
        setContentPane(contentPane);
        contentPane.setBorder(BorderFactory.createEmptyBorder(7,10,7,10));

        final boolean byId = pane.taskById;

        pathField.setText(pane.taskPath);
        idField.setText(pane.taskId);
        passwordField.setText(pane.taskPassword);
        passwordField.setColumns(16);

        // use this "row" variable to make it easier to see the wood for the trees
        int row = 0;
        add(pathLabel,"cell 0 " + row + ", gapy 10");
        add(pathField);
        add(selectTask,"gapx 15");
        row++;
        add(idLabel,"cell 0 " + row);
        add(idField);

        // run by path or by ID
        row++;
        add(runByLabel,"cell 0 " + row + ", gapy 10");
        add(byButtons[0],"split 2");
        add(byButtons[1]);
        group.add(byButtons[0]);
        group.add(byButtons[1]);
        // The ID button is selected in ID mode and the Path button otherwise.
        byButtons[0].setSelected(!byId);
        byButtons[1].setSelected(byId);
        embolden(byId);

        row++;
        add(passwordLabel,"cell 0 " + row);
        add(passwordField);
        row++;
        add(ok,"cell 1 " + row + ", tag ok");
        add(cancel,"tag cancel");

        // One handler serves all five buttons and tells them apart by the source.
        for(AbstractButton b : new AbstractButton[] {ok,cancel,selectTask,byButtons[0],byButtons[1]})
          b.addActionListener(this);
        // OK needs a task ID.
        ok.setEnabled(!idField.getText().isEmpty());

        pack();
      } //init

      //----------------------------------------------------------------------------
      @Override
      public final void actionPerformed(final ActionEvent event)
      {
        final Object source = event.getSource();

        if(source == selectTask)
        {
          // The selection dialog starts from the pane's task ID.
          final TaskSelectionDialog dialog = new TaskSelectionDialog(pane.taskId);
          WindowPositioner.setLocationRelativeTo(this.selectTask, dialog);
          dialog.setVisible(true);
          if(!dialog.isCancelled()){
            String taskId =   dialog.getSelectedId();
            String taskPath = dialog.getSelectedPath();
            // Only non-null results from the selection replace the labels; repack fits the dialog
            // to the new text.
            if(taskId!=null)
               this.idField.setText(taskId);
            if(taskPath!=null)
               this.pathField.setText(taskPath);
            repack();
          }
          ok.setEnabled(idField.getText()!=null && !idField.getText().isEmpty());
        } else
        if(source instanceof JRadioButton)
        {
          // The radio buttons change only which label is bold; the mode is read from the ID button
          // when the dialog closes.
          embolden(source == byButtons[1]);
          repack();
        } else
        {
          // Any other source is OK or Cancel; only OK leaves `cancelled` false.
          cancelled = (source != ok);
          setVisible(false);
          dispose();
        }
      } //actionPerformed

      //----------------------------------------------------------------------------
      protected final boolean isCancelled()
      {
        return cancelled;
      } //isCancelled

      //----------------------------------------------------------------------------
      protected final String getTaskPath()
      {
        return pathField.getText();
      } //getTaskPath

      //----------------------------------------------------------------------------
      protected final String getTaskId()
      {
        return idField.getText();
      } //getTaskId

      //----------------------------------------------------------------------------
      protected final boolean isTaskById()
      {
        // True when the ID radio button is selected.
        return byButtons[1].isSelected();
      } //isTaskById

      //----------------------------------------------------------------------------
      protected final String getTaskPassword()
      {
        return passwordField.getText();
      } //getTaskPassword

      //----------------------------------------------------------------------------
      protected final class TaskSelectionDialog extends AutoMateTaskSelectionDialog
      {
        TaskSelectionDialog(final String selectedId)
        {
          // The selection dialog is owned by this dialog and uses the pane's connection.
          super(TaskDialog.this,TaskDialog.this.pane.connection,selectedId);
        } //TaskSelectionDialog constructor
      } //TaskSelectionDialog

    } //TaskDialog

  } //AutoMatePane

  /**
   * Square legend swatch whose side is the label's preferred height less its vertical insets and
   * 2. Example: a preferred height of 18 with no insets gives a 16 by 16 swatch.
   */
  private static class ColorIcon implements Icon
  {
    private final int height;
    private final Color color;

    ColorIcon(final JLabel label, final Color c)
    {
      super();
      color = c;
      final Insets insets = label.getInsets();
      height = label.getPreferredSize().height-(insets.top+insets.bottom)-2;
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y)
    {
      final int w = getIconWidth();
      final int h = getIconHeight();
      g.setColor(color);
      // The outline is drawn in the label's foreground color; drawRect covers width+1 by height+1
      // pixels, so it extends one pixel past the fill on the right and bottom.
      g.fillRect(x,y,w,h);
      g.setColor(c.getForeground());
      g.drawRect(x,y,w,h);
    }

    @Override
    public int getIconWidth()
    {
      return getIconHeight();
    }

    @Override
    public int getIconHeight()
    {
      return height;
    }

  }//ColorIcon

  private static class SetAllAction extends MouseAdapter
  {
    private final SchedulePane schedule;
    SetAllAction(final SchedulePane sp)
    {
      schedule = sp;
    }
    @Override
    public void mouseClicked(final MouseEvent evt){
      // Only a double or longer click sets every slot, so a single click on the legend changes
      // nothing.
      if(evt.getClickCount()>1)
        schedule.setAll();
    }
  }


  private static class ClearAllAction extends MouseAdapter
  {
    private final SchedulePane schedule;
    ClearAllAction(final SchedulePane sp)
    {
      schedule = sp;
    }
    @Override
    public void mouseClicked(final MouseEvent evt){
      // A double-click clears every slot; a single click does nothing.
      if(evt.getClickCount()>1)
        schedule.clearAll();
    }
  }


  /**
   * A combo box whose maximum height equals its preferred height, so box layouts can widen it but
   * not stretch it vertically.
   */
  private static class MaximumSizeComboBox extends JComboBox
  {
    @Override
    public Dimension getMaximumSize() {
      final Dimension dim = super.getMaximumSize();
      dim.height = getPreferredSize().height;
      return dim;
    }//getMaximumSize
  }//MaximumSizeComboBox


  /**
   * Number model whose arrows snap to multiples of the step and stop at the bounds.
   */
  private static class TruncatingSpinnerModel extends SpinnerNumberModel
  {
    private final int minimum;
    TruncatingSpinnerModel(final int initial, final int minimum, final int maximum, final int step)
    {
      super(initial, minimum, maximum, step);
      this.minimum = minimum;
      // The constructor rejects a maximum that is not a multiple of the step.
      if(maximum%step!=0)
        throw new IllegalArgumentException("Maximum (="+maximum+") is not a multiple of step(="+step+")");
    }
    @Override
    public void setValue(final Object obj){
      try {
        // A value that SpinnerNumberModel rejects is logged to standard error and the old value
        // stays.
        super.setValue(obj);
      } catch (final IllegalArgumentException e) {
        System.err.println("Argument = ("+String.valueOf(obj.getClass())+") " + obj);
        e.printStackTrace(System.err);
      }
    }
    @Override
    public final Integer getValue(){
      return (Integer)super.getValue();
    }
    @Override
    public final Object getPreviousValue(){
      Integer i = getValue();
      int step = ((Integer)getStepSize()).intValue();
      if(i!=null)
      {
        // Snaps down to the previous multiple of the step, or to the minimum. Example with step 5
        // and minimum 0: 17 gives 15, 15 gives 10, and 3 gives 0.
        if(i.intValue()-step<=minimum)
          i = minimum;
        else
          i = (((i.intValue()-1)/step)*step);
      }//
      return i;
    }//getPreviousValue
    @Override
    public final Object getNextValue(){
      Integer i = getValue();
      int step = ((Integer)getStepSize()).intValue();
      int maximum = ((Integer)getMaximum()).intValue();
      // Snaps up to the next multiple of the step, capped at the maximum; at the maximum it
      // returns null, so the spinner does not move. Example with step 5 and maximum 60: 17 gives
      // 20, and 58 gives 60.
      if(i!=null && i.intValue()<maximum)
      {
        if(i.intValue()+step>=maximum)
          i = maximum;
        else
          i = (((i.intValue()+step)/step)*step);
      }//
      else
        i = null;
      return i;
    }//getNextValue
  }//TruncatingSpinnerModel


  /**
   * Spinner that accepts only Integers and clamps them to its model's minimum and maximum.
   * Example: with a maximum of 60, setting 75 stores 60.
   */
  private static class TruncatingNumberSpinner extends JSpinner
  {
    final SpinnerNumberModel model;
    public TruncatingNumberSpinner(final SpinnerNumberModel model)
    {
      super(model);
      this.model = model;
    }
    @Override
    public void setValue(final Object value){
       // Anything that is not an Integer is rejected with IllegalArgumentException before the
       // model sees it.
       if( ! (value instanceof Integer) )
          throw new IllegalArgumentException("Argument \""+value+"\" is not an Integer");
       Integer v = (Integer)value;
       if(v.intValue()>=((Integer)model.getMaximum()).intValue())
          v = (Integer)model.getMaximum();
       else if(v.intValue()<=((Integer)model.getMinimum()).intValue())
          v = (Integer)model.getMinimum();
       super.setValue(v);
    }//setValue
  }//TruncatingNumberSpinner

}//NotificationInfoDialog

/*
 * Builds and runs a modal Swing dialog that creates or edits a retention policy: a name, four day
 * counts for Reports data and, when the server offers storage types, a chart storage choice. The
 * constructor picks one of three storage panes by how many types exist. init then lays out the
 * rows, gives the labels one width, loads the given policy or a fresh unique name, and only after
 * that wires the listeners, so setup raises no events. Each TimePane turns a number and a unit
 * into a day count and fires change events; WarningDisplayer uses these to show or hide a warning
 * row based on the storage type and the input. OK or Cancel disposes the dialog, a window listener
 * reports the close once to the caller's listener, and getPolicy returns the edited policy, or
 * null when the dialog was not accepted.
 */
package com.dalteren.intermapper.reports;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.LongDocument;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.text.BoundedDocumentFilter;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.dataset.ServerStorageType.StorageTypeName;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

/**
 * The dialog receives its own OK and Cancel clicks through actionPerformed; the caller's listener
 * hears about the close and can then read the outcome with getPolicy.
 */
public class RetentionPolicyDialog extends CGenericDialog implements ActionListener {
   /**
    * Both texts are handed to WarningTextBox, which shows either one alone or both joined by a
    * newline.
    */
   protected static final String NODATA_WARNING = GUIResources.getText("label", "No data will be exported to the Reports database.");
   protected static final String LIMITED_WARNING = GUIResources.getText("label", "Stored data may contain up to one day beyond specified limit.");

   private final JTextField nameField = new PassiveTextField(16);
   private final TimePane rawExpiration = new TimePane();
   private final TimePane fiveExpiration = new TimePane();
   private final TimePane hourlyExpiration = new TimePane();
   private final TimePane dailyExpiration = new TimePane();
   /**
    * Chart retention field; init adds it to the layout only when some storage type is LIMITED, and
    * it is enabled only while a LIMITED type is selected.
    */
   private final RetentionPolicyDialog.ChartTimePane chartExpiration = new RetentionPolicyDialog.ChartTimePane();
   private final JButton okButton;
   private final List<ServerStorageType> serverStorageTypes;
   private final ServerStoragePane serverStorage;
   private final ActionListener dialogListener;
   /**
    * ID of the edited policy, or null for a new one; passed unchanged into the RetentionPolicy
    * that getPolicy builds.
    */
   private final Object policyID;
   /**
    * Set to true in the constructor and cleared only by an OK click with a valid name, so any
    * other way of closing makes getPolicy return null.
    */
   private boolean wasCancelled;
   /**
    * Shared by all dialogs; copied from Vertex2DShape.WARNING_BADGE the first time a
    * WarningTextBox is built, and copied again while it stays null.
    */
   private static Icon WARNING_ICON = null;

   /**
    * A horizontal row with a warning badge, when one is available, and a wrapped label whose text
    * is chosen by bit flags; the dialog shows or hides the whole row through setVisible.
    */
   class WarningTextBox {
      public final static byte SHOW_NODATA_TEXT = 0x01;
      public final static byte SHOW_LIMITED_TEXT = 0x02;

      /**
       * Both flag bits together; showText masks its argument with this value, so any other bits
       * are ignored.
       */
      private final static byte SHOW_BOTH_TEXT = 0x03;

      final JComponent containerBox = new Box(BoxLayout.LINE_AXIS);
      final LabelPane warning;
      final String noDataText;
      final String limitedText;
      final String combinedText;

      public WarningTextBox(String nodataStr, String limitedStr) {
         warning = new LabelPane(nodataStr);
         noDataText = nodataStr;
         limitedText = limitedStr;
         // Text used when both flags are set: the no-data line above the limited-storage line.
         combinedText = (nodataStr + "\n" + limitedStr);
         containerBox.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

         if (WARNING_ICON == null) {
            WARNING_ICON = Vertex2DShape.WARNING_BADGE;
         }

         JLabel warningIcon = new JLabel();
         // With the badge, a 6-pixel filler separates the icon from the text; without it, a fixed
         // 12-pixel gap takes the place of both.
         if (WARNING_ICON != null) {
            warningIcon.setIcon(WARNING_ICON);
            containerBox.add(warningIcon);
            containerBox.add(new Box.Filler(new Dimension(0, 0), new Dimension(6, 0), new Dimension(6, 0)));
         } else {
            containerBox.add(javax.swing.Box.createRigidArea(new Dimension(12, 0)));
         }

         warningIcon.setAlignmentY(0.5f);
         warning.setAlignmentY(0.5f);
         Font f = warning.getFont();
         if (f != null) {
            // The warning text is drawn two points smaller than the label's font.
            warning.setFont(f.deriveFont(f.getSize2D() - 2f));
         }
         containerBox.add(warning);
         containerBox.add(Box.createHorizontalGlue());
      }

      /**
       * Flags 0x01 select the no-data text, 0x02 the limited text and 0x03 both. With neither bit
       * set, the label keeps its previous text; checkWarning passes no bits only when it also
       * hides the row.
       */
      public void showText(byte textFlags) {
         byte show = (byte)(textFlags & SHOW_BOTH_TEXT);

         if (show == SHOW_BOTH_TEXT) {
            warning.setText(combinedText);
         } else if (show == SHOW_NODATA_TEXT) {
            warning.setText(noDataText);
         } else if (show == SHOW_LIMITED_TEXT) {
            warning.setText(limitedText);
         }
      }

      public JComponent getConainer() { return containerBox; }
      public void setVisible(boolean b) { containerBox.setVisible(b); }
   }

   /**
    * Returns true when any offered type is LIMITED, and false for a null or empty list. init uses
    * it to decide whether to add the chart "Keep data for" row.
    */
   private boolean supportsLimitedStorage() {
      if (serverStorageTypes != null) {
         for (ServerStorageType t : serverStorageTypes) {
            if (t.getType().equals(StorageTypeName.LIMITED)) return true;
         }
      }
      return false;
   }

   /**
    * The storage pane is built with no default type, so when types exist it starts on the first
    * one; for an edited policy, init then selects the saved type. The title quotes the policy name
    * when editing.
    */
   public RetentionPolicyDialog(Window w, RetentionPolicy policy, List<String> policyNames, List<ServerStorageType> storageTypes, ActionListener listener) {
      super(w, true);
      this.wasCancelled = true;
      // The OK button is given isValidInput as its check. It is created here, before init, because
      // init places it in the layout and wires it.
      this.okButton = new ConditionalButton(() -> isValidInput());
      serverStorageTypes = storageTypes;
      serverStorage = ServerStoragePane.getStoragePane(storageTypes, null);
      setModality(DOCUMENT_MODAL, true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      this.dialogListener = listener;

      String title;
      if (policy != null) {
         // Doubled apostrophes are MessageFormat's escape for a literal quote, so the title reads
         // Edit 'name'.
         title = MessageFormat.format(GUIResources.getText("title", "Edit ''{0}''"), policy.getName());
         this.policyID = policy.getID();
      } else {
         title = GUIResources.getText("title", "Create Retention Policy");
         this.policyID = null;
      }
      setTitle(title);

      init(policy, policyNames);
   }

   /**
    * Returns a panel laid out by ColumnLayout, with an empty left border of the given width in
    * pixels when the width is positive.
    */
   private static JPanel getColumnPane(int indentation) {
      JPanel result = new CGenericPanel(null);
      ColumnLayout cl = new ColumnLayout(result);
      result.setLayout(cl);
      if (indentation > 0) {
         result.setBorder(BorderFactory.createEmptyBorder(0, indentation, 0, 0));
      }
      return result;
   }

   /**
    * Adds the label and then its time field to the column pane, and records the label so init can
    * later give every label the same width.
    */
   private static void addLabel(JPanel columnPane, String text, RetentionPolicyDialog.TimePane expiration, List<JLabel> labels) {
      JLabel label = new JLabel(text);
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(expiration);
      columnPane.add(label);
      columnPane.add(expiration);
      labels.add(label);
   }

   /**
    * Runs once from the constructor. Layout comes first, then the initial values, then the
    * listeners; the order matters because the listeners would otherwise react to the values being
    * loaded.
    */
   protected final void init(RetentionPolicy policy, List<String> policyNames) {
      JLabel label;
      JLabel heading;
      JLabel errorLabel;
      Box row;

      Container contentPane = getContentPane();
      if (contentPane instanceof JComponent) {
         ((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
      }
      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

      final int indentation = 24;
      final Border indentedBorder = BorderFactory.createEmptyBorder(0, 6, 12, 0);

      row = new Box(BoxLayout.LINE_AXIS);
      label = new JLabel(GUIResources.getText("label", "Policy Name:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      label.setLabelFor(this.nameField);
      row.add(Box.createHorizontalStrut(indentation));
      row.add(label);
      row.add(Box.createHorizontalStrut(4));
      ((AbstractDocument)nameField.getDocument()).setDocumentFilter(new BoundedDocumentFilter(255));
      nameField.setInputVerifier(new RetentionPolicyDialog.NameVerifier(policyNames));
      row.add(nameField);
      contentPane.add(row);
      errorLabel = new JLabel();
      // errorLabel later shows NameChecker's message for the name field; createDependencies below
      // connects the two.
      JPanel errorLabelPane = layoutErrorLabel(nameField, errorLabel, 18);
      contentPane.add(errorLabelPane);

      heading = new JLabel(GUIResources.getText("label", "Reports Data"));
      Font f = heading.getFont();
      if (f != null) {
         heading.setFont(f.deriveFont(Font.BOLD));
      }
      heading.setHorizontalAlignment(SwingConstants.LEADING);
      heading.setAlignmentX(0f);
      if (CUtils.isMac) {
         heading.setOpaque(true);
         heading.setBackground(null);
      }

      row = new Box(BoxLayout.LINE_AXIS);
      row.add(heading);
      row.add(Box.createHorizontalGlue());
      contentPane.add(row);
      contentPane.add(Box.createVerticalStrut(6));

      LabelPane expirationDescription = new LabelPane(GUIResources.getText("label", "These settings affect how long data will be kept in the Reports database."));
      expirationDescription.setBorder(indentedBorder);
      contentPane.add(expirationDescription);

      // Collects every row label, across all sections, for the width-matching pass further down.
      List<JLabel> labels = new LinkedList<>();
      JPanel columnPane1 = getColumnPane(12);

      addLabel(columnPane1, GUIResources.getText("label", "Keep original data for:"), this.rawExpiration, labels);
      addLabel(columnPane1, GUIResources.getText("label", "5-Minute samples for:"), this.fiveExpiration, labels);
      addLabel(columnPane1, GUIResources.getText("label", "Hourly samples for:"), this.hourlyExpiration, labels);
      addLabel(columnPane1, GUIResources.getText("label", "Daily samples for:"), this.dailyExpiration, labels);

      contentPane.add(columnPane1);

      contentPane.add(Box.createVerticalStrut(20));

      JPanel columnPane2;
      // The chart section appears only when the server reports at least one storage type;
      // otherwise serverStorage is built but never added to the layout.
      if (serverStorageTypes != null && !serverStorageTypes.isEmpty()) {
         heading = new JLabel(GUIResources.getText("label", "Chart Data"));
         f = heading.getFont();
         if (f != null) {
            heading.setFont(f.deriveFont(Font.BOLD));
         }
         heading.setHorizontalAlignment(SwingConstants.LEADING);
         heading.setAlignmentX(0f);
         if (CUtils.isMac) {
            heading.setOpaque(true);
            heading.setBackground(null);
         }

         row = new Box(BoxLayout.LINE_AXIS);
         row.add(heading);
         row.add(Box.createHorizontalGlue());
         contentPane.add(row);
         contentPane.add(Box.createVerticalStrut(6));

         LabelPane chartStorageDescription = new LabelPane(GUIResources.getText("label", "The server storage type determines how long data is stored in chart files."));
         chartStorageDescription.setBorder(indentedBorder);
         contentPane.add(chartStorageDescription);

         columnPane2 = getColumnPane(12);

         label = new JLabel(GUIResources.getText("label", "Server storage type:"));
         label.setHorizontalAlignment(SwingConstants.TRAILING);
         label.setVerticalAlignment(serverStorage.getVerticalLabelAlignment());
         label.setLabelFor(serverStorage);

         columnPane2.add(label);
         row = new Box(BoxLayout.LINE_AXIS);
         row.add(serverStorage);
         row.add(Box.createHorizontalGlue());
         columnPane2.add(row);

         contentPane.add(columnPane2);
         labels.add(label);

         // The "Keep data for" row appears only when some type is LIMITED, indented further than
         // the other columns.
         if (supportsLimitedStorage()) {
            Box p = new Box(BoxLayout.PAGE_AXIS);
            JPanel cp = getColumnPane(3*8);
            JLabel l = new JLabel(GUIResources.getText("label", "Keep data for:"));
            l.setHorizontalAlignment(SwingConstants.TRAILING);
            l.setLabelFor(this.chartExpiration);
            cp.add(l);
            cp.add(this.chartExpiration);
            labels.add(l);
            p.add(Box.createVerticalStrut(6));
            p.add(cp);

            contentPane.add(p);
         }

         contentPane.add(Box.createVerticalStrut(18));
      }

      // The warning row starts hidden; checkWarning decides below whether it should be shown.
      WarningTextBox warningBox = new WarningTextBox(NODATA_WARNING, LIMITED_WARNING);

      JComponent warningContainer = warningBox.getConainer();

      contentPane.add(warningContainer);
      contentPane.add(Box.createVerticalStrut(12));
      warningContainer.setVisible(false);

      // A new column pane holds the buttons, with an empty rigid area as its first child.
      columnPane2 = getColumnPane(0);
      columnPane2.add(Box.createRigidArea(new Dimension()));

      Box buttonRow = new Box(BoxLayout.LINE_AXIS);
      JButton cancelButton = new JButton(GUIResources.getText("button", "Cancel"));

      layoutConfirmationButtons(buttonRow, this.okButton, cancelButton);
      columnPane2.add(buttonRow);
      contentPane.add(columnPane2);

      setContentPane(contentPane);

      // Give all labels the same width: the widest preferred width plus a margin
      ListIterator<JLabel> itr = labels.listIterator();
      HashMap<JLabel, Dimension> sizes = new HashMap<>(labels.size());
      // The forward pass records each label's preferred size and tracks the largest width. At the
      // last label it adds 40 and walks back, setting every label to that width; for example,
      // labels of 90, 120 and 110 pixels all become 160. The list always holds at least the four
      // Reports labels, so the last-label branch is always reached.
      for (int width = 0; itr.hasNext();) {
         JLabel comp = itr.next();
         Dimension size = comp.getPreferredSize();

         if (size.width > width) {
            width = size.width;
         }

         sizes.put(comp, size);

         if (!itr.hasNext()) {
            width += 40;
            while (itr.hasPrevious()) {
               comp = itr.previous();
               size = sizes.get(comp);

               if (size != null) {
                  size.width = width;
                  comp.setPreferredSize(size);
               }
            }
            break; // walked back once; itr is at the start again
         }
      }

      // Pressing Enter in the dialog activates OK.
      getRootPane().setDefaultButton(okButton);

      boolean chartExpirationEnabled;

      // When editing, the fields are filled from the policy; initDays shows each day count in the
      // largest unit that divides it exactly.
      if (policy != null) {
         this.nameField.setText(policy.getName());
         this.rawExpiration.initDays(policy.getRawExpiration());
         this.fiveExpiration.initDays(policy.getFiveExpiration());
         this.hourlyExpiration.initDays(policy.getHourlyExpiration());
         this.dailyExpiration.initDays(policy.getDailyExpiration());

         // The saved storage type is selected in the pane. The chart day count is loaded only when
         // that type is LIMITED; otherwise chartExpirationEnabled stays false.
         RetentionPolicy.ServerStorageValue sv = policy.getServerStorageValue();
         StorageTypeName t = sv.getTypeName();
         serverStorage.setStorageType(t);

         if (StorageTypeName.LIMITED.equals(t)) {
            chartExpirationEnabled = true;
            chartExpiration.initDays(sv.getValue());
         } else {
            chartExpirationEnabled = false;
         }
      } else {
         // A new policy gets a default name that does not clash with any entry in policyNames.
         this.nameField.setText(getUniquePolicyName(policyNames));
         chartExpirationEnabled = false;
      }

      this.setResizable(false);

      // The first warning check runs before pack, so the row's visibility is included in the
      // packed size.
      WarningDisplayer warningDisplayer = new WarningDisplayer(warningBox);
      warningDisplayer.checkWarning();

      // The wrapped text panes are asked for their preferred size after the first pack has given
      // them a width, and the second pack then uses those sizes.
      pack();
      expirationDescription.getPreferredSize();
      warningContainer.getPreferredSize();
      pack();
      WindowPositioner.setLocationRelativeTo(this.getOwner(), this);

      // All listeners are attached after the values above are set, so loading the policy sends no
      // events to them.
      this.okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      initCancelButton(cancelButton);

      createDependencies(nameField, okButton, errorLabel, new RetentionPolicyDialog.NameChecker());

      // A storage change and every change in a Reports time field rerun checkWarning;
      // ValidInputChecker enables OK on each time-field change.
      this.serverStorage.addItemListener(warningDisplayer);
      ValidInputChecker validator = new ValidInputChecker(okButton);

      RetentionPolicyDialog.TimePane[] exps = {
         rawExpiration, fiveExpiration, hourlyExpiration, dailyExpiration
      };
      for (RetentionPolicyDialog.TimePane pane : exps) {
         pane.addChangeListener(warningDisplayer);
         pane.addChangeListener(validator);
      }

      // Only the radio-button pane feeds chartExpiration. Its itemStateChanged acts only on
      // ServerStorageType items, and the combo pane reports IDs instead.
      if (serverStorage instanceof FewStorageTypePane) {
         ((FewStorageTypePane)serverStorage).addItemListener(this.chartExpiration);
         this.chartExpiration.setEnabled(chartExpirationEnabled);
         if (!chartExpirationEnabled) {
            // When the saved type is not LIMITED, clear empties the chart number field.
            chartExpiration.clear();
         }
      }

      addWindowListener(new WindowAdapter() {
         // This flag makes sure the caller's listener hears of the close exactly once, even if
         // windowClosed is delivered again.
         private boolean closed = false;

         @Override
         public final void windowClosed(WindowEvent e) {
            if (!this.closed) {
               // Tell the listener once that the dialog has been closed
               ActionEvent closeEvent = new ActionEvent(RetentionPolicyDialog.this, ActionEvent.ACTION_PERFORMED, RetentionPolicyDialog.this.getTitle(), System.currentTimeMillis(), 0);
               RetentionPolicyDialog.this.dialogListener.actionPerformed(closeEvent);
               this.closed = true;
            }
         }
      });
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // OK with an invalid name gives error feedback and leaves the dialog open. A valid OK clears
      // wasCancelled; any other source, which is Cancel, just closes. dispose leads to
      // windowClosed, which notifies dialogListener.
      if (e.getSource() == this.okButton) {
         if (!isValidName()) {
            CDebug.provideErrorFeedback(this.nameField);
            return;
         }
         this.wasCancelled = false;
      }
      setVisible(false);
      dispose();
   }

   /**
    * Returns null unless OK was accepted. Otherwise it turns the selected storage into a
    * ServerStorageValue. A LIMITED type becomes a value built from the chart day count. A
    * ListEntry is replaced by its ID, and then by a value wrapping that ID when the ID is an
    * Integer or a numeric String. A bare numeric String is wrapped the same way.
    */
   public RetentionPolicy getPolicy() {
      RetentionPolicy policy;
      if (!this.wasCancelled) {

         // Normalize value to known type
         Object serverStorageValue = serverStorage.getStorageType();
         if (serverStorageValue instanceof ServerStorageType && ((ServerStorageType)serverStorageValue).getType().equals(StorageTypeName.LIMITED)) {
            int v = (int)(chartExpiration.getDays() & 0x7ffffffL);
            serverStorageValue = new RetentionPolicy.ServerStorageValue(v);
         }
         if (serverStorageValue instanceof ListEntry) {
            Object id = serverStorageValue = ((ListEntry)serverStorageValue).getID();
            Integer i;
            if (id instanceof Integer) {
               i = (Integer)id;
            } else if (id instanceof String) {
               try {
                  i = Integer.parseInt((String)id);
               } catch (Exception e) {
                  i = null;
               }
            } else {
               i = null;
            }
            if (i != null) {
               serverStorageValue = new RetentionPolicy.ServerStorageValue(i);
            }
         } else if (serverStorageValue instanceof String) {
            Integer i;
            try {
               i = Integer.parseInt((String)serverStorageValue);
            } catch (Exception e) {
               i = null;
            }
            if (i != null) {
               serverStorageValue = new RetentionPolicy.ServerStorageValue(i);
            }
         }

         // Each getDays call recomputes its pane from the current number and unit, so the policy
         // matches what the fields show at the moment OK was pressed.
         policy = new RetentionPolicy(this.policyID, this.nameField.getText(), this.rawExpiration.getDays(),
                                      this.fiveExpiration.getDays(), this.hourlyExpiration.getDays(),
                                      this.dailyExpiration.getDays(),
                                      (RetentionPolicy.ServerStorageValue)serverStorageValue);
      } else {
         policy = null;
      }
      return policy;
   }

   /**
    * With no verifier installed, any name that is non-blank after trimming passes.
    */
   protected boolean isValidName() {
      InputVerifier nameVerifier = this.nameField.getInputVerifier();
      return (nameVerifier != null) ? nameVerifier.verify(nameField) : (nameField.getText().trim().length() > 0);
   }

   /**
    * Covers the name and the four Reports fields; the chart field is not part of this check.
    */
   protected final boolean isValidInput() {
      return (isValidName() && rawExpiration.isValidInput() && fiveExpiration.isValidInput() && hourlyExpiration.isValidInput() && dailyExpiration.isValidInput());
   }

   /**
    * Compares the raw numbers in the fields, not day counts. For example, 0 days, 0 weeks, 0
    * months and 0 years with a valid name returns true. A Forever field holds -1, so it never
    * counts as zero.
    */
   protected boolean inputAllZeros() {
      return isValidName() && rawExpiration.getValue() == 0 && fiveExpiration.getValue() == 0 && hourlyExpiration.getValue() == 0 && dailyExpiration.getValue() == 0;
   }

   /**
    * Forever gives -1 days, so a Forever field counts as an expiration here.
    */
   protected final boolean hasExpiration() {
      return ((rawExpiration.getDays() != 0) || (fiveExpiration.getDays() != 0) || (hourlyExpiration.getDays() != 0) || (dailyExpiration.getDays() != 0));
   }

   /**
    * Returns the plain default name if it is free; otherwise it tries numbered names until one is
    * not in the list.
    */
   private static String getUniquePolicyName(List<String> policyNames) {
      final String namePattern;
      String defaultName = GUIResources.getText("label", "Retention Policy");
      if (policyNames.contains(defaultName)) {
         namePattern = GUIResources.getText("label", "Retention Policy {0,number,integer}");
         // Trace with "Retention Policy" and "Retention Policy 1" taken: the first pass checks the
         // base name, which is taken, then builds the name numbered 1. That is taken too, so the
         // name numbered 2 is built, and it is free, so the loop stops.
         for (int next = 1; ; defaultName = MessageFormat.format(namePattern, Integer.valueOf(next++))) {
            if (!policyNames.contains(defaultName)) {
               break;
            }
         }
      }
      return defaultName;
   }

   /*
      Input checkers
   */

   private static class NameChecker implements CGenericDialog.InputChecker {
      /**
       * Returns null for an acceptable name, otherwise an error message. Blank is tested first so
       * it gets its own message; any other rejection by the verifier is reported as a duplicate.
       */
      public String checkInput(JTextComponent textField) {
         String name = textField.getText();
         String errorText = null;
         if (name == null || name.trim().length() <= 0) {
            errorText = GUIResources.getText("errors", "Empty name.");
         } else {
            InputVerifier nameVerifier = textField.getInputVerifier();
            if (nameVerifier != null && !nameVerifier.verify(textField)) {
               errorText = GUIResources.getText("errors", "Duplicate name.");
            }
         }
         return errorText;
      }
   }

   /**
    * Enables the given button on every change event it receives, whatever the event carries.
    */
   private static class ValidInputChecker implements ChangeListener {
      private final JButton button;

      ValidInputChecker(JButton btn) {
         this.button = btn;
      }

      public void stateChanged(ChangeEvent e) {
         button.setEnabled(true);
      }
   }

   /*
      Event Handlers
   */

   private class WarningDisplayer implements ItemListener, ChangeListener {
      /**
       * Listens to the storage pane and to the four time panes, and recomputes the warning row on
       * every event from either.
       */
      private final WarningTextBox warningBox;

      WarningDisplayer(WarningTextBox warning) {
         warningBox = warning;
      }

      public void itemStateChanged(ItemEvent e) {
         checkWarning();
      }

      public void stateChanged(ChangeEvent e) {
         checkWarning();
      }

      /**
       * First resolves the selection to a ServerStorageType. The radio pane returns one directly;
       * the single and combo panes return an ID, which is looked up in serverStorageTypes by
       * getID.
       */
      public void checkWarning() {
         ServerStorageType type = null;
         Object o = serverStorage.getStorageType();
         Object storageTypeID;
         if (o instanceof ServerStorageType) {
            type = (ServerStorageType)o;
            storageTypeID = null;
         } else if (o instanceof ListEntry) {
            storageTypeID = ((ListEntry)o).getID();
         } else {
            storageTypeID = o;
         }

         if (storageTypeID != null) {
            for (ServerStorageType stype : serverStorageTypes) {
               if (storageTypeID.equals(stype.getID())) {
                  type = stype;
                  break;
               }
            }
         }

         // Input counts as invalid when any field fails its check or when all four Reports numbers
         // are zero.
         final boolean inputValid = isValidInput() && !inputAllZeros();

         boolean visible = false;
         byte showTextFlags = 0;

         // A LIMITED type always shows the limited-storage text.
         if (type != null && type.getType() == StorageTypeName.LIMITED) {
            visible = true;
            showTextFlags = WarningTextBox.SHOW_LIMITED_TEXT;
         }

         final boolean serverStorageCanExport = (type != null && type.isExportable());

         // With an exportable type and at least one non-zero day count, nothing more is added.
         // Otherwise the no-data text is added only when the input is invalid or all zero. For
         // example, a LIMITED type that is not exportable, with all fields at zero, shows both
         // texts.
         if (hasExpiration() && serverStorageCanExport) {
            // No warning
         } else {
            visible |= !inputValid;
            if (!inputValid) {
               showTextFlags |= WarningTextBox.SHOW_NODATA_TEXT;
            }
         }

         warningBox.showText(showTextFlags);

         warningBox.setVisible(visible);
         // Packing again lets the dialog grow or shrink as the warning row appears, disappears or
         // changes its text.
         pack();
      }
   }

   /*
      Server Storage inner classes
   */

   private static abstract class ServerStoragePane extends JPanel implements ItemSelectable {
      /**
       * Base class for the three storage selectors. It keeps ItemListeners in JComponent's
       * listener list, and subclasses report selection changes through fireItemStateChanged.
       */
      protected ServerStoragePane(LayoutManager layout) {
         super(layout);
      }

      public void addItemListener(ItemListener l) {
         this.listenerList.add(ItemListener.class, l);
      }

      public void removeItemListener(ItemListener l) {
         this.listenerList.remove(ItemListener.class, l);
      }

      /**
       * Wraps getStorageType in a one-element array, or returns null when nothing is selected. The
       * element is a type for the radio pane and an ID for the other two.
       */
      public Object[] getSelectedObjects() {
         Object selectedType = getStorageType();
         Object[] selection;
         if (selectedType != null) {
            selection = new Object[] { getStorageType() };
         } else {
            selection = null;
         }
         return selection;
      }

      public abstract void setStorageType(Object typeID);
      public abstract Object getStorageType();

      public int getVerticalLabelAlignment() {
         return SwingConstants.CENTER;
      }

      /**
       * Walks the listeners from the last added to the first and shares one event among them; the
       * event is created only if at least one listener exists.
       */
      protected void fireItemStateChanged(int stateChange, Object[] selection) {
         ItemListener[] listeners = this.listenerList.getListeners(ItemListener.class);
         ItemEvent e = null;
         for (int i = listeners.length - 1; i >= 0; --i) {
            if (e == null) {
               e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selection, stateChange);
            }
            listeners[i].itemStateChanged(e);
         }
      }

      /**
       * A null list or a single type gives a plain label, two to four types give radio buttons,
       * and five or more give a combo box; for example, three types produce radio buttons.
       */
      public static RetentionPolicyDialog.ServerStoragePane getStoragePane(List<ServerStorageType> types, ServerStorageType defaultType) {
         RetentionPolicyDialog.ServerStoragePane pane;
         if (types != null && types.size() > 1) {
            if (types.size() <= 4) {
               pane = new RetentionPolicyDialog.FewStorageTypePane(types, defaultType);
            } else {
               pane = new RetentionPolicyDialog.ManyStorageTypePane(types, defaultType);
            }
         } else {
            pane = new RetentionPolicyDialog.SingleStorageTypePane(types, defaultType);
         }
         return pane;
      }
   }

   /**
    * Shows one type's name as a fixed label that cannot be changed. It stores that type's ID
    * rather than the type itself.
    */
   private static class SingleStorageTypePane extends RetentionPolicyDialog.ServerStoragePane {
      private final JLabel typeLabel;
      private Object storageType;

      SingleStorageTypePane(List<ServerStorageType> types, ServerStorageType defaultType) {
         super(null);
         this.typeLabel = new JLabel();
         setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

         this.typeLabel.setHorizontalAlignment(SwingConstants.LEADING);
         add(this.typeLabel);

         ServerStorageType type;
         // A default type takes precedence, then the first listed type; with neither, the label
         // reads N/A and the stored ID is null.
         if (defaultType == null) {
            if (types != null && !types.isEmpty()) {
               type = types.get(0);
            } else {
               type = null;
            }
         } else {
            type = defaultType;
         }

         final Object typeID;
         final String tooltip;
         if (type != null) {
            typeID = type.getID();
            this.typeLabel.setText(type.getName());
            tooltip = type.getTooltip();
         } else {
            typeID = null;
            this.typeLabel.setText(GUIResources.getText("label", "N/A"));
            tooltip = null;
         }
         this.typeLabel.setToolTipText(tooltip);
         setStorageType(typeID);
      }

      public void setStorageType(Object typeID) {
         this.storageType = typeID;
      }

      public Object getStorageType() {
         return this.storageType;
      }
   }

   /**
    * One radio button per type in a ButtonGroup. The map from each button model back to its type
    * lets the selection be read as a type and set by value.
    */
   private static class FewStorageTypePane extends RetentionPolicyDialog.ServerStoragePane implements ItemListener {
      private final Map<ButtonModel, ServerStorageType> buttonTypeMap;
      private final ButtonGroup radioGroup;

      FewStorageTypePane(List<ServerStorageType> types, ServerStorageType defaultType) {
         super(null);
         // The map is keyed weakly by button model; the panel and the ButtonGroup both hold the
         // buttons, so their models stay reachable while the pane exists.
         this.buttonTypeMap = new WeakHashMap<>(4);
         this.radioGroup = new ButtonGroup();
         setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

         for (ServerStorageType storageType : types) {
            String label_text = GUIResources.getText("label", storageType.toString());
            // A button starts selected only when its type equals defaultType.
            JRadioButton button = new JRadioButton(label_text, storageType.equals(defaultType));
            String tip_text = GUIResources.getText("label", storageType.getTooltip());
            button.setToolTipText(tip_text);
            button.addItemListener(this);
            radioGroup.add(button);
            add(button);

            buttonTypeMap.put(button.getModel(), storageType);
         }

         // When no button matched the default, the first type is selected through its type value.
         if (radioGroup.getSelection() == null) {
            setStorageType(types.get(0));
         }
      }

      /**
       * An Integer is used as it is. A String is parsed as a number, or failing that looked up by
       * StorageTypeName name. A ServerStorageType or StorageTypeName gives its numeric value, and
       * anything else gives null.
       */
      private Integer objectToTypeValue(Object typeID) {
         Integer result;
         if (typeID instanceof Integer) {
            result = (Integer)typeID;
         } else if (typeID instanceof String) {
            String s = (String)typeID;
            try {
               result = Integer.parseInt(s);
            } catch (NumberFormatException e) {
               StorageTypeName t = StorageTypeName.valueOf(s);
               result = (t != null) ? t.getValue() : null;
            }
         } else if (typeID instanceof ServerStorageType) {
            result = ((ServerStorageType)typeID).getType().getValue();
         } else if (typeID instanceof ServerStorageType.StorageTypeName) {
            result = ((ServerStorageType.StorageTypeName)typeID).getValue();
         } else {
            result = null;
         }
         return result;
      }

      /**
       * Selects the button whose type value equals the one given; null does nothing.
       * ButtonGroup.setSelected ignores a false flag, so non-matching buttons are never cleared,
       * and if nothing matches the previous selection stays.
       */
      public final void setStorageType(Object typeID) {
         if (typeID != null) {
            Integer typeValue = objectToTypeValue(typeID);
            Enumeration<AbstractButton> e = this.radioGroup.getElements();
            while (e.hasMoreElements()) {
               ButtonModel button = e.nextElement().getModel();
               ServerStorageType buttonType = this.buttonTypeMap.get(button);
               boolean selected = Objects.equals(typeValue, buttonType.getTypeValue());

               radioGroup.setSelected(button, selected);
            }
         }
      }

      public final ServerStorageType getStorageType() {
         ButtonModel model = radioGroup.getSelection();
         return (model != null) ? this.buttonTypeMap.get(model) : null;
      }

      /**
       * A column of radio buttons is taller than one line, so its label aligns to the top.
       */
      public int getVerticalLabelAlignment() {
         return SwingConstants.TOP;
      }

      /**
       * Re-fires each button event with the button's ServerStorageType as the item. Switching from
       * one button to another therefore produces a DESELECTED event for the old type and a
       * SELECTED event for the new one.
       */
      public final void itemStateChanged(ItemEvent e) {
         Object source = e.getSource();
         if (source instanceof AbstractButton) {
            ButtonModel buttonModel = ((AbstractButton)source).getModel();
            ServerStorageType type = this.buttonTypeMap.get(buttonModel);

            Object[] selection;
            if (type != null) {
               selection = new Object[] { type };
            } else {
               selection = new Object[0];
            }

            fireItemStateChanged(e.getStateChange(), selection);
         }
      }
   }

   /**
    * A combo box holding ServerStorageType objects; the selection is read and written by ListEntry
    * ID.
    */
   private static class ManyStorageTypePane extends RetentionPolicyDialog.ServerStoragePane implements ItemListener {
      private final JComboBox typeChoice;

      ManyStorageTypePane(List<ServerStorageType> types, ServerStorageType defaultType) {
         super(null);
         setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
         this.typeChoice = new GenericComboBox<>(types.toArray(new Object[types.size()]));
         // A null default leaves nothing selected; the check below then selects the first type by
         // its ID.
         this.typeChoice.setSelectedItem(defaultType);
         this.typeChoice.setRenderer(new RetentionPolicyDialog.ManyStorageTypePane.ServerStorageTypeRenderer());
         this.typeChoice.addItemListener(this);
         add(this.typeChoice);

         if (this.typeChoice.getSelectedItem() == null) {
            setStorageType(types.get(0).getID());
         }
      }

      /**
       * Selects the item whose ListEntry ID equals typeID and clears the selection for null; an ID
       * that matches nothing leaves the selection unchanged.
       */
      public void setStorageType(Object typeID) {
         if (typeID != null) {
            for (int i = 0; i < this.typeChoice.getItemCount(); ++i) {
               Object selection = this.typeChoice.getItemAt(i);
               if (selection instanceof ListEntry && typeID.equals(((ListEntry)selection).getID())) {
                  this.typeChoice.setSelectedItem(selection);
               }
            }
         } else {
            this.typeChoice.setSelectedItem(null);
         }
      }

      public Object getStorageType() {
         Object selection = this.typeChoice.getSelectedItem();
         Object typeID;
         if (selection instanceof ListEntry) {
            typeID = ((ListEntry)selection).getID();
         } else {
            typeID = null;
         }
         return typeID;
      }

      /**
       * Forwards each combo event with the selected ID, not the type, as the item, or with null
       * when nothing is selected.
       */
      public void itemStateChanged(ItemEvent e) {
         Object selection = this.typeChoice.getSelectedItem();
         Object typeID;
         if (selection instanceof ListEntry) {
            typeID = ((ListEntry)selection).getID();
         } else {
            typeID = null;
         }
         Object[] affectedItems;
         if (typeID != null) {
            affectedItems = new Object[] { typeID };
         } else {
            affectedItems = null;
         }
         fireItemStateChanged(e.getStateChange(), affectedItems);
      }

      /**
       * Renders each entry with the standard renderer and adds the type's tooltip, or clears the
       * tooltip for other values.
       */
      private static class ServerStorageTypeRenderer extends DefaultListCellRenderer {
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
               boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (c instanceof JComponent) {
               final String tooltip;
               if (value instanceof ServerStorageType) {
                  tooltip = ((ServerStorageType)value).getTooltip();
               } else {
                  tooltip = null;
               }
               ((JComponent)c).setToolTipText(tooltip);
            }
            return c;
         }
      }
   }

   /**
    * A TimePane for chart retention that offers no Forever unit. It follows the radio storage pane
    * and is enabled only while a LIMITED type is selected.
    */
   private static class ChartTimePane extends RetentionPolicyDialog.TimePane implements ItemListener {
      private static final Object[] UNITS = {
         TimeUnit.DAY, TimeUnit.WEEK, TimeUnit.MONTH, TimeUnit.YEAR
      };

      /**
       * TimePane's constructor calls getUnits, so this override decides the combo entries; it
       * returns a static array, which is ready before any instance is built.
       */
      @Override
      protected final Object[] getUnits() {
         return UNITS;
      }

      /**
       * Events from FewStorageTypePane carry an array, so the first element is taken. Only
       * SELECTED events act, so the DESELECTED event for the old type does nothing. Choosing
       * LIMITED with an empty field fills in 1; any other type clears the field.
       */
      public final void itemStateChanged(ItemEvent e) {
         Object o = e.getItem();
         if (o instanceof Object[] && ((Object[])o).length > 0) {
            o = ((Object[])o)[0];
         }
         if (o instanceof ServerStorageType) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               ServerStorageType t = (ServerStorageType)o;
               final boolean enable = (t.getType().equals(StorageTypeName.LIMITED));
               setEnabled(enable);
               if (!enable) {
                  clear();
               } else if (numField.getText().length() == 0) {
                  numField.setText("1");
               }
            }
         }
      }

      /**
       * Empties the number document behind the field.
       */
      public final void clear() {
         this.numDocument.clear();
      }
   }

   /**
    * A number field next to a unit combo box. dayCount is the number times the unit's days, held
    * between 0 and 32767, or -1 for Forever. Changes reach listeners as ChangeEvents.
    */
   private static class TimePane extends JPanel implements ActionListener, FocusListener, DocumentListener {
      /**
       * Short.MAX_VALUE, 32767, caps both the number in the document and the day count.
       */
      private final int MAX_VALUE = Short.MAX_VALUE;

      protected Object[] getUnits() {
         return UNITS;
      }

      /**
       * The SEPARATOR entry draws a divider before Forever; if it were selected, getTimeUnit would
       * treat it as DAY.
       */
      private static final Object[] UNITS = {
         TimeUnit.DAY, TimeUnit.WEEK, TimeUnit.MONTH, TimeUnit.YEAR, GenericComboBoxModel.SEPARATOR, TimeUnit.FOREVER
      };
      private final GenericComboBox unitChoice;
      protected final LongDocument numDocument;
      protected final JTextField numField;
      private long dayCount;
      private RetentionPolicyDialog.TimePane.TimeUnit currentUnit;

      TimePane() {
         super(null);
         this.unitChoice = new GenericComboBox<>(new GenericComboBoxModel(getUnits()));

         // The document range starts at 0 to 32767; setDocumentRange narrows it for each unit.
         this.numDocument = new LongDocument(0L, MAX_VALUE);
         this.numField = new GenericTextField(this.numDocument, "0", 5);
         this.dayCount = 0L;
         this.currentUnit = TimeUnit.DAY;
         setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

         add(this.numField);
         add(Box.createRigidArea(new Dimension(4, 0)));

         this.unitChoice.setUseSeparator(true);
         this.unitChoice.setRenderer(new RetentionPolicyDialog.TimePane.TimeUnitRenderer());
         this.unitChoice.setSelectedItem(TimeUnit.DAY);
         add(this.unitChoice);

         this.numField.addFocusListener(this);
         this.numField.addActionListener(this);

         this.unitChoice.addActionListener(this);
         this.numDocument.addDocumentListener(this);

         recalculateDayCount();
      }

      /**
       * A negative count means Forever. Otherwise it picks the largest unit above a day that
       * divides the count exactly, falling back to DAY; for example, 14 gives 2 weeks, 60 gives 2
       * months, 730 gives 2 years and 10 gives 10 days.
       */
      public void initDays(long days) {
         TimeUnit unit = null;
         if (days < 0) {
            unit = TimeUnit.FOREVER;
         } else {
            if (days > 0) {
               // Scans TimePane's own unit list from YEAR downward, even in ChartTimePane. Entries
               // with a day count of 1 or less, and non-unit entries, are skipped.
               for (int i = UNITS.length - 1; unit == null && i >= 0; --i) {
                  Object o = UNITS[i];
                  if (o instanceof TimeUnit) {
                     int numDays = ((TimeUnit)o).numDays;
                     if (numDays > 1 && days % numDays == 0) {
                        unit = (TimeUnit)o;
                     }
                  }
               }
            }
            if (unit == null) {
               unit = TimeUnit.DAY;
            }
         }

         // Stored before setDocumentRange, which derives the displayed number from this count.
         this.dayCount = Math.min(days, MAX_VALUE);

         setDocumentRange(unit, true);
         this.unitChoice.setSelectedItem(unit);
      }

      /**
       * Recomputes from the current number and unit before returning, so the result matches the
       * fields.
       */
      public long getDays() {
         recalculateDayCount();
         return Math.min(MAX_VALUE, this.dayCount);
      }

      /**
       * The raw number in the field, without unit conversion.
       */
      public long getValue() { return numDocument.getValue(); }

      /**
       * Without a verifier, the check is whether the number lies within the document's current
       * minimum and maximum.
       */
      public boolean isValidInput() {
         InputVerifier numVerifier = this.numField.getInputVerifier();
         return (numVerifier != null) ? numVerifier.verify(this.numField) : (this.numDocument.getValue() >= this.numDocument.getMinimum() && this.numDocument.getValue() <= this.numDocument.getMaximum());
      }

      /**
       * Runs on Enter in the number field and on a unit choice. When the unit has changed, the day
       * count is converted into the new unit with truncation: 14 days shows 2 as weeks and 0 as
       * months. Forever hides the number field.
       */
      public void actionPerformed(ActionEvent e) {
         RetentionPolicyDialog.TimePane.TimeUnit unit = getTimeUnit();
         setDocumentRange(unit, (unit != this.currentUnit));
         this.numField.setVisible(!TimeUnit.FOREVER.equals(unit));
         if (!isValidInput()) {
            CDebug.provideErrorFeedback(this.numField);
         }
         numField.repaint();
         recalculateDayCount();
         revalidate();
         fireStateChanged();
      }

      public void focusGained(FocusEvent e) {
      }

      /**
       * Fires a change on leaving the field, so listeners recheck after an edit.
       */
      public void focusLost(FocusEvent e) {
         fireStateChanged();
      }

      public void addChangeListener(ChangeListener l) {
         this.listenerList.add(ChangeListener.class, l);
      }

      public void removeChangeListener(ChangeListener l) {
         this.listenerList.remove(ChangeListener.class, l);
      }

      /**
       * Each edit to the document recomputes dayCount, which fires a change only when the count
       * actually differs.
       */
      public void insertUpdate(DocumentEvent e) {
         recalculateDayCount();
      }

      public void removeUpdate(DocumentEvent e) {
         recalculateDayCount();
      }

      public void changedUpdate(DocumentEvent e) {
         recalculateDayCount();
      }

      /**
       * One event is shared by all listeners and is created only if at least one listener exists.
       */
      protected void fireStateChanged() {
         ChangeEvent e = null;
         for (ChangeListener l : this.listenerList.getListeners(ChangeListener.class)) {
            if (e == null) {
               e = new ChangeEvent(this);
            }
            l.stateChanged(e);
         }
      }

      protected RetentionPolicyDialog.TimePane.TimeUnit getTimeUnit() {
         Object selectedUnit = this.unitChoice.getSelectedItem();
         RetentionPolicyDialog.TimePane.TimeUnit unit;
         if (selectedUnit instanceof TimeUnit) {
            unit = (TimeUnit)selectedUnit;
         } else {
            unit = TimeUnit.DAY;
         }
         return unit;
      }

      /**
       * For example, 5 weeks gives 35. Finite units are floored at 0 and Forever keeps -1. A
       * change event fires only when the count differs from the previous one.
       */
      protected void recalculateDayCount() {
         long oldDayCount = this.dayCount;
         long newDayCount = Math.min(MAX_VALUE, calculateDays());
         RetentionPolicyDialog.TimePane.TimeUnit unit = getTimeUnit();
         if (unit != TimeUnit.FOREVER) {
            newDayCount = Math.max(0L, newDayCount);
         }
         this.dayCount = newDayCount;
         if (this.dayCount != oldDayCount) {
            fireStateChanged();
         }
      }

      /**
       * Negative numbers count as 0 for finite units; Forever returns its multiplier, -1, whatever
       * the number is.
       */
      protected long calculateDays() {
         long num = Math.max(0L, this.numDocument.getValue());
         TimeUnit unit = getTimeUnit();
         long multiplier = unit.numDays;
         return (multiplier > 0) ? (num * multiplier) : multiplier;
      }

      /**
       * The range for a finite unit is 0 to 32767 divided by its days: weeks 0 to 4681, months 0
       * to 1092, years 0 to 89. Coming from Forever, a finite unit takes that maximum, such as
       * 4681 weeks. Forever itself gets a range of -32767 to -1 and the value -1.
       */
      protected void setDocumentRange(RetentionPolicyDialog.TimePane.TimeUnit timeUnit, boolean changeValue) {
         long days = this.dayCount;

         long minDays;
         long maxDays;
         long newValue;
         if (timeUnit.numDays > 0) {
            minDays = 0;
            maxDays = MAX_VALUE / timeUnit.numDays;
            if (days < 0) {
               newValue = maxDays;
            } else {
               newValue = days / timeUnit.numDays;
            }
         } else {
            minDays = -MAX_VALUE;
            maxDays = -1L;
            newValue = -1L;
         }

         // The listener is detached so that rewriting the value does not recompute dayCount from
         // whatever unit the combo still shows; initDays selects the new unit only after this
         // call.
         this.numDocument.removeDocumentListener(this);
         this.numDocument.setMinimum(minDays);
         this.numDocument.setMaximum(maxDays);
         if (changeValue) {
            this.numDocument.setValue(newValue);
         }
         // Remembering the unit lets actionPerformed tell a real unit switch apart from Enter
         // being pressed in the number field.
         this.currentUnit = timeUnit;
         this.numDocument.addDocumentListener(this);
      }

      /**
       * Displays each unit in the singular or plural form that fits the number currently in the
       * field.
       */
      private class TimeUnitRenderer extends DefaultListCellRenderer {
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof RetentionPolicyDialog.TimePane.TimeUnit) {
               value = ((TimeUnit)value).toString((int)TimePane.this.numDocument.getValue());
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         }
      }

      /**
       * numDays is the multiplier used by calculateDays and setDocumentRange. Forever uses -1 to
       * mark no limit and has no plural, so toString shows its fixed label.
       */
      protected enum TimeUnit {
         DAY(1, "day", "days", GUIResources.getPlural("label", 1, "day", "days")),
         WEEK(7, "week", "weeks", GUIResources.getPlural("label", 1, "week", "weeks")),
         MONTH(30, "month", "months", GUIResources.getPlural("label", 1, "month", "months")),
         YEAR(365, "year", "years", GUIResources.getPlural("label", 1, "year", "years")),
         FOREVER(-1, "Forever", null, GUIResources.getText("label", "Forever"));

         public final int numDays;
         private final String singularName;
         private final String pluralName;

         TimeUnit(int multiplier, String singular, String plural, String l10n_marked_text) {
            this.numDays = multiplier;
            this.singularName = singular;
            this.pluralName = plural;
         }

         public String toString(int value) {
            String displayString;
            if (this.pluralName != null) {
               displayString = GUIResources.getPlural("label", value, this.singularName, this.pluralName);
            } else {
               displayString = GUIResources.getText("label", this.singularName);
            }
            return displayString;
         }
      }

      /**
       * The change is applied later through invokeLater. Only the two child controls change; the
       * panel's own enabled flag is left as it is.
       */
      public final void setEnabled(final boolean enabled) {
         SwingUtilities.invokeLater(() -> {
            unitChoice.setEnabled(enabled);
            numField.setEnabled(enabled);
         });
      }
   }

   /**
    * Works on a copy of the names sorted without regard to case, so binarySearch with the same
    * comparator finds a clash. For example, "weekly " is trimmed and matches an existing "Weekly".
    */
   private static class NameVerifier extends GenericTextField.TrimmedNonEmptyInputVerifier {
      private final List<String> names;

      NameVerifier(List<String> nameList) {
         this.names = new LinkedList<>(nameList);
         Collections.sort(this.names, String.CASE_INSENSITIVE_ORDER);
      }

      public boolean verify(JComponent input) {
         // The duplicate search runs only when the superclass check passes.
         boolean validInput = super.verify(input);
         if (validInput) {
            JTextComponent textField = (JTextComponent)input;

            String text = textField.getText().trim();
            validInput = (Collections.binarySearch(this.names, text, String.CASE_INSENSITIVE_ORDER) < 0);
         }
         return validInput;
      }
   }
}

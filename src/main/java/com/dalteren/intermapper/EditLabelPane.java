/*
 * Provides a Swing editor for a label format string and an optional message subject. It combines a
 * styled text pane, a subject field, a font toolbar, a server-supplied list of variables and a
 * description area. Text is stored with each variable's `variable` token but shown with its
 * `format` text. `variableToDisplay` converts on the way in and `displayToVariable` on the way
 * out, both walking the list model and looking entries up in `messageVariables`. `setType` asks
 * the connection for the variable descriptions. `LabelVariableListener` then installs the list and
 * map on the event thread and re-expresses the current format and subject with them.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.EnablePane;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.GenericTextPane;
import com.dalteren.gui.swing.MigLayoutRow;
import com.dalteren.gui.swing.TextStyleToolBar;
import com.dalteren.gui.swing.TristateCheckBox;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.LabelVariableParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as its own list-selection listener (updates the description), toolbar change listener
 * (restyles the pane) and `Runnable` (deferred focus and select-all after `setFormat`).
 */
public class EditLabelPane extends EnablePane
    implements ListSelectionListener, ChangeListener, Runnable {
  // Type is the type of values the pane is supposed to contain
  public enum LabelType {
    NETWORK, DEVICE, MESSAGE
  }

  /**
   * Shown whenever no variable is selected or the selected variable has no description.
   */
  private static final String DEFAULT_DESCRIPTION =
      GUIResources.getText("label",
          "Double-click a variable name at the left to add it"
              + " to the text above." + " "
              + "Select a variable name for more information" + " "
              + "about it.");

  private final JTextField subjectField = new GenericTextField();
  /**
   * Starts with a length-limited `LabelDocument`; `setType` swaps in an unlimited
   * `DefaultStyledDocument` for `MESSAGE` labels.
   */
  private final JTextPane labelFormat = new MinimumHeightTextPane();
  /**
   * Holds variable labels, which are the keys into `messageVariables`; the order of its model is
   * the order in which conversions replace variables.
   */
  private final JList variableList = new JList();
  private final JTextArea description = new JTextArea(4, 20);
  private final TextStyleToolBar fontToolbar = new TextStyleToolBar();
  private final TristateCheckBox hideLabel =
      new TristateCheckBox(GUIResources.getText("button", "Hide Label"));

  private final JLabel subjectLabel = new JLabel(GUIResources.getText("label", // $NON-NLS-1$
          "Subject:")); // $NON-NLS-1$

  /**
   * One entry per row of this pane's `MigLayout`, in the order the rows are added; `checkLayout`
   * joins them into the row constraint string, so a new row needs its entry added at the matching
   * position.
   */
  private final List<MigLayoutRow> rowConstraints =
      new LinkedList<MigLayoutRow>();

  /**
   * Keyed by variable label; stays null until the server response is installed, so the lookups in
   * the conversions and `valueChanged` depend on the list and map being set together.
   */
  private java.util.Map<String, LabelVariable> messageVariables;

  /**
   * Displayed text as it stood right after the last `setSubject`; `getSubject` compares against it
   * to report "unchanged" as null.
   */
  private String subject;
  /**
   * Displayed text as it stood right after the last `setFormat`; `getFormat` compares against it
   * the same way.
   */
  private String format;
  /**
   * Read by `stateChanged` for both the text and border colour, so it must be non-null before the
   * toolbar fires; `initFontToolbar` sets it first.
   */
  private ColorDefinitions colorTable;
  /**
   * When true the toolbar colour tints the text; when false it colours the pane border instead.
   */
  private boolean colorText;

  /**
   * Variable labels dropped from the list when `setType` is called with `filterLinkMsgTags` true.
   */
  private static String[] linkLevelMsgKeys = {"Interface Index", // $NON-NLS-1$
      "Interface Name", "Port Number", "Port Name"}; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$

  public EditLabelPane() {
    super(new MigLayout("insets 0, fill, hidemode 3", "[]related![]", //$NON-NLS-1$ //$NON-NLS-2$
            ""));

    subjectLabel.setLabelFor(subjectField);
    // Caps the subject at 255 characters of displayed text.
    subjectField.setDocument(new BoundedPlainDocument(255));
    fontToolbar.setOpaque(false);

    description.setText(DEFAULT_DESCRIPTION);
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    description.setEditable(false);
    description.setOpaque(!CUtils.isMac);
    description.setFocusable(false);
    description.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.black),
        BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    // Pins the minimum size to the four-row preferred size so the split pane cannot squeeze the
    // description below that.
    description.setMinimumSize(description.getPreferredSize());
    description.setFont(subjectLabel.getFont());
    description.setDropMode(DropMode.INSERT);

    // Enforces the stored-form length limit on every insertion into the label text.
    labelFormat.setDocument(new LabelDocument());
    variableList.setVisibleRowCount(6);

    variableList.setDragEnabled(true);
    // Lets a variable be dragged out of the list as its display text.
    variableList.setTransferHandler(new VariableTransferHandler(this));

    JPanel topPanel = new CGenericPanel(new GridLayout(1, 1, 0, 0));
    topPanel.setOpaque(false);

    JScrollPane scrollPane = new GenericScrollPane(labelFormat,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    scrollPane.setMinimumSize(scrollPane.getPreferredSize());

    // Holds the variable list and the description side by side, with the hide-label checkbox on a
    // second row spanning both.
    JPanel mainPanel =
        new CGenericPanel(new MigLayout("insets 0, fill, hidemode 3", //$NON-NLS-1$
            "[shrink 10]" + "related!" + "[shrink 100, fill]", //$NON-NLS-1$ //$NON-NLS-2$
            "[]" + "0!" + "[grow 0]")); //$NON-NLS-1$ //$NON-NLS-2$
    mainPanel.setOpaque(false);

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
        topPanel, mainPanel);
    splitPane.setBorder(null);
    splitPane.setOpaque(false);

    // Row 1 of this pane: subject label and field, registered with the first `MigLayoutRow` below.
    add(subjectLabel, "growx 0, growy 0"); //$NON-NLS-1$
    add(subjectField, "growx, growy 0, wrap"); //$NON-NLS-1$

    MigLayoutRow rowGapInfo = new MigLayoutRow("[grow 0]unrelated!"); //$NON-NLS-1$
    rowGapInfo.addComponent(subjectLabel);
    rowGapInfo.addComponent(subjectField);
    rowConstraints.add(rowGapInfo);

    // Row 2: the font toolbar, spanning all columns.
    add(fontToolbar, "span, alignx leading, growy 0, growx, wrap"); //$NON-NLS-1$
    rowGapInfo = new MigLayoutRow("[grow 0]0!");
    rowGapInfo.addComponent(fontToolbar);
    rowConstraints.add(rowGapInfo);

    topPanel.add(scrollPane);
    mainPanel.add(new GenericScrollPane(variableList,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "wmax pref, growy"); //$NON-NLS-1$

    mainPanel.add(description, "grow, push"); //$NON-NLS-1$

    mainPanel.add(hideLabel,
        "newline, gaptop unrelated," //$NON-NLS-1$
            + " alignx leading, growy 0, span"); //$NON-NLS-1$
    // Row 3: the split pane, the only row that grows vertically.
    add(splitPane, "span, grow"); //$NON-NLS-1$

    rowGapInfo = new MigLayoutRow("[grow,fill]0!"); //$NON-NLS-1$
    rowGapInfo.addComponent(splitPane);
    rowConstraints.add(rowGapInfo);

    // Applies the three registered row constraints to the layout now that every row exists.
    checkLayout();

    // Hidden until `setShowSubject` or `initFontToolbar` runs; `hidemode 3` in the layout keeps
    // hidden components from taking space.
    subjectLabel.setVisible(false);
    subjectField.setVisible(false);
    fontToolbar.setVisible(false);

    variableList.addListSelectionListener(this);
    variableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The listener also watches the subject field's caret, so a double-click can insert at the
    // last caret spot even after the list has taken focus.
    variableList.addMouseListener(new DoubleClickListener(subjectField));

    if (labelFormat.isEnabled()) {
      labelFormat.requestFocusInWindow();
    }
    variableList.setToolTipText(GUIResources.getText("tooltip", //$NON-NLS-1$
        "Double-click to add variable to label")); //$NON-NLS-1$
    subjectField.setToolTipText(GUIResources.getText("tooltip", //$NON-NLS-1$
        "Enter message subject")); //$NON-NLS-1$

    // Gives the label editor 200 pixels above the divider.
    splitPane.setDividerLocation(200);
  }

  @Override
  public void setEnabled(boolean b) {
    // Propagates the value `isEnabled()` reports after the super call, rather than `b` itself, to
    // each child control.
    super.setEnabled(b);
    boolean enabled = isEnabled();
    subjectField.setEnabled(enabled);
    labelFormat.setEnabled(enabled);
    variableList.setEnabled(enabled);
    description.setEnabled(enabled);
    fontToolbar.setEnabled(enabled);
    hideLabel.setEnabled(enabled);
  }

  protected void checkLayout() {
    // Does nothing unless the layout is a `MigLayout`; call it after any visibility change to a
    // registered row.
    LayoutManager layout = getLayout();
    if (layout instanceof MigLayout) {
      ((MigLayout) layout).setRowConstraints(MigLayoutRow
          .getRowConstraintsAsString(rowConstraints));
    }
  }

  public TristateCheckBox getHideLabel() {
    return hideLabel;
  }

  public java.util.Map<String, LabelVariable> getMessageVariables() {
    return messageVariables;
  }

  public void setMessageVariables(
      java.util.Map<String, LabelVariable> messageVariables) {
    this.messageVariables = messageVariables;
  }

  public ColorDefinitions getColorTable() {
    return colorTable;
  }

  public void setColorTable(ColorDefinitions colorTable) {
    this.colorTable = colorTable;
  }

  public boolean isColorText() {
    return colorText;
  }

  public void setColorText(boolean colorText) {
    this.colorText = colorText;
  }

  public String getFontFamily() {
    return fontToolbar.getFontFamily();
  }

  public int getFontStyle() {
    return fontToolbar.getFontStyle();
  }

  public int getFontSize() {
    return fontToolbar.getFontSize();
  }

  public int getJustification() {
    return fontToolbar.getJustification();
  }

  public boolean isJustificationSupported() {
    return fontToolbar.isJustificationSupported();
  }

  public String getForegroundColor() {
    return fontToolbar.getColor();
  }

  /**
   * `NETWORK` and `DEVICE` keep the `LabelDocument`; any other type replaces it with a plain
   * styled document, so the size limit below is skipped. `connection` must be non-null.
   */
  public void setType(LabelType type, IMConnection connection,
      boolean filterLinkMsgTags) {
    switch (type) {
      case NETWORK:
      case DEVICE:
        break;

      default:
        labelFormat.setDocument(new DefaultStyledDocument());
        break;
    }

    Document labelDoc = labelFormat.getDocument();
    if (labelDoc instanceof LabelDocument) {
      int size;
      Version protocolVersion = connection.getProtocolVersion();
      // Protocol 1.4 or later allows 0xffff (65535) stored characters; an older or unknown (null)
      // version falls back to 255.
      if (protocolVersion != null
          && protocolVersion.compareTo("1.4") >= 0) { // $NON-NLS-1$
        size = LabelDocument.NEW_MAX_SIZE;
      } else {
        size = LabelDocument.OLD_MAX_SIZE;
      }
      ((LabelDocument) labelDoc).setMaxSize(size);
    }

    // The tag parser is removed again by the listener as soon as any response arrives.
    connection.setTagParser("var", new LabelVariableParser()); // $NON-NLS-1$
    // Builds the property name from the enum name, e.g. `DEVICElabels.descriptions`.
    connection.getProperty(type + "labels.descriptions", // $NON-NLS-1$
        new LabelVariableListener(connection, filterLinkMsgTags));
    variableList.clearSelection();
  }

  /**
   * Sets the colour state before touching the toolbar because `stateChanged` reads it.
   */
  public void initFontToolbar(ColorDefinitions ctable, String ffamily,
      int fsize, int fstyle, int justify, String color,
      boolean textShouldBeColored, boolean textCanBeJustified) {
    setColorTable(ctable);
    setColorText(textShouldBeColored);

    // Detached while the setters run so a half-configured toolbar does not restyle the pane
    // repeatedly; `stateChanged(null)` then applies the final settings once.
    fontToolbar.removeChangeListener(this);

    fontToolbar.setColorTable(getColorTable());
    fontToolbar.setFontFamily(ffamily);
    fontToolbar.setFontSize(fsize);
    fontToolbar.setFontStyle(fstyle);
    fontToolbar.setJustification(justify);
    fontToolbar.setJustificationSupported(textCanBeJustified);
    fontToolbar.setColor(color);

    fontToolbar.addChangeListener(this);
    fontToolbar.setVisible(true);
    checkLayout();

    stateChanged(null);
  }

  /**
   * Sanitizes the text, then converts stored tokens to display text; an empty result skips
   * conversion, and before the variable list arrives conversion leaves the text unchanged.
   */
  public void setFormat(String format) {
    format = CUtils.sanitizeCSVString(format);
    if (format != null && format.length() > 0) {
      format = variableToDisplay(format);
    }

    labelFormat.setText(format);
    // When focus already lies inside this pane, `run` is queued so the new text ends up focused
    // and fully selected after `setText` completes.
    if (isShowing()) {
      Component focusedComponent =
          KeyboardFocusManager.getCurrentKeyboardFocusManager()
              .getPermanentFocusOwner();
      if (SwingUtilities.isDescendingFrom(focusedComponent, this)) {
        EventQueue.invokeLater(this);
      }
    }

    // Records what the pane actually holds, not the argument, so `getFormat` compares like with
    // like.
    this.format = labelFormat.getText();
  }

  /**
   * Returns null when the text equals what `setFormat` left. Otherwise it returns the sanitized
   * text converted back to stored tokens. For example, setting "x" and editing nothing yields
   * null.
   */
  public String getFormat() {
    String fmt = CUtils.sanitizeCSVString(labelFormat.getText());
    if (!fmt.equals(format)) {
      fmt = displayToVariable(fmt);
    } else {
      fmt = null;
    }
    return fmt;
  }

  public void setShowSubject(boolean b) {
    subjectLabel.setVisible(b);
    subjectField.setVisible(b);
    checkLayout();
  }

  /**
   * Mirrors `setFormat` for the subject field, without sanitizing and without deferred focus.
   */
  public void setSubject(String subject) {
    if (subject != null && subject.length() > 0) {
      subject = variableToDisplay(subject);
    }

    subjectField.setText(subject);
    this.subject = subjectField.getText();
  }

  /**
   * Returns null if the field still matches what `setSubject` left, otherwise the edited text in
   * stored form.
   */
  public String getSubject() {
    String subj = subjectField.getText();
    if (!subj.equals(subject)) {
      subj = displayToVariable(subj);
    } else {
      subj = null;
    }
    return subj;
  }

  public void setShowLabelVisibility(boolean b) {
    hideLabel.setVisible(b);
    checkLayout();
  }

  /**
   * The checkbox means "hide", so its value is the inverse: true leaves it unchecked. Null
   * switches it into indeterminate mode, and a non-null value switches that mode off again.
   */
  public void setLabelVisible(Boolean b) {
    if (b != null) {
      hideLabel.setAllowsIndeterminate(false);
      hideLabel.setSelected(!b);
    } else {
      hideLabel.setAllowsIndeterminate(true);
      hideLabel.setIndeterminate(true);
    }
  }

  /**
   * Inverse of `setLabelVisible`: indeterminate gives null, a checked box gives false.
   */
  public Boolean isLabelVisible() {
    Boolean labelVisible;
    if (hideLabel.isIndeterminate()) {
      labelVisible = null;
    } else {
      labelVisible = !hideLabel.isSelected();
    }
    return labelVisible;
  }

  // ////////////////////
  // Interface:
  // ListSelectionListener

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Looks up the selected label in `messageVariables`; a null description falls back to the
    // default text.
    String descriptionText = null;
    if (!variableList.isSelectionEmpty()) {
      descriptionText =
          getMessageVariables().get(variableList.getSelectedValue()).description;
    }
    if (descriptionText == null) {
      descriptionText = DEFAULT_DESCRIPTION;
    }
    description.setText(descriptionText);
  }

  // ////////////////////
  // Interface:
  // Runnable

  public void run() {
    if (labelFormat.isShowing() && labelFormat.isEnabled()) {
      labelFormat.requestFocusInWindow();

      Document doc = labelFormat.getDocument();
      if (doc != null) {
        labelFormat.setCaretPosition(doc.getLength());
        labelFormat.moveCaretPosition(0);
      }
    }
  }

  // ////////////////////
  // Helper methods

  protected void replace(StringBuilder buffer, char[] search, String replace) {
    int start = 0, buffLen = buffer.length();
    if (start < buffLen) {
      int slen = search.length, replaceLen = replace.length();
      // Snapshot of the buffer for `quickSearch`, refreshed after each replacement and reallocated
      // only when the buffer has outgrown it.
      char[] chars = new char[buffLen];
      buffer.getChars(0, buffLen, chars, 0);
      int index = CUtils.quickSearch(search, slen, chars, buffLen, start,
          false);
      while (index >= 0) {
        index += start;
        buffer.replace(index, index + slen, replace);
        start = index + replaceLen;
        buffLen = buffer.length();
        if (start < buffLen) {
          if (buffLen > chars.length) {
            chars = new char[buffLen];
          }
          buffer.getChars(0, buffLen, chars, 0);
          index = CUtils.quickSearch(search, slen, chars, buffLen - start, start, false);
        } else {
          index = -1;
        }
      }
    }
  }

  /**
   * Replaces only the first occurrence of `search`, by exact `indexOf`; the conversions use it
   * only as a fallback.
   */
  protected String oldReplace(String fmt, String search, String replace) {
    int index = fmt.indexOf(search);
    if (index >= 0) {
      StringBuilder buffer = new StringBuilder(fmt);
      buffer.replace(index, index + search.length(), replace);
      fmt = new String(buffer);
    }
    return fmt;
  }

  /**
   * Also serves as the toolbar's change listener; `e` is unused, so `initFontToolbar` calls it
   * with null.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    labelFormat.setFont(fontToolbar.deriveFont());
    if (isColorText()) {
      Color fg = getColorTable().getColor(fontToolbar.getColor());
      labelFormat.setForeground(fg);
      labelFormat.setSelectedTextColor(fg);
    } else {
      // Border mode: a 1-pixel border in the chosen colour, 2 pixels when bold is on.
      int borderWidth = 1;
      if (fontToolbar.isBold()) {
        borderWidth++;
      }

      labelFormat
          .setBorder(
              BorderFactory.createLineBorder(
                  getColorTable().getColor(fontToolbar.getColor()),
                  borderWidth));
    }

    SimpleAttributeSet sas = new SimpleAttributeSet();
    int alignment;
    // Justifications other than left or right map to centre, and so does every value when the
    // toolbar reports justification as unsupported.
    if (fontToolbar.isJustificationSupported()) {
      switch (fontToolbar.getJustification()) {
        case SwingConstants.LEFT:
          alignment = StyleConstants.ALIGN_LEFT;
          break;

        case SwingConstants.RIGHT:
          alignment = StyleConstants.ALIGN_RIGHT;
          break;

        case SwingConstants.CENTER:
        default:
          alignment = StyleConstants.ALIGN_CENTER;
          break;
      }
    } else {
      alignment = StyleConstants.ALIGN_CENTER;
    }
    StyleConstants.setAlignment(sas, alignment);

    StyledDocument doc = (StyledDocument) labelFormat.getDocument();
    // Applies the alignment to existing paragraphs, and the next line to text typed afterwards;
    // the cast holds for both document kinds this pane installs.
    doc.setParagraphAttributes(0, doc.getLength(), sas, false);
    labelFormat.setParagraphAttributes(sas, false);
  }

  /**
   * Converts displayed text to stored form by replacing, for each list entry in model order, its
   * lower-cased `format` with its `variable`. A `StringIndexOutOfBoundsException` is logged with
   * the entry's fields and the partly converted buffer is returned. An
   * `ArrayIndexOutOfBoundsException` switches to first-occurrence `oldReplace` on `fmt`, starting
   * again at entry `i`.
   */
  protected String displayToVariable(String fmt) {
    ListModel formats = variableList.getModel();
    int size = formats.getSize();

    LabelVariable lblFormat = null;
    int i = 0;

    try {
      StringBuilder buffer = new StringBuilder(fmt);
      try {
        for (; i < size; ++i) {
          lblFormat =
              getMessageVariables().get(formats.getElementAt(i));
          replace(buffer, lblFormat.format.toLowerCase().toCharArray(),
              lblFormat.variable);
        }
      } catch (StringIndexOutOfBoundsException ioobe) {
        StringBuilder errMsg = new StringBuilder(128);
        errMsg.append("StringIOOBE caught in displayToVariable."); //$NON-NLS-1$
        errMsg.append("\nformat	=	" + fmt); //$NON-NLS-1$

        if (lblFormat != null) {
          errMsg.append("\nlabelFormat.label	=	" + lblFormat.label); //$NON-NLS-1$
          errMsg.append("\nlabelFormat.format	=	" + lblFormat.format); //$NON-NLS-1$
          errMsg.append("\nlabelFormat.variable	=	" + lblFormat.variable); //$NON-NLS-1$
          errMsg.append("\nlabelFormat.description	=	" + lblFormat.description); //$NON-NLS-1$
        } else {
          errMsg.append("\nlabelFormat	=	<null>"); //$NON-NLS-1$
        }

        errMsg.append("\nbuffer.count	=	" + buffer.length()); //$NON-NLS-1$
        errMsg.append("\nbuffer.value.length	=	" + buffer.capacity()); //$NON-NLS-1$
        errMsg.append("\nbuffer value	=	" + buffer); //$NON-NLS-1$

        CDebug.error("EditLabelDialog", new String(errMsg), ioobe); //$NON-NLS-1$
      }
      fmt = buffer.toString();
    } catch (ArrayIndexOutOfBoundsException err) {
      // On error, just fall back to the old approach.
      for (; i < size; ++i) {
        lblFormat =
            getMessageVariables().get(formats.getElementAt(i));
        fmt = oldReplace(fmt, lblFormat.format, lblFormat.variable);
      }
    }

    return fmt;
  }

  /**
   * Reverse of `displayToVariable`: each entry's lower-cased `variable` is replaced with its
   * `format`, with the same fallback but no logging branch.
   */
  private String variableToDisplay(String fmt) {
    ListModel formats = variableList.getModel();
    int size = formats.getSize();

    int i = 0;

    try {
      StringBuilder buffer = new StringBuilder(fmt);
      for (; i < size; ++i) {
        LabelVariable lblFormat =
            getMessageVariables().get(formats.getElementAt(i));
        replace(buffer, lblFormat.variable.toLowerCase().toCharArray(),
            lblFormat.format);
      }
      fmt = buffer.toString();
    } catch (ArrayIndexOutOfBoundsException err) {
      // On error, just fall back to the old approach.
      for (; i < size; ++i) {
        LabelVariable lblFormat =
            getMessageVariables().get(formats.getElementAt(i));
        fmt = oldReplace(fmt, lblFormat.variable, lblFormat.format);
      }
    }

    return fmt;
  }

  // ////////////////////
  // Inner classes

  private class LabelDocument extends DefaultStyledDocument {
    private static final int OLD_MAX_SIZE = 255;
    private static final int NEW_MAX_SIZE = 0xffff;

    /**
     * Starts at 255 until `setType` picks a size from the protocol version.
     */
    private int maxSize = OLD_MAX_SIZE;

    LabelDocument() {}

    public void setMaxSize(int size) {
      maxSize = size;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet attrs)
        throws BadLocationException {
      // Null or empty insertions are ignored without a beep.
      if (str != null && str.length() > 0) {
        if (validInsert(offs, str)) {
          super.insertString(offs, str, attrs);
        } else {
          Toolkit.getDefaultToolkit().beep();
        }
      }
    }

    /**
     * Builds the document as it would read after the insert (prefix, new text, suffix) and
     * measures its converted length.
     */
    protected boolean validInsert(int offs, String str)
        throws BadLocationException {
      boolean valid;

      int length = getLength();
      StringBuilder buf = new StringBuilder(length + str.length());
      buf.append(getText(0, offs)).append(str);
      if (offs < length) {
        buf.append(getText(offs, length - offs));
      }

      valid = displayToVariable(new String(buf)).length() <= maxSize;
      return valid;
    }
  }

  /**
   * Extends `TextAction` for `getFocusedComponent`, which returns the focused text component or
   * the last one that had focus, so a double-click still finds the editor the user was typing in
   * after the list took focus.
   */
  private class DoubleClickListener extends TextAction implements
      MouseListener, CaretListener {
    private int lastMark, lastDot;

    /**
     * Seeds the recorded caret range from the field's current selection so it is valid before any
     * caret event.
     */
    DoubleClickListener(JTextField field) {
      super("double-click on variable list");
      field.addCaretListener(this);
      // Make sure we're initialized.
      lastMark = field.getSelectionStart();
      lastDot = field.getSelectionEnd();
    }

    // ////////////////////
    // Interface:
    // TextAction

    @Override
    public void actionPerformed(ActionEvent evt) {
    }

    // ////////////////////
    // Interface:
    // MouseListener

    @Override
    public void mouseClicked(MouseEvent e) {
      // Only double-clicks on a real row count; `locationToIndex` can return -1 or the nearest
      // row, which the next check bounds.
      if (e.getClickCount() == 2) {
        int index = variableList.locationToIndex(e.getPoint());
        ListModel model = variableList.getModel();

        if (index >= 0 && index < model.getSize()) {
          String replacement =
              getMessageVariables().get(model.getElementAt(index))
                  .format;

          JTextComponent tc = getFocusedComponent();
          // Inserts into the remembered text component only if it is editable and inside this
          // pane; otherwise the format text replaces the selection in the label editor.
          if (tc != null && tc.isEditable() && SwingUtilities.isDescendingFrom(tc, EditLabelPane.this)) {
            // If the field isn't focused and its caret sits at the start,
            // use the last caret position recorded while it had focus.
            int selStart = tc.getSelectionStart();
            int selEnd = tc.getSelectionEnd();

            // An unfocused component whose caret sits at 0 uses the range `caretUpdate` recorded
            // instead. The range is ordered so `select` receives start ≤ end; mark 5 and dot 2
            // give `select(2, 5)`.
            if (selStart == selEnd && selStart == 0 && !tc.isFocusOwner()) {
              if (lastMark > lastDot) {
                selStart = lastDot;
                selEnd = lastMark;
              } else {
                selStart = lastMark;
                selEnd = lastDot;
              }
            }
            tc.select(selStart, selEnd);
            tc.replaceSelection(replacement);
          } else {
            labelFormat.replaceSelection(replacement);
          }
        }
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    // ////////////////////
    // Interface:
    // CaretListener

    @Override
    public void caretUpdate(CaretEvent e) {
      Object source = e.getSource();
      // Records only while the source owns focus, so caret moves that happen without focus do not
      // overwrite the last user position.
      if (source instanceof Component && ((Component) source).isFocusOwner()) {
        lastMark = e.getMark();
        lastDot = e.getDot();
      }
    }
  }

  /**
   * Turns the server's variable descriptions into the list data and the label-keyed map, then
   * hands both to `run` on the event thread.
   */
  private class LabelVariableListener implements KaliEventListener, Runnable {
    private IMConnection connection;
    private String[] variables;
    private java.util.Map<String, LabelVariable> newVariables;

    final boolean filterLinkMsgTags;

    public LabelVariableListener(final IMConnection connection,
        boolean filterLinkMsgTags) {
      this.connection = connection;
      this.filterLinkMsgTags = filterLinkMsgTags;
    }

    // ////////////////////
    // Interface: KaliEventListener

    @Override
    public void handleKaliResponse(KaliResponse evt) {
      // Unregisters the parser `setType` installed, whatever the response code.
      connection.removeTagParser("var"); // $NON-NLS-1$
      if (evt.getResponseCode() == KaliResponse.OK) {
        List<?> serverVariables = (List<?>) evt.getValue();
        List<String> varList = new LinkedList<String>();
        // Sized one above the entry count with load factor 1.0, so filling it never triggers a
        // rehash.
        java.util.Map<String, LabelVariable> varMap =
            new HashMap<String, LabelVariable>(serverVariables.size() + 1, 1.0f);

        Iterator<?> itr = serverVariables.iterator();
        while (itr.hasNext()) {
          LabelVariable serverVar = (LabelVariable) itr.next();
          // Filtered labels are left out of both the list and the map.
          if (filterLinkMsgTags && Arrays.asList(linkLevelMsgKeys).contains(serverVar.label)) {
            continue;
          }

          // Use the variable's label since that is what we will display.
          varList.add(serverVar.label);
          // A repeated label keeps the last variable in the map but appears once per occurrence in
          // the list.
          varMap.put(serverVar.label, serverVar);
        }

        variables = varList.toArray(new String[varList.size()]);
        newVariables = varMap;

        // Update the list on the event dispatch thread.
        EventQueue.invokeLater(this);
      } else if (evt.getResponseCode() == KaliResponse.UNDEFINED) {
        CDebug.error("EditLabelDialog", // $NON-NLS-1$
            "Unable to load label variable information."); //$NON-NLS-1$
      }
      // Drops the connection reference after the first response.
      connection = null;
    }

    @Override
    public void handleKaliUpdate(KaliUpdate evt) {
    }

    // ////////////////////
    // Interface: Runnable

    @Override
    public void run() {
      // `format` and `subject` hold text rendered with the previous list and map; converting them
      // to stored form before the swap lets `setFormat` and `setSubject` re-render them with the
      // new entries.
      String f = format;
      if (f != null) {
        f = displayToVariable(f);
      }
      String s = subject;
      if (s != null) {
        s = displayToVariable(s);
      }

      setMessageVariables(newVariables);
      // The list and map are replaced together so later lookups by list value find their entries.
      variableList.setListData(variables);
      ((JComponent) description.getParent()).revalidate();

      // Resets the comparison baselines, so the getters return null until the user edits the text.
      setFormat(f);
      setSubject(s);
    }
  }

  // Keeps the preferred height at least four lines of text.

  private static class MinimumHeightTextPane extends GenericTextPane {
    /**
     * Guards against recursion: the text pane's own preferred-size calculation can ask whether it
     * tracks the viewport width, which here calls `getPreferredSize` again.
     */
    private boolean inPreferredSize;

    @Override
    public Dimension getPreferredSize() {
      inPreferredSize = true;
      Dimension dim = super.getPreferredSize();
      FontMetrics metrics = getFontMetrics(getFont());
      // Four line heights; for a font height of 15 the preferred height is at least 60.
      int h = metrics.getHeight() * 4;
      if (h > dim.height) {
        dim.height = h;
      }
      inPreferredSize = false;
      return dim;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      Container parent = getParent();
      if (!inPreferredSize && parent instanceof JViewport) {
        // Tracks the viewport width only while the viewport is wider than the text needs;
        // otherwise the text keeps its width and the horizontal scroll bar appears.
        return parent.getWidth() > getPreferredSize().width;
      }
      return false;
    }
  }

  /**
   * Makes a drag from the variable list carry the selected variables' display text, copy-only.
   */
  private static class VariableTransferHandler extends TransferHandler {
    private final EditLabelPane labelPane;

    public VariableTransferHandler(EditLabelPane pane) {
      labelPane = pane;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
      GenericTransferable transferable;
      if (c instanceof JList) {
        JList list = (JList) c;
        // Entries may be `LabelVariable` objects or labels; labels are resolved through the pane's
        // map, and anything unresolved contributes an empty string.
        Object[] values = list.getSelectedValues();
        if (values == null || values.length == 0) {
          transferable = null;
        } else {
          StringBuffer plainBuf = new StringBuffer();
          for (int i = 0; i < values.length; i++) {
            LabelVariable var;
            Object obj = values[i];
            if (obj instanceof LabelVariable) {
              var = (LabelVariable) obj;
            } else if (obj != null) {
              String strValue = obj.toString();
              var = labelPane.getMessageVariables().get(strValue);
            } else {
              var = null;
            }
            String strValue;
            if (var != null) {
              strValue = var.format;
            } else {
              strValue = "";
            }
            // Texts of several selected entries are concatenated with no separator.
            plainBuf.append(strValue);
          }
          transferable = new GenericTransferable();
          String strValue = plainBuf.toString();
          try {
            // Offers the same string under two text flavours; if the first flavour cannot be
            // built, the trace is printed and the transferable is returned without data.
            DataFlavor flavors[] = {
                new DataFlavor("text/plain;class=java.lang.String"),
                DataFlavor.stringFlavor};
            for (DataFlavor flavor : flavors) {
              transferable.addTransferData(flavor, strValue);
            }
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          }
        }
      } else {
        transferable = null;
      }
      return transferable;
    }

    @Override
    public int getSourceActions(JComponent c) {
      return TransferHandler.COPY;
    }
  }
}

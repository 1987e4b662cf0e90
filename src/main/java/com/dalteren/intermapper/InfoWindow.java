/*
 * Builds a non-modal dialog that shows details for one graph vertex, with a list on the left that
 * picks one of three cards on the right: general information, probe configuration and an empty
 * appearance panel. The constructor builds every pane, packs and positions the dialog, then
 * listens to the list and selects its first entry, so the first card is showing before the dialog
 * appears. GeneralInfoPane follows the graph's "editor" property to decide whether the comment can
 * be edited, and stops listening when it is removed. DependentLabel widens one label to another
 * component's current width, so labels in separate grids line up.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.CDecorator;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericTextArea;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.DefaultListCellSeparatorRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.intermapper.action.DevicePollIntervalSetAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Non-modal dialog that is its own list selection listener, swapping the visible card whenever the
 * index list selection changes.
 */
public class InfoWindow extends JDialog implements ListSelectionListener {
  /**
   * Point size used on the Mac for the index list, the bold name label, the field labels and the
   * small controls.
   */
  private static final float MAC_MINI_FONT_SIZE = 11.0f;

  /**
   * Each list entry is also the CardLayout name of its card, so these strings must match the names
   * passed to infoPane.add exactly.
   */
  private final JList indexList;
  private final Container generalInfoPane;
  private final Container probePane;
  private final Container displayPane;
  /**
   * The layout belongs to infoPane, and show must always be given infoPane as its container.
   */
  private final CardLayout infoLayout;
  private final Container infoPane;

  public InfoWindow(Vertex2D vertex) {
    // The owner is the frame that holds the vertex component, and false makes the dialog
    // non-modal.
    super(JOptionPane.getFrameForComponent(vertex),
          vertex.getName() + " Info",
          false);

    String name = vertex.getName();
    // Picks the first dot that is not at index 0; for example "router.example.com" gives 6 and the
    // title "router Info", while ".local" gives 0 and -1, so the full-name title from the super
    // call stays.
    int offset = Math.max(name.indexOf('.',0), name.indexOf('.',1));
    if (offset > 0) {
      setTitle(name.substring(0,offset) + " Info");
    }

    // These three strings are reused as card names below.
    indexList = new JList(new Object[] {"General Information",
                                        "Probe Configuration",
                                        "Appearance"});
    // The Appearance card is an empty panel with no content added anywhere in this class.
    displayPane = new JPanel();
    infoLayout = new CardLayout(0,0);
    infoPane = new JPanel(infoLayout);

    JPanel pane = new JPanel(new BorderLayout(6, 0));
    pane.setBorder(BorderFactory.createEmptyBorder(8, 10, 12, 10));

    Container leftPane = Box.createVerticalBox();

    JLabel preview = new JLabel(" \n \n \nPreview\n \n \n");
    preview.setBorder(BorderFactory.createLoweredBevelBorder());
    // The preview is 120 pixels tall and may grow in width but not in height, so the vertical box
    // gives any extra height to the list scroller below it.
    preview.setPreferredSize(new Dimension(120, 120));
    preview.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
    preview.setOpaque(true);
    leftPane.add(preview);

    if (CUtils.isMac) {
      Font font = indexList.getFont();

      if (font != null) {
        font = font.deriveFont(MAC_MINI_FONT_SIZE);
        indexList.setFont(font);
      }
    }

    // The vertical scrollbar is always shown and the horizontal one never, so the list width stays
    // fixed.
    JScrollPane scroller =
      new JScrollPane(indexList,
                      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    leftPane.add(scroller);


    pane.add(leftPane, BorderLayout.WEST);

    generalInfoPane = new GeneralInfoPane(vertex);
    // The card name must equal the first list entry so that valueChanged can show this card.
    infoPane.add(generalInfoPane, "General Information");

    probePane = new ProbeConfigPane(vertex);
    infoPane.add(probePane, "Probe Configuration");

    infoPane.add(displayPane, "Appearance");


    JLabel nameLabel = new JLabel(vertex.getName());

    // Make name label bold
    Font font = nameLabel.getFont();
    if (font != null) {
      font = font.deriveFont(Font.BOLD);

      if (CUtils.isMac) {
        font = font.deriveFont(MAC_MINI_FONT_SIZE);
      }
      nameLabel.setFont(font);
    }


    JPanel infoUber = new JPanel(new BorderLayout(0, 4));
    infoUber.add(nameLabel, BorderLayout.NORTH);
    infoUber.add(infoPane, BorderLayout.CENTER);

    pane.add(infoUber, BorderLayout.CENTER);

    setContentPane(pane);
    // The dialog is packed first so its size is known before it is positioned relative to its
    // owner.
    pack();

    CDecorator.setLocationRelativeTo(getOwner(), this);

    // The listener is attached before the first entry is selected, so that selection fires
    // valueChanged and shows the General Information card.
    indexList.addListSelectionListener(this);
    indexList.setSelectedIndex(0);

    // Creating an InfoWindow also shows it.
    setVisible(true);
  }

  public void valueChanged(ListSelectionEvent e) {
    // The selected list string is used directly as the CardLayout name.
    infoLayout.show(infoPane, (String)indexList.getSelectedValue());
  }

  /**
   * General information pane
   */
  private static class GeneralInfoPane extends JPanel
                                       implements PropertyChangeListener {
    /**
     * The value labels start as empty strings, and no code in this class sets their text.
     */
    private final JLabel status;
    private final JLabel probeType;
    private final JLabel address;
    private final JLabel dnsName;
    private final JLabel sysName;
    private final JLabel sysLocation;
    private final JLabel sysContact;
    private final JLabel lastReboot;
    private final IMMLPane description;
    private final JTextArea comment;
    /**
     * The vertex is kept so removeNotify can reach the graph and unregister this listener.
     */
    private Vertex2D vertex;

    public GeneralInfoPane(Vertex2D vertex) {
      // The null layout is replaced by a vertical BoxLayout a few lines below.
      super(null);
      this.vertex = vertex;
      status = new JLabel("");
      probeType = new JLabel("");
      address = new JLabel("");
      dnsName = new JLabel("");
      sysName = new JLabel("");
      sysLocation = new JLabel("");
      sysContact = new JLabel("");
      lastReboot = new JLabel("");
      description = new IMMLPane(true);
      comment = new CGenericTextArea();

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      Container info = new JPanel(null);
      // Components are added to this grid in pairs, a right-aligned label and then its value, so
      // every spacer below is added twice to keep the pairing.
      ColumnLayout layout = new ColumnLayout(info, 4, 2);
      info.setLayout(layout);
      layout.setAlignmentX(info, JPanel.LEFT_ALIGNMENT);

      JLabel label = new JLabel("Status:");
      label.setLabelFor(status);
      // The bold field font is derived once from the first label and reused for every later label
      // in this pane, and on the Mac it is also shrunk to the small size.
      Font font = label.getFont();
      if (font != null) {
        font = font.deriveFont(Font.BOLD);
        if (CUtils.isMac) {
          font = ((font != null) ? font.deriveFont(MAC_MINI_FONT_SIZE) : null);
        }
        if (font != null) {
          label.setFont(font);
        }
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(status);

      label = new JLabel("Probe Type:");
      label.setLabelFor(probeType);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(probeType);

      label = new JLabel("Address:");
      label.setLabelFor(address);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(address);

      label = new JLabel("DNS Name:");
      label.setLabelFor(dnsName);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(dnsName);

      label = new JLabel("SysName:");
      label.setLabelFor(sysName);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(sysName);

      label = new JLabel("Location:");
      label.setLabelFor(sysLocation);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(sysLocation);

      // The 1x6 spacer pairs add small vertical gaps before the Contact row and before the
      // Rebooted row.
      Dimension spacer = new Dimension(1,6);
      info.add(Box.createRigidArea(spacer));
      info.add(Box.createRigidArea(spacer));

      label = new JLabel("Contact:");
      label.setLabelFor(sysContact);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(sysContact);

      info.add(Box.createRigidArea(spacer));
      info.add(Box.createRigidArea(spacer));

      label = new JLabel("Rebooted:");
      label.setLabelFor(lastReboot);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      info.add(lastReboot);

      label = new JLabel("Description:");
      label.setLabelFor(description);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      // The Description label is paired with glue, because the description itself goes in a scroll
      // pane below the grid instead of in the value column.
      info.add(Box.createHorizontalGlue());

      add(info);

      description.setBackground(Color.white);
      JScrollPane scroller =
        new JScrollPane(description,
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      add(scroller);

      add(Box.createVerticalStrut(4));

      Container cbox = Box.createHorizontalBox();
      // Wrapping the Description label makes the Comment label at least as wide as the Description
      // label is once laid out, so it lines up with the grid's label column although it sits in
      // its own box.
      label = new DependentLabel("Comment:", label);
      label.setLabelFor(comment);
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      info.add(label);
      cbox.add(label);
      cbox.add(Box.createHorizontalGlue());

      add(cbox);

      // Only a Map graph reports editing state; for any other graph the comment stays read-only.
      Graph2D graph = vertex.getGraph2D();
      if (graph instanceof Map) {
        // Listening is limited to the "editor" property, and removeNotify must remove this same
        // registration.
        graph.addPropertyChangeListener("editor", this);
        // The editable state starts from the map's current editing flag and is then kept in step
        // by propertyChange.
        comment.setEditable(((Map)graph).isEditing());
      } else {
        comment.setEditable(false);
      }

      scroller = new JScrollPane(comment,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      add(scroller);

      if (CUtils.isMac) {
        add(Box.createVerticalStrut(3));
      }
    }

    public void propertyChange(PropertyChangeEvent e) {
      if ("editor".equalsIgnoreCase(e.getPropertyName())) {
        // The cast holds because this listener is only registered on graphs that are a Map.
        comment.setEditable(((Map)e.getSource()).isEditing());
      }
    }

    /**
     * The pane unregisters from the graph when it leaves the component tree, so the graph does not
     * keep notifying a closed dialog; null vertex or graph is skipped.
     */
    public void removeNotify() {
      super.removeNotify();
      if (vertex != null) {
        Graph2D graph = vertex.getGraph2D();
        if (graph != null) {
          graph.removePropertyChangeListener("editor", this);
        }
      }
    }
  }

  /**
   * Probe configuration pane
   */
  private static class ProbeConfigPane extends JPanel {
    private final JLabel status;
    private final JLabel probeType;
    private final IMMLPane description;
    /**
     * The poll interval choices come from PollInterval.POLL_INTERVALS, and a separator renderer
     * wraps the default renderer.
     */
    private final JComboBox pollInterval;
    private final BoundedRangeComponent timeout;
    private final BoundedRangeComponent threshold;
    private final JButton editButton;
    private final JCheckBox tryPing;

    public ProbeConfigPane(Vertex2D vertex) {
      super(null);
      status = new JLabel("");
      probeType = new JLabel("");
      description = new IMMLPane();
      pollInterval = new GenericComboBox(
        new GenericComboBoxModel(PollInterval.POLL_INTERVALS));
      // The timeout and lost-packet threshold are number spinners, and the grid below shows their
      // components.
      timeout = SpinnerFactory.createNumberSpinner(3, 0, 9600);
      threshold = SpinnerFactory.createNumberSpinner(2, 0, 100);
      editButton = new JButton("Edit");
      tryPing = new JCheckBox("Ping as last resort", false);

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      Container probe = new JPanel(null);
      ColumnLayout layout = new ColumnLayout(probe, 4, 2);
      probe.setLayout(layout);
      layout.setAlignmentX(probe, JPanel.LEFT_ALIGNMENT);

      // The "Poll Interval:" label is made first to derive the bold font and to act as the width
      // reference for "Probe Type:", but it is added to the lower config grid later.
      JLabel label = new JLabel("Poll Interval:");
      Font font = label.getFont();
      if (font != null) {
        font = font.deriveFont(Font.BOLD);
        if (CUtils.isMac) {
          font = ((font != null) ? font.deriveFont(MAC_MINI_FONT_SIZE) : null);
        }
        if (font != null) {
          label.setFont(font);
        }
      }

      JLabel label2 = new JLabel("Status:");
      if (font != null) {
        label2.setFont(font);
      }
      label2.setLabelFor(status);
      label2.setHorizontalAlignment(SwingConstants.TRAILING);
      probe.add(label2);
      probe.add(status);

      // Sizing "Probe Type:" to at least the Poll Interval label's width lines up the label
      // columns of the probe and config grids.
      label2 = new DependentLabel("Probe Type:", label);
      label2.setLabelFor(probeType);
      if (font != null) {
        label2.setFont(font);
      }
      label2.setHorizontalAlignment(SwingConstants.TRAILING);
      probe.add(label2);
      Container probeBox = Box.createHorizontalBox();
      probeBox.add(probeType);
      // smallFont stays null off the Mac, so the poll combo box, the " seconds" label and the ping
      // checkbox keep their default fonts there.
      Font smallFont = null;
      if (CUtils.isMac) {
        smallFont = editButton.getFont().deriveFont(MAC_MINI_FONT_SIZE);
        // On the Mac the Edit button gets the text button style, the small font and a fixed 48x24
        // size.
        editButton.putClientProperty("JButton.buttonType", "text");
        editButton.setFont(smallFont);
        Dimension d = new Dimension(48, 24);
        editButton.setPreferredSize(d);
        editButton.setMinimumSize(d);
      }
      probeBox.add(Box.createHorizontalGlue());
      probeBox.add(editButton);
      probe.add(probeBox);

      add(probe);

      add(Box.createVerticalStrut(8));

      description.setBackground(Color.white);
      JScrollPane scroller =
        new JScrollPane(description,
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      add(scroller);

      add(Box.createVerticalStrut(8));

      Container config = new JPanel(null);
      layout = new ColumnLayout(config, 4, 2);
      config.setLayout(layout);
      layout.setAlignmentX(config, JPanel.LEFT_ALIGNMENT);

      // The label that was created earlier is only now tied to the combo box and placed as the
      // first row of the config grid.
      label.setLabelFor(pollInterval);
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      config.add(label);

      Container b = Box.createHorizontalBox();
      if (smallFont != null) {
        pollInterval.setFont(smallFont);
      }
      pollInterval.setRenderer(new DefaultListCellSeparatorRenderer(
        pollInterval.getRenderer()));
      b.add(pollInterval);
      b.add(Box.createHorizontalGlue());

      config.add(b);

      label = new JLabel("Timeout:");
      label.setLabelFor(timeout.getComponent());
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      config.add(label);

      b = Box.createHorizontalBox();
      b.add(timeout.getComponent());

      label = new JLabel(" seconds");
      if (smallFont != null) {
        label.setFont(smallFont);
      }
      b.add(label);
      b.add(Box.createHorizontalGlue());

      config.add(b);

      label = new JLabel("Max. Lost:");
      label.setLabelFor(threshold.getComponent());
      if (font != null) {
        label.setFont(font);
      }
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      config.add(label);

      b = Box.createHorizontalBox();
      b.add(threshold.getComponent());
      b.add(Box.createRigidArea(new Dimension(8,0)));

      if (smallFont != null) {
        tryPing.setFont(smallFont);
      }
      b.add(tryPing);

      config.add(b);
      add(config);

      // The default poll interval is selected after the combo box is fully set up.
      pollInterval.setSelectedItem(DevicePollIntervalSetAction.DEFAULT);
    }
  }

  /**
   * Label whose preferred and maximum width follows another component's current width, so labels
   * in separate containers line up.
   */
  private static class DependentLabel extends JLabel {
    private final Component component;

    DependentLabel(String text, Component component) {
      super(text);
      this.component = component;
    }

    public Dimension getPreferredSize() {
      // getWidth is 0 until the reference component has been laid out, so before that the label
      // falls back to its own preferred width; with its own width 70 and a reference width of 85
      // it reports 85.
      int width = component.getWidth();
      Dimension size = super.getPreferredSize();

      if (width > size.width) {
        size.width = width;
      }
      return size;
    }

    public Dimension getMaximumSize() {
      // Returning the preferred size as the maximum stops BoxLayout from stretching the label
      // beyond its reference width.
      return getPreferredSize();
    }
  }
}

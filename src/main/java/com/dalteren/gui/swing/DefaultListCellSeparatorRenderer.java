/*
 * Wraps another list cell renderer and draws the GenericComboBoxModel.SEPARATOR entry as a
 * separator line, passing every other value to the wrapped renderer, or to the inherited renderer
 * when none is given. One separator component is cached statically through a weak reference and
 * shared until it is collected. The size methods keep rows short: a preferred height over 30 is
 * cut to the font height plus 4, and the minimum and maximum heights are capped at that preferred
 * height.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;

public class DefaultListCellSeparatorRenderer
extends GenericListCellRenderer {
  /**
   * Weakly held shared separator; once it has been collected, getSeparator builds a new one.
   */
  private static Reference separator;

  ////////////////////////////////////////
  // WRAPPER
  ////////////////////////////////////////
  protected ListCellRenderer defaultRenderer;

  /**
   * A null renderer is allowed and makes non-separator values use the inherited rendering.
   */
  public DefaultListCellSeparatorRenderer(final ListCellRenderer render) {
    super();
    defaultRenderer = render;
  }

  ////////////////////////////////////////
  // ListCellRenderer
  ////////////////////////////////////////
  @Override
  public Component getListCellRendererComponent(final JList list, final Object value,
  final int index, final boolean isSelected, final boolean cellHasFocus) {
    Component c;

    // Compared by identity, so only the shared SEPARATOR object itself renders as a line.
    if (value == GenericComboBoxModel.SEPARATOR) {
      c = getSeparator(list);
    } else {
      if (defaultRenderer != null) {
        c = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      } else {
        c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    }

    return c;
  }

  ////////////////////////////////////////
  // Component
  ////////////////////////////////////////
  @Override
  public Dimension getPreferredSize() {
    Dimension d;
    Component c;

    // The wrapped renderer's size is used when it is itself a component, otherwise this renderer's
    // own.
    if (defaultRenderer instanceof Component) {
      c = (Component) defaultRenderer;
      d = c.getPreferredSize();
    } else {
      c = this;
      d = super.getPreferredSize();
    }

    if (d.height > 30) {
      CDebug.info("DefaultListCellSeparatorRenderer", this+"\n\t"+d);
      // With a preferred height of 40 and a font height of 16, the height becomes 20.
      d.height = c.getFontMetrics(c.getFont()).getHeight() + 4;
      CDebug.info("DefaultListCellSeparatorRenderer", this+"\n\tAFTER = "+d);
    }
    return d;
  }

  @Override
  public Dimension getMaximumSize() {
    final Dimension d = getPreferredSize();
    final Dimension d2 = super.getMaximumSize();
    // The inherited maximum height is capped at the preferred height.
    d2.height = Math.min(d2.height, d.height);

    return d2;
  }

  @Override
  public Dimension getMinimumSize() {
    final Dimension d = getPreferredSize();
    final Dimension d2 = super.getMinimumSize();
    if (d2.height > d.height) {
      CDebug.error("DefaultListCellSeparatorRenderer", "DefaultListCellSeparatorRenderer minimum height > preferred height: "+d2+" > "+d);
      CDebug.out("DefaultListCellSeparatorRenderer minimum height > preferred height: "+d2+" > "+d);
    }
    // The inherited minimum height is capped at the preferred height; a larger one is logged
    // first.
    d2.height = Math.min(d2.height, d.height);

    return d2;
  }

  ////////////////////////////////////////
  // HELPER METHODS
  ////////////////////////////////////////
  private static Component getSeparator(final JComponent c) {
    Component comp;

    // The cached separator is reused while it is still reachable.
    if (separator != null) {
      comp = (Component) separator.get();
      if (comp != null) {
        return comp;
      }
    }

    JComponent sep = new JPopupMenu.Separator();

    // On Mac the separator is wrapped in a vertical box panel that takes the requesting list's
    // background and is fixed to the separator's preferred size. Because the component is cached,
    // later lists share that first background.
    if (CUtils.isMac) {
      final JPanel p = new JPanel(null);
      p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
      p.setBackground(c.getBackground());
      p.add(sep);
      final Dimension d = sep.getPreferredSize();
      if (d.height > 20) {
        CDebug.info("DefaultListCellSeparatorRenderer", "separator preferred size = "+d);
      }
      p.setMaximumSize(d);
      p.setPreferredSize(d);
      sep = p;
    }

    separator = new WeakReference(sep);

    return sep;
  }
}

package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;

/**
 * This should not be needed with '1.5',
 * but sure is needed now...
 */
public class GenericListCellRenderer
extends DefaultListCellRenderer {
  @Override
  public boolean isOpaque() {
    // On the Mac or with 1.5 the inherited opacity is always used.
    boolean b = !CUtils.isMac && !CUtils.is1_5;
    if (b) {
      Color bg = getBackground();
      // The grandparent is the list when the renderer is painted through a CellRendererPane.
      Component p = getParent();
      if (p != null) {
        p = p.getParent();
      }

      // the renderer is not opaque when its background
      // is the same as the grandparent's background
      // and the grandparent is opaque.
      b = (bg != null) && (p != null) &&
      bg.equals(p.getBackground()) &&
      p.isOpaque();
    }

    return (b ? false : super.isOpaque());
  }

  /**
   * Renderers are only stamped, so invalidate and repaint requests are ignored.
   */
  @Override
  public void invalidate() {

  }

  @Override
  public void repaint() {

  }
}

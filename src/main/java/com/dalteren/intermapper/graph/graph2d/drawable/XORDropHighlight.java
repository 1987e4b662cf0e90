/*
 * Erases a drop indicator by drawing its droplet again in XOR mode against the background colour,
 * then returns to paint mode. It does nothing when hidden or when droplet is not positive.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * A temporary dropping indicator created using XOR.
 */
public class XORDropHighlight extends DropHighlight {

  XORDropHighlight(ColorDefinitions colorTable, Point p) {
    super(colorTable, p);
  }

  ////////////////////////////////////////////////////////////////

  @Override
  public void erase(Graphics g, Color bg) {
    if (visible && droplet > 0) {
      g.setXORMode(getBackground(bg));
      drawDrop(g, center, droplet);
      g.setPaintMode();
    }
  }

}

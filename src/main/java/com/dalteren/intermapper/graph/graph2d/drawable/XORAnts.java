package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Marching ants selection created using XOR.
 */
public class XORAnts extends Ants {

  XORAnts(ColorDefinitions colorTable, Point sp, Point ep, int s) {
    super(colorTable, sp, ep, s);
  }

  /**
   * Erase by XOR'ing on top of them.
   */
  @Override
  public void erase(Graphics g, Color bg) {
    // XOR drawing the same ants a second time cancels the first, restoring the pixels below.
    if (lastAnts != null) {

      g.setXORMode(getBackground(bg));
      drawAnts((Graphics2D) g, lastAnts);
      g.setPaintMode();

      // Cleared so a repeated erase does not draw the ants back.
      lastAnts = null;
    }
  }

}

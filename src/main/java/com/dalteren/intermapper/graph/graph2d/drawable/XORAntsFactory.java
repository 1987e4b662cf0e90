/*
 * Supplies the XOR-drawn variants of the ants and the drop highlight, whose erase methods draw
 * their shapes again in XOR mode.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Point;

/**
 * Produces marching ants selection created using XOR.
 */
public class XORAntsFactory extends AntsFactory {

  @Override
  public Ants getAnts(ColorDefinitions colorTable, Point sp, Point ep, int style) {
    return new XORAnts(colorTable, sp, ep, style);
  }

  @Override
  public DropHighlight getDropHighlight(ColorDefinitions colorTable, Point p) {
    return new XORDropHighlight(colorTable, p);
  }

}

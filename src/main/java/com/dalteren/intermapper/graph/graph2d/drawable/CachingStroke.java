package com.dalteren.intermapper.graph.graph2d.drawable;

import java.awt.Shape;
import java.awt.Stroke;

/**
 * A Stroke that can create its stroked shape directly for caching.
 */
public interface CachingStroke extends Stroke {
	@Override
	public Shape createStrokedShape(Shape s);

	/**
	 * Ants.getStrokedShape calls this instead of createStrokedShape and caches the result itself.
	 */
	public Shape createStrokedShapeImpl(Shape s);
}

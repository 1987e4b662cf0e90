package com.dalteren.intermapper.graph.graph2d.drawable;

import java.awt.Shape;

/**
 * Withdrawn stroke implementation; every operation is unsupported.
 */
public final class AntsStroke implements CachingStroke {
	/**
	 * Every member throws UnsupportedOperationException, so an instance can never be built.
	 * AntsHackFactory detects this by catching the failure.
	 */
	private static final String ENOSYS = "This functionality withdrawn for OpenJDK-11 migration";

	/**
	 * Constructs an <code>AntsStroke</code>.
	 *
	 * @param dashArray
	 *            array that represents the dashing pattern
	 * @param phase
	 *            offset to start the dashing pattern
	 * @exception UnsupportedOperationException
	 *                always
	 */
	AntsStroke(float[] dashArray, float phase) {
		throw new UnsupportedOperationException(ENOSYS);
	}

	@Override
	public final Shape createStrokedShape(Shape s) {
		throw new UnsupportedOperationException(ENOSYS);
	}

	@Override
	public final Shape createStrokedShapeImpl(Shape s) {
		throw new UnsupportedOperationException(ENOSYS);
	}

	public final float getDashPhase() {
		throw new UnsupportedOperationException(ENOSYS);
	}
}

/*
 * Extends the XOR factory with ants of a class found by reflection. Its static initializer tests
 * whether an AntsStroke can be built, then looks up a constructor for AntsHack, or for
 * ShapeAntsHack when that test succeeded. Finding neither aborts class loading with
 * ExceptionInInitializerError, which getFactory catches. getAnts creates instances through the
 * chosen constructor, and createStroke builds AntsStroke only when the test succeeded.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Point;
import java.awt.Stroke;
import java.lang.reflect.Constructor;

/**
 * An Ants factory using XOR, when possible, and a fall back on non-shapepipe
 * AntsHack
 */
public class AntsHackFactory extends XORAntsFactory {
	/** Could we create 'AntsStroke's successfully? */
	private static boolean useAntsStroke;

	private static final Constructor<?> hackConstructor;

	static {
		Stroke s = null;

		try {
			s = new AntsStroke(ants[ANTS_LESS], 0.0f);
		} catch (Throwable t) {
		} finally {
			useAntsStroke = (s != null);

			if (useAntsStroke) {
				// Slot 0 is ANTS_LESS at offset 0, since (1 - 1) * 8 + 0 = 0, which matches the
				// dash pattern and phase of the test stroke.
				strokes[0] = s;
				CDebug.info("Animation", "Using AntsStroke!");
			}
		}

		Constructor<?> c = null;
		Class<?>[] params = { ColorDefinitions.class, Point.class, Point.class,
				int.class };

		try {
			c = Class.forName(
					"com.dalteren.intermapper.graph.graph2d.drawable.AntsHack")
					.getDeclaredConstructor(params);
			CDebug.info("Animation", "Using AntsHack!");
		} catch (Throwable t) {
			// ShapeAntsHack is tried only when AntsStroke construction worked.
			if (useAntsStroke) {
				try {
					c = Class.forName(
							"com.dalteren.intermapper.graph.graph2d.drawable."
									+ "ShapeAntsHack").getDeclaredConstructor(
							params);
					CDebug.info("Animation", "Using ShapeAntsHack!");
				} catch (Throwable t2) {
					c = null;
				}
			}
		} finally {
			hackConstructor = c;

			if (hackConstructor == null) {
				throw new ExceptionInInitializerError(
						"Unable to load any AntsHack class.");
			}
		}
	}

	@Override
	public Ants getAnts(ColorDefinitions colorTable, Point sp, Point ep, int s) {
		Ants ants;

		try {
			ants = (Ants) hackConstructor.newInstance(new Object[] {
					colorTable, sp, ep, Integer.valueOf(s) });
		} catch (Throwable t) {
			// A failed construction yields null rather than an exception.
			ants = null;
		}

		return ants;
	}

	@Override
	protected Stroke createStroke(int style) {
		return useAntsStroke ? (Stroke) new AntsStroke(ants[style],
				ant_offset) : super.createStroke(style);
	}
}

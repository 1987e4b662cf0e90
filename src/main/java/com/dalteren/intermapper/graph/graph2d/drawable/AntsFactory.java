/*
 * Chooses and builds the drawable used to animate marching ants, and holds the animation state
 * shared by all of them. A static initializer probes the runtime for internal graphics classes and
 * reads user preferences to fix a default type and a forced type. getFactory then lazily builds
 * the factory subclass that matches the current type, and getAnts asks it for an Ants of the right
 * class. Dash strokes are cached per style and offset in a static array, and marchAnts steps the
 * shared offset, so strokes handed out after each step are built with the new offset.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.prefs.Preferences;

/**
 * A simple drawable object factory that can create several types of drawable
 * objects that can march ants between two Points.
 */
public class AntsFactory {
	/**
	 * Negative value meaning no type is forced, so getType falls back to defaultType.
	 */
	public static final int DEFAULT_TYPE = -1;
	public static final int STROKE_TYPE = 0;
	public static final int PAINT_TYPE = 1;
	public static final int XOR_TYPE = 2;
	public static final int DASHED_TYPE = 3;

	public static final int MAX_TYPE = DASHED_TYPE;

	/**
	 * Number of offset slots per style in the stroke cache; marchAnts wraps the offset back to 0
	 * when it reaches this.
	 */
	public static final int MAX_ANT_OFFSET = 8;

	public static final int ANTS_NONE = 0;
	public static final int ANTS_LESS = 1;
	public static final int ANTS_MORE = 2;
	public static final int ANTS_LONG = 3;

	/**
	 * Dash patterns for each ants style.
	 */
	public static final float[][] ants = { { 0, 0 }, // ANTS_NONE
			{ 1, 7 }, // ANTS_LESS
			{ 1, 3 }, // ANTS_MORE
			{ 4, 4 } // ANTS_LONG
	};

	public static final int NUM_STYLES = ants.length;

	/**
	 * Stroke cache indexed by (style - 1) * MAX_ANT_OFFSET + offset; getStroke fills each entry on
	 * first request.
	 */
	protected static final Stroke[] strokes = new Stroke[NUM_STYLES
			* MAX_ANT_OFFSET];

	/** Could we reflect on the AntsHack hack successfully? */
	private static final boolean useAntsHack;

	private static final int defaultType;

	/**
	 * Read at class load from the "ants_type" preference and changed by forceType and setUseXOR;
	 * values of 0 or more override defaultType.
	 */
	private static int forcedType = DEFAULT_TYPE;

	/**
	 * Shared by all ants; getStroke and createStroke both read it, so a stroke built after
	 * marchAnts carries the new offset.
	 */
	protected static int ant_offset = 0;

	private static AntsFactory factory;

	static {
		boolean hack = false;

		// The first probe runs only off Windows; on Windows nothing throws here, so hack stays
		// false and the fallback probe is skipped.
		try {
			if (!CUtils.isWindows) {
				Class<?> sg = Class.forName("sun.java2d.SunGraphics2D");

				sg.getField("shapepipe");

				Class<?> dtfc = Class.forName("sun.java2d.pipe.DrawToFillConverter");
				Class<?>[] params = { sg,
						Class.forName("sun.java2d.pipe.ShapeSpanIterator"),
						Shape.class };

				dtfc.getMethod("draw2", params);
				hack = true;
			}
		} catch (Throwable t) {
			// Reached only when a lookup in the first probe failed; a second set of internal
			// classes can still enable the hack.
			try {
				Class<?> sg = Class.forName("sun.java2d.SunGraphics2D");

				sg.getField("shapepipe");

				Class.forName("sun.java2d.pipe.LoopPipe");
				Class.forName("sun.java2d.loops.FillSpans");

				hack = true;
			} catch (Throwable t2) {
			}
		} finally {
			useAntsHack = hack;
		}

		int type = DASHED_TYPE;

		try {
			// Fallback for the legacy flag: on when the hack is usable or when not running on
			// Windows.
			boolean xor = useAntsHack || !CUtils.isWindows;
			Preferences node = Preferences.userRoot().node("/com/dalteren");
			Object xorPref = node.get("XOR_animations", null);

			// Existed in old InterMapper versions.
			if (xorPref != null) {
				// When the legacy key exists, its stored boolean decides whether the default
				// becomes XOR_TYPE; otherwise the default stays DASHED_TYPE.
				if ((xor = node.getBoolean("XOR_animations", xor))) {
					type = XOR_TYPE;
				}
			}

			// A stored "ants_type" wins if present; otherwise forcedType equals the computed
			// default.
			forcedType = node.getInt("ants_type", type);

			// We will either be in XOR ants mode or not from now on.
			if (xorPref != null) {
				// Removing the legacy key means later start-ups no longer consult it.
				node.remove("XOR_animations");
			}
		} catch (Throwable t) {
		}

		// Set after the try, so a preference failure before the XOR check still leaves
		// DASHED_TYPE.
		defaultType = type;
	}

	protected AntsFactory() {
		CDebug.debug("Animation", "Created " + getClass().getName());
	}

	public Ants getAnts(ColorDefinitions colorTable, Point sp, Point ep, int s) {
		Ants ants;

		// XOR_TYPE and any unexpected value take the default branch in this base factory.
		switch (getType()) {
		case STROKE_TYPE:
			ants = new Ants(colorTable, sp, ep, s);
			break;
		case PAINT_TYPE:
			ants = new PaintAnts(colorTable, sp, ep, s);
			break;
		case DASHED_TYPE:
		default:
			ants = new DashedIteratorAnts(colorTable, sp, ep, s);
			break;
		}

		return ants;
	}

	public DropHighlight getDropHighlight(ColorDefinitions colorTable, Point p) {
		return new DropHighlight(colorTable, p);
	}

	public VertexHighlight getVertexHighlight(Vertex2D d) {
		return new VertexHighlight(d);
	}

	public Stroke getStroke(int style) {
		Stroke s = null;

		if (style != AntsFactory.ANTS_NONE) {
			// For example, style ANTS_MORE (2) at offset 6 gives (2 - 1) * 8 + 6 = 14. ANTS_NONE
			// has no slot, so null is returned for it.
			int index = ((style - 1) * MAX_ANT_OFFSET) + ant_offset;

			if ((s = strokes[index]) == null) {
				strokes[index] = s = createStroke(style);
			}
		}

		return s;
	}

	public static int getOffset() {
		return ant_offset;
	}

	protected Stroke createStroke(int style) {
		return new DashedStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL, 0, ants[style], ant_offset);
	}

	public static final boolean useXOR() {
		return (forcedType == XOR_TYPE);
	}

	/**
	 * Turns XOR ants on or off, kept in the "ants_type" preference read at start-up. The factory
	 * is made again on its next use.
	 */
	public static void setUseXOR(boolean xor) {
		// Turning XOR off restores defaultType, or DASHED_TYPE when the default itself is XOR.
		int type = xor ? XOR_TYPE : (defaultType == XOR_TYPE ? DASHED_TYPE : defaultType);
		if (forcedType != type) {
			forcedType = type;
			// Clearing the singleton makes the next getFactory call build a factory for the new
			// type.
			factory = null;
			try {
				Preferences.userRoot().node("/com/dalteren").putInt("ants_type", type);
			} catch (Throwable t) {
			}
		}
	}

	public static AntsFactory getFactory() {
		if (factory == null) {
			// With XOR forced, the hack factory is tried first by name. If its class fails to
			// initialize, the Throwable is caught, a warning is logged and XORAntsFactory is used
			// instead.
			if (useXOR()) {
				if (useAntsHack) {
					try {
						factory = (AntsFactory) Class.forName(
								"com.dalteren.intermapper.graph.graph2d.drawable."
										+ "AntsHackFactory").newInstance();
					} catch (Throwable t) {
						CDebug.warn("Animation", "Unable to create an "
								+ "AntsHackFactory instance!");
					}
				}

				if (factory == null) {
					factory = new XORAntsFactory();
				}
			} else {
				factory = new AntsFactory();
			}
		}

		return factory;
	}

	public static void marchAnts() {
		// The offset moves by two per step and wraps at MAX_ANT_OFFSET, cycling 0, 2, 4, 6, 0, so
		// only the even slots of the stroke cache get filled.
		ant_offset++;
		ant_offset++;

		if (ant_offset >= MAX_ANT_OFFSET) {
			ant_offset = 0;
		}
	}

	/**
	 * This is a preference to set what type of ants we draw.
	 */
	public static void forceType(int type) {
		// Out-of-range values become DEFAULT_TYPE, so getType falls back to defaultType.
		if ((type > MAX_TYPE) || (type < DEFAULT_TYPE)) {
			type = -1;
		}

		forcedType = type;
		factory = null;

		if (CDebug.isEnabledFor("Animation", 1)) {
			String antString;

			switch (getType()) {
			case PAINT_TYPE:
				antString = "striped PaintAnts.";
				break;
			case XOR_TYPE:
				antString = "XOR stroked Ants.";
				break;
			case DASHED_TYPE:
				antString = "dashed PathIterator DashedIteratorAnts.";
				break;
			default:
				antString = "normal stroked Ants.";
				break;
			}

			CDebug.info("Animation", "Now using " + antString);
		}

		try {
			Preferences.userRoot().node("/com/dalteren")
					.putInt("ants_type", forcedType);
		} catch (Throwable t) {
		}
	}

	public static int getForcedType() {
		return forcedType;
	}

	public static int getDefaultType() {
		return defaultType;
	}

	/**
	 * Returns the forced type when it is 0 or greater, else the default fixed at start-up.
	 */
	public static int getType() {
		return (forcedType > -1) ? getForcedType() : getDefaultType();
	}

}

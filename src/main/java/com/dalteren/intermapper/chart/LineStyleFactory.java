/*
 * Maps a line-style value to one of three shared BasicStroke widths, 1, 2 or 3. The value's
 * toString is matched without regard to case, and null or any unknown name falls back to width 1.
 */
package com.dalteren.intermapper.chart;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class LineStyleFactory {

	public static final String SOLID_1 = "solid1";
	public static final String SOLID_2 = "solid2";
	public static final String SOLID_3 = "solid3";

	/**
	 * BasicStroke is immutable, so one instance of each width serves every caller.
	 */
	public static final Stroke SOLID_1_STROKE = new BasicStroke();
	public static final Stroke SOLID_2_STROKE = new BasicStroke(2.0f);
	public static final Stroke SOLID_3_STROKE = new BasicStroke(3.0f);

	public static Stroke getStroke(Object style) {
		String styleString;
		if (style == null) {
			styleString = SOLID_1;
		} else {
			styleString = style.toString();
		}

		Stroke stroke;
		if (SOLID_2.equalsIgnoreCase(styleString)) {
			stroke = SOLID_2_STROKE;
		}	else if (SOLID_3.equalsIgnoreCase(styleString)) {
			stroke = SOLID_3_STROKE;
		}	else {
			stroke = SOLID_1_STROKE;
		}
		return stroke;
	}

	private LineStyleFactory() { }

}

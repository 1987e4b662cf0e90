package com.dalteren.gui;

import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Class holds a color set for the regular, rollover and pressed states.
 */
public class TriStateColorSet {
	// each color set has two entries:
	// 0: color drawn on left side
	// 1: color drawn on right side
	public Color[] regular = new Color[2];
	public Color[] rollover = new Color[2];
	public Color[] pressed = new Color[2];

	Color mainBkColor;
	/**
	 * Sets derived for other background colors, created on first request and reused afterwards.
	 */
	Map<Color, TriStateColorSet> colorMap;

	/**
	 * Create color set now for arbitrary background color.
	 */
	private TriStateColorSet(Color _mainBkColor, TriStateColorSet copyFrom) {
		this.colorMap = new HashMap<Color, TriStateColorSet>();
		this.mainBkColor = _mainBkColor;
		// All six colors are derived from copyFrom's matching colors with
		// CSStyleFile.getParallelColor, using the new background and white.
		this.regular[0] = CSStyleFile.getParallelColor(mainBkColor, Color.white, copyFrom.regular[0]);
		this.regular[1] = CSStyleFile.getParallelColor(mainBkColor, Color.white, copyFrom.regular[1]);
		this.rollover[0] = CSStyleFile.getParallelColor(mainBkColor, Color.white, copyFrom.rollover[0]);
		this.rollover[1] = CSStyleFile.getParallelColor(mainBkColor, Color.white, copyFrom.rollover[1]);
		this.pressed[0] = CSStyleFile.getParallelColor(mainBkColor, Color.white, copyFrom.pressed[0]);
		this.pressed[1] = CSStyleFile.getParallelColor(mainBkColor, Color.white, copyFrom.pressed[1]);
	}

	/**
	 * Create color set now with given colors.
	 */
	private TriStateColorSet(Color defaultBKColor, String regularLeft, String regularRight, String rolloverLeft,
			String rolloverRight, String pressedLeft, String pressedRight) {
		this.colorMap = new HashMap<Color, TriStateColorSet>();
		this.mainBkColor = defaultBKColor;

		// instantiate instance colors
		this.regular[0] = StringUtils.strToAwtColor(regularLeft, Color.gray);
		this.regular[1] = StringUtils.strToAwtColor(regularRight, Color.gray);
		this.rollover[0] = StringUtils.strToAwtColor(rolloverLeft, Color.gray);
		this.rollover[1] = StringUtils.strToAwtColor(rolloverRight, Color.gray);
		this.pressed[0] = StringUtils.strToAwtColor(pressedLeft, Color.gray);
		this.pressed[1] = StringUtils.strToAwtColor(pressedRight, Color.gray);
	}

	/**
	 * Static method to return an instance of the TriStateColorSet with the colors
	 * that are passed to it
	 *
	 * @return TriStateColorSet
	 */
	public static TriStateColorSet createColorSet(String regularLeft, String regularRight, String rolloverLeft,
			String rolloverRight, String pressedLeft, String pressedRight) {
		// Sets created here have white as their background, so getColorSet(Color.white) returns
		// the set itself.
		return new TriStateColorSet(Color.white, regularLeft, regularRight, rolloverLeft,
				rolloverRight, pressedLeft, pressedRight);
	}

	/**
	 * Get or create and return a color set for given background color.
	 */
	public TriStateColorSet getColorSet(Color _mainBkColor) {
		// null or this set's own background returns this set. Called on a derived set, it derives
		// from that set's colors and cache, not from the original.
		if (_mainBkColor == null || _mainBkColor.equals(this.mainBkColor)) {
			// return the whole original set
			return this;
		}
		if (this.colorMap.containsKey(_mainBkColor)) {
			return this.colorMap.get(_mainBkColor);
		}
		// The new set starts with its own empty cache.
		TriStateColorSet colors = new TriStateColorSet(_mainBkColor, this);
		this.colorMap.put(_mainBkColor, colors);
		return colors;
	}

}

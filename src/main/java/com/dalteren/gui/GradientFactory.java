/*
 * Builds and caches GradientPaint objects for painting component backgrounds, plus two-state color
 * sets derived from one registered set. getGradient first turns the background color's brightness
 * into an integer adjustment, cached per color in adjustmentMap, then picks two scaled colors by
 * scheme and by upper or lower half, and caches the paint in gradientMap under a key built from
 * color, scheme, height, half and orientation. get2ColorGradient shares gradientMap but builds its
 * own key. DoubleColorSet.getColorSet derives sets from the white-background set, so initColorSet
 * must run first for that set name.
 */
package com.dalteren.gui;

import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.HashMap;
import java.util.Map;

public class GradientFactory {

	//caches of gradients and of brightness adjustments, keyed by color
	static Map<String, GradientPaint> gradientMap =
		new HashMap<String, GradientPaint>();

	/**
	 * Holds one adjustment per background color string, so the sum of squares below is computed
	 * once per distinct color.
	 */
	static Map<String, Integer> adjustmentMap =
		new HashMap<String, Integer>();
	
	//reference value for the brightness adjustment of a background color
	final static int MAX_SQR2=97537;
	
	/**
	 * Scale levels for the "normal" scheme; gpAdjustment is added to each before calling
	 * CSStyleFile.getScaledColor, so the same background always gets the same pair.
	 */
	final static int COLOR_LEVEL_NORMAL_TOP1=8;
	final static int COLOR_LEVEL_NORMAL_TOP2=-1;
	final static int COLOR_LEVEL_NORMAL_BOTTOM1=-3;
	final static int COLOR_LEVEL_NORMAL_BOTTOM2=-12;
	
	
	/**
	 * Only static members are used, so instances are never needed.
	 */
	private GradientFactory(){}
	
	
	/**
	 * Same as the five-argument form with vertScrollbar false.
	 */
	public static GradientPaint getGradient(
		String contrastScheme, Color bkColor, int componentHeight, boolean upperGradient)
	{
		return getGradient(contrastScheme, bkColor, componentHeight, upperGradient, false);
	}
	
	/**
	 * The "w" or "h" tag keeps the two orientations of the same colors and height under distinct
	 * keys. The gradient ends at two thirds of the height, along x for a vertical scrollbar and
	 * along y otherwise; for height 30 the end point is 20.
	 */
	public static GradientPaint get2ColorGradient(
			Color color1, Color color2, int componentHeight, boolean vertScrollbar)
	{
		String mapKey=StringUtils.awtColorToStr(color1,false);
		mapKey+=StringUtils.awtColorToStr(color2,false);
		
		if(vertScrollbar)
			mapKey+="w"+componentHeight;
		else
			mapKey+="h"+componentHeight;
		
		if(gradientMap.containsKey(mapKey))
		{
			return gradientMap.get(mapKey);
		}
		
		GradientPaint newGradient=null;
		if(vertScrollbar)
			newGradient=new GradientPaint(0,0,
				color1,(componentHeight*2)/3,0,color2);
		else
			newGradient=new GradientPaint(0,0,
					color1,0,(componentHeight*2)/3,color2);
		gradientMap.put(mapKey, newGradient);
		
		return newGradient;
	}

	
	/**
	 * Gets a cached gradient for the given scheme and background color.
	 * @param contrastScheme the gradient scheme name
	 * @param bkColor the background color
	 * @param componentHeight the component height
	 * @param upperGradient whether to get the upper half gradient
	 * @param vertScrollbar whether the gradient runs horizontally
	 * @return the gradient, or null for an unknown scheme
	 */
	public static GradientPaint getGradient(
			String contrastScheme, Color bkColor, 
			int componentHeight, boolean upperGradient, 
			boolean vertScrollbar){
		
		int gpAdjustment=0;
		// The color string, without alpha, is the cache key for both the adjustment and, as a
		// prefix, the gradient.
		String backgroundColorStr=StringUtils.awtColorToStr(bkColor,false);
		if(adjustmentMap.containsKey(backgroundColorStr))
		{
			Integer adjustment=adjustmentMap.get(backgroundColorStr);
			gpAdjustment=adjustment.intValue();
		}
		
		else{
			//darker backgrounds get a larger adjustment
			int sqr2=bkColor.getRed()*bkColor.getRed()+
						bkColor.getGreen()*bkColor.getGreen()+
						bkColor.getBlue()*bkColor.getBlue();
			// Integer arithmetic truncates toward zero: black (sqr2 0) gives 10, grey 128,128,128
			// (sqr2 49152) gives 483850/97537 = 4, and white (sqr2 195075) gives -10.
			gpAdjustment=( (MAX_SQR2-sqr2)*10)/MAX_SQR2;
			adjustmentMap.put(backgroundColorStr, gpAdjustment);
		}
		
		// Upper and lower halves get "top" or "bot", and vertical forms add "vscr". A horizontal
		// key has no orientation suffix.
		String mapKey=backgroundColorStr+contrastScheme+componentHeight;
		if(upperGradient)
			mapKey+="top";
		else
			mapKey+="bot";
		
		if(vertScrollbar)
			mapKey+="vscr";
		
		if(gradientMap.containsKey(mapKey))
		{
			return gradientMap.get(mapKey);
		}
		
		// The split line between halves; for height 21 it is 9. Upper gradients run from topHeight
		// back to 0, and lower ones run from topHeight to componentHeight.
		int topHeight=(componentHeight/2)-1;
		
		GradientPaint newGradient=null;
		// A null scheme throws NullPointerException here. This scheme ignores the adjustment and
		// the upper/lower flag and builds a cyclic gradient over half the height, but it is still
		// cached once per half because the key carries the suffix.
		if(contrastScheme.equals("mac_scrollbar"))
		{
			Color bkColorDarker=CSStyleFile.getDarkerColor(bkColor,12);
			if(vertScrollbar)
				newGradient=new GradientPaint(0,0,
					bkColor,
					componentHeight/2,0,
					bkColorDarker,true);
			else
				newGradient=new GradientPaint(0,0,
						bkColor,
						0,componentHeight/2,
						bkColorDarker, true);
		}
		else if(contrastScheme.equals("normal"))
		{
			// A vertical scrollbar swaps x and y so that the same colors run across the width
			// instead of down the height.
			if(upperGradient)
			{
				Color top1=CSStyleFile.getScaledColor(bkColor,
						COLOR_LEVEL_NORMAL_TOP1+gpAdjustment);
				Color top2=CSStyleFile.getScaledColor(bkColor,
						COLOR_LEVEL_NORMAL_TOP2+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						top1,0,0,top2);
				else
					newGradient=new GradientPaint(topHeight,0,
						top1,0,0,top2);
			}
			else
			{
				Color bot1=CSStyleFile.getScaledColor(bkColor,
						COLOR_LEVEL_NORMAL_BOTTOM1+gpAdjustment);
				Color bot2=CSStyleFile.getScaledColor(bkColor,
					COLOR_LEVEL_NORMAL_BOTTOM2+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						bot1,0,componentHeight,bot2);
				else
					newGradient=new GradientPaint(topHeight,0,
						bot1,componentHeight,0,bot2);
			}
		}
		else if(contrastScheme.equals("rollover"))
		{
			if(upperGradient)
			{
				Color top1=CSStyleFile.getScaledColor(bkColor,
						18+gpAdjustment);
				Color top2=CSStyleFile.getScaledColor(bkColor,
						7+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						top1,0,0,top2);
				else
					newGradient=new GradientPaint(topHeight,0,
						top1,0,0,top2);
			}
			else
			{
				Color bot1=CSStyleFile.getScaledColor(bkColor,
						5+gpAdjustment);
				Color bot2=CSStyleFile.getScaledColor(bkColor,
					-2+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						bot1,0,componentHeight,bot2);
				else
					newGradient=new GradientPaint(topHeight,0,
						bot1,componentHeight,0,bot2);
			}
		}
		else if(contrastScheme.equals("pressed"))
		{
			if(upperGradient)
			{
				Color top1=CSStyleFile.getScaledColor(bkColor,
						20+gpAdjustment);
				Color top2=CSStyleFile.getScaledColor(bkColor,
						12+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						top1,0,0,top2);
				else
					newGradient=new GradientPaint(topHeight,0,
						top1,0,0,top2);
			}
			else
			{
				Color bot1=CSStyleFile.getScaledColor(bkColor,
						10+gpAdjustment);
				Color bot2=CSStyleFile.getScaledColor(bkColor,
						3+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						bot1,0,componentHeight,bot2);
				else
					newGradient=new GradientPaint(topHeight,0,
						bot1,componentHeight,0,bot2);
			}
		}
		else if(contrastScheme.equals("toggle_pressed"))
		{
			if(upperGradient)
			{
				Color top1=CSStyleFile.getScaledColor(bkColor,
						20+gpAdjustment);
				Color top2=CSStyleFile.getScaledColor(bkColor,
						1+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						top1,0,0,top2);
				else
					newGradient=new GradientPaint(topHeight,0,
						top1,0,0,top2);
			}
			else
			{
				Color bot1=CSStyleFile.getScaledColor(bkColor,
						10+gpAdjustment);
				Color bot2=CSStyleFile.getScaledColor(bkColor,
						3+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						bot1,0,componentHeight,bot2);
				else
					newGradient=new GradientPaint(topHeight,0,
						bot1,componentHeight,0,bot2);
			}
		}
		else if(contrastScheme.equals("menubar"))
		{
			
			if(upperGradient)
			{
				Color top1=CSStyleFile.getScaledColor(bkColor,
						17+gpAdjustment);
				Color top2=CSStyleFile.getScaledColor(bkColor,
						9+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						top1,0,0,top2);
				else
					newGradient=new GradientPaint(topHeight,0,
						top1,0,0,top2);
			}
			else
			{
				Color bot1=CSStyleFile.getScaledColor(bkColor,
						7+gpAdjustment);
				Color bot2=CSStyleFile.getScaledColor(bkColor,
						0+gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
					bot1,0,componentHeight,bot2);
				else
					newGradient=new GradientPaint(topHeight,0,
						bot1,componentHeight,0,bot2);
			}
			
		}
		else if(contrastScheme.endsWith("disabled"))
		{
			if(upperGradient)
			{
				Color top1=CSStyleFile.getLighterColor(bkColor,
						7-gpAdjustment);
				Color top2=CSStyleFile.getLighterColor(bkColor,
						3-gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
						top1,0,0,top2);
				else
					newGradient=new GradientPaint(topHeight,0,
						top1,0,0,top2);
			}
			else
			{
				// 1-Math.min(1,gpAdjustment) is 0 for any adjustment of 1 or more and
				// 1-gpAdjustment below that, so with an adjustment of -10 the amount is 11. The
				// amount is never negative.
				Color bot1=CSStyleFile.getLighterColor(bkColor,
						1-Math.min(1, gpAdjustment) );
				Color bot2=CSStyleFile.getDarkerColor(bkColor,
					3-gpAdjustment);
				
				if(!vertScrollbar)
					newGradient=new GradientPaint(0,topHeight,
					bot1,0,componentHeight,bot2);
				else
					newGradient=new GradientPaint(topHeight,0,
							bot1,componentHeight,0,bot2);
			}
		}
		
		
		// An unknown scheme leaves newGradient null, so nothing is cached and callers receive null
		// on every call.
		if(newGradient!=null)
			gradientMap.put(mapKey, newGradient);
		
		return newGradient;
	}
	
	public static Color getMenuBarColor()
	{
		Color bkColor=GuiUtils.getNormalBackground();
		
		// Uses a fixed height of 21 and the upper "menubar" gradient, then passes its two end
		// colors to CSStyleFile.getHalfColor.
		int fieldHeight=21;
		GradientPaint mbGradient2=GradientFactory.getGradient("menubar", 
			bkColor, fieldHeight, true);
		
		return CSStyleFile.getHalfColor(
				mbGradient2.getColor1(), mbGradient2.getColor2());
	}
	
	/**
	 * Holds a color pair for each of the regular, rollover and pressed states. colorMap stores
	 * sets under the set name followed by the background color string with alpha.
	 */
	public static class DoubleColorSet{
		
		String colorSetName="";
		Color mainBkColor;
		
		//each array has the corresponding color at index 0, and at index 1
		Color[] regular=new Color[2];
		Color[] rollover=new Color[2];
		Color[] pressed=new Color[2];
		
		static Map<String, DoubleColorSet> colorMap=
			new HashMap<String, DoubleColorSet>();
		
		/**
		 * Maps each of the twin's six colors through CSStyleFile.getParallelColor against white. A
		 * null twin throws NullPointerException.
		 */
		DoubleColorSet(Color mainBkColor, DoubleColorSet twinColorSet)
		{
			this.mainBkColor=mainBkColor;
			
			this.regular[0]=CSStyleFile.getParallelColor(
					mainBkColor, Color.white, twinColorSet.regular[0]);
			this.regular[1]=CSStyleFile.getParallelColor(
					mainBkColor, Color.white, twinColorSet.regular[1]);
			
			this.rollover[0]=CSStyleFile.getParallelColor(
					mainBkColor, Color.white, twinColorSet.rollover[0]);
			this.rollover[1]=CSStyleFile.getParallelColor(
					mainBkColor, Color.white, twinColorSet.rollover[1]);
			
			this.pressed[0]=CSStyleFile.getParallelColor(
					mainBkColor, Color.white, twinColorSet.pressed[0]);
			this.pressed[1]=CSStyleFile.getParallelColor(
					mainBkColor, Color.white, twinColorSet.pressed[1]);
			
		}
		
		/**
		 * Parses each string with StringUtils.strToAwtColor, which gets gray as its default value.
		 */
		DoubleColorSet(Color defaulBKColor, 
				String regularLeft, String regularRight,
				String rolloverLeft, String rolloverRight,
				String pressedLeft, String pressedRight)
		{
			mainBkColor=defaulBKColor;
			
			this.regular[0]=StringUtils.strToAwtColor(regularLeft, Color.gray);
			this.regular[1]=StringUtils.strToAwtColor(regularRight, Color.gray);
			
			this.rollover[0]=StringUtils.strToAwtColor(rolloverLeft, Color.gray);
			this.rollover[1]=StringUtils.strToAwtColor(rolloverRight, Color.gray);
			
			this.pressed[0]=StringUtils.strToAwtColor(pressedLeft, Color.gray);
			this.pressed[1]=StringUtils.strToAwtColor(pressedRight, Color.gray);
		}
		
		
		public Color getMainColor()
		{
			return mainBkColor;
		}
		
		/**
		 * Creates and registers the color set for a white background.
		 * 
		 * @param setName the color set name
		 * @return the new color set
		 */
		public static DoubleColorSet initColorSet(String setName, 
				String regularLeft, String regularRight,
				String rolloverLeft, String rolloverRight,
				String pressedLeft, String pressedRight)
		{
			// Registers under the white key and replaces any earlier set with the same name.
			DoubleColorSet colorSet=new DoubleColorSet(Color.white, 
					regularLeft, regularRight,
					rolloverLeft, rolloverRight,
					pressedLeft, pressedRight);
			
			String key=setName+StringUtils.awtColorToStr(Color.white,true);
			colorMap.put(key, colorSet);
			return colorSet;
		}
		
		/**
		 * Gets the color set for the given background color, deriving it
		 * from the white background set if not cached yet.
		 * 
		 * @param setName the color set name
		 * @param mainBkColor the background color
		 * @return the color set
		 */
		public static DoubleColorSet getColorSet(String setName, Color mainBkColor)
		{
			// A set already cached for this background is returned directly. This includes the
			// registered set itself when white is requested.
			String oldKey=setName+StringUtils.awtColorToStr(mainBkColor,true);
			if(colorMap.containsKey(oldKey))
				return colorMap.get(oldKey);
			
			String whiteKey=setName+StringUtils.awtColorToStr(Color.white,true);
			// If initColorSet was never called for setName, colorset is null and the constructor
			// below throws NullPointerException.
			DoubleColorSet colorset=colorMap.get(whiteKey);
			
			DoubleColorSet colors=new DoubleColorSet(mainBkColor,colorset);
			// Caches the derived set so later calls with the same name and background return the
			// same object.
			colorMap.put(oldKey, colors);
			return colors;
		}
	}
}

/*
 * Loads the status-window CSS style sheets from class-path resources, expands their wildcard
 * attribute selectors into the concrete selectors of a fixed list, shifts the px sizes in font
 * declarations by a clamped adjustment, and answers font, color, padding and spacing queries from
 * the expanded text. saveSystemDefaults sets up the state the rest reads: the window color, the
 * default UI colors, the available font families, the first section of each style file as
 * BodyProperties, and the shared system-default style. The static getStyleFile and switchStyleFile
 * methods cache instances by file name and adjustment, and SysDefaultCStyleFile serves the classic
 * style at adjustments of 0 and 1 or more from stored UI defaults. Each instance caches parsed
 * values in its own maps, while derived colors and created fonts go into static caches shared by
 * all instances. A separate path builds a JavaFX style sheet from a template by copying fonts and
 * colors out of the expanded CSS.
 */
package com.dalteren.util;

import com.dalteren.CUtils;
import com.dalteren.intermapper.SerialNumber;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.plaf.ColorUIResource;

public class CSStyleFile {
	
	/**
	 * Identity transform for std_frc, so text is measured without any scaling or rotation.
	 */
	private static final AffineTransform aftransform = new AffineTransform();
	/**
	 * Shared render context for every string measurement here: anti-aliased and with fractional
	 * metrics, so widths from getStringBounds are fractional and callers round them.
	 */
	private static final FontRenderContext std_frc = new FontRenderContext(aftransform, true, true);
	
	/**
	 * UI element fonts stored by storeUIElementFont, keyed by element name such as Label.font. The
	 * system-default style with adjustment 0 uses this same map, so later stores reach it; the
	 * adjusted one copies it when it is built.
	 */
	private static final Map<String, Font> savedUiElementFonts = new HashMap<String, Font> ();
	
	/**
	 * Known selectors that wildcard attribute selectors in a style file are expanded into by
	 * getSelectorListOf and fixWildCards; a wildcard only reaches selectors listed here, and a
	 * listed selector is added only when the file does not already name it.
	 */
	private static final String[] statusWinCSSSelectors = new String[] {
		"body",
		"div.optionPane",
		"div.statusExtra",
		
		"table", 
		"table.main-status", 
		"caption",
		"caption.main-status-cap",
		
		"a",
		"a.on-title",
		
		"tr",
		"tr.odd-row",
		"tr.even-row",
		"tr[class$='odd-row']",
		"tr[class$='even-row']",
		"tr.main-status-title",
		
		"td",
		"td.first-col",
		"td.second-col",
		"td[class$='second-col']",
		"td[class$='first-col']",
		"td[class$='empty-space-row']",
		"td[class$='reason-table-cell']",
		
		"td[class$='cmd-display-cell']",
		"td.last-update-row", 
		"td.empty-space-row",
		
		"table.device-stats",
		"caption.device-stats-cap",
		"tr.stats-header", 
		"tr[class^='stats-value']",
		"td[class^='stats-header-col']", 
		"td[class^='stats-value-col']",
		"td[class^='multicol-']",
				
		"table.-member-probes",
		"table.member-probe",
		"caption.-member-probes-cap",
		"tr.member-probe-name", 
		"tr.member-probe-subtitle",
		"tr.member-probe-subtitle-showhide",
		"tr.probe-odd-row",
		"tr.probe-even-row",
		
		"td.probe-first-col",
		"td.probe-second-col",
		"td.probe-last-update-row", 
		"td.probe-empty-space-row"
	};
	
	
	/**
	 * Names of body properties that getBodyInfoFromFile reads into BodyProperties; the array is
	 * passed to every StringUtils.getContentOfTextFile call in this class.
	 */
	private static final String[] excludedTags = {
		"swing-list-stripe",
		"statswin-list-stripe",
		"swing-list-stripe-selected",
		"disabled-control-foreground",
		"status-hyperlink-color", 
		"status-down-color", 
		"status-critical-color"
	};
	
	/**
	 * Indexes into paddingKeys and into the space-separated values of a padding shorthand, in the
	 * CSS order top, right, bottom, left.
	 */
	final static int PADDING_TOP = 0;
	final static int PADDING_RIGHT = 1;
	final static int PADDING_BOTTOM = 2;
	final static int PADDING_LEFT = 3;
	
	/**
	 * Range of px sizes that fixWildCards shifts, and the largest shift allowed either way; a
	 * requested adjustment of 7 becomes 4.
	 */
	final static int MIN_FONT_SIZE = 8;
	final static int MAX_FONT_SIZE = 15;
	final static int MAX_FONT_ADJUSTMENT = 4;
	
	/**
	 * Squared RGB distance below which two colors count as the same for the too dark, too light,
	 * close and contrast tests; (5,5,5) is 75 from black and too dark, while (6,6,6) is 108 and is
	 * not.
	 */
	final static int TOO_BLACK_THRESHOLD2 = 108;
	
	/**
	 * Order matters: the matched index picks the style, 0 and 1 map to font-style or Font.ITALIC
	 * handling, 2 maps to font-weight or Font.BOLD.
	 */
	final static String[] fontStyles = new String[] { "normal", "italic", "bold" };
	
	final static String[] paddingKeys = new String[] { "padding-top", "padding-right", "padding-bottom", "padding-left" };
	
	/**
	 * Row class fragments whose selector fonts getTableStdRowFonts merges into the standard row
	 * fonts.
	 */
	private static String[] standRowSelecotors = new String[] { "odd-row", "even-row", "stats-header", "stats-value" };
	
	
	private static String CCSFILE_BASE_PATH = "com/dalteren/resource/";
	
	/**
	 * Instances handed out by getStyleFile and switchStyleFile, under the key form built in
	 * getStyleFile(int); the system-default styles are stored here too, so a key lookup can return
	 * them.
	 */
	private static Map<String, CSStyleFile> defaultStyleFileMap = new HashMap<String, CSStyleFile>();
	/**
	 * Static cache of derived colors shared by all instances; each derivation uses its own key
	 * prefix (DK darker, LT lighter, CNTR contrast, HF half, WH weighed, PL parallel) followed by
	 * its input colors and level.
	 */
	private static Map<String, Color> globalCachedColorMap = new HashMap<String, Color> ();
	/**
	 * Fonts created through the helpers here are recorded so an equal name, style and size is
	 * reused instead of recreated; getFontFromList searches it linearly.
	 */
	private static List<Font> totalFontList = new ArrayList<Font> ();
	
	private static SysDefaultCStyleFile sysDefaultStyle0 = null;  //default 0 fontsize adjustment
	private static SysDefaultCStyleFile sysDefaultStyle1 = null;  //set + 1 fontsize adjustment
	
	public static String IM_CLASSIC_LNF = "InterMapper Classic";
	private static int IM_CLASSIC_LNF_INDEX = 2;  //becomes 0 when not on Windows
	
	private static String[] styleSheetFiles = new String[] {
		"statuswin_table0.css", "statuswin_table1.css", "statuswin_classic.css"  //if not Windows, only the classic file is used
	};
	
	/**
	 * Display names, parallel to styleSheetFiles: the same index names the same style.
	 * saveSystemDefaults shrinks both arrays to a single classic entry when not on Windows.
	 */
	private static String[] fontColorNames = new String[] { 
		"Font/Color set 1", "Font/Color set 2", CSStyleFile.IM_CLASSIC_LNF
	};
	
	/**
	 * Properties read from the first section of each style file, parallel to styleSheetFiles;
	 * filled by saveSystemDefaults and null before it runs.
	 */
	private static BodyProperties[] bodyInfos = new BodyProperties[] { null, null, null };
	
	/**
	 * File name of the current style; static initializers run in text order, so this starts as the
	 * classic file name.
	 */
	private static String CSSFILE_NAME_CURRENT = styleSheetFiles[IM_CLASSIC_LNF_INDEX];
	
	/**
	 * Window background color and default UI colors recorded by saveSystemDefaults; new style
	 * files shift these colors from this base to their own body background.
	 */
	private static Color savedWinColor = Color.white;
	private static Map<String, Color> defaultColorMap = null;
	
	//instance data begins here
	
	protected String originalContent = "";
	/**
	 * Standardized file text after wildcard expansion and font size adjustment; the selector and
	 * value lookups of an instance read this string.
	 */
	protected String expandedContent = "";
	/**
	 * String cache of an instance: blank-line-collapsed content keyed by type and flags, plus
	 * looked-up values such as body-background-color, which fixWildCards seeds.
	 */
	protected Map<String, String> cachedStyleMap = new HashMap<String, String> ();
	
	/**
	 * Fonts parsed per selector by getFontInfoFromExpandedContent, plus derived entries stored
	 * under body-default-font, stdRowFonts, div.optionPane and caption keys. A key may map to null
	 * or to an empty list once it has been looked up.
	 */
	protected Map<String, List<FontInfo> > total_font_map = new HashMap<String, List<FontInfo> > ();
	/**
	 * Color cache: default UI colors shifted to this style's background by initStyleFile, file
	 * overrides under keys ending in _fixed, and colors computed from the CSS. Null until the
	 * public constructor or the subclass assigns it.
	 */
	protected Map<String, Color> cachedColorMap = null;
	
	/**
	 * Wildcard sections of the file as collected by fixWildCards, one per line; empty when the
	 * file has none.
	 */
	protected String wildCardSectionsStr = "";
	
	/**
	 * Pixel width of one space in the standard row fonts, computed on the first getColumnSpaces
	 * call.
	 */
	protected int SPACE_MAX_WITH = 0;
	
	protected String styleFileName = "";
	protected String styleFileFullPath = "";
	/**
	 * Position of styleFileName in styleSheetFiles, resolved lazily by getStyleIndex; -1 means not
	 * yet resolved.
	 */
	protected int styleFileIndex = -1;
	
	/**
	 * Available font family names, set by saveSystemDefaults; font parsing keeps only names found
	 * in this array.
	 */
	static String[] g_supportedFontNames = null;
	
	
	
	/**
	 * Records the system colors and font families and loads the body properties of each style
	 * file; the static getters and the constructors read the state set here, so it has to run
	 * before them. A later call refreshes the copied default colors of the system-default styles.
	 */
	public static void saveSystemDefaults( Color _savedWinColor, Map<String, Color> _defaultColorMap ) {
		//get supported font names
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment ();
		g_supportedFontNames = ge.getAvailableFontFamilyNames ();
		
		savedWinColor = _savedWinColor;
		if ( _defaultColorMap != null ) {
			defaultColorMap = _defaultColorMap;
		} else {
			//create default map
			defaultColorMap = new HashMap<String, Color> ();
		}
		
		
		// Off Windows only the classic file remains, at index 0, and the other entries become
		// null; the loop below and IM_CLASSIC_LNF_INDEX then cover only that entry.
		if ( !CUtils.isWindows ) {
			fontColorNames[ 0 ] = CSStyleFile.IM_CLASSIC_LNF;
			fontColorNames[ 1 ] = null;
			fontColorNames[ 2 ] = null;
			styleSheetFiles[ 0 ] = "statuswin_classic.css";
			styleSheetFiles[ 1 ] = null;
			styleSheetFiles[ 2 ] = null;
			IM_CLASSIC_LNF_INDEX = 0;
		}
		
		// Indexes 0 through IM_CLASSIC_LNF_INDEX: three files on Windows, one elsewhere. A file
		// that cannot be read still gets a BodyProperties carrying the saved window color, so that
		// range of bodyInfos holds no null afterwards.
		for ( int index = 0; index <= IM_CLASSIC_LNF_INDEX; index++ ) {
			String textFilePath = CCSFILE_BASE_PATH + styleSheetFiles[ index ];
			
			BodyProperties bodyInfo = getBodyInfoFromFile( textFilePath, CSStyleFile.class, _savedWinColor );
			if ( bodyInfo != null ) {
				bodyInfos[ index ] = bodyInfo;
			} else {
				bodyInfos[ index ] = new BodyProperties( _savedWinColor );
			}
		} //for ( int index = 0; //loop		
		// Created once, so later calls keep the first instance and refresh its copy of the colors.
		if ( sysDefaultStyle0 == null ) {
			sysDefaultStyle0 = new SysDefaultCStyleFile( savedWinColor, defaultColorMap, 0 );
			String key = CCSFILE_BASE_PATH + styleSheetFiles[ IM_CLASSIC_LNF_INDEX ] + "0";
			defaultStyleFileMap.put(key, sysDefaultStyle0); //save 0 adjustment 
		} else {
			sysDefaultStyle0.cachedColorMap = new HashMap<String, Color>( defaultColorMap );
			if ( sysDefaultStyle1 != null )
				sysDefaultStyle1.cachedColorMap = new HashMap<String, Color>( defaultColorMap );
		}		
	} //public static void saveSystemDefaults()	
	
	
	/**
	 * Used by SysDefaultCStyleFile: reads the classic file like the public constructor but with no
	 * font adjustment and no color setup, leaving cachedColorMap for the subclass to assign.
	 */
	protected CSStyleFile() {
		styleFileName = styleSheetFiles[ IM_CLASSIC_LNF_INDEX ];
		styleFileFullPath = CCSFILE_BASE_PATH + styleSheetFiles[ IM_CLASSIC_LNF_INDEX ];
		originalContent = StringUtils.getContentOfTextFile( styleFileFullPath, CSStyleFile.class, false, true, excludedTags );
		if ( originalContent != null && !originalContent.isEmpty() ) {
			// The builder first holds the file text for standardizing; fixWildCards then clears it
			// and refills it with the wildcard sections, which is why its length is tested
			// afterwards.
			StringBuilder wildcards = new StringBuilder( originalContent );
			standardizeCSSContent( wildcards ); //remove spaces before and after after { and :
			
			originalContent = wildcards.toString();
			
			this.expandedContent = fixWildCards( originalContent, cachedStyleMap, wildcards, 0 );
			
			if ( wildcards.length() > 0 )
				wildCardSectionsStr = wildcards.toString();
			
			// The return value is discarded; the call stores the expanded_false_false entry in
			// cachedStyleMap.
			getExpandedContent( false, false ); 
			
			// Font parsing reads expandedContent, so it must follow the expansion above.
			getFontInfoFromExpandedContent( total_font_map );
		}
	} //protected CSStyleFile()
	
	
	/**
	 * Loads a style file from the resource base path, expands it with the given font adjustment,
	 * parses its fonts and shifts the default UI colors to its body background. getStyleFile
	 * caches the result, so through it each file and adjustment is built once.
	 */
	public CSStyleFile( String fileName, int fontAdjustment ) {
		if ( CSSFILE_NAME_CURRENT.isEmpty() ) {
			internGetCurrentStyleFile ();
		}
		
		// Created before initStyleFile fills it; a missing or empty file still gets the shifted
		// default colors.
		this.cachedColorMap = new HashMap<String, Color> ();
		
		this.styleFileName = fileName;
		this.styleFileFullPath = CCSFILE_BASE_PATH + fileName;
		originalContent = StringUtils.getContentOfTextFile( styleFileFullPath, CSStyleFile.class, false, true, excludedTags );
		
		if ( originalContent != null && !originalContent.isEmpty() ) {		
			StringBuilder wildcards = new StringBuilder( originalContent );
			
			standardizeCSSContent( wildcards ); //remove spaces before and after after { and :
			
			originalContent = wildcards.toString();
			
			this.expandedContent = fixWildCards( originalContent, this.cachedStyleMap, wildcards, fontAdjustment );
			if ( wildcards.length() > 0 )
				wildCardSectionsStr = wildcards.toString();
			
			getExpandedContent( false, false );
			
			getFontInfoFromExpandedContent( total_font_map );
		}
		// Runs whether or not the file had content; with a null default map no colors are added.
		initStyleFile( savedWinColor, defaultColorMap );
	} //public CSStyleFile( String fileName )
	
	
	/**
	 * Shifts every default UI color by the ratio between this style's body background and the
	 * saved window background, through getParallelColor, and stores it under the same key.
	 * getBodyBkgColor caches the body color itself before the loop starts.
	 */
	protected void initStyleFile( Color savedWinColor, Map<String, Color> defaultColorMap ) {
		if ( defaultColorMap != null ) {
			Set<String> keys = defaultColorMap.keySet();
			Iterator<String> iter = keys.iterator();
			
			Color mainBodyColor = getBodyBkgColor();
			while ( iter.hasNext() ) {
				String key = iter.next();
				Color color = defaultColorMap.get(key);
				
				// For example, with the window white and this body (64,64,64), a channel of 200
				// becomes 200*192/383 = 100.
				Color newColor = getParallelColor( mainBodyColor, savedWinColor, color );
				
				cachedColorMap.put( key, newColor );
			}
		}
	} //protected void initStyleFile( Color savedWinColor, Map<String, Color> defaultColorMap )
	
	
	/**
	 * True when a disabled foreground is cached, or the body section of this style's file gives
	 * one that StringUtils.isAwtColor accepts.
	 */
	public boolean hasDisabledForeground() {
		String key = "disabled-control-foreground";
		
		if ( cachedColorMap.containsKey( key ) ) { 
			return true;
		}
		
		int sytleIndex = getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( "disabled-control-foreground" );
			if ( value != null && !value.isEmpty() ) {
				return StringUtils.isAwtColor( value );
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		
		return false;
	}
	
	/**
	 * Lookup order: cached value, then the body property of this style's file (parsed with black
	 * as fallback and cached under the same key, so later calls skip the file lookup), then the
	 * default UI color Button.disabledText.
	 */
	public Color getDisabledForeground() {
		String key = "disabled-control-foreground";
		
		if ( cachedColorMap.containsKey( key ) ) {
			return (cachedColorMap.get( key ));
		}
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( "disabled-control-foreground" );
			if ( value != null && !value.isEmpty() ) {
				Color color = StringUtils.strToAwtColor( value, Color.black );
				cachedColorMap.put( key, color ); //override set color
				
				return color;
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		//default
		return (getUiElementColor( "Button.disabledText" ));
	}
	
	
	/**
	 * Builds the property name from the status, e.g. Down gives status-down-color, and reads it
	 * from this style's body properties; null when the property or the body properties are
	 * missing.
	 */
	public String getStatusColorStr( String statuKey ) {
		int sytleIndex = this.getStyleIndex();
		BodyProperties bdyInfo;
		if ( sytleIndex < this.bodyInfos.length ) {
			String key = "status-" + statuKey.toLowerCase() + "-color";
			bdyInfo = bodyInfos[ sytleIndex ];
			if ( bdyInfo != null ) {
				return( bdyInfo.getProperty( key ) );
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Reads status-hyperlink-color from the body section of this style's file; null when absent.
	 */
	public String getStatusHyperLinkColor() {
		int sytleIndex = this.getStyleIndex();
		
		if ( sytleIndex < this.bodyInfos.length ) {
			return( bodyInfos[ sytleIndex ].getProperty( "status-hyperlink-color" ) );
		} 
		return null;
		
	}
	
	/**
	 * Both tests search expandedContent through StringUtils.findCSStyleClass and treat a
	 * non-negative position as present.
	 */
	public boolean hasHyperLinkOnTitleClass() {
		return StringUtils.findCSStyleClass( expandedContent, "a.on-title" ) >= 0;
	}
	public boolean hasHyperLinkClass() {
		return StringUtils.findCSStyleClass( expandedContent, "a" ) >= 0;
	}
	
	/**
	 * A file override is cached under a _fixed key so it never mixes with the default UI color
	 * under the plain key, which is the fallback; a file value that does not parse becomes white.
	 */
	public Color getListSelectedBackground() {
		String key2 = "List.selectionBackground_fixed";
		if ( cachedColorMap.containsKey( key2 ) ) {
			return cachedColorMap.get( key2 );
		}
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( "List.selectionBackground" );
			if ( value != null && !value.isEmpty() ) {
				Color color = StringUtils.strToAwtColor( value, Color.white );
				cachedColorMap.put( key2, color ); //override set color
				return color;
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		
		return (getUiElementColor( "List.selectionBackground" ));
	}
	
	/**
	 * Same order as getListSelectedBackground: cached override, body property of the file, then
	 * the default List.selectionForeground.
	 */
	public Color getListSelectedForeround() {
		String key2 = "List.selectionForeground_fixed";
		if ( cachedColorMap.containsKey( key2 ) ) {
			return cachedColorMap.get( key2 );
		}
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( "List.selectionForeground" );
			if ( value != null && !value.isEmpty() ) {
				Color color = StringUtils.strToAwtColor( value, Color.white );
				cachedColorMap.put( key2, color ); //override set color
				return color;
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		
		return (getUiElementColor( "List.selectionForeground" ));
	}
	
	
	/**
	 * Reads only the color cache, which holds the shifted UI defaults and anything cached later;
	 * null for a null, empty or unknown key.
	 */
	public Color getUiElementColor( String key ) {
		if ( key != null && !key.isEmpty() ) {
			return cachedColorMap.get( key );
		}
		return null;
	}
	
	
	//returns the current style file with the given font adjustment
	public static CSStyleFile getStyleFile( int fontAdjusted ) {
		// Returns the instance for the current style and adjustment, built on first request. For
		// the classic style, 0 and any positive adjustment share the two system-default instances,
		// so +3 gives the +1 instance; a negative adjustment falls through and builds a regular
		// instance from the classic file.
		if ( CSSFILE_NAME_CURRENT.isEmpty() ) {
			internGetCurrentStyleFile ();
		}		
		
		// The key is path, file name and adjustment, for example
		// "com/dalteren/resource/statuswin_table0.css2" for +2.
		String key = CCSFILE_BASE_PATH + CSSFILE_NAME_CURRENT + fontAdjusted;
		
		// saveSystemDefaults stores the 0 instance under this key form, so the classic style at 0
		// is normally found here.
		if ( defaultStyleFileMap.containsKey( key ) ) {
			return defaultStyleFileMap.get( key );
		}
		
		if ( CSSFILE_NAME_CURRENT.equalsIgnoreCase( styleSheetFiles[ IM_CLASSIC_LNF_INDEX ] ) ) {
			//size = 0 or 1
			if ( fontAdjusted == 0 ) {
				return sysDefaultStyle0; 
			} else if ( fontAdjusted >= 1 ) {
				if ( sysDefaultStyle1 != null )
					return sysDefaultStyle1;
				//create once only
				sysDefaultStyle1 = new SysDefaultCStyleFile( savedWinColor, defaultColorMap, 1 );
				key = CCSFILE_BASE_PATH + styleSheetFiles[ IM_CLASSIC_LNF_INDEX ] + "1";
				defaultStyleFileMap.put(key, sysDefaultStyle1); //save 1 adjustment
				
				return sysDefaultStyle1;
				
			} //if ( fontAdjusted == 0 ) {
		} //if ( CSSFILE_NAME_CURRENT.equalsIgnoreCase....
		
		// Keyed by the adjustment as passed; fixWildCards clamps it to plus or minus
		// MAX_FONT_ADJUSTMENT, so 5 and 4 are built separately although both get the same sizes.
		CSStyleFile newStyleFile = new CSStyleFile( CSSFILE_NAME_CURRENT, fontAdjusted );
		defaultStyleFileMap.put( key, newStyleFile);
		return newStyleFile;
	}
	
	//returns the style file of the given file name; the classic style also becomes the current one
	public static CSStyleFile getStyleFile( String fileName, int fontAdjusted ) {
		// Unlike getStyleFile(int), this accepts either the classic display name or the classic
		// file name, and only that case changes the current style. Here any adjustment of 0 or
		// less gives the 0 instance.
		if ( fileName.equalsIgnoreCase( CSStyleFile.IM_CLASSIC_LNF ) || fileName.equalsIgnoreCase( styleSheetFiles[ IM_CLASSIC_LNF_INDEX ] ) ) {
			CSSFILE_NAME_CURRENT = styleSheetFiles[ IM_CLASSIC_LNF_INDEX ];
			if ( fontAdjusted <= 0 ) {
				return sysDefaultStyle0;
			} else if ( fontAdjusted >= 1 ) {
				if ( sysDefaultStyle1 != null )
					return sysDefaultStyle1;
				
				sysDefaultStyle1 = new SysDefaultCStyleFile( savedWinColor, defaultColorMap, 1 );
				String key = CCSFILE_BASE_PATH + styleSheetFiles[ IM_CLASSIC_LNF_INDEX ] + "1";
				defaultStyleFileMap.put(key, sysDefaultStyle1); //save 1 adjustment
				
				return sysDefaultStyle1;
			}
		}
		
		if ( CSSFILE_NAME_CURRENT.isEmpty() ) {
			internGetCurrentStyleFile ();
		}	
		
		// Other names are looked up by file name, e.g. statuswin_table1.css with 2 uses the base
		// path plus statuswin_table1.css2, and the current style stays as it was.
		String fullPath = CCSFILE_BASE_PATH + fileName;
		String key = fullPath + fontAdjusted;
		if ( defaultStyleFileMap.containsKey( key ) ) {
			return defaultStyleFileMap.get( key );
		}
		CSStyleFile newStyleFile = new CSStyleFile( fileName, fontAdjusted );
		defaultStyleFileMap.put( key, newStyleFile);
		return newStyleFile;
	}
	
	/**
	 * Current style with no font adjustment.
	 */
	public static CSStyleFile getStyleFile( ) {
		return getStyleFile( 0 );
	}
	
	/**
	 * Maps the current file name back to its display name through the parallel arrays; an unknown
	 * file gives the first name.
	 */
	static public String getCurrentStyleName() {
		if ( CSSFILE_NAME_CURRENT.isEmpty() ) {
			internGetCurrentStyleFile ();
		}		
		
		int styleFileIndex = StringUtils.findStringInArray( styleSheetFiles, CSSFILE_NAME_CURRENT, false );
		if ( styleFileIndex < 0 ) {
			styleFileIndex = 0;
		}
		return fontColorNames[ styleFileIndex ];
	}
	
	/**
	 * Chooses the current style only while the name is empty: off Windows the single classic
	 * entry, on Windows the style whose display name equals the stored GUI style name, else index
	 * 0.
	 */
	static private void internGetCurrentStyleFile () {
		if ( CSSFILE_NAME_CURRENT.isEmpty() ) {  //set only if not yet set
			if ( !CUtils.isWindows ) {
				CSSFILE_NAME_CURRENT = styleSheetFiles[ 0 ];
			} else {
				int styleFileIndex = 0;
				//read serial file
				String styleName = SerialNumber.getGuiStyleFileName();
				if ( styleName != null && !styleName.isEmpty() ) {
					styleFileIndex = StringUtils.findStringInArray( fontColorNames , styleName, false );
					if ( styleFileIndex < 0 ) {
						styleFileIndex = 0;
					}
				}
				CSSFILE_NAME_CURRENT = styleSheetFiles[ styleFileIndex ];
			}
		} //if ( CSSFILE_NAME_CURRENT.isEmpty() ) {
	}
	
	
	/**
	 * Resolves and caches this file's index in styleSheetFiles; a name not listed there counts as
	 * index 0, so the first file's body properties are used.
	 */
	public int getStyleIndex() {
		if ( styleFileIndex < 0 ) {
			styleFileIndex = StringUtils.findStringInArray( styleSheetFiles, styleFileName, false );
			if ( styleFileIndex < 0 ) {
				styleFileIndex = 0;
			}
		}
		return styleFileIndex;
	}
	
	/**
	 * Returns the array itself, so it shows the entries saveSystemDefaults cleared off Windows.
	 */
	static public String[] getFontColorSetNames() {
		return ( fontColorNames );
	}
	
	//clear existing and set to specified style
	static public CSStyleFile switchStyleFile( int styleFileIndex ) {
		// Makes the given index the current style and returns its instance with no adjustment. The
		// classic check runs before clamping, so on Windows 5 is clamped to 2, the classic file
		// becomes current and getStyleFile(0) returns the system-default instance stored under
		// that key.
		if ( styleFileIndex == IM_CLASSIC_LNF_INDEX ) {
			CSSFILE_NAME_CURRENT = styleSheetFiles[ IM_CLASSIC_LNF_INDEX ];
			return sysDefaultStyle0;
		} if ( styleFileIndex < 0 ) {
			styleFileIndex = 0;
		} else if ( styleFileIndex >= styleSheetFiles.length ) {
			styleFileIndex = styleSheetFiles.length - 1;
		}
		
		CSSFILE_NAME_CURRENT = styleSheetFiles[ styleFileIndex ];
		
		return getStyleFile( 0 );
	}
	
	
	/**
	 * By display name: the classic name returns the system-default instance directly, an unknown
	 * name selects index 0.
	 */
	static public CSStyleFile switchStyleFile( String styleName ) {
		if ( styleName != null && styleName.equalsIgnoreCase( CSStyleFile.IM_CLASSIC_LNF ) ) {
			CSSFILE_NAME_CURRENT = styleSheetFiles[ IM_CLASSIC_LNF_INDEX ];
			return sysDefaultStyle0;
		} 
		int styleFileIndex = StringUtils.findStringInArray( fontColorNames, styleName, false );
		
		if ( styleFileIndex < 0 ) {
			styleFileIndex = 0;
		} else if ( styleFileIndex >= styleSheetFiles.length ) {
			styleFileIndex = styleSheetFiles.length - 1;
		}
		
		CSSFILE_NAME_CURRENT = styleSheetFiles[ styleFileIndex ];
		
		return getStyleFile( 0 );
	}
	
	
	/**
	 * Looks up a style by display name without changing the current style, except that the classic
	 * name makes the classic style current inside getStyleFile(String, int).
	 */
	static public CSStyleFile getStyleFileByStyleName( String styleName, int fontAdjusted ) {
		int styleFileIndex = StringUtils.findStringInArray( fontColorNames , styleName, false );
		
		if ( styleFileIndex < 0 ) {
			styleFileIndex = 0;
		} else if ( styleFileIndex >= styleSheetFiles.length ) {
			styleFileIndex = styleSheetFiles.length - 1;
		}
		
		return getStyleFile( styleSheetFiles[ styleFileIndex ], fontAdjusted );
	}
	
	
	/**
	 * Reads the body color saved for the named style by saveSystemDefaults; an unknown name gives
	 * the first style's color.
	 */
	static public Color getBodyBkgColorOfStyle( String styleName ) {
		int styleFileIndex = StringUtils.findStringInArray( fontColorNames , styleName, false );
		
		if ( styleFileIndex < 0 ) {
			styleFileIndex = 0;
		} else if ( styleFileIndex >= styleSheetFiles.length ) {
			styleFileIndex = styleSheetFiles.length - 1;
		}
		
		if ( styleFileIndex >= 0 && styleFileIndex < bodyInfos.length ) {
			return bodyInfos[ styleFileIndex ].getBodyColor(); 
		} 
		
		return Color.white;
	}
	
	
	/**
	 * Number of steps between a color and its darker or brighter counterpart in getDarkerColor and
	 * getLighterColor.
	 */
	private static int MAX_SCALED_COLOR_LEVEL = 32;
	
	
	//the higher the level, the darker
	public static Color getDarkerColor( Color color, int level ) {
		// Moves each channel toward color.darker() by level/32 of the gap, or by level/gap when
		// the largest gap is below 32. Example: (200,100,50) has darker() (140,70,35), gaps 60, 30
		// and 15, so level 16 gives (170,85,43). Level 0 or less returns the color unchanged.
		if ( level <= 0 ) {
			return color;
		}
		if ( level > MAX_SCALED_COLOR_LEVEL ) {
			return color.brighter();
		}
		
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		
		// The cache key holds the level and the color, so each pair is computed once for all
		// instances.
		String key = "DK" + level + StringUtils.awtColorToStr( color, true );
		if ( globalCachedColorMap.containsKey( key) ) {
			return globalCachedColorMap.get( key );
		}
		
		Color reallyDark = color.darker ();
		int rdiff = r - reallyDark.getRed();
		int gdiff = g - reallyDark.getGreen();
		int bdiff = b - reallyDark.getBlue();
		// No gap means darker() could not lower any channel, as with black, and the division below
		// would be by zero.
		if ( rdiff == 0 && gdiff == 0 && bdiff == 0 ) { //color really dark exceed max
			return reallyDark;
		}
		int maxDiff = Math.max( rdiff, Math.max( gdiff, bdiff ) );
		
		int maxLevel = Math.min( MAX_SCALED_COLOR_LEVEL, maxDiff );
		r -= rdiff * level/maxLevel;
		g -= gdiff * level/maxLevel;
		b -= bdiff * level/maxLevel;
		
		if ( r < 0 )
			r = 0;
		if ( g < 0 )
			g = 0;
		if ( b < 0 )
			b = 0;
		Color darker = new Color( r, g, b );
		
		globalCachedColorMap.put( key, darker );
		return darker;
	}
	
	
	/**
	 * True when the squared distance from black is under the threshold, so every channel is close
	 * to 0.
	 */
	public static boolean isColorTooDark( Color color ) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		int distSq = (r*r) +(g*g) + (b*b);
		
		return distSq < CSStyleFile.TOO_BLACK_THRESHOLD2;
	}
	
	
	/**
	 * Mirror of isColorTooDark measured from white: (250,250,250) is 75 away and counts as too
	 * light.
	 */
	public static boolean isColorTooLight( Color color ) {
		int r = 255 - color.getRed();
		int g = 255 - color.getGreen();
		int b = 255 - color.getBlue();
		int distSq = (r*r) +(g*g) + (b*b);
		
		return distSq < CSStyleFile.TOO_BLACK_THRESHOLD2;
	}
	
	
	
	/**
	 * True for a null argument, equal colors, or a squared distance under the threshold, e.g.
	 * (100,100,100) and (106,100,100) are 36 apart.
	 */
	public static boolean areCloseColors( Color color1, Color color2 ) {
		if ( color1 == null || color2 == null ) {
			return true;
		}
		if ( color1.equals( color2 ) ) {
			return true;
		}

		int r1 = color1.getRed();
		int g1 = color1.getGreen();
		int b1 = color1.getBlue();
		int r2 = color2.getRed();
		int g2 = color2.getGreen();
		int b2 = color2.getBlue();
		
		int dist2 = ( r1 - r2 )*( r1 - r2 ) + ( g1 -g2 )*( g1 - g2 )  + ( b1 - b2 )*( b1 - b2 );
		
		return ( dist2 < CSStyleFile.TOO_BLACK_THRESHOLD2 );
	}
	
	
	/**
	 * Looser test: two of the three channels differing by less than 10 is enough, so (0,0,0) and
	 * (5,5,200) count as close. A null argument counts as close.
	 */
	public static boolean areCloseColors2( Color color1, Color color2 ) {
		if ( color1 == null || color2 == null ) {
			return true;
		}
		if ( color1.equals( color2 ) ) {
			return true;
		}
		int rdiff = color1.getRed() - color2.getRed();
		int gdiff = color1.getGreen() - color2.getGreen();
		int bdiff = color1.getBlue() - color2.getBlue();
		int closeCount = 0;
		if ( Math.abs( rdiff ) < 10 )
			closeCount++;
		if ( Math.abs( gdiff ) < 10 )
			closeCount++;
		if ( Math.abs( bdiff ) < 10 )
			closeCount++;
		
		return closeCount >= 2;
	} //public static boolean areCloseColors2( Color color1, Color color2 ) {
	
	
	//check if color sum is  255, 255, 255 contrast colors return true
	public static boolean areContrastColors( Color color1, Color color2 ) {
		// True when each pair of channels sums to about 255; (200,100,0) and (55,155,255) sum
		// exactly and give distance 0.
		int r = 255 - ( color1.getRed() + color2.getRed() );
		int g = 255 - ( color1.getGreen() + color2.getGreen() );
		int b = 255 - ( color1.getBlue() + color2.getBlue() );
		int dist2 = (r*r) + (g*g) + (b*b);
		
		return dist2 < CSStyleFile.TOO_BLACK_THRESHOLD2;
	}
	
	
	public static Color getContrastColor( Color color ) {
		
		// Inverts each channel, e.g. (200,100,0) gives (55,155,255), and caches the result under
		// the CNTR key.
		String key = "CNTR" + StringUtils.awtColorToStr( color, true );
		if ( globalCachedColorMap.containsKey( key ) ) {
			return globalCachedColorMap.get( key );
		}
		
		int r = 255 - color.getRed();
		int g = 255 - color.getGreen();
		int b = 255 - color.getBlue();
		r=Math.max(0, r);
		r=Math.min(255, r);
		g=Math.max(0, g);
		g=Math.min(255, g);
		b=Math.max(0, b);
		b=Math.min(255, b);
		
		Color newColor = new Color( r, g, b );
		globalCachedColorMap.put( key, newColor );
		
		return newColor;
	}
	
	
	/**
	 * Clamps each channel to 0..255 before comparing the squared length with the caller's limit;
	 * getLighterColor passes 3*level*level.
	 */
	public static boolean isColorTooDark( int r, int g, int b, int maxSgr2 ) {
		r=Math.max(0, r);
		r=Math.min(255, r);
		g=Math.max(0, g);
		g=Math.min(255, g);
		b=Math.max(0, b);
		b=Math.min(255, b);
		int distSq = (r*r) +(g*g) + (b*b);
		
		return distSq < maxSgr2;
	}
	
	
	//0 is no change, > 0 brighter, < 0 darker
	//if level < 0, use getDarkerColor
	//if level > 0, use getLighterColor
	public static Color getScaledColor( Color color, int level ) {
		// Dispatches on the sign: positive levels go to getLighterColor, negative ones to
		// getDarkerColor with the level made positive.
		if ( level == 0 ) {
			return color;
		}
		return (level > 0) ? getLighterColor( color, level ) : getDarkerColor( color, -level );
	}
	
	
	/**
	 * Moves each channel toward a brightened target by level/32 of the gap, or level/gap when the
	 * largest gap is under 32. Null gives white, white stays white, and level 0 or less returns
	 * the color.
	 */
	public static Color getLighterColor( Color color, int level ) {
		if ( color == null ) {
			return Color.white;
		}
		
		if ( level <= 0 ) {
			return color;
		}
		if ( level > MAX_SCALED_COLOR_LEVEL ) {
			return color.brighter();
		}
		
		if ( color.equals( Color.white )  ) {
			return color;
		}
		
		String key = "LT" + level + StringUtils.awtColorToStr( color, true );
		if ( globalCachedColorMap.containsKey( key) ) {
			return globalCachedColorMap.get( key );
		}
		
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		int a = color.getAlpha();
		// The target is brighter(), raised 2 per channel until its squared length reaches
		// 3*level*level, then capped at 255.
		int minDistSq = 3*level*level;
		
		Color reallyBrighter = color.brighter();
		int r2 = reallyBrighter.getRed();
		int g2 = reallyBrighter.getGreen();
		int b2 = reallyBrighter.getBlue();
		int a2 = reallyBrighter.getAlpha();
		while ( isColorTooDark( r2, g2, b2, minDistSq ) ) {
			r2 += 2;
			g2 += 2;
			b2 += 2;
		}
		r2 = Math.min( r2, 255 );
		g2 = Math.min( g2, 255 );
		b2 = Math.min( b2, 255 );
		
		//two colors close to white, check diff in each of the RGB
		int rdiff = r2 - r;
		int gdiff = g2 - g;
		int bdiff = b2 - b;
		if ( rdiff == 0 && gdiff == 0 && bdiff == 0 ) { //color cannot get any lighter
			return reallyBrighter;
		}
		
		int maxDiff = Math.max( rdiff, Math.max( gdiff, bdiff ) );
		
		// Example: (100,50,0) has brighter() (142,71,0) and gaps 42, 21 and 0; 42/32 is 1, so the
		// divisor is 32 and level 8 gives (110,55,0).
		int multi = maxDiff/MAX_SCALED_COLOR_LEVEL;
		int maxLevel = (multi > 0) ? MAX_SCALED_COLOR_LEVEL : maxDiff;
		r += rdiff * level/maxLevel;
		g += gdiff * level/maxLevel;
		b += bdiff * level/maxLevel;
		
		if ( r > 255 )
			r = 255;
		if ( g > 255 )
			g = 255;
		if ( b > 255 )
			b = 255;
		
		Color lighter = new Color( r, g, b );
		globalCachedColorMap.put( key, lighter );
		
		return lighter;
	}
	
	
	public static Color getHalfColor( Color color1, Color color2 ) {
		// Integer average of each channel; the cache key holds both colors in order, so swapped
		// arguments make separate entries.
		int r = ( color1.getRed() +color2.getRed() )/2;
		int g = ( color1.getGreen() +color2.getGreen() )/2;
		int b = ( color1.getBlue() +color2.getBlue() )/2;
		
		String key = "HF" + StringUtils.awtColorToStr( color1, false ) + "_" + StringUtils.awtColorToStr( color2, false );
		if ( globalCachedColorMap.containsKey( key) ) {
			return globalCachedColorMap.get( key );
		}
		
		Color halfColor = new Color( r, g, b );
		
		globalCachedColorMap.put( key, halfColor );

		return halfColor;
	}
	
	
	/**
	 * Weights under 1 are raised to 1, and equal weights go to getHalfColor. Example: channel 200
	 * weighted 2 against 255 weighted 1 gives (400+255)/3 = 218.
	 */
	public static Color getWeighedColor( Color color1, int weigh1, Color color2, int weigh2 ) {
		if ( weigh1 < 1 )
			weigh1 = 1;
		if ( weigh2 < 1 )
			weigh2 = 1;
		
		if (  weigh1 == weigh2 ) {
			return getHalfColor( color1, color2 );
		}
		
		int total = weigh1 + weigh2;
		int r = (color1.getRed() * weigh1 +color2.getRed() * weigh2)/total;
		int g = (color1.getGreen() * weigh1 +color2.getGreen() * weigh2)/total;
		int b = (color1.getBlue() * weigh1 +color2.getBlue() * weigh2)/total;
		
		
		String key = "WH" + StringUtils.awtColorToStr( color1, false ) + weigh1 + "_" + StringUtils.awtColorToStr( color2, false ) + weigh2;
		if ( globalCachedColorMap.containsKey( key) ) {
			return globalCachedColorMap.get( key );
		}
		
		Color halfColor = new Color( r, g, b );
		
		globalCachedColorMap.put( key, halfColor );

		return halfColor;
	}
	
	
	//takes two colors (color1 and color2) in hex and returns a new color str in hex
	public static String getHalfColor( String color1, String color2 ) {
		
		// Colors that do not parse count as black. Each channel average is written as two
		// lowercase hex digits, e.g. 255 and 0 average to 127, written 7f.
		Color c1 = StringUtils.strToAwtColor( color1, Color.black );
		Color c2 = StringUtils.strToAwtColor( color2, Color.black );
		
		String strRet = String.format( "%02x", (c1.getRed() + c2.getRed() )/2 );
		strRet += String.format( "%02x", (c1.getGreen() + c2.getGreen() )/2 );
		strRet += String.format( "%02x", (c1.getBlue() + c2.getBlue() )/2 );
		
		return "#" + strRet;
	}
	
	/**
	 * Writes expandedContent to the path. PrintWriter reports no IOException, so false comes only
	 * from opening the file.
	 */
	public boolean copyExpandedContentToFile( String filePath ) {
		try {
			FileWriter file = new FileWriter( filePath );
			PrintWriter out = new PrintWriter( file );
			out.write( expandedContent );
			out.flush();
			out.close();
			
			return true;
		} catch ( IOException e ) { 
			return false;
		}
	}
	
	
	//generates a css file for JavaFX from the template and the expanded content
	public boolean generateJFXCSSFile( String jfxStyleTemplateFile, String newFilePath ) {
		
		// Builds the JavaFX sheet from the template and this instance's expanded content, then
		// writes it; false when the file cannot be opened.
		try {
			FileWriter file = new FileWriter( newFilePath );
			PrintWriter out = new PrintWriter( file );
			String jfxStyle = makeJfxStyleSheet( jfxStyleTemplateFile, expandedContent );
			out.write( jfxStyle );
			out.flush();
			out.close();
			
			return true;
		} catch ( IOException e ) { 
			return false;
		}
	} //public void generateJFXCSSFile( String jfxStyleFile )
	
	
	/**
	 * Parses the body section's font shorthand once and caches the list under body-default-font,
	 * an empty list when nothing parses, so later calls return at the top; null when the body
	 * gives no usable font.
	 */
	public Font getBodyFont() {
		if ( total_font_map.containsKey( "body-default-font" ) ) {
			List<FontInfo> fontList = total_font_map.get( "body-default-font" );
			if ( fontList != null && fontList.size() > 0 ) {
				return fontList.get( 0 ).font;
			}
			return null;
		}
		
		Font fontReturn = null;
		List<FontInfo> fontList = null;
				
		String fontStr = getValOfKeyUnderCSSElementIntern( expandedContent, "body", null, "font" );
		if ( fontStr != null && !fontStr.isEmpty() ) {
			fontList = createFontsFromFontLine ( fontStr, this.g_supportedFontNames );
			
			if ( fontList != null && fontList.size() > 0 ){
				fontReturn = fontList.get(0).font;
			}
		}
		if ( fontList == null ) {
			fontList = new ArrayList<FontInfo>();
		}
		total_font_map.put("body-default-font", fontList );
		
		return fontReturn;
	}
	
	
	/**
	 * Ignores a null or empty name and a null font; a later store under the same name replaces the
	 * earlier font.
	 */
	public static void storeUIElementFont( String uiElementName, Font font) {
		if ( uiElementName != null && !uiElementName.isEmpty() && font != null ) {
			savedUiElementFonts.put( uiElementName, font); 
		}
	}
	
	
	//font of a UI element: from the css body, else the css body font, else the stored UI font
	public Font getUIElementFont( String uiElementName ) {
		// A cached list that is empty or null does not end the search; the lookup falls through to
		// the body section.
		if ( total_font_map.containsKey( uiElementName ) ) {
			List<FontInfo> fontList = total_font_map.get( uiElementName );
			if ( fontList != null && fontList.size() > 0 ){
				return fontList.get(0).font;
			}
			//if fontLit == null or empty, continue to body-> table
		}
		
		Font fontReturn = null;
		List<FontInfo> fontList = null;
				
		// The element name is used as a property key inside the body section, e.g. a body entry
		// TextField.font: 12px Arial; only a font found this way is cached under the element name.
		String fontStr = getValOfKeyUnderCSSElementIntern( expandedContent, "body", null, uiElementName );
		if ( fontStr != null && !fontStr.isEmpty() ) {
			fontList = createFontsFromFontLine ( fontStr, this.g_supportedFontNames );
			
			if ( fontList != null && fontList.size() > 0 ){
				fontReturn = fontList.get(0).font;
			}
			
			total_font_map.put( uiElementName, fontList );
		} else {
			//use css body font
			fontStr = getValOfKeyUnderCSSElementIntern( expandedContent, "body", null, "font" );
			// When the body has a font shorthand, getBodyFont answers; the stored UI font is used
			// only when the body has neither.
			if ( fontStr != null && !fontStr.isEmpty() ) {
				fontReturn = this.getBodyFont();
			} else if ( savedUiElementFonts.containsKey( uiElementName ) ) {
				fontReturn = savedUiElementFonts.get( uiElementName );
			} 
		}
		
		return fontReturn;
	} //public Font getUIElementFont( String uiElementName )
	
	
	/**
	 * Copies one HTML CSS section's font into a JavaFX selector as -fx-font-style or
	 * -fx-font-weight, -fx-font-size and -fx-font-family. A font shorthand is split into its
	 * parts; without one the longhand font-style, font-size and font-family values are copied.
	 */
	private static void copyHtmlFontToJfxFont( StringBuilder cssBuilder, String htmlCSSStr, String targetSelector, String fromClassType, String fromSelector ) {
		Point ptRet = new Point( 0, 0);
		String fontStr = null;
		fontStr = getValOfKeyUnderCSSElementIntern( htmlCSSStr, fromClassType, fromSelector, "font" );
		if ( fontStr != null && !fontStr.isEmpty() ) {
			// Finds the earliest of normal, italic or bold; ptRet.y tells which, and a style or
			// weight is set only when the target section has neither key yet.
			StringUtils.minPosOfSubStrs( fontStr, 0, CSStyleFile.fontStyles, true, ptRet );
			if ( ptRet.y >= 0 ) {
				String current = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", targetSelector, "font-style" );
				
				if ( current == null || current.isEmpty() ) {
					current = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", targetSelector, "font-weight" );
				}
				
				if ( current == null || current.isEmpty() ) {
					if ( ptRet.y >= 0 && ptRet.y <= 1 ) {
						setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-style", CSStyleFile.fontStyles[ ptRet.y ] );
					}
					else if ( ptRet.y == 2 ) {
						setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-weight", CSStyleFile.fontStyles[ ptRet.y ] );
					}
				}
			} //if ( ptRet.y >= 0 )
			
			// sizeStart marks the px or em; the parsed size is rounded to whole px, and moving
			// past px and the following space leaves Verdana as the family in italic 13px Verdana.
			// Without a size the position ends at 0 and the whole shorthand is taken as the
			// family.
			int sizeStart = StringUtils.minPosOfSubStrs2( fontStr, 0, "px ", "em ", ptRet );
			if ( sizeStart >= 0 ) { //font size in px
				float ftSize = StringUtils.parseFontSizeToPix( fontStr, sizeStart, -1 );
				if ( ftSize > 0 ) {
					String sizeStr = ( (int)(ftSize + 0.5) ) + "px";
					setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-size", sizeStr );
				}
				sizeStart += "px".length();
			}
			sizeStart += 1;
			if ( sizeStart < fontStr.length() ) {
				String subFontStr = fontStr.substring(sizeStart).trim();
				if ( !subFontStr.isEmpty() )
					setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-family",  subFontStr );
			}
		} else {
			fontStr = getValOfKeyUnderCSSElementIntern( htmlCSSStr, fromClassType, fromSelector, "font-style" );
			if ( fontStr != null && !fontStr.isEmpty() ) {
				String current = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", targetSelector, "font-style" );
				
				if ( current == null || current.isEmpty() ) {
					current = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", targetSelector, "font-weight" );
				}
				
				if ( current == null || current.isEmpty() ) {
					// The longhand value must match one of normal, italic or bold to be copied;
					// other values such as oblique are skipped.
					int styleIndex = StringUtils.findStringInArray(CSStyleFile.fontStyles, fontStr, false);
					if ( styleIndex >= 0 && styleIndex <= 1 ) {
						setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-style", fontStr );
					}
					else if ( styleIndex == 2 ) {
						setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-weight", fontStr );
					}
					
				}
			}
			
			fontStr = getValOfKeyUnderCSSElementIntern( htmlCSSStr, fromClassType, fromSelector, "font-size" );
			if ( fontStr != null && !fontStr.isEmpty()  ) {
				setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-size", fontStr );
			}
			
			fontStr = getValOfKeyUnderCSSElementIntern( htmlCSSStr, fromClassType, fromSelector, "font-family" );
			if ( fontStr != null && !fontStr.isEmpty()  ) {
				setValOfKeyUnderCSSElement( cssBuilder, "", targetSelector, "-fx-font-family", fontStr );
			}
		}
	} //void copyHtmlFontToJfxFont( )
	
	
	private static String titleBar_background3 = "linear-gradient(#61a2b1, #2A5058)";
	
	
	/**
	 * Parses the string, white when it does not parse, and shifts it like the Color overload.
	 */
	public static Color getParallelColor( Color newBaseColor, Color oldBaseColor, String colorStr ) {
		Color colorIn = StringUtils.strToAwtColor( colorStr, Color.white );
		return getParallelColor( newBaseColor, oldBaseColor, colorIn );
	}
	
	//get color parallel to original
	public static Color getParallelColor( Color newBaseColor, Color oldBaseColor, Color colorChecked ) {
		// Scales each channel by (new base + 128)/(old base + 128), so the color keeps its
		// relation to a changed background; the +128 keeps the divisor at least 128 and softens
		// the change. Null bases count as white, equal bases return the color unchanged, and a
		// null color returns the new base.
		if ( oldBaseColor == null ) 
			oldBaseColor = Color.white;
		if ( newBaseColor == null )
			newBaseColor = Color.white;
		
		if ( oldBaseColor.equals( newBaseColor ) )
			return colorChecked;
		if ( colorChecked == null )
			return newBaseColor;
		
		String key = "PL" + StringUtils.awtColorToStr( newBaseColor, false ) + StringUtils.awtColorToStr( oldBaseColor, false)  + StringUtils.awtColorToStr( colorChecked, false );
		if ( globalCachedColorMap.containsKey( key ) ) {
			return globalCachedColorMap.get( key );
		}
		
		int r = colorChecked.getRed();
		int g = colorChecked.getGreen();
		int b = colorChecked.getBlue();
		
		// Multiplication happens before the integer division: channel 200 with new base 64 and old
		// base 255 gives 38400/383 = 100.
		int newR =  r * (newBaseColor.getRed() + 128)/(oldBaseColor.getRed() + 128);
		int newG =  g * (newBaseColor.getGreen() + 128)/(oldBaseColor.getGreen() + 128);
		int newB =  b * (newBaseColor.getBlue() + 128)/(oldBaseColor.getBlue() + 128);
		
		newR = Math.max( newR, 0 );
		newG = Math.max( newG, 0 );
		newB = Math.max( newB, 0 );
		
		newR = Math.min( newR, 255 );
		newG = Math.min( newG, 255 );
		newB = Math.min( newB, 255 );
		
		// A ColorUIResource input yields a ColorUIResource, so the result still marks itself as a
		// UI default.
		Color colorRet = (colorChecked instanceof ColorUIResource) ? (new ColorUIResource( newR, newG, newB )) : ( new Color( newR, newG, newB ) );
		globalCachedColorMap.put( key, colorRet);
		return colorRet;
	}
	
	
	/**
	 * Packed 0xRRGGBB form of the same shift; a shifted result carries no alpha byte, while equal
	 * bases return the input unchanged.
	 */
	public static int getParallelColor( Color newBaseColor, Color oldBaseColor, int rgbValue ) {
		if ( oldBaseColor == null ) 
			oldBaseColor = Color.white;
		if ( newBaseColor == null )
			newBaseColor = Color.white;
		
		int r = ( rgbValue >> 16 ) & 0xFF;
		int g = ( rgbValue >> 8 ) & 0xFF;
		int b = rgbValue & 0xFF;
		
		if ( oldBaseColor.equals( newBaseColor ) )
			return rgbValue;
		
		int newR =  r * (newBaseColor.getRed() + 128)/(oldBaseColor.getRed() + 128);
		int newG =  g * (newBaseColor.getGreen() + 128)/(oldBaseColor.getGreen() + 128);
		int newB =  b * (newBaseColor.getBlue() + 128)/(oldBaseColor.getBlue() + 128);
		
		newR = Math.min( newR, 255 );
		newG = Math.min( newG, 255 );
		newB = Math.min( newB, 255 );
		
		int newRGB = ( newR << 16 ) | ( newG << 8 ) | newB;
		
		return newRGB;
	}
	
	
	/**
	 * Same shift for separate channels, packed as 0xRRGGBB; translateColors uses it for rgba()
	 * values.
	 */
	public static int getParallelColor( Color newBaseColor, Color oldBaseColor, int r, int g, int b ) {
		if ( oldBaseColor == null ) 
			oldBaseColor = Color.white;
		if ( newBaseColor == null )
			newBaseColor = Color.white;
		
		if ( oldBaseColor.equals( newBaseColor ) ) {
			int newRGB = ( r << 16 ) | ( g << 8 ) | b;
			return newRGB;
		}
		
		int newR =  r * (newBaseColor.getRed() + 128)/(oldBaseColor.getRed() + 128);
		int newG =  g * (newBaseColor.getGreen() + 128)/(oldBaseColor.getGreen() + 128);
		int newB =  b * (newBaseColor.getBlue() + 128)/(oldBaseColor.getBlue() + 128);
		
		newR = Math.min( newR, 255 );
		newG = Math.min( newG, 255 );
		newB = Math.min( newB, 255 );
		
		int newRGB = ( newR << 16 ) | ( newG << 8 ) | newB;
		
		return newRGB;
	}
	
	//replaces the hex and rgba colors of the string by colors parallel to the new background
	private static void translateColors( StringBuilder bulder, Color newBkColor, Color oldBkColor, String currentColorStr ) {
		// Copies the string into the builder and rewrites in place each #hex color and the channel
		// list inside each rgba( ), each shifted from the old to the new background through
		// getParallelColor.
		bulder.setLength( 0 );
		bulder.append( currentColorStr );
		
		int index;
		// After each replacement the search resumes after the new text, so a replaced color is not
		// parsed twice.
		for ( index = bulder.indexOf( "#" ); index >=0; index = bulder.indexOf( "#", index ) ) {
			int startIndex = index;
			++index;
			while ( index < bulder.length() && StringUtils.isHexDigit( bulder.charAt( index ) ) )
				index++;
			String hexVal = bulder.substring( startIndex, index );
			Color color = StringUtils.strToAwtColor( hexVal, Color.white );
			Color newColor = getParallelColor( newBkColor, oldBkColor, color );
			String newStr = StringUtils.awtColorToStr(newColor, true);
			bulder.replace(startIndex, index, newStr);
			index = startIndex + newStr.length();
		}
		
		// Channels are split on commas and need at least three parts; a part that does not parse
		// counts as 0.
		for ( index = bulder.indexOf( "rgba(" ); index >=0; index = bulder.indexOf( "rgba(", index ) ) {
			index += "rgba(".length();
			int endIndex = bulder.indexOf(")", index);
			if ( endIndex < 0 ) {
				endIndex = bulder.length();
			}
			String nbrStr = bulder.substring(index, endIndex);
			String[] numbers = nbrStr.split("[,]");
			if ( numbers != null && numbers.length >= 3 ) {
				String redStr = numbers[ 0 ].trim();
				String greenStr = numbers[ 1 ].trim();
				String blueStr = numbers[ 2 ].trim();
				int r = StringUtils.strToInt32( redStr, 0 );
				int g = StringUtils.strToInt32( greenStr, 0 );
				int b = StringUtils.strToInt32( blueStr, 0 );
				int rgbVal = getParallelColor( newBkColor, oldBkColor, r, g, b );
				r = (rgbVal >> 16) & 0xFF;
				g = (rgbVal >> 8) & 0xFF;
				b = rgbVal & 0xFF;
				String newStr = r + "," + g + "," + b;
				bulder.replace(index, endIndex, newStr);
			}
		}
	}
	
	
	/**
	 * Starts from the template file and overwrites JavaFX properties with values read from the
	 * HTML CSS: caption color and font for the member-probe label, the title text color, the pane
	 * background placeholders and title fonts. When the body background is not close to white, the
	 * title pane backgrounds of the template are shifted to it.
	 */
	public String makeJfxStyleSheet( String jfxStyleTemplateFile, String htmlCSSStr ) {
		String jfxTemplate = StringUtils.getContentOfTextFile( jfxStyleTemplateFile, CSStyleFile.class, true, true, this.excludedTags );
		StringBuilder cssBuilder = new StringBuilder( jfxTemplate );
		
		//adjust for caption color
		String color = getValOfKeyUnderCSSElementIntern( htmlCSSStr,  "caption", "-member-probes-cap", "color" );
		if ( color != null && !color.isEmpty() ) {
			setValOfKeyUnderCSSElement( cssBuilder, "", "member-probes-label", "-fx-text-fill", color );
		}
		
		copyHtmlFontToJfxFont(cssBuilder, htmlCSSStr, "member-probes-label","caption","-member-probes-cap");
		
		//adjust title color
		String textFillColor = getValOfKeyUnderCSSElementIntern( htmlCSSStr, "td", "span_probe_title_left_text", "color" );
		if ( textFillColor != null && !textFillColor.isEmpty() ) {
			setValOfKeyUnderCSSElement( cssBuilder, "", "immtitledpane", "-fx-text-fill", textFillColor );
			setValOfKeyUnderCSSElement( cssBuilder, "", "headStatusLabel", "-fx-text-fill", textFillColor );
			setValOfKeyUnderCSSElement( cssBuilder, "", "headRightLabel", "-fx-text-fill", textFillColor );
			
			setValOfKeyUnderCSSElement( cssBuilder, "", "immtitledpane .titled-pane > .title", "-fx-text-fill", textFillColor );
			setValOfKeyUnderCSSElement( cssBuilder, "", "immtitledpane .titled-pane > .title > .arrow-button .arrow", "-fx-background-color", textFillColor );
			setValOfKeyUnderCSSElement( cssBuilder, "", "immtitledpane.titled-pane:expanded .title .arrow-button .arrow", "-fx-background-color", textFillColor );
		}
		
		//set background color
		String paneBackColor = getValOfKeyUnderCSSElementIntern( htmlCSSStr, "tr", "member-probe-title", "background" );
		// Every $PANE_BACKGROUND_COLOR$ placeholder takes the member-probe title background, and
		// $PANE_BACKGROUND_COLOR1$ the average of it with white.
		StringUtils.replaceSubStrAll( cssBuilder, 0, "$PANE_BACKGROUND_COLOR$", paneBackColor );
		//get half color
		String strNewColor = getHalfColor( paneBackColor, "#FFFFFF" );
		StringUtils.replaceSubStrAll( cssBuilder, 0, "$PANE_BACKGROUND_COLOR1$", strNewColor );
		
		copyHtmlFontToJfxFont(cssBuilder, htmlCSSStr, "immtitledpane .titled-pane > .title","tr","member-probe-title");
		copyHtmlFontToJfxFont(cssBuilder, htmlCSSStr, "headStatusLabel","td","span_probe_title_left_status");
		copyHtmlFontToJfxFont(cssBuilder, htmlCSSStr, "headRightLabel","td","probe_title_right");
		
		Color currenBKColor = getBodyBkgColor(Color.white);
		// The template colors are treated as set against white, hence white as the old base; the
		// normal, hover and focused title backgrounds are shifted one at a time.
		if ( !CSStyleFile.areCloseColors(currenBKColor, Color.white) ) {
			StringBuilder builder = new StringBuilder();
			
			String oldColorStr = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", ".immtitledpane .titled-pane > .title", "-fx-background-color" );
			translateColors( builder, currenBKColor, Color.white, oldColorStr );
			setValOfKeyUnderCSSElement( cssBuilder, "", ".immtitledpane .titled-pane > .title", "-fx-background-color", builder.toString() );
			//.immtitledpane .titled-pane:hover > .title
			oldColorStr = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", ".immtitledpane .titled-pane:hover > .title", "-fx-background-color" );
			translateColors( builder, currenBKColor, Color.white, oldColorStr );
			setValOfKeyUnderCSSElement( cssBuilder, "", ".immtitledpane .titled-pane:hover > .title", "-fx-background-color", builder.toString() );
			//.immtitledpane .titled-pane:focused > .title //gradient
			oldColorStr = getValOfKeyUnderCSSElementIntern( cssBuilder.toString(), "", ".immtitledpane .titled-pane:focused > .title", "-fx-background-color" );
			translateColors( builder, currenBKColor, Color.white, oldColorStr );
			setValOfKeyUnderCSSElement( cssBuilder, "", ".immtitledpane .titled-pane:focused > .title", "-fx-background-color", builder.toString() );
			
		}
		
		return cssBuilder.toString();
	} //public String makeJfxStyleSheet( String jfxStyleTemplateFile, String htmlCSSStr )
	
	
	/**
	 * Returns the full expanded content, the same string getExpandedContent gives with both flags
	 * true.
	 */
	public String getModifiedContent() {
		return expandedContent;
	}
	
	
	/**
	 * Returns the expanded content with its blank lines collapsed, cached per flag pair; both
	 * flags true return it as is.
	 */
	public String getExpandedContent( boolean hHasUpdownSats, boolean bHasProbeSections ) {
		return getSectionsOfContent( this.expandedContent, "expanded", hHasUpdownSats, bHasProbeSections );
	}
	
	
	public String getOriginalContent(boolean hHasUpdownSats, boolean bHasProbeSections) {
		return getSectionsOfContent( originalContent, "original", hHasUpdownSats, bHasProbeSections );
	}	
	
	//for each of the chars { } ; : the char itself, the text put before it and the text put after it
	final static String[] cssCharFormats = new String[] { "{", " ", "\n\t", "}", "\n", "\n", ";", "", "\n\t", ":", "", " " }; 
	/**
	 * Attribute-selector operators that mark a wildcard section: starts with, contains, ends with.
	 */
	private static final String CSS_WILDCARD_STARTSWITH = "^=";
	private static final String CSS_WILDCARD_CONTAINS = "*=";
	private static final String CSS_WILDCARD_ENDS_WITH = "$=";
	
	/**
	 * Reformats CSS text in the builder: for each of { } ; : the surrounding spaces, tabs and
	 * newlines are removed and replaced by the before and after strings of its triple in
	 * cssCharFormats, so color : red ; becomes color: red; followed by a newline and a tab.
	 */
	static void formatCSSStr( StringBuilder builder ) {
		String formattedChars = "{};:";
		Point ptRet = new Point( 0, 0 );
		int index = StringUtils.minPosOfChars( builder.toString(), 0, formattedChars, ptRet );
		while ( index >=0 ) {
			// ptRet.y is used as the row of the matched character among {};: to pick its triple.
			int rowIndex = 3*ptRet.y;
			String strBefore = CSStyleFile.cssCharFormats[ rowIndex + 1 ];
			String strAfter = CSStyleFile.cssCharFormats[ rowIndex + 2 ];
			int indexBack = index-1;
			while ( (indexBack >= 0) && (" \t\n".indexOf( builder.charAt( indexBack ) ) >= 0) )
				indexBack--;
			
			++indexBack;
			int indexForward = index+1;
			while ( (indexForward < builder.length()) && (" \t\n".indexOf( builder.charAt( indexForward ) ) >= 0) )
				indexForward++;
			
			String newStr = strBefore + CSStyleFile.cssCharFormats[ rowIndex ] + strAfter;
			builder = builder.replace( indexBack, indexForward, newStr );
			indexBack += newStr.length() + 1;
			
			index = StringUtils.minPosOfChars( builder.toString(), indexBack, formattedChars, ptRet );
		}
		//get rid of trailing \t on new line after last }
		if ( builder.indexOf( "\t}" ) >= 0 ) {
			StringUtils.replaceSubStrAll( builder, "\t}", "}\n" );
		}
	} //static void formatCSSStr( StringBuilder builder )
	
	
	/**
	 * Both flags true return the content untouched. Otherwise the content with its blank lines
	 * collapsed is cached under type and flags, e.g. expanded_false_false, and returned from the
	 * cache on later calls.
	 */
	public String getSectionsOfContent( String cssContent, String contentType,  boolean hHasUpdownSats, boolean bHasProbeSections ) {
		
		if ( hHasUpdownSats && bHasProbeSections ) {
			return cssContent;
		}
		
		//content with sections removed is cached
		String key = contentType + "_" + hHasUpdownSats + "_" + bHasProbeSections;
		if ( cachedStyleMap.containsKey( key ) ) {
			return cachedStyleMap.get( key );
		}
		StringBuilder builder = new StringBuilder( cssContent );
		
		if ( builder.indexOf( "\n\n" ) >= 0 )
			StringUtils.removeExtraSpaces( builder, "\n\n", "#", ":;%" );
		cachedStyleMap.put( key , builder.toString() );
		
		return builder.toString();
	}
	
	public String getOriginalContent() {
		return originalContent;
	}
	
	
	/**
	 * Padding of td with the given class, in px: the matching padding-top, -right, -bottom or
	 * -left first, else the value at that position in the padding shorthand; 0 when neither is
	 * set. Indexes outside 0..3 are clamped.
	 */
	int getPaddingValueOfClassOrId( String classOrId, int whichIndex ) {
		if ( whichIndex < 0 )
			whichIndex = PADDING_TOP;
		if ( whichIndex > PADDING_LEFT )
			whichIndex = PADDING_LEFT;
		
		String paddingValue = getValOfKeyUnderCSSElementIntern( expandedContent, "td", classOrId, CSStyleFile.paddingKeys[ whichIndex ] );
		if ( paddingValue == null || paddingValue.isEmpty() ) {
			String paddingList = getValOfKeyUnderCSSElementIntern( expandedContent, "td", classOrId, "padding" );
				if ( paddingList != null && !paddingList.isEmpty() ) {
				// Example: padding: 2px 6px 2px 4px with PADDING_RIGHT gives 6px and returns 6. A
				// shorthand with fewer values than the index returns 0; values must be whole
				// numbers once px is removed, or Integer.valueOf throws.
				String[] paddings = paddingList.split( " " );
				if ( paddings != null && paddings.length > whichIndex ) {
					paddingValue = paddings[ whichIndex ];
				}
			}
		}
		if ( paddingValue != null && !paddingValue.isEmpty() ) {
			return Integer.valueOf( paddingValue.replace("px", "") );
		}
		return 0;
	}
	
	
	/**
	 * Cached in cachedStyleMap, which fixWildCards already seeded under the same key, so an
	 * instance built from a file answers from the cache. #FFFFFF when the body names no background
	 * color.
	 */
	public String getBodyBkgColorStr() {
		String key = "body-background-color";
		if ( cachedStyleMap.containsKey( key ) ) {
			return cachedStyleMap.get( key );
		}		

		String bkColor = getValOfKeyUnderCSSElementIntern( expandedContent, "body", null, "background-color" );
		if ( bkColor == null || bkColor.isEmpty() ) {
			bkColor = "#FFFFFF";
		}

		cachedStyleMap.put( key, bkColor );

		return bkColor;
	}
	
	
	/**
	 * Reads a body property named body-foreround-color and caches it under that key; #FFFFFF when
	 * absent.
	 */
	public String getBodyTextColorStr() {
		String key = "body-foreround-color";
		if ( cachedStyleMap.containsKey( key ) ) {
			return cachedStyleMap.get( key );
		}
		
		String bkColor = getValOfKeyUnderCSSElementIntern( expandedContent, "body", null, "body-foreround-color" );
		if ( bkColor == null || bkColor.isEmpty() ) {
			bkColor = "#FFFFFF";
		}
		
		cachedStyleMap.put( key, bkColor );
		
		return bkColor;
	}
		
	
	/**
	 * The parsed color is cached, so a different default on a later call has no effect.
	 */
	public Color getBodyBkgColor( Color defaultColor ) {
		if ( cachedColorMap.containsKey( "body-background-color" ) ) {
			return cachedColorMap.get( "body-background-color" );
		}		
		
		String bkColor = getBodyBkgColorStr( );
		
		Color color = StringUtils.strToAwtColor( bkColor, defaultColor );
		
		cachedColorMap.put( "body-background-color", color );
		return color;
	}
	
	
	//text color of the body, kept distinguishable from the body background
	public Color getBodyTextColor() {
		
		// When the body names a text color within the threshold of the background, each channel
		// becomes 255 - max(0, 255 - average): background (10,10,10) with text (12,12,12) are 12
		// apart and give 11 per channel. Without a text color black is used unless the background
		// is near black.
		String key = "body-forground-color";
		if ( cachedColorMap.containsKey( key ) ) {
			return cachedColorMap.get( key );
		}
		
		Color foreColor = Color.black;
		Color color = getBodyBkgColor( Color.white );
		String foreColorStr = getValOfKeyUnderCSSElementIntern( expandedContent, "body", null, "body-foreround-color" );
		
		if ( foreColorStr != null && !foreColorStr.isEmpty() ) {
			foreColor = StringUtils.strToAwtColor( foreColorStr, Color.black );
			//compare foreground to background color
			int r = color.getRed() - foreColor.getRed();
			int g = color.getGreen() - foreColor.getGreen();
			int b = color.getBlue() - foreColor.getBlue();
			int distSq = (r*r) +(g*g) + (b*b);
			
			if ( distSq < CSStyleFile.TOO_BLACK_THRESHOLD2 ) {
				r = Math.max(0, 255 - (color.getRed() + foreColor.getRed() )/2 );
				g = Math.max(0, 255 - (color.getGreen() + foreColor.getGreen() )/2 );
				b = Math.max(0, 255 - (color.getBlue() + foreColor.getBlue() )/2 );
				
				foreColor = new Color( 255 - r, 255 - g, 255 - b );
			}
		}
		else {
			//if background color too dark, change to white
			int r = color.getRed();
			int g = color.getGreen();
			int b = color.getBlue();
			int distSq = (r*r) +(g*g) + (b*b);
			// A near-black background such as (5,5,5) gives (250,250,255): red and green inverted,
			// blue at full.
			if ( distSq < CSStyleFile.TOO_BLACK_THRESHOLD2  ) {
				foreColor = new Color( 255 - r, 255 - g, 255 );
			}
		}
		cachedColorMap.put( key, foreColor );
		
		return foreColor;
	}
	
	
	public Color getBodyBkgColor() {
		return getBodyBkgColor( Color.white );
	}
	
	
	/**
	 * Color of td.span_probe_title_right, cached under its own key; #FFFFFF when absent.
	 */
	public String  getMemberProbeFrgColorStr() {
		String key = "td.span_probe_title_right.forground";
		if ( cachedStyleMap.containsKey( key ) ) {
			return cachedStyleMap.get( key );
		}
		
		String bkColor = getValOfKeyUnderCSSElementIntern( expandedContent, "td", "span_probe_title_right", "color" );
		if ( bkColor == null || bkColor.isEmpty() ) {
			bkColor = "#FFFFFF";
		}
		
		cachedStyleMap.put( key, bkColor );
		
		return bkColor;
	}
	
	
	/**
	 * Background of tr.member-probe-title, cached; #FFFFFF when absent.
	 */
	public String getMemberProbeBkgColorStr() {
		String key = "tr.member-probe-title.background";
		if ( cachedStyleMap.containsKey( key ) ) {
			return cachedStyleMap.get( key );
		}
		
		String bkColor = getValOfKeyUnderCSSElementIntern( expandedContent, "tr", "member-probe-title", "background" );
		if ( bkColor == null || bkColor.isEmpty() ) {
			bkColor = "#FFFFFF";
		}
		
		cachedStyleMap.put( key, bkColor );
		
		return bkColor;
	}

	
	/**
	 * Selected stripe color: cached value, else the body property of the file (black when it does
	 * not parse), else the default List.selectionBackground.
	 */
	public Color getListStripeSelectedColor() {
		String key = "swing-list-stripe-selected";
		if ( cachedColorMap.containsKey( key ) ) {
			return cachedColorMap.get( key );
		}
		
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( key );
			if ( value != null && !value.isEmpty() ) {
				Color color = StringUtils.strToAwtColor( value, Color.black );
				cachedColorMap.put( key, color );
				return color;
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		return this.getUiElementColor( "List.selectionBackground" );
	}
	
	
	/**
	 * Striping comes only from the swing-list-stripe body property and is always off for the
	 * system-default style.
	 */
	public boolean listUsingStripe() {
		if ( this.isSystemDefault() ) {
			return false;
		}
		
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			return bodyInfos[ sytleIndex ].getBoolean( "swing-list-stripe" );
		} 
		return false;
	}
	

	/**
	 * False when this style's body properties do not set swing-list-stripe to true; otherwise true
	 * when an odd-row color is cached or tr.odd-row has a background.
	 */
	public boolean hasListOddRowColor() {
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			if ( !bodyInfos[ sytleIndex ].getBoolean( "swing-list-stripe" ) ) {
				return false;
			}
		}


		String key = "tr.odd-row";
		if ( cachedColorMap.containsKey( key ) ) {
			return true;
		}

		String colorStr = getValOfKeyUnderCSSElementIntern( expandedContent, "tr", "odd-row", "background" );
		return ( colorStr != null && !colorStr.isEmpty() );
	}
	
	
	public Color getListOddRowColor() {
		
		// Odd-row color: the tr.odd-row background, blended 2:1 with white when too light but not
		// white; without it, a color derived from the body background. The result is cached under
		// the selector name.
		String key = "tr.odd-row";
		if ( cachedColorMap.containsKey( key ) ) {
			return cachedColorMap.get( key );
		}
		Color color = Color.white;
		String colorStr = getValOfKeyUnderCSSElementIntern( expandedContent, "tr", "odd-row", "background" );
		if ( colorStr != null && !colorStr.isEmpty() ) {
			color = StringUtils.strToAwtColor( colorStr, Color.white );
			if ( !color.equals( Color.white ) && CSStyleFile.isColorTooLight( color ) ) {
				color = getWeighedColor( color, 2, Color.white, 1 );
			}
		} else {
			color = getBodyBkgColor( Color.white );
			// A white body gives a slightly darker white: darker() gives 178, a gap of 77, so
			// level 2 yields 255 - 77*2/32 = 251.
			if ( color.equals( Color.white ) ) {
				color = getScaledColor( color, -2 );
			} else {
				if ( CSStyleFile.isColorTooLight( color ) ) {
					color = getWeighedColor( color, 2, Color.white, 1 );
				} else {
					Color colorTemp = CSStyleFile.getScaledColor( color, 24 );
					if ( CSStyleFile.isColorTooLight( colorTemp ) ) {
						colorTemp = CSStyleFile.getScaledColor( color, 16 );
						if ( CSStyleFile.isColorTooLight( colorTemp ) ) {
							color = getWeighedColor( color, 2, Color.white, 1 );
						} else {
							color = colorTemp;
						}
					}
				}
			}
		}
		
		cachedColorMap.put( key, color );
		
		return color;
	}
	
	
	public boolean hasListEvenRowColor() {
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex  < this.bodyInfos.length ) {
			if ( !bodyInfos[ sytleIndex ].getBoolean( "swing-list-stripe" ) ) {
				return false;
			}
		}
		
		String key = "tr.even-row";
		if ( cachedColorMap.containsKey( key ) ) {
			return true;
		}
		
		String colorStr = getValOfKeyUnderCSSElementIntern( expandedContent, "tr", "even-row", "background" );
		return ( colorStr != null && !colorStr.isEmpty() );
	}
	
	
	/**
	 * Background of tr.even-row, else of tr itself, parsed with white as fallback and cached under
	 * the selector name.
	 */
	public Color getListEvenRowColor() {
		String key = "tr.even-row";
		if ( cachedColorMap.containsKey( key ) ) {
			return cachedColorMap.get( key );
		}
		
		String colorStr = getValOfKeyUnderCSSElementIntern( expandedContent, "tr", "even-row", "background" );
		if ( colorStr == null || colorStr.isEmpty() ) {
			colorStr = getValOfKeyUnderCSSElementIntern( expandedContent, "tr", null, "background" );
		}
		
		Color color = StringUtils.strToAwtColor( colorStr, Color.white );
		
		cachedColorMap.put( key, color );
		
		return color;
	}
	
	
	/**
	 * Prefers the value from this style's file over the cached UI default; the file value is
	 * cached under the _fixed key only when it differs from the default, otherwise it is read
	 * again on each call. Null when neither exists.
	 */
	public Color getTableListForeground( boolean bSelected ) {
		String key = (bSelected) ? "Table.selectionForeground" : "Table.foreground";
		
		String key2 = key + "_fixed";
		if ( cachedColorMap.containsKey( key2 ) ) {
			return cachedColorMap.get( key2 );
		}
		
		Color cachedColor = null;
		if ( cachedColorMap.containsKey( key ) ) {
			cachedColor = cachedColorMap.get( key );
		}
		
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( key );
			if ( value != null && !value.isEmpty() ) {
				Color color = StringUtils.strToAwtColor( value, Color.white );
				if ( cachedColor == null || !color.equals( cachedColor ) ) {
					cachedColorMap.put( key2, color ); //override set color
				}
				return color;
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		return cachedColor;
	}
	
	
	/**
	 * Background counterpart of getTableListForeground, with the same lookup and caching.
	 */
	public Color getTableListBackground( boolean bSelected ) {
		String key = ( bSelected ) ? "Table.selectionBackground" :  "Table.background";
		
		String key2 = key + "_fixed";
		if ( cachedColorMap.containsKey( key2 ) ) {
			return cachedColorMap.get( key2 );
		}
		Color cachedColor = null;
		if ( cachedColorMap.containsKey( key ) ) {
			cachedColor =  cachedColorMap.get( key );
		}
		int sytleIndex = this.getStyleIndex();
		if ( sytleIndex < this.bodyInfos.length ) {
			String value = bodyInfos[ sytleIndex ].getProperty( key );
			if ( value != null && !value.isEmpty() ) {
				Color color = StringUtils.strToAwtColor( value, Color.white );
				if ( cachedColor == null || !color.equals( cachedColor ) ) {
					cachedColorMap.put( key2, color ); //override set color
				}
				return color;
			}
		} //if ( sytleIndex < this.bodyInfos.length ) {
		return cachedColor;
	}
	
	
	/**
	 * Rewrites the body background-color value inside expandedContent; a ; is appended when
	 * missing so the text compares with the found value, which includes its ;. The cached body
	 * color entries in cachedStyleMap and cachedColorMap are left as they are.
	 */
	public void resetBodyBackgroundColor( String colorStr ) {
		Point ptRet = new Point( 0, 0 );
		
		if ( colorStr != null && !colorStr.endsWith( ";" ) ) {
			colorStr += ";";
		}
		
		String strStyle = getContentOfCSSOfSelector( expandedContent, 0, "body", ptRet );
		if ( strStyle != null && !strStyle.isEmpty() ) {
			String wholeStyle = expandedContent.substring( ptRet.x, ptRet.y );
			String valueKey = "background-color:";
			int index = strStyle.indexOf( valueKey );
			if ( index >= 0 ) {
				index += valueKey.length();
				// Example: background-color:#202020; gives #202020; as the current value, and the
				// first occurrence of it inside the body section is replaced.
				int endIndex = strStyle.indexOf(  ';', index ) + 1;
				if ( endIndex <= 0 ) {
					endIndex = strStyle.length();
				}
				String currentColor = strStyle.substring( index, endIndex ).trim();
				if ( !currentColor.equalsIgnoreCase( colorStr ) ) {
					int localIndex = wholeStyle.indexOf( currentColor ) + ptRet.x;
					expandedContent = StringUtils.replaceSubString( expandedContent, localIndex, localIndex+currentColor.length(), colorStr );
				}
			}
		}
	}
	
	
	/**
	 * Returns non-breaking space entities filling the padding between the first and second columns
	 * of the main or sub section, cached per section.
	 */
	public String getColumnSpaces( boolean bMainSection ) {
		
		String key = ( bMainSection ) ? "main" : "sub";
		key += "_colum_spaces";
		
		if ( cachedStyleMap.containsKey( key ) ) {
			return cachedStyleMap.get( key );
		}
		
		
		if ( SPACE_MAX_WITH <= 0 ) {
			List<FontInfo> stdFonts = getTableStdRowFonts();
			
			// Width of four spaces in the widest row font, per space, plus 2.5 and truncated: 13.0
			// px gives 3.25 + 2.5, so 5.
			double localWidth = CSStyleFile.getMaxTextWidthHeightOfText( stdFonts, "    ", false, null );
			SPACE_MAX_WITH = (int)(localWidth/"    ".length() + 2.5);
		}
		
		// Right padding of the first column plus left padding of the second, rounded to whole
		// spaces by adding half a space minus one: with a space of 6, 10 px gives (10+2)/6 = 2
		// entities.
		int padding = 0;
		
		if ( bMainSection ) {
			padding = getPaddingValueOfClassOrId( "first-col", PADDING_RIGHT );
			padding += getPaddingValueOfClassOrId( "second-col", PADDING_LEFT );
		} else {
			padding = getPaddingValueOfClassOrId( "sub-first-col", PADDING_RIGHT );
			padding += getPaddingValueOfClassOrId( "sub-second-col", PADDING_LEFT );
		}
		//rounded to nearest space width
		padding = ( padding + ( SPACE_MAX_WITH/2  - 1 ) )/SPACE_MAX_WITH;
		String strRet = "";
		if ( padding > 0 ) {
			strRet = "&#160;";
			while ( padding > 1 ) {
				strRet += "&#160;";
				padding--;
			}
		}
		
		cachedStyleMap.put( key, strRet );
		
		return strRet;
	} //public String getColumnSpaces( boolean bMainSection ) 
	
	
	/**
	 * Combines the declarations of tr with those of the row class: each class entry replaces the
	 * tr entry that contains the same key text or is appended, and line breaks are removed. With
	 * no tr section the class section is returned, with no class section the tr one.
	 */
	public String getRowCSSStyle( String rowClass ) {
		
		String strRet = getContentOfCSSOfSelector( expandedContent, 0, "tr", null );
		//exists a static or attribute class
		String strTemp = getContentOfCSSOfSelector( expandedContent, 0, "tr[class=\"" + rowClass + "]", null  );
		if ( strTemp == null || strTemp.isEmpty() ) {
			 strTemp = getContentOfCSSOfSelector( expandedContent, 0, "tr." + rowClass, null  );
		}
		if ( strTemp == null || strTemp.isEmpty() ) {
			 strTemp = getContentOfCSSOfSelector( expandedContent, 0, "tr ." + rowClass, null  );
		}
		if ( strTemp != null && !strTemp.isEmpty() ) {
			if ( strRet != null && !strRet.isEmpty() ) {
				int offset = 0;
				int index = strTemp.indexOf( ':' );
				StringBuilder strBuilder = new StringBuilder( strRet );
				while ( index >= 0 ) {
					String key = strTemp.substring( offset, index + 1 ).trim();
					int endIndex = strTemp.indexOf( ';', index + 1 );
					if ( endIndex < 0 ) {
						endIndex = strTemp.length();
					}
					//add last ;
					String newSubStr = strTemp.substring( offset, endIndex ) + ";";
					int otherStart = strBuilder.indexOf( key );
					if ( otherStart >= 0 ) {
						int otherEnd = strBuilder.indexOf( ";", otherStart );
						if ( otherEnd < 0 ) {
							otherEnd = strBuilder.length();
						}
						strBuilder = strBuilder.replace( otherStart, otherEnd+1, newSubStr );
					} else {
						strBuilder.append( newSubStr );
					}
					offset = endIndex + 1;
					index = strTemp.indexOf( ':', offset );
				} //while ( index >= 0 )
				StringUtils.removeSubStrAll( strBuilder, "\r", 0 );
				StringUtils.removeSubStrAll( strBuilder, "\n", 0 );
				
				return strBuilder.toString();				
			} else {
				return strTemp;
			}
		} 
		return strRet;
	} //public String getRowCSSStyle( String rowClass )
	
	
	//searches the css string for an element and class or id, returns the css section
	public String getStyleOfCSSElementClass( String elementType, String classOrId ) {
		// Thin wrapper that searches this instance's expanded content.
		return getStyleOfCSSElementClassIntern( this.expandedContent, elementType, classOrId );
	}
	
	
	/**
	 * Lookup order: the attribute forms with class and id, then the descendant form element .class
	 * (or .class alone without an element), finally the element on its own. The first check skips
	 * all class forms when the class text appears nowhere in the string.
	 */
	private static String getStyleOfCSSElementClassIntern( String wholeStyleStr, String elementType, String classOrId ) {
		String strStyle = null; 
		if ( classOrId != null && !classOrId.isEmpty() ) {
			//exists a static or attribute class
			if ( wholeStyleStr.indexOf( classOrId  ) >= 0 ) {
				strStyle = getContentOfCSSOfSelector( wholeStyleStr, 0, elementType + "[class=\"" + classOrId + "]", null  );
				if ( strStyle == null || strStyle.isEmpty() ) {
					strStyle = getContentOfCSSOfSelector( wholeStyleStr, 0, elementType + "[id=\"" + classOrId + "]", null  );
				}
				if ( strStyle == null || strStyle.isEmpty() ) {  
					if ( elementType != null && !elementType.isEmpty() ) {
						if ( !classOrId.startsWith( "." ) ) {
							strStyle  = getContentOfCSSOfSelector( wholeStyleStr, 0, elementType + " ." + classOrId, null );
						} else {
							strStyle = getContentOfCSSOfSelector( wholeStyleStr, 0, elementType + " " + classOrId, null  );
						}
					} else {
						if ( !classOrId.startsWith( "." ) ) {
							strStyle = getContentOfCSSOfSelector( wholeStyleStr, 0, "." +  classOrId, null );
						} else {
							strStyle = getContentOfCSSOfSelector( wholeStyleStr, 0, classOrId, null );
						}
					}
				} //if ( strStyle == null || strStyle.isEmpty() ) 
			} //if ( wholeStyleStr.indexOf( classOrId  ) >= 0 ) 
		} //if ( classOrId != null && !classOrId.isEmpty() )
		if ( ( strStyle == null || strStyle.isEmpty() ) && ( elementType != null && !elementType.isEmpty() ) ) {
			//fall back to the element type alone
			strStyle = getContentOfCSSOfSelector( wholeStyleStr, 0, elementType, null ); 
			
		} //if ( strStyle == null || strStyle.isEmpty() )
		
		return strStyle;  
	}
	
	
	//searches the css string for an element and class, returns the value of the key
	public String getValueOfKeyUnderCSSElement( String elementType, String classType, String valueKey ) {
		// Thin wrapper that reads a value from this instance's expanded content.
		return getValOfKeyUnderCSSElementIntern( expandedContent, elementType, classType, valueKey );
	}
	
	
	//modifies the css string: sets the value of a key under a selector, adding the key or the selector if missing
	public static boolean setValOfKeyUnderCSSElement( StringBuilder wholeStyleStr, String elementType, String selector, String valueKey, String newValue ) {
		// Turns the selector into .selector, prefixed by the element when given, e.g. tr and
		// main-status-title give tr.main-status-title. If neither that nor element, space,
		// selector is found, a new section is appended. In a found section an existing key has its
		// value replaced up to the next ; or }, otherwise the entry is inserted before the closing
		// brace. Returns true in every case.
		String realSelector = "";
		if ( !selector.startsWith( "." ) ) {
			realSelector = "." + selector;
		} else {
			realSelector = selector;
		}
		if ( elementType != null && !elementType.isEmpty() ) {
			realSelector = elementType + realSelector;
		}
		
		//for example realSelector = .-member-probes-cap
		
		Point ptRet = new Point( 0, 0 );
		int index = CSStyleFile.firstContentPosOfSelector( wholeStyleStr.toString(), 0, realSelector, ptRet );
		if ( index < 0 ) {
			if ( elementType != null && !elementType.isEmpty() ) {
				realSelector = elementType + " " + selector;
				index = CSStyleFile.firstContentPosOfSelector( wholeStyleStr.toString(), 0, realSelector, ptRet );
			}
			
			if ( index < 0 ) {
				//add to end
				String keyNVal = realSelector + "{\n" + valueKey + ": " + newValue + ";\n}\n";
				wholeStyleStr.append( keyNVal );
				
				return true;
			}
		}
		
		boolean bHasValue = false;
		int valueIndex = wholeStyleStr.indexOf( valueKey + ":", index );
		if ( valueIndex >= 0 && valueIndex < ptRet.y ) {
			valueIndex += valueKey.length()+1;
			while ( valueIndex < wholeStyleStr.length() && Character.isSpaceChar( wholeStyleStr.charAt( valueIndex ) ) ) {
				valueIndex++;
			}
			int endIndex = StringUtils.minPosOfChars( wholeStyleStr, valueIndex, ";}", null );
			if ( endIndex >= 0 && endIndex <= ptRet.y ) {
				bHasValue = true;
				wholeStyleStr = wholeStyleStr.replace( valueIndex, endIndex, newValue );
			} 
		} //if ( valueIndex >= 0 && valueIndex < ptRet.y )
		// ptRet.y is one past the closing brace, so ptRet.y-1 inserts just before it.
		if ( !bHasValue ) {
			String keyNVal = valueKey +": " + newValue + ";\n";
			wholeStyleStr.insert( ptRet.y-1, keyNVal );
		}
		
		return true;
	} // public static boolean setValOfKeyUnderCSSElement( StringBuilder wholeStyleStr, String elementType, String selector, String valueKey, String newValue )
	
	
	/**
	 * Finds the section through getStyleOfCSSElementClassIntern, then the first key: in it,
	 * returning the trimmed text up to the next ; or the section end; null when the section or key
	 * is missing.
	 */
	private static String getValOfKeyUnderCSSElementIntern( String wholeStyleStr, String elementType, String classType, String valueKey ) {
		String strStyle = getStyleOfCSSElementClassIntern( wholeStyleStr, elementType, classType );
		
		if ( strStyle != null && !strStyle.isEmpty() ) {
			valueKey += ":";
			int index = strStyle.indexOf( valueKey );
			if ( index >= 0 ) {
				index += valueKey.length();
				int endIndex = strStyle.indexOf( ';', index );
				if ( endIndex < 0 ) {
					endIndex = strStyle.length();
				}
				return strStyle.substring( index, endIndex ).trim();
			}
		}
		return null;
	}
	
	
	/**
	 * Text between the braces of the first matching section, trimmed; ptRet, when given, receives
	 * the section start and end.
	 */
	private static String getContentOfCSSOfSelector( String wholeStr, int startIndex, String styleSelector, Point ptRet ) {
		int index = CSStyleFile.firstContentPosOfSelector( wholeStr, startIndex, styleSelector, ptRet );
		if ( index >= 0 ) {
			return StringUtils.getStringBetweenPair( wholeStr, index, "{", "}", false, null ).trim();
		}
		return null;
	}
	
	
	//position of the first section of the selector; ptRet gets the start and end of the section
	private static int firstContentPosOfSelector( String wholeStr, int startIndex, String styleSelector, Point ptRet ) {
		// Searches for the selector followed by {, accepted only at the text start or after a
		// space, line break, } or dot; ptRet.x gets the found position and ptRet.y the position
		// after the next }. Both stay -1 when nothing is found.
		if ( ptRet != null ) {		
			ptRet.x = -1;
			ptRet.y = -1;
		}
		
		if ( styleSelector != null && !styleSelector.isEmpty() ) {
			if ( !styleSelector.endsWith( "{" ) ) {
				styleSelector = styleSelector + "{";
			}
						
			int index = wholeStr.indexOf( styleSelector, startIndex );
			// When the exact text is missing and the selector has a space, the span from its first
			// word to its last word is compared with all spaces removed, so tr .odd-row{ also
			// matches tr  .odd-row {; the position then moves to that section's {.
			if ( index < 0 ) {  //try removing spaces and do a search again
				int firstSpace = styleSelector.indexOf(' ');
				if ( firstSpace < 0 ) {
					return -1;
				}
				
				String firstPart = styleSelector.substring( 0,  firstSpace );
				index = wholeStr.indexOf( firstPart, startIndex );
				if ( index < 0 ) {
					return -1;
				}
				
				int lastIndex = styleSelector.lastIndexOf( ' ' );
				if ( ( lastIndex >= firstSpace ) ) {
					String endPart = styleSelector.substring( lastIndex+1 );
					lastIndex = wholeStr.indexOf( endPart, index + firstPart.length() + 1  );
					if ( lastIndex < 0 ) {
						return -1;
					}
					lastIndex += endPart.length();
				}
				String modifiedSelector = StringUtils.removeCharAll( styleSelector, ' ', 0 );
				String tempWholeString = wholeStr.substring(index, lastIndex);
				tempWholeString = StringUtils.removeCharAll( tempWholeString, ' ', 0 ); 
				
				index = tempWholeString.indexOf( modifiedSelector );
				if ( index < 0 ) {
					return -1;
				}
				
				index = lastIndex;  
				index = wholeStr.indexOf('{', index);
			} else {  //end non space search
				//the selector must start the text or follow a boundary char
				boolean bfound = false;
				int len = styleSelector.length();
				while ( ( index >= 0 ) &&  !bfound ) {
					if ( index == 0 || " \r\n}.".indexOf( wholeStr.charAt( index-1 ) ) >= 0 ) {
						bfound = true;
					}
					else {
						index += len;
						index = wholeStr.indexOf( styleSelector, index );
					}
				} //while ( ( index >= 0 ) && ( !bfound ) )
			}
			
			if ( index >= 0 && ptRet != null ) {
				ptRet.x = index;
				ptRet.y = wholeStr.indexOf('}', index) + 1;  
			}
			
			return index;
		}
		
		return -1;
	}
	
	/**
	 * The order sets the index getSelectorListOf checks: 0 starts with, 1 contains, 2 ends with.
	 */
	private final static String[] CSS_WILDCARD_TAGS = new String[] { 
			CSS_WILDCARD_STARTSWITH, CSS_WILDCARD_CONTAINS, CSS_WILDCARD_ENDS_WITH 
	};
	
	//appends the sections of the tags from startSection through endSection
	static void getCSSSectionsOf( StringBuilder builder, String wholeCSSStr, String[] sectionTags, String startSection, String endSection ) {
		// Appends the sections of sectionTags from startSection through endSection in tag order,
		// each from the first occurrence of the tag up to its next }. A start tag that is not
		// listed appends nothing; an end tag that is not listed runs to the end of the array.
		int index;
		String styleStr;
		for ( index = 0; index < sectionTags.length; index++ ) {
			if ( sectionTags[ index ].equalsIgnoreCase( startSection ) )
				break;
		}
		for ( ; index < sectionTags.length; index++ ) {
			if ( sectionTags[ index ].equalsIgnoreCase( endSection ) )
				break;
			int tagStart = wholeCSSStr.indexOf( sectionTags[ index ] );
			if ( tagStart >= 0 ) {
				int lineEndIndex = wholeCSSStr.indexOf( "}", tagStart );
				if ( lineEndIndex >= 0 ) {
					styleStr = wholeCSSStr.substring( tagStart, lineEndIndex + 1 ).trim();
					builder.append( styleStr + "\n" );
				}
			} //if ( tagStart >= 0 )
		} //for ( int index = 0; index < sectionTags.length; index++ )
		//get last tag section
		if ( index < sectionTags.length && sectionTags[ index ].equalsIgnoreCase( endSection ) ) {
			int tagStart = wholeCSSStr.indexOf( sectionTags[ index ] );
			if ( tagStart >= 0 ) {
				int lineEndIndex = wholeCSSStr.indexOf( "}", tagStart );
				if ( lineEndIndex >= 0 ) {
					styleStr = wholeCSSStr.substring( tagStart, lineEndIndex + 1 ).trim();
					builder.append( styleStr + "\n" );
				}
			} // //if ( tagStart >= 0 )
		} //if ( index < sectionTags.length && sectionTags[ index ].equalsIgnoreCase( endSection ) )
	} // static void getCSSSectionsOf( StringBuilder builder, String wholeCSSStr, String[] sectionTags, String startSection, String endSection )
	
	
	public URL csStyleFileToURL() {
		return csStyleFileToURL( CCSFILE_BASE_PATH + CSSFILE_NAME_CURRENT, CSStyleFile.class ); 
	}
	
	
	/**
	 * Resolves a style file to a URL: a bare name gets the resource base path, an empty name means
	 * the current style. Tried in order: resource relative to the class (StringUtils when null),
	 * the same with a leading /, the system class loader, then the file system. Null when all
	 * fail.
	 */
	public static URL csStyleFileToURL( String csStyleFile, Class fromClazz ) {
		URL urlRet = null;

		if ( csStyleFile != null && !csStyleFile.isEmpty()  ) {
			if ( csStyleFile.indexOf( '/' ) < 0 && csStyleFile.indexOf( '\\' ) < 0  ) {
				//no path given, use the resource base path
				csStyleFile = CCSFILE_BASE_PATH + csStyleFile;
			} 
		} else {
			csStyleFile = CCSFILE_BASE_PATH + CSSFILE_NAME_CURRENT; 
		}
		
		if ( csStyleFile != null && !csStyleFile.isEmpty() ) {
			if ( fromClazz == null ) {
				fromClazz = StringUtils.class;
			}

			urlRet = fromClazz.getResource( csStyleFile );

			if ( urlRet == null ) {
				urlRet = fromClazz.getResource( "/" + csStyleFile );
			}

			if ( urlRet == null ) {
				urlRet = ClassLoader.getSystemResource( "/" + csStyleFile );
			}

			if ( urlRet == null ) {
				try {
					File file = new File( csStyleFile );
					if ( file.exists() ) {
						urlRet = file.toURI().toURL();
					}
				} catch ( MalformedURLException malerr ) {
					//ignore
				}
			}
			return urlRet;
		} //if ( csStyleFile != null && !csStyleFile.isEmpty() )
		
		return urlRet;
	} //public static URL csStyleFileToURL( String csStyleFile, Class fromClazz )
	
	
	/**
	 * Fills listRet with entries of statusWinCSSSelectors that start with the element and contain
	 * the partial name after it, filtered by the operator; returns the count, 0 for an unknown
	 * operator. Example: tr, odd-row and $= give tr.odd-row, tr[class$='odd-row'] and
	 * tr.probe-odd-row.
	 */
	private static int getSelectorListOf( List<String> listRet, String elementType, String partialSelector, String wildCard ) {
		int wildCardIndex = StringUtils.findStringInArray(	CSStyleFile.CSS_WILDCARD_TAGS, wildCard, true );
		if ( wildCardIndex < 0 ) {
			return 0;
		}
		
		int minLen = elementType.length() + partialSelector.length();
		listRet.clear();
		
		for ( int index = 0; index < statusWinCSSSelectors.length; index++ ) {
			if ( statusWinCSSSelectors[ index ].startsWith( elementType ) ) {
				if ( statusWinCSSSelectors[ index ].length() >= minLen ) {
					if ( statusWinCSSSelectors[ index ].indexOf( partialSelector, elementType.length() ) >= 0 ) {  
						if ( wildCardIndex == 0 ) {  //startsWith ^=
							// For starts with, the match must follow one of [ ' " . =, so
							// stats-value matches tr[class^='stats-value'].
							int partialPos = statusWinCSSSelectors[ index ].indexOf( partialSelector, elementType.length() );
							if ( partialPos > 0 ) {
								if ( "['\".=".indexOf( statusWinCSSSelectors[ index ].charAt( partialPos-1 ) ) >= 0 ) {
									listRet.add( statusWinCSSSelectors[ index ] );
								}
							} 
						} else if ( wildCardIndex == 2 ) {  //endsWith $=
							// For ends with, the name must end the selector or be followed by ], '
							// or ".
							int partialPos = statusWinCSSSelectors[ index ].indexOf( partialSelector, elementType.length() );
							if ( partialPos + partialSelector.length() >= statusWinCSSSelectors[ index ].length() ) {
								listRet.add( statusWinCSSSelectors[ index ] );
							} else {
								char ch = statusWinCSSSelectors[ index ].charAt( partialPos + partialSelector.length() );
								if ( "]'\"".indexOf( ch ) >= 0 ) {
									listRet.add( statusWinCSSSelectors[ index ] );
								}
							}
						} else {  //contains *=
							listRet.add( statusWinCSSSelectors[ index ] );
						}
					} //if ( statusWinCSSSelectors[ index ].indexOf( partialSelector, elementType.length() ) >= 0 )
				} //if ( statusWinCSSSelectors[ index ].length() >= minLen )
			} //if ( statusWinCSSSelectors[ index ].startsWith( elementType ) )
		} //for ( int index = 0; index < statusWinCSSSelectors.length; index++ )
		
		return listRet.size();
	} //private int getSelectorListOf( List<String> listRet, String elementType, String partialSelector, String wildCard )
	
	
	/**
	 * Appends the entries of subList that totalList lacks by FontInfo.equals; an empty totalList
	 * takes all entries, duplicates within subList included.
	 */
	private static void mergeFontList( List<FontInfo> totalList, List<FontInfo> subList ) {
		if ( totalList.size() == 0 ) {
			for ( FontInfo info: subList ) {
				totalList.add(info);
			}
		} else {
			for ( FontInfo info: subList ) {
				if ( !totalList.contains(info) ) {
					totalList.add( info );
				}
			}
		}
	}
	
	
	/**
	 * Measures the text in each font and returns the widest width; ptRet gets the widest width and
	 * tallest height rounded to whole pixels. With useBold, non-bold fonts are measured as bold
	 * variants taken from or added to totalFontList. Null or empty text returns 0.
	 */
	public static double getMaxTextWidthHeightOfText( List<FontInfo> rowFontList, String text, boolean useBold, Point ptRet ) {
		double maxWidth = 0;
		double maxHeight = 0;
		
		if ( ptRet != null ) {
			ptRet.x = 0;
			ptRet.y = 0;
		}
		
		if ( text == null || text.isEmpty() ) {
			return maxHeight;
		}
		
		if ( rowFontList != null && rowFontList.size() > 0 ) {
			Rectangle2D rcBounds1;
			
			for( FontInfo localFont: rowFontList ) {
				Font font = localFont.font;
				if ( useBold && !font.isBold() ) {
					Font newFont = CSStyleFile.getFontFromList( CSStyleFile.totalFontList, font.getName(), font.getStyle() | Font.BOLD, font.getSize());
					if ( newFont == null ) {
						newFont = new Font( font.getName(), font.getStyle() | Font.BOLD, font.getSize());
						CSStyleFile.totalFontList.add( newFont );
					}
					font = newFont;
				}
				rcBounds1 = font.getStringBounds( text, std_frc );
				if ( maxWidth < rcBounds1.getWidth() ) {
					maxWidth = rcBounds1.getWidth();
				}
				
				if ( maxHeight < rcBounds1.getHeight() ) {
					maxHeight = rcBounds1.getHeight();
				}
			}
		}
		
		if ( ptRet != null ) {
			ptRet.x = (int)( maxWidth + 0.5 );
			ptRet.y = (int)( maxHeight + 0.5 );
		}
		
		return maxWidth;
	}
	
	
	/**
	 * Single-font form; ptRet gets the width and height rounded to whole pixels.
	 */
	public static double getMaxTextWidthHeightOfText( Font font, String text, Point ptRet ) {
		if ( ptRet != null ) {
			ptRet.x = 0;
			ptRet.y = 0;
		}
		
		Rectangle2D rcBounds = font.getStringBounds( text, std_frc );
		double maxWidth = rcBounds.getWidth();
		double maxHeight = rcBounds.getHeight();
		
		if ( ptRet != null ) {
			ptRet.x = (int)( maxWidth + 0.5 );
			ptRet.y = (int)( maxHeight + 0.5 );
		}
		
		return maxWidth; 
	}
	
	
	/**
	 * Tallest height of the text over the fonts; 0 for a null or empty list.
	 */
	public static double getMaxTextHeightOfText( List<FontInfo> rowFontList, String text ) {
		double maxHeight = 0;
		if ( rowFontList != null && rowFontList.size() > 0 ) {
			Rectangle2D rcBounds1;
			for( FontInfo localFont: rowFontList ) {
				Font font = localFont.font;
				rcBounds1 = font.getStringBounds( text, CSStyleFile.std_frc );
				if ( maxHeight < rcBounds1.getHeight() ) {
					maxHeight = rcBounds1.getHeight();
				}
			}
		}
		
		return maxHeight;
	}
	
	
	/**
	 * Estimates a standard row's width: widest left text plus colon and spaces, widest right text,
	 * both widened evenly when a single-column text is wider, plus extra for an uneven split.
	 * ptRet gets the width and the tallest text height.
	 */
	public int getStdRowMaxWidthHeight( String longestLeft, String longestRight, String longestSingle, int leftPercent, int paddedTableWidth, Point ptRet ) {
		if ( ptRet != null ) {
			ptRet.x = 0;
			ptRet.y = 0;
		}
		List<FontInfo> rowFontList =  getTableStdRowFonts(); 
		
		double widthLeft = getMaxTextWidthHeightOfText( rowFontList, longestLeft + ":  ", false, ptRet );
		int maxRowHeight = ( ptRet != null ) ? ptRet.y : 0;
		double widthRight = getMaxTextWidthHeightOfText( rowFontList, longestRight, false, ptRet );
		if ( ptRet != null && maxRowHeight < ptRet.y ) {
			maxRowHeight = ptRet.y;
		}
		double widthSingle = getMaxTextWidthHeightOfText( rowFontList, longestSingle, false, ptRet );
		if ( ptRet != null && maxRowHeight < ptRet.y ) {
			maxRowHeight = ptRet.y;
		}
		
		double left_right_sum = widthLeft + widthRight;
		if ( widthSingle > left_right_sum ) {
			double diff = ( widthSingle-left_right_sum );
			widthLeft += diff/2.0;
			widthRight += diff/2.0;
			left_right_sum = widthSingle;
		}
		
		int totalWidth = (int)( left_right_sum + 0.5 );
		
		// Example: leftPercent 30, left 50, right 200 and paddedTableWidth 20 give (60-35)/0.4 =
		// 62.5, raised to at least 10 and capped at 40, so 40 is added; a split within 15 of 50
		// adds paddedTableWidth.
		if ( Math.abs( leftPercent - 50 ) > 15  ) {
			double leftPercentF = leftPercent/100.0;
			double added = Math.max( 0.0, ( leftPercentF*widthRight - (1-leftPercentF)*widthLeft )/( 1.0 - 2*leftPercentF ) ); 
			added = Math.max( paddedTableWidth/2, added );
			totalWidth += Math.min( paddedTableWidth*2, added );
		} else {
			totalWidth += paddedTableWidth;
		} 
		
		if ( ptRet != null ) {
			ptRet.x = totalWidth;
			ptRet.y = maxRowHeight;
		}
		
		return totalWidth;
	}	
	
	
	/**
	 * Fonts for div.optionPane merged with the body fonts when getBodyFont has cached them; with
	 * no body entry and no option-pane fonts, the standard row fonts are used. The result is
	 * stored back under div.optionPane.
	 */
	public List<FontInfo> getOptionPaneFonts() {
		List<FontInfo> fontList = null;
		if ( total_font_map.containsKey( "div.optionPane" ) ) {
			fontList = total_font_map.get( "div.optionPane" );
		} 
		
		if ( total_font_map.containsKey( "body-default-font" ) ) {
			List<FontInfo> bodyFonts = total_font_map.get( "body-default-font" );
			if ( bodyFonts != null && bodyFonts.size() > 0 ) {
				if ( fontList == null || fontList.size() == 0 ) {
					fontList =  bodyFonts;
					total_font_map.put( "div.optionPane", fontList );
				} else {
					CSStyleFile.mergeFontList( fontList, bodyFonts );
					total_font_map.put( "div.optionPane", fontList );
				}
			}
		} else {
			if ( fontList == null || fontList.size() == 0 ) {
				fontList = getTableStdRowFonts();
				total_font_map.put( "div.optionPane", fontList );
			}
		}
		
		return fontList;
	}
	
	
	/**
	 * color of the div.statusExtra section; only a found value is cached, so a missing one is
	 * looked up on each call.
	 */
	public String getDivStatusExtraColorStr() {
		if ( cachedStyleMap.containsKey( "div.statusExtra" ) ) {
			return cachedStyleMap.get( "div.statusExtra" );
		}
		
		String bkColor = getValOfKeyUnderCSSElementIntern( expandedContent, "div.statusExtra", null, "color" );
		if ( bkColor != null && !bkColor.isEmpty() ) {
			cachedStyleMap.put( "div.statusExtra", bkColor );
		}
		
		return bkColor;
	}
	
	
	/**
	 * Merges the fonts of the tr selector and of tr selectors naming odd-row, even-row,
	 * stats-header or stats-value; with none, the fonts of a bracket-free table selector are used,
	 * the last one met in map order. The result, possibly null, is cached under stdRowFonts.
	 */
	public List<FontInfo> getTableStdRowFonts( ) {
		if ( total_font_map.containsKey( "stdRowFonts" ) ) {
			return total_font_map.get( "stdRowFonts" );
		}
		List<FontInfo> fontListRet = new ArrayList<FontInfo> ();
		
		String key;
		
		List<FontInfo> tableFonts = null;
		for ( Map.Entry<String, List<FontInfo>> entry: total_font_map.entrySet() ) {
			key = entry.getKey();
			//first priority is tr
			if ( key.equalsIgnoreCase( "tr" ) ) {
				mergeFontList( fontListRet, entry.getValue() );
			} else if ( key.indexOf("tr") >= 0 && StringUtils.minPosOfSubStrs( key, 0, standRowSelecotors, true, null)  >= 0 ) {
				mergeFontList( fontListRet, entry.getValue() );
			} else if ( key.startsWith("table") && ( ( key.indexOf('[') < 0 ) && ( key.indexOf(']') < 0 ) ) ) {
				//found fonts list of table
				tableFonts = entry.getValue();
			}
		}
		if ( fontListRet.size() == 0 ) {
			fontListRet = tableFonts;
		}
		total_font_map.put( "stdRowFonts" , fontListRet );
		
		return fontListRet;
	}
	
	
	//designated captions for Probe section or O6 section
	public List<FontInfo> getTableCaptionFonts( String subSelector ) {
		// Fonts for caption or caption.<sub>, the sub name lowercased. Priority: an exact cached
		// key, a key starting with that caption name, bare caption, a bracket-free tr key, then a
		// bracket-free table key. The choice, possibly null, is cached under the caption name.
		List<FontInfo> captionFonts_partialMatched = null;
		List<FontInfo> captionFonts_noselector = null;
		List<FontInfo> trFonts = null;
		List<FontInfo> tableFonts = null;

		String captionStr = "caption";
		if ( subSelector != null && !subSelector.isEmpty() ) {
			subSelector = subSelector.toLowerCase();
			captionStr += "." + subSelector;
		}
		
		if ( total_font_map.containsKey( captionStr ) ) {
			return total_font_map.get( captionStr );
		}
		
		for ( Map.Entry<String, List<FontInfo>> entry: total_font_map.entrySet() ) {
			String key = entry.getKey();
			if ( key.equalsIgnoreCase( captionStr ) ) {
				List<FontInfo> localList = entry.getValue();
				total_font_map.put( captionStr, localList );
				continue;
			}

			if ( key.startsWith( captionStr ) ) {
				captionFonts_partialMatched = entry.getValue();
			} else if ( !( captionStr.equalsIgnoreCase( "caption" ) ) && key.equalsIgnoreCase( "caption" ) ) {
				captionFonts_noselector = entry.getValue();
			} else if ( key.startsWith( "tr" ) && ( ( key.indexOf('[') < 0 ) && ( key.indexOf(']')) < 0 ) ) {
				trFonts = entry.getValue();
			} else if ( key.startsWith( "table" ) && ( ( key.indexOf('[') < 0 ) && ( key.indexOf(']')) < 0 ) ) {
				tableFonts = entry.getValue();
			}

		}
		//final check, a wildcard might have a caption selector without a font of its own
		if ( captionFonts_partialMatched != null && captionFonts_partialMatched.size() > 0 ) {
			// A partial match wins, so a caption selector produced by wildcard expansion supplies
			// the fonts of its longer-named sibling.
			total_font_map.put( captionStr, captionFonts_partialMatched );
			return captionFonts_partialMatched;

		} else if ( captionFonts_noselector != null && captionFonts_noselector.size() > 0 ) {
			total_font_map.put( captionStr, captionFonts_noselector );
			return captionFonts_noselector;

		} else if ( trFonts != null && trFonts.size() > 0 ) {
			total_font_map.put( captionStr, trFonts );
			return trFonts;
		}

		total_font_map.put( captionStr, tableFonts );
		return tableFonts;
	} //public List<FontInfo> getTableCaptionFonts( String subSelector )
	
	
	//expands wildcard selectors into the known status window selectors and applies the font size adjustment
	public static String fixWildCards( String wholeStr, Map<String, String> cachedStyleMaps, StringBuilder wildcardSections, int fontAdjustment) {
		// Seeds the body background, gives td.empty-space-cell and tr.main-status-title that
		// background, copies the body of each wildcard section onto the matching known selectors,
		// then shifts font sizes and collapses blank lines. wildcardSections receives the text of
		// the wildcard sections.
		StringBuilder builder;
		
		String bodyBkround = getValOfKeyUnderCSSElementIntern( wholeStr, "body", null, "background-color" );
		if ( bodyBkround == null || bodyBkround.isEmpty() ) {
			bodyBkround = "#FFFFFF";
		}
		wildcardSections.setLength( 0 );
		cachedStyleMaps.put( "body-background-color", bodyBkround );
		
		Point ptRet = new Point();
		
		builder = new StringBuilder( wholeStr );
		
		//td.empty-space-cell gets the body background if it has none
		String emptyCellStyle = getContentOfCSSOfSelector( wholeStr, 0, "td.empty-space-cell", ptRet ); 
		// Only when td.empty-space-cell has no background: the body color is inserted just before
		// its closing brace.
		if ( emptyCellStyle != null && !emptyCellStyle.isEmpty() ) {
			int fgIndex = emptyCellStyle.indexOf( "background:" );
			if ( fgIndex < 0 ) {
				String forgroundStr = "background: " + bodyBkround + ";";
				builder = builder.insert( ptRet.y-1, forgroundStr );
			}		
		} 
		
		// The main status title row gets the body background, replacing any value it had.
		setValOfKeyUnderCSSElement(builder, "tr", "main-status-title", "background", bodyBkround);
		
		String olderBuffer = builder.toString();
		int index = StringUtils.minPosOfSubStrs( olderBuffer, 0, CSS_WILDCARD_TAGS, true, ptRet ); 
		if ( index >=0 ) {
			List<String> listRet = new ArrayList<String> ();
			int lineStartIndex, lineEndIndex;
			String elementType;
			String partialSelector;
			String styleContent;
			while ( index >=0 ) {
				String wildCard = CSS_WILDCARD_TAGS[ ptRet.y ];
				
				// A wildcard section runs from the start of its line to the next }; with no } it
				// ends before the next line break or at the end of the text.
				lineStartIndex =  olderBuffer.lastIndexOf( "\n", index ) + 1;
				lineEndIndex = olderBuffer.indexOf( "}", index );
				if ( lineEndIndex < 0 ) {
					lineEndIndex =  olderBuffer.indexOf( "\n", index ) - 1;
					if ( lineEndIndex < 0 ) {
						lineEndIndex = olderBuffer.length() - 1;
					}
				} //if ( lineEndIndex < 0 ) {
				
				String stryleStr = olderBuffer.substring( lineStartIndex, lineEndIndex+1 );
				
				if ( wildcardSections != null ) {
					wildcardSections.append( stryleStr + "\n" );
				}
				
				// Element and partial name come from the section head, e.g. tr[class$='odd-row']
				// gives tr and odd-row; double quotes are tried when single quotes give nothing.
				int tagIndex = stryleStr.indexOf( '[' );
				if ( tagIndex > 0 ) {
					elementType = stryleStr.substring( 0, tagIndex ).trim();
					partialSelector = StringUtils.getStringBetweenPair( stryleStr, 0, "'", "']", false, null );
					if ( partialSelector == null || partialSelector.isEmpty() ) {
						partialSelector = StringUtils.getStringBetweenPair( stryleStr, 0, "\"", "\"]", false, null );
					}
					partialSelector = partialSelector.trim();
					int selectCount = getSelectorListOf( listRet, elementType, partialSelector, wildCard );
					if ( selectCount > 0 ) {
						styleContent = StringUtils.getStringBetweenPair( stryleStr, 0, "{", "}", false, null );
						for ( String selector : listRet ) {
							//only add if not in the original and not already added
							if ( wholeStr.indexOf( selector ) < 0 ) {
								// Copies the wildcard's body onto each known selector not named in
								// the original text and not already added, e.g.
								// tr.odd-row{background:#eee} appended on its own line.
								String tempSel = selector + "{" + styleContent + "}";  
								if ( builder.indexOf( tempSel ) < 0 ) {
									builder.append( "\n" + tempSel );
								}
							}
						} //for ( String selector : listRet )
					} //if ( selectCount > 0 )
				} //if ( tagIndex > 0 )
				// The search resumes after the section just handled, in the unmodified text, so
				// appended sections are not scanned again.
				index = StringUtils.minPosOfSubStrs( olderBuffer, lineEndIndex, CSS_WILDCARD_TAGS, true, ptRet );
			} // while
			
		} //if ( index >=0 )
		
		if ( fontAdjustment != 0 ) {
			if ( fontAdjustment < -MAX_FONT_ADJUSTMENT  ) {
				fontAdjustment = -MAX_FONT_ADJUSTMENT;
			}
			if ( fontAdjustment > MAX_FONT_ADJUSTMENT  ) {
				fontAdjustment = MAX_FONT_ADJUSTMENT;
			}
			// Sizes are rewritten in the order opposite to the shift so a rewritten size is not
			// shifted twice: for +2 the loop runs 15 down to 8 and turns 13px into 15px after 15px
			// has been handled; for -2 it runs 8 up to 15.
			int direction = ( fontAdjustment < 0 ) ? 1 : -1;  //iterate direction is opposite to adjustment
			int startSize = ( fontAdjustment < 0 ) ? MIN_FONT_SIZE : MAX_FONT_SIZE;
			
			for ( index = startSize; index >= MIN_FONT_SIZE && index <= MAX_FONT_SIZE; index += direction ) {
				String oldPix = index + "px";
				String newPix = ( index + fontAdjustment ) + "px";
				
				int pixStart = builder.indexOf( oldPix );
				while ( pixStart >= 0 ) {
					//replace size on the fly
					int styleStart =  builder.lastIndexOf( "{", pixStart );
					if ( styleStart < 0 ) {
						styleStart = 0;
					}
					int styleEnd = builder.indexOf( "}", pixStart );
					styleEnd += 1;

					// Only a size inside a font: or font-size: declaration of the same section is
					// replaced, so padding and other px values keep their sizes.
					int fontIndex = StringUtils.minPosOfSubStrs2( builder.toString(), styleStart, "font:", "font-size:", null );
					if ( fontIndex >= 0 && fontIndex < styleEnd ) {
						pixStart = builder.indexOf( oldPix, fontIndex );
						if ( pixStart >= 0 && pixStart < styleEnd ) {
							builder = builder.replace( pixStart , pixStart + oldPix.length(), newPix );
						}
					}
					pixStart = builder.indexOf( oldPix, styleEnd );
				} //while ( pixStart >= 0 ) 
			} //for ( index = startSize; index >= MIN_FONT_SIZE && index <= MAX_FONT_SIZE; index += direction )
		} //if ( fontAdjustment != 0 )

		if ( builder.indexOf( "\n\n" ) >= 0 )
			StringUtils.removeExtraSpaces( builder, "\n\n", "#", ":;%" );
		
		return builder.toString();
	} //public static String fixWildCards( String wholeStr, Map<String, String> cachedStyleMaps )
	
	
	/**
	 * Linear search by size, style and case-insensitive name; null when absent.
	 */
	public static Font getFontFromList(  List<Font> fontList, String name, int style, int size ) {
		for( Font font: fontList ) {
			if ( size == font.getSize() && font.getStyle() == style ) {
				if ( font.getName().equalsIgnoreCase( name ) ) {
					return font;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Reuses a recorded font or creates and records a new one.
	 */
	public static Font getOrCreateFont( String fontName, int fontStyle, int intFontSize ) {
		Font font = getFontFromList(totalFontList, fontName, fontStyle, intFontSize);
		if ( font == null ) {
			font = new Font(fontName, fontStyle, intFontSize);
			totalFontList.add(font);
		}
		return font;
	}
	
	
	//reads the first section of a style file (the body) into body properties
	public static BodyProperties getBodyInfoFromFile( String textFilePath, Class classLoaderFrom, Color _savedWinColor ) {
		BodyProperties bodyProperties = null;
		boolean bInComment;
		try {
			if ( classLoaderFrom == null ) {
				classLoaderFrom = StringUtils.class;
			}
			
			InputStream inStream = classLoaderFrom.getResourceAsStream( textFilePath );

			if ( inStream == null ) {
				inStream = ClassLoader.getSystemResourceAsStream( textFilePath);
			}

			// The last attempt prefixes File.separator, for both the class and the system class
			// loader.
			if ( inStream == null ) {
				if ( textFilePath.startsWith( File.separator ) == false ) {
					String modifiedName = File.separator + textFilePath;
					inStream = classLoaderFrom.getResourceAsStream( modifiedName );
					if ( inStream == null ) {
						inStream = ClassLoader.getSystemResourceAsStream( modifiedName);
					}
				}
			}				

			if ( inStream == null ) {
				return null;
			}
			InputStreamReader is_reader = new InputStreamReader( inStream );
			BufferedReader bi_reader = new BufferedReader( is_reader );

			String line = bi_reader.readLine();
			
			bInComment = false;
			boolean bFoundEnd = false;
			
			StringBuilder builder = new StringBuilder();
			while ( line != null && !bFoundEnd ) {
				//strip // and /* */ comments
				if ( bInComment == false ) {
					int commentIndex = line.indexOf( "//" );
					if ( commentIndex < 0 ) {
						commentIndex = line.indexOf( "/*" );
						if ( commentIndex >= 0 ) {
							int endIndex = line.indexOf( "*/", commentIndex+2 );
							if ( endIndex < 0 ) {
								bInComment = true;  //comment cross line
								
								line = line.substring(0, commentIndex);
							} else {
								//comment last in the same line or non comment afterwards
								String remain = line.substring( endIndex + 2 );
								if ( !remain.isEmpty() ) {
									line = line.substring(0, commentIndex) + " " + remain;
								} else {
									line = line.substring(0, commentIndex);
								}
							}
						}
					}
					else if ( commentIndex > 0 ) {
						line = line.substring( 0, commentIndex );
					} else {
						line = "";
					}
				}
				else {
					//search for end of comment */  
					int endIndex = line.indexOf( "*/" );
					if ( endIndex >= 0 ) {
						line = line.substring(endIndex + 2);
						bInComment = false;
					} else {
						//if end on the next line
						line = "";
					}
				}
				
				if ( !line.isEmpty() ) {
					line = line.trim();
					if ( !line.isEmpty() ) {
						builder.append( line + "\n" );
						bFoundEnd = line.indexOf( '}' ) >= 0;
					}
				}

				line = bi_reader.readLine();
			} //while ( line != null )
			
			standardizeCSSContent( builder );
			
			String content = builder.toString();
			
			String foundColor = getValOfKeyUnderCSSElementIntern( content, "body", null, "background-color" );
			Color bodyColor = _savedWinColor;
			if ( foundColor != null && !foundColor.equalsIgnoreCase("#windows") && !foundColor.equalsIgnoreCase("windows") ) {
				bodyColor = StringUtils.strToAwtColor( foundColor, Color.white );
			}
			bodyProperties = new BodyProperties( bodyColor );
			
			// Keys run back to the previous line break, ; or {, values forward to the next line
			// break, ; or }: body{color:#000;swing-list-stripe:true} gives color #000 and
			// swing-list-stripe true.
			for ( int index = content.indexOf( ':' );  index >=0; index = content.indexOf( ':', index+1 ) ) {
				int startIndex = index-1;
				while ( startIndex >= 0 && "\n\r;{".indexOf( content.charAt( startIndex ) ) < 0 ) {
					startIndex--;
				}
				startIndex++;
				
				String key = content.substring( startIndex, index ).trim();
				if ( key.equals( "background-color" ) ) {
					continue;
				}
				
				int endIndex = index+1;
				while ( endIndex < content.length() && "\n\r;}".indexOf( content.charAt( endIndex ) ) < 0 ) {
					endIndex++;
				}
				String value = content.substring( index + 1, endIndex ).trim();
				bodyProperties.setProperty( key, value );
				index = endIndex;
			}
			return ( bodyProperties );
			

		} catch ( IOException ioerr ) {
			System.out.println( "Cannot read application and build properties: " + ioerr );
			return null;
		}  //try
	} //public static BodyProperties getBodyInfoFromFile( String textFilePath, Class classLoaderFrom, Color _savedWinColor )
	
	
	/**
	 * Parses a font shorthand such as bold 12px Arial, Helvetica into one FontInfo per family name
	 * found in supportedFontNames, all with the same size and style. The size defaults to
	 * MIN_FONT_SIZE, only the earliest style word counts, and null is returned when no name is
	 * available.
	 */
	public static List<FontInfo> createFontsFromFontLine( String fontLine, String[] supportedFontNames ) {
		int intFontSize = MIN_FONT_SIZE;
		int pxStart = StringUtils.minPosOfSubStrs2( fontLine, 0, "px ", "em ",null );
		if ( pxStart >= 0 ) { //font size in px
			float ftSize = StringUtils.parseFontSizeToPix( fontLine, 0, -1 );
			if ( ftSize > 0 ) {
				intFontSize = ( int )( ftSize + 0.5 );
			}
			pxStart += "px".length();
		}
		// Example: bold 12px Arial finds px at 7, so the names start at 7+2+1 = 10; without px or
		// em they start at 0. The names begin after whichever ends later, the size or the style
		// word.
		pxStart += 1;
		
		int fontStyle = 0; //Font.PLAIN;
		Point pt = new Point();
		int index = StringUtils.minPosOfSubStrs( fontLine, 0, CSStyleFile.fontStyles, true, pt );
		if ( index >= 0 ) {
			if ( pt.y == 2 ) {
				fontStyle = Font.BOLD;
			} else if ( pt.y == 1 ) { //italic
				fontStyle = Font.ITALIC;
			} 
			index += CSStyleFile.fontStyles[ pt.y ].length();
		}
		index = Math.max( index, pxStart );
		
		List<FontInfo> fontList = null;
		String remain = fontLine.substring( index ).trim();
		// Names are split at a comma followed by whitespace; quotes, tabs, line breaks and ; are
		// trimmed from each. A name not found is retried with its hyphens removed.
		String[] names = remain.split(",\\s+");
		if ( names != null && names.length > 0 ) {
			for ( index = 0; index < names.length; index++ ) {
				String fontName = StringUtils.trimEnds( names[ index ], " '\"\t\r\n;", false );
				int supportedIndex = StringUtils.findStringInArray( supportedFontNames, fontName, false );
				if ( supportedIndex < 0 && fontName.indexOf('-') >= 0  ) {
					fontName = StringUtils.removeSubStrAll( fontName, "-", 0 );
					supportedIndex = StringUtils.findStringInArray( supportedFontNames, fontName, false );
				}
				if ( supportedIndex >= 0 ) {
					if ( fontList == null ) {
						fontList = new ArrayList<FontInfo> ();
					}
					Font font = getFontFromList( totalFontList, fontName, fontStyle, intFontSize );
					if ( font == null ) {
						font = new Font( fontName, fontStyle, intFontSize );
						totalFontList.add( font );
					}
					FontInfo fontInfo = new FontInfo( font );
					
					fontList.add( fontInfo );
				}
			}
		}
		return (fontList);
	} //public static List<FontInfo> createFontsFromFontLine( String fontLine, String[] supportedFontNames )


	//fonts are cached in the total font list
	//defaultMonoName and lastUsedFontName are used when the line names no font
	public static Font createFontFromFontHtmlLine( String fontLine, String defaultMonoName, String lastUsedFontName ) {
		// Builds a font from an HTML font tag: the size attribute is required (null without it, 8
		// when it does not parse), <b> and <i> anywhere in the line add bold and italic, and the
		// face or name attribute gives the family. The font is created or reused only when the
		// family is available; null otherwise.
		String sizeStr = StringUtils.getValueOfHtmlAttribute( fontLine, 0, "font", "size" );
		if ( sizeStr == null || sizeStr.isEmpty() ) {
			return null;
		}
		int fontSize = StringUtils.strToInt32( sizeStr, 8 );
		int fontStyle = 0;
		if ( fontLine.indexOf( "<b>" ) >= 0 ) {
			fontStyle = Font.BOLD;
		} 
		if ( fontLine.indexOf( "<i>" ) >= 0 ) {
			fontStyle |= Font.ITALIC;
		}
		String fontName = StringUtils.getValueOfHtmlAttribute( fontLine, 0, "font", "face" );
		if ( fontName == null || fontName.isEmpty() ) {
			fontName = StringUtils.getValueOfHtmlAttribute( fontLine, 0, "font", "name" );
		}
		if ( fontName == null || fontName.isEmpty() ) {
			//use mono space default 
			if ( fontLine.indexOf( "<pre>" ) >= 0 ) {
				fontName = defaultMonoName;
			} else {
				//get last name used
				fontName = lastUsedFontName;
			}
		}

		Font font = null;
		int supportedIndex = StringUtils.findStringInArray( g_supportedFontNames, fontName, false );
		if ( supportedIndex >= 0 ) {
			//get existing if already created
			font = getFontFromList( totalFontList, fontName, fontStyle, fontSize );
			if ( font == null ) {
				font = new Font( fontName, fontStyle, fontSize );
				totalFontList.add( font );
			}
		} //if ( supportedIndex >= 0 )

		return( font );
	}


	/**
	 * Walks expandedContent for font: and font-size: declarations and stores the fonts of each
	 * section under its selector, with the section's color as their foreground. Only the first
	 * declaration per section is used, since the search resumes after the section's }.
	 */
	public void getFontInfoFromExpandedContent( Map<String, List<FontInfo>> fontInfoMap ) {
		int index = StringUtils.minPosOfSubStrs2( expandedContent, 0, "font:", "font-size:", null );
		int leftBracket, riteBracket;
		int lineStart, lineEnd;
		String colorStr;
		String line,wholeSection;
		String styleKey;
		String tableFontNames = "";
		
		List<FontInfo> fontList;

		while ( index >= 0 ) {
			leftBracket = expandedContent.lastIndexOf( '{', index );
			riteBracket = leftBracket + 1;
			if ( leftBracket >= 0 ) {
				// The selector is the text before { on the line holding the declaration.
				lineStart = expandedContent.lastIndexOf('\n', index) + 1;
				riteBracket = expandedContent.indexOf( '}', index );
				colorStr = "";
				lineEnd = StringUtils.minPosOfChars( expandedContent, index, ";\n", null );

				line = expandedContent.substring( index, lineEnd).trim();
				wholeSection = expandedContent.substring( lineStart, riteBracket).trim();
				leftBracket = wholeSection.indexOf('{');
				styleKey = wholeSection.substring( 0, leftBracket ).trim();

				// The first color: not preceded by a hyphen is used, so background-color: is
				// skipped.
				if ( wholeSection.indexOf( "color:" ) >= 0 ) {
					int colorStart = wholeSection.indexOf( "color:" );
					while ( colorStart > 0 && wholeSection.charAt( colorStart - 1 ) == '-' ) {
						colorStart = wholeSection.indexOf( "color:", colorStart + 1 );
					}
					if ( colorStart >= 0 ) {
						colorStart += "color:".length();
						colorStr = StringUtils.extractColorStr( wholeSection, colorStart );
					}
				}

				// A line naming no available family borrows the family list of the last table
				// section that named one, so sizes without names still yield fonts.
				int fontNameStart = StringUtils.minPosOfSubStrs( line, 0, g_supportedFontNames, true, null ); 
				if ( fontNameStart < 0 ) {
					//inherits font names from table if the line does not specify them
					if ( !tableFontNames.isEmpty() ) {
						line += " " + tableFontNames;
					}
				}
				// The div.optionPane line gets an extra name Test, which becomes a font only if a
				// family of that name is available.
				if ( styleKey.indexOf( "div.optionPane" ) >= 0 ) {
					line += ", Test";
				}

				fontList = createFontsFromFontLine( line, g_supportedFontNames );
				if ( fontList != null && fontList.size() > 0 ) {
					if ( fontNameStart >= 0 && styleKey.equalsIgnoreCase( "table" ) ) {
						tableFontNames = line.substring( fontNameStart ).trim();
					}
					fontInfoMap.put( styleKey, fontList );

					if ( !colorStr.isEmpty() ) {
						//merge foreground to fontinfo
						Color color = StringUtils.strToAwtColor( colorStr, Color.black );
						for ( FontInfo ftInfo: fontList ) {
							ftInfo.foregroundColor = color;
						}
					}
				}
			} //if ( leftBracket >= 0 )
			index = StringUtils.minPosOfSubStrs2( expandedContent, riteBracket+1, "font:", "font-size:", null );
		} //while ( index >= 0 )
	} //	public void getFontInfoFromExpandedContent( Map<String, List<FontInfo>> fontInfoMap )


	/**
	 * False here; SysDefaultCStyleFile returns true, which turns off list striping.
	 */
	public boolean isSystemDefault() {
		return false;
	}


	/**
	 * Normalizes spacing around { and : so that selector{ and key: strings can be found by the
	 * exact searches here.
	 */
	static void standardizeCSSContent( StringBuilder content ) {
		StringUtils.removeSpacesBeforeNAfter( content, "{", true, false );
		
		StringUtils.removeSpacesBeforeNAfter( content, ":", true, true ); 
	}
	
	//helper class for font details
	public static class FontInfo {
		
		/**
		 * A font with the colors read for its section; font equality alone does not make two
		 * entries equal, both colors count too.
		 */
		public final Font font;
		/**
		 * White until getFontInfoFromExpandedContent sets the section's color.
		 */
		public Color foregroundColor = Color.WHITE;
		public Color backgroundColor = null;
		
		public FontInfo( Font font ) {
		    this.font = font;
		}
		
		/**
		 * Height of the sample string text, measured with the shared render context when none is
		 * given.
		 */
		public double getStdTextHeight( FontRenderContext frc ) {
			if ( frc == null )
				frc = CSStyleFile.std_frc; 
			return font.getStringBounds("text", frc).getHeight();
		}
		
		public double getTextWidth( String text, FontRenderContext frc ) {
			if ( frc == null )
				frc = CSStyleFile.std_frc; 
			return font.getStringBounds(text, frc).getWidth();
		}
		
		@Override
		public boolean equals( Object obj ) {
			// Colors compare null-safely: equal when both are null or both are equal colors.
			if ( obj != null && obj instanceof FontInfo ) {
				FontInfo info = (FontInfo)obj;
				
				if ( !font.equals(info.font) )
					return false;
				
				if ( foregroundColor != null || info.foregroundColor != null ) {
					if ( (foregroundColor == null && info.foregroundColor != null ) || (foregroundColor != null && info.foregroundColor == null ) ) {
						return false;
					}
					
					if ( !foregroundColor.equals(info.foregroundColor) )
						return false;
				}
				
				if ( backgroundColor != null || info.backgroundColor != null ) {
					if ( (backgroundColor == null && info.backgroundColor != null ) || (backgroundColor != null && info.backgroundColor == null ) ) {
						return false;
					}
					
					if ( !backgroundColor.equals(info.backgroundColor) )
						return false;
				}
				
				return true;
			} //if ( obj != null ....
			
			return false;
		} //public boolean equals( Object obj ) 

	} //public static class FontInfo
	
	
	/**
	 * Style for the classic look: the protected constructor reads the classic file, then colors
	 * come from a copy of the default UI colors and fonts from the stored UI element fonts,
	 * shifted by the adjustment. getStyleFile keeps one instance for adjustment 0 and one for 1.
	 */
	public static class SysDefaultCStyleFile extends CSStyleFile {
		
		private final Color defaulWinColor;
		private final int fontAsjust;
		
		/**
		 * Lazily filled results of the overrides below; null until first use.
		 */
		List<FontInfo> tableRowFonts = null;
		List<FontInfo> optionPaneFonts = null;
		List<FontInfo> bodyFonts = null; 
		
		Map<String, Font> uiElementFonts = null;
		
		public SysDefaultCStyleFile( Color _oldWinColor, Map<String, Color> _defaultColorMap, int _fontAdjust ) {
			this.defaulWinColor = _oldWinColor;
			// A copy of the passed map is used, so colors this object caches stay out of it.
			this.cachedColorMap = ( _defaultColorMap != null ) ? new HashMap<String, Color>( _defaultColorMap ) : null;
			this.fontAsjust 	= _fontAdjust;
			
			// Adjustment 0 shares the static font map, so later storeUIElementFont calls reach it;
			// other adjustments copy it now, each font enlarged by the adjustment and reused from
			// totalFontList when present.
			if ( _fontAdjust == 0 ) {
				uiElementFonts = CSStyleFile.savedUiElementFonts;
			} else {
				uiElementFonts  = new HashMap<String, Font> ();
				Set<String> keys = CSStyleFile.savedUiElementFonts.keySet();
				Iterator<String> iter = keys.iterator();
				
				while ( iter.hasNext() ) {
					String key = iter.next();
					Font font = CSStyleFile.savedUiElementFonts.get( key );
					if ( font != null ) {
						Font fontNew = CSStyleFile.getFontFromList( totalFontList, font.getName(), font.getStyle(), font.getSize() + _fontAdjust );
						if ( fontNew == null ) {
							fontNew = new Font( font.getName(), font.getStyle(), font.getSize() + _fontAdjust );
						}
						uiElementFonts.put( key, fontNew );
					}
				}
			} //if ( _fontAdjust == 0 )
		} //public SysDefaultCStyleFile( Color _oldWinColor, Map<String, Color> _defaultColorMap, int _fontAdjust )
		
		/**
		 * The body font is the Label.font UI font, else TextField.font; null when neither was
		 * stored.
		 */
		@Override
		public Font getBodyFont( ) {
			Font font = uiElementFonts.get( "Label.font" ); 
			if ( font == null ) {
				font =uiElementFonts.get( "TextField.font" );
			}
			return font;
		}
		
		public Font getTableFont( ) {
			return uiElementFonts.get( "Table.font" ); 
		}
		
		public Font getListFont( ) {
			return uiElementFonts.get( "List.font" ); 
		}
		
		
		@Override
		public Font getUIElementFont( String uiElementName ) {
			return uiElementFonts.get( uiElementName ); 
		}
		
		/**
		 * Label.foreground, else TextField.foreground, from the copied default colors.
		 */
		@Override
		public String getBodyTextColorStr() {
			Color foreColor = this.cachedColorMap.get( "Label.foreground" );
			if ( foreColor == null ) {
				foreColor = this.cachedColorMap.get( "TextField.foreground" );
			}
			return StringUtils.awtColorToStr( foreColor, true );
		}
		
		
		@Override
		public Color getBodyTextColor() {
			Color foreColor = this.cachedColorMap.get( "Label.foreground" );
			if ( foreColor == null ) {
				foreColor = this.cachedColorMap.get( "TextField.foreground" );
			}
			
			return foreColor;
		}
		
		@Override
		public Color getBodyBkgColor() {
			return getBodyBkgColor( Color.white );
		}
		
		@Override
		public boolean isSystemDefault() {
			return true;
		}
		
		/**
		 * Tries the fonts parsed from the classic file first; only when that gives null does it
		 * fall back to Table.font, then List.font. Cached after the first call.
		 */
		@Override
		public List<FontInfo> getTableStdRowFonts( ) {
			if ( tableRowFonts == null ) {
				tableRowFonts = super.getTableStdRowFonts();
				if ( tableRowFonts == null ) {
					Font font = getTableFont();
					if ( font == null ) {
						font = getListFont();
					}
					tableRowFonts = new ArrayList<FontInfo>();
					tableRowFonts.add( new FontInfo(font) ); 
				}
			} //if ( tableRowFonts == null )
			return tableRowFonts;
		}
		
		/**
		 * Same pattern with Panel.font, then TextField.font.
		 */
		@Override
		public List<FontInfo> getOptionPaneFonts() {
			if ( optionPaneFonts == null ) {
				optionPaneFonts = super.getOptionPaneFonts();
				if ( optionPaneFonts == null ) {
					Font font = uiElementFonts.get( "Panel.font" ); 
					if ( font == null ) {
						font =uiElementFonts.get( "TextField.font" );
					}
					optionPaneFonts = new ArrayList<FontInfo>();
					optionPaneFonts.add( new FontInfo(font) ); 
				}
			}
			return optionPaneFonts;
		}

	} //public static class SysDefaultCStyleFile
	

	/**
	 * Body color and string properties read from a style file's first section by
	 * getBodyInfoFromFile.
	 */
	public static class BodyProperties {
		private final Color mainBodyColor;
		
		List<FontInfo> bodyFonts = null;
		
		Map<String, String> otherProperties = null;
		
		public BodyProperties( Color mainColor ) {
			mainBodyColor = mainColor; 
		}
		
		public String getProperty( String key ) {
			if ( otherProperties != null && otherProperties.containsKey( key ) ) {
				return otherProperties.get( key );
			} else {
				return null;
			}
		}
		
		/**
		 * False when missing or empty; otherwise StringUtils.strToBool with false as default.
		 */
		public boolean getBoolean( String key ) {
			String value = this.getProperty( key );
			if ( value != null && !value.isEmpty() ) {
				return( StringUtils.strToBool( value, false ) );
			}
			
			return false;
		}
		
		public Color getBodyColor( ) {
			return mainBodyColor;
		}
		
		/**
		 * The map is created with the first property; a repeated key keeps the last value.
		 */
		public void setProperty( String key, String value) {
			if ( otherProperties == null ) {
				otherProperties = new HashMap<String, String> ();
			}
			otherProperties.put( key, value );
		}
	}

} //public class CSStyleFile

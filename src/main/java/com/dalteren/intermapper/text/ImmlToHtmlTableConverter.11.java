package com.dalteren.intermapper.text;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImmlToHtmlTableConverter {

	public static class ConverterCache extends ConverterCacheBase
	{
		protected StringBuilder longestLeftColn = new StringBuilder();		// longest-left-coln
		protected StringBuilder longestRightColn = new StringBuilder();		// longest-right-coln
		
		protected int probeCount = 0;
		protected int totalStdRowCount = 0;
		protected int mainTableCount = 0;
		protected int maxProbeRowCount = 0;
		protected int stdRowHeight = 0;
		
		protected List<String> probeNames = new ArrayList<String>();
		
		private int lastMaxLen = 0, lastMinHeight=0;
		private String lastLongestStr = "";
		private CmdDispNReasonCache cmdNReasonCache = null;
		private int noName_statsTableCount = 0;
		
		private StringBuilder mainOutBuf = new StringBuilder();
		private StringBuilder tableBuffer = new StringBuilder();
		private StringBuilder lineOutBuf = new StringBuilder();
		private StringBuilder probeContent = null;
		private String[] stats_scratchArray = null;
		
		private int[] localBuckets = new int[16];
		private int[] localPercents = new int[16];
		private String[] localLongestTexts = new String[16];
		private List<ImmConverterHelpers.HtmlTableInfo> localTbInfoList = new ArrayList<>();
		
		String STATUS_TITLE_PATTERN = "";
		String STATUS_TITLE_PATTERN_COLOR = "";
		
		void initialize(CSStyleFile _cssStyleFile)
		{
			cssStyleFile = _cssStyleFile;
			// The snapshot must be taken before longestSingleColn is cleared, because getRowMaxLen
			// reads it. needRecalculateSize compares the next pass against these values.
			if( longestSingleColn.length() > 0 )
			{
				lastMaxLen = getRowMaxLen();
				lastMinHeight = getMinimumTotalHeight();
			}
			lastLongestStr = longestSingleColn.toString();
			longestSingleColn.setLength(0);
			
			probeCount = 0;
			totalStdRowCount = 0;
			mainTableCount = 0;
			maxProbeRowCount = 0;
			
			noName_statsTableCount = 0;
			probeNames.clear();
			if( cmdNReasonCache != null )
				cmdNReasonCache.initialize(_cssStyleFile);
		}
		
		@Override
		public final void clear()
		{
			// initialize takes a snapshot that is then zeroed below, so after clear any non-zero
			// size counts as changed.
			initialize(cssStyleFile);
			longestLeftColn.setLength(0);
			longestRightColn.setLength(0);
			super.clear();
			
			lastMaxLen = 0;
			lastMinHeight=0;
			lastLongestStr = "";
			cmdNReasonCache = null;
			
			mainOutBuf.setLength(0);
			tableBuffer.setLength(0);
			lineOutBuf.setLength(0);
			if( probeContent != null )
				probeContent.setLength(0);
		}
		
		StringBuilder getTableBuffer( boolean resetContent )
		{
			// The table buffer is shared, and resetting it discards whatever a previous caller
			// left in it.
			if( resetContent )
				tableBuffer.setLength(0);
			return tableBuffer;
		}
		
		String getNoNameStatsTableId()
		{
			// Ids start at stats-table_1 and restart after initialize.
			noName_statsTableCount++;
			return "stats-table_"+noName_statsTableCount;
		}
		
		CmdDispNReasonCache getCmdNReasonCache()
		{
			// The detectors are created once and shared between this cache and the command/reason
			// cache.
			if( cmdNReasonCache == null )
			{
				cmdNReasonCache = new CmdDispNReasonCache(cssStyleFile, this);
				
				if( colonAlignedDetector == null )
					colonAlignedDetector = new ImmConverterHelpers.ColonAlignedDetector();
				if( spaceAlignedDetector == null )
					spaceAlignedDetector = new ImmConverterHelpers.SpaceAlignedDetector();
				if( bracketAlignedDetector == null )
					bracketAlignedDetector = new ImmConverterHelpers.BracketAlignedDetector();
				if( hyphenAlignedDetector == null )
					hyphenAlignedDetector = new ImmConverterHelpers.SymbolAlignedDetector();
				
				cmdNReasonCache.colonAlignedDetector = colonAlignedDetector;
				cmdNReasonCache.spaceAlignedDetector = spaceAlignedDetector;
				cmdNReasonCache.bracketAlignedDetector = bracketAlignedDetector;
				cmdNReasonCache.hyphenAlignedDetector = hyphenAlignedDetector;
			}
			return cmdNReasonCache;
		}
		
		ImmConverterHelpers.HtmlTableInfo getTableInfo( String tableId, int probeIndex, boolean bKeepSpaces  )
		{
			// Main tables use probeIndex -1, giving the suffix "#0". Probe n gets "#n+1".
			// isSizePrecalculated and finalizeTableInfos select tables by these suffixes.
			String key = tableId+"#"+(probeIndex+1);
			if( tableInfoMap.containsKey(key))
				return tableInfoMap.get(key);
			ImmConverterHelpers.HtmlTableInfo tbInfo = new ImmConverterHelpers.HtmlTableInfo(bKeepSpaces);
			tableInfoMap.put(key, tbInfo);
			return tbInfo;
		}
		
		void getPreCalculatedHeightWidth( Point ptRet  )
		{
			Set<String> keys = tableInfoMap.keySet();
			// x starts at -1 so callers can test x > 0 to learn whether any table had a
			// pre-calculated width. y sums heights only of those tables.
			ptRet.x = -1;
			ptRet.y = 0;
			
			for( String key : keys )
			{
				ImmConverterHelpers.HtmlTableInfo tableInfo = tableInfoMap.get(key);
				if( tableInfo.preCalculatedWidth > 0 )
				{
					if( ptRet.x < tableInfo.preCalculatedWidth )
						ptRet.x = tableInfo.preCalculatedWidth;
					ptRet.y += tableInfo.preCalculatedHeight;
				}
			}
		}
		
		boolean isCmdOrReasonTable( ImmConverterHelpers.HtmlTableInfo tableInfo )
		{
			// With no command/reason cache, every table is treated as one, so none is merged into
			// the longest single-column text.
			return ( cmdNReasonCache == null ||
				cmdNReasonCache.isCmdOrReasonTable(tableInfo)); 
		}
			
		void finalUpdateLogestSingleColStr()
		{
			Set<String> keys = tableInfoMap.keySet();
			
			for( String key : keys )
			{
				ImmConverterHelpers.HtmlTableInfo tableInfo = tableInfoMap.get(key);
				// The stacked ifs act as one AND of all three conditions.
				if( tableInfo != null && tableInfo.countCountForGlobalMaxCol() )
				if( tableInfo.preCalculatedWidth<0 ) // size not pre-calculated
				if( !isCmdOrReasonTable(tableInfo)) // not Command/Reason table
					tableInfo.mergeToExternMaxTexts(null, longestSingleColn);
			}
		}
		
		// Fills the column-percent and column-count placeholders in outBuff for the tables of one probe
		void finalizeTableInfos( int probeIndex, StringBuilder outBuff )
		{
			int rowCount=0, tableCount=0, k=0, col=0, maxCol=0, coln=0;
			ImmConverterHelpers.HtmlTableInfo tableInfo = null;
			StringBuilder lineBuf;
			
			Set<String> keys = tableInfoMap.keySet();
			String keyEnd = "#"+(probeIndex+1);
		
			localTbInfoList.clear();
					
			ImmConverterHelpers.initializeInts(localBuckets, 0);
	
			lineBuf = getLineBuffer(256);
			lineBuf.setLength(0);
		
			rowCount = 0; tableCount = 0; 
			maxCol = 0;
			// collect info. step 1
			for( String key : keys )
			{
				if( key.endsWith(keyEnd) )
				{
					tableInfo = tableInfoMap.get(key);
					if( tableInfo.countCountForGlobalMaxCol() )
					if( tableInfo.preCalculatedWidth<0 ) // size not pre-calculated
					if( !isCmdOrReasonTable(tableInfo)) // not Command/Reason table					
					{
						tableInfo.updateColumnBucket( localBuckets );
						localTbInfoList.add( tableInfo );
						coln = tableInfo.getColnCount();
						if( maxCol < coln )
							maxCol = coln;
					}
					rowCount += tableInfo.getRowCount();
					tableCount++;
				}
			}
			
			String longestLocal = "";
			
			// finalize output: collect info. step 2 and 3
			while(  localTbInfoList.size() > 0 && maxCol >= 2 )
			{
				ImmConverterHelpers.initializeStrs(localLongestTexts);
				lineBuf.setLength(0);
				
				// Only tables with exactly maxCol columns feed this set of percents. Narrower
				// tables are handled per column count below.
				for( k=0; k < localTbInfoList.size(); k++ )
				{
					tableInfo = localTbInfoList.get(k);
					if( tableInfo.getColnCount() == maxCol )
						tableInfo.mergeToExternMaxTexts( localLongestTexts, lineBuf );
				}

				if( ImmConverterHelpers.getRealContentCount( localLongestTexts ) > 0 )
				{
					ImmConverterHelpers.HtmlTableInfo.calculateColnPercents(localPercents,maxCol,localLongestTexts,lineBuf.toString() );
					finalizeBuffer( outBuff, maxCol,  localPercents );
				}
				// lineBuf is the shared line buffer and is overwritten on the next pass, so the
				// longest text is copied out with toString.
				if( longestLocal.length() < lineBuf.length() )
					longestLocal = lineBuf.toString();
								
				
				// This walks down from maxCol-1 to 2, and only for counts that some table uses.
				// Single-column placeholders are handled by the cleanup after the loop.
				for( col=maxCol-1; col>1; col--  )
                                    {
                                        if(
                                                
                                       (localBuckets[col] > 0)  )
					{
                                            
						ImmConverterHelpers.initializeStrs(localLongestTexts);
						
						lineBuf.setLength(0);
						
						for( k=0; k < localTbInfoList.size(); k++ )
						{
							tableInfo = localTbInfoList.get(k);
							if( tableInfo.getColnCount() == col )
								tableInfo.mergeToExternMaxTexts( localLongestTexts, lineBuf );
						}
						
						if( ImmConverterHelpers.getRealContentCount( localLongestTexts ) > 0 )
						{
                                                    
							ImmConverterHelpers.HtmlTableInfo.calculateColnPercents(localPercents,col,localLongestTexts,lineBuf.toString() );
							finalizeBuffer( outBuff, col,  localPercents );
						}
						if( longestLocal.length() < lineBuf.length() )
							longestLocal = lineBuf.toString();
					}
                                    }
				break;
			}			
			
			// clean up
			StringUtils.removeSubStrAll(outBuff, "colspan=\"$col1-max-colns$\"", 0);
			
			StringUtils.replaceSubStrAll(outBuff, "$col$coltotal$-max-colns$", ""+maxCol );
			updateLongestSingle( longestLocal, probeIndex );
			
			if( cmdNReasonCache != null && cmdNReasonCache.hasCmdNReasonTable() )
			{
				if( cmdNReasonCache.tempAttrList == null )
					cmdNReasonCache.tempAttrList = new ArrayList<String>();
				cmdNReasonCache.getCmdReasonTableList( cmdNReasonCache.tempAttrList, probeIndex );
				if( cmdNReasonCache.tempAttrList.size() > 0 )
				{
					// Command/reason tables are formatted to at least 44 characters per row.
					int maxRowLen = Math.max(longestLocal.length(), 44);
					StringBuilder tableBuffOut = getTableBuffer(true);
					// This returns the same lineOutBuf as lineBuf above; the 512 only matters if
					// the buffer is null.
					StringBuilder lineBuff = getLineBuffer(512);
					
					for( int index =0; index < cmdNReasonCache.tempAttrList.size(); index++ )
					{
						String tableKey = cmdNReasonCache.tempAttrList.get(index);
						// Only the first occurrence of each table key in outBuff is replaced.
						k = outBuff.indexOf(tableKey);
						if( k >= 0 )
						{
							int lineCount = cmdNReasonCache.formatReasonTableInfo(tableBuffOut,  probeIndex,tableKey, maxRowLen, lineBuff );
							outBuff.replace(k, k+tableKey.length(), tableBuffOut.toString() );
							rowCount += lineCount;
						}
					}

				}
			}
			
			// Main tables overwrite mainTableCount rather than add to it. Probe tables only update
			// the row counts.
			if( probeIndex < 0 )
				updateMainTableCount(tableCount);
			updateStdRowCount(rowCount,probeIndex);
		}
  
    /**
     * Placeholders take the form "$colNxK-percent$" for N columns. For N > 2, N must be below
     * percents.length, which is 16 for the local arrays. Wider tables keep their percent
     * placeholders, but the max-colns keys are still filled.
     */
    static void finalizeBuffer( StringBuilder outBuf, int maxCal, int[] percents  )
	{
		final int coln_minus_1 = maxCal-1;
		String colprefix = "$col"+maxCal;
		String colKey;
		if( maxCal > 0 )
		{
			if( maxCal == 1 && percents.length >= 1 )
			{
				StringUtils.replaceSubStrAll(outBuf, "$col1-percent$", "100" );
				StringUtils.replaceSubStrAll(outBuf, "$col1x1-percent$", "100" );
				// For single-column output, every right alignment in the whole buffer becomes
				// left.
				StringUtils.replaceSubStrAll(outBuf, "align=\"right\"", "align=\"left\"" );
			}
			else if( maxCal == 2 && percents.length >= 2  )
			{
				StringUtils.replaceSubStrAll(outBuf, "$col2x1-percent$", ""+percents[0] );
				StringUtils.replaceSubStrAll(outBuf, "$col2x2-percent$", ""+percents[1] );
			}
			else if( maxCal > 2 && maxCal < percents.length )
			{
				for( int k=0; k < maxCal; k++  )
				{
					colKey = colprefix+"x"+(k+1)+"-percent$";
					StringUtils.replaceSubStrAll(outBuf, colKey, ""+percents[k] );
				}
			}
					
			StringUtils.replaceSubStrAll(outBuf, colprefix+"-max-colns$", ""+maxCal );
			StringUtils.replaceSubStrAll(outBuf, colprefix+"-max-colns-minus1$", ""+coln_minus_1 );
		}
		
		StringUtils.replaceSubStrAll(outBuf, "$rlc-align$", "left" );
	}
		
		boolean detectTabularStructure( String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo  )
		{
			tableInfo.resetTextLineModifiedFlags();
			
			// This is read before loading, so a detector that worked on earlier content decides
			// the result when loading fails.
			String lastWorkedDector = tableInfo.getLastWorkedDetector();
			
			if( !loadIntoTableInfo( tableContent, tableInfo  ) )
				return (!lastWorkedDector.isEmpty());
			
			return detectTabularStructure(tableContent, lastWorkedDector, tableInfo, null)!=null;
		}
		
		
		StringBuilder getMainOutBuffer( int initialSize )
		{
			// The buffers are created at construction, so initialSize only applies if the field is
			// null. All callers share one instance of each buffer.
			if(  mainOutBuf == null )
			{
				initialSize = Math.max( 4096, initialSize );
				mainOutBuf = new StringBuilder(initialSize);
			}
			return mainOutBuf;			
		}
		
		StringBuilder getLineBuffer( int initialSize  )
		{
			if( lineOutBuf == null )
			{
				initialSize = Math.max( 1024, initialSize );
				lineOutBuf = new StringBuilder(initialSize);
			}
			return lineOutBuf;
		}
		
		StringBuilder getProbeContentBufferr( int initialSize  )
		{
			if( probeContent == null )
			{
				initialSize = Math.max( 2048, initialSize );
				probeContent = new StringBuilder(initialSize);
			}
			return probeContent;
		}
		
		String[] getStatsScratchArray( int size  )
		{
			// The array is at least 4 long, only ever grows, may be longer than asked, and keeps
			// old contents.
			if( size < 4 )
				size = 4;
			if(  stats_scratchArray == null || stats_scratchArray.length < size )
			{
				stats_scratchArray = new String[size];
			}
			return stats_scratchArray;
		}
		
		void updateStdRowCount( int rowCount, int probeIndex)
		{
			// Negative counts count as 0. Main rows accumulate, while probe rows keep only the
			// largest probe.
			if( rowCount < 0 )
				rowCount = 0;
			if( probeIndex < 0 )
				totalStdRowCount += rowCount;
			else if( maxProbeRowCount < rowCount )
				maxProbeRowCount = rowCount;
		}

		void updateMainTableCount( int tableCount)
		{
			mainTableCount = tableCount;	
		}
		
		void putProbeHtml( String probeName, String value )
		{
			// probeNames keeps first-insertion order. A repeated name replaces the HTML but keeps
			// its index.
			if( !probeNames.contains(probeName))
				probeNames.add(probeName);
			parseResultMap.put(probeName, value);
		}
		
		int getRowMaxLen()
		{
			final int len1 = longestLeftColn.length();
			final int len2 = (len1 + longestRightColn.length()+ "  ".length()) ;
			final int len3 = longestSingleColn.length();
			// Two-column rows count left + right + 2 separating spaces, compared against the
			// single-column text, plus 2 more. For example, left 10, right 20 and single 25 give 2
			// + max(32, 25) = 34.
			return "  ".length()+Math.max( len2, len3 );
		}
		
		void updateLongestLeft( String newStr, int probeIndex )
		{
			updateLogestStr(longestLeftColn, newStr, probeIndex );
		}
		
		void updateLongestRight( String newStr, int probeIndex )
		{
			updateLogestStr(longestRightColn, newStr, probeIndex );
		}
		
		private int getLeftPercent(CSStyleFile cssStyleFile, Point ptRet)
		{
			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			int leftLen= (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,longestLeftColn.toString()+"    ",false,ptRet);
			
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			int singleLen = (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,longestSingleColn.toString(),false,ptRet);
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			if( cmdNReasonCache != null  )
			{
				int singleLen2= (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,cmdNReasonCache.longestSingleColn.toString(),false,ptRet);
				if( singleLen2 > singleLen )
					singleLen = singleLen2;
			}
			int totalLen = leftLen+ (int)CSStyleFile.getMaxTextWidthHeightOfText(rowFontList,longestRightColn.toString()+"    ",false,ptRet);			
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			if( singleLen > totalLen )
			{
				// When the single-column text is wider than left plus right, the left column gets
				// half of the excess, rounded up, and the total grows to the single width. For
				// example, singleLen 100 and totalLen 80 add 10 to leftLen.
				leftLen += (singleLen - totalLen + 1)/2;
				totalLen = singleLen;
			}
			
			// Rounds leftLen*100/totalLen to the nearest integer, with exact halves rounding down.
			// For example, leftLen 31 and totalLen 80 give (3100+39)/80 = 39. The result is then
			// held within 15..85 so that neither column collapses.
			int leftPercent=  ( leftLen*100  + ((totalLen-1)/2))/totalLen;
			if( leftPercent < 15 )
				leftPercent = 15;
			else if( leftPercent > 85 )
				leftPercent = 85;
			
			if( ptRet != null && stdRowHeight < ptRet.y )
				stdRowHeight = ptRet.y;
			
			return leftPercent;
		}
		
		public int getProbeCount()
		{
			return probeNames.size();
		}
		
		public String getProbeHtml( String probeName )
		{
			if( !probeNames.contains(probeName) )
				return null;			
			return parseResultMap.get(probeName);
		}
		
		public synchronized String getProbeID( int probeIndex )
		{
			// Only the upper bound is checked here, so probeIndex must not be negative.
			if( probeIndex < probeNames.size() )
			{
				String name = probeNames.get(probeIndex);
				return name;
			}
			return null;
		}
		
		public synchronized String getProbeHtml( int probeIndex )
		{
			if( probeIndex < probeNames.size() )
			{
				String name = probeNames.get(probeIndex);
				return parseResultMap.get(name);
			}
			return null;
		}
		
		public synchronized boolean hasProbeName( String probeName )
		{
			return  probeNames.contains(probeName);
		}
		
		private int getMinimumTotalHeight()
		{
			int mainTableHeaderHeight = mainTableCount*stdRowHeight * 2;
			
			// Each main table adds two header rows. Probe content reserves 4 extra rows over its
			// tallest probe. For example, 2 main tables, rowHeight 15, totalStd 6 and maxProbe 5
			// give 60 + 9*15 = 195.
			int ret = mainTableHeaderHeight + (Math.max(totalStdRowCount, maxProbeRowCount+4)*stdRowHeight);
			return ret;
		}
		
		public synchronized boolean needRecalculateSize()
		{
			int newMaxLen = getRowMaxLen();
			if( newMaxLen != lastMaxLen )
				return true;
			return (( getMinimumTotalHeight() != lastMinHeight ));
		}
		
		public synchronized void resetLongestStrs()
		{
			longestLeftColn.setLength(0);
			longestRightColn.setLength(0);
			longestSingleColn.setLength(0);
			lastMaxLen = 0;
			lastMinHeight = 0;
		}
		
		public synchronized void externAdviseActualWidth( int actualWidth )
		{
			if( cmdNReasonCache != null )
				cmdNReasonCache.externSetActualWidth(actualWidth-5);
		}
		
		
		public synchronized boolean isSizePrecalculated(String tableId, int probeIndex)
		{
			if( probeIndex >= 0 )
			{
				Set<String> keys = tableInfoMap.keySet();
				String keyEnd = "#"+(probeIndex+1);
				
				for( String key : keys )
				{
					if( key.endsWith(keyEnd) )
					{
						ImmConverterHelpers.HtmlTableInfo tbInfo = tableInfoMap.get(key);
						if( tbInfo != null && tbInfo.preCalculatedWidth > 0 )
							return true;
					}
				}
			}
			else
			{
				String key = tableId+"#0";
				if( tableInfoMap.containsKey(key) )
				{
					ImmConverterHelpers.HtmlTableInfo tbInfo = tableInfoMap.get(key);
					if( tbInfo != null )
						return (tbInfo.preCalculatedWidth > 0);
				}
			}
			
			return false;
		}
		
		public synchronized int getTotalWidth( CSStyleFile cssStyleFile, int paddedTableWidth, Point ptRet)
		{
			int leftPercent = getLeftPercent(cssStyleFile,ptRet);
			
			finalUpdateLogestSingleColStr();
			
			String single = longestSingleColn.toString();
			if( cmdNReasonCache != null && cmdNReasonCache.longestSingleColn.length()>single.length())
				single = cmdNReasonCache.longestSingleColn.toString();
			
			int totalWidth = cssStyleFile.getStdRowMaxWidthHeight(longestLeftColn.toString()+"    ", longestRightColn.toString()+"    ",single,leftPercent,paddedTableWidth,ptRet);
			
			// The row height measured for the full row replaces any height collected in
			// getLeftPercent.
			stdRowHeight = ptRet.y;
			
			int totalHeight = getMinimumTotalHeight();
			
			getPreCalculatedHeightWidth( ptRet );
			if( ptRet.x > 0 )
			{
				if( totalWidth < ptRet.x )
					totalWidth = ptRet.x;
				
				totalHeight += ptRet.y;
			}
			
			// ptRet is reused for output: x carries the total height and y the standard row
			// height, while the width is the return value.
			ptRet.x = totalHeight;
			ptRet.y = stdRowHeight;
			return totalWidth;			
		}
		
	}
	
	public static void main(String[] args) {
	
		CSStyleFile.saveSystemDefaults(Color.white,null);
		CSStyleFile cssStyleFile = CSStyleFile.getStyleFile();
		ConverterCache convCache = new ConverterCache();
		
		String textFilePath = "C:\\work\\BUG_FIXING\\Bug#17827\\StatusWin_OLD - Copy (21).HTML";

		String newFileName = "output";
			int k = textFilePath.lastIndexOf(File.separator);
			if( k>=0 )
			{
				newFileName = textFilePath.substring(k+1);
				k = newFileName.lastIndexOf('.');
				if( k>=0 )
					newFileName = newFileName.substring(0, k);
			}
			
			newFileName += "_out.html";
			
			String oldHMLText = StringUtils.getContentOfTextFile(textFilePath, "<br>");
			StringBuilder outBuffer = convCache.getMainOutBuffer(4096);
			convertIMMLtoHtmlTableJFX( outBuffer, oldHMLText, cssStyleFile, convCache );	
	}
}

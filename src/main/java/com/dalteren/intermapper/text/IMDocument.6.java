package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.util.StringUtils;
import java.awt.Font;
import java.awt.Point;
import java.util.List;
import javax.swing.text.DefaultStyledDocument;

public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {

	private static int[] tempRets;
	private static String[] leftPattens;
	private static String[] rightPattens;
	private static final List<String> extraColnRows;
	private static String SAVED_TABLE_TAG;
	private static String EXTRA_COLN_TAG;

	static int calcMajorityAverage(int[] values, int itemCount, int minRequiredLen,Point ptx)
	{
		int average=0;
		int actualCount=0;
		for(int i=0; i<itemCount; ++i){
			if(values[i]>0){
				average+=values[i];
				++actualCount;
			}
		}
		if(actualCount>0){
			average /= actualCount;
			// Values at or above this bound are dropped as outliers. For 40, 42, 44 and 120 with
			// minRequiredLen 0: average 61, bound 82, so the result is 42 and ptx.x gets 44.
			int upperBound=1+Math.max(minRequiredLen, average*4/3);
			int midCount=0;
			int qualifiedMax=0;
			average=0;
			for(int i=0; i<itemCount; ++i){
				if(values[i]>0 && values[i]<upperBound){
					average+=values[i];
					++midCount;
					if(qualifiedMax<values[i])
						qualifiedMax =values[i];
				}
			}
			// midCount is at least 1 here: the smallest positive value is no more than the floored
			// average, which is below upperBound.
			average /= midCount;
			if(ptx!=null)
				ptx.x =qualifiedMax;
			if(midCount>= itemCount)
				System.out.println("Uniformed lengths:" + average);
		}
		return Math.max(minRequiredLen,average);
	}

	static String getBeforeAlignText(StringBuilder tmpTxtBuilder,String textAfter,Point ptRet)
	{
		String textBefore = "";
		int startIndex=tmpTxtBuilder.indexOf(textAfter.trim());
		int foundInPrevLine=0;
		if(startIndex>=0){
			int lintStart=1+ tmpTxtBuilder.lastIndexOf("\n",startIndex);
			textBefore =tmpTxtBuilder.substring(lintStart,startIndex);
			// When the aligned text starts its line, the head is taken from the previous line up
			// to its first align position plus the spaces after it, and ptRet.y is set to 1.
			if(textBefore.isBlank()){//nothing before it on its line: take the aligned head from the line before
				int preLineEnd = lintStart-1;
				lintStart=1+ tmpTxtBuilder.lastIndexOf("\n",preLineEnd -1);
				if(lintStart>=0) {
					textBefore = tmpTxtBuilder.substring(lintStart,preLineEnd );

					int pos = getFirstAlignPos(textBefore);
					if(pos > 0){
						pos += spacesAfter(textBefore,pos,textBefore.length());
						textBefore = textBefore.substring(0,pos);
						foundInPrevLine=1;
					}
				}
			}
			
		}
		if(ptRet!=null){
			// x is -1 when the text is not found.
			ptRet.x =startIndex;
			ptRet.y =foundInPrevLine;
		}
		return textBefore;
	}
	
	static boolean isLineBreakable(String line)
	{
		// Lines holding either marker, or starting with "[T]", are never broken.
		return line.indexOf("\\2U#")<0 &&  line.indexOf("\\U2#")<0 && !line.startsWith("[T]");
	}

	/*
	* Breaks overly long aligned lines into shorter ones at suitable break characters.
	* Returns the resulting longest line length.
	 */
	static int checkLongAlignedLines(StringBuilder tmpTxtBuilder, List<String> longLines, int[] scratchInts, Font font, int longestLineLen )
	{
		if(longLines!=null && longLines.size()>0){
			final int SAVED_LIST_SIZE =longLines.size();
			int totalLen=0;
			int qualifiedCount=0;
			int runningAvgLen =0;
			int maxLen=0;
			int alignedCount=-1;
			int maxNonbreakableLen=-1;
			int longestLineIndex=-1;

			// scratchInts holds two runs of SAVED_LIST_SIZE ints, so it needs at least twice the
			// list size. The first run holds visible char counts and the second holds align
			// positions.
			initInts(scratchInts,-1);
			//check from last one.
			for(int t= SAVED_LIST_SIZE -1; t>=0; --t) {
				String line=longLines.get(t);
				
				int index=line.startsWith("[T]") ?  0 : getFirstAlignPos(line);
				String textAfter=  index>=0 ?  line.substring(index) : line;
				scratchInts[ SAVED_LIST_SIZE +t]=index>=0? index : 0;
				// Lines shorter than a quarter of the running average are not counted.
				if(textAfter.length()> runningAvgLen /4){
					int charCount = getRealCharsCount(textAfter);
					if(alignedCount<0 && index>0){
						int fullIndex=tmpTxtBuilder.indexOf(textAfter);
						if(fullIndex<0) fullIndex= tmpTxtBuilder.indexOf(textAfter.trim());//can't find aligned
						if(fullIndex>=0){
							int lintStart=1+ tmpTxtBuilder.lastIndexOf("\n",fullIndex);
							String textBefore=tmpTxtBuilder.substring(lintStart,fullIndex);
							alignedCount=getRealCharsCount(textBefore);
						}
					}
					else if(index<=0 && alignedCount>0){
						// Unaligned lines lose the head width so they compare with aligned tails.
						charCount=Math.max(charCount-alignedCount,0);
					}
					if(!isLineBreakable(line) && maxNonbreakableLen<charCount)
						maxNonbreakableLen =charCount;
					if(charCount>0){
						scratchInts[t]=charCount;
						totalLen +=charCount;
						++qualifiedCount;
						runningAvgLen =totalLen/qualifiedCount;
						longestLineIndex=t;
						if(maxLen<charCount)
							maxLen=charCount;
					}
				}
			}
			int calculatedLongLen =alignedCount+ maxLen;
			if(qualifiedCount>0) {
				Point ptRet=grabLocalPoint();
				StringBuilder lineBuilder=grabLocalBuffer();
				Point ptLognest=grabLocalPoint();

				int localAverage = calcMajorityAverage(scratchInts, SAVED_LIST_SIZE,maxNonbreakableLen,ptRet);
				// Example: localAverage 42 and largest kept length 44 give 1+86/2 = 44, which is
				// raised to the floor of 48.
				int bestAvgLen = qualifiedCount<=2 ? 48 : Math.max(48,1+(ptRet.x +localAverage)/2);
				
				// For example, with a largest kept length of 70 and a target of 62, 8 is under
				// min(16, 10), so the target becomes 71 and that line stays whole.
				if(bestAvgLen<ptRet.x && ptRet.x- bestAvgLen<Math.min(16,ptRet.x/7))// longest qualified line is only slightly longer than the target
					bestAvgLen=ptRet.x+1;// don't cut it, set to a higher value.
				
				bestAvgLen=Math.max(maxNonbreakableLen,bestAvgLen);// no shorter than the longest non-breakable line
				bestAvgLen=Math.min(128,bestAvgLen);//cap the target length

				int shortenedLongLen=alignedCount+bestAvgLen;

				for(int t= SAVED_LIST_SIZE -1; t>=0; --t) {
					boolean lineSplitted = false;
					// A line with no align position is measured with its head, so its limit adds
					// alignedCount.
					int initialReqLen= scratchInts[ SAVED_LIST_SIZE +t]<=0? alignedCount+bestAvgLen : bestAvgLen;
					if(scratchInts[t]>initialReqLen && scratchInts[ SAVED_LIST_SIZE +t]>=0){
						String line=longLines.get(t);
						int cutIndex = scratchInts[ SAVED_LIST_SIZE +t];
						String textAfter= cutIndex>0? line.substring(cutIndex) : line;

						if(isLineBreakable(textAfter)){
							int afterTextLen = getRealCharsCount(textAfter);
							if(afterTextLen>bestAvgLen){
								int frontSpaces = spacesAfter(textAfter,0,textAfter.length());
								if(frontSpaces>0)
									textAfter= textAfter.trim();
								String textBefore=getBeforeAlignText(tmpTxtBuilder,textAfter,ptRet);

								int startIndex =ptRet.x;
								if(startIndex>=0){
									boolean applyToFirst = ptRet.y >0;
									int headWidth = getRealCharsWidth(textBefore,font);
									int spaceCount=headWidth / getSpaceWidth(font);
									String insertSpaces = spaceCount>0 ? "\n"+"                                                                                                            ".substring(0,spaceCount) : "\n";
									lineBuilder.setLength(0);
									lineBuilder.append(textAfter);
									int breakIndex1 = breakIntoShortLines(lineBuilder,bestAvgLen,insertSpaces,applyToFirst,frontSpaces,ptLognest);
									if(breakIndex1>0){
										int localLen=alignedCount+ptLognest.x;
										if(shortenedLongLen<localLen)
											shortenedLongLen=localLen;
										lineSplitted=true;
										// The length replaced is that of the trimmed text, which
										// is what getBeforeAlignText searched for.
										tmpTxtBuilder.replace(startIndex,startIndex+textAfter.length(),lineBuilder.toString());
									}
								}
							}
						}
					}
					// Walking from the end keeps removals from shifting indexes not yet visited;
					// the line at longestLineIndex (the lowest index that got a count) stays in
					// the list.
					if(!lineSplitted && t !=longestLineIndex) {
						longLines.remove(t);
					}
				}
				// The result is the smaller of the length before splitting and the longest length
				// after it.
				longestLineLen =shortenedLongLen>0 ? Math.min(calculatedLongLen,shortenedLongLen) : calculatedLongLen;
				// Each grabbed point and buffer is handed back here. They are grabbed and handed
				// back in pairs.
				reusePoint(ptRet);
				reuseBuffer(lineBuilder);
				reusePoint(ptLognest);
			}
		}
		return longestLineLen;
	}

	private static boolean isQualifiedBreak(StringBuilder buffer,int k)
	{
		boolean qualified = false;
		if(k>=0 && k< buffer.length()){
			char cch=buffer.charAt(k);
			if(" .])>,;:-_?[(<\r\n".indexOf(cch)>=0)
				qualified =true;
			if(qualified && k>0 && k+1<buffer.length() && "-:.,".indexOf(cch)>=0 ){
				char ch0=buffer.charAt(k-1);
				char ch1=buffer.charAt(k+1);
				
				if(Character.isDigit(ch0) && Character.isDigit(ch1))// 1.1.1.1
					qualified =false;
				else if(cch==':' && (ch1=='\\' || ch1=='/'))//url or path
					qualified =false;
				else if(cch=='.' && ch0=='*'&& ch1=='*')//masked text like **.**
					qualified =false;
			}
		}
		return qualified;
	}

	/*
	* Finds the next break position after lastBreakIndex, or -1.
	 */
	private static int findBreakPosition(StringBuilder buffer, int lastBreakIndex, int cutOffLineLen)
	{
		int foundIndex=-1;
		// A break needs at least two chars after the target position.
		if(buffer!=null && buffer.length()!=0 && lastBreakIndex +cutOffLineLen+1<buffer.length()){//at least 2 more chars behind the break position
			final int MAX_CHECK_COUNT=Math.max(10,cutOffLineLen /4);
			int targetIndex = lastBreakIndex +cutOffLineLen;
			int slashIndex =buffer.indexOf("\\",lastBreakIndex);
			int RIGHT_CHECK_MAX=MAX_CHECK_COUNT;

			boolean haNoSlash=slashIndex<0;
			if(slashIndex<0 || slashIndex>=targetIndex)// no \ before the target position
				foundIndex =targetIndex;
			else{
				int realCharCount=slashIndex-lastBreakIndex;
				for(int k= slashIndex; k<buffer.length() && foundIndex <0; ++k){
					if(buffer.charAt(k)=='\\'){
						int t=buffer.indexOf("\\",k+1);
						if(t>=0)
							k=t;
						if(t<0 || buffer.indexOf("\\",t+1)<0){//no more \
							// After the last escape pair, the remaining visible chars needed are
							// counted straight on from k.
							foundIndex=k+ (cutOffLineLen - realCharCount);
							realCharCount= cutOffLineLen;//make loop end at next step.
						}
					}
					else if(++realCharCount>= cutOffLineLen){
						foundIndex=k;
						break;
					}
				}
			}

			if(foundIndex>0 && foundIndex+1<buffer.length()){//at least 1 char behind
				boolean leftQualified=false;
				int backCount=0;
				int bkIndex=foundIndex;
				if(!isQualifiedBreak(buffer,foundIndex)){
					while(!leftQualified && bkIndex>lastBreakIndex && backCount<=MAX_CHECK_COUNT && (haNoSlash || buffer.charAt(bkIndex-1)!='\\')){
						--bkIndex;
						++backCount;
						leftQualified=isQualifiedBreak(buffer,bkIndex);
					}
					if(leftQualified)//found back. few check forward
						RIGHT_CHECK_MAX=backCount/2 +1;

					boolean riteQualified=false;
					int ftCount=0;
					int ftIndex=foundIndex;
					while(!riteQualified && ftIndex+1 <buffer.length() && ftCount<=RIGHT_CHECK_MAX && (haNoSlash || buffer.charAt(ftIndex+1)!='\\')){
						++ftIndex;
						++ftCount;
						riteQualified=isQualifiedBreak(buffer,ftIndex);
					}
					if(leftQualified && riteQualified)
						foundIndex=backCount/2<=ftCount?bkIndex:ftIndex;
					else if(leftQualified && !riteQualified)
						foundIndex=bkIndex;
					else if(!leftQualified && riteQualified)
						foundIndex=ftIndex;
				}
				// Break chars after the chosen position are skipped so they end the first line and
				// do not start the next one.
				while(foundIndex<buffer.length() && " .])>,;:-_?\r\n".indexOf(buffer.charAt(foundIndex))>=0)
					++foundIndex;
			}
			// A break at the last char would leave an empty line, so none is reported.
			if(foundIndex+1>=buffer.length()) foundIndex=-1;//at least 1 char after break char. make the break char not in end-char
		}
		return foundIndex;
	}
	
	//get visible char count taking escape sequences into account.
	private static int getRealCharsCount(String buffer)
	{
		int count=0;
		if(buffer!=null && buffer.length()>0){
			int k=buffer.indexOf('\\');//quick check, most lines have no escape
			if(k<0)
				count = buffer.length();
			else {
				count=k;
				for (; k < buffer.length(); ++k) {
					// Text from a backslash through the next backslash is not counted, so
					// "ab\xyz\cd" counts 4.
					if (buffer.charAt(k) == '\\') {
						int t = buffer.indexOf("\\", k + 1);
						if (t >= 0)
							k = t;
						// After the last pair, every remaining char is visible, so the rest is
						// added at once.
						if (t < 0 || buffer.indexOf("\\", t + 1) < 0) {//no more escape sequence, exit
							count += buffer.length() - k - 1;
							k = buffer.length();
						}
					} else {
						++count;
					}
				}
			}
		}
		return count;
	}
	//get visible char count taking escape sequences into account.
	private static int getRealCharsCount(StringBuilder buffer, int start)
	{
		int count=0;
		if(buffer!=null && buffer.length()>0){
			int k=buffer.indexOf("\\", start);
			if(k<0){//quick check, most lines have no escape
				count = buffer.length()-start;
			} else {
				int j=buffer.indexOf("\\",0);
				// If an escape pair starts before start, the scan begins at that first backslash
				// so its closing backslash is not read as an opener. Only chars at or after start
				// are counted.
				if(j>=start)
					count=k-start;
				else
					k=j;

				for (; k < buffer.length(); ++k) {
					if (buffer.charAt(k) == '\\') {
						int t=buffer.indexOf("\\",k+1);
						if(t>=0)
							k=t;
						if(t<0 || buffer.indexOf("\\",t+1)<0) {//no more escape sequence, exit
							count += buffer.length()-Math.max(k+1,start);
							k=buffer.length();
						}
					}
					else if(k>=start){
						++count;
					}
				}
			}
		}
		return count;
	}


	private static void handleExtraRows(StringBuilder immlText, List<String> coln2Rows, int[] scratchInts, Font font)
	{
		String savedLine;
		// Slot 3 of each row is not used.
		final int LOCAL_VALS_PER_ROW=5;//a local 2D array, allocated from scratchInts

		int offset=0;
		int ptIndex =0;
		int maxSpace=0;
		int lastRowIndex =-1;
		StringBuilder lineBuilder =grabLocalBuffer();
		for(int kIndex =0; kIndex<coln2Rows.size(); ++kIndex){
			savedLine=coln2Rows.get(kIndex);
			int t2ndColn=savedLine.indexOf(EXTRA_COLN_TAG);
			boolean stopGroupOfRows=false;
			// This loop also reads the following lines and advances kIndex, so a whole group of
			// tagged rows is handled in one pass of the outer loop.
			while(t2ndColn>=0 && savedLine.indexOf("\\#stats_hdr=")<0 && !stopGroupOfRows && kIndex < coln2Rows.size()){
				//read the row index from the tag
				int tagEnd=savedLine.indexOf("]",t2ndColn+ EXTRA_COLN_TAG.length());
				final String rowIndexStr=savedLine.substring(t2ndColn+ EXTRA_COLN_TAG.length(),tagEnd);
				int rowIndex=StringUtils.strToInt32(rowIndexStr,0);
				// Row indexes in a group must rise by 1 to 3 from the previous row.
				if(lastRowIndex !=-1 && (rowIndex<=lastRowIndex || rowIndex-lastRowIndex >3)){
					// row index went back or jumped too far: this group of rows ends here.
					stopGroupOfRows=true;
					continue;
				}

				String prefix=savedLine.substring(0,t2ndColn);
				String secondColn=savedLine.substring(tagEnd+1);
				int index=immlText.indexOf(secondColn,offset);
				if(index>0){//valid.
					int lineStart=1+ immlText.lastIndexOf("\n",index);
					int firstColnLen=index-lineStart;
					int lineEnd= StringUtils.positiveMin(immlText.indexOf("\n",index),immlText.length());
					String fullLine=immlText.substring(lineStart,lineEnd);
					int matchInLineAt=fullLine.lastIndexOf(prefix,firstColnLen);
					if(matchInLineAt>=0){ // the row's prefix is in the matched line
						lineBuilder.setLength(0);
						lineBuilder.append(secondColn);
						// tempRets[4] and tempRets[5] are read after this call.
						if(scanZeroSlashLine(lineBuilder,0,font,tempRets,null,0,null)>0){
							String firstColn=fullLine.substring(0,firstColnLen);
							String rightPatt=":"+ rightPattens[tempRets[5]];
							lineBuilder.insert(0,firstColn);
							int j=lineBuilder.indexOf(rightPatt, firstColnLen);
							String column12Text=lineBuilder.substring(0,j);
							scratchInts[ptIndex+0]=lineStart+ firstColnLen;//0. second column start
							scratchInts[ptIndex+1]=lineEnd;//1. line end
							scratchInts[ptIndex+2]=getRealCharsWidth(column12Text,font);//2. width without align-spaces
							scratchInts[ptIndex+4]=tempRets[4];//4. row alignment index
							if(maxSpace<scratchInts[ptIndex+2])
								maxSpace=scratchInts[ptIndex+2];

							ptIndex +=LOCAL_VALS_PER_ROW;
						}
					}
				}
				lastRowIndex =rowIndex;

				if(kIndex +1<coln2Rows.size()){
					savedLine=coln2Rows.get(kIndex+1);
					t2ndColn= savedLine.indexOf(EXTRA_COLN_TAG);
					stopGroupOfRows = t2ndColn == -1;
					++kIndex;
				}
			}

			// Padding needs at least two rows in the group.
			if(ptIndex > LOCAL_VALS_PER_ROW){
				int spaceWidth=getSpaceWidth(font);
				// Rounds to the nearest space, with exact halves rounding down. With a space 6
				// wide, a gap of 3 adds no space and a gap of 4 adds one.
				int smallHalfSpace=spaceWidth/2-1;//strictly less the 50%.
				// Rows are padded from the last one back, so inserting spaces into a later line
				// never shifts the stored offsets of rows earlier in immlText.
				for(ptIndex -=LOCAL_VALS_PER_ROW; ptIndex >=0; ptIndex -=LOCAL_VALS_PER_ROW){
					//pad each row's second column to the widest one
					if( scratchInts[ptIndex +2]<maxSpace){
						int left=scratchInts[ptIndex +0];
						int right=scratchInts[ptIndex +1];
						int diff=maxSpace-scratchInts[ptIndex +2];
						int spaces= spaceWidth>1? ((diff+smallHalfSpace)/ spaceWidth) : diff;
						if(spaces>0){
							final String frontPatten=leftPattens[scratchInts[ptIndex +4]];//row left aligned, middle aligned ,right aligned. etc
							lineBuilder.setLength(0);
							lineBuilder.append(immlText.substring(left,right));
							int j=lineBuilder.indexOf(frontPatten);
							if(j>=0){
								lineBuilder.insert(j+ frontPatten.length(),"                                                                                                            ".substring(0,spaces));
								immlText.replace(left,right,lineBuilder.toString());
							}
						}
					}
				}
				lastRowIndex=-1;
				// With the for loop's increment, the line that ended the group is read again as
				// the start of a new group.
				--kIndex;//re-examine the line that ended the group
			}

			ptIndex =0;
		}
		reuseBuffer(lineBuilder);

		for(int k=0; k< extraColnRows.size(); ++k){
			savedLine=coln2Rows.get(k);
			if(savedLine.startsWith(SAVED_TABLE_TAG)){
				// The saved table tag in the text is replaced by the table text saved after it.
				int tagEnd=savedLine.indexOf("]\n",SAVED_TABLE_TAG.length())+ ("]\n".length());
				String tableTag=savedLine.substring(0,tagEnd);
				int index=immlText.indexOf(tableTag);
				if(index>=0){
					String tableText=savedLine.substring(tagEnd)+"\n";
					immlText.replace(index,index+ tableTag.length(),tableText);
				}
			}
		}
	}


	/*
	* Breaks the text into lines of about lineLen chars. Text that already holds line breaks
	* is handled row by row. Returns the first break index, or -1.
	 */
	private static int breakIntoShortLines(StringBuilder buffer, int lineLen, String insertSpaces, boolean apply1stLine, int frontSpaces, Point ptx)
	{
		if(ptx!=null){
			// -1 means no break was made.
			ptx.x =-1;
			ptx.y =-1;
		}
		int firstBreak =-1;
		if(buffer.indexOf("\n")<0 && buffer.indexOf("\r")<0){
			firstBreak = breakIntoShortLinesSimple(buffer, lineLen, insertSpaces, apply1stLine, frontSpaces,ptx);
		}
		else{// text already has line breaks: break each long row separately
			StringBuilder localBuffer=grabLocalBuffer();
			Point ptLocal=grabLocalPoint();
			int offset=0;
			int longestLen=-1;
			// A "\r\n" pair yields an empty entry, which the blank check skips.
			String[] subrows= buffer.toString().split("[\r\n]");
			for(int k=0; k<subrows.length; ++k){
				if(subrows[k]!=null && !subrows[k].isBlank()){
					if(subrows[k].length()>lineLen){
						localBuffer.setLength(0);
						localBuffer.append(subrows[k]);
						boolean localApplyFirst=apply1stLine&& k ==0;
						int breakIndex=breakIntoShortLinesSimple(localBuffer, lineLen, insertSpaces,localApplyFirst,frontSpaces,ptLocal);
						if(breakIndex>=0){
							if(firstBreak <0)
								firstBreak = breakIndex;
							int index=buffer.indexOf(subrows[k],offset);
							if(index>=0){
								buffer.replace(index,index+ subrows[k].length(),localBuffer.toString());
							}
							longestLen = Math.max(lineLen,ptLocal.x);
						}
						// The offset moves past the rewritten row and its line break.
						offset+=localBuffer.length()+1;
					}
					else{
						longestLen = Math.max(lineLen,subrows[k].length());
						offset+=subrows[k].length()+1;
					}
				}
			}
			if(ptx!=null)
				ptx.x =longestLen;
			reuseBuffer(localBuffer);
			reusePoint(ptLocal);
		}
		return firstBreak;
	}


}

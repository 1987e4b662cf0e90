package com.dalteren.xml;

import com.dalteren.io.BufferedReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Simple stream based XML reader that provides string manipulation
 * and bulk append services to SAX parsers.
 **/

public class XMLSourceReader
	extends	BufferedReader
	implements XMLSource {
	/**
	 * Reused for every word and grown by 32 chars at a time. getWord returns this array, valid up
	 * to getWordLength.
	 */
	private char[] word = new char[128];
	private int wordLen = 0;
	private boolean EOF = false;

	public XMLSourceReader(Reader input) {
		super(input);
	}

	public XMLSourceReader(Reader input, int size) {
		super(input, size);
	}

	/**
	 * Appends a character to the word buffer, growing it by 32 chars when full.
	 */
	public final void appendToWord(char c) {
		int oldLen = wordLen++;
		if (wordLen > word.length) {
			char[] newWord = new char[word.length + 32];
			System.arraycopy(word, 0, newWord, 0, oldLen);
			word = newWord;
		}
		word[oldLen] = c;
	}

	public final boolean atEndOfStream() {
		// EOF alone is not enough; buffered characters remain until pos reaches count.
		return EOF && pos >= count;
	}

	public boolean atEndOfBuffer() {
		return pos >= buf.length;
	}

	public final int getPosition() {
		return pos;
	}

	public final XMLString getString(int start, int end) {
		int len = end - start;
		return new XMLString(buf, start, len);
	}

	public final char[] getWord() {
		return word;
	}

	public final int getWordLength() {
		return wordLen;
	}

	public final void pushBack() {
		--pos;
	}

	public final boolean readName(int wordOffset) throws IOException {
		this.wordLen = wordOffset;
		char ch = 0;
		// Refills when the buffer runs out. The first non-name character is left unread.
		while ((pos < count || !cannotFill())
			&&
			(Character.isLetterOrDigit(ch = buf[pos])
			|| ch == '.'        // Period
			|| ch == '_'        // Underscore
			|| ch == ':'	   // Colon
			|| ch == '-'        // Hyphen
		)) {
			appendToWord(ch);
			++pos;
		}
		return pos < count;
	}

	public final boolean readWord(int wordOffset, char c) throws IOException {
		this.wordLen = wordOffset;
		char ch = 0;
		// Consumes the terminator c, which is not added to the word; returns false when the stream
		// ends first.
		while ((pos < count || !cannotFill()) && c != (ch = buf[pos++])) {
			appendToWord(ch);
		}
		return c == ch;
	}

	public final void setWordLength(int len) {
		this.wordLen = len;
	}

	/**
	 * Skips content up to the next '<' or '&'.
	 * @return false if the end of the stream is reached.
	 * @throws IOException
	 */
	public final boolean siftContent() throws IOException {
		if (pos >= count && cannotFill()) {
			return false;
		} else {
			char ch;
			while
				((ch = buf[pos]) != '<' && ch != '&'
				&& ++pos < count) {
			}
		}
		return pos < count;
	}

	public final boolean skipTo(char c) throws IOException {
		while ((pos < count || !cannotFill()) && c != buf[pos]) {
			++pos;
		}
		// Consumes c as well.
		return ((pos++) < count);
	}

	public final boolean skipWhitespace() throws IOException {
		// Any character at or below ' ', control characters included, counts as whitespace.
		while ((pos < count || !cannotFill()) && ' ' >= buf[pos]) {
			++pos;
		}
		return pos < count;
	}

	public final char unsafeRead() throws IOException {
		return buf[pos++];
	}

	/**
	 * Records whether the underlying reader has reached the end of the stream.
	 */
	protected int readImpl(char[] chars, int start, int len) throws IOException {
		int n = super.readImpl(chars, start, len);
		EOF = (n < 0);
		return n;
	}

	/**
	 * True when fill added nothing to read.
	 */
	private final boolean cannotFill() throws IOException {
		super.fill();
		return pos >= count;
	}
}

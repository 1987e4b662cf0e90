package com.dalteren.xml;

import java.io.IOException;

/**
 * A character source with a reusable word buffer. The read methods fill the word from wordOffset
 * and report whether data remains.
 */
public interface XMLSource {
	public void appendToWord(char c);
	public boolean atEndOfStream();
	public boolean atEndOfBuffer();
	public int getPosition();
	public XMLString getString(int start, int end);
	public char[] getWord();
	public int getWordLength();
	public void pushBack();
	public int read() throws IOException;
	public boolean readName(int wordOffset) throws IOException;
	public boolean readWord(int wordOffset, char c) throws IOException;
	public void setWordLength(int len);
	/**
	 * Skips content up to the next '<' or '&'.
	 * @return false if the end of the stream is reached.
	 * @throws IOException
	 */
	public boolean siftContent() throws IOException;
	public boolean skipTo(char c) throws IOException;
	public boolean skipWhitespace() throws IOException;
	/**
	 * Reads without checking for the end of the buffer.
	 */
	public char unsafeRead() throws IOException;
}

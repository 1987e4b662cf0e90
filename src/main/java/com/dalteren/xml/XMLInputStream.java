package com.dalteren.xml;

import com.dalteren.io.BufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Objects that extend this class will consume XML, but should be able to buffer
 * enough of the XML to simply copy it and save it if desired.
 *
 */
public class XMLInputStream extends BufferedInputStream implements XMLSource {

    private char[] word = new char[128];
    private int wordLen = 0;
    private boolean EOF = false;

    public XMLInputStream(InputStream input) {
        super(input);
    }

    public XMLInputStream(InputStream input, int size) {
        super(input, size);
    }

    public boolean atEndOfBuffer() {
        // Compares with the buffer's capacity, not with count, so this can be false while no bytes
        // remain buffered.
        return pos >= buf.length;
    }

    /**
     * Returns <code>true</code> if <code>pos >= count</code> AND the underlying
     * object returned <b>-1</b> since the last time that the <code>read(byte[],  int,  int)</code>
     * method was dispatched. Otherwise, returns false.<br><br>This method and
     * <code>atEndOfBuffer</code> are similar, except this method knows the truth
     * about the underlying stream. <code>atEndOfBuffer</code> may return false
     * when this method would return true because <code>atEndOfBuffer</code> is
     * speculating that the underlying stream has more bytes to yield. Code
     * using this class depends on <code>count</code> to know where to stop
     * consuming information; so <code>pos</code> will only advance until
     * <code>count</code> is reached, and <code>count</code>, in turn, will only
     * change after a successful <code>read(byte[],  int,  int)</code> invocation.
     * Thus checking if <code>pos>=count</code> may not be right.
     * @return <b>true</b> if <code>pos >= count</code> AND the underlying
     *         object returned <b>-1</b> since the last time that the <code>
     *         read(byte[],  int,  int)</code> method was dispatched. Otherwise,
     *         returns false
     */
    public final boolean atEndOfStream() {
        return EOF && pos >= count;
    }

    public final void pushBack() {
        // Precondition: the byte before pos is still in the buffer, which means no refill has
        // happened since it was read.
        pos--;
    }

    private final boolean cannotFill() throws IOException {
        fill();
        // True when no unread byte is buffered even after trying to refill.
        return pos >= count;
    }

    /**
     * Use this method with care. This method creates a new object each time
     * it's called, and it copies the data for that object.
     * @param start first character to copy into the object.
     * @param end first character NOT to copy into the object.
     * @return the parts of this InputStream that start at <code>start</code>
     *         in the byte array, and ends before <code>end</code> in the
     *         byte array.
     */
    public final XMLString getString(int start, int end) {
        int len = end - start;
        if (word.length < len) {
            char[] newWord = new char[len];
            System.arraycopy(word, 0, newWord, 0, word.length);
            word = newWord;
        }
        for (int i = 0; i < len; i++) {
            word[i] = (char)(0xFF & buf[start + i]);
        }
        return new XMLString(word, 0, len);
    }

    public final void setWordLength(int len) {
        wordLen = len;
    }

    public final int getPosition() {
        return pos;
    }

    public final boolean readWord(int wordOffset, char c) throws IOException {
        char ch;
        wordLen = wordOffset;
        ch = 0;
        // The first wordOffset chars of the word are kept. The delimiter c is consumed but not
        // added to the word. The method returns false when the stream ends before c is found.
        while ((pos < count || !cannotFill()) && (c != (ch = (char)(0xFF & buf[pos++])))) {
            appendToWord(ch);
        }
        return c == ch;
    }

    public final char unsafeRead() throws IOException {
        // There is no bounds check and no refill here, so the caller must make sure that pos <
        // count.
        return (char)(0xFF & buf[pos++]);
    }

    /**
     * Advances past the specified char and returns true, unless the end
     * of the stream is reached before that char (in which case it
     * returns false).
     */
    public final boolean skipTo(char c) throws IOException {
        while ((pos < count || !cannotFill()) && (c != buf[pos])) {
            pos++;
        }
        // The post-increment consumes the found char.
        return pos++ < count;
    }

    /**
     * Returns <code>true</code> if there are interesting characters
     * after advancing the current position in the input
     * through whitespace (having incremented <code>pos</code>) or by
     * advancing to the end of the stream (and zero incrementing
     * <code>pos</code>).
     */
    public final boolean skipWhitespace() throws IOException {
        // Every byte from 0 to 32 counts as whitespace, control characters included.
        while ((pos < count || !cannotFill()) && (32 >= (0xFF & buf[pos]))) {
            pos++;
        }
        return pos < count;
    }

    public final boolean readName(int wordOffset) throws IOException {
        char ch;
        wordLen = wordOffset;
        ch = 0;
        // Name chars are letters, digits, '.', '_', ':' and '-'. The first other char stops the
        // loop and is not consumed.
        while ((pos < count || !cannotFill()) && (Character.isLetterOrDigit(
                ch = (char)(0xFF & buf[pos])) || (ch == '.') || (ch == '_') || (ch == ':') || (ch == '-'))) {
            appendToWord(ch);
            pos++;
        }
        return pos < count;
    }

    public final char[] getWord() {
        return word;
    }

    public final int getWordLength() {
        return wordLen;
    }

    public final void appendToWord(char c) {
        int oldLen = wordLen++;
        if (wordLen > word.length) {
            // The word grows by 32 chars at a time and keeps its first oldLen chars.
            char[] newWord = new char[word.length + 32];
            System.arraycopy(word, 0, newWord, 0, oldLen);
            word = newWord;
        }
        word[oldLen] = c;
    }

    public final boolean siftContent() throws IOException {
        // Refills only when nothing is buffered on entry. The loop then scans only buffered bytes.
        if (pos >= count) {
            if (cannotFill()) {
                return false;
            }
        }
        char ch;
        do {
            ch = (char)(0xFF & buf[pos]);
            if ((ch == '<') || (ch == '&')) {
                break;
            }
        } while (++pos < count);
        return pos < count;
    }

    /**
     * Only the source changes. Buffered bytes, pos and the EOF flag are kept.
     */
    public void setInputStream(InputStream input) {
        in = input;
    }

    public InputStream getInputStream() {
        return in;
    }



    /**
     * Equivalent to <code>super.readImpl(b,  off,  len)</code>, but it
     * notes whether the underlying stream returned -1 (last invocation).
     */
    protected int readImpl(byte[] b, int off, int len) throws IOException {
        int n = super.readImpl(b, off, len);
        // Every read resets the flag, so a later successful read clears an earlier end-of-stream.
        EOF = (n < 0);
        return n;
    }
}

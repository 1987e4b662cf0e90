package com.dalteren.io;

import java.io.IOException;
import java.io.Reader;

/**
*
* <code>BufferedReader</code> buffers characters read from a Reader and
* gives access to its internal buffer.
*
**/
public class BufferedReader extends Reader
{
    protected Reader in;

    /**
     * The buffer. Emptied (set to null) when the stream is closed.
     */
    protected char buf[];

    /**
     * The number of valid characters in the buffer.
     * This value is initialized to 0, indicating that no chars
     * have been read into buffer yet.
     */
    protected int count;

    /**
     * The buffer position at which the next read will occur
     */
    protected int pos;

    /**
     * Value of <code>pos</code> at the time of the last <code>mark</code> call
     * (-1 if there is no current mark).
     */
    protected int markpos = -1;

    /**
     * Value of <code>marklimit</code> set at the time of the last
     * <code>mark</code> call
     */
    protected int marklimit = 0;

    /**
     * Special value for <code>markpos</code>. Indicates that there is no
     * current mark.
     */
    protected static final int UNMARKED = -1;

    /**
     * Special value for <code>markpos</code>. Indicates that a mark has been
     * invalidated.
     */
    protected static final int INVALIDATED = -2;

    /**
    * Largest number of valid characters the buffer has held.
    **/
    protected int maxCount;

    /**
     * Default character-buffer size ( = 8Kbyte )
     */
    protected static final int defaultCharBufferSize = 8192;


    /**
     * Creates a buffering character-input stream that uses an input buffer of
     * the specified size.
     *
     * @param  in  A Reader
     * @param  sz  Input-buffer size
     *
     * @exception IllegalArgumentException If <tt>sz</tt> is <= 0
     */
    public BufferedReader(Reader in, int sz) {
        // Reader(Object) throws NullPointerException for a null lock, so in must not be null.
        super(in);
        if (sz <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        this.in = in;
        buf = new char[sz];
        maxCount = 0;
        count = 0;
        pos = 0;
    }

    /**
     * Creates a buffering character-input stream that uses a default-sized input
     * buffer.
     *
     * @param  in  A Reader
     */
    public BufferedReader (Reader in)
    {
       this(in, defaultCharBufferSize);
    }

    /** Checks to make sure that the stream has not been closed */
    protected void ensureOpen() throws IOException {
        // A null in is the closed marker set by close.
        if (in == null)
            throw new IOException("Stream closed");
    }

    /**
     * Fills the input buffer, taking the mark into account if it is valid.
     */
    protected void fill() throws IOException {
        // cpos is the first index that must be kept: the mark if it lies before pos, otherwise
        // pos.
        final int cpos = markpos > UNMARKED && markpos < pos ? markpos : pos;

        // The buffer is rearranged only once full; until then new characters are appended after
        // count.
        if (count >= buf.length) {
            if (cpos > 0) {
                if (cpos < count) {
                    final int sz = count-cpos;
                    // Example: count 8192, mark 100, pos 8192: characters 100..8191 move to the
                    // front, markpos becomes 0, and pos and count become 8092.
                    System.arraycopy(buf, cpos, buf, 0, sz);
                    if (markpos > 0) markpos -= cpos;
                    pos -= cpos;
                    count = sz;
                } else {
                    // Nothing before count needs keeping, so the buffer is emptied.
                    if (markpos > 0)
                        markpos = 0;
                    count = 0;
                    pos = 0;
                }
            } else if (markpos <= UNMARKED) {
                // Full, nothing consumed and no mark: returns without reading.
                return;
            } else if (buf.length >= marklimit) {
                // Reading has passed marklimit, so the mark is dropped and reset will fail.
                markpos = UNMARKED;	/* Mark too large to save, so invalidate it */
                count = 0;
                pos = 0;
            } else {
                // The buffer doubles, capped at marklimit: 8192 with limit 20000 grows to 16384,
                // then 20000.
                int nsz = count*2;
                if (nsz > marklimit)
                    nsz = marklimit;
                char[] nbuf = new char[nsz];
                System.arraycopy(buf, 0, nbuf, 0, count);
                buf = nbuf;
            }
        }
        final int n = readImpl(buf, count, buf.length - count);
        // An end-of-stream -1 leaves count unchanged, so callers see pos >= count.
        if (n > 0)
           count += n;
        // maxCount is the high-water mark used by getFullBuffer.
        if (count > maxCount) maxCount = count;
    }

    /**
     * Reads a single character.
     *
     * @return     int
     *               The character read, or -1 if the end of the stream has
     *               been reached
     */
    public int read () throws IOException
    {
        ensureOpen();
        if (pos >= count) {
            fill();
            if (pos >= count)
            return -1;
        }
        // The char widens to 0..65535, so it never clashes with -1.
        return buf[pos++];
    }

    /**
     * Reads characters into a portion of an array, reading from the underlying
     * stream if necessary.
     */
    protected int read1(char[] cbuf, int off, int len) throws IOException {
        // The buffer is bypassed only when it is drained and no mark needs the data.
        if (pos >= count) {
            /* If the requested length is at least as large as the buffer, and
               if there is no mark/reset activity, do not bother to copy the
               bytes into the local buffer.  In this way buffered streams will
               cascade harmlessly. */
            if (len >= buf.length && markpos <= UNMARKED) {
                return readImpl(cbuf, off, len);
            }
            fill();
        }
        if (pos >= count) return -1;
        final int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, cbuf, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads characters into a portion of an array, reading from the underlying
     * stream while it is ready.
     */
    public int read (char cbuf[], int off, int len) throws IOException
    {
        ensureOpen();
        // The (off + len) < 0 test catches int overflow of the sum.
        if ((off < 0) || (off > cbuf.length) || (len < 0) ||
        ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        int n = read1(cbuf, off, len);
        if (n <= 0) return n;
        // Further reads happen only while in.ready(), so after the first chunk the call returns
        // instead of blocking.
        while (n < len && in.ready()) {
            final int n1 = read1(cbuf, off + n, len - n);
            if (n1 <= 0) break;
            n += n1;
        }
        return n;
    }

    /**
     * Skips characters.
     */
    public long skip (long n) throws IOException
    {
        if (n < 0L)
            throw new IllegalArgumentException("skip value is negative");
        ensureOpen();
        // r counts characters still to skip; buffered characters are used first, and the result is
        // below n only at end of stream.
        long r = n;
           while (r > 0) {
            if (pos >= count)
                fill();
            if (pos >= count)
                break;
            final long d = (long)(count - pos);
            if (r <= d) {
                pos += r;
                r = 0;
                break;
            }
            else {
            r -= d;
                pos = count;
            }
        }
        return n - r;
    }

    /**
     * Tells whether this stream is ready to be read.  A buffered character
     * stream is ready if the buffer is not empty, or if the underlying
     * character stream is ready.
     */
    public boolean ready () throws IOException
    {
        return (pos < count) || in.ready();
    }

    /**
     * Tells whether this stream supports the mark() operation, which it does.
     */
   @Override
   public boolean markSupported () {
        return true;
    }

    /**
     * Marks the present position in the stream.  Subsequent calls to reset()
     * will attempt to reposition the stream to this point.
     *
     * @param  limit  Limit on the number of characters that may be
     *                read while still preserving the mark.  After
     *                reading this many characters, attempting to
     *                reset the stream may fail.
     */
   @Override
   public void mark (int limit) throws IOException {
        if (limit < 0) {
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
        ensureOpen();
        marklimit = limit;
        // markpos indexes buf, so fill keeps everything from it onward until marklimit is passed.
        markpos = pos;
    }

    /**
     * Resets the stream to the most recent mark.
     *
     * @exception  IOException  If the stream has never been marked,
     *                          or if the mark has been invalidated
     */
    public void reset () throws IOException
    {
        ensureOpen();
        // UNMARKED and INVALIDATED are both negative, so either fails here.
        if (markpos >= 0)
            pos = markpos;
        else
            throw new IOException((markpos == INVALIDATED) ? "Mark invalid"
                                                           : "Stream not marked");
    }

    /**
     * Closes the stream and releases any system resources associated with
     * it.  Once the stream has been closed, further read(),
     * mark(), or reset() invocations will throw an IOException.
     * Closing a previously-closed stream, however, has no effect.
     *
     * @exception  IOException  If an I/O error occurs
     */
   @Override
   public void close () throws IOException {
        // A second close returns at once because in is already null.
        if (in == null)
            return;
        in.close();
        in = null;
        buf = null;
    }

    /**
     * Returns the current position withing the buffer.
     *
     * @return int. Current position within buffer.
    **/
    public int getPositionInBuffer ()
    {
       // The index moves whenever fill shifts the buffer contents.
       return pos;
    }

    /**
    * Returns the current buffer size. The size of the buffer
    * actually being read. Will be less than <code>maxCount</code> in most cases.
    *
    * @return int. Current size of buffer.
    * @see #getFullBuffer
    * @see #getBuffer
    **/
    public int getCurrentBufferSize ()
    {
       return count;
    }

    /**
    * Returns the buffer from [0, count], containing what was actually
    * read as opposed to the entire size of the buffer.
    *
    * @return char[]. The internal buffer that holds characters.
    * @see #getFullBuffer
    * @see #getCurrentBufferSize
    **/
    public char[] getBuffer ()
    {
       return getBufferContents(count);
    }

    /**
    * Returns the buffer up to the largest number of characters it
    * has held, not only the contents currently valid.
    *
    * @return char[]. The internal buffer that holds characters.
    * @see #getBuffer
    * @see #getCurrentBufferSize
    **/
    public char[] getFullBuffer ()
    {
       // Characters between count and maxCount are left over from earlier fills.
       return getBufferContents(maxCount);
    }

    /**
    * Reads bytes from the input stream and stores them into
    * buffer <code>chars</code> starting at <code>start</code>.
    * This method blocks until some input is available.
    *
    * @param  chars The buffer into which the data is read.
    * @param  start The start offset of the data.
    * @param  len   The maximum number of bytes to read.
    *
    * @return int
    *             The total number of bytes read into the buffer, or
    *             <code>-1</code> if there is no more data because the end of
    *             the stream has been reached.
    *
    * @exception  IOException  If an I/O error occurs.
    * @see Reader#read(char[], int, int)
    **/
    protected int readImpl (char[] chars, int start, int len) throws IOException
    {
       // fill and read1 both read through here, so a subclass can change the source by overriding
       // it.
       return in.read(chars, start, len);
    }

    /**
    * Function that returns the buffer contents, up to <code>bufLen</code>.
    *
    * @param bufLen int. Determines how much of the buffer is to be returned.
    * @return char[]. An array containing contents of <tt>buf</tt>.
    **/
    private char[] getBufferContents (int bufLen)
    {
       // Returns a copy, so changes to it do not reach the reader; bufLen must not exceed
       // buf.length, and this must not be called after close.
       final char[] bufCopy = new char[bufLen];
       System.arraycopy(buf, 0, bufCopy, 0, bufLen);
       return bufCopy;
    }
}

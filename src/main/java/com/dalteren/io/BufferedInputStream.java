/*
 * Buffers bytes from an underlying stream, supports mark and reset, and exposes the buffer's
 * state: read position, valid count, and a copy of everything the buffer has held. Every read of
 * the underlying stream goes through readImpl. fill() calls it for buffered reads, and read1()
 * calls it for large unmarked reads that bypass the buffer. fill() appends after count until the
 * buffer is full, so bytes already read stay in place, which getFullBuffer relies on. Only a full
 * buffer is compacted, restarted or grown. setInputStream swaps the underlying stream without
 * dropping buffered bytes.
 */
package com.dalteren.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
*
* <code>BufferedInputStream</code> buffers bytes read from an InputStream and
* gives access to its internal buffer. It is the byte twin of
* {@link BufferedReader}: every read of the underlying stream goes through
* {@link #readImpl}, so a subclass can watch or change it.
*
**/
public class BufferedInputStream extends FilterInputStream
   implements FilterableInputStream
{
    /**
     * The buffer. Emptied (set to null) when the stream is closed.
     */
    protected byte buf[];

    /**
     * The number of valid bytes in the buffer.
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
    * Largest number of valid bytes the buffer has held.
    **/
    protected int maxCount;

    /**
     * Default byte-buffer size ( = 8Kbyte )
     */
    protected static final int defaultBufferSize = 8192;


    /**
     * Creates a buffering input stream that uses an input buffer of
     * the specified size.
     *
     * @param  in  An InputStream
     * @param  sz  Input-buffer size
     *
     * @exception IllegalArgumentException If <tt>sz</tt> is <= 0
     */
    public BufferedInputStream (InputStream in, int sz)
    {
        super(in);
        if (sz <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        buf = new byte[sz];
    }

    /**
     * Creates a buffering input stream that uses a default-sized input
     * buffer.
     *
     * @param  in  An InputStream
     */
    public BufferedInputStream (InputStream in)
    {
       this(in, defaultBufferSize);
    }

    /** Checks to make sure that the stream has not been closed */
    protected void ensureOpen () throws IOException
    {
        if (in == null)
            throw new IOException("Stream closed");
    }

    /**
     * Fills the input buffer, taking the mark into account if it is valid.
     * The buffer is rearranged only once it is full; until then new bytes
     * are appended after <code>count</code>.
     */
    protected void fill () throws IOException
    {
        // cpos is the first byte that must be kept: the mark when it is valid and behind pos,
        // otherwise the read position.
        final int cpos = markpos > UNMARKED && markpos < pos ? markpos : pos;

        // Only a full buffer is rearranged; otherwise new bytes go after count.
        if (count >= buf.length) {
            if (cpos > 0) {
                if (cpos < count) {
                    final int sz = count-cpos;
                    // Moves the kept bytes to the front. Example: buffer length 8, count 8, mark
                    // 3, pos 6. Bytes 3..7 move to 0..4, markpos becomes 0, pos 3 and count 5,
                    // leaving 3 free slots to fill.
                    System.arraycopy(buf, cpos, buf, 0, sz);
                    if (markpos > 0) markpos -= cpos;
                    pos -= cpos;
                    count = sz;
                } else {
                    // Nothing at or after cpos remains to keep, so the buffer starts over at 0.
                    if (markpos > 0)
                        markpos = 0;
                    count = 0;
                    pos = 0;
                }
            } else if (markpos <= UNMARKED) {
                // The buffer is full and nothing has been read from it, so there is no room and
                // nothing to add.
                return;
            } else if (buf.length >= marklimit) {
                // The mark is at 0 and the buffer already spans marklimit bytes, so the mark is
                // given up and the buffer reused from 0.
                markpos = UNMARKED;	/* Mark too large to save, so invalidate it */
                count = 0;
                pos = 0;
            } else {
                // Doubles the buffer, capped at marklimit, so the bytes since the mark are kept.
                // Example: count 8 and marklimit 12 give a 12-byte buffer.
                int nsz = count*2;
                if (nsz > marklimit)
                    nsz = marklimit;
                byte[] nbuf = new byte[nsz];
                System.arraycopy(buf, 0, nbuf, 0, count);
                buf = nbuf;
            }
        }
        // A return of -1 or 0 leaves count unchanged; callers detect end of data by pos still
        // being at count.
        final int n = readImpl(buf, count, buf.length - count);
        if (n > 0)
           count += n;
        // maxCount only grows, so after a compaction or a restart, the slots up to maxCount still
        // hold older bytes.
        if (count > maxCount) maxCount = count;
    }

    /**
     * Reads a single byte.
     *
     * @return     the byte read (0 to 255), or -1 if the end of the stream
     *             has been reached
     */
    public int read () throws IOException
    {
        ensureOpen();
        if (pos >= count) {
            fill();
            if (pos >= count)
            return -1;
        }
        // Masking gives 0 to 255, so a byte of 0xFF is not mistaken for end of stream.
        return buf[pos++] & 0xff;
    }

    /**
     * Reads bytes into a portion of an array, reading from the underlying
     * stream if necessary.
     */
    protected int read1 (byte[] b, int off, int len) throws IOException
    {
        if (pos >= count) {
            /* A request at least as large as the buffer, with no mark to keep,
               goes straight to the underlying stream. */
            if (len >= buf.length && markpos <= UNMARKED) {
                // Reading straight into the caller's array skips a copy. With a mark set, bytes
                // must pass through the buffer so that reset can return to them.
                return readImpl(b, off, len);
            }
            fill();
        }
        // pos still at count after fill() means the underlying stream gave nothing, either at end
        // of stream or because it returned 0.
        if (pos >= count) return -1;
        final int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads bytes into a portion of an array, reading from the underlying
     * stream while it has bytes available.
     */
    public int read (byte b[], int off, int len) throws IOException
    {
        ensureOpen();
        if ((off < 0) || (off > b.length) || (len < 0) ||
        ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        int n = read1(b, off, len);
        if (n <= 0) return n;
        // The first chunk may block. Later chunks are read only while the underlying stream
        // reports bytes available, so the call does not block again once it has data.
        while (n < len && in.available() > 0) {
            final int n1 = read1(b, off + n, len - n);
            if (n1 <= 0) break;
            n += n1;
        }
        return n;
    }

    /**
     * Skips bytes, buffered ones first.
     */
    public long skip (long n) throws IOException
    {
        ensureOpen();
        if (n <= 0L)
            return 0L;
        long r = n;
        // Skipped bytes are read into the buffer and passed over, refilling as needed. The count
        // returned is smaller than n when the stream ends first.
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
            r -= d;
            pos = count;
        }
        return n - r;
    }

    /**
     * Returns the number of buffered bytes plus those the underlying stream
     * can give without blocking.
     */
    public int available () throws IOException
    {
        ensureOpen();
        // in.available() counts only the bytes not yet buffered.
        return (count - pos) + in.available();
    }

    /**
     * Tells whether this stream supports the mark() operation, which it does.
     */
    public boolean markSupported ()
    {
        return true;
    }

    /**
     * Marks the present position in the stream. Subsequent calls to reset()
     * reposition the stream to this point while no more than
     * <code>limit</code> bytes have been read.
     */
    public void mark (int limit)
    {
        marklimit = limit;
        // Nothing is copied here; fill() keeps the bytes the mark needs once the buffer runs out
        // of room.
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
        // fill() sets markpos to UNMARKED when the mark outgrows marklimit, so reset fails after
        // that.
        if (markpos < 0)
            throw new IOException("Resetting to invalid mark");
        pos = markpos;
    }

    /**
     * Closes the stream and the underlying stream. Closing a
     * previously-closed stream has no effect.
     */
    public void close () throws IOException
    {
        if (in == null)
            return;
        in.close();
        in = null;
        // in set to null is what ensureOpen checks. The buffer is dropped too, so getFullBuffer
        // must be called before close.
        buf = null;
    }

    /**
     * Return underlying InputStream.
     */
    public InputStream getInputStream ()
    {
        return in;
    }

    /**
     * Set the underlying input stream. Buffered bytes are kept.
     */
    public void setInputStream (InputStream input)
    {
        in = input;
    }

    /**
     * Returns the current position within the buffer.
    **/
    public int getPositionInBuffer ()
    {
       return pos;
    }

    /**
    * Returns the number of valid bytes in the buffer.
    **/
    public int getCurrentBufferSize ()
    {
       return count;
    }

    /**
    * Returns a copy of the buffer up to the largest number of bytes it
    * has held, not only the bytes currently valid.
    **/
    public byte[] getFullBuffer ()
    {
       // The copy is maxCount bytes long and can exceed count; the slots between count and
       // maxCount hold bytes from before the last compaction or restart.
       final byte[] bufCopy = new byte[maxCount];
       System.arraycopy(buf, 0, bufCopy, 0, maxCount);
       return bufCopy;
    }

    /**
    * Reads bytes from the underlying input stream into <code>b</code>.
    * This method blocks until some input is available. fill() and read1()
    * both read through here.
    *
    * @return the number of bytes read, or <code>-1</code> at the end of the
    *         stream.
    **/
    protected int readImpl (byte[] b, int off, int len) throws IOException
    {
       // Both fill() and read1() read through here, so an override sees every byte read, whether
       // it goes into the buffer or straight into the caller's array.
       return in.read(b, off, len);
    }
}

package com.dalteren.io;

import com.dalteren.CDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
*
* <code>Base64InputStream</code> decodes Base64 text read from an input
* stream or a reader.
*
**/
public class Base64InputStream extends AbstractFilterableInputStream
{
   /**
   * Base64 chunk size. Size of main buffer used in decoding and grouping
   * input bytes.
   **/
   private static final int CHUNK_SIZE = 4;

   /**
   * byte buffer used in fill.
   **/
   private final byte[] byteBuffer = new byte[CHUNK_SIZE];

   /**
   * char buffer used in fill.
   **/
   private final char[] charBuffer = new char[CHUNK_SIZE];

   /**
    * temp is the one-byte buffer read() passes through read(byte[],int,int); b holds the bits
    * carried into the next output byte; pos indexes the next character in the chunk, or is -1 once
    * input has ended.
    */
   private final byte[] temp = new byte[1];
   private Reader reader;
   private byte b;
   private int pos;
   private boolean useCharBuffer;

   public Base64InputStream()
   {
      super();
   }

   public void setInputStream (InputStream in)
   {
      resetFilter(in, null);
   }

   public void setReader (Reader reader)
   {
      resetFilter(null, reader);
   }

   private void resetFilter (InputStream in, Reader reader)
   {
      super.setInputStream(in);
      this.reader = reader;
      // Only one source is active at a time, and useCharBuffer selects the reader over the stream.
      useCharBuffer = (reader != null);
      // Clearing b and setting pos to CHUNK_SIZE drops any half-decoded quartet and makes the next
      // read fetch a fresh chunk from the new source.
      b = 0;
      pos = CHUNK_SIZE;
   }

   public boolean isOpen ()
   {
      // pos becomes -1 after '=' padding or at end of input, and stays so until a new source is
      // set.
      return pos >= 0;
   }

   /**
    * Skips n bytes of input from thie input stream. In this case,
    * skipping is not supported.
    *
    * @param n the number of bytes to be skipped.
    * @return  the actual number of bytes skipped.
   **/
   @Override
   public long skip (long n) throws IOException
   {
      // Always reports 0 and consumes nothing.
      return 0;
   }

   /**
    * Returns the number of bytes that can be read (or skipped) from
    * this input stream without blocking by the next caller of a method
    * for this input stream.
    *
    * @return     the number of bytes that can be read from this input
    * stream without blocking.
    *
    * @throws     IOException  if an I/O error occurs.
   **/
   public int available () throws IOException
   {
      // Counts characters of the current chunk not yet consumed, not decoded bytes; 0 after the
      // end.
      return pos >= 0 ? CHUNK_SIZE - pos : 0;
   }


   /**
   * Closes the filter and any wrapped filters.
   *
   * @exception IOException  if an I/O error occurs.
   **/
   @Override
   public void close () throws IOException
   {
      CDebug.warn("Base64InputStream", "Base64InputStream closing.");
      // Closes whichever source is set, but pos is left unchanged.
      if (in != null)
      {
         in.close();
         CDebug.warn("Base64InputStream", "Base64InputStream InputStream closed.");
      }

      if (reader != null)
      {
         reader.close();
         CDebug.warn("Base64InputStream", "Base64InputStream Reader closed.");

      }
   }


   public void mark (int limit)
   {
      // Only the underlying source is marked; the chunk buffers, pos and b are not saved with it.
      if (useCharBuffer)
      {
         try
         {
            reader.mark(limit);
         }
         catch (IOException io)
         {
            /** reader does not support mark. **/
            throw new UnsupportedOperationException(io.getMessage());
         }
      } else
      {
         in.mark(limit);
      }
   }

   /**
   * Resets input stream to last mark.
   **/
   public void reset () throws IOException
   {
      if (useCharBuffer)
      {
         reader.reset();
      } else
      {
         in.reset();
      }
   }

   public boolean markSupported ()
   {
      return (useCharBuffer) ? reader.markSupported() : in.markSupported();
   }

   /**
   * Reads the next chunk of encoded input once the current one is used up.
   * Returns 0 after a new chunk was read, -1 at end of input, and pos
   * unchanged while the current chunk is not used up.
   **/
   private int fill () throws IOException
   {
      if (pos >= CHUNK_SIZE)
      {
         final boolean chars = useCharBuffer;
         int len;

         // A single read may return fewer characters than asked, so the loop repeats until the
         // chunk holds all four.
         for (int p = 0; p < CHUNK_SIZE; p += len)
         {
            if (chars)
            {
               len = reader.read(charBuffer, p, CHUNK_SIZE - p);
            } else
            {
               len = in.read(byteBuffer, p, CHUNK_SIZE - p);
            }

            // A chunk cut short by end of input is dropped, and the caller stores -1 in pos.
            if (len == -1)
                return -1;
         }
         // The caller stores this 0 in pos, so decoding starts at the chunk's first character.
         return 0;
      }
      return pos;
   }

   /**
   * Reads byte from open stream.
   *
   * @return byte read from open stream, or -1 if no byte could be read.
   *
   * @exception IOException if an I/O error occurs.
   **/
   public int read () throws IOException
   {
      // Masking keeps a data byte of 0xFF from being returned as -1.
      return read(temp, 0, 1) > 0 ? (temp[0] & 0xff) : -1;
   }

   /**
   * Reads bytes from open stream.
   *
   * @param out  buffer to be filled.
   * @param off  offset into <tt>out</tt> buffer.
   * @param len  maximum number of bytes to be read.
   *
   * @return     number of bytes read.
   *
   * @exception  IOException  If an I/O error occurs.
   **/
   public int read (byte[] out, int off, int len) throws IOException
   {
      /* Check for a fill first (to see if a decoded byte is already in the
      * buffer. */
      if ((pos = fill()) < 0)
         return -1;


      /* End index in the out buffer. */
      len += off;

      // pos is both the index in the chunk and the sextet's place in its quartet, and b keeps
      // leftover bits, so a quartet split across calls resumes where it stopped.
      char c = 0;
      int t = off;
      decode:
      for (; t < len && (c = readChar()) != '='; )
      {
         if (c >= Base64Util.BASE64.length || Base64Util.BASE64[c] >= '@')
         {
            if (!skipChar()) { pos = -1; break decode; }
            continue;
         }
         c = Base64Util.BASE64[c];
         // Example: sextets 19, 22, 5, 46 give b = 76, then byte 77 with b = 6, byte 97 with b =
         // 64, and byte 110.
         switch (pos++)
         {
            case 0:
               b = (byte)(c << 2);
               continue;
            case 1:
               out[t++] = (byte)(b | (c >> 4));
               b = (byte)(c & 0xf);
               continue;
            case 2:
               out[t++] = (byte)((b << 4) | (c >>> 2));
               b = (byte)(c << 6);
               continue;
            case 3:
               out[t++] = (byte)(b | c);
               // A full quartet has produced three bytes; the next chunk is fetched at once, and
               // end of input ends the loop.
               if ((pos = fill()) < 0) break decode;
         }
      }

      // The loop stops at '=' without consuming it; seeing it here marks the stream ended, so
      // later reads return -1.
      if (pos >= 0 && readChar() == '=')
         pos = -1;

      return t - off;
   }

   /**
    * Drops the character at pos, moves the rest of the chunk down and reads
    * one more character into the last slot. Returns false at end of input.
   **/
   private boolean skipChar () throws IOException
   {
      int n;
      do
      {
         if (useCharBuffer)
         {
            System.arraycopy(charBuffer, pos + 1, charBuffer, pos, CHUNK_SIZE - 1 - pos);
            n = reader.read(charBuffer, CHUNK_SIZE - 1, 1);
         } else
         {
            System.arraycopy(byteBuffer, pos + 1, byteBuffer, pos, CHUNK_SIZE - 1 - pos);
            n = in.read(byteBuffer, CHUNK_SIZE - 1, 1);
         }
      } while (n == 0 && pos == CHUNK_SIZE - 1);
      return n > 0;
   }

   /**
    * Read character from input buffer.
    * Does not advance buffer position.
   **/
   protected final char readChar ()
   {
      // pos must lie in 0..3 here.
      return (useCharBuffer) ? charBuffer[pos] : (char)byteBuffer[pos];
   }

}//end Base64InputStream

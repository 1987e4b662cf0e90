package com.dalteren.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
* <code>Base64Writer</code> takes Base64 encoded characters and writes the
* decoded bytes to an OutputStream.
*
**/
public final class Base64Writer extends Writer
{
   private OutputStream outStream;
   private final String cache;
   // Decoding state carried between calls to write, so quartets may span calls.
   private byte b = 0, group = 0;

    /**
    * Create a new Base64Writer
    *
    * @param cachePath path where files are written.
   **/
   public Base64Writer (String cachePath)
   {
      if (cachePath != null)
      {
         File f = new File(cachePath);
         // The result of mkdirs is not checked, so a missing directory shows up only when a file
         // is opened.
         f.mkdirs();
         cache = f.getPath();
      } else
         cache = "";
   }

   public File setFile (String filename) throws IOException
   {
      // Both paths are made canonical so ".." parts and symbolic links are resolved before the
      // check.
      final File base = new File(cache, ".").getCanonicalFile();
      final File target = new File(cache, filename);
      // Path.startsWith compares whole name elements, so a sibling such as "cache2" is not taken
      // as inside "cache".
      if (!target.getCanonicalFile().toPath().startsWith(base.toPath()))
         throw new IOException("File name outside of cache directory: " + filename);
      return setFile(target);
   }

   public File setFile (File f) throws IOException
   {
      setOutputStream(new FileOutputStream(f));
      return f;
   }

   public void setOutputStream (OutputStream os) throws IOException
   {
      // The writer owns its output stream: the previous one is flushed and closed before being
      // replaced.
      if (outStream != null)
      {
         outStream.flush();
         outStream.close();
      }

      outStream = os;
   }

   /**
   *
    * @param data buffer of characters to write.
    * @param off offset into data.
    * @param len number of characters to write.
   **/
   public final void write (char[] data, int off, int len) throws IOException
   {
      if (outStream == null)
         throw new NullPointerException("outStream is null in Base64.write");

      final char[] in = data;
      final int end = off + len;
      // Four characters give at most three bytes, e.g. 8 characters need 6 bytes and 3 characters
      // need 2.
      final byte[] out = new byte[(len+3)*3/4];
      char c;
      int size = 0;
      // group and b are fields, so a trailing partial quartet is kept for the next call.

      for (int t = off; t < end; t++)
      {
         // '=' ends decoding for the rest of this call.
         if (in[t] == '=') { group = 0; break; }
         c = Base64Util.BASE64[in[t]];
         if (c >= '@') continue;
         switch (group++)
         {
            case 0:
               b = (byte)(c << 2);
               break;
            case 1:
               out[size++] = (byte)(b | (c >> 4));
               b = (byte)(c & 0xf);
               break;
            case 2:
               out[size++] = (byte)((b << 4) | (c >>> 2));
               b = (byte)(c << 6);
               break;
            case 3:
               out[size++] = (byte)(b | c);
               group = 0;
               break;
         }
      }
      outStream.write(out, 0, size);

   }

   /**
   * Copies the input stream unchanged to the output stream, then
   * flushes and closes it.
   **/
   public void rawWrite (InputStream in) throws IOException
   {
      if (outStream == null)
         throw new NullPointerException("outStream is null in Base64.rawWrite");

      final byte[] in_buf = new byte[1024];
      int len;

      while ((len = in.read(in_buf)) >= 0)
         outStream.write(in_buf, 0, len);

      // The output stream is closed after copying, so another must be set before the next write;
      // in is left open.
      flush();
      close();
   }

   /**
    * Flushes the stream.
   **/
   public final void flush () throws IOException
   {
      if (outStream != null)
         outStream.flush();
   }

   /**
    * Closes the stream.
   **/
   public final void close () throws IOException
   {
      if (outStream != null)
      {
         outStream.close();
         // Clearing the field makes a second close do nothing and later writes throw.
         outStream = null;
      }
   }

}//end Base64Writer

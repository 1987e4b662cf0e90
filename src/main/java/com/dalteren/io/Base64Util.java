/*
 * Encodes bytes or streams to Base64 text and decodes Base64 text back. An instance also routes
 * the Base64 content of server-sent elements to a destination. A caller registers a one-time
 * redirect for a file name with redirectFile, then calls setOutputFile. That call takes the
 * redirect out of the map, or falls back to a sanitized name in the cache directory, and points
 * the single Base64Writer at the result. getInputStream wraps a stream or reader so that only the
 * element's Base64 characters reach the decoder, stopping at the next tag. Every access to the
 * redirect map locks on the map.
 */
package com.dalteren.io;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.IMJFileDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
*
* <code>Base64Util</code> encodes and decodes Base64 text. An instance
* decodes the Base64 content of elements sent by a server into files of a
* cache directory, or into the file or stream a caller redirected the
* named file to.
*
**/
public class Base64Util
{
   /**
   * Decode table indexed by character: the 6-bit value of a Base64
   * character, or '@' for any other character.
   **/
   public static final char[] BASE64 = new char[256];

   /**
    * Every slot starts at '@', then the 64 alphabet characters get the values 0 to 63. All of
    * those are below '@' (64), which is why isBase64Char needs only a single < '@' test.
    */
   static
   {
      Arrays.fill(BASE64, '@');
      final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      for (int i = 0; i < alphabet.length(); i++)
         BASE64[alphabet.charAt(i)] = (char)i;
   }

   /** Encoded bytes are read in groups of 3, so only the last group is padded. **/
   private static final int ENCODE_CHUNK = 3 * 1024;

   /**
    * The one writer all files of this instance go through; setOutputFile retargets it for each
    * file.
    */
   private final Base64Writer writer;

   /** File name to the File or OutputStream its content goes to; each entry is used once. **/
   private final Map<String, Object> redirects = new HashMap<>();

   /**
   * @param cachePath directory of the files written when no redirection
   *        is set.
   **/
   public Base64Util (String cachePath)
   {
      writer = new Base64Writer(cachePath);
   }

   //--------------------------------------------------------------------------
   // Static encoding and decoding

   public static String encode (byte[] data) throws IOException
   {
      return encode(new ByteArrayInputStream(data));
   }

   public static String encode (InputStream in) throws IOException
   {
      final StringWriter out = new StringWriter();
      encode(in, out);
      return out.toString();
   }

   /**
   * Writes the Base64 text of everything <code>in</code> gives to
   * <code>out</code>, without line breaks. Neither stream is closed.
   **/
   public static void encode (InputStream in, Writer out) throws IOException
   {
      final Base64.Encoder encoder = Base64.getEncoder();
      // The buffer length is a multiple of 3, so every full chunk encodes without '=' padding and
      // the pieces join into one valid Base64 text. Example: 3,074 bytes give a 3,072-byte chunk
      // (4,096 characters) and a 2-byte chunk (4 characters ending in '=').
      final byte[] buf = new byte[ENCODE_CHUNK];
      int n;
      // readNBytes blocks until the buffer is full or the stream ends, so only the last chunk can
      // be short. A short chunk is copied so that the encoder sees exactly n bytes.
      while ((n = in.readNBytes(buf, 0, buf.length)) > 0)
         out.write(encoder.encodeToString(n == buf.length ? buf : Arrays.copyOf(buf, n)));
   }

   /**
   * Encodes with the alternate alphabet ('-' and '_' for '+' and '/'),
   * which can stand in a URL.
   **/
   public static String encodeAlt (byte[] data)
   {
      return Base64.getUrlEncoder().encodeToString(data);
   }

   public static byte[] decode (String data)
   {
      return decode(data.toCharArray());
   }

   /**
   * Decodes Base64 text. Characters outside the alphabet are skipped and
   * the first '=' ends the data.
   **/
   public static byte[] decode (char[] data)
   {
      // Sized for 3 bytes per 4 characters; the stream grows if it needs more.
      final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
      int bits = 0, nbits = 0;
      for (char c : data)
      {
         // Padding ends the data, so anything after the first '=' is ignored, even valid Base64.
         if (c == '=') break;
         if (!isBase64Char(c)) continue;
         // bits holds the low bits not yet written and nbits their count; each character adds 6
         // bits, and a byte is taken once 8 or more are present. Example: "TWE=" gives T=19, W=22,
         // E=4. After T and W there are 12 bits; the top 8 give 'M' (77) and 4 stay. E brings the
         // count to 10; the top 8 give 'a' (97) and 2 stay. Then '=' stops the loop.
         bits = (bits << 6) | BASE64[c];
         nbits += 6;
         if (nbits >= 8)
         {
            nbits -= 8;
            out.write(bits >> nbits);
            // Keeps only the bits not yet written, at most 6, so the shift never overflows.
            bits &= (1 << nbits) - 1;
         }
      }
      return out.toByteArray();
   }

   public static boolean isBase64Char (char c)
   {
      // The length check keeps characters above 255 from indexing past the table; they count as
      // non-Base64.
      return c < BASE64.length && BASE64[c] < '@';
   }

   /**
   * Turns a name given by a server into a local file name: path
   * separators and characters that file systems refuse become '_'.
   **/
   public static String processFileName (String name)
   {
      final StringBuilder result = new StringBuilder(name);
      for (int i = 0; i < result.length(); i++)
      {
         final char c = result.charAt(i);
         // Control characters and the listed characters each become '_', and the name keeps its
         // length. Example: "a/b:c" becomes "a_b_c".
         if (c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0)
            result.setCharAt(i, '_');
      }
      return result.toString();
   }

   /**
   * Shows the save dialog and opens the chosen file for writing.
   *
   * @return null when no file was chosen; otherwise the File, followed by
   *         an OutputStream to it when the file could be opened.
   **/
   public static Object[] getWritableFile (IMJFileDialog chooser)
   {
      chooser.setVisible(true);
      final File file = chooser.getPathFile();
      if (file == null)
         return null;
      try
      {
         // On success the caller owns the stream and must close it. When opening fails, only the
         // File is returned, so a length-1 array marks an unwritable choice and null marks a
         // cancelled dialog.
         return new Object[] { file, new FileOutputStream(file) };
      }
      catch (IOException err)
      {
         CDebug.warn("Base64Util", "Cannot open " + file + " for writing.", err);
         return new Object[] { file };
      }
   }

   //--------------------------------------------------------------------------
   // Decoding of files sent by a server

   /** The content of the next file named <code>filename</code> goes to <code>file</code>. **/
   public void redirectFile (String filename, File file)
   {
      synchronized (redirects)
      {
         // A newer redirect for the same name replaces one that has not been used yet.
         redirects.put(filename, file);
      }
   }

   /** The content of the next file named <code>filename</code> goes to <code>out</code>. **/
   public void redirectFile (String filename, OutputStream out)
   {
      synchronized (redirects)
      {
         redirects.put(filename, out);
      }
   }

   /** Decodes the Base64 text of the current element of <code>in</code>. **/
   public InputStream getInputStream (InputStream in)
   {
      final Base64InputStream input = new Base64InputStream();
      // The filter passes only Base64 characters and '=' and reports end of stream at the next
      // '<', so decoding stops at the end of the element.
      input.setInputStream(new ContentInputStream(in));
      return input;
   }

   /** Decodes the Base64 text of the current element of <code>reader</code>. **/
   public InputStream getInputStream (Reader reader)
   {
      final Base64InputStream input = new Base64InputStream();
      input.setReader(new ContentReader(reader));
      return input;
   }

   public Base64Writer getFileWriter ()
   {
      return writer;
   }

   /**
   * Points the file writer at the destination of <code>filename</code>:
   * its redirection, else the file of that name in the cache directory.
   *
   * @return the OutputStream the file was redirected to, else the File
   *         written.
   **/
   public Object setOutputFile (String filename) throws IOException
   {
      final Object target;
      synchronized (redirects)
      {
         // Using remove rather than get makes each redirect one-time: a second file with the same
         // name goes to the cache directory.
         target = redirects.remove(filename);
      }
      if (target instanceof OutputStream)
      {
         // The stream is handed to the writer as is; returning it lets the caller tell this case
         // from the File case.
         writer.setOutputStream((OutputStream)target);
         return target;
      }
      if (target instanceof File)
         return writer.setFile((File)target);
      // Without a redirect, the server's name is sanitized first, so it cannot put path separators
      // into the cache path.
      return writer.setFile(processFileName(filename));
   }

   //--------------------------------------------------------------------------
   // Element content

   /**
   * Gives the Base64 characters and '=' of an element's text; it ends
   * before the '<' of the next tag, which stays unread in the source.
   **/
   private static final class ContentInputStream extends FilterInputStream
   {
      ContentInputStream (InputStream in)
      {
         super(in);
      }

      public int read () throws IOException
      {
         int c;
         do
         {
            // Marking before every read lets a '<' be pushed back, so the next tag stays in the
            // source for the XML reader; the source must support mark and reset.
            in.mark(1);
            c = in.read();
            if (c == '<')
            {
               in.reset();
               return -1;
            }
         } while (c >= 0 && c != '=' && !isBase64Char((char)c));
         return c;
      }

      public int read (byte[] b, int off, int len) throws IOException
      {
         int n = 0, c;
         while (n < len && (c = read()) >= 0)
            b[off + n++] = (byte)c;
         // Returns -1 only when a non-empty request read nothing. A '<' met partway through gives
         // a short count, and the next call returns -1.
         return (n == 0 && len > 0) ? -1 : n;
      }
   }

   /** The Reader twin of ContentInputStream. **/
   private static final class ContentReader extends FilterReader
   {
      ContentReader (Reader in)
      {
         super(in);
      }

      /**
       * Same filtering as ContentInputStream.read, applied to chars.
       */
      public int read () throws IOException
      {
         int c;
         do
         {
            in.mark(1);
            c = in.read();
            if (c == '<')
            {
               in.reset();
               return -1;
            }
         } while (c >= 0 && c != '=' && !isBase64Char((char)c));
         return c;
      }

      public int read (char[] b, int off, int len) throws IOException
      {
         int n = 0, c;
         while (n < len && (c = read()) >= 0)
            b[off + n++] = (char)c;
         return (n == 0 && len > 0) ? -1 : n;
      }
   }

}//end Base64Util

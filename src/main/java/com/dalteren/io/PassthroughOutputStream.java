package com.dalteren.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * <code>PassthroughOutputStream</code> allows multiple clients to
 * assign a single client as a drain to this OutputStream. This PassthroughOutputStream
 * can be used in conjunction with blocking i/o.
 *
 **/
public class PassthroughOutputStream extends OutputStream
{
   private OutputStream drain;
   private boolean closed = false;

   /**
    * Writes a byte to this OutputStream, drain permitting.
    *
    * @param b byte. Writes a byte.
    *
    * @throws IOException if the output stream is closed.
   **/
   public void write (int b) throws IOException
   {
      // Blocks until a drain is set; the write itself runs outside this object's lock.
      OutputStream out = getDrain();
      out.write(b);
   }

   /**
    * Writes an array of bytes to this OutputStream, drain
    * permitting.
    *
    * @param b byte[]. A byte array, written to this OutputStream.
    *
    * @throws IOException if the output stream is closed.
   **/
   public void write (byte[] b) throws IOException
   {
      OutputStream out = getDrain();
      out.write(b);
   }

   /**
    * Writes an array of bytes of size <code>len</code> to this
    * OutputStream, drain permitting.
    *
    * @param b byte[]. A byte array, written to this OutputStream.
    * @param off offset of the starting region of the byte array.
    * @param len written regions of the byte array.
    *
    * @throws IOException if the output stream is closed.
   **/
   public void write (byte[] b, int off, int len) throws IOException
   {
      OutputStream out = getDrain();
      out.write(b, off, len);
   }

   /**
    * Flush the output stream, drain permitting.
   **/
   public void flush () throws IOException
   {
      OutputStream out = getDrain();
      out.flush();
   }

   /**
    * Closes the OutputStream.
    *
    * @exception IOException  if an I/O error occurs.
   **/
   public synchronized void close () throws IOException
   {
      // The drain itself is not closed; notifyAll lets blocked writers fail and blockUntilClosed
      // return.
      closed = true;
      drain = null;
      this.notifyAll();
   }

   /**
    * Block until the PassthroughOutputStream closes, or until
    * interrupted.
   **/
   public synchronized void blockUntilClosed ()
   {
      try
      {
         // An interrupt ends the wait early, and the interrupt status is not restored.
         while (!closed)
            this.wait();
      } catch (InterruptedException e) {}
   }

   /**
    * Called by a client wishing to be the next drain.
   **/
   public synchronized void setDrain (OutputStream drain)
   {
      // drain is cleared only by close, so after one successful call every later call throws.
      if (this.drain != null)
         throw new IllegalStateException("PassthroughOutputStream already has a" +
                                         " drain.");

      this.drain = drain;
      this.notifyAll();
   }

   private synchronized OutputStream getDrain () throws IOException
   {
      if (closed)
         throw new IOException("Stream is closed.");

      // The loop repeats after spurious wakeups; interrupts are ignored, so a writer waits until
      // setDrain or close.
      while (drain == null && !closed)
      {
         try
         {
            this.wait();
         } catch (InterruptedException ie) {}
      }

      // A close during the wait ends it here.
      if (closed)
         throw new IOException("Stream was closed before drain connected.");

      return drain;
   }

}//end PassthroughOutputStream

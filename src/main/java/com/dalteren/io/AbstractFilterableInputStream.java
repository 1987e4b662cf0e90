package com.dalteren.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
*
* <code>AbstractFilterableInputStream</code> filters an input stream, and can
* have the input stream changed dynamically.
* Subclasses can implement useful filters.
*
**/
public class AbstractFilterableInputStream extends FilterInputStream
   implements FilterableInputStream
{
   /**
   * Create a filter around <code>in</code>.
   *
   * @param      in   the input stream to supply all operations.
   **/
   public AbstractFilterableInputStream (InputStream in)
   {
      super(in);
   }

   /**
   * Create a filter.
   *
   * @see        #setInputStream
   **/
   public AbstractFilterableInputStream ()
   {
      // Nothing is wrapped yet, so every FilterInputStream operation fails until setInputStream
      // supplies a stream.
      super(null);
   }

   /**
   * Return underlying InputStream.
   *
   * @return     Underlying InputStream.
   **/
   public InputStream getInputStream ()
   {
      return this.in;
   }

   /**
   * Set the input stream.
   *
   * @param      in   the input stream to supply all operations.
   **/
   public void setInputStream (InputStream in)
   {
      // The previous stream is replaced without being closed; it stays the caller's to close.
      this.in = in;
   }

}//end AbstractFilterableInputStream

package com.dalteren.io;

import java.io.InputStream;

/**
*
* <code>FilterableInputStream</code> is an input stream filter whose
* underlying input stream can be read and replaced.
*
**/
public interface FilterableInputStream
{
   /**
   * Return underlying InputStream.
   *
   * @return     Underlying InputStream.
   **/
   public InputStream getInputStream ();

   /**
   * Set the input stream.
   *
   * @param      in   the input stream to supply all operations.
   **/
   public void setInputStream (InputStream in);

}//end FilterableInputStream

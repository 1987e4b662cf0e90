package com.dalteren.io;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
*
* The <code>InflaterInputStreamFilter</code> is an InflaterInputStream that
* exposes its underlying InputStream and Inflater.
*
**/
public class InflaterInputStreamFilter extends InflaterInputStream
{
   public InflaterInputStreamFilter(InputStream in, Inflater inf, int size)
   {
      // size is the input buffer size and must be positive; inf is the one getInflater returns.
      super(in,inf,size);
   }

   /**
    * Get underlying InputStream, used to inflate data.
    * @return InputStream that is being inflated.
   **/
   public InputStream getInputStream()
   {
      return in;
   }

   /**
    * Get Inflater that is inflating data.
    * @return Inflater that is being used.
   **/
   public Inflater getInflater()
   {
      // Its counters and finished state follow this stream's progress.
      return inf;
   }

}//end InflaterInputStreamFilter

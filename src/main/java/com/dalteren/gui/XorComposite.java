package com.dalteren.gui;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The <code>XorComposite</code> performs a bitwise XOR of the pixels in
 * the source with the pixels in the destination.
 * <p>
 * Note that the alpha of the destination is kept unchanged.
 * </p>
 *
 */
public class XorComposite implements Composite
{
   /**
    * The one and only <code><code>XorComposite</code></code> instance.
    */
   private static final XorComposite INSTANCE = new XorComposite();

   /**
    * Use <code>getInstance()</code> to instantiate a new
    * <code>XorComposite</code>.
    */
   protected XorComposite()
   {
      // its empty - we can create this object
   }
   /**
    * Obtains the one and only instance of this <code>Composite</code>.
    * @return the one and only instance of this <code>Composite</code>
    */
   public static XorComposite getInstance()
   {
      // One shared instance serves all callers because it holds no state; a fresh context is
      // created for each compositing call.
      return ( INSTANCE );
   }
   /**
    * Creates and returns a new <code>XorCompositeContext</code> used to
    * perform the compositing operation.
    * @param srcColorModel that ignored by this composite operation
    * @param dstColorModel that ignored by this composite operation
    * @return the context in which to perform the compositing operation
    */
   public CompositeContext createContext (
      final ColorModel srcColorModel,
      final ColorModel dstColorModel,
      final RenderingHints hints )
   {
      // Color models and hints are ignored, so the result depends only on how the raster samples
      // are laid out.
      return ( new XorCompositeContext() );
   }
   /**
    * The <code>XorCompositeContext</code> class XORs the color data of
    * the source into the destination, keeping the destination's alpha.
    */
   private static class XorCompositeContext implements CompositeContext
   {
      /**
       * Creates a context for the XOR operation.
       */
      public XorCompositeContext()
      {
         // do nothing at this point
      }
      /**
       * Performs the operation of XORing the source with the destination
       * possibly modifying the destination.
       * @param src The <code>Raster</code> that is used as the source of
       * color and alpha data for the compositing operation
       * @param dstIn The first source for color and alpha data to be used in
       * the compositing operation
       * @param dstOut The location to store the result of the XORing
       */
      public void compose (
         final Raster src, final Raster dstIn, final WritableRaster dstOut )
      {
         // getPixels returns every band of every pixel interleaved into one array, e.g. four
         // entries per pixel for a four-band raster.
         int[] srcPix = src.getPixels(
            src.getMinX(), src.getMinY(),
            src.getWidth(), src.getHeight(), (int[]) null
         );
         int[] dstPix = dstIn.getPixels(
            dstIn.getMinX(), dstIn.getMinY(),
            dstIn.getWidth(), dstIn.getHeight(), (int[]) null
         );

         int srcBands = src.getNumBands();
         int dstBands = dstIn.getNumBands();
         int colorBands = Math.min( 3, Math.min( srcBands, dstBands ) );
         // get the smallest pixel count
         int len = Math.min( srcPix.length / srcBands, dstPix.length / dstBands );
         // Each pass handles one pixel: up to the first three bands are XORed with the source and
         // any further band (such as alpha last) keeps the destination value. For
         // example, a source sample of 0xFF over a destination sample of 0x0F gives 0xF0.
         for ( int i = 0; i < len; i++ )
         {
            // bitwise color XOR
            for ( int b = 0; b < colorBands; b++ )
            {
               dstPix[ i * dstBands + b ] ^= srcPix[ i * srcBands + b ];
            }
         }

         // dstOut receives the samples read from dstIn, so the two rasters are expected to share
         // size and band layout.
         dstOut.setPixels(
            dstOut.getMinX(), dstOut.getMinY(),
            dstOut.getWidth(), dstOut.getHeight(), dstPix
         );
      }
      /**
       * Free context resources.  Nothing to nullify.
       */
      public void dispose()
      {
         // do nothing
      }
   }
}

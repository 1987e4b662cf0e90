package com.dalteren.gui.animation;

/**
 * Defines a time limited animation path that starts slowly, speeds up and
 * slows down again towards the end, following an arctangent curve.
 */
public class SlowInSlowOutPath extends TimeLimitedAnimationPath
{
   /**
    * sigmoidX moves across this range over the full duration, which matches the span of 20 used in
    * getTangentStep.
    */
   private static final float MIN_TANGENT = -10.0f;
   private static final float MAX_TANGENT = 10.0f;

   private float sigmoidX = MIN_TANGENT;

   /**
    * Creates a nonlinear animation path from the start x and y location
    * to the end x,y with the spcified duration.
    * @param sx the start x location
    * @param sy the start y location
    * @param ex the end x location
    * @param ey the end y location
    * @param time the time in milliseconds that the animation takes
    */
   public SlowInSlowOutPath ( final int sx, final int sy,
                              final int ex, final int ey, final long time )
   {
      super( sx, sy, ex, ey, time );
   }
   /**
    * Calculates the next step along the path.
    */
   public void calculateNextStep ()
   {
      final long currentTime = System.currentTimeMillis();
      if ( hasNextStep( currentTime ) )
      {
         // get x predicated from timing
         float tangentStep = getTangentStep( currentTime - startTime );
         // sigmoidX advances by the fraction of time elapsed since the last call times 20, e.g.
         // 10% of the duration adds 2.
         sigmoidX = sigmoidX + tangentStep;

         // calculate sigmoid function value
         float percentDone = (float) ( Math.atan( 0.5 * sigmoidX ) /
                                       Math.PI * 1.08f + 0.5 );

         // calculate x,y location
         int newX;
         int newY;
         // The curve is atan(0.5·s)/π·1.08 + 0.5: about 0.028 at s = −10, 0.5 at 0 and 0.972 at
         // 10. It stays below 0.99 within the range, so moving forward finishes by sigmoidX
         // passing MAX_TANGENT.
         if ( percentDone >= 0.99f  ||
              ( forwards ?
                   ( sigmoidX > MAX_TANGENT ) :
                   ( sigmoidX < MIN_TANGENT ) ) )
         {
            percentDone = 1.0f;
            newX = forwards ? endX : startX;
            newY = forwards ? endY : startY;
         }
         else
         {
            // Both branches give start plus dx times the fraction, up to rounding. For example, dx
            // = −100 at 0.25 gives endX + 75, which is startX − 25.
            if ( dx < 0 )
               newX = endX - Math.round( dx * ( 1.0f - percentDone ) );
            else
               newX = startX + Math.round( dx * percentDone );
            if ( dy < 0 )
               newY = endY - Math.round( dy * ( 1.0f - percentDone ) );
            else
               newY = startY + Math.round( dy * percentDone );
         }

         // calculate change in x and y
         stepX = newX - x;
         // Each step is the difference from the previous position, so rounding errors never
         // accumulate.
         stepY = newY - y;
         x = newX;
         y = newY;

         if ( forwards ?
                 ( x == endX  &&  y == endY ) :
                 ( x == startX  &&  y == startY ) )
         {
            // Arriving early ends the time limit, so hasNextStep turns false.
            endTime = currentTime;
         }
      }
      else
      {
         final int targetX = forwards ? endX : startX;
         final int targetY = forwards ? endY : startY;
         stepY = targetY - y;
         stepX = targetX - x;
         x = targetX;
         y = targetY;
      }
   }
   /**
    * Returns the next x'.
    * @return the tangent's next x value
    */
   protected float getTangentStep ( final long elapsedTime )
   {
      // For example, 500 ms of 2000 is 0.25; if the previous fraction was 0.15, the step is 0.1 ×
      // 20 = 2.
      final float currentPercentTotalTime =
         (float) elapsedTime / totalTime;

      final float deltaPercentTotalTime =
         currentPercentTotalTime - percentTotalTime;

      // save the current elapsed time
      percentTotalTime = currentPercentTotalTime;

      // the tangent runs over a range of 20, from -10 to 10
      final float range;
      // Moving backwards negates the step so that sigmoidX runs down toward MIN_TANGENT.
      if ( forwards )
         range = 20.0f;
      else
         range = -20.0f;

      return ( deltaPercentTotalTime * range );
   }
}

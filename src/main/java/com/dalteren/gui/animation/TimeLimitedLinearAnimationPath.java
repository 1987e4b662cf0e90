package com.dalteren.gui.animation;

/**
 * Defines a linear animation path from a start x,y to the end x,y that
 * completes in a fixed amount of time.  This class moves towards the end
 * location at a constant rate and can be reversed.
 *
 */
public class TimeLimitedLinearAnimationPath extends TimeLimitedAnimationPath
{
   /**
    * Creates a linear animation path from the start x and y location
    * to the end x,y with the spcified duration.
    * @param sx the start x location
    * @param sy the start y location
    * @param ex the end x location
    * @param ey the end y location
    * @param time the time in milliseconds that the animation takes
    */
   public TimeLimitedLinearAnimationPath (
      final int sx, final int sy, final int ex, final int ey, final long time )
   {
      super( sx, sy, ex, ey, time );
   }
   /**
    * Calculates the next step along the path.
    */
   public void calculateNextStep ()
   {
      // A single clock reading is used both for the time check and for the position, so the two
      // always agree.
      final long currentTime = System.currentTimeMillis();
      if ( hasNextStep( currentTime ) )
      {
         // calculate the fraction of the total time elapsed
         float percentDone =
            (float) ( currentTime - startTime ) / totalTime;

         // calculate x,y location
         int newX;
         int newY;
         // The last 1% snaps to the end: for a 1000 ms path, any step from 990 ms on lands on the
         // end point.
         if ( percentDone >= 0.99f )
         {
            percentDone = 1.0f;
            newX = endX;
            newY = endY;
         }
         else
         {
            // Both branches give start plus dx times the fraction; splitting on the sign only
            // changes which end the rounding is measured from.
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
         stepY = newY - y;
         x = newX;
         y = newY;
         if ( forwards ?
                 ( x == endX  &&  y == endY ) :
                 ( x == startX  &&  y == startY ) )
         {
            // Once the target is reached, the time limit is cut to now so hasNextStep turns false.
            endTime = currentTime;
         }
      }
      else
      {
         // After time runs out, the remaining distance is reported once; later calls report no
         // movement and the position stays at the end point.
         stepY = endY - y;
         stepX = endX - x;
         x = endX;
         y = endY;
      }
   }
}

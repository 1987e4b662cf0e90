package com.dalteren.gui.animation;

import java.awt.Point;

/**
 * Defines linear animation from the start point to the specified end
 * point.  This class makes no attempt to optimize the Swing GUI
 * repainting.
 *
 */
public class LinearAnimationPath implements AnimationPath
{
   /**
    * If a step's combined x and y size is below this many pixels, the path collapses into one
    * jump. During travel, an axis that ends up within this distance of its end snaps to the end.
    */
   private static final int MIN_STEP_DISTANCE = 10;

   final int numSteps;
   int x;
   int y;
   int startX;
   int startY;
   int endX;
   int endY;
   int stepX;
   int stepY;
   int currentStep;

   /**
    * Creates a linear animation path with the specified start point
    * and end point for the specified number of steps.
    * @param startPt the start point
    * @param endPt the end point
    * @param steps the number of steps
    */
   public LinearAnimationPath ( final Point startPt,
                                final Point endPt,
                                final int steps )
   {
      this( startPt.x, startPt.y, endPt.x, endPt.y, steps );
   }
   /**
    * Creates a linear animation path with the specified start location
    * and end location for the specified number of steps.
    * @param sx the x start location
    * @param sy the y start location
    * @param ex the x end location
    * @param ey the y end locagtion
    * @param steps the number of steps
    */
   public LinearAnimationPath ( final int sx, final int sy,
                                final int ex, final int ey,
                                final int steps )
   {
      // set initial locations
      x = sx;
      startX = sx;
      y = sy;
      startY = sy;
      endX = ex;
      endY = ey;

      // calculate step size
      stepX = ( endX - x ) / steps;
      // Integer division truncates toward zero, e.g. 0 to 95 in 10 steps gives steps of 9. steps
      // must not be zero, because integer division by zero throws ArithmeticException.
      stepY = ( endY - y ) / steps;

      // determine number of steps to use
      if ( ( Math.abs( stepX ) + Math.abs( stepY ) ) < MIN_STEP_DISTANCE )
      {
         // Short paths become a single step, e.g. (0,0) to (5,3) in 4 steps gives steps of 1 and
         // 0, so one jump of (5,3) is made instead. Identical start and end points give no steps
         // at all.
         stepX = endX - x;
         stepY = endY - y;
         numSteps = ( ( stepX == 0  &&  stepY == 0 ) ? 0 : 1 );
      }
      else
      {
         numSteps = steps;
      }
   }
   /**
    * Checks to see if there are more steps on the path.
    * @return true if there is a next step; otherwise, false is returned
    */
   public boolean hasNextStep ()
   {
      return ( ( currentStep < numSteps ) );
   }
   /**
    * Calculates the next step along the path.
    */
   public void calculateNextStep ()
   {
      if ( hasNextStep() )
      {
         // The final step takes whatever distance remains, which absorbs the truncation: 0 to 95
         // in steps of 9 reaches 81 after nine steps, so the tenth step is 14.
         currentStep++;
         if ( currentStep >= numSteps )
         {
            // assume we are at the end and set final location
            stepX = endX - x;
            stepY = endY - y;
            x = endX;
            y = endY;
            currentStep = numSteps;
         }
         else
         {
            // move along the next step and check if the new position
            // is greate than the distance to the final endpoint
            x += stepX;
            y += stepY;

            // determine which direction is being travelled and if the
            // x location has moved passed the stopping point
            int left = endX - x;
            if ( stepX != 0 )
            {
               // For example, x going from 0 to 30 in 4 steps moves 7 per step. After the third
               // step x is 21 with 9 left, so that step becomes 16 and x lands on 30.
               if ( ( stepX > 0  &&
                      ( ( left < 0 ) ||  // have we moved passed our limit?
                        ( left < MIN_STEP_DISTANCE ) ) ) ||
                    ( stepX < 0  &&
                      ( ( left > 0 ) ||  // have we moved passed our limit?
                        ( -left < MIN_STEP_DISTANCE ) ) ) )
               {
                  // shorten the step size by the amount left
                  stepX += left;
                  x = endX;
               }
            }

            // determine which direction is being travelled and if the
            // y location has moved passed the stopping point
            left = endY - y;
            // The same snapping rule applies to y. Once both axes sit on their end, currentStep is
            // forced to numSteps so the path reports no further steps.
            if ( stepY != 0 )
            {
               if ( ( stepY > 0  &&
                      ( ( left < 0 ) ||  // have we moved passed our limit?
                        ( left < MIN_STEP_DISTANCE ) ) ) ||
                    ( stepY < 0  &&
                      ( ( left > 0 ) ||  // have we moved passed our limit?
                        ( -left < MIN_STEP_DISTANCE ) ) ) )
               {
                  // shorten the step size by the amount left
                  stepY += left;
                  y = endY;
               }
            }

            // check if the x,y position is now at the final destination
            if ( x == endX  &&  y == endY )
            {
               // force the animation to be at the end step
               currentStep = numSteps;
            }
         }
      }
      else
      {
         // Calls made after the end report zero movement.
         stepY = 0;
         stepX = 0;
      }
   }
   /**
    * Returns the step size for x.
    * @return the step size for x
    */
   public int getDeltaX ()
   {
      return ( stepX );
   }
   /**
    * Returns the step size for y.
    * @return the step size for y
    */
   public int getDeltaY ()
   {
      return ( stepY );
   }
   /**
    * Reverses the direction of the path.
    */
   public void reverse()
   {
      // reverse the current step
      currentStep = numSteps - currentStep;

      // reverse the start and end positions
      int tmp = endX;
      // currentStep has already been mirrored above: 3 of 10 steps done becomes 7, which leaves 3
      // steps back. x and y are not reset, so travel continues from the current position.
      endX = startX;
      startX = tmp;

      tmp = endY;
      endY = startY;
      startY = tmp;

      // negate the step sizes to move in the opposite direction
      stepX = -stepX;
      // The first step back has the same size as the last step forward.
      stepY = -stepY;
   }
}

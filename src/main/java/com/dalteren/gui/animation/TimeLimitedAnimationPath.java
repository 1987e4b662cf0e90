package com.dalteren.gui.animation;

/**
 * Defines a mechanism for transforming from one position to another
 * in a fixed amount of time.  The amount of time specified calculates
 * the size of timed intervals and creates a function converting
 * <code>totalTime</code> into a percentage of that time complete.
 *
 */
public abstract class TimeLimitedAnimationPath implements AnimationPath
{
   /**
    * The total duration of the animation in milliseconds.
    */
   protected final long totalTime;
   /**
    * The time at which the animation starts.
    */
   protected long startTime;
   /**
    * The end time when this animation ends.
    */
   protected long endTime;
   /**
    * The starting x location.
    */
   protected int startX;
   /**
    * The starting y location.
    */
   protected int startY;
   /**
    * The ending or target x location.
    */
   protected int endX;
   /**
    * The ending or target y location.
    */
   protected int endY;
   /**
    * The change in x for the linear direction path.
    */
   protected int dx;
   /**
    * The change in y for the linear direction path.
    */
   protected int dy;
   /**
    * The current x location.
    */
   protected int x;
   /**
    * The current y location.
    */
   protected int y;
   /**
    * The change in x for the current step of the animation.
    * This value is the original step size plus any error
    * adjustments needed for the overall accuracy.
    */
   protected int stepX;
   /**
    * The change in y for the current step of the animation.
    * This value is the original step size plus any error
    * adjustments needed for the overall accuracy.
    */
   protected int stepY;
   /**
    * The percent of total loop time consumed so far.
    * This value is used to determine the change in x.
    */
   protected float percentTotalTime;
   /**
    * A flag indicating whether or not this path is being followed
    * forwards or backwards.
    */
   protected boolean forwards;

   /**
    * Creates an animation path from the start x,y location
    * to the end x,y with the specified duration.
    * @param sx the start x location
    * @param sy the start y location
    * @param ex the end x location
    * @param ey the end y location
    * @param time the time in milliseconds that the animation takes
    */
   public TimeLimitedAnimationPath ( final int sx, final int sy,
                                     final int ex, final int ey, final long time )
   {
      // keep track of the current positions
      startX = sx;
      // The current position starts at the start point. Subclasses update it on every step.
      x = sx;
      startY = sy;
      y = sy;
      endX = ex;
      endY = ey;

      // calculate the change in direction for the linear direction path
      dx = ex - sx;
      // dx and dy hold the whole displacement and are fixed at construction; reverse changes
      // neither these nor the start and end points.
      dy = ey - sy;

      // start time
      totalTime = time;
      // The clock starts at construction, so any delay before the first step uses up part of the
      // duration.
      startTime = System.currentTimeMillis();
      endTime = startTime + time;
      percentTotalTime = 0.0f;
      forwards = true;
   }
   /**
    * Checks to see if there are more steps on the path.
    * @return true if there is a next step; otherwise, false is returned
    */
   public boolean hasNextStep ()
   {
      return ( hasNextStep( System.currentTimeMillis() ) );
   }
   /**
    * Reverses the animation path by adjusting the timing so that the
    * elapsed time is run through again in the other direction.
    * This method changes the <code>forwards</code> flag.
    */
   public void reverse ()
   {
      // adjust the time remaining to continue moving in the reverse direction
      final long currentTime = System.currentTimeMillis();
      // Reversal mirrors elapsed time. With a total of 1000 ms, start at 1000 and reversal at
      // 1300, endTime becomes 1600 and startTime 600, so the elapsed fraction at that moment reads
      // 0.7, which is 1 − 0.3.
      final long elapsedTime = currentTime - startTime;
      endTime = currentTime + elapsedTime;
      startTime = endTime - totalTime;

      // mirror the percentage of time consumed since we are going in reverse
      percentTotalTime = 1.0f - percentTotalTime;

      // reverse the flag for forwards or backwards
      forwards = !forwards;
   }
   /**
    * Returns the step size for x.
    * @return the step size for x
    */
   public int getDeltaX()
   {
      return ( stepX );
   }
   /**
    * Returns the step size for y.
    * @return the step size for y
    */
   public int getDeltaY()
   {
      return ( stepY );
   }
   /**
    * Checks to see if there are more steps on the path.  The animation
    * ends when max time is reached.
    * @return true if there is a next step; otherwise, false is returned
    */
   protected boolean hasNextStep ( final long currentTime )
   {
      // The comparison is strict, so no step remains at exactly endTime. Subclasses end a path
      // early by setting endTime to the current time.
      return ( ( currentTime < endTime ) );
   }
}

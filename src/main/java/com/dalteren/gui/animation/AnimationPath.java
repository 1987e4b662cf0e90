package com.dalteren.gui.animation;

/**
 * Defines a couple of methods for providing 2 dimensional path information
 * for moving a component's position on the screen.  The AnimationPath
 * specifies a way of calculating the next component position step from the
 * current position.  This can be calculated for a linear path, a path with
 * varying acceleration, etc. Each calcuated position can then be converted
 * into a repaint request for the component. The total area need to be updated
 * includes the area of the component moving (its bounds) and the bounds
 * it is moving to by adding the delta produced by each step.
 *
 */
public interface AnimationPath
{
   /**
    * Checks to see if there are more steps on the path.
    * @return true if there is a next step; otherwise, false is returned
    */
   public boolean hasNextStep ();
   /**
    * Calculates the next step along the path.
    */
   public void calculateNextStep ();
   /**
    * Returns the step size for x.
    * @return the step size for x
    */
   public int getDeltaX ();
   /**
    * Returns the step size for y.
    * @return the step size for y
    */
   public int getDeltaY ();
   /**
    * Reverses the direction of the path.
    */
   public void reverse ();
}

/*
 * Prints to standard output the name of each trackpad gesture callback it receives, adding the
 * magnification amount, the rotation amount or the swipe event's string form. It keeps no state
 * between events, so it shows only which gesture events arrive and in what order.
 */
package com.dalteren.mac;

import com.apple.eawt.event.GestureAdapter;
import com.apple.eawt.event.GesturePhaseEvent;
import com.apple.eawt.event.MagnificationEvent;
import com.apple.eawt.event.RotationEvent;
import com.apple.eawt.event.SwipeEvent;

@SuppressWarnings("javadoc")
public class GestureTester
    extends GestureAdapter {

    /**
     * Begin and end events print no detail; only their position in the output marks where a
     * gesture starts and stops.
     */
    @Override
    public void gestureBegan(GesturePhaseEvent arg0) {
        System.out.println("gestureBegan");
    }

    @Override
    public void gestureEnded(GesturePhaseEvent arg0) {
        System.out.println("gestureEnded");
    }

    @Override
    public void magnify(MagnificationEvent arg0) {
        System.out.println("magnify " + arg0.getMagnification());
    }

    @Override
    public void rotate(RotationEvent arg0) {
        System.out.println("rotate " + arg0.getRotation());
    }

    @Override
    public void swipedDown(SwipeEvent arg0) {
        System.out.println("swipedDown " + arg0);
    }

    @Override
    public void swipedLeft(SwipeEvent arg0) {
        System.out.println("swipedLeft " + arg0);
    }

    @Override
    public void swipedRight(SwipeEvent arg0) {
        System.out.println("swipedRight " + arg0);
    }

    @Override
    public void swipedUp(SwipeEvent arg0) {
        System.out.println("swipedUp " + arg0);
    }
}

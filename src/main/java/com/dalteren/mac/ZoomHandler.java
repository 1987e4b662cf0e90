/*
 * Turns magnification events into zoom calls, at most about one per timer period. The first event
 * of a burst zooms at once and starts the repeating timer. Later events add to a pending delta
 * that each tick applies, and the end of the gesture stops the timer and applies whatever remains.
 */
package com.dalteren.mac;

import com.apple.eawt.event.GestureAdapter;
import com.apple.eawt.event.GesturePhaseEvent;
import com.apple.eawt.event.MagnificationEvent;
import com.dalteren.gui.swing.Zoomable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Turns magnification gestures into throttled zoom calls on a Zoomable.
 */
public class ZoomHandler
    extends GestureAdapter
    implements ActionListener {

    /**
     * Period in milliseconds; for example, magnifications of 0.02 and 0.03 arriving within one
     * tick are applied as a single zoom of 0.05.
     */
    private static final int THROTTLE_PERIOD = 10;
    private final Timer timer = new Timer(THROTTLE_PERIOD, this);
    private final Zoomable zoomable;
    private double zoomDelta = 0.0;

    public ZoomHandler(final Zoomable z) {
        super();
        this.zoomable = z;
    }

    @Override
    public void gestureBegan(final GesturePhaseEvent arg0) {
        this.zoomDelta = 0;
    }

    @Override
    public void gestureEnded(final GesturePhaseEvent arg0) {
        timer.stop();
        this.doZoom();
    }

    @Override
    public void magnify(final MagnificationEvent e) {
        final double z = e.getMagnification();
        if (timer.isRunning()) {
            zoomDelta += z;
        }
        else {
            zoomDelta = z;
            this.doZoom();
            timer.start();
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        this.doZoom();
    }

    private void doZoom() {
        // Deltas no larger than 0.0001 are skipped, so idle ticks do nothing; the delta is cleared
        // before zoom() runs, so each amount is applied once.
        if (Math.abs(zoomDelta) > 0.0001) {
            final double zoomChange = zoomDelta;
            zoomDelta = 0;
            zoomable.zoom(zoomChange);
        }
    }
}

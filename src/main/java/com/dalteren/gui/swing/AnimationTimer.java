package com.dalteren.gui.swing;

import com.dalteren.CDebug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Timer;

// TODO - change magic number 1000ms to a constant or a dynamic range setting if maxPaintTime becomes an editable setting

/**
 * This class is a wrapper to the timer used to generate events for animations
 * in this library. It allows global animation speed and on/off settings and
 * provides some limited auto-throttling based on paint delays.
 */
public final class AnimationTimer extends Timer {
    /**
     * Both the default delay and the lower bound that setDelay() enforces.
     */
    public final static int DELAY = 200;

    /**
     * Static initializers run in textual order, so this constructor runs before the static block
     * below has loaded enabled. The constructor must not depend on it.
     */
    private static final AnimationTimer instance = new AnimationTimer();
    // Note: we should ALWAYS use AnimationTimer.instance.getDelay() to get the current
    //       intended delay. The actual delay gets changed for auto-throttling.

    private static boolean enabled = false;

    /**
     * Temporary pause flag, separate from the global enabled switch. start() requires both to be
     * true.
     */
    private boolean animate = true;
    /**
     * A value of 0 or less turns auto-throttling off. Both the paint range and the timing in
     * fireActionPerformed() are skipped.
     */
    private float threshold = 0.0f;
    private long maxPaintTime, minPaintTime;
    /**
     * Smoothed paint time in milliseconds. 0 means no sample yet, so the next measurement is taken
     * as is.
     */
    private long prevTime;

    static {
        try {
            Preferences prefs = Preferences.userRoot().node("/com/dalteren");
            enabled = prefs.getBoolean("animation_enabled", enabled);
        } catch (Throwable t) {
            enabled = false;
            CDebug.warn("Animation", "Unable to load the animation enabled status!", t);
        }
    }

    private AnimationTimer() {
        super(DELAY, null);

        try {
            Preferences prefs = Preferences.userRoot().node("/com/dalteren");

            // A stored value below DELAY is raised to DELAY by setDelay().
            int newValue = prefs.getInt("animation_delay", DELAY);
            if (newValue != getDelay()) {
                setDelay(newValue);
                CDebug.debug("Animation", "Animation delay is now " + getDelay() + "ms");
            }

            // Loaded after the delay so that setRange() works from the stored delay, not the
            // default.
            setThreshold(prefs.getFloat("animation_threshold", threshold));
            CDebug.debug("Animation", "Animation threshold is now " + getThreshold());
        } catch (Throwable t) {
            CDebug.warn("Animation", "Unable to load the animation rate!", t);
        }
    }

    /**
     * Similar to the same method on Timer. This one also checks if enabled and
     * checks if we've reach the animation listener count of 0. If so, we don't start since
     * there isn't anything to stop the timer.
     */
    @Override
    public void start() {
        if (enabled && animate && listenerList.getListenerCount() != 0) {
            // Clears the smoothed paint time so a new run is not averaged with samples from the
            // last one.
            prevTime = 0L;
            super.start();
            CDebug.debug("Animation", "AnimationTimer started: " + "listenerList=" + listenerList);
        }
    }

    /**
     * Calls the same method on Timer, prints debugging information, then saves
     * the current delay and threshold.
     */
    @Override
    public void stop() {
        super.stop();
        CDebug.debug("Animation", "AnimationTimer stopped: " + "listenerList: " + listenerList);
        // This saves the current delay, which may already include auto-throttling.
        saveAnimationDelay();
        saveAnimationThreshold();
    }

    /**
     * Convenience method to turn this timer on/off. It's best to use
     * AnimationTimer.setEnabled() for any true "off" switch to the
     * timer. This method is intended for temporarily pausing the timer such as
     * when a container is minimized.
     */
    public void setAnimate(boolean on) {
        if (on != animate) {
            animate = on;
            if (on && isEnabled())
                if (isRunning())
                    restart();
                else
                    start();
            else
                stop();
        }
    }

    /**
     * Calls the same method on Timer then prints debugging information. Starts
     * the timer when the first listener is added.
     */
    @Override
    public void addActionListener(ActionListener listener) {
        if (listener != null) {
            super.addActionListener(listener);
            CDebug.debug("Animation", "Added AnimationListener " + listener);
            // A count of 1 means this was the first listener. start() still does nothing while
            // disabled or paused.
            if (listenerList.getListenerCount() == 1) start();
        }
    }

    /**
     * Calls the same method on Timer then prints debugging information. When no
     * listeners remain, stops the timer.
     */
    @Override
    public void removeActionListener(ActionListener listener) {
        super.removeActionListener(listener);
        CDebug.debug("Animation", "Removed AnimationListener " + listener);
        // Stopping also writes the delay and threshold to the preferences.
        if (listenerList.getListenerCount() == 0) stop();
    }

    /**
     * Sets the delay and the max and min paint times to factor in the new
     * delay. Also sets delay to minimum of 200ms if parameter is less than that.
     */
    @Override
    public void setDelay(int delay) {
        // For example, a request for 50 ms becomes 200 ms.
        if (delay < DELAY) delay = DELAY;
        super.setDelay(delay);
        // The paint limits follow the delay only while throttling is active.
        if (threshold > 0.0) setRange();
    }

    /**
     * Measures paint time and sets paint delay accordingly. Throttling up is
     * done in smaller steps than throttling down.
     */
    @Override
    protected void fireActionPerformed(ActionEvent event) {
        if (isEnabled()) {
            long time;

            // A time of 0 marks "not measuring" for the check after the listeners run.
            if (threshold > 0.0f) time = System.currentTimeMillis();
            else time = 0L;

            super.fireActionPerformed(event);

            if (time > 0L) {
                time = System.currentTimeMillis() - time;
                // Moving average that gives a new sample 1/8 weight. For example, previous 80 ms
                // and new 160 ms gives (160 + 560) / 8 = 90 ms.
                if (prevTime > 0L) time = (time + (prevTime * 7L)) / 8L;
                prevTime = time;

                if (time > maxPaintTime) {
                    // Slows down by the threshold fraction. For example, 400 ms with threshold
                    // 0.25 becomes 500 ms. setDelay() then recomputes the range.
                    setDelay((int) Math.ceil(getDelay() + (getDelay() * threshold)));
                    CDebug.info("Animation", "Auto-throttled animation down to " + getDelay() + "ms");
                } else
                    if ((time < minPaintTime) && (getDelay() > DELAY)) {
                        // Speeds up by minPaintTime. setDelay() raises any result below DELAY back
                        // to DELAY.
                        setDelay((int) (getDelay() - minPaintTime));
                        CDebug.info("Animation", "Auto-throttled animation up to " + getDelay() + "ms");
                    }
            }

        } else
            // don't allow other listeners to perform action after disabled
            stop();
    }

    private void setThreshold(float newThreshold) {
        threshold = newThreshold;

        if (threshold > 0.0f) {
            setRange();

            if (isRunning()) {
                // Only long delays are restarted, with an initial delay of 0, so the new range
                // takes effect on the next tick.
                if (getDelay() > 1000) {
                    setInitialDelay(0);
                    restart();
                }
            }
        }
    }

    private float getThreshold() {
        return (threshold);
    }

    private void setRange() {
        // NOTE: this measurement is very dependent upon the platform and processor speed so
        // the limits are more lenient at the minimum DELAY (200ms).

        int delay = getDelay();
        // At the minimum delay the limits are a fixed 200 ms instead of a fraction of the delay.
        if (delay == DELAY) {
            maxPaintTime = DELAY;
            minPaintTime = DELAY;
        } else {
            // For example, delay 400 ms and threshold 0.5 gives max 200 ms and min 100 ms.
            maxPaintTime = (long) Math.ceil(delay * threshold);
            minPaintTime = maxPaintTime / 2L;
        }
    }

    // -------------------------- convenience methods ---------------------------

    public final static void registerListener(ActionListener listener) {
        instance.addActionListener(listener);
    }

    public final static void removeListener(ActionListener listener) {
        instance.removeActionListener(listener);
    }

    public final static void setAnimation(boolean on) {
        instance.setAnimate(on);
    }

    public final static void setAnimationThreshold(float threshold) {
        instance.setThreshold(threshold);
        CDebug.debug("Animation", "Animation threshold is now " + getAnimationThreshold());
        saveAnimationThreshold();
    }

    public final static float getAnimationThreshold() {
        return (instance.getThreshold());
    }

    public final static void setAnimationDelay(int delay) {
        instance.setDelay(delay);
        CDebug.debug("Animation", "Animation delay is now " + delay + "ms");
        saveAnimationDelay();
    }

    public final static int getAnimationDelay() {
        return (instance.getDelay());
    }

    public final static void setEnabled(boolean on) {
        enabled = on;
        // start() is overridden, so restarting still requires listeners and animate to be set.
        if (enabled && isAnimating()) instance.restart();
        else
            instance.stop();
        // The enabled state is saved on every call, including when it does not change.
        saveAnimationEnabled();
    }

    public final static boolean isEnabled() {
        return (enabled);
    }

    public final static boolean isAnimating() {
        return (instance.animate);
    }

    /**
     * Save the new enabled/disabled state of animation to the user's
     * preferences.
     */
    private final static void saveAnimationEnabled() {
        try {
            String p = "/com/dalteren";
            Preferences prefs = Preferences.userRoot().node(p);
            prefs.putBoolean("animation_enabled", isEnabled());
        } catch (Throwable t) {
            CDebug.warn("Animation", "Unable to save the new animation enabled state!", t);
        }
    }

    /**
     * Save the new animation threshold setting to the user's preferences.
     */
    private final static void saveAnimationThreshold() {
        try {
            String p = "/com/dalteren";
            Preferences prefs = Preferences.userRoot().node(p);
            prefs.putFloat("animation_threshold", getAnimationThreshold());
        } catch (Throwable t) {
            CDebug.warn("Animation", "Unable to save the new animation threshold!", t);
        }
    }

    /**
     * Save the new animation rate (delay between timer pulses) to the user's
     * preferences.
     */
    private final static void saveAnimationDelay() {
        try {
            String p = "/com/dalteren";
            Preferences prefs = Preferences.userRoot().node(p);
            prefs.putInt("animation_delay", getAnimationDelay());
        } catch (Throwable t) {
            CDebug.warn("Animation", "Unable to save the new animation rate!", t);
        }
    }
}

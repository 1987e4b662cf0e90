/*
 * Waits for an expected number of KALI responses and collects the text of every non-OK one. When
 * the count reaches zero or below, it schedules run on the EDT, which shows the collected errors
 * in one dialog, restores the default cursor, and hides and disposes the window. Callers set the
 * expected count before the responses arrive, and they share one lock through getLock.
 */
package com.dalteren.kali;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Cursor;
import java.awt.Window;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WindowClosingKaliListener implements KaliEventResponder, Runnable {

    private final NonBlockingSemaphore semaphore;
    private final Window win;
    private final String title;
    private final String status;
    private List<String> errorMsgs;

    public WindowClosingKaliListener(final Window w, final String t, final String s) {
        super();
        this.semaphore = new NonBlockingSemaphore();
        this.errorMsgs = null;
        this.win = w;
        this.title = t;
        this.status = s;
    }

    public Object getLock() {
        return this.semaphore;
    }

    /**
     * Passes the difference between the target and the current count to increment. For example,
     * with a count of 3 and a target of 2, it passes -1.
     */
    public void setExpectedResponses(final int responses) {
        synchronized (getLock()) {
            this.semaphore.increment(responses - this.semaphore.getCount());
        }
    }

    public int getExpectedResponses() {
        synchronized (getLock()) {
            return this.semaphore.getCount();
        }
    }

    @Override
    public void handleKaliResponse(final KaliResponse evt) {
        synchronized (getLock()) {
            // The value of a failed response is cast to String and kept for the final dialog.
            if (evt.getResponseCode() != KaliResponse.OK) {
                final String msg = (String) evt.getValue();
                List<String> list = this.errorMsgs;
                if (list == null) {
                    this.errorMsgs = list = new LinkedList<String>();
                }
                list.add(msg);
            }
            // Each response, successful or not, lowers the expected count by one.
            setExpectedResponses(getExpectedResponses() - 1);
            if (getExpectedResponses() <= 0) {
                SwingUtilities.invokeLater(this);
            }
        }
    }

    /**
     * Joins the error texts with newlines; for example, "a" and "b" become "a\nb" in a single
     * error dialog.
     */
    public void run() {
        final List<String> list = this.errorMsgs;
        if (list != null && list.size() > 0) {
            final StringBuilder reasons = new StringBuilder(list.size() * 64);
            final Iterator<String> itr = list.iterator();
            if (itr.hasNext()) {
                reasons.append(itr.next());
            }
            while (itr.hasNext()) {
                reasons.append('\n').append(itr.next());
            }
            OptionDialogFactory.showMessageDialog(this.win, this.status, new String(reasons), this.title, JOptionPane.ERROR_MESSAGE);
        }
        if (CUtils.isMac && CUtils.JAVA_VERSION_MAJOR == 4 && CUtils.JAVA_VERSION_MINOR == 2) {
            try {
                // short pause before closing on this Mac Java version
                Thread.sleep(75L);
            } catch (final InterruptedException e) {
            }
        }
        // The cursor is reset before the window is hidden and disposed.
        this.win.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        this.win.setVisible(false);
        this.win.dispose();
    }

}

/*
 * Stand-in for the maker's timer service com.zalnoren.util.timer.Timer, which no registry
 * serves: one-shot notifications on the timer's own thread, built on java.util.Timer.
 */
package com.zalnoren.util.timer;

import java.util.TimerTask;

public class Timer {
    private java.util.Timer timer = new java.util.Timer("Timer service", true);

    /**
     * Calls <code>listener.timer(event)</code> once, <code>delay</code> milliseconds from now, on
     * the timer's thread; never from inside this call.
     * @param priority not used
     * @param type not used
     */
    public void addNotifyListener(final TimerListener listener, int priority, int type, long delay,
                                  final int event) {
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    listener.timer(event);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, delay < 0 ? 0 : delay);
    }

    public void close() {
        timer.cancel();
    }
}

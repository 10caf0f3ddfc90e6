/*
 * Stand-in for the maker's utility interface com.zalnoren.util.timer.TimerListener, which no
 * registry serves.
 */
package com.zalnoren.util.timer;

public interface TimerListener {
    /**
     * Called on the timer's thread when a notification is due.
     * @param event the event given to <code>Timer.addNotifyListener</code>
     */
    public void timer(int event);
}

/*
 * Stand-in for the maker's utility class com.zalnoren.util.time.Time, which no registry serves.
 */
package com.zalnoren.util.time;

public class Time {
    /**
     * @return the current time in milliseconds
     */
    public static long getTick() {
        return System.currentTimeMillis();
    }
}

package com.bw.classes.date;

/**
 * A span of time given in milliseconds, read as hours, minutes and seconds.
 */
public class TimeSpan {

    private final int mMilliseconds;

    public TimeSpan(int milliseconds) {
        mMilliseconds = milliseconds;
    }

    /** Whole hours of the span; not bounded to a day. */
    public int getHours() {
        return mMilliseconds / 3600000;
    }

    /** Minutes past the whole hours, 0 to 59. */
    public int getMinutes() {
        return (mMilliseconds / 60000) % 60;
    }

    /** Seconds past the whole minutes, 0 to 59. */
    public int getSeconds() {
        return (mMilliseconds / 1000) % 60;
    }
}

/*
 * An immutable start and end pair; the constructor doesn't check that start comes before end.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

/**
 * A part of a source, from start to end, in milliseconds.
 */
public class TimeRange {
    private final long start;
    private final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}

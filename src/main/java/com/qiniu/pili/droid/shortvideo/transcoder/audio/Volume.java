/*
 * Holds two immutable channel gains, left and right, set once in the constructor.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

/**
 * The gains of a source's two channels; 1 keeps the level as it is.
 */
public class Volume {
    private final float left;
    private final float right;

    public Volume(float left, float right) {
        this.left = left;
        this.right = right;
    }
}

/*
 * Adds nothing to Volume; it only passes both gains through.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

/**
 * Another name for Volume.
 */
public class VolumeLevel extends Volume {
    public VolumeLevel(float left, float right) {
        super(left, right);
    }
}

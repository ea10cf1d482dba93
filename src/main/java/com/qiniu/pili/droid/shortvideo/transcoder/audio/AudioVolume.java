/*
 * A Volume under another name, with the same two gains.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

/**
 * Another name for Volume.
 */
public class AudioVolume extends Volume {
    public AudioVolume(float left, float right) {
        super(left, right);
    }
}

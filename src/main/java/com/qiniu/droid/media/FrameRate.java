/*
 * Frames per second as the fraction num/den, both fixed at construction: 30/1 is 30 fps and
 * 30000/1001 about 29.97.
 */
package com.qiniu.droid.media;

/**
 * Frames per second, num/den, as the native side reports and reads it.
 */
public class FrameRate {
  private final int num;
  private final int den;

  public FrameRate(int num, int den) {
    this.num = num;
    this.den = den;
  }

  public int getNum() {
    return num;
  }

  public int getDen() {
    return den;
  }
}

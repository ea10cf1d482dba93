/*
 * One tick lasts num/den seconds, so a timestamp of t ticks is t*num/den seconds: 90000 ticks at
 * 1/90000 is one second.
 */
package com.qiniu.droid.media;

/**
 * A tick unit in seconds, num/den, as the native side reports and reads it.
 */
public class TimeBase {
  private final int num;
  private final int den;

  public TimeBase(int num, int den) {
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

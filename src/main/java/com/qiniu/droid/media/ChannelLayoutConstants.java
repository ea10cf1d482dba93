/*
 * Gives each speaker position one bit of a long, so a layout is the OR of its positions and a
 * position is tested with AND: FRONT_LEFT | FRONT_RIGHT is 3, and adding FRONT_CENTER gives 7.
 * Bits 18 to 28, 33 and 34 are not assigned here.
 */
package com.qiniu.droid.media;

/**
 * Speaker positions, one distinct bit each, OR-ed into the channel layouts of ChannelLayout. The
 * bits are the positions of FFmpeg's public AV_CH_* values, which the native side uses.
 */
public class ChannelLayoutConstants {
  public static final long FRONT_LEFT = 1L << 0;
  public static final long FRONT_RIGHT = 1L << 1;
  public static final long FRONT_CENTER = 1L << 2;
  public static final long LOW_FREQUENCY = 1L << 3;
  public static final long BACK_LEFT = 1L << 4;
  public static final long BACK_RIGHT = 1L << 5;
  public static final long FRONT_LEFT_OF_CENTER = 1L << 6;
  public static final long FRONT_RIGHT_OF_CENTER = 1L << 7;
  public static final long BACK_CENTER = 1L << 8;
  public static final long SIDE_LEFT = 1L << 9;
  public static final long SIDE_RIGHT = 1L << 10;
  public static final long TOP_CENTER = 1L << 11;
  public static final long TOP_FRONT_LEFT = 1L << 12;
  public static final long TOP_FRONT_CENTER = 1L << 13;
  public static final long TOP_FRONT_RIGHT = 1L << 14;
  public static final long TOP_BACK_LEFT = 1L << 15;
  public static final long TOP_BACK_CENTER = 1L << 16;
  public static final long TOP_BACK_RIGHT = 1L << 17;
  public static final long STEREO_LEFT = 1L << 29;
  public static final long STEREO_RIGHT = 1L << 30;
  public static final long WIDE_LEFT = 1L << 31;
  /**
   * The first bit past int range needs the 1L literal: an int 1 << 32 shifts by 32 mod 32 and
   * yields 1.
   */
  public static final long WIDE_RIGHT = 1L << 32;
  public static final long LOW_FREQUENCY_2 = 1L << 35;
  public static final long TOP_SIDE_LEFT = 1L << 36;
  public static final long TOP_SIDE_RIGHT = 1L << 37;
  public static final long BOTTOM_FRONT_CENTER = 1L << 38;
  public static final long BOTTOM_FRONT_LEFT = 1L << 39;
  public static final long BOTTOM_FRONT_RIGHT = 1L << 40;
}

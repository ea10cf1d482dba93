/*
 * Defines named speaker layouts as long bitmasks, each the bitwise OR of position flags from
 * ChannelLayoutConstants. Larger layouts are built from smaller ones rather than listed flag by
 * flag. For example, SURROUND is STEREO plus FRONT_CENTER, FIVE_POINT_ZERO is SURROUND plus the
 * side pair, and FIVE_POINT_ONE adds LOW_FREQUENCY. FIVE_POINT_ONE therefore ends up as
 * FRONT_LEFT, FRONT_RIGHT, FRONT_CENTER, SIDE_LEFT, SIDE_RIGHT and LOW_FREQUENCY. Changing one
 * base constant changes every layout derived from it. The values are of the long type that
 * setChannelLayout takes and getChannelLayout returns on CodecInfo and Frame.
 */
package com.qiniu.droid.media;

/**
 * Each derived constant refers only to constants declared above it, because Java rejects a forward
 * reference by simple name in a field initializer, so a new layout must be placed after its bases.
 * OR-ing a flag that is already present changes nothing: TWENTY_TWO_POINT_TWO names BACK_CENTER
 * again though SIX_POINT_ONE_BACK already holds it, and the result is the same. Related variants
 * differ only in the pair they add: SEVEN_POINT_ZERO is FIVE_POINT_ZERO plus the back pair, while
 * SEVEN_POINT_ZERO_FRONT adds the front-of-center pair. STEREO_DOWNMIX uses its own STEREO_LEFT
 * and STEREO_RIGHT flags, not the ones in STEREO.
 */
public class ChannelLayout {

  /**
   * Mono channel layout.
   */
  public static final long MONO = ChannelLayoutConstants.FRONT_CENTER;

  /**
   * Standard stereo channel layout.
   */
  public static final long STEREO = (ChannelLayoutConstants.FRONT_LEFT | ChannelLayoutConstants.FRONT_RIGHT);

  /**
   * Standard 2.1 channel layout.
   */
  public static final long TWO_POINT_ONE = (STEREO | ChannelLayoutConstants.LOW_FREQUENCY);

  /**
   * Stereo plus back center channel layout.
   */
  public static final long TWO_ONE = (STEREO | ChannelLayoutConstants.BACK_CENTER);

  /**
   * Standard 3.0 surround channel layout.
   *
   * @see #STEREO
   */
  public static final long SURROUND = (STEREO | ChannelLayoutConstants.FRONT_CENTER);

  /**
   * Standard 3.1 channel layout.
   *
   * @see #SURROUND
   */
  public static final long THREE_POINT_ONE = (SURROUND | ChannelLayoutConstants.LOW_FREQUENCY);

  /**
   * Standard 4.0 channel layout.
   *
   * @see #SURROUND
   */
  public static final long FOUR_POINT_ZERO = (SURROUND | ChannelLayoutConstants.BACK_CENTER);

  /**
   * Standard 4.1 channel layout.
   */
  public static final long FOUR_POINT_ONE = (FOUR_POINT_ZERO | ChannelLayoutConstants.LOW_FREQUENCY);

  /**
   * 2.2 channel layout.
   */
  public static final long TWO_TWO = (STEREO | ChannelLayoutConstants.SIDE_LEFT | ChannelLayoutConstants.SIDE_RIGHT);

  /**
   * AKA Quadraphonic layout.
   */
  public static final long QUAD = (STEREO | ChannelLayoutConstants.BACK_LEFT | ChannelLayoutConstants.BACK_RIGHT);

  /**
   * 5.0 channel layout.
   */
  public static final long FIVE_POINT_ZERO = (SURROUND | ChannelLayoutConstants.SIDE_LEFT | ChannelLayoutConstants.SIDE_RIGHT);

  /**
   * 5.1 channel layout.
   */
  public static final long FIVE_POINT_ONE = (FIVE_POINT_ZERO | ChannelLayoutConstants.LOW_FREQUENCY);

  /**
   * 5.0 channel layout with back channels.
   */
  public static final long FIVE_POINT_ZERO_BACK = (SURROUND | ChannelLayoutConstants.BACK_LEFT | ChannelLayoutConstants.BACK_RIGHT);

  /**
   * 5.1 channel layout, built from FIVE_POINT_ZERO_BACK.
   */
  public static final long FIVE_POINT_ONE_BACK = (FIVE_POINT_ZERO_BACK | ChannelLayoutConstants.LOW_FREQUENCY);

  /**
   * 6.0 channel layout.
   */
  public static final long SIX_POINT_ZERO = (FIVE_POINT_ZERO | ChannelLayoutConstants.BACK_CENTER);

  /**
   * 6.0 front channel layout.
   */
  public static final long SIX_POINT_FRONT = (TWO_TWO | ChannelLayoutConstants.FRONT_LEFT_OF_CENTER | ChannelLayoutConstants.FRONT_RIGHT_OF_CENTER);

  /**
   * Hexagonal 6.0 channel layout.
   */
  public static final long HEXAGONAL = (FIVE_POINT_ZERO_BACK | ChannelLayoutConstants.BACK_CENTER);

  /**
   * 6.1 channel layout.
   */
  public static final long SIX_POINT_ONE = (FIVE_POINT_ONE | ChannelLayoutConstants.BACK_CENTER);

  /**
   * 6.1 back channel layout.
   */
  public static final long SIX_POINT_ONE_BACK = (FIVE_POINT_ONE_BACK | ChannelLayoutConstants.BACK_CENTER);

  /**
   * 6.1 front channel layout.
   */
  public static final long SIX_POINT_ONE_FRONT = (SIX_POINT_FRONT | ChannelLayoutConstants.LOW_FREQUENCY);

  /**
   * 7.0 channel layout.
   */
  public static final long SEVEN_POINT_ZERO = (FIVE_POINT_ZERO | ChannelLayoutConstants.BACK_LEFT | ChannelLayoutConstants.BACK_RIGHT);

  /**
   * 7.0 front channel layout.
   */
  public static final long SEVEN_POINT_ZERO_FRONT = (FIVE_POINT_ZERO | ChannelLayoutConstants.FRONT_LEFT_OF_CENTER | ChannelLayoutConstants.FRONT_RIGHT_OF_CENTER);

  /**
   * 7.1 channel layout.
   */
  public static final long SEVEN_POINT_ONE = (FIVE_POINT_ONE | ChannelLayoutConstants.BACK_LEFT | ChannelLayoutConstants.BACK_RIGHT);

  /**
   * 7.1 wide channel layout.
   */
  public static final long SEVEN_POINT_ONE_WIDE = (FIVE_POINT_ONE | ChannelLayoutConstants.FRONT_LEFT_OF_CENTER | ChannelLayoutConstants.FRONT_RIGHT_OF_CENTER);

  /**
   * 7.1 wide back channel layout.
   */
  public static final long SEVEN_POINT_ONE_WIDE_BACK = (FIVE_POINT_ONE_BACK | ChannelLayoutConstants.FRONT_LEFT_OF_CENTER | ChannelLayoutConstants.FRONT_RIGHT_OF_CENTER);

  /**
   * Octagonal channel layout.
   */
  public static final long OCTAGONAL = (FIVE_POINT_ZERO | ChannelLayoutConstants.BACK_LEFT | ChannelLayoutConstants.BACK_CENTER | ChannelLayoutConstants.BACK_RIGHT);

  /**
   * Hexadecagonal channel layout.
   */
  public static final long HEXADECAGONAL = (OCTAGONAL | ChannelLayoutConstants.WIDE_LEFT | ChannelLayoutConstants.WIDE_RIGHT | ChannelLayoutConstants.TOP_BACK_LEFT |
          ChannelLayoutConstants.TOP_BACK_RIGHT | ChannelLayoutConstants.TOP_BACK_CENTER | ChannelLayoutConstants.TOP_FRONT_CENTER | ChannelLayoutConstants.TOP_FRONT_LEFT | ChannelLayoutConstants.TOP_FRONT_RIGHT);

  /**
   * Stereo downmix channel layout.
   */
  public static final long STEREO_DOWNMIX = (ChannelLayoutConstants.STEREO_LEFT | ChannelLayoutConstants.STEREO_RIGHT);

  /**
   * 22.2 channel layout.
   */
  public static final long TWENTY_TWO_POINT_TWO = (SIX_POINT_ONE_BACK | ChannelLayoutConstants.FRONT_LEFT_OF_CENTER | ChannelLayoutConstants.FRONT_RIGHT_OF_CENTER | ChannelLayoutConstants.BACK_CENTER |
          ChannelLayoutConstants.LOW_FREQUENCY_2 | ChannelLayoutConstants.SIDE_LEFT | ChannelLayoutConstants.SIDE_RIGHT | ChannelLayoutConstants.TOP_FRONT_LEFT | ChannelLayoutConstants.TOP_FRONT_RIGHT | ChannelLayoutConstants.TOP_FRONT_CENTER |
          ChannelLayoutConstants.TOP_CENTER | ChannelLayoutConstants.TOP_BACK_LEFT | ChannelLayoutConstants.TOP_BACK_RIGHT | ChannelLayoutConstants.TOP_SIDE_LEFT | ChannelLayoutConstants.TOP_SIDE_RIGHT | ChannelLayoutConstants.TOP_BACK_CENTER |
          ChannelLayoutConstants.BOTTOM_FRONT_CENTER | ChannelLayoutConstants.BOTTOM_FRONT_LEFT | ChannelLayoutConstants.BOTTOM_FRONT_RIGHT);

}

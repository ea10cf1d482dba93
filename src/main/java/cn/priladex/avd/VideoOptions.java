/*
 * Holds VideoCodec, the codec that PublishVideoOptions carries: H.264 or VP8.
 */
package cn.priladex.avd;

public class VideoOptions {
	public enum VideoCodec {
		codec_h264, codec_vp8,
	}
}

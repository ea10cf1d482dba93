/*
 * Both fields are set once by the constructor and read back only by toString, capability text
 * first, then the codec.
 */
package cn.priladex.avd;

/**
 * The size, frame rate and codec a camera is published with.
 */
public class PublishVideoOptions {
	private MVideo.CameraCapability capability;
	private VideoOptions.VideoCodec codec;

	public PublishVideoOptions(MVideo.CameraCapability capability, VideoOptions.VideoCodec codec) {
		this.capability = capability;
		this.codec = codec;
	}

	public String toString() {
		return capability + ",codec=" + codec;
	}
}

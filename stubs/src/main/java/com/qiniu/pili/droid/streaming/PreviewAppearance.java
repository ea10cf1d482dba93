// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

public class PreviewAppearance {
}

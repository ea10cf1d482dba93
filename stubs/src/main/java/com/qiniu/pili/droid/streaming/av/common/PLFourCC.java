// Stand-in for the capture-and-streaming SDK's pixel format codes (outside SDK, not served by any
// registry): the codes the stand-in camera delivers and the streamer takes.
package com.qiniu.pili.droid.streaming.av.common;

public class PLFourCC {
    public static final int FOURCC_I420 = 0x30323449;
    public static final int FOURCC_NV21 = 0x3132564E;
}

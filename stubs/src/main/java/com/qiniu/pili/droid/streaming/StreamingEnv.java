// Stand-in for the capture-and-streaming SDK (camera, microphone, encoder and RTMP pusher: a device,
// not served by any registry), with the members that the RTC managers call.
package com.qiniu.pili.droid.streaming;

import android.content.Context;

public class StreamingEnv {
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }
}

/*
 * Wraps one process-wide native audio capturer, built by the lazily loaded holder class on the
 * first instance() call. The Java methods forward running-state queries, enabling and frame input
 * to native code, and dispose releases the native handle.
 */
package cn.priladex.avd;

import android.util.Log;

public class FakeAudioCapturer{
    private static final String TAG = "FakeAudioCapturer";

    public static FakeAudioCapturer instance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final FakeAudioCapturer INSTANCE = new FakeAudioCapturer();
    }

    private FakeAudioCapturer() {
        // The constructor runs inside the holder's static initializer, so a zero handle makes the
        // first instance() call throw ExceptionInInitializerError rather than this
        // RuntimeException directly.
        nativeobj = nativeCreateAudioCapturer();
        if( 0 == nativeobj )
            throw new RuntimeException("Failed to Create FakeAudioCapturer!");
    }

    public static void destoryCapturer(FakeAudioCapturer capturer)
    {
        Log.d(TAG, "destoryAudioCapturer, capturer:" + capturer);
        if( null == capturer )
            return;

        Log.v(TAG, "destoryAudioCapturer, out:");
    }

    protected void dispose() {
        if( 0 != nativeobj ) {
            nativeFreeAudioCapturer(nativeobj);
            // Zeroing the handle makes a repeated dispose call a no-op.
            nativeobj = 0;
        }
    }

    public boolean isRunning()
    {
        return nativeisRunning();
    }

    public int enable(boolean on )
    {
        return nativeenable(on);
    }

    public int inputCapturedFrame( long nativeSource, int rate, int chan, byte[] data, int len )
    {
        return nativeinputCapturedFrame(nativeSource,rate,chan,data,len);
    }

    private native long nativeCreateAudioCapturer();
    private native void nativeFreeAudioCapturer(long cptrnative);

    private native boolean nativeisRunning();

    private native int nativeenable(boolean on );
    private native int nativeinputCapturedFrame( long cptrnative, int rate, int chan, byte[] data, int len );

    private long nativeobj = 0;
}

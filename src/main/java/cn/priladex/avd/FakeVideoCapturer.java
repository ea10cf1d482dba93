/*
 * Lets the application push its own video frames into a native capturer and receive start/stop
 * notifications from it. Construction makes a Java SDKListener and a Handler, registers that
 * listener with native code, and then creates the native capturer against the listener handle with
 * a fixed pixel format. Native start/stop calls land in SDKListener, which updates misRunning and
 * posts a message so the caller's Listener runs on the Handler's thread. Frames go through
 * inputCapturedFrame for raw formats or inputEncodedFrame for H264, and destoryCapturer releases
 * both native handles.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FakeVideoCapturer {
    private static final String TAG = "FakeVideoCapturer";

    /**
     * Any exception from the constructor, including failed native creation, is logged and turned
     * into a null return, so callers must null-check the result.
     */
    public static FakeVideoCapturer Create(Listener listener, FourccType fourFormat, boolean isScreen) {
        Log.i(TAG, "Create FakeVideoCapturer: listener="+listener+",fourFormat="+fourFormat+",isScreen="+isScreen);
        try {
            FakeVideoCapturer capturer = new FakeVideoCapturer(listener,fourFormat,isScreen);
            Log.i(TAG, "Create FakeVideoCapturer success.");
            return capturer;
        } catch (Exception e) {
            Log.e(TAG, "Create FakeVideoCapturer failed. e:" + e.toString());
        }
        return null;
    }

    public static void destoryCapturer(FakeVideoCapturer capturer)
    {
        Log.d(TAG, "destoryVideoCapturer, capturer:" + capturer);
        if( null == capturer )
            return;

        capturer.dispose();
        Log.v(TAG, "destoryVideoCapturer, out:");
    }

    public boolean isRunning()
    {
        // Reflects only the last onStart/onStop callback from native code, and is false until the
        // first onStart arrives.
        return misRunning;
    }

    public int inputCapturedFrame( long nativeCapturer, int width, int height, byte[] i420, int len, int ywidth, boolean swapRGB )
    {
        // Uses the format fixed at construction, so an H264 capturer always gets Err_Not_Available
        // here.
        return inputCapturedFrame(nativeCapturer,width,height,i420,len,ywidth,swapRGB,mfourFormat);
    }

    public int inputCapturedFrame( long nativeCapturer, int width, int height, byte[] data, int len, int ywidth, boolean swapRGB, FourccType fourFormat )
    {
        if( FourccType.ft_H264 == fourFormat )
            return ErrorCode.Err_Not_Available;

        // Native code receives the enum ordinal, so constant order is part of the native contract.
        // ft_NV21 is sent as 2 and ft_H264 as 9, and inserting a constant shifts every later
        // value.
        return nativeinputCapturedFrame(nativeCapturer,fourFormat.ordinal(),width,height,data,len,ywidth,swapRGB);
    }

    public int inputEncodedFrame( long nativeCapturer, int width, int height, byte[] h264, int len )
    {
        // Encoded input is accepted only when the capturer was created with ft_H264. The handle
        // argument, not nativeobj, selects the native target.
        if( FourccType.ft_H264 != mfourFormat )
            return ErrorCode.Err_Not_Available;

        return nativeinputEncodedFrame(nativeCapturer,width,height,h264,len);
    }

    public enum FourccType {
        ft_I420,//<! Planar YUV 4:2:0 YYYY..UU..VV
        ft_YV12,//<! Planar YUV 4:2:0 YYYY..VV..UU
        ft_NV21,//<! Semi-planar YUV 4:2:0 YYYY..VUVU
        ft_NV12,//<! Semi-planar YUV 4:2:0 YYYY..UVUV
        ft_YUY2,//<! Packed YUV 4:2:2 YUYV(YUY2)
        ft_UYVY,//<! Packed YUV 4:2:2 UYVY

        ft_MJPG,//<! Motion Jpeg
        ft_ARGB,//<! 32 bit RGB ARGB
        ft_24BG,//<! 24 bit BGR
        ft_H264
    }

    protected FakeVideoCapturer(Listener listener4cb,FourccType mfourFormat,boolean isScreen )
    {
        Log.d(TAG, "FakeVideoCapturer in");
        this.listener4cb = listener4cb;
        if( 0 == nativeListener )
        {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Log.d(TAG, "FakeVideoCapturer, Create nativelistener:" + nativeListener);
        }
        if( 0 == nativeListener )
            throw new RuntimeException("Failed to Create FakeVideoCapturer nativeListener!");

        // The native capturer is created against the listener handle, so the listener must exist
        // first. If creation fails, the listener is freed before throwing.
        nativeobj = nativeCreateVideoCapturer(nativeListener,mfourFormat.ordinal(),isScreen);
        if( 0 == nativeobj ) {
            nativeFreeListener(nativeListener);
            throw new RuntimeException("Failed to Create native FakeVideoCapturer!");
        }

        misRunning = false;
        this.mfourFormat = mfourFormat;
        Log.d(TAG, "FakeVideoCapturer, this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + nativeListener);
    }

    protected void dispose()
    {
        Log.d(TAG, "FakeVideoCapturer dispose ");
        // Clearing the callback first means a message still queued for the handler finds null in
        // handleMessage and is dropped instead of reaching a disposed caller.
        listener4cb = null;
        if( 0 != nativeobj ) {
            // The capturer is freed before the listener handle it was created with.
            nativeFreeVideoCapturer(nativeobj);
            nativeobj = 0;
        }
        if( 0 != nativeListener ) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }

        listenerHandler = null;
        listener4native = null;
        Log.d(TAG, "FakeVideoCapturer dispose, out:");
    }

    public interface Listener {
        public void onStart();
        public void onStop();
    }

    protected long getNativeobj()
    {
        return nativeobj;
    }

    private native long nativeCreateListener(Listener listener4native);
    private native void nativeFreeListener(long nativeListener);

    private native long nativeCreateVideoCapturer(long nativeListener,int fourFormat,boolean isScreen);
    private native void nativeFreeVideoCapturer(long nativeobj);
    private native boolean nativeisRunning();

    private native int nativeinputCapturedFrame( long cptrnative, int fourcc, int width, int height, byte[] data, int len, int ywidth, boolean swapRGB );
    private native int nativeinputEncodedFrame( long cptrnative, int width, int height, byte[] h264, int len );

    private long nativeobj = 0;
    private long nativeListener = 0;
    private boolean misRunning;
    private FourccType mfourFormat;

    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;

    private boolean initHandler() {
        if( null == listener4native )
            listener4native = new SDKListener();

        if (null != listenerHandler )
            return true;

        // Handler() binds to the Looper of the thread that constructs it, so the handler is built
        // inside the Runnable given to AVDEngine.runOnLoopThreadSync. The early return above keeps
        // a second call from replacing the handler.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });
        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "handleMessage, msg:" + msg.toString());
                // After dispose, or before a callback is set, messages fall through to the default
                // handling without reaching any callback.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onStart: {
                        listener4cb.onStart();
                        break;
                    }
                    case msg_onStop: {
                        listener4cb.onStop();
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }

    private static final int msg_onStart = 1;
    private static final int msg_onStop = 2;
    private class SDKListener implements Listener {
        public SDKListener()
        {
        }

        public void onStart()
        {
            // The flag is set before the null-handler check, so isRunning stays current even after
            // dispose has dropped the handler.
            misRunning = true;
            Log.i(TAG, "SDKListener onStart");
            if( null == listenerHandler )
                return;

            // Posting rather than calling directly makes the caller's onStart run on the handler's
            // thread instead of the thread native code calls from.
            Message msg = Message.obtain(listenerHandler, msg_onStart);
            listenerHandler.sendMessage(msg);
        }

        public void onStop()
        {
            Log.i(TAG, "SDKListener onStop");
            misRunning = false;
            if( null == listenerHandler )
                return;

            Message msg = Message.obtain(listenerHandler, msg_onStop);
            listenerHandler.sendMessage(msg);
        }
    }

}

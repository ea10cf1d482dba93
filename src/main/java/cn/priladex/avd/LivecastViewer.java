/*
 * Viewer side of a live room: it creates the room as a non-broadcaster, plays a stream into a
 * renderer, requests dialogue, and adds a second callback for dialogue and RTMP events. It builds
 * its message handler on the engine loop thread, and that handler delivers viewer events before
 * deferring to the base handler for status.
 */
package cn.priladex.avd;

import android.os.Message;
import android.util.Log;

public class LivecastViewer extends Livecast {
    private static final String TAG = "LivecastViewer";

    public interface Listener {
        public void onDialogueResult(int code);

        public void onRtmpPlay(String playUrl);

        public void onRtmpStop();
    };

    protected LivecastViewer(String roomId) {
        super(roomId, false);
    }

    /**
     * Passes the native listener made by setListener, which is still 0 if setListener has not run,
     * so call setListener first.
     */
    public int setListener2(LivecastViewer.Listener cb) {
        Log.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:" + cb);
        listener4cb2 = cb;

        return nativeviewersetListener2(nativeListener);
    }

    public int setBroadcasterId(String broadcasterId) {
        Log.i(TAG, "setBroadcasterId, broadcasterId=" + broadcasterId);
        return nativesetBroadcasterId(broadcasterId);
    }

    public int watchRoom(String playUrl, VideoRenderer render) {
        Log.i(TAG, "watchRoom, playUrl=" + playUrl + ",render=" + render);

        // Kept so dialogue can log the renderer in use.
        mPlayUrl = playUrl;
        mRender = render;

        return nativewatchRoom(playUrl, mRender.nativeRender());
    }

    public int dialogue() {
        Log.i(TAG, "dialogue, render=" + mRender);

        return nativedialogue();
    }

    @Override
    protected void dispose() {
        // Detaches the viewer callback natively before the base dispose frees the shared native
        // listener.
        nativeviewersetListener2(0);

        listener4cb2 = null;

        super.dispose();
    }

    protected LivecastViewer.Listener listener4cb2 = null;

    protected VideoRenderer mRender;
    protected String mPlayUrl;

    /**
     * Runs from the base constructor; the handler is built once, through
     * AVDEngine.runOnLoopThreadSync, and binds to the looper of the thread that runs it.
     */
    protected boolean initHandler() {
        super.initHandler();

        if (null != listenerHandler) {
            return true;
        }

        AVDEngine.runOnLoopThreadSync(new Runnable() {

            @Override
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new ViewerListenerHandler();

        return true;
    }

    protected class ViewerListenerHandler extends ListenerHandler {
        public ViewerListenerHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage, msg:" + msg.toString());

            // Viewer events need both callbacks set; otherwise the message goes to the base
            // handler, which still delivers status when listener4cb is set.
            if (null == listener4cb || null == listener4cb2) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case msg_onDialogueResult:
                    listener4cb2.onDialogueResult(msg.arg1);
                    break;

                case msg_onRtmpPlay:
                    listener4cb2.onRtmpPlay((String) msg.obj);
                    break;

                case msg_onRtmpStop:
                    listener4cb2.onRtmpStop();
                    break;
            }

            // Status messages fall through the switch and are delivered by the base class here.
            super.handleMessage(msg);
        } // end handleMessage
    }

}

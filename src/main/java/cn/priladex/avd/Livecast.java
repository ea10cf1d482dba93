/*
 * Wraps one native live-broadcast room behind a long handle and relays native events back to app
 * callbacks. The constructor obtains the handle, and most public calls forward straight to native
 * methods on it. Native events reach SDKListener, which packs them into Messages for
 * listenerHandler, whose handleMessage hands them to listener4cb on the handler's thread; with no
 * handler set, events are dropped. A static rooms list supports lookup by room id and bulk
 * disposal, and dispose frees the native listener and handle and resets the audio route.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class Livecast {
    private static final String TAG = "Livecast";

    /**
     * App-facing callback for local status changes; calls arrive on listenerHandler's thread, not
     * on the caller of the native event.
     */
    public interface Listener {

        public void onLivecastStatus(LivecastStatus t);
    };

    /**
     * Returns 0 on failure, which the constructor turns into a RuntimeException.
     */
    protected static native long nativeobtain(String roomId, boolean isBroadcaster);

    protected static native void nativerelease(long ptr);

    /**
     * Wraps a Java listener in a native object; dispose frees it through nativeFreeListener.
     */
    protected static native long nativeCreateListener(Listener listener);

    protected static native void nativeFreeListener(long nativeListener);

    protected native int nativesetListener(long nativeHandle);

    protected native int nativereConnect();

    protected native int nativemainbdsetListener2(long listener2);

    protected native int nativepublish(String rtmpUrl, long render);

    protected native int nativeunpublish();

    protected native int nativekickoutUser(int reason, String userId);

    protected native List<VideoDevice> nativegetPublishedVideos();

    protected native int nativesetLiveVideoTypeaSize(int videoType, int width, int height);

    protected native int nativesetLiveVideoScaleType(int scaleType);

    protected native int nativesetLiveVideoBackgroud(String url);

    protected native void nativeclearLiveSubVideos();

    protected native int nativesetLiveMainVideo(String publishId);

    protected native int nativeautoLayoutParams(boolean enable, float x, float y, float width, float height);

    protected native int nativeaddLiveSubVideo(String publishId, int render, float x, float y, float width, float height);

    protected native int nativeupdateLiveSubVideo(String publishId, int render, float x, float y, float width, float height);

    protected native void nativeremoveLiveSubVideo(String publishId);

    protected native int nativeviewersetListener2(long listener2);

    protected native int nativesetBroadcasterId(String broadcasterId);

    protected native int nativewatchRoom(String url, long render);

    protected native int nativedialogue();

    protected native boolean nativeisDialogue();

    protected native int nativehangup();

    protected native LivecastStatus nativegetLiveStatus();

    protected native String nativegetRoomId();

    protected native int nativerswitchCamera();

    protected native int nativemuteMicrophone(boolean isMute);

    protected native int nativersetVideoSource(long cameraCapturer);

    protected native int nativersetOption(int option, String value);

    protected native String nativergetOption(int option);

    protected native long nativegetMUserManager();

    /**
     * 0 means not yet created or already released, so a second dispose skips nativerelease.
     */
    protected long nativeobj = 0;
    /**
     * Created once by setListener and reused; 0 until then and again after dispose.
     */
    protected long nativeListener = 0; // JNI C++ listener

    protected AudioRoute audioRoute;

    /**
     * initHandler runs first so the SDK listener exists before the native room is created; as an
     * overridable call from the constructor, a subclass version runs before the subclass's own
     * field initializers.
     */
    protected Livecast(String roomId, boolean isBroadcaster) {
        initHandler();

        nativeobj = nativeobtain(roomId, isBroadcaster);
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create Livecast!");
        }

        audioRoute = new AudioRoute();
        // Output starts hands-free; dispose resets the route.
        audioRoute.setHandFree(true);

        Log.i(TAG, "Livecast, roomId:" + roomId + "this=" + this + ",nativeobj=" + nativeobj);
    }

    /*====================================================
     *  Rooms management
     *====================================================*/

    protected static List<Livecast> rooms = null;

    /**
     * Only looks up an existing room, comparing the id with each room's native getRoomId; returns
     * null when nothing matches, including when the list is empty.
     */
    protected static Livecast obtain(String roomId) {
        if (null == rooms) {
            rooms = new LinkedList<Livecast>();
        }
        synchronized (rooms) {
            for (Livecast m : rooms) {
                if (m.getRoomId().equals(roomId))
                    return m;
            }
        }

        return null;
    }

    /**
     * Disposes every tracked room under the list lock, then empties the list so obtain can no
     * longer find a disposed room.
     */
    protected static void clearRooms() {
        if (null == rooms) {
            return;
        }
        Log.i(TAG, "clearRooms, rooms:" + rooms.size());

        synchronized (rooms) {
            for (Livecast m : rooms) {
                m.dispose();
            }
            rooms.clear();

        }
    }

    /**
     * The room leaves the list before dispose, so obtain no longer finds it by the time its native
     * handle is freed.
     */
    public static void destoryRoom(Livecast room) {
        Log.i(TAG, "destoryRoom, room:" + room);
        if (null == room) {
            return;
        }
        synchronized (rooms) {
            rooms.remove(room);
        }
        room.dispose();

        Log.v(TAG, "destoryRoom, out:");
    }

    /*====================================================
     *  Livecast Public API
     *====================================================*/

    public int setListener(Listener cb) {
        Log.i(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:" + cb);
        // Replacing the callback only swaps this field; the native listener wraps listener4native
        // rather than cb, so it is created and attached just once.
        listener4cb = cb;

        if (0 == nativeListener) {
            nativeListener = nativeCreateListener(listener4native);
            nativesetListener(nativeListener);
        }

        Log.v(TAG, "setListener, out:");
        return 0;
    }

    public boolean isDialogue() {
        return nativeisDialogue();
    }

    public int hangup() {
        Log.i(TAG, "hangup, ");
        return nativehangup();
    }

    public MUserManager getUserManager() {
        return null;
    }

    public LivecastStatus getLiveStatus() {
        return nativegetLiveStatus();
    }

    public String getRoomId() {
        return nativegetRoomId();
    }

    public int muteMicrophone(boolean isMute) {
        Log.i(TAG, "muteMicrophone,isMute=" + isMute);
        return nativemuteMicrophone(isMute);
    }

    public int switchCamera() {
        Log.i(TAG, "switchCamera,");
        return nativerswitchCamera();
    }

    public int setVideoSource(FakeVideoCapturer vcapturer) {
        Log.i(TAG, "setVideoSource,vcapturer=" + vcapturer);
        // A null capturer is sent as handle 0.
        return nativersetVideoSource(null == vcapturer ? 0 : vcapturer.getNativeobj());
    }

    public int setOption(Room.Option type, String svalue) {
        Log.i(TAG, "setOption, type:" + type + ",svalue:" + svalue);
        // Options cross to native as their enum ordinal, so reordering Room.Option changes which
        // native option each constant maps to.
        return nativersetOption(type.ordinal(), svalue);
    }

    public String getOption(Room.Option type) {
        return nativergetOption(type.ordinal());
    }

    /*====================================================
     *  protected methods
     *====================================================*/
    protected void dispose() {
        Log.d(TAG, "Room dispose ");

        // Cleared first so messages still queued on the handler are swallowed by handleMessage's
        // null check.
        listener4cb = null;

        if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);

            _netProber = null;
        }

        // The listener is detached from the native room before it is freed below; this order must
        // stay detach, then free.
        nativesetListener(0);

        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }

        if (0 != nativeobj) {
            nativerelease(nativeobj);
            nativeobj = 0;
        }
        // With the handler gone, any late SDKListener callback returns early.
        listenerHandler = null;
        listener4native = null;
        // the constructor switched the audio mode; give the old one back
        audioRoute.resetSourceMode();

        Log.d(TAG, "dispose, out:");
    }

    /*====================================================
     *   network lister
     *====================================================*/
    protected NetworkProberLister _netProber = null;

    /**
     * Asks the native room to reconnect on every network status except Network_Diconnected.
     */
    class NetworkProberLister implements NetworkProber.Listener {

        @Override
        public void onNetworkChanged(final NetworkProber.Status status) {
            Log.v(TAG, "onNetworkChanged status=" + status);

            if (status != NetworkProber.Status.Network_Diconnected) {
                nativereConnect();
            }
        }
    }

    /**
     * At most one prober per room is registered; dispose unregisters it.
     */
    protected void beginNetProber() {
        if (null == _netProber) {
            _netProber = new NetworkProberLister();
            NetworkProber.instance().registerReceiver(_netProber);
        }
    }

    /*====================================================
     * handle MSG
     *====================================================*/
    protected Listener listener4cb = null;
    protected Handler listenerHandler = null;
    protected SDKListener listener4native = null;

    /**
     * Codes shared by SDKListener and the handlers: 1 for status, 100 and up for broadcaster and
     * viewer events.
     */
    protected final int msg_onLivecastStatus = 1;

    protected final int msg_onPublishResult = 100;
    protected final int msg_onDialogueResult = 200;
    protected final int msg_onRtmpPlay = 201;
    protected final int msg_onRtmpStop = 202;

    /**
     * The base version only creates SDKListener; listenerHandler stays null here, so a plain
     * Livecast drops every native event unless a subclass sets a handler.
     */
    protected boolean initHandler() {
        if (null == listener4native) {
            listener4native = new SDKListener();
        }
        return true;
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates it,
     * and that is where app callbacks run.
     */
    protected class ListenerHandler extends Handler {
        public ListenerHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage, msg:" + msg.toString());

            if (null == listener4cb) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case msg_onLivecastStatus:
                    // arg1 carries the status ordinal: lc_dialogue is sent as 3 and values()[3]
                    // maps it back, so the enum order acts as the message format.
                    listener4cb.onLivecastStatus(LivecastStatus.values()[msg.arg1]);
                    break;
            }

            super.handleMessage(msg);
        } // end handleMessage
    }

    /**
     * Posts each event to listenerHandler instead of calling app code, so app callbacks run on the
     * handler's thread.
     */
    protected class SDKListener implements Listener, LivecastViewer.Listener, MainBroadcaster.Listener {
        public SDKListener() {
        }

        public void onLivecastStatus(LivecastStatus status) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onLivecastStatus, status.ordinal(), 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onPublishResult(int code) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onPublishResult, code, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onDialogueResult(int code) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onDialogueResult, code, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onRtmpPlay(String playUrl) {
            if (null == listenerHandler) {
                return;
            }
            // The play URL travels in msg.obj; status and result codes travel in arg1.
            Message msg = Message.obtain(listenerHandler, msg_onRtmpPlay, playUrl);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onRtmpStop() {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onRtmpStop);
            listenerHandler.sendMessage(msg);
        }

    }

    /*====================================================
     *  enum
     *====================================================*/
    /**
     * Livecast status for local user
     */
    public enum LivecastStatus {
        lc_init, // 初始状态
        lc_connecting, // 连接中
        lc_livecast, // 已连接未进入对话,直播中
        lc_dialogue, // 已连接并进入对话
        lc_reconnecting, // 断开后重连中
    }
}

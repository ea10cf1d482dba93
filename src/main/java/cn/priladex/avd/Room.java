/*
 * Wraps a native room object and caches one Room per room id in a static list, so obtain returns
 * the cached Room whenever one with an equal id exists. Native events reach an internal
 * SDKListener, which turns each into a Message. A Handler bound to the engine loop thread receives
 * these messages and calls the join listener or the user listener on that thread. setListener or
 * join registers the native listener, join also starts network probing, and leave stops probing
 * and drops the user listener. destoryRoom then disposes the modules and frees the native listener
 * and room object. Most options pass to native by enum ordinal, but the mixer-data callback format
 * is kept only in Java.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * The constructor is private, so instances come only from obtain, which registers each new Room in
 * the shared cache.
 */
public class Room {
    private static final String TAG = "Room";

    /**
     * Room's connection status
     */
    public enum ConnectionStatus {


        /**
         * The handler rebuilds a status from the ordinal carried in a message's arg1 with
         * values()[arg1], so the posted value must be a valid index into this enum.
         */
        ready,
        connecting, /**< connecting to room servers*/
        connected,  /**< connected to room servers*/
        connectFailed; /**< connect failed*/

    }

    /**
     * setOption and getOption send type.ordinal() to native, so the declaration order of these
     * constants is the numeric option code native receives; inserting or reordering constants
     * changes which option native sees.
     */
    public enum Option {
        ro_video_drop_data,

        ro_audio_drop_data,

        ro_media_use_dtls,

        ro_room_reconnect_times,

        ro_room_connect_timeout,

        ro_audio_subscribe_mode,

        ro_audio_option_codec,

        ro_audio_mixerdata_callback_buffered,

        ro_video_default_camera,

        ro_room_auto_rejoin,

        ro_room_rejoin_times,

        /**
         * value type: String("I420,NV21,NV12,YV12") default value: "I420"
         */
        ro_video_mixerdata_callback_format,
    }

    // / listener for join
    public interface JoinResultListener {

        /**
         * Remarks:This notification respond to the join operation.
         * 
         * @param result
         *            error code
         * 
         */
        void onJoinResult(int result);
    }

    // / listener
    public interface Listener {
        /**
         * Remarks:This notification respond to the join operation. Error code Description:
         *
         * @param result
         *            Result
         *
         */
        void onJoinResult(int result);

        /**
         * Remarks:Notification that the user has left the room.
         * 
         * @param reason
         *            reason
         * @param msg
         *            message
         * 
         */
        void onLeaveIndication(int reason, String msg);

        /**
         * Remarks:Data received on the public channel
         */
        void onPublicData(byte[] data, int len, String fromId);

        /**
         * Remarks:Private data of user to receive the data that the user has received
         */
        void onPrivateData(byte[] data, int len, String fromId);

        /**
         * Remarks:Notify use AppData
         */
        void onAppDataNotify(String key, String value);

        /**
         * Remarks:Notify use RoomStatus
         */
        void onRoomStatusNotify(RoomInfo.RoomStatus status);

        /**
         * Remarks:Notify connection status
         */
        void onConnectionStatus(ConnectionStatus status);
    }

    /**
     * Zero means no native room or an already released one; dispose checks for zero before
     * releasing and then resets the field to zero.
     */
    private long nativeobj = 0; // /native object pointer
    /**
     * Created only once, by the first setListener call, and freed in dispose; zero means no native
     * listener exists yet.
     */
    private long nativeListener; // /native listener pointer

    /**
     * Cleared by leave and dispose; while it is null the handler discards every message except the
     * join result.
     */
    private Listener listener4cb = null; // / user listener callback
    /**
     * Built on the engine loop thread by initHandler_main and set to null in dispose, after which
     * SDKListener drops all native events.
     */
    private Handler listenerHandler = null; // / delivers native callbacks on the loop thread
    /**
     * The SDKListener given to nativeCreateListener; native callbacks reach Java through this
     * object, never through the user listener directly.
     */
    private SDKListener listener4native = null;
    private MVideo.LocalCameraSwitch loccameraSwitch = null;


    /**
     * The handler and SDKListener are set up before nativeobtain runs. A zero native handle throws
     * RuntimeException, which obtain catches and turns into a null return.
     */
    private Room(String roomId) {
        initHandler();

        nativeobj = nativeobtain(roomId);
        if (0 == nativeobj)
            throw new RuntimeException("Failed to Create Room!");
        loccameraSwitch = new MVideo.LocalCameraSwitch(this);
        Log.i(TAG, "Room, roomId:" + roomId + "this=" + this + ",nativeobj=" + nativeobj);
    }

    protected MVideo.LocalCameraSwitch getLocalCameraSwith() {
        return loccameraSwitch;
    }

    /**
     * Shared cache of live rooms, created lazily by obtain; every access to its contents
     * synchronizes on the list itself.
     */
    private static List<Room> rooms = null;

    /**
     * Remarks:wrapper native room object
     * 
     * @param roomId
     *            room id
     */
    public static Room obtain(String roomId) {
        Log.d(TAG, "obtain, roomId:" + roomId);

        if (null == rooms) {
            rooms = new LinkedList<Room>();
        }

        // Each comparison calls getRoomId, which reads the id from that room's native object.
        synchronized (rooms) {
            for (Room room : rooms) {
                if (room.getRoomId().equals(roomId))
                    return room;
            }
        }

        // Any exception from construction, including a zero native handle, is logged and makes
        // obtain return null without touching the cache.
        Room room = null;
        try {
            room = new Room(roomId);
        } catch (Exception e) {
            Log.e(TAG, "obtain, new Room exception:" + e.toString());
            return null;
        }

        synchronized (rooms) {
            rooms.add(room);
        }
        Log.v(TAG, "obtain, out:");
        return room;
    }

    /**
     * Disposes every cached room and empties the cache. It does not call leave or dispose the
     * modules the way destoryRoom does.
     */
    protected static void clearRooms() {
        if (null == rooms) {
            return;
        }

        Log.w(TAG, "clearRooms, rooms:" + rooms.size());

        synchronized (rooms) {
            for (Room room : rooms) {
                room.dispose();
            }
            rooms.clear();
        }
    }

    /**
     * Remarks:destory a room object
     * 
     * @param room
     *            current room
     */
    public static void destoryRoom(Room room) {
        // A null room returns at once.
        Log.i(TAG, "destoryRoom, room:" + room);

        if (null == room) {
            return;
        }

        // Order matters: leave first stops probing and leaves natively while the native object is
        // still alive. Then the modules are disposed, the room is removed from the cache, and
        // dispose frees the native resources last.
        room.leave(0);

        for (Module module : room.modules) {
            module.dispose();
        }
        room.modules.clear();
        synchronized (rooms) {
            rooms.remove(room);
        }
        room.dispose();
        Log.i(TAG, "destoryRoom, out:");
    }

    /**
     * Remarks:Set the room listener
     * 
     * @param listener
     *            Room listener
     */
    public int setListener(Listener listener) {
        // Each call replaces the user listener, but the native listener is created only on the
        // first call. It always wraps listener4native, so events go through the handler even when
        // the argument is null. The method always returns 0.
        Log.d(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:" + listener);
        listener4cb = listener;

        if (0 == nativeListener) {
            nativeListener = nativeCreateListener(listener4native);
            nativesetListener(nativeListener);
        }
        Log.v(TAG, "setListener, out:");
        return 0;
    }

    /**
     * When non-null, this receives join results in preference to the user listener's onJoinResult.
     */
    private JoinResultListener joinResult = null;

    /**
     * Remarks:Joins the room asynchronously; the result is delivered through the onJoinResult notification callback.
     * 
     * @param user
     *            A User object
     * @param appRoomId
     *            The app room ID
     * @param joinResult
     *            listener receiving the join result
     * 
     */
    public int join(User user, String appRoomId, JoinResultListener joinResult) {
        // The returned code comes straight from nativejoin; the outcome of the join arrives later
        // as msg_onJoinResult on the loop thread.
        Log.i(TAG,
                "join, user:" + user.toString() + ",joinresult:" + joinResult + "this=" + this + ",nativeobj="
                    + nativeobj + ",nativeListener=" + nativeListener);

        joinJava(joinResult);

        int ret = nativejoin(user, appRoomId);
        Log.i(TAG, "join, out:");
        return ret;
    }

    /**
     * Same path as join, except the native call also takes the join token.
     */
    public int join(User user, String appRoomId, JoinResultListener joinResult, String joinToken) {
        Log.i(TAG,
                "joinWithToken, user:" + user.toString() + ",joinresult:" + joinResult + "this=" + this + ",nativeobj="
                    + nativeobj + ",nativeListener=" + nativeListener);

        joinJava(joinResult);

        int ret = nativejoinWithToken(user, appRoomId, joinToken);
        Log.i(TAG, "join, out:");
        return ret;
    }

    /**
     * A null joinResult is allowed; join results then go to the user listener. setListener(null)
     * runs only while no native listener exists, and at that point listener4cb is already null, so
     * clearing it loses nothing.
     */
    private void joinJava(JoinResultListener joinResult) {
        this.joinResult = joinResult;

        if (0 == nativeListener) {
            setListener(null);
        }

        // beginNetProber registers at most one receiver per room, so repeated joins do not stack
        // receivers.
        this.beginNetProber();
    }
    /**
     * Remarks:Leaving the room
     * 
     * @param serverType
     *            Server type
     */
    public int leave(int serverType) {
        // Stops network probing, leaves natively, and drops the user listener. The native listener
        // and joinResult stay in place, so a later join result is still delivered.
        Log.i(TAG, "leave,this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + nativeListener);
        if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }

        int ret = nativeleave(serverType);
        listener4cb = null;

        Log.i(TAG, "leave, out:");
         return ret;
    }

    /**
     * reJoin
     */
    public int reJoin() {
        Log.i(TAG, "reJoin,");

        // Returns the native result directly. Unlike join, it does not restart network probing.
        return nativereJoin();
    }

    /**
     * Remarks:Kick a user
     * 
     * @param reason
     *            reason code passed to the native layer
     * @param userID
     *            User ID
     */
    public int kickoutUser(int reason, String userID) {
        Log.i(TAG, "kickoutUser, reason:" + reason + ",userId:" + userID);

        int ret = nativekickoutUser(reason, userID);

        Log.v(TAG, "kickoutUser, out:");
        return ret;
    }

    /**
     * Remarks:The judgment has been successfully joined the meeting
     * 
     * @return boolean Whether the join process was completed
     */
    public boolean isWorking() {
        return nativeisWorking();
    }

    /**
     * Remarks:update room status
     * 
     * @param status
     *            new room status
     */
    public int updateRoomStatus(RoomInfo.RoomStatus status) {
        Log.d(TAG, "updateRoomStatus, status:" + status);
        // The status is sent as its ordinal, so RoomInfo.RoomStatus order is the numeric value
        // native receives.
        return nativeupdateRoomStatus(status.ordinal());
    }

    public RoomInfo.RoomStatus getRoomStatus() {
        return nativegetRoomStatus();
    }

    public String getRoomId() {
        return nativegetRoomId();
    }

    public String getAppRoomId() {
        return nativegetAppRoomId();
    }

    public String getRoomName() {
        return nativegetRoomName();
    }

    public String getRoomTopic() {
        return nativegetRoomTopic();
    }

    public RoomInfo getRoomInfo() {
        return nativegetRoomInfo();
    }

    /**
     * Remarks:Use the room channel to send data to all users
     * 
     * @param data
     *            Send data
     */
    public int sendPublicData(byte[] data, int len) {
        // len is passed to native alongside the array, separately from data.length.
        return nativesendPublicData(data, len);
    }

    /**
     * Remarks:Users in the room through private channel messaging
     * 
     * @param data
     *            Send data
     * @param toId
     *            Send message to which the user
     */
    public int sendPrivateData(byte[] data, int len, String toId) {
        return nativesendPrivateData(data, len, toId);
    }

    /**
     * Remarks:Get RoomAppData
     */
    public String getAppData(String key) {
        return nativegetAppData(key);
    }

    /**
     * Remarks:Set apply-level data
     */
    public int updateAppData(String key, String value) {
        Log.d(TAG, "updateAppData, key:" + key + ",value:" + value);
        return nativeupdateAppData(key, value);
    }


    public int enableStats(boolean isEnable) {
        Log.i(TAG, "enableStats, isEnable:" + isEnable);
        return nativeenableStats(isEnable);
    }

    /**
     * Remarks:get roomStats
     */
    public NetworkStats.RoomStats getRoomStats() {
        return nativegetRoomStats();
    }

    public NetworkStats.MediaStats getMediaStats(String userId) {
        return nativegetMediaStats(userId);
    }

    /**
     * Defaults to I420. setOption and getOption handle this option here in Java, and it is never
     * forwarded to native.
     */
    private FakeVideoCapturer.FourccType video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;

    public int setOption(Option type, String value) {
        Log.i(TAG, "setOption, type:" + type + ",svalue:" + value);

        // This option never reaches native. Values are matched case-sensitively against exactly
        // four names. Any other value returns Err_Not_Implemented and leaves the previous format in place.
        if (Option.ro_video_mixerdata_callback_format == type) {
            // Names are matched case-sensitively against exactly four values. Any other value,
            // including null, leaves the previous format unchanged and returns
            // Err_Not_Implemented.
            boolean bset = true;
            if ("I420".equals(value)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;
            } else if ("NV21".equals(value)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV21;
            } else if ("YV12".equals(value)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_YV12;
            } else if ("NV12".equals(value)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV12;
            } else {
                bset = false;
            }

            if (bset) {
                // If a video module already exists, it receives the new format's ordinal at once.
                // Otherwise the value is only stored, and getIntOption can read it later.
                MVideo module = (MVideo) findModule(Module.Type.video);
                if (null != module) {
                    module.updateMixerDataColorFormat(video_mixerdata_callback_format.ordinal());
                }
                return 0;
            } else {
                return ErrorCode.Err_Not_Implemented;
            }
        }
        // Every other option is forwarded to native with the enum ordinal as its code.
        return nativesetOption(type.ordinal(), value);
    }

    public String getOption(Option type) {
        // The field is only ever assigned these four formats, so from this code the empty-string
        // fallback is not reached.
        if (Option.ro_video_mixerdata_callback_format == type) {
            switch (video_mixerdata_callback_format) {
            case ft_I420: {
                return "I420";
            }
            case ft_NV21: {
                return "NV21";
            }
            case ft_NV12: {
                return "NV12";
            }
            case ft_YV12: {
                return "YV12";
            }
            }
            return "";
        }

        return nativegetOption(type.ordinal());
    }

    /**
     * Only the mixer-data callback format is answered; every other option returns -1 without
     * asking native.
     */
    protected int getIntOption(Option type) {
        if (Option.ro_video_mixerdata_callback_format == type) {
            return video_mixerdata_callback_format.ordinal();
        }

        return -1;
    }

    public String createFakeDeviceID(String fakeDeviceId) {
        Log.i(TAG, "createFakeDeviceID, fakeId:" + fakeDeviceId);
        return nativecreateFakeDeviceID(fakeDeviceId);
    }

    // native func
    private static native long nativeobtain(String roomId);

    private static native void nativerelease(long nativeRoom);

    private static native long nativeCreateListener(Listener listener);

    private static native void nativeFreeListener(long listener);

    private native int nativesetListener(long listener);

    private native int nativejoin(User user, String appRoomId);

    private native int nativejoinWithToken(User user, String appRoomId, String joinToken);

    private native int nativeleave(int serverType);
    
    private native int nativereJoin();

    private native int nativereConnect();
    
    private native int nativekickoutUser(int reason, String userID);

    private native boolean nativeisWorking();

    private native int nativeupdateRoomStatus(int status);

    private native RoomInfo.RoomStatus nativegetRoomStatus();

    private native String nativegetRoomId();

    private native String nativegetAppRoomId();

    private native String nativegetRoomName();

    private native String nativegetRoomTopic();

    private native RoomInfo nativegetRoomInfo();

    private native int nativesendPublicData(byte[] data, int len);

    private native int nativesendPrivateData(byte[] data, int len, String toId);

    private native String nativegetAppData(String key);

    private native int nativeupdateAppData(String key, String value);

    private native String nativecreateFakeDeviceID(String fakeDeviceId);

    public native int nativeenableStats(boolean isEnable);

    public native NetworkStats.RoomStats nativegetRoomStats();

    public native NetworkStats.MediaStats nativegetMediaStats(String userId);

    private native int nativesetOption(int type, String value);

    private native String nativegetOption(int type);

    protected native long nativegetMChat();

    protected native long nativegetMAudio();

    protected native long nativegetMUserManager();

    protected native long nativegetMVideo();

    protected native long nativegetMScreen();

    // / module
    private List<Module> modules = new LinkedList<Module>();

    /**
     * Returns the existing module of this type, or one from Module.createModule. This method does
     * not add the result to the list; modules enter the list only through addModule.
     */
    protected Module getModule(Module.Type type) {
        Module module = findModule(type);
        if (null == module) {
            module = Module.createModule(this, type);
        }
        return module;
    }

    protected void addModule(Module module) {
        modules.add(module);
    }

    /**
     * Linear search that returns the first module whose type matches, or null when there is none.
     */
    protected Module findModule(Module.Type type) {
        for (Module module : modules) {
            if (type == module.getType())
                return module;
        }
        return null;
    }

    /**
     * Tears down in dependency order. Probing is unregistered, and native is told to use no
     * listener before that listener is freed. The native room is released after that. Zeroing each
     * handle stops a second dispose from freeing it again. Nulling listenerHandler makes
     * SDKListener drop any later native events.
     */
    protected void dispose() {
        Log.i(TAG, "Room dispose ");
        listener4cb = null;

        if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }

        // nativeListener
        nativesetListener(0);
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }

        if (0 != nativeobj) {
            nativerelease(nativeobj);
            nativeobj = 0;
        }
        listenerHandler = null;
        listener4native = null;
        loccameraSwitch = null;

        Log.i(TAG, "dispose, out:");
    }

    /**
     * Any status other than Network_Diconnected triggers nativereConnect, so each repeated
     * connected notification asks native to reconnect again.
     */
    class NetworkProberListener implements NetworkProber.Listener {

        @Override
        public void onNetworkChanged(NetworkProber.Status status) {
            Log.i(TAG, "onNetworkChanged status=" + status);

            if (status != NetworkProber.Status.Network_Diconnected) {
                nativereConnect();
            }
        }
    }

    /**
     * Non-null only between beginNetProber and the next leave or dispose, both of which unregister
     * it.
     */
    private NetworkProberListener _netProber = null;
    private void beginNetProber() {
        if (null == _netProber) {
            _netProber = new NetworkProberListener();
            NetworkProber.instance().registerReceiver(_netProber);
        }
    }

    // //////////////////////////////////////////////////////////////////
    // listener values
    private final int msg_onJoinResult = 1;
    private final int msg_onLeaveIndication = 2;
    private final int msg_onPublicData = 3;
    private final int msg_onPrivateData = 4;
    private final int msg_onAppDataNotify = 5;
    private final int msg_onRoomStatusNotify = 6;
    private final int msg_onConnectionStatus = 7;

    // / init listener
    private boolean initHandler() {

        if (null == listener4native) {
            listener4native = new SDKListener();
        }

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
        // The no-argument Handler constructor binds to the Looper of the calling thread, here the
        // engine loop thread, so all listener callbacks run on that thread.
        listenerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "handleMessage, msg:" + msg.toString());
                // The join result is exempt from this check because it may go to joinResult even
                // when no user listener is set.
                if (null == listener4cb && msg_onJoinResult != msg.what) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {

                case msg_onJoinResult: { // / 进入房间
                    // Example: with both joinResult and a user listener set, only
                    // joinResult.onJoinResult(arg1) is called.
                    if (null != joinResult)
                        joinResult.onJoinResult(msg.arg1);
                    else
                        if (null != listener4cb) {
                        listener4cb.onJoinResult(msg.arg1);
                    }
                    break;
                }

                case msg_onLeaveIndication: { // / 离开房间
                    // The listener is captured first because leave sets listener4cb to null. leave
                    // also stops probing and leaves natively before the user is told of the leave.
                    Listener listener = listener4cb;
                    leave(0);

                    if (null != listener) {
                        listener.onLeaveIndication(msg.arg1, (String) msg.obj);
                    }
                    break;
                }

                case msg_onPublicData: { // / 公有频道消息
                    listener4cb.onPublicData(msg.getData().getByteArray("data"), msg.getData().getInt("len"), msg
                        .getData().getString("fromId"));
                    break;
                }

                case msg_onPrivateData: { // / 私有通道消息

                    listener4cb.onPrivateData(msg.getData().getByteArray("data"), msg.getData().getInt("len"), msg
                        .getData().getString("fromId"));
                    break;
                }

                case msg_onAppDataNotify: { // / appdata 通知
                    listener4cb.onAppDataNotify(msg.getData().getString("key"), msg.getData().getString("value"));
                    break;
                }

                case msg_onRoomStatusNotify: { // /roomstatus 相关通知

                    // arg1 carries the ordinal posted by SDKListener and is mapped back by index.
                    listener4cb.onRoomStatusNotify(RoomInfo.RoomStatus.values()[msg.arg1]);
                    break;
                }

                case msg_onConnectionStatus: { // /connectionstatus 相关通知

                    listener4cb.onConnectionStatus(ConnectionStatus.values()[msg.arg1]);
                    break;
                }

                default:
                    break;
                }

                super.handleMessage(msg);
            } // / end handleMessage
        }; // / end Handler

        return true;
    }

    /**
     * Runs on whichever thread native calls it from. Each method drops the event when the handler
     * is gone; otherwise it posts a message, so no user callback runs on the native thread.
     */
    private class SDKListener implements Listener {
        public SDKListener() {

        }

        @Override
        public void onJoinResult(int code) {
            if (null == listenerHandler)
                return;
            // The result code travels in arg1; arg2 is unused.
            Message msg = Message.obtain(listenerHandler, msg_onJoinResult, code, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onLeaveIndication(int code, String message) {
            if (null == listenerHandler)
                return;

            // The message text travels as msg.obj and is cast back to String by the handler.
            Message msg = Message.obtain(listenerHandler, msg_onLeaveIndication, code, 0, message);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onPublicData(byte[] data, int len, String fromID) {
            if (null == listenerHandler)
                return;

            // Payload, length and sender are packed into the message Bundle under the keys the
            // handler reads back.
            Message msg = obtainMessage(msg_onPublicData, data, len, fromID);

            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onPrivateData(byte[] data, int len, String fromID) {
            if (null == listenerHandler)
                return;

            Message msg = obtainMessage(msg_onPrivateData, data, len, fromID);
            listenerHandler.sendMessage(msg);

        }

        @Override
        public void onAppDataNotify(String key, String value) {
            if (null == listenerHandler)
                return;
            // Key and value go into the Bundle as strings, since Message has no string arguments.
            Message msg = obtainMessage(msg_onAppDataNotify, key, value);
            listenerHandler.sendMessage(msg);

        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus status) {
            if (null == listenerHandler)
                return;

            // The status is posted as its ordinal and rebuilt with values()[arg1] on the loop
            // thread.
            Message msg = Message.obtain(listenerHandler, msg_onRoomStatusNotify, status.ordinal(), 0);

            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onConnectionStatus(ConnectionStatus status) {
            if (null == listenerHandler)
                return;

            Message msg = Message.obtain(listenerHandler, msg_onConnectionStatus, status.ordinal(), 0);
            listenerHandler.sendMessage(msg);
        }
    }

    /**
     * The Bundle keys "key" and "value" must match the getString calls in the msg_onAppDataNotify
     * case.
     */
    private Message obtainMessage(int what, String key, String value) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle b = new Bundle();
        b.putString("key", key);
        b.putString("value", value);
        msg.setData(b);

        return msg;
    }

    /**
     * The keys "len", "fromId" and "data" must match what the public and private data cases read;
     * the array is stored with putByteArray.
     */
    private Message obtainMessage(int what, byte[] data, int len, String fromId) {

        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle b = new Bundle();
        b.putInt("len", len);
        b.putString("fromId", fromId);
        b.putByteArray("data", data);
        msg.setData(b);
        return msg;
    }

}

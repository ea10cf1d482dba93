// Stand-in for the conference engine's native library: Robolectric shadows of the natives of the
// engine, rooms and users, each handing on to the in-process engine in AvdEngine. Registered in
// robolectric.properties; natives not shadowed here return 0, false or null.
package stubs.avd;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.Module;
import cn.priladex.avd.NetworkStats;
import cn.priladex.avd.Room;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class AvdShadows {
    private AvdShadows() {
    }

    /** The room a module belongs to. */
    static AvdEngine.RoomState room(Module module) {
        return AvdEngine.room(module.getRoom());
    }

    /** A module's listener, handed to the engine under the module's name in its room. */
    static long addListener(Module module, String key, Object listener) {
        AvdEngine.RoomState state = room(module);
        synchronized (AvdEngine.LOCK) {
            state.listeners.put(key, listener);
        }
        return AvdEngine.register(listener);
    }

    static void removeListener(Module module, long handle) {
        AvdEngine.RoomState state = room(module);
        synchronized (AvdEngine.LOCK) {
            state.listeners.values().remove(AvdEngine.handles.get(handle));
        }
        AvdEngine.release(handle);
    }

    @Implements(value = AVDEngine.class, isInAndroidSdk = false)
    public static class ShadowAVDEngine {
        @Implementation
        protected static long nativegetEngine() {
            return AvdEngine.register("engine");
        }

        @Implementation
        protected static boolean nativeInitializeAndroidGlobals(Object context, boolean videoHwAcceleration, boolean audioDevServer, boolean usedcamera) {
            return true;
        }

        @Implementation
        protected long nativeCreateListener(AVDEngine.Listener sdklistener) {
            return AvdEngine.register(sdklistener);
        }

        @Implementation
        protected void nativeFreeListener(long handle) {
            AvdEngine.release(handle);
        }

        @Implementation
        protected int nativeinit(long listener, String url, String appid, String appsecret) {
            return AvdEngine.init(listener);
        }

        @Implementation
        protected int nativeinitWithToken(long listener, String url, String token) {
            return AvdEngine.init(listener);
        }

        @Implementation
        protected int nativeinitWithOEM(long listener, String url, String oeminfo) {
            return AvdEngine.init(listener);
        }

        @Implementation
        protected int nativeuninit() {
            return AvdEngine.uninit();
        }

        @Implementation
        protected boolean nativeisWorking() {
            return AvdEngine.isWorking();
        }

        @Implementation
        protected int nativegetRoomByRoomId(String roomId) {
            RoomInfo info;
            synchronized (AvdEngine.LOCK) {
                info = AvdEngine.scheduled.get(roomId);
                if (info == null && AvdEngine.rooms.containsKey(roomId)) {
                    info = AvdEngine.roomInfo(AvdEngine.rooms.get(roomId));
                }
            }
            AVDEngine.Listener listener = AvdEngine.engineListener();
            if (listener != null) {
                listener.onGetRoomResult(info == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, info);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativegetRoomByAppRoomId(String appRoomId) {
            String roomId = null;
            synchronized (AvdEngine.LOCK) {
                for (AvdEngine.RoomState state : AvdEngine.rooms.values()) {
                    if (state.appRoomId.equals(appRoomId)) {
                        roomId = state.roomId;
                    }
                }
            }
            return nativegetRoomByRoomId(roomId);
        }

        @Implementation
        protected int nativefindRooms(String filter) {
            List<RoomInfo> found = new ArrayList<RoomInfo>();
            synchronized (AvdEngine.LOCK) {
                for (RoomInfo info : AvdEngine.scheduled.values()) {
                    if (filter == null || filter.isEmpty() || info.getRoomId().contains(filter) || info.getRoomName().contains(filter)) {
                        found.add(info);
                    }
                }
            }
            AVDEngine.Listener listener = AvdEngine.engineListener();
            if (listener != null) {
                listener.onFindRoomsResult(ErrorCode.AVD_OK, found);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativescheduleRoom(RoomInfo roominfo) {
            if (roominfo == null || roominfo.getRoomId() == null || roominfo.getRoomId().isEmpty()) {
                return ErrorCode.Err_Invalid_Arg;
            }
            synchronized (AvdEngine.LOCK) {
                AvdEngine.scheduled.put(roominfo.getRoomId(), roominfo);
            }
            AVDEngine.Listener listener = AvdEngine.engineListener();
            if (listener != null) {
                listener.onScheduleRoomResult(ErrorCode.AVD_OK, roominfo.getRoomId());
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativecancelRoom(String roomId) {
            boolean removed;
            synchronized (AvdEngine.LOCK) {
                removed = AvdEngine.scheduled.remove(roomId) != null;
            }
            AVDEngine.Listener listener = AvdEngine.engineListener();
            if (listener != null) {
                listener.onCancelRoomResult(removed ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found, roomId);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesetLogParams(String levels, String filename) {
            synchronized (AvdEngine.LOCK) {
                AvdEngine.logLevels = levels;
                AvdEngine.logPath = filename;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected String nativegetVersion() {
            return "stand-in";
        }

        @Implementation
        protected String nativesetDump(String dir, String name) {
            return dir.isEmpty() || name.isEmpty() ? dir + name : new java.io.File(dir, name).getPath();
        }

        @Implementation
        protected int nativesetOption(int optionName, String value) {
            synchronized (AvdEngine.LOCK) {
                AvdEngine.options.put(optionName, value);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected String nativegetOption(int optionName) {
            synchronized (AvdEngine.LOCK) {
                String value = AvdEngine.options.get(optionName);
                return value == null ? "" : value;
            }
        }

        @Implementation
        protected static int nativesetUserInfo(User info) {
            synchronized (AvdEngine.LOCK) {
                AvdEngine.userInfo = info;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected static User nativegetUserInfo() {
            synchronized (AvdEngine.LOCK) {
                return AvdEngine.userInfo;
            }
        }

        @Implementation
        protected static String nativegetErrorMessage(int errcode) {
            return AvdEngine.errorMessage(errcode);
        }
    }

    @Implements(value = Room.class, isInAndroidSdk = false)
    public static class ShadowRoom {
        @RealObject
        private Room realRoom;

        private AvdEngine.RoomState state() {
            return AvdEngine.room(realRoom);
        }

        @Implementation
        protected static long nativeobtain(String roomId) {
            return roomId == null ? 0 : AvdEngine.register(AvdEngine.room(roomId));
        }

        @Implementation
        protected static void nativerelease(long nativeRoom) {
            AvdEngine.release(nativeRoom);
        }

        @Implementation
        protected static long nativeCreateListener(Room.Listener listener) {
            return AvdEngine.register(listener);
        }

        @Implementation
        protected static void nativeFreeListener(long listener) {
            AvdEngine.release(listener);
        }

        @Implementation
        protected int nativesetListener(long listener) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                state.listeners.put("room", AvdEngine.handles.get(listener));
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativejoin(User user, String appRoomId) {
            return AvdEngine.join(state(), user, appRoomId);
        }

        @Implementation
        protected int nativejoinWithToken(User user, String appRoomId, String joinToken) {
            return AvdEngine.join(state(), user, appRoomId);
        }

        @Implementation
        protected int nativeleave(int serverType) {
            return AvdEngine.leave(state());
        }

        @Implementation
        protected int nativereJoin() {
            AvdEngine.RoomState state = state();
            User self;
            synchronized (AvdEngine.LOCK) {
                self = state.selfId != null ? state.users.get(state.selfId) : state.joined != null ? state.joined : AvdEngine.userInfo;
            }
            return self == null ? ErrorCode.Err_Wrong_Status : AvdEngine.join(state, self, state.appRoomId);
        }

        @Implementation
        protected int nativereConnect() {
            return AvdEngine.reconnect(state());
        }

        @Implementation
        protected int nativekickoutUser(int reason, String userId) {
            return AvdEngine.kickout(state(), reason, userId);
        }

        @Implementation
        protected boolean nativeisWorking() {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.connected;
            }
        }

        @Implementation
        protected int nativeupdateRoomStatus(int status) {
            return AvdEngine.updateRoomStatus(state(), status);
        }

        @Implementation
        protected RoomInfo.RoomStatus nativegetRoomStatus() {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.status;
            }
        }

        @Implementation
        protected String nativegetRoomId() {
            return state().roomId;
        }

        @Implementation
        protected String nativegetAppRoomId() {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.appRoomId;
            }
        }

        @Implementation
        protected String nativegetRoomName() {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.roomName;
            }
        }

        @Implementation
        protected String nativegetRoomTopic() {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.appData.containsKey("topic") ? state.appData.get("topic") : "";
            }
        }

        @Implementation
        protected RoomInfo nativegetRoomInfo() {
            return AvdEngine.roomInfo(state());
        }

        @Implementation
        protected int nativesendPublicData(byte[] data, int len) {
            return AvdEngine.sendData(state(), data, len, null);
        }

        @Implementation
        protected int nativesendPrivateData(byte[] data, int len, String toId) {
            return toId == null ? ErrorCode.Err_Invalid_Arg : AvdEngine.sendData(state(), data, len, toId);
        }

        @Implementation
        protected String nativegetAppData(String key) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.appData.get(key);
            }
        }

        @Implementation
        protected int nativeupdateAppData(String key, String value) {
            return AvdEngine.updateAppData(state(), key, value);
        }

        @Implementation
        protected String nativecreateFakeDeviceID(String fakeDeviceId) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                // the same device gets the same id: its owner, then the device's own name
                String prefix = state.selfId + "_";
                return fakeDeviceId.startsWith(prefix) ? fakeDeviceId : prefix + fakeDeviceId;
            }
        }

        @Implementation
        protected int nativeenableStats(boolean isEnable) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                state.statsEnabled = isEnable;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected NetworkStats.RoomStats nativegetRoomStats() {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                if (!state.statsEnabled) {
                    return null;
                }
                return new NetworkStats.RoomStats((int) (state.bytesReceived * 8), (int) (state.bytesSent * 8), 0,
                        "127.0.0.1", "127.0.0.1", "in-process", 0, 0);
            }
        }

        @Implementation
        protected NetworkStats.MediaStats nativegetMediaStats(String userId) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                if (!state.statsEnabled || !state.users.containsKey(userId)) {
                    return null;
                }
                AvdMedia.Frame frame = null;
                for (AvdMedia.CameraState camera : AvdMedia.media(state).cameras.values()) {
                    frame = camera.owner.equals(userId) && camera.published && camera.frame != null ? camera.frame : frame;
                }
                String codec = AvdEngine.options.get(AVDEngine.Option.eo_video_codec_priority.ordinal());
                return new NetworkStats.MediaStats(0, 0, 0, frame == null ? "audio" : "video", codec == null ? "H264" : codec,
                        0, 0, frame == null ? 0 : frame.width, frame == null ? 0 : frame.height, 0);
            }
        }

        @Implementation
        protected int nativesetOption(int type, String value) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                state.options.put(type, value);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected String nativegetOption(int type) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                return state.options.get(type);
            }
        }

        @Implementation
        protected long nativegetMChat() {
            return AvdEngine.register(state());
        }

        @Implementation
        protected long nativegetMAudio() {
            return AvdEngine.register(state());
        }

        @Implementation
        protected long nativegetMUserManager() {
            return AvdEngine.register(state());
        }

        @Implementation
        protected long nativegetMVideo() {
            return AvdEngine.register(state());
        }

        @Implementation
        protected long nativegetMScreen() {
            return AvdEngine.register(state());
        }
    }

    @Implements(value = MUserManager.class, isInAndroidSdk = false)
    public static class ShadowMUserManager {
        @RealObject
        private MUserManager realManager;

        @Implementation
        protected long nativeCreateListener(MUserManager.Listener listener) {
            return AvdShadows.addListener(realManager, "users", listener);
        }

        @Implementation
        protected void nativeFreeListener(long listener) {
            AvdShadows.removeListener(realManager, listener);
        }

        @Implementation
        protected int nativeupdateUser(User user) {
            return AvdEngine.updateUser(room(realManager), user);
        }

        @Implementation
        protected boolean nativehasUser(String userId) {
            return AvdEngine.user(room(realManager), userId) != null;
        }

        @Implementation
        protected User nativegetUser(String userId) {
            return AvdEngine.user(room(realManager), userId);
        }

        @Implementation
        protected User nativegetHost() {
            AvdEngine.RoomState state = room(realManager);
            return AvdEngine.user(state, state.hostId);
        }

        @Implementation
        protected User nativegetSelfUser() {
            AvdEngine.RoomState state = room(realManager);
            return AvdEngine.user(state, state.selfId);
        }

        @Implementation
        protected String nativegetSelfUserId() {
            AvdEngine.RoomState state = room(realManager);
            synchronized (AvdEngine.LOCK) {
                return state.selfId;
            }
        }

        @Implementation
        protected String nativegetSelfUserData() {
            User self = nativegetSelfUser();
            return self == null ? null : self.getUserData();
        }

        @Implementation
        protected int nativeupdateSelfUserData(String data) {
            return AvdEngine.updateSelfData(room(realManager), data);
        }

        @Implementation
        protected int nativeupdateSelfUserStatus(int status) {
            return AvdEngine.updateSelfStatus(room(realManager), status);
        }

        @Implementation
        protected int nativegetParticipantsCount() {
            AvdEngine.RoomState state = room(realManager);
            synchronized (AvdEngine.LOCK) {
                return state.users.size();
            }
        }

        @Implementation
        protected List<User> nativegetParticipants(int begindex, int count) {
            return AvdEngine.participants(room(realManager), begindex, count);
        }
    }

    @Implements(value = FakeAudioCapturer.class, isInAndroidSdk = false)
    public static class ShadowFakeAudioCapturer {
        private boolean enabled;

        @Implementation
        protected long nativeCreateAudioCapturer() {
            return AvdEngine.register("audio capturer");
        }

        @Implementation
        protected void nativeFreeAudioCapturer(long handle) {
            AvdEngine.release(handle);
        }

        @Implementation
        protected boolean nativeisRunning() {
            return enabled;
        }

        @Implementation
        protected int nativeenable(boolean on) {
            enabled = on;
            return ErrorCode.AVD_OK;
        }

        /** The timestamp comes in the first long, where StreamingSession puts it. */
        @Implementation
        protected int nativeinputCapturedFrame(long timestamp, int rate, int channels, byte[] data, int len) {
            if (!enabled) {
                return ErrorCode.Err_Wrong_Status;
            }
            AvdMedia.onAudio(timestamp, rate, channels, data, len);
            return ErrorCode.AVD_OK;
        }
    }
}

// Stand-in for the conference engine's native library and its conference servers, which are not
// here: one in-process engine that keeps rooms, users, devices, messages and options in memory and
// answers through the listener objects that the Java layer hands to the natives, as the engine
// would. The shadows in this package route each native method here. Remote participants exist
// only through this class's own public methods, for the example and the tests.
package stubs.avd;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.Room;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AvdEngine {
    /** A room as the conference server keeps it, plus the local client's listeners on it. */
    public static final class RoomState {
        final String roomId;
        String appRoomId = "";
        String roomName;
        String hostId = "";
        RoomInfo.RoomStatus status = RoomInfo.RoomStatus.normal;
        final Map<Integer, String> options = new HashMap<Integer, String>();
        final Map<String, String> appData = new HashMap<String, String>();
        final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
        final Map<String, Integer> userStatus = new HashMap<String, Integer>();
        final Map<String, List<String>> received = new HashMap<String, List<String>>();
        String selfId;
        /** The user who last joined from this client, whom a reJoin brings back. */
        User joined;
        boolean connected;
        boolean statsEnabled;
        long bytesSent;
        long bytesReceived;
        int reconnects;
        int maxVideos = Integer.MAX_VALUE;
        int maxAudios = Integer.MAX_VALUE;
        final Map<String, Object> listeners = new HashMap<String, Object>();

        RoomState(String roomId) {
            this.roomId = roomId;
            this.roomName = roomId;
        }

        <T> T listener(String module, Class<T> type) {
            Object listener = listeners.get(module);
            return type.isInstance(listener) ? type.cast(listener) : null;
        }

        List<User> participants() {
            return new ArrayList<User>(users.values());
        }
    }

    static final Object LOCK = new Object();
    static final Map<Long, Object> handles = new HashMap<Long, Object>();
    static long nextHandle = 1;
    static boolean working;
    static Object engineListener;
    static final Map<Integer, String> options = new HashMap<Integer, String>();
    static String logLevels;
    static String logPath;
    static User userInfo;
    static final Map<String, RoomState> rooms = new LinkedHashMap<String, RoomState>();
    static final Map<String, RoomInfo> scheduled = new LinkedHashMap<String, RoomInfo>();

    private AvdEngine() {
    }

    static long register(Object object) {
        synchronized (LOCK) {
            long handle = nextHandle++;
            handles.put(handle, object);
            return handle;
        }
    }

    static Object lookup(long handle) {
        synchronized (LOCK) {
            return handles.get(handle);
        }
    }

    static void release(long handle) {
        synchronized (LOCK) {
            handles.remove(handle);
        }
    }

    static RoomState room(String roomId) {
        synchronized (LOCK) {
            RoomState state = rooms.get(roomId);
            if (state == null) {
                state = new RoomState(roomId);
                RoomInfo info = scheduled.get(roomId);
                if (info != null) {
                    state.roomName = info.getRoomName();
                }
                rooms.put(roomId, state);
            }
            return state;
        }
    }

    /** The room behind a Room object, by its native handle. */
    static RoomState room(Room room) {
        return (RoomState) lookup((Long) field(room, "nativeobj"));
    }

    static Object field(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void setField(Object object, String name, Object value) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Builds an object the way native code does, through a constructor of any access. */
    static <T> T create(Class<T> type, Object... args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterTypes().length == args.length) {
                try {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // try the next constructor of this length
                }
            }
        }
        throw new IllegalArgumentException("no constructor for " + type);
    }

    // ---- engine ----

    static int init(long listenerHandle) {
        Object listener;
        synchronized (LOCK) {
            working = true;
            engineListener = handles.get(listenerHandle);
            listener = engineListener;
        }
        if (listener instanceof cn.priladex.avd.AVDEngine.Listener) {
            ((cn.priladex.avd.AVDEngine.Listener) listener).onInitResult(ErrorCode.AVD_OK);
        }
        return ErrorCode.AVD_OK;
    }

    static int uninit() {
        Object listener;
        synchronized (LOCK) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            working = false;
            listener = engineListener;
            engineListener = null;
            // this process's conference ends: its rooms go with it
            rooms.clear();
            AvdMedia.clear();
            AvdExtras.clear();
        }
        if (listener instanceof cn.priladex.avd.AVDEngine.Listener) {
            ((cn.priladex.avd.AVDEngine.Listener) listener).onUninitResult(ErrorCode.AVD_OK);
        }
        return ErrorCode.AVD_OK;
    }

    static boolean isWorking() {
        synchronized (LOCK) {
            return working;
        }
    }

    static cn.priladex.avd.AVDEngine.Listener engineListener() {
        synchronized (LOCK) {
            return engineListener instanceof cn.priladex.avd.AVDEngine.Listener
                    ? (cn.priladex.avd.AVDEngine.Listener) engineListener : null;
        }
    }

    static String errorMessage(int code) {
        for (Field field : ErrorCode.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == code && !field.getName().equals("Err_Base")) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "unknown error " + code;
    }

    // ---- rooms: the local client ----

    static int join(RoomState state, User user, String appRoomId) {
        Room.Listener listener;
        List<User> others;
        synchronized (LOCK) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            if (user == null || user.getUserId() == null) {
                return ErrorCode.Err_Invalid_Arg;
            }
            state.selfId = user.getUserId();
            state.joined = user;
            state.appRoomId = appRoomId == null ? "" : appRoomId;
            if (state.users.isEmpty() && state.hostId.isEmpty()) {
                state.hostId = user.getUserId();
            }
            state.users.put(user.getUserId(), user);
            state.connected = true;
            listener = state.listener("room", Room.Listener.class);
            others = state.participants();
        }
        if (listener != null) {
            listener.onConnectionStatus(Room.ConnectionStatus.connecting);
            listener.onConnectionStatus(Room.ConnectionStatus.connected);
            listener.onJoinResult(ErrorCode.AVD_OK);
        }
        return ErrorCode.AVD_OK;
    }

    static int leave(RoomState state) {
        synchronized (LOCK) {
            if (state.selfId == null) {
                return ErrorCode.AVD_OK;
            }
            state.users.remove(state.selfId);
            state.selfId = null;
            state.connected = false;
        }
        return ErrorCode.AVD_OK;
    }

    /** A connection of the local client to a room it is in is made again. */
    static int reconnect(RoomState state) {
        Room.Listener listener;
        synchronized (LOCK) {
            if (state.selfId == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            state.reconnects++;
            listener = state.listener("room", Room.Listener.class);
        }
        if (listener != null) {
            listener.onConnectionStatus(Room.ConnectionStatus.connecting);
            listener.onConnectionStatus(Room.ConnectionStatus.connected);
        }
        return ErrorCode.AVD_OK;
    }

    /** Sends data from the local client: to everyone else in the room, or to one user. */
    static int sendData(RoomState state, byte[] data, int len, String toId) {
        synchronized (LOCK) {
            if (state.selfId == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            if (toId != null && !state.users.containsKey(toId)) {
                return ErrorCode.Err_Not_Found;
            }
            String text = new String(data, 0, Math.min(len, data.length));
            for (String userId : state.users.keySet()) {
                if (!userId.equals(state.selfId) && (toId == null || toId.equals(userId))) {
                    received(state, userId).add(text);
                }
            }
            state.bytesSent += len;
        }
        return ErrorCode.AVD_OK;
    }

    static List<String> received(RoomState state, String userId) {
        List<String> list = state.received.get(userId);
        if (list == null) {
            list = new ArrayList<String>();
            state.received.put(userId, list);
        }
        return list;
    }

    static int kickout(RoomState state, int reason, String userId) {
        synchronized (LOCK) {
            if (state.selfId == null || !state.users.containsKey(userId)) {
                return ErrorCode.Err_Not_Found;
            }
        }
        removeUser(state, userId, reason);
        return ErrorCode.AVD_OK;
    }

    /** Takes a user out of a room: the local client is told to leave, or told that a user left. */
    static void removeUser(RoomState state, String userId, int reason) {
        Room.Listener roomListener = null;
        MUserManager.Listener userListener = null;
        User user;
        boolean remote;
        synchronized (LOCK) {
            if (!state.users.containsKey(userId)) {
                return;
            }
            remote = !userId.equals(state.selfId);
        }
        if (remote) {
            // the servers unpublish a departing user's devices before they report his leave
            AvdMedia.unpublishUser(state, userId);
        }
        synchronized (LOCK) {
            user = state.users.remove(userId);
            if (user == null) {
                return;
            }
            if (userId.equals(state.selfId)) {
                state.selfId = null;
                state.connected = false;
                roomListener = state.listener("room", Room.Listener.class);
            } else if (state.selfId != null) {
                userListener = state.listener("users", MUserManager.Listener.class);
            }
            if (userId.equals(state.hostId)) {
                state.hostId = state.users.isEmpty() ? "" : state.users.keySet().iterator().next();
            }
        }
        if (roomListener != null) {
            roomListener.onLeaveIndication(reason, "kicked out by " + reason);
        }
        if (userListener != null) {
            userListener.onUserLeaveNotify(user);
        }
    }

    static int updateRoomStatus(RoomState state, int status) {
        Room.Listener listener;
        synchronized (LOCK) {
            if (status < 0 || status >= RoomInfo.RoomStatus.values().length) {
                return ErrorCode.Err_Invalid_Arg;
            }
            state.status = RoomInfo.RoomStatus.values()[status];
            listener = state.listener("room", Room.Listener.class);
        }
        if (listener != null) {
            listener.onRoomStatusNotify(RoomInfo.RoomStatus.values()[status]);
        }
        return ErrorCode.AVD_OK;
    }

    static int updateAppData(RoomState state, String key, String value) {
        Room.Listener listener;
        synchronized (LOCK) {
            state.appData.put(key, value);
            listener = state.listener("room", Room.Listener.class);
        }
        if (listener != null) {
            listener.onAppDataNotify(key, value);
        }
        return ErrorCode.AVD_OK;
    }

    static RoomInfo roomInfo(RoomState state) {
        synchronized (LOCK) {
            return new RoomInfo(state.roomId, state.roomName, state.hostId, state.status);
        }
    }

    // ---- users ----

    static int updateUser(RoomState state, User user) {
        synchronized (LOCK) {
            if (user == null || !state.users.containsKey(user.getUserId())) {
                return ErrorCode.Err_Not_Found;
            }
            state.users.put(user.getUserId(), user);
        }
        return ErrorCode.AVD_OK;
    }

    static int updateSelfData(RoomState state, String data) {
        synchronized (LOCK) {
            User self = state.selfId == null ? null : state.users.get(state.selfId);
            if (self == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            state.users.put(self.getUserId(), new User(self.getUserId(), self.getUserName(), data));
        }
        return ErrorCode.AVD_OK;
    }

    static int updateSelfStatus(RoomState state, int status) {
        synchronized (LOCK) {
            if (state.selfId == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            state.userStatus.put(state.selfId, status);
        }
        return ErrorCode.AVD_OK;
    }

    static User user(RoomState state, String userId) {
        synchronized (LOCK) {
            return userId == null ? null : state.users.get(userId);
        }
    }

    static List<User> participants(RoomState state, int begin, int count) {
        synchronized (LOCK) {
            List<User> all = state.participants();
            int from = Math.max(0, Math.min(begin, all.size()));
            int to = Math.max(from, Math.min(all.size(), from + Math.max(count, 0)));
            return new ArrayList<User>(all.subList(from, to));
        }
    }

    // ---- remote participants, as the conference server reports them ----

    /** A remote user joins the room; a user already in it with the same id is told to leave (804). */
    public static void remoteJoin(String roomId, String userId, String userName) {
        RoomState state = room(roomId);
        MUserManager.Listener listener = null;
        User user = new User(userId, userName, "");
        boolean replacesSelf;
        synchronized (LOCK) {
            replacesSelf = userId.equals(state.selfId);
        }
        if (replacesSelf) {
            removeUser(state, userId, ErrorCode.Err_User_DuplicateJoin);
        }
        synchronized (LOCK) {
            if (state.users.isEmpty() && state.hostId.isEmpty()) {
                state.hostId = userId;
            }
            state.users.put(userId, user);
            if (state.selfId != null) {
                listener = state.listener("users", MUserManager.Listener.class);
            }
        }
        if (listener != null) {
            listener.onUserJoinNotify(user);
        }
    }

    public static void remoteLeave(String roomId, String userId) {
        removeUser(room(roomId), userId, 0);
    }

    /** A remote user (the host, say) kicks a user out of the room. */
    public static void remoteKickout(String roomId, String userId, int reason) {
        removeUser(room(roomId), userId, reason);
    }

    /** A remote user sends data to the room, or to one user when toId is set. */
    public static void remoteSendData(String roomId, String fromId, byte[] data, String toId) {
        RoomState state = room(roomId);
        Room.Listener listener;
        synchronized (LOCK) {
            if (toId != null && !toId.equals(state.selfId)) {
                received(state, toId).add(new String(data));
                return;
            }
            listener = state.selfId == null ? null : state.listener("room", Room.Listener.class);
            state.bytesReceived += data.length;
        }
        if (listener == null) {
            return;
        }
        if (toId == null) {
            listener.onPublicData(data, data.length, fromId);
        } else {
            listener.onPrivateData(data, data.length, fromId);
        }
    }

    /** A remote user changes its data, status or user information. */
    public static void remoteUpdateUser(String roomId, String userId, String userName, String data, int status) {
        RoomState state = room(roomId);
        MUserManager.Listener listener;
        User user = new User(userId, userName, data);
        boolean dataChanged;
        boolean statusChanged;
        synchronized (LOCK) {
            User old = state.users.get(userId);
            if (old == null) {
                return;
            }
            dataChanged = data != null && !data.equals(old.getUserData());
            Integer oldStatus = state.userStatus.put(userId, status);
            statusChanged = oldStatus == null ? status != 0 : oldStatus != status;
            state.users.put(userId, user);
            listener = state.selfId == null ? null : state.listener("users", MUserManager.Listener.class);
        }
        if (listener != null) {
            listener.onUserUpdateNotify(user);
            if (statusChanged) {
                listener.onUserStatusNotify(status, userId);
            }
            if (dataChanged) {
                listener.onUserDataNotify(data, userId);
            }
        }
    }

    /** What a remote user has received from the local client. */
    public static List<String> receivedBy(String roomId, String userId) {
        synchronized (LOCK) {
            return new ArrayList<String>(received(room(roomId), userId));
        }
    }

    /** The servers' limits on published cameras and open microphones in a room. */
    public static void limitRoom(String roomId, int maxVideos, int maxAudios) {
        synchronized (LOCK) {
            room(roomId).maxVideos = maxVideos;
            room(roomId).maxAudios = maxAudios;
        }
    }

    /**
     * The servers lose the local client's connection to the room; with the room's auto-rejoin
     * option on, the client connects again.
     */
    public static void dropConnection(String roomId) {
        RoomState state = room(roomId);
        Room.Listener listener;
        boolean rejoin;
        synchronized (LOCK) {
            state.connected = false;
            listener = state.selfId == null ? null : state.listener("room", Room.Listener.class);
            rejoin = "true".equals(state.options.get(Room.Option.ro_room_auto_rejoin.ordinal()));
        }
        if (listener != null) {
            listener.onConnectionStatus(Room.ConnectionStatus.connectFailed);
        }
        if (rejoin && reconnect(state) == ErrorCode.AVD_OK) {
            synchronized (LOCK) {
                state.connected = true;
            }
        }
    }

    /** How often the local client reconnected to the room. */
    public static int reconnects(String roomId) {
        synchronized (LOCK) {
            return room(roomId).reconnects;
        }
    }
}

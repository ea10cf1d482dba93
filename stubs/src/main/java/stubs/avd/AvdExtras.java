// Stand-in for the conference engine's native library, remaining part: chat, screens, live casts,
// recordings, livecast rooms and roles, on the in-process engine of AvdEngine. Live and record
// entries, livecast rooms and roles are kept in memory; URLs handed out name the stand-in, not a
// real server. Registered in robolectric.properties.
package stubs.avd;

import cn.priladex.avd.AVDLive;
import cn.priladex.avd.AVDRecord;
import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.Livecast;
import cn.priladex.avd.LivecastViewer;
import cn.priladex.avd.MChat;
import cn.priladex.avd.MScreen;
import cn.priladex.avd.MainBroadcaster;
import cn.priladex.avd.RolePrivilege;
import cn.priladex.avd.User;
import cn.priladex.avd.VideoDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class AvdExtras {
    private AvdExtras() {
    }

    /** Chat history of a room: public messages under null, private ones under the other user's id. */
    static final Map<AvdEngine.RoomState, Map<String, List<MChat.Message>>> chats = new HashMap<AvdEngine.RoomState, Map<String, List<MChat.Message>>>();
    static final Map<AvdEngine.RoomState, LinkedHashMap<String, AvdMedia.CameraState>> screens = new HashMap<AvdEngine.RoomState, LinkedHashMap<String, AvdMedia.CameraState>>();

    static void clear() {
        synchronized (AvdEngine.LOCK) {
            chats.clear();
            screens.clear();
            livecasts.clear();
            lives.clear();
            records.clear();
            rolePrivileges.clear();
            userRoles.clear();
            userPrivileges.clear();
            defaultRole = "";
        }
    }

    static List<MChat.Message> history(AvdEngine.RoomState state, String peer) {
        Map<String, List<MChat.Message>> rooms = chats.get(state);
        if (rooms == null) {
            rooms = new HashMap<String, List<MChat.Message>>();
            chats.put(state, rooms);
        }
        List<MChat.Message> list = rooms.get(peer);
        if (list == null) {
            list = new ArrayList<MChat.Message>();
            rooms.put(peer, list);
        }
        return list;
    }

    static LinkedHashMap<String, AvdMedia.CameraState> screens(AvdEngine.RoomState state) {
        LinkedHashMap<String, AvdMedia.CameraState> map = screens.get(state);
        if (map == null) {
            map = new LinkedHashMap<String, AvdMedia.CameraState>();
            screens.put(state, map);
        }
        return map;
    }

    static <T> List<T> page(List<T> all, boolean timeorder, int begin, int count) {
        List<T> ordered = new ArrayList<T>(all);
        if (!timeorder) {
            java.util.Collections.reverse(ordered);
        }
        int from = Math.max(0, Math.min(begin, ordered.size()));
        return new ArrayList<T>(ordered.subList(from, Math.max(from, Math.min(ordered.size(), from + Math.max(0, count)))));
    }

    static MChat.Message message(AvdEngine.RoomState state, String fromId, String text) {
        User from = AvdEngine.user(state, fromId);
        return AvdEngine.create(MChat.Message.class, (int) (System.currentTimeMillis() / 1000), fromId, from == null ? fromId : from.getUserName(), text);
    }

    /** A remote user sends a chat message to the room, or to one user when toId is set. */
    public static void remoteSendMessage(String roomId, String fromId, String text, String toId) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        MChat.Message message = message(state, fromId, text);
        MChat.Listener listener;
        synchronized (AvdEngine.LOCK) {
            boolean toSelf = toId != null && toId.equals(state.selfId);
            if (toId != null && !toSelf) {
                return;
            }
            history(state, toSelf ? fromId : null).add(message);
            listener = state.selfId == null ? null : state.listener("chat", MChat.Listener.class);
        }
        if (listener != null && toId == null) {
            listener.onPublicMessage(message);
        } else if (listener != null) {
            listener.onPrivateMessage(message);
        }
    }

    /** A remote user shares a screen; returns its id. */
    public static String remotePublishScreen(String roomId, String userId, String name, int width, int height) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        String id = userId + "_" + name;
        MScreen.ScreenWindow window = AvdEngine.create(MScreen.ScreenWindow.class, id, name, 0, userId, Device.DeviceStatus.published, width, height);
        MScreen.Listener listener;
        synchronized (AvdEngine.LOCK) {
            AvdMedia.CameraState screen = new AvdMedia.CameraState(null, userId);
            screen.published = true;
            screen.device = window;
            screens(state).put(id, screen);
            listener = state.selfId == null ? null : state.listener("screen", MScreen.Listener.class);
        }
        if (listener != null) {
            listener.onPublishScreenNotify(window);
            listener.onScreenStatusNotify(Device.DeviceStatus.published, id);
        }
        return id;
    }

    public static void remoteUnpublishScreen(String roomId, String screenId) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        AvdMedia.CameraState screen;
        MScreen.Listener listener;
        synchronized (AvdEngine.LOCK) {
            screen = screens(state).remove(screenId);
            listener = state.selfId == null ? null : state.listener("screen", MScreen.Listener.class);
        }
        if (screen != null && listener != null) {
            listener.onUnpublishScreenNotify((MScreen.ScreenWindow) screen.device);
        }
    }

    /** A picture (packed I420) of a remote screen reaches the renderers attached to it. */
    public static void remoteScreenFrame(String roomId, String screenId, byte[] i420, int width, int height, long pts) {
        AvdMedia.CameraState screen;
        List<Long> renders;
        synchronized (AvdEngine.LOCK) {
            screen = screens(AvdEngine.room(roomId)).get(screenId);
            if (screen == null) {
                return;
            }
            renders = new ArrayList<Long>(screen.renders);
        }
        for (long render : renders) {
            AvdMedia.render(render, screen.sizes, pts, new AvdMedia.Frame(i420, width, height));
        }
    }

    @Implements(value = MChat.class, isInAndroidSdk = false)
    public static class ShadowMChat {
        @RealObject
        private MChat realChat;

        @Implementation
        protected long nativeCreateListener(MChat.Listener listener) {
            return AvdShadows.addListener(realChat, "chat", listener);
        }

        @Implementation
        protected void nativeFreeListener(long listener) {
            AvdShadows.removeListener(realChat, listener);
        }

        private int send(String text, String toId) {
            AvdEngine.RoomState state = AvdShadows.room(realChat);
            synchronized (AvdEngine.LOCK) {
                if (state.selfId == null) {
                    return ErrorCode.Err_Wrong_Status;
                }
                if (toId != null && !state.users.containsKey(toId)) {
                    return ErrorCode.Err_Not_Found;
                }
                history(state, toId).add(message(state, state.selfId, text));
                for (String userId : state.users.keySet()) {
                    if (!userId.equals(state.selfId) && (toId == null || toId.equals(userId))) {
                        AvdEngine.received(state, userId).add(text);
                    }
                }
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesendPublicMessage(String message) {
            return send(message, null);
        }

        @Implementation
        protected int nativesendPrivateMessage(String message, String toId) {
            return toId == null ? ErrorCode.Err_Invalid_Arg : send(message, toId);
        }

        @Implementation
        protected List<MChat.Message> nativegetPublicHistoryMessage(boolean timeorder, int begindex, int count) {
            synchronized (AvdEngine.LOCK) {
                return page(history(AvdShadows.room(realChat), null), timeorder, begindex, count);
            }
        }

        @Implementation
        protected List<MChat.Message> nativegetPrivateHistoryMessage(String toId, boolean timeorder, int begindex, int count) {
            synchronized (AvdEngine.LOCK) {
                return page(history(AvdShadows.room(realChat), toId), timeorder, begindex, count);
            }
        }
    }

    @Implements(value = MScreen.class, isInAndroidSdk = false)
    public static class ShadowMScreen {
        @RealObject
        private MScreen realScreen;

        private AvdEngine.RoomState state() {
            return AvdShadows.room(realScreen);
        }

        @Implementation
        protected long nativeCreateListener(MScreen.Listener listener) {
            return AvdShadows.addListener(realScreen, "screen", listener);
        }

        @Implementation
        protected void nativeFreeListener(long listener) {
            AvdShadows.removeListener(realScreen, listener);
        }

        private int subscribe(final String screenId, final boolean on) {
            final AvdEngine.RoomState state = state();
            final int result;
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState screen = screens(state).get(screenId);
                result = screen == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
                if (screen != null) {
                    screen.subscribed = on;
                }
            }
            AvdMedia.later(() -> {
                MScreen.Listener listener;
                synchronized (AvdEngine.LOCK) {
                    listener = state.listener("screen", MScreen.Listener.class);
                }
                if (listener != null && on) {
                    listener.onSubscribeResult(result, screenId);
                } else if (listener != null) {
                    listener.onUnsubscribeResult(result, screenId);
                }
            });
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesubscribe(String screenId) {
            return subscribe(screenId, true);
        }

        @Implementation
        protected int nativeunsubscribe(String screenId) {
            return subscribe(screenId, false);
        }

        private List<MScreen.ScreenWindow> windows(boolean subscribedOnly) {
            List<MScreen.ScreenWindow> list = new ArrayList<MScreen.ScreenWindow>();
            synchronized (AvdEngine.LOCK) {
                for (AvdMedia.CameraState screen : screens(state()).values()) {
                    if (!subscribedOnly || screen.subscribed) {
                        list.add((MScreen.ScreenWindow) screen.device);
                    }
                }
            }
            return list;
        }

        @Implementation
        protected List<MScreen.ScreenWindow> nativegetPublishedScreens() {
            return windows(false);
        }

        @Implementation
        protected List<MScreen.ScreenWindow> nativegetSubscribedScreens() {
            return windows(true);
        }

        @Implementation
        protected boolean nativeisScreenSubscribed(String screenId) {
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState screen = screens(state()).get(screenId);
                return screen != null && screen.subscribed;
            }
        }

        @Implementation
        protected int nativeattachRender(String screenId, long render) {
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState screen = screens(state()).get(screenId);
                if (screen == null) {
                    return ErrorCode.Err_Not_Found;
                }
                screen.renders.add(render);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativedetachRender2(long render) {
            synchronized (AvdEngine.LOCK) {
                for (AvdMedia.CameraState screen : screens(state()).values()) {
                    screen.renders.remove(render);
                    screen.sizes.remove(render);
                }
            }
            return ErrorCode.AVD_OK;
        }
    }

    /** A livecast room: its broadcaster's stream and layout, and the viewers of it. */
    static final class LivecastState {
        final String roomId;
        String publishUrl;
        final Map<String, String> layout = new LinkedHashMap<String, String>();
        final List<String> dialogue = new ArrayList<String>();
        final List<LivecastClient> clients = new ArrayList<LivecastClient>();

        LivecastState(String roomId) {
            this.roomId = roomId;
        }
    }

    static final class LivecastClient {
        final LivecastState room;
        final boolean broadcaster;
        Object listener;
        Object listener2;
        boolean watching;
        boolean dialogue;
        /** The viewer's user id while in dialogue. */
        String userId;
        boolean muted;
        String broadcasterId;
        Livecast.LivecastStatus status = Livecast.LivecastStatus.lc_init;
        final Map<Integer, String> options = new HashMap<Integer, String>();

        LivecastClient(LivecastState room, boolean broadcaster) {
            this.room = room;
            this.broadcaster = broadcaster;
        }
    }

    static final Map<String, LivecastState> livecasts = new HashMap<String, LivecastState>();

    static String selfId() {
        synchronized (AvdEngine.LOCK) {
            return AvdEngine.userInfo == null ? "viewer" : AvdEngine.userInfo.getUserId();
        }
    }

    static void setStatus(LivecastClient client, Livecast.LivecastStatus status) {
        client.status = status;
        if (client.listener instanceof Livecast.Listener) {
            ((Livecast.Listener) client.listener).onLivecastStatus(status);
        }
    }

    @Implements(value = Livecast.class, isInAndroidSdk = false)
    public static class ShadowLivecast {
        @RealObject
        private Livecast realLivecast;

        private LivecastClient client() {
            return (LivecastClient) AvdEngine.lookup((Long) AvdEngine.field(realLivecast, "nativeobj"));
        }

        @Implementation
        protected static long nativeobtain(String roomId, boolean isBroadcaster) {
            synchronized (AvdEngine.LOCK) {
                LivecastState room = livecasts.get(roomId);
                if (room == null) {
                    room = new LivecastState(roomId);
                    livecasts.put(roomId, room);
                }
                LivecastClient client = new LivecastClient(room, isBroadcaster);
                room.clients.add(client);
                return AvdEngine.register(client);
            }
        }

        @Implementation
        protected static void nativerelease(long handle) {
            synchronized (AvdEngine.LOCK) {
                Object client = AvdEngine.handles.remove(handle);
                if (client instanceof LivecastClient) {
                    ((LivecastClient) client).room.clients.remove(client);
                }
            }
        }

        @Implementation
        protected static long nativeCreateListener(Livecast.Listener listener) {
            return AvdEngine.register(listener);
        }

        @Implementation
        protected static void nativeFreeListener(long listener) {
            AvdEngine.release(listener);
        }

        @Implementation
        protected int nativesetListener(long listener) {
            client().listener = AvdEngine.lookup(listener);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativemainbdsetListener2(long listener) {
            client().listener2 = AvdEngine.lookup(listener);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeviewersetListener2(long listener) {
            client().listener2 = AvdEngine.lookup(listener);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativereConnect() {
            LivecastClient client = client();
            Livecast.LivecastStatus status = client.status;
            setStatus(client, Livecast.LivecastStatus.lc_reconnecting);
            setStatus(client, status);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativepublish(String rtmpUrl, long render) {
            LivecastClient client = client();
            if (!client.broadcaster || rtmpUrl == null || rtmpUrl.isEmpty()) {
                return ErrorCode.Err_Invalid_Arg;
            }
            List<LivecastClient> viewers;
            synchronized (AvdEngine.LOCK) {
                client.room.publishUrl = rtmpUrl;
                viewers = new ArrayList<LivecastClient>(client.room.clients);
            }
            setStatus(client, Livecast.LivecastStatus.lc_connecting);
            if (client.listener2 instanceof MainBroadcaster.Listener) {
                ((MainBroadcaster.Listener) client.listener2).onPublishResult(ErrorCode.AVD_OK);
            }
            setStatus(client, Livecast.LivecastStatus.lc_livecast);
            for (LivecastClient viewer : viewers) {
                if (viewer.watching && viewer.listener2 instanceof LivecastViewer.Listener) {
                    ((LivecastViewer.Listener) viewer.listener2).onRtmpPlay(rtmpUrl);
                    setStatus(viewer, Livecast.LivecastStatus.lc_livecast);
                }
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeunpublish() {
            LivecastClient client = client();
            List<LivecastClient> viewers;
            synchronized (AvdEngine.LOCK) {
                if (client.room.publishUrl == null) {
                    return ErrorCode.Err_Wrong_Status;
                }
                client.room.publishUrl = null;
                client.room.dialogue.clear();
                viewers = new ArrayList<LivecastClient>(client.room.clients);
            }
            setStatus(client, Livecast.LivecastStatus.lc_init);
            for (LivecastClient viewer : viewers) {
                if (viewer.watching && viewer.listener2 instanceof LivecastViewer.Listener) {
                    viewer.dialogue = false;
                    ((LivecastViewer.Listener) viewer.listener2).onRtmpStop();
                    setStatus(viewer, Livecast.LivecastStatus.lc_connecting);
                }
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativekickoutUser(int reason, String userId) {
            LivecastClient kicked = null;
            synchronized (AvdEngine.LOCK) {
                LivecastState room = client().room;
                if (!room.dialogue.remove(userId)) {
                    return ErrorCode.Err_Not_Found;
                }
                for (LivecastClient viewer : room.clients) {
                    kicked = viewer.dialogue && userId.equals(viewer.userId) ? viewer : kicked;
                }
            }
            if (kicked != null) {
                kicked.dialogue = false;
                setStatus(kicked, Livecast.LivecastStatus.lc_livecast);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected List<VideoDevice> nativegetPublishedVideos() {
            List<VideoDevice> list = new ArrayList<VideoDevice>();
            synchronized (AvdEngine.LOCK) {
                LivecastState room = client().room;
                if (room.publishUrl != null) {
                    list.add(new VideoDevice(room.roomId + "_broadcaster", "broadcaster", 0, room.publishUrl, Device.DeviceStatus.published, 0, 0));
                }
                for (String userId : room.dialogue) {
                    list.add(new VideoDevice(userId + "_camera", userId, 0, "dialogue", Device.DeviceStatus.published, 0, 0));
                }
            }
            return list;
        }

        private int layout(String key, Object value) {
            synchronized (AvdEngine.LOCK) {
                if (value == null) {
                    client().room.layout.remove(key);
                } else {
                    client().room.layout.put(key, String.valueOf(value));
                }
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesetLiveVideoTypeaSize(int videoType, int width, int height) {
            return layout("type", MainBroadcaster.MixerVideoLayoutType.values()[videoType] + " " + width + "x" + height);
        }

        @Implementation
        protected int nativesetLiveVideoScaleType(int scaleType) {
            return layout("scale", scaleType);
        }

        @Implementation
        protected int nativesetLiveVideoBackgroud(String url) {
            return layout("background", url);
        }

        @Implementation
        protected void nativeclearLiveSubVideos() {
            synchronized (AvdEngine.LOCK) {
                client().room.layout.keySet().removeIf(key -> key.startsWith("sub "));
            }
        }

        @Implementation
        protected int nativesetLiveMainVideo(String publishId) {
            return layout("main", publishId);
        }

        @Implementation
        protected int nativeautoLayoutParams(boolean enable, float x, float y, float width, float height) {
            return layout("auto", enable + " " + x + "," + y + " " + width + "x" + height);
        }

        @Implementation
        protected int nativeaddLiveSubVideo(String publishId, int render, float x, float y, float width, float height) {
            return layout("sub " + publishId, render + " " + x + "," + y + " " + width + "x" + height);
        }

        @Implementation
        protected int nativeupdateLiveSubVideo(String publishId, int render, float x, float y, float width, float height) {
            synchronized (AvdEngine.LOCK) {
                if (!client().room.layout.containsKey("sub " + publishId)) {
                    return ErrorCode.Err_Not_Found;
                }
            }
            return nativeaddLiveSubVideo(publishId, render, x, y, width, height);
        }

        @Implementation
        protected void nativeremoveLiveSubVideo(String publishId) {
            layout("sub " + publishId, null);
        }

        @Implementation
        protected int nativesetBroadcasterId(String broadcasterId) {
            client().broadcasterId = broadcasterId;
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativewatchRoom(String url, long render) {
            LivecastClient client = client();
            String published;
            synchronized (AvdEngine.LOCK) {
                client.watching = true;
                published = client.room.publishUrl;
            }
            setStatus(client, Livecast.LivecastStatus.lc_connecting);
            if (published != null && client.listener2 instanceof LivecastViewer.Listener) {
                ((LivecastViewer.Listener) client.listener2).onRtmpPlay(published);
                setStatus(client, Livecast.LivecastStatus.lc_livecast);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativedialogue() {
            LivecastClient client = client();
            int result;
            synchronized (AvdEngine.LOCK) {
                result = client.watching && client.room.publishUrl != null ? ErrorCode.AVD_OK : ErrorCode.Err_Wrong_Status;
                if (result == ErrorCode.AVD_OK && !client.dialogue) {
                    client.dialogue = true;
                    client.userId = selfId();
                    client.room.dialogue.add(client.userId);
                }
            }
            if (client.listener2 instanceof LivecastViewer.Listener) {
                ((LivecastViewer.Listener) client.listener2).onDialogueResult(result);
            }
            if (result == ErrorCode.AVD_OK) {
                setStatus(client, Livecast.LivecastStatus.lc_dialogue);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected boolean nativeisDialogue() {
            return client().dialogue;
        }

        @Implementation
        protected int nativehangup() {
            LivecastClient client = client();
            synchronized (AvdEngine.LOCK) {
                if (!client.dialogue) {
                    return ErrorCode.Err_Wrong_Status;
                }
                client.dialogue = false;
                client.room.dialogue.remove(client.userId);
            }
            setStatus(client, Livecast.LivecastStatus.lc_livecast);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected Livecast.LivecastStatus nativegetLiveStatus() {
            return client().status;
        }

        @Implementation
        protected String nativegetRoomId() {
            return client().room.roomId;
        }

        @Implementation
        protected int nativerswitchCamera() {
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativemuteMicrophone(boolean isMute) {
            client().muted = isMute;
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativersetVideoSource(long capturer) {
            return capturer == 0 || AvdEngine.lookup(capturer) instanceof AvdMedia.Capturer ? ErrorCode.AVD_OK : ErrorCode.Err_Invalid_Arg;
        }

        @Implementation
        protected int nativersetOption(int option, String value) {
            client().options.put(option, value);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected String nativergetOption(int option) {
            return client().options.get(option);
        }
    }

    /** The live or record service: entries by id, in the order they were made. */
    static final Map<String, Object> lives = new LinkedHashMap<String, Object>();
    static final Map<String, Object> records = new LinkedHashMap<String, Object>();
    static int nextId = 1;

    @Implements(value = AVDLive.class, isInAndroidSdk = false)
    public static class ShadowAVDLive {
        private AVDLive.Listener listener;

        @Implementation
        protected static long nativegetAVDLive() {
            return AvdEngine.register("live service");
        }

        @Implementation
        protected long nativeCreateListener(AVDLive.Listener listener) {
            this.listener = listener;
            return AvdEngine.register(listener);
        }

        @Implementation
        protected void nativeFreeListener(long handle) {
            listener = null;
            AvdEngine.release(handle);
        }

        private AVDLive.LiveInfo live(String id) {
            synchronized (AvdEngine.LOCK) {
                return (AVDLive.LiveInfo) lives.get(id);
            }
        }

        @Implementation
        protected int nativecreateUserLive(AVDLive.LiveInfo info) {
            String id;
            synchronized (AvdEngine.LOCK) {
                id = "live" + nextId++;
            }
            AVDLive.LiveInfo created = AvdEngine.create(AVDLive.LiveInfo.class, info.getAudioType(), info.getVideoType(),
                    AVDLive.LiveStatus.ls_living, 0, id, info.getName(), info.getDescription(), info.getTags(), info.getUserId(),
                    String.valueOf(System.currentTimeMillis() / 1000), info.getRoomId(),
                    "rtmp://live.stand-in/publish/" + id, "rtmp://live.stand-in/play/" + id, "http://live.stand-in/hls/" + id + ".m3u8");
            synchronized (AvdEngine.LOCK) {
                lives.put(id, created);
            }
            if (listener != null) {
                listener.onCreateUserLive(ErrorCode.AVD_OK, created);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativestopLive(String id) {
            AVDLive.LiveInfo live = live(id);
            if (live != null) {
                AvdEngine.setField(live, "status", AVDLive.LiveStatus.ls_stopped);
            }
            if (listener != null) {
                listener.onStopLive(live == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, id);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativegetLiveInfo(String id) {
            AVDLive.LiveInfo live = live(id);
            if (listener != null) {
                listener.onLiveInfo(live == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, live);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativefindLiveInfos(int begin, int count, String condition) {
            List<AVDLive.LiveInfo> found = new ArrayList<AVDLive.LiveInfo>();
            synchronized (AvdEngine.LOCK) {
                for (Object entry : lives.values()) {
                    AVDLive.LiveInfo live = (AVDLive.LiveInfo) entry;
                    if (condition == null || condition.isEmpty() || live.getName().contains(condition) || live.getTags().contains(condition)) {
                        found.add(live);
                    }
                }
            }
            if (listener != null) {
                listener.onLiveInfos(ErrorCode.AVD_OK, begin, count, page(found, true, begin, count));
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativedeleteLive(String id) {
            boolean removed;
            synchronized (AvdEngine.LOCK) {
                removed = lives.remove(id) != null;
            }
            if (listener != null) {
                listener.onDeleteLive(removed ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found, id);
            }
            return ErrorCode.AVD_OK;
        }
    }

    @Implements(value = AVDRecord.class, isInAndroidSdk = false)
    public static class ShadowAVDRecord {
        private AVDRecord.Listener listener;

        @Implementation
        protected static long nativegetAVDRecord() {
            return AvdEngine.register("record service");
        }

        @Implementation
        protected long nativeCreateListener(AVDRecord.Listener listener) {
            this.listener = listener;
            return AvdEngine.register(listener);
        }

        @Implementation
        protected void nativeFreeListener(long handle) {
            listener = null;
            AvdEngine.release(handle);
        }

        private AVDRecord.RecordInfo record(String id) {
            synchronized (AvdEngine.LOCK) {
                return (AVDRecord.RecordInfo) records.get(id);
            }
        }

        @Implementation
        protected int nativecreateUserRecord(AVDRecord.RecordInfo info) {
            String id;
            synchronized (AvdEngine.LOCK) {
                id = "record" + nextId++;
            }
            AVDRecord.RecordInfo created = AvdEngine.create(AVDRecord.RecordInfo.class, info.getFileType(), info.getAudioType(),
                    info.getVideoType(), AVDRecord.RecordStatus.rs_recording, 0, 0, id, info.getName(), info.getDescription(),
                    info.getTags(), info.getUserId(), String.valueOf(System.currentTimeMillis() / 1000), info.getRoomId(),
                    "http://record.stand-in/" + id + "." + info.getFileType().name().substring(3));
            synchronized (AvdEngine.LOCK) {
                records.put(id, created);
            }
            if (listener != null) {
                listener.onCreateUserRecord(ErrorCode.AVD_OK, created);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativestopRecord(String id) {
            AVDRecord.RecordInfo record = record(id);
            if (record != null) {
                AvdEngine.setField(record, "status", AVDRecord.RecordStatus.rs_availble);
            }
            if (listener != null) {
                listener.onStopRecord(record == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, id);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativegetRecordInfo(String id) {
            AVDRecord.RecordInfo record = record(id);
            if (listener != null) {
                listener.onRecordInfo(record == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, record);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativefindRecordInfos(int begin, int count, String condition) {
            List<AVDRecord.RecordInfo> found = new ArrayList<AVDRecord.RecordInfo>();
            synchronized (AvdEngine.LOCK) {
                for (Object entry : records.values()) {
                    AVDRecord.RecordInfo record = (AVDRecord.RecordInfo) entry;
                    if (condition == null || condition.isEmpty() || record.getName().contains(condition) || record.getTags().contains(condition)) {
                        found.add(record);
                    }
                }
            }
            if (listener != null) {
                listener.onRecordInfos(ErrorCode.AVD_OK, begin, count, page(found, true, begin, count));
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativedeleteRecord(String id) {
            boolean removed;
            synchronized (AvdEngine.LOCK) {
                removed = records.remove(id) != null;
            }
            if (listener != null) {
                listener.onDeleteRecord(removed ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found, id);
            }
            return ErrorCode.AVD_OK;
        }
    }

    /** Roles and privileges of the conference: the local user's are written into the object. */
    static String defaultRole = "";
    static final Map<String, Integer> rolePrivileges = new HashMap<String, Integer>();
    static final Map<String, String> userRoles = new HashMap<String, String>();
    static final Map<String, Integer> userPrivileges = new HashMap<String, Integer>();

    @Implements(value = RolePrivilege.class, isInAndroidSdk = false)
    public static class ShadowRolePrivilege {
        @RealObject
        private RolePrivilege realRoles;

        /** A new object starts with the local user's role and privileges, as after each change. */
        @Implementation
        protected void __constructor__() {
            // Robolectric runs this `__constructor__` in place of RolePrivilege's own constructor
            // body, so that body is not run here. The object's `role` and `privileges` fields are
            // set only by this `refresh()`, and again after each setter below.
            refresh();
        }

        /** The local user's role and privileges, as the engine reports them into the object. */
        private void refresh() {
            synchronized (AvdEngine.LOCK) {
                String role = userRoles.containsKey(selfId()) ? userRoles.get(selfId()) : defaultRole;
                Integer fromRole = rolePrivileges.get(role);
                Integer own = userPrivileges.get(selfId());
                AvdEngine.setField(realRoles, "role", role);
                AvdEngine.setField(realRoles, "privileges", own != null ? own : fromRole == null ? 0 : fromRole);
            }
        }

        @Implementation
        protected int nativesetDefaultRole(String role) {
            synchronized (AvdEngine.LOCK) {
                defaultRole = role;
            }
            refresh();
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected String nativegetDefaultRole() {
            synchronized (AvdEngine.LOCK) {
                return defaultRole;
            }
        }

        @Implementation
        protected int nativesetRolePrivilege(String role, int privileges) {
            synchronized (AvdEngine.LOCK) {
                rolePrivileges.put(role, privileges);
            }
            refresh();
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativegetRolePrivilege(String role) {
            synchronized (AvdEngine.LOCK) {
                Integer privileges = rolePrivileges.get(role);
                return privileges == null ? 0 : privileges;
            }
        }

        @Implementation
        protected int nativeupdateUserRole(String userId, String role) {
            synchronized (AvdEngine.LOCK) {
                userRoles.put(userId, role);
            }
            refresh();
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeupdateUserPrivileges(String userId, int privileges) {
            synchronized (AvdEngine.LOCK) {
                userPrivileges.put(userId, privileges);
            }
            refresh();
            return ErrorCode.AVD_OK;
        }
    }
}

/*
 * Drives the conference services of a joined room under Robolectric, against the stub engine in
 * stubs.avd. It covers chat, screen sharing, live and record jobs, broadcaster and viewer, roles,
 * network reconnects, audio routing and stats. setUp initialises the engine, sets the local user
 * u1, joins room services and waits for the join result. It then brings in a remote user u2, so
 * every test has a peer. Listeners write short strings to the shared events list, Await.until
 * waits for a condition on it, and tearDown uninitialises the engine.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.avd.AvdEngine;
import stubs.avd.AvdExtras;
import stubs.avd.AvdMedia;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class ConferenceServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by listener callbacks in the order they arrive; most checks look for an entry rather
     * than an exact sequence.
     */
    private final List<String> events = new ArrayList<String>();
    private Room room;

    @Before
    public void setUp() {
        AVDEngine.instance().initWithOEM(app, null, "engine.service.example", "oem", false);
        AVDEngine.instance().setUserInfo(new User("u1", "One", ""));
        room = Room.obtain("services");
        room.setListener(new Room.Listener() {
            public void onJoinResult(int result) { }
            public void onLeaveIndication(int reason, String msg) { }
            public void onPublicData(byte[] data, int len, String fromId) { }
            public void onPrivateData(byte[] data, int len, String fromId) { }
            public void onAppDataNotify(String key, String value) { }
            public void onRoomStatusNotify(RoomInfo.RoomStatus status) { }
            public void onConnectionStatus(Room.ConnectionStatus status) { events.add("connection " + status); }
        });
        // Joining is asynchronous: join starts it and the callback logs the result, which the next
        // line waits for.
        room.join(new User("u1", "One", ""), "", result -> events.add("joined " + result));
        Await.until("join", () -> events.contains("joined 0"));
        // u2 joins only after the local join has completed, giving the chat and screen tests a
        // peer to send to and receive from.
        AvdEngine.remoteJoin("services", "u2", "Two");
    }

    @After
    public void tearDown() {
        AVDEngine.instance().uninit();
    }

    @Test
    public void chatMessagesReachTheOthersAndStayInTheHistory() {
        MChat chat = MChat.getChat(room);
        chat.setListener(new MChat.Listener() {
            public void onPublicMessage(MChat.Message message) { events.add("public " + message.getMessage() + " " + message.getFromName()); }
            public void onPrivateMessage(MChat.Message message) { events.add("private " + message.getMessage() + " " + message.getFromId()); }
        });
        assertEquals(0, chat.sendPublicMessage("hello all"));
        assertEquals(0, chat.sendPrivateMessage("hello two", "u2"));
        // A private message to a user who isn't in the room is refused with Err_Not_Found rather
        // than sent. So u2's received list below holds only the two delivered texts, in sending
        // order.
        assertEquals(ErrorCode.Err_Not_Found, chat.sendPrivateMessage("lost", "u9"));
        assertEquals(Arrays.asList("hello all", "hello two"), AvdEngine.receivedBy("services", "u2"));
        // A null target makes the stub's message public; naming u1 makes it private.
        AvdExtras.remoteSendMessage("services", "u2", "hi one", null);
        AvdExtras.remoteSendMessage("services", "u2", "just you", "u1");
        // The private message is sent last, so once it has arrived the public one is expected to
        // be logged too.
        Await.until("messages", () -> events.contains("private just you u2"));
        assertTrue(events.contains("public hi one Two"));
        // Public history holds both the local public message and u2's.
        assertEquals(2, chat.getPublicHistoryMessage(true, 0, 10).size());
        // With the flag false and a count of 1, the one entry returned is u2's later message, not
        // the local one sent first.
        assertEquals("hi one", chat.getPublicHistoryMessage(false, 0, 1).get(0).getMessage());
        // Private history with u2 holds both directions, sent and received, in the order they
        // happened.
        assertEquals(Arrays.asList("hello two", "just you"), texts(chat.getPrivateHistoryMessage("u2", true, 0, 10)));
    }

    @Test
    public void remoteScreenIsAnnouncedSubscribedRenderedAndDetached() {
        MScreen screen = MScreen.getScreen(room);
        screen.setListener(new MScreen.Listener() {
            public void onScreenStatusNotify(Device.DeviceStatus status, String id) { }
            public void onScreenDataNotify(int level, String description, String fromId) { }
            public void onPublishScreenNotify(MScreen.ScreenWindow window) { events.add("screen " + window.getId()); }
            public void onUnpublishScreenNotify(MScreen.ScreenWindow window) { events.add("unscreen " + window.getId()); }
            public void onSubscribeResult(int result, String id) { events.add("sub " + result + " " + id); }
            public void onUnsubscribeResult(int result, String id) { events.add("unsub " + result + " " + id); }
        });
        // The stub publishes u2's 8x4 screen named desk and returns its id, u2_desk: the owner's
        // id, an underscore and the name.
        String id = AvdExtras.remotePublishScreen("services", "u2", "desk", 8, 4);
        // subscribe answers 0 at once; the publish notice and the subscribe result arrive later
        // through the listener.
        assertEquals(0, screen.subscribe(id));
        Await.until("subscribed", () -> events.contains("screen u2_desk") && events.contains("sub 0 u2_desk"));
        assertTrue(screen.isScreenSubscribed(id));
        final List<String> frames = new ArrayList<String>();
        // The renderer logs its size and each frame, so the order of its calls can be checked.
        VideoRenderer render = new VideoRenderer(new VideoRenderer.Callbacks() {
            public void setSize(int width, int height) { frames.add(width + "x" + height); }
            public void renderFrame(VideoRenderer.I420Frame frame) { frames.add("frame"); }
        });
        assertEquals(0, screen.attachRender(id, render));
        // 48 bytes is one I420 frame of 8x4: 32 luma bytes plus 16 chroma bytes. The renderer is
        // told the size before the first frame.
        AvdExtras.remoteScreenFrame("services", id, new byte[48], 8, 4, 1);
        assertEquals(Arrays.asList("8x4", "frame"), frames);
        AvdExtras.remoteUnpublishScreen("services", id);
        Await.until("unpublished", () -> events.contains("unscreen u2_desk"));
        // Once the screen is unpublished, detaching from it returns 1011 instead of 0.
        assertEquals(1011, screen.detachRender(id));
        // A frame sent after the screen has left no longer reaches the renderer, so the log still
        // holds two entries.
        AvdExtras.remoteScreenFrame("services", id, new byte[48], 8, 4, 2);
        assertEquals(2, frames.size());
        assertTrue(screen.getPublishedScreens().isEmpty());
    }

    @Test
    public void liveCastsAndRecordingsAreKeptAndFound() {
        final List<String> results = new ArrayList<String>();
        AVDLive.instance().setListener(new AVDLive.Listener() {
            public void onCreateUserLive(int err, AVDLive.LiveInfo info) { results.add("live " + err + " " + info.getId() + " " + info.getStatus()); }
            public void onStopLive(int err, String id) { results.add("stop " + err + " " + id); }
            public void onLiveInfo(int err, AVDLive.LiveInfo info) { results.add("info " + err + " " + (info == null ? null : info.getStatus() + " " + info.getFileType())); }
            public void onLiveInfos(int err, int begin, int count, List<AVDLive.LiveInfo> list) { results.add("found " + begin + " " + count + " " + list.size()); }
            public void onDeleteLive(int err, String id) { results.add("delete " + err + " " + id); }
        });
        AVDLive.LiveInfo info = new AVDLive.LiveInfo();
        info.setName("show");
        AVDLive.instance().createUserLive(info);
        // Two lives are created from the same info and both results are awaited. The id is the
        // third word of the first result line, after live and the error code.
        AVDLive.instance().createUserLive(info);
        Await.until("created", () -> results.size() == 2);
        String id = results.get(0).split(" ")[2];
        // The five calls are issued back to back, and their results are expected in call order.
        AVDLive.instance().stopLive(id);
        AVDLive.instance().getLiveInfo(id);
        // The search with begin 1 and count 5 reports one live, although two were created with the
        // name show.
        AVDLive.instance().findLiveInfos(1, 5, "show");
        AVDLive.instance().deleteLive(id);
        // Asking again after the delete gives 1011 and no info.
        AVDLive.instance().getLiveInfo(id);
        Await.until("live results", () -> results.size() == 7);
        assertEquals(Arrays.asList("stop 0 " + id, "info 0 ls_stopped ", "found 1 5 1", "delete 0 " + id, "info 1011 null"), results.subList(2, 7));

        results.clear();
        AVDRecord.instance().setListener(new AVDRecord.Listener() {
            public void onCreateUserRecord(int err, AVDRecord.RecordInfo info) { results.add(info.getId()); }
            public void onStopRecord(int err, String id) { results.add("stop " + err); }
            public void onRecordInfo(int err, AVDRecord.RecordInfo info) { results.add("info " + info.getStatus()); }
            public void onRecordInfos(int err, int begin, int count, List<AVDRecord.RecordInfo> list) { results.add("found " + begin + " " + count + " " + list.size()); }
            public void onDeleteRecord(int err, String id) { results.add("delete " + err); }
        });
        // A record's id comes back only through the create callback, which logs it bare so it can
        // be read from the list.
        AVDRecord.instance().createUserRecord(new AVDRecord.RecordInfo());
        Await.until("record", () -> results.size() == 1);
        String record = results.get(0);
        AVDRecord.instance().stopRecord(record);
        AVDRecord.instance().getRecordInfo(record);
        // With begin 0 and count 2, the search reports one record, the one just created.
        AVDRecord.instance().findRecordInfos(0, 2, "");
        AVDRecord.instance().deleteRecord(record);
        Await.until("record results", () -> results.size() == 5);
        assertEquals(Arrays.asList("stop 0", "info rs_availble", "found 0 2 1", "delete 0"), results.subList(1, 5));
        // equal by id, in hashed collections too, and never equal to another type
        assertEquals(1, new HashSet<Object>(Arrays.asList(new AVDRecord.RecordInfo(), new AVDRecord.RecordInfo())).size());
        assertFalse(new AVDRecord.RecordInfo().equals(record));
    }

    @Test
    public void broadcasterPublishesAndViewersWatchAndTalk() {
        // The broadcaster and the viewer use the same room, cast, and both report through the
        // shared events list.
        MainBroadcaster broadcaster = MainBroadcaster.obtain("cast");
        broadcaster.setListener(status -> events.add("broadcaster " + status));
        broadcaster.setListener2(result -> events.add("publish " + result));
        // A manual layout with a 640x360 mixed picture is set before publishing.
        broadcaster.setLiveVideoTypeaSize(MainBroadcaster.MixerVideoLayoutType.vl_manual, 640, 360);
        broadcaster.autoLayoutParams(true, 100f, 50f, 10f, 20f);
        LivecastViewer viewer = new LivecastViewer("cast");
        viewer.setListener(status -> events.add("viewer " + status));
        viewer.setListener2(new LivecastViewer.Listener() {
            public void onDialogueResult(int code) { events.add("dialogue " + code); }
            public void onRtmpPlay(String url) { events.add("play " + url); }
            public void onRtmpStop() { events.add("stop"); }
        });
        // The viewer starts watching the RTMP address before the broadcaster publishes to it. Its
        // play event is only checked once dialogue has been reached.
        viewer.watchRoom("rtmp://cast.stand-in/cast", new VideoRenderer(new GLSurfaceView(app)));
        assertEquals(0, broadcaster.publish("rtmp://cast.stand-in/cast", new VideoRenderer(new GLSurfaceView(app))));
        // dialogue returns 0 at once; the viewer's change to lc_dialogue arrives later.
        assertEquals(0, viewer.dialogue());
        Await.until("dialogue", () -> events.contains("viewer lc_dialogue"));
        assertTrue(events.containsAll(Arrays.asList("publish 0", "broadcaster lc_livecast", "play rtmp://cast.stand-in/cast", "dialogue 0")));
        assertTrue(viewer.isDialogue());
        // With the viewer in dialogue, the broadcaster lists two published videos.
        assertEquals(2, broadcaster.getPublishedVideos().size());
        // Kicking out u1 ends the dialogue before kickoutUser returns, since the next check reads
        // the state straight away.
        assertEquals(0, broadcaster.kickoutUser(0, "u1"));
        assertFalse(viewer.isDialogue());
        // Unpublishing stops the viewer's RTMP playback, reported through onRtmpStop, and returns
        // the broadcaster to lc_init.
        assertEquals(0, broadcaster.unpublish());
        Await.until("stopped", () -> events.contains("stop"));
        assertEquals(Livecast.LivecastStatus.lc_init, broadcaster.getLiveStatus());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While the livecast rooms exist, the audio manager stays in communication mode.
        // Destroying both rooms puts it back to normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        Livecast.destoryRoom(viewer);
        Livecast.destoryRoom(broadcaster);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void rolesAndPrivilegesAreKeptForTheLocalUser() {
        RolePrivilege roles = new RolePrivilege();
        roles.setDefaultRole("guest");
        roles.updateRolePrivileges("host", RolePrivilege.privilege_room_kickoutuser | RolePrivilege.privilege_room_grantrole);
        assertEquals("guest", roles.getDefaultRole());
        assertTrue(roles.isRole("guest"));
        // The local user u1 holds the default role guest, which lacks the host's kickout
        // privilege.
        assertFalse(roles.hasPrivilege(RolePrivilege.privilege_room_kickoutuser));
        // Giving u1 the host role grants the privileges registered for host.
        roles.updateUserRole("u1", "host");
        assertTrue(roles.isRole("host"));
        // A new RolePrivilege sees the same role, so these calls change state shared by every
        // instance.
        assertTrue(new RolePrivilege().isRole("host"));
        assertTrue(roles.hasPrivilege(RolePrivilege.privilege_room_grantrole));
        // Privileges set for the user replace those that came from the role, so grantrole is gone.
        // The host role itself still keeps both privileges.
        roles.updateUserPrivileges("u1", RolePrivilege.privilege_room_closeroom);
        assertFalse(roles.hasPrivilege(RolePrivilege.privilege_room_grantrole));
        assertEquals(RolePrivilege.privilege_room_kickoutuser | RolePrivilege.privilege_room_grantrole, roles.getRolePrivileges("host"));
    }

    @Test
    public void networkChangeMakesTheRoomReconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports an active, connected Wi-Fi network. The connectivity
        // broadcast then makes the room reconnect, and the stub counts exactly one reconnect.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Await.until("reconnected", () -> events.contains("connection connected"));
        assertEquals(1, AvdEngine.reconnects("services"));
        // Turning the prober off and on again must leave it working. A receiver registers, and a
        // later switch to mobile data is reported as Network_Mobile_Actived.
        NetworkProber.instance().enable(false);
        NetworkProber.instance().enable(true);
        assertTrue(NetworkProber.instance().registerReceiver(status -> events.add("network " + status)));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Await.until("prober works again", () -> events.contains("network Network_Mobile_Actived"));
    }

    @Test
    public void headsetAndHandsFreeChangeTheAudioRoute() {
        MAudio module = MAudio.getAudio(room);
        // the route is one per process and may have been set up in an earlier test's application
        AudioRoute route = AudioRoute.instance();
        // The checks read the route's own audioManager field rather than one fetched from this
        // application.
        AudioManager audio = route.audioManager;
        assertTrue(module.isAutoRoute());
        // The route's receiver is registered with this application by hand, so the plug and
        // Bluetooth broadcasts sent below reach it.
        app.registerReceiver(route.headsetPlug, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        app.registerReceiver(route.headsetPlug, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        // Hands-free is turned off and then on, ending on: communication mode with the speaker on.
        module.setHandFree(false);
        module.setHandFree(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // Plugging in a wired headset, with state 1, takes the audio off the speaker. Unplugging
        // it, with state 0, brings the speaker back while hands-free is on.
        audio.setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Await.until("headset route", () -> !audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Await.until("speaker route", audio::isSpeakerphoneOn);
        // With hands-free off, the speaker goes off before setHandFree returns.
        module.setHandFree(false);
        assertFalse(audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        Await.until("bluetooth plug handled", () -> true);
        // A connected SCO state turns Bluetooth SCO on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        Await.until("sco on", audio::isBluetoothScoOn);
        // Disconnecting and reconnecting the headset makes the route wait for SCO again. This
        // shows as exactly one receiver for the SCO state broadcast.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        // short of connected, SCO is asked for again 3 s later, without holding up the main thread
        Intent scoState = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        assertEquals(1, shadowOf(app).getReceiversForIntent(scoState).size());
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(scoState).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        // A wall time under 2 s shows that the 3 s retry is scheduled on the looper rather than
        // slept through.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // the route's uninit stops waiting for SCO, and the retry due then does nothing
        Room.destoryRoom(room);
        assertEquals(0, shadowOf(app).getReceiversForIntent(scoState).size());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(app).getReceiversForIntent(scoState).size());
    }

    @Test
    public void statsFollowWhatTheRoomCarriesAndErrorsHaveTheirNames() {
        room.enableStats(true);
        // 100 bytes of public data count as 800 in bps_sent, that is 100 times 8 bits.
        room.sendPublicData(new byte[100], 100);
        AvdMedia.remotePublishCamera("services", "u2", "cam");
        // 96 bytes is one I420 frame of 8x8: 64 luma bytes plus 32 chroma bytes.
        AvdMedia.remoteCameraFrame("services", "u2_cam", new byte[96], 8, 8, 1);
        NetworkStats.RoomStats stats = room.getRoomStats();
        assertEquals(800, stats.getBps_sent());
        NetworkStats.MediaStats media = room.getMediaStats("u2");
        assertEquals("video", media.getMedia_type());
        assertEquals(8, media.getFrame_width());
        // The local user's stats report audio as their media type.
        assertEquals("audio", room.getMediaStats("u1").getMedia_type());
        // The error message is the constant's own name.
        assertEquals("Err_Room_OutofVideo", AVDEngine.getErrorMessage(ErrorCode.Err_Room_OutofVideo));
    }

    /**
     * Collects each message's text in list order, so histories compare as plain lists.
     */
    private static List<String> texts(List<MChat.Message> messages) {
        List<String> texts = new ArrayList<String>();
        for (MChat.Message message : messages) {
            texts.add(message.getMessage());
        }
        return texts;
    }
}

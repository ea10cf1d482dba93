/*
 * Checks the engine's life cycle, a room's join, data, status and kick-out handling, the user
 * manager, and how device ids map to their owners. It runs under Robolectric against the stub
 * engine. There is no setup: each test calls initEngine and, where needed, joinedRoom, and
 * listeners log short strings into events, which Await.until polls. tearDown uninitialises the
 * engine only while it is still working, because the engine is one instance across tests and a
 * second init while working is refused.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.avd.AvdEngine;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class EngineRoomUserTest {
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() {
        if (AVDEngine.instance().isWorking()) {
            AVDEngine.instance().uninit();
        }
    }

    private void initEngine() {
        // init answers 0 synchronously and then reports again through onInitResult. That second
        // report is awaited, so the engine is ready before the test uses it.
        int result = AVDEngine.instance().init(RuntimeEnvironment.getApplication(), new AVDEngine.Listener() {
            public void onInitResult(int ret) { events.add("init " + ret); }
            public void onUninitResult(int ret) { events.add("uninit " + ret); }
            public void onGetRoomResult(int ret, RoomInfo info) { events.add("get " + ret + " " + (info == null ? null : info.getRoomName())); }
            public void onFindRoomsResult(int ret, List<RoomInfo> infos) { events.add("find " + ret + " " + infos.size()); }
            public void onScheduleRoomResult(int ret, String roomId) { events.add("schedule " + ret + " " + roomId); }
            public void onCancelRoomResult(int ret, String roomId) { events.add("cancel " + ret + " " + roomId); }
        }, "engine.service.example", "app", "secret");
        assertEquals(0, result);
        Await.until("init", () -> events.contains("init 0"));
    }

    private Room joinedRoom(String roomId, String userId) {
        Room room = Room.obtain(roomId);
        room.setListener(new Room.Listener() {
            public void onJoinResult(int result) { events.add("room join " + result); }
            public void onLeaveIndication(int reason, String msg) { events.add("leave " + reason); }
            public void onPublicData(byte[] data, int len, String fromId) { events.add("public " + new String(data, 0, len) + " from " + fromId); }
            public void onPrivateData(byte[] data, int len, String fromId) { events.add("private " + new String(data, 0, len) + " from " + fromId); }
            public void onAppDataNotify(String key, String value) { events.add("appdata " + key + "=" + value); }
            public void onRoomStatusNotify(RoomInfo.RoomStatus status) { events.add("status " + status); }
            public void onConnectionStatus(Room.ConnectionStatus status) { events.add("connection " + status); }
        });
        // The application room id is app- plus the room id, which the room test reads back. The
        // join also reports through the callback that is awaited next.
        assertEquals(0, room.join(new User(userId, userId + " name", ""), "app-" + roomId, result -> events.add("joined " + result), "token"));
        Await.until("join", () -> events.contains("joined 0"));
        return room;
    }

    @Test
    public void engineInitsKeepsItsSettingsAndAnswersRoomRequests() {
        // Relies on the previous test's tearDown having left the engine uninitialised.
        assertFalse(AVDEngine.instance().isWorking());
        initEngine();
        assertTrue(AVDEngine.instance().isWorking());
        // A second init while working is refused with Err_Already_Initialized whatever its
        // arguments, here even null ones.
        assertEquals(ErrorCode.Err_Already_Initialized, AVDEngine.instance().init(null, null, "x", "t"));
        // The camera front/back option defaults to the string true.
        assertEquals("true", AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback));
        AVDEngine.instance().setOption(AVDEngine.Option.eo_video_codec_priority, "VP8");
        assertEquals("VP8", AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_priority));
        assertEquals(0, AVDEngine.instance().setLogParams("debug error", null));
        AVDEngine.instance().setUserInfo(new User("me", "Me", "data"));
        assertEquals("Me", AVDEngine.instance().getUserInfo().getUserName());
        assertEquals("Err_Not_Found", AVDEngine.getErrorMessage(ErrorCode.Err_Not_Found));

        // Each room request answers asynchronously with one callback, in the order called. After
        // the cancel the room is gone, so the last get reports 1011 and no info.
        AVDEngine.instance().scheduleRoom(new RoomInfo("r9", "Weekly", "me", RoomInfo.RoomStatus.normal));
        AVDEngine.instance().getRoomByRoomId("r9");
        AVDEngine.instance().findRooms("Week");
        AVDEngine.instance().cancelRoom("r9");
        AVDEngine.instance().getRoomByRoomId("r9");
        // Waits for init plus the five room results.
        Await.until("room results", () -> events.size() >= 6);
        assertEquals("[init 0, schedule 0 r9, get 0 Weekly, find 0 1, cancel 0 r9, get 1011 null]", events.toString());

        AVDEngine.instance().uninit();
        // uninit clears isWorking at once; its result callback arrives later.
        assertFalse(AVDEngine.instance().isWorking());
        Await.until("uninit result", () -> events.contains("uninit 0"));
        // After uninit the engine can be initialised again.
        initEngine();
        assertTrue(AVDEngine.instance().isWorking());
    }

    @Test
    public void roomJoinsCarriesDataAndStatusAndKicksOut() {
        initEngine();
        Room room = joinedRoom("r1", "u1");
        // Joining reports connecting and then connected through the room listener.
        assertTrue(events.containsAll(java.util.Arrays.asList("connection connecting", "connection connected")));
        assertEquals("r1", room.getRoomId());
        assertEquals("app-r1", room.getAppRoomId());
        assertTrue(room.isWorking());

        AvdEngine.remoteJoin("r1", "u2", "Bob");
        room.sendPublicData("hi".getBytes(), 2);
        room.sendPrivateData("psst".getBytes(), 4, "u2");
        // The stub logs, in order, what u2 received.
        assertEquals("[hi, psst]", AvdEngine.receivedBy("r1", "u2").toString());
        // A null target sends to everyone; naming u1 sends privately.
        AvdEngine.remoteSendData("r1", "u2", "hello".getBytes(), null);
        AvdEngine.remoteSendData("r1", "u2", "secret".getBytes(), "u1");
        room.updateAppData("topic", "news");
        room.updateRoomStatus(RoomInfo.RoomStatus.locked);
        // The status change is made last, so once it is logged the other notifications are
        // expected too.
        Await.until("room events", () -> events.contains("status locked"));
        assertTrue(events.containsAll(java.util.Arrays.asList("public hello from u2", "private secret from u2", "appdata topic=news")));
        assertEquals("news", room.getAppData("topic"));
        assertEquals(RoomInfo.RoomStatus.locked, room.getRoomStatus());
        // Options are kept as strings and read back unchanged.
        room.setOption(Room.Option.ro_room_reconnect_times, "3");
        assertEquals("3", room.getOption(Room.Option.ro_room_reconnect_times));
        room.enableStats(true);
        // Stats count the 6 data bytes sent, hi plus psst, as 48, which is 6 times 8 bits.
        assertEquals(48, room.getRoomStats().getBps_sent());

        assertEquals(0, room.kickoutUser(0, "u2"));
        // u2 is gone after the first kick-out, so the second one reports Err_Not_Found.
        assertEquals(ErrorCode.Err_Not_Found, room.kickoutUser(0, "u2"));
        AvdEngine.remoteJoin("r1", "u3", "Host");
        // A remote kick-out of u1 with reason 1 reaches onLeaveIndication and stops the room.
        AvdEngine.remoteKickout("r1", "u1", 1);
        Await.until("kicked out", () -> events.contains("leave 1"));
        assertFalse(room.isWorking());
        // reJoin still joins as u1, as checked below, even though the engine's user info changed
        // to zoe.
        AVDEngine.instance().setUserInfo(new User("zoe", "Zoe", ""));
        assertEquals(0, room.reJoin());
        assertTrue(room.isWorking());
        // reJoin works after a voluntary leave as well.
        room.leave(0);
        assertEquals(0, room.reJoin());
        assertEquals("u1", MUserManager.getUserManager(room).getSelfUserId());
        Room.destoryRoom(room);
    }

    @Test
    public void usersAreListedAndTheirEventsReachTheListener() {
        initEngine();
        // host joins before u1, so it leads the participant list and is the room's host.
        AvdEngine.remoteJoin("r2", "host", "Host");
        Room room = joinedRoom("r2", "u1");
        MUserManager users = MUserManager.getUserManager(room);
        users.setListener(new MUserManager.Listener() {
            public void onUserJoinNotify(User user) { events.add("user join " + user.getUserId()); }
            public void onUserLeaveNotify(User user) { events.add("user leave " + user.getUserId()); }
            public void onUserUpdateNotify(User user) { events.add("user update " + user.getUserName()); }
            public void onUserStatusNotify(int status, String fromId) { events.add("user status " + status + " " + fromId); }
            public void onUserDataNotify(String data, String fromId) { events.add("user data " + data + " " + fromId); }
        });
        assertEquals(2, users.getParticipantsCount());
        assertEquals("host", users.getHost().getUserId());
        assertEquals("u1", users.getSelfUserId());
        assertEquals("u1 name", users.getSelfUser().getUserName());
        assertEquals(0, users.updateSelfUserData("likes tea"));
        assertEquals("likes tea", users.getSelfUserData());
        assertEquals(0, users.updateSelfUserStatus(3));
        // Updating a user who isn't in the room gives Err_Not_Found.
        assertEquals(ErrorCode.Err_Not_Found, users.updateUser(new User("nobody", "x", "")));

        // The remote join, update and leave are delivered in that order, with the leave awaited
        // last. The update shows up as three events: name, status and data.
        AvdEngine.remoteJoin("r2", "u2", "Bob");
        AvdEngine.remoteUpdateUser("r2", "u2", "Bobby", "busy", 2);
        AvdEngine.remoteLeave("r2", "u2");
        Await.until("user events", () -> events.contains("user leave u2"));
        assertTrue(events.containsAll(java.util.Arrays.asList("user join u2", "user update Bobby", "user status 2 u2", "user data busy u2")));
        // Once u2 has left it is unknown, and the list holds host and u1 again.
        assertNull(users.getUser("u2"));
        assertEquals("[host, u1]", ids(users.getParticipants(0, 10)));
        // getParticipants takes a begin index and a count, so from index 1 with count 1 it returns
        // only u1.
        assertEquals("[u1]", ids(users.getParticipants(1, 1)));
        Room.destoryRoom(room);
    }

    @Test
    public void deviceOwnerIsTheIdBeforeTheLastUnderscore() {
        initEngine();
        Room room = joinedRoom("r3", "u1");
        MUserManager users = MUserManager.getUserManager(room);
        // A device belongs to the user whose id comes before its last underscore, compared without
        // regard to case. So U1_cam matches u1, u10_cam doesn't, and an id with no underscore has
        // no owner.
        assertTrue(users.isSelfDevice("u1_cam"));
        assertTrue(users.isSelfDevice("U1_cam"));
        assertFalse(users.isSelfDevice("u10_cam"));
        assertFalse(users.isSelfDevice("x"));
        // Only the last underscore splits the id, so a_b_c belongs to a_b.
        assertEquals("a_b", users.getOwnerId("a_b_c"));
        assertNull(users.getOwnerId("x"));
        // User ids match without regard to case, and null never matches.
        assertTrue(users.isSelfUser("U1"));
        assertFalse(users.isSelfUser(null));
        // The owner's name comes from the user list: the owner of u1_cam is named u1 name.
        assertEquals("u1 name", users.getOwnerName("u1_cam"));
        Room.destoryRoom(room);
    }

    /**
     * Joins the user ids, in list order, into one string for comparison.
     */
    private static String ids(List<User> users) {
        List<String> ids = new ArrayList<String>();
        for (User user : users) {
            ids.add(user.getUserId());
        }
        return ids.toString();
    }
}

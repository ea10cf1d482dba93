/*
 * Exercises RoomManager's join flow against a local RoomAuthServer, which the client reaches
 * through the JVM's HTTP proxy properties. setUp starts the server, lets it accept token "good"
 * for "room 1", routes HTTP through it and initializes the engine. tearDown undoes all of that.
 * join() clears results, starts an asynchronous join and idles the main looper through Await until
 * the JoinCallback has reported, then returns that report.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.priladex.avd.MUserManager;
import cn.priladex.avd.Room;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.auth.RoomAuthServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest {
    private RoomAuthServer server;
    /**
     * Filled only by the callback and read only by join(), so every result is the outcome of the
     * latest joinRoom call.
     */
    private final List<String> results = new ArrayList<String>();
    /**
     * tearDown leaves and deinitializes this manager so that a join or init from one test does not
     * carry into the next.
     */
    private final RoomManager rooms = RoomManager.getInstance();

    /**
     * Turns both outcomes into strings, so each test checks success or a specific error code with
     * one assertEquals.
     */
    private final RoomManager.JoinCallback callback = new RoomManager.JoinCallback() {
        @Override
        public void onJoinSuccess() {
            results.add("success");
        }

        @Override
        public void onJoinFailed(int errorCode) {
            results.add(String.valueOf(errorCode));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new RoomAuthServer();
        // Only "room 1" with token "good" succeeds; any other room gets 404 and any other token
        // gets 401.
        server.accept("room 1", "good");
        server.useAsProxy();
        // init reports success as 0, and setUp fails fast if the engine did not come up.
        assertEquals(0, rooms.init(RuntimeEnvironment.getApplication()));
        assertTrue(rooms.isEngineInitialized());
    }

    @After
    public void tearDown() {
        // Called even when no join succeeded, with no callback for the leave.
        rooms.leaveRoom(null);
        rooms.deinit();
        server.stop();
        // Cleared so the proxy does not leak into other test classes running in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String join(String user, String room, String token) {
        results.clear();
        rooms.joinRoom(user, room, token, callback);
        Await.until("join result", () -> !results.isEmpty());
        // Only the first report counts; a second callback for the same join would go unseen.
        return results.get(0);
    }

    @Test
    public void joinsTheRoomThatTheAuthServerNames() {
        // The padded name still succeeds, although the server matches "room 1" exactly, and
        // getRoomId then gives the unpadded name.
        assertEquals("success", join("alice", " room 1 ", "good"));
        assertTrue(rooms.isJoined());
        assertEquals("room 1", rooms.getRoomId());
        assertEquals("alice", MUserManager.getUserManager(Room.obtain("room 1")).getSelfUserId());
        // Joining the room already joined reports success again.
        assertEquals("success", join("alice", "room 1", "good"));
        assertEquals("1015", join("alice", "room 2", "good"));
        assertEquals("room 1", rooms.getRoomId());
        rooms.leaveRoom(null);
        assertFalse(rooms.isJoined());
    }

    @Test
    public void authFailuresGiveTheirErrorCodes() throws Exception {
        // Each failed auth has its own code: empty user 2006, wrong token 2007 (the server's 401),
        // unknown room 2008 (its 404).
        assertEquals("2006", join("", "room 1", "good"));
        assertEquals("2007", join("alice", "room 1", "bad"));
        assertEquals("2008", join("alice", "room 2", "good"));
        // A null user gives 1008, a code outside the 20xx range seen for the server's answers.
        assertEquals("1008", join(null, "room 1", "good"));
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the proxy connection is refused and the join reports 2011.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        assertEquals("2011", join("alice", "room 1", "good"));
        try (ServerSocket silent = new ServerSocket(0)) {
            // the connection is taken but never answered: the read times out after 10 s
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // joinRoom is called directly because join()'s single Await would give up at the same
            // 10 s mark as the read timeout.
            results.clear();
            rooms.joinRoom("alice", "room 1", "good", callback);
            // 9 s of sleep plus Await's own 10 s gives a 19 s window for a timeout that comes at
            // about 10 s.
            Thread.sleep(9000);
            Await.until("read timeout", () -> !results.isEmpty());
        }
        // The socket is closed only after the result has arrived, so the connection stays open and
        // silent until the timeout.
        assertEquals("2005", results.get(0));
        assertFalse(rooms.isJoined());
        // After deinit, joining fails with 1002, and tearDown then deinitializes an engine that is
        // already down.
        rooms.deinit();
        assertEquals("1002", join("alice", "room 1", "good"));
    }
}

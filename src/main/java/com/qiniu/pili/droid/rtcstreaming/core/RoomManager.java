/*
 * Keeps one room membership per process behind a lazily built singleton. init starts AVDEngine
 * once; joinRoom spawns a thread that checks state and arguments, authenticates with an HTTP GET
 * to the room-auth service for the room id and access token, obtains that Room and joins it. Every
 * join outcome, whether early failure, HTTP error or the room's own result, passes through
 * joinResultListener to notifyJoinResult, which sets joined and then calls and clears the stored
 * JoinCallback. leaveRoom works on the caller's thread and reports at once, and join and leave
 * hold the same lock so their steps never interleave.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.Room;
import cn.priladex.avd.User;

import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {
    public interface JoinCallback {
        void onJoinSuccess();

        void onJoinFailed(int errorCode);
    }

    public interface LeaveCallback {
        void onLeaveSuccess();

        void onLeaveFailed(int errorCode);
    }

    /**
     * Class initialisation creates the instance on the first getInstance and is thread-safe
     * without locking, a guarantee of the Java language.
     */
    private static class SingletonHolder {
        public static final RoomManager INSTANCE = new RoomManager();
    }

    /**
     * Set by notifyJoinResult and cleared by leave; isJoined also needs roomId, which is recorded
     * before the join result arrives.
     */
    private static boolean joined = false;
    private String roomId;
    private final Object lock = new Object();
    /**
     * The caller of the pending join; notifyJoinResult clears it after one report, so any later
     * result for the same join is dropped.
     */
    private JoinCallback joinListener;
    private LeaveCallback leaveListener;

    static {
        // set custom so lib name
        AVDEngine.setSOName("pldroid_rtc_streaming");
    }

    private class JoinInfo {
        public String roomId;
        public String accessToken;
    }

    public static RoomManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // must invoke this method before init
    public void renameSharedLibrary(String oldSOName, String newSOName) {
        // A working engine means init has already run, so the rename is refused.
        if (isEngineInitialized()) {
            Log.e("RoomManager", "renameSharedLibrary failed, must be called before init.");
            return;
        }
        // Only the library's default name may be replaced; any other oldSOName is rejected and
        // logged.
        if (oldSOName.equals("pldroid_rtc_streaming")) {
            AVDEngine.setSOName(newSOName);
            Log.d("RoomManager", "renameSharedLibrary success, newname: " + newSOName);
        } else {
            Log.e("RoomManager", "renameSharedLibrary failed, invalid oldname: " + oldSOName);
        }
    }

    public int init(Context context) {
        // A working engine returns 0 at once, without setting log parameters or initialising
        // again.
        if (isEngineInitialized()) {
            return 0;
        }

        // 云服务公网地址
        final String ONLINE_ARS = "rtc.service.example";
        final String ONLINE_ASS = "service.example";

        Log.d("PLDroidRTCStreaming", "PLDroidRTCStreaming SDK Version: " + "1.0.3");
        // 初始化日志打印
        AVDEngine.instance().setLogParams("debug error", null);
        int ret = AVDEngine.instance().initWithOEM(context, null, ONLINE_ARS, ONLINE_ASS, false);
        // A nonzero code is passed back unchanged and the audio capturer is left off.
        if (0 != ret) {
            Log.e("RoomManager", "failed to initialize engine, error code: " + ret);
            return ret;
        }

        FakeAudioCapturer.instance().enable(true);
        return 0;
    }

    public void deinit() {
        AVDEngine.instance().uninit();
    }

    public boolean isEngineInitialized() {
        return AVDEngine.instance().isWorking();
    }

    public boolean isJoined() {
        return joined && roomId != null;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setLogLevel(String logLevel) {
        AVDEngine.instance().setLogParams(logLevel, null);
    }

    public void joinRoom(final String userId, final String roomId, final String token, final JoinCallback listener) {
        Log.d("RoomManager", "joinRoom: " + userId + ", " + roomId);
        // A new thread per call, so the blocking HTTP request never runs on the caller's thread;
        // the only result is the listener call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doJoinRoom(userId, roomId, token, listener);
            }
        }).start();
    }

    private void doJoinRoom(final String userId, final String roomId, final String token, JoinCallback listener) {
        synchronized (lock) {
            // Stored first, so even the early failures below reach the caller through
            // joinResultListener and notifyJoinResult.
            joinListener = listener;
            if (!isEngineInitialized()) {
                Log.e("RoomManager", "RTC Engine is not initialized !");
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_NOT_INITIALIZED);
                return;
            }
            // Joined to "room1", a call with " room1 " trims to an equal id and succeeds with no
            // request, while "room2" does not; a null roomId skips the trim and gets the
            // wrong-status code rather than the invalid-argument one below.
            if (isJoined()) {
                // Joined already: the same room succeeds, another one is a wrong status (1015).
                joinResultListener.onJoinResult(roomId != null && this.roomId.equals(roomId.trim()) ? 0 : RTCErrorCode.ERROR_WRONG_STATUS);
                return;
            }
            if (userId == null || roomId == null || token == null) {
                Log.e("RoomManager", "joinRoom failed, invalid params !");
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_INVALID_ALG);
                return;
            }

            // 云服务公网地址
            String qiniuARS = "rtc.service.example";
            // The same trimmed id as in the comparison above goes into the request.
            JoinInfo joinInfo = requestRoomInfo(qiniuARS, userId, roomId.trim(), token);
            // Null means requestRoomInfo has already reported the failure, so nothing is reported
            // twice.
            if (joinInfo == null) {
                return;
            }

            // From here on the room id comes from the auth response, not from the caller.
            Room room = Room.obtain(joinInfo.roomId);
            if (room == null) {
                Log.e("RoomManager", "joinRoom failed, room not found !");
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_ROOM_NOT_FOUND);
                return;
            }

            Log.d("RoomManager", "ok, service auth success !");
            // Recorded before the room reports; isJoined stays false until a 0 result sets joined.
            this.roomId = joinInfo.roomId;
            room.join(new User(userId, userId, ""), "", joinResultListener, joinInfo.accessToken);
        }
    }

    private JoinInfo requestRoomInfo(String arsHost, String userId, String roomId, String roomToken) {
        try {
            // URLEncoder writes spaces as '+', which only query strings read as a space, so '+'
            // becomes %20 in the path: room "my room" gives /v1/rooms/my%20room/auth. A literal
            // plus in a room id is already %2B before the replace, so it is untouched.
            String path = "http://" + arsHost + "/v1/rooms/" + URLEncoder.encode(roomId, "UTF-8").replace("+", "%20")
                    + "/auth?user=" + URLEncoder.encode(userId, "UTF-8") + "&token=" + roomToken;
            URL url = new URL(path);
            // 利用HttpURLConnection对象从网络中获取网页数据
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Each limit is 10 seconds; exceeding one throws SocketTimeoutException, reported as
            // ERROR_AUTH_CONNECT_FAILED.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                JSONObject joResp;
                int contentLength = conn.getContentLength();
                // The body is read into a buffer sized from Content-Length, so a response without
                // one (-1) or an empty one is an I/O error.
                if (contentLength <= 0) {
                    Log.e("RoomManager", "requestRoomInfoByToken failed, ContentLength: " + contentLength);
                    joinResultListener.onJoinResult(RTCErrorCode.ERROR_IO_EXCEPTION);
                    return null;
                }
                InputStream inputStream = conn.getInputStream();
                byte[] data = new byte[contentLength];
                // a single read may return only part of the body
                int length = 0;
                int count;
                // Stops when the buffer is full or read returns -1 or 0: a 120-byte body may
                // arrive as 80 bytes, then 40.
                while (length < contentLength && (count = inputStream.read(data, length, contentLength - length)) > 0) {
                    length += count;
                }
                inputStream.close();
                // Any bytes read are parsed, even if fewer than Content-Length, decoded with the
                // platform default charset.
                if (length > 0) {
                    String result = new String(data, 0, length);
                    joResp = new JSONObject(result);
                    JoinInfo joinInfo = new JoinInfo();
                    // getString throws JSONException when a key is missing, which the catch below
                    // reports as ERROR_JSON_EXCEPTION.
                    joinInfo.roomId = joResp.getString("room_id");
                    joinInfo.accessToken = joResp.getString("access_token");
                    return joinInfo;
                } else {
                    Log.e("RoomManager", "requestRoomInfoByToken failed, InputStream read failed !");
                    joinResultListener.onJoinResult(RTCErrorCode.ERROR_IO_EXCEPTION);
                    return null;
                }
            } else if (responseCode == 400) {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                // 400，参数错误
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_HTTP_BAD_REQUEST);
            } else if (responseCode == 401) {
                // 401未被授权
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_HTTP_UNAUTHORIZED);
            } else if (responseCode == 612 || responseCode == 404) {
                // 404资源未找到
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                // Status 612 is reported the same as 404.
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_HTTP_NOT_FOUND);
            } else {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_UNKNOWN);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException and SocketTimeoutException are IOException subclasses, so
            // their catches must come before the IOException one; Java rejects the reverse order.
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_MALFORMEDURL_EXCEPTION);
        } catch (SocketTimeoutException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_CONNECT_FAILED);
        } catch (JSONException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_JSON_EXCEPTION);
        } catch (IOException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_IO_EXCEPTION);
        } catch (Exception e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            // Catches every remaining exception, unchecked ones included, so no failure here
            // leaves the join unreported.
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_UNEXPECTED);
        }
        // Every non-200 path reaches here after reporting its code.
        return null;
    }

    public void leaveRoom(LeaveCallback listener) {
        // Runs on the caller's thread and reports before returning.
        synchronized (lock) {
            leaveListener = listener;
            if (roomId == null) {
                // With no recorded room, leaving is an immediate success.
                notifyLeaveResult(0);
                joined = false;
                return;
            }

            Room room = Room.obtain(roomId);
            leaveRoomInternal(room, listener);
            // joined is cleared whatever the outcome.
            joined = false;
        }
    }

    private void leaveRoomInternal(Room room, LeaveCallback listener) {
        leaveListener = listener;
        if (!isEngineInitialized()) {
            Log.e("RoomManager", "RTC Engine is not initialized !");
            notifyLeaveResult(RTCErrorCode.ERROR_NOT_INITIALIZED);
            return;
        }
        if (room == null) {
            Log.e("RoomManager", "leaveRoom failed, room not found !");
            // A missing room is reported with the literal 404.
            notifyLeaveResult(404);
            return;
        }
        room.leave(0);
        // Success is reported as soon as room.leave(0) returns.
        notifyLeaveResult(0);
    }

    private Room.JoinResultListener joinResultListener = new Room.JoinResultListener() {
        @Override
        public void onJoinResult(int errorCode) {
            // A result arriving off the main thread runs the JoinCallback right there; one on the
            // main thread moves to a new thread, so the callbacks never run on the main looper.
            Looper looper = Looper.myLooper();
            if (looper != Looper.getMainLooper()) {
                notifyJoinResult(errorCode);
            } else {
                // keep the listener callbacks off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyJoinResult(errorCode);
                    }
                }).start();
            }
        }
    };

    private void notifyJoinResult(final int errorCode) {
        // With no pending caller the result is dropped and joined is left unchanged.
        if (joinListener == null) {
            return;
        }

        if (0 == errorCode) {
            // joined is set before the callback, so onJoinSuccess already sees isJoined true,
            // roomId having been recorded before room.join.
            joined = true;
            joinListener.onJoinSuccess();
        } else {
            joined = false;
            joinListener.onJoinFailed(errorCode);
            Log.d("RoomManager", "join room failed, error code:" + errorCode);
        }

        // Cleared only after the callback returns, so each JoinCallback hears one result.
        joinListener = null;
    }

    private void notifyLeaveResult(final int errorCode) {
        if (leaveListener == null) {
            return;
        }

        if (0 == errorCode) {
            leaveListener.onLeaveSuccess();
        } else {
            leaveListener.onLeaveFailed(errorCode);
        }

        // A leave report clears joined on success and on failure alike.
        joined = false;
        leaveListener = null;
    }
}

package com.qiniu.pili.droid.rtcstreaming.core;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.Room;
import cn.priladex.avd.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {
    private static final String TAG = "RoomManager";

    public interface JoinCallback {
        public void onJoinSuccess();

        public void onJoinFailed(int error);
    }

    public interface LeaveCallback {
        public void onLeaveSuccess();

        public void onLeaveFailed(int error);
    }

    private static boolean joined = false;
    private JoinCallback joinCallback;
    private LeaveCallback leaveCallback;
    private String roomId;
    private final Object lock = new Object();

    private static class InstanceHolder {
        public static final RoomManager instance = new RoomManager();
    }

    public static RoomManager getInstance() {
        return InstanceHolder.instance;
    }

    static {
        AVDEngine.setSOName("pldroid_rtc_streaming");
    }

    public void renameSharedLibrary(String oldname, String newname) {
        if (isEngineInitialized()) {
            Log.e(TAG, "renameSharedLibrary failed, must be called before init.");
            return;
        }

        if (oldname.equals("pldroid_rtc_streaming")) {
            AVDEngine.setSOName(newname);
            Log.d(TAG, "renameSharedLibrary success, newname: " + newname);
        } else {
            Log.e(TAG, "renameSharedLibrary failed, invalid oldname: " + oldname);
        }
    }

    public int init(Context context) {
        if (isEngineInitialized()) {
            return 0;
        }

        AVDEngine.instance().setLogParams("warning", null);
        int ret = AVDEngine.instance().initWithOEM(context, null,
                "rtc.qiniuapi.com:80", "qiniu.com", false);
        if (ret != 0) {
            Log.e(TAG, "failed to initialize engine, error code: " + ret);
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

    public boolean isInRoom() {
        return joined && roomId != null;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setLogLevel(String level) {
        AVDEngine.instance().setLogParams(level, null);
    }

    public void joinRoom(final String user, final String roomName, final String token,
                         final JoinCallback jCallback) {
        Log.d(TAG, "joinRoom: " + user + ", " + roomName);

        if (Looper.myLooper() != Looper.getMainLooper()) {
            joinRoomInternal(user, roomName, token, jCallback);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    joinRoomInternal(user, roomName, token, jCallback);
                }
            }).start();
        }
    }

    private void joinRoomInternal(String user, String roomName, String token, JoinCallback jCallback) {
        synchronized (lock) {
            joinCallback = jCallback;

            if (!isEngineInitialized()) {
                Log.e(TAG, "RTC Engine is not initialized !");
                joinResultListener.onJoinResult(1002);
                return;
            }

            if (isInRoom()) {
                joinResultListener.onJoinResult(0);
                return;
            }

            if (user == null || roomName == null || token == null) {
                Log.e(TAG, "joinRoom failed, invalid params !");
                joinResultListener.onJoinResult(1008);
                return;
            }

            roomName = roomName.trim();

            RoomInfo roomInfo = requestRoomInfo(user, roomName, token);
            if (roomInfo == null) {
                Log.e(TAG, "joinRoom failed, requestRoomInfoByToken failed, roomName = " + roomName);
                return;
            }

            Room room = Room.obtain(roomInfo.roomId);
            if (room == null) {
                Log.e(TAG, "joinRoom failed, room not found !");
                joinResultListener.onJoinResult(404);
                return;
            }

            roomId = roomInfo.roomId;
            room.join(new User(user, user, ""), "", joinResultListener, roomInfo.accessToken);
        }
    }

    private class RoomInfo {
        public String roomId;
        public String accessToken;
    }

    private RoomInfo requestRoomInfo(String user, String roomName, String token) {
        final int statusCode_Ok = 200;
        final int statusCode_RoomNotFound = 404;
        final int statusCode_InvalidParams = 400;
        final int statusCode_InvalidAuth = 401;
        final int statusCode_InvalidToken = 612;

        try {
            // room name and user are encoded so they cannot alter the request path or query
            String url = "http://rtc.qiniuapi.com:80/v1/rooms/" + URLEncoder.encode(roomName, "UTF-8").replace("+", "%20")
                    + "/auth?user=" + URLEncoder.encode(user, "UTF-8") + "&token=" + token;

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");

            int code;
            if ((code = conn.getResponseCode()) == statusCode_Ok) {
                int length = conn.getContentLength();
                if (length <= 0) {
                    Log.e(TAG, "requestRoomInfoByToken failed, ContentLength: " + length);
                    joinResultListener.onJoinResult(1001);
                    return null;
                }

                InputStream in = conn.getInputStream();
                byte[] buf = new byte[length];
                int nRead = in.read(buf);
                in.close();

                if (nRead <= 0) {
                    Log.e(TAG, "requestRoomInfoByToken failed, InputStream read failed !");
                    joinResultListener.onJoinResult(1001);
                    return null;
                }

                String json = new String(buf, 0, nRead);
                JSONObject object = new JSONObject(json);
                RoomInfo ret = new RoomInfo();
                ret.roomId = object.getString("room_id");
                ret.accessToken = object.getString("access_token");
                return ret;
            } else {
                if (code == statusCode_InvalidParams) {
                    Log.e(TAG, "requestRoomInfoByToken failed, responseCode: " + code);
                    joinResultListener.onJoinResult(1008);
                } else if (code == statusCode_InvalidAuth) {
                    Log.e(TAG, "requestRoomInfoByToken failed, responseCode: " + code);
                    joinResultListener.onJoinResult(602);
                } else if (code == statusCode_RoomNotFound || code == statusCode_InvalidToken) {
                    Log.e(TAG, "requestRoomInfoByToken failed, responseCode: " + code);
                    joinResultListener.onJoinResult(404);
                } else {
                    Log.e(TAG, "requestRoomInfoByToken failed, responseCode: " + code);
                    joinResultListener.onJoinResult(1001);
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(1001);
        } catch (IOException e) {
            Log.e(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(1016);
        } catch (JSONException e) {
            Log.e(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(1006);
        } catch (Exception e) {
            Log.e(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(1006);
        }

        return null;
    }

    public void leaveRoom(LeaveCallback lCallback) {
        synchronized (lock) {
            leaveCallback = lCallback;

            if (roomId == null) {
                notifyLeaveResult(0);
                joined = false;
                return;
            }

            leaveRoomInternal(Room.obtain(roomId), leaveCallback);
            joined = false;
        }
    }

    private void leaveRoomInternal(Room room, LeaveCallback callback) {
        leaveCallback = callback;

        if (!isEngineInitialized()) {
            Log.e(TAG, "RTC Engine is not initialized !");
            notifyLeaveResult(1002);
            return;
        }

        if (room == null) {
            Log.e(TAG, "leaveRoom failed, room not found !");
            notifyLeaveResult(404);
            return;
        }

        room.leave(0);
        notifyLeaveResult(0);
    }

    private Room.JoinResultListener joinResultListener = new Room.JoinResultListener() {
        @Override
        public void onJoinResult(final int result) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                notifyJoinResult(result);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyJoinResult(result);
                    }
                }).start();
            }
        }
    };

    private void notifyJoinResult(int result) {
        if (joinCallback == null) {
            return;
        }

        if (0 == result) {
            joined = true;
            joinCallback.onJoinSuccess();
        } else {
            joined = false;
            joinCallback.onJoinFailed(result);
            Log.d(TAG, "join room failed, error code:" + result);
        }
        joinCallback = null;
    }

    private void notifyLeaveResult(int result) {
        if (leaveCallback == null) {
            return;
        }

        if (0 == result) {
            leaveCallback.onLeaveSuccess();
        } else {
            leaveCallback.onLeaveFailed(result);
        }
        joined = false;
        leaveCallback = null;
    }
}

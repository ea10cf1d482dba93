/*
 * User-management module of a room. Queries and updates about users, the host, the local user and
 * the participant list go directly to native methods, whose results are returned as is. Native
 * user events reach the app in two hops. The SDKListener given to nativeCreateListener wraps each
 * event in an android.os.Message for listenerHandler, and that Handler's handleMessage calls the
 * app's Listener on the Handler's own thread. User objects travel in obj, the status int in arg1,
 * and the data event's two strings in a Bundle. The constructor registers the native listener with
 * no app callback, and setListener supplies one later.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * 用户管理模块
 *
 */
public class MUserManager extends Module
{
	private static final String TAG = "MUserManager";
	
	/**
	 * Handle from nativeCreateListener. A value of 0 means no native listener exists, so
	 * setListener creates one and dispose frees nothing.
	 */
	private long nativeListener = 0;
	/**
	 * Callback supplied by the app, which may be null. While it is null, handleMessage discards
	 * every event.
	 */
	private Listener listener4cb = null;
	/**
	 * Handler that delivers callbacks. It is created once and never replaced, and SDKListener
	 * drops events while it is null.
	 */
	private Handler listenerHandler = null;
	/**
	 * Object passed to native code to receive events. It is created lazily in initHandler and kept
	 * for reuse.
	 */
	private SDKListener listener4native = null;
	
	
	/**
	 * 获取用户管理模块
	 * @param room 房间对象
	 * @return MUserManager
	 */
	public static MUserManager getUserManager(Room room){
		// The cast throws ClassCastException if Type.usermanager maps to a different Module class.
		return (MUserManager)room.getModule(Type.usermanager);
	}

    protected MUserManager(Room room)
    {
        super(room, Type.usermanager, room.nativegetMUserManager());
        Log.d(TAG, "UserManager, nativeUserManager:"+nativeobj);
        // Sets up the native listener and Handler right away with a null app callback. Events
        // arriving before the app registers are received, then dropped in handleMessage.
        setListener(null);
    }
    
    protected void dispose()
    {
    	// Frees only an existing native listener, then zeroes it and nativeobj, so calling dispose
    	// again does not free twice.
    	if (0 != this.nativeListener){
    		nativeFreeListener(this.nativeListener);
    	}
    	this.nativeListener = 0;
        this.nativeobj = 0;
    }
    
    /**
     * Implemented both by the app and by SDKListener. The app's implementation is called only from
     * listenerHandler's thread.
     */
    public static interface Listener{
    	/**
    	 * 用户加入回调
    	 * @param newUser 返回用户对象
    	 */
    	void onUserJoinNotify(User newUser);
    	
    	/**
    	 * 用户离开回调
    	 * @param leaveUser 返回用户对象
    	 * @return None
    	 */
    	void onUserLeaveNotify(User leaveUser);
    	/**
    	 * 用户信息更新回调
    	 * @param updateUser 返回用户对象
    	 * @return None
    	 */
    	void onUserUpdateNotify(User updateUser);
    	
    	/**
    	 * 用户状态更新
    	 * @param fromId 用户ID
    	 * @param status 用户状态
    	 * @return None
    	 */
    	void onUserStatusNotify(int status, String fromId);
    	
    	/**
    	 * 用户数据回调通知
    	 * @param fromId 数据来源用户ID
    	 * @param data 数据内容
    	 * @return None
    	 */
    	void onUserDataNotify(String data, String fromId);
    }
    
    /**
     * 注册用户回调管理接口
     * @param listener 回调对象
     * @return 始终返回true
     */
    public boolean setListener(Listener listener){
    	Log.d(TAG, "setListener, listener:"+listener
    			+",listener4native="+listener4native
    			+",listenerHandler="+listenerHandler);
    	// Stores the new callback every time. handleMessage reads it per event, so the swap
    	// affects only events handled afterwards.
    	this.listener4cb = listener;
    	// Creates the native listener only when none exists. initHandler runs first so
    	// listener4native is non-null when passed to native code.
    	if (0 == this.nativeListener){
    		initHandler();
    		this.nativeListener = nativeCreateListener(this.listener4native);
    		Log.d(TAG, "setListener, Create nativelistener:"+this.nativeListener);
    	}
    	Log.v(TAG, "setListener, out");
    	return true;
    }
    
    /**
     * 用户信息更新
     * @param user 修改过后的用户对象信息
     * @return 执行结果码
     */
    public int updateUser(User user){
    	// The User object and the result code pass through unchanged.
    	return nativeupdateUser(user);
    }
    
    /**
     * 是否有指定ID的用户在
     * @param userId 用户ID
     * @return true：指定用户存在，false：指定用户不存在
     */
    public boolean hasUser(String userId){
    	return nativehasUser(userId);
    }
    
    /**
     * 获取指定ID的用户
     * @param userId 用户ID
     * @return User对象，对象有可能为null
     */
    public User getUser(String userId){
    	Log.v(TAG, "getUser, userId"+userId);
    	// The result may be null, for instance when no user has this id, so callers must check it.
    	User user = nativegetUser(userId);
    	Log.v(TAG, "getUser, out");
    	return user;
    }
    
    /**
     * 获取主播
     * @return User对象，对象有可能为null
     */
    public User getHost(){
    	return nativegetHost();
    }
    
    /**
     * 获取本身
     * @return User对象，对象有可能为null
     */
    public User getSelfUser(){
    	Log.v(TAG, "getSelfUser,");
    	User user = nativegetSelfUser();
    	Log.v(TAG, "getSelfUser, out");
    	return user;
    }
    
    /**
     * 获取自己的id
     * @return 自己的id
     */
    public String getSelfUserId(){
    	return nativegetSelfUserId();
    }
    
    /**
     * 获取自己的用户信息
     * @return 信息字符串
     */
    public String getSelfUserData(){
    	return nativegetSelfUserData();
    }
    
    /**
     * 设置自己的用户数据,只能自己本身设置
     * @param data 数据
     * @return 执行结果码
     */
    public int updateSelfUserData(String data){
    	return nativeupdateSelfUserData(data);
    }
    
    /**
     * 设置自己的用户状态,只能自己本身设置
     * @param status 用户状态
     * @return 执行结果码
     */
    public int updateSelfUserStatus(int status){
    	return nativeupdateSelfUserStatus(status);
    }
    
    /**
     * 获取房间中用户数
     * @return int型用户数
     */
    public int getParticipantsCount(){
    	return nativegetParticipantsCount();
    }
    
    /**
     * 获取参会人员列表
     * @param begindex 人员索引起始值
     * @param count 返回用户个数
     * @return User对象数组，数组有可能为null
     */
    public List<User> getParticipants(int begindex, int count){
    	Log.v(TAG, "getParticipants,");
    	// begindex and count pass through unchecked. For example, begindex=0, count=20 asks for
    	// the first twenty participants, and getParticipantsCount gives the total to page against.
    	List<User> users = nativegetParticipants(begindex, count);
    	Log.v(TAG, "getParticipants, out");
    	return users;
    }
    
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listener);
    private native int nativeupdateUser(User user);
    private native boolean nativehasUser(String userId);
    private native User nativegetUser(String userId);
    private native User nativegetHost();
    private native User nativegetSelfUser();
    private native String nativegetSelfUserId();
    private native String nativegetSelfUserData();
    private native int nativeupdateSelfUserData(String data);
    private native int nativeupdateSelfUserStatus(int status);
    private native int nativegetParticipantsCount();
    private native List<User> nativegetParticipants(int begindex, int count);
    
    /**
     * Makes sure listener4native exists, then builds listenerHandler only if missing. The early
     * return keeps later setListener calls from creating a second Handler. Always returns true.
     */
    private boolean initHandler(){
    	if (null == this.listener4native){
    		this.listener4native = new SDKListener();
    	}
    	if (null != this.listenerHandler){
    		return true;
    	}
    	// A Handler created with no arguments binds to the Looper of the thread that builds it.
    	// Building it through the engine's loop thread fixes the thread on which app callbacks
    	// run.
    	AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override public void run() {
				MUserManager.this.initHandler_main();
			}
		});
    	return true;
    }
    
    private boolean initHandler_main(){
    	// new Handler() throws on a thread without a Looper, so initHandler_main is meant to run
    	// only through the loop thread.
    	this.listenerHandler = new Handler(){
			@Override public void handleMessage(Message msg) {
				Log.v(TAG, "handleMessage, msg:"+msg.toString());
				
				// Without an app callback the event is discarded, while the base handleMessage is
				// still called.
				if (null == MUserManager.this.listener4cb){
					super.handleMessage(msg);
					return;
				}
				
    			switch (msg.what) {
				case MUserManager.msg_onUserJoinNotify:
	    			MUserManager.this.listener4cb.onUserJoinNotify((User)msg.obj);
	    			break;
				case MUserManager.msg_onUserLeaveNotify:
	    			MUserManager.this.listener4cb.onUserLeaveNotify((User)msg.obj);
	    			break;
				case MUserManager.msg_onUserUpdateNotify:
	    			MUserManager.this.listener4cb.onUserUpdateNotify((User)msg.obj);
	    			break;
				case MUserManager.msg_onUserStatusNotify:
	    			// Status comes from arg1 and the user id from obj, matching how
	    			// SDKListener.onUserStatusNotify packs them.
	    			MUserManager.this.listener4cb.onUserStatusNotify(msg.arg1, (String)msg.obj);
	    			break;
				case MUserManager.msg_onUserDataNotify:
	    			// Keys must match obtainMessage. A mismatched key makes getString return null
	    			// and passes null to the app.
	    			MUserManager.this.listener4cb.onUserDataNotify(
	    					msg.getData().getString("userData"), 
	    					msg.getData().getString("fromId"));
	    			break;
				default:
					break;
    			}
				super.handleMessage(msg);
			}
		};
		return true;
    }
    
    /**
     * Bridges native events onto listenerHandler's thread by queuing Messages instead of calling
     * the app directly. Each method returns silently, losing the event, if the Handler does not
     * exist yet.
     */
    private class SDKListener implements MUserManager.Listener{
    	@Override public void onUserJoinNotify(User newUser) {
    		if (null == MUserManager.this.listenerHandler){
    			return;
    		}
    		// The User object travels in obj, and handleMessage casts it back unchanged.
    		Message msg = Message.obtain(
    				MUserManager.this.listenerHandler, 
    				MUserManager.msg_onUserJoinNotify, 
    				newUser);
    		MUserManager.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onUserLeaveNotify(User leaveUser) {
    		if (null == MUserManager.this.listenerHandler){
    			return;
    		}
    		Message msg = Message.obtain(
    				MUserManager.this.listenerHandler, 
    				MUserManager.msg_onUserLeaveNotify, 
    				leaveUser);
    		MUserManager.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onUserUpdateNotify(User updateUser) {
    		if (null == MUserManager.this.listenerHandler){
    			return;
    		}
    		Message msg = Message.obtain(
    				MUserManager.this.listenerHandler, 
    				MUserManager.msg_onUserUpdateNotify, 
    				updateUser);
    		MUserManager.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onUserStatusNotify(int status, String fromId) {
    		if (null == MUserManager.this.listenerHandler){
    			return;
    		}
    		// The status int goes in arg1, arg2 is unused at 0, and the user id goes in obj.
    		Message msg = Message.obtain(
    				MUserManager.this.listenerHandler, 
    				MUserManager.msg_onUserStatusNotify, 
    				status,
    				0,
    				fromId);
    		MUserManager.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onUserDataNotify(String userData, String fromId) {
    		if (null == MUserManager.this.listenerHandler){
    			return;
    		}
    		// Two strings cannot both fit in obj, so they are carried in a Bundle built by
    		// obtainMessage.
    		Message msg = MUserManager.this.obtainMessage(
    				MUserManager.msg_onUserDataNotify, 
    				userData,
    				fromId);
    		MUserManager.this.listenerHandler.sendMessage(msg);
		}
    }
    
    /**
     * Takes a pooled Message targeted at listenerHandler and attaches a new Bundle holding
     * userData and fromId under the keys that handleMessage reads back.
     */
    private Message obtainMessage(int what, String userData, String fromId){
    	Message msg = Message.obtain(this.listenerHandler);
    	msg.what = what;
    	Bundle bundle = new Bundle();
    	bundle.putString("userData", userData);
    	bundle.putString("fromId", fromId);
    	msg.setData(bundle);
    	return msg;
    }
    
    /**
     * Codes matched in handleMessage's switch. Their values must stay distinct within this class.
     */
    private static final int msg_onUserJoinNotify = 1;
    private static final int msg_onUserLeaveNotify = 2;
    private static final int msg_onUserUpdateNotify = 3;
    private static final int msg_onUserStatusNotify = 4;
    private static final int msg_onUserDataNotify = 5;
}

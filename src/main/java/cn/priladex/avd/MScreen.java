/*
 * Screen-sharing module of a room. subscribe, unsubscribe and the screen list queries go straight
 * to native methods. attachRender and detachRender also keep the renderer registry of the room's
 * local camera switch in step with native rendering. Events reach the app in two hops: native code
 * gets an SDKListener, which packs each event into an android.os.Message for listenerHandler, and
 * handleMessage unpacks it and calls the app's Listener on the Handler's thread. Enum statuses
 * travel as ordinals in arg1, and the three-value data event travels in a Bundle. An unpublish
 * event also detaches the screen's renderer before the app is told.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/***
 * 双流模块
 * <br>本模块基本使用流程为：<br>
 * 1) 使用本模块前，需要将本模块注册回调：<code>MScreen.setListener()</code>；<br>
 * 2) {@link #getPublishedScreens()}获取已发布的屏幕列表；<br>
 * 3) 调用{@link #subscribe(String)}订阅共享的屏幕；<br>
 * 4) 调用{@link #attachRender(String, VideoRenderer)}将屏幕渲染到指定Render；<br>
 * 5) 移除某个屏幕的渲染使用{@link #detachRender(VideoRenderer)}。<br>
 *
 */
public class MScreen extends Module
{
	private static final String TAG = "MScreen";
	
	/**
	 * Native handle from nativeCreateListener. A value of 0 tells setListener to create one and
	 * tells dispose there is nothing to free.
	 */
	private long nativeListener = 0;
	/**
	 * Callback set by the app, which may be null. handleMessage reads it on every event and skips
	 * all dispatch, including the unpublish detach, while it is null.
	 */
	private Listener listener4cb = null;
	/**
	 * Handler that runs app callbacks. It is created once in initHandler_main, and events reaching
	 * SDKListener before then are dropped.
	 */
	private Handler listenerHandler = null;
	/**
	 * Receiver passed to nativeCreateListener instead of the app's callback. It is created on
	 * first use in initHandler and reused after that.
	 */
	private SDKListener listener4native = null;
	
	/**
	 * 根据房间对象扩展获取屏幕模块
	 * @param room 房间对象
	 * @return 屏幕模块
	 */
    public static MScreen getScreen(Room room)
    {
        // The cast throws ClassCastException if the module stored under Type.screen is not an
        // MScreen.
        return (MScreen) room.getModule(Type.screen);
    }

    protected MScreen(Room room)
    {
        super(room, Type.screen, room.nativegetMScreen());
        Log.d(TAG, "MScreen, nativeScreen:"+nativeobj);
        // Creates the native listener and Handler during construction with no app callback yet.
        // Early events are delivered to handleMessage and discarded there.
        setListener(null);
    }
    
    protected void dispose()
    {
    	// Frees the native listener only if one exists, then zeroes both handles. A repeated
    	// dispose therefore does not free twice, and a later setListener can create a new native
    	// listener.
    	if (0 != this.nativeListener){
    		nativeFreeListener(this.nativeListener);
    	}
    	this.nativeListener = 0;
        this.nativeobj = 0;
    }
    
    /**
     * 屏幕回调消息通知接口
     * @param listener 回调对象
     * @return 始终返回true
     */
    public boolean setListener(Listener listener){
    	Log.d(TAG, "setListener, listener:"+listener
    			+",listener4native="+listener4native
    			+",listenerHandler="+listenerHandler);
    	// Replaces the app callback unconditionally. The native listener is untouched because it
    	// always forwards through listener4native, not through this field.
    	this.listener4cb = listener;
    	// Only the first call, or the first after dispose, creates the native listener.
    	// initHandler runs first so listener4native is non-null when passed down.
    	if (0 == this.nativeListener){
    		initHandler();
    		this.nativeListener = nativeCreateListener(this.listener4native);
    		Log.d(TAG, "setListener, Create nativelistener:"+this.nativeListener);
    	}
    	return true;
    }
    
    /**
     * 订阅屏幕共享设备
     * @param deviceId 屏幕共享设备ID
     * @return 执行结果码
     */
    public int subscribe(String deviceId){
    	Log.d(TAG, "MScreen, subscribe DeviceId:"+ deviceId);
    	return nativesubscribe(deviceId);
    }
    
    /**
     * 取消订阅屏幕共享设备
     * @param deviceId 屏幕共享设备ID
     * @return 执行结果码
     */
    public int unsubscribe(String deviceId){
    	Log.d(TAG, "MScreen, unsubscribe deviceId:"+deviceId);
    	return nativeunsubscribe(deviceId);
    }
    
    /**
     * 获取已发布的屏幕列表
     * @return java.util.List<ScreenWindow>
     */
    public List<ScreenWindow> getPublishedScreens(){
    	Log.d(TAG, "MScreen, getPublishedScreens");
    	return nativegetPublishedScreens();
    }
    
    /**
     * 获取已订阅的屏幕列表
     * @return java.util.List<ScreenWindow>
     */
    public List<ScreenWindow> getSubscribedScreens(){
    	Log.d(TAG, "MScreen, getSubscribeScreens");
    	return nativegetSubscribedScreens();
    }
    
    /**
     * 屏幕是否被订阅
     * @param deviceId 屏幕设备ID
     * @return true：被订阅；false：未订阅
     */
    public boolean isScreenSubscribed(String deviceId){
    	return nativeisScreenSubscribed(deviceId);
    }

    /**
     * 视频渲染到指定Render
     * @param deviceId 视频设备id
     * @param render 视频控件
     * @return 执行结果码
     */
    public int attachRender(String deviceId, VideoRenderer render){
    	Log.d(TAG, "MScreen, attachRender deviceId:"+deviceId+",render:"+render);
    	// Tags the renderer with the device id and registers it with the room's local camera
    	// switch before the native attach. render must be non-null or setVideoId throws
    	// NullPointerException.
    	render.setVideoId(deviceId);
    	getRoom().getLocalCameraSwith().addRender(render);
    	
    	// Native code receives the renderer's native pointer, not the Java object.
    	long native_render = render.nativeRender();
    	return nativeattachRender(deviceId, native_render);
    }
    
    /**
     * 移除Render
     * @param deviceId 视频设备id
     * @return 执行结果码，未找到对应Render时返回1011
     */
    public int detachRender(String deviceId){
    	Log.d(TAG, "MScreen, detachRender deviceId:"+deviceId);
    	// Removal by id goes through the same registry that attachRender fills. A null result
    	// means nothing was registered under that id.
    	VideoRenderer render = getRoom().getLocalCameraSwith().removeRender(deviceId);
    	if (null == render){
    		// Returns ErrorCode.Err_Not_Found without touching native rendering state.
    		return ErrorCode.Err_Not_Found;
    	}else{
    		long native_render = render.nativeRender();
        	// Detaches by native renderer pointer, the same native call used by the VideoRenderer
        	// overload.
        	return nativedetachRender2(native_render);
    	}
    }
    
    /**
     * 移除Render
     * @param render 需要移除的render
     * @return 执行结果码
     */
    public int detachRender(VideoRenderer render){
    	Log.d(TAG, "MScreen, detachRender render:"+render);
    	// The return value of removeRender is not used, so the native detach runs whether or not
    	// the registry held this renderer. render must be non-null, because nativeRender() is
    	// called on it next.
    	getRoom().getLocalCameraSwith().removeRender(render);
    	long native_render = render.nativeRender();
    	return nativedetachRender2(native_render);
    }
    
    /**
     * 屏幕设备类
     */
    public static class ScreenWindow extends VideoDevice{

		/**
		 * All values go to VideoDevice unchanged. ScreenWindow adds only the "Screen:" prefix in
		 * toString.
		 */
		protected ScreenWindow(String id, String name, int level,
				String description, Device.DeviceStatus status, int width, int height) {
			super(id, name, level, description, status, width, height);
		}
		
		@Override public String toString(){
			return "Screen:"+super.toString();
		}
    }
    
    /**
     * 屏幕共享监听器接口
     */
    public static interface Listener{
    	/**
    	 * 设备状态回调通知
    	 * @param status 具体设备状态
    	 * @param description 状态描述
    	 * @return None
    	 */
    	void onScreenStatusNotify(Device.DeviceStatus status, String description);
    	
    	/**
    	 * 设备数据回调通知
    	 * @param level 紧急程度（0：最常用；1：较常用；2及以上：不常用）
    	 * @param description 具体描述
    	 * @param fromId 数据来源用户ID
    	 * @return None
    	 */
    	void onScreenDataNotify(int level, String description, String fromId);
    	
    	/**
    	 * 屏幕共享发布，此时可以通过获取到的描述符订阅共享屏幕
    	 * @param screenWindow 需要共享的窗口信息
    	 * @return None
    	 */
    	void onPublishScreenNotify(ScreenWindow screenWindow);
    	
    	/**
    	 * 屏幕取消发布回调通知
    	 * @param screenWindow 该共享屏幕window的信息
    	 * @return None
    	 */
    	void onUnpublishScreenNotify(ScreenWindow screenWindow);
    	
    	/**
    	 * 订阅共享屏幕回调通知
    	 * @param resultCode 返回ResultCode 
    	 * @param screenId 共享的屏幕描述符
    	 * @return None
    	 */
    	void onSubscribeResult(int resultCode,String screenId);
    	
    	/**
    	 * 取消订阅
    	 * @param resultCode ResultCode
    	 * @param screenId 屏幕描述符
    	 * @return None
    	 */
    	void onUnsubscribeResult(int resultCode, String screenId);
    }
    
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listener);
    private native int nativesubscribe(String screenId);
	private native int nativeunsubscribe(String screenId);
	private native List<ScreenWindow> nativegetPublishedScreens();
	private native List<ScreenWindow> nativegetSubscribedScreens();
	private native boolean nativeisScreenSubscribed(String screenId);
	private native int nativeattachRender(String deviceId, long render);
    private native int nativedetachRender1(String deviceId);
    private native int nativedetachRender2(long render);
    
    /**
     * Creates listener4native if needed, then builds listenerHandler only once. The early return
     * stops repeated setListener calls from replacing the Handler. Always returns true.
     */
    private boolean initHandler(){
    	if (null == this.listener4native){
    		this.listener4native = new SDKListener();
    	}
    	if (null != this.listenerHandler){
    		return true;
    	}
    	// Handler construction is sent to the engine's loop thread because a no-argument Handler
    	// binds to the Looper of its creating thread. App callbacks then run on that thread.
    	AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override public void run() {
				MScreen.this.initHandler_main();
			}
		});
    	return true;
    }
    
    private boolean initHandler_main(){
		// new Handler() throws when the running thread has no Looper, so initHandler_main depends
		// on being run through the loop thread.
		this.listenerHandler = new Handler(){
			@Override public void handleMessage(Message msg) {
				Log.v(TAG, "handleMessage, msg:"+msg.toString());
				
				// No app callback means the event is dropped here, before the switch, while
				// super.handleMessage still runs.
				if (null == MScreen.this.listener4cb){
					super.handleMessage(msg);
					return;
				}
				
    			switch (msg.what) {
				case MScreen.msg_onScreenStatusNotify:
	    			// Rebuilds the status from the ordinal packed in arg1. For example, a status
	    			// with ordinal 2 arrives as values()[2], so both ends rely on the same
	    			// DeviceStatus constant order.
	    			MScreen.this.listener4cb.onScreenStatusNotify(
	    					Device.DeviceStatus.values()[msg.arg1], 
	    					(String)msg.obj);
	    			break;
				case MScreen.msg_onScreenDataNotify:
	    			// Reads the Bundle built by obtainMessage. The keys level, description and
	    			// fromId must match there exactly.
	    			MScreen.this.listener4cb.onScreenDataNotify(
	    					msg.getData().getInt("level"), 
	    					msg.getData().getString("description"), 
	    					msg.getData().getString("fromId"));
	    			break;
				case MScreen.msg_onPublishScreenNotify:
	    			MScreen.this.listener4cb.onPublishScreenNotify((ScreenWindow)msg.obj);
	    			break;
				case MScreen.msg_onUnpublishScreenNotify:
					{
						// A null window ends this case without detaching anything or calling the
						// app.
						ScreenWindow window = (ScreenWindow)msg.obj;
						if (null == window){
							break;
						}
						// Detaches any renderer for this screen before the app hears of the
						// unpublish. When none was attached, detachRender returns the not-found
						// code, which is ignored. Because of the early return above, this step
						// happens only while an app callback is set.
						MScreen.this.detachRender(window.getId());
	    			
	    				MScreen.this.listener4cb.onUnpublishScreenNotify(	    					
	    						window
	    						);
	    				break;
					}
				case MScreen.msg_onSubscribeResult:
	    			// The result code rides in arg1 and the screen id in obj, as packed in
	    			// SDKListener.onSubscribeResult.
	    			MScreen.this.listener4cb.onSubscribeResult(
	    					msg.arg1, (String)msg.obj);
	    			break;
				case MScreen.msg_onUnsubscribeResult:
	    			MScreen.this.listener4cb.onUnsubscribeResult(
	    					msg.arg1, (String)msg.obj);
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
     * Turns each native event into a queued Message so that the app sees it on listenerHandler's
     * thread. Every method returns without sending if the Handler does not exist yet.
     */
    private class SDKListener implements MScreen.Listener{
    	@Override public void onScreenStatusNotify(Device.DeviceStatus status, String description) {
    		if (null == MScreen.this.listenerHandler){
    			return;
    		}
    		// The status ordinal goes into arg1, arg2 is unused at 0, and the description goes
    		// into obj. status must be non-null or ordinal() throws.
    		Message msg = Message.obtain(
    				MScreen.this.listenerHandler, 
    				MScreen.msg_onScreenStatusNotify, 
    				status.ordinal(), 
    				0,
    				description);
    		MScreen.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onScreenDataNotify(int level, String description, String fromId) {
    		if (null == MScreen.this.listenerHandler){
    			return;
    		}
    		// Three values do not fit in arg1, arg2 and obj, so they travel in a Bundle built by
    		// obtainMessage.
    		Message msg = MScreen.this.obtainMessage(
    				MScreen.msg_onScreenDataNotify, level, 
    				description, fromId);
    		MScreen.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onPublishScreenNotify(ScreenWindow screenWindow) {
    		if (null == MScreen.this.listenerHandler){
    			return;
    		}
    		// The window object itself is passed through obj, and handleMessage casts it back to
    		// ScreenWindow.
    		Message msg = Message.obtain(
    				MScreen.this.listenerHandler,
    				MScreen.msg_onPublishScreenNotify, screenWindow);
    		MScreen.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onUnpublishScreenNotify(ScreenWindow screenWindow) {
    		if (null == MScreen.this.listenerHandler){
    			return;
    		}
    		// Queued like a publish event. On the Handler side this one also triggers the renderer
    		// detach.
    		Message msg = Message.obtain(
    				MScreen.this.listenerHandler, 
    				MScreen.msg_onUnpublishScreenNotify,
    				screenWindow);
    		MScreen.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onSubscribeResult(int resultCode, String screenId) {
			if (null == MScreen.this.listenerHandler){
    			return;
    		}
    		// Result code in arg1 and screen id in obj, read back in the msg_onSubscribeResult
    		// case.
    		Message msg = Message.obtain(MScreen.this.listenerHandler,
    				MScreen.msg_onSubscribeResult, 
    				resultCode, 0, screenId);
    		MScreen.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onUnsubscribeResult(int resultCode,  String screenId) {
			if (null == MScreen.this.listenerHandler){
    			return;
    		}
    		Message msg = Message.obtain(MScreen.this.listenerHandler,
    				MScreen.msg_onUnsubscribeResult, 
    				resultCode, 0, screenId);
    		MScreen.this.listenerHandler.sendMessage(msg);
		}
    }
    
    /**
     * Takes a pooled Message targeted at listenerHandler and attaches a fresh Bundle. If a key
     * here and in handleMessage ever differ, getInt yields 0 and getString yields null, so the app
     * would receive those defaults.
     */
    private Message obtainMessage(int what, int level, String description, String fromId){
    	Message msg = Message.obtain(this.listenerHandler);
    	msg.what = what;
    	Bundle bundle = new Bundle();
    	bundle.putInt("level", level);
    	bundle.putString("description", description);
    	bundle.putString("fromId", fromId);
    	msg.setData(bundle);
    	return msg;
    }
    
    /**
     * What codes matched in handleMessage. The numbers need only be distinct within this class.
     */
    private static final int msg_onScreenStatusNotify = 1;
    private static final int msg_onScreenDataNotify = 2;
    private static final int msg_onPublishScreenNotify = 3;
    private static final int msg_onUnpublishScreenNotify = 5;
    private static final int msg_onSubscribeResult = 6;
    private static final int msg_onUnsubscribeResult = 7;
}

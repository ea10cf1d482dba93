/*
 * Wraps a native live-stream object in a lazily built singleton and turns its callbacks into calls
 * on a user Listener. Each public request logs, rejects a null or empty id where it takes one, and
 * returns the native call's int unchanged. setListener with a listener registers an SDKListener
 * with native code and builds a Handler inside AVDEngine.runOnLoopThreadSync. SDKListener packs
 * each native callback into a Message for that Handler, and handleMessage unpacks it for the
 * user's listener. setListener(null) frees the native registration and clears the Handler, after
 * which incoming callbacks are dropped.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class AVDLive {
	
	private final static String TAG = "AVDLive";
	
	////////////////////////////////////////////////////////////////////

	public static AVDLive instance() {
		// The holder class is initialised on the first call only, so the native object is created
		// then; if the constructor throws, Java reports it from this call as an
		// ExceptionInInitializerError.
		return SingletonHolder.INSTANCE;
	}

	//////////////////////////////////////////////////////////////////////
	public static interface Listener {

		/**
		 * 创建直播回调
		 * */
		void onCreateUserLive(int err, LiveInfo info);		
		
		/**
		 * 停止指定直播回调
		 * */
		void onStopLive(int err, String liveId);		
		
		/**
		 * 获取指定直播回调
		 * */
		void onLiveInfo(int err, LiveInfo info);
			
		/**
		 * 获取指定条件的直播信息回调
		 * */
		void onLiveInfos(int err, int begIndex, int count, List<LiveInfo> list);
		
		/**
		 * 删除指定直播回调
		 * */
		void onDeleteLive(int err, String liveId);		
		
	}
	
	public static enum LiveStatus {
		ls_created,		//创建成功
		ls_living,		//正在直播
		ls_stopped,		//停止
		ls_removed,		//标记删除
		ls_exception,	//异常
	}
	
	/** 直播信息 */
	public static class LiveInfo {
		
		////////////////////////////////////////////////////////////////////
		
		String				id;				/** 直播ID */
		String 				name;			/** 直播名字 */		
		String 				description;	/** 直播描述 */		
		String 				tags;			/** 直播标签(以逗号分隔) */		
		String 				userId;			/** 用户ID(第三方平台) */		
		/**
		 * Starts as "" and the all-field constructor below never sets it, so instances built that
		 * way keep "".
		 */
		String 				playerPassword = ""; /** 回放密码 */		
		AVDRecord.RecordAudioType audioType; /** 音频类型 */		
		AVDRecord.RecordVideoType videoType; /** 视频类型 */			
		String				createTime;		/** 创建时间 unix时间戳 */		
		long 				duration;		/** 直播持续时间 单位s */	
		LiveStatus			status;			/** 状态 */			
		String	 			roomId;			/** 房间ID */		
		String 				publishurl;		/** 发布地址(用于commit直播)*/			
		String 				rtmpurl;		/** rtmp url */			
		String 				hlsurl;			/** hls url */
		
		/**
		 * Gives every String field "" and both enums their first constant, so getters never return
		 * null here; isValid stays false until id is given a non-empty value.
		 */
		public LiveInfo() {
			audioType = AVDRecord.RecordAudioType.ra_none;
			videoType = AVDRecord.RecordVideoType.rv_none;
			duration = 0;
			status = LiveStatus.ls_created;
			createTime = "";
			id = roomId = name = tags = userId = "";		
			description = "";
			publishurl = rtmpurl = hlsurl = "";
		}

		/**
		 * Copies each argument as given, nulls included; duration arrives as an int and widens to
		 * the long field.
		 */
		protected LiveInfo(
				AVDRecord.RecordAudioType audioType, AVDRecord.RecordVideoType videoType,
				LiveStatus status, int duration,
				String id, String name, String description, String tags, String userId,
				String createTime, String roomId,
				String publishurl, String rtmpurl, String hlsurl){
			
			this.audioType = audioType;
			this.videoType = videoType;
			this.duration = duration;
			
			this.id = id;
			this.status = status;
			this.name = name;
			this.description = description;
			this.tags = tags;
			this.userId = userId;
			this.createTime = createTime;
			this.roomId = roomId;
			this.publishurl = publishurl;
			this.rtmpurl = rtmpurl;
			this.hlsurl = hlsurl;
		}

		/** 直播ID */
		public String getId() { return id; }
		
		/** 直播名字 */
		public String getName() {
			return name;
		}

		/** 直播名字 */
		public void setName(String name) {
			this.name = name;
		}

		/** 直播描述 */
		public String getDescription() {
			return description;
		}

		/** 直播描述 */
		public void setDescription(String description) {
			this.description = description;
		}

		/** 直播标签(以逗号分隔) */
		public String getTags() {
			return tags;
		}

		/** 直播标签(以逗号分隔) */
		public void setTags(String tags) {
			this.tags = tags;
		}

		/** 用户ID(第三方平台) */
		public String getUserId() {
			return userId;
		}

		/** 用户ID(第三方平台) */
		public void setUserId(String userId) {
			this.userId = userId;
		}

		/** 回放密码 */
		public String getFileType() {
			return playerPassword;
		}
		
		/** 音频类型 */
		public AVDRecord.RecordAudioType getAudioType() {
			return audioType;
		}
		/** 音频类型 */
		public int getAudioTypeValue() {
			// The numeric form is the constant's position in RecordAudioType, e.g. ra_user_single
			// gives 1, so reordering that enum changes these values.
			return audioType.ordinal();
		}

		/** 音频类型 */
		public void setAudioType(AVDRecord.RecordAudioType audioType) {
			this.audioType = audioType;
		}

		/** 视频类型 */
		public AVDRecord.RecordVideoType getVideoType() {
			return videoType;
		}
		

		/** 视频类型 */
		public int getVideoTypeValue() {
			// Position in RecordVideoType, e.g. rv_ass1 gives 2.
			return videoType.ordinal();
		}
		
		/** 视频类型 */
		public void setVideoType(AVDRecord.RecordVideoType videoType) {
			this.videoType = videoType;
		}

		public String getPublishurl() {
			return publishurl;
		}

		/** 发布地址(用于commit直播) */
		public void setPublishurl(String publishurl) {
			this.publishurl = publishurl;
		}

		public String getRtmpurl() {
			return rtmpurl;
		}

		/** rtmp url  */
		public void setRtmphurl(String rtmpurl) {
			this.rtmpurl = rtmpurl;
		}

		public String getHlsurl() {
			return hlsurl;
		}

		/** hls url  */
		public void setHlsurl(String hlsurl) {
			this.hlsurl = hlsurl;
		}

		/** 创建时间 unix时间戳 */
		public String getCreateTime() {
			return createTime;
		}
		
		/** 直播持续时间 单位s  */
		public long getDuration() {
			return duration;
		}
		
		/** 状态 */
		public LiveStatus getStatus() {
			return status;
		}

		/** 房间ID  */
		public String getRoomId() {
			return roomId;
		}

		/** 房间ID  */
		public void setRoomId(String roomId) {
			this.roomId = roomId;
		}

		/** 是否符合  */
		@Override
		public boolean equals(Object other) {
			// Two instances are equal when their ids are equal; no other field is compared. An object
			// of another type is never equal.
			LiveInfo that = other instanceof LiveInfo ? (LiveInfo)other : null;
			if (null == that){
				return false;
			}
			
			return that.getId().equals(this.getId());
		}

		/** Equal ids give equal hash codes, as equals needs. */
		@Override
		public int hashCode() {
			return null == id ? 0 : id.hashCode();
		}
		
		/** 格式化成字符  */
		public String toString() {
			return "LiveInfo: id=" + id
					+ ",name=" + name
					+ ",userId=" + userId
					+ ",audio=" + audioType
					+ ",video=" + videoType
					+ ",status=" + status;
		}

		public boolean isValid() {
			// The default constructor leaves id as "", so a freshly built LiveInfo reports false.
			return (null != id) && !id.isEmpty();
		}
	}

	
	//////////////////////////////////////////////////////////////////////
	
	private long 			nativeobj = 0;
	/**
	 * Handle from nativeCreateListener; 0 means nothing is registered, and both initWithCB and
	 * dispose decide what to do from this value.
	 */
	private long			nativeListener = 0;
	/**
	 * The application's listener; handleMessage reads it each time, so a replacement takes effect
	 * for messages not yet handled.
	 */
	private Listener 		listener4cb = null;
	/**
	 * Built by initHandler_main; while it is null every SDKListener method returns without
	 * posting.
	 */
	private Handler 		listenerHandler = null;
	/**
	 * The object handed to native code; it keeps no state of its own and reaches the outer fields
	 * above.
	 */
	private SDKListener	listener4native = null;
	
	////////////////////////////////////////////////////////////////

	private AVDLive()
	{		
		// A 0 handle means the native side failed, so construction stops instead of leaving a
		// singleton with no native object.
		nativeobj = nativegetAVDLive();
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create AVDLive!");
		}
	}

	private static class SingletonHolder {
		static final AVDLive INSTANCE = new AVDLive();
	}
	
	/////////////////////////////////////////////////////////////
	
	protected void initWithCB(Listener listener) {
		// The listener is stored before the check, so a repeat call only swaps the target; the
		// Handler and native registration are built on the first call and again only after
		// dispose.
		listener4cb = listener;
		if (0 == nativeListener)
		{
			// Must run before nativeCreateListener, because it creates listener4native, the object
			// native code receives.
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Log.d(TAG,"initWithCB, Create nativelistener:" + nativeListener);
		}
	}

	protected void dispose() {
		if (0 != nativeListener)
		{
			// Zeroing the handle lets a later initWithCB register again.
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}

		listener4cb = null;
		// With the Handler gone, SDKListener drops any callback that still arrives.
		listenerHandler = null;
		listener4native = null;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	
	/** 设置监听  */
	public boolean setListener(Listener listener) {		
		Log.d(TAG,"setListener, listener:" + listener
				+ ",listener4native=" + listener4native
				+ ",listenerHandler=" + listenerHandler);
		
		if (null == listener) {
			dispose();
		}
		else {
			initWithCB(listener);
		}
		
		Log.v(TAG,"setListener, out:");
    	// The result is true whichever branch ran.
    	return true;
    }
	
	/** 创建直播 */
	public int createUserLive(LiveInfo info) {
		// info must not be null, since its toString is called before the native call.
		Log.d(TAG,"createUserLive, info:" + info.toString());
    	return nativecreateUserLive(info);
    }
	
	/** 停止指定直播 */
	public int stopLive(String liveId) {
		Log.d(TAG,"stopLive, liveId:" + liveId);
		// A null or empty id returns Err_Invalid_Arg without reaching native code. getLiveInfo and deleteLive
		// apply the same rule.
		if (null == liveId || liveId.isEmpty()){
			Log.e(TAG,"stopLive, invalid liveId.");
			return ErrorCode.Err_Invalid_Arg;
		}
    	return nativestopLive(liveId);
    }
	
	
	/** 获取指定直播信息 */
	public int getLiveInfo(String liveId) {
		Log.d(TAG,"getLiveInfo, liveId:" + liveId);
		if (null == liveId || liveId.isEmpty()){
			Log.e(TAG,"getLiveInfo, invalid liveId.");
			return ErrorCode.Err_Invalid_Arg;
		}
    	return nativegetLiveInfo(liveId);
    }
	
	/** 获取指定条件的直播信息 */
	public int findLiveInfos(int begin, int count, String condition) {
		Log.d(TAG,"findLiveInfos, begindex:" + begin
				 + ",ncount:" + count + ",filter:" + condition);
    	// Unlike the id-based requests, these arguments reach native code without checks; the
    	// range comes back in onLiveInfos.
    	return nativefindLiveInfos(begin, count, condition);
    }
	
	/** 删除指定直播 */
	public int deleteLive(String liveId) {
		Log.d(TAG,"deleteLive, liveId:" + liveId);
    	if (null == liveId || liveId.isEmpty()){
			Log.e(TAG,"deleteLive, invalid liveId.");
			return ErrorCode.Err_Invalid_Arg;
		}
    	return nativedeleteLive(liveId);
    }
	
	/////////////////////////////////////////
	// native methods
	private native static long nativegetAVDLive();
	private native long nativeCreateListener(Listener listener);
	private native void nativeFreeListener(long listener);
	private native int nativecreateUserLive(LiveInfo info);
	private native int nativestopLive(String liveId);
	private native int nativegetLiveInfo(String liveId);
	private native int nativefindLiveInfos(int begin, int count, String condition);
	private native int nativedeleteLive(String liveId);
	
	////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////
	//listener

	// native callback
	
	private class SDKListener implements Listener {

		public SDKListener()
		{
		}
		
		@Override
		public void onCreateUserLive(int err, LiveInfo info) {
			// The Handler is null before initHandler_main has run or after dispose.
			if (null == listenerHandler) {
				return;
			}

			// err goes in arg1 and info in obj, the slots handleMessage reads back.
			Message m = Message.obtain(listenerHandler, msg_onCreateUserLive, err, 0, info);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onStopLive(int err, String liveId) {
			if (null == listenerHandler) {
				return;
			}
			
			Message m = Message.obtain(listenerHandler, msg_onStopLive, err, 0, liveId);
			listenerHandler.sendMessage(m);
		}
	
		public void onLiveInfo(int err, LiveInfo info) {
			if (null == listenerHandler) {
				return;
			}
			
			Message m = Message.obtain(listenerHandler, msg_onLiveInfo, err, 0, info);
			listenerHandler.sendMessage(m);
		}
		
		@Override
		public void onLiveInfos(int err, int begindex, int ncount,
				List<LiveInfo> list) {
			if (null == listenerHandler) {
				return;
			}
			
			// A Message has two int slots, so begindex takes arg2 and ncount goes in the data
			// Bundle under "ncount", the key handleMessage reads.
			Message m = Message.obtain(listenerHandler, msg_onLiveInfos, err, begindex, list);
			m.getData().putInt("ncount", ncount);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onDeleteLive(int err, String liveId) {
			if (null == listenerHandler) {
				return;
			}
			
			Message m = Message.obtain(listenerHandler, msg_onDeleteLive, err, 0, liveId);
			listenerHandler.sendMessage(m);
		}


	}

	private boolean initHandler()
	{
		// Reuses an existing SDKListener and Handler, so later calls do no work beyond these
		// checks.
		if (null == listener4native)
		{
			listener4native = new SDKListener();
		}
		
		if (null != listenerHandler){
			return true;
		}
		
		//使用SDK的loop主线程
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			public void run() {
				// A no-argument Handler binds to the Looper of the thread that builds it, so the
				// thread running this runnable is the one that delivers callbacks.
				initHandler_main();
			}
		});	
		
		return true;
	}
	
	// handle messages in the SDK loop thread
	private static final int msg_onCreateUserLive = 1;
	/**
	 * SDKListener writes these what codes and the switch below reads them, so they must stay
	 * distinct.
	 */
	private static final int msg_onStopLive = 2;
	private static final int msg_onLiveInfo = 3;
	private static final int msg_onLiveInfos = 4;
	private static final int msg_onDeleteLive = 5;
	
	private boolean initHandler_main() {
		
		listenerHandler = new Handler() {
            public void handleMessage(Message msg) {
            	Log.v(TAG,"handleMessage, msg:" + msg.toString());
            	// With no application listener the message goes to the base handler only.
            	if (null == listener4cb)
            	{
            		super.handleMessage(msg);
            		return;
            	}
            	
                // Each case casts obj back to the type its SDKListener method stored; an unmatched
                // code reaches only the base handler.
                switch (msg.what) {

	                case msg_onCreateUserLive:
	                {
	                	listener4cb.onCreateUserLive(msg.arg1, (LiveInfo)msg.obj);
	                    break;
	                }
	                
	                case msg_onStopLive:
	                {
	                	listener4cb.onStopLive(msg.arg1, (String)msg.obj);
	                    break;
	                }
	                
	                case msg_onLiveInfo:
	                {
						listener4cb.onLiveInfo(msg.arg1, (LiveInfo) msg.obj);
						break;
	                }
	                
	                case msg_onLiveInfos:
	                {		
						// Reads begindex from arg2 and ncount from the Bundle, matching
						// onLiveInfos above.
						listener4cb.onLiveInfos(msg.arg1, msg.arg2, msg.getData().getInt("ncount"), (List<LiveInfo>) msg.obj);
						break;
	                }
	                
	                case msg_onDeleteLive:
	                {
	                	listener4cb.onDeleteLive(msg.arg1, (String)msg.obj);
	                    break;
	                }
	                
                }

                super.handleMessage(msg);
            }
        };

		return true;
	}
	
}

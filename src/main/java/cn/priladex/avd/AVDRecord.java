/*
 * Wraps a native recording object in a lazily built singleton that creates, stops, looks up,
 * searches and deletes recordings. Each request logs, rejects a null or empty id where it takes
 * one, and hands back the native int as is. Results reach the application in order: native code
 * calls an SDKListener, which posts a Message to a Handler built inside
 * AVDEngine.runOnLoopThreadSync, and that Handler calls the Listener given to setListener.
 * setListener(null) undoes the registration and drops later callbacks. RecordInfo holds one
 * recording's fields, and its audio and video types are also used by AVDLive.LiveInfo.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class AVDRecord {
	
	private final static String TAG = "AVDRecord";
	
	////////////////////////////////////////////////////////////////////

	public static AVDRecord instance() {
		// The first call initialises the holder and so creates the native object; a constructor
		// exception is reported from this call as an ExceptionInInitializerError.
		return SingletonHolder.INSTANCE;
	}

	//////////////////////////////////////////////////////////////////////
	public static interface Listener {
		
		/**
		 * 创建录制回调
		 * */
		void onCreateUserRecord(int err, RecordInfo info);		
		
		/**
		 * 停止指定录制回调
		 * */
		void onStopRecord(int err, String recordId);		
		
		/**
		 * 获取指定录制回调
		 * */
		void onRecordInfo(int err, RecordInfo info);
			
		/**
		 * 获取指定条件的录制信息回调
		 * */
		void onRecordInfos(int err, int begIndex, int count, List<RecordInfo> list);
		
		/**
		 * 删除指定录制回调
		 * */
		void onDeleteRecord(int err, String recordId);		
		
	}
	
	//////////////////////////////////////////////////////
	public static enum RecordAudioType { 
			ra_none, 			// 无音频
			ra_user_single, 	// 单个用户
			ra_user_all			// 多用户  
	}

	public static enum RecordVideoType {
			rv_none, 			// 无视频
			rv_main, 			// 主视频
			rv_ass1, 			// 分享1
			rv_ass2 			// 分享2
	}

	public static enum MediaFileType { 
			mt_mp4, 			// 文件类型为mp4
			mt_webm  			// 文件类型为webm
	}
	
	public static enum RecordStatus { 
			rs_created,			//创建
			rs_recording,		//录制中
			rs_availble, 		//可用(已经提交)
			rs_removed, 		//已删除
			rs_exception, 		//录制异常
	}
	
	/** 录制信息 */
	public static class RecordInfo {
		
		////////////////////////////////////////////////////////////////////
		
		String				id;				/** 录制ID */
		String 				name;			/** 录制名字 */		
		String 				description;	/** 录制描述 */		
		String 				tags;			/** 录制标签(以逗号分隔) */		
		String 				userId;			/** 用户ID(第三方平台) */		
		MediaFileType 		fileType;		/** 媒体类型 */			
		RecordAudioType 	audioType; 		/** 音频类型 */	
		RecordVideoType 	videoType; 		/** 视频类型 */		
		String 				url;			/** 下载地址(用于commit录制)*/			
		long 				size;			/** 录制文件大小 单位B */			
		String				createTime;		/** 创建时间 unix时间戳 */		
		long 				duration;		/** 录制持续时间 单位s */	
		RecordStatus		status;			/** 状态 */			
		String	 			roomId;			/** 房间ID */		
		
		/**
		 * Sets fileType to mt_mp4, both media types to their none constants, numbers to 0 and each
		 * String to "", so no getter returns null and isValid is false.
		 */
		public RecordInfo() {
			fileType = MediaFileType.mt_mp4;
			audioType = RecordAudioType.ra_none;
			videoType = RecordVideoType.rv_none;
			size = 0;
			duration = 0;
			status = RecordStatus.rs_created;
			createTime = "";
			id = roomId = name = tags = userId = "";		
			description = url = "";
		}

		/**
		 * Copies arguments unchanged, nulls included; size and duration arrive as int and widen to
		 * the long fields.
		 */
		protected RecordInfo(
				MediaFileType fileType, RecordAudioType audioType, RecordVideoType videoType,
				RecordStatus status, int size, int duration,
				String id, String name, String description, String tags, String userId,
				String createTime, String roomId,
				String url){
			
			this.fileType = fileType;
			this.audioType = audioType;
			this.videoType = videoType;
			this.size = size;
			this.duration = duration;
			
			this.id = id;
			this.status = status;
			this.name = name;
			this.description = description;
			this.tags = tags;
			this.userId = userId;
			this.url = url;
			this.createTime = createTime;
			this.roomId = roomId;
		}

		/** 录制ID */
		public String getId() { return id; }
		
		/** 录制名字 */
		public String getName() {
			return name;
		}

		/** 录制名字 */
		public void setName(String name) {
			this.name = name;
		}

		/** 录制描述 */
		public String getDescription() {
			return description;
		}

		/** 录制描述 */
		public void setDescription(String description) {
			this.description = description;
		}

		/** 录制标签(以逗号分隔) */
		public String getTags() {
			return tags;
		}

		/** 录制标签(以逗号分隔) */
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

		/** 媒体类型 */
		public MediaFileType getFileType() {
			return fileType;
		}
		
		/** 媒体类型 */
		public void setFileType(MediaFileType fileType) {
			this.fileType = fileType;
		}
		
		/** 音频类型 */
		public RecordAudioType getAudioType() {
			return audioType;
		}
		/** 音频类型 */
		public int getAudioTypeValue() {
			// Returns the constant's position, e.g. ra_user_all gives 2; reordering
			// RecordAudioType changes every value after the moved constant.
			return audioType.ordinal();
		}

		/** 音频类型 */
		public void setAudioType(RecordAudioType audioType) {
			this.audioType = audioType;
		}

		/** 视频类型 */
		public RecordVideoType getVideoType() {
			return videoType;
		}
		

		/** 视频类型 */
		public int getVideoTypeValue() {
			// Position in RecordVideoType, e.g. rv_ass2 gives 3.
			return videoType.ordinal();
		}

		/** 视频类型 */
		public void setVideoType(RecordVideoType videoType) {
			this.videoType = videoType;
		}

		/** 下载地址(用于commit录制) */
		public String getUrl() {
			return url;
		}

		/** 创建时间 unix时间戳 */
		public String getCreateTime() {
			return createTime;
		}
		
		/** 录制文件大小 单位B  */
		public long getSize() {
			return size;
		}
		
		/** 录制持续时间 单位s  */
		public long getDuration() {
			return duration;
		}
		
		/** 状态 */
		public RecordStatus getStatus() {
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
			// Equality depends on id alone, and an object of another type is never equal.
			RecordInfo that = other instanceof RecordInfo ? (RecordInfo)other : null;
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
			return "RecordInfo: id=" + id
					+ ",name=" + name
					+ ",userId=" + userId
					+ ",audio=" + audioType
					+ ",video=" + videoType
					+ ",status=" + status;
		}

		public boolean isValid() {
			// A default-built RecordInfo has id "" and so reports false here.
			return (null != id) && !id.isEmpty();
		}
	}

	//////////////////////////////////////////////////////////////////////
	
	private long 			nativeobj = 0;
	/**
	 * 0 until nativeCreateListener returns a handle, and reset to 0 by dispose; initWithCB
	 * registers only while it is 0.
	 */
	private long			nativeListener = 0;
	/**
	 * Read by handleMessage on each message, so replacing it redirects messages not yet handled.
	 */
	private Listener 		listener4cb = null;
	/**
	 * Null before initHandler_main and after dispose; SDKListener posts nothing while it is null.
	 */
	private Handler 		listenerHandler = null;
	/**
	 * Passed to native code as the callback target; it forwards to the outer Handler and holds no
	 * state.
	 */
	private SDKListener	listener4native = null;
	
	////////////////////////////////////////////////////////////////

	private AVDRecord()
	{		
		// A 0 result aborts construction with an exception.
		nativeobj = nativegetAVDRecord();
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create AVDRecord!");
		}
	}

	private static class SingletonHolder {
		/**
		 * Java initialises a class once and on first use, so the instance is built only when
		 * instance() is first called.
		 */
		static final AVDRecord INSTANCE = new AVDRecord();
	}
	
	/////////////////////////////////////////////////////////////
	
	protected void initWithCB(Listener listener) {
		// Storing first means a second non-null call just changes the target; registration happens
		// on the first call and again only after dispose.
		listener4cb = listener;
		if (0 == nativeListener)
		{
			// Creates listener4native, which the next line hands to native code, so this order
			// must hold.
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Log.d(TAG,"initWithCB, Create nativelistener:" + nativeListener);
		}
	}

	protected void dispose() {
		if (0 != nativeListener)
		{
			// Resetting the handle lets the next initWithCB register anew.
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}

		listener4cb = null;
		// From here on SDKListener discards native callbacks instead of posting them.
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
			// A null listener tears down the registration instead of being stored.
			dispose();
		}
		else {
			initWithCB(listener);
		}
		
		Log.v(TAG,"setListener, out:");
    	// Returns true on both branches.
    	return true;
    }
	
	/** 创建录制 */
	public int createUserRecord(RecordInfo info) {
		// Calls toString on info before the native call, so info must not be null.
		Log.d(TAG,"createUserRecord, info:" + info.toString());
    	return nativecreateUserRecord(info);
    }
	
	/** 停止指定录制 */
	public int stopRecord(String recordId) {
		Log.d(TAG,"stopRecord, recordId:" + recordId);
		// A null or empty id short-circuits with Err_Invalid_Arg and never reaches native code. getRecordInfo
		// and deleteRecord apply the same rule.
		if (null == recordId || recordId.isEmpty()){
			Log.e(TAG,"stopRecord, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
    	return nativestopRecord(recordId);
    }
	
	
	/** 获取指定录制信息 */
	public int getRecordInfo(String recordId) {
		Log.d(TAG,"getRecordInfo, recordId:" + recordId);
		if (null == recordId || recordId.isEmpty()){
			Log.e(TAG,"getRecordInfo, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
    	return nativegetRecordInfo(recordId);
    }
	
	/** 获取指定条件的录制信息 */
	public int findRecordInfos(int begin, int count, String condition) {
		Log.d(TAG,"findRecordInfos, begindex:" + begin
				 + ",ncount:" + count + ",filter:" + condition);
    	// begin, count and condition are passed without checks; begindex and ncount come back
    	// through onRecordInfos.
    	return nativefindRecordInfos(begin, count, condition);
    }
	
	/** 删除指定录制 */
	public int deleteRecord(String recordId) {
		Log.d(TAG,"deleteRecord, recordId:" + recordId);
    	if (null == recordId || recordId.isEmpty()){
			Log.e(TAG,"deleteRecord, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
    	return nativedeleteRecord(recordId);
    }
	
	/////////////////////////////////////////
	// native methods
	private native static long nativegetAVDRecord();
	private native long nativeCreateListener(Listener listener);
	private native void nativeFreeListener(long listener);
	private native int nativecreateUserRecord(RecordInfo info);
	private native int nativestopRecord(String recordId);
	private native int nativegetRecordInfo(String recordId);
	private native int nativefindRecordInfos(int begin, int count, String condition);
	private native int nativedeleteRecord(String recordId);
	
	////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////
	//listener

	// native callback
	
	private class SDKListener implements Listener {

		public SDKListener()
		{
		}
		
		@Override
		public void onCreateUserRecord(int err, RecordInfo info) {
			// Returns without posting when no Handler exists yet or after dispose.
			if (null == listenerHandler) {
				return;
			}

			// arg1 holds err, arg2 is unused and obj holds info, the same slots handleMessage
			// reads.
			Message m = Message.obtain(listenerHandler, msg_onCreateUserRecord, err, 0, info);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onStopRecord(int err, String recordId) {
			if (null == listenerHandler) {
				return;
			}
			
			Message m = Message.obtain(listenerHandler, msg_onStopRecord, err, 0, recordId);
			listenerHandler.sendMessage(m);
		}
	
		public void onRecordInfo(int err, RecordInfo info) {
			if (null == listenerHandler) {
				return;
			}
			
			Message m = Message.obtain(listenerHandler, msg_onRecordInfo, err, 0, info);
			listenerHandler.sendMessage(m);
		}
		
		@Override
		public void onRecordInfos(int err, int begindex, int ncount,
				List<RecordInfo> list) {
			if (null == listenerHandler) {
				return;
			}
			
			// Two int slots are not enough, so begindex uses arg2 and ncount goes in the Bundle
			// under "ncount", read back with that key.
			Message m = Message.obtain(listenerHandler, msg_onRecordInfos, err, begindex, list);
			m.getData().putInt("ncount", ncount);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onDeleteRecord(int err, String recordId) {
			if (null == listenerHandler) {
				return;
			}
			
			Message m = Message.obtain(listenerHandler, msg_onDeleteRecord, err, 0, recordId);
			listenerHandler.sendMessage(m);
		}


	}

	private boolean initHandler()
	{
		// An existing SDKListener is kept, so native code and this class share one bridge.
		if (null == listener4native)
		{
			listener4native = new SDKListener();
		}
		
		// A Handler already built means initHandler_main is skipped.
		if (null != listenerHandler){
			return true;
		}
		
		//使用SDK的loop主线程
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			public void run() {
				// A Handler made with no arguments binds to the constructing thread's Looper, so
				// callbacks run on the thread that runs this runnable.
				initHandler_main();
			}
		});	
		
		return true;
	}
	
	// handle messages in the SDK loop thread
	private static final int msg_onCreateUserRecord = 1;
	/**
	 * These codes link SDKListener to the switch in handleMessage and must stay distinct.
	 */
	private static final int msg_onStopRecord = 2;
	private static final int msg_onRecordInfo = 3;
	private static final int msg_onRecordInfos = 4;
	private static final int msg_onDeleteRecord = 5;
	
	private boolean initHandler_main() {
		
		listenerHandler = new Handler() {
            public void handleMessage(Message msg) {
            	Log.v(TAG,"handleMessage, msg:" + msg.toString());
            	// Without an application listener only the base handler sees the message.
            	if (null == listener4cb)
            	{
            		super.handleMessage(msg);
            		return;
            	}
            	
                // Each case casts obj to the type its SDKListener method stored; codes with no
                // case reach only the base handler.
                switch (msg.what) {

	                case msg_onCreateUserRecord:
	                {
	                	listener4cb.onCreateUserRecord(msg.arg1, (RecordInfo)msg.obj);
	                    break;
	                }
	                
	                case msg_onStopRecord:
	                {
	                	listener4cb.onStopRecord(msg.arg1, (String)msg.obj);
	                    break;
	                }
	                
	                case msg_onRecordInfo:
	                {
						listener4cb.onRecordInfo(msg.arg1, (RecordInfo) msg.obj);
						break;
	                }
	                
	                case msg_onRecordInfos:
	                {		
						// Reassembles onRecordInfos: err from arg1, begindex from arg2, ncount
						// from the "ncount" Bundle entry and the list from obj.
						listener4cb.onRecordInfos(msg.arg1, msg.arg2, msg.getData().getInt("ncount"), (List<RecordInfo>) msg.obj);
						break;
	                }
	                
	                case msg_onDeleteRecord:
	                {
	                	listener4cb.onDeleteRecord(msg.arg1, (String)msg.obj);
	                    break;
	                }

                }

                super.handleMessage(msg);
            }
        };

		return true;
	}
	
}

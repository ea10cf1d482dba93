package cn.priladex.avd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.webrtc.MediaCodecVideoEncoder;

/**
 * AVDEngine is the access point to the AVD functions.
 */
public class AVDEngine {

	private static final String TAG = "AVDEngine";
	private long nativeEngine;		///< The AVDEngine native object reference.
	private long nativeListener = 0;///< The JNI Listener native object reference.
	private static String soName = "cn_priladex_avd_so";     ///< The SDK shared library name, it will be loaded by System.loadlibrary.

	/**
	 *The Logging Severities Type
	 */
	public static enum LoggingSeverity {
		LS_SENSITIVE, ///< Enable extra output
		LS_VERBOSE,   ///< Enable  output
		LS_INFO,      ///< Enable infomation output
		LS_WARNING,   ///< Enable warning output
		LS_ERROR,     ///< Enable err output
	}

	/**
	 * SetSoLibraryName This function set the so library.<br>
	 *
	 * This call will set the so library name.
	 * <p>
	 * @param soname the so library name.
	 */
	public static void setSOName(String soname) {
		// Takes effect only if called before the first instance(). After that the library is
		// already loaded and this change is ignored.
		soName = soname;
	}

	public static void runOnLoopThreadSync(Runnable runnable) {
		ToolKit.runOnMainThreadSync(runnable);
	}

	public static void runOnMainThreadAsync(Runnable runnable) {
		ToolKit.runOnMainThreadAsync(runnable);
	}

	private static class SingletonHolder {
		/**
		 * Class initialization runs this exactly once, on the first instance() call. That is also
		 * the only point where soName is read.
		 */
		static final AVDEngine INSTANCE = new AVDEngine();
	}

	/**
	 * Get the inatance object of the AVDEngine.<br>
	 *
	 * This function return the AVDEngine single instance.
	 * <p>
	 * @return the inatance of the AVDEngine.
	 */
	public static AVDEngine instance() {
		return SingletonHolder.INSTANCE;
	}
	
	
	/**
	 * Constructeur of the AVDEngine.<br>
	 *
	 * This function loads the SDK shared library and gets the native engine.
	 * <p>
	 */
	private AVDEngine() {

		Log.i(TAG, "loadLibrary " + soName + ".so "
		        + " abs:" + Build.CPU_ABI
		        + " model:" + Build.MODEL
		        + " man:" + Build.MANUFACTURER
		        + " asdk:" + Build.VERSION.SDK_INT
		        + " serial:" + Build.SERIAL);
		// Each native method needs this library loaded first, so nothing native may run before
		// this line. The constructor runs inside SingletonHolder's static initializer, so the
		// RuntimeException below reaches the first instance() caller wrapped in
		// ExceptionInInitializerError, and later calls fail with NoClassDefFoundError.
		System.loadLibrary(soName);

		nativeEngine = nativegetEngine();
		if (0 == nativeEngine) {
			throw new RuntimeException("Failed to Create Engine!");
		}
	}

	/**
	 * getContext of the AVDEngine.<br>
	 *
	 * This call will get the AVDEngine context.
	 * <p>
	 * @return the AVDEngine application context.
	 */
	public Context getContext() {
		return appcontext;
	}

	private Context appcontext = null;
	
	private Listener listener4cb = null;
	private Handler listenerHandler = null;
	// Listener handed to native code; it forwards the callbacks to listenerHandler.
	private SDKListener listener4native = null; ///< The Android java listener reference.

	/**
	 * init with app id and secret key.<br>
	 *
	 * The function will combine the AVDEngine  libraries and finally call native init function.
	 * <p>
	 * @param context the  application context.
	 * @param listener the listener of the init result.
	 * @param serverUri the server uri.
	 * @param appId the app id.
	 * @param appSecret the app secret.
	 * @return function return errorcode, 0 for success.
	 */
	public int init(Context context, Listener listener, String serverUri, String appId, String appSecret) {
		Log.d(TAG, "initwithsecretkey");
		// Any nonzero initJava code is returned unchanged and native init is skipped. This
		// overload always enables the camera.
		int r = initJava(context, listener, serverUri, true);
		if(0 != r) {
			return r;
		}

		// nativeListener is the handle initJava just created.
		return nativeinit(nativeListener, serverUri, appId, appSecret);
	}

	/**
	 * init with app id and secret key.<br>
	 *
	 * The function will combine the AVDEngine  libraries and finally call native init function.
	 * <p>
	 * @param context the  application context.
	 * @param listener the listener of the init result.
	 * @param serverUri the server uri.
	 * @param appId the app id.
	 * @param appSecret the app secret.
	 * @param usedcamera used camera 
	 * @return function return errorcode, 0 for success.
	 */	
	public int init(Context context, Listener listener, String serverUri, String appId, String appSecret,boolean usedcamera) {
		Log.d(TAG, "initwithsecretkey2");
		int r = initJava(context, listener, serverUri, usedcamera);
		if(0 != r) {
			return r;
		}

		return nativeinit(nativeListener, serverUri, appId, appSecret);
	}

	/**
	 * init with token.<br>
	 *
	 * The function will combine the AVDEngine  libraries and finally call native init function.
	 * <p>
	 * @param context the  application context.
	 * @param listener the listener of the init result.
	 * @param serverUri the server uri.
	 * @param token the token for authentication.
	 * @return function return errorcode, 0 for success.
	 */
	public int init(Context context, Listener listener, String serverUri, String token) {
		Log.d(TAG, "initwithtoken");
		
		// Token init always enables the camera.
		int  ret = initJava(context, listener, serverUri, true);
		if(0 != ret) {
			return ret;
		}

		return nativeinitWithToken(nativeListener, serverUri, token);
	}

	/**
	 * init with oem.<br>
	 *
	 * The function will combine the AVDEngine  libraries and finally call native init function.
	 * <p>
	 * @param context the  application context.
	 * @param listener the listener of the init result.
	 * @param serverUri the server uri.
	 * @param oemInfo the oem info.
	 * @param usedcamera used  camera.
	 * @return function return errorcode, 0 for success.
	 */
	public int initWithOEM(Context context, Listener listener, String serverUri, String oemInfo,boolean usedcamera) {

		Log.i(TAG, "initWithOEM begin...");
		long t0 = System.nanoTime();
		
		int ret = initJava(context, listener, serverUri, usedcamera);
		if(0 != ret) {
			return ret;
		}
		ret = nativeinitWithOEM(nativeListener, serverUri, oemInfo);
		long t1 = System.nanoTime();
		// System.nanoTime difference, so timespan is in nanoseconds.
		Log.i(TAG, "initWithOEM end. timespan="+(t1-t0));
		return ret;

	}

	private boolean isH264HwSupported = false;
	private boolean isVP8HwSupported = false;

	/**
	 * Java side initialization shared by the init functions.
	 * <p>
	 * @param context Note: to access Android properties the caller needs to pass
	 * a Context, which will be the Android application context.
	 * @param listener The listener used to get the callback when the AVDEngine initialized.
	 * @param serverUri The server uri.
	 * @param usedcamera used camera
	 * @return 0 on success, 1003 if the engine is already working, -1 if the android globals failed.
	 */
	private int initJava(Context context, Listener listener, String serverUri, boolean usedcamera) {
		Log.i(TAG,"initJava, context:"+context+",listener:"+listener+",severuri:"+serverUri+",usedcamera="+usedcamera);

		// Returns 1003 before anything is assigned, so a repeated init while working leaves
		// appcontext and the listeners untouched.
		if (isWorking()) {
			Log.i(TAG,"initJava, return isworking");
			return ErrorCode.Err_Already_Initialized;
		}

		appcontext = context;

		long t0 = System.nanoTime();
		// On failure this returns -1 with appcontext already replaced. The codec query, handler
		// and native listener are skipped.
		if (!nativeInitializeAndroidGlobals(context, true, true, usedcamera)) {
			Log.e(TAG,"initJava, nativeInitializeAndroidGlobals failed.");
			return -1;
		}
		long t1 = System.nanoTime();

		Log.d(TAG,"initJava, nativeInitializeAndroidGlobals timespan="+(t1-t0));

		long t11 = System.nanoTime();
		isH264HwSupported = MediaCodecVideoEncoder.isH264HwSupported();
		isVP8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();
		// The codec flags above are recorded even without a context. Only the prober and the info
		// log need one.
		if (null != appcontext) {
			NetworkProber.instance().init(appcontext);
			String appinfo = getAppInfo();
			// Both supported gives "-h264-vp8", VP8 only gives "-vp8", and neither gives "none".
			String hwcodec = (isH264HwSupported ? "-h264" : "") + (isVP8HwSupported ? "-vp8" : "");
			if (hwcodec.isEmpty()) {
				hwcodec = "none";
			}
			String info = appinfo + ". hw codec supported:" + hwcodec;
			log2SDK(LoggingSeverity.LS_INFO, info);
		}

		// Must run before nativeCreateListener, because initHandler is what creates
		// listener4native. Otherwise null would be handed to native code.
		initHandler();
		// Set before the native listener exists, so any callback that arrives is forwarded to this
		// listener.
		listener4cb = listener;
		// A listener left from an init whose native part failed is freed before the new one.
		if (nativeListener != 0) {
			nativeFreeListener(nativeListener);
		}
		nativeListener = nativeCreateListener(listener4native);

		// Measured from t11, so this covers the codec query, prober, info log, handler and native
		// listener.
		t1 = System.nanoTime();
		Log.d(TAG,"initJava, NetworkProber nativeListener timespan="+(t1-t11));


		t0 = System.nanoTime();
		nativeinitConnectionFactory();
		t1 = System.nanoTime();

		Log.d(TAG,"initJava, nativeinitConnectionFactory timespan="+(t1-t0));

		return 0;
	}

	private String getAppInfo() {
		String versionName = "";
		int versionCode = 0;
		String permission = "none";

		if (null == appcontext) {
			return "appinfo: get failed, no appcontext.";
		}

		String packageName = appcontext.getPackageName();
		
		PackageManager pm = appcontext.getPackageManager();   
		PackageInfo packageinfo = null;   
    try {
			packageinfo = pm.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
   			return "appinfo: getPackageInfo failed, e:"+e.getMessage();
 }   

		// packageinfo is non-null here, because the lookup failure returned above.
		versionCode = packageinfo.versionCode;
		versionName = packageinfo.versionName;
		permission = getContext().getApplicationInfo().permission;

		return "appinfo:" + packageName + ",vcode:" + versionCode + ",vname:" + versionName + ",permission:" + permission;
	}

	/**
	 * Uninitializes the engine and releases the native listener.
	 * <p>
	 * @return the result of the native uninit.
	 */

	public int uninit() {
		Log.i(TAG, "uninit, listener:"+listener4cb);

		// Rooms are cleared before the native uninit. The native listener is freed only after
		// nativeuninit returns.
		Room.clearRooms();

		int r = nativeuninit();

		if (nativeListener != 0) {
			nativeFreeListener(nativeListener);
			// Zeroed so a second uninit does not free the same handle again.
			nativeListener = 0;
		}

		nativeEngine = 0;

		listener4cb = null;

		VideoRenderer.nativeClearCopyPlane2Buff();

		NetworkProber.instance().unInit();

		Log.i(TAG, "uninit, end.");

		return r;
	}

	/**
	 * Return The AVDEngine is working.
	 * <p>
	 * @return True when the engine is working, otherwise, false.
	 */
	public boolean isWorking() {
		// Java asserts are evaluated only when assertions are enabled. Otherwise this goes
		// straight to native code.
		assert(0 != nativeEngine);
		return nativeisWorking();
	}

	public int getRoomByRoomId(String roomId) {
		Log.d(TAG, "getRoomByRoomId, roomId:"+roomId);
		assert (0 != nativeEngine);

		return nativegetRoomByRoomId(roomId);
	}

	public int getRoomByAppRoomId(String aroomId) {
		Log.d(TAG, "getRoomByAppRoomId, appRoomId:"+aroomId);
		assert (0 != nativeEngine);
		return nativegetRoomByAppRoomId(aroomId);
	}

	/**
	 * Querys all of rooms in a conferences, and return the roomlist in callback onfindrooms.
	 * <p> 
	 * @param filter the filter for query rooms.
	 * @return function return errorcode, 0 for success.
	 **/
	public int findRooms(String filter) {
		Log.d(TAG, "findRooms, filter:"+filter);
		assert (0 != nativeEngine);
		return nativefindRooms(filter);
	}

	/**
	 * Creates conferences, and return the room_id by callback onschedulerooms.
	 * <p>
	 * @param roominfo the room info.
	 * @return function return errorcode, 0 for success.
	 **/
	public int scheduleRoom(RoomInfo roominfo) {
		Log.i(TAG, "scheduleRoom, roominfo:"+roominfo.toString());
		assert (0 != nativeEngine);
		return nativescheduleRoom(roominfo);
	}

	/**
	 * Destory conferences, and destoryed by roomID. the function will return result at callback oncancelrooms.
	 * <p>
	 * @param roomId the conference ID.
	 * @return function return errorcode, 0 for success.
	 **/
	public int cancelRoom(String roomId) {
		Log.d(TAG, "cancelRoom, roomId:"+roomId);
		assert (0 != nativeEngine);
		return nativecancelRoom(roomId);
	}

	/**
	 * Set User information to login.
	 * <p> 
	 * @param mInfo User information.
	 * @return the native result code.
	 **/
	public int setUserInfo(User mInfo) {
		return nativesetUserInfo(mInfo);
	}

	public User getUserInfo() {
		return nativegetUserInfo();
	}

	/**
	 * setLogParams, set the params to log.
	 *
	 * This function set the log params.
	 * <p>
	 * @param levels the level of log.
	 * @param logpath the path of log.
	 * @return the native result code.
	 */
	public int setLogParams(String levels, String logpath) {
		Log.d(TAG, "setLogParams, params:"+levels+",filename:"+logpath);
		int r = nativesetLogParams(levels, logpath);

		// Written after nativesetLogParams, so this line goes through the new log settings.
		String systeminfo = "systeminfo: ["+ Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE +"," + Build.DEVICE + "," + Build.MANUFACTURER + "] " + "abs:" + Build.CPU_ABI;
		log2SDK(LoggingSeverity.LS_INFO, systeminfo);

		return r;
	}

	/**
	 * log2SDK, writes a message to the SDK log.
	 * <p>
	 * @param severity the levels of log.
	 * @param content the content of the log.
	 */
	public void log2SDK(LoggingSeverity severity, String content) {
		// Passes the ordinal, so the LoggingSeverity order is the contract with native code:
		// LS_SENSITIVE is 0 and LS_ERROR is 4. Reordering or inserting constants changes the
		// meaning of every level.
		nativelog2SDK(severity.ordinal(), content);
	}

	/**
	 * setDumpFile, set the dump file dir and name.
	 *
	 * This function set the dump file save path and name.
	 * <p>
	 * @param filename the save path and name for dump.
	 * @return the native result, or an empty string if the directory does not exist.
	 */
	public String setDumpFile(String filename) {
		File file = new File(filename);
		String dir="";
		String name="";

		// A trailing slash means a directory with no file name. An existing directory gets a slash
		// appended. Anything else is split: "logs/a.dmp" gives dir "logs" (no trailing slash) and
		// name "a.dmp".
		if (filename.endsWith("/")) {
			dir = filename;
			name = "";
		}
		else if (file.isDirectory()) {
			dir = filename;
			dir += "/";
			name = "";
		}
		else {
			if (file.getParent() != null) {
				dir = file.getParent();
			}

			if (file.getName() != null) {
				name = file.getName();
			}
		}

		// A bare name such as "a.dmp" has no parent, so it falls back to the default directory.
		if( dir.isEmpty()) {
			dir = "/sdcard/";
		}
		if (name.isEmpty()) {
			// "HH" is the 24-hour clock, so morning and evening dumps get different names.
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			String time = formatter.format(now);
			name = "ExampleSdk_"+getVersion()+"_"+time+".dmp";
		}
		
		File mydir = new File(dir);
		// Returns "" without calling native code. Only the directory is checked, not the file.
		if (!mydir.exists()) {
			Log.e(TAG,"setDumpFile, directory is not exist.");
			return "";
		}


		Log.d(TAG, "setDumpFile, directory:"+dir+", name:"+name);
		return nativesetDump(dir, name);
	}

	/**
	 * get the sdk's version.
	 * <p>
	 * @return return sdk's version.
	 */
	public String getVersion() {
		Log.d(TAG, "getVersion,");
		return nativegetVersion();
	}

	/**
	 * Return errmsg.<br>
	 *
	 * The function return the error message by error code.
	 * <p>
	 * @param errcode AVD SDK error code
	 * @return  error message for the error code.
	 */
	public static String getErrorMessage(int errcode) {
		return nativegetErrorMessage(errcode);
	}

	public enum Option {
		eo_camera_mode_frontback,
		eo_camera_capability_default,
		eo_video_quality_publish_default,
		eo_video_ration_default,
		eo_video_quality_subscribe_default,
		eo_video_publish_svc_default,
		eo_video_codec_priority,
		eo_demo_urlbase_liverecord,
		eo_data_channel_tcp_priority,
		eo_network_proxy,
		eo_video_resolution_16balign,
		eo_video_swapwh_by_rotation,
		eo_video_codec_hw_priority,
		eo_audio_aec_LowLatencyModeDelayEstimate,
		eo_audio_aec_HighLatencyModeDelayEstimate,
		eo_audio_agc_PlayoutGainMultipleValue,
		eo_test_rtc_string_1,
		eo_test_rtc_int_1,
		eo_video_codec_support_h264hw,            ///<read only, get only, true if H264 hw supported
	}

	/**
	 * Set Engine global option.
	 * <p>
	 * @param optionName Set options name.
	 * @param value Options value.
	 * @return the native result code.
	 **/
	public int setOption(Option optionName, String value) {
		Log.d(TAG, "setOption, type:"+optionName+",svalue:"+value);
		// Passes the ordinal, so the Option order is fixed: eo_camera_mode_frontback is 0 and
		// eo_video_codec_support_h264hw is 18. New options must go at the end.
		return nativesetOption(optionName.ordinal(), value);
	}

	/**
	 * Get Engine global option.
	 * <p>
	 * @param optionName Get options name.
	 * @return the option value.
	 **/
	public String getOption(Option optionName) {
		// Answered from the flag set in initJava, without asking native code. Before any init it
		// returns "false".
		if (Option.eo_video_codec_support_h264hw == optionName) {
			return isH264HwSupported ? "true" : "false";
		}
		return nativegetOption(optionName.ordinal());
	}
	/////////////////////////native///////////////////////////
	private static native long nativegetEngine();
	private static native boolean nativeInitializeAndroidGlobals(Object context, boolean videoHwAcceleration, boolean audioDevServer, boolean usedcamera);
	private native long nativeCreateListener(Listener sdklistener);

	private native int nativeuninit();
	private native void nativeFreeListener(long jniListenerNativeObjPtr);
	private native int nativeinit(long jniListenerNativeObjPtr, String url, String appid, String appsecret);
	private native int nativeinitWithToken(long jniListenerNativeObjPtr, String url, String token);
	private native int nativeinitWithOEM(long jniListenerNativeObjPtr, String url, String oeminfo);
	private native int nativeinitConnectionFactory();
	private native boolean nativeisWorking();
	private native int nativegetRoomByRoomId(String roomId);
	private native int nativegetRoomByAppRoomId(String appRoomId);
	private native int nativefindRooms(String filter);
	private native int nativescheduleRoom(RoomInfo roominfo);
	private native int nativecancelRoom(String roomId);
	private native int nativesetLogParams(String levels, String filename);
	private native String nativegetVersion();
	private native String nativesetDump(String dir, String name);
	private native int nativesetOption(int optionName, String value);
	private native String nativegetOption(int optionName);
	private static native void nativelog2SDK(int sv, String msg);
	private static native int nativesetUserInfo(User mInfo);
	private static native User nativegetUserInfo();
	private static native String nativegetErrorMessage(int errcode);

	/////////////////////////native///////////////////////////

	
	/////////////////////////Listener///////////////////////////
	public interface Listener {
		/**
		 * The listener of the on init finished call back function.
		 * <p>
		 * @param ret the result of the request.
		 */
		void onInitResult(int ret);

		/**
		 * The listener of the on un-init finished call back function.
		 * <p>
		 * @param ret the result of the request.
		 */
		void onUninitResult(int ret);

		/**
		 * The listener of the get room result call back function.
		 * <p>
		 * @param ret the result of the request.
         * @param roominfo the roominfo of the request.
		 */
		void onGetRoomResult(int ret, RoomInfo roominfo);

		/**
		 * The listener of the query result find rooms  call back function.
		 * <p>
		 * @param ret The result of the request.
		 * @param roominfo The room list of the request.
		 */
		void onFindRoomsResult(int ret, List<RoomInfo> roominfo);

		/**
		 * The listener of the query schedule rooms result call back function.
		 * <p>
		 * @param ret The result of the request.
		 * @param roomInfo The room info of the request.
		 */
		void onScheduleRoomResult(int ret, String roomInfo);

		/**
		 * The listener of the query cancel rooms result call back function.
		 * <p>
		 * @param ret The result of the request.
		 * @param roomInfo The room info of the request.
		 */
		void onCancelRoomResult(int ret, String roomInfo);


	}

	// Message ids used between SDKListener and listenerHandler.
	final private int msg_onInitResult = 1;
	final private int msg_onUninitResult = 2;
	final private int msg_onGetRoomResult  = 3;
	final private int msg_onFindRoomsResult = 4;
	final private int msg_onScheduleRoomResult = 5;
	final private int msg_onCancelRoomResult = 6;


	private boolean initHandler() {

		// Created once and reused by every later init. The handler is likewise built only once.
		if (null == listener4native) {
			listener4native = new SDKListener();
		}

		if (null != listenerHandler) {
			return true;
		}

		// Create the handler on the main thread
		runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
			});
		return true;
	}

	/**
	 * Handler() with no Looper binds to the calling thread's Looper. That is why initHandler runs
	 * this method on the main thread.
	 */
	private boolean initHandler_main() {
		listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				Log.v(TAG, "handleMessage, msg:"+msg.toString());

				// After uninit clears listener4cb, messages still queued are dropped here and not
				// delivered. The uninit result carries the listener it is meant for.
				if (null == listener4cb && msg_onUninitResult != msg.what)  {
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
        		case msg_onInitResult : {
				listener4cb.onInitResult(msg.arg1);
				break;
        	}
        case msg_onUninitResult: {
							if (null != msg.obj) {
								((Listener) msg.obj).onUninitResult(msg.arg1);
							}
							break;
        	}
        case msg_onGetRoomResult: {
							// The msg.obj casts must match the object types SDKListener puts into
							// each message id.
							listener4cb.onGetRoomResult(msg.arg1, (RoomInfo)msg.obj);
							break;
        	}
				case msg_onFindRoomsResult: {
					listener4cb.onFindRoomsResult(msg.arg1, (List<RoomInfo>)msg.obj);
					break;
				}
				case msg_onScheduleRoomResult: {
					listener4cb.onScheduleRoomResult(msg.arg1, (String)msg.obj);
					break;
				}
				case msg_onCancelRoomResult: {
					listener4cb.onCancelRoomResult(msg.arg1, (String)msg.obj);
					break;
				}
				}
				super.handleMessage(msg);
			}
		};

		return true;
	}

	/**
	 * Handed to native code as the callback target. Each call is repackaged as a Message and
	 * posted to listenerHandler, so the app's Listener runs on the handler's thread, not the
	 * native caller's.
	 */
	private class SDKListener implements Listener {
		public SDKListener() {	}

		public void onInitResult(int r) {
			// Runs for every init result, failures included, before the app is told.
			AVDEngine.instance().setOption(Option.eo_camera_mode_frontback, "true");
			// Until initHandler has built the handler, callbacks are discarded silently. The same
			// holds in each method below.
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onInitResult, r, 0);
			listenerHandler.sendMessage(msg);
		}

		public void onUninitResult(int r) {
			if (null == listenerHandler) {
				return;
			}
			// Native calls this before uninit returns, while listener4cb is still the app's.
			Message msg = Message.obtain(listenerHandler, msg_onUninitResult, r, 0, listener4cb);
			listenerHandler.sendMessage(msg);
		}

		public void onGetRoomResult(int r, RoomInfo roominfo) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onGetRoomResult, r, 0, roominfo);
			listenerHandler.sendMessage(msg);
		}

		public void onFindRoomsResult(int r, List<RoomInfo> roominfos) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onFindRoomsResult, r, 0, roominfos);
			listenerHandler.sendMessage(msg);
		}

		public void onScheduleRoomResult(int r, String info) {
			if (null == listenerHandler) { return; }
			Message msg = Message.obtain(listenerHandler, msg_onScheduleRoomResult, r, 0, info);
			listenerHandler.sendMessage(msg);
		}

		public void onCancelRoomResult(int r, String info) {
			if (null == listenerHandler) { return; }
			Message msg = Message.obtain(listenerHandler, msg_onCancelRoomResult, r, 0, info);
			listenerHandler.sendMessage(msg);
		}

	}
	/////////////////////////Listener///////////////////////////
}

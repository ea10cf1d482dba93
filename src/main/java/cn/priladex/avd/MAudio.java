/*
 * Audio module of a room: a Java front for a native audio object, where most calls go straight to
 * a native method and return its int code. The constructor creates one native listener and starts
 * audio routing through the shared AudioRoute, and dispose undoes both. Native callbacks reach an
 * inner SDKListener. It passes mixer data straight on, in the calling thread, and posts status and
 * result events as Messages to a Handler. That Handler dispatches them to the user's Listener or
 * SubscribeListener. Auto-route, hands-free and volume calls pass through to AudioRoute.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

import cn.priladex.avd.Device.DeviceStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音频模块
 */
public class MAudio extends Module {
	private static final String TAG = "MAudio";
	
	/**
	 * 用于读取音频数据
	 */
	public interface MixerDataListener {
		public void onAudioParam(int sample_rate, int channels);
		public void onAudioData(long timestamp,byte[] data,int size);
	}

	/**
	 * 音频回调
	 */
	public interface Listener {
		/**
		 * 获取麦克风状态
		 * @param status   状态
		 * @param userid   麦克风所属的用户id
		 */
		public void onMicrophoneStatusNotify(DeviceStatus status, String userid);	
		
		/**
		 * 获取音频状态信息
		 * @param audioinfo
		 */
		public void onAudioLevelMonitorNotify(AudioInfo audioinfo);
		
		/**
		 * 打开麦克风结果回调
		 * @param result
		 */
		public void onOpenMicrophoneResult(int result);
		
		/**
		 * 关闭麦克风结果回调
		 * @param result
		 */
		public void onCloseMicrophoneResult(int result);
	}

	/**
	 * 订阅回调
	 */
	public interface SubscribeListener{
		/**
		 * 订阅结果回调
		 * @param result
		 * @param userId
		 */
		public void onSubscribeResult(int result, String userId);
		
		/**
		 * 取消订阅结果回调
		 * @param result
		 * @param userId
		 */
		public void onUnsubscribeResult(int result, String userId);
	}
	
	/**
	 * 用于获取麦克风和扬声器状态信息
	 */
	public static class AudioInfo {
		/**
		 * 获取输入、输出音频的最大电平
		 */
		private int input_level;
		private int output_level;
		/**
		 * Never null after construction: both constructors assign a map, and a map passed in is
		 * kept by reference, not copied.
		 */
		private Map<String, Integer> active_streams;

		/**
		 * 构造函数
		 * @param list
		 * @param input_level
		 * @param output_level
		 */
		protected AudioInfo(HashMap<String, Integer> list, int input_level, int output_level) {

			// A null list becomes an empty map, so callers of getActiveStreams need no null check.
			if (null == list) {
				active_streams = new HashMap<String, Integer>();
			} else {
				active_streams = list;
			}

			this.input_level = input_level;
			this.output_level = output_level;
		}

		/**
		 * 构造函数
		 */
		protected AudioInfo() {
			input_level = 0;
			output_level = 0;
			active_streams = new HashMap<String, Integer>();
		}

		/**
		 * 获取麦克风音频的最大电平
		 * @return
		 */
		public int getInputLevel() {
			return input_level;
		}

		/**
		 * 获取扬声器音频的最大电平
		 * @return
		 */
		public int getOutputLevel() {
			return output_level;
		}

		/**
		 * 获取媒体流集合
		 * @return
		 */
		public Map<String, Integer> getActiveStreams() {
			// Returns the stored map itself, so changes made by a caller show up in this object.
			return active_streams;
		}

		/**
		 * 音频信息
		 */
		public String toString() {
			return "AudioInfo: input_level=" + input_level + ",output_level="
					+ output_level;
		}
	}

	static public MAudio getAudio(Room room) {
		// Casts whatever module the room holds under Type.audio.
		return (MAudio) room.getModule(Type.audio);
	}

	protected MAudio(Room room) {
		super(room, Type.audio, room.nativegetMAudio());
		Tlog.d(TAG, "MAudio, nativeAudio:" + nativeobj);
		// Creates the native listener and the Handler before any user listener is set, so native
		// events can be delivered from the start.
		setListener(null);
		
		AudioRoute.instance().init();
	}

	protected void dispose() {
		Tlog.d(TAG, "dispose, out:");
		
		// Routing is undone before the native listener is freed.
		AudioRoute.instance().uninit();
		
		if(0 != nativeListener){
			nativeFreeListener(nativeListener);
		}
		// Zeroing the handle makes a later setListener create a new native listener.
		nativeListener = 0;
		nativeobj = 0;
		
		Tlog.v(TAG, "dispose, out:");
	}

	/**
	 * 设置回调函数
	 * @param listener
	 * @return
	 */
	public boolean setListener(Listener listener) {
		Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
		this.listener4cb = listener;

		// The native listener is created only once; later calls just replace the Java listener it
		// dispatches to. The method returns true in every case.
		if (0 == nativeListener) {
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
		}
		Tlog.v(TAG, "setListener, out:");
		return true;
	}
	
	private SubscribeListener listener4subscribe = null;
	/**
	 * 设置订阅回调
	 * @param subListener
	 * @return
	 */
	public boolean setSubscribeListener(SubscribeListener subListener) {
		Tlog.d(TAG, "setSubscribeListener, listener:" + subListener);
		// While this is null, subscribe and unsubscribe results are dropped. They come through the
		// native listener, which setListener creates if it is not there yet.
		this.listener4subscribe = subListener;
		// Passes the current listener back in, only to make sure the native listener and Handler
		// exist.
		return setListener(listener4cb);
	}
	
	/**
	 * 打开麦克风，异步执行
	 * @return
	 */
	public int openMicrophone() {
		Tlog.d(TAG, "openMicrophone,");
		
		int result = nativeopenMicrophone();
		Tlog.v(TAG, "openMicrophone, out:");
		return result;
	}

	/**
	 * 关闭麦克风，异步执行
	 * @return
	 */
	public int closeMicrophone() {
		Tlog.d(TAG, "closeMicrophone,");
		int result = nativecloseMicrophone();
		Tlog.v(TAG, "closeMicrophone, out:");
		return result;
	}

	/**
	 * 获取麦克风最新状态
	 * @return
	 */
	public DeviceStatus getMicrophoneStatus() {
		return nativegetMicrophoneStatus();
	}

	/**
	 * 判断麦克风是否打开
	 * @return
	 */
	public boolean isOpenMicrophone() {	
		// Depends on the order in which DeviceStatus declares its constants: any status declared
		// at or after published counts as open.
		return getMicrophoneStatus().ordinal() >= DeviceStatus.published.ordinal();
	}
	
	/**
	 * 音频自动路由
	 */
	public boolean isAutoRoute() {
		return AudioRoute.instance().isAutoRoute();
	}
	public void setAutoRoute(boolean autoRoute) {
		AudioRoute.instance().setAutoRoute(autoRoute);
	}
	
	/**
	 * 免提模式
	 */
	public boolean isHandFree() {
		return AudioRoute.instance().isHandFree();
	}
	public void setHandFree(boolean handfree) {
		AudioRoute.instance().setHandFree(handfree);
	}

	/**
	 * 禁用麦克风
	 * @return
	 */
	public int muteMicrophone() {
		Tlog.d(TAG, "muteMicrophone,");
		return nativemuteMicrophone();
	}

	/**
	 * 取消禁用麦克风
	 * @return
	 */
	public int unmuteMicrophone() {
		Tlog.d(TAG, "unmuteMicrophone,");		
		return nativeunmuteMicrophone();
	}

	/**
	 * 判断麦克风是否被禁用
	 * @return
	 */
	public boolean ismuteMicrophone() {
		return nativeismuteMicrophone();
	}

	/**
	 * 禁用扬声器
	 * @return
	 */
	public int muteSpeaker() {
		Tlog.d(TAG, "muteSpeaker,");
		return nativemuteSpeaker();
	}

	/**
	 * 可用扬声器
	 * @return
	 */
	public int unmuteSpeaker() {
		Tlog.d(TAG, "unmuteSpeaker,");
		return nativeunmuteSpeaker();
	}

	/**
	 * 判断扬声器是否被禁用
	 * @return
	 */
	public boolean ismuteSpeaker() {
		return nativeismuteSpeaker();
	}

	/**
	 * 获取远端麦克风状态
	 * @param userId 用户id
	 * @return
	 */
	public DeviceStatus getRemoteMicrophoneStatus(String userId) {
		return nativegetRemoteMicrophoneStatus(userId);
	}

	/**
	 *  远端操作，远端进行打开麦克风操作
	 * @param userId
	 * @return
	 */
	public int remotecmdOpenMicrophone(String userId) {
		Tlog.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);		
		return nativeremotecmdOpenMicrophone(userId);
	}

	/**
	 *  远端操作，远端进行关闭麦克风操作
	 * @param userId
	 * @return
	 */
	public int remotecmdCloseMicrophone(String userId) {
		Tlog.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);
		return nativeremotecmdCloseMicrophone(userId);
	}

	/**
	 * 开启音频状态监测
	 * @return
	 */
	public int monitorAudioLevel() {
		return nativemonitorAudioLevel();
	}

	/**
	 * 取消音频状态监测
	 * @return
	 */
	public int unmonitorAudioLevel() {
		return nativeunmonitorAudioLevel();
	}

	/**
	 * 是否在监测音频状态
	 * @return
	 */
	public boolean ismonitorAudioLevel() {
		return nativeismonitorAudioLevel();
	}

	/**
	 * 音频数据回调
	 * @param listener
	 * @return
	 */
	public int setMixerDataListener(MixerDataListener listener) {
		Tlog.i(TAG, "setMixerDataListener, cb:" + listener);
		listener4datacb = listener;		
		// A null listener sends handle 0 to the native side. Otherwise the shared native listener
		// is passed, and its data reaches listener4datacb through SDKListener.
		return nativesetMixerDataListener(null == listener ? 0: nativeListener);
	}
	
	/**
	 * 音频数据回调
	 * @param listener
	 * @param sampleRate   音频采样率(Hz)
	 * @param channels     音频通道数
	 * @return
	 */
	public int setMixerDataListener(MixerDataListener listener, int sampleRate, int channels) {
		Tlog.i(TAG, "setMixerDataListener, cb:" + listener + ",sampleRate:" + sampleRate + ",channels:" + channels);
		listener4datacb = listener;	
		
		// Same as the one-argument form, but also passes the sample rate and channel count to the
		// native side.
		return nativesetMixerDataListener2(null == listener ? 0: nativeListener, sampleRate, channels);
	}

	/**
	 * 获取和设置扬声器音量
	 */
	public int getSpeakerVolume(){
		return AudioRoute.instance().getSpeakerVolume();
	}
	public void setSpeakerVolume(int volume){
		AudioRoute.instance().setSpeakerVolume(volume);
	}

	/**
	 * 订阅远端音频流
	 * @param userId
	 */
	public int subscribe(String userId){
		Tlog.i(TAG, "subscribe, userId:" + userId);
		return nativesubscribe(userId);
	}
	
	/**
	 * 取消订阅远端音频流
	 * @param userId
	 */
	public int unsubscribe(String userId){
		Tlog.i(TAG, "unsubscribe, userId:" + userId);
		return nativeunsubscribe(userId);
	}
	
	/**
	 * Native handle of the listener built from listener4native; 0 means none yet.
	 */
	private long nativeListener = 0;
	private native long nativeCreateListener(Listener listener);
	private native void nativeFreeListener(long nativeListener);
	
	private native int nativeopenMicrophone();
	private native int nativecloseMicrophone();
	private native DeviceStatus nativegetMicrophoneStatus();	
	private native int nativemuteMicrophone();
	private native int nativeunmuteMicrophone();
	private native boolean nativeismuteMicrophone();
	private native int nativemuteSpeaker();
	private native int nativeunmuteSpeaker();
	private native boolean nativeismuteSpeaker();

	private native int nativemonitorAudioLevel();
	private native int nativeunmonitorAudioLevel();
	private native boolean nativeismonitorAudioLevel();
	private native DeviceStatus nativegetRemoteMicrophoneStatus(String userId);

	private native int nativeremotecmdOpenMicrophone(String userId);
	private native int nativeremotecmdCloseMicrophone(String userId);
	
	private native int nativesetMixerDataListener(long nativelistener);
	private native int nativesetMixerDataListener2(long nativelistener, int sampleRate, int channels);
	
	private native List<Device> nativegetLocalMicrophones();
	private native Device nativegetRecordingMicrophone();
	private native int nativesetRecordingMicrophone(String guid);
	private native List<Device> nativegetLocalSpeakers();
	private native Device nativegetPlayoutSpeaker();
	private native int nativesetPlayoutSpeaker(String guid);
	private native int nativesubscribe(String userId);
	private native int nativeunsubscribe(String userId);

	private Listener listener4cb = null;
	private Handler listenerHandler = null;
	private SDKListener listener4native = null;
	private MixerDataListener listener4datacb = null;
	/**
	 * Message codes used by SDKListener to post events and by the Handler's switch to dispatch
	 * them; they only need to be distinct.
	 */
	private static final int msg_onMicrophoneStatusNotify      = 1;
	private static final int msg_onAudioLevelMonitorNotify     = 2;
	private static final int msg_onOpenMicrophoneResult   	   = 3;
	private static final int msg_onCloseMicrophoneResult       = 4;
	private static final int msg_onSubscribeResult   		   = 5;
	private static final int msg_onUnsubscribeResult  		   = 6;
	

	/**
	 * The SDKListener is created on the first call only, so the object given to
	 * nativeCreateListener stays the same. The Handler is built only once.
	 */
	private boolean initHandler() {
		if (null == listener4native) {
			listener4native = new SDKListener();
		}

		if (null != listenerHandler) {
			return true;
		}

		// The Handler is created inside this Runnable, so the thread that runs it through
		// AVDEngine.runOnLoopThreadSync is the one whose Looper it uses.
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});

		return true;
	}

	private boolean initHandler_main() {
		// The no-argument Handler binds to the Looper of the thread creating it, so all callbacks
		// below run on that thread.
		listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				// With no user listener, messages are consumed without dispatch, so those events
				// are lost, not queued. Subscribe results go to the subscribe listener alone.
				if (null == listener4cb && msg_onSubscribeResult != msg.what && msg_onUnsubscribeResult != msg.what) {
					super.handleMessage(msg);
					return;
				}
				
				switch(msg.what) {
				case msg_onMicrophoneStatusNotify:
					// arg1 carries the status ordinal and values() turns it back; for example,
					// ordinal 2 gives the third declared constant.
					listener4cb.onMicrophoneStatusNotify(DeviceStatus.values()[msg.arg1], (String)msg.obj);
					break;
				case msg_onAudioLevelMonitorNotify:
					listener4cb.onAudioLevelMonitorNotify((AudioInfo)msg.obj);
					break;
				case msg_onOpenMicrophoneResult:
					listener4cb.onOpenMicrophoneResult(msg.arg1);
					break;
				case msg_onCloseMicrophoneResult:
					listener4cb.onCloseMicrophoneResult(msg.arg1);
					break;
				case msg_onSubscribeResult:
					if (null != listener4subscribe) {
						listener4subscribe.onSubscribeResult(msg.arg1, (String)msg.obj);
					}
					break;
				case msg_onUnsubscribeResult:
					if (null != listener4subscribe) {
						listener4subscribe.onUnsubscribeResult(msg.arg1, (String)msg.obj);
					}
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
	 * Bridge registered with the native side. Mixer data goes straight to listener4datacb, and
	 * every other event is posted to listenerHandler.
	 */
	private class SDKListener implements Listener, MixerDataListener, SubscribeListener {
		public SDKListener() {
		}
		
		@Override
		public void onAudioParam(int sample_rate, int channels) {
			// Not posted to the Handler: the data listener is called on whatever thread the native
			// code calls from.
			if (null != listener4datacb) {
				listener4datacb.onAudioParam(sample_rate, channels);
			}
		}
		
		@Override
		public void onAudioData(long timestamp, byte[] data,int size) {
			if (null != listener4datacb) {
				listener4datacb.onAudioData(timestamp, data, size);
			}
		}

		@Override
		public void onMicrophoneStatusNotify(DeviceStatus status, String userid) {
			// Events that come before the Handler exists are dropped.
			if (null == listenerHandler) {
				return;
			}
			// Message.obtain sets the Handler as the target, so sendMessage queues the message on
			// the Handler's thread; the status is packed as its ordinal in arg1.
			Message msg = Message.obtain(listenerHandler,msg_onMicrophoneStatusNotify, status.ordinal(), 0, userid);
			listenerHandler.sendMessage(msg);
		}
		
		@Override
		public void onAudioLevelMonitorNotify(AudioInfo audioinfo) {
			if (null == listenerHandler) {
				return;
			}
			
			Message msg = Message.obtain(listenerHandler, msg_onAudioLevelMonitorNotify, audioinfo);
			listenerHandler.sendMessage(msg);
		}
		
		@Override
		public void onOpenMicrophoneResult(int result) {
			if (null == listenerHandler) {
				return;
			}
			
			Message msg = Message.obtain(listenerHandler, msg_onOpenMicrophoneResult, result, 0);
			listenerHandler.sendMessage(msg);
		}
		
		@Override
		public void onCloseMicrophoneResult(int result) {
			if (null == listenerHandler) {
				return;
			}
			
			Message msg = Message.obtain(listenerHandler, msg_onCloseMicrophoneResult, result, 0);
			listenerHandler.sendMessage(msg);
			
		}

		@Override
		public void onSubscribeResult(int result, String userId) {
			if (null == listenerHandler) {
				return;
			}
			
			Message msg = Message.obtain(listenerHandler, msg_onSubscribeResult, result, 0, userId);
			listenerHandler.sendMessage(msg);			
		}

		@Override
		public void onUnsubscribeResult(int result, String userId) {
			if (null == listenerHandler) {
				return;
			}
			
			Message msg = Message.obtain(listenerHandler, msg_onUnsubscribeResult, result, 0, userId);
			listenerHandler.sendMessage(msg);
		}
	}

}

package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 音频管理Module。
 * 通过Room.getModule(Module.Type)函数得到模块对象实例。
 *
 * @see cn.priladex.avd.Room#getModule(cn.priladex.avd.Module.Type)
 *
 */
public class MAudio extends Module {
    private static final String TAG = "MAudio";

    /**
     * 音频模块回调接口
     *
     *
     */
    public interface Listener {

        /**
         * 当麦克风状态发生改变时，通过此回调通知应用
         *
         * @param status
         */
        public void onMicrophoneStatusNotify(Device.DeviceStatus status, String userID);

        /**
         * 麦克风音量监控回调
         *
         * @see cn.priladex.avd.MAudio.AudioInfo
         * @see cn.priladex.avd.MAudio#monitorAudioLevel()
         *
         * @param audioInfo
         */
        public void onAudioLevelMonitorNotify(AudioInfo audioInfo);

        /**
         * 当打开或者关闭麦克风发生错误时，通过此回调通知应用
         *
         * @see AVDGlob
         *
         * @param errorCode 错误码
         */
        public void onOpenMicrophoneResult(int errorCode);

        /**
         * 当打开或者关闭麦克风发生错误时，通过此回调通知应用
         *
         * @see AVDGlob
         *
         * @param errorCode 错误码
         */
        public void onCloseMicrophoneResult(int errorCode);
    }

    ;

    /**
     * 混合输出音频数据回调接口
     *
     *
     */
    public interface MixerDataListener {

        /**
         * 当回调设置被打开时，会通过此接口通知混音出音频的参数
         *
         * @param sampleRate 采样率
         * @param numOfChannels 通道数
         */
        public void onAudioParam(int sampleRate, int numOfChannels);

        /**
         * 当回调设置被打开时，会通过此接口通知混音出音频的数据
         *
         * @param audioDataAddress 音数数据地址
         * @param audioDataBuffer 音数数据buffer
         * @param audioDataBytes 音数据字节数
         */
        public void onAudioData(long audioDataAddress, byte[] audioDataBuffer, int audioDataBytes);
    }

    ;

    /**
     * 音频信息，包括听见的音量，输出音量，以及说话人音量
     *
     *
     */
    static public class AudioInfo {
        private int input_level;
        private int output_level;
        private Map<String, Integer> active_streams;

        /**
         * A null map becomes an empty one, so getActiveStreams never returns null. A non-null map
         * is kept as passed, not copied.
         */
        protected AudioInfo(HashMap<String, Integer> speakerAudioInfo, int inputLevel, int outputLevel) {
            if (null == speakerAudioInfo) {
                active_streams = new HashMap<String, Integer>();
            } else {
                active_streams = speakerAudioInfo;
            }
            input_level = inputLevel;
            output_level = outputLevel;
        }

        protected AudioInfo() {
            input_level = 0;
            output_level = 0;
            active_streams = new HashMap<String, Integer>();
        }

        /**
         * 获取输入音量值
         * @return 返回输入音量值
         */
        public int getInputLevel() {
            return input_level;
        }

        /**
         * 获取输出音量值
         * @return 返回输出音量值
         */
        public int getOutputLevel() {
            return output_level;
        }

        /**
         * 获取说话人音量信息
         * @return 返回说话人音量信息
         */
        public Map<String, Integer> getActiveStreams() {
            return active_streams;
        }

        /**
         * 将音频信息转换成字符串
         *
         * @return 返回音频信息的字符串
         */
        public String toString() {
            String s = "AudioInfo: input_level=" + input_level + ",output_level=" + output_level;
            return s;
        }
    }

    ;

    /**
     * The cast assumes the module registered for Type.audio is an MAudio.
     */
    public static MAudio getAudio(Room room) {
        return (MAudio) room.getModule(Module.Type.audio);
    }
    private long nativeListener = 0; // JNI C++ audioservice listener
    private Listener listener = null;
    private Handler listenerHandler = null;
    private SDKListener sdkListener = null;
    private MixerDataListener mixerDataListener = null;
    private AudioRoute audioRoute;

    /**
     * setListener(null) creates the handler and the native listener up front. This way
     * setMixerDataListener has a nonzero handle even if the app never sets a listener. Events that
     * arrive before a listener is set are dropped.
     */
    protected MAudio(Room room) {
        super(room, Type.audio, room.nativegetMAudio());
        Log.d(TAG, "MAudio, nativeAudio:" + nativeobj);
        setListener(null);

        audioRoute = new AudioRoute();
        audioRoute.setAutoRoute(true);
    }

    /**
     * Only the native listener is freed; nativeobj is zeroed without being released here. listener
     * and listenerHandler stay set, so messages already queued can still reach listener.
     * Afterwards audioRoute is null, so the route methods must not be called.
     */
    protected void dispose() {
        Log.d(TAG, "dispose, out:");
        if (null != audioRoute) {
            audioRoute.resetSourceMode();
            audioRoute = null;
        }

        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;

        Log.v(TAG, "dispose, out:");
    }

    /**
     * 设置该模块的回调
     *
     * @param cbAudio 回调接口对象
     * @return 总是返回true
     */
    public boolean setListener(Listener cbAudio) {
        Log.d(TAG, "setListener, listener:" + cbAudio + ",listener4native=" + sdkListener + ",listenerHandler=" + listenerHandler);
        listener = cbAudio;

        if (0 == nativeListener) {
            initHandler(); // make sure listenerHandler valid!
            nativeListener = nativeCreateListener(sdkListener);
            Log.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }

        Log.v(TAG, "setListener, out:");
        return true;
    }

    /**
     * 打开麦克风
     * @return 0 - 表示成功，其余错误码见<code>AVDGlob</code>
     * @see cn.priladex.avd.AVDGlob
     */
    public int openMicrophone() {
        Log.d(TAG, "openMicrophone,");
        int result = nativeopenMicrophone();
        Log.v(TAG, "openMicrophone, out:");
        return result;
    }

    /**
     * 关闭麦克风
     * @return 0 - 表示成功，其余错误码见<code>AVDGlob</code>
     * @see cn.priladex.avd.AVDGlob
     */
    public int closeMicrophone() {
        Log.d(TAG, "closeMicrophone,");
        int result = nativecloseMicrophone();
        Log.v(TAG, "closeMicrophone, out:");
        return result;
    }

    private native Device.DeviceStatus nativegetMicrophoneStatus();

    /**
     * 获取麦克风状态
     *
     * @return 返回本地麦克风状态
     */
    public Device.DeviceStatus getMicrophoneStatus() {
        return nativegetMicrophoneStatus();
    }

    /**
     * 查询本地麦克风状态
     *
     * @return true - 打开状态，false - 关闭状态
     */
    public boolean isOpenMicrophone() {
        // Open means published or any status declared after it, so this depends on the declaration
        // order of Device.DeviceStatus.
        return getMicrophoneStatus().ordinal() >= Device.DeviceStatus.published.ordinal();
    }

    /**
     * 是否自动切换音频路由
     *
     * @return true - 自动切换，false - 不自动切换
     */
    public boolean isAutoRoute() {
        // Valid only before dispose, which sets audioRoute to null.
        return audioRoute.isAutoRoute();
    }

    /**
     * 设置是否为自动音频路由模式
     *
     * @param bauto true - 自动切换，false - 不自动切换
     */
    public void setAutoRoute(boolean bauto) {
        audioRoute.setAutoRoute(bauto);
    }

    /**
     * 返回本地当前是否为免提模式
     *
     * @return true 免提模式，false 非免提模式
     */
    public boolean isHandFree() {
        return audioRoute.isHandFree();
    }

    /**
     * 设置是否为本地为免提模式设置
     *
     * @param bhandfree true 免提模式，false 非免提模式
     */
    public void setHandFree(boolean bhandfree) {
        audioRoute.setHandFree(bhandfree);
    }

    private native int nativemuteMicrophone();

    /**
     * 将麦克风设置为禁音状态，即不采集和发送数据给其他用户
     *
     * @return 0成功，其余值详见{@link AVDGlob}
     */
    public int muteMicrophone() {
        Log.d(TAG, "muteMicrophone,");
        return nativemuteMicrophone();
    }

    private native int nativeunmuteMicrophone();

    /**
     * 取消麦克风禁音状态
     *
     * @return 0成功，其余值详见{@link AVDGlob}
     */
    public int unmuteMicrophone() {
        Log.d(TAG, "unmuteMicrophone,");
        return nativeunmuteMicrophone();
    }

    private native boolean nativeismuteMicrophone();

    /**
     * 查询当前麦克风是否已经被设置成禁音状态
     *
     * @return true - 禁音，false - 非禁音
     */
    public boolean ismuteMicrophone() {
        return nativeismuteMicrophone();
    }

    private native int nativemuteSpeaker();

    /**
     * 将扬声器设置为禁音状态
     *
     * @return 0成功，其余值详见{@link AVDGlob}
     */
    public int muteSpeaker() {
        Log.d(TAG, "muteSpeaker,");
        return nativemuteSpeaker();
    }

    private native int nativeunmuteSpeaker();

    /**
     * 取消扬声器禁音状态
     *
     * @return 0成功，其余值详见{@link AVDGlob}
     */
    public int unmuteSpeaker() {
        Log.d(TAG, "unmuteSpeaker,");
        return nativeunmuteSpeaker();
    }

    private native boolean nativeismuteSpeaker();

    /**
     * 查询当前扬声器是否被设置为禁音状态
     *
     * @return true - 禁音，false - 非禁音
     */
    public boolean ismuteSpeaker() {
        return nativeismuteSpeaker();
    }

    private native int nativemonitorAudioLevel();

    /**
     * 打开音量监控
     *
     * @return 0成功，其余值详见{@link AVDGlob}
     * @see cn.priladex.avd.MAudio.AudioInfo
     */
    public int monitorAudioLevel() {
        return nativemonitorAudioLevel();
    }

    private native int nativeunmonitorAudioLevel();

    /**
     * 关闭音量监控
     *
     * @return 0成功，其余值详见{@link AVDGlob}
     * @see cn.priladex.avd.MAudio.AudioInfo
     */
    public int unmonitorAudioLevel() {
        return nativeunmonitorAudioLevel();
    }

    private native boolean nativeismonitorAudioLevel();

    /**
     * 查询当前音量监控状态
     *
     * @return true - 音量监控打开，false - 音量监控关闭
     * @see cn.priladex.avd.MAudio.AudioInfo
     */
    public boolean ismonitorAudioLevel() {
        return nativeismonitorAudioLevel();
    }

    private native Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId);

    /**
     * 获取远端用户麦克风的状态
     *
     *
     * @param userId
     *            用户ID
     * @return 远端用户麦克风状态，详见{@link Device.DeviceStatus}
     */
    public Device.DeviceStatus getRemoteMicrophoneStatus(String userId) {
        return nativegetRemoteMicrophoneStatus(userId);
    }

    private native int nativeremotecmdOpenMicrophone(String userId);

    /**
     * 请求远端用户打开麦克风
     *
     *
     * @param userId
     *            用户ID
     * @return 返回码
     */
    public int remotecmdOpenMicrophone(String userId) {
        Log.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);
        return nativeremotecmdOpenMicrophone(userId);
    }

    private native int nativeremotecmdCloseMicrophone(String userId);

    /**
     * 请求远端用户关闭麦克风
     *
     * @param userId
     *            用户ID
     * @return 返回码
     */
    public int remotecmdCloseMicrophone(String userId) {
        Log.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);
        return nativeremotecmdCloseMicrophone(userId);
    }

    /**
     * 设置混合后要输出的音频数据的回调，会直接在此接口里回调
     * 回调时被调用的线程为内部线程，请使用线程锁等实现保护
     *
     * @param cb 回调接口对象
     * @return 0成功，其余值详见{@link AVDGlob}
     */
    public int setMixerDataListener(MixerDataListener cb) {
        Log.i(TAG, "setMixerDataListener, cb:" + cb);
        mixerDataListener = cb;

        return nativesetMixerDataListener(null == cb ? 0 : nativeListener);
    }

    private native long nativeCreateListener(Listener listener);

    private native void nativeFreeListener(long nativeHandle);

    private native int nativeopenMicrophone();

    private native int nativecloseMicrophone();

    private native int nativesetMixerDataListener(long listener);

    /**
     * sdkListener is made before the handler so nativeCreateListener never receives null. The
     * handler is built inside AVDEngine.runOnLoopThreadSync, so it binds to that thread's Looper.
     * Once set, it is reused.
     */
    private boolean initHandler() {
        if (null == sdkListener) {
            sdkListener = new SDKListener();
        }
        if (null != listenerHandler) {
            return true;
        }

        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "handleMessage, msg:" + msg.toString());

                // Every message is dropped while listener is null.
                if (null == listener) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onMicrophoneStatusNotify:
                        // arg1 is the status ordinal and obj is the user id, as packed in
                        // SDKListener.
                        listener.onMicrophoneStatusNotify(Device.DeviceStatus.values()[msg.arg1], (String) msg.obj);
                        break;

                    case msg_onAudioLevelMonitorNotify:
                        listener.onAudioLevelMonitorNotify((AudioInfo) msg.obj);
                        break;

                    case msg_onOpenMicrophoneResult:
                        listener.onOpenMicrophoneResult(msg.arg1);
                        break;

                    case msg_onCloseMicrophoneResult:
                        listener.onCloseMicrophoneResult(msg.arg1);
                        break;
                }

                super.handleMessage(msg);
            } // end handleMessage

        };

        return true;
    }

    /**
     * Listener-JNI
     */
    private static final int msg_onMicrophoneStatusNotify = 1;
    private static final int msg_onAudioLevelMonitorNotify = 2;
    private static final int msg_onOpenMicrophoneResult = 3;
    private static final int msg_onCloseMicrophoneResult = 4;

    /**
     * Object given to native code. Mixer callbacks are forwarded at once on the caller's thread;
     * the other callbacks are posted to listenerHandler.
     */
    private class SDKListener implements Listener, MixerDataListener {
        public SDKListener() {
        }

        ;

        public void onAudioParam(int sampleRate, int channels) {
            // With no mixer listener set, the data is dropped.
            if (null != mixerDataListener) {
                mixerDataListener.onAudioParam(sampleRate, channels);
            }
        }

        public void onAudioData(long audioDataAddress, byte[] audioDataBuffer, int audioDataBytes) {
            if (null != mixerDataListener) {
                mixerDataListener.onAudioData(audioDataAddress, audioDataBuffer, audioDataBytes);
            }
        }

        public void onMicrophoneStatusNotify(Device.DeviceStatus status, String userID) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onMicrophoneStatusNotify, status.ordinal(), 0, userID);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAudioLevelMonitorNotify(AudioInfo audioInfo) {
            if (null == listenerHandler) {
                return;
            }
            // The same AudioInfo instance reaches the app listener; it is not copied.
            Message msg = Message.obtain(listenerHandler, msg_onAudioLevelMonitorNotify, audioInfo);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onOpenMicrophoneResult(int errorCode) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onOpenMicrophoneResult, errorCode, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onCloseMicrophoneResult(int errorCode) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onCloseMicrophoneResult, errorCode, 0);
            listenerHandler.sendMessage(msg);
        }
    } // end class SDKListener
}

package cn.priladex.avd;

import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * Publishing side of a live cast for one room. Instances come only from obtain(), because the
 * constructor is private.
 */
public class MainBroadcaster extends Livecast{
	public interface Listener{
		/**
		 * @brief 结果返回
		 * @param result  出错码，见ErrorCode定义
		 * @return none
		 */
		public void onPublishResult(final int result);		
	}
	
	/**
	 * @brief 视频布局类型
	 */ 
	public enum MixerVideoLayoutType {
		/**
		 * setLiveVideoTypeaSize sends the ordinal (0, 1, 2) to native code, so the declaration
		 * order of these values must not change.
		 */
		vl_auto_overlay,		//自动布局-叠加方式
		vl_auto_segment,		//自动布局-分割方式（，容器及布局整像素分割，不存在图像虚化或黑边现象）
		vl_manual,			//手动布局
	};
	private static final String TAG = "MainBroadcaster";
	
	private MainBroadcaster(String roomId) {
		super(roomId, true);
	}
	
	/**
	 * 获取实例
	 * 
	 * @param roomId 房间id
	 * @return
	 */
	public static MainBroadcaster obtain(final String roomId) {
		Log.i(TAG, "obtain, roomId:" + roomId);
		// If this room id is already held by a Livecast that is not a MainBroadcaster, this cast
		// throws ClassCastException.
		MainBroadcaster broadcast = (MainBroadcaster) Livecast.obtain(roomId);
		if (null == broadcast) {
			// A constructor failure is reported as a null return, not as an exception.
			try {
				broadcast = new MainBroadcaster(roomId);
			} catch (Exception e) {
				return null;
			}
			// The rooms list is shared, so it is only changed while holding its lock.
			synchronized (rooms) {
				rooms.add(broadcast);
			}
			Log.v(TAG, "obtain, created");
		}
		return broadcast;
	}
	
	/**
	 * @brief 设置发布结果监听对象
	 * @param listener4cb2
	 * @return
	 */
	public int setListener2(final Listener listener4cb2) {
		Log.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:" + listener4cb2);
		// The listener is stored before the native registration, so a publish result that arrives
		// afterwards already finds it.
		this.listener4cb2 = listener4cb2;
		return nativemainbdsetListener2(nativeListener);
	}
	
	/**
	 * 发布自己的视频
	 * 
	 * @param pushUrl 推流地址
	 * @param preview 视频预览窗口
	 * @return
	 */
	public int publish(final String pushUrl, final VideoRenderer preview ) {
		Log.i(TAG, "publish, pushUrl:"+pushUrl + ",preview:"+preview + 
				"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		// The native listener is set up and the network prober started before the native publish
		// call.
		if(0==nativeListener)
			setListener(null);
		beginNetProber();
		// preview must not be null, because its nativeRender() is called here.
		return nativepublish(pushUrl, preview.nativeRender());
	}
	

	/**
	 * 取消发布视频
	 * 
	 * @return
	 */
	public int unpublish() {
		Log.i(TAG, "unpublish,"+"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		// The network probe is removed before the native unpublish. Clearing listener4cb
		// afterwards makes BroadListenerHandler pass later messages only to the base handler.
		if (null != _netProber) {
			NetworkProber.instance().unregisterReceiver(_netProber);
			_netProber = null;
		}
		int ret = nativeunpublish();
		listener4cb = null;
		Log.v(TAG, "unpublish, out:");
		return ret;
	}
	
	/**
	 * @brief 踢出会议（会议管理员用）
	 * @param reason 踢人原因
	 * @param userId 要踢出的用户ID
	 * @return
	 */
	public int kickoutUser(final int reason, final String userId) {
		Log.i(TAG, "kickoutUser, reason:"+ reason +",userId:" + userId);
		int ret = nativekickoutUser(reason,userId);
		Log.i(TAG, "kickoutUser, out:");
		return ret; 
	}
	
	/**
	 * @brief 获取当前已发布的所有VideoDevice
	 * @return List<VideoDevice>
	 */
	public List<VideoDevice> getPublishedVideos(){
		return nativegetPublishedVideos();
	}
	
	/**
	 * @brief 设置混流视频的尺寸及布局方式
	 * @param layout	布局方式
	 * @param w	宽度-px
	 * @param h	高度-px
	 * @return 出错码，见ErrorCode定义
	 */
	public int setLiveVideoTypeaSize(MixerVideoLayoutType layout,int w, int h) {
		Log.i(TAG, "setLiveVideoTypeaSize, layout:" + layout+ ",width=" + w + ",height=" + h);
		// The enum ordinal is what crosses to native code. For example, vl_manual is sent as 2.
		return nativesetLiveVideoTypeaSize(layout.ordinal(),w,h);
	}
	
	/**
	 * @brief 设置混流视频的布局方式(布局方式复制原始视频，不再裁剪原始视频画面，每路视频保持原始长宽比)
	 * @param scale	布局方式
	 * @return 出错码，见ErrorCode定义
	 */
	public int setLiveVideoScaleType(VideoRenderer.ScalingType scale){
		Log.i(TAG, "setLiveVideoScaleType, scale:" + scale);
		// This also sends an ordinal, so the order of the ScalingType values is part of the native
		// contract.
		return nativesetLiveVideoScaleType(scale.ordinal());	
	}
	
	/**
	 * @brief 设置混流视频的背景图
	 * @param background
	 * @return 出错码，见ErrorCode定义
	 */
	public int setLiveVideoBackgroud(String background){
		Log.i(TAG, "setLiveVideoBackgroud, background:" + background);
		return nativesetLiveVideoBackgroud(background);	
	}
	
	/**
	 * @brief 设置自动/手动布局的参数
	 * @param isTopdown	是否贯穿VideoView
	 * @param w	宽度-px
	 * @param h	高度-px
	 * @param x_begin	起始点x,相对原点(0,0)，要组合自动布局坐标系来使用或者手动放置各路小图像时采用
	 * @param y_begin	起始点y,相对原点(0,0)，说明同x参数
	 * @return 出错码，见ErrorCode定义
	 */
	public int autoLayoutParams(boolean isTopdown, float w, float h, float x_begin, float y_begin) {
		Log.i(TAG, "autoLayoutParams, isTopdown="+isTopdown+",x_begin="+x_begin
				+",y_begin="+y_begin+",w="+w+",h="+h);
		return nativeautoLayoutParams(isTopdown,x_begin,y_begin,w,h);
	}
	
	/**
	 * @brief 清除所有混流图像（场景,或者反复的叠浪时使用）
	 * @return
	 */
	public void clearLiveSubVideos(){
		Log.i(TAG, "clearLiveSubVideos");
		nativeclearLiveSubVideos();
	}
	
	/**
	 * @brief 设置主视频（主图像），其余视频为叠加图像  
	 * @param deviceId
	 * @return 出错码，见ErrorCode定义
	 */
	public int setLiveMainVideo(String deviceId) {
		Log.i(TAG, "setLiveMainVideo, deviceId="+deviceId);
		return nativesetLiveMainVideo(deviceId);	
	}
	
	/**
	 * @brief 指定视频绝对定位，被叠加在中心影像上
	 * @param deviceId
	 * @param zorder	优先级
	 * @param x		坐标x,说明同MainVideo布局参数
	 * @param y		坐标y,说明同MainVideo布局参数
	 * @param w		宽度-px
	 * @param h		高度-px
	 * @return 出错码，见ErrorCode定义
	 */
	public int addLiveSubVideo(String deviceId,int zorder,float x, float y, float w , float h){
		Log.i(TAG, "addLiveSubVideo, deviceId="+deviceId+",zorder="+zorder
				+",x="+x+",y="+y+",w="+w+",h="+h);
		return  nativeaddLiveSubVideo(deviceId,zorder,x,y,w,h);	
	}
	
	/**
	 * @brief 指定视频绝对定位，被叠加在中心影像上
	 * @param deviceId 设备ID
	 * @param zorder 叠加顺序
	 * @param x 坐标x,说明同MainVideo布局参数
	 * @param y 坐标y,说明同MainVideo布局参数
	 * @param w 宽度-px
	 * @param h 高度-px
	 * @return 出错码，见ErrorCode定义
	 */
	public int updateLiveSubVideo(String deviceId,int zorder,float x, float y, float w , float h) {
		Log.i(TAG, "updateLiveSubVideo, deviceId="+deviceId+",zorder="+zorder
				+",x="+x+",y="+y+",w="+w+",h="+h);
		return nativeupdateLiveSubVideo(deviceId,zorder,x,y,w,h);	
	}
	
	/**
	 * @brief 去除叠加图像
	 * @param deviceId
	 * @return
	 */
	public void removeLiveSubVideo(String deviceId) {
		Log.i(TAG, "removeLiveSubVideo, deviceId="+deviceId);
		nativeremoveLiveSubVideo(deviceId);	
	}
	
	
	@Override
	protected void dispose(){
		// The native listener is detached and the Java listener dropped before the base class
		// disposes.
		nativemainbdsetListener2(0);
		listener4cb2 = null;
		super.dispose();
	}
	protected Listener listener4cb2 = null;//listener4cb2在此类中回调处理
	
	
	@Override
	protected boolean initHandler(){
		super.initHandler();
		// The handler is built only once. Later calls keep the existing listenerHandler.
		if(null!=listenerHandler)
			return true;
		// This runs synchronously so that listenerHandler is set before initHandler returns, and
		// it is created on the engine loop thread.
		AVDEngine.runOnLoopThreadSync(new Runnable(){
			public void run() {
				initHandler_main();
			}
		});
		return true;
	}
	
	private boolean initHandler_main(){
		listenerHandler = new BroadListenerHandler();
		return true;
	}
	/**
	 * @brief 处理发布结果回调的消息处理器
	 */
	protected class BroadListenerHandler extends ListenerHandler {
		public BroadListenerHandler() {
			super();
		}
		public void handleMessage(Message msg) {
			Log.v(TAG,"handleMessage, msg:"+msg.toString());
			// When listener4cb is null, onPublishResult is skipped even if listener4cb2 is set.
			if(null==listener4cb){
				super.handleMessage(msg);
				return;
			}
			switch (msg.what)
			{
			// msg.arg1 carries the result code from ErrorCode.
			case msg_onPublishResult: // 发布结果
				if(null!=listener4cb2)
					listener4cb2.onPublishResult(msg.arg1);
				break;
			default:
				break;
				
			}
			// The base handler still receives every message, including msg_onPublishResult.
			super.handleMessage(msg);
		}
	}
}

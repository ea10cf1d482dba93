package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.videoengine.VideoCaptureAndroid;

public class MVideo extends Module {
	private static final String TAG = "MVideo";
	/**
	 * 0 means the native listener has not been created yet, or was freed by dispose.
	 */
	private long nativeListener = 0;	//callback listener model
	
	/*
	 * obtain MVideo instance
	 */
	public static MVideo getVideo(Room room) {
		return (MVideo)room.getModule(Module.Type.video);
	}
	protected MVideo(Room room){
		super(room, Module.Type.video, room.nativegetMVideo());
		Log.d(TAG, "MVideo, nativeVideo:"+nativeobj);
		// Calling setListener(null) here creates the native listener and the message handler
		// straight away. Events can then be delivered before the app registers a listener; until
		// it does, handleMessage drops them.
		setListener(null);
	}

	protected void dispose() {
		// nativeListener 0 means no native listener exists. Zeroing it and nativeobj afterwards
		// keeps a second dispose from freeing the same handle again.
		if(0 != nativeListener)nativeFreeListener(nativeListener);
		nativeListener = nativeobj = 0;
	}

	private Listener listener4cb = null;	//app's listener
	private Handler listenerHandler = null;
	private SDKListener listener4native = null;
	/*
	 * 设置回调函数
	 * 参数：listener		回调
	 * 返回值：true
	 */
	public boolean setListener(Listener listener){
		Log.d(TAG, "setListener, listener:"+listener+",listener4native="+listener4native+",listenerHandler="+listenerHandler);
		this.listener4cb = listener;
		// The native listener is created only once. Later calls just swap listener4cb, which
		// handleMessage reads on every message, so messages already queued go to the newest
		// listener.
		if(0 == nativeListener){
			initHandler();
			nativeListener = this.nativeCreateListener(this.listener4native);
			Log.d(TAG, "setListener, Create nativelistener:"+nativeListener);
		}
		Log.v(TAG, "setListener, out:");
		return true;
	}
	
	/*
	 * enum for camera type
	 */
	public enum CameraType{
		/**
		 * Native calls receive ordinal(), which is 0, 1 and 2 in this order, and
		 * nativegetCurrentCameraType returns these constants. Reordering or inserting values
		 * changes what native code sees.
		 */
		unknow,
		front,
		back
	};
	
	/*
	 * 预览本地输入设备，选择摄像头类型
	 * 参数：type		摄像头类型
	 * 	   render		要预览的视频渲染器
	 * 返回值：错误码
	 */
	public int previewLocalCamera(CameraType type, VideoRenderer render){
		Log.d(TAG, "previewLocalCamera,type:"+type);
		int ret = nativepreviewLocalCamera1(type.ordinal(), null==render?0:render.nativeRender());
		if(0==ret && null!=render){
			// The render gets the id of the camera that native reports as active, not an id
			// derived from the requested type.
			render.setVideoId(getRealLocalVideoId());	//refresh video id
		}
		return ret;
	}
	
	/*
	 * 预览本地虚拟输入设备
	 * 参数：fackDevice		拟设备对象, 用于标识拟设备
	 * 	     capturer		拟设备对应的图像捕获器
	 * 	     render			要预览的视频渲染器
	 * 返回值：错误码
	 */
	public int previewLocalCamera(Camera fackDevice, FakeVideoCapturer capturer, VideoRenderer render){
		Log.d(TAG, "previewLocalCamera,fakeDevice:"+fackDevice+",capturer="+capturer+",render="+render);
		int ret = nativepreviewLocalCamera3(fackDevice, capturer.getNativeobj(), null==render?0:render.nativeRender());
		if(0 == ret){
			//convert virtual device ID to real device ID
			String new_device_id = getRoom().createFakeDeviceID(fackDevice.getId());
			fackDevice.setId(new_device_id);
			if(null != render){//refresh video id
				render.setVideoId(new_device_id);
			}
		}
		Log.v(TAG, "previewLocalCamera, out:");
		return ret;
	}

	/*
	 * 取消预览本地输入设备
	 * 返回值：错误码
	 */
	public int unpreviewLocalCamera(){
		Log.d(TAG, "unpreviewLocalCamera,");
		return nativeunpreviewLocalCamera1();
	}

	/*
	 * 发布本地输入设备
	 * 参数：type		摄像头类型
	 * 返回值：错误码
	 */
	public int publishLocalCamera(CameraType type){
		Log.d(TAG, "publishLocalCamera,type:"+type);
		int ret = nativepublishLocalCamera1(type.ordinal());
		if(0 == ret){
			// In single-camera mode, the published local id is recorded so that unpublish
			// notifications and detachRender can map back to the real camera.
			if(getRoom().getLocalCameraSwith().isSingleCameraMode()){		//setup local device render's id
				getRoom().getLocalCameraSwith().setCurrentVideoId(getRealLocalVideoId());
			}
		}
		Log.v(TAG, "publishLocalCamera, out:");
		return ret;
	}
	
	/*
	 * 发布本地虚拟输入设备
	 * 参数：fackDevice		拟设备对象
	 * 	     capturer		拟设备对应的图像捕获器
	 * 返回值：错误码
	 */
	public int publishLocalCamera(Camera fackDevice, FakeVideoCapturer capturer){
		Log.d(TAG, "publishLocalCamera,fakeDevice:"+fackDevice+",capturer="+capturer);
		int ret = nativepublishLocalCamera3(fackDevice, capturer.getNativeobj());
		if(0 == ret){
			// On success the caller's Camera object is mutated to carry the room-generated id.
			fackDevice.setId(getRoom().createFakeDeviceID(fackDevice.getId()));	//convert virtual device ID to real device ID
		}
		Log.v(TAG, "publishLocalCamera, out:");
		return ret;
	}
	
	/*
	 * 是否已经本地设备已经发布
	 * 返回值：是否发布
	 */
	public boolean ispublishedLocalCamera(){
		// True when any published camera id belongs to this user's own devices.
		for(Camera item:this.getPublishedCameras()){
			if(isSelfDevice(item.getId()))return true;
		}
		return false;
	}
	
	/*
	 * 切换本地设备到另外一个摄像头
	 * 返回值：错误码
	 */
	public int switchToLocalCamera(){
		CameraType curType = getCurrentCameraType();
		CameraType toType;
		// Any current type other than front, including unknow, switches to front.
		if(CameraType.front == curType){	//current camera is front, switch to back
			toType = CameraType.back;
		}else{
			toType = CameraType.front;
		}
		return this.switchToLocalCamera(toType);
	}
	
	private String getRealLocalVideoId(){	//get current active local video device id
		// Maps the type that native reports as current to that camera's device id.
		return nativegetLocalCameraIdByType(nativegetCurrentCameraType().ordinal());
	}

	/*
	 * 切换本地设备到指定类型的摄像头
	 * 参数：toType		切换到另外一个摄像头
	 * 返回值：错误码
	 */
	public int switchToLocalCamera(CameraType toType){
		Log.d(TAG, "switchLocalCamera, toType:"+toType);
		boolean to4Front = toType==CameraType.front;
		// The render is looked up before switching, while it is still registered under the current
		// local id.
		VideoRenderer render = getRoom().getLocalCameraSwith().getLocalVideoRender();	//get local render to notify it
		int ret = nativeswitchToLocalCamera1(toType.ordinal());
		// Only a front camera is mirrored; the mirror flag changes only after a successful switch.
		if(0==ret && null != render){//set mirror after switch
			render.setMirror(to4Front);
		}
		Log.v(TAG, "switchToLocalCamera, out");
		return ret;
	}
	
	/*
	 * get type of current front/back camera
	 */
	public CameraType getCurrentCameraType(){
		return nativegetCurrentCameraType();
	}

	/*
	 * 取消发布本地设备
	 * 返回值：错误码
	 */
	public int unpublishLocalCamera(){
		Log.d(TAG, " unpublishLocalCamera");
		int ret = this.nativeunpublishLocalCamera1();
		Log.v(TAG, "unpublishLocalCamera, out");
		return ret;
	}
	
	/*
	 * 预览本地设备，选择摄像头设备
	 * 参数：deviceId		摄像头id字符串
	 * 	   render		要预览的视频渲染器
	 * 返回值：错误码
	 */
	public int previewLocalCamera(String deviceId, VideoRenderer render){
		int ret = nativepreviewLocalCamera2(deviceId, null==render?0:render.nativeRender());
		if(0==ret && null != render){//setup video id
			render.setVideoId(deviceId);
		}
		return ret;
	}

	/*
	 * 取消预览本地输入设备
	 * 参数：deviceId		摄像头id字符串
	 * 返回值：错误码
	 */
	public int unpreviewLocalCamera(String deviceId){
		return nativeunpreviewLocalCamera2(deviceId);
	}

	/*
	 * 发布本地输入设备
	 * 参数：device		摄像头对象
	 * 返回值：错误码
	 */
	public int publishLocalCamera(Camera device){
		Log.v(TAG, "publishLocalCamera, device="+device.toString());
		int ret = nativepublishLocalCamera2(device);
		if(0==ret && getRoom().getLocalCameraSwith().isSingleCameraMode()){
			getRoom().getLocalCameraSwith().setCurrentVideoId(getRealLocalVideoId());
		}
		Log.v(TAG, "publishLocalCamera, out");
		return ret;
	}

	/*
	 * 取消发布本地设备
	 * 参数：deviceId		设备id
	 * 返回值：错误码
	 */
	public int unpublishLocalCamera(String deviceId){
		Log.v(TAG, "unpublishLocalCamera, deviceId="+deviceId);
		// The current local id is cleared before the native unpublish, regardless of what that
		// call returns.
		if(getRoom().getLocalCameraSwith().isSingleCameraMode())getRoom().getLocalCameraSwith().setCurrentVideoId(null);
		int ret = nativeunpublishLocalCamera2(deviceId); 
		Log.v(TAG, "unpublishLocalCamera, out");
		return ret;
	}

	/*
	 * 切换本地设备到另外一个摄像头
	 * 参数：fromDeviceId		旧的id
	 * 	    toDeviceId		新的id
	 * 返回值：错误码
	 */
	public int switchLocalCamera(String fromDeviceId, String toDeviceId){
		return nativeswitchLocalCamera2(fromDeviceId, toDeviceId);
	}
	
	/*
	 * 判断本地设备是否已经发布
	 * 参数：deviceId	设备id
	 * 返回值：是否发布
	 */
	public boolean isCameraPublished(String deviceId){
		return nativeisCameraPublished(deviceId);
	}

	/*
	 * 判断本地设备是否已经发布
	 * 参数：type	摄像头类型
	 * 返回值：是否发布
	 */
	public boolean isCameraPublished(CameraType type){
		// The type is turned into a local device id through native code before the check.
		return nativeisCameraPublished(nativegetLocalCameraIdByType(type.ordinal()));
	}

	/*
	 * 判断设备是否已经订阅
	 * 参数：type	摄像头类型
	 * 返回值：是否订阅
	 */
	public boolean isCameraSubscribed(CameraType type){
		return nativeisCameraSubscribed(nativegetLocalCameraIdByType(type.ordinal()));
	}

	/*
	 * 判断远程设备是否已经订阅
	 * 参数：deviceId	设备id
	 * 返回值：是否订阅
	 */
	public boolean isCameraSubscribed(String deviceId){
		return nativeisCameraSubscribed(deviceId);
	}

	/*
	 * 获取本地的摄像头列表
	 * 返回值：本地的摄像头列表
	 */
	public List<Camera> getLocalCameras(){
		return nativegetLocalCameras();
	}
	
	/*
	 * 获取本地摄像头
	 * 参数：type	摄像头类型
	 * 返回值：摄像头对象
	 */
	public Camera getCamera(CameraType type){
		return nativegetCamera(nativegetLocalCameraIdByType(type.ordinal()));
	}
	/*
	 * 获取摄像头
	 * 参数：id	设备ID
	 * 返回值：摄像头对象
	 */
	public Camera getCamera(String id){
		return nativegetCamera(id);
	}
	
	/*
	 * 获取本地摄像头设备所支持的分辩率列表
	 * 参数：id	设备ID
	 * 返回值：设备所支持的分辩率列表
	 */
	public List<CameraCapability> getCameraCapability(String id){
		return nativegetCameraCapability(id);
	}
	
	/*
	 * 获取本地摄像头设备所支持的分辩率列表
	 * 参数：CameraType	摄像头类型
	 * 返回值：设备所支持的分辩率列表
	 */
	public List<CameraCapability> getCameraCapabilities(CameraType type) {
		Log.d(TAG, "getCameraCapabilities, type:"+type);
		return nativegetCameraCapability(nativegetLocalCameraIdByType(type.ordinal()));
	}
	
	/*
	 * 设置本地摄像头设备抓取图像分辩率
	 * 参数：id	设备ID
	 * 	     cap	设备所支持的分辩率
	 */
	public int setCaptureCapability(String id, CameraCapability cap){
		return nativesetCaptureCapability(id, cap);
	}

	/*
	 * 设置本地摄像头设备抓取图像分辩率
	 * 参数：type	摄像头类型
	 * 	     cap	设备所支持的分辩率
	 */
	public int setCaptureCapability(CameraType type, CameraCapability cap){
		Log.d(TAG, "setCaptureCapability, type:"+type+",cap:"+cap);
		return nativesetCaptureCapability(nativegetLocalCameraIdByType(type.ordinal()), cap);
	}

	/*
	 * 远程命令：发布摄像头
	 * 参数：camera		远程设备对象
	 * 返回值：错误码
	 */
	public int remotecmdPublishCamera(Camera camera){
		Log.d(TAG, "publishRemoteCamera, deviceId:"+camera.getId());
		return nativeremotecmdPublishCamera(camera);
	}
	
	/*
	 * 远程命令：取消发布摄像头
	 * 参数：deviceId		远程设备id
	 * 返回值：错误码
	 */
	public int remotecmdUnpublishCamera(String deviceId){
		Log.d(TAG, "unpublishRemoteCamera, deviceId:"+deviceId);
		return nativeremotecmdUnpublishCamera(deviceId);
	}
	
	/*
	 * 发送摄像头数据
	 * 参数：deviceId		摄像头id
	 * 	     flag			附加标志
	 * 	     data			摄像头携带自定义数据
	 * 返回值：错误码
	 */
	public int updateCameraData(String deviceId, int flag, String data){
		return nativeupdateCameraData(deviceId, flag, data);
	}
	
	/*
	 * 获取远程与会者的摄像头列表
	 * 参数：userId		用户id
	 * 返回值：远程摄像头列表
	 */
	public List<Camera> getRemoteCameras(String userId){
		Log.d(TAG, "getCameraIdByUserId, userId:"+userId);
		return nativegetRemoteCameras(userId);
	}
	
	/*
	 * 获取已经发布的摄像头列表
	 * 返回值：发布的摄像头列表
	 */
	public List<Camera> getPublishedCameras(){
		Log.d(TAG, "getPublishedCameras");
		List<Camera> ret = nativegetPublishedCameras();
		Log.v(TAG, "getPublishedCameras, out");
		return ret;
	}

	/*
	 * 获取已经订阅的摄像头列表
	 * 返回值：订阅的摄像头列表
	 */
	public List<Camera> getSubscribedCameras(){
		Log.d(TAG, "getSubscribedCameras");
		return nativegetSubscribedCameras();
	}
	
	/*
	 * 订阅摄像头
	 * 参数：deviceId		远程摄像头id
	 * 返回值：错误码
	 * 回调： onSubscribeResult
	 */
	public int subscribe(String deviceId){
		Log.d(TAG, "subscribe, deviceId:"+deviceId);
		int ret = nativesubscribe(deviceId);
		Log.v(TAG, "subscribe, out");
		return ret;
	}
	
	/*
	 * 取消订阅摄像头
	 * 参数：deviceId		远程摄像头id
	 * 返回值：错误码
	 * 回调： onUnsubscribeResult()
	 */
	public int unsubscribe(String deviceId){
		Log.d(TAG, "unsubscribe, deviceId:"+deviceId);
		int ret = nativeunsubscribe(deviceId);
		Log.v(TAG, "unsubscribe, out");
		return ret;
	}
	//local device 分发
	
	protected static class LocalCameraSwitch{
		private String frontLocalVideoId = null;
		private String currpLocalVideoId = null;
		private boolean issingleCamera = true;
		/**
		 * Duplicates are possible; removeRender(VideoRenderer) removes only the first match.
		 */
		private List<VideoRenderer> renders = new LinkedList<VideoRenderer>();
		private MUserManager usermgt;
		public LocalCameraSwitch(Room room){
			this.usermgt = MUserManager.getUserManager(room);
			// Single-camera mode is on only when the engine option equals "true", ignoring case.
			issingleCamera = AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback).equalsIgnoreCase("true");
		}

		public void setFrontVideoId(String videoId){
			frontLocalVideoId = videoId;
		}

		public void setCurrentVideoId(String videoId){
			currpLocalVideoId = videoId;
		}

		public String getCurrentVideoId(){
			return currpLocalVideoId;
		}
		
		public boolean isSingleCameraMode(){
			return this.issingleCamera;
		}
		
		public boolean hasFrontId(){
			return null != this.frontLocalVideoId;
		}
		
		public boolean isFrontCamera(String device_id){
			if(null == frontLocalVideoId)return false;
			return frontLocalVideoId.equals(device_id);
		}
		
		public boolean isSelfDevice(String device_id){
			return usermgt.isSelfDevice(device_id);
		}

		public void addRender(VideoRenderer render){
			this.renders.add(render);
		}
		
		public void removeRender(VideoRenderer render){
			this.renders.remove(render);
		}
		
		public VideoRenderer removeRender(String videoId){
			VideoRenderer ret = null;
			// For a local device with a recorded current id, the render under that id is removed
			// rather than one under videoId. In single-camera mode the render's id is refreshed to
			// the active camera, so the passed id may no longer match.
			if(isSelfDevice(videoId) && null != this.currpLocalVideoId){
				ret = this.getRender(this.currpLocalVideoId);
			}else{
				ret = this.getRender(videoId);
			}
			
			if(null != ret){
				renders.remove(ret);
			}
			
			return ret;
		}
		
		public VideoRenderer getRender(String videoId){
			// A null id matches no render.
			if(null == videoId)return null;
			
			for(VideoRenderer item:this.renders){
				if(videoId.equals(item.getVideoId())){
					return item;
				}
			}
			return null;
		}
		
		public VideoRenderer getLocalVideoRender(){
			return this.getRender(this.currpLocalVideoId);
		}

	}
	
	/*
	 * 将render附加到视频
	 * 参数：deviceId	目标视频id
	 * 	    render		视频渲染器
	 * 返回值：错误码
	 */
	public int attachRender(String deviceId, VideoRenderer render){
		Log.d(TAG, "attachRender, deviceId:"+deviceId+",render:"+render);
		// A null render returns 1008 without touching the registry or native code.
		if(null == render){
			Log.e(TAG, "attachRender, invalid render");
			return 1008;
		}
		
		LocalCameraSwitch cameraSwitch = getRoom().getLocalCameraSwith();
		if(isSelfDevice(deviceId)){//Local device 
			// The front camera id is looked up once, on the first local attach, and cached for
			// mirroring decisions.
			if(!cameraSwitch.hasFrontId()){
				Camera front_device = this.getCamera(CameraType.front);
				if(null != front_device){
					cameraSwitch.setFrontVideoId(front_device.getId());
				}
			}
			render.setMirror(cameraSwitch.isFrontCamera(deviceId));
		}
		
		//setup deviceID
		render.setVideoId(deviceId);
		
		//setup the mapping item
		cameraSwitch.addRender(render);

		int ret = nativeattachRender(deviceId, render.nativeRender());
		Log.v(TAG, "attachRender, out");
		return ret;
	}
	
	/*
	 * 卸载视频的render
	 * 参数：deviceId	目标视频id
	 * 返回值：错误码
	 */
	public int detachRender(String deviceId) {
		Log.d(TAG, "detachRender, deviceId:"+deviceId);
		VideoRenderer render = this.getRoom().getLocalCameraSwith().removeRender(deviceId);
		// 1011 means no registered render matched the id, so nothing native is called.
		if(null == render){
			return 1011;
		}
		// With its id cleared, getRender can no longer match this render.
		render.setVideoId(null);
		
		int ret = nativedetachRender2(render.nativeRender());
		
		Log.v(TAG, "detachRender, out");
		
		return ret;
	}

	/*
	 * 卸载视频的render
	 * 参数：render	视频渲染器
	 * 返回值：错误码
	 */
	public int detachRender(VideoRenderer render) {
		Log.d(TAG, "detachRender, render:"+render);
		if(null == render){
			return 1008;
		}
		// The native detach runs even if the render was not in the registry.
		this.getRoom().getLocalCameraSwith().removeRender(render);
		render.setVideoId(null);
		
		int ret = nativedetachRender2(render.nativeRender());
		
		Log.v(TAG, "detachRender, out");
		
		return ret;
	}
	
    //////////////////////////////////////////////////////////////////
	// native methods to implemented
	private native long nativeCreateListener(Listener listener);
	
	private native void nativeFreeListener(long listenerHandle);
	private native int nativepreviewLocalCamera1(int type, long renderHandle);
	private native int nativeunpreviewLocalCamera1();
	private native int nativepublishLocalCamera1(int type);
	private native int nativeunpublishLocalCamera1();
	private native int nativeswitchToLocalCamera1(int type);
	private native String nativegetLocalCameraIdByType(int type);
	private native CameraType nativegetCurrentCameraType();
	
	private native int nativepreviewLocalCamera2(String deviceId, long renderHandle);
	private native int nativeunpreviewLocalCamera2(String deviceId);
	private native int nativepublishLocalCamera2(Camera fackDevice);
	private native int nativeunpublishLocalCamera2(String deviceId);
	private native int nativeswitchLocalCamera2(String fromDeviceId, String toCamId);
	private native boolean nativeisCameraPublished(String deviceId);
	private native boolean nativeisCameraSubscribed(String deviceId);
	
	private native int nativepreviewLocalCamera3(Camera fackDevice, long capturerHandle, long renderHandle);
	private native int nativepublishLocalCamera3(Camera fackDevice, long capturerHandle);
	private native Camera nativegetCamera(String deviceId);
	private native List<Camera> nativegetLocalCameras();
	private native List<CameraCapability> nativegetCameraCapability(String deviceId);
	private native int nativesetCaptureCapability(String deviceId, CameraCapability cap);
	private native int nativeremotecmdPublishCamera(Camera camera);
	private native int nativeremotecmdUnpublishCamera(String deviceId);
	private native int nativeupdateCameraData(String deviceId, int flag, String data);
	private native List<Camera> nativegetRemoteCameras(String userId);
	private native List<Camera> nativegetPublishedCameras();
	private native List<Camera> nativegetSubscribedCameras();
	private native int nativesubscribe(String deviceId);
	private native int nativeunsubscribe(String deviceId);

	private native int nativeattachRender(String deviceId, long renderHandle);
	private native int nativedetachRender1(String deviceId);
	private native int nativedetachRender2(long renderHandle);
	private native int nativesetVideoMixerListener(long renderHandle);
	private native int nativesetMixerMainVideo(String deviceId);
	private native int nativesetMixerVideoSize(int width, int height, String background);
	private native int nativeaddMixerOverlayVideo(String deviceId, int zorder, float x, float y, float width, float hight);
	private native int nativeaddMixerOverlayVideoPixel(String deviceId, int zorder, int x, int y, int width, int hight);
	private native int nativeupdateMixerOverlayVideo(String deviceId, int zorder, float x, float y, float width, float hight);
	private native int nativeupdateMixerOverlayVideoPixel(String deviceId, int zorder, int x, int y, int width, int hight);
	private native int nativeremoveMixerOverlayVideo(String deviceId);
	private native int nativeclearMixerVideos();
	private native CameraCapability nativegetRealCaptureCapability();
	private native int nativesetVideoBitrate(String deviceId, int min,int max);

	
	/*
	 * Thread handler methods
	 */
	private boolean initHandler(){
			// listener4native must exist before nativeCreateListener receives it, so it is created
			// first.
			if(null == listener4native)listener4native = new SDKListener();
			if(null != listenerHandler)return true;
			
            // A Handler built with no Looper argument binds to the Looper of the thread that
            // constructs it. Building it inside this Runnable makes every listener callback run on
            // the engine loop thread.
            AVDEngine.runOnLoopThreadSync(new Runnable() {
				@Override
				public void run() {
					initHandler_main();
				}
			});
            
            return true;
	}
	
	private boolean initHandler_main(){
		this.listenerHandler = new Handler(){
			@Override
			public void handleMessage(Message m) {
				Log.v(TAG, "handleMessage, msg:"+m.toString());
				// With no app listener set, the message is consumed and ignored.
				if(null == listener4cb){
					super.handleMessage(m);
					return;
				}
				
				switch(m.what){
				case msg_onCameraStatusNotify:
					// arg1 carries the DeviceStatus ordinal packed in onCameraStatusNotify, so
					// that enum's order must match on both sides.
					listener4cb.onCameraStatusNotify(Device.DeviceStatus.values()[m.arg1], (String)m.obj);
					break;
				case msg_onCameraDataNotify:
					// These Bundle keys must stay identical to the ones written in obtainMessage.
					listener4cb.onCameraDataNotify(m.getData().getInt("level"), m.getData().getString("description"), m.getData().getString("fromId"));
					break;
				case msg_onPublishCameraNotify:
					listener4cb.onPublishCameraNotify((Camera)m.obj);
					break;
				case msg_onUnpublishCameraNotify:{
					Camera notify_device = (Camera)m.obj;
					if(null == notify_device)break;
					LocalCameraSwitch camerah = getRoom().getLocalCameraSwith();
					// In single-camera mode, the id in the notification may differ from the id
					// stored as current. When they differ, the app is told about the camera for
					// the stored id. The stored id is cleared in both cases, so the next publish
					// sets it afresh.
					if(isSelfDevice(notify_device.getId()) && camerah.isSingleCameraMode()){	//self device 删除
						String realPublishedDeviceId = camerah.getCurrentVideoId();
						if(null != realPublishedDeviceId && !realPublishedDeviceId.equals(notify_device.getId())){
							notify_device = getCamera(realPublishedDeviceId);
						}
						camerah.setCurrentVideoId(null);//clear local video id
					}
					listener4cb.onUnpublishCameraNotify(notify_device);
				}
					break;
				case msg_onSubscribeResult:
					listener4cb.onSubscribeResult(m.arg1, (String)m.obj);
					break;
				case msg_onUnsubscribeResult:
					listener4cb.onUnsubscribeResult(m.arg1, (String)m.obj);
					break;
				case msg_onPublishLocalResult:
					listener4cb.onPublishLocalResult(m.arg1, (String)m.obj);
					break;
				case msg_onUnpublishLocalResult:
					listener4cb.onUnpublishLocalResult(m.arg1, (String)m.obj);
					break;
				}
				
				super.handleMessage(m);
			}
		};
		
		return true;
	}

	
	/**
	 * 回调接口
	 */
	public interface Listener{
		void onCameraStatusNotify(Device.DeviceStatus status, String deviceId);
		
		void onCameraDataNotify(int flag, String notify_info, String fromId);

		void onPublishCameraNotify(Camera camera);
		
		void onUnpublishCameraNotify(Camera camera);
		
		void onSubscribeResult(int errorCode, String deviceId);
		
		void onUnsubscribeResult(int errorCode, String deviceId);
		
		void onPublishLocalResult(int errorCode, String deviceId);
		
		void onUnpublishLocalResult(int errorCode, String deviceId);
	};
	
	public interface MixerDataListener{
		void onVideoSize(int width, int height);
		void onVideoData(long timestamp, byte[] data, int length);
	}
	

	private static final int msg_onCameraStatusNotify = 0x01;
	private static final int msg_onCameraDataNotify = 0x02;
	private static final int msg_onPublishCameraNotify = 0x03;
	private static final int msg_onUnpublishCameraNotify = 0x04;
	private static final int msg_onSubscribeResult = 0x05;
	private static final int msg_onUnsubscribeResult = 0x06;
	private static final int msg_onPublishLocalResult = 0x07;
	private static final int msg_onUnpublishLocalResult = 0x08;

	/**
	 * Turns each native callback into a Message on listenerHandler, so the app listener runs on
	 * the handler's thread. Callbacks that arrive before the handler exists are dropped.
	 */
	private class SDKListener implements Listener{
		public SDKListener(){}

		@Override
		public void onCameraStatusNotify(Device.DeviceStatus status, String deviceId) {
			if(null == listenerHandler)return;
			// The status enum travels as its ordinal in arg1 and is decoded with values() in
			// handleMessage.
			Message m = Message.obtain(listenerHandler, msg_onCameraStatusNotify, status.ordinal(), 0, deviceId);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onCameraDataNotify(int flag, String data, String fromId) {
			if(null == listenerHandler)return;
			Message m = obtainMessage(msg_onCameraDataNotify, flag, data, fromId);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onPublishCameraNotify(Camera camera) {
			if(null == listenerHandler)return;
			Message m = Message.obtain(listenerHandler, msg_onPublishCameraNotify, camera);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onUnpublishCameraNotify(Camera camera) {
			if(null == listenerHandler)return;
			Message m = Message.obtain(listenerHandler, msg_onUnpublishCameraNotify, camera);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onSubscribeResult(int errorCode, String deviceId) {
			if(null == listenerHandler)return;
			Message m = Message.obtain(listenerHandler, msg_onSubscribeResult, errorCode, 0, deviceId);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onUnsubscribeResult(int errorCode, String deviceId) {
			if(null == listenerHandler)return;
			Message m = Message.obtain(listenerHandler, msg_onUnsubscribeResult, errorCode, 0, deviceId);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onPublishLocalResult(int errorCode, String deviceId) {
			if(null == listenerHandler)return;
			Message m = Message.obtain(listenerHandler, msg_onPublishLocalResult, errorCode, 0, deviceId);
			listenerHandler.sendMessage(m);
		}

		@Override
		public void onUnpublishLocalResult(int errorCode, String deviceId) {
			if(null == listenerHandler)return;
			Message m = Message.obtain(listenerHandler, msg_onUnpublishLocalResult, errorCode, 0, deviceId);
			listenerHandler.sendMessage(m);
		}
	};
	
	/**
	 * One int plus two strings do not fit arg1, arg2 and obj, so they travel in a Bundle under
	 * fixed keys.
	 */
	private Message obtainMessage(int msg, int i, String s1, String s2) {
		Message m = Message.obtain(this.listenerHandler);
		m.what = msg;
		Bundle d = new Bundle();
		d.putInt("level", i);
		d.putString("description", s1);
		d.putString("fromId", s2);
		m.setData(d);
		return m;
	}

	/**
	 * 摄像头设备类
	 */
	public static class Camera extends VideoDevice{
		private CameraType type;
		protected Camera(String id, String name, int caps,
			String description, Device.DeviceStatus status, int pid, int vid) {
			super(id, name, caps, description, status, pid, vid);
			// Only this constructor sets type; the public one leaves it null.
			type = CameraType.unknow;
		}
		
		public Camera(String id, String name){
			super(id, name, 0, "", Device.DeviceStatus.ready, 0,0);
		}
		
		public CameraType getCameraType(){
			return type;
		}
		
		public String toString(){
			return "Camera:"+super.toString()+",type="+type;
		}
	}
	
	/**
	 * 分辩率对象
	 */
	public static class CameraCapability{
		private int width = 320;
		private int height = 240;
		private int maxFPS = 10;
		
		public CameraCapability(int width, int height, int maxFPS){
			this.width = width;
			this.height = height;
			this.maxFPS = maxFPS;
		}

		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @param width the width to set
		 */
		public void setWidth(int width) {
			this.width = width;
		}

		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * @param height the height to set
		 */
		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * @return the maxFPS
		 */
		public int getMaxFPS() {
			return maxFPS;
		}

		/**
		 * @param maxFPS the maxFPS to set
		 */
		public void setMaxFPS(int maxFPS) {
			this.maxFPS = maxFPS;
		}
		
		public boolean equals(Object obj){
			// obj must be a CameraCapability or null. Null returns false, and any other type
			// throws ClassCastException. Two capabilities are equal only when width, height and
			// maxFPS all match.
			CameraCapability cap = (CameraCapability)obj;
			if(null == cap)return false;
			return cap.getWidth() == getWidth() && cap.getHeight() == getHeight() && cap.getMaxFPS() == getMaxFPS();
		}
		
		public String toString(){
			return "Capability:w="+width+",h="+height+",fps="+maxFPS;
		}
	}
	//获取android相机
	public android.hardware.Camera getAndroidCamera() {
		return VideoCaptureAndroid.getAndroidCamera();
	}
	
	//获取real capture capability 
	public CameraCapability getCurrentRealCaptureCapability() {
		CameraCapability ret = this.nativegetRealCaptureCapability();
		// Logs the capability native reports as in use, which can differ from what
		// setCaptureCapability asked for.
		Log.d(TAG, "getRealCaptureCapability, cap:"+ret.toString());
		return ret;
	}
	
	//设置视频码率
	public int setVideoBitrate(String deviceId, int min, int max) {
		Log.d(TAG, "setVideoBitrate, deviceId="+deviceId+",min:"+min+",max:"+max);
		return this.nativesetVideoBitrate(deviceId, min, max);
	}

	/////////////////////////////////////////////////////////////
	//adjust video data format
	protected void updateMixerDataColorFormat(int format){
		Log.i(TAG, "updateMixerDataColorFormat, format:"+format);
		mVideoColorFormat = format;
	}
	/**
	 * Only one mixer sink is active at a time, either this listener wrapper or a render from
	 * setMixerDataRender.
	 */
	public int setMixerDataListener(MixerDataListener listener){
		//check if listener can be support
		Log.i(TAG, "setMixerDataListener, mixRenderer:"+mixListener+",cb:"+listener);
		// Null removes the sink: the wrapper render is disposed and native is given handle 0.
		if(null == listener){
			if(null != mixListener)mixListener.dispose();
			mixListener = null;
			this.cb2listener = null;
			return this.nativesetVideoMixerListener(0);
		}
		
		// The color format is re-read from the room option every time a non-null listener is
		// passed.
		mVideoColorFormat = getRoom().getIntOption(Room.Option.ro_video_mixerdata_callback_format);
		Log.i(TAG, "setMixerDataListener, mVideoColorFormat:"+mVideoColorFormat);
		if(null == mixListener){
			cb2listener = new Cb2Listener(listener);
			mixListener = new VideoRenderer(cb2listener);
			return this.nativesetVideoMixerListener(mixListener.nativeRender());
		}else if(cb2listener != mixListener.getCallbacks()) {
			Log.e(TAG, "setMixerDataListener, has mixListener and not same as cb, cann't set new Listener.");
			return 1015;
		}
		return 0;
		
	}
	
	private VideoRenderer mixListener;
	private Cb2Listener cb2listener;
	private class Cb2Listener implements VideoRenderer.Callbacks{
		private MixerDataListener outcb;
		private long mPresentTimeUs;
		private byte[] cbbuff;
		public Cb2Listener(MixerDataListener cb){
			this.outcb = cb;
		}
		
		@Override
		public void setSize(int width, int height) {
			if(null != this.outcb)this.outcb.onVideoSize(width, height);
		}

		@Override
		public void renderFrame(VideoRenderer.I420Frame frame) {
			if(null != this.outcb){
				// The buffer is sized once from the first frame's dataLength and reused. The same
				// array goes to every onVideoData call, so receivers must copy it if they keep the
				// data.
				if(null == cbbuff){
					Log.i(TAG, "renderFrame: first frame recevied.");
					cbbuff = new byte[frame.dataLength()];
				}
				frame.copyToArray(cbbuff, mVideoColorFormat);
				this.outcb.onVideoData(frame.pts, cbbuff, cbbuff.length);
			}
		}
	}

	//adjust video data format
	private int mVideoColorFormat = FakeVideoCapturer.FourccType.ft_I420.ordinal();

	//internal video data rendering	
	public int setMixerDataRender(VideoRenderer render){
		Log.i(TAG, "setMixerDataRender, mixRenderer:"+mixListener+",render:"+render);
		if(null == render){
			// Clearing here does not dispose the render or reset cb2listener.
			mixListener = null;
			return this.nativesetVideoMixerListener(0);
		}
		
		if(null == mixListener){
			mixListener = render;
			return this.nativesetVideoMixerListener(render.nativeRender());
		}else if(render != mixListener) {
			Log.e(TAG, "setMixerDataRender, has mixListener, cann't set new Listener.");
			return 1015;
		}else{
			return 0;
		}
	}

	//set main video
	public int setMixerMainVideo(String deviceId) {
		Log.d(TAG, "setMixerMainVideo, deviceId:"+deviceId);
		return nativesetMixerMainVideo(deviceId);
	}

	//set output video size and background
	public int setMixerVideoSize(int width, int height, String backgroud) {
		Log.d(TAG, "setMixerVideoSize, width:"+width+",height="+height+",background:"+backgroud);
		return this.nativesetMixerVideoSize(width, height, backgroud);
	}

	//add overlay video
	public int addMixerOverlayVideo(String deviceId, int zorder, float px, float py, float width, float height) {
		Log.d(TAG, "addMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zorder+",x:"+px+",y:"+py+",w:"+width+",h:"+height);
		return this.nativeaddMixerOverlayVideo(deviceId, zorder, px, py, width, height);
	}

	//add overlay video
	public int addMixerOverlayVideoPixel(String deviceId, int zorder, int px, int py, int width, int height) {
		Log.d(TAG, "addMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zorder+",x:"+px+",y:"+py+",w:"+width+",h:"+height);
		return this.nativeaddMixerOverlayVideoPixel(deviceId, zorder, px, py, width, height);
	}

	//update overlay video
	public int updateMixerOverlayVideo(String deviceId, int zorder, float px, float py, float width, float height) {
		Log.d(TAG, "updateMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zorder+",x:"+px+",y:"+py+",w:"+width+",h:"+height);
		return this.nativeupdateMixerOverlayVideo(deviceId, zorder, px, py, width, height);
	}

	//update overlay video
	public int updateMixerOverlayVideoPixel(String deviceId, int zorder, int px, int py, int width, int height) {
		Log.d(TAG, "updateMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zorder+",x:"+px+",y:"+py+",w:"+width+",h:"+height);
		return this.nativeupdateMixerOverlayVideoPixel(deviceId, zorder, px, py, width, height);
	}

	//delete overlay video
	public int removeOverlayVideo(String deviceId) {
		Log.d(TAG, "removeOverlayVideo, deviceId:"+deviceId);
		return this.nativeremoveMixerOverlayVideo(deviceId);
	}

	//clear all added videos
	public int clearMixerVideos() {
		Log.d(TAG, "clearMixerVideos,");
		return this.nativeclearMixerVideos();
	}

	
}

/*
 * Wraps a room's native video module for camera preview, publish and subscribe, renderer
 * attachment and video mixing. Most public methods log and forward to a native method, returning
 * an int code where 0 means success. Native events arrive at the inner SDKListener, which packs
 * each into a Message for a Handler created through AVDEngine.runOnLoopThreadSync, and that
 * Handler calls the user's Listener. Renderer bookkeeping and the single-camera "current local
 * video id" live in the room's LocalCameraSwitch, which publish, unpublish, attach, detach and the
 * unpublish notification all read or update. Mixer output goes either to a caller's VideoRenderer
 * or through Cb2Listener, which copies each frame into a byte array for a MixerDataListener.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.videoengine.VideoCaptureAndroid;

public class MVideo extends Module {
	
	private static final String TAG="MVideo";
	/**
	 * Handle returned by nativeCreateListener; 0 means none exists. It is created at most once, in
	 * setListener, and released in dispose.
	 */
	private long nativeListener=0;
	/**
	 * Read afresh by handleMessage for every message, so replacing it takes effect for the next
	 * message handled; while null, messages are dropped.
	 */
	private Listener listener4cb=null;//用户设置的回调
	/**
	 * Created once by initHandler_main; every SDKListener method returns early while it is still
	 * null, so events arriving before then are lost.
	 */
	private Handler listenerHandler=null;//派发回调消息
	/**
	 * The object handed to native code as its listener; created lazily in initHandler and kept for
	 * the life of this module.
	 */
	private MVideo.SDKListener listener4native=null;//传给native层的回调
	/**
	 * The single renderer that receives mixer output, whether supplied through setMixerDataRender
	 * or built by setMixerDataListener; null means no mixer output is delivered.
	 */
	private VideoRenderer mixListener;//视频回调渲染
	
	public static MVideo getVideo(Room room){
		// The cast assumes the module the room registered under Type.video is an MVideo.
		return (MVideo) room.getModule(Type.video);
	}
	
	/**
	 * 摄像头的信息
	 */
	public static class Camera extends VideoDevice{
		/**
		 * The protected constructor sets this to unknow; the public one leaves it null, so
		 * getCameraType can return null for cameras built that way.
		 */
		private CameraType type;
		protected Camera(String id, String name, int level, String description, Device.DeviceStatus status, int width,int height){
			super(id, name, level, description, status,width,height);
			type = CameraType.unknow;
		}
		public Camera(String id, String name){
			// Level 0, an empty description, status ready and a 0x0 size; the fake-device publish
			// and preview calls later replace this object's id.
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
	 * Only ordinal() is passed to native code, so the declaration order gives the values: unknow
	 * is 0, front is 1, back is 2. Reordering the constants changes what native code receives.
	 */
	public enum CameraType{
		unknow,front,back,
	}
	
	/**
	 * 设置自动旋转角度，Android特有
	 * @param on
	 */
	public static void setAutoRotation(boolean on){
		// The method is static and sets state in VideoCaptureAndroid, so it is not tied to any
		// room or MVideo instance.
		Tlog.i(TAG, "setAutoRotation:"+on);
		VideoCaptureAndroid.setAutoRotation(on);
	}
	
	public static boolean isAutoRotation(){
		return VideoCaptureAndroid.getAutoRotation();
	}
	
	/**
	 * The field initializers are overwritten by the only constructor, so every instance holds the
	 * values passed to it.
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
		
		public int getWidth(){
			return width;
		}
		public void setWidth(int width){
			this.width = width;
		}
		public int getHeight(){
			return height;
		}
		public void setHeight(int height){
			this.height = height;
		}
		public int getMaxFPS(){
			return maxFPS;
		}
		public void setMaxFPS(int maxFPS){
			this.maxFPS = maxFPS;
		}
		
		public boolean equals(Object o){
			// A null argument passes the cast and reaches the null check, giving false; an object
			// of another type makes the cast throw ClassCastException.
			CameraCapability cap = (CameraCapability)o;
			if (null == cap)
			{
				return false;
			}
			// Two capabilities are equal only when width, height and maxFPS all match, for example
			// 640x480 at 15 fps against 640x480 at 15 fps.
			return (cap.getWidth() == getWidth() //
					&& cap.getHeight() == getHeight() //
					&& cap.getMaxFPS() == getMaxFPS());
		}
		
		public String toString(){
			return "Capability:"+"w="+width+",h="+height+",fps="+maxFPS;
		}
	}
	
	protected MVideo(Room room) {
		// The native handle comes from the room and is stored by Module as nativeobj, which the
		// native methods below act on.
		super(room,Type.video,room.nativegetMVideo());
		Tlog.d(TAG, "MVideo, nativeVideo:"+nativeobj);
		// Calling setListener with null here creates the handler and the native listener at
		// construction time, so native events are dispatched from the start and dropped until a
		// user listener is set.
		setListener(null);
	}
	
	@Override
	protected void dispose(){
		// Freeing only a non-zero handle and then zeroing it makes a repeated dispose skip the
		// native free.
		if (0!=nativeListener){
			nativeFreeListener(nativeListener);
		}
		nativeListener = 0;
		nativeobj=0;
	}
	
	/**
	 * 设置视频模块的协议处理回调。
	 * 只有先调用本函数，才能正常接收响应的回调。
	 * 
	 * @param listener 设置为null可以清理模块的回调设置，此时将不再收到本模块的回调，
	 * 除非再有新的回调设置。
	 */
	public boolean setListener(Listener listener){
		Tlog.d(TAG, "setListener, listener:"+listener+",listener4native="
				+listener4native+",listenerHandler="+listenerHandler);
		this.listener4cb = listener;
		// The native listener is created once; later calls only swap listener4cb, and native code
		// keeps calling the same SDKListener.
		if (0==nativeListener){
			// initHandler must run before nativeCreateListener, because it creates
			// listener4native, which is the object passed to native code.
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Tlog.d(TAG, "setListener, Create nativelistener:"+nativeListener);
		}
		Tlog.v(TAG, "setListener, out:");
		// Always returns true; nothing in this method reports failure.
		return true;
	}
	
	/**
	 * 预览本地视频
	 * 
	 * @param type 根据摄像头类型进行预览
	 * 
	 * @param render 渲染器，用于显示摄像头采集的视频，null表示不需要显示图像。
	 * 
	 * @return 0 is ok, other is error.
	 */
	public int previewLocalCamera(CameraType type,VideoRenderer render){
		Tlog.d(TAG, "previewLocalCamera,type:"+type);
		// A null render is passed as native handle 0, which previews without display; the type
		// goes down as its ordinal.
		int err = nativepreviewLocalCamera1(type.ordinal(),(null==render)?0:render.nativeRender());
		if (0==err&&null!=render){
			// The render is tagged with the id of the camera native code reports as current, so id
			// lookups in LocalCameraSwitch can find it later.
			render.setVideoId(getRealLocalVideoId());
		}
		return err;
	}
	
	/**
	 * 使用数据采集器采集某些“特殊”信源的数据。（如：录屏卡、屏幕录制等）
	 * 
	 * @param fakeDevice 用于标识采集数据参数的信息，成功后设备id会被重新赋值。
	 * @param capturer 数据采集对象，不能为null,该类由用户继承实现并创建实例。
	 */
	public int previewLocalCamera(Camera fakeDevice,FakeVideoCapturer capturer,VideoRenderer render){
		Tlog.d(TAG, "previewLocalCamera,fakeDevice:"+fakeDevice+",capturer="+capturer+",render="+render);
		// capturer must be non-null, since its native handle is read here; fakeDevice itself is
		// passed to native code.
		int err = nativepreviewLocalCamera3(fakeDevice, capturer.getNativeobj()
				, (null==render)?0:render.nativeRender());
		if (0==err){
			// On success the caller's Camera object is mutated: its id becomes the room's
			// fake-device id derived from the old id, and the render is tagged with that new id.
			String fakeID = getRoom().createFakeDeviceID(fakeDevice.getId());
			fakeDevice.setId(fakeID);
			if (null!=render){
				render.setVideoId(fakeID);
			}
		}
		Tlog.v(TAG, "previewLocalCamera, out:");
		return err;
	}
	
	private native int nativepreviewLocalCamera1(int type, long nativeRender);
	private native int nativepreviewLocalCamera3(Camera fakeDevice, long nativePusher, long nativeRender);
	
	/**
	 * 结束预览本地视频
	 */
	public int unpreviewLocalCamera(){
		Tlog.d(TAG, "unpreviewLocalCamera,");
		return nativeunpreviewLocalCamera1();
	}
	private native int nativeunpreviewLocalCamera1();
	

	/**
	 * 发布播放，同时预览并发布的摄像头
	 * @param type 类型，必须为前或后摄像头类型，不能为unknow
	 * @return 0表示发布成功
	 */
	public int publishLocalCamera(CameraType type){
		Tlog.d(TAG, "publishLocalCamera,type:"+type);
		int err = nativepublishLocalCamera1(type.ordinal());
		// In single-camera mode a successful publish records the id of the camera native code
		// reports as current, which getLocalVideoRender, removeRender and the unpublish
		// notification later rely on.
		if (0==err && getRoom().getLocalCameraSwith().isSingleCameraMode()){
			getRoom().getLocalCameraSwith().setCurrentVideoId(getRealLocalVideoId());
		}
		Tlog.v(TAG, "publishLocalCamera, out:");
		return err;
	}
	
	/**
	 * 使用数据采集器发布播放。（如：录屏卡、屏幕录制等）
	 * 
	 * @param fakeDevice 用于标识采集数据参数的信息，成功后设备id会被重新赋值。
	 * @param capturer 数据采集对象，不能为null,该类由用户继承实现并创建实例。
	 */
	public int publishLocalCamera(Camera fakeDevice,FakeVideoCapturer capturer){
		Tlog.d(TAG, "publishLocalCamera,fakeDevice:"+fakeDevice+",capturer="+capturer);
		int err = nativepublishLocalCamera3(fakeDevice, capturer.getNativeobj());
		if (0==err){
			// Same id rewrite as the fake-device preview: the passed Camera receives the
			// room-derived fake id only when native publish returns 0.
			fakeDevice.setId(getRoom().createFakeDeviceID(fakeDevice.getId()));
		}
		Tlog.v(TAG, "publishLocalCamera, out:");
		return err;
	}
	
	private native int nativepublishLocalCamera1(int type);
	private native int nativepublishLocalCamera3(Camera fakeDevice, long capturer);
	
	/**
	 * @return true 表示已经发布留本地摄像头。
	 */
	public boolean ispublishedLocalCamera(){
		// Returns true at the first published camera whose id passes isSelfDevice; an empty
		// published list gives false.
		for (Camera camera : getPublishedCameras()) {
			if (isSelfDevice(camera.getId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 在前后摄像头之间切换：当前为前置摄像头时切换到后置，否则切换到前置。
	 */
	public int switchToLocalCamera(){
		// Only front maps to back; back and unknow both map to front, for example current unknow
		// leads to switchToLocalCamera(front).
		CameraType type = getCurrentCameraType();
		if (CameraType.front==type){
			type = CameraType.back;
		}else{
			type = CameraType.front;
		}
		return switchToLocalCamera(type);
	}
	
	private String getRealLocalVideoId(){
		// Asks native code for the active camera type and maps its ordinal to that camera's device
		// id.
		CameraType currtype = nativegetCurrentCameraType();
		return nativegetLocalCameraIdByType(currtype.ordinal());
	}
	
	/**
	 * 切换到指定的摄像头
	 */
	public int switchToLocalCamera(CameraType type){
		
		Tlog.d(TAG, "switchLocalCamera, toType:"+type);
		boolean isfront = false;
		if (type==CameraType.front){
			isfront=true;
		}
		// The render is looked up by the recorded current id before switching; it is null when no
		// current id is recorded or no attached render carries it.
		VideoRenderer render = getRoom().getLocalCameraSwith().getLocalVideoRender();
		int err = nativeswitchToLocalCamera1(type.ordinal());
		// Mirroring is updated only when the switch succeeds and a render was found: true for
		// front, false for back or unknow.
		if (0 == err&&null!=render){
			render.setMirror(isfront);
		}
		Tlog.v(TAG, "switchToLocalCamera, out");
		return err;
	}
	
	/**
	 * 获取当前摄像头类型
	 */
	public  CameraType getCurrentCameraType(){
		return nativegetCurrentCameraType();
	}

	private native String nativegetLocalCameraIdByType(int type);
	private native int nativeswitchToLocalCamera1(int type);
	private native CameraType nativegetCurrentCameraType();
	
	/**
	 * 前后摄像头，取消本地摄像头播放，即摄像头切换为关闭状态
	 * 
	 * @return 0表示成功
	 */
	public int unpublishLocalCamera(){
		Tlog.d(TAG, " unpublishLocalCamera");
		int err = nativeunpublishLocalCamera1();
		Tlog.v(TAG, "unpublishLocalCamera, out");
		return err;
	}
	
	private native int nativeunpublishLocalCamera1();
	
	/**
	 * 预览指定设备摄像头视频
	 * @param deviceId 将要被预览的摄像头设备id，必须为本地摄像头设备的id
	 * @param render 不等于null时，本地会通过render渲染对应摄像头的视频
	 * @return 0 is ok, other is error.
	 */
	public int previewLocalCamera(String deviceId, VideoRenderer render){
		// Unlike the type-based preview, the render is tagged with the given deviceId rather than
		// an id queried from native code.
		int err = nativepreviewLocalCamera2(deviceId,(null==render)?0:render.nativeRender());
		if (0==err&&null!=render){
			render.setVideoId(deviceId);
		}
		return err;
	}
	private native int nativepreviewLocalCamera2(String deviceId, long nativeRender);
	
	/**
	 * 结束预览指定的本地摄像头视频
	 */
	public int unpreviewLocalCamera(String deviceId){
		return nativeunpreviewLocalCamera2(deviceId);
	}
	private native int nativeunpreviewLocalCamera2(String deviceId);
	
	/**
	 * 指定摄像头进行发布
	 * @param device 被发布的摄像头设备
	 * 
	 * @return 0 is ok, other is error.
	 */
	public int publishLocalCamera(Camera device){
		Tlog.v(TAG, "publishLocalCamera, device="+device.toString());
		int err = nativepublishLocalCamera2(device);
		// Mirrors the type-based publish: in single-camera mode a successful publish records the
		// current native camera id.
		if (0==err && getRoom().getLocalCameraSwith().isSingleCameraMode()){
			getRoom().getLocalCameraSwith().setCurrentVideoId(getRealLocalVideoId());
		}
		Tlog.v(TAG, "publishLocalCamera, out");
		return err;
	}
	private native int nativepublishLocalCamera2(Camera device);
	
	/**
	 * 不发布某个本地摄像头视频
	 * @param deviceId 摄像头设备
	 */
	public int unpublishLocalCamera(String deviceId){
		Tlog.v(TAG, "unpublishLocalCamera, deviceId="+deviceId);
		/**
		 * 单摄像头模式下，取消发布时，需要将切换变量清空
		 */
		if (getRoom().getLocalCameraSwith().isSingleCameraMode()){
			// The id is cleared before the native call and whatever that call returns; an
			// unpublish notification handled after this finds no current id and passes its device
			// through unchanged.
			getRoom().getLocalCameraSwith().setCurrentVideoId(null);
		}
		int err = nativeunpublishLocalCamera2(deviceId);
		Tlog.v(TAG, "unpublishLocalCamera, out");
		return err;
	}
	private native int nativeunpublishLocalCamera2(String deviceId);

	/**
	 * 对已发布播放的视频切换到另一个摄像头。
	 * @param deviceId 当前摄像头的设备id
	 * @param targetId 目标摄像头的Id
	 */
	public int switchLocalCamera(String deviceId, String targetId){
		// Unlike switchToLocalCamera(CameraType), this does not touch any renderer's mirror flag.
		return nativeswitchLocalCamera2(deviceId, targetId);
	}
	private native int nativeswitchLocalCamera2(String deviceId, String targetId);

	/**
	 * 更新视频相关数据。
	 * @param cameraId - 被更新的摄像头的id。
	 * @param level - 更新参数。
	 * @param data - 根据level不同，如下：
	 * level=0: data=null。
	 * level=1：data={"width":1280,"height":720}。
	 * level=2：data={"fps":20}。
	 */
	public int updateCameraData(String cameraId, int level, String data){
		// level and data are passed through as given; their meaning per level is described above.
		return nativeupdateCameraData(cameraId, level, data);
	}
	private native int nativeupdateCameraData(String cameraId, int level, String param);
	
	/**
	 * 静音指定的摄像头视频，客户端做的静音处理
	 * @param deviceId 指定的摄像头设备id
	 * @return 0_OK
	 */
	public int muteLocalCamera(String deviceId){
		Tlog.v(TAG, "muteLocalCamera, deviceId="+deviceId);
		return nativemuteLocalCamera(deviceId);
	}
	private native int nativemuteLocalCamera(String deviceId);
	
	/**
	 * 取消静音指定的摄像头视频，客户端做的静音处理
	 * @param deviceId 指定的摄像头设备id
	 * @return 0_OK
	 */
	public int unmuteLocalCamera(String deviceId){
		Tlog.v(TAG, "unmuteLocalCamera, deviceId="+deviceId);
		return nativeunmuteLocalCamera(deviceId);
	}
	private native int nativeunmuteLocalCamera(String deviceId);
	
	/**
	 * 订阅一个设备的音视频，但不立即播放。
	 * 调用attachRender来接收解码后的数据。
	 * @param deviceId 指定的摄像头id
	 * @return 0_OK
	 */
	public int subscribe(String deviceId){
		Tlog.d(TAG, "subscribe, deviceId:"+deviceId);
		int err = nativesubscribe(deviceId);
		Tlog.v(TAG, "subscribe, out");
		return err;
	}
	private native int nativesubscribe(String deviceId);
	
	/**
	 * 取消订阅一个设备的音视频，类似于关闭播放器开关。
	 * @param deviceId 指定的摄像头id
	 * @return 0_OK
	 */
	public int unsubscribe(String deviceId){
		Tlog.d(TAG, "unsubscribe, deviceId:"+deviceId);		
		int err = nativeunsubscribe(deviceId);
		Tlog.v(TAG, "unsubscribe, out");
		return err;
	}
	private native int nativeunsubscribe(String deviceId);
	
	/**
	 * 获得当前已经发布的摄像头视频。
	 * @return 发布的摄像头视频的列表。
	 */
	public List<Camera> getPublishedCameras(){	
		List<Camera> list = nativegetPublishedCameras();
		// list.size() requires the native call to return a list rather than null.
		Tlog.v(TAG, "getPublishedCameras, count:"+list.size());
		return list;
	}
	private native List<Camera> nativegetPublishedCameras();
	
	/**
	 * 指定的摄像头视频是否已发布
	 * @param deviceId 指定的摄像头设备id
	 * @return true 表示已发布，否则返回false
	 */
	public boolean isCameraPublished(String deviceId){
		return nativeisCameraPublished(deviceId);
	}
	private native boolean nativeisCameraPublished(String deviceId);
	
	/**
	 * 指定类型的本地摄像头视频是否已发布
	 * @param type 指定的摄像头类型
	 * @return true 表示已发布，否则返回false
	 */
	public boolean isCameraPublished(CameraType type){
		// The type is first mapped to the local camera id, then checked by id; the type-based
		// getters and setters below use the same two-step lookup.
		String devid = nativegetLocalCameraIdByType(type.ordinal());
		return nativeisCameraPublished(devid);
	}
	
	/**
	 * 获得当前已经订阅的摄像头视频。
	 * @return 订阅到的摄像头视频的列表。
	 */
	public List<Camera> getSubscribedCameras(){
		List<Camera> list = nativegetSubscribedCameras();
		Tlog.v(TAG, "getSubscribedCameras, count:"+list.size());
		return list;
	}
	private native List<Camera> nativegetSubscribedCameras();
	
	/*
	 * 判断本地摄像头是否已经订阅
	 * 参数：type	摄像头类型
	 * 返回值：是否订阅
	 */
	public boolean isCameraSubscribed(CameraType type){
		// Maps the type to a local camera id and asks native code whether that id is subscribed.
		return nativeisCameraSubscribed(nativegetLocalCameraIdByType(type.ordinal()));
	}

	/**
	 * 指定的摄像头视频，是由本端订阅的
	 * @param deviceId 指定的摄像头设备id
	 * @return true 表示是由本端订阅的，否则返回false
	 */
	public boolean isCameraSubscribed(String deviceId){
		return nativeisCameraSubscribed(deviceId);
	}
	private native boolean nativeisCameraSubscribed(String deviceId);
	
	/**
	 * 获取本端所有已经注册到本端的摄像头
	 */
	public List<Camera> getLocalCameras(){
		return nativegetLocalCameras();
	}
	private native List<Camera> nativegetLocalCameras();
	
	/**
	 * 获取指定类型的本地摄像头
	 * @param type 指定的摄像头类型
	 */
	public Camera getCamera(CameraType type){
		
		// A type with no local camera yields whatever id native code returns for it, and that id
		// is then looked up as given.
		String id = nativegetLocalCameraIdByType(type.ordinal());
		return nativegetCamera(id);
	}
	/**
	 * 获取指定id的摄像头
	 */
	public Camera getCamera(String deviceId){
		return nativegetCamera(deviceId);
	}
	private native Camera nativegetCamera(String deviceId);
	
	/**
	 * 获取指定摄像头拥有的能力
	 * @param deviceId 指定的摄像头设备id
	 */
	public List<CameraCapability> getCameraCapability(String deviceId){
		return nativegetCameraCapability(deviceId);
	}
	/**
	 * 获取指定类型的摄像头拥有的能力
	 * @param type 指定的摄像头类型
	 */
	public List<CameraCapability> getCameraCapabilities(CameraType type){
		Tlog.d(TAG, "getCameraCapabilities, type:"+type);
		// Same type-to-id mapping as getCamera(CameraType) before asking for capabilities.
		String deviceId = nativegetLocalCameraIdByType(type.ordinal());
		return nativegetCameraCapability(deviceId);
	}
	private native List<CameraCapability> nativegetCameraCapability(String deviceId);
	
	/**
	 * 在指定摄像头采集前，设置采集的参数。
	 * @param deviceId 指定的摄像头设备id
	 * @param cap 采集的参数。
	 */
	public int setCaptureCapability(String deviceId, CameraCapability cap){
		return nativesetCaptureCapability(deviceId, cap);
	}
	/**
	 * 在指定类型的摄像头采集前，设置采集的参数。
	 * @param cap 采集的参数。
	 */
	public int setCaptureCapability(CameraType type, CameraCapability cap){
		Tlog.d(TAG, "setCaptureCapability, type:"+type+",cap:"+cap);
		// The capability object is passed to native code, which reads the width, height and frame
		// rate from it.
		String deviceId = nativegetLocalCameraIdByType(type.ordinal());
		return  nativesetCaptureCapability(deviceId, cap);
	}
	private native int nativesetCaptureCapability(String deviceId, CameraCapability cap);
	
	public int remotecmdPublishCamera(Camera dev){
		Tlog.d(TAG, "publishRemoteCamera, deviceId:"+dev.getId());
		// The log names this a remote publish; the Camera object is passed to native code as
		// given.
		return nativeremotecmdPublishCamera(dev);
	}
	private native int nativeremotecmdPublishCamera(Camera dev);
	
	public int remotecmdUnpublishCamera(String deviceId){
		// Forwards the device id unchanged to native code.
		Tlog.d(TAG, "unpublishRemoteCamera, deviceId:"+deviceId);
		return nativeremotecmdUnpublishCamera(deviceId);
	}
	private native int nativeremotecmdUnpublishCamera(String deviceId);
	
	/**
	 * Per-room record of attached renderers and local camera ids. attachRender adds renderers,
	 * detachRender removes them, and publish, unpublish and the unpublish notification set or
	 * clear the current local video id used to resolve the local renderer.
	 */
	protected static class LocalCameraSwitch{
		private MUserManager usermgt=null;
		/**
		 * Id of the local front camera, filled lazily by attachRender the first time an own device
		 * is attached; used only to decide mirroring.
		 */
		private String frontLocalVideoId=null;
		/**
		 * In single-camera mode, the id of the local camera currently published; null when unknown
		 * or after unpublish.
		 */
		private String currpLocalVideoId=null;
		/**
		 * True when the engine option is the string true, ignoring case; any other value gives
		 * false.
		 */
		private boolean issingleCamera = true;
		/**
		 * Renderers in attach order; lookups scan it and return the first renderer whose video id
		 * matches.
		 */
		private List<VideoRenderer> renders = new LinkedList<VideoRenderer>();
		
		public LocalCameraSwitch(Room room){
			usermgt = MUserManager.getUserManager(room);
			// getOption must return a non-null string here, since equalsIgnoreCase is called on
			// it.
			issingleCamera = AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback).equalsIgnoreCase("true");
		}
		public void setFrontVideoId(String id){
			frontLocalVideoId = id;
		}
		public void setCurrentVideoId(String id){
			currpLocalVideoId = id;
		}
		public String getCurrentVideoId(){
			return currpLocalVideoId;
		}
		public boolean isSingleCameraMode(){
			return issingleCamera;
		}
		public boolean hasFrontId(){
			return null!=frontLocalVideoId;
		}
		
		/**
		 * 
		 * @return true表示是前摄像头，false表示未知或不是前摄像头
		 */
		public boolean isFrontCamera(String deviceId){
			// Returns false until a front id has been recorded, so the first local attach before
			// that gets no mirroring.
			if (null==frontLocalVideoId){
				return false;
			}
			return frontLocalVideoId.equals(deviceId);
		}
		
		/**
		 * @return true 属于自己的设备
		 */
		public boolean isSelfDevice(String deviceId){
			return usermgt.isSelfDevice(deviceId);
		}
		
		public void addRender(VideoRenderer render){
			renders.add(render);
		}
		public void removeRender(VideoRenderer render){
			renders.remove(render);
		}
		
		public VideoRenderer removeRender(String videoId){
			VideoRenderer render = null;
			//本地模式，使用currpId移除
			if (isSelfDevice(videoId) && null!=currpLocalVideoId){
				render = getRender(currpLocalVideoId);
			}else{
				render = getRender(videoId);
			}
			
			if (null!=render){
				renders.remove(render);
			}
			return render;
		}

		public VideoRenderer getRender(String videoId){
			// A null id matches nothing; otherwise the scan returns the first renderer whose video
			// id equals it.
			if (null==videoId){
				return null;
			}
			for (VideoRenderer videoRenderer : renders) {
				if (videoId.equals(videoRenderer.getVideoId())){
					return videoRenderer;
				}
			}
			return null;
		}
		
		public VideoRenderer getLocalVideoRender(){
			// Null whenever no current id is recorded, because getRender returns null for a null
			// id.
			return getRender(currpLocalVideoId);
		}
	}
	
	/**
	 * 添加渲染器，当渲染器接收到流数据时，渲染其显示。
	 * @param deviceId 指定的视频设备id，可以是远端視頻也可以是本地视频的。
	 * @param render 接收到视频数据时，视频数据送给render渲染和显示。
	 * @return - 0表示OK。
	 */
	public int attachRender(String deviceId, VideoRenderer render){
		Tlog.d(TAG, "attachRender, deviceId:"+deviceId+",render:"+render);
		// A null render is rejected before any state changes.
		if (null==render){
			Tlog.e(TAG, "attachRender, invalid render");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		LocalCameraSwitch cswitch = getRoom().getLocalCameraSwith();
		if (isSelfDevice(deviceId)){
			// The front camera id is resolved once and cached; if no front camera is found it
			// stays null and the next local attach tries again.
			if (!cswitch.hasFrontId()){
				Camera device = getCamera(CameraType.front);
				if (null!=device){
					cswitch.setFrontVideoId(device.getId());
				}
			}
			// 本地前置摄像头的画面做镜像
			render.setMirror(cswitch.isFrontCamera(deviceId));
		}
		
		// The render is tagged and added to the Java list before the native attach, and the list
		// is updated whatever that call returns.
		render.setVideoId(deviceId);
		cswitch.addRender(render);
		int err = nativeattachRender(deviceId, render.nativeRender());

		Tlog.v(TAG, "attachRender, out");
		return err;
	}
	private native int nativeattachRender(String deviceId, long nativeRender);
	
	
	/**
	 * 删除指定设备的渲染器。
	 * @param deviceId 指定的视频设备id。
	 * @return - 0表示OK。
	 */
	public int detachRender(String deviceId){
		Tlog.d(TAG, "detachRender, deviceId:"+deviceId);
		
		VideoRenderer render;

		// Uses the current-id substitution of removeRender(String); if no renderer matches, the
		// native detach is skipped and Err_Not_Found is returned.
		render = getRoom().getLocalCameraSwith().removeRender(deviceId);
		if (null==render){
			return ErrorCode.Err_Not_Found;
		}
		// Clearing the video id keeps later id lookups from matching this renderer.
		render.setVideoId(null);
		
		// Native detach is by renderer handle, not by device id.
		int err = nativedetachRender2(render.nativeRender());
		Tlog.v(TAG, "detachRender, out");
		return err;
	}
	private native int nativedetachRender1(String deviceId);
	private native int nativedetachRender2(long nativeRender);
	
	/**
	 * 删除指定渲染器。
	 * @param render 指定的render对象。
	 * @return - 0表示OK。
	 */
	public int detachRender(VideoRenderer render){
		Tlog.d(TAG, "detachRender, render:"+render);
		if (null==render){
			return ErrorCode.Err_Invalid_Arg;
		}
		
		// Removal from the list is attempted whether or not the render is present, and the native
		// detach still runs.
		getRoom().getLocalCameraSwith().removeRender(render);
		
		render.setVideoId(null);
		
		int err = nativedetachRender2(render.nativeRender());
		Tlog.v(TAG, "detachRender, out");
		return err;
	}

	public List<Camera> getRemoteCameras(String userId){
		Tlog.d(TAG, "getCameraIdByUserId, userId:"+userId);
		return nativegetRemoteCameras(userId);
	}
	private native List<Camera> nativegetRemoteCameras(String userId);
	
	/**
	 * 视频混屏回调设置
	 * @param listener null清空回调设置；非null时，若已设置了另一个渲染器则返回错误。
	 */
	public int setMixerDataRender(VideoRenderer listener){
		Tlog.i(TAG, "setMixerDataRender, mixRenderer:"+mixListener+",render:"+listener);
		// Four cases: null clears the mixer; no renderer set installs the new one; a different
		// renderer already set gives Err_Wrong_Status; the same renderer again returns 0 without a
		// native call.
		if (null==listener){
			mixListener = null;
			return nativesetVideoMixerListener(0);
		}else if (null==mixListener){
			mixListener = listener;
			return nativesetVideoMixerListener(listener.nativeRender());
		}else if (listener!=mixListener){
			Tlog.e(TAG, "setMixerDataRender, has mixListener, cann't set new Listener.");
			return ErrorCode.Err_Wrong_Status;
		}
		return 0;
		
	}
	private native int nativesetVideoMixerListener(long nativeRender);
	
	/**
	 * Adapts the renderer callback to a MixerDataListener, so mixer frames reach user code as byte
	 * arrays; a null outcb makes both callbacks do nothing.
	 */
	private class Cb2Listener implements VideoRenderer.Callbacks{
		private MixerDataListener outcb;
		private byte[] cbbuff;
		private long mPresentTimeUs;
		public Cb2Listener(MixerDataListener cb){
			this.outcb = cb;
		}

		@Override
		public void setSize(int width, int height) {
			// Size changes are forwarded unchanged to the user's onVideoSize.
			if (null!=outcb){
				outcb.onVideoSize(width, height);
			}
		}

		@Override
		public void renderFrame(VideoRenderer.I420Frame frame) {
			if (null!=outcb){
				// The buffer is reused while the frames keep their dataLength and made anew when it
				// changes. onVideoData receives the same array each time, so a receiver that keeps
				// the data must copy it before returning.
				if (null==cbbuff || cbbuff.length!=frame.dataLength()){
					Tlog.i(TAG, "renderFrame: first frame recevied.");
					cbbuff = new byte[frame.dataLength()];
				}
				// The color format is read for each frame, so a change through
				// updateMixerDataColorFormat applies from the next frame on.
				frame.copyToArray(cbbuff, mVideoColorFormat);
				// The timestamp passed is the frame's pts, and the length always equals the
				// buffer's length.
				outcb.onVideoData(frame.pts, cbbuff, cbbuff.length);
			}
		}
		
	}
	
	/**
	 * Defaults to the I420 ordinal; setMixerDataListener overwrites it from the room option each
	 * time it is called with a listener.
	 */
	private int mVideoColorFormat=FakeVideoCapturer.FourccType.ft_I420.ordinal();
	protected void updateMixerDataColorFormat(int cf){
		Tlog.i(TAG, "updateMixerDataColorFormat, format:"+cf);
		mVideoColorFormat = cf;
	}
	
	/**
	 * The adapter inside the renderer this class built; comparing it with
	 * mixListener.getCallbacks() tells that renderer apart from one a caller supplied.
	 */
	private Cb2Listener cb2listener;
	public int setMixerDataListener(MixerDataListener cb){
		Tlog.i(TAG, "setMixerDataListener, mixRenderer:"+mixListener+",cb:"+cb);
		// Null disposes the internal renderer (not one the caller set through setMixerDataRender)
		// and detaches the mixer in native code.
		if (null==cb){
			// Only a renderer whose callbacks are a Cb2Listener is disposed; a caller's renderer
			// is just dropped from mixListener.
			if (null!=mixListener && mixListener.getCallbacks() instanceof Cb2Listener){
				mixListener.dispose();
			}
			mixListener = null;
			cb2listener = null;
			return nativesetVideoMixerListener(0);
		}
		// The format is read before the state checks, so even a call that then returns
		// Err_Wrong_Status updates it.
		mVideoColorFormat = getRoom().getIntOption(Room.Option.ro_video_mixerdata_callback_format);
		Tlog.i(TAG, "setMixerDataListener, mVideoColorFormat:"+mVideoColorFormat);
		if (null==mixListener){
			cb2listener = new Cb2Listener(cb);
			mixListener = new VideoRenderer(cb2listener);
			return nativesetVideoMixerListener(mixListener.nativeRender());
		}else if (cb2listener!=mixListener.getCallbacks()){
			Tlog.e(TAG, "setMixerDataListener, has mixListener and not same as cb, cann't set new Listener.");
			return ErrorCode.Err_Wrong_Status;
		}
		return 0;
	}
	
	/**
	 * 设置视频混屏的主视频。
	 */
	public int setMixerMainVideo(String deviceId){
		Tlog.d(TAG, "setMixerMainVideo, deviceId:"+deviceId);
		// The device id is forwarded unchanged to native code.
		return nativesetMixerMainVideo(deviceId);
	}
	private native int nativesetMixerMainVideo(String deviceId);
	
	/**
	 * 设置视频混屏的画布的宽度和高度
	 */
	public int setMixerVideoSize(int width, int height, String background){
		Tlog.d(TAG, "setMixerVideoSize, width:"+width+",height="+height+",background:"+background);
		// width, height and background are forwarded unchanged to native code.
		return nativesetMixerVideoSize(width, height, background);
	}
	private native int nativesetMixerVideoSize(int width, int height, String background);
	
	/**
	 * 添加混屏的视频
	 * @param deviceId 指定混屏的视频id
	 * @param zOrder 该混屏视频的层级
	 * @param x 混屏视频位于混屏画面中的x坐标。
	 * @param y 混屏视频位于混屏画面中的y坐标。
	 * @param w 混屏视频在画布中的宽度。
	 * @param h 混屏视频在画布中的高度。
	 */
	public int addMixerOverlayVideo(String deviceId, int zOrder, float x, float y, float w, float h){
		Tlog.d(TAG, "addMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zOrder+",x:"+x+",y:"+y+",w:"+w+",h:"+h);
		// The float values are forwarded as given; the Pixel variant below takes integers through
		// a separate native entry.
		return nativeaddMixerOverlayVideo(deviceId, zOrder, x, y, w, h);
	}
	private native int nativeaddMixerOverlayVideo(String deviceId, int zOrder, float x, float y, float w, float h);
	
	public int addMixerOverlayVideoPixel(String deviceId, int zOrder, int x, int y, int w, int h){
		Tlog.d(TAG, "addMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zOrder+",x:"+x+",y:"+y+",w:"+w+",h:"+h);
		// The log text names the non-Pixel method, so both variants log under the same label.
		return nativeaddMixerOverlayVideoPixel(deviceId, zOrder, x, y, w, h);
	}
	private native int nativeaddMixerOverlayVideoPixel(String deviceId, int zOrder, int x, int y, int w, int h);
	
	/**
	 * 更新混屏的视频位置。
	 * @param deviceId 指定混屏的视频id
	 * @param zOrder 该混屏视频的层级
	 * @param x 混屏视频位于混屏画面中的x坐标。
	 * @param y 混屏视频位于混屏画面中的y坐标。
	 * @param w 混屏视频在画布中的宽度。
	 * @param h 混屏视频在画布中的高度。
	 * @return 0_OK
	 */
	public int updateMixerOverlayVideo(String deviceId, int zOrder, float x, float y, float w, float h){
		Tlog.d(TAG, "updateMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zOrder+",x:"+x+",y:"+y+",w:"+w+",h:"+h);
		// Same forwarding as addMixerOverlayVideo, with the update native entry.
		return nativeupdateMixerOverlayVideo(deviceId, zOrder, x, y, w, h);
	}
	private native int nativeupdateMixerOverlayVideo(String deviceId, int zOrder, float x, float y, float w, float h);
	
	public int updateMixerOverlayVideoPixel(String deviceId, int zOrder, int x, int y, int w, int h){
		Tlog.d(TAG, "updateMixerOverlayVideo, deviceId:"+deviceId+",zorder:"+zOrder+",x:"+x+",y:"+y+",w:"+w+",h:"+h);
		// Like addMixerOverlayVideoPixel, it logs under the name of the float variant.
		return nativeupdateMixerOverlayVideoPixel(deviceId, zOrder, x, y, w, h);
	}
	private native int nativeupdateMixerOverlayVideoPixel(String deviceId, int zOrder, int x, int y, int w, int h);

	/**
	 * 删除混屏的视频。
	 * @param deviceId 指定混屏的视频id
	 * @return err code
	 */
	public int removeOverlayVideo(String deviceId){
		Tlog.d(TAG, "removeOverlayVideo, deviceId:"+deviceId);
		// Removes one overlay by device id; clearMixerVideos removes them all.
		return nativeremoveMixerOverlayVideo(deviceId);
	}
	private native int nativeremoveMixerOverlayVideo(String deviceId);
	
	/**
	 * 删除所有混屏视频
	 */
	public int clearMixerVideos(){
		Tlog.d(TAG, "clearMixerVideos,");
		return nativeclearMixerVideos();
	}
	private native int nativeclearMixerVideos();
	
	// Android for Local Camera
	/**
	 * 获取android系统的Camera原始对象，供用户根据Android代码进行设置.
	 * Android平台特有
	 */
	public android.hardware.Camera getAndroidCamera(){
		// Static delegate; returns whatever VideoCaptureAndroid holds, with no check on this
		// module's state.
		return VideoCaptureAndroid.getAndroidCamera();
	}
	
	/**
	 * 获取当前实际采集的参数，在调用采集函数或接口后，可以调用该函数返回当前
	 * 真实的采集参数，实际参数可能与请求的采集参数不同。
	 */
	public CameraCapability getCurrentRealCaptureCapability(){
		CameraCapability cap = nativegetRealCaptureCapability();
		// cap.toString() requires the native call to return a non-null capability.
		Tlog.d(TAG, "getRealCaptureCapability, cap:"+cap.toString());
		return cap;
	}
	private native CameraCapability nativegetRealCaptureCapability();
	
	/**
	 * 设置视频码率调节的参数。
	 * @param min 最小码率
	 * @param max 最大码率
	 */
	public int setVideoBitrate(String deviceId, int min, int max){
		Tlog.d(TAG, "setVideoBitrate, deviceId="+deviceId+",min:"+min+",max:"+max);
		// min and max are passed as given; no ordering check is made here.
		return nativesetVideoBitrate(deviceId, min, max);
	}
	private native int nativesetVideoBitrate(String deviceId, int min, int max);
		
	
	private native long nativeCreateListener(Listener listener);
	private native void nativeFreeListener(long nativelistener);
	
	private boolean initHandler(){
		//native层的回调由SDKListener接收，再通过handler派发给用户回调
		if (null==listener4native){
			listener4native = new SDKListener();
		}
		//判断是否初始化过handler
		if (null!=listenerHandler){
			return true;
		}
		
		// A Handler built with the no-argument constructor binds to the Looper of the thread that
		// constructs it, so handleMessage runs on the thread that executes this Runnable.
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});
		
		return true;
	}
	
	private boolean initHandler_main(){
		// 注意：handleMessage方法在创建handler的线程中被执行。
		listenerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:"+msg.toString());
				// With no user listener set, the message is passed to the base class and dropped.
				if (null==listener4cb){
					super.handleMessage(msg);
					return;
				}
				switch(msg.what){
					case msg_onCameraStatusNotify:
						// arg1 holds the DeviceStatus ordinal set by SDKListener, mapped back
						// through values().
						listener4cb.onCameraStatusNotify(Device.DeviceStatus.values()[msg.arg1], (String)msg.obj);
						break;
					case msg_onCameraDataNotify:
						// The bundle keys must match those written by obtainMessage.
						listener4cb.onCameraDataNotify(msg.getData().getInt("level"), //
								msg.getData().getString("description"),
								msg.getData().getString("fromId"));
						break;
					case msg_onPublishCameraNotify:
						listener4cb.onPublishCameraNotify((Camera)msg.obj);
						break;
					case msg_onUnpublishCameraNotify:
						//单摄像头模式下，切换摄像头或者关闭摄像头时
						//需要回调当前实际使用的摄像头
						Camera device = (Camera) msg.obj;
						// A null device ends handling without calling the user listener.
						if (null==device){
							break;
						}
						// For an own device in single-camera mode, a differing current id replaces
						// the device: a notification for F with current id B reports camera B. The
						// current id is then cleared either way, and getCamera may yield null.
						if (isSelfDevice(device.getId())
								&& getRoom().getLocalCameraSwith().isSingleCameraMode()){
							String currid = getRoom().getLocalCameraSwith().getCurrentVideoId();
							if (null!=currid && !currid.equals(device.getId())){
								device = getCamera(currid);
							}
							getRoom().getLocalCameraSwith().setCurrentVideoId(null);
						}
						listener4cb.onUnpublishCameraNotify(device);
						break;
					case msg_onSubscribeResult:
						listener4cb.onSubscribeResult(msg.arg1, (String)msg.obj);
						break;
					case msg_onUnsubscribeResult:
						listener4cb.onUnsubscribeResult(msg.arg1, (String)msg.obj);
						break;
					case msg_onPublishLocalResult:
						listener4cb.onPublishLocalResult(msg.arg1, (String)msg.obj);
						break;
					case msg_onUnpublishLocalResult:
						listener4cb.onUnpublishLocalResult(msg.arg1, (String)msg.obj);
						break;
				}
				super.handleMessage(msg);
			}
		};
		return true;
	}
	
	
	/**
	 * Receives native callbacks and turns each into a Message on listenerHandler, so the user
	 * listener runs on the handler's thread instead of the calling thread.
	 */
	private class SDKListener implements Listener{
		@Override
		public void onCameraStatusNotify(Device.DeviceStatus eStatus, String deviceId) {
			if (null==listenerHandler){
				return;
			}
			//新建立一个msg，msg_onCameraStatusNotify值为1
			Message msg = Message.obtain(listenerHandler,msg_onCameraStatusNotify, eStatus.ordinal(), 0, deviceId);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onCameraDataNotify(int level, String description, String fromId) {
			if (null==listenerHandler){
				return;
			}
			//msg_onCameraDataNotify=2，参数放在msg的data中
			Message msg = obtainMessage(msg_onCameraDataNotify, level,description,fromId);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onPublishCameraNotify(Camera cur_camera) {
			if (null==listenerHandler){
				return;
			}
			// The Camera object rides in msg.obj and is cast back in handleMessage.
			Message msg = Message.obtain(listenerHandler,msg_onPublishCameraNotify, cur_camera);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onUnpublishCameraNotify(Camera cur_camera) {
			if (null==listenerHandler){
				return;
			}
			// handleMessage may swap this device for the current local one before it reaches the
			// user.
			Message msg = Message.obtain(listenerHandler,msg_onUnpublishCameraNotify, cur_camera);
			listenerHandler.sendMessage(msg);
			
		}

		@Override
		public void onSubscribeResult(int errCode, String remarks) {
			if (null==listenerHandler){
				return;
			}
			// errCode goes in arg1 and remarks in obj; arg2 is always 0. The three result
			// callbacks below use the same layout.
			Message msg = Message.obtain(listenerHandler,msg_onSubscribeResult, errCode,0, remarks);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onUnsubscribeResult(int errCode, String remarks) {
			if (null==listenerHandler){
				return;
			}
			Message msg = Message.obtain(listenerHandler,msg_onUnsubscribeResult, errCode,0, remarks);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onPublishLocalResult(int errCode, String remarks) {
			if (null==listenerHandler){
				return;
			}
			Message msg = Message.obtain(listenerHandler,msg_onPublishLocalResult, errCode, 0, remarks);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onUnpublishLocalResult(int errCode, String remarks) {
			if (null==listenerHandler){
				return;
			}
			Message msg = Message.obtain(listenerHandler,msg_onUnpublishLocalResult, errCode,0, remarks);
			listenerHandler.sendMessage(msg);
			
		}

	}
	
	/**
	 * Message.what codes shared by SDKListener and handleMessage; each value selects exactly one
	 * switch case.
	 */
	private static final int msg_onCameraStatusNotify=1;
	private static final int msg_onCameraDataNotify=2;
	private static final int msg_onPublishCameraNotify=3;
	private static final int msg_onUnpublishCameraNotify=4;
	private static final int msg_onSubscribeResult=5;
	private static final int msg_onUnsubscribeResult=6;
	private static final int msg_onPublishLocalResult=7;
	private static final int msg_onUnpublishLocalResult=8;
	
	//传入level/description/fromId建立msg
	private Message obtainMessage(int what, int level,String description,String fromId){
		// Obtaining the message from listenerHandler sets it as the target, so sendMessage on that
		// handler delivers it there.
		Message msg = Message.obtain(listenerHandler);
		msg.what = what;
		Bundle bundle = new Bundle();
		// These keys are read back by name in the msg_onCameraDataNotify case.
		bundle.putInt("level", level);
		bundle.putString("description", description);
		bundle.putString("fromId", fromId);
		msg.setData(bundle);
		
		return msg;
	}
	
	/**
	 * Implemented by users; every method is called from listenerHandler's handleMessage, in the
	 * order SDKListener queued the events.
	 */
	public interface Listener{
		/**
		 * 摄像头状态变化通知函数，eStatus表示变化后的状态。
		 * @param eStatus 摄像头的状态
		 * @param deviceId 要操作的摄像头设备id
		 */
		public void onCameraStatusNotify(Device.DeviceStatus eStatus, String deviceId);
		
		/**
		 * 摄像头数据通知函数。
		 * @param level 数据质量的评分
		 * @param description 描述质量
		 * @param deviceId 相关的摄像头设备id
		 */
		public void onCameraDataNotify(int level, String description,String deviceId);
		
		/**
		 * 摄像头本地或者远端已经发布，播放。
		 * @param cur_camera 发布的摄像头设备
		 */
		public void onPublishCameraNotify(Camera cur_camera);
		
		/**
		 * 取消发布播放时，执行的回调函数。单摄像头模式下回调当前实际使用的摄像头。
		 * @param cur_camera cur_camera有可能为空
		 */
		public void onUnpublishCameraNotify(Camera cur_camera);
		
		/**
		 * @param errCode 参见ErrCode中的错误码
		 * @param remarks 错误时，描述错误信息。
		 */
		public void onSubscribeResult(int errCode, String remarks);
		
		/**
		 * @param errCode 参见ErrCode中的错误码
		 * @param remarks 错误时，描述错误信息。
		 */
		public void onUnsubscribeResult(int errCode, String remarks);
		
		/**
		 * @param errCode 参见ErrCode中的错误码
		 * @param remarks 错误时，描述错误信息。
		 */
		public void onPublishLocalResult(int errCode, String remarks);
		
		/**
		 * @param errCode 参见ErrCode中的错误码
		 * @param remarks 错误时，描述错误信息。
		 */
		public void onUnpublishLocalResult(int errCode, String remarks);
	}
	
	/**
	 * Receives mixer output through Cb2Listener once set with setMixerDataListener.
	 */
	public interface MixerDataListener{
		/**
		 * 混屏尺寸变化。
		 * @param width 宽度
		 * @param height 高度
		 */
		public void onVideoSize(int width, int height);
		
		/**
		 * timestamp is the frame's pts and yuvlength always equals yuv.length; the byte layout
		 * follows the format read from ro_video_mixerdata_callback_format.
		 */
		public void onVideoData(long timestamp, byte[] yuv, int yuvlength);
	}

}

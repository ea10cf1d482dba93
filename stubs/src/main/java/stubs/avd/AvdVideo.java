// Stand-in for the conference engine's native library, video part: shadows of the natives of the
// video module, the fake video capturer and the renderers, on the in-process engine (AvdEngine,
// AvdMedia). The local client's camera ids are its user id, '_', then the camera's name or type.
// Registered in robolectric.properties.
package stubs.avd;

import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.MVideo;
import cn.priladex.avd.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class AvdVideo {
    private AvdVideo() {
    }

    @Implements(value = MVideo.class, isInAndroidSdk = false)
    public static class ShadowMVideo {
        @RealObject
        private MVideo realVideo;

        private AvdEngine.RoomState state() {
            return AvdShadows.room(realVideo);
        }

        private AvdMedia.Media media() {
            return AvdMedia.media(state());
        }

        private String localId(String name) {
            AvdEngine.RoomState state = state();
            if (state.selfId == null || name == null) {
                return null;
            }
            return name.startsWith(state.selfId + "_") ? name : state.selfId + "_" + name;
        }

        /** The local camera with this id, made when it is new. */
        private AvdMedia.CameraState local(String id, MVideo.Camera camera) {
            AvdMedia.Media m = media();
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState state = m.cameras.get(id);
                if (state == null) {
                    if (camera == null) {
                        camera = AvdMedia.newCamera(id, id, state().selfId, Device.DeviceStatus.ready, 0, 0);
                    }
                    state = new AvdMedia.CameraState(camera, state().selfId);
                    m.cameras.put(id, state);
                }
                return state;
            }
        }

        private void attach(String id, long render) {
            if (render == 0) {
                return;
            }
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = media().cameras.get(id);
                if (camera != null && !camera.renders.contains(render)) {
                    camera.renders.add(render);
                }
            }
        }

        private int publish(final String id, final boolean on) {
            if (id == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            AvdMedia.CameraState camera = local(id, null);
            final AvdEngine.RoomState state = state();
            final int result;
            synchronized (AvdEngine.LOCK) {
                if (!on && !camera.published) {
                    return ErrorCode.Err_Wrong_Status;
                }
                boolean full = on && !camera.published && cameras(null, true, false).size() >= state.maxVideos;
                result = full ? ErrorCode.Err_Room_OutofVideo : ErrorCode.AVD_OK;
                camera.published = full ? camera.published : on;
            }
            AvdMedia.later(() -> {
                MVideo.Listener listener = AvdMedia.videoListener(state);
                if (listener != null) {
                    if (on) {
                        listener.onPublishLocalResult(result, id);
                    } else {
                        listener.onUnpublishLocalResult(result, id);
                    }
                    if (result == ErrorCode.AVD_OK) {
                        listener.onCameraStatusNotify(on ? Device.DeviceStatus.published : Device.DeviceStatus.ready, id);
                    }
                }
            });
            return ErrorCode.AVD_OK;
        }

        private int unpreview(String id) {
            AvdMedia.Media m = media();
            AvdMedia.CameraState camera;
            synchronized (AvdEngine.LOCK) {
                camera = m.cameras.remove(id);
            }
            if (camera == null) {
                return ErrorCode.Err_Not_Found;
            }
            List<Object> capturers;
            synchronized (AvdEngine.LOCK) {
                capturers = new ArrayList<Object>(AvdEngine.handles.values());
            }
            for (Object found : capturers) {
                if (found instanceof AvdMedia.Capturer && id.equals(((AvdMedia.Capturer) found).deviceId)) {
                    ((AvdMedia.Capturer) found).deviceId = null;
                    ((FakeVideoCapturer.Listener) ((AvdMedia.Capturer) found).listener).onStop();
                }
            }
            if (camera.published) {
                camera.published = false;
                MVideo.Listener listener = AvdMedia.videoListener(state());
                if (listener != null) {
                    listener.onUnpublishLocalResult(ErrorCode.AVD_OK, id);
                }
            }
            return ErrorCode.AVD_OK;
        }

        private List<MVideo.Camera> cameras(String owner, Boolean published, boolean subscribedOnly) {
            AvdMedia.Media m = media();
            List<MVideo.Camera> list = new ArrayList<MVideo.Camera>();
            synchronized (AvdEngine.LOCK) {
                for (AvdMedia.CameraState camera : m.cameras.values()) {
                    if ((owner == null || owner.equals(camera.owner)) && (published == null || published == camera.published)
                            && (!subscribedOnly || m.subscribed.contains(camera.camera.getId()))) {
                        list.add(camera.camera);
                    }
                }
            }
            return list;
        }

        @Implementation
        protected long nativeCreateListener(MVideo.Listener listener) {
            return AvdShadows.addListener(realVideo, "video", listener);
        }

        @Implementation
        protected void nativeFreeListener(long listener) {
            AvdShadows.removeListener(realVideo, listener);
        }

        @Implementation
        protected int nativepreviewLocalCamera1(int type, long render) {
            String id = nativegetLocalCameraIdByType(type);
            if (id == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            media().cameraType = type;
            local(id, null);
            attach(id, render);
            AvdMedia.generate(state(), id);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativepreviewLocalCamera3(MVideo.Camera fakeDevice, long capturer, long render) {
            String id = localId(fakeDevice.getId());
            Object found = AvdEngine.lookup(capturer);
            if (id == null || !(found instanceof AvdMedia.Capturer)) {
                return ErrorCode.Err_Wrong_Status;
            }
            local(id, fakeDevice);
            attach(id, render);
            AvdMedia.Capturer cap = (AvdMedia.Capturer) found;
            synchronized (AvdEngine.LOCK) {
                cap.deviceId = id;
                cap.room = state();
            }
            ((FakeVideoCapturer.Listener) cap.listener).onStart();
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativepreviewLocalCamera2(String deviceId, long render) {
            if (localId(deviceId) == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            local(localId(deviceId), null);
            attach(localId(deviceId), render);
            AvdMedia.generate(state(), localId(deviceId));
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeunpreviewLocalCamera1() {
            return unpreview(nativegetLocalCameraIdByType(media().cameraType));
        }

        @Implementation
        protected int nativeunpreviewLocalCamera2(String deviceId) {
            return unpreview(deviceId);
        }

        @Implementation
        protected int nativepublishLocalCamera1(int type) {
            media().cameraType = type;
            return publish(nativegetLocalCameraIdByType(type), true);
        }

        @Implementation
        protected int nativepublishLocalCamera3(MVideo.Camera fakeDevice, long capturer) {
            String id = localId(fakeDevice.getId());
            if (id != null) {
                local(id, fakeDevice);
            }
            return publish(id, true);
        }

        @Implementation
        protected int nativepublishLocalCamera2(MVideo.Camera device) {
            return publish(localId(device.getId()), true);
        }

        @Implementation
        protected int nativeunpublishLocalCamera1() {
            return publish(nativegetLocalCameraIdByType(media().cameraType), false);
        }

        @Implementation
        protected int nativeunpublishLocalCamera2(String deviceId) {
            return publish(deviceId, false);
        }

        @Implementation
        protected String nativegetLocalCameraIdByType(int type) {
            return localId(MVideo.CameraType.values()[type].name());
        }

        @Implementation
        protected int nativeswitchToLocalCamera1(int type) {
            String from = nativegetLocalCameraIdByType(media().cameraType);
            boolean published;
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = media().cameras.get(from);
                published = camera != null && camera.published;
            }
            media().cameraType = type;
            if (published) {
                publish(from, false);
                return publish(nativegetLocalCameraIdByType(type), true);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected MVideo.CameraType nativegetCurrentCameraType() {
            return MVideo.CameraType.values()[media().cameraType];
        }

        @Implementation
        protected int nativeswitchLocalCamera2(String deviceId, String targetId) {
            int result = publish(deviceId, false);
            return result != ErrorCode.AVD_OK ? result : publish(localId(targetId), true);
        }

        @Implementation
        protected int nativeupdateCameraData(String cameraId, int level, String param) {
            return nativegetCamera(cameraId) == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativemuteLocalCamera(String deviceId) {
            return mute(deviceId, true);
        }

        @Implementation
        protected int nativeunmuteLocalCamera(String deviceId) {
            return mute(deviceId, false);
        }

        private int mute(String deviceId, boolean on) {
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = media().cameras.get(deviceId);
                if (camera == null || !camera.published) {
                    return ErrorCode.Err_Wrong_Status;
                }
                camera.muted = on;
            }
            MVideo.Listener listener = AvdMedia.videoListener(state());
            if (listener != null) {
                listener.onCameraStatusNotify(on ? Device.DeviceStatus.muted : Device.DeviceStatus.published, deviceId);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesubscribe(final String deviceId) {
            return subscribe(deviceId, true);
        }

        @Implementation
        protected int nativeunsubscribe(final String deviceId) {
            return subscribe(deviceId, false);
        }

        private int subscribe(final String deviceId, final boolean on) {
            final AvdEngine.RoomState state = state();
            final int result;
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = media().cameras.get(deviceId);
                boolean remote = camera != null && camera.published && !camera.owner.equals(state.selfId);
                result = remote || !on ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
                if (on && remote) {
                    media().subscribed.add(deviceId);
                } else if (!on) {
                    media().subscribed.remove(deviceId);
                }
            }
            AvdMedia.later(() -> {
                MVideo.Listener listener = AvdMedia.videoListener(state);
                if (listener != null) {
                    if (on) {
                        listener.onSubscribeResult(result, deviceId);
                    } else {
                        listener.onUnsubscribeResult(result, deviceId);
                    }
                }
            });
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected List<MVideo.Camera> nativegetPublishedCameras() {
            return cameras(null, true, false);
        }

        @Implementation
        protected boolean nativeisCameraPublished(String deviceId) {
            MVideo.Camera camera = nativegetCamera(deviceId);
            return camera != null && cameras(null, true, false).contains(camera);
        }

        @Implementation
        protected List<MVideo.Camera> nativegetSubscribedCameras() {
            return cameras(null, null, true);
        }

        @Implementation
        protected boolean nativeisCameraSubscribed(String deviceId) {
            synchronized (AvdEngine.LOCK) {
                return media().subscribed.contains(deviceId);
            }
        }

        @Implementation
        protected List<MVideo.Camera> nativegetLocalCameras() {
            return cameras(state().selfId, null, false);
        }

        @Implementation
        protected MVideo.Camera nativegetCamera(String deviceId) {
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = deviceId == null ? null : media().cameras.get(deviceId);
                return camera == null ? null : camera.camera;
            }
        }

        @Implementation
        protected List<MVideo.CameraCapability> nativegetCameraCapability(String deviceId) {
            List<MVideo.CameraCapability> list = new ArrayList<MVideo.CameraCapability>();
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = media().cameras.get(deviceId);
                if (camera != null) {
                    list.add(camera.capability);
                }
            }
            return list;
        }

        @Implementation
        protected int nativesetCaptureCapability(String deviceId, MVideo.CameraCapability cap) {
            synchronized (AvdEngine.LOCK) {
                AvdMedia.CameraState camera = media().cameras.get(deviceId);
                if (camera == null) {
                    return ErrorCode.Err_Not_Found;
                }
                camera.capability = cap;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeremotecmdPublishCamera(MVideo.Camera dev) {
            String owner = realVideo.getOwnerId(dev.getId());
            if (owner == null || nativegetCamera(dev.getId()) != null) {
                return ErrorCode.Err_Wrong_Status;
            }
            AvdMedia.remotePublishCamera(state().roomId, owner, dev.getId().substring(owner.length() + 1));
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeremotecmdUnpublishCamera(String deviceId) {
            if (nativegetCamera(deviceId) == null) {
                return ErrorCode.Err_Not_Found;
            }
            AvdMedia.remoteUnpublishCamera(state().roomId, deviceId);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeattachRender(String deviceId, long render) {
            if (nativegetCamera(deviceId) == null) {
                return ErrorCode.Err_Not_Found;
            }
            attach(deviceId, render);
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativedetachRender2(long render) {
            synchronized (AvdEngine.LOCK) {
                for (AvdMedia.CameraState camera : media().cameras.values()) {
                    camera.renders.remove(render);
                    camera.sizes.remove(render);
                }
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected List<MVideo.Camera> nativegetRemoteCameras(String userId) {
            return cameras(userId, true, false);
        }

        @Implementation
        protected int nativesetVideoMixerListener(long render) {
            synchronized (AvdEngine.LOCK) {
                media().mixerRender = render;
                media().mixedSize = null;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesetMixerMainVideo(String deviceId) {
            synchronized (AvdEngine.LOCK) {
                media().mixerMain = deviceId;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesetMixerVideoSize(int width, int height, String background) {
            if (width <= 0 || height <= 0) {
                return ErrorCode.Err_Invalid_Arg;
            }
            synchronized (AvdEngine.LOCK) {
                media().mixerWidth = width & ~1;
                media().mixerHeight = height & ~1;
            }
            return ErrorCode.AVD_OK;
        }

        private int overlay(String deviceId, boolean add, float x, float y, float w, float h, boolean pixel) {
            synchronized (AvdEngine.LOCK) {
                if (add == media().overlays.containsKey(deviceId)) {
                    return add ? ErrorCode.Err_Wrong_Status : ErrorCode.Err_Not_Found;
                }
                media().overlays.put(deviceId, new float[] {x, y, w, h, pixel ? 1 : 0});
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeaddMixerOverlayVideo(String deviceId, int zOrder, float x, float y, float w, float h) {
            return overlay(deviceId, true, x, y, w, h, false);
        }

        @Implementation
        protected int nativeaddMixerOverlayVideoPixel(String deviceId, int zOrder, int x, int y, int w, int h) {
            return overlay(deviceId, true, x, y, w, h, true);
        }

        @Implementation
        protected int nativeupdateMixerOverlayVideo(String deviceId, int zOrder, float x, float y, float w, float h) {
            return overlay(deviceId, false, x, y, w, h, false);
        }

        @Implementation
        protected int nativeupdateMixerOverlayVideoPixel(String deviceId, int zOrder, int x, int y, int w, int h) {
            return overlay(deviceId, false, x, y, w, h, true);
        }

        @Implementation
        protected int nativeremoveMixerOverlayVideo(String deviceId) {
            synchronized (AvdEngine.LOCK) {
                return media().overlays.remove(deviceId) == null ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
            }
        }

        @Implementation
        protected int nativeclearMixerVideos() {
            synchronized (AvdEngine.LOCK) {
                media().overlays.clear();
                media().mixerMain = null;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected MVideo.CameraCapability nativegetRealCaptureCapability() {
            List<MVideo.CameraCapability> caps = nativegetCameraCapability(nativegetLocalCameraIdByType(media().cameraType));
            return caps.isEmpty() ? new MVideo.CameraCapability(0, 0, 0) : caps.get(0);
        }

        @Implementation
        protected int nativesetVideoBitrate(String deviceId, int min, int max) {
            return nativegetCamera(deviceId) == null || min > max ? ErrorCode.Err_Invalid_Arg : ErrorCode.AVD_OK;
        }
    }

    @Implements(value = FakeVideoCapturer.class, isInAndroidSdk = false)
    public static class ShadowFakeVideoCapturer {
        @RealObject
        private FakeVideoCapturer realCapturer;

        @Implementation
        protected long nativeCreateListener(FakeVideoCapturer.Listener listener) {
            return AvdEngine.register(listener);
        }

        @Implementation
        protected void nativeFreeListener(long listener) {
            AvdEngine.release(listener);
        }

        @Implementation
        protected long nativeCreateVideoCapturer(long listener, int fourcc, boolean isScreen) {
            Object found = AvdEngine.lookup(listener);
            return found == null ? 0 : AvdEngine.register(new AvdMedia.Capturer(found, isScreen));
        }

        @Implementation
        protected void nativeFreeVideoCapturer(long handle) {
            AvdEngine.release(handle);
        }

        /** The capturer is the object itself: StreamingSession puts a timestamp in the first long. */
        @Implementation
        protected int nativeinputCapturedFrame(long timestamp, int fourcc, int width, int height, byte[] data, int len, int ywidth, boolean swapRGB) {
            Object found = AvdEngine.lookup((Long) AvdEngine.field(realCapturer, "nativeobj"));
            if (!(found instanceof AvdMedia.Capturer) || ((AvdMedia.Capturer) found).deviceId == null) {
                return ErrorCode.Err_Wrong_Status;
            }
            AvdMedia.Capturer capturer = (AvdMedia.Capturer) found;
            AvdMedia.Frame frame = AvdMedia.toI420(fourcc, data, width & ~1, height & ~1, ywidth >= width ? ywidth : width);
            if (frame == null) {
                return ErrorCode.Err_Invalid_Arg;
            }
            AvdMedia.onFrame(capturer.room, capturer.deviceId, frame, timestamp);
            return ErrorCode.AVD_OK;
        }
    }

    @Implements(value = VideoRenderer.class, isInAndroidSdk = false)
    public static class ShadowVideoRenderer {
        @Implementation
        protected static long nativeCreateVideoRendererWrapper(VideoRenderer.Callbacks callbacks) {
            return AvdEngine.register(callbacks);
        }

        @Implementation
        protected static void freeWrappedVideoRenderer(long handle) {
            AvdEngine.release(handle);
        }

        @Implementation
        protected static void nativeCopyPlane(ByteBuffer src, int width, int height, int srcStride, ByteBuffer dst, int dstStride) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    dst.put(y * dstStride + x, src.get(y * srcStride + x));
                }
            }
        }

        /** The last argument is the colour format (FourccType order) that MVideo passes. */
        @Implementation
        protected static boolean nativeCopyPlane2Array(ByteBuffer[] srcs, int width, int height, int[] srcStrides, byte[] outData, int format) {
            return AvdMedia.fromI420(srcs, width, height, srcStrides, outData, format);
        }

        @Implementation
        protected static void nativeClearCopyPlane2Buff() {
        }
    }
}

// Stand-in for the conference engine's native library, media part: microphones, cameras, the fake
// capturers for app-supplied frames, renderers and the mixer, on the in-process engine of
// AvdEngine. Frames are kept as packed I420; the mixer lays the main video and its overlays into
// one picture and hands it to the mixer's renderer. Registered in robolectric.properties.
package stubs.avd;

import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.MAudio;
import cn.priladex.avd.MVideo;
import cn.priladex.avd.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Simulates a conference engine's media side per room, keeping each room's cameras, microphones,
 * mixer settings and queued remote audio in a map guarded by AvdEngine.LOCK. Frames in I420, YV12,
 * NV21 or NV12 are repacked to I420, stored on their camera and passed to its renderers; the main
 * camera's frames are also scaled into the mixer's picture with the overlays drawn on top. Local
 * audio is summed with one queued buffer per remote microphone and converted to the mixer
 * listener's rate and channels. Listeners are called outside the lock, and open, close and
 * subscribe calls return at once, with their results delivered 100 ms later on one daemon thread.
 */
public final class AvdMedia {
    private static final ScheduledExecutorService SERVER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in conference server");
        thread.setDaemon(true);
        return thread;
    });

    /** A picture in packed I420. */
    static final class Frame {
        final byte[] i420;
        final int width;
        final int height;

        Frame(byte[] i420, int width, int height) {
            this.i420 = i420;
            this.width = width;
            this.height = height;
        }
    }

    static final class CameraState {
        final MVideo.Camera camera;
        final String owner;
        boolean published;
        boolean muted;
        boolean subscribed;
        boolean generating;
        Device device;
        Frame frame;
        final List<Long> renders = new ArrayList<Long>();
        final Map<Long, String> sizes = new HashMap<Long, String>();
        MVideo.CameraCapability capability = new MVideo.CameraCapability(0, 0, 0);

        CameraState(MVideo.Camera camera, String owner) {
            this.camera = camera;
            this.owner = owner;
        }
    }

    /** Per room: what the media servers and the local client's media hold. */
    static final class Media {
        final LinkedHashMap<String, CameraState> cameras = new LinkedHashMap<String, CameraState>();
        final Set<String> subscribed = new HashSet<String>();
        int cameraType = MVideo.CameraType.front.ordinal();
        long mixerRender;
        int mixerWidth;
        int mixerHeight;
        String mixerMain;
        final LinkedHashMap<String, float[]> overlays = new LinkedHashMap<String, float[]>();
        String mixedSize;
        boolean micOpen;
        boolean micMuted;
        boolean speakerMuted;
        boolean monitorLevel;
        Object audioMixer;
        /** The mixed audio's rate and channels that the mixer listener asked for; 0: as captured. */
        int mixerRate;
        int mixerChannels;
        String audioParams;
        final Map<String, Device.DeviceStatus> remoteMics = new LinkedHashMap<String, Device.DeviceStatus>();
        final Map<String, ArrayDeque<byte[]>> remoteAudio = new HashMap<String, ArrayDeque<byte[]>>();
        final Set<String> audioUnsubscribed = new HashSet<String>();
    }

    static final class Capturer {
        final Object listener;
        final boolean screen;
        String deviceId;
        AvdEngine.RoomState room;

        Capturer(Object listener, boolean screen) {
            this.listener = listener;
            this.screen = screen;
        }
    }

    private static final Map<AvdEngine.RoomState, Media> media = new HashMap<AvdEngine.RoomState, Media>();

    private AvdMedia() {
    }

    static void clear() {
        synchronized (AvdEngine.LOCK) {
            media.clear();
        }
    }

    static Media media(AvdEngine.RoomState state) {
        synchronized (AvdEngine.LOCK) {
            Media m = media.get(state);
            if (m == null) {
                m = new Media();
                media.put(state, m);
            }
            return m;
        }
    }

    /** A confirmation from the servers, which comes a moment after the request. */
    static void later(Runnable runnable) {
        SERVER.schedule(runnable, 100, TimeUnit.MILLISECONDS);
    }

    static MVideo.Listener videoListener(AvdEngine.RoomState state) {
        synchronized (AvdEngine.LOCK) {
            return state.listener("video", MVideo.Listener.class);
        }
    }

    static Object audioListener(AvdEngine.RoomState state) {
        synchronized (AvdEngine.LOCK) {
            return state.listeners.get("audio");
        }
    }

    static MVideo.Camera newCamera(String id, String name, String owner, Device.DeviceStatus status, int width, int height) {
        return AvdEngine.create(MVideo.Camera.class, id, name, 0, owner, status, width, height);
    }

    // ---- frames ----

    /** Any of I420, YV12, NV21 and NV12 (FourccType order) to packed I420. */
    static Frame toI420(int fourcc, byte[] data, int width, int height, int stride) {
        int ySize = width * height;
        int cw = width / 2;
        int ch = height / 2;
        byte[] out = new byte[ySize + 2 * cw * ch];
        if (data == null || fourcc > FakeVideoCapturer.FourccType.ft_NV12.ordinal() || data.length < stride * height + 2 * cw * ch) {
            return null;
        }
        for (int y = 0; y < height; y++) {
            System.arraycopy(data, y * stride, out, y * width, width);
        }
        int base = stride * height;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int u;
                int v;
                if (fourcc == FakeVideoCapturer.FourccType.ft_I420.ordinal() || fourcc == FakeVideoCapturer.FourccType.ft_YV12.ordinal()) {
                    int first = data[base + y * cw + x];
                    int second = data[base + cw * ch + y * cw + x];
                    boolean i420 = fourcc == FakeVideoCapturer.FourccType.ft_I420.ordinal();
                    u = i420 ? first : second;
                    v = i420 ? second : first;
                } else {
                    int first = data[base + y * 2 * cw + 2 * x];
                    int second = data[base + y * 2 * cw + 2 * x + 1];
                    boolean nv21 = fourcc == FakeVideoCapturer.FourccType.ft_NV21.ordinal();
                    u = nv21 ? second : first;
                    v = nv21 ? first : second;
                }
                out[ySize + y * cw + x] = (byte) u;
                out[ySize + cw * ch + y * cw + x] = (byte) v;
            }
        }
        return new Frame(out, width, height);
    }

    /** Packed I420 planes to the format given by its FourccType ordinal, into out. */
    static boolean fromI420(ByteBuffer[] planes, int width, int height, int[] strides, byte[] out, int fourcc) {
        int cw = width / 2;
        int ch = height / 2;
        if (out.length < width * height + 2 * cw * ch || fourcc > FakeVideoCapturer.FourccType.ft_NV12.ordinal()) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = planes[0].get(y * strides[0] + x);
            }
        }
        int base = width * height;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                byte u = planes[1].get(y * strides[1] + x);
                byte v = planes[2].get(y * strides[2] + x);
                if (fourcc == FakeVideoCapturer.FourccType.ft_I420.ordinal()) {
                    out[base + y * cw + x] = u;
                    out[base + cw * ch + y * cw + x] = v;
                } else if (fourcc == FakeVideoCapturer.FourccType.ft_YV12.ordinal()) {
                    out[base + y * cw + x] = v;
                    out[base + cw * ch + y * cw + x] = u;
                } else {
                    boolean nv21 = fourcc == FakeVideoCapturer.FourccType.ft_NV21.ordinal();
                    out[base + y * 2 * cw + 2 * x] = nv21 ? v : u;
                    out[base + y * 2 * cw + 2 * x + 1] = nv21 ? u : v;
                }
            }
        }
        return true;
    }

    static VideoRenderer.I420Frame i420Frame(long pts, Frame frame) {
        int cw = frame.width / 2;
        int ch = frame.height / 2;
        int ySize = frame.width * frame.height;
        ByteBuffer[] planes = {
            ByteBuffer.wrap(frame.i420, 0, ySize).slice(),
            ByteBuffer.wrap(frame.i420, ySize, cw * ch).slice(),
            ByteBuffer.wrap(frame.i420, ySize + cw * ch, cw * ch).slice(),
        };
        return new VideoRenderer.I420Frame(pts, frame.width, frame.height, 0, new int[] {frame.width, cw, cw}, planes);
    }

    /** Copies src, scaled, into the rect of dst. */
    static void blit(Frame src, Frame dst, int left, int top, int width, int height) {
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int sw = src.width >> shift;
            int sh = src.height >> shift;
            int dw = dst.width >> shift;
            int dh = dst.height >> shift;
            int sOff = plane == 0 ? 0 : src.width * src.height + (plane - 1) * sw * sh;
            int dOff = plane == 0 ? 0 : dst.width * dst.height + (plane - 1) * dw * dh;
            int x0 = left >> shift;
            int y0 = top >> shift;
            int w = width >> shift;
            int h = height >> shift;
            for (int y = Math.max(0, y0); y < Math.min(dh, y0 + h); y++) {
                for (int x = Math.max(0, x0); x < Math.min(dw, x0 + w); x++) {
                    dst.i420[dOff + y * dw + x] = src.i420[sOff + ((y - y0) * sh / h) * sw + (x - x0) * sw / w];
                }
            }
        }
    }

    /** Hands a frame to a renderer: its size first when it changed, then the frame. */
    static void render(long handle, Map<Long, String> sizes, long pts, Frame frame) {
        Object callbacks = AvdEngine.lookup(handle);
        if (!(callbacks instanceof VideoRenderer.Callbacks)) {
            return;
        }
        String size = frame.width + "x" + frame.height;
        if (!size.equals(sizes.put(handle, size))) {
            ((VideoRenderer.Callbacks) callbacks).setSize(frame.width, frame.height);
        }
        ((VideoRenderer.Callbacks) callbacks).renderFrame(i420Frame(pts, frame));
    }

    /** A new frame of a camera: to its renderers, and, when it is the main video, into the mix. */
    static void onFrame(AvdEngine.RoomState state, String deviceId, Frame frame, long pts) {
        Media m = media(state);
        List<Long> renders;
        Map<Long, String> sizes;
        Frame mixed = null;
        long mixer;
        Map<Long, String> mixerSizes = new HashMap<Long, String>();
        synchronized (AvdEngine.LOCK) {
            CameraState camera = m.cameras.get(deviceId);
            if (camera == null || camera.muted) {
                return;
            }
            camera.frame = frame;
            camera.capability = new MVideo.CameraCapability(frame.width, frame.height, camera.capability.getMaxFPS());
            renders = new ArrayList<Long>(camera.renders);
            sizes = camera.sizes;
            mixer = m.mixerRender;
            String main = m.mixerMain == null ? deviceId : m.mixerMain;
            if (mixer != 0 && main.equals(deviceId)) {
                mixed = mix(m, frame);
                if (m.mixedSize != null) {
                    mixerSizes.put(mixer, m.mixedSize);
                }
                m.mixedSize = mixed.width + "x" + mixed.height;
            }
        }
        for (long render : renders) {
            render(render, sizes, pts, frame);
        }
        if (mixed != null) {
            render(mixer, mixerSizes, pts, mixed);
        }
    }

    /**
     * An engine-owned camera that is previewed: generated frames (a grey that brightens frame by
     * frame) at its capability's size and frame rate, 320x240 at 15 fps when it has none, until
     * it is unpreviewed.
     */
    static void generate(final AvdEngine.RoomState state, final String deviceId) {
        final CameraState camera;
        synchronized (AvdEngine.LOCK) {
            camera = media(state).cameras.get(deviceId);
            if (camera == null || camera.generating) {
                return;
            }
            for (Object handle : AvdEngine.handles.values()) {
                if (handle instanceof Capturer && deviceId.equals(((Capturer) handle).deviceId)) {
                    return; // the app's capturer supplies this camera's frames
                }
            }
            camera.generating = true;
            if (camera.capability.getWidth() <= 0 || camera.capability.getMaxFPS() <= 0) {
                camera.capability = new MVideo.CameraCapability(320, 240, 15);
            }
        }
        SERVER.execute(new Runnable() {
            private long pts;

            @Override
            public void run() {
                MVideo.CameraCapability capability;
                synchronized (AvdEngine.LOCK) {
                    Media m = media.get(state);
                    if (m == null || m.cameras.get(deviceId) != camera) {
                        return;
                    }
                    capability = camera.capability;
                }
                int width = capability.getWidth() & ~1;
                int height = capability.getHeight() & ~1;
                byte[] i420 = new byte[width * height * 3 / 2];
                java.util.Arrays.fill(i420, 0, width * height, (byte) (16 + pts * 4 % 220));
                java.util.Arrays.fill(i420, width * height, i420.length, (byte) 128);
                onFrame(state, deviceId, new Frame(i420, width, height), pts++);
                SERVER.schedule(this, 1000 / Math.max(1, capability.getMaxFPS()), TimeUnit.MILLISECONDS);
            }
        });
    }

    private static Frame mix(Media m, Frame main) {
        int width = m.mixerWidth > 0 ? m.mixerWidth : main.width;
        int height = m.mixerHeight > 0 ? m.mixerHeight : main.height;
        Frame out = new Frame(new byte[width * height * 3 / 2], width, height);
        blit(main, out, 0, 0, width, height);
        for (Map.Entry<String, float[]> overlay : m.overlays.entrySet()) {
            CameraState camera = m.cameras.get(overlay.getKey());
            if (camera == null || camera.frame == null) {
                continue;
            }
            float[] r = overlay.getValue();
            boolean pixel = r[4] != 0;
            int left = pixel ? (int) r[0] : Math.round(r[0] * width);
            int top = pixel ? (int) r[1] : Math.round(r[1] * height);
            int w = pixel ? (int) r[2] : Math.round(r[2] * width);
            int h = pixel ? (int) r[3] : Math.round(r[3] * height);
            blit(camera.frame, out, left & ~1, top & ~1, w & ~1, h & ~1);
        }
        return out;
    }

    /** Mixes the local microphone's audio with the remote microphones' and hands it to the mixer. */
    static void onAudio(long pts, int rate, int channels, byte[] data, int len) {
        List<Object[]> deliveries = new ArrayList<Object[]>();
        List<Object[]> levels = new ArrayList<Object[]>();
        synchronized (AvdEngine.LOCK) {
            for (AvdEngine.RoomState state : AvdEngine.rooms.values()) {
                Media m = media(state);
                if (state.selfId == null || !m.micOpen) {
                    continue;
                }
                if (m.monitorLevel) {
                    int level = m.micMuted ? 0 : level(data, len);
                    levels.add(new Object[] {audioListener(state), state.selfId, level, level, 0});
                }
                if (!(m.audioMixer instanceof MAudio.MixerDataListener)) {
                    continue;
                }
                byte[] mixed = new byte[len];
                if (!m.micMuted) {
                    System.arraycopy(data, 0, mixed, 0, len);
                }
                for (Map.Entry<String, ArrayDeque<byte[]>> remote : m.remoteAudio.entrySet()) {
                    byte[] pcm = remote.getValue().poll();
                    if (pcm == null || m.audioUnsubscribed.contains(remote.getKey()) || m.speakerMuted) {
                        continue;
                    }
                    for (int i = 0; i + 1 < Math.min(len, pcm.length); i += 2) {
                        int sum = (short) ((mixed[i] & 0xff) | (mixed[i + 1] << 8)) + (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                        sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
                        mixed[i] = (byte) sum;
                        mixed[i + 1] = (byte) (sum >> 8);
                    }
                }
                int outRate = m.mixerRate > 0 ? m.mixerRate : rate;
                int outChannels = m.mixerChannels > 0 ? m.mixerChannels : channels;
                byte[] out = convert(mixed, len, rate, channels, outRate, outChannels);
                String params = outRate + "/" + outChannels;
                boolean changed = !params.equals(m.audioParams);
                m.audioParams = params;
                deliveries.add(new Object[] {m.audioMixer, changed, out, outRate, outChannels});
            }
        }
        reportLevels(levels);
        for (Object[] delivery : deliveries) {
            MAudio.MixerDataListener listener = (MAudio.MixerDataListener) delivery[0];
            byte[] out = (byte[]) delivery[2];
            if ((Boolean) delivery[1]) {
                listener.onAudioParam((Integer) delivery[3], (Integer) delivery[4]);
            }
            listener.onAudioData(pts, out, out.length);
        }
    }

    /** 16-bit PCM to another rate (nearest sample) and channel count (a channel copied). */
    static byte[] convert(byte[] pcm, int len, int rate, int channels, int outRate, int outChannels) {
        if (rate == outRate && channels == outChannels) {
            return pcm;
        }
        int frames = len / 2 / channels;
        int outFrames = (int) ((long) frames * outRate / rate);
        byte[] out = new byte[outFrames * outChannels * 2];
        for (int i = 0; i < outFrames; i++) {
            int from = (int) ((long) i * rate / outRate);
            for (int c = 0; c < outChannels; c++) {
                int at = (from * channels + Math.min(c, channels - 1)) * 2;
                out[(i * outChannels + c) * 2] = pcm[at];
                out[(i * outChannels + c) * 2 + 1] = pcm[at + 1];
            }
        }
        return out;
    }

    /** The peak of 16-bit PCM. */
    static int level(byte[] pcm, int len) {
        int peak = 0;
        for (int i = 0; i + 1 < Math.min(len, pcm.length); i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /** The audio level monitor's notices: listener, user id, the user's level, input and output levels. */
    static void reportLevels(List<Object[]> levels) {
        for (Object[] level : levels) {
            if (level[0] instanceof MAudio.Listener) {
                HashMap<String, Integer> streams = new HashMap<String, Integer>();
                streams.put((String) level[1], (Integer) level[2]);
                ((MAudio.Listener) level[0]).onAudioLevelMonitorNotify(AvdEngine.create(MAudio.AudioInfo.class, streams, level[3], level[4]));
            }
        }
    }

    // ---- remote participants' media, as the media servers report it ----

    /** A remote user publishes a camera; returns its device id. */
    public static String remotePublishCamera(String roomId, String userId, String name) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        String id = userId + "_" + name;
        MVideo.Camera camera = newCamera(id, name, userId, Device.DeviceStatus.published, 0, 0);
        synchronized (AvdEngine.LOCK) {
            CameraState cs = new CameraState(camera, userId);
            cs.published = true;
            media(state).cameras.put(id, cs);
        }
        MVideo.Listener listener = state.selfId == null ? null : videoListener(state);
        if (listener != null) {
            listener.onPublishCameraNotify(camera);
        }
        return id;
    }

    public static void remoteUnpublishCamera(String roomId, String deviceId) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        CameraState camera;
        synchronized (AvdEngine.LOCK) {
            Media m = media(state);
            camera = m.cameras.remove(deviceId);
            m.subscribed.remove(deviceId);
            m.overlays.remove(deviceId);
        }
        MVideo.Listener listener = videoListener(state);
        if (camera != null && listener != null && state.selfId != null) {
            listener.onUnpublishCameraNotify(camera.camera);
        }
    }

    /** A frame (packed I420) of a remote camera reaches the renderers attached to it and the mix. */
    public static void remoteCameraFrame(String roomId, String deviceId, byte[] i420, int width, int height, long pts) {
        onFrame(AvdEngine.room(roomId), deviceId, new Frame(i420, width, height), pts);
    }

    public static void remotePublishMicrophone(String roomId, String userId) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        synchronized (AvdEngine.LOCK) {
            media(state).remoteMics.put(userId, Device.DeviceStatus.published);
            media(state).remoteAudio.put(userId, new ArrayDeque<byte[]>());
        }
        Object listener = audioListener(state);
        if (listener instanceof MAudio.Listener && state.selfId != null) {
            ((MAudio.Listener) listener).onMicrophoneStatusNotify(Device.DeviceStatus.published, userId);
        }
    }

    /** A remote user leaves: his cameras, microphone and screens are unpublished. */
    static void unpublishUser(AvdEngine.RoomState state, String userId) {
        List<String> cameras = new ArrayList<String>();
        List<String> screens = new ArrayList<String>();
        boolean microphone;
        synchronized (AvdEngine.LOCK) {
            for (CameraState camera : media(state).cameras.values()) {
                if (userId.equals(camera.owner)) {
                    cameras.add(camera.camera.getId());
                }
            }
            for (Map.Entry<String, CameraState> screen : AvdExtras.screens(state).entrySet()) {
                if (userId.equals(screen.getValue().owner)) {
                    screens.add(screen.getKey());
                }
            }
            microphone = media(state).remoteMics.get(userId) == Device.DeviceStatus.published;
        }
        for (String camera : cameras) {
            remoteUnpublishCamera(state.roomId, camera);
        }
        if (microphone) {
            remoteUnpublishMicrophone(state.roomId, userId);
        }
        for (String screen : screens) {
            AvdExtras.remoteUnpublishScreen(state.roomId, screen);
        }
    }

    public static void remoteUnpublishMicrophone(String roomId, String userId) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        synchronized (AvdEngine.LOCK) {
            media(state).remoteMics.put(userId, Device.DeviceStatus.ready);
            media(state).remoteAudio.remove(userId);
        }
        Object listener = audioListener(state);
        if (listener instanceof MAudio.Listener && state.selfId != null) {
            ((MAudio.Listener) listener).onMicrophoneStatusNotify(Device.DeviceStatus.ready, userId);
        }
    }

    /** 16-bit PCM of a remote microphone, mixed into the next local audio frame. */
    public static void remoteAudioFrame(String roomId, String userId, byte[] pcm) {
        AvdEngine.RoomState state = AvdEngine.room(roomId);
        List<Object[]> levels = new ArrayList<Object[]>();
        synchronized (AvdEngine.LOCK) {
            ArrayDeque<byte[]> queue = media(state).remoteAudio.get(userId);
            if (queue != null) {
                queue.add(pcm);
                if (media(state).monitorLevel && state.selfId != null) {
                    int level = level(pcm, pcm.length);
                    levels.add(new Object[] {audioListener(state), userId, level, 0, level});
                }
            }
        }
        reportLevels(levels);
    }

    // ---- shadows ----

    @Implements(value = MAudio.class, isInAndroidSdk = false)
    public static class ShadowMAudio {
        @RealObject
        private MAudio realAudio;

        private AvdEngine.RoomState state() {
            return AvdShadows.room(realAudio);
        }

        @Implementation
        protected long nativeCreateListener(MAudio.Listener listener) {
            return AvdShadows.addListener(realAudio, "audio", listener);
        }

        @Implementation
        protected void nativeFreeListener(long listener) {
            AvdShadows.removeListener(realAudio, listener);
        }

        private int setMic(final boolean open) {
            final AvdEngine.RoomState state = state();
            final Media m = media(state);
            final int result;
            synchronized (AvdEngine.LOCK) {
                if (state.selfId == null) {
                    return ErrorCode.Err_Wrong_Status;
                }
                int openMics = (m.micOpen ? 1 : 0);
                for (Device.DeviceStatus status : m.remoteMics.values()) {
                    openMics += status == Device.DeviceStatus.published ? 1 : 0;
                }
                boolean full = open && !m.micOpen && openMics >= state.maxAudios;
                result = full ? ErrorCode.Err_Room_OutofAudio : ErrorCode.AVD_OK;
                m.micOpen = full ? m.micOpen : open;
            }
            final String selfId = state.selfId;
            later(() -> {
                Object listener = audioListener(state);
                if (listener instanceof MAudio.Listener) {
                    if (open) {
                        ((MAudio.Listener) listener).onOpenMicrophoneResult(result);
                    } else {
                        ((MAudio.Listener) listener).onCloseMicrophoneResult(result);
                    }
                    if (result == ErrorCode.AVD_OK) {
                        ((MAudio.Listener) listener).onMicrophoneStatusNotify(open ? Device.DeviceStatus.published : Device.DeviceStatus.ready, selfId);
                    }
                }
            });
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativeopenMicrophone() {
            return setMic(true);
        }

        @Implementation
        protected int nativecloseMicrophone() {
            return setMic(false);
        }

        @Implementation
        protected Device.DeviceStatus nativegetMicrophoneStatus() {
            Media m = media(state());
            synchronized (AvdEngine.LOCK) {
                return !m.micOpen ? Device.DeviceStatus.ready : m.micMuted ? Device.DeviceStatus.muted : Device.DeviceStatus.published;
            }
        }

        @Implementation
        protected int nativemuteMicrophone() {
            return setFlag("micMuted", true);
        }

        @Implementation
        protected int nativeunmuteMicrophone() {
            return setFlag("micMuted", false);
        }

        @Implementation
        protected boolean nativeismuteMicrophone() {
            return (Boolean) AvdEngine.field(media(state()), "micMuted");
        }

        @Implementation
        protected int nativemuteSpeaker() {
            return setFlag("speakerMuted", true);
        }

        @Implementation
        protected int nativeunmuteSpeaker() {
            return setFlag("speakerMuted", false);
        }

        @Implementation
        protected boolean nativeismuteSpeaker() {
            return (Boolean) AvdEngine.field(media(state()), "speakerMuted");
        }

        @Implementation
        protected int nativemonitorAudioLevel() {
            return setFlag("monitorLevel", true);
        }

        @Implementation
        protected int nativeunmonitorAudioLevel() {
            return setFlag("monitorLevel", false);
        }

        @Implementation
        protected boolean nativeismonitorAudioLevel() {
            return (Boolean) AvdEngine.field(media(state()), "monitorLevel");
        }

        private int setFlag(String name, boolean value) {
            Media m = media(state());
            synchronized (AvdEngine.LOCK) {
                AvdEngine.setField(m, name, value);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId) {
            Media m = media(state());
            synchronized (AvdEngine.LOCK) {
                Device.DeviceStatus status = m.remoteMics.get(userId);
                return status == null ? Device.DeviceStatus.uninit : status;
            }
        }

        @Implementation
        protected int nativeremotecmdOpenMicrophone(String userId) {
            return remoteCommand(userId, Device.DeviceStatus.published);
        }

        @Implementation
        protected int nativeremotecmdCloseMicrophone(String userId) {
            return remoteCommand(userId, Device.DeviceStatus.ready);
        }

        private int remoteCommand(String userId, Device.DeviceStatus status) {
            AvdEngine.RoomState state = state();
            synchronized (AvdEngine.LOCK) {
                if (!media(state).remoteMics.containsKey(userId)) {
                    return ErrorCode.Err_Not_Found;
                }
            }
            if (status == Device.DeviceStatus.published) {
                remotePublishMicrophone(state.roomId, userId);
            } else {
                remoteUnpublishMicrophone(state.roomId, userId);
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesetMixerDataListener(long listener) {
            return setMixer(listener, 0, 0);
        }

        @Implementation
        protected int nativesetMixerDataListener2(long listener, int sampleRate, int channels) {
            return setMixer(listener, sampleRate, channels);
        }

        private int setMixer(long listener, int sampleRate, int channels) {
            Media m = media(state());
            synchronized (AvdEngine.LOCK) {
                m.audioMixer = AvdEngine.handles.get(listener);
                m.mixerRate = sampleRate;
                m.mixerChannels = channels;
                m.audioParams = null;
            }
            return ErrorCode.AVD_OK;
        }

        @Implementation
        protected int nativesubscribe(String userId) {
            return subscribeAudio(userId, true);
        }

        @Implementation
        protected int nativeunsubscribe(String userId) {
            return subscribeAudio(userId, false);
        }

        private int subscribeAudio(final String userId, final boolean on) {
            final AvdEngine.RoomState state = state();
            final int result;
            synchronized (AvdEngine.LOCK) {
                Media m = media(state);
                result = m.remoteMics.containsKey(userId) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
                if (result == ErrorCode.AVD_OK && on) {
                    m.audioUnsubscribed.remove(userId);
                } else if (result == ErrorCode.AVD_OK) {
                    m.audioUnsubscribed.add(userId);
                }
            }
            later(() -> {
                Object listener = audioListener(state);
                if (listener instanceof MAudio.SubscribeListener) {
                    if (on) {
                        ((MAudio.SubscribeListener) listener).onSubscribeResult(result, userId);
                    } else {
                        ((MAudio.SubscribeListener) listener).onUnsubscribeResult(result, userId);
                    }
                }
            });
            return ErrorCode.AVD_OK;
        }
    }
}

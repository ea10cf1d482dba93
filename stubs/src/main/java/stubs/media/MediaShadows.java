// Stand-in for the native media library behind com.qiniu.droid.media: Robolectric shadows of the
// natives of CodecInfo, StreamInfo, Frame, Packet, MediaInfo and SinkWriter, each working on the
// handle state kept in MediaNatives. Handle 0 (a released object) reads as zeros and ignores
// writes. Registered in robolectric.properties.
package stubs.media;

import com.qiniu.droid.media.CodecInfo;
import com.qiniu.droid.media.Frame;
import com.qiniu.droid.media.FrameRate;
import com.qiniu.droid.media.MediaInfo;
import com.qiniu.droid.media.Packet;
import com.qiniu.droid.media.Result;
import com.qiniu.droid.media.StreamInfo;
import com.qiniu.droid.media.TimeBase;
import com.qiniu.droid.media.foundation.SinkWriter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.media.MediaNatives.CodecState;
import stubs.media.MediaNatives.FrameState;
import stubs.media.MediaNatives.MediaState;
import stubs.media.MediaNatives.PacketState;
import stubs.media.MediaNatives.StreamState;
import stubs.media.MediaNatives.WriterState;

/**
 * Lets media code run in JVM tests by looking up the Java state object behind each handle. Any
 * handle with no state of the requested kind, not just 0, gets a fresh unregistered default, so
 * its setters change nothing that is kept. Setting a stream's codec info copies the codec's fields
 * into the codec state the stream already holds, so later changes to the caller's codec are not
 * seen. The channel count is derived as the number of set bits in the channel layout, so a layout
 * of 3 gives 2.
 */
public final class MediaShadows {
    private MediaShadows() {
    }

    private static CodecState codec(long handle) {
        CodecState state = MediaNatives.get(handle, CodecState.class);
        return state == null ? new CodecState() : state;
    }

    private static StreamState stream(long handle) {
        StreamState state = MediaNatives.get(handle, StreamState.class);
        return state == null ? new StreamState() : state;
    }

    private static FrameState frame(long handle) {
        FrameState state = MediaNatives.get(handle, FrameState.class);
        return state == null ? new FrameState() : state;
    }

    private static PacketState packet(long handle) {
        PacketState state = MediaNatives.get(handle, PacketState.class);
        return state == null ? new PacketState() : state;
    }

    private static MediaState media(long handle) {
        MediaState state = MediaNatives.get(handle, MediaState.class);
        return state == null ? new MediaState() : state;
    }

    @Implements(value = CodecInfo.class, isInAndroidSdk = false)
    public static class ShadowCodecInfo {
        @Implementation protected static long nativeCreate() { return MediaNatives.register(new CodecState()); }
        @Implementation protected static void nativeRelease(long h) { MediaNatives.release(h); }
        @Implementation protected static int nativeGetMediaType(long h) { return codec(h).mediaType; }
        @Implementation protected static void nativeSetMediaType(long h, int v) { codec(h).mediaType = v; }
        @Implementation protected static int nativeGetCodecId(long h) { return codec(h).codecId; }
        @Implementation protected static void nativeSetCodecId(long h, int v) { codec(h).codecId = v; }
        @Implementation protected static byte[] nativeGetExtraData(long h) { byte[] d = codec(h).extraData; return d == null ? null : d.clone(); }
        @Implementation protected static void nativeSetExtraData(long h, byte[] v) { codec(h).extraData = v == null ? null : v.clone(); }
        @Implementation protected static long nativeGetBitrate(long h) { return codec(h).bitrate; }
        @Implementation protected static void nativeSetBitrate(long h, long v) { codec(h).bitrate = v; }
        @Implementation protected static int nativeGetPixelFormat(long h) { return codec(h).pixelFormat; }
        @Implementation protected static void nativeSetPixelFormat(long h, int v) { codec(h).pixelFormat = v; }
        @Implementation protected static int nativeGetWidth(long h) { return codec(h).width; }
        @Implementation protected static void nativeSetWidth(long h, int v) { codec(h).width = v; }
        @Implementation protected static int nativeGetHeight(long h) { return codec(h).height; }
        @Implementation protected static void nativeSetHeight(long h, int v) { codec(h).height = v; }
        @Implementation protected static int nativeGetSampleFormat(long h) { return codec(h).sampleFormat; }
        @Implementation protected static void nativeSetSampleFormat(long h, int v) { codec(h).sampleFormat = v; }
        @Implementation protected static long nativeGetChannelLayout(long h) { return codec(h).channelLayout; }
        @Implementation protected static void nativeSetChannelLayout(long h, long v) { codec(h).channelLayout = v; }
        @Implementation protected static int nativeGetChannels(long h) { return Long.bitCount(codec(h).channelLayout); }
        @Implementation protected static int nativeGetSampleRate(long h) { return codec(h).sampleRate; }
        @Implementation protected static void nativeSetSampleRate(long h, int v) { codec(h).sampleRate = v; }
    }

    @Implements(value = StreamInfo.class, isInAndroidSdk = false)
    public static class ShadowStreamInfo {
        @Implementation protected static long nativeCreate() { return MediaNatives.register(new StreamState()); }
        @Implementation protected static void nativeRelease(long h) { MediaNatives.release(h); }
        @Implementation protected static int nativeGetIndex(long h) { return stream(h).index; }
        @Implementation protected static void nativeSetIndex(long h, int v) { stream(h).index = v; }
        @Implementation protected static int nativeGetId(long h) { return stream(h).id; }
        @Implementation protected static void nativeSetId(long h, int v) { stream(h).id = v; }
        @Implementation protected static TimeBase nativeGetTimeBase(long h) { return stream(h).timeBase; }
        @Implementation protected static void nativeSetTimeBase(long h, TimeBase v) { stream(h).timeBase = new TimeBase(v.getNum(), v.getDen()); }
        @Implementation protected static FrameRate nativeGetRealFrameRate(long h) { return stream(h).realFrameRate; }
        @Implementation protected static void nativeSetRealFrameRate(long h, FrameRate v) { stream(h).realFrameRate = new FrameRate(v.getNum(), v.getDen()); }
        @Implementation protected static FrameRate nativeGetAvgFrameRate(long h) { return stream(h).avgFrameRate; }
        @Implementation protected static void nativeSetAvgFrameRate(long h, FrameRate v) { stream(h).avgFrameRate = new FrameRate(v.getNum(), v.getDen()); }
        @Implementation protected static long nativeGetStartTime(long h) { return stream(h).startTime; }
        @Implementation protected static void nativeSetStartTime(long h, long v) { stream(h).startTime = v; }
        @Implementation protected static long nativeGetDuration(long h) { return stream(h).duration; }
        @Implementation protected static void nativeSetDuration(long h, long v) { stream(h).duration = v; }
        @Implementation protected static long nativeGetFrameDuration(long h) { return stream(h).frameDuration; }
        @Implementation protected static void nativeSetFrameDuration(long h, long v) { stream(h).frameDuration = v; }
        @Implementation protected static long nativeGetCodecInfo(long h) { StreamState s = MediaNatives.get(h, StreamState.class); return s == null ? 0 : s.codec; }

        /** The stream keeps its own codec parameters: the caller's are copied in. */
        @Implementation
        protected static void nativeSetCodecInfo(long h, long codecHandle) {
            StreamState state = MediaNatives.get(h, StreamState.class);
            CodecState from = MediaNatives.get(codecHandle, CodecState.class);
            if (state != null && from != null) {
                codec(state.codec).copy(from);
            }
        }

        @Implementation protected static Map<String, String> nativeGetMetadata(long h) { return new HashMap<String, String>(stream(h).metadata); }
        @Implementation protected static void nativeSetMetadata(long h, Map<String, String> v) { stream(h).metadata = new HashMap<String, String>(v); }
    }

    @Implements(value = Frame.class, isInAndroidSdk = false)
    public static class ShadowFrame {
        @Implementation protected static long nativeCreate() { return MediaNatives.register(new FrameState()); }
        @Implementation protected static void nativeRelease(long h) { MediaNatives.release(h); }
        @Implementation protected static long nativeGetPts(long h) { return frame(h).pts; }
        @Implementation protected static void nativeSetPts(long h, long v) { frame(h).pts = v; }
        @Implementation protected static boolean nativeIsKeyFrame(long h) { return frame(h).keyFrame; }
        @Implementation protected static void nativeSetKeyFrame(long h, boolean v) { frame(h).keyFrame = v; }
        @Implementation protected static int nativeGetWidth(long h) { return frame(h).width; }
        @Implementation protected static void nativeSetWidth(long h, int v) { frame(h).width = v; }
        @Implementation protected static int nativeGetHeight(long h) { return frame(h).height; }
        @Implementation protected static void nativeSetHeight(long h, int v) { frame(h).height = v; }
        @Implementation protected static int nativeGetPixelFormat(long h) { return frame(h).pixelFormat; }
        @Implementation protected static void nativeSetPixelFormat(long h, int v) { frame(h).pixelFormat = v; }
        @Implementation protected static int nativeGetSampleFormat(long h) { return frame(h).sampleFormat; }
        @Implementation protected static void nativeSetSampleFormat(long h, int v) { frame(h).sampleFormat = v; }
        @Implementation protected static int nativeGetSampleRate(long h) { return frame(h).sampleRate; }
        @Implementation protected static void nativeSetSampleRate(long h, int v) { frame(h).sampleRate = v; }
        @Implementation protected static long nativeGetChannelLayout(long h) { return frame(h).channelLayout; }
        @Implementation protected static void nativeSetChannelLayout(long h, long v) { frame(h).channelLayout = v; }
        @Implementation protected static int nativeGetChannels(long h) { return Long.bitCount(frame(h).channelLayout); }
        @Implementation protected static int nativeGetNBSamples(long h) { return frame(h).nbSamples; }
        @Implementation protected static void nativeSetNBSamples(long h, int v) { frame(h).nbSamples = v; }
        @Implementation protected static int nativeGetDataTexId(long h) { return 0; }
        @Implementation protected static ByteBuffer[] nativeGetData(long h) { return MediaNatives.views(frame(h).data); }
        @Implementation protected static int[] nativeGetLineSizes(long h) { return frame(h).lineSizes.clone(); }
        @Implementation protected static boolean nativeAllocData(long h) { FrameState f = MediaNatives.get(h, FrameState.class); return f != null && MediaNatives.allocFrame(f); }
    }

    @Implements(value = Packet.class, isInAndroidSdk = false)
    public static class ShadowPacket {
        @Implementation protected static long nativeCreate() { return MediaNatives.register(new PacketState()); }
        @Implementation protected static void nativeRelease(long h) { MediaNatives.release(h); }
        @Implementation protected static long nativeGetPts(long h) { return packet(h).pts; }
        @Implementation protected static void nativeSetPts(long h, long v) { packet(h).pts = v; }
        @Implementation protected static long nativeGetDts(long h) { return packet(h).dts; }
        @Implementation protected static void nativeSetDts(long h, long v) { packet(h).dts = v; }
        @Implementation protected static int nativeGetStreamIndex(long h) { return packet(h).streamIndex; }
        @Implementation protected static void nativeSetStreamIndex(long h, int v) { packet(h).streamIndex = v; }
        @Implementation protected static int nativeGetPacketFlag(long h) { return packet(h).flags; }
        @Implementation protected static void nativeSetPacketFlag(long h, int v) { packet(h).flags = v; }
        @Implementation protected static int nativeGetSize(long h) { return packet(h).data.capacity(); }
        @Implementation protected static ByteBuffer nativeGetData(long h) { return MediaNatives.views(new ByteBuffer[] {packet(h).data})[0]; }

        @Implementation
        protected static boolean nativeAllocData(long h, int size) {
            PacketState state = MediaNatives.get(h, PacketState.class);
            if (state == null || size < 0) {
                return false;
            }
            state.data = ByteBuffer.allocateDirect(size);
            return true;
        }
    }

    @Implements(value = MediaInfo.class, isInAndroidSdk = false)
    public static class ShadowMediaInfo {
        @Implementation protected static long nativeCreate(String url) { return MediaNatives.probe(url); }
        @Implementation protected static void nativeDestroy(long h) { MediaNatives.release(h); }
        @Implementation protected static String nativeGetUrl(long h) { return media(h).url; }
        @Implementation protected static String nativeGetFormatName(long h) { return media(h).formatName; }
        @Implementation protected static double nativeGetStartSec(long h) { return media(h).startSec; }
        @Implementation protected static double nativeGetDurationSec(long h) { return media(h).durationSec; }
        @Implementation protected static long nativeGetSize(long h) { return media(h).size; }
        @Implementation protected static long nativeGetBitrate(long h) { return media(h).bitrate; }
        @Implementation protected static long[] nativeGetStreamInfoList(long h) { return media(h).streams.clone(); }
        @Implementation protected static Map<String, String> nativeGetMetadata(long h) { return new HashMap<String, String>(media(h).metadata); }
    }

    @Implements(value = SinkWriter.class, isInAndroidSdk = false)
    public static class ShadowSinkWriter {
        @Implementation
        protected static long nativeCreate(String url, boolean lowLatency) {
            if (url == null || url.isEmpty()) {
                return 0;
            }
            WriterState writer = new WriterState();
            writer.file = MediaNatives.file(url);
            writer.lowLatency = lowLatency;
            return MediaNatives.register(writer);
        }

        @Implementation protected static void nativeRelease(long h) { MediaNatives.release(h); }
        @Implementation protected static Result<Integer> nativeAddVideoStream(long h, long stream, int codecType) { return MediaNatives.addVideoStream(h, stream, codecType); }
        @Implementation protected static int nativeStart(long h) { return MediaNatives.start(h); }
        @Implementation protected static int nativeStop(long h) { return MediaNatives.stop(h); }
        @Implementation protected static int nativeWriteVideoFrame(long h, long frame) { return MediaNatives.writeVideoFrame(h, frame); }
    }
}

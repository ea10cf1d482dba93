// Stand-in for the native media library behind com.qiniu.droid.media, which is not here: a small
// working replacement that keeps each handle's state for real. MediaInfo probes real MP4/MOV files
// (through jcodec's demuxer) and WAV files; SinkWriter encodes the frames it is given to H.264 in a
// real MP4 file (through jcodec's encoder and muxer). No file of the project defines the format
// codes, so the ints are FFmpeg's public enum values: AVMediaType, AVCodecID, AVPixelFormat and
// AVSampleFormat, and errors are negative AVERROR codes.
package stubs.media;

import com.qiniu.droid.media.FrameRate;
import com.qiniu.droid.media.Result;
import com.qiniu.droid.media.TimeBase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

public final class MediaNatives {
    static final int MEDIA_VIDEO = 0;
    static final int MEDIA_AUDIO = 1;
    static final int CODEC_MPEG4 = 12;
    static final int CODEC_H264 = 27;
    static final int CODEC_PCM_S16LE = 65536;
    static final int CODEC_PCM_U8 = 65541;
    static final int CODEC_PCM_S32LE = 65544;
    static final int CODEC_AAC = 86018;
    static final int PIX_YUV420P = 0;
    static final int SAMPLE_U8 = 0;
    static final int SAMPLE_S16 = 1;
    static final int SAMPLE_S32 = 2;
    static final int EINVAL = -22;
    static final int ENOSYS = -38;
    static final int EIO = -5;

    static final class CodecState {
        int mediaType = -1;
        int codecId;
        byte[] extraData;
        long bitrate;
        int pixelFormat = -1;
        int width;
        int height;
        int sampleFormat = -1;
        long channelLayout;
        int sampleRate;

        void copy(CodecState from) {
            mediaType = from.mediaType;
            codecId = from.codecId;
            extraData = from.extraData == null ? null : from.extraData.clone();
            bitrate = from.bitrate;
            pixelFormat = from.pixelFormat;
            width = from.width;
            height = from.height;
            sampleFormat = from.sampleFormat;
            channelLayout = from.channelLayout;
            sampleRate = from.sampleRate;
        }
    }

    static final class StreamState {
        int index;
        int id;
        TimeBase timeBase = new TimeBase(0, 1);
        FrameRate realFrameRate = new FrameRate(0, 1);
        FrameRate avgFrameRate = new FrameRate(0, 1);
        long startTime;
        long duration;
        long frameDuration;
        final long codec = register(new CodecState());
        Map<String, String> metadata = new HashMap<String, String>();
    }

    static final class FrameState {
        long pts;
        boolean keyFrame;
        int width;
        int height;
        int pixelFormat = -1;
        int sampleFormat = -1;
        int sampleRate;
        long channelLayout;
        int nbSamples;
        ByteBuffer[] data = new ByteBuffer[0];
        int[] lineSizes = new int[0];
    }

    static final class PacketState {
        long pts;
        long dts;
        int streamIndex;
        int flags;
        ByteBuffer data = ByteBuffer.allocateDirect(0);
    }

    static final class MediaState {
        String url;
        String formatName;
        double startSec;
        double durationSec;
        long size;
        long bitrate;
        long[] streams = new long[0];
        Map<String, String> metadata = new LinkedHashMap<String, String>();
    }

    static final class WriterState {
        File file;
        boolean lowLatency;
        final List<CodecState> streams = new ArrayList<CodecState>();
        final List<FrameRate> rates = new ArrayList<FrameRate>();
        SequenceEncoder encoder;
        boolean stopped;
    }

    private static final Map<Long, Object> handles = new HashMap<Long, Object>();
    private static long nextHandle = 1;

    private MediaNatives() {
    }

    static synchronized long register(Object state) {
        long handle = nextHandle++;
        handles.put(handle, state);
        return handle;
    }

    static synchronized <T> T get(long handle, Class<T> type) {
        Object state = handles.get(handle);
        return type.isInstance(state) ? type.cast(state) : null;
    }

    static synchronized void release(long handle) {
        Object state = handles.remove(handle);
        if (state instanceof StreamState) {
            handles.remove(((StreamState) state).codec);
        } else if (state instanceof MediaState) {
            for (long stream : ((MediaState) state).streams) {
                release(stream);
            }
        }
    }

    // ---- frames ----

    /** Plane sizes for a picture in an FFmpeg pixel format, or null when the format is not known. */
    static int[][] picturePlanes(int format, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        switch (format) {
            case 0: return new int[][] {{width, height}, {cw, ch}, {cw, ch}};
            case 4: return new int[][] {{width, height}, {cw, height}, {cw, height}};
            case 5: return new int[][] {{width, height}, {width, height}, {width, height}};
            case 8: return new int[][] {{width, height}};
            case 2: case 3: return new int[][] {{width * 3, height}};
            case 23: case 24: return new int[][] {{width, height}, {cw * 2, ch}};
            case 25: case 26: case 27: case 28: return new int[][] {{width * 4, height}};
            default: return null;
        }
    }

    /** Bytes of one sample: U8, S16, S32, FLT, DBL, then their planar forms, then S64 and S64P. */
    static int sampleBytes(int format) {
        int[] bytes = {1, 2, 4, 4, 8};
        return format >= 10 ? 8 : bytes[format % 5];
    }

    static boolean allocFrame(FrameState frame) {
        int[][] planes;
        if (frame.width > 0 && frame.height > 0) {
            planes = picturePlanes(frame.pixelFormat, frame.width, frame.height);
        } else {
            int channels = Long.bitCount(frame.channelLayout);
            int bytes = frame.sampleFormat >= 0 && frame.sampleFormat <= 11 ? sampleBytes(frame.sampleFormat) : 0;
            boolean planar = (frame.sampleFormat >= 5 && frame.sampleFormat <= 9) || frame.sampleFormat == 11;
            if (frame.nbSamples <= 0 || channels == 0 || bytes == 0) {
                return false;
            }
            planes = new int[planar ? channels : 1][];
            for (int i = 0; i < planes.length; i++) {
                planes[i] = new int[] {frame.nbSamples * bytes * (planar ? 1 : channels), 1};
            }
        }
        if (planes == null) {
            return false;
        }
        frame.data = new ByteBuffer[planes.length];
        frame.lineSizes = new int[planes.length];
        for (int i = 0; i < planes.length; i++) {
            frame.lineSizes[i] = planes[i][0];
            frame.data[i] = ByteBuffer.allocateDirect(planes[i][0] * planes[i][1]);
        }
        return true;
    }

    /** The frame's planes as views that share its storage. */
    static ByteBuffer[] views(ByteBuffer[] data) {
        ByteBuffer[] views = new ByteBuffer[data.length];
        for (int i = 0; i < data.length; i++) {
            views[i] = data[i].duplicate();
            views[i].clear();
        }
        return views;
    }

    // ---- probing ----

    static File file(String url) {
        return new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
    }

    static long layoutOf(int channels) {
        return channels == 1 ? 1L << 2 : (1L << Math.min(channels, 63)) - 1;
    }

    static int codecId(Codec codec) {
        if (codec == Codec.H264) {
            return CODEC_H264;
        } else if (codec == Codec.MPEG4) {
            return CODEC_MPEG4;
        } else if (codec == Codec.AAC) {
            return CODEC_AAC;
        }
        return 0;
    }

    /** Opens and probes the media at url; returns 0 when it is not a file of a known format. */
    static long probe(String url) {
        if (url == null) {
            return 0;
        }
        File file = file(url);
        MediaState media = new MediaState();
        media.url = url;
        media.size = file.length();
        try {
            byte[] head = new byte[12];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.readFully(head);
            }
            String riff = new String(head, 0, 4, "US-ASCII");
            String wave = new String(head, 8, 4, "US-ASCII");
            if ("RIFF".equals(riff) && "WAVE".equals(wave)) {
                probeWav(file, media);
            } else {
                probeMp4(file, media);
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        if (media.bitrate == 0 && media.durationSec > 0) {
            media.bitrate = (long) (media.size * 8 / media.durationSec);
        }
        return register(media);
    }

    private static void probeWav(File file, MediaState media) throws IOException {
        WavHeader header = WavHeader.read(file);
        int bits = header.fmt.bitsPerSample;
        StreamState stream = new StreamState();
        CodecState codec = get(stream.codec, CodecState.class);
        codec.mediaType = MEDIA_AUDIO;
        codec.codecId = bits == 8 ? CODEC_PCM_U8 : bits == 16 ? CODEC_PCM_S16LE : bits == 32 ? CODEC_PCM_S32LE : 0;
        codec.sampleFormat = bits == 8 ? SAMPLE_U8 : bits == 16 ? SAMPLE_S16 : SAMPLE_S32;
        codec.sampleRate = header.fmt.sampleRate;
        codec.channelLayout = layoutOf(header.fmt.numChannels);
        codec.bitrate = header.fmt.byteRate * 8L;
        stream.timeBase = new TimeBase(1, header.fmt.sampleRate);
        stream.duration = header.dataSize / header.fmt.blockAlign;
        media.formatName = "wav";
        media.bitrate = codec.bitrate;
        media.durationSec = (double) header.dataSize / header.fmt.byteRate;
        media.streams = new long[] {register(stream)};
    }

    private static void probeMp4(File file, MediaState media) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Util.Movie movie = MP4Util.parseFullMovieChannel(channel);
            if (movie == null || movie.getMoov() == null) {
                throw new IOException("not a media file");
            }
            if (movie.getFtyp() != null) {
                media.metadata.put("major_brand", movie.getFtyp().getMajorBrand());
                media.metadata.put("compatible_brands", String.join("", movie.getFtyp().getCompBrands()));
            }
            channel.setPosition(0);
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            List<Long> streams = new ArrayList<Long>();
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                DemuxerTrackMeta meta = track.getMeta();
                if (meta.getType() == null || (meta.getVideoCodecMeta() == null && meta.getAudioCodecMeta() == null)) {
                    continue;
                }
                StreamState stream = new StreamState();
                CodecState codec = get(stream.codec, CodecState.class);
                stream.index = streams.size();
                stream.id = track.getNo();
                stream.timeBase = new TimeBase(1, (int) track.getTimescale());
                stream.duration = (long) (meta.getTotalDuration() * track.getTimescale());
                codec.codecId = codecId(meta.getCodec());
                if (meta.getVideoCodecMeta() != null) {
                    codec.mediaType = MEDIA_VIDEO;
                    codec.pixelFormat = PIX_YUV420P;
                    codec.width = meta.getVideoCodecMeta().getSize().getWidth();
                    codec.height = meta.getVideoCodecMeta().getSize().getHeight();
                    int fps1000 = meta.getTotalDuration() > 0 ? (int) Math.round(meta.getTotalFrames() * 1000 / meta.getTotalDuration()) : 0;
                    stream.avgFrameRate = new FrameRate(fps1000, 1000);
                    stream.realFrameRate = stream.avgFrameRate;
                    stream.frameDuration = meta.getTotalFrames() > 0 ? stream.duration / meta.getTotalFrames() : 0;
                } else {
                    AudioCodecMeta audio = meta.getAudioCodecMeta();
                    codec.mediaType = MEDIA_AUDIO;
                    codec.sampleRate = audio.getSampleRate();
                    codec.channelLayout = layoutOf(audio.getChannelCount());
                }
                if (meta.getCodecPrivate() != null) {
                    codec.extraData = NIOUtils.toArray(meta.getCodecPrivate());
                }
                media.durationSec = Math.max(media.durationSec, meta.getTotalDuration());
                streams.add(register(stream));
            }
            media.formatName = "mov,mp4,m4a,3gp,3g2,mj2";
            media.streams = new long[streams.size()];
            for (int i = 0; i < media.streams.length; i++) {
                media.streams[i] = streams.get(i);
            }
        }
    }

    // ---- writing ----

    static Result<Integer> addVideoStream(long handle, long streamHandle, int codecType) {
        WriterState writer = get(handle, WriterState.class);
        StreamState stream = get(streamHandle, StreamState.class);
        if (writer == null || stream == null || writer.encoder != null) {
            return new Result<Integer>(EINVAL, -1);
        }
        CodecState from = get(stream.codec, CodecState.class);
        if (codecType != CODEC_H264) {
            return new Result<Integer>(ENOSYS, -1);
        }
        if (from.width <= 0 || from.height <= 0) {
            return new Result<Integer>(EINVAL, -1);
        }
        CodecState codec = new CodecState();
        codec.copy(from);
        codec.mediaType = MEDIA_VIDEO;
        codec.codecId = codecType;
        writer.streams.add(codec);
        writer.rates.add(stream.avgFrameRate);
        return new Result<Integer>(0, writer.streams.size() - 1);
    }

    static int start(long handle) {
        WriterState writer = get(handle, WriterState.class);
        if (writer == null || writer.streams.isEmpty() || writer.encoder != null) {
            return EINVAL;
        }
        FrameRate rate = writer.rates.get(0);
        int fps = rate.getDen() > 0 && rate.getNum() > 0 ? Math.max(1, Math.round((float) rate.getNum() / rate.getDen())) : 25;
        try {
            writer.encoder = SequenceEncoder.createSequenceEncoder(writer.file, fps);
        } catch (IOException e) {
            return EIO;
        }
        return 0;
    }

    static int writeVideoFrame(long handle, long frameHandle) {
        WriterState writer = get(handle, WriterState.class);
        if (writer == null || writer.encoder == null || writer.stopped) {
            return EINVAL;
        }
        if (frameHandle == 0) {
            return 0;
        }
        FrameState frame = get(frameHandle, FrameState.class);
        CodecState codec = writer.streams.get(0);
        if (frame == null || frame.pixelFormat != PIX_YUV420P || frame.width != codec.width || frame.height != codec.height || frame.data.length != 3) {
            return EINVAL;
        }
        // the encoder takes RGB pictures (values less 128) and turns them into YUV itself
        byte[] rgb = new byte[frame.width * frame.height * 3];
        for (int y = 0; y < frame.height; y++) {
            for (int x = 0; x < frame.width; x++) {
                int c = 1192 * Math.max((frame.data[0].get(y * frame.lineSizes[0] + x) & 0xff) - 16, 0) + 512;
                int u = (frame.data[1].get(y / 2 * frame.lineSizes[1] + x / 2) & 0xff) - 128;
                int v = (frame.data[2].get(y / 2 * frame.lineSizes[2] + x / 2) & 0xff) - 128;
                int i = (y * frame.width + x) * 3;
                rgb[i] = (byte) (clamp((c + 1634 * v) >> 10) - 128);
                rgb[i + 1] = (byte) (clamp((c - 833 * v - 400 * u) >> 10) - 128);
                rgb[i + 2] = (byte) (clamp((c + 2066 * u) >> 10) - 128);
            }
        }
        try {
            writer.encoder.encodeNativeFrame(Picture.createPicture(frame.width, frame.height, new byte[][] {rgb}, ColorSpace.RGB));
        } catch (IOException e) {
            return EIO;
        }
        return 0;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    static int stop(long handle) {
        WriterState writer = get(handle, WriterState.class);
        if (writer == null || writer.encoder == null || writer.stopped) {
            return EINVAL;
        }
        writer.stopped = true;
        try {
            writer.encoder.finish();
        } catch (IOException e) {
            return EIO;
        }
        return 0;
    }
}

// Stand-in for the native media library behind com.qiniu.droid.media, which is not here: a small
// working replacement that keeps each handle's state for real. MediaInfo probes real MP4/MOV files
// (through jcodec's demuxer and boxes) and WAV files, giving the values that FFmpeg gives; SinkWriter
// encodes the YUV frames it is given, with their pts and key flags, to H.264 in a real MP4 file
// (through jcodec's encoder and muxer). No file of the project defines the format
// codes, so the ints are FFmpeg's public enum values: AVMediaType, AVCodecID, AVPixelFormat and
// AVSampleFormat, and errors are negative AVERROR codes.
package stubs.media;

import com.qiniu.droid.media.ChannelLayout;
import com.qiniu.droid.media.FrameRate;
import com.qiniu.droid.media.Result;
import com.qiniu.droid.media.TimeBase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.decode.CAVLCReader;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.BitReader;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.Edit;
import org.jcodec.containers.mp4.boxes.MetaBox;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.TimeToSampleBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.boxes.UdtaBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Keeps every native object as a Java state object in one synchronized table keyed by a long
 * handle: get gives null for an unknown handle or a state of another type, and release of a media
 * or stream handle also drops the handles it owns. probe reads the first twelve bytes to choose
 * between WAV and MP4 parsing, and builds a MediaState whose StreamStates each own a CodecState
 * handle. Writing takes a fixed order of calls: addVideoStream, then start, then writeVideoFrame
 * any number of times, then stop. start opens the muxer and encoder from the first stream's time
 * base or frame rate. Each encoded packet is held until the next frame's pts gives its duration,
 * and stop flushes the last packet and finishes the file.
 */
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
    static final int PIX_YUV422P = 4;
    static final int PIX_YUV444P = 5;
    static final int PIX_GRAY8 = 8;
    static final int SAMPLE_U8 = 0;
    static final int SAMPLE_S16 = 1;
    static final int SAMPLE_S32 = 2;
    static final int SAMPLE_FLTP = 8;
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
        final List<TimeBase> timeBases = new ArrayList<TimeBase>();
        SeekableByteChannel out;
        MP4Muxer muxer;
        MuxerTrack track;
        H264Encoder encoder;
        /** The track's timescale, the ticks of one unit of the stream's time base, one frame's ticks. */
        int timescale;
        long tick;
        long frameTicks;
        /** Frames since the last key frame; the frame waiting for the next one's pts to know its duration. */
        int sinceKey;
        long frames;
        Packet pending;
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

    /** FFmpeg's names for the iTunes-style tags that the mov demuxer reads. */
    static final Map<String, String> TAGS = new HashMap<String, String>();

    static {
        String[] names = {"\u00a9nam", "title", "\u00a9cmt", "comment", "\u00a9too", "encoder", "\u00a9ART", "artist",
            "\u00a9alb", "album", "\u00a9day", "date", "\u00a9gen", "genre", "cprt", "copyright", "desc", "description"};
        for (int i = 0; i < names.length; i += 2) {
            TAGS.put(names[i], names[i + 1]);
        }
    }

    /** FFmpeg's AAC layouts by the channel configuration of the AudioSpecificConfig (1 to 7). */
    static final long[] AAC_LAYOUTS = {0, ChannelLayout.MONO, ChannelLayout.STEREO, ChannelLayout.SURROUND, ChannelLayout.FOUR_POINT_ZERO,
        ChannelLayout.FIVE_POINT_ZERO_BACK, ChannelLayout.FIVE_POINT_ONE_BACK, ChannelLayout.SEVEN_POINT_ONE_WIDE_BACK};

    /** The channel configuration of an AAC AudioSpecificConfig, or 0 when it has none. */
    static int aacChannelConfig(byte[] config) {
        if (config == null || config.length < 2) {
            return 0;
        }
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = bits << 8 | (i < config.length ? config[i] & 0xff : 0);
        }
        int at = (bits >>> 59) == 31 ? 11 : 5; // the object type, with its escape
        at += ((bits << at) >>> 60) == 15 ? 28 : 4; // the sampling frequency index, or the frequency itself
        return (int) ((bits << at) >>> 60);
    }

    /** Profiles whose sequence parameter set gives a chroma format (others are 4:2:0). */
    static final List<Integer> CHROMA_PROFILES = Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135);

    /** FFmpeg's pixel format from the chroma format of an H.264 sequence parameter set. */
    static int h264PixelFormat(ByteBuffer annexB) {
        List<ByteBuffer> sps = annexB == null ? null : H264Utils.getRawSPS(annexB.duplicate());
        if (sps == null || sps.isEmpty()) {
            return PIX_YUV420P;
        }
        ByteBuffer nal = sps.get(0).duplicate();
        H264Utils.unescapeNAL(nal);
        BitReader in = BitReader.createBitReader(nal);
        int profile = in.readNBit(8);
        in.skip(16); // constraint flags and level
        CAVLCReader.readUE(in); // the set's id
        int chroma = CHROMA_PROFILES.contains(profile) ? CAVLCReader.readUE(in) : 1;
        return chroma == 0 ? PIX_GRAY8 : chroma == 2 ? PIX_YUV422P : chroma == 3 ? PIX_YUV444P : PIX_YUV420P;
    }

    static long gcd(long a, long b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private static void probeMp4(File file, MediaState media) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Util.Movie movie = MP4Util.parseFullMovieChannel(channel);
            if (movie == null || movie.getMoov() == null) {
                throw new IOException("not a media file");
            }
            MovieBox moov = movie.getMoov();
            if (movie.getFtyp() != null) {
                media.metadata.put("major_brand", movie.getFtyp().getMajorBrand());
                media.metadata.put("compatible_brands", String.join("", movie.getFtyp().getCompBrands()));
            }
            UdtaBox udta = NodeBox.findFirst(moov, UdtaBox.class, "udta");
            MetaBox meta = udta == null ? null : udta.meta();
            if (meta != null && meta.getItunesMeta() != null) {
                for (Map.Entry<Integer, MetaValue> tag : meta.getItunesMeta().entrySet()) {
                    String fourcc = new String(ByteBuffer.allocate(4).putInt(tag.getKey()).array(), StandardCharsets.ISO_8859_1);
                    if (TAGS.containsKey(fourcc) && tag.getValue().isString()) {
                        media.metadata.put(TAGS.get(fourcc), tag.getValue().getString());
                    }
                }
            }
            channel.setPosition(0);
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            List<Long> streams = new ArrayList<Long>();
            double start = Double.MAX_VALUE;
            double end = 0;
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                DemuxerTrackMeta trackMeta = track.getMeta();
                if (trackMeta.getType() == null || (trackMeta.getVideoCodecMeta() == null && trackMeta.getAudioCodecMeta() == null)) {
                    continue;
                }
                TrakBox trak = track.getBox();
                StreamState stream = new StreamState();
                CodecState codec = get(stream.codec, CodecState.class);
                int timescale = trak.getTimescale();
                long mediaDuration = 0;
                for (TimeToSampleBox.TimeToSampleEntry entry : trak.getStts().getEntries()) {
                    mediaDuration += entry.getSegmentDuration();
                }
                // as FFmpeg reads the edit list: leading empty edits delay the start, the others
                // give the presented duration (the encoder's priming samples left out)
                long empty = 0;
                long edited = 0;
                if (trak.getEdits() != null) {
                    for (Edit edit : trak.getEdits()) {
                        if (edit.getMediaTime() == -1 && edited == 0) {
                            empty += edit.getDuration();
                        } else if (edit.getMediaTime() != -1) {
                            edited += edit.getDuration();
                        }
                    }
                }
                stream.index = streams.size();
                stream.id = track.getNo();
                stream.timeBase = new TimeBase(1, timescale);
                stream.startTime = Math.round((double) empty * timescale / moov.getTimescale());
                stream.duration = edited > 0 ? Math.round((double) edited * timescale / moov.getTimescale()) : mediaDuration;
                SampleSizesBox stsz = trak.getStsz();
                long bytes = (long) stsz.getDefaultSize() * stsz.getCount();
                if (stsz.getDefaultSize() == 0) {
                    for (int size : stsz.getSizes()) {
                        bytes += size;
                    }
                }
                codec.bitrate = mediaDuration > 0 ? bytes * 8 * timescale / mediaDuration : 0;
                codec.codecId = codecId(trackMeta.getCodec());
                if (trackMeta.getCodecPrivate() != null) {
                    codec.extraData = NIOUtils.toArray(trackMeta.getCodecPrivate().duplicate());
                }
                if (trackMeta.getVideoCodecMeta() != null) {
                    codec.mediaType = MEDIA_VIDEO;
                    codec.pixelFormat = codec.codecId == CODEC_H264 ? h264PixelFormat(trackMeta.getCodecPrivate()) : PIX_YUV420P;
                    codec.width = trackMeta.getVideoCodecMeta().getSize().getWidth();
                    codec.height = trackMeta.getVideoCodecMeta().getSize().getHeight();
                    long frames = trackMeta.getTotalFrames();
                    long g = frames > 0 && mediaDuration > 0 ? gcd(frames * timescale, mediaDuration) : 0;
                    stream.avgFrameRate = g > 0 ? new FrameRate((int) (frames * timescale / g), (int) (mediaDuration / g)) : new FrameRate(0, 1);
                    stream.realFrameRate = stream.avgFrameRate;
                    stream.frameDuration = frames > 0 ? mediaDuration / frames : 0;
                } else {
                    AudioCodecMeta audio = trackMeta.getAudioCodecMeta();
                    codec.mediaType = MEDIA_AUDIO;
                    codec.sampleRate = audio.getSampleRate();
                    int config = codec.codecId == CODEC_AAC ? aacChannelConfig(codec.extraData) : 0;
                    codec.channelLayout = config > 0 && config < AAC_LAYOUTS.length ? AAC_LAYOUTS[config] : layoutOf(audio.getChannelCount());
                    codec.sampleFormat = codec.codecId == CODEC_AAC ? SAMPLE_FLTP : -1;
                }
                start = Math.min(start, (double) stream.startTime / timescale);
                end = Math.max(end, (double) (stream.startTime + stream.duration) / timescale);
                streams.add(register(stream));
            }
            media.startSec = streams.isEmpty() ? 0 : start;
            // the movie header's duration, as FFmpeg gives it; without one, the streams' span
            media.durationSec = moov.getDuration() > 0 ? (double) moov.getDuration() / moov.getTimescale() : Math.max(0, end - media.startSec);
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
        writer.timeBases.add(stream.timeBase);
        return new Result<Integer>(0, writer.streams.size() - 1);
    }

    static int start(long handle) {
        WriterState writer = get(handle, WriterState.class);
        if (writer == null || writer.streams.isEmpty() || writer.encoder != null) {
            return EINVAL;
        }
        FrameRate rate = writer.rates.get(0);
        boolean hasRate = rate.getDen() > 0 && rate.getNum() > 0;
        TimeBase timeBase = writer.timeBases.get(0);
        // pts count in the stream's time base; without one, in frames of the frame rate (25 fps)
        if (timeBase.getNum() > 0 && timeBase.getDen() > 0) {
            writer.timescale = timeBase.getDen();
            writer.tick = timeBase.getNum();
        } else {
            writer.timescale = hasRate ? rate.getNum() : 25;
            writer.tick = hasRate ? rate.getDen() : 1;
        }
        writer.frameTicks = Math.max(1, hasRate ? (long) writer.timescale * rate.getDen() / rate.getNum() : writer.tick);
        CodecState codec = writer.streams.get(0);
        try {
            writer.out = NIOUtils.writableChannel(writer.file);
            writer.muxer = MP4Muxer.createMP4MuxerToChannel(writer.out);
            writer.track = writer.muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(codec.width, codec.height), ColorSpace.YUV420J));
        } catch (IOException e) {
            return EIO;
        }
        writer.encoder = H264Encoder.createH264Encoder();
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
        // the planes as they are given; the encoder's samples are the values less 128
        Picture picture = Picture.create(frame.width, frame.height, ColorSpace.YUV420J);
        for (int plane = 0; plane < 3; plane++) {
            byte[] samples = picture.getPlaneData(plane);
            int width = picture.getPlaneWidth(plane);
            int height = picture.getPlaneHeight(plane);
            int lastX = plane == 0 ? frame.width - 1 : (frame.width - 1) / 2;
            int lastY = plane == 0 ? frame.height - 1 : (frame.height - 1) / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    samples[y * width + x] = (byte) ((frame.data[plane].get(Math.min(y, lastY) * frame.lineSizes[plane] + Math.min(x, lastX)) & 0xff) - 128);
                }
            }
        }
        // a key frame where the frame says so, and where the encoder's frame numbers run out
        boolean key = frame.keyFrame || writer.frames == 0 || writer.sinceKey >= writer.encoder.getKeyInterval();
        writer.sinceKey = key ? 0 : writer.sinceKey;
        ByteBuffer data = writer.encoder.doEncodeFrame(picture, ByteBuffer.allocate(writer.encoder.estimateBufferSize(picture)), key,
                writer.sinceKey++, key ? SliceType.I : SliceType.P);
        long pts = frame.pts * writer.tick;
        try {
            flush(writer, writer.pending == null ? 0 : pts - writer.pending.getPts());
        } catch (IOException e) {
            return EIO;
        }
        writer.pending = Packet.createPacket(data, pts, writer.timescale, 0, writer.frames++, key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
        return 0;
    }

    /** Hands the waiting frame to the muxer, lasting until the next frame (or one frame's time). */
    private static void flush(WriterState writer, long duration) throws IOException {
        if (writer.pending != null) {
            writer.pending.setDuration(duration > 0 ? duration : writer.frameTicks);
            writer.track.addFrame(writer.pending);
            writer.frameTicks = writer.pending.getDuration();
            writer.pending = null;
        }
    }

    static int stop(long handle) {
        WriterState writer = get(handle, WriterState.class);
        if (writer == null || writer.encoder == null || writer.stopped) {
            return EINVAL;
        }
        writer.stopped = true;
        try {
            flush(writer, 0);
            writer.muxer.finish();
            writer.out.close();
        } catch (IOException e) {
            return EIO;
        }
        return 0;
    }
}

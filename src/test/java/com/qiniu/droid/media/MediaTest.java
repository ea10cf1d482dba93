/*
 * Writes, probes and decodes media through the native media wrappers. A SinkWriter turns flat
 * generated YUV frames into an H.264 MP4, and MediaInfo reads back its format, duration, streams
 * and codec details. The same file is then demuxed and decoded with JCodec to check the
 * timestamps, key flags and pixels of every frame. Other tests probe bundled sample files and a
 * generated WAV, check how Frame, Packet, CodecInfo and StreamInfo hold their data and native
 * ownership, and check that each ChannelLayout mask has as many channels as its name says.
 */
package com.qiniu.droid.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.media.foundation.SinkWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Codec and pixel format ids as the native layer numbers them: 27 is the id that MediaInfo
     * reads back for the H.264 stream, and 0 the pixel format that allocData accepts for planar
     * YUV 4:2:0.
     */
    private static final int H264 = 27;
    private static final int YUV420P = 0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a mono 16-bit WAV file of the given length. */
    public static File writeWav(File file, int sampleRate, int samples) throws IOException {
        // A 44-byte RIFF header followed by 2 bytes per sample. The RIFF size field counts
        // everything after its own 8 bytes: 36 + data size.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // PCM format tag 1, one channel, the sample rate, a byte rate of rate*2, block align 2 and
        // 16 bits per sample. At 8000 Hz that is 16000 bytes a second.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate)
                .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A sine of amplitude 1000 keeps every sample well inside the 16-bit range, and it
            // makes the data vary rather than stay silent.
            wav.putShort((short) (1000 * Math.sin(i / 10.0)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    @Test
    public void sinkWriterWritesAVideoThatMediaInfoReadsBack() throws Exception {
        File mp4 = new File(folder.getRoot(), "out.mp4");
        CodecInfo codec = new CodecInfo();
        codec.setMediaType(0);
        codec.setWidth(64);
        codec.setHeight(48);
        codec.setPixelFormat(YUV420P);
        StreamInfo stream = new StreamInfo();
        stream.setCodecInfo(codec);
        stream.setAvgFrameRate(new FrameRate(10, 1));
        stream.setTimeBase(new TimeBase(1, 30));
        SinkWriter writer = SinkWriter.create(mp4.getPath(), false);
        assertNotNull(writer);
        // The writer refuses a codec id it cannot encode (12) with a nonzero code. With H.264 it
        // then returns stream index 0 for the first stream.
        assertNotEquals(0, writer.addVideoStream(stream, 12).getCode());
        Result<Integer> added = writer.addVideoStream(stream, H264);
        assertEquals(0, added.getCode());
        assertEquals(0, (int) added.getValue());
        // Writing a null frame gives a nonzero code instead of an exception, and it is tried
        // before start.
        assertNotEquals(0, writer.writeVideoFrame(null));
        assertEquals(0, writer.start());
        Frame frame = new Frame();
        frame.setWidth(64);
        frame.setHeight(48);
        frame.setPixelFormat(YUV420P);
        assertTrue(frame.allocData());
        // flat grey frames, 3 ticks of 1/30 s apart, a key frame every 4th
        for (int i = 0; i < 20; i++) {
            for (int p = 0; p < 3; p++) {
                ByteBuffer plane = frame.getData()[p];
                for (int k = 0; k < plane.capacity(); k++) {
                    plane.put(k, (byte) (p == 0 ? 40 + 8 * i : 128));
                }
            }
            // The pts are in the stream time base of 1/30 s, so 3 ticks a frame gives the asserted
            // 10 frames a second, and 20 frames last 60/30 = 2.0 s.
            frame.setPts(i * 3);
            frame.setKeyFrame(i % 4 == 0);
            assertEquals(0, writer.writeVideoFrame(frame));
        }
        assertEquals(0, writer.stop());
        writer.release();
        assertNull(SinkWriter.create("", false));

        MediaInfo info = new MediaInfo(mp4.getPath());
        assertTrue(info.getFormatName().contains("mp4"));
        assertEquals(2.0, info.getDurationSec(), 0.01);
        assertEquals(mp4.length(), info.getSize());
        assertTrue(info.getBitrate() > 0);
        assertNotNull(info.getMetaData().get("major_brand"));
        StreamInfo[] streams = info.getStreamInfoList();
        assertEquals(1, streams.length);
        CodecInfo read = streams[0].getCodecInfo();
        assertEquals(H264, read.getCodecId());
        assertEquals(64, read.getWidth());
        assertEquals(48, read.getHeight());
        assertEquals(10, streams[0].getAvgFrameRate().getNum() / streams[0].getAvgFrameRate().getDen());
        info.release();

        // each frame keeps its pts, its key flag and its pixels
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            DemuxerTrack track = MP4Demuxer.createMP4Demuxer(in).getVideoTrack();
            // The decoder is set up from the track's codec private data, which holds the parameter
            // sets that the writer stored in the MP4.
            H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(track.getMeta().getCodecPrivate());
            for (int i = 0; i < 20; i++) {
                org.jcodec.common.model.Packet packet = track.nextFrame();
                assertEquals(i * 3, packet.getPts());
                assertEquals(i % 4 == 0, packet.isKeyFrame());
                Picture picture = decoder.decodeFrame(packet.getData(), Picture.create(64, 48, ColorSpace.YUV420J).getData());
                // The JCodec picture stores samples shifted down by 128, hence the +128. The
                // tolerance of 3 allows for lossy encoding of the luma 40 + 8*i, which runs from
                // 40 to 192.
                assertEquals(40 + 8 * i, picture.getPlaneData(0)[100] + 128, 3);
            }
        }
    }

    private static String sample(String name) {
        // Resolves a file bundled with the test resources to a filesystem path, since MediaInfo
        // takes a path.
        return MediaTest.class.getResource("/" + name).getPath();
    }

    @Test
    public void mediaInfoGivesWhatFFmpegReportsOfAFile() {
        // the edit list leaves the AAC encoder's priming samples out
        MediaInfo tone = new MediaInfo(sample("tone.m4a"));
        // The file and stream values expected here come from the bundled sample, so replacing the
        // sample changes them.
        assertEquals(1.5, tone.getDurationSec(), 0.001);
        assertEquals(39072, tone.getBitrate());
        assertEquals("try-tone", tone.getMetaData().get("title"));
        assertEquals("Lavf59.27.100", tone.getMetaData().get("encoder"));
        StreamInfo audio = tone.getStreamInfoList()[0];
        assertEquals(33075, audio.getDuration());
        // the channels of the AAC configuration, not of the sample entry
        assertEquals(ChannelLayout.MONO, audio.getCodecInfo().getChannelLayout());
        assertEquals(8, audio.getCodecInfo().getSampleFormat());
        assertEquals(32854, audio.getCodecInfo().getBitrate());
        tone.release();

        // an empty first edit delays the start
        MediaInfo off = new MediaInfo(sample("off.mp4"));
        // The empty first edit shifts the stream: its start of 5120 ticks is half its duration of
        // 10240, just as the 0.5 s start is half of the 1.0 s of media that follows it inside the
        // 1.5 s file duration.
        assertEquals(0.5, off.getStartSec(), 0.001);
        assertEquals(1.5, off.getDurationSec(), 0.001);
        StreamInfo video = off.getStreamInfoList()[0];
        assertEquals(5120, video.getStartTime());
        assertEquals(10240, video.getDuration());
        assertEquals(14584, video.getCodecInfo().getBitrate());
        off.release();

        MediaInfo p444 = new MediaInfo(sample("p444.mp4"));
        assertEquals(5, p444.getStreamInfoList()[0].getCodecInfo().getPixelFormat());
        p444.release();
    }

    @Test
    public void mediaInfoProbesAWavFile() throws Exception {
        // 12000 samples at 8000 Hz last 1.5 s, and 8000 samples * 16 bits gives the asserted
        // 128000 bits a second. The time base denominator equals the sample rate.
        File wav = writeWav(folder.newFile("tone.wav"), 8000, 12000);
        MediaInfo info = new MediaInfo(wav.getPath());
        assertEquals("wav", info.getFormatName());
        assertEquals(1.5, info.getDurationSec(), 0.001);
        assertEquals(128000, info.getBitrate());
        CodecInfo audio = info.getStreamInfoList()[0].getCodecInfo();
        assertEquals(1, audio.getMediaType());
        assertEquals(8000, audio.getSampleRate());
        assertEquals(1, audio.getChannels());
        assertEquals(8000, info.getStreamInfoList()[0].getTimeBase().getDen());
        // A path that does not exist still builds a MediaInfo, and it reports no streams rather
        // than throwing.
        MediaInfo missing = new MediaInfo(new File(folder.getRoot(), "none.mp4").getPath());
        assertEquals(0, missing.getStreamInfoList().length);
    }

    @Test
    public void framesAndPacketsHoldTheirDataAndTiming() {
        Frame audio = new Frame();
        audio.setSampleFormat(8);
        audio.setChannelLayout(ChannelLayout.STEREO);
        audio.setNBSamples(1024);
        audio.setSampleRate(48000);
        assertTrue(audio.allocData());
        assertEquals(2, audio.getData().length);
        // 1024 samples per plane at 4096 bytes means 4 bytes a sample. With two planes for stereo,
        // sample format 8 is planar, and putFloat writes into the second channel.
        assertEquals(4096, audio.getLineSizes()[0]);
        audio.getData()[1].putFloat(0, 0.5f);
        assertEquals(0.5f, audio.getData()[1].getFloat(0), 0f);
        audio.setKeyFrame(true);
        assertTrue(audio.isKeyFrame());
        Frame unknown = new Frame();
        unknown.setWidth(4);
        unknown.setHeight(4);
        unknown.setPixelFormat(9999);
        // An unknown pixel format makes allocData return false rather than allocate.
        assertFalse(unknown.allocData());
        audio.release();
        // After release the frame reads back zero samples.
        assertEquals(0, audio.getNBSamples());

        Packet packet = new Packet();
        assertNotEquals(0, packet.getNativeHandle());
        assertTrue(packet.allocData(100));
        assertEquals(100, packet.getSize());
        packet.getData().put(5, (byte) 7);
        assertEquals(7, packet.getData().get(5));
        packet.setPts(90);
        packet.setDts(80);
        packet.setStreamIndex(1);
        packet.setPacketFlag(Packet.FLAG_KEY | 0x4);
        assertEquals(80, packet.getDts());
        assertEquals(1, packet.getStreamIndex());
        assertTrue((packet.getPacketFlag() & Packet.FLAG_KEY) != 0);
        // A BORROWER wraps the same native packet without owning it. Releasing it leaves the
        // owner's packet intact, so the owner still reads pts 90.
        Packet borrowed = new Packet(packet.getNativeHandle(), NativeObject.Ownership.BORROWER);
        assertEquals(90, borrowed.getPts());
        borrowed.release();
        assertEquals(90, packet.getPts());

        CodecInfo codec = new CodecInfo();
        codec.setExtraData(new byte[] {1, 2});
        // getExtraData gives back a copy, so writing into the returned array leaves the stored
        // bytes as {1, 2}.
        codec.getExtraData()[0] = 9;
        assertArrayEquals(new byte[] {1, 2}, codec.getExtraData());
        codec.setChannelLayout(ChannelLayout.FIVE_POINT_ONE);
        StreamInfo stream = new StreamInfo();
        stream.setTimeBase(new TimeBase(1, 90000));
        stream.setCodecInfo(codec);
        // The stream keeps its own codec data, so releasing the CodecInfo afterwards still leaves
        // 6 channels for 5.1 readable through the stream.
        codec.release();
        assertEquals(6, stream.getCodecInfo().getChannels());
        assertEquals(90000, stream.getTimeBase().getDen());
    }

    @Test
    public void layoutsHaveAsManyChannelsAsTheirNamesSay() throws Exception {
        Set<Long> masks = new HashSet<Long>();
        for (Field field : ChannelLayout.class.getFields()) {
            if (field.getType() != long.class) {
                continue;
            }
            long mask = field.getLong(null);
            assertTrue(field.getName(), masks.add(mask));
            // Names of the form X_POINT_Y split into a main count and a low-frequency part. For
            // example FIVE_POINT_ONE gives 5 + 1 = 6 set bits.
            String[] words = field.getName().split("_POINT_");
            // The list of words stops at SEVEN, so the names starting with TWENTY are checked on
            // their own after the loop (22.2 has 24 channels).
            if (words.length == 2 && !field.getName().startsWith("TWENTY")) {
                int main = java.util.Arrays.asList("ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN").indexOf(words[0]) + 1;
                // Only a part that starts with ONE adds a low-frequency channel, so a name whose
                // second part is ZERO adds none.
                int low = words[1].startsWith("ONE") ? 1 : 0;
                assertEquals(field.getName(), main + low, Long.bitCount(mask));
            }
        }
        assertEquals(24, Long.bitCount(ChannelLayout.TWENTY_TWO_POINT_TWO));
        assertEquals(16, Long.bitCount(ChannelLayout.HEXADECAGONAL));
        assertEquals(2, Long.bitCount(ChannelLayout.STEREO_DOWNMIX));
    }

    private static void assertNull(Object value) {
        org.junit.Assert.assertNull(value);
    }
}

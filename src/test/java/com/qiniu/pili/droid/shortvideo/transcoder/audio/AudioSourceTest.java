/*
 * Checks that AudioSource reads a file's duration in milliseconds into its range when given a path
 * or an asset descriptor. A new source resets any range set earlier. Setting an asset clears the
 * path, and setting a path drops the asset. Enabled and volume are simply kept as given.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.qiniu.droid.media.MediaTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pathOrAssetDescriptorGivesTheFullRangeOfTheFile() throws Exception {
        File wav = MediaTest.writeWav(folder.newFile("tone.wav"), 8000, 12000);
        AudioSource source = new AudioSource();
        // A fresh source with no media has a range ending at 0.
        assertEquals(0, source.getRange().getEnd());
        source.setPath(wav.getPath());
        assertEquals(0, source.getTimeRange().getStart());
        assertEquals(1500, source.getTimeRange().getEnd());
        // The range set here is replaced by the next setPath, which measures the file again and
        // restores the 1500 ms end.
        source.setRange(new TimeRange(100, 200));
        source.setPath(wav.getPath());
        assertEquals(1500, source.getRange().getEnd());
        // an AAC file: its edit list leaves the encoder's priming samples out
        File m4a = new File(AudioSourceTest.class.getResource("/tone.m4a").getPath());
        source.setPath(m4a.getPath());
        assertEquals(1500, source.getTimeRange().getEnd());

        // the sound inside a larger file, as an asset is inside its package
        File pack = folder.newFile("package.bin");
        try (FileOutputStream out = new FileOutputStream(pack)) {
            out.write(new byte[1000]);
            out.write(Files.readAllBytes(m4a.toPath()));
            out.write(new byte[500]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(pack, ParcelFileDescriptor.MODE_READ_ONLY), 1000, m4a.length());
        source.setAssetFd(asset);
        // An asset replaces the path: getPath becomes null and the source reports itself as an
        // asset source.
        assertNull(source.getPath());
        assertTrue(source.isAssetSource());
        // The same descriptor object is kept, and the duration is read only within its window.
        assertSame(asset, source.getAssetFileDescriptor());
        assertEquals(1500, source.getTimeRange().getEnd());
        // A path replaces the asset, so the descriptor is dropped again.
        source.setSourcePath(wav.getPath());
        assertFalse(source.hasAssetFileDescriptor());
        assertEquals(wav.getPath(), source.getSourcePath());
        // The descriptor is closed only once the source has stopped using it.
        asset.close();

        source.setEnabled(false);
        assertFalse(source.getEnabled());
        VolumeLevel level = new VolumeLevel(0.5f, 0.5f);
        source.setVolume(level);
        // The volume object is kept as is, not copied.
        assertSame(level, source.getVolume());
    }
}

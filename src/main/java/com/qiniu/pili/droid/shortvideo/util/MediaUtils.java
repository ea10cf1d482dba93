/*
 * Finds a media file's duration in milliseconds through MediaInfo, which reads from a path. A
 * descriptor source is first copied into a temporary file, starting at its offset and running for
 * its length. That file's path is then measured, and the file is deleted afterwards, even when the
 * copy fails.
 */
package com.qiniu.pili.droid.shortvideo.util;

import android.content.res.AssetFileDescriptor;

import com.qiniu.droid.media.MediaInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MediaUtils {
    /**
     * The duration in milliseconds of a media file's own content, given as a path, an
     * AssetFileDescriptor (its start offset and length) or a FileDescriptor; 0 when it can't be read.
     */
    public static long getDuration(Object source) {
        if (source instanceof String path) {
            MediaInfo info = new MediaInfo(path);
            // Seconds are rounded to whole milliseconds, so 2.5004 s gives 2500.
            long duration = Math.round(info.getDurationSec() * 1000);
            info.release();
            return duration;
        }
        FileDescriptor fd;
        long offset = 0;
        long length = -1;
        if (source instanceof AssetFileDescriptor descriptor) {
            fd = descriptor.getFileDescriptor();
            offset = descriptor.getStartOffset();
            length = descriptor.getDeclaredLength();
        } else if (source instanceof FileDescriptor descriptor) {
            fd = descriptor;
        } else {
            return 0;
        }
        // MediaInfo opens paths: the descriptor's bytes are read into a file of their own
        File copy = null;
        try {
            copy = File.createTempFile("source", null);
            // the descriptor stays the caller's, so its stream is left open
            FileChannel in = new FileInputStream(fd).getChannel();
            try (FileChannel out = new FileOutputStream(copy).getChannel()) {
                // A length below zero means the rest of the file. This covers a plain
                // FileDescriptor, and an AssetFileDescriptor whose declared length is unknown. For
                // example, a 10000-byte file read from offset 1000 copies 9000 bytes.
                long size = length < 0 ? in.size() - offset : length;
                for (long done = 0; done < size; ) {
                    // transferTo may move fewer bytes than asked, so the loop resumes where it
                    // stopped. A zero count ends the loop rather than letting it spin.
                    long count = in.transferTo(offset + done, size - done, out);
                    if (count <= 0) {
                        break;
                    }
                    done += count;
                }
            }
            return getDuration(copy.getPath());
        } catch (IOException e) {
            return 0;
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }
}

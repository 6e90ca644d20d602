/*
 * Shadows MediaMetadataRetriever so it answers from real files by running the ffmpeg executable,
 * and shadows MediaScannerConnection so it hands out content URIs. A retriever first records a
 * path through either setDataSource, and each later call runs ffmpeg again on that path. Metadata
 * is parsed from the stream summary ffmpeg prints, and frames are written to a temporary PNG and
 * decoded. Tests also call the static run helper to build media files.
 */
package com.zalbeVio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.bytedeco.javacpp.Loader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the device's media framework under Robolectric: MediaMetadataRetriever's durations, sizes
 * and frames of real files, read with the ffmpeg program of org.bytedeco:ffmpeg, and the media
 * scanner.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaFramework {

    /**
     * This is set by either setDataSource and read by every later call, so one of those must come
     * first.
     */
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws Exception {
        // The descriptor's private int is read by reflection and resolved through /proc/self/fd.
        // That needs a system that has /proc, as Linux does.
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
    }

    @Implementation
    protected String extractMetadata(int key) throws Exception {
        // ffmpeg gets only an input, so it writes nothing and only its printed summary is used.
        // Its exit status is ignored.
        String info = run("-i", path);
        Matcher duration = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)").matcher(info);
        // This takes the first WxH pair of 2 to 5 digits after "Video:", so "Video: h264 ...,
        // 640x480" gives 640 and 480. With no video stream, every size key returns null.
        Matcher size = Pattern.compile("Video: .*?(\\d{2,5})x(\\d{2,5})").matcher(info);
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                if (!duration.find()) return null;
                // The fraction is read as hundredths of a second. For example, 00:01:02.50 gives
                // ((0*60+1)*60+2)*1000+50*10 = 62500 ms.
                return String.valueOf(((Long.parseLong(duration.group(1)) * 60 + Long.parseLong(duration.group(2))) * 60
                        + Long.parseLong(duration.group(3))) * 1000 + Long.parseLong(duration.group(4)) * 10);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return size.find() ? size.group(1) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return size.find() ? size.group(2) : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return size.find() ? "yes" : null;
            default:
                return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return null;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) throws Exception {
        File frame = File.createTempFile("frame", ".png");
        // -y lets ffmpeg overwrite the empty temp file without asking, and -ss before -i seeks the
        // input, so timeUs 1500000 becomes 1.5 seconds. The option and params arguments do not
        // change the frame.
        run("-y", "-ss", String.valueOf(timeUs / 1e6), "-i", path, "-frames:v", "1", frame.getAbsolutePath());
        // A failed extraction leaves the temp file empty, which returns null instead of a bitmap.
        return frame.length() > 0 ? BitmapFactory.decodeFile(frame.getAbsolutePath()) : null;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) throws Exception {
        return getFrameAtTime(timeUs, option, null);
    }

    @Implementation
    protected Bitmap getFrameAtTime() throws Exception {
        return getFrameAtTime(0, 0, null);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) throws Exception {
        Bitmap frame = getFrameAtTime(timeUs, option, params);
        return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected void close() {
    }

    /** The media scanner: every file handed to it is indexed under a new content URI. */
    @Implements(android.media.MediaScannerConnection.class)
    public static class Scanner {
        /**
         * The counter is shared by every scan in the process, and the pre-increment makes the
         * first URI end in /1.
         */
        private static int indexed;

        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                                       android.media.MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // With no callback, a path gets no URI and the counter does not advance.
                if (callback != null) {
                    callback.onScanCompleted(path, android.net.Uri.parse("content://media/external/video/media/" + ++indexed));
                }
            }
        }
    }

    static String run(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        System.arraycopy(args, 0, command, 1, args.length);
        // Loader.load supplies the path of the bundled executable. Merging stderr, where ffmpeg
        // prints, lets one read capture everything, and reading to the end before waitFor keeps a
        // full pipe from stalling the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}

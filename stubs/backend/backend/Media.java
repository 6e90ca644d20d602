// Part of the backend stand-in (see BackendServer): fingerprints, durations and thumbnails of the
// videos it keeps. Thumbnails are made by the ffmpeg program that org.bytedeco:ffmpeg ships.
package backend;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;

class Media {

    /** The MD5 of the content in 32 lower-case hex digits, as the app's utils.MD5 gives it. */
    static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seconds, from the MP4 movie header (mvhd); "0" when there is none. */
    static String durationSeconds(byte[] mp4) {
        for (int i = 4; i + 24 < mp4.length; i++) {
            if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                ByteBuffer header = ByteBuffer.wrap(mp4, i + 4, mp4.length - i - 4);
                int version = header.get() & 0xff;
                header.position(header.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = header.getInt() & 0xffffffffL;
                long duration = version == 1 ? header.getLong() : header.getInt() & 0xffffffffL;
                return timescale == 0 ? "0" : String.format(Locale.US, "%.1f", duration / (double) timescale);
            }
        }
        return "0";
    }

    /** The first frame as a JPEG; its file name, or null when ffmpeg can't make it. */
    static String thumbnail(File video, File jpeg) {
        try {
            String ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
            Process process = new ProcessBuilder(ffmpeg, "-y", "-loglevel", "error", "-i", video.getAbsolutePath(),
                    "-frames:v", "1", "-vf", "scale=320:-2", jpeg.getAbsolutePath()).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor() == 0 && jpeg.length() > 0 ? jpeg.getName() : null;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Wraps a local video file and reads its duration and frame size from the file's metadata through
 * MediaMetadataRetriever. The duration in milliseconds is read once and cached, getDuration builds
 * and caches a minutes:seconds label from it, and getSize asks the retriever on each call.
 */
package com.zalbeVio.models;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.zalbeVio.helpers.PhotoHelper;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.Strings;

import java.io.File;

public class VideoFileInfo {
    private final File file;
    private String duration = null;
    /**
     * -1 marks a duration not yet read.
     */
    private long durationInMillis = -1;
    private PhotoHelper.Size size = null;

    public VideoFileInfo(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getAbsolutePath(){
        return file.getAbsolutePath();
    }

    public long getDurationInMillis() {
        if(durationInMillis == -1) {
            // Set to 0 before the read, so if setDataSource throws, the exception propagates and
            // later calls return 0 without reading again.
            durationInMillis = 0;
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(file.getAbsolutePath());
            String durationInString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file without a duration keeps 0.
            if (durationInString != null)
                durationInMillis = Long.parseLong(durationInString);
        }
        return durationInMillis;
    }

    public String getDuration() {
        if(TextUtils.isEmpty(duration)) {
            // For 3725000 ms: 3725 s, hours 1, secondsLeft 125, minutes 2, seconds 5; only minutes
            // and seconds go into the label.
            int durationInt = (int) (getDurationInMillis() / 1000);
            int hours = durationInt / 3600;
            int secondsLeft = durationInt - hours * 3600;
            int minutes = secondsLeft / 60;
            int seconds = durationInt - (hours * 3600 + minutes * 60);
            duration = Strings.twoDigitString(minutes)+":"+Strings.twoDigitString(seconds);
        }
        return duration;
    }

    public PhotoHelper.Size getSize() {
        if(size != null) return size;

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(file.getAbsolutePath());
            String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException,
            // which the catch below doesn't take; only IllegalStateException yields null.
            return new PhotoHelper.Size(Integer.parseInt(width), Integer.parseInt(height));
        }catch(IllegalStateException exception) {
            Log.d("error while getting video size", exception);
            return null;
        }
    }
}

/*
 * Supplies video and audio recording settings from the device's high-quality camcorder profile. It
 * tries the back camera first, then the front, and falls back to fixed defaults when neither has
 * such a profile. The profile is chosen once in the constructor, and every getter reads it. Width
 * and height are capped at 1280x720.
 */
package com.zalbeVio.helpers;

import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;

import com.zalbeVio.models.SampleVideo;

public class CamcorderProfileHelper {

    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 360;
    private static final int DEFAULT_VIDEO_FRAME_RATE = 15;
    private static final int DEFAULT_AUDIO_BIT_RATE = 64 * 1000;
    private static final int DEFAULT_AUDIO_SAMPLE_RATE = 24 * 1000;
    private static final int DEFAULT_AUDIO_CHANNELS = 1;

    private static final int MAX_WIDTH = 1280;
    private static final int MAX_HEIGHT = 720;

    /**
     * Null when neither camera reports QUALITY_HIGH; hasCamCorderProfile reports this case to
     * callers.
     */
    private final CamcorderProfile camcorderProfile;

    public CamcorderProfileHelper() {
        if (CamcorderProfile.hasProfile(CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH)) {
            camcorderProfile = CamcorderProfile.get(CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH);
        } else if (CamcorderProfile.hasProfile(CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH)) {
            camcorderProfile = CamcorderProfile.get(CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH);
        } else {
            camcorderProfile = null;
        }
    }

    public int getVideoFrameRate() {
        return (camcorderProfile != null) ? camcorderProfile.videoFrameRate : DEFAULT_VIDEO_FRAME_RATE;
    }

    public int getVideoWidth() {
        int videoWidth;

        if (camcorderProfile != null) {
            // Clamps to MAX_WIDTH: a 1920-wide profile gives 1280, and a 640-wide profile stays
            // 640.
            videoWidth = (camcorderProfile.videoFrameWidth <= MAX_WIDTH)
                    ? camcorderProfile.videoFrameWidth : MAX_WIDTH;
        } else {
            videoWidth = DEFAULT_WIDTH;
        }

        return videoWidth;
    }

    public String getSampleVideoResolution(int currentWidth, SampleVideo.AspectRatio aspectRatio) {
        int videoWidth = getVideoWidth();
        // The width is the smaller of the caller's width and the recording width, and the height
        // follows from the ratio in integer arithmetic, multiplying before dividing. Example:
        // currentWidth 1080 with a 1280 recording width keeps 1080, and SixteenByNine gives
        // 9720/16 = 607, so the result is "1080x607". TwoByThree and ThreeByFive give portrait
        // heights of 1.5 and 5/3 times the width, and any value not matched by a case leaves the
        // height at 0.
        int width = currentWidth < videoWidth ? currentWidth : videoWidth;
        int height = 0;
        switch (aspectRatio) {
            case SixteenByNine:
                height = width * 9/16;
                break;
            case TwoByThree:
                height = width * 3/2;
                break;
            case ThreeByFive:
                height = width * 5/3;
                break;
        }

        return width + "x" + height;
    }

    public int getVideoHeight() {
        int videoHeight;

        if (camcorderProfile != null) {
            // Same clamp as the width: a 1080-high profile gives 720.
            videoHeight = (camcorderProfile.videoFrameHeight <= MAX_HEIGHT)
                    ? camcorderProfile.videoFrameHeight : MAX_HEIGHT;
        } else {
            videoHeight = DEFAULT_HEIGHT;
        }

        return videoHeight;
    }

    public int getAudioBitRate() {
        return (camcorderProfile != null) ? camcorderProfile.audioBitRate : DEFAULT_AUDIO_BIT_RATE;
    }

    public int getAudioSampleRate() {
        return (camcorderProfile != null) ? camcorderProfile.audioSampleRate : DEFAULT_AUDIO_SAMPLE_RATE;
    }

    public int getAudioChannels() {
        return (camcorderProfile != null) ? camcorderProfile.audioChannels : DEFAULT_AUDIO_CHANNELS;
    }

    public boolean hasCamCorderProfile() {
        return (camcorderProfile != null);
    }

}

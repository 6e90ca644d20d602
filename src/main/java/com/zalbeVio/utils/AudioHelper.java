/*
 * Keeps at most one MediaRecorder and one MediaPlayer, both working on the same file path, so
 * playback reads back what the recorder wrote. Starting either one first releases any player.
 * Every failure path releases the object and sets its field to null, which turns later stop calls
 * into no-ops. onPause stops both for a screen that is going away.
 */
package com.zalbeVio.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone into one .3gp file (AMR narrow band) and plays it back.
 */
public class AudioHelper {

    private final String filePath;
    private MediaRecorder recorder;
    private MediaPlayer player;

    public AudioHelper(String filePath) {
        this.filePath = filePath;
    }

    public void startRecording() {
        stopPlaying();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, and all of them before prepare. A different order throws IllegalStateException.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.d("Recording failed", e);
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no data was captured after start, for
                // example on an immediate stop. The recorder is released either way.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.d("Nothing was recorded", e);
            }
            recorder.release();
            recorder = null;
        }
    }

    public void startPlaying(final MediaPlayer.OnCompletionListener onCompletionListener) {
        stopPlaying();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player is released and the field is nulled before the caller's listener
                // runs, so the MediaPlayer the listener receives has already been released.
                stopPlaying();
                onCompletionListener.onCompletion(mediaPlayer);
            }
        });
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.d("Playing failed", e);
            // On failure the caller's completion listener is never called; the player is only
            // released.
            stopPlaying();
        }
    }

    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The screen is leaving: whatever records or plays stops.
     */
    public void onPause() {
        stopRecording();
        stopPlaying();
    }
}

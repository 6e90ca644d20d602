/*
 * Shows one photo and records up to 30 seconds of audio over it, then turns the photo and audio
 * into a video that is saved and optionally shared. A caller uses a static start method with
 * either a file path or a content URI. A URI is first resolved off the UI thread by
 * GetPathFromUri; both routes then reach init and showImage, which checks the photo and may begin
 * recording at once. Recording, playback and saving move the UI between three footers by
 * animation, and the two static fields carry the caller's callback and auto-start flag into the
 * new screen. Most exit paths finish the screen and then run that callback.
 */
package com.zalbeVio;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.exceptions.RunningOnUIThreadException;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.helpers.PhotoHelper;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.nativeCodeHelper.FFMPEG_Helper;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.AudioHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingActivity;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.Result;
import com.zalbeVio.utils.ui.DonutProgress;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates RecordAudioPermissionsDispatcher from these annotations, and
 * every recording start goes through its startAudioRecordingWithCheck so RECORD_AUDIO is granted
 * before startAudioRecording runs.
 */
@RuntimePermissions
public class RecordAudio extends GATrackingActivity {
    /**
     * onCreate checks the path extra before the URI extra, so a path wins if an intent carries
     * both.
     */
    private static final String INTENT_EXTRA_PHOTO_FILE_PATH = "photo_file_path";
    private static final String INTENT_EXTRA_PHOTO_FILE_URI = "photo_file_uri";
    /**
     * Fixed names mean each scaled photo and each recording overwrites the last one at the same
     * location.
     */
    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    private static final String TEMP_AUDIO_FILE_NAME = "temp_audio.3gp";
    /**
     * Maximum recording length in milliseconds. The donut's 300 ms per step in startAudioRecording
     * makes it read 100 at exactly this limit.
     */
    private static final int AUDIO_RECORDING_TIME = 30000;

    /**
     * Static so the callback reaches the new Activity instance, which cannot get it through the
     * intent; each start call replaces the previous value.
     */
    private static Runnable runAfterAction;
    private static boolean isAutoStartRecording = false;

    /**
     * Comes from the intent, or from GetPathFromUri on a background thread before init runs.
     */
    private String fullSizePhotoFilePath;
    /**
     * The scaled copy written by processPhoto is the image given to FFMPEG_Helper, so the saved
     * video uses it and not the full-size photo.
     */
    private String tempScaledDownPhotoFilePath;
    /**
     * Built in init with a unique identifier, so each screen writes to a new video file.
     */
    private String videoFilePath;
    private String tempAudioFilePath;
    private AudioHelper audioHelper;

    private ImageView photoImageView;
    private Chronometer recordingTimerChronometer;
    /**
     * Kept in fields so the stop button can remove the pending automatic stop; each recording
     * replaces both.
     */
    private Handler stopRecordingHandler;
    private ImageView audioRecordingStateImageView;
    private Runnable stopRecordingRunnable;
    private DonutProgress audioRecordingDonutProgress;
    private LinearLayout header;
    private LinearLayout footer1;
    private RelativeLayout footer2;
    private RelativeLayout footer3;
    private RelativeLayout loadingLayout;

    private TextView startRecordingTextView;
    private TextView cancelTextView;
    private TextView stopRecordingTextView;
    private TextView reRecordTextView;
    private TextView saveAndShareTextView;
    private TextView saveTextView;
    private TextView deleteTextView;
    private TextView audioRecordingTimeTextView;

    public static void start(Activity activity, String photoFilePath, boolean isAutoStartRecording,
                             Runnable runAfterAction) {
        // The statics are set before startActivity so that onCreate and showImage of the new
        // screen already see them.
        RecordAudio.runAfterAction = runAfterAction;
        RecordAudio.isAutoStartRecording = isAutoStartRecording;

        Intent intent = new Intent(activity, RecordAudio.class);
        intent.putExtra(INTENT_EXTRA_PHOTO_FILE_PATH, photoFilePath);
        activity.startActivity(intent);
    }

    /**
     * Same as the path variant, but the photo is resolved from the URI in the background before
     * anything is shown.
     */
    public static void start(Activity activity, Uri uri, boolean isAutoStartRecording,
                             Runnable runAfterAction) {
        RecordAudio.runAfterAction = runAfterAction;
        RecordAudio.isAutoStartRecording = isAutoStartRecording;

        Intent intent = new Intent(activity, RecordAudio.class);
        intent.putExtra(INTENT_EXTRA_PHOTO_FILE_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_audio);
        // If the intent has neither extra, init never runs and the screen shows only the inflated
        // layout.
        if (getIntent().hasExtra(INTENT_EXTRA_PHOTO_FILE_PATH)) {
            fullSizePhotoFilePath = getIntent().getStringExtra(INTENT_EXTRA_PHOTO_FILE_PATH);
            init(true);
        } else if (getIntent().hasExtra(INTENT_EXTRA_PHOTO_FILE_URI)) {
            Uri uri = getIntent().getParcelableExtra(INTENT_EXTRA_PHOTO_FILE_URI);
            // Resolving a URI may involve I/O, so it runs in GetPathFromUri and init follows in
            // its onPostExecute.
            new GetPathFromUri(uri).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    private void init(boolean isFromCreate) {
        // The paths are worked out before the audio helper is built, because it takes
        // tempAudioFilePath in its constructor.
        tempScaledDownPhotoFilePath = FileUtils.getFilePath(this, TEMP_PHOTO_FILE_NAME);
        tempAudioFilePath = FileUtils.getFilePath(this, TEMP_AUDIO_FILE_NAME);
        videoFilePath = FileUtils.getFilePath(this, Constants.VIDEO_FILE_NAME + FileUtils.getFileUniqueIdentifier() + Constants.VIDEO_FILE_EXTENSION);

        initUI();
        initClickListeners();

        audioHelper = new AudioHelper(tempAudioFilePath);

        // On the first pass from onCreate nothing has been measured yet. Auto-start animations
        // read footer heights, which would be 0, so showImage waits for the first global layout.
        if (isFromCreate) {
            ViewTreeObserver observer =
                    getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver();
            if (observer != null) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so that showImage and any auto-start
                        // run once and not on every later layout pass.
                        getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        showImage();
                    }
                });
            }
        } else {
            showImage();
        }
    }

    private void showImage() {
        // Validation : For size
        boolean isDisplayingPhoto = displayScaledDownClickedPhoto();
        PhotoHelper.Size size = PhotoHelper.getSize(fullSizePhotoFilePath);
        // The alert for a too-small photo closes the screen and runs the caller's callback. The
        // display-failure alert below passes no callback and only closes the screen.
        if (size.getHeight() < Constants.MINIMUM_ZALBEVIO_SIZE || size.getWidth() < Constants.MINIMUM_ZALBEVIO_SIZE) {
            AlertDialogHelper.showAlertDialog(this,
                    getString(R.string.error),
                    getString(R.string.error_minimum_speaking_size),
                    true,
                    runAfterAction);
        } else {
            if (!isDisplayingPhoto) {
                AlertDialogHelper.showAlertDialog(this,
                        getString(R.string.photo_display_issue_title),
                        getString(R.string.photo_display_issue_message),
                        true);
            } else {
                // Recording starts by itself only when the photo is large enough, was displayed,
                // and the caller asked for auto-start.
                if (isAutoStartRecording) {
                    RecordAudioPermissionsDispatcher.startAudioRecordingWithCheck(this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // audioHelper is null until init runs, as while a URI is still being resolved.
        if (audioHelper != null) {
            audioHelper.onPause();
        }
    }

    private void initUI() {
        photoImageView = (ImageView) findViewById(R.id.record_audio_photo_image_view);
        recordingTimerChronometer = (Chronometer) findViewById(R.id.record_audio_recording_timer_chronometer);
        audioRecordingStateImageView = (ImageView) findViewById(R.id.record_audio_recording_state_image_view);
        audioRecordingDonutProgress = (DonutProgress) findViewById(R.id.record_audio_donut_progress);
        header = (LinearLayout) findViewById(R.id.record_audio_header);
        footer1 = (LinearLayout) findViewById(R.id.record_audio_footer1);
        footer2 = (RelativeLayout) findViewById(R.id.record_audio_footer2);
        footer3 = (RelativeLayout) findViewById(R.id.record_audio_footer3);
        loadingLayout = (RelativeLayout) findViewById(R.id.record_audio_loading_layout);

        startRecordingTextView = (TextView) findViewById(R.id.record_audio_start_recording_text_view);
        cancelTextView = (TextView) findViewById(R.id.record_audio_cancel_text_view);
        stopRecordingTextView = (TextView) findViewById(R.id.record_audio_stop_recording_text_view);
        reRecordTextView = (TextView) findViewById(R.id.record_audio_re_record_text_view);
        saveAndShareTextView = (TextView) findViewById(R.id.record_audio_save_and_share_text_view);
        saveTextView = (TextView) findViewById(R.id.record_audio_save_text_view);
        deleteTextView = (TextView) findViewById(R.id.record_audio_delete_text_view);
        audioRecordingTimeTextView = (TextView) findViewById(R.id.record_audio_recording_timer_label);
    }

    private void initClickListeners() {
        startRecordingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordAudioPermissionsDispatcher.startAudioRecordingWithCheck(RecordAudio.this);
            }
        });

        // Cancel finishes the screen before running the callback, so the callback runs while this
        // screen is already finishing.
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                runAfterAction.run();
            }
        });

        reRecordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReRecording();
            }
        });

        saveAndShareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo(false);
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo(true);
            }
        });

        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete discards the photo as well as the recording. No video has been written at
                // this point.
                finish();
                runAfterAction.run();
                // The photo file is removed only when it lies under this app's external files
                // directory, so a photo that lives elsewhere is left alone.
                if (fullSizePhotoFilePath.startsWith(getExternalFilesDir(null).getAbsolutePath())) {
                    FileUtils.deleteFile(fullSizePhotoFilePath);
                }
            }
        });
    }

    /**
     * Returns true only when processPhoto returns a bitmap, which it builds from the full-size
     * file, the scaled output path and the screen width and height; a null bitmap leaves the image
     * view unchanged.
     */
    private boolean displayScaledDownClickedPhoto() {
        boolean isDisplayingPhoto = false;

        DisplayMetrics displaySize = Common.getScreenSize(RecordAudio.this);
        Bitmap photoBitmap = PhotoHelper.processPhoto(fullSizePhotoFilePath, tempScaledDownPhotoFilePath,
                displaySize.widthPixels, displaySize.heightPixels);
        Log.d("photoBitmap : " + photoBitmap);

        if (photoBitmap != null) {
            photoImageView.setImageBitmap(photoBitmap);
            isDisplayingPhoto = true;
        }

        return isDisplayingPhoto;
    }

    private void startReRecording() {
        // The play-button listener is cleared first so a tap on the state image during the new
        // recording cannot start playback.
        audioRecordingStateImageView.setOnClickListener(null);
        hideFooter3AndShowRecordButton();
        RecordAudioPermissionsDispatcher.startAudioRecordingWithCheck(this);
    }

    private void startAudioPlaying() {
        stopRecordingTextView.setVisibility(View.VISIBLE);
        if (audioHelper != null) {
            // Playback that ends by itself calls stopAudioPlaying, which restores the footers just
            // as the stop button does.
            audioHelper.startPlaying(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudioPlaying();
                }
            });
            hideFooter3AndPlayButton();
            // showFooter2(true) wires the shared stop button to stop playback instead of
            // recording.
            showFooter2(true);
            header.setVisibility(View.VISIBLE);
            audioRecordingTimeTextView.setText(getString(R.string.playing));
            // The chronometer base is reset so the timer counts playback time from zero.
            recordingTimerChronometer.setBase(SystemClock.elapsedRealtime());
            recordingTimerChronometer.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher matches the request code and calls startAudioRecording,
        // showDeniedForRecordAudio or showNeverAskForRecordAudio depending on the result.
        RecordAudioPermissionsDispatcher.onRequestPermissionsResult(RecordAudio.this, requestCode,
                grantResults);
    }

    /**
     * Shown by the dispatcher when Android suggests a rationale. Allow continues to the system
     * permission prompt, and Deny ends the request without it.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    void showRationaleForRecordAudio(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.record_audio_permission_message)
                .setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    void showDeniedForRecordAudio() {
        Toast.makeText(this, R.string.record_audio_permission_deny, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    void showNeverAskForRecordAudio() {
        Toast.makeText(this, getString(R.string.record_audio_permission_never), Toast.LENGTH_SHORT).show();
    }


    /**
     * Only reached through the dispatcher once RECORD_AUDIO is granted, from the start button,
     * from re-record or from auto-start in showImage.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    void startAudioRecording() {
        GoogleAnalyticsHelper.sendCaptureAudioEvent(this);
        header.setVisibility(View.VISIBLE);
        audioRecordingStateImageView.setVisibility(View.VISIBLE);
        audioRecordingStateImageView.setImageDrawable(getResources().getDrawable(R.drawable.record_button));
        // The donut is reset to 0 because a re-recording reuses the same view that reached up to
        // 100 last time.
        audioRecordingDonutProgress.setProgress(0);
        // hideFooter1AndShowFooter2 only begins the footer animation, and recording starts without
        // waiting for it to end.
        hideFooter1AndShowFooter2();
        audioRecordingDonutProgress.setVisibility(View.VISIBLE);
        audioRecordingTimeTextView.setText(getString(R.string.recording));
        // The base is reset so the timer and the donut both count from the moment recording
        // starts.
        recordingTimerChronometer.setBase(SystemClock.elapsedRealtime());
        recordingTimerChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed milliseconds divided by 300 give a 0 to 100 scale over the 30 s limit.
                // For example, after 15000 ms progress is 15000 / 300.0 = 50, and after 30000 ms
                // it is 100.
                int progress = (int) (((SystemClock.elapsedRealtime() - chronometer.getBase()) / 300.0));
                Log.d("Progress : " + progress);
                audioRecordingDonutProgress.setProgress(progress);
            }
        });
        recordingTimerChronometer.start();
        if (audioHelper != null) {
            audioHelper.startRecording();
        }
        // Scheduled after recording starts, so the 30 s limit counts from the actual start.
        setRunnableToStopRecordingAfterMaxRecordingTime();
    }

    private void stopAudioPlaying() {
        stopRecordingTextView.setVisibility(View.INVISIBLE);
        if (audioHelper != null) {
            audioHelper.stopPlaying();
        }
        // After playback the play button fades back in and footer3 returns, so the user can play
        // again, re-record, save or delete.
        showFooter3AndPlayButton();
        header.setVisibility(View.INVISIBLE);
        recordingTimerChronometer.stop();
    }

    private void stopAudioRecording() {
        if (audioHelper != null) {
            // Both the stop button and the 30 s timer end here, so the UI change to the play state
            // happens on either path.
            audioHelper.stopRecording();
        }
        header.setVisibility(View.INVISIBLE);
        recordingTimerChronometer.stop();
        audioRecordingDonutProgress.setVisibility(View.INVISIBLE);
        audioRecordingStateImageView.setImageDrawable(getResources().getDrawable(R.drawable.selector_play_button));
        // The state image is reused. From now on a tap plays the recording, until startReRecording
        // clears this listener.
        audioRecordingStateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAudioPlaying();
            }
        });
        hideFooter2AndShowFooter3AndAnimatePlayButton();
    }

    private void setRunnableToStopRecordingAfterMaxRecordingTime() {
        // new Handler() binds to the calling thread's looper, here the UI thread, so the delayed
        // stop runs where views may be touched.
        stopRecordingHandler = new Handler();
        stopRecordingRunnable = new Runnable() {
            @Override
            public void run() {
                // The check avoids changing views after the screen has started to finish during
                // the 30 s wait.
                if (RecordAudio.this != null && !RecordAudio.this.isFinishing()) {
                    stopAudioRecording();
                }
            }
        };
        stopRecordingHandler.postDelayed(stopRecordingRunnable, AUDIO_RECORDING_TIME);
    }

    private void cancelRunnableToStopRecording() {
        // Removing the pending runnable after a manual stop keeps stopAudioRecording from running
        // a second time when 30 s pass.
        if (stopRecordingHandler != null) {
            stopRecordingHandler.removeCallbacks(stopRecordingRunnable);
        }
    }

    private void hideFooter1AndShowFooter2() {
        // Start and cancel are made unclickable at once so repeated taps during the slide cannot
        // start a second recording or leave mid-recording.
        startRecordingTextView.setClickable(false);
        cancelTextView.setClickable(false);
        // Moving footer1 down by its own height slides it fully below its layout position.
        ObjectAnimator oaForHidingFooter1 = ObjectAnimator.ofFloat(footer1, "translationY", footer1.getHeight());
        oaForHidingFooter1.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Footer2 comes in only after footer1 has fully left, so the two never overlap.
                showFooter2(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        oaForHidingFooter1.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaForHidingFooter1.start();
    }

    private void showFooter2(final boolean isPlaying) {
        // The stop button is made visible here because stopAudioPlaying hides it.
        stopRecordingTextView.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, and isPlaying decides whether the shared button
        // stops playback or recording.
        stopRecordingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRunnableToStopRecording();
                if (isPlaying) {
                    stopAudioPlaying();
                } else {
                    stopAudioRecording();
                }
            }
        });

        if (isPlaying) {
            stopRecordingTextView.setText(getString(R.string.stop_playing));
        } else {
            stopRecordingTextView.setText(getString(R.string.stop_recording));
        }

        // A translationY of 0 returns footer2 to its layout position, which undoes the offsets set
        // when it was hidden.
        ObjectAnimator oaForShowingFooter2 = ObjectAnimator.ofFloat(footer2, "translationY", 0);
        oaForShowingFooter2.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaForShowingFooter2.start();
    }

    private void hideFooter3AndPlayButton() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        // The play button slides down by footer3's height while fading out, and footer3 slides off
        // in step with it.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(audioRecordingStateImageView, "translationY", footer3.getHeight()),
                ObjectAnimator.ofFloat(audioRecordingStateImageView, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(footer3, "translationY", footer3.getHeight())
        );
        animatorSet.start();
    }

    private void hideFooter3AndShowRecordButton() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        // Donut and state image go back to translation 0, which undoes the upward shift from
        // hideFooter2AndShowFooter3AndAnimatePlayButton before a new recording.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(audioRecordingDonutProgress, "translationY", 0),
                ObjectAnimator.ofFloat(audioRecordingStateImageView, "translationY", 0),
                ObjectAnimator.ofFloat(footer3, "translationY", footer3.getHeight())
        );
        animatorSet.start();
    }

    private void showFooter3AndPlayButton() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(audioRecordingStateImageView, "translationY", -footer3.getHeight() / 2),
                ObjectAnimator.ofFloat(audioRecordingStateImageView, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(footer2, "translationY", footer2.getHeight()),
                ObjectAnimator.ofFloat(footer3, "translationY", 0)
        );
        animatorSet.start();
    }

    private void hideFooter2AndShowFooter3AndAnimatePlayButton() {
        // The stop button is disabled so another tap cannot stop again while footer2 is leaving;
        // showFooter2 gives it a new listener next time.
        stopRecordingTextView.setClickable(false);
        ObjectAnimator oaForHidingFooter2 = ObjectAnimator.ofFloat(footer2, "translationY", footer2.getHeight());
        oaForHidingFooter2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Footer3 only starts coming in once footer2 has finished leaving.
                ObjectAnimator oaForShowingFooter3 = ObjectAnimator.ofFloat(footer3, "translationY", 0);
                oaForShowingFooter3.setDuration(Constants.FOOTER_ANIMATION_DURATION);
                oaForShowingFooter3.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        oaForHidingFooter2.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaForHidingFooter2.start();

        // Separately from the footers, after 125 ms the play button and donut are raised by half
        // of footer3's height so they sit above it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (RecordAudio.this != null && !RecordAudio.this.isFinishing()) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(125);
                    ObjectAnimator oaForPlayButton = ObjectAnimator.ofFloat(audioRecordingStateImageView,
                            "translationY", -footer3.getHeight() / 2);
                    ObjectAnimator oaForProgress = ObjectAnimator.ofFloat(audioRecordingDonutProgress,
                            "translationY", -footer3.getHeight() / 2);
                    animatorSet.playTogether(oaForPlayButton, oaForProgress);
                    animatorSet.start();
                }
            }
        }, 125);
    }

    private void saveVideo(final boolean isSaveOnly) {
        // The play button is hidden and footer3 slides out so nothing can be tapped while the save
        // runs behind the loading layout.
        audioRecordingStateImageView.setVisibility(View.INVISIBLE);
        animateOutFooter3();
        AsyncTask<Void, Void, Result> saveVideoAsyncTask = new AsyncTask<Void, Void, Result>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected Result doInBackground(Void... params) {
                Result result = new Result();
                FFMPEG_Helper ffmpegHelper = new FFMPEG_Helper(RecordAudio.this);
                // The scaled photo and the temp recording are combined into videoFilePath on the
                // background thread, and the result is reported only as a boolean.
                boolean hasVideoSaved = ffmpegHelper.createVideoFromPhotoAndAudio(tempScaledDownPhotoFilePath,
                        tempAudioFilePath, videoFilePath);

                Log.d("******* Has Video saved = " + (hasVideoSaved));

                // The database is opened on the background thread and closed after the result is
                // built, whichever branch runs.
                DBHelper dbHelper = new DBHelper(RecordAudio.this);
                dbHelper.open();

                File file = new File(videoFilePath);
                // Because of short-circuiting, ZalbeVio.save is tried only when FFmpeg reported
                // success. It receives the new file and its last-modified time.
                if (hasVideoSaved && ZalbeVio.save(file, file.lastModified(), RecordAudio.this, dbHelper)) {
                    result.isSuccess = true;
                    result.errorDialogTitle = getString(R.string.video_saved_title);
                    result.errorDialogMessage = getString(R.string.video_saved_message) + videoFilePath;
                } else {
                    result.isSuccess = false;
                    result.errorDialogTitle = getString(R.string.video_not_saved_title);
                    result.errorDialogMessage = getString(R.string.video_not_saved_message);
                    // On any failure the video file is removed so no partial or unregistered video
                    // stays behind.
                    FileUtils.deleteFile(videoFilePath);
                }

                dbHelper.close();
                return result;
            }

            @Override
            protected void onPostExecute(Result result) {
                loadingLayout.setVisibility(View.GONE);
                // Back during the save already left the screen and ran the caller's callback.
                if (isFinishing()) {
                    return;
                }
                if (!result.isSuccess) {
                    // The alert closes the screen and then runs the caller's callback.
                    AlertDialogHelper.showAlertDialog(RecordAudio.this, result.errorDialogTitle,
                            result.errorDialogMessage, true, runAfterAction);
                } else if (isSaveOnly) {
                    // Save-only finishes and runs the callback directly, in the same order as
                    // cancel.
                    finish();
                    runAfterAction.run();
                } else {
                    finish();
                    // For sharing, the callback is passed on to ShareActivity instead of being run
                    // here.
                    ShareActivity.startWithRunnableOnFinish(RecordAudio.this, videoFilePath, runAfterAction);
                }
            }
        };
        saveVideoAsyncTask.execute();
    }

    private void animateOutFooter3() {
        // Slides footer3 down by its own height, out of view.
        ObjectAnimator oaForHidingFooter3 = ObjectAnimator.ofFloat(footer3, "translationY", footer3.getHeight());
        oaForHidingFooter3.setDuration(Constants.FOOTER_ANIMATION_DURATION);
        oaForHidingFooter3.start();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen, and the callback runs afterwards, which is why
        // the save task checks isFinishing.
        super.onBackPressed();
        runAfterAction.run();
    }

    /**
     * Turns the URI into a file path while a progress dialog is shown. Success leads to
     * init(false), and failure or cancellation closes the screen and runs the callback.
     */
    private class GetPathFromUri extends AsyncTask<Void, Void, Result> {
        private final Uri uri;
        private final ProgressDialog progressDialog;

        public GetPathFromUri(Uri uri) {
            this.uri = uri;

            progressDialog = new ProgressDialog(RecordAudio.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) makes AsyncTask skip onPostExecute, so a cancelled lookup can
                    // neither call init nor show the failure alert.
                    cancel(true);
                    finish();
                    runAfterAction.run();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = new Result();
            try {
                // Each lookup gets a fresh, uniquely named target file in the app's file location,
                // and any file already there is deleted first.
                String imageFileName = "SP_" + FileUtils.getFileUniqueIdentifier() + ".jpg";
                File tempPhotoFile = new File(FileUtils.getFilePath(RecordAudio.this, imageFileName));
                if (tempPhotoFile.exists()) {
                    if (tempPhotoFile.delete()) {
                        Log.d("deleted temp photo file : " + tempPhotoFile.getAbsolutePath());
                    }
                }

                // The helper gets the target file path, the context and the URI, and the path it
                // returns becomes the photo used from here on.
                String filePath = PhotoHelper.getProperPathFromUri(tempPhotoFile.getAbsolutePath(),
                        RecordAudio.this, uri);
                Log.d("Path from uri : " + filePath);

                // A null or empty path leaves isSuccess unset here, which leads to the failure
                // alert in onPostExecute.
                if (!TextUtils.isEmpty(filePath)) {
                    // Written on the background thread and read by init on the UI thread only
                    // after onPostExecute has started.
                    fullSizePhotoFilePath = filePath;
                    result.isSuccess = true;
                }
            } catch (RunningOnUIThreadException e) {
                Log.d("Could not run on UI Thread", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // The dialog is closed before init or the alert, so the photo or alert is not shown
            // under the progress dialog.
            Common.dismissDialog(progressDialog);

            if (result.isSuccess) {
                // The URI path calls init only after the background lookup succeeds. It skips the
                // layout listener and shows the image at once. If the lookup fails, an alert
                // closes the screen and runs the caller's callback.
                init(false);
            } else {
                AlertDialogHelper.showAlertDialog(RecordAudio.this, getString(R.string.photo_display_issue_title),
                        getString(R.string.photo_display_issue_message), true, runAfterAction);
            }
        }
    }
}

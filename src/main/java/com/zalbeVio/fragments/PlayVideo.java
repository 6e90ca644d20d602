/*
 * Plays a video file or stream in a full-screen fragment layered over the current screen inside
 * the play_video_fragment_frame_layout container. Each of the three static start methods builds
 * the fragment through start. Start keeps the screen on, hides the action bar, stores the path in
 * the arguments and reveals the container; the caller then adds the fragment with a slide-up
 * animation to the activity's or the parent fragment's manager. Playback begins half a second
 * after the view is created, and the lifecycle callbacks save the position on pause and restore it
 * on resume. On completion the static finish undoes the window changes and removes the fragment,
 * guided by the static isFromFragment flag that the most recent start call set.
 */
package com.zalbeVio.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zalbeVio.R;
import com.zalbeVio.interfaces.PlayVideoInterface;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.Result;

/**
 * This class is responsible for playing video.
 */

public class PlayVideo extends Fragment {

    /**
     * Identifies the player both as the fragment tag in each add and as the back stack entry name.
     */
    private static final String TAG = PlayVideo.class.getSimpleName();
    /**
     * Static, so every instance shares it. Finish reads it to choose between removing through the
     * parent fragment's child manager and removing through the activity's manager, so it reflects
     * only the last start call.
     */
    private static boolean isFromFragment = false;

    /**
     * StartPoint 1
     * Call this method to play video, passes file path
     *
     * @param activity           Activity
     * @param videoFileSavedPath String
     * @return PlayVideo
     */
    public static PlayVideo startWithPathFromUri(final AppCompatActivity activity, final String videoFileSavedPath) {
        // Activity-hosted, and unlike the other two start methods the add is not recorded on the
        // back stack.
        isFromFragment = false;
        // The decor view is searched for the container, so the activity's layout must hold it.
        PlayVideo playVideo = start(activity, videoFileSavedPath, activity.getWindow().getDecorView());
        // The slide-up resource is the enter animation and 0 the exit, so onCreateAnimation gets a
        // resource id only when the fragment is added.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_up, 0)
                .add(R.id.play_video_fragment_frame_layout, playVideo, TAG)
                .commit();

        return playVideo;
    }

    /**
     * StartPoint 2
     * Call this method to play video, passes file path
     *
     * @param activity           Activity
     * @param videoFileSavedPath String
     * @return PlayVideo
     */
    public static PlayVideo startWithPathFromActivity(final AppCompatActivity activity, final String videoFileSavedPath) {
        // Same setup as the first start method, but the add is recorded on the back stack under
        // TAG, so a back press can pop the player.
        isFromFragment = false;
        PlayVideo playVideo = start(activity, videoFileSavedPath, activity.getWindow().getDecorView());
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_up, 0)
                .add(R.id.play_video_fragment_frame_layout, playVideo, TAG)
                .addToBackStack(TAG)
                .commit();
        return playVideo;
    }

    /**
     * StartPoint 3
     * Call this method to play video, passes file path
     *
     * @param fragment           Fragment
     * @param videoFileSavedPath String
     * @return PlayVideo
     */
    public static PlayVideo startWithPathFromFragment(final Fragment fragment, final String videoFileSavedPath) {
        // Marks the player as nested, so finish removes it through the host fragment's child
        // manager.
        isFromFragment = true;
        // Only the host fragment's view is searched for the container, so that view must already
        // exist and hold the container.
        PlayVideo playVideo = start((AppCompatActivity) fragment.getActivity(), videoFileSavedPath, fragment.getView());
        // Using the child manager ties the player to the host fragment, so getParentFragment
        // returns the host in onCreateAnimation and in finish.
        fragment.getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_up, 0)
                .add(R.id.play_video_fragment_frame_layout, playVideo, TAG)
                .addToBackStack(TAG).commit();
        return playVideo;
    }

    /**
     * Shared setup for all start methods. It changes the window before any transaction commits and
     * returns an unattached fragment that carries only its path argument.
     */
    private static PlayVideo start(final AppCompatActivity appCompatActivity, final String videoFileSavedPath, View windowView) {
        //prevent to sleep mode, while playing video.
        appCompatActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout intermediateFrameLayoutForFragment;
        // Hide action Bar
        if (appCompatActivity.getSupportActionBar() != null)
            appCompatActivity.getSupportActionBar().hide();
        PlayVideo playVideo = new PlayVideo();

        // Adding video path file in argument to delegate the in screen rotation.
        Bundle bundle = new Bundle();
        // onViewCreated reads this key back; without it no playback is ever scheduled.
        bundle.putString(INTENT_EXTRA_VIDEO_PATH, videoFileSavedPath);
        playVideo.setArguments(bundle);

        // Show IntermediateFrameLayoutForFragment
        intermediateFrameLayoutForFragment = (FrameLayout) (windowView.findViewById(R.id.play_video_fragment_frame_layout));
        // Clickable, so taps on the container are consumed instead of reaching views beneath it;
        // finish sets it back to false.
        intermediateFrameLayoutForFragment.setClickable(true);
        intermediateFrameLayoutForFragment.setVisibility(View.VISIBLE);
        // Lets the device rotate freely during playback; finish locks portrait again.
        appCompatActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        return playVideo;
    }

    /**
     * Creates the fragment transition animation and hides the background view once the enter animation ends.
     *
     * @param transit       an integer value specifying the transit fade animation to run.
     * @param enter         indicates to show or hide the animation view.
     * @param nextAnimation an integer value passed to the onCreateAnimation(int, boolean, int) method.
     * @return Animation
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnimation) {
        // Stays null unless a resource loads, which decides between the custom animation with its
        // listener and the default from super.
        Animation animation = null;
        // nextAnimation is the id given to setCustomAnimations. It is fragment_slide_up when the
        // fragment is added and 0 when none was set, as on removal, so nothing is loaded then.
        if (nextAnimation > 0) {
            try {
                animation = AnimationUtils.loadAnimation(getActivity(), nextAnimation);
            } catch (Resources.NotFoundException exception) {
                // A missing resource is only logged; animation stays null and the super fallback
                // runs.
                Log.d("could not found resource", exception);
            }
        }

        if (animation == null) {
            animation = super.onCreateAnimation(transit, enter, nextAnimation);
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The host's background is hidden only after the enter animation ends, so it
                    // stays visible while the player slides in. The activity is checked before the
                    // parent fragment, and at most one host is notified.
                    if (enter && getActivity() instanceof PlayVideoInterface) {
                        ((PlayVideoInterface) PlayVideo.this.getActivity()).hideBackGroundView();
                    } else if (enter && getParentFragment() instanceof PlayVideoInterface) {
                        ((PlayVideoInterface) PlayVideo.this.getParentFragment()).hideBackGroundView();
                    }

                }
            });
        }

        // May be null when super supplies none, which means no animation is played.
        return animation;

    }


    /**
     * Hide the Video Player
     */
    public static boolean finish(final Fragment fragment) {
        // Stays false when the hide animation was started. True tells the caller the fragment was
        // no longer added, so nothing was removed.
        boolean isFragmentDestroyed = false;
        // The cast assumes an AppCompatActivity host, and getActivity must be non-null, so the
        // fragment must still be attached.
        final AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        // The container, window flag, orientation and action bar are all reset before the isAdded
        // check, so they are undone even when the fragment is already gone.
        activity.findViewById(R.id.play_video_fragment_frame_layout).setClickable(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Always locks portrait, whatever orientation was in effect before start.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().show();

        if (fragment.isAdded()) {
            // The hide animation runs on the activity's whole content area, not on the fragment's
            // own view.
            final View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // Hide Video player
            final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fragment_slide_up);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Removal happens as soon as the animation starts, and
                        // commitAllowingStateLoss keeps it from failing if state was already
                        // saved. The host's background is shown first, so it is visible while the
                        // content animates.
                        if (isFromFragment) {
                            final Fragment parentFragment = fragment.getParentFragment();
                            if (parentFragment instanceof PlayVideoInterface) {
                                ((PlayVideoInterface) parentFragment).showBackGroundView();
                            }
                            parentFragment.getChildFragmentManager().beginTransaction()
                                    .remove(fragment)
                                    .commitAllowingStateLoss();
                        } else {
                            // show background view on animation starts
                            if (activity instanceof PlayVideoInterface) {
                                ((PlayVideoInterface) activity).showBackGroundView();
                            }

                            activity.getSupportFragmentManager().beginTransaction()
                                    .remove(fragment)
                                    .commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears any click listener on the content view once the animation is
                        // done.
                        contentView.setOnClickListener(null);
                        // Only activity-hosted players get a back press after removal; nested
                        // players are removed by the child transaction alone.
                        if (!isFromFragment) activity.onBackPressed();
                    }
                });
                contentView.startAnimation(animation);
            }

        } else {
            isFragmentDestroyed = true;
        }

        return isFragmentDestroyed;
    }

    /**
     * Path read from the arguments in onViewCreated; startVideoPlay treats a value beginning with
     * "http" as a stream.
     */
    private String videoFile;
    private ProgressBar progressBar;
    private VideoView videoView;
    /**
     * Position in milliseconds saved in onPause. onPrepared seeks to it and resets it to 0, and
     * onResume calls resume only while it is above 0.
     */
    private int videoPausedPosition = 0;
    /**
     * Set only when onPause actually paused playback; onResume clears it.
     */
    private boolean isPaused = false;

    /**
     * Argument key shared by start, which writes it, and onViewCreated, which reads it.
     */
    public static final String INTENT_EXTRA_VIDEO_PATH = "videoPath";

    /**
     * Video URl OnResume
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("videoPausedPosition : " + videoPausedPosition);
        //get focus for video
        videoView.requestFocus();
        // A saved position means playback had advanced. resume asks VideoView to reopen the same
        // path, and the prepared listener then seeks to the saved spot.
        if (videoPausedPosition > 0) {
            videoView.resume();
        }
        if (isPaused) {
            isPaused = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.play_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.play_video_progress_bar);
        videoView = (VideoView) view.findViewById(R.id.play_video_video_view);
        // Attaches the standard on-screen playback controls to the view.
        videoView.setMediaController(new MediaController(getActivity()));
        videoView.requestFocus();

        // Without the key the view stays idle and no playback is scheduled.
        if (getArguments().containsKey(INTENT_EXTRA_VIDEO_PATH)) {
            videoFile = getArguments().getString(INTENT_EXTRA_VIDEO_PATH);
            // wait half a second for drawing transition, to start playing the video
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, where onViewCreated created the Handler, 500 ms
                    // after posting.
                    startVideoPlay();
                }
            }, 500L);

        }
    }

    private void startVideoPlay() {
        // Wraps the call with a successful Result, which makes the error listener return false.
        Result result = new Result();
        result.isSuccess = true;
        startVideoPlay(result);
    }

    /**
     * All listeners are registered before start, so preparation, buffering, completion and errors
     * are handled for this path.
     */
    private void startVideoPlay(final Result result) {
        // Set Video File Path
        videoView.setVideoPath(videoFile);
        videoView.setVisibility(View.VISIBLE);

        // Local files need no buffering indicator
        if (!videoFile.startsWith("http")) {
            // For a local path such as "/sdcard/clip.mp4" the bar is hidden at once. For a value
            // beginning with "http" it stays until the first buffering update above 0 percent.
            progressBar.setVisibility(View.GONE);
        }
        videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Applies the position saved in onPause once the player is ready, then clears it
                // so a later preparation starts from the beginning.
                if (videoPausedPosition > 0) {
                    videoView.seekTo(videoPausedPosition);
                    videoPausedPosition = 0;
                }
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Hides the bar on the first update reporting any buffered data; later
                        // updates only repeat the hide.
                        if (percent > 0) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the view and releases the player that was passed in, then closes this
                // fragment through finish.
                videoView.stopPlayback();
                if (mp != null) {
                    mp.release();
                }
                PlayVideo.finish(PlayVideo.this);
            }
        });

        videoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(what);
                Log.d(extra);
                // The Result built in startVideoPlay has isSuccess true, so this returns false and
                // VideoView handles the error itself. True, meaning handled, is returned only for
                // a null or unsuccessful Result.
                return (result == null || !result.isSuccess);
            }
        });

        // Start VideoView
        videoView.start();
    }

    /**
     * To stop playback
     */
    public final void stopPlayback() {
        // Lets the host stop playback directly; videoView is set only once onViewCreated has run.
        videoView.stopPlayback();
    }

    /**
     * Video URL OnPause
     */
    @Override
    public void onPause() {
        super.onPause();
        // Zero is not stored, so a pause before any progress keeps the earlier saved position.
        if (videoView.getCurrentPosition() > 0) {
            videoPausedPosition = videoView.getCurrentPosition();
        }
        // canPause guards streams that cannot be paused, so isPaused records only a real pause.
        if (videoView.isPlaying() && videoView.canPause()) {
            videoView.pause();
            isPaused = true;
        }
    }

    /**
     * VideoURL on Stop
     */
    @Override
    public void onStop() {
        super.onStop();
        // Playback is stopped on every stop, and onResume reopens it through resume when a
        // position was saved.
        videoView.stopPlayback();
    }
}

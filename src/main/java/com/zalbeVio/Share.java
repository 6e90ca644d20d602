/*
 * Hosts the share screen, a layout holding a ShareFragment, with an up-enabled action bar when the
 * caller asks for one through start. The flag travels as an intent extra, read in onCreate before
 * the theme and layout are set and reused by initUI. Back presses first go to a video player the
 * fragment may be showing, so playback stops and that player closes instead of the whole screen.
 */
package com.zalbeVio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.fragments.ShareFragment;
import com.zalbeVio.utils.GATrackingFragmentActivity;

public class Share extends GATrackingFragmentActivity {

    private static final String KEY_IS_ACTION_BAR_VISIBLE = Share.class.getCanonicalName() + ".key.actionbar.visible";

    private boolean isActionBarVisible;

    private ShareFragment shareFragment;

    public static void start(Activity activity, boolean isActionBarVisible) {
        Intent intent = new Intent(activity, Share.class);
        intent.putExtra(KEY_IS_ACTION_BAR_VISIBLE, isActionBarVisible);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to false, so a plain launch gets no action bar theme.
        isActionBarVisible = getIntent().getBooleanExtra(KEY_IS_ACTION_BAR_VISIBLE, false);
        if (isActionBarVisible) {
            // setTheme has to run before setContentView for the theme to apply to the inflated
            // views.
            setTheme(R.style.ActionBarTheme);
        }

        setContentView(R.layout.activity_share);

        initUI();
    }

    private void initUI() {
        shareFragment = (ShareFragment) getSupportFragmentManager().findFragmentById(R.id.share_fragment);

        if (isActionBarVisible) {
            // getSupportActionBar returns null when the active theme provides no action bar, hence
            // the guard.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setTitle(getString(R.string.share));
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_header_bg)));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    public void onBackPressed() {
        // The player is closed only when it exists and is attached; otherwise normal back
        // behaviour closes the activity.
        if (shareFragment != null && shareFragment.getPlayVideoFragment() != null
                && shareFragment.getPlayVideoFragment().isAdded()) {
            shareFragment.getPlayVideoFragment().stopPlayback();
            PlayVideo.finish(shareFragment.getPlayVideoFragment());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes straight to the superclass behaviour, so the up button leaves the screen
                // without the player check done in onBackPressed.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

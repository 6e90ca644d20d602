/*
 * Settings screen plus static readers for the stored settings. start opens the screen for a
 * result, and onCreate optionally switches to a styled action bar before inflating
 * activity_settings. The boolean getters read SharedPreferencesHelper under the PREFS_ keys, each
 * with its own default when nothing is stored.
 */
package com.zalbeVio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.utils.GATrackingFragmentActivity;

public class Settings  extends GATrackingFragmentActivity
{
    /**
     * These strings are the storage names of the settings read by the getters below; renaming one
     * makes a value stored under the old name fall back to its default.
     */
    public static final String PREFS_SAVE_TO_CAMERA_ROLL = "prefs_save_to_camera_roll";
    public static final String PREFS_AUTOSTART_RECORDING_SHOOT = "prefs_autostart_recording_shoot";
    public static final String PREFS_AUTOSTART_RECORDING_SPEAK = "prefs_autostart_recording_speak";
    public static final String PREFS_SHOW_WATERMARK = "prefs_show_watermark";
    public static final String PREFS_SYNC_ONLY_WIFI = "prefs_sync_only_wifi";
    public static final String PREFS_SYNC_MY_GALLERY = "prefs_sync_my_gallery";
    /**
     * Namespaced by the canonical class name, so it stays apart from the extra in Profile that has
     * the same suffix.
     */
    private static final String KEY_IS_ACTION_BAR_VISIBLE = Settings.class.getCanonicalName() + ".key.actionbar.visible";

    public static void start(Activity activity,
                             boolean isActionBarVisible)
    {
        Intent intent = new Intent(activity, Settings.class);
        intent.putExtra(KEY_IS_ACTION_BAR_VISIBLE, isActionBarVisible);
        // Started for result with SIGNING_OUT, so the caller can match the code in onActivityResult
        // when settings close.
        activity.startActivityForResult(intent, Home.SIGNING_OUT);
        // Enter animation 0, with splash_slide_up as the caller's exit animation.
        activity.overridePendingTransition(0, R.anim.splash_slide_up);
    }

    private boolean isActionBarVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isActionBarVisible = getIntent().getBooleanExtra(KEY_IS_ACTION_BAR_VISIBLE, false);

        // The theme has to be set before setContentView to affect the inflated views.
        if (isActionBarVisible)
        {
            setTheme(R.style.ActionBarTheme);
        }
        setContentView(R.layout.activity_settings);
        initUI();
    }

    private void initUI()
    {
        // The null check covers themes that provide no action bar.
        if (isActionBarVisible && getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.settings));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_header_bg)));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // Up behaves as back and finishes the screen, so the caller's onActivityResult
            // receives the SIGNING_OUT request code; result stays true to mark the item handled.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Defaults to true when no value has been stored.
     */
    public static boolean isSaveToCameraRoll()
    {
        return SharedPreferencesHelper.getBooleanPreference(PREFS_SAVE_TO_CAMERA_ROLL, true);
    }

    /**
     * Both auto-start settings default to false, while every other getter here defaults to true.
     */
    public static boolean isAutoRecordingShoot()
    {
        return SharedPreferencesHelper.getBooleanPreference(PREFS_AUTOSTART_RECORDING_SHOOT, false);
    }

    public static boolean isAutoRecordingSpeak()
    {
        return SharedPreferencesHelper.getBooleanPreference(PREFS_AUTOSTART_RECORDING_SPEAK, false);
    }

    public static boolean isShowWatermark()
    {
        return SharedPreferencesHelper.getBooleanPreference(PREFS_SHOW_WATERMARK, true);
    }

    public static boolean isWifiOnlySync()
    {
        // Defaults to true, so syncing is limited to Wi-Fi unless this setting is turned off.
        return SharedPreferencesHelper.getBooleanPreference(PREFS_SYNC_ONLY_WIFI, true);
    }

    public static boolean isSyncMyGallery()
    {
        return SharedPreferencesHelper.getBooleanPreference(PREFS_SYNC_MY_GALLERY, true);
    }
}

/*
 * Builds the settings screen: static buttons that open web pages, share, rate, feedback or
 * sign-out, plus switches that write boolean preferences. The order of setup matters: onCreate
 * captures the host activity, and onViewCreated binds the sync views with ButterKnife before
 * initUI wires the listeners. initUI then calls setSyncOptions, which shows or hides the sync rows
 * from the cached user profile. A single onClick and a single onCheckedChanged dispatch on view
 * id, and toggling gallery sync re-runs setSyncOptions so the Wi-Fi row is recomputed.
 */
package com.zalbeVio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.Profile;
import com.zalbeVio.R;
import com.zalbeVio.Settings;
import com.zalbeVio.helpers.CacheHelper;
import com.zalbeVio.helpers.GCMHelper;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.models.enums.UserType;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.http.FacebookHelper;
import com.zalbeVio.utils.http.GoogleAuthentication;
import com.zalbeVio.utils.http.TwitterConnect;
import com.zalbeVio.utils.http.WebViewActivity;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onCreate and used by every click action and by initUI; it is null before onCreate.
     */
    private FragmentActivity activity;

    /**
     * The six sync fields are filled only by ButterKnife.inject in onViewCreated and are read by
     * setSyncOptions.
     */
    @InjectView(R.id.sync_my_gallery_divider)
    View syncMyGalleryDivider;

    @InjectView(R.id.sync_my_gallery_layout)
    View syncMyGalleryLayout;

    @InjectView(R.id.sync_only_wifi_layout)
    View syncOnlyWifiLayout;

    @InjectView(R.id.sync_only_wifi_divider)
    View syncOnlyWifiDivider;

    @InjectView(R.id.sync_my_gallery_switch)
    Switch syncMyGallerySwitch;

    @InjectView(R.id.sync_only_wifi_switch)
    Switch syncOnlyWifiSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // Without this the fragment's options-menu callbacks are not invoked.
        setHasOptionsMenu(true);     // signal that the fragment wants to add stuff to the app bar/menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before initUI, because initUI calls setSyncOptions, which uses the injected
        // sync views.
        ButterKnife.inject(this, view);

        initUI(view);
    }

    /**
     * Dispatches on the clicked view's id. Only the ids registered in initUI reach here, and an
     * unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.termsOfUseButton:
                WebViewActivity.start(activity, getString(R.string.terms_of_use), getString(R.string.terms_of_use_url));
                break;
            case R.id.faqsButton:
                WebViewActivity.start(activity, getString(R.string.faqs), getString(R.string.faqs_url));
                break;
            case R.id.contactSupportButton:
                WebViewActivity.start(activity, getString(R.string.contact_support), getString(R.string.contact_support_url));
                break;
            // Sign-out runs in order: record the analytics event, log out of push messaging,
            // invalidate the account, sign out of each social login helper, then drop the cached
            // profile response.
            case R.id.signoutButton:

                GoogleAnalyticsHelper.sendLoggedOutEvent(activity);

                GCMHelper.logout(activity);
                ZalbeVioAPI.invalidateAccount(activity);
                FacebookHelper.signOut();
                GoogleAuthentication.signOut(activity);
                TwitterConnect.signOut();

                CacheHelper.clear(UserProfile.URL_GET_PROFILE);

                // Hands the caller RESULT_OK with an empty intent and closes the host activity, so
                // the settings screen does not stay on top after sign-out.
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
                break;
            case R.id.rateTheAppButton: {
                Common.showRateDialog(activity);
                break;
            }
            case R.id.user_profile: {
                Profile.start(activity, true);
                break;
            }
            case R.id.tell_a_friend: {
                ShareHelper.sendShareIntentWithTextAndSubject(getActivity(), getString(R.string.tell_a_friend_text), getString(R.string.tell_a_friend_subject));
                break;
            }
            case R.id.privacy_policy: {
                WebViewActivity.start(activity,  getString(R.string.privacy_policy), getString(R.string.privacy_policy_url));
                break;
            }
            case R.id.like_us_on_facebook: {
                openUrl(getString(R.string.like_facebook_url));
                break;
            }
            case R.id.follow_us_on_twitter: {
                openUrl(getString(R.string.follow_twitter_url));
                break;
            }
            case R.id.send_us_feedback: {
                // ACTION_SENDTO with a mailto URI narrows the choices to apps that handle mailto
                // links; the chooser is given an empty title.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@app-service.example", null));

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));

                startActivity(Intent.createChooser(emailIntent, ""));
                break;
            }
        }
    }

    /**
     * Registers this fragment as the click listener for eleven buttons, fills in the version label
     * and initialises every switch.
     */
    private void initUI(View view) {
        view.findViewById(R.id.termsOfUseButton).setOnClickListener(this);
        view.findViewById(R.id.faqsButton).setOnClickListener(this);
        view.findViewById(R.id.signoutButton).setOnClickListener(this);
        view.findViewById(R.id.contactSupportButton).setOnClickListener(this);
        view.findViewById(R.id.rateTheAppButton).setOnClickListener(this);
        view.findViewById(R.id.user_profile).setOnClickListener(this);
        view.findViewById(R.id.tell_a_friend).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);
        view.findViewById(R.id.like_us_on_facebook).setOnClickListener(this);
        view.findViewById(R.id.follow_us_on_twitter).setOnClickListener(this);
        view.findViewById(R.id.send_us_feedback).setOnClickListener(this);

        TextView appVersionTextView = (TextView) view.findViewById(R.id.appVersionTextView);

        // If the package's version name cannot be read, the exception is only logged and the label
        // keeps its layout text.
        try {
            String versionName = Common.getVersionName(activity);
            appVersionTextView.setText(String.format(getString(R.string.app_version), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("could not get app version name", e);
        }

        setSyncOptions();

        // For each switch, setChecked runs before the listener is attached. Setting the stored
        // value then fires no onCheckedChanged, so nothing is re-saved during setup.
        Switch showWatermarkSwitch = (Switch) view.findViewById(R.id.show_watermark_switch);
        showWatermarkSwitch.setChecked(Settings.isShowWatermark());
        showWatermarkSwitch.setOnCheckedChangeListener(this);

        Switch saveToCameraRoll = (Switch) view.findViewById(R.id.save_to_camera_roll_switch);
        saveToCameraRoll.setChecked(Settings.isSaveToCameraRoll());
        saveToCameraRoll.setOnCheckedChangeListener(this);

        Switch autoStartRecordingShootSwitch = (Switch) view.findViewById(R.id.autostart_recording_shoot_switch);
        autoStartRecordingShootSwitch.setChecked(Settings.isAutoRecordingShoot());
        autoStartRecordingShootSwitch.setOnCheckedChangeListener(this);

        Switch autoStartRecordingSpeakSwitch = (Switch) view.findViewById(R.id.autostart_recording_speak_switch);
        autoStartRecordingSpeakSwitch.setChecked(Settings.isAutoRecordingSpeak());
        autoStartRecordingSpeakSwitch.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sync_my_gallery_switch: {
                SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_MY_GALLERY, isChecked);
                // Re-evaluates the sync rows. For example, turning gallery sync off hides the
                // Wi-Fi-only row and its divider.
                setSyncOptions();
                break;
            }
            case R.id.sync_only_wifi_switch: {
                SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_ONLY_WIFI, isChecked);
                break;
            }
            case R.id.show_watermark_switch: {
                SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SHOW_WATERMARK, isChecked);
                break;
            }
            case R.id.save_to_camera_roll_switch: {
                SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SAVE_TO_CAMERA_ROLL, isChecked);
                break;
            }
            case R.id.autostart_recording_shoot_switch: {
                SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_AUTOSTART_RECORDING_SHOOT, isChecked);
                break;
            }
            case R.id.autostart_recording_speak_switch: {
                SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_AUTOSTART_RECORDING_SPEAK, isChecked);
                break;
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW in whichever app handles it.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The sync rows appear only when a cached profile exists and its type is not FreeUser. A null
     * profile, or a free user, hides both rows and both dividers. The Wi-Fi row is shown only
     * while gallery sync is on. Example: a paid user with gallery sync off sees the gallery row
     * and switch, but the Wi-Fi row stays GONE.
     */
    private void setSyncOptions() {
        UserProfile userProfile = UserProfile.getFromCache();
        if (userProfile != null && userProfile.getType() != UserType.FreeUser) {
            syncMyGalleryDivider.setVisibility(View.VISIBLE);
            syncMyGalleryLayout.setVisibility(View.VISIBLE);
            // As in initUI, the checked state is set before the listener is attached. The listener
            // is attached only on this branch, so hidden switches never get one.
            syncMyGallerySwitch.setChecked(Settings.isSyncMyGallery());
            syncMyGallerySwitch.setOnCheckedChangeListener(this);

            if (Settings.isSyncMyGallery()) {
                syncOnlyWifiDivider.setVisibility(View.VISIBLE);
                syncOnlyWifiLayout.setVisibility(View.VISIBLE);
                syncOnlyWifiSwitch.setChecked(Settings.isWifiOnlySync());
                syncOnlyWifiSwitch.setOnCheckedChangeListener(this);
            } else {
                syncOnlyWifiDivider.setVisibility(View.GONE);
                syncOnlyWifiLayout.setVisibility(View.GONE);
            }
        } else {
            syncOnlyWifiDivider.setVisibility(View.GONE);
            syncOnlyWifiLayout.setVisibility(View.GONE);
            syncMyGalleryDivider.setVisibility(View.GONE);
            syncMyGalleryLayout.setVisibility(View.GONE);
        }
    }
}

/*
 * Checks the settings, profile, profile editing, password change and sign-out screens against the
 * backend Store. Tests change Store records directly, such as a user's type, details or galleries.
 * They then call refreshProfile so the app fetches the profile again before the screen under test
 * starts. Setup registers a fresh user, signs in and waits until the profile is cached, since the
 * screens read it from CacheHelper.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.zalbeVio.helpers.CacheHelper;
import com.zalbeVio.intro.IntroActivity;
import com.zalbeVio.utils.http.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Store;

public class SettingsTest extends AppTest {

    /**
     * This is the store's own record of the signed-in user. Edits to it reach the app after a
     * profile refresh, and the sign-out test watches its token.
     */
    private Store.User user;
    private Home home;

    @Before
    public void signedIn() throws Exception {
        user = newUser("set" + System.nanoTime() + "@example.test", "secret1");
        home = signIn(user.email, "secret1");
        // Screens read the profile from the cache, so setup waits until sign-in has filled it.
        waitFor(() -> CacheHelper.get(PROFILE) != null);
    }

    @Test
    public void switchesAreStoredForTheCodeThatReadsThem() throws Exception {
        Settings settings = openSettings();
        Switch watermark = settings.findViewById(R.id.show_watermark_switch);
        // Each switch is flipped, and the static Settings getter must reflect it at once, with no
        // waiting.
        watermark.setChecked(!watermark.isChecked());
        assertEquals(watermark.isChecked(), Settings.isShowWatermark());
        Switch cameraRoll = settings.findViewById(R.id.save_to_camera_roll_switch);
        cameraRoll.setChecked(!cameraRoll.isChecked());
        assertEquals(cameraRoll.isChecked(), Settings.isSaveToCameraRoll());
        ((Switch) settings.findViewById(R.id.autostart_recording_speak_switch)).setChecked(true);
        assertTrue(Settings.isAutoRecordingSpeak());
        // A free account has no gallery to sync.
        assertEquals(View.GONE, settings.findViewById(R.id.sync_my_gallery_layout).getVisibility());
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.appVersionTextView)).getText().toString());

        // After the account becomes ProUser and is refreshed, settings must be opened again to
        // show the sync row. The Wi-Fi-only row appears once sync is on.
        user.type = "ProUser";
        refreshProfile(home);
        settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sync_my_gallery_layout).getVisibility());
        ((Switch) settings.findViewById(R.id.sync_my_gallery_switch)).setChecked(true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sync_only_wifi_layout).getVisibility());
        ((Switch) settings.findViewById(R.id.sync_only_wifi_switch)).setChecked(true);
        assertTrue(Settings.isSyncMyGallery() && Settings.isWifiOnlySync());

        // The terms open in WebViewActivity with the terms title and URL. The follow link starts
        // an intent whose data is its URL.
        click(settings, R.id.termsOfUseButton);
        WebViewActivity page = next(settings, WebViewActivity.class);
        assertEquals(settings.getString(R.string.terms_of_use), page.getTitle().toString());
        assertEquals(settings.getString(R.string.terms_of_use_url), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(settings, R.id.follow_us_on_twitter);
        assertEquals(settings.getString(R.string.follow_twitter_url), shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, R.id.send_us_feedback);
        // Feedback goes through a chooser, so the mail intent is the EXTRA_INTENT inside it, and
        // its scheme-specific part is the address.
        Intent feedback = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app-service.example", feedback.getData().getSchemeSpecificPart());
        click(settings, R.id.rateTheAppButton);
        // Rating the app only shows a dialog with the rating message.
        assertEquals(settings.getString(R.string.rate_the_app_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void profileShowsTheAccountAndItsGalleries() throws Exception {
        user.type = "ProUser";
        user.details.put("company_name", "Acme");
        // A pro gallery of 40 videos expiring 40 days from now must read 40/40 used and 1 month
        // left.
        Store.Gallery team = newGallery(user, "Team", "pro");
        team.totalCount = 40;
        team.expiryDate = new java.util.Date(System.currentTimeMillis() + 40L * 24 * 60 * 60 * 1000);
        refreshProfile(home);
        final Profile profile = start(Profile.class, new Intent(application(), Profile.class));
        // Gallery rows arrive after the profile loads. Row 1 is the one checked, so a table of two
        // children is awaited.
        waitFor(() -> ((TableLayout) profile.findViewById(R.id.profile_pro_user)).getChildCount() == 2);
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.profile_fullname)).getText().toString());
        assertEquals("Acme", ((TextView) profile.findViewById(R.id.profile_companyname)).getText().toString());
        View row = ((TableLayout) profile.findViewById(R.id.profile_pro_user)).getChildAt(1);
        assertEquals("Team", ((TextView) row.findViewById(R.id.gallery_name)).getText().toString());
        assertEquals("40/40", ((TextView) row.findViewById(R.id.gallery_used_space)).getText().toString());
        assertEquals("1 " + profile.getString(R.string.month), ((TextView) row.findViewById(R.id.gallery_time_left)).getText().toString());

        // Back from a saved edit, the profile is fetched again.
        click(profile, R.id.edit_profile);
        Intent toEdit = shadowOf(profile).getNextStartedActivityForResult().intent;
        user.details.put("first_name", "Annie");
        // The store changes before RESULT_OK is delivered, so the fetch that follows shows the new
        // first name.
        shadowOf(profile).receiveResult(toEdit, Activity.RESULT_OK, new Intent());
        waitFor(() -> "Annie Lee".equals(((TextView) profile.findViewById(R.id.profile_fullname)).getText().toString()));

        // Switching to PersonalUser with a personal gallery of 10 shows the personal block with
        // the gallery link and count.
        user.type = "PersonalUser";
        Store.Gallery mine = newGallery(user, "Mine", "personal");
        mine.totalCount = 10;
        refreshProfile(home);
        Profile personal = start(Profile.class, new Intent(application(), Profile.class));
        waitFor(() -> personal.findViewById(R.id.profile_personal_user).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) personal.findViewById(R.id.personal_gallery_url)).getText().toString().endsWith("/galleries/" + mine.id));
        assertEquals("10 of 10 videos available", ((TextView) personal.findViewById(R.id.progress_text)).getText().toString());
    }

    @Test
    public void editedProfileWithANewAvatarIsSaved() throws Exception {
        // With no profile cached there is nothing to save or to change the e-mail of.
        CacheHelper.clear(PROFILE);
        final EditProfile empty = start(EditProfile.class, new Intent(application(), EditProfile.class));
        click(empty, R.id.edit_change_email);
        click(empty, R.id.save_profile);
        // Without the cached profile, both clicks leave the screen open. refreshProfile then
        // restores the cache for the rest of the test.
        assertFalse(empty.isFinishing());
        refreshProfile(home);

        // A second account takes an e-mail address so the change below can be refused.
        Store.User other = newUser("taken" + System.nanoTime() + "@example.test", "secret1");
        final EditProfile edit = start(EditProfile.class, new Intent(application(), EditProfile.class));
        type(edit, R.id.edit_profile_firstname, "Anna");
        click(edit, R.id.edit_country);
        waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("CountryPicker") != null);
        CountryPicker picker = (CountryPicker) edit.getSupportFragmentManager().findFragmentByTag("CountryPicker");
        android.widget.ListView countries = (android.widget.ListView) picker.getView();
        int france = -1;
        // The country list is scanned for France, and performItemClick uses the index as id. The
        // code saved for France is FR.
        for (int i = 0; i < countries.getCount(); i++) if ("France".equals(countries.getItemAtPosition(i))) france = i;
        countries.performItemClick(null, france, france);
        assertEquals("France", ((Button) edit.findViewById(R.id.edit_country)).getText().toString());

        click(edit, R.id.edit_profile_userimage);
        // Item 1 of the avatar dialog starts a pick, and the result returns a 200x200 image file.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        File avatar = make(new File(edit.getCacheDir(), "avatar.jpg"), "color=c=purple:s=200x200", "-frames:v", "1");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));

        // The first toggle opens the e-mail field. Saving an address another account holds brings
        // a dialog whose message contains "taken".
        click(edit, R.id.edit_change_email);
        type(edit, R.id.edit_email, other.email);
        click(edit, R.id.save_profile);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("taken"));

        // Clicking change e-mail again before saving lets the save go through. The store then
        // holds the new first name, the country code and an avatar name.
        click(edit, R.id.edit_change_email);
        click(edit, R.id.save_profile);
        waitFor(edit::isFinishing);
        assertEquals("Anna", user.details.get("first_name"));
        assertEquals("FR", user.details.get("country"));
        assertTrue(user.avatar.startsWith("avatar-"));
    }

    @Test
    public void passwordChangedWhileSignedInWorksForTheNextSignIn() throws Exception {
        final EditProfile edit = start(EditProfile.class, new Intent(application(), EditProfile.class));
        click(edit, R.id.edit_change_password);
        // The password form is a platform Fragment, so it is found through getFragmentManager
        // rather than the support manager.
        waitFor(() -> edit.getFragmentManager().findFragmentByTag("ChangePasswordFragment") != null);
        Fragment change = edit.getFragmentManager().findFragmentByTag("ChangePasswordFragment");
        assertEquals(View.VISIBLE, change.getView().findViewById(R.id.change_password_row_1).getVisibility());
        ((EditText) change.getView().findViewById(R.id.current_password)).setText("wrong");
        ((EditText) change.getView().findViewById(R.id.new_password)).setText("better1");
        EditText confirm = change.getView().findViewById(R.id.confirm_password);
        confirm.setText("better2");
        // A mismatched confirmation is reported synchronously, so the toast is checked without
        // waiting.
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(edit.getString(R.string.password_confirm_password_doesnot_match_error_message), ShadowToast.getTextOfLatestToast());
        confirm.setText("better1");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // With matching new passwords, the wrong current password is rejected, and the rejection
        // arrives as a dialog.
        waitFor(() -> "current password is invalid".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        ((EditText) change.getView().findViewById(R.id.current_password)).setText("secret1");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> edit.getString(R.string.change_password_success).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Signing in with the new password shows the change reached the backend.
        signIn(user.email, "better1");
    }

    @Test
    public void signingOutEndsTheSessionEverywhereAndTheNextStartIsTheIntro() throws Exception {
        // The device registration is awaited first so its removal on sign-out can be seen.
        waitFor(() -> backend.store.devices.stream().anyMatch(d -> d.userId == user.id));
        String oldToken = user.token;
        home.findViewById(R.id.home_settings_button).performClick();
        // Settings is opened for a result, and its sign-out result is handed back to Home
        // explicitly.
        Intent toSettings = shadowOf(home).getNextStartedActivityForResult().intent;
        Settings settings = start(Settings.class, toSettings);
        click(settings, R.id.signoutButton);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(home).receiveResult(toSettings, Activity.RESULT_OK, new Intent());
        assertTrue(home.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Sign-out clears the stored token and the cached profile. The backend then drops the
        // device and issues the user a different token.
        assertNull(preference(Constants.PREFS_SP_AUTH_TOKEN));
        assertNull(CacheHelper.get(PROFILE));
        waitFor(() -> backend.store.devices.stream().noneMatch(d -> d.userId == user.id) && !user.token.equals(oldToken));
    }

    private Settings openSettings() {
        // The extra asks Settings to show its action bar.
        return start(Settings.class, new Intent(application(), Settings.class).putExtra("com.zalbeVio.Settings.key.actionbar.visible", true));
    }
}

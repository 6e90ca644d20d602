/*
 * Exercises the sign-in screens against the test backend: email sign-in and its local form checks,
 * creating an account, confirming it and resetting a password through links taken from the
 * backend's mail log, setting a password for a legacy uid, Twitter sign-in, and a video deep link.
 * Every test checks its result in the stored preferences, the backend store, started activities,
 * toasts or alert dialogs. mailedLink pulls the newest link with a given query parameter from the
 * last mail, and the reset test opens that one link twice.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.intro.IntroActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Store;

public class SignInTest extends AppTest {

    @Test
    public void signInStoresTheSessionAndOpensHome() throws Exception {
        Store.User user = newUser("ann@example.test", "secret1");
        signIn("ann@example.test", "secret1");
        // A successful sign-in stores the backend's token, the email and the user id in
        // preferences.
        assertEquals(user.token, preference(Constants.PREFS_SP_AUTH_TOKEN));
        assertEquals("ann@example.test", preference(Constants.PREFS_SP_EMAIL));
        assertEquals(user.id, SharedPreferencesHelper.getLongPreference(Constants.PREFS_SP_USER_ID));
    }

    @Test
    public void failedSignInStoresNothingAndShowsTheServersError() throws Exception {
        newUser("bob@example.test", "secret1");
        final Registration registration = start(Registration.class);
        type(registration, R.id.reg_screen_signin_email, "bob@example.test");
        type(registration, R.id.reg_screen_signin_password, "wrong");
        click(registration, R.id.reg_screen_signin_button);
        // The dialog text is the server's own error message, so the test waits for it.
        waitFor(() -> "Invalid email or password.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A failed sign-in stores no token and leaves the screen open.
        assertNull(preference(Constants.PREFS_SP_AUTH_TOKEN));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void signInFormIsCheckedBeforeAnythingIsSent() {
        Registration registration = start(Registration.class);
        click(registration, R.id.reg_screen_signin_button);
        // The checks run in order: empty email first, then format, then password.
        assertEquals(registration.getString(R.string.email_empty_error_toast), ShadowToast.getTextOfLatestToast());
        type(registration, R.id.reg_screen_signin_email, "not-an-address");
        click(registration, R.id.reg_screen_signin_button);
        assertEquals(registration.getString(R.string.email_format_error_toast), ShadowToast.getTextOfLatestToast());
        // Spaces around the email pass, while a password of only spaces counts as empty.
        type(registration, R.id.reg_screen_signin_email, " carl@example.test ");
        type(registration, R.id.reg_screen_signin_password, "   ");
        click(registration, R.id.reg_screen_signin_button);
        assertEquals(registration.getString(R.string.password_empty_error_toast), ShadowToast.getTextOfLatestToast());
        // No activity was started, so a bad form never reaches the next step.
        assertNull(shadowOf(registration).getNextStartedActivity());
    }

    @Test
    public void introLeadsToCreateAccountWhichSignsInAndMailsAConfirmationLink() throws Exception {
        IntroActivity intro = start(IntroActivity.class);
        click(intro, R.id.intro_create_account);
        // The create-account button on the intro starts Registration with the create-account
        // layout already showing.
        final Registration registration = next(intro, Registration.class);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.reg_screen_create_account_layout).getVisibility());
        type(registration, R.id.reg_create_first_name, "Dee");
        type(registration, R.id.reg_create_email, "dee@example.test");
        type(registration, R.id.reg_create_password, "secret1");
        // Mismatched passwords are refused locally with a toast before anything is sent.
        type(registration, R.id.reg_create_password_confirm, "secret2");
        click(registration, R.id.reg_create_btn_send);
        assertEquals(registration.getString(R.string.password_confirm_password_doesnot_match_error_message), ShadowToast.getTextOfLatestToast());
        type(registration, R.id.reg_create_password_confirm, "secret1");
        click(registration, R.id.reg_create_btn_send);
        waitFor(() -> registration.isFinishing());
        next(registration, Home.class);
        Store.User user = backend.store.userByEmail("dee@example.test");
        // New accounts are created as FreeUser, and the user is signed in at once.
        assertEquals("FreeUser", user.type);
        assertEquals(user.token, preference(Constants.PREFS_SP_AUTH_TOKEN));

        // The mailed link, opened on the device, confirms the account.
        final Registration confirming = start(Registration.class, new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink("confirmation_token"))));
        waitFor(() -> backend.store.userByEmail("dee@example.test").confirmed);
        // Confirmation happens on the backend while the registration screen stays open.
        assertFalse(confirming.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetFromTheMailedLink() throws Exception {
        newUser("eve@example.test", "oldpass1");
        final Registration registration = start(Registration.class);
        click(registration, R.id.reg_screen_forgot_password);
        type(registration, R.id.reg_forgot_password_email, "eve@example.test");
        click(registration, R.id.reg_forgot_btn_send);
        // Once the request succeeds, the forgot-password layout is hidden.
        waitFor(() -> registration.findViewById(R.id.reg_screen_forgot_password_layout).getVisibility() == View.GONE);

        String link = mailedLink("reset_password_token");
        // The same reset link is opened twice: the first change must work, and the second must
        // show the error dialog.
        for (String password : new String[]{"newpass1", "again123"}) {
            final Registration fromLink = start(Registration.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Fragment change = fromLink.getFragmentManager().findFragmentByTag("ChangePasswordFragment");
            // Opened from a link, the change form hides its first row.
            assertEquals(View.GONE, change.getView().findViewById(R.id.change_password_row_1).getVisibility());
            ((EditText) change.getView().findViewById(R.id.new_password)).setText(password);
            EditText confirm = change.getView().findViewById(R.id.confirm_password);
            confirm.setText(password);
            // The editor's Done action on the confirm field submits the change.
            confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The link works once: the second change is refused, and says so.
            waitFor(() -> backend.store.userByEmail("eve@example.test").checkPassword("newpass1") && (password.equals("newpass1")
                    || ShadowAlertDialog.getLatestAlertDialog() != null && fromLink.getString(R.string.error_changing_password)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        }
        // Only the first new password works afterwards.
        signIn("eve@example.test", "newpass1");
    }

    @Test
    public void legacyAccountGetsAPasswordThroughItsUid() throws Exception {
        Store.User user = newUser("fay@example.test", "unknown1");
        // The backend user and the stored preference share a legacy uid, so Registration opens the
        // update-password dialog.
        user.legacyUid = "u-42";
        SharedPreferencesHelper.saveStringPreference(Constants.PREFS_SP_UID, "u-42");
        final Registration registration = start(Registration.class);
        Fragment update = registration.getFragmentManager().findFragmentByTag("UpdatePasswordDialogFragment");
        ((EditText) update.getView().findViewById(R.id.email_twitter_handle)).setText("fay@example.test");
        // Submitting the email leads to the change-password fragment.
        update.getView().findViewById(R.id.reg_email_sign_in).performClick();
        waitFor(() -> registration.getFragmentManager().findFragmentByTag("ChangePasswordFragment") != null);
        Fragment change = registration.getFragmentManager().findFragmentByTag("ChangePasswordFragment");
        ((EditText) change.getView().findViewById(R.id.new_password)).setText("fresh123");
        EditText confirm = change.getView().findViewById(R.id.confirm_password);
        confirm.setText("fresh123");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Success is marked by the uid preference key being removed.
        waitFor(() -> !SharedPreferencesHelper.getSharedPreferences().contains(".prefs_sp_uid"));
        assertTrue(backend.store.userByEmail("fay@example.test").checkPassword("fresh123"));
    }

    @Test
    public void twitterAnswerSignsInThroughTheBackend() throws Exception {
        final Registration registration = start(Registration.class);
        click(registration, R.id.reg_twitter_button);
        // The Twitter button starts the in-app TwitterConnect screen for a result.
        Intent twitter = shadowOf(registration).getNextStartedActivityForResult().intent;
        assertEquals("com.zalbeVio.utils.http.TwitterConnect", twitter.getComponent().getClassName());
        // Twitter's part: the user signed in there as @gus.
        Intent answer = new Intent().putExtra(".twitter_handle_sp", "gus").putExtra(".twitter_token", "tw-token")
                .putExtra(".twitter_full_name", "Gus Grey").putExtra(".twitter_id", 77L);
        // Delivers the provider's answer as that screen's result.
        shadowOf(registration).receiveResult(twitter, android.app.Activity.RESULT_OK, answer);
        waitFor(() -> registration.isFinishing());
        next(registration, Home.class);
        Store.User user = backend.store.userByEmail(preference(Constants.PREFS_SP_EMAIL));
        // The numeric Twitter id is stored under "twitter" as the string "77", and the handle
        // becomes the screen name.
        assertEquals("77", user.socialIds.get("twitter"));
        assertEquals("gus", user.screenName);
    }

    @Test
    public void videoLinkWhileSignedInGoesOnToHome() throws Exception {
        newUser("hal@example.test", "secret1");
        signIn("hal@example.test", "secret1");
        Uri link = Uri.parse("https://www.app-backend.example/api/v1/videos/9");
        // While signed in, a video link opened in Registration is forwarded to Home with the same
        // URI.
        Registration registration = start(Registration.class, new Intent(Intent.ACTION_VIEW, link));
        Intent home = shadowOf(registration).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(link, home.getData());
    }

    private static String mailedLink(String parameter) {
        // Reads the newest mail in the backend's mail log.
        String mail = backend.store.mails.get(backend.store.mails.size() - 1);
        // Matches an https URL that holds the given parameter, up to the next whitespace; the
        // first match is returned, and the assertion prints the mail if none is found.
        Matcher link = Pattern.compile("https://\\S+" + parameter + "=\\S+").matcher(mail);
        assertTrue(mail, link.find());
        return link.group();
    }
}

/*
 * Sign-in screen offering email and password, Google, Twitter and Facebook login, plus
 * create-account and forgot-password panels. onResume decides what happens on each return. A
 * logged-in user goes to Home. A deep link either opens a video (when logged in), confirms an
 * account or opens a change-password fragment. A user with only a deprecated id is asked to update
 * the password. Google login first passes GET_ACCOUNTS through RegistrationPermissionsDispatcher,
 * which calls back into the annotated methods here. Twitter and Facebook logins return through
 * onActivityResult.
 */
package com.zalbeVio;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.zalbeVio.fragments.ChangePasswordFragment;
import com.zalbeVio.fragments.CreateAccountController;
import com.zalbeVio.fragments.ForgotPasswordController;
import com.zalbeVio.fragments.UpdatePasswordDialogFragment;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingFragmentActivity;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.http.FacebookHelper;
import com.zalbeVio.utils.http.GoogleAuthentication;
import com.zalbeVio.utils.http.TwitterConnect;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class Registration extends GATrackingFragmentActivity implements
        OnClickListener {

    /**
     * Extra flag telling onCreate to open the create-account panel straight away.
     */
    private static final String EXTRA_CREATE_USER = ".extra_create_user";
    private EditText email;
    private EditText password;
    private View googlePlusRegistration;
    private ImageView facebookLoginButton;
    private View twitterRegistration;
    private View createAccountLayout;
    private View forgotPasswordLayout;
    private FacebookHelper fbHelper;
    private CreateAccountController createAccountController;
    private ForgotPasswordController forgotPasswordController;
    private GoogleAuthentication googleAuthentication;

    public static void start(Activity from) {
        start(from, false);
    }

    /**
     * NEW_TASK with CLEAR_TOP closes activities above an existing instance of this screen. The
     * caller is finished, and its exit runs the slide-up animation with no enter animation.
     */
    public static void start(Activity from, boolean isCreateUser) {
        Intent intent = new Intent(from, Registration.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_CREATE_USER, isCreateUser);
        from.startActivity(intent);
        from.finish();
        from.overridePendingTransition(0, R.anim.splash_slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reg_screen);
        // Created once before initUI, because onActivityResult and onStop both call into the same
        // instance for the activity's whole life.
        googleAuthentication = new GoogleAuthentication(this);
        initUI(getIntent().getBooleanExtra(EXTRA_CREATE_USER, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        // This runs on every resume, so a link stays on the intent until one of the branches below
        // acts on it.
        Uri uri = getIntent().getData();
        if (uri != null) {
            // A video link only leaves this screen when a user is logged in; otherwise the screen
            // stays and the link is kept on the intent.
            if (uri.getPath().startsWith("/api/v1/videos")) {
                if (ZalbeVioAPI.isLoggedIn()) {
                    Home.start(this, getIntent().getData());
                    finish();
                }
            } else {
                String confirmationToken = uri
                        .getQueryParameter("confirmation_token");
                String resetPasswordToken = uri
                        .getQueryParameter("reset_password_token");

                Log.d("confirmation_token present : " + !TextUtils.isEmpty(confirmationToken));
                Log.d("reset password token present : " + !TextUtils.isEmpty(resetPasswordToken));

                // The link is cleared before acting on it, so the next resume does not confirm or
                // open change-password again with the same token. That resume goes to
                // checkAndStartHomeActivity instead.
                getIntent().setData(null);
                // A confirmation token wins when both are present. For example,
                // ?confirmation_token=a&reset_password_token=b only confirms the user.
                if (!TextUtils.isEmpty(confirmationToken)) {
                    ZalbeVioAPI.confirmUser(this, confirmationToken);
                } else if (!TextUtils.isEmpty(resetPasswordToken)) {
                    getFragmentManager()
                            .beginTransaction()
                            .add(ChangePasswordFragment
                                            .getInstance(resetPasswordToken),
                                    ChangePasswordFragment.class.getSimpleName()
                            ).addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                }
            }
        } else {
            checkAndStartHomeActivity();
        }
    }

    /**
     * Logged-in users skip this screen entirely. If no one is logged in but a deprecated user id
     * is still stored, the update-password dialog fragment is added to the back stack, so back
     * removes it.
     */
    private void checkAndStartHomeActivity() {
        if (ZalbeVioAPI.isLoggedIn()) {
            Home.start(this);
            finish();
        } else {
            if (!TextUtils.isEmpty(ZalbeVioAPI.getDeprecatedUserId())) {
                getFragmentManager()
                        .beginTransaction()
                        .add(UpdatePasswordDialogFragment.getInstance(),
                                UpdatePasswordDialogFragment.class.getSimpleName()
                        ).addToBackStack(null)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
        }
    }

    private void initUI(boolean isCreateUser) {
        facebookLoginButton = (ImageView) findViewById(R.id.reg_facebook_button);
        googlePlusRegistration = findViewById(R.id.reg_googleplus_button);
        twitterRegistration = findViewById(R.id.reg_twitter_button);
        email = (EditText) findViewById(R.id.reg_screen_signin_email);
        password = (EditText) findViewById(R.id.reg_screen_signin_password);
        forgotPasswordLayout = findViewById(R.id.reg_screen_forgot_password_layout);
        createAccountLayout = findViewById(R.id.reg_screen_create_account_layout);
        fbHelper = new FacebookHelper(this);

        facebookLoginButton.setOnClickListener(this);
        googlePlusRegistration.setOnClickListener(this);
        twitterRegistration.setOnClickListener(this);
        findViewById(R.id.reg_screen_signin_button).setOnClickListener(this);
        findViewById(R.id.reg_screen_forgot_password).setOnClickListener(this);
        findViewById(R.id.reg_screen_new_account).setOnClickListener(this);

        // Each controller drives its own panel inside the given layout; onBackPressed asks them
        // whether their panel is visible.
        forgotPasswordController = new ForgotPasswordController(this,
                forgotPasswordLayout);
        createAccountController = new CreateAccountController(this,
                createAccountLayout);
        // Opening through start(from, true) shows create-account at once and logs the same
        // analytics event that the new-account button sends.
        if (isCreateUser) {
            GoogleAnalyticsHelper.sendCreateAccountButtonEvent(this);
            createAccountController.show();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reg_screen_signin_button:
                GoogleAnalyticsHelper.sendSignInButtonEvent(this);
                // Validation shows its own toast when it fails, and nothing is sent then; the
                // fields are trimmed here just as they are during validation.
                if (isSignInValidationSuccessful()) {
                    ZalbeVioAPI.signIn(email.getText()
                                    .toString().trim(),
                            password.getText().toString().trim(), this, null,
                            null);
                }
                break;
            case R.id.reg_screen_forgot_password:
                GoogleAnalyticsHelper.sendForgotPasswordButtonEvent(this);
                forgotPasswordController.show();
                break;
            case R.id.reg_screen_new_account:
                GoogleAnalyticsHelper.sendCreateAccountButtonEvent(this);
                createAccountController.show();
                break;

            case R.id.reg_googleplus_button:
                // Goes through the dispatcher, so loginWithGoogle only runs once GET_ACCOUNTS is
                // held or granted.
                RegistrationPermissionsDispatcher.loginWithGoogleWithCheck(this);
                break;

            case R.id.reg_twitter_button:
                if (Common.isOnline(this)) {
                    // The result comes back to onActivityResult under this same request code,
                    // which must match the case there.
                    startActivityForResult(new Intent(this, TwitterConnect.class), 46562);
                } else {
                    Common.showNetworkNotAvailableToast(this);
                }
                break;

            case R.id.reg_facebook_button:
                if (Common.isOnline(this)) {
                    fbHelper.login();
                } else {
                    Common.showNetworkNotAvailableToast(this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * RegistrationPermissionsDispatcher calls this on a denial, including when the deny button of
     * the rationale dialog cancels the request.
     */
    @OnPermissionDenied(Manifest.permission.GET_ACCOUNTS)
    void showDeniedForGetAccounts() {
        Toast.makeText(this, R.string.get_accounts_deny, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when the user denied with never ask again, so the system will not show the request
     * anymore.
     */
    @OnNeverAskAgain(Manifest.permission.GET_ACCOUNTS)
    void showNeverAskForGetAccounts() {
        Toast.makeText(this, R.string.get_accounts_never, Toast.LENGTH_SHORT).show();
    }

    /**
     * The rationale dialog reuses the denial text as its message. Allow asks again through
     * request.proceed, and deny reports a denial through request.cancel.
     */
    @OnShowRationale(Manifest.permission.GET_ACCOUNTS)
    void showRationaleForGetAccounts(final  PermissionRequest request) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.get_accounts_deny)).setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        }).setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is required: without it the dispatcher never learns the answer, and Google
        // login would not continue after a grant.
        RegistrationPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Reached only through the dispatcher with GET_ACCOUNTS held. Sign-in still needs a network
     * connection and available Google Play services before it starts.
     */
    @NeedsPermission(Manifest.permission.GET_ACCOUNTS)
    void loginWithGoogle() {
        if (Common.isOnline(this)) {
            if (Common.servicesConnected(this)) {
                googleAuthentication.signIn();
            } else {
                Toast.makeText(this, getString(R.string.google_play_services_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            Common.showNetworkNotAvailableToast(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 46562:
                // A cancelled or failed Twitter login falls through with no action.
                if (resultCode == Activity.RESULT_OK) {
                    String handle = data.getStringExtra(".twitter_handle_sp");
                    String token = data.getStringExtra(".twitter_token");
                    String name = data.getStringExtra(".twitter_full_name");
                    // A missing id becomes -1, and twitterId + "" turns it into text: 12345
                    // becomes "12345", and a missing id becomes "-1".
                    Long twitterId = data.getLongExtra(".twitter_id", -1);

                    Log.d("Twitter Handle : " + handle);
                    Log.d("Twitter token present : " + !TextUtils.isEmpty(token));
                    Log.d("Twitter full name : " + name);
                    Log.d("Twitter id : " + twitterId);

                    // The id, handle, full name and token are sent with the service name
                    // "twitter"; the remaining arguments are passed as null.
                    ZalbeVioAPI.authenticateSocialService(twitterId + "", null,
                            handle, null, null, name, token, "twitter",
                            Registration.this);
                }
                break;

            case GoogleAuthentication.RC_SIGN_IN:
                // Results for the Google sign-in go to googleAuthentication unchanged.
                googleAuthentication.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                // The Facebook login request code is not a compile-time constant, so it cannot be
                // a case label and is tested here; any other code is ignored.
                if
                        (requestCode == CallbackManagerImpl.RequestCodeOffset.Login
                        .toRequestCode()) {
                    fbHelper.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // googleAuthentication is told to stop on every onStop. It is created only in onCreate, so
        // the same instance is reused after a restart.
        googleAuthentication.stop();
    }

    /**
     * Checks run in order and stop at the first failure, with one toast each: empty email,
     * malformed email, then empty password. For example, " a@b " trims to "a@b"; if
     * Common.isValidEmail accepts it, the password is checked next, and a blank password then
     * shows the empty-password toast and returns false.
     */
    private boolean isSignInValidationSuccessful() {
        boolean result = false;
        String emailText = email.getText().toString().trim();
        if (TextUtils.isEmpty(emailText)) {
            Toast.makeText(this, getString(R.string.email_empty_error_toast),
                    Toast.LENGTH_SHORT).show();
        } else if (!Common.isValidEmail(emailText)) {
            Toast.makeText(this, getString(R.string.email_format_error_toast),
                    Toast.LENGTH_SHORT).show();
        } else {
            String pwdText = password.getText().toString().trim();
            if (TextUtils.isEmpty(pwdText)) {
                Toast.makeText(this,
                        getString(R.string.password_empty_error_toast),
                        Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the forgot-password panel, then the create-account panel, one per
        // press; it leaves the screen only when neither is showing.
        if (forgotPasswordController.isForgotPasswordVisible()) {
            forgotPasswordController.hide();
        } else if (createAccountController.isCreateAccountVisible()) {
            createAccountController.hide();
        } else {
            super.onBackPressed();
        }
    }

}

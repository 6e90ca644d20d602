/*
 * Wraps Facebook Login for one activity. The constructor registers a login callback on a fresh
 * CallbackManager, and login() asks for the email permission. The host must forward
 * onActivityResult so the callback fires. On success the helper waits for the profile if needed,
 * then runs a Graph "me" request for id, name and email. It passes those details and the access
 * token to ZalbeVioAPI.authenticateSocialService under "facebook". Errors log an analytics event
 * and show an alert, while cancelling shows nothing.
 */
package com.zalbeVio.utils.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalbeVio.R;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

    /**
     * Email is requested because performLogin reads the "email" field of the Graph reply.
     */
    private static final List<String> PERMISSION_LIST = Arrays.asList("email");

    private Activity activity;
    private CallbackManager callbackManager;

    public FacebookHelper(Activity activity) {
        this.activity = activity;
        // Registering in the constructor puts the callback in place before any login result can
        // arrive.
        callbackManager = CallbackManager.Factory.create();
        registerCallback();
    }

    public void login() {
        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSION_LIST);
    }

    private void registerCallback() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Kept as a field so the tracker's own callback can stop it.
            ProfileTracker profileTracker;

            @Override
            public void onSuccess(final LoginResult loginResult) {
                Profile profile = Profile.getCurrentProfile();
                // Right after login the current profile may not be loaded yet. The tracker waits
                // for the first profile change, logs in with it, then stops so performLogin runs
                // for that change only.
                if (profile == null) {
                    profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            performLogin(loginResult, currentProfile);
                            profileTracker.stopTracking();
                        }
                    };
                } else {
                    performLogin(loginResult, profile);
                }

            }

            // A cancelled login ends quietly, with no dialog or event.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                performIfError();
            }
        });
    }

    /**
     * Shows a non-cancellable progress dialog that is dismissed when the Graph request completes,
     * before the reply is checked.
     */
    private void performLogin(@NonNull final LoginResult loginResult, @NonNull final Profile profile) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.signing_in));
        progressDialog.setCancelable(false);
        progressDialog.show();

        GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    Common.dismissDialog(progressDialog);
                    if (object != null) {
                        // getString throws JSONException when the reply lacks "email", for example
                        // if the permission was declined, which leads to the error alert.
                        ZalbeVioAPI.authenticateSocialService(profile.getId(), object.getString("email"), null, profile.getFirstName(), profile.getLastName(), null, loginResult.getAccessToken().getToken(), "facebook", activity);
                    } else {
                        performIfError();
                    }
                } catch (JSONException e) {
                    Log.d(e);
                    performIfError();
                }
            }
        });
        Bundle parameters = new Bundle();
        // Limits the Graph reply to these three fields.
        parameters.putString("fields", "id,name,email");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the login request code reach the CallbackManager; all others are
        // ignored here.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static because it acts on the shared LoginManager, not on this helper's activity.
     */
    public static void signOut() {
        LoginManager.getInstance().logOut();
    }

    private void performIfError() {
        GoogleAnalyticsHelper.sendFacebookLoginErrorEvent(activity);
        AlertDialogHelper.showAlertDialog(activity, activity.getString(R.string.error), activity.getString(R.string.error_logging_in), false);
    }
}

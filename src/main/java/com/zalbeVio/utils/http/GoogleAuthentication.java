/*
 * Drives Google Plus sign-in for one activity through a GoogleApiClient. signIn shows a progress
 * dialog and connects. A failure that has a resolution launches it with RC_SIGN_IN, and the host
 * must forward onActivityResult so a successful resolution reconnects. Once connected, an
 * AsyncTask fetches an OAuth token off the main thread. The token and the person's details then go
 * to ZalbeVioAPI.authenticateSocialService under "google_oauth2". Sign-out reuses the connect path
 * with isSigningOut set, and onConnected then clears the default account and revokes access.
 */
package com.zalbeVio.utils.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.zalbeVio.R;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;

import java.io.IOException;

public class GoogleAuthentication implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the resolution activity; onActivityResult reacts only to it.
     */
    public static final int RC_SIGN_IN = 6663;

    /**
     * Whether the next failure that has a resolution should launch it. signIn and a RESULT_OK set
     * it, while connecting or starting a resolution clears it, so one failure opens one
     * resolution.
     */
    private boolean mResolveOnFail;
    /**
     * Last failure that had a resolution, kept so a later signIn can start it at once.
     */
    private ConnectionResult mConnectionResult;
    private GoogleApiClient googleAPIClient;
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Sends onConnected to the revoke branch instead of the token fetch.
     */
    private boolean isSigningOut = false;

    public GoogleAuthentication(Activity activity) {
        this.activity = activity;
        googleAPIClient = new GoogleApiClient.Builder(activity)
                .addApi(Plus.API)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.me"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void signIn() {
        googleAPIClient.connect();
        mResolveOnFail = true;
        isSigningOut = false;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.signing_in));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // A failure stored from an earlier attempt is resolved right away instead of waiting for
        // another connection failure.
        if (mConnectionResult != null) {
            startResolution();
        } else {
            googleAPIClient.connect();
        }
    }

    private void signOut() {
        isSigningOut = true;
        googleAPIClient.connect();
    }

    /**
     * Builds a fresh instance whose progressDialog is null, so its onConnected always takes the
     * revoke branch; nothing happens if Common.servicesConnectedFromContext reports false.
     */
    public static void signOut(Activity activity) {
        if(Common.servicesConnectedFromContext(activity)) {
            new GoogleAuthentication(activity).signOut();
        }
    }

    public void stop() {
        if (googleAPIClient.isConnected()) {
            googleAPIClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mResolveOnFail = false;
        // The token fetch runs only when signIn showed a dialog and this is not a sign-out; every
        // other connection revokes.
        if (progressDialog != null && !isSigningOut) {
            Common.dismissDialog(progressDialog);
            if (googleAPIClient != null && Plus.PeopleApi.getCurrentPerson(googleAPIClient) != null && googleAPIClient.isConnected()) {
                new GoogleAuthAsyncTask().execute();
            } else {
                performIfError();
            }
        } else {
            Plus.AccountApi.clearDefaultAccount(googleAPIClient);
            Plus.AccountApi.revokeAccessAndDisconnect(googleAPIClient);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Plus client suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure without a resolution ends a sign-in that showed its dialog with the error.
        if (result.hasResolution()) {
            // The result is stored even when it is not launched, so a later signIn can resolve it.
            mConnectionResult = result;
            if (mResolveOnFail) {
                startResolution();
            }
        } else if (progressDialog != null && !isSigningOut) {
            Common.dismissDialog(progressDialog);
            performIfError();
        }
    }

    /**
     * Clears the flag before launching so a failure during the resolution does not open a second
     * one; if the intent cannot be sent, it reconnects to get a fresh result.
     */
    private void startResolution() {
        try {
            mResolveOnFail = false;
            mConnectionResult.startResolutionForResult(activity, RC_SIGN_IN);
        } catch (IntentSender.SendIntentException e) {
            googleAPIClient.connect();
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            switch (responseCode) {
                case Activity.RESULT_OK:
                    // After the user resolves the problem, reconnecting with the flag set lets a
                    // further resolvable failure open its own resolution.
                    mResolveOnFail = true;
                    googleAPIClient.connect();
                    break;
                default:
                    // A cancelled or failed resolution dismisses the dialog without an error
                    // alert.
                    Common.dismissDialog(progressDialog);
                    break;
            }
        }
    }

    private void performIfError(){
        GoogleAnalyticsHelper.sendGooglePlusLoginErrorEvent(activity);
        AlertDialogHelper.showAlertDialog(activity, activity.getString(R.string.error), activity.getString(R.string.error_logging_in), false);
    }

    private class GoogleAuthAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // getToken blocks on the network, so it runs off the main thread. On failure the token
            // stays null, and the sign-in ends with the error.
            String token = null;
            try {
                // The "oauth2:" prefix plus the plus.me scope matches the scope the client was
                // built with.
                token = GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(googleAPIClient), "oauth2:https://www.googleapis.com/auth/plus.me");
            } catch (IOException e) {
                Log.d(e);
            } catch (GoogleAuthException e) {
                Log.d(e);
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            // Runs on the main thread, so it can show the error alert and call the API directly.
            super.onPostExecute(token);
            Log.d("Token : " + token);
            if (token == null) {
                performIfError();
                return;
            }
            Person person = Plus.PeopleApi.getCurrentPerson(googleAPIClient);
            ZalbeVioAPI.authenticateSocialService(person.getId(),
                    Plus.AccountApi.getAccountName(googleAPIClient),
                    null,
                    person.getName().getGivenName(),
                    person.getName().getFamilyName(),
                    null,
                    token,
                    "google_oauth2",
                    activity);
        }
    }

}

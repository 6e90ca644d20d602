/*
 * Wraps each backend endpoint as a static call that builds RequestParams, picks a path under
 * url(), adds the e-mail and token headers when the session is needed, and hands the request to
 * HttpAsyncClient. Most calls report through an OnResultListener that ListenerHandler wraps, and
 * sent() turns an unsent request into an immediate failure. Sign-in, social sign-in and account
 * creation share startSession, which stores the values that the session getters and
 * getHeadersWithAuth read back. getErrors and showError turn error bodies into readable alerts.
 */
package com.zalbeVio.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalbeVio.Constants;
import com.zalbeVio.Home;
import com.zalbeVio.R;
import com.zalbeVio.helpers.CacheHelper;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.http.HttpAsyncClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The app's backend. Every request goes to getServer(), and the session (auth token, e-mail and
 * user id) is kept in SharedPreferencesHelper. A listener gets onSuccess or onFailure, then
 * onFinish; offline, when nothing is sent, it gets onFailure with status 0 and onFinish at once.
 */
public class ZalbeVioAPI {

    /**
     * The system property that points the app at its server, for example http://127.0.0.1:8080.
     */
    public static final String SERVER_PROPERTY = "zalbevio.server";

    /**
     * Cache key of the stored profile response; models.UserProfile reads it under the same literal.
     */
    public interface OnResultListener {
        /**
         * Gets the status and raw body of a successful answer; the HTTP headers are not passed on.
         */
        void onSuccess(int statusCode, byte[] responseBody);

        /**
         * A status of 0 with a null body comes from failed(): the request was not sent or its file
         * was not found, and e says which.
         */
        void onFailure(int statusCode, byte[] responseBody, Throwable e);

        /**
         * Follows either outcome, so it is where progress dialogs are dismissed.
         */
        void onFinish();
    }

    /**
     * The property is read on every call, so setting it changes the server for later requests
     * only.
     */
    public static String getServer() {
        return System.getProperty(SERVER_PROPERTY, "https://www.app-service.example");
    }

    /**
     * Plain concatenation, so paths start with "/" and the server is given without a trailing
     * slash.
     */
    private static String url(String path) {
        return getServer() + path;
    }

    // Session

    public static boolean isLoggedIn() {
        // A null or empty token or e-mail counts as signed out.
        return !TextUtils.isEmpty(getAuthToken()) && !TextUtils.isEmpty(getEmail());
    }

    public static String getAuthToken() {
        return SharedPreferencesHelper.getStringPreference(Constants.PREFS_SP_AUTH_TOKEN);
    }

    public static String getEmail() {
        return SharedPreferencesHelper.getStringPreference(Constants.PREFS_SP_EMAIL);
    }

    /**
     * Reads PREFS_SP_UID, which startSession does not write; the id it stores is the long under
     * PREFS_SP_USER_ID.
     */
    public static String getDeprecatedUserId() {
        return SharedPreferencesHelper.getStringPreference(Constants.PREFS_SP_UID);
    }

    /**
     * String.valueOf turns a missing value into the text "null", so both headers are sent even
     * when signed out.
     */
    public static Header[] getHeadersWithAuth() {
        return new Header[]{
                new BasicHeader("X-User-Email", String.valueOf(getEmail())),
                new BasicHeader("X-User-Token", String.valueOf(getAuthToken()))
        };
    }

    /**
     * The server's messages in an error body, one a line: "errors" as a list, or as an object of
     * lists by field ("base" messages stand alone, others follow their field's name), else
     * "error". Empty when there are none.
     */
    public static String getErrors(JSONObject json) throws JSONException {
        // For example {"errors":{"first_name":["can't be blank"],"base":["Locked"]}} gives "first
        // name can't be blank", then a newline, then "Locked", and {"error":"Bad token"} gives
        // "Bad token".
        StringBuilder messages = new StringBuilder();
        Object errors = json.opt("errors");
        if (errors instanceof JSONArray) {
            appendAll(messages, null, (JSONArray) errors);
        } else if (errors instanceof JSONObject) {
            JSONObject byField = (JSONObject) errors;
            Iterator<String> fields = byField.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                // Underscores become spaces in the field label, so "password_confirmation" is
                // shown as "password confirmation".
                String label = "base".equals(field) ? null : field.replace('_', ' ');
                Object fieldErrors = byField.get(field);
                if (fieldErrors instanceof JSONArray) {
                    appendAll(messages, label, (JSONArray) fieldErrors);
                } else {
                    // A field whose value is not a list adds one message, for example "email":
                    // "taken" gives "email taken".
                    append(messages, label, String.valueOf(fieldErrors));
                }
            }
        } else if (json.has("error")) {
            // Reached only when "errors" is absent or is neither a list nor an object.
            append(messages, null, json.getString("error"));
        }
        return messages.toString();
    }

    private static void appendAll(StringBuilder messages, String label, JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            append(messages, label, list.getString(i));
        }
    }

    private static void append(StringBuilder messages, String label, String message) {
        // The newline goes only between messages, never before the first.
        if (messages.length() > 0) {
            messages.append('\n');
        }
        messages.append(label == null ? message : label + " " + message);
    }

    /**
     * Signs out on this device: the session is forgotten, after the server is told.
     */
    public static void invalidateAccount(Activity activity) {
        // The headers are built before the removals below, so the sign-out request still carries
        // the token. Its answer is ignored, and the session is forgotten at once without waiting
        // for it.
        HttpAsyncClient.delete(activity, url("/api/v2/users/sign_out"), new RequestParams(), getHeadersWithAuth(), handler(null));
        SharedPreferencesHelper.removeSharedPreference(Constants.PREFS_SP_AUTH_TOKEN);
        SharedPreferencesHelper.removeSharedPreference(Constants.PREFS_SP_EMAIL);
        SharedPreferencesHelper.removeSharedPreference(Constants.PREFS_SP_USER_ID);
    }

    // Signing in

    public static void signIn(String email, String password, final Activity activity, final Runnable onSuccess, final Runnable onFailure) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        // "email" selects the e-mail sign-in analytics events.
        startSession(activity, url("/api/v2/users/sign_in"), params, "email", onSuccess, onFailure);
    }

    /**
     * Signs in with a Facebook, Twitter or Google account; the server answers with the account's
     * e-mail, as Twitter gives none.
     */
    public static void authenticateSocialService(String id, String email, String handle, String firstName,
                                                 String lastName, String fullName, String token,
                                                 String provider, Activity activity) {
        RequestParams params = new RequestParams();
        params.add("provider", provider);
        params.add("uid", id);
        params.add("email", email);
        params.add("screen_name", handle);
        params.add("first_name", firstName);
        params.add("last_name", lastName);
        params.add("name", fullName);
        params.add("token", token);
        // No callbacks are run; on success the session is stored and Home opens as for other
        // sign-ins.
        startSession(activity, url("/api/v2/users/social_sign_in"), params, provider, null, null);
    }

    /**
     * Creates an account and signs in with it. The server mails a confirmation link.
     */
    public static void createAccount(String firstName, String lastName, String email, String password,
                                     String passwordConfirmation, Activity activity, Runnable onSuccess) {
        RequestParams params = new RequestParams();
        params.add("first_name", firstName);
        params.add("last_name", lastName);
        params.add("email", email);
        params.add("password", password);
        params.add("password_confirmation", passwordConfirmation);
        startSession(activity, url("/api/v2/users"), params, "email", onSuccess, null);
    }

    /**
     * Posts the credentials; an answer with "auth_token" and "user" is stored as the session and
     * Home opens. A failure shows the server's errors.
     */
    private static void startSession(final Activity activity, String url, RequestParams params, final String provider,
                                     final Runnable onSuccess, final Runnable onFailure) {
        // Dismissed in both handlers, and below when nothing was sent.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.signing_in));
        progressDialog.setCancelable(false);
        AsyncHttpClient client = HttpAsyncClient.post(activity, url, params, null, progressDialog, false, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Common.dismissDialog(progressDialog);
                try {
                    // Nothing is stored when "user" or "auth_token" is missing; a missing user
                    // e-mail or id stops the saves after the token, or the token and e-mail, were
                    // written.
                    JSONObject session = new JSONObject(new String(responseBody));
                    JSONObject user = session.getJSONObject("user");
                    SharedPreferencesHelper.saveStringPreference(Constants.PREFS_SP_AUTH_TOKEN, session.getString("auth_token"));
                    SharedPreferencesHelper.saveStringPreference(Constants.PREFS_SP_EMAIL, user.getString("email"));
                    SharedPreferencesHelper.saveLongPreference(Constants.PREFS_SP_USER_ID, user.getLong("id"));
                } catch (JSONException e) {
                    // A body that is not a valid session takes the failure path: the failure
                    // event, an alert, and the onFailure runnable. The return keeps Home from
                    // opening.
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }
                // Order: the analytics event, then the caller's runnable, then Home.
                sendSignInEvent(activity, provider, true);
                if (onSuccess != null) {
                    onSuccess.run();
                }
                Home.start(activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Common.dismissDialog(progressDialog);
                sendSignInEvent(activity, provider, false);
                showError(activity, responseBody, R.string.error_logging_in);
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
        // With no client, no handler will run, so only the dialog is closed here; no alert is
        // shown and onFailure is not run.
        if (client == null) {
            Common.dismissDialog(progressDialog);
        }
    }

    private static void sendSignInEvent(Activity activity, String provider, boolean success) {
        // provider must not be null, since a switch on a null String throws NullPointerException.
        // Facebook and Google sign-ins send only a success event, and other values send none.
        switch (provider) {
            case "email":
                if (success) GoogleAnalyticsHelper.sendSignInEmailSuccessEvent(activity);
                else GoogleAnalyticsHelper.sendSignInEmailErrorEvent(activity);
                break;
            case "facebook":
                if (success) GoogleAnalyticsHelper.sendFacebookLoginSuccessEvent(activity);
                break;
            case "twitter":
                if (success) GoogleAnalyticsHelper.sendTwitterLoginSuccessEvent(activity);
                else GoogleAnalyticsHelper.sendTwitterLoginErrorEvent(activity);
                break;
            case "google_oauth2":
                if (success) GoogleAnalyticsHelper.sendGooglePlusLoginSuccessEvent(activity);
                break;
        }
    }

    /**
     * An error alert with the server's messages, or the fallback message when it gave none.
     */
    private static void showError(Activity activity, byte[] responseBody, int fallbackMessage) {
        String message = null;
        try {
            // A null body throws inside new String and a non-JSON body throws JSONException; both
            // are caught and lead to the fallback message.
            message = getErrors(new JSONObject(new String(responseBody)));
        } catch (Exception e) {
            Log.d(e);
        }
        // An error body with no messages, which getErrors returns as "", also uses the fallback.
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(fallbackMessage);
        }
        AlertDialogHelper.showAlertDialog(activity, activity.getString(R.string.error), message, false);
    }

    public static void confirmUser(final Activity activity, String confirmationToken) {
        RequestParams params = new RequestParams();
        params.add("confirmation_token", confirmationToken);
        HttpAsyncClient.get(activity, url("/api/v2/users/confirmation"), params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AlertDialogHelper.showAlertDialog(activity, activity.getString(R.string.success), activity.getString(R.string.account_confirmed), false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showError(activity, responseBody, R.string.error_get_data_from_server);
            }
        });
    }

    /**
     * Asks the server to mail a password reset link; onSuccess runs once it has.
     */
    public static void forgotPassword(String email, final Activity activity, final Runnable onSuccess, final Runnable onFailure) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        HttpAsyncClient.post(activity, url("/api/v2/users/password"), params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                GoogleAnalyticsHelper.sendPasswordResetSuccessEvent(activity);
                Toast.makeText(activity, R.string.password_reset_sent, Toast.LENGTH_LONG).show();
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showError(activity, responseBody, R.string.error_get_data_from_server);
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
    }

    public static void changePassword(String currentPassword, String password, String passwordConfirmation,
                                      Activity activity, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("current_password", currentPassword);
        params.add("password", password);
        params.add("password_confirmation", passwordConfirmation);
        // Needs the session headers, since it changes the signed-in user's password after the
        // current one is checked.
        put(activity, "/api/v2/users/me/password", params, getHeadersWithAuth(), listener);
    }

    public static void changePasswordResetToken(String resetPasswordToken, String password, String passwordConfirmation,
                                                Activity activity, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("reset_password_token", resetPasswordToken);
        params.add("password", password);
        params.add("password_confirmation", passwordConfirmation);
        // Sent with no session headers; the account is named only by the reset token in the
        // params.
        put(activity, "/api/v2/users/password", params, null, listener);
    }

    /**
     * Moves an account of the old app to passwords: the server answers with a
     * "reset_password_token" for the account that has this uid and e-mail or @handle.
     */
    public static void updatePassword(String uid, String login, Activity activity, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("uid", uid);
        params.add("login", login);
        sent(HttpAsyncClient.post(activity, url("/api/v2/users/legacy_password"), params, null, handler(listener)), listener);
    }

    // Profile

    /**
     * The profile body is cached under the key UserProfile reads before the listener hears of it.
     */
    public static void getUserProfile(Context context, final OnResultListener listener) {
        // ListenerHandler is extended so the body is cached before super hands it to the listener.
        sent(HttpAsyncClient.get(context, url("/api/v2/users/me"), new RequestParams(), getHeadersWithAuth(), new ListenerHandler(listener) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body leaves any earlier cached profile in place.
                if (responseBody != null) {
                    CacheHelper.set(UserProfile.URL_GET_PROFILE, new String(responseBody));
                }
                super.onSuccess(statusCode, headers, responseBody);
            }
        }), listener);
    }

    public static void updateUserProfile(Activity activity, RequestParams params, OnResultListener listener) {
        // HttpAsyncClient.patch can throw IOException before sending; this is reported like an
        // unsent request.
        try {
            sent(HttpAsyncClient.patch(activity, url("/api/v2/users/me"), params, getHeadersWithAuth(), handler(listener)), listener);
        } catch (IOException e) {
            failed(listener, e);
        }
    }

    // Galleries and videos

    public static void unsubscribeGallery(Activity activity, String galleryId, OnResultListener listener) {
        // The id is placed in the path exactly as given.
        sent(HttpAsyncClient.delete(activity, url("/api/v2/galleries/" + galleryId + "/subscription"), new RequestParams(),
                getHeadersWithAuth(), handler(listener)), listener);
    }

    public static void shareGallery(Activity activity, String galleryId, String message, String emails, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("emails", emails);
        params.add("message", message);
        sent(HttpAsyncClient.post(activity, url("/api/v2/galleries/" + galleryId + "/share"), params, getHeadersWithAuth(), handler(listener)), listener);
    }

    public static void deleteZalbeVio(Context context, String videoId, OnResultListener listener) {
        sent(HttpAsyncClient.delete(context, url("/api/v2/videos/" + videoId), new RequestParams(), getHeadersWithAuth(), handler(listener)), listener);
    }

    public static void logZalbeVioView(Activity activity, String videoId) {
        // The answer is ignored and nothing is reported when offline.
        HttpAsyncClient.post(activity, url("/api/v2/videos/" + videoId + "/views"), new RequestParams(), getHeadersWithAuth(), handler(null));
    }

    public static void updateNotes(Activity activity, String videoId, String html, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("note", html);
        put(activity, "/api/v2/videos/" + videoId + "/note", params, getHeadersWithAuth(), listener);
    }

    /**
     * Uploads a video to be shared outside the galleries; the answer's "path" is its link.
     */
    public static void sharedVideos(Activity activity, String videoPath, String text, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("description", text);
        upload(activity, "/api/v2/shared_videos", videoPath, params, listener);
    }

    /**
     * Uploads a video to one of the user's galleries, with the details in params.
     */
    public static void uploadToGallery(Context context, String galleryId, String videoPath, RequestParams params, OnResultListener listener) {
        upload(context, "/api/v2/galleries/" + galleryId + "/videos", videoPath, params, listener);
    }

    public static void uploadToMyGallery(Context context, String videoPath, OnResultListener listener) {
        // The request carries only the attachment.
        upload(context, "/api/v2/users/me/videos", videoPath, new RequestParams(), listener);
    }

    private static void upload(Context context, String path, String videoPath, RequestParams params, OnResultListener listener) {
        try {
            // Adds the file to the caller's params object itself. A file that does not exist
            // throws FileNotFoundException here, and the listener gets the failure before anything
            // is sent.
            params.put("attachment", new File(videoPath), "video/mp4");
        } catch (FileNotFoundException e) {
            failed(listener, e);
            return;
        }
        sent(HttpAsyncClient.post(context, url(path), params, getHeadersWithAuth(), handler(listener)), listener);
    }

    // Sync

    /**
     * shas: the fingerprints of the videos on this device, joined with "|".
     */
    public static void getSyncData(Context context, String shas, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("shas", shas);
        sent(HttpAsyncClient.post(context, url("/api/v2/sync"), params, getHeadersWithAuth(), handler(listener)), listener);
    }

    public static void videosMultiDestroy(Context context, String shas, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("shas", shas);
        sent(HttpAsyncClient.post(context, url("/api/v2/videos/multi_destroy"), params, getHeadersWithAuth(), handler(listener)), listener);
    }

    // Push

    public static void registerPush(Activity activity, String registrationId, OnResultListener listener) {
        RequestParams params = new RequestParams();
        params.add("registration_id", registrationId);
        // The "platform" value marks this device type for the server.
        params.add("platform", "android");
        sent(HttpAsyncClient.post(activity, url("/api/v2/devices"), params, getHeadersWithAuth(), handler(listener)), listener);
    }

    public static void unregisterPush(Activity activity, String registrationId, OnResultListener listener) {
        // The registration id is placed in the path exactly as given.
        sent(HttpAsyncClient.delete(activity, url("/api/v2/devices/" + registrationId), new RequestParams(),
                getHeadersWithAuth(), handler(listener)), listener);
    }

    /**
     * Clears the launcher badge and the server's count of unseen pushes.
     */
    public static void resetBadgeCount(Context context) {
        // The launcher badge is cleared even when signed out; the server is told only when signed
        // in.
        ShortcutBadger.with(context).count(0);
        if (isLoggedIn()) {
            HttpAsyncClient.post(context, url("/api/v2/users/me/badge/reset"), new RequestParams(), getHeadersWithAuth(), handler(null));
        }
    }

    // Plumbing

    private static void put(Activity activity, String path, RequestParams params, Header[] headers, OnResultListener listener) {
        try {
            // An IOException from HttpAsyncClient.put is reported like an unsent request.
            sent(HttpAsyncClient.put(activity, url(path), params, headers, null, false, handler(listener)), listener);
        } catch (IOException e) {
            failed(listener, e);
        }
    }

    /**
     * A null listener is allowed and makes the call report nothing.
     */
    private static AsyncHttpResponseHandler handler(OnResultListener listener) {
        return new ListenerHandler(listener);
    }

    /**
     * HttpAsyncClient sends nothing and returns null while offline; the listener then hears of it
     * at once.
     */
    private static void sent(AsyncHttpClient client, OnResultListener listener) {
        // A non-null client means the request is under way, and the handler reports its outcome
        // later.
        if (client == null) {
            failed(listener, new IOException("No network"));
        }
    }

    /**
     * Reports status 0 and a null body, then onFinish, so listeners get the same two calls as
     * after a real answer; with a null listener the error is only logged.
     */
    private static void failed(OnResultListener listener, Throwable e) {
        Log.d(e);
        if (listener != null) {
            listener.onFailure(0, null, e);
            listener.onFinish();
        }
    }

    /**
     * Passes the outcome on without the headers, and skips every call when the listener is null.
     */
    private static class ListenerHandler extends AsyncHttpResponseHandler {
        private final OnResultListener listener;

        ListenerHandler(OnResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (listener != null) {
                listener.onSuccess(statusCode, responseBody);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (listener != null) {
                listener.onFailure(statusCode, responseBody, error);
            }
        }

        @Override
        public void onFinish() {
            if (listener != null) {
                listener.onFinish();
            }
        }
    }
}

/*
 * Plays Google and Facebook sign-in against the test backend by replacing each provider's parts
 * with Robolectric shadows and a local HTTP responder. For Google, the shadows report Play
 * services as present and hand out a token only once TokenService.token is set, for a Google
 * account added to the device. For Facebook, logInOnFacebook runs the SDK's own activity, finds
 * the WebView in its web dialog, and fakes the success redirect. The SDK's Graph calls are then
 * redirected to a local server that answers /me from the person map. The person map and the server
 * are static, shared between the shadow, the server and the tests, and both are reset after each
 * test.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.GraphRequest;
import com.facebook.internal.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.plus.Plus;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import backend.Store;

/**
 * The providers' parts are played: for Google, a device with Play services and a Google account;
 * for Facebook, the answer of its web login and its Graph API, from a responder on this machine.
 */
public class SocialSignInTest extends AppTest {

    /** The device has Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Always reports success, so the app goes on to sign in with Google.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Google's token service: a token for the device's account once one is given. */
    @Implements(com.google.android.gms.auth.GoogleAuthUtil.class)
    public static class TokenService {
        /**
         * Static, so the test can set it before each sign-in; null makes getToken throw, which
         * plays a refused token.
         */
        static String token;

        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws java.io.IOException {
            if (token == null) throw new java.io.IOException("No token");
            return token;
        }
    }

    /** The SDK's connections reach Facebook's Graph API, played by a responder on this machine. */
    @Implements(GraphRequest.class)
    public static class GraphConnection {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws java.io.IOException {
            // Keeps the SDK's path and query (getFile includes the query) but sends the request to
            // the local responder.
            return (HttpURLConnection) new URL("http://127.0.0.1:" + graph.getAddress().getPort() + url.getFile()).openConnection();
        }
    }

    /**
     * The Facebook profile that /me serves, field by field; a test adds or removes a field to
     * change the answer.
     */
    private static final Map<String, String> person = new HashMap<>();
    /**
     * The local Graph responder, started by startGraph and stopped after each test.
     */
    private static HttpServer graph;

    @Test
    @Config(shadows = {PlayServices.class, TokenService.class}, instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.auth"})
    public void googleButtonSignsInWithTheDevicesGoogleAccountThenSignOutForgetsIt() throws Exception {
        AccountManager accounts = AccountManager.get(application());
        // A Google account whose user data carries the id and names that the sign-in sends to the
        // backend.
        Account account = new Account("gail@example.test", "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "id", "g-31");
        accounts.setUserData(account, "given_name", "Gail");
        accounts.setUserData(account, "family_name", "Gray");
        // The account list is read only with GET_ACCOUNTS granted.
        shadowOf(application()).grantPermissions("android.permission.GET_ACCOUNTS");
        // Without a token from Google, signing in ends in the error.
        TokenService.token = null;
        final Registration refused = start(Registration.class);
        click(refused, R.id.reg_googleplus_button);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && refused.getString(R.string.error_logging_in)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused token creates no backend user.
        assertEquals(null, backend.store.userByEmail("gail@example.test"));
        TokenService.token = "google-token";
        final Registration registration = start(Registration.class);
        click(registration, R.id.reg_googleplus_button);
        waitFor(registration::isFinishing);
        Home home = next(registration, Home.class);
        Store.User user = backend.store.userByEmail("gail@example.test");
        // The backend stores the Google id from the account data under "google_oauth2", and the
        // given name as first_name.
        assertEquals("g-31", user.socialIds.get("google_oauth2"));
        assertEquals("Gail", user.details.get("first_name"));

        home.findViewById(R.id.home_settings_button).performClick();
        // Settings is opened from the intent Home started for a result.
        Settings settings = start(Settings.class, shadowOf(home).getNextStartedActivityForResult().intent);
        click(settings, R.id.signoutButton);
        // Signing out is done once Plus.AccountApi reports no account name.
        waitFor(() -> Plus.AccountApi.getAccountName(null) == null);
    }

    @Test
    @Config(shadows = GraphConnection.class, instrumentedPackages = "com.facebook")
    public void facebookButtonSignsInWithTheEmailThatGraphGivesAndFailsWithoutOne() throws Exception {
        startGraph();
        shadowOf(application()).grantPermissions("android.permission.INTERNET");
        // The profile has no email yet, so the first attempt must end in the login error.
        person.put("id", "555");
        person.put("name", "Fay Fox");
        person.put("first_name", "Fay");
        person.put("last_name", "Fox");
        final Registration registration = start(Registration.class);
        logInOnFacebook(registration);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && registration.getString(R.string.error_logging_in)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // With an email in the profile, the same login creates a user and opens Home.
        person.put("email", "fay@example.test");
        logInOnFacebook(registration);
        waitFor(registration::isFinishing);
        next(registration, Home.class);
        Store.User user = backend.store.userByEmail("fay@example.test");
        assertEquals("555", user.socialIds.get("facebook"));
        assertEquals("Fox", user.details.get("last_name"));
    }

    /** Taps the Facebook button and allows the app on the SDK's web login page. */
    private static void logInOnFacebook(Registration registration) throws Exception {
        click(registration, R.id.reg_facebook_button);
        // The Facebook button starts the SDK's FacebookActivity for a result.
        Intent toFacebook = shadowOf(registration).getNextStartedActivityForResult().intent;
        ActivityController<com.facebook.FacebookActivity> started = Robolectric.buildActivity(com.facebook.FacebookActivity.class, toFacebook);
        // The calling activity is set before setup so the SDK activity can return its result to
        // Registration.
        shadowOf(started.get()).setCallingActivity(registration.getComponentName());
        final Activity facebook = started.setup().get();
        final WebView[] page = {null};
        // Waits for the SDK's web login dialog to show, then takes the WebView inside it.
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof WebDialog && dialog.isShowing()) page[0] = findWebView(dialog.getWindow().getDecorView());
            }
            return page[0] != null;
        });
        // The signed request is "sig." plus the unpadded URL-safe Base64 of a JSON body whose
        // user_id matches the profile's id 555.
        String signedRequest = "sig." + Base64.encodeToString("{\"user_id\":\"555\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Plays the web login's success redirect, carrying a token, its lifetime and the granted
        // scopes, as if the user had allowed the app.
        shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], "fbconnect://success#access_token=fb-token"
                + "&expires_in=3600&granted_scopes=email,public_profile&signed_request=" + signedRequest);
        waitFor(facebook::isFinishing);
        // Hands the SDK activity's result code and data back to Registration.
        shadowOf(registration).receiveResult(toFacebook, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Graph's /me: the fields asked for, of the person signed in on Facebook. */
    private static void startGraph() throws Exception {
        // Port 0 lets the system pick a free port; GraphConnection reads it back from the server.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            int status = 404;
            JSONObject reply = new JSONObject();
            try {
                // Only paths ending in /me are answered with 200; any other path gets a 404 with
                // an error body in Graph's form.
                if (exchange.getRequestURI().getPath().endsWith("/me")) {
                    status = 200;
                    for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                        if (!pair.startsWith("fields=")) continue;
                        // substring(7) skips "fields="; only requested fields that are present in
                        // the person map are returned, so a missing email is simply left out.
                        for (String field : pair.substring(7).split(",")) {
                            if (person.containsKey(field)) reply.put(field, person.get(field));
                        }
                    }
                } else {
                    reply.put("error", new JSONObject().put("message", "Unknown path").put("code", 100));
                }
            } catch (org.json.JSONException e) {
                // JSON failures are rethrown unchecked, since the handler cannot throw checked
                // exceptions.
                throw new RuntimeException(e);
            }
            respond(exchange, status, reply.toString());
        });
        graph.start();
    }

    @After
    public void stopGraph() {
        // Clears the profile and stops the responder so the next test starts empty; graph stays
        // null for tests that never started it.
        person.clear();
        if (graph != null) {
            graph.stop(0);
            graph = null;
        }
    }
}

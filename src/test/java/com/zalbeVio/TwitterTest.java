/*
 * Runs Twitter sign-in end to end: registration opens the Twitter connect page, a simulated
 * callback finishes it, and the result signs the user in to Home with the backend account carrying
 * the Twitter id. It then posts a tweet with an image and checks that signing out drops the stored
 * token. startTwitter starts the responder lazily and points twitter4j's system properties at it,
 * and stopTwitter shuts it down after each test.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.utils.http.TwitterConnect;
import com.zalbeVio.utils.http.TwitterPost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/**
 * Twitter's part is played by a small OAuth and REST responder on this machine, where twitter4j's
 * settings point.
 */
public class TwitterTest extends AppTest {

    /**
     * Bodies of every request that matches none of the OAuth or profile paths, kept across tests
     * and never cleared, so checks read only the last entry.
     */
    private static final List<String> tweets = new ArrayList<>();
    /**
     * Null means no responder is running; startTwitter then creates one, and stopTwitter sets it
     * back to null.
     */
    private static HttpServer twitter;

    private static void startTwitter() throws Exception {
        if (twitter != null) return;
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        twitter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        twitter.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one char, so binary upload bodies read without decoding
            // errors and plain text can still be matched with contains.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String reply;
            if (path.endsWith("/request_token")) {
                // The request token "req" is what the authenticate URL and the callback below
                // carry.
                reply = "oauth_token=req&oauth_token_secret=reqsecret&oauth_callback_confirmed=true";
            } else if (path.endsWith("/access_token")) {
                // The access token reply supplies user id 77, which the test expects as the
                // account's Twitter id.
                reply = "oauth_token=77-acc&oauth_token_secret=accsecret&user_id=77&screen_name=gus";
            } else if (path.endsWith("/users/show.json")) {
                // The first word of this name is what the test later expects as first_name.
                reply = "{\"id\":77,\"id_str\":\"77\",\"name\":\"Gus Grey\",\"screen_name\":\"gus\"}";
            } else {
                // Any other path counts as a posting: its body is recorded and a status JSON is
                // returned, with a created_at in the date format twitter4j parses.
                tweets.add(body);
                reply = "{\"id\":1,\"text\":\"tweet\",\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\","
                        + "\"user\":{\"id\":77,\"name\":\"Gus Grey\",\"screen_name\":\"gus\"}}";
            }
            respond(exchange, 200, reply);
        });
        twitter.start();
        String url = "http://127.0.0.1:" + twitter.getAddress().getPort();
        // These properties point twitter4j's OAuth, REST and upload endpoints at the local
        // responder.
        System.setProperty("twitter4j.oauth.requestTokenURL", url + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", url + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", url + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.authorizationURL", url + "/oauth/authorize");
        System.setProperty("twitter4j.restBaseURL", url + "/1.1/");
        System.setProperty("twitter4j.uploadBaseURL", url + "/upload/");
    }

    @Test
    public void signInWithTwitterThenTweetAndSignOut() throws Exception {
        startTwitter();
        final Registration registration = start(Registration.class);
        click(registration, R.id.reg_twitter_button);
        // The button only records a start-for-result, so the test starts TwitterConnect itself
        // from that same intent.
        Intent toTwitter = shadowOf(registration).getNextStartedActivityForResult().intent;
        final TwitterConnect connect = start(TwitterConnect.class, toTwitter);
        final WebView page = connect.findViewById(R.id.web_view);
        // The page loads only after the request token has been fetched, so the test waits for a
        // URL to appear.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/oauth/authenticate?oauth_token=req"));
        // The user allows the app on Twitter's page, which sends the browser to the callback.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalbevio-twitter://callback?oauth_token=req&oauth_verifier=ok");
        waitFor(connect::isFinishing);
        // The connect activity's result is handed back to the registration with the original
        // intent, which is the part Robolectric won't do on its own.
        shadowOf(registration).receiveResult(toTwitter, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        waitFor(registration::isFinishing);
        next(registration, Home.class);
        // The backend account is found through the email the app saved after signing in.
        Store.User user = backend.store.userByEmail(preference(Constants.PREFS_SP_EMAIL));
        assertEquals("77", user.socialIds.get("twitter"));
        assertEquals("Gus", user.details.get("first_name"));

        // A single 64x64 JPEG frame is the tweet's image.
        File image = make(new File(application().getCacheDir(), "thumb.jpg"), "color=c=blue:s=64x64", "-frames:v", "1");
        final TwitterPost post = start(TwitterPost.class, new Intent(application(), TwitterPost.class)
                .putExtra(TwitterPost.EXTRA_MESSAGE, "http://spho.to/v/1").putExtra(TwitterPost.EXTRA_IMAGE, image.getAbsolutePath()));
        waitFor(post::isFinishing);
        assertEquals(post.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // The last recorded body must contain the message link.
        assertTrue(tweets.get(tweets.size() - 1).contains("http://spho.to/v/1"));

        TwitterConnect.signOut();
        assertNull(SharedPreferencesHelper.getStringPreference(".prefs_twitter_token"));
    }

    @After
    public void stopTwitter() {
        // Stopping after every test makes the next startTwitter create a new server on a new port
        // and reset the properties.
        if (twitter != null) {
            twitter.stop(0);
            twitter = null;
        }
    }
}

/*
 * Runs the OAuth sign-in in two background steps that share the requestToken field. onCreate gets
 * a request token and loads Twitter's authentication page in a WebView. When the page sends the
 * WebView to the callback URL, onCallback trades the verifier for an access token, looks up the
 * user's name, stores the token and secret, and returns them as the activity result. On any
 * failure, fail() sends an analytics event, shows a toast and finishes with RESULT_CANCELED.
 */
package com.zalbeVio.utils.http;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalbeVio.R;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.utils.GATrackingFragmentActivity;
import com.zalbeVio.utils.Log;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in with Twitter through its OAuth pages in a WebView. The result carries the user's
 * handle, token, full name and id; the token and its secret are kept for TwitterPost.
 */
public class TwitterConnect extends GATrackingFragmentActivity {

    /**
     * These keys are package-private so that TwitterPost reads the token and secret saved here.
     */
    static final String PREFS_TWITTER_TOKEN = ".prefs_twitter_token";
    static final String PREFS_TWITTER_TOKEN_SECRET = ".prefs_twitter_token_secret";
    /**
     * Requesting the token with this callback makes Twitter send the browser to this custom
     * scheme, and the WebView client catches it there.
     */
    private static final String CALLBACK_URL = "zalbevio-twitter://callback";

    private Twitter twitter;
    private RequestToken requestToken;

    /**
     * Forgets the Twitter session kept on this device.
     */
    public static void signOut() {
        // Only the two stored preferences are removed; the shown code sends nothing to Twitter.
        SharedPreferencesHelper.removeSharedPreference(PREFS_TWITTER_TOKEN);
        SharedPreferencesHelper.removeSharedPreference(PREFS_TWITTER_TOKEN_SECRET);
    }

    static Twitter newTwitter(android.content.Context context) {
        Twitter twitter = new TwitterFactory().getInstance();
        // The consumer key and secret come from string resources. Each call builds a fresh client,
        // so TwitterConnect and TwitterPost share no client state, only the stored preferences.
        twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret));
        return twitter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the custom-scheme URL. Every other
                // URL, including Twitter's own pages, loads normally.
                if (url.startsWith(CALLBACK_URL)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        twitter = newTwitter(this);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // This is a network call, so it runs off the main thread. The token is kept in
                    // a field because onCallback needs it to get the access token.
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    return requestToken.getAuthenticationURL();
                } catch (Exception e) {
                    Log.d("Twitter request token failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String authenticationUrl) {
                if (authenticationUrl == null) {
                    // fail() finishes the activity, so the WebView never shows a page.
                    fail();
                } else {
                    webView.loadUrl(authenticationUrl);
                }
            }
        }.execute();
    }

    /**
     * Twitter's answer: the verifier of the user's consent, or "denied".
     */
    void onCallback(Uri callback) {
        final String verifier = callback.getQueryParameter("oauth_verifier");
        // A denied request has no oauth_verifier, so it ends here with the same toast and
        // cancelled result as an error.
        if (verifier == null) {
            fail();
            return;
        }
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    // This extra network call fetches the display name. If it throws, nothing is
                    // saved, because the preferences are written only after it.
                    String fullName = twitter.showUser(accessToken.getUserId()).getName();
                    SharedPreferencesHelper.saveStringPreference(PREFS_TWITTER_TOKEN, accessToken.getToken());
                    SharedPreferencesHelper.saveStringPreference(PREFS_TWITTER_TOKEN_SECRET, accessToken.getTokenSecret());
                    Intent data = new Intent();
                    data.putExtra(".twitter_handle_sp", accessToken.getScreenName());
                    data.putExtra(".twitter_token", accessToken.getToken());
                    data.putExtra(".twitter_full_name", fullName);
                    // getUserId returns a long, so the id extra is stored as a long.
                    data.putExtra(".twitter_id", accessToken.getUserId());
                    return data;
                } catch (Exception e) {
                    Log.d("Twitter access token failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent data) {
                if (data == null) {
                    fail();
                } else {
                    // TwitterPost waits for RESULT_OK before it posts.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }.execute();
    }

    private void fail() {
        GoogleAnalyticsHelper.sendTwitterLoginErrorEvent(this);
        Toast.makeText(this, R.string.error_logging_in, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}

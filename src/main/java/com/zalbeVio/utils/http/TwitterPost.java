/*
 * Checks the stored Twitter token first. If the token is empty, it starts TwitterConnect for a
 * result and posts only on RESULT_OK; otherwise it posts at once. Posting builds a client from the
 * stored token and secret on a background task and attaches the image when its path names an
 * existing file. It then finishes with a success or failure toast, and the activity sets no layout
 * of its own.
 */
package com.zalbeVio.utils.http;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalbeVio.R;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.utils.GATrackingFragmentActivity;
import com.zalbeVio.utils.Log;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * Tweets the message, with the image when one is given, as the Twitter user signed in through
 * TwitterConnect; without one, TwitterConnect signs in first.
 */
public class TwitterPost extends GATrackingFragmentActivity {

    public static final String EXTRA_MESSAGE = ".http.extra.key.tweet.message";
    public static final String EXTRA_IMAGE = ".http.extra.key.tweet.image";
    /**
     * Request codes for AppCompat activities must fit in the lower 16 bits, and 46563 is below
     * 65536.
     */
    private static final int SIGN_IN = 46563;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the token is checked. TextUtils.isEmpty treats both null and "" as signed out.
        if (TextUtils.isEmpty(SharedPreferencesHelper.getStringPreference(TwitterConnect.PREFS_TWITTER_TOKEN))) {
            startActivityForResult(new Intent(this, TwitterConnect.class), SIGN_IN);
        } else {
            post();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN) {
            if (resultCode == RESULT_OK) {
                post();
            } else {
                // A cancelled or failed sign-in closes this screen with no toast of its own.
                finish();
            }
        }
    }

    private void post() {
        final String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        final String image = getIntent().getStringExtra(EXTRA_IMAGE);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Twitter twitter = TwitterConnect.newTwitter(TwitterPost.this);
                    twitter.setOAuthAccessToken(new AccessToken(
                            SharedPreferencesHelper.getStringPreference(TwitterConnect.PREFS_TWITTER_TOKEN),
                            SharedPreferencesHelper.getStringPreference(TwitterConnect.PREFS_TWITTER_TOKEN_SECRET)));
                    StatusUpdate update = new StatusUpdate(message);
                    // An image path that is null, empty or not an existing file posts the text
                    // alone instead of failing.
                    if (!TextUtils.isEmpty(image) && new File(image).exists()) {
                        update.setMedia(new File(image));
                    }
                    twitter.updateStatus(update);
                    return true;
                } catch (Exception e) {
                    Log.d("Tweet failed", e);
                    // Any exception, including a token Twitter rejects, ends in the failure toast,
                    // and the stored token is kept.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean posted) {
                // onPostExecute runs on the main thread, so the toast and finish happen there.
                Toast.makeText(TwitterPost.this, posted ? R.string.success : R.string.unable_to_share_zalbevio, Toast.LENGTH_SHORT).show();
                finish();
            }
        }.execute();
    }
}

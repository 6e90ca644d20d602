/*
 * Shares a video to Twitter with no layout of its own: it reads the file path from the launching
 * intent, uploads through ZalbeVioAPI.sharedVideos and reads a "path" string from the JSON reply.
 * With the Twitter app installed it sends that path and a thumbnail straight to Twitter's send
 * activity; otherwise it opens the in-app TwitterPost screen with the same text and thumbnail
 * path. An empty reply, a parse error or a failed request shows a toast, and the listener's
 * onFinish closes the activity.
 */
package com.zalbeVio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingActivity;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.http.TwitterPost;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareToTwitter extends GATrackingActivity {

    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";

    private static final String KEY_PATH = "path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The path comes from the ShareHelper.INTENT_EXTRA_FILE extra; the two log lines separate
        // a wrong path from a missing file.
        final String filePathToShareToTwitter = getFile();
        Log.d("video file : " + filePathToShareToTwitter);
        Log.d("exists : " + new File(filePathToShareToTwitter).exists());

        ZalbeVioAPI.sharedVideos(ShareToTwitter.this, filePathToShareToTwitter, getString(R.string.powered_by_zalbevio), new ZalbeVioAPI.OnResultListener() {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
                // Looked up before parsing; it is null when no Twitter activity accepts text/plain
                // sends.
                String twitterActivityName = getTwitterActivityName(ShareToTwitter.this);

                if (responseBody != null) {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException when the key is absent, which ends in the
                        // error toast below.
                        String path = jsonObject.getString(KEY_PATH);

                        if (Common.isPackageInstalled(getApplicationContext(), TWITTER_PACKAGE_NAME)) {
                            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                            // An explicit component plus package targets the Twitter app directly,
                            // with no chooser shown.
                            twitterIntent.setComponent(new ComponentName(TWITTER_PACKAGE_NAME, twitterActivityName));
                            twitterIntent.setPackage(TWITTER_PACKAGE_NAME);
                            twitterIntent.setType("image/jpeg");
                            twitterIntent.putExtra(Intent.EXTRA_TEXT, path);
                            // The thumbnail is exposed as a FileProvider content URI; the read
                            // grant on the next line lets Twitter open it.
                            twitterIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareToTwitter.this, Constants.GENERIC_PROVIDER, new File(FileUtils.getApiThumbnail(ShareToTwitter.this, filePathToShareToTwitter))));
                            twitterIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(twitterIntent);
                        } else {
                            Intent tweetIntent = new Intent(ShareToTwitter.this, TwitterPost.class);
                            tweetIntent.putExtra(TwitterPost.EXTRA_MESSAGE, path);
                            tweetIntent.putExtra(TwitterPost.EXTRA_IMAGE, FileUtils.getApiThumbnail(ShareToTwitter.this, filePathToShareToTwitter));
                            startActivity(tweetIntent);
                        }
                    } catch (JSONException e) {
                        Log.d("could not parse json", e);
                        performIfError();
                    }
                } else {
                    performIfError();
                }
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody, Throwable error) {
                performIfError();
            }

            @Override
            public void onFinish() {
                ShareToTwitter.this.finish();
            }

            private void performIfError() {
                Toast.makeText(ShareToTwitter.this, getString(R.string.unable_to_share_zalbevio), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    /**
     * Queries every activity accepting a text/plain ACTION_SEND and returns the first whose
     * package is Twitter's, or null if none match.
     */
    private String getTwitterActivityName(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        for (ResolveInfo ri : resInfo) {
            if (ri.activityInfo.packageName.equals(TWITTER_PACKAGE_NAME)) {
                return ri.activityInfo.name;
            }
        }
        return null;
    }

    private String getFile() {
        return getIntent().getStringExtra(ShareHelper.INTENT_EXTRA_FILE);
    }

}

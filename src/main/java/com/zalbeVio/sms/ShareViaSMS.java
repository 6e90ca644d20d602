/*
 * Base activity that shares a video to one messaging app. The file path arrives in the launching
 * intent and is reported through ZalbeVioAPI.sharedVideos. The JSON reply's "path" value becomes
 * the message text. On success it finds which activity of the target package accepts a text/plain
 * ACTION_SEND, then starts an explicit send intent aimed at it. The overridable setIntentType and
 * setIntentExtraStream supply that intent's type and attachment. Subclasses only name the package,
 * errors end in a long toast, and the listener's onFinish closes the activity.
 */
package com.zalbeVio.sms;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingActivity;
import com.zalbeVio.utils.Log;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ShareViaSMS extends GATrackingActivity {

    /**
     * Key of the reply field whose string goes into EXTRA_TEXT; a reply without it raises
     * JSONException and shows the error toast.
     */
    private static final String KEY_PATH = "path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the ShareHelper.INTENT_EXTRA_FILE extra; the same path feeds both the API call
        // and the attachment step.
        final String filePathToShare = getFile();

        Log.d("video file : " + filePathToShare);
        Log.d("exists : " + new File(filePathToShare).exists());

        ZalbeVioAPI.sharedVideos(this, filePathToShare, getString(R.string.powered_by_zalbevio), new ZalbeVioAPI.OnResultListener() {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
                // Resolved before parsing; it is null when the package has no matching activity,
                // which is routed to the error toast below.
                String shareActivityName = getShareActivityName(ShareViaSMS.this);
                if (responseBody != null) {
                    String responseString = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String path = jsonObject.getString(KEY_PATH);

                        // When the package is not installed, neither branch runs: nothing is
                        // started and no toast appears.
                        if (Common.isPackageInstalled(getApplicationContext(), getShareApplicationPackageName())) {
                            final String packageName = getShareApplicationPackageName();

                            Log.d("PackageName: " + packageName);
                            Log.d("ActivityName: " + shareActivityName);

                            if ((packageName == null) || (shareActivityName == null)) {
                                performIfError();
                            } else {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // Setting both component and package makes the intent explicit, so
                                // no chooser appears and only that activity can receive it.
                                shareIntent.setComponent(new ComponentName(getShareApplicationPackageName(), shareActivityName));
                                shareIntent.setPackage(getShareApplicationPackageName());
                                // Type and stream come from overridable hooks, so subclasses
                                // decide whether an image goes with the text.
                                setIntentType(shareIntent);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, path);
                                setIntentExtraStream(shareIntent, filePathToShare);
                                startActivity(shareIntent);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("could not parse json", e);

                        performIfError();
                    }
                } else {
                    Log.d("ResponseBody is null!");

                    performIfError();
                }
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody, Throwable error) {
                Log.d("Share: onFailure");
                performIfError();
            }

            @Override
            public void onFinish() {
                finish();
            }

            private void performIfError() {
                Toast.makeText(ShareViaSMS.this, getString(R.string.unable_to_share_zalbevio), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(getApplication());
    }

    /**
     * Scans every activity that answers a text/plain ACTION_SEND and returns the class name of the
     * first one in the target package, or null if there is none. The query always uses text/plain,
     * even for subclasses that send image/jpeg.
     */
    private String getShareActivityName(Activity context) {
        PackageManager pm = context.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

        for (ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;
            if (packageName.equals(getShareApplicationPackageName())) {
                return ri.activityInfo.name;
            }
        }

        return null;
    }

    protected abstract String getShareApplicationPackageName();

    private String getFile() {
        return getIntent().getStringExtra(ShareHelper.INTENT_EXTRA_FILE);
    }

    /**
     * The default type is an image, matching the thumbnail URI added by setIntentExtraStream;
     * text-only subclasses override both hooks.
     */
    protected void setIntentType(Intent shareIntent) {
        shareIntent.setType("image/jpeg");
    }

    /**
     * Wraps the file that FileUtils.getApiThumbnail returns for the shared path in a content URI
     * from the FileProvider with authority Constants.GENERIC_PROVIDER. The read-grant flag lets
     * the receiving app open that URI.
     */
    protected void setIntentExtraStream(Intent shareIntent, final String filePathToShare) {
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(ShareViaSMS.this, Constants.GENERIC_PROVIDER, new File(FileUtils.getApiThumbnail(ShareViaSMS.this, filePathToShare))));
    }

}

/*
 * Hosts the home dashboard: a tabbed pager sized by the cached profile's corporate gallery count,
 * plus shoot, speak, share and settings buttons. onCreate binds the views and fills the pager,
 * then refreshes the title and pages again once the profile request finishes. onResume resets the
 * badge and, when Home was launched with a Uri under /api/v1/videos, fetches that video's JSON and
 * passes it to DownloadSP. DownloadSP downloads the file, compares its MD5 with the video's
 * fingerprint and saves it unless that hash is already stored. onDestroy empties the cache
 * directory.
 */
package com.zalbeVio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.appevents.AppEventsLogger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalbeVio.events.BusProvider;
import com.zalbeVio.events.UpdateSPOTSEvent;
import com.zalbeVio.events.UpdatedUserProfileEvent;
import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.gson.MyGson;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.GCMHelper;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.intro.IntroActivity;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.models.Video;
import com.zalbeVio.models.enums.UserType;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.MD5;
import com.zalbeVio.utils.Result;
import com.zalbeVio.utils.http.HttpAsyncClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class Home extends BaseShootSpeakShareActivity {

    /**
     * Request code for the sign-out screen; onActivityResult finishes Home and opens the intro
     * only when this code comes back with RESULT_OK.
     */
    public static final int SIGNING_OUT = 6756;

    private HomePagerAdapter pagerAdapter;
    /**
     * Opens Home and finishes the caller; the transition override follows finish so Home enters
     * with no animation while the caller leaves with the slide-up animation.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, Home.class);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, R.anim.splash_slide_up);
    }

    /**
     * Same as start(Activity) but carries a Uri as the intent data, which onResume reads to save
     * the referenced video.
     */
    public static void start(Activity activity, Uri data) {
        Intent intent = new Intent(activity, Home.class);
        intent.setData(data);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, R.anim.splash_slide_up);
    }

    @InjectView(R.id.home_pager)
    ViewPager viewPager;

    @InjectView(R.id.home_pager_title_strip)
    PagerTabStrip pagerTitleStrip;

    protected PlayVideo playVideoFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        SyncService.startSync(this);
        // Must follow setContentView so the views exist, and precede setAdapter because viewPager
        // is only filled here.
        ButterKnife.inject(this);
        // The page count starts from the cached gallery count; updateUI replaces it each time it
        // runs.
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this,
                UserProfile.getCorporateGalleriesCount());
        viewPager.setAdapter(pagerAdapter);
        updateUI();

        pagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.blue_color));

        LinearLayout shootButton = (LinearLayout) findViewById(R.id.home_shoot_button);
        setShootButtonClickListener(shootButton);

        LinearLayout speakButton = (LinearLayout) findViewById(R.id.home_speak_button);
        setSpeakButtonClickListener(speakButton);

        LinearLayout shareButton = (LinearLayout) findViewById(R.id.home_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With no cached profile, userType stays null and the share gallery name is chosen
                // for a null type.
                UserProfile userProfile = UserProfile.getFromCache();
                UserType userType = null;
                if (userProfile != null) {
                    userType = userProfile.getType();
                }
                Gallery.start(Home.this, Common.getShareGalleryName(Home.this, userType));
            }
        });

        GCMHelper.init(this);

        // Only onFinish acts, so the title and pages refresh whether the request succeeded or
        // failed; the response body is ignored and updateUI reads the profile from the cache.
        ZalbeVioAPI.getUserProfile(this, new ZalbeVioAPI.OnResultListener() {

            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
            }

            @Override
            public void onFinish() {
                updateUI();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reset the badge count
        ZalbeVioAPI.resetBadgeCount(getApplicationContext());
        // if there any uids already stored
        if (SharedPreferencesHelper.getSharedPreferences().contains(Constants.PREFS_SP_UID)) {
            Log.d("Removing uid prefs");
            SharedPreferencesHelper.removeSharedPreference(Constants.PREFS_SP_UID);
        }
        // process the url the activity was opened with
        Uri data = this.getIntent().getData();
        if (data != null) {
            final String path = data.getPath();
            // Clearing the intent data makes the Uri handled once; a later resume of the same
            // intent skips this block.
            this.getIntent().setData(null);
            // Only paths under the API videos prefix are followed and a path with a .. segment is
            // skipped; the path is appended to the server base URL for the request.
            if (path.startsWith("/api/v1/videos") && !data.getPathSegments().contains("..")) {
                if (ZalbeVioAPI.isLoggedIn()) {
                    // save speaking photo
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.saving));
                    // This dialog belongs to the JSON request and is dismissed in both callbacks;
                    // the file download that follows shows its own dialog in DownloadSP.
                    HttpAsyncClient.get(this,
                                        ZalbeVioAPI.getServer() + path, new RequestParams(),
                                        ZalbeVioAPI.getHeadersWithAuth(), progressDialog,
                                        true, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = null;
                            if (responseBody != null) {
                                response = new String(responseBody);
                            }
                            Log.d("Success Response is : " + response);
                            Video video = MyGson.get().fromJson(response, Video.class);
                            // save speaking photo
                            saveZalbeVio(video);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                Throwable error) {
                            String response = null;
                            if (responseBody != null) {
                                response = new String(responseBody);
                            }
                            Log.d("Error Response is : " + response);
                            progressDialog.dismiss();
                        }
                    });
                } else {
                    AlertDialogHelper.showAlertDialog(this, getString(R.string.error),
                                                      getString(R.string.login_before_save), true);
                }
            }
        }
        // Both events are posted on every resume, whether or not a video Uri was handled.
        BusProvider.sharedInstance().post(new UpdateSPOTSEvent());
        BusProvider.sharedInstance().post(new UpdatedUserProfileEvent());
        AppEventsLogger.activateApp(getApplication());
    }

    /**
     * Downloads a video's file off the UI thread and decides by MD5 whether to record it;
     * onPostExecute toasts whichever message download left in the Result.
     */
    private class DownloadSP extends AsyncTask<Void, Void, Result> {

        private final Video video;

        private ProgressDialog progressDialog;

        DownloadSP(Video video) {
            this.video = video;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Home.this);
            progressDialog.setMessage(getString(R.string.saving));
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Result doInBackground(Void... args) {
            return download();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Shown for success and failure alike, since download sets errorDialogMessage to the
            // success, duplicate or error string.
            Toast.makeText(Home.this, result.errorDialogMessage, Toast.LENGTH_LONG).show();
        }

        private Result download() {
            // Starts as failure with the generic error message; only a matching hash with no
            // existing entry turns it into success.
            Result result = new Result();
            result.isSuccess = false;
            result.errorDialogMessage = getString(R.string.error_saving_zalbevio);
            // The target path is built before any request; the unique identifier in the name keeps
            // each download in its own file.
            File spFile = new File(FileUtils.getFilePath(Home.this,
                                                         Constants.VIDEO_FILE_NAME
                                                                 + FileUtils.getFileUniqueIdentifier()
                                                                 + Constants.VIDEO_FILE_EXTENSION));
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(video.getVideoUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returning here still runs the finally block, and the MD5 check below is
                    // skipped, so the generic error message is shown.
                    return result;
                }

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(spFile);

                // Copies in 4 KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.d(e);
            } finally {
                FileUtils.close(input);
                FileUtils.close(output);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Verify MD5
            final String md5 = MD5.calculateMD5(spFile);
            final DBHelper dbHelper = new DBHelper(Home.this);
            dbHelper.open();
            // A hash already in the database counts as a duplicate and nothing is saved, even when
            // it matches the fingerprint.
            if (dbHelper.isSPExists(md5)) {
                result.errorDialogMessage = getString(R.string.sp_already_exists);
            } else {
                if (md5 != null && !TextUtils.isEmpty(md5)) {
                    // Example: if the file's MD5 equals video.getAttachmentFingerprint(), the file
                    // is saved with the video's creation time in milliseconds and the success
                    // message is set; any other hash leaves the generic error message.
                    boolean isShasumEquals = md5.equals(video.getAttachmentFingerprint());
                    Long timeStamp = video.getCreatedAt().getTime();
                    if (isShasumEquals) {
                        ZalbeVio.save(spFile, timeStamp, Home.this, dbHelper);
                        result.isSuccess = true;
                        result.errorDialogMessage = getString(R.string.success_saving_zalbevio);
                    }
                }
            }
            // Closed after the duplicate check and any save have used it.
            dbHelper.close();
            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SIGNING_OUT:
                    finish();
                    IntroActivity.start(this);
                    break;

                default:
                    break;
            }
        }
    }

    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    void updateUI() {
        UserProfile userProfile = UserProfile.getFromCache();
        if (userProfile != null && !TextUtils.isEmpty(userProfile.getFirstName())) {
            setTitle(userProfile.getFirstName() + "'s " + getString(R.string.dashboard));
        } else {
            setTitle(getString(R.string.dashboard));
        }
        pagerAdapter.setCorporateGalleriesCount(UserProfile.getCorporateGalleriesCount());
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each destroy empties the app's cache directory through trimCache.
        trimCache(this);
    }

    @OnClick(R.id.home_settings_button)
        void showSettings(View v) {
            Settings.start(this, true);
    }

    /**
     * Any exception while deleting is logged and not rethrown, so onDestroy continues.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.d("Error clearing cache", e);
        }
    }

    /**
     * Depth-first: children are handled before the directory itself. A file is deleted; null
     * returns false. The first child that returns false stops the walk.
     */
    public static boolean deleteDir(File dir) {
        boolean result = false;
        boolean success = false;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                success = deleteDir(new File(dir, child));
                if (!success) {
                    return result;
                }
            }
            // Example: for a directory holding a.txt and sub/b.txt, b.txt and sub are removed
            // before the directory itself; if sub fails to delete, the walk stops and the
            // directory and any remaining siblings stay.
            result = dir.delete();
        } else if (dir != null) {
            result = dir.delete();
        }
        return result;
    }

    @Override
    protected void onPause() {
        BusProvider.sharedInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first stops and closes a shown PlayVideo fragment; only when none is added does the
        // activity handle back normally.
        if (playVideoFragment != null && playVideoFragment.isAdded()) {
            playVideoFragment.stopPlayback();
            PlayVideo.finish(playVideoFragment);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from the HTTP success callback once the video JSON is parsed; the task then runs its
     * download on a background thread.
     */
    private void saveZalbeVio(Video video) {
        new DownloadSP(video).execute();
    }
}

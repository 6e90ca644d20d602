/*
 * Shows a preview taken from a video file and at once opens a share flow for it, given the file
 * path as an intent extra. Callers may register a Runnable through startWithRunnableOnFinish; it
 * is kept in a static field shared by every instance and run after the share result arrives and
 * this activity has finished.
 */
package com.zalbeVio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.helpers.PhotoHelper;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.GATrackingActivity;

public class ShareActivity extends GATrackingActivity {

    private static final String EXTRA_SHARE_FILE_PATH = ShareActivity.class.getCanonicalName() + ".share_file_path";

    private String filePath;

    private ImageView imageView;

    /**
     * Static, so it outlives the launching activity; each start call overwrites it, and start
     * passes null, clearing any earlier runnable.
     */
    private static Runnable runnableOnFinish;

    public static void start(Activity activity, String fileToShare) {
        startWithRunnableOnFinish(activity, fileToShare, null);
    }

    public static void startWithRunnableOnFinish(Activity activity, String fileToShare, Runnable runnable) {
        Intent intent = new Intent(activity, ShareActivity.class);
        runnableOnFinish = runnable;
        intent.putExtra(EXTRA_SHARE_FILE_PATH, fileToShare);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    private void initUI() {
        filePath = getIntent().getStringExtra(EXTRA_SHARE_FILE_PATH);

        // An empty or missing path shows an error dialog and no share is started.
        if (TextUtils.isEmpty(filePath)) {
            AlertDialogHelper.showAlertDialog(ShareActivity.this, getString(R.string.error),
                    getString(R.string.video_file_not_found), true);
        } else {
            imageView = (ImageView) findViewById(R.id.share_activity_imageview);

            PhotoHelper.setImageBackgroundFromVideo(this, imageView, filePath);
            // The share result is expected back in onActivityResult under
            // ShareHelper.REQUEST_CODE_ONACTIVITY_RESULT.
            ShareHelper.startVideoShareFromFile(this, filePath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only the share chooser's request code is handled. It finishes this activity first and
            // then runs the stored runnable. Other results are ignored.
            case ShareHelper.REQUEST_CODE_ONACTIVITY_RESULT:
                finish();
                if (runnableOnFinish != null) {
                    runnableOnFinish.run();
                }
                break;
        }
    }

}

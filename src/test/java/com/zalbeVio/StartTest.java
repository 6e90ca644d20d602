/*
 * Robolectric tests of the app's first start and the pieces it leans on: the splash on a fresh
 * install and again with a stored session, the storage permission being refused, encoding and
 * saving before any ffmpeg is installed, and the Otto bus handing a background post to the main
 * thread. Each test starts an activity or calls a helper through AppTest, waits for it to finish,
 * and then checks files, database rows, toasts or the next activity.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.intro.IntroActivity;
import com.zalbeVio.utils.MD5;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.zalbeVio.events.BusProvider;
import com.zalbeVio.events.UpdateSPOTSEvent;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.models.SampleVideo;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.nativeCodeHelper.FFMPEG_Helper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import java.io.File;

public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesWatermarksEncodesTheSampleAndOpensTheIntro() throws Exception {
        // The splash is expected to finish by itself, and with no auth token saved yet the next
        // screen must be the intro.
        final Splash splash = start(Splash.class);
        waitFor(() -> splash.isFinishing());
        next(splash, IntroActivity.class);

        // The copied watermarks are compared by MD5 with digests kept in string resources, so a
        // truncated or altered copy fails here.
        assertEquals(splash.getString(R.string.watermark_md5), MD5.calculateMD5(new File(filesDir(), "watermark.png")));
        assertEquals(splash.getString(R.string.watermark_big_md5), MD5.calculateMD5(new File(filesDir(), "watermark_big.png")));
        DBHelper db = new DBHelper(splash);
        db.open();
        // Exactly one fingerprint in the sync list means the encoded sample was saved once and
        // only once.
        assertEquals(1, db.getSyncShas().size());
        db.close();
        assertTrue(new File(splash.getExternalFilesDir(null), "sample.mp4").length() > 0);

        // The next start, with a session stored, goes to Home.
        SharedPreferencesHelper.saveStringPreference(Constants.PREFS_SP_AUTH_TOKEN, "token");
        SharedPreferencesHelper.saveStringPreference(Constants.PREFS_SP_EMAIL, "ann@example.test");
        // The second start runs on the files and database left by the first, so only the saved
        // token and email decide that it goes to Home.
        final Splash again = start(Splash.class);
        waitFor(again::isFinishing);
        next(again, Home.class);
    }

    @Test
    public void storageIsAskedForAndTheSplashClosesWhenRefused() throws Exception {
        // With the permission denied and a rationale requested, the splash is expected to explain
        // itself in a dialog whose message is the storage request string.
        shadowOf(application()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(application().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        final Splash splash = start(Splash.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(splash.getString(R.string.storage_permission_request_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining must close the splash with the deny toast, and before any watermark is copied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(splash::isFinishing);
        assertEquals(splash.getString(R.string.storage_permission_deny), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(filesDir(), "watermark.png").exists());
    }

    @Test
    public void withoutFfmpegNoVideoIsMadeAndNothingIsSaved() throws Exception {
        Context context = application();
        File out = new File(context.getExternalFilesDir(null), "sample.mp4");
        // No ffmpeg is installed in this test, so encoding the sample must report failure.
        assertFalse(new FFMPEG_Helper(context).encodeAssetVideo("sample.mp4", out.getAbsolutePath(),
                new SampleVideo(SampleVideo.AspectRatio.TwoByThree, 320)));
        DBHelper db = new DBHelper(context);
        db.open();
        // Saving the output that was never written must also return false.
        assertFalse(ZalbeVio.save(out, 0L, context, db));
        db.close();
    }

    @Test
    public void busDeliversABackgroundPostOnTheMainThread() throws Exception {
        final List<Thread> deliveredOn = new ArrayList<>();
        // Otto finds the handler by its @Subscribe annotation and its parameter type, so only
        // UpdateSPOTSEvent posts reach it.
        Object subscriber = new Object() {
            @Subscribe
            public void onUpdate(UpdateSPOTSEvent event) {
                deliveredOn.add(Thread.currentThread());
            }
        };
        BusProvider.sharedInstance().register(subscriber);
        Thread background = new Thread(() -> BusProvider.sharedInstance().post(new UpdateSPOTSEvent()));
        background.start();
        // Joining makes sure post has returned before the wait, so a delivery can only be pending
        // on the main looper.
        background.join();
        waitFor(() -> !deliveredOn.isEmpty());
        // The handler must have run on the main looper's thread, not on the posting thread.
        assertEquals(Looper.getMainLooper().getThread(), deliveredOn.get(0));
        // The bus is shared, so the subscriber is removed to keep it from receiving later tests'
        // events.
        BusProvider.sharedInstance().unregister(subscriber);
    }
}

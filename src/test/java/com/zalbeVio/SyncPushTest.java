/*
 * Tests of the sync between the device database and the user's personal gallery on the backend, of
 * the settings and network state that skip it, of the broadcasts that start it, and of push
 * registration, notifications and the badge. Server state is set up and read directly through
 * backend.store, and device state through DBHelper. Each test video is a one-second ffmpeg clip in
 * its own colour, so every file has its own MD5 fingerprint, and the sync is judged by comparing
 * these fingerprints on both sides.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalbeVio.gcm.GcmMessageHandler;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.GCMHelper;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.utils.MD5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/**
 * Every test in this class runs with Robolectric's native graphics mode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncPushTest extends AppTest {

    @Test
    public void syncLeavesDeviceAndPersonalGalleryWithTheSameVideos() throws Exception {
        installFfmpeg();
        // The nano-time part keeps the address unique across runs, since the backend refuses an
        // email that is already taken.
        Store.User user = newUser("syn" + System.nanoTime() + "@example.test", "secret1");
        // The backend's sync and multi-destroy routes reject a FreeUser with 403, so the account
        // is raised before syncing.
        user.type = "ProUser";
        Store.Gallery mine = newGallery(user, "Mine", "personal");
        Home home = signIn(user.email, "secret1");
        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_MY_GALLERY, true);
        // Turning off the Wi-Fi-only rule keeps the test's network state from skipping the sync.
        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_ONLY_WIFI, false);

        File onBoth = video(home, "blue");
        File serverOnly = new File(home.getCacheDir(), "green.mp4");
        make(serverOnly, "color=c=green:s=160x120:d=1", "-c:v", "libopenh264");
        File alsoServerOnly = make(new File(home.getCacheDir(), "cyan.mp4"), "color=c=cyan:s=160x120:d=1", "-c:v", "libopenh264");
        // Whatever this call adds is moved out of the gallery on the next line, so it must appear
        // in neither fingerprint list at the end.
        upload(home, mine.id, "", "");
        backend.store.videos.get(backend.store.videos.size() - 1).galleryId = "elsewhere";
        com.zalbeVio.http.ZalbeVioAPI.uploadToMyGallery(home, onBoth.getAbsolutePath(), null);
        upload(home, mine.id, serverOnly, "", "");
        upload(home, mine.id, alsoServerOnly, "", "");
        // The three gallery videos are onBoth, green and cyan; the wait covers uploads that finish
        // in the background.
        waitFor(() -> backend.store.videos.stream().filter(v -> v.galleryId.equals(mine.id)).count() == 3);

        File deviceOnly = video(home, "red");
        File deletedOnServer = video(home, "yellow");
        // A fingerprint in deletedFingerprints is answered with "remove" by the backend's sync, so
        // this file must be deleted from the device.
        mine.deletedFingerprints.add(MD5.calculateMD5(deletedOnServer));
        File deletedOnDevice = video(home, "white");
        // This video is on the server but is marked deleted on the device below, so it must
        // disappear from the server too.
        upload(home, mine.id, deletedOnDevice, "", "");
        DBHelper db = new DBHelper(home);
        db.open();
        for (File file : new File[]{onBoth, deviceOnly, deletedOnServer, deletedOnDevice}) ZalbeVio.save(file, 1000L, home, db);
        db.tempDelete(db.getSPByFingerPrint(MD5.calculateMD5(deletedOnDevice)).getId());
        db.close();
        // This is the flag the next test waits for once existing files have been imported; it is
        // set here beforehand, so the device list is made only of the rows saved above.
        SharedPreferencesHelper.saveBooleanPreference(".prefs_sp_to_db", true);

        Robolectric.buildService(SyncService.class).create();

        // Traced: the device keeps onBoth and uploads deviceOnly, the server keeps onBoth and
        // sends green and cyan down, yellow is removed from the device and white from the server,
        // which leaves these four on each side.
        final List<String> expected = List.of(MD5.calculateMD5(onBoth), MD5.calculateMD5(deviceOnly),
                MD5.calculateMD5(serverOnly), MD5.calculateMD5(alsoServerOnly));
        // Requiring a size of four along with containsAll rules out leftovers such as white, and
        // duplicates.
        waitFor(() -> fingerprints(mine).containsAll(expected) && fingerprints(mine).size() == 4);
        waitFor(() -> deviceFingerprints(home).containsAll(expected) && deviceFingerprints(home).size() == 4);
        assertFalse(deletedOnServer.exists());
        // Each download has a file of its own.
        db.open();
        android.database.Cursor rows = db.getAllExceptDelete();
        while (rows.moveToNext()) {
            assertEquals(rows.getString(rows.getColumnIndex(DBHelper.KEY_FINGERPRINT)),
                    MD5.calculateMD5(new File(rows.getString(rows.getColumnIndex(DBHelper.KEY_FILE_PATH)))));
        }
        rows.close();
        db.close();
    }

    @Test
    public void syncIsSkippedWhenOffOrWithoutWifiButExistingVideosAreImported() throws Exception {
        installFfmpeg();
        Context context = application();
        File existing = video(context, "red");
        // A file that only looks like a video has no duration: it is dropped, not imported.
        File notAVideo = make(new File(context.getExternalFilesDir(null), "zalbevio_still.mp4"), "color=c=red:s=160x120", "-frames:v", "1", "-f", "image2");
        // With sync off the service must still import existing files, and it must not stop itself
        // (see the check below).
        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_MY_GALLERY, false);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        final DBHelper db = new DBHelper(context);
        // The flag turning true is the sign that the import is done.
        waitFor(() -> SharedPreferencesHelper.getBooleanPreference(".prefs_sp_to_db", false));
        db.open();
        assertTrue(db.isSPExists(MD5.calculateMD5(existing)));
        db.close();
        assertFalse(notAVideo.exists());
        assertFalse(shadowOf(service).isStoppedBySelf());

        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_MY_GALLERY, true);
        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SYNC_ONLY_WIFI, true);
        // The controller is built but not created yet, so the Wi-Fi state can be set before the
        // service's onCreate reads it.
        org.robolectric.android.controller.ServiceController<SyncService> onMobile = Robolectric.buildService(SyncService.class);
        ConnectivityManager connectivity = (ConnectivityManager) onMobile.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SyncService noWifi = onMobile.create().get();
        // With Wi-Fi disconnected and the Wi-Fi-only setting on, the service must stop itself.
        assertTrue(shadowOf(noWifi).isStoppedBySelf());
    }

    @Test
    public void bootAndNetworkBroadcastsStartTheSync() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION}) {
            application().sendBroadcast(new Intent(action));
            // Idling the main looper runs the receivers before the started services are read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getNextStartedService takes the entry off the queue, so each pass sees only the
            // start caused by its own broadcast.
            Intent started = shadowOf(application()).getNextStartedService();
            assertEquals(SyncIntentService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void pushRegistrationMessageAndBadge() throws Exception {
        Store.User user = newUser("pus" + System.nanoTime() + "@example.test", "secret1");
        final Home home = signIn(user.email, "secret1");
        // Signing in is expected to register for push by itself, and the backend must hold the
        // same registration id for this user.
        waitFor(GCMHelper::isRegisteredForPush);
        assertEquals(GCMHelper.getRegistrationId(home), backend.store.devices.stream()
                .filter(d -> d.userId == user.id).findFirst().get().registrationId);

        Intent message = new Intent(application(), GcmMessageHandler.class)
                .putExtra("alert", "Ann shared a video").putExtra("url", backend.url() + "/media/video.mp4").putExtra("badge", "3");
        // startCommand hands the message intent to the handler, which is what builds the
        // notification.
        Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the only notification so far, so index 0 is the one just posted.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ann shared a video", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PlayVideoScheme.class.getName(), opens.getComponent().getClassName());
        assertEquals(backend.url() + "/media/video.mp4", opens.getDataString());
        // The badge extra "3" must come out as an int badge-count broadcast of 3.
        assertEquals(3, lastBadge());

        // Setting the server's count first makes the reset visible: opening the player must bring
        // it back to 0 and broadcast 0.
        user.badge = 3;
        start(PlayVideoScheme.class, opens);
        waitFor(() -> user.badge == 0);
        assertEquals(0, lastBadge());

        // A message without a link is shown too, opening the player with nothing to play.
        Robolectric.buildService(GcmMessageHandler.class, new Intent(application(), GcmMessageHandler.class)
                .putExtra("alert", "Welcome")).create().startCommand(0, 2);
        Notification welcome = null;
        // There are several notifications by now, so the welcome one is found by its text.
        for (Notification shownNow : shadowOf(notifications).getAllNotifications()) {
            if ("Welcome".equals(shadowOf(shownNow).getContentText().toString())) welcome = shownNow;
        }
        assertEquals(null, shadowOf(welcome.contentIntent).getSavedIntent().getData());
    }

    /**
     * Scans every broadcast sent so far and keeps the badge_count of the last BADGE_COUNT_UPDATE,
     * or -1 if there was none or it had no count.
     */
    private static int lastBadge() {
        int badge = -1;
        for (Intent sent : shadowOf(application()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) badge = sent.getIntExtra("badge_count", -1);
        }
        return badge;
    }

    /**
     * A 160x120 clip at 15 fps in the given colour, with a 300 Hz tone; -shortest ends it at one
     * second, and -y overwrites an earlier file of the same colour.
     */
    private static File video(Context context, String colour) throws Exception {
        File file = new File(context.getExternalFilesDir(null), "zalbevio_" + colour + ".mp4");
        MediaFramework.run("-y", "-f", "lavfi", "-i", "color=c=" + colour + ":s=160x120:d=1:r=15", "-f", "lavfi",
                "-i", "sine=frequency=300:duration=1", "-shortest", "-c:v", "libopenh264", "-c:a", "aac", file.getAbsolutePath());
        return file;
    }

    private static List<String> fingerprints(Store.Gallery gallery) {
        List<String> list = new ArrayList<>();
        // The loop walks a copy of the server's video list, taken while the server may still be
        // changing it.
        for (Store.Video video : new ArrayList<>(backend.store.videos)) if (video.galleryId.equals(gallery.id)) list.add(video.fingerprint);
        return list;
    }

    /**
     * Opens and closes its own DBHelper on each call, so waitFor can poll it again and again.
     */
    private static List<String> deviceFingerprints(Context context) {
        DBHelper db = new DBHelper(context);
        db.open();
        List<String> list = db.getSyncShas();
        db.close();
        return list;
    }
}

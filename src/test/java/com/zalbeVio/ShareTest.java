/*
 * Drives the video-sharing screens under Robolectric, starting each test signed in as a fresh user
 * with ffmpeg installed. Clips are made on demand by video(). Fake receiving apps are registered
 * in the shadow package manager by installApp, so intent resolution can find them. Each test
 * starts an activity, acts on its views, and then checks what came out: the backend store, the
 * local DBHelper database, the intents that were started, toasts, dialogs, and files on disk. The
 * merge tests rely on the ffmpeg file in the app's files directory.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.GridView;

import com.zalbeVio.autocomplete.CustomAutoCompleteTextView;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.sms.ShareToMessagingApp;
import com.zalbeVio.utils.http.TwitterPost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import backend.Store;

/**
 * Native graphics gives bitmaps real pixels, which firstFrameColour needs to read a decoded
 * frame's centre colour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest {

    /**
     * A fresh backend user for each test; one test raises its type to ProUser before adding
     * galleries.
     */
    private Store.User user;
    /**
     * The Home activity reached by signing in, used as the Context for DBHelper and for the app's
     * file directories.
     */
    private Home home;

    @Before
    public void signedInWithFfmpeg() throws Exception {
        // Runs before sign-in so every test starts with ffmpeg in place; failedMergeSharesNothing
        // deletes that file to make a merge fail.
        installFfmpeg();
        // The nanoTime suffix gives each test its own address, so no two tests create the same
        // email.
        user = newUser("sha" + System.nanoTime() + "@example.test", "secret1");
        home = signIn(user.email, "secret1");
    }

    @Test
    public void shareScreenOffersTheAppsTargetsAndMailsTheVideo() throws Exception {
        // A text/plain handler in the messaging package and a video/mp4 handler in the mail
        // package, so the chooser has outside apps to list.
        installApp("com.android.mms", Intent.ACTION_SEND, "text/plain");
        installApp("com.google.android.gm", Intent.ACTION_SEND, "video/mp4");
        String video = video("red").getAbsolutePath();
        // Clears earlier starts so the chooser peeked below is the one this ShareActivity
        // launches.
        shadowOf(application()).clearNextStartedActivities();
        final ShareActivity share = start(ShareActivity.class, new Intent(application(), ShareActivity.class).putExtra("com.zalbeVio.ShareActivity.share_file_path", video));
        // The chooser may be started only after some work, so the test waits before reading it.
        waitFor(() -> shadowOf(share).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        StringBuilder targets = new StringBuilder();
        // Every initial intent must have an explicit component, because its class name is read
        // with no null check.
        for (Parcelable target : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent intent = (Intent) target;
            targets.append(intent.getComponent().getClassName()).append(' ');
            if ("com.google.android.gm".equals(intent.getPackage())) {
                // The mail app must get a content URI for the video, not a file path.
                assertEquals("content", ((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            }
        }
        // The four in-app targets must be offered; the names are joined with spaces so a plain
        // contains check finds each one.
        for (String target : new String[]{"ShareGallery", "SaveVideo", "ShareToTwitter", "ShareToMessagingApp"}) {
            assertTrue(targets.toString(), targets.toString().contains(target));
        }

        // With no file path extra, the activity shows the not-found alert instead of a chooser.
        ShareActivity nothing = start(ShareActivity.class);
        assertEquals(nothing.getString(R.string.video_file_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savingToTheCameraRollCopiesTheVideoToDcim() throws Exception {
        SaveVideo save = start(SaveVideo.class, new Intent(application(), SaveVideo.class).putExtra(ShareHelper.INTENT_EXTRA_FILE, video("red").getAbsolutePath()));
        // The copy is done while the activity starts: it is already finishing and the toast is up
        // when start returns.
        assertTrue(save.isFinishing());
        assertEquals(save.getString(R.string.saved_to_gallery_message), ShadowToast.getTextOfLatestToast());
        // Copies go into DCIM/ZalbeVio, and exactly one file is expected there, the copy of this
        // clip.
        File[] copies = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "ZalbeVio").listFiles();
        assertEquals(1, copies.length);
        // The media scanner is told of the copy by its file URI, the only kind it takes.
        Intent scan = null;
        // If several scan broadcasts were sent, the last one is kept.
        for (Intent sent : shadowOf(application()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) scan = sent;
        }
        // The scan must name the copy in DCIM, not the source clip.
        assertEquals(Uri.fromFile(copies[0]), scan.getData());
    }

    @Test
    public void smsAndTwitterSendTheUploadedVideosLink() throws Exception {
        installApp("com.android.mms", Intent.ACTION_SEND, "text/plain");
        String video = video("red").getAbsolutePath();
        final ShareToMessagingApp sms = start(ShareToMessagingApp.class, new Intent(application(), ShareToMessagingApp.class).putExtra(ShareHelper.INTENT_EXTRA_FILE, video));
        // The activity finishes only after uploading, so the test waits for that before reading
        // the message intent.
        waitFor(sms::isFinishing);
        Intent message = shadowOf(sms).getNextStartedActivity();
        String link = message.getStringExtra(Intent.EXTRA_TEXT);
        // The link is the backend URL plus "/s/" plus the id of the newest shared video, so the
        // upload must finish before the message is built.
        assertEquals(backend.url() + "/s/" + backend.store.sharedVideos.get(backend.store.sharedVideos.size() - 1).id, link);
        // The message is aimed at the one installed text/plain package rather than sent through a
        // chooser.
        assertEquals("com.android.mms", message.getPackage());

        final ShareToTwitter twitter = start(ShareToTwitter.class, new Intent(application(), ShareToTwitter.class).putExtra(ShareHelper.INTENT_EXTRA_FILE, video));
        waitFor(twitter::isFinishing);
        Intent tweet = shadowOf(twitter).getNextStartedActivity();
        // Twitter posting goes to the in-app TwitterPost screen with the share link and the path
        // of an image file, which must not be empty.
        assertEquals(TwitterPost.class.getName(), tweet.getComponent().getClassName());
        assertTrue(tweet.getStringExtra(TwitterPost.EXTRA_MESSAGE).startsWith(backend.url() + "/s/"));
        assertTrue(new File(tweet.getStringExtra(TwitterPost.EXTRA_IMAGE)).length() > 0);

        // With the backend stopped the upload fails; the activity still finishes, but with the
        // unable-to-share toast.
        backend.stop();
        final ShareToMessagingApp failing = start(ShareToMessagingApp.class, new Intent(application(), ShareToMessagingApp.class).putExtra(ShareHelper.INTENT_EXTRA_FILE, video));
        waitFor(failing::isFinishing);
        assertEquals(failing.getString(R.string.unable_to_share_zalbevio), ShadowToast.getTextOfLatestToast());
        // The shared field is cleared because this backend is already stopped.
        backend = null;
    }

    @Test
    public void shareToAGalleryUploadsWithTagsAndRemembersThem() throws Exception {
        // The type and the two galleries are set on the backend first; refreshProfile then lets
        // the app read them.
        user.type = "ProUser";
        Store.Gallery team = newGallery(user, "Team", "pro");
        // A gallery whose totalCount is 0 must not be offered, which leaves Team as the upload
        // target.
        newGallery(user, "Full", "pro").totalCount = 0;
        refreshProfile(home);
        final ShareGallery share = start(ShareGallery.class, new Intent(application(), ShareGallery.class).putExtra(ShareHelper.INTENT_EXTRA_FILE, video("red").getAbsolutePath()));
        android.widget.SpinnerAdapter offered = ((android.widget.Spinner) share.findViewById(R.id.share_gallery_galleries)).getAdapter();
        for (int i = 0; i < offered.getCount(); i++) assertNotEquals("Full", offered.getItem(i));
        // Hashtags split on spaces with the "#" kept: "#cat #ca" gives "#cat", "#ca".
        assertEquals(List.of("#cat", "#ca"), share.getHashTagListFromString("#cat #ca"));
        // Tags split on ", " and keep a trailing empty entry: "park, sun, " gives "park", "sun",
        // "".
        assertEquals(List.of("park", "sun", ""), share.getTagListFromString("park, sun, "));
        type(share, R.id.share_gallery_title, "Walk");
        type(share, R.id.share_gallery_hash_tags, "#cat #dog");
        type(share, R.id.share_gallery_tags, "park, sun");
        click(share, R.id.share_gallery_upload);
        waitFor(share::isFinishing);
        // The newest stored video is the upload; it went to Team because Full was never offered.
        Store.Video uploaded = backend.store.videos.get(backend.store.videos.size() - 1);
        assertEquals(team.id, uploaded.galleryId);
        assertEquals("Walk", uploaded.title);
        assertEquals(List.of("#cat", "#dog"), uploaded.hashTags);
        DBHelper db = new DBHelper(home);
        db.open();
        // The tags typed are saved locally: lookups with "do" and "par" each return one row, from
        // "#dog" and "park".
        android.database.Cursor hashTags = db.getHashTags("do");
        android.database.Cursor tags = db.getTags("par");
        assertEquals(1, hashTags.getCount());
        assertEquals(1, tags.getCount());
        hashTags.close();
        tags.close();
        db.close();

        // A picked hashtag completes the one being typed, not an earlier one it begins.
        final ShareGallery next = org.robolectric.Robolectric.buildActivity(ShareGallery.class, new Intent(application(), ShareGallery.class)
                .putExtra(ShareHelper.INTENT_EXTRA_FILE, video("blue").getAbsolutePath())).setup().windowFocusChanged(true).get();
        // A second ShareGallery with window focus, so the hashtag field can show its suggestion
        // popup.
        final CustomAutoCompleteTextView typed = next.findViewById(R.id.share_gallery_hash_tags);
        typed.requestFocus();
        typed.setText("#dog #cat #ca");
        // The popup appears only once "#cat", remembered by the upload above, matches what is
        // being typed.
        waitFor(typed::isPopupShowing);
        typed.onCommitCompletion(new android.view.inputmethod.CompletionInfo(0, 0, "#cat"));
        // Only the last token "#ca" is replaced, and a space follows the completion; the earlier
        // "#cat" stays.
        assertEquals("#dog #cat #cat ", typed.getText().toString());
    }

    @Test
    public void myDeviceMergesTheSelectionInOrderAndDeletesForTheNextSync() throws Exception {
        DBHelper db = new DBHelper(home);
        db.open();
        // Two one-second clips saved with different time values, so the grid has two cells.
        ZalbeVio.save(video("red"), 1000L, home, db);
        ZalbeVio.save(video("blue"), 2000L, home, db);
        Share share = start(Share.class);
        final GridView grid = share.findViewById(R.id.share_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid order is not assumed; the name of cell 0's file tells which colour is where.
        String first = db.getSPFromId(grid.getAdapter().getItemId(0)).getFile().getName();
        // Picked second cell first: the merged video starts with it.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        click(share, R.id.share_button);
        waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
        // The merged file's path arrives in the share_file_path extra of the next started
        // activity.
        String merged = shadowOf(share).getNextStartedActivity().getStringExtra("com.zalbeVio.ShareActivity.share_file_path");
        int startColour = firstFrameColour(merged);
        // If cell 0 is red, cell 1 (picked first) is blue, so the merge should start blue; only
        // the red channel is compared, against 128, because encoding shifts exact colours.
        int expected = first.contains("red") ? Color.BLUE : Color.RED;
        assertEquals(Color.red(expected) > 128, Color.red(startColour) > 128);
        // The merged video is added to the grid as a third cell.
        assertEquals(3, grid.getAdapter().getCount());
        click(share, R.id.preview_button);
        // The preview is accepted if a PlayVideo fragment is found either by its tag or by its
        // type.
        waitFor(() -> share.getSupportFragmentManager().findFragmentByTag(com.zalbeVio.fragments.PlayVideo.class.getSimpleName()) != null
                || share.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.zalbeVio.fragments.PlayVideo));

        // In edit mode, cell 0 is selected and deleted, and the alert is confirmed with its
        // positive button.
        click(share, R.id.edit_videos);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        click(share, R.id.delete_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // The deleted video's sha is queued in the database for the next sync.
        assertEquals(1, db.getDeleteShas().size());
        db.close();
    }

    @Test
    public void failedMergeSharesNothing() throws Exception {
        DBHelper db = new DBHelper(home);
        db.open();
        ZalbeVio.save(video("red"), 1000L, home, db);
        ZalbeVio.save(video("blue"), 2000L, home, db);
        db.close();
        // Without the ffmpeg file the merge cannot run.
        new File(home.getFilesDir(), "ffmpeg").delete();
        shadowOf(application()).clearNextStartedActivities();
        Share share = start(Share.class);
        final GridView grid = share.findViewById(R.id.share_grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        click(share, R.id.share_button);
        // Waits for the latest dialog to have been shown and then closed, which marks the end of
        // the failed merge.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Nothing is added to the grid and no share screen is started.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void selectionStopsAtEightVideosAndTenMinutes() throws Exception {
        DBHelper db = new DBHelper(home);
        db.open();
        // Nine one-second clips, one more than the eight that may be picked.
        String[] colours = {"red", "blue", "green", "white", "black", "yellow", "gray", "navy", "olive"};
        for (String colour : colours) ZalbeVio.save(video(colour), 1000L, home, db);
        File tenMinutes = new File(home.getExternalFilesDir(null), "zalbevio_long.mp4");
        // 601 seconds is one second past ten minutes; a 16x16 frame at one frame per second and an
        // 8 kHz tone keep the encode small.
        MediaFramework.run("-y", "-f", "lavfi", "-i", "color=c=pink:s=16x16:d=601:r=1", "-f", "lavfi", "-i",
                "sine=duration=601:sample_rate=8000", "-shortest", "-c:v", "libopenh264", "-c:a", "aac", tenMinutes.getAbsolutePath());
        ZalbeVio.save(tenMinutes, 3000L, home, db);
        db.close();
        Share share = start(Share.class);
        GridView grid = share.findViewById(R.id.share_grid_view);
        // Picking all nine short clips goes past eight, so the number alert shows.
        for (int i = 0; i < 9; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
        }
        assertEquals(share.getString(R.string.error_share_max_number), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second pass over all ten cells, the long clip included, ends on the duration alert
        // instead.
        for (int i = 0; i < 10; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
        }
        assertEquals(share.getString(R.string.error_share_max_duration), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A one-second video of one colour with a tone, as the app makes them. */
    private File video(String colour) throws Exception {
        // One file per colour; the same colour overwrites the earlier file because of "-y".
        File file = new File(home.getExternalFilesDir(null), "zalbevio_" + colour + ".mp4");
        // Builds a 320x240, 15 fps solid-colour clip and a sine tone from lavfi, trims to the
        // shorter stream, and encodes H.264 with openh264 and AAC.
        MediaFramework.run("-y", "-f", "lavfi", "-i", "color=c=" + colour + ":s=320x240:d=1:r=15", "-f", "lavfi",
                "-i", "sine=frequency=300:duration=1", "-shortest", "-c:v", "libopenh264", "-c:a", "aac", file.getAbsolutePath());
        return file;
    }

    private static int firstFrameColour(String video) {
        Bitmap frame = firstFrame(video);
        // Reads the centre pixel, which is away from edge artefacts in a solid-colour frame.
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** Another app on the device, answering intents of one action and type. */
    private static void installApp(String packageName, String action, String type) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Installs the package so the package manager knows it before a handler is added.
        shadowOf(application().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        // The activity class is the package name plus ".Send"; the chooser test reads this as the
        // component class name.
        resolve.activityInfo.name = packageName + ".Send";
        shadowOf(application().getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), resolve);
    }
}

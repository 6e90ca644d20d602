/*
 * Exercises the photo-and-voice recording flow from Home through RecordAudio, using media that
 * ffmpeg really produces. Photos come from a lavfi colour source, the voice is two seconds of
 * AMR-encoded tone, and the recent video is a real H.264 and AAC file. Each test drives the
 * screens by clicking views and hands camera and gallery results back to Home. It then checks what
 * the flow left behind: rows in DBHelper, files on disk, dialogs, toasts and the next activity
 * started. Setup signs in a fresh user and makes the capture and pick intents resolvable.
 */
package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Native graphics give bitmaps real pixels, which the watermark check reads with getPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest extends AppTest {

    private Home home;

    @Before
    public void homeWithCameraAndGallery() throws Exception {
        installFfmpeg();
        // The nanosecond suffix keeps each run's e-mail distinct in the store.
        newUser("rec" + System.nanoTime() + "@example.test", "secret1");
        // The user just created is taken as the last entry of the store's user list.
        home = signIn(backend.store.users.get(backend.store.users.size() - 1).email, "secret1");
        // Registering one handler for each intent lets the package manager resolve both the
        // capture and the pick request, so Home has somewhere to send them.
        for (Intent app : new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.camera";
            info.activityInfo.name = "PhotoApp";
            shadowOf(home.getPackageManager()).addResolveInfoForIntent(app, info);
        }
    }

    @Test
    public void shotPhotoAndRecordedVoiceBecomeASavedVideo() throws Exception {
        // The watermark is switched on and its image put in the data directory before the shot.
        // The pixel checks further down depend on both.
        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_SHOW_WATERMARK, true);
        FileUtils.copyBinaryFromAssetsToData(home, "watermark.png", "watermark.png");
        RecordAudio record = shoot(640, 480);
        click(record, R.id.record_audio_start_recording_text_view);
        // The progress ring becomes visible as soon as recording starts.
        assertEquals(View.VISIBLE, record.findViewById(R.id.record_audio_donut_progress).getVisibility());
        speak(record);
        click(record, R.id.record_audio_stop_recording_text_view);
        click(record, R.id.record_audio_save_text_view);
        // Saving is awaited by polling until RecordAudio finishes, and only then is the database
        // read.
        waitFor(record::isFinishing);

        DBHelper db = new DBHelper(home);
        db.open();
        Cursor rows = db.getAllExceptDelete();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // The two-second voice must give a stored duration of at least 1900 ms, and the stored
        // size must equal the file's length on disk.
        assertTrue(rows.getLong(rows.getColumnIndex(DBHelper.KEY_DURATION)) >= 1900);
        File video = new File(rows.getString(rows.getColumnIndex(DBHelper.KEY_FILE_PATH)));
        assertEquals(video.length(), rows.getLong(rows.getColumnIndex(DBHelper.KEY_FILE_SIZE_BYTES)));
        rows.close();
        db.close();
        // The watermark lies over the photo's top-left corner only.
        android.graphics.Bitmap frame = firstFrame(video.getAbsolutePath());
        // The orange photo carries almost no blue. Blue above 100 at (10, 10) therefore shows the
        // watermark, and blue below 50 at the centre shows the photo left uncovered.
        assertTrue(android.graphics.Color.blue(frame.getPixel(10, 10)) > 100);
        assertTrue(android.graphics.Color.blue(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)) < 50);
        // The photo went to the camera roll too, as the setting asks by default.
        assertEquals(1, new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "ZalbeVio").list().length);
        // Saving hands back to the camera for the next photo.
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
    }

    @Test
    public void autoStartedRecordingIsPlayedBackRecordedAgainThenDeletedWithThePhoto() throws Exception {
        // With autostart on, recording is already running when RecordAudio opens, so the ring
        // shows without any click.
        SharedPreferencesHelper.saveBooleanPreference(Settings.PREFS_AUTOSTART_RECORDING_SHOOT, true);
        final RecordAudio record = shoot(640, 480);
        assertEquals(View.VISIBLE, record.findViewById(R.id.record_audio_donut_progress).getVisibility());
        speak(record);
        click(record, R.id.record_audio_stop_recording_text_view);
        String voice = FileUtils.getFilePath(record, "temp_audio.3gp");
        // Robolectric's media player needs info registered for a data source before it plays it.
        // The voice file is given 2000 ms and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voice),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        // Tapping the state icon after a stop plays the voice back, and the timer label reads
        // playing. Stopping playback then hides the header.
        click(record, R.id.record_audio_recording_state_image_view);
        android.widget.TextView label = record.findViewById(R.id.record_audio_recording_timer_label);
        assertEquals(record.getString(R.string.playing), label.getText().toString());
        click(record, R.id.record_audio_stop_recording_text_view);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.record_audio_header).getVisibility());
        // Re-recording starts at once, which shows as the label switching back to recording.
        click(record, R.id.record_audio_re_record_text_view);
        assertEquals(record.getString(R.string.recording), label.getText().toString());
        click(record, R.id.record_audio_stop_recording_text_view);
        // The photo path travels in RecordAudio's intent extra. Deleting must both remove that
        // file and close the screen.
        File photo = new File(record.getIntent().getStringExtra("photo_file_path"));
        assertTrue(photo.exists());
        click(record, R.id.record_audio_delete_text_view);
        assertTrue(record.isFinishing());
        assertFalse(photo.exists());
    }

    @Test
    public void photoShotWhileHomeIsMadeAnewIsStillRecordedOverAndClosedHomeEmptiesItsCache() throws Exception {
        // A separate Home is built with a controller so it can be recreated between the camera
        // request and the result.
        org.robolectric.android.controller.ActivityController<Home> controller = org.robolectric.Robolectric.buildActivity(Home.class).setup();
        click(controller.get(), R.id.home_shoot_button);
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent's output URI names the file in the external files directory, and
        // writing the photo there plays the camera's part.
        make(new File(home.getExternalFilesDir(null), output.getLastPathSegment()), "color=c=orange:s=640x480", "-frames:v", "1");
        // The result is given to the recreated instance. RecordAudio opening shows the pending
        // capture outlived the old instance.
        Home remade = controller.recreate().get();
        remade.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertEquals(RecordAudio.class.getName(), shadowOf(remade).getNextStartedActivity().getComponent().getClassName());

        // A file placed in the cache directory must be gone once this Home is destroyed.
        File cached = new File(remade.getCacheDir(), "cached.jpg");
        assertTrue(cached.createNewFile());
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
    }

    @Test
    public void recentStripPlaysAVideoAndBackClosesThePlayerThenHome() throws Exception {
        // This makes a one-second 160x120 red clip with a sine tone, encoded as H.264 through
        // libopenh264 with AAC audio. -shortest ends the file with the shorter input.
        File video = new File(home.getExternalFilesDir(null), "zalbevio_recent.mp4");
        MediaFramework.run("-y", "-f", "lavfi", "-i", "color=c=red:s=160x120:d=1:r=15", "-f", "lavfi", "-i",
                "sine=duration=1", "-shortest", "-c:v", "libopenh264", "-c:a", "aac", video.getAbsolutePath());
        DBHelper db = new DBHelper(home);
        db.open();
        // The clip is stored with a 1000 ms duration through the model directly, so it appears
        // among the recent videos without recording.
        com.zalbeVio.models.ZalbeVio.save(video, 1000L, home, db);
        db.close();
        final Home fresh = start(Home.class);
        // The strip fills in one of Home's fragments after start. The poll checks every page until
        // a strip holds more than one child, then clicks the first child.
        waitFor(() -> {
            for (android.support.v4.app.Fragment page : fresh.getSupportFragmentManager().getFragments()) {
                View strip = page.getView() == null ? null : page.getView().findViewById(R.id.home_horizontal_view_recyclerview);
                if (strip != null && ((android.view.ViewGroup) strip).getChildCount() > 1) {
                    ((android.view.ViewGroup) strip).getChildAt(0).performClick();
                    return true;
                }
            }
            return false;
        });
        waitFor(() -> fresh.playVideoFragment.isAdded());
        // The first back press only closes the player fragment. The second one finishes Home.
        fresh.onBackPressed();
        waitFor(() -> !fresh.playVideoFragment.isAdded());
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void pickedPhotoIsRecordedOverThenSavedAndShared() throws Exception {
        // A 480x640 green portrait photo is what the gallery hands back.
        File picked = make(new File(home.getCacheDir(), "picked.jpg"), "color=c=green:s=480x640", "-frames:v", "1");
        click(home, R.id.home_speak_button);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        final RecordAudio record = next(home, RecordAudio.class);
        // RecordAudio needs its start view and the picked photo's drawable before recording, so
        // both are awaited.
        waitFor(() -> record.findViewById(R.id.record_audio_start_recording_text_view) != null
                && ((android.widget.ImageView) record.findViewById(R.id.record_audio_photo_image_view)).getDrawable() != null);
        click(record, R.id.record_audio_start_recording_text_view);
        speak(record);
        click(record, R.id.record_audio_stop_recording_text_view);
        // Save and share ends with RecordAudio starting ShareActivity rather than returning to the
        // camera.
        click(record, R.id.record_audio_save_and_share_text_view);
        waitFor(record::isFinishing);
        Intent share = shadowOf(record).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
    }

    @Test
    public void tooSmallPhotoIsRefusedAndFailedEncodeLeavesNothing() throws Exception {
        // A 100x100 photo is refused with the minimum-size dialog, and confirming that dialog
        // closes the screen.
        RecordAudio small = shoot(100, 100);
        assertEquals(small.getString(R.string.error_minimum_speaking_size),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(small::isFinishing);

        // No voice reached the recording file: the encode fails, even with an earlier save's
        // converted voice still there, and says so.
        RecordAudio record = shoot(640, 480);
        // An AAC voice from an earlier save is left in place. Recording is then started and
        // stopped without speak, so the 3gp file holds no voice.
        make(new File(FileUtils.getFilePath(record, "temp_audio.aac")), "sine=duration=2", "-c:a", "aac");
        click(record, R.id.record_audio_start_recording_text_view);
        click(record, R.id.record_audio_stop_recording_text_view);
        click(record, R.id.record_audio_save_text_view);
        // The failure dialog appears only after the encode has run, so its message is polled for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && record.getString(R.string.video_not_saved_message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(record::isFinishing);
        // After the failure, Home asks the camera again. Neither a database row nor any zalbevio_
        // file may remain.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        DBHelper db = new DBHelper(home);
        db.open();
        Cursor rows = db.getAllExceptDelete();
        assertEquals(0, rows.getCount());
        rows.close();
        db.close();
        File[] videos = home.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("zalbevio_"));
        assertEquals(0, videos.length);
    }

    @Test
    public void recordingAsksForTheMicrophoneAndStopsWhenRefused() throws Exception {
        // With RECORD_AUDIO denied, the start click asks for the permission instead of recording.
        shadowOf(application()).denyPermissions("android.permission.RECORD_AUDIO");
        final RecordAudio record = shoot(640, 480);
        click(record, R.id.record_audio_start_recording_text_view);
        String[] asked = shadowOf(record).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.RECORD_AUDIO", asked[0]);
        // The request is answered with -1, the platform's denied value. With no rationale flagged,
        // the toast shown is the never message.
        record.onRequestPermissionsResult(shadowOf(record).getLastRequestedPermission().requestCode, asked, new int[]{-1});
        assertEquals(record.getString(R.string.record_audio_permission_never), ShadowToast.getTextOfLatestToast());

        // Once refused, the reason is given first; refusing again is a plain denial.
        shadowOf(record.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO", true);
        click(record, R.id.record_audio_start_recording_text_view);
        android.app.AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(record.getString(R.string.record_audio_permission_message), shadowOf(rationale).getMessage().toString());
        // Declining the rationale gives the deny toast, and the ring stays hidden because no
        // recording began.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> record.getString(R.string.record_audio_permission_deny).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, record.findViewById(R.id.record_audio_donut_progress).getVisibility());
    }

    /** Home's shoot button, with the camera app taking a width x height photo. */
    private RecordAudio shoot(int width, int height) throws Exception {
        // The camera's output URI decides the photo's file name. The result carries no data intent
        // because the photo already sits at that location.
        click(home, R.id.home_shoot_button);
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        make(new File(home.getExternalFilesDir(null), output.getLastPathSegment()), "color=c=orange:s=" + width + "x" + height, "-frames:v", "1");
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        return next(home, RecordAudio.class);
    }

    /** The microphone's part: two seconds of voice land where AudioHelper records. */
    private static void speak(RecordAudio record) throws Exception {
        // AMR narrowband encodes only 8 kHz mono, hence -ar 8000 and -ac 1. The tone lasts two
        // seconds, which the duration checks rely on.
        make(new File(FileUtils.getFilePath(record, "temp_audio.3gp")), "sine=frequency=300:duration=2",
                "-ar", "8000", "-ac", "1", "-c:a", "libopencore_amrnb", "-b:a", "12.2k");
    }
}

/*
 * Base screen behind the shoot, speak and share buttons. Shoot checks free space and external
 * storage, reserves a uniquely named JPEG path and asks a camera app to write the photo to it
 * through a FileProvider URI. Speak asks a gallery app to pick an existing image. On a RESULT_OK
 * reply, either the photo path or the picked content URI goes to RecordAudio.start, together with
 * a runnable that reruns the same button handler on the UI thread. currentPhotoPath is the state
 * shared by createImageFile, handleClickedPhoto and the saved instance state. Share only opens the
 * Share screen.
 */
package com.zalbeVio;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingFragmentActivity;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.Result;

import java.io.File;
import java.io.IOException;

public class BaseShootSpeakShareActivity extends GATrackingFragmentActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera reply from a gallery reply.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_PHOTO = 2;
    private static final String STATE_CURRENT_PHOTO_PATH = ".state_current_photo_path";
    /**
     * Set by createImageFile before the camera is launched and read back when its result arrives;
     * null when FileUtils returned no path.
     */
    private String currentPhotoPath;

    /**
     * Handed to RecordAudio so it can start another capture; the work is posted with runOnUiThread
     * because the handler shows dialogs and starts activities, and the runnable may be run from
     * any thread.
     */
    Runnable restartCapture = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleShootButtonClick();
                }
            });
        }
    };
    /**
     * Same as restartCapture, but it reopens the image picker.
     */
    Runnable restartSpeak = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleSpeakButtonClick();
                }
            });
        }
    };

    /**
     * On failure the dialog shows the title and message carried by the Result, so no camera is
     * launched without usable storage.
     */
    public void handleShootButtonClick() {
        Result result = FileUtils.isExternalStorageUsable(this);
        if (result.isSuccess) dispatchTakePictureIntent();
        else AlertDialogHelper.showAlertDialog(this, result.errorDialogTitle, result.errorDialogMessage, true);
    }

    public void handleSpeakButtonClick() {
        Result result = FileUtils.isExternalStorageUsable(this);
        if (result.isSuccess) dispatchPickPictureIntent();
        else AlertDialogHelper.showAlertDialog(this, result.errorDialogTitle, result.errorDialogMessage, true);
    }

    /**
     * Prefers one specific gallery package by reusing the class of its launcher component as an
     * explicit ACTION_PICK target; otherwise it falls back to any app that resolves a plain pick
     * intent.
     */
    private void dispatchPickPictureIntent() {
        Intent pickPictureIntent = new Intent();

        String mPackage = "com.google.android.gallery3d";
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(mPackage);
        if (launchIntentForPackage != null) {
            String mClass = launchIntentForPackage.getComponent().getClassName();
            pickPictureIntent.setComponent(new ComponentName(mPackage, mClass));
            pickPictureIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPictureIntent.setAction(Intent.ACTION_PICK);
        }

        Intent pickPictureResolver = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The explicit intent is used only if the package exists and its launcher also resolves
        // for ACTION_PICK; if the package is installed but the pick does not resolve, the generic
        // intent is tried.
        if (launchIntentForPackage != null && pickPictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // The catch still shows the no-gallery alert if the launch itself throws.
                startActivityForResult(pickPictureIntent, REQUEST_PICK_PHOTO);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                showNoGalleryAlert();
            }
        } else if (pickPictureResolver.resolveActivity(getPackageManager()) != null) {
            try {
                startActivityForResult(pickPictureResolver, REQUEST_PICK_PHOTO);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                showNoGalleryAlert();
            }
        } else {
            showNoGalleryAlert();
        }
    }

    private void showNoGalleryAlert() {
        Log.d("error");
        String errorDialogTitle = getString(R.string.gallery_unavailable_title);
        String errorDialogMessage = getString(R.string.gallery_unavailable_message);
        AlertDialogHelper.showAlertDialog(this, errorDialogTitle, errorDialogMessage, false);
    }

    /**
     * Three outcomes: no camera app, file path unavailable, or launch; only the last leaves
     * currentPhotoPath in use.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.d("Issue in creating file for saving picture", ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A content URI from the provider is passed instead of a raw path, and the
                // authority must match a provider declared for this app or getUriForFile fails.
                Uri photoURI = FileProvider.getUriForFile(this, Constants.GENERIC_PROVIDER, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // These grants let the camera app write into the URI it was given.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } else {
                String errorDialogTitle = getString(R.string.file_creation_failed_title);
                String errorDialogMessage = getString(R.string.file_creation_failed_message);
                AlertDialogHelper.showAlertDialog(this, errorDialogTitle, errorDialogMessage, false);
            }
        } else {
            String errorDialogTitle = getString(R.string.camera_unavailable_title);
            String errorDialogMessage = getString(R.string.camera_unavailable_message);
            AlertDialogHelper.showAlertDialog(this, errorDialogTitle, errorDialogMessage, false);
        }
    }

    /**
     * For an identifier X the name is SP_X.jpg. Only a File object is built and nothing is written
     * to disk; the camera creates the file. A null return is reported by the caller as a
     * file-creation failure.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "SP_" + FileUtils.getFileUniqueIdentifier() + ".jpg";
        currentPhotoPath = FileUtils.getFilePath(this, imageFileName);
        File imageFile = null;
        if (currentPhotoPath != null) {
            imageFile = new File(currentPhotoPath);
        }
        return imageFile;
    }

    /** The camera app may outlive this screen: the path it writes to is kept with its state. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_PHOTO_PATH, currentPhotoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Yields null when nothing was saved, which makes handleClickedPhoto do nothing.
        currentPhotoPath = savedInstanceState.getString(STATE_CURRENT_PHOTO_PATH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed replies are ignored, and the reserved photo path is left as is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    handleClickedPhoto();
                    break;

                case REQUEST_PICK_PHOTO:
                    boolean isAutoStartRecording = Settings.isAutoRecordingSpeak();
                    // For a pick, the image is the URI returned by the gallery rather than a file
                    // path.
                    RecordAudio.start(this, data.getData(), isAutoStartRecording, restartSpeak);
                    break;
            }
        }
    }

    /**
     * A missing path ends the flow silently, with no dialog.
     */
    private void handleClickedPhoto() {
        if (currentPhotoPath != null) {
            if (Settings.isSaveToCameraRoll()) {
                Log.d("Making photo available to Gallery");
                // Runs only when the setting is on, before recording starts.
                FileUtils.makeMediaAvailableForOtherApps(getApplicationContext(), currentPhotoPath, ".jpg");
            }
            boolean isAutoStartRecording = Settings.isAutoRecordingShoot();
            GoogleAnalyticsHelper.sendCapturePictureEvent(this);
            RecordAudio.start(this, currentPhotoPath, isAutoStartRecording, restartCapture);
        }
    }

    // click listeners

    void setShootButtonClickListener(View shootButton) {
        shootButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performShootAction();
            }
        });
    }

    /**
     * Space is checked here and storage usability inside handleShootButtonClick, so both gates
     * must pass.
     */
    public void performShootAction() {
        if (FileUtils.isMinimumSpaceAvailable(this)) {
            handleShootButtonClick();
        } else {
            Common.showNotEnoughStorageSpaceToast(this);
        }
    }

    void setSpeakButtonClickListener(View speakButton) {
        speakButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performSpeakAction();
            }
        });
    }

    public void performSpeakAction() {
        if (FileUtils.isMinimumSpaceAvailable(this)) {
            handleSpeakButtonClick();
        } else {
            Common.showNotEnoughStorageSpaceToast(this);
        }
    }

    void setShareButtonClickListener(View shareButton, final boolean isActionBarVisible) {
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performShareAction(isActionBarVisible);
            }
        });
    }

    public void performShareAction(final boolean isActionBarVisible) {
        Share.start(this, isActionBarVisible);
    }
}

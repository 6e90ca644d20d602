// Stand-in for the image-chooser library (not served): a small working replacement. choose()
// asks the camera app (type 294) or the gallery (type 291) for an image on behalf of the fragment;
// submit() takes the result, keeps the image as a file in the library's own folder on external
// storage and hands its path to the listener.
package com.kbeanie.imagechooser.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    public static final int CHOOSE_IMAGE = 291;
    public static final int CAPTURE_IMAGE = 294;

    private final Fragment fragment;
    private final int type;
    private ImageChooserListener listener;
    private File capturedFile;

    public ImageChooserManager(Fragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public String choose() throws Exception {
        Intent intent;
        if (type == CAPTURE_IMAGE) {
            capturedFile = newImageFile(".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedFile));
        } else if (type == CHOOSE_IMAGE) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        fragment.startActivityForResult(intent, type);
        return capturedFile != null ? capturedFile.getAbsolutePath() : null;
    }

    /**
     * The work runs at once on the calling thread, and the ChosenImage holds only the original
     * path. The library does this work on a background thread and also makes thumbnails.
     */
    public void submit(int requestCode, Intent data) {
        try {
            if (requestCode == CAPTURE_IMAGE && capturedFile != null && capturedFile.length() > 0) {
                listener.onImageChosen(new ChosenImage(capturedFile.getAbsolutePath()));
            } else if (requestCode == CHOOSE_IMAGE && data != null && data.getData() != null) {
                File file = newImageFile(".jpg");
                try (InputStream in = fragment.getActivity().getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
            } else {
                listener.onError("No image was chosen");
            }
        } catch (Exception e) {
            listener.onError(e.getMessage());
        }
    }

    private File newImageFile(String extension) {
        File folder = new File(Environment.getExternalStorageDirectory(), "bimagechooser");
        folder.mkdirs();
        return new File(folder, System.currentTimeMillis() + extension);
    }
}

/*
 * Activity with no layout that publishes a saved video file to other apps. In onCreate it reads
 * the file path from the ShareHelper extra, registers the file as media with the video extension,
 * confirms with a toast and finishes.
 */
package com.zalbeVio;

import android.os.Bundle;
import android.widget.Toast;

import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.utils.GATrackingActivity;
import com.zalbeVio.utils.Log;

public class SaveVideo extends GATrackingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileToSave = getFile();
        FileUtils.makeMediaAvailableForOtherApps(
                getApplicationContext(),
                fileToSave,
                Constants.VIDEO_FILE_EXTENSION);
        Log.d("Image to saved to file : " + fileToSave);
        Toast.makeText(this, getString(R.string.saved_to_gallery_message), Toast.LENGTH_LONG).show();
        // Finishing inside onCreate keeps the screen from ever showing, while the toast stays up
        // after the activity is gone.
        finish();
    }

    private String getFile() {
        return getIntent().getStringExtra(ShareHelper.INTENT_EXTRA_FILE);
    }

}

package com.zalbeVio;

import android.os.Bundle;
import android.widget.Toast;

import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.utils.GATrackingActivity;
import com.zalbeVio.utils.Log;

/**
 * Has no UI: it publishes the file passed in the intent, shows a toast and finishes within
 * onCreate.
 */
public class SaveVideo extends GATrackingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileToSave = getFile();
        FileUtils.makeMediaAvailableForOtherApps(
                getApplicationContext(),
                fileToSave,
                ".mp4");
        Log.d("Image to saved to file : " + fileToSave);
        Toast.makeText(this, getString(R.string.saved_to_gallery_message), Toast.LENGTH_LONG).show();
        finish();
    }

    private String getFile() {
        return getIntent().getStringExtra(".share_gallery_file");
    }

}

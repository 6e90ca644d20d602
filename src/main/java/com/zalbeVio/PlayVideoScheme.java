/*
 * Entry activity for a link that opens a video. It clears the app badge count, then hands the full
 * link string from the launching intent to PlayVideo, which drives playback inside this activity.
 */
package com.zalbeVio;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.interfaces.PlayVideoInterface;

public class PlayVideoScheme extends AppCompatActivity implements PlayVideoInterface {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_video_activity);
        ZalbeVioAPI.resetBadgeCount(getApplicationContext());
        Uri uri = getIntent().getData();
        if (uri != null) {
            PlayVideo.startWithPathFromUri(this,uri.toString());
        } else {
            // Launched without a link there is nothing to play, so the activity closes at once.
            finish();
        }
    }
    @Override
    public void showBackGroundView() {

    }

    @Override
    public void hideBackGroundView() {

    }

}

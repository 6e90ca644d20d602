/*
 * Reports AppCompat screens from onStart by reusing GATrackingActivity's package-private
 * trackScreen, so both kinds of screen send the same hit.
 */
package com.zalbeVio.utils;

import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat counterpart of GATrackingActivity.
 */
public class GATrackingFragmentActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        GATrackingActivity.trackScreen(this, getClass().getSimpleName());
    }
}

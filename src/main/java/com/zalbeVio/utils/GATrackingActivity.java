/*
 * Sends one Google Analytics screen-view hit from onStart, named after the runtime class's simple
 * name. Every subclass is therefore reported each time it starts, without code of its own.
 * trackScreen is package-private so the AppCompat variant can share it.
 */
package com.zalbeVio.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbeVio.helpers.GoogleAnalyticsHelper;

/**
 * An Activity whose screen is reported to Google Analytics each time it starts.
 */
public class GATrackingActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        // getClass() returns the concrete subclass, so the reported name is the subclass's name.
        trackScreen(this, getClass().getSimpleName());
    }

    static void trackScreen(Context context, String screenName) {
        // Without Play services the hit is skipped and nothing is sent.
        if (Common.servicesConnectedFromContext(context)) {
            Tracker tracker = GoogleAnalyticsHelper.getTracker(context);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}

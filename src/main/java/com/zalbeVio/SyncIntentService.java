/*
 * Starts SyncService from the IntentService worker thread unless Common.isServiceRunning reports
 * it already running, so repeated triggers do not issue extra start calls.
 */
package com.zalbeVio;

import android.app.IntentService;
import android.content.Intent;

import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;

public class SyncIntentService extends IntentService {

    public SyncIntentService() {
        // The simple class name becomes the worker thread's name.
        super(SyncIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Common.isServiceRunning(SyncService.class, SyncIntentService.this)) {
            Log.d("Starting Sync service");

            // Start service
            Intent serviceIntent = new Intent(this, SyncService.class);
            startService(serviceIntent);
        } else {
            Log.d("Service already running");
        }

    }
}

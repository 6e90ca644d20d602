/*
 * Starts a sync through SyncService.startSync for every broadcast it receives, whatever the
 * intent.
 */
package com.zalbeVio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SyncService.startSync(context);
	}
}

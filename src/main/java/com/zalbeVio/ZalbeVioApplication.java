/*
 * Keeps the application instance in a static field for getContext and initializes the Facebook SDK
 * at process start; getContext returns null until onCreate has run.
 */
package com.zalbeVio;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.utils.Log;

public class ZalbeVioApplication extends MultiDexApplication {

	private static Context applicationContext;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("Applications onCreate called");

		applicationContext = this;

		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	public static Context getContext() {
		return applicationContext;
	}

	public static boolean isRunningForFirstTime() {
		// Defaults to true, so the app counts as on its first run until Splash saves false.
		return SharedPreferencesHelper.getBooleanPreference(Constants.PREFS_SP_RUNNING_FOR_FIRST_TIME, true);
	}
}

/*
 * Returns this device's push registration id for the sender. registerIfNeeded first tries the
 * stored id and calls the handler at once, on the caller's thread, when one is valid. Otherwise an
 * AsyncTask calls GoogleCloudMessaging.register off the main thread, and onPostExecute either
 * stores the new id and reports it as new or passes the error message to onFailure. The id and the
 * versionCode it was made under live together in the private "gcm.registration" preferences.
 */
package com.zalbeVio.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalbeVio.utils.Log;

import java.io.IOException;

/**
 * Gets this device's push registration id for a sender and keeps it, with the app version it was
 * made for: a new app version registers again.
 */
public class GCMClientManager {

    private static final String PREFS_NAME = "gcm.registration";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    private final Activity activity;
    private final String senderId;

    /**
     * Subclasses must handle success; failure by default only logs the message.
     */
    public static abstract class RegistrationCompletedHandler {
        public abstract void onSuccess(String registrationId, boolean isNewRegistration);

        public void onFailure(String ex) {
            Log.d("Push registration failed: " + ex);
        }
    }

    public GCMClientManager(Activity activity, String senderId) {
        this.activity = activity;
        this.senderId = senderId;
    }

    /**
     * Hands the stored id to the handler, or registers in the background for a new one.
     */
    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        String registrationId = getRegistrationId(activity);
        if (!TextUtils.isEmpty(registrationId)) {
            handler.onSuccess(registrationId, false);
            return;
        }
        new AsyncTask<Void, Void, String>() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
            // doInBackground has returned.
            private String error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // register blocks on the network, which is why it runs in doInBackground.
                    return GoogleCloudMessaging.getInstance(activity).register(senderId);
                } catch (IOException e) {
                    error = e.getMessage();
                    // A null result marks failure; error may itself be null if the exception had
                    // no message.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String newRegistrationId) {
                if (newRegistrationId == null) {
                    handler.onFailure(error);
                } else {
                    // Stored before the handler runs, so a registerIfNeeded call made from the
                    // handler finds it.
                    storeRegistrationId(activity, newRegistrationId);
                    handler.onSuccess(newRegistrationId, true);
                }
            }
        }.execute();
    }

    /**
     * "" when there is none, or when it was made for another app version.
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // The MIN_VALUE default cannot equal a versionCode read here, including the 0 fallback, so
        // an id stored without a version counts as none. An id stored under version 12 returns ""
        // once the app reports 13.
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    public void storeRegistrationId(Context context, String registrationId) {
        // commit writes before returning, so the id and version are saved together before the
        // caller goes on.
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, registrationId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found reads as version 0.
            return 0;
        }
    }
}

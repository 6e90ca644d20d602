/*
 * Connects device push registration to the app's server. init obtains a registration id through
 * GCMClientManager and sends it with ZalbeVioAPI.registerPush. Only a successful server response
 * sets the PREFS_SP_REGISTERED_FOR_PUSH flag, so a failed attempt leaves it false and the next
 * init tries again. logout reverses this: it unregisters on the server, clears the stored id and
 * resets the flag.
 */
package com.zalbeVio.helpers;

import android.app.Activity;
import android.text.TextUtils;

import com.zalbeVio.Constants;
import com.zalbeVio.gcm.GCMClientManager;
import com.zalbeVio.http.ZalbeVioAPI;

/**
 * The PREFS_SP_REGISTERED_FOR_PUSH flag records whether the server accepted this device's push
 * token.
 */
public class GCMHelper {
    public static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    public static void init(final Activity activity) {
        // Skips all work once the server has accepted a token. A new or changed id is not sent
        // again while the flag stays true.
        if (!isRegisteredForPush()) {
            final GCMClientManager pushClientManager = new GCMClientManager(activity, PROJECT_NUMBER);

            pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
                @Override
                public void onSuccess(final String registrationId, final boolean isNewRegistration) {
                    ZalbeVioAPI.registerPush(activity, registrationId, new ZalbeVioAPI.OnResultListener() {
                        @Override
                        public void onSuccess(int statusCode, byte[] responseBody) {
                            SharedPreferencesHelper.saveBooleanPreference(Constants.PREFS_SP_REGISTERED_FOR_PUSH, true);
                        }

                        @Override
                        public void onFailure(int statusCode, byte[] responseBody, Throwable error) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }

                @Override
                public void onFailure(String ex) {
                    super.onFailure(ex);
                }
            });
        }
    }

    public static void logout(final Activity activity) {
        final GCMClientManager pushClientManager = new GCMClientManager(activity, PROJECT_NUMBER);
        // The id must be read before storeRegistrationId clears it, because the server call needs
        // the old value.
        final String registrationId = pushClientManager.getRegistrationId(activity);
        if (!TextUtils.isEmpty(registrationId)) {
            // There is no listener, so the local id and flag are cleared without waiting for the
            // server's answer.
            ZalbeVioAPI.unregisterPush(activity, registrationId, null);
            pushClientManager.storeRegistrationId(activity, "");
            SharedPreferencesHelper.saveBooleanPreference(Constants.PREFS_SP_REGISTERED_FOR_PUSH, false);
        }
    }

    public static String getRegistrationId(final Activity activity) {
        final GCMClientManager pushClientManager = new GCMClientManager(activity, PROJECT_NUMBER);
        return pushClientManager.getRegistrationId(activity);
    }

    public static boolean isRegisteredForPush() {
        return SharedPreferencesHelper.getBooleanPreference(Constants.PREFS_SP_REGISTERED_FOR_PUSH, false);
    }

}

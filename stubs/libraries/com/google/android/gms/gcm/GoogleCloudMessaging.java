// Stand-in for Play services' GoogleCloudMessaging (play-services-gcm is not served; push is an
// outside service). register hands out a registration token made on this device, the same one
// for the same sender on every call, as the push service does for one installation.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = "token_" + senderIds[0];
        android.content.SharedPreferences store = context.getSharedPreferences("gcm.standin", Context.MODE_PRIVATE);
        String token = store.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}

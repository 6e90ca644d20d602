/*
 * Receives GCM push messages, turns each one into a notification and, when asked, sets the
 * launcher icon badge. onMessageReceived reads the alert text, an optional url and an optional
 * badge count from the message data. createNotification builds a high-priority, auto-cancelling
 * notification that opens PlayVideoScheme with the url as its intent data. getNotificationIcon
 * picks the small icon by platform version.
 */
package com.zalbeVio.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalbeVio.PlayVideoScheme;
import com.zalbeVio.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GcmMessageHandler extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = getString(R.string.app_name);
        // Either key may be missing, which makes message or url null; a null url is handled in
        // createNotification.
        String message = data.getString("alert");
        String url = data.getString("url");

        createNotification(title, message, url);

        if (data.containsKey("badge")) {
            String badge = data.getString("badge");
            if (!TextUtils.isEmpty(badge)) {
                // A non-numeric badge such as "three" makes Integer.parseInt throw
                // NumberFormatException; a count of zero or less leaves the badge as it is.
                int badgeCount = Integer.parseInt(badge);
                if (badgeCount > 0) {
                    ShortcutBadger.with(getApplicationContext()).count(badgeCount);
                }
            }
        }
    }

    private void createNotification(String messageTitle, String messageBody, String url) {
        Context context = getBaseContext();
        Intent intent = new Intent(context, PlayVideoScheme.class);
        // A message without a url opens the player screen with nothing to play.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // With request code 0, intents that carry the same data resolve to one shared
        // PendingIntent, and FLAG_UPDATE_CURRENT keeps it in step with the newest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(messageBody);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(messageTitle)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(contentIntent)
                        .setStyle(bigTextStyle)
                        .setContentText(messageBody);
        builder.setSmallIcon(getNotificationIcon());
        builder.setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is the current time in whole seconds, e.g. 1700000000123 ms gives 1700000000, so
        // messages in different seconds stack as separate notifications and two in the same second
        // replace each other.
        notificationManager.notify((int) (System.currentTimeMillis() / 1000), notification);
    }

    private int getNotificationIcon() {
        // Lollipop and later use the dedicated notification drawable, and older versions fall back
        // to the launcher icon.
        boolean useLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useLollipop ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }
}

/*
 * Shows an AlertDialog with a single OK button. Closing the screen and running the callback both
 * happen in the dismiss listener, so they run however the dialog goes away.
 */
package com.zalbeVio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * One-button alerts. With finishActivity the screen closes when the alert is dismissed, for the
 * cases where it cannot go on; the Runnable runs after that.
 */
public class AlertDialogHelper {

    public static void showAlertDialog(Activity activity, String title, String message, boolean finishActivity) {
        showAlertDialog(activity, title, message, finishActivity, null);
    }

    public static void showAlertDialog(final Activity activity, String title, String message, final boolean finishActivity, final Runnable afterDismiss) {
        // For a screen that is already finishing, nothing is shown, so neither the finish nor
        // afterDismiss runs.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!finishActivity)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishActivity) {
                            activity.finish();
                        }
                        if (afterDismiss != null) {
                            afterDismiss.run();
                        }
                    }
                })
                .show();
    }
}

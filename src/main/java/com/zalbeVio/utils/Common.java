/*
 * Stateless static helpers shared across screens. They cover connectivity and Google Play services
 * checks, package and running-service lookups, screen metrics, dialogs, keyboard control, and
 * guards for text and fragments. Each one takes the Context or Activity it needs and keeps nothing
 * between calls.
 */
package com.zalbeVio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalbeVio.R;
import com.zalbeVio.models.enums.UserType;

/**
 * Small checks and UI helpers shared by the screens.
 */
public class Common {

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, as in airplane mode, and
        // that counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNetworkNotAvailableToast(Context context) {
        Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show();
    }

    public static void showNotEnoughStorageSpaceToast(Context context) {
        Toast.makeText(context, R.string.not_enough_storage_space, Toast.LENGTH_SHORT).show();
    }

    public static boolean servicesConnected(Activity activity) {
        // An Activity is a Context, so this only delegates. The answer is true only for
        // ConnectionResult.SUCCESS; any other code, such as missing, disabled or needing an
        // update, gives false.
        return servicesConnectedFromContext(activity);
    }

    public static boolean servicesConnectedFromContext(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags of 0 ask only for the basic info. The returned value is unused; all that
            // matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will list. Services match by
        // their fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static DisplayMetrics getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the new object in place with the default display's pixel width, height
        // and density.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void dismissDialog(Dialog dialog) {
        // Null dialogs and dialogs that are not showing are skipped, so callers can call this
        // without checking first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The user's own gallery is "My gallery" for the user types that have one on the server, and
     * "My device" (the videos kept on this device) for the others and for an unknown type.
     */
    public static String getShareGalleryName(Context context, UserType userType) {
        // A null userType matches neither constant, so it falls through to the device name.
        if (userType == UserType.ProUser || userType == UserType.PersonalUser) {
            return context.getString(R.string.my_gallery);
        }
        return context.getString(R.string.my_device);
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void setSafeText(TextView textView, String text) {
        textView.setText(text == null ? "" : text);
    }

    public static boolean isFragmentInLegalStateForActions(Fragment fragment) {
        // The checks run left to right and stop early, so getActivity() is called only on a
        // non-null fragment. All four must hold before UI work such as showing a dialog.
        return fragment != null && fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
    }

    /**
     * Asks for a rating and opens the app's store page, in the store app when there is one.
     */
    public static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_the_app)
                .setMessage(R.string.rate_the_app_message)
                .setPositiveButton(R.string.rate_the_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = activity.getPackageName();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        // This throws the checked NameNotFoundException if the package lookup fails, so every
        // caller must catch or declare it.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request that the system may decline. The view should already
        // have focus.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token, so any view attached to the same window works.
        // Flags of 0 hide the keyboard without conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

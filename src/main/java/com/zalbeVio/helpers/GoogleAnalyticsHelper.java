/*
 * Sends analytics events for sign-in, account actions and media capture. Each public method looks
 * up three string resources (category, action and label) and passes them to sendEvent. sendEvent
 * sends only when Common.servicesConnectedFromContext returns true. All methods are static
 * synchronized, so they share the class lock and events are built one at a time, and the nested
 * call from a public method into sendEvent re-enters that same lock.
 */
package com.zalbeVio.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalbeVio.R;
import com.zalbeVio.utils.Common;

public class GoogleAnalyticsHelper {
    /**
     * Passed to setSessionTimeout on each new tracker.
     */
    private static final long SESSION_TIMEOUT = 2000;


    /**
     * Builds a new Tracker from the R.xml.ga_analytics configuration on every call instead of
     * caching one. Each event therefore gets a freshly configured tracker with the session timeout
     * applied.
     */
    synchronized public static Tracker getTracker(Context context) {
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.ga_analytics);
        tracker.setSessionTimeout(SESSION_TIMEOUT);
        return tracker;
    }

    /**
     * When the services check fails the event is dropped silently, with no queueing or retry. The
     * label identifies the specific button or outcome within the category and action.
     */
    synchronized private static void sendEvent(final Context context, final String category, final String action, final String label) {
        if (Common.servicesConnectedFromContext(context)) {
            Tracker tracker = getTracker(context);
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }
    
    /**
     * Touch action on the email sign-in option under the user accounts category.
     */
    synchronized public static void sendLoginWithEmailEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_touch), context.getString(R.string.label_sign_in_with_speaking_photo));
    }
    
    synchronized public static void sendCreateAccountButtonEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_touch), context.getString(R.string.label_create_account_button));
    }
    
    synchronized public static void sendSignInButtonEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_touch), context.getString(R.string.label_sign_in_button));
    }
    
    synchronized public static void sendForgotPasswordButtonEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_touch), context.getString(R.string.label_forgot_password_button));
    }
    
    /**
     * Success and error events for Facebook, Twitter and Google sign-in share the user accounts
     * category. They differ only in action and label.
     */
    synchronized public static void sendFacebookLoginSuccessEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_success), context.getString(R.string.label_signed_in_facebook));
    }
    
    synchronized public static void sendFacebookLoginErrorEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_error), context.getString(R.string.label_error_signing_in_with_facebook));
    }

    synchronized public static void sendTwitterLoginSuccessEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_success), context.getString(R.string.label_signed_in_twitter));
    }
    
    synchronized public static void sendTwitterLoginErrorEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_error), context.getString(R.string.label_error_signing_in_twitter));
    }
    
    synchronized public static void sendGooglePlusLoginSuccessEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_success), context.getString(R.string.label_signed_in_google));
    }
    
    synchronized public static void sendGooglePlusLoginErrorEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_user_accounts), context.getString(R.string.action_error), context.getString(R.string.label_error_signing_in_with_google));
    }
    
    /**
     * The capture events use their own categories, picture with the camera label and audio with
     * the microphone label, instead of the user accounts category.
     */
    synchronized public static void sendCapturePictureEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_picture), context.getString(R.string.action_capture), context.getString(R.string.label_camera));
    }
    
    synchronized public static void sendCaptureAudioEvent(final Context context) {
    	sendEvent(context, context.getString(R.string.category_audio), context.getString(R.string.action_capture), context.getString(R.string.label_microphone));
    }

    /**
     * Recorded as a success under user accounts once a password reset has been requested.
     */
    synchronized public static void sendPasswordResetSuccessEvent(final Context ctx) {
        sendEvent(ctx, ctx.getString(R.string.category_user_accounts), ctx.getString(R.string.action_success), ctx.getString(R.string.label_password_reset_requested));
    }

    synchronized public static void sendSignInEmailSuccessEvent(final Context ctx) {
    	sendEvent(ctx, ctx.getString(R.string.category_user_accounts), ctx.getString(R.string.action_success), ctx.getString(R.string.label_successful_sign_in_with_email));
    }
    
    synchronized public static void sendSignInEmailErrorEvent(final Context ctx) {
    	sendEvent(ctx, ctx.getString(R.string.category_user_accounts), ctx.getString(R.string.action_error), ctx.getString(R.string.label_error_signing_in_with_email));
    }
    
    /**
     * A logout is recorded as a touch action, not a success.
     */
    synchronized public static void sendLoggedOutEvent(final Context ctx) {
    	sendEvent(ctx, ctx.getString(R.string.category_user_accounts), ctx.getString(R.string.action_touch), ctx.getString(R.string.label_logged_out));
    }
}

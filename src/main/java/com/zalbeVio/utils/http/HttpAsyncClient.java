/*
 * Static helpers for GET, PATCH, PUT, DELETE and POST over one shared AsyncHttpClient. Each call
 * fetches the client through getAsyncHttpClient, which reconfigures it and returns null when the
 * device is offline. Every helper returns that client, or null when offline. Several overloads
 * take a progress dialog, which is shown before the request and can cancel it. With no connection
 * most helpers show a network toast instead of sending, while a silent delete and patch stay
 * quiet.
 */
package com.zalbeVio.utils.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalbeVio.utils.Common;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;

public class HttpAsyncClient {

    /**
     * Passed to AsyncHttpClient.setTimeout on every client fetch.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    /**
     * Shared by all helpers; set to null while offline so the next online call builds a new
     * instance.
     */
    private static AsyncHttpClient client = null;

    public static AsyncHttpClient get(final Context context,
            String url,
            RequestParams params,
            Header[] headers,
            AsyncHttpResponseHandler responseHandler) {
        // No dialog and no cancel hook; an offline call still shows the network toast.
        return get(context, url, params, headers, null, false, responseHandler);
    }

    public static AsyncHttpClient patch(final Context context,
                                        String url,
                                        RequestParams params,
                                        Header[] headers,
                                        AsyncHttpResponseHandler responseHandler) throws IOException {
        // No dialog is involved; when offline the request is skipped without a toast and null is
        // returned.
        AsyncHttpClient asyncHttpClient = getAsyncHttpClient(context);
        if (asyncHttpClient != null) {
            // The body is built from params for this handler, which is why IOException is
            // declared; the content type is passed as null.
            asyncHttpClient.patch(context, url, headers, params.getEntity(responseHandler), null, responseHandler);
        }
        return asyncHttpClient;
    }

    public static AsyncHttpClient get(final Context context,
                                      String url,
                                      RequestParams params,
                                      Header[] headers,
                                      final ProgressDialog progressDialog,
                                      final boolean cancelIfDialogCancelled,
                                      AsyncHttpResponseHandler responseHandler) {
        final AsyncHttpClient asyncHttpClient = getAsyncHttpClient(context);

        // The listener cancels only when cancelIfDialogCancelled is true, removing requests
        // registered under the dialog's context and interrupting running ones.
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelIfDialogCancelled) {
                                asyncHttpClient.cancelRequests(progressDialog.getContext(), true);
                            }
                        }
                    }
            );
            progressDialog.show();
        }
        if (asyncHttpClient != null) {
            asyncHttpClient.get(context, url, headers, params, responseHandler);
        } else {
            Common.showNetworkNotAvailableToast(context);
        }
        return asyncHttpClient;
    }

    public static AsyncHttpClient put(final Context context,
                                      String url,
                                      RequestParams params,
                                      Header[] headers,
                                      final ProgressDialog progressDialog,
                                      final boolean cancelIfDialogCancelled,
                                      AsyncHttpResponseHandler responseHandler) throws IOException {
        final AsyncHttpClient asyncHttpClient = getAsyncHttpClient(context);

        if (progressDialog != null) {
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelIfDialogCancelled) {
                                asyncHttpClient.cancelRequests(progressDialog.getContext(), true);
                            }
                        }
                    }
            );
            progressDialog.show();
        }
        if (asyncHttpClient != null) {
            // Like patch, the body is an entity built from params, with a null content type.
            asyncHttpClient.put(context, url, headers, params.getEntity(responseHandler), null, responseHandler);
        } else {
            Common.showNetworkNotAvailableToast(context);
        }
        return asyncHttpClient;
    }

    public static AsyncHttpClient delete(final Context context,
            String url,
            RequestParams params,
            Header[] headers,
            final ProgressDialog progressDialog,
            final boolean cancelIfDialogCancelled,
            final boolean isSilent,
            AsyncHttpResponseHandler responseHandler) {
        final AsyncHttpClient asyncHttpClient = getAsyncHttpClient(context);
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelIfDialogCancelled) {
                                asyncHttpClient.cancelRequests(progressDialog.getContext(), true);
                            }
                        }
                    }
            );
            progressDialog.show();
        }
        if (asyncHttpClient != null) {
            asyncHttpClient.delete(context, url, headers, params, responseHandler);
        } else {
            // isSilent suppresses the offline toast; the short overload below always passes true.
            if (!isSilent) {
                Common.showNetworkNotAvailableToast(context);
            }
        }
        return asyncHttpClient;
    }

    public static AsyncHttpClient delete(final Context context,
            String url,
            RequestParams params,
            Header[] headers,
            AsyncHttpResponseHandler responseHandler) {
        // Silent delete with no dialog and no cancel hook.
        return delete(context, url, params, headers, null, false, true, responseHandler);
    }

    public static AsyncHttpClient post(final Context context, String url, RequestParams params, Header[] headers, AsyncHttpResponseHandler responseHandler) {
        // No dialog and no cancel hook; an offline call still shows the network toast.
        return post(context, url, params, headers, null, false, responseHandler);
    }

    public static AsyncHttpClient post(final Context context,
            String url,
            RequestParams params,
            Header[] headers,
            final ProgressDialog progressDialog,
            final boolean cancelIfDialogCancelled,
            AsyncHttpResponseHandler responseHandler) {
        final AsyncHttpClient asyncHttpClient = getAsyncHttpClient(context);

        if (progressDialog != null) {
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelIfDialogCancelled) {
                                asyncHttpClient.cancelRequests(progressDialog.getContext(), true);
                            }
                        }
                    }
            );
            // Here context must be an Activity whenever a dialog is given. The dialog is skipped
            // while that activity is finishing, since its window is going away.
            if (!((Activity)context).isFinishing()) {
                progressDialog.show();
            }
        }
        if (asyncHttpClient != null) {
            asyncHttpClient.post(context, url, headers, params, null, responseHandler);
        } else {
            Common.showNetworkNotAvailableToast(context);
        }
        return asyncHttpClient;
    }

    /**
     * Returns null while Common.isOnline is false. Otherwise it lazily creates the shared client
     * and reapplies the same settings on every call, so the configuration holds whether the client
     * is new or reused.
     */
    private static AsyncHttpClient getAsyncHttpClient(Context context) {
        if (Common.isOnline(context)) {
            if (client == null) {
                client = new AsyncHttpClient();
            }
            // Lets redirect chains that revisit a URL proceed instead of being rejected as
            // circular.
            client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
            // Installs the library's default SSL socket factory with its browser-compatible
            // hostname verifier.
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            client.setSSLSocketFactory(sslSocketFactory);
            client.setTimeout(DEFAULT_TIMEOUT);
            // Callers encode their own query values (a tag's "#" as %23); re-encoding would decode
            // them first and cut the query at "#".
            client.setURLEncodingEnabled(false);
        } else {
            client = null;
        }

        return client;
    }

}

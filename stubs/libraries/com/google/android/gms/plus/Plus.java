// Stand-in for Play services' Plus API (play-services-plus is not served; Google sign-in is an
// outside service). It does the work of Plus for the device's Google account, the first account of
// type com.google that GET_ACCOUNTS lets the app see: its client connects without Play services,
// and the connected app is granted that account (its name, and the id, given_name and family_name
// in the account's user data) until clearDefaultAccount or revokeAccessAndDisconnect forget it.
// With no Google account on the device there is no current person and no account name.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.plus.model.people.Person;

import java.lang.reflect.Proxy;

public final class Plus {

    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<>();

    private static AccountManager accounts;
    private static Account account;

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, final Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              final GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
                    accounts = AccountManager.get(context);
                    final boolean[] connected = {false};
                    // Every Api.Client method not named in the switch does nothing and gives
                    // false, 0 or null, where a real Plus client does its own work.
                    return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                            new Class<?>[]{Api.Client.class}, (proxy, method, args) -> {
                                switch (method.getName()) {
                                    case "connect":
                                        final BaseGmsClient.ConnectionProgressReportCallbacks report =
                                                (BaseGmsClient.ConnectionProgressReportCallbacks) args[0];
                                        // Connecting never fails and never needs Play services:
                                        // success is reported on the client's looper right away.
                                        new Handler(looper).post(() -> report.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
                                        return null;
                                    case "getRemoteService":
                                        Account[] google = accounts.getAccountsByType("com.google");
                                        // The account is chosen once and kept in a static field
                                        // shared by every client in the process. Later connects
                                        // keep it even if other Google accounts are added, until
                                        // clearDefaultAccount or revokeAccessAndDisconnect sets it
                                        // back to null.
                                        if (account == null && google.length > 0) account = google[0];
                                        connected[0] = true;
                                        new Handler(looper).post(() -> callbacks.onConnected(null));
                                        return null;
                                    case "disconnect": connected[0] = false; return null;
                                    case "isConnected": return connected[0];
                                    case "toString": return "Plus.API client";
                                    case "hashCode": return System.identityHashCode(proxy);
                                    case "equals": return proxy == args[0];
                                }
                                Class<?> type = method.getReturnType();
                                if (type == boolean.class) return false;
                                if (type == int.class) return 0;
                                return null;
                            });
                }
            }, CLIENT_KEY);

    public static final PeopleApi PeopleApi = new PeopleApi();
    public static final AccountApi AccountApi = new AccountApi();

    private Plus() {
    }

    public static final class PeopleApi {
        /**
         * The client argument is ignored, unlike Plus, which reads the person from the given
         * client's connection. A Person therefore comes back even from a disconnected client once
         * an account was picked. It has only the id and the given and family names, each read from
         * the account's user data and null where the account has none.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            final Account person = account;
            if (person == null) return null;
            return new Person() {
                public String getId() {
                    return accounts.getUserData(person, "id");
                }

                public Name getName() {
                    return new Name() {
                        public String getGivenName() {
                            return accounts.getUserData(person, "given_name");
                        }

                        public String getFamilyName() {
                            return accounts.getUserData(person, "family_name");
                        }
                    };
                }
            };
        }
    }

    public static final class AccountApi {
        public void clearDefaultAccount(GoogleApiClient client) {
            account = null;
        }

        /**
         * Nothing is revoked on any server: the account is only forgotten here, and the next
         * connect picks the first Google account again.
         */
        public void revokeAccessAndDisconnect(GoogleApiClient client) {
            account = null;
            client.disconnect();
        }

        public String getAccountName(GoogleApiClient client) {
            return account == null ? null : account.name;
        }
    }
}

/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): the Google+ API, which
 * answers for the account a connected client signed in with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {

    public static final Api API = new Api();
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    static String accountOf(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return GoogleApiClient.getDefaultAccount();
    }

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return accountOf(client);
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            accountOf(client);
            GoogleApiClient.setDefaultAccount(null);
        }
    }

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return new Person(accountOf(client));
        }
    }
}

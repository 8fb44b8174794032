/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): the profile of the
 * signed-in account: its name is the account's local part, its id derived from the account.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    private final String accountName;

    public Person(String accountName) {
        this.accountName = accountName;
    }

    public String getDisplayName() {
        return accountName.split("@")[0];
    }

    public String getId() {
        return Long.toString(accountName.hashCode() & 0xFFFFFFFFL);
    }
}

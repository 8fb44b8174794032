/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): an OAuth scope.
 */
package com.google.android.gms.common.api;

public class Scope {

    private final String scope;

    public Scope(String scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        return scope;
    }
}

/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): SDK initialisation.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }
}

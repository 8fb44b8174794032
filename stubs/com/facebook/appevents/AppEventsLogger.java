/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): app events, written to the
 * log under the tag AppEventsLogger.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp(" + context.getPackageName() + ")");
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp(" + context.getPackageName() + ")");
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent(" + packageName + ", " + eventName + ")");
    }
}

/*
 * Stand-in for the Flurry analytics SDK (not served): records its initialisation in the log under
 * the tag FlurryAgent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void init(Context context, String apiKey) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key not specified");
        }
        Log.i("FlurryAgent", "init(" + context.getClass().getName() + ", " + apiKey + ")");
    }
}

/*
 * Stand-in for Google Analytics v2 (not served): hands out trackers; a tracker needs a tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        if (trackingId == null || trackingId.length() == 0) {
            throw new IllegalArgumentException("trackingId cannot be null or empty");
        }
        return new Tracker(trackingId);
    }
}

/*
 * Stand-in for Google Analytics v2 (not served): builds hits and sends them, here to the log
 * under the tag GAV2, as "hitType tid={params}".
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps only the tracking id, so unlike Google Analytics it adds no client id or other default
 * fields to a hit.
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public Map<String, String> constructEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("eventCategory", category);
        hit.put("eventAction", action);
        hit.put("eventLabel", label);
        hit.put("eventValue", (value == null) ? null : value.toString());
        return hit;
    }

    public Map<String, String> constructException(String description, Boolean fatal) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("exDescription", description);
        hit.put("exFatal", String.valueOf(fatal));
        return hit;
    }

    public void sendView(String screenName) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("description", screenName);
        send("appview", hit);
    }

    public void send(String hitType, Map<String, String> params) {
        Log.i("GAV2", hitType + " " + trackingId + "=" + params);
    }
}

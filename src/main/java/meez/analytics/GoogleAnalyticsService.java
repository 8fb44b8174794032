/*
 * Sends analytics hits through a Google Analytics Tracker created for one tracking id. Each method
 * logs its arguments before sending. Screen views become page paths, error events become ordinary
 * events with the code prefixed to the label, and trackError sends both an event and an exception
 * hit.
 */
package meez.analytics;

import android.app.Application;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

public class GoogleAnalyticsService implements AnalyticsService {

    private static final String TAG = "[GAService]";
    protected Tracker tracker;


    public GoogleAnalyticsService(Application app, String trackingId) {
        GoogleAnalytics instance = GoogleAnalytics.getInstance(app);
        // Queued hits are dispatched every 60 seconds; this is set on the shared service manager,
        // not on this tracker.
        GAServiceManager.getInstance().setDispatchPeriod(60); // 60 second flush
        tracker = instance.getTracker(trackingId);
        Log.d(TAG, "instantiated. trackingId='" + trackingId + "'");
    }

    public void screen(String cohort, String screen) {
        Log.d(TAG, "screen(/" + cohort + "/" + screen + ")");
        // The path joins cohort and screen, e.g. cohort "beta" and screen "home" give
        // "/beta/home".
        tracker.sendView("/" + cohort + "/" + screen);
    }

    public void trackError(String id, String reason, String stackTrace, Boolean isFatal, Long value) {
        Log.d(TAG, "trackError(" + id + "/" + reason + "/" + stackTrace + "/" + isFatal + "/" + value + ")");
        // A stack trace is appended, so the reason becomes "reason:stackTrace" in both hits below.
        if (stackTrace != null) {
            reason += ":" + stackTrace;
        }
        // The error is first recorded as an event in category "exception" with the error id as its
        // action.
        trackEvent("exception", id, reason, value);

        Map<String, String> error = tracker.constructException(reason, isFatal);
        tracker.send("exception", error);

    }


    public void trackErrorEvent(String category, String action, Long errorCode, String label, Long value) {
        Log.d(TAG, "trackErrorEvent(" + category + "/" + action + "/" + errorCode + "/" + label + "/" + value + ")");
        // errorCode must not be null, because toString is called on it; code 500 and label "x"
        // give label "500:x".
        trackEvent(category, action, errorCode.toString() + ":" + label, value);
    }
    public void trackEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "trackEvent(" + category + "/" + action + "/" + label + "/" + value + ")");
        Map<String, String> hit = tracker.constructEvent(category, action, label, value);
        tracker.send("event", hit);
    }

}

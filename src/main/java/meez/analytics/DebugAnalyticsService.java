/*
 * Implements AnalyticsService by writing each call to the debug log and sending nothing anywhere,
 * so it can replace a real backend during development.
 */
package meez.analytics;

import android.util.Log;

public class DebugAnalyticsService implements AnalyticsService {

    private static final String TAG = "[DebugAnalytics]";

    @Override
    public void trackEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "trackEvent(" + category + "/" + action + ", (label=" + label + ", value=" + value + ")");
    }

    @Override
    public void trackErrorEvent(String category, String action, Long errorCode, String label, Long value) {
        // Builds the same errorCode:label form as the Google service, e.g. "500:timeout"; a null
        // code prints as "null" here.
        String fullLabel = errorCode + ":" + label;
        Log.d(TAG, "trackErrorEvent(" + category + "/" + action + ", (label=" + fullLabel + ", value=" + value + ")");
    }

    @Override
    public void trackError(String name, String reason, String details, Boolean isErrorFatal, Long value) {
        Log.d(TAG, "trackError(errorId=" + name + ", msg=" + reason + ", stackTrace=" + details + ", fatal=" + isErrorFatal + ", value=" + value + ")");
    }

    @Override
    public void screen(String cohort, String screen) {
        Log.d(TAG, "screen(/" + cohort + "/" + screen + ")");
    }

}

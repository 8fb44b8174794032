/*
 * Routes analytics calls through one static entry point to whichever AnalyticsService was
 * installed with setProvider. get hands out one cached AnalyticsWriter per category. Each writer
 * forwards to the static trackEvent or trackErrorEvent methods, which call the provider directly.
 * setProvider must therefore run before any tracking, or the provider calls fail on a null
 * reference.
 */
package meez.analytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Binds a category once, so callers pass only action, label and value.
     */
    public static class AnalyticsWriter {
        private String category;

        public AnalyticsWriter(String aCategory) {
            category = aCategory;
        }

        /**
         * The Throwable is not passed on; the code defaults to 500 and the action becomes method
         * plus "Error", e.g. "login" gives "loginError".
         */
        public void error(String method, String msg, Throwable t) {
            Analytics.trackErrorEvent(category, method + "Error", 500L, msg);
        }
        public void error(String method, String msg, Throwable t, Long code) {
            Analytics.trackErrorEvent(category, method + "Error", code, msg);
        }
        public void event(String action, String label, Long value) {
            Analytics.trackEvent(category, action, label, value);
        }
    }

    /**
     * Created lazily on the first get; keyed by category string.
     */
    private static Map<String, AnalyticsWriter> index;
    private static AnalyticsService provider;

    /**
     * Repeated calls with the same category return the same writer instance.
     */
    public static AnalyticsWriter get(String category) {
        if (index == null) {
            index = new HashMap<String, AnalyticsWriter>();
        }
        AnalyticsWriter retVal = index.get(category);
        if (retVal == null) {
            retVal = new AnalyticsWriter(category);
            index.put(category, retVal);
        }
        return retVal;
    }

    public static void setProvider(AnalyticsService aService) {
        provider = aService;
    }
    public static void trackErrorEvent(String category, String event, Long errorCode, String errorMessage) {
        // The service's final value argument is always null on this path.
        provider.trackErrorEvent(category, event, errorCode, errorMessage, null);
    }
    public static void trackEvent(String category, String action, String label, Long value) {
        provider.trackEvent(category, action, label, value);
    }
}

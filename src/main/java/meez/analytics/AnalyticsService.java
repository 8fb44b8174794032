/*
 * Declares the tracking operations that every analytics backend must provide: events, error
 * events, errors and screen views.
 */
package meez.analytics;

public interface AnalyticsService {
    public void trackEvent(String category, String action, String label, Long value);
    public void trackErrorEvent(String category, String action, Long errorCode, String label, Long value);
    public void trackError(String errorId, String description, String errorLocation, Boolean isFatal, Long value);
    public void screen(String cohort, String screenName);
}

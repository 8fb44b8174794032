/*
 * Holds three named analytics writers, each fetched once through meez.analytics.Analytics.get when
 * the class loads and shared as static constants.
 */
package meez.sticker;

/**
 * Defines all analytics used in the {@link Extension}.
 */
public class Analytics
{
	public static final meez.analytics.Analytics.AnalyticsWriter messengerPick = meez.analytics.Analytics.get("messengerPick");
	public static final meez.analytics.Analytics.AnalyticsWriter keyboard = meez.analytics.Analytics.get("keyboard");
	public static final meez.analytics.Analytics.AnalyticsWriter share = meez.analytics.Analytics.get("share");
}

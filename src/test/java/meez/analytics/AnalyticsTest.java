/*
 * Checks the exact messages that GoogleAnalyticsService logs under the GAV2 tag for events, error
 * events, screens and errors, and that the static Analytics writers reach whichever provider
 * setProvider installed. hits collects those messages in logging order, so each expected list
 * fixes the order of the hits as well as their content.
 */
package meez.analytics;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static List<String> hits() {
        return ShadowLog.getLogsForTag("GAV2").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void googleAnalyticsSendsEventsErrorsAndScreens() {
        GoogleAnalyticsService service = new GoogleAnalyticsService(RuntimeEnvironment.getApplication(), "UA-1-1");
        // Category, action, label and value pass through unchanged, with the value 3 kept as
        // given.
        service.trackEvent("keyboard", "share", "7", 3L);
        // An error event joins code and message as 500:player.json in the label and leaves the
        // value null.
        service.trackErrorEvent("keyboard", "loadPlayerError", 500L, "player.json", null);
        // Screen and sub-screen become one path, /stickers/picker, sent as an appview hit.
        service.screen("stickers", "picker");
        // trackError logs two hits: an event in the exception category with message and trace
        // joined by a colon, and an exception hit marked fatal.
        service.trackError("crash", "boom", "at X", true, null);

        assertEquals(List.of(
                "event UA-1-1={eventCategory=keyboard, eventAction=share, eventLabel=7, eventValue=3}",
                "event UA-1-1={eventCategory=keyboard, eventAction=loadPlayerError, eventLabel=500:player.json, eventValue=null}",
                "appview UA-1-1={description=/stickers/picker}",
                "event UA-1-1={eventCategory=exception, eventAction=crash, eventLabel=boom:at X, eventValue=null}",
                "exception UA-1-1={exDescription=boom:at X, exFatal=true}"), hits());
    }

    @Test
    public void writersReachTheProviderThatIsSet() {
        Analytics.setProvider(new GoogleAnalyticsService(RuntimeEnvironment.getApplication(), "UA-2-2"));
        // The writer's name, share, becomes the category of every hit it sends.
        Analytics.get("share").event("WhatsApp", "9", null);
        // error appends Error to the action; here no code is given and the label carries 500.
        Analytics.get("share").error("send", "no file", new RuntimeException());
        // A code given explicitly, 404, replaces that 500 in the label.
        Analytics.get("share").error("send", "gone", null, 404L);

        assertEquals(List.of(
                "event UA-2-2={eventCategory=share, eventAction=WhatsApp, eventLabel=9, eventValue=null}",
                "event UA-2-2={eventCategory=share, eventAction=sendError, eventLabel=500:no file, eventValue=null}",
                "event UA-2-2={eventCategory=share, eventAction=sendError, eventLabel=404:gone, eventValue=null}"), hits());
    }
}

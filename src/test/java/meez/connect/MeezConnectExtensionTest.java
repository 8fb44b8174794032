/*
 * Tests the connect extension, which exchanges JSON messages between apps as meez.connect.action.*
 * intents, sent as broadcasts or activity launches and typed with a single MIME type. setUp
 * installs com.meez.other at version 1.10 and calls init before every test; receive broadcasts a
 * message from a chosen sender and then idles so the extension's receiver runs before the
 * assertions. The tests cover the request an app was launched with, filtering of incoming
 * broadcasts, outgoing broadcasts with the sender added, sending to another app with version
 * checks, responding, and the version rule shared by isAvailable and invokeAppWithURI.
 */
package meez.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class MeezConnectExtensionTest {

    /**
     * Every outgoing intent carries this type, and the incoming test broadcasts are sent with it.
     */
    private static final String MIME = "application/x-meezconnect+json";
    /**
     * The package name the extension writes into from, and the to value under which an incoming
     * response counts as meant for this app.
     */
    private static final String ME = "com.ixvirex.sticker";

    private AirHost air;

    @Before
    public void setUp() throws Exception {
        air = new AirHost(Extension.class.getName());
        // Version 1.10 sits above 1.9 and below 1.11 in the version-rule test, so the parts are
        // compared as numbers and not as a decimal.
        install("com.meez.other", "1.10");
        air.call("init");
    }

    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static FREObject[] strings(String... values) {
        // Wraps each string as an FREObject, in order, for functions that take several string
        // arguments.
        FREObject[] objects = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = FREObject.newObject(values[i]);
        }
        return objects;
    }

    private void receive(String action, String data) {
        receive(RuntimeEnvironment.getApplication(), action, data);
    }

    /** A message that the sender's app broadcasts. */
    private void receive(android.content.Context sender, String action, String data) {
        // The payload travels as a JSON string in the data extra.
        sender.sendBroadcast(new Intent("meez.connect.action." + action).setType(MIME).putExtra("data", data));
        // Lets the delivered broadcast be handled before the caller goes on.
        AirHost.idle();
    }

    /** An installed app that is not a Meez app: it lacks the Meez signature permission. */
    private android.content.Context otherApp() throws Exception {
        install("com.example.other", "1.0");
        return RuntimeEnvironment.getApplication().createPackageContext("com.example.other", 0);
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void listenReportsTheRequestTheAppWasLaunchedWith() throws Exception {
        // The launch intent holds the request in its data extra, and listen reports it as a
        // sendRequest event whose level is the raw JSON.
        Intent launch = new Intent("meez.connect.action.LOGIN_REQUEST").putExtra("data", "{\"from\":\"com.meez.other\",\"n\":1}");
        AirHost launched = new AirHost(Extension.class.getName(), launch);
        launched.call("init");
        assertTrue(launched.call("listen").getAsBool());
        assertEquals("sendRequest {\"from\":\"com.meez.other\",\"n\":1}", launched.events.get(0).code + " " + launched.events.get(0).level);
    }

    @Test
    public void incomingMessagesBecomeEvents() throws Exception {
        assertTrue(air.call("listen").getAsBool());
        // Of the six messages below only three become events: the indication, the response
        // addressed to this package and the access request. The response addressed to another
        // package, the non-JSON payload and the one from the app without the signature permission
        // are dropped.
        receive("AVATAR_SAVE_IND", "{\"from\":\"com.meez.other\"}");
        receive("LOGIN_RESPONSE", "{\"from\":\"com.meez.other\",\"to\":\"" + ME + "\"}");
        receive("ACCESS_REQUEST", "{\"from\":\"com.meez.other\"}");
        receive("ACCESS_RESPONSE", "{\"from\":\"com.meez.other\",\"to\":\"com.someone.else\"}");
        receive("LOGIN_REQUEST", "not json");
        receive(otherApp(), "LOGIN_REQUEST", "{\"from\":\"com.meez.other\"}");

        assertEquals(3, air.events.size());
        assertEquals("broadcastInd", air.events.get(0).code);
        assertEquals("sendResponse", air.events.get(1).code);
        assertEquals("sendRequest", air.events.get(2).code);
    }

    @Test
    public void broadcastsWithSender() throws Exception {
        // broadcast takes an action name and a JSON body; the body is sent with from set to this
        // package.
        assertTrue(air.call("broadcast", strings("AVATAR_SAVE_IND", "{\"avatar\":7}")).getAsBool());
        Intent sent = broadcasts().get(0);
        assertEquals("meez.connect.action.AVATAR_SAVE_IND", sent.getAction());
        assertEquals(MIME, sent.getType());
        JSONObject data = new JSONObject(sent.getStringExtra("data"));
        assertEquals(ME, data.getString("from"));
        assertEquals(7, data.getInt("avatar"));
    }

    @Test
    public void sendChecksTheTargetAppThenStartsIt() throws Exception {
        install("com.meez.old", "1.2");
        // An empty package gives 400, an uninstalled one 404, and an installed app older than the
        // asked version gives 501 (1.2 against 1.3); none of these starts an activity.
        assertEquals(400, new JSONObject(air.call("send", strings("", "LOGIN_REQUEST", "1.0", "{}")).getAsString()).getInt("code"));
        assertEquals(404, new JSONObject(air.call("send", strings("com.meez.none", "LOGIN_REQUEST", "1.0", "{}")).getAsString()).getInt("code"));
        assertEquals(501, new JSONObject(air.call("send", strings("com.meez.old", "LOGIN_REQUEST", "1.3", "{}")).getAsString()).getInt("code"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Installed 1.10 meets the asked 1.9, so the send returns 200 and starts the target.
        assertEquals(200, new JSONObject(air.call("send", strings("com.meez.other", "LOGIN_REQUEST", "1.9", "{\"k\":\"v\"}")).getAsString()).getInt("code"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("meez.connect.action.LOGIN_REQUEST", started.getAction());
        // The launch targets the AppEntry class inside the target package, with meezconnect:/v1 as
        // its data.
        assertEquals("com.meez.other.AppEntry", started.getComponent().getClassName());
        assertEquals("meezconnect:/v1", started.getDataString());
        JSONObject data = new JSONObject(started.getStringExtra("data"));
        // The caller's k field is kept, and action, to and from are added to the payload.
        assertEquals("LOGIN_REQUEST v com.meez.other " + ME, data.getString("action") + " " + data.getString("k") + " " + data.getString("to") + " " + data.getString("from"));
        // The same request is also broadcast, addressed to the target package.
        assertEquals("meez.connect.action.LOGIN_REQUEST", broadcasts().get(0).getAction());
        assertEquals("com.meez.other", new JSONObject(broadcasts().get(0).getStringExtra("data")).getString("to"));
    }

    @Test
    public void sendResponseBroadcastsToTheRequester() throws Exception {
        List<Intent> outside = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("meez.connect.action.LOGIN_RESPONSE");
        filter.addDataType(MIME);
        // A receiver in the other app listens for the response type, to show the broadcast never
        // reaches it.
        otherApp().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                outside.add(intent);
            }
        }, filter);
        assertTrue(air.call("sendResponse", strings("com.meez.other", "LOGIN_RESPONSE", "{\"ok\":true}")).getAsBool());
        Intent sent = broadcasts().get(0);
        assertEquals("meez.connect.action.LOGIN_RESPONSE", sent.getAction());
        assertEquals("com.meez.other", new JSONObject(sent.getStringExtra("data")).getString("to"));
        // Sending a response also moves this app's task to the back.
        assertTrue(shadowOf(air.activity).isTaskMovedToBack());
        AirHost.idle();
        // The app that lacks the signature permission receives nothing, even after idling.
        assertTrue(outside.isEmpty());
    }

    @Test
    public void availabilityAndInvocationFollowTheVersionRule() {
        install("com.meez.two", "2");
        // Installed 1.10 is available for 1.9 but not for 1.11, because 10 is above 9 and below 11
        // when each part is compared as a number.
        assertTrue(air.call("isAvailable", strings("com.meez.other", "1.9")).getAsBool());
        assertFalse(air.call("isAvailable", strings("com.meez.other", "1.11")).getAsBool());
        // A one-part version 2 counts as matching 2.0.
        assertTrue(air.call("isAvailable", strings("com.meez.two", "2.0")).getAsBool());
        assertFalse(air.call("isAvailable", strings("com.meez.none", "1.0")).getAsBool());
        // A version part that is not a number, as in 1.x, makes the call return null instead of a
        // boolean.
        assertNull(air.call("isAvailable", strings("com.meez.other", "1.x")));

        // invokeAppWithURI follows the same rule: 1.10 is below 3, so it returns false and starts
        // nothing.
        assertFalse(air.call("invokeAppWithURI", strings("com.meez.other", "3", "meez://home")).getAsBool());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(air.call("invokeAppWithURI", strings("com.meez.other", "1.10", "meez://home")).getAsBool());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A successful invocation starts a MAIN, LAUNCHER intent for AppEntry with the given URI
        // as its data.
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.meez.other.AppEntry", started.getComponent().getClassName());
        assertEquals("meez://home", started.getDataString());
    }
}

/*
 * Drives the extension's functions by name through an AirHost under Robolectric and checks what
 * each one does on the Android side: the player file, the keyboard state report, the settings
 * round trip, app requests built from launch intents, and runtime permissions. Keyboard enablement
 * is faked by replacing the shadow InputMethodManager's enabled list. The USED state comes from
 * the "keyboard" shared preferences, so these tests share app-wide state within one Robolectric
 * run. Timed behaviour is driven by idling the main looper for set durations.
 */
package meez.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class StickerExtensionTest {

    /**
     * Input method class name passed as the service argument; the fake enabled input method
     * carries the same name. StickerKeyboardTest also uses it.
     */
    static final String KEYBOARD = "meez.app.stickers.Keyboard";

    /**
     * Rebuilt in setUp for each test, so every test starts from a new activity and wrapper, which
     * the calls act on.
     */
    private AirHost air;

    @Before
    public void setUp() throws Exception {
        air = new AirHost(Extension.class.getName());
    }

    /**
     * Replaces the enabled list wholesale: true gives exactly one entry whose service class is
     * KEYBOARD, false gives none. It is package-visible and static so the keyboard test can enable
     * the same input method.
     */
    static void enableKeyboard(boolean enabled) {
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(enabled
                ? Collections.singletonList(new InputMethodInfo("com.ixvirex.sticker", KEYBOARD, "Meez Stickers", null))
                : Collections.<InputMethodInfo>emptyList());
    }

    /**
     * Always passes two arguments, the service name and the version "1.0"; with only one argument
     * the call returns null, as wrongArgumentCountGivesNull shows.
     */
    private String state(String service) {
        return air.call("getExtensionState", FREObject.newObject(service), FREObject.newObject("1.0")).getAsString();
    }

    @Test
    public void updatePlayerWritesThePlayerFile() throws Exception {
        // The second call replaces the file rather than merging, so it ends up holding exactly the
        // second JSON text and the first call's "profile" key is gone.
        File player = new File(air.activity.getFilesDir(), "player.json");
        air.call("updatePlayer", FREObject.newObject("{\"id\":\"42\",\"profile\":{}}"));
        air.call("updatePlayer", FREObject.newObject("{\"id\":\"7\"}"));
        assertEquals("{\"id\":\"7\"}", new String(Files.readAllBytes(player.toPath())));
    }

    @Test
    public void extensionStateFollowsTheKeyboard() {
        // The order matters. The state is NONE before enabling, and a different service name stays
        // NONE even while KEYBOARD is enabled. It is ENABLED once KEYBOARD is enabled, and USED
        // after a lastAccessedTime of 1 is written to the "keyboard" preferences.
        assertEquals("NONE", state(KEYBOARD));
        enableKeyboard(true);
        assertEquals("NONE", state("meez.app.stickers.Picker"));
        assertEquals("ENABLED", state(KEYBOARD));
        air.activity.getSharedPreferences("keyboard", 0).edit().putLong("lastAccessedTime", 1L).commit();
        assertEquals("USED", state(KEYBOARD));
    }

    @Test
    public void keyboardSettingsPollUntilEnabledThenReturnToTheApp() {
        air.call("launchKeyboardSettings", FREObject.newObject(KEYBOARD));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(air.activity).getNextStartedActivity().getAction());

        // With the keyboard still disabled, two seconds of idling start nothing, so the check
        // keeps repeating. Once it is enabled, 250 ms of idling is enough for the next check to
        // see it and bring the app back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(air.activity).getNextStartedActivity());
        enableKeyboard(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        Intent back = shadowOf(air.activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP brings back the existing activity instead of stacking
        // a new one on top of settings.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void appBackInFrontStopsThePolling() {
        air.call("launchKeyboardSettings", FREObject.newObject(KEYBOARD));
        // Takes the settings intent out of the queue, so the final assertNull sees only what later
        // checks might start.
        shadowOf(air.activity).getNextStartedActivity();
        // A PAUSED then RESUMED pair sent through the wrapper's state listeners stands for the
        // user coming back by hand. After that, even an enabled keyboard and a full second of
        // idling start nothing.
        air.wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.PAUSED);
        air.wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.RESUMED);
        enableKeyboard(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(air.activity).getNextStartedActivity());
    }

    /**
     * Each call builds its own AirHost launched with the given intent and returns the printed
     * AppRequest. The assertions therefore compare action, URI and data object in one string.
     */
    private String appRequest(Intent intent) throws Exception {
        return new AirHost(Extension.class.getName(), intent).call("fetchAppRequest").toString();
    }

    @Test
    public void appRequestCarriesTheIntentsJsonData() throws Exception {
        // The data extra is parsed as JSON. In the expected print the null-valued "skip" key is
        // gone while null array elements stay, and the integer comes back as a double. The URI
        // prints as null because the intent has none.
        Intent json = new Intent("meez.stickers.action.SHARE").setType("application/json")
                .putExtra("data", "{\"id\":\"7\",\"n\":16777217,\"ok\":true,\"skip\":null,\"o\":{\"k\":\"v\"},\"list\":[\"a\",null,\"b\"]}");
        assertEquals("meez.sticker.support.AppRequest(\"meez.stickers.action.SHARE\", null, "
                + "Object {id=\"7\", n=1.6777217E7, ok=true, o=Object {k=\"v\"}, list=[\"a\", null, \"b\"]})", appRequest(json));
    }

    @Test
    public void appRequestNavigatesForTheAppsUris() throws Exception {
        // Putting the host into the package's AppHost metadata is what lets https links on that
        // host count as the app's own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.ixvirex.sticker")
                .applicationInfo.metaData.putString("meez.stickers.AppHost", "stickers.meez.com");
        // Both the custom-scheme URI and the https URI on the configured host become NAVIGATE,
        // with the URI's path as data. A URI on any other host keeps the intent's VIEW action and
        // an empty Object.
        assertEquals("meez.sticker.support.AppRequest(\"meez.stickers.action.NAVIGATE\", \"meezstickers://app/sticker/7\", Object {path=\"/sticker/7\"})",
                appRequest(new Intent(Intent.ACTION_VIEW, Uri.parse("meezstickers://app/sticker/7"))));
        assertEquals("meez.sticker.support.AppRequest(\"meez.stickers.action.NAVIGATE\", \"https://stickers.meez.com/s/8\", Object {path=\"/s/8\"})",
                appRequest(new Intent(Intent.ACTION_VIEW, Uri.parse("https://stickers.meez.com/s/8"))));
        assertEquals("meez.sticker.support.AppRequest(\"android.intent.action.VIEW\", \"https://example.com/s/8\", Object)",
                appRequest(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/s/8"))));
    }

    @Test
    public void permissionsAreCheckedAndRequestedOnlyWhenMissing() {
        FREObject camera = FREObject.newObject(Manifest.permission.CAMERA);
        // CAMERA is not granted by default, so the check is false and requestAppPermission asks
        // for exactly that permission.
        assertFalse(air.call("hasAppPermission", camera).getAsBool());
        air.call("requestAppPermission", camera);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(air.activity).getLastRequestedPermission().requestedPermissions);

        // RECORD_AUDIO is granted up front. Requesting it afterwards leaves the last requested
        // permissions at CAMERA, which shows that no second request was made.
        shadowOf(air.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FREObject audio = FREObject.newObject(Manifest.permission.RECORD_AUDIO);
        assertTrue(air.call("hasAppPermission", audio).getAsBool());
        air.call("requestAppPermission", audio);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(air.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void wrongArgumentCountGivesNull() {
        // One argument instead of two gives null rather than an exception. A log line under the
        // extension's tag names the function.
        assertNull(air.call("getExtensionState", FREObject.newObject(KEYBOARD)));
        assertTrue(ShadowLog.getLogsForTag("[StickerSupport ANE]").stream().anyMatch(log -> log.msg.contains("getExtensionState")));
    }
}

/*
 * Tests the Facebook extension's login, logout, current-token, app-event and Messenger-share
 * functions through AirHost. setUp clears the SDK's initialised flag, the current access token and
 * the roots FileProvider cached, so each test starts like a new process, then writes a three-byte
 * sticker under the files folder. Login runs in two steps: logInWithReadPermissions starts an
 * activity for result, and the test then returns an answer intent whose extras end as a token, a
 * cancel or an error event.
 */
package meez.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class FacebookExtensionTest {

    private AirHost air;
    private File sticker;

    @Before
    public void setUp() throws Exception {
        // A new process: the SDK is not initialised and nobody is logged in.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "initialized", false);
        AccessToken.setCurrentAccessToken(null);
        // FileProvider keeps each authority's roots, but every test has a new data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        air = new AirHost(Extension.class.getName());
        // Stored under files/stickers, which the FileProvider URI in the Messenger test mirrors.
        sticker = new File(air.activity.getFilesDir(), "stickers/7_42.gif");
        sticker.getParentFile().mkdirs();
        Files.write(sticker.toPath(), new byte[]{1, 2, 3});
    }

    private FREObject logIn() {
        // The two read permissions, in the order the login intent must list them.
        FREArray permissions = FREArray.newArray(2);
        permissions.setObjectAt(0, FREObject.newObject("public_profile"));
        permissions.setObjectAt(1, FREObject.newObject("email"));
        return air.call("logInWithReadPermissions", permissions);
    }

    /**
     * Arguments come in key, value pairs and become string extras on an otherwise empty intent.
     */
    private static Intent loginAnswer(String... extras) {
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        return data;
    }

    @Test
    public void logsInAndOut() {
        // No one is logged in yet, so no token is returned.
        assertNull(air.call("currentAccessToken"));
        // 555login is the id both login and logout return, and every login event carries it as a
        // prefix.
        assertEquals("555login", logIn().getAsString());
        ShadowActivity.IntentForResult login = shadowOf(air.activity).peekNextStartedActivityForResult();
        assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra("permissions"));

        // access_token and user_id in the answer become the token and user id that
        // currentAccessToken reports.
        air.result(Activity.RESULT_OK, loginAnswer("access_token", "T1", "user_id", "42"));
        // An event reads as id.status then message, with 200 for success.
        assertEquals("555login.200 \"loginComplete\"", air.events.get(0).toString());
        assertEquals("meez.facebook.FBProfile(\"42\", \"FB Token\", \"T1\")", air.call("currentAccessToken").toString());

        assertEquals("555login", air.call("logOut").getAsString());
        assertEquals("555login.200 \"logoutComplete\"", air.events.get(1).toString());
        assertNull(air.call("currentAccessToken"));
    }

    @Test
    public void loginCancelAndError() {
        logIn();
        air.result(Activity.RESULT_CANCELED, null);
        logIn();
        // An OK result holding an error extra is reported as 503 with the error text, while a
        // cancel gives 401 loginCancelled; neither leaves a token behind.
        air.result(Activity.RESULT_OK, loginAnswer("error", "Network unreachable"));
        assertEquals("555login.401 \"loginCancelled\"", air.events.get(0).toString());
        assertEquals("555login.503 \"Network unreachable\"", air.events.get(1).toString());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void logsAppEvents() {
        air.call("logEvent", FREObject.newObject("stickerShared"));
        // The event name shows up in the SDK's AppEventsLogger log.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(log -> log.msg.contains("stickerShared")));
    }

    @Test
    public void sharesToMessengerThroughTheFileProvider() {
        air.call("shareToMessenger", FREObject.newObject(sticker.getPath()), FREObject.newObject("image/gif"));
        Intent messenger = shadowOf(air.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.orca", messenger.getPackage());
        // The file is shared as a content URI under the app's fileprovider authority, with its
        // path below the files folder.
        assertEquals(Uri.parse("content://com.ixvirex.sticker.fileprovider/files/stickers/7_42.gif"), messenger.getData());
        assertEquals("image/gif", messenger.getType());
    }

    @Test
    public void shareWithoutFileOrWithWrongArgumentsStartsNothing() {
        // A missing file, or a call without the media type argument, returns null and starts no
        // activity.
        assertNull(air.call("shareToMessenger", FREObject.newObject("/no/such.gif"), FREObject.newObject("image/gif")));
        assertNull(air.call("shareToMessenger", FREObject.newObject(sticker.getPath())));
        assertNull(shadowOf(air.activity).getNextStartedActivityForResult());
    }
}

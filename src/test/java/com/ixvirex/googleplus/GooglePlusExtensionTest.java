/*
 * Checks the Google Plus extension's login and logout through AirHost, with the account and
 * consent state of Play services set directly. setUp runs async tasks inline, signs out any
 * account, clears recorded consents, sets the client id meta-data and builds a fresh host. Each
 * test then calls init, requestLogin or requestLogout and reads the status events by index,
 * parsing the event's level as JSON.
 */
package com.ixvirex.googleplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusExtensionTest {

    private AirHost air;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work on the calling thread, so each call's events are already in
        // air.events when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device with no Google account signed in.
        GoogleApiClient.setDefaultAccount(null);
        // Recorded consents live in a static set that would otherwise carry over between tests;
        // clearing it starts each test with no consent.
        ReflectionHelpers.<Set<?>>getStaticField(GoogleAuthUtil.class, "consented").clear();
        setClientId("web-client-1");
        air = new AirHost(Extension.class.getName());
    }

    /**
     * Writes meez.client.id into the com.ixvirex.sticker package's meta-data; the login token
     * checked in signedInUserLogsIn carries this id.
     */
    private static void setClientId(String clientId) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.ixvirex.sticker")
                .applicationInfo.metaData.putString("meez.client.id", clientId);
    }

    /** The user picks this account (and consents) on Play services' screens. */
    private static void signIn(String account) {
        GoogleApiClient.setDefaultAccount(account);
        GoogleAuthUtil.grantConsent(account);
    }

    /**
     * Events are counted from the host's creation, so indices keep rising across the steps of one
     * test.
     */
    private JSONObject event(int index, String code) throws Exception {
        assertEquals(code, air.events.get(index).code);
        return new JSONObject(air.events.get(index).level);
    }

    private void login() {
        air.call("requestLogin");
    }

    @Test
    public void signedInUserLogsIn() throws Exception {
        signIn("ann@example.com");
        air.call("init");
        login();
        JSONObject user = event(0, "loginSuccess");
        assertEquals("ann", user.getString("name"));
        assertEquals(new Person("ann@example.com").getId(), user.getString("id"));
        // The token decodes as URL-safe Base64 into '|'-joined claims that start with the package,
        // the account and the client-id scope.
        String claims = new String(Base64.decode(user.getString("token"), Base64.URL_SAFE));
        assertTrue(claims, claims.startsWith("com.ixvirex.sticker|ann@example.com|audience:server:client_id:web-client-1|"));
    }

    @Test
    public void accountPickerResolvesTheLoginOrCancelsIt() throws Exception {
        air.call("init");
        login();
        // peek leaves the request queued, so the air.result call below finds it and answers
        // request 903.
        ShadowActivity.IntentForResult picker = shadowOf(air.activity).peekNextStartedActivityForResult();
        assertEquals(903, picker.requestCode);
        assertEquals(GoogleApiClient.ACTION_CHOOSE_ACCOUNT, picker.intent.getAction());
        // Cancelling the account picker ends the login with a loginError whose JSON code is 400.
        air.result(Activity.RESULT_CANCELED, null);
        assertEquals(400, event(0, "loginError").getInt("code"));

        login();
        // The account is signed in while the second picker is open, so the OK result below
        // completes the login as bob.
        signIn("bob@example.com");
        air.result(Activity.RESULT_OK, null);
        assertEquals("bob", event(1, "loginSuccess").getString("name"));
    }

    @Test
    public void logoutSignsOutAndTheNextLoginStartsAfresh() throws Exception {
        signIn("ann@example.com");
        air.call("init");
        login();
        air.call("requestLogout");
        assertEquals("logoutSuccess", air.events.get(1).code);

        login();
        // After logout, the next login opens the account picker again instead of signing ann in
        // silently.
        assertEquals(GoogleApiClient.ACTION_CHOOSE_ACCOUNT, shadowOf(air.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tokenNeedingConsentStartsItsRecovery() throws Exception {
        // The account is set without consent, so the login starts the consent screen for result,
        // and no event comes until that screen is answered.
        GoogleApiClient.setDefaultAccount("ann@example.com");
        air.call("init");
        login();
        ShadowActivity.IntentForResult consent = shadowOf(air.activity).peekNextStartedActivityForResult();
        assertEquals(903, consent.requestCode);
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        assertTrue(air.events.isEmpty());

        GoogleAuthUtil.grantConsent("ann@example.com");
        air.result(Activity.RESULT_OK, null);
        assertEquals("ann", event(0, "loginSuccess").getString("name"));
    }

    @Test
    public void loginErrors() throws Exception {
        // A login before init fails with code 400, and a logout still reports success.
        login();
        assertEquals(400, event(0, "loginError").getInt("code"));
        air.call("requestLogout");
        assertEquals("logoutSuccess", air.events.get(1).code);

        signIn("ann@example.com");
        // With an empty client id, the login after init fails with code 428.
        setClientId("");
        air.call("init");
        login();
        assertEquals(428, event(2, "loginError").getInt("code"));

        // Calls the connection-failure callback directly on Extension.context, which holds the
        // most recently created context.
        Extension.context.onConnectionFailed(new ConnectionResult(8, null));
        assertEquals(412, event(3, "loginError").getInt("code"));

        // Once the context is disposed, a login sends no further event, so the count stays at
        // four.
        air.context.dispose();
        login();
        assertEquals(4, air.events.size());
    }
}

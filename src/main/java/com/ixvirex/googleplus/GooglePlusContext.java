package com.ixvirex.googleplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.adobe.air.ActivityResultHandler;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridges the AIR extension to a GoogleApiClient through the State machine below. Results reach
 * AIR only as status events: loginSuccess with a JSON user object, loginError with a JSON error,
 * and logoutSuccess.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GooglePlusContext extends FREContext implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ActivityResultHandler {


	private GoogleApiClient googleApiClient;
	/**
	 * Null until init() runs. While it is null, only the transitions that start from the current
	 * state pass assertState.
	 */
	private State state;
	private AndroidActivityWrapper activityWrapper;

	// Activity Request codes
	private static final int REQUEST_SIGN_IN = 903;

	// HTTP status codes
	private static final int OK = 200;
	private static final int BAD_REQUEST = 400;
	private static final int FORBIDDEN = 403;
	private static final int NOT_FOUND = 404;
	private static final int NOT_ACCEPTABLE = 406;
	private static final int GONE = 410;
	private static final int BAD_STATE = 417;
	private static final int PRECONDITION_REQUIRED = 428;
	private static final int SERVICE_UNAVAILABLE = 503;
	
	// Status code sent when a connection failure has no resolution
	private static final int NO_RESOLUTION = 412;

	// Disconnect tokens
	private static final String USER_DISCONNECT = "userInitiatedDisconnect";

	enum State {
		DISCONNECTING, 		// Intentionally disconnecting
		IDLE, 				// Not attempting to connect, ready to attempt
		CONNECTING, 		// Actively attempting to connect
		RESOLVING, 			// attempting to resolve a ConnectionResult
		CONNECTED, 			// Connected, but hasn't retrieved profile data
		FETCHING_USER_DATA, // In the process of retrieving user profile data
		CONNECT_COMPLETE, 	// User logged in
		CONNECT_FAIL 		// User not logged in and we are not about to
							// attempt any additional action to resolve it
	}

	public GooglePlusContext() {

		Log.d("[GooglePlus]", "GooglePlusContext()");

		this.activityWrapper = AndroidActivityWrapper
				.GetAndroidActivityWrapper();
		// Registered for the whole life of the context so sign-in resolutions started with
		// REQUEST_SIGN_IN come back to onActivityResult. dispose() removes it.
		this.activityWrapper.addActivityResultListener(this);
	}

	/**
	 * Checks that we're in the given state, throwing an
	 * {@link IllegalStateException} if not.
	 * 
	 * @param expectedState
	 *            The expected state
	 * @throws IllegalStateException
	 */
	protected void assertState(State expectedState)
			throws IllegalStateException {
		if (expectedState != state) {
			throw new IllegalStateException("Not in expected state (current="
					+ state + ", expected=" + expectedState + ")");
		}
	}

	/**
	 * Builds and returns the standard Google+ API Client for internal use
	 * 
	 * @return {@link GoogleApiClient}
	 */
	protected GoogleApiClient buildGoogleApiClient() {
		Log.d("[GooglePlus]", "GooglePlusContext.buildGoogleApiClient()");

		return new GoogleApiClient.Builder(this.getActivity().getBaseContext())

		.addConnectionCallbacks(this).addOnConnectionFailedListener(this)

		.addApi(Plus.API)

		.addScope(new Scope(Scopes.PROFILE)).build();
	}

	/**
	 * Sets the new state to the given state and returns the old state. Throws
	 * {@link IllegalStateException} if the old state is not the given
	 * expected state.
	 * 
	 * @param newState
	 *            The new state
	 * @param expectedOldState
	 *            The state expected before the transition
	 * @return The old state (always equiv to expectedOldState)
	 * @throws IllegalStateException
	 */
	protected State changeState(State newState, State expectedOldState)
			throws IllegalStateException {
		assertState(expectedOldState);

		State tmpOldState = this.state;
		this.state = newState;

		Log.d("[GooglePlus]", "Change state (" + tmpOldState + "->" + newState
				+ ")");

		return tmpOldState;
	}

	/**
	 * Attempts to initiate a connection/login request
	 */
	public void connect() {

		Log.d("[GooglePlus]", "GooglePlusContext.connect()");

		switch (this.state) {

		case IDLE:
			// Always a fresh client here, because every disconnect path nulls googleApiClient
			// before returning to IDLE.
			this.googleApiClient = this.buildGoogleApiClient();
			this.changeState(State.CONNECTING, State.IDLE);
			this.connectInternal();
			break;

		case CONNECTED:
		case CONNECT_COMPLETE:
			// Passing the current state as the expected one means this can never throw. The
			// existing client is reused without reconnecting, and fetchUserData's CONNECTED check
			// then passes.
			this.changeState(State.CONNECTED, this.state);
			this.fetchUserData();
			break;

		default:
			this.disconnect(
					"Cannot connect() while in state " + this.state,
					BAD_STATE);
		}
	}

	/**
	 * Internal method for attempting a connection to Google (by way of the
	 * GoogleApiClient)
	 */
	protected void connectInternal() {

		this.assertState(State.CONNECTING);

		try {
			this.googleApiClient.connect();

		} catch (Throwable t) {

			Log.w("[GooglePlus]", "Could not connect to G+", t);

			this.disconnect(t.getMessage(), SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * Cleans up an existing GoogleApiClient
	 */
	protected void destroyGoogleApiClient() {
		try {
			// Callbacks are unregistered before the disconnect so the discarded client cannot call
			// back into this context. A null client is caught here and the field still ends null.
			this.googleApiClient
					.unregisterConnectionCallbacks(this);
			this.googleApiClient
					.unregisterConnectionFailedListener(this);
			this.googleApiClient.disconnect();

		} catch (Throwable t) {
			Log.e("[GooglePlus]", "Could not disconnect G+ Client",
					t);

		} finally {
			this.googleApiClient = null;
		}
	}

	/**
	 * Terminates any existing connection in an error state and sends the
	 * message back to the AIR layer
	 * 
	 * @param errorMessage
	 *            Message to give back to the user
	 */
	public void disconnect(String errorMessage, int httpStatus) {

		Log.d("[GooglePlus]", "GooglePlusContext.disconnect("
				+ errorMessage + ")");

		// Only the exact logout token takes the logout path. Every other message is reported to
		// AIR as a loginError.
		if (errorMessage.equals(USER_DISCONNECT)) {
			this.userDisconnect();

		} else {
			// Expected state is the current one, so this works from any state, including
			// mid-resolution or mid-fetch.
			this.changeState(State.DISCONNECTING, this.state);

			// Runs before the return to IDLE, so a connect() that AIR issues in response to the
			// error below finds IDLE and builds a new client.
			this.destroyGoogleApiClient();

			this.changeState(State.IDLE, State.DISCONNECTING);

			this.sendError(errorMessage, httpStatus);
		}
	}

	/**
	 * Dispatches an event with a given name and reason to the AIR layer
	 * (guarding against invalidated extension context)
	 * 
	 * @param eventName
	 *            Name of the event
	 * @param reason
	 *            Reason string
	 */
	protected void dispatchEventWithReason(String eventName, String reason) {

		if (Extension.context == null) {

			Log.d("[GooglePlus]", "Dispatching event after dispose() called ("
					+ eventName + ", " + reason + ")");

			return;
		}

		dispatchStatusEventAsync(eventName, reason);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREContext#dispose()
	 */
	@Override
	public void dispose() {

		Log.d("[GooglePlus]", "GooglePlusContext.dispose()");

		// Cleared first, so the disconnect below reaches dispatchEventWithReason and its
		// loginError is dropped instead of being sent to a disposed context.
		Extension.context = null;

		this.activityWrapper.removeActivityResultListener(this);

		this.activityWrapper = null;

		this.disconnect("extension disposed", GONE);
	}

	/**
	 * Internal helper. Attempts to retrieve the authentication token from
	 * Google on a background thread and then continue the connection process.
	 */
	protected void fetchUserData() {

		try {
			this.changeState(State.FETCHING_USER_DATA, State.CONNECTED);

		} catch (Throwable e) {
			Log.e("[GooglePlus]", "Unexpected state in fetchUserData",
					e);

			this.disconnect(e.getMessage(), BAD_STATE);
			return;
		}

		String webClientId;
		try {
			webClientId = getWebClientId();

		} catch (Throwable t) {

			Log.w("[GooglePlus]", "Could not get web client id", t);

			this.disconnect(t.getMessage(), PRECONDITION_REQUIRED);

			return;
		}

		// With webClientId "abc" this gives "audience:server:client_id:abc". The token returned is
		// issued for that web client id.
		final String scopes = "audience:server:client_id:" + webClientId;

		// Captured on the calling thread. The background task keeps using this client even if a
		// disconnect later nulls the field.
		final GoogleApiClient client = this.googleApiClient;
		final Context context = getActivity().getApplicationContext();

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			protected Throwable reason;
			protected JSONObject result;

			@Override
			protected Boolean doInBackground(Void... params) {

				// getAccountName, getCurrentPerson and getToken block on network calls, and
				// GoogleAuthUtil.getToken refuses to run on the main thread, hence the AsyncTask.
				try {

					String accountName = Plus.AccountApi
							.getAccountName(client);
					Person currentPerson = Plus.PeopleApi
							.getCurrentPerson(client);
					String token = GoogleAuthUtil.getToken(context,
							accountName, scopes);

					// Note: All JSONObject calls can throw a
					// JSONException
					this.result = new JSONObject();
					this.result.put("name", currentPerson.getDisplayName());
					this.result.put("id", currentPerson.getId());
					this.result.put("token", token);

					return true;

				} catch (Throwable t) {
					// Any failure, including a null Person, ends up here. The Throwable is passed
					// to onUserDataResolutionFailed so a recoverable auth error can be told apart.
					this.reason = t;

					Log.e("[GooglePlus]", "Could not retrieve token", t);

					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean status) {

				// Runs on the UI thread, so all state changes stay on one thread.
				if (!status) {

					onUserDataResolutionFailed(this.reason);

				} else {

					onUserDataFetched(this.result);
				}
			}
		};

		task.execute();
	}

	// ==============================
	// FREContext Methods
	// ==============================

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREContext#getFunctions()
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {

		Log.d("[GooglePlus]",
				"GooglePlusContext.getFunctions");

		Map<String, FREFunction> map = new HashMap<String, FREFunction>();

		map.put("init", new InitFunction());

		map.put("requestLogin", new LoginFunction());

		map.put("requestLogout", new LogoutFunction());

		return map;
	}

	/**
	 * Attempts to retrieve the web-facing client id from the meez.client.id
	 * meta-data field in the AndroidManifest
	 * 
	 * @return The web-facing client id
	 * @throws NoSuchFieldException
	 *             If meez.client.id not found
	 */
	protected String getWebClientId() throws NoSuchFieldException {

		try {
			PackageManager manager = this.getActivity().getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(this
					.getActivity().getPackageName(),
					PackageManager.GET_META_DATA);

			// A null metaData bundle or a missing or empty value all end in the same
			// NoSuchFieldException. The catch below also replaces the one thrown here.
			String webClientId = info.metaData.getString("meez.client.id");

			if (webClientId == null || webClientId.length() == 0) {
				Log.w("[GooglePlus]",
						"meez.client.id not found in Manifest");

				throw new NoSuchFieldException(
						"meez.client.id meta data not found in manifest");
			}

			return webClientId;

		} catch (Throwable t) {
			Log.w("[GooglePlus]",
					"meez.client.id not found in Manifest", t);

			throw new NoSuchFieldException(
					"meez.client.id meta data not found in manifest");
		}
	}

	/**
	 * Initializes a GoogleClient
	 * 
	 * @fn void init()
	 */
	public void init() {
		// Sets IDLE without checking the old state, so calling init again resets the machine from
		// any state, after disconnecting the client of an earlier init.
		if (this.googleApiClient != null) {
			this.destroyGoogleApiClient();
		}
		this.googleApiClient = this.buildGoogleApiClient();
		this.state = State.IDLE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adobe.air.ActivityResultHandler#onActivityResult(int,
	 * int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("[GooglePlus]",
				stateMessage("GooglePlusContext.onActivityResult("
						+ requestCode + ", " + resultCode + ")"));

		// The wrapper delivers every activity result in the app, so only REQUEST_SIGN_IN is
		// handled.
		if (requestCode != REQUEST_SIGN_IN) {
			Log.d("[GooglePlus]",
					"Ignoring onActivityResult for request code ("
							+ requestCode + ")");
			return;
		}

		// Any cancelled or failed resolution is reported as 400.
		if (resultCode != Activity.RESULT_OK) {
			Log.w("[GooglePlus]",
					stateMessage("Connect resolution failed"));

			this.disconnect("Could not login (resultCode=" + resultCode + ")",
					BAD_REQUEST);
			return;
		}

		// Both resolution paths, connection failure and recoverable auth error, enter RESOLVING
		// and share REQUEST_SIGN_IN. After an auth error the client is still connected, and
		// connecting it again would call nothing back, so onConnected fetches the token again.
		this.changeState(State.CONNECTING, State.RESOLVING);

		if (this.googleApiClient.isConnected()) {
			this.onConnected(null);
		} else {
			// Connect again and expect to connect
			this.connectInternal();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
	 * #onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

		Log.d("[GooglePlus]", stateMessage("GooglePlusContext.onConnected()"));

		try {
			// A callback arriving in any state other than CONNECTING is treated as an error and
			// reported as 417.
			this.changeState(State.CONNECTED, State.CONNECTING);

		} catch (Throwable e) {
			Log.e("[GooglePlus]", "Unexpected state in onConnect", e);

			this.disconnect(e.getMessage(), BAD_STATE);
			return;
		}

		this.fetchUserData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
	 * #onConnectionFailed(com.google.android.gms.common.ConnectionResult)
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		Log.d("[GooglePlus]", stateMessage(
				"GooglePlusContext.onConnectionFailed(" + result
						.toString() + ")"));

		if (result.hasResolution()) {

			try {

				// Must come before startResolutionForResult so that onActivityResult finds
				// RESOLVING. If the state check throws, the catch below reports 403.
				this.changeState(State.RESOLVING, State.CONNECTING);

				result.startResolutionForResult(this.getActivity(),
						REQUEST_SIGN_IN);

			} catch (Throwable t) {

				Log.w("[GooglePlus]", stateMessage(
						"Could not resolve resolvable ConnectionResult"), t);

				this.disconnect("Unable to connect (" + t.getMessage() + ")",
						FORBIDDEN);
			}

		} else {

			Log.w("[GooglePlus]", stateMessage("Unable to login"));

			// 412 marks failures with nothing to resolve, as distinct from a resolution that could
			// not be started (403).
			this.disconnect("Unable to connect (" + result.toString() + ")",
					NO_RESOLUTION);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
	 * #onConnectionSuspended(int)
	 */
	@Override
	public void onConnectionSuspended(int cause) {

		Log.w("[GooglePlus]", "GooglePlusContext.onConnectionSuspended("
				+ cause + ")");

		try {
			// Going back to CONNECTING lets the onConnected that follows a restored connection
			// pass its state check. The fallback forces CONNECTING from any state.
			this.changeState(State.CONNECTING, State.CONNECTED);

		} catch (Throwable t) {
			Log.w("[GooglePlus]",
					"Unexpected state during connection suspended. " +
							"Setting to 'CONNECTING'", t);

			this.changeState(State.CONNECTING, this.state);
		}
	}

	/**
	 * Helper which handles user data fetched passing it to the AIR layer and
	 * cleaning up
	 * 
	 * @param userData
	 *            User data JSONObject
	 */
	protected void onUserDataFetched(JSONObject userData) {

		try {
			this.changeState(State.CONNECT_COMPLETE, State.FETCHING_USER_DATA);

		} catch (Throwable e) {
			Log.w("[GooglePlus]",
					"Unexpected state in onTokenFetched. Dropping the user data",
					e);

			// A logout or disconnect came first, so the login it ended is not reported.
			return;
		}

		this.sendLoginData(userData);
	}

	protected void onUserDataResolutionFailed(Throwable reason) {

		// Received RecoverableAuthException, so start the recovery intent.
		if (reason instanceof UserRecoverableAuthException) {
			
			Log.d("[GooglePlus]", stateMessage(
					"Received UserRecoverableAuthException from fetchToken call. " +
							"Attempting to recover"));

			try {
				// The client is kept and no disconnect happens. The user's answer arrives in
				// onActivityResult, which expects RESOLVING.
				this.changeState(State.RESOLVING, State.FETCHING_USER_DATA);

				Activity activity = this.getActivity();
				UserRecoverableAuthException ure = (UserRecoverableAuthException) reason;
				activity.startActivityForResult(ure.getIntent(),
						REQUEST_SIGN_IN);

				// Intentionally not disconnecting here so we can
				// recover after onActivityResult is called

				return;

			} catch (Throwable t) {
				Log.w("[GooglePlus]",
						"Could not recover from UserRecoverableAuthException", t);
			}
		}

		// CONNECT_FAIL lasts only until the disconnect below moves on through DISCONNECTING to
		// IDLE.
		this.changeState(State.CONNECT_FAIL, this.state);

		this.disconnect("Could not retrieve auth token ("
				+ reason.getMessage() + ")", NOT_FOUND);
	}

	/**
	 * Sends the given error code and message back to the AIR layer
	 * 
	 * @param errorMessage
	 *            Message to give back to the user
	 * @param httpStatus
	 *            Standard http status code
	 */
	protected void sendError(String errorMessage, int httpStatus) {

		Log.w("[GooglePlus]", stateMessage("Sending Error(" + errorMessage
				+ "," + httpStatus + ")"));

		// Send error to the AIR layer
		try {
			
			// Note: JSON calls may all throw {@link JSONException}
			JSONObject jsonError = new JSONObject();
			jsonError.put("message", errorMessage);
			// The payload looks like {"message":"Could not retrieve auth token (...)","code":404}.
			jsonError.put("code", httpStatus);

			this.dispatchEventWithReason("loginError", jsonError.toString());

		} catch (Throwable t) {

			Log.w("[GooglePlus]",
					stateMessage("Could not create JSON Error object"));

			// If JSON building fails, the raw message is sent without a code.
			this.dispatchEventWithReason("loginError", errorMessage);
		}
	}
	
	/**
	 * Sends the login data back to the AIR layer or disconnects if unable to do
	 * so
	 * 
	 * @param userData
	 *            User data JSONObject
	 */
	protected void sendLoginData(JSONObject userData) {

		String userDataString = userData.toString();

		// Android's JSONObject.toString returns null instead of throwing when encoding fails.
		if (userDataString == null) {

			Log.w("[GooglePlus]",
					"Could not get user data string from JSONObject");

			this.disconnect("Could not retrieve auth token (user data unreadable)",
					NOT_ACCEPTABLE);

		} else {

			Log.d("[GooglePlus]",
					"GooglePlusContext.sendLoginData()");

			this.dispatchEventWithReason(
					"loginSuccess", userDataString);
		}
	}

	/**
	 * Returns a string which represents the current internal state as well as
	 * the given string
	 * 
	 * @param message
	 *            The given message
	 * @return A message which associates the given message with the internal
	 *         state
	 */
	protected String stateMessage(String message) {
		return "[" + this.state + "] " + message;
	}

	/**
	 * Disconnects the user from Google completely. This method happens after
	 * the requestLogout extension function is called.
	 */
	protected void userDisconnect() {

		Log.d("[GooglePlus]",
				"User initiated disconnect. Clearing default acct");

		this.changeState(State.DISCONNECTING, this.state);

		try {
			// Needs the connected client. Any failure, including a missing client, is only logged
			// and logout still completes.
			Plus.AccountApi.clearDefaultAccount(this.googleApiClient);

		} catch (Throwable t) {
			Log.w("[GooglePlus]",
					"Could not disconnect user account", t);
		}

		this.destroyGoogleApiClient();

		this.changeState(State.IDLE, State.DISCONNECTING);

		this.dispatchEventWithReason(
				"logoutSuccess", "User logged out");
	}

	// ==============================
	// Nested Classes
	// ==============================

	/**
	 * Abstract super class to wrap {@link FREFunction}, standardizing on the
	 * way exceptions are handled and such
	 */
	abstract class GooglePlusFunction implements FREFunction {

		protected String name;

		public GooglePlusFunction(String name) {
			this.name = name;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.adobe.fre.FREFunction#call(com.adobe.fre.FREContext,
		 * com.adobe.fre.FREObject[])
		 */
		@Override
		public FREObject call(FREContext context, FREObject[] argv) {

			FREObject retObj = null;

			try {
				// The int from execute becomes the return value seen by AIR. On any exception AIR
				// receives null and a 400 loginError is dispatched as well.
				retObj = FREObject.newObject(this.execute(argv));

			} catch (Throwable t) {

				Log.e("[GooglePlus]", "[" + this.name
						+ "] Could not retrieve passed FREObject params", t);

				// It's the lowest level of this error handler, but its
				// still better than nothing
				GooglePlusContext.this.sendError(t.getMessage(),
						BAD_REQUEST);
			}

			return retObj;
		}

		/**
		 * Actual implementation of the {@link FREFunction} abstraction
		 * with the standardized exception handler
		 * 
		 * @param argv
		 *            Parameters
		 * @return int Return code
		 */
		abstract protected int execute(FREObject[] argv) throws Exception;
	}

	/**
	 * Native extension function to initialize a GoogleClient
	 * 
	 * @fn void init()
	 */
	class InitFunction extends GooglePlusFunction {

		public InitFunction() {
			super("InitFunction");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ixvirex.googleplus.GooglePlusContext.
		 * GooglePlusFunction#execute(com.adobe.fre.FREObject[])
		 */
		@Override
		protected int execute(FREObject[] argv) throws Exception {

			Log.d("[GooglePlus]",
					"GooglePlusContext.InitFunction()");

			GooglePlusContext.this.init();
			return 0;
		}
	}

	/**
	 * Native extension function to log out of Google
	 * 
	 * @fn void requestLogout()
	 */
	class LogoutFunction extends GooglePlusFunction {

		public LogoutFunction() {
			super("LogoutFunction");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ixvirex.googleplus.GooglePlusContext.
		 * GooglePlusFunction#execute(com.adobe.fre.FREObject[])
		 */
		@Override
		protected int execute(FREObject[] argv) throws Exception {

			Log.d("[GooglePlus]",
					"GooglePlusContext.LogoutFunction()");

			// The token sends disconnect() to userDisconnect. OK is never used on that path.
			GooglePlusContext.this.disconnect(USER_DISCONNECT, OK);
			return 0;
		}
	}

	/**
	 * Native extension function to log into Google
	 * 
	 * @fn void requestLogin()
	 */
	class LoginFunction extends GooglePlusFunction {

		public LoginFunction() {
			super("LoginFunction");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ixvirex.googleplus.GooglePlusContext.
		 * GooglePlusFunction#execute(com.adobe.fre.FREObject[])
		 */
		@Override
		protected int execute(FREObject[] argv) throws Exception {

			Log.d("[GooglePlus]",
					"GooglePlusContext.LoginFunction()");

			GooglePlusContext.this.connect();
			return 0;
		}
	}
}

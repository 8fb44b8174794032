/*
 * Exposes sticker keyboard support to an AIR application: initialize registers six named functions
 * whose execute methods forward their positional string arguments to the public methods here, all
 * of which work through the activity held in activeCtx. Keyboard status comes from the system's
 * list of enabled input methods plus a marker key in the private "keyboard" preferences.
 * launchKeyboardSettings opens the system input settings and, when the keyboard is not yet
 * enabled, starts a PollingIMESettingsHandler that brings the app back once it is. Launch intents
 * become AIR AppRequest objects, with JSON extras converted by FREUtil and sticker deep links
 * recognised by the scheme and host stored in the application's meta-data.
 */
package meez.sticker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Android AIR native extension for sticker support. Implements util methods and the functions exposed to AIR.
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class Extension extends BaseANE
{
	/**
	 * Enum describing the state of the extension, or whether the application is installed or not
	 */
	public enum ExtensionState
	{
		/**
		 * Application or keyboard not installed/enabled
		 */
		NONE,

		/**
		 * Keyboard application is installed and enabled
		 */
		ENABLED,

		/**
		 * Keyboard application is installed, enabled and used at least once
		 */
		USED
	}

	/**
	 * Stickers can be opened through an intent using this action
	 */
	private static final String ACTION_NAVIGATE = "meez.stickers.action.NAVIGATE";

	/**
	 * Meta-data key used to load the {@link Extension} application host, used by {@link #getMetaDataString(String)}
	 */
	private static final String META_DATA_APP_HOST = "meez.stickers.AppHost";

	/**
	 * Meta-data key used to load the {@link Extension} application scheme, used by {@link #getMetaDataString(String)}
	 */
	private static final String META_DATA_APP_SCHEME = "meez.stickers.AppScheme";

	/**
	 * Preferences file
	 */
	private static final String KEYBOARD_PREFS = "keyboard";
	/**
	 * Key whose presence in the keyboard preferences marks the keyboard as used; only its presence
	 * is tested, not its value.
	 */
	private static final String PREF_LAST_ACCESSED_TIME = "lastAccessedTime";

	public Extension()
	{
		super("StickerSupport ANE");
	}

	/**
	 * @return True if the keyboard with the specified 'serviceName' is enabled.
	 */
	private boolean isKeyboardEnabled(final String serviceName, final String versionName)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) activeCtx.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		int i, enabledMethodCount;

		// Scans the enabled input methods and returns true at the first whose service name equals
		// serviceName exactly; an empty list, or an input method that is installed but not
		// enabled, gives false.
		List<InputMethodInfo> enabledInputMethods = inputMethodManager.getEnabledInputMethodList();
		enabledMethodCount = enabledInputMethods.size();

		for (i = 0; i < enabledMethodCount; i++)
			if (enabledInputMethods.get(i).getServiceName().equals(serviceName))
				return true;

		return false;
	}

	/**
	 * Return back to the main activity after enabling the keyboard
	 */
	private void returnToMainAppActivity()
	{
		// Relaunches the current activity's own class; CLEAR_TOP with SINGLE_TOP brings the
		// existing instance forward and drops activities above it in its task instead of stacking
		// a new copy.
		final Activity activity = activeCtx.getActivity();
		final Intent intent = new Intent();
		intent.setClass(activity, activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		activeCtx.getActivity().startActivity(intent);
	}

	public void closeQuietly(final Closeable closeable)
	{
		// A null closeable is skipped and any failure while closing is only logged as a warning,
		// so updatePlayer's finally block cannot replace the exception it is already propagating.
		try {
			if (closeable != null)
				closeable.close();
		} catch (final Throwable t) {
			Log.w(tag, "Error while closing '" + closeable + "'", t);
		}
	}

	/**
	 * Convert an {@link Intent} into a {@link FREObject} that is readable by AIR
	 */
	protected FREObject encodeAppRequest(final Intent intent) throws Exception
	{
		// The request starts as an empty AIR Object; JSON fields are copied in first, so the
		// "path" set below for a navigate request overwrites any JSON field of the same name.
		final FREObject request = FREObject.newObject("Object", new FREObject[0]);
		String action = intent.getAction();

		// Parsing happens only for intents typed application/json that carry a "data" string
		// extra; that extra must hold a JSON object, otherwise the Gson exception leaves this
		// method.
		if ("application/json".equals(intent.getType()) && intent.hasExtra("data"))
			FREUtil.jsonToFREObject(new JsonParser().parse(intent.getStringExtra("data")).getAsJsonObject(), request);

		// For a matching URI whose path is /pack/1, the reported action becomes ACTION_NAVIGATE
		// and "/pack/1" is stored as "path".
		if (isStickerNavigateRequest(intent)) {
			action = ACTION_NAVIGATE;
			request.setProperty("path", FREObject.newObject(intent.getData().getPath()));
		}

		// Builds an instance of the AIR class meez.sticker.support.AppRequest with the constructor
		// arguments action, the full data URI or null, and the request object, in that order.
		return new FREObject("meez.sticker.support.AppRequest", new FREObject[]{
				// action
				FREObject.newObject(action),
				// uri
				(intent.getData() != null) ? FREObject.newObject(intent.getData().toString()) : null,
				// data
				request
		});
	}

	public ExtensionState getExtensionState(String serviceName, String versionName)
	{
		final ExtensionState state;

		// Only service names ending in "Keyboard" are recognised, such as
		// meez.qa.stickers.Keyboard; such a name yields NONE if that input method is not enabled,
		// USED if the preferences hold PREF_LAST_ACCESSED_TIME, and ENABLED otherwise.
		if (!serviceName.endsWith("Keyboard")) {
			Log.w(tag, "Returning NONE for unknown extension '" + serviceName + "'");
			state = ExtensionState.NONE;
		} else if (!isKeyboardEnabled(serviceName, versionName))
			state = ExtensionState.NONE;
		else if (activeCtx.getActivity().getSharedPreferences(KEYBOARD_PREFS, Context.MODE_PRIVATE).contains(PREF_LAST_ACCESSED_TIME))
			state = ExtensionState.USED;
		else
			state = ExtensionState.ENABLED;

		return state;
	}

	/**
	 * Load {@link String} meta-data from the {@link #activeCtx} activity
	 */
	protected String getMetaDataString(String name)
	{
		String result;

		// Any failure, including an application with no meta-data bundle, is logged and turned
		// into null, and a key absent from the bundle also gives null, so callers must accept
		// null.
		try {
			final Activity activity = activeCtx.getActivity();
			final ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			result = info.metaData.getString(name);
		} catch (Exception e) {
			result = null;
			Log.e(tag, "Failed to load meta-data: " + e.getMessage());
		}

		return result;
	}

	public String getVersionName()
	{
		final Activity activity = activeCtx.getActivity();

		// Failing to find its own package is treated as unrecoverable and rethrown unchecked,
		// which aborts launchKeyboardSettings and the construction of the polling handler.
		try {
			final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return info.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Unable to get version name", e);
		}
	}

	/**
	 * @return True if the app has granted the specified 'app permission' (dangerous permissions, etc)
	 */
	public Boolean hasAppPermission(final String permission)
	{
		// A denied or unknown permission gives false, since only PERMISSION_GRANTED counts.
		return ContextCompat.checkSelfPermission(activeCtx.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void initialize()
	{
		// Each registered function reads its arguments by position as strings, in the order of its
		// Class array; functions with nothing to report return null to AIR.
		register(new BaseFREFunction("updatePlayer", new Class[]{String.class}) {
			public FREObject execute(FREObject[] args) throws Exception
			{
				updatePlayer(args[0].getAsString());
				return null;
			}
		});

		register(new BaseFREFunction("launchKeyboardSettings", new Class[]{String.class}) {
			public FREObject execute(FREObject[] args) throws Exception
			{
				launchKeyboardSettings(args[0].getAsString());
				return null;
			}
		});

		register(new BaseFREFunction("getExtensionState", new Class[]{String.class, String.class}) {
			@Override
			protected FREObject execute(FREObject[] args) throws Exception
			{
				// The state reaches AIR as its enum name, for example "USED".
				return FREObject.newObject(getExtensionState(args[0].getAsString(), args[1].getAsString()).toString());
			}
		});

		register(new BaseFREFunction("fetchAppRequest", new Class[]{}) {
			@Override
			protected FREObject execute(FREObject[] args) throws Exception
			{
				// Encodes whatever intent the activity holds at the moment of the call.
				final Activity activity = activeCtx.getActivity();
				return encodeAppRequest(activity.getIntent());
			}
		});

		register(new BaseFREFunction("hasAppPermission", new Class[]{String.class}) {
			@Override
			protected FREObject execute(FREObject[] args) throws Exception {
				return FREObject.newObject(hasAppPermission(args[0].getAsString()));
			}
		});

		register(new BaseFREFunction("requestAppPermission", new Class[]{String.class}) {
			@Override
			protected FREObject execute(FREObject[] args) throws Exception
			{
				requestAppPermission(args[0].getAsString());
				return null;
			}
		});

		Log.d(tag, "initialized [" + functions.size() + " function(s)]");
	}

	protected Boolean isStickerNavigateRequest(final Intent intent)
	{
		final Boolean result;

		// An intent without data, or a URI without a scheme, is not a navigate request; otherwise
		// either a scheme equal to the meta-data scheme or a host equal to the meta-data host is
		// enough, and a missing meta-data value makes its comparison false.
		if (intent.getData() == null)
			result = false;
		else {
			final Uri data = intent.getData();

			if (data.getScheme() == null)
				result = false;
			else
				result = data.getScheme().equals(getMetaDataString(META_DATA_APP_SCHEME)) ||
						(data.getHost() != null && data.getHost().equals(getMetaDataString(META_DATA_APP_HOST)));
		}

		return result;
	}

	public void launchKeyboardSettings(final String serviceName)
	{
		// Settings are opened before the check; if the keyboard is already enabled, no polling
		// starts.
		final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		activeCtx.getActivity().startActivity(intent);

		if (!isKeyboardEnabled(serviceName, getVersionName())) {
			// keyboard not enabled, start loop to see if it is enabled after switching to settings activity
			AndroidActivityWrapper activity = AndroidActivityWrapper.GetAndroidActivityWrapper();
			// The handler stops by itself at its timeout, when the keyboard becomes enabled, or
			// when the app returns to the foreground.
			new PollingIMESettingsHandler(activity, serviceName).startPollingImeSettings();
		}

		Log.d(tag, "Started activity '" + intent + "'");
	}

	public void requestAppPermission(String permission)
	{
		if (hasAppPermission(permission))
			Log.d(tag, "Permission " + permission + " already granted");
		else {
			Log.d(tag, "Starting request for permission '" + permission + "'");
			// Request code 0 is passed and the grant result is not read here; the outcome can be
			// checked afterwards through hasAppPermission.
			ActivityCompat.requestPermissions(activeCtx.getActivity(), new String[] {permission}, 0);
		}
	}

	public void updatePlayer(String json)
	{
		FileOutputStream stream = null;
		File output = null;
		String message;

		try {
			// Overwrites player.json in the app's private files directory on each call, encoding
			// the string with the platform default charset.
			output = new File(activeCtx.getActivity().getFilesDir(), "player.json");
			stream = new FileOutputStream(output);
			stream.write(json.getBytes());

			Log.d(tag, message = "Saved player info to '" + output + "'");
		} catch (final Throwable t) {
			Log.d(tag, message = "Error while saving player info (output=" + output + ")", t);
			throw new RuntimeException(message, t);
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Handles the flipping to the Settings activity and back to the application by polling until the keyboard gets
	 * enabled and stops polling when the application restarts.
	 */
	class PollingIMESettingsHandler extends Handler implements StateChangeCallback
	{
		/**
		 * AIR activity wrapper whose state-change listeners this handler joins while polling.
		 */
		private AndroidActivityWrapper activityWrapper;

		private static final int MSG_POLLING_IME_SETTINGS = 0;
		/**
		 * Polls every 200 ms for at most 5 * 60 * 1000 = 300000 ms, roughly 1500 checks.
		 */
		private static final long IME_SETTINGS_POLLING_INTERVAL = 200;
		private static final long IME_SETTINGS_POLLING_TIMEOUT = 5 * 60 * 1000;

		// state variables
		private String serviceId;
		/**
		 * Taken once at construction and passed to every isKeyboardEnabled check.
		 */
		private final String versionName;
		/**
		 * Absolute deadline in epoch milliseconds, set by startPollingImeSettings and 0 until
		 * then.
		 */
		private long timeout;

		/**
		 * The inherited no-argument Handler constructor binds this handler to the Looper of the
		 * constructing thread, where handleMessage then runs.
		 */
		public PollingIMESettingsHandler(AndroidActivityWrapper activityWrapper, String serviceId)
		{
			this.activityWrapper = activityWrapper;
			this.serviceId = serviceId;
			this.versionName = Extension.this.getVersionName();
		}

		/**
		 * Removes queued poll messages and the state listener; the timeout, enabled and foreground
		 * paths all end polling through this call.
		 */
		public void cancelPollingImeSettings()
		{
			removeMessages(MSG_POLLING_IME_SETTINGS);
			activityWrapper.removeActivityStateChangeListner(this);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case MSG_POLLING_IME_SETTINGS:
					// timeout reached or the user has enabled the keyboard
					if (timeout < System.currentTimeMillis()) {
						Log.d(tag, "IME polling timed out (timeout=" + IME_SETTINGS_POLLING_TIMEOUT + "ms)");
						cancelPollingImeSettings();
					} else if (!isKeyboardEnabled(serviceId, versionName))
						sendMessageDelayed(obtainMessage(MSG_POLLING_IME_SETTINGS), IME_SETTINGS_POLLING_INTERVAL);
					else {
						Log.d(tag, "Keyboard enabled, switching back to app");

						// keyboard enabled - polling no longer needed
						cancelPollingImeSettings();

						// reopen main activity
						returnToMainAppActivity();
					}
					break;
			}
		}

		@Override
		public void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState)
		{
			// STARTED, RESTARTED and RESUMED mean the app is visible again, so polling stops;
			// other states leave it running.
			switch (activityState) {
				case STARTED:
				case RESTARTED:
				case RESUMED:
					// app is back in the foreground
					Log.d(tag, "App active, cancelling IME polling (state=" + activityState.toString() + ")");
					cancelPollingImeSettings();
					break;

				default:
					break;
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			// unused
		}

		public void startPollingImeSettings()
		{
			Log.d(tag, "Waiting for keyboard to be enabled");

			// The deadline is set before the first message is queued so handleMessage never
			// compares against an unset timeout; the first check runs one interval later.
			timeout = System.currentTimeMillis() + IME_SETTINGS_POLLING_TIMEOUT;
			activityWrapper.addActivityStateChangeListner(this);
			sendMessageDelayed(obtainMessage(MSG_POLLING_IME_SETTINGS), IME_SETTINGS_POLLING_INTERVAL);
		}
	}
}

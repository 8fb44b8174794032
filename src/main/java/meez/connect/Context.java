/*
 * Exchanges JSON messages between cooperating apps for the Flash side of an AIR extension.
 * getFunctions maps the names Flash calls to inner function objects. init must run first, because
 * it stores the package name that every outgoing message carries as "from" and that incoming
 * messages are matched against. listen registers DataReceiver and replays a request found in the
 * launch intent. Outgoing messages go out as permission-protected broadcasts, and for send also as
 * an activity launch. Incoming messages reach Flash as status events named by their action suffix,
 * until dispose unregisters the receiver and clears Extension.context.
 */
package meez.connect;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.DONUT)
public class Context extends FREContext {


	///////////////////////  Inner Classes ///////////////////////////////////
	
	
	class InitFunction extends ConnectFunction {
		
		public InitFunction() {
			super("InitFunction");
		}

		@Override
		protected boolean execute(FREObject[] args) throws Exception {
			// PACKAGE_NAME is static, so it is shared by every Context instance and stays null
			// until this runs.
			PACKAGE_NAME = getActivity().getPackageName();

			return true;
		}
		
	}
	
	class ListenFunction extends ConnectFunction {
		
		public ListenFunction() {
			super("ListenFunction");
		}

		@Override
		protected boolean execute(FREObject[] args) throws Exception {
				
			// Kept in a field so dispose can unregister it.
			dataReceiver = new DataReceiver();
			IntentFilter filter = new IntentFilter();
			try {

				// The filter needs a data type, so only intents carrying this MIME type match, as
				// set by broadcastData and sendData.
				filter.addDataType(MIME_TYPE_MEEZ_JSON);
			} catch (IntentFilter.MalformedMimeTypeException e) {

				Log.w(TAG, String.format("Could not add data type (%s) to intent filter", MIME_TYPE_MEEZ_JSON), e);
				return false;
			}
			// One action per message type, e.g. "LOGIN_REQUEST" becomes
			// "meez.connect.action.LOGIN_REQUEST".
			for (String messageType: MESSAGE_TYPES) {
				String action = ACTION_NAMESPACE + messageType;
				filter.addAction(action);
			}
			// Only apps holding the signature permission, the Meez apps, can send to it. Android 14
			// also wants a receiver of other apps' broadcasts marked as exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(dataReceiver, filter, PERMISSION_MESSAGE, null, android.content.Context.RECEIVER_EXPORTED);
			} else {
				getActivity().registerReceiver(dataReceiver, filter, PERMISSION_MESSAGE, null);
			}

			// Intent we were started with triggers a callback
			Intent intent = getActivity().getIntent();

			Log.d(TAG, "Checking intent (action=" + intent.getAction() + ",type=" + intent.getType() + ")");
			// A request that started this activity, such as one launched by another app's
			// SendFunction, is passed to Flash as a sendRequest event. Unreadable JSON returns
			// false, but the receiver stays registered.
			if (intent.getAction() != null && intent.getAction().contains("_REQUEST")) {
				try {
					String data = intent.getStringExtra("data");
					JSONObject payload = new JSONObject(data);
					Log.d(TAG, "Dispatching inbound [" + intent.getAction() + "] from LaunchIntent");
					onSendRequest(payload);
				} catch (JSONException e) {
					Log.w(TAG, "Could not get data from launching intent", e);
					return false;
				}
			} else {
				Log.d(TAG, "Ignoring action '" + intent.getAction() + " (type=" + intent.getType() + ")");
			}
			return true;
		}
		
	}
	
	class BroadcastFunction extends ConnectFunction {
		
		public BroadcastFunction() {
			super("BroadcastFunction");
		}

		@Override
		protected boolean execute(FREObject[] args) throws Exception {
			
			// Expects the action and a JSON object string; invalid JSON throws and ConnectFunction
			// returns null.
			String action = args[0].getAsString();
			String data = args[1].getAsString();
			broadcastData(action, new JSONObject(data));
			return true;
		}
		
	}
	
	/**
	 * Unlike the ConnectFunction subclasses, this returns a JSON string holding "code" and "msg"
	 * (400, 404, 501 or 200), or null if anything throws.
	 */
	class SendFunction implements FREFunction {

	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {
	    	
	    	Log.d(TAG, "SendFunction.call");
	        try {
	            
	            String packageName = args[0].getAsString();
	            String action = args[1].getAsString();
	            String minSupportedVersion = args[2].getAsString();
	            String data = args[3].getAsString();

	            JSONObject returnData = new JSONObject();
	            if (packageName == null || packageName.length() == 0 || action == null || action.length() == 0) {
	            	
	            	Log.w(TAG, "Invalid package name or action");
	            	returnData.put("code", 400);
	            	returnData.put("msg", "Invalid package name or action");
	            	return FREObject.newObject(returnData.toString());
	            }
	            
	            // First check minimum required app version
	            String targetAppVersion = getAppVersion(packageName);
	            // "notInstalled" is the sentinel getAppVersion returns when the package is
	            // missing.
	            if (targetAppVersion.equalsIgnoreCase("notInstalled")) {
	            	
	            	Log.w(TAG, String.format("App not installed (%s)", packageName));
	            	returnData.put("code", 404);
	            	returnData.put("msg", "App not installed");
	            	return FREObject.newObject(returnData.toString());
	            	
	            }
	            // Throws IllegalArgumentException for a version that is not dots and digits, e.g.
	            // "1.0-beta", which the catch below turns into a null result.
	            boolean isAppSupported = isAppSupported(targetAppVersion, minSupportedVersion);
	            if (!isAppSupported) {
	            	
	            	Log.w(TAG, String.format("App (%s) not supported. App version = (%s), Required version = (%s)", packageName, targetAppVersion, minSupportedVersion));
	            	returnData.put("code", 501);
	            	returnData.put("msg", "App version not supported");
	            	return FREObject.newObject(returnData.toString());
	            	
	            }
	            // The target must expose an AppEntry class at its package root, e.g.
	            // "com.example.app.AppEntry".
	            String classPath = packageName + ".AppEntry";

	            // The intent action is namespaced, while the payload's "action" keeps the bare
	            // name, e.g. "LOGIN_REQUEST".
	            Intent intent = new Intent(ACTION_NAMESPACE + action);
	            intent.setClassName(packageName, classPath);
	            JSONObject payload = new JSONObject(data);
	            payload.put("action", action);
	            payload.put("to", packageName);
	            payload.put("from", PACKAGE_NAME);
	            intent.putExtra("data", payload.toString());
	            
	            intent.setDataAndType(Uri.parse("meezconnect:/v1"), MIME_TYPE_MEEZ_JSON);
	            
	            // The payload goes out twice: as this activity launch, which ListenFunction reads
	            // from the launch intent, and as the broadcast below, which DataReceiver reads.
	            getActivity().startActivity(intent);
	            
	            sendData(packageName, action, payload);
	            
            	returnData.put("code", 200);
            	returnData.put("msg", "OK");
            	return FREObject.newObject(returnData.toString());
	            
	        } catch (Throwable e) {
	            Log.e(TAG, "Could not send", e);
	        }
	        return null;
	    }
	}
	
	class IsAvailableFunction extends ConnectFunction {
		
		public IsAvailableFunction() {
			super("IsAvailableFunction");
		}

		@Override
		protected boolean execute(FREObject[] args) throws Exception {
			
			// False for blank arguments, a missing package or a version below the minimum; a
			// malformed version throws and yields null instead.
			boolean result = true;
			String packageName = args[0].getAsString();
			String minSupportedVersion = args[1].getAsString();
			if (packageName == null || packageName.length() == 0 || minSupportedVersion == null || minSupportedVersion.length() == 0) {
				
				Log.w(TAG, "Invalid package name or min supported version");
				return false;
			}
            String targetAppVersion = getAppVersion(packageName);
            if (targetAppVersion.equalsIgnoreCase("notInstalled")) {
            	
            	Log.d(TAG, String.format("App (%s) not installed", packageName));
            	result = false;
            	
            } else {
            	
            	result = isAppSupported(targetAppVersion, minSupportedVersion);
            }
			return result;
		}
		
	}

	class InvokeAppWithURIFunction extends ConnectFunction {
		
		public InvokeAppWithURIFunction() {
			super("InvokeAppWithURIFunction");
		}

		@Override
		protected boolean execute(FREObject[] args) throws Exception {
			
			boolean result = true;
			
			String packageName = args[0].getAsString();
			String minSupportedVersion = args[1].getAsString();
			String uri = args[2].getAsString();
	        
            String targetAppVersion = getAppVersion(packageName);
            if (targetAppVersion.equalsIgnoreCase("notInstalled")) {
            	
            	Log.w(TAG, String.format("Cannot invoke app - not installed (%s)", packageName));
            	result = false;
            	
            } else if (!isAppSupported(targetAppVersion, minSupportedVersion)) {
            	Log.w(TAG, String.format("Cannot invoke app - bad version (%s)", packageName));
            	result = false;
            } else {

            	String classPath = packageName + ".AppEntry";
            	// Launches the target's AppEntry as a launcher entry, with the given URI as data
            	// and the connect MIME type.
            	Intent intent = new Intent(Intent.ACTION_MAIN);
	            intent.addCategory(Intent.CATEGORY_LAUNCHER);
	            intent.setClassName(packageName, classPath);
	            intent.setDataAndType(Uri.parse(uri), MIME_TYPE_MEEZ_JSON);
	            getActivity().startActivity(intent);
	            result = true;
            }
            
			return result;
		}
		
	}
	
	class SendResponseFunction extends ConnectFunction {
		
		public SendResponseFunction() {
			super("SendResposneFunction");
		}

		@Override
		protected boolean execute(FREObject[] args) throws Exception {
			
			// Sends the response to the named package, then sends this app's task to the back.
			String packageName = args[0].getAsString();
			String action = args[1].getAsString();
			String data = args[2].getAsString();
			sendResponseData(packageName, action, new JSONObject(data));
			return true;
		}
		
	}
	
	/**
	 * Turns execute's boolean into the FREObject returned to Flash. Any exception, including one
	 * from execute itself, is logged and null is returned, so Flash cannot tell a failure from a
	 * false result.
	 */
	abstract class ConnectFunction implements FREFunction {
		
		protected String name;
		
		public ConnectFunction(String name) {
			this.name = name;
		}

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

	    	Log.d(TAG, "[" + this.name + "] called");
			FREObject result = null;
			try {
				
				result = FREObject.newObject(execute(args));
			} catch (Throwable t) {
				
				Log.e(TAG, "[" + this.name + "] Could not retrieve passed FREObject params", t);
			}
			return result;
		}
		
		
		
		protected abstract boolean execute(FREObject[] args) throws Exception;
	}

	/**
	 * Receives connect broadcasts and forwards them to Flash according to the action suffix.
	 */
	class DataReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			
			Log.d(TAG, "DataReceiver::onReceive");
			if (intent == null) {
				
				Log.w(TAG, "DataReceiver Received data with a null Intent");
			} else {

				String data = intent.getStringExtra("data");
				if (data == null || data.length() == 0) {
					
					Log.w(TAG, "DataReceiver Received null data");
				} else {
						
					JSONObject obj;
					String from;
					try {
						
						 // The payload must be JSON with a "from" field; otherwise the message is
						 // logged and dropped.
						 obj = new JSONObject(data);
						 from = obj.getString("from");
					} catch (Throwable t) {
						
						Log.w(TAG, "Unable to decode data [" + data + "]", t);
						return;
					}

					// A message without "to" is a broadcast and is accepted; one addressed to
					// another package is ignored.
					String to = obj.optString("to", null);
					if (to != null) {
						
						if (!to.equals(PACKAGE_NAME)) {
							
							Log.d(TAG, "Ignoring [" + from + "->" + to + "]");
							return;
						} else {
							
							Log.d(TAG, String.format("[%s] received message from [%s]", PACKAGE_NAME, from));
						}
					} else {
						
						Log.d(TAG, String.format("[%s] received broadcast from [%s]", PACKAGE_NAME, from));
					}
					
					String action = intent.getAction();
					// Suffixes map to events: "_RESPONSE" and "_ERROR" to sendResponse, "_IND" to
					// broadcastInd, "_REQUEST" to sendRequest; e.g. LOGIN_RESPONSE goes to
					// sendResponse.
					if (action.endsWith("_RESPONSE") || action.endsWith("_ERROR")) {
						
						onRequestResponse(obj);
					} else if (action.endsWith("_IND")) {
						
						onBroadcastReceived(obj);
					} else if (action.endsWith("_REQUEST")) {
						
						onSendRequest(obj);
					} else {
						
						Log.w(TAG, String.format("Received data with unrecognized action (%s)", action));
					}
				}
			}
		}
	}
	
	/**
	 * A version string of dot-separated digits, compared part by part as integers.
	 */
	public class Version implements Comparable<Version> {
		
		private String version;
		public final String get() {
		
			return this.version;
		}
		public Version(String version) {
		
			if (version == null)
				throw new IllegalArgumentException("Version can not be null");
			
			// Accepts "1", "1.2.30"; rejects "", "1.", "v1" and "1.2a".
			if (!version.matches("[0-9]+(\\.[0-9]+)*"))
				throw new IllegalArgumentException("Invalid version format");
			
			this.version = version;
		}
		@Override
		public int compareTo(Version that) {

			if (that == null)

				return 1;
			String[] thisParts = this.get().split("\\.");
			String[] thatParts = that.get().split("\\.");
			// Missing trailing parts count as 0, so "1.2" equals "1.2.0"; "1.10" beats "1.9"
			// because 10 > 9.
			int length = Math.max(thisParts.length, thatParts.length);
			for (int i = 0; i < length; i++) {

				// A part too large for an int, e.g. eleven digits, makes parseInt throw
				// NumberFormatException.
				int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
				int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
				if (thisPart < thatPart)

					return -1;
				if (thisPart > thatPart)

					return 1;
			}
			return 0;
		}
		@Override
		public boolean equals(Object that) {
			
			if (this == that) {
				
				return true;
			}
			
			if (null == that) {
				
				return false;
			}
			
			// Only another Version counts; then two versions are equal when compareTo finds every
			// part equal.
			if (this.getClass() != that.getClass()) {
				
				return false;
			}			
			
			return this.compareTo((Version) that) == 0;
		}
	}
	
	
	///////////////////////  Public Functions ///////////////////////////////
	
	
	public Context() {
		Log.d(TAG, "Context()");
	}

	/**
	 * Sends a message with no "to" field, so any DataReceiver that gets it accepts it as a
	 * broadcast.
	 */
	public void broadcastData(String action, JSONObject data) throws JSONException {
		
		Log.d(TAG, "BroadcastData called w action " + action);
		
		// The prefix is added only if the namespace is absent anywhere in the name, e.g.
		// "AVATAR_SAVE_IND" becomes "meez.connect.action.AVATAR_SAVE_IND".
		if (!action.contains(ACTION_NAMESPACE)) {
			action = ACTION_NAMESPACE.concat(action);
		}
		
		// This mutates the caller's JSONObject; org.json drops the key if PACKAGE_NAME is still
		// null, and receivers then discard the message.
		data.put("from", PACKAGE_NAME);
		Intent intent = new Intent(action);
		intent.putExtra("data", data.toString());
		intent.setType(MIME_TYPE_MEEZ_JSON);
		// Only receivers holding PERMISSION_MESSAGE get the broadcast.
		getActivity().sendBroadcast(intent, PERMISSION_MESSAGE);
	}
	
	public void dispatchEventWithReason(String event, JSONObject reason) {

		// Extension.context is cleared by dispose, so a null value means events must not reach
		// Flash.
		if (Extension.context == null) {
			// We've been disposed
			Log.w(TAG, String.format("Attempting to send event (%s) reason (%s) to Flash after ANE dispose()", event, reason.toString()));
			return;
		}

		String reasonStr = reason.toString();
		Log.d(TAG, String.format("Context.dispatchEventWithReason(%s, %s, dispatched from(%s))", event, reasonStr, PACKAGE_NAME));

		// The event name becomes the status code and the JSON text the level of the asynchronous
		// status event.
		dispatchStatusEventAsync(event, reasonStr);
	}
	
	@Override
	public void dispose() {
		
		Log.d(TAG, "Context.dispose()");
		// dataReceiver is null if listen never ran, so unregistering is skipped.
		if (dataReceiver != null) {
			getActivity().unregisterReceiver(dataReceiver);
		}
		dataReceiver = null;
		Extension.context = null;
	}
	
	/**
	 * Returns the installed versionName, or "notInstalled" when the package manager does not know
	 * the package.
	 */
	public String getAppVersion(String packageName) {

        PackageManager manager = getActivity().getPackageManager();
        String targetAppVersion = null;
        try {
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            targetAppVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        	Log.w(TAG, String.format("Package (%s) not installed", packageName));
        	targetAppVersion = "notInstalled";
        }
        Log.d(TAG, String.format("getAppVersion(%s): %s", packageName, targetAppVersion));
        return targetAppVersion;
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		
		Log.d(TAG, "Context.getFunctions()");
		// These keys are the names Flash uses to call into this context; a new function is created
		// on each call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("init", new InitFunction());
		functionMap.put("listen", new ListenFunction());
		functionMap.put("broadcast", new BroadcastFunction());
		functionMap.put("send", new SendFunction());
		functionMap.put("sendResponse", new SendResponseFunction());
		functionMap.put("isAvailable", new IsAvailableFunction());
		functionMap.put("invokeAppWithURI", new InvokeAppWithURIFunction());
		return functionMap;
	}
	
	/**
	 * True when the installed version is at least the minimum, e.g. "2.0" against "1.9.5" gives
	 * true and "1.2" against "1.2.1" gives false.
	 */
	public boolean isAppSupported(String targetApkVersion, String minSupportedVersion) {
		
		Version downloadedVersion = new Version(targetApkVersion);
		Version minimumVersion = new Version(minSupportedVersion);
		return downloadedVersion.compareTo(minimumVersion) >= 0;
	}
	
	public void minimize() {
		
		// The true argument moves the whole task back, whether or not this activity is its root.
		getActivity().moveTaskToBack(true);
	}
	
	/**
	 * Each on* method routes a received payload to one Flash event name.
	 */
	public void onBroadcastReceived(JSONObject data) {
		
		dispatchEventWithReason(EVENT_BROADCAST_IND, data);
	}
	
	public void onRequestResponse(JSONObject data) {

		dispatchEventWithReason(EVENT_SEND_RESPONSE, data);
	}
	
	public void onSendRequest(JSONObject data) {
		
		dispatchEventWithReason(EVENT_SEND_REQUEST, data);
	}

	/**
	 * Like broadcastData but adds "to", so only the receiver of the named package acts on it.
	 */
	public void sendData(String package_id, String action, JSONObject data) throws JSONException {
		
		Log.d(TAG, "BroadcastData called w action " + action);
		
		if (!action.contains(ACTION_NAMESPACE)) {
			action = ACTION_NAMESPACE.concat(action);
		}
		
		data.put("to", package_id);
		data.put("from", PACKAGE_NAME);
		Intent intent = new Intent(action);
		intent.putExtra("data", data.toString());
		intent.setType(MIME_TYPE_MEEZ_JSON);
		getActivity().sendBroadcast(intent, PERMISSION_MESSAGE);
	}
	
	public void sendResponseData(String package_id, String action, JSONObject data) throws JSONException {
		
		sendData(package_id, action, data);
		// Moving to the back lets the requesting app come forward after the response is sent.
		minimize();
	}
	
	
	////////////////////// Static Stuff //////////////////////////////////////////////
	
    public static final String[] MESSAGE_TYPES = {
            "AVATAR_SAVE_IND",
            "LOGIN_REQUEST",
            "LOGIN_RESPONSE",
            "ACCESS_REQUEST",
            "ACCESS_RESPONSE"
    };
    
	/**
	 * Log tag shared by every inner class.
	 */
	public static final String TAG = "[MeezConnect ANE]";
	
	private static final String ACTION_NAMESPACE = "meez.connect.action.";
	
	private static final String EVENT_BROADCAST_IND = "broadcastInd";
	
	/**
	 * Written only by InitFunction.
	 */
	private static String PACKAGE_NAME;
	
	private static final String EVENT_SEND_REQUEST = "sendRequest";
	
	private static final String EVENT_SEND_RESPONSE = "sendResponse";
	
	/**
	 * Both outgoing intents and the receiver's filter use this type, so the two must stay
	 * identical.
	 */
	private static final String MIME_TYPE_MEEZ_JSON = "application/x-meezconnect+json";
	
	// A signature permission (see the manifest): only the Meez apps send and receive messages
	private static final String PERMISSION_MESSAGE = "meez.connect.permission.MESSAGE";
	
	/**
	 * Non-null only between listen and dispose.
	 */
	private DataReceiver dataReceiver;
	
	
}

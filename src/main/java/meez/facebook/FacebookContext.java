package meez.facebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.FBSdkActivityResultCallback;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meez.facebook.shim.EventBus;
import meez.sticker.FREUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native extension context for Facebook login, app event logging and Messenger sharing. The
 * Facebook objects are created lazily by initialize, on the first registered function call.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FacebookContext extends BaseFREContext implements FBSdkActivityResultCallback
{
    private static final String APP_MESSENGER = "com.facebook.orca";
    /**
     * Request code handed to MessengerUtils.shareToMessenger; onActivityResult forwards every
     * request code to the CallbackManager without filtering on it.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 0;
    /**
     * Set only when initializeFacebook performs the SDK initialization itself; otherwise these
     * stay null.
     */
    private AppEventsLogger appEventsLogger;
    private CallbackManager callbackManager;
    private LoginManager loginManager;

    public FacebookContext(final String tag)
    {
        super(tag);

        /***
         * Register all native functions that should be available
         * to the ActionScript side of this native extension context.
         * BaseFREContext#register ensures that this context is initialized
         * before any registered function is executed.
         */

        this.register(new BaseFREFunction("logEvent", new Class[]{String.class})
        {
            @Override
            protected FREObject execute(FREObject[] freObjects)
                    throws Exception
            {
                // The count check in validate guarantees that freObjects[0] exists.
                FacebookContext.this.logEvent(freObjects[0].getAsString());
                return null;
            }
        });

        this.register(new BaseFREFunction("shareToMessenger", new Class[]{String.class, String.class})
        {
            @Override
            protected FREObject execute(FREObject[] freObjects)
                    throws Exception
            {
                FacebookContext.this.shareToMessenger(freObjects[0].getAsString(), freObjects[1].getAsString());
                return null;
            }
        });

        this.register(new BaseFREFunction("finishShareToMessenger", new Class[]{String.class, String.class})
        {
            @Override
            protected FREObject execute(FREObject[] freObjects)
                    throws Exception
            {
                FacebookContext.this.finishShareToMessenger(freObjects[0].getAsString(), freObjects[1].getAsString());
                return null;
            }
        });

        this.register(new BaseFREFunction("cancelShareToMessenger", new Class[]{})
        {

            @Override
            protected FREObject execute(final FREObject[] freObjects)
                    throws Exception
            {
                FacebookContext.this.cancelShareToMessenger();
                return null;
            }
        });

        this.register(new BaseFREFunction("currentAccessToken", new Class[]{})
        {
            @Override
            protected FREObject execute(FREObject[] freObjects)
                    throws Exception
            {
                FREObject result = null;

                Map<String, String> profileData = FacebookContext.this.currentAccessToken();
                if (profileData != null)
                {
                    // Builds an ActionScript meez.facebook.FBProfile from userId, the fixed "FB
                    // Token" id and the token, in that argument order; with no logged-in user the
                    // result stays null.
                    result = FREObject.newObject("meez.facebook.FBProfile", new FREObject[]{
                            FREObject.newObject(profileData.get("userId")),
                            FREObject.newObject(profileData.get("id")),
                            FREObject.newObject(profileData.get("token"))
                    });
                }
                return result;
            }
        });

        this.register(new BaseFREFunction("logInWithReadPermissions", new Class[]{FREArray.class})
        {
            @Override
            protected FREObject execute(FREObject[] freObjects)
                    throws Exception
            {
                // The cast expects an ActionScript array; anything else throws ClassCastException,
                // which call logs and turns into a null result.
                List<String> readPermissions = FREUtil.freArrayToStringList((FREArray) freObjects[0]);

                // Returns the "555login" prefix immediately; the login outcome arrives later as a
                // status event.
                return FREObject.newObject(FacebookContext.this.loginWithReadPermissions(readPermissions));
            }
        });

        this.register(new BaseFREFunction("logOut", new Class[]{})
        {
            @Override
            protected FREObject execute(FREObject[] freObjects)
                    throws Exception
            {
                return FREObject.newObject(FacebookContext.this.logOut());
            }
        });
    }

    /**
     * Queues a PICK_CANCEL event and simulates a back press to cancel the Messenger interaction.
     */

    @FRE
    public void cancelShareToMessenger()
    {
        Log.d(this.tag, "cancelShareToMessenger()");

        Activity activity = this.getActivity();

        JSONObject eventData = new JSONObject();

        // The event is queued before the back press because LegacyPickActivity reads the queue in
        // onStart when it comes back; an empty payload suffices since a cancel is handled by type
        // alone.
        EventBus.get().push(EventBus.Event.Type.PICK_CANCEL, eventData);
        Log.d(this.tag, "Shim.PICK_CANCEL queued, simulating back");

        activity.onBackPressed();

    }

    /***
     * This method returns a {@link Map} containing the current the <code>userId</code> <code>id</code> and
     * <code>token</code> values if the current user is logged in with the Facebook SDK.
     *
     * @return a {@link Map} containing details. Null if no current user logged in
     */

    @FRE
    public Map<String, String> currentAccessToken()
    {
        Map<String, String> result = null;

        Log.d(this.tag, "Getting AccessToken");
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

        if (currentAccessToken == null)
        {
            Log.d(this.tag, "currentAccessToken is empty");
        }
        else
        {
            Log.d(this.tag, "Returning current AccessToken");
            result = new HashMap<String, String>(3);
            result.put("userId", currentAccessToken.getUserId());
            // The id entry is always the constant "FB Token", never a value taken from the token.
            result.put("id", "FB Token");
            result.put("token", currentAccessToken.getToken());
        }

        return result;
    }

    /***
     * Protected convenience method that dispatches a status event to ActionScript.
     *
     * @param statusCode a {@link String} containing the definitive status code of the event
     * @param statusMessage a {@link String} containing interim description of the event
     */

    protected void dispatchEvent(String statusCode, String statusMessage)
    {
        Log.d(this.tag, "Dispatching event (" + statusCode + "," + statusMessage + ")");
        // Passed to dispatchStatusEventAsync as code and level, in that order; delivery to
        // ActionScript is asynchronous.
        this.dispatchStatusEventAsync(statusCode, statusMessage);
    }

    /**
     * Queues a PICK_COMPLETE event carrying a FileProvider URI for the given file and
     * simulates a back press, so that the pick activity can finish the Messenger share.
     *
     * @param path      an {@link String} representing the path of the image file
     * @param mediaType an {@link String} representing the type of media used when sharing
     * @throws FileNotFoundException when the file or directory denoted by
     *                               <code>path</code> does not exist. Also if it is path to a directory
     *                               or it exists but cannot be read.
     * @throws JSONException         when the internal event payload can not be built
     *
     * @see FileProvider
     * @see FileProvider#getUriForFile(Context, String, File)
     */

    @FRE
    public void finishShareToMessenger(String path, String mediaType)
            throws FileNotFoundException, JSONException
    {
        // Fails with FileNotFoundException before any URI or event is built, so nothing is queued
        // for a missing or unreadable file.
        File tempUriFile = this.parseFile(path);

        Log.d(this.tag, "Generating FileProvider URI for '" + tempUriFile.getAbsolutePath() + "'");
        // The authority must match a FileProvider declared in the manifest under the
        // meez.facebook.FileProviderAuthority meta-data key; without it no URI can be generated.
        String authority = this.getMetaData("meez.facebook.FileProviderAuthority", null);
        if (authority == null)
        {
            throw new RuntimeException("Missing FileProvider authority in app manifest ('meez.facebook.FileProviderAuthority')");
        }

        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider.
        Uri tempUri = FileProvider.getUriForFile(this.getActivity().getApplicationContext(), authority, tempUriFile);
        Log.d(this.tag, "finishShareToMessenger(" + tempUri + ", " + mediaType + ")");

        Activity activity = this.getActivity();

        JSONObject eventData = new JSONObject();
        eventData.put("mediaUri", tempUri.toString());
        eventData.put("mediaType", mediaType);

        // Queued before the back press so LegacyPickActivity finds the event in onStart and
        // finishes the share with this URI and media type.
        EventBus.get().push(EventBus.Event.Type.PICK_COMPLETE, eventData);
        Log.d(this.tag, "Shim.PICK_COMPLETE queued, simulating back");
        activity.onBackPressed();
    }

    /***
     * Convenience method for reading meta-data values set in AndroidManifest.xml
     *
     * @param key the meta-data key to look for
     * @param defaultValue a default meta-data value
     * @return the meta-data value if found, a supplied default value otherwise
     */

    protected String getMetaData(String key, String defaultValue)
    {
        String result = defaultValue;
        try
        {
            Activity context = this.getActivity();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; the resulting exception is caught
            // and the default returned.
            String foundValue = info.metaData.getString(key);
            if (foundValue != null)
            {
                result = foundValue;
            }

        }
        catch (Throwable ex)
        {
            Log.w(this.tag, "Failed to load meta-data with key \'" + key + "\'", ex);
        }

        return result;
    }

    /**
     * Sets up the event bus, the Facebook SDK and the activity result listener.
     */

    @Override
    protected void initialize()
    {
        // Runs once through ensureInitialized, so the EventBus is ready before any registered
        // function can push to it.
        EventBus.init();
        Log.d(this.tag, "EventBus ready");

        this.initializeFacebook();

        // Registers for activity results so that login results reach the CallbackManager through
        // onActivityResult.
        AndroidActivityWrapper
                .GetAndroidActivityWrapper()
                .addActivityResultListener(this);
    }

    /**
     * Initializes the Facebook SDK and Login Manager, unless the SDK is already initialized.
     */

    protected void initializeFacebook()
    {
        // When the SDK is already initialized, callbackManager, loginManager and appEventsLogger
        // are not created here and stay null.
        if (FacebookSdk.isInitialized())
        {
            Log.w(this.tag, "Facebook SDK already initialized");
        }
        else
        {
            Log.d(this.tag, "Initialising Facebook SDK and Login Manager");

            FacebookSdk.sdkInitialize(this.getActivity());

            /***
             * Setup the Facebook CallbackManager, this will deliver results from the identity provider
             * to the native Facebook Login Manager
             *
             * onActivityResult will pull result events into the Facebook CallbackManager
             */

            this.callbackManager = CallbackManager.Factory.create();
            this.loginManager = LoginManager.getInstance();
            this.loginManager.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    Log.d(FacebookContext.this.tag, "Facebook Login Success");
                    // Status codes share the "555login" prefix returned by logOut and
                    // loginWithReadPermissions: suffix 200 for success, 401 for cancel, 503 for an
                    // error.
                    FacebookContext.this.dispatchEvent("555login.200", "loginComplete");
                }

                @Override
                public void onCancel()
                {
                    Log.d(FacebookContext.this.tag, "Facebook Login Cancelled");
                    FacebookContext.this.dispatchEvent("555login.401", "loginCancelled");
                }

                @Override
                public void onError(FacebookException e)
                {
                    Log.w(FacebookContext.this.tag, "Could not login with Facebook", e);
                    // The level carries the exception message, which can be null.
                    FacebookContext.this.dispatchEvent("555login.503", e.getMessage());
                }
            });

            this.appEventsLogger = AppEventsLogger.newLogger(this.getActivity());
        }
    }

    /***
     * Invokes {@link AppEventsLogger#logEvent(String)} for the given <em>eventName</em>
     *
     * @param eventName the name of the event to log
     */

    @FRE
    public void logEvent(String eventName)
    {
        Log.d(this.tag, "logEvent('" + eventName + "')");
        // Needs appEventsLogger from initializeFacebook; if it was never created, call logs the
        // failure and returns null.
        this.appEventsLogger.logEvent(eventName);
    }

    /**
     * Logs out the current Facebook user and dispatches a logoutComplete status event.
     *
     * @return the status code prefix "555login"
     */

    @FRE
    public String logOut()
    {
        Log.d(this.tag, "Logging out");
        this.loginManager.logOut();
        // logoutComplete is dispatched right after logOut returns, without waiting for any
        // callback.
        this.dispatchEvent("555login.200", "logoutComplete");
        return "555login";
    }

    /***
     * Starts a Facebook login with the given read permissions. The result is delivered
     * later as a status event.
     *
     * @return the status code prefix "555login"
     */

    @FRE
    public String loginWithReadPermissions(List<String> permissions)
    {
        Log.d(this.tag, "Logging in with perms (" + permissions.toString() + ")");
        // The login UI starts from the current activity; its result comes back through
        // onActivityResult.
        this.loginManager.logInWithReadPermissions(this.getActivity(), permissions);
        return "555login";
    }

    /***
     * Implementation of {@link FBSdkActivityResultCallback} in order to pull data into the {@link CallbackManager}
     * instance of this ANE instance.
     *
     * This listener is registered via {@link AndroidActivityWrapper#addActivityResultListener(FBSdkActivityResultCallback)}
     * @param requestCode the Request code
     * @param resultCode the Result code
     * @param data the payload data
     *
     * @see FBSdkActivityResultCallback#onActivityResult(int,int,Intent)
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String dataString = (data == null) ? "null" : data.toString();
        Log.d(this.tag, "onActivityResult(" + Integer.toString(requestCode) + "," + Integer.toString(resultCode) + "," + dataString + ")");
        // Forwarded whatever the request code is.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses and validates the given file path, ensuring it exists
     * @param path the path of the requested file
     * @return a {@link File} referencing the parsed file
     * @throws FileNotFoundException when the file or directory denoted by
     * <code>path</code> does not exist. Also if it is path to a directory
     * or it exists but cannot be read.
     */

    protected File parseFile(String path)
            throws FileNotFoundException
    {
        File file = new File(path);

        // Both checks are required; an existing file without read permission is rejected just like
        // a missing one.
        if (file.exists() && file.canRead())
        {
            return file;
        }
        else {
            throw new FileNotFoundException(String.format("File not found or unreadable (%s)", path));
        }
    }

    /**
     * This method launches the Messenger interaction with the Facebook application.
     * <p/>
     * This method makes use Android's FileProvider framework to generate a local
     * path that can be safely shared to 3rd party apps via a Uri by explicitly
     * granting read permissions via Context.grantUriPermission().
     * <p/>
     * If <code>path</code> does not lead to a file or a file that can be read, then this
     * throws a {@link FileNotFoundException} explaining the cause
     *
     * @param path      an {@link String} representing the cached image to send
     * @param mediaType an {@link String} representing the type of media used when sharing
     * @throws FileNotFoundException when the file or directory denoted by
     *                               <code>path</code> does not exist. Also if it is path to a directory
     *                               or it exists but cannot be read.
     * @see FileProvider
     * @see FileProvider#getUriForFile(Context, String, File)
     * @see Context#grantUriPermission(String, Uri, int)
     * @see MessengerUtils#shareToMessenger(Activity, int, ShareToMessengerParams)
     */

    @FRE
    public void shareToMessenger(String path, String mediaType)
            throws Exception
    {
        File imageFile = this.parseFile(path);

        Uri tempUri;
        Log.d(this.tag, "Generating FileProvider URI for '" + imageFile.getAbsolutePath() + "'");
        String authority = this.getMetaData("meez.facebook.FileProviderAuthority", null);
        if (authority == null)
        {
            throw new RuntimeException("Missing FileProvider authority in app manifest ('meez.facebook.FileProviderAuthority')");
        }

        tempUri = FileProvider.getUriForFile(this.getActivity().getApplicationContext(), authority, imageFile);

        Log.d(this.tag, "Granting Intent.FLAG_GRANT_READ_URI_PERMISSION to " + tempUri + " to '" + FacebookContext.APP_MESSENGER + "'");
        // Read access is granted to the Messenger package only, for this URI only, before the
        // share intent is sent.
        this.getActivity().getApplicationContext().grantUriPermission(FacebookContext.APP_MESSENGER, tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        /**
         * Uses the MessengerUtils class to package the intent appropriately
         * The URI must be granted content permissions above
         */

        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(tempUri, mediaType).build();
        Log.i(this.tag, "FB.shareToMessenger(" + tempUri + "," + shareToMessengerParams + ")");

        MessengerUtils.shareToMessenger(this.getActivity(), FacebookContext.REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
    }
}

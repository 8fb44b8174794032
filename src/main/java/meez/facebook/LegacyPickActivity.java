/*
 * Relays a Messenger pick through the main app and back. On its first start the activity shows a
 * loading screen, launches the app's AppEntry activity with the MESSENGER_PICK action, and
 * switches to WAITING. On the next start it checks the EventBus. A queued PICK_COMPLETE hands the
 * media URI and type back to Messenger. Any other event, an empty queue or a processing failure
 * finishes the activity instead. State and start time survive recreation through the saved
 * instance bundle, and analytics record starts, shares, cancels and errors with the session
 * duration.
 */
package meez.facebook;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.util.UUID;

import meez.analytics.Analytics;
import meez.analytics.DebugAnalyticsService;
import meez.analytics.GoogleAnalyticsService;
import meez.facebook.shim.EventBus;
import meez.sticker.StickerCollectionHelper;
import meez.util.MetaDataUtil;

import org.json.JSONException;

/**
 * This lifecycle activity acts as a relay for Messenger result.
 * <p>
 * On the first start (State.STARTED) it launches the main app activity; on the next
 * start (State.WAITING) it processes the event queued by the main app.
 */

public class LegacyPickActivity extends Activity {
    /**
     * Set as the action on the intent that launchApp sends to the main activity.
     */
    public static final String ACTION_MESSENGER_PICK = "meez.facebook.action.MESSENGER_PICK";
    /**
     * The UUID is generated once when the class loads, so every instance in one process logs under
     * the same tag.
     */
    private static final String TAG = "[LegacyPickActivity:" + UUID.randomUUID().toString() + "]";
    /**
     * Manifest meta-data key that initAnalytics reads for the tracking ID.
     */
    private static final String META_DATA_GA_TRACKER_ID = "meez.google.trackerId";

    /**
     * Wall-clock milliseconds at the STARTED launch; later durations subtract it, e.g. launching
     * at 10000 and returning at 13500 gives 3500.
     */
    private long startTime;

    /**
     * STARTED means the main app has not been launched yet; WAITING means it has, and the next
     * onStart should find its reply.
     */
    enum State
    {
        STARTED,
        WAITING
    }

    /**
     * Saved by name in onSaveInstanceState and restored with valueOf in onCreate.
     */
    private State state;

    /**
     * Initializes Google Analytics, falling back to the debug provider on failure
     */

    private void initAnalytics()
    {
        // If reading the tracker ID or building the Google service throws an Exception, the debug
        // service is installed instead, so later analytics calls still have a provider.
        try
        {
            String trackerId = MetaDataUtil.getString(this, META_DATA_GA_TRACKER_ID);
            Analytics.setProvider(new GoogleAnalyticsService(getApplication(), trackerId));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unable to instantiate Google Analytics, using default", e);
            Analytics.setProvider(new DebugAnalyticsService());
        }
    }

    protected void ensureFBInitialized()
    {
        // The SDK is initialized only when nothing earlier in the process has done so.
        if (!FacebookSdk.isInitialized())
        {
            Log.d(TAG, "Initialising Facebook SDK");
            FacebookSdk.sdkInitialize(this);
        }
    }

    /***
     * This method causes Messenger to continue the interaction with the Facebook application
     *
     * @see LegacyPickActivity#launchApp()
     */

    protected void finishShareToMessenger(Uri uri, String mediaType)
    {
        // The SDK is set up before MessengerUtils is used, because this activity may run before
        // anything else has initialized it.
        this.ensureFBInitialized();

        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, mediaType).build();
        Log.i(TAG, "FB.finishShareToMessenger(" + uri + "," + shareToMessengerParams + ")");
        // Hands the media back to Messenger as this activity's pick result.
        MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
    }

    protected void launchApp()
    {
        // Built from the package name, e.g. package com.example.app gives
        // com.example.app.AppEntry.
        String launcher = getPackageName() + ".AppEntry";

        // The explicit component sends the intent straight to that activity, and the action marks
        // it as a Messenger pick.
        Intent intent = new Intent(LegacyPickActivity.ACTION_MESSENGER_PICK)
                .setAction(LegacyPickActivity.ACTION_MESSENGER_PICK)
                .setComponent(new ComponentName(getPackageName(), launcher));

        Log.i(TAG, "(" + this.state + ") Launching main app activity '" + launcher + "' via " + intent);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A new instance begins in STARTED, so its first onStart launches the main app. One that
        // Android recreates keeps the state and start time it saved.
        this.state = State.STARTED;
        if (savedInstanceState != null)
        {
            this.state = State.valueOf(savedInstanceState.getString("state"));
            this.startTime = savedInstanceState.getLong("startTime");
        }
        super.onCreate(savedInstanceState);

        // A coloured full-screen layout with a "Loading" label stays visible while the main app
        // handles the pick.
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(0xFFDC1D8F);

        TextView textView = new TextView(this);
        textView.setText("Loading");
        textView.setTextColor(Color.WHITE);
        layout.addView(textView);

        setContentView(layout);

        // This also runs on recreation, so a provider is in place before onStart reports events.
        this.initAnalytics();

        Log.d(TAG, "(" + this.state + ") shim onCreate()");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with deactivateApp in onStop, so the app-events session spans the time this
        // activity is started.
        AppEventsLogger.activateApp(this);

        Log.d(TAG, "(" + this.state + ") shim onStart()");

        switch (this.state) {
            case STARTED:
                meez.sticker.Analytics.messengerPick.event("started", "", null);
                // The start time is taken before launching, so the duration covers the whole trip
                // through the main app.
                this.startTime = System.currentTimeMillis();
                this.launchApp();
                // The main app coming to the front stops this activity, so its next onStart takes
                // the WAITING branch.
                this.state = State.WAITING;
                break;
            case WAITING:
                EventBus eventBus = EventBus.get();
                long sessionDuration = System.currentTimeMillis() - this.startTime;
                // FacebookContext queues PICK_COMPLETE or PICK_CANCEL and then simulates a back
                // press, which brings this activity to the front again.
                if (eventBus.hasPending())
                {
                    try
                    {
                        processEvent(eventBus.pop());
                    }
                    catch (Throwable ex)
                    {
                        // Any failure, such as a missing JSON key, ends the relay rather than
                        // leaving the loading screen up.
                        Log.w(TAG, "(" + this.state + ") processing event failed, finishing", ex);
                        meez.sticker.Analytics.messengerPick.error("processEvent", ex.getMessage(), ex);
                        finish();
                    }
                }
                else {
                    // Reached when the user comes back without the app queuing a reply; this is
                    // recorded as a cancel.
                    Log.w(TAG, "(" + this.state + ") onStart but no events queued, finishing");
                    meez.sticker.Analytics.messengerPick.event("cancelled", "", sessionDuration);
                    finish();
                }
        }
    }

    /***
     * Processes a returning {@link EventBus.Event}, dispatching it appropriately
     *
     * @param event the {@link EventBus.Event} to interpret
     */

    protected void processEvent(EventBus.Event event)
            throws JSONException
    {
        Log.d(TAG, "(" + this.state + ") processing " + event);
        long sessionDuration = System.currentTimeMillis() - this.startTime;

        switch (event.eventType) {
            case PICK_COMPLETE:
                // This is the FileProvider URI string that FacebookContext.finishShareToMessenger
                // stored under "mediaUri".
                Uri result = Uri.parse(event.eventData.getString("mediaUri"));
                this.finishShareToMessenger(result, event.eventData.getString("mediaType"));
                // The catalog ID for the analytics event comes from the URI's path part.
                String catalogId = StickerCollectionHelper.getCatalogId(new File(result.getPath()));
                meez.sticker.Analytics.messengerPick.event("share", catalogId, sessionDuration);
                break;
            // PICK_CANCEL and any other type finish without replying to Messenger.
            default:
                Log.i(TAG, "Exiting without reply");
                this.finish();
                meez.sticker.Analytics.messengerPick.event("cancelled", "", sessionDuration);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the state keeps a recreated instance in WAITING instead of launching the app
        // again, and the saved start time keeps durations measured from the first launch.
        outState.putString("state", this.state.name());
        outState.putLong("startTime", this.startTime);
    }

    @Override
    protected void onStop() {
        // Ends the app-events session opened in onStart.
        AppEventsLogger.deactivateApp(this);

        super.onStop();
    }

}

/*
 * Shows a grid of stickers for a Messenger pick request and replies to Messenger with the chosen
 * file. On create it loads the player file on a background thread and, when that succeeds, fills
 * the grid. Tapping a sticker either shares its local file back at once or, if the sticker is not
 * yet on disk, starts the main app's entry activity and marks the activity WAITING. When the
 * activity starts again in WAITING, it takes the next event from the shared EventBus queue and
 * either shares the returned media or records a cancel. Analytics are set up in onCreate before
 * any event is reported.
 */
package meez.facebook;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.ixvirex.sticker.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.UUID;

import meez.analytics.Analytics;
import meez.analytics.DebugAnalyticsService;
import meez.analytics.GoogleAnalyticsService;
import meez.facebook.shim.EventBus;
import meez.player.JSONPlayerParser;
import meez.player.PlayerInfo;
import meez.sticker.StickerCollectionHelper;
import meez.sticker.StickerResource;
import meez.ui.StickerGridAdapter;
import meez.util.MetaDataUtil;

import org.json.JSONException;

public class PickActivity extends AppCompatActivity {

    /**
     * STARTED holds until launchApp sets WAITING, and onStart branches on it; nothing shown sets
     * it back, so every later start takes the WAITING path.
     */
    enum State {
        STARTED,
        WAITING,
    }

    // Intent action used when launching the main app from the picker.
    public static final String ACTION_MESSENGER_PICK = "meez.facebook.action.MESSENGER_PICK";

    // Tag used for all logging in this activity, unique per instance of the class.
    private final static String TAG = "[PickActivity:" + UUID.randomUUID().toString() + "]";

    /**
     * Resolved against the app's private files directory in setupGridView.
     */
    private static final String PLAYER_INFO_FILE = "player.json";

    /**
     * Keys of manifest meta-data entries read through MetaDataUtil; the tracker id picks the
     * analytics provider and the two directory names locate thumbnails and saved stickers.
     */
    private static final String META_DATA_APP_SCHEME = "meez.stickers.AppScheme";
    private static final String META_DATA_GA_TRACKER_ID = "meez.google.trackerId";
    private static final String META_DATA_THUMBNAIL_DIR = "meez.stickers.ThumbnailsDir";
    private static final String META_DATA_SAVED_STICKERS_DIR = "meez.stickers.SavedStickersDir";

    // The current state in Activity lifecycle, plus whether we're waiting for the result of a
    // payload to be sent to main app.
    private State state;
    /**
     * Wall-clock time in milliseconds taken on the STARTED onStart, used as the base for the delta
     * reported with cancel and share events.
     */
    private long startTime;

    /*
     * Helpers.
     */

    public static void closeQuietly(Closeable closeable) {
        // Catches Throwable, so even Errors raised by close are only logged; null is ignored,
        // which lets finally blocks pass a reader that was never opened.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error while closing '" + closeable + "'", t);
        }
    }

    /*
     * Analytics
     */

    private void initAnalytics() {
        // Any exception from the meta-data lookup or the Google service constructor falls back to
        // the debug provider, so later analytics calls still have a provider to report to.
        try {
            // Look for GA tracker id in Manifest meta-data.
            String trackerId = MetaDataUtil.getString(this, META_DATA_GA_TRACKER_ID);

            Analytics.setProvider(
                new GoogleAnalyticsService(getApplication(), trackerId));
        } catch (Exception ex) {
            // Default to debug provider if we can't load from Manifest or lookup fails.
            Log.e(TAG, "Unable to instantiate Google Analytics, using default", ex);
            Analytics.setProvider(new DebugAnalyticsService());
        }
    }

    /*
     * Functional stuff.
     */

    // Called when a sticker is picked: launches the main app if the sticker isn't available yet,
    // otherwise returns the choice back to FB Messenger.
    private void onStickerSelected(StickerResource stickerResource) {

        Log.d(TAG, "onStickerSelected(" + stickerResource + ")");

        // Stickers not yet on disk go through the main app, and this activity learns the outcome
        // only when onStart later sees the WAITING state.
        if (!stickerResource.hasAvailable()) {
            // This sticker hasn't yet been downloaded. Launch main app and then player.
            launchApp(stickerResource.catalogId);
        } else {
            // Return sticker to FB Messenger using the first available content type.
            String contentType = stickerResource.getAvailableContentTypes()[0];

            // Make a file URI for given sticker in sticker collection directory.
            File resourceFile = stickerResource.getResourceFile(contentType);
            // A plain file URI is handed to Messenger; the touch below returns false on failure,
            // but its result is ignored and the share still goes ahead.
            Uri mediaUri = Uri.fromFile(resourceFile);

            // Update the file's modification time.
            touchFile(resourceFile);

            // Delta is passed as null here, unlike processEvent, since no timing is taken for a
            // direct share.
            meez.sticker.Analytics.messengerPick.event("share", stickerResource.catalogId, null);
            meez.sticker.Analytics.share.event("Messenger", stickerResource.catalogId, null);

            finishShareToMessenger(mediaUri, contentType);
        }
    }

    /**
     * Changes the modification time without changing content by growing the file one byte and
     * shrinking it back, e.g. a 100-byte file goes to 101 then back to 100 bytes. Mode "rw"
     * creates the file if it is missing. Returns true only when every step succeeds; any exception
     * is logged and yields false.
     */
    public static boolean touchFile(File file) {
        boolean ret = false;
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(file, "rw");
            long len = raf.length();
            raf.setLength(len+1);
            raf.setLength(len);
            raf.close();
            ret = true;
        } catch (Exception e) {
            Log.d(TAG, "Unable to touch file " + file, e);
        } finally {
            closeQuietly(raf);
        }

        return ret;
    }

    protected void ensureFBInitialized() {
        // The guard keeps sdkInitialize from running again on repeated shares.
        if (!FacebookSdk.isInitialized()) {
            Log.d(TAG, "Initialising Facebook SDK");
            FacebookSdk.sdkInitialize(this);
        }
    }

    // Returns sticker to Messenger.
    protected void finishShareToMessenger(Uri mediaUri, String mediaType) {
        ensureFBInitialized();
        // The builder takes the file URI and MIME type, and finishShareToMessenger returns the
        // result to Messenger on behalf of this activity.
        ShareToMessengerParams shareToMessengerParams =
            ShareToMessengerParams.newBuilder(mediaUri, mediaType).build();

        Log.i(TAG, "FB.finishShareToMessenger(" + mediaUri + "," + shareToMessengerParams + ")");
        MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
    }

    // Launches appropriate Activity in main app.
    protected void launchApp(String catalogId) {
        // Target is a class named AppEntry in this app's own package, e.g. package a.b gives
        // a.b.AppEntry.
        String appEntry = getPackageName() + ".AppEntry";

        Intent intent = new Intent(ACTION_MESSENGER_PICK).setComponent(
            new ComponentName(getPackageName(), appEntry)
        );

        try {
            // The extra carries a JSON string such as {"path":"/preview/42"} for catalogId 42; a
            // failure here is only logged and the intent is still started.
            JsonObject data = new JsonObject();
            data.addProperty("path", "/preview/" + catalogId);
            intent.putExtra("data", data.toString()).setType("application/json");
        } catch (Exception e) {
            Log.w(TAG, "Unable to set json data in intent.", e);
        }

        Log.i(TAG, "(" + state + ") Launching main app activity '" + appEntry + "' via " + intent);
        // State is set before startActivity so the next onStart reads the event queue instead of
        // recording a fresh start.
        state = State.WAITING;
        startActivity(intent);
    }

    // @NOTE: Run on background thread. Will block on disk I/O.
    protected PlayerInfo loadPlayerInfo(File playerFile) {

        // Returns the parsed player, or null after logging and reporting any Throwable, including
        // parse errors and errors thrown by PlayerInfo's constructor.
        Throwable ex;
        JsonReader reader = null;

        try {
            reader = new JsonReader(new FileReader(playerFile));
            PlayerInfo pi = JSONPlayerParser.parsePlayerInfo(reader);
            meez.sticker.Analytics.messengerPick.event("loadPlayer", playerFile.getName(), null);
            return pi;
        } catch (Throwable t) {
            ex = t;
        } finally {
            // Closing the JsonReader also closes the FileReader it wraps; reader is still null
            // when the file cannot be opened.
            closeQuietly(reader);
        }

        Log.w(TAG, "Error while loading player info (playerFile='" + playerFile + "')", ex);
        meez.sticker.Analytics.messengerPick.error("loadPlayer", playerFile.getName(), ex);

        return null;
    }

    /*
     * Activity glue
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // State is set first so the log line at the end of onCreate shows STARTED.
        state = State.STARTED;
        super.onCreate(savedInstanceState);

        initAnalytics();

        setContentView(R.layout.pick_activity);

        // Toolbar with just a back button.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        assert toolbar != null;
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        assert bar != null;
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickActivity.this.onBackPressed();
            }
        });

        // Starts the asynchronous player load, so the grid stays empty until it finishes.
        // EventBus.init below runs on every create and replaces the singleton with an empty queue,
        // so events queued before a re-creation are no longer reachable through get.
        setupGridView();

        // Fire up the shim.
        EventBus.init();

        Log.d(TAG, "(" + state + ") shim onCreate()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppEventsLogger.activateApp(this);

        Log.d(TAG, "(" + state + ") shim onStart()");
        switch (state) {
            case STARTED:
                meez.sticker.Analytics.messengerPick.event("started", "", null);
                // startTime is set only on the STARTED path, so every later delta measures from
                // the first start.
                startTime = System.currentTimeMillis();
                break;

            case WAITING:
                // If we were waiting for a result, process next event now.
                EventBus eventBus = EventBus.get();
                // E.g. a start at 1000 ms and a return at 4500 ms gives a delta of 3500.
                long delta = System.currentTimeMillis() - startTime;

                // Only one event is consumed per start; any further queued events wait for a later
                // onStart.
                if (eventBus.hasPending()) {
                    try {
                        processEvent(eventBus.pop());
                    } catch (Throwable t) {
                        // A failed event, such as a JSONException from a missing mediaUri, is
                        // logged and reported as an error rather than propagated out of onStart.
                        Log.w(TAG, "(" + state + ") processing event failed, finishing", t);
                        meez.sticker.Analytics.messengerPick.error("processEvent", t.getMessage(), t);
                    }
                } else {
                    Log.w(TAG, "(" + state + ") onStart but no events queued");
                    meez.sticker.Analytics.messengerPick.event("cancelled", "", delta);
                    // With no event queued the user came back without a result, so all cells are
                    // refreshed through the adapter.
                    final GridView gridView = (GridView)findViewById(R.id.gridView);
                    if (null != gridView) {
                        StickerGridAdapter adapter = (StickerGridAdapter) gridView.getAdapter();
                        adapter.refreshAll();
                    }
                }
                break;
        }
    }


    @Override
    protected void onStop() {
        AppEventsLogger.deactivateApp(this);
        super.onStop();
    }

    protected void processEvent(EventBus.Event evt) throws JSONException {
        Log.d(TAG, "(" + state + ") processing " + evt);

        // Same base as onStart, so this delta also counts from the first start.
        long delta = System.currentTimeMillis() - startTime;

        switch (evt.eventType) {

            case PICK_COMPLETE: {
                // eventData must hold string keys mediaUri and mediaType; getString throws
                // JSONException if either is missing, and onStart catches it.
                Uri mediaUri = Uri.parse(evt.eventData.getString("mediaUri"));
                String mediaType = evt.eventData.getString("mediaType");
                // The catalog id is derived from the shared file's path, because the event carries
                // only the URI and type.
                String catalogId = StickerCollectionHelper.getCatalogId(new File(mediaUri.getPath()));
                meez.sticker.Analytics.messengerPick.event("share", catalogId, delta);
                meez.sticker.Analytics.share.event("Messenger", catalogId, null);
                finishShareToMessenger(mediaUri, mediaType);
                break;
            }

            // Covers PICK_CANCEL and any other type.
            default:
                // Assume cancel.
                Log.i(TAG, "Exiting without reply");
                meez.sticker.Analytics.messengerPick.event("cancelled", "", delta);
                break;
        }
    }

    protected void setupGridView() {
        // doInBackground does the disk read on a worker thread; onPostExecute runs on the UI
        // thread, where the GridView may be touched.
        new AsyncTask<Void, Void, PlayerInfo>() {

            @Override
            protected PlayerInfo doInBackground(Void... nothing) {
                File playerFile = new File(getFilesDir().toString(), PLAYER_INFO_FILE);
                return loadPlayerInfo(playerFile);
            }

            @Override
            protected void onPostExecute(PlayerInfo playerInfo) {
                super.onPostExecute(playerInfo);

                // Do nothing if can't load player.
                if (playerInfo == null) {
                    // A null result leaves the grid with no adapter and no click listener.
                    return;
                }

                final GridView gridView = (GridView) findViewById(R.id.gridView);

                assert gridView != null;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

                        // The adapter's items are cast to StickerResource, so the adapter must
                        // hand out that type.
                        StickerResource stickerResource = (StickerResource) adapterView.getAdapter().getItem(position);
                        onStickerSelected(stickerResource);
                    }
                });

                // Thumbnails live under the app's private data dir and downloaded stickers on
                // external storage; both subdirectory names come from manifest meta-data.
                File stickerThumbDir = new File(
                    getApplicationInfo().dataDir,
                    MetaDataUtil.getString(PickActivity.this, META_DATA_THUMBNAIL_DIR));

                File stickerDownloadedDir = new File(
                    Environment.getExternalStorageDirectory(),
                    MetaDataUtil.getString(PickActivity.this, META_DATA_SAVED_STICKERS_DIR));

                gridView.setAdapter(
                    new StickerGridAdapter(
                        PickActivity.this,
                        playerInfo,
                        stickerThumbDir,
                        stickerDownloadedDir));
            }
        }.execute();
    }
}

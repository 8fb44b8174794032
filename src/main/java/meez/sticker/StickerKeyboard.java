/*
 * Serves as an input method that shows a grid of stickers instead of keys and shares the tapped
 * sticker into the app being typed in. On each input start it records access preferences and looks
 * up the host package in a fixed share-target table. For a supported host it loads the player
 * description in the background and binds it to the grid. Any other host gets a blocker view. A
 * tapped sticker with files is sent by an ACTION_SEND intent; one without files opens the
 * companion app's entry activity with a preview request. onCreateInputView must run before
 * onStartInputView, because it sets stickerSelector.
 */
package meez.sticker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.ixvirex.sticker.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import meez.analytics.DebugAnalyticsService;
import meez.analytics.GoogleAnalyticsService;
import meez.player.JSONPlayerParser;
import meez.player.PlayerInfo;
import meez.sticker.model.ShareTarget;
import meez.ui.StickerGridAdapter;
import meez.util.MetaDataUtil;

public class StickerKeyboard extends InputMethodService {

    /**
     * Content-type lists handed to each ShareTarget; in onStickerSelected the host's entry decides
     * which of a sticker's files is shared.
     */
    public static final List<String> VIDEO_GIF = Arrays.asList("image/gif", "image/png");
    public static final List<String> VIDEO_MP4 = Arrays.asList("video/mp4", "image/png");
    public static final List<String> VIDEO_PREFER_GIF = Arrays.asList("image/gif", "video/mp4", "image/png");

    /**
     * Host apps the keyboard works in, matched by exact package name in findSupportedShareTarget;
     * a host absent here sees the not-supported blocker and no grid is loaded.
     */
    private static final ShareTarget[] SUPPORTED_APPS = {
            new ShareTarget("WeChat", "com.tencent.mm", VIDEO_MP4),
            new ShareTarget("WhatsApp", "com.whatsapp", VIDEO_MP4),
            new ShareTarget("Line", "jp.naver.line.android", VIDEO_PREFER_GIF),
            new ShareTarget("Facebook", "com.facebook.katana", VIDEO_PREFER_GIF),
            new ShareTarget("Kik", "kik.android", VIDEO_PREFER_GIF),
            new ShareTarget("Tango", "com.sgiggle.production", VIDEO_PREFER_GIF),
            new ShareTarget("Twitter", "com.twitter.android", VIDEO_PREFER_GIF),
            new ShareTarget("Skype", "com.skype.raider", VIDEO_PREFER_GIF),
            new ShareTarget("Hangouts", "com.google.android.talk", VIDEO_PREFER_GIF),
            new ShareTarget("Messenger", "com.facebook.orca", VIDEO_PREFER_GIF),
            new ShareTarget("BBM", "com.bbm", VIDEO_PREFER_GIF),
            new ShareTarget("Tumblr", "com.tumblr", VIDEO_PREFER_GIF),
            new ShareTarget("Snapchat", "com.snapchat.android", VIDEO_GIF),
            new ShareTarget("Slack", "com.Slack", VIDEO_GIF),
            new ShareTarget("Google Messenger", "com.google.android.apps.messaging", VIDEO_PREFER_GIF),
            new ShareTarget("Google Allo", "com.google.android.apps.fireball", VIDEO_PREFER_GIF)
    };

    /**
     * Manifest meta-data keys read through MetaDataUtil: the analytics tracker id, a thumbnail
     * directory relative to the app data dir, and a saved-stickers directory relative to external
     * storage.
     */
    private static final String META_DATA_GA_TRACKER_ID = "meez.google.trackerId";
    private static final String META_DATA_APP_SCHEME = "meez.stickers.AppScheme";
    private static final String META_DATA_THUMBNAIL_DIR = "meez.stickers.ThumbnailsDir";
    private static final String META_DATA_SAVED_STICKERS_DIR = "meez.stickers.SavedStickersDir";

    /**
     * Resolved against getFilesDir() each time stickers are fetched.
     */
    private static final String PLAYER_INFO_FILE = "player.json";
    private static final String KEYBOARD_PREFS = "keyboard";
    /**
     * Keys in the "keyboard" preferences, rewritten on every onStartInputView.
     */
    private static final String PREF_LAST_ACCESSED_VERSION = "lastAccessedVersion";
    private static final String PREF_LAST_ACCESSED_TIME = "lastAccessedTime";
    /**
     * Actions sent to the app's AppEntry activity by launchApp.
     */
    private static final String ACTION_EDIT = "meez.stickers.keyboard.action.EDIT_AVATAR";
    private static final String ACTION_VIEW = "meez.stickers.keyboard.action.VIEW";
    private static final String TAG = "[StickerKeyboard]";
    /**
     * Last loaded player description; stays null after a failed load, so the next fetch tries
     * again.
     */
    private PlayerInfo playerInfo;
    /**
     * Modification time of player.json at the last fetch; a later time on disk triggers a reload.
     */
    private long descriptorLastModified = 0;
    /**
     * Root view from onCreateInputView, used by onStartInputView and by the fetch's UI step.
     */
    private RelativeLayout stickerSelector;

    /**
     * Silently closes a stream, logging any exception that is thrown (but not re-thrown).
     *
     * @param closeable the closeable to close.
     */
    public static void closeQuietly(Closeable closeable) {
        // Throwable is caught so a failing close never escapes the caller's finally block; null is
        // skipped.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            Log.w(TAG, "Error while closing '" + closeable + "'", e);
        }
    }

    /**
     * Loads player info on a worker thread, then wires up and fills the grid on the main thread in
     * onPostExecute.
     */
    private void fetchStickerCollection() {
        new AsyncTask<Void, Void, PlayerInfo>() {
            private Exception error;

            @Override
            protected PlayerInfo doInBackground(Void... params) {
                File playerFile = new File(StickerKeyboard.this.getFilesDir().toString(), PLAYER_INFO_FILE);

                // Reloads only when nothing is cached or the file changed, e.g. cached at time
                // 1000 and file now at 2000; unchanged files reuse the cached object.
                if (playerInfo == null || (descriptorLastModified < playerFile.lastModified())) {
                    playerInfo = loadPlayerInfo(playerFile);
                    Log.d(TAG, "Loaded playerInfo " + playerInfo);
                }

                // Recorded even when no reload happened, so the next comparison uses the current
                // time on disk.
                descriptorLastModified = playerFile.lastModified();
                return playerInfo;
            }

            @Override
            protected void onPostExecute(PlayerInfo result) {
                super.onPostExecute(playerInfo);

                // The empty view shows whenever the adapter has no items, including when the load
                // produced nothing.
                GridView gridView = (GridView) stickerSelector.findViewById(R.id.gridView);
                gridView.setEmptyView(stickerSelector.findViewById(R.id.empty));

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Adapter items are StickerResource objects, so selection goes straight to
                        // onStickerSelected.
                        onStickerSelected((StickerResource) parent.getAdapter().getItem(position));
                    }
                });

                // Thumbnails sit under the private data dir, saved stickers under external
                // storage; both subdirectory names come from manifest meta-data.
                File thumbnailDir = new File(getApplicationInfo().dataDir,
                        MetaDataUtil.getString(StickerKeyboard.this, META_DATA_THUMBNAIL_DIR));
                File savedStickersDir = new File(Environment.getExternalStorageDirectory(),
                        MetaDataUtil.getString(StickerKeyboard.this, META_DATA_SAVED_STICKERS_DIR));

                // The result may be null when loading failed; it is handed to the adapter as is.
                gridView.setAdapter(new StickerGridAdapter(StickerKeyboard.this, result, thumbnailDir, savedStickersDir));
            }
        }.execute();
    }

    /**
     * Linear, case-sensitive scan returning null for unknown packages; packageName must be
     * non-null since equals is called on it.
     */
    private static ShareTarget findSupportedShareTarget(String packageName) {
        for (ShareTarget shareTarget : SUPPORTED_APPS) {
            if (packageName.equals(shareTarget.packageName))
                return shareTarget;
        }

        return null;
    }

    /**
     * Any failure reading the tracker id or building the service falls back to the debug provider,
     * so a provider is set before any event is sent.
     */
    private void initAnalytics() {
        try {
            String gaTrackerId = MetaDataUtil.getString(this, META_DATA_GA_TRACKER_ID);
            meez.analytics.Analytics.setProvider(new GoogleAnalyticsService(getApplication(), gaTrackerId));
        } catch (Exception e) {
            Log.e(TAG, "Unable to instantiate Google Analytics, using default", e);
            meez.analytics.Analytics.setProvider(new DebugAnalyticsService());
        }
    }

    //returns null if not able to load player info
    private PlayerInfo loadPlayerInfo(File file) {
        // Any read or parse error is logged and reported, and null is returned; if the FileReader
        // cannot open, jsonReader stays null and closeQuietly skips it.
        PlayerInfo playerInfo = null;
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new FileReader(file));
            playerInfo = JSONPlayerParser.parsePlayerInfo(jsonReader);
        } catch (Throwable t) {
            Log.w(TAG, "Error while loading player info (playerFile='" + file + "')", t);
            Analytics.keyboard.error("loadPlayer", file.getName(), t);
        } finally {
            closeQuietly(jsonReader);
        }
        return playerInfo;
    }

    //hack to update file last modified timestamp
    public static boolean touchFile(File file) {
        // Growing the file by one byte and cutting it back writes to it, so its modification time
        // moves while the content ends unchanged, e.g. length 5000 → 5001 → 5000.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            long filelen = raf.length();
            raf.setLength(filelen + 1);
            raf.setLength(filelen);
            // Closed here so a close failure lands in the catch and returns false; the finally
            // close then has nothing left to do.
            raf.close();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Unable to touch file " + file, e);
            // Also covers a null file, which makes the RandomAccessFile constructor throw.
            return false;
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * Stores the app's version name and the current time in millis; commit writes synchronously,
     * and failures go to analytics instead of being thrown.
     */
    private void updateAccessPreferences() {
        try {
            SharedPreferences prefs = getSharedPreferences(KEYBOARD_PREFS, MODE_PRIVATE);
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            long accessedTime = new Date().getTime();
            prefs.edit()
                    .putString(PREF_LAST_ACCESSED_VERSION, versionName)
                    .putLong(PREF_LAST_ACCESSED_TIME, accessedTime)
                    .commit();
            Log.d(TAG, "Updated access prefs (lastAccessedVersion=" + versionName + ", lastAccessedTime=" + accessedTime + ")");
        } catch (Throwable e) {
            Analytics.keyboard.error("updateAccessPrefs", "", e);
        }
    }

    public void launchApp(String action, String stickerId) {
        // Targets the explicit component <package>.AppEntry; FLAG_ACTIVITY_NEW_TASK is needed
        // because the start comes from a service context.
        String classEntry = getPackageName() + ".AppEntry";
        Intent launchIntent = new Intent(action)
                .setComponent(new ComponentName(getPackageName(), classEntry))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With a sticker id the intent carries JSON like
        // {"path":"/preview/<id>","targetApp":<appName>}; if building it throws, e.g. when the
        // host is not in the table, the app is still launched without data.
        if (stickerId != null) {
            try {
                ShareTarget shareTarget = findSupportedShareTarget(getCurrentInputEditorInfo().packageName);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("path", "/preview/" + stickerId);
                jsonObject.addProperty("targetApp", shareTarget.appName);
                launchIntent.putExtra("data", jsonObject.toString());
                launchIntent.setType("application/json");
            } catch (Exception e) {
                Log.w(TAG, "Unable to set json data in intent.", e);
            }
        }

        Log.d(TAG, "Launching stickers app (" + launchIntent + ")");
        startActivity(launchIntent);
    }

    public void launchMeezmaker() {
        Analytics.keyboard.event("launchMeezmaker", "", null);
        // Opens the app with the edit action and no sticker payload.
        launchApp(ACTION_EDIT, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // Runs before any view exists, so later events already have a provider.
        initAnalytics();
    }

    @Override
    public View onCreateInputView() {
        Log.d(TAG, "onCreateInputView()");
        // Inflated without a parent; the input method framework attaches the returned view.
        stickerSelector = (RelativeLayout) getLayoutInflater().inflate(R.layout.sticker_select, null);

        stickerSelector.findViewById(R.id.editAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMeezmaker();
            }
        });

        stickerSelector.findViewById(R.id.empty_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty-state button opens the app's view screen without a sticker.
                launchApp(ACTION_VIEW, null);
            }
        });

        return stickerSelector;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // Runs on every input start, including restarts in the same field.
        updateAccessPreferences();

        ShareTarget shareTarget = findSupportedShareTarget(info.packageName);

        if (shareTarget != null) {
            stickerSelector.findViewById(R.id.notSupportedBlocker).setVisibility(View.GONE);
            // Each start of a supported host starts a new fetch task; the file check inside
            // decides whether it actually re-reads.
            fetchStickerCollection();
        } else {
            Log.d(TAG, "package '" + info.packageName + "' not supported");
            Analytics.keyboard.event("appNotSupported", info.packageName, null);
            stickerSelector.findViewById(R.id.notSupportedBlocker).setVisibility(View.VISIBLE);
        }

        // Called after the view is set up for the current host.
        super.onStartInputView(info, restarting);
    }

    public void onStickerSelected(StickerResource sticker) {
        Log.d(TAG, "onStickerSelected(" + sticker + ")");
        // A sticker with no files cannot be shared, so the app's preview is opened instead.
        if (!sticker.hasAvailable()) {
            viewStickerInApp(sticker.catalogId);
            return;
        }

        String targetAppPackage = getCurrentInputEditorInfo().packageName;
        ShareTarget shareTarget = findSupportedShareTarget(targetAppPackage);

        String[] availableContentTypes = sticker.getAvailableContentTypes();
        if (availableContentTypes.length == 0) {
            Log.w(TAG, "No contentTypes available for sticker " + sticker);
            return;
        }

        // Lets the host's list pick among the sticker's types; on null, the first available type
        // is used, whose order follows HashMap iteration and is not fixed.
        String contentType = shareTarget.getPreferredContentType(availableContentTypes);
        if (contentType == null) {
            Log.w(TAG, "No valid contentTypes available for target '" + shareTarget + "', using default '" + availableContentTypes[0] + "'");
            contentType = availableContentTypes[0];
        }

        File resourceFile = sticker.getResourceFile(contentType);
        Uri shareUri = Uri.fromFile(resourceFile);
        // Done before sending so the shared file's modification time marks this share; a failed
        // touch is only logged.
        touchFile(resourceFile);

        // setPackage limits delivery to the host app, setFlags replaces any flags, and the file is
        // passed as a file URI in EXTRA_STREAM.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND)
                .setPackage(targetAppPackage)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setType(contentType)
                .putExtra(Intent.EXTRA_STREAM, shareUri);

        // Started from the application context, which is why NEW_TASK is set above.
        getApplication().startActivity(shareIntent);
        Analytics.share.event(shareTarget.appName, sticker.catalogId, null);
        Analytics.keyboard.event("share", sticker.catalogId, null);
    }

    public void viewStickerInApp(String stickerId) {
        // Logs the preview event, then opens the app's view action with this sticker's id.
        Analytics.keyboard.event("previewSticker", stickerId, null);
        launchApp(ACTION_VIEW, stickerId);
    }
}

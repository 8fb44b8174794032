/*
 * Tests the sticker pickers that Messenger opens: PickActivity lists the player's stickers in a
 * grid and either replies at once with a saved file or launches the app to make one, and
 * LegacyPickActivity launches the app straight away and relays its outcome. writeStickers lays out
 * a player file, thumbnails and saved files with set modification times; the app side is a
 * separate AirHost whose finishShareToMessenger or cancelShareToMessenger hands the outcome back.
 * The EventBus holds a pending outcome until the picker comes back to the front. AsyncTasks run
 * inline so loading completes within each test.
 */
package meez.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.ImageView;

import com.adobe.fre.FREObject;
import com.ixvirex.sticker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import meez.facebook.shim.EventBus;
import meez.sticker.StickerResource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {

    /**
     * Player id 42 and avatar etag e1 choose which thumbnails belong to the grid.
     */
    static final String PLAYER = "{\"id\":\"42\",\"profile\":{\"name\":\"Ann\",\"attributes\":{\"avatar.flags\":\"|a|\",\"avatar.etag\":\"e1\"}}}";

    private File saved;

    /** The player file, thumbnails of stickers 7, 8 and 9, and saved files of 7 (older) and 9 (newer, in three types). */
    public static File writeStickers() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "player.json").toPath(), PLAYER.getBytes());
        // Thumbnails live under the data folder at files/stickerThumbnails, and saved stickers
        // under Pictures/meezstickers on external storage.
        File thumbs = new File(app.getApplicationInfo().dataDir, "files/stickerThumbnails");
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/meezstickers");
        thumbs.mkdirs();
        saved.mkdirs();
        // Of these five, 7_43_e1 is another player's and 7_42_e0 has an old etag, so the grid
        // shows only stickers 7, 8 and 9.
        for (String name : new String[]{"7_42_e1.png", "8_42_e1.png", "9_42_e1.png", "7_43_e1.png", "7_42_e0.png"}) {
            Files.write(new File(thumbs, name).toPath(), new byte[]{0});
        }
        // Saved files give the content types: 9 has gif, png and mp4, 7 only gif, and 8_43.gif is
        // player 43's, so sticker 8 has none.
        for (String name : new String[]{"7_42.gif", "9_42.gif", "9_42.png", "9_42.mp4", "8_43.gif"}) {
            Files.write(new File(saved, name).toPath(), new byte[]{1});
        }
        // 7's file is older than 9's, which puts 9 first in the grid; 8, with no saved file, comes
        // last.
        new File(saved, "7_42.gif").setLastModified(1000000000000L);
        for (String name : new String[]{"9_42.gif", "9_42.png", "9_42.mp4"}) {
            new File(saved, name).setLastModified(1500000000000L);
        }
        return saved;
    }

    /** The app's side of a pick: the Facebook extension, as the AIR app loads it. */
    private static AirHost app() throws Exception {
        // FileProvider keeps each authority's roots, but every test has a new data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A fresh host stands for the app that the picker launched.
        return new AirHost(Extension.class.getName());
    }

    /** The app saves the sticker under its files folder and finishes the share, which goes back. */
    private static void appFinishesShare(String name, String mediaType) throws Exception {
        AirHost app = app();
        File file = new File(app.activity.getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1});
        app.call("finishShareToMessenger", FREObject.newObject(file.getPath()), FREObject.newObject(mediaType));
        // Finishing the share closes the app's activity.
        assertTrue(app.activity.isFinishing());
    }

    /** The picker replied to Messenger with the FileProvider URI of the app's file, and its type. */
    private static void assertRepliedWith(Activity picker, String name, String mediaType) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent reply = shadowOf(picker).getResultIntent();
        // The reply points at the app's file through its FileProvider authority, not through a
        // file URI.
        assertEquals("content://com.ixvirex.sticker.fileprovider/files/" + name, reply.getDataString());
        assertEquals(mediaType, reply.getType());
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so the stickers load without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        saved = writeStickers();
    }

    private static GridView grid(Activity activity) {
        // Runs pending main-thread work first, so the grid reflects the finished load.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.gridView);
    }

    /** The sticker's catalog id and content types. */
    public static String item(GridView grid, int position) {
        StickerResource sticker = (StickerResource) grid.getAdapter().getItem(position);
        String[] types = sticker.getAvailableContentTypes();
        // Sorted so the comparison does not depend on the order the sticker gives its types.
        Arrays.sort(types);
        return sticker.catalogId + " " + Arrays.toString(types);
    }

    @Test
    public void showsThePlayersStickersNewestFirst() {
        Activity picker = Robolectric.buildActivity(PickActivity.class).setup().get();
        GridView grid = grid(picker);
        assertEquals(3, grid.getCount());
        assertEquals("9 [image/gif, image/png, video/mp4]", item(grid, 0));
        assertEquals("7 [image/gif]", item(grid, 1));
        assertEquals("8 []", item(grid, 2));
        // Stickers with a saved file draw plainly; sticker 8 has none and is drawn with a color
        // filter.
        assertNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getColorFilter());
        assertNotNull(((ImageView) grid.getAdapter().getView(2, null, grid)).getColorFilter());
    }

    @Test
    public void upArrowGoesBack() {
        PickActivity picker = Robolectric.buildActivity(PickActivity.class).setup().get();
        android.support.v7.widget.Toolbar toolbar = picker.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // Clicks the toolbar's navigation button, found as its ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(picker.isFinishing());
    }

    @Test
    public void withoutPlayerTheGridStaysEmpty() {
        // Without player.json no adapter is set at all.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "player.json").delete();
        GridView grid = grid(Robolectric.buildActivity(PickActivity.class).setup().get());
        assertNull(grid.getAdapter());
    }

    @Test
    public void pickingASavedStickerRepliesToMessenger() {
        Activity picker = Robolectric.buildActivity(PickActivity.class).setup().get();
        GridView grid = grid(picker);
        File gif = new File(saved, "7_42.gif");
        // Position 1 is sticker 7, saved as a gif.
        grid.performItemClick(null, 1, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent reply = shadowOf(picker).getResultIntent();
        // A saved sticker is answered directly with its file URI and type, without opening the
        // app.
        assertEquals(Uri.fromFile(gif), reply.getData());
        assertEquals("image/gif", reply.getType());
        // Picking touches the file, so its modification time moves past the old one.
        assertTrue(gif.lastModified() > 1000000000000L);
    }

    @Test
    public void pickingAnUnsavedStickerOpensTheAppAndTheReplyFollowsOnReturn() throws Exception {
        ActivityController<PickActivity> controller = Robolectric.buildActivity(PickActivity.class).setup();
        GridView grid = grid(controller.get());
        // Position 2 is sticker 8, which has no saved file, so the picker launches the app at
        // /preview/8 instead of replying.
        grid.performItemClick(null, 2, 2);

        Intent launch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PickActivity.ACTION_MESSENGER_PICK, launch.getAction());
        assertEquals("com.ixvirex.sticker.AppEntry", launch.getComponent().getClassName());
        assertEquals("/preview/8", new JSONObject(launch.getStringExtra("data")).getString("path"));

        // The app saved the sticker and finishes the share.
        appFinishesShare("8_42.png", "image/png");
        // The reply is sent only once the picker is back in front after the app finished the
        // share.
        controller.pause().stop().restart().start().resume();
        assertRepliedWith(controller.get(), "8_42.png", "image/png");
    }

    @Test
    public void returningWithoutResultReloadsTheGrid() throws Exception {
        ActivityController<PickActivity> controller = Robolectric.buildActivity(PickActivity.class).setup();
        GridView grid = grid(controller.get());
        grid.performItemClick(null, 2, 2);
        // A gif for 8 appears while the app is in front, as if it had been saved there.
        Files.write(new File(saved, "8_42.gif").toPath(), new byte[]{1});

        // Coming back with no finished share leaves the picker open and reloads the grid; 8 now
        // has the newest file and moves to position 0.
        controller.pause().stop().restart().start().resume();
        grid(controller.get());
        assertFalse(controller.get().isFinishing());
        assertEquals("8 [image/gif]", item(grid, 0));
    }

    @Test
    public void legacyPickerRelaysTheAppsResult() throws Exception {
        // Runs once with the relay kept alive and once with it destroyed and recreated from saved
        // state.
        for (boolean recreated : new boolean[]{false, true}) {
            ActivityController<LegacyPickActivity> controller = Robolectric.buildActivity(LegacyPickActivity.class).setup();
            // The legacy picker launches the app as soon as it is created.
            Intent launch = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(LegacyPickActivity.ACTION_MESSENGER_PICK, launch.getAction());
            assertEquals("com.ixvirex.sticker.AppEntry", launch.getComponent().getClassName());
            controller.pause().stop();
            Bundle saved = new Bundle();
            if (recreated) {
                // Android destroys the relay while the app is in front, and creates it again on return
                controller.saveInstanceState(saved).destroy();
            }

            appFinishesShare("7_42.gif", "image/gif");
            if (recreated) {
                // The relay rebuilt from the saved bundle must still deliver the app's result.
                controller = Robolectric.buildActivity(LegacyPickActivity.class).setup(saved);
            } else {
                controller.restart().start();
            }
            // On return the relay does not launch the app a second time; it replies and finishes.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            assertRepliedWith(controller.get(), "7_42.gif", "image/gif");
        }
    }

    @Test
    public void legacyPickerFinishesWithoutReplyOnCancelOrNothing() throws Exception {
        AirHost app = app();
        // A cancel and no answer at all both end the picker without a reply; the cancel stays
        // pending until the picker returns and is consumed then.
        for (boolean cancel : new boolean[]{true, false}) {
            ActivityController<LegacyPickActivity> controller = Robolectric.buildActivity(LegacyPickActivity.class).setup();
            if (cancel) {
                app.call("cancelShareToMessenger");
                assertTrue(app.activity.isFinishing());
                assertTrue(EventBus.get().hasPending());
            }
            controller.pause().stop().restart().start();
            assertTrue(controller.get().isFinishing());
            assertNull(shadowOf(controller.get()).getResultIntent());
            assertFalse(EventBus.get().hasPending());
        }
    }

    @Test
    public void analyticsGoToGoogleWhenATrackerIsSet() throws Exception {
        // Without a tracker id the picker's started event reaches only the debug log.
        Robolectric.buildActivity(LegacyPickActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("GAV2").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("[DebugAnalytics]").stream().anyMatch(log -> log.msg.contains("messengerPick/started")));

        // Putting a tracker id into the app's metadata sends the next picker's events to the GAV2
        // log.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ixvirex.sticker").applicationInfo.metaData.putString("meez.google.trackerId", "UA-1-1");
        Robolectric.buildActivity(PickActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("GAV2").stream().anyMatch(log -> log.msg.contains("eventAction=started")));
    }
}

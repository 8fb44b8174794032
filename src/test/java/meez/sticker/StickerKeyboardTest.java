/*
 * Exercises the sticker keyboard input method service under Robolectric: which editor packages it
 * serves, what its grid of the player's stickers shows, and which intents taps and buttons start.
 * Each test builds the service and creates its input view, then simulates an editor starting
 * input. Sticker files come from PickActivityTest.writeStickers. The last test ties the keyboard
 * to the extension: starting input writes the "keyboard" preferences that turn getExtensionState
 * to USED.
 */
package meez.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import com.adobe.fre.FREObject;
import com.ixvirex.sticker.R;

import java.io.File;

import meez.facebook.PickActivityTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class StickerKeyboardTest {

    private StickerKeyboard keyboard;
    private View view;

    @Before
    public void setUp() {
        // Set before the service is built, this runs AsyncTask work on the calling thread, so
        // loading finishes within startInput's looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The service is built as the class that StickerExtensionTest.KEYBOARD names, and held
        // through its StickerKeyboard type.
        keyboard = Robolectric.buildService(meez.app.stickers.Keyboard.class).create().get();
        view = keyboard.onCreateInputView();
    }

    /** The editor of this app starts input, as the system does it. */
    private GridView startInput(String editorPackage) {
        EditorInfo editor = new EditorInfo();
        editor.packageName = editorPackage;
        // onStartInputView is called directly here, so the service's current editor info is set by
        // reflection first. Code that reads it then sees the same package as the editor passed in.
        ReflectionHelpers.setField(keyboard, "mInputEditorInfo", editor);
        keyboard.onStartInputView(editor, false);
        // Idling the main looper lets posted UI updates land before the grid and views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return view.findViewById(R.id.gridView);
    }

    /**
     * Activities are started through the application context, so the application's shadow records
     * them. Each call consumes one intent.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsThePlayersStickersForSupportedApps() throws Exception {
        PickActivityTest.writeStickers();
        GridView grid = startInput("com.whatsapp");
        assertEquals(View.GONE, view.findViewById(R.id.notSupportedBlocker).getVisibility());
        // The fixture yields three grid items, and the first prints as catalog id 9 with its three
        // media types.
        assertEquals(3, grid.getCount());
        assertEquals("9 [image/gif, image/png, video/mp4]", PickActivityTest.item(grid, 0));
        assertEquals(View.GONE, view.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void withoutStickersShowsTheAddButton() {
        GridView grid = startInput("com.whatsapp");
        // With no sticker files the grid is empty and hidden, and the empty view with the add
        // button shows instead.
        assertEquals(0, grid.getCount());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void blocksUnsupportedApps() {
        // An editor package outside the supported set shows the blocker.
        startInput("com.example.notes");
        assertEquals(View.VISIBLE, view.findViewById(R.id.notSupportedBlocker).getVisibility());
    }

    @Test
    public void tappingASavedStickerSharesTheTargetsPreferredType() throws Exception {
        File saved = PickActivityTest.writeStickers();
        // Each row holds the editor package, the MIME type expected for it and the saved file of
        // sticker 9 in that type. The two targets pick different types for the same sticker.
        String[][] cases = {{"com.whatsapp", "video/mp4", "9_42.mp4"}, {"com.snapchat.android", "image/gif", "9_42.gif"}};
        for (String[] expected : cases) {
            File file = new File(saved, expected[2]);
            startInput(expected[0]).performItemClick(null, 0, 0);
            Intent share = started();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected[0], share.getPackage());
            assertEquals(expected[1], share.getType());
            // The share targets the editor's own package and points at the saved file by a file
            // URI.
            assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
            // The file's modification time must pass a fixed bound in epoch milliseconds, so the
            // tap touches the file.
            assertTrue(file.lastModified() > 1500000000000L);
        }
    }

    @Test
    public void unsavedStickerAndButtonsOpenTheApp() throws Exception {
        PickActivityTest.writeStickers();
        // Position 2 is a sticker with no saved files. Tapping it opens the app's entry activity,
        // with a preview path and the target app's name in the data JSON, instead of sharing.
        startInput("com.whatsapp").performItemClick(null, 2, 2);
        Intent preview = started();
        assertEquals("meez.stickers.keyboard.action.VIEW", preview.getAction());
        assertEquals("com.ixvirex.sticker.AppEntry", preview.getComponent().getClassName());
        JSONObject data = new JSONObject(preview.getStringExtra("data"));
        assertEquals("/preview/8 WhatsApp", data.getString("path") + " " + data.getString("targetApp"));

        // Both buttons open the app too; the add button uses the VIEW action but sends no data
        // extra.
        view.findViewById(R.id.editAvatar).performClick();
        assertEquals("meez.stickers.keyboard.action.EDIT_AVATAR", started().getAction());
        view.findViewById(R.id.empty_add_button).performClick();
        Intent add = started();
        assertEquals("meez.stickers.keyboard.action.VIEW", add.getAction());
        assertNull(add.getStringExtra("data"));
    }

    @Test
    public void eachInputStartIsRecordedAndMakesTheExtensionReportUsed() throws Exception {
        // The host exists and the keyboard is enabled before input starts, so the first state read
        // is ENABLED.
        AirHost air = new AirHost(Extension.class.getName());
        StickerExtensionTest.enableKeyboard(true);
        FREObject[] args = {FREObject.newObject(StickerExtensionTest.KEYBOARD), FREObject.newObject("1.0")};
        assertEquals("ENABLED", air.call("getExtensionState", args).getAsString());

        // Even an unsupported editor counts. Starting input records version "1.0" and a nonzero
        // time, and the state becomes USED.
        startInput("com.example.notes");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("keyboard", 0);
        assertEquals("1.0", prefs.getString("lastAccessedVersion", null));
        assertFalse(prefs.getLong("lastAccessedTime", 0) == 0);
        assertEquals("USED", air.call("getExtensionState", args).getAsString());
    }
}

/*
 * Exercises the share-media extension's isAppInstalled, share and save functions through an
 * AirHost that loads the extension class, checking the intents, copied files, scanner broadcasts
 * and events each call produces. setUp writes a small file into the cache folder and installs a
 * com.whatsapp package in the shadow package manager, and the tests rely on both. The call helper
 * passes two strings and a boolean, which fits share (target package, file path, movie flag) and
 * save (file path, album name, movie flag).
 */
package com.ixvirex.sharemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.adobe.fre.FREObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class ShareMediaExtensionTest {

    private AirHost air;
    private File media;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so the events list starts empty in each test.
        air = new AirHost(Extension.class.getName());
        media = new File(air.activity.getCacheDir(), "sticker.gif");
        // The copies made by save are compared byte for byte with this content.
        Files.write(media.toPath(), "GIF89a-data".getBytes());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // isAppInstalled answers true only for a package present in the package manager, so this
        // is the one known app.
        shadowOf(air.activity.getPackageManager()).installPackage(whatsapp);
    }

    private FREObject call(String name, String a, String b, boolean isMovie) {
        return air.call(name, FREObject.newObject(a), FREObject.newObject(b), FREObject.newObject(isMovie));
    }

    @Test
    public void tellsWhetherAnAppIsInstalled() {
        assertTrue(air.call("isAppInstalled", FREObject.newObject("com.whatsapp")).getAsBool());
        assertFalse(air.call("isAppInstalled", FREObject.newObject("com.example.none")).getAsBool());
    }

    @Test
    public void sharesToAnAppAndReportsItsResult() {
        assertTrue(call("share", "com.whatsapp", media.getPath(), false).getAsBool());

        ShadowActivity.IntentForResult started = shadowOf(air.activity).peekNextStartedActivityForResult();
        // Share starts its activity under request code 9292, and only a result under that code
        // finishes the share, as the code-1 result below shows.
        assertEquals(9292, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("com.whatsapp", started.intent.getPackage());
        // Android answers a result request started in a new task with an immediate cancel
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("image/*", started.intent.getType());
        assertEquals(Uri.fromFile(media), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));

        // A result under request code 1 is not the share's, so no event is raised.
        air.wrapper.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(air.events.isEmpty());
        // Even a cancelled result produces shareComplete.
        air.result(Activity.RESULT_CANCELED, null);
        assertEquals("shareComplete", air.events.get(0).code);

        call("share", "com.whatsapp", media.getPath(), true);
        assertEquals("video/*", shadowOf(air.activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void shareErrors() {
        // Each failure returns null and queues a shareError event whose text is 500 and a message;
        // the missing-file message ends with the path.
        assertNull(call("share", "com.whatsapp", "/no/such.gif", false));
        assertNull(call("share", "", media.getPath(), false));
        assertEquals("shareError \"500:File not found or unreadable (/no/such.gif)\"", air.events.get(0).toString());
        assertEquals("shareError \"500:Invalid package name\"", air.events.get(1).toString());
        // Neither failed share starts an activity.
        assertNull(shadowOf(air.activity).getNextStartedActivityForResult());
    }

    @Test
    public void savesIntoAnAlbumAndScansTheCopy() throws Exception {
        // Both public media folders are created before any save runs.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        pictures.mkdirs();
        movies.mkdirs();

        assertTrue(call("save", media.getPath(), "party", false).getAsBool());
        // An empty album name falls back to the meezstickers folder, as the second expected path
        // shows.
        call("save", media.getPath(), "", false);
        // The movie flag sends this copy under Movies instead of Pictures.
        call("save", media.getPath(), "clips", true);

        for (File copy : new File[]{new File(pictures, "party/sticker.gif"), new File(pictures, "meezstickers/sticker.gif"), new File(movies, "clips/sticker.gif")}) {
            assertEquals("GIF89a-data", new String(Files.readAllBytes(copy.toPath())));
        }
        List<Intent> broadcasts = shadowOf(air.activity.getApplication()).getBroadcastIntents();
        // Each copy is announced with a media-scanner broadcast carrying its file URI, and the
        // first one belongs to the party save.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(new File(pictures, "party/sticker.gif")), broadcasts.get(0).getData());
        // One saveComplete per successful save, three in all.
        assertEquals(3, air.events.stream().filter(e -> e.code.equals("saveComplete")).count());
    }

    @Test
    public void saveErrorsAndDisposal() {
        assertNull(call("save", "/no/such.gif", "party", false));
        assertEquals("saveError \"500:File not found or unreadable (/no/such.gif)\"", air.events.get(0).toString());

        // After the context is disposed a failing save raises no event, so the count stays at the
        // one error raised before.
        air.context.dispose();
        call("save", "/no/such.gif", "party", false);
        assertEquals(1, air.events.size());
    }
}

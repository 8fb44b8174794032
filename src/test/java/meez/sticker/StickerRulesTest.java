/*
 * Plain JUnit tests without Robolectric for the pure rules. They cover reading player JSON from
 * Gson's JsonReader, deriving catalog ids and media types from sticker file names, and matching
 * thumbnail names. They also cover indexing saved stickers by catalog id and picking a share
 * target's content type. Files for the index test live in a TemporaryFolder that is cleared after
 * each test.
 */
package meez.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import meez.player.JSONPlayerParser;
import meez.player.PlayerInfo;
import meez.sticker.model.ShareTarget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StickerRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playerParserReadsIdNameAndAttributesSkippingOtherKeys() throws Exception {
        // The unknown "v" key and its nested array and object are skipped. The numeric id still
        // reads as "42", and name and gender come from inside profile and its attributes.
        PlayerInfo player = JSONPlayerParser.parsePlayerInfo(new JsonReader(new StringReader(
                "{\"v\":[1,{\"x\":2}],\"id\":42,\"profile\":{\"age\":3,\"name\":\"Ann\",\"attributes\":"
                        + "{\"avatar.gender\":\"f\",\"avatar.flags\":\"|a||b|a\"}}}")));
        assertEquals("42 Ann f", player.id + " " + player.displayName + " " + player.gender);
        // The flags text "|a||b|a" yields flags a and b. Empty segments and the repeated a are
        // dropped, leaving two entries, and matching is case-sensitive.
        assertTrue(player.isFlagSet("a") && player.isFlagSet("b"));
        assertFalse(player.isFlagSet("") || player.isFlagSet("A"));
        assertEquals(2, player.getFlags().split("\\|").length);
    }

    @Test(expected = NullPointerException.class)
    public void playerWithoutFlagsIsRefused() throws Exception {
        // An attributes object without "avatar.flags" makes parsing end in a NullPointerException.
        JSONPlayerParser.parsePlayerInfo(new JsonReader(new StringReader("{\"id\":\"1\",\"profile\":{\"attributes\":{}}}")));
    }

    @Test
    public void collectionFileNames() throws Exception {
        // The catalog id is the name up to the first underscore, or up to the extension when there
        // is none. The media type follows the extension, and an unknown one such as jpg gives
        // null.
        assertEquals("123", StickerCollectionHelper.getCatalogId(new File("/x/123_42.gif")));
        assertEquals("123", StickerCollectionHelper.getCatalogId(new File("123.png")));
        assertEquals("video/mp4", StickerCollectionHelper.getMediaType(new File("1_2.mp4")));
        assertEquals("image/gif", StickerCollectionHelper.getMediaType(new File("1_2.gif")));
        assertNull(StickerCollectionHelper.getMediaType(new File("1_2.jpg")));

        // The version is matched literally, so "4.2" does not match "402". Group 1 captures the
        // catalog id.
        Matcher thumb = StickerCollectionHelper.getStickerThumbnailPattern("4.2", "e1").matcher("77_4.2_e1.png");
        assertTrue(thumb.matches());
        assertEquals("77", thumb.group(1));
        assertFalse(StickerCollectionHelper.getStickerThumbnailPattern("4.2", "e1").matcher("77_402_e1.png").matches());

        // Only names with second part 42 and a known media type land in the index, giving catalog
        // 7 both of its files and catalog 8 only its png. A directory that does not exist yields
        // an empty map.
        for (String name : new String[]{"7_42.gif", "7_42.mp4", "8_42.png", "8_43.png", "9_42.txt", "x_42_e1.png"}) {
            Files.write(new File(tmp.getRoot(), name).toPath(), new byte[0]);
        }
        Map<String, List<File>> index = StickerCollectionHelper.getSavedStickerIndex(tmp.getRoot(), "42");
        assertEquals(Arrays.asList("7", "8"), index.keySet().stream().sorted().toList());
        assertEquals(2, index.get("7").size());
        assertTrue(StickerCollectionHelper.getSavedStickerIndex(new File(tmp.getRoot(), "none"), "42").isEmpty());
    }

    @Test
    public void targetPrefersItsOwnOrderAmongTheStickersTypes() {
        // The target's own list order decides, not the order of the sticker's types: gif wins
        // although png comes first. Without gif, mp4 is chosen, and with no shared type the result
        // is null.
        ShareTarget line = new ShareTarget("Line", "jp.naver.line.android", Arrays.asList("image/gif", "video/mp4", "image/png"));
        assertEquals("image/gif", line.getPreferredContentType(new String[]{"image/png", "video/mp4", "image/gif"}));
        assertEquals("video/mp4", line.getPreferredContentType(new String[]{"image/png", "video/mp4"}));
        assertNull(line.getPreferredContentType(new String[]{"image/webp"}));
    }
}

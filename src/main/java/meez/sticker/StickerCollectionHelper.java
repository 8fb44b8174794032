package meez.sticker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File names of the sticker collection: a saved sticker is "<catalogId>_<playerId>.<gif|png|mp4>"
 * in the saved-stickers folder, a thumbnail "<catalogId>_<playerId>_<etag>.png" in the thumbnails
 * folder.
 */
public class StickerCollectionHelper {

    /**
     * The name up to its first '_', or up to its extension when it has none.
     */
    public static String getCatalogId(File file) {
        String name = file.getName();
        int end = name.indexOf('_');
        if (end < 0) {
            end = name.lastIndexOf('.');
        }
        return (end < 0) ? name : name.substring(0, end);
    }

    /**
     * Maps each catalog id to the player's saved files of that sticker; empty when there are none.
     */
    public static Map<String, List<File>> getSavedStickerIndex(File dir, String playerId) {
        Map<String, List<File>> index = new HashMap<String, List<File>>();
        Pattern pattern = Pattern.compile("([^_]+)_" + Pattern.quote(playerId) + "\\.(gif|png|mp4)");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher matcher = pattern.matcher(file.getName());
                if (matcher.matches()) {
                    List<File> saved = index.get(matcher.group(1));
                    if (saved == null) {
                        index.put(matcher.group(1), saved = new ArrayList<File>());
                    }
                    saved.add(file);
                }
            }
        }
        return index;
    }

    /**
     * Matches the player's thumbnail names for this avatar etag; group 1 is the catalog id.
     */
    public static Pattern getStickerThumbnailPattern(String playerId, String etag) {
        return Pattern.compile("([^_]+)_" + Pattern.quote(playerId) + "_" + Pattern.quote(etag) + "\\.png");
    }

    /**
     * image/gif, image/png or video/mp4 by the file's extension; null for any other.
     */
    public static String getMediaType(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (extension.equals("gif")) {
            return "image/gif";
        } else if (extension.equals("png")) {
            return "image/png";
        } else if (extension.equals("mp4")) {
            return "video/mp4";
        }
        return null;
    }
}

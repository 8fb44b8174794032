/*
 * Holds one sticker's catalog id and its files keyed by content type. StickerKeyboard reads the
 * keys to choose what to share, and previews instead when no file was added.
 */
package meez.sticker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StickerResource {
    public final String catalogId;
    public Map<String, File> resources;
    public File thumbnailRes;

    public StickerResource(String catalogId) {
        this.catalogId = catalogId;
        this.resources = new HashMap<String, File>();
    }

    public void addResourceFile(File file, String contentType) {
        // A second file with the same content type replaces the first.
        resources.put(contentType, file);
    }

    public String[] getAvailableContentTypes() {
        return resources.keySet().toArray(new String[0]);
    }

    public File getResourceFile(String contentType) {
        return resources.get(contentType);
    }

    public boolean hasAvailable() {
        return resources.size() > 0;
    }

    @Override
    public String toString() {
        return "Sticker(" + catalogId + ", " + resources.keySet().toString() + ")";
    }
}

/*
 * Reads a player document with a Gson streaming reader, taking the top-level "id" and, inside the
 * "profile" object, "name" and the "attributes" map; every other key is skipped. Missing keys
 * leave the matching value null, and a repeated key keeps its last value. The reader must sit
 * before the opening brace of the top-level object.
 */
package meez.player;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JSONPlayerParser {

    public static PlayerInfo parsePlayerInfo(JsonReader reader) throws IOException {
        String id = null;
        String displayName = null;
        Map<String, String> attribs = null;

        reader.beginObject();
        while (reader.hasNext()) {

            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextString();
            } else if (name.equals("profile")) {
                reader.beginObject();

                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("name")) {
                        displayName = reader.nextString();
                    } else if (name.equals("attributes")) {
                        // Without an attributes key, attribs stays null and is passed on to
                        // PlayerInfo as null.
                        attribs = readAttributes(reader);
                    } else {
                        // skipValue skips nested objects and arrays whole.
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return new PlayerInfo(id, displayName, attribs);
    }

    private static Map<String, String> readAttributes(JsonReader reader) throws IOException {

        Map<String, String> attribs = new HashMap<String, String>();

        reader.beginObject();
        while (reader.hasNext()) {
            // Values must be strings or numbers, which nextString returns as text; other kinds
            // throw. A repeated name overwrites the earlier value.
            attribs.put(reader.nextName(), reader.nextString());
        }
        reader.endObject();

        return attribs;
    }

}

/*
 * Holds a player's id, display name, gender and raw attribute map, and turns the '|'-separated
 * "avatar.flags" attribute into a set for lookups. The constructor expects the map to be non-null
 * and to contain "avatar.flags"; getFlags and toString rebuild the list from that set.
 */
package meez.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Player information loaded from Meez player file.
 */
public class PlayerInfo {

    public String id;
    public String displayName;
    public String gender;
    public Map<String, String> attribs;

    // The 'avatar.flags' attribute is a '|'-separated list, e.g. "foo|bar".

    public PlayerInfo(String id, String displayName, Map<String, String> attribs) {

        this.id = id;
        this.displayName = displayName;
        // gender is null when the map lacks avatar.gender.
        this.gender = attribs.get("avatar.gender");
        this.attribs = attribs;

        this.flags = new HashMap<String, String>();
        // The pipe is escaped because split takes a regex; e.g. "foo||bar|foo" splits to foo, "",
        // bar, foo, the empty part is dropped and the duplicate foo collapses, leaving foo and
        // bar.
        String[] flagParts = attribs.get("avatar.flags").split("\\|");
        for (int i = 0; i < flagParts.length; i++) {
            if (!flagParts[i].equals("")) {
                flags.put(flagParts[i], flagParts[i]);
            }
        }
    }

    public String getFlags() {
        // Produce delimited list of flags separated by '|'.
        String s = "";
        String delim = "";
        // Order follows HashMap iteration, not the original attribute order.
        for (String key : flags.keySet()) {
            s += delim + key;
            delim = "|";
        }
        return s;
    }

    public boolean isFlagSet(String flag) {
        // Each flag maps to itself, so a non-null lookup means the flag is present.
        return flags.get(flag) != null;
    }

    @Override
    public String toString() {
        return "Player(" +
            "id=" + this.id +
            ",name='" + this.displayName + "'" +
            ",gender=" + this.gender +
            ",flags=" + this.getFlags() +
            ")";
    }

    /**
     * Set of flag names stored as a map from name to the same name; filled once in the
     * constructor.
     */
    private Map<String, String> flags;
}

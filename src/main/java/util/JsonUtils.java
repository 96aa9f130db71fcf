/*
 * Stateless JSON helper; a present non-string value comes back as its text, so 5 gives "5".
 */
package util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns the value of the key as a string, or null when the key is missing.
     */
    public static String getString(JSONObject json, String key) {
        return json.has(key) ? json.optString(key) : null;
    }
}

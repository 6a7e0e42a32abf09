/*
 * Holds error messages keyed either by a bare code or by "code,description", with "*" as a
 * wildcard on either side.
 */
package app.error;

import java.util.Map;

public class ErrorMessageTable {
    public final Map<String, String> messages;

    public ErrorMessageTable(Map<String, String> messages) {
        if (messages == null) throw new NullPointerException();
        this.messages = messages;
    }

    public static String composeKey(String code, String descriptionId) {
        return code + "," + descriptionId;
    }

    /**
     * Tries keys from most to least specific and returns null if none match. Example: code "404"
     * with description "x" tries "404", "404,x", "404,*", "*,x", then "*,*".
     */
    public String lookup(String code, String descriptionId) {
        String message = messages.get(code);
        if (message == null) {
            String key = composeKey(code, descriptionId);
            message = messages.get(key);
        }

        if (message == null) {
            message = messages.get(composeKey(code, "*"));
        }
        if (message == null) {
            message = messages.get(composeKey("*", descriptionId));
        }
        if (message == null) {
            message = messages.get(composeKey("*", "*"));
        }

        return message;
    }
}

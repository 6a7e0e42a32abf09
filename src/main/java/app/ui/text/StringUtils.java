package app.ui.text;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    /**
     * Parses the leading digits of the trimmed string, or returns the default value.
     */
    public static int parseLeadingInt(String s, int defaultValue) {
        // Null, blank and digit-less input all give the default, e.g. "12ab" gives 12, "ab" gives
        // the default.
        if (s == null) return defaultValue;
        s = s.trim();
        int count = s.length();
        if (count == 0) return defaultValue;
        try {
            for (int i = 0; i < count; i++) {
                if (!Character.isDigit(s.charAt(i))) {
                    // At i == 0 the substring is empty and parseInt throws, which the catch turns
                    // into the default.
                    return Integer.parseInt(s.substring(0, i));
                }
            }
            // All digits; a value beyond int range, e.g. "9999999999", overflows and falls back to
            // the default.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The id that a notification about the item with this id (an agent) is posted and cancelled
     * under.
     */
    public static int toNotificationId(String id) {
        return id.hashCode();
    }

    public static int parseIntOrZero(String s) {
        return parseLeadingInt(s, 0);
    }

    public static String toUtf8String(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch cannot run.
            throw new AssertionError(ex);
        }
    }

}

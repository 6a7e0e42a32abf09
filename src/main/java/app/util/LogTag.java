package app.util;

/**
 * Builds debug-log messages.
 */
public class LogTag {

    public static StringBuilder start(String prefix) {
        return new StringBuilder(prefix);
    }

    /** Appends the instance id and the suffix. */
    public static String format(StringBuilder sb, int id, String suffix) {
        return sb.append(id).append(suffix).toString();
    }
}

/*
 * Checked exception that SchemeParser throws for a null or malformed scheme definition.
 */
package app.seatmap;

public class SchemeException extends Exception {
    public SchemeException(Throwable cause) {
        super(cause);
    }

    public SchemeException(String detailMessage, Throwable e) {
        super(detailMessage, e);
    }
}

/*
 * An unchecked wrapper, so callers need not declare date parse failures.
 */
package app.time;

public class DateParseException extends RuntimeException {
    public DateParseException(Throwable cause) {
        super(cause);
    }
}

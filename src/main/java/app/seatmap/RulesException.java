/*
 * Checked exception that RulesParser throws when a rules definition is null or its JSON is
 * malformed.
 */
package app.seatmap;

public class RulesException extends Exception {
    public RulesException(String message) {
        super(message);
    }

    public RulesException(String message, Throwable cause) {
        super(message, cause);
    }

    public RulesException(Throwable cause) {
        super(cause);
    }
}

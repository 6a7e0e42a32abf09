/*
 * Unchecked exception that carries a checked failure, such as an SQLException, as its cause.
 */
package app.db;

public class DatabaseException extends RuntimeException {
    public DatabaseException(Throwable t) {
        super(t);
    }
}

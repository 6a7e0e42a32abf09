/*
 * Wraps any throwable in an unchecked exception that keeps it as the cause.
 */
package app.exception;

public class WrappedException extends RuntimeException {

    public WrappedException(final Throwable throwable) {
        super(throwable);
    }

}

/*
 * Declares an unchecked exception that carries no message or cause of its own.
 */
package app.exception;

public class FailureException extends RuntimeException {

}

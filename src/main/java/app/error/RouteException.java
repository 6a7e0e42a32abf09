/*
 * Unchecked exception that only passes its detail message to RuntimeException.
 */
package app.error;

public class RouteException extends RuntimeException {

    public RouteException(String detailMessage) {
        super(detailMessage);
    }
}

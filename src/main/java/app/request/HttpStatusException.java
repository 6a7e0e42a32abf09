/*
 * IOException that carries an HTTP status code and appends it to toString; with no message, a 404
 * prints as "app.request.HttpStatusException (404)".
 */
package app.request;

import java.io.IOException;

public class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + statusCode + ")";
    }
}

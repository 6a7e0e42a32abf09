/*
 * Opens a GET request for a URI and returns its body as a stream, throwing HttpStatusException for
 * any status other than 200. The fixed useApacheClient flag picks the branch in the constructor,
 * openStream and disconnect. Because the flag is false, HttpURLConnection is the branch that runs.
 * Each openStream call closes the previous connection and keeps the new one in a field. The caller
 * reads the returned stream and then calls disconnect to release that connection.
 */
package app.network;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import app.request.HttpStatusException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ua.com.telbevio.app.TelbevioApplication;

public class HttpClientWrapper {

    public final int connectTimeout;
    public final int readTimeout;
    public final String userAgent;
    /**
     * Because this is fixed to false, the constructor leaves apacheClient null and every method
     * takes the HttpURLConnection branch.
     */
    public final boolean useApacheClient = false;
    public final HttpClient apacheClient;
    /**
     * The connection from the latest openStream call that reached its end. The next call replaces
     * it and disconnect closes it.
     */
    public HttpURLConnection connection;

    /**
     * The single timeout value, in milliseconds, sets both the connect and the read limit, and on
     * the Apache branch the connection and socket limits.
     */
    public HttpClientWrapper(final int timeout) {
        connectTimeout = timeout;
        readTimeout = timeout;
        userAgent = "TicketClient/Android";

        HttpClient client = null;

        if (useApacheClient) {
            client = AndroidHttpClient.newInstance("TicketClient/Android", TelbevioApplication.instance);
            final HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
        }

        apacheClient = client;
    }

    public void disconnect() {
        if (useApacheClient) {
            if (apacheClient == null) {
                return;
            }

            // AndroidHttpClient releases its resources through its own close method. Any other
            // HttpClient is stopped by shutting down its connection manager.
            if (apacheClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient) apacheClient).close();
            } else {
                apacheClient.getConnectionManager().shutdown();
            }
        } else {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public InputStream openStream(final Uri uri) throws IOException {
        final String url = uri.toString();

        InputStream stream = null;
        // This local variable shadows the field and is copied into it only at the end of the
        // method.
        HttpURLConnection connection = null;

        if (useApacheClient) {
            final HttpGet request = new HttpGet(url);
            final HttpResponse response = apacheClient.execute(request);

            final HttpEntity entity = response.getEntity();
            final int statusCode = response.getStatusLine().getStatusCode();

            // The body check comes before the status check, so a response without a body raises
            // IOException whatever its status code.
            if (entity == null) {
                throw new IOException("entity is null" + " with status code " + statusCode + " for " + url);
            }

            if (statusCode != HttpStatus.SC_OK) {
                // Consuming the body before throwing releases the pooled connection back to the
                // Apache client.
                entity.consumeContent();

                final String format = String.format("received status code %d for %s", statusCode, url);
                throw new HttpStatusException(statusCode);
            }

            stream = entity.getContent();
        } else {
            // Only one connection is kept per wrapper, so a stream returned by an earlier call is
            // cut off once a new request starts.
            if (this.connection != null) {
                this.connection.disconnect();
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("User-Agent", userAgent);

            // getResponseCode sends the request and blocks until the status line arrives, bounded
            // by the connect and read timeouts.
            final int statusCode = connection.getResponseCode();

            // Only 200 counts as success; any other code, such as 204 or 404, is passed to
            // HttpStatusException.
            if (statusCode != HttpURLConnection.HTTP_OK) {

                final String format = String.format("received status code %d for %s", statusCode, url);
                throw new HttpStatusException(statusCode);
            }

            // The buffer cuts down on small reads from the connection; closing this stream closes
            // the connection's input stream.
            stream = new BufferedInputStream(connection.getInputStream());
        }

        this.connection = connection;

        return stream;
    }

}

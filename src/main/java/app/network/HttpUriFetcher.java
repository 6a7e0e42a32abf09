/*
 * Fetches the text of a URI without blocking, using AsyncHttpClient. load splits the encoded query
 * into parameter names, reads each decoded value back through Uri and sends the pairs as request
 * params against the URL with its query removed. The handler passes success or failure on to the
 * Guava FutureCallback. From request start until onFinish, the handler is held in the static
 * IN_FLIGHT set.
 */
package app.network;

import android.net.Uri;

import com.google.common.util.concurrent.FutureCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class HttpUriFetcher implements app.network.UriFetcher {

    public final Sentinel sentinel = new Sentinel();
    public final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Handlers of the requests in flight, until they finish: the client holds a handler weakly once
     * its request is done, so an answer still waiting for the main thread could be collected.
     */
    private static final Set<AsyncHttpResponseHandler> IN_FLIGHT = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    public HttpUriFetcher() {
        // Sets a 15000 ms timeout for every request this client makes.
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(-1, 0);
    }

    @Override
    public void load(final Uri uri, final FutureCallback<String> callback) {
        final RequestParams params = new RequestParams();

        // An opaque URI such as mailto:x has no hierarchical query, and Uri.getQueryParameter
        // throws on it, so it is rejected before any parsing.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException();
        }

        // collects the query parameter names in order of appearance
        final String encodedQuery = uri.getEncodedQuery();
        final Set<String> names;
        if (encodedQuery == null) {
            names = Collections.emptySet();
        } else {
            final Set<String> found = new LinkedHashSet<>();
            int start = 0;
            // Walks the query one '&'-separated pair at a time and keeps the text before '=' as
            // the decoded name. For example, "a=1&b&a=2" yields the names a and b, because the set
            // drops the repeated a.
            do {
                int end = encodedQuery.indexOf('&', start);
                if (end == -1) {
                    end = encodedQuery.length();
                }
                int separator = encodedQuery.indexOf('=', start);
                // An '=' past this pair's end belongs to a later pair, so the name runs up to the
                // '&'. In "b&c=3", end is 1 and '=' is at 3, so the name is "b".
                if (separator > end || separator == -1) {
                    separator = end;
                }
                found.add(Uri.decode(encodedQuery.substring(start, separator)));
                // Moving past the '&' ends the loop once start reaches the length, so "a=1&" stops
                // at start 4 without adding an empty name.
                start = end + 1;
            } while (start < encodedQuery.length());
            names = Collections.unmodifiableSet(found);
        }

        for (final String name : names) {
            // getQueryParameter returns only the first decoded value for a name, so "a=1&a=2"
            // sends a=1 alone.
            final String value = uri.getQueryParameter(name);
            if (name != null && value != null) {
                params.put(name, value);
            }
        }

        // the query is sent separately through the request params
        String url = uri.toString();
        // Cutting at the first '?' keeps the query from being sent twice, because the client
        // rebuilds it from params.
        final int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            url = url.substring(0, queryStart);
        }

        final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(final Throwable throwable, final String failedResponse) {
                callback.onFailure(throwable);
            }

            @Override
            public void onFinish() {
                // onFinish runs after either callback, so removing the handler here releases the
                // strong reference only once the result has been delivered.
                IN_FLIGHT.remove(this);
            }
        };

        // The handler is added before the request starts, so it is already held when any callback
        // could remove it.
        IN_FLIGHT.add(handler);
        client.get(url, params, handler);
    }

}

package app.network;

import android.net.Uri;

import c.c.a.f.a.a_2;
import c.e.a.a.e_2;
import c.e.a.a.f_2;
import c.e.a.a.h_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Issues a GET for a Uri and returns the body through the callback.
 */
public class HttpUriFetcher implements app.network.UriFetcher {

    public final Sentinel sentinel = new Sentinel();
    public final c.e.a.a.c_2 client = new c.e.a.a.c_2();

    /**
     * The one 15000 ms value is used for the pool wait, the socket read and the connect timeout.
     */
    public HttpUriFetcher() {
        client.b = 15000;
        final HttpParams httpParams = client.c.getParams();
        ConnManagerParams.setTimeout(httpParams, client.b);
        HttpConnectionParams.setSoTimeout(httpParams, client.b);
        HttpConnectionParams.setConnectionTimeout(httpParams, client.b);
        client.c.setHttpRequestRetryHandler(new h_2(-1, 0));
    }

    @Override
    public void load(final Uri uri, final a_2<String> callback) {
        final f_2 params = new f_2();

        // Opaque URIs such as "mailto:x" have no hierarchical query to parse, so they are
        // rejected.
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
            // Each '&'-separated segment yields the text before its first '=', or the whole
            // segment if it has none. For "a=1&b&c=2" that gives a, b, c.
            do {
                int end = encodedQuery.indexOf('&', start);
                if (end == -1) {
                    end = encodedQuery.length();
                }
                int separator = encodedQuery.indexOf('=', start);
                // An '=' found past the current '&' belongs to a later pair, so the name ends at
                // the '&'.
                if (separator > end || separator == -1) {
                    separator = end;
                }
                found.add(Uri.decode(encodedQuery.substring(start, separator)));
                start = end + 1;
            } while (start < encodedQuery.length());
            names = Collections.unmodifiableSet(found);
        }

        // A repeated name keeps only its first value because the set and getQueryParameter both
        // return one entry per name.
        for (final String name : names) {
            final String value = uri.getQueryParameter(name);
            if (name != null && value != null) {
                params.a.put(name, value);
            }
        }

        // the query is sent separately through the request params
        String url = uri.toString();
        // The query is cut off here and rebuilt below from the collected pairs, so it is not sent
        // twice.
        final int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            url = url.substring(0, queryStart);
        }

        final e_2 handler = new e_2() {
            @Override
            public void a(final String response) {
                callback.a(response);
            }

            @Override
            public void a(final Throwable throwable, final String failedResponse) {
                final String message = failedResponse + ", e: " + throwable;
                callback.a(throwable);
            }
        };

        final DefaultHttpClient httpClient = client.c;
        final HttpContext httpContext = client.d;
        // Spaces left in the path are escaped so that HttpGet accepts the URL.
        if (client.h) {
            url = url.replace(" ", "%20");
        }

        final List<BasicNameValuePair> pairs = new LinkedList<>();
        for (final Map.Entry<String, String> entry : params.a.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        pairs.addAll(params.a(null, params.d));

        final String query = URLEncodedUtils.format(pairs, "UTF-8");
        // The URL has no '?' after trimming, so the rebuilt query is appended with '?'.
        final String requestUrl = !url.contains("?") ? url + "?" + query : url + "&" + query;

        final HttpUriRequest request = new HttpGet(requestUrl);
        request.getAllHeaders();
        request.getURI();
        client.e.submit(new c.e.a.a.d_2(httpClient, httpContext, request, handler));
    }

}

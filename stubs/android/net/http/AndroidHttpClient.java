/*
 * Replacement of Android's AndroidHttpClient from the org.apache.http.legacy library, which the
 * Android jar here lacks: httpclient's DefaultHttpClient with a user agent, set up with the same
 * schemes as the app's own ApiRequest, and closed with close().
 */
package android.net.http;

import android.content.Context;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(SchemeRegistry registry, HttpParams params) {
        super(new ThreadSafeClientConnManager(params, registry), params);
    }

    /** Plain and TLS sockets on their usual ports, no redirects followed, a user agent. */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new AndroidHttpClient(registry, params);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}

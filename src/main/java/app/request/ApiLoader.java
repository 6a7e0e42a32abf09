/*
 * Loads an API result on a worker thread through the support AsyncTaskLoader and caches the last
 * result so a restarted loader can hand it back without a new request. Each background load
 * creates an HTTP client, lets the subclass fetch with it, and then closes it, so no client
 * outlives a single load.
 */
package app.request;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ApiLoader<T extends ApiResult<?>> extends AsyncTaskLoader<T> {
	public final Uri uri;
	public HttpClient httpClient;
	public T result;

	public ApiLoader(Context context, Uri uri) {
		super(context);
		this.uri = uri;
	}

	/* Runs on the UI thread */
	@Override public void onCanceled(T result) {
		cancelLoad();
		this.result = null;
	}

	/* Runs on the UI thread */
	@Override public void onReset() {
		result = null;
		cancelLoad();
	}

	/* Runs on the UI thread */
	@Override
	public void onStartLoading() {
		// A cached result is reused only while no content change is pending; otherwise a fresh
		// load is forced.
		if (result != null && !takeContentChanged()) {
			deliverResult(result);
			return;
		}
		forceLoad();
	}

	/* Runs on the UI thread */
	@Override
	public void onStopLoading() {
		cancelLoad();
	}

	/* Runs on a separate thread */
	@Override public T onLoadInBackground() {
		// The client must exist before super.onLoadInBackground runs, because subclasses read it
		// through getHttpClient during the load.
		if (httpClient == null) {
			httpClient = createHttpClient();
		}
		try {
			return super.onLoadInBackground();
		} finally {
			// Closing in finally also nulls the field, so the next load builds a new client even
			// after an error.
			closeHttpClient();
		}
	}

	/* Runs on the UI thread */
	@Override public void deliverResult(T result) {
		// The result is cached even when the loader is stopped, so onStartLoading can deliver it
		// once the loader starts again.
		this.result = result;
		if (isStarted()) {
			super.deliverResult(this.result);
		}
	}

	public HttpClient createHttpClient() {
		HttpClient client;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			client = AndroidHttpClient.newInstance("RailClient/Android", getContext());
		} else {
			client = new DefaultHttpClient();
		}
		HttpParams params = client.getParams();
		// Both timeouts come from the subclass in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, getConnectTimeout());
		HttpConnectionParams.setSoTimeout(params, getReadTimeout());
		return client;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public abstract int getConnectTimeout();

	public abstract int getReadTimeout();
	
    public Uri getUri() {
		return uri;
	}

	public void closeHttpClient() {
		if (httpClient != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && httpClient instanceof AndroidHttpClient) {
				((AndroidHttpClient) httpClient).close();
			} else {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Clearing the field after shutdown is what makes onLoadInBackground create a new client
		// next time.
		httpClient = null;
	}

}

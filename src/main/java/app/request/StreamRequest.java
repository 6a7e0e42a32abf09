/*
 * Performs a GET on the loader's URI and hands the response stream to the subclass's parseStream,
 * turning IO failures into the subclass's error result. It chooses between the Apache client
 * prepared by ApiLoader and a plain HttpURLConnection, and accepts only status 200 on either path.
 */
package app.request;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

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

public abstract class StreamRequest<T extends ApiResult<?>> extends ApiLoader<T> {
	public StreamRequest(Context context, Uri apiUri) {
		super(context, apiUri);
	}

	@Override public T loadInBackground() {
		String uri = getUri().toString();
		HttpURLConnection connection = null;
		try {
			InputStream inputStream;
			if (useApacheClient()) {
				// getHttpClient returns the client that ApiLoader.onLoadInBackground creates just
				// before this call, so calling loadInBackground on its own leaves it null.
				inputStream = fetchEntity(getHttpClient(), uri).getContent();
			} else {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				connection.setConnectTimeout(getConnectTimeout());
				connection.setReadTimeout(getReadTimeout());
				connection.setRequestProperty("User-Agent", "RailClient/Android");
				// Only a 200 status goes on to reading; any other code throws before the body is
				// touched.
				int statusCode = connection.getResponseCode();
				if (statusCode != 200) {
					String message = "received status code " + statusCode + " for " + uri;
					throw new HttpStatusException(statusCode);
				}
				inputStream = new BufferedInputStream(connection.getInputStream());
			}
			// parseStream must read the whole stream before returning, because the connection is
			// disconnected in the finally block right after.
			return parseStream(inputStream);
		} catch (IOException e) {
			return wrapError(e);
		} finally {
			// Only the HttpURLConnection path is closed here; the Apache client is closed by
			// ApiLoader after the load.
			if (connection != null) connection.disconnect();
		}
	}

	public final HttpEntity fetchEntity(HttpClient client, String uri) throws IOException {
		HttpGet get = new HttpGet(uri);
		HttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();
		if (entity == null) {
			throw new IOException("entity is null with status code " + statusCode + " for " + uri);
		}
		if (statusCode != HttpStatus.SC_OK) {
			// The error body is consumed before throwing so that its connection goes back to the
			// client's manager.
			entity.consumeContent();
			String message = "received status code " + statusCode + " for " + uri;
			throw new HttpStatusException(statusCode);
		}
		return entity;
	}

	public abstract T wrapError(Exception error);

	public abstract T parseStream(InputStream stream);

	public boolean useApacheClient() {
		// By default the Apache client is used only below FROYO, and subclasses may override this
		// choice.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}
}

/*
 * Sends a URL-encoded form POST with the given headers and an optional proxy, and turns the HTTP
 * reply into a GatewayResponse holding the body, status, Location and headers. Every exception is
 * caught and returned as an exception-only GatewayResponse, so loadInBackground returns instead of
 * throwing.
 */
package app.request;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.util.EntityUtils;

public class GatewayLoader extends ApiLoader {
	public final List<NameValuePair> formParams;
	public final Map<String, List<String>> headers;
	/**
	 * Read only inside loadInBackground, so it must be set before the load starts.
	 */
	public HttpHost proxy;

	/**
	 * In milliseconds; both timeout getters return it.
	 */
	public int timeout = 30000;

    public GatewayLoader(Context context, Uri uri, List<NameValuePair> formParams, Map<String, List<String>> headers) {
		super(context, uri);

		this.formParams = formParams;
		this.headers = headers;
	}

	public void setProxy(HttpHost proxy) {
		this.proxy = proxy;
	}

	@Override
	public Object loadInBackground() {
		try {
			HttpClient httpClient = getHttpClient();

			if (proxy != null) {
				// Set on the params of the client that getHttpClient returns.
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpPost httpPost = new HttpPost(getUri().toString());

			// Each value of a multi-valued header becomes its own header line; a null headers map
			// raises an exception that the catch below turns into an error response.
			for (String name : headers.keySet()) {
				for (String value : headers.get(name)) {
					httpPost.addHeader(name, value);
				}
			}

			// Form fields are percent-encoded as UTF-8 in the request body.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(formParams, "UTF-8");
			httpPost.setEntity(formEntity);

			// The handler reads the whole body into a string before execute returns.
			return httpClient.execute(httpPost, new ResponseParser());
		} catch (Exception e) {
			// This covers I/O failures, encoding errors and runtime exceptions, all returned in
			// the same wrapped form.
			return new GatewayResponse(e);
		}
	}

    @Override
	public int getConnectTimeout() {
		return timeout;
	}

    @Override
	public int getReadTimeout() {
		return timeout;
	}

	private static class ResponseParser implements ResponseHandler<GatewayResponse> {
		/**
		 * Maps a Header to its value, for building per-name value lists.
		 */
		public static final Function<Header, String> HEADER_VALUE = new Function<Header, String>() {
			public String apply(Header source) {
				return source.getValue();
			}
		};

		public ResponseParser() {
		}

		public GatewayResponse handleResponse(HttpResponse response) throws IOException {
			int status = response.getStatusLine().getStatusCode();

			// Only redirect-like statuses carry a meaningful Location header
			String location = null;
			// Any status of 300 or more is checked, including 4xx and 5xx, and only the first
			// Location header is kept.
			if (status >= 300) {
				Header[] locationHeader = response.getHeaders("Location");
				if (locationHeader != null && locationHeader.length != 0) {
					location = locationHeader[0].getValue();
				}
			}

			HttpEntity entity = response.getEntity();
			// A reply with no entity yields an empty body rather than null.
			String data = entity == null ? "" : EntityUtils.toString(entity);

			Map<String, List<String>> headers = Maps.newHashMap();

			for (Header header : response.getAllHeaders()) {
				// Repeated header names put the same full list again under the same key, so each
				// name ends up once with all its values. Lists.transform returns a lazy view over
				// the headers array.
				List<Header> values = Arrays.asList(response.getHeaders(header.getName()));
				headers.put(header.getName(), Lists.transform(values, HEADER_VALUE));
			}
			return new GatewayResponse(data, status, location, headers);
		}
	}
}

/*
 * Builds calls to the booking, user and payment services from an ApiEndpoint plus query
 * parameters, and returns each response body unchanged as a StringResult. The URI is fixed when
 * the request is constructed, with the key and language parameters first, then the endpoint's path
 * or action, then the caller's parameters. Every fetch goes through an Apache client built here,
 * which has its own connection manager, timeouts and user agent.
 */
package app.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.acra.ACRA;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import app.locale.Language;

public class ApiRequest extends StringRequest {
	/**
	 * Each endpoint pairs a path with a base URI and a style that decides how that path reaches
	 * the URI in buildUri.
	 */
	public enum ApiEndpoint implements Parcelable {
        SEARCH_TRAINS("search", ApiUrls.railApi, 2),
		TRAIN_CARS("train", ApiUrls.railApi, 2),
	    CAR_SEATS("car", ApiUrls.railApi, 2),
	    BOOK_TICKETS("reservation", ApiUrls.railApi, 2),
	    LIST_BOOKINGS("bookings_list", ApiUrls.railApi, 2),
	    BOOKING_PDF("booking_pdf", ApiUrls.railApi, 2),
	    SHOW_BOOKING("booking_show", ApiUrls.railApi, 2),
	    LOGIN_USER("signin", ApiUrls.userApi, 2),
	    LOGOUT_USER("signout", ApiUrls.userApi, 2),
	    REGISTER_USER("signup", ApiUrls.userApi, 2),
	    REMIND_USER_PASSWORD("remind", ApiUrls.userApi, 2),
	    RESTORE_USER_PASSWORD("restore", ApiUrls.userApi, 2),
	    CHANGE_USER_PASSWORD("password", ApiUrls.userPhp),
	    PAYMENT_TRANSACTIONS("transactions", ApiUrls.paymentApi, 2),
	    ;

        /**
         * This constructor defaults to style 1, and CHANGE_USER_PASSWORD is the one constant that
         * uses it, so its path becomes an action query parameter on the userPhp address.
         */
        ApiEndpoint(String path, Uri baseUri) {
			this.path = path;
			this.baseUri = baseUri;
			this.style = 1;
		}

        ApiEndpoint(String path, Uri baseUri, int style) {
            this.path = path;
            this.baseUri = baseUri;
            this.style = style;
        }

		public static final Parcelable.Creator<ApiEndpoint> CREATOR =
				new Parcelable.Creator<ApiEndpoint>() {
					@Override public ApiEndpoint createFromParcel(Parcel source) {
						// Endpoints travel through a parcel as their ordinal, so reordering or
						// inserting constants changes which endpoint a stored index maps to.
						return values()[source.readInt()];
					}

					@Override public ApiEndpoint[] newArray(int size) {
						return new ApiEndpoint[size];
					}
				};

		public final String path;
		public final Uri baseUri;
		public final int style;

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}
	}

	private static Uri buildUri(ApiEndpoint endpoint, Bundle params, Language language) {
		Uri.Builder b = endpoint.baseUri.buildUpon().appendQueryParameter("key", "YOUR_API_KEY").appendQueryParameter("lang", language.languageCode);
		// Style 1 adds action=path as a query parameter, and style 2 appends path as a URI
		// segment, so SEARCH_TRAINS ends in the segment "search"; any other style adds neither.
		switch (endpoint.style) {
			case 1:
				b.appendQueryParameter("action", endpoint.path);
				break;
			case 2:
				b.appendPath(endpoint.path);
				break;
		}
		// Parameters are added in the bundle's iteration order, and String.valueOf turns a null
		// value into the text "null".
		for (String key : params.keySet()) {
			b.appendQueryParameter(key, String.valueOf(params.get(key)));
		}
		Uri uri = b.build();
		// The last built URI is attached to crash reports under "apiUri", so a crash shows which
		// call was in flight.
		ACRA.getErrorReporter().putCustomData("apiUri", uri.toString());
		return uri;
	}

	public ApiRequest(Context context, ApiEndpoint endpoint, Bundle params, Language language) {
		super(context, buildUri(endpoint, params, language));
	}

	@Override public HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// With redirects off, a 3xx reply reaches fetchEntity as a non-200 status and fails there
		// instead of being followed.
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, "RailClient/Android");
		// Default factory verifies server certificates and host names
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslSocketFactory, 443));
		HttpConnectionParams.setConnectionTimeout(params, getConnectTimeout());
		HttpConnectionParams.setSoTimeout(params, getReadTimeout());
		// The thread-safe manager serves plain http on port 80 and https on port 443; a URI with
		// any other scheme has no registered factory.
		ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(threadSafeClientConnManager, params);
	}

	@Override public StringResult wrapString(String result) {
		return new StringResult(result);
	}

	@Override public StringResult parseString(String contents) {
		return new StringResult(contents);
	}

	@Override public StringResult wrapError(Exception error) {
		return new StringResult(error);
	}

	@Override public int getConnectTimeout() {
		// The connect timeout is 30 seconds and the read timeout is 60 seconds, both in
		// milliseconds.
		return 30 * 1000;
	}

	@Override public int getReadTimeout() {
		return 60 * 1000;
	}

	/**
	 * Returning true sends every fetch through fetchEntity with the client built above, on every
	 * SDK level.
	 */
	@Override public boolean useApacheClient() {
		return true;
	}
}

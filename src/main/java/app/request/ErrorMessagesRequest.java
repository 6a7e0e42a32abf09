/*
 * Fetches the error-messages JSON as a plain string, with 3-second connect and read timeouts.
 */
package app.request;

import android.content.Context;

public class ErrorMessagesRequest extends StringRequest {
	public ErrorMessagesRequest(Context context) {
		super(context, ApiUrls.errorMessagesJson);
	}

	@Override public int getConnectTimeout() {
		return 3 * 1000;
	}

	@Override public int getReadTimeout() {
		return 3 * 1000;
	}
}

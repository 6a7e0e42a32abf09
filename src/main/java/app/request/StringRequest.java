/*
 * Turns a response stream into a StringResult by reading all of its bytes and decoding them as
 * UTF-8. The decoded text goes through parseString, which subclasses can override, and a read
 * failure becomes an error result.
 */
package app.request;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import app.io.IoUtils;
import app.ui.text.StringUtils;

public abstract class StringRequest extends StreamRequest<StringResult> {
	public StringRequest(Context context, Uri apiUri) {
		super(context, apiUri);
	}

	@Override public final StringResult parseStream(InputStream stream) {
		try {
			// parseStream is final, so subclasses change the result only through parseString or
			// wrapString.
			return parseString(StringUtils.toUtf8String(IoUtils.readBytes(stream)));
		} catch (IOException e) {
			return wrapError(e);
		}
	}

	@Override public StringResult wrapError(Exception error) {
		return new StringResult(error);
	}

	public StringResult wrapString(String content) {
		return new StringResult(content);
	}

	public StringResult parseString(String content) {
		return wrapString(content);
	}
}

/*
 * Carries either a response string or an error through a parcel. The two values are written and
 * read in the same order, and an error comes back as a RuntimeException holding the text of the
 * original exception, so its original type is lost.
 */
package app.request;

import android.os.Parcel;
import android.os.Parcelable;

public class StringResult extends ApiResult<String> implements Parcelable {
	
	public StringResult(String result) {
		super(result);
	}

	public StringResult(Exception error) {
		super(error);
	}

	public static final Parcelable.Creator<StringResult> CREATOR =
			new Parcelable.Creator<StringResult>() {
				public StringResult createFromParcel(Parcel in) {
					String result = in.readString();
					String error = in.readString();
					// A null error string marks a success, so any non-null error text rebuilds the
					// result as an error.
					if (error == null) {
						return new StringResult(result);
					} else {
						return new StringResult(new RuntimeException(error));
					}
				}

				public StringResult[] newArray(int size) {
					return new StringResult[size];
				}
			};


	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(data);
		// The exception's toString is the only part that survives parceling, and its stack trace
		// is dropped.
		parcel.writeString(exception == null ? null : exception.toString());
	}
}

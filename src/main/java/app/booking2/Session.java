/*
 * Wraps a session id string read from a response and passes it through a Parcel as that single
 * string; toString wraps the value in double quotes.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

public class Session implements Parcelable {
	public static final Session EMPTY = new Session("");
	public final String value;

	public Session(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "\"" + value + "\"";
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
	}

	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
		@Override public Session createFromParcel(Parcel source) {
			return new Session(source.readString());
		}

		@Override public Session[] newArray(int size) {
			return new Session[size];
		}
	};
}

/*
 * Carries seat counts for a coach: a total plus lower, upper, side-lower and side-upper berths,
 * passed through a Parcel as five ints. A value of -1 marks a count that was not given. The
 * one-argument constructor sets only total and leaves the rest at -1.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

public class SeatDetails implements Parcelable {
	/**
	 * SeatDetailsParser uses the same -1 for attributes that are absent or non-numeric.
	 */
	public int total = -1;
	public int lower = -1;
	public int upper = -1;
	public int sideLower = -1;
	public int sideUpper = -1;

	public SeatDetails() {
	}

	public SeatDetails(int total) {
		this.total = total;
	}

	public SeatDetails(int total, int lower, int upper, int sideLower, int sideUpper) {
		this.total = total;
		this.lower = lower;
		this.upper = upper;
		this.sideLower = sideLower;
		this.sideUpper = sideUpper;
	}

	@Override
	public String toString() {
		return "Seats [total=" + total + ", lower=" + lower + ", upper=" + upper + ", side_lower=" + sideLower
						+ ", side_upper=" + sideUpper + "]";
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel.
		dest.writeInt(total);
		dest.writeInt(lower);
		dest.writeInt(upper);
		dest.writeInt(sideLower);
		dest.writeInt(sideUpper);
	}

	public static final Parcelable.Creator<SeatDetails> CREATOR = new Parcelable.Creator<SeatDetails>() {
		@Override public SeatDetails createFromParcel(Parcel source) {
			final SeatDetails c = new SeatDetails();
			c.total = source.readInt();
			c.lower = source.readInt();
			c.upper = source.readInt();
			c.sideLower = source.readInt();
			c.sideUpper = source.readInt();
			return c;
		}

		@Override public SeatDetails[] newArray(int size) {
			return new SeatDetails[size];
		}
	};
}

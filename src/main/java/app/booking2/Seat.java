/*
 * Describes one seat by its number, berth type and front flag, decoded from the numeric type code
 * the server sends. SeatType's constructors register each type under two codes in the shared
 * typesByCode table, which Seat.of reads through SeatType.fromCode. Equality and hashing use only
 * the seat number.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class Seat implements Parcelable {
	/**
	 * Filled by SeatType's constructors when that enum is first initialized, with codes 1 to 5 and
	 * 11 to 15.
	 */
	public static final SparseArray<SeatType> typesByCode = new SparseArray<>();

	public final String number;
	public final SeatType type;
	public final boolean isFront;
	/**
	 * A car response lists only free seats, so every seat read from it can be chosen.
	 */
	public final boolean selectable = true;

	public Seat(String number, SeatType type, boolean isFront) {
		this.number = number;
		this.type = type;
		this.isFront = isFront;
	}

	// codes up to 10 are front seats, the same types shifted by 10 are not
	public static Seat of(String number, int type) {
		// For example, code 3 maps to SIDE_LOWER with isFront true, and code 13 maps to SIDE_LOWER
		// with isFront false.
		final SeatType t = SeatType.fromCode(type);
		return new Seat(number, t, type <= 10);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || Seat.class != o.getClass()) return false;
		final Seat seat = (Seat) o;
		// Two seats with the same number are equal even if their type or front flag differ, which
		// keeps equals consistent with hashCode.
		if (!number.equals(seat.number)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return number.hashCode() + 31;
	}

	@Override
	public String toString() {
		return "Seat [#" + number + ", " + type + ", " + isFront + "]";
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		// The type travels as its ordinal and isFront as 1 or 0, and CREATOR reads them back in
		// the same order.
		dest.writeInt(type.ordinal());
		dest.writeInt(isFront ? 1 : 0);
	}

	public static final Creator<Seat> CREATOR = new Creator<Seat>() {
		@Override
		public Seat createFromParcel(Parcel source) {
			final String number = source.readString();
			final SeatType type = SeatType.values()[source.readInt()];
			final boolean front = source.readInt() == 1;
			return new Seat(number, type, front);
		}

		@Override
		public Seat[] newArray(int size) {
			return new Seat[size];
		}
	};

	public enum SeatType {
		LOWER(1), UPPER(2), SIDE_LOWER(3), SIDE_UPPER(4), MIDDLE(5);

		SeatType(int type) {
			typesByCode.append(type, this);
			// Registers the type both under its own code and under code plus 10, the non-front
			// variant.
			typesByCode.append(type + 10, this);
		}

		public static SeatType fromCode(int type) {
			final SeatType t = typesByCode.get(type);
			if (t == null) {
				throw new IllegalArgumentException("Unknown SeatType: " + type);
			}
			return t;
		}
	}
}

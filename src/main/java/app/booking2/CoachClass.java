/*
 * Maps the server's coach class codes to enum constants with a short display label, and lets a
 * constant travel through a Parcel as its ordinal. fromCode resolves codes through the byCode
 * cache and fills the cache the first time each code is looked up.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import ua.com.telbevio.R;
import ua.com.telbevio.app.TelbevioApplication;

public enum CoachClass implements Parcelable {
	FIRST("first", R.string.cls_first, R.string.cls_first_short, R.string.cls_first_tiny),
	SECOND("second", R.string.cls_second, R.string.cls_second_short, R.string.cls_second_tiny),
	THIRD("third", R.string.cls_third, R.string.cls_third_short, R.string.cls_third_tiny),
	RESERVED("reserved", R.string.cls_reserved, R.string.cls_reserved_short, R.string.cls_reserved_tiny),
	RESERVED_1("reserved_1cls", R.string.cls_reserved_1cls, R.string.cls_reserved_1cls_short, R.string.cls_reserved_1cls_tiny),
	RESERVED_2("reserved_2cls", R.string.cls_reserved_2cls, R.string.cls_reserved_2cls_short, R.string.cls_reserved_2cls_tiny),
	RESERVED_3("reserved_3cls", R.string.cls_reserved_3cls, R.string.cls_reserved_3cls_short, R.string.cls_reserved_3cls_tiny),
	NON_RESERVED("non_reserved", R.string.cls_non_reserved, R.string.cls_non_reserved_short, R.string.cls_non_reserved_tiny),
	COMFORTABLE("comfortable", R.string.cls_comfortable, R.string.cls_comfortable_short, R.string.cls_comfortable_tiny);

	/**
	 * Lookup cache that starts empty and is filled lazily by fromCode.
	 */
	public static final Map<String, CoachClass> byCode = new HashMap<>();

	public final String code;
	public final int labelResId;

	public static final Parcelable.Creator<CoachClass> CREATOR = new Parcelable.Creator<CoachClass>() {
		@Override
		public CoachClass createFromParcel(Parcel in) {
			// Reads back the ordinal written by writeToParcel, so both ends must share the same
			// constant order.
			return CoachClass.values()[in.readInt()];
		}

		@Override
		public CoachClass[] newArray(int size) {
			return new CoachClass[size];
		}
	};

	// only the short label is kept
	CoachClass(String code, int str_id, int str_id2, int str_id3) {
		this.code = code;
		this.labelResId = str_id2;
	}

	public String getLabel() {
		// Needs TelbevioApplication.instance to be set, so this can't be called before the
		// application object exists.
		return TelbevioApplication.instance.getString(labelResId);
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ordinal());
	}

	public static CoachClass fromCode(String code) {
		final CoachClass cls = byCode.get(code);
		// On a cache miss, scans every constant by code; for example, "reserved_2cls" finds
		// RESERVED_2 and caches it. A null or unknown code matches nothing and throws
		// IllegalArgumentException.
		if (cls == null) {
			for (CoachClass c : CoachClass.values()) {
				if (c.code.equals(code)) {
					byCode.put(code, c);
					return c;
				}
			}
			throw new IllegalArgumentException("Unknown CoachClass: " + code);
		}
		return cls;
	}
}

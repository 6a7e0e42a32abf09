/*
 * Holds a money amount as a decimal string plus its Currency, with an integer cents value derived
 * from that string. parseWithCurrency turns loose server text into the two-decimal form. The
 * Parcel round trip stores only the string and the currency ordinal, and the constructor
 * recomputes cents.
 */
package app.booking2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ua.com.telbevio.R;

public class Price implements Parcelable {
	/**
	 * ZERO is always in UAH, and parseWithCurrency returns it for a null or unparseable amount,
	 * whatever currency was asked for.
	 */
	public static final Price ZERO = new Price("0.00", Currency.UAH);
	public final Currency currency;
	public final String amount;
	public final int cents;

	public Price(String amount, Currency currency) {
		this.currency = currency;
		this.amount = amount;
		// the amount's digits without the decimal point
		final int sep = amount.indexOf('.');
		cents = Integer.valueOf(amount.substring(0, sep) + amount.substring(sep + 1));
	}

	public static int parseSafe(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException ignore) {
		}
		// Any non-integer text, including an empty string, gives -1. Negative numbers also come
		// out below zero, so callers treat every result under 0 as invalid.
		return -1;
	}

	public String getCurrencyName(Context context) {
		return context.getString(currency.nameResId);
	}

	public String getAmount() {
		return amount;
	}

	@Override
	public String toString() {
		return amount;
	}

	public static String currencyNameOf(Context context, String code) {
		return context.getString(Currency.valueOf(code).nameResId);
	}

	public static Price parse(String arg) {
		return parseWithCurrency(arg, Currency.UAH.toString());
	}

	public static Price parseWithCurrency(String arg, String currency) {
		if (arg == null) return ZERO;
		// A currency name that is not a Currency constant makes valueOf throw
		// IllegalArgumentException.
		final Currency cur = currency == null ? Currency.UAH : Currency.valueOf(currency);
		// Spaces are stripped first, so "1 250.5" becomes "1250.5" and then "1250.50" below.
		if (arg.indexOf(' ') >= 0) {
			arg = arg.replace(" ", "");
		}
		final int sep = arg.indexOf('.');
		// Without a dot, a positive integer such as "300" becomes "300.00", while "0", negatives
		// or text yield ZERO.
		if (sep < 0)
			return parseSafe(arg) > 0 ? new Price(arg + ".00", cur) : ZERO;
		final String l;
		final String r;
		l = arg.substring(0, sep);
		r = arg.substring(sep + 1);
		// An empty side also fails here, so both "12." and ".5" give ZERO.
		if (parseSafe(l) < 0 || parseSafe(r) < 0) {
			return ZERO;
		}
		// normalize to exactly two decimal digits
		switch (r.length()) {
			case 1:
				return new Price(arg + "0", cur);
			case 2:
				return new Price(arg, cur);
		}
		// Three or more decimals are cut, not rounded: "12.345" becomes "12.34".
		return new Price(arg.substring(0, sep + 3), cur);
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(amount);
		dest.writeInt(currency.ordinal());
	}

	public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
		@Override public Price createFromParcel(Parcel source) {
			final String amount = source.readString();
			final Currency currency = Currency.values()[source.readInt()];
			return new Price(amount, currency);
		}

		@Override public Price[] newArray(int size) {
			return new Price[size];
		}
	};

	public enum Currency {
		UAH(R.string.cur_uah), USD(R.string.cur_usd), EUR(R.string.cur_eur), RUR(R.string.cur_rur);

		public final int nameResId;

		Currency(int nameResId) {
			this.nameResId = nameResId;
		}
	}
}

/*
 * Mutable record of one payment transaction, filled field by field by TransactionsParser and
 * passed through a Parcel. writeToParcel and the Parcel constructor must list the fields in the
 * same order. The two enums travel as ordinals, and their parse methods map any unrecognized text
 * to UNKNOWN.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import app.ui.text.date.ParcelableDate;

public class Transaction implements Parcelable {
	public String id;
	public TransactionStatus status;
	public String service;
	public String orderId;
	public Price amount;
	public ParcelableDate time;
	public PaymentType paymentType;
	public String error;
	public String responseCode;
	public String message;

	public Transaction(){
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getError() {
		return error;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		// status and paymentType must be non-null here, since ordinal() is called on them; the
		// parse methods never return null.
		dest.writeInt(status.ordinal());
		dest.writeString(service);
		dest.writeString(orderId);
		dest.writeParcelable(amount, flags);
		dest.writeParcelable(time, flags);
		dest.writeInt(paymentType.ordinal());
		dest.writeString(error);
		dest.writeString(responseCode);
		dest.writeString(message);
	}

	public Transaction(Parcel in) {
		id = in.readString();
		// Ordinals index into values(), so both sides need the same constant order.
		status = TransactionStatus.values()[in.readInt()];
		service = in.readString();
		orderId = in.readString();
		amount = in.readParcelable(Price.class.getClassLoader());
		time = in.readParcelable(ParcelableDate.class.getClassLoader());
		paymentType = PaymentType.values()[in.readInt()];
		error = in.readString();
		responseCode = in.readString();
		message = in.readString();
	}

	public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
		@Override
		public Transaction createFromParcel(Parcel in) {
			return new Transaction(in);
		}

		@Override
		public Transaction[] newArray(int size) {
			return new Transaction[size];
		}
	};

	public enum TransactionStatus {
		UNKNOWN, CREATED, SUCCESS, FAILURE, REFUNDED;

		public static TransactionStatus parse(String value) {
			try {
				// Locale.US keeps upper-casing independent of the device locale. "success" becomes
				// SUCCESS, while "pending" or a null value, whose NullPointerException is caught,
				// gives UNKNOWN.
				return TransactionStatus.valueOf(value.toUpperCase(Locale.US));
			} catch (RuntimeException ignored) {
			}
			return UNKNOWN;
		}
	}

	public enum PaymentType {
			UNKNOWN, CARD, CASH, BALANCE, BANK, WEBMONEY, PRIVAT24;

			public static PaymentType parse(String value) {
				try {
					// Same fallback rule as TransactionStatus.parse; for example, "privat24"
					// becomes PRIVAT24.
					return PaymentType.valueOf(value.toUpperCase(Locale.US));
				} catch (RuntimeException ignored) {
				}
				return UNKNOWN;
			}
	}
}

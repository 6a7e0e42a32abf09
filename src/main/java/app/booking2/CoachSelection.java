/*
 * Bundles a coach with its class details and seat counts so that the three can be passed together
 * between Android components as one Parcelable.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

public class CoachSelection implements Parcelable {

	public final Coach coach;
	public final ClassInfo details;
	public final SeatDetails seats;

	public CoachSelection(Coach coach, ClassInfo details, SeatDetails seats) {
		this.coach = coach;
		this.details = details;
		this.seats = seats;
	}

	public Coach getCoach() {
		return coach;
	}

	public SeatDetails getSeats() {
		return seats;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		// Writes the three parts in a fixed order, and createFromParcel reads them back in that
		// same order; each part is parcelled by its own Parcelable implementation.
		dest.writeParcelable(coach, flags);
		dest.writeParcelable(details, flags);
		dest.writeParcelable(seats, flags);
	}

	public static final Parcelable.Creator<CoachSelection> CREATOR = new Parcelable.Creator<CoachSelection>() {
		@Override public CoachSelection createFromParcel(Parcel source) {
			// Each read uses the class loader of the expected type, so the nested Parcelable class
			// can be resolved.
			final Coach coach = source.readParcelable(Coach.class.getClassLoader());
			final ClassInfo details = source.readParcelable(ClassInfo.class.getClassLoader());
			final SeatDetails seats = source.readParcelable(SeatDetails.class.getClassLoader());
			return new CoachSelection(coach, details, seats);
		}

		@Override public CoachSelection[] newArray(int size) {
			return new CoachSelection[size];
		}
	};
}

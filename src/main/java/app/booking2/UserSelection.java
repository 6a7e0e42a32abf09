/*
 * Accumulates a user's booking choices: train, travel info, coach, class, price, ticket mode,
 * chosen seats and passengers. The static factories create a selection with only travel info set.
 * The getters read through travelInfo while tolerating its absence, and the whole state can be
 * passed through a Parcel.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import app.passenger.Passenger;
import app.ui.text.date.ParcelableDate;

public class UserSelection implements Parcelable {
	public Train train;
	public TravelInfo travelInfo;
	public Coach coach;
	public CoachClass coachClass;
	public Price price;

	/**
	 * Defaults to BUY. It is parcelled by name, so reordering TicketType constants does not change
	 * what is read back.
	 */
	public TicketType mode = TicketType.BUY;

	/**
	 * These lists are final and created empty; createFromParcel fills them in place through
	 * readTypedList rather than assigning new lists.
	 */
	public final List<Seat> seats = new ArrayList<>();
	public final List<Passenger> passengers = new ArrayList<>();

	/**
	 * A single shared instance at epoch 0L. getDate returns it whenever there is no departure
	 * time.
	 */
	public static final ParcelableDate NO_DATE = new ParcelableDate(0L);

	public UserSelection() {
	}

	public static UserSelection forTrip(Station departure, Station arrival, Date departureDate) {
		final UserSelection selection = new UserSelection();
		selection.travelInfo = new TravelInfo(departure, arrival, departureDate);
		return selection;
	}

	public static UserSelection forDate(Date departureDate) {
		final UserSelection selection = new UserSelection();
		// Builds travel info with no stations, passing the given date for both date arguments.
		selection.travelInfo = new TravelInfo(null, null, departureDate, departureDate, 0);
		return selection;
	}

	/**
	 * Never returns null. A missing travelInfo or departure time yields NO_DATE.
	 */
	public ParcelableDate getDate() {
		if (travelInfo == null) return NO_DATE;
		final ParcelableDate d = travelInfo.departureTime;
		return d != null ? d : NO_DATE;
	}

	public Station getDeparture() {
		// Returns null both when travelInfo is unset and when the station itself is missing.
		return travelInfo == null ? null : travelInfo.departureStation;
	}

	public Station getArrival() {
		return travelInfo == null ? null : travelInfo.arrivalStation;
	}

	public Collection<Passenger> getPassengers() {
		// Returns a new Guava-made copy, so changes to the result do not touch passengers.
		return com.google.common.collect.Lists.newArrayList(passengers);
	}

	public void setRoute(Station departure, Station arrival) {
		// Requires travelInfo to be set, otherwise this dereference throws NullPointerException.
		// Only the departure time is carried over from the old value.
		travelInfo = new TravelInfo(departure, arrival, travelInfo.departureTime);
	}

	@Override
	public String toString() {
		return "UserSelection [ mTrain=" + train + ", mTravelInfo=" + travelInfo + ", mCoach=" + coach + ", mCoachClass="
						+ coachClass + ", mPrice=" + price + ", mSeats=" + seats + ", mPassengers=" + passengers + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel exactly; coachClass goes through
		// CoachClass's own ordinal-based Parcelable.
		dest.writeParcelable(train, flags);
		dest.writeParcelable(travelInfo, flags);
		dest.writeParcelable(coach, flags);
		dest.writeParcelable(coachClass, flags);
		dest.writeParcelable(price, flags);
		dest.writeString(mode.name());
		// Copies of the lists are written, and readTypedList rebuilds them with Seat.CREATOR and
		// Passenger.CREATOR.
		dest.writeTypedList(com.google.common.collect.Lists.newArrayList(seats));
		dest.writeTypedList(com.google.common.collect.Lists.newArrayList(passengers));
	}

	public static final Creator<UserSelection> CREATOR = new Creator<UserSelection>() {
		@SuppressWarnings("ConstantConditions")
		public UserSelection createFromParcel(Parcel source) {
			final UserSelection reservation = new UserSelection();
			reservation.train = source.readParcelable(Train.class.getClassLoader());
			reservation.travelInfo = source.readParcelable(TravelInfo.class.getClassLoader());
			reservation.coach = source.readParcelable(Coach.class.getClassLoader());
			reservation.coachClass = source.readParcelable(CoachClass.class.getClassLoader());
			reservation.price = source.readParcelable(Price.class.getClassLoader());
			// valueOf throws IllegalArgumentException if the stored name matches no TicketType
			// constant.
			reservation.mode = TicketType.valueOf(source.readString());
			source.readTypedList(reservation.seats, Seat.CREATOR);
			source.readTypedList(reservation.passengers, Passenger.CREATOR);
			return reservation;
		}

		public UserSelection[] newArray(int size) {
			return new UserSelection[size];
		}
	};
}

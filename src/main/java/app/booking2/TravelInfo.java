/*
 * Immutable journey leg: departure and arrival stations, their times as ParcelableDate, and a
 * travel time number, passed between Android components through Parcel. writeToParcel and CREATOR
 * write and read the five values in one fixed order. ParcelableDate is handed to Date parameters
 * on the way back in, so it is a Date subtype that the constructors convert through
 * ParcelableDate.fromDate.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import app.ui.text.date.ParcelableDate;

public class TravelInfo implements Parcelable {
    public final Station departureStation;
    public final Station arrivalStation;
    public final ParcelableDate departureTime;
    public final ParcelableDate arrivalTime;
    public final int travelTime;

    /**
     * Single-moment form: departure and arrival share dateTime and travelTime is 0.
     */
    public TravelInfo(final Station departureStation, final Station arrivalStation, final Date dateTime) {
        this(departureStation, arrivalStation, dateTime, dateTime, 0);
    }

    public TravelInfo(final Station departureStation, final Station arrivalStation,
                      final Date departureTime, final Date arrivalTime, final int travelTime) {
        this.departureStation = departureStation;
        this.arrivalStation = arrivalStation;
        // Any Date is converted through ParcelableDate.fromDate, so the fields can always be
        // written with writeParcelable.
        this.departureTime = ParcelableDate.fromDate(departureTime);
        this.arrivalTime = ParcelableDate.fromDate(arrivalTime);
        this.travelTime = travelTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return new StringBuilder("TravelInfo [")
                .append(departureStation).append(" => ").append(arrivalStation)
                .append(", @ ").append(departureTime).append(" -> ").append(arrivalTime)
                .append(", time=").append(travelTime)
                .append("]")
                .toString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Order must match createFromParcel: stations, then departure and arrival times, then
        // travelTime.
        dest.writeParcelable(departureStation, flags);
        dest.writeParcelable(arrivalStation, flags);
        dest.writeParcelable(departureTime, flags);
        dest.writeParcelable(arrivalTime, flags);
        dest.writeInt(travelTime);
    }

    public static final Creator<TravelInfo> CREATOR = new Creator<TravelInfo>() {
        @Override
        public TravelInfo createFromParcel(final Parcel source) {
            // Reads mirror writeToParcel order; each nested object is loaded with its own class's
            // loader.
            final Station departureStation = source.readParcelable(Station.class.getClassLoader());
            final Station arrivalStation = source.readParcelable(Station.class.getClassLoader());
            final ParcelableDate departureTime = source.readParcelable(ParcelableDate.class.getClassLoader());
            final ParcelableDate arrivalTime = source.readParcelable(ParcelableDate.class.getClassLoader());
            final int travelTime = source.readInt();
            // The read ParcelableDate values pass through the full constructor, which converts
            // them again via ParcelableDate.fromDate.
            return new TravelInfo(departureStation, arrivalStation, departureTime, arrivalTime, travelTime);
        }

        @Override
        public TravelInfo[] newArray(final int size) {
            return new TravelInfo[size];
        }
    };
}

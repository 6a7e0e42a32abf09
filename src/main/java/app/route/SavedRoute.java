/*
 * Immutable route record holding an id plus departure and arrival station ids, passable between
 * Android components as a Parcelable. Equality and hashing use only the two station ids, so routes
 * from different sources with the same stations count as the same route. The parcel form is three
 * ints in the order id, departure, arrival, and the Parcel constructor reads them back in that
 * order.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.booking2.Station;

public class SavedRoute implements Parcelable {

    public final int id;
    public final int departure;
    public final int arrival;

    public SavedRoute(int id, int departure, int arrival) {
        this.id = id;
        this.departure = departure;
        this.arrival = arrival;
    }

    public SavedRoute(Station sourceStation, Station destinationStation) {
        // Routes built from two Station objects always get id 0.
        this(/*id=*/0, sourceStation.id, destinationStation.id);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SavedRoute.class != o.getClass()) {
            return false;
        }
        final SavedRoute other = (SavedRoute) o;
        if (arrival != other.arrival) {
            return false;
        }
        return departure == other.departure;
    }

    @Override
    public int hashCode() {
        // Combines arrival, then departure, matching equals, which also ignores id; e.g. arrival 1
        // and departure 2 give (31 + 1) * 31 + 2 = 994.
        int result = 31 + arrival;
        result = 31 * result + departure;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SavedRoute [mId=").append(id);
        builder.append(", mDep=").append(departure);
        builder.append(", mArr=").append(arrival).append(']');
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(departure);
        out.writeInt(arrival);
    }

    public static final Creator<SavedRoute> CREATOR = new Creator<SavedRoute>() {
        @Override
        public SavedRoute createFromParcel(Parcel in) {
            return new SavedRoute(in);
        }

        @Override
        public SavedRoute[] newArray(int size) {
            return new SavedRoute[size];
        }
    };

    public SavedRoute(Parcel in) {
        // Java evaluates arguments left to right, so the three reads match the id, departure,
        // arrival order used by writeToParcel.
        this(in.readInt(), in.readInt(), in.readInt());
    }
}

/*
 * Parcelable train identifier with its departure and arrival stations. CREATOR and writeToParcel
 * must keep the same order: id, then from, then to.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

public class Train implements Parcelable {
    public static final Parcelable.Creator<Train> CREATOR = new Creator<Train>() {
        public Train createFromParcel(Parcel src) {
            String id = src.readString();

            // The class loader lets readParcelable find the Station class when the Parcel is
            // unpacked.
            ClassLoader classLoader = Train.class.getClassLoader();

            // Departure is read before arrival, matching the order in writeToParcel.
            Station fromStation = src.readParcelable(classLoader);
            Station toStation = src.readParcelable(classLoader);

            return new Train(id, fromStation, toStation);
        }

        public Train[] newArray(int size) {
            return new Train[size];
        }
    };

    public final String id;

    public final Station from;
    public final Station to;

    public Train(String id, Station from, Station to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        // For example, id "72" prints as "Train [ #72, <from> => <to>]", using each Station's own
        // toString.
        return new StringBuilder("Train [ #").append(id).append(", ").append(from).append(" => ").append(to).append("]").
                toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the Parcel layout that CREATOR reads back.
        dest.writeString(id);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
    }

}

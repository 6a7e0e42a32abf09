/*
 * Immutable coach identity, an id and a display number, that can cross Android component
 * boundaries through Parcel. writeToParcel and CREATOR must write and read the two ints in the
 * same order, id first.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

public class Coach implements Parcelable {
    public final int id;
    public final int number;

    public Coach(final int id, final int number) {
        this.id = id;
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return new StringBuilder("Coach [").append("id=").append(id).append(", #").append(number).append("]").toString();
    }

    /**
     * Writes id then number; createFromParcel reads them back in exactly this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(id);
        dest.writeInt(number);
    }

    public static final Creator<Coach> CREATOR = new Creator<Coach>() {
        @Override
        public Coach createFromParcel(final Parcel source) {
            // Read order mirrors writeToParcel; swapping these two reads would silently swap id
            // and number.
            final int id = source.readInt();
            final int number = source.readInt();
            return new Coach(id, number);
        }

        @Override
        public Coach[] newArray(final int size) {
            return new Coach[size];
        }
    };
}

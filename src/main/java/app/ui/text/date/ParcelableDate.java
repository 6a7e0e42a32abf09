/*
 * Date that can be written to and read from an Android Parcel, keeping its time in its own final
 * millis field, which getTime, equals, hashCode and compareTo all read. A fixed flag marks
 * instances whose deprecated setters must throw. writeToParcel and CREATOR move both values in the
 * same order, a long first and then an int.
 */
package app.ui.text.date;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Сериализуемый класс даты
 */
public final class ParcelableDate extends Date implements Parcelable {

    /**
     * Reads the long first and the int second, matching writeToParcel; 1 restores fixed, and any
     * other value gives a mutable date.
     */
    public static final Parcelable.Creator<ParcelableDate> CREATOR = new Creator<ParcelableDate>() {

        @Override
        public ParcelableDate createFromParcel(Parcel source) {
            long millis = source.readLong();
            boolean fixed = (source.readInt() == 1);
            return new ParcelableDate(millis, fixed);
        }

        @Override
        public ParcelableDate[] newArray(int size) {
            return new ParcelableDate[size];
        }
    };

    public final long millis;
    public final boolean fixed;

    /**
     * Current wall-clock time, not fixed.
     */
    public ParcelableDate() {
        this(System.currentTimeMillis(), false);
    }

    public ParcelableDate(long millis) {
        super(millis);
        this.millis = millis;
        fixed = false;
    }

    public ParcelableDate(Date date) {
        this(date.getTime(), false);
    }

    public ParcelableDate(long millis, boolean fixed) {
        super(millis);
        this.millis = millis;
        this.fixed = fixed;
    }

    /**
     * Reuses a date that is already a ParcelableDate, maps null to null, and otherwise copies the
     * time into a new mutable instance.
     */
    public static ParcelableDate fromDate(Date date) {
        if (date instanceof ParcelableDate) return (ParcelableDate) date;
        if (date == null) return null;
        return new ParcelableDate(date.getTime(), false);
    }

    public boolean isAfter(long millis) {
        return getTime() > millis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(millis);
        dest.writeInt(fixed ? 1 : 0);
    }

    @Override
    public long getTime() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Date && millis == ((Date) o).getTime());
    }

    /**
     * Throws UnsupportedOperationException for fixed dates; each deprecated setter below calls it
     * first.
     */
    public final void checkMutable() {
        if (fixed) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    @Deprecated
    public final void setDate(int day) {
        checkMutable();
    }

    @Override
    @Deprecated
    public final void setHours(int hour) {
        checkMutable();
    }

    @Override
    @Deprecated
    public final void setMinutes(int minute) {
        checkMutable();
    }

    @Override
    @Deprecated
    public final void setMonth(int month) {
        checkMutable();
    }

    @Override
    @Deprecated
    public final void setSeconds(int second) {
        checkMutable();
    }

    @Override
    @Deprecated
    public final void setTime(long millis) {
        checkMutable();
    }

    @Override
    @Deprecated
    public final void setYear(int year) {
        checkMutable();
    }

    @Override
    public int compareTo(Date date) {
        if (millis < date.getTime()) {
            return -1;
        }
        if (millis > date.getTime()) {
            return 1;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis into 32 bits by XORing its high and low halves.
        return (int) (millis ^ (millis >>> 32));
    }

    @Override
    public Object clone() {
        return this;
    }
}

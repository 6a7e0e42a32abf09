/*
 * Stores a passenger's first name, last name, patronymic and birthday, and passes them between
 * components through a Parcel. CREATOR reads the fields in the same order that writeToParcel
 * writes them. equals and hashCode compare the four fields and leave out id. The static isEligible
 * tests whether a birthday falls within the 6-to-14-year window on a date, and isEligibleOn
 * applies it to this passenger.
 */
package app.passenger;

import android.os.Parcel;
import android.os.Parcelable;

import app.time.CalendarUtils;
import app.ui.text.date.ParcelableDate;

import java.util.Calendar;
import java.util.Date;

public class Passenger implements Parcelable {
    /**
     * A birthday of 0 epoch milliseconds stands for "no birthday", and toString leaves it out. A
     * real birthday at that exact instant compares equal to it.
     */
    public static final ParcelableDate EMPTY_BIRTHDAY = new ParcelableDate(0L);
    public static final Parcelable.Creator<Passenger> CREATOR = new Parcelable.Creator<Passenger>() {
        public Passenger createFromParcel(final Parcel parcel) {
            // Java evaluates arguments left to right, so the three strings and the long are read
            // in the order writeToParcel wrote them; reordering either side mixes up the fields.
            return new Passenger(parcel.readString(), parcel.readString(), parcel.readString(), new ParcelableDate(
                    parcel.readLong()));
        }

        public Passenger[] newArray(final int size) {
            return new Passenger[size];
        }
    };

    public final String firstName;
    public final String lastName;
    public final String patronymic;
    public final ParcelableDate birthday;
    /**
     * The id is not final, is not written to the parcel and is not compared, so a parceled copy
     * has id 0 and can still equal the original.
     */
    public long id;

    public Passenger(final String firstName, final String lastName, final String patronymic,
                     final ParcelableDate parcelableBirthday) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.patronymic = patronymic;

        // A null birthday is rejected, so toString and writeToParcel can use it without a null
        // check.
        if (parcelableBirthday == null) {
            throw new NullPointerException();
        }

        birthday = parcelableBirthday;
    }

    /**
     * Returns whether this passenger is between 6 and 14 years old on the given date.
     */
    public boolean isEligibleOn(final Date date) {
        return isEligible(date, birthday);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        // Comparing exact classes means an instance of a subclass never equals a Passenger, which
        // keeps equals symmetric.
        final Class<?> passenger = object.getClass();

        if (Passenger.class != passenger) {
            return false;
        }

        final Passenger other = (Passenger) object;

        if (birthday == null) {
            if (other.birthday != null) {
                return false;
            }
        } else if (!birthday.equals(other.birthday)) {
            return false;
        }

        if (firstName == null) {
            if (other.firstName != null) {
                return false;
            }
        } else if (!firstName.equals(other.firstName)) {
            return false;
        }

        if (lastName == null) {
            if (other.lastName != null) {
                return false;
            }
        } else if (!lastName.equals(other.lastName)) {
            return false;
        }

        if (patronymic == null) {
            if (other.patronymic != null) {
                return false;
            }
        } else if (!patronymic.equals(other.patronymic)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash uses the same four fields as equals. The id is excluded from both.
        int result = prime + (birthday == null ? 0 : birthday.hashCode());
        result = prime * result + (firstName == null ? 0 : firstName.hashCode());
        result = prime * result + (lastName == null ? 0 : lastName.hashCode());
        result = prime * result + (patronymic == null ? 0 : patronymic.hashCode());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The patronymic is left out of this text, although equals compares it.
        builder.append("Passenger [").append(firstName).append(' ').append(lastName);

        if (!birthday.equals(EMPTY_BIRTHDAY)) {
            builder.append(", ").append(birthday);
        }

        builder.append("]");

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(patronymic);
        // Only the instant in milliseconds is written; CREATOR rebuilds the date from it with new
        // ParcelableDate(long).
        dest.writeLong(birthday.millis);
    }

    /**
     * Returns <code>true</code> if someone with the given birthday is between 6 and 14 years old on the given
     * date, <code>false</code> otherwise.
     */
    public static boolean isEligible(final Date date, final ParcelableDate parcelableBirthday) {
        // The two bounds are taken from the calendar of the given date. For example, if addYears
        // shifts 2020-06-15 to 2006-06-15 and 2014-06-15, a birthday in 2010 passes both checks
        // and one in 2005 fails the first. A birthday at exactly the 2014 instant fails the strict
        // "<" check. Comparisons use full instants, so time of day matters.
        final Calendar calendar = CalendarUtils.toCalendar(date);
        final Calendar before14 = CalendarUtils.addYears(calendar, -14);
        final Calendar before6 = CalendarUtils.addYears(calendar, -6);

        // check if passenger was born less than 14 years before the date
        boolean eligible14 = parcelableBirthday.isAfter(before14.getTimeInMillis());

        if (eligible14) {
            // if yes, check whether he was born more than 6 years before the date
            eligible14 = parcelableBirthday.millis < before6.getTimeInMillis();
        }

        return eligible14;
    }

}

/*
 * Holds one coach class's offer (its class, seat details, price and allowed ticket types) and
 * carries it through Android parcels. writeToParcel writes the class ordinal, then seats and price
 * as nested parcelables, then the ticket type count and each ticket type ordinal. CREATOR reads
 * the fields back in that same order and rebuilds the object through the four-argument
 * constructor.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

public class ClassInfo implements Parcelable {
    public CoachClass coachClass;
    public SeatDetails seats;
    public Price price;
    public EnumSet<TicketType> ticketTypes;

    public ClassInfo(CoachClass coachClass, SeatDetails seats, Price price) {
        this.ticketTypes = EnumSet.noneOf(TicketType.class);
        this.coachClass = coachClass;
        this.seats = seats;
        this.price = price;
    }

    /**
     * Seats are built from the count alone, the price starts at Price.ZERO, and the ticket type
     * set starts empty.
     */
    public ClassInfo(CoachClass coachClass, int availableCouchesCount) {
        this.coachClass = coachClass;
        seats = new SeatDetails(availableCouchesCount);
        price = Price.ZERO;
        ticketTypes = EnumSet.noneOf(TicketType.class);
    }

    public Price getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "ClassInfo [mCoachClass=" + coachClass + ", mSeats=" + seats + ", mPrice=" + price + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the ordinal is written, so the stored value depends on the declaration order of
        // CoachClass; the reader maps it back through values()[idx].
        int classIdx = coachClass.ordinal();
        out.writeInt(classIdx);
        out.writeParcelable(seats, flags);
        out.writeParcelable(price, flags);
        // The count comes before the ordinals so the reader knows how many ints to read; an empty
        // set writes 0 and nothing more.
        out.writeInt(ticketTypes.size());
        for (TicketType ticketType : ticketTypes) {
            out.writeInt(ticketType.ordinal());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<ClassInfo> CREATOR = new Creator<ClassInfo>() {
        @Override
        public ClassInfo createFromParcel(Parcel in) {
            // Reads must follow the exact order used in writeToParcel, or every later field is
            // read from the wrong position.
            int classIdx = in.readInt();
            final CoachClass coachClass = CoachClass.values()[classIdx];
            // The class loader lets the parcel resolve the nested parcelable's class.
            final ClassLoader loader = SeatDetails.class.getClassLoader();
            final SeatDetails seats = in.readParcelable(loader);
            final Price price = in.readParcelable(Price.class.getClassLoader());
            final EnumSet<TicketType> ticketTypes = EnumSet.noneOf(TicketType.class);
            // The constants come back in declaration order, so indexing by ordinal gives back the
            // written constant.
            final TicketType[] ticketTypeValues = TicketType.class.getEnumConstants();
            final int setSize = in.readInt();
            for (int i = 0; i < setSize; i++) {
                final int idx = in.readInt();
                ticketTypes.add(ticketTypeValues[idx]);
            }
            return new ClassInfo(coachClass, seats, price, ticketTypes);
        }

        public ClassInfo[] newArray(int size) {
            return new ClassInfo[size];
        }
    };

    /**
     * The given set is stored as is, so the set CREATOR builds belongs to the new object.
     */
    public ClassInfo(CoachClass coachClass, SeatDetails seats, Price price, EnumSet<TicketType> ticketTypes) {
        this.coachClass = coachClass;
        this.seats = seats;
        this.price = price;
        this.ticketTypes = ticketTypes;
    }
}

/*
 * Holds a parsed seat map: its image, seats indexed by id, and ordered coach number and label
 * lists. Parceling writes the image, the seat map and the two typed lists in that order, and the
 * Parcel constructor reads them back in the same order.
 */
package app.seatmap;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SeatMap implements Parcelable {


    public final SeatImage image;
    public final Map<String, Seat> seatsById;
    public final List<Seat> coachNumbers;
    public final List<Seat> labels;

    public SeatMap(SeatImage image, Collection<Seat> seats, Collection<Seat> coachNumbers, Collection<Seat> labels) {
        this.image = image;
        // Seats sharing an id keep only the last one added; e.g. seats given as JSON objects
        // without an "id" attribute all share the empty id, so only one remains.
        this.seatsById = Maps.newHashMapWithExpectedSize(seats.size());
        for (Seat seat : seats) {
            this.seatsById.put(seat.id, seat);
        }
        // The input collections are copied, so later changes to them do not affect this map.
        this.coachNumbers = Lists.newArrayList(coachNumbers);
        this.labels = Lists.newArrayList(labels);
    }

    public SeatImage getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(image, flags);
        out.writeMap(seatsById);
        out.writeTypedList(coachNumbers);
        out.writeTypedList(labels);
    }

    public final static Creator<SeatMap> CREATOR = new Creator<SeatMap>() {
        @Override
        public SeatMap createFromParcel(Parcel source) {
            return new SeatMap(source);
        }

        @Override
        public SeatMap[] newArray(int size) {
            return new SeatMap[size];
        }
    };


    public SeatMap(Parcel in) {
        // readParcelable needs SeatImage's class loader to find its CREATOR; readMap likewise uses
        // Seat's loader for the stored values.
        image = in.readParcelable(SeatImage.class.getClassLoader());

        seatsById = Maps.newHashMap();
        in.readMap(seatsById, Seat.class.getClassLoader());

        coachNumbers = new ArrayList<>();
        labels = new ArrayList<>();
        // The two lists must be read in the order they were written, coach numbers first.
        in.readTypedList(coachNumbers, Seat.CREATOR);
        in.readTypedList(labels, Seat.CREATOR);
    }
}

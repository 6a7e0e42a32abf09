/*
 * Parcelable train segment combining a Train, its travel info and a list of class entries. The
 * parser fills it through the no-argument constructor and the public list; CREATOR rebuilds it
 * through the three-argument constructor.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TrainSegment implements Parcelable {
    public static final Parcelable.Creator<TrainSegment> CREATOR = new Creator<TrainSegment>() {
        public TrainSegment createFromParcel(Parcel src) {
            // Read order is train, travel info, then the list, matching writeToParcel.
            Train train = src.readParcelable(Train.class.getClassLoader());
            TravelInfo travelInfo = src.readParcelable(TravelInfo.class.getClassLoader());

            ArrayList<ClassInfo> trains = new ArrayList<ClassInfo>();

            // readList fills the supplied list, using the ClassInfo class loader to resolve each
            // element.
            src.readList(trains, ClassInfo.class.getClassLoader());

            return new TrainSegment(train, travelInfo, trains);
        }

        public TrainSegment[] newArray(int size) {
            return new TrainSegment[size];
        }
    };
    
    public Train train;
    public TravelInfo travelInfo;

    /**
     * Starts empty so the parser can append class entries before any coach refers to the last one.
     */
    public List<ClassInfo> trainTickets = new ArrayList<ClassInfo>();

    public TrainSegment() {
    }

    /**
     * Stores the caller's list as given, so later changes to that list show up here.
     */
    public TrainSegment(Train train, TravelInfo travelInfo, List<ClassInfo> trains) {
        this.train = train;
        this.travelInfo = travelInfo;
        this.trainTickets = trains;
    }

    public Collection<ClassInfo> getTrainTickets() {
        // Read-only view of the live list, not a snapshot.
        return Collections.unmodifiableList(trainTickets);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The printed label is "TrainInfo" even though the class is TrainSegment.
        return new StringBuilder("TrainInfo [mTrain=").append(train).append(", mTravelInfo=").append(travelInfo).
            append(", mTrainTickets=").append(trainTickets).append("]").toString();
        
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(train, flags);
        dest.writeParcelable(travelInfo, flags);

        // writeList writes each element with Parcel.writeValue, so every ClassInfo must be a type
        // writeValue accepts.
        dest.writeList(trainTickets);
    }
}

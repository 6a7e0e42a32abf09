/*
 * Parsed coach-list response: the train segment plus one CoachSelection for each accepted car,
 * iterable in parse order.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TrainCoachesResult extends BaseModel implements Iterable<CoachSelection> {
    public TrainSegment trainInfo;
    public List<CoachSelection> coaches = new ArrayList<>();

    @Override
    public Iterator<CoachSelection> iterator() {
        // Iteration cannot remove entries; the parser adds to coaches directly.
        return Collections.unmodifiableCollection(coaches).iterator();
    }

    @Override
    public String toString() {
        return new StringBuilder("TrainCoachesResult [mTrainInfo=").append(trainInfo).append(", mCoachesInfo=").
                append(coaches).append("]").toString();
    }
}

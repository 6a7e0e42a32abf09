/*
 * Matches a CoachSelection when its details carry the same coach class as the one given to the
 * constructor.
 */
package app.fragments;

import app.booking2.CoachClass;
import app.booking2.CoachSelection;
import com.google.common.base.Predicate;
import ua.com.telbevio.ui.CoachesListActivity;

public class ClassPredicate implements Predicate {

    public final CoachClass seatClass;

    public ClassPredicate(CoachesListActivity activity, CoachClass seatClass) {
        this.seatClass = seatClass;
    }
    @Override
    public boolean apply(Object input) {
        // Compares by reference. Any input that is not a CoachSelection throws ClassCastException.
        // The activity argument is not stored.
        return seatClass == ((CoachSelection) input).details.coachClass;
    }
}

/*
 * Matches a CoachSelection when its details carry the same coach class as the one given to the
 * constructor.
 */
package app.fragments;

import app.booking2.CoachClass;
import app.booking2.CoachSelection;
import c.c.a.a.h_2;
import ua.com.telbevio.ui.CoachesListActivity;

public class ClassPredicate implements h_2 {

    public final CoachClass seatClass;

    public ClassPredicate(CoachesListActivity activity, CoachClass seatClass) {
        this.seatClass = seatClass;
    }
    @Override
    public boolean a(Object input) {
        // Compares by reference. Any input that is not a CoachSelection throws ClassCastException.
        // The activity argument is not stored.
        return seatClass == ((CoachSelection) input).details.coachClass;
    }
}

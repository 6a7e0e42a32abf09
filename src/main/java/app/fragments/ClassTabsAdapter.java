/*
 * Builds coach-class tabs from the inherited items list. Each ClassInfo becomes a tab labeled with
 * its class label and seat total, classes with no seats give disabled tabs, and every gap gets the
 * same divider layout.
 */
package app.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.booking2.ClassInfo;
import app.booking2.CoachClass;
import com.google.common.base.Function;
import ua.com.telbevio.R;

public class ClassTabsAdapter extends TabsFragment<ClassInfo> {

    /**
     * Produces "label (n)", e.g. "X (0)". The getActivity() result is discarded.
     */
    public final Function<ClassInfo, CharSequence> classLabeler = new Function<ClassInfo, CharSequence>() {
        @Override
        public CharSequence apply(ClassInfo classInfo) {
            getActivity();

            final CoachClass clazz = classInfo.coachClass;
            final int freeSeats = classInfo.seats.total;

            return clazz.getLabel() + " (" + freeSeats + ")";
        }
    };

    @Override
    public View createTabView(int position, boolean b, ViewGroup parent) {
        TextView view = (TextView) getActivity()
                .getLayoutInflater()
                .inflate(R.layout.tab_coach_class, parent, false);

        ClassInfo item = items.get(position);

        view.setText(classLabeler.apply(item));

        return view;
    }

    @Override
    public boolean isTabEnabled(int position) {
        // A total of 0 or less disables the tab, so an "X (0)" tab cannot be selected.
        return items.get(position).seats.total > 0;
    }

    @Override
    public View createDivider(int position, int divideId, ViewGroup parent) {
        // The divider does not depend on position or divideId; the same layout is inflated each
        // time.
        return getActivity()
                .getLayoutInflater()
                .inflate(R.layout.tab_coach_divider, parent, false);
    }
}

/*
 * Lists every station by name, sorted under the current locale's collation, scrolls the list as
 * the user types, and reports the tapped station to a listener. The station index lives in a
 * static field shared by every instance. onCreateView builds it, or rebuilds it when the device
 * language changes, so it must run before typing or clicks use the index. A click turns the row's
 * name back into its station through the same sorted map.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import ua.com.telbevio.R;

import app.booking2.Station;

public class CitySelectionFragment extends BaseListFragment {
    /**
     * Shared by all instances and kept across recreation; null until the first onCreateView.
     */
    public static CityIndex sIndex;
    public EditText mCity;
    public CityAdapter mAdapter;
    public CitySelectionListener mSelectionListener;

    public static interface CitySelectionListener {
        void onCitySelected(Station city);
    }

    static class CityIndex {
        public final String language;
        public final SortedMap<String, Station> cities;
        public final List<Station> cityList;
        public final SparseIntArray positions;

        public CityIndex(Context context) {
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            language = conf.locale.getLanguage();
            // The collator orders and compares keys by locale rules, so names it judges equal
            // share one entry and the station loaded later replaces the earlier one.
            SortedMap<String, Station> map = Maps.newTreeMap(Collator.getInstance(conf.locale));

            SparseArray<Station> stations = Station.loadStations(context);
            for (int j = 0, len = stations.size(); j < len; j++) {
                Station station = stations.valueAt(j);
                map.put(station.getName(), station);
            }
            cities = map;

            // positions maps a station id to its row, in the same order as cityList since both
            // read cities.values(); for example the third city by name maps to 2.
            Collection<Station> data = cities.values();
            SparseIntArray positions = new SparseIntArray(data.size());
            int i = 0;
            for (Station city : data) {
                positions.put(city.id, i++);
            }
            this.positions = positions;
            this.cityList = Arrays.asList(cities.values().toArray(new Station[cities.size()]));
        }
    }

    private class CityTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() != 0) {
                String filter = s.toString();
                // tailMap holds the names that sort at or after the typed text, so its first entry
                // is the nearest row whether or not it starts with that text; text past the last
                // name gives an empty map and no scroll.
                SortedMap<String, Station> subByKey = sIndex.cities.tailMap(filter);
                if (!subByKey.isEmpty()) {
                    String firstKeyWithPrefix = subByKey.values().iterator().next().getName();
                    // SparseIntArray.get returns 0 for an id it lacks, which would select the
                    // first row.
                    int index = sIndex.positions.get(subByKey.get(firstKeyWithPrefix).id);
                    CitySelectionFragment.this.setSelection(index);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // strip leading spaces from the entered city name
            int trimPos = 0;
            for (int i = 0, len = s.length(); i < len; i++) {
                if (s.charAt(i) != ' ') {
                    break;
                }
                trimPos = i + 1;
            }
            // For "  Kyiv" trimPos ends at 2, and text of only spaces is cleared entirely. The
            // delete fires the watcher again, and that pass finds trimPos 0, so it stops.
            if (trimPos > 0) {
                s.delete(0, trimPos);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mSelectionListener != null) {
            // Relies on adapter rows being the cityList names in order, so each row name is a key
            // of cities; while no listener is set, clicks are ignored.
            String name = mAdapter.getItem(position);
            Station city = sIndex.cities.get(name);
            mSelectionListener.onCitySelected(city);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // only load cities of the currently selected language
        String defaultSelectedLanguage = getResources().getConfiguration().locale.getLanguage();
        // Only the language part of the locale is compared, so a change of country alone keeps the
        // old index.
        if (sIndex == null || !sIndex.language.equals(defaultSelectedLanguage)) {
            sIndex = new CityIndex(getActivity());
        }

        View v = inflater.inflate(R.layout.fragment_city_selection, container, false);
        mCity = (EditText) v.findViewById(R.id.edt_city);
        mCity.addTextChangedListener(new CityTextWatcher());

        Context context = getActivity();
        // Lists.transform returns a view that computes each name from cityList when it is read.
        List<String> cityNames = Lists.transform(sIndex.cityList, new CityKeyFunction(sIndex));
        ListAdapter adapter = mAdapter = new CityAdapter(getActivity(), cityNames);
        setListAdapter(adapter);
        return v;
    }
}

/*
 * Maps a station to its name, the row text and lookup key used in city selection.
 */
package app.fragments;

import com.google.common.base.Function;

import app.booking2.Station;

public class CityKeyFunction implements Function<Station, String> {
    public CityKeyFunction(CitySelectionFragment.CityIndex cityIndex) {
    }

    @Override
    public String apply(Station obj) {
        return obj.getName();
    }
}

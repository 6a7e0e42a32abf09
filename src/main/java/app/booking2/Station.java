/*
 * Represents a station by its integer id with an optional name. Names come from the paired
 * resource arrays city_ids and city_names and are cached per device language in a static map.
 * findById and getName look ids up in that table through the application instance, so the
 * displayed name follows the current language. Equality and hashing use only the id. Parcels carry
 * the id and then the name.
 */
package app.booking2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Map;

import ua.com.telbevio.R;
import ua.com.telbevio.app.TelbevioApplication;

public class Station implements Parcelable   {

    /**
     * Keyed by the locale's language code; each language's table is built once and kept.
     */
    public static final Map<String, SparseArray<Station>> cache = com.google.common.collect.Maps.newHashMap();

    public final int id;
    public final String name;

    public Station(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns null when the id is not listed in the resource arrays.
     */
    public static Station findById(int id) {
        return loadStations(TelbevioApplication.instance).get(id);
    }

    public String getName() {
        // The resource name wins over the stored one, so a station that was parceled in one
        // language shows the name for the current language; the stored name is used only when the
        // id is absent.
        Station station = loadStations(TelbevioApplication.instance).get(id);
        if (station == null) return name;

        return station.name;
    }

    /**
     * With a null name, getName still resolves through the resources if the id is listed, and
     * returns null otherwise.
     */
    public Station(int id) {
        this.id = id;
        this.name = null;
    }

    public static SparseArray<Station> loadStations(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        final String lang = configuration.locale.getLanguage();
        SparseArray<Station> result = cache.get(lang);
        if (result == null) {
            Resources rc = context.getResources();
            // The two arrays are paired by index, so city_names needs an entry at every index that
            // city_ids has.
            final int[] ids = rc.getIntArray(R.array.city_ids);
            final TypedArray names = rc.obtainTypedArray(R.array.city_names);
            result = new SparseArray<>(ids.length);

            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                String name = names.getString(i);
                Station station = new Station(id, name);
                result.put(id, station);
            }
            names.recycle();
            cache.put(lang, result);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (Station.class != obj.getClass()) return false;
        final Station other = (Station) obj;
        if (this.id != other.id) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals because both use only the id; for example, id 5 hashes to 36.
        return 31 + this.id;
    }

    @Override
    public String toString() {
        return "Station [" + id + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        // The name may be null; writeString and readString carry a null through the parcel.
        out.writeString(name);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<Station> CREATOR = new Creator<Station>() {

        @Override
        public Station createFromParcel(Parcel in) {
            final int id = in.readInt();
            final String name = in.readString();
            return new Station(id, name);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

}

/*
 * ORMLite persister that stores a station as "id|name", keeping the name the server gave.
 */
package ua.com.telbevio.booking;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import app.booking2.Station;

/**
 * Stores a station in one string column.
 */
public class StationPersister extends StringType {

    public static final StationPersister instance = new StationPersister();

    public static StationPersister getSingleton() {
        return instance;
    }

    public StationPersister() {
        super(SqlType.STRING, new Class[] { Station.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        Station station = (Station) javaObject;
        // A null name is written as nothing after the bar: station 2200000 without a name gives
        // "2200000|".
        return station.id + "|" + (station.name == null ? "" : station.name);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        String value = (String) sqlArg;
        // Only the first bar splits, so a name may itself contain bars.
        int bar = value.indexOf('|');
        String name = value.substring(bar + 1);
        // An empty name reads back as null, so an empty name and a null name look the same after a
        // round trip.
        return new Station(Integer.parseInt(value.substring(0, bar)), name.isEmpty() ? null : name);
    }
}

/*
 * ORMLite persister that stores the passengers as a JSON array of [first, last, patronymic,
 * birthday millis] rows.
 */
package ua.com.telbevio.booking;

import com.google.gson.Gson;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.util.ArrayList;
import java.util.List;

import app.passenger.Passenger;
import app.ui.text.date.ParcelableDate;

/**
 * Extends StringType, so the column is a plain string, and it is declared for List fields.
 */
public class PassengersPersister extends StringType {

    /**
     * One shared instance; the persister keeps no per-call state, so getSingleton can hand the
     * same object to every field.
     */
    public static final PassengersPersister instance = new PassengersPersister();

    public static PassengersPersister getSingleton() {
        return instance;
    }

    public PassengersPersister() {
        super(SqlType.STRING, new Class[] { List.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        List<String[]> rows = new ArrayList<>();
        for (Object item : (List<?>) javaObject) {
            Passenger p = (Passenger) item;
            // Each passenger becomes a four-string row, with the birthday as epoch milliseconds;
            // every passenger needs a non-null birthday, since its getTime is read.
            rows.add(new String[] { p.firstName, p.lastName, p.patronymic, String.valueOf(p.birthday.getTime()) });
        }
        return new Gson().toJson(rows);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        List<Passenger> passengers = new ArrayList<>();
        // Rows are read back by position, so the order must match the writer: first, last,
        // patronymic, then the millis parsed as a long.
        for (String[] row : new Gson().fromJson((String) sqlArg, String[][].class)) {
            passengers.add(new Passenger(row[0], row[1], row[2], new ParcelableDate(Long.parseLong(row[3]))));
        }
        return passengers;
    }
}

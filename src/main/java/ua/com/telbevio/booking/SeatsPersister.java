/*
 * ORMLite persister that stores the seat numbers as one comma-joined string, the form the
 * responses give them in.
 */
package ua.com.telbevio.booking;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.util.List;

/**
 * Stores the seat list in one string column; elements are written through their toString and come
 * back as strings.
 */
public class SeatsPersister extends StringType {

    public static final SeatsPersister instance = new SeatsPersister();

    public static SeatsPersister getSingleton() {
        return instance;
    }

    public SeatsPersister() {
        super(SqlType.STRING, new Class[] { List.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // Joins without escaping, so ["12", "14"] becomes "12,14"; a seat number must not contain
        // a comma, or it reads back as two.
        return Joiner.on(',').join((List<?>) javaObject);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // Empty pieces are dropped, so an empty string reads back as an empty list and "12,,14" as
        // [12, 14]; the result is a new mutable ArrayList.
        return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split((String) sqlArg));
    }
}

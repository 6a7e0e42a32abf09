/*
 * ORMLite persister for ParcelableDate fields kept in a LONG column. Writing is inherited from
 * DateLongType, and reading wraps the stored long in a new ParcelableDate.
 */
package ua.com.telbevio.db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateLongType;

import app.ui.text.date.ParcelableDate;

public class ImmDatePersister extends DateLongType {

    public static final ImmDatePersister instance = new ImmDatePersister();

    public static ImmDatePersister getSingleton() {
        return instance;
    }

    public ImmDatePersister() {
        super(SqlType.LONG, new Class[] { ParcelableDate.class });
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return new ParcelableDate((Long) sqlArg);
    }
}

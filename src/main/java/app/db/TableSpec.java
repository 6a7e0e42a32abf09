/*
 * A table that may create or upgrade itself. A handler that returns false makes AppDatabaseHelper
 * use ORMLite's generic create or drop-and-recreate.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

public interface TableSpec{
    Class<?> getTableClass();
    boolean handleCreate(SQLiteDatabase db, ConnectionSource cs);
    boolean handleUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVer, int newVer);
}

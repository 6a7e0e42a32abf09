/*
 * Registers BookingInfo as a table through TableSpec; its create and upgrade hooks run no
 * statements and return false, leaving the table to whatever the caller does with that result.
 */
package app.booking;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import app.db.TableSpec;

import ua.com.telbevio.data.BookingInfo;

public class BookingTableConfig implements TableSpec {
	@Override public boolean handleCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		return false;
	}

	@Override public boolean handleUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
	                                       int oldVersion, int newVersion) {
		return false;
	}

	@Override public Class<?> getTableClass() {
		return BookingInfo.class;
	}
}

/*
 * Hands out the ORMLite runtime-exception DAO for BookingInfo rows keyed by String, asking the
 * wrapped helper for it anew on every getDao call.
 */
package app.booking;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import ua.com.telbevio.data.BookingInfo;

public class BookingDaoProvider {
	public final OrmLiteSqliteOpenHelper helper;

	public BookingDaoProvider(OrmLiteSqliteOpenHelper helper) {
        super();
		this.helper = helper;
	}

	public final RuntimeExceptionDao<BookingInfo, String> getDao() {
		return helper.getRuntimeExceptionDao(BookingInfo.class);
	}
}

/*
 * Keeps booking state in two places: shared preferences and the BookingInfo table. The
 * "booking_stat" file holds the time of the last booking, and the "booking_expiration" file maps
 * each reservation id to its expiration in milliseconds. recordBooking stamps the time and then
 * saves the expiration, while save writes only the database row, so a caller that needs both must
 * call both. clear wipes both preference files and then every row.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.content.Context;

import java.sql.SQLException;
import java.util.Comparator;

import app.time.CalendarUtils;
import app.ui.text.date.ParcelableDate;

import lombok.SneakyThrows;

import ua.com.telbevio.app.TelbevioApplication;
import ua.com.telbevio.data.BookingInfo;

public class BookingManager {
	static final String PREF_BOOKING_STAT = "booking_stat";
	static final String PREF_BOOKING_EXPIRATION = "booking_expiration";
	static final String PREF_LAST_BOOKING_TIME = "last_booking_time";

	public static final ParcelableDate epoch = new ParcelableDate(0L);

	// Latest expiration date first
	public static final Comparator<BookingInfo> byExpiration = new Comparator<BookingInfo>() {
		@Override public int compare(BookingInfo first, BookingInfo second) {
			long firstExpiration = first.getExpirationDate().millis;
			long secondExpiration = second.getExpirationDate().millis;
			return firstExpiration < secondExpiration ? 1 : firstExpiration > secondExpiration ? -1 : 0;
		}
	};

	public final BookingDaoProvider dao;
	public final Context context;

	public BookingManager(Context context) {
		super();
		// Keeping the application context lets the manager outlive whatever activity or service
		// created it.
		this.context = context.getApplicationContext();
		dao = new BookingDaoProvider(TelbevioApplication.databaseHelper);
	}

	@SuppressLint("CommitPrefEdits")
	@SneakyThrows(SQLException.class)
	public void clear() {
		// commit writes synchronously, so both files are empty before the delete runs; the delete
		// builder has no where clause, so it removes every row, and its SQLException is rethrown
		// unchecked.
		context.getSharedPreferences(PREF_BOOKING_STAT, Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences(PREF_BOOKING_EXPIRATION, Context.MODE_PRIVATE).edit().clear().commit();
		dao.getDao().deleteBuilder().delete();
	}

	public void recordBooking(BookingInfo b) {
		context.getSharedPreferences(PREF_BOOKING_STAT, Context.MODE_PRIVATE).edit().putLong(PREF_LAST_BOOKING_TIME, CalendarUtils.currentTimeMillis()).commit();
		saveExpiration(b);
	}

	public void saveExpiration(BookingInfo b) {
		String orderNo = b.getReservationId();
		ParcelableDate expirationDate = b.getExpirationDate();
		// The reservation id is the key, so saving the same id again overwrites its earlier
		// expiration.
		context.getSharedPreferences(PREF_BOOKING_EXPIRATION, Context.MODE_PRIVATE).edit().putLong(orderNo, expirationDate.millis).commit();
	}
	
	/**
	 * Drops the reservation's expiration entry, so no countdown or refresh follows it any more.
	 */
	public void endUpdateAllReservations(String reservationId) {
		context.getSharedPreferences(PREF_BOOKING_EXPIRATION, Context.MODE_PRIVATE).edit().remove(reservationId).commit();
	}

	public void save(BookingInfo b) {
		// createOrUpdate inserts a new row or updates the row with the same id, so repeated saves
		// never duplicate a booking.
		dao.getDao().createOrUpdate(b);
	}
}

/*
 * Keeps one SQLiteOpenHelper per process for the "passengers" database, created the first time
 * getInstance is called. On first creation the helper builds a single table holding an
 * autoincrement id, first and last names, an optional patronymic and a birthday. Callers get the
 * helper through getInstance rather than the public field, which stays null until then.
 */
package app.passenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PassengerDatabase implements PassengerSource {

    /**
     * Assigned only inside getInstance, so reading it directly before the first call gives null.
     */
    public static PassengerDbHelper instance;

    /**
     * Returns singleton {@link PassengerDbHelper} instance, creates it if needed.
     */
    public static synchronized PassengerDbHelper getInstance(final Context context) {
        // Synchronizing on the class stops two threads from each creating a helper. Later calls
        // return the first helper even if they pass a different Context.
        return instance == null ? (instance = new PassengerDbHelper(context)) : instance;
    }

    public static class PassengerDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "passengers";
        private static final int DATABASE_VERSION = 1;
        private static final String COL_ID = "id";
        private static final String COL_BIRTHDAY = "birthday";
        private static final String COL_FIRST_NAME = "first_name";
        private static final String COL_LAST_NAME = "last_name";
        private static final String COL_PATRONYMIC = "patronymic";
        private static final String TABLE_PASSENGERS = DATABASE_NAME;
        /**
         * Produces "id INTEGER primary key autoincrement, first_name TEXT NOT NULL, last_name TEXT
         * NOT NULL, patronymic TEXT, birthday INTEGER", so only the patronymic and birthday may be
         * null.
         */
        private static final String COLS_PASSENGERS = new StringBuilder().append(COL_ID).append(
                " INTEGER primary key autoincrement, ").append(COL_FIRST_NAME).append(" TEXT NOT NULL, ").append(
                COL_LAST_NAME).append(" TEXT NOT NULL, ").append(COL_PATRONYMIC).append(" TEXT, ")
                .append(COL_BIRTHDAY).append(" INTEGER").toString();
        private static final String CREATE_PASSENGERS = new StringBuilder().append("CREATE TABLE ").append(
                TABLE_PASSENGERS).append(" (").append(COLS_PASSENGERS).append(");").toString();

        public PassengerDbHelper(final Context context) {
            // SQLiteOpenHelper opens the file lazily. onCreate runs on the first request for a
            // readable or writable database when no database file exists yet.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(CREATE_PASSENGERS);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }

    }

}

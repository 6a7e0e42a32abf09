/*
 * Creates and upgrades the local SQLite database through ORMLite, letting each registered
 * TableSpec handle its own table first. For each spec, onCreate and onUpgrade call the spec's
 * handler. When the handler returns false, the helper falls back to ORMLite's TableUtils; on
 * upgrade, that fallback drops and recreates the table, so its rows are lost. Any SQLException is
 * logged and rethrown as an unchecked DatabaseException.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.agent.AgentDatabaseHook;
import app.booking.BookingTableConfig;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Tables are created and upgraded in the order of this array, one spec at a time.
     */
    public final TableSpec tables[] = new TableSpec[] {
            new AgentDatabaseHook(),
            new BookingTableConfig(),
    };

    public AppDatabaseHelper(Context context) {
        // Schema version is 5. Opening a database stored at a lower version runs onUpgrade with
        // both versions.
        super(context, "local.db", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        for (TableSpec tab : tables) {
            if (!tab.handleCreate(db, cs)) {
                try {
                    Class<?> cls = tab.getTableClass();
                    String msg = "onCreate: " + cls.getSimpleName();
                    TableUtils.createTable(cs, cls);
                } catch (SQLException e) {
                    Log.e("DatabaseHelper", "Can't create table for " + tab.getTableClass(), e);
                    // onCreate cannot declare SQLException, so the failure is wrapped unchecked
                    // and stops the remaining tables.
                    throw new DatabaseException(e);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVer, int newVer) {
        for (TableSpec tab : tables) {
            if (!tab.handleUpgrade(db, cs, oldVer, newVer)) {
                try {
                    Class<?> cls = tab.getTableClass();
                    String msg = "onCreate: " + cls.getSimpleName();
                    // The true flag makes dropTable ignore errors, so a missing table does not
                    // stop the recreate below.
                    TableUtils.dropTable(cs, cls, true);
                    TableUtils.createTable(cs, cls);
                } catch (SQLException e) {
                    Log.e("DatabaseHelper", "Can't upgrade table for " + tab.getTableClass(),  e);
                    throw new DatabaseException(e);
                }
            }
        }
    }
}

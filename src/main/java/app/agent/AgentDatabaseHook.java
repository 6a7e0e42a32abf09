/*
 * Declares AgentImpl as the table class for database setup, and answers both the create and
 * upgrade hooks with false without touching the database or connection source.
 */
package app.agent;

import android.database.sqlite.SQLiteDatabase;

import app.db.TableSpec;

import com.j256.ormlite.support.ConnectionSource;

import ua.com.telbevio.agent.AgentImpl;

public class AgentDatabaseHook implements TableSpec {
    public AgentDatabaseHook() {
    }

    @Override
    public Class<?> getTableClass() {
        return AgentImpl.class;
    }

    @Override
    public boolean handleCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        return false;
    }

    @Override
    public boolean handleUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        return false;
    }
}

/*
 * Reads and writes agent rows through an ORMLite RuntimeExceptionDao that the given open helper
 * supplies for the AgentImpl table.
 */
package app.agent;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

import ua.com.telbevio.agent.AgentImpl;

public class AgentDao implements AgentStore {
    public final OrmLiteSqliteOpenHelper helper;

    public AgentDao(OrmLiteSqliteOpenHelper helper) {
        this.helper = helper;
    }

    public void update(Agent agent) {
        this.getDao().update(agent);
    }

    public List<Agent> getAll() {
        try {
            // Sorts by the id column in descending order. The checked SQLException from query() is
            // rethrown unchecked, so callers need no throws clause.
            return this.getDao().queryBuilder().orderBy("id", false).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public final RuntimeExceptionDao<Agent, String> getDao() {
        return (RuntimeExceptionDao) helper.getRuntimeExceptionDao(AgentImpl.class);
    }
}

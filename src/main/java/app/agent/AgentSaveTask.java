/*
 * Applies a prepared batch of agent changes through one DAO when called: all deletions first, then
 * updates, then inserts. It returns null, as Callable<Void> requires.
 */
package app.agent;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;
import java.util.concurrent.Callable;

public class AgentSaveTask implements Callable<Void> {
    public final List<Agent> toDelete;
    public final RuntimeExceptionDao<Agent, String> dao;
    public final List<Agent> toUpdate;
    public final List<Agent> toCreate;

    public AgentSaveTask(AgentDao agentDao, List<Agent> toDelete, RuntimeExceptionDao<Agent, String> dao, List<Agent> toUpdate, List<Agent> toCreate) {
        this.toDelete = toDelete;
        this.dao = dao;
        this.toUpdate = toUpdate;
        this.toCreate = toCreate;
    }

    @Override
    public Void call() {
        // Because deletes run before creates, an agent listed in both toDelete and toCreate ends
        // up stored again.
        for (Agent agent : toDelete) {
            this.dao.delete(agent);
        }
        for (Agent agent : toUpdate) {
            this.dao.update(agent);
        }
        for (Agent agent : toCreate) {
            this.dao.create(agent);
        }
        return null;
    }
}

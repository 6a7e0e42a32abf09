package app.agent;

import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

import ua.com.telbevio.agent.AgentQuery;

/**
 * Where agents are created, updated and listed.
 */
public interface AgentRepository {
    void updateAgent(String id, AgentQuery agentQuery, FutureCallback<Agent> callback);

    void fetchList(FutureCallback<List<Agent>> callback);
}

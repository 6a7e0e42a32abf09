/*
 * Exposes an agent's string id, its search query and its status holder.
 */
package app.agent;

import ua.com.telbevio.agent.AgentQuery;

public interface Agent {
    String getId();

    AgentQuery getQuery();

    AgentStatusHolder getStatus();
}

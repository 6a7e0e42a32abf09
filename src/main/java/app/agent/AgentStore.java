/*
 * Empty marker interface that AgentDao implements; it declares no methods.
 */
package app.agent;

public interface AgentStore {
}

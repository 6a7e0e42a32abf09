package app.agent;

/**
 * How agent alerts are shown.
 */
public interface NotificationSettings {
}

package app.route;

/**
 * Marker interface with no members; RecentRoutesStore implements it.
 */
public interface RouteHistory {

}

package app.route;

/**
 * Marker interface with no members; DefaultRoutes implements it.
 */
public interface RouteProvider {
}

package h.a.a.route;

/**
 * Marker interface with no methods; implementations share only the type.
 */
public interface RouteProvider {
}

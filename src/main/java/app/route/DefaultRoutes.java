/*
 * Builds, when the class loads, a fixed list of saved routes, each pairing a departure station
 * looked up by id with one shared arrival station. The list is built once from Station.findById
 * calls and exposed as a public static field; DefaultRoutes has no other members.
 */
package app.route;

import app.booking2.Station;

import com.google.common.collect.Lists;

import java.util.List;

public class DefaultRoutes implements RouteProvider {

    /**
     * Each entry goes through SavedRoute(Station, Station), so every one of the twenty-four routes
     * gets id 0 and keeps only the two station ids. Because SavedRoute equality ignores the id, an
     * entry here compares equal to a recent route with the same departure and arrival.
     */
    public static List<SavedRoute> ROUTES = Lists.newArrayList(
        new SavedRoute(Station.findById(2200200), Station.findById(2200000)),
        new SavedRoute(Station.findById(2210707), Station.findById(2200000)),
        new SavedRoute(Station.findById(2214000), Station.findById(2200000)),
        new SavedRoute(Station.findById(2200400), Station.findById(2200000)),
        new SavedRoute(Station.findById(2210793), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218200), Station.findById(2200000)),
        new SavedRoute(Station.findById(2208410), Station.findById(2200000)),
        new SavedRoute(Station.findById(2214200), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218060), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218999), Station.findById(2200000)),
        new SavedRoute(Station.findById(2208548), Station.findById(2200000)),
        new SavedRoute(Station.findById(2208000), Station.findById(2200000)),
        new SavedRoute(Station.findById(2204330), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218400), Station.findById(2200000)),
        new SavedRoute(Station.findById(2210001), Station.findById(2200000)),
        new SavedRoute(Station.findById(2204450), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218394), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218095), Station.findById(2200000)),
        new SavedRoute(Station.findById(2204000), Station.findById(2200000)),
        new SavedRoute(Station.findById(2208530), Station.findById(2200000)),
        new SavedRoute(Station.findById(2200300), Station.findById(2200000)),
        new SavedRoute(Station.findById(2208340), Station.findById(2200000)),
        new SavedRoute(Station.findById(2218500), Station.findById(2200000)),
        new SavedRoute(Station.findById(2200600), Station.findById(2200000))
    );
}

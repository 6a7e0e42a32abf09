package app.passenger;

/**
 * Marker type for passenger storage; it declares no methods.
 */
public interface PassengerSource {

}

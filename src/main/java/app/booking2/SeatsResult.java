/*
 * Collects the seats parsed from one response. The parser handlers add to seats directly, while
 * iteration goes through a read-only view, so the iterator cannot remove seats.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class SeatsResult extends BaseModel implements Iterable<Seat> {
	public Collection<Seat> seats = new ArrayList<>();

	@Override
	public Iterator<Seat> iterator() {
		return Collections.unmodifiableCollection(seats).iterator();
	}

	@Override
	public String toString() {
		return "CoachSeatsResult [mSeats=" + seats + "]";
	}
}

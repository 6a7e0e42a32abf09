/*
 * Holds the ordered train segments produced by the search parsers. The parsers append directly to
 * the public items list. getItems and iterator hand out read-only views of the same list, so
 * callers can read but not change it through them.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TrainSearchResult extends BaseModel implements Iterable<TrainSegment> {
    /**
     * Public and mutable so parser handlers can append segments and read the last one during
     * parsing.
     */
    public List<TrainSegment> items = new ArrayList<>();

    public Collection<TrainSegment> getItems() {
        // Read-only view over the live list: later additions show through, and any mutator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    @Override
    public Iterator<TrainSegment> iterator() {
        // Iterator of a read-only view, so its remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public String toString() {
        return new StringBuilder("TrainSearchResult [").append("mItems=").append(items).append("]").toString();
    }
}

package app.ui.text;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

/**
 * List view over a collection; {@link #get(int)} walks the iterator up to the index.
 */
public class CollectionList<T> extends AbstractList<T> {

    public final Collection<T> collection;

    public CollectionList(Collection<T> collection) {
        this.collection = collection;
    }

    @Override
    public T get(int index) {
        Iterator<T> iterator = collection.iterator();
        for (int i = 0; i < index; i++)
            iterator.next();
        // An index at or past size() makes the iterator throw NoSuchElementException rather than
        // IndexOutOfBoundsException.
        return iterator.next();
    }

    @Override
    public int size() {
        return collection.size();
    }
}

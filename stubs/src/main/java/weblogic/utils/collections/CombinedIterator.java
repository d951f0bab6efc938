// Stand-in for the application server's utilities: iterates over the elements of the given list.
package weblogic.utils.collections;

import java.util.Iterator;
import java.util.List;

public class CombinedIterator implements Iterator {
    private final Iterator iterator;

    public CombinedIterator(List elements) {
        this.iterator = elements.iterator();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }
}

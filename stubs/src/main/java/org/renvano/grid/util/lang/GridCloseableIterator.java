/* Stand-in for the grid kernel's closeable iterator, usable in for-each (kernel API). */
package org.renvano.grid.util.lang;

import java.util.Iterator;
import org.renvano.grid.GridException;

public interface GridCloseableIterator<T> extends Iterator<T>, Iterable<T>, AutoCloseable {
    @Override default Iterator<T> iterator() { return this; }

    @Override void close() throws GridException;
}

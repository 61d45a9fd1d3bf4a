/* Stand-in for the grid kernel's cache transaction (kernel API). */
package org.renvano.grid.cache;

import org.renvano.grid.GridException;

public interface GridCacheTx extends AutoCloseable {
    void commit() throws GridException;

    /** Ends the transaction (rolls back what was not committed). */
    @Override void close() throws GridException;

    /** Ends the transaction (the older name of {@link #close()}). */
    default void end() throws GridException {
        close();
    }
}

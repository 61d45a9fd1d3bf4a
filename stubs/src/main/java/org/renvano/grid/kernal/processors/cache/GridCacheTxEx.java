/* Stand-in for the grid kernel's internal transaction (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridFuture;
import org.renvano.grid.cache.GridCacheTx;

public interface GridCacheTxEx<K, V> extends GridCacheTx {
    boolean local();

    long topologyVersion();

    GridFuture<?> finishFuture();
}

/* Stand-in for the grid kernel's transaction manager: lists the cache's active transactions (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GridCacheTxManager {
    private final Set<GridCacheTxEx<?, ?>> txs = Collections.newSetFromMap(new ConcurrentHashMap<GridCacheTxEx<?, ?>, Boolean>());

    void onTxStarted(GridCacheTxEx<?, ?> tx) { txs.add(tx); }

    void onTxFinished(GridCacheTxEx<?, ?> tx) { txs.remove(tx); }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> txs() { return new ArrayList<>((Collection<T>)(Collection<?>)txs); }
}

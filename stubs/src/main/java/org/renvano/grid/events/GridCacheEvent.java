/* Stand-in for the grid kernel's cache event. */
package org.renvano.grid.events;

import org.renvano.grid.GridNode;

public class GridCacheEvent extends GridEventAdapter {
    private final String cacheName;

    private final Object key;

    private final Object newVal;

    public GridCacheEvent(GridNode node, String cacheName, int type, Object key, Object newVal) {
        super(node, "Cache event [cache=" + cacheName + ", key=" + key + ']', type);

        this.cacheName = cacheName;
        this.key = key;
        this.newVal = newVal;
    }

    public String cacheName() {
        return cacheName;
    }

    public <K> K key() {
        return (K)key;
    }

    public Object newValue() {
        return newVal;
    }
}

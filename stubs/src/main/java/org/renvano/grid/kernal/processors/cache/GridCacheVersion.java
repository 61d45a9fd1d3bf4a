/* Stand-in for the grid kernel's cache entry version: topology version, order, and the data centre that wrote it (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.io.Serializable;

public class GridCacheVersion implements Serializable, Comparable<GridCacheVersion> {
    private final int topVer;
    private final long order;
    private final byte dataCenterId;

    public GridCacheVersion(int topVer, long order, byte dataCenterId) {
        this.topVer = topVer;
        this.order = order;
        this.dataCenterId = dataCenterId;
    }

    public int topologyVersion() { return topVer; }

    public long order() { return order; }

    public byte dataCenterId() { return dataCenterId; }

    /** @return Version to replicate with (this version: the stand-in keeps no separate DR version). */
    public GridCacheVersion drVersion() { return this; }

    @Override public int compareTo(GridCacheVersion o) {
        return topVer != o.topVer ? Integer.compare(topVer, o.topVer) : Long.compare(order, o.order);
    }

    @Override public boolean equals(Object o) {
        return o instanceof GridCacheVersion && ((GridCacheVersion)o).topVer == topVer &&
            ((GridCacheVersion)o).order == order && ((GridCacheVersion)o).dataCenterId == dataCenterId;
    }

    @Override public int hashCode() { return (int)(order ^ (order >>> 32)) * 31 + topVer; }

    @Override public String toString() {
        return "GridCacheVersion [topVer=" + topVer + ", order=" + order + ", dataCenterId=" + dataCenterId + ']';
    }
}

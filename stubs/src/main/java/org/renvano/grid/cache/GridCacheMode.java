/* Stand-in for the grid kernel's cache modes. */
package org.renvano.grid.cache;

public enum GridCacheMode {
    LOCAL,
    REPLICATED,
    PARTITIONED
}

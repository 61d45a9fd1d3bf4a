/* Stand-in for the grid kernel's cache distribution modes. */
package org.renvano.grid.cache;

public enum GridCacheDistributionMode {
    CLIENT_ONLY,
    NEAR_ONLY,
    NEAR_PARTITIONED,
    PARTITIONED_ONLY
}

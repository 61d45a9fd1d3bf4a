/* Stand-in for the grid kernel's cache atomicity modes. */
package org.renvano.grid.cache;

public enum GridCacheAtomicityMode {
    TRANSACTIONAL,
    ATOMIC
}

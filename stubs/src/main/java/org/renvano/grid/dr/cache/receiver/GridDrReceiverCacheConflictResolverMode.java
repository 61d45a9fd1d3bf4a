/* Stand-in for the grid kernel's DR receiver cache conflict resolver mode (public DR API). */
package org.renvano.grid.dr.cache.receiver;

public enum GridDrReceiverCacheConflictResolverMode {
    /** The newer version wins; the resolver is asked only when versions do not decide. */
    DR_AUTO,

    /** The resolver is always asked. */
    DR_ALWAYS,

    /** The received entry always wins. */
    DR_NEVER
}

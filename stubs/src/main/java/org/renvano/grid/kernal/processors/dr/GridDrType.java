/* Stand-in for the grid kernel's DR update type (why a cache hands an entry to DR; kernel API). */
package org.renvano.grid.kernal.processors.dr;

public enum GridDrType {
    /** Update on the primary node. */
    DR_PRIMARY,

    /** Update on a backup node. */
    DR_BACKUP,

    /** Update from a cache load. */
    DR_LOAD,

    /** Update from preloading. */
    DR_PRELOAD
}

/*
 * Stand-in for the grid kernel's DR receiver conflict resolver mode: how an update from another data
 * centre that conflicts with a local one is resolved.
 */
package org.renvano.grid.dr.cache.receiver;

/**
 * Conflict resolver mode.
 */
public enum GridDrReceiverCacheConflictResolverMode {
    /** Newer update wins, without the user's resolver. */
    DR_AUTO,

    /** The user's resolver always decides. */
    DR_ALWAYS
}

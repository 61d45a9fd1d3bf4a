package org.renvano.grid.kernal.processors.mongo.index;

/**
 * Describes index sort order.
 */
public enum GridMongoIndexSort {
    /** No sort. */
    NONE,

    /** Direct. */
    DIRECT,

    /** Reverse. */
    REVERSE
}

/*
 * Stand-in for the grid kernel's GGFS mode: how a GGFS path relates to its secondary (Hadoop) file
 * system.
 */
package org.renvano.grid.ggfs;

/**
 * GGFS mode.
 */
public enum GridGgfsMode {
    /** Data lives in GGFS only. */
    PRIMARY,

    /** Data lives in the secondary file system only. */
    PROXY,

    /** Written through to the secondary file system synchronously. */
    DUAL_SYNC,

    /** Written through to the secondary file system asynchronously. */
    DUAL_ASYNC
}

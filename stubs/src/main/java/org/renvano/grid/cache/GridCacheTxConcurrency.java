/* Stand-in for the grid kernel's transaction concurrency (kernel API). */
package org.renvano.grid.cache;

public enum GridCacheTxConcurrency { OPTIMISTIC, PESSIMISTIC }

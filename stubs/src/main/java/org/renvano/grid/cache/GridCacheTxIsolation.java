/* Stand-in for the grid kernel's transaction isolation (kernel API). */
package org.renvano.grid.cache;

public enum GridCacheTxIsolation { READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE }

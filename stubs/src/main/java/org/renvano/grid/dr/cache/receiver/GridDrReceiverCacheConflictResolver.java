/* Stand-in for the grid kernel's DR receiver cache conflict resolver (user plug-in; started and stopped with the cache) (public DR API). */
package org.renvano.grid.dr.cache.receiver;

public interface GridDrReceiverCacheConflictResolver<K, V> { }

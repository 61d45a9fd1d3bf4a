/* Stand-in for the grid kernel's partition state (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache.distributed.dht;

public enum GridDhtPartitionState { MOVING, OWNING, RENTING, EVICTED }

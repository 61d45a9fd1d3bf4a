/* Stand-in for the grid kernel's message thread pools. */
package org.renvano.grid.kernal.managers.communication;

public enum GridIoPolicy {
    PUBLIC_POOL,
    P2P_POOL,
    SYSTEM_POOL,
    MANAGEMENT_POOL
}

/* Stand-in for the grid kernel's sender hub load balancing mode (public DR API). */
package org.renvano.grid.dr.hub.sender;

public enum GridDrSenderHubLoadBalancingMode { DR_ROUND_ROBIN, DR_RANDOM }

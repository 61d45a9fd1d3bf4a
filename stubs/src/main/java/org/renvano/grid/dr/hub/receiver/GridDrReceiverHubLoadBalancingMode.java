/* Stand-in for the grid kernel's receiver hub load balancing mode (public DR API). */
package org.renvano.grid.dr.hub.receiver;

public enum GridDrReceiverHubLoadBalancingMode { DR_ROUND_ROBIN, DR_RANDOM }

/* Stand-in for the grid kernel's answer of a task to a job result. */
package org.renvano.grid.compute;

public enum GridComputeJobResultPolicy {
    WAIT,
    REDUCE,
    FAILOVER
}

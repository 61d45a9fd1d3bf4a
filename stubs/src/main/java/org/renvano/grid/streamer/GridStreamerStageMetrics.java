/*
 * Stand-in for the grid kernel's metrics of one streamer stage, as Visor reads them.
 */
package org.renvano.grid.streamer;

/**
 * Stage metrics.
 */
public interface GridStreamerStageMetrics {
    public String name();

    public long minimumExecutionTime();

    public long averageExecutionTime();

    public long maximumExecutionTime();

    public long minimumWaitingTime();

    public long averageWaitingTime();

    public long maximumWaitingTime();

    public long totalExecutionCount();

    public int failuresCount();

    public boolean executing();
}

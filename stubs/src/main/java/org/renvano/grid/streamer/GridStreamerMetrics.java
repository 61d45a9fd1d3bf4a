/*
 * Stand-in for the grid kernel's streamer metrics, as Visor reads them.
 */
package org.renvano.grid.streamer;

import java.util.Collection;

/**
 * Streamer metrics.
 */
public interface GridStreamerMetrics {
    public Collection<GridStreamerStageMetrics> stageMetrics();

    public Collection<GridStreamerWindowMetrics> windowMetrics();

    public int stageActiveExecutionCount();

    public int stageWaitingExecutionCount();

    public int executorServiceCapacity();

    public long pipelineMinimumExecutionTime();

    public long pipelineAverageExecutionTime();

    public long pipelineMaximumExecutionTime();

    public int pipelineMinimumExecutionNodes();

    public int pipelineAverageExecutionNodes();

    public int pipelineMaximumExecutionNodes();

    public long queryMinimumExecutionTime();

    public long queryAverageExecutionTime();

    public long queryMaximumExecutionTime();

    public int queryMinimumExecutionNodes();

    public int queryAverageExecutionNodes();

    public int queryMaximumExecutionNodes();
}

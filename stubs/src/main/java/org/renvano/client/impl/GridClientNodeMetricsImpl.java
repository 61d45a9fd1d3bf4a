/* Stand-in for the grid client's node metrics: a serializable snapshot of a node's metrics. */
package org.renvano.client.impl;

import java.io.Serializable;
import org.renvano.client.GridClientNodeMetrics;
import org.renvano.grid.GridNodeMetrics;

public class GridClientNodeMetricsImpl implements GridClientNodeMetrics, Serializable {
    private final int cpus;
    private final double cpuLoad;
    private final long heapUsed;
    private final long heapCommitted;
    private final long heapMax;
    private final long nonHeapUsed;
    private final int threads;
    private final long upTime;
    private final long startTime;
    private final long lastUpdate;

    public GridClientNodeMetricsImpl(GridNodeMetrics m) {
        cpus = m.getTotalCpus();
        cpuLoad = m.getCurrentCpuLoad();
        heapUsed = m.getHeapMemoryUsed();
        heapCommitted = m.getHeapMemoryCommitted();
        heapMax = m.getHeapMemoryMaximum();
        nonHeapUsed = m.getNonHeapMemoryUsed();
        threads = m.getCurrentThreadCount();
        upTime = m.getUpTime();
        startTime = m.getStartTime();
        lastUpdate = m.getLastUpdateTime();
    }

    @Override public int getTotalCpus() { return cpus; }
    @Override public double getCurrentCpuLoad() { return cpuLoad; }
    @Override public long getHeapMemoryUsed() { return heapUsed; }
    @Override public long getHeapMemoryCommitted() { return heapCommitted; }
    @Override public long getHeapMemoryMaximum() { return heapMax; }
    @Override public long getNonHeapMemoryUsed() { return nonHeapUsed; }
    @Override public int getCurrentThreadCount() { return threads; }
    @Override public long getUpTime() { return upTime; }
    @Override public long getStartTime() { return startTime; }
    @Override public long getLastUpdateTime() { return lastUpdate; }
}

/* Stand-in for the grid client's node metrics (a snapshot sent by the node). */
package org.renvano.client;

public interface GridClientNodeMetrics {
    public int getTotalCpus();

    public double getCurrentCpuLoad();

    public long getHeapMemoryUsed();

    public long getHeapMemoryCommitted();

    public long getHeapMemoryMaximum();

    public long getNonHeapMemoryUsed();

    public int getCurrentThreadCount();

    public long getUpTime();

    public long getStartTime();

    public long getLastUpdateTime();
}

/* Stand-in for the grid kernel's node metrics (read from java.lang.management). */
package org.renvano.grid;

public interface GridNodeMetrics {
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

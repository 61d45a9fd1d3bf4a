/* Stand-in for the grid client's node metrics (a snapshot sent by the node). */
package org.renvano.client;

/**
 * Read-only getters of one node's metrics snapshot: CPU, heap and non-heap memory, threads, file
 * system space, message and byte counts, and job and task counters.
 */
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

    public double getAverageCpuLoad();

    public double getCurrentGcCpuLoad();

    public long getHeapMemoryInitialized();

    public long getNonHeapMemoryInitialized();

    public long getNonHeapMemoryCommitted();

    public long getNonHeapMemoryMaximum();

    public int getMaximumThreadCount();

    public long getTotalStartedThreadCount();

    public int getCurrentDaemonThreadCount();

    public long getFileSystemFreeSpace();

    public long getFileSystemTotalSpace();

    public long getFileSystemUsableSpace();

    public long getLastDataVersion();

    public int getSentMessagesCount();

    public long getSentBytesCount();

    public int getReceivedMessagesCount();

    public long getReceivedBytesCount();

    public int getCurrentActiveJobs();

    public int getMaximumActiveJobs();

    public float getAverageActiveJobs();

    public int getCurrentWaitingJobs();

    public int getMaximumWaitingJobs();

    public float getAverageWaitingJobs();

    public int getCurrentRejectedJobs();

    public int getMaximumRejectedJobs();

    public float getAverageRejectedJobs();

    public int getTotalRejectedJobs();

    public int getCurrentCancelledJobs();

    public int getMaximumCancelledJobs();

    public float getAverageCancelledJobs();

    public int getTotalCancelledJobs();

    public int getTotalExecutedJobs();

    public long getCurrentJobWaitTime();

    public long getMaximumJobWaitTime();

    public double getAverageJobWaitTime();

    public long getCurrentJobExecuteTime();

    public long getMaximumJobExecuteTime();

    public double getAverageJobExecuteTime();

    public int getTotalExecutedTasks();
}

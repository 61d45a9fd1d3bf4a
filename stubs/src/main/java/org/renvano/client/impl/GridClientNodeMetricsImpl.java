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
    private final double averageCpuLoad;
    private final double currentGcCpuLoad;
    private final long heapMemoryInitialized;
    private final long nonHeapMemoryInitialized;
    private final long nonHeapMemoryCommitted;
    private final long nonHeapMemoryMaximum;
    private final int maximumThreadCount;
    private final long totalStartedThreadCount;
    private final int currentDaemonThreadCount;
    private final long fileSystemFreeSpace;
    private final long fileSystemTotalSpace;
    private final long fileSystemUsableSpace;
    private final long lastDataVersion;
    private final int sentMessagesCount;
    private final long sentBytesCount;
    private final int receivedMessagesCount;
    private final long receivedBytesCount;
    private final int currentActiveJobs;
    private final int maximumActiveJobs;
    private final float averageActiveJobs;
    private final int currentWaitingJobs;
    private final int maximumWaitingJobs;
    private final float averageWaitingJobs;
    private final int currentRejectedJobs;
    private final int maximumRejectedJobs;
    private final float averageRejectedJobs;
    private final int totalRejectedJobs;
    private final int currentCancelledJobs;
    private final int maximumCancelledJobs;
    private final float averageCancelledJobs;
    private final int totalCancelledJobs;
    private final int totalExecutedJobs;
    private final long currentJobWaitTime;
    private final long maximumJobWaitTime;
    private final double averageJobWaitTime;
    private final long currentJobExecuteTime;
    private final long maximumJobExecuteTime;
    private final double averageJobExecuteTime;
    private final int totalExecutedTasks;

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
        averageCpuLoad = m.getAverageCpuLoad();
        currentGcCpuLoad = m.getCurrentGcCpuLoad();
        heapMemoryInitialized = m.getHeapMemoryInitialized();
        nonHeapMemoryInitialized = m.getNonHeapMemoryInitialized();
        nonHeapMemoryCommitted = m.getNonHeapMemoryCommitted();
        nonHeapMemoryMaximum = m.getNonHeapMemoryMaximum();
        maximumThreadCount = m.getMaximumThreadCount();
        totalStartedThreadCount = m.getTotalStartedThreadCount();
        currentDaemonThreadCount = m.getCurrentDaemonThreadCount();
        fileSystemFreeSpace = m.getFileSystemFreeSpace();
        fileSystemTotalSpace = m.getFileSystemTotalSpace();
        fileSystemUsableSpace = m.getFileSystemUsableSpace();
        lastDataVersion = m.getLastDataVersion();
        sentMessagesCount = m.getSentMessagesCount();
        sentBytesCount = m.getSentBytesCount();
        receivedMessagesCount = m.getReceivedMessagesCount();
        receivedBytesCount = m.getReceivedBytesCount();
        currentActiveJobs = m.getCurrentActiveJobs();
        maximumActiveJobs = m.getMaximumActiveJobs();
        averageActiveJobs = m.getAverageActiveJobs();
        currentWaitingJobs = m.getCurrentWaitingJobs();
        maximumWaitingJobs = m.getMaximumWaitingJobs();
        averageWaitingJobs = m.getAverageWaitingJobs();
        currentRejectedJobs = m.getCurrentRejectedJobs();
        maximumRejectedJobs = m.getMaximumRejectedJobs();
        averageRejectedJobs = m.getAverageRejectedJobs();
        totalRejectedJobs = m.getTotalRejectedJobs();
        currentCancelledJobs = m.getCurrentCancelledJobs();
        maximumCancelledJobs = m.getMaximumCancelledJobs();
        averageCancelledJobs = m.getAverageCancelledJobs();
        totalCancelledJobs = m.getTotalCancelledJobs();
        totalExecutedJobs = m.getTotalExecutedJobs();
        currentJobWaitTime = m.getCurrentJobWaitTime();
        maximumJobWaitTime = m.getMaximumJobWaitTime();
        averageJobWaitTime = m.getAverageJobWaitTime();
        currentJobExecuteTime = m.getCurrentJobExecuteTime();
        maximumJobExecuteTime = m.getMaximumJobExecuteTime();
        averageJobExecuteTime = m.getAverageJobExecuteTime();
        totalExecutedTasks = m.getTotalExecutedTasks();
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
    @Override public double getAverageCpuLoad() { return averageCpuLoad; }
    @Override public double getCurrentGcCpuLoad() { return currentGcCpuLoad; }
    @Override public long getHeapMemoryInitialized() { return heapMemoryInitialized; }
    @Override public long getNonHeapMemoryInitialized() { return nonHeapMemoryInitialized; }
    @Override public long getNonHeapMemoryCommitted() { return nonHeapMemoryCommitted; }
    @Override public long getNonHeapMemoryMaximum() { return nonHeapMemoryMaximum; }
    @Override public int getMaximumThreadCount() { return maximumThreadCount; }
    @Override public long getTotalStartedThreadCount() { return totalStartedThreadCount; }
    @Override public int getCurrentDaemonThreadCount() { return currentDaemonThreadCount; }
    @Override public long getFileSystemFreeSpace() { return fileSystemFreeSpace; }
    @Override public long getFileSystemTotalSpace() { return fileSystemTotalSpace; }
    @Override public long getFileSystemUsableSpace() { return fileSystemUsableSpace; }
    @Override public long getLastDataVersion() { return lastDataVersion; }
    @Override public int getSentMessagesCount() { return sentMessagesCount; }
    @Override public long getSentBytesCount() { return sentBytesCount; }
    @Override public int getReceivedMessagesCount() { return receivedMessagesCount; }
    @Override public long getReceivedBytesCount() { return receivedBytesCount; }
    @Override public int getCurrentActiveJobs() { return currentActiveJobs; }
    @Override public int getMaximumActiveJobs() { return maximumActiveJobs; }
    @Override public float getAverageActiveJobs() { return averageActiveJobs; }
    @Override public int getCurrentWaitingJobs() { return currentWaitingJobs; }
    @Override public int getMaximumWaitingJobs() { return maximumWaitingJobs; }
    @Override public float getAverageWaitingJobs() { return averageWaitingJobs; }
    @Override public int getCurrentRejectedJobs() { return currentRejectedJobs; }
    @Override public int getMaximumRejectedJobs() { return maximumRejectedJobs; }
    @Override public float getAverageRejectedJobs() { return averageRejectedJobs; }
    @Override public int getTotalRejectedJobs() { return totalRejectedJobs; }
    @Override public int getCurrentCancelledJobs() { return currentCancelledJobs; }
    @Override public int getMaximumCancelledJobs() { return maximumCancelledJobs; }
    @Override public float getAverageCancelledJobs() { return averageCancelledJobs; }
    @Override public int getTotalCancelledJobs() { return totalCancelledJobs; }
    @Override public int getTotalExecutedJobs() { return totalExecutedJobs; }
    @Override public long getCurrentJobWaitTime() { return currentJobWaitTime; }
    @Override public long getMaximumJobWaitTime() { return maximumJobWaitTime; }
    @Override public double getAverageJobWaitTime() { return averageJobWaitTime; }
    @Override public long getCurrentJobExecuteTime() { return currentJobExecuteTime; }
    @Override public long getMaximumJobExecuteTime() { return maximumJobExecuteTime; }
    @Override public double getAverageJobExecuteTime() { return averageJobExecuteTime; }
    @Override public int getTotalExecutedTasks() { return totalExecutedTasks; }
}

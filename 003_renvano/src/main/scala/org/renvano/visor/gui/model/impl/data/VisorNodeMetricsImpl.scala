/*
 * Two classes that freeze a node's metrics into immutable values, so GUI code reads either kind
 * through the same VisorNodeMetrics type. VisorNodeMetricsInProcImpl copies from an in-process
 * GridNodeMetrics, and VisorNodeMetricsClientImpl copies from a GridClientNodeMetrics obtained
 * through the client API. Each one calls every getter exactly once, during construction. Later
 * changes in the source object never reach the snapshot. A metric added to one class must be added
 * to the other with the same name and type to keep the two in step.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridNodeMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNodeMetrics
import org.renvano.client.GridClientNodeMetrics

/**
 * Peer node metrics snapshot.
 */
class VisorNodeMetricsInProcImpl(@transient impl: GridNodeMetrics) extends VisorNodeMetrics {
    // A null source fails here with an AssertionError before any getter runs, rather than with a
    // NullPointerException partway through field initialisation.
    assert(impl != null)

    @impl val avgActiveJobs: Double = impl.getAverageActiveJobs
    @impl val avgWaitingJobs: Double = impl.getAverageWaitingJobs
    @impl val avgCancelledJobs: Double = impl.getAverageCancelledJobs
    @impl val lastUpdateTime: Long = impl.getLastUpdateTime
    @impl val curActiveJobs: Int = impl.getCurrentActiveJobs
    @impl val maxActiveJobs: Int = impl.getMaximumActiveJobs
    @impl val maxWaitingJobs: Int = impl.getMaximumWaitingJobs
    @impl val curWaitingJobs: Int = impl.getCurrentWaitingJobs
    @impl val maxRejectedJobs: Int = impl.getMaximumRejectedJobs
    @impl val curRejectedJobs: Int = impl.getCurrentRejectedJobs
    /**
     * Unlike the other averages, which are Double, this one is declared Float.
     */
    @impl val avgRejectedJobs: Float = impl.getAverageRejectedJobs
    @impl val totalRejectedJobs: Int = impl.getTotalRejectedJobs
    @impl val maxCancelledJobs: Int = impl.getMaximumCancelledJobs
    @impl val curCancelledJobs: Int = impl.getCurrentCancelledJobs
    @impl val totalCancelledJobs: Int = impl.getTotalCancelledJobs
    @impl val totalExecutedJobs: Int = impl.getTotalExecutedJobs
    @impl val maxJobWaitTime:  Long = impl.getMaximumJobWaitTime
    @impl val curJobWaitTime: Long = impl.getCurrentJobWaitTime
    @impl val avgJobWaitTime: Double = impl.getAverageJobWaitTime
    @impl val maxJobExecuteTime: Long = impl.getMaximumJobExecuteTime
    @impl val curJobExecuteTime: Long = impl.getCurrentJobExecuteTime
    @impl val avgJobExecuteTime: Double = impl.getAverageJobExecuteTime
    @impl val totalExecutedTasks: Int = impl.getTotalExecutedTasks
    @impl val curCpuLoad: Double = impl.getCurrentCpuLoad
    @impl val avgCpuLoad: Double = impl.getAverageCpuLoad
    @impl val curGcCpuLoad: Double = impl.getCurrentGcCpuLoad
    @impl val heapMemoryInitialized: Long = impl.getHeapMemoryInitialized
    @impl val heapMemoryUsed: Long = impl.getHeapMemoryUsed
    @impl val heapMemoryCommitted: Long = impl.getHeapMemoryCommitted
    @impl val heapMemoryMaximum: Long = impl.getHeapMemoryMaximum
    @impl val nonHeapMemoryInitialized: Long = impl.getNonHeapMemoryInitialized
    @impl val nonHeapMemoryUsed: Long = impl.getNonHeapMemoryUsed
    @impl val nonHeapMemoryCommitted: Long = impl.getNonHeapMemoryCommitted
    @impl val nonHeapMemoryMaximum: Long = impl.getNonHeapMemoryMaximum
    @impl val curThreadCount: Int = impl.getCurrentThreadCount
    @impl val maxThreadCount: Int = impl.getMaximumThreadCount
    /**
     * This total is a Long, while the other thread counts here are Int.
     */
    @impl val totalStartedThreadCount: Long = impl.getTotalStartedThreadCount
    @impl val curDaemonThreadCount: Int = impl.getCurrentDaemonThreadCount
    @impl val fileSystemFreeSpace: Long = impl.getFileSystemFreeSpace
    @impl val fileSystemTotalSpace: Long = impl.getFileSystemTotalSpace
    @impl val fileSystemUsableSpace: Long = impl.getFileSystemUsableSpace
    @impl val lastDataVersion: Long = impl.getLastDataVersion
    @impl val sentMessagesCount: Int = impl.getSentMessagesCount
    @impl val sentBytesCount: Long = impl.getSentBytesCount
    @impl val receivedMessagesCount: Int = impl.getReceivedMessagesCount
    @impl val receivedBytesCount: Long = impl.getReceivedBytesCount
}

/**
 * Peer node metrics snapshot.
 */
class VisorNodeMetricsClientImpl(@transient impl: GridClientNodeMetrics) extends VisorNodeMetrics {
    // The client-side source is copied with the same null check and the same field order as the
    // in-process class above. A null client metrics object is rejected here before any field is
    // read.
    assert(impl != null)

    /**
     * Each val mirrors the getter of the same meaning on GridClientNodeMetrics. The types match
     * the in-process class field for field, so consumers cannot tell which source produced a
     * snapshot.
     */
    @impl val avgActiveJobs: Double = impl.getAverageActiveJobs
    @impl val avgWaitingJobs: Double = impl.getAverageWaitingJobs
    @impl val avgCancelledJobs: Double = impl.getAverageCancelledJobs
    @impl val lastUpdateTime: Long = impl.getLastUpdateTime
    @impl val curActiveJobs: Int = impl.getCurrentActiveJobs
    @impl val maxActiveJobs: Int = impl.getMaximumActiveJobs
    @impl val maxWaitingJobs: Int = impl.getMaximumWaitingJobs
    @impl val curWaitingJobs: Int = impl.getCurrentWaitingJobs
    @impl val maxRejectedJobs: Int = impl.getMaximumRejectedJobs
    @impl val curRejectedJobs: Int = impl.getCurrentRejectedJobs
    @impl val avgRejectedJobs: Float = impl.getAverageRejectedJobs
    @impl val totalRejectedJobs: Int = impl.getTotalRejectedJobs
    @impl val maxCancelledJobs: Int = impl.getMaximumCancelledJobs
    @impl val curCancelledJobs: Int = impl.getCurrentCancelledJobs
    @impl val totalCancelledJobs: Int = impl.getTotalCancelledJobs
    @impl val totalExecutedJobs: Int = impl.getTotalExecutedJobs
    @impl val maxJobWaitTime:  Long = impl.getMaximumJobWaitTime
    @impl val curJobWaitTime: Long = impl.getCurrentJobWaitTime
    @impl val avgJobWaitTime: Double = impl.getAverageJobWaitTime
    @impl val maxJobExecuteTime: Long = impl.getMaximumJobExecuteTime
    @impl val curJobExecuteTime: Long = impl.getCurrentJobExecuteTime
    @impl val avgJobExecuteTime: Double = impl.getAverageJobExecuteTime
    @impl val totalExecutedTasks: Int = impl.getTotalExecutedTasks
    @impl val curCpuLoad: Double = impl.getCurrentCpuLoad
    @impl val avgCpuLoad: Double = impl.getAverageCpuLoad
    @impl val curGcCpuLoad: Double = impl.getCurrentGcCpuLoad
    @impl val heapMemoryInitialized: Long = impl.getHeapMemoryInitialized
    @impl val heapMemoryUsed: Long = impl.getHeapMemoryUsed
    @impl val heapMemoryCommitted: Long = impl.getHeapMemoryCommitted
    @impl val heapMemoryMaximum: Long = impl.getHeapMemoryMaximum
    @impl val nonHeapMemoryInitialized: Long = impl.getNonHeapMemoryInitialized
    @impl val nonHeapMemoryUsed: Long = impl.getNonHeapMemoryUsed
    @impl val nonHeapMemoryCommitted: Long = impl.getNonHeapMemoryCommitted
    @impl val nonHeapMemoryMaximum: Long = impl.getNonHeapMemoryMaximum
    @impl val curThreadCount: Int = impl.getCurrentThreadCount
    @impl val maxThreadCount: Int = impl.getMaximumThreadCount
    @impl val totalStartedThreadCount: Long = impl.getTotalStartedThreadCount
    @impl val curDaemonThreadCount: Int = impl.getCurrentDaemonThreadCount
    @impl val fileSystemFreeSpace: Long = impl.getFileSystemFreeSpace
    @impl val fileSystemTotalSpace: Long = impl.getFileSystemTotalSpace
    @impl val fileSystemUsableSpace: Long = impl.getFileSystemUsableSpace
    @impl val lastDataVersion: Long = impl.getLastDataVersion
    @impl val sentMessagesCount: Int = impl.getSentMessagesCount
    @impl val sentBytesCount: Long = impl.getSentBytesCount
    @impl val receivedMessagesCount: Int = impl.getReceivedMessagesCount
    @impl val receivedBytesCount: Long = impl.getReceivedBytesCount
}

/*
 * Takes a snapshot of a grid node's metrics into immutable vals exposed through VisorNodeMetrics.
 * Each val calls its getter on the wrapped GridNodeMetrics once, during construction, so later
 * changes in the source are not seen. The source is held in a transient constructor field, so Java
 * serialization leaves it out and only the copied values travel. Being a case class, equality and
 * hashCode come from that single constructor parameter, not from the copied values.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.GridNodeMetrics
import org.renvano.visor.gui.model.VisorNodeMetrics
import org.renvano.grid.util.scala.impl

/**
 * In process GridNodeMetrics adapter.
 */
case class VisorNodeMetricsImpl(@transient private val impl: GridNodeMetrics) extends VisorNodeMetrics {
    // Runs before any val below is initialized, so a null source stops construction here with an
    // AssertionError, when assertions are not elided, rather than a NullPointerException from the
    // first getter.
    assert(impl != null)

    /**
     * Vals initialize in declaration order, each read once at construction time.
     */
    @impl final val avgActiveJobs: Double = impl.getAverageActiveJobs
    @impl final val avgWaitingJobs: Double = impl.getAverageWaitingJobs
    @impl final val avgCancelledJobs: Double = impl.getAverageCancelledJobs
    @impl final val lastUpdateTime: Long = impl.getLastUpdateTime
    @impl final val curActiveJobs: Int = impl.getCurrentActiveJobs
    @impl final val maxActiveJobs: Int = impl.getMaximumActiveJobs
    @impl final val maxWaitingJobs: Int = impl.getMaximumWaitingJobs
    @impl final val curWaitingJobs: Int = impl.getCurrentWaitingJobs
    @impl final val maxRejectedJobs: Int = impl.getMaximumRejectedJobs
    @impl final val curRejectedJobs: Int = impl.getCurrentRejectedJobs
    /**
     * Declared as Float, while every other average here is Double.
     */
    @impl final val avgRejectedJobs: Float = impl.getAverageRejectedJobs
    @impl final val totalRejectedJobs: Int = impl.getTotalRejectedJobs
    @impl final val maxCancelledJobs: Int = impl.getMaximumCancelledJobs
    @impl final val curCancelledJobs: Int = impl.getCurrentCancelledJobs
    @impl final val totalCancelledJobs: Int = impl.getTotalCancelledJobs
    @impl final val totalExecutedJobs: Int = impl.getTotalExecutedJobs
    @impl final val maxJobWaitTime: Long = impl.getMaximumJobWaitTime
    @impl final val curJobWaitTime: Long = impl.getCurrentJobWaitTime
    @impl final val avgJobWaitTime: Double = impl.getAverageJobWaitTime
    @impl final val maxJobExecuteTime: Long = impl.getMaximumJobExecuteTime
    @impl final val curJobExecuteTime: Long = impl.getCurrentJobExecuteTime
    @impl final val avgJobExecuteTime: Double = impl.getAverageJobExecuteTime
    @impl final val totalExecutedTasks: Int = impl.getTotalExecutedTasks
    @impl final val curCpuLoad: Double = impl.getCurrentCpuLoad
    @impl final val avgCpuLoad: Double = impl.getAverageCpuLoad
    @impl final val curGcCpuLoad: Double = impl.getCurrentGcCpuLoad
    /**
     * Heap and non-heap figures are copied as the longs the getters return; no unit conversion
     * happens here.
     */
    @impl final val heapMemoryInitialized: Long = impl.getHeapMemoryInitialized
    @impl final val heapMemoryUsed: Long = impl.getHeapMemoryUsed
    @impl final val heapMemoryCommitted: Long = impl.getHeapMemoryCommitted
    @impl final val heapMemoryMaximum: Long = impl.getHeapMemoryMaximum
    @impl final val nonHeapMemoryInitialized: Long = impl.getNonHeapMemoryInitialized
    @impl final val nonHeapMemoryUsed: Long = impl.getNonHeapMemoryUsed
    @impl final val nonHeapMemoryCommitted: Long = impl.getNonHeapMemoryCommitted
    @impl final val nonHeapMemoryMaximum: Long = impl.getNonHeapMemoryMaximum
    @impl final val curThreadCount: Int = impl.getCurrentThreadCount
    @impl final val maxThreadCount: Int = impl.getMaximumThreadCount
    @impl final val totalStartedThreadCount: Long = impl.getTotalStartedThreadCount
    @impl final val curDaemonThreadCount: Int = impl.getCurrentDaemonThreadCount
    @impl final val fileSystemFreeSpace: Long = impl.getFileSystemFreeSpace
    @impl final val fileSystemTotalSpace: Long = impl.getFileSystemTotalSpace
    @impl final val fileSystemUsableSpace: Long = impl.getFileSystemUsableSpace
    @impl final val lastDataVersion: Long = impl.getLastDataVersion
    /**
     * Message counts are held as Int and byte counts as Long, matching the declared types of each
     * pair.
     */
    @impl final val sentMessagesCount: Int = impl.getSentMessagesCount
    @impl final val sentBytesCount: Long = impl.getSentBytesCount
    @impl final val receivedMessagesCount: Int = impl.getReceivedMessagesCount
    @impl final val receivedBytesCount: Long = impl.getReceivedBytesCount
}

/*
 * Captures a node's runtime metrics as an immutable, serializable value built from either a
 * server-side grid node or a client-side node. Each companion factory asserts its node is
 * non-null, reads the node's metrics object once, and copies 42 metric values plus two node
 * attributes into the 44 constructor parameters. The arguments are positional, so each factory
 * must list its getters in exactly the constructor's parameter order. A swapped pair of same-typed
 * getters would still compile but would store values under the wrong field. The two factories
 * differ only in their input type and in their declared result: the server overload returns the
 * VisorNodeMetrics trait, and the client overload returns the concrete class.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.client.{GridClientNode, GridClientNodeMetrics}
import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridNode
import org.renvano.visor.gui.model.data.VisorNodeMetrics

/**
 * Data transfer object for node metrics.
 */
@SerialVersionUID(0L)
class VisorNodeMetricsImpl(
    @impl val maxActiveJobs: Int,
    @impl val curActiveJobs: Int,
    @impl val avgActiveJobs: Double,
    @impl val maxWaitingJobs: Int,
    @impl val curWaitingJobs: Int,
    @impl val avgWaitingJobs: Double,
    @impl val maxRejectedJobs: Int,
    @impl val curRejectedJobs: Int,
    @impl val avgRejectedJobs: Float,
    @impl val totalRejectedJobs: Int,
    @impl val maxCancelledJobs: Int,
    @impl val curCancelledJobs: Int,
    @impl val avgCancelledJobs: Double,
    @impl val totalCancelledJobs: Int,
    @impl val totalExecutedJobs: Int,
    @impl val maxJobWaitTime: Long,
    @impl val curJobWaitTime: Long,
    @impl val avgJobWaitTime: Double,
    @impl val maxJobExecuteTime: Long,
    @impl val curJobExecuteTime: Long,
    @impl val avgJobExecuteTime: Double,
    @impl val totalExecutedTasks: Int,
    @impl val curCpuLoad: Double,
    @impl val avgCpuLoad: Double,
    @impl val curGcCpuLoad: Double,
    @impl val heapMemoryInitialized: Long,
    @impl val heapMemoryUsed: Long,
    @impl val heapMemoryCommitted: Long,
    @impl val heapMemoryMaximum: Long,
    @impl val nonHeapMemoryInitialized: Long,
    @impl val nonHeapMemoryUsed: Long,
    @impl val nonHeapMemoryCommitted: Long,
    @impl val nonHeapMemoryMaximum: Long,
    @impl val curThreadCount: Int,
    @impl val maxThreadCount: Int,
    @impl val totalStartedThreadCount: Long,
    @impl val curDaemonThreadCount: Int,
    @impl val lastDataVersion: Long,
    @impl val sentMessagesCount: Int,
    @impl val sentBytesCount: Long,
    @impl val receivedMessagesCount: Int,
    @impl val receivedBytesCount: Long,
    @impl val jvmPid: Int,
    @impl val hostId: String
) extends VisorNodeMetrics

/**
 * Companion object that does initialization of the data object.
 */
object VisorNodeMetricsImpl extends Serializable {
    /**
     * Create data object with node metrics.
     *
     * @param node Grid node.
     */
    def apply(node: GridNode): VisorNodeMetrics = {
        // A null node fails here with an AssertionError before any metric is read, unless
        // assertions were elided at compile time.
        assert(node != null)

        // The metrics object is fetched once and reused for all 42 getter calls that follow.
        val m = node.metrics()

        // Arguments map one-to-one, in order, onto the constructor parameters; for example, the
        // ninth getter, getAverageRejectedJobs, fills avgRejectedJobs, the one Float field. The
        // last two arguments come from node attributes rather than metrics: the value under the
        // jvm.pid key fills jvmPid as an Int, and the value under the macs key fills hostId as a
        // String.
        new VisorNodeMetricsImpl(
            m.getMaximumActiveJobs,
            m.getCurrentActiveJobs,
            m.getAverageActiveJobs,
            m.getMaximumWaitingJobs,
            m.getCurrentWaitingJobs,
            m.getAverageWaitingJobs,
            m.getMaximumRejectedJobs,
            m.getCurrentRejectedJobs,
            m.getAverageRejectedJobs,
            m.getTotalRejectedJobs,
            m.getMaximumCancelledJobs,
            m.getCurrentCancelledJobs,
            m.getAverageCancelledJobs,
            m.getTotalCancelledJobs,
            m.getTotalExecutedJobs,
            m.getMaximumJobWaitTime,
            m.getCurrentJobWaitTime,
            m.getAverageJobWaitTime,
            m.getMaximumJobExecuteTime,
            m.getCurrentJobExecuteTime,
            m.getAverageJobExecuteTime,
            m.getTotalExecutedTasks,
            m.getCurrentCpuLoad,
            m.getAverageCpuLoad,
            m.getCurrentGcCpuLoad,
            m.getHeapMemoryInitialized,
            m.getHeapMemoryUsed,
            m.getHeapMemoryCommitted,
            m.getHeapMemoryMaximum,
            m.getNonHeapMemoryInitialized,
            m.getNonHeapMemoryUsed,
            m.getNonHeapMemoryCommitted,
            m.getNonHeapMemoryMaximum,
            m.getCurrentThreadCount,
            m.getMaximumThreadCount,
            m.getTotalStartedThreadCount,
            m.getCurrentDaemonThreadCount,
            m.getLastDataVersion,
            m.getSentMessagesCount,
            m.getSentBytesCount,
            m.getReceivedMessagesCount,
            m.getReceivedBytesCount,
            node.attribute("org.renvano.jvm.pid"),
            node.attribute("org.renvano.macs")
        )
    }

    /**
     * Create data object with client node metrics.
     *
     * @param node Client node.
     */
    def apply(node: GridClientNode): VisorNodeMetricsImpl = {
        // This is the same null guard as the server overload, applied to a client node.
        assert(node != null)

        // The explicit GridClientNodeMetrics type marks that these values come from the client
        // API, although the getter names and their order match the server overload.
        val m: GridClientNodeMetrics = node.metrics()

        // Keep this argument list in step with both the constructor and the server overload;
        // adding a metric means changing all three in the same position. As in the server
        // overload, the two trailing attribute lookups fill jvmPid and hostId.
        new VisorNodeMetricsImpl(
            m.getMaximumActiveJobs,
            m.getCurrentActiveJobs,
            m.getAverageActiveJobs,
            m.getMaximumWaitingJobs,
            m.getCurrentWaitingJobs,
            m.getAverageWaitingJobs,
            m.getMaximumRejectedJobs,
            m.getCurrentRejectedJobs,
            m.getAverageRejectedJobs,
            m.getTotalRejectedJobs,
            m.getMaximumCancelledJobs,
            m.getCurrentCancelledJobs,
            m.getAverageCancelledJobs,
            m.getTotalCancelledJobs,
            m.getTotalExecutedJobs,
            m.getMaximumJobWaitTime,
            m.getCurrentJobWaitTime,
            m.getAverageJobWaitTime,
            m.getMaximumJobExecuteTime,
            m.getCurrentJobExecuteTime,
            m.getAverageJobExecuteTime,
            m.getTotalExecutedTasks,
            m.getCurrentCpuLoad,
            m.getAverageCpuLoad,
            m.getCurrentGcCpuLoad,
            m.getHeapMemoryInitialized,
            m.getHeapMemoryUsed,
            m.getHeapMemoryCommitted,
            m.getHeapMemoryMaximum,
            m.getNonHeapMemoryInitialized,
            m.getNonHeapMemoryUsed,
            m.getNonHeapMemoryCommitted,
            m.getNonHeapMemoryMaximum,
            m.getCurrentThreadCount,
            m.getMaximumThreadCount,
            m.getTotalStartedThreadCount,
            m.getCurrentDaemonThreadCount,
            m.getLastDataVersion,
            m.getSentMessagesCount,
            m.getSentBytesCount,
            m.getReceivedMessagesCount,
            m.getReceivedBytesCount,
            node.attribute("org.renvano.jvm.pid"),
            node.attribute("org.renvano.macs")
        )
    }
}

/*
 * Snapshot of one node's runtime metrics as abstract serializable accessors. They are grouped into
 * jobs, job timings, CPU, heap and non-heap memory, threads, messaging and process identity. The
 * trait stores and computes nothing; implementations supply each value.
 */
package org.renvano.visor.gui.model.data

/** 
 * Grid node metrics transfer object. See `GridNodeMetrics` for details.
 */
trait VisorNodeMetrics extends Serializable {
    def maxActiveJobs: Int
    def curActiveJobs: Int
    def avgActiveJobs: Double

    def maxWaitingJobs: Int
    def curWaitingJobs: Int
    def avgWaitingJobs: Double

    def maxRejectedJobs: Int
    def curRejectedJobs: Int
    /**
     * This average is a Float, while the other job averages are Double, so arithmetic combining
     * them widens to Double.
     */
    def avgRejectedJobs: Float
    def totalRejectedJobs: Int

    def maxCancelledJobs: Int
    def curCancelledJobs: Int
    def avgCancelledJobs: Double
    def totalCancelledJobs: Int

    def totalExecutedJobs: Int

    def maxJobWaitTime: Long
    def curJobWaitTime: Long
    def avgJobWaitTime: Double

    def maxJobExecuteTime: Long
    def curJobExecuteTime: Long
    def avgJobExecuteTime: Double

    def totalExecutedTasks: Int

    def curCpuLoad: Double
    def avgCpuLoad: Double
    def curGcCpuLoad: Double

    /**
     * Each memory group reports initialized, used, committed and maximum values as Long in one
     * unit, so values within a group can be compared directly.
     */
    def heapMemoryInitialized: Long
    def heapMemoryUsed: Long
    def heapMemoryCommitted: Long
    def heapMemoryMaximum: Long

    def nonHeapMemoryInitialized: Long
    def nonHeapMemoryUsed: Long
    def nonHeapMemoryCommitted: Long
    def nonHeapMemoryMaximum: Long

    def curThreadCount: Int
    def maxThreadCount: Int
    def totalStartedThreadCount: Long
    def curDaemonThreadCount: Int

    def lastDataVersion: Long

    def sentMessagesCount: Int
    def sentBytesCount: Long
    def receivedMessagesCount: Int
    def receivedBytesCount: Long

    def jvmPid: Int
    def hostId: String
}

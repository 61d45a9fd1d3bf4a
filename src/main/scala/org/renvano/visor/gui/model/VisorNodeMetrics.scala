package org.renvano.visor.gui.model

/**
 * Node metrics data transfer object.
 */
trait VisorNodeMetrics extends Serializable {
    /** Maximum number of jobs that ever ran concurrently on this node. */
    def maxActiveJobs: Int

    /** Current number of jobs that are active on this node. */
    def curActiveJobs: Int

    /** Average number of jobs that were active on this node. */
    def avgActiveJobs: Double

    /** Maximum number of waiting jobs on this node. */
    def maxWaitingJobs: Int

    /** Number of jobs that are currently queued on this node. */
    def curWaitingJobs: Int

    /** Average number of waiting jobs on this node. */
    def avgWaitingJobs: Double

    /** Maximum number of jobs rejected during a single collision resolution event. */
    def maxRejectedJobs: Int

    /** Current number of rejected jobs. */
    def curRejectedJobs: Int

    /** Average number of jobs this node rejects during collision resolution. */
    def avgRejectedJobs: Float

    /** Total number of rejected jobs. */
    def totalRejectedJobs: Int

    /** Maximum number of cancelled jobs. */
    def maxCancelledJobs: Int

    /** Current number of cancelled jobs. */
    def curCancelledJobs: Int

    /** Average number of cancelled jobs. */
    def avgCancelledJobs: Double

    /** Total number of cancelled jobs. */
    def totalCancelledJobs: Int

    /** Total number of executed jobs. */
    def totalExecutedJobs: Int

    /** Maximum time a job spent waiting before execution. */
    def maxJobWaitTime: Long

    /** Current job wait time. */
    def curJobWaitTime: Long

    /** Average time jobs spend waiting before execution. */
    def avgJobWaitTime: Double

    /** Maximum job execution time. */
    def maxJobExecuteTime: Long

    /** Current job execution time. */
    def curJobExecuteTime: Long

    /** Average job execution time. */
    def avgJobExecuteTime: Double

    /** Total number of executed tasks. */
    def totalExecutedTasks: Int

    /** Current CPU load on the node. */
    def curCpuLoad: Double

    /** Average CPU load on the node. */
    def avgCpuLoad: Double

    /**
     * Current GC CPU load on the node.
     * GC CPU load is the load produced by GC in the total CPU load on the node.
     */
    def curGcCpuLoad: Double

    /** Initial heap memory size in bytes. */
    def heapMemoryInitialized: Long

    /** Currently used heap size in bytes. */
    def heapMemoryUsed: Long

    /** Currently committed heap size in bytes. */
    def heapMemoryCommitted: Long

    /** Maximum heap size in bytes. */
    def heapMemoryMaximum: Long

    /** Initial non-heap memory size in bytes. */
    def nonHeapMemoryInitialized: Long

    /** Currently used non-heap size in bytes. */
    def nonHeapMemoryUsed: Long

    /** Currently committed non-heap size in bytes. */
    def nonHeapMemoryCommitted: Long

    /** Maximum non-heap size in bytes. */
    def nonHeapMemoryMaximum: Long

    /** Current live thread count. */
    def curThreadCount: Int

    /** Maximum live thread count. */
    def maxThreadCount: Int

    /** Total number of started thread count. */
    def totalStartedThreadCount: Long

    /** Daemon thread count. */
    def curDaemonThreadCount: Int

    /** Returns a number of free bytes on the file system. */
    def fileSystemFreeSpace: Long

    /** Returns a total size, in bytes, of the file system. */
    def fileSystemTotalSpace: Long

    /** Returns the number of bytes available to this virtual machine on the file system. */
    def fileSystemUsableSpace: Long

    /** Last data version. */
    def lastDataVersion: Long

    /** Sent messages count. */
    def sentMessagesCount: Int

    /** Sent bytes count. */
    def sentBytesCount: Long

    /** Received messages count. */
    def receivedMessagesCount: Int

    /** Received bytes count. */
    def receivedBytesCount: Long
}

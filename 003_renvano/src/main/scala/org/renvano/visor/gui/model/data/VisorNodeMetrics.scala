package org.renvano.visor.gui.model.data

/**
 * "Snapshot" of node metrics.
 */
trait VisorNodeMetrics extends Serializable {
    /** Maximum number of jobs executed concurrently. */
    def maxActiveJobs: Int
    
    /** Number of jobs currently executing. */
    def curActiveJobs: Int

    /** Average number of active jobs. */
    def avgActiveJobs: Double

    /**
     * Maximum number of jobs that were ever queued up for execute
     * at the same time.
     */
    def maxWaitingJobs: Int
    
    /** Number of jobs queued for execution. */
    def curWaitingJobs: Int

    /** Average number of waiting jobs. */
    def avgWaitingJobs: Double

    /**
     * Maximum number of jobs that could be ever rejected by this node
     * at the same time  (job can be rejected due to lack of available
     * waiting threads). This metric can indicate that more threads need
     * to be configured.
     */
    def maxRejectedJobs: Int
    
    /** Number of jobs rejected after more recent collision resolution operation. */
    def curRejectedJobs: Int
    
    /** Average number of jobs this node rejects. */
    def avgRejectedJobs: Float
    
    /** Total number of jobs this node ever rejected. */
    def totalRejectedJobs: Int

    /**
     * Maximum number of jobs cancelled by this node at the same time.
     * Node that job can be cancelled either by user request or due to
     * collisions resolution.
     */
    def maxCancelledJobs: Int

    /** Number of jobs cancelled by jobs request. */
    def curCancelledJobs: Int

    /** Average number of job cancelled by this node. */
    def avgCancelledJobs: Double
    
    /** Total number of jobs this node ever cancelled. */
    def totalCancelledJobs: Int
    
    /** Total number of jobs handled by the node. */
    def totalExecutedJobs: Int

    /** Maximum time a job ever spent waiting in queue to be executed. */ 
    def maxJobWaitTime: Long

    /** Current time a job is waiting in queue to be executed. */
    def curJobWaitTime: Long

    /** Average time jobs spend waiting in queue to be executed. */
    def avgJobWaitTime: Double
    
    /** Maximum job execution time. */
    def maxJobExecuteTime: Long

    /** Current job execution time. */
    def curJobExecuteTime: Long

    /** Average job execution time. */
    def avgJobExecuteTime: Double

    /** Total number of tasks handled by the node. */
    def totalExecutedTasks: Int
    
    /** Current CPU load. */
    def curCpuLoad: Double
    
    /** Average CPU load. */
    def avgCpuLoad: Double

    /** Current CPU load spent on GC. */
    def curGcCpuLoad: Double

    /** Initial amount of heap memory in bytes. */
    def heapMemoryInitialized: Long
    
    /** Amount of heap memory used in bytes. */
    def heapMemoryUsed: Long

    /** Amount of committed heap memory in bytes. */
    def heapMemoryCommitted: Long

    /** Maximum amount of heap memory in bytes. */
    def heapMemoryMaximum: Long

    /** Initial amount of non-heap memory in bytes. */
    def nonHeapMemoryInitialized: Long

    /** Amount of used non-heap memory in bytes. */
    def nonHeapMemoryUsed: Long

    /** Amount of committed non-heap memory in bytes. */
    def nonHeapMemoryCommitted: Long

    /** Maximum amount of non-heap memory in bytes. */
    def nonHeapMemoryMaximum: Long

    /** Current number of threads. */
    def curThreadCount: Int
    
    /** Maximum number of threads. */
    def maxThreadCount: Int
    
    /** Total number of threads started. */
    def totalStartedThreadCount: Long

    /** Current number of daemon threads. */
    def curDaemonThreadCount: Int

    /** Disk free space in bytes. */
    def fileSystemFreeSpace: Long
    
    /** Disk total size in bytes. */
    def fileSystemTotalSpace: Long

    /** Disk usable space in bytes. */
    def fileSystemUsableSpace: Long

    /** Last data version. */
    def lastDataVersion: Long
    
    /** Number of sent messages. */
    def sentMessagesCount: Int

    /** Number of sent bytes. */
    def sentBytesCount: Long
    
    /** Number of received messages. */
    def receivedMessagesCount: Int

    /** Number of received bytes. */
    def receivedBytesCount: Long
}

package org.renvano.visor.gui.model

/**
 * Holds fields responsible for task information.
 */
trait VisorTask {
    /** Name of task. */
    def taskName: String

    /** Class name of task. */
    def taskClassName: String

    /** Sessions of this task. */
    def sessions: Array[VisorTaskSession]

    /** Oldest session time. */
    def oldest: Long

    /** Latest session time. */
    def latest: Long

    /** Duration of tasks. */
    def duration: Long

    /** Start of the time range. */
    def startRange: Long

    /** Total number of sessions. */
    def totalSessions: Int

    /** Total number of failures. */
    def totalFailures: Int

    /** Minimum execution time of all tasks. */
    def minDuration: Long

    /** Maximum execution time of all tasks. */
    def maxDuration: Long

    /** Average execution time of tasks. */
    def avgDuration: Long

    /** Minimum number of nodes. */
    def minNodes: Int

    /** Maximum number of nodes. */
    def maxNodes: Int

    /** Average number of nodes. */
    def avgNodes: Int
}

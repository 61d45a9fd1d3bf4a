/*
 * Describes one task by name and class, together with its session array and summary figures: time
 * span, totals, and minimum, maximum and average duration and node count.
 */
package org.renvano.visor.gui.model.data

/**
 * Compound task descriptor.
 */
trait VisorTask extends Serializable {
    def taskName: String
    def taskClassName: String
    def sessions: Array[VisorTaskSession]

    def oldest: Long
    def latest: Long
    def duration: Long
    def startRange: Long
    def totalSessions: Int
    def totalFailures: Int

    def minDuration: Long
    def maxDuration: Long
    def avgDuration: Long
    def minNodes: Int
    def maxNodes: Int
    def avgNodes: Int
    def internal: Boolean
}

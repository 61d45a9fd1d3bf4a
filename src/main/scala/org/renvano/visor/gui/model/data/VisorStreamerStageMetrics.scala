/*
 * Per-stage figures: execution and waiting time bounds and averages, executed count, throughput,
 * failure counts and frequency, and a running flag.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid streamer stage metrics data.
 */
trait VisorStreamerStageMetrics extends Serializable {
    def minExecutionTime: Long
    def avgExecutionTime: Long
    def maxExecutionTime: Long
    def minWaitingTime: Long
    def avgWaitingTime: Long
    def maxWaitingTime: Long
    def executed: Long
    def throughput: Long
    def failures: Int
    def failuresFreq: Int
    def executing: Boolean
}

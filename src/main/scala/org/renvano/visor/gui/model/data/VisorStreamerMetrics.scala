/*
 * Serializable streamer-wide figures: active and waiting counts against capacity, minimum, average
 * and maximum time and node counts for pipeline runs and for queries, and window size.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid streamer metrics data.
 */
trait VisorStreamerMetrics extends Serializable {
    def active: Int
    def waiting: Int
    def capacity: Int
    def pipelineMinExecutionTime: Long
    def pipelineAvgExecutionTime: Long
    def pipelineMaxExecutionTime: Long
    def pipelineMinExecutionNodes: Int
    def pipelineAvgExecutionNodes: Int
    def pipelineMaxExecutionNodes: Int
    def queryMinExecutionTime: Long
    def queryAvgExecutionTime: Long
    def queryMaxExecutionTime: Long
    def queryMinExecutionNodes: Int
    def queryAvgExecutionNodes: Int
    def queryMaxExecutionNodes: Int
    def windowSize: Int
}

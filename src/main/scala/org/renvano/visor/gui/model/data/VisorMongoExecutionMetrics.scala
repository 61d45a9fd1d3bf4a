package org.renvano.visor.gui.model.data

/**
 * Mongo execution times metrics.
 */
trait VisorMongoExecutionMetrics extends Serializable {
    /** Queries count. */
    def queries: Long
    
    /** Updates count. */
    def updates: Long
    
    /** Insert operations count. */
    def inserts: Long
    
    /** Remove operations count. */
    def removes: Long
    
    /** Minimum query execution time */
    def minQueryTime: Long

    /** Average query execution time */
    def avgQueryTime: Long

    /** Maximum query execution time */
    def maxQueryTime: Long

    /** Minimum update execution time */
    def minUpdateTime: Long

    /** Average update execution time */
    def avgUpdateTime: Long

    /** Maximum update execution time */
    def maxUpdateTime: Long

    /** Minimum insert execution time */
    def minInsertTime: Long

    /** Average insert execution time */
    def avgInsertTime: Long

    /** Maximum insert execution time */
    def maxInsertTime: Long

    /** Minimum remove execution time */
    def minRemoveTime: Long

    /** Average remove execution time */
    def avgRemoveTime: Long

    /** Maximum remove execution time */
    def maxRemoveTime: Long
    
    /** Count of execution failures. */
    def failures: Long
}

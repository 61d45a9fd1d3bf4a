package org.renvano.visor.gui.model.data

/**
 * DR receiver cache metrics data projection.
 */
trait VisorDrReceiverCacheMetrics extends Serializable {
    /** Amount of entries received. */
    def entriesReceived: Long

    /** Amount of new entries. */
    def conflictNew: Long

    /** Amount of entries where old value have won. */
    def conflictOld: Long

    /** Amount of entries where new value have won. */
    def conflictMerge: Long
}

/*
 * Holds one instance's name and its format status, which starts as PENDING and is set once by
 * finish. value exposes the two as table columns 0 and 1.
 */
package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.model.VisorGgfs

/**
 * Format GGFS table row.
 * @param ggfs GGFS instance to format.
 */
case class VisorGgfsFormatRow(ggfs: VisorGgfs) {
    val ggfsName = ggfs.name

    /** Format operation result. */
    @volatile private var status = VisorGgfsFormatStatus.PENDING

    /**
     * Finish format operation with success or failure.
     *
     * @param success `True` for success and `false` for failure.
     */
    def finish(success: Boolean) {
        status = if (success) VisorGgfsFormatStatus.SUCCESS else VisorGgfsFormatStatus.FAILED
    }

    /**
     * Column 0 yields the name and column 1 the status; any other index throws a MatchError.
     */
    def value(col: Int): Comparable[_ <: Comparable[_ <: java.io.Serializable]] =
        col match {
            case 0 => ggfsName
            case 1 => status
        }
}

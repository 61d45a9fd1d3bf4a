package org.renvano.visor.gui.model

/**
 * Single node log file block.
 */
trait VisorFileBlock {
    /** Log file path. */
    def filePath: String

    /** Marker position, either start or offset. */
    def markerPos: Long

    /** Whether block contains zip archive. */
    def isZip: Boolean

    /** Last modified timestamp. */
    def lastModified: Long

    /** File size in bytes. */
    def fileSize: Long

    /** Block of file data. */
    def data: Array[Byte]
}

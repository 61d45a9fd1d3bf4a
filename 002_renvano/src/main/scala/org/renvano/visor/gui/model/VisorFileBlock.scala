package org.renvano.visor.gui.model

/**
 * Descriptor for block in file.
 */
trait VisorFileBlock {
    /**
     * Position of this block in file.
     */
    def markerPos: Long

    /**
     * Last modified time of the file.
     */
    def lastModified: Long

    /**
     * Full size of the file.
     */
    def fileSize: Long

    /**
     * Path to the file.
     */
    def filePath: String

    /**
     * Whether file is zipped.
     */
    def isZip: Boolean

    /**
     * Block data.
     */
    def data: Array[Byte]
}

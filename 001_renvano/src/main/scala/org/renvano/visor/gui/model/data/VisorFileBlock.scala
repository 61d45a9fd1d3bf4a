package org.renvano.visor.gui.model.data

/**
 * Represent log file block.
 */
trait VisorFileBlock extends Serializable {
    /**
     * Position of mark in file.
     */
    def markerPos: Long

    /**
     * Last modification time of file.
     */
    def lastModified: Long

    /**
     * File size.
     */
    def fileSize: Long

    /**
     * Absolute file path.
     */
    def filePath: String

    /**
     * Whether file was zipped.
     */
    def isZip: Boolean

    /**
     * Block of file.
     */
    def data: Array[Byte]
}

package org.renvano.visor.gui.model.data

/**
 * A file data block for files stored on GGFS.
 */
trait VisorFileBlock extends Serializable {
    /**
     * Absolute file path.
     */
    def path: String

    /**
     * Offset of data block in file.
     */
    def offset: Long

    /**
     * Size of data block in file.
     */
    def size: Long

    /**
     * Last modified time of the file.
     */
    def lastModified: Long

    /**
     * File content possibly gzipped.
     */
    def data: Array[Byte]

    /**
     * `True` if `data` is gzipped otherwise `false`.
     */
    def zipped: Boolean
}

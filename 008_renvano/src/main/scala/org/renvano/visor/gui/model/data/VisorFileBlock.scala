package org.renvano.visor.gui.model.data

/**
 * GGFS file download result.
 */
trait VisorFileBlock extends Serializable {
    /** GGFS file path. */
    def path: String

    /** GGFS file offset. */
    def offset: Long

    /** Actual block size. */
    def size: Long

    /** GGFS file last modification time. */
    def lastModified: Long

    /** Whether block is zipped. */
    def zipped: Boolean

    /** GGFS file Block data. */
    def data: Array[Byte]
}

package org.renvano.visor.gui.model.data

/**
 * GGFS metrics data projection interface.
 */
trait VisorGgfsMetrics extends Serializable {
    /** Gets maximum space available in data cache. */
    def totalSpaceSize: Long

    /** Gets current used space in data cache. */
    def usedSpaceSize: Long

    /** Gets available free space in data cache. */
    def freeSpaceSize: Long = totalSpaceSize - usedSpaceSize

    /** Number of directories. */
    def directoriesCount: Int

    /** Number of files. */
    def filesCount: Int

    /** Number of files opened for read. */
    def filesOpenedForRead: Int

    /** Number of files opened for write. */
    def filesOpenedForWrite: Int

    /** Total number of local reads. */
    def blocksRead: Long

    /** Total number of remote reads. */
    def blocksReadRemote: Long

    /** Total number of writes to cache. */
    def blocksWrite: Long

    /** Total number of remote writes to cache. */
    def blocksWriteRemote: Long

    /** Read bytes per second. */
    def bytesRead: Long

    /** Last time bytes read. */
    def bytesReadTime: Long

    /** Write bytes per second. */
    def bytesWrite: Long

    /** Last time bytes written. */
    def bytesWriteTime: Long
}

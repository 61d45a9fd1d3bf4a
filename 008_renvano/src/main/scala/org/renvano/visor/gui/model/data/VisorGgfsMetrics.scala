package org.renvano.visor.gui.model.data

/**
 * GGFS metrics data projection.
 */
trait VisorGgfsMetrics extends Serializable {
    /** Maximum size in bytes of GGFS local storage. */
    def totalSpaceSize: Long

    /** Current used space in bytes of GGFS local storage. */
    def usedSpaceSize: Long

    /** Current free space in bytes equals to total space size minus used space size. */
    def freeSpaceSize: Long = totalSpaceSize - usedSpaceSize

    /** Gets total number of all folders in file system. */
    def foldersCount: Int

    /** Gets total number of all files stored in file system. */
    def filesCount: Int

    /** Gets total number of open files for read. */
    def filesOpenedForRead: Int

    /** Gets total number of open files for write. */
    def filesOpenedForWrite: Int

    /** Gets number blocks read. */
    def blocksRead: Long

    /** Gets number of blocks read remotely. */
    def blocksReadRemote: Long

    /** Gets number of blocks written. */
    def blocksWrite: Long

    /** Gets number of remote blocks written. */
    def blocksWriteRemote: Long

    /** Gets number of bytes read. */
    def bytesRead: Long

    /** Gets cumulative time spent to read bytes. */
    def bytesReadTime: Long

    /** Gets number of bytes written. */
    def bytesWrite: Long

    /** Gets cumulative time spent to write bytes. */
    def bytesWriteTime: Long
}

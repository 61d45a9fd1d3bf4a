package org.renvano.visor.gui.model

/**
 * GGFS metrics snapshot.
 */
trait VisorGgfsMetrics extends Serializable {
    /**
     * Gets maximum space available in data cache.
     */
    def totalSpaceSize: Long

    /**
     * Gets allocated space in data cache in bytes.
     */
    def usedSpaceSize: Long

    /**
     * Gets unallocated space in data cache in bytes.
     */
    def freeSpaceSize: Long = {
        // This is derived from the two abstract sizes rather than stored separately. With a total
        // of 1000 and 250 used, the result is 750. Nothing clamps it, so if used exceeds total the
        // result is negative.
        totalSpaceSize - usedSpaceSize
    }

    /**
     * Gets number of directories.
     */
    def directoriesCount: Int

    /**
     * Gets number of files.
     */
    def filesCount: Int

    /**
     * The number of files opened to read.
     */
    def filesOpenedForRead: Int

    /**
     * The number of files opened to write.
     */
    def filesOpenedForWrite: Int

    /**
     * Gets number of read blocks since GGFS start.
     */
    def blocksRead: Long

    /**
     * Gets number of blocks read remotely.
     */
    def blocksReadRemote: Long

    /**
     * Gets number of written blocks since GGFS start.
     */
    def blocksWrite: Long

    /**
     * Gets number of blocks remotely written since GGFS start.
     */
    def blocksWriteRemote: Long

    /**
     * Total number of bytes read from this file system.
     */
    def bytesRead: Long

    /**
     * Gets total number of bytes read time.
     */
    def bytesReadTime: Long

    /**
     * Total number of bytes written via this file system.
     */
    def bytesWrite: Long

    /**
     * Gets total number of bytes write time.
     */
    def bytesWriteTime: Long
}

package org.renvano.visor.gui.model.data

/**
 * GGFS metrics transfer object.
 */
trait VisorGgfsMetrics extends Serializable {
    /**
     * Gets total space size in bytes.
     *
     * @return Total space size in bytes, `-1` if GGFS has no limits.
     */
    def totalSpaceSize: Long

    /**
     * Gets used space size in bytes.
     *
     * @return Space used in bytes.
     */
    def usedSpaceSize: Long

    /**
     * Gets free space size in bytes.
     *
     * @return Free space in bytes, `-1` if GGFS has no limits.
     */
    def freeSpaceSize: Long = if (totalSpaceSize == -1) -1 else totalSpaceSize - usedSpaceSize

    /**
     * Gets count of directories created in the file system.
     *
     * @return Number of directories.
     */
    def foldersCount: Int

    /**
     * Gets count of files created in the file system.
     *
     * @return Number of files.
     */
    def filesCount: Int

    /**
     * Get number of files that are currently opened for read.
     *
     * @return Number of opened files.
     */
    def filesOpenedForRead: Int

    /**
     * Get number of files that are currently opened for write.
     *
     * @return Number of opened files.
     */
    def filesOpenedForWrite: Int

    /**
     * Get blocks read.
     *
     * @return Blocks read.
     */
    def blocksRead: Long

    /**
     * Get number of remote blocks read.
     *
     * @return Remote blocks read.
     */
    def blocksReadRemote: Long

    /**
     * Get blocks written.
     *
     * @return Blocks written.
     */
    def blocksWrite: Long

    /**
     * Get remote blocks written.
     *
     * @return Remote blocks written.
     */
    def blocksWriteRemote: Long

    /**
     * Get total amount of bytes read from file system.
     *
     * @return Total amount of bytes read from file system.
     */
    def bytesRead: Long

    /**
     * Get total time take to read data from file system.
     *
     * @return Total time take to read data from file system.
     */
    def bytesReadTime: Long

    /**
     * Get total amount of bytes written to file system.
     *
     * @return Total amount of bytes written to file system.
     */
    def bytesWrite: Long

    /**
     * Get total amount of time taken to write data to file system.
     *
     * @return Total amount of time taken to write data to file system.
     */
    def bytesWriteTime: Long
}

/*
 * Read-only snapshot of GGFS space, file and block transfer figures, carried as a serializable
 * object; only free space is derived here, and every other figure comes from the implementing
 * class.
 */
package org.renvano.visor.gui.model

/**
 * GGFS metrics snapshot data transfer object.
 */
trait VisorGgfsMetrics extends Serializable {
    /** Total space size. */
    def totalSpaceSize: Long

    /** Used space size. */
    def usedSpaceSize: Long

    /** Free space size. */
    def freeSpaceSize: Long = {
        // Free space is total minus used, so 1000 total and 300 used give 700; it is computed on
        // each call rather than stored.
        totalSpaceSize - usedSpaceSize
    }

    /** Total directories count. */
    def directoriesCount: Int

    /** Total files count. */
    def filesCount: Int

    /** Files opened for read. */
    def filesOpenedForRead: Int

    /** Files opened for write. */
    def filesOpenedForWrite: Int

    /** Blocks read. */
    def blocksRead: Long

    /** Blocks read remote. */
    def blocksReadRemote: Long

    /** Blocks written. */
    def blocksWrite: Long

    /** Blocks written remote. */
    def blocksWriteRemote: Long

    /** Bytes read. */
    def bytesRead: Long

    /** Bytes read time. */
    def bytesReadTime: Long

    /** Bytes written. */
    def bytesWrite: Long

    /** Bytes write time. */
    def bytesWriteTime: Long
}

/*
 * Immutable, serializable snapshot of GGFS filesystem metrics: space sizes, directory and file
 * counts, counts of files open for reading and writing, and block and byte read and write counters
 * with their times. The constructor asserts that every value is non-negative, so a negative input
 * fails with an AssertionError unless assertions are elided at compile time. The companion
 * provides an all-zero instance for when no metrics are available.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorGgfsMetrics

import scala.collection.JavaConversions._

/**
 * Data transfer object for GGFS metrics.
 */
@SerialVersionUID(0L) class VisorGgfsMetricsImpl (
    /** Gets space size in bytes. */
    @impl val totalSpaceSize: Long,

    /** Gets used space in bytes. */
    @impl val usedSpaceSize: Long,

    /** Gets number of directories. */
    @impl val foldersCount: Int,

    /** Gets number of files. */
    @impl val filesCount: Int,

    /** Gets number of files being open for reading. */
    @impl val filesOpenedForRead: Int,

    /** Get number of files being open for writing. */
    @impl val filesOpenedForWrite: Int,

    /** Get number of read blocks. */
    @impl val blocksRead: Long,

    /** Get number of remote blocks read. */
    @impl val blocksReadRemote: Long,

    /** Get number of written blocks. */
    @impl val blocksWrite: Long,

    /** Get number of remote blocks written. */
    @impl val blocksWriteRemote: Long,

    /** Gets number of read bytes. */
    @impl val bytesRead: Long,

    /** Gets read time. */
    @impl val bytesReadTime: Long,

    /** Gets number of written bytes. */
    @impl val bytesWrite: Long,

    /** Gets write time. */
    @impl val bytesWriteTime: Long
)
    extends VisorGgfsMetrics {
    // All fourteen values share the same lower bound of zero, which lets the all-zero default pass
    // every check.
    assert(totalSpaceSize >= 0)
    assert(usedSpaceSize >= 0)
    assert(foldersCount >= 0)
    assert(filesCount >= 0)
    assert(filesOpenedForRead >= 0)
    assert(filesOpenedForWrite >= 0)
    assert(blocksRead >= 0)
    assert(blocksReadRemote >= 0)
    assert(blocksWrite >= 0)
    assert(blocksWriteRemote >= 0)
    assert(bytesRead >= 0)
    assert(bytesReadTime >= 0)
    assert(bytesWrite >= 0)
    assert(bytesWriteTime >= 0)
}

/**
 * Companion object.
 */
object VisorGgfsMetricsImpl {
    /** Default `no metrics` filesystem metrics. */
    final val DFLT_METRICS = new VisorGgfsMetricsImpl(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
}

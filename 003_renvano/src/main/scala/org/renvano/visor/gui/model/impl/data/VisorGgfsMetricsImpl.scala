/*
 * Holds a snapshot of file system space, directory and file counts, open-file counts, local and
 * remote block reads and writes, and byte transfer totals and times, all fixed at construction.
 * The constructor checks that every value is non-negative, and the companion supplies one shared
 * instance that passes those checks.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorGgfsMetrics

/**
 * Data transfer object for `GridGgfsMetrics` data.
 */
class VisorGgfsMetricsImpl(
    @impl val totalSpaceSize: Long,
    @impl val usedSpaceSize: Long,
    @impl val directoriesCount: Int,
    @impl val filesCount: Int,
    @impl val filesOpenedForRead: Int,
    @impl val filesOpenedForWrite: Int,
    @impl val blocksRead: Long,
    @impl val blocksReadRemote: Long,
    @impl val blocksWrite: Long,
    @impl val blocksWriteRemote: Long,
    @impl val bytesRead: Long,
    @impl val bytesReadTime: Long,
    @impl val bytesWrite: Long,
    @impl val bytesWriteTime: Long
) extends VisorGgfsMetrics {
    // A negative argument fails construction with an AssertionError, so values must be validated
    // before building an instance.
    assert(totalSpaceSize >= 0)
    assert(usedSpaceSize >= 0)
    assert(directoriesCount >= 0)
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

object VisorGgfsMetricsImpl extends Serializable {
    /**
     * Shared default instance: all fourteen values are zero, which satisfies every check above.
     */
    final val DFLT_METRICS = new VisorGgfsMetricsImpl(0l, 0l, 0, 0, 0, 0, 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l)
}

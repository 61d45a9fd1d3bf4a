package org.renvano.visor.gui.model.inproc

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGgfsMetrics

/**
 * Create node GGFS metrics snapshot.
 *
 * @param totalSpaceSize Maximum size in bytes available for GGFS.
 * @param usedSpaceSize Currently used space in bytes.
 * @param directoriesCount Total directories count.
 * @param filesCount Total files count.
 * @param filesOpenedForRead Number of files opened for reading.
 * @param filesOpenedForWrite Number of files opened for writing.
 * @param blocksRead Blocks read.
 * @param blocksReadRemote Blocks read remotely.
 * @param blocksWrite Blocks written.
 * @param blocksWriteRemote Blocks written remotely.
 * @param bytesRead Bytes read.
 * @param bytesReadTime Total time to read bytes.
 * @param bytesWrite Bytes written.
 * @param bytesWriteTime Total time to write bytes.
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
    // Every count, size and time must be non-negative; the all-zero DFLT_METRICS in the companion
    // meets this. A negative value fails with AssertionError at construction, unless assertions
    // are disabled at compile time.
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
    // Times are checked like sizes. A zero time is allowed, so a rate worked out as bytes per time
    // has to handle zero itself.
    assert(bytesReadTime >= 0)
    assert(bytesWrite >= 0)
    assert(bytesWriteTime >= 0)
}

/**
 * Companion object holding default GGFS metrics.
 */
object VisorGgfsMetricsImpl extends Serializable {
    /** Default (empty) GGFS metrics object. */
    final val DFLT_METRICS = new VisorGgfsMetricsImpl(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
}

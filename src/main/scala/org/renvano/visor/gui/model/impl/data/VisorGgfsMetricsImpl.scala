/*
 * Holds an immutable snapshot of file-system metrics: fourteen sizes, counts and times fixed in
 * the constructor and exposed through VisorGgfsMetrics. The constructor checks that every value is
 * non-negative, so a negative figure throws an AssertionError before an instance exists. The
 * companion object supplies a shared all-zero default instance.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.VisorGgfsMetrics
import org.renvano.grid.util.scala.impl

/**
 * GGFS metrics snapshot.
 *
 * @param totalSpaceSize Total space size in bytes.
 * @param usedSpaceSize Used space size in bytes.
 * @param foldersCount Folders count.
 * @param filesCount Files count.
 * @param filesOpenedForRead Files opened for read count.
 * @param filesOpenedForWrite Files opened for write count.
 * @param blocksRead Blocks read.
 * @param blocksReadRemote remotely read blocks count.
 * @param blocksWrite Blocks written.
 * @param blocksWriteRemote Remotely written blocks count.
 * @param bytesRead Total bytes read.
 * @param bytesReadTime Total read time.
 * @param bytesWrite Total bytes written.
 * @param bytesWriteTime Total write time.
 */
class VisorGgfsMetricsImpl(
    @impl val totalSpaceSize: Long,
    @impl val usedSpaceSize: Long,
    @impl val foldersCount: Int,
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
    // Every size, count and time must be zero or more, and the first negative argument aborts
    // construction, so callers must validate values before building a snapshot.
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

/** Empty metrics. */
object VisorGgfsMetricsImpl extends Serializable {
    /**
     * Zero passes every non-negative check above, so this shared default instance always
     * constructs; as a val on the object it is built once, on first access to the object.
     */
    final val DFLT_METRICS: VisorGgfsMetricsImpl = new VisorGgfsMetricsImpl(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
}

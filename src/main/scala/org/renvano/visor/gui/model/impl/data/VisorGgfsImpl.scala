/*
 * Describes one GGFS instance for the Visor model: name, default mode, metrics, optional TCP
 * endpoint and whether a secondary file system is set. The companion apply builds it from a live
 * GridGgfs and leaves connectionHost as None. Another model sets the host later through the
 * mutating setter.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.grid.ggfs.{GridGgfs, GridGgfsMode}
import org.renvano.visor.gui.model.data.{VisorGgfsMetrics, VisorGgfs}

/**
 * GGFS data transfer object.
 */
class VisorGgfsImpl(
    @impl val name: String,
    @impl val mode: GridGgfsMode,
    @impl val metrics: VisorGgfsMetrics,
    @impl val tcpEndpoint: Option[(String, Int)],
    @impl val secondaryFileSystemConfigured: Boolean,
    @impl var connectionHost: Option[String]
    ) extends VisorGgfs {
    // Name and metrics must be non-null, checked only when assertions are enabled.
    assert(name != null)
    assert(metrics != null)

    /**
     * Sets host where node with GGFS is started.
     *
     * @param host Host where node with GGFS is started.
     */
    @impl def connectionHost(host: String) {
        connectionHost = Some(host)
    }
}

/**
 * Companion object that does initialization of the data object.
 */
object VisorGgfsImpl extends Serializable {
    /**
     * Create GGFS data transfer object.
     *
     * @param impl GGFS instance.
     * @param tcpEndpoint Optional TCP server endpoint.
     * @return Data transfer object.
     */
    def apply(impl: GridGgfs, tcpEndpoint: Option[(String, Int)]): VisorGgfsImpl = {
        assert(impl != null)

        // Metrics are read once, and every metric field below comes from that same object.
        val m = impl.metrics

        // Names change in the mapping: totalSpaceSize comes from maxSpaceSize, usedSpaceSize from
        // localSpaceSize and foldersCount from directoriesCount. A secondary file system counts as
        // configured whenever its Hadoop URI is non-null.
        new VisorGgfsImpl(
            impl.name,
            impl.configuration.getDefaultMode,
            new VisorGgfsMetricsImpl(
                totalSpaceSize = m.maxSpaceSize,
                usedSpaceSize = m.localSpaceSize,
                foldersCount = m.directoriesCount,
                filesCount = m.filesCount,
                filesOpenedForRead = m.filesOpenedForRead,
                filesOpenedForWrite = m.filesOpenedForWrite,
                blocksRead = m.blocksReadTotal,
                blocksReadRemote = m.blocksReadRemote,
                blocksWrite = m.blocksWrittenTotal,
                blocksWriteRemote = m.blocksWrittenRemote,
                bytesRead = m.bytesRead,
                bytesReadTime = m.bytesReadTime,
                bytesWrite = m.bytesWritten,
                bytesWriteTime = m.bytesWriteTime
            ),
            tcpEndpoint,
            impl.configuration.getSecondaryHadoopFileSystemUri() != null,

            // Host on which GGFS started will be set from other model.
            None
        )
    }
}

/*
 * Builds a Visor descriptor for a GGFS instance that holds its name, default mode, metrics and an
 * optional TCP endpoint. The companion apply copies these from a live GridGgfs, wraps its metrics
 * in a VisorGgfsMetricsImpl and passes the endpoint through unchanged.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.ggfs.{GridGgfs, GridGgfsMode}
import org.renvano.visor.gui.model.{VisorGgfsMetrics, VisorGgfs}
import org.renvano.grid.util.scala.impl

/**
  * GGFS descriptor implementation.
  */
class VisorGgfsImpl (
    @impl val name: String,
    @impl val mode: GridGgfsMode,
    @impl val metrics: VisorGgfsMetrics,
    @impl val tcpEndpoint: Option[(String, Int)]
    ) extends VisorGgfs {
    // Assertions require a name and metrics, while tcpEndpoint may be None.
    assert(name != null)
    assert(metrics != null)
}

object VisorGgfsImpl {
    def apply(impl: GridGgfs, tcpEndpoint: Option[(String, Int)]): VisorGgfsImpl = {
        assert(impl != null)

        // Metrics are read once, and all fourteen counters below come from this one object.
        val m = impl.metrics

        new VisorGgfsImpl(
            impl.name(),
            impl.configuration().getDefaultMode,
            new VisorGgfsMetricsImpl(
                m.maxSpaceSize,
                m.localSpaceSize,
                m.directoriesCount,
                m.filesCount,
                m.filesOpenedForRead,
                m.filesOpenedForWrite,
                m.blocksReadTotal,
                m.blocksReadRemote,
                m.blocksWrittenTotal,
                m.blocksWrittenRemote,
                m.bytesRead,
                m.bytesReadTime,
                m.bytesWritten,
                m.bytesWriteTime
            ),

            tcpEndpoint)
    }
}

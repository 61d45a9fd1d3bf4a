package org.renvano.visor.gui.model.inproc

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGgfsProfilerEntry
import org.renvano.visor.gui.model.VisorGgfsProfilerUniformityCounters

/**
 * Full GGFS profiler entry.
 *
 * @param path Path.
 * @param timestamp Timestamp.
 * @param mode Mode.
 * @param size Size.
 * @param bytesRead Bytes read.
 * @param readTime Read time.
 * @param userReadTime User read time.
 * @param bytesWritten Written byte count.
 * @param writeTime Write time.
 * @param userWriteTime User write time.
 * @param counters Uniformity counters.
 */
class VisorGgfsProfilerEntryImpl(
        @impl val path: String,
        @impl val timestamp: Long,
        @impl val mode: Option[GridGgfsMode],
        @impl val size: Long,
        @impl val bytesRead: Long,
        @impl val readTime: Long,
        @impl val userReadTime: Long,
        @impl val bytesWritten: Long,
        @impl val writeTime: Long,
        @impl val userWriteTime: Long,
        @impl val counters: VisorGgfsProfilerUniformityCounters
    ) extends VisorGgfsProfilerEntry {
    assert(path != null)
    // An unknown mode is None, never null.
    assert(mode != null)
    assert(counters != null)

    /** Cached uniformity, negative until calculated. */
    private var uniformityCached: Double = -1

    /**
     * Computed on first call and kept. A negative result from calc() is never stored as final, so
     * calc() runs again on the next call.
     */
    @impl def uniformity: Double = {
        if (uniformityCached < 0)
            uniformityCached = counters.calc()

        uniformityCached
    }
}

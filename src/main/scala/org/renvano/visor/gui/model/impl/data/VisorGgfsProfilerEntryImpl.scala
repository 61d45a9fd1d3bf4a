/*
 * Describes one profiled file-access record: path, mode, size, read and write byte counts and
 * times, plus uniformity counters. The uniformity figure is computed lazily from the counters on
 * the first call and stored in a private field. A negative sentinel marks that it has not been
 * computed yet.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.gui.model.data.{VisorGgfsProfilerEntry, VisorGgfsProfilerUniformityCounters}
import org.renvano.grid.util.scala.impl

/**
 * Profiler entry for a given mode, path, and size.
 *
 * @param path Path of the file.
 * @param timestamp Timestamp of read.
 * @param mode Mode.
 * @param size Size of the data read.
 * @param bytesRead Number of read bytes.
 * @param readTime Read time.
 * @param userReadTime User read time.
 * @param bytesWritten Number of written bytes.
 * @param writeTime Write time.
 * @param userWriteTime User write time.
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
    // Path, mode and counters must be non-null; mode is an Option, so an absent mode is passed as
    // None rather than null.
    assert(path != null)
    assert(mode != null)
    assert(counters != null)

    /** Uniformity, calculated from counters on first access. */
    @impl def uniformity: Double = {
        // The -1.0 sentinel caches the result only when counters.calc() returns zero or more; a
        // negative result is recomputed on every call.
        if (uniformityCached < 0)
            uniformityCached = counters.calc()

        uniformityCached
    }

    /** Cached uniformity, negative until calculated. */
    private var uniformityCached = -1.0
}

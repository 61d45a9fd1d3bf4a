/*
 * Profiler entry for one GGFS path, with its optional mode, file size, and byte counts and times
 * for reads and writes. Uniformity is derived on first request from the counters object and then
 * kept in a private field, so later calls skip the calculation.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorGgfsProfilerEntry, VisorGgfsProfilerUniformityCounters}

import scala.collection.JavaConversions._

/**
 * Data transfer object for GGFS profiler entry.
 */
@SerialVersionUID(0L) class VisorGgfsProfilerEntryImpl (
    /** Gets path of this entry. */
    @impl val path: String,

    /** Gets timestamp of this entry. */
    @impl val timestamp: Long,

    /** Gets mode of the file with this entry if it is file path or `None` otherwise. */
    @impl val mode: Option[GridGgfsMode],

    /** Gets size of the file with this entry if it is file path or `-1` otherwise. */
    @impl val size: Long,

    /** Returns number of bytes read. */
    @impl val bytesRead: Long,

    /** Returns read time. */
    @impl val readTime: Long,

    /** Returns user read time. */
    @impl val userReadTime: Long,

    /** Returns number of bytes written. */
    @impl val bytesWritten: Long,

    /** Returns write time. */
    @impl val writeTime: Long,

    /** Returns user write time. */
    @impl val userWriteTime: Long,

    /** Counters used to calculate uniformity metric. */
    @impl val counters: VisorGgfsProfilerUniformityCounters
)
    extends VisorGgfsProfilerEntry {
    // The mode must be an Option, with None standing for a path that is not a file, so a null mode
    // is rejected together with a null path and null counters.
    assert(path != null)
    assert(mode != null)
    assert(counters != null)

    // Cached value of the uniformity metric.
    private var uniformityCached: Double = -1

    /** Gets uniformity metric characterizing I/O balance of the file with this entry if it is file path. */
    @impl def uniformity: Double = {
        // A negative cached value means the metric has not been computed yet. If calc itself
        // returns a negative number, the marker stays in place and calc runs again on the next
        // call.
        if (uniformityCached < 0)
            uniformityCached = counters.calc

        uniformityCached
    }
}

package org.renvano.visor.gui.model.data

/**
 * How evenly the reads of a file cover it: the file is split in sections and each read counts in
 * the sections it covers. The counters restart when the file size changes.
 */
@SerialVersionUID(0L)
class VisorGgfsProfilerUniformityCounters extends Serializable {
    import VisorGgfsProfiler.UNIFORMITY_BLOCKS

    /** File size the counters are for. */
    private var fileSize = 0L

    /** Read counts per section. */
    private var counters = new Array[Long](UNIFORMITY_BLOCKS)

    /**
     * Restarts the counters for a file of the given size, when it differs from the current one.
     *
     * @param size File size.
     */
    def invalidate(size: Long) {
        if (size != fileSize) {
            fileSize = size

            counters = new Array[Long](UNIFORMITY_BLOCKS)
        }
    }

    /**
     * Counts a read of `len` bytes from position `pos`.
     *
     * @param pos Read position.
     * @param len Bytes read.
     */
    def increment(pos: Long, len: Long) {
        if (fileSize > 0 && len > 0) {
            val from = section(pos)
            val to = section(pos + len - 1)

            for (i <- from to to)
                counters(i) += 1
        }
    }

    /**
     * Adds the counts of other counters of the same file size; counters of a larger file replace
     * these.
     *
     * @param other Other counters.
     */
    def aggregate(other: VisorGgfsProfilerUniformityCounters) {
        if (other.fileSize > fileSize) {
            fileSize = other.fileSize

            counters = other.counters.clone()
        }
        else if (other.fileSize == fileSize)
            for (i <- counters.indices)
                counters(i) += other.counters(i)
    }

    /**
     * @return Uniformity from 0 to 1: the mean section count over the largest one (1 when every
     *     section was read as often), or -1 when nothing was read.
     */
    def calc(): Double = {
        val max = counters.max

        if (max == 0)
            -1
        else
            counters.sum.toDouble / counters.length / max
    }

    /** @return Section of the position. */
    private def section(pos: Long): Int =
        math.min(UNIFORMITY_BLOCKS - 1, math.max(0, (pos * UNIFORMITY_BLOCKS / fileSize).toInt))
}

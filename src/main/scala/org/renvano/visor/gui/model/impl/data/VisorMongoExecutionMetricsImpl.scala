/*
 * Holds operation counts for queries, updates, inserts and removes, the minimum, average and
 * maximum time of each operation kind, and a failure count. apply copies each value from a grid
 * execution metrics object, and the constructor rejects any negative value with an AssertionError.
 * As a result, a source that reports a negative count or time cannot be converted.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.mongo.GridMongoExecutionMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorMongoExecutionMetrics

/**
  * Data transfer object for `GridMongoExecutionMetrics` data.
  */
class VisorMongoExecutionMetricsImpl (
    @impl val queries: Long,
    @impl val updates: Long,
    @impl val inserts: Long,
    @impl val removes: Long,
    @impl val minQueryTime: Long,
    @impl val avgQueryTime: Long,
    @impl val maxQueryTime: Long,
    @impl val minUpdateTime: Long,
    @impl val avgUpdateTime: Long,
    @impl val maxUpdateTime: Long,
    @impl val minInsertTime: Long,
    @impl val avgInsertTime: Long,
    @impl val maxInsertTime: Long,
    @impl val minRemoveTime: Long,
    @impl val avgRemoveTime: Long,
    @impl val maxRemoveTime: Long,
    @impl val failures: Long
) extends VisorMongoExecutionMetrics {
    // Each of the seventeen values is checked on its own, so min, avg and max are never compared
    // with each other.
    assert(queries >= 0)
    assert(updates >= 0)
    assert(inserts >= 0)
    assert(removes >= 0)
    assert(minQueryTime >= 0)
    assert(avgQueryTime >= 0)
    assert(maxQueryTime >= 0)
    assert(minUpdateTime >= 0)
    assert(avgUpdateTime >= 0)
    assert(maxUpdateTime >= 0)
    assert(minInsertTime >= 0)
    assert(avgInsertTime >= 0)
    assert(maxInsertTime >= 0)
    assert(minRemoveTime >= 0)
    assert(avgRemoveTime >= 0)
    assert(maxRemoveTime >= 0)
    assert(failures >= 0)
}

object VisorMongoExecutionMetricsImpl extends Serializable {
    def apply(m: GridMongoExecutionMetrics) = {
        assert(m != null)

        // Arguments are positional: the four counts, then min, avg and max for query, update,
        // insert and remove, then failures, matching the constructor's order.
        new VisorMongoExecutionMetricsImpl(m.queries, m.updates, m.inserts, m.removes,
            m.minimumQueryTime, m.averageQueryTime, m.maximumQueryTime,
            m.minimumUpdateTime, m.averageUpdateTime, m.maximumUpdateTime,
            m.minimumInsertTime, m.averageInsertTime, m.maximumInsertTime,
            m.minimumRemoveTime, m.averageRemoveTime, m.maximumRemoveTime,
            m.failures)
    }
}

/*
 * Builds an immutable snapshot of GridMongoMetrics. apply converts each per-database entry first,
 * then derives the document and index totals from those converted entries. The constructor asserts
 * that every count is non-negative and that both references are non-null.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.mongo.GridMongoMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data._

import scala.collection.JavaConversions._

class VisorMongoMetricsImpl (
    @impl val active: Int,
    @impl val idle: Int,
    @impl val clientCursorsCount: Int,
    @impl val localCursorsCount: Int,
    @impl val documents: Int,
    @impl val indexes: Int,
    @impl val execMetrics: VisorMongoExecutionMetrics,
    @impl val databaseMetrics: Seq[VisorMongoDatabaseMetrics]
    ) extends VisorMongoMetrics {
    assert(active >= 0)
    assert(idle >= 0)
    assert(clientCursorsCount >= 0)
    assert(localCursorsCount >= 0)
    assert(documents >= 0)
    assert(indexes >= 0)
    assert(execMetrics != null)
    assert(databaseMetrics != null)
}

object VisorMongoMetricsImpl extends Serializable {
    def apply(m: GridMongoMetrics): VisorMongoMetricsImpl = {
        assert(m != null)

        // Converted before the constructor call because the totals below read documents and
        // indexes from these converted objects. For example, databases with 3 and 5 documents give
        // documents = 8, and an empty list gives 0.
        val databaseMetrics = m.databaseMetrics().map(VisorMongoDatabaseMetricsImpl(_)).toSeq

        // Documents and indexes are totals over all databases.
        new VisorMongoMetricsImpl(
            m.active(),
            m.idle(),
            m.clientCursorsCount(),
            m.localCursorsCount(),
            databaseMetrics.map(_.documents).sum,
            databaseMetrics.map(_.indexes).sum,
            VisorMongoExecutionMetricsImpl(m.executionMetrics()),
            databaseMetrics
        )
    }
}

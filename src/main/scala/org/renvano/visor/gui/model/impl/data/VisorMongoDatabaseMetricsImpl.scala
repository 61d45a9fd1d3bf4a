/*
 * Carries database-level metrics together with the metrics of each of its collections. apply
 * converts every collection first, then takes the database's document and index counts as sums
 * over those converted collections rather than reading them from the grid object. Execution
 * metrics are converted separately from the database's own execution metrics.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.mongo.GridMongoDatabaseMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorMongoCollectionMetrics, VisorMongoDatabaseMetrics, VisorMongoExecutionMetrics}

import scala.collection.JavaConversions._

/**
 * Data transfer object for `GridMongoDatabaseMetrics` data.
 */
class VisorMongoDatabaseMetricsImpl(
    @impl val name: String,
    @impl val documents: Int,
    @impl val indexes: Int,
    @impl val execMetrics: VisorMongoExecutionMetrics,
    @impl val collectionMetrics: Seq[VisorMongoCollectionMetrics]
) extends VisorMongoDatabaseMetrics {
    assert(name != null)
    assert(documents >= 0)
    assert(indexes >= 0)
    assert(execMetrics != null)
    assert(collectionMetrics != null)
}

object VisorMongoDatabaseMetricsImpl extends Serializable {
    def apply(m: GridMongoDatabaseMetrics) = {
        assert(m != null)

        val dbName = m.name
        val collectionMetrics = m.collectionMetrics.map(cm => VisorMongoCollectionMetricsImpl(dbName, cm)).toSeq

        // Example: collections with 3 and 5 documents give 8 documents, and with no collections
        // both sums are 0.
        new VisorMongoDatabaseMetricsImpl(dbName, collectionMetrics.map(_.documents).sum,
            collectionMetrics.map(_.indexes).sum, VisorMongoExecutionMetricsImpl(m.executionMetrics), collectionMetrics)
    }
}

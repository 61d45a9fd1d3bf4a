/*
 * Carries document and index counts for one collection, its nested execution metrics and the name
 * of its database. The companion's apply converts a grid collection metrics object and builds the
 * nested metrics through VisorMongoExecutionMetricsImpl.apply. The constructor rejects null names,
 * null metrics and negative counts.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.mongo.GridMongoCollectionMetrics
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorMongoExecutionMetrics, VisorMongoCollectionMetrics}

/**
 * Data transfer object for `GridMongoCollectionMetrics` data.
 */
class VisorMongoCollectionMetricsImpl(
    @impl val dbName: String,
    @impl val name: String,
    @impl val documents: Int,
    @impl val indexes: Int,
    @impl val execMetrics: VisorMongoExecutionMetrics
) extends VisorMongoCollectionMetrics {
    assert(dbName != null)
    assert(name != null)
    assert(documents >= 0)
    assert(indexes >= 0)
    assert(execMetrics != null)

    /**
     * Qualified name, for example database "test" and collection "users" give "test.users".
     */
    @impl val fullName = dbName + "." + name
}

object VisorMongoCollectionMetricsImpl extends Serializable {
    def apply(dbName: String, m: GridMongoCollectionMetrics) = {
        assert(m != null)

        new VisorMongoCollectionMetricsImpl(dbName, m.name, m.documents, m.indexes,
            VisorMongoExecutionMetricsImpl(m.executionMetrics))
    }
}

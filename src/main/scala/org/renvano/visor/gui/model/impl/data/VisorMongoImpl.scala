/*
 * Wraps a GridMongo for the GUI. The companion apply reads its metrics once and stores them as an
 * immutable VisorMongoMetricsImpl snapshot.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.mongo.GridMongo
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorMongo, VisorMongoMetrics}

class VisorMongoImpl (
    @impl val metrics: VisorMongoMetrics
    ) extends VisorMongo {
    assert(metrics != null)
}

object VisorMongoImpl extends Serializable {
    def apply(mongo: GridMongo): VisorMongoImpl = {
        assert(mongo != null)

        new VisorMongoImpl(
            VisorMongoMetricsImpl(mongo.metrics())
        )
    }
}

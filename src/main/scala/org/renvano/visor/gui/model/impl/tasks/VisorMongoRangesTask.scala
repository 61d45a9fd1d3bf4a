/*
 * Builds, on one node, a map from every Mongo collection namespace to its ranges, with each range
 * listing the IDs of the nodes it maps to.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import collection.JavaConversions._
import org.renvano.visor.gui.model.impl.data.VisorMongoRangeImpl
import org.renvano.visor.gui.model.data.VisorMongoRange
import org.renvano.grid.util.scala.impl

/**
 * Collects Mongo ranges of all collections, keyed by collection namespace.
 */
@GridInternal
class VisorMongoRangesTask extends VisorOneNodeTask[VisorNodeIdArg, Map[String, Seq[VisorMongoRange]]] {
    @impl override def run(g: GridEx, arg: VisorNodeIdArg): Map[String, Seq[VisorMongoRange]] = {
        val mongo = g.mongo()

        // A missing Mongo handle fails the whole task instead of returning an empty map.
        if (mongo == null)
            throw new GridException("Failed to collect Mongo ranges: Mongo not found")

        // Namespaces join the database name, a dot and the collection name, so database db1 with
        // collection users gives db1.users, and toMap keeps only the last entry for a repeated
        // namespace.
        mongo.metrics().databaseMetrics().flatMap(db =>
            db.collectionMetrics().map(coll => db.name() + "." + coll.name())
        ).map(namespace => namespace -> mongo.ranges(namespace).map(range => {
                new VisorMongoRangeImpl(
                    range.database(),
                    range.collection(),
                    range.id(),
                    range.size(),
                    mongo.mapRangeToNodes(range).map(_.id()).toSeq)
            }).toSeq
        ).toMap
    }
}

/*
 * Gathers, on each chosen node, the current topology version and the local partition map of every
 * non-local cache that has backups, then merges the per-node results into one summary keyed by
 * node ID. VisorDataCollectorTask2 creates one VisorDataCollectorJob2 per node, and each job fills
 * a VisorDataCollectorJobResult2. Reduce then sorts those results into topology versions,
 * partition maps, partition errors and unhandled job errors. A node whose job recorded any
 * partition error contributes only that error, not its version or maps.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import kernal.GridKernal
import kernal.processors.cache.distributed.dht.preloader.GridDhtPartitionMap
import org.renvano.grid.compute.{GridComputeJobAdapter, GridComputeJobResult}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource

import java.util.{List => JList, UUID}

import scala.collection.JavaConversions._

import org.renvano.grid.util.scala.impl

/**
 * Job result.
 */
@SerialVersionUID(0L)
class VisorDataCollectorJobResult2 extends Serializable {
    /** Topology version. */
    var topologyVersion = 0L

    /** Partition map. */
    var cachePartitions = Map.empty[String, GridDhtPartitionMap]

    /** Exception caught during collecting partition map. */
    var cachePartitionsEx: Throwable = null
}

/**
 * Job that collects topology version and local partition maps.
 */
@SerialVersionUID(0L)
class VisorDataCollectorJob2 extends GridComputeJobAdapter {
    /** */
    @GridInstanceResource
    protected val g: GridKernal = null

    @impl def execute(): AnyRef = {
        // A fresh result on every run, so any step that fails leaves its field at the default:
        // version 0, an empty map or a null error.
        val res = new VisorDataCollectorJobResult2

        try {
            res.topologyVersion = g.topologyVersion

            val caches = g.context.cache().internalCaches()

            caches.foreach(cache => {
                try {
                    // Local caches and caches with 0 backups are skipped, so they never appear in
                    // the map.
                    if (!cache.isLocal && cache.configuration().getBackups > 0)
                        // The map is immutable, so += builds a new map and reassigns the field.
                        res.cachePartitions += cache.name() -> cache.context().topology().localPartitionMap()
                }
                catch {
                    case e: Throwable =>
                        // A failure here is recorded, but the loop goes on with the other caches;
                        // a later failure overwrites an earlier one, so only the last is kept.
                        res.cachePartitionsEx = e
                }
            })
        }
        catch {
            case e: Throwable =>
                // Catches failures outside the per-cache loop, such as reading the topology
                // version or the cache list.
                res.cachePartitionsEx = e
        }

        res
    }
}

@SerialVersionUID(0L)
class VisorDataCollectorTaskResult2 extends Serializable {
    /** Unhandled exceptions. */
    var unhandledEx = Map.empty[UUID, Exception]

    /** Topology versions. */
    var topologyVersions = Map.empty[UUID, Long]

    /** Exceptions caught while collecting partition maps, mapped by node ID. */
    var cachePartitionsEx = Map.empty[UUID, Throwable]

    /** Partition maps for each cache, mapped by node ID. */
    var cachePartitions = Map.empty[UUID, Map[String, GridDhtPartitionMap]]

    /**
     * @return `true` if there is some data collected.
     */
    def nonEmpty = unhandledEx.nonEmpty || topologyVersions.nonEmpty ||
        cachePartitionsEx.nonEmpty || cachePartitions.nonEmpty
}

object VisorDataCollectorTaskResult2 extends Serializable {
    /** Empty task result. */
    final val EMPTY = new VisorDataCollectorTaskResult2()
}

/**
 * Collects partition maps from nodes.
 */
@GridInternal
class VisorDataCollectorTask2 extends VisorMultiNodeTask[VisorNodeIdsArg, VisorDataCollectorTaskResult2] {
    /**
     * Every node gets the same job; the node ID and the argument are not passed on.
     */
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg) = new VisorDataCollectorJob2

    @impl def reduce(results: JList[GridComputeJobResult]) = {
        val taskRes = new VisorDataCollectorTaskResult2

        results.foreach(res => {
            val nid = res.getNode.id
            val ex = res.getException

            if (ex != null) {
                ex match {
                    // Empty projection failures are dropped, so that node appears in none of the
                    // result maps.
                    case _: GridEmptyProjectionException => // Ignored.

                    case e: Exception =>
                        taskRes.unhandledEx += nid -> e
                }
            }
            else {
                val jobRes = res.getData[VisorDataCollectorJobResult2]

                // One partition error hides this node's version and all its maps, including maps
                // collected for other caches.
                if (jobRes.cachePartitionsEx != null)
                    taskRes.cachePartitionsEx += nid -> jobRes.cachePartitionsEx
                else {
                    taskRes.topologyVersions += nid -> jobRes.topologyVersion
                    taskRes.cachePartitions += nid -> jobRes.cachePartitions
                }
            }
        })

        taskRes
    }
}

/*
 * Forces repartitioning of selected caches on one node through VisorOneNodeTask. The task wraps
 * the argument in a VisorPreloadCachesJob. That job matches local caches by escaped name against
 * cacheNames and blocks until all their repartitions finish.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.{UUID}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._
import scala.collection.JavaConversions._

/**
 * Arguments for [[VisorPreloadCachesTask]], [[VisorPreloadCachesJob]]
 *
 * @param nodeId Id of node to preload caches on.
 * @param cacheNames Name of caches to preload.
 */
@SerialVersionUID(0L)
case class VisorPreloadCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
) extends VisorOneNodeArgument

/**
 * Job that preload specified caches on node.
 */
@SerialVersionUID(0L)
class VisorPreloadCachesJob(arg: VisorPreloadCachesArg)
    extends VisorOneNodeJob[VisorPreloadCachesArg, Any](arg) {
    @impl protected def run(): Any = {
        val futs = g.cachesx().collect {
            // A cache is picked only if its escaped name is in cacheNames; requested names with no
            // matching local cache are ignored.
            case c if arg.cacheNames.contains(escapeName(c.name())) => c.forceRepartition()
        }

        // Every repartition starts before any get, so they run together; a failing future throws
        // here and fails the job.
        futs.foreach(_.get)
    }
}

/**
 * Preload specified caches on node.
 */
@GridInternal
class VisorPreloadCachesTask extends VisorOneNodeTask[VisorPreloadCachesArg, Any] {
    @impl protected def job(arg: VisorPreloadCachesArg): VisorPreloadCachesJob =
        new VisorPreloadCachesJob(arg)
}

/*
 * Loads the chosen caches from their stores and reports how many entries each holds afterwards.
 * The task only wraps its argument in a job. The job walks every cache, keeps those whose escaped
 * name is requested, loads them with the given ttl and extra arguments, and records their sizes.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.typedef._
import org.renvano.grid.util.scala.impl

import java.util.UUID

import scala.collection.JavaConversions._

import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Load cache arguments.
 */
@SerialVersionUID(0L)
case class VisorLoadCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String],
    ttl: Long,
    args: Array[Any]
) extends VisorOneNodeArgument

/**
 * Load cache job.
 */
@SerialVersionUID(0L)
class VisorLoadCachesJob(arg: VisorLoadCachesArg) extends VisorOneNodeJob[VisorLoadCachesArg, Map[String, Int]](arg) {
    @impl protected def run(): Map[String, Int] = {
        var m = Map.empty[String, Int]

        for (c <- g.cachesx()) {
            // Names are compared in escaped form, so cacheNames must hold escaped names, and the
            // result map is keyed by them too.
            val escapedName = escapeName(c.name)

            if (arg.cacheNames.contains(escapedName)) {
                // Load all entries: the filter accepts every key-value pair.
                c.loadCache(new P2[Any, Any] { def apply(k: Any, v: Any) = true }, arg.ttl, arg.args.toSeq : _*)

                // The size is taken after the load. For example, if "a" and "b" are requested and
                // only "a" exists, the map has a single entry for "a".
                m += escapedName -> c.size()
            }
        }

        // Requested names that match no cache are skipped without error, so the map can be empty.
        m
    }
}

/**
 * Load cache task.
 */
@GridInternal
class VisorLoadCachesTask extends VisorOneNodeTask[VisorLoadCachesArg, Map[String, Int]] {
    @impl protected def job(arg: VisorLoadCachesArg) = new VisorLoadCachesJob(arg)
}

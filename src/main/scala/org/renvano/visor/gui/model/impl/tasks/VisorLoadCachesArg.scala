package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Arguments for [[VisorLoadCachesTask]].
 *
 * @param nodeId Node Id where load should be executed.
 * @param names Cache names to load.
 * @param ttl TTL argument for load operation.
 * @param args Arguments to pass to loadCache(...) method.
 */
case class VisorLoadCachesArg(
    @impl nodeId: UUID,
    names: Seq[String],
    ttl: Long,
    args: Array[Any]
) extends VisorOneNodeArgument

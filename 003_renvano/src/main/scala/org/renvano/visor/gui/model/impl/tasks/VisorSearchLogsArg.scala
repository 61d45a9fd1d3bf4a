package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Visor log search task argument.
 */
case class VisorSearchLogsArg(
    @impl nodeIds: Set[UUID],
    searchStr: String,
    folder: String,
    limit: Int
) extends VisorMultiNodeArgument

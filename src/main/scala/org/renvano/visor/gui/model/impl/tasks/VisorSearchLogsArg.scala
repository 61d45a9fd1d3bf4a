package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Arguments for log search task.
 *
 * @param nodeIds Nodes to search logs on.
 * @param searchStr Search string.
 * @param folder Folder to search logs in.
 * @param ptrn Pattern for files to search in.
 * @param limit Maximum allowed results.
 */
case class VisorSearchLogsArg(
    @impl nodeIds: Set[UUID],
    searchStr: String,
    folder: String,
    ptrn: String,
    limit: Int
) extends VisorMultiNodeArgument

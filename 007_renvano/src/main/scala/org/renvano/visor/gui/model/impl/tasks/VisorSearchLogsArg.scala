package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Arguments for [[VisorSearchLogsTask]].
 *
 * @param nodeIds Node Ids where to search specified log files.
 * @param searchStr String to search in log files.
 * @param folder Folder where to search specified log files.
 * @param ptrn File name pattern to select log files.
 * @param limit Maximum number of lines fetched from found log files.
 */
case class VisorSearchLogsArg(
    nodeIds: Set[UUID],
    searchStr: String,
    folder: String,
    ptrn: String,
    limit: Int
) extends VisorMultiNodeArgument

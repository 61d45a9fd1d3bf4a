package org.renvano.visor.gui.dialogs.stopnodes

import org.renvano.visor.gui.common.table.VisorActionTableModelRow
import java.util.UUID

/**
 * Stop node table model row.
 */
private case class VisorStopNodesRow(nid: UUID, ip: String, var upTime: Long, connectable: Boolean)
	extends VisorActionTableModelRow

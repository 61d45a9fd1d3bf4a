package org.renvano.visor.gui.tabs.dr

import java.util.UUID

import org.renvano.visor.gui.common.table.VisorActionTableModelRow

/**
 * DR reset metrics table model row.
 */
private case class VisorDrResetMetricsRow(nid: UUID, ip: String) extends VisorActionTableModelRow

package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Data Center Replication reset metrics task argument.
 */
@SerialVersionUID(0L)
case class VisorDrResetMetricsArg(@impl nodeId: UUID) extends VisorOneNodeArgument

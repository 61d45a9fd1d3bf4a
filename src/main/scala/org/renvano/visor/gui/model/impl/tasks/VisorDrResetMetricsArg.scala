package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Argument for task that resets DR metrics on one node.
 */
case class VisorDrResetMetricsArg(@impl nodeId: UUID) extends VisorOneNodeArgument

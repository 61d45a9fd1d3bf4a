package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Arguments for task that takes node ID as only argument.
 */
case class VisorNodeIdArg(@impl nodeId: UUID) extends VisorOneNodeArgument

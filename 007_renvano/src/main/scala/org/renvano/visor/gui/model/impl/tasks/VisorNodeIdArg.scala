package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Node ID task argument.
 */
@SerialVersionUID(0L)
case class VisorNodeIdArg(@impl nodeId: UUID) extends VisorOneNodeArgument

package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Descriptor for [[VisorGgfsProfilerClearTask]] arguments.
 */
@SerialVersionUID(0L)
case class VisorGgfsProfilerClearArg(nodeId: UUID, ggfsName: String) extends VisorOneNodeArgument

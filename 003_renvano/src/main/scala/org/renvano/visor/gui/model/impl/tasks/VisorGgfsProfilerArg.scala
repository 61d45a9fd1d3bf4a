package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Data transfer object for `fs` profile arguments.
 */
private[gui] case class VisorGgfsProfilerArg(
    nodeId: UUID,
    ggfsName: String) extends VisorOneNodeArgument

package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Arguments for clearing GGFS profiler.
 *
 * @param nodeId Node to clear GGFS profiler on.
 * @param ggfsName GGFS name to clear profiler for.
 */
case class VisorGgfsProfilerClearArg(
    nodeId: UUID,
    ggfsName: String
) extends VisorOneNodeArgument

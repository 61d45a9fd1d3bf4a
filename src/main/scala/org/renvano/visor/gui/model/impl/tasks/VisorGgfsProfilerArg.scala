package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Arguments for the GGFS profiler.
 */
case class VisorGgfsProfilerArg(nodeId: UUID, ggfsName: String) extends VisorOneNodeArgument

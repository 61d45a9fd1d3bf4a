package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Argument for [[VisorGgfsResetMetricsTask]].
 */
@SerialVersionUID(0L)
case class VisorGgfsResetMetricsArg(nodeId: UUID, ggfsNames: Seq[String]) extends VisorOneNodeArgument

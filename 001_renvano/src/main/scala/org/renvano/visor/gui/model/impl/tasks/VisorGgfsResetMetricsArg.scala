package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

/**
 * Argument for [[VisorGgfsResetMetricsTask]].
 *
 * @param nodeId Node to reset GGFS metrics on.
 * @param ggfsNames GGFS names to reset metrics for.
 */
case class VisorGgfsResetMetricsArg(
    nodeId: UUID,
    ggfsNames: Seq[String]
) extends VisorOneNodeArgument

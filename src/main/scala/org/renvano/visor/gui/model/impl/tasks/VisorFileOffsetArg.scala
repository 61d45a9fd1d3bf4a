package org.renvano.visor.gui.model.impl.tasks

import java.util.{UUID}

/**
 * Arguments for [[org.renvano.visor.gui.model.impl.tasks.VisorFileOffsetTask]]
 */
case class VisorFileOffsetArg(
    nodeId: UUID,
    path: String,
    off: Long,
    blockSz: Int,
    lastModified: Long
) extends VisorOneNodeArgument

package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Arguments for [[VisorLogTailTask]].
 *
 * @param nodeId Node id.
 * @param path Relative log file path.
 * @param bufSize Number of bytes to fetch.
 * @param charset Charset name.
 * @param markerPos Last scanned position or `0` if it is first scan.
 * @param lastMod Last file modification time or `0` if it is first scan.
 */
case class VisorLogTailArg (
    @impl nodeId: UUID,
    path: String,
    bufSize: Int,
    charset: String,
    markerPos: Long,
    lastMod: Long
) extends VisorOneNodeArgument

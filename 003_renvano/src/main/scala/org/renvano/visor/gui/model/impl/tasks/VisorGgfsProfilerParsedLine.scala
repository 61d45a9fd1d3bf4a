package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * Helper class for `fs profile` command.
 */
private[gui] case class VisorGgfsProfilerParsedLine(
    timestamp: Long,
    entryType: Int,
    path: String,
    mode: Option[GridGgfsMode],
    streamId: Long,
    dataLen: Long,
    append: Boolean,
    overwrite: Boolean,
    pos: Long,
    readLen: Int,
    userTime: Long,
    systemTime: Long,
    totalBytes: Long
)

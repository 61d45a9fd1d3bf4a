package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * Parsed GGFS profiler log file line data.
 */
case class VisorGgfsProfilerParsedLine(
    ts: Long,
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
    sysTime: Long,
    totalBytes: Long
)

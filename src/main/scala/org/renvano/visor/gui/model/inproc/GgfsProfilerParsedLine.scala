/*
 * Case class holding the fields of one parsed GGFS profiler line; mode is an Option, so a line may
 * have none.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.ggfs.GridGgfsMode

case class GgfsProfilerParsedLine(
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

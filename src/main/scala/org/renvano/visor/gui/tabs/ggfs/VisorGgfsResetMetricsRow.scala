/*
 * Holds one node's id, IP and reset status, which starts as PENDING and moves to SUCCESS or FAILED
 * when finish is called.
 */
package org.renvano.visor.gui.tabs.ggfs

import java.util.UUID

import org.renvano.visor.gui.tabs.ggfs.VisorGgfsResetMetricsStatus._

/**
  * Single reset status descriptor.
  */
private case class VisorGgfsResetMetricsRow(
    nid: UUID,
    ip: String
) {
    @volatile private var status = PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    def value(col: Int) = { col match {
        case 0 => nid
        case 1 => ip
        case 2 => status
    }}
}

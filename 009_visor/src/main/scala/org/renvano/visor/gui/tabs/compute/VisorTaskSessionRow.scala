package org.renvano.visor.gui.tabs.compute

import org.renvano.grid._
import lang.utils.GridUuid
import java.util.UUID
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.visor.gui.tabs.compute.VisorTaskSessionCancelStatus._

/**
 * ==Overview==
 * Task session grid row.
 *
 */
case class VisorTaskSessionRow(
    id: GridUuid, // Task session ID.
    name: String, // Task name.
    originalNodeId: UUID, // Original node Id.
    startTs: Long, // Start of task.
    endTs: Long, // Finish of task.
    state: VisorTaskSessionState, // Task session state.
    duration: Long, // Task duration.
    running: Int, // Job running count.
    finished: Int, // Job finished count.
    cancels: Int, // Cancelled jobs count.
    failovers: Int, // Job failover count.
    failures: Int, // Job failures count.
    rejections: Int, // Job rejects count
    cancelStatus: VisorTaskSessionCancelStatus // Cancel status.
)

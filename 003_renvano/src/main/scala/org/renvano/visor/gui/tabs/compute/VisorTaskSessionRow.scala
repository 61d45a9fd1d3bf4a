package org.renvano.visor.gui.tabs.compute

import java.util.UUID

import org.renvano.grid.lang.utils.GridUuid
import org.renvano.visor.gui.model.data.VisorTaskSessionState.VisorTaskSessionState

/** Visor task session row */
case class VisorTaskSessionRow(
    // Session ID.
    id: GridUuid,

    // Task name.
    name: String,

    // Node ID where task is launched.
    displayNodeId: AnyRef,

    // Original node id
    originalNodeId: UUID,

    // Time when task has been started.
    startTs: Long,

    // Either finish time or current uptime.
    endTs: Long,

    // Task session state.
    state: VisorTaskSessionState,

    // Used CPU time.
    duration: Long,

    // Total number of currently active jobs in this task.
    running: Int,

    // Total number of finished jobs in this task.
    finished: Int,

    // Number of jobs that have been canceled
    cancels: Int,

    // Total number of failovers in this task.
    failovers: Int,

    // Total number of exceptions occurred during the sample gathering.
    failures: Int,

    // Number of jobs that have been rejected.
    rejections: Int,

    // Task cancel status.
    cancelStatus: VisorTaskSessionCancelStatus.VisorTaskSessionCancelStatus
)

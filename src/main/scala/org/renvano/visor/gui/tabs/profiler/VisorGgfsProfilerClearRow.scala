package org.renvano.visor.gui.tabs.profiler

import java.util.UUID

import org.renvano.visor.gui.common.table.VisorActionTableModelRow

/**
 * Table row.
 */
private case class VisorGgfsProfilerClearRow(
     nid: UUID,
     ip: String) extends VisorActionTableModelRow {
    /** Deleted. */
    @volatile var deleted = 0

    /** Not deleted. */
    @volatile var notDeleted = 0

    /**
     * Called when clear on single node succeeded.
     *
     * @param del Deleted items.
     * @param notDel Not deleted items.
     */
    def succeeded(del: Int, notDel: Int) {
        succeed()

        // Both counts are volatile, so other threads see each value as soon as it is written,
        // after succeed().
        deleted = del
        notDeleted = notDel
    }
}

package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.lang.utils.GridUuid

/**
 * Tasks sessions selection event.
 */
trait VisorTasksSessionsSelectionEvent {
    /**
     * Gets selected sessions IDs.
     *
     * @return Selected sessions IDs.
     */
    def sesIds: Seq[GridUuid]

    /**
     * Gets object that fired this event.
     *
     * @return Object that fired this event.
     */
    def source: VisorTasksSessionsSelector

    /**
     * If `emptyAsAll` is true and selection is empty - we should assume that
     * selection consist of all available items and not empty.
     *
     * @return Whether or not empty selection should be treated as all items selected.
     */
    def emptyAsAll: Boolean
}

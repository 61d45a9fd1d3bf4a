package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.lang.utils.GridUuid

/**
 * Tasks sessions selection event.
 */
trait VisorTasksSessionsSelectionEvent {
    /** List of IDs of the selected task sessions. */
    def sesIds: Seq[GridUuid]

    /** Source that fired the event. */
    def source: VisorTasksSessionsSelector

    /** `True` if no tasks sessions selected means all tasks sessions selected. */
    def emptyAsAll: Boolean
}

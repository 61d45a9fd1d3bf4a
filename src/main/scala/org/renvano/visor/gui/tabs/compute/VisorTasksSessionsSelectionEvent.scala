package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.lang.utils.GridUuid

/**
 * Event for task sessions selection in [[org.renvano.visor.gui.tabs.compute.VisorTasksSessionsSelector]].
 */
trait VisorTasksSessionsSelectionEvent {
    /** Selected task sessions IDs. */
    def sesIds: Seq[GridUuid]

    /** Selector that emitted this event. */
    def source: VisorTasksSessionsSelector

    /** Whether or not empty set means "All" or none. */
    def emptyAsAll: Boolean
}

package org.renvano.visor.gui.tabs.compute

/**
 * Event fired when task selection changes.
 */
trait VisorTasksSelectionEvent {
    /** List of names of the selected tasks. */
    def taskNames: Seq[String]

    /** Source that fired the event. */
    def source: VisorTasksSelector

    /** `True` if no tasks selected means all tasks selected. */
    def emptyAsAll: Boolean
}

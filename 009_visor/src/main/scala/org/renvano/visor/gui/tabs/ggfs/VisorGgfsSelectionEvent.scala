package org.renvano.visor.gui.tabs.ggfs

/**
 * GGFS selection event.
 */
trait VisorGgfsSelectionEvent {
    /**Selected GGFS names. */
    def fss: Seq[String]

    /** Event source. */
    def source: VisorGgfsSelector

    /** If no GGFS selected - treat as all GGFS selected. */
    def emptyAsAll: Boolean
}

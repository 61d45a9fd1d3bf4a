package org.renvano.visor.gui.tabs.ggfs

/**
 * GGFS selection event.
 */
trait VisorGgfsSelectionEvent {
    /**
     * Gets selected ggfss.
     */
    def fss: Seq[String]

    /**
     * Gets event source.
     */
    def source: VisorGgfsSelector

    /**
     * Whether or not sequence of selected ggfss should be treated as all ggfss
     * in case if it is empty.
     */
    def emptyAsAll: Boolean
}

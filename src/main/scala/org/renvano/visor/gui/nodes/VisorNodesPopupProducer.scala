package org.renvano.visor.gui.nodes

import org.renvano.visor.gui.common.VisorAction

/**
 * Nodes popup menu producer.
 */
trait VisorNodesPopupProducer {
    /** Gets list of additional actions. */
    def menus(): Seq[VisorAction]
}

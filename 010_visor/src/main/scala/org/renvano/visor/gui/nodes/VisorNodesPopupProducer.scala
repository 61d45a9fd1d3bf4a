package org.renvano.visor.gui.nodes

import org.renvano.visor.gui.common.VisorAction

/**
 * Producer of popup menu actions for nodes.
 */
trait VisorNodesPopupProducer {
    /**
     * Gets popup menus.
     */
    def menus: Seq[VisorAction]
}

package org.renvano.visor.gui.model

import java.util.UUID

/**
 * Visor topology listener.
 */
trait VisorTopologyListener {
    /**
     * Called when node joins topology.
     *
     * @param nid Joined node Id.
     */
    def onNodeJoin(nid: UUID)

    /**
     * Called when node leaves topology.
     *
     * @param nid Left node Id.
     */
    def onNodeLeft(nid: UUID)

    /**
     * Called when node fails.
     *
     * @param nid Failed node Id.
     */
    def onNodeFailed(nid: UUID)

    /**
     * Called when node is segmented.
     *
     * @param nid Segmented node Id.
     */
    def onNodeSegmented(nid: UUID)

    /**
     * Called when node reconnects.
     *
     * @param nid Reconnected node Id.
     */
    def onNodeReconnected(nid: UUID)
}

/*
 * Declares callbacks for grid topology changes, one for each of join, leave, failure, segmentation
 * and reconnection, each given the affected node's ID; none has a body, so an implementing class
 * must define all five, even as no-ops.
 */
package org.renvano.visor.gui.model

trait VisorTopologyListener {
    /**
     * Handle node join topology event.
     *
     * @param nid Joined node ID.
     */
    def onNodeJoin(nid: java.util.UUID)

    /**
     * Handle node left topology event.
     *
     * @param nid Left node ID.
     */
    def onNodeLeft(nid: java.util.UUID)

    /**
     * Handle node failed topology event.
     *
     * @param nid Failed node ID.
     */
    def onNodeFailed(nid: java.util.UUID)

    /**
     * Handle node segmented topology event.
     *
     * @param nid Segmented node ID.
     */
    def onNodeSegmented(nid: java.util.UUID)

    /**
     * Handle node reconnected topology event.
     *
     * @param nid Reconnected node ID.
     */
    def onNodeReconnected(nid: java.util.UUID)
}

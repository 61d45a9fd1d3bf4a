package org.renvano.visor.gui.plugin

import org.apache.ignite.visor.plugin.VisorTopologyListener

import java.util.UUID

/**
 * Visor topology listener wrapper.
 */
class VisorPluginTopologyListener(
    pluginName: String,
    /** Actual user provided kernal listener. */
    lsnr: VisorTopologyListener
) extends VisorTopologyListener with VisorPluginSafeExecute {
    // A null name or listener fails here at construction rather than later inside a callback.
    assert(pluginName != null)
    assert(lsnr != null)

    /**
     * Callback for node join.
     *
     * @param nid ID of the joined node.
     */
    override def onNodeJoin(nid: UUID) {
        // Exceptions thrown by the plugin's listener are logged under this callback name and not
        // passed on to the caller.
        safe(pluginName, "onNodeJoin", {
            lsnr.onNodeJoin(nid)
        })
    }

    /**
     * Callback for node left.
     *
     * @param nid ID of the left node.
     */
    override def onNodeLeft(nid: UUID) {
        safe(pluginName, "onNodeLeft", {
            lsnr.onNodeLeft(nid)
        })
    }

    /**
     * Callback for node failed event.
     *
     * @param nid ID of the node that failed.
     */
    override def onNodeFailed(nid: UUID) {
        safe(pluginName, "onNodeFailed", {
            lsnr.onNodeFailed(nid)
        })
    }

    /**
     * Callback for node segmentation event.
     *
     * @param nid ID of the node that was segmented.
     */
    override def onNodeSegmented(nid: UUID) {
        safe(pluginName, "onNodeSegmented", {
            lsnr.onNodeSegmented(nid)
        })
    }
}

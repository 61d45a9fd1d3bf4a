/*
 * Stand-in for the Visor plug-in API's topology listener (org.apache.ignite.visor.plugin is not served): a plain
 * interface with the callbacks the GUI's plug-in classes call, one per node topology change.
 */
package org.apache.ignite.visor.plugin;

import java.util.UUID;

public interface VisorTopologyListener {
    /** @param nid Id of the node that joined. */
    void onNodeJoin(UUID nid);

    /** @param nid Id of the node that left. */
    void onNodeLeft(UUID nid);

    /** @param nid Id of the node that failed. */
    void onNodeFailed(UUID nid);

    /** @param nid Id of the node that was segmented. */
    void onNodeSegmented(UUID nid);
}

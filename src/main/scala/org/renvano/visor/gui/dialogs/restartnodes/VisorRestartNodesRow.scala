package org.renvano.visor.gui.dialogs.restartnodes

import java.util.UUID

import org.renvano.visor.gui.common.renderers.VisorAnimationState
import org.renvano.visor.gui.common.renderers.VisorAnimationState._

/**
 * Restart nodes dialog row: node to restart and how its restart goes.
 *
 * @param id ID of node to restart.
 * @param cookie Success file of node configuration, the restarted node is found by it.
 * @param ip IP address of node.
 * @param restartSupported Whether node can be restarted.
 * @param connectable Whether node is connectable.
 */
private[restartnodes] class VisorRestartNodesRow(
    val id: UUID,
    val cookie: String,
    val ip: String,
    restartSupported: Boolean,
    val connectable: Boolean
) {
    /** Whether node can be restarted. */
    val supported = restartSupported

    /** Restart status. */
    @volatile var status: VisorAnimationState.Value = PENDING

    /** ID of restarted node. */
    @volatile var newId: UUID = null

    /** Reason of failure. */
    @volatile var tooltip: Option[String] = None

    /** Whether restarted node did not join in time. */
    @volatile private[this] var timedOut = false

    /**
     * @return `true` if restart finished.
     */
    def done: Boolean = status != PENDING

    /**
     * Marks node as restarted.
     */
    def succeeded() {
        status = SUCCESS
    }

    /**
     * Marks node as failed to restart.
     *
     * @param msg Reason of failure.
     */
    def failed(msg: String) {
        status = FAILED

        tooltip = Some(msg)
    }

    /**
     * Marks node that did not restart in time.
     */
    def timeout() {
        timedOut = true

        failed("Restart Timed Out")
    }

    /**
     * @return Whether node did not restart in time.
     */
    def isTimeout: Boolean = timedOut
}

/*
 * Fetches one node's configuration asynchronously and removes duplicate requests. A concurrent map
 * keeps one pending future per node ID. Concurrent callers for the same node share that future.
 * The entry is removed once the remote task finishes or fails, so a later call starts a new fetch.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.scalar.scalar._
import org.renvano.grid.typedef.X
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap => CHMap}
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig
import org.renvano.visor.visor._
import org.renvano.grid._
import org.renvano.grid.util.future.GridFutureAdapter
import collection.mutable.ConcurrentMap
import collection.JavaConversions._

/**
 * Holder for future collecting node configurations.
 */
object ConfigurationCollector {
    /** Type alias for future. */
    type ConfigFuture = GridFuture[VisorNodeConfig]

    /** Currently running futures. */
    private val pending: ConcurrentMap[UUID, ConfigFuture] = new CHMap[UUID, ConfigFuture]()

    /**
     * Asynchronously collect node configuration.
     *
     * @param nid Node ID.
     * @return `None` if grid is not available or node is unknown, otherwise `Some(future)`.
     */
    def collect(nid: UUID): Option[ConfigFuture] = {
        val g = grid

        // With no grid available, no fetch is attempted.
        if (g == null)
            None
        else {
            val node = g.node(nid)

            if (node == null) {
                VisorLogger.omg("Failed to fetch configuration for unknown: " + nodeId(nid), null, nid)

                None
            }
            else {
                // The wrapped concurrent map returns an Option, empty when no fetch is in flight
                // for this node.
                val res = pending.get(nid)

                if (res.isEmpty) {
                    val added = new GridFutureAdapter[VisorNodeConfig]

                    // Two callers can both see no entry; putIfAbsent lets only one register its
                    // future, and the other gets the winner's future back.
                    val old = pending.putIfAbsent(nid, added)

                    if (old.isEmpty) {
                        try {
                            val fut =
                                // Sends ConfigCollectorTask only to this node, and X.NO_FAILOVER
                                // stops it being retried elsewhere.
                                node.withName$("visor-config-collector").
                                    withResultClosure$(X.NO_FAILOVER).
                                    callAsync(new ConfigCollectorTask())

                            // The listener copies the result or error into the shared future. The
                            // finally block then removes the entry, so a failure is not cached.
                            fut.listenAsync((f: ConfigFuture) => {
                                try {
                                    added.onDone(f.get)
                                }
                                catch {
                                    case e: GridException => added.onDone(e)

                                }
                                finally {
                                    pending.remove(nid)
                                }
                            })
                        }
                        catch {
                            // The projection is empty if the node left before the call; this
                            // completes the future with that error and does not log it.
                            case e: GridEmptyProjectionException => {
                                added.onDone(e)

                                pending.remove(nid)
                            }

                            case e: GridException  => {
                                VisorLogger.omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)

                                added.onDone(e)

                                pending.remove(nid)
                            }
                        }

                        // The future is returned even when the call failed at once; callers see
                        // the failure through it.
                        Some(added)
                    }
                    else
                        // Another caller registered first, so its future is shared.
                        old
                }
                else
                    res
            }
        }
    }
}

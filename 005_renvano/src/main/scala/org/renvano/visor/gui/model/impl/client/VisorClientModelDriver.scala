/*
 * Backs the Visor GUI model with a remote grid client. Refresh data and node configuration come
 * from collector tasks run through the client's compute API. Topology is rebuilt from client node
 * descriptors grouped into hosts. Failures are absorbed per call: collectAll logs and returns
 * empty data, collectConfig returns a future holding the exception, and node lookups yield empty
 * results. All methods share one client, which disconnect stops.
 */
package org.renvano.visor.gui.model.impl.client

import collection.{Map => _, _}
import org.renvano.grid.util.scala.impl
import JavaConversions._
import org.renvano.client._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.data.VisorNodeConfig
import org.renvano.visor.gui.model.impl.data.{VisorNodeClientImpl, VisorHostImpl, VisorHostClientImpl}
import org.renvano.visor.gui.model.impl.tasks.{VisorConfigCollectorTask, VisorDataCollectorTask}
import java.util.UUID
import org.jetbrains.annotations.NotNull

class VisorClientModelDriver(@NotNull client: GridClient) extends VisorGuiModelDriver {
    /**
     * Always None for this driver, so callers must handle the absent case.
     */
    @impl def cfgPath: Option[String] = None

    @impl def gridName: Option[String] = None

    @impl def connected = client.connected

    @impl def collectAll(): VisorRefreshData = {
        try
            // Runs the data collector task by class name with no argument. The result is cast, so
            // a task returning another type raises ClassCastException, which the catch below logs
            // like any other failure.
            client.compute().execute(classOf[VisorDataCollectorTask].getName, null).asInstanceOf[VisorRefreshData]
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to fetch model refresh information.", e)

                // Returning empty refresh data instead of rethrowing lets the caller carry on
                // after a failed fetch.
                VisorRefreshData.empty
        }
    }

    @impl def collectConfig(@NotNull nid: UUID): VisorFuture[VisorNodeConfig] = {
        try
            // Limits execution to the node with the given id and also passes that id as the task
            // argument. The raw client future is cast to the config type and wrapped so listeners
            // receive the result or the exception.
            new VisorClientFuture(client.compute().projection(nodeById(nid))
                .executeAsync(classOf[VisorConfigCollectorTask].getName, nid).asInstanceOf[GridClientFuture[VisorNodeConfig]])
        catch {
            // Synchronous failures, such as a disconnected client, are returned inside a
            // VisorExceptionFuture rather than thrown, so callers always get a future.
            case e: Exception => new VisorExceptionFuture[VisorNodeConfig](e)
        }
    }

    /**
     * Predicate for node by its ID.
     *
     * @param nid Node id to match to.
     */
    private def nodeById(@NotNull nid: UUID): GridClientPredicate[GridClientNode] = {
        new GridClientPredicate[GridClientNode] {
            // Compares the UUID by value against each client node's id.
            def apply(e: GridClientNode): Boolean = nid.equals(e.nodeId)
        }
    }

    @impl def visorNode(@NotNull nid: UUID): Boolean = {
        // True only when the node is found and its daemon attribute equals the string "true". An
        // unknown node or a missing attribute yields false.
        node(nid).exists(_.attribute[String]("org.renvano.daemon") == "true")
    }

    @impl def license() = null

    /**
     * Gets data for all nodes in topology.
     *
     * @return Data for all nodes in topology.
     */
    @impl def nodes(): Seq[VisorNode] = {
        // Keys hosts by the macs attribute string, so nodes with equal values share one host
        // object. For example, three nodes where two share a macs string yield two hosts.
        var hostMap = Map.empty[String, VisorHostImpl]

        try {
            val nodes =
                for (node <- client.compute().nodes()) yield {
                    val macs = node.attribute[String]("org.renvano.macs")

                    // The host grouping below depends on every node publishing this attribute.
                    assert(macs != null)

                    val host = hostMap.getOrElse(macs, {
                        val h = new VisorHostClientImpl(node)

                        hostMap += macs -> h

                        h
                    })

                    val n = new VisorNodeClientImpl(node, host)

                    // The node is registered with its host after construction, so a reused host
                    // collects every node that shares its macs value.
                    host.linkNode(n)

                    n
                }

            nodes.toSeq
        }
        catch {
            // A disconnect during iteration discards the partly built list and reports an empty
            // topology. Other exceptions propagate to the caller.
            case _: GridClientDisconnectedException => Seq.empty
        }
    }

    @impl def uploadLicenseAsync(nid: UUID, licTxt: String) = null

    @impl def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int) = null

    @impl def pingNode(nid: UUID) = false

    @impl def stopNodes(nids: Seq[UUID]) = ()

    @impl def restartNodes(nids: Seq[UUID]) = ()

    @impl def neighbors() = null

    @impl def runGc(nids: Seq[UUID]) = null

    @impl def dumpThreads(nid: UUID) = null

    @impl def latestVersion() = null

    @impl def cancelTasksSessions(sessionsToCancel: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]) = ()

    @impl def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]) = null

    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]) = null

    @impl def cacheMetadataAsync(nid: UUID, cache: String) = null

    @impl def queryNextPageAsync(nid: UUID) = null

    @impl def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int) = null

    @impl def clearCachesAsync(nid: UUID, names: Seq[String]) = null

    @impl def compactCachesAsync(nid: UUID, names: Seq[String]) = null

    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]) = null

    @impl def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long) = null

    @impl def latestTextFile(nid: UUID, folder: String, regex: String) = null

    @impl def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long, lastMod: Long) = null

    @impl def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long) = null

    @impl def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean) = null

    @impl def isCharsetSupported(nid: UUID, charsetName: String) = false

    @impl def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]) = false

    @impl def computeResetMetrics(nid: UUID) = false

    @impl def cacheResetMetrics(nid: UUID, cacheNames: Seq[String]) = false

    @impl def ggfsFormat(nodeId: UUID, ggfsName: String) = false

    @impl def ggfsEnableSampling(nid: UUID, ggfsName: String, state: Boolean) {}

    @impl def ggfsProfilerData(nid: UUID, ggfsName: String) = null

    @impl def ggfsProfilerClearLogs(ggfsName: String, nid: UUID) = null

    @impl def streamerReset(nid: UUID, streamerName: String) = false

    @impl def streamerMetricsReset(nid: UUID, streamerName: String) = false

    @impl def mongoMetricsReset(nid: UUID) = false

    @impl def mongoRanges(nid: UUID) = Map.empty

    @impl def disconnect() {
        // Stops the client through the factory by its id. Every other method in this driver uses
        // that same client.
        GridClientFactory.stop(client.id(), false)
    }

    /**
     * @param nid Node id.
     */
    private def node(nid: UUID): Option[GridClientNode] = {
        try
            // Option turns a null result for an unknown id into None, and a disconnect also gives
            // None, so visorNode treats both as absent.
            Option(client.compute().node(nid))
        catch {
            case _: GridClientDisconnectedException => None
        }
    }
}

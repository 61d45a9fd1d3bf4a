/*
 * Defines the contract of the Visor GUI model and a holder object for its one instance. The object
 * creates that instance lazily, as a VisorGuiModelImpl, on the first access to cindy. It also
 * opens a single shared debug frame under a private lock. The trait declares connection control
 * through a VisorGuiModelDriver and accessors for snapshots and histories of nodes, caches, GGFS,
 * streamers and mongos. It also declares an event buffer, remote operations that mostly return a
 * VisorFuture, and listener registration keyed by a group key and a VisorUpdateSource. Only
 * licensed has a body here; it checks a product name against visorLicense.
 */
package org.renvano.visor.gui.model

import org.renvano.grid.cache._
import org.renvano.grid.lang.GridTuple3
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.GridLicenseException
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.VisorGuiModelImpl
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryUtils._
import org.renvano.visor.utils.VisorCircularBuffer

import org.jetbrains.annotations.Nullable
import java.util.{Collection => JavaCollection, Date, Map => JavaMap, UUID}
import org.renvano.visor.gui.model.data.VisorUpdateSource._

import javax.swing.Action

/**
 * Holder of Visor GUI model singleton.
 */
object VisorGuiModel {
    /** Singleton instance. */
    lazy val cindy: VisorGuiModel = new VisorGuiModelImpl()

    /**
     * Debug frame shared by every openDebug call. It stays null until the first call and is then
     * kept for the life of the object, because the shown code never sets it back to null. Later
     * calls therefore show the same frame instead of building a new one. Because it is
     * private[this], no code outside this object can read or replace it. Every read and write of
     * it happens while holding lck, which keeps the null check and the assignment consistent
     * across threads.
     */
    private[this] var dbgFrame: VisorGuiModelDebugFrame = null

    /**
     * Dedicated monitor used only to serialize openDebug. It is a separate object rather than the
     * holder object itself. So other code that synchronizes on VisorGuiModel cannot block the
     * debug-frame check or interleave with it. Because it is final and private[this], no other
     * code can take this lock or swap it for another object. It guards only dbgFrame, so it never
     * contends with locking elsewhere in the model.
     */
    private[this] final val lck = new Object()

    /**
     * Opens debug of internal state frame.
     */
    def openDebug() {
        // The whole check, create and show sequence runs under the lock. Without it, two threads
        // calling openDebug at once could both see dbgFrame as null and each build a frame. The
        // field would then keep only the last one, while the other stayed open with no reference
        // to it. Holding the lock through setVisible as well means a second caller waits until the
        // first has finished showing the frame before it tests the field.
        lck.synchronized {
            // The frame is built on the first call only. Example: the first openDebug finds null
            // and constructs the frame. A second call, after the user has hidden that frame, finds
            // the field already set, skips construction and goes straight to setVisible. The same
            // frame object then reappears with whatever it already held.
            if (dbgFrame == null)
                // Built inside the lock, so the assignment is visible to any later caller that
                // takes lck. If the constructor throws, the exception leaves the synchronized
                // block and releases the lock. The field then stays null, and the next openDebug
                // tries to build the frame again.
                dbgFrame = new VisorGuiModelDebugFrame()

            // Called on every invocation, not only right after creation, so a frame that was
            // hidden is shown again. Calling setVisible(true) on a frame that is already visible
            // is allowed by Swing. The call runs on whichever thread invoked openDebug.
            dbgFrame.setVisible(true)
        }
    }
}

/**
 * Contains reactive model as well as data refresh logic.
 */
trait VisorGuiModel {
    /** Maximum size of events history. */
    final val MAX_EVTS = 5000

    /** Maximum size of tasks events history. */
    final val MAX_TASK_EVTS = 50000

    /** Maximum size of metrics history. */
    final val MAX_HIST = 1800

    /** Listener that will be notified from model. */
    type Listener = (VisorUpdateSource) => Unit

    /**
     * Subscribe for connect / disconnect events.
     *
     * @param onConnected `On connected` handler.
     * @param onDisconnected `On disconnected` handler.
     */
    def setStateListeners(onConnected: () => Unit, onDisconnected: () => Unit)

    /**
     * Attempt to connect Visor GUI model to grid instance.
     *
     * @param newDrv New driver to use.
     */
    def connect(newDrv: VisorGuiModelDriver)

    /**
     * Disconnect from data provider.
     */
    def disconnect()

    /**
     * @return `True` if model has driver.
     */
    def hasDriver: Boolean

    /**
     * @return `True` if model is connected to data provider.
     */
    def isConnected: Boolean

    /**
     * Refresh model manually.
     */
    def refreshNow()

    /**
     * Gets used Visor version (with build number).
     */
    def version: String

    /**
     * @return Visor build version.
     */
    def build: String

    /**
     * @return Visor release date.
     */
    def release: Date

    /**
     * @return Visor copyright string.
     */
    def copyright: String

    /**
     * Gets sequence of aggregated nodes data.
     */
    def nodes: IndexedSeq[VisorNode]

    /**
     * Gets list of all node IDs.
     */
    def nodeIds: IndexedSeq[UUID]

    /**
     * Gets list of all hosts.
     */
    def hosts: IndexedSeq[VisorHost]

    /**
     * Gets alive neighbors for local node.
     */
    def neighbors: Seq[VisorNode]

    /**
     * Gets sequence of tasks monitoring data.
     */
    def tasks: IndexedSeq[VisorTask]

    /**
     * Gets sequence of tasks sessions data.
     */
    def sessions: IndexedSeq[VisorTaskSession]

    /**
     * Gets count of available CPUs on the grid.
     */
    def cpus: Int

    /**
     * Gets average CPU load in percent.
     *
     * @return (Minimum, maximum, average) CPU load time in percents.
     */
    def cpuLoadPct(nids: Seq[UUID] = Seq.empty): (Double, Double, Double)

    /**
     * Gets total heap size.
     */
    def heap(nids: Seq[UUID]): (Long, Long, Long)

    /**
     * Gets nodes uptime.
     */
    def upTime(nids: Seq[UUID]): (Long, Long)

    /**
     * Gets history of nodes metrics.
     *
     * @return List with (timestamp, map with (node id, node metrics)) values.
     */
    def nodesHistoryByTime: List[(Long, Map[UUID, VisorNodeMetrics])]

    /**
     * Gets up-to-date nodes metrics by last update time.
     *
     * @return Optional (timestamp, map with (node id, node metrics)) value.
     */
    def nodesLastMetrics: Option[(Long, Map[UUID, VisorNodeMetrics])]

    /**
     * @return Map of nodes by their IDs.
     */
    def nodesById: Map[UUID, VisorNode]

    /**
     * Gets VisorNode data by its ID from nodes read from local projection.
     */
    def nodesFor(nids: Seq[UUID]): Seq[VisorNode]

    /**
     * @return `True` if task monitoring enabled.
     */
    def taskMonitoringEnabled: Boolean

    /**
     * Toggles tasks monitoring state.
     */
    def toggleTaskMonitoring(): Boolean

    /**
     * Gets node events.
     */
    def events: VisorCircularBuffer[VisorEvent]

    /**
     * Clears node events.
     */
    def clearEvents()

    /**
     * Clears node events.
     */
    def clearEvents(ids: Seq[Long])

    /**
     * @param nid Node ID.
     * @return `true` if node with VisorGridConfiguration#VISOR_GRID_NAME attribute found by id and `false` otherwise.
     */
    def isVisorNode(nid: UUID): Boolean

    /**
     * @return [[org.renvano.visor.gui.model.data.VisorLicense]] instance or `null`.
     */
    def visorLicense: VisorLicense

    /**
     * Checks whether certain GG subsystem is licensed.
     *
     * @param product Product name to check.
     * @return Whether certain GG product is licensed.
     */
    def licensed(product: String): Boolean = {
        // Precondition: product must be non-null. Scala's Predef.assert throws an AssertionError
        // here unless assertions were elided at compile time. Checking first makes a null name
        // fail at this entry point rather than inside the disabledSubsystems lookup below.
        assert(product != null)

        // The license is read once into a local. The null test and the disabledSubsystems lookup
        // then both see the same object, even if visorLicense returns a different instance on a
        // later call, for example after a refresh. A null license is an expected value here and is
        // handled by the next expression, not treated as an error.
        val lic = visorLicense

        // A missing license means nothing is licensed. A license whose disabledSubsystems is null
        // means everything is licensed. Otherwise a product is licensed unless it is listed as
        // disabled. The short-circuit operators keep the code from dereferencing a null license or
        // a null collection. Example: if disabledSubsystems holds only "x", licensed("x") gives
        // true && (false || !true) = false, and licensed("y") gives true && (false || !false) =
        // true. With visorLicense null, both return false.
        lic != null &&
            (lic.disabledSubsystems == null || !lic.disabledSubsystems.contains(product))
    }

    /**
     * Adds node events.
     *
     * @param kind Event kind for proper rendering icon.
     * @param msg Message to show.
     * @param tip Tool tip to show.
     * @param hyperlinks Hyperlinks in message and associated actions.
     * @param e Exception object for stacktrace inspection (optional).
     * @param evtNodeId Optional ID of node that caused this event.
     * @param evtMacs Optional MAC addresses related to this event.
     */
    def addEvent(kind: VisorEventKind.VisorEventKind, msg: String, @Nullable tip: String, hyperlinks: Map[String, Action], @Nullable e: Throwable = null, @Nullable evtNodeId: UUID = null, @Nullable evtMacs: IndexedSeq[String] = null)

    /**
     * Gets licenses.
     */
    def licenses: Map[UUID, VisorLicense]

    /**
     * Gets cache data grouped by node id and cache name.
     */
    def caches: Map[UUID, Seq[VisorCache]]

    /**
     * Gets cache names list from remote nodes.
     */
    def cacheNames: Seq[String]

    /**
     * Gets cache data grouped by node id for given cache name.
     */
    def cacheNodes(cache: String): Map[UUID, VisorCache]

    /**
     * Gets list of node IDs on which cache with cacheName is started.
     */
    def cacheNodeIds(cache: String): Seq[UUID]

    /**
     * Gets cache history.
     *
     * @return Sequence of (timestamp, cache data).
     */
    def cacheHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])]

    /**
     * Gets up-to-date cache metrics by last update time.
     *
     * @return Tuple with timestamp and cache metrics.
     */
    def cacheLastMetrics: Option[(Long, Map[UUID, Seq[VisorCache]])]

    /**
     * Gets all GGFS instances with IDs of nodes they are started on.
     */
    def allGgfs: Seq[(VisorGgfs, Set[UUID])]

    /**
     * Gets IDs of nodes with GGFS of given name.
     */
    def ggfsNodes(ggfsName: String): Seq[UUID]

    /**
     * Gets up-to-date GGFS metrics by last update time.
     *
     * @return Tuple with timestamp and sequence of GGFS metrics.
     */
    def ggfsLastMetrics: Option[(Long, Seq[VisorGgfs])]

    /**
     * Gets history of GGFS metrics.
     *
     * @return Sequence of (timestamp, GGFS metrics)
     */
    def ggfsHistoryByTime: VisorCircularBuffer[(Long, Seq[VisorGgfs])]

    /**
     * Formats GGFS with given name.
     *
     * @param ggfsName Name of GGFS to format.
     * @return Whether GGFS was formatted or not.
     */
    def ggfsFormat(ggfsName: String): Boolean

    /**
     * Enables / disable sampling on nodes with GGFS.
     *
     * @param ggfsName The name of the GGFS instance for enable / disable sampling on.
     * @param state `true` to enable and `false` to disable sampling.
     */
    def ggfsEnableSampling(ggfsName: String, state: java.lang.Boolean)

    /**
     * Resets metrics for GGFS on node with given id.
     *
     * @param nid Node id.
     * @param ggfsNames GGFS names to reset metrics for.
     * @return Whether metrics were reset.
     */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean

    /**
     * Clear GGFS profiler logs.
     *
     * @param ggfsName GGFS name to clear profiler logs on.
     * @param nid Node id.
     * @return Summary info for each path.
     */
    def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)]

    /**
     * Gets GGFS profiler data.
     *
     * @param ggfsName Name of GGFS.
     * @return GGFS profiler entries.
     */
    def ggfsProfilerData(ggfsName: String): List[VisorGgfsProfilerEntry]

    /**
     * Dumps threads on given node.
     *
     * @param nid Node Id.
     * @return Threads info and array of long values with information about threads.
     */
    def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long])

    /**
     * Asynchronously backups cache data from near and backup nodes on nodes with the specified cache names.
     * If cache names not specified - backups all caches data on specified node.
     *
     * @param nid Node ID.
     * @param names Cache names.
     * @return Folders and count that failed to be backed up.
     */
    def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Asynchronously compact cache data entries on specified node.
     *
     * @param nid Node ID.
     * @param names Cache names to compact.
     * @return Folders and count that failed to be compacted.
     */
    def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Asynchronously clears cache data on specified node.
     *
     * @param nid Node ID.
     * @param names Cache names to clear.
     * @return Folders and count that failed to be cleared.
     */
    def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Resets metrics for compute.
     *
     * @param nid Node id.
     */
    def computeResetMetrics(nid: UUID): Boolean

    /**
     * Resets metrics for cache on specified node.
     *
     * @param nid Node id.
     * @param cacheName Cache name to reset metrics for.
     */
    def cacheResetMetrics(nid: UUID, cacheName: String): Boolean

    /**
     * Asynchronously executes several SCAN queries and fetch first rows.
     *
     * @param nids ID of nodes to execute queries on.
     * @param cache Cache name to query data.
     * @param qryTxt Query text to execute.
     * @param pageSize Page size.
     * @return Tuple with future query result and cursor ID.
     */
    def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int): VisorFuture[CallType]

    /**
     * Asynchronously fetches next page for SCAN query.
     *
     * @param nid Node ID to fetch from.
     * @return Tuple with future query result and flag indicating if node was lost during second page load.
     */
    def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)]

    /**
     * Asynchronously gets cache metadata.
     *
     * @param nid Node ID.
     * @param cache Cache name.
     */
    def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata]

    /**
     * Asynchronously preloads caches.
     *
     * @param nid Node ID.
     * @param names Cache names to preload.
     * @return Loaded caches or error.
     */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any]

    /**
     * Asynchronously loads caches.
     *
     * @param nid Node ID.
     * @param names Cache names to load.
     * @param ttl Time to live for loaded entries.
     * @param args Generic arguments for cache loader.
     * @return Loaded caches or error.
     */
    def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]): VisorFuture[Map[String, Int]]

    /**
     * Asynchronously collects configurations from nodes.
     *
     * @param nid Node Id.
     */
    def nodeConfigAsync(nid: UUID): VisorFuture[VisorNodeConfig]

    /**
     * Synchronously collects configurations from nodes.
     *
     * @param nid Node Id.
     */
    def nodeConfig(nid: UUID): Option[VisorNodeConfig]

    /**
     * Asynchronously uploads license on specified node.
     *
     * @param nid Node ID to upload to.
     * @param licTxt License text to upload.
     */
    def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]]

    /**
     * @param nid Node Id.
     * @param path File path.
     * @param networkBufferSize Network buffer size.
     * @param charset Charset name.
     * @param markerPos Marker position.
     * @param lastModified Last modified timestamp.
     * @return Log file content after previous marker.
     */
    def logTail(nid: UUID, path: String, networkBufferSize: Int, charset: String, markerPos: Long, lastModified: Long): Option[VisorFileBlock]

    /**
     * @param nid Node Id.
     * @param path File path.
     * @param bufSize Buffer size.
     * @param markerPos Position in file.
     * @param len Maximum number of bytes that could be fetched from file.
     * @return Next block for file defined by its path.
     */
    def readFileBlock(nid: UUID, path: String, bufSize: Int, markerPos: Long, len: Long): VisorFuture[Option[VisorFileBlock]]

    /**
     * Calculate text files in specified folder.
     *
     * @param nid Node Id.
     * @param folder Path to log folder.
     * @param regex Java regexp pattern that is used to filter out files.
     * @param maxTotalSize Limit for total size of files.
     * @return Collection with file names and its last modification dates.
     */
    def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)]

    /**
     * Calculate latest text file in specified folder.
     */
    def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)]

    /**
     * Finds file on remote agent by specified file pattern or path,
     * saves it into temporary file and computes its length and last modified time.
     *
     * @param nid Node Id.
     * @param folder Absolute of file path or folder name to scan is relative to `RENVANO_HOME`.
     * @param pattern File path or file name pattern.
     * @param isRegex Whether pattern is a regular expression.
     * @return File properties.
     */
    def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)]

    /**
     * Check that charset supported on file system.
     *
     * @param nid Node Id.
     * @param charsetName Charset name.
     * @return `true` when charset supported by file system.
     */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
     * Schedule log search and wait for result. This method fails only when log search task cannot be scheduled.
     *
     * @param nids ID of nodes to search logs.
     * @param searchStr String to search in log files.
     * @param folder Folder to search logs in.
     * @param limit Maximum number of results to receive.
     * @return Collection with search results.
     */
    def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int): VisorFuture[JavaCollection[Seq[VisorLogSearchResult]]]

    /**
     * Pings a node with specified ID.
     *
     * @param nid Id of the node to ping.
     * @return Whether or not node responded.
     */
    def pingNode(nid: UUID): Boolean

    /**
     * Asynchronously starts nodes with the given file name .
     *
     * @param hosts Hosts.
     * @param dflts Default parameters values.
     * @param restart Whether to restart on node exit code 2.
     * @param timeout Timeout.
     * @param maxConn Number of parallel connections for one host.
     * @return Future with node start results.
     */
    def startNodes(hosts: JavaCollection[JavaMap[String, AnyRef]], dflts: JavaMap[String, AnyRef], restart: Boolean, timeout: Int, maxConn: Int): VisorFuture[JavaCollection[GridTuple3[String, Boolean, String]]]

    /**
     * Stops nodes.
     *
     * @param nids Grid node IDs.
     */
    def stopNodes(nids: Seq[UUID])

    /**
     * Asynchronously restart node with the given file name .
     *
     * @param nids Node IDs.
     */
    def restartNodes(nids: Seq[UUID])

    /**
     * Requests to run GC on provided nodes.
     *
     * @param nids Nodes IDs where GC should be invoked.
     * @return Result per node with GC run in millis and in time from GC.
     */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)]

    /**
     * Opens VisualVM for provided nodes.
     *
     * @param nids Nodes IDs from which VisualVM should started.
     * @return Success flag and optional error of opening VisualVM.
     */
    def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception])

    /**
     * Sets autoRefresh at specified frequency.
     *
     * @param freq Frequency.
     */
    def refreshAt(freq: Long)

    /**
     * Sets refresh on/off for node events.
     *
     * @param throttle Throttle count.
     */
    def eventsThrottle(throttle: Long)

    /**
     * @return Last time when nodes data were updated.
     */
    def lastUpdate: Long

    /**
     * @return Current grid name or `None`.
     */
    def gridName: Option[String]

    /**
     * @return Current configuration path or `None`.
     */
    def configPath: Option[String]

    /**
     * @return Basic info from connection socket address for connect/disconnect events.
     */
    def connectAddress: Option[VisorServerAddress]

    /**
     * @return Data provider connection kind.
     */
    def connectionKind: VisorConnectionKind.VisorConnectionKind

    /**
     * @return Data provider name.
     */
    def connectedTo: String

    /**
     * @return Data refresh frequency.
     */
    def refreshFreq: Long

    /**
     * Register visor model listener who would listen for model changes.
     *
     * @param grpKey Listener group key.
     * @param src Source to listen for events.
     * @param f Listener.
     */
    def register(grpKey: AnyRef, src: VisorUpdateSource, f: Listener)

    /**
     * Unregister all listeners associated with groupId.
     *
     * @param grpKey Listener group key.
     */
    def unregister(grpKey: AnyRef)

    /**
     * Await first refresh.
     *
     * @param time Maximum time to wait.
     */
    def awaitFirstRefresh(time: Long)

    /**
     * Cancel the sessions with passed ids.
     *
     * @param sessionsToCancel Sessions IDs to cancel.
     */
    def cancelTasksSessions(sessionsToCancel: Iterable[GridUuid])

    /**
     * Gets latest Visor version.
     *
     * @return Latest Visor version if available.
     */
    def latestVersion: Option[String]

    /**
     * @return Telemetry triggers map from last event to trigger.
     */
    def telemetryTriggers: Map[String, VisorTelemetryTrigger]

    /**
     * Gets streamers data grouped by node ID and cache name.
     *
     * @return Streamers data grouped by node ID and cache name.
     */
    def streamers: Map[UUID, Seq[VisorStreamer]]

    /**
     * Get streamers history
     *
     * @return Streamers history
     */
    def streamersHistory: Seq[(Long, Map[UUID, Seq[VisorStreamer]])]

    /**
     * Reset streamer data nodes with given id.
     *
     * @param nid Node id.
     * @param streamerName Streamer name to reset.
     */
    def streamerReset(nid: UUID, streamerName: String): Boolean

    /**
     * Resets metrics for streamer on node with given id.
     *
     * @param nid Node id.
     * @param streamerName Streamer name to reset metrics.
     */
    def streamerMetricsReset(nid: UUID, streamerName: String): Boolean

    /**
     * Gets mongos data grouped by node ID.
     *
     * @return Mongos data grouped by node ID.
     */
    def mongos: Map[UUID, VisorMongo]

    /**
     * Gets mongos history.
     *
     * @return Mongos history.
     */
    def mongosHistory: Seq[(Long, Map[UUID, VisorMongo])]

    /**
     * Resets metrics for mongo processor on node with given id.
     *
     * @param nid Node id.
     */
    def mongoMetricsReset(nid: UUID): Boolean

    /**
     * Gets mongo ranges.
     *
     * @return Mongo ranges by mongo cache.
     */
    def mongoRanges: Map[String, Seq[VisorMongoRange]]
}

package org.renvano.visor.gui.model

import java.io.{BufferedReader, ByteArrayInputStream, InputStreamReader}
import java.nio.file.{Files, Paths}
import java.util.zip.GZIPInputStream

import org.apache.commons.io.IOUtils

import scala.collection.JavaConversions._

import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.event.{TableModelEvent, TableModelListener}

import org.renvano.grid.cache.{GridCacheConfiguration, GridCacheMode}
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration
import org.renvano.grid.dr.hub.sender.{GridDrSenderHubConfiguration, GridDrSenderHubConnectionConfiguration}
import org.renvano.grid.kernal.{GridEx, GridTestLicence}
import org.renvano.grid.compute.{GridComputeJobAdapter, GridComputeJobResult, GridComputeTaskSplitAdapter}
import org.renvano.grid.ggfs.GridGgfsConfiguration
import org.renvano.grid.kernal.processors.ggfs.GridGgfsImpl
import org.renvano.grid.mongo.GridMongoConfigurationAdapter
import org.renvano.grid.streamer.{GridStreamerConfiguration, GridStreamerContext, GridStreamerStage, GridStreamerWindow}
import org.renvano.grid.streamer.window.GridStreamerBoundedSizeWindow
import org.renvano.grid.{Grid, GridConfiguration, GridFactory, GridNodeLauncher}
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.dialogs.restartnodes.VisorRestartNodesTableModel
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorServerAddress
import org.renvano.visor.gui.model.impl.client.VisorClientModelDriver
import org.renvano.visor.gui.model.impl.inproc.VisorInProcModelDriver
import org.renvano.visor.gui.model.impl.tasks.VisorDataCollectorTask
import org.renvano.visor.gui.tabs.dr.VisorDrReceiverConfigurationTableModel
import org.renvano.visor.gui.VisorGuiScreensTest.edt

/**
 * The console's model connected in-process to two nodes: its refresh, its actions on the nodes and an
 * action on a node that has left.
 */
class VisorGuiModelTest {
    import VisorGuiModelTest._

    @Test def refreshSeesNodesAndCache() {
        assertTrue(cindy.isConnected)

        assertTrue(cindy.nodeIds.contains(n1.localNode.id))
        assertTrue(cindy.nodeIds.contains(n2.localNode.id))

        awaitTrue(cindy.cacheNodes(CACHE).get(n1.localNode.id).exists(_.size == 3))

        assertTrue(cindy.cacheNames.contains(CACHE))
        assertTrue(cindy.cacheNodes(CACHE).contains(n2.localNode.id))
    }

    @Test def refreshSeesHostLicencesAndTaskEvents() {
        val both = Set(n1.localNode.id, n2.localNode.id)

        // Both nodes run on this machine: one host lists them.
        assertTrue(cindy.hosts.exists(h => both.subsetOf(h.nodes.map(_.id).toSet)))

        awaitTrue(both.forall(nid => cindy.licenses.get(nid).exists(_.id == GridTestLicence.LICENCE.id)))

        // With task monitoring on, the refresh collects the nodes' task and job events: the
        // session of a task run by a node holds them.
        if (!cindy.taskMonitoringEnabled)
            assertTrue(cindy.toggleTaskMonitoring())

        try {
            val fut = n2.compute().execute(new WaitTask, null)

            fut.cancel()

            awaitTrue(cindy.sessions.exists(s => s.id == fut.getTaskSessionId &&
                s.events.exists(_.nid == n2.localNode.id)))
        }
        finally {
            if (cindy.taskMonitoringEnabled)
                cindy.toggleTaskMonitoring()
        }
    }

    @Test def ping() {
        val (ok, start, end) = cindy.pingNode(n2.localNode.id)

        assertTrue(ok)
        assertTrue(end >= start)
    }

    @Test def gcReportsHeapBeforeAndAfter() {
        val res = cindy.runGc(Seq(n1.localNode.id, n2.localNode.id))

        assertEquals(Set(n1.localNode.id, n2.localNode.id), res.keySet)

        res.values.foreach { case (before, after) => assertTrue(before > 0 && after > 0) }
    }

    @Test def threadDumpListsThreads() {
        val (threads, _) = cindy.dumpThreads(n1.localNode.id)

        assertTrue(threads.exists(_.name == Thread.currentThread.getName))
    }

    @Test def sqlReturnsRowsPut() {
        cindy.queryFirstPageAsync(Seq(n1.localNode.id), CACHE, "select _key, _val from String order by _key", 2).get match {
            case Right(res) =>
                assertEquals(Seq("a", "b"), res.rows.map(_(1).toString).toSeq)
                assertTrue(res.hasMore)

                val (next, more) = cindy.queryNextPageAsync(res.resNodeId, res.qryId, 2).get

                assertEquals(Seq("c"), next.map(_(1).toString).toSeq)
                assertFalse(more)

            case Left(e) => throw e
        }

        cindy.queryFirstPageAsync(Seq(n1.localNode.id), CACHE, "select nothing from nowhere", 2).get match {
            case Left(e) => assertNotNull(e.getMessage)
            case Right(res) => fail("Bad query returned " + res)
        }
    }

    @Test def logSearchFindsLine() {
        val dir = Files.createTempDirectory("visor-logs")

        Files.write(dir.resolve("node.log"), "first line\nthe needle is here\nlast line\n".getBytes)

        val res = cindy.searchLogs(Seq(n1.localNode.id), dir.toString, "needle", ".*\\.log", 10).get

        val hits = res.flatMap(_.right.get)

        assertEquals(1, hits.size)
        assertTrue(hits.head.lines.exists(l => l != null && l.contains("the needle is here")))
    }

    @Test def clearEmptiesCacheAndResetsMetrics() {
        val c = n2.cache[String, String](CACHE)

        c.put("x", "1")
        c.get("x")

        assertTrue(cindy.cacheResetMetrics(n2.localNode.id, CACHE))
        assertEquals(0, c.metrics.reads)

        assertEquals(Map(CACHE -> (1, 0)), cindy.clearCachesAsync(n2.localNode.id, Seq(CACHE)).get)
        assertEquals(0, c.size)
    }

    @Test def resetMetricsOfDefaultCache() {
        val cfg = config("visor-model-default")

        cfg.setCacheConfiguration(new GridCacheConfiguration())

        val g = GridFactory.start(cfg)
        val c = g.cache[String, String](null)

        try {
            c.put("x", "1")
            c.get("x")

            // The console lists the unnamed cache by its escaped name.
            awaitTrue(cindy.cacheNodes("<default>").contains(g.localNode.id))

            assertTrue(cindy.cacheResetMetrics(g.localNode.id, "<default>"))
            assertEquals(0, c.metrics.reads)
        }
        finally
            GridFactory.stop(cfg.getGridName, true)
    }

    @Test def latestFileAndItsTail() {
        val dir = Files.createTempDirectory("visor-files")
        val file = dir.resolve("node.txt")

        Files.write(file, "one\ntwo\nthree\n".getBytes)

        val files = cindy.latestTextFiles(n1.localNode.id, dir.toString, ".*\\.txt", 1024 * 1024)

        assertEquals(Seq(file.toString -> 14L), files.map(f => f._1 -> f._2))

        cindy.fileTail(n1.localNode.id, file.toString, 4096, 0) match {
            case Right(block) =>
                val data = if (block.zipped)
                    IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(block.data)))
                else
                    block.data

                assertEquals("one\ntwo\nthree\n", new String(data))

            case Left(e) => throw e
        }

        assertTrue(cindy.fileTail(n1.localNode.id, dir.resolve("missing.txt").toString, 4096, 0).isLeft)
    }

    @Test def cacheMetadataAndPartitions() {
        val meta = cindy.cacheMetadataAsync(n1.localNode.id, CACHE).get

        assertTrue(meta.types.contains("String"))

        val cache = cindy.cacheNodes(CACHE)(n1.localNode.id)

        // The node keeps all its entries in its primary partitions.
        assertEquals(cache.size, cache.primaryPartitions.map(_._2).sum)
    }

    @Test def taskMonitoringOnAndOff() {
        def recording = n1.asInstanceOf[GridEx].allEventsUserRecordable(VisorDataCollectorTask.VISOR_TASK_EVTS)

        // Each switch reaches all nodes alike (the result), and the nodes record task events once
        // switched on, and no more once switched off.
        assertTrue(cindy.toggleTaskMonitoring())
        assertTrue(recording)

        assertTrue(cindy.toggleTaskMonitoring())
        assertFalse(recording)
    }

    @Test def stopAndRestartNodes() {
        val cfg = config("visor-model-stop")
        val nid = GridFactory.start(cfg).localNode.id

        awaitTrue(cindy.nodeIds.contains(nid))

        cindy.restartNodes(Seq(nid))

        assertNotNull(GridFactory.grid(cfg.getGridName))

        val restarted = GridFactory.grid(cfg.getGridName).localNode.id

        awaitTrue(cindy.nodeIds.contains(restarted))

        cindy.stopNodes(Seq(restarted))

        assertNull(GridFactory.grid(cfg.getGridName))
    }

    @Test def restartDialogRestartsNodeOfItsOwnProcess() {
        // The nodes of this JVM have no success file, as one would name them all: none of them is restartable.
        assertEquals("no", new VisorRestartNodesTableModel(Seq(n1.localNode.id)).valueAt(0, 3))

        val port = freePort

        val xml = Files.createTempFile("visor-restart", ".xml")

        Files.write(xml, new String(Files.readAllBytes(Paths.get("config/node.xml"))).replace("11211", port.toString).getBytes)

        // The README's node command in a process of its own (main below).
        val proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), classOf[VisorGuiModelTest].getName, xml.toString)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()

        try {
            val out = new BufferedReader(new InputStreamReader(proc.getInputStream))

            // The command says so once its node has started.
            assertTrue(Iterator.continually(out.readLine()).takeWhile(_ != null).exists(_.startsWith("Grid node started")))

            cindy.disconnect()

            cindy.connect(VisorClientModelDriver(VisorServerAddress("127.0.0.1", port)))

            awaitTrue(cindy.nodeIds.size == 1)

            val nid = cindy.nodeIds.head

            val mdl = new VisorRestartNodesTableModel(Seq(nid))

            mdl.start()

            awaitTrue(mdl.okCount() == 1)

            assertNotEquals(nid, mdl.valueAt(0, 1))

            awaitTrue(cindy.nodeIds == Seq(mdl.valueAt(0, 1)))
        }
        finally {
            proc.destroy()

            proc.waitFor()

            reconnect("/visor-model-test.xml")
        }
    }

    @Test def startNodesOnThisMachineOnly() {
        val before = GridFactory.allGrids().size
        val running = n1.asInstanceOf[GridEx].forHost(n1.localNode).nodes.size

        // The count is the host's total, the nodes running counted as the start dialog counts them.
        awaitTrue(cindy.neighbors.size == running)

        val spec = new java.util.HashMap[String, Object]()

        spec.put("host", "127.0.0.1")
        spec.put("nodes", Integer.valueOf(running + 1))
        spec.put("cfg", getClass.getResource("/visor-model-test.xml").toString)

        val other = new java.util.HashMap[String, Object](spec)

        other.put("host", "192.0.2.1")

        val res = cindy.startNodes(java.util.Arrays.asList(spec, other), null, false, 1, 1).get.toSeq

        assertEquals(Seq(("127.0.0.1", true), ("192.0.2.1", false)), res.map(t => (t.get1, t.get2.booleanValue)))
        assertEquals(before + 1, GridFactory.allGrids().size)
    }

    @Test def drPauseResumeAndBootstrap() {
        val port = freePort

        // The console joins data centre 1, where the sender is; data centre 2 receives.
        reconnect("/visor-model-dc1.xml")

        val rcvCfg = new GridConfiguration()

        rcvCfg.setGridName("visor-model-dr-rcv")
        rcvCfg.setDataCenterId(2)
        rcvCfg.setCacheConfiguration(drCache(snd = false))

        val hub = new GridDrReceiverHubConfiguration()

        hub.setLocalInboundHost("127.0.0.1")
        hub.setLocalInboundPort(port)
        hub.setFlushFrequency(100)

        rcvCfg.setDrReceiverHubConfiguration(hub)

        val rcv = GridFactory.start(rcvCfg)

        val sndCfg = new GridConfiguration()

        sndCfg.setGridName("visor-model-dr-snd")
        sndCfg.setDataCenterId(1)
        sndCfg.setCacheConfiguration(drCache(snd = true))

        val conn = new GridDrSenderHubConnectionConfiguration()

        conn.setDataCenterId(2)
        conn.setReceiverHubAddresses(Array("127.0.0.1:" + port))

        val sndHub = new GridDrSenderHubConfiguration()

        sndHub.setCacheNames(Array(DR_CACHE))
        sndHub.setConnectionConfiguration(Array(conn))

        sndCfg.setDrSenderHubConfiguration(sndHub)

        val snd = GridFactory.start(sndCfg)

        try {
            awaitTrue(cindy.drSenderHubs.contains(snd.localNode.id) && cindy.drSenderDataNodes.contains(snd.localNode.id))

            assertTrue(cindy.drSenderCacheChangeReplicationState(DR_CACHE, true).paused)

            awaitTrue(cindy.drSenderCacheReplicationSuspended(DR_CACHE) == (true, true))

            snd.cache[String, String](DR_CACHE).put("k", "v")

            assertFalse(cindy.drSenderCacheChangeReplicationState(DR_CACHE, false).paused)

            cindy.drSenderCacheBootstrap(DR_CACHE, Seq(java.lang.Byte.valueOf(2.toByte)))

            awaitTrue(rcv.cache[String, String](DR_CACHE).get("k") == "v")

            // The sender hub counted what it sent; the reset clears that.
            awaitTrue(snd.asInstanceOf[GridEx].dr().senderHubAggregatedOutMetrics().entriesSent() > 0)

            assertTrue(cindy.drResetMetrics(snd.localNode.id))
            assertEquals(0, snd.asInstanceOf[GridEx].dr().senderHubAggregatedOutMetrics().entriesSent())
        }
        finally {
            GridFactory.stop(sndCfg.getGridName, true)
            GridFactory.stop(rcvCfg.getGridName, true)

            reconnect("/visor-model-test.xml")
        }
    }

    @Test def drReceiverHubsCountsHubNodesOnly() {
        reconnect("/visor-model-dc1.xml")

        // Data centre 1 holds a node without a receiver hub and one with it.
        val node = config("visor-model-dc1-node")

        node.setDataCenterId(1)

        val rcvCfg = new GridConfiguration()

        rcvCfg.setGridName("visor-model-rcv-hub")
        rcvCfg.setDataCenterId(1)

        val hub = new GridDrReceiverHubConfiguration()

        hub.setLocalInboundHost("127.0.0.1")
        hub.setLocalInboundPort(freePort)

        rcvCfg.setDrReceiverHubConfiguration(hub)

        try {
            val ids = Seq(node, rcvCfg).map(GridFactory.start(_).localNode.id)

            awaitTrue(ids.forall(cindy.drHubsMetrics._2.contains))

            assertEquals(ids.tail, cindy.drReceiverHubs)
        }
        finally {
            GridFactory.stop(node.getGridName, true)
            GridFactory.stop(rcvCfg.getGridName, true)

            reconnect("/visor-model-test.xml")
        }
    }

    @Test def drReceiverConfigurationShowsLastPickedNode() {
        reconnect("/visor-model-dc1.xml")

        // A node without a receiver hub and one with it.
        val node = config("visor-model-dc1-plain")

        node.setDataCenterId(1)

        val rcvCfg = new GridConfiguration()

        rcvCfg.setGridName("visor-model-cfg-hub")
        rcvCfg.setDataCenterId(1)

        // The hub's configuration is read in full only once the latch is down, so its replies come late.
        val late = new CountDownLatch(1)

        val hub = new GridDrReceiverHubConfiguration {
            override def getPerNodeParallelLoadOperations = { late.await(); super.getPerNodeParallelLoadOperations }
        }

        hub.setLocalInboundHost("127.0.0.1")
        hub.setLocalInboundPort(freePort)

        rcvCfg.setDrReceiverHubConfiguration(hub)

        try {
            val Seq(nid, hid) = Seq(node, rcvCfg).map(GridFactory.start(_).localNode.id)

            awaitTrue(cindy.drReceiverHubs == Seq(hid) && cindy.nodeIds.contains(nid))

            // The plain node's configuration is at hand, so its reply comes at once, before the hub's.
            cindy.nodeConfigAsync(nid).get

            val fired = new AtomicInteger

            // The dialog opens on the hub; the user picks the hub, then the plain node.
            val mdl = edt {
                val m = new VisorDrReceiverConfigurationTableModel

                m.addTableModelListener(new TableModelListener { def tableChanged(e: TableModelEvent) { fired.incrementAndGet() } })

                m.comboModel.setSelectedItem(hid)
                m.comboModel.setSelectedItem(nid)

                m
            }

            late.countDown()

            // The plain node's reply and the hub's two late ones have been handled: no rows.
            awaitTrue(fired.get == 3)

            assertEquals(0, mdl.getRowCount)
        }
        finally {
            GridFactory.stop(node.getGridName, true)
            GridFactory.stop(rcvCfg.getGridName, true)

            reconnect("/visor-model-test.xml")
        }
    }

    @Test def compactPreloadLoadAndSwapCaches() {
        val nid = n1.localNode.id
        val size = n1.cache[String, String](CACHE).size

        // Compact and swap report how many entries they compacted or swapped out, and the size
        // after: the stand-in's caches hold their entries on the heap and keep no backups.
        assertEquals(Map(CACHE -> (0, size)), cindy.compactCachesAsync(nid, Seq(CACHE)).get)
        assertEquals(Map(CACHE -> (0, size)), cindy.swapCacheBackupsAsync(nid, Seq(CACHE)).get)

        cindy.preloadCachesAsync(nid, Seq(CACHE)).get

        // A cache without a store loads nothing: the result is the size after loading.
        assertEquals(Map(CACHE -> size), cindy.loadCachesAsync(nid, Seq(CACHE), 0, Array.empty[Object]).get)
    }

    @Test def swapOnNodeThatLeftCountsFailure() {
        val cfg = config("visor-model-swap-left")
        val nid = GridFactory.start(cfg).localNode.id

        awaitTrue(cindy.cacheNodes(CACHE).contains(nid))

        // The swap dialog's model, its rows made while the node is there, started once the model has
        // seen it leave (and so has no configuration of it).
        val mdl = Class.forName("org.renvano.visor.gui.tabs.data.swap.VisorSwapBackupCachesTableModel")
            .getConstructor(classOf[Seq[_]], classOf[Seq[_]]).newInstance(Seq(nid), Seq(CACHE))
            .asInstanceOf[VisorActionTableModel]

        GridFactory.stop(cfg.getGridName, true)

        try {
            awaitTrue(!cindy.nodeIds.contains(nid))

            mdl.start()

            awaitTrue(mdl.pendingCount() == 0)

            assertEquals((0, 1), (mdl.okCount(), mdl.failCount()))
        }
        finally
            mdl.stop()
    }

    @Test def computeMetricsReset() {
        // Jobs that ran on the node before the reset.
        cindy.dumpThreads(n1.localNode.id)
        cindy.dumpThreads(n1.localNode.id)

        awaitTrue(n1.localNode.metrics.getTotalExecutedJobs >= 2)

        assertTrue(cindy.computeResetMetrics(n1.localNode.id))

        // Only the reset's own job may count after it.
        assertTrue(n1.localNode.metrics.getTotalExecutedJobs <= 1)
    }

    @Test def licenceUploadRefusedByProcessor() {
        cindy.uploadLicenseAsync(n1.localNode.id, "not a licence").get match {
            case Left(e) => assertEquals("Test licence step: no licence file to update.", e.getMessage)
            case Right(id) => fail("Licence uploaded: " + id)
        }
    }

    @Test def fileOffsetReadsBlock() {
        val file = Files.createTempFile("visor-offset", ".txt")

        Files.write(file, "one\ntwo\nthree\n".getBytes)

        cindy.fileOffset(n1.localNode.id, file.toString, 0, 4, 4) match {
            case Right(block) =>
                val data = if (block.zipped)
                    IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(block.data)))
                else
                    block.data

                assertEquals("two\n", new String(data))

            case Left(e) => throw e
        }

        // A line start found 8 bytes into a block read from offset 0.
        cindy.fileOffset(n1.localNode.id, file.toString, 8, 0, 100) match {
            case Right(block) =>
                assertEquals(8, block.offset)
                assertEquals(14, block.size)

            case Left(e) => throw e
        }

        assertTrue(cindy.fileOffset(n1.localNode.id, file.toString + ".missing", 0, 0, 4).isLeft)
    }

    @Test def fileOffsetPastEndGivesEmptyBlock() {
        val file = Files.createTempFile("visor-offset", ".txt")

        Files.write(file, "one\n".getBytes)

        // No modification time is passed, so an offset past the end is no error.
        cindy.fileOffset(n1.localNode.id, file.toString, 0, 10, 4) match {
            case Right(block) => assertEquals(0, block.data.length)

            case Left(e) => throw e
        }
    }

    @Test def cancelTaskSession() {
        if (!cindy.taskMonitoringEnabled)
            assertTrue(cindy.toggleTaskMonitoring())

        try {
            val fut = n2.compute().execute(new WaitTask, null)
            val ses = fut.getTaskSessionId

            // The session, seen by the model's refresh from the task events, is cancelled on the node
            // that started it.
            awaitTrue(cindy.sessions.exists(s => s.id == ses && s.originalNodeId == n2.localNode.id))

            cindy.cancelTasksSessions(Seq(ses))

            awaitTrue(fut.isDone)
            assertTrue(fut.isCancelled)
        }
        finally {
            if (cindy.taskMonitoringEnabled)
                cindy.toggleTaskMonitoring()
        }
    }

    @Test def ggfsMetricsSamplingProfilerResetAndFormat() {
        val cfg = config("visor-model-ggfs")
        val ggfsCfg = new GridGgfsConfiguration()

        ggfsCfg.setName(GGFS)

        cfg.setGgfsConfiguration(Array(ggfsCfg))

        val cfg2 = config("visor-model-ggfs-2")

        cfg2.setGgfsConfiguration(Array(ggfsCfg))

        val g = GridFactory.start(cfg)
        val nid = g.localNode.id
        val ggfs = g.asInstanceOf[GridEx].ggfs(GGFS).asInstanceOf[GridGgfsImpl]
        val ggfs2 = GridFactory.start(cfg2).asInstanceOf[GridEx].ggfs(GGFS).asInstanceOf[GridGgfsImpl]

        try {
            awaitTrue(cindy.ggfsNodes(GGFS).size == 2)

            cindy.ggfsEnableSampling(GGFS, true)

            assertEquals(java.lang.Boolean.TRUE, ggfs.globalSampling())

            ggfs.write("/dir/file.txt", "0123456789".getBytes)

            assertEquals("0123456789", new String(ggfs.read("/dir/file.txt")))

            // The refresh sees the file, its folder and the bytes written and read.
            awaitTrue(cindy.ggfsByNode(nid).exists(x => x.name == GGFS && x.metrics.filesCount == 1 &&
                x.metrics.foldersCount == 1 && x.metrics.bytesWrite == 10 && x.metrics.bytesRead == 10))

            ggfs2.write("/dir/other.txt", "abc".getBytes)

            // The profiler reads the logs the sampling wrote on both nodes of the host.
            val data = cindy.ggfsProfilerData(GGFS)
            val entry = data.find(_.path == "/dir/file.txt")

            assertTrue(entry.isDefined)
            assertEquals(10, entry.get.bytesWritten)
            assertEquals(10, entry.get.bytesRead)
            // Times in nanoseconds, as the node measured them: the speed is in bytes per second.
            assertEquals(ggfs.metrics().bytesWriteTime(), entry.get.writeTime)
            assertEquals(ggfs.metrics().bytesReadTime(), entry.get.readTime)
            assertEquals(Some(3L), data.find(_.path == "/dir/other.txt").map(_.bytesWritten))

            assertTrue(cindy.ggfsResetMetrics(nid, Seq(GGFS)))
            assertEquals(0, ggfs.metrics().bytesWritten())

            assertTrue(cindy.ggfsFormat(GGFS))
            assertFalse(ggfs.exists("/dir/file.txt"))
            assertFalse(ggfs.exists("/dir"))

            // One log file, of both nodes, deleted, none left.
            assertEquals(Some((1L, 0L)), cindy.ggfsProfilerClearLogs(GGFS, nid))
            assertTrue(cindy.ggfsProfilerData(GGFS).isEmpty)
        }
        finally {
            GridFactory.stop(cfg.getGridName, true)
            GridFactory.stop(cfg2.getGridName, true)

            // The log folder and its parents up to <home>/work, where empty.
            var dir = new java.io.File(ggfs.clientLogDirectory())

            for (_ <- 1 to 3) {
                dir.delete()

                dir = dir.getParentFile
            }
        }
    }

    @Test def streamerMetricsAndResets() {
        val cfg = config("visor-model-streamer")
        val win = new GridStreamerBoundedSizeWindow[Object]()

        win.setName("window")

        val sc = new GridStreamerConfiguration()

        sc.setName(STREAMER)
        sc.setWindows(java.util.Arrays.asList[GridStreamerWindow[_]](win))

        // First stage passes the events on, the second puts them in the window.
        sc.setStages(java.util.Arrays.asList[GridStreamerStage[_]](
            new GridStreamerStage[Object] {
                override def name() = "pass"

                override def run(ctx: GridStreamerContext, evts: java.util.Collection[Object]) =
                    java.util.Collections.singletonMap[String, java.util.Collection[_]]("store", evts)
            },
            new GridStreamerStage[Object] {
                override def name() = "store"

                override def run(ctx: GridStreamerContext, evts: java.util.Collection[Object]) = {
                    evts.foreach(e => ctx.window[Object]().enqueue(e))

                    null
                }
            }))

        cfg.setStreamerConfiguration(Array(sc))

        val g = GridFactory.start(cfg).asInstanceOf[GridEx]
        val nid = g.localNode.id

        try {
            val streamer = g.streamer(STREAMER)

            streamer.addEvents(java.util.Arrays.asList("a", "b", "c"))
            streamer.addEvent("d")

            // The refresh sees the window's 4 events and each stage run twice.
            awaitTrue(cindy.streamers.get(nid).exists(_.exists(st => st.name == STREAMER &&
                st.metrics.windowSize == 4 && st.stages.map(x => x.name -> x.metrics.executed) ==
                Seq("pass" -> 2L, "store" -> 2L))))

            assertTrue(cindy.streamerMetricsReset(nid, STREAMER))
            assertTrue(streamer.metrics().stageMetrics().forall(_.totalExecutionCount == 0))

            assertTrue(cindy.streamerReset(nid, STREAMER))
            assertEquals(0, win.size)
        }
        finally {
            GridFactory.stop(cfg.getGridName, true)
        }
    }

    @Test def clientConnectionRunsActions() {
        val port = freePort

        val cfg = config("visor-model-client")

        cfg.setRestTcpPort(port)

        val srv = GridFactory.start(cfg)

        try {
            cindy.disconnect()

            // Through the GridClient on the loopback port, to the node that serves it.
            cindy.connect(VisorClientModelDriver(VisorServerAddress("127.0.0.1", port)))

            awaitTrue(Set(n1.localNode.id, n2.localNode.id, srv.localNode.id).subsetOf(cindy.nodeIds.toSet))
            awaitTrue(cindy.cacheNodes(CACHE).get(n1.localNode.id).exists(_.size == n1.cache[String, String](CACHE).size))

            assertTrue(cindy.pingNode(n2.localNode.id)._1)

            assertEquals(Set(n1.localNode.id), cindy.runGc(Seq(n1.localNode.id)).keySet)

            cindy.queryFirstPageAsync(Seq(n1.localNode.id), CACHE, "select _key, _val from String order by _key", 10).get match {
                case Right(res) => assertTrue(res.rows.map(_(1).toString).toSeq.containsSlice(Seq("a", "b", "c")))
                case Left(e) => throw e
            }
        }
        finally {
            reconnect("/visor-model-test.xml")

            GridFactory.stop(cfg.getGridName, true)
        }
    }

    @Test def refreshSeesMongo() {
        val cfg = GridFactory.loadConfiguration("config/mongo-node.xml")

        cfg.setGridName("visor-model-mongo")

        val mongoCfg = cfg.getMongoConfiguration.asInstanceOf[GridMongoConfigurationAdapter]

        mongoCfg.setServerPort(freePort)

        val nid = GridFactory.start(cfg).localNode.id

        try
            // The node's Mongo accelerator, and no other node's.
            awaitTrue(cindy.mongos.keySet == Set(nid) && cindy.mongos(nid).metrics != null)
        finally
            GridFactory.stop(cfg.getGridName, true)
    }

    @Test def refreshKeepsTaskEventsInTimeOrder() {
        if (!cindy.taskMonitoringEnabled)
            assertTrue(cindy.toggleTaskMonitoring())

        try {
            // Started and ended at once, so one refresh collects both events.
            val fut = n2.compute().execute(new WaitTask, null)

            fut.cancel()

            import org.renvano.grid.GridEventType._

            // The task's own events, all from the node that ran it (job events come from other nodes too).
            def evts = cindy.sessions.find(_.id == fut.getTaskSessionId).map(_.events).getOrElse(Nil)
                .map(_.typeId).filter(t => t >= EVT_TASK_STARTED && t <= EVT_TASK_TIMEDOUT)

            awaitTrue(evts.size >= 2)

            assertEquals(EVT_TASK_STARTED, evts.head)
        }
        finally {
            if (cindy.taskMonitoringEnabled)
                cindy.toggleTaskMonitoring()
        }
    }

    @Test def actionOnLeftNodeFails() {
        val cfg = config("visor-model-left")
        val left = GridFactory.start(cfg)
        val nid = left.localNode.id

        GridFactory.stop(cfg.getGridName, true)

        assertFalse(cindy.pingNode(nid)._1)

        try {
            cindy.dumpThreads(nid)

            fail("Dumped threads of a node that has left")
        }
        catch {
            case e: Exception => assertTrue(String.valueOf(e.getMessage), String.valueOf(e.getMessage).contains(nid.toString))
        }
    }
}

/** Task whose one job waits until it is cancelled (or half a minute). */
class WaitTask extends GridComputeTaskSplitAdapter[Object, Object] {
    override def split(gridSize: Int, arg: Object) = java.util.Collections.singletonList(new GridComputeJobAdapter {
        override def execute(): Object = {
            val end = System.currentTimeMillis + 30000

            while (!isCancelled && System.currentTimeMillis < end)
                Thread.sleep(50)

            null
        }
    })

    override def reduce(results: java.util.List[GridComputeJobResult]): Object = null
}

/**
 * Nodes of the test, started behind the licence check by the tests' licence step.
 */
object VisorGuiModelTest {
    final val CACHE = "cache"

    var n1: Grid = _
    var n2: Grid = _

    final val DR_CACHE = "dr"

    final val GGFS = "ggfs"

    final val STREAMER = "streamer"

    /** DR cache, sending or receiving. */
    def drCache(snd: Boolean): GridCacheConfiguration = {
        val cc = new GridCacheConfiguration()

        cc.setName(DR_CACHE)
        cc.setCacheMode(GridCacheMode.REPLICATED)

        if (snd)
            cc.setDrSenderConfiguration(new GridDrSenderCacheConfiguration())

        cc
    }

    def config(name: String): GridConfiguration = {
        val cfg = new GridConfiguration()

        cfg.setGridName(name)

        val cc = new GridCacheConfiguration()

        cc.setName(CACHE)

        cfg.setCacheConfiguration(cc)

        cfg
    }

    /** A loopback port that is free now. */
    def freePort: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

    def awaitTrue(cond: => Boolean) {
        val end = System.currentTimeMillis + 30000

        while (!cond && System.currentTimeMillis < end)
            Thread.sleep(200)

        // The model's log tells why, when it does not come true.
        assertTrue(cindy.events.toSeq.map(e => e.message + Option(e.exception).map(x => " " + x + " at " +
            x.getStackTrace.take(3).mkString(", ")).getOrElse("")).mkString("\n"),
            cond)
    }

    @BeforeClass def start() {
        GridTestLicence.install()

        n1 = GridFactory.start(config("visor-model-1"))
        n2 = GridFactory.start(config("visor-model-2"))

        val c = n1.cache[String, String](CACHE)

        c.put("1", "a")
        c.put("2", "b")
        c.put("3", "c")

        reconnect("/visor-model-test.xml")
    }

    /** Connects the model in-process from the console node's configuration, and waits for both nodes. */
    def reconnect(cfg: String) {
        if (cindy.hasDriver)
            cindy.disconnect()

        cindy.connect(VisorInProcModelDriver(getClass.getResource(cfg).toString))

        if (cfg == "/visor-model-test.xml")
            awaitTrue(cindy.nodeIds.contains(n1.localNode.id) && cindy.nodeIds.contains(n2.localNode.id))
    }

    /** The README's node command behind the tests' licence step. */
    def main(args: Array[String]) {
        GridTestLicence.install()

        GridNodeLauncher.main(args)
    }

    @AfterClass def stop() {
        cindy.disconnect()

        GridFactory.stopAll(true)

        GridTestLicence.uninstall()
    }
}

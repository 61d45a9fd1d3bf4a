package org.renvano.visor.gui

import java.awt.{Component, Container, Toolkit, Window}
import java.awt.event.KeyEvent
import java.io.{ObjectInputStream, ObjectOutputStream}
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import javax.swing.text.JTextComponent
import javax.swing.{AbstractButton, Action, JLabel, JOptionPane, JTabbedPane, JTable, SwingUtilities}

import com.jidesoft.chart.Chart
import com.jidesoft.grid.SortableTableModel
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.renvano.grid.GridFactory
import org.renvano.grid.ggfs.GridGgfsConfiguration
import org.renvano.grid.kernal.GridTestLicence
import org.renvano.visor.gui.charts.models.VisorCachesSizesChartModel
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.renderers.VisorHeatMapPercentCellRenderer
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorTable}
import org.renvano.visor.gui.dialogs.connect.{VisorConfigEditorDialog, VisorConnectDialog}
import org.renvano.visor.gui.dialogs.gc.VisorGcDialog
import org.renvano.visor.gui.dialogs.ping.VisorPingDialog
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.{VisorGuiModelTest, WaitTask}
import org.renvano.visor.gui.model.VisorGuiModelTest.{CACHE, awaitTrue}
import org.renvano.visor.gui.model.data.VisorConnectionKind.{EXTERNAL, INTERNAL}
import org.renvano.visor.gui.model.data.{VisorCache, VisorServerAddress, VisorThreadInfo}
import org.renvano.visor.gui.model.impl.data.VisorThreadInfoImpl
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.panels.VisorNodesTableModel
import org.renvano.visor.gui.pref.{VisorPreferences, VisorUserHistory}
import org.renvano.visor.gui.tabs.data.VisorCachesSelectionEvent
import org.renvano.visor.gui.tabs.data.clear.VisorClearCachesDialog
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsTableModel
import org.renvano.visor.gui.tabs.log.VisorSearchUtils
import org.renvano.visor.gui.tabs.threaddump.VisorNodesThreadDumpTab

/**
 * The console's screens on two nodes, under Xvfb: the main window opens and connects in-process through the
 * connect dialog's call (and as a client to a node's client port), the dashboard lists both nodes, the compute tab
 * lists a running task and its session and shows its charts, a cache dialog, ping and GC dialogs run their actions,
 * the SQL viewer shows rows and its editor takes typed keys in order, the log view shows a file's tail, a thread dump
 * tab that fails to load a file leaves it closed, the log search lists a hit.
 */
class VisorGuiScreensTest {
    import VisorGuiScreensTest._

    private def n1 = VisorGuiModelTest.n1.localNode.id
    private def n2 = VisorGuiModelTest.n2.localNode.id

    @Test def mainWindowOpensAndConnects() {
        assertTrue(cindy.isConnected)
        assertEquals(INTERNAL, cindy.connectionKind)
        assertTrue(edt(VisorGuiManager.frame.isShowing))
    }

    @Test def clientConnectionSeesNodes() {
        val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

        val cfg = VisorGuiModelTest.config("visor-gui-client")

        cfg.setRestTcpPort(port)

        // Nothing listens on the port yet: the connect call ends in its own message.
        edt(VisorConnectDialog.connectExternal(VisorGuiManager.frame, closeParent = false,
            VisorServerAddress("127.0.0.1", port)))

        val msg = awaitWindow(w => components(w).exists {
            case p: JOptionPane => String.valueOf(p.getMessage).contains("Visor failed to connect.")
            case _ => false
        })

        edt(msg.dispose())

        val srv = GridFactory.start(cfg)

        try {
            connect(VisorConnectDialog.connectExternal(VisorGuiManager.frame, closeParent = false,
                VisorServerAddress("127.0.0.1", port), _))

            assertEquals(EXTERNAL, cindy.connectionKind)

            awaitTrue(Set(n1, n2, srv.localNode.id).subsetOf(cindy.nodeIds.toSet))
        }
        finally {
            connect(VisorConnectDialog.connectInternal(VisorGuiManager.frame, closeParent = false, inProcCfg, _))

            GridFactory.stop(cfg.getGridName, true)
        }
    }

    @Test def messageBoxesAreDisposedWhenClosed() {
        // Closed by its button, each box is released, not only hidden.
        later(VisorMessageBox.fyi(VisorGuiManager.frame, "Info", "Read and closed."))

        closeMessageBox("Read and closed.", JOptionPane.OK_OPTION)

        later(VisorMessageBox.ask(VisorGuiManager.frame, question = "Answered and closed?"))

        closeMessageBox("Answered and closed?", JOptionPane.YES_OPTION)
    }

    @Test def dashboardListsBothNodes() {
        awaitTrue(edt(Set[Any](n1, n2).subsetOf(cells(VisorGuiManager.frame).toSet)))
    }

    @Test def computeTabFillsOnRefresh() {
        if (!cindy.taskMonitoringEnabled)
            assertTrue(cindy.toggleTaskMonitoring())

        val fut = VisorGuiModelTest.n2.compute().execute(new WaitTask, null)

        try {
            val tab = edt {
                VisorGuiManager.frame.openComputeTab()

                VisorGuiManager.frame.findTab("Compute").get
            }

            val ses = fut.getTaskSessionId

            // The refresh lists the task, and its session with its one job running (column 6).
            awaitTrue(edt(cells(tab).contains("WaitTask")))

            awaitTrue(edt(components(tab).collect { case t: JTable => t }.exists(t =>
                (0 until t.getRowCount).exists(r => t.getValueAt(r, 0) == ses && t.getValueAt(r, 6) == 1))))
        }
        finally {
            fut.cancel()

            if (cindy.taskMonitoringEnabled)
                cindy.toggleTaskMonitoring()
        }
    }

    @Test def computeTabChartsShowAtFirstSize() {
        val charts = edt {
            VisorGuiManager.frame.setSize(VisorPreferences.DEFAULT_MIN_SIZE)
            VisorGuiManager.frame.openComputeTab()
            VisorGuiManager.frame.validate()

            components(VisorGuiManager.frame.findTab("Compute").get).collect { case c: Chart => c.getHeight }
        }

        // The tables below take the rest of the height: each chart keeps a plot's height.
        assertEquals(2, charts.size)
        assertTrue(charts.toString, charts.forall(_ >= 80))
    }

    @Test def cacheSizeChartCoversAllNodesBeforeNodeSelection() {
        VisorGuiModelTest.n1.cache[String, String](CACHE).put("s", "19")

        val mdl = new VisorCachesSizesChartModel("test")

        // A cache selection made before any node selection keeps the chart over all nodes.
        mdl.onCachesSelectionChange(new VisorCachesSelectionEvent {
            val cacheNames = Seq(CACHE)
            val source = null
            val emptyAsAll = false
        })

        awaitTrue(mdl.series.head.latestPoint.getY.position > 0)
    }

    @Test def clearCachesDialogClears() {
        VisorGuiModelTest.n2.cache[String, String](CACHE).put("z", "26")

        val cache = awaitCache()(n2)

        awaitDone(openDialog(VisorClearCachesDialog.openFor(Seq(n2 -> cache), VisorGuiManager.frame)), 1)

        assertEquals(0, VisorGuiModelTest.n2.cache[String, String](CACHE).size)
    }

    @Test def cacheTabShowsKeysDeviationOfOddKeyCount() {
        VisorGuiModelTest.n2.cache[String, String](CACHE).clearAll()

        val c1 = VisorGuiModelTest.n1.cache[String, String](CACHE)

        // An odd number of keys on one node and none on the other: each node is one mean away, 100%.
        if (c1.size % 2 == 0)
            c1.put("odd", "1")

        val tab = edt {
            VisorGuiManager.frame.openCacheTab(CACHE)

            VisorGuiManager.frame.findTab(CACHE).get
        }

        awaitTrue(edt(components(tab).exists {
            case l: JLabel => String.valueOf(l.getToolTipText).contains("Average Keys Deviation") && l.getText == "100%"
            case _ => false
        }))
    }

    @Test def pingAndGcDialogsShowResults() {
        awaitDone(openDialog(VisorPingDialog.openFor(Seq(n1, n2), VisorGuiManager.frame)), 2)
        awaitDone(openDialog(VisorGcDialog.openFor(Seq(n1, n2), VisorGuiManager.frame)), 2)
    }

    @Test def sqlViewerShowsRows() {
        val tab = edt(VisorGuiManager.frame.openSqlViewerTab())

        awaitCache()

        // Caches table of the viewer lists the cache once the model has seen it.
        awaitTrue(edt(cells(tab).contains(CACHE)))

        edt {
            tab.select(Seq(n1), CACHE)

            // Query tab of the viewer (an anonymous subclass, package-private to the viewer's package).
            val qryTabCls = Class.forName("org.renvano.visor.gui.tabs.sql.VisorQueryTab")

            val qryTab = components(tab).find(qryTabCls.isInstance).get

            components(qryTab).collect { case t: JTextComponent if t.isEditable => t }.head
                .setText("select _key, _val from String order by _key")
        }

        edt(button(tab, "Execute").doClick())

        awaitTrue(edt(Seq("a", "b", "c").forall(cells(tab).map(String.valueOf).contains)))
    }

    @Test def sqlEditorTypesKeysInOrder() {
        val tab = edt(VisorGuiManager.frame.openSqlViewerTab())

        val qryTabCls = Class.forName("org.renvano.visor.gui.tabs.sql.VisorQueryTab")

        val qry = edt(components(components(tab).find(qryTabCls.isInstance).get).collect {
            case t: JTextComponent if t.isEditable => t
        }.head)

        edt { qry.setText(""); VisorGuiManager.frame.toFront(); qry.requestFocus() }

        awaitTrue(edt(qry.isFocusOwner))

        // Keys typed go through the event queue to the focused editor, as the keyboard's do.
        for (c <- "12345")
            Toolkit.getDefaultToolkit.getSystemEventQueue.postEvent(
                new KeyEvent(qry, KeyEvent.KEY_TYPED, System.currentTimeMillis, 0, KeyEvent.VK_UNDEFINED, c))

        awaitTrue(edt(qry.getText.length == 5))

        assertEquals("12345", edt(qry.getText))
    }

    @Test def logViewShowsTail() {
        val log = Files.createTempDirectory("visor-gui-log").resolve("node.log")

        // Over 512 bytes: the node sends the tail zipped.
        Files.write(log, (1 to 100).map("log line " + _).mkString("\n").getBytes)

        edt(VisorGuiManager.frame.openLogTab(n1, "UTF-8", Seq((log.toString, log.toFile.length, log.toFile.lastModified))))

        awaitTrue(edt(components(VisorGuiManager.frame).exists {
            case t: JTextComponent => t.getText.contains("log line 100")
            case _ => false
        }))
    }

    @Test def threadDumpLoadReleasesFileThatIsNoSnapshot() {
        val f = Files.createTempFile("visor-gui-td", ".dump").toRealPath()

        def openOnFile = new java.io.File("/proc/self/fd").listFiles.count(fd =>
            try Files.readSymbolicLink(fd.toPath) == f catch { case _: Exception => false })

        val tab = edt(new VisorNodesThreadDumpTab(new JTabbedPane, "Thread Dump: test", None, 0L))

        // An empty file is no object stream: both the current and the oldest format fail to open it.
        later(tab.load(f.toString))

        // The load goes on, on the event thread, once its box is gone.
        closeMessageBox("Failed to load thread dump file", JOptionPane.OK_OPTION)

        assertEquals(0, edt(openOnFile))
    }

    @Test def threadDumpLoadReadsNoClassASnapshotLacks() {
        val f = Files.createTempFile("visor-gui-td", ".dump")

        // In the order the tab saves a snapshot, with given object as its threads.
        def save(threads: AnyRef) {
            val out = new ObjectOutputStream(Files.newOutputStream(f))

            try for (o <- Seq(3, UUID.randomUUID, 0L) ++ Seq.fill(8)("n/a") ++ Seq(threads, null))
                out.writeObject(o.asInstanceOf[AnyRef])
            finally out.close()
        }

        val tab = edt(new VisorNodesThreadDumpTab(new JTabbedPane, "Thread Dump: test", None, 0L))

        save(ManagementFactory.getThreadMXBean.dumpAllThreads(true, true).map(t => VisorThreadInfoImpl(t): VisorThreadInfo))

        later(tab.load(f.toString))

        awaitTrue(edt(cells(tab).contains(Thread.currentThread.getId)))

        save(new NoSnapshotPart)

        later(tab.load(f.toString))

        closeMessageBox("Failed to load thread dump file", JOptionPane.OK_OPTION)

        assertEquals(0, NoSnapshotPart.reads.get)
    }

    @Test def configEditorReleasesFileItShows() {
        val f = Files.createTempFile("visor-gui-cfg", ".xml").toRealPath()

        Files.write(f, "<beans/>".getBytes)

        def openOnFile = new java.io.File("/proc/self/fd").listFiles.count(fd =>
            try Files.readSymbolicLink(fd.toPath) == f catch { case _: Exception => false })

        val dlg = edt(new VisorConfigEditorDialog(f.toString))

        try {
            awaitTrue(edt(components(dlg).exists {
                case t: JTextComponent => t.getText.contains("<beans/>")
                case _ => false
            }))

            assertEquals(0, edt(openOnFile))
        }
        finally edt(dlg.dispose())
    }

    @Test def heatMapPreferenceFollowsDraggedColumn() {
        val mdl = edt(new VisorNodesTableModel())

        try {
            val tbl = edt(new VisorTable(mdl))

            // The CPU load column dragged to the front: the CPU count column now stands where it was.
            edt(tbl.moveColumn(6, 0))

            edt(VisorPreferences.setHeatMap("renderers.cpu.load", VisorPreferences.getHeatMap("renderers.cpu.load")))

            assertFalse(edt(tbl.getColumnModel.getColumn(6).getCellRenderer).isInstanceOf[VisorHeatMapPercentCellRenderer])
        }
        finally edt(mdl.cleanup())
    }

    @Test def ggfsTableTakesNewRowsOnlyOnTheEventThread() {
        val cfg = VisorGuiModelTest.config("visor-gui-ggfs")
        val ggfsCfg = new GridGgfsConfiguration()

        ggfsCfg.setName("ggfs")
        cfg.setGgfsConfiguration(Array(ggfsCfg))

        GridFactory.start(cfg)

        class Model extends VisorGgfsTableModel { def load() { refresh() } }

        val mdl = edt(new Model)

        try {
            awaitTrue(cindy.allGgfs.nonEmpty)

            edt(new VisorTable(mdl))

            val go = new CountDownLatch(1)
            var seen = -1

            // The event thread is still busy with the table it was told of (no rows) while the refresh runs.
            later { go.await(); seen = mdl.getRowCount }

            try mdl.load() finally go.countDown()

            assertEquals(0, edt(seen))
            assertEquals(1, edt(mdl.getRowCount))
        }
        finally {
            edt(mdl.cleanup())

            GridFactory.stop(cfg.getGridName, true)
        }
    }

    @Test def logSearchListsHit() {
        val dir = Files.createTempDirectory("visor-gui-logs")

        Files.write(dir.resolve("node.log"), "first line\nthe needle is here\nlast line\n".getBytes)

        VisorUserHistory.setRemoteLogName(isRegex = true, ".*\\.log")

        val none = new AtomicBoolean()

        VisorSearchUtils.search(Seq(n1), "needle", dir.toString, 10, VisorGuiManager.frame, () => none.set(true))

        awaitTrue(none.get || edt(VisorGuiManager.frame.findTab("Log Search").isDefined))

        assertFalse("Log search found nothing", none.get)

        val tab = edt(VisorGuiManager.frame.findTab("Log Search").get)

        awaitTrue(edt(cells(tab).exists(c => String.valueOf(c).contains("node.log"))))
    }
}

/**
 * Nodes of the model tests, the main window and its connection.
 */
object VisorGuiScreensTest {
    /** A class no thread dump snapshot holds, that counts its reads. */
    class NoSnapshotPart extends Serializable {
        private def readObject(in: ObjectInputStream) {
            NoSnapshotPart.reads.incrementAndGet()
        }
    }

    object NoSnapshotPart {
        val reads = new AtomicInteger()
    }

    /** Configuration of the console's own node in-process. */
    private def inProcCfg = getClass.getResource("/visor-model-test.xml").toString

    def edt[T](f: => T): T = {
        var res: Option[T] = None

        SwingUtilities.invokeAndWait(new Runnable { def run() { res = Some(f) } })

        res.get
    }

    def later(f: => Unit) {
        SwingUtilities.invokeLater(new Runnable { def run() { f } })
    }

    /** Runs given connect call of the connect dialog on the event thread and waits for its after-connect function. */
    def connect(call: (() => Unit) => Unit) {
        val done = new AtomicBoolean()

        edt(call(() => done.set(true)))

        awaitTrue(done.get && cindy.isConnected)
    }

    /** Cache of the test nodes, once the model's refresh has seen it on both. */
    def awaitCache(): Map[UUID, VisorCache] = {
        val ids = Set(VisorGuiModelTest.n1.localNode.id, VisorGuiModelTest.n2.localNode.id)

        awaitTrue(ids.forall(cindy.cacheNodes(CACHE).contains))

        cindy.cacheNodes(CACHE)
    }

    /** Components under given one, itself included. */
    def components(c: Component): Seq[Component] = c match {
        case ct: Container => c +: ct.getComponents.toSeq.flatMap(components)
        case _ => Seq(c)
    }

    /** Values of all cells of the tables under given component. */
    def cells(c: Component): Seq[Any] =
        components(c).collect { case t: JTable => t }.flatMap(t =>
            for (r <- 0 until t.getRowCount; col <- 0 until t.getColumnCount) yield t.getValueAt(r, col))

    /** Button under given component whose action is named with given text. */
    def button(c: Component, name: String): AbstractButton =
        components(c).collect {
            case b: AbstractButton if b.getAction != null &&
                String.valueOf(b.getAction.getValue(Action.NAME)).replace("&", "") == name => b
        }.head

    /** Waits for a showing window that passes given check. */
    def awaitWindow(check: Window => Boolean): Window = {
        var win: Option[Window] = None

        awaitTrue {
            win = edt(Window.getWindows.find(w => w.isShowing && check(w)))

            win.isDefined
        }

        win.get
    }

    /** Answers the showing message box whose message holds given text, and waits until the box is released. */
    def closeMessageBox(text: String, value: Int) {
        val box = awaitWindow(w => components(w).exists {
            case p: JOptionPane => String.valueOf(p.getMessage).contains(text)
            case _ => false
        })

        edt(components(box).collectFirst { case p: JOptionPane => p }.get.setValue(value))

        awaitTrue(edt(!box.isDisplayable))
    }

    /** Opens a dialog by given call on the event thread (the call returns when a modal one closes). */
    def openDialog(open: => Unit): VisorActionDialog = {
        val before = Window.getWindows.toSet

        later(open)

        var dlg: Option[VisorActionDialog] = None

        awaitTrue {
            dlg = Window.getWindows.collectFirst {
                case d: VisorActionDialog if d.isShowing && !before.contains(d) => d
            }

            dlg.isDefined
        }

        dlg.get
    }

    /** Action table model of given dialog. */
    def actionModel(dlg: VisorActionDialog): VisorActionTableModel =
        components(dlg).collect { case t: JTable => t.getModel }.map {
            case s: SortableTableModel => s.getActualModel
            case m => m
        }.collectFirst { case m: VisorActionTableModel => m }.get

    /** Waits until the dialog's action table shows given number of succeeded rows and none pending, then closes it. */
    def awaitDone(dlg: VisorActionDialog, ok: Int) {
        val mdl = actionModel(dlg)

        try {
            awaitTrue(edt(mdl.pendingCount() == 0))

            assertEquals(0, mdl.failCount())
            assertEquals(ok, mdl.okCount())
        }
        finally
            edt(dlg.close())
    }

    @BeforeClass def start() {
        System.setProperty("user.home", Files.createTempDirectory("visor-gui-home").toString)

        // Starts two nodes behind the tests' licence step, and connects the model.
        VisorGuiModelTest.start()

        // Connected again below through the connect dialog's call.
        cindy.disconnect()

        VisorPreferences.init()
        VisorUserHistory.init()

        edt(VisorGuiManager.openDashboard())

        connect(VisorConnectDialog.connectInternal(VisorGuiManager.frame, closeParent = false, inProcCfg, _))

        val ids = Set(VisorGuiModelTest.n1.localNode.id, VisorGuiModelTest.n2.localNode.id)

        awaitTrue(ids.subsetOf(cindy.nodeIds.toSet))
    }

    @AfterClass def stop() {
        edt {
            VisorGuiManager.frame.setVisible(false)
            VisorGuiManager.frame.dispose()
        }

        cindy.disconnect()

        GridFactory.stopAll(true)

        GridTestLicence.uninstall()
    }
}

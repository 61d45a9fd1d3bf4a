package org.renvano.visor.gui.tabs.threaddump

import org.renvano.grid.util.{GridUtils => U}

import java.text.SimpleDateFormat
import collection.mutable.ArrayBuffer
import java.util.UUID

import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import java.lang.management.ThreadInfo
import org.renvano.visor.gui.model.VisorGuiModel
import com.jidesoft.grid.{SortListener, SortEvent}
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.VisorGuiUtils._
import java.io._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import javax.swing.{JFileChooser, JPanel, JSplitPane, JTabbedPane, SwingConstants}
import java.awt.event.ActionEvent
import org.renvano.visor.gui.nodes.VisorNodesActions
import javax.management.openmbean.CompositeData
import java.net.InetAddress
import javax.swing.text.DefaultHighlighter
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.{VisorFormat, VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.model.data.VisorThreadInfo
import org.renvano.visor.gui.model.impl.data.VisorThreadInfoImpl
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * Visor thread dump tab for node.
 */
class VisorNodesThreadDumpTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    /** Mutable - on load may updated with data pulled from snapshot file. */
    private var nid: UUID,
    /** Mutable - on load may updated with data pulled from snapshot file. */
    private var timestamp: Long
) extends VisorDockableTab with VisorCompoundUpdateListener {
    /**
     * @param owner Owner tabbed pane.
     * @param name Tab name.
     * @param nid Node ID to take thread dump from, or `None` for tab that loads saved thread dump.
     * @param timestamp Thread dump time.
     */
    def this(owner: JTabbedPane, name: String, nid: Option[UUID], timestamp: Long) =
        this(owner, name, nid.orNull, timestamp)

    /** File this thread dump was loaded from or saved to. */
    private[this] var dumpFile: Option[String] = None

    /**
     * @return File this thread dump was loaded from or saved to.
     */
    def getDumpFileName: Option[String] = dumpFile

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, "thread", true)

    /** Tab tooltip. */
    @impl def tooltip =
        VisorGuiUtils.xmlElementToString(<html>
            Thread Dump For Node: <b>{if (nid == null) "n/a" else nid.toString.toUpperCase}</b><br/>
            Maked At: <b>{VisorFormat.ymdhmsz(timestamp)}</b>
        </html>)

    /** Preferences name to persists state. */
    @impl val prefName = "tabs.threadDump"

    /** Closed callback to cleanup properties. */
    @impl def onClosed() = ()

    // Header labels.
    private[this] val uuidLb = VisorHeaderLabel("Node ID:",
        VisorGuiUtils.xmlElementToString(<html><b>Node ID</b> => %s</html>))

    private[this] val osLb = VisorHeaderLabel("OS Info:",
        VisorGuiUtils.xmlElementToString(<html><b>Node Host OS Description</b> => %s</html>), 60)

    private[this] val jvmLb = VisorHeaderLabel("JVM Info:",
        VisorGuiUtils.xmlElementToString(<html><b>Node Host JVM Description</b> => %s</html>), 60)

    private[this] val jvmPidLb = VisorHeaderLabel("JVM PID:",
        VisorGuiUtils.xmlElementToString(<html><b>Node Host JVM Process ID</b> => %s</html>))

    private[this] val ipLb = VisorHeaderLabel("IP Address:",
        VisorGuiUtils.xmlElementToString(<html><b>Node Host IP Address</b> => %s</html>))

    private[this] val startLb = VisorHeaderLabel("Started:",
        VisorGuiUtils.xmlElementToString(<html><b>Node Started At</b> => %s</html>))

    private[this] val coresLb = VisorHeaderLabel("CPUs:",
        VisorGuiUtils.xmlElementToString(<html><b>Node Host CPUs Count</b> => %s</html>))

    private[this] val maxHeapLb = VisorHeaderLabel("Max Heap:",
        VisorGuiUtils.xmlElementToString(<html><b>Maximum Heap</b> => %s</html>))

    private[this] val usedHeapLb = VisorHeaderLabel("Used Heap:",
        VisorGuiUtils.xmlElementToString(<html><b>Used Heap</b> => %s</html>))

    private[this] val date = VisorHeaderLabel("Date:",
        VisorGuiUtils.xmlElementToString(<html><b>Date Of Thread Dump creation</b> => %s</html>))

    private[this] val time = VisorHeaderLabel("Time:",
        VisorGuiUtils.xmlElementToString(<html><b>Time Of Thread Dump creation</b> => %s</html>))

    /** Threads model. */
    private[this] val mdl = new VisorThreadsTableModel

    /** Threads table. */
    private[this] val tbl = new VisorTable(mdl)

    /** Overlay for table with threads */
    private[this] val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Threads", "Check your filter")

    mdl.setOverlay(ovrTbl)
    mdl.setCompoundUpdateListener(this)

    // Initially - no data.
    ovrTbl.showMessage(false)

    /** Allows to show or hide threads with idle Pool threads. */
    private[this] val idleThreadsCh: VisorCheckBox = new VisorCheckBox(VisorAction(
        "Show Idle Pool Threads",
        "Show Threads In Idle State",
        body = (_: ActionEvent) => {
            mdl.setShowIdlePoolThreads(idleThreadsCh.isSelected)

            onTableSelectionOrDataChange()
        }
    ))

    /** Action to show node configuration. */
    private[this] val nodeAct = VisorNodesActions.nodeAction(() => nid, hideText = false)

    // Setup show idle threads check box.
    idleThreadsCh.setBorderPaintedFlat(true)
    idleThreadsCh.setSelected(false)
    idleThreadsCh.setFocusable(false)
    idleThreadsCh.setHorizontalTextPosition(SwingConstants.LEFT)

    /** Label that holds info about selected rows. */
    private[this] val selLb = VisorStyledLabel("", VisorGuiUtils.xmlElementToString(
        <html>Number Of <b>Selected</b> Threads => %s</html>))

    selLb.setSelected(0, emptyAsAll = true)

    /** Selected thread(s) stack trace text area. */
    private[this] val txtArea = new VisorTextArea
    private[this] val txtAreaHili = new DefaultHighlighter
    private[this] val txtAreaHiLiPainter = new VisorBorderHighlightPainter(
        VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR, Some(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR))
    txtAreaHili.setDrawsLayeredHighlights(false)

    txtArea.setHighlighter(txtAreaHili)
    txtArea.setEditable(false)

    private[this] val txtAreaScroll = new JideScrollPane(txtArea)

    txtAreaScroll.setBorder(VisorTheme.TEXT_AREA_BORDER_NO_TOP)

    /** Overlay for text area with exception message */
    private[this] val ovrTxt = VisorOverlayBusyMessage(txtAreaScroll, "No Threads Stack Traces", "Check your filter")

    /** Deadlock warning label. */
    private[this] val warnLbl = VisorStyledLabel("No deadlocks detected")

    /** Total number of threads. */
    private[this] val titleLb = VisorStyledLabel("", VisorGuiUtils.xmlElementToString(
        <html><b>Total</b> Number Of Threads => %s</html>))

    titleLb.setNumberTitled("Threads:", 0)

    private[this] val loadAction = VisorAction("Load Snapshot", VisorGuiUtils.xmlElementToString(
        <html><b>Load</b> Snapshot</html>),
        "clock",
        body = (_: ActionEvent) => {
            val fc = VisorNodesThreadDumpTab.fileChooser()

            if (fc.showDialog(this, "Load") == JFileChooser.APPROVE_OPTION)
                load(fc.getSelectedFile.getAbsolutePath)
        }
    )

    private[this] val saveAction = VisorAction("Save Snapshot", VisorGuiUtils.xmlElementToString(
        <html><b>Save</b> Snapshot</html>),
        "clock",
        body = (_: ActionEvent) => save()
    )

    private[this] val copyAct = VisorAction("Copy", VisorGuiUtils.xmlElementToString(
        <html><b>Copy</b> Thread Dump To Clipboard</html>),
        "clipboard_add",
        hideActionText = true,
        body = (_: ActionEvent) => VisorGuiUtils.copyToClipboard(txtArea.getText)
    )

    tbl.addPopup(Option(Seq(saveAction, loadAction, null) ++ tbl.popupActions))

    mdl.addTableModelListener(new TableModelListener() {
        override def tableChanged(e: TableModelEvent) {
            titleLb.setNumberTitled("Threads:", mdl.getRowCount)

            ovrTxt.showMessage(mdl.getRowCount == 0)
        }
    })

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                onTableSelectionOrDataChange()
        }
    })

    tbl.sortableModel().addSortListener(new SortListener {
        override def sortChanging(event: SortEvent) {}

        override def sortChanged(event: SortEvent) {
            onTableSelectionOrDataChange()
        }
    })

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        VisorGuiUtils.xmlElementToString(<html>Dynamically <b>Filter</b> Table By Thread Name Or Stack Trace</html>))

    private[this] val split = new VisorSplitPane(ovrTbl.layered, ovrTxt.layered, JSplitPane.VERTICAL_SPLIT)
    split.setDividerLocation(320)
    split.setDividerSize(8)

    /** Overlay for the whole content panel. */
    private[this] val ovrLoad = VisorOverlayBusyMessage(
        VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill, grow]", "[][fill,grow][]").
            add(VisorMigLayoutHelper(new JPanel, "ins 0",
            "[]15[]15[]15[]5[]push[]15[]5[]15[]5[]15[]5[]")
            .add(titleLb)
            .add(selLb)
            .add(idleThreadsCh)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(nodeAct))
            .add(VisorButton(saveAction))
            .add(VisorButton(loadAction))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction)).container
        ).add(split)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]").
            add(warnLbl).
            add(VisorButton(copyAct)).container
        ).container,
        "Error to get thread dump", "Unknown reason."
    )

    // Glue all UI components.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
                "[]15[][]15[][]15[][]15[][]push",
                "[]2[]2[]")
                .add(VisorStyledLabel(VisorImages.icon48("thread")), "spany 3, top").
                add(uuidLb.nameLabel).add(uuidLb).
                add(jvmPidLb.nameLabel).add(jvmPidLb).
                add(coresLb.nameLabel).add(coresLb).
                add(date.nameLabel).add(date).
                add(ipLb.nameLabel).add(ipLb).
                add(startLb.nameLabel).add(startLb).
                add(maxHeapLb.nameLabel).add(maxHeapLb).
                add(time.nameLabel).add(time).
                add(jvmLb.nameLabel).add(jvmLb).
                add(osLb.nameLabel).add(osLb).
                add(usedHeapLb.nameLabel).add(usedHeapLb).
                add(
                    VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]").
                        add(VisorButton(dockingAction)).
                        add(VisorButton(refreshAction)).
                        add(VisorButton(closeAction)).container,
                    "east"
                ).container
        ).add(ovrLoad.layered)

    eventQueue(ovrLoad.showIcon)

    {
        // Initial data load, a tab for saved thread dump loads its file instead.
        if (nid != null)
            showData()
    }

    /**
     * Refresh.
     */
    override def refreshTab() {
        super.refreshTab()

        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None =>
                VisorMessageBox.wtf(null, <html>Node <b>{nid.toString.toUpperCase}</b> not found in current grid.</html>)

            case Some(_) =>
                timestamp = System.currentTimeMillis()

                showData()
        }
    }

    /**
     * Visor event change notification.
     */
    @impl def updated() {
        eventQueue(onTableSelectionOrDataChange)
    }

    /**
     * Fill tab with data.
     */
    @impl protected def updateTab() {
        // No-op.
    }

    /**
     * Initialize header labels for actual view.
     */
    private def initHeader() {
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None => initEmptyHeader()
            case Some(node) =>
                uuidLb.setString(node.id.toString.toUpperCase)
                osLb.setString(node.os)

                try {
                    jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
                }
                catch {
                    case ignored: Exception => jvmLb.setString("n/a")
                }

                jvmPidLb.setString(node.attributes.getOrElse("org.renvano.jvm.pid", "n/a").toString)

                val m = node.metrics

                coresLb.setNumber(node.cpus)
                maxHeapLb.setMemory(m.heapMemoryMaximum)
                usedHeapLb.setMemory(m.heapMemoryUsed)
                startLb.setYMDHMS(node.startTime)

                val ipCanonical = node.host.ipCanonical

                ipLb.setString(ipCanonical)
                date.setYMD(timestamp)
                time.setHMS(timestamp)

                VisorGuiUtils.spawn({
                    val host = node.host

                    def resolveHostName(ip: String) =
                        try {
                            InetAddress.getByName(ip).getCanonicalHostName
                        }
                        catch {
                            case ignored: Exception => ip
                        }

                    // Try to resolve host names.
                    val ips = Seq(host.ipV4ClassC, host.ipV4ClassB, host.ipV4ClassA, host.ipV4, host.ipV6).flatten

                    var resolved = false

                    val it = ips.iterator

                    while (!resolved && it.hasNext) {
                        val ip = it.next()

                        val hostName = resolveHostName(ip)

                        if (hostName != ip) {
                            resolved = true

                            eventQueue(ipLb.setString(ipCanonical + " / " + hostName))
                        }
                    }
                })
        }
    }

    /**
     * Initialize labels with empty values.
     */
    private[this] def initEmptyHeader() {
        uuidLb.setString("n/a")
        osLb.setString("n/a")
        coresLb.setString("n/a")
        maxHeapLb.setString("n/a")
        ipLb.setString("n/a")
        jvmLb.setString("n/a")
        jvmPidLb.setString("n/a")
        startLb.setString("n/a")
        usedHeapLb.setString("n/a")
    }

    /**
     * Load data from file.
     *
     * @param f Path of saved thread dump.
     */
    def load(f: String) {
        {
            eventQueue(ovrLoad.showIcon)

            dumpFile = Some(f)

            var fis: FileInputStream = null
            var in: ObjectInputStream = null

            try {
                fis = new FileInputStream(f)
                in = new ObjectInputStream(fis)

                in.setObjectInputFilter(VisorNodesThreadDumpTab.SNAPSHOT_FILTER)

                val version = in.readObject().asInstanceOf[Int]

                version match {
                    case VisorNodesThreadDumpTab.TD_VERSION_3 => loadV3(in)
                    case VisorNodesThreadDumpTab.TD_VERSION_2 => loadV2(in)
                    case _ => VisorMessageBox.wtf(this, <span>Unknown snapshot file "{f}" version: {version}.</span>)
                }
            }
            catch {
                case e: FileNotFoundException =>
                    eventQueue({
                        VisorMessageBox.omg(this, <span>Snapshot file "{f}" not found.</span>)

                        ovrLoad.showMessage(false)
                    })

                case e: Exception => loadV1(f)
            }
            finally {
                if (in != null) U.closeQuiet(in) else U.closeQuiet(fis)

                eventQueue(ovrLoad.showMessage(false))
            }
        }
    }

    /**
     * Load data from file with version 3.
     *
     * Format:
     *  - Thread dump version.
     *  - Node ID.
     *  - Time stamp.
     *  - OS name
     *  - JVM name.
     *  - JVM PID
     *  - Count of CPUs.
     *  - Max heap.
     *  - Used heap.
     *  - Node start time.
     *  - Node IP address
     *  - Array of visor thread infos.
     *  - Array of deadlocked threads id.
     */
    private[this] def loadV3(in: ObjectInputStream) {
        nid = in.readObject().asInstanceOf[UUID]

        timestamp = in.readObject().asInstanceOf[Long]

        osLb.setString(in.readObject().asInstanceOf[String])
        jvmLb.setString(in.readObject().asInstanceOf[String])
        jvmPidLb.setString(in.readObject().asInstanceOf[String])
        coresLb.setString(in.readObject().asInstanceOf[String])
        maxHeapLb.setString(in.readObject().asInstanceOf[String])
        usedHeapLb.setString(in.readObject().asInstanceOf[String])
        startLb.setString(in.readObject().asInstanceOf[String])
        ipLb.setString(in.readObject().asInstanceOf[String])

        val infos = in.readObject().asInstanceOf[Array[VisorThreadInfo]]
        val deadIds = in.readObject().asInstanceOf[Array[Long]]

        updateTab(infos, deadIds)
    }

    /**
     * Load data from file with version 2.
     *
     * Format:
     *  - Thread dump version.
     *  - Node ID.
     *  - Time stamp.
     *  - OS name
     *  - JVM name.
     *  - JVM PID
     *  - Count of CPUs.
     *  - Max heap.
     *  - Used heap.
     *  - Node start time.
     *  - Node IP address
     *  - Array of [[javax.management.openmbean.CompositeData]] compatible with [[java.lang.management.ThreadInfo]] class.
     *  - Array of deadlocked threads id.
     */
    private[this] def loadV2(in: ObjectInputStream) {
        nid = in.readObject().asInstanceOf[UUID]

        timestamp = in.readObject().asInstanceOf[Long]

        osLb.setString(in.readObject().asInstanceOf[String])
        jvmLb.setString(in.readObject().asInstanceOf[String])
        jvmPidLb.setString(in.readObject().asInstanceOf[String])
        coresLb.setString(in.readObject().asInstanceOf[String])
        maxHeapLb.setString(in.readObject().asInstanceOf[String])
        usedHeapLb.setString(in.readObject().asInstanceOf[String])
        startLb.setString(in.readObject().asInstanceOf[String])
        ipLb.setString(in.readObject().asInstanceOf[String])

        val infos = in.readObject().asInstanceOf[Array[CompositeData]].map(cd => VisorThreadInfoImpl(ThreadInfo.from(cd)))
            .asInstanceOf[Array[VisorThreadInfo]]
        val deadIds = in.readObject().asInstanceOf[Array[Long]]

        updateTab(infos, deadIds)
    }

    /**
     * Load data from file with version 1.
     *
     * Format:
     *  - Array of [[javax.management.openmbean.CompositeData]] compatible with [[java.lang.management.ThreadInfo]] class.
     *  - Array of deadlocked threads id.
     *  - Time stamp.
     *  - Node ID.
     */
    private[this] def loadV1(fileName: String) {
        var fis: FileInputStream = null
        var in: ObjectInputStream = null

        try {
            fis = new FileInputStream(fileName)
            in = new ObjectInputStream(fis)

            in.setObjectInputFilter(VisorNodesThreadDumpTab.SNAPSHOT_FILTER)

            // Show the panel with default title "n/a":
            initEmptyHeader()

            val infos = in.readObject().asInstanceOf[Array[CompositeData]].map(cd => VisorThreadInfoImpl(ThreadInfo.from(cd)))
                .asInstanceOf[Array[VisorThreadInfo]]
            val deadIds = in.readObject().asInstanceOf[Array[Long]]
            val ts = in.readObject().asInstanceOf[Long]
            val id = in.readObject().asInstanceOf[UUID]

            nid = id
            timestamp = ts

            updateTab(infos, deadIds)
        }
        catch {
            case e: Exception =>
                eventQueue(VisorMessageBox.omg(this, "Failed to load thread dump file: " + fileName, e))
        }
        finally {
            if (in != null) U.closeQuiet(in) else U.closeQuiet(fis)
        }
    }

    /**
     * Update tab with data loaded by [[showData()]].
     *
     * @param infos Thread info.
     * @param deadIds Ids of deadlocked threads.
     */
    private[this] def updateTab(infos: Array[VisorThreadInfo], deadIds: Array[Long]) {
        mdl.updateModel(infos, deadIds)

        eventQueue({
            uuidLb.setString(nid.toString.toUpperCase)

            val oldName = label.getName

            label.setName("Thread Dump [%s]: %s".format(nid.toString.take(8).toUpperCase,
                oldName.substring(oldName.lastIndexOf(' ') + 1)))

            date.setYMD(timestamp)
            time.setHMS(timestamp)

            // The model gives no IDs or an empty array when no thread is deadlocked.
            val noDeadlocks = mdl.deadlockedIds.forall(ids => ids == null || ids.isEmpty)

            warnLbl.setText(if (noDeadlocks) "No deadlocks detected" else "Deadlocks are detected!")
            warnLbl.setIcon(if (noDeadlocks) null else VisorImages.icon16("sign_warning"))
        })
    }

    /**
     * Save current data to file.
     */
    private[this] def save() {
        val fc = VisorGuiUtils.fileChooser("Choose File To Save Snapshot", JFileChooser.SAVE_DIALOG, filter = VisorGuiUtils.DUMP_FILES_FILTER)

        // Set default dump file placed inside RenvaNo home folder.
        if (nid != null)
            fc.setSelectedFile(new File(U.getRenvaNoHome, nid.toString.take(8).toUpperCase + "-" +
                new SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date(timestamp)) + ".dump"))

        if (fc.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION) {
            val f = fc.getSelectedFile.getAbsolutePath

            val path = if (f.endsWith(".dump")) f else f + ".dump"

            var fos: FileOutputStream = null
            var out: ObjectOutputStream = null

            try {
                fos = new FileOutputStream(path)
                out = new ObjectOutputStream(fos)

                dumpFile = Some(path)

                out.writeObject(VisorNodesThreadDumpTab.TD_CUR_VERSION)

                out.writeObject(nid)
                out.writeObject(timestamp)

                out.writeObject(osLb.getText)
                out.writeObject(jvmLb.getText)
                out.writeObject(jvmPidLb.getText)
                out.writeObject(coresLb.getText)
                out.writeObject(maxHeapLb.getText)
                out.writeObject(usedHeapLb.getText)
                out.writeObject(startLb.getText)
                out.writeObject(ipLb.getText)

                out.writeObject(mdl.data.toArray)
                // Read back as an array (null when no thread is deadlocked).
                out.writeObject(mdl.deadlockedIds.orNull)
            }
            catch {
                case e: Throwable =>
                    VisorMessageBox.omg(this, "Error saving snapshot file.", e)
            }
            finally {
                if (out != null) out.close() else U.closeQuiet(fos)
            }
        }
    }

    /**
     * Selected table rows listener.
     */
    private[this] def onTableSelectionOrDataChange() {
        var selRows = tbl.getSelectedRows

        selLb.setSelected(selRows.size, emptyAsAll = true)

        txtAreaHili.removeAllHighlights()

        val filterLen = mdl.filterLen

        if (selRows.size == 0) {
            val buf = new ArrayBuffer[Int](mdl.getRowCount)
            (0 until mdl.getRowCount).foreach(buf += _)

            selRows = buf.toArray
        }

        if (selRows.size > 0) {
            val sb = new StringBuilder(512 * selRows.size)

            var offset = 0

            val hiliPositions = ArrayBuffer.empty[Int]

            selRows.foreach(row => {
                val s = mdl.stackTraceAt(row)

                if (filterLen > 0)
                    hiliPositions += (s.toLowerCase.indexOf(mdl.filterText) + offset)

                sb.append(s)

                offset += s.size
            })

            txtArea.setText(sb.toString())

            hiliPositions.foreach(p =>
                txtAreaHili.addHighlight(p, p + filterLen, txtAreaHiLiPainter)
            )

            copyAct.setEnabled(true)
        }
        else {
            txtArea.setText("")

            copyAct.setEnabled(false)
        }

        txtArea.setCaretPosition(0)
    }

    /**
     * Load data into tab.
     */
    private[this] def showData() {
        initHeader()

        VisorGuiUtils.spawn({
            try {
                val dump = VisorGuiModel.cindy.dumpThreads(nid)

                val res = dump._1.filter(_.state != Thread.State.TERMINATED).
                    sortBy(_.state.toString)

                updateTab(res, dump._2)

                VisorLogger.fyi("Visor collected thread dump from: " + VisorLogFormatter.nodeId(nid))

                eventQueue(ovrLoad.hide)
            }
            catch {
                case e: Exception =>
                    eventQueue({
                        val errMsg = "Visor failed to get the thread dump from node: " + nid.toString.toUpperCase

                        ovrLoad.showMessage("Error to get thread dump", errMsg)

                        VisorLogger.omg(errMsg, e)
                    })
            }
        })
    }
}

object VisorNodesThreadDumpTab {
    private val TD_VERSION_2 = 2

    private val TD_VERSION_3 = 3

    /** Current thread dump binary file format. */
    private val TD_CUR_VERSION: Int = TD_VERSION_3

    /** Classes a snapshot holds: those the tab saves, and the thread composites of older snapshots. */
    private val SNAPSHOT_FILTER = ObjectInputFilter.Config.createFilter(
        "java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Boolean;java.lang.Enum;java.lang.Thread$State;" +
        "java.lang.StackTraceElement;java.util.UUID;java.util.TreeMap;javax.management.openmbean.CompositeData;" +
        "javax.management.openmbean.CompositeDataSupport;javax.management.openmbean.CompositeType;" +
        "javax.management.openmbean.OpenType;javax.management.openmbean.SimpleType;javax.management.openmbean.ArrayType;" +
        "org.renvano.visor.gui.model.data.VisorThreadInfo;org.renvano.visor.gui.model.data.VisorThreadLockInfo;" +
        "org.renvano.visor.gui.model.data.VisorThreadMonitorInfo;org.renvano.visor.gui.model.impl.data.VisorThreadInfoImpl;!*")

    /** Number of last thread dump tab. */
    private[this] var tabNum = 0

    /**
     * @return Number for next thread dump tab.
     */
    def nextTabNumber: Int = {
        tabNum += 1

        tabNum
    }

    /**
     * @return File chooser of saved thread dumps.
     */
    private def fileChooser() =
        VisorGuiUtils.fileChooser("Choose File To Load Snapshot", JFileChooser.OPEN_DIALOG,
            Some(new File(U.getRenvaNoHome)), VisorGuiUtils.DUMP_FILES_FILTER)

    /**
     * Chooses saved thread dump and opens it in new tab, or brings to front tab that already shows it.
     *
     * @param owner Owner tabbed pane.
     */
    def load(owner: JTabbedPane) {
        val fc = fileChooser()

        if (fc.showDialog(owner, "Load") == JFileChooser.APPROVE_OPTION) {
            val f = fc.getSelectedFile

            VisorGuiManager.frame.findThreadDumpTabsForFile(f).headOption match {
                case Some(tab) => VisorGuiManager.frame.openTab(tab)

                case None =>
                    val tab = new VisorNodesThreadDumpTab(owner, "Thread Dump: " + nextTabNumber, None,
                        System.currentTimeMillis)

                    VisorGuiManager.frame.openTab(tab)

                    tab.load(f.getAbsolutePath)
            }
        }
    }
}

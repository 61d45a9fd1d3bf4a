package org.renvano.visor.gui.tabs.log

import java.awt.Color
import java.awt.event.{ActionEvent, MouseEvent}
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.regex.Pattern
import javax.swing.{JOptionPane, JPanel, JPopupMenu, JTabbedPane, ToolTipManager}
import javax.swing.text.{DefaultCaret, Segment}

import scala.collection.mutable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.tabs.fsmanager.VisorTextViewTab
import org.renvano.visor.utils.VisorRunnable._

import org.renvano.visor.gui.plaf.VisorTheme
import VisorTheme._
import org.renvano.visor.gui.plaf.VisorPalette._

import VisorLogColorSchemes._

/**
 * Log view tab
 *
 * @param owner Parent tabbed pane.
 * @param name Tab name.
 * @param nid Node ID.
 * @param charset File text encoding charset.
 * @param files Log files (path, size, last modification time).
 * @param tabNum Optional number container that was assigned for this view.
 *      Number will be returned to the pool upon closing this view.
 * @param regex Regular expression if this log view tab is created based on regular expression.
 */
final class VisorLogViewTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    val nid: UUID,
    charset: String,
    val files: Seq[(String, Long, Long)] = Seq.empty,
    tabNum: Option[Int] = None,
    regex: Option[String] = None
) extends VisorTextViewTab {
    /** File separator marker position. */
    protected case class SeparatorPosition(
        line: Int,
        path: String,
        size: Long,
        lastModified: Long
    )

    /** Log file attributes. */
    private case class LogFile(
        path: String,
        size: Long,
        lastModified: Long,
        updated: Boolean,
        tailText: String
    )

    @impl val tooltip = xmlElementToString(
        <html>
            Log Viewer For Node: <b>{nid.toString.toUpperCase}</b><br/>
            {if (regex.isDefined && files.size > 1) {
                <span>Log Files Count: <b>{files.size}</b></span>
            }
            else {
                <span>Log File: <b>{files.head._1}</b></span>
            }}
        </html>
    )

    @impl def icon(): String = "text"

    @impl val prefName = "tabs.logView"

    @impl protected def loadMsg = Seq("Loading Log...", "From remote node.")

    /** Latest log files data. */
    @volatile private[this] var logFiles = files map (f => LogFile(f._1, f._2, -1L, updated = true, tailText = null))

    /**
     * Log file reader task.
     */
    private[this] val pool = Executors.newSingleThreadExecutor()

    /** Whether node left topology. */
    private[this] var isNodeLeft = false

    /** Whether monitoring was active when node left topology. */
    private[this] var nodeLeftResumed = true

    /** Whether log monitoring is active. */
    private[this] var resumed = true

    /** Node ID. */
    private[this] val uuidLb = VisorHeaderLabel("Node ID:", xmlElementToString(
        <html><b>Node ID</b> => %s</html>
    ))

    private[this] val osLb = VisorHeaderLabel("OS Info:", xmlElementToString(
        <html><b>Host OS Description</b> => %s</html>
    ), maxLength = 60)

    /** File text encoding charset. */
    private[this] val fileEncodingLb = VisorHeaderLabel("Encoding:", xmlElementToString(
        <html><b>Text Encoding Of The Log File</b> => %s</html>
    ))

    /** File size. */
    private[this] val fileSizeLb = VisorHeaderLabel("File Size:", xmlElementToString(
        <html><b>Log File Size</b> => %s</html>
    ))

    /** File full name. */
    private[this] val fileNameLb = VisorHeaderLabel("File Name:", xmlElementToString(
        <html><b>Log File Full Name</b> => %s</html>
    ), maxLength = 60)

    /** JVM. */
    private[this] val jvmLb = VisorHeaderLabel("JVM Info:", xmlElementToString(
        <html><b>Host JVM Description</b> => %s</html>
    ), maxLength = 60)

    /** JVM PID. */
    private[this] val jvmPidLb = VisorHeaderLabel("JVM PID:", xmlElementToString(
        <html><b>Node Host JVM Process ID</b> => %s</html>
    ))

    /** IPs. */
    private[this] val ipLb = VisorIPAddressHeaderLabel("IP Address:",
        <html><b>All IP Addresses Node Is Known By:</b>&nbsp;&nbsp;<br/>%s</html>
    )

    /** Started. */
    private[this] val startLb = VisorHeaderLabel("Started:", xmlElementToString(
        <html><b>Node Started At</b> => %s</html>
    ))

    /** Regular expression. */
    private[this] val regexpLb = VisorHeaderLabel("Regex:", xmlElementToString(
        <html><b>Regular Expression:</b> => %s</html>
    ))

    /** Log file count. */
    private[this] val fileCntLb = VisorHeaderLabel("File Count:", xmlElementToString(
        <html><b>Quantity Of Matching Files:</b> => %s</html>
    ))

    uuidLb.setString(nid.toString.toUpperCase)
    fileEncodingLb.setString(charset)
    fileSizeLb.setString("n/a")
    fileNameLb.setString("n/a")

    linesCntLb.setToolTipText(xmlElementToString(
        <html>Current Number Of Lines In The Buffer</html>
    ))
    lastModLb.setToolTipText(xmlElementToString(
        <html><b>Log</b> Last Modification Time</html>
    ))

    /** Painter to highlight waves for exceptions. */
    private[this] var wavePainter = new VisorWaveHighlightPainter(WAVE_COLOR,
        txtArea.getFontMetrics(txtArea.getFont).getMaxAscent)

    /** Positions in text that should draw a separator. */
    protected val separatorPos = mutable.ArrayBuffer.empty[SeparatorPosition]

    private[this] var separatorColor = Color.GREEN

    private[this] var separatorFontColor = DIM_GRAY

    /** Buffer for log exception waves position. */
    protected val wavePos = mutable.ArrayBuffer.empty[(Int, Int)]

    /** Pattern for log exception waves search. */
    private[this] val wavePtrn = Pattern.compile("\\b\\w*(Exception|Error)|ThreadDeath")

    txtArea.getCaret.asInstanceOf[DefaultCaret].setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

    // Register it in Swing tooltip manager.
    ToolTipManager.sharedInstance.registerComponent(txtArea)

    changeColorScheme(DEFAULT)

    /** Suspend/resume tab processing log. */
    private[this] val suspendResumeAct = VisorAction(
        "Suspend",
        xmlElementToString(
            <html><b>Suspend</b> Log Monitoring</html>
        ),
        "console_pause",
        body = (e: ActionEvent) => {
            toggleSuspend()
        }
    )

    initHeader()

    /**
     * Toggle suspend/resume flag.
     */
    private[this] def toggleSuspend() {
        resumed = !resumed

        suspendResumeAct.setName(if (resumed) "Suspend" else "Resume")
        suspendResumeAct.setTooltip(if (resumed)
            xmlElementToString(
                <html><b>Suspend</b> Log Monitoring</html>
            )
        else
            xmlElementToString(
                <html>
                    <b>Resume</b> Log Monitoring<br/>
                    During next refresh it will also add all log lines<br/>
                    which appeared in log since monitoring was suspended
                </html>
            )
        )
        suspendResumeAct.setIcon(if (resumed) "console_pause" else "console_run")
    }

    private[this] val multipleFiles = files.size > 1

    private[this] val rightTopLb = if (multipleFiles) regexpLb else fileEncodingLb

    private[this] val rightMiddleLb = if (multipleFiles) fileCntLb else fileSizeLb

    regex match {
        case Some(p) =>
            regexpLb.setString(if (p.length > 50) p.take(46) + " ..." else p)
            regexpLb.setToolTipByTemplate(p)
            fileCntLb.setNumber(files.size)
        case None =>
    }

    makeLayout()

    // Load log async.
    updateTabAsync()

    // Refresh on topology changes.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())

    /**
     * Returns tooltip for given offset
     *
     * @param off Offset for calculating a tooltip (if any).
     */
    @impl protected def tooltipText(off: Int): String = {
        separatorPos.reverse.find(s => txtArea.getLineStartOffset(s.line) <= off) match {
            case Some(s) => s.path
            case None => null
        }
    }

    /**
     * @param s Color scheme.
     */
    override protected def changeColorScheme(s: VisorLogColorScheme) {
        super.changeColorScheme(s)

        separatorFontColor = s.foreground
        separatorColor = s.separator

        highlight()
    }

    /**
     * Shared font changed callback
     */
    override protected def fontChanged() {
        super.fontChanged()

        wavePainter = new VisorWaveHighlightPainter(
            WAVE_COLOR,
            txtArea.getFontMetrics(txtArea.getFont).getMaxAscent)

        highlight()
    }

    /**
     * Scroll to visible given offset.
     *
     * @param end End offset.
     */
    private[this] def scrollToVisible(end: Int) {
        txtArea.scrollRectToVisible(txtArea.modelToView(end))
    }

    @impl protected def showTextPopup(e: MouseEvent) {
        if (e.isPopupTrigger)
            VisorGuiUtils.populatePopup(
                new JPopupMenu(),
                Seq(
                    prevAct,
                    nextAct,
                    null,
                    clearAct,
                    suspendResumeAct,
                    downloadAct,
                    null,
                    cpAct,
                    exportAct,
                    null,
                    VisorGuiUtils.copyAction(txtArea),
                    VisorGuiUtils.selectAllAction(txtArea)
                )
            ).show(e.getComponent, e.getX, e.getY)
    }

    @impl protected def headerPanel(): JPanel = {
        fileNameLb.setVisible(!multipleFiles)
        fileNameLb.nameLabel.setVisible(!multipleFiles)

        new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[]2[]")
            .add(VisorStyledLabel(VisorImages.icon48("text")), "spany 3, top")
            .add(uuidLb.nameLabel)
            .add(uuidLb)
            .add(jvmPidLb.nameLabel)
            .add(jvmPidLb)
            .add(rightTopLb.nameLabel)
            .add(rightTopLb)
            .add(ipLb.nameLabel)
            .add(ipLb)
            .add(startLb.nameLabel)
            .add(startLb)
            .add(rightMiddleLb.nameLabel)
            .add(rightMiddleLb)
            .add(jvmLb.nameLabel)
            .add(jvmLb)
            .add(osLb.nameLabel)
            .add(osLb)
            .add(fileNameLb.nameLabel)
            .add(fileNameLb)
            .add(tabActionsButtons, "east")
            .container
    }

    @impl protected def loadPanel(): JPanel = {
        val suspendResumeBtn = VisorButton(suspendResumeAct)

        val sz = suspendResumeBtn.getPreferredSize

        suspendResumeBtn.setPreferredSize(sz)
        suspendResumeBtn.setMinimumSize(sz)
        suspendResumeBtn.setMaximumSize(sz)

        VisorMigLayoutHelper(new JPanel, "ins 0", "[][][]15[]5[]5[]15[]5[]15[]5[]")
            .add(lclLogBufSpin.nameLabel)
            .add(lclLogBufSpin)
            .add(VisorStyledLabel("kb"))
            .add(VisorButton(clearAct))
            .add(suspendResumeBtn)
            .add(VisorButton(downloadAct))
            .add(colorSchemeCb.nameLabel)
            .add(colorSchemeCb)
            .add(VisorButton(cpAct))
            .add(VisorButton(exportAct))
            .container
    }

    @impl protected def textPanel(): JPanel =
        VisorMigLayoutHelper(new JPanel, "ins 0, wrap, hidemode 3", "[fill, grow]", "[fill, grow][]")
            .add(ovrMsg.layered)
            .add(statusLb, "span")
            .container

    /**
     * Fills header labels with node information.
     */
    private[this] def initHeader() {
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None =>
                osLb.setString("n/a")
                ipLb.setString("n/a")
                jvmPidLb.setString("n/a")
                startLb.setString("n/a")

            case Some(node) =>
                val st = node.startTime

                startLb.setString(VisorFormat.ymdhms(st), VisorFormat.ymdhmsz(st))
                osLb.setString(node.os)

                try
                    jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
                catch {
                    case ignored: Exception => jvmLb.setString("n/a")
                }

                ipLb.setAddresses(node.addresses)
                jvmPidLb.setString(node.attributes.getOrElse("org.renvano.jvm.pid", "n/a").toString)

                VisorGuiUtils.spawn({
                    val hostName = VisorModelUtils.resolveNodeHostName(node)

                    if (hostName.resolved)
                        VisorGuiUtils.eventQueue {
                            ipLb.setAddresses(node.addresses, hostName.name)
                        }
                })
        }
    }

    override protected def clear() {
        super.clear()

        // Clear waves and separators position buffers.
        separatorPos.clear()
        wavePos.clear()
    }

    private[this] def updateUI() {
        if (!label.isEnabled) {
            initHeader()

            suspendResumeAct.setEnabled(true)
            downloadAct.setEnabled(true)

            isNodeLeft = false

            label.setEnabled(true)
        }

        if (resumed)
            loadLogAsync()
    }

    private[this] def fileName(f: String) = new File(f).getName

    @impl protected def fileSize() = logFiles.foldLeft(0L)((sum, f) => sum + f.size)

    /**
     * Asynchronous load log file.
     */
    private[this] def loadLogAsync() {
        val bufSize = lclLogBufSpin.getValue.asInstanceOf[Int] * 1024

        if (!pool.isShutdown) {
            pool.submit(toVisorRunnable(() => {
                var availableBuf = bufSize
                var c = logFiles.size

                logFiles = logFiles.sortBy(_.size).map(f => {
                    val quota = availableBuf / c

                    c -= 1

                    VisorGuiModel.cindy.fileTail(nid, f.path, quota, f.lastModified) match {
                        // Do not update file on error.
                        case Left(_) =>
                            LogFile(f.path, f.size, -1L, updated = -1L != f.lastModified, null)

                        case Right(block) =>
                            val s =
                                if (block.zipped) {
                                    val data = new Array[Byte]((block.size - block.offset).toInt)

                                    val cnt = VisorSearchUtils.unzipBytes(block.data, data)

                                    availableBuf -= cnt

                                    new String(data, 0, cnt, charset)
                                }
                                else {
                                    availableBuf -= block.data.length

                                    new String(block.data, charset)
                                }

                            LogFile(
                                block.path,
                                block.size,
                                block.lastModified,
                                block.lastModified > f.lastModified || block.size != f.size,
                                s)
                    }
                })

                val curFiles = logFiles

                curFiles.find(f => f.updated || cleared) match {
                    case Some(l) =>
                        eventQueue {
                            clear()

                            ovrMsg.showIcon()

                            val loadedFiles = curFiles.filterNot(_.tailText == null)
                            val failedFiles = curFiles.filter(_.tailText == null)

                            if (loadedFiles.size == 1) {
                                fileNameLb.setString(shorten(fileName(l.path), 50), l.path)

                                fileSizeLb.setMemory(l.size)
                            }

                            loadedFiles.foreach(appendLogTail(_))

                            val warning = failedFiles.size > 0
                            val error = failedFiles.size == files.size

                            searchTf.setEnabled(!error)

                            if (loadedFiles.size > 0) {
                                lastModLb.setStyledText(makeStyledLastModified(loadedFiles.map(_.lastModified).max))

                                // Search after log loaded.
                                search()

                                // Scroll to bottom or to the current highlight.
                                if (curHiLiPos == null)
                                    scrollToVisible(txtArea.getLineStartOffset(txtArea.getLineCount - 1))
                                else
                                    scrollToVisible(curHiLiPos.start, curHiLiPos.end)
                            }

                            if (warning)
                                if (error)
                                    ovrMsg.messages = Seq("Log File(s) Not Found During Load", "No log to show...")
                                else {
                                    statusLb.setPlainText("Count of remote files not accessible anymore: " + failedFiles.size)
                                    statusLb.setIcon(VisorImages.icon16("sign_warning"))

                                    statusLb.setVisible(true)
                                }

                            clearAct.setEnabled(!error)
                            downloadAct.setEnabled(!error)
                            cpAct.setEnabled(!error)
                            exportAct.setEnabled(!error)
                            ovrMsg.showMessage(error)
                            statusLb.setVisible(warning)
                        }
                    case None => // No-op.
                }

                cleared = false
            }))
        }
    }

    /**
     * Search log lines.
     */
    protected def search() {
        // Search needed text in log.
        search(searchTf.getText)

        // Search exceptions.
        searchException()

        // HiLight all found items.
        highlight()
    }

    /**
     * @param text Add text to text area.
     */
    @impl protected def updateText(text: String) {
        txtArea.append(text)
    }

    /**
     * Update log file async.
     *
     * @param off Offset to start load with.
     */
    @impl protected def loadAsync(off: Long) {
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case Some(_) =>
                eventQueue {
                    if (isNodeLeft && nodeLeftResumed) toggleSuspend()

                    updateUI()
                }

            case None if !isNodeLeft =>
                eventQueue {
                    onNodeLeft()
                }

            case _ =>
        }
    }

    /**
     * Appends log file tail to text area.
     *
     * @param l File content object.
     */
    private[this] def appendLogTail(l: LogFile) {
        if (logFiles.size > 1) {
            addFileSeparator(l)

            val ls = sys.props("line.separator")

            if (!l.tailText.startsWith(ls))
                txtArea.append(ls)
        }

        updateText(l.tailText)

        linesCntLb.setStyledText(makeStyledLinesCnt(txtArea.getLineCount))
    }

    override def refreshTab() {
        loadLogAsync()
    }

    /**
     * Download log file.
     */
    @impl protected def download() {
        val forSelection = logFiles.
            filter(_.size > 0).
            map(f => (f.path, f.size, f.lastModified))

        if (forSelection.size > 1) {
            val dlg = VisorLogFilesDownloadDialog.openFor(win, forSelection)

            if (dlg.status == JOptionPane.OK_OPTION)
                VisorSearchUtils.download(win, nid, dlg.selectedFiles(), dlg.blockSize())
        }
        else {
            VisorSearchUtils.download(win, nid, forSelection)
        }
    }

    /**
     * Callback on node left topology.
     */
    private def onNodeLeft() {
        isNodeLeft = true

        label.setEnabled(false)

        // Disable load possibility for disconnected node.
        suspendResumeAct.setEnabled(false)
        downloadAct.setEnabled(false)

        osLb.setString("n/a")
        osLb.setIcon(null)
        jvmLb.setString("n/a")
        ipLb.setString("n/a")
        jvmPidLb.setString("n/a")
        startLb.setString("n/a")

        nodeLeftResumed = resumed

        if (resumed) toggleSuspend()
    }

    /**
     * Add file separator.
     *
     * @param l Log file.
     */
    private[this] def addFileSeparator(l: LogFile) {
        if (separatorPos.isEmpty || l.path != separatorPos.last.path) {
            val lastElement = txtArea.getLineCount - 1

            separatorPos += SeparatorPosition(lastElement, l.path, l.size, l.lastModified)
        }
    }

    /**
     * Search exceptions for highlighting.
     */
    private[this] def searchException() {
        val doc = txtArea.getDocument
        val root = doc.getDefaultRootElement
        val line = new Segment

        for (i <- 0 until root.getElementCount) {
            val lineElem = root.getElement(i)
            val start = lineElem.getStartOffset

            doc.getText(start, lineElem.getEndOffset - start - 1, line)

            val matcher = wavePtrn.matcher(line)

            while (matcher.find)
                wavePos += (start + matcher.start -> (start + matcher.end))
        }
    }

    /**
     * HiLights substring on log.
     */
    override protected def highlight() {
        super.highlight()

        // Draw wave highlights.
        for (p <- wavePos)
            txtAreaHiLi.addHighlight(p._1, p._2, wavePainter)

        // Draw separators highlights.
        for (s <- separatorPos) {
            val painter = new VisorSeparatorHighlightPainter(
                separatorColor,
                separatorFontColor,
                txtArea.getFont,
                "%s [%s, %s]".format(s.path, VisorFormat.memory(s.size, 2), VisorFormat.ymdhms(s.lastModified))
            )

            txtAreaHiLi.addHighlight(txtArea.getLineStartOffset(s.line), txtArea.getLineEndOffset(s.line), painter)
        }
    }

    override def onClosed() {
        super.onClosed()

        // Return tab number to the pool.
        tabNum.foreach(num => VisorGuiFrame.releaseLogTabNumber(num))

        if (!pool.isShutdown)
            pool.shutdownNow()
    }
}

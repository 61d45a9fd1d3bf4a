package org.renvano.visor.gui.tabs.log

import com.jidesoft.swing.JideScrollPane
import java.awt.{Color, Point}
import java.awt.event.{ActionEvent, ActionListener, InputEvent, ItemEvent, ItemListener, KeyEvent, MouseAdapter, MouseEvent}
import java.io.FileWriter
import java.net.{InetAddress, InetSocketAddress}
import java.util.UUID
import java.util.concurrent.Executors
import java.util.regex.Pattern
import javax.swing._
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.text.{DefaultCaret, DefaultHighlighter, Segment}
import org.renvano.grid.{GridException, GridInterruptedException}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.{VisorFileBlock, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import org.renvano.visor.utils.{VisorDebug, VisorRunnable}
import scala.collection.mutable.{HashMap, ArrayBuffer}
import scala.util.control.Breaks._

/**
 * ==Overview==
 * Visor Log View tab implementation.
 *
 * ==Usage==
 * Just create an instance of this tab and put it in a tabbed pane with
 * attached listener on tab close operation that should unregister created
 * tab with [[org.renvano.visor.gui.model.VisorGuiModel]] as Cindy-j update listener.
 *
 * @param owner Owner tabbed pane.
 * @param name Tab name.
 * @param nid Node ID.
 * @param folder Folder name.
 * @param relativePath Log file path relative to log folder.
 * @param isRegex Whether or path should be considered as regular expression.
 * @param charset Character set name.
 * @param initFileSize Initial file size.
 */
final class VisorLogViewTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    nid: UUID,
    folder: String,
    relativePath: String,
    isRegex: Boolean,
    charset: String,
    initFileSize: Long
    ) extends VisorDockableTab {
    /** ${@inheritdoc} */
    @impl val label = new VisorTabComponent(this, name, "text", enable = true)

    /** ${@inheritdoc} */
    @impl val tooltip =
        xmlElementToString(<html>Log Viewer For Node: <b>{nid.toString.toUpperCase}</b></html>)

    /** ${@inheritdoc} */
    @impl val prefName = "tabs.logView"

    /** Minimum length of search string. */
    private[this] final val MIN_CHARS_TO_SEARCH: Int = 3

    private[this] final val pool = Executors.newSingleThreadExecutor()

    private[this] var isNodeLeft = false
    private[this] var suspended = false
    private[this] var bufSize = VisorPreferences.getLogBuffer

    @volatile private[this] var lastModified = -1L

    @volatile private[this] var lastPos = math.max(0L, initFileSize - VisorPreferences.getLogBuffer * 1024L)

    private[this] val lastPosMap = new HashMap[String, Long]

    @volatile private[this] var matchingFiles = Seq.empty[(String, Long)]
    @volatile private[this] var curMatchingFile = (null.asInstanceOf[String], -1L)

    @volatile private[this] var curFileSize = -1L
    @volatile private[this] var curFilePath = ""

    private[this] val uuidLb = VisorHeaderLabel("Node ID:",
        xmlElementToString(<html><b>Node ID</b> => %s</html>))

    private[this] val osLb = VisorHeaderLabel("OS Info:",
        xmlElementToString(<html><b>Host OS Description</b> => %s</html>), 60)

    private[this] val fileEncodingLb = VisorHeaderLabel("Encoding:",
        xmlElementToString(<html><b>Text Encoding Of The Log File</b> => %s</html>))

    private[this] val fileSizeLb = VisorHeaderLabel("File Size:",
        xmlElementToString(<html><b>Log File Size</b> => %s</html>))

    private[this] val fileNameLb = VisorHeaderLabel("File name:",
        xmlElementToString(<html><b>Log File Full Name</b> => %s</html>), 60)

    private[this] val jvmLb = VisorHeaderLabel("JVM Info:",
        xmlElementToString(<html><b>Host JVM Description</b> => %s</html>), 60)

    private[this] val ipLb = VisorHeaderLabel("IP Address:",
        xmlElementToString(<html><b>Host IP Address</b> => %s</html>))

    private[this] val startLb = VisorHeaderLabel("Node Start:",
        xmlElementToString(<html><b>Node Started At</b> => %s</html>))

    private[this] val hostLb = VisorHeaderLabel("Host Name:",
        xmlElementToString(<html><b>Host Name</b> => %s</html>), 60)

    private[this] val linesCntLb = VisorStyledLabel(makeStyledLinesCnt(0))

    private[this] val lastModLb = VisorStyledLabel(makeStyledLastModified(-1L))

    private[this] val searchResLb = VisorStyledLabel(makeStyledSearchRes(0))

    private[this] val statusLb = VisorStyledLabel("")

    private[this] var statusWarn = false

    uuidLb.setString(nid.toString.toUpperCase)
    fileEncodingLb.setString(charset)
    fileSizeLb.setString("n/a")
    fileNameLb.setString("n/a")

    linesCntLb.setToolTipText(
        xmlElementToString(<html>Current Number Of Lines In The Buffer</html>))

    lastModLb.setToolTipText(
        xmlElementToString(<html><b>Log</b> Last Modification Time</html>))

    // Log content area, tooltip shows the file a line came from.
    private[this] val txtArea = new VisorTextArea() {
        override def getToolTipText(event: MouseEvent) = {
            if (separatorPos.nonEmpty) {
                val pos = viewToModel(new Point(0, event.getY.toInt))

                var txt = curFilePath

                if (curFileSize == 0)
                    txt = separatorPos(separatorPos.size - 1)._2

                if (pos <= separatorPos.last._1) {
                    txt = separatorPos.head._2

                    var prev = separatorPos.head._1

                    var i = 1

                    breakable(
                        while (i < separatorPos.size) {
                            val sep = separatorPos(i)

                            if (pos > prev && pos <= sep._1) {
                                txt = sep._2

                                break()
                            }

                            prev = sep._1

                            i += 1
                        }
                    )
                }

                txt
            }
            else
                null
        }
    }

    ToolTipManager.sharedInstance().registerComponent(txtArea)

    private[this] val txtAreaHiLi = new DefaultHighlighter()

    private[this] val searchPainter = new VisorBorderHighlightPainter(
        VisorTheme.FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR, Some(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR))

    private[this] val cursorPainter = new VisorBorderHighlightPainter(
        VisorTheme.CURSOR_SEARCH_BORDER_COLOR, Some(VisorTheme.CURSOR_SEARCH_BG))

    private[this] var curHiLi: Object = null
    private[this] var curHiLiPos = -1

    // Information for highlights in text area.
    private[this] var searchPos = ArrayBuffer.empty[Int]
    private[this] var separatorPos = ArrayBuffer.empty[(Int, String)]
    private[this] var wavePos = ArrayBuffer.empty[(Int, Int)]

    // This should be the length of last valid search string.
    // It will NOT change when user keeps typing non-matching substring.
    private[this] var lastValidSearchStrLen = 0

    // Set highlighting for found substrings and text area.
    txtAreaHiLi.setDrawsLayeredHighlights(false)

    txtArea.setHighlighter(txtAreaHiLi)
    txtArea.setEditable(false)
    txtArea.setLineWrap(false)

    txtArea.setFont(VisorPreferences.getLogFont)

    VisorPreferences.register(this, Set("logTab.font"), (s: String) => {
        txtArea.setFont(VisorPreferences.getLogFont)
    })

    // Set highlight painters for wave effect.
    private[this] val wavePainter = new VisorWaveHighlightPainter(
        VisorTheme.WAVE_COLOR,
        txtArea.getFontMetrics(txtArea.getFont).getMaxAscent
    )

    private[this] val sepPainter = new VisorSeparatorHighlightPainter(
        Color.GREEN,
        txtArea.getFontMetrics(txtArea.getFont).getHeight
    )

    private[this] val wavePtrn = Pattern.compile("""\b\w*(Exception|Error)|ThreadDeath""")

    // Tell text area to not auto-scroll.
    txtArea.getCaret.asInstanceOf[DefaultCaret].setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

    // Set default color scheme.
    updateColorScheme(VisorLogColorSchemes.DEFAULT)

    private[this] val searchTf = new VisorSearchTextField

    // Add real-time search listener.
    searchTf.getDocument.addDocumentListener(new DocumentListener() {
        def changedUpdate(p1: DocumentEvent) {}
        def removeUpdate(p1: DocumentEvent) {
            updateSearchHighlights(
                if (searchTf.getText.length >= MIN_CHARS_TO_SEARCH)
                    searchTf.getText.toLowerCase
                else
                    ""
            )
        }
        def insertUpdate(p1: DocumentEvent) {
            updateSearchHighlights(
                if (searchTf.getText.length >= MIN_CHARS_TO_SEARCH)
                    searchTf.getText.toLowerCase
                else
                    ""
            )
        }
    })

    // Add scroll to search text.
    searchTf.addActionListener(new ActionListener() {
        override def actionPerformed(p1: ActionEvent) {
            if (curHiLi != null && searchTf.getText.length >= MIN_CHARS_TO_SEARCH) {
                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length)
            }
        }
    })

    private[this] val scroll = new JideScrollPane(txtArea)

    scroll.setBorder(VisorTheme.TEXT_AREA_BORDER)

    private[this] val ovrMsg = VisorOverlayBusyMessage(scroll,
        "Loading Log...", "From remote node.")

    ovrMsg.showIcon()

    private[this] val clearAct: VisorAction = VisorAction(
        "Clear",
        xmlElementToString(<html><b>Clear</b> Log Buffer</html>),
        body = _ => clear()
    )

    private[this] val suspendResumeAct: VisorAction = VisorAction(
        "Suspend",
        xmlElementToString(<html><b>Suspend</b> Log Monitoring</html>),
        "console_pause",
        body = _ => toggleSuspend()
    )

    private[this] val nextAct = VisorAction("Next",
        xmlElementToString(<html><b>Next</b> Occurrence (F3)</html>),
        "arrow2_down_blue",
        hideActionText = true,
        body = _ => next()
    )

    private[this] val prevAct = VisorAction("Previous",
        xmlElementToString(<html><b>Previous</b> Occurrence (Shift+F3)</html>),
        "arrow2_up_blue",
        hideActionText = true,
        body = _ => previous()
    )

    private[this] val downloadAct = VisorAction("Download",
        xmlElementToString(<html><b>Download</b> File From Remote Node To Local Disk</html>),
        "download",
        body = _ => VisorSearchUtils.download(nid, curFilePath, win)
    )

    private[this] val colorSchemeCb = VisorValueComboBox[VisorLogColorScheme](
        "",
        xmlElementToString(<html>Choose <b>Color Scheme</b></html>),
        VisorLogColorSchemes.ALL,
        Some(VisorLogColorSchemes.DEFAULT)
    )

    colorSchemeCb.nameLabel.setIcon(VisorImages.icon16("palette_text"))

    colorSchemeCb.addItemListener(new ItemListener() {
        override def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED)
                updateColorScheme(colorSchemeCb.getSelectedItem.asInstanceOf[VisorLogColorScheme])
        }
    })

    // Add F3 / Shift-F3 handlers.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "nextAct")
    getActionMap.put("nextAct", nextAct)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), "prevAct")
    getActionMap.put("prevAct", prevAct)

    private[this] val copyAct = VisorAction("Copy All",
        xmlElementToString(<html><b>Copy</b> Selected Text Or Whole Buffer To Clipboard</html>),
        "clipboard_add",
        hideActionText = true,
        body = _ => copyToClipboard(txtArea)
    )

    // Start out with disabled buttons.
    downloadAct.setEnabled(false)
    prevAct.setEnabled(false)
    nextAct.setEnabled(false)

    private[this] val exportAct = VisorAction("Export",
        xmlElementToString(<html><b>Export</b> Buffer Content To Local File</html>),
        "export",
        hideActionText = true,
        body = _ => export()
    )

    private[this] val lclLogBufSpin = VisorValueSpinner(
        "Buffer:",
        xmlElementToString(<html>
            <b>Buffer Size</b> In Kilobytes For <b>Current</b> Log<br/><br/>
            Minimum size is {VisorFormat.number(500)}kb, maximum is {VisorFormat.number(5000)}kb.<br/>
            To change it <b>globally</b> open Preferences/Log
        </html>),
        VisorPreferences.getLogBuffer,
        500,
        5000,
        100,
        4
    )

    // Popup menu.
    txtArea.addMouseListener(new MouseAdapter {
        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger) {
                VisorGuiUtils.populatePopup(new JPopupMenu, Seq(
                    prevAct,
                    nextAct,
                    null,
                    clearAct,
                    suspendResumeAct,
                    downloadAct,
                    null,
                    copyAct,
                    exportAct,
                    null,
                    copyAction(txtArea),
                    selectAllAction(txtArea))).show(e.getComponent, e.getX, e.getY)
            }
            else {
                txtArea.getCaret.setSelectionVisible(true)
            }
        }

        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }
    })

    // Fill header labels.
    initHeader()

    // Layout tab.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[][fill,grow][]")
        .add(
            new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[]2[]")
                .add(VisorStyledLabel(VisorImages.icon48("text")), "spany 3, top")
                .add(uuidLb.nameLabel)
                .add(uuidLb)
                .add(ipLb.nameLabel)
                .add(ipLb)
                .add(fileEncodingLb.nameLabel)
                .add(fileEncodingLb)
                .add(startLb.nameLabel)
                .add(startLb)
                .add(hostLb.nameLabel)
                .add(hostLb)
                .add(fileSizeLb.nameLabel)
                .add(fileSizeLb)
                .add(jvmLb.nameLabel)
                .add(jvmLb)
                .add(osLb.nameLabel)
                .add(osLb)
                .add(fileNameLb.nameLabel)
                .add(fileNameLb)
                .add(tabActionsButtons, "east")
                .container
        )
        .add(topPanel)
        .add(ovrMsg.layered)
        .add(statusLb)

    // Load initial log content when tab is added.
    loadInitialContent()

    /**
     * Scroll to specified visible range.
     *
     * @param start Start position
     * @param end End position.
     */
    private[this] def scrollToVisible(start: Int, end: Int) {
        txtArea.scrollRectToVisible(
            txtArea.modelToView(math.max(0, start - 1)).union(
                txtArea.modelToView(math.min(end + 1, txtArea.getDocument.getLength - 1))
            )
        )
    }

    /**
     * Scroll to specified visible position.
     *
     * @param end Position.
     */
    private[this] def scrollToVisible(end: Int) {
        txtArea.scrollRectToVisible(txtArea.modelToView(end))
    }

    /**
     * @param s Color scheme to update log tab with.
     */
    private[this] def updateColorScheme(s: VisorLogColorScheme) {
        txtArea.setBackground(s.background)
        txtArea.setForeground(s.foreground)
        txtArea.setSelectionColor(s.selectionBackground)
        txtArea.setSelectedTextColor(s.selectionForeground)

        searchPainter.borderColor(s.searchBorder)
        searchPainter.background(Some(s.search))

        cursorPainter.borderColor(s.searchCursorBorder)
        cursorPainter.background(Some(s.searchCursor))

        sepPainter.separatorColor(s.separator)
    }

    /**
     * @param cnt Current lines count.
     */
    private[this] def makeStyledLinesCnt(cnt: Int) = "Lines: {" + cnt + ":b}"

    /**
     * @param cnt Current number of search results.
     */
    private[this] def makeStyledSearchRes(cnt: Int) = "Found: {" + cnt + ":b}"

    /**
     * @param time Last modification time.
     */
    private[this] def makeStyledLastModified(time: Long) = "Modified: {" +
        (if (time > 0) VisorFormat.mdhms(time).replace(":", "\\:") else "n/a") + ":b}"

    /**
     * @return Top panel
     */
    private[this] def topPanel: JPanel = {
        val searchLb = VisorStyledLabel(VisorImages.icon16("find"))

        val searchTip =
            <html>
                Dynamically <b>Highlight</b> Matching Text (At Least {MIN_CHARS_TO_SEARCH} Symbols)<br/><br/>
                Press <b>Enter</b> to scroll to matching text<br/>
                Press <b>Escape</b> to clear
            </html>

        searchLb.setToolTipText(xmlElementToString(searchTip))
        searchTf.setToolTipText(xmlElementToString(searchTip))

        val suspendResumeBtn = VisorButton(suspendResumeAct)

        val sz = suspendResumeBtn.getPreferredSize

        suspendResumeBtn.setPreferredSize(sz)
        suspendResumeBtn.setMinimumSize(sz)
        suspendResumeBtn.setMaximumSize(sz)

        VisorMigLayoutHelper(new JPanel, "ins 0",
            "[]15[]15[]5[]5[]5[]5[]push[][][]15[]5[]5[]15[]5[]15[]5[]")
            .add(linesCntLb)
            .add(lastModLb)
            .add(searchLb)
            .add(searchTf)
            .add(VisorButton(prevAct, 3))
            .add(VisorButton(nextAct, 3))
            .add(searchResLb)
            .add(lclLogBufSpin.nameLabel)
            .add(lclLogBufSpin)
            .add(VisorStyledLabel("kb"))
            .add(VisorButton(clearAct))
            .add(suspendResumeBtn)
            .add(VisorButton(downloadAct))
            .add(colorSchemeCb.nameLabel)
            .add(colorSchemeCb)
            .add(VisorButton(copyAct))
            .add(VisorButton(exportAct))
            .container
    }

    /**
     * Initializes header labels.
     */
    private[this] def initHeader() {
        cindy.nodesById.get(nid) match {
            case None =>
                osLb.setString("n/a")
                ipLb.setString("n/a")
                hostLb.setString("n/a")
                startLb.setString("n/a")

            case Some(node) =>
                val st = node.startTime

                startLb.setString(VisorFormat.ymdhms(st), VisorFormat.ymdhmsz(st))

                osLb.setString(node.os)

                try
                    jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
                catch {
                    case e: Throwable => jvmLb.setString("n/a")
                }

                ipLb.setString(node.ipCanonical)

                hostLb.setPlainText("Resolving...")

                (new SwingWorker[String, Void]() {
                    @impl def doInBackground: String = {
                        tryResolveHostName(node.ipCanonical)
                    }

                    override def done() {
                        hostLb.setString(get())
                    }

                    private[this] def tryResolveHostName(ip: String): String = {
                        try
                            new InetSocketAddress(InetAddress.getByName(ip), 1234).getAddress.getCanonicalHostName
                        catch {
                            case ignored: Throwable => "<n/a>"
                        }
                    }
                }).execute()
        }
    }

    /**
     * Updates UI after topology refresh.
     */
    @impl protected def updateTab() {
        if (!isNodeLeft) {
            if (cindy.isConnected) {
                val node = cindy.nodesById.get(nid)

                if (node.isEmpty)
                    VisorGuiUtils.eventQueue(onNodeLeft())
                else
                    VisorGuiUtils.eventQueue(updateUI(node.get))
            }
            else
                VisorGuiUtils.eventQueue(disableTab())
        }
    }

    /**
     * Updates tab with new node.
     *
     * @param node Visor node for this tab.
     */
    private[this] def updateUI(node: VisorNode) {
        if (label.isEnabled) {
            if (!suspended) loadLogAsync(first = false)
        }
        else {
            initHeader()

            suspendResumeAct.setEnabled(true)

            updateDownloadAction()

            label.setEnabled(true)
        }
    }

    private[this] def updateDownloadAction() {
        downloadAct.setEnabled(curFileSize > 0 && !statusWarn)
    }

    /**
     * Loads initial content from remote log file.
     */
    private[this] def loadInitialContent() {
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            // Calculate initial lastPos if this is regex.
            if (isRegex) {
                val filesOpt =
                    try
                        Some(cindy.latestTextFiles(nid, folder, relativePath, lclLogBufSpin.getValue.asInstanceOf[Int] * 1024L))
                    catch {
                        case e: GridException =>
                            VisorDebug.printStackTrace(e)

                            None
                    }

                if (filesOpt.isDefined) {
                    val files = filesOpt.get

                    matchingFiles = files.filter(f => f == files.head || f._2 > 0)

                    // Start with default lastPos.
                    lastPos = VisorPreferences.getLogBuffer * 1024L

                    matchingFiles.foreach(f => {
                        // Reduce by files size to read them fully.
                        if (f != matchingFiles.last)
                            lastPos -= f._2
                    })

                    lastPos = math.max(0L, lastPos)
                }
                else {
                    eventQueue(updateOverlayMessage(true))

                    lastPos = 0L
                }
            }

            loadLogAsync(first = true)

            // Register as cindy-j model observer to handle topology changes.
            cindy.register(
                this,
                VisorUpdateSource.TOPOLOGY,
                reason => updateTabAsync()
            )
        }))
    }

    /**
     * @param f File name to strip out.
     */
    private[this] def fileName(f: String) =
        f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)

    /**
     * Loads log.
     *
     * @param first First load flag.
     */
    private[this] def loadLogAsync(first: Boolean) {
        if (!pool.isShutdown) {
            pool.submit(VisorRunnable.toVisorRunnable(() => loadLog(first)))
        }
    }

    /**
     * Loads log.
     *
     * @param first First load flag.
     */
    private[this] def loadLog(first: Boolean) {
        try {
            // Buffer size in kilobytes.
            val newBufSize = lclLogBufSpin.getValue.asInstanceOf[Int]

            if (newBufSize != bufSize && (curFileSize > newBufSize * 1024L || curFileSize > bufSize * 1024L)) {
                // Reset last modified date to load log from the
                // beginning to fill up the new buffer size.
                lastModified = -1L
            }

            bufSize = newBufSize

            var movingToNextFile = false
            var movingToNewFile = false

            var prevFilePath: String = null

            var proceed = true

            // Next file for reading (if this is a multi-file log)
            if (isRegex) {
                if (matchingFiles.size <= 1) {
                    // Need to check whether log file changed.
                    val fileOpt =
                        try
                            cindy.latestTextFile(nid, folder, relativePath)
                        catch {
                            case e: GridException =>
                                VisorDebug.printStackTrace(e)

                                None
                        }

                    if (fileOpt.isDefined) {
                        val file = fileOpt.get

                        if (file._1 != curMatchingFile._1) {
                            movingToNewFile = true

                            // Force lastModified.
                            lastModified = -1L

                            // Save last position for previous file.
                            lastPosMap.put(curMatchingFile._1, lastPos)

                            prevFilePath = curMatchingFile._1

                            lastPos = lastPosMap.getOrElse(file._1, 0L)
                        }

                        curMatchingFile = file
                    }
                    else {
                        eventQueue {
                            if (first)
                                updateOverlayMessage(missingInitFile = true)
                            else {
                                statusLb.setPlainText(
                                    "Can not find anymore any remote file for the specified regular expression."
                                )
                                statusLb.setIcon(VisorImages.icon16("sign_warning"))

                                statusWarn = true
                            }
                        }

                        proceed = false
                    }
                }
                else
                    curMatchingFile = (matchingFiles.last._1, matchingFiles.last._2)
            }

            if (proceed) {
                // In regex case if matching files pattern is set, get next file to monitor,
                // otherwise monitor last (possibly newly detected) file.
                val path = if (isRegex) curMatchingFile._1 else folder + '/' + relativePath

                val networkBufSize = VisorPreferences.getLogNetworkBuffer * 1024

                val opt = cindy.logTail(nid, path, networkBufSize, charset, lastPos, lastModified)

                if (opt.isDefined) {
                    if (opt.get.fileSize == -1) {
                        eventQueue {
                            if (first)
                                updateOverlayMessage(missingInitFile = true)
                            else {
                                statusLb.setPlainText("Remote file is not accessible anymore: " + path)
                                statusLb.setIcon(VisorImages.icon16("sign_warning"))

                                statusWarn = true
                            }
                        }
                    }
                    else {
                        val res = opt.get

                        // Offload string creation from EDT.
                        val newTxt =
                            if (res.isZip) {
                                val data = new Array[Byte](networkBufSize)

                                val cnt = VisorSearchUtils.unzipBytes(res.data, data)

                                new String(data, 0, cnt, charset)
                            }
                            else
                                new String(res.data, charset)

                        lastPos = res.markerPos
                        lastModified = res.lastModified
                        curFilePath = res.filePath

                        if (isRegex) {
                            // Save last position for current file.
                            lastPosMap.put(curMatchingFile._1, lastPos)
                        }

                        if (isRegex && matchingFiles.size > 1 && lastPos >= matchingFiles.last._2 - 1) {
                            movingToNextFile = true

                            matchingFiles = matchingFiles.dropRight(1)

                            lastPos = 0L
                            lastModified = -1L
                        }

                        val isLastFile = matchingFiles.size <= 1

                        val loadMoreNow = !isRegex && lastPos < initFileSize ||
                            isRegex && (!isLastFile || (isLastFile && lastPos < curMatchingFile._2))

                        updateText(
                            newTxt,
                            isLastFile,
                            newBufSize,
                            movingToNewFile,
                            prevFilePath,
                            movingToNextFile,
                            res,
                            loadMoreNow
                        )
                    }
                }
            }
        }
        catch {
            case ignored: InterruptedException =>
                if (!pool.isShutdown) pool.shutdownNow
                Thread.currentThread.interrupt()
            case ignored: GridInterruptedException =>
                if (!pool.isShutdown) pool.shutdownNow
                Thread.currentThread.interrupt()
            case e: GridException =>
                VisorLogger.omg("Failed to load log from node: " + VisorLogFormatter.nodeId(nid), e, nid)
        }
    }

    /**
     * Update text.
     *
     * @param newTxt New text.
     * @param isLastFile Whether or not last file.
     * @param newBufSize New buffer size.
     * @param movingToNewFile Whether or not moving to new file.
     * @param prevFilePath Previous file path.
     * @param movingToNextFile Whether or not moving to next file.
     * @param res File block.
     * @param loadMoreNow Whether or not to load more.
     */
    private[this] def updateText(
        newTxt: String,
        isLastFile: Boolean,
        newBufSize: Int,
        movingToNewFile: Boolean,
        prevFilePath: String,
        movingToNextFile: Boolean,
        res: VisorFileBlock,
        loadMoreNow: Boolean) {
        eventQueue {
            curFileSize = res.fileSize

            val doc = txtArea.getDocument
            val root = doc.getDefaultRootElement

            val maxCharCnt = newBufSize * 1024
            val len = doc.getLength

            if (len > 0 && len + newTxt.length > maxCharCnt) {
                removeLines(len + newTxt.length - maxCharCnt)
            }

            val nextRow = root.getElementCount

            if (movingToNewFile && prevFilePath != null) {
                addSeparator(prevFilePath, res.fileSize, isLastFile)
            }

            if ((!movingToNextFile && !movingToNewFile) || newTxt.isEmpty || newTxt.endsWith("\n")
                || root.getElement(nextRow - 1).getEndOffset - root.getElement(nextRow - 1).getStartOffset > 1) {
                txtArea.append(newTxt)
            }
            else {
                txtArea.append(newTxt)
                txtArea.append("\n")
            }

            if (movingToNextFile) {
                addSeparator(res.filePath, res.fileSize, isLastFile)
            }

            // Highlight new content if needed.
            addHighlights(searchTf.getText.toLowerCase, nextRow, onlySearchStringChanged = false)

            java.awt.EventQueue.invokeLater(new Runnable() {
                override def run() {
                    if (!loadMoreNow) {
                        // Scroll to ending.
                        scrollToVisible(doc.getEndPosition.getOffset)
                    }

                    if (!suspended && loadMoreNow) loadLogAsync(first = false)
                }
            })

            val linesCnt = if (doc.getLength == 0) 0 else root.getElementCount

            linesCntLb.setStyledText(makeStyledLinesCnt(linesCnt))
            lastModLb.setStyledText(makeStyledLastModified(res.lastModified))
            fileSizeLb.setMemory(res.fileSize)
            fileNameLb.setString(fileName(res.filePath), res.filePath)

            updateOverlayMessage(missingInitFile = false)
        }
    }

    /**
     * Disables tab and stops monitoring when node left topology.
     */
    private def onNodeLeft() {
        disableTab()

        isNodeLeft = true

        // Unregister Cindy-j model observer.
        cindy.unregister(this)

        // Stop processing all tasks.
        pool.shutdownNow
    }

    /**
     * Update overlay busy pane message.
     *
     * @param missingInitFile Whether or missing initial file.
     */
    private[this] def updateOverlayMessage(missingInitFile: Boolean) {
        statusLb.setPlainText("")
        statusLb.setIcon(null)

        statusWarn = false

        if (missingInitFile) {
            ovrMsg.showMessage("File Not Found During Initial Load", "No log to show...")

            downloadAct.setEnabled(false)
        }
        else {
            if (txtArea.getDocument.getLength == 0) {
                if (curFileSize <= 0)
                    ovrMsg.messages = Seq("Log File Is Empty", "No log to show...")

                ovrMsg.showMessage(true)
            }
            else
                ovrMsg.hide()

            updateDownloadAction()
        }
    }

    /**
     * Removes log lines.
     *
     * @param deltaChars Minimum number of characters to remove.
     */
    private[this] def removeLines(deltaChars: Int) {
        val doc = txtArea.getDocument

        val root = doc.getDefaultRootElement

        var totalSize = 0
        var rowIdx = 0

        // Determine how many lines we need to cut.
        while (totalSize < deltaChars && rowIdx < root.getElementCount) {
            val row = root.getElement(rowIdx)

            totalSize += row.getEndOffset - row.getStartOffset

            rowIdx += 1
        }

        val end = math.min(root.getElement(rowIdx - 1).getEndOffset, doc.getLength)

        if (end > 0) {
            doc.remove(0, end)

            removeHighlights(end)
        }
    }

    /**
     * Processes previous search occurrence.
     */
    private[this] def previous() {
        if (searchPos.nonEmpty) {
            if (curHiLi != null) txtAreaHiLi.removeHighlight(curHiLi)

            if (curHiLi == null) {
                curHiLiPos = searchPos.head
            }
            else {
                val newIdx = searchPos.indexOf(curHiLiPos) - 1

                curHiLiPos = searchPos(if (newIdx < 0) searchPos.size - 1 else newIdx)
            }

            val endPos = curHiLiPos + searchTf.getText.length

            curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, endPos, cursorPainter)

            scrollToVisible(curHiLiPos, endPos)
        }
    }

    /**
     * Processes next search occurrence.
     */
    private[this] def next() {
        if (searchPos.nonEmpty) {
            if (curHiLi != null) txtAreaHiLi.removeHighlight(curHiLi)

            if (curHiLi == null) curHiLiPos = searchPos.head
            else {
                val newIdx = searchPos.indexOf(curHiLiPos) + 1

                curHiLiPos = searchPos(if (newIdx == searchPos.size) 0 else newIdx)
            }

            val endPos = curHiLiPos + searchTf.getText.length

            curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, endPos, cursorPainter)

            scrollToVisible(curHiLiPos, endPos)
        }
    }

    /**
     * Clears log buffer.
     */
    private[this] def clear() {
        if (VisorMessageBox.ask(this, "Clear Log Buffer", "Are you sure you want to clear log buffer?")) {
            txtArea.setText("")

            txtAreaHiLi.removeAllHighlights()

            searchPos.clear()
            wavePos.clear()
            separatorPos.clear()

            curHiLi = null
            curHiLiPos = -1

            nextAct.setEnabled(false)
            prevAct.setEnabled(false)

            searchTf.updateBackground(!searchTf.getText.isEmpty)

            searchResLb.setStyledText(makeStyledSearchRes(0))
            linesCntLb.setStyledText(makeStyledLinesCnt(0))

            ovrMsg.showMessage("Buffer Was Cleared", "No log to show...")
        }
    }

    /**
     * Exports log buffer content to a file.
     */
    private[this] def export() {
        val fc = VisorGuiUtils.fileChooser("Export To Local File", JFileChooser.SAVE_DIALOG, approveBtnText = Some("export"))

        if (fc.showDialog(getTopLevelAncestor, "Export") == JFileChooser.APPROVE_OPTION) {
            val fw = new FileWriter(fc.getSelectedFile)

            try {
                val txt = new Segment()
                val doc = txtArea.getDocument

                doc.getText(0, doc.getLength, txt)

                fw.write(txt.array, txt.offset, txt.count)
            }
            catch {
                case e: Exception => VisorMessageBox.omg(this, "Export to local file failed.", e)
            }
            finally {
                fw.close()
            }
        }
    }

    /**
     * Called whenever tab hosting component is closed.
     */
    @impl def onClosed() {
        // Free listener resource in global preferences manager.
        VisorPreferences.unregister(this)

        cindy.unregister(this)

        if (!pool.isShutdown) pool.shutdownNow()
    }

    private[this] def toggleSuspend() {
        suspended = !suspended

        suspendResumeAct.putValue(Action.NAME, if (suspended) "Resume" else "Suspend")
        suspendResumeAct.putValue(
            Action.SHORT_DESCRIPTION,
            if (suspended)
                "<html>" +
                    "<b>Resume</b> Log Monitoring<br>" +
                    "During next refresh it will also add all log lines<br>" +
                    "which appeared in log since monitoring was suspended" +
                    "</html>"
            else
                "<html>" +
                    "<b>Suspend</b> Log Monitoring" +
                    "</html>"
        )

        suspendResumeAct.putValue(
            Action.SMALL_ICON,
            if (suspended) VisorImages.icon16("console_run") else VisorImages.icon16("console_pause")
        )
    }

    /**
     * Adds file change separator.
     *
     * @param path New file path.
     * @param fileSize New file size.
     * @param isLastFile Last file flag.
     */
    private[this] def addSeparator(path: String, fileSize: Long, isLastFile: Boolean) {
        val doc = txtArea.getDocument

        if (doc.getLength > 0 && (separatorPos.isEmpty || path != separatorPos.last._2)) {
            // Separator should point to the end of previous line.
            val root = doc.getDefaultRootElement

            val lastElement = root.getElement(root.getElementCount - 1)

            val lastLinePos = lastElement.getStartOffset

            if (fileSize > 0) {
                val pos = if (lastLinePos == doc.getLength) lastLinePos - 1 else lastLinePos

                separatorPos += (pos -> path)

                txtAreaHiLi.addHighlight(pos, pos, sepPainter)
            }
            else if (fileSize == 0 && isLastFile) {
                val pos =
                    if (
                        lastLinePos > 0 &&
                            root.getElementCount > 1 &&
                            lastLinePos == doc.getLength
                    )
                        root.getElement(root.getElementCount - 2).getStartOffset
                    else
                        lastLinePos

                separatorPos += (pos -> path)

                txtAreaHiLi.addHighlight(pos, pos, sepPainter)
            }
        }
    }

    /**
     * Adds highlights for search substring.
     *
     * @param searchStr Search string.
     * @param fromRow Row index to start search from.
     * @param onlySearchStringChanged Flag to enforce lookup only for search string.
     *     Note that `suspicious` highlighting will not be changed.
     */
    private[this] def addHighlights(searchStr: String, fromRow: Int, onlySearchStringChanged: Boolean) {
        val searchStrLen = searchStr.length
        val doc = txtArea.getDocument
        val root = doc.getDefaultRootElement

        val line = new Segment()

        val search = searchStrLen >= MIN_CHARS_TO_SEARCH

        val pattern = if (search) Pattern.compile(Pattern.quote(searchStr), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) else null

        if (search) lastValidSearchStrLen = searchStrLen

        for (row <- fromRow until root.getElementCount) {
            val lineElem = root.getElement(row)

            val start = lineElem.getStartOffset
            doc.getText(start, lineElem.getEndOffset - start - 1, line)

            if (!onlySearchStringChanged) {
                // Add new `suspicious` highlighting from new added lines.
                val matcher = wavePtrn.matcher(line)

                while (matcher.find) {
                    val p = (start + matcher.start, start + matcher.end)

                    wavePos += p

                    txtAreaHiLi.addHighlight(p._1, p._2, wavePainter)
                }
            }

            if (search) {
                // Add new matching search string highlighting.
                val matcher = pattern.matcher(line)

                while (matcher.find) {
                    val p = start + matcher.start

                    searchPos += p

                    txtAreaHiLi.addHighlight(p, p + searchStrLen, searchPainter)
                }
            }
        }

        searchTf.updateBackground(searchTf.getText.length > 0 && searchPos.isEmpty)

        searchResLb.setStyledText(makeStyledSearchRes(searchPos.size))

        nextAct.setEnabled(searchPos.nonEmpty)
        prevAct.setEnabled(searchPos.nonEmpty)
    }

    /**
     * Removes highlights.
     *
     * @param toPos Position until which highlights should be removed.
     */
    private[this] def removeHighlights(toPos: Int) {
        txtAreaHiLi.removeAllHighlights()

        searchPos = searchPos.filter(_ >= toPos)
        wavePos = wavePos.filter(_._1 >= toPos)
        separatorPos = separatorPos.filter(_._1 > toPos)

        var i = 0

        while (i < searchPos.size) {
            searchPos(i) -= toPos

            txtAreaHiLi.addHighlight(
                searchPos(i), searchPos(i) + lastValidSearchStrLen, searchPainter)

            i += 1
        }

        i = 0

        while (i < separatorPos.size) {
            val p = separatorPos(i)

            separatorPos(i) = (p._1 - toPos, p._2)

            txtAreaHiLi.addHighlight(separatorPos(i)._1, separatorPos(i)._1, sepPainter)

            i += 1
        }

        i = 0

        while (i < wavePos.size) {
            val p = wavePos(i)

            wavePos(i) = (p._1 - toPos, p._2 - toPos)

            txtAreaHiLi.addHighlight(p._1 - toPos, p._2 - toPos, wavePainter)

            i += 1
        }

        if (searchPos.isEmpty) {
            curHiLi = null
            curHiLiPos = -1
        }
        else {
            if (curHiLiPos <= toPos) curHiLiPos = searchPos.head
            else
                curHiLiPos = curHiLiPos - toPos

            curHiLi = txtAreaHiLi.addHighlight(
                curHiLiPos, curHiLiPos + lastValidSearchStrLen, cursorPainter)
        }
    }

    /**
     * Updates highlights for search substring.
     *
     * @param searchStr Search string.
     */
    private[this] def updateSearchHighlights(searchStr: String) {
        // Remove all previous highlights for substring search.
        txtAreaHiLi.removeAllHighlights()

        searchPos.clear()

        // Keep `suspicious` highlights.
        wavePos.foreach(p => txtAreaHiLi.addHighlight(p._1, p._2, wavePainter))

        // Keep file separator highlights.
        separatorPos.foreach(p => txtAreaHiLi.addHighlight(p._1, p._1, sepPainter))

        if (searchStr.length == 0) {
            searchTf.updateBackground(red = false)

            txtArea.getCaret.setSelectionVisible(false)

            searchResLb.setStyledText(makeStyledSearchRes(0))
        }
        else {
            val len = searchStr.length

            addHighlights(searchStr, 0, onlySearchStringChanged = true)

            if (searchPos.nonEmpty) {
                curHiLiPos = searchPos.head

                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + len, cursorPainter)
            }
            else
                txtArea.getCaret.setSelectionVisible(false)
        }
    }

    private def disableTab() {
        label.setEnabled(false)

        downloadAct.setEnabled(false)

        suspendResumeAct.setEnabled(false)

        osLb.setString("n/a")
        osLb.setIcon(null)
        jvmLb.setString("n/a")
        ipLb.setString("n/a")
        hostLb.setString("n/a")
        startLb.setString("n/a")
    }
}

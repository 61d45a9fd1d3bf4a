package org.renvano.visor.gui.tabs.log

import java.awt.{Color, EventQueue, Point}
import java.awt.event._
import java.io.FileWriter
import java.net.{InetAddress, InetSocketAddress}
import java.util.UUID
import java.util.regex.Pattern
import javax.swing._
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.text.{DefaultCaret, DefaultHighlighter, Segment}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.{GridException, GridInterruptedException}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorFileBlock, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.utils.VisorRunnable._
import scala.actors.threadpool.Executors
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.control.Breaks._

/**
 * Tab for viewing log content.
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
    @impl val label = new VisorTabComponent(this, name, "text", true)

    @impl val tooltip = xmlElementToString(
        <html>Log Viewer For Node: <b>{nid.toString.toUpperCase}</b></html>
    )

    /** Minimum number of symbols to search. */
    private[this] val MIN_CHARS_TO_SEARCH = 3

    /** Thread pool single worker thread */
    private[this] val pool = Executors.newSingleThreadExecutor()

    /** Whether node left. */
    private[this] var isNodeLeft = false

    /** Whether or not monitoring is suspended. */
    private[this] var suspended = false

    /** Buffer size. */
    private[this] var bufSize = VisorPreferences.getLogBuffer

    /** Last modified. */
    @volatile private[this] var lastModified: Long = -1L

    /** Last read file position. */
    @volatile private[this] var lastPos: Long = math.max(0L, initFileSize - VisorPreferences.getLogBuffer * 1024L)

    // For regex mode
    private[this] val lastPosMap = new mutable.HashMap[String, Long]()
    @volatile private[this] var matchingFiles = Seq.empty[(String, Long)]
    @volatile private[this] var curMatchingFile = (null.asInstanceOf[String], -1L)

    // Current file path (differ from by file path in case of regex).
    @volatile private[this] var curFileSize = -1L
    @volatile private[this] var curFilePath = ""

    private[this] val uuidLb = VisorHeaderLabel("Node ID:",
        xmlElementToString(<html><b>Node ID</b> => %s</html>)
    )

    private[this] val osLb = VisorHeaderLabel("OS Info:",
        xmlElementToString(<html><b>Host OS Description</b> => %s</html>)
    )

    private[this] val fileEncodingLb = VisorHeaderLabel("Encoding:",
        xmlElementToString(<html><b>Text Encoding Of The Log File</b> => %s</html>)
    )

    private[this] val fileSizeLb = VisorHeaderLabel("File Size:",
        xmlElementToString(<html><b>Log File Size</b> => %s</html>)
    )

    private[this] val fileNameLb = VisorHeaderLabel("File name:",
        xmlElementToString(<html><b>Log File Full Name</b> => %s</html>)
    )

    private[this] val jvmLb = VisorHeaderLabel("JVM Info:",
        xmlElementToString(<html><b>Host JVM Description</b> => %s</html>)
    )

    private[this] val ipLb = VisorHeaderLabel("IP Address:",
        xmlElementToString(<html><b>Host IP Address</b> => %s</html>)
    )

    private[this] val startLb = VisorHeaderLabel("Node Start:",
        xmlElementToString(<html><b>Node Started At</b> => %s</html>)
    )

    private[this] val hostLb = VisorHeaderLabel("Host Name:",
        xmlElementToString(<html><b>Host Name</b> => %s</html>)
    )

    /** Returns HTML with formatted bold text for lines count. */
    private[this] def makeStyledLinesCnt(cnt: Int): String =
        "Lines: {" + cnt + ":b}"

    /** Returns HTML with formatted bold text for search results count. */
    private[this] def makeStyledSearchRes(cnt: Int): String =
        "Found: {" + cnt + ":b}"

    /** Returns HTML with formatted bold text for last modified timestamp. */
    private[this] def makeStyledLastModified(time: Long): String =
        "Modified: {" + (if (time > 0) VisorFormat.mdhms(time).replace(":", "\\:") else "n/a") + ":b}"

    private[this] val linesCntLb = VisorStyledLabel(makeStyledLinesCnt(0))

    private[this] val lastModLb = VisorStyledLabel(makeStyledLastModified(-1L))

    private[this] val searchResLb = VisorStyledLabel(makeStyledSearchRes(0))

    /** Status label */
    private[this] val statusLb = VisorStyledLabel("")

    /** Whether the status was updated to a warning state */
    private[this] var statusWarn = false

    uuidLb.setString(nid.toString.toUpperCase)
    fileEncodingLb.setString(charset)
    fileSizeLb.setString("n/a")
    fileNameLb.setString("n/a")

    linesCntLb.setToolTipText(xmlElementToString(<html>Current Number Of Lines In The Buffer</html>))
    lastModLb.setToolTipText(xmlElementToString(<html><b>Log</b> Last Modification Time</html>))

    /** Text area for log output. */
    private[this] val txtArea = new VisorTextArea() {
        /**
         * @param e Mouse event.
         */
        override def getToolTipText(e: MouseEvent): String =
            if (separatorPos.nonEmpty) {
                val pos = viewToModel(new Point(0, e.getY))
                var txt = curFilePath

                if (curFileSize == 0)
                    txt = separatorPos(separatorPos.size - 1)._2

                if (pos <= separatorPos.last._1) {
                    txt = separatorPos.head._2
                    var prev = separatorPos.head._1

                    breakable {
                        for (i <- 1 until separatorPos.size) {
                            val sep = separatorPos(i)

                            if (pos > prev && pos <= sep._1) {
                                txt = sep._2

                                break()
                            }

                            prev = sep._1
                        }
                    }
                }

                txt
            }
            else null
    }

    ToolTipManager.sharedInstance().registerComponent(txtArea)

    // For search highlighting.
    private[this] val txtAreaHiLi = new DefaultHighlighter()
    private[this] val searchPainter = new VisorBorderHighlightPainter(
        VisorTheme.FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR, Some(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR))
    private[this] val cursorPainter = new VisorBorderHighlightPainter(
        VisorTheme.CURSOR_SEARCH_BORDER_COLOR, Some(VisorTheme.CURSOR_SEARCH_BG))
    private[this] var curHiLi: AnyRef = null
    private[this] var curHiLiPos: Int = -1
    private[this] var searchPos = ArrayBuffer.empty[Int]
    private[this] var separatorPos = ArrayBuffer.empty[(Int, String)]
    private[this] var wavePos = ArrayBuffer.empty[(Int, Int)]
    private[this] var lastValidSearchStrLen = 0

    txtAreaHiLi.setDrawsLayeredHighlights(false)

    txtArea.setHighlighter(txtAreaHiLi)
    txtArea.setEditable(false)
    txtArea.setLineWrap(false)
    txtArea.setFont(VisorPreferences.getLogFont)

    // Follow log font changes in preferences.
    VisorPreferences.register(this, Set("logTab.font"), _ => txtArea.setFont(VisorPreferences.getLogFont))

    // For waves highlighting.
    private[this] val wavePainter = new VisorWaveHighlightPainter(VisorTheme.WAVE_COLOR,
        txtArea.getFontMetrics(txtArea.getFont).getMaxAscent)

    private[this] val sepPainter = new VisorSeparatorHighlightPainter(Color.GREEN,
        txtArea.getFontMetrics(txtArea.getFont).getHeight)

    /**
     * Pattern for waves highlighting for known errors.
     * Error is:
     * <ol>
     *     <li>Word ending with 'Error... '</li>
     *     <li>Word ending with 'Exception... '</li>
     *     <li>Word starting with 'Error... '</li>
     *     <li>Word starting with 'Exception... '</li>
     *     <li>Text 'ThreadDeath'</li>
     * </ol>
     */
    private[this] val wavePtrn = Pattern.compile("""\b\w*(Exception|Error)|ThreadDeath""")

    txtArea.getCaret.asInstanceOf[DefaultCaret].setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

    updateColorScheme(VisorLogColorSchemes.DEFAULT)

    /** Search text field. */
    private[this] val searchTf = new VisorSearchTextField()

    /**
     * Listens for changes in filter text field.
     */
    searchTf.getDocument.addDocumentListener(new DocumentListener {
        def changedUpdate(e: DocumentEvent) {}

        def removeUpdate(e: DocumentEvent) {
            updateSearchHighlights(
                if (searchTf.getText.length >= MIN_CHARS_TO_SEARCH) searchTf.getText.toLowerCase else "")
        }

        def insertUpdate(e: DocumentEvent) {
            updateSearchHighlights(
                if (searchTf.getText.length >= MIN_CHARS_TO_SEARCH) searchTf.getText.toLowerCase else "")
        }
    })

    // Scroll to current occurrence on Enter.
    searchTf.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent) {
            if (curHiLi != null && searchTf.getText.length >= MIN_CHARS_TO_SEARCH)
                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length)
        }
    })

    /**
     * Scrolls given component on given rectangle to visible area.
     *
     * @param start Start position.
     * @param end End position.
     */
    private[this] def scrollToVisible(start: Int, end: Int) {
        txtArea.scrollRectToVisible(
            txtArea.modelToView(math.max(0, start - 1)).union(txtArea.modelToView(math.min(end + 1, txtArea.getDocument.getLength - 1)))
        )
    }

    /**
     * Scrolls given component on given rectangle to visible area.
     *
     * @param end End position.
     */
    private[this] def scrollToVisible(end: Int) {
        txtArea.scrollRectToVisible(txtArea.modelToView(end))
    }

    /** Scrolling area for text area. */
    private[this] val scroll = new JideScrollPane(txtArea)

    scroll.setBorder(VisorTheme.TEXT_AREA_BORDER)

    /** Busy overlay. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        scroll,
        "Loading Log...",
        "From remote node."
    )

    ovrMsg.showIcon()

    /** */
    private[this] val clearAct = VisorAction("Clear",
        xmlElementToString(<html><b>Clear</b> Log Buffer</html>)) { _ => clear() }

    /** */
    private[this] val suspendResumeAct = VisorAction("Suspend",
        xmlElementToString(<html><b>Suspend</b> Log Monitoring</html>),
        "console_pause") { _ => toggleSuspend() }

    /** */
    private[this] val nextAct = VisorAction("Next",
        xmlElementToString(<html><b>Next</b> Occurrence (F3)</html>),
        "arrow2_down_blue", noText = true) { _ => next() }

    /** */
    private[this] val prevAct = VisorAction("Previous",
        xmlElementToString(<html><b>Previous</b> Occurrence (Shift+F3)</html>),
        "arrow2_up_blue", noText = true) { _ => previous() }

    /** */
    private[this] val downloadAct = VisorAction("Download",
        xmlElementToString(<html><b>Download</b> File From Remote Node To Local Disk</html>),
        "download") { _ => VisorSearchUtils.download(nid, curFilePath, win) }

    /** */
    private[this] val colorSchemeCb = VisorValueComboBox("",
        xmlElementToString(<html>Choose <b>Color Scheme</b></html>),
        VisorLogColorSchemes.ALL.toArray[AnyRef])

    colorSchemeCb.nameLabel.setIcon(VisorImages.icon16("palette_text"))

    colorSchemeCb.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED)
                updateColorScheme(colorSchemeCb.getSelectedItem.asInstanceOf[VisorLogColorScheme])
        }
    })

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "nextAct")
    getActionMap.put("nextAct", nextAct)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), "prevAct")
    getActionMap.put("prevAct", prevAct)

    /** */
    private[this] val copyAct = VisorAction("Copy All",
        xmlElementToString(<html><b>Copy</b> Selected Text Or Whole Buffer To Clipboard</html>),
        "clipboard_add", noText = true) { _ => copyToClipboard(txtArea) }

    downloadAct.setEnabled(false)
    prevAct.setEnabled(false)
    nextAct.setEnabled(false)

    /** */
    private[this] val exportAct = VisorAction("Export",
        xmlElementToString(<html><b>Export</b> Buffer Content To Local File</html>),
        "export", noText = true) { _ => export() }

    /** */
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

    // Context menu of the text area.
    txtArea.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger)
                populatePopup(new JPopupMenu(), Seq(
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
                    selectAllAction(txtArea)
                )).show(e.getComponent, e.getX, e.getY)
            else
                txtArea.getCaret.setSelectionVisible(true)
        }
    })

    /**
     * Applies given color scheme to text area and highlight painters.
     *
     * @param s Color scheme.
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

    /** Top panel. */
    private[this] def topPanel: JPanel = {
        val searchIcon = VisorImages.icon16("find")

        val searchLb = VisorStyledLabel(searchIcon)

        val searchTip = <html>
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

        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]5[]5[]5[]5[]push[][][]15[]5[]5[]15[]5[]15[]5[]").
            add(linesCntLb).
            add(lastModLb).
            add(searchLb).
            add(searchTf).
            add(VisorButton(prevAct, 3)).
            add(VisorButton(nextAct, 3)).
            add(searchResLb).
            add(lclLogBufSpin.nameLabel).
            add(lclLogBufSpin).
            add(VisorStyledLabel("kb")).
            add(VisorButton(clearAct)).
            add(suspendResumeBtn).
            add(VisorButton(downloadAct)).
            add(colorSchemeCb.nameLabel).
            add(colorSchemeCb).
            add(VisorButton(copyAct)).
            add(VisorButton(exportAct)).
            container
    }

    /**
     * Initializes this panel.
     */
    private[this] def initHeader() {
        // Initial init.
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None =>
                osLb.setString("n/a")
                ipLb.setString("n/a")
                hostLb.setString("n/a")
                startLb.setString("n/a")
            case Some(node) =>
                val st = node.startTime

                startLb.setString(VisorFormat.ymdhms(st), VisorFormat.ymdhmsz(st))

                osLb.setString(node.os)

                try {
                    jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
                }
                catch {
                    case ignored: Throwable => jvmLb.setString("n/a") // We don't care in this context.
                }

                ipLb.setString(node.ipCanonical)

                hostLb.setPlainText("Resolving...")

                new SwingWorker[String, Void] {
                    /**
                     * Tries to resolve host name by IP address.
                     *
                     * @param ip IP address.
                     */
                    private def tryResolveHostName(ip: String): String = {
                        try
                            new InetSocketAddress(InetAddress.getByName(ip), 1234).getAddress.getCanonicalHostName
                        catch {
                            case e: Throwable => "<n/a>"
                        }
                    }

                    override def doInBackground(): String = {
                        tryResolveHostName(node.ipCanonical)
                    }

                    override def done() {
                        hostLb.setString(get())
                    }
                }.execute()
        }
    }

    /**
     * Is called every time log model gets updated.
     *
     * @param node Changed node.
     */
    private[this] def updateUI(node: VisorNode) {
        if (label.isEnabled) {
            if (!suspended)
                loadLogAsync(false)
        }
        else {
            initHeader()

            refreshAction.setEnabled(true)
            suspendResumeAct.setEnabled(true)

            updateDownloadAction()

            label.setEnabled(true)
        }
    }

    /**
     * Updates download action.
     */
    private[this] def updateDownloadAction() {
        downloadAct.setEnabled(curFileSize > 0 && !statusWarn)
    }

    /**
     * Load first portion of log file.
     */
    private[this] def loadInitialContent() {
        pool.submit(toVisorRunnable {
            if (isRegex) {
                val filesOpt =
                    try
                        Some(VisorGuiModel.cindy.latestTextFiles(nid, folder, relativePath,
                            lclLogBufSpin.getValue.asInstanceOf[Int] * 1024L))
                    catch {
                        case e: GridException =>
                            VisorDebug.printStackTrace(e)

                            None
                    }

                if (filesOpt.isDefined) {
                    val files = filesOpt.get

                    // Remove empty files from list
                    matchingFiles = files.filter(file => file == files.head || file._2 > 0)

                    // Reset last position
                    lastPos = VisorPreferences.getLogBuffer * 1024L

                    // Subtract sizes of all files except the last one.
                    matchingFiles.foreach(file => if (file != matchingFiles.last) lastPos -= file._2)

                    lastPos = math.max(0L, lastPos)
                }
                // No regex matches at all.
                else {
                    eventQueue(updateOverlayMessage(missingInitFile = true))

                    lastPos = 0
                }
            }

            // Load log with known last position.
            loadLogAsync(true)

            VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => {
                if (!isNodeLeft) {
                    if (VisorGuiModel.cindy.isConnected) {
                        val node = VisorGuiModel.cindy.nodesById.get(nid)

                        // Node left topology.
                        if (node.isEmpty) eventQueue(onNodeLeft()) else eventQueue(updateUI(node.get))
                    }
                    else
                        eventQueue(disableTab())
                }
            })
        })
    }

    /**
     * Return file path without directory path.
     *
     * @param f File path
     * @return File name.
     */
    private[this] def fileName(f: String): String =
        f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)

    /**
     * Load log file asynchronously.
     *
     * @param first Whether it is the first load.
     */
    private[this] def loadLogAsync(first: Boolean) {
        if (!pool.isShutdown)
            pool.submit(toVisorRunnable {
                loadLog(first)
            })
    }

    /**
     * @param first Whether it is the first load.
     */
    private[this] def loadLog(first: Boolean) {
        try {
            val newBufSize = lclLogBufSpin.getValue.asInstanceOf[Int]

            if (newBufSize != bufSize && (curFileSize > newBufSize * 1024L || curFileSize > bufSize * 1024L))
                lastModified = -1

            bufSize = newBufSize

            var movingToNextFile = false // Whether or not moving to next file.
            var movingToNewFile = false // Whether or not moving to file that appeared after initial load.
            var prevFilePath: String = null

            breakable {
                if (isRegex) {
                    // Try to find new matching file if at the end of current file or monitoring just started
                    if (matchingFiles.size <= 1) {
                        val fileOpt =
                            try
                                VisorGuiModel.cindy.latestTextFile(nid, folder, relativePath)
                            catch {
                                case e: GridException =>
                                    VisorDebug.printStackTrace(e)

                                    None
                            }

                        if (fileOpt.isDefined) {
                            val file = fileOpt.get

                            // New file has been detected.
                            if (file._1 != curMatchingFile._1) {
                                movingToNewFile = true

                                lastModified = -1

                                lastPosMap.put(curMatchingFile._1, lastPos)

                                prevFilePath = curMatchingFile._1

                                lastPos = lastPosMap.getOrElse(file._1, 0L)
                            }

                            curMatchingFile = file
                        }
                        else {
                            eventQueue(
                                if (first)
                                    updateOverlayMessage(missingInitFile = true)
                                else {
                                    statusLb.setPlainText("Can not find anymore any remote file for the specified regular expression.")
                                    statusLb.setIcon(VisorImages.icon16("sign_warning"))
                                    statusWarn = true
                                }
                            )

                            break()
                        }
                    }
                    else {
                        // We do not need to get the latest file again - it already moved to previous,
                        // so just use it.
                        curMatchingFile = (matchingFiles.last._1, matchingFiles.last._2)
                    }
                }

                val path = if (isRegex) curMatchingFile._1 else folder + '/' + relativePath

                val networkBufSize = VisorPreferences.getLogNetworkBuffer * 1024

                // Charset used for remote file reading / unzipping.
                val opt = VisorGuiModel.cindy.logTail(nid, path,
                    networkBufSize, charset, lastPos, lastModified)

                if (opt.isDefined) {
                    if (opt.get.fileSize == -1) {
                        eventQueue(
                            if (first)
                                updateOverlayMessage(missingInitFile = true)
                            else {
                                statusLb.setPlainText("Remote file is not accessible anymore: " + path)
                                statusLb.setIcon(VisorImages.icon16("sign_warning"))
                                statusWarn = true
                            }
                        )

                        break()
                    }

                    val res = opt.get

                    val newTxt = if (res.isZip) {
                        val data = new Array[Byte](networkBufSize)

                        val cnt = VisorSearchUtils.unzipBytes(res.data, data)

                        new String(data, 0, cnt, charset)
                    }
                    else
                        new String(res.data, charset)

                    lastPos = res.markerPos
                    lastModified = res.lastModified
                    curFilePath = res.filePath

                    if (isRegex)
                        lastPosMap.put(curMatchingFile._1, lastPos)

                    // Check whether or not end of file is reached during regex matching.
                    if (isRegex && matchingFiles.size > 1 && lastPos >= matchingFiles.last._2 - 1) {
                        movingToNextFile = true
                        matchingFiles = matchingFiles.dropRight(1)
                        lastPos = 0
                        lastModified = -1
                    }

                    val isLastFile = matchingFiles.size <= 1

                    val loadMoreNow = !isRegex && lastPos < initFileSize ||
                        isRegex && (!isLastFile || (isLastFile && lastPos < curMatchingFile._2))

                    updateText(newTxt, isLastFile, newBufSize, movingToNewFile,
                        prevFilePath, movingToNextFile, res, loadMoreNow)
                }
            }
        }
        catch {
            case e: GridInterruptedException =>
                if (pool.isShutdown) () else pool.shutdownNow()

                Thread.currentThread().interrupt()
            case e: InterruptedException =>
                if (pool.isShutdown) () else pool.shutdownNow()

                Thread.currentThread().interrupt()
            case e: GridException =>
                VisorLogger.omg("Failed to load log from node: " + VisorLogFormatter.nodeId(nid), e, nid)
        }
    }

    /**
     * Updates text area.
     *
     * @param newTxt New text.
     * @param isLastFile Whether or not it is last file in case of regexp.
     * @param newBufSize New buffer size.
     * @param movingToNewFile Whether or not moving to file that appeared after initial load.
     * @param prevFilePath Previous file.
     * @param movingToNextFile Whether or not moving to next file.
     * @param res Result.
     * @param loadMoreNow Next load iteration will load more data.
     */
    private[this] def updateText(
        newTxt: String,
        isLastFile: Boolean,
        newBufSize: Int,
        movingToNewFile: Boolean,
        prevFilePath: String,
        movingToNextFile: Boolean,
        res: VisorFileBlock,
        loadMoreNow: Boolean
    ) {
        eventQueue {
            curFileSize = res.fileSize

            val doc = txtArea.getDocument
            val root = doc.getDefaultRootElement

            // Check text area buffer size and remove extra lines if needed.
            val maxCharCnt = newBufSize * 1024

            val len = doc.getLength

            if (len > 0 && len + newTxt.length > maxCharCnt)
                removeLines(len + newTxt.length - maxCharCnt)

            val nextRow = root.getElementCount

            // Update content.
            if (movingToNewFile && prevFilePath != null)
                addSeparator(prevFilePath, res.fileSize, isLastFile)

            if (!movingToNextFile && !movingToNewFile || newTxt.size <= 0 || newTxt.endsWith("\n") ||
                root.getElement(nextRow - 1).getEndOffset - root.getElement(nextRow - 1).getStartOffset > 1)
                txtArea.append(newTxt)
            else {
                txtArea.append(newTxt)
                txtArea.append("\n")
            }

            if (movingToNextFile)
                addSeparator(res.filePath, res.fileSize, isLastFile)

            addHighlights(searchTf.getText.toLowerCase, nextRow, onlySearchStringChanged = false)

            // Process event queue first to appended text was rendered and scroll down that area.
            EventQueue.invokeLater(new Runnable() {
                def run() {
                    if (!loadMoreNow)
                        scrollToVisible(doc.getEndPosition.getOffset)

                    if (!suspended && loadMoreNow)
                        loadLogAsync(false)
                }
            })

            // Update various labels.
            val linesCnt = if (doc.getLength == 0) 0 else root.getElementCount

            linesCntLb.setStyledText(makeStyledLinesCnt(linesCnt))
            lastModLb.setStyledText(makeStyledLastModified(res.lastModified))

            fileSizeLb.setMemory(res.fileSize)
            fileNameLb.setString(fileName(res.filePath), res.filePath)

            updateOverlayMessage(missingInitFile = false)
        }
    }

    private[this] def updateOverlayMessage(missingInitFile: Boolean) {
        statusLb.setPlainText("")
        statusLb.setIcon(null)
        statusWarn = false

        if (missingInitFile) {
            ovrMsg.messages = Seq("File Not Found During Initial Load", "No log to show...")
            ovrMsg.showMessage(true)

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
     * Removes leading lines from text area to free given number of characters.
     *
     * @param deltaChars Number of characters to free.
     */
    private[this] def removeLines(deltaChars: Int) {
        val doc = txtArea.getDocument
        val root = doc.getDefaultRootElement

        var totalSize = 0
        var rowIdx = 0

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
     * Moves to previous highlighted row.
     */
    private[this] def previous() {
        if (searchPos.nonEmpty) {
            if (curHiLi != null)
                txtAreaHiLi.removeHighlight(curHiLi)

            if (curHiLi == null)
                curHiLiPos = searchPos.head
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
     * Moves to next highlighted row.
     */
    private[this] def next() {
        if (searchPos.nonEmpty) {
            if (curHiLi != null)
                txtAreaHiLi.removeHighlight(curHiLi)

            if (curHiLi == null)
                curHiLiPos = searchPos.head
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
     * Clears displayed log contents.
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

            ovrMsg.messages = Seq("Buffer Was Cleared", "No log to show...")

            ovrMsg.showMessage(true)
        }
    }

    /**
     * Exports text area content to local file.
     */
    private[this] def export() {
        val fc = fileChooser("Export To Local File", JFileChooser.SAVE_DIALOG, icon = Some("export"))

        if (fc.showDialog(getTopLevelAncestor, "Export") == JFileChooser.APPROVE_OPTION) {
            val fw = new FileWriter(fc.getSelectedFile)

            try {
                val txt = new Segment()

                val doc = txtArea.getDocument

                doc.getText(0, doc.getLength, txt)

                fw.write(txt.array, txt.offset, txt.count)
            }
            catch {
                case e: Exception =>
                    VisorMessageBox.omg(this, "Export to local file failed.", e)
            }
            finally {
                fw.close()
            }
        }
    }

    /**
     * Toggles suspend mode for current tab.
     */
    private[this] def toggleSuspend() {
        suspended = !suspended

        suspendResumeAct.putValue(Action.NAME, if (suspended) "Resume" else "Suspend")
        suspendResumeAct.putValue(Action.SHORT_DESCRIPTION, if (suspended)
            "<html><b>Resume</b> Log Monitoring<br>During next refresh it will also add all log lines<br>which appeared in log since monitoring was suspended</html>"
        else
            "<html><b>Suspend</b> Log Monitoring</html>"
        )
        suspendResumeAct.putValue(Action.SMALL_ICON, if (suspended) VisorImages.icon16("console_run") else VisorImages.icon16("console_pause"))
    }

    /**
     * @param path Path.
     * @param fileSize File size.
     * @param isLastFile Whether or not it is last file.
     */
    private[this] def addSeparator(path: String, fileSize: Long, isLastFile: Boolean) {
        val doc = txtArea.getDocument

        if (doc.getLength > 0) {
            // It is duplicated separator - return.
            if (separatorPos.nonEmpty && path == separatorPos.last._2) return

            val root = doc.getDefaultRootElement

            val lastElement = root.getElement(root.getElementCount - 1)

            val lastLinePos = lastElement.getStartOffset

            if (fileSize > 0) {
                val pos =
                    if (lastLinePos == doc.getLength)
                        lastLinePos - 1
                    else
                        lastLinePos

                separatorPos += pos -> path

                txtAreaHiLi.addHighlight(pos, pos, sepPainter)
            }
            else if (fileSize == 0 && isLastFile) {
                val pos =
                    if (lastLinePos > 0 && root.getElementCount > 1 && lastLinePos == doc.getLength)
                        root.getElement(root.getElementCount - 2).getStartOffset
                    else
                        lastLinePos

                separatorPos += pos -> path

                txtAreaHiLi.addHighlight(pos, pos, sepPainter)
            }
        }
    }

    /** 
     * @param searchStr String to highlight.
     * @param fromRow Row number to start from.
     * @param onlySearchStringChanged Only search string was changed.
     */
    private[this] def addHighlights(searchStr: String, fromRow: Int, onlySearchStringChanged: Boolean) {
        val searchStrLen = searchStr.length
        
        val doc = txtArea.getDocument
    
        val root = doc.getDefaultRootElement

        val line = new Segment() // Reuse this object to avoid creating lots of objects.
    
        // Search highlighting & waves.
        val search = searchStrLen >= MIN_CHARS_TO_SEARCH

        val pattern = if (search) Pattern.compile(Pattern.quote(searchStr), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) else null

        if (search) lastValidSearchStrLen = searchStrLen

        for (i <- fromRow until root.getElementCount) {
            val lineElem = root.getElement(i)
    
            val start = lineElem.getStartOffset

            doc.getText(start, lineElem.getEndOffset - start - 1, line)

            if (!onlySearchStringChanged) {
                val matcher = wavePtrn.matcher(line)

                while (matcher.find) {
                    val p = (start + matcher.start, start + matcher.end)

                    wavePos += p

                    txtAreaHiLi.addHighlight(p._1, p._2, wavePainter)
                }
            }

            if (search) {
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
     * Remove all highlight before given position.
     *
     * @param toPos Position to delete up to.
     */
    private[this] def removeHighlights(toPos: Int) {
        // Highlighter merges highlights that are stick to each other.
        // So we save current highlights here recreate them after call to removeAllHighlights.
        txtAreaHiLi.removeAllHighlights()

        // Filter highlights of search occurrences.
        searchPos = searchPos.filter(_ >= toPos)

        wavePos = wavePos.filter(_._1 >= toPos)

        separatorPos = separatorPos.filter(_._1 > toPos)

        for (i <- 0 until searchPos.size) {
            searchPos(i) = searchPos(i) - toPos

            txtAreaHiLi.addHighlight(searchPos(i), searchPos(i) + lastValidSearchStrLen, searchPainter)
        }

        for (i <- 0 until separatorPos.size) {
            val p = separatorPos(i)

            separatorPos(i) = (p._1 - toPos, p._2)

            txtAreaHiLi.addHighlight(separatorPos(i)._1, separatorPos(i)._1, sepPainter)
        }

        for (i <- 0 until wavePos.size) {
            val p = wavePos(i)

            wavePos(i) = (p._1 - toPos, p._2 - toPos)

            txtAreaHiLi.addHighlight(p._1 - toPos, p._2 - toPos, wavePainter)
        }

        // Update highlights of current search pos.
        if (searchPos.isEmpty) {
            curHiLi = null
            curHiLiPos = -1
        }
        else {
            if (curHiLiPos <= toPos) curHiLiPos = searchPos.head else curHiLiPos -= toPos

            curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + lastValidSearchStrLen, cursorPainter)
        }
    }

    /**
     * Update the coloring for various occurrences in the file by filter string change.
     * 
     * @param searchStr String to highlight.
     */
    private[this] def updateSearchHighlights(searchStr: String) {
        txtAreaHiLi.removeAllHighlights()
        
        searchPos.clear()

        wavePos.foreach(p => txtAreaHiLi.addHighlight(p._1, p._2, wavePainter))

        separatorPos.foreach(p => txtAreaHiLi.addHighlight(p._1, p._1, sepPainter))

        if (searchStr.length == 0) {
            searchTf.updateBackground(false)

            txtArea.getCaret.setSelectionVisible(false)

            searchResLb.setStyledText(makeStyledSearchRes(0))
        }
        else {
            val len = searchStr.length

            addHighlights(searchStr, 0, onlySearchStringChanged = true)
            
            // Navigate to first highlight (if any).
            if (searchPos.nonEmpty) {
                curHiLiPos = searchPos.head
                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + len, cursorPainter)
            }
            else
                txtArea.getCaret.setSelectionVisible(false)
        }
    }

    /**
     * Stops update when node left topology.
     */
    private def onNodeLeft() {
        disableTab()

        isNodeLeft = true

        VisorGuiModel.cindy.unregister(this)

        // Stop polling log for this tab.
        pool.shutdownNow
    }

    /**
     * Disables this tab.
     */
    private def disableTab() {
        label.setEnabled(false)

        refreshAction.setEnabled(false)

        downloadAct.setEnabled(false)

        suspendResumeAct.setEnabled(false)

        osLb.setString("n/a")
        osLb.setIcon(null)

        jvmLb.setString("n/a")
        ipLb.setString("n/a")
        hostLb.setString("n/a")
        startLb.setString("n/a")
    }

    initHeader()

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[][fill,grow][]").
        add(new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[]2[]").
            add(VisorStyledLabel(VisorImages.icon48("text")), "spany 3, top").
            add(uuidLb.nameLabel).
            add(uuidLb).
            add(ipLb.nameLabel).
            add(ipLb).
            add(fileEncodingLb.nameLabel).
            add(fileEncodingLb).
            add(startLb.nameLabel).
            add(startLb).
            add(hostLb.nameLabel).
            add(hostLb).
            add(fileSizeLb.nameLabel).
            add(fileSizeLb).
            add(jvmLb.nameLabel).
            add(jvmLb).
            add(osLb.nameLabel).
            add(osLb).
            add(fileNameLb.nameLabel).
            add(fileNameLb).
            add(new VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]").
                add(VisorButton(dockingAction)).
                add(VisorButton(refreshAction)).
                add(VisorButton(closeAction)).
                container, "east").
            container).
        add(topPanel).
        add(ovrMsg.layered).
        add(statusLb)

    loadInitialContent()

    @impl def onClosed() {
        VisorPreferences.unregister(this)

        VisorGuiModel.cindy.unregister(this)

        if (!pool.isShutdown) pool.shutdownNow
    }
}

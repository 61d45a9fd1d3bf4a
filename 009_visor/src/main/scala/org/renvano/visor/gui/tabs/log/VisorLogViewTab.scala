package org.renvano.visor.gui.tabs.log

import com.jidesoft.swing.JideScrollPane

import java.awt.{Color, EventQueue, Point}
import java.awt.event.{ActionEvent, ActionListener, ItemEvent, ItemListener, MouseAdapter, MouseEvent}
import java.io.FileWriter
import java.net.{InetAddress, InetSocketAddress}
import java.util.UUID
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
import org.renvano.visor.gui.model.{VisorFileBlock, VisorGuiModel, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.utils.VisorRunnable._

import scala.actors.threadpool.Executors
import scala.collection.mutable.{ArrayBuffer, HashMap}

/**
 * Log viewer UI.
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

    @impl val tooltip = VisorGuiUtils.xmlElementToString(
        <html>Log Viewer For Node: <b>{nid.toString.toUpperCase}</b></html>
    )

    private[this] val MIN_CHARS_TO_SEARCH = 3

    private[this] val pool = Executors.newSingleThreadExecutor()

    private[this] var isNodeLeft = false

    private[this] var suspended = false

    private[this] var bufSize = VisorPreferences.getLogBuffer

    @volatile private[this] var lastModified = -1L

    // Initial read position.
    @volatile private[this] var lastPos = math.max(0L, initFileSize - VisorPreferences.getLogBuffer * 1024L)

    private[this] val lastPosMap = new HashMap[String, Long]()

    // Matching files (regex).
    @volatile private[this] var matchingFiles = Seq.empty[(String, Long)]

    // Current file (absolute path and size).
    @volatile private[this] var curMatchingFile: (String, Long) = (null, -1L)

    // Node file size (for current file).
    @volatile private[this] var curFileSize: Long = -1L

    @volatile private[this] var curFilePath: String = ""

    private[this] val uuidLb = VisorHeaderLabel(
        "Node ID:",
        <html><b>Node ID</b> => %s</html>
    )

    private[this] val osLb = VisorHeaderLabel(
        "OS Info:",
        <html><b>Host OS Description</b> => %s</html>
    )

    private[this] val fileEncodingLb = VisorHeaderLabel(
        "Encoding:",
        <html><b>Text Encoding Of The Log File</b> => %s</html>
    )

    private[this] val fileSizeLb = VisorHeaderLabel(
        "File Size:",
        <html><b>Log File Size</b> => %s</html>
    )

    private[this] val fileNameLb = VisorHeaderLabel(
        "File name:",
        <html><b>Log File Full Name</b> => %s</html>
    )

    private[this] val jvmLb = VisorHeaderLabel(
        "JVM Info:",
        <html><b>Host JVM Description</b> => %s</html>
    )

    private[this] val ipLb = VisorHeaderLabel(
        "IP Address:",
        <html><b>Host IP Address</b> => %s</html>
    )

    private[this] val startLb = VisorHeaderLabel(
        "Node Start:",
        <html><b>Node Started At</b> => %s</html>
    )

    private[this] val hostLb = VisorHeaderLabel(
        "Host Name:",
        <html><b>Host Name</b> => %s</html>
    )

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
        VisorGuiUtils.xmlElementToString(
            <html>Current Number Of Lines In The Buffer</html>
        )
    )
    lastModLb.setToolTipText(
        VisorGuiUtils.xmlElementToString(
            <html><b>Log</b> Last Modification Time</html>
        )
    )

    private[this] val txtArea = new VisorTextArea() {
        override def getToolTipText(event: MouseEvent): String = {
            if (separatorPos.isEmpty)
                return null

            val pos = viewToModel(new Point(0, event.getY))

            var txt = curFilePath

            // Empty file selected.
            if (curFileSize == 0)
                txt = separatorPos(separatorPos.size - 1)._2

            // Cursor is before last separator.
            if (pos <= separatorPos.last._1) {
                txt = separatorPos.head._2

                var prev = separatorPos.head._1

                var i = 1

                while (i < separatorPos.size) {
                    val sep = separatorPos(i)

                    if (pos > prev && pos <= sep._1) {
                        txt = sep._2

                        i = separatorPos.size
                    }
                    else {
                        prev = sep._1

                        i = i + 1
                    }
                }
            }

            txt
        }
    }

    ToolTipManager.sharedInstance().registerComponent(txtArea)

    private[this] val txtAreaHiLi = new DefaultHighlighter()

    private[this] val searchPainter = new VisorBorderHighlightPainter(
        VisorTheme.FILTER_HIGHLIGHT_BORDER_OPAQUE_COLOR,
        Some(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR)
    )

    private[this] val cursorPainter = new VisorBorderHighlightPainter(
        VisorTheme.CURSOR_SEARCH_BORDER_COLOR,
        Some(VisorTheme.CURSOR_SEARCH_BG)
    )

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

    private[this] val wavePainter = new VisorWaveHighlightPainter(
        VisorTheme.WAVE_COLOR,
        txtArea.getFontMetrics(txtArea.getFont).getMaxAscent
    )

    private[this] val sepPainter = new VisorSeparatorHighlightPainter(
        Color.GREEN,
        txtArea.getFontMetrics(txtArea.getFont).getHeight
    )

    private[this] val wavePtrn = Pattern.compile("""\b\w*(Exception|Error)|ThreadDeath""")

    txtArea.getCaret.asInstanceOf[DefaultCaret].setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

    /**
     * Sets fore- and background color for text area.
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

    updateColorScheme(VisorLogColorSchemes.DEFAULT)

    private[this] val searchTf = new VisorSearchTextField()

    searchTf.getDocument.addDocumentListener(new DocumentListener {
        override def changedUpdate(e: DocumentEvent) {
            // No-op.
        }

        override def removeUpdate(e: DocumentEvent) {
            updateSearchHighlights(
                if (searchTf.getText.length() < MIN_CHARS_TO_SEARCH)
                    ""
                else
                    searchTf.getText.toLowerCase)
        }

        override def insertUpdate(e: DocumentEvent) {
            updateSearchHighlights(
                if (searchTf.getText.length() < MIN_CHARS_TO_SEARCH)
                    ""
                else
                    searchTf.getText.toLowerCase)
        }
    })

    searchTf.addActionListener(new ActionListener {
        override def actionPerformed(e: ActionEvent) {
            if (curHiLi != null && searchTf.getText.length() >= MIN_CHARS_TO_SEARCH)
                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length())
        }
    })

    private[this] val scroll = new JideScrollPane(txtArea)

    scroll.setBorder(UIManager.getBorder("Table.scrollPaneBorder"))

    private[this] val ovrMsg = VisorOverlayBusyMessage(scroll, "Loading Log...", "From remote node.")

    ovrMsg.showIcon()

    private[this] val clearAct = VisorAction(
        name = "Clear",
        tooltip = <html><b>Clear</b> Log Buffer</html>,
        body = _ => clear()
    )

    private[this] val suspendResumeAct = VisorAction(
        name = "Suspend",
        tooltip = <html><b>Suspend</b> Log Monitoring</html>,
        icon = "console_pause",
        body = _ => toggleSuspend()
    )

    private[this] val nextAct = VisorAction(
        name = "Next",
        tooltip = <html><b>Next</b> Occurrence (F3)</html>,
        icon = "arrow2_down_blue",
        hideActionText = true,
        body = _ => next()
    )

    private[this] val prevAct = VisorAction(
        name = "Previous",
        tooltip = <html><b>Previous</b> Occurrence (Shift+F3)</html>,
        icon = "arrow2_up_blue",
        hideActionText = true,
        body = _ => previous()
    )

    private[this] val downloadAct = VisorAction(
        name = "Download",
        tooltip = <html><b>Download</b> File From Remote Node To Local Disk</html>,
        icon = "download",
        body = _ => VisorSearchUtils.download(nid, curFilePath, win)
    )

    /**
     * Clears content of the log text area.
     */
    private[this] def clear() {
        if (!VisorMessageBox.ask(
            this,
            "Clear Log Buffer",
            "Are you sure you want to clear log buffer?"
        ))
            return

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
        ovrMsg.messages_=(Seq("Buffer Was Cleared", "No log to show..."))
        ovrMsg.showMessage(true)
    }

    /**
     * Toggles suspended flag.
     */
    private[this] def toggleSuspend() {
        suspended = !suspended

        suspendResumeAct.putValue(Action.NAME, if (suspended) "Resume" else "Suspend")
        suspendResumeAct.putValue(Action.SHORT_DESCRIPTION,
            if (suspended)
                "<html><b>Resume</b> Log Monitoring<br>" +
                "During next refresh it will also add all log lines<br>" +
                "which appeared in log since monitoring was suspended</html>"
            else
                "<html><b>Suspend</b> Log Monitoring</html>"
        )
        suspendResumeAct.putValue(Action.SMALL_ICON,
            if (suspended) VisorImages.icon16("console_run") else VisorImages.icon16("console_pause"))

        // Force config refresh if user resumed.
        if (!suspended)
            VisorGuiModel.cindy.refreshNow()
    }

    /**
     * Adds separator.
     *
     * @param path Log file absolute path.
     * @param fileSize Log file size.
     * @param isLastFile Last file in regex list flag.
     */
    private[this] def addSeparator(path: String, fileSize: Long, isLastFile: Boolean) {
        val doc = txtArea.getDocument

        if (doc.getLength > 0) {
            if (separatorPos.nonEmpty && path == separatorPos.last._2)
                return

            val root = doc.getDefaultRootElement

            val lastElement = root.getElement(root.getElementCount - 1)

            val lastLinePos = lastElement.getStartOffset

            if (fileSize > 0) {
                val pos = if (lastLinePos == doc.getLength) lastLinePos - 1 else lastLinePos

                separatorPos += Tuple2(pos, path)

                txtAreaHiLi.addHighlight(pos, pos, sepPainter)
            }
            // It is empty file, that is why we special processing for empty last line.
            else if (fileSize == 0 && isLastFile) {
                val pos =
                    if (lastLinePos > 0
                        && root.getElementCount > 1
                        && lastLinePos == doc.getLength)
                        root.getElement(root.getElementCount - 2).getStartOffset
                    else
                        lastLinePos

                separatorPos += Tuple2(pos, path)

                txtAreaHiLi.addHighlight(pos, pos, sepPainter)
            }
        }
    }

    /**
     * Adds highlights for errors, warning and search string.
     *
     * @param searchStr Search string.
     * @param fromRow Row in the log text area to start from.
     * @param onlySearchStringChanged Whether or not only search string changed.
     */
    private[this] def addHighlights(searchStr: String, fromRow: Int, onlySearchStringChanged: Boolean) {
        val searchStrLen = searchStr.length

        val doc = txtArea.getDocument

        val root = doc.getDefaultRootElement

        val line = new Segment

        val search = searchStrLen >= MIN_CHARS_TO_SEARCH

        val pattern =
            if (search)
                Pattern.compile(
                    Pattern.quote(searchStr),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
                )
            else
                null

        if (search)
            lastValidSearchStrLen = searchStrLen

        for (v <- fromRow until root.getElementCount) {
            val lineElem = root.getElement(v)

            val start = lineElem.getStartOffset

            doc.getText(start, lineElem.getEndOffset - start - 1, line)

            if (!onlySearchStringChanged) {
                val matcher = wavePtrn.matcher(line)

                while (matcher.find()) {
                    val p = (start + matcher.start(), start + matcher.end())

                    wavePos += p

                    txtAreaHiLi.addHighlight(p._1, p._2, wavePainter)
                }
            }

            if (search) {
                val matcher = pattern.matcher(line)

                while (matcher.find()) {
                    val p = start + matcher.start()

                    searchPos += p

                    txtAreaHiLi.addHighlight(p, p + searchStrLen, searchPainter)
                }
            }
        }

        searchTf.updateBackground(searchTf.getText.length() > 0 && searchPos.isEmpty)

        searchResLb.setStyledText(makeStyledSearchRes(searchPos.size))

        nextAct.setEnabled(searchPos.nonEmpty)

        prevAct.setEnabled(searchPos.nonEmpty)
    }

    /**
     * Removes highlights for passed in position.
     *
     * @param toPos Position to remove highlights for.
     */
    private[this] def removeHighlights(toPos: Int) {
        txtAreaHiLi.removeAllHighlights()

        searchPos = searchPos.filter(_ >= toPos)
        wavePos = wavePos.filter(_._1 >= toPos)
        separatorPos = separatorPos.filter(_._1 > toPos)

        for (i <- searchPos.indices) {
            searchPos(i) = searchPos(i) - toPos

            txtAreaHiLi.addHighlight(searchPos(i), searchPos(i) + lastValidSearchStrLen, searchPainter)
        }

        for (i <- separatorPos.indices) {
            val p = separatorPos(i)

            separatorPos(i) = (p._1 - toPos, p._2)

            txtAreaHiLi.addHighlight(separatorPos(i)._1, separatorPos(i)._1, sepPainter)
        }

        for (i <- wavePos.indices) {
            val p = wavePos(i)

            wavePos(i) = (p._1 - toPos, p._2 - toPos)

            txtAreaHiLi.addHighlight(p._1 - toPos, p._2 - toPos, wavePainter)
        }

        // Check if current selection was lost after removing highlights.
        if (searchPos.isEmpty) {
            curHiLi = null
            curHiLiPos = -1
        }
        else {
            if (curHiLiPos <= toPos)
                curHiLiPos = searchPos.head
            else
                curHiLiPos = curHiLiPos - toPos

            curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + lastValidSearchStrLen, cursorPainter)
        }
    }

    /**
     * Removes old search highlights and adds new ones.
     *
     * @param searchStr Search string.
     */
    private[this] def updateSearchHighlights(searchStr: String) {
        // First we clear all previous highlights.
        txtAreaHiLi.removeAllHighlights()

        searchPos.clear()

        // Highlights errors and warning.
        wavePos.foreach(p => txtAreaHiLi.addHighlight(p._1, p._2, wavePainter))

        separatorPos.foreach(p => txtAreaHiLi.addHighlight(p._1, p._1, sepPainter))

        if (searchStr.length() == 0) {
            searchTf.updateBackground(false)

            // Clear components.
            txtArea.getCaret.setSelectionVisible(false)

            searchResLb.setStyledText(makeStyledSearchRes(0))
        }
        else {
            val len = searchStr.length()

            // Update all other highlights.
            addHighlights(searchStr, 0, onlySearchStringChanged = true)

            if (searchPos.nonEmpty) {
                curHiLiPos = searchPos.head
                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + len, cursorPainter)
            }
            else
                txtArea.getCaret.setSelectionVisible(false)
        }
    }

    /**
     * Highlights next occurrence.
     */
    private[this] def next() {
        if (searchPos.nonEmpty) {
            // We remove all previous selection highlights.
            if (curHiLi != null)
                txtAreaHiLi.removeHighlight(curHiLi)

            if (curHiLi == null) {
                curHiLiPos = searchPos.head // Select first.

                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + searchTf.getText.length(), cursorPainter)

                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length())
            }
            else {
                val newIdx = searchPos.indexOf(curHiLiPos) + 1

                curHiLiPos = if (newIdx == searchPos.size) searchPos.head else searchPos(newIdx)

                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + searchTf.getText.length(), cursorPainter)

                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length())
            }
        }
    }

    /**
     * Highlights previous occurrence.
     */
    private[this] def previous() {
        if (searchPos.nonEmpty) {
            // We remove all previous selection highlights.
            if (curHiLi != null)
                txtAreaHiLi.removeHighlight(curHiLi)

            if (curHiLi == null) {
                curHiLiPos = searchPos.head // Select first.

                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + searchTf.getText.length(), cursorPainter)

                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length())
            }
            else {
                val newIdx = searchPos.indexOf(curHiLiPos) - 1

                curHiLiPos = if (newIdx < 0) searchPos(searchPos.size - 1) else searchPos(newIdx)

                curHiLi = txtAreaHiLi.addHighlight(curHiLiPos, curHiLiPos + searchTf.getText.length(), cursorPainter)

                scrollToVisible(curHiLiPos, curHiLiPos + searchTf.getText.length())
            }
        }
    }

    /**
     * Exports buffer content.
     */
    private[this] def export() {
        val fc = VisorGuiUtils.fileChooser("Export To Local File", JFileChooser.SAVE_DIALOG,
            icon = Some("export"))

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

    private[this] val colorSchemeCb = new JComboBox[AnyRef](VisorLogColorSchemes.ALL.toArray[AnyRef])

    colorSchemeCb.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                val scheme = colorSchemeCb.getSelectedItem.asInstanceOf[VisorLogColorScheme]

                updateColorScheme(scheme)
            }
        }})

    // Add key listeners.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F3"), "nextAct")
    getActionMap.put("nextAct", nextAct)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("shift F3"), "prevAct")
    getActionMap.put("prevAct", prevAct)

    private[this] val copyAct = VisorAction(
        name = "Copy All",
        tooltip = <html><b>Copy</b> Selected Text Or Whole Buffer To Clipboard</html>,
        icon = "clipboard_add",
        hideActionText = true,
        body = _ => VisorGuiUtils.copyToClipboard(txtArea)
    )

    // Disable all specific actions.
    downloadAct.setEnabled(false)
    prevAct.setEnabled(false)
    nextAct.setEnabled(false)

    private[this] val exportAct = VisorAction(
        name = "Export",
        tooltip = <html><b>Export</b> Buffer Content To Local File</html>,
        icon = "export",
        hideActionText = true,
        body = _ => export()
    )

    private[this] val lclLogBufSpin = VisorSpinner(VisorPreferences.getLogBuffer, 500, 5000, 100, 4)

    // Popup menu of the text area.
    txtArea.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger)
                VisorGuiUtils.populatePopup(
                    new JPopupMenu(), Seq(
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
                        VisorGuiUtils.copyAction(txtArea),
                        VisorGuiUtils.selectAllAction(txtArea)
                    )
                ).show(e.getComponent, e.getX, e.getY)
            else
                txtArea.getCaret.setSelectionVisible(true)
        }
    })

    /**
     * Removes lines from up to reached deltaChars.
     *
     * @param deltaChars Characters to delete.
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

    private[this] def makeStyledLinesCnt(cnt: Int): String = "Lines: {" + cnt + ":b}"

    private[this] def makeStyledSearchRes(cnt: Int): String = "Found: {" + cnt + ":b}"

    private[this] def makeStyledLastModified(time: Long): String = {
        "Modified: {" + (if (time > 0) VisorFormat.mdhms(time).replace(":", "\\:") else "n/a") + ":b}"
    }

    /**
     * @return Top panel.
     */
    private[this] def topPanel: JPanel = {
        val searchLb = new JLabel(VisorImages.icon16("find"))

        var tip = "<html>Dynamically <b>Highlight</b> Matching Text (At Least " + MIN_CHARS_TO_SEARCH + " Symbols)"

        searchLb.setToolTipText(tip)
        searchTf.setToolTipText(tip)

        val bufLb = VisorStyledLabel("Buffer:")

        tip = "<html><b>Buffer Size</b> In Kilobytes For <b>Current</b> Log<br><br>" +
            "Minimum size is " + VisorFormat.number(500) + "kb, maximum is " + VisorFormat.number(5000) + "kb.<br>" +
            "To change it <b>globally</b> open Preferences/Log</html>"

        bufLb.setToolTipText(tip)
        lclLogBufSpin.setToolTipText(tip)

        val suspendResumeBtn = VisorButton(suspendResumeAct)

        val sz = suspendResumeBtn.getPreferredSize

        suspendResumeBtn.setPreferredSize(sz)
        suspendResumeBtn.setMinimumSize(sz)
        suspendResumeBtn.setMaximumSize(sz)

        val schemeLb = new JLabel(VisorImages.icon16("palette_text"))

        tip = "<html>Choose <b>Color Scheme</b></html>"

        schemeLb.setToolTipText(tip)
        colorSchemeCb.setToolTipText(tip)

        VisorMigLayoutHelper(new JPanel(), "ins 0",
            "[]15[]15[]5[]5[]5[]5[]push[][][]15[]5[]5[]15[]5[]15[]5[]")
            .add(linesCntLb)
            .add(lastModLb)
            .add(searchLb)
            .add(searchTf)
            .add(VisorButton(prevAct, 2, 0))
            .add(VisorButton(nextAct, 2, 0))
            .add(searchResLb)
            .add(bufLb)
            .add(lclLogBufSpin)
            .add(new JLabel("kb"))
            .add(VisorButton(clearAct))
            .add(suspendResumeBtn)
            .add(VisorButton(downloadAct))
            .add(schemeLb)
            .add(colorSchemeCb)
            .add(VisorButton(copyAct))
            .add(VisorButton(exportAct))
            .container
    }

    /**
     * Initialize data in header.
     */
    private[this] def initHeader() {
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
                    case ignore: Throwable =>
                        jvmLb.setString("n/a")
                }

                ipLb.setString(node.ipCanonical)

                hostLb.setPlainText("Resolving...")

                new SwingWorker[String, Void] {
                    override def doInBackground(): String = tryResolveHostName(node.ipCanonical)

                    override def done() {
                        hostLb.setString(get())
                    }

                    /**
                     * Tries to resolve host name for given IP.
                     *
                     * @param ip IP to resolve host name.
                     * @return Host name or <n/a> in case any exception occur.
                     */
                    private def tryResolveHostName(ip: String): String = {
                        try
                            new InetSocketAddress(InetAddress.getByName(ip), 1234).getAddress.getCanonicalHostName
                        catch {
                            case ignored: Throwable => "<n/a>"
                        }
                    }
                }.execute()
        }
    }

    initHeader()

    // Layout.
    {
        val layout = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[][fill,grow][]")

        val helper = new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[]2[]")
            .add(new JLabel(VisorImages.icon48("text")), "spany 3, top")
            .add(uuidLb.nameLabel).add(uuidLb)
            .add(ipLb.nameLabel).add(ipLb)
            .add(fileEncodingLb.nameLabel).add(fileEncodingLb)
            .add(startLb.nameLabel).add(startLb)
            .add(hostLb.nameLabel).add(hostLb)
            .add(fileSizeLb.nameLabel).add(fileSizeLb)
            .add(jvmLb.nameLabel).add(jvmLb)
            .add(osLb.nameLabel).add(osLb)
            .add(fileNameLb.nameLabel).add(fileNameLb)

        val buttons = new VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(closeAction))
            .container

        val helperPanel = helper.add(buttons, "east").container

        layout.add(helperPanel).add(topPanel).add(ovrMsg.layered).add(statusLb)
    }

    loadInitialContent()

    /**
     * Updates data on node in header panel.
     *
     * @param node Node to show data from.
     */
    private[this] def updateUI(node: VisorNode) {
        if (label.isEnabled) {
            if (!suspended)
                loadLogAsync(first = false)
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
     * Updates enable/disable download action state.
     */
    private[this] def updateDownloadAction() {
        downloadAct.setEnabled(curFileSize > 0 && !statusWarn)
    }

    /**
     * Finds matching files in regex mode, starts log loading and registers node update listener.
     */
    private[this] def loadInitialContent() {
        pool.submit(() => {
            // Find files for regexp.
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

                    matchingFiles = files.filter(f => f == files.head || f._2 > 0)

                    lastPos = VisorPreferences.getLogBuffer * 1024L

                    matchingFiles.foreach(f => if (f != matchingFiles.last) lastPos = lastPos - f._2)

                    lastPos = math.max(0L, lastPos)
                }
                else {
                    VisorGuiUtils.eventQueue(updateOverlayMessage(true))

                    lastPos = 0L
                }
            }

            loadLogAsync(first = true)

            // Add node update listener.
            VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => {
                if (!isNodeLeft) {
                    if (VisorGuiModel.cindy.isConnected()) {
                        val node = VisorGuiModel.cindy.nodesById.get(nid)

                        if (node.isEmpty)
                            VisorGuiUtils.eventQueue(onNodeLeft())
                        else
                            VisorGuiUtils.eventQueue(updateUI(node.get))
                    }
                    else
                        VisorGuiUtils.eventQueue(disableTab())
                }
            })
        })
    }

    /**
     * Gets file name from its full path.
     *
     * @param f Full file path.
     * @return File name.
     */
    private[this] def fileName(f: String) = f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)

    /**
     * Asynchronously load log file portion from remote node.
     */
    private[this] def loadLogAsync(first: Boolean) {
        if (!pool.isShutdown)
            pool.submit(() => loadLog(first))
    }

    /**
     * Loads new portion of log from remote node.
     */
    private[this] def loadLog(first: Boolean) {
        try {
            val newBufSize = lclLogBufSpin.getValue.asInstanceOf[Int]

            // User have changed max size of log buffer - restart logging.
            if (newBufSize != bufSize && (curFileSize > newBufSize * 1024L || curFileSize > bufSize * 1024L))
                lastModified = -1L

            bufSize = newBufSize

            var movingToNextFile = false
            var movingToNewFile = false
            var prevFilePath: String = null

            if (isRegex) {
                if (matchingFiles.size > 1)
                    curMatchingFile = matchingFiles.last
                else {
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

                        if (file._1 != curMatchingFile._1) {
                            movingToNewFile = true
                            lastModified = -1L

                            lastPosMap.put(curMatchingFile._1, lastPos)

                            prevFilePath = curMatchingFile._1

                            lastPos = lastPosMap.getOrElse(file._1, 0L)
                        }

                        curMatchingFile = file
                    }
                    // No matching file found.
                    else {
                        VisorGuiUtils.eventQueue {
                            if (first)
                                updateOverlayMessage(true)
                            else {
                                statusLb.setPlainText("Can not find anymore any remote file for the specified regular expression.")
                                statusLb.setIcon(VisorImages.icon16("sign_warning"))
                                statusWarn = true
                            }
                        }

                        return
                    }
                }
            }

            val path = if (isRegex) curMatchingFile._1 else folder + '/' + relativePath

            val networkBufSize = VisorPreferences.getLogNetworkBuffer * 1024

            val opt = VisorGuiModel.cindy.logTailAsync(nid, path, networkBufSize, charset, lastPos, lastModified).get

            if (opt.isDefined) {
                if (opt.get.fileSize == -1) {
                    VisorGuiUtils.eventQueue {
                        if (first)
                            updateOverlayMessage(true)
                        else {
                            statusLb.setPlainText("Remote file is not accessible anymore: " + path)
                            statusLb.setIcon(VisorImages.icon16("sign_warning"))
                            statusWarn = true
                        }
                    }

                    return
                }

                val res = opt.get

                // Decode zip bytes if archive.
                val newTxt: String = {
                    if (res.isZip) {
                        val data = new Array[Byte](networkBufSize)

                        val cnt = VisorSearchUtils.unzipBytes(res.data, data)

                        new String(data, 0, cnt, charset)
                    }
                    else
                        new String(res.data, charset)
                }

                lastPos = res.markerPos

                lastModified = res.lastModified

                curFilePath = res.filePath

                if (isRegex)
                    lastPosMap.put(curMatchingFile._1, lastPos)

                if (isRegex && matchingFiles.size > 1 && lastPos >= matchingFiles.last._2 - 1) {
                    movingToNextFile = true
                    matchingFiles = matchingFiles.dropRight(1)
                    lastPos = 0
                    lastModified = -1L
                }

                val isLastFile = matchingFiles.size <= 1

                val loadMoreNow = !isRegex && lastPos < initFileSize ||
                    isRegex && (!isLastFile || (isLastFile && lastPos < curMatchingFile._2))

                updateText(newTxt, isLastFile, newBufSize, movingToNewFile, prevFilePath, movingToNextFile, res,
                    loadMoreNow)
            }
        }
        catch {
            case _: GridInterruptedException =>
                if (!pool.isShutdown)
                    pool.shutdownNow

                Thread.currentThread.interrupt()

            case _: InterruptedException =>
                if (!pool.isShutdown)
                    pool.shutdownNow

                Thread.currentThread.interrupt()

            case e: GridException =>
                VisorLogger.omg("Failed to load log from node: " + VisorLogFormatter.nodeId(nid), e, nid)
        }
    }

    /**
     * Appends loaded text to the text area and updates related components.
     */
    private[this] def updateText(newTxt: String, isLastFile: Boolean, newBufSize: Int, movingToNewFile: Boolean,
        prevFilePath: String, movingToNextFile: Boolean, res: VisorFileBlock, loadMoreNow: Boolean) {
        VisorGuiUtils.eventQueue {
            // Update current file size.
            curFileSize = res.fileSize

            val doc = txtArea.getDocument

            val root = doc.getDefaultRootElement

            val maxCharCnt = newBufSize * 1024

            val len = doc.getLength

            if (len > 0 && len + newTxt.length() > maxCharCnt)
                removeLines(len + newTxt.length() - maxCharCnt)

            val nextRow = root.getElementCount

            // Process moving to new file in regex mode.
            if (movingToNewFile && prevFilePath != null)
                addSeparator(prevFilePath, res.fileSize, isLastFile)

            if (!movingToNextFile && !movingToNewFile ||
                newTxt.size <= 0 ||
                newTxt.endsWith("\n") ||
                root.getElement(nextRow - 1).getEndOffset - root.getElement(nextRow - 1).getStartOffset > 1) {
                txtArea.append(newTxt)
            }
            else {
                txtArea.append(newTxt)
                txtArea.append("\n")
            }

            // Process moving to next file in regex mode.
            if (movingToNextFile)
                addSeparator(res.filePath, res.fileSize, isLastFile)

            addHighlights(searchTf.getText.toLowerCase, nextRow, onlySearchStringChanged = false)

            // Scroll to the end or load next portion after the text area is updated.
            EventQueue.invokeLater(new Runnable() {
                def run() {
                    if (!loadMoreNow)
                        scrollToVisible(doc.getEndPosition.getOffset)

                    if (!suspended && loadMoreNow)
                        loadLogAsync(first = false)
                }
            })

            val linesCnt = if (doc.getLength == 0) 0 else root.getElementCount

            linesCntLb.setStyledText(makeStyledLinesCnt(linesCnt))
            lastModLb.setStyledText(makeStyledLastModified(res.lastModified))

            fileSizeLb.setMemory(res.fileSize)
            fileNameLb.setString(fileName(res.filePath), res.filePath)

            updateOverlayMessage(false)
        }
    }

    /**
     * Updates overlay message, status label and download action.
     *
     * @param missingInitFile Whether the file was not found during load.
     */
    private[this] def updateOverlayMessage(missingInitFile: Boolean) {
        statusLb.setPlainText("")
        statusLb.setIcon(null)
        statusWarn = false

        if (missingInitFile) {
            ovrMsg.messages_=(Seq("File Not Found During Initial Load", "No log to show..."))
            ovrMsg.showMessage(true)

            // Disable further downloading attempts.
            downloadAct.setEnabled(false)
        }
        else {
            if (txtArea.getDocument.getLength == 0) {
                if (curFileSize <= 0)
                    ovrMsg.messages_=(Seq("Log File Is Empty", "No log to show..."))

                ovrMsg.showMessage(true)
            }
            else
                ovrMsg.hide()

            updateDownloadAction()
        }
    }

    /**
     * Scrolls text document to visible if it is out of view.
     *
     * @param start Start offset in text area document.
     * @param end End offset in text area document.
     */
    private[this] def scrollToVisible(start: Int, end: Int) {
        txtArea.scrollRectToVisible(
            txtArea.modelToView(math.max(0, start - 1)).union(
                txtArea.modelToView(math.min(end + 1, txtArea.getDocument.getLength - 1))
            )
        )
    }

    /**
     * Scrolls text document to visible if it is out of view.
     *
     * @param end Offset in text area document.
     */
    private[this] def scrollToVisible(end: Int) {
        txtArea.scrollRectToVisible(txtArea.modelToView(end))
    }

    /**
     * Handler for stopping remote tasks.
     */
    private def onNodeLeft() {
        disableTab()

        isNodeLeft = true

        VisorGuiModel.cindy.unregister(this)

        // Stop this executor service.
        pool.shutdownNow
    }

    /**
     * Disable tab components.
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

    /**
     * Tab close handler
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        if (!pool.isShutdown)
            pool.shutdownNow
    }
}

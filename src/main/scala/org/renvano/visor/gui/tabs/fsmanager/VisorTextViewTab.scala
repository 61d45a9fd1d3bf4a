package org.renvano.visor.gui.tabs.fsmanager

import java.awt._
import java.awt.event._
import java.io._
import java.util.regex.Pattern
import javax.swing._
import javax.swing.event._
import javax.swing.text._

import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.log.{VisorLogColorScheme, VisorLogColorSchemes, VisorSearchTextField}
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

import scala.collection.mutable.ArrayBuffer

/**
 * Base for all text view-based tabs.
 */
abstract class VisorTextViewTab extends VisorDockableTab {
    /** Tab icon name. */
    def icon(): String

    /** Label component to show tab. */
    @impl val label: VisorTabComponent = new VisorTabComponent(this, name, icon, close = true)

    /** Last log file network buffer size. */
    protected var bufSz: Int = -1

    /** Last loaded log file last modified date. */
    @volatile protected var lastModified = -1L

    /** Text area highlighter. */
    protected val txtAreaHiLi = new DefaultHighlighter()

    // Enable layered highlights in text area.
    txtAreaHiLi.setDrawsLayeredHighlights(true)

    /**
     * Gets border color for search cursor.
     */
    private var searchCursorBorder = VisorTheme.CURSOR_SEARCH_BORDER_COLOR

    /**
     * Gets background color for search cursor.
     */
    private var searchCursorBackground = VisorTheme.CURSOR_SEARCH_BG_COLOR

    /**
     * Gets border color for search text.
     */
    private var searchBorder = VisorTheme.SEARCH_BORDER_COLOR

    /**
     * Gets background color for search text.
     */
    private var searchBackground = VisorTheme.SEARCH_BG_COLOR

    /**
     * Painter that renders search border and highlight.
     */
    protected def searchPainter: VisorBorderHighlightPainter =
        new VisorBorderHighlightPainter(searchBorder, Some(searchBackground))

    /** Current highlight position in log text area. */
    protected var curHiLiPos: VisorHighlightPosition = null

    /** Buffer for log text area hilight offsets. */
    protected val searchPos = ArrayBuffer.empty[VisorHighlightPosition]

    /** Text area with log file content. */
    protected val txtArea = new VisorTextArea() {
        override def getToolTipText(evt: MouseEvent) =
            tooltipText(viewToModel(new Point(0, evt.getY)))
    }

    txtArea.setHighlighter(txtAreaHiLi)
    txtArea.setFont(VisorPreferences.getLogFont)

    VisorPreferences.register(this, Set("logTab.font"), (prop: String) => fontChanged())

    txtArea.setEditable(false)
    txtArea.setLineWrap(false)

    /** Scroll for log text area. */
    protected val scroll = new JideScrollPane(txtArea)
    scroll.setBorder(VisorTheme.TEXT_AREA_BORDER)

    /** Overlay message on top of the text area. */
    protected val ovrMsg = VisorOverlayBusyMessage(scroll, loadMsg)

    /** Status label. */
    protected val statusLb = VisorStyledLabel("", VisorImages.icon16("sign_warning"))

    statusLb.setVisible(false)

    protected def tooltipText(off: Int): String

    /**
      * Scrolls the scrollable text area to visible region if needed.
      *
      * @param start Start visible position
      * @param end End visible position
      */
    protected def scrollToVisible(start: Int, end: Int) {
        txtArea.scrollRectToVisible(
            txtArea.modelToView(math.max(0, start - 1)).
            union(txtArea.modelToView(math.min(end + 1, txtArea.getDocument.getLength - 1))))
    }

    txtArea.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) { showTextPopup(e) }

        override def mouseReleased(e: MouseEvent) { showTextPopup(e) }
    })

    /** Label for lines count. */
    protected val linesCntLb = VisorStyledLabel(makeStyledLinesCnt(0))

    /** Label for last modified time. */
    protected val lastModLb = VisorStyledLabel(makeStyledLastModified(-1))

    /** Label for results count. */
    protected val searchResLb = VisorStyledLabel(makeStyledSearchRes(0))

    /** Local log buffer spinner. */
    protected val lclLogBufSpin = VisorValueSpinner(
        "Buffer:",
        <html>
            <b>Buffer Size</b> In Kilobytes For <b>Current</b> Log<br/>
            Minimum Size Is <b>{VisorFormat.number(500)}</b> Kilobytes,
            Maximum Is <b>{VisorFormat.number(5000)}</b> Kilobytes.<br/>
            To Change It <b>Globally</b> Open Preferences/Log
        </html>,
        VisorPreferences.getLogBuffer,
        500,
        5000,
        100,
        4
    )

    // Cleared flag.
    @volatile protected var cleared = false

    /** Clear action. */
    protected val clearAct = VisorAction(
        "Clear",
        <html><b>Clear</b> Log Buffer</html>,
        body = (e: ActionEvent) => {
            if (VisorMessageBox.ask(this, "Clear Log Buffer", "Are you sure you want to clear log buffer?")) {
                clear()

                searchTf.setEnabled(false)

                cleared = true

                ovrMsg.showMessage("Buffer Was Cleared", "No log to show...")
            }
        })

    /**
     * Download file action.
     */
    protected val downloadAct = VisorAction(
        "Download",
        <html><b>Download</b> File From Remote Node To Local Disk</html>,
        "download", initialEnabled = false,
        body = (a: ActionEvent) => download())

    /**
     * Copy to clipboard action.
     */
    protected val cpAct = VisorAction(
        "Copy All",
        <html><b>Copy</b> Selected Text Or Whole Buffer To Clipboard</html>,
        "clipboard_add", hideActionText = true,
        body = (a: ActionEvent) => VisorGuiUtils.copyToClipboard(txtArea)
    )

    /**
     * Exports log text area content to external file.
     */
    protected val exportAct = VisorAction(
        "Export",
        <html><b>Export</b> Buffer Content To Local File</html>,
        "export", hideActionText = true,
        body = (a: ActionEvent) => export())

    /**
      * Exports log text area content to external file.
      */
    private[this] def export() {
        val fc: JFileChooser = VisorGuiUtils.fileChooser("Export To Local File", JFileChooser.DIRECTORIES_ONLY,
            icon = Some("export"))

        if (fc.showDialog(getTopLevelAncestor, "Export") == JFileChooser.APPROVE_OPTION) {
            val fw = new FileWriter(fc.getSelectedFile)
            try {
                val txt = new Segment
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

    private[this] val searchTip = <html>
        Dynamically <b>Highlight</b> Matching Text (At Least {VisorTextViewTab.MIN_CHARS_TO_SEARCH} Symbols)<br/>
        Press <b>Enter</b> To Scroll To Matching Text<br/>
        Press <b>Escape</b> To Clear
    </html>

    /** Search label. */
    protected val searchLb = VisorStyledLabel(VisorImages.icon16("find"),
        xmlElementToString(searchTip)
    )

    /**
     * Finds positions of search text in a given text area.
     *
     * @param input Input string.
     */
    protected def search(input: String) {
        val searchText = input.toLowerCase
        val searchLen = input.length

        searchPos.clear()

        val doc = txtArea.getDocument
        val root = doc.getDefaultRootElement

        if (searchLen >= VisorTextViewTab.MIN_CHARS_TO_SEARCH) {
            val line = new Segment

            val ptrn = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)

            for (i <- 0 until root.getElementCount) {
                val lineElem = root.getElement(i)
                val start = lineElem.getStartOffset

                doc.getText(start, lineElem.getEndOffset - start - 1, line)

                val matcher = ptrn.matcher(line)

                while (matcher.find)
                    searchPos += VisorHighlightPosition(start + matcher.start, start + matcher.start + searchLen)
            }
        }

        if (curHiLiPos != null)
            curHiLiPos = searchPos.find(_ == curHiLiPos).orNull

        searchTf.updateBackground(searchLen > 0 && searchPos.isEmpty)

        searchResLb.setStyledText(makeStyledSearchRes(searchPos.size))
        nextAct.setEnabled(searchPos.nonEmpty)
        prevAct.setEnabled(searchPos.nonEmpty)
    }

    /** Search text field. */
    protected val searchTf = new VisorSearchTextField(xmlElementToString(searchTip))

    searchTf.getDocument.addDocumentListener(new DocumentListener() {
        override def changedUpdate(p1: DocumentEvent) {}

        override def removeUpdate(e: DocumentEvent) {
            search(searchTf.getText)

            highlight()
        }

        override def insertUpdate(e: DocumentEvent) {
            search(searchTf.getText)

            highlight()
        }
    })

    searchTf.addActionListener(new ActionListener {
        override def actionPerformed(p1: ActionEvent) {
            if (searchTf.getText.length >= VisorTextViewTab.MIN_CHARS_TO_SEARCH) {
                if (curHiLiPos == null) {
                    next()
                }
                else {
                    scrollToVisible(curHiLiPos.start, curHiLiPos.end)
                }
            }
        }
    })

    /**
      * Clears text area content.
      */
    protected def clear() {
        txtArea.setText("")

        txtAreaHiLi.removeAllHighlights()

        searchPos.clear()

        nextAct.setEnabled(false)
        prevAct.setEnabled(false)

        searchTf.updateBackground(!searchTf.getText.isEmpty)

        downloadAct.setEnabled(false)
        clearAct.setEnabled(false)
        cpAct.setEnabled(false)
        exportAct.setEnabled(false)

        searchResLb.setStyledText(makeStyledSearchRes(0))
        linesCntLb.setStyledText(makeStyledLinesCnt(0))
    }

    /** Download action. */
    protected def download()

    /** Next action. */
    protected val nextAct = VisorAction(
        "Next",
        <html><b>Next</b> Occurrence (F3)</html>,
        "arrow2_down_blue", hideActionText = true, initialEnabled = false,
        body = (e: ActionEvent) => next()
    )

    /** Previous action. */
    protected val prevAct = VisorAction(
        "Previous",
        <html><b>Previous</b> Occurrence (Shift+F3)</html>,
        "arrow2_up_blue", hideActionText = true, initialEnabled = false,
        body = (e: ActionEvent) => previous()
    )

    // Default search (F3).
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "nextAct")
    getActionMap.put("nextAct", nextAct)

    // Default reverse search (Shift + F3).
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), "prevAct")
    getActionMap.put("prevAct", prevAct)

    /**
     * Changes color scheme to given scheme.
     *
     * @param s Log coloring scheme.
     */
    protected def changeColorScheme(s: VisorLogColorScheme) {
        txtArea.setBackground(s.background)
        txtArea.setForeground(s.foreground)

        txtArea.setSelectionColor(s.selectionBackground)
        txtArea.setSelectedTextColor(s.selectionForeground)

        searchBackground = s.search
        searchBorder = s.searchBorder

        searchCursorBackground = s.searchCursor
        searchCursorBorder = s.searchCursorBorder
    }

    /** Color scheme combobox. */
    protected val colorSchemeCb = VisorValueComboBox[VisorLogColorScheme](
        "",
        VisorGuiUtils.xmlElementToString(<html>Choose <b>Color Scheme</b></html>),
        VisorLogColorSchemes.ALL
    )

    // Icon for color scheme label.
    colorSchemeCb.nameLabel.setIcon(VisorImages.icon16("palette_text"))

    colorSchemeCb.addItemListener(new ItemListener() {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                changeColorScheme(colorSchemeCb.getSelectedItem.asInstanceOf[VisorLogColorScheme])

                txtAreaHiLi.removeAllHighlights()

                highlight()
            }
        }
    })

    /**
     * Highlights occurrences of search text in text area.
     */
    protected def highlight() {
        txtAreaHiLi.removeAllHighlights()

        for (p <- searchPos)
            p.tag(txtAreaHiLi.addHighlight(p.start, p.end, searchPainter))

        if (curHiLiPos != null)
            cursorSearch(curHiLiPos)

        val caret = txtArea.getCaret

        caret.setSelectionVisible(false)
        caret.setSelectionVisible(true)
    }

    /**
     * Do a search of occurrences of search text highlighted in log file.
     *
     * @param shift `-1` for previous, `1` for next.
     */
    private[this] def shift(shift: Int) {
        if (searchPos.nonEmpty) {
            if (curHiLiPos == null)
                curHiLiPos = searchPos.head
            else {
                highlightSearch(curHiLiPos)

                val i = searchPos.indexOf(curHiLiPos) + shift

                curHiLiPos = searchPos(i match {
                    case -1 => searchPos.size - 1
                    case n if n == searchPos.size => 0
                    case _ => i
                })
            }

            cursorSearch(curHiLiPos)

            scrollToVisible(curHiLiPos.start, curHiLiPos.end)

            txtArea.repaint()
        }
    }

    /**
     * Search and highlight previous occurrence of search text.
     */
    private[this] def previous() {
        shift(-1)
    }

    /**
     * Search and highlight next occurrence of search text.
     */
    private[this] def next() {
        shift(1)
    }

    /**
     * Changes text highlighting for cursor search.
     *
     * @param pos Highlighted position.
     */
    protected def cursorSearch(pos: VisorHighlightPosition) {
        pos.background(searchCursorBackground)
        pos.borderColor(searchCursorBorder)
    }

    /**
     * Changes text highlighting for standard search.
     *
     * @param pos Highlighted position.
     */
    protected def highlightSearch(pos: VisorHighlightPosition) {
        pos.background(searchBackground)
        pos.borderColor(searchBorder)
    }

    /**
     * Handles log font change.
     */
    protected def fontChanged() {
        txtArea.setFont(VisorPreferences.getLogFont)
    }

    /**
     * Gets last name of the given path.
     *
     * @param f Path.
     * @return Part of the path after the last separator.
     */
    protected def folder(f: String) =
        f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)

    /**
      * Make styled count of lines.
      *
      * @param cnt Lines count.
      */
    protected def makeStyledLinesCnt(cnt: Int) = "Lines: {" + cnt + ":b}"

    /**
      * Make styled last modified date.
      *
      * @param time Last modified date.
      */
    protected def makeStyledLastModified(time: Long) =
        "Modified: {" + (if (time > 0) VisorFormat.mdhms(time).replace(":", "\\:") else "n/a") + ":b}"

    /**
      * Make styled search result count.
      *
      * @param cnt Lines count.
      */
    protected def makeStyledSearchRes(cnt: Int) = "Found: {" + cnt + ":b}"

    /**
     * Shows popup for main log text area.
     *
     * @param e Mouse event.
     */
    protected def showTextPopup(e: MouseEvent)

    /**
      * Creates message to display while log file content is loading.
      *
      * @return Message lines to display.
      */
    protected def loadMsg: Seq[String]

    /**
      * Creates layout for panel with label and text field for search on text area.
      * @return Created panel.
      */
    protected def searchPanel() =
        VisorMigLayoutHelper(new JPanel, "ins 0, hidemode 3", "[]15[]15[]5[]5[]5[]5[]")
            .add(linesCntLb)
            .add(lastModLb)
            .add(searchLb)
            .add(searchTf)
            .add(VisorButton(prevAct, 3))
            .add(VisorButton(nextAct, 3))
            .add(searchResLb)
            .container

    /**
      * Creates panel to display loading status and download.
      * @return Created panel.
      */
    protected def loadPanel(): JPanel

    /**
      * Creates text area panel.
      *
      * @return Created panel.
      */
    protected def textPanel(): JPanel

    /**
      * Creates tab layout.
      *
      * @return Layout helper.
      */
    protected def makeLayout() = {
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill, grow]", "[][][fill, grow]")
            .add(headerPanel, "split 2, push")
            .add(tabActionsButtons, "grow 0")
            .add(searchPanel, "split 2, push")
            .add(loadPanel(), "grow 0")
            .add(textPanel)
    }

    /**
      * Gets total size of file on disk in bytes.
      *
      * @return File size.
      */
    protected def fileSize(): Long

    /**
      * Check if file has been modified and start asynchronous load of log file.
      *
      * @param off Offset from end of file.
      */
    protected def loadAsync(off: Long = 0)

    /**
      * Refresh tab content.
      */
    @impl protected def updateTab() {
        VisorGuiUtils.edtInvokeAndWait({
            val newBufSize = lclLogBufSpin.getValue.asInstanceOf[Int] * 1024

            // If we are switching to lower buffer size,
            // then reload log even if file size is lover then last known.
            if (newBufSize != bufSz && (fileSize() > newBufSize || fileSize() > bufSz)) {
                lastModified = -1
                bufSz = newBufSize
            }
        })

        loadAsync()
    }

    /**
      * Updates text in text area.
      *
      * @param text Text to place into text area.
      */
    protected def updateText(text: String)

    /**
     * @return Tab header panel.
     */
    protected def headerPanel(): JPanel
    
    /**
      * Tab close callback.
      */
    @impl def onClosed() {
        VisorPreferences.unregister(this)
        VisorGuiModel.cindy.unregister(this)
    }

    /**
      * Focuses on default active control which requires focus.
      */
    override protected def internalFocusDefaultActiveControl() {
        searchTf.requestFocus()
    }

    /**
     * Specific log highlight position with support for removal and repaint.
     *
     * @param start Starting offset.
     * @param end Ending offset.
     */
    protected case class VisorHighlightPosition(start: Int, end: Int) {
        private var tag: Highlighter.Highlight = null

        def this(start: Int, end: Int, tag: AnyRef) {
            this(start, end)

            this.tag = tag.asInstanceOf[Highlighter.Highlight]
        }

        def tag(value: AnyRef) {
            tag = value.asInstanceOf[Highlighter.Highlight]
        }

        def borderColor(color: Color) {
            tag.getPainter match {
                case p: VisorBorderHighlightPainter => p.borderColor(color)
                case _ =>
            }
        }

        def background(color: Color) {
            tag.getPainter match {
                case p: VisorBorderHighlightPainter => p.background(Some(color))
                case _ =>
            }
        }
    }
}

object VisorTextViewTab extends Serializable {
    /** Minimum number of chars to start search. */
    final protected val MIN_CHARS_TO_SEARCH = 3
}

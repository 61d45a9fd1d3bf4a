package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.log.{VisorSearchTextField, VisorLogColorScheme}
import javax.swing.event._
import java.awt.event.{ActionEvent, ActionListener, InputEvent, ItemEvent, ItemListener, KeyEvent, MouseAdapter, MouseEvent}

import collection.mutable.ArrayBuffer
import com.jidesoft.swing.JideScrollPane
import java.io.{File, FileWriter, IOException}
import javax.swing._
import javax.swing.text.BadLocationException
import scala.xml.Elem
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.log.VisorLogColorSchemes._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.grid.util.scala.impl
import java.awt.{Color, Point}

/**
 * Companion object.
 */
object VisorTextViewTab {
    /** Number of characters in search string to trigger input. */
    final protected val MIN_CHARS_TO_SEARCH = 3
}

/**
 * Interface for text viewer.
 */
trait VisorView extends JComponent {
    /**
     * Clears view.
     */
    def clear()

    /**
     * Appends string to view.
     *
     * @param text Text to append.
     */
    def append(text: String)

    /**
     * Selects all.
     */
    def selectAll()

    /**
     * @return Selected text or whole buffer if nothing is selected.
     */
    def selectedText(): String

    /**
     * Saves view content to file.
     *
     * @param file File where to save.
     */
    @throws[IOException]("If file operation failed")
    @throws[BadLocationException]("If text access failed")
    def exportBuf(file: File)

    /**
     * Perform painting of selection highlight below text.
     */
    def paintSelectionFirst()

    /**
     * Search given pattern in view.
     * @param ptrn Pattern.
     * @return Sequence of highlight positions for found elements.
     */
    def search(ptrn: java.util.regex.Pattern): Seq[VisorHighlightPosition]

    /**
     * Gets line end offset by line index
     * @param n index of line for which end offset is calculated
     * @return corresponding line end offset
     */
    def getLineEndOffset(n: Int): Int

    /**
     * Gets line start offset by line index
     * @param n index of line for which start offset is calculated
     * @return corresponding line start offset
     */
    def getLineStartOffset(n: Int): Int

    /**
     * Gets point with corresponding mouse click offset
     * @param p position of mouse click on component
     * @return corresponding click offset in text
     */
    def viewToModel(p: Point): Int

    /**
     * @return Count of lines in buffer.
     */
    def lineCount(): Int

    /**
     * Scrolls this view to the beginning of given line.
     *
     * @param n Line number to scroll to.
     */
    def scrollToLine(n: Int)

    /**
     * Scrolls to given offset.
     *
     * @param begin Start offset.
     * @param end End offset.
     */
    def scrollToOffset(begin: Int, end: Int)
}

/**
 * Text view tab UI.
 */
class VisorTextAreaView extends VisorTextArea with VisorView {
    /**
     * Clears view.
     */
    def clear() {
        super.setText("")
    }

    /**
     * Searches given pattern in this view.
     *
     * @param ptrn Pattern.
     * @return Sequence of highlight positions for found elements.
     */
    def search(ptrn: java.util.regex.Pattern): Seq[VisorHighlightPosition] = {
        val doc = getDocument
        val root = doc.getDefaultRootElement
        val line = new javax.swing.text.Segment
        val searchPos = ArrayBuffer.empty[VisorHighlightPosition]

        for (i ← 0 until root.getElementCount) {
            val lineElem = root.getElement(i)
            val startOff = lineElem.getStartOffset

            doc.getText(startOff, lineElem.getEndOffset - startOff - 1, line)

            val matcher = ptrn.matcher(line)

            while (matcher.find) {
                val p = startOff + matcher.start()

                searchPos += VisorHighlightPosition(p, startOff + matcher.end())
            }
        }

        searchPos
    }

    /**
     * @return Count of lines in buffer.
     */
    def lineCount(): Int = {
        val doc = getDocument
        val root = doc.getDefaultRootElement

         if (doc.getLength == 0) 0 else root.getElementCount
    }

    /**
     * @return Selected text or whole buffer if nothing is selected.
     */
    def selectedText(): String = {
        val selected = getSelectedText

        if (selected != null) {
            selected
        }
        else {
            val txt = new javax.swing.text.Segment
            val doc = getDocument

            doc.getText(0, doc.getLength, txt)

            txt.toString
        }
    }

    /**
     * Saves view content to file.
     *
     * @param file File where to save.
     */
    @throws[IOException]("If file operation failed")
    @throws[BadLocationException]("If text access failed")
    def exportBuf(file: File) {
        val fw = new FileWriter(file)

        try {
            val txt = new javax.swing.text.Segment
            val doc = getDocument

            doc.getText(0, doc.getLength, txt)

            fw.write(txt.array, txt.offset, txt.count)
        }
        finally {
            fw.close()
        }
    }

    /**
     * Scrolls this view to the beginning of given line.
     *
     * @param n Line number to scroll to.
     */
    def scrollToLine(n: Int) {
        val off = super.getLineStartOffset(n)

        scrollToOffset(off, off)
    }

    /**
     * Scrolls to given offset.
     *
     * @param begin Start offset.
     * @param end End offset.
     */
    def scrollToOffset(begin: Int, end: Int) {
        scrollRectToVisible(modelToView(math.max(0, begin)).union(modelToView(math.max(0, math.min(end, getDocument.getLength - 1)))))
    }
}

/**
 * Position for highlight.
 *
 * @param start Start position.
 * @param end End position.
 */
case class VisorHighlightPosition(
    start: Int,
    end: Int
) {
    /** Highlight tag. */
    private var tag: javax.swing.text.Highlighter.Highlight = null

    /**
     * Creates position with highlight tag.
     *
     * @param start Start position.
     * @param end End position.
     * @param tag Highlight tag.
     */
    def this(start: Int, end: Int, tag: AnyRef) = {
        this(start, end)

        this.tag = tag.asInstanceOf[javax.swing.text.Highlighter.Highlight]
    }

    /**
     * Set highlight tag.
     *
     * @param value Tag to set.
     */
    def tag(value: AnyRef) {
        this.tag = value.asInstanceOf[javax.swing.text.Highlighter.Highlight]
    }

    /**
     * Setting border color for highlight.
     *
     * @param color Border color.
     */
    def borderColor(color: Color) {
        tag.getPainter match {
            case high: VisorBorderHighlightPainter ⇒ high.borderColor(color)
            case _ ⇒ // No-op.
        }
    }

    /**
     * Setting background for highlight.
     *
     * @param color Background color.
     */
    def background(color: Color) {
        tag.getPainter match {
            case high: VisorBorderHighlightPainter ⇒ high.background(Some(color))
            case _ ⇒ // No-op.
        }
    }
}

/**
 * Abstract Visor text viewer.
 */
abstract class VisorTextViewTab extends VisorDockableTab {
    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, icon())

    /** Amount of bytes to load. */
    protected var bufSz: Int = -1

    /** Time when file was last modified. */
    @volatile protected var lastModified = -1L

    /** Text area highlighter. */
    protected val txtAreaHiLi = new javax.swing.text.DefaultHighlighter

    txtAreaHiLi.setDrawsLayeredHighlights(true)

    /** Cursor search border color. */
    private var searchCursorBorder: Color = VisorTheme.CURSOR_SEARCH_BORDER_COLOR

    /** Cursor search color. */
    private var searchCursorBackground: Color = VisorTheme.CURSOR_SEARCH_BG_COLOR

    /** Search border color. */
    private var searchBorder: Color = VisorTheme.SEARCH_BORDER_COLOR

    /** Search color. */
    private var searchBackground: Color = VisorTheme.SEARCH_BG_COLOR

    /** Currently highlighted position. */
    protected var curHiLiPos: VisorHighlightPosition = null

    /** Search results. */
    protected var searchPos = Seq.empty[VisorHighlightPosition]

    /** Icon for tab */
    def icon(): String

    /** */
    private[this] val searchTip: Elem =
        {<html>
            Dynamically <b>Highlight</b> Matching Text (At Least {VisorTextViewTab.MIN_CHARS_TO_SEARCH} Symbols)<br/>
            Press <b>Enter</b> To Scroll To Matching Text<br/>
            Press <b>Escape</b> To Clear
        </html>}

    /** Search label. */
    protected val searchLb = VisorStyledLabel(
        VisorImages.icon16("find"),
        searchTip
    )

    /** Search text field. */
    protected val searchTf = new VisorSearchTextField(searchTip)

    searchTf.getDocument.addDocumentListener(new DocumentListener {
        /**
         * @param e Event.
         */
        override def changedUpdate(e: DocumentEvent) {}

        /**
         * @param e Event.
         */
        override def removeUpdate(e: DocumentEvent) {
            search(searchTf.getText)
            highlight()
        }

        /**
         * @param e Event.
         */
        override def insertUpdate(e: DocumentEvent) {
            search(searchTf.getText)
            highlight()
        }
    })

    searchTf.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent) {
            if (searchTf.getText.length >= VisorTextViewTab.MIN_CHARS_TO_SEARCH) {
                if (curHiLiPos == null)
                    next()
                else
                    viewComponent.scrollToOffset(curHiLiPos.start, curHiLiPos.end)
            }
        }
    })

    /**
     * Searches text in given load text area and makes highlights.
     *
     * @param input Text to search.
     */
    protected def search(input: String) {
        searchPos = Seq.empty

        if (input.length >= VisorTextViewTab.MIN_CHARS_TO_SEARCH) {
            // Compile regexp pattern.
            val ptrn = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(input), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE)

            searchPos = viewComponent.search(ptrn)

            if (curHiLiPos != null) {
                curHiLiPos = searchPos.find(s ⇒
                    s.end >= curHiLiPos.start && curHiLiPos.end >= s.start
                ).getOrElse(null)
            }
        }

        searchTf.updateBackground(input.length > 0 && searchPos.isEmpty)
        searchResLb.setStyledText(makeStyledSearchRes(searchPos.size))

        nextAct.setEnabled(searchPos.nonEmpty)
        prevAct.setEnabled(searchPos.nonEmpty)
    }

    /** Cleared or not. */
    @volatile protected var cleared: Boolean = false

    /** Clear current log view. */
    protected val clearAct = VisorAction("Clear",
        <html><b>Clear</b> Log Buffer</html>,
        body = (e: ActionEvent) => {
            if (VisorMessageBox.ask(VisorTextViewTab.this, "Clear Log Buffer", "Are you sure you want to clear log buffer?")) {
                clear()

                cleared = true

                ovrMsg.showMessage("Buffer Was Cleared", "No log to show...")
            }
        }
    )

    /** Download local copy of file to local file system. */
    protected val downloadAct = VisorAction("Download",
        <html><b>Download</b> File From Remote Node To Local Disk</html>,
        "download",
        toggle = false,
        body = (e: ActionEvent) => download()
    )

    /**
     * Download file.
     */
    protected def download()

    /**
     * Tooltip text for given text offset.
     *
     * @param off Text offset.
     * @return Tooltip text.
     */
    protected def tooltipText(off: Int): String

    /** Copy selected text to clipboard. */
    protected val cpAct = VisorAction("Copy",
        <html><b>Copy</b> Selected Text Or Whole Buffer To Clipboard</html>,
        "clipboard_add",
        KeyStroke.getKeyStroke(KeyEvent.VK_C, CMD_CTRL_DOWN_MASK),
        true,
        body = (e: ActionEvent) => copyToClipboard(viewComponent.selectedText())
    )

    /**
     * Export buffer content to local file.
     */
    private[this] def export() {
        val fc = fileChooser(
            "Export To Local File",
            JFileChooser.SAVE_DIALOG,
            icon = Some("export")
        )

        if (fc.showDialog(getTopLevelAncestor, "Export") == JFileChooser.APPROVE_OPTION) {
            try {
                viewComponent.exportBuf(fc.getSelectedFile)
            }
            catch {
                case e: Exception ⇒ VisorMessageBox.omg(VisorTextViewTab.this, "Export to local file failed.", e)
            }
        }
    }

    /** Save to local file action. */
    protected val exportAct = VisorAction("Export",
        <html><b>Export</b> Buffer Content To Local File</html>,
        "export",
        KeyStroke.getKeyStroke(KeyEvent.VK_E, CMD_CTRL_DOWN_MASK),
        true,
        body = (e: ActionEvent) => export()
    )

    /** Selects all text in view. */
    protected val selectAllAct = new VisorAction("Select All",
        <html><b>Select All</b> Buffer Content</html>,
        "selection",
        KeyStroke.getKeyStroke(KeyEvent.VK_A, CMD_CTRL_DOWN_MASK),
        action = (e: ActionEvent) => {
            viewComponent.requestFocus()
            viewComponent.selectAll()
        }) {
        @impl def active = viewComponent.lineCount() > 0
    }

    /**
     * Callback on font change.
     */
    protected def fontChanged(): Unit = {
        viewComponent.setFont(VisorPreferences.getLogFont)
    }

    // Register UI callback for font.
    VisorPreferences.register(this, Set("logTab.font"), _ ⇒ fontChanged())

    /**
     * Change color scheme.
     *
     * @param s Color scheme to change to.
     */
    protected def changeColorScheme(s: VisorLogColorScheme) {
        viewComponent.setBackground(s.background)
        viewComponent.setForeground(s.foreground)
        viewComponent match {
            case txt: javax.swing.text.JTextComponent ⇒
                txt.setSelectionColor(s.selectionBackground)
                txt.setSelectedTextColor(s.selectionForeground)

            case _ ⇒ // No-op.
        }

        searchBackground = s.search
        searchBorder = s.searchBorder
        searchCursorBackground = s.searchCursor
        searchCursorBorder = s.searchCursorBorder
    }

    /**
     * Calculate new highlights.
     *
     * @param pos Highlight position.
     */
    protected def cursorSearch(pos: VisorHighlightPosition) {
        pos.background(searchCursorBackground)
        pos.borderColor(searchCursorBorder)
    }

    /**
     * Calculate new highlights.
     *
     * @param pos Highlight position.
     */
    protected def highlightSearch(pos: VisorHighlightPosition) {
        pos.background(searchBackground)
        pos.borderColor(searchBorder)
    }

    /**
     * Painter for search highlights.
     */
    protected def searchPainter = new VisorBorderHighlightPainter(searchBorder, Some(searchBackground))

    /**
     * Highlights all found elements.
     */
    protected def highlight() {
        txtAreaHiLi.removeAllHighlights()

        searchPos foreach (p ⇒ p.tag(txtAreaHiLi.addHighlight(p.start, p.end, searchPainter)))
        if (curHiLiPos != null)
            cursorSearch(curHiLiPos)

        viewComponent.paintSelectionFirst()
    }

    /**
     * Shift highlight to next occurrence.
     *
     * @param shift Shift.
     */
    private[this] def shift(shift: Int) {
        if (searchPos.nonEmpty) {
            curHiLiPos =
                if (curHiLiPos == null)
                    searchPos.head
                else {
                    highlightSearch(curHiLiPos)

                    val newIdx = searchPos.indexOf(curHiLiPos) + shift match {
                        case -1 ⇒ searchPos.size - 1
                        case n if n == searchPos.size ⇒ 0
                        case n ⇒ n
                    }

                    searchPos(newIdx)
                }

            cursorSearch(curHiLiPos)

            viewComponent.scrollToOffset(curHiLiPos.start, curHiLiPos.end)
            viewComponent.repaint()
        }
    }

    /** Show and highlight previous search occurrence if any. */
    private[this] def previous() {
        shift(-1)
    }

    /** Show and highlight next search occurrence if any. */
    private[this] def next() {
        shift(1)
    }

    /**
     * Text view component.
     */
    protected lazy val viewComponent: VisorView = {
        val txtArea = new VisorTextAreaView {
            /**
             * @param evt Event
             * @return Tool tip for current mouse position.
             */
            override def getToolTipText(evt: MouseEvent) =
                tooltipText(viewToModel(new Point(0, evt.getY)))
        }

        txtArea.setHighlighter(txtAreaHiLi)
        txtArea.setFont(VisorPreferences.getLogFont)
        txtArea.setEditable(false)
        txtArea.setLineWrap(false)

        txtArea
    }

    /** Scroll pane with log text area. */
    protected val scroll = new JideScrollPane(viewComponent)

    scroll.setBorder(VisorTheme.TEXT_AREA_BORDER)

    /** Message to show in loading panel. */
    protected def loadMsg: Seq[String]

    /** Popup overlay message in scroll in case of long process of data load. */
    protected val ovrMsg: VisorOverlayBusyMessage[JideScrollPane] =
        VisorOverlayBusyMessage[JideScrollPane](scroll, loadMsg)

    /** Status label. */
    protected val statusLb = VisorStyledLabel("", VisorImages.icon16("sign_warning"))

    statusLb.setVisible(false)

    /**
     * Popup the menu with text for specified mouse event.
     * @param e Mouse event that triggered popup.
     */
    protected def showTextPopup(e: MouseEvent)

    // Install popup listener.
    viewComponent.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            showTextPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showTextPopup(e)
        }
    })

    /** Lines count label. */
    protected val linesCntLb = VisorStyledLabel(makeStyledLinesCnt(0))

    /** Last modified label. */
    protected val lastModLb = VisorStyledLabel(makeStyledLastModified(-1))

    /** Last segment of given path. */
    protected def folder(f: String) = {
        f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)
    }

    /** Lines count label format. */
    protected def makeStyledLinesCnt(cnt: Int) = "Lines: {" + cnt + ":b}"

    /** Last modified label format. */
    protected def makeStyledLastModified(time: Long) =
        "Modified: {" + (if (time > 0) VisorFormat.mdhms(time).replace(":", "\\:") else "n/a") + ":b}"

    /** Results label format. */
    protected def makeStyledSearchRes(cnt: Int) = "Found: {" + cnt + ":b}"

    /** Search results label. */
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

    /**
     * Clears view, search results and disables actions.
     */
    protected def clear() {
        txtAreaHiLi.removeAllHighlights()

        searchPos = Seq.empty

        nextAct.setEnabled(false)
        prevAct.setEnabled(false)

        searchTf.updateBackground(!searchTf.getText.isEmpty)
        searchTf.setEnabled(false)

        downloadAct.setEnabled(false)
        clearAct.setEnabled(false)
        cpAct.setEnabled(false)
        exportAct.setEnabled(false)

        searchResLb.setStyledText(makeStyledSearchRes(0))
        linesCntLb.setStyledText(makeStyledLinesCnt(0))

        viewComponent.clear()
    }

    /** Show and highlight next search occurrence if any. */
    protected val nextAct = VisorAction("Next",
        <html><b>Next</b> Occurrence</html>,
        "arrow2_down_blue",
        KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
        true,
        false,
        body = (e: ActionEvent) => {
            next()
        }
    )

    /** Show and highlight previous search occurrence if any. */
    protected val prevAct = VisorAction("Previous",
        <html><b>Previous</b> Occurrence</html>,
        "arrow2_up_blue",
        KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK),
        true,
        false,
        body = (e: ActionEvent) => {
            previous()
        }
    )

    /** Color scheme chooser. */
    protected val colorSchemeCb = VisorValueComboBox[AnyRef](
        "",
        <html>Choose <b>Color Scheme</b></html>,
        ALL.toArray[AnyRef]
    )

    colorSchemeCb.nameLabel.setIcon(VisorImages.icon16("palette_text"))

    colorSchemeCb.addItemListener(new ItemListener {
        /**
         * Invoked when an item has been selected or deselected.
         * The code written for this method performs the operations
         * that need to occur when an item is selected (or deselected).
         *
         * @param e Event.
         */
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                changeColorScheme(colorSchemeCb.getSelectedItem.asInstanceOf[VisorLogColorScheme])

                txtAreaHiLi.removeAllHighlights()

                highlight()
            }
        }
    })

    /** Header panel. */
    protected def headerPanel(): JPanel

    /** Search log panel. */
    protected def searchPanel(): JPanel = {
        VisorMigLayoutHelper(new JPanel(), "ins 0, hidemode 3", "[]15[]15[]5[]5[]5[]5[]")
            .add(linesCntLb)
            .add(lastModLb)
            .add(searchLb)
            .add(searchTf)
            .add(VisorButton(prevAct, 3))
            .add(VisorButton(nextAct, 3))
            .add(searchResLb).
            container.asInstanceOf[JPanel]
    }

    /** Load local log panel. */
    protected def loadPanel(): JPanel

    /** Text panel. */
    protected def textPanel(): JPanel

    /** Tab layout. */
    protected def makeLayout(): VisorMigLayoutHelper[VisorTextViewTab] = {
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill, grow]", "[][][fill, grow]")
            .add(headerPanel(), "split 2, push")
            .add(tabActionsButtons(), "grow 0")
            .add(searchPanel(), "split 2, push")
            .add(loadPanel(), "grow 0")
            .add(textPanel())
    }

    /**
     * @return Size of data capable to be load in bytes.
     */
    protected def fileSize(): Long

    /**
     * Loads online log.
     */
    protected def loadAsync(off: Long = 0L)

    /**
     * Updates message tab.
     */
    @impl protected def updateTab() {
        edtInvokeAndWait {
            val newBufSize = lclLogBufSpin.getValue.asInstanceOf[Int] * 1024

            if (newBufSize != bufSz && (fileSize() > newBufSize || fileSize() > bufSz)) {
                lastModified = -1

                bufSz = newBufSize
            }
        }

        loadAsync()
    }

    protected def updateText(text: String)

    /**
     * On closing text tab.
     */
    @impl def onClosed() {
        VisorPreferences.unregister(VisorTextViewTab.this)
        VisorGuiModel.cindy.unregister(VisorTextViewTab.this)
    }
}

package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.GridUtils.closeQuiet
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel, VisorScrollBarToolTip, VisorStyledLabel, VisorValueComboBox}
import org.renvano.visor.gui.images.VisorImages.icon48
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.{VisorFileTypeDictionary, VisorFormat => VF, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._

import java.awt.EventQueue
import java.awt.event._
import java.io.IOException
import java.nio.charset._
import javax.swing._

/**
 * Simple file viewer.
 */
class VisorFileViewTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    @impl val fm: VisorFileManager,
    @impl var cachedFile: VisorFileCached) extends VisorTextViewTab {
    import VisorFileViewTab._

    /** Tab icon */
    @impl def icon(): String = VisorFileTypeDictionary.iconName(
        if (cachedFile.name.contains('.')) Some(VisorFileTypeDictionary.extension(cachedFile.name)) else None)

    /** Tab tooltip */
    @impl val tooltip = xmlElementToString(<html>File Viewer For: <b>{cachedFile.fullName}</b></html>)

    /** Enable tab prefs */
    @impl val prefName = "tabs.fileSystemManager"

    /**
     * Create file view file content panel.
     *
     * @return New file view file content panel.
     */
    @impl protected def loadPanel(): JPanel = {
        VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "push[][]15[][]15[]5[]").
            add(charsetCb.nameLabel).
            add(charsetCb).
            add(colorSchemeCb.nameLabel).
            add(colorSchemeCb).
            add(VisorButton(cpAct)).
            add(VisorButton(exportAct)).
            container
    }

    @impl protected def tooltipText(off: Int): String = ""

    /**
     * Create file view file header panel.
     *
     * @return New file view file header panel.
     */
    @impl protected def headerPanel(): JPanel = {
        VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "[][]15[][]push", "[]2[]").
            add(VisorStyledLabel(icon48("text")), "west").
            add(fileNameLb.nameLabel).add(fileNameLb).
            add(fileAbsOff.nameLabel).add(fileAbsOff).
            add(fileSizeLb.nameLabel).add(fileSizeLb).
            add(fileRelativeOff.nameLabel).add(fileRelativeOff).
            container
    }

    /**
     * Create text panel with overlay support.
     *
     * @return New `Text` panel.
     */
    @impl protected def textPanel(): JPanel = {
        VisorMigLayoutHelper(new JPanel(), "hidemode 3, ins 0, fill, wrap", "[fill, grow][]", "[fill, grow][]").
            add(ovrMsg.layered).
            add(fileScrollBar).
            add(statusLb, "span").
            container
    }

    /** File path. */
    private[this] def filePath(): String = cachedFile.path

    /** Header file name label. */
    private[this] val fileNameLb = VisorHeaderLabel(
        "File Name:",
        xmlElementToString(<html><b>File Full Name</b> => %s</html>)
    )

    fileNameLb.setString(cachedFile.name, cachedFile.fullName)

    /** Current file last modified timestamp. */
    private[this] def fileLastModified(): Long = cachedFile.lastModified

    /** Header file size label. */
    private[this] val fileSizeLb = VisorHeaderLabel(
        "File Size:",
        xmlElementToString(<html><b>File Size</b> => %s</html>)
    )

    /** Current file size. */
    @impl protected def fileSize(): Long = cachedFile.length

    fileSizeLb.setMemory(cachedFile.length)

    /** Header absolute position in file label. */
    private[this] val fileAbsOff = VisorHeaderLabel(
        "View Absolute Offset:",
        xmlElementToString(<html><b>View Absolute Offset</b> => %s</html>)
    )

    fileAbsOff.setMemory(0, 2)

    /** Header relative position in file label. */
    private[this] val fileRelativeOff = VisorHeaderLabel(
        "View Relative Offset:",
        xmlElementToString(<html><b>View Relative Offset</b> => %s</html>)
    )

    fileRelativeOff.setPercent(0.0)

    /** Character sets combo box. */
    private[this] val charsetCb = VisorValueComboBox(
        "Encoding:",
        "",
        Charset.availableCharsets().keySet().toArray,
        Some("UTF-8")
    )

    charsetCb.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                spawn {
                    edtInvokeAndWait(ovrMsg.showIcon())

                    perceptualDelay(500)

                    val newText = new String(fileBuf, 0, bufSz, charsetCb.value.toString)

                    eventQueue({
                        updateText(newText)

                        ovrMsg.hide()
                    })
                }
            }
        }
    })

    /** Current position of viewing buffer in file. */
    private[this] var fileOff: Long = 0L

    /** Multiplier to change from file offset `Int` to long. */
    private[this] var fileScrollBarScale: Int = 1

    /** File scroll bar. */
    private[this] val fileScrollBar = new JScrollBar()

    // Custom tooltip for file scroll bar.
    new VisorScrollBarToolTip(
        fileScrollBar,
        tipTemplate = xmlElementToString(
            <html><b>File Absolute Offset</b> => %s<br/><b>File Relative Offset</b> => %s</html>
        )
    ) {
        override def getToolTipText(evt: MouseEvent, mdl: BoundedRangeModel): String = {
            val fileOff = mdl.getValue.toLong * fileScrollBarScale

            arrow(tipTemplate).format(VF.memory(fileOff, 2), VF.percent(toPercent(fileOff), 2, "%"))
        }
    }

    fileScrollBar.addAdjustmentListener(new AdjustmentListener {
        def adjustmentValueChanged(evt: AdjustmentEvent) {
            val newFileOff = evt.getValue.toLong * fileScrollBarScale

            if (!evt.getValueIsAdjusting && fileOff != newFileOff) {
                fileOff = newFileOff

                updateTabAsync()
            }
            else
                setHeaderOffset(newFileOff)
        }
    })

    // Custom tooltip for text scroll bar.
    new VisorScrollBarToolTip(
        scroll.getVerticalScrollBar,
        tipTemplate = xmlElementToString(
            <html><b>Buffer Absolute Offset</b> => %s<br/><b>Buffer Relative Offset</b> => %s</html>
        )
    ) {
        override def getToolTipText(evt: MouseEvent, mdl: BoundedRangeModel): String = {
            val bufOff = txtArea.viewToModel(scroll.getViewport.getViewPosition)

            arrow(tipTemplate).format(VF.memory(bufOff, 2), VF.percent(toPercent(bufOff, bufSz), 2, "%"))
        }
    }

    /** Update file absolute and relative offset. */
    private[this] def setHeaderOffset(newFileOff: Long = fileOff) {
        val viewerOff = newFileOff + txtArea.viewToModel(scroll.getViewport.getViewPosition)

        fileAbsOff.setMemory(viewerOff, 2)
        fileRelativeOff.setPercent(toPercent(viewerOff), 2)
    }

    scroll.getVerticalScrollBar.addAdjustmentListener(new AdjustmentListener {
        def adjustmentValueChanged(evt: AdjustmentEvent) {
            setHeaderOffset()
        }
    })

    /** Converts given value to percent of current file size. */
    private[this] def toPercent(off: Long, size: Long = fileSize()) = if (size > 0) off * 100.0 / size else 0.0

    /** Load buffer. Initially empty. */
    private[this] var fileBuf = new Array[Byte](0)

    linesCntLb.setVisible(false)

    makeLayout()

    override def onClosed() {
        fileStreamOpt.foreach(closeQuiet(_))

        super.onClosed()
    }

    @throws(classOf[IOException])
    private[this] def fileChanged: Boolean = {
        val actual = cachedFile.file.cached

        val changed = actual.lastModified != cachedFile.lastModified || actual.length != cachedFile.length

        cachedFile = actual

        changed
    }

    /** Current opened stream. */
    private[this] var fileStreamOpt: Option[VisorSeekableInputStream] = None

    updateTabAsync()

    @impl protected def loadAsync(off: Long = fileOff) {
        edtInvokeAndWait {
            ovrMsg.showIcon()

            if (VIEW_BUF_SIZE != fileBuf.size)
                fileBuf = new Array[Byte](VIEW_BUF_SIZE)

            fileScrollBar.setMinimum(0)

            if (cachedFile.length <= Integer.MAX_VALUE) {
                fileScrollBarScale = 1

                fileScrollBar.setMaximum(cachedFile.length.toInt)
                fileScrollBar.setVisibleAmount(VIEW_BUF_SIZE)
                fileScrollBar.setUnitIncrement(VIEW_BUF_SIZE)
            }
            else {
                fileScrollBarScale = VIEW_BUF_SIZE

                fileScrollBar.setMaximum(math.floor(cachedFile.length.toDouble / VIEW_BUF_SIZE + 1).toInt)
                fileScrollBar.setVisibleAmount(1)
                fileScrollBar.setUnitIncrement(1)
            }
        }

        perceptualDelay(200)

        try {
            if (fileChanged) {
                fileStreamOpt.foreach(closeQuiet(_))
                fileStreamOpt = None
            }

            if (fileStreamOpt.isEmpty)
                fileStreamOpt = Some(cachedFile.file.read().asInstanceOf[VisorSeekableInputStream])

            val fileStream = fileStreamOpt.get

            fileStream.seek(off)

            var bytesRead = 0
            bufSz = 0

            do {
                bufSz += bytesRead

                bytesRead = fileStream.read(fileBuf, bufSz, fileBuf.size - bufSz)
            }
            while (bytesRead != -1 && bufSz < fileBuf.size)

            val text = new String(fileBuf, 0, bufSz, charsetCb.value.toString)

            eventQueue({
                updateText(text)

                statusLb.setVisible(false)
            })
        }
        catch {
            case e: Exception =>
                // Drop stream on error, it will be reopened on next load.
                fileStreamOpt.foreach(closeQuiet(_))
                fileStreamOpt = None

                eventQueue({
                    downloadAct.setEnabled(false)

                    VisorMessageBox.omg(this, VisorFileUtils.errorMessage(VisorFileOperation.READ, cachedFile.fs, e, shorten(cachedFile.name)), e)

                    statusLb.setStyledText("Remote file is not accessible anymore.")
                    statusLb.setVisible(true)
                })
        }
        finally {
            eventQueue({
                val empty = bufSz <= 0

                downloadAct.setEnabled(!empty)

                ovrMsg.setMessage("File Is Empty", "Nothing to show...")
                ovrMsg.showMessage(empty)
            })
        }
    }

    @impl protected def updateText(text: String) {
        assert(EventQueue.isDispatchThread)

        txtArea.setText(text)

        val doc = txtArea.getDocument
        val root = doc.getDefaultRootElement
        val linesCnt = if (doc.getLength == 0) 0 else root.getElementCount

        linesCntLb.setStyledText(makeStyledLinesCnt(linesCnt))

        lastModLb.setStyledText(makeStyledLastModified(fileLastModified()))

        // Update file name and size.
        fileNameLb.setString(folder(filePath()), filePath())
        fileSizeLb.setMemory(fileSize())
        setHeaderOffset()
    }

    /** Messages shown while loading and when there is no content. */
    @impl protected def loadMsg: Seq[String] = Seq("Loading File...", "Nothing To Show")

    @impl protected def download() {
        // No-op.
    }

    /** Refresh action */
    override protected def refreshActionEnabled = true

    override def refreshTab() {
        updateTabAsync()
    }

    /**
     * Update tab systems.
     */
    override protected def updateTab() {
        loadAsync()
    }

    @impl protected def showTextPopup(e: MouseEvent) {
        if (e.isPopupTrigger)
            VisorGuiUtils.populatePopup(
                new JPopupMenu(),

                Seq(
                    prevAct, nextAct,
                    null, // Separator.
                    cpAct, exportAct,
                    null, // Separator.
                    VisorGuiUtils.copyAction(txtArea),
                    VisorGuiUtils.selectAllAction(txtArea)
                )
            ).show(e.getComponent, e.getX, e.getY)
        else
            txtArea.getCaret.setSelectionVisible(true)
    }

    @impl override protected def highlight() {
        txtAreaHiLi.removeAllHighlights()

        searchPos.foreach(p => txtAreaHiLi.addHighlight(p.start, p.end, searchPainter))
    }
}

protected object VisorFileViewTab extends Serializable {
    /** Size of the text chunk to view. */
    final protected val VIEW_BUF_SIZE = 20480
}

package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.VisorFileUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import java.awt.EventQueue
import java.awt.event._
import javax.swing._
import org.renvano.visor.fs.{VisorSeekableInputStream, VisorFileOperation, VisorFileCached, VisorFileManager}
import org.renvano.visor.gui.VisorFileTypeDictionary
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorHeaderLabel
import org.renvano.visor.gui.common.VisorScrollBarToolTip
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.VisorValueComboBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.log.VisorLogColorSchemes
import org.renvano.grid.util.{GridUtils => U}

/**
 * File view tab class.
 *
 * @param owner Tabbed pane that contains this tab.
 * @param name Prefix for tab.
 * @param fm Remote file manager.
 * @param cachedFile Cached file instance to show in new tab.
 */
class VisorFileViewTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    @impl val fm: VisorFileManager,
    @impl var cachedFile: VisorFileCached) extends VisorTextViewTab {
    @impl def icon() = VisorFileTypeDictionary.iconName(cachedFile.extension)

    protected def banner = "text"

    @impl val tooltip = <html>File Viewer For: <b>{cachedFile.fullName}</b></html>

    @impl val prefName = "tabs.fileSystemManager"

    override def onClosed() {
        super.onClosed()

        fileStreamOpt.foreach(U.closeQuiet(_))
    }

    /** File name label. */
    protected val fileNameLb = VisorHeaderLabel(
        "File Name:",
        xmlElementToString(<html><b>File Full Name</b> => %s</html>)
    )

    fileNameLb.setString(cachedFile.name, cachedFile.fullName)

    /** Label that contains information about file size. */
    protected val fileSizeLb = VisorHeaderLabel(
        "File Size:",
        xmlElementToString(<html><b>File Size</b> => %s</html>)
    )

    fileSizeLb.setMemory(cachedFile.length)

    /** Label that contains information about file absolute offset. */
    private[this] val fileAbsOff = VisorHeaderLabel(
        "View Absolute Offset:",
        xmlElementToString(<html><b>View Absolute Offset</b> => %s</html>)
    )

    fileAbsOff.setMemory(0, 2)

    /** Label that contains information about file relative offset. */
    private[this] val fileRelativeOff = VisorHeaderLabel(
        "View Relative Offset:",
        xmlElementToString(<html><b>View Relative Offset</b> => %s</html>)
    )

    fileRelativeOff.setPercent(0.0)

    /** Combo box to choose text encoding. */
    private[this] val charsetCb = VisorValueComboBox[Object](
        "Encoding:",
        xmlElementToString(<html>Choose <b>File Text Encoding</b></html>),
        java.nio.charset.Charset.availableCharsets().keySet().toArray,
        Some("UTF-8")
    )

    // Change encoding and show file with new encoding.
    charsetCb.addItemListener(new ItemListener() {
        @impl def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                spawn({
                    edtInvokeAndWait(ovrMsg.showIcon)

                    perceptualDelay(500)

                    val newText = new String(fileBuf, 0, bufSz, charsetCb.value.toString)
                    
                    eventQueue(() => {
                        updateText(newText)
                        
                        ovrMsg.hide()
                    })
                })
            }
        }
    })

    /** Current absolute offset of the file opened in viewer. */
    private[this] var fileOff = 0L

    /** Scale for scroll bar, if size of file is greater then Integer.MAX_VALUE */
    private[this] var fileScrollBarScale: Int = 1

    /** File scroll bar. */
    private[this] val fileScrollBar = new JScrollBar()

    new VisorScrollBarToolTip(fileScrollBar,
        tipTemplate = xmlElementToString(<html><b>File Absolute Offset</b> => %s<br/><b>File Relative Offset</b> => %s</html>)) {
        /** {@inheritDoc} */
        def getToolTipText(evt: MouseEvent, mdl: BoundedRangeModel) = {
            val fileOff = mdl.getValue.toLong * fileScrollBarScale

            arrow(tipTemplate).format(memory(fileOff, 2), percent(toPercent(fileOff), 2, "%"))
        }
    }

    fileScrollBar.addAdjustmentListener(new AdjustmentListener() {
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

    /** Scroll bar tool tip for the text view. */
    new VisorScrollBarToolTip(scroll.getVerticalScrollBar,
        tipTemplate = xmlElementToString(<html><b>Buffer Absolute Offset</b> => %s<br/><b>Buffer Relative Offset</b> => %s</html>)) {
        /** {@inheritDoc} */
        def getToolTipText(evt: MouseEvent, mdl: BoundedRangeModel) = {
            val bufOff = viewComponent.viewToModel(scroll.getViewport.getViewPosition)

            arrow(tipTemplate).format(memory(bufOff, 2), percent(toPercent(bufOff, bufSz), 2, "%"))
        }
    }

    scroll.getVerticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
        def adjustmentValueChanged(evt: AdjustmentEvent) {
            setHeaderOffset()
        }
    })

    /** Utility to convert offset to percent. */
    private[this] def toPercent(off: Long, size: Long = fileSize): Double =
        if (size > 0) off * 100.0 / size else 0.0

    /**
     * Updates data in offset labels.
     *
     * @param newFileOff Optional new file offset. If not set - current file offset to be used.
     */
    protected def setHeaderOffset(newFileOff: Long = fileOff) {
        val viewerOff = newFileOff + viewComponent.viewToModel(scroll.getViewport.getViewPosition)

        fileAbsOff.setMemory(viewerOff, 2)
        fileRelativeOff.setPercent(toPercent(viewerOff), 2)
    }

    /** Buffer that contains a portion of file opened for viewing. */
    protected var fileBuf = new Array[Byte](0)

    @impl protected def loadMsg = Seq("Loading File...", "Nothing To Show")

    @impl protected def showTextPopup(e: MouseEvent) {
        if (e.isPopupTrigger)
            populatePopup(new JPopupMenu(), Seq(prevAct, nextAct, null, cpAct, exportAct, null, selectAllAct)).
                show(e.getComponent, e.getX, e.getY)
    }

    @impl protected def tooltipText(off: Int) = ""

    @impl protected def download() {
        // No-op.
    }

    @impl protected def headerPanel() =
        VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "[][]15[][]push", "[]2[]")
            .add(VisorStyledLabel(VisorImages.icon48(banner)), "west")
            .add(fileNameLb.nameLabel)
            .add(fileNameLb)
            .add(fileAbsOff.nameLabel)
            .add(fileAbsOff)
            .add(fileSizeLb.nameLabel)
            .add(fileSizeLb)
            .add(fileRelativeOff.nameLabel)
            .add(fileRelativeOff)
            .container

    @impl protected def loadPanel() =
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "push[][]15[][]15[]5[]")
            .add(charsetCb.nameLabel)
            .add(charsetCb)
            .add(colorSchemeCb.nameLabel)
            .add(colorSchemeCb)
            .add(VisorButton(cpAct))
            .add(VisorButton(exportAct))
            .container

    @impl protected def textPanel() =
        VisorMigLayoutHelper(new JPanel(), "hidemode 3, ins 0, fill, wrap", "[fill, grow][]", "[fill, grow][]")
            .add(ovrMsg.layered)
            .add(fileScrollBar)
            .add(statusLb, "span")
            .container

    linesCntLb.setVisible(false)

    makeLayout()

    /**
     * @return Path to the file.
     */
    protected def filePath() = cachedFile.path

    /**
     * @return Size of the file.
     */
    @impl protected def fileSize() = cachedFile.length

    /**
     * @return Last modified time of the file.
     */
    protected def fileLastModified() = cachedFile.lastModified

    /** Currently opened input stream for viewing file content. */
    private[this] var fileStreamOpt: Option[VisorSeekableInputStream] = None

    // Start update in separated thread.
    updateTabAsync()

    changeColorScheme(VisorLogColorSchemes.DEFAULT)

    /**
     * Checks is file opened in viewer was changed.
     *
     * @return `True` is file was changed and `false` otherwise.
     * @throws IOException If failed to check.
     */
    @throws(classOf[java.io.IOException])
    private[this] def fileChanged: Boolean = {
        // Get actual file state to check for changes.
        val actual = cachedFile.file.cached

        val changed = actual.lastModified != cachedFile.lastModified || actual.length != cachedFile.length

        cachedFile = actual

        changed
    }

    override protected def updateTab() { loadAsync() }

    /**
     * Decodes buffer with selected encoding and shows it.
     */
    protected def displayFile() {
        val text = new String(fileBuf, 0, bufSz, charsetCb.value.toString)

        // Update GUI in EDT thread.
        eventQueue(() => updateText(text))
    }

    /**
     * Fill buffer by data from file asynchronously.
     *
     * @param off Absolute offset in file to read from.
     */
    @impl protected def loadAsync(off: Long = fileOff) {
        edtInvokeAndWait {
            ovrMsg.showIcon()

            if (VisorFileViewTab.VIEW_BUF_SIZE != fileBuf.size)
                fileBuf = new Array[Byte](VisorFileViewTab.VIEW_BUF_SIZE)

            fileScrollBar.setMinimum(0)

            // Scroll bar values are limited by Integer.MAX_VALUE.
            if (cachedFile.length <= Integer.MAX_VALUE) {
                fileScrollBarScale = 1

                fileScrollBar.setMaximum(cachedFile.length.toInt)
                fileScrollBar.setVisibleAmount(VisorFileViewTab.VIEW_BUF_SIZE)
                fileScrollBar.setUnitIncrement(VisorFileViewTab.VIEW_BUF_SIZE)
            }
            else {
                fileScrollBarScale = VisorFileViewTab.VIEW_BUF_SIZE

                fileScrollBar.setMaximum(math.floor(cachedFile.length.toDouble / VisorFileViewTab.VIEW_BUF_SIZE + 1).toInt)
                fileScrollBar.setVisibleAmount(1)
                fileScrollBar.setUnitIncrement(1)
            }
        }

        perceptualDelay(200)

        try {
            if (fileChanged) {
                // Close input stream to previous version of file.
                fileStreamOpt.foreach(U.closeQuiet(_))
                fileStreamOpt = None
            }

            if (fileStreamOpt.isEmpty) {
                // Open file input stream.
                fileStreamOpt = Some(cachedFile.file.read())
            }

            val fileStream = fileStreamOpt.get

            // Seek to a right position.
            fileStream.seek(off)

            var cntRead = 0

            bufSz = 0

            do {
                bufSz += cntRead

                cntRead = fileStream.read(fileBuf, bufSz, fileBuf.size - bufSz)

            }
            while (cntRead != -1 && bufSz < fileBuf.size)

            displayFile()

            eventQueue(() => statusLb.setVisible(false))
        }
        catch {
            case e: Exception =>
                fileStreamOpt.foreach(U.closeQuiet(_))
                fileStreamOpt = None

                eventQueue(() => {
                    downloadAct.setEnabled(false)

                    VisorMessageBox.omg(
                        this,
                        errorMessage(VisorFileOperation.READ, cachedFile.fs, e, shorten(cachedFile.name)),
                        e
                    )

                    statusLb.setStyledText("Remote file is not accessible anymore.")

                    statusLb.setVisible(true)
                })
        }
        finally {
            eventQueue(() => {
                val empty = bufSz <= 0

                downloadAct.setEnabled(!empty)

                ovrMsg.setMessage("File Is Empty", "Nothing to show...")

                ovrMsg.showMessage(empty)
            })
        }
    }

    /**
     * This method should only be called on EDT.
     *
     * @param text Text to show.
     */
    @impl protected def updateText(text: String) {
        assert(EventQueue.isDispatchThread)

        viewComponent.clear()

        viewComponent.append(text)

        linesCntLb.setStyledText(makeStyledLinesCnt(viewComponent.lineCount))

        lastModLb.setStyledText(makeStyledLastModified(fileLastModified))

        fileNameLb.setString(folder(filePath), filePath)

        fileSizeLb.setMemory(fileSize)

        setHeaderOffset()
    }

    override def refreshTab() { updateTabAsync() }

    override protected def refreshActionEnabled = true
}

protected object VisorFileViewTab extends Serializable {
    /** Buffer size. */
    final protected val VIEW_BUF_SIZE = 20480
}

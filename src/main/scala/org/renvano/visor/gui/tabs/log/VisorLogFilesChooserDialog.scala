package org.renvano.visor.gui.tabs.log

import com.jidesoft.swing.JideScrollPane
import java.awt.{Dimension, Window}
import java.awt.event.ActionEvent
import javax.swing.JPanel
import javax.swing.event.{TableModelEvent, TableModelListener, ListSelectionEvent}
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Interactive dialog allow user to choose one or more files to view.
 *
 * @param win GUI window.
 * @param files Unique log file descriptors to choose from.
 */
private[log] abstract class VisorLogFilesChooserDialog(
    private[this] val win: Window,
    val files: Seq[(String, Long, Long)]) extends VisorDialog(win) {
    protected val mdl = new VisorLogFilesTableModel(files)
    protected val tbl = VisorTable(mdl)
    protected val cntLb = new VisorNumberLabel("Available Log Files:",
        "Number Of Available Log Files", mdl.getRowCount)

    // Show number of available files.
    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            cntLb.setNumber(mdl.getRowCount)
        }
    })

    protected val selLb = VisorSelectedNumberLabel(
        xmlElementToString(
            <html><b>Number Of Selected</b> Log Files => %s</html>
        )
    )

    // Show number of selected files.
    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting)
            selLb.setSelected(tbl.getSelectedRowCount)
    })

    protected val filterTf = VisorTableFilterTextField(
        mdl,
        "File Filter:",
        xmlElementToString(
            <html>Dynamically <b>Filter</b> Table By Log File Name</html>
        ),
        consumeEsc = false
    )

    tbl.setDoubleClickAndEnterActions(VisorAction(body = _ => select()))

    protected val ovrBusyMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Log Files",
        "Check Your Filter"
    )

    mdl.setOverlay(ovrBusyMsg)

    /**
     * Initialize all of the GUI components.
     */
    protected def initComponents(): Unit

    setPreferredSize(new Dimension(700, 500))
    setResizable(false)

    /**
     *
     * @return Unique selected files.
     */
    def selectedFiles() = {
        if (tbl.getSelectedRowCount > 0)
            tbl.getSelectedRows.toSeq.map(mdl.getFileAt)
        else
            // Consider empty selection as selection of all elements.
            (0 until mdl.getRowCount).map(i => mdl.getFileAt(i))
    }

    closeAct.setTooltip(xmlElementToString(
        <html><b>Close</b> Log Files Chooser Dialog</html>
    ))

    protected def select(): Unit
}

/**
 * Interactive dialog allow user to choose one or more files to open in Log Viewer.
 *
 * @param win GUI window.
 * @param files Unique log files descriptors to choose from.
 */
class VisorLogFilesOpenDialog(
    private[this] val win: Window,
    files: Seq[(String, Long, Long)]) extends VisorLogFilesChooserDialog(win, files) {
    /**
     * Initialize all of the GUI components.
     */
    protected def initComponents() {
        val topPane = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill, grow]10[]")
            .add(new VisorDialogBanner("text", "Log Files", "Select Log Files to View"), "north")

        val filters = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]5[]15[]5[]")
            .add(cntLb)
            .add(selLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container

        topPane
            .add(filters)
            .add(ovrBusyMsg.layered)

        val buttons = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(openAct))
            .add(VisorButton(closeAct))

        topPane.add(buttons.container, "w pref!, center")

        // Set default button.
        setDefaultAction(closeAct)
        setEscAction(closeAct)
    }

    /** 'Open' action. */
    private[this] val openAct = VisorAction("Open", xmlElementToString(
        <html><b>Open</b> Selected Files In Log Viewer</html>
    ), "text", body = _ => {
        select()
    })

    initComponents()

    override protected def select() {
        val sz = if (tbl.getSelectedRowCount > 0) tbl.getSelectedRowCount else files.size

        // Limit number of files on open.
        if (sz > VisorLogFilesOpenDialog.MAX_FILES_CNT)
            VisorMessageBox.wtf(
                win,
                <span>Too many files selected.<br/>
                    Please select less than <b>{VisorLogFilesOpenDialog.MAX_FILES_CNT}</b> files and try again.</span>
            )
        else
            close(0)
    }
}

/**
 * Companion object.
 */
object VisorLogFilesOpenDialog {
    /** Maximum number of files to open in Log Viewer. */
    protected val MAX_FILES_CNT = 200

    /**
     * Create and show dialog.
     *
     * @param win GUI window.
     * @param files Unique log files descriptors to choose from.
     * @return Newly created dialog.
     */
    def openFor(
        win: Window,
        files: Seq[(String, Long, Long)]): VisorLogFilesOpenDialog = {
        val dlg = new VisorLogFilesOpenDialog(win, files)

        dlg.centerShow()

        dlg
    }
}

/**
 * Interactive dialog allow user to choose one or more files to download from remote node.
 *
 * @param win GUI window.
 * @param files Unique log files descriptors to choose from.
 */
class VisorLogFilesDownloadDialog(private[this] val win: Window,
    files: Seq[(String, Long, Long)]) extends VisorLogFilesChooserDialog(win, files) {
    /** Download button. */
    private[this] val downloadAct = VisorAction("Download", xmlElementToString(
        <html><b>Download</b> Selected Files</html>
    ), "download", body = _ => {
        select()
    })

    /** Size of the file tail to download, in kilobytes. */
    private[this] val sizeContent = VisorValueSpinner(
        "Content Size:",
        xmlElementToString(
            <html>
            Download <b>Last Kilobytes For Selected</b> Log Files<br/>
            Minimum Size Is {VisorFormat.number(1)} kb, Maximum Is {VisorFormat.number(5000)} kb.<br/>
        </html>
        ),
        VisorPreferences.getLogBuffer, 1, 5000, 1, 4
    )

    /** Disables the size spinner when the whole content is requested. */
    private[this] val wholeContent: VisorCheckBox = VisorCheckBox(
        "Whole Content",
        "The Whole Content of Selected Log Files",
        selected = false,
        (e: ActionEvent) => {
            sizeContent.setEnabled(!wholeContent.isSelected)
        })

    initComponents()

    setPreferredSize(new Dimension(950, 500))

    override protected def select() {
        val selFiles = selectedFiles()

        if (selFiles.isEmpty)
            return

        val largestFile = selFiles.maxBy[Long] { case (_, s, _) => s}

        val tooLarge = wholeContent.isSelected && largestFile._2 > VisorLogFilesDownloadDialog.MAX_FILE_SIZE

        // Warn user about large file download.
        if (!tooLarge || VisorMessageBox.ask(win, "Selected Large File",
            <span>
                    Selected file with large size: <b>{VisorFormat.memory(largestFile._2)}</b>. Download may take some time.<br/><br/>
                    Are you sure you want to proceed with download?
                </span>)) {
            close(0)
        }
    }

    /**
     * Initialize all of the GUI components.
     */
    protected def initComponents() {
        val topPane = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill, grow]10[]")
            .add(new VisorDialogBanner("text", "Log Files", "Select Log Files to Download"), "north")

        val filters = VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[][]15[][][]5[]15[]5[]15[]5[]")
            .add(cntLb)
            .add(selLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(sizeContent.nameLabel)
            .add(sizeContent)
            .add(VisorStyledLabel("kb"))
            .add(wholeContent)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container

        topPane
            .add(filters)
            .add(ovrBusyMsg.layered)

        val buttons = VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]")
            .add(VisorButton(downloadAct))
            .add(VisorButton(closeAct))

        topPane.add(buttons.container, "w pref!, center")

        // Set default button.
        setDefaultAction(closeAct)
        setEscAction(closeAct)
    }

    /** @return Block size or `None` if whole content selected. */
    def blockSize() =
        if (wholeContent.isSelected)
            None
        else
            Some(sizeContent.asInt * 1024)
}

/**
 * Companion object.
 */
object VisorLogFilesDownloadDialog {
    protected val MAX_FILE_SIZE = 5 * 1024 * 1000L

    /**
     * Create and show dialog.
     *
     * @param win GUI window.
     * @param files Unique log files descriptors to choose from.
     * @return Newly created dialog.
     */
    def openFor(
        win: Window,
        files: Seq[(String, Long, Long)]): VisorLogFilesDownloadDialog = {
        val dlg = new VisorLogFilesDownloadDialog(win, files)

        dlg.centerShow()

        dlg
    }
}

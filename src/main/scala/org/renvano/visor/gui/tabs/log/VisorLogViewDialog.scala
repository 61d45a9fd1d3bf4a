/*
 * Dialog for choosing a log file on a remote node and opening it in a viewer, with either a fixed
 * text encoding or one detected on the remote side. The folder and filename combo boxes start from
 * the user's saved history, and edits to their text re-check whether the Open action may be
 * enabled. Both Open and Detect Now expand node-ID placeholders into the filename and, in regex
 * mode, validate it locally. They then spawn a worker thread that queries the file properties on
 * VisorGuiModel.cindy and hands the outcome back to the event thread. Open closes the dialog,
 * starts the viewer and records the folder and filename in history only after every check passes.
 */
package org.renvano.visor.gui.tabs.log

import java.awt.event.{ItemEvent, ItemListener}
import java.nio.charset.Charset
import java.util.regex.{PatternSyntaxException, Pattern}
import javax.swing._
import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.common.{VisorButton, VisorStyledLabel, VisorValueComboBox, VisorOverlayBusyIcon, VisorCheckBox, VisorDialog, VisorAction}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.awt.Window
import scala.util.control.Breaks._
import scala.xml.Utility

/**
 * Remote log viewer dialog.
 */
final class VisorLogViewDialog(node: VisorNode, win: Window) extends VisorDialog(win) {
    // The node's ID feeds the banner, the placeholder expansion and every remote call, so a null
    // node is rejected before any component is built.
    assert(node != null)

    /**
     * Cached string form of the node ID; filename takes prefixes of it and the banner shows it
     * upper-cased.
     */
    private[this] val nid = node.id.toString

    private[this] val openAct = VisorAction("Open", "Open Remote Log Viewer", "text.png", body = e => {
        openLog()
    })

    private[this] val detectAct = VisorAction("Detect Now", "Detect Encoding Of Remote File", body = e => {
        detectEncoding()
    })

    private[this] val regexCb = new VisorCheckBox("Regex", "Regular Expression For Multiple Files Log", false)

    /**
     * Items are the names from Charset.availableCharsets, with UTF-8 preselected; detectEncoding
     * later finds its entries by a case-insensitive name match.
     */
    private[this] val charsetCb = VisorValueComboBox("Encoding:", "",
        Charset.availableCharsets.keySet.toArray, Some("UTF-8"))

    private[this] val detectCb = new VisorCheckBox("Auto-Detect Encoding",
        "Auto-Detect Encoding Of Remote File When Loading Log", false)

    /**
     * Pairs of a regex flag and a filename from history; the first element drives the Regex check
     * box and the second fills the filename drop-down.
     */
    private[this] val remoteLogNames = VisorUserHistory.getRemoteLogNames

    private[this] val folderCb = VisorValueComboBox("Folder:",
        "<html><b>Path To Remote Log Folder</b>" +
            "<br>Can Be Absolute Or Relative To Remote RenvaNo Installation Folder</html>",
        VisorUserHistory.getRemoteLogFolders.toArray[AnyRef], None)

    folderCb.setEditable(true)

    private[this] val filenameCb = VisorValueComboBox("Filename / Pattern:",
        "<html><b>Regexp</b> Or <b>Filename</b> To Perform Searching</html>",
        remoteLogNames.map(_._2).toArray[AnyRef], None)

    // Picking a remembered filename restores the regex flag stored with it, so a saved pattern is
    // reinterpreted in the same mode. Only SELECTED events act, which ignores the matching
    // DESELECTED event that Swing also sends.
    filenameCb.addItemListener(new ItemListener() {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                val opt = remoteLogNames.find(_._2 == filenameCb.getSelectedItem)

                if (opt.isDefined)
                    regexCb.setSelected(opt.get._1)
            }
        }
    })

    filenameCb.setEditable(true)

    /**
     * Both combos are made editable before this cast, so their editor components are text fields
     * whose documents carry the typed text; folder and filename read from these rather than from
     * the selected item.
     */
    private[this] val folderEditor = folderCb.getEditor.getEditorComponent.asInstanceOf[JTextField]
    private[this] val filenameEditor = filenameCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    folderEditor.setColumns(35)

    addUndoSupport(folderEditor)
    addUndoSupport(filenameEditor)

    // The regex flag is set before the filename is selected; selecting a history name fires the
    // item listener above, which may set the flag again from the matching history entry.
    regexCb.setSelected(VisorUserHistory.getRemoteLogName._1)
    filenameCb.setSelectedItem(VisorUserHistory.getRemoteLogName._2)
    folderCb.setSelectedItem(VisorUserHistory.getRemoteLogFolder)

    // Computes the initial enabled state once; from then on the document listener keeps it current
    // as the user types.
    checkPath()

    /**
     * Enables open action only if both folder and filename are specified.
     */
    private[this] def checkPath() {
        // Both values are trimmed, so text made only of spaces leaves Open disabled. In regex mode
        // filename is measured after placeholder expansion.
        openAct.setEnabled(folder.length > 0 && filename.length > 0)
    }

    /**
     * Document listener.
     */
    private[this] val docLsn = new javax.swing.event.DocumentListener() {
        def changedUpdate(e: javax.swing.event.DocumentEvent) {
            checkPath()
        }

        def removeUpdate(e: javax.swing.event.DocumentEvent) {
            checkPath()
        }

        def insertUpdate(e: javax.swing.event.DocumentEvent) {
            checkPath()
        }
    }

    folderEditor.getDocument.addDocumentListener(docLsn)
    filenameEditor.getDocument.addDocumentListener(docLsn)

    // While auto-detect is on, the manual charset list and Detect Now are disabled, because
    // openLog then ignores the chosen charset.
    detectCb.addItemListener(new ItemListener() {
        @impl def itemStateChanged(e: ItemEvent) {
            charsetCb.setEnabled(e.getStateChange != ItemEvent.SELECTED)
            detectAct.setEnabled(e.getStateChange != ItemEvent.SELECTED)
        }
    })

    // Runs after the listener is registered, so the change fires it and the dialog opens with the
    // charset controls already disabled.
    detectCb.setSelected(true)

    /**
     * Overlay wrapping the Log Path and Text Encoding panels; its busy state is switched by
     * setBusy, and its layered component is what the dialog layout adds.
     */
    val busyIcon = VisorOverlayBusyIcon(
        VisorMigLayoutHelper(
            new JPanel(),
            "ins 0, wrap",
            "[fill,grow]",
            "[]10[]")
            .add(
                VisorMigLayoutHelper(
                    new JPanel(),
                    "ins 0, wrap",
                    "[]5[grow]",
                    "[]5[]10[]5[]5[]")
                    .setBorder(VisorGuiUtils.titledBorder("Log Path"))
                    .add(folderCb.nameLabel, "spanx")
                    .add(folderCb, "spanx, growx")
                    .add(filenameCb.nameLabel, "spanx")
                    .add(regexCb)
                    .add(filenameCb, "growx")
                    .add(
                        VisorStyledLabel.agenda(
                            "Use regular expression if your node is configured to write log messages into" +
                                "<p>" +
                                "multiple files (i.e. if file size reaches to a certain threshold)." +
                                "<p>" +
                                "For details look at your log configuration such as default-log4j.xml." +
                                "<p>" +
                                "Note that @nid8 and @nid will be expanded to short and full node ID and " +
                                "<p>" +
                                "files detected as binary will be filtered out."
                        ),
                        "spanx, growx"
                    )
                    .container
            )
            .add(
                VisorMigLayoutHelper(
                    new JPanel(),
                    "ins 0, wrap",
                    "[grow]",
                    "[]5[]5[]5[]")
                    .setBorder(VisorGuiUtils.titledBorder("Text Encoding"))
                    .add(detectCb)
                    .add(charsetCb.nameLabel)
                    .add(charsetCb, "growx")
                    .add(VisorButton(detectAct), "w pref!")
                    .container
            )
            .container
    )

    /**
     * Sets busy flag for dialog.
     *
     * @param busy `True` if panel should set busy.
     */
    private[this] def setBusy(busy: Boolean) {
        // Both actions are disabled while a remote query runs, so a second Open or Detect cannot
        // start another worker meanwhile.
        busyIcon.setBusy(busy)

        detectAct.setEnabled(!busy && !detectCb.isSelected)

        if (busy)
            openAct.setEnabled(false)
        else
            checkPath()
    }

    /**
     * Detect encoding button handler.
     */
    private[this] def detectEncoding() {
        // The flag is read once on the event thread, so the worker and the later messages use the
        // mode that was in force when the button was pressed.
        val isRegex = regexCb.isSelected
        val fld = folder
        val fname = filename

        // The pattern is checked after placeholder expansion, so an invalid regex is reported
        // locally and nothing is sent to the node.
        if (isRegex && !isValidRegex(filename)) {
            VisorMessageBox.wtf(
                this,
                "Regular expression syntax is not correct.<br>" +
                "Please change pattern."
            )

            filenameCb.requestFocusInWindow()
        }
        else {
            spawn(() =>
                try {
                    edtInvokeLater(setBusy(true))

                    // The worker pauses one second after queuing setBusy(true) and before calling
                    // fileProperties.
                    Thread.sleep(1000)

                    // Runs on the worker thread. The result is empty when no file matches;
                    // otherwise it holds size, MIME type and encoding, with size -1 treated below
                    // as a missing folder.
                    val opt = VisorGuiModel.cindy.fileProperties(node.id, fld, fname, isRegex)

                    edtInvokeLater({
                        setBusy(false)

                        // The user may have closed the dialog during the remote call; the outcome
                        // is then dropped, but the busy state is still cleared.
                        if (isVisible()) {
                            if (opt.isEmpty)
                                VisorMessageBox.wtf(
                                    VisorLogViewDialog.this,
                                    "No matching files found on remote node.<br>" +
                                    "Please change " + (if (isRegex) "pattern." else "filename.")
                                )
                            else {
                                val (size, mimeT, encoding) = opt.get

                                if (size == -1)
                                    VisorMessageBox.wtf(
                                        VisorLogViewDialog.this,
                                        "Remote log folder is not found.<br>Please change the path and try again."
                                    )
                                else if (size > 0 &&
                                    (mimeT != "text/plain") && (mimeT != "application/xml") && (encoding == null))
                                    VisorMessageBox.wtf(
                                        VisorLogViewDialog.this,
                                        "Matching file is binary (detected MIME type is <b>" +
                                            Utility.escape(mimeT) + "</b>).<br>" +
                                            "Please change filename or pattern."
                                    )
                                else if (encoding == null)
                                    VisorMessageBox.wtf(
                                        VisorLogViewDialog.this,
                                        "Encoding was not detected.<br>" +
                                            "Please choose encoding from drop down list."
                                    )
                                else {
                                    // Compared case-insensitively, so a detected "utf-8" selects
                                    // the "UTF-8" entry; break stops at the first match, and with
                                    // no match the current selection stays unchanged.
                                    val enc = encoding.toLowerCase

                                    breakable {
                                        for (i <- 0 until charsetCb.getItemCount)
                                            if (charsetCb.getItemAt(i).toString.toLowerCase == enc) {
                                                charsetCb.setSelectedIndex(i)

                                                break()
                                            }
                                    }
                                }
                            }
                        }
                    })
                }
                catch {
                    // Only GridException is caught here; it clears the busy state and shows the
                    // error on the main frame, because the dialog may already be gone.
                    case e: GridException =>
                        edtInvokeLater({
                            setBusy(false)

                            VisorMessageBox.omg(
                                VisorGuiManager.frame,
                                "Getting encoding failed due to system error.<br>Refer to the <b>log files</b> on the remote node for more information.",
                                e
                            )
                        })
                }
            )
        }
    }

    /**
     * @return Folder currently specified in folder field.
     */
    private[this] def folder: String = {
        // Read from the editor text, not the combo selection, so typed text that is not yet
        // committed is used.
        folderEditor.getText.trim
    }

    /**
     * @return Filename currently specified in filename editor.
     */
    private[this] def filename: String = {
        val txt = {
            var t = filenameEditor.getText.trim

            // Placeholders expand only in regex mode. @nid8 must be replaced before @nid, or @nid
            // would consume the prefix of "@nid8" and leave a stray 8. For example, with an ID
            // starting 3F2A9C01, "node-@nid8.log" becomes "node-3f2a9c01.log".
            if (regexCb.isSelected) {
                t = t.replace("@nid8", nid.take(8).toLowerCase)
                t = t.replace("@nid", nid.toLowerCase)
            }

            t
        }

        txt
    }

    /**
     * Opens currently selected log file.
     */
    private[this] def openLog() {
        // Same validation and worker flow as detectEncoding; only the final branch differs.
        val isRegex = regexCb.isSelected
        val fld = folder
        val fname = filename
        val rawName = filenameEditor.getText.trim
        val autoDetect = detectCb.isSelected
        val chosen = charsetCb.getSelectedItem.toString

        if (isRegex && !isValidRegex(filename)) {
            VisorMessageBox.wtf(
                this,
                "Regular expression syntax is not correct.<br>" +
                "Please change pattern."
            )

            filenameCb.requestFocusInWindow()
        }
        else {
            spawn(() =>
                try {
                    edtInvokeLater({
                        setBusy(true)
                    })

                    Thread.sleep(1000)

                    val opt = VisorGuiModel.cindy.fileProperties(node.id, fld, fname, isRegex)

                    // With auto-detect on, the detected name is used, or UTF-8 when none was found. With
                    // it off, the user's combo choice is used, even if the node detected something else.
                    val charset = opt.map(p => if (autoDetect) (if (p._3 == null) "UTF-8" else p._3) else chosen).orNull

                    val supported = opt.exists(p => p._1 != -1 &&
                        !(p._1 > 0 && (p._2 != "text/plain") && (p._2 != "application/xml") && p._3 == null)) &&
                        VisorGuiModel.cindy.isCharsetSupported(node.id, charset)

                    edtInvokeLater({
                        setBusy(false)

                        if (isVisible) {
                            if (opt.isEmpty)
                                VisorMessageBox.wtf(
                                    VisorLogViewDialog.this,
                                    "No matching files found on remote node.<br>" +
                                        "Please change " + (if (isRegex) "pattern." else "filename.")
                                )
                            else {
                                // Here, unlike in detectEncoding, a missing encoding does not stop
                                // the open; it only affects which charset is chosen below.
                                val (size, mimeT, enc) = opt.get

                                if (size == -1)
                                    VisorMessageBox.wtf(
                                        VisorLogViewDialog.this,
                                        "Remote log folder is not found.<br>Please change the path and try again."
                                    )
                                else if (size > 0 && (mimeT != "text/plain") && (mimeT != "application/xml") && enc == null)
                                    VisorMessageBox.wtf(
                                        VisorLogViewDialog.this,
                                        "Matching file is binary (detected MIME type is <b>" +
                                            Utility.escape(mimeT) + "</b>).<br>" +
                                            "Please change filename or pattern."
                                    )
                                else {
                                    // The remote node must accept the charset name before anything
                                    // changes; otherwise the dialog stays open so the user can
                                    // pick another encoding.
                                    if (supported) {
                                        // The dialog closes before the viewer opens, and history
                                        // is written only on this success path, so failed attempts
                                        // are never remembered.
                                        close()

                                        VisorNodesActions.openLog(node.id, fld, fname, isRegex, charset, size)

                                        // Stores the raw editor text rather than the expanded
                                        // filename, so @nid placeholders survive in history and
                                        // expand to the correct ID for whichever node is opened
                                        // next.
                                        VisorUserHistory.setRemoteLogName(isRegex, rawName)
                                        VisorUserHistory.setRemoteLogFolder(fld)
                                    }
                                    else
                                        VisorMessageBox.wtf(
                                            VisorLogViewDialog.this,
                                            "Remote node <b>" + node.id +
                                                "</b> does not support encoding: " + charset +
                                                "<br>Please change encoding and try again."
                                        )
                                }
                            }
                        }
                    })
                }
                catch {
                    // This error message is shown without the exception, unlike the one in
                    // detectEncoding.
                    case e: GridException =>
                        edtInvokeLater({
                            setBusy(false)

                            VisorMessageBox.omg(
                                VisorGuiManager.frame,
                                "Checking if remote file exists failed due to system error.<br>" +
                                    "Refer to the <b>log files</b> on the remote node for more information."
                            )
                        })
                }
            )
        }
    }

    /**
     * @param str String to check.
     * @return `True` if `str` is valid regular expression, `false` otherwise.
     */
    private[this] def isValidRegex(str: String): Boolean = {
        try {
            // Only compiles the pattern to test its syntax; the compiled pattern is thrown away,
            // and the remote side receives the original string.
            Pattern.compile(str)

            true
        }
        catch {
            case _: PatternSyntaxException => false
        }
    }

    // Dialog layout: the banner with the node ID sits north, the busy overlay below it, then a
    // centred row with the Open and Close buttons at their preferred width.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[]10[]")
        .add(new VisorDialogBanner("text", "Remote Log Viewer", "Node ID: {" + nid.toUpperCase + ":b}"), "north")
        .add(busyIcon.layered)
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]10[]")
                .add(VisorButton(openAct))
                .add(VisorButton(closeAct))
                .container,
            "w pref!, center"
        )

    // Open is set as the dialog's default action and closeAct as its Escape action; the fixed
    // layout above keeps the dialog non-resizable.
    setDefaultAction(openAct)
    setEscAction(this.closeAct)
    setResizable(false)
}

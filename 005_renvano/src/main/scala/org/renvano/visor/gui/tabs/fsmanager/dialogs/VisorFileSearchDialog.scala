package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.util.regex.{Pattern, PatternSyntaxException}
import javax.swing.{JPanel, JTextField}

import org.renvano.visor.fs.{VisorFile, VisorFileCached}
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.common.{VisorAction, VisorActionValidateDocumentListener, VisorButton, VisorCheckBox,
    VisorDialog, VisorDialogBanner, VisorStyledLabel, VisorValueComboBox}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.{VisorPreferences, VisorUserHistory}
import org.renvano.visor.utils.VisorDebug
import com.jidesoft.grid.SortableTableModel
import scala.util.control.Breaks._

/**
 * File search dialog.
 */
class VisorFileSearchDialog(srcPnl: VisorFsFolderPanel, win: Window)
    extends VisorDialog(win) {
    closeAct.setName("Cancel")

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(
        <html><b>Closes</b> File Search Dialog</html>))

    /** Search action. */
    private[this] val searchAct = VisorAction(
        name = "Search",
        icon = "find",
        tooltip = VisorGuiUtils.xmlElementToString(
            <html><b>Search</b> Files For The Pattern</html>),
        enabled = false,
        act = _ => search()
    )

    /** Search pattern combobox. */
    private[this] val searchPatternCb: VisorValueComboBox[AnyRef] = VisorValueComboBox(
        "Search Pattern:",
        VisorGuiUtils.xmlElementToString(
            <html>Enter <b>File Search</b> Pattern</html>),
        VisorUserHistory.getFileSearchStrings.toArray[AnyRef],
        Some(VisorUserHistory.getFileSearchString)
    )

    /** Search editor. */
    private[this] def searchEditor =
        searchPatternCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    searchPatternCb.setEditable(true)

    searchEditor.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(searchAct))

    searchAct.setEnabled(!searchEditor.getText.isEmpty)

    /** Use regexp for pattern matching. */
    private[this] val regexpCh = new VisorCheckBox(
        "Regular Expression",
        VisorGuiUtils.xmlElementToString(
            <html>Treat Search Pattern As<b>Regular Expression</b></html>),
        VisorPreferences.getFileSearchRegexp
    )

    /** Include directories in search results. */
    private[this] val directoriesCh = new VisorCheckBox(
        "Include Directories",
        VisorGuiUtils.xmlElementToString(
            <html>Indicates Whether To Include<b>Directories</b> In Search Result</html>),
        VisorPreferences.getFileSearchDirs
    )

    /** Include hidden files in search results. */
    private[this] val hiddenCh = new VisorCheckBox(
        "Include Hidden Files",
        VisorGuiUtils.xmlElementToString(
            <html>Indicates Whether To Include <b>Hidden</b> Files In Search Result</html>),
        VisorPreferences.getFileSearchHidden
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[]20[]", "[]10[]10[]").
        add(new VisorDialogBanner("find", "Search", "Search files down from current directory"), "north").
        add(searchPatternCb.nameLabel, "spanx, left").
        add(searchPatternCb, "spanx, growx").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]2[]2[]").
                setBorder(VisorTheme.titledBorder("Search Options")).
                add(regexpCh).
                add(hiddenCh).
                add(directoriesCh).container, "w pref!"
        ).
        add(VisorStyledLabel.agenda(
            "<b>NOTE</b>: Search result is limited to %s files."
                .format(VisorFileSearchDialog.SEARCH_RESULTS_LIMIT)), "top, pad 5 0 5 0").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(searchAct)).
            add(VisorButton(closeAct)).container, "spanx, w pref!, center")

    setDefaultAction(searchAct)

    setEscAction(closeAct)

    setResizable(false)

    lazy val searchResult = {
        val file = srcPnl.currentFolder match {
            case result: VisorSearchResult => result.src
            case f: VisorFile => f
        }

        new VisorSearchResult(file, searchEditor.getText, hiddenCh.isSelected)
    }

    def search() {
        val ptrnOpt =
            try {
                Some(Pattern.compile(
                    if (regexpCh.isSelected)
                        searchEditor.getText
                    else {
                        // Like regular expression, but asterisk matches zero or more characters.
                        // All characters except alphabet, digits and asterisk are escaped.
                        val srchPtrn = searchEditor.getText
                            .replaceAll("[^a-zA-Z0-9\\*]", "\\\\$0")
                            .replaceAll("\\*", ".*")

                        srchPtrn
                    }))
            }
            catch {
                case e: PatternSyntaxException =>
                    VisorMessageBox.omg(this, <html><b>Incorrect Regexp Pattern.</b> <br/>{e.getMessage}</html>)

                    None

                case e: Throwable =>
                    VisorDebug.printStackTrace(e)

                    VisorMessageBox.omg(this, <html><b>Failed to parse Regexp Pattern.</b><br/>{e.getMessage}</html>)

                    None
            }

        ptrnOpt.foreach(ptrn => {
            // Store latest values.
            VisorUserHistory.setFileSearchString(searchEditor.getText)

            VisorPreferences.setFileSearchRegexp(regexpCh.isSelected)
            VisorPreferences.setFileSearchHidden(hiddenCh.isSelected)
            VisorPreferences.setFileSearchDirs(directoriesCh.isSelected)

            srcPnl.setCurrentFolder(searchResult, cacheFileChildren = {
                val includeDirs = directoriesCh.isSelected
                val includeHidden = hiddenCh.isSelected

                doInBackground[Unit, VisorFileCached](
                    publish => {
                        var resCnt = 0

                        def traverse(dirs: Seq[VisorFileCached]) {
                            if (dirs.nonEmpty && !Thread.currentThread().isInterrupted) {
                                dirs.foreach(d => {
                                    assert(d.isDirectory)

                                    if (!Thread.currentThread().isInterrupted)
                                        for (f <- d.file.list(cacheLazily = true)
                                            if (includeDirs || !f.isDirectory) &&
                                                (includeHidden || !f.file.name.startsWith(".")) && ptrn.matcher(f.file.name).matches ) {
                                            resCnt += 1

                                            if (resCnt > VisorFileSearchDialog.SEARCH_RESULTS_LIMIT || publish(f))
                                                break()
                                        }
                                })

                                traverse(dirs.flatten(_.file.list(cacheLazily = true).filter(d => d.isDirectory &&
                                    (includeHidden || !d.file.name.startsWith(".")))))
                            }
                        }

                        breakable {
                            traverse(Seq(searchResult.src.cached))
                        }
                    },
                    result => {
                        if (srcPnl.currentFolder == searchResult) {
                            result match {
                                case Right(files) =>
                                    searchResult.foundFiles ++= files

                                    srcPnl.mdl.rows = Seq(srcPnl.mdl.rows.headOption.getOrElse(searchResult.cached())) ++ searchResult.foundFiles

                                    val sel = srcPnl.getSelectedFiles(convert = true)

                                    srcPnl.mdl.fireTableRowsInserted(searchResult.foundFiles.length - files.length + 1, searchResult.foundFiles.length)

                                    srcPnl.tbl.restoreSelection(sel, (_: SortableTableModel, row: Int) => srcPnl.mdl.getFileAt(row))

                                case Left(_) =>
                                    searchResult.searchCompleted = true

                                    val sel = srcPnl.getSelectedFiles(convert = true)

                                    srcPnl.mdl.rows = Seq(srcPnl.mdl.rows.headOption.getOrElse(searchResult.cached())) ++ searchResult.foundFiles

                                    srcPnl.mdl.notifyTableDataChanged()

                                    srcPnl.tbl.restoreSelection(sel, (_: SortableTableModel, row: Int) => srcPnl.mdl.getFileAt(row))
                            }
                        }
                    },
                    srcPnl.cachedThreadPool
                )
            })

            close()
        })
    }
}

/**
 * Companion object for file search dialog.
 */
object VisorFileSearchDialog {
    /** Search results limit. */
    final val SEARCH_RESULTS_LIMIT = 5000

    /**
     * Shows file search dialog.
     *
     * @param srcPnl Source file panel.
     */
    def openFor(srcPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        new VisorFileSearchDialog(srcPnl, srcPnl.win) centerShow()
    }
}

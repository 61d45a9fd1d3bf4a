package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.fs._
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.{VisorPreferences, VisorUserHistory}
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel

import java.awt.Window
import java.util.regex.{Pattern, PatternSyntaxException}
import javax.swing._
import scala.util.control.Breaks._

/**
 * Search dialog.
 */
class VisorFileSearchDialog(srcPnl: VisorFsFolderPanel, win: Window) extends VisorDialog(win) {
    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Closes</b> File Search Dialog</html>)

    private[this] def searchEditor: JTextField =
        searchPatternCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    private[this] val searchAct = VisorAction(
        name = "Search",
        icon = "find",
        tooltip = <html><b>Search</b> Files For The Pattern</html>,
        initialEnabled = false,
        body = _ => search()
    )

    private[this] val searchPatternCb = VisorValueComboBox[AnyRef](
        "Search Pattern:",
        <html>Enter <b>File Search</b> Pattern</html>,
        VisorUserHistory.getFileSearchStrings.toArray,
        Some(VisorUserHistory.getFileSearchString)
    )

    searchPatternCb.setEditable(true)

    searchEditor.getDocument.addDocumentListener(
        new VisorActionValidateDocumentListener(searchAct)
    )

    searchAct.setEnabled(searchEditor.getText.nonEmpty)

    private[this] val regexpCh = new VisorCheckBox(
        text = "Regular Expression",
        tip = <html>Treat Search Pattern As<b>Regular Expression</b></html>,
        selected = VisorPreferences.getFileSearchRegexp
    )

    private[this] val directoriesCh = new VisorCheckBox(
        text = "Include Directories",
        tip = <html>Indicates Whether To Include<b>Directories</b> In Search Result</html>,
        selected = VisorPreferences.getFileSearchDirs
    )

    private[this] val hiddenCh = new VisorCheckBox(
        text = "Include Hidden Files",
        tip = <html>Indicates Whether To Include <b>Hidden</b> Files In Search Result</html>,
        selected = VisorPreferences.getFileSearchHidden
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[]20[]", "[]10[]10[]")
        .add(
            new VisorDialogBanner("find", "Search",
                "Search files down from current directory"), "north")
        .add(searchPatternCb.nameLabel, "spanx, left")
        .add(searchPatternCb, "spanx, growx")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]2[]2[]")
                .setBorder(VisorGuiUtils.titledBorder("Search Options"))
                .add(regexpCh)
                .add(hiddenCh)
                .add(directoriesCh)
                .container, "w pref!")
        .add(
            VisorStyledLabel.agenda(
                "<b>NOTE</b>: Search result is limited to %s files."
                    .format(VisorFileSearchDialog.SEARCH_RESULTS_LIMIT)), "top, pad 5 0 5 0")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
                .add(VisorButton(searchAct))
                .add(VisorButton(closeAct))
                .container,
            "spanx, w pref!, center")

    setDefaultAction(searchAct)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Gets start directory and pattern and search criteria.
     */
    def search() {
        val ptrn =
            try
                Pattern.compile(
                    if (regexpCh.isSelected)
                        searchEditor.getText
                    else {
                        searchEditor.getText.replaceAll("[^a-zA-Z0-9\\*]", "\\\\$0").replaceAll("\\*", ".*")
                    }
                )
            catch {
                case e: PatternSyntaxException =>
                    VisorMessageBox.omg(
                        VisorFileSearchDialog.this,
                        <html><b>Incorrect Regexp Pattern.</b> <br/>{e.getMessage}</html>
                    )

                    return
            }

        // Save search preferences.
        VisorUserHistory.setFileSearchString(searchEditor.getText)
        VisorPreferences.setFileSearchRegexp(regexpCh.isSelected)
        VisorPreferences.setFileSearchHidden(hiddenCh.isSelected)
        VisorPreferences.setFileSearchDirs(directoriesCh.isSelected)

        // Run search in worker thread and update table with results.
        srcPnl.setCurrentFolder(searchResult, onComplete = {
            doInBackground(
                (publish: VisorFileCached => Boolean) => {
                    var resultCount: Int = 0

                    def traverse(d: VisorFileCached) {
                        assert(d.isDirectory)

                        if (!Thread.currentThread().isInterrupted && !d.file.list(suppress = true).
                            withFilter(f => {
                            (directoriesCh.isSelected || !f.isDirectory) &&
                                (hiddenCh.isSelected || !f.file.name.startsWith(".")) &&
                                ptrn.matcher(f.file.name).matches()
                        }).
                            map(f => {
                            resultCount += 1
                            if (resultCount > VisorFileSearchDialog.SEARCH_RESULTS_LIMIT)
                                break()

                            publish(f)
                        }).
                            exists(canceled => canceled)
                        ) {
                            for (d <- d.file.list(suppress = true)
                                 if d.isDirectory && (hiddenCh.isSelected || !d.file.name.startsWith("."))) {
                                traverse(d)
                            }
                        }
                    }

                    breakable {
                        traverse(searchResult.src.cached)
                    }
                },
                (result: Either[Unit, Seq[VisorFileCached]]) =>
                    if (srcPnl.currentFolder == searchResult) {
                        result match {
                            case Right(files) =>
                                searchResult.foundFiles ++= files

                                srcPnl.mdl.rows =
                                    Seq(srcPnl.mdl.rows.headOption.getOrElse(searchResult.cached)) ++ searchResult.foundFiles

                                val sel = srcPnl.getSelectedFiles(includeRoot = true)

                                srcPnl.mdl.fireTableRowsInserted(searchResult.foundFiles.length - files.length + 1,
                                    searchResult.foundFiles.length)

                                srcPnl.tbl.restoreSelection(sel, (_, row) => srcPnl.mdl.getFileAt(row))

                            case Left(_) =>
                                searchResult.searchCompleted = true

                                val sel = srcPnl.getSelectedFiles(includeRoot = true)

                                srcPnl.mdl.rows = Seq(srcPnl.mdl.rows.headOption.getOrElse(searchResult.cached)) ++ searchResult.foundFiles

                                srcPnl.mdl.fireTableDataChanged()

                                srcPnl.tbl.restoreSelection(sel, (_, row) => srcPnl.mdl.getFileAt(row))
                        }
                    },
                srcPnl.cachedThreadPool)
        }
        )

        close()
    }

    /**
     * Creates search result.
     */
    lazy val searchResult: VisorSearchResult = {
        val file = srcPnl.currentFolder match {
            case sr: VisorSearchResult => sr.src

            case f: VisorFile => f
        }

        new VisorSearchResult(file, searchEditor.getText, hiddenCh.isSelected)
    }
}

/**
 * Visor file search dialog companion object.
 */
object VisorFileSearchDialog {
    /**
     * Opens search file dialog.
     *
     * @param srcPnl Source panel where search should be performed.
     */
    def openFor(srcPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        new VisorFileSearchDialog(srcPnl, srcPnl.win).centerShow()
    }

    /** Maximum count of search result. */
    final val SEARCH_RESULTS_LIMIT = 5000
}

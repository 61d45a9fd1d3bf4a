package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.fs.{VisorFile, VisorFileCached}
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.{VisorPreferences, VisorUserHistory}
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.visor.utils._

import com.jidesoft.grid.SortableTableModel

import java.awt.Window
import java.awt.event.ActionEvent
import java.util.regex.{PatternSyntaxException, Pattern}
import javax.swing._

import scala.util.control.Breaks._

/**
 * Search dialog.
 */
class VisorFileSearchDialog(srcPnl: VisorFsFolderPanel, win: Window) extends VisorDialog(win) {
    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Closes</b> File Search Dialog</html>)

    private[this] val searchAct = VisorAction(
        name = "Search",
        icon = "find",
        tooltip = <html><b>Search</b> Files For The Pattern</html>,
        enabled = false,
        act = (_: ActionEvent) => search()
    )

    private[this] val searchPatternCb = VisorValueComboBox(
        "Search Pattern:",
        <html>Enter <b>File Search</b> Pattern</html>,
        VisorUserHistory.getFileSearchStrings,
        Some(VisorUserHistory.getFileSearchString))

    searchPatternCb.setEditable(true)

    private[this] def searchEditor = searchPatternCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    searchEditor.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(searchAct))

    searchAct.setEnabled(!searchEditor.getText.isEmpty)

    private[this] val regexpCh = VisorCheckBox(
        "Regular Expression",
        <html>Treat Search Pattern As<b>Regular Expression</b></html>,
        VisorPreferences.getFileSearchRegexp
    )

    private[this] val directoriesCh = VisorCheckBox(
        "Include Directories",
        <html>Indicates Whether To Include<b>Directories</b> In Search Result</html>,
        VisorPreferences.getFileSearchDirs
    )

    private[this] val hiddenCh = VisorCheckBox(
        "Include Hidden Files",
        <html>Indicates Whether To Include <b>Hidden</b> Files In Search Result</html>,
        VisorPreferences.getFileSearchHidden
    )

    // Layout dialog components.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[]20[fill, grow]", "[]10[]10[]").
        add(new VisorDialogBanner("find", "Search", "Search files down from current directory"), "north").
        add(searchPatternCb.nameLabel, "spanx, left").
        add(searchPatternCb, "spanx, growx").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]2[]2[]").
            setBorder(VisorTheme.titledBorder("Search Options")).
            add(regexpCh).
            add(hiddenCh).
            add(directoriesCh).
            container, "w pref!").
        add(VisorStyledLabel.agenda(
            <span><b>NOTE</b>: Search result is limited to {VisorFileSearchDialog.SEARCH_RESULTS_LIMIT} files.</span>),
            "top, pad 5 0 5 0").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(searchAct)).
            add(VisorButton(closeAct)).
            container, "spanx, w pref!, center")

    setDefaultAction(searchAct, false)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Search result rooted at the current folder.
     */
    lazy val searchResult: VisorSearchResult = {
        val src = srcPnl.currentFolder match {
            case x: VisorSearchResult => x.src
            case x: VisorFile => x
        }

        new VisorSearchResult(src, searchEditor.getText, hiddenCh.isSelected)
    }

    /**
     * Search implementation.
     */
    def search() {
        // Parse search pattern, show message box and skip search if parse failed.
        (try
            Some(Pattern.compile(
                if (regexpCh.isSelected)
                    searchEditor.getText
                else
                    // Escape special characters and treat '*' as wildcard.
                    searchEditor.getText.replaceAll("[^a-zA-Z0-9\\*]", """\\$0""").replaceAll("\\*", ".*")))
        catch {
            case e: PatternSyntaxException =>
                VisorMessageBox.omg(this, <html><b>Incorrect Regexp Pattern.</b> <br/>{e.getMessage}</html>)

                None

            case e: Exception =>
                VisorDebug.printStackTrace(e)

                VisorMessageBox.omg(this, <html><b>Failed to parse Regexp Pattern.</b><br/>{e.getMessage}</html>)

                None
        }) foreach (ptrn => {
            VisorUserHistory.setFileSearchString(searchEditor.getText)
            VisorPreferences.setFileSearchRegexp(regexpCh.isSelected)
            VisorPreferences.setFileSearchHidden(hiddenCh.isSelected)
            VisorPreferences.setFileSearchDirs(directoriesCh.isSelected)

            srcPnl.setCurrentFolder(searchResult, postLoad = () => {
                val includeDirs = directoriesCh.isSelected
                val includeHidden = hiddenCh.isSelected

                doInBackground((publish: VisorFileCached => Boolean) => {
                    var resCnt = 0

                    // Breadth-first traversal of directories.
                    def traverse(dirs: Seq[VisorFileCached]) {
                        if (dirs.nonEmpty) {
                            dirs.foreach(d => {
                                assert(d.isDirectory)

                                if (!Thread.currentThread().isInterrupted)
                                    for (f <- d.listCached(true) if (includeDirs || !f.isDirectory) &&
                                        (includeHidden || !f.name.startsWith(".")) && ptrn.matcher(f.name).matches()) {
                                        resCnt += 1

                                        if (resCnt > VisorFileSearchDialog.SEARCH_RESULTS_LIMIT || publish(f))
                                            break()
                                    }
                            })

                            traverse(dirs.flatten(_.listCached(true).filter(d => d.isDirectory &&
                                (includeHidden || !d.name.startsWith(".")))))
                        }
                    }

                    breakable {
                        traverse(Seq(searchResult.src.cached))
                    }
                },
                (r: Either[Unit, Seq[VisorFileCached]]) => {
                    if (srcPnl.currentFolder == searchResult) {
                        r match {
                            case Right(files) =>
                                searchResult.foundFiles ++= files

                                srcPnl.mdl.rows = Seq(srcPnl.mdl.rows.headOption.getOrElse(searchResult.cached)) ++
                                    searchResult.foundFiles

                                val sel = srcPnl.getSelectedFiles(true)

                                srcPnl.mdl.fireTableRowsInserted(searchResult.foundFiles.length - files.length + 1,
                                    searchResult.foundFiles.length)

                                srcPnl.tbl.restoreSelection(sel,
                                    (_: SortableTableModel, row: Int) => srcPnl.mdl.getFileAt(row))

                            case Left(_) =>
                                searchResult.searchCompleted = true

                                val sel = srcPnl.getSelectedFiles(true)

                                // Refresh panel file model, table model and restore selection.
                                srcPnl.mdl.rows = Seq(srcPnl.mdl.rows.headOption.getOrElse(searchResult.cached)) ++
                                    searchResult.foundFiles

                                srcPnl.mdl.notifyTableDataChanged()

                                srcPnl.tbl.restoreSelection(sel,
                                    (_: SortableTableModel, row: Int) => srcPnl.mdl.getFileAt(row))
                        }
                    }
                }, srcPnl.cachedThreadPool)
            })

            close()
        })
    }
}

/**
 * Companion object.
 */
object VisorFileSearchDialog {
    final val SEARCH_RESULTS_LIMIT = 5000

    /**
     * Opens File Search dialog.
     *
     * @param srcPnl Panel.
     */
    def openFor(srcPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        new VisorFileSearchDialog(srcPnl, srcPnl.win).centerShow()
    }
}

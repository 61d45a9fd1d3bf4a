package org.renvano.visor.gui.tabs.log

import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorGuiUtils, VisorFormat => VF}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorBorderHighlightPainter, VisorOverlayBusyMessage, _}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorLogSearchResult.LINE_IDX
import org.renvano.visor.gui.model.data.VisorLogSearchResult
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesActions._
import org.renvano.visor.gui.nodes._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs._

import javax.swing.event._
import javax.swing._
import javax.swing.text.{DefaultCaret, DefaultHighlighter}

/**
 * Log search tab.
 *
 * @param owner Tab's parent.
 * @param name Log tab name.
 * @param nids Node IDs to search logs on.
 */
final class VisorLogSearchTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    @volatile private[this] var nids: Seq[UUID]) extends VisorDockableTab with VisorRelatedPanelListener[UUID] {
    /** Preferences name. */
    @impl protected val prefName = "tabs.logSearch"

    /**
     * Updates nodes of search.
     */
    @impl protected def updateTab() {
        topUpdate()
    }

    /** Label to display in tab. */
    @impl val label = new VisorTabComponent(this, name, "text_find", true)

    /** Update search string on each update. */
    private[gui] var searchStr = ""

    /** Update search folder on each update. */
    private[gui] var folder = ""

    /** Tab tooltip. */
    @impl val tooltip: String = <html><b>Log Search</b> Dashboard</html>

    @impl def onClosed() {}

    /**
     * Creates new nodes panel with given parameters.
     */
    private[this] val nodesTbl =
        new VisorNodesTable(Seq.empty, Seq("No Nodes With Logs", "Make sure you connected to the right grid."), minimal = false)

    /** Search results table model. */
    private[this] val resMdl = new VisorSearchResultsTableModel

    /** Node's action. */
    private[this] val nodeAct = nodeAction(() => nodesTbl.selectedId)

    /** Host's action. */
    private[this] val hostAct = hostAction(() => nodesTbl.selectedId)

    /** Result's node action. */
    private[this] val resNodeAct = nodeAction(() => resTableSelNid)

    /** Result's host action. */
    private[this] val resHostAct = hostAction(() => resTableSelNid)

    /** Search again action. */
    private[this] val searchAgainAct = VisorAction(
        "Search Again",
        <html>Search Again On All Nodes In The List</html>,
        "text_find", body = _ => searchAgain())

    /** Open log viewer action. */
    private[this] val logAct = VisorAction(
        "View Log",
        <html>Open <b>Log Viewer</b> Tab For Selected Result File</html>,
        "text", body = _ => openLogViewer())

    /** Results preview text area. */
    private[this] val previewTxt = new VisorTextArea(VisorLogSearchResult.LINE_CNT, 0)

    /** Copy preview text action. */
    private[this] val copyPreviewTxtAct = new VisorTextAction(
        previewTxt,
        "Copy",
        "Copy Selected Or Whole Preview Text To Clipboard",
        "clipboard_add",
        body = _ => copyToClipboard()
    ) {
        @impl override def active = previewTxt.getText.nonEmpty
    }

    /** Download results action. */
    private[this] val downloadAct = VisorAction(
        "Download",
        <html><b>Download</b> File From Remote Node To Local Disk</html>,
        "download", body = { _ =>
            VisorSearchUtils.download(
                resTableSelNid,
                folder + '/' + resMdl.searchResult(resTableSelRow).filePath,
                win
            )
        })

    /** Initial nodes count label. */
    private[this] val initialNodesLb = VisorHeaderLabel(
        "Initial Nodes:",
        <html><b>Initial Nodes Count</b> => %s</html>)

    /** Search completed time label. */
    private[this] val resTimeLb = VisorHeaderLabel(
        "Completed On:",
        <html><b>Search Completed On</b> => %s</html>)

    /** Search string label. */
    private[this] val searchStrLb = VisorHeaderLabel(
        "Search String:",
        <html><b>Search String</b> => %s</html>)

    /** Search folder label. */
    private[this] val searchFldLb = VisorHeaderLabel(
        "Search Folder:",
        <html><b>Search Folder</b> => %s</html>)

    /** Nodes count label. */
    private[this] val nodesCntLb = VisorStyledLabel(mkStyledNodeTitle(0))

    /** Selected nodes count. */
    private[this] val nodesSelLb = VisorStyledLabel(VF.styledSelected(0))

    /** Hosts count label. */
    private[this] val hostsLb = VisorStyledLabel(nodesTbl.makeStyledHosts(0))

    /** Search results label. */
    private[this] val resTitleLb = VisorStyledLabel(mkStyledResultsTitle(0))

    /** Search results tip label. */
    private[this] val resTitleTipLb = VisorStyledLabel.agenda("Showing only first " + 100 +
        " results.")

    // Initialize counter labels.
    initialNodesLb.setNumber(nids.size)
    resTimeLb.setMDHMS(System.currentTimeMillis())

    nodesTbl.addRelated(this)

    // Create node's popup menu.
    nodesTbl.addPopup(Some(Seq(searchAgainAct, null, nodeAct, hostAct, null) ++ nodesTbl.popupActions))

    // Search results table.
    private[this] val resTbl = new VisorTable(resMdl)

    // Search results text area scroll.
    private[this] val scroll = new JideScrollPane(previewTxt,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)

    /** Text area highlighter. */
    private[this] val txtAreaHiLi = new DefaultHighlighter()

    /** Text area highlighter painter. */
    private[this] val txtAreaHiLiPainter = new DefaultHighlighter.DefaultHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR)

    /** Text area search string painter. */
    private[this] val txtAreaSearchPainter = new VisorBorderHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR)

    // Define results preview area.
    setupPreview()

    resTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    resMdl.addTableModelListener(new TableModelListener() {
        override def tableChanged(e: TableModelEvent) {
            val cnt = resMdl.getRowCount
            val enabled = cnt > 0

            logAct.setEnabled(enabled)
            downloadAct.setEnabled(enabled)
            resNodeAct.setEnabled(enabled)
            resHostAct.setEnabled(enabled)

            resTitleLb.setStyledText(mkStyledResultsTitle(cnt))
            resTitleTipLb.setVisible(cnt >= 100)
        }
    })

    resTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting) {
                val row = resTbl.getSelectedRow

                logAct.setEnabled(row >= 0)
                downloadAct.setEnabled(row >= 0)

                // Clear old highlighting of search string, if any.
                txtAreaHiLi.removeAllHighlights()

                if (row >= 0) {
                    val res = resMdl.searchResult(resTableSelRow)

                    val lines = res.lines

                    val b = new StringBuilder(1024)

                    lines.foreach(l => b.append(if (l == null) "" else l).append('\n'))

                    previewTxt.setText(b.substring(0, b.length - 1))

                    val line = previewTxt.getDocument.getDefaultRootElement.getElement(LINE_IDX)

                    // Highlight searched line.
                    txtAreaHiLi.addHighlight(line.getStartOffset, line.getEndOffset, txtAreaHiLiPainter)

                    val start = line.getStartOffset + res.line.toLowerCase.indexOf(searchStr.toLowerCase)

                    // Highlight search string.
                    txtAreaHiLi.addHighlight(start, start + searchStr.length, txtAreaSearchPainter)
                }
                else
                    previewTxt.setText("")
            }
        }
    })

    resTbl.doubleClickOrEnter = () => openLogViewer()

    resTbl.addPopup(Some(Seq(logAct, downloadAct, null, resNodeAct, resHostAct, null, resTbl.copyRowsAction, resTbl.exportAction)))

    /** Overlay shown when there are no results. */
    private[this] val ovrMsg =
        VisorOverlayBusyMessage(new JideScrollPane(resTbl), "No Results To Show", "Try another search string or nodes selection.")

    resMdl.setOverlay(ovrMsg)

    // Initialize.
    topUpdate()

    // Simple layout.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[][120,fill]10[][160,fill]10[][fill,grow]").

        add({
            new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]push", "[]2[top]").
                add(VisorStyledLabel(VisorImages.icon48("text_find")), "spany 2, top").

                add(initialNodesLb.nameLabel). add(initialNodesLb).
                add(searchStrLb.nameLabel).    add(searchStrLb).
                add(resTimeLb.nameLabel).      add(resTimeLb).
                add(searchFldLb.nameLabel).    add(searchFldLb).

                add(new VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]5[]").
                    add(VisorButton(dockingAction)).
                    add(VisorButton(refreshAction)).
                    add(VisorButton(closeAction)).
                    container
                , "east").

                container
        }).

        add({
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]push[]15[]5[]15[]5[]15[]5[]").
                add(nodesCntLb).
                add(nodesSelLb).
                add(hostsLb).

                add(VisorButton(searchAgainAct)).
                add(VisorButton(nodeAct)).
                add(VisorButton(hostAct)).
                add(VisorButton(nodesTbl.selectAllAction)).
                add(VisorButton(nodesTbl.selectNoneAction)).
                add(VisorButton(nodesTbl.copyRowsAction)).
                add(VisorButton(nodesTbl.exportAction)).

                container
        }).

        add(new JideScrollPane(nodesTbl)).

        add({
            new VisorMigLayoutHelper(new JPanel, "ins 0", "[][]push[]5[]15[]5[]15[]5[]").
                add(resTitleLb).
                add(resTitleTipLb).
                add(VisorButton(logAct)).
                add(VisorButton(downloadAct)).
                add(VisorButton(resNodeAct)).
                add(VisorButton(resHostAct)).
                add(VisorButton(resTbl.copyRowsAction)).
                add(VisorButton(resTbl.exportAction)).
                container
        }).

        add(ovrMsg.layered).
        add({
            new VisorMigLayoutHelper(new JPanel, "ins 0", "[]push[]").
                add(VisorStyledLabel("Preview:")).
                add(VisorButton(copyPreviewTxtAct)).
                container
        }).
        add(scroll)

    /**
     * Refreshes tab static data.
     */
    override def refreshTab() {
        super.refreshTab()

        topUpdate()
    }

    /**
     * Updates model and view on nodes and nodes count labels.
     */
    private[this] def topUpdate() {
        synchronized {
            val nodes = VisorGuiModel.cindy.nodesById.filter(n => nids.contains(n._1)).map(_._2).toSeq.sortBy(_.order)

            VisorGuiUtils.eventQueue {
                if (nodesTbl.updateRows(nodes)) {
                    val newNids = nodes.map(_.id)

                    if (VisorGuiModel.cindy.isConnected)
                        nids = newNids

                    nodesCntLb.setStyledText(mkStyledNodeTitle(nodes.size))
                    nodesSelLb.setStyledText(VF.styledSelected(nodesTbl.getSelectedRowCount))
                    hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

                    label.setEnabled(nodes.size > 0)

                    searchAgainAct.setEnabled(nodes.size > 0)

                    resMdl.topUpdate(newNids, nodesTbl.selectedIds)
                }
            }
        }
    }

    /**
     * Setup preview text area.
     */
    private[this] def setupPreview() {
        txtAreaHiLi.setDrawsLayeredHighlights(false)

        previewTxt.setEditable(false)
        previewTxt.setHighlighter(txtAreaHiLi)
        previewTxt.setFont(VisorTheme.MONO_SPACED_FONT)
        previewTxt.getCaret.asInstanceOf[DefaultCaret].setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

        scroll.setBorder(VisorTheme.TEXT_AREA_BORDER)
    }

    /**
     * Shows tab with fresh data.
     *
     * @param nids Node IDs to search logs on.
     * @param data Collection of fresh search results.
     * @param searchStr Search string.
     * @param fld Full path to search log files.
     * @param displayPtrn Log file name as user gave it.
     * @param searchPtrn Log file name pattern logs were searched with.
     */
    def update(nids: Seq[UUID], data: Seq[VisorLogSearchResult], searchStr: String, fld: String,
        displayPtrn: String, searchPtrn: String) {
        this.nids = nids
        this.searchStr = searchStr
        this.folder = if (fld.length > 1 && (fld.endsWith("/") || fld.endsWith("\\"))) fld.dropRight(1) else fld

        // Update counters.
        initialNodesLb.setNumber(nids.size)
        searchStrLb.setString(searchStr)
        searchFldLb.setString(escapeStyledText(folder))

        topUpdate()

        resMdl.totalUpdate(nodesTbl.ids.toSeq, data.toArray, searchStr)
        nodesTbl.clearSelection()
    }

    /**
     * Updates labels, node actions and results model on nodes selection change.
     *
     *  @param related Selected nodes.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        nodesCntLb.setStyledText(mkStyledNodeTitle(nodesTbl.getRowCount))
        nodesSelLb.setStyledText(VF.styledSelected(nodesTbl.getSelectedRowCount))
        hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

        nodeAct.setEnabled(related.size == 1)
        hostAct.setEnabled(related.size == 1)

        resMdl.onRelatedChanged(related)
    }

    /**
     * Creates styled title for nodes count.
     *
     * @param cnt Nodes count.
     * @return Styled title.
     */
    private[this] def mkStyledNodeTitle(cnt: Int): String =
        VF.styledCount("Nodes:", cnt)

    /**
     * Creates styled title for results count.
     *
     * @param cnt Results count.
     * @return Styled title.
     */
    private[this] def mkStyledResultsTitle(cnt: Int): String =
        VF.styledCount("Results:", cnt)

    /** Currently selected node ID in results table. */
    private[this] def resTableSelNid = resMdl.nid(resTableSelRow)

    /** Currently selected row in results table. */
    private[this] def resTableSelRow =
        if (resTbl.getRowCount == 1)
            0
        else
            resTbl.getActualRowAt(resTbl.getSelectionModel.getMaxSelectionIndex)

    /**
     * Open log viewer action.
     */
    private[this] def openLogViewer() {
        val res = resMdl.searchResult(resTableSelRow)

        openLog(res.nid, folder, res.filePath, false, res.encoding, res.fileSize)
    }

    /**
     * Search again.
     */
    private[this] def searchAgain() {
        VisorSearchUtils.search(
            nids,
            searchStr,
            folder,
            100,
            win,
            () => VisorMessageBox.wtf(win,
                <span><b>No results found.</b><br/>
                    Check your search string and folder path.</span>
            ),
            () => ()
        )

        resTimeLb.setMDHMS(System.currentTimeMillis())
    }

    /**
     * Copy to clipboard.
     */
    private[this] def copyToClipboard() {
        VisorGuiUtils.copyToClipboard(previewTxt)
    }
}

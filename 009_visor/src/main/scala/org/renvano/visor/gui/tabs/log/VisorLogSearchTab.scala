package org.renvano.visor.gui.tabs.log

import java.util.UUID
import javax.swing.event.{TableModelEvent, TableModelListener, ListSelectionEvent, ListSelectionListener}
import javax.swing.text.{DefaultCaret, DefaultHighlighter}
import javax.swing.{JPanel, JTabbedPane, ListSelectionModel, ScrollPaneConstants, UIManager}

import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.model.{VisorGuiModel, VisorLogSearchResult}
import scala.collection.mutable

/**
 * Log search dashboard panel.
 */
final class VisorLogSearchTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    @volatile private[this] var nids: Seq[UUID]
) extends VisorDockableTab with VisorNodesSelectionListener {
    tab =>

    /** Search string. */
    private[this] var searchStr = ""

    /** Folder where to search logs. */
    private[this] var folder = ""

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, "text_find", true)

    /** Tab tooltip. */
    @impl val tooltip: String = <html><b>Log Search</b> Dashboard</html>

    /** Tab close operation. */
    @impl def onClosed() {}

    /** Node list table. */
    private[this] val nodesTbl = new VisorNodesTable(Seq.empty, minimal = false)

    /** Search results table model. */
    private[this] val resMdl = new VisorSearchResultsTableModel

    /** Node action. */
    private[this] val nodeAct = VisorNodesActions.nodeAction(() => nodesTbl.selectedId)

    /** Host action. */
    private[this] val hostAct = VisorNodesActions.hostAction(() => nodesTbl.selectedId)

    /** Result node action. */
    private[this] val resNodeAct = VisorNodesActions.nodeAction(() => resTableSelNid)

    /** Result host action. */
    private[this] val resHostAct = VisorNodesActions.hostAction(() => resTableSelNid)

    /** Search again action. */
    private[this] val searchAgainAct = VisorAction(
        name = "Search Again",
        tooltip = <html>Search Again On All Nodes In The List</html>,
        icon = "text_find",
        body = _ => searchAgain()
    )

    /** Open Log Viewer action. */
    private[this] val logAct = VisorAction(
        name = "View Log",
        tooltip = <html>Open <b>Log Viewer</b> Tab For Selected Result File</html>,
        icon = "text",
        body = _ => openLogViewer()
    )

    /** Copy preview text action. */
    private[this] val copyPreviewTxtAct = VisorAction(
        name = "Copy",
        tooltip = "Copy Selected Or Whole Preview Text To Clipboard",
        icon = "clipboard_add",
        body = _ => copyToClipboard(),
        hideActionText = true,
        enableIf = !previewTxt.getText.isEmpty
    )

    /** Download file action. */
    private[this] val downloadAct = VisorAction(
        name = "Download",
        tooltip = <html><b>Download</b> File From Remote Node To Local Disk</html>,
        icon = "download",
        body = _ => VisorSearchUtils.download(resTableSelNid, folder + '/' + resMdl.searchResult(resTableSelRow).filePath, win)
    )

    /** Initial node count header. */
    private[this] val initialNodesLb = VisorHeaderLabel("Initial Nodes:",
        <html><b>Initial Nodes Count</b> => %s</html>)

    /** Search completed time header. */
    private[this] val resTimeLb = VisorHeaderLabel("Completed On:", <html><b>Search Completed On</b> => %s</html>)

    /** Search string header. */
    private[this] val searchStrLb = VisorHeaderLabel("Search String:", <html><b>Search String</b> => %s</html>)

    /** Search folder header. */
    private[this] val searchFldLb = VisorHeaderLabel("Search Folder:", <html><b>Search Folder</b> => %s</html>)

    initialNodesLb.setNumber(nids.size)
    resTimeLb.setMDHMS(System.currentTimeMillis())

    /** Styled label with nodes count. */
    private[this] val nodesCntLb = VisorStyledLabel(mkStyledNodeTitle(0))

    /** Styled label with selected nodes count. */
    private[this] val nodesSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    /** Styled label with hosts count. */
    private[this] val hostsLb = VisorStyledLabel(nodesTbl.makeStyledHosts(0))

    /** Styled label with search results count. */
    private[this] val resTitleLb = VisorStyledLabel(mkStyledResultsTitle(0))

    /** Results table limit tip. */
    private[this] val resTitleTipLb = VisorStyledLabel.agenda(
        "Showing only first " + 100 + " results.")

    nodesTbl.addListener(this)

    nodesTbl.addPopup(Some(Seq(searchAgainAct, null, nodeAct, hostAct, null) ++ nodesTbl.popupActions))

    /** Search results table. */
    private[this] val resTbl = new VisorTable(resMdl)

    /** Search preview textarea. */
    private[this] val previewTxt = new VisorTextArea(VisorLogSearchResult.LINE_CNT, 0)

    /** Preview scroll pane. */
    private[this] val scroll = new JideScrollPane(previewTxt, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)

    /** Text area highlighter. */
    private[this] val txtAreaHiLi = new DefaultHighlighter

    /** Text area highlighter painter. */
    private[this] val txtAreaHiLiPainter = new DefaultHighlighter.DefaultHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR)

    /** Text area search string painter. */
    private[this] val txtAreaSearchPainter = new VisorBorderHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR)

    setupPreview()

    resTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    resMdl.sortableTable = resTbl

    // Add listener that will show/hide overlay message and enable/disable buttons on this panel.
    resMdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            val cnt = resMdl.getRowCount

            ovrMsg.showMessage(cnt == 0)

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

                // Remove all previous highlights.
                txtAreaHiLi.removeAllHighlights()

                if (row >= 0) {
                    // Update the preview according to the selected result.
                    val res = resMdl.searchResult(resTableSelRow)
                    val lines = res.lines

                    val b = new mutable.StringBuilder(1024)

                    for (l <- lines)
                        b.append(if (l != null) l else "").append('\n')

                    previewTxt.setText(b.substring(0, b.size - 1))

                    val line = previewTxt.getDocument.getDefaultRootElement.getElement(VisorLogSearchResult.LINE_IDX)

                    txtAreaHiLi.addHighlight(line.getStartOffset, line.getEndOffset, txtAreaHiLiPainter)

                    val start = line.getStartOffset + res.line.toLowerCase.indexOf(searchStr.toLowerCase)

                    txtAreaHiLi.addHighlight(start, start + searchStr.length, txtAreaSearchPainter)
                }
                else
                    previewTxt.setText("")
            }
        }
    })

    resTbl.doubleClickOrEnter = () => openLogViewer()

    resTbl.addPopup(Some(Seq(logAct, downloadAct, null, resNodeAct, resHostAct, null,
        resTbl.copyRowsAction, resTbl.exportAction)))

    /** Overlay message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(resTbl), "No Results To Show", "Try another search string or nodes selection.")

    topUpdate()

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[][120,fill]10[][160,fill]10[][fill,grow]")
        // Top panel with saved search parameters.
        .add(new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("text_find")), "spany 2, top")
            .add(initialNodesLb.nameLabel)
            .add(initialNodesLb)
            .add(searchStrLb.nameLabel)
            .add(searchStrLb)
            .add(resTimeLb.nameLabel)
            .add(resTimeLb)
            .add(searchFldLb.nameLabel)
            .add(searchFldLb)
            // Buttons panel.
            .add(new VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]5[]")
                .add(VisorButton(dockingAction))
                .add(VisorButton(refreshAction))
                .add(VisorButton(closeAction)).container, "east").container)
        // Node info bar.
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]15[]push[]15[]5[]15[]5[]15[]5[]")
            .add(nodesCntLb)
            .add(nodesSelLb)
            .add(hostsLb)
            .add(VisorButton(searchAgainAct))
            .add(VisorButton(nodeAct))
            .add(VisorButton(hostAct))
            .add(VisorButton(nodesTbl.selectAllAction))
            .add(VisorButton(nodesTbl.selectNoneAction))
            .add(VisorButton(nodesTbl.copyRowsAction))
            .add(VisorButton(nodesTbl.exportAction)).container)
        .add(new JideScrollPane(nodesTbl))
        // Results bar.
        .add(new VisorMigLayoutHelper(new JPanel, "ins 0", "[][]push[]5[]15[]5[]15[]5[]")
            .add(resTitleLb)
            .add(resTitleTipLb)
            .add(VisorButton(logAct))
            .add(VisorButton(downloadAct))
            .add(VisorButton(resNodeAct))
            .add(VisorButton(resHostAct))
            .add(VisorButton(resTbl.copyRowsAction))
            .add(VisorButton(resTbl.exportAction)).container)
        .add(ovrMsg.layered)
        // Preview bar.
        .add(new VisorMigLayoutHelper(new JPanel, "ins 0", "[]push[]")
            .add(VisorStyledLabel("Preview:"))
            .add(VisorButton(copyPreviewTxtAct)).container)
        .add(scroll)

    /**
     * @param cnt Count of nodes.
     */
    private[this] def mkStyledNodeTitle(cnt: Int) =
        VisorFormat.styledCount("Nodes:", cnt)

    /**
     * @param cnt Count of results.
     */
    private[this] def mkStyledResultsTitle(cnt: Int) =
        VisorFormat.styledCount("Results:", cnt)

    /** Get selected result node ID. */
    private[this] def resTableSelNid = resMdl.nid(resTableSelRow)

    /**
     * Get selected result table row.
     */
    private[this] def resTableSelRow =
        if (resTbl.getRowCount == 1)
            0
        else
            resTbl.getActualRowAt(resTbl.getSelectionModel.getMaxSelectionIndex)

    /**
     * Open Log Viewer for selected result.
     */
    private[this] def openLogViewer() {
        val res = resMdl.searchResult(resTableSelRow)

        VisorNodesActions.openLog(res.nid, folder, res.filePath, false, res.encoding, res.fileSize)
    }

    /**
     * Refreshes tab and its nodes.
     */
    override def refreshTab() {
        super.refreshTab()

        topUpdate()
    }

    /**
     * Updates top visor frame.
     */
    private[this] def topUpdate() {
        tab.synchronized {
            val nodes = VisorGuiModel.cindy.nodesById.filter(n => nids.contains(n._1)).map(_._2).toSeq.sortBy(_.order)

            eventQueue {
                if (nodesTbl.updateRows(nodes)) {
                    val newNids = nodes.map(_.id)

                    if (VisorGuiModel.cindy.isConnected)
                        nids = newNids

                    nodesCntLb.setStyledText(mkStyledNodeTitle(nodes.size))
                    nodesSelLb.setStyledText(VisorFormat.styledSelected(nodesTbl.getSelectedRowCount))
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

        scroll.setBorder(UIManager.getBorder("Table.scrollPaneBorder"))

        addPopup(previewTxt, Seq(copyPreviewTxtAct))
    }

    /**
     * Update search result.
     *
     * @param nids Nodes IDs that was requested for search.
     * @param data Search result.
     * @param searchStr Search string.
     * @param fld Search folder.
     */
    def update(nids: Seq[UUID], data: Seq[VisorLogSearchResult], searchStr: String, fld: String) {
        this.nids = nids
        this.searchStr = searchStr
        this.folder = if (fld.length > 1 && (fld.endsWith("/") || fld.endsWith("\\")))
            fld.dropRight(1)
        else
            fld

        initialNodesLb.setNumber(nids.size)
        searchStrLb.setString(searchStr)
        searchFldLb.setString(escapePath(folder))

        topUpdate()

        resMdl.totalUpdate(nodesTbl.ids, data.toArray, searchStr)
        nodesTbl.clearSelection()
    }

    /**
     * `On' node selection change listener.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nodesCntLb.setStyledText(mkStyledNodeTitle(nodesTbl.getRowCount))
        nodesSelLb.setStyledText(VisorFormat.styledSelected(nodesTbl.getSelectedRowCount))
        hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

        nodeAct.setEnabled(e.nodeIds.size == 1)
        hostAct.setEnabled(e.nodeIds.size == 1)

        resMdl.onChange(e)
    }

    /**
     * Repeats the search on all nodes in the list.
     */
    private[this] def searchAgain() {
        VisorSearchUtils.search(nids, searchStr, folder, 100, win,
            () => VisorMessageBox.wtf(win, <span><b>No results found.</b><br/>
                    Check your search string and folder path.</span>),
            () => ())

        resTimeLb.setMDHMS(System.currentTimeMillis())
    }

    /**
     * Copy selected text to clipboard.
     */
    private[this] def copyToClipboard() {
        VisorGuiUtils.copyToClipboard(previewTxt)
    }
}

/*
 * Shows one log search run as a tab with three parts: the nodes searched, up to 100 matching
 * files, and a text preview of the selected match. update fills the tab with the search results,
 * the search string and the folder, and stores them so that Search Again, Download and View Log
 * can reuse them. topUpdate keeps the nodes table in step with the model's topology, and the same
 * callback also fires when the model reports topology updates. Several vals read each other during
 * construction, so the order of field initialization matters.
 */
package org.renvano.visor.gui.tabs.log

import java.util.UUID
import javax.swing.event.{TableModelEvent, TableModelListener}
import javax.swing.text.{DefaultCaret, DefaultHighlighter}
import javax.swing.text.DefaultHighlighter.DefaultHighlightPainter
import javax.swing.SwingUtilities._
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.{VisorGuiModel, VisorLogSearchResult}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesTable}
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.nodes.VisorNodesActions._
import org.renvano.visor.gui.common._
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.model.VisorUpdateSource._

/**
 * Log search tab.
 */
final class VisorLogSearchTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    @volatile private[this] var nids: Seq[UUID]
) extends VisorDockableTab with VisorNodesSelectionListener {

    /** Text of last used search string. */
    private[this] var searchStr = ""

    /** Text of last used search folder. */
    private[this] var folder = ""

    /** Presentation component. */
    @impl val label = new VisorTabComponent(this, name, "text_find.png", true)

    @impl val tooltip = "<html><b>Log Search</b> Dashboard</html>"

    /**
     * Stops receiving model updates when the tab is closed.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)
    }

    // Body.
    // ====================================================

    /** Nodes table. */
    private[this] val nodesTbl = new VisorNodesTable(Seq.empty, false)

    /** Results table model. */
    private[this] val resMdl = new VisorSearchResultsTableModel()

    /** 'Open host' action. */
    private[this] val hostAct = hostAction(() => nodesTbl.selectedId)

    /** 'Open host' for result table action. */
    private[this] val resHostAct = hostAction(() => resTableSelNid)

    /** 'Open node' action. */
    private[this] val nodeAct = nodeAction(() => nodesTbl.selectedId)

    /** 'Open node' for result table action. */
    private[this] val resNodeAct = nodeAction(() => resTableSelNid)

    /** 'Search again' action. */
    private[this] val searchAgainAct = VisorAction(name = "Search Again",
        tip = "<html>Search Again On All Nodes In The List</html>",
        icon = "text_find.png", act = _ => {
            // Repeats the stored search on every node in nids, capped at 100 results, with the
            // stored string and folder. The callback shows a message box when nothing is found.
            VisorSearchUtils.search(nids, searchStr, folder, 100, windowForComponent(VisorLogSearchTab.this), () =>
                VisorMessageBox.wtf(windowForComponent(VisorLogSearchTab.this),
                    "No results found.<br>Check your <b>search string</b> and <b>folder path</b>.")
            )

            // The completion time is stamped once the search call returns, not when results
            // arrive.
            resTimeLb.setMDHMS(System.currentTimeMillis())
        })

    /** 'Open in log viewer' table action. */
    private[this] val logAct = VisorAction(name = "View Log",
        tip = "<html>Open <b>Log Viewer</b> Tab For Selected Result File</html>",
        icon = "text.png", act = _ => openLogViewer())

    /** 'Copy' action for preview text area. */
    private[this] val copyPreviewTxtAct = VisorAction(name = "Copy",
        tip = "Copy Selected Or Whole Preview Text To Clipboard",
        icon = "clipboard_add.png", act = _ => VisorGuiUtils.copyToClipboard(previewTxt), enabled = true)

    /** 'Download' table action. */
    private[this] val downloadAct = VisorAction(name = "Download",
        tip = "<html><b>Download</b> File From Remote Node To Local Disk</html>",
        icon = "download.png", act = _ => VisorSearchUtils.download(resTableSelNid,
        folder + "/" + resMdl.searchResult(resTableSelRow).filePath, windowForComponent(VisorLogSearchTab.this))
    )

    /**
     * Each header label has a caption (nameLabel) and a value label; the %s in the second argument
     * takes the value set by setNumber, setString or setMDHMS.
     */
    private[this] val initialNodesLb = VisorHeaderLabel("Initial Nodes:",
        "<b>Initial Nodes Count</b> => %s")

    private[this] val resTimeLb = VisorHeaderLabel("Completed On:",
        "<b>Search Completed On</b> => %s")

    private[this] val searchStrLb = VisorHeaderLabel("Search String:",
        "<b>Search String</b> => %s")

    private[this] val searchFldLb = VisorHeaderLabel("Search Folder:",
        "<b>Search Folder</b> => %s")

    /** Node's panel title. */
    private[this] val nodeTitleLb = VisorStyledLabel(mkStyledNodeTitle(0))

    /** Node selected label. */
    private[this] val nodeSelLb = VisorStyledLabel(styledSelected(0))

    /** Styled text label with hosts information. */
    private[this] val hostsLb = VisorStyledLabel(nodesTbl.makeStyledHosts(0))

    /** Results panel title. */
    private[this] val resTitleLb = VisorStyledLabel(mkStyledResultsTitle(0))

    /** Results panel tip. */
    private[this] val resTitleTipLb = VisorStyledLabel.agenda("Showing only first 100 results.")

    // Initial update.
    initialNodesLb.setNumber(nids.size)
    // Stamps construction time, so the header shows a time before any Search Again.
    resTimeLb.setMDHMS(System.currentTimeMillis)

    nodesTbl.addListener(this)
    // The popup puts the tab's own actions before the table's default actions.
    nodesTbl.addPopup(Some(Seq(searchAgainAct, null, hostAct, nodeAct, null) ++ nodesTbl.defaultPopupActs))

    /** Results table. */
    private[this] val resTbl = new VisorTable(resMdl)

    /** Search results text area. */
    private[this] val previewTxt = new JTextArea(VisorLogSearchResult.LINE_CNT, 0)

    /** Search text area scroller. */
    private[this] val scroll =  new JideScrollPane(previewTxt,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)

    /**
     * One highlighter paints both the full-line background and the bordered search match in the
     * preview.
     */
    private[this] val txtAreaHiLi = new DefaultHighlighter()

    private[this] val txtAreaHiLiPainter = new DefaultHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR)

    private[this] val txtAreaSearchPainter = new VisorBorderHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR)

    // Must come after previewTxt, scroll, txtAreaHiLi and copyPreviewTxtAct, because Scala vals
    // are set in order and an earlier call would see null.
    setupPreview()

    // Setup search result table.
    resTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    // Links the model to the table that shows it.
    resMdl.sortableTable = resTbl

    // Row count drives the overlay, actions, title and tip. For example, 100 rows shows the 'first
    // 100 results' tip, matching the 100 limit passed to search, and 0 rows shows the overlay and
    // disables the result actions. ovrMsg is assigned further down, so it is read only when this
    // event fires, after construction.
    resMdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            val cnt = resMdl.getRowCount

            if (cnt == 0) ovrMsg.show() else ovrMsg.hide()

            // logAct and downloadAct are also toggled by selection below, so whichever event fires
            // last decides their state.
            logAct.setEnabled(cnt > 0)
            downloadAct.setEnabled(cnt > 0)
            resHostAct.setEnabled(cnt > 0)
            resNodeAct.setEnabled(cnt > 0)

            resTitleLb.setStyledText(mkStyledResultsTitle(cnt))

            resTitleTipLb.setVisible(cnt >= 100)
        }
    })

    resTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Waits until the selection settles, so the preview is rebuilt once per change and not
            // on every drag step.
            if (!evt.getValueIsAdjusting) {
                val row = resTbl.getSelectedRow

                logAct.setEnabled(row >= 0)
                downloadAct.setEnabled(row >= 0)

                // Old highlights are removed before the new ones are added, so a new selection
                // never shows marks from an earlier match.
                txtAreaHiLi.removeAllHighlights()

                if (row >= 0) {
                    val res = resMdl.searchResult(resTableSelRow)

                    val lines = res.lines

                    val b = new StringBuilder(1024)

                    // Null lines become empty lines, so the preview keeps the same line positions
                    // as the result's lines.
                    lines.foreach(l => b.append(if (l == null) "" else l).append('\n'))

                    // Drops the last newline. For example, lines "a" and "b" build "a\nb\n" and
                    // set "a\nb".
                    previewTxt.setText(b.substring(0, b.length - 1))

                    // The element at LINE_IDX is the matching line within the context lines shown
                    // in the preview.
                    val line = previewTxt.getDocument.getDefaultRootElement.getElement(VisorLogSearchResult.LINE_IDX)

                    txtAreaHiLi.addHighlight(line.getStartOffset, line.getEndOffset, txtAreaHiLiPainter)

                    // Finds the match without regard to case. For example, a line starting at
                    // offset 40 whose text is "Error: Foo", searched for "foo", gives start 47 and
                    // a border over 47 to 50.
                    val start = line.getStartOffset + res.line.toLowerCase.indexOf(searchStr.toLowerCase)

                    txtAreaHiLi.addHighlight(start, start + searchStr.length, txtAreaSearchPainter)
                }
                else
                    // With no selection the preview is emptied.
                    previewTxt.setText("")
            }
        }
    })

    // Double-click or Enter does the same as the View Log action.
    resTbl.doubleClickOrEnter = () => openLogViewer()

    resTbl.addPopup(Some(Seq(logAct, null, resHostAct, resNodeAct, null, downloadAct, null,
        resTbl.copyRowsAction, null, resTbl.exportAction)))

    /**
     * The overlay wraps the results scroll pane; its layered component is what the layout adds.
     */
    private[this] val ovrMsg = VisorOverlayMessage(new JideScrollPane(resTbl), "No Results To Show",
        "Try another search string or nodes selection.")

    /**
     * Cindy joins local topology updates.
     */
    private[this] def topUpdate() {
        // Called both from the model callback and from update, so it locks on the tab while it
        // reads nids and the model's node map.
        this.synchronized {
            // Only refresh already locally filtered nodes data.
            val nodes = VisorGuiModel.cindy.nodesById.filter(n => nids.contains(n._1)).map(_._2).toSeq.sortBy(n => n.order)

            VisorGuiUtils.eventQueue {
                // Labels and actions are refreshed only when updateRows reports a change.
                if (nodesTbl.updateRows(nodes)) {
                    val newNids = nodes.map(_.id)

                    if (VisorGuiModel.cindy.isConnected)
                        nids = newNids

                    nodeTitleLb.setStyledText(mkStyledNodeTitle(nodes.size))
                    nodeSelLb.setStyledText(styledSelected(nodesTbl.getSelectedRowCount))
                    hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

                    // The tab label is disabled when none of the searched nodes remain.
                    label.setEnabled(nodes.size > 0)

                    searchAgainAct.setEnabled(nodes.size > 0)

                    // Passes the surviving node ids and the current selection to the results
                    // model.
                    resMdl.topUpdate(newNids, nodesTbl.selectedIds)
                }
            }
        }
    }

    // Registers for TOP updates; the callback ignores its argument. onClosed removes this
    // registration.
    VisorGuiModel.cindy.register(this, TOP, (_) => topUpdate())

    // Fills the nodes table from the nodes already known to the model.
    topUpdate()

    // Seven rows, in order: header, nodes toolbar, nodes table at 120, results toolbar, results
    // overlay at 160, preview toolbar, and the preview, which takes the rest of the space.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[][120,fill]10[][160,fill]10[][fill,grow]").
        add(
            new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]push", "[]2[top]").
                add(VisorStyledLabel(VisorImages.icon48("text_find")), "spany 2, top").
                add(initialNodesLb.nameLabel).
                add(initialNodesLb).
                add(searchStrLb.nameLabel).
                add(searchStrLb).
                add(resTimeLb.nameLabel).
                add(resTimeLb).
                add(searchFldLb.nameLabel).
                add(searchFldLb).
                add(
                    new VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]").
                        add(VisorButton(dockingAction)).
                        add(VisorButton(refreshAction)).
                        add(VisorButton(closeAction)).
                        container,
                    "east"
                ).
                container
        ).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]push[]10[]5[]10[]5[]10[]10[]").
                add(nodeTitleLb).
                add(nodeSelLb).
                add(hostsLb).
                add(VisorButton(searchAgainAct)).
                add(VisorButton(hostAct)).
                add(VisorButton(nodeAct)).
                add(VisorButton(nodesTbl.selectAllAction)).
                add(VisorButton(nodesTbl.selectNoneAction)).
                add(VisorButton(nodesTbl.copyRowsAction)).
                add(VisorButton(nodesTbl.exportAction)).
                container
        ).
        add(new JideScrollPane(nodesTbl)).
        add(
            new VisorMigLayoutHelper(new JPanel(), "ins 0", "[][]push[]10[]5[]10[]10[]10[]").
                add(resTitleLb).
                add(resTitleTipLb).
                add(VisorButton(logAct)).
                add(VisorButton(resHostAct)).
                add(VisorButton(resNodeAct)).
                add(VisorButton(downloadAct)).
                add(VisorButton(resTbl.copyRowsAction)).
                add(VisorButton(resTbl.exportAction)).
                container
        ).
        add(ovrMsg.layered).
        add(
            new VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]").
                add(VisorStyledLabel("Preview:")).
                add(VisorButton(copyPreviewTxtAct)).
                container
        ).
        add(scroll)

    /**
     * Setups search result text area.
     */
    private[this] def setupPreview() {
        // Both painters are drawn as plain highlights, not layered with the text.
        txtAreaHiLi.setDrawsLayeredHighlights(false)
        // The caret never updates, so setting new preview text does not scroll the view.
        previewTxt.setEditable(false)
        previewTxt.setHighlighter(txtAreaHiLi)
        previewTxt.setFont(VisorTheme.MONO_SPACED_FONT)
        previewTxt.getCaret.asInstanceOf[DefaultCaret].setUpdatePolicy(DefaultCaret.NEVER_UPDATE)

        scroll.setBorder(UIManager.getBorder("Table.scrollPaneBorder"))

        VisorGuiUtils.addPopup(previewTxt, Seq(copyPreviewTxtAct))
    }

    /**
     * Updates ui with new found files.
     *
     * @param nids Nodes ids.
     * @param data Found files.
     * @param searchStr Search string.
     * @param fld Search folder.
     */
    def update(nids: Seq[UUID], data: Seq[VisorLogSearchResult], searchStr: String, fld: String) {
        // Stores the state that later Search Again, Download and View Log calls read.
        this.nids = nids
        this.searchStr = searchStr

        // Normalize folder.
        this.folder =
            // Removes one trailing slash or backslash, so "logs/" becomes "logs" while "/" stays.
            // This keeps downloadAct's folder + "/" + filePath from doubling the separator.
            if (fld.length > 1 && (fld.endsWith("/") || fld.endsWith("\\")))
                fld.dropRight(1)
            else
                fld

        initialNodesLb.setNumber(nids.size)
        searchStrLb.setString(searchStr)
        // The header shows the folder after escapePath.
        searchFldLb.setString(VisorGuiUtils.escapePath(this.folder))

        // topUpdate runs with the new nids before the results model is filled from the nodes table
        // ids.
        topUpdate()

        resMdl.totalUpdate(nodesTbl.ids, data.toArray, searchStr)

        // Clears the node selection after the new results are loaded.
        nodesTbl.clearSelection()
    }

    /**
     * Handles local nodes selection changes.
     *
     * @param e Selection change event.
     */
   @impl def onChange(e: VisorNodesSelectionEvent) {
        // Refreshes the node count, selected count and host labels from the table as it now
        // stands.
        nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesTbl.getRowCount))
        nodeSelLb.setStyledText(styledSelected(nodesTbl.getSelectedRowCount))
        hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

        // Open Host and Open Node work only when exactly one node is selected.
        hostAct.setEnabled(e.nodeIds.size == 1)
        nodeAct.setEnabled(e.nodeIds.size == 1)

        // Passes the selection event on to the results model.
        resMdl.onChange(e)
    }

    /**
     * Creates styled text for node title.
     *
     * @param cnt Nodes count.
     * @return Styled text.
     */
    private[this] def mkStyledNodeTitle(cnt: Int) = "Nodes: {" + cnt + ":b}"

    /**
     * Creates styled text for result title.
     *
     * @param cnt Results count.
     * @return Styled text.
     */
    private[this] def mkStyledResultsTitle(cnt: Int) = "Results: {" + cnt + ":b}"

    /**
     * @return Selected result table node ID.
     */
    private[this] def resTableSelNid: UUID = resMdl.nid(resTableSelRow)

    /**
     * @return Selected result table row.
     */
    private[this] def resTableSelRow: Int =
        // With a single row, that row is used even with no selection, so the actions enabled by
        // row count still have a target.
        if (resTbl.getRowCount == 1)
            0
        else
            // Uses the highest selected view index, turned into a model row by getActualRowAt.
            resTbl.getActualRowAt(resTbl.getSelectionModel.getMaxSelectionIndex)

    /**
     * Tries to find a node and open log viewer tab to view selected file.
     */
    private[this] def openLogViewer() {
        // Uses the node id stored in the result, not the nodes table selection.
        val res = resMdl.searchResult(resTableSelRow)

        // Opens the file under the search folder with follow off, passing the result's encoding
        // and size.
        openLog(res.nid, folder, res.filePath, follow = false, res.encoding, res.fileSize)
    }
}

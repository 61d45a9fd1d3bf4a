package org.renvano.visor.gui.log

import java.awt.event.{MouseEvent, MouseAdapter}
import java.awt.{Rectangle, Point, Cursor}
import javax.swing.event.ListSelectionEvent
import javax.swing.{Action, JPanel}
import com.jidesoft.swing.{FontUtils, JideScrollPane}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorEvent
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.jetbrains.annotations.Nullable

/**
 * Shared log panel.
 *
 */
class VisorLogPanel(
    title: String,
    ovrMsgTxt: Seq[String] = Seq("No Events To Show", "Events are periodically collected from the grid."),
    titleTooltip: String = VisorGuiUtils.xmlElementToString(<html><b>Total</b> Number Of Log Entries</html>),
    @Nullable evtFilter: (VisorEvent) => Boolean = null,
    width: Int = VisorPreferences.getMainFrameSize.width)
    extends VisorPanel with VisorCompoundUpdateListener {
    assert(title != null)
    assert(ovrMsgTxt != null)

    // Model.
    private[this] val mdl = new VisorLogTableModel(evtFilter, width)

    private[this] val tbl = new VisorTable(mdl)
    private[this] val titleLb = VisorNumberLabel(title,
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Log Entries => %s</html>))
    private[this] val sinceLb = VisorStyledLabel(makeStyledSince(System.currentTimeMillis()))
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    mdl.addCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    tbl.addMouseListener(new MouseAdapter() {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 1 && evt.getButton == MouseEvent.BUTTON1) {
                hyperlinkAction(evt) match {
                    case Some(act) => evt.consume(); act.actionPerformed(null)
                    case None =>
                }
            }
        }
    })

    tbl.addMouseMotionListener(new MouseAdapter() {
        override def mouseMoved(evt: MouseEvent) {
            val opt = hyperlinkAction(evt)

            tbl.setCursor(
                if (opt.isDefined)
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                else
                    Cursor.getDefaultCursor
            )
        }
    })

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Message Filter:", VisorGuiUtils.xmlElementToString(
        <html>Dynamically <b>Filter</b> Table By Message Text</html>))

    private[this] val clearAct = VisorAction("Clear All",
        <html><b>Clear</b> All Table Entries From Event Log</html>, "history_delete") { _ =>
        if (VisorMessageBox.ask(win,
            "Clear " + title,
            "Are you sure you want to delete all table entries from event log?"))
            if (evtFilter == null)
                VisorGuiModel.cindy.clearEvents()
            else
                VisorGuiModel.cindy.clearEvents(mdl.eventIds)
    }

    private[this] var selectedRow = -1

    private[this] val detAct = VisorAction("Details",
            <html>Show Log Entry <b>Details</b></html>, "history") { _ =>
        openLogDetailsDialog(tbl.getSelectedRow)
    }

    private[this] val prevAct = VisorAction("Prev",
        <html>Show <b>Previous</b> Log Entry Details</html>, "arrow_left_blue") { _ =>
        openLogDetailsDialog(selectedRow - 1)
    }

    private[this] val nextAct = VisorAction("Next",
        <html>Show <b>Next</b> Log Entry Details</html>, "arrow_right_blue") { _ =>
        openLogDetailsDialog(selectedRow + 1)
    }

    /**
     * Enables/disables previous/next select actions.
     */
    private[this] def checkActions() {
        prevAct.setEnabled(selectedRow > 0)
        nextAct.setEnabled(selectedRow < mdl.getRowCount - 1)
    }

    private[this] var dlg: VisorLogDetailsDialog = null

    /**
     * Opens single log entry details dialog.
     *
     * @param row Entry number to show details for.
     */
    private[this] def openLogDetailsDialog(row: Int) {
        selectedRow = row

        tbl.setRowSelectionInterval(selectedRow, selectedRow)
        tbl.scrollRowToVisible(selectedRow)

        checkActions()

        mdl.event(selectedRow) match {
            case Some(evt) =>
                if (dlg == null) {
                    dlg = new VisorLogDetailsDialog(win, Seq(prevAct, nextAct))

                    dlg.setEvent(evt)
                    dlg.centerShow()

                    dlg = null
                }
                else
                    dlg.setEvent(evt)
            case None =>
        }
    }

    tbl.addPopup(Some(
        Seq(
            detAct,
            clearAct,
            null,
            tbl.selectAllAction,
            tbl.selectNoneAction,
            null,
            tbl.copyRowsAction,
            tbl.exportAction
        )
    ))

    sinceLb.setToolTipText(VisorGuiUtils.xmlElementToString(
        <html><b>Timestamp</b> Of Oldest Event Log Entry Showing</html>))

    onChange()

    // Add controls.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]15[]15[]5[]15[]5[]", "[center]").
            add(titleLb).
            add(sinceLb).
            add(filterTf.nameLabel).add(filterTf).
            add(VisorButton(detAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container).
        add(ovrMsg.layered)

    // By default - sort
    tbl.sortableModel.sortColumn(0)
    mdl.onEventsChange()

    tbl.setDoubleClickAndEnterActions(detAct)

    // Listen to the selection changes.
    tbl.addSelectionListener((e: ListSelectionEvent) =>
        if(!e.getValueIsAdjusting && !isCompoundUpdate) onChange()
    )

    /**
     * `CompoundUpdateListener` callback.
     */
    @impl def updated() {
        onChange()
    }

    /**
     * Refreshes actions, labels and scroll position after model or selection changes.
     */
    private[this] def onChange() {
        val sm = tbl.getSelectionModel
        val cnt = mdl.getRowCount
        val sortMdl = tbl.sortableModel
        val isSel = !sm.isSelectionEmpty

        detAct.setEnabled(tbl.getSelectedRowCount == 1)
        clearAct.setEnabled(cnt > 0)

        // Scroll to either first or last row depending on sort order.
        if (!isSel && cnt > 0) {
            if (sortMdl.isColumnSorted(0) && !sortMdl.isColumnAscending(0))
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(0, 0, true)))
            else
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(cnt - 1, 0, true)))
        }

        titleLb.setNumber(mdl.getRowCount)
        sinceLb.setStyledText(makeStyledSince(mdl.getSinceTime))

        checkActions()
    }

    /**
     * Makes styled text for the "since" label.
     *
     * @param t Timestamp.
     */
    private[this] def makeStyledSince(t: Long) =
        "Since: {" + VisorFormat.hms(t).replace(":", "\\:") + ":b}"

    /**
     * Finds the hyperlink action under the mouse pointer, if any.
     *
     * @param evt Event.
     */
    private[this] def hyperlinkAction(evt: MouseEvent): Option[Action] = {
        val p: Point = evt.getPoint
        val col: Int = tbl.columnAtPoint(p)
        val row: Int = tbl.rowAtPoint(p)

        if (col >= 0 && row >= 0) {
            mdl.event(row) match {
                case Some(e) =>
                    val idx = tbl.getColumnModel.getColumn(col).getModelIndex

                    if (idx == 3 && e.hyperlinks.nonEmpty) {
                        val cellRect = tbl.getCellRect(row, col, false)

                        p.translate(-cellRect.x, -cellRect.y)

                        val txt = mdl.msgRender.toString(e)

                        // Short-circuit.
                        e.hyperlinks foreach { case (link, act) =>
                            val idx = txt.indexOf(link)

                            if (idx >= 0) {
                                val mr = mdl.msgRender

                                val planeFont = mr.getFont
                                val ranges = mr.setStyledText(mdl.eventAt(row).message).getStyleRanges.sortBy(-_.getStart)
                                val fm = mdl.msgRender.fontMetrics

                                var plane = txt.substring(0, idx)

                                val xLeft = ranges.filter(_.getStart < idx).map(r => {
                                    val size =
                                        if (r.isSuperscript || r.isSubscript)
                                            math.round(planeFont.getSize / r.getFontShrinkRatio)
                                        else
                                            planeFont.getSize

                                    val style = if (r.getFontStyle == -1) planeFont.getStyle else r.getFontStyle

                                    val font = FontUtils.getCachedDerivedFont(planeFont, style, size)

                                    val end = r.getStart + r.getLength

                                    plane = plane.substring(0, r.getStart) + plane.substring(end)

                                    mr.getFontMetrics(font).stringWidth(txt.substring(r.getStart, end))
                                }).sum + fm.stringWidth(plane)

                                val xRight = xLeft + fm.stringWidth(txt.substring(idx, idx + link.length)) + 5

                                if (p.getX >= xLeft && p.getX <= xRight)
                                    return Some(act)
                            }
                        }
                    }
                case None =>
            }
        }

        None
    }

    /**
     * Cleanup all resources.
     */
    def cleanup() {
        mdl.cleanup()
    }
}

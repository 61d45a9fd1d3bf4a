package org.renvano.visor.gui.log

import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import java.awt.{Cursor, Rectangle}
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import javax.swing.{Action, JPanel}
import scala.math.round
import com.jidesoft.swing.{FontUtils, JideScrollPane}
import org.jetbrains.annotations.Nullable
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.data.VisorEvent
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}

/**
 * Event log panel.
 *
 * @param title Title.
 * @param ovrMsgTxt Overlay message text.
 * @param titleTooltip Title tooltip.
 * @param evtFilter Optional events filter.
 * @param width Actual width of the panel.
 */
class VisorLogPanel(
    title: String,
    ovrMsgTxt: Seq[String] = Seq("No Events To Show", "Events get periodically collected from grid."),
    titleTooltip: String = xmlElementToString(
        <html><b>Total</b> Number Of Log Entries</html>
    ),
    @Nullable evtFilter: (VisorEvent) => Boolean = null,
    width: Int = VisorPreferences.getMainFrameSize.width)
    extends VisorPanel with VisorCompoundUpdateListener {
    assert(title != null)
    assert(ovrMsgTxt != null)

    /** Table model. */
    private[this] val mdl = new VisorLogTableModel(evtFilter, width)

    /** Table view. */
    private[this] val tbl = new VisorTable(mdl)

    /** Title label. */
    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))

    /** Label with timestamp of the oldest entry. */
    private[this] val sinceLb = VisorStyledLabel(makeStyledSince(System.currentTimeMillis()))

    /** Overlay panel. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    // Init.
    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    // Hyperlink clicks and hand cursor over hyperlinks.
    tbl.addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 1 && evt.getButton == 1) {
                val opt = hyperlinkAction(evt)

                if (opt.isDefined) {
                    evt.consume()

                    opt.get.actionPerformed(null)
                }
            }
        }
    })

    tbl.addMouseMotionListener(new MouseAdapter {
        override def mouseMoved(evt: MouseEvent) {
            val opt = hyperlinkAction(evt)

            tbl.setCursor(if (opt.isDefined) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor)
        }
    })

    /** Message filter field. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Message Filter:",
        xmlElementToString(
            <html>Dynamically <b>Filter</b> Table By Message Text</html>
        )
    )

    /** Clear events action. */
    private[this] val clearAct = VisorAction(
        name = "Clear All",
        tooltip = xmlElementToString(<html><b>Clear</b> All Table Entries From Event Log</html>),
        icon = "history_delete",
        body = (a: ActionEvent) => {
            if (VisorMessageBox.ask(win, "Clear " + title, "Are you sure you want to delete all table entries from event log?")) {
                if (evtFilter == null)
                    VisorGuiModel.cindy.clearEvents()
                else
                    VisorGuiModel.cindy.clearEvents(mdl.eventIds)
            }
        }
    )

    /** Show details action. */
    private[this] val detAct = VisorAction(
        name = "Details",
        tooltip = xmlElementToString(<html>Show Log Entry <b>Details</b></html>),
        icon = "history",
        body = (a: ActionEvent) =>
            mdl.selectedEvent match {
                case Some(e) => VisorLogDetailsDialog.openFor(e, win)
                case None =>
            }
    )

    // Add popup menu.
    tbl.addPopup(Option(Seq(
        detAct,
        clearAct,
        null,
        tbl.selectAllAction,
        tbl.selectNoneAction,
        null,
        tbl.copyRowsAction,
        tbl.exportAction
    )))

    // Add tooltips.
    titleLb.setToolTipText(titleTooltip)
    sinceLb.setToolTipText(xmlElementToString(
        <html><b>Timestamp</b> Of Oldest Event Log Entry Showing</html>
    ))

    onChange()

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]15[]15[]5[]15[]5[]", "[center]").
                add(titleLb).
                add(sinceLb).
                add(filterTf.nameLabel).
                add(filterTf).
                add(VisorButton(detAct)).
                add(VisorButton(clearAct)).
                add(VisorButton(tbl.selectAllAction)).
                add(VisorButton(tbl.selectNoneAction)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).container
        ).
        add(ovrMsg.layered)

    tbl.sortableModel.sortColumn(0)

    mdl.onEventsChange()

    /**
     * Tests whether or not given mouse point are inside hyperlink
     * and returns mouse action if yes.
     *
     * @param evt Mouse event to test.
     */
    private[this] def hyperlinkAction(evt: MouseEvent): Option[Action] = {
        val p = evt.getPoint
        val col = tbl.columnAtPoint(p)
        val row = tbl.rowAtPoint(p)

        if (col >= 0 && row >= 0) {
            mdl.event(row) match {
                case None => None
                case Some(event) =>
                    val idx = tbl.getColumnModel.getColumn(col).getModelIndex

                    if (idx == 3 && event.hyperlinks.nonEmpty) {
                        val cellRect = tbl.getCellRect(row, col, false)

                        p.translate(-cellRect.x, -cellRect.y)

                        val txt = mdl.messageRender.toString(event)

                        event.hyperlinks.foreach(h => {
                            val idx = txt.indexOf(h._1)

                            if (idx >= 0) {
                                val mr = mdl.messageRender
                                val planeFont = mr.getFont
                                val ranges = mr.setStyledText(mdl.eventAt(row).message).getStyleRanges
                                val fm = mdl.messageRender.fontMetrics()

                                var plane = txt.substring(0, idx)

                                val xLeft = ranges.reverse.filter(_.getStart < idx).map(r => {
                                    val size = if (r.isSuperscript || r.isSubscript)
                                        round(planeFont.getSize / r.getFontShrinkRatio)
                                    else
                                        planeFont.getSize

                                    val style = if (r.getFontStyle != -1) r.getFontStyle else planeFont.getStyle

                                    val font = FontUtils.getCachedDerivedFont(planeFont, style, size)

                                    val end = r.getStart + r.getLength

                                    plane = plane.substring(0, r.getStart) + plane.substring(end)

                                    mr.getFontMetrics(font).stringWidth(txt.substring(r.getStart, end))
                                }).sum + fm.stringWidth(plane)

                                val xRight = xLeft + fm.stringWidth(txt.substring(idx, idx + h._1.length)) + 5

                                if (p.getX >= xLeft && p.getX <= xRight)
                                    return Some(h._2)
                            }
                        })

                        None
                    }
                    else
                        None
            }
        }
        else
            None
    }

    /**
     * Refreshes title.
     */
    private[this] def onChange() {
        val sm = tbl.getSelectionModel
        val cnt = mdl.getRowCount
        val sortMdl = tbl.sortableModel
        val isSel = !sm.isSelectionEmpty

        detAct.setEnabled(tbl.getSelectedRowCount == 1)
        clearAct.setEnabled(cnt > 0)

        if (!isSel && cnt > 0)
        // Auto-scroll to the first or last row depending on sort order.
            if (sortMdl.isColumnSorted(0) && !sortMdl.isColumnAscending(0))
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(0, 0, true)))
            else
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(cnt - 1, 0, true)))

        titleLb.setStyledText(makeStyledTitle(mdl.unfilteredRowCount))
        sinceLb.setStyledText(makeStyledSince(mdl.getSinceTime))
    }

    /**
     * Makes styled title.
     *
     * @param cnt Count to display in title.
     */
    private[this] def makeStyledTitle(cnt: Int): String =
        title + ": {" + number(cnt) + ":b}"

    /**
     * Makes styled since text.
     *
     * @param t Timestamp.
     */
    private[this] def makeStyledSince(t: Long): String =
        "Since: {" + hms(t).replace(":", "\\:") + ":b}"

    /**
     * Gets called when table model is updated.
     */
    @impl def updated() {
        onChange()
    }

    /**
     * Cleans up resources.
     */
    def cleanup() {
        mdl.cleanup()
    }

    tbl.doubleClickOrEnter = () => detAct.actionPerformed(null)
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
            override def valueChanged(evt: ListSelectionEvent) {
                if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                    onChange()
            }
        })
}

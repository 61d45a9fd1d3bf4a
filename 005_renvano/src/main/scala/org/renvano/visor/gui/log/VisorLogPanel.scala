package org.renvano.visor.gui.log

import java.awt.event._
import java.awt.{Cursor, Point, Rectangle}

import com.jidesoft.swing.JideScrollPane
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

import javax.swing.{Action, JPanel}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.jetbrains.annotations.Nullable

import VisorFormat._
import VisorGuiUtils._

import org.renvano.visor.gui.model.data.VisorEvent

/**
 * Logs panel.
 */
class VisorLogPanel(
    title: String,
    ovrMsgTxt: Seq[String],
    titleTooltip: String = xmlElementToString(<html><b>Total</b> Number Of Log Entries</html>),
    @Nullable evtFilter: (VisorEvent) => Boolean = null,
    width: Int = VisorPreferences.getMainFrameSize.width) extends VisorPanel with VisorDynamicTableModelListener {
    assert(title != null)
    assert(ovrMsgTxt != null)

    private[this] val mdl = new VisorLogTableModel(evtFilter, width)
    private[this] val tbl = new VisorTable(mdl)
    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))
    private[this] val sinceLb: VisorStyledLabel = VisorStyledLabel(makeStyledSince(System.currentTimeMillis))
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    mdl.setOverlay(ovrMsg)

    tbl.addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 1 && evt.getButton == MouseEvent.BUTTON1) {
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

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Message Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> Table By Message Text</html>)
    )

    private[this] val clearAct = VisorAction("Clear All",
        xmlElementToString(<html><b>Clear</b> All Table Entries From Event Log</html>), "history_delete") (_ =>
    {
        if (VisorMessageBox.ask(win, "Clear " + title,
            "Are you sure you want to delete all table entries from event log?")) {
            if (evtFilter == null)
                VisorGuiModel.cindy.clearEvents()
            else
                VisorGuiModel.cindy.clearEvents(mdl.eventIds)
        }
    })

    private[this] val detAct: VisorAction = VisorAction("Details",
        xmlElementToString(<html>Show Log Entry <b>Details</b></html>), "history") (_ =>
    {
        mdl.selectedEvent match {
            case Some(e) => VisorLogDetailsDialog.openFor(e, win)
            case None => // Ignore
        }
    })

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

    titleLb.setToolTipText(titleTooltip)

    sinceLb.setToolTipText(xmlElementToString(<html><b>Timestamp</b> Of Oldest Event Log Entry Showing</html>))

    onChange()

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").add(
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]15[]15[]5[]15[]5[]", "[center]").
            add(titleLb).
            add(sinceLb).
            add(filterTf.nameLabel()).
            add(filterTf).
            add(VisorButton(detAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container
    ).add(ovrMsg.layered)

    tbl.sortableModel.sortColumn(0)

    mdl.dynamicListener = this
    mdl.onEventsChange()

    /**
     * Enter/double pressed listener.
     */
    tbl.doubleClickOrEnter = () => { detAct.actionPerformed(null) }

    /** Selection listener */
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting &&!isUpdating)
                onChange()
        }
    })

    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed) onChange()
    }

    /**
     * On change handler.
     */
    private[this] def onChange() {
        val sm = tbl.getSelectionModel
        val cnt = mdl.getRowCount
        val sortMdl = tbl.sortableModel
        val selected = !sm.isSelectionEmpty

        detAct.setEnabled(tbl.getSelectedRowCount == 1)
        clearAct.setEnabled(cnt > 0)

        // Scroll to the top for descending sort
        // and scroll to the bottom for ascending sort.
        if (!selected && cnt > 0) {
            if (sortMdl.isColumnSorted(0) && !sortMdl.isColumnAscending(0))
                // Descending sort, scroll to the top.
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(0, 0, true)))
            else {
                // Ascending sort, scroll to the bottom.
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(cnt - 1, 0, true)))
            }
        }

        titleLb.setStyledText(makeStyledTitle(mdl.unfilteredRowCount))
        sinceLb.setStyledText(makeStyledSince(mdl.getSinceTime))
    }

    private[this] def makeStyledTitle(cnt: Int): String = {
        title + ": {" + number(cnt) + ":b}"
    }

    private[this] def makeStyledSince(t: Long): String = "Since: {" + hms(t).replace(":", "\\:") + ":b}"

    private[this] def hyperlinkAction(evt: MouseEvent): Option[Action] = {
        val p: Point = evt.getPoint
        val col = tbl.columnAtPoint(p)
        val row = tbl.rowAtPoint(p)

        if (col >= 0 && row >= 0) {
            mdl.event(row) match {
                case Some(e) =>
                    val idx = tbl.getColumnModel.getColumn(col).getModelIndex

                    // Hot spot - hyperlink in text message.
                    if (idx == 3 && e.hyperlinks.nonEmpty) {
                        val cellRect = tbl.getCellRect(row, col, false)

                        p.translate(-cellRect.x, -cellRect.y)

                        val m = mdl.messageRender.fontMetrics()
                        val txt = mdl.messageRender.toString(e)

                        e.hyperlinks.foreach(h => {
                            val pos = txt.indexOf(h._1)

                            if (pos >= 0) {
                                val x1 = 5 + m.stringWidth(txt.substring(0, pos))
                                val x2 = x1 + m.stringWidth(txt.substring(pos, pos + h._1.length))

                                if (p.getX >= x1 && p.getX <= x2)
                                    return Some(h._2)
                            }
                        })
                    }
                case None => // No-op.
            }
        }

        None
    }

    /**
     * Cleanup panel.
     */
    def cleanup() {
        mdl.removeListeners()
    }
}

/*
 * Builds a Swing panel that shows Visor events in a sortable, text-filterable table backed by a
 * VisorLogTableModel, with a total count, the oldest entry's time, toolbar buttons and a popup
 * menu. The constructor wires listeners that show an overlay message while the model has no rows
 * and turn hyperlink text in message cells into clickable actions. It also wires selection changes
 * to onChange, which refreshes button states, scroll position and the two labels. The panel
 * registers itself as the model's dynamic listener, so model refreshes come back through updated,
 * and cleanup detaches the model's listeners.
 */
package org.renvano.visor.gui.log

import org.jetbrains.annotations.Nullable
import java.awt.event._
import java.awt.{Cursor, Rectangle}

import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorOverlayMessage, VisorStyledLabel}
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.model.VisorEvent
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor event log panel.
 */
class VisorLogPanel(
    title: String,
    ovrMsgTxt: Seq[String],
    titleTooltip: String = "<html><b>Total</b> Number Of Log Entries</html>",
    @Nullable evtFilter: VisorEvent => Boolean = null,
    width: Int = VisorPreferences.getMainFrameSize.width) extends JPanel
    with VisorDynamicTableModelListener {
    // Both are required: title goes into the label and the clear dialog, and ovrMsgTxt is the
    // overlay's text.
    assert(title != null)
    assert(ovrMsgTxt != null)

    /**
     * A null evtFilter is passed through, and the clear action reads null as clearing every event.
     */
    private[this] val mdl = new VisorLogTableModel(evtFilter, width)
    private[this] val tbl = new VisorTable(mdl, useSortableModel = true)
    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))
    private[this] val sinceLb = VisorStyledLabel(makeStyledSince(System.currentTimeMillis()))
    /**
     * The overlay wraps the scroll pane so its message can cover the table while it is empty.
     */
    private[this] val ovrMsg = VisorOverlayMessage(new JideScrollPane(tbl), ovrMsgTxt)

    // Sets the initial overlay state; the listener below keeps it in step with later model
    // changes.
    if (mdl.getRowCount == 0)
        ovrMsg.show()
    else
        ovrMsg.hide()

    mdl.addTableModelListener(new TableModelListener {
        override def tableChanged(e: TableModelEvent) {
            if (mdl.getRowCount == 0)
                ovrMsg.show()
            else
                ovrMsg.hide()
        }
    })

    tbl.addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            // Only single left clicks follow links, so double clicks still reach
            // doubleClickOrEnter and open details.
            if (evt.getClickCount == 1 && evt.getButton == MouseEvent.BUTTON1) {
                val opt = hyperlinkAction(evt)

                if (opt.isDefined) {
                    // Consumes the click before running the link action, which receives a null
                    // event.
                    evt.consume()
                    opt.get.actionPerformed(null)
                }
            }
        }
    })

    tbl.addMouseMotionListener(new MouseAdapter {
        override def mouseMoved(evt: MouseEvent) {
            val opt = hyperlinkAction(evt)

            // The hand cursor appears only while the pointer is over a link's pixel span.
            tbl.setCursor(if (opt.isDefined) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor)
        }
    })

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Message Filter:",
        "<html>Dynamically <b>Filter</b> Table By Message Text</html>"
    )

    private[this] val unselAct = VisorAction(
        name = "Unselect",
        tip = "<html><b>Unselects</b> Currently Selected Row</html>",
        icon = "selection.png",
        act = _ => mdl.clearSelection()
    )

    private[this] val clearAct = VisorAction(
        name = "Clear All",
        tip = "<html><b>Clear</b> All Table Entries From Event Log</html>",
        icon = "history_delete.png",
        act = _ => {
            // Nothing is cleared if the user declines the confirmation.
            if (VisorMessageBox.ask(
                SwingUtilities.windowForComponent(VisorLogPanel.this),
                "Clear " + title,
                "Are you sure you want to delete all table entries from event log?"
            )) {
                // Without a filter all events are cleared; with one, only the ids from
                // mdl.eventIds are passed to clearEvents.
                if (evtFilter == null)
                    VisorGuiModel.cindy.clearEvents()
                else
                    VisorGuiModel.cindy.clearEvents(mdl.eventIds)
            }
        }
    )

    private[this] val detAct = VisorAction(
        name = "Details",
        tip = "<html>Show Log Entry <b>Details</b></html>",
        icon = "history.png",
        act = _ => mdl.selectedEvent match {
            // With no selection nothing happens, and onChange also disables this action then.
            case Some(e) => VisorLogDetailsDialog.openFor(e, SwingUtilities.windowForComponent(VisorLogPanel.this))
            case None => // No-op.
        }
    )

    // The null entries split the popup items into groups.
    tbl.addPopup(Option(Seq(
        detAct,
        null,
        clearAct,
        null,
        unselAct,
        null,
        tbl.copyRowsAction(),
        null,
        tbl.exportAction()
    )))

    titleLb.setToolTipText(titleTooltip)
    sinceLb.setToolTipText("<html><b>Timestamp</b> Of Oldest Event Log Entry Showing</html>")

    // Runs once before layout so the buttons and labels start in step with the empty selection.
    onChange()

    // Layout.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]10[]10[]10[]")
                .add(titleLb)
                .add(sinceLb)
                .add(filterTf.nameLabel())
                .add(filterTf)
                .add(VisorButton(detAct))
                .add(VisorButton(clearAct))
                .add(VisorButton(tbl.copyRowsAction()))
                .add(VisorButton(tbl.exportAction()))
                .container
        )
        .add(ovrMsg.layered)

    // Single selection matches selectedEvent, which yields at most one event.
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    tbl.sortableModel.sortColumn(0)

    // Wire up listeners.
    mdl.dynamicListener = this
    mdl.sortableTable = tbl
    mdl.onEventsChange()

    tbl.doubleClickOrEnter = () => detAct.actionPerformed(null)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            // Skips mid-drag events and changes made while the model is updating, so programmatic
            // refreshes do not re-run onChange.
            if (!evt.getValueIsAdjusting && !isUpdating)
                onChange()
        }
    })

    /**
     * Visor model update listener.
     *
     * @param changed `True` when Visor changes.
     */
    override def updated(changed: Boolean) {
        // The trait's handling runs first, then the panel refreshes only on a real change.
        super.updated(changed)

        if (changed)
            onChange()
    }

    /**
     * Handles table and other buttons when selection changes.
     */
    private[this] def onChange() {
        val sm = tbl.getSelectionModel
        val cnt = mdl.getRowCount
        val sortMdl = tbl.sortableModel

        val isSel = !sm.isSelectionEmpty

        detAct.setEnabled(isSel)
        unselAct.setEnabled(isSel)
        clearAct.setEnabled(cnt > 0)

        // With no selection the newest end stays visible: if column 0 is sorted descending row 0
        // is shown, otherwise the last row, e.g. row 49 when cnt is 50.
        if (!isSel && cnt > 0) {
            // Always scroll table where user can see it.
            if (sortMdl.isColumnSorted(0) && !sortMdl.isColumnAscending(0))
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(0, 0, true)))
            else
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(cnt - 1, 0, true)))
        }

        // Title & since update.
        titleLb.setStyledText(makeStyledTitle(mdl.unfilteredRowCount))
        // makeStyledSince escapes the colons of the time as "\:" because ':' ends the bold style
        // suffix in this markup.
        sinceLb.setStyledText(makeStyledSince(mdl.getSinceTime))
    }

    /**
     * Makes styled title.
     *
     * @param cnt Count to place into title.
     */
    private[this] def makeStyledTitle(cnt: Int): String =
        // Wraps the formatted count in "{...:b}" so only the number is bold, e.g. "Events:
        // {<count>:b}".
        title + ": {" + VisorFormat.number(cnt) + ":b}"

    /**
     * Makes styled `since` string.
     *
     * @param t Oldest timestamp to show.
     */
    private[this] def makeStyledSince(t: Long): String =
        "Since: {" + VisorFormat.hms(t).replace(":", "\\:") + ":b}"

    /**
     * Tries to get hyperlink action on given mouse event.
     *
     * @param evt Mouse event.
     */
    private[this] def hyperlinkAction(evt: MouseEvent): Option[Action] = {
        val p = evt.getPoint

        val col = tbl.columnAtPoint(p)
        val row = tbl.rowAtPoint(p)

        // rowAtPoint and columnAtPoint return -1 outside any cell.
        if (col >= 0 && row >= 0) {
            val opt = mdl.event(row)

            if (opt.isDefined) {
                val e = opt.get

                // Uses the model index so reordered columns still find model column 3, whose text
                // messageRender draws.
                val idx = tbl.getColumnModel.getColumn(col).getModelIndex

                if (idx == 3 && e.hyperlinks.nonEmpty) {
                    val cellRect = tbl.getCellRect(row, col, false)

                    // Transform mouse coordinates to cell's coordinates.
                    p.translate(-cellRect.x, -cellRect.y)

                    val m = mdl.messageRender.fontMetrics
                    val txt = mdl.messageRender.toString(e)

                    e.hyperlinks.foreach(pair => {
                        // indexOf finds only the first occurrence of the link text in the message.
                        val i = txt.indexOf(pair._1)

                        // The first link whose text and pixel span contain the pointer wins; a
                        // match starting at index 0 is taken too.
                        if (i >= 0) {
                            // The 5 px offset is the text's start inside the cell; e.g. a 40 px
                            // prefix and a 30 px link give a span from 45 to 75.
                            val x1 = 5 + m.stringWidth(txt.substring(0, i))
                            val x2 = x1 + m.stringWidth(txt.substring(i, i + pair._1.length))

                            if (p.getX >= x1 && p.getX <= x2)
                                // The return inside the foreach closure exits hyperlinkAction at
                                // once.
                                return Some(pair._2)
                    }})
                }
            }
        }

        // Reached when the point is outside the cells, no event is found, the column is not the
        // message column or no link span holds the pointer.
        None
    }

    /**
     * Cleanup panel.
     */
    def cleanup() {
        // Detaches this panel from the model; call it when the panel is discarded.
        mdl.removeListeners()
    }
}

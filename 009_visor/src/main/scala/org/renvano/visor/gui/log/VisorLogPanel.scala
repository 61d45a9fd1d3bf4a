/*
 * Shows log events from a VisorLogTableModel in a sortable, text-filterable table, with an overlay
 * message when it is empty, clickable hyperlinks inside message cells, and Details and Clear All
 * actions. The constructor body does the wiring: it builds the model and table, adds the listeners
 * and actions, lays out the components, sets the default sort, and loads the first data. The model
 * calls updated() on this panel through VisorDynamicTableModelListener, and the table's selection
 * listener calls the same onChange() to refresh the button states, scroll position and the title
 * and since labels. cleanup() detaches the model's listeners when the panel is discarded.
 */
package org.renvano.visor.gui.log

import java.awt.event._
import java.awt.{Rectangle, Cursor}
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import javax.swing.{Action, JPanel}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorOverlayBusyMessage, VisorPanel, VisorStyledLabel}
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.model.{VisorEvent, VisorGuiModel}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorFormat
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Visor event log panel.
 *
 * @param title String for dashboard part name.
 * @param ovrMsgTxt Message text to show when table is empty. Each element of the sequence
 *      is a line representing empty message.
 * @param titleTooltip Optional tooltip on title label.
 * @param evtFilter Optional filtering function for log events.
 * @param width Width hint passed to the table model.
 */
class VisorLogPanel (
    title: String,
    ovrMsgTxt: Seq[String],
    titleTooltip: String = "<html><b>Total</b> Number Of Log Entries</html>",
    @Nullable evtFilter: VisorEvent => Boolean = null,
    width: Int = VisorPreferences.getMainFrameSize.width) extends VisorPanel with VisorDynamicTableModelListener {
    // Both are required: title is used in the labels and the clear dialog, and ovrMsgTxt is handed
    // to the overlay.
    assert(title != null)
    assert(ovrMsgTxt != null)

    /**
     * The table, the filter field and both actions all read from this single model, so its row
     * count and selection drive the whole panel.
     */
    private[this] val mdl = new VisorLogTableModel(evtFilter, width)
    private[this] val tbl = new VisorTable(mdl, true)
    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))
    private[this] val sinceLb = VisorStyledLabel(makeStyledSince(System.currentTimeMillis()))
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    // The overlay is set once at construction, because the model listener below only fires on
    // later changes.
    ovrMsg.showMessage(mdl.getRowCount == 0)

    // *****************************************************************************************************************
    // Toggle empty table message overlay.
    // *****************************************************************************************************************

    // Listener that toggles overlay message when underlying table is updated.
    mdl.addTableModelListener(new TableModelListener() {
        override def tableChanged(e: TableModelEvent) {
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    // *****************************************************************************************************************
    // Hyperlinks support.
    // *****************************************************************************************************************

    /**
     * Gets action for hyperlink under given mouse event.
     *
     * @param evt Mouse event.
     */
    private[this] def hyperlinkAction(evt: MouseEvent): Option[Action] = {
        // rowAtPoint and columnAtPoint return -1 outside the table's cells, so the check below
        // skips the hit test there.
        val p = evt.getPoint
        val col = tbl.columnAtPoint(p)
        val row = tbl.rowAtPoint(p)

        if (col >= 0 && row >= 0)
            mdl.event(row) match {
                case Some(e) =>
                    // The view column is converted to a model index so that the message column is
                    // still recognised after the user reorders columns.
                    val idx = tbl.getColumnModel.getColumn(col).getModelIndex

                    if (idx == 3 /* Message column. */) {
                        if (e.hyperlinks.nonEmpty) {
                            // Adjust to cell coordinates.
                            val cellRect = tbl.getCellRect(row, col, false)

                            // The point now becomes relative to the cell's top-left corner, which
                            // is the frame the text widths below are measured in.
                            p.translate(-cellRect.x, -cellRect.y)

                            val m = mdl.messageRender.fontMetrics
                            val txt = mdl.messageRender.toString(e)

                            // Only the first occurrence of each link's text is located, and the
                            // first link whose span contains the pointer wins. For example, if the
                            // text before the link measures 40 pixels and the link measures 30,
                            // the link covers x from 45 to 75 inside the cell, with 5 as the left
                            // offset.
                            return e.hyperlinks.find(h => {
                                val i = txt.indexOf(h._1)

                                i >= 0 &&
                                {
                                    // Recalculate text coordinates relative to cell boundaries.
                                    val x1 = 5 + m.stringWidth(txt.substring(0, i))
                                    val x2 = x1 + m.stringWidth(txt.substring(i, i + h._1.length))

                                    p.getX >= x1 && p.getX <= x2
                                }
                            }).map(_._2)
                        }
                    }
                case None =>
            }

        // This is reached for a row with no event, a column other than the message column, an
        // event without hyperlinks, or a point outside every link.
        None
    }

    // Mouse clicks handler. Used to handle click on hyperlinks.
    tbl.addMouseListener(new MouseAdapter() {
        override def mouseClicked(evt: MouseEvent) {
            // Only a single left click opens a link. Double clicks are handled by
            // doubleClickOrEnter, which opens the details dialog.
            if (evt.getClickCount == 1 && evt.getButton == MouseEvent.BUTTON1) {
                val opt = hyperlinkAction(evt)

                if (opt.isDefined) {
                    // The event is consumed before the link's action runs, and the action is
                    // called with a null ActionEvent.
                    evt.consume()

                    opt.get.actionPerformed(null)
                }
            }
        }
    })

    // Mouse motion handler. Used to change mouse cursor when it is over hyperlink.
    tbl.addMouseMotionListener(new MouseAdapter() {
        // The hit test is repeated on every mouse move, so the hand cursor appears exactly over
        // the link spans that a click would open.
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

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Message Filter:",
        "<html>Dynamically <b>Filter</b> Table By Message Text</html>"
    )

    private[this] val clearAct = VisorAction(
        name = "Clear All",
        tooltip = "<html><b>Clear</b> All Table Entries From Event Log</html>",
        icon = "history_delete",
        body = _ => {
            // Without an event filter the confirmed clear empties the whole event log. With a
            // filter, only the ids held by this model are cleared, so other panels keep their
            // events.
            if (VisorMessageBox.ask(win, "Clear " + title,
                "Are you sure you want to delete all table entries from event log?")) {
                if (evtFilter == null) {
                    VisorGuiModel.cindy.clearEvents()
                }
                else {
                    VisorGuiModel.cindy.clearEvents(mdl.eventIds)
                }
            }
        }
    )

    private[this] val detAct = VisorAction(
            name = "Details",
            tooltip = "<html>Show Log Entry <b>Details</b></html>",
            icon = "history",
            body = _ => {
            // Does nothing unless the model reports a selected event.
            mdl.selectedEvent match {
                case Some(e) => VisorLogDetailsDialog.openFor(e, win)
                case _ => ()
            }
        }
    )

    // *****************************************************************************************************************
    // Event log table popup.
    // *****************************************************************************************************************

    tbl.addPopup(Option(Seq(detAct, clearAct, null, tbl.selectAllAction, tbl.selectNoneAction, null,
                tbl.copyRowsAction, tbl.exportAction)))

    // *****************************************************************************************************************
    // Title & size labels popup.
    // *****************************************************************************************************************

    titleLb.setToolTipText(titleTooltip)

    sinceLb.setToolTipText("<html><b>Timestamp</b> Of Oldest Event Log Entry Showing</html>")

    /**
     * The parent's handling runs first. The labels and actions are refreshed only when the model
     * reports a real change.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            onChange()
    }

    /**
     * Updates title and 'since' labels.
     */
    private[this] def onChange() {
        // Both the model-update path and the selection path call this method, so it must stay
        // cheap and must not change the selection.
        val sm = tbl.getSelectionModel
        val cnt = mdl.getRowCount
        val sortMdl = tbl.sortableModel
        val isSel = !sm.isSelectionEmpty

        // Details needs exactly one selected row. Clear needs at least one visible row, so it is
        // disabled when the text filter hides every row.
        detAct.setEnabled(tbl.getSelectedRowCount == 1)
        clearAct.setEnabled(cnt > 0)

        // If selection is empty we always keep scroll at the side where we see latest events,
        // if selection is not empty we do not move scroll we let user inspect historical data.
        if (isSel == false && cnt > 0) {
            // The newest events sit at row 0 only when column 0 is sorted descending; otherwise
            // they are at the bottom. For example, with 10 rows in ascending order the view
            // scrolls to row 9.
            if (sortMdl.isColumnSorted(0) && !sortMdl.isColumnAscending(0))
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(0, 0, true)))
            else
                tbl.scrollRectToVisible(new Rectangle(tbl.getCellRect(cnt - 1, 0, true)))
        }

        // The title shows the unfiltered count, so typing in the message filter does not change
        // the total.
        titleLb.setStyledText(makeStyledTitle(mdl.unfilteredRowCount))
        sinceLb.setStyledText(makeStyledSince(mdl.getSinceTime))
    }

    /**
     * Make styled title text.
     *
     * @param cnt Count of events to show in title.
     */

    private[this] def makeStyledTitle(cnt: Int): String =
        // The count goes inside braces with a ':b' suffix for bold. makeStyledSince escapes the
        // colons of the time so that only its final ':b' is read as the style.
        title + ": {" + VisorFormat.number(cnt) + ":b}"

    /**
     * Make styled since text.
     *
     * @param t Since timestamp.
     */

    private[this] def makeStyledSince(t: Long): String =
        "Since: {" + VisorFormat.hms(t).replace(":", "\\:") + ":b}"

    // This must run after detAct and clearAct are initialised, because onChange enables them and
    // vals are set in declaration order.
    onChange()

    // *****************************************************************************************************************
    // Layout.
    // *****************************************************************************************************************

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]15[]15[]5[]15[]5[]")
            .add(titleLb)
            .add(sinceLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(detAct))
            .add(VisorButton(clearAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(ovrMsg.layered)

    // *****************************************************************************************************************
    // Initialization.
    // *****************************************************************************************************************

    // Set default sorting.
    tbl.sortableModel.sortColumn(0)

    // Update sortable & dynamic table models.
    mdl.dynamicListener = this
    // The listener and the table are attached before the first load, so that load's notifications
    // reach this panel and the sorted table.
    mdl.sortableTable = tbl

    // Fills the model with the current events, which triggers the first updated() refresh.
    mdl.onEventsChange()

    // *****************************************************************************************************************
    // Table listeners.
    // *****************************************************************************************************************

    // Pops up details dialog.
    tbl.doubleClickOrEnter = () => detAct.actionPerformed(null)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            // Intermediate drag selections and changes made during a model update are skipped,
            // because updated() already refreshes after an update.
            if (!evt.getValueIsAdjusting && !isUpdating)
                onChange()
        }
    })

    /**
     * Cleans up all listeners.
     */
    def cleanup() {
        // This detaches only the model's listeners; the table and its mouse listeners stay
        // attached to the panel.
        mdl.removeListeners()
    }
}

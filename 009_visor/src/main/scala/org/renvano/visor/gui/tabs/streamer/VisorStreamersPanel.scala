/*
 * Shows the streamers table with total and selected counts, a name filter, selection, copy and
 * export buttons, and a "No Streamers" overlay when the model is empty. It turns table changes
 * into notifications for other panels. Node selection events go to the model, and the model calls
 * back updated() after it refreshes. Both that callback and user selection changes rebuild the
 * list of selected streamer names and push it to the registered listeners. drivenPanels must be
 * called to wire up the charts, stages and nodes panels.
 */
package org.renvano.visor.gui.tabs.streamer

import com.jidesoft.swing.JideScrollPane
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import javax.swing.{JPanel}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorStyledLabel}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

/**
 * Streamers controller panel.
 */
class VisorStreamersPanel(title: String) extends JPanel with VisorDynamicTableModelListener with VisorNodesSelectionListener {
    private final val titleLb = VisorStyledLabel(styledCount(title, 0, unit = false))

    private final val selLb = VisorStyledLabel(styledSelected(0))

    val mdl = new VisorStreamersTableModel

    val tbl = new VisorTable(mdl)

    private final val filterTf = VisorTableFilterTextField(mdl, "Name Filter:", "<html>Dynamically <b>Filter</b> Streamers and Stages Tables By Streamer Name</html>")

    private final val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Streamers", "Were any streamers configured?")

    /**
     * Held as an immutable set that each add replaces whole, so a notification loop iterates a
     * stable snapshot.
     */
    @volatile private var lsnrs = Set.empty[VisorStreamersUpdateListener]

    /**
     * Names of the selected streamers, or of every visible row when nothing is selected.
     */
    var selStreamers = Seq.empty[String]

    /**
     * @see org.renvano.visor.gui.common.table.VisorDynamicTableModelListener#updated(boolean)
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            // Runs on the event queue and only when the data really changed, reporting a data
            // change rather than a selection change.
            VisorGuiUtils.eventQueue {
                onTableSelectionOrDataChange(sel = false)
            }
    }

    /**
      * @see VisorNodesSelectionListener#onChange(org.renvano.visor.gui.nodes.VisorNodesSelectionEvent)
      */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        mdl.onChange(e)
    }


    def addListener(lsnr: VisorStreamersUpdateListener) {
        lsnrs += lsnr
    }

    def drivenPanels(chartsPnl: VisorStreamersChartsPanel, stagesPnl: VisorStreamersStagesPanel,
        nodesPnl: VisorStreamersNodesPanel) {
        addListener(chartsPnl.cntsMdl)
        addListener(chartsPnl.timesMdl)
        addListener(chartsPnl.loadsMdl)
        addListener(chartsPnl.speedsMdl)

        addListener(stagesPnl.mdl)
        addListener(stagesPnl)

        addListener(nodesPnl)

        // The stages model gets a function rather than a value, so it always reads this table's
        // current filter text.
        stagesPnl.mdl.filterText = () => Option(mdl.filterText)
    }

    /**
      * Refreshes labels and selected streamers, then notifies listeners.
      */
    private def onTableSelectionOrDataChange(sel: Boolean = false) {
        titleLb.setStyledText(styledCount(title, mdl.getRowCount, unit = false))

        selLb.setStyledText(styledSelected(tbl.getSelectedRowCount))

        // With three visible rows and none selected, all three names are collected. With rows 0
        // and 2 selected, only those two are collected.
        selStreamers = (0 until tbl.getRowCount).
            filter(i => tbl.getSelectedRowCount == 0 || tbl.isRowSelected(i)).
            map(row => {
            // View rows may be reordered by sorting, so each is mapped to its model row before
            // column 0 is read.
            val idx = mdl.sortableTable.getActualRowAt(row)

            mdl.getValueAt(idx, 0).asInstanceOf[String]
        })

        if (sel) lsnrs.foreach(_.onStreamersSelectionChanged(selStreamers))
        else lsnrs.foreach(_.onStreamersDataChanged(selStreamers))
    }

    titleLb.setToolTipText("<html><b>Total</b> Number Of Streamers Showing</html>")
    selLb.setToolTipText("<html>Number Of <b>Selected</b> Streamers</html>")

    // Sets the overlay for the initial model state; the listener below keeps it in step
    // afterwards.
    ovrMsg.showMessage(mdl.getRowCount == 0)

    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(evt: TableModelEvent) {
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    // Components placement.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]5[]15[]5[]").
            add(titleLb).
            add(selLb).
            add(filterTf.nameLabel).add(filterTf).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).container.asInstanceOf[JPanel]).
        add(ovrMsg.layered)

    // Components settings.
    tbl.setSelectionMode(2)

    // Add listener for dynamical components update.
    mdl.dynamicListener = this

    // This must be set before any change handling runs, because getActualRowAt is called through
    // sortableTable.
    mdl.sortableTable = tbl
    tbl.sortColumn(0)

    // Popup menu.
    tbl.addPopup()

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            // Ignores intermediate events while the selection is still adjusting, and events
            // raised while isUpdating holds. This stops a refresh from being reported as a
            // selection change as well.
            if (!evt.getValueIsAdjusting && !isUpdating)
                onTableSelectionOrDataChange(sel = true)
        }
    })
}

package org.renvano.visor.gui.tabs.mongo

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.JPanel
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

/**
 * Mongo Collections panel with collections table.
 */
class VisorMongoCollectionsPanel extends VisorPanel with VisorDynamicTableModelListener
    with VisorMongoCollectionsSelector with VisorMongoDatabasesSelectionListener with VisorMetricsColumnsSelectionListener {
    /** Collections table model. */
    private[this] val mdl = new VisorMongoCollectionsTableModel(this)

    /** Last selected collections. */
    private[this] var lastCollections: Seq[String] = Seq.empty

    /** Ranges action. */
    private[this] val rangesAct = VisorAction("Ranges", icon = "mongodb_config", enabled = false)(_ => ranges())

    /** Visible current collections count label. */
    private[this] val cntLb = VisorStyledLabel("", xmlElementToString(<html><b>Total Number</b> Of Collections Showing => %s</html>)).setNumberTitled("Collections:", 0)

    /** Selected collections label. */
    private[this] val selectedLb = VisorStyledLabel("", xmlElementToString(<html><b>Number</b> Of Selected Collections => %s</html>)).setSelected(0)

    /** Visor collections table. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isUpdating)
                updatePanel()
        }
    })

    tbl.addPopup(Some(Seq[VisorAction](rangesAct, null) ++ tbl.popupActions))

    /** Overlay message */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Collections",
        "Make sure you connected to the right grid.")

    /** Filter text field. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> Mongo Collections By Name</html>))

    /**
     * Set overlay and lay out components.
     */ {
        mdl.setOverlay(ovrMsg)

        VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[][fill,grow]")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]", "[center]")
                .add(cntLb)
                .add(selectedLb)
                .add(filterTf.nameLabel())
                .add(filterTf)
                .add(VisorButton(rangesAct))
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction)).container)
            .add(ovrMsg.layered)
    }

    /**
     * Refresh collections table in this panel and related sub panels.
     */
    def refresh(dbNames: Seq[String]) {
        mdl.refresh(dbNames)
    }

    /**
     * Clear selection of collections table and update related sub panels.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Update data on sub panel.
     *
     * @param changed Whether or not update was deferred.
     */
    override def updated(changed: Boolean) {
        super[VisorDynamicTableModelListener].updated(changed)

        updatePanel()
    }

    /**
     * Enables/disables actions, update counters.
     */
    private[this] def updatePanel() {
        eventQueue {
            // Update status bar counters.
            val selectedRowCount = tbl.getSelectedRowCount

            rangesAct.setEnabledAndTip(
                selectedRowCount == 1,
                <span>Show <b>Ranges</b> For Selected Mongo Collection</span>,
                <span>Select <b>Single</b> Mongo Collection To Show Its Ranges</span>
            )

            cntLb.setNumberTitled("Collections:", mdl.getRowCount)
            selectedLb.setSelected(selectedRowCount)

            // Notify listeners only if needed.
            val curCollections = selectedCollections()

            if (!lastCollections.sameElements(curCollections)) {
                lastCollections = curCollections

                fireMongoCollectionsSelectionChanged(new VisorMongoCollectionsSelectionEvent {
                    val source = VisorMongoCollectionsPanel.this

                    val collections = lastCollections
                })
            }
        }
    }

    /**
     * @return Selected collections. In no collections are selected - returns collections for all rows.
     */
    def selectedCollections(): Seq[String] = {
        if (tbl.getSelectedRowCount > 0)
            tbl.getSelectedRows map(mdl.collectionAt(_)) toSeq
        else
            for (row <- 0 until mdl.getRowCount) yield mdl.collectionAt(row)
    }

    /**
     * Listener to catch Mongo databases selection.
     *
     * @param e Mongo databases selection event.
     */
    @impl def onMongoDatabasesSelectionChanged(e: VisorMongoDatabasesSelectionEvent) {
        mdl.refresh(e.databases)
    }

    /**
     * Updates visible metrics columns.
     */
    @impl def onMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent) {
        mdl.setMetricsColumns(evt.metricsColumns)
    }

    /**
     * Show ranges dialog.
     */
    private[this] def ranges() {
        selectedCollections().headOption match {
            case Some(c) => VisorMongoRangesDialog.openFor(c, win)
            case None => ()
        }
    }
}

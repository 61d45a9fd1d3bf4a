package org.renvano.visor.gui.tabs.mongo

import com.jidesoft.swing.JideScrollPane
import java.awt.event.ActionEvent

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, _}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.pref.VisorPreferences

import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import javax.swing._

/**
 * MongoDB collections panel.
 */
class VisorMongoCollectionsPanel extends VisorPanel
    with VisorCompoundUpdateListener
    with VisorMongoCollectionsSelector
    with VisorMongoDatabasesSelectionListener
    with VisorMetricsColumnsSelectionListener {
    /** Model. */
    private[this] val mdl = new VisorMongoCollectionsTableModel

    /** Last selected databases. */
    private[this] var lastDatabases = Seq.empty[String]

    /** Last selected collections. */
    private[this] var lastCollections = Seq.empty[String]

    /** Ranges action. */
    private[this] val rangesAct = VisorAction("Ranges", icon = "mongodb_config", selected = false) { _ => ranges() }

    /** Label with number of items. */
    private[this] val cntLb = VisorNumberLabel("Collections:", xmlElementToString(
        <html><b>Total Number</b> Of Collections Showing => %s</html>
    ))

    /** Label with number of selected items. */
    private[this] val selectedLb = VisorSelectedNumberLabel(xmlElementToString(
        <html><b>Number Of Selected</b> Collections => %s</html>
    ))

    /** Filter text field. */
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        xmlElementToString(
            <html>Dynamically <b>Filter</b> Mongo Collections By Name</html>
        )
    )

    /** Show empty collections check box. */
    private[this] val showEmptyCollectionsCh = VisorCheckBox("Show Empty Collections",
        "Show Collections With Zero Documents Count",
        VisorPreferences.isShowEmptyMongoCollections,
        (_: ActionEvent) => toggleShowEmptyCollections()
    )

    /** Collections table. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                updateActionsAndLabels()
        }
    })

    tbl.addPopup(Some(Seq(rangesAct, null) ++ tbl.popupActions))

    /** Overlay message for table. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl), "No Collections", "Make sure you connected to the right grid."
    )

    mdl setCompoundUpdateListener this
    mdl setOverlay ovrMsg

    /**
     * Refresh collections.
     */
    def refresh() {
        mdl.updateModelAsync(lastDatabases, showEmptyCollectionsCh.isSelected)
    }

    /**
     * Clear collections selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Invoked when model updated.
     */
    @impl def updated() {
        updateActionsAndLabels()
    }

    /**
     * Toggle show empty collections check box.
     */
    private[this] def toggleShowEmptyCollections() {
        VisorPreferences.setShowEmptyMongoCollections(showEmptyCollectionsCh.isSelected)

        refresh()
    }

    /**
     * Updates actions and labels.
     */
    private[this] def updateActionsAndLabels() {
        eventQueue(() => {
            val selectedRowCount = tbl.getSelectedRowCount

            rangesAct.setEnabledAndTip(
                selectedRowCount == 1,
                <span>Show <b>Ranges</b> For Selected Mongo Collection</span>,
                <span>Select <b>Single</b> Mongo Collection To Show Its Ranges</span>)

            cntLb.setNumber(mdl.getRowCount)
            selectedLb.setSelected(selectedRowCount)

            val curCollections = selectedCollections()

            if (!lastCollections.sameElements(curCollections)) {
                lastCollections = curCollections

                fireMongoCollectionsSelectionChanged(new VisorMongoCollectionsSelectionEvent {
                    val source = VisorMongoCollectionsPanel.this
                    val collections = lastCollections
                })
            }
        })
    }

    /**
     * @return List of currently selected collections or all collections if none collection selected.
     */
    def selectedCollections(): Seq[String] = {
        if (tbl.getSelectedRowCount > 0) {
            tbl.getSelectedRows.map(mdl.collectionAt).toSeq
        }
        else {
            (0 until mdl.getRowCount).map(mdl.collectionAt).toSeq
        }
    }

    /**
     * Handler for databases selection change.
     *
     * @param e Databases selection event.
     */
    @impl def onMongoDatabasesSelectionChanged(e: VisorMongoDatabasesSelectionEvent) {
        lastDatabases = e.databases

        clearSelection()
        refresh()
    }

    /**
     * @param evt Metrics columns selection event.
     */
    @impl def onMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent) {
        mdl.setMetricsColumns(evt.metricsColumns)
    }

    /**
     * Show ranges for selected collection.
     */
    private[this] def ranges() {
        selectedCollections().headOption match {
            case Some(collection) => VisorMongoRangesDialog.openFor(collection, win)

            case None =>
        }
    }

    /**
     * Invoked when driver toggled.
     */
    def onToggleDriver() {
        tbl.clearSelection()
        filterTf.clear()
    }

    // Layout tables with its label.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[][fill,grow]")
        // Add tool panel.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]15[]push[]15[]5[]15[]5[]", "[center]")
            .add(cntLb)
            .add(selectedLb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(showEmptyCollectionsCh)
            .add(VisorButton(rangesAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container.asInstanceOf[JPanel])
        // Add results table.
        .add(ovrMsg.layered)
}

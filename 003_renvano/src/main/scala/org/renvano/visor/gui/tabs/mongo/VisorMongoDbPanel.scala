package org.renvano.visor.gui.tabs.mongo

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorMetricsColumns.VisorMetricsColumns
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.VisorGuiUtils
import java.awt.event._
import java.util.UUID
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import VisorMetricsColumns._

/**
 * Mongo Databases panel.
 */
class VisorMongoDbPanel(detailTab: VisorMongoCollectionsPanel) extends VisorDataPanel
    with VisorCompoundUpdateListener
    with VisorMongoDatabasesSelector
    with VisorNodesSelectionListener
    with VisorDrivable
    with VisorMetricsColumnsSelector
    with VisorMetricsColumnsSelectionListener {
    /** Last node IDs. */
    private[this] var lastNodeIds = Seq.empty[UUID]

    /** Databases model to display summary data. */
    private[this] val mdl = new VisorMongoDbTableModel()

    /** Mongo config action. */
    private[this] val configAct = VisorAction("Config",
        VisorGuiUtils.xmlElementToString(
            <html>Open <b>Config Dialog</b> For Mongo</html>
        ),
        "mongodb_info",
        enabled = false,
        act = (e: ActionEvent) => {
            config()
        }
    )

    /** Reset action. */
    private[this] val resetAct = VisorAction("Reset",
        VisorGuiUtils.xmlElementToString(
            <html><b>Reset</b> Mongo Metrics</html>
        ),
        "clock_history",
        enabled = false,
        act = (e: ActionEvent) => {
            reset()
        }
    )

    /** Total number of Mongo databases. */
    private[this] val cntLb = VisorNumberLabel("DBs:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Number</b> Of Mongo Databases Showing => %s</html>
        )
    )

    /** Selected Mongo databases label. */
    private[this] val selectedLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(
            <html><b>Number Of Selected</b> Mongo Databases => %s</html>
        )
    )

    /** Table to show Mongo databases. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                updateActionsAndLabels()
        }
    })

    /** Overlay busy message for mongo databases table. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Databases",
        "Make sure you connected to the right grid.")

    /** Filter for table. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        VisorGuiUtils.xmlElementToString(
            <html>Dynamically <b>Filter</b> Mongo Databases By Name</html>
        )
    )

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    /** Radio buttons group. */
    private[this] val radioBtnsGrp = new VisorRadioButtonGroup

    /** Minimal metrics columns button. */
    private[this] val minBtn = radioBtnsGrp.radioButton(
        "Min",
        "Show Minimum Metrics",
        false
    )

    /** Average metrics columns button. */
    private[this] val avgBtn = radioBtnsGrp.radioButton(
        "Avg",
        "Show Average Metrics",
        true
    )

    /** Maximum metrics columns button. */
    private[this] val maxBtn = radioBtnsGrp.radioButton(
        "Max",
        "Show Maximum Metrics",
        false
    )

    /** Menu item with min metrics columns. */
    private[this] val minMI = menuItem(minBtn)

    /** Menu item with average metrics columns. */
    private[this] val avgMI = menuItem(avgBtn)

    /** Menu item with maximum metrics columns. */
    private[this] val maxMI = menuItem(maxBtn)

    /** Last selection. */
    private[this] var selDBs = Seq.empty[String]

    minBtn.addItemListener(new ItemListener() {
        def itemStateChanged(e: ItemEvent) {
            setMetricsColumns(e, MIN)
        }
    })

    avgBtn.addItemListener(new ItemListener() {
        def itemStateChanged(e: ItemEvent) {
            setMetricsColumns(e, AVG)
        }
    })

    maxBtn.addItemListener(new ItemListener() {
        def itemStateChanged(e: ItemEvent) {
            setMetricsColumns(e, MAX)
        }
    })

    {
        tbl.addPopup(Some(Seq(configAct, resetAct, null) ++ tbl.popupActions))

        val mainPnl = VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[][fill,grow]")

        val pnl = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]5[]5[]15[][]push[]15[]15[]5[]15[]5[]", "[center]")
            .add(cntLb)
            .add(selectedLb)
            .add(minBtn)
            .add(avgBtn)
            .add(maxBtn)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(configAct))
            .add(VisorButton(resetAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))

        mainPnl.add(pnl.container).add(ovrMsg.layered)
    }

    /**
     * Updates model with data from last selected nodes.
     */
    @impl protected def updatePanel() {
        mdl.updateModelAsync(isDriver, lastNodeIds)
    }

    /**
     * Update state of controls on this panel.
     */
    private[this] def updateActionsAndLabels() {
        VisorGuiUtils.eventQueue {
            val isMongoConnected = VisorGuiModel.cindy.mongos.nonEmpty

            resetAct.setEnabled(isMongoConnected)
            configAct.setEnabled(isMongoConnected)

            cntLb.setNumber(mdl.getRowCount)

            selectedLb.setSelected(tbl.getSelectedRowCount)

            selDBs.synchronized {
               if (selDBs != selectedDatabases()) {
                   selDBs = selectedDatabases()

                   fireMongoDatabasesSelectionChanged()
               }
            }
        }
    }

    /**
     * Clears selection in databases table.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Opens Mongo configuration dialog.
     */
    private[this] def config() {
        VisorMongoConfigurationDialog.openFor(lastNodeIds.headOption, win)
    }

    /**
     * Reset Mongo Accelerator global metrics.
     */
    private[this] def reset() {
        if (VisorMessageBox.ask(win, "Reset MongoDB Accelerator Metrics",
                "Are you sure you want to reset MongoDB Accelerator metrics?")) {
            VisorMongoMetricsResetDialog.openFor(win)
        }
    }

    /**
     * Create menu item for given radio button.
     *
     * @param btn Radio button for which to create menu item.
     * @return Newly created menu item.
     */
    private[this] def menuItem(btn: VisorRadioButton) = {
        val text = btn.getText
        val toolTip = btn.getToolTipText

        val action = VisorAction(text, toolTip, act = (e: ActionEvent) =>{
            btn.setSelected(true)
        })

        new VisorRadioButtonMenuItem(action, btn.isSelected)
    }

    /**
     * Change metrics columns type.
     *
     * @param newMetricsColumns New metrics columns.
     */
    private[this] def setMetricsColumns(e: ItemEvent, newMetricsColumns: VisorMetricsColumns) {
        minMI.setSelected(false)
        avgMI.setSelected(false)
        maxMI.setSelected(false)

        newMetricsColumns match {
            case MIN =>
                minMI.setSelected(true)

            case AVG =>
                avgMI.setSelected(true)

            case MAX =>
                maxMI.setSelected(true)
        }

        if (e.getStateChange == ItemEvent.SELECTED) {
            fireMetricsColumnsChanged(new VisorMetricsColumnsSelectionEvent {
                val source = VisorMongoDbPanel.this
                val metricsColumns = newMetricsColumns
            })
        }
    }

    /**
     * Handler for local nodes selection change events.
     *
     * @param e Local nodes selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        if (!isDriver) {
            lastNodeIds = e.nodeIds

            updatePanel()
            clearSelection()
            detailTab.clearSelection()
        }
    }

    /**
     * Handles driver mode state change.
     */
    @impl def onDriverChange() {
        updatePanel()
    }

    /**
     * Handler for metrics column changes.
     *
     * @param evt Columns selection change event.
     */
    @impl def onMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent) {
        mdl.setMetricsColumns(evt.metricsColumns)
    }

    /**
     * @return Current selected databases.
     */
    def selectedDatabases(): Seq[String] = {
        if (tbl.getSelectedRowCount > 0) {
            tbl.getSelectedRows.map(row => mdl.databaseAt(row)).toSeq
        }
        else
        // Default to all databases when no explicit selection.
            for (row <- 0 until mdl.getRowCount)
                yield mdl.databaseAt(row)
    }

    /**
     * Fires Mongo databases selection change.
     */
    def fireMongoDatabasesSelectionChanged() {
        fireMongoDatabasesSelectionChanged(
            new VisorMongoDatabasesSelectionEvent {
                val source = VisorMongoDbPanel.this
                val databases = selectedDatabases()
            })
    }

    /**
     * Clears table selection and filter.
     */
    def onToggleDriver() {
        tbl.clearSelection()
        filterTf.clear()
    }

    /**
     * Called when real update to Mongo databases data was done.
     */
    @impl def updated() {
        updateActionsAndLabels()
    }
}

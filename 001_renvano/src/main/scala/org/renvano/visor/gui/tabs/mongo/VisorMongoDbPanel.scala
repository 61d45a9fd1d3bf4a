package org.renvano.visor.gui.tabs.mongo

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorMetricsColumns._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

import java.awt.event._
import java.util.UUID
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

/**
 * Visor MongoDB panel.
 */
class VisorMongoDbPanel(detailTab: VisorMongoCollectionsPanel)
    extends VisorDataPanel
    with VisorCompoundUpdateListener
    with VisorMongoDatabasesSelector
    with VisorNodesSelectionListener
    with VisorDrivable
    with VisorMetricsColumnsSelector
    with VisorMetricsColumnsSelectionListener {
    /** Last selected nodes. */
    private[this] var lastNodeIds: Seq[UUID] = Seq.empty
    
    /** Databases table model. */
    private[this] val mdl = new VisorMongoDbTableModel

    /** Configure action. */
    private[this] val configAct = VisorAction(
        "Config",
        <html>Open <b>Config Dialog</b> For Mongo</html>, "mongodb_info", config0 = false) {
        config()
    }    

    /** Resets Mongo metrics. */
    private[this] val resetAct = VisorAction(
        "Reset",
        <html><b>Reset</b> Mongo Metrics</html>,
        "clock_history", config0 = false) {
        reset()
    }

    /** Number of Mongo databases. */
    private[this] val cntLb = VisorNumberLabel("DBs:",
        <html><b>Total Number</b> Of Mongo Databases Showing => %s</html>)

    /** Selected Mongo databases. */
    private[this] val selectedLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Mongo Databases => %s</html>)

    /** Mongo databases table. */
    private[this] val tbl = new VisorTable(mdl)

    // Selection listeners.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                updateActionsAndLabels()
        }
    })

    /** Overlay message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Databases", "Make sure you connected to the right grid.")

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Mongo Databases By Name</html>)

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    /** Pre-defined Columns selection group. */
    private[this] val radioBtnsGrp = new VisorRadioButtonGroup()

    private[this] val minBtn = radioBtnsGrp.radioButton("Min", "Show Minimum Metrics", selected = false)
    private[this] val avgBtn = radioBtnsGrp.radioButton("Avg", "Show Average Metrics", selected = true)
    private[this] val maxBtn = radioBtnsGrp.radioButton("Max", "Show Maximum Metrics", selected = false)

    private[this] val minMI = menuItem(minBtn)
    private[this] val avgMI = menuItem(avgBtn)
    private[this] val maxMI = menuItem(maxBtn)
    
    /** Current selected databases. */
    private[this] var selDBs: Seq[String] = Seq.empty
    
    minBtn.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            setMetricsColumns(e, MIN)
        }
    })

    avgBtn.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            setMetricsColumns(e, AVG)
        }
    })

    maxBtn.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            setMetricsColumns(e, MAX)
        }
    })

    // Add tables with customized popup menu.
    tbl.addPopup(Some(Seq(configAct, resetAct, null) ++ tbl.popupActions))

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[][fill,grow]").
        add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]15[]5[]5[]15[][]push[]15[]15[]5[]15[]5[]", "[center]").
            add(cntLb).
            add(selectedLb).
            add(minBtn).
            add(avgBtn).
            add(maxBtn).
            add(filterTf.nameLabel).add(filterTf).
            add(VisorButton(configAct)).
            add(VisorButton(resetAct)).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container).
        add(ovrMsg.layered())

    /**
     * @param btn Button.
     */
    private[this] def menuItem(btn: VisorRadioButton) =
        new VisorRadioButtonMenuItem(
            VisorAction(btn.getText, btn.getToolTipText) {
                btn.setSelected(true)
            },
            btn.isSelected
        )

    /**
     * @param e Item event.
     * @param newMetricsColumns New metrics columns.
     */
    private[this] def setMetricsColumns(e: ItemEvent, newMetricsColumns: VisorMetricsColumns) {
        minMI.setSelected(false)
        avgMI.setSelected(false)
        maxMI.setSelected(false)

        newMetricsColumns match {
            case MIN => minMI.setSelected(true)
            case AVG => avgMI.setSelected(true)
            case MAX => maxMI.setSelected(true)
        }

        if (e.getStateChange == ItemEvent.SELECTED)
            fireMetricsColumnsChanged(new VisorMetricsColumnsSelectionEvent {
                val source = VisorMongoDbPanel.this
                val metricsColumns = newMetricsColumns
            })
    }

    /**
     * Updates panel.
     */
    @impl protected override def updatePanel() {
        mdl.updateModelAsync(isDriver, lastNodeIds)
    }

    /**
     * Clears selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Updates table actions state and databases count label.
     */
    @impl def updated() {
        updateActionsAndLabels()
    }
    
    /**
     * @return List of selected databases.
     */
    def selectedDatabases() =
        if (tbl.getSelectedRowCount > 0) tbl.getSelectedRows.map(mdl.databaseAt).toSeq else 0.until(mdl.getRowCount).map(mdl.databaseAt).toSeq

    /**
     * Notifies listeners about currently selected databases.
     */
    def fireMongoDatabasesSelectionChanged() {
        fireMongoDatabasesSelectionChanged(new VisorMongoDatabasesSelectionEvent {
            val source = VisorMongoDbPanel.this
            val databases = selectedDatabases()
        })
    }

    /**
     * Updates tables actions state and label.
     */
    private[this] def updateActionsAndLabels() {
        eventQueue {
            val isMongoConnected = cindy.mongos.nonEmpty

            resetAct.setEnabled(isMongoConnected)
            configAct.setEnabled(isMongoConnected)

            cntLb.setNumber(mdl.getRowCount)
            selectedLb.setSelected(tbl.getSelectedRowCount)

            selDBs.synchronized {
                if (selDBs != selectedDatabases) {
                    selDBs = selectedDatabases()
                    fireMongoDatabasesSelectionChanged()
                }
            }
        }

    }

    /**
     * Show MongoDB configuration dialog.
     */
    private[this] def config() {
        VisorMongoConfigurationDialog.openFor(lastNodeIds.headOption, win)
    }

    /**
     * Resets Mongo metrics.
     */
    private[this] def reset() {
        if (VisorMessageBox.ask(win,
            "Reset MongoDB Accelerator Metrics",
            "Are you sure you want to reset MongoDB Accelerator metrics?"))

            VisorMongoMetricsResetDialog.openFor(win)
    }

    /**
     * Handle nodes selection change.
     *
     * @param e Event.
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
     * Handle driver mode change.
     */
    @impl def onDriverChange() {
        updatePanel()
    }
    
    /**
     * Handle metrics columns change.
     *
     * @param evt Event.
     */
    @impl def onMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent) {
        mdl.setMetricsColumns(evt.metricsColumns)
    }

    /**
     * Toggle automatic driver flag.
     */
    def onToggleDriver() {
        tbl.clearSelection()

        filterTf.clear()
    }
}

package org.renvano.visor.gui.tabs.mongo

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorMetricsColumns._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.msgbox._
import org.renvano.visor.gui.nodes._
import com.jidesoft.swing.JideScrollPane
import java.awt.event._
import java.util.UUID
import javax.swing.event._
import javax.swing._
/**
 * MongoDB panel.
 */
class VisorMongoDbPanel
    extends VisorPanel
    with VisorDynamicTableModelListener
    with VisorMongoDatabasesSelector
    with VisorNodesSelectionListener
    with VisorDrivable
    with VisorMetricsColumnsSelector
    with VisorMetricsColumnsSelectionListener {
    /** Last selected node ids. */
    private[this] var lastNodeIds = Seq.empty[UUID]
    private[this] val mdl = new VisorMongoDbTableModel(this)
    private[this] val configAct =
        VisorAction(
            "Config",
            xmlElementToString(
                <html>Open <b>Config Dialog</b> For Mongo</html>
            ),
            "mongodb_info",
            disabled = false) {
            (a: ActionEvent) => config()
        }
    private[this] val resetAct =
        VisorAction(
            "Reset",
            xmlElementToString(
                <html><b>Reset</b> Mongo Metrics</html>
            ),
            "clock_history",
            disabled = false) {
            (a: ActionEvent) => reset()
        }
    private[this] val cntLb = VisorStyledLabel("",
        xmlElementToString(
            <html><b>Total Number</b> Of Mongo Databases Showing => %s</html>
        ))
        .setNumberTitled("DBs:", 0L)
    private[this] val selectedLb = VisorStyledLabel("",
        xmlElementToString(
            <html><b>Number</b> Of Selected Mongo Databases => %s</html>
        ))
        .setSelected(0)
    private[this] val tbl = new VisorTable(mdl)
    
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isUpdating) {
                updatePanel()
            }
        }
    })
    
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Databases",
        "Make sure you connected to the right grid."
    )
    
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        xmlElementToString(
            <html>Dynamically <b>Filter</b> Mongo Databases By Name</html>
        )
    )
    
    mdl.setOverlay(ovrMsg)
    // Radio buttons.
    private[this] val radioBtnsGrp = new VisorRadioButtonGroup()
    private[this] val minBtn = radioBtnsGrp.radioButton(text = "Min", tip = "Show Minimum Metrics", selected = false)
    private[this] val avgBtn = radioBtnsGrp.radioButton(text = "Avg", tip = "Show Average Metrics", selected = true)
    private[this] val maxBtn = radioBtnsGrp.radioButton(text = "Max", tip = "Show Maximum Metrics", selected = false)
    // Create menu item for popup menu.
    private[this] def menuItem(btn: VisorRadioButton): VisorRadioButtonMenuItem = {
        val m = new VisorRadioButtonMenuItem(
            VisorAction(btn.getText, btn.getToolTipText) {
                (a: ActionEvent) => btn.setSelected(true)
            },
            btn.isSelected
        )
        m
    }
    
    private[this] val minMI = menuItem(minBtn)
    private[this] val avgMI = menuItem(avgBtn)
    private[this] val maxMI = menuItem(maxBtn)
    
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
    
    tbl.addPopup(Some(Seq(
        configAct,
        resetAct,
        null,
        minMI,
        avgMI,
        maxMI,
        null
    ) ++ tbl.popupActions))
    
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
        
        if (e.getStateChange == ItemEvent.SELECTED) {
            fireMetricsColumnsChanged(new VisorMetricsColumnsSelectionEvent {
                val source: VisorMongoDbPanel = VisorMongoDbPanel.this
                val metricsColumns: VisorMetricsColumns = newMetricsColumns
            })
        }
    }
    
    /**
     * Refreshes mongo databases table.
     */
    def refresh() {
        mdl.refresh(isDriver, lastNodeIds)
    }
    
    /**
     * Clears mongo databases table selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }
    
    /**
     * Updates mongo databases table model.
     *
     * @param changed Whether or not the table model was changed.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)
        
        updatePanel()
    }
    
    /**
     * @return Names of selected mongo databases.
     */
    def selectedDatabases(): Seq[String] = {
        if (tbl.getSelectedRowCount > 0) {
            tbl.getSelectedRows.map(mdl.databaseAt).toSeq
        }
        else {
            (0 until mdl.getRowCount).map(mdl.databaseAt).toSeq
        }
    }
    
    /**
     * Fires mongo databases selection event.
     */
    def fireMongoDatabasesSelectionChanged() {
        fireMongoDatabasesSelectionChanged(new VisorMongoDatabasesSelectionEvent {
            val source: VisorMongoDbPanel = VisorMongoDbPanel.this
            val databases: Seq[String] = selectedDatabases()
        })
    }
    
    /**
     * Update buttons and fire event.
     */
    private[this] def updatePanel() {
        eventQueue {
            val rowCount = mdl.getRowCount
            
            resetAct.setEnabled(VisorGuiModel.cindy.mongos.nonEmpty)
            configAct.setEnabled(VisorGuiModel.cindy.mongos.nonEmpty)
            
            selectedLb.setSelected(tbl.getSelectedRowCount)
            cntLb.setNumberTitled("DBs:", rowCount)
            
            fireMongoDatabasesSelectionChanged()
        }
    }
    
    /**
     * Config action handler.
     */
    private[this] def config() {
        VisorMongoConfigurationDialog.openFor(lastNodeIds.headOption, win)
    }
    
    /**
     * Reset action handler.
     */
    private[this] def reset() {
        if (VisorMessageBox.ask(win,
            "Reset MongoDB Accelerator Metrics",
            "Are you sure you want to reset MongoDB Accelerator metrics?")) {
            VisorMongoMetricsResetDialog.openFor(win)
        }
    }
    
    /**
     * Nodes change handler.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        if (!isDriver) {
            lastNodeIds = e.nodeIds
            
            refresh()
        }
    }
    
    /**
     * Driver change handler.
     */
    @impl def onDriverChange() {
        refresh()
    }
    
    /**
     * Metrics change handler.
     */
    @impl def onMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent) {
        mdl.setMetricsColumns(evt.metricsColumns)
    }
    
    // Add controls.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[][fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0",
                "[]15[]15[]5[]5[]15[][]push[]15[]15[]5[]15[]5[]", // Columns.
                "[center]" // Rows.
            )
                // Row #1.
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
                .container
        )
        .add(ovrMsg.layered)
}

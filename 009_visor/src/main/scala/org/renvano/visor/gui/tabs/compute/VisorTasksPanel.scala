package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes._
import com.jidesoft.swing.JideScrollPane
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import javax.swing.{JPanel, ListSelectionModel}
import collection.mutable.ArrayBuffer

/**
 * Tasks panel.
 */
class VisorTasksPanel(
    selMode: VisorTableSelectionMode = MULTIPLE,
    emptyAsAll: Boolean = true) extends VisorPanel with VisorTasksSelector
    with VisorDynamicTableModelListener with VisorNodesSelectionListener
    with VisorTasksDriverSelectionListener {

    assert(selMode != null)

    private[compute] var nodesSrc: VisorNodesSelector = null

    private[this] val titleLb = VisorStyledLabel("", xmlElementToString(<html><b>Total</b> Number Of Tasks Showing => %s</html>))
    private[this] val selLb = VisorStyledLabel("", xmlElementToString(<html>Number Of <b>Selected</b> Tasks => %s</html>))

    private[this] val mdl = new VisorTasksTableModel()
    private[this] val tbl = new VisorTable(mdl, debug = true)

    private[compute] val filterTf = VisorTableFilterTextField(mdl, "Name Filter:", xmlElementToString(<html>Dynamically <b>Filter</b> Tasks and Sessions Tables By Task Name</html>))

    private[this] var lastSelectedTaskNames = ArrayBuffer.empty[String]

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Tasks", "Were any tasks executed?")

    {
        ovrMsg.showMessage(mdl.getRowCount == 0)

        mdl.addTableModelListener(new TableModelListener {
            override def tableChanged(e: TableModelEvent) {
                ovrMsg.showMessage(mdl.getRowCount == 0)
            }
        })

        val spaceHeight = 15

        VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]") add {
            (VisorMigLayoutHelper(new JPanel(), "ins 0", "[]" + spaceHeight + "[]" + spaceHeight + "[][]push[]5[]" + spaceHeight + "[]5[]") add {
                titleLb
            } add selLb add {
                filterTf.nameLabel
            } add {
                filterTf
            } add {
                VisorButton(tbl.selectAllAction)
            } add {
                VisorButton(tbl.selectNoneAction)
            } add {
                VisorButton(tbl.copyRowsAction)
            } add {
                VisorButton(tbl.exportAction)
            }).container
        } add ovrMsg.layered

        selMode match {
            case SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            case MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        }

        updateLabels(0, 0)

        mdl.dynamicListener = this
        mdl.sortableTable = tbl
        tbl.sortColumn(0)
        tbl.addPopup()

        // Listener.
        tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
            def valueChanged(evt: ListSelectionEvent) {
                if (!evt.getValueIsAdjusting && !isUpdating) {
                    VisorTasksPanel.this.onTableSelectionOrDataChange()
                }
            }
        })
    }

    /**
     * Listener to model updates.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            eventQueue(VisorTasksPanel.this.onTableSelectionOrDataChange())
    }

    /**
     * Updates labels.
     *
     * @param t Total.
     *
     * @param s Selected.
     */
    private[this] def updateLabels(t: Int, s: Int) {
        titleLb.setNumberTitled("Tasks:", t)
        selLb.setSelected(s, emptyAsAll)
    }

    /**
     * Collects selected task names and notifies listeners if they changed.
     */
    private[this] def onTableSelectionOrDataChange() {
        val sm = tbl.getSelectionModel

        val cnt = mdl.getRowCount

        updateLabels(cnt, tbl.getSelectedRowCount)

        var names = ArrayBuffer.empty[String]

        for (i <- 0 until cnt)
            if (sm.isSelectedIndex(i))
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[(String, _)]._1

        // Empty selection means All.
        if (names.isEmpty && emptyAsAll)
            for (i <- 0 until cnt)
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[(String, _)]._1

        names = names.sorted

        lastSelectedTaskNames.synchronized {
            if (lastSelectedTaskNames != names) {
                lastSelectedTaskNames = names

                notifyListeners(names, VisorTasksPanel.this)
            }
        }
    }

    /**
     * Fires tasks selection change.
     *
     * @param names Selected tasks.
     * @param src Source that caused selection change.
     */
    private[this] def notifyListeners(names: Seq[String], src: VisorTasksSelector) {
        assert(names != null)
        assert(src != null)

        val evt = new VisorTasksSelectionEvent() {
            val source = src
            val taskNames = names
            val emptyAsAll = VisorTasksPanel.this.emptyAsAll
        }

        fireTasksSelectionChanged(evt)
    }

    /**
     * Nodes selection listener.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        tbl.getSelectionModel.clearSelection()
    }
    
    /**
     * Tasks driver selection listener.
     */
    @impl def onDriverChange(isNodesSelectionDriver: Boolean) {
        tbl.getSelectionModel.clearSelection()

        mdl.onGuiModelUpdate()

        if (isNodesSelectionDriver) {
            nodesSrc.addListener(VisorTasksPanel.this)
            nodesSrc.addListener(mdl)
        }
        else {
            nodesSrc.removeListener(VisorTasksPanel.this)
            nodesSrc.removeListener(mdl)    
        }
    }
    
    /**
     * Called when panel is cleaned up.
     */
    def cleanup() {
        nodesSrc.removeListener(VisorTasksPanel.this)
        nodesSrc.removeListener(mdl)
    }
}

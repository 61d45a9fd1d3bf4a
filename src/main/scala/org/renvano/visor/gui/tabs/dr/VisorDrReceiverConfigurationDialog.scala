package org.renvano.visor.gui.tabs.dr

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common.{VisorDialog, VisorValueComboBox}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import javax.swing.{AbstractListModel, ComboBoxModel}
import javax.swing.table.TableCellRenderer
import java.util.UUID
import java.awt.Window

/**
 * Dialog showing data replication receiver hub configuration.
 *
 * @param nid Specified node ID.
 * @param win Parent window.
 */
private class VisorDrReceiverConfigurationDialog(nid: Option[UUID], win: Window)
    extends VisorDialog(win) {
    assert(nid != null)

    closeAct.setTooltip(xmlElementToString(<html>
        <b>Closes</b> Data Replication Receiver Hub Configuration Dialog
    </html>))

    private[this] val mdl = new VisorDrReceiverConfigurationTableModel
    private[this] val nodesCb =
        new VisorValueComboBox[UUID]("Node ID8:",
            <html>
                <b>Node</b> To Take Data Replication Receiver Hub Configuration Properties
            </html>, mdl.comboModel)
    nodesCb.setRenderer(new VisorNodeId8ListCellRenderer[UUID]())

    private[this] val tbl = VisorTable(mdl, getName)
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        <html>
            Dynamically <b>Filter</b> Receiver Hub Configuration Properties By Name
        </html>)

    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl), "No Configuration",
        "Data replication receiver hub configuration is not available.")
    mdl.setOverlay(ovrMsg)

    nodesCb.setSelectedItem(nid.getOrElse(0))

    // Setup layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[]10[fill,grow]10[]").
        addBanner("data_cloud_information", "Data Replication Receiver Hub Configuration",
            "Various Properties For Data Replication Receiver Hub").
        add {
            VisorMigLayoutHelper("ins 0, wrap", "[][fill,grow]15[]5[]15[]5[]").
                addNamed(nodesCb).
                addButton(tbl.selectAllAction).
                addButton(tbl.selectNoneAction).
                addButton(tbl.copyRowsAction).
                addButton(tbl.exportAction).
                add(filterTf.nameLabel).
                add(filterTf, "grow, spanx").
                container
        }.
        add(ovrMsg.layered, "spanx, growx").
        addButtonsPanel("[]", closeAct)

        setDefaultAction(closeAct, focused = false)
        setEscAction(closeAct)
        setActiveControl(filterTf)
        notResizable(width = 500, height = 500)
}

/**
 * Companion object that does utility job.
 */
object VisorDrReceiverConfigurationDialog {
    def openFor(nid: Option[UUID], win: Window) {
        new VisorDrReceiverConfigurationDialog(nid, win) centerShow()
    }
}

/**
 * Data replication receiver hub configuration model: name and value rows of the receiver hub configuration
 * of the node chosen in its nodes combo box.
 */
class VisorDrReceiverConfigurationTableModel extends VisorFilterableTableModel {
    /** Receiver hub nodes. */
    private[this] val nodes = VisorGuiModel.cindy.drReceiverHubs.sortBy(_.toString)

    /** Model for nodes combo box. */
    private[this] val cmbMdl = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        private var curNode: UUID = nodes.headOption.orNull

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        @impl def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem: AnyRef = curNode
    }

    /** Table rows: name and value. */
    private[this] var rows = Seq.empty[(String, Any)]

    /**
     * @param nid Selected node ID.
     */
    private[this] def selectConfig(nid: UUID) {
        eventQueue(overlay.foreach(_.showIcon()))

        VisorGuiModel.cindy.nodeConfigAsync(nid).listen(
            cfg => {
                val newRows = cfg.drReceiverHub match {
                    case Some(c) => Seq(
                        "Local Inbound Host" -> c.localInboundHost,
                        "Local Inbound Port" -> c.localInboundPort,
                        "Number Of Selector Threads" -> c.selectorCount,
                        "Number Of Threads Responsible" -> c.workerThreads,
                        "Message Queue Limit" -> c.messageQueueLimit,
                        "Use TCP_NODELAY Mode" -> c.tcpNodelay,
                        "Use Direct Buffer" -> c.directBuffer,
                        "Idle Timeout" -> c.idleTimeout,
                        "Write Timeout" -> c.writeTimeout,
                        "DR Data Loader Flush Frequency" -> c.flushFrequency,
                        "DR Data Loader Per Node Buffer Size" -> c.perNodeBufferSize,
                        "Parallel Load Operations" -> c.perNodeParallelLoadOperations
                    ).sortBy(_._1.toLowerCase)

                    case None => Seq.empty
                }

                eventQueue {
                    if (nid == cmbMdl.getSelectedItem) rows = newRows

                    notifyTableDataChanged()
                }
            },
            (_: Exception) => eventQueue {
                if (nid == cmbMdl.getSelectedItem) rows = Seq.empty

                notifyTableDataChanged()
            })
    }

    // Initial configuration.
    nodes.headOption.foreach(selectConfig)

    /**
     * @return Nodes combo box model.
     */
    def comboModel: ComboBoxModel[UUID] = cmbMdl

    @impl def getColumnCount: Int = 2

    @impl override def unfilteredRowCount: Int = rows.size

    @impl override def unfilteredValueAt(row: Int, col: Int): Any = if (col == 0) rows(row)._1 else rows(row)._2

    @impl protected[this] override def textToFilter(row: Int): String = rows(row)._1

    @impl override def getToolTipText(col: Int): String = col match {
        case 0 => xmlElementToString(<html><b>Name</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => xmlElementToString(<html><b>Value</b></html>)
    }

    override def getColumnName(col: Int): String = if (col == 0) "Name" else "Value"

    override def columnWidth(col: Int): Int = if (col == 0) 220 else 200

    /** Name renderer. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2, highlight = (row: Int) => (subStringIndex(row)(0), filterLen))

    /** Value renderer. */
    private[this] val VALUE_RENDERER = new VisorNodeConfigCellRenderer

    @impl def cellRenderer(col: Int): TableCellRenderer = if (col == 0) NAME_RENDERER else VALUE_RENDERER

    override def isColumnSortable(col: Int): Boolean = col != 1

    override def isColumnDraggable(col: Int): Boolean = false

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow)._1
}

package org.renvano.visor.gui.tabs.data.config

import org.apache.ignite.internal.util.scala.impl

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.tabs.node.VisorNodeConfigurationRecord

import javax.swing.table._
import org.renvano.visor.utils.VisorDebug._
import javax.swing._

import java.awt.Component
import java.util.UUID
import org.renvano.visor.gui.common.renderers.{VisorBaseButtonCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel

import VisorNodeObjectConfigurationTableModel._

/**
 * Base table model for configuration of an object selected by node.
 */
abstract class VisorNodeObjectConfigurationTableModel extends VisorFilterableTableModel {
    /** List of available nodes. */
    protected def availableNodes(): Seq[UUID]

    /** Sorted list of available nodes. */
    private val nodes = availableNodes().sortBy(_.toString)

    /** Combo box model with sorted node IDs. */
    private[this] val cmbMdl = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        private var curNode: UUID = nodes.head

        def getSize = nodes.size

        def getElementAt(idx: Int) = nodes(idx)

        def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem() = curNode
    }

    /** Table model data. */
    private[this] var mdlData: Seq[VisorNodeConfigurationRecord] = EMPTY_MDL

    /** Initialize table model. */
    selectConfig(nodes.head)

    /**
     * Factory method in order to instantiation of table rows.
     *
     * @param nid Node ID.
     */
    protected def extractModelRows(nid: UUID): Seq[VisorNodeConfigurationRecord]

    /**
     * Perform node configuration selection.
     *
     * @param node Node ID.
     */
    private[this] def selectConfig(node: UUID) {
        spawn("selectConfig", {
            eventQueue {
                overlay.foreach(_.showIcon())
            }

            val newMdl = try {
                extractModelRows(node)
            }
            catch {
                case e: Throwable =>
                    printStackTrace(e)

                    EMPTY_MDL
            }

            edtInvokeAndWait {
                mdlData = newMdl

                notifyTableDataChanged()

                overlay.foreach(_.showMessage(false))
            }
        })
    }

    /**
     * @return Combo box model with node IDs.
     */
    def comboModel: ComboBoxModel[UUID] = cmbMdl

    /** {@inheritDoc} */
    @impl def getColumnCount() = 2

    /** {@inheritDoc} */
    @impl def unfilteredRowCount = mdlData.size

    /** {@inheritDoc} */
    @impl def unfilteredValueAt(row: Int, col: Int): Any =
        mdlData(row) match {
            case rec => col match {
                case 0 => rec.name
                case 1 => rec.value
            }
        }

    /** {@inheritDoc} */
    @impl protected[this] def textToFilter(row: Int): String = mdlData(row).name

    /**
     * { @inheritDoc}
     *
     * @param col Column index in data model.
     */
    @impl def getToolTipTextXml(col: Int) =
        col match {
            case 0 => <html><b>Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Value</b></html>
        }

    /**
     * { @inheritDoc}
     *
     * @param col Column index in data model.
     */
    override def getColumnName(col: Int) =
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }

    /**
     * { @inheritDoc}
     *
     * @param col Column index in data model.
     */
    override def columnWidth(col: Int) = col match {
        case 0 => 45d
        case 1 => 55d
    }

    /** Renderer for configuration name. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(
        leftPadding = 2,
        rowFilter = filterRange(_, 0)
    )

    /**
     * { @inheritDoc}
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new TableCellRenderer {
            def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component =
                cellRenderer(actualRowAt(row), col).
                    getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
        }

    /**
     * { @inheritDoc}
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer =
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row).renderer()
        }

    /**
     * { @inheritDoc}
     */
    override def isCellEditable(row: Int, col: Int): Boolean =
        cellRenderer(filteredRowAt(row), col).isInstanceOf[VisorBaseButtonCellRenderer[_]]

    /**
     * { @inheritDoc}
     */
    override def cellEditor(row: Int, col: Int): Option[TableCellEditor] =
        cellRenderer(actualRowAt(row), col) match {
            case e: TableCellEditor => Some(e)

            case _ => None
        }

    /**
     * { @inheritDoc}
     */
    override def isColumnSortable(col: Int): Boolean = col != 1

    /**
     * { @inheritDoc}
     */
    override def isColumnDraggable(col: Int): Boolean = false

    /**
     * { @inheritDoc}
     */
    @impl def selectionKeyAt(actualRow: Int) = mdlData(actualRow).name

    /** Default value for empty model. */
    protected def emptyModel: Seq[VisorNodeConfigurationRecord] = EMPTY_MDL
}

/**
 * Companion object.
 */
object VisorNodeObjectConfigurationTableModel {
    /** Default value for empty model. */
    final protected val EMPTY_MDL = Seq(
            VisorNodeConfigurationRecord("n/a", "n/a")
    )
}

/**
 * Data Center Replication configuration table model.
 */
class VisorDrReceiverConfigurationTableModel extends VisorNodeObjectConfigurationTableModel {
    /** @inheritdoc */
    override protected def availableNodes() = cindy.drReceiverHubs

    /** @inheritdoc */
    override protected def extractModelRows(nid: UUID) =
        cindy.nodeConfigurationEnt(nid) match {
            case Some(cfg) =>
                VisorNodeConfigurationRecord(cfg.getDrReceiverHub)

            case None => emptyModel
        }
}

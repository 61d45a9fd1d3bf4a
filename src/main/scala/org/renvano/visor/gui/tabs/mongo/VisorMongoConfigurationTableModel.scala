/*
 * Shows the MongoDb settings of one node as a two-column name/value table that can be filtered,
 * with a combo box model for picking the node. The node list is read once, at construction, from
 * the keys of the model's mongo map, and the first node's configuration is loaded right away, so
 * at least one node must exist. Choosing a node in the combo box calls selectConfig, which fetches
 * that node's configuration asynchronously and, if that node is still chosen, replaces mdlData as a
 * whole. Each row keeps its own value renderer, and cell rendering looks it up by the model row.
 */
package org.renvano.visor.gui.tabs.mongo

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.{VisorNodeConfigCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNodeConfig

import java.awt.Component
import java.util.UUID
import javax.swing.table.TableCellRenderer
import javax.swing.{AbstractListModel, ComboBoxModel, JTable}

/**
 * MongoDb configuration table model.
 */
class VisorMongoConfigurationTableModel extends VisorFilterableTableModel {
    /** IDs of nodes with MongoDb configured. */
    private val nodes = VisorGuiModel.cindy.mongos.keys.toSeq

    /** Node selection model. */
    private[this] val cmbModel = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        /** Currently selected node. */
        private var curNode = nodes.head

        /** @inheritdoc */
        @impl def getSize: Int = nodes.size

        /** @inheritdoc */
        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        /** @inheritdoc */
        @impl def setSelectedItem(anItem: Any) {
            // Combo box items are the UUIDs from nodes, so the cast holds for items that come from
            // this model.
            curNode = anItem.asInstanceOf[UUID]

            // Each selection starts a new asynchronous load, even if the same node is chosen
            // again.
            selectConfig(curNode)
        }

        /** @inheritdoc */
        @impl def getSelectedItem(): UUID = curNode
    }

    /** Renderer for the name column with filter highlighting. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2,
        textIndexes = (row: Int) => (subStringIndex(row)(0), filterLen))

    /** Table data. */
    private[this] var mdlData: Seq[(String, Any, TableCellRenderer)] = VisorMongoConfigurationTableModel.EMPTY_MODEL

    /** Load configuration of the first node. */
    selectConfig(nodes.head)

    /**
     * Asynchronously select MongoDb configuration.
     */
    private[this] def selectConfig(node: UUID) {
        // Shows the overlay's busy icon on the event thread while the configuration is being
        // fetched.
        VisorGuiUtils.eventQueue(() => overlay.foreach(_.showIcon()))

        // The first callback handles a fetched configuration and the second handles a failure,
        // which falls back to the single "n/a" row; either leaves the rows alone once another node
        // is chosen.
        VisorGuiModel.cindy.nodeConfigAsync(node).listen(
            (conf: VisorNodeConfig) => VisorGuiUtils.eventQueue(() => {
                // Builds one table row; values use the shared node-config renderer unless another
                // renderer is passed.
                def cfgItem(name: String, value: Any, renderer: TableCellRenderer = VisorMongoConfigurationTableModel.TEXT_RENDERER) =
                    (name, value, renderer)

                // The whole sequence is swapped at once, so readers see either the old rows or the
                // new ones.
                if (node == cmbModel.getSelectedItem) mdlData = conf.mongo match {
                    // A node with no mongo section shows the single "n/a" row.
                    case None => VisorMongoConfigurationTableModel.EMPTY_MODEL
                    // Eight fixed rows, then one row for each data cache mapping; for example the
                    // pair ("users", "c1") adds the row "Collection 'users' is cached in" with
                    // value "c1".
                    case Some(cfg) => Seq(
                        cfgItem("Meta cache name", cfg.metaCacheName),
                        cfgItem("Default data cache name", cfg.defaultDataCacheName),
                        cfgItem("Maximum range size", cfg.rangeSize),
                        cfgItem("Server port number", cfg.serverPort),
                        cfgItem("Server address", cfg.serverAddress),
                        cfgItem("Server socket buffer size", cfg.serverBufferSize),
                        cfgItem("Query result page size", cfg.queryPageSize),
                        cfgItem("Cursor timeout", cfg.cursorTimeout)
                    ) ++ cfg.dataCacheNames.map(names => cfgItem("Collection '" + names._1 + "' is cached in", names._2))
                }

                // Tells the table that its rows may have been replaced, so it redraws and filters
                // them again.
                notifyTableDataChanged()
            }),
            (e: Exception) => VisorGuiUtils.eventQueue(() => {
                if (node == cmbModel.getSelectedItem) mdlData = VisorMongoConfigurationTableModel.EMPTY_MODEL

                notifyTableDataChanged()
            })
        )
    }

    /** Model of the node selection combo box. */
    def comboModel: ComboBoxModel[UUID] = cmbModel

    /** @inheritdoc */
    @impl def getColumnCount(): Int = 2

    /** @inheritdoc */
    @impl def unfilteredRowCount: Int = mdlData.size

    /** @inheritdoc */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // The row index is a model index into mdlData, not a view index.
        val data = mdlData(row)

        // Only columns 0 and 1 exist, matching getColumnCount.
        col match {
            case 0 => data._1
            case 1 => data._2
        }
    }

    /** @inheritdoc */
    @impl protected[this] def textToFilter(row: Int): String = mdlData(row)._1

    /** @inheritdoc */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html><b>Name</b>" + SORT_TOOLTIP
        case 1 => "<html><b>Value</b>" + SORT_TOOLTIP
    }

    /** @inheritdoc */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Value"
    }

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = new TableCellRenderer {
        // Swing gives a view row here, which can differ from the model row once rows are sorted or
        // filtered.
        @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
            row: Int, col: Int): Component =
            // Maps the view row back to its mdlData row, so each value keeps the renderer stored
            // with it.
            cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
    }

    /** @inheritdoc */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = col match {
        // The name column highlights the matched filter text.
        case 0 => NAME_RENDERER
        // The value column uses the renderer stored in that row's tuple.
        case 1 => mdlData(row)._3
    }

    /** @inheritdoc */
    override def isColumnSortable(col: Int): Boolean = col != 1

    /** @inheritdoc */
    override def isColumnDraggable(col: Int): Boolean = false

    /** @inheritdoc */
    @impl def selectionKeyAt(actualRow: Int): String =
        // The setting name serves as the row's selection key.
        mdlData(actualRow)._1
}

/**
 * Companion object.
 */
object VisorMongoConfigurationTableModel {
    /** Default renderer for configuration values. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Table data shown when no configuration is available. */
    private final val EMPTY_MODEL: Seq[(String, Any, TableCellRenderer)] = Seq(("n/a", "n/a", TEXT_RENDERER))
}

/*
 * A two-column name/value table model showing one GGFS's configuration as reported by a chosen
 * node, plus a combo box model for picking that node. Choosing a node in the combo calls
 * selectConfig, which fires a before-change notification and asks for the node's configuration
 * asynchronously. Then, on the Swing event queue, it replaces the rows and fires data-changed and
 * after-change notifications. Each row is a triple of name, value and renderer, so the value
 * column can draw each row its own way. The name column uses a renderer that highlights the
 * current filter match.
 */
package org.renvano.visor.gui.tabs.ggfs

import java.awt._
import java.util.UUID
import javax.swing._
import javax.swing.table._

import org.renvano.scalar._

import scalar._
import org.renvano.grid.GridFuture
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.grid.util.scala.impl

/**
 * GGFS configuration table model.
 */
class VisorGgfsConfigurationTableModel(ggfs: String) extends
    VisorFilterableTableModel with VisorTableModelUpdateNotification {
    // The GGFS name is compared against each configuration's name when rows are built, so it must
    // be non-null.
    assert(ggfs != null)

    /** GGFS nodes with this GGFS configured. */
    private val nodes = VisorGuiModel.cindy.ggfsNodes(ggfs)

    /**
     * The combo reads the nodes list directly, and both curNode and the initial fill take its
     * head, so the list is assumed non-empty.
     */
    private[this] val cmbModel = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        private var curNode: UUID = nodes.head

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        // Choosing an item reloads the table for that node; the item is cast to UUID.
        @impl def setSelectedItem(anItem: scala.Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    /** Configuration items for currently selected node. */
    private[this] var mdlData: Seq[(String, Any, TableCellRenderer)] = VisorGgfsConfigurationTableModel.EMPTY_MODEL

    // Fill initial table model data.
    selectConfig(nodes.head)

    /**
     * Gets combo box model.
     */
    def comboModel: ComboBoxModel[UUID] = cmbModel

    /**
     * @param node Selected node.
     */
    private[this] def selectConfig(node: UUID) {
        // The before-change notification fires at once on the calling thread. Its matching
        // after-change notification always fires later from the event queue, in both branches
        // below.
        fireBeforeModelChanged()

        // None means no configuration future could be obtained, so the table falls back to the
        // single placeholder row.
        VisorGuiModel.cindy.nodeConfigAsync(node) match {
            case None =>
                VisorGuiUtils.eventQueue {
                    mdlData = VisorGgfsConfigurationTableModel.EMPTY_MODEL

                    fireTableDataChanged()

                    fireAfterModelChanged()
                }

            case Some(f) =>
                // The listener runs when the future completes and hands its work to the event
                // queue, so mdlData is reassigned only there after construction.
                f.listenAsync(toInClosure((f: GridFuture[VisorNodeConfig]) => {
                    VisorGuiUtils.eventQueue {
                        // Rows default to the text renderer; only the size settings pass the
                        // memory renderer.
                        def cfgItem(name: String, value: Any, renderer: TableCellRenderer = VisorGgfsConfigurationTableModel.TEXT_RENDERER) = {
                            (name, value, renderer)
                        }

                        // The first configuration whose name equals ggfs is used; if the node has
                        // none, the placeholder row is shown.
                        val cfgOpt = try f.get.ggfss.find(_.name == ggfs) catch { case _: Exception => None }

                        // Results for a node that is no longer selected are dropped.
                        if (node == cmbModel.getSelectedItem) mdlData = cfgOpt match {
                            case None => VisorGgfsConfigurationTableModel.EMPTY_MODEL

                            case Some(cfg) =>
                                Seq(
                                    cfgItem("Metadata Cache Name", cfg.metaCacheName),
                                    cfgItem("Data Cache Name", cfg.dataCacheName),
                                    cfgItem("Block Size", cfg.blockSize, VisorGgfsConfigurationTableModel.MEMORY_RENDERER),
                                    cfgItem("Prefetch Blocks", cfg.prefetchBlocks),
                                    cfgItem("Stream Buffer Size", cfg.streamBufferSize, VisorGgfsConfigurationTableModel.MEMORY_RENDERER),
                                    cfgItem("Per Node Batch Size", cfg.perNodeBatchSize),
                                    cfgItem("Per Node Parallel Batch Count", cfg.perNodeParallelBatchCount),
                                    cfgItem("Secondary HDFS URI", cfg.secondaryHadoopFileSystemUri),
                                    cfgItem("Secondary HDFS Config Path", cfg.secondaryHadoopFileSystemConfigPath),
                                    cfgItem("Default Mode", cfg.defaultMode)
                                )
                        }

                        fireTableDataChanged()

                        fireAfterModelChanged()
                    }
                }))
        }
    }

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 2

    /**
     * @param idx Column index.
     * @return `true` for all columns because they can be reordered.
     */
    @impl def isColumnDraggable(idx: Int) = true

    /**
     * @param col Column index.
     * @return Whether or not given column sortable.
     */
    @impl def isColumnSortable(col: Int): Boolean = true

    /**
     * @return Unfiltered number of rows in the table.
     */
    @impl def unfilteredRowCount: Int = mdlData.size

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Value at given row and column.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // The row index is into the unfiltered data, not the view.
        val data = mdlData(row)

        // Only columns 0 and 1 exist; any other index throws a MatchError.
        col match {
            case 0 => data._1
            case 1 => data._2
        }
    }

    /**
     * @param row Row index in unfiltered data.
     * @return Text to filter.
     */
    @impl protected[this] def textToFilter(row: Int): String = mdlData(row)._1

    /**
     * Override this method if some actions should be performed when table data are unloaded.
     */
    @impl def removeListeners() {
        // No-op.
    }

    /**
     * @param col Column index in data model.
     * @return Tool tip.
     */
    @impl def getToolTipText(col: Int): String = {
        // Each tooltip is an HTML fragment naming the column, followed by the shared sort hint.
        col match {
            case 0 => "<html><b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Value</b>" + SORT_TOOLTIP
        }
    }

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }
    }

    /**
     * One renderer serves the whole column, but it picks a renderer per cell by passing the
     * table's row through actualRowAt. For example, if actualRowAt(0) returns 2, the Block Size
     * row's memory renderer draws that cell.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = new TableCellRenderer {
        @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
            cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
        }
    }

    /**
     * Returns cell renderer for given position.
     *
     * @param row Row index in the model.
     * @param col Column index in the model.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        // Names always use the shared highlighting renderer, while values use the renderer stored
        // in their own row.
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row)._3
        }
    }

    // Highlights the filtered substring in the name column.
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(
        align = SwingConstants.LEFT,
        highlight = (row: Int) => (subStringIndex(row)(0), filterLen)
    )
}

/**
 * The renderers are shared by every instance of the model.
 */
object VisorGgfsConfigurationTableModel {
    // Renderers are shared between instances.
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer()

    /**
     * This single placeholder row is shown whenever no configuration is available, so the table is
     * never empty.
     */
    private final val EMPTY_MODEL: Seq[(String, Any, TableCellRenderer)] = Seq(("n/a", "n/a", TEXT_RENDERER))
}

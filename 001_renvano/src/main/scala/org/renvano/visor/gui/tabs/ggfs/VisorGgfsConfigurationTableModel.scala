/*
 * Shows one GGFS's configuration as a two-column Name/Value table for a node chosen through the
 * combo box model. Picking a node calls selectConfig, which fetches that node's configuration
 * asynchronously and rebuilds mdlData as (name, value, renderer) triples. Listeners get a
 * before-change event when the request starts and an after-change event once data is replaced, on
 * both success and failure. Sorting and filtering come from the base model, so view rows are
 * mapped to model rows through actualRowAt before data or renderers are read. A single "n/a" row
 * stands in whenever no configuration is available.
 */
package org.renvano.visor.gui.tabs.ggfs

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.utils._
import javax.swing.table._
import java.awt._
import javax.swing._
import java.util._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.data.VisorNodeConfig

/**
 * GGFS configuration table model.
 */
class VisorGgfsConfigurationTableModel(ggfs: String) extends VisorFilterableTableModel
    with VisorTableModelUpdateNotification {
    import VisorGgfsConfigurationTableModel._

    // The ggfs name is both the key for looking up nodes and the value matched against each node's
    // GGFS configurations, so it must be set.
    assert(ggfs != null)

    /** GGFS nodes. */
    private val nodes = VisorGuiModel.cindy.ggfsNodes(ggfs)

    /** Node selector combo box model. */
    private[this] val cmbModel = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        // The combo box starts on the first node, so construction requires ggfsNodes to return at
        // least one node, or head throws.
        private var curNode: UUID = nodes.head

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int) = nodes(idx)

        // Every pick triggers a fresh asynchronous fetch, even if the same node is picked again.
        @impl def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    /** Model data. */
    private[this] var mdlData: Seq[(String, Any, TableCellRenderer)] = EMPTY_MODEL

    // Initial data loading.
    selectConfig(nodes.head)

    /** Name column renderer. */
    private[this] val NAME_RENDERER =
        // For each row, subst supplies the first entry of subStringIndex and the current filter
        // length, so name cells can mark the filtered text.
        new VisorTextCellRenderer(2, subst = (row: Int) => (subStringIndex(row)(0), filterLen))

    /**
     * Sets GGFS configuration. Prepares data in model.
     *
     * @param node Node ID.
     */
    private[this] def selectConfig(node: UUID) {
        // This opens a before/after pair; each callback below closes it with
        // fireAfterModelChanged.
        fireBeforeModelChanged()

        VisorGuiModel.cindy.nodeConfigAsync(node).listen((conf: VisorNodeConfig) => {
            def cfgItem(name: String, value: Any,
                renderer: TableCellRenderer = TEXT_RENDERER): (String, Any, TableCellRenderer) = {
                (name, value, renderer)
            }

            val newData =
                // If the node has no GGFS with this name, the table shows the single "n/a" row
                // rather than going empty.
                conf.ggfss.find(_.name == ggfs) match {
                    case None =>
                        EMPTY_MODEL

                    case Some(cfg) =>
                        // The fixed settings come first, followed by one row per path mode, with
                        // the path as its name. Block size and stream buffer size use the memory
                        // renderer.
                        Seq(
                            cfgItem("Metadata Cache Name", cfg.metaCacheName),
                            cfgItem("Data Cache Name", cfg.dataCacheName),
                            cfgItem("Block Size", cfg.blockSize, MEMORY_RENDERER),
                            cfgItem("Prefetch Blocks", cfg.prefetchBlocks),
                            cfgItem("Stream Buffer Size", cfg.streamBufferSize, MEMORY_RENDERER),
                            cfgItem("Per Node Batch Size", cfg.perNodeBatchSize),
                            cfgItem("Per Node Parallel Batch Count", cfg.perNodeParallelBatchCount),
                            cfgItem("Secondary HDFS URI", cfg.secondaryHadoopFileSystemUri),
                            cfgItem("Secondary HDFS Config Path", cfg.secondaryHadoopFileSystemConfigPath),
                            cfgItem("Default Mode", cfg.defaultMode),
                            cfgItem("Dual Mode PUT Executor Service", cfg.dualModePutExecutorService),
                            cfgItem("Dual Mode PUT Executor Service Shutdown Flag",
                                cfg.dualModePutExecutorServiceShutdown),
                            cfgItem("Maximum Amount Of Pending Puts", cfg.dualModeMaxPendingPutsSize),
                            cfgItem("Maximum Per-Task File Range Length", cfg.maxTaskRangeLength)
                        ) ++ cfg.pathModes.map { case (path, mode) => cfgItem(path, mode) }.toSeq
                }

            VisorGuiUtils.eventQueue(() => {
                mdlData = newData

                notifyTableDataChanged()
                fireAfterModelChanged()
            })
        },
        (e: Exception) => {
            // On failure, the reset runs on the event queue: the trace is printed, data falls back
            // to the "n/a" row, and listeners are notified.
            VisorGuiUtils.eventQueue(() => {
                VisorDebug.printStackTrace(e)

                mdlData = EMPTY_MODEL

                notifyTableDataChanged()
                fireAfterModelChanged()
            })
        })
    }

    /**
     * @return Node ID selector combo box model.
     */
    def comboModel: ComboBoxModel[UUID] = cmbModel

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 2

    /** {@inheritDoc} */
    @impl def unfilteredRowCount: Int = mdlData.size

    /** {@inheritDoc} */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // Here row is a model index; view-to-model mapping happens in the base model.
        val data = mdlData(row)

        col match {
            case 0 => data._1
            case 1 => data._2
        }
    }

    /** {@inheritDoc} */
    @impl protected[this] def textToFilter(row: Int): String = mdlData(row)._1

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Value</b>" + SORT_TOOLTIP
        }
    }

    /** {@inheritDoc} */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int) = new TableCellRenderer {
        @impl def getTableCellRendererComponent(tbl: JTable, value: AnyRef, isSel: Boolean, hasFocus: Boolean,
            row: Int, col: Int): Component = {
            // The value column's renderer differs per row, so the view row is first mapped with
            // actualRowAt to find the right triple.
            cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, value, isSel, hasFocus, row, col)
        }
    }

    /**
     * Gets cell renderer for specified cell.
     *
     * @param row Row in the model.
     * @param col Column in the model.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_RENDERER
            // The value renderer is the one stored with the row by cfgItem, either the text or the
            // memory renderer.
            case 1 => mdlData(row)._3
        }
    }

    /** {@inheritDoc} */
    override def isColumnSortable(col: Int): Boolean = col != 1

    /** {@inheritDoc} */
    override def isColumnDraggable(col: Int) = false

    /** {@inheritDoc} */
    @impl def selectionKeyAt(actualRow: Int): String = mdlData(actualRow)._1
}

/**
 * Shared renderers and data for GGFS configuration table model.
 */
object VisorGgfsConfigurationTableModel {
    /** Text value renderer. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Memory size value renderer. */
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /** Model data shown when no configuration is available. */
    private final val EMPTY_MODEL: Seq[(String, Any, TableCellRenderer)] = Seq(("n/a", "n/a", TEXT_RENDERER))
}

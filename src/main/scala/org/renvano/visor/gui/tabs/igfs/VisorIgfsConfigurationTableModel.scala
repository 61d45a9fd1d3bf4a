package org.renvano.visor.gui.tabs.igfs

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorMemoryCellRenderer, VisorNodeConfigCellRenderer, VisorNullableNameCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.igfs.VisorIgfsConfigurationTableModel._

import java.awt.Component
import java.util.UUID

import javax.swing._
import javax.swing.table._

import scala.annotation.switch
import scala.collection.JavaConversions._

/**
 * Configuration table model for single IGFS.
 *
 * @param igfs IGFS to show configuration for.
 */
class VisorIgfsConfigurationTableModel(igfs: String)
    extends VisorFilterableTableModel {
    assert(igfs != null)

    private val nodes = VisorGuiModel.cindy.igfsNodes(igfs)

    // GUI models.
    private[this] val cmbMdl = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        private var curNode: UUID = nodes.head

        def getSize: Int = nodes.size

        def getElementAt(idx: Int): UUID = nodes(idx)

        override def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    private[this] var mdlData: Seq[VisorIgfsConfigurationRow] = EMPTY_MDL

    /**
     * Selects configuration and notifies table model.
     */
    private[this] def selectConfig(node: UUID) {
        overlay.foreach(_.showIcon())

        spawn("selectIgfsConfiguration", {
            val newMdl = try {
                val conf = VisorGuiModel.cindy.nodeConfiguration(node)

                conf match {
                    case None => EMPTY_MDL
                    case Some(conf) =>
                        conf.getIgfss.find(_.getName == igfs) match {
                            case Some(cfg) =>
                                def cfgItem(name: String, value: Any,
                                    renderer: TableCellRenderer = TEXT_RENDERER): VisorIgfsConfigurationRow = {
                                    new VisorIgfsConfigurationRow(name, value, renderer)
                                }

                                val items = Seq(
                                    cfgItem("Name", cfg.getName, NULLABLE_NAME_RENDERER),
                                    cfgItem("Metadata Cache Name", cfg.getMetaCacheName),
                                    cfgItem("Data Cache Name", cfg.getDataCacheName),
                                    cfgItem("Block Size", cfg.getBlockSize, MEMORY_RENDERER),
                                    cfgItem("Prefetch Blocks", cfg.getPrefetchBlocks),
                                    cfgItem("Stream Buffer Size", cfg.getStreamBufferSize, MEMORY_RENDERER),
                                    cfgItem("Per Node Batch Size", cfg.getPerNodeBatchSize),
                                    cfgItem("Per Node Parallel Batch Count", cfg.getPerNodeParallelBatchCount),
                                    cfgItem("Default Mode", cfg.getDefaultMode),
                                    cfgItem("Maximum Per-Task File Range Length", cfg.getMaxTaskRangeLength),
                                    cfgItem("Fragmentizer Concurrent Files", cfg.getFragmentizerConcurrentFiles),
                                    cfgItem("Fragmentizer Enabled Flag", cfg.isFragmentizerEnabled),
                                    cfgItem("Fragmentizer Throttling Block Length", cfg.getFragmentizerThrottlingBlockLength),
                                    cfgItem("Fragmentizer Throttling Delay", cfg.getFragmentizerThrottlingDelay),
                                    cfgItem("IPC Endpoint Config", cfg.getIpcEndpointConfiguration),
                                    cfgItem("IPC Endpoint Enabled Flag", cfg.isIpcEndpointEnabled),
                                    cfgItem("Management Port", cfg.getManagementPort),
                                    cfgItem("Amount Of Sequential Block Reads Before Prefetch Is Triggered", cfg.getSequenceReadsBeforePrefetch)
                                ) ++ Option(cfg.getPathModes).fold(Seq.empty[VisorIgfsConfigurationRow])(m => m.map(e => cfgItem(e._1, e._2)).toSeq)

                                items.sortBy(_.name)
                            case None => EMPTY_MDL
                        }
                }
            }
            catch {
                case _: Throwable => EMPTY_MDL
            }

            eventQueue {
                mdlData = newMdl

                notifyTableDataChanged()
            }
        })
    }

    /**
     * @return GUI model for nodes combo box.
     */
    def comboModel: ComboBoxModel[UUID] = cmbMdl

    @impl def getColumnCount(): Int = 2

    @impl def unfilteredRowCount: Int = mdlData.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        (col: @switch) match {
            case 0 => mdlData(row).name
            case 1 => mdlData(row).value
        }
    }

    /**
     * Returns the most suitable text representation of given cell.
     */
    @impl protected[this] def textToFilter(row: Int): String = mdlData(row).name

    @impl def getToolTipTextXml(col: Int): xml.Elem =
        (col: @switch) match {
            case 0 => <html><b>Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Value</b></html>
        }

    /**
     * Gets column name.
     */
    override def getColumnName(col: Int): String =
        (col: @switch) match {
            case 0 => "Name"
            case 1 => "Value"
        }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
                hasFocus: Boolean, row: Int, col: Int): Component = {
                cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(
                    tbl, data, isSel, hasFocus, row, col)
            }
        }
    }

    def cellRenderer(row: Int, col: Int): TableCellRenderer =
        (col: @switch) match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row).renderer
        }

    override def isColumnSortable(col: Int): Boolean = col != 1

    override def isColumnDraggable(col: Int): Boolean = false

    @impl def selectionKeyAt(actualRow: Int): String = mdlData(actualRow).name

    override def columnWidth(col: Int): Double =
        (col: @switch) match {
            case 0 => 60
            case 1 => 40
        }

    selectConfig(nodes.head)

    // Name renderer with filter highlighting.
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2, highlight = (row: Int) => filterRange(row, 0))
}

object VisorIgfsConfigurationTableModel {
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer()
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer()

    private final val NULLABLE_NAME_RENDERER = new VisorNullableNameCellRenderer(<html><b>IGFS Name</b> => %s</html>, align = 2)

    /** Empty model (table placeholder). */
    private final val EMPTY_MDL = Seq(VisorIgfsConfigurationRow("n/a", "n/a", TEXT_RENDERER))
}

/** IGFS configuration data object. */
case class VisorIgfsConfigurationRow(name: String, value: Any, renderer: TableCellRenderer)

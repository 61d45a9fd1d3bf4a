package org.renvano.visor.gui.tabs.ggfs

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.renderers.{VisorMemoryCellRenderer, VisorNodeConfigCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorFilterableTableModel, VisorTableModelUpdateNotification}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorNodeConfig
import org.renvano.visor.utils._

import java.awt.Component
import javax.swing.table.TableCellRenderer
import javax.swing.{ComboBoxModel, JTable, AbstractListModel}

import VisorDebug._

/**
  * GGFS configuration table model.
  *
  * @param ggfs Selected GGFS name.
  */
class VisorGgfsConfigurationTableModel(ggfs: String)
    extends VisorFilterableTableModel with VisorTableModelUpdateNotification {
    import VisorGgfsConfigurationTableModel._

    assert(ggfs != null)

    /** GGFS system nodes. */
    private val nodes = VisorGuiModel.cindy.ggfsNodes(ggfs)

    /** Combo box model with GGFS system nodes. */
    private[this] val cmbMdl = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        private var curNode: UUID = nodes.head

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        @impl def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    /** GGFS configuration data model. */
    private[this] var mdlData = EMPTY_MDL

    selectConfig(nodes.head)

    private[this] def selectConfig(node: UUID) {
        fireBeforeModelChanged()

        VisorGuiModel.cindy.nodeConfigAsync(node).listen(
            (conf: VisorNodeConfig) => {
                val seq: Seq[VisorGgfsConfigurationRow] = conf.ggfss.find(_.name == ggfs) match {
                    case None => EMPTY_MDL
                    case Some(cfg) =>
                        def cfgItem(name: String, value: Any, renderer: TableCellRenderer = TEXT_RENDERER) =
                            VisorGgfsConfigurationRow(name, value, renderer)

                        (Seq(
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
                            cfgItem("Dual Mode PUT Executor Service Shutdown Flag", cfg.dualModePutExecutorServiceShutdown),
                            cfgItem("Maximum Amount Of Pending Puts", cfg.dualModeMaxPendingPutsSize),
                            cfgItem("Maximum Per-Task File Range Length", cfg.maxTaskRangeLength),
                            cfgItem("Fragmentizer Concurrent Files", cfg.fragmentizerConcurrentFiles),
                            cfgItem("Fragmentizer Local Writes Ratio", cfg.fragmentizerLocWritesRatio),
                            cfgItem("Fragmentizer Enabled Flag", cfg.fragmentizerEnabled),
                            cfgItem("Fragmentizer Throttling Block Length", cfg.fragmentizerThrottlingBlockLen),
                            cfgItem("Fragmentizer Throttling Delay", cfg.fragmentizerThrottlingDelay),
                            cfgItem("IPC Endpoint Config (In JSON Format)", cfg.ipcEndpointCfg),
                            cfgItem("IPC Endpoint Enabled Flag", cfg.ipcEndpointEnabled),
                            cfgItem("Maximum Space", cfg.maxSpace),
                            cfgItem("Management Port", cfg.mgmtPort),
                            cfgItem("Amount Of Sequential Block Reads Before Prefetch Is Triggered", cfg.seqReadsBeforePrefetch),
                            cfgItem("Trash Purge Await Timeout", cfg.trashPurgeTimeout)
                        ) ++
                            cfg.pathModes.map { case (path, mode) => cfgItem(path, mode) }.toSeq
                            ).sortBy(_.name)
                }

                eventQueue({
                    if (node == cmbMdl.getSelectedItem) mdlData = seq

                    notifyTableDataChanged()
                    fireAfterModelChanged()
                })
            },
            (e: Exception) => eventQueue({
                printStackTrace(e)

                if (node == cmbMdl.getSelectedItem) mdlData = EMPTY_MDL

                notifyTableDataChanged()
                fireAfterModelChanged()
            })
        )
    }

    @impl def getColumnCount() = 2

    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }

    @impl def getToolTipText(col: Int) =
        col match {
            case 0 => xmlElementToString(<html><b>Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Value</b></html>)
        }

    @impl def unfilteredRowCount = mdlData.size

    @impl protected[this] def textToFilter(row: Int): String = mdlData(row).name

    @impl def unfilteredValueAt(row: Int, col: Int) = {
        val data = mdlData(row)

        col match {
            case 0 => data.name
            case 1 => data.value
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
                hasFocus: Boolean, row: Int, col: Int): Component = {
                cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
            }
        }
    }

    /** Name renderer that highlights the filtered substring. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2,
        highlight = (row: Int) => (subStringIndex(row)(0), filterLen))

    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row).renderer
        }
    }

    override def isColumnSortable(col: Int) = col != 1

    override def isColumnDraggable(col: Int) = false

    @impl def selectionKeyAt(actualRow: Int): String = mdlData(actualRow).name

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 280
            case _ => 0
        }
    }

    /**
      * Gets combobox model with existed GGFS system nodes.
      *
      * @return Combobox model with existed GGFS system nodes.
      */
    def comboModel: ComboBoxModel[UUID] = {
        cmbMdl
    }
}

/**
  * Companion object.
  */
object VisorGgfsConfigurationTableModel extends Serializable {
    /** Text renderer. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Value with memory renderer. */
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /** Empty GGFS configuration data model. */
    private final val EMPTY_MDL: Seq[VisorGgfsConfigurationRow] =
        Seq(VisorGgfsConfigurationRow("n/a", "n/a", TEXT_RENDERER))
}

/**
  * GGFS configuration table row.
  */
case class VisorGgfsConfigurationRow(
    name: String,
    value: Any,
    renderer: TableCellRenderer
)

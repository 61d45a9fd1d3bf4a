package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorStreamer
import java.awt.Component
import javax.swing.table.TableCellRenderer
import javax.swing.{ComboBoxModel, AbstractListModel, JTable}
import java.util.UUID

import scala.collection.Seq

/**
 * Streamer configuration table model.
 *
 * @param streamerName Streamer name.
 */
class VisorStreamersConfigurationTableModel(streamerName: String) extends VisorFilterableTableModel {
    assert(streamerName != null)

    /** Nodes this streamer configured on. */
    private[this] val nodes: Seq[UUID] = VisorGuiModel.cindy.streamers
        .filter((ns: (UUID, Seq[VisorStreamer])) => ns._2.exists(s => safeName(s.name) == streamerName))
        .keys.toSeq

    /** Model for nodes combobox. */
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

    /** Table rows. */
    private[this] var mdlData = VisorStreamersConfigurationTableModel.EMPTY_MDL

    selectConfig(nodes.head)

    /**
     * Get treat null names as `<default>`.
     *
     * @param s Name to convert.
     */
    private[this] def safeName(s: String) = if (s == null) "<default>" else s

    /**
     * @param node Selected node ID.
     */
    private[this] def selectConfig(node: UUID) {
        eventQueue({
            // Show 'loading' spinner.
            overlay.foreach(_.showIcon())
        })

        VisorGuiModel.cindy.nodeConfigAsync(node).listen(
            (conf) => {
                val newMdlData = conf.streamers.find(s => safeName(s.name) == streamerName) match {
                    case None =>
                        VisorStreamersConfigurationTableModel.EMPTY_MDL
                    case Some(cfg) => {
                        def cfgItem(name: String, value: Any,
                            renderer: TableCellRenderer = VisorStreamersConfigurationTableModel.TEXT_RENDERER) =
                            new VisorStreamersConfigurationRow(name, value, renderer)

                        Seq(
                            cfgItem("Events Router", cfg.router),
                            cfgItem("At Least Once", cfg.atLeastOnce),
                            cfgItem("Shutdown Executor", cfg.executorServiceShutdown),
                            cfgItem("Maximum Failovers", cfg.maxFailoverAttempts,
                                VisorStreamersConfigurationTableModel.NUM_RENDERER),
                            cfgItem("Maximum Concurrent Sessions", cfg.maxConcurrentSessions,
                                VisorStreamersConfigurationTableModel.NUM_RENDERER)
                        ).sortBy(_.name)
                    }
                }

                eventQueue({
                    if (node == cmbMdl.getSelectedItem) mdlData = newMdlData

                    notifyTableDataChanged()
                })
            },
            (_: Exception) => {
                eventQueue({
                    if (node == cmbMdl.getSelectedItem) mdlData = VisorStreamersConfigurationTableModel.EMPTY_MDL

                    notifyTableDataChanged()
                })
            })
    }

    /**
     * @return Nodes combobox model.
     */
    def comboModel: ComboBoxModel[UUID] = cmbMdl

    @impl def getColumnCount(): Int = 2

    @impl override def unfilteredRowCount: Int = mdlData.size

    @impl override def unfilteredValueAt(row: Int, col: Int): Any = {
        val data = mdlData(row)

        col match {
            case 0 => data.name
            case 1 => data.value
        }
    }

    @impl protected[this] override def textToFilter(row: Int): String = mdlData(row).name

    @impl override def getToolTipText(col: Int): String = col match {
        case 0 => xmlElementToString(<html><b>Name</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => xmlElementToString(<html><b>Value</b></html>)
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Value"
    }

    override def columnWidth(col: Int): Int = col match {
        case 0 => 190
        case 1 => 320
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = new TableCellRenderer {
        @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
            row: Int, col: Int): Component = {
            cellRenderer(actualRowAt(row), col).
                getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
        }
    }

    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2, highlight = (row: Int) => (subStringIndex(row)(0), filterLen))

    def cellRenderer(row: Int, col: Int): TableCellRenderer =
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row).renderer
        }

    override def isColumnSortable(col: Int): Boolean = col != 1

    override def isColumnDraggable(col: Int): Boolean = false

    @impl def selectionKeyAt(actualRow: Int): String = mdlData(actualRow).name
}

/**
 * Streamer configuration table row.
 */
case class VisorStreamersConfigurationRow(
    name: String,
    value: Any,
    renderer: TableCellRenderer
)

/**
 * Shared renderers and empty model for streamer configuration table.
 */
object VisorStreamersConfigurationTableModel extends Serializable {
    /** Text renderer. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Number renderer. */
    private final val NUM_RENDERER = new VisorNumberCellRenderer(Some(xmlElementToString(<html><b>Value</b> => %s</html>)),
        VisorNumberCellRendererMode.NUMBER_POSITIVE, 2, "<default>")

    /** Empty table model. */
    private final val EMPTY_MDL = Seq.empty[VisorStreamersConfigurationRow]
}

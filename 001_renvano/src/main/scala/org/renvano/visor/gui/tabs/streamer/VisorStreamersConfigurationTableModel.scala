package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel
import VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorNodeConfig
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import collection.JavaConversions._
import javax.swing.table._
import javax.swing._
import java.util.UUID
import org.renvano.visor.gui.common.renderers._
import VisorStreamersConfigurationTableModel._

/** RenvaNo Visor streamers configuration table model. */
class VisorStreamersConfigurationTableModel(streamerName: String) extends VisorFilterableTableModel {
    // Assert parameters.
    assert(streamerName != null)

    /**
     * Safely gets streamer name.
     *
     * @param s Streamer name.
     * @return Streamer name or `<default>` for unnamed streamer.
     */
    private[this] def safeName(s: String): String = if (s != null) s else "<default>"

    /** List of all nodes with this streamer. */
    private[this] val nodes = VisorGuiModel.cindy.streamers.filter(ns => {
        val streamers = ns._2

        streamers.exists(s => safeName(s.name) == streamerName)
    }).keys.toSeq

    /** Model for nodes combobox. */
    private[this] val cmbModel = new AbstractListModel[UUID] with ComboBoxModel[UUID] {
        private var curNode = nodes.head

        @impl def getSize: Int = nodes.size

        @impl def getElementAt(idx: Int): UUID = nodes(idx)

        @impl def setSelectedItem(anItem: Any) {
            curNode = anItem.asInstanceOf[UUID]

            selectConfig(curNode)
        }

        @impl def getSelectedItem(): UUID = curNode
    }

    /** Current model data. */
    private[this] var mdlData = EMPTY_MODEL

    selectConfig(nodes.head)

    /**
     * Gets model for nodes combo box.
     * @return Combo box model.
     */
    def comboModel: ComboBoxModel[UUID] = cmbModel

    @impl def getColumnCount(): Int = 2

    /**
     * Update streamer configuration.
     *
     * @param node Selected node.
     */
    private[this] def selectConfig(node: UUID) {
        eventQueue {
            overlay.foreach(message => message.showIcon())
        }

        cindy.nodeConfigAsync(node).listen(
            (conf: VisorNodeConfig) => {
                def cfgItem(name: String, value: Any,
                    renderer: TableCellRenderer = TEXT_RENDERER) = (name, value, renderer)

                val newMdlData = conf.streamers.find(s => {
                    safeName(s.name) == streamerName
                }) match {
                    case Some(cfg) =>
                        Seq(
                            cfgItem("Events Router", cfg.router),
                            cfgItem("At Least Once", cfg.atLeastOnce),
                            cfgItem("Shutdown Executor", cfg.executorServiceShutdown),
                            cfgItem("Maximum Failovers", cfg.maxFailoverAttempts, NUMBER_RENDERER),
                            cfgItem("Maximum Concurrent Sessions", cfg.maxConcurrentSessions, NUMBER_RENDERER)
                        )

                    case None =>
                        EMPTY_MODEL
                }

                eventQueue {
                    mdlData = newMdlData

                    notifyTableDataChanged()
                }
            },
            (e: Exception) => {
                eventQueue {
                    mdlData = EMPTY_MODEL

                    notifyTableDataChanged()
                }
            }
        )
    }

    @impl def unfilteredRowCount: Int = mdlData.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val data = mdlData(row)

        col match {
            case 0 => data._1
            case 1 => data._2
        }
    }

    @impl protected[this] def textToFilter(row: Int): String = {
        val v = mdlData(row)._1

        v
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => "<html><b>Name</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Value</b>" + SORT_TOOLTIP
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Value"
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 190
            case 1 => 320
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            @impl def getTableCellRendererComponent(tbl: JTable, obj: AnyRef, isSel: Boolean, hasFocus: Boolean,
                row: Int, col: Int) =
                cellRenderer(actualRowAt(row), col).getTableCellRendererComponent(tbl, obj, isSel, hasFocus, row, col)
        }
    }

    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_RENDERER
            case 1 => mdlData(row)._3
        }
    }

    override def isColumnSortable(col: Int): Boolean = col != 1

    override def isColumnDraggable(col: Int): Boolean =
        false

    @impl def selectionKeyAt(actualRow: Int): String = mdlData(actualRow)._1

    /** Renderer for property name with filter highlighting. */
    private[this] val NAME_RENDERER = new VisorTextCellRenderer(2,
        highlightFn = (row: Int) => (subStringIndex(row)(0), filterLen))
}

object VisorStreamersConfigurationTableModel {
    /** Renderer for text configuration values. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Renderer for numeric configuration values. */
    private final val NUMBER_RENDERER = new VisorNumberCellRenderer(Some(xmlElementToString(<html><b>Value</b> => %s</html>)),
        NUMBER_POSITIVE, 2, "<default>")

    /** Empty model data. */
    private final val EMPTY_MODEL = Seq.empty[(String, Any, TableCellRenderer)]
}

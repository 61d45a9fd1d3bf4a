package org.renvano.visor.gui.tabs.dr

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRenderer, VisorNumberCellRendererMode}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

/**
 * Table model of remote data centers configured on DR sender hubs.
 */
private class VisorDrSenderRemoteDataCentersTableModel extends AbstractTableModel with VisorTableModel {
    // Collects remote data center IDs from nodes configuration.
    private[this] val buf = collection.mutable.Set.empty[Byte]

    VisorGuiModel.cindy.nodeIds.foreach(nid => {
        VisorGuiModel.cindy.nodeConfig(nid).foreach(cfg => {
            cfg.drSenderHub.foreach(sndHubCfg => {
                sndHubCfg.connectionConfiguration.foreach(conCfg => {
                    buf += conCfg.dataCenterId
                })
            })
        })
    })

    private[this] val rows = buf.toSeq.sorted

    @impl def getColumnCount(): Int = 1

    override def sortColumns = Seq(0, 1)

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Remote Data Center ID"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html><b>Remote Data Center ID</b>{SORT_TOOLTIP_HTML}</html>
            )
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNumberCellRenderer(
                VisorGuiUtils.xmlElementToString(<html><b>Remote Data Center ID</b> => %s</html>),
                VisorNumberCellRendererMode.NUMBER,
                0
            )
        }
    }

    @impl def getRowCount(): Int = rows.length

    @impl protected def valueAt(row: Int, col: Int): Byte = rows(row)

    @impl def selectionKeyAt(actualRow: Int): Byte = rows(actualRow)

    /**
     * Remote DC ID at {@code actualRow}.
     */
    def rmtDcAt(actualRow: Int) = rows(actualRow)
}

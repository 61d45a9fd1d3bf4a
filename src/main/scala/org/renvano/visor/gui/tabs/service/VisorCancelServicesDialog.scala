package org.renvano.visor.gui.tabs.service

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui.VisorGuiUtils.eventQueue
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorActionTableModelRow}
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorDebug
import java.awt.Window

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

/**
 * Dialog that cancels the given services.
 */
class VisorCancelServicesDialog(
    services: Seq[String],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorCancelServicesTableModel(services, win),
    <html><b>Closes</b> Cancel Services Dialog</html>,
    "component_blue_delete",
    "Cancel services",
    "Service names: {" + services.size + ":b}",
    "No Services To Cancel"
) {
    /** Dialog icon name. */
    override def icon: String = "delete"
}

/**
 * Table model for services cancellation.
 */
class VisorCancelServicesTableModel(
    services: Seq[String],
    win: Window
) extends AbstractTableModel with VisorActionTableModel {
    @impl protected def threadName(): String = "cancel-services"

    /** Initial rows. */
    private[this] val rows = {
        assert(services != null && services.nonEmpty)

        services.map(svcName => VisorCancelServicesRow(svcName)).sortBy(row => escapeName(row.service))
    }

    /** Process services' cancellations. */
    @impl def start() {
        /** Process service cancel failures. */
        def cancelFailed(service: String, e: Throwable = null) {
            omg("Visor failed to cancel service: " + service, e)

            eventQueue {
                rows.filter(_.service == service).foreach(row => {
                    row.failed()
                    failed()
                })

                notifyTableDataChanged()
            }
        }

        services.foreach(service =>
            pool.spawn("cancelService") {
                VisorDebug.debugModel()

                try {
                    VisorGuiModel.cindy.cancelService(service)

                    eventQueue {
                        rows.filter(_.service == service).foreach(row => {
                            row.succeed()
                            succeed()
                        })

                        notifyTableDataChanged()
                    }
                }
                catch {
                    case e: Throwable => cancelFailed(service, e)
                }
            }
        )
    }

    @impl def getColumnCount() = 2

    @impl def getRowCount() = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val service = rows(row)

        col match {
            case 0 => service.service
            case 1 => service.state
        }
    }

    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 => <html><b>Service Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Cancel Operation Status</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(2) // Align left.
        case 1 => new VisorAnimatedCellRenderer
    }

    /**
     * Gets column name.
     *
     * @param col Column index.
     * @return Columns name.
     */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Service Name"
        case 1 => "Status"
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).service

    override def sortColumns: Seq[Int] = Seq(0)
}

object VisorCancelServicesDialog {
    def openFor(services: Seq[String], win: Window) {
        new VisorCancelServicesDialog(services, win).centerShow()
    }
}

/**
 * Row for cancel services table.
 *
 * @param service Service name.
 */
private case class VisorCancelServicesRow(service: String) extends VisorActionTableModelRow

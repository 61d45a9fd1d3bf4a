package org.renvano.visor.gui.dialogs.license

import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import java.util.{Comparator, UUID}
import javax.swing.table._
import collection.mutable.ArrayBuffer
import org.renvano.visor.gui.common.table.VisorActionTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import java.io.File
import scala.io.Source
import org.renvano.grid.product.GridProductLicenseException
import org.renvano.visor.utils.VisorRunnable._
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorAnimationState, VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import scala.xml.Utility

/**
 * Model for license update table.
 */
private[license] class VisorLicenseUpdateTableModel(
    private[this] val licFile: File,
    private[this] val nids: Seq[UUID]
    ) extends AbstractTableModel with VisorActionTableModel {
    assert(licFile != null)
    assert(nids != null)
    assert(nids.nonEmpty)

    // Data holder of visible nodes table.
    private[this] val rows = ArrayBuffer.empty[VisorLicenseUpdateRow]

    // Find nodes to upload license.
    VisorGuiModel.cindy.nodes.sortBy(_.id.toString).foreach(n => if (nids.contains(n.id)) rows += VisorLicenseUpdateRow(n.id, n.ipCanonical))

    /** Name of the update thread. */
    @impl protected def threadName() = "update-license"

    /** Starts license upload. */
    @impl def start() {
        // Resolve host names.
        resolveHostNames()

        // Schedule update.
        pool.submit(toVisorRunnable(() => {
            // Read whole file into string.
            val licSrc = Source.fromFile(licFile.getAbsolutePath)

            val licTxt = try licSrc.mkString finally licSrc.close()

            rows.foreach(row => {
                val nid = row.nid

                VisorGuiModel.cindy.uploadLicenseAsync(nid,licTxt).listen(
                    (res: Either[GridProductLicenseException, UUID]) => res match {
                        case Right(licId) => eventQueue {
                            rows.filter(_.nid == nid).foreach(row => {
                                row.finish(success = true)

                                VisorLogger.fyi("License uploaded to node: " + VisorLogFormatter.nodeId(nid) +
                                    " with new ID: " + VisorLogFormatter.licenseId(licId) +
                                    " from " + VisorLogFormatter.file(licFile), nid)

                                okCnt.getAndIncrement()

                                // Update table.
                                notifyTableDataChanged()
                            })
                        }

                        case Left(licEx) => eventQueue {
                            rows.filter(_.nid == nid).foreach(row => {
                                row.finish(success = false)

                                row.errorText = if (licEx.shortMessage == null) licEx.getMessage
                                else licEx.shortMessage

                                val msg = "Failed to upload license to node: " + VisorLogFormatter.nodeId(nid) +
                                    " from " + VisorLogFormatter.file(licFile) +
                                    " reason: " + row.errorText

                                VisorLogger.omg(msg, licEx, nid, popup = Utility.escape(msg))

                                failCnt.getAndIncrement()
                            })

                            // Update table.
                            notifyTableDataChanged()
                        }
                    },
                    (ex: Exception) => eventQueue {
                        rows.filter(_.nid == nid).foreach(row => {
                            row.finish(success = false)

                            VisorLogger.omg("Failed to upload license to node: " + VisorLogFormatter.nodeId(nid) +
                                " from " + VisorLogFormatter.file(licFile), ex, nid)

                            failCnt.getAndIncrement()
                        })

                        // Update table.
                        notifyTableDataChanged()
                    })
            })
        }))
    }

    @impl def getColumnCount(): Int = 4

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val lic = rows(row)

        col match {
            case 0 => lic.nid
            case 1 => lic.ip
            case 2 => lic.hostName.getOrElse("Resolving...")
            case 3 => lic.status
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node ID"
            case 1 => "Node IP"
            case 2 => "Host Name"
            case 3 => "Status"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => xmlElementToString(<html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>)
            case 1 => xmlElementToString(<html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>)
            case 2 => xmlElementToString(<html><b>Host Name</b>{SORT_TOOLTIP_HTML}</html>)
            case 3 => xmlElementToString(<html><b>Update Status</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer
        case 1 => new VisorTextCellRenderer
        case 2 => new VisorTextCellRenderer
        case 3 => new VisorAnimatedCellRenderer
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorNodeId8CellRenderer.NODE_ID8_COMP
            case _ => None
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 120
            case 1 => 120
            case 2 => -120
            case 3 => 60
        }

    }

    private[this] def resolveHostNames() {
        for (i <- 0 until rows.size) {
            val ip = rows(i).ip

            spawn {
                val hostName = resolveHostName(ip)

                eventQueue {
                    rows(i).hostName = Some(hostName)

                    fireTableCellUpdated(i, 2)
                }
            }
        }
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).nid
}

private case class VisorLicenseUpdateRow(
    nid: UUID,
    ip: String
) {
    /** Update status. */
    @volatile var status: VisorAnimationState.Value = PENDING

    @volatile var errorText: String = null

    /** Resolved host name. */
    var hostName: Option[String] = None

    /**
     * @return `True` if license update for this node is done.
     */
    def done() = status != PENDING

    /**
     * Finishes node license update.
     *
     * @param success Success or failure flag.
     * @return `True` if node state was PENDING before and now changed.
     */
    def finish(success: Boolean): Boolean = {
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false
    }
}

/*
 * Uploads one license file to a chosen set of grid nodes and shows each node's progress as a table
 * row. The constructor keeps one row per currently known node whose ID is in nids. start()
 * launches host-name lookups, then reads the file on the pool and sends an asynchronous upload per
 * row. Each result callback hops to the Swing event queue before it touches rows, marks the
 * matching rows finished, logs the outcome, bumps okCnt or failCnt and refreshes the table. Nodes
 * in nids that the model does not currently list get no row and no upload.
 */
package org.renvano.visor.gui.dialogs.license

import org.renvano.grid.GridLicenseException
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import VisorAnimationState._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.utils.{VisorDebug, VisorRunnable}
import collection.mutable.ArrayBuffer
import java.util.UUID
import java.io.File
import java.util
import javax.swing._
import javax.swing.table._
import org.renvano.visor.gui.log.{VisorLogger, VisorLogFormatter}
import org.renvano.visor.gui.VisorGuiUtils
import scala.io.Source

/**
 * Update table model.
 */
private[license] class VisorLicenseUpdateTableModel(
    licFile: File,
    nids: Seq[UUID]) extends AbstractTableModel with VisorActionTableModel {
    // Preconditions: a license file and at least one target node ID are required.
    assert(licFile != null)
    assert(nids != null)
    assert(nids.nonEmpty)

    /**
     * Built once in the constructor and never resized afterwards, so row indexes stay stable for
     * the workers and the table.
     */
    private[this] var rows = ArrayBuffer.empty[VisorLicenseUpdateRow]

    // Initialize.
    VisorGuiModel.cindy.nodes().foreach(n => if (nids.contains(n.id)) rows += VisorLicenseUpdateRow(n.id, n.ipCanonical))

    /**
     * Resolve host names.
     */
    private[this] def resolveHostNames() {
        // Starts one SwingWorker per row. The index i and the ip are captured per iteration so
        // each worker's done() updates its own row and only column 2 (host name).
        for (i <- 0 until rows.size) {
            val ip = rows(i).ip

            new SwingWorker[String, Void]() {
                override protected def doInBackground: String = {
                    tryResolveHostName(ip)
                }

                override protected def done() {
                    // done() runs on the event thread, so hostName is written there; failed
                    // lookups already came back as "<n/a>" rather than an exception.
                    rows(i).hostName = Some(get)

                    fireTableCellUpdated(i, 2)
                }

                private def tryResolveHostName(ip: String): String = {
                    try
                        // The socket address only wraps the resolved address; getAddress takes it
                        // back out for the canonical name lookup.
                        new java.net.InetSocketAddress(java.net.InetAddress.getByName(ip), 1234).getAddress.getCanonicalHostName
                    catch {
                        case e: Exception =>
                            VisorDebug.printStackTrace(e)

                            "<n/a>"
                    }
                }
            }.execute()
        }
    }

    /**
     * Lookups and uploads run independently, so a row's status can finish before its host name
     * arrives.
     */
    @impl def start() {
        // Resolve host names before starting deployment.
        resolveHostNames()

        pool.submit(VisorRunnable.toVisorRunnable(() => {
            // The whole file is read into one string on the pool thread, once, and the same text
            // is sent to every node.
            val licSrc = Source.fromFile(licFile.getAbsolutePath)

            val licTxt = try licSrc.mkString finally licSrc.close()

            for (row <- rows) {
                val nid = row.nid

                // listen takes two callbacks: one for a completed Either result and one for an
                // exception raised during the upload.
                VisorGuiModel.cindy.uploadLicenseAsync(nid, licTxt).listen (
                    (res: Either[GridLicenseException, UUID]) => {
                        res match {
                            case Right(licId) =>
                                VisorGuiUtils.eventQueue(() => {
                                    // Rows are matched by node ID rather than by position, so
                                    // every row with this nid is updated.
                                    rows.filter(_.nid == nid).foreach(r => {
                                        r.finish(success = true)

                                        VisorLogger.fyi(
                                            "License uploaded to node: " + VisorLogFormatter.nodeId(nid) +
                                                " with new ID: " + VisorLogFormatter.licenseId(licId) +
                                                " from " + VisorLogFormatter.file(licFile), nid)

                                        okCnt.getAndIncrement

                                        notifyTableDataChanged()
                                    })
                                })

                            case Left(licEx) =>
                                VisorGuiUtils.eventQueue(() => {
                                    rows.filter(_.nid == nid).foreach(r => {
                                        r.finish(success = false)

                                        // Prefers the exception's short message for the status
                                        // text and falls back to getMessage when it is null.
                                        r.errorText = if (licEx.shortMessage() != null) licEx.shortMessage() else licEx.getMessage

                                        VisorLogger.omg("Failed to upload license to node: " + VisorLogFormatter.nodeId(nid) +
                                            " from " + VisorLogFormatter.file(licFile) + " reason: " + r.errorText, licEx, nid)

                                        failCnt.getAndIncrement
                                    })

                                    notifyTableDataChanged()
                                })
                        }
                    },
                    (ex: Exception) => {
                        // This failure path logs the exception but leaves errorText unset.
                        VisorGuiUtils.eventQueue(() => {
                            rows.filter(_.nid == nid).foreach(r => {
                                r.finish(success = false)

                                VisorLogger.omg("Failed to upload license to node: " + VisorLogFormatter.nodeId(nid) +
                                    " from " + VisorLogFormatter.file(licFile), ex, nid)

                                failCnt.getAndIncrement
                            })

                            notifyTableDataChanged()
                        })
                    }
                )
            }
        }))
    }

    @impl def getColumnCount: Int = 4

    @impl def getRowCount: Int = rows.size

    /**
     * Each row maps the column index to its own field.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = rows(row).value(col)

    @impl def getToolTipText(col: Int) =
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Host Name</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Update Status</b>" + SORT_TOOLTIP
        }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTextCellRenderer
            case 3 => new VisorAnimatedCellRenderer
        }

    /**
     * Only the node ID column gets a dedicated comparator; the other columns return None.
     */
    override def columnComparator(col: Int): Option[util.Comparator[_]] =
        if (col == 0) VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR else None

    override def getColumnName(col: Int) =
        col match {
            case 0 => "Node ID"
            case 1 => "Node IP"
            case 2 => "Host Name"
            case 3 => "Status"
        }

    override def columnWidth(col: Int) =
        col match {
            case 0 => 120 // Node Id8.
            case 1 => 120  // Node IP.
            case 2 => -120 // Host Name.
            case 3 => 60  // Status.
        }
}

/**
 * Row of license update table: node and its upload state.
 */
private case class VisorLicenseUpdateRow(nid: UUID, ip: String) {
    /**
     * Volatile and starting at PENDING; the only code that changes it is finish().
     */
    @volatile var status: VisorAnimationState.Value = PENDING

    @volatile var errorText: String = null

    /**
     * None until resolution finishes, which value() shows as "Resolving...".
     */
    var hostName: Option[String] = None

    def done(): Boolean = status != PENDING

    /**
     * Moves pending row to final state.
     *
     * @return `true` if row was pending.
     */
    def finish(success: Boolean): Boolean =
        // Example: finish(true) on a PENDING row sets SUCCESS and returns true; a later
        // finish(false) returns false and keeps SUCCESS.
        if (status == PENDING) {
            status = if (success) SUCCESS else FAILED

            true
        }
        else
            false

    def value(col: Int) =
        col match {
            case 0 => nid
            case 1 => ip
            case 2 => hostName.getOrElse("Resolving...")
            case 3 => status
        }
}

/*
 * Uploads a license file to a chosen set of grid nodes and shows each node's progress as a table.
 * At construction one row is built for each current node whose ID is in nids. start() resolves
 * host names in background SwingWorkers and submits one task to a single-thread pool; that task
 * reads the license text and calls uploadLicenseAsync for each row. Results arrive through future
 * listeners and are applied on the event queue, where Row.finish sets the status and the table is
 * refreshed. Column 3 passes the whole Row to a renderer that shows an animated icon while the
 * upload is pending and an OK or error icon afterwards.
 */
package org.renvano.visor.gui.dialogs.license

import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import java.io.File
import org.renvano.scalar.scalar._
import org.renvano.grid.{GridFuture, GridLicenseException}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorDebug._
import util.Random
import org.renvano.visor.gui.common.renderers.{VisorAnimatedCellRenderer, VisorNodeId8Renderer, VisorTextRenderer}
import org.renvano.visor.gui.common.table.VisorTableModel
import collection.mutable.ArrayBuffer
import java.util.UUID
import io.Source
import actors.threadpool.{Executors, AtomicInteger}
import java.net.{InetAddress, InetSocketAddress}
import org.renvano.visor.utils.VisorRunnable
import VisorRunnable.toVisorRunnable
import org.renvano.visor.gui.VisorGuiUtils
import javax.swing.{Icon, JTable, SwingWorker}
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}

/**
 * Creates a table model for the nodes in nids; nothing is uploaded until start() is called, and
 * stop() ends the pool.
 */
private[license] class VisorLicenseUpdateTableModel(licFile: File, nids: Seq[UUID]) extends AbstractTableModel with VisorTableModel {
    /**
     * With one thread, all uploads are issued in order from a single task, and stop() only needs
     * to interrupt that one worker.
     */
    private[this] val pool = Executors.newSingleThreadExecutor()
    private[this] var rows = ArrayBuffer.empty[Row]
    /**
     * Counts upload responses from future listeners, whether they succeed or fail, and is compared
     * with cnt to decide when to refresh the model.
     */
    private[this] val okCnt = new AtomicInteger()

    // Initial nodes.
    VisorGuiModel.cindy.nodes() foreach (n => {
        // An ID in nids that has no matching current node gets no row, so cnt can be smaller than
        // nids.size.
        if (nids.contains(n.id))
            rows += new Row(n.id, n.ipCanonical())
    })

    /**
     * The row count is fixed here, and getRowCount and the progress counters rely on rows never
     * growing later.
     */
    private[this] val cnt = rows.size

    /**
     * Resolve host names.
     */
    private[this] def resolveHostNames() {
        // Any lookup failure turns into "<n/a>", so the host name column does not stay at
        // "Resolving..." when a lookup throws.
        def tryResolveHostName(ip: String) = {
            try
                new InetSocketAddress(InetAddress.getByName(ip), 1234)
                    .getAddress
                    .getCanonicalHostName
            catch {
                case _: Throwable => "<n/a>"
            }
        }

        (0 until rows.size) foreach(i => {
            // The IP and index i are captured for each worker, so done() updates the right row and
            // column 2, the host name column.
            val ip = rows(i).ip

            // Avoid DNS lookups in the GUI thread.
            new SwingWorker[String, Void] {
                def doInBackground: String = tryResolveHostName(ip)

                // done() runs on the event dispatch thread, so hostName is only written there and
                // the cell update is fired safely.
                override def done() {
                    rows(i).hostName = Some(get())

                    fireTableCellUpdated(i, 2)
                }
            }.execute()
        })
    }

    /**
     * Starts uploading license to nodes.
     */
    def start() {
        // Try to resolve host name.
        resolveHostNames()

        // The whole loop runs inside one pool task, so start() returns at once and the GUI is not
        // blocked.
        pool.submit(toVisorRunnable({
            val licSrc = Source.fromFile(licFile.getAbsolutePath)

            // The license is read once before the loop and closed even if reading fails; this read
            // is outside the per-node try.
            val licTxt = try licSrc.mkString finally licSrc.close()

            for (row <- rows) {
                val nid = row.nid

                try {
                    val fut = VisorGuiModel.cindy.uploadLicenseAsync(nid, licTxt)

                    if (DEBUG_MODEL)
                        // In debug mode this adds a random pause of 0 to 2999 ms, because the
                        // absolute value of the remainder is below 3000.
                        Thread.sleep((new Random().nextLong() % 3000).abs)

                    // A null future counts as a failure: the row is finished as FAILED and logged
                    // on the event queue.
                    if (fut == null) {
                        VisorGuiUtils.eventQueue {
                            rows.filter(_.nid == nid).foreach(row => {
                                row.finish(success = false)

                                VisorLogger.omg("Failed to upload license to node: " +
                                    VisorLogFormatter.nodeId(nid) + " from " + VisorLogFormatter.file(licFile), evtNodeId = nid)
                            })

                            fireTableDataChanged()
                        }
                    }
                    else {
                        fut.listenAsync(toInClosure((_: GridFuture[(UUID, GridLicenseException)]) => {
                            // In the result pair, the first element is the new license ID, where
                            // null means failure, and the second is the exception.
                            val res = fut.get.asInstanceOf[(UUID, GridLicenseException)]

                            val newID = res._1

                            VisorGuiUtils.eventQueue {
                                rows.filter(_.nid == nid).foreach(row => {
                                    // finish changes only PENDING rows, so a second result for the
                                    // same node cannot overwrite the first.
                                    row.finish(success = newID != null)

                                    if (newID == null) {
                                        // If there is no short message, the full exception is
                                        // logged. Otherwise the message becomes errorText, which
                                        // the status column shows.
                                        if (res._2.shortMessage == null)
                                            VisorLogger.omg("Failed to upload license to node: " +
                                                VisorLogFormatter.nodeId(nid) + " from " +
                                                VisorLogFormatter.file(licFile), res._2, nid)
                                        else {
                                            row.errorText = res._2.shortMessage

                                            VisorLogger.omg("Failed to upload license to node: " +
                                                VisorLogFormatter.nodeId(nid) + " from " +
                                                VisorLogFormatter.file(licFile) + " reason: " +
                                                row.errorText, res._2, nid)
                                        }
                                    }
                                    else
                                        VisorLogger.fyi("License uploaded to node: " + VisorLogFormatter.nodeId(nid) +
                                            " with new ID: " + VisorLogFormatter.licenseId(newID) +
                                            " from " + VisorLogFormatter.file(licFile), nid)
                                })

                                // For example, with 3 rows the third callback makes okCount equal
                                // to 3, and the model is refreshed once.
                                okCnt.getAndIncrement

                                if (okCount == cnt)
                                    VisorGuiModel.cindy.refreshNow()

                                fireTableDataChanged()
                            }
                        }))
                    }

                }
                catch {
                    // A failure for one node is logged and the loop moves on, so the other nodes
                    // still get the upload.
                    case e: Throwable =>
                        VisorLogger.omg("Failed to upload license to node: " +
                            VisorLogFormatter.nodeId(nid) + " from " + VisorLogFormatter.file(licFile), e, nid)
                }
            }
        }))
    }

    /**
     * Stops uploading license to nodes.
     */
    def stop() {
        // Interrupts the pool's worker and rejects any new tasks.
        pool.shutdownNow()
    }

    /**
     * @return Total count.
     */
    def totalCount() = cnt

    /**
     * @return Count of nodes that responded.
     */
    def okCount() = okCnt.get()

    /**
     * @return Pending count.
     */
    def pendingCount() = cnt - okCnt.get()

    @impl def isColumnDraggable(col: Int) = true

    @impl def isColumnSortable(col: Int) = true

    @impl def getColumnCount() = 4

    @impl def getRowCount(): Int = cnt

    @impl def getValueAt(row: Int, col: Int): AnyRef =
        // Returning the Row itself lets the status renderer read both status and errorText.
        if (col == 3) // Special handling for status column: return bean.
            rows(row).asInstanceOf[AnyRef]
        else
            rows(row).value(col).asInstanceOf[AnyRef]

    @impl def getToolTipText(col: Int) = {
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Host Name</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Update Status</b>" + SORT_TOOLTIP
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8Renderer
        case 1 => new VisorTextRenderer
        case 2 => new VisorTextRenderer
        // The text for a failed row is its error text when there is one; otherwise it is the
        // status name.
        case 3 => new VisorLicenseUpdateRenderer((d: AnyRef) => {
            val row = d.asInstanceOf[Row]

            if (row.status == VisorLicenseUpdateStatus.FAILED && row.errorText != null)
                row.errorText
            else
                row.status.toString
        })
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Node ID"
        case 1 => "Node IP"
        case 2 => "Host Name"
        case 3 => "Status"
    }

    override def columnWidth(col: Int): Int = col match {
        case 0 => 120
        case 1 => 120
        case 2 => -120
        case 3 => 60
    }
}

/**
 * Holds the mutable upload state for one node; as a case class, equality depends only on nid and
 * ip.
 */
private[license] case class Row(
    nid: UUID,
    ip: String
) {
    /**
     * Marked volatile because it is read by the renderer and written on the event queue.
     */
    @volatile var status: VisorLicenseUpdateStatus.VisorLicenseUpdateStatus = VisorLicenseUpdateStatus.PENDING

    @volatile var errorText: String = null

    var hostName: Option[String] = None

    def done(): Boolean = status != VisorLicenseUpdateStatus.PENDING

    /**
     * Moves the row out of PENDING exactly once. For example, finish(true) on a pending row sets
     * SUCCESS and returns true, and any later call returns false.
     */
    def finish(success: Boolean): Boolean = {
        if (status == VisorLicenseUpdateStatus.PENDING) {
            status = if (success) VisorLicenseUpdateStatus.SUCCESS else VisorLicenseUpdateStatus.FAILED

            true
        }
        else
            false
    }

    def value(col: Int) = col match {
        case 0 => nid
        case 1 => ip
        // Shows "Resolving..." until the host-name worker stores a result.
        case 2 => hostName.getOrElse("Resolving...")
        case 3 => status
    }
}

/**
 * Renders license update status icon.
 */
private[license] class VisorLicenseUpdateRenderer(
    tipMk: AnyRef => String = (o: AnyRef) => o.toString,
    tipPrefix: AnyRef => String = null
) extends VisorAnimatedCellRenderer(tipMk, tipPrefix) {
    /**
     * The icon depends only on the row's status; while the row is pending, the animated icon keeps
     * the cell visibly active.
     */
    @impl def icon(d: AnyRef, tbl: JTable, row: Int, col: Int): Icon = d.asInstanceOf[Row].status match {
        case VisorLicenseUpdateStatus.PENDING => animatedIcon(tbl, row, col)
        case VisorLicenseUpdateStatus.SUCCESS => icon(row, col, VisorAnimatedCellRenderer.OK_ICO)
        case VisorLicenseUpdateStatus.FAILED => icon(row, col, VisorAnimatedCellRenderer.ERR_ICO)
    }
}

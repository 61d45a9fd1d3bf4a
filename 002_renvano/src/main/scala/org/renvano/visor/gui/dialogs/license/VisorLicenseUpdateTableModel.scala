/*
 * Uploads the text of one license file to selected grid nodes and shows each node's progress as
 * rows of a Swing table. The constructor builds one Row per node in cindy.nodes whose id is in
 * nids, and cnt freezes that row count. start() launches host-name lookups, then queues one task
 * on a single-thread pool that reads the file once and calls uploadLicenseAsync for each row in
 * turn. Upload results arrive through future listeners and are applied on the event queue, where
 * the row is finished, the outcome is logged and okCnt is bumped. stop() shuts the pool down with
 * shutdownNow.
 */
package org.renvano.visor.gui.dialogs.license

import org.renvano.grid._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorTableModel
import java.util.UUID
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorGuiModel._
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.visor.gui.common.renderers._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.{VisorRunnable, VisorDebug}
import VisorDebug._
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import java.io.File
import scala.io.Source
import java.net.{InetSocketAddress, InetAddress}
import collection.mutable.ArrayBuffer
import javax.swing.SwingWorker
import VisorAnimationState._
import VisorLogFormatter._
import org.renvano.scalar.scalar._
import scala.util.Random
import scala.actors.threadpool.{Executors, AtomicInteger}

/**
 * License update table model.
 */
private[license] class VisorLicenseUpdateTableModel(
    licFile: File,
    nids: Seq[UUID]) extends AbstractTableModel with VisorTableModel {
    /**
     * Single threaded executor.
     */
    private[this] val pool = Executors.newSingleThreadExecutor()

    /** Data buffer. */
    private[this] var rows = ArrayBuffer.empty[Row]

    /** Count of nodes with finished upload. */
    private[this] val okCnt = new AtomicInteger()

    // Initialize table data.
    cindy.nodes.foreach(n => {
        // Rows follow the order of cindy.nodes, not of nids, and a node gets at most one row even
        // if its id repeats in nids.
        if (nids.contains(n.id)) {
            // Add new row.
            rows += new Row(n.id, n.ipCanonical)
        }
    })

    /** Total count. */
    private[this] val cnt = rows.size

    /**
     * Starts task execution.
     */
    def start() {
        // Lookups run on SwingWorker threads, so the host-name column fills in alongside the
        // uploads rather than delaying them.
        resolveHostNames()

        pool.submit(VisorRunnable.toVisorRunnable {
            // The file is read once and the same text goes to every node; the finally closes the
            // source even if mkString throws.
            val licSrc = Source.fromFile(licFile.getAbsolutePath)

            val licTxt = try licSrc.mkString finally licSrc.close()

            // Update licenses in sequence.
            rows.foreach(row => {
                // The id is captured so the event-queue closures find the row by id rather than
                // relying on loop state.
                val nid = row.nid

                try {
                    // The loop does not wait on the returned future; it moves to the next row once
                    // this call returns.
                    val fut = cindy.uploadLicenseAsync(nid, licTxt)

                    if (DEBUG_MODEL) {
                        val rnd = new Random()

                        // nextLong % 3000 lies between -2999 and 2999, so abs gives a delay of 0
                        // to 2999 ms; the delay runs only when DEBUG_MODEL is set.
                        Thread.sleep((rnd.nextLong() % 3000).abs)
                    }

                    // Update GUI model in EDT.
                    if (fut == null)
                        // A null future marks the row failed and logs it; okCnt is not incremented
                        // on this path.
                        VisorGuiUtils.eventQueue {
                            rows.filter(row => row.nid == nid).foreach(row => {
                                row.finish(false)

                                VisorLogger.omg("Failed to upload license to node: " +
                                    nodeId(nid) + " from " + file(licFile), nid = nid)
                            })

                            fireTableDataChanged()
                        }
                    else {
                        // The listener may fire on another thread, so all row and table changes
                        // are posted to the event queue; a null first element of the result means
                        // the upload failed, with the exception in the second element.
                        fut.listenAsync((f: GridFuture[(UUID, GridLicenseException)]) => {
                            val res = fut.get()

                            val newID = res._1

                            VisorGuiUtils.eventQueue {
                                rows.filter(row => row.nid == nid).foreach(row => {
                                    row.finish(newID != null)

                                    if (newID != null)
                                        VisorLogger.fyi("License uploaded to node: " +
                                            nodeId(nid) + " with new ID: " +
                                            VisorLogFormatter.licenseId(newID) + " from " +
                                            file(licFile), nid = nid)
                                    else {
                                        // Without a short message the full exception is logged;
                                        // with one, it is stored in errorText so the status cell
                                        // can show it.
                                        if (res._2.shortMessage == null)
                                            VisorLogger.omg("Failed to upload license to node: " +
                                                nodeId(nid) + " from " + file(licFile), res._2, nid = nid)
                                        else {
                                            row.errorText = res._2.shortMessage

                                            VisorLogger.omg("Failed to upload license to node: " +
                                                nodeId(nid) + " from " + file(licFile) + " reason: " +
                                                row.errorText, res._2, nid = nid)
                                        }
                                    }
                                })

                                // Counts every listener callback, success or failure, so with 3
                                // rows whose futures all complete, okCount reaches 3 == cnt and
                                // refreshNow runs once.
                                okCnt.getAndIncrement()

                                if (okCount == cnt)
                                    cindy.refreshNow()

                                fireTableDataChanged()
                            }
                        })
                    }
                }
                catch {
                    // Errors thrown while issuing an upload are only logged; the row stays
                    // unfinished and okCnt is not incremented, so okCount cannot then reach cnt.
                    case e: Throwable =>
                        VisorLogger.omg("Failed to upload license to node: " +
                            nodeId(nid) + " from " + file(licFile), e, nid = nid)
                }
            })
        })
    }

    /**
     * Stops task execution.
     */
    def stop() {
        // shutdownNow interrupts the running loop, including a debug sleep, and drops the queued
        // task if it has not started; listeners already attached may still fire.
        pool.shutdownNow()
    }

    /**
     * @return Total count.
     */
    def totalCount() = cnt

    /**
     * @return Update OK count.
     */
    def okCount() = okCnt.get()

    /**
     * @return Pending count.
     */
    def pendingCount() = cnt - okCnt.get()

    @impl def isColumnDraggable(col: Int) = true
    @impl def isColumnSortable(col: Int) = true

    /**
     * Returns the number of columns in the model.
     *
     * @return The number of columns in the model.
     */
    @impl def getColumnCount() = 4

    /**
     * Returns the number of rows in the model.
     *
     * @return the number of rows in the model.
     */
    @impl def getRowCount() = cnt

    /**
     * Returns the value for the cell at `col` and `row`.
     */
    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        // Columns 0 to 2 read plain values from the row; column 3 returns the Row itself so the
        // renderer can read both status and errorText.
        if (col != 3)
            rows(row).value(col).asInstanceOf[AnyRef]
        else
            rows(row)
    }

    /**
     * Returns tooltips for table header.
     */
    @impl def getToolTipText(col: Int) = {
        // There is no default case, so a column outside 0 to 3 throws a MatchError; the same holds
        // for the renderer, name and width matches below.
        col match {
            case 0 => "<html><b>Node ID8</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Primary IP Address Of Node</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Host Name</b>" + SORT_TOOLTIP
            case 3 => "<html><b>Update Status</b>" + SORT_TOOLTIP
        }
    }

    /**
     * Gets grid table column renderer.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer
            case 1 => new VisorTextCellRenderer
            case 2 => new VisorTextCellRenderer
            // The first function supplies the status that drives the animation; the text function
            // shows errorText only for FAILED rows that have one, otherwise the status name.
            case 3 => new VisorAnimatedCellRenderer(
                (value: AnyRef) => {
                    value.asInstanceOf[Row].status
                },
                textFun = (value: AnyRef) => {
                    val row = value.asInstanceOf[Row]

                    if (row.status == FAILED && row.errorText != null) row.errorText else row.status.toString
                }
            )
        }
    }

    /**
     * Gets grid table column name.
     *
     * @return Column.
     */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID"
            case 1 => "Node IP"
            case 2 => "Host Name"
            case 3 => "Status"
        }
    }

    /**
     * Gets grid table column width.
     *
     * @return Column width.
     */
    override def columnWidth(col: Int) = {
        col match {
            case 0 => 120
            case 1 => 120
            case 2 => -120
            case 3 => 60
        }
    }

    /**
     * Tries to resolve host names in background.
     */
    private[this] def resolveHostNames() {
        // The index i is captured per iteration so each worker's done() updates its own row and
        // cell (i, 2).
        for (i <- 0 until rows.size) {
            val row = rows(i)
            val ip = row.ip

            new SwingWorker[String, Void] {
                /**
                 * Tries to resolve host name in background.
                 */
                protected def doInBackground: String = {
                    def tryResolveHostName(ip: String): String = {
                        try {
                            val ia = InetAddress.getByName(ip)

                            // The address is wrapped in an InetSocketAddress, and its
                            // getCanonicalHostName result becomes the host name; any Exception is
                            // printed and replaced by "<n/a>".
                            new InetSocketAddress(ia, 1234).getAddress.getCanonicalHostName
                        }
                        catch {
                            case e: Exception =>
                                printStackTrace(e)

                                "<n/a>"
                        }
                    }

                    tryResolveHostName(ip)
                }

                /**
                 * Sets host name into table in done callback.
                 */
                override def done() {
                    // done() runs on the event thread; since doInBackground catches Exception
                    // itself, get normally returns either a name or "<n/a>".
                    rows(i).hostName = Some(get)

                    fireTableCellUpdated(i, 2)
                }
            }.execute()
        }
    }
}

package org.renvano.visor.gui.nodes

import java.awt.EventQueue
import java.util.{Comparator, UUID}

import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import scala.xml.Elem

/**
 * ==Overview==
 * Data model for nodes table.
 *
 * ==Usage==
 * Create a model with set of nodes and optional "interesting" cache. If cache is not provided model
 * will not contain information about cache size.
 *
 * @param nodes Sequence of nodes to show in table.
 * @param cacheName Optional name of "interesting" cache.
 */
class VisorSelectCacheNodeTableModel(
    nodes: Seq[VisorNode],
    cacheName: Option[String]
)
    extends AbstractTableModel with VisorTableModel {
    // Initialize.
    private val cacheExists = cacheName.nonEmpty

    private final val rows = nodes.map(node => {
        val (size, nearSize) =
            cacheName match {
                case Some(name) =>
                    VisorGuiModel.cindy.cacheLastMetrics match {
                        case Some((_, nodeCompactMetrics)) =>
                            nodeCompactMetrics.get(node.id) match {
                                case Some(metrics) =>
                                    metrics.find(_.name == name) match {
                                        case Some(cache) =>
                                            (cache.offHeapPrimaryEntriesCount, cache.nearSize)

                                        case None => (-1L, -1)
                                    }

                                case None => (-1L, -1)
                            }

                        case _ => (-1L, -1)
                    }

                case _ => (-1L, -1)
            }

        if (VisorGuiModel.cindy.hasCacheMetrics)
            VisorSelectCacheNodeRow(
                node,
                size,
                nearSize,
                0,
                0,
                new VisorNodeOS(node.os, node.host.osName)
            )
        else
            VisorSelectCacheNodeRow(
                node,
                -1,
                nearSize,
                0,
                0,
                new VisorNodeOS(node.os, node.host.osName)
            )
    }).sortBy(_.n.id.toString)

    /** @inheritdoc */
    def getColumnCount = if (cacheExists) 7 else 5

    /** @inheritdoc */
    def getRowCount = rows.length

    /** @inheritdoc */
    override def valueAt(row: Int, col: Int): Any = {
        val row2 = rows(row)

        val node = row2.n

        col match {
            case 0 => node.id
            case c =>
                // Without cache the size columns are not shown.
                (if (cacheExists) c else c + 2) match {
                    case 1 => row2.size
                    case 2 => row2.nearSize
                    case 3 => node.ipCanonical
                    case 4 => node
                    case 5 => node.startTime
                    case 6 => row2.os
                }
        }
    }

    /** @inheritdoc */
    override def selectionKeyAt(actualRow: Int): UUID =
        rows(actualRow).n.id

    /** @inheritdoc */
    override def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 =>
                <html><b>Node ID8</b>{SORT_TOOLTIP_HTML}</html>

            case c =>
                (if (cacheExists) c else c + 2) match {
                    case 1 =>
                        <html><b>Primary Keys Count On Node</b>{SORT_TOOLTIP_HTML}</html>

                    case 2 =>
                        <html><b>Near Cache Keys Count On Node</b>{SORT_TOOLTIP_HTML}</html>

                    case 3 =>
                        <html><b>Primary IP Address Of Node</b>{SORT_TOOLTIP_HTML}</html>

                    case 4 =>
                        <html><b>Node Version</b>{SORT_TOOLTIP_HTML}</html>

                    case 5 =>
                        <html><b>Timestamp Of Node Start</b>{SORT_TOOLTIP_HTML}</html>

                    case 6 =>
                        <html><b>OS Information For Node's Host</b>{SORT_TOOLTIP_HTML}</html>
                }
        }
    }

    /** @inheritdoc */
    override def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer

            case c =>
                (if (cacheExists) c else c + 2) match {
                    case 1 =>
                        VisorNumberCellRenderer(<html><b>Entries</b> => %s</html>, BIG_NUMBER_POSITIVE)

                    case 2 =>
                        VisorNumberCellRenderer(<html><b>Near Entries</b> => %s</html>, BIG_NUMBER_POSITIVE)

                    case 3 =>
                        new VisorTextCellRenderer(showTooltip = false)

                    case 4 =>
                        VisorNodeVersionCellRenderer()

                    case 5 =>
                        new VisorTimeStampCellRenderer(<html><b>Node Started</b> => %s</html>)

                    case 6 =>
                        new VisorOSInfoCellRenderer
                }
        }
    }

    /** @inheritdoc */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorComparator.NODE_ID8_COMP

            case c =>
                (if (cacheExists) c else c + 2) match {
                    case 4 => VisorComparator.NODE_VER_COMPARATOR
                    case 6 => VisorComparator.OS_COMPARATOR

                    case _ => None
                }
        }
    }

    /** @inheritdoc */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Node ID8"
            case c =>
                (if (cacheExists) c else c + 2) match {
                    case 1 => "Entries"
                    case 2 => "Near Entries"
                    case 3 => "Node IP"
                    case 4 => "Version"
                    case 5 => "Start Time"
                    case 6 => "OS Information"
                }
        }
    }

    /** @inheritdoc */
    override def columnWidth(col: Int): Double = {
        if (cacheExists) {
            col match {
                case 0 => 12
                case 1 => 10
                case 2 => 15
                case 3 => 15
                case 4 => 15
                case 5 => 15
                case 6 => 18
            }
        }
        else {
            col match {
                case 0 => 20
                case 1 => 20
                case 2 => 20
                case 3 => 20
                case 4 => 20
            }
        }
    }

    /**
     * Gets ID of selected node.
     */
    def selectedId(): UUID = {
        assert(EventQueue.isDispatchThread)

        sortableTable.getSelectedRows.headOption match {
            case Some(row) => getValueAt(actualRowAt(row), 0).asInstanceOf[UUID]
            case None => if (getRowCount > 0) getValueAt(actualRowAt(0), 0).asInstanceOf[UUID] else null
        }
    }
}

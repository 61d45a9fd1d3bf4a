package org.renvano.visor.gui.tabs.node

import java.awt.Window
import java.util.Collection

import javax.swing.table.TableCellRenderer
import org.apache.ignite.internal.util.scala.impl
import org.renvano.grid.internal.visor.interop.dotnet.VisorInteropDotNetPortableTypeConfiguration
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.common.renderers.{VisorNodeConfigCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterRange

import scala.collection.JavaConversions._

/**
  * Interop binary configurations dialog.
  *
  * @param win Parent window.
  */
class VisorInteropPortableTypeConfigurationsDialog(private[this] val win: Window)
    extends VisorValueDialog[Collection[VisorInteropDotNetPortableTypeConfiguration]](
        win,
        "Interop Binary Type Configurations",
        "Configurations",
        <html>
            Dynamically <b>Filter</b> Table By <b>Type Name</b> Or <b>Assembly Name</b> Or <b>Name Mapper</b> Or
            <b>ID Mapper</b> Or <b>Serializer</b> Or <b>Affinity Key Field Name</b>
        </html>,
        new VisorInteropPortableTypeConfigurationsTableModel
    ) {
    notResizable(1100, 650)
}

/**
  * Interop PortableTypeConfigurations table model.
  */
class VisorInteropPortableTypeConfigurationsTableModel
    extends VisorValueTableModel[Collection[VisorInteropDotNetPortableTypeConfiguration]] {
    /** Renderer used to convert values to text for filtering. */
    private[this] val TEXT_RENDERER = new VisorTextCellRenderer

    /** Table rows. */
    private[this] var rows: Seq[VisorInteropDotNetPortableTypeConfiguration] = Seq.empty

    /**
      * @param col Column index.
      */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 6 | 7 => new VisorNodeConfigCellRenderer // Metadata enabled and keep deserialized.
        case _ => new VisorTextCellRenderer(2, highlight = filterRange(_, col)) // Text columns.
    }

    @impl def selectionKeyAt(row: Int): Any = {
        rows(row)
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.typeName
            case 1 => r.assemblyName
            case 2 => r.nameMapper
            case 3 => r.idMapper
            case 4 => r.serializer
            case 5 => r.affinityKeyFieldName
            case 6 => r.metadataEnabled
            case 7 => r.keepDeserialized
        }
    }

    @impl def getToolTipTextXml(col: Int) = col match {
            case 0 => <html><b>Type Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Assembly Name</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Name Mapper</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Id Mapper</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>Serializer</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html><b>Affinity Key Field Name</b>{SORT_TOOLTIP_HTML}</html>
            case 6 => <html><b>Metadata Enabled</b>{SORT_TOOLTIP_HTML}</html>
            case 7 => <html><b>Keep Deserialized</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    @impl def getColumnCount(): Int = {
        8
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Type Name"
            case 1 => "Assembly Name"
            case 2 => "Name Mapper"
            case 3 => "Id Mapper"
            case 4 => "Serializer"
            case 5 => "Affinity Key Field Name"
            case 6 => "Metadata Enabled"
            case 7 => "Keep Deserialized"
        }
    }

    @impl def updateModel(values: Collection[VisorInteropDotNetPortableTypeConfiguration]): Unit = {
        VisorGuiUtils.eventQueue {
            rows = values.toSeq

            notifyTableDataChanged()
        }
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        val r = rows(row)

        Array(
            findFirstInString(TEXT_RENDERER.toString(r.typeName)),
            findFirstInString(TEXT_RENDERER.toString(r.assemblyName)),
            findFirstInString(TEXT_RENDERER.toString(r.nameMapper)),
            findFirstInString(TEXT_RENDERER.toString(r.idMapper)),
            findFirstInString(TEXT_RENDERER.toString(r.serializer)),
            findFirstInString(TEXT_RENDERER.toString(r.affinityKeyFieldName))
        )
    }

    @impl protected def textToFilter(row: Int): String = ""
}

package org.renvano.visor.gui.tabs.node

import java.awt.Window
import javax.swing.ImageIcon
import javax.swing.table._

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.node.VisorBinaryTypeConfiguration
import org.renvano.visor.gui.common.dialogs._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.plaf.VisorTheme

import java.util.Collection

class VisorBinaryTypeDialog(win: Window, objFullName: String) extends VisorValueDialog[Collection[VisorBinaryTypeConfiguration]](
        win,
        objFullName,
        "Types",
        <html>
            Dynamically <b>Filter</b> Table By <b>Type Name</b> Or <b>ID Mapper</b> Or <b>Name Mapper</b> Or <b>Serializer</b>
        </html>,
        new VisorBinaryTypeTableModel) {
    notResizable(800, 600)
}

class VisorBinaryTypeTableModel extends VisorValueTableModel[Collection[VisorBinaryTypeConfiguration]] {
    private[this] var rows: Seq[VisorBinaryTypeConfiguration] = Seq.empty

    @impl def getColumnCount() = 5

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Type Name"
            case 1 => "ID Mapper"
            case 2 => "Name Mapper"
            case 3 => "Serializer"
            case 4 => "Enum"
        }
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.getTypeName
            case 1 => r.getIdMapper
            case 2 => r.getNameMapper
            case 3 => r.getSerializer
            case 4 => r.isEnum
        }
    }

    @impl def getToolTipTextXml(col: Int) =
        col match {
            case 0 =>
                <html><b>Type Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 =>
                <html><b>Maps Given From BinaryNameMapper Type And Filed Name To ID That Will Be Used By Ignite In Internals</b>{SORT_TOOLTIP_HTML}</html>
            case 2 =>
                <html><b>Maps Type/Class And Field Names To Different Names</b>{SORT_TOOLTIP_HTML}</html>
            case 3 =>
                <html><b>Class With Custom Serialization Logic For Binary Object</b>{SORT_TOOLTIP_HTML}</html>
            case 4 =>
                <html><b>Flag Indicating That This Type Is The Enum</b>{SORT_TOOLTIP_HTML}</html>
        }

    override def columnWidth(col: Int) = {
        col match {
            case 4 => 12.0
            case _ => 23.0
        }
    }

    // Icon for the enum flag column.
    private def iconMk(data: Any): ImageIcon =
        if (data.asInstanceOf[Boolean]) VisorTheme.SUCCESS_ICON else VisorTheme.FAILED_ICON

    private def tipMk(data: Any) =
        if (data.asInstanceOf[Boolean]) "Yes" else "No"

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 4 => new VisorIconCellRenderer[AnyRef](
                <html><b>Enum</b> => %s</html>,
                iconMk,
                tipMk,
                tipMk
            )
            case _ => new VisorTextCellRenderer(2, filter = filterRange(_, col))
        }
    }

    @impl def selectionKeyAt(row: Int): Any = rows(row).getTypeName

    @impl def unfilteredRowCount = rows.size

    @impl def updateModel(values: Collection[VisorBinaryTypeConfiguration]) {
        org.renvano.visor.gui.VisorGuiUtils.eventQueue{
            import scala.collection.JavaConversions._
            rows = values.toSeq

            notifyTableDataChanged()
        }
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        val r = rows(row)

        Array(
            findFirstInString(r.getTypeName),
            findFirstInString(r.getIdMapper),
            findFirstInString(r.getNameMapper),
            findFirstInString(r.getSerializer)
        )
    }

    @impl protected def textToFilter(row: Int) = ""
}

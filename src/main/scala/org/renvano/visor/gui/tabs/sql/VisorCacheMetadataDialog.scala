package org.renvano.visor.gui.tabs.sql

import java.awt.Window
import javax.swing._
import javax.swing.table._

import org.renvano.grid.kernal.processors.cache.query.{GridCacheSqlIndexMetadata, GridCacheSqlMetadata}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.VisorModelUtils
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.VisorGuiUtils

import VisorGuiUtils._
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.JavaConversions._

/**
 * Dialog to show type metadata.
 */
final private class VisorCacheMetadataDialog(
    meta: GridCacheSqlMetadata,
    win: Window
) extends VisorDialog(win) {
    /** Chosen query. */
    private[this] var selection: Option[String] = None

    closeAct.setTooltip(<html><b>Closes</b> Cache Metadata Dialog</html>)

    /** Types table model. */
    private[this] val typesMdl = new VisorCacheMetadataTypesTableModel(meta)

    /** Types table. */
    private[this] val typesTbl = new VisorTable(typesMdl)

    /** Types panel with overlay support. */
    private[this] val typesOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(typesTbl),
        "No Types",
        "Where any types?"
    )

    typesMdl.setOverlay(typesOvrMsg)

    /** Fields table model. */
    private[this] val fieldsMdl = new VisorCacheMetadataFieldsTableModel(meta)

    /** Fields table. */
    private[this] val fieldsTbl = VisorTable(fieldsMdl)

    /** Fields panel with overlay support. */
    private[this] val fieldsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(fieldsTbl),
        "No Fields",
        "Selected type has no fields."
    )

    fieldsMdl.setOverlay(fieldsOvrMsg)

    /** Indexes table model. */
    private[this] val indexesMdl = new VisorCacheMetadataIndexesTableModel(meta)

    /** Indexes table. */
    private[this] val indexesTbl = VisorTable(indexesMdl)

    /** Indexes panel with overlay support. */
    private[this] val indexesOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(indexesTbl),
        "No Indexes",
        "Selected type has no indexes."
    )

    indexesMdl.setOverlay(indexesOvrMsg)

    /** Label to show number of types. */
    private[this] val typesLb = VisorNumberLabel(
        "Types:",
        <html><b>Total Number</b> Of Types Showing => %s</html>,
        typesTbl.getRowCount
    )

    /** Label to show number of fields. */
    private[this] val fieldsLb = VisorNumberLabel(
        "Fields:",
        <html><b>Total Number</b> Of Fields Showing For Selected Type => %s</html>,
        0
    )

    /** Label to show number of selected fields. */
    private[this] val fieldsSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Fields => %s</html>
    )

    /** Label to show number of indexes. */
    private[this] val indexesLb = VisorNumberLabel(
        "Indexes:",
        <html><b>Total Number</b> Of Indexes Showing For Selected Type => %s</html>,
        0
    )

    /** Label to show number of selected indexes. */
    private[this] val indexesSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Indexes => %s</html>
    )

    /** Generated query field. */
    private[this] val sqlQryTf = new VisorTextField()

    /** Action to use generated query. */
    private[this] val chooseAct = VisorAction(
        name = "Use Query",
        icon = "navigate_check",
        tooltip = <html><b>Use</b> Generated Query</html>,
        body = _ => {
            selection = Some(sqlQryTf.getText)

            close()
        }
    )

    /**
     * Updates fields, indexes and generated query for selected type.
     */
    private[this] def onTypeSelected() {
        val selRow = typesTbl.getSelectedRow

        if (selRow >= 0) {
            val selType = typesMdl.typeAt(selRow)

            // Update fields.
            fieldsMdl.update(selType)
            fieldsLb.setNumber(fieldsMdl.getRowCount)
            fieldsSelLb.setSelected(0)

            // Update indexes.
            indexesMdl.update(selType)
            indexesLb.setNumber(indexesMdl.getRowCount)

            sqlQryTf.setText(s"SELECT * FROM $selType")
        }
    }

    typesTbl.setDoubleClickAndEnterActions(chooseAct)

    // Types currently are readonly.
    typesTbl.addPopup(Some(Seq(typesTbl.copyRowsAction, typesTbl.exportAction)))

    typesTbl.singleSelection()

    typesTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting)
            onTypeSelected()
    })

    fieldsTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting && typesTbl.getSelectedRow >= 0) {
            val typeSel = typesMdl.getValueAt(typesTbl.getActualRowAt(typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

            val selCnt = fieldsTbl.getSelectedRowCount

            fieldsSelLb.setSelected(selCnt)

            val fields = if (selCnt == 0) "*" else fieldsTbl.getSelectedRows.map(fieldsMdl.fieldAt).mkString(", ")

            sqlQryTf.setText(s"SELECT $fields FROM $typeSel")
        }
    })

    indexesTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting)
            indexesSelLb.setSelected(indexesTbl.getSelectedRowCount)
    })

    /**
     * Shows dialog and waits for query choice.
     *
     * @return Chosen query or `None` if dialog was closed.
     */
    def showAndChooseQuery(): Option[String] = {
        selection = None
        centerShow()

        selection
    }

    val typePane = new JTabbedPane(SwingConstants.BOTTOM) with VisorTabbedNoBorders

    typePane.add("Fields",

        // Fields tab.
        VisorMigLayoutHelper(new JPanel(), "ins 0,wrap", "[]15[]push[]5[]15[]5[]", "[][fill,grow]")
            .add(fieldsLb)
            .add(fieldsSelLb)
            .add(VisorButton(fieldsTbl.selectAllAction))
            .add(VisorButton(fieldsTbl.selectNoneAction))
            .add(VisorButton(fieldsTbl.copyRowsAction))
            .add(VisorButton(fieldsTbl.exportAction))
            .add(fieldsOvrMsg.layered, "spanx, growx")
            .container)

    typePane.add("Indexes",

        // Indexes tab.
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[]push[]5[]15[]5[]", "[][fill,grow]")
            .add(indexesLb)
            .add(indexesSelLb)
            .add(VisorButton(indexesTbl.selectAllAction))
            .add(VisorButton(indexesTbl.selectNoneAction))
            .add(VisorButton(indexesTbl.copyRowsAction))
            .add(VisorButton(indexesTbl.exportAction))
            .add(indexesOvrMsg.layered, "spanx, growx")
            .container)

    typePane.setBorder(null)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[250,fill]10[fill,grow]", "[fill,grow]10[][]10[]")
        .add(
            new VisorDialogBanner(
                "tag",
                "Cache Metadata",
                s"Explore Metadata For Cache: {${VisorModelUtils.escapeName(meta.cacheName)}:b}"
            ),
            "north"
        )
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]push[]5[]")
            .add(typesLb)
            .add(VisorButton(typesTbl.copyRowsAction))
            .add(VisorButton(typesTbl.exportAction))
            .add(typesOvrMsg.layered, "spanx, growx")
            .container)
        .add(typePane)
    .add(VisorStyledLabel("Generated Query:"), "spanx, growx")
    .add(sqlQryTf, "spanx, growx")
    .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
        .add(VisorButton(chooseAct))
        .add(VisorButton(closeAct))
        .container, "spanx, w pref!, center")

    notResizable(1000, 500)

    typesTbl.selectRow(0)
}

/**
 * Table model for type metadata.
 */
private class VisorCacheMetadataTypesTableModel(
    meta: GridCacheSqlMetadata) extends AbstractTableModel with VisorTableModel {
    /** Row data. */
    private[this] val rows: Seq[String] = meta.types.toSeq.sortBy(_.toLowerCase)

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 1

    /** {@inheritDoc} */
    @impl def getRowCount(): Int = rows.size

    /** {@inheritDoc} */
    @impl def valueAt(row: Int, col: Int): Any = col match {
        case 0 => rows(row)
    }

    /** {@inheritDoc} */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Type"
    }

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Type Name</b>{SORT_TOOLTIP_HTML}</html>
    }

    /** {@inheritDoc} */
    override def columnWidth(col: Int): Int = col match {
        case 0 => 150
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)
    }

    /** {@inheritDoc} */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow)

    /**
     * Get type at specified row.
     *
     * @param row Table row.
     * @return Type at specified row.
     */
    def typeAt(row: Int): String = rows(actualRowAt(row))

    /** {@inheritDoc} */
    override def columnComparator(col: Int) = VisorTextCellRenderer.IGNORE_CASE_STR_COMP

    /** {@inheritDoc} */
    override def isColumnResizable(col: Int) = false
}

/**
 * Table model for field metadata.
 */
private class VisorCacheMetadataFieldsTableModel(
    meta: GridCacheSqlMetadata) extends AbstractTableModel with VisorTableModel {
    /** Row data. */
    private[this] var rows = Seq.empty[VisorCacheMetadataFieldRow]

    /** {@inheritDoc} */
    @impl def getRowCount(): Int = rows.size

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 2

    /** {@inheritDoc} */
    @impl def valueAt(row: Int, col: Int): Any = col match {
        case 0 => rows(row).name
        case 1 => rows(row).fType
    }

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Field Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Field Type</b>{SORT_TOOLTIP_HTML}</html>
    }

    /** {@inheritDoc} */
    override def columnWidth(col: Int): Int = col match {
        case 0 => 150

        case 1 => 450
    }

    /** {@inheritDoc} */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Type"
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)
        case 1 => new VisorTextCellRenderer(SwingConstants.LEFT)
    }

    /**
     * Update model for selected type.
     *
     * @param t Type to show fields for.
     */
    def update(t: String) {
        val fields = meta.fields(t)

        rows = if (fields == null)
            Seq.empty
        else
            fields.map(e => {
                val (fldName, fldType) = e

                VisorCacheMetadataFieldRow(fldName, fldType)
            }).toSeq.sortBy(_.name.toLowerCase)

        notifyTableDataChanged()
    }

    /**
     * Get field name at specified row.
     *
     * @param row Row index
     * @return Field name at specified row.
     */
    def fieldAt(row: Int): String = rows(actualRowAt(row)).name

    /** {@inheritDoc} */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name

    /** {@inheritDoc} */
    override def columnComparator(col: Int): Option[java.util.Comparator[_]] = col match {
        case 0 => VisorTextCellRenderer.IGNORE_CASE_STR_COMP

        case _ => None
    }
}

/**
 * Field representation class.
 *
 * @param name Field name.
 * @param fType Field type.
 */
private case class VisorCacheMetadataFieldRow(
    name: String,
    fType: String
)

/**
 * Table model for index metadata.
 */
final private class VisorCacheMetadataIndexesTableModel(
    meta: GridCacheSqlMetadata) extends AbstractTableModel with VisorTableModel {
    /** Row data. */
    private[this] var rows = Seq.empty[VisorCacheMetadataIndexRow]

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 3

    /** {@inheritDoc} */
    @impl def getRowCount(): Int = rows.size

    /** {@inheritDoc} */
    @impl def valueAt(row: Int, col: Int): Any = {
        val idx = rows(row)

        col match {
            case 0 => idx.name
            case 1 => idx.fields
            case 2 => idx.unique
        }
    }

    /** {@inheritDoc} */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Index Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Index Fields With Sort Direction</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Whether This Is A Unique Index</b>{SORT_TOOLTIP_HTML}</html>
    }

    /** {@inheritDoc} */
    override def columnWidth(col: Int): Int = col match {
        case 0 => 100

        case 1 => 450

        case 2 => 70
    }

    /** {@inheritDoc} */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Fields"
        case 2 => "Unique"
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(SwingConstants.LEFT)
        case 1 => new VisorTextCellRenderer(SwingConstants.LEFT)
        case 2 => new VisorBooleanTextCellRenderer("Yes", "Unique Index", "No", "Not Unique Index", "%s")
    }

    /**
     * Update model for selected type.
     *
     * @param t Type to show indexes for.
     */
    def update(t: String) {
        val indexes = meta.indexes(t)

        rows = if (indexes == null)
            Seq.empty
        else
            indexes.map((idx: GridCacheSqlIndexMetadata) =>
                VisorCacheMetadataIndexRow(
                    idx.name,
                    idx.fields.map(fld =>
                        fld + (if (idx.descending(fld)) " DESC" else " ASC")
                    ).mkString(", "),
                    idx.unique
                )
            ).toSeq.sortBy(_.name)

        notifyTableDataChanged()
    }

    /** {@inheritDoc} */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name
}

/**
 * Index representation class.
 *
 * @param name Index name.
 * @param fields Index fields with sort direction.
 * @param unique Index unique flag.
 */
private case class VisorCacheMetadataIndexRow(
    name: String,
    fields: String,
    unique: Boolean
)

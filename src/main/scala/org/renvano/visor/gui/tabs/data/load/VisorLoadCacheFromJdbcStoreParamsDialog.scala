package org.renvano.visor.gui.tabs.data.load

import java.awt.Window
import java.awt.event.ActionEvent
import java.util.UUID
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorCacheJdbcType
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.syntax._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model._

import scala.collection.JavaConversions._
import scala.collection._
import scala.collection.mutable.ArrayBuffer
import scala.xml.Elem

/**
 * Dialog to configure queries for loading cache from JDBC store.
 */
class VisorLoadCacheFromJdbcStoreParamsDialog(
    nids: Seq[UUID],
    cache: String,
    win: Window)
    extends VisorDialog(win) {
    closeAct.setTooltip(<html><b>Closes</b> Load Caches Dialog</html>)

    private[this] val totalLb = VisorNumberLabel("Queries:",
        <html>Number Of Queries To Load From Database</html>)

    private[this] val mdl = new VisorLoadCacheFromJdbcStoreParamsTableModel

    private[this] val tbl = VisorTable(mdl, getName)

    private[this] val ttlSpin = VisorSpinner(0, 0, Int.MaxValue, 1, 10,
        <html>
            Loaded Entries Time To Live In Seconds.<br/>
            <range/>
        </html>
    )

    private[this] var resOpt: Option[(Long, Array[Object])] = None

    tbl.singleSelection()

    /**
      *
      * @return Entries time to live in milliseconds and load arguments.
      */
    def loadParameters(): Option[(Long, Array[Object])] = resOpt

    private[this] val sqlEditor = VisorSyntaxTextArea.newReadOnlySqlSyntaxTextArea()

    /** Types of current cache that have key fields. */
    private[this] val types = VisorGuiModel.cindy.cacheConfiguration(cache) match {
        case Some(cfg) => cfg.getJdbcTypes.toSeq.filter(t => t.getKeyFields.nonEmpty)
        case None => Seq.empty[VisorCacheJdbcType]
    }

    private[this] val addQueryAct = VisorAction("Add", icon = "code_add", f = (_: ActionEvent) => {
        val dlg = new VisorSqlQueryDialog(win, "code_add", types)

        if (dlg.centerShow().isOk) {
            dlg.resultQuery.foreach(t => mdl.addRow(t._1, t._2, t._3))

            tbl.selectRow(tbl.getSortedRowAt(mdl.getRowCount - 1))
        }
    })

    addQueryAct.setEnabledAndTip(types.nonEmpty,
        <html>Add New Query For Loading Of Objects From Database</html>,
        <html>Type Metadata For Current Cache Is Empty</html>)

    private[this] val editQueryAct = VisorAction("Edit", <html>Edit Selected Query</html>, "code_edit",
        toggled = false,
        f = (_: ActionEvent) => {
            val row = if (tbl.getSelectedRowCount > 0) tbl.getSelectedRow() else 0

            val dlg = new VisorSqlQueryDialog(win, "code_edit", types,
                types.find(t => t.getKeyType == tbl.getValueAt(row, 0) && t.getValueType == tbl.getValueAt(row, 1)),
                tbl.getValueAt(row, 2).toString)

            if (dlg.centerShow().isOk) {
                dlg.resultQuery.foreach(t => mdl.updateRow(row, t._3))
            }
        })

    private[this] val removeQueryAct = VisorAction("Remove", <html>Remove Selected Query</html>, "code_delete",
        toggled = false,
        f = (e: ActionEvent) => {
            val row = if (tbl.getSelectedRowCount > 0) tbl.getSelectedRow() else 0

            mdl.removeRow(row)

            if (tbl.getRowCount > 0)
                tbl.selectRow(if (row >= tbl.getRowCount) tbl.getRowCount - 1 else row)
        })

    private[this] val loadAct = VisorAction("Load", <html><b>Load</b> Cache From Database</html>, "data_into",
        toggled = false,
        f = (e: ActionEvent) => {
            val args = mdl.loadArguments()

            resOpt = Some(ttlSpin.asInt * 1000L -> args.toArray[Object])

            ok()
        })

    loadAct.setEnabledAndTip(types.nonEmpty, <html><b>Load</b> Cache From Database</html>,
        <html>Type Metadata For Current Cache Is Empty</html>)

    private[this] def updateUI() {
        totalLb.setNumber(mdl.getRowCount)

        val single = mdl.getRowCount > 0 && (tbl.getSelectedRowCount == 1 || tbl.getRowCount() == 1)

        editQueryAct.setEnabled(single)
        removeQueryAct.setEnabled(single)

        loadAct.setEnabled(tbl.getRowCount > 0)

        if (single) {
            sqlEditor.setText(tbl.getValueAt(
                if (tbl.getSelectedRowCount > 0)
                    tbl.getSelectedRow
                else
                    0, 2).toString)
        }
        else
            sqlEditor.setText("")
    }

    // Refresh actions and query preview on selection and model updates.
    tbl.addSelectionAndCompoundUpdateListener(updateUI)

    VisorMigLayoutHelper(this, "ins 10,wrap", "[fill,grow]", "[][][fill,50%]10[fill,50%]10[]")
        .addBanner("data_into", "Load Cache Values From Database", "Configure Queries For Loading Of Values From Database")
        .add(VisorMigLayoutHelper("ins 0", "[][][]")
        .add(VisorStyledLabel("Loaded Entries Time To Live"))
        .add(ttlSpin)
        .add(VisorStyledLabel.agenda("sec ", <span>(0 for infinite)</span>))
        .container)
        .add(VisorMigLayoutHelper("ins 0", "[]push[]5[]5[]15[]5[]5[]5[]")
        .add(totalLb)
        .addButton(addQueryAct)
        .addButton(editQueryAct)
        .addButton(removeQueryAct)
        .addButton(tbl.selectAllAction())
        .addButton(tbl.selectNoneAction())
        .addButton(tbl.copyRowsAction())
        .addButton(tbl.exportAction())
        .container)
        .add(new JideScrollPane(tbl))
        .add(new VisorSyntaxTextAreaPanel(sqlEditor))
        // Dialog buttons.
        .add(VisorMigLayoutHelper("ins 0", "[]15[]")
            .addButton(loadAct)
            .addButton(closeAct)
            .container, "span,w pref!,center")

    notResizable(800, 600)
}

/**
 *
 * @param keyType Key type.
 * @param valType Value type.
 * @param query Query.
 */
private case class VisorLoadCacheFromJdbcStoreParamsRow(
    keyType: String,
    valType: String,
    var query: String)

object VisorLoadCacheFromJdbcStoreParamsTableModel extends Serializable {
    /** Query column renderer. */
    private final val QUERY_RENDERER = new VisorTextCellRenderer(2,
        tooltip = data => VisorGuiUtils.flattenString(data.toString))

    /** Type column renderer, its tooltip shortens all but the last two name parts to their first letter. */
    private final val TYPE_RENDERER = new VisorTextCellRenderer(2,
        tooltip = data => {
            val stBuf = new StringBuffer(30)

            val parts = data.toString.split('.')

            for (i <- parts.indices) {
                val part = parts(i)

                if (part.length > 0 && i < parts.length - 2)
                    stBuf.append(part.charAt(0))
                else
                    stBuf.append(part)

                if (i < parts.length - 1)
                    stBuf.append('.')
            }

            stBuf.toString
        })
}

class VisorLoadCacheFromJdbcStoreParamsTableModel extends AbstractTableModel with VisorTableModel {
    private[this] val rows = ArrayBuffer.empty[VisorLoadCacheFromJdbcStoreParamsRow]

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Key Type"
            case 1 => "Value Type"
            case 2 => "Query"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        import VisorLoadCacheFromJdbcStoreParamsTableModel._

        col match {
            case 2 => QUERY_RENDERER
            case _ => TYPE_RENDERER
        }
    }

    @impl def selectionKeyAt(actualRow: Int): Any = {
        (rows(actualRow).keyType, rows(actualRow).valType, rows(actualRow).query)
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 25
            case 1 => 25
            case 2 => 50
        }
    }

    @impl protected def valueAt(row: Int, col: Int): Any = {
        col match {
            case 0 => rows(row).keyType
            case 1 => rows(row).valType
            case 2 => rows(row).query
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Key Type</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Value Type</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Query</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    // Table model.
    @impl def getRowCount(): Int = {
        rows.size
    }

    // Table model.
    @impl def getColumnCount(): Int = {
        3
    }

    def addRow(keyType: String, valType: String, query: String) {
        rows += VisorLoadCacheFromJdbcStoreParamsRow(keyType, valType, query)

        preserveSelection(notifyTableDataChanged())
    }

    def removeRow(row: Int) {
        rows.remove(actualRowAt(row))

        preserveSelection(notifyTableDataChanged())
    }

    def updateRow(row: Int, query: String) {
        rows(actualRowAt(row)).query = query

        preserveSelection(notifyTableDataChanged())
    }

    /**
     *
     * @return List of query args in format `key type`,`query`, that could be used in load.
     */
    def loadArguments(): Array[String] = {
        rows.flatMap(r => Seq(r.keyType, r.query)).toArray
    }
}

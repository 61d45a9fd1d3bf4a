package org.renvano.visor.gui.tabs.data.load

import java.awt.event.{ItemEvent, ItemListener}
import java.awt.{Component, Window}

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorCacheJdbcType
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorDocumentListener
import org.renvano.visor.gui.common.renderers.VisorOddEvenListRendered
import org.renvano.visor.gui.common.syntax.{VisorSyntaxTextAreaPanel, VisorSyntaxTextArea}
import org.renvano.visor.gui.common.{VisorAction, VisorComboBoxModel, VisorDialog, VisorStyledLabel, VisorValueComboBox}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.event.DocumentEvent
import javax.swing.{JList, ListCellRenderer}

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
 * GUI editor for store SQL.
 *
 * @param win Parent window.
 * @param bannerIco Banner icon.
 * @param types Types available for selection.
 * @param type Type of the edited query or `None` for a new query.
 * @param queryStr Query to edit.
 */
class VisorSqlQueryDialog(
    win: Window,
    bannerIco: String,
    types: Seq[VisorCacheJdbcType],
    `type`: Option[VisorCacheJdbcType] = None,
    queryStr: String = ""
) extends VisorDialog(win) {
    /** Query to save when dialog is closed. */
    private[this] var queryOpt: Option[(String, String, String)] = None

    closeAct.setTooltip(<html><b>Closes</b> Load Caches From JDBC Store Dialog</html>)

    /** Select key and value classes. */
    private[this] val typeCb = new VisorValueComboBox[VisorCacheJdbcType]("Type:",
        <html>Select Type To Load From Database</html>,
        new VisorComboBoxModel[VisorCacheJdbcType](types), `type`
    )

    typeCb.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            generateDefaultQuery()
        }
    })

    typeCb.setRenderer(new VisorLoadQueryTypeRenderer())

    /**
     * Generate default select statements.
     */
    private[this] def generateDefaultQuery() {
        val t = typeCb.getSelectedItem.asInstanceOf[VisorCacheJdbcType]

        val fields = mutable.LinkedHashSet.empty[String]

        t.getKeyFields.foreach(f => fields += f.getDatabaseName)
        t.getValueFields.foreach(f => fields += f.getDatabaseName)

        sqlEditor.setText(s"SELECT ${fields.mkString(", ")} FROM ${t.getDatabaseTable}")
    }

    /** Completion elements: fields of every table and the tables themselves. */
    val elements = mutable.Set.empty[(String, String, String)]

    types.foreach(t => {
        t.getKeyFields.foreach(f =>
            elements += ((f.getDatabaseName, "Table " + t.getDatabaseTable, f.getDatabaseName)))

        t.getValueFields.foreach(f =>
            elements += ((f.getDatabaseName, "Table " + t.getDatabaseTable, f.getDatabaseName)))

        elements += ((t.getDatabaseTable, "Schema " + t.getDatabaseSchema, t.getDatabaseTable))
    })

    /**
     * SQL text area, where queries can be entered.
     */
    private[this] val sqlEditor = VisorSyntaxTextArea.newSqlSyntaxTextArea(elements = elements.toSeq)

    sqlEditor.setText(queryStr)

    /**
     * Save query action.
     */
    private[this] val saveAct = VisorAction("Save",
        <html>Save Query To Load From JDBC Store</html>
    ) { _ =>
        saveQuery()
    }

    sqlEditor.getDocument.addDocumentListener(new VisorDocumentListener {
        def check(e: DocumentEvent) {
            saveAct.setEnabled(sqlEditor.getText.nonEmpty)
        }
    })

    // Generate query only for newly created queries.
    if (`type`.isEmpty)
        generateDefaultQuery()

    VisorMigLayoutHelper(this, "ins 10,wrap", "[]5[fill,grow]")
        .addBanner(bannerIco, "SQL Query Editor", `type` match {
            case None => "New Query"
            case Some(t) => s"Edit Query For Type: {${t.getValueType}:b}"
        })
        .addIf(`type`.isEmpty, typeCb.nameLabel)
        .addIf(`type`.isEmpty, typeCb)
        .add(new VisorSyntaxTextAreaPanel(sqlEditor), "span,push,grow")
        .add({
            val buttons = VisorMigLayoutHelper("ins 0", "[]15[]")

            buttons.addButton(saveAct).addButton(closeAct).container
        }, "span,w pref!,center")

    notResizable(600, 500)

    /**
     * Save query into internal.
     */
    private[this] def saveQuery() {
        queryOpt = Some(
            (typeCb.getSelectedItem.asInstanceOf[VisorCacheJdbcType].getKeyType,
                typeCb.getSelectedItem.asInstanceOf[VisorCacheJdbcType].getValueType,
                sqlEditor.getText)
        )

        ok()
    }

    /**
     * @return Query or `None` if this dialog was cancelled.
     */
    def resultQuery = queryOpt

    // Renderer for key/value types.
    private class VisorLoadQueryTypeRenderer extends VisorStyledLabel with ListCellRenderer[VisorCacheJdbcType]
        with VisorOddEvenListRendered {
        /** {@inheritDoc} */
        @impl def getListCellRendererComponent(list: JList[_ <: VisorCacheJdbcType], value: VisorCacheJdbcType,
            index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component = {
            setOddEvenRowBackground(this, isSelected)

            setText(s"Key: ${value.getKeyType}; Value: ${value.getValueType}")

            setToolTipText(arrow(
                <html>
                    <b>Key Type</b> => {value.getKeyType}<br/>
                    <b>Value Type</b> => {value.getValueType}
                </html>
            ))

            this
        }
    }
}

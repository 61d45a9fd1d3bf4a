/*
 * Shows a dialog for browsing a cache's metadata and building an SQL query from it. The type names
 * fill the left table; picking a type loads its fields into the right table and resets the query
 * text to select all columns. Picking some fields rewrites the query to list only those columns.
 * showAndChooseQuery shows the dialog and then returns selection, which choose sets to the text
 * field's query and close resets to null.
 */
package org.renvano.visor.gui.tabs.sql

import java.awt._
import java.awt.event._
import javax.swing._
import javax.swing.event._

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel, VisorTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorFormat
import org.jetbrains.annotations.Nullable

import scala.collection.JavaConversions._

/**
 * Cache metadata dialog.
 */
final private[sql] class VisorCacheMetadataDialog(meta: GridCacheMetadata, win: Window) extends VisorDialog(win) {
    /** Selection. */
    private[this] var selection: String = null
    
    /**
     * Type names are sorted alphabetically; with no types the table is empty and nothing gets
     * selected below.
     */
    private[this] val typesMdl = new VisorCacheMetadataTypesTableModel(meta.types().toArray(new Array[String](0)).sorted)
    private[this] val typesTbl = new VisorTable(typesMdl)
    
    /**
     * Starts empty and is filled only by the types selection listener.
     */
    private[this] val fieldsMdl = new VisorCacheMetadataFieldsTableModel(Array.empty[(String, String)])
    private[this] val fieldsTbl = new VisorTable(fieldsMdl)

    /**
     * The type count is read once, since the types never change after construction.
     */
    private[this] val typesLb = VisorStyledLabel(VisorFormat.styledCount("Types:", typesTbl.getRowCount))
    private[this] val fieldsLb = VisorStyledLabel(VisorFormat.styledCount("Fields:", 0L))
    private[this] val fieldsSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    private[this] val tf = new VisorTextField()

    /**
     * Returns whatever selection holds once centerShow returns: the generated query if choose ran,
     * or null after any other close.
     */
    @Nullable private[sql] def showAndChooseQuery(): String = {
        centerShow()

        selection
    }

    // Double-click or Enter on a type accepts the current generated query, just like the Use Query
    // button.
    typesTbl.doubleClickOrEnter = choose _
    typesTbl.setVisibleRowCount(10)
    fieldsTbl.setVisibleRowCount(10)
    
    typesTbl.addPopup(Some(Seq(typesTbl.copyRowsAction, typesTbl.exportAction)))
    fieldsTbl.addPopup()

    typesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Skips events that are still adjusting and events where the selection was cleared.
            // The view index goes through getActualRowAt, so a sorted view still reads the right
            // model row.
            if (!evt.getValueIsAdjusting && typesTbl.getSelectedRow >= 0) {
                val sel = typesMdl.getValueAt(typesTbl.getActualRowAt(typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

                val fields = meta.fields(sel)

                fieldsMdl.update(fields.toArray)

                // The structure change is fired before the labels read getRowCount, so the field
                // count matches the new rows.
                fireTableStructureChanged(fieldsTbl, fieldsMdl)

                fieldsLb.setNumberTitled("Fields:", fieldsMdl.getRowCount)
                // Loading new rows clears any field selection, so the selected count goes back to
                // zero.
                fieldsSelLb.setStyledText(VisorFormat.styledSelected(0))

                tf.setText("SELECT * FROM " + sel)
            }
        }
    })

    // Single selection is set before row 0 is selected. The listener is already registered, so the
    // first type's fields and query load as soon as the dialog opens.
    typesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    if (typesTbl.getRowCount > 0)
        typesTbl.getSelectionModel.setSelectionInterval(0, 0)

    typesTbl.getColumnModel.getColumn(0).setResizable(false)

    // Regenerates the query from the selected fields.
    fieldsTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && typesTbl.getSelectedRow >= 0) {
                val typeSel = typesMdl.getValueAt(typesTbl.getActualRowAt(typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

                val selMdl = fieldsTbl.getSelectionModel
                val selCnt = fieldsTbl.getSelectedRows.size
                val cnt = fieldsTbl.getRowCount
                
                fieldsSelLb.setStyledText(VisorFormat.styledSelected(selCnt))

                // No fields or all fields selected both give SELECT *. For example, 3 fields with
                // a and c selected on type T give "SELECT a, c FROM T".
                if (selCnt == 0 || selCnt == cnt)
                    tf.setText("SELECT * FROM " + typeSel)
                else {
                    val sb = new StringBuilder()

                    var j = 0

                    // Walks view rows in order; j counts the fields appended so far, so no comma
                    // follows the last selected field.
                    for (v <- 0 until cnt if selMdl.isSelectedIndex(v)) {
                        sb.append(fieldsMdl.getValueAt(fieldsTbl.getActualRowAt(v), 0))

                        if (j != selCnt - 1)
                            sb.append(',').append(' ')

                        j += 1
                    }

                    tf.setText("SELECT " + sb + " FROM " + typeSel)
                }
            }
        }
    })

    private[this] val chooseAct = VisorAction("Use Query", "<html><b>Use</b> Generated Query</html>",
        "navigate_check", handler = (_: ActionEvent) => choose())

    /**
     * close runs first because it nulls selection; reversing the order would always return null.
     */
    private[this] def choose() {
        close()

        selection = tf.getText
    }

    /**
     * Every close path, including the Close button, clears selection so a cancelled dialog yields
     * null.
     */
    override def close() {
        selection = null

        super.close()
    }

    // A null cache name is shown as <default> in the banner. The types column gets 30% of the
    // width.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[][]10[]")
        .add(new VisorDialogBanner("tag", "Cache Metadata",
            "Explore Metadata For Cache: {" + (if (meta.cacheName() == null) "<default>" else meta.cacheName()) + ":b}"), "north")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,30%]20[fill,grow]", "[][fill,grow]")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]5[]")
                .add(typesLb)
                .add(VisorButton(typesTbl.copyRowsAction))
                .add(VisorButton(typesTbl.exportAction))
                .container)
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
                .add(fieldsLb)
                .add(fieldsSelLb)
                .add(VisorButton(fieldsTbl.selectAllAction))
                .add(VisorButton(fieldsTbl.selectNoneAction))
                .add(VisorButton(fieldsTbl.copyRowsAction))
                .add(VisorButton(fieldsTbl.exportAction))
                .container)
            .add(new JideScrollPane(typesTbl))
            .add(new JideScrollPane(fieldsTbl))
            .container)
        .add(VisorStyledLabel("Generated Query:"))
        .add(tf)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(chooseAct))
            .add(VisorButton(closeAct)).container, "w pref!, center")

    setPreferredSize(new Dimension(800, 500))
    setMinimumSize(new Dimension(670, 450))
    setResizable(true)
}

/*
 * Shows a dialog for browsing the types and fields in a cache's metadata and building a SELECT
 * query from them. Selecting a type loads its fields into the second table and resets the query to
 * select everything from that type. Selecting some of the fields rewrites the query to name only
 * those columns, in table order. The query text is kept as the result only when "Use Query" or a
 * double-click or Enter on a type ends the dialog; any other close leaves it null.
 */
package org.renvano.visor.gui.tabs.sql

import java.awt.Window
import java.awt.event.ActionEvent
import javax.swing.{ListSelectionModel, JPanel}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorDialog}
import org.renvano.visor.gui.common.VisorTextField
import org.renvano.visor.gui.common.table.VisorTable
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorStyledLabel
import java.awt.Dimension
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import scala.collection.JavaConversions._

/**
 * Cache metadata dialog.
 *
 * @param meta Cache metadata.
 * @param win Parent window.
 */
final private[sql] class VisorCacheMetadataDialog(
    private[this] val meta: GridCacheMetadata,
    private[this] val win: Window) extends VisorDialog(win) {
    /** User's selection. */
    private[this] var selection: String = null

    /**
     * Gets user selection as an input to execute query.
     */
    @Nullable private[sql] def showAndChooseQuery(): String = {
        centerShow()

        // Reads the selection after centerShow returns. It is null unless choose ran last.
        selection
    }

    /**
     * Type names are copied out of the metadata into an array and sorted alphabetically. They
     * never change afterwards.
     */
    private[this] val typesMdl = new VisorCacheMetadataTypesTableModel(
        meta.types.toArray(new Array[String](0)).sorted
    )

    /** Types table. */
    private[this] val typesTbl = new VisorTable(typesMdl)

    /** Fields table model. */
    private[this] val fieldsMdl = new VisorCacheMetadataFieldsTableModel(Array.empty[(String, String)])

    /**
     * Fields table view.
     */
    private[this] val fieldsTbl = new VisorTable(fieldsMdl)

    /**
     * The type count is computed once here, since the types table is never refilled.
     */
    private[this] val typesLb = VisorStyledLabel(VisorFormat.styledCount("Types:", typesTbl.getRowCount))

    /**
     * Starts at zero and is updated by the types selection listener whenever a type's fields are
     * loaded.
     */
    private[this] val fieldsLb = VisorStyledLabel(VisorFormat.styledCount("Fields:", 0))

    private[this] val fieldsSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    /** Generated query text field. */
    private[this] val tf = new VisorTextField

    /**
     * Closes dialog and keeps the generated query as user's selection.
     */
    private[this] def choose() {
        // close must run before the assignment, because the overridden close clears selection. In
        // the reverse order the chosen query would be wiped.
        close()

        selection = tf.getText
    }

    /** Choose action */
    private[this] val chooseAct = VisorAction(
        name = "Use Query",
        icon = "navigate_check",
        tooltip = "<html><b>Use</b> Generated Query</html>",
        body = (_: ActionEvent) => choose()
    )

    /**
     * Clearing here makes every close path except choose give a null result from
     * showAndChooseQuery.
     */
    override def close() {
        selection = null

        super.close()
    }

    ////////////////////////////////////////////////////////
    // Configure types table.

    typesTbl.doubleClickOrEnter = () => choose()

    typesTbl.setVisibleRowCount(10)
    fieldsTbl.setVisibleRowCount(10)

    // Popup menus for tables.
    typesTbl.addPopup(Some(Seq(typesTbl.copyRowsAction, typesTbl.exportAction)))
    fieldsTbl.addPopup()

    // Keeps the fields table, both field labels and the query text in step with the selected type.
    typesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        @impl def valueChanged(e: ListSelectionEvent) {
            // Skips intermediate events while the selection is still changing, and events that
            // leave no row selected.
            if (!e.getValueIsAdjusting && typesTbl.getSelectedRow >= 0) {
                // Converts the view index to the actual row before reading the type name from
                // column 0.
                val sel = typesMdl.getValueAt(typesTbl.getActualRowAt(
                    typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

                // The type's field map is turned into an array of name and type pairs for the
                // model.
                fieldsMdl.update(meta.fields(sel).toArray)

                // A structure-changed event, not just a data change, makes the fields table
                // rebuild for the new set of rows.
                fireTableStructureChanged(fieldsTbl, fieldsMdl)

                fieldsLb.setNumberTitled("Fields:", fieldsMdl.getRowCount)

                // A newly loaded field list has nothing selected, so the selected count goes back
                // to zero.
                fieldsSelLb.setStyledText(VisorFormat.styledSelected(0))

                tf.setText("SELECT * FROM " + sel)
            }
        }
    })

    typesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    // Selecting the first row at start-up fires the listener above, so the fields and the query
    // are filled before the dialog opens.
    typesTbl.getSelectionModel.setSelectionInterval(0, 0)
    typesTbl.getColumnModel.getColumn(0).setResizable(false)

    fieldsTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(e: ListSelectionEvent) {
            if (!e.getValueIsAdjusting) {
                val typeSel = typesMdl.getValueAt(
                    typesTbl.getActualRowAt(typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

                val selMdl = fieldsTbl.getSelectionModel

                val selCnt = fieldsTbl.getSelectedRows.size
                val cnt = fieldsTbl.getRowCount

                fieldsSelLb.setStyledText(VisorFormat.styledSelected(selCnt))

                // Selecting no fields or all of them gives the same result, so both use SELECT *.
                if (selCnt == 0 || selCnt == cnt)
                    tf.setText("SELECT * FROM " + typeSel)
                else {
                    val sb = new StringBuilder

                    // Index of the selected field being appended.
                    var j = 0

                    // Walks the rows in view order and appends each selected field name. j counts
                    // the names appended so far, so no separator follows the last one. For
                    // example, if rows 0, 2 and 4 out of 5 are selected and hold a, c and e, the
                    // query becomes "SELECT a, c, e FROM T".
                    for (i <- 0 until cnt if selMdl.isSelectedIndex(i)) {
                        sb.append(fieldsMdl.getValueAt(fieldsTbl.getActualRowAt(i), 0))

                        if (j != selCnt - 1) {
                            sb.append(',')
                            sb.append(' ')
                        }

                        j += 1
                    }

                    tf.setText("SELECT " + sb + " FROM " +typeSel)
                }
            }
        }
    })

    //////////////////////////////////////////////////////////////////////////
    // Layout configuration.
    {
        val layoutBanner =
            VisorMigLayoutHelper(
                this,
                "ins 10, wrap",
                "[fill,grow]",
                "[fill,grow]10[][]10[]")

        // A null cache name is shown as "<default>".
        layoutBanner.add(new VisorDialogBanner(
            "tag",
            "Cache Metadata",
            "Explore Metadata For Cache: {" + (if (meta.cacheName() != null) meta.cacheName() else "<default>") + ":b}"), "north")

        val layoutTables = {
            // The types column takes 30% of the width and the fields column takes the rest. The
            // second row, which holds the tables, grows vertically.
            val layoutTypes = VisorMigLayoutHelper(new JPanel(),
                "ins 0, wrap", "[fill,30%]20[fill,grow]", "[][fill,grow]")

            val layoutTypesButtons = VisorMigLayoutHelper(new JPanel(),
                "ins 0", "[]push[]5[]")
                .add(typesLb)
                .add(VisorButton(typesTbl.copyRowsAction))
                .add(VisorButton(typesTbl.exportAction))

            val layoutTypesWithButtons = layoutTypes.add(layoutTypesButtons.container)

            val layoutFieldsButtons = VisorMigLayoutHelper(new JPanel(),
                "ins 0", "[]15[]push[]5[]15[]5[]")
                .add(fieldsLb)
                .add(fieldsSelLb)
                .add(VisorButton(fieldsTbl.selectAllAction))
                .add(VisorButton(fieldsTbl.selectNoneAction))
                .add(VisorButton(fieldsTbl.copyRowsAction))
                .add(VisorButton(fieldsTbl.exportAction))

            val layoutWithFieldsButtons = layoutTypesWithButtons.add(layoutFieldsButtons.container)

            layoutWithFieldsButtons
                .add(new JideScrollPane(typesTbl))
                .add(new JideScrollPane(fieldsTbl)).container
        }

        layoutBanner.add(layoutTables)

        val layoutQuery =
            layoutBanner
                .add(VisorStyledLabel("Generated Query:"))
                .add(tf)

        val layoutButtons =
            VisorMigLayoutHelper(new JPanel(),
                "ins 0",
                "[]15[]")
                .add(VisorButton(chooseAct))
                .add(VisorButton(closeAct)).container

        // Finishing layout.
        layoutQuery.add(layoutButtons, "w pref!, center")
    }

    // The preferred size is what the dialog opens at. The minimum size keeps both button bars
    // fully visible when the dialog is resized.
    setPreferredSize(new Dimension(800, 500))
    setMinimumSize(new Dimension(670, 450))
    setResizable(true)
}

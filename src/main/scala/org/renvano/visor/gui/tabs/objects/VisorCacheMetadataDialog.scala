/*
 * Shows a dialog that lists a cache's metadata types in one table and the fields of the selected
 * type in a second table, and builds a SQL query string in a text field from those selections.
 * Picking a type reloads the fields model and resets the query to select everything from that
 * type. Picking some of its fields rewrites the query with their names in table order. The
 * selection field is shared by choose, close and showAndChooseQuery: choose stores the query text,
 * and close resets it to null.
 */
package org.renvano.visor.gui.tabs.objects

import java.awt.event.ActionEvent
import java.awt.{Dimension, Window}
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import javax.swing.{JLabel, JPanel, JTextField, ListSelectionModel}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.visor.utils.VisorGuiDebuggable
import org.jetbrains.annotations.Nullable

import scala.collection.JavaConversions._

/**
 * Dialog to show cache metadata.
 */
final private[objects] class VisorCacheMetadataDialog(meta: GridCacheMetadata, win: Window)
    extends VisorDialog(win) with VisorGuiDebuggable {
    /** Chosen query. */
    private[this] var selection: String = null

    // Types.
    private[this] val typesMdl = new VisorCacheMetadataTypesTableModel(meta.types().toArray(new Array[String](0)).sorted)

    private[this] val typesTbl = new VisorTable(typesMdl)

    // Fields.
    private[this] val fieldsMdl = new VisorCacheMetadataFieldsTableModel(Array.empty)

    private[this] val fieldsTbl = new VisorTable(fieldsMdl)

    // Labels.
    private[this] val typesLb = VisorStyledLabel("Types: {" + typesTbl.getRowCount + ":b}")
    /**
     * Starts at zero because the fields model is empty until a type row gets selected.
     */
    private[this] val fieldsLb = VisorStyledLabel(makeStyledFieldsTitle(0))
    private[this] val fieldsSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    private[this] val tf = new JTextField()

    /**
     * Builds the styled title text, for example a count of 5 gives "Fields: {5:b}".
     */
    private[this] def makeStyledFieldsTitle(cnt: Int): String = {
        "Fields: {" + cnt + ":b}"
    }

    {
        // Double-click or Enter on a type row accepts the current generated query, just like the
        // Use Query button.
        typesTbl.doubleClickOrEnter = () => choose()

        typesTbl.setVisibleRowCount(10)
        fieldsTbl.setVisibleRowCount(10)

        typesTbl.addPopup(Some(
            Seq(
                typesTbl.copyRowsAction,
                null,
                typesTbl.exportAction
            )
        ))

        fieldsTbl.addPopup()

        typesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
            @impl def valueChanged(evt: ListSelectionEvent) {
                // Ignores events that are still adjusting and events with no selected row (-1), so
                // the fields reload only on a settled type choice.
                if (!evt.getValueIsAdjusting && typesTbl.getSelectedRow >= 0) {
                    // Maps the view selection index through getActualRowAt before reading column 0
                    // of the model, which holds the type name.
                    val sel = typesMdl.getValueAt(typesTbl.getActualRowAt(
                        typesTbl.getSelectionModel.getMaxSelectionIndex()), 0).toString

                    // Replaces the whole fields list with the fields of the newly chosen type.
                    fieldsMdl.update(meta.fields(sel).toArray)

                    // Signals a structure change rather than a data change, so the fields table
                    // rebuilds from the new model contents.
                    VisorGuiUtils.fireTableStructureChanged(fieldsTbl, fieldsMdl)

                    fieldsLb.setStyledText(makeStyledFieldsTitle(fieldsMdl.getRowCount))
                    // Resets the selected-field count because the old field selection no longer
                    // applies after the reload.
                    fieldsSelLb.setStyledText(VisorFormat.styledSelected(0))

                    // Resets the query to every column, for example type Person gives "SELECT *
                    // FROM Person".
                    tf.setText("SELECT * FROM " + sel)
                }
            }
        })

        typesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        // Runs after the listener above is registered, so the first type's fields and query are
        // loaded as the dialog is built.
        typesTbl.getSelectionModel.setSelectionInterval(0, 0)
        typesTbl.getColumnModel.getColumn(0).setResizable(false)

        fieldsTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
            @impl def valueChanged(evt: ListSelectionEvent) {
                if (!evt.getValueIsAdjusting) {
                    // Re-reads the current type from the types table each time, so the query
                    // always names the type whose fields are shown.
                    val typeSel = typesMdl.getValueAt(typesTbl.getActualRowAt(
                        typesTbl.getSelectionModel.getMaxSelectionIndex()), 0).toString

                    val selMdl = fieldsTbl.getSelectionModel
                    val selCnt = fieldsTbl.getSelectedRows.size
                    val cnt = fieldsTbl.getRowCount

                    fieldsSelLb.setStyledText(VisorFormat.styledSelected(selCnt))

                    // Selecting no fields and selecting every field both give the same "SELECT *"
                    // query.
                    if (selCnt == 0 || selCnt == cnt)
                        tf.setText("SELECT * FROM " + typeSel)
                    else {
                        val sb = new StringBuilder()

                        var j = 0

                        // Walks the view rows in order and counts appended names in j, which puts
                        // a separator after every name except the last one. For example, selecting
                        // rows 0 and 2 named a and c gives "SELECT a, c FROM T".
                        for (i <- 0 until cnt) {
                            if (selMdl.isSelectedIndex(i)) {
                                sb.append(fieldsMdl.getValueAt(fieldsTbl.getActualRowAt(i), 0))

                                if (j != selCnt - 1)
                                    sb.append(',').append(' ')

                                j += 1
                            }
                        }

                        tf.setText("SELECT " + sb + " FROM " + typeSel)
                    }
                }
            }
        })
    }

    private[this] val chooseAct = VisorAction(
        name = "Use Query",
        icon = "navigate_check.png",
        tooltip = "<html><b>Use</b> Generated Query</html>",
        act = (_: ActionEvent) => choose()
    )

    /**
     * Calls close first because close sets selection to null. Assigning selection afterwards keeps
     * the chosen text.
     */
    private[this] def choose() {
        close()

        selection = tf.getText
    }

    /**
     * Shows the dialog centered, then returns selection: the query text if choose ran last, or
     * null if close ran without choose.
     */
    @Nullable private[objects] def showAndChooseQuery(): String = {
        centerShow()

        selection
    }

    /**
     * Clears the result, so closing through the Close button or any other path that reaches close
     * yields null unless choose assigns selection afterwards.
     */
    override def close() {
        selection = null

        super.close()
    }

    private[this] val topTypes = VisorGridBagHelper(new JPanel())
        .add(typesLb, "xy=0:0, in=0:0:0:15, ha=sw")
        .add(new JLabel, "xy=1:0, ha=c")
        .add(
            VisorGridBagHelper(new JPanel())
                .add(VisorButton(typesTbl.copyRowsAction), "xy=0:0, in=0:0:0:10")
                .add(VisorButton(typesTbl.exportAction), "xy=1:0, in=0:0:0:1")
                .container,
            "xy=2:0, an=se"
        )
        .container

    private[this] val topFields = {
        // Gives the selected-count label a fixed width of 100, so a change in the count's text
        // length does not shift the layout.
        val dim = new Dimension(100, fieldsSelLb.getPreferredSize.height)

        fieldsSelLb.setMinimumSize(dim)
        fieldsSelLb.setPreferredSize(dim)

        VisorGridBagHelper(new JPanel())
            .add(fieldsLb, "xy=0:0, in=0:0:0:15, an=sw")
            .add(fieldsSelLb, "xy=1:0, in=0:0:0:15, ha=sw")
            .add(new JLabel, "xy=2:0, ha=c")
            .add(
                VisorGridBagHelper(new JPanel())
                    .add(VisorButton(fieldsTbl.selectAllAction), "xy=0:0, in=0:0:0:5")
                    .add(VisorButton(fieldsTbl.selectNoneAction), "xy=1:0, in=0:0:0:10")
                    .add(VisorButton(fieldsTbl.copyRowsAction), "xy=2:0, in=0:0:0:10")
                    .add(VisorButton(fieldsTbl.exportAction), "xy=3:0, in=0:0:0:1")
                    .container,
                "xy=2:0, an=se"
            )
            .container
    }

    // Put everything together.
    VisorGridBagHelper(this)
        .add(
            new VisorDialogBanner("tag.png",
                "Cache Metadata",
                "Explore Metadata For Cache: " +
                    "{" + (if (meta.cacheName != null) meta.cacheName else "<default>") + ":b}"),
            "xy=0:0, ha=nw, gw=3, in=0:0:0:0"
        )
        .add(
            VisorGridBagHelper(new JPanel())
                .add(topTypes, "xy=0:0, in=10:10:0:15, ha=w, wx=0.35")
                .add(new JideScrollPane(typesTbl), "xy=0:1, in=5:10:0:15, xa=w, wx=0.35")
                .add(topFields, "xy=1:0,  in=10:5:0:9, ha=w, gw=3")
                .add(new JideScrollPane(fieldsTbl), "xy=1:1, in=5:5:0:9, xa=w, gw=3")
                .container,
            "xy=0:1, gw=3, xa=n"
        )
        .add(new JLabel("Generated Query:"), "xy=0:2, an=w, gw=2, in=10:10:0:0")
        .add(tf, "xy=0:3,  ha=w, gw=3, in=5:10:0:10")
        .add(
        VisorGridBagHelper(new JPanel())
            .add(VisorButton(chooseAct), "xy=0:0, in=0:0:0:10")
            .add(VisorButton(closeAct), "xy=1:0")
            .container,
        "xy=0:4, ha=c, gw=3, in=10:0:10:0"
    )

    // A preferred size of 800x500 and a minimum size of 670x450 keep both tables and the button
    // rows visible while the dialog stays resizable.
    setPreferredSize(new Dimension(800, 500))
    setMinimumSize(new Dimension(670, 450))
    setResizable(true)
}

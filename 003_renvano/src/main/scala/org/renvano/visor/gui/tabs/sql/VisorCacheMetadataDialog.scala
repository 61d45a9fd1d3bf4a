package org.renvano.visor.gui.tabs.sql

import java.awt.event.ActionEvent
import javax.swing.JPanel
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import java.awt.Window
import scala.collection.JavaConversions._

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorTextField
import org.renvano.visor.gui._
import org.jetbrains.annotations.Nullable
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorNumberLabel
import org.renvano.visor.gui.common.VisorSelectedNumberLabel
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Cache metadata explorer dialog.
 *
 * @param meta Cache metadata.
 * @param win Owner window.
 */
final private[sql] class VisorCacheMetadataDialog(
    meta: GridCacheMetadata,
    win: Window
) extends VisorDialog(win) {
    /** */
    private[this] var selection: String = null

    /** Types table model. */
    private[this] val typesMdl = new VisorCacheMetadataTypesTableModel(meta.types.toArray(new Array[String](0)).sorted)

    /** */
    private[this] val typesTbl = new VisorTable(typesMdl)

    /** Fields table model. */
    private[this] val fieldsMdl = new VisorCacheMetadataFieldsTableModel

    /** */
    private[this] val fieldsTbl = new VisorTable(fieldsMdl)

    /** */
    private[this] val typesLb = VisorNumberLabel(
        title = "Types:",
        tipTempl = VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Types Showing => %s</html>),
        value = typesTbl.getRowCount
    )

    /** */
    private[this] val fieldsLb = VisorNumberLabel(
        title = "Fields:",
        tipTempl = VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Fields Showing => %s</html>),
        value = 0
    )

    /** */
    private[this] val fieldsSelLb = VisorSelectedNumberLabel(
        tipTempl = VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Fields => %s</html>)
    )

    /** Generated query. */
    private[this] val tf = new VisorTextField()

    typesTbl.doubleClickOrEnter = () => choose()

    typesTbl.setVisibleRowCount(10)

    fieldsTbl.setVisibleRowCount(10)

    typesTbl.addPopup(Some(Seq(typesTbl.copyRowsAction, typesTbl.exportAction)))
    fieldsTbl.addPopup()

    typesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        @impl override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && typesTbl.getSelectedRow >= 0) {
                val sel = typesMdl.getValueAt(typesTbl.getActualRowAt(
                    typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

                fieldsMdl.update(meta.fields(sel).toArray)

                fieldsTbl.tableStructureChanged()
                fieldsLb.setNumber(fieldsMdl.getRowCount)
                fieldsSelLb.setSelected(0)

                tf.setText("SELECT * FROM " + sel)
            }
        }
    })

    // Types table setup.
    typesTbl.setSelectionMode(0)
    typesTbl.getSelectionModel.setSelectionInterval(0, 0)
    typesTbl.getColumnModel.getColumn(0).setResizable(false)

    fieldsTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl override def valueChanged(e: ListSelectionEvent) {
            if (!e.getValueIsAdjusting) {
                val typeSel = typesMdl.getValueAt(typesTbl.getActualRowAt(
                    typesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

                val selMdl = fieldsTbl.getSelectionModel
                val selCnt = fieldsTbl.getSelectedRows.size
                val cnt = fieldsTbl.getRowCount

                fieldsSelLb.setSelected(selCnt)

                if (selCnt == 0 || selCnt == cnt)
                    tf.setText("SELECT * FROM " + typeSel)
                else {
                    val sb = new StringBuilder()

                    var j = 0

                    for (i <- 0 until cnt)
                        if (selMdl.isSelectedIndex(i)) {
                            sb.append(fieldsMdl.getValueAt(fieldsTbl.getActualRowAt(i), 0))

                            if (j != selCnt - 1)
                                sb.append(", ")

                            j += 1
                        }

                    tf.setText("SELECT " + sb + " FROM " + typeSel)
                }
            }
        }
    })

    /** Choose action. */
    private[this] val chooseAct = VisorAction("Use Query",
        VisorGuiUtils.xmlElementToString(<html><b>Use</b> Generated Query</html>),
        "navigate_check") {
        (e: ActionEvent) => {
            choose()
        }
    }

    /**
     * Opens modal dialog.
     */
    @Nullable private[sql] def showAndChooseQuery(): String = {
        centerShow()

        selection
    }

    /**
     * Stores result and closes dialog.
     */
    private[this] def choose() {
        close()

        selection = tf.getText
    }

    override def close() {
        selection = null

        super.close()
    }

    // Assemble dialog.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[][]10[]").
        add(new VisorDialogBanner(
            "tag",
            "Cache Metadata",
            "Explore Metadata For Cache: {" +
                (if (meta.cacheName() == null) "<default>" else meta.cacheName) + ":b}"
        ), "north").
        add{
            VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill,30%]20[fill,grow]", "[][fill,grow]").
            add{
                VisorMigLayoutHelper(new JPanel, "ins 0", "[]push[]5[]").
                    add(typesLb).
                    add(VisorButton(typesTbl.copyRowsAction)).
                    add(VisorButton(typesTbl.exportAction)).
                    container.asInstanceOf[JPanel]
            }.
            add{
                VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]").
                    add(fieldsLb).
                    add(fieldsSelLb).
                    add(VisorButton(fieldsTbl.selectAllAction)).
                    add(VisorButton(fieldsTbl.selectNoneAction)).
                    add(VisorButton(fieldsTbl.copyRowsAction)).
                    add(VisorButton(fieldsTbl.exportAction)).
                    container.asInstanceOf[JPanel]
            }.
            add(new JideScrollPane(typesTbl)).
            add(new JideScrollPane(fieldsTbl)).
            container.asInstanceOf[JPanel]
        }.
        add(VisorStyledLabel("Generated Query:")).
        add(tf).
        add(
            VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]").
                add(VisorButton(chooseAct)).
                add(VisorButton(closeAct)).
                container,
            "w pref!, center"
        )

    notResizable(800, 500)
}

package org.renvano.visor.gui.tabs.data.load

import java.awt.event.{ItemEvent, ItemListener, ActionEvent, ActionListener}
import java.awt.{CardLayout, Dimension, Window}
import java.util.Date
import javax.swing._
import javax.swing.event._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.msgbox._
import org.renvano.visor.gui.VisorGuiUtils
import org.jetbrains.annotations.Nullable

import com.jidesoft.swing.JideScrollPane
import com.jidesoft.spinner.DateSpinner

/**
 * ==Overview==
 * Dialog to choose caches load parameters.
 *
 * ==Usage==
 * [[showAndChooseParams()]] method should be used.
 */
private final class VisorLoadCachesParamsDialog(
    cnt: Int,
    win: Window
) extends VisorDialog(win) {
    import VisorLoadCachesParamsDialog._

    private[this] val DMY_HMS = "dd/MM/yyyy HH:mm:ss"

    private[this] var selection: Long = -1L
    private[this] val mdl = new VisorLoadCachesParamsModel()

    // Actions.
    private[this] val selAct = VisorAction(name = "Load", tooltip = "<html><b>Load</b> Selected Caches</html>", icon = "navigate_check",
        body = (_: ActionEvent) => select()
    )
    private[this] val addRowAct = VisorAction(name = "Add Parameter", tooltip = "<html>Add <b>Cache Loading Parameter</b></html>", body = (_: ActionEvent) => addRow()
    )
    private[this] val moveUpRowAct = VisorAction(name = "Up", icon = "arrow2_up_green", tooltip = "<html><b>Move Up</b> Selected Row</html>",
        body = (_: ActionEvent) => mdl.moveSelectedRow(true)
    )
    private[this] val moveDownRowAct = VisorAction(name = "Down", icon = "arrow2_down_red", tooltip = "<html><b>Move Down</b> Selected Row</html>",
        body = (_: ActionEvent) => mdl.moveSelectedRow(false)
    )
    private[this] val rmRowAct = VisorAction(name = "Remove", icon = "selection_delete", tooltip = "<html><b>Remove</b> Selected Row</html>",
        body = (_: ActionEvent) => mdl.removeSelectedRow()
    )
    private[this] val clearAct = VisorAction(name = "Clear All", tooltip = "<html><b>Clear</b> All Table Entries</html>", body = (_: ActionEvent) => mdl.clear())
    private[this] val ttlTf = new VisorTextField("0", 10)
    private[this] val typeCb = VisorValueComboBox("Type:", "", TYPES, Some("String"))
    private[this] val valuePanel = new JPanel(new CardLayout())
    private[this] val valueTf = new VisorTextField(40)
    private[this] val boolCb = new JComboBox[AnyRef](Array[AnyRef]("true", "false"))
    private[this] val timeSpinner = new DateSpinner(DMY_HMS)

    timeSpinner.setAllowsInvalid(false)

    typeCb.setRenderer(new VisorTextListCellRenderer(tipMk = (value: String) => TYPES_TOOLTIPS.get(value).get))
    typeCb.setMaximumRowCount(10)
    typeCb.setToolTipText(TYPES_TOOLTIPS.get("String").get)

    VisorGuiUtils.setPreferredHeight(typeCb, 22)

    typeCb.addItemListener(new ItemListener {
        override def itemStateChanged(e: ItemEvent) {
            val v = typeCb.getSelectedItem.toString
            val cl = valuePanel.getLayout.asInstanceOf[CardLayout]

            typeCb.setToolTipText(TYPES_TOOLTIPS.get(v).get)

            if (v == "Date") {
                valueTf.setText("")
                timeSpinner.getModel.asInstanceOf[SpinnerDateModel].setValue(new Date)

                cl.show(valuePanel, "time")
            }
            else if (v == "Boolean") {
                valueTf.setText("")
                boolCb.setSelectedIndex(0)

                cl.show(valuePanel, "bool")
            }
            else
                cl.show(valuePanel, "txt")
        }
    })

    private[this] val dateRend = new VisorTimeStampCellRenderer("<b>Value</b> &#10159; ", year = true, allowNegative = true)

    private[this] val tbl = new VisorTable(mdl) {
        override def getCellRenderer(row: Int, col: Int) = {
            if (col == 0 || col == 1)
                super.getCellRenderer(row, col)
            else {
                val tp = getValueAt(row, 1)

                if (tp == "Date")
                    dateRend
                else
                    super.getCellRenderer(row, col)
            }
        }
    }

    tbl.setVisibleRowCount(10)
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    mdl.sortableTable = tbl

    private[this] val paramCntLb = VisorStyledLabel("Parameters: {0:b}")

    {
        mdl.addTableModelListener(new TableModelListener {
            @impl def tableChanged(e: TableModelEvent) {
                val rowCnt = mdl.getRowCount

                updateActions(rowCnt)

                paramCntLb.setNumberTitled("Parameters:", rowCnt)
            }
        })

        tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
            @impl def valueChanged(evt: ListSelectionEvent) {
                if (!evt.getValueIsAdjusting) {
                    val rowCnt = mdl.getRowCount

                    updateActions(rowCnt)
                }
            }
        })

        tbl.addPopup(Option(Seq(
            moveUpRowAct,
            moveDownRowAct,
            null,
            rmRowAct,
            clearAct,
            null,
            tbl.copyRowsAction,
            tbl.exportAction
        )))
    }

    private[this] def updateActions(rowCnt: Int) {
        val hasRows = rowCnt > 0
        val selRow = tbl.getSelectedRow

        moveUpRowAct.setEnabled(hasRows && selRow > 0)
        moveDownRowAct.setEnabled(hasRows && selRow >= 0 && selRow != rowCnt - 1)
        rmRowAct.setEnabled(hasRows && selRow != -1)
        clearAct.setEnabled(hasRows)
    }

    /**
     * Enables load action only for non-negative numeric time to live.
     *
     * @param txt Time to live text.
     */
    private def validate(txt: String) {
        assert(txt != null)

        try {
            selAct.setEnabled(!txt.trim.isEmpty && txt.trim.toLong >= 0)
        }
        catch {
            case ignore: NumberFormatException => selAct.setEnabled(false)
        }
    }

    ttlTf.getDocument.addDocumentListener(new DocumentListener {
        @impl def insertUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        @impl def removeUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        @impl def changedUpdate(e: DocumentEvent) { /* No-op. */ }
    })

    ttlTf.addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            validate(ttlTf.getText)

            if (selAct.isEnabled)
                selAct.actionPerformed(evt)
        }
    })

    // Layout type value panel.
    valuePanel.add(valueTf, "txt")
    valuePanel.add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]").add(timeSpinner).container, "time")
    valuePanel.add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]").add(boolCb).container, "bool")

    /**
     * Add new row to parameters table.
     */
    private[this] def addRow() {
        val tp = typeCb.getSelectedItem.toString.trim

        if (tp == "Boolean") {
            mdl.addRow(tp, boolCb.getSelectedItem == "true")

            return
        }

        if (tp == "Date") {
            mdl.addRow(tp, timeSpinner.getModel.asInstanceOf[SpinnerDateModel].getDate)

            return
        }

        val value = valueTf.getText.trim

        if (value.isEmpty) {
            VisorMessageBox.wtf(this, "Value can not be empty.")

            return valueTf.requestFocusInWindow()
        }

        if (tp == "Character") {
            if (value.size == 1) {
                mdl.addRow(tp, value.charAt(0))

                return
            }
            else {
                VisorMessageBox.wtf(this, "For type <b>Character</b> enter exactly <b>1</b> character.")

                return valueTf.requestFocusInWindow()
            }
        }

        if (tp == "Integer") {
            try {
                mdl.addRow(tp, Integer.parseInt(value))

                return
            }
            catch {
                case ignore: NumberFormatException =>
                    VisorMessageBox.wtf(this,
                        <span><b>Incorrect value for type Integer.</b><br/>
                            Should be in <i>{Integer.MIN_VALUE}</i> &ndash; <i>{Integer.MAX_VALUE}</i> range.</span>
                    )

                    return valueTf.requestFocusInWindow()
            }
        }

        if (tp == "Long") {
            try {
                mdl.addRow(tp, java.lang.Long.parseLong(value))

                return
            }
            catch {
                case ignore: NumberFormatException =>
                    VisorMessageBox.wtf(this,
                        <span><b>Incorrect value for type Long.</b><br/>
                            Should be in <i>{Long.MinValue}</i> &ndash; <i>{Long.MaxValue}</i> range.</span>
                    )

                    return valueTf.requestFocusInWindow()
            }
        }

        if (tp == "Short") {
            try {
                mdl.addRow(tp, java.lang.Short.parseShort(value))

                return
            }
            catch {
                case ignore: NumberFormatException =>
                    VisorMessageBox.wtf(this,
                        <span><b>Incorrect value for type Short.</b><br/>
                            Should be in <i>{Short.MinValue}</i> &ndash; <i>{Short.MaxValue}</i> range.</span>
                    )

                    return valueTf.requestFocusInWindow()
            }
        }

        if (tp == "Byte") {
            try {
                mdl.addRow(tp, java.lang.Byte.parseByte(value))

                return
            }
            catch {
                case ignore: NumberFormatException =>
                    VisorMessageBox.wtf(this,
                        <span><b>Incorrect value for type Byte.</b><br/>
                            Should be in <i>{Byte.MinValue}</i> &ndash; <i>{Byte.MaxValue}</i> range.</span>
                    )

                    return valueTf.requestFocusInWindow()
            }
        }

        if (tp == "Float") {
            try {
                mdl.addRow(tp, java.lang.Float.parseFloat(value))

                return
            }
            catch {
                case ignore: NumberFormatException =>
                    VisorMessageBox.wtf(this, "Incorrectly formatted value for type <b>Float</b>.")

                    return valueTf.requestFocusInWindow()
            }
        }

        if (tp == "Double") {
            try {
                mdl.addRow(tp, java.lang.Double.parseDouble(value))

                return
            }
            catch {
                case ignore: NumberFormatException =>
                    VisorMessageBox.wtf(this, "Incorrectly formatted value for type <b>Double</b>.")

                    return valueTf.requestFocusInWindow()
            }
        }

        mdl.addRow(tp, value)
    }

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][][][][fill,grow]10[]")
        .add(new VisorDialogBanner("data_into", "Load From Persistent Storage", "Caches: {"+cnt+":b}"), "north")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[][]").setBorder(VisorGuiUtils.titledBorder("Loaded Entries Time To Live"))
        .add(ttlTf)
        .add(VisorStyledLabel.agenda("sec ", "(0 for infinite)")).container)
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[][]15[][fill,grow]")
            .setBorder(VisorGuiUtils.titledBorder("Optional User Parameter"))
            .add(typeCb.nameLabel)
            .add(typeCb)
            .add(VisorStyledLabel("Value:"))
            .add(valuePanel).container)
            .add(VisorButton(addRowAct), "w pref!, left")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]push[]5[]15[]5[]15[]5[]")
            .add(paramCntLb)
            .add(VisorButton(moveUpRowAct))
            .add(VisorButton(moveDownRowAct))
            .add(VisorButton(rmRowAct))
            .add(VisorButton(clearAct))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction)).container)
        .add(new JideScrollPane(tbl))
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]")
            .add(VisorButton(selAct))
            .add(VisorButton(closeAct)).container, "w pref!, center")

    setDefaultAction(selAct)
    setResizable(true)
    setMinimumSize(new Dimension(600, 400))

    updateActions(0)

    /**
     * Closes dialog and stores entered time to live.
     */
    private[this] def select() {
        close()

        selection = ttlTf.getText.trim.toLong
    }

    /**
     * Makes this dialog closeable in unselectable manner.
     */
    override def close() {
        selection = -1L

        super.close()
    }

    /**
     * Shows modal dialog and returns chosen time to live and parameters.
     */
    @Nullable def showAndChooseParams(): (Long, Array[Any]) = {
        centerShow()

        selection -> mdl.values
    }
}

/**
 * Companion object.
 */
object VisorLoadCachesParamsDialog {
    /** Some predefined types. */
    private final val TYPES = Array[String]("String", "Character", "Integer", "Long", "Short", "Byte", "Float", "Double",
        "Boolean", "Date")
    private final val TYPES_TOOLTIPS = Map(
        "String" -> "java.lang.String",
        "Character" -> "java.lang.Character",
        "Integer" -> "java.lang.Integer",
        "Long" -> "java.lang.Long",
        "Short" -> "java.lang.Short",
        "Byte" -> "java.lang.Byte",
        "Float" -> "java.lang.Float",
        "Double" -> "java.lang.Double",
        "Boolean" -> "java.lang.Boolean",
        "Date" -> "<html>java.util.Date - Value In Format <b>day/month/year hour:minute:second</b><html>"
    )
}

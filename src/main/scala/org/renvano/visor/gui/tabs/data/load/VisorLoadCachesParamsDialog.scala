package org.renvano.visor.gui.tabs.data.load

import com.jidesoft.spinner.DateSpinner
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.VisorTextField
import org.renvano.visor.gui.common._
import renderers.{VisorTextListCellRenderer, VisorTimeStampCellRenderer}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.scalar.scalar._
import java.awt._
import event.{ItemEvent, ItemListener, ActionEvent, ActionListener}
import javax.swing.event.{TableModelEvent, TableModelListener, ListSelectionEvent, ListSelectionListener, DocumentEvent, DocumentListener}
import scala.util.control.Breaks._
import javax.swing._
import collection.JavaConversions._
import org.renvano.grid.util.scala.impl
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.table.TableCellRenderer
import java.util.Date
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Dialog window to show and choose cache loading parameters.
 */
private final class VisorLoadCachesParamsDialog(cnt: Int, win: Window) extends VisorDialog(win) {
    /** Date time format constant. */
    private[this] val DMY_HMS = "dd/MM/yyyy HH:mm:ss"

    /** Choice made by user. */
    private[this] var selection = -1L

    /** Table model to hold data. */
    private[this] val mdl = new VisorLoadCachesParamsModel

    /** Select action. */
    private[this] val selAct = VisorAction("Load", "<html><b>Load</b> Selected Caches</html>", "navigate_check", body = _ => select())

    /** Add row action . */
    private[this] val addRowAct = VisorAction(
        "Add Parameter",
        "<html>" +
            "Add <b>Cache Loading Parameter</b>" +
            "</html>",
        body = _ => addRow()
    )

    /** Move row up action. */
    private[this] val moveUpRowAct = VisorAction(
        "Up",
        "<html>" +
            "<b>Move Up</b> Selected Row" +
            "</html>",
        "arrow2_up_green",
        body = _ => mdl.moveSelectedRow(true)
    )

    /** Move row down action. */
    private[this] val moveDownRowAct = VisorAction(
        "Down",
        "<html>" +
            "<b>Move Down</b> Selected Row" +
            "</html>",
        "arrow2_down_red",
        body = _ => mdl.moveSelectedRow(false)
    )

    /** Remove row action. */
    private[this] val rmRowAct = VisorAction(
        "Remove",
        "<html>" +
            "<b>Remove</b> Selected Row" +
            "</html>",
        "selection_delete",
        body = _ => mdl.removeSelectedRow()
    )

    /** Clear entries action. */
    private[this] val clearAct = VisorAction(
        "Clear All",
        "<html>" +
            "<b>Clear</b> All Table Entries" +
            "</html>",
        body = _ => mdl.clear()
    )

    /** TTL field. */
    private[this] val ttlTf = new VisorTextField("0", 10)

    /** Type for entry. */
    private[this] val typeCb = VisorValueComboBox("Type:", "", VisorLoadCachesParamsDialog.TYPES, Some("String"))

    /** Panel to hold value field. */
    private[this] val valuePanel = new JPanel(new CardLayout())

    /** Text field for simple types value. */
    private[this] val valueTf = new VisorTextField(40)

    /** Boolean combobox. */
    private[this] val boolCb = new VisorComboBox[AnyRef]("", new DefaultComboBoxModel[AnyRef](Array("true", "false").asInstanceOf[Array[AnyRef]]))

    /** Date spinner. */
    private[this] val timeSpinner = new DateSpinner(DMY_HMS)

    // Initialize time spinner.
    timeSpinner.setAllowsInvalid(false)

    // Show type tooltips in the type list.
    typeCb.setRenderer(new VisorTextListCellRenderer(tipMk = s => VisorLoadCachesParamsDialog.TYPES_TOOLTIPS.get(s).get))

    typeCb.setMaximumRowCount(10)
    typeCb.setToolTipText(VisorLoadCachesParamsDialog.TYPES_TOOLTIPS.get("String").get)

    VisorGuiUtils.setPreferredHeight(typeCb, 22)

    // Combo box listener.
    typeCb.addItemListener(new ItemListener {
        override def itemStateChanged(e: ItemEvent) {
            val v = typeCb.getSelectedItem.toString

            val cl = valuePanel.getLayout.asInstanceOf[CardLayout]

            typeCb.setToolTipText(VisorLoadCachesParamsDialog.TYPES_TOOLTIPS.get(v).get)

            if ("Date" == v) {
                valueTf.setText("")
                timeSpinner.getModel.asInstanceOf[SpinnerDateModel].setValue(new Date())
                cl.show(valuePanel, "time")
            }
            else if ("Boolean" == v) {
                valueTf.setText("")
                boolCb.setSelectedIndex(0)
                cl.show(valuePanel, "bool")
            }
            else
                cl.show(valuePanel, "txt")
        }
    })

    /** Date renderer. */
    private[this] val dateRend = new VisorTimeStampCellRenderer("<b>Value</b> &#10159; ", date = true)

    /** Table to hold cache loading parameters. */
    private[this] val tbl = new VisorTable(mdl) {
        override def getCellRenderer(row: Int, col: Int): TableCellRenderer = {
            val renderer =
                if (col == 0 || col == 1)
                    super.getCellRenderer(row, col)
                else {
                    val tp = getValueAt(row, 1)

                    if ("Date" == tp)
                        dateRend
                    else
                        super.getCellRenderer(row, col)
                }

            renderer
        }
    }

    tbl.setVisibleRowCount(10)
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    /** Label with cache loading parameters count. */
    private[this] val paramCntLb = VisorStyledLabel("Parameters: {0:b}")

    /**
     * Updates actions state.
     *
     * @param rowCnt Rows count.
     */
    private[this] def updateActions(rowCnt: Int) {
        val hasRows = rowCnt > 0
        val selRow = tbl.getSelectedRow

        moveUpRowAct.setEnabled(hasRows && selRow > 0)
        moveDownRowAct.setEnabled(hasRows && selRow >= 0 && selRow != rowCnt - 1)
        rmRowAct.setEnabled(hasRows && selRow != -1)
        clearAct.setEnabled(hasRows)
    }

    // React on cache loading parameters count changes.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            val rowCnt = mdl.getRowCount

            updateActions(rowCnt)

            paramCntLb.setNumberTitled("Parameters:", rowCnt)
        }
    })

    // Selection listener.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                updateActions(mdl.getRowCount)

        }
    })

    // Add popup actions to table.
    tbl.addPopup(
        Option(
            Seq[VisorAction](
                moveUpRowAct,
                moveDownRowAct,
                null,
                rmRowAct,
                clearAct,
                null,
                tbl.copyRowsAction,
                tbl.exportAction
            )
        )
    )

    // Validated TTL field.
    ttlTf.getDocument.addDocumentListener(new DocumentListener {
        @impl def insertUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        @impl def removeUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        @impl def changedUpdate(e: DocumentEvent) {}
    })

    // Default button press handler.
    ttlTf.addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            validate(ttlTf.getText)

            if (selAct.isEnabled)
                selAct.actionPerformed(evt)
        }
    })

    // Value panel cards.
    valuePanel.add(valueTf, "txt")
    valuePanel.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]").add(timeSpinner).container, "time")
    valuePanel.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]").add(boolCb).container, "bool")

    // Dialog layout.
    {
        // Common dialog layout constraints.
        val dialogHelper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][][][][fill,grow]10[]").
            add(new VisorDialogBanner("data_into", "Load From Persistent Storage", "Caches: {" + cnt + ":b}"), "north").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[][]").
                setBorder(VisorTheme.titledBorder("Loaded Entries Time To Live")).
                add(ttlTf).
                add(VisorStyledLabel.agenda("sec ", "(0 for infinite)")).
                container).
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[][]15[][fill,grow]").
                setBorder(VisorTheme.titledBorder("Optional User Parameter")).
                add(typeCb.nameLabel).
                add(typeCb).
                add(VisorStyledLabel("Value:")).
                add(valuePanel).
                container).
            add(VisorButton(addRowAct), "w pref!, left")

        // Buttons panel layout constraints.
        val buttonsPanel = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]5[]15[]5[]15[]5[]").
            add(paramCntLb).
            add(VisorButton(moveUpRowAct)).
            add(VisorButton(moveDownRowAct)).
            add(VisorButton(rmRowAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container

        // Common dialog layout constraints.
        val helper = dialogHelper.add(buttonsPanel).add(new JideScrollPane(tbl))

        // Final panel layout.
        val closePanel = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(selAct)).
            add(VisorButton(closeAct)).
            container

        helper.add(closePanel, "w pref!, center")
    }

    setDefaultAction(selAct)
    setMinimumSize(new Dimension(650, 500))
    setPreferredSize(new Dimension(650, 500))
    setResizable(false)

    // Update actions.
    updateActions(0)

    /**
     * Select callback.
     */
    private[this] def select() {
        close()

        selection = ttlTf.getText.trim.toLong
    }

    /**
     * Close.
     */
    override def close() {
        selection = -1

        super.close()
    }

    /**
     * Show dialog.
     *
     * @return User data.
     */
    @Nullable def showAndChooseParams(): (Long, Array[Any]) = {
        centerShow()

        (selection, mdl.values)
    }

    /**
     * Validate content of filter field.
     *
     * @param txt Filter field text.
     */
    private def validate(txt: String) {
        assert(txt != null)

        try {
            selAct.setEnabled(!txt.trim.isEmpty && txt.trim.toLong >= 0)
        }
        catch {
            case ignored: NumberFormatException => selAct.setEnabled(false)
        }
    }

    private[this] def addRow() {
        breakable {
            val tp = typeCb.getSelectedItem.toString.trim

            if ("Boolean" == tp)
                { mdl.addRow(tp, boolCb.getSelectedItem == "true"); break() }
            if ("Date" == tp)
                { mdl.addRow(tp, timeSpinner.getModel.asInstanceOf[SpinnerDateModel].getDate); break() }
            val value = valueTf.getText.trim

            if (value.isEmpty) {
                VisorMessageBox.wtf(this, "Value can not be empty.")

                { valueTf.requestFocusInWindow(); break() }
            }

            if ("Character" == tp) {
                if (value.size == 1)
                    { mdl.addRow(tp, value.charAt(0)); break() }
                else {
                    VisorMessageBox.wtf(this, "For type <b>Character</b> enter exactly <b>1</b> character.")

                    { valueTf.requestFocusInWindow(); break() }
                }
            }

            if ("Integer" == tp)
                try
                    { mdl.addRow(tp, Integer.parseInt(value).asInstanceOf[AnyRef]); break() }
                catch {
                    case ignored: NumberFormatException =>
                        VisorMessageBox.wtf(this,
                        <span>
                            <b>Incorrect value for type Integer.</b><br/>
                            Should be in <i>{Int.MinValue}</i> &ndash; <i>{Int.MaxValue}</i> range.
                        </span>
                    )


                        { valueTf.requestFocusInWindow(); break() }
                }

            if ("Long" == tp) {
                try
                    { mdl.addRow(tp, java.lang.Long.parseLong(value).asInstanceOf[AnyRef]); break() }
                catch {
                    case ignored: NumberFormatException =>
                        VisorMessageBox.wtf(this,
                        <span>
                            <b>Incorrect value for type Long.</b><br/>
                            Should be in <i>{Long.MinValue}</i> &ndash; <i>{Long.MaxValue}</i> range.
                        </span>
                    )


                        { valueTf.requestFocusInWindow(); break() }
                }
            }

            if ("Short" == tp) {
                try
                    { mdl.addRow(tp, java.lang.Short.parseShort(value).asInstanceOf[AnyRef]); break() }
                catch {
                    case ignored: NumberFormatException =>
                        VisorMessageBox.wtf(this,
                        <span>
                            <b>Incorrect value for type Short.</b><br/>
                            Should be in <i>{Short.MinValue}</i> &ndash; <i>{Short.MaxValue}</i> range.
                        </span>
                    )

                        { valueTf.requestFocusInWindow(); break() }
                }
            }

            if ("Byte" == tp) {
                try
                    { mdl.addRow(tp, java.lang.Byte.parseByte(value).asInstanceOf[AnyRef]); break() }
                catch {
                    case ignored: NumberFormatException =>
                        VisorMessageBox.wtf(this,
                        <span>
                            <b>Incorrect value for type Byte.</b><br/>
                            Should be in <i>{Byte.MinValue}</i> &ndash; <i>{Byte.MaxValue}</i> range.
                        </span>
                    )

                        { valueTf.requestFocusInWindow(); break() }
                }
            }

            if ("Float" == tp) {
                try
                    { mdl.addRow(tp, java.lang.Float.parseFloat(value).asInstanceOf[AnyRef]); break() }
                catch {
                    case ignored: NumberFormatException =>
                        VisorMessageBox.wtf(this, "Incorrectly formatted value for type <b>Float</b>.")

                        { valueTf.requestFocusInWindow(); break() }
                }
            }

            if ("Double" == tp) {
                try
                    { mdl.addRow(tp, java.lang.Double.parseDouble(value).asInstanceOf[AnyRef]); break() }
                catch {
                    case ignored: NumberFormatException =>
                        VisorMessageBox.wtf(this, "Incorrectly formatted value for type <b>Double</b>.")

                        { valueTf.requestFocusInWindow(); break() }
                }
            }

            mdl.addRow(tp, value)
        }
    }
}

object VisorLoadCachesParamsDialog extends Serializable {
    /** Pre-defined types. */
    private final val TYPES = Array[String]("String", "Character", "Integer", "Long", "Short", "Byte", "Float", "Double", "Boolean", "Date")

    /** Tool tips for types. */
    private final val TYPES_TOOLTIPS =
        scala.Predef.Map[String, String](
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

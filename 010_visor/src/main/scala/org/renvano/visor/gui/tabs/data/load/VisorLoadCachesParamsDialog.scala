/*
 * A dialog that collects a time to live in seconds and an ordered list of typed user parameters
 * for loading caches. The type combo switches a CardLayout between a text field, a date spinner
 * and a true/false combo. addRow parses the entered value by the chosen type and appends a row to
 * the model, and a model listener keeps the row actions and the parameter count label current.
 * Every edit of the time to live field re-runs validate, which enables Load only for non-negative
 * whole numbers. showAndChooseParams returns the stored selection and the model values once
 * centerShow returns.
 */
package org.renvano.visor.gui.tabs.data.load

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextListCellRenderer
import org.renvano.visor.gui.common.renderers.VisorTimeStampRenderer
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorStyledLabel, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import com.jidesoft.spinner.DateSpinner
import com.jidesoft.swing.JideScrollPane
import javax.swing._
import javax.swing.event._
import javax.swing.table._
import java.awt.CardLayout
import java.awt.{Dimension, Window}
import java.awt.event._
import java.util.Date
import org.jetbrains.annotations.Nullable
import scala.util.control.Breaks._

/**
 * Dialog to choose time to live and optional user parameters for caches loading.
 */
private final class VisorLoadCachesParamsDialog(
    win: Window,
    cnt: Int
) extends VisorDialog(win) {
    /**
     * Table model holding the parameter rows; the table, the row actions and showAndChooseParams
     * all work on this one instance.
     */
    private[this] val mdl = new VisorLoadCachesParamsModel

    /** Date format for date parameters. */
    private[this] val DMY_HMS = "dd/MM/yyyy HH:mm:ss"

    /** Selected time to live, `-1` if nothing was selected. */
    private[this] var selection = -1L

    /**
     * Runs select. The same action is the dialog default and is fired by Enter in the time to live
     * field.
     */
    private[this] val selAct = VisorAction("Load", "<html><b>Load</b> Selected Caches</html>", "navigate_check.png",
        (e: ActionEvent) => {
            select()
        }
    )

    private[this] val addRowAct = VisorAction("Add Parameter", "<html>Add <b>Cache Loading Parameter</b></html>",
        (e: ActionEvent) => {
            addRow()
        }
    )

    private[this] val moveUpRowAct = VisorAction("Up", "<html><b>Move Up</b> Selected Row</html>",
        "arrow2_up_green.png", (_: ActionEvent) => mdl.moveSelectedRow(up = true))

    private[this] val moveDownRowAct = VisorAction("Down", "<html><b>Move Down</b> Selected Row</html>",
        "arrow2_down_red.png", (_: ActionEvent) => mdl.moveSelectedRow(up = false))

    private[this] val rmRowAct = VisorAction("Remove", "<html><b>Remove</b> Selected Row</html>",
        "selection_delete.png", (_: ActionEvent) => mdl.removeSelectedRow())

    private[this] val clearAct = VisorAction("Clear All", "<html><b>Clear</b> All Table Entries</html>",
        (_: ActionEvent) => mdl.clear())

    /**
     * Updates actions enabled state.
     */
    private[this] def updateActions(rowCnt: Int) {
        // Each condition tests rowCnt > 0 first. The initial updateActions(0) call runs before tbl
        // is assigned, so this short circuit keeps tbl from being read. Example: with 3 rows and
        // row 2 selected, Up is enabled and Down is not, because 2 == 3 - 1.
        rmRowAct.setEnabled(rowCnt > 0 && tbl.getSelectedRow != -1)
        moveUpRowAct.setEnabled(rowCnt > 0 && tbl.getSelectedRow > 0)
        moveDownRowAct.setEnabled(rowCnt > 0 && tbl.getSelectedRow >= 0 && tbl.getSelectedRow != rowCnt - 1)
        clearAct.setEnabled(rowCnt > 0)
    }

    // Update actions' initial state.
    updateActions(0)

    /**
     * Time to live in seconds; the label next to it says 0 means infinite.
     */
    private[this] val ttlTf = new JTextField("0", 10)

    /**
     * The item names must match the keys of typeCbTooltips, since tooltip lookups call get on the
     * Option. They must also match the strings compared in itemStateChanged and addRow.
     */
    private[this] val typeCb = new JComboBox[AnyRef](Array[AnyRef]("String", "Character", "Integer", "Long", "Short",
        "Byte", "Float", "Double", "Boolean", "Date"))

    private[this] val typeCbTooltips = Map(
        "String" -> "java.lang.String",
        "Character" -> "java.lang.Character",
        "Integer" -> "java.lang.Integer",
        "Long" -> "java.lang.Long",
        "Short" -> "java.lang.Short",
        "Byte" -> "java.lang.Byte",
        "Float" -> "java.lang.Float",
        "Double" -> "java.lang.Double",
        "Boolean" -> "java.lang.Boolean",
        "Date" -> "java.util.Date - value in format day/month/year hour:minute:second"
    )

    /** Panel with value editors for different types. */
    private[this] val valuePanel = new JPanel(new CardLayout())

    /**
     * Value editor for every type except Boolean and Date.
     */
    private[this] val valueTf = new JTextField("", 40)

    private[this] val boolCb = new JComboBox[AnyRef](Array[AnyRef]("true", "false"))

    /**
     * Uses the same day/month/year pattern that the Date tooltip describes.
     */
    private[this] val timeSpinner = new DateSpinner(DMY_HMS)

    timeSpinner.setAllowsInvalid(false)

    /**
     * Renderer for the value cells of rows whose type is Date.
     */
    private[this] val dateRend = new VisorTimeStampRenderer("<b>Value</b> &#10159; ", year = true, allowNegative = true)

    private[this] val tbl = new VisorTable(mdl) {
        // Column 1 holds the type name. For any column other than 0 and 1, a row typed "Date" gets
        // dateRend, so a row ("Date", someDate) shows its value as a timestamp. Every other cell
        // falls back to the default renderer.
        override def getCellRenderer(row: Int, col: Int): TableCellRenderer = {
            if (col != 0 && col != 1) {
                val tp = getValueAt(row, 1)

                if (tp == "Date")
                    return dateRend
            }

            super.getCellRenderer(row, col)
        }
    }

    /**
     * Styled text in which {n:b} shows the count in bold; it starts at 0 until the model first
     * changes.
     */
    private[this] val paramCntLb = VisorStyledLabel("{0:b}")

    // tipMk maps each item to its tooltip text; an item missing from the map would throw here.
    typeCb.setRenderer(new VisorTextListCellRenderer[AnyRef](tipMk = (s: String) => typeCbTooltips.get(s).get))
    typeCb.setMaximumRowCount(10)

    // Fixes the combo height to 22 pixels.
    VisorGuiUtils.setPreferredHeight(typeCb, 22)

    // Update tooltip for items.
    typeCb.setToolTipText(typeCbTooltips.get("String").get)

    // Add listener that will update tooltip for items.
    typeCb.addItemListener(new ItemListener() {
        // The active card follows the selected type. Switching to Date clears the text field and
        // resets the spinner to the current time. Switching to Boolean clears the text field and
        // resets the combo to "true". Other types keep whatever text is in the field.
        def itemStateChanged(e: ItemEvent) {
            val v = typeCb.getSelectedItem.toString

            val cl = valuePanel.getLayout.asInstanceOf[CardLayout]

            typeCb.setToolTipText(typeCbTooltips.get(v).get)

            if ("Date" == v) {
                valueTf.setText("")

                timeSpinner.getModel.asInstanceOf[SpinnerDateModel].setValue(new Date())
                cl.show(valuePanel, "time");
            }
            else if ("Boolean" == v) {
                valueTf.setText("")

                boolCb.setSelectedIndex(0)
                cl.show(valuePanel, "bool");
            }
            else
                cl.show(valuePanel, "txt");
        }
    })

    tbl.setVisibleRowCount(10)
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    mdl.sortableTable = tbl

    // After any model change, refreshes the enabled state of the actions and the count label from
    // the current row count.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            val rowCnt = mdl.getRowCount

            updateActions(rowCnt)

            paramCntLb.setStyledText("{" + rowCnt + ":b}")
        }
    })

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Skips intermediate events while the selection is still being dragged, so actions
            // update once per final selection.
            if (!evt.getValueIsAdjusting)
                updateActions(mdl.getRowCount)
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
        null,
        tbl.exportAction
    )))

    // Insert and remove events cover all typing and pasting, so validation runs on every text
    // change. changedUpdate reports attribute changes only and is left empty.
    ttlTf.getDocument.addDocumentListener(new DocumentListener {
        @impl def changedUpdate(e: DocumentEvent) {}

        @impl def removeUpdate(e: DocumentEvent) {
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        }

        @impl def insertUpdate(e: DocumentEvent) {
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    // Enter revalidates the current text, then loads only if the text passed validation.
    ttlTf.addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            validate(ttlTf.getText)

            if (selAct.isEnabled)
                selAct.actionPerformed(evt)
        }
    })

    // The banner shows the number of caches passed in as cnt.
    VisorGridBagHelper(this)
        .add(new VisorDialogBanner("data_into.png", "Load From Persistent Storage", "Caches: {" + cnt + ":b}"), "xy=0:0, ha=w, gw=2")
        .add(ttlPanel,  "xy=0:1, ha=nw, in=15:10:0:8, fi=hor")
        .add(paramPanel, "xy=0:2, ha=nw, in=15:10:5:8, fi=hor")
        .add(VisorButton(addRowAct, 6), "xy=0:3, in=0:12:0:0, an=w")
        .add(VisorGridBagHelper(new JPanel())
            .add(new JLabel("Parameters: "), "xy=0:0, in=0:0:0:0, an=sw")
            .add(paramCntLb, "xy=1:0, in=0:0:-1:0, an=sw")
            .add(new JLabel(), "xy=2:0, ha=c")
            .add(VisorButton(moveUpRowAct), "xy=3:0, an=se, in=0:10:0:5")
            .add(VisorButton(moveDownRowAct), "xy=4:0, an=se, in=0:0:0:10")
            .add(VisorButton(rmRowAct), "xy=5:0, an=se, in=0:0:0:5")
            .add(VisorButton(clearAct), "xy=6:0, an=se")
            .add(VisorButton(tbl.copyRowsAction), "xy=7:0, in=0:10:0:0, an=se")
            .add(VisorButton(tbl.exportAction), "xy=8:0, in=0:10:0:0, an=se")
            .container,
        "xy=0:4, ha=c, in=5:12:0:10"
        )
        .add(new JideScrollPane(tbl), "xy=0:5, in=5:12:0:9, wx=1.0, wy=1.0, fi=both")
        .add(VisorGridBagHelper(new JPanel())
            .add(VisorButton(selAct), "xy=0:0")
            .add(VisorButton(closeAct), "xy=1:0, in=0:10:0:0")
            .container,
            "xy=0:6, ha=c, gw=2, in=10:0:10:0"
        )

    // Makes Load the action triggered by the dialog default key.
    setDefaultAction(selAct)

    setResizable(true)
    // Keeps the resizable dialog large enough for the button row and the table.
    setMinimumSize(new Dimension(520, 400))

    /**
     * Closes dialog and resets selection.
     */
    override def close() {
        // Resetting here means that closing any way other than Load leaves -1 as the returned time
        // to live.
        selection = -1

        super.close()
    }

    /**
     * Shows this dialog.
     *
     * @return Tuple with selected time to live and array of additional parameters.
     *         Time to live is `-1` if no selection was made.
     */
    @Nullable def showAndChooseParams(): (Long, Array[Any]) = {
        // The pair is built only after centerShow returns. The parameters come from the model
        // whether or not Load was chosen.
        centerShow()

        (selection, mdl.values)
    }

    /**
     * Closes dialog and stores entered time to live.
     */
    private[this] def select() {
        // close must run before the assignment, because close resets selection to -1 and would
        // otherwise overwrite the entered value.
        close()

        // select runs only while selAct is enabled, which validate allows only for trimmed text
        // that parses as a non-negative Long.
        selection = ttlTf.getText.trim.toLong
    }

    /**
     * Enables load action only for non-negative time to live.
     *
     * @param txt Value to validate.
     */
    private def validate(txt: String) {
        assert(txt != null)

        try {
            // The empty check comes before toLong. So " 30 " enables Load, "-5" disables it, "" is
            // caught by the empty check, and "abc" throws and disables it.
            selAct.setEnabled(!txt.trim.isEmpty && txt.trim.toLong >= 0)
        }
        catch {
            case ignore: NumberFormatException =>
                selAct.setEnabled(false)
        }
    }

    /**
     * Adds parameter of selected type to the table.
     */
    private[this] def addRow() {
        // break() leaves the block early: after a Boolean or Date row is added, or after an empty
        // value is rejected.
        breakable {
            val tp = typeCb.getSelectedItem.toString.trim

            // Special handling for boolean and date types.
            tp match {
                case "Boolean" ⇒
                    // Boxes true only when the selected item is the string "true".
                    mdl.addRow(tp, Boolean.box("true" == boolCb.getSelectedItem))

                    break()

                case "Date" ⇒
                    // Date rows take the spinner date and ignore the text field.
                    mdl.addRow(tp, timeSpinner.getModel.asInstanceOf[SpinnerDateModel].getDate)

                    break()

                case _ ⇒ // No-op.
            }

            val value = valueTf.getText.trim

            // Only the text-edited types reach this point, and none of them may be empty after
            // trimming.
            if (value.isEmpty) {
                VisorMessageBox.wtf(this, "Value can not be empty.")

                valueTf.requestFocusInWindow()

                break()
            }

            if (tp == "Character") {
                // Exactly one character is required after trimming, so "ab" is rejected with a
                // message.
                if (value.size == 1)
                    mdl.addRow(tp, Char.box(value.charAt(0)))
                else {
                    VisorMessageBox.wtf(this, "For type <b>Character</b> enter exactly <b>1</b> character.")

                    valueTf.requestFocusInWindow()
                }
            }
            else if (tp == "Integer") {
                try
                    // Out-of-range input such as "3000000000" fails toInt and shows the Integer
                    // range.
                    mdl.addRow(tp, Int.box(value.toInt))
                catch {
                    case ignore: NumberFormatException ⇒
                        VisorMessageBox.wtf(this, "Incorrect value for type <b>Integer</b>.<br>" +
                            "Should be in <i>" + Int.MinValue + "</i> &ndash; <i>" + Int.MaxValue + "</i> range.")

                        valueTf.requestFocusInWindow()
                }
            }
            else if (tp == "Long") {
                try
                    mdl.addRow(tp, Long.box(value.toLong))
                catch {
                    case ignore: NumberFormatException ⇒
                        VisorMessageBox.wtf(this, "Incorrect value for type <b>Long</b>.<br>" +
                            "Should be in <i>" + Long.MinValue + "</i> &ndash; <i>" + Long.MaxValue + "</i> range.")

                        valueTf.requestFocusInWindow()
                }
            }
            else if (tp == "Short") {
                try
                    // Any value outside -32768 to 32767 fails toShort.
                    mdl.addRow(tp, Short.box(value.toShort))
                catch {
                    case ignore: NumberFormatException ⇒
                        VisorMessageBox.wtf(this, "Incorrect value for type <b>Short</b>.<br>" +
                            "Should be in <i>" + Short.MinValue + "</i> &ndash; <i>" + Short.MaxValue + "</i> range.")

                        valueTf.requestFocusInWindow()
                }
            }
            else if (tp == "Byte") {
                try
                    // "200" fails toByte because it exceeds 127, and the message shows the Byte
                    // range.
                    mdl.addRow(tp, Byte.box(value.toByte))
                catch {
                    case ignore: NumberFormatException ⇒
                        VisorMessageBox.wtf(this, "Incorrect value for type <b>Byte</b>.<br>" +
                            "Should be in <i>" + Byte.MinValue + "</i> &ndash; <i>" + Byte.MaxValue + "</i> range.")

                        valueTf.requestFocusInWindow()
                }
            }
            else if (tp == "Float") {
                try
                    // toFloat accepts forms such as "1e3". On failure the message gives no range,
                    // only a format hint.
                    mdl.addRow(tp, Float.box(value.toFloat))
                catch {
                    case ignore: NumberFormatException ⇒
                        VisorMessageBox.wtf(this, "Incorrectly formatted value for type <b>Float</b>.")

                        valueTf.requestFocusInWindow()
                }
            }
            else if (tp == "Double") {
                try {
                    // Same handling as Float, but parsed as a Double.
                    mdl.addRow(tp, Double.box(value.toDouble))
                }
                catch {
                    case ignore: NumberFormatException ⇒
                        VisorMessageBox.wtf(this, "Incorrectly formatted value for type <b>Double</b>.")

                        valueTf.requestFocusInWindow()
                }
            }
            else
                // String values are stored as the trimmed text.
                mdl.addRow(tp, value)
        }
    }

    /**
     * @return Panel with time to live field.
     */
    private[this] def ttlPanel: JPanel = {
        // Builds a new panel on each call; the layout code calls it once.
        val p = new JPanel()

        p.setBorder(VisorGuiUtils.titledBorder("Loaded Entries Time To Live"))

        VisorGridBagHelper(p)
            .add(ttlTf, "xy=0:0, an=w")
            .add(new JLabel("<html>sec <font size='-2' color='#666666'>(0 for infinite)</font></html>"),
                "xy=1:0, in=0:5:0:0")
            .add(new JLabel, "xy=2:0, ha=w")

        p
    }

    /**
     * @return Panel with parameter type and value editors.
     */
    private[this] def paramPanel: JPanel = {
        val p = new JPanel()

        val typeLb = new JLabel("Type:")
        val valueLb = new JLabel("Value:")

        p.setBorder(VisorGuiUtils.titledBorder("Optional User Parameter"))

        // Pinning preferred, minimum and maximum to the same size keeps the combo from stretching
        // or shrinking inside the grid.
        val sz = typeCb.getPreferredSize

        typeCb.setPreferredSize(sz)
        typeCb.setMinimumSize(sz)
        typeCb.setMaximumSize(sz)

        // The card names "txt", "time" and "bool" must match the names shown by the type combo
        // listener.
        valuePanel.add(valueTf, "txt")
        valuePanel.add(
            VisorGridBagHelper(new JPanel)
                .add(timeSpinner, "xy=0:0")
                .add(new JLabel, "xy=1:0, ha=w")
                .container,
            "time"
        )
        valuePanel.add(
            VisorGridBagHelper(new JPanel)
                .add(boolCb, "xy=0:0")
                .add(new JLabel, "xy=1:0, ha=w")
                .container,
            "bool"
        )

        // The value card panel sits in column 4, to the right of the type combo, which spans two
        // grid columns.
        VisorGridBagHelper(p)
            .add(typeLb, "xy=0:0, an=w")
            .add(typeCb, "xy=1:0, in=0:5:0:15, gw=2, an=w")
            .add(valueLb, "xy=3:0, an=w, in=0:0:0:0")
            .add(valuePanel, "xy=4:0, in=0:5:0:0, gw=1, ha=w")

        p
    }
}

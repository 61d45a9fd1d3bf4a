package org.renvano.visor.gui.dialogs.connect

import org.apache.ignite.internal.util.lang.GridFunc._
import org.apache.ignite.internal.util.scala.impl

import javax.swing.event.{DocumentEvent, ListSelectionEvent, TableModelEvent}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import javax.swing.{JSpinner, SwingConstants}

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorServerAddress
import org.renvano.visor.gui.pref.VisorPreferences

import java.awt.event.{ActionEvent, ItemEvent, ItemListener}
import java.text._

/**
 * Visor client address chooser panel.
 */
class VisorClientChooserPanel(
    conAct: VisorAction,
    conSslAct: VisorAction,
    dfltAddr: VisorServerAddress) extends VisorPanel {
    private[this] val addrTf = VisorValueTextField(
        "Address:",
        <html><b>IP Address</b> Or <b>Host Name</b> Of Node To Connect</html>,
        20,
        0,
        dfltAddr.host
    )

    private[this] val portSpin = VisorValueSpinner(
        "Port:",
        <html><b>Port Number</b> For Connecting To Node</html>,
        dfltAddr.port, 1, 65535, 1, 5
    )

    private[this] val useDfltPortCh = VisorCheckBox(
        "Use Default Port",
        <html>Connect To Grid Using <b>Default Port</b>: {11211}</html>,
        false
    )

    private[this] val useRouterCh = VisorCheckBox(
        "Use This Address Only",
        <html>
            Connect To Grid Using <b>Specified Address And Port Only</b><br/><br/>
            <b>NOTE:</b> This connection mode could be used with router or port forwarding.<br/>
            For example, ssh port forwarding: ssh user@myserver -L &lt;local port&gt;/&lt;remote address&gt;/&lt;remote port&gt; -N
        </html>,
        false
    )

    useDfltPortCh.addItemListener(new ItemListener {
        override def itemStateChanged(e: ItemEvent) = e.getStateChange match {
            case ItemEvent.SELECTED =>
                portSpin.setValue(11211)
                portSpin.setEnabled(false)
            case _ =>
                portSpin.setEnabled(true)
        }
    })

    portSpin.setEditor(new JSpinner.NumberEditor(portSpin, "#"))

    addrTf.getDocument.addDocumentListener(new VisorDocumentListener {
        override def check(e: DocumentEvent) = if (addrTf.isShowing) validateInput()
    })

    private[this] val mdl = new VisorClientChooserHistoryTableModel()
    private[this] val tbl = VisorTable(mdl, VisorConnectDialog.getClass.getSimpleName)

    val rmvRowsAct = VisorAction(
        "Remove",
        <html><b>Remove</b> Selected Row From History</html>,
        "table_row_delete",
        enabled = true,
        t = false)((x: ActionEvent) => {
            if (tbl.getSelectedRow >= 0) {
                // Restore selection.
                mdl.remove(tbl.getSelectedRow).foreach(row => tbl.selectRow(row))

                VisorPreferences.connectAddressHistory(mdl.rows)
            }
        })

    tbl.addPopup(Seq(
        conAct,
        rmvRowsAct,
        null,
        tbl.copyRowsAction,
        tbl.exportAction
    ))

    tbl.setDoubleClickAndEnterActions(VisorAction()(
        (e: ActionEvent) => {
            chooseSelected()

            conAct.execute(VisorClientChooserPanel.this)
        })
    )

    tbl.singleSelection()

    tbl.addSelectionListener((e: ListSelectionEvent) => if (!e.getValueIsAdjusting) {
        chooseSelected()

        rmvRowsAct.setEnabled(tbl.getSelectedRowCount > 0)
    })

    mdl.addModelChangedListener(
        (x: TableModelEvent) => rmvRowsAct.setEnabled(mdl.getRowCount > 0))

    // Select default address.
    mdl.selectRow(dfltAddr)

    val overlay = VisorOverlayBusyMessage(
        new com.jidesoft.swing.JideScrollPane(tbl),
        "No Connections",
        "No connections found in history."
    )

    mdl.setOverlay(overlay)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(VisorMigLayoutHelper("ins 0", "[][]15[][]5[]15[]push[]15[]5[]").
            addNamed(addrTf).
            addNamed(portSpin).
            add(useDfltPortCh).
            add(useRouterCh).
            addButton(rmvRowsAct).
            addButton(tbl.copyRowsAction).
            addButton(tbl.exportAction).container
        ).
        add(overlay.layered)

    /**
     * Enables or disables controls
     */
    private[connect] def validateInput() {
        def nonEmpty(s: String) = !isEmpty(s) && !s.trim.isEmpty

        val canConnect = nonEmpty(addrTf.getText)

        conAct.setEnabledAndTip(canConnect,
                           <span><b>Connect</b> To Grid Using Selected Address And Port</span>,
                           <span><b>Address</b> Is <b>Required</b> To Connect To Grid</span>)

        conSslAct.setEnabledAndTip(canConnect,
                                <span><b>Connect</b> To Grid Via SSL Using Selected Address And Port</span>,
                                <span><b>Address</b> Is <b>Required</b> To Connect To Grid</span>)
    }

    /**
     * Gets host name or IP address.
     *
     * @return Host name or IP address.
     */
    def address = addrTf.getText

    /**
     * Gets port number.
     *
     * @return Port number.
     */
    def port = portSpin.asInt

    /**
     * @return `True` if this is router mode.
     */
    def useRouter = useRouterCh.isSelected

    /**
     * Populates address and port fields from selected row in table.
     */
    private[this] def chooseSelected() {
        val row = tbl.getSelectedRow

        if (row >= 0) {
            val srv = mdl.rowAt(row)

            addrTf.setText(srv.host)
            portSpin.setValue(srv.port)
            useRouterCh.setSelected(srv.router)
        }
    }
}

object VisorClientChooserPanel {
    /**
     * Saves administration console host history.
     *
     * @param adr Server address to add into history.
     */
    def saveHistory(adr: VisorServerAddress) {
        adr.lastUsed = System.currentTimeMillis

        val history = Seq(adr) ++ VisorPreferences.connectAddressHistory.filterNot(_ == adr)

        VisorPreferences.connectAddressHistory(history)
    }
}

/**
 * Visor client address history table model.
 */
class VisorClientChooserHistoryTableModel extends AbstractTableModel with VisorTableModel {
    private[connect] var rows = VisorPreferences.connectAddressHistory

    private[this] val fmt = new DecimalFormat("#")

    @impl def getColumnCount = 4

    @impl def getRowCount = rows.size

    override def getColumnName(col: Int) = col match {
        case 0 => "Address"
        case 1 => "Port"
        case 2 => "Use This Address Only"
        case 3 => "Last Used"
    }

    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.host
            case 1 => fmt.format(r.port)
            case 2 => r.router
            case 3 => r.lastUsed
        }
    }

    /**
     * Gets tooltips for table header.
     *
     * @param col Column index in table header.
     */
    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 =>
            <html><b>IP Address</b> Or <b>Host Name</b> Of Node To Connect{SORT_TOOLTIP_HTML}</html>

        case 1 =>
            <html><b>Port Number</b> For Connecting To Node{SORT_TOOLTIP_HTML}</html>

        case 2 =>
            <html><b>Use This Address Only</b>{SORT_TOOLTIP_HTML}</html>

        case 3 =>
            <html><b>Time of Last Used</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer

        case 1 => new VisorTextCellRenderer(SwingConstants.RIGHT)

        case 2 => new VisorBooleanTextCellRenderer(
            "\u2713",
            "Yes",
            " ",
            "No",
            <html>Connect To Grid Using This Address Only => <b>%s</b></html>
        )

        case 3 => new VisorTimeStampCellRenderer(<html><b>Last Used</b> => %s</html>)
    }

    override def columnWidth(col: Int): Double =
        col match {
            case 0 => 57
            case 1 => 10
            case 2 => 19
            case 3 => 14
        }

    def rowAt(row: Int) = rows(actualRowAt(row))

    def remove(row: Int): Option[Int] = {
        val ar = actualRowAt(row)

        rows = {
            val (l1, l2) = rows.splitAt(actualRowAt(row))

            l1 ++ l2.tail
        }

        notifyTableDataChanged()

        if (ar < getRowCount)
            Some(sortedRowAt(ar))
        else if (ar > 0)
            Some(sortedRowAt(ar - 1))
        else
            None
    }

    override def selectionKeyAt(actualRow: Int) = rows(actualRow)

    override def sortColumns = Seq(-3)
}

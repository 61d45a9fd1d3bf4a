package org.renvano.visor.gui.dialogs.connect

import java.awt.event.{ActionEvent, ItemEvent, ItemListener}
import javax.swing.JPanel
import javax.swing.JSpinner.NumberEditor
import javax.swing.event.{DocumentEvent, ListSelectionEvent, TableModelEvent, TableModelListener}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.lang.GridFunc._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorServerAddress
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * @param dfltAddr Default address to put in address field.
 * @param conAct Node connection action.
 */
class VisorClientChooserPanel(conAct: VisorAction, dfltAddr: VisorServerAddress) extends VisorPanel {
    /** Address text field. */
    private[this] val addrTf = VisorValueTextField("Address:", VisorGuiUtils.xmlElementToString(
        <html><b>IP Address</b> Or <b>Host Name</b> Of Node To Connect</html>),
        20, 0, dfltAddr.host)

    /** Port spinner. */
    private[this] val portSpin = VisorValueSpinner("Port:", VisorGuiUtils.xmlElementToString(
        <html><b>Port Number</b> For Connecting To Node</html>),
        dfltAddr.port, 1, 65535, 1, 5)

    /** Use default port check box. */
    private[this] val useDfltPortCh = VisorCheckBox("Use Default Port", VisorGuiUtils.xmlElementToString(
        <html>Connect To Grid Using <b>Default Port</b>: {VisorPreferences.DFLT_CONNECT_PORT}</html>),
        false)

    useDfltPortCh.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                portSpin.setValue(VisorPreferences.DFLT_CONNECT_PORT)
                portSpin.setEnabled(false)
            }
            else
                portSpin.setEnabled(true)
        }
    })

    portSpin.setEditor(new NumberEditor(portSpin, "#"))

    addrTf.getDocument.addDocumentListener(new VisorDocumentListener {
        override def check(e: DocumentEvent) {
            if (addrTf.isShowing) validateInput()
        }
    })

    /** Node history table model. */
    private[this] val mdl = new VisorClientChooserHistoryTableModel

    /** Table with all known addresses. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.setDoubleClickAndEnterActions(VisorAction(body = (e: ActionEvent) => {
        chooseSelected()

        conAct.execute(VisorClientChooserPanel.this)
    }))

    tbl.singleSelection()

    /** Action to remove selected row. */
    val rmvRowsAct: VisorAction = VisorAction("Remove", VisorGuiUtils.xmlElementToString(
        <html><b>Remove</b> Selected Row From History</html>),
        "table_row_delete", hideActionText = true, initialEnabled = false,
        body = (e: ActionEvent) => {
            if (tbl.getSelectedRow >= 0) {
                mdl.remove(tbl.getSelectedRow).foreach(row => tbl.selectRow(row))

                saveHistory()
            }
        })

    // Selection listener.
    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting) {
            chooseSelected()

            rmvRowsAct.setEnabled(tbl.getSelectedRowCount > 0)
        }
    })

    // Add node history table model listener to manage 'remove' action availability.
    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            rmvRowsAct.setEnabled(mdl.getRowCount > 0)
        }
    })

    mdl.selectRow(dfltAddr)

    /** Overlay on top of table. */
    val overlay = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Connections", "No Connections Found In History")

    mdl.setOverlay(overlay)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[][]15[][]5[]push[]5[]")
            .add(addrTf.nameLabel).add(addrTf)
            .add(portSpin.nameLabel).add(portSpin)
            .add(useDfltPortCh)
            .add(VisorButton(rmvRowsAct))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(overlay.layered)
    
    /**
     * @return Address.
     */
    def address: String = {
        addrTf.getText
    }

    /**
     * @return Port.
     */
    def port: Int = {
        portSpin.asInt
    }

    /**
     * @return REST server address as in VisorServerAddress instance.
     */
    def restAddress: VisorServerAddress = {
        new VisorServerAddress(address, port)
    }

    /**
     * Saves history for addresses we were trying to connect to.
     *
     * @param inputAddr Address to put on top of history, or none to save history as is.
     */
    def saveHistory(inputAddr: Option[VisorServerAddress] = None) {
        val rows = mdl.rows

        val history = inputAddr match {
            case Some(adr) =>
                adr.lastUsed = System.currentTimeMillis()

                Seq(adr) ++ rows.filter(_ != adr)

            case None => rows
        }

        VisorPreferences.setConnectAddressHistory(history.map(_.write).mkString("|"))
    }

    /**
     * Validates input.
     */
    private[connect] def validateInput() {
        /**
         * Check if string contain non-space characters.
         *
         * @param s Initial string.
         * @return `true` if string is not empty.
         */
        def nonEmpty(s: String) = !isEmpty(s) && !s.trim.isEmpty

        val canConnect = nonEmpty(addrTf.getText)

        conAct.setEnabledAndTip(canConnect,
            <span><b>Connect</b> To Grid Using Selected Address And Port</span>,
            <span><b>Address</b> Is <b>Required</b> To Connect To Grid</span>)
    }

    /**
     * Choose selected row in nodes table to fields.
     */
    private[this] def chooseSelected() {
        val row = tbl.getSelectedRow

        if (row >= 0) {
            val srv = mdl.rowAt(row)

            addrTf.setText(srv.host)
            portSpin.setValue(srv.port)
        }
    }
}

/**
 * History connection addresses table model.
 */
class VisorClientChooserHistoryTableModel extends AbstractTableModel with VisorTableModel {
    /** Data rows. */
    private[connect] var rows = VisorPreferences.getConnectAddressHistory

    /** Formatter. */
    private[this] val fmt = new java.text.DecimalFormat("#")

    @impl def getColumnCount(): Int = 3
    @impl def getRowCount(): Int = rows.size

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Address"
            case 1 => "Port"
            case 2 => "Last Used"
        }
    }

    @impl def valueAt(row: Int, col: Int): Any = {
        val r = rows(row)
        
        col match {
            case 0 => r.host
            case 1 => fmt.format(r.port)
            case 2 => r.lastUsed
        }
    }

    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => VisorGuiUtils.xmlElementToString(
                <html><b>IP Address</b> Or <b>Host Name</b> Of Node To Connect{SORT_TOOLTIP_HTML}</html>)

            case 1 => VisorGuiUtils.xmlElementToString(
                <html><b>Port Number</b> For Connecting To Node{SORT_TOOLTIP_HTML}</html>)

            case 2 => VisorGuiUtils.xmlElementToString(
                <html><b>Time of Last Used</b>{SORT_TOOLTIP_HTML}</html>)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer

            case 1 => new VisorTextCellRenderer(4)

            case 2 => new VisorTimeStampCellRenderer(
                VisorGuiUtils.xmlElementToString(<span><b>Last Use</b> {"\u27af"} </span>))
        }
    }

    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => remainingColumnWidth(0)
            case 1 => 125
            case 2 => 175
        }
    }

    /**
     * Returns table row for given index.
     *
     * @param row Index to get row for.
     * @return Row value.
     */
    def rowAt(row: Int): VisorServerAddress = {
        rows(actualRowAt(row))
    }

    /**
     * Remove row at given index.
     *
     * @param row Index to remove.
     * @return Index of table model after remove this row.
     */
    def remove(row: Int): Option[Int] = {
        val ar = actualRowAt(row)

        val (l1, l2) = rows.splitAt(actualRowAt(row))

        rows = l1 ++ l2.tail

        notifyTableDataChanged()

        if (ar < getRowCount)
            Some(sortedRowAt(ar))
        else if (ar > 0)
            Some(sortedRowAt(ar - 1))
        else
            None
    }

    override def selectionKeyAt(actualRow: Int): VisorServerAddress = rows(actualRow)

    override def sortColumns: Seq[Int] = Seq(-2)
}

package org.renvano.visor.gui.tabs.dr

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.JideScrollPane
import javax.swing.JPanel
import javax.swing.event.ListSelectionEvent

/**
 * Sender hub out metrics panel.
 */
class VisorDrSenderHubsOutMetricsPanel extends VisorPanel with VisorCompoundUpdateListener {
    private[this] val rmtRcvHubsMdl = new VisorDrSenderRemoteReceiversTableModel()
    private[this] val outMetricsMdl = new VisorDrSenderHubsOutMetricsTableModel()

    rmtRcvHubsMdl.setCompoundUpdateListener(this)

    private[this] val rmtRcvHubsTbl = VisorTable(rmtRcvHubsMdl)

    // Add selection listener.
    rmtRcvHubsTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !this.isCompoundUpdate) {
            this.updated()
        }
    })

    // Setup overlay message in center of table.
    private[this] val rmtRcvHubsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(rmtRcvHubsTbl),
        "No Remote Receiver Hubs Found",
        "Make sure you connected to the right grid."
    )

    rmtRcvHubsMdl.setOverlay(rmtRcvHubsOvrMsg)

    private[this] val outMetricsTbl = VisorTable(outMetricsMdl)

    // Add selection listener.
    outMetricsTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !this.isCompoundUpdate) {
            this.updatedOutMetrics()
        }
    })

    // Setup overlay message in center of table.
    private[this] val outMetricsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(outMetricsTbl),
        "No Sender Hubs Out Metrics Found",
        "Make sure you connected to the right grid."
    )

    outMetricsMdl.setOverlay(outMetricsOvrMsg)

    private[this] val rmtRcvHubsCntLb = VisorNumberLabel(
        "Receiver Hubs:",
        xmlElementToString(
            <html><b>Total Number</b> Of Remote Receiver Hubs Showing => %s</html>
        )
    )

    private[this] val rmtRcvHubsSelLb = VisorSelectedNumberLabel(
        xmlElementToString(
            <html><b>Number Of Selected</b> Remote Receiver Hubs => %s</html>
        )
    )

    private[this] val rmtDcCntLb = VisorNumberLabel(
        "Remote DC:",
        xmlElementToString(
            <html><b>Total Number</b> Of Remote Data Centers Showing => %s</html>
        )
    )

    private[this] val rmtDcSelLb = VisorSelectedNumberLabel(
        xmlElementToString(
            <html><b>Number Of Selected</b> Remote Data Centers => %s</html>
        )
    )

    VisorMigLayoutHelper(this, "ins 0", "[360,fill]10[fill,grow]", "[fill,grow]").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]", "[center]").
                add(rmtRcvHubsCntLb).
                add(rmtRcvHubsSelLb).
                add(VisorButton(rmtRcvHubsTbl.selectAllAction)).
                add(VisorButton(rmtRcvHubsTbl.selectNoneAction)).
                add(VisorButton(rmtRcvHubsTbl.copyRowsAction)).
                add(VisorButton(rmtRcvHubsTbl.exportAction)).
                container).
            add(rmtRcvHubsOvrMsg.layered).
            container).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]", "[center]").
                add(rmtDcCntLb).
                add(rmtDcSelLb).
                add(VisorButton(outMetricsTbl.selectAllAction)).
                add(VisorButton(outMetricsTbl.selectNoneAction)).
                add(VisorButton(outMetricsTbl.copyRowsAction)).
                add(VisorButton(outMetricsTbl.exportAction)).
                container).
            add(outMetricsOvrMsg.layered).container)

    private[this] var lastSelRmtDcs = Seq.empty[Byte]

    /**
     * Updates remote data center counters.
     */
    private[this] def updatedOutMetrics() {
        rmtDcCntLb.setNumber(outMetricsMdl.getRowCount)
        rmtDcSelLb.setSelected(outMetricsTbl.getSelectedRowCount)
    }

    /**
     * Handler for remote receiver hubs selection.
     */
    @impl def updated() {
        eventQueue {
            rmtRcvHubsCntLb.setNumber(rmtRcvHubsMdl.getRowCount)
            rmtRcvHubsSelLb.setSelected(rmtRcvHubsTbl.getSelectedRowCount)
        }

        spawn {
            edtInvokeAndWait {
                lastSelRmtDcs =
                    (if (rmtRcvHubsTbl.getSelectedRowCount > 0)
                        rmtRcvHubsMdl.rememberSelection(rmtRcvHubsMdl.rmtDcAt).toSeq
                    else
                        rmtRcvHubsMdl.selectAll(rmtRcvHubsMdl.rmtDcAt)).asInstanceOf[Seq[Byte]]
            }

            outMetricsMdl.refresh(lastSelRmtDcs)

            eventQueue {
                updatedOutMetrics()
            }
        }
    }

    /**
     * Updates panel for given sender hubs.
     */
    def updatePanel(sndHubs: Seq[UUID]) {
        rmtRcvHubsMdl.refresh(sndHubs)
    }
}

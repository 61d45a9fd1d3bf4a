package org.renvano.visor.gui.tabs.dr

import javax.swing.JPanel
import javax.swing.event.ListSelectionEvent

import com.jidesoft.swing.JideScrollPane

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorButton, VisorNumberLabel, VisorOverlayBusyMessage, VisorPanel, VisorSelectedNumberLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.{VisorMigLayoutHelper => mig}

/**
 * Receiver hubs DR Metrics panel
 */
class VisorDrReceiverHubsOutMetricsPanel extends VisorPanel {
    /** Receiver hubs out metrics model. */
    private[this] val outMetricsMdl = new VisorDrReceiverHubsOutMetricsTableModel

    /** Receiver hub table. */
    private[this] val outMetricsTbl = VisorTable(outMetricsMdl)

    // Overlay message for empty receiver hubs table.
    private[this] val outMetricsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(outMetricsTbl),
        "No Receiver Hubs Metrics Found",
        "Make sure you connected to the right grid."
    )

    outMetricsMdl.setOverlay(outMetricsOvrMsg)

    /** Number of receiver hubs label. */
    private[this] val cntLb = VisorNumberLabel("Receiver Hubs:",
        xmlElementToString(
            <html><b>Total Number</b> Of Receiver Hubs Showing => %s</html>)
    )

    /** Selected number of receiver hubs label. */
    private[this] val selLb = VisorSelectedNumberLabel(
        xmlElementToString(
            <html><b>Number Of Selected</b> Receiver Hubs Nodes => %s</html>
        )
    )

    outMetricsTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting)
            selLb.setNumber(outMetricsTbl.getSelectedRowCount)
    })

    // Add receiver hubs table.
    mig(this, "ins 0", "[fill,grow]", "[fill,grow]")
        .add(mig(new JPanel(), "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
            .add(mig(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]", "[center]")
                .add(cntLb)
                .add(selLb)
                .add(VisorButton(outMetricsTbl.selectAllAction))
                .add(VisorButton(outMetricsTbl.selectNoneAction))
                .add(VisorButton(outMetricsTbl.copyRowsAction))
                .add(VisorButton(outMetricsTbl.exportAction))
                .container)
            .add(outMetricsOvrMsg.layered)
            .container)

    /**
     * Update panel data.
     */
    def updatePanel() {
        outMetricsMdl.refresh()

        eventQueue {
            cntLb.setNumber(outMetricsTbl.getRowCount)
        }
    }
}

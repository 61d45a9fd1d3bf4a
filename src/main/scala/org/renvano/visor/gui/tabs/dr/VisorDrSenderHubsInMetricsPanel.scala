package org.renvano.visor.gui.tabs.dr

import java.util.UUID
import javax.swing.JPanel

import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorButton, VisorCompoundUpdateListener, VisorNumberLabel, VisorOverlayBusyMessage,
    VisorPanel, VisorRelatedPanelObserver2, VisorSelectedNumberLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Sender hubs metrics panel with controls.
 *
 * @param outMetricsPnl Output metrics panel.
 */
class VisorDrSenderHubsInMetricsPanel(private[this] val outMetricsPnl: VisorDrSenderHubsOutMetricsPanel)
    extends VisorPanel with VisorCompoundUpdateListener with VisorRelatedPanelObserver2[UUID, String] {
    private[this] var lastSelSndHubs = Seq.empty[UUID]
    private[this] var lastSelCaches = Seq.empty[String]

    private[this] var updating: Boolean = false

    private[this] val sndHubsMdl = new VisorDrSenderHubsTableModel
    private[this] val inMetricsMdl = new VisorDrSenderHubsInMetricsTableModel

    sndHubsMdl.addCompoundUpdateListener(this)

    private[this] val sndHubsTbl = VisorTable(sndHubsMdl)

    sndHubsTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating)
            updated()
    })

    private[this] val sndHubsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(sndHubsTbl),
        "No Sender Hubs Found",
        "Make sure you connected to the right grid."
    )

    sndHubsMdl.setOverlay(sndHubsOvrMsg)

    private[this] val inMetricsTbl = VisorTable(inMetricsMdl)

    inMetricsTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating)
            fireFiltered()
    })

    private[this] val inMetricsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(inMetricsTbl),
        "No Sender Hubs In Metrics Found",
        "Make sure you connected to the right grid."
    )

    inMetricsMdl.setOverlay(inMetricsOvrMsg)

    private[this] val sndHubsCntLb = VisorNumberLabel(
        "Sender Hubs:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Sender Hubs Showing => %s</html>)
    )

    private[this] val sndHubsSelLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Sender Hubs Nodes => %s</html>))

    private[this] val cachesCntLb = VisorNumberLabel(
        "Caches:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Caches Showing => %s</html>)
    )

    private[this] val cachesSelLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Caches => %s</html>))

    VisorMigLayoutHelper(this, "ins 0", "[360,fill]10[fill,grow]", "[fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]", "[center]")
                .add(sndHubsCntLb)
                .add(sndHubsSelLb)
                .add(VisorButton(sndHubsTbl.selectAllAction))
                .add(VisorButton(sndHubsTbl.selectNoneAction))
                .add(VisorButton(sndHubsTbl.copyRowsAction))
                .add(VisorButton(sndHubsTbl.exportAction))
                .container)
            .add(sndHubsOvrMsg.layered)
            .container)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]", "[center]")
                .add(cachesCntLb)
                .add(cachesSelLb)
                .add(VisorButton(inMetricsTbl.selectAllAction))
                .add(VisorButton(inMetricsTbl.selectNoneAction))
                .add(VisorButton(inMetricsTbl.copyRowsAction))
                .add(VisorButton(inMetricsTbl.exportAction))
                .container)
            .add(inMetricsOvrMsg.layered)
            .container)

    /**
     * Updates sender hubs and caches models.
     */
    @impl def updated() {
        VisorGuiUtils.eventQueue {
            updating = true

            try {
                sndHubsCntLb.setNumber(sndHubsMdl.getRowCount)
                sndHubsSelLb.setSelected(sndHubsTbl.getSelectedRowCount)

                lastSelSndHubs = (if (sndHubsTbl.getSelectedRowCount > 0)
                    sndHubsMdl.rememberSelection().toSeq
                else
                    sndHubsMdl.selectAll()).asInstanceOf[Seq[UUID]]

                inMetricsMdl.refresh(lastSelSndHubs)

                outMetricsPnl.updatePanel(lastSelSndHubs)

                fireFiltered()
            }
            finally {
                updating = false
            }
        }
    }

    private[this] def fireFiltered() {
        cachesCntLb.setNumber(inMetricsMdl.getRowCount)
        cachesSelLb.setSelected(inMetricsTbl.getSelectedRowCount)

        lastSelCaches =
            (if (inMetricsTbl.getSelectedRowCount > 0)
                inMetricsMdl.rememberSelection().toSeq
            else
                inMetricsMdl.selectAll()).asInstanceOf[Seq[String]]

        fireFiltered(lastSelSndHubs, lastSelCaches)
    }

    /**
     * Refreshes sender hubs model.
     */
    def updatePanel() {
        sndHubsMdl.refresh()
    }
}

package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.charts.models._
import javax.swing._
import javax.swing.event.{ChangeEvent, ChangeListener}
import java.awt.event._
import java.awt.Component
import org.renvano.visor.gui.common.charts._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.visor.gui.nodes.VisorNodesSelector
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Streamers charts panel.
 */
class VisorStreamersChartsPanel(src: VisorNodesSelector, owner: JTabbedPane) extends VisorPanel {
    /** Active & Waiting model. */
    private[streamer] val cntsMdl = new VisorStreamerCountsChartModel

    /** Execution time model. */
    private[streamer] val timesMdl = new VisorStreamerTimesChartModel

    /** CPU & load model. */
    private[streamer] val loadsMdl = new VisorStreamerLoadsChartModel()

    /** Executions & failures model. */
    private[streamer] val speedsMdl = new VisorStreamerSpeedsChartModel()

    // Register models as listeners.
    src.addListener(cntsMdl)
    src.addListener(timesMdl)
    src.addListener(loadsMdl)
    src.addListener(speedsMdl)

    /**
     * Builds chart for given model.
     *
     * @param mdl Model.
     * @return Chart.
     */
    private def chart(mdl: VisorTimeLineChartModel): VisorTimeLineChart = new VisorTimeLineChart(mdl)

    /**
     * Builds panel with chart controls: span chooser and legend link.
     *
     * @param m Model.
     * @param name Chart name.
     * @return Panel.
     */
    private def panel(m: VisorTimeLineChartModel, name: String): JPanel = {
        val legend = new VisorChartLegend(m, cols = 1)

        legend.closeLinkAction(() => hidePopup())

        val legendLink = new VisorLink(
            name,
            xmlElementToString(<html>Click To See Legend For <b>{name}</b> Chart</html>),
            e => {
                registerPopupListeners()

                hidePopup()

                val compLoc = e.getComponent.getLocationOnScreen

                val loc = e.getPoint

                loc.translate(compLoc.x, compLoc.y)

                val (xMax, yMax) = screenBounds(loc)

                val width = legend.getPreferredSize.width
                val height = legend.getPreferredSize.height

                val x = if (loc.x + width > xMax) xMax - width else loc.x
                val y = if (loc.y + height > yMax) loc.y - height else loc.y

                val p = PopupFactory.getSharedInstance.getPopup(null, legend, x, y)

                // Save reference to popup.
                popup = Some((legend, p))

                showPopup()
            }
        )

        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push").
            add(new VisorTimeLineChartSpanChooser(m)).
            add(legendLink).
            container
    }

    private val cntsChart = chart(cntsMdl)
    private val timesChart = chart(timesMdl)
    private val loadsChart = chart(loadsMdl)
    private val speedsChart = chart(speedsMdl)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,25%]15[fill,25%]15[fill,25%]15[fill,25%]", "[][fill,grow]").
        add(panel(cntsMdl, "Active & Waiting")).
        add(panel(timesMdl, "Execs. Time")).
        add(panel(loadsMdl, "CPU & Load")).
        add(panel(speedsMdl, "Exec. & Failures")).
        add(cntsChart).
        add(timesChart).
        add(loadsChart).
        add(speedsChart)

    // Close popup by ESC.
    bind(getKeyStroke(KeyEvent.VK_ESCAPE),
        VisorAction(body = (e: ActionEvent) => hidePopup()),
        this,
        JComponent.WHEN_IN_FOCUSED_WINDOW
    )

    private var popup: Option[(Component, Popup)] = None

    /**
     * Cleanups models.
     */
    def cleanup() {
        src.removeListener(cntsMdl)
        src.removeListener(timesMdl)
        src.removeListener(loadsMdl)
        src.removeListener(speedsMdl)

        cntsChart.cleanup()
        timesChart.cleanup()
        loadsChart.cleanup()
        speedsChart.cleanup()
    }

    /**
     * Shows legend popup if any.
     */
    private def showPopup() {
        popup match {
            case Some(p) =>
                p._1.setVisible(true)
                p._2.show()

            case None => // No-op
        }
    }

    /**
     * Hides legend popup if any and forgets it.
     */
    private def hidePopup() {
        popup match {
            case Some(p) =>
                p._1.setVisible(false)
                p._2.hide()

                popup = None

            case None => // No-op
        }
    }

    private var listenersRegistered = false

    /**
     * Registers listeners to hide popup on main frame events.
     */
    private def registerPopupListeners() {
        if (!listenersRegistered) {
            owner.addChangeListener(new ChangeListener {
                override def stateChanged(e: ChangeEvent) {
                    hidePopup()
                }
            })

            win.addWindowFocusListener(new WindowFocusListener {
                override def windowLostFocus(e: WindowEvent) {
                    hidePopup()
                }

                override def windowGainedFocus(e: WindowEvent) {
                    hidePopup()
                }
            })

            win.addComponentListener(new ComponentListener {
                override def componentShown(e: ComponentEvent) {
                    hidePopup()
                }

                override def componentHidden(e: ComponentEvent) {
                    hidePopup()
                }

                override def componentMoved(e: ComponentEvent) {
                    hidePopup()
                }

                override def componentResized(e: ComponentEvent) {
                    hidePopup()
                }
            })

            listenersRegistered = true
        }
    }
}

package org.renvano.visor.gui.statusbar

import org.renvano.visor.gui.VisorGuiManager
import javax.swing._
import java.awt._
import java.awt.event._
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.common.{VisorStyledLabel, VisorAction}
import com.jidesoft.status._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorEventKind}
import VisorEventKind._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.{VisorPreferences, VisorPreferencesDialog}
import org.renvano.visor.gui.dialogs.connect.VisorConnectDialog
import org.renvano.visor.gui.tabs.telemetry.VisorTelemetryIndicator

/**
 * Visor status bar.
 */
object VisorStatusBar {
    /** Status bar - singleton. */
    private[this] val sb = new StatusBar

    /** Status bar item border. */
    private final val BORDER =
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(VisorTheme.STATUS_BAR_BORDER_COLOR, 1),
            VisorTheme.TEXT_INSETS_BORDER
        )

    /** Grid name, config path, etc. */
    private[this] val conLb = new VisorStyledLabel()
    private[this] val lastLb = new VisorStyledLabel()
    private[this] val hncLb = new VisorStyledLabel()
    private[this] val upLb = new VisorStyledLabel()
    private[this] val cpuLb = new VisorStyledLabel()
    private[this] val heapLb = new VisorStyledLabel()
    private[this] val freqLb = new VisorStyledLabel()
    private[this] val evtLb = new VisorStyledLabel()

    /** Telemetry indicator. */
    private[gui] val tmtLb = new VisorTelemetryIndicator

    // Connect label listener.
    conLb.addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            if (e.getClickCount == 2 && e.getButton == MouseEvent.BUTTON1) {
                VisorConnectDialog.open(VisorPreferences.getLastConnectionKind, () ⇒ {
                    VisorGuiManager.frame.restoreOpenedTabs()
                })
            }
        }
    })

    freqLb.addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            if (e.getClickCount == 2 && e.getButton == MouseEvent.BUTTON1)
                new VisorPreferencesDialog().showDialogAndFocusUpdateFreq()
        }
    })

    evtLb.addMouseListener(new MouseAdapter {
        private final val dashAct = VisorAction("Open Dashboard",
            "<html><b>Open Dashboard</b> And Mark Events As Read</html>", "house",
            body = (e: ActionEvent) ⇒ {
                openDashboard()
            }
        )

        private final val markAct = VisorAction("Mark As Read",
            xmlElementToString(<html><b>Mark Events As Read</b></html>),
            body = (e: ActionEvent) ⇒ {
                markAsRead()
            }
        )

        private final val popup = VisorGuiUtils.populatePopup(new JPopupMenu, Seq(dashAct, markAct))

        override def mouseClicked(e: MouseEvent) {
            if (e.getClickCount == 2 && e.getButton == MouseEvent.BUTTON1) openDashboard()
        }

        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private[this] def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger) popup.show(e.getComponent, e.getX, e.getY)
        }

        /**
         * Shows dashboard and marks events as read.
         */
        private def openDashboard() {
            markAsRead()

            VisorGuiManager.frame.openDashboardTab()
        }

        /**
         * Marks events as read.
         */
        private def markAsRead() {
            evtLb.setVisible(false)

            lastEvtTimestamp = System.currentTimeMillis
        }
    })

    tmtLb.addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            if (e.getClickCount == 2 && e.getButton == MouseEvent.BUTTON1) {
                VisorGuiManager.frame.openTelemetryTab()
            }
        }
    })

    /**
     * Setups component UI.
     *
     * @param item Component to setup.
     * @param width Component's preferred and minimum width.
     * @param tooltip Optional component tooltip.
     */
    private[this] def setup(item: JComponent, width: Int, @Nullable tooltip: String = null) {
        assert(item != null)
        assert(width > 0)

        val dim = new Dimension(width, 10)

        item.setMinimumSize(dim)
        item.setPreferredSize(dim)

        item.setAlignmentX(2.0f)

        item.setBorder(BORDER)

        if (tooltip != null)
            item.setToolTipText(tooltip)
    }

    // Setup components.
    setup(conLb, 125)
    setup(hncLb, 132)
    setup(lastLb, 147, xmlElementToString(<html><b>Last</b> Data Update Timestamp</html>))
    setup(cpuLb, 122, xmlElementToString(<html><b>Average</b> CPU Load % For All Nodes</html>))
    setup(heapLb, 131, xmlElementToString(<html><b>Average</b> Free Heap % For All Nodes</html>))
    setup(upLb, 182, xmlElementToString(<html><b>Average</b> Up Time For All Nodes</html>))
    setup(freqLb, 100, xmlElementToString(
        <html>
            <b>Update</b> Frequency In Seconds<br/>Use <b>'Refresh'</b> Button To Update Now<br/><br/>
            <b>Double Click</b> To Open Preferences Dialog And Change Frequency
        </html>)
    )
    setup(evtLb, 55, xmlElementToString(
        <html>
            Shows The Number Of New Errors And Warnings<br/>
            <b>Double Click</b> To Open Dashboard To See New Events<br/>
            <b>Right Click</b> For Other Actions
        </html>)
    )
    setup(tmtLb, 24, xmlElementToString(
        <html>
            <b>Double Click</b> To Open Telemetry Tab
        </html>)
    )

    // Add all components to status bar.
    sb.add(conLb, "fix")
    sb.add(lastLb, "fix")
    sb.add(hncLb, "fix")
    sb.add(cpuLb, "fix")
    sb.add(heapLb, "fix")
    sb.add(upLb, "fix")
    sb.add(freqLb, "fix")
    sb.add(evtLb, "fix")
    sb.add(tmtLb, "fix")
    sb.add(new JLabel, "flexible")
    sb.add(new VisorStatusBarGcItem, "fix")

    sb.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5))

    // Set initial values.
    touchConnected(b = false, None, None)
    touchLastUpdate(-1)
    touchHNC(con = false, 0, 0, 0)
    touchCpuLoad(con = false, 0, empty = true)
    touchFreeHeap(con = false, 0, empty = true)
    touchUpTime(con = false, -1, empty = true)
    touchFreq(con = false, -1)
    touchEvtNotification(con = false, null)

    // Statically subscribe to topology and events updates.
    cindy.register(this, TOPOLOGY, s ⇒ update(TOPOLOGY))
    cindy.register(this, EVENTS, s ⇒ update(EVENTS))

    /**
     * Gets status bar UI component.
     *
     * @return Status bar UI component.
     */
    def ui: StatusBar = {
        sb
    }

    /**
     * Touches connected label.
     *
     * @param b Whether or not connected.
     * @param gridName Grid name.
     * @param cfgPath Configuration path.
     */
    private[this] def touchConnected(b: Boolean, gridName: Option[String], cfgPath: Option[String]) {
        conLb.setStyledText("Connected: " + (if (b) "{ON:b,f:black}" else "{OFF:b,f:#c00}"))
        conLb.setIcon(VisorImages.icon16(if (b) "plug" else "plug_delete"))

        if (b) {
            val tip = if (VisorConnectionKind.EXTERNAL == cindy.connectionKind) {
                val connectAddr = cindy.connectAddress match {
                    case Some(addr) => addr.toString

                    case _ => "n/a"
                }

                <html>
                    Visor ➯ <b>connected</b><br/>
                    Server Address And Port ➯ <b>{connectAddr}</b><br/><br/>
                    <b>Double Click</b> To Open Connect Dialog
                </html>
            }
            else {
                val gn = gridName.getOrElse(if (cindy.isConnected) "<default>" else "n/a")
                val cp = cfgPath.getOrElse("n/a")

                <html>
                    Visor ➯ <b>connected</b><br/>
                    Grid Name ➯ <b>{if (gn == null) "<default>" else gn}</b><br/>
                    Config Path ➯ <b>{if (cp == null) "<unknown>" else cp}</b><br/><br/>
                    <b>Double Click</b> To Open Connect Dialog
                </html>
            }

            conLb.setToolTipText(xmlElementToString(tip))
        }
        else
            conLb.setToolTipText(xmlElementToString(<html>Visor ➯ <b>disconnected</b></html>))
    }

    /**
     * Touches last update label.
     *
     * @param t Last update timestamp.
     */
    private[this] def touchLastUpdate(t: Long) {
        if (-1 == t)
            lastLb.setPlainText("Last Update: n/a")
        else
            lastLb.setStyledText("Last Update: {" + hms(t).replace(":", "\\:") + ":b}")
    }

    /**
     * Touches 'Hosts, Nodes, CPUs' label.
     *
     * @param con Connected flag.
     * @param hosts Hosts count.
     * @param nodes Nodes count.
     * @param cpus CPU count.
     */
    private[this] def touchHNC(con: Boolean, hosts: Int, nodes: Int, cpus: Int) {
        hncLb.setEnabled(con)
        hncLb.setStyledText("H{/:sb}N{/:sb}C: {%1$d:b}{/:sb}{%2$d:b}{/:sb}{%3$d:b}".format(hosts, nodes, cpus))
        hncLb.setToolTipText(xmlElementToString(
            <html>
                <b>H</b>osts ➯ <b>{hosts}</b><br/>
                <b>N</b>odes ➯ <b>{nodes}</b><br/>
                <b>C</b>PUs ➯ <b>{cpus}</b>
            </html>)
        )
    }

    /**
     * Touches CPU load label.
     *
     * @param con Connected flag.
     * @param load CPU load.
     * @param empty Whether or not data is available.
     */
    private[this] def touchCpuLoad(con: Boolean, load: Double, empty: Boolean) {
        cpuLb.setEnabled(con)

        if (empty) cpuLb.setPlainText("CPU Load: n/a") else cpuLb.setStyledText("CPU Load: {" + "%.2f".format(load) + ":b}{%:sb}")
    }

    /**
     * Touches free heap label.
     *
     * @param con Connected flag.
     * @param heap Free heap %
     * @param empty Whether or not data is available.
     */
    private[this] def touchFreeHeap(con: Boolean, heap: Double, empty: Boolean) {
        heapLb.setEnabled(con)

        if (empty) heapLb.setPlainText("Free Heap: n/a") else heapLb.setStyledText("Free Heap: {" + "%.2f".format(heap) + ":b}{%:sb}")
    }

    /**
     * Touches up time label.
     *
     * @param con Connected flag.
     * @param t Up time.
     * @param empty Whether or not data is available.
     */
    private[this] def touchUpTime(con: Boolean, t: Long, empty: Boolean) {
        upLb.setEnabled(con)

        if (t == -1 || empty)
            upLb.setPlainText("Up Time: n/a")
        else
            upLb.setStyledText("Up Time: {" + dhmsSpan(t) + ":b}")
    }

    /**
     * Touches frequency label.
     *
     * @param con Connected flag.
     * @param freq Frequency.
     */
    private[this] def touchFreq(con: Boolean, freq: Long) {
        freqLb.setEnabled(con)

        if (freq == -1)
            freqLb.setPlainText("Update: n/a")
        else {
            assert(freq > 1000)

            freqLb.setStyledText("Update: {" + freq / 1000 + "s:b}")
        }
    }

    /** Timestamp of events last marked as read. */
    private[this] var lastEvtTimestamp: Long = _

    /**
     * Touches events label.
     *
     * @param con Connected flag.
     * @param m Model.
     */
    private[this] def touchEvtNotification(con: Boolean, m: VisorGuiModel) {
        if (con) {
            val evts = cindy.events

            evts.read(() ⇒ {
                val errCnt = evts.filter(e ⇒ e.kind == ERR && e.timestamp > lastEvtTimestamp).size
                val warnCnt = evts.filter(e ⇒ e.kind == WRN && e.timestamp > lastEvtTimestamp).size

                if (errCnt == 0 && warnCnt == 0) {
                    evtLb.setVisible(false)

                    lastEvtTimestamp = System.currentTimeMillis()
                }
                else {
                    evtLb.setStyledText("{" + (errCnt + warnCnt) + ":b}")
                    evtLb.setIcon(VisorImages.icon16(if (errCnt == 0) "sign_warning" else "sign_forbidden"))
                    evtLb.setVisible(true)
                }
            })
        }
        else {
            evtLb.setVisible(false)

            lastEvtTimestamp = System.currentTimeMillis()
        }
    }

    /**
     * Updates status bar from model.
     *
     * @param src Source.
     */
    def update(src: VisorUpdateSource) {
        val m = cindy

        val con = m.isConnected
        val empty = m.cpus == 0

        val nids = m.nodeIds

        val (_, avgCpu, _) = m.cpuLoadPct(nids)

        val (max, used, _) = m.heap(nids)

        val (_, upTime) = m.upTime(nids: _*)

        val tlmState = m.telemetryState

        eventQueue {
            touchConnected(con, m.gridName, m.configPath)
            touchLastUpdate(m.lastUpdate)
            touchCpuLoad(con, avgCpu, empty)
            touchFreeHeap(con, {
                if (max > 0) (max - used) * 100d / max else 0
            }, empty)
            touchUpTime(con, upTime, empty)

            touchHNC(con, m.hosts.size, m.nodes.size, m.cpus)
            touchFreq(con, m.refreshFreq)

            tmtLb.setState(tlmState)

            if (src == EVENTS)
                touchEvtNotification(con, m)
        }
    }
}

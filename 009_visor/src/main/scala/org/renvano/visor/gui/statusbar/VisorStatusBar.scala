package org.renvano.visor.gui.statusbar

import java.awt.Dimension
import java.awt.event.{MouseAdapter, MouseEvent}

import com.jidesoft.status.StatusBar
import org.renvano.visor.gui.common.{VisorAction, VisorStyledLabel}
import org.renvano.visor.gui.dialogs.connect.VisorConnectDialog
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.{VisorGuiModel, VisorEventKind, VisorUpdateSource}
import org.renvano.visor.gui.pref.VisorPreferencesDialog
import org.renvano.visor.gui.tabs.telemetry.VisorTelemetryIndicator
import org.renvano.visor.gui.{VisorGuiManager, VisorFormat, VisorGuiUtils}
import VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme
import org.jetbrains.annotations.Nullable

import javax.swing.border.CompoundBorder
import javax.swing.{JLabel, JPopupMenu, JComponent, BorderFactory, SwingConstants}

/**
 * Visor status bar.
 */
object VisorStatusBar {
    private final val BORDER: CompoundBorder =
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(VisorTheme.STATUS_BAR_BORDER_COLOR, 1),
            BorderFactory.createEmptyBorder(0, 2, 0, 0))

    private[this] val sb: StatusBar = new StatusBar()

    private[this] val conLb = new VisorStyledLabel()

    private[this] val lastLb = new VisorStyledLabel()

    private[this] val hncLb = new VisorStyledLabel()

    private[this] val upLb = new VisorStyledLabel()

    private[this] val cpuLb = new VisorStyledLabel()

    private[this] val heapLb = new VisorStyledLabel()

    private[this] val freqLb = new VisorStyledLabel()

    private[this] val evtLb = new VisorStyledLabel()

    val tmtLb = new VisorTelemetryIndicator()

    /**
     * Listener for model changes.
     */
    private[this] val lsnr = (src: VisorUpdateSource.Value) => {
        val m = VisorGuiModel.cindy

        val con = m.isConnected

        val empty = m.cpus == 0

        // Update UI elements from Swing EDT thread.
        eventQueue {
            touchConnected(con, m.gridName, m.configPath)
            touchLastUpdate(m.lastUpdate)
            touchCpuLoad(con, m.avgCpuLoadPct, empty)
            touchFreeHeap(con, m.avgFreeHeapPct, empty)
            touchUpTime(con, m.avgUpTime, empty)
            touchHNC(con, m.hosts.size, m.nodes.size, m.cpus)
            touchFreq(con, m.refreshFreq)

            if (src == VisorUpdateSource.EVENTS)
                touchEvtNotification(con, m)
        }
    }

    // UI setup.
    {
        conLb.addMouseListener(new MouseAdapter {
            override def mouseClicked(evt: MouseEvent) {
                if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                    VisorConnectDialog.open()
            }
        })

        freqLb.addMouseListener(new MouseAdapter {
            override def mouseClicked(evt: MouseEvent) {
                if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                    new VisorPreferencesDialog().showDialogAndFocusUpdateFreq()
            }
        })

        evtLb.addMouseListener(new MouseAdapter {
            private val dashAct = VisorAction(
                name = "Open Dashboard",
                tooltip = "<html><b>Open Dashboard</b> And Mark Events As Read</html>",
                icon = "house",
                body = _ => openDashboard()
            )

            private val markAct = VisorAction(
                name = "Mark As Read",
                tooltip = "<html><b>Mark Events As Read</b></html>",
                body = _ => markAsRead()
            )

            private val popup = VisorGuiUtils.populatePopup(new JPopupMenu(), Seq(dashAct, markAct))

            override def mouseClicked(evt: MouseEvent) {
                if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                    openDashboard()
            }

            override def mousePressed(e: MouseEvent) { showPopup(e) }

            override def mouseReleased(e: MouseEvent) { showPopup(e) }

            private def showPopup(e: MouseEvent) {
                if (e.isPopupTrigger) {
                    popup.show(e.getComponent, e.getX, e.getY)
                }
            }

            private def openDashboard() {
                markAsRead()

                VisorGuiManager.frame.openDashboardTab()
            }

            private def markAsRead() {
                evtLb.setVisible(false)

                lastEvtTimestamp = System.currentTimeMillis()
            }
        })

        tmtLb.addMouseListener(new MouseAdapter {
            override def mouseClicked(evt: MouseEvent) {
                if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                    VisorGuiManager.frame.openTelemetryTab()
            }
        })

        sb.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5))

        setup(conLb, 125)
        setup(hncLb, 132)
        setup(lastLb, 147, "<html><b>Last</b> Data Update Timestamp</html>")
        setup(cpuLb, 122, "<html><b>Average</b> CPU Load % For All Nodes</html>")
        setup(heapLb, 131, "<html><b>Average</b> Free Heap % For All Nodes</html>")
        setup(upLb, 182, "<html><b>Average</b> Up Time For All Nodes</html>")
        setup(freqLb, 100,
            "<html><b>Update</b> Frequency In Seconds<br/>" +
            "Use <b>'Refresh'</b> Button To Update Now<br/><br/>" +
            "<b>Double Click</b> To Open Preferences Dialog And Change Frequency</html>")
        setup(evtLb, 55,
            "<html>Shows The Number Of New Errors And Warnings<br/>"+
            "<b>Double Click</b> To Open Dashboard To See New Events<br/>"+
            "<b>Right Click</b> For Other Actions</html>")
        setup(tmtLb, 24, "<html><b>Double Click</b> To Open Telemetry Tab</html>")

        sb.add(conLb, "fix")
        sb.add(lastLb, "fix")
        sb.add(hncLb, "fix")
        sb.add(cpuLb, "fix")
        sb.add(heapLb, "fix")
        sb.add(upLb, "fix")
        sb.add(freqLb, "fix")
        sb.add(evtLb, "fix")
        sb.add(tmtLb, "fix")
        sb.add(new JLabel(), "flexible")
        sb.add(new VisorStatusBarGcItem(), "fix")

        touchConnected(false, None, None)
        touchLastUpdate(-1)
        touchHNC(false, 0, 0, 0)
        touchCpuLoad(false, 0, empty = true)
        touchFreeHeap(false, 0, empty = true)
        touchUpTime(false, -1, empty = true)
        touchFreq(false, -1)
        touchEvtNotification(false, null)

        // Register listener.
        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, lsnr)
        VisorGuiModel.cindy.register(this, VisorUpdateSource.EVENTS, lsnr)
    }

    /**
     * @param item Component.
     * @param width Width.
     * @param tooltip Tooltip text.
     */
    private[this] def setup(item: JComponent, width: Int, @Nullable tooltip: String = null) {
        assert(item != null)
        assert(width > 0)

        val dim = new Dimension(width, 10)

        item.setMinimumSize(dim)
        item.setPreferredSize(dim)
        item.setAlignmentX(SwingConstants.LEFT)
        item.setBorder(BORDER)

        if (tooltip != null) {
            item.setToolTipText(tooltip)
        }
    }

    /**
     * @param con Connected flag.
     * @param hosts Number of hosts.
     * @param nodes Number of nodes.
     * @param cpus Number of CPUs.
     */
    private[this] def touchHNC(con: Boolean, hosts: Int, nodes: Int, cpus: Int) {
        hncLb.setEnabled(con)
        hncLb.setStyledText("H{/:sb}N{/:sb}C: {%1$d:b}{/:sb}{%2$d:b}{/:sb}{%3$d:b}"
            .format(hosts, nodes, cpus))

        hncLb.setToolTipText(("<html><b>H</b>osts &#10159; <b>%1$d</b><br/>" +
            "<b>N</b>odes &#10159; <b>%2$d</b><br/>" +
            "<b>C</b>PUs &#10159; <b>%3$d</b></html>")
            .format(hosts, nodes, cpus))
    }

    /**
     * @param con Connected flag.
     * @param load Average load.
     * @param empty Whether topology is empty.
     */
    private[this] def touchCpuLoad(con: Boolean, load: Double, empty: Boolean) {
        cpuLb.setEnabled(con)

        if (empty)
            cpuLb.setPlainText("CPU Load: n/a")
        else
            cpuLb.setStyledText("""CPU Load: {""" + "%.2f".format(load) + """:b}{%:sb}""")
    }

    /**
     * @param con Connected flag.
     * @param heap Average heap.
     * @param empty Whether topology is empty.
     */
    private[this] def touchFreeHeap(con: Boolean, heap: Double, empty: Boolean) {
        heapLb.setEnabled(con)

        if (empty)
            heapLb.setPlainText("Free Heap: n/a")
        else
            heapLb.setStyledText("""Free Heap: {""" + "%.2f".format(heap) + """:b}{%:sb}""")
    }

    /**
     * @param t Timestamp.
     */
    private[this] def touchLastUpdate(t: Long) {
        if (t == -1)
            lastLb.setPlainText("Last Update: n/a")
        else
            lastLb.setStyledText("""Last Update: {""" + VisorFormat.hms(t).replace(":", "\\:") + """:b}""")
    }

    /**
     * @param con Connected flag.
     * @param t Time.
     * @param empty Whether topology is empty.
     */
    private[this] def touchUpTime(con: Boolean, t: Long, empty: Boolean) {
        upLb.setEnabled(con)

        if (t == -1 || empty)
            upLb.setPlainText("Up Time: n/a")
        else
            upLb.setStyledText("""Up Time: {""" + VisorFormat.dhmsSpan(t) + """:b}""")
    }

    /**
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

    /** Last processed event' timestamp. */
    private[this] var lastEvtTimestamp: Long = _

    /**
     * @param con Connected flag.
     * @param m Data model (if not connected can be null).
     */
    private[this] def touchEvtNotification(con: Boolean, m: VisorGuiModel) {
        if (con) {
            val evts = VisorGuiModel.cindy.events

            evts.mutex.synchronized {
                val errCnt = evts.filter(e => e.kind == VisorEventKind.OMG && e.timestamp > lastEvtTimestamp).size
                val warnCnt = evts.filter(e => e.kind == VisorEventKind.WTF && e.timestamp > lastEvtTimestamp).size

                if (errCnt == 0 && warnCnt == 0) {
                    evtLb.setVisible(false)

                    lastEvtTimestamp = System.currentTimeMillis()
                }
                else {
                    evtLb.setStyledText("{" + (errCnt + warnCnt) + ":b}")
                    evtLb.setIcon(VisorImages.icon16(if (errCnt == 0) "sign_warning" else "sign_forbidden"))
                    evtLb.setVisible(true)
                }
            }
        }
        else {
            evtLb.setVisible(false)

            lastEvtTimestamp = System.currentTimeMillis()
        }
    }

    /**
     * @param b Flag indicating if connected.
     * @param gridName Grid name if connected.
     * @param cfgPath Config path if connected.
     */
    private[this] def touchConnected(b: Boolean, gridName: Option[String], cfgPath: Option[String]) {
        conLb.setStyledText("Connected: " + (if (b) "{ON:b,f:black}" else "{OFF:b,f:#c00}"))
        conLb.setIcon(VisorImages.icon16(if (b) "plug" else "plug_delete"))

        if (b) {
            val gn = gridName.getOrElse("n/a")
            val cp = cfgPath.getOrElse("n/a")
            var gn2 = if (gn == null) "<default>" else gn
            gn2 = gn2.replace("<", "&lt;").replace(">", "&gt;")
            var cp2 = if (cp == null) "<unknown>" else cp
            cp2 = cp2.replace("<", "&lt;").replace(">", "&gt;")
            
            conLb.setToolTipText("<html>Visor &#10159; <b>connected</b><br/>" +
                "Grid Name &#10159; <b>" + gn2 + "</b><br/>" +
                "Config Path &#10159; <b>" + cp2 + "</b><br/><br/>" +
                "<b>Double Click</b> To Open Connect Dialog</html>")
        }
        else
            conLb.setToolTipText("<html>Visor &#10159; <b>disconnected</b></html>")
    }

    /**
     * Gets status bar component.
     *
     * @return Status bar component.
     */
    def ui: StatusBar = sb
}

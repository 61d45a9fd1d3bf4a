/*
 * Builds a single shared status bar that shows connection state, last update time, host, node and
 * CPU counts, average CPU load, free heap, up time, refresh frequency and a count of new errors
 * and warnings. The object's body wires double-click and popup handlers, sizes and adds every
 * item, fills them with disabled "n/a" values and then registers with the model for TOPOLOGY and
 * EVENTS changes. Each change runs update, which queries the model and passes a closure of touch*
 * calls to VisorGuiUtils.eventQueue to refresh the labels. lastEvtTimestamp is shared by the event
 * label's handlers and touchEvtNotification and marks which events already count as read.
 */
package org.renvano.visor.gui.statusbar

import java.awt.Dimension
import java.awt.event.{MouseEvent, MouseAdapter}
import javax.swing._

import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.dialogs.connect.VisorConnectDialog
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorEventKind._
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.pref.VisorPreferencesDialog
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.tabs.telemetry.VisorTelemetryIndicator
import org.jetbrains.annotations.Nullable

/**
 * Visor view's status bar.
 */
object VisorStatusBar {
    /** Compound status bar item border. */
    private final val BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(STATUS_BAR_BORDER_COLOR, 1),
        TEXT_INSETS_BORDER
    )

    /** Status bar component. */
    private[this] val sb = new com.jidesoft.status.StatusBar

    /** Connection state label. */
    private[this] val conLb = new VisorStyledLabel()

    /** Last update label. */
    private[this] val lastLb = new VisorStyledLabel()

    /** Hosts, nodes and CPUs label. */
    private[this] val hncLb = new VisorStyledLabel()

    /** Up time label. */
    private[this] val upLb = new VisorStyledLabel()

    /** CPU load label. */
    private[this] val cpuLb = new VisorStyledLabel()

    /** Free heap label. */
    private[this] val heapLb = new VisorStyledLabel()

    /** Update frequency label. */
    private[this] val freqLb = new VisorStyledLabel()

    /** New errors and warnings label. */
    private[this] val evtLb = new VisorStyledLabel()

    /** Telemetry indicator. */
    val tmtLb = new VisorTelemetryIndicator()

    /** Last events' timestamp. */
    private[this] var lastEvtTimestamp: Long = _

    // A double left click on the connection label opens the connect dialog; other clicks and
    // buttons are ignored.
    conLb.addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                VisorConnectDialog.open()
        }
    })

    // A double left click on the frequency label opens the preferences dialog with the
    // update-frequency field focused.
    freqLb.addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                new VisorPreferencesDialog().showDialogAndFocusUpdateFreq()
        }
    })

    evtLb.addMouseListener(new MouseAdapter {
        // Both popup actions and the double-click path end in markAsRead, so the label hides and
        // events up to that moment stop being counted.
        private val dashAct = VisorAction("Open Dashboard", "<html><b>Open Dashboard</b> And Mark Events As Read</html>", "house", body = _ => openDashboard())

        private val markAct = VisorAction("Mark As Read", "<html><b>Mark Events As Read</b></html>", body = _ => markAsRead())

        private[this] val popup = VisorGuiUtils.populatePopup(new JPopupMenu, Seq(dashAct, markAct))

        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1)
                openDashboard()
        }

        // The popup trigger is checked on both press and release because Swing platforms differ on
        // which of the two reports isPopupTrigger.
        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger)
                popup.show(e.getComponent, e.getX, e.getY)
        }

        /**
         * Marks events as read and opens dashboard tab.
         */
        private def openDashboard() {
            // Marking first hides the label before the tab switch, so it does not stay visible
            // while the dashboard opens.
            markAsRead()

            VisorGuiManager.frame.openDashboardTab()
        }

        /**
         * Hides events label and remembers the time events were read.
         */
        private def markAsRead() {
            evtLb.setVisible(false)

            // Moving the timestamp to now makes touchEvtNotification count only events stamped
            // after this click.
            lastEvtTimestamp = System.currentTimeMillis
        }
    })

    tmtLb.addMouseListener(new MouseAdapter {
        override def mouseClicked(evt: MouseEvent) {
            if (evt.getClickCount == 2 && evt.getButton == MouseEvent.BUTTON1) VisorGuiManager.frame.openTelemetryTab()
        }
    })

    /**
     * Setups status bar item.
     *
     * @param item Item to setup.
     * @param width Item width in pixels.
     * @param tooltip Item tooltip.
     */
    private[this] def setup(item: JComponent, width: Int, @Nullable tooltip: String = null) {
        // Width must be positive; the height of 10 in the Dimension below is a minimum that the
        // status bar layout can stretch.
        assert(item != null)
        assert(width > 0)

        val dim = new Dimension(width, 10)

        item.setMinimumSize(dim)
        item.setPreferredSize(dim)
        item.setAlignmentX(2.0f)
        item.setBorder(BORDER)

        // A null tooltip leaves any existing tooltip untouched, which matters for labels such as
        // conLb and hncLb that set their own tooltips later.
        if (tooltip != null)
            item.setToolTipText(tooltip)
    }

    // Setup status bar items.
    setup(conLb, 125)
    // The item widths are fixed pixel sizes chosen so each label's longest expected text fits.
    setup(hncLb, 132)
    setup(lastLb, 147, "<html><b>Last</b> Data Update Timestamp</html>")
    setup(cpuLb, 122, "<html><b>Average</b> CPU Load % For All Nodes</html>")
    setup(heapLb, 131, "<html><b>Average</b> Free Heap % For All Nodes</html>")
    setup(upLb, 182, "<html><b>Average</b> Up Time For All Nodes</html>")
    setup(freqLb, 100, "<html><b>Update</b> Frequency In Seconds<br/>" +
        "Use <b>'Refresh'</b> Button To Update Now<br/><br/>" +
        "<b>Double Click</b> To Open Preferences Dialog And Change Frequency</html>")
    setup(evtLb, 55, "<html>Shows The Number Of New Errors And Warnings<br/>" +
        "<b>Double Click</b> To Open Dashboard To See New Events<br/>" +
        "<b>Right Click</b> For Other Actions</html>")
    setup(tmtLb, 24, "<html><b>Double Click</b> To Open Telemetry Tab</html>")

    // Setup status bar.
    sb.add(conLb, "fix")
    sb.add(lastLb, "fix")
    sb.add(hncLb, "fix")
    sb.add(cpuLb, "fix")
    sb.add(heapLb, "fix")
    sb.add(upLb, "fix")
    sb.add(freqLb, "fix")
    sb.add(evtLb, "fix")
    sb.add(tmtLb, "fix")
    // The empty label added as "flexible" takes the spare width, keeping the items before it at
    // their fixed widths and pushing the GC item to the far end.
    sb.add(new JLabel(), "flexible")
    sb.add(new VisorStatusBarGcItem(), "fix")
    sb.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5))

    // Set initial values.
    touchConnected(false, None, None)
    // Every item starts disconnected and showing "n/a", so the bar reads correctly before the
    // first model notification.
    touchLastUpdate(-1)
    touchHNC(false, 0, 0, 0)
    touchCpuLoad(false, 0, true)
    touchFreeHeap(false, 0, true)
    touchUpTime(false, -1, true)
    touchFreq(false, -1)
    touchEvtNotification(false, null)

    // Register this panel as topology and events listener.
    VisorGuiModel.cindy.register(this, TOPOLOGY, (_) => { update(TOPOLOGY) })
    // Both registrations route to update; only the EVENTS source also recounts the error and
    // warning label.
    VisorGuiModel.cindy.register(this, EVENTS, (_) => { update(EVENTS) })

    // Reset timestamp.
    lastEvtTimestamp = 0;

    /**
     * Updates status bar items from the current model.
     *
     * @param src Update source.
     */
    def update(src: VisorUpdateSource) {
        // Model values are read here on the calling thread; gridName, configPath, lastUpdate,
        // hosts, nodes, cpus and refreshFreq are read later inside the queued closure.
        val m = VisorGuiModel.cindy

        val con: Boolean = m.isConnected
        // With zero CPUs the model holds no node data, so the CPU, heap and up-time labels show
        // "n/a" rather than averages of nothing.
        val empty: Boolean = m.cpus == 0
        val nids = m.nodeIds()

        val (_, avgCpu, _) = m.cpuLoadPct(nids)
        val (max, used, _) = m.heap(nids)
        val (_, upTime) = m.upTime(nids)

        VisorGuiUtils.eventQueue(() => {
            touchConnected(con, m.gridName, m.configPath)
            touchLastUpdate(m.lastUpdate)
            touchCpuLoad(con, avgCpu, empty)
            // Free heap is the unused share of the maximum, for example max 1000 and used 250 give
            // (1000 - 250) * 100.0 / 1000 = 75.0, shown as 75.00; a max of zero yields 0.0 rather
            // than dividing by zero.
            touchFreeHeap(con, if (max > 0) (max - used) * 100.0 / max else 0.0, empty)
            touchUpTime(con, upTime, empty)
            touchHNC(con, m.hosts.size, m.nodes.size, m.cpus)
            touchFreq(con, m.refreshFreq)

            if (src == EVENTS)
                touchEvtNotification(con, m)
        })
    }

    /**
     *
     * @return `Status bar` panel.
     */
    def ui = sb

    /**
     *
     * @param con `True` if connected.
     * @param hosts Number of hosts.
     * @param nodes Number of nodes.
     * @param cpus Number of CPUs.
     */
    private[this] def touchHNC(con: Boolean, hosts: Int, nodes: Int, cpus: Int) {
        hncLb.setEnabled(con)

        // The styled text joins the three counts with slash separators, so 2 hosts, 4 nodes and 16
        // CPUs display as H/N/C: 2/4/16 with the numbers in bold.
        hncLb.setStyledText("H{/:sb}N{/:sb}C: {%1$d:b}{/:sb}{%2$d:b}{/:sb}{%3$d:b}".format(hosts, nodes, cpus))
        hncLb.setToolTipText(("<html><b>H</b>osts &#10159; <b>%1$d</b><br/><b>N</b>odes &#10159; <b>%2$d</b>" +
            "<br/><b>C</b>PUs &#10159; <b>%3$d</b></html>").format(hosts, nodes, cpus))

    }

    /**
     * Touches CPU load.
     *
     * @param con `True` if connected, `false` if disconnected.
     * @param load Current average percent CPU load.
     * @param empty Empty or not.
     */
    private[this] def touchCpuLoad(con: Boolean, load: Double, empty: Boolean) {
        cpuLb.setEnabled(con)

        if (empty)
            cpuLb.setPlainText("CPU Load: n/a")
        else
            // The load is rounded to two decimals, so 37.456 shows as 37.46 followed by a percent
            // sign.
            cpuLb.setStyledText("CPU Load: {" + "%.2f".format(load) + ":b}{%:sb}")
    }

    /**
     * Touches free heap.
     *
     * @param con `True` if connected, `false` if disconnected.
     * @param heap Current average free heap.
     * @param empty Empty or not.
     */
    private[this] def touchFreeHeap(con: Boolean, heap: Double, empty: Boolean) {
        heapLb.setEnabled(con)

        if (empty)
            heapLb.setPlainText("Free Heap: n/a")
        else
            heapLb.setStyledText("Free Heap: {" + "%.2f".format(heap) + ":b}{%:sb}")
    }

    /** @param t Last update timestamp or `-1` if unknown. */
    private[this] def touchLastUpdate(t: Long) {
        if (t == -1)
            lastLb.setPlainText("Last Update: n/a")
        else
            // Colons in the formatted time are escaped so they are not read as the separator
            // before the style in the {text:style} markup.
            lastLb.setStyledText("Last Update: {" + VisorFormat.hms(t).replace(":", "\\:") + ":b}")
    }

    /** @param t Time span to touch. */
    private[this] def touchUpTime(con: Boolean, t: Long, empty: Boolean) {
        upLb.setEnabled(con)

        // An unknown span of -1 and an empty grid both fall back to "n/a".
        if (t == -1 || empty)
            upLb.setPlainText("Up Time: n/a")
        else
            upLb.setStyledText("Up Time: {" + VisorFormat.dhmsSpan(t) + ":b}")
    }

    /** @param freq Time value to touch. */
    private[this] def touchFreq(con: Boolean, freq: Long) {
        freqLb.setEnabled(con)

        if (freq == -1)
            freqLb.setPlainText("Update: n/a")
        else {
            // A frequency other than -1 must exceed one second; it is shown in whole seconds by
            // integer division, so 5000 ms shows "5s" and 2500 ms shows "2s".
            assert(freq > 1000)

            freqLb.setStyledText("Update: {" + freq / 1000 + "s:b}")
        }
    }

    /**
     *
     * @param con `True` if connected.
     * @param m Current model.
     */
    private[this] def touchEvtNotification(con: Boolean, m: VisorGuiModel) {
        if (con) {
            // The counts come from the shared model's event list under its mutex, not from the m
            // parameter.
            val evts = VisorGuiModel.cindy.events

            evts.mutex.synchronized {
                // Only errors and warnings newer than lastEvtTimestamp count, so events already
                // marked as read are skipped.
                val errCnt = evts.filter(e => e.kind == ERR && e.timestamp > lastEvtTimestamp).size
                val warnCnt = evts.filter(e => e.kind == WRN && e.timestamp > lastEvtTimestamp).size

                if (errCnt != 0 || warnCnt != 0) {
                    evtLb.setStyledText("{" + (errCnt + warnCnt) + ":b}")
                    // The label shows the combined count, for example 2 errors and 3 warnings give
                    // 5, and its icon is the error sign whenever at least one error is present,
                    // otherwise the warning sign.
                    evtLb.setIcon(VisorImages.icon16(if (errCnt == 0) "sign_warning" else "sign_forbidden"))
                    evtLb.setVisible(true)
                }
                else {
                    evtLb.setVisible(false)

                    // When nothing is new the timestamp advances to now, so older events will not
                    // reappear in later counts.
                    lastEvtTimestamp = System.currentTimeMillis
                }
            }
        }
        else {
            evtLb.setVisible(false)

            // While disconnected the label stays hidden and the timestamp keeps moving forward, so
            // events from before reconnecting are not counted.
            lastEvtTimestamp = System.currentTimeMillis
        }
    }

    /** @param b `True` if connected. */
    private[this] def touchConnected(b: Boolean, gridName: Option[String], cfgPath: Option[String]) {
        conLb.setStyledText("Connected: " + (if (b) "{ON:b,f:black}" else "{OFF:b,f:#c00}"))
        conLb.setIcon(VisorImages.icon16(if (b) "plug" else "plug_delete"))

        if (b) {
            // A missing grid name reads "<default>" while the model reports a connection and "n/a"
            // otherwise.
            val gn = gridName.getOrElse(if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a")
            val cp = cfgPath.getOrElse("n/a")

            // A Some(null) value is replaced as well, and angle brackets are escaped so names such
            // as "<default>" display literally inside the HTML tooltip.
            val gn2 = (if (gn == null) "<default>" else gn).replace("<", "&lt;").replace(">", "&gt;")
            val cp2 = (if (cp == null) "<unknown>" else cp).replace("<", "&lt;").replace(">", "&gt;")

            conLb.setToolTipText("<html>Visor &#10159; <b>connected</b><br/>" +
                "Grid Name &#10159; <b>" + gn2 + "</b><br/>" +
                "Config Path " + "&#10159;" + " <b>" + cp2 + "</b><br/><br/>" +
                "<b>Double Click</b> To Open Connect Dialog" +
                "</html>")
        }
        else
        conLb.setToolTipText("<html>Visor &#10159; <b>disconnected</b></html>")
    }
}

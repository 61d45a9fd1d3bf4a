package org.renvano.visor.gui.tabs.telemetry

import java.awt.event.{ItemEvent, ItemListener, ActionEvent}

import javax.swing.event.{ChangeEvent, ChangeListener}
import javax.swing.{JLabel, JTabbedPane, JPanel}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorHeaderLabel, VisorSpinner, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.{VisorUpdateSource, VisorTelemetryTrigger, VisorGuiModel}
import org.renvano.visor.gui.model.VisorTelemetryState._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.statusbar.VisorStatusBar
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

/**
 * Telemetry tab.
 */
class VisorTelemetryTab(override val owner: JTabbedPane) extends VisorDockableTab {
    /** Tab name. */
    @impl val name = "Telemetry"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "Telemetry", "surveillance_camera", close = false)

    /** Tab tooltip. */
    @impl val tooltip: String = VisorGuiUtils.xmlElementToString(<html><b>Visor</b> Telemetry</html>)

    @impl def onClosed() {}

    /** Whether telemetry tracking is enabled. */
    @volatile private[this] var telemetryEnabled =
        VisorPreferences.getBoolProperty("telemetry.enabled", true)

    /**
     * Updates telemetry enabled state.
     */
    private[this] def updateTelemetryEnabled() {
        if (telemetryEnabled && VisorGuiModel.cindy.isConnected) {
            stateLb.setStyledText("Telemetry\\: {Enabled:b}")

            enableAct.setName("Disable")
            enableAct.setTooltip(VisorGuiUtils.xmlElementToString(
                <html><b>Disable</b> Telemetry Tracking</html>))
            enableAct.setIcon("bullet_square_glass_red")

            triggersGroups.foreach(_.on())
        }
        else {
            stateLb.setStyledText("Telemetry\\: {Disabled:b}")

            enableAct.setName("Enable")
            enableAct.setTooltip(VisorGuiUtils.xmlElementToString(
                <html><b>Enable</b> Telemetry Tracking</html>))
            enableAct.setIcon("bullet_triangle_glass_green")

            triggersGroups.foreach(_.off())
        }
    }

    /** State label. */
    private val stateLb = VisorStyledLabel("Telemetry\\: {Enabled:b}")

    /** Enable/disable action. */
    private[this] val enableAct = VisorAction(body = {
        e: ActionEvent => {
            telemetryEnabled = !telemetryEnabled

            telemetryState(STATE_WHITE)

            updateTelemetryEnabled()

            VisorPreferences.setProperty("telemetry.enabled", telemetryEnabled)
        }
    })

    /** Reset action. */
    private[this] val resetAct = VisorAction(name = "Reset", tooltip = VisorGuiUtils.xmlElementToString(
        <html><b>Reset</b> All Triggers To Initial State</html>),
        icon = "bullet_ball_glass_blue", body = {
        _: ActionEvent => reset()
    })

    /** All actions for this tab. */
    private[this] val actions = Set(enableAct, resetAct)

    /**
     * Big indicator.
     */
    private[this] val bigLed = new VisorTelemetryIndicator(small = false)

    bigLed.setHorizontalAlignment(JLabel.CENTER)
    bigLed.setBorder(VisorGuiUtils.titledBorder(""))

    /**
     * UI state assessment.
     */
    private[this] def telemetryState(state: VisorTelemetryState) {
        bigLed.setStateAndTip(state, VisorGuiUtils.xmlElementToString(VisorTelemetryTab.BIG_LED_TIPS(state)))

        VisorStatusBar.tmtLb.setState(state)
    }

    /** Telemetry headers. */
    private[this] val startedLb = VisorHeaderLabel("Started:",
        VisorGuiUtils.xmlElementToString(<html><b>Visor Started At</b> => %s</html>))

    private[this] val versionLb = VisorHeaderLabel("Version:",
        VisorGuiUtils.xmlElementToString(<html><b>RenvaNo Version</b> => %s</html>))

    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Name</b> => %s</html>))

    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>))

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        VisorGuiUtils.xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>))

    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        VisorGuiUtils.xmlElementToString(<html><b>Total RAM Amount In Grid</b> => %s</html>))

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>))

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>))

    /** All headers in this tab. */
    private[this] val headers = Seq(gridNameLb, cfgPathLb, cpusLb, ramLb, hostsLb, nodesLb)

    headers.foreach(_.setString("n/a"))

    startedLb.setYMDHMS(System.currentTimeMillis)
    versionLb.setString(VisorGuiModel.cindy.version)

    /** Telemetry log panel. */
    private[this] val logPnl = new VisorLogPanel("Event Log",
        Seq("No Events To Show", "Events get periodically collected from grid.")
    )

    /* Triggers. */
    private[this] val minNodesTrg = new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_MIN_NODES_COUNT) {
        override def validate(v: Int): (Boolean, Int) = {
            val maxTrg = VisorGuiModel.cindy.telemetryTriggers(VisorTelemetryTrigger.TT_MAX_NODES_COUNT)

            val limit = maxTrg.getValue

            if (v <= limit)
                (true, v)
            else
                (false, limit)
        }
    }

    private[this] val maxNodesTrg = new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_MAX_NODES_COUNT) {
        override def validate(v: Int): (Boolean, Int) = {
            val minTrg = VisorGuiModel.cindy.telemetryTriggers(VisorTelemetryTrigger.TT_MIN_NODES_COUNT)

            val limit = minTrg.getValue

            if (v >= limit)
                (true, v)
            else
                (false, limit)
        }
    }

    private[this] val cacheMissesTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_CACHE_MISSES)

    private[this] val cacheRollbacksTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_CACHE_ROLLBACKS)

    private[this] val usedHeapTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_USED_HEAP)

    private[this] val cpuLoadTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_CPU_LOAD)

    private[this] val gcLoadTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_CPU_GC_LOAD)

    private[this] val tasksFailedTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_TASKS_FAILED)

    private[this] val tasksCancelTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_TASKS_JOB_CANCELLED)

    private[this] val tasksTimedOutTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_TASKS_TIMEDOUT)

    private[this] val partsDevTrg =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_CACHE_DEVIATION)

    private[this] val ggfsFreeTgr =
        new VisorTelemetryTriggerUI(VisorTelemetryTrigger.TT_GGFS_FREE_SPACE)

    private[this] val triggers = Seq(
        minNodesTrg,
        maxNodesTrg,
        cacheMissesTrg,
        cacheRollbacksTrg,
        usedHeapTrg,
        cpuLoadTrg,
        gcLoadTrg,
        tasksFailedTrg,
        tasksCancelTrg,
        tasksTimedOutTrg,
        partsDevTrg,
        ggfsFreeTgr
    )

    private[this] val triggersGroups = Seq(
        new VisorTelemetryTriggersGroup("topology", "Topology",
            Seq(minNodesTrg, maxNodesTrg)),
        new VisorTelemetryTriggersGroup("cache", "Cache",
            Seq(cacheMissesTrg, cacheRollbacksTrg)),
        new VisorTelemetryTriggersGroup("hcg", "Heap, CPU & GC",
            Seq(usedHeapTrg, cpuLoadTrg, gcLoadTrg)),
        new VisorTelemetryTriggersGroup("tasks", "Tasks",
            Seq(tasksFailedTrg, tasksCancelTrg, tasksTimedOutTrg)),
        new VisorTelemetryTriggersGroup("cache.parts", "Partitions Distribution",
            Seq(partsDevTrg)),
        new VisorTelemetryTriggersGroup("ggfs", "GGFS",
            Seq(ggfsFreeTgr))
    )

    // Layout: info header, actions and triggers with big indicator, event log.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill]10[fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
                "[]15[][]15[][]15[][]15[][]push",
                "[]2[top]")
                .add(new JLabel(VisorImages.icon48("surveillance_camera")), "spany 2, top")
                .add(startedLb.nameLabel)
                .add(startedLb)
                .add(cfgPathLb.nameLabel)
                .add(cfgPathLb)
                .add(cpusLb.nameLabel)
                .add(cpusLb)
                .add(hostsLb.nameLabel)
                .add(hostsLb)
                .add(versionLb.nameLabel)
                .add(versionLb)
                .add(gridNameLb.nameLabel)
                .add(gridNameLb)
                .add(ramLb.nameLabel)
                .add(ramLb)
                .add(nodesLb.nameLabel)
                .add(nodesLb)
                .add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]")
                        .add(VisorButton(dockingAction))
                        .add(VisorButton(this.refreshAction))
                        .container,
                    "east")
                .container)
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[fill,grow]", "[fill, grow]")
                .add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[450,fill]", "[]10[fill,grow]")
                        .add(
                            VisorMigLayoutHelper(new JPanel(), "ins 0", "[90,fill]15[90,fill]", "[]10[]")
                                .add(stateLb, "spanx, wrap")
                                .add(VisorButton(enableAct))
                                .add(VisorButton(resetAct))
                                .setBorder(VisorGuiUtils.titledBorder("Actions"))
                                .container
                        )
                        .add(
                            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]10[fill,grow]")
                                .addAll(triggersGroups)
                                .setBorder(VisorGuiUtils.titledBorder("Triggers"))
                                .container
                        )
                        .container,
                    "top")
                .add(bigLed, "gaptop 8, gapbottom 2")
                .container)
        .add(logPnl)

    // Apply last states to UI.
    updateTelemetryEnabled()

    /** Registers for topology updates. */
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => updateTab())

    /**
     * Updates UI.
     */
    private[this] def updateTab() {
        if (VisorGuiModel.cindy.isConnected && VisorGuiModel.cindy.nodes.size > 0) {
            enableTab()

            val hosts = VisorGuiModel.cindy.hosts

            val totalCpus = (0 /: hosts)(_ + _.cpus)
            val totalRam = (0L /: hosts)(_ + _.totalMemory)

            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes.size

            val gridName = VisorGuiModel.cindy.gridName.getOrElse("n/a")
            val cfgPath = VisorGuiModel.cindy.configPath.getOrElse("n/a")

            val gridName2 = if (gridName == null) "<default>" else gridName
            val cfgPath2 = if (cfgPath == null) "<unknown>" else VisorGuiUtils.escapePath(cfgPath)

            VisorGuiUtils.eventQueue {
                gridNameLb.setString(gridName2)
                cfgPathLb.setString(cfgPath2)

                cpusLb.setNumber(totalCpus)
                ramLb.setMemory(totalRam)

                hostsLb.setNumber(totalHosts)
                nodesLb.setNumber(totalNodes)
            }

            if (telemetryEnabled) {
                VisorGuiUtils.eventQueue {
                    triggers.foreach(_.updateUI())

                    val activeTriggers = triggers.filter(_.active)

                    if (activeTriggers.exists(_.getState == STATE_RED))
                        telemetryState(STATE_RED)
                    else if (activeTriggers.exists(_.getState == STATE_GRACE))
                        telemetryState(STATE_GRACE)
                    else if (activeTriggers.nonEmpty && activeTriggers.forall(_.getState == STATE_GREEN))
                        telemetryState(STATE_GREEN)
                    else
                        telemetryState(STATE_WHITE)
                }
            }
        }
        else
            disableTab()
    }

    /**
     * Enables tab.
     */
    private[this] def enableTab() {
        VisorGuiUtils.eventQueue {
            if (!label.isEnabled) {
                label.setEnabled(true)

                actions.foreach(_.setEnabled(true))

                triggersGroups.foreach(_.on())

                telemetryState(STATE_WHITE)

                updateTelemetryEnabled()
            }
        }
    }

    /**
     * Disables tab.
     */
    private[this] def disableTab() {
        VisorGuiUtils.eventQueue {
            if (label.isEnabled) {
                label.setEnabled(false)

                headers.foreach(_.setString("n/a"))

                actions.foreach(_.setEnabled(false))

                triggersGroups.foreach(_.off())

                telemetryState(STATE_WHITE)

                updateTelemetryEnabled()
            }
        }
    }

    /**
     * Resets all triggers to new state.
     */
    private[this] def reset(){
        triggers.foreach(_.reset())

        telemetryState(STATE_WHITE)
    }

    /**
     * Group of triggers sharing one grace period.
     */
    private class VisorTelemetryTriggersGroup(prefName: String, name: String, val triggers: Seq[VisorTelemetryTriggerUI])
        extends JPanel with ChangeListener {
        /** Preference key of the grace period. */
        private val graceName = "telemetry.trigger.group.%s.grace".format(prefName)

        /** Layout helper of this group. */
        protected val mlh = VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow][][][]")

        mlh.setBorder(VisorGuiUtils.titledBorder(name))

        private def updateTips() {
            val tip = VisorGuiUtils.arrow(VisorGuiUtils.xmlElementToString(
                <html><b>Grace Period</b> => { graceSpin.asInt } Sec</html>
            ))

            graceLb.setToolTipText(tip)
            graceSpin.setToolTipText(tip)
        }

        private val graceLb = VisorStyledLabel("Grace period:")

        private val graceSpin = VisorSpinner(
            value = VisorPreferences.getIntProperty(graceName, 300),
            min = 1,
            max = 9999,
            step = 1,
            cols = 4
        )

        updateTips()

        graceSpin.addChangeListener(this)

        triggers.foreach(_.installUI(mlh))

        mlh
            .add(graceLb)
            .add(graceSpin)
            .add(VisorStyledLabel("sec."))

        @impl def stateChanged(e: ChangeEvent) {
            updateTips()

            val grace = graceSpin.asInt

            triggers.foreach(_.setGrace(grace))

            VisorPreferences.setProperty(graceName, grace)
        }

        def on() {
            triggers.foreach(_.on())

            graceSpin.setEnabled(true)
        }

        def off() {
            triggers.foreach(_.off())

            graceSpin.setEnabled(false)
        }
    }

    /**
     * UI of a single telemetry trigger.
     */
    private class VisorTelemetryTriggerUI(name: String) extends ItemListener with ChangeListener {
        /** Model trigger. */
        private val trigger = VisorGuiModel.cindy.telemetryTriggers(name)

        /** Activation check box. */
        private val chk = new VisorCheckBox(trigger.displayName, "", trigger.isActive)

        /** Updates tooltips of check box and spinner. */
        private def updateTips() {
            val tip = trigger.getTooltip

            chk.setToolTipText(tip)
            spin.setToolTipText(tip)
        }

        /** Trigger value spinner. */
        private val spin = VisorSpinner(
            trigger.getValue,
            trigger.min,
            trigger.max,
            trigger.step,
            4
        )

        /** State indicator. */
        private val indicator = new VisorTelemetryIndicator()

        spin.setEnabled(chk.isSelected)

        chk.addItemListener(this)
        spin.addChangeListener(this)

        updateTips()

        protected def validate(v: Int): (Boolean, Int) = (true, v)

        @impl def itemStateChanged(e: ItemEvent) {
            val f = e.getStateChange == ItemEvent.SELECTED

            spin.setEnabled(f)

            setState(trigger.setActive(f))
        }

        @impl def stateChanged(e: ChangeEvent) {
            val (valid, res) = validate(spin.asInt)

            trigger.setValue(res)

            if (!valid)
                spin.setValue(res)

            updateTips()
        }

        def installUI[T <: JPanel](mlh: VisorMigLayoutHelper[T]) {
            mlh
                .add(chk)
                .add(spin)
                .add(VisorStyledLabel(trigger.units))
                .add(indicator)
        }

        def setGrace(grace: Int) {
            setState(trigger.setGrace(grace))
        }

        def reset() {
            setState(trigger.reset())
        }

        def on() {
            chk.setEnabled(true)
            spin.setEnabled(chk.isSelected)

            setState(trigger.setEnabled(true))
        }

        def off() {
            chk.setEnabled(false)
            spin.setEnabled(false)

            setState(trigger.setEnabled(false))
        }

        def getState: VisorTelemetryState = indicator.getState

        def setState(state: VisorTelemetryState) {
            indicator.setStateAndTip(state, VisorGuiUtils.xmlElementToString(VisorTelemetryTab.LED_TIPS(state)))
        }

        def active: Boolean = trigger.isActive

        def updateUI(): Unit = {
            setState(trigger.getState)
        }
    }
}

/**
 * Telemetry tab tooltips.
 */
object VisorTelemetryTab {
    // Tooltips of trigger indicators.
    private final val LED_TIPS = Map(
        STATE_WHITE ->
            <html>Trigger <b>Turned Off</b> Or Not Checked Yet</html>,
        STATE_GREEN ->
            <html>Trigger Checked <b>OK</b></html>,
        STATE_GRACE ->
            <html>Alarm Triggered But <b>Grace Period Is On</b></html>,
        STATE_RED ->
            <html><b>Alarm Triggered</b> And Trigger Will Not Be Checked Until Reset</html>
    )

    // Tooltips of the big indicator.
    private final val BIG_LED_TIPS = Map(
        STATE_WHITE ->
            <html>All Triggers <b>Turned Off</b> Or Not Checked Yet</html>,
        STATE_GREEN ->
            <html>All Triggers Checked <b>OK</b></html>,
        STATE_GRACE ->
            <html>One Or More Alarms Triggered But <b>Grace Period Is On</b></html>,
        STATE_RED ->
            <html>One Or More <b>Alarms Triggered</b></html>
    )
}

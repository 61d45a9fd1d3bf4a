package org.renvano.visor.gui.tabs.telemetry

import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorHeaderLabel, VisorSpinner, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorTelemetryState._
import org.renvano.visor.gui.model.VisorTelemetryTrigger._
import org.renvano.visor.gui.model.{VisorTelemetryState, VisorUpdateSource}
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.statusbar.VisorStatusBar
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils._

import javax.swing.event.{ChangeEvent, ChangeListener}
import java.awt.event.{ItemEvent, ItemListener, ActionEvent}

import scala.xml.Elem

import org.renvano.visor.gui.model.VisorGuiModel

/**
 * ******************
 * Telemetry tab.
 * ******************
 */
class VisorTelemetryTab(override val owner: JTabbedPane) extends VisorDockableTab {
    /** Tab name */
    @impl val name = "Telemetry"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "Telemetry", "surveillance_camera", false)

    /** Tab tooltip. */
    @impl val tooltip = xmlElementToString(<html><b>Visor</b> Telemetry</html>)

    /** Telemetry tracking enabled flag. */
    @volatile private[this] var telemetryEnabled =
        VisorPreferences.getBoolProperty("telemetry.enabled", default = true)

    /** Telemetry tracking state label. */
    private val stateLb = VisorStyledLabel("Telemetry\\: {Enabled:b}")

    /** Enable/Disable action */
    private[this] val enableAct = VisorAction(action = (ae: ActionEvent) => toggleTelemetryEnabled())

    /** Reset action. */
    private[this] val resetAct = VisorAction(
        "Reset",
        xmlElementToString(<html><b>Reset</b> All Triggers To Initial State</html>),
        "clock_history",
        action = (ae: ActionEvent) => reset())

    /** Triggers tuning actions. */
    private[this] val actions = Set(enableAct, resetAct)

    /** Huge main trigger indicator. */
    private[this] val bigLed = new VisorTelemetryIndicator(false)

    bigLed.setHorizontalAlignment(SwingConstants.CENTER)
    bigLed.setBorder(VisorTheme.titledBorder(""))

    /** Header labels. */
    private[this] val startedLb = VisorHeaderLabel(
        "Started:", xmlElementToString(<html><b>Visor Started At</b> => %s</html>))
    private[this] val versionLb = VisorHeaderLabel(
        "Version:", xmlElementToString(<html><b>RenvaNo Version</b> => %s</html>))
    private[this] val gridNameLb = VisorHeaderLabel(
        "Grid Name:", xmlElementToString(<html><b>Grid Name</b> => %s</html>))
    private[this] val cfgPathLb = VisorHeaderLabel(
        "Config Path:", xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>))
    private[this] val cpusLb = VisorHeaderLabel(
        "Total CPUs:", xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>))
    private[this] val ramLb = VisorHeaderLabel(
        "Total RAM:", xmlElementToString(<html><b>Total RAM Amount In Grid</b> => %s</html>))
    private[this] val hostsLb = VisorHeaderLabel(
        "Total Hosts:", xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>))
    private[this] val nodesLb = VisorHeaderLabel(
        "Total Nodes:", xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>))

    /** All headers. */
    private[this] val headers = Seq(
        gridNameLb, cfgPathLb, cpusLb, ramLb, hostsLb, nodesLb
    )

    headers.foreach(_.setString("n/a"))

    startedLb.setYMDHMS(System.currentTimeMillis())
    versionLb.setString(VisorGuiModel.cindy.version)

    /** Telemetry events log panel */
    private[this] val logPnl = new VisorLogPanel("Event Log", Seq(
        "No Events To Show",
        "Events get periodically collected from grid."
    ))

    /** Trigger indicator UI. */
    private class VisorTelemetryTriggerUI(
        name: String
    ) extends ItemListener with ChangeListener {
        /** Underlying trigger. */
        private val trigger = VisorGuiModel.cindy.telemetryTriggers(name)

        /** Trigger checkbox. */
        private val chk = new VisorCheckBox(trigger.displayName(), "", trigger.isActive)

        /** Value spinner. */
        private val spin = VisorSpinner(trigger.getValue, trigger.min, trigger.max, trigger.step, 4)

        /** Tiny trigger indicator. */
        private val indicator = new VisorTelemetryIndicator()

        // Want trigger to fire changes.
        spin.setEnabled(chk.isSelected)
        chk.addItemListener(this)
        spin.addChangeListener(this)

        updateTips()

        /**
         * Updates trigger UI tooltips.
         */
        private def updateTips() {
            val tip = trigger.getTooltip

            chk.setToolTipText(tip)
            spin.setToolTipText(tip)
        }

        /**
         * Internal trigger value validation before set it.
         *
         * @param v Value to validate.
         * @return Whether or not value is valid and value to use.
         */
        protected def validate(v: Int) = (true, v)

        /**
         * Activates or deactivates trigger.
         *
         * @param e Item event.
         */
        @impl def itemStateChanged(e: ItemEvent) {
            val f = e.getStateChange == ItemEvent.SELECTED

            spin.setEnabled(f)
            
            setState(trigger.setActive(f))

            updateTelemetryState()
        }

        /**
         * Change active trigger value.
         *
         * @param e State change event.
         */
        @impl def stateChanged(e: ChangeEvent) {
            val (valid, res) = validate(spin.asInt)

            if (valid) {
                setState(trigger.setValue(res))

                updateTelemetryState()
            }
            else
                spin.setValue(res)

            updateTips()
        }

        /**
         * Install this alarm trigger into GUI.
         *
         * @param mlh MigLayout helper.
         */
        def installUI[T <: JPanel](mlh: VisorMigLayoutHelper[T]) {
            mlh.
                add(chk).
                add(spin).
                add(VisorStyledLabel(trigger.units)).
                add(indicator)
        }

        /**
         * Sets new grace period.
         *
         * @param grace New grace period.
         */
        def setGrace(grace: Int) {
            setState(trigger.setGrace(grace))
        }

        /**
         * Resets to initial state.
         */
        def reset() {
            setState(trigger.reset())
        }

        /**
         * Turns on trigger.
         */
        def on() {
            chk.setEnabled(true)
            spin.setEnabled(chk.isSelected)

            setState(trigger.setEnabled(true))
        }

        /**
         * Turns off trigger.
         */
        def off() {
            chk.setEnabled(false)
            spin.setEnabled(false)

            setState(trigger.setEnabled(false))
        }

        /**
         * @return Trigger state.
         */
        def getState = trigger.getState

        /**
         * @param state New state
         */
        def setState(state: VisorTelemetryState) {
            indicator.setStateAndTip(state, xmlElementToString(VisorTelemetryTab.LED_TIPS(state)))
        }

        /**
         * @return Whether or not trigger is active.
         */
        def active = trigger.isActive

        /**
         * Update UI.
         */
        def updateUI() {
            setState(trigger.getState)
        }
    }

    /** Minimum number of nodes trigger. */
    private[this] val minNodesTrg = new VisorTelemetryTriggerUI(TT_MIN_NODES_COUNT) {
        override def validate(v: Int) = {
            val maxTrg = VisorGuiModel.cindy.telemetryTriggers(TT_MAX_NODES_COUNT)
            val limit = maxTrg.getValue

            if (v <= limit)
                (true, v)
            else
                (false, limit)
        }
    }

    /** Maximum number of nodes trigger. */
    private[this] val maxNodesTrg = new VisorTelemetryTriggerUI(TT_MAX_NODES_COUNT) {
        override def validate(v: Int) = {
            val minTrg = VisorGuiModel.cindy.telemetryTriggers(TT_MIN_NODES_COUNT)
            val limit = minTrg.getValue

            if (v >= limit)
                (true, v)
            else
                (false, limit)
        }
    }

    /** Number of cache misses trigger. */
    private[this] val cacheMissesTrg = new VisorTelemetryTriggerUI(TT_CACHE_MISSES)

    /** Number of cache rollbacks trigger. */
    private[this] val cacheRollbacksTrg = new VisorTelemetryTriggerUI(TT_CACHE_ROLLBACKS)

    /** Heap used trigger. */
    private[this] val usedHeapTrg = new VisorTelemetryTriggerUI(TT_USED_HEAP)

    /** CPU load trigger. */
    private[this] val cpuLoadTrg = new VisorTelemetryTriggerUI(TT_CPU_LOAD)

    /** GC load trigger. */
    private[this] val gcLoadTrg = new VisorTelemetryTriggerUI(TT_CPU_GC_LOAD)

    /** Number of failed tasks trigger. */
    private[this] val tasksFailedTrg = new VisorTelemetryTriggerUI(TT_TASKS_FAILED)

    /** Number of cancelled tasks trigger. */
    private[this] val tasksCancelTrg = new VisorTelemetryTriggerUI(TT_TASKS_JOB_CANCELLED)

    /** Number of tasks timed out trigger. */
    private[this] val tasksTimedOutTrg = new VisorTelemetryTriggerUI(TT_TASKS_TIMEDOUT)

    /** Partitions number deviation trigger. */
    private[this] val partsDevTrg = new VisorTelemetryTriggerUI(TT_CACHE_DEVIATION)

    /** GGFS free space trigger. */
    private[this] val ggfsFreeTgr = new VisorTelemetryTriggerUI(TT_GGFS_FREE_SPACE)

    /** Streaming streamer load max. queue size. */
    private[this] val streamingMaxWaitingQueueSizeTgr = new VisorTelemetryTriggerUI(TT_STREAMING_MAX_WAITING_QUEUE_SIZE)

    /** Streaming streamer load max. load deviation. */
    private[this] val streamingMaxLoadDeviationTgr = new VisorTelemetryTriggerUI(TT_STREAMING_MAX_LOAD_DEVIATION)

    /** All triggers. */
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
        ggfsFreeTgr,
        streamingMaxWaitingQueueSizeTgr,
        streamingMaxLoadDeviationTgr
    )

    /**
     * Group of triggers with common grace period.
     *
     * @param prefName Grace time preferences name.
     * @param name Group name.
     * @param triggers Triggers in this group.
     */
    private class VisorTelemetryTriggersGroup(
        prefName: String,
        name: String,
        val triggers: Seq[VisorTelemetryTriggerUI]
    ) extends JPanel with ChangeListener {
        /** Grace period preferences name.*/
        private val graceName = "telemetry.trigger.group.%s.grace".format(prefName)

        /** Layout helper. */
        protected val mlh = VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow][][][]")

        mlh.setBorder(VisorTheme.titledBorder(name))

        /** Grace period label. */
        private val graceLb = VisorStyledLabel("Grace period:")

        /** Grace period spinner. */
        private val graceSpin = VisorSpinner(VisorPreferences.getIntProperty(graceName, 300), 1, 9999, 1, 4)

        updateTips()

        // Want to handle changes.
        graceSpin.addChangeListener(this)

        triggers.foreach(_.setGrace(graceSpin.asInt))

        // Install triggers UI.
        triggers.foreach(_.installUI(mlh))

        // Install grace period UI.
        mlh.
            add(graceLb).
            add(graceSpin).
            add(VisorStyledLabel("sec."))

        /**
         * Updates trigger UI tooltips.
         */
        private def updateTips() {
            val tip = arrow(xmlElementToString(<html><b>Grace Period</b> => {graceSpin.asInt} Sec</html>))

            graceLb.setToolTipText(tip)
            graceSpin.setToolTipText(tip)
        }

        /**
         * Change active trigger value.
         *
         * @param e State change event.
         */
        @impl def stateChanged(e: ChangeEvent) {
            updateTips()

            val grace = graceSpin.asInt

            triggers.foreach(_.setGrace(grace))

            VisorPreferences.setProperty(graceName, grace)
        }

        /**
         * Turns on trigger group.
         */
        def on() = {
            triggers.foreach(_.on())

            graceSpin.setEnabled(true)
        }

        /**
         * Turns off trigger group.
         */
        def off() = {
            triggers.foreach(_.off())

            graceSpin.setEnabled(false)
        }
    }

    /** Topology group. */
    private[this] val topologyGrp = new VisorTelemetryTriggersGroup(
        "topology",
        "Topology",
        Seq(minNodesTrg, maxNodesTrg)
    )

    /** Cache grp. */
    private[this] val cacheGrp = new VisorTelemetryTriggersGroup(
        "cache",
        "Cache",
        Seq(cacheMissesTrg, cacheRollbacksTrg))

    /** Heap, CPU & GC load trigger group. */
    private[this] val hcgGrp = new VisorTelemetryTriggersGroup(
        "hcg",
        "Heap, CPU & GC",
        Seq(usedHeapTrg, cpuLoadTrg, gcLoadTrg)
    )

    /** Tasks group. */
    private[this] val tasksGrp = new VisorTelemetryTriggersGroup(
        "tasks",
        "Tasks",
        Seq(tasksFailedTrg, tasksCancelTrg, tasksTimedOutTrg)
    )

    /** Cache partitions group. */
    private[this] val cachePartsGrp = new VisorTelemetryTriggersGroup(
        "cache.parts",
        "Partitions Distribution",
        Seq(partsDevTrg)
    )

    /** GGFS group. */
    private[this] val ggfsGrp = new VisorTelemetryTriggersGroup(
        "ggfs",
        "GGFS",
        Seq(ggfsFreeTgr)
    )

    /** Streaming group. */
    private[this] val streamingGrp = new VisorTelemetryTriggersGroup(
        "streaming",
        "Streaming",
        Seq(streamingMaxWaitingQueueSizeTgr, streamingMaxLoadDeviationTgr)
    )

    /** All trigger groups. */
    private[this] val triggersGroups = Seq(
        topologyGrp,
        cacheGrp,
        hcgGrp,
        tasksGrp,
        cachePartsGrp,
        ggfsGrp,
        streamingGrp
    )

    // Tab layout: info header with buttons, actions and triggers with big indicator, events log.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill]10[fill,grow]").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]").
                add(new JLabel(VisorImages.icon48("surveillance_camera")), "spany 2, top").
                add(startedLb.nameLabel).add(startedLb).
                add(cfgPathLb.nameLabel).add(cfgPathLb).
                add(cpusLb.nameLabel).add(cpusLb).
                add(hostsLb.nameLabel).add(hostsLb).
                add(versionLb.nameLabel).add(versionLb).
                add(gridNameLb.nameLabel).add(gridNameLb).
                add(ramLb.nameLabel).add(ramLb).
                add(nodesLb.nameLabel).add(nodesLb).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]").
                        add(VisorButton(dockingAction)).
                        add(VisorButton(refreshAction)).
                        container,
                    "east").
                container
        ).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[fill,grow]", "[fill, grow]").
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[450,fill]", "[]10[fill,grow]").
                        add(
                            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[90,fill]15[90,fill]").
                                setBorder(VisorTheme.titledBorder("Actions")).
                                add(stateLb).
                                add(VisorButton(enableAct)).
                                add(VisorButton(resetAct)).
                                container
                        ).
                        add(
                            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]10[fill,grow]10[fill,grow]", "[fill,grow]").
                                setBorder(VisorTheme.titledBorder("Triggers")).
                                add(topologyGrp).
                                add(cacheGrp).
                                add(streamingGrp).
                                add(hcgGrp).
                                add(tasksGrp, "wrap").
                                add(cachePartsGrp).
                                add(ggfsGrp).
                                container
                        ).
                        container,
                    "top").
                add(bigLed, "gaptop 8, gapbottom 2").
                container
        ).
        add(logPnl)

    /**
     * Updates telemetry tracking state.
     */
    private[this] def updateTelemetryEnabled() = {
        if (telemetryEnabled && VisorGuiModel.cindy.isConnected) {
            stateLb.setStyledText("Telemetry\\: {Enabled:b}")
            enableAct.setName("Disable")
            enableAct.setTooltip(xmlElementToString(<html><b>Disable</b> Telemetry Tracking</html>))
            enableAct.setIcon("bullet_square_glass_red")
            resetAct.setEnabled(true)

            triggersGroups.foreach(_.on())
        }
        else {
            stateLb.setStyledText("Telemetry\\: {Disabled:b}")
            enableAct.setName("Enable")
            enableAct.setTooltip(xmlElementToString(<html><b>Enable</b> Telemetry Tracking</html>))
            enableAct.setIcon("bullet_triangle_glass_green")
            resetAct.setEnabled(false)

            triggersGroups.foreach(_.off())
        }
    }

    updateTelemetryEnabled()

    /**
     * Toggle telemetry enabled flag.
     */
    private[this] def toggleTelemetryEnabled() {
        telemetryEnabled = !telemetryEnabled

        setTelemetryState(STATE_WHITE)

        updateTelemetryEnabled()

        VisorPreferences.setProperty("telemetry.enabled", telemetryEnabled)
    }

    /**
     * Sets current telemetry state.
     *
     * @param state Telemetry state.
     */
    private[this] def setTelemetryState(state: VisorTelemetryState) {
        bigLed.setStateAndTip(state, xmlElementToString(VisorTelemetryTab.BIG_LED_TIPS(state)))
        VisorStatusBar.tmtLb.setState(state)
    }

    /**
     * Updates telemetry state based on triggers state.
     */
    private[this] def updateTelemetryState() {
        val activeTriggers = triggers.filter(trg => trg.active)

        setTelemetryState(
            if (activeTriggers.nonEmpty) {
                if (activeTriggers.exists(_.getState == STATE_RED))
                    STATE_RED
                else if(activeTriggers.exists(_.getState == STATE_GRACE))
                    STATE_GRACE
                else if(activeTriggers.forall(_.getState == STATE_WHITE))
                    STATE_WHITE
                else
                    STATE_GREEN
            }
            else
                STATE_WHITE
        )
    }

    /**
     * Reset telemetry to a default state.
     */
    private[this] def reset() {
        triggers.foreach(_.reset())
        
        setTelemetryState(STATE_WHITE)
    }

    /**
     * Updates tab contents.
     */
    private[this] def updateTab() {
        if (VisorGuiModel.cindy.isConnected && VisorGuiModel.cindy.nodes().size > 0) {
            enableTab()

            val hosts = VisorGuiModel.cindy.hosts()

            // Update metrics header values.
            val totalCpus = hosts.foldLeft(0)((i, host) => i + host.cpus)
            val totalRam = hosts.foldLeft(0L)((l, host) => l + host.totalMemory)
            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes().size

            val gridName = VisorGuiModel.cindy.gridName.getOrElse("n/a")
            val cfgPath = VisorGuiModel.cindy.configPath.getOrElse("n/a")

            val gridName2 = if (gridName == null) "<default>" else gridName
            val cfgPath2 = if (cfgPath == null) "<unknown>" else escapePath(cfgPath)

            eventQueue {
                gridNameLb.setString(gridName2)
                cfgPathLb.setString(cfgPath2)
                cpusLb.setNumber(totalCpus)
                ramLb.setMemory(totalRam)
                hostsLb.setNumber(totalHosts)
                nodesLb.setNumber(totalNodes)
            }

            // Update triggers state.
            if (telemetryEnabled)
                eventQueue {
                    triggers.foreach(_.updateUI())
                    
                    updateTelemetryState()    
                }
        }
        else
            disableTab()
    }

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, ev => updateTab())

    /**
     * Enable tab.
     */
    private[this] def enableTab() {
        eventQueue {
            if (!label.isEnabled) {
                label.setEnabled(true)

                actions.foreach(a => a.setEnabled(true))

                triggersGroups.foreach(_.on())

                setTelemetryState(STATE_WHITE)
                
                updateTelemetryEnabled()
            }
        }
    }

    /**
     * Disable tab.
     */
    private[this] def disableTab() {
        eventQueue {
            if (label.isEnabled) {
                label.setEnabled(false)

                // Reset metrics header.
                headers.foreach(_.setString("n/a"))

                // Disable actions.
                actions.foreach(a => a.setEnabled(false))

                triggersGroups.foreach(_.off())

                setTelemetryState(STATE_WHITE)

                updateTelemetryEnabled()
            }
        }
    }

    /**
     * Called when tab is closed.
     */
    @impl def onClosed() {}
}

/**
 * Telemetry tab tooltips.
 */
object VisorTelemetryTab {
    /** Tooltips for trigger LEDs. */
    private final val LED_TIPS = Map[VisorTelemetryState.Value, Elem](
        STATE_WHITE ->
            <html>Trigger <b>Turned Off</b> Or Not Checked Yet</html>,
        STATE_GREEN ->
            <html>Trigger Checked <b>OK</b></html>,
        STATE_GRACE ->
            <html>Alarm Triggered But <b>Grace Period Is On</b></html>,
        STATE_RED ->
            <html><b>Alarm Triggered</b> And Trigger Will Not Be Checked Until Reset</html>
    )

    /** Tooltips for big telemetry indicator. */
    private final val BIG_LED_TIPS = Map[VisorTelemetryState.Value, Elem](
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

package org.renvano.visor.gui.tabs.telemetry

import java.awt.event.ActionEvent
import javax.swing.event.{ChangeEvent, ChangeListener}
import javax.swing.{JPanel, JTabbedPane, SwingConstants}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorButton, VisorCheckBox, VisorAction, VisorSpinner, VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.data.VisorTelemetryTrigger._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.statusbar.VisorStatusBar
import org.renvano.visor.gui.log.VisorLogPanel
import VisorTelemetryTab._
import org.renvano.visor.gui.model.data.VisorTelemetryState.VisorTelemetryState
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorTabbed, VisorDockableTab, VisorTabbedPane, VisorTabComponent}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Telemetry tab.
 */
class VisorTelemetryTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name = "Telemetry"
    @impl val label = new VisorTabComponent(this, "Telemetry", "surveillance_camera", true)
    @impl val tooltip = xmlElementToString(TOOLTIP)
    @impl val prefName = "tabs.telemetry"
    override def historyName = Some("Telemetry")

    /**
     * Telemetry trigger UI.
     *
     * @param name Telemetry trigger ID.
     */
    private class VisorTelemetryTriggerUI(name: String) extends ChangeListener {
        /** Telemetry trigger. */
        private val trigger = VisorGuiModel.cindy.telemetryTriggers(name)

        /** Trigger enable toggle. */
        private val chk = VisorCheckBox(trigger.displayName, "", trigger.isActive, (_: ActionEvent) => {
            onTriggerAction()
        })

        /** Threshold spinner. */
        private val spin = VisorSpinner(trigger.getValue, trigger.min, trigger.max, trigger.step, 4)

        /** Trigger state indicator. */
        private val indicator = new VisorTelemetryIndicator()

        /**
         * Triggers action processing.
         */
        private[this] def onTriggerAction() {
            val f = chk.isSelected

            spin.setEnabled(f)

            setState(trigger.setActive(f))

            updateTelemetryState()
        }

        /**
         * Refresh tooltip for checkbox and spinner.
         */
        private def updateTips() {
            val tip = trigger.getTooltip

            chk.setToolTipText(tip)
            spin.setToolTipText(tip)
        }

        /**
         * Validate function of telemetry value.
         *
         * @return Tuple2 where first value indicates whether validation passed and second is the value to use.
         */
        protected def validate(v: Int): (Boolean, Int) = true -> v

        spin.setEnabled(chk.isSelected)
        spin.addChangeListener(this)

        updateTips()

        /**
         * Handler for value change of spinner.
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
         * Create UI for telemetry trigger.
         *
         * @param mlh MigLayout panel helper.
         */
        def installUI[T <: JPanel](mlh: VisorMigLayoutHelper[T]) {
            mlh
                .add(chk)
                .add(spin)
                .add(VisorStyledLabel(trigger.units))
                .add(indicator)
        }

        /**
         * Set grace time for this trigger.
         *
         * @param grace Grace time.
         */
        def setGrace(grace: Int) {
            setState(trigger.setGrace(grace))
        }

        /**
         * Reset state for this trigger.
         */
        def reset() {
            setState(trigger.reset())
        }

        /**
         * Process trigger on events.
         */
        def on() {
            chk.setEnabled(true)

            spin.setEnabled(chk.isSelected)

            setState(trigger.setEnabled(true))
        }

        /**
         * Process trigger off events.
         */
        def off() {
            chk.setEnabled(false)
            spin.setEnabled(false)

            setState(trigger.setEnabled(false))
        }

        /**
         * Gets state of this telemetry trigger.
         *
         * @return State of this telemetry trigger.
         */
        def getState: VisorTelemetryState = trigger.getState

        /**
         * Sets state for this telemetry trigger..
         *
         * @param state New telemetry state.
         */
        def setState(state: VisorTelemetryState) {
            indicator.setStateAndTip(state, xmlElementToString(LED_TIPS(state)))
        }

        /**
         * @return `true` if this trigger is active and should be handled.
         */
        def active = trigger.isActive

        /**
         * Update trigger UI.
         */
        def updateUI() {
            setState(trigger.getState)
        }
    }

    /**
     * Telemetry tab with trigger groups.
     *
     * @param name Tab name.
     * @param tooltip Tab tooltip.
     * @param groups Groups in this tab.
     */
    private class VisorTelemetryGroupsTab(
        @impl val owner: JTabbedPane,
        @impl val name: String,
        @impl val tooltip: String,
        groups: Seq[VisorTelemetryTriggersGroup]
    ) extends JPanel with VisorTabbed {
        @impl val label = new VisorTabComponent(this, name, "bullet_ball_glass_grey", false)
        @impl val prefName = "tabs.telemetry." + name

        VisorMigLayoutHelper(this, "ins 5, wrap", if (groups.size > 2) "[fill]15[fill]" else "[fill]").addAll(groups)

        /** All triggers in this tab. */
        private[this] val triggers = groups.flatMap(_.triggers)

        def setState(state: VisorTelemetryState) = label.setIcon(TAB_ICONS(state))

        def updateTelemetryState() {
            setState(cumulativeState(triggers))
        }

        @impl def onClosed() = ()
        @impl protected def updateTab() = ()
    }

    /**
     * Group of telemetry triggers.
     *
     * @param prefName Group preferences name.
     * @param name Group display name.
     * @param triggers List of triggers in group.
     */
    private class VisorTelemetryTriggersGroup(
        prefName: String,
        name: String,
        val triggers: Seq[VisorTelemetryTriggerUI])
        extends JPanel with ChangeListener {

        /** Group grace preferences name. */
        private val graceName = "telemetry.trigger.group.%s.grace".format(prefName)

        /** MigLayout laber. */
        protected val mlh = VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow][][][]")

        mlh.setBorder(VisorTheme.titledBorder(name))

        /** Grace period label. */
        private val graceLb = VisorStyledLabel("Grace period:")

        /** Grace period spinner. */
        private val graceSpin = VisorSpinner(
            VisorPreferences.getIntProperty(graceName, 300),
            1, 9999, 1, 4)

        /**
         * Refresh tooltip for checkbox and spinner.
         */
        private def updateTips() {
            val tip = arrow(
                xmlElementToString(
                    <html>
                        <b>Grace Period</b> =>
                        {graceSpin.asInt} Seconds
                    </html>
                )
            )

            graceLb.setToolTipText(tip)
            graceSpin.setToolTipText(tip)
        }

        updateTips()
        graceSpin.addChangeListener(this)

        triggers.foreach(_.setGrace(graceSpin.asInt))

        triggers.foreach(_.installUI(mlh))

        mlh.add(graceLb).add(graceSpin).add(VisorStyledLabel("sec."))

        /**
         * Handler for value change of spinner.
         */
        @impl def stateChanged(e: ChangeEvent) {
            updateTips()

            val grace = graceSpin.asInt

            triggers.foreach(_.setGrace(grace))

            VisorPreferences.setProperty(graceName, grace)
        }

        /**
         * Process triggers on events.
         */
        def on() {
            triggers.foreach(_.on())

            graceSpin.setEnabled(true)
        }

        /**
         * Process triggers off events.
         */
        def off() {
            triggers.foreach(_.off())

            graceSpin.setEnabled(false)
        }
    }

    /**
     * On closed tab.
     */
    @impl def onClosed() {
        logPnl.cleanup()

        VisorGuiModel.cindy.unregister(this)
    }

    /** Whether or not telemetry is enabled. */
    @volatile private[this] var telemetryEnabled = VisorPreferences.getBoolProperty("telemetry.enabled", true)

    /** Telemetry state label. */
    private val stateLb = VisorStyledLabel("Telemetry\\: {Enabled:b}")

    /** Enable action */
    private[this] val enableAct = VisorAction(body = (_: ActionEvent) => toggleTelemetryEnabled())

    /** Reset action */
    private[this] val resetAct =
        VisorAction(
            "Reset",
            xmlElementToString(
                <html>
                    <b>Reset</b> All Triggers To Initial State
                </html>
            ),
            "clock_history",
            body = (_: ActionEvent) => reset())

    /** All actions for telemetry tab. */
    private[this] val actions = Set(enableAct, resetAct)

    /** Alarm and alert indicator. */
    private[this] val bigLed = new VisorTelemetryIndicator(small = false)

    bigLed.setHorizontalAlignment(SwingConstants.CENTER)
    bigLed.setBorder(VisorTheme.titledBorder(""))

    /** Time when Visor started. */
    private[this] val startedLb =
        VisorHeaderLabel("Started:",
            xmlElementToString(
                <html>
                    <b>Visor Started At</b> => %s
                </html>
        ))

    /** Version label. */
    private[this] val versionLb =
        VisorHeaderLabel("Version:",
            xmlElementToString(
                <html>
                    <b>RenvaNo Version</b> => %s
                </html>
        ))

    /** Grid name label. */
    private[this] val gridNameLb =
        VisorHeaderLabel("Grid Name:", xmlElementToString(
                <html>
                    <b>Grid Name</b> => %s
                </html>
            ), 60)

    /** Config path label. */
    private[this] val cfgPathLb =
        VisorHeaderLabel("Config Path:",
            xmlElementToString(
                <html>
                    <b>Grid Configuration Path</b> => %s
                </html>
            ), 60)

    /** Total CPUs label. */
    private[this] val cpusLb =
        VisorHeaderLabel("Total CPUs:", xmlElementToString(
                <html>
                    <b>Total CPUs Count In Grid</b> => %s
                </html>
            ))

    /** Total RAM label. */
    private[this] val ramLb =
        VisorHeaderLabel("Total RAM:", xmlElementToString(
                <html>
                    <b>Total RAM Amount In Grid</b> => %s
                </html>
            ))

    /** Total Hosts label. */
    private[this] val hostsLb =
        VisorHeaderLabel("Total Hosts:", xmlElementToString(
                <html>
                    <b>Total Hosts Count In Grid</b> => %s
                </html>
            ))

    /** Total Nodes label. */
    private[this] val nodesLb =
        VisorHeaderLabel("Total Nodes:", xmlElementToString(
                <html>
                    <b>Total Nodes Count In Grid</b> => %s
                </html>
            ))

    /** Headers. */
    private[this] val headers = Seq(
        gridNameLb,
        cfgPathLb,
        cpusLb,
        ramLb,
        hostsLb,
        nodesLb
    )

    headers.foreach(_.setString("n/a"))

    // Time is fixed, software version is fixed:
    startedLb.setYMDHMS(System.currentTimeMillis)
    versionLb.setString(VisorGuiModel.cindy.version)

    private[this] val logPnl = new VisorLogPanel("Event Log")

    /** Minimum nodes count trigger. */
    private[this] val minNodesTrg = new VisorTelemetryTriggerUI(TT_MIN_NODES_COUNT) {
        override def validate(v: Int) = {
            val maxTrg = VisorGuiModel.cindy.telemetryTriggers(TT_MAX_NODES_COUNT)
            val limit = maxTrg.getValue

            if (v <= limit) true -> v
            else false -> limit
        }
    }

    /** Maximum nodes count trigger. */
    private[this] val maxNodesTrg = new VisorTelemetryTriggerUI(TT_MAX_NODES_COUNT) {
        override def validate(v: Int) = {
            val minTrg = VisorGuiModel.cindy.telemetryTriggers(TT_MIN_NODES_COUNT)
            val limit = minTrg.getValue

            if (v >= limit) true -> v
            else false -> limit
        }
    }

    /** Cache misses % trigger. */
    private[this] val cacheMissesTrg = new VisorTelemetryTriggerUI(TT_CACHE_MISSES)

    /** Cache rollbacks % trigger. */
    private[this] val cacheRollbacksTrg = new VisorTelemetryTriggerUI(TT_CACHE_ROLLBACKS)

    /** Used heap % trigger. */
    private[this] val usedHeapTrg = new VisorTelemetryTriggerUI(TT_USED_HEAP)

    /** CPU load % trigger. */
    private[this] val cpuLoadTrg = new VisorTelemetryTriggerUI(TT_CPU_LOAD)

     /** GC CPU load % trigger. */
    private[this] val gcLoadTrg = new VisorTelemetryTriggerUI(TT_CPU_GC_LOAD)

    /** Failed tasks trigger. */
    private[this] val tasksFailedTrg = new VisorTelemetryTriggerUI(TT_TASKS_FAILED)

    /** Cancelled tasks trigger. */
    private[this] val tasksCancelTrg = new VisorTelemetryTriggerUI(TT_TASKS_JOB_CANCELLED)

    /** Timed out tasks trigger. */
    private[this] val tasksTimedOutTrg = new VisorTelemetryTriggerUI(TT_TASKS_TIMEDOUT)

    /** Cache partitions deviation. */
    private[this] val partsDevTrg = new VisorTelemetryTriggerUI(TT_CACHE_DEVIATION)

    /** GGFS space used trigger. */
    private[this] val ggfsFreeTgr = new VisorTelemetryTriggerUI(TT_GGFS_FREE_SPACE)

    /** Streaming max waiting queue size. */
    private[this] val streamingMaxWaitingQueueSizeTgr = new VisorTelemetryTriggerUI(TT_STREAMING_MAX_WAITING_QUEUE_SIZE)

    /** Streaming max load deviation. */
    private[this] val streamingMaxLoadDeviationTgr = new VisorTelemetryTriggerUI(TT_STREAMING_MAX_LOAD_DEVIATION)

    /** Mongo failures trigger. */
    private[this] val mongoFailuresTrg = new VisorTelemetryTriggerUI(TT_MONGO_FAILURES)

    /** Mongo deviation trigger. */
    private[this] val mongoDeviationTrg = new VisorTelemetryTriggerUI(TT_MONGO_DOCUMENTS_DEVIATION)

    /** Mongo average query time. */
    private[this] val mongoAvgQueryTimeTrg = new VisorTelemetryTriggerUI(TT_MONGO_AVG_QUERY_TIME)

    /** Mongo average update time. */
    private[this] val mongoAvgUpdateTimeTrg = new VisorTelemetryTriggerUI(TT_MONGO_AVG_UPDATE_TIME)

    /** Mongo average insert time. */
    private[this] val mongoAvgInsertTime = new VisorTelemetryTriggerUI(TT_MONGO_AVG_INSERT_TIME)

    /** Mongo average remove time. */
    private[this] val mongoAvgRemoveTimeTrg = new VisorTelemetryTriggerUI(TT_MONGO_AVG_REMOVE_TIME)

    /** Mongo maximum query time. */
    private[this] val mongoMaxQueryTimeTrg = new VisorTelemetryTriggerUI(TT_MONGO_MAX_QUERY_TIME)

    /** Mongo maximum update time. */
    private[this] val mongoMaxUpdateTimeTrg = new VisorTelemetryTriggerUI(TT_MONGO_MAX_UPDATE_TIME)

    /** Mongo maximum insert time. */
    private[this] val mongoMaxInsertTime = new VisorTelemetryTriggerUI(TT_MONGO_MAX_INSERT_TIME)

    /** Mongo maximum remove time. */
    private[this] val mongoMaxRemoveTimeTrg = new VisorTelemetryTriggerUI(TT_MONGO_MAX_REMOVE_TIME)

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
        streamingMaxLoadDeviationTgr,
        mongoFailuresTrg,
        mongoDeviationTrg,
        mongoAvgQueryTimeTrg,
        mongoAvgUpdateTimeTrg,
        mongoAvgInsertTime,
        mongoAvgRemoveTimeTrg,
        mongoMaxQueryTimeTrg,
        mongoMaxUpdateTimeTrg,
        mongoMaxInsertTime,
        mongoMaxRemoveTimeTrg
    )

    /** Topology triggers group. */
    private[this] val topologyGrp = new VisorTelemetryTriggersGroup("topology", "Topology", Seq(minNodesTrg, maxNodesTrg))

    /** Caches triggers group. */
    private[this] val cacheGrp = new VisorTelemetryTriggersGroup("cache", "Cache", Seq(cacheMissesTrg, cacheRollbacksTrg))

    /** Heap / CPU / GC triggers group. */
    private[this] val hcgGrp = new VisorTelemetryTriggersGroup("hcg", "Heap, CPU & GC", Seq(usedHeapTrg, cpuLoadTrg, gcLoadTrg))

    /** Tasks triggers group. */
    private[this] val tasksGrp = new VisorTelemetryTriggersGroup("tasks", "Tasks", Seq(tasksFailedTrg, tasksCancelTrg, tasksTimedOutTrg))

    /** Partitions triggers group. */
    private[this] val cachePartsGrp = new VisorTelemetryTriggersGroup("cache.parts", "Partitions Distribution", Seq(partsDevTrg))

    /** GGFS triggers group. */
    private[this] val ggfsGrp = new VisorTelemetryTriggersGroup("ggfs", "GGFS", Seq(ggfsFreeTgr))

    /** Streaming triggers group. */
    private[this] val streamingGrp = new VisorTelemetryTriggersGroup("streaming", "Streaming", Seq(
        streamingMaxWaitingQueueSizeTgr,
        streamingMaxLoadDeviationTgr))

    /** Mongo common triggers group. */
    private[this] val mongoGrp = new VisorTelemetryTriggersGroup("mongo.common", "Common", Seq(mongoFailuresTrg, mongoDeviationTrg))

    /** Mongo avg time triggers group. */
    private[this] val mongoAvgGrp = new VisorTelemetryTriggersGroup("mongo.avgTime",
        "Average Time", Seq(
        mongoAvgQueryTimeTrg,
        mongoAvgUpdateTimeTrg,
        mongoAvgInsertTime,
        mongoAvgRemoveTimeTrg))

    /** Mongo max time triggers group. */
    private[this] val mongoMaxGrp = new VisorTelemetryTriggersGroup("mongo.maxTime",
        "Maximum Time", Seq(
        mongoMaxQueryTimeTrg,
        mongoMaxUpdateTimeTrg,
        mongoMaxInsertTime,
        mongoMaxRemoveTimeTrg))

    /** All triggers groups. */
    private[this] val triggersGroups = Seq(
        topologyGrp, cacheGrp, hcgGrp, tasksGrp, cachePartsGrp, ggfsGrp, streamingGrp,
        mongoGrp, mongoAvgGrp, mongoMaxGrp
    )

    /** Tabbed pane with triggers */
    private[this] val tabsPane = new VisorTabbedPane()

    /**
     * Creates tab with given triggers groups.
     *
     * @param product Product required for tab visibility.
     * @param name Tab name.
     * @param tip Tab tooltip.
     * @param groups Groups in this tab.
     */
    private[this] def addTab(
        product: String,
        name: String,
        tip: String,
        groups: Seq[VisorTelemetryTriggersGroup]
    ): Option[VisorTelemetryGroupsTab] = {
        if (VisorGuiModel.cindy.licensed(product)) {
            val tab = new VisorTelemetryGroupsTab(tabsPane, name, tip, groups)

            val idx = tabsPane.getTabCount

            tabsPane.add(tab)
            tabsPane.setTabComponentAt(idx, tab.label)
            tabsPane.setToolTipTextAt(idx, tab.tooltip)

            Some(tab)
        }
        else
            None
    }

    /** All telemetry triggers tabs. */
    private[this] val tabs = Seq(
        addTab("hpc", "General",
            xmlElementToString(
                <html>
                    <b>Topology, Heap, CPU &amp; GC</b>
                    Telemetry Triggers
                </html>
            ), Seq(topologyGrp, hcgGrp)),

        addTab("hpc", "Compute",
            xmlElementToString(
                <html>
                    <b>Tasks And Jobs</b>
                    Telemetry Triggers
                </html>
            ), Seq(tasksGrp)),

        addTab("database",
            "Database",
            xmlElementToString(
                <html>
                    <b>Caches</b>
                    Telemetry Triggers
                </html>
            ), Seq(cacheGrp, cachePartsGrp)),

        addTab("hadoop",
            "GGFS",
            xmlElementToString(
                <html>
                    <b>GGFS</b>
                    Telemetry Triggers
                </html>
            ), Seq(ggfsGrp)),

        addTab("streaming",
            "Streaming",
            xmlElementToString(
                <html>
                    <b>Streamers</b>
                    Telemetry Triggers
                </html>
            ), Seq(streamingGrp)),

        addTab("mongo",
            "MongoDB Accelerator",
            xmlElementToString(
                <html>
                    <b>MongoDB Accelerator</b>
                    Telemetry Triggers
                </html>
            ), Seq(mongoAvgGrp, mongoMaxGrp, mongoGrp))
    ).flatten

    /**
     * Set new telemetry state.
     *
     * @param state New telemetry state.
     */
    private[this] def setTelemetryState(state: VisorTelemetryState) {
        bigLed.setStateAndTip(state, xmlElementToString(BIG_LED_TIPS(state)))

        VisorStatusBar.tmtLb.setState(state)
    }

    /**
     * Update telemetry enabled label.
     */
    private[this] def updateTelemetryEnabled() {
        setTelemetryState(VisorTelemetryState.STATE_WHITE)

        tabs.foreach(_.setState(VisorTelemetryState.STATE_WHITE))

        if (telemetryEnabled && VisorGuiModel.cindy.isConnected) {
            stateLb.setStyledText("Telemetry\\: {Enabled:b}")

            enableAct.setName("Disable")
            enableAct.setTooltip(xmlElementToString(
                <html>
                    <b>Disable</b> Telemetry Tracking
                </html>
            ))
            enableAct.setIcon("bullet_square_glass_red")
            resetAct.setEnabled(true)

            triggersGroups.foreach(_.on())
        }
        else {
            stateLb.setStyledText("Telemetry\\: {Disabled:b}")

            enableAct.setName("Enable")
            enableAct.setTooltip(xmlElementToString(
                <html>
                    <b>Enable</b> Telemetry Tracking
                </html>
            ))
            enableAct.setIcon("bullet_triangle_glass_green")
            resetAct.setEnabled(false)

            triggersGroups.foreach(_.off())
        }
    }

    /**
     * Click on telemetry.
     */
    private[this] def toggleTelemetryEnabled() {
        telemetryEnabled = !telemetryEnabled

        updateTelemetryEnabled()

        VisorPreferences.setProperty("telemetry.enabled", telemetryEnabled)
    }

    /**
     * Compute cumulative state for group of triggers.
     *
     * @param triggers Group of triggers.
     */
    private[this] def cumulativeState(triggers: Seq[VisorTelemetryTriggerUI]): VisorTelemetryState = {
        val activeTriggers = triggers.filter(_.active)

        if (activeTriggers.nonEmpty)
            if (activeTriggers.exists(_.getState == VisorTelemetryState.STATE_RED))
                VisorTelemetryState.STATE_RED
            else if (activeTriggers.exists(_.getState == VisorTelemetryState.STATE_GRACE))
                VisorTelemetryState.STATE_GRACE
            else if (activeTriggers.forall(_.getState == VisorTelemetryState.STATE_WHITE))
                VisorTelemetryState.STATE_WHITE
            else
                VisorTelemetryState.STATE_GREEN
        else
            VisorTelemetryState.STATE_WHITE
    }

    /**
     * Update telemetry state by state of all existing triggers.
     */
    private[this] def updateTelemetryState() {
        tabs.foreach(_.updateTelemetryState())

        setTelemetryState(cumulativeState(triggers))
    }

    /**
     * Reset to initial state.
     */
    private[this] def reset() {
        triggers.foreach(_.reset())

        updateTelemetryEnabled()
    }

    /**
     * Update tab's data.
     */
    @impl protected def updateTab() {
        if (VisorGuiModel.cindy.isConnected && VisorGuiModel.cindy.nodes.size > 0) {
            enableTab()

            val hosts = VisorGuiModel.cindy.hosts

            val totalCpus = hosts.map(_.cpus).sum
            val totalRam = hosts.map(_.totalMemory).sum
            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes.size

            val gridName = VisorGuiModel.cindy.gridName.getOrElse(if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a")

            val gridName2 = if (gridName == null) "<default>" else gridName

            val cfgPath = VisorGuiModel.cindy.configPath.getOrElse("n/a")

            // Update general tab
            eventQueue {
                gridNameLb.setString(gridName2)
                cfgPathLb.setString(escapeStyledText(cfgPath), shorten(cfgPath, 150))
                cpusLb.setNumber(totalCpus)
                ramLb.setMemory(totalRam)
                hostsLb.setNumber(totalHosts)
                nodesLb.setNumber(totalNodes)
            }

            if (telemetryEnabled) {
                eventQueue {
                    triggers.foreach(_.updateUI())

                    updateTelemetryState()
                }
            }
        }
        else
            disableTab()
    }

    /**
     * Enable tab with immediate update of state.
     */
    private[this] def enableTab() {
        eventQueue {
            if (!label.isEnabled) {
                label.setEnabled(true)

                actions.foreach(_.setEnabled(true))

                triggersGroups.foreach(_.on())

                updateTelemetryEnabled()
            }
        }
    }

    /**
     * Disable tab with immediate update of state.
     */
    private[this] def disableTab() {
        eventQueue {
            if (label.isEnabled) {
                label.setEnabled(false)

                headers.foreach(_.setString("n/a"))

                actions.foreach(_.setEnabled(false))

                triggersGroups.foreach(_.off())

                updateTelemetryEnabled()
            }
        }
    }

    // Create tab content.
    {
        val infoPanel = VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]")
            // First column.
            .add(VisorStyledLabel(VisorImages.icon48("surveillance_camera")), "spany 2, top")
            .add(startedLb.nameLabel)
            .add(startedLb)
            .add(cfgPathLb.nameLabel)
            .add(cfgPathLb)
            // Second column.
            .add(cpusLb.nameLabel)
            .add(cpusLb)
            .add(hostsLb.nameLabel)
            .add(hostsLb)
            // Third column.
            .add(versionLb.nameLabel)
            .add(versionLb)
            .add(gridNameLb.nameLabel)
            .add(gridNameLb)
            // Fourth column.
            .add(ramLb.nameLabel)
            .add(ramLb)
            .add(nodesLb.nameLabel)
            .add(nodesLb)
            // Actions buttons.
            .add(tabActionsButtons, "east")
            .container

        val actionsPanel = VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[90,fill]15[90,fill]")
            .setBorder(VisorTheme.titledBorder("Actions"))
            .add(stateLb)
            .add(VisorButton(enableAct))
            .add(VisorButton(resetAct))
            .container

        val tabsPanel = VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[650,fill]", "[]10[fill,grow]")
            .add(actionsPanel)
            .add(tabsPane)
            .container

        val helperPanel = VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[fill,grow]", "[fill, grow]")
            .add(tabsPanel, "top")
            .add(bigLed, "gaptop 8, gapbottom 2")
            .container

        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill]10[fill,grow]")
            .add(infoPanel)
            .add(helperPanel)
            .add(logPnl)

        updateTelemetryEnabled()

        updateTabAsync()
    }

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())
}

/**
 * Telemetry singleton.
 */
object VisorTelemetryTab {
    /** Mapping to tab icons. */
    private final val TAB_ICONS = Map(
        VisorTelemetryState.STATE_WHITE -> VisorImages.icon16("bullet_ball_glass_grey"),
        VisorTelemetryState.STATE_GREEN -> VisorImages.icon16("bullet_ball_glass_green"),
        VisorTelemetryState.STATE_GRACE -> VisorImages.icon16("bullet_ball_glass_yellow"),
        VisorTelemetryState.STATE_RED -> VisorImages.icon16("bullet_ball_glass_red")
    )

    /** Mapping to LED tips. */
    private final val LED_TIPS = Map(
        VisorTelemetryState.STATE_WHITE -> <html>Trigger <b>Turned Off</b> Or Not Checked Yet</html>,
        VisorTelemetryState.STATE_GREEN -> <html>Trigger Checked <b>OK</b></html>,
        VisorTelemetryState.STATE_GRACE -> <html>Alarm Triggered But <b>Grace Period Is On</b></html>,
        VisorTelemetryState.STATE_RED -> <html><b>Alarm Triggered</b> And Trigger Will Not Be Checked Until Reset</html>
    )

    /** Mapping to big LED tips. */
    private final val BIG_LED_TIPS = Map(
        VisorTelemetryState.STATE_WHITE -> <html>All Triggers <b>Turned Off</b> Or Not Checked Yet</html>,
        VisorTelemetryState.STATE_GREEN -> <html>All Triggers Checked <b>OK</b></html>,
        VisorTelemetryState.STATE_GRACE -> <html>One Or More Alarms Triggered But <b>Grace Period Is On</b></html>,
        VisorTelemetryState.STATE_RED -> <html>One Or More <b>Alarms Triggered</b></html>
    )

    /** Tab name. */
    final val NAME = "Telemetry"

    /** Tab icon. */
    final val ICON = "surveillance_camera"

    /** Tab tool tip. */
    final val TOOLTIP = <html><b>Visor</b> Telemetry</html>
}

/*
 * Builds a preferences dialog on the main frame that loads stored values from VisorPreferences
 * into editors across five tabs and writes them back when OK is pressed. Fields initialise in
 * declaration order, so each editor is created and seeded before the layout blocks and addTab
 * calls that place it. The tab order fixes the indices that CPU_AND_RAM_LIMITS_TAB and
 * CACHE_LIMITS_TAB rely on. Each heat-map section is a VisorHeatMapUIHelper that owns four Range
 * spinners and a RangesBar preview. save() runs valid() first and stores nothing if any heat map
 * is rejected; reset() only changes editor values, which are saved later through save().
 */
package org.renvano.visor.gui.pref

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

import java.awt._
import java.awt.event._
import javax.swing._
import javax.swing.event._

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorPalette._
import org.renvano.visor.gui.plaf.VisorTheme.partialTitledBorder
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils, VisorGuiManager}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.utils.VisorGuiDebuggable

import VisorPreferencesDialog._

/**
 * Preferences dialog.
 */
final class VisorPreferencesDialog extends VisorDialog(VisorGuiManager.frame) with VisorGuiDebuggable {
    /** Save action. */
    private[this] val okAct = VisorAction(name = "OK", tooltip = "<html><b>Saves</b> Changes And Close Dialog</html>",
        icon = "navigate_check", body = _ => save())

    /** Reset action. */
    private[this] val resetAct = VisorAction(name = "&Reset", tooltip = "<html><b>Resets</b> Values To Defaults</html>",
        body = _ => reset())

    /** Unix terminal name. */
    private[this] val terminalCb = new JComboBox[AnyRef](Array[AnyRef]("xterm", "gnome-terminal", "konsole"))

    /** Whether the terminal selection was reset and should be stored. */
    private[this] var terminalReset = false

    /** Auto-connect radio button. */
    private[this] val autoConBtn = new JRadioButton("Automatically connect to last used configuration")

    {
        // Alt+A mnemonic; the initial selection mirrors the stored auto-connect flag.
        autoConBtn.setMnemonic(KeyEvent.VK_A)
        autoConBtn.setSelected(VisorPreferences.isAutoConnect)
    }

    /** Show connect dialog radio button. */
    private[this] val showConDlgBtn = new JRadioButton("Show connect dialog")

    {
        showConDlgBtn.setMnemonic(KeyEvent.VK_S)
        // Seeded as the negation of autoConBtn, so exactly one of the two radio buttons starts
        // selected.
        showConDlgBtn.setSelected(!autoConBtn.isSelected)
    }

    /** Button group helper. */
    private[this] val group = new ButtonGroup

    // One ButtonGroup makes the two buttons mutually exclusive, so save() only needs to read
    // autoConBtn.isSelected to know which startup behavior was chosen.
    group.add(autoConBtn)
    group.add(showConDlgBtn)

    /** Log content buffer size editor. */
    private[this] val logBufSpin = VisorValueSpinner(
        "Content Buffer Size:",
        "<html>Log Viewer <b>Content Buffer Size</b> In Kilobytes</html>",
        VisorPreferences.getLogBuffer, VisorPreferences.MIN_LOG_BUFFER, VisorPreferences.MAX_LOG_BUFFER, 100, 4
    )

    /** Log network buffer size editor. */
    private[this] val logNetworkBufSpin = VisorValueSpinner(
        "Network Buffer Size:",
        "<html>Log Viewer <b>Network Buffer Size</b> In Kilobytes</html>",
        VisorPreferences.getLogNetworkBuffer, VisorPreferences.MIN_LOG_NETWORK_BUFFER, VisorPreferences.MAX_LOG_NETWORK_BUFFER, 1, 4)

    /** Font for log viewer component. */
    private[this] val initFont = VisorPreferences.getLogFont

    /** Font combobox. */
    private[this] val fontCb = new JComboBox[AnyRef](GraphicsEnvironment.
        getLocalGraphicsEnvironment.getAvailableFontFamilyNames.toArray[AnyRef])

    // Preselects the family name of the stored log font; the size is seeded separately into
    // fontSizeSpin below.
    fontCb.setSelectedItem(initFont.getName)

    /** Font size editor. */
    private[this] val fontSizeSpin = VisorValueSpinner(
        "Size:",
        "<html>Font <b>Size</b></html>",
        initFont.getSize, 10, 30, 1, 0
    )

    /** Frame width editor. */
    private[this] val frameWidthSpin = VisorValueSpinner(
        "Width:",
        "<html><b>Width</b> Of Visor Main Frame In Pixels</html>",
        VisorPreferences.getMainFrameSize.width, VisorPreferences.DEFAULT_MIN_SIZE.width, 2560, 1, 4)

    /** Frame height editor. */
    private[this] val frameHeightSpin = VisorValueSpinner(
        "Height:",
        "<html><b>Height</b> Of Visor Main Frame In Pixels</html>",
        VisorPreferences.getMainFrameSize.height, VisorPreferences.DEFAULT_MIN_SIZE.height, 1600, 1, 4)

    /** Update frequency editor. */
    private[this] val updateFreqSpin = VisorSpinner((VisorPreferences.getRefreshFreq / 1000).toInt, 3, 30, 1, 4,
        "<html>Visor Update <b>Frequency</b> In Seconds</html>")

    /** Events throttle editor. */
    private[this] val eventsThrottleSpin = VisorSpinner((VisorPreferences.getEventsThrottle / 1000).toInt, 3, 300, 1, 4,
        "<html><b>Time</b> To Throttle Same Events In seconds</html>")

    /** Cache size sampling editor. */
    private[this] val cacheSizeSamplingSpin = VisorSpinner(
        VisorPreferences.getCacheSizeSampling, 10, Int.MaxValue, 5, 9,
        "<html>Cache <b>Sampling Size</b></html>")

    /** Cache size sampling disabled flag. */
    private[this] val cacheSizeSamplingCb = new JCheckBox("Always iterate through entire cache")

    // While the box is checked the whole cache is iterated, so the sample size does not matter and
    // its spinner is disabled; unchecking enables it again.
    cacheSizeSamplingCb.addItemListener(new ItemListener() {
        @impl def itemStateChanged(e: ItemEvent) {
            cacheSizeSamplingSpin.setEnabled(e.getStateChange != ItemEvent.SELECTED)
        }
    })

    // Runs after the listener is registered, so a stored "disabled" flag fires a SELECTED event
    // and greys out the spinner at startup; a false flag fires nothing and the spinner stays
    // enabled.
    cacheSizeSamplingCb.setSelected(VisorPreferences.isCacheSizeSamplingDisabled)

    /** Container for all tabs. */
    private[this] val tabsPane = new JTabbedPane

    // Gathering it all together.
    {
        // Root layout: banner docked north, the tab pane in a fixed 400-wide filled column, and
        // the button row added below it.
        val helper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,400]", "[fill, grow]10[]").
            add(new VisorDialogBanner("preferences", "Preferences", "Edit Preferences"), "north").
            add(tabsPane)

        // Button row with OK, Reset and Close, 15 px apart; it is added centred at its preferred
        // width.
        val buttons = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]").
            add(VisorButton(okAct)).
            add(VisorButton(resetAct)).
            add(VisorButton(closeAct)).
            container

        // "w pref!" pins the button panel to its preferred width so the 400 column fill does not
        // stretch it.
        helper.add(buttons, "w pref!, center")

        // First tab (index 0): startup behaviour, initial frame size, update frequency, events
        // throttle and cache sampling. The hint texts repeat the spinners' minimums, so keep them
        // in step with the spinner bounds.
        tabsPane.addTab(
            "General",
            null,
            VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "[fill,grow]", "[]10[]10[]10[]10[]").
                add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[][]").
                    setBorder(partialTitledBorder("Startup Behavior")).
                    add(autoConBtn).
                    add(showConDlgBtn).container).
                add(VisorMigLayoutHelper(new JPanel()).
                    setBorder(partialTitledBorder("Initial Frame Size")).
                    add(frameWidthSpin.nameLabel).
                    add(frameWidthSpin).
                    add(VisorStyledLabel("px")).
                    add(frameHeightSpin.nameLabel, "gapleft 15").
                    add(frameHeightSpin).
                    add(VisorStyledLabel("px"), "wrap").
                    add(VisorStyledLabel.agenda(
                        "Minimum size is %sx%s px.".format(
                            VisorFormat.number(VisorPreferences.DEFAULT_MIN_SIZE.width),
                            VisorFormat.number(VisorPreferences.DEFAULT_MIN_SIZE.height))), "spanx").container).
                add(VisorMigLayoutHelper(new JPanel()).
                    setBorder(partialTitledBorder("Update Frequency")).
                    add(updateFreqSpin).
                    add(VisorStyledLabel("sec"), "wrap").
                    add(VisorStyledLabel.agenda("Larger number will lead to less frequent Visor updates," +
                        "<p>but will impose less management load on the system." +
                        "<p>Minimum frequency is 3 seconds."), "spanx, growx").container).
                add(VisorMigLayoutHelper(new JPanel()).
                    setBorder(partialTitledBorder("Events Throttle")).
                    add(eventsThrottleSpin).
                    add(VisorStyledLabel("sec"), "wrap").
                    add(VisorStyledLabel.agenda("Larger number will lead to suppressing same events for longer period." +
                        "<p>Default value is 60 seconds."), "spanx, growx").container).
                add(VisorMigLayoutHelper(new JPanel()).
                    setBorder(partialTitledBorder("Cache Size Sampling")).
                    add(cacheSizeSamplingCb, "span 2, wrap").
                    add(VisorStyledLabel("Sample size:")).
                    add(cacheSizeSamplingSpin, "w 70!, wrap").
                    add(VisorStyledLabel.agenda("Specify sampling size for cache size calculation -" +
                        "<p>number of items to calculate average item size in bytes to get total size." +
                        "<p>Larger number or checked check box will lead to more precise calculation " +
                        "<p>but will impose more management load on the system." +
                        "<p>Minimum value is 10 items."), "span 2").container).
                container,
            "<html><b>General</b> Settings</html>")

        // Second tab (index 1). "nogrid" lets each row flow freely. The 500/5000 and 64/640 kb
        // figures in the hints must match the bounds given to logBufSpin and logNetworkBufSpin.
        tabsPane.addTab("Log Viewer", null, VisorMigLayoutHelper(new JPanel(), "ins 5 5 5 5, wrap", "[fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0, nogrid", "[fill,grow]").
                setBorder(partialTitledBorder("Log Viewer")).
                add(logBufSpin.nameLabel).
                add(logBufSpin, "gap rel").
                add(VisorStyledLabel("kb"), "growx, wrap").
                add(VisorStyledLabel.agenda(
                    "Larger number will lead to displaying more text," +
                        "<p>but will impose more memory consumption." +
                        "<p>Minimum size is " + VisorFormat.number(VisorPreferences.MIN_LOG_BUFFER) + "kb, maximum is " +
                        VisorFormat.number(VisorPreferences.MAX_LOG_BUFFER) + "kb."), "wrap").
                add(logNetworkBufSpin.nameLabel).
                add(logNetworkBufSpin, "gap rel").
                add(VisorStyledLabel("kb"), "growx, wrap").
                add(VisorStyledLabel.agenda(
                    "Larger number will lead to transferring more data over network at once," +
                        "<p>but can impose more network load." +
                        "<p>Minimum size is " + VisorFormat.number(VisorPreferences.MIN_LOG_NETWORK_BUFFER) + "kb, maximum is " +
                        VisorFormat.number(VisorPreferences.MAX_LOG_NETWORK_BUFFER) + "kb."), "wrap").
                add(VisorStyledLabel("Font:")).
                add(fontCb, "growx").
                add(fontSizeSpin.nameLabel, "gap 15").
                add(fontSizeSpin, "gap 5,  w 70!, wrap").
                add(VisorStyledLabel.agenda("Log Viewer tab content will be displayed with this font settings."), "wrap").
                container).
            container,
            "<html><b>Log Viewer</b> Settings")
    }

    /**
     * Bar that will show colored bar with ranges.
     */
    private class RangesBar extends JComponent {
        /** Sorted in reverse order ranges to show. */
        private var ranges = Seq.empty[(Color, Int)]

        /**
         * Sets new values for ranges.
         *
         * @param blue Blue range start.
         * @param green Green range start.
         * @param yellow Yellow range start.
         * @param red Red range start.
         */
        def setRanges(blue: Int, green: Int, yellow: Int, red: Int) {
            // Drops unused ranges (negative start) and sorts by start, highest first, so painting
            // goes from right to left. Example: blue 0, green 30, yellow 60, red -1 gives
            // [(YELLOW,60),(GREEN,30),(BLUE,0)].
            ranges = Seq(BLUE -> blue, GREEN -> green, YELLOW -> yellow, LIGHT_RED -> red).
                filterNot(_._2 < 0).sortBy(_._2).reverse

            // Repaints at once so the bar follows every spinner edit.
            repaint()
        }

        /**
         * Keeps the inherited width but forces a 5 px height, the same height paintComponent
         * fills.
         */
        override def getMinimumSize = {
            val dim = super.getMinimumSize

            new Dimension(dim.width, 5)
        }

        /**
         * Same 5 px height as the minimum, so layouts give the bar a thin strip.
         */
        override def getPreferredSize = {
            val dim = super.getPreferredSize

            new Dimension(dim.width, 5)
        }

        /**
         * Height is capped at 5 px as well, so a growing layout cannot make the bar taller.
         */
        override def getMaximumSize = {
            val dim = super.getMaximumSize

            new Dimension(dim.width, 5)
        }

        /**
         * Each range fills from its own start percentage to the start of the next higher range;
         * the highest one runs to the right edge.
         */
        override def paintComponent(g: Graphics) {
            val w = getWidth
            val g2 = g.asInstanceOf[Graphics2D]

            try {
                // Clears the strip to the parent's background first, so any span before the lowest
                // start stays blank. For example, with no range at 0 the left part is unpainted.
                g2.setColor(getParent.getBackground)
                g2.fillRect(0, 0, w, 5)

                // Right edge of the next range to paint; it starts at full width and moves left
                // after each fill.
                var right = w

                ranges.foreach(r => {
                    // Percent to pixels with integer division. Example: w = 200, starts 60/30/0
                    // give left = 120, 60, 0, filling 120..200 yellow, 60..120 green and 0..60
                    // blue.
                    val left = w * r._2 / 100

                    g2.setColor(r._1)
                    g2.fillRect(left, 0, right - left, 5)

                    right = left
                })
            }
            finally
                g2.dispose()
        }
    }

    /**
     * Creates UI range component with its own tool tips.
     *
     * @param v Range initial value.
     * @param goodTip Tool tip for valid value.
     * @param warnTip Tool tip for unused range.
     * @param errTip Tool tip for non-unique value.
     */
    private class Range(v: Int, goodTip: String, warnTip: String, errTip: String) extends JPanel {
        /**
         * Spinner range is -1 to 99 in steps of 1, width 2. The value -1 marks the range as
         * unused, and the 99 cap keeps every start below 100 percent.
         */
        val spin = VisorSpinner(v, -1, 99, 1, 2)

        {
            // 1 px empty border around the spinner, so the colored states stay visually separated.
            setBorder(BORDER)

            VisorMigLayoutHelper(this, "ins 0", "[fill,grow]").add(spin)
        }

        /**
         * @return Current range value.
         */
        def value: Int = spin.asInt

        /**
         * Shows good message.
         */
        def good() {
            // Valid state: the tooltip names the range and the spinner gets normal colours.
            spin.setToolTipText(goodTip)

            spin.normalColors()
        }

        /**
         * Shows warning message.
         */
        def warning() {
            // Unused state (value -1): disabled colours and a "not used" tooltip.
            spin.setToolTipText(warnTip)

            spin.disabledColors()
        }

        /**
         * Shows error message.
         */
        def error() {
            // Duplicate state: invalid colours and a tooltip saying the value is not unique.
            spin.setToolTipText(errTip)

            spin.invalidColors()
        }
    }

    /**
     * Helper for UI for configuring of heat map.
     *
     * @param name Heat map name.
     * @param title Panel title.
     */
    private class VisorHeatMapUIHelper(val name: String, title: String) extends ChangeListener {
        /**
         * The stored heat map seeds the four spinners, and changed compares against it to decide
         * whether save() must write it.
         */
        private val heatMap = VisorPreferences.getHeatMap(name)

        /**
         * Creates range UI.
         *
         * @param value Range initial value.
         * @param rangeName Range name.
         */
        private def range(value: Int, rangeName: String) = {
            // Each tooltip template gets the colour name filled in, for example "BLUE".
            val r = new Range(value, GOOD_TIP.format(rangeName), WARNING_TIP.format(rangeName),
                ERROR_TIP.format(rangeName))

            // The helper listens to every one of its spinners, so any edit re-evaluates all four
            // ranges together.
            r.spin.addChangeListener(this)

            r
        }

        /** Range with BLUE color. */
        private val blueRange = range(heatMap.blue, "BLUE")

        /** Range with GREEN color. */
        private val greenRange = range(heatMap.green, "GREEN")

        /** Range with YELLOW color. */
        private val yellowRange = range(heatMap.yellow, "YELLOW")

        /** Range with RED color. */
        private val redRange = range(heatMap.red, "RED")

        /** Ranges bar. */
        private val bar = new RangesBar

        /** Panel container. */
        val container = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
            "3[][25%,fill]10[][25%,fill]10[][25%,fill]10[][25%,fill]3", "[][]").
            setBorder(partialTitledBorder(title)).
            add(VisorColorSwatch(BLUE, 13)).
            add(blueRange).
            add(VisorColorSwatch(GREEN, 13)).
            add(greenRange).
            add(VisorColorSwatch(YELLOW, 13)).
            add(yellowRange).
            add(VisorColorSwatch(LIGHT_RED, 13)).
            add(redRange).
            add(VisorStyledLabel.agenda("0" + PT), "spanx, split 3").
            add(bar, "growx").
            add(VisorStyledLabel.agenda("100" + PT)).
            container

        /**
         * @return Ranges with their values.
         */
        private def ranges = Seq(blueRange.value -> blueRange, greenRange.value -> greenRange,
            yellowRange.value -> yellowRange, redRange.value -> redRange)

        /**
         * {@inheritDoc}
         */
        @impl def stateChanged(e: ChangeEvent) {
            // Splits the values into unused (negative) and used. Duplicates are only counted among
            // used ones, so several -1 values never count as a clash. Example: blue 0, green 50,
            // yellow 50, red -1 gives red a warning, green and yellow an error, and blue good.
            val (n, p) = ranges.partition(_._1 < 0)

            n.foreach(_._2.warning())

            p.foreach(r => if (p.count(_._1 == r._1) > 1) r._2.error() else r._2.good())

            // Also runs from the constructor with a null event, so the bar and colours match the
            // stored values before any edit.
            bar.setRanges(blueRange.value, greenRange.value, yellowRange.value, redRange.value)
        }

        /**
         * Reset to default values.
         */
        def reset() {
            // Default heat map for this helper's key. Each setValue that changes a spinner
            // notifies stateChanged, which refreshes the colours and the bar.
            val dflt = VisorPreferences.DFLT_HEAT_MAPS(name)

            blueRange.spin.setValue(dflt.blue)
            greenRange.spin.setValue(dflt.green)
            yellowRange.spin.setValue(dflt.yellow)
            redRange.spin.setValue(dflt.red)
        }

        /**
         * Validation check.
         */
        def valid: (Boolean, String) = {
            // Checks run in order and the first failure's message is returned. The message is HTML
            // prefixed with the panel title, so checkLimits can join several messages.
            val rngs = ranges.map(_._1)

            // The spinner minimum is -1, so more than three -1 values means all four ranges are
            // unused.
            if (rngs.count(_ == -1) > 3)
                false -> ("<b>" + title + ":</b> At least one range should be defined.")
            else if (rngs.filter(_ >= 0).groupBy(a => a).mapValues(_.length).find(_._2 > 1).isDefined)
                false -> ("<b>" + title + ":</b> All ranges should have unique values.")
            else if (rngs.find(_ == 0).isEmpty)
                false -> ("<b>" + title + ":</b> One of the ranges should be set to 0.")
            else
                true -> ""
        }

        /**
         * @return `True` if value was changed.
         */
        def changed = blueRange.value != heatMap.blue || greenRange.value != heatMap.green ||
            yellowRange.value != heatMap.yellow || redRange.value != heatMap.red

        /**
         * @return Current heat map value.
         */
        def value = new VisorHeatMap(blueRange.value, greenRange.value, yellowRange.value, redRange.value)

        // Call listener to show range overlaps.
        stateChanged(null)
    }

    // Create cpu and RAM limits components.
    private[this] val cpuAndRamLimits = Seq(
        new VisorHeatMapUIHelper("renderers.cpu.load", "CPU Load"),
        new VisorHeatMapUIHelper("renderers.gc.load", "GC Load"),
        new VisorHeatMapUIHelper("renderers.free.heap", "Free Heap")
    )

    /**
     * One explanatory HTML text shared by both heat-map tabs.
     */
    private[this] val limitsAgenda = "Each range described by its color and numeric value." +
            "<br>Ranges sorted by their numeric values." +
            "<br>If any range has value of <code>-1</code>, it is not used."

    // Third tab (index 2, matching CPU_AND_RAM_LIMITS_TAB), added after the initializer block
    // above has created tabs 0 and 1. Moving either declaration would shift the index.
    tabsPane.addTab(
        "CPU & RAM",
        null,
        VisorMigLayoutHelper(new JPanel(), "insets 5, wrap", "[fill,grow]", "[]10[]10[]10[]10[]10[]").
            addAll(cpuAndRamLimits.map(_.container)).
            add(VisorStyledLabel.agenda(limitsAgenda), "gapbefore 2").
            container,
        "<html><b>CPU & RAM Limits</b> Ranges Limits</html>")

    // Create cache limits components.
    private[this] val cacheLimits = Seq(
        new VisorHeatMapUIHelper("renderers.cache.hits", "Cache Hits Ratio"),
        new VisorHeatMapUIHelper("renderers.cache.reads", "Cache Reads Ratio"),
        new VisorHeatMapUIHelper("renderers.cache.commits", "Cache Commits Ratio"),
        new VisorHeatMapUIHelper("renderers.cache.deviation.parts", "Cache Partitions Deviation"),
        new VisorHeatMapUIHelper("renderers.cache.deviation.keys", "Cache Keys Deviation")
    )

    // Fourth tab (index 3, matching CACHE_LIMITS_TAB); valid() selects it when a cache heat map
    // fails.
    tabsPane.addTab(
        "Cache",
        null,
        VisorMigLayoutHelper(new JPanel(), "insets 5, wrap", "[fill,grow]", "[]10[]10[]10[]10[]10[]").
            addAll(cacheLimits.map(_.container)).
            add(VisorStyledLabel.agenda(limitsAgenda), "gapbefore 2").
            container,
        "<html><b>Cache</b> Ranges Limits</html>")

    /** File manager buffer size editor. */
    val fmBufferSpin = VisorValueSpinner(
        "Buffer size:",
        "Buffer Size For File Operations In Kilobytes",
        VisorPreferences.getFileManagerBuffer, VisorPreferences.MIN_FILE_MANAGER_BUFFER, VisorPreferences.MAX_FILE_MANAGER_BUFFER, 1, 4)

    /** File manager path history size editor. */
    val fmPathHistorySizeSpin = VisorValueSpinner(
        "Path History Size:",
        "Maximum Size For Visited Path History",
        VisorPreferences.getFileManagerPathHistorySize, 0, VisorPreferences.MAX_FILE_MANAGER_PATH_HISTORY_SIZE, 1, 4)

    // Fifth and last tab (index 4). The hint texts repeat the 64/4096 kb and 0/100 bounds of its
    // two spinners.
    tabsPane.addTab("File Manager", null,
        VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "[fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][][]").
                add(fmBufferSpin.nameLabel).
                add(fmBufferSpin).
                add(VisorStyledLabel("kb")).
                add(VisorStyledLabel.agenda(
                    "Larger number will lead to faster file operations on big files," +
                        "<p>but will impose more memory consumption." +
                        "<p>Minimum size is " + VisorFormat.number(VisorPreferences.MIN_FILE_MANAGER_BUFFER) + "kb, maximum is " +
                        VisorFormat.number(VisorPreferences.MAX_FILE_MANAGER_BUFFER) + "kb."), "spanx, growx").
                add(fmPathHistorySizeSpin.nameLabel).
                add(fmPathHistorySizeSpin, "wrap").
                add(VisorStyledLabel.agenda("Maximum allowed history size of visited directories." +
                    "<p>Can not be less than " + VisorFormat.number(0) + " and more than " +
                    VisorFormat.number(VisorPreferences.MAX_FILE_MANAGER_PATH_HISTORY_SIZE) + "."), "spanx, growx").
                container).
            container,
        "<html><b>File Manager</b> Preferences</html>")

    // Handle default action.
    setDefaultAction(okAct)

    // Handle escape.
    setEscAction(closeAct)

    // Non-resizable.
    setResizable(false)

    /**
     * @return `True` if all data entered is valid.
     */
    private[this] def valid: Boolean = {
        /**
         * Checks limits for validity.
         *
         * @param tab Tab number to show possible error.
         * @param limits Limits to check.
         * @return `True` when valid.
         */
        def checkLimits(tab: Int, limits: Seq[VisorHeatMapUIHelper]) = {
            // Keeps only failing results, so every invalid heat map in the group is reported in
            // one message box, joined with paragraph breaks.
            val err = limits.map(_.valid).filterNot(_._1)

            if (err.nonEmpty) {
                // Switches to the offending tab before the message box, so the highlighted
                // spinners are visible.
                tabsPane.setSelectedIndex(tab)

                VisorMessageBox.omg(this, err.map(_._2).mkString("", "<p>", ""))

                false
            }
            else
                true
        }

        // && short-circuits: if the CPU & RAM group fails, the cache group is not checked, so at
        // most one message box appears per save attempt.
        checkLimits(CPU_AND_RAM_LIMITS_TAB, cpuAndRamLimits) && checkLimits(CACHE_LIMITS_TAB, cacheLimits)
    }

    /**
     * Saves values in dialog into preferences.
     */
    private[this] def save() {
        // On invalid input nothing is saved and the dialog stays open for correction.
        if (valid) {
            VisorPreferences.setAutoConnect(autoConBtn.isSelected)
            VisorPreferences.setLogBuffer(logBufSpin.asInt)
            VisorPreferences.setLogNetworkBuffer(logNetworkBufSpin.asInt)
            // Family and size come from the two font editors.
            VisorPreferences.setLogFont(new Font(fontCb.getSelectedItem.toString, Font.PLAIN, fontSizeSpin.asInt))

            // Seconds back to milliseconds, the reverse of the division by 1000 at load time. For
            // example 5 becomes 5000L.
            val freq = updateFreqSpin.asInt * 1000L

            VisorPreferences.setRefreshFreq(freq)
            // Also passed to the model so the new refresh period applies right away, not only
            // after the next start.
            VisorGuiModel.cindy.refreshAt(freq)

            val throttle = eventsThrottleSpin.asInt * 1000L

            VisorPreferences.setEventsThrottle(throttle)
            // Likewise passed to the model so the new throttle applies to events right away.
            VisorGuiModel.cindy.eventsThrottle(throttle)

            // Stores the combobox selection only after reset set it to "xterm", so the stored
            // terminal name is otherwise kept.
            if (terminalReset) VisorPreferences.setUnixTerminalName(terminalCb.getSelectedItem.toString)

            val dim = new Dimension(frameWidthSpin.asInt, frameHeightSpin.asInt)

            // Stored as the startup size and also applied to the current main frame on the next
            // line.
            VisorPreferences.setMainFrameSize(dim)

            // Apply new size to main frame.
            VisorGuiManager.frame.setSize(dim)

            VisorPreferences.setCacheSizeSampling(cacheSizeSamplingSpin.asInt)
            // Both sampling values are stored whatever their state: the sample size is kept even
            // while full iteration is enabled.
            VisorPreferences.setCacheSizeSamplingDisabled(cacheSizeSamplingCb.isSelected)

            // Heat maps.
            cpuAndRamLimits.foreach(l => {
                // Heat maps are written only when a value differs from the one loaded, so
                // unchanged maps are not rewritten.
                if (l.changed) VisorPreferences.setHeatMap(l.name, l.value)
            })

            cacheLimits.foreach(l => {
                if (l.changed) VisorPreferences.setHeatMap(l.name, l.value)
            })

            // Save file manager preferences.
            VisorPreferences.setFileManagerBuffer(fmBufferSpin.asInt)
            // The path history limit may be 0, the spinner minimum.
            VisorPreferences.setFileManagerPathHistorySize(fmPathHistorySizeSpin.asInt)

            // The dialog closes only after every value has been stored.
            close()
        }
    }

    /**
     * Reset values in dialog to default values.
     */
    private[this] def reset() {
        // Resets only the editors; nothing is stored until OK. The frame size goes back to the
        // minimum size, which is also the spinners' lower bound.
        frameWidthSpin.setValue(VisorPreferences.DEFAULT_MIN_SIZE.width)
        frameHeightSpin.setValue(VisorPreferences.DEFAULT_MIN_SIZE.height)
        // Defaults are in the editors' units (seconds), and each must lie within its spinner's
        // bounds, for example 3 within 3..30.
        updateFreqSpin.setValue(3)
        eventsThrottleSpin.setValue(60)
        // Kilobyte defaults: 4000 lies in 500..5000 and 320 in 64..640.
        logBufSpin.setValue(4000)
        logNetworkBufSpin.setValue(VisorPreferences.DFLT_LOG_NETWORK_BUFFER)
        terminalCb.setSelectedItem("xterm")
        terminalReset = true
        // Selecting autoConBtn deselects showConDlgBtn through the shared ButtonGroup.
        autoConBtn.setSelected(true)
        fontCb.setSelectedItem(VisorPreferences.DFLT_LOG_FONT.getName)
        fontSizeSpin.setValue(VisorPreferences.DFLT_LOG_FONT.getSize)
        cacheSizeSamplingSpin.setValue(VisorPreferences.DFLT_CACHE_SIZE_SAMPLING)
        // Unchecking fires the item listener when the box was checked, which re-enables the sample
        // spinner.
        cacheSizeSamplingCb.setSelected(false)

        // Each helper restores its own defaults; the spinner change events then refresh the
        // colours and bars.
        cpuAndRamLimits.foreach(_.reset())
        cacheLimits.foreach(_.reset())

        // File manager defaults: 256 kb lies in 64..4096 and 15 in 0..100.
        fmBufferSpin.setValue(VisorPreferences.DFLT_FILE_MANAGER_BUFFER)
        fmPathHistorySizeSpin.setValue(VisorPreferences.DFLT_FILE_MANAGER_PATH_HISTORY_SIZE)
    }

    /**
     * Packs and centers dialog, focusing update frequency editor.
     */
    def showDialogAndFocusUpdateFreq() {
        // Packs first so the dialog's real size is known before the centring point is computed.
        pack()

        // Focus is requested on the update frequency text field, so it is focused when the dialog
        // appears.
        updateFreqSpin.getTextField.requestFocusInWindow()
        // Centres over the owner frame using the packed size.
        setLocationRelativeTo(getOwner)
        setVisible(true)
    }
}

/**
 * Preferences dialog constants.
 */
object VisorPreferencesDialog {
    /**
     * Opens preferences dialog.
     */
    def open() {
        new VisorPreferencesDialog().showDialogAndFocusUpdateFreq()
    }

    /** Cpu and RAM limits tab index. */
    private final val CPU_AND_RAM_LIMITS_TAB = 2

    /** Cache limits tab index. */
    private final val CACHE_LIMITS_TAB = 3

    /** Empty border with insets. */
    private final val BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1)

    /** Tool tip for message about correct value for range. */
    private final val GOOD_TIP = "<html>Value For <b>%s</b> Range</html>"

    /** Tool tip for message about unused range. */
    private final val WARNING_TIP = "<html><b>%s</b> Range Is Not Used</html>"

    /** Tool tip for message about error value for range. */
    private final val ERROR_TIP = "<html><b>%s</b> Range Has No Unique Value</html>>"

    /** Percentage template for HTML text. */
    private final val PT = "<font size='-3'>%</font>"
}
